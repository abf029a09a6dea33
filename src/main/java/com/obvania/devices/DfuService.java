/*
 * Uploads a firmware image to a BLE device over a dedicated DFU GATT service. start splits the
 * image into chunks of the manager's split-write size, queues them in Buffer, and calls startDfu.
 * If no device is held, startDfu connects first, using the MAC stored by registerListener; the
 * connect callback then calls startDfu again. Once connected, it writes 0x00 to the control
 * characteristic, and on success SendDfuFile drains the queue on a background thread, one
 * acknowledged data write at a time. Finally it writes 0x03 to the control characteristic and
 * reports the outcome through onDfuCompleted.
 */
package com.obvania.devices;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.utils.BytesUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Ble Device DFU Service
 */
public class DfuService {
    public final String TAG = "DfuService";

    /**
     * DFU Service Uuid
     */
    public final String DFU_SERVICE = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    /**
     * DFU Control Characteristic Uuid
     */
    public final String DFU_Control = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    /**
     * DFU Data Characteristic Uuid
     */
    public final String DFU_Data = "984227f3-34fc-4045-a5d0-2c581f81a153";

    /**
     * Posts to the main looper: onDfuStarted, throttled progress and the delayed failure reports
     * go through it, while completions raised inside write callbacks are called directly.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    private String _BleDeviceMac = null;
    /**
     * Null means no connection is held. It is set only by the first successful connect, cleared on
     * connect failure or disconnect, and checked by startDfu to decide whether to connect.
     */
    private BleDevice _BleDevice = null;
    private IDfuCallback _DfuCallback = null;

    /**
     * register a callback to bind
     *
     * @param bleMac      BleDevice Mac Address
     * @param dfuCallback Dfu Callback
     */
    public void registerListener(String bleMac, IDfuCallback dfuCallback) {
        // Both arguments are required; the MAC is read later by connect and the callback by every
        // event report.
        if (bleMac == null) {
            throw new IllegalArgumentException("BleDeviceMac can not be Null!");
        }

        if (dfuCallback == null) {
            throw new IllegalArgumentException("IDfuCallback can not be Null!");
        }

        this._BleDeviceMac = bleMac;
        this._DfuCallback = dfuCallback;
    }

