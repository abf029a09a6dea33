/*
 * Drives a Bluetooth LE data logger through BleManager, writing commands to one characteristic and
 * reading replies and logged data from a notify characteristic. Each request goes through
 * ExecutCMD, which makes the new Command the current CMD, writes it, and polls on a worker thread
 * until the notify handler's Revice call or a write failure changes its status, or 5 seconds pass;
 * the result is then posted to the main thread. Multi-step requests chain commands by issuing the
 * next one inside the previous onSuccess. While synchronizing, notified packets are split by
 * AddQueue and Subcontract into 8-byte records in Buffer, which WaitingReceived and OnReceived
 * turn into LoggingData. Initialize and Notify must run before any command, and SetConfig fills
 * the counters that progress reporting and RequestDataInfo read.
 */
package com.obvania.devices.bt06;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleNotifyCallback;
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
import com.obvania.devices.bt06.Command.Command;
import com.obvania.devices.bt06.Command.CommandCallBack;
import com.obvania.devices.bt06.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * Gets _BleDevice and _DataCallback from DataManagerBase. The request methods such as GetAlarm,
 * SetConfig and Unlock return at once and report their outcome later through _DataCallback, posted
 * on the main thread by ExecutCMD.
 */
public class DataManager extends DataManagerBase {

    public final String TAG = "DataManager";
    //公开参数

    /**
     * 数据服务的UUID
     */
    public final String DATA_SERVICE = "";
    /**
     * 发送数据（写）的 UUID
     */
    public final String TX = "";
    /**
     * 接收数据（通知）的UUID
     */
    public final String RX = "";


    //内部成员参数
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one command receives replies at a time: each ExecutCMD call replaces this reference, so
     * a reply arriving after a newer command has started is given to the newer one. It is volatile
     * because the notify callback thread reads it while request methods write it.
     */
    private volatile Command CMD = null;// 需要执行命令
    /**
     * Set by Receive(true) and cleared by Receive(false) or OnReceived; it decides how the notify
     * handler routes packets and keeps the WaitingReceived loop alive.
     */
    public boolean IsSynchronizing = false;    // 标识是否正在同步数据
    /**
     * Set when a packet of more than 3 bytes has 0xFF as its third byte during synchronization;
     * once set, WaitingReceived ends after 500 ms without new records.
     */
    public boolean IsEndPacketReceived = false;  //标识是否收到结束包
    /**
     * Taken from the SetConfig reply and used as the divisor of the progress percentage in
     * AddQueue.
     */
    public int DataCount = 0;//记录的总数据数量
    /**
     * Each entry is 8 bytes: a 4-byte little-endian time in seconds followed by two 2-byte values,
     * the layout LoggingDataAnalysis decodes; filled by Subcontract and drained by OnReceived.
     */
    public Queue<byte[]> Buffer = new LinkedList();//数据队列
    /**
     * Filled by SetConfig from the device's seconds value, times 1000, minus the Timezone offset.
     */
    public long BeginTime = 0; //首条数据记录时间(ms)
    /**
     * Stored as read from the device reply in SetConfig and reported unchanged by RequestDataInfo.
     */
    public long TimeSpan = 0; //记录间隔

    /**
     * Cleared and refilled by OnReceived; the same list instance is handed to onData, so a later
     * sync changes the list a listener holds.
     */
    public List<LoggingData> Data = new ArrayList();

    //初始化设备与数据回调
    @Override
    public void Initialize(Object device, IDataCallback CallBack) {
        // Both checks run before anything is stored, so a rejected call leaves any earlier device
        // and callback in place; a device that is not a BleDevice fails the cast below.
        if (device == null) throw new IllegalArgumentException("BleDevice can not be Null!");
        if (CallBack == null) throw new IllegalArgumentException("DataCallback can not be Null!");


        this._BleDevice = (BleDevice) device;
        this._DataCallback = CallBack;
    }


