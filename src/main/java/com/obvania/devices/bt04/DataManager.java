/*
 * Drives one Bluetooth LE temperature and humidity logger through a single GATT service, using
 * BleManager reads, writes and notifications and reporting each outcome through the matching
 * IDataCallback method. Initialize must run first, because every working method returns without
 * effect while the stored device is null. RequestDataInfo runs its reads strictly one after
 * another, so that a failure at any step reports once and ends the chain. Receive subscribes to
 * notifications: AddQueue turns each packet into timestamped 7-byte samples in Buffer, and a
 * watchdog thread waits for 5 quiet seconds before OnReceived decodes Buffer into Data with
 * LoggingDataAnalysis. Validation failures, progress and the final data are posted to the main
 * thread through _MainHandler.
 */
package com.obvania.devices.bt04;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * 藍牙裝置 DataManager
 */
public class DataManager extends DataManagerBase
{
    public final String TAG="DataManager";

    /**
     * Every read, write and notify in this class goes through this service UUID together with one
     * of the characteristic UUIDs below.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Unlock and SetPassword both write their six digit bytes to this characteristic.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * SetConfig writes its 9-byte start/end time block here.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Receive subscribes to this characteristic for the logged-data stream and unsubscribes from
     * it when closing.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    //region Initialize
    /**
     * 初始化
     * @param bleDevice         藍牙裝置
     * @param dataCallback      回呼
     */
    @Override
    public void Initialize(Object bleDevice, IDataCallback dataCallback)
    {
        // Both arguments are required, and the cast below throws ClassCastException for any object
        // that is not a BleDevice.
        if (bleDevice == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (dataCallback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");

        // The other methods check this field and return silently while it is null, so no callback
        // fires until Initialize has stored a device.
        _BleDevice = (BleDevice)bleDevice;
        _DataCallback = dataCallback;
    }
    //endregion

    //region 解除裝置鎖定
    /**
     * 解除裝置鎖定
     *
     * @param password          密碼
     */
    @Override
    public void Unlock(String password)
    {
        // Sends the six-digit password to the device and reports the result through onUnlock,
        // whose second argument is true only when the BLE write succeeds.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"Unlock");

        // Only exactly six ASCII digits pass. Anything else, including "12345" or "12a456", is
        // reported through onUnlock with a false second argument, and nothing is written.
        if (!Pattern.matches("[0-9]{6}",password)) {
            // Posting to the main looper makes the validation failure reach the callback
            // asynchronously on the main thread, the same way a BLE result would.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onUnlock(true, false);
                }
            });
            return;
        }

        byte[] Config = new byte[6];