    /**
     * connect Dfu device
     */
    private void connect() {
        BleManager.getInstance().connect(_BleDeviceMac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                _BleDevice = null;
                if (_DfuCallback != null)
                    _DfuCallback.onDfuCompleted(false);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Only the first success while no device is held starts the DFU, so a repeated
                // success callback does not restart the transfer.
                if (DfuService.this._BleDevice == null) {
                    DfuService.this._BleDevice = bleDevice;
                    startDfu();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                _BleDevice = null;
            }
        });
    }

    /**
     * Chunks awaiting transfer, each at most getSplitWriteNum bytes; start fills it and the
     * SendDfuFile thread removes from its head.
     */
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();

    /**
     * Start Dfu Device with the given byte array
     *
     * @param firmware Firmware Bytes
     */
    public void start(final byte[] firmware) {
        Log.i(TAG, "start");

        // onDfuStarted is posted before the firmware is checked, so a null image still reports
        // started and then failed.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_DfuCallback != null)
                    _DfuCallback.onDfuStarted();
            }
        });

        // A null image reports failure one second later without connecting.
        if (firmware == null) {
            _MainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_DfuCallback != null)
                        _DfuCallback.onDfuCompleted(false);
                }
            }, 1000);
            return;
        }

        // Drops chunks left from an earlier run and resets the abort flag, so a previous failure
        // does not stop this transfer.
        this.Buffer.clear();
        this.IsAborted = false;
        int size = BleManager.getInstance().getSplitWriteNum();
        // Example: a 50-byte image with size 20 gives count 2, chunks at offsets 0 and 20 of 20
        // bytes, then a 10-byte remainder from offset 40.
        int count = firmware.length / size;
        for (int i = 0; i < count; i++) {
            Buffer.add(BytesUtil.CloneRange(firmware, i * size, size));
        }

        if (firmware.length % size > 0) {
            Buffer.add(BytesUtil.CloneRange(firmware, count * size, firmware.length - count * size));
        }

        startDfu();
    }

    /**
     * Start Dfu
     */
    private void startDfu() {
        // Without a device this only connects; the transfer resumes from onConnectSuccess, which
        // calls startDfu again.
        if (_BleDevice == null) {
            connect();
            return;
        }

        // Data packets are sent only after the control write succeeds; if it fails, the run ends
        // with onDfuCompleted(false).
        SetDfuControl(true, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.i(TAG, "onWriteSuccess DFU_Control=> " + HexUtil.formatHexString(justWrite));
                SendDfuFile();
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "onWriteFailure DFU_Control");
                if (DfuService.this._DfuCallback != null)
                    DfuService.this._DfuCallback.onDfuCompleted(false);
            }
        });
    }

    /**
     * Start or Stop DFU
     *
     * @param isOpen   Start: true Stop: false
     * @param callback Start or Stop Callback
     */
    private void SetDfuControl(boolean isOpen, final BleWriteCallback callback) {
        // Opening writes 0x00 and requests high connection priority for the transfer; closing
        // writes 0x03 and returns to balanced priority.
        byte[] data;
        if (isOpen) {
            data = new byte[]{0x00};
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            data = new byte[]{0x03};
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        BleManager.getInstance().write(_BleDevice, DFU_SERVICE, DFU_Control, data, callback);
    }

    /**
     * IsWaitSend is set by the sender thread before each data write and cleared by that write's
     * callback. IsAborted is set by a failed data write and reset by start.
     */
    private boolean IsWaitSend = false;
    private boolean IsAborted = false;

    /**
     * Send firmware to the DFU Device
     */
    private void SendDfuFile() {
        // Read once and used only for the speed estimate, which counts every packet as this size.
        final int packetSize = BleManager.getInstance().getSplitWriteNum();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date progressStartTime = new Date();
                // Captured before sending, so progress is measured against the full queue length.
                int totalPacket = Buffer.size();

                // Sending runs on its own thread and writes one packet at a time: IsWaitSend is
                // set before each write and cleared by its callback, and the loop polls every
                // millisecond until then, the last packet's result included. A failed packet
                // ends the loop before another is written.
                while (!IsAborted && (Buffer.size() > 0 || IsWaitSend)) {
                    try {
                        if (IsWaitSend || Buffer.size() == 0) {
                            Thread.sleep(1);
                        } else {
                            IsWaitSend = true;
                            byte[] packet = Buffer.remove();
                            BleManager.getInstance().write(_BleDevice, DFU_SERVICE, DFU_Data,
                                    packet, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total,
                                                                   byte[] justWrite) {
                                            Log.i(TAG, "onWriteSuccess SendDfuFile");
                                            IsWaitSend = false;
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            Log.i(TAG,
                                                    "onWriteFailure SendDfuFile =>" + exception.toString());
                                            IsAborted = true;
                                            IsWaitSend = false;
                                        }
                                    });
                            // If the failure callback has already set the flag, the loop stops
                            // here without reporting progress.
                            if (IsAborted)
                                break;

                            try {
                                // Counts packets taken from the queue, including the one just
                                // written and not yet acknowledged. Example: with 10 packets,
                                // after the third removal done is 3 and progress is 30.
                                float done = totalPacket - Buffer.size();
                                int progress = 0;
                                double speed = 0;
                                if (done > 0) {
                                    progress = (int) (done / totalPacket * 100.0);

                                    // Elapsed time is truncated to whole seconds, so speed stays 0
                                    // during the first second. Example: 100 packets of 20 bytes
                                    // after 2 s give 2000 / 1024 / 2, about 0.98 KB/s.
                                    long useTime = (new Date().getTime() - progressStartTime.getTime()) / 1000;
                                    if (useTime > 0) {
                                        speed = (done * packetSize / 1024) / useTime;
                                    }
                                }
                                if (progress > 100)
                                    progress = 100;
                                setProgress(progress, (float) speed);
                            } catch (Exception err) {
                                Log.e(TAG, err.getMessage());
                            }
                        }
                    } catch (final Exception err) {
                        Log.e(TAG, err.getMessage());
                    }
                }

                // An aborted run reports failure one second later and never writes the closing
                // control command.
                if (IsAborted) {
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DfuService.this._DfuCallback != null)
                                DfuService.this._DfuCallback.onDfuCompleted(false);
                        }
                    }, 1000);
                } else {
                    // Success is reported only if the closing 0x03 write also succeeds; a failure
                    // there reports false even though every packet was sent.
                    SetDfuControl(false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Log.i(TAG, "onWriteSuccess DFU_Control=> " + HexUtil.formatHexString(justWrite));
                            if (DfuService.this._DfuCallback != null)
                                DfuService.this._DfuCallback.onDfuCompleted(true);
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.i(TAG, "onWriteFailure DFU_Control");
                            if (DfuService.this._DfuCallback != null)
                                DfuService.this._DfuCallback.onDfuCompleted(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Time of the last posted progress update, used by setProgress to throttle.
     */
    private Date _ProgressRefreshTime = new Date();

    /**
     * Set DFU Progress
     *
     * @param progress Total Progress
     * @param speed    Speed(kb/s)
     */
    private void setProgress(final int progress, final float speed) {
        Date now = new Date();
        long milliseconds = now.getTime() - this._ProgressRefreshTime.getTime();
        // Updates are posted at most about every 100 ms, but 100% always passes. Example: progress
        // 40 arriving 50 ms after the last post is dropped.
        if (progress == 100 || milliseconds > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DfuService.this._DfuCallback != null)
                        DfuService.this._DfuCallback.onDfuProgressChanged(progress, speed);
                }
            });

            this._ProgressRefreshTime = now;
        }
    }

    /**
     * unregister callback and dispose DFU Service
     */
    public void unregisterListener() {
        // The callback is cleared first, so events raised by the disconnect or by an unfinished
        // transfer are no longer reported.
        _DfuCallback = null;

        if (_BleDevice != null) {
            BleManager.getInstance().disconnect(_BleDevice);
        }
    }
}