    @Override
    public void Notify() {
        // Without a device no subscription is made and no onNotify callback fires.
        if (this._BleDevice == null) return;
        Log.i(TAG, "Notify");

        BleManager
                .getInstance()
                .notify(
                        this._BleDevice,
                        this.DATA_SERVICE,
                        this.RX,
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {
                                Log.i(TAG, "onNotifySuccess: ");
                                if (_DataCallback != null) _DataCallback.onNotify(true);
                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                                if (_DataCallback != null) _DataCallback.onNotify(false);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // This locks the anonymous callback object, so it serializes calls
                                // of this handler only; AddQueue takes its own lock on the
                                // DataManager.
                                synchronized (this) {
                                    if (data != null && data.length > 0) {
                                        Log.i(TAG, "Notify.onCharacteristicChanged => " + com.obvania.bluetooth.utils.HexUtil.formatHexString(data));
                                        // During synchronization a packet starting 0x26 0x6C 0x01
                                        // counts as a command reply only while Buffer is still
                                        // empty, so once records have arrived such packets are
                                        // queued as data; a packet of more than 3 bytes with 0xFF
                                        // as third byte marks the end; all other packets go to
                                        // AddQueue.
                                        if (IsSynchronizing) {
                                            //同步数据时
                                            if (data[0] == 0x26 && data[1] == 0x6c && data[2] == 0x01 && Buffer.size() == 0) {
                                                //0x26 0x6c 0x01 命令回复
                                                if (CMD != null) CMD.Revice(data);
                                            } else if (data.length > 3 && data[2] == (byte) 0xFF) {
                                                //收到 0xFF 结束包
                                                IsEndPacketReceived = true;
                                            } else {
                                                AddQueue(data);
                                            }
                                        } else {
                                            // Outside synchronization only packets whose first
                                            // byte is 0x26 are passed to the current command; all
                                            // others are dropped.
                                            if (data[0] == 0x26) {
                                                if (CMD != null) CMD.Revice(data);
                                            }
                                        }
                                    }
                                }
                            }
                        });
    }

    /**
     * Reset to null at the start of each GetAlarm and given one entry each when their replies
     * parse.
     */
    private List<AlarmSetting> TempAlarmList = null;
    private List<AlarmSetting> RhAlarmList = null;

    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");

        TempAlarmList = null;
        RhAlarmList = null;
        //1.温度报警
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] Response) {
                try {
                    if (Response != null && Response.length == 12) {
                        // An enable flag is true only when its byte equals 0x1a; the alarm type is
                        // 1 for 0x1a and 0 for any other value.
                        boolean lEnable = Response[0] == 0x1a;
                        int lAlarmType = Response[1] == 0x1a ? 1 : 0;
                        // Byte pairs are swapped before hex parsing, making them little-endian:
                        // Response[2]=0x2C, Response[3]=0x01 gives "012C", which is 300.
                        long lDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[3], Response[2]}), 16);
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[5], Response[4]}), 16);
                        // Values above 32767 are treated as negative 16-bit numbers, then scaled
                        // by tenths: 0xFF38 = 65336 gives (65336 - 65536) / 10 = -20.0, while
                        // 0x00FA = 250 gives 25.0.
                        if (l > 32767) l = (l - 65536) / 10.0;
                        else l = l / 10.0;

                        boolean hEnable = Response[6] == 0x1a;
                        int hAlarmType = Response[7] == 0x1a ? 1 : 0;
                        long hDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[9], Response[8]}), 16);
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[11], Response[10]}), 16);
                        if (h > 32767) h = (h - 65536) / 10.0;
                        else h = h / 10.0;

                        if (TempAlarmList == null) TempAlarmList = new ArrayList<>();
                        AlarmSetting a = new AlarmSetting(lEnable, l, hEnable, h, lAlarmType, lDelayTime, hAlarmType, hDelayTime);
                        TempAlarmList.add(a);
                        Log.i(TAG, "TempAlarmList A1: " + a.toString());

                        //2.湿度报警
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] Response) {
                                try {
                                    if (Response != null && Response.length == 12) {
                                        boolean lEnable = Response[0] == 0x1a;
                                        int lAlarmType = Response[1] == 0x1a ? 1 : 0;
                                        long lDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[3], Response[2]}), 16);
                                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[5], Response[4]}), 16);
                                        if (l > 32767) l = (l - 65536) / 10.0;
                                        else l = l / 10.0;

                                        boolean hEnable = Response[6] == 0x1a;
                                        int hAlarmType = Response[7] == 0x1a ? 1 : 0;
                                        long hDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[9], Response[8]}), 16);
                                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[11], Response[10]}), 16);
                                        if (h > 32767) h = (h - 65536) / 10.0;
                                        else h = h / 10.0;

                                        if (RhAlarmList == null) RhAlarmList = new ArrayList<>();
                                        AlarmSetting a = new AlarmSetting(lEnable, l, hEnable, h, lAlarmType, lDelayTime, hAlarmType, hDelayTime);
                                        RhAlarmList.add(a);
                                        Log.i(TAG, "RhAlarmList A1: " + a.toString());

                                        // The only place GetAlarm reports success, passing both
                                        // lists, each with one entry.
                                        if (_DataCallback != null) _DataCallback.onGetAlarm(true, TempAlarmList, RhAlarmList);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                }
                                if (_DataCallback != null) _DataCallback.onGetAlarm(false, null, null);
                            }

                            @Override
                            public void onFailure(int Status) {
                                if (_DataCallback != null) _DataCallback.onGetAlarm(false, null, null);
                            }
                        });
                        // Returning here keeps the failure report below from firing, because the
                        // nested command now owns the outcome.
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                // Reached when the first reply is null, is not 12 bytes long, or fails to parse.
                if (_DataCallback != null) _DataCallback.onGetAlarm(false, null, null);
            }

            @Override
            public void onFailure(int Status) {
                if (_DataCallback != null) _DataCallback.onGetAlarm(false, null, null);
            }
        });
    }

    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetLogStatus");

        //获取记录状态
        ExecutCMD(
                new byte[]{}, null, 0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] Response) {
                        Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(Response));
                        try {
                            DeviceRecordType _RecordStatus = DeviceRecordType.Unknown;
                            int i = 0;
                            if (Response != null && Response.length > i + 2) {
                                // The first two bytes form a little-endian count: 0x05, 0x01 gives
                                // 1 * 256 + 5 = 261.
                                int sampling_cnt = (Response[i + 1] & 0xFF) * 256 + (Response[i] & 0xFF);

                                // A count of zero leaves the status Unknown. Otherwise byte 3 is
                                // mapped, and any value not listed becomes Initialize.
                                if (sampling_cnt > 0) {//当前记录指针 > 0
                                    if (Response[i + 3] == 0x01) _RecordStatus = DeviceRecordType.Stop;
                                    else if (Response[i + 3] == 0x02)
                                        _RecordStatus = DeviceRecordType.Stop_USB;
                                    else if (Response[i + 3] == 0x04)
                                        _RecordStatus = DeviceRecordType.Stop_StorageFull;
                                    else if (Response[i + 3] == 0x05)
                                        _RecordStatus = DeviceRecordType.Stop_App;
                                    else if (Response[i + 3] == 0x10)
                                        _RecordStatus = DeviceRecordType.Recording;
                                    else if (Response[i + 3] == 0x11)
                                        _RecordStatus = DeviceRecordType.Delay;
                                    else _RecordStatus = DeviceRecordType.Initialize;
                                }
                            }

                            // Success is reported even when the status stayed Unknown; false is
                            // reported only on an exception or a command failure.
                            if (_DataCallback != null)
                                _DataCallback.onGetLogStatus(true, _RecordStatus);
                        } catch (Exception ex) {
                            Log.e(TAG, "LogStatus: ex:" + ex.toString());
                            if (_DataCallback != null)
                                _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                        }
                    }

                    @Override
                    public void onFailure(int Status) {
                        if (_DataCallback != null)
                            _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                    }
                }
        );
    }

    @Override
    public void ClearFlash() {

    }

    @Override
    public void SetMark() {

    }

    @Override
    public void GetMark() {
    }

    @Override
    public void SetStart() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");

        ExecutCMD(
                new byte[]{}, null, 0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] Response) {
                        if (_DataCallback != null) _DataCallback.onStart(true);
                    }

                    @Override
                    public void onFailure(int Status) {
                        if (_DataCallback != null) _DataCallback.onStart(false);
                    }
                }
        );
    }

    @Override
    public void SetStop() {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetStop");
        ExecutCMD(
                new byte[]{}, null, 0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] Response) {
                        if (_DataCallback != null) _DataCallback.onStop(true);
                    }

                    @Override
                    public void onFailure(int Status) {
                        if (_DataCallback != null) _DataCallback.onStop(false);
                    }
                }
        );
    }

    @Override
    public void Receive(final boolean isOpen) {

        if (_BleDevice == null) return;
        Log.i(TAG, "Receive: " + isOpen);

        byte[] b = null;
        if (isOpen) {
            this.Buffer.clear();
            this.IsSynchronizing = true;
            this.IsEndPacketReceived = false;
            b = new byte[]{0x6c, 0x01};
            // The connection priority is set to 1 while receiving and back to 0 when closing.
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, 1);
        }
        else {
            // Closing clears IsSynchronizing at once, which ends a running WaitingReceived loop
            // and so triggers OnReceived.
            b = new byte[]{0x6c, 0x03};
            this.IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, 0);
        }
        // Sleeps 500 ms on the calling thread before the command is sent; an interrupt is
        // swallowed and the call goes on.
        try {Thread.sleep(500);} catch (InterruptedException e){}
        // The watcher is started before the open command is written so it is already counting when
        // the first records arrive.
        if (isOpen) WaitingReceived();
        // The open or close bytes are sent as the command code; a reply starting 0x26 0x6C 0x01
        // that arrives while Buffer is empty is delivered to this command.
        ExecutCMD(
                b, null, 0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] Response) {
                        if (_DataCallback != null) _DataCallback.onReceive(true, isOpen);
                    }

                    @Override
                    public void onFailure(int Status) {
                        if (_DataCallback != null) _DataCallback.onReceive(false, isOpen);
                    }
                }
        );
    }

    /**
     * Decides when a transfer has finished by polling the queue size every 100 ms on its own
     * thread.
     */
    private void WaitingReceived()
    {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        long dt = new Date().getTime();
                        int _BufferSize = 0;
                        while (IsSynchronizing) {
                            try {
                                // dt holds the last time Buffer grew. The loop ends when the end
                                // packet was seen and 500 ms passed with no growth, when 5000 ms
                                // passed with no growth, or when IsSynchronizing is cleared.
                                // Example: records stop at time t and the end packet comes at t+50
                                // ms; the loop exits at the first check after t+500 ms.
                                if(new Date().getTime() - dt>500 && IsEndPacketReceived) break;
                                if(new Date().getTime() - dt>5000) break;

                                if(Buffer.size()>_BufferSize) dt = new Date().getTime();
                                _BufferSize = Buffer.size();
                                Thread.sleep(100);
                            } catch (Exception ex) {
                            }
                        }
                        // OnReceived is run on the main thread; it then starts its own thread for
                        // decoding.
                        _MainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        OnReceived();
                                    }
                                }
                        );
                    }
                }
        ).start();
    }


    @Override
    public void SetFligthMode() {

    }

    /**
     * Builds a 7-byte payload, a lock byte followed by six password bytes, then sends a second
     * command after the first succeeds.
     */
    @Override
    public void SetPassword(int LockStatus, String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");

        byte[] b = new byte[7];
        // LockStatus 1 gives 0x0a and 2 gives 0x1a; any other value leaves the byte 0.
        if (LockStatus > 0) {
            if (LockStatus == 1) b[0] = 0x0a;
            else if (LockStatus == 2) b[0] = 0x1a;
        }
        // The password is copied only when it has exactly six characters, each cast to a byte that
        // keeps its low 8 bits ('1' becomes 0x31); otherwise bytes 1 to 6 stay zero.
        if (password != null && password.length() == 6) {
            char[] p = password.toCharArray();
            b[1] = (byte) p[0];
            b[2] = (byte) p[1];
            b[3] = (byte) p[2];
            b[4] = (byte) p[3];
            b[5] = (byte) p[4];
            b[6] = (byte) p[5];
        }

        ExecutCMD(
                new byte[]{}, b, 0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] Response) {
                        // onPassword(true) is reported only when both this and the first command
                        // end OK; either failure reports false.
                        ExecutCMD(
                                new byte[]{}, null, 0,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] Response) {
                                        if (_DataCallback != null) _DataCallback.onPassword(true);
                                    }

                                    @Override
                                    public void onFailure(int Status) {
                                        if (_DataCallback != null) _DataCallback.onPassword(false);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onFailure(int Status) {
                        if (_DataCallback != null) _DataCallback.onPassword(false);
                    }
                }
        );
    }

    @Override
    public void Unlock(String Password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");
        ExecutCMD(
                new byte[]{}, null, 0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] Response) {
                        Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(Response));
                        // A null reply returns here, so no onUnlock callback is made for this
                        // request.
                        if (Response == null) return;
                        // A first reply byte of 0 is reported as unlocked without sending the
                        // password.
                        if (Response[0] == 0) {
                            if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                        } else {
                            // The password must be exactly six ASCII digits; otherwise
                            // onUnlock(true, false) says the query worked but the device stays
                            // locked, and nothing more is sent.
                            if (StringUtil.IsNullOrEmpty(Password) || !Pattern.matches("[0-9]{6}", Password)) {
                                if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                                return;
                            }
                            // Each digit character is sent as its 8-bit code, so "123456" becomes
                            // 0x31 through 0x36.
                            byte[] p = new byte[6];
                            char[] pc = Password.toCharArray();
                            p[0] = (byte) pc[0];
                            p[1] = (byte) pc[1];
                            p[2] = (byte) pc[2];
                            p[3] = (byte) pc[3];
                            p[4] = (byte) pc[4];
                            p[5] = (byte) pc[5];

                            ExecutCMD(
                                    new byte[]{}, p, 0,
                                    new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] Response) {
                                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(Response));
                                            if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                                        }

                                        @Override
                                        public void onFailure(int Status) {
                                            Log.i(TAG, "onFailure: " + Status);
                                            // A failed password command is reported as (true,
                                            // false), while a failed first query reports (false,
                                            // false).
                                            if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onFailure(int Status) {
                        Log.i(TAG, "onFailure: " + Status);
                        if (_DataCallback != null) _DataCallback.onUnlock(false, false);
                    }
                }
        );
    }

    /**
     * An offset in minutes, turned into milliseconds by * 60 * 1000, added to times sent by
     * SetConfig and subtracted from BeginTime read back.
     */
    private int Timezone = 0;
    /**
     * Overwritten by SetConfig from the device state and reported by RequestDataInfo as its
     * ordinal.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;
    /**
     * DelayTime through StartTime are only read here, by RequestDataInfo, which turns each into
     * one string of its array.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = 2;
    private long StartTime = 0;
    private String Language = "";
    private String Description = null;
    /**
     * -1000 acts as a "no value" marker: RequestDataInfo reports an empty string for it.
     */
    private double MKT = -1000;
    @Override
    public void SetConfig(long beginTime, long endTime) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetConfig => beginTime:"+beginTime+" endTime:"+endTime+"");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] Response) {
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(Response));
                try {
                    int i = 0;
                    if (Response != null && Response.length > i + 2) {
                        int sampling_cnt = (Response[i + 1] & 0xFF) * 256 + (Response[i] & 0xFF);

                        // Same state mapping as GetLogStatus, except that 0x11 is not listed and
                        // so becomes Initialize; a zero count leaves RecordStatus unchanged.
                        if (sampling_cnt > 0) {//当前记录指针 > 0
                            if (Response[i + 3] == 0x01) RecordStatus = DeviceRecordType.Stop;
                            else if (Response[i + 3] == 0x02) RecordStatus = DeviceRecordType.Stop_USB;
                            else if (Response[i + 3] == 0x04) RecordStatus = DeviceRecordType.Stop_StorageFull;
                            else if (Response[i + 3] == 0x05) RecordStatus = DeviceRecordType.Stop_App;
                            else if (Response[i + 3] == 0x10) RecordStatus = DeviceRecordType.Recording;
                            else RecordStatus = DeviceRecordType.Initialize;
                        }
                    }
                    // The 11-byte payload stays all zero when both times are 0. Otherwise byte 0
                    // is 0x02, bytes 1 and 2 stay zero, bytes 3 to 6 hold the begin time and bytes
                    // 7 to 10 the end time, each in little-endian seconds.
                    byte[] p = new byte[11];
                    if(beginTime!=0 || endTime!=0){
                        p[0] = 0x02;
                        // Begin time is converted to seconds and gets +1; the end time does not.
                        // Example with Timezone 0: beginTime 1,000,000 ms gives 1001 s = 0x3E9,
                        // padded "000003e9", stored as E9 03 00 00. A time of 0 or below is sent
                        // as 0.
                        byte[] tmp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(beginTime > 0 ? (beginTime + Timezone * 60 * 1000) / 1000 + 1 : 0), 8));
                        p[3] = tmp[3];
                        p[4] = tmp[2];
                        p[5] = tmp[1];
                        p[6] = tmp[0];

                        tmp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString((endTime > 0 ? (endTime + Timezone * 60 * 1000) / 1000 : 0)), 8));
                        p[7] = tmp[3];
                        p[8] = tmp[2];
                        p[9] = tmp[1];
                        p[10] = tmp[0];
                    }
                    // Cleared before the write so a failed configuration leaves no stale count or
                    // start time for progress and RequestDataInfo.
                    DataCount = 0;
                    BeginTime = 0;
                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(p));
                    ExecutCMD(new byte[]{}, p, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] Response) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(Response));
                            // The reply must be exactly 10 bytes; any other length fails the whole
                            // configuration.
                            if (Response == null || Response.length != 10) {
                                if (_DataCallback != null) _DataCallback.onSetConfig(false);
                                return;
                            }
                            try {
                                // Count from bytes 0 and 1 and start time from bytes 2 to 5, each
                                // little-endian; the start time is in seconds and becomes
                                // milliseconds.
                                DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[1], Response[0]}), 16);

                                BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{Response[5], Response[4], Response[3], Response[2]}), 16) * 1000;
                                BeginTime = BeginTime - Timezone * 60 * 1000;
                                Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);

                                // With no records, success is reported without reading the
                                // interval or description, so TimeSpan and Description keep their
                                // earlier values.
                                if (DataCount == 0) {
                                    if (_DataCallback != null) _DataCallback.onSetConfig(true);
                                    return;
                                }
                                //以下获取设置参数
                                //1.记录间隔
                                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] Response) {
                                        try {
                                            // Interval from bytes 0 and 1, little-endian; byte 6
                                            // equal to 0x01 selects Fahrenheit, any other value
                                            // Celsius.
                                            TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{Response[1], Response[0]}), 16);
                                            TemperatureUnit = (Response[6] == 0x01 ? TemperatureUnitType.F : TemperatureUnitType.C);
                                            //2.记录描述
                                            ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                @Override
                                                public void onSuccess(byte[] Response) {
                                                    try {
                                                        if (Language.equals("")) {
                                                            try {Description = new String(Response, "");} catch (Exception ex) {}
                                                        } else {
                                                            Description = new String(Response);
                                                        }
                                                        // The last step of the chain and the only place it
                                                        // reports success after records were found.
                                                        if (_DataCallback != null) _DataCallback.onSetConfig(true);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                        if (_DataCallback != null) _DataCallback.onSetConfig(false);
                                                    }
                                                }
                                                @Override
                                                public void onFailure(int Status) {
                                                    if (_DataCallback != null) _DataCallback.onSetConfig(false);
                                                }
                                            });
                                        } catch (Exception ex) {
                                            Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                            if (_DataCallback != null) _DataCallback.onSetConfig(false);
                                        }
                                    }
                                    @Override
                                    public void onFailure(int Status) {
                                        if (_DataCallback != null) _DataCallback.onSetConfig(false);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                if (_DataCallback != null) _DataCallback.onSetConfig(false);
                            }
                        }

                        @Override
                        public void onFailure(int Status) {
                            if (_DataCallback != null) _DataCallback.onSetConfig(false);
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                    if (_DataCallback != null) _DataCallback.onSetConfig(false);
                }
            }

            @Override
            public void onFailure(int Status) {
                if (_DataCallback != null) _DataCallback.onSetConfig(false);
            }
        });
    }

    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) return;

        Log.i(TAG, "RequestDataInfo");
        _MainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // This local array hides the Data field within the runnable.
                        String[] Data = new String[13];
                        //记录总数量
                        Data[0] = DataCount + "";
                        //第一条数据时间戳
                        Data[1] = BeginTime + "";
                        //记录间隔
                        Data[2] = TimeSpan + "";
                        //记录状态
                        Data[3] = RecordStatus.ordinal() + "";
                        //延后启动时间
                        Data[4] = DelayTime + "";
                        //循环启动
                        Data[5] = (RepeatStart ? 1 : 0) + "";
                        //温度单位
                        Data[6] = TemperatureUnit.toString();
                        //停止按钮状态
                        Data[7] = (StopButton ? 1 : 0) + "";
                        //启动模式
                        Data[8] = StartMode + "";
                        //设备启动时间戳
                        Data[9] = StartTime + "";
                        //记录描述
                        Data[10] = (Description != null ? Description : "");
                        Data[11] = "";
                        //平均动力学温度
                        Data[12] = (MKT != -1000 ? (MKT) + "" : "");

                        if (_DataCallback != null) _DataCallback.onRequestDataInfo(true, Data);
                    }
                }
        );
    }

    /**
     * Sends one command and reports its outcome exactly once through callBack, after the reply, a
     * write failure or a 5-second timeout.
     */
    public void ExecutCMD(final byte[] commandCode, final byte[] data, final long delay, final CommandCallBack callBack) {
        // A null code returns before anything is sent, and no callback is made.
        if (commandCode == null) return;

        // Making this the current command lets the notify handler deliver replies to it; a command
        // still waiting from before no longer receives replies and runs on until its own timeout.
        final Command command = this.CMD = new Command(commandCode, data);
        byte[] bytes = command.GetWriteCmd();

        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(bytes));
        // Executing is set before the write so the wait loop below sees a pending command; Revice
        // or a write failure later moves it to another status.
        command.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                this._BleDevice,
                DATA_SERVICE,
                TX,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.i(TAG, "ExecutCMD => onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                        // A write failure ends the wait early and leads to onFailure.
                        command.Status = CommandStatus.Error;
                    }
                });

        final long start = new Date().getTime();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        //等待回复
                        while (true) {
                            try {
                                // Polls every 10 ms for up to 5000 ms; on timeout the status is
                                // still Executing and the caller gets onFailure with
                                // command.Response.
                                if ((new Date().getTime() - start) > 5000)
                                    break;
                                if (command.Status != CommandStatus.Executing) break;
                                Thread.sleep(10);
                            } catch (Exception ex) {
                            }
                        }
                        // The result is posted to the main thread after the given delay, or after
                        // 200 ms when delay is 0 or less; each call shown here passes 0.
                        _MainHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callBack == null) return;
                                        Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                                        // Only the OK status counts as success; every other
                                        // status, timeout included, goes to onFailure.
                                        if (command.Status == CommandStatus.OK) callBack.onSuccess(command.ResponseData);
                                        else callBack.onFailure(command.Response);
                                    }
                                }, (delay > 0 ? delay : 200)
                        );
                    }
                }
        ).start();
    }

    /**
     * Holds the trailing bytes of a packet cut across notifications, to be prepended to the next
     * one.
     */
    private byte[] BufferTemp = null;

    /**
     * 数据分包
     * 按2字节长度前缀切分数据包，不完整的部分暂存到下次拼接
     */
    private void AddQueue(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0) return;

        // Locks the DataManager so BufferTemp and the split position stay consistent between
        // calls.
        synchronized (this) {
            try {
                if (BufferTemp != null) {
                    // Leftover bytes from the last call come first, so a packet split across two
                    // notifications is rebuilt in order.
                    bytes = BytesUtil.MergeTowBytes(BufferTemp, bytes);
                    BufferTemp = null;
                }
                int i = 0;
                // Each packet is a 2-byte length prefix plus that many bytes. Example: a prefix
                // giving 9 means an 11-byte packet; if only 8 bytes remain the loop stops and they
                // are kept for the next call.
                while (i + 2 <= bytes.length) {
                    byte[] b = {bytes[i],bytes[i + 1]};
                    int packetLength = TypeConvertUtil.GetDeivceUint16(b);
                    if (i + packetLength + 2 > bytes.length) {
                        // 当包不完整时 跳出并挂起数据段
                        break;
                    }
                    Subcontract(BytesUtil.CloneRange(bytes, i, packetLength + 2));
                    i += packetLength + 2;
                }

                // Saves whatever is left, even a single prefix byte, for the next notification.
                if (i < bytes.length) BufferTemp = BytesUtil.CloneRange(bytes, i, bytes.length - i);
                //更新进度
                int progress = (int)((float)this.Buffer.size() / this.DataCount * 100);
                if(progress>100) progress = 100;
                OnProgress(progress);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * The running timestamp and step for packets of types 0x02 and 0x03; both persist across
     * packets, so type 0x02 records continue from where the last packet stopped.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * Each packet is a 2-byte length, a type byte, then length - 1 payload bytes. Every record it
     * yields is an 8-byte Buffer entry.
     */
    private void Subcontract(byte[] bytes) {
        try {
            int i = 0;
            int packetLength = TypeConvertUtil.GetDeivceUint16(new byte[]{bytes[0], bytes[1]});
            i += 2;

            int DataLen = packetLength - 1;
            byte DataType = bytes[2];
            i++;

            // Type 0x00 carries the device's record count, which is only logged; types other than
            // 0x00 to 0x03 are ignored.
            if (DataType == 0x00) {
                //设备记录的数据数量
                int _DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[i + 3], bytes[i + 2], bytes[i + 1], bytes[i]}), 16);
                Log.i(TAG, "Subcontract: DataCount = " + _DataCount);
            } else if (DataType == 0x01) {
                // Type 0x01 holds complete 8-byte records: a length of 17 gives 16 payload bytes,
                // so 2 records.
                for (int j = 0; j < (DataLen / 8); j++) {
                    byte[] b = BytesUtil.CloneRange(bytes, i + j * 8, 8);
                    this.Buffer.add(b);
                }
            } else if (DataType == 0x02) {
                // Type 0x02 holds 4-byte values without time; each gets the current DataDateTime
                // as a 4-byte prefix, then the time moves on by one interval.
                for (int j = 0; j < (DataLen / 4); j++) {
                    byte[] b = BytesUtil.CloneRange(bytes, i + j * 4, 4);
                    this.Buffer.add(BytesUtil.MergeTowBytes(this.GetDeviceTimeBytes(this.DataDateTime), b));
                    this.DataDateTime += this.DataTimeSpan;
                }
            } else if (DataType == 0x03) {
                // Type 0x03 starts with a little-endian start time and interval, both in seconds,
                // before its values. A length of 17 gives (16 - 8) / 4 = 2 values, stamped T and T
                // + interval.
                this.DataDateTime = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[i + 3], bytes[i + 2], bytes[i + 1], bytes[i]}), 16) * 1000;
                this.DataTimeSpan = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[i + 7], bytes[i + 6], bytes[i + 5], bytes[i + 4]}), 16) * 1000;
                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(this.DataDateTime) + " DataTimeSpan = " + this.DataTimeSpan);
                for (int j = 0; j < ((DataLen - 8) / 4); j++) {
                    byte[] b = BytesUtil.CloneRange(bytes, i + 8 + j * 4, 4);
                    this.Buffer.add(BytesUtil.MergeTowBytes(this.GetDeviceTimeBytes(this.DataDateTime), b));
                    this.DataDateTime += this.DataTimeSpan;
                }
            }
        } catch (Exception ex) {
            // Records added before an exception stay in Buffer; the rest of the packet is dropped.
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }

    private Date _ProgressRefreshTime = new Date();

    /**
     * Throttles progress reports to one per 100 ms, but 100 always passes so completion is never
     * lost; the timestamp moves only when a report is sent.
     */
    protected void OnProgress(int progress) {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress == 100 || t > 100) {
            if (this._DataCallback != null) this._DataCallback.onProgress(progress);
            this._ProgressRefreshTime = now;
        }
    }

    protected void OnReceived() {
        // Clearing the flag first makes the notify handler stop queueing before the buffer is
        // drained.
        IsSynchronizing = false;

        // An empty buffer is reported as onData(null), not as an empty list.
        if (this.Buffer.size() == 0) {
            _MainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null) _DataCallback.onData(null);
                        }
                    }
            );
            return;
        }
        // Data is cleared here on the main thread, then filled by the worker thread below, which
        // empties Buffer as it goes.
        this.Data.clear();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int i = 0;
                            while (Buffer.size() > 0) {
                                byte[] b = Buffer.remove();
                                // As shown, LoggingDataAnalysis always returns an object, so i
                                // equals the record's position in the transfer.
                                LoggingData d = LoggingDataAnalysis(i, b);
                                if (d != null) {
                                    Data.add(d);
                                    i++;
                                }
                            }
                            _MainHandler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (_DataCallback != null) _DataCallback.onData(Data);
                                        }
                                    }, 100
                            );
                        } catch (Exception ex) {
                            Log.e(TAG, "OnReceived => " + ex.toString());
                        }
                    }
                }
        ).start();
    }

    /**
     * Decodes one 8-byte Buffer record; -1000 marks a value that was not decoded, and a record is
     * returned even when parsing fails.
     */
    public LoggingData LoggingDataAnalysis(int i, byte[] bytes) {
        long clk = 0;
        double temp = -1000;
        double rh = -1000;

        try {
            // Bytes 0 to 3 form a little-endian time in seconds, turned into milliseconds.
            clk = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]}), 16) * 1000;

            // The value is read as sign and magnitude, not two's complement as in GetAlarm: the
            // first binary digit is the sign and the rest is the magnitude in tenths. With a
            // 16-digit string, 0x8105 gives sign 1 and magnitude 0x105 = 261, so -26.1.
            String h = HexUtil.formatBinaryString(new byte[]{bytes[5], bytes[4]}).toUpperCase();
            if (!HexUtil.formatHexString(new byte[]{bytes[5], bytes[4]}).substring(0, 2).toUpperCase().equals("")) {
                if (h.substring(0, 1).equals("1")) {
                    temp = Integer.parseInt("0" + h.substring(1), 2) / 10.0 * (-1);
                } else {
                    temp = Integer.parseInt("0" + h.substring(1), 2) / 10.0;
                }
            }

            // The second value, in bytes 6 and 7, is decoded the same way.
            h = HexUtil.formatBinaryString(new byte[]{bytes[7], bytes[6]}).toUpperCase();
            if (!HexUtil.formatHexString(new byte[]{bytes[7], bytes[6]}).substring(0, 2).toUpperCase().equals("")) {
                if (h.substring(0, 1).equals("1")) {
                    rh = Integer.parseInt("0" + h.substring(1), 2) / 10.0 * (-1);
                } else {
                    rh = Integer.parseInt("0" + h.substring(1), 2) / 10.0;
                }
            }
        } catch (Exception ex) {
            // If an exception occurs, fields decoded before it keep their values and the rest stay
            // -1000.
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }
        return new LoggingData(i, temp, rh, LoggingData.DataType.Normal, clk);
    }

    /**
     * 将时间(ms)转换为设备使用的4字节秒数（低字节在前）
     */
    public byte[] GetDeviceTimeBytes(long datetime) {
        // Example: 86,400,000 ms is 86400 s = 0x15180, padded "00015180", returned as 80 51 01 00;
        // null is returned if the conversion throws.
        try {
            byte[] b = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(datetime / 1000), 8));
            byte[] r = new byte[4];
            r[0] = b[3];
            r[1] = b[2];
            r[2] = b[1];
            r[3] = b[0];
            return r;
        } catch (Exception ex) {
            return null;
        }
    }


}