        // Each digit becomes one byte holding its numeric value 0 to 9, not its ASCII code. For
        // example, "123456" is sent as {1,2,3,4,5,6}.
        Config[0] = (byte) Integer.parseInt(password.substring(0, 1));
        Config[1] = (byte) Integer.parseInt(password.substring(1, 2));
        Config[2] = (byte) Integer.parseInt(password.substring(2, 3));
        Config[3] = (byte) Integer.parseInt(password.substring(3, 4));
        Config[4] = (byte) Integer.parseInt(password.substring(4, 5));
        Config[5] = (byte) Integer.parseInt(password.substring(5, 6));

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, Config, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, false);
            }
        });
    }
    //endregion

    //region 取得裝置目前記錄狀態
    /**
     * 取得裝置目前記錄狀態
     */
    @Override
    public void GetLogStatus()
    {
        // Reads the logging-state characteristic, the same one that SetStart and SetStop write,
        // and updates the shared RecordStatus field before reporting it.
        if (_BleDevice == null)
            return;

        final String LogStatus = "27763B22-999C-4D6A-9FC4-C7272BE10900";

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, LogStatus, 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // Only a first byte of 1 counts as recording. Any other value maps to Stop_App. A
                // failed read reports Unknown and leaves RecordStatus unchanged.
                if (data[0] == 1)
                    RecordStatus = DeviceRecordType.Recording;
                else
                    RecordStatus = DeviceRecordType.Stop_App;

                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(true, RecordStatus);
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }
    //endregion

    private int Timezone = 0;
    /**
     * Shared by GetLogStatus and RequestDataInfo. Both overwrite it on each successful status
     * read, and RequestDataInfo reports its ordinal.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    /**
     * RequestDataInfo reports these fields in its info array. Of them, this class assigns only
     * RecordStatus, Description and Note, so the rest are reported at these initial values.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;
    private String Description =null;
    private String Note = null;

    //region 設定裝置參數
    /**
     * 設定裝置參數
     */
    @Override
    public void SetConfig(long beginTime,long endTime)
    {
        // Writes a 9-byte block: bytes 0 to 3 hold beginTime and bytes 4 to 7 hold endTime, each
        // in whole seconds, big-endian.
        if (_BleDevice == null)
            return;

        // A zero, negative or sub-second time (sec <= 0) leaves its four bytes as zero, because
        // the matching branch below is skipped.
        byte[] data = new byte[9];

        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;

        long sec = beginTime/1000;
        if (sec>0) {
            // The seconds value is turned into hex, left-padded to 8 digits and converted back to
            // 4 bytes. For example, 1,600,000,000,000 ms gives 1,600,000,000 s = 0x5F5E1000, which
            // becomes bytes 5F 5E 10 00.
            byte[] buffer = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(sec), 8));
            data[0] = buffer[0]; //Start Time
            data[1] = buffer[1];
            data[2] = buffer[2];
            data[3] = buffer[3];
        }

        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;

        sec = endTime/1000;
        if (sec>0) {
            // The end time is encoded the same way into bytes 4 to 7.
            byte[] buffer = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(sec), 8));
            data[4] = buffer[0]; //End Time
            data[5] = buffer[1];
            data[6] = buffer[2];
            data[7] = buffer[3];
        }

        data[8] = 1;

        // onSetConfig reports true only when this write succeeds.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_SyncMode, data, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }
        });
    }
    //endregion

    private List<byte[]> OtherBytes = new ArrayList<>();

    //region 取得裝置中 記錄資料參數
    /**
     * 取得裝置中 記錄資料參數
     */
    @Override
    public void RequestDataInfo()
    {
        // Gathers the logger's record information through seven chained reads: interval, sample
        // count, five description chunks and the logging state. Each read starts only inside the
        // previous read's success handler, and any failure or exception reports
        // onRequestDataInfo(false, null) once.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"RequestDataInfo");

        // Starts each request with zero-filled buffers of 20, 20, 20, 20 and 16 bytes. A chunk
        // read that returns too few bytes leaves its buffer as zeros, and TrimEnd and trim() then
        // drop that padding.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        final String RecordInfo = "27763B16-999C-4D6A-9FC4-C7272BE10900";
        final String ConfigNumber = "27763B18-999C-4D6A-9FC4-C7272BE10900";
        final String Description0 = "27763B27-999C-4D6A-9FC4-C7272BE10900";
        final String Description1 = "27763B28-999C-4D6A-9FC4-C7272BE10900";
        final String Description2 = "27763B29-999C-4D6A-9FC4-C7272BE10900";
        final String Description3 = "27763B2A-999C-4D6A-9FC4-C7272BE10900";
        final String Description4 = "27763B2B-999C-4D6A-9FC4-C7272BE10900";
        final String LogStatus = "27763B22-999C-4D6A-9FC4-C7272BE10900";

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, RecordInfo, 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // The interval is the first two bytes read big-endian. For example, 00 3C
                    // gives 60.
                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);
                    Log.i(TAG,"RequestDataInfo => TimeSpan:" + TimeSpan);

                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, ConfigNumber, 200, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            try {
                                // The count bytes arrive in the opposite order, so they are
                                // swapped before parsing. For example, data 2C 01 gives 0x012C =
                                // 300.
                                byte[] b = new byte[2];
                                b[0] = data[1];
                                b[1] = data[0];
                                // DataCount is later the denominator of the progress percentage in
                                // AddQueue, until a count packet replaces it.
                                DataCount = Integer.parseInt(HexUtil.formatHexString(b), 16);
                                Log.i(TAG,"RequestDataInfo => DataCount:" + DataCount);

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, Description0, 200, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG,"RequestDataInfo => OtherBytes0:" + ((data!=null)? HexUtil.formatHexString(data) : ""));
                                        // Only the first 20 bytes are kept, even when a chunk read
                                        // returns more.
                                        if (data!=null && data.length>=20)
                                            OtherBytes.set(0,BytesUtil.CloneRange(data,0,20));

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, Description1, 200, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                Log.i(TAG,"RequestDataInfo => OtherBytes1:" + ((data!=null)? HexUtil.formatHexString(data) : ""));
                                                if (data!=null && data.length>=20)
                                                    OtherBytes.set(1,BytesUtil.CloneRange(data,0,20));

                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, Description2, 200, new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG,"RequestDataInfo => OtherBytes2:" + ((data!=null)? HexUtil.formatHexString(data) : ""));
                                                        if (data!=null && data.length>=20)
                                                            OtherBytes.set(2,BytesUtil.CloneRange(data,0,20));

                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, Description3, 200, new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.i(TAG,"RequestDataInfo => OtherBytes3:" + ((data!=null)? HexUtil.formatHexString(data) : ""));
                                                                if (data!=null && data.length>=20)
                                                                    OtherBytes.set(3,BytesUtil.CloneRange(data,0,20));

                                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, Description4, 200, new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG,"RequestDataInfo => OtherBytes4:" + ((data!=null)? HexUtil.formatHexString(data) : ""));
                                                                        // The last chunk is 16 bytes, so the merged
                                                                        // description text spans 20 + 20 + 16 = 56 bytes.
                                                                        if (data!=null && data.length>=16)
                                                                            OtherBytes.set(4,BytesUtil.CloneRange(data,0,16));

                                                                        try {
                                                                            // Chunks 0 and 1 together form the 40-byte Note,
                                                                            // decoded as UTF-8 after trailing padding is
                                                                            // trimmed.
                                                                            byte[] N = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                            if (N != null)
                                                                                Note = new String(N, "UTF-8").trim();

                                                                            // Chunks 2, 3 and 4 form the Description. The
                                                                            // exception handler catches any failure here, such
                                                                            // as a decoding error, and reports it as a failed
                                                                            // request.
                                                                            byte[] De = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                            if (De != null)
                                                                                Description = new String(De, "UTF-8").trim();

                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, LogStatus, 200, new BleReadCallback() {
                                                                                @Override
                                                                                public void onReadSuccess(byte[] data) {
                                                                                    // This is the same status decoding as GetLogStatus:
                                                                                    // a first byte of 1 means Recording, and anything
                                                                                    // else means Stop_App.
                                                                                    if (data[0] == 1)
                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                    else
                                                                                        RecordStatus = DeviceRecordType.Stop_App;

                                                                                    // The array always holds 13 strings in this fixed
                                                                                    // order: count, begin time, interval, status
                                                                                    // ordinal, delay, repeat flag, unit, stop-button
                                                                                    // flag, start mode, start time, description, note
                                                                                    // and an empty last entry. Null texts become "", and
                                                                                    // boolean flags become "1" or "0".
                                                                                    String[] info = new String[] {
                                                                                            DataCount+"",
                                                                                            BeginTime+"",
                                                                                            TimeSpan+"",
                                                                                            RecordStatus.ordinal()+"",
                                                                                            DelayTime+"",
                                                                                            ((RepeatStart)? 1 : 0)+"",
                                                                                            TemperatureUnit.toString()+"",
                                                                                            ((StopButton)? 1 : 0)+"",
                                                                                            StartMode+"",
                                                                                            StartTime+"",
                                                                                            (Description!=null)? Description: "",
                                                                                            (Note!=null)? Note : "",
                                                                                            ""
                                                                                    };

                                                                                    if (_DataCallback != null){
                                                                                        _DataCallback.onRequestDataInfo(true, info);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onReadFailure(BleException exception) {
                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            });
                                                                        }catch (Exception ex){
                                                                            if (_DataCallback != null)
                                                                                _DataCallback.onRequestDataInfo(false, null);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_DataCallback != null)
                                                                            _DataCallback.onRequestDataInfo(false, null);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_DataCallback != null)
                                                            _DataCallback.onRequestDataInfo(false, null);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {
                                                if (_DataCallback != null)
                                                    _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_DataCallback != null)
                                            _DataCallback.onRequestDataInfo(false, null);
                                    }
                                });
                            } catch (Exception ex) {
                                if (_DataCallback != null)
                                    _DataCallback.onRequestDataInfo(false, null);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_DataCallback != null)
                                _DataCallback.onRequestDataInfo(false, null);
                        }
                    });
                } catch (Exception ex) {
                    if (_DataCallback != null)
                        _DataCallback.onRequestDataInfo(false, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onRequestDataInfo(false, null);
            }
        });
    }
    //endregion

    private List<AlarmSetting> TempAlarmList = null;

    //region 取得裝置端溫度警報設定
    /**
     * 取得裝置端溫度警報設定
     */
    @Override
    public void GetAlarm()
    {
        // Reads the alarm characteristic and reports a single AlarmSetting built from its first
        // two bytes.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"GetAlarm");

        final String GetAlarm = "27763B19-999C-4D6A-9FC4-C7272BE10900";

        // The list is reset before each read, so a successful read always reports a fresh
        // one-element list. A failure reports null, or whatever list an earlier read on this call
        // left behind.
        TempAlarmList = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, GetAlarm, 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    boolean l_Enable = true;
                    int l_alarmType = 0;
                    long l_delayTime = 0;
                    // The low limit is byte 0 and the high limit is byte 1, each taken as a signed
                    // Java byte, so values range from -128 to 127. For example, 0xF6 gives -10.
                    double l = data[0];

                    boolean h_Enable = true;
                    int h_alarmType = 0;
                    long h_delayTime = 0;
                    double h = data[1];

                    if (TempAlarmList == null)TempAlarmList = new ArrayList<>();
                    // Both limits are built as enabled, with alarm type 0 and delay 0. The device
                    // bytes supply only the two limit values.
                    AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                    TempAlarmList.add(A1);

                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(true, TempAlarmList,null);
                } catch (Exception ex) {
                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(false, TempAlarmList,null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, TempAlarmList,null);
            }
        });
    }
    //endregion

    //region 取得裝置標記列表
    /**
     * 取得裝置標記列表
     */
    @Override
    public void GetMark() {
    }
    //endregion

    //region 接收資料
    /**
     * 接收資料
     *
     * @param isOpen            是否開啟
     */
    @Override
    public void Receive(final boolean isOpen)
    {
        // isOpen true starts a sync session and isOpen false ends it. Both paths answer through
        // onReceive.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"Receive: "+isOpen);

        if (isOpen) {
            // Clearing Buffer first makes the watchdog and the progress percentage count only this
            // session's samples.
            Buffer.clear();
            IsSynchronizing = true;

            //同步醒模式
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);

            // onNotifySuccess reports (true, true). A failed subscription reports (false, isOpen)
            // and does not stop the watchdog, which still ends after 5 seconds with an empty
            // buffer, so onData(null) follows.
            BleManager.getInstance().notify(_BleDevice, Device_SERVICE, Config_Notify, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, true);
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(false, isOpen);
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // Packets are decoded one at a time. AddQueue also locks on the object it is
                    // called on, so its shared fields are not updated by two packets at once.
                    synchronized (this) {
                        if (data != null && data.length > 0) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));

                            // Packets that arrive after OnReceived clears IsSynchronizing are
                            // logged but not added to the buffer.
                            if (IsSynchronizing)
                                AddQueue(data);
                        }
                    }
                }
            });

            // Finish receiving once no new data has arrived for 5 seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // dt marks the last time Buffer grew. The loop polls every 100 ms and moves dt
                    // forward whenever the size has increased since the previous poll.
                    long dt = new Date().getTime();
                    int lastSize = 0;
                    while (IsSynchronizing) {
                        try {
                            // The loop ends 5 seconds after the last growth, or as soon as
                            // IsSynchronizing turns false. In either case OnReceived runs next on
                            // the main thread.
                            if (new Date().getTime() - dt > 5000) break;
                            if (Buffer.size() > lastSize)
                                dt = new Date().getTime();
                            lastSize = Buffer.size();
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        }
        else
        {
            // Clearing the flag also makes a running watchdog loop exit, which triggers OnReceived
            // with whatever has been buffered.
            IsSynchronizing = false;

            //省電模式
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 0);

            // Stops the notifications that the open branch started on the same characteristic.
            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);

            // The close result always reports success with isOpen false, without waiting for the
            // unsubscribe.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, isOpen);
                }
            });
        }
    }
    //endregion

    //region 設定密碼
    /**
     * 設定密碼
     *
     * @param level                 安全等級
     * @param password              密碼
     */
    @Override
    public void SetPassword(final int level, String password)
    {
        // Writes a new six-digit password to the same characteristic and in the same
        // one-byte-per-digit format as Unlock, and reports the result through onPassword.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"SetPassword");

        byte[] Config = new byte[6];

        // A malformed password posts onPassword(false) to the main thread and skips the write.
        if (!Pattern.matches("[0-9]{6}",password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onPassword(false);
                }
            });
            return;
        }

        // As in Unlock, "000123" is sent as {0,0,0,1,2,3}.
        Config[0] = (byte) Integer.parseInt(password.substring(0, 1));
        Config[1] = (byte) Integer.parseInt(password.substring(1, 2));
        Config[2] = (byte) Integer.parseInt(password.substring(2, 3));
        Config[3] = (byte) Integer.parseInt(password.substring(3, 4));
        Config[4] = (byte) Integer.parseInt(password.substring(4, 5));
        Config[5] = (byte) Integer.parseInt(password.substring(5, 6));

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, Config, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onPassword(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onPassword(false);
            }
        });
    }
    //endregion

    //region 設定飛航模式
    /**
     * 設定飛航模式
     */
    @Override
    public void SetFligthMode()
    {
    }
    //endregion

    //region 開始記錄
    /**
     * 開始記錄
     */
    @Override
    public void SetStart()
    {
        // Writes 1 to the logging-state characteristic that GetLogStatus reads. A later status
        // read then reports Recording if the device keeps that value.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"SetStart");

        final String LogStatus = "27763B22-999C-4D6A-9FC4-C7272BE10900";

        byte[] Config = new byte[1];

        Config[0] = (byte) 1;

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, LogStatus, Config, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onStart(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onStart(false);
            }
        });
    }
    //endregion

    //region 停止記錄
    /**
     * 停止記錄
     */
    @Override
    public void SetStop()
    {
        // Writes 0 to the same characteristic as SetStart. GetLogStatus maps that value to
        // Stop_App.
        if (_BleDevice == null)
            return;

        Log.i(TAG,"SetStop");

        final String LogStatus = "27763B22-999C-4D6A-9FC4-C7272BE10900";

        byte[] Config = new byte[1];

        Config[0] = (byte) 0;

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, LogStatus, Config, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onStop(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onStop(false);
            }
        });
    }
    //endregion

    //region 標記
    /**
     * 標記
     */
    @Override
    public void SetMark()
    {
    }
    //endregion

    //region 清除記憶體
    /**
     * 清除記憶體
     */
    @Override
    public void ClearFlash()
    {
    }
    //endregion

    long DataDateTime = 0;
    /**
     * DataDateTime (seconds) is the timestamp given to the next sample, and DataTimeSpan is added
     * after every sample. Both carry over between packets, so a packet without a header continues
     * the previous timeline.
     */
    long DataTimeSpan = 0;

    /**
     * Decodes one notification packet. The top 3 bits of byte 0 give the packet type, and the next
     * 13 bits of bytes 0 and 1 form a serial. Type 2 and type 3 packets only update DataCount.
     * Every other type appends 3-byte samples to Buffer.
     */
    private void AddQueue(byte[] data) {

        synchronized (this) {
            try {
                int dataType = 0;
                int serial = 0;
                boolean isEnd = false;

                // Packet type is in the top 3 bits of the first byte
                dataType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(data[0]), 8).substring(0, 3), 2);
                // The serial drops the 3 type bits from the first 16 bits. For example, bytes 20
                // 05 give type 1 and serial 5.
                serial = Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(data, 0, 2)).substring(3), 2);
                //count
                if (data.length == 4 && dataType == 2) {
                    // Bytes 2 and 3 hold a big-endian count. For example, 01 F4 gives 500, which
                    // becomes the new progress denominator.
                    int cnt = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                    DataCount = cnt;
                    if (cnt == 0) {
                        isEnd = true;
                    }
                }
                //Queue Completed
                if (data.length == 6 && dataType == 3) {
                    // A 6-byte type-3 packet replaces DataCount with the count in its bytes 2 and
                    // 3.
                    int cnt = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                    DataCount = cnt;
                    isEnd = true;
                }
                //DateTime
                if (data.length >= 8 && dataType == 1) {
                    // A type-1 header carries a 4-byte big-endian start time in seconds at bytes 2
                    // to 5, followed by the 4-byte sample interval at bytes 6 to 9. Any failure
                    // here is caught and logged, and the packet is dropped.
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 6, 4)), 16);
                }

                // Count and completion packets carry no samples, so they return before the
                // progress update.
                if (dataType == 2 || dataType == 3) return;

                // A type-1 packet holds up to three samples after its 10-byte header, at offsets
                // 10, 13 and 16. Each guard checks that the packet is long enough for that sample.
                if (dataType == 1) {
                    if (data.length >= 13) {
                        // Each stored entry is 7 bytes: the current timestamp as 4 big-endian
                        // bytes, followed by the 3 sample bytes. LoggingDataAnalysis later splits
                        // these back apart.
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 10, 3)));
                        // Each sample advances the clock by one interval. For example, with start
                        // 1000 and interval 60, three samples get times 1000, 1060 and 1120.
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 16) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 13, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 19) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 16, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                } else {
                    // All other types carry up to six samples right after the 2-byte type and
                    // serial, at offsets 2, 5, 8, 11, 14 and 17, so a 20-byte packet yields six
                    // entries.
                    if (data.length >= 5) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 2, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 8) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 5, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 11) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 8, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 14) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 11, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 17) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 14, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                    if (data.length >= 20) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 17, 3)));
                        DataDateTime += (DataTimeSpan);
                    }
                }
                // Progress is the buffered sample count as a percentage of DataCount, capped at
                // 100. For example, 150 samples of 600 gives 25.
                int pos = (int) (((float) Buffer.size() / DataCount) * 100.0);
                if (pos > 100) pos = 100;
                OnProgress(pos);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    private Date _ProgressRefreshTime = new Date();
    /**
     * Limits progress callbacks to one post per 100 ms or more. The value 100 is always posted, so
     * completion is never dropped.
     */
    protected void OnProgress(final int progress) {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress == 100 || t > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onProgress(progress);
                }
            });
            // The timestamp moves only when a post happens, so skipped updates keep counting from
            // the last delivered one.
            _ProgressRefreshTime = now;
        }
    }

    /**
     * Clearing the flag first stops AddQueue from adding to Buffer while it is being drained
     * below.
     */
    protected void OnReceived() {
        IsSynchronizing = false;

        // An empty session reports onData(null) rather than an empty list.
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onData(null);
                }
            });
            return;
        }

        // Data is cleared here and then filled by the worker thread. Callers should read it only
        // after onData delivers it.
        Data.clear();
        new Thread(new Runnable() {
            public void run() {
                try {

                    int i = 0;
                    byte[] bytes;
                    // Entries are drained in arrival order, and each sample's index i is its
                    // position in that order. A null result would skip the add but still advance
                    // i.
                    while (Buffer.size() > 0) {
                        bytes = Buffer.remove();
                        LoggingData item = LoggingDataAnalysis(i, bytes);
                        if (item != null)
                            Data.add(item);
                        i++;
                    }
                    // The 100 ms delay posts the finished list to the main thread. An exception
                    // during decoding is only logged, and in that case onData is never called.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null)
                                _DataCallback.onData(Data);
                        }
                    }, 100);
                } catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    /**
     * Splits one 7-byte Buffer entry into a LoggingData record with its timestamp converted from
     * seconds to milliseconds.
     */
    public LoggingData LoggingDataAnalysis(int i, byte[] bytes) {
        // Bits: 32 time (seconds), 7 humidity, 11 temperature (0.1 degree, two's complement)
        String d = HexUtil.formatBinaryString(bytes);
        long deviceTime = Long.parseLong(d.substring(0, 32), 2) * 1000;
        // The 7 humidity bits give 0 to 127, and only 0 to 100 is kept as valid.
        int hum = Integer.parseInt("0" + d.substring(32, 39), 2);
        // The 11 temperature bits give 0 to 2047, in tenths of a degree.
        double temp = Integer.parseInt(d.substring(39, 50), 2);
        // Raw values below 1250 are positive. Higher raw values are read as negative by
        // subtracting 2048. For example, 1000 gives 100.0 and 2000 gives (2000 - 2048) / 10 =
        // -4.8.
        if (temp < 1250) {
            temp = temp / 10.0;
        } else {
            temp = (temp - 2048) / 10.0;
        }
        // Temperatures outside -200 to 600 and humidities outside 0 to 100 are replaced by -1000
        // rather than dropped, so the record still appears in Data.
        double temperature = (temp >= -200 && temp <= 600) ? temp : -1000;
        double humidity = (hum >= 0 && hum <= 100) ? hum : -1000;
        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(deviceTime) + " " + temperature + " " + humidity);
        return new LoggingData(i, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
    }

    // Sum of the bytes, returned as the last hex byte
    public String CRC(byte[] bs) {
        // Adds the bytes as signed Java values, keeping the running sum modulo 65535, and returns
        // only the last two hex digits.
        int sum = 0;
        for (int i = 0; i < bs.length; i++) {
            sum = (sum + bs[i]) % 65535;
        }
        String crc = Integer.toHexString(sum);
        // Odd-length hex is left-padded so that the last two characters always form a full byte.
        // For example, a sum of 5 gives "5", which becomes "05".
        if (crc.length() % 2 > 0) crc = "0" + crc;
        // For bytes {0x01, 0x02, 0x0F} the sum is 18 = 0x12, so the result is "12". For a sum of
        // 0x1A3 the text becomes "01a3" and the result is "a3".
        crc = crc.substring(crc.length() - 2);
        return crc;
    }

    /**
     * Every result from a validation failure, progress update or received data is posted through
     * this handler so that it arrives on the main thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by Receive and OnReceived and read by the notify callback and the watchdog thread.
     * It acts as the session on/off switch.
     */
    public boolean IsSynchronizing = false;

    /**
     * Set from the ConfigNumber read in RequestDataInfo and from count packets in AddQueue. It
     * serves as the progress denominator.
     */
    public int DataCount = 0;

    /**
     * Each entry holds 7 bytes: a 4-byte timestamp followed by 3 sample bytes. AddQueue fills it
     * under a lock, and OnReceived's worker thread empties it.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();
    /**
     * Reported second in the RequestDataInfo info array. This class never assigns it.
     */
    public long BeginTime = 0;
    /**
     * Set from the first two bytes of the RequestDataInfo interval read.
     */
    public long TimeSpan = 0;
    /**
     * Rebuilt on each OnReceived run and handed to onData once decoding finishes.
     */
    public List<LoggingData> Data = new ArrayList<LoggingData>();

    @Override
    public void Notify() {
    }
}
