/*
 * Drives one BLE temperature logger over a single GATT service through the BleManager singleton
 * and reports outcomes to an IDataCallback. Initialize must run first, because the commands that
 * talk to the device return without action while the inherited device field is null. Configuration
 * and status calls are single characteristic reads or writes, while RequestDataInfo chains eight
 * reads, each started from the previous read's success callback. A download starts with
 * Receive(true): notification packets pass through AddQueue into Buffer as timestamped 7-byte
 * entries, a watchdog thread ends the session after five seconds without growth, and OnReceived
 * decodes the entries with LoggingDataAnalysis into Data for onData.
 */
package com.obvania.devices.bt05;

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
 * Inherits _BleDevice and _DataCallback from DataManagerBase. The public fields below carry
 * download state between the notification callback, the watchdog thread started by Receive and the
 * parse thread started by OnReceived.
 */
public class DataManager extends DataManagerBase {

    /**
     * 標籤
     */
    public final String TAG = "DataManager";
    /**
     * 服務ID(只用一個)
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * 鎖定/解鎖密碼
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * 記錄開始/結束時間的Config設定
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * 數據傳輸的Notify
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Main Thread Handler
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while a download session is open. Receive(true) sets it, and Receive(false) or
     * OnReceived clear it. The watchdog loop polls it, and notification packets are queued only
     * while it is true.
     */
    public boolean IsSynchronizing = false;
    /**
     * Expected number of records, used as the denominator of the progress percentage in AddQueue.
     * RequestDataInfo sets it from a little-endian counter, and count packets of type 2 or 3
     * overwrite it during a download.
     */
    public int DataCount = 0;
    /**
     * Holds one 7-byte entry per sample: a 4-byte big-endian timestamp in seconds followed by the
     * 3 raw reading bytes. AddQueue appends, the watchdog watches its size, and OnReceived drains
     * it in FIFO order. Receive(true) clears it before each session.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();
    public long BeginTime = 0L;
    /**
     * Logging interval parsed by RequestDataInfo from the first two bytes of its first read, taken
     * big-endian; for example, bytes 00 3C give 60.
     */
    public long TimeSpan = 0L;
    /**
     * Decoded records handed to onData. OnReceived clears and refills this same list instance, so
     * a caller that keeps the reference sees it emptied by the next download.
     */
    public List<LoggingData> Data = new ArrayList<>();

    /**
     * 建構子
     */
    public DataManager() {

    }

    /**
     * 初始化
     *
     * @param bleDevice  裝置
     * @param dataACallback 回傳資訊
     */
    @Override
    public void Initialize(Object bleDevice, IDataCallback dataACallback) {
        if (bleDevice == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (dataACallback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");

        // The cast makes any device object other than a BleDevice throw ClassCastException. The
        // stored device and callback are what every device command below checks and uses.
        this._BleDevice = (BleDevice) bleDevice;
        this._DataCallback = dataACallback;
    }

    /**
     * 開始接收通知
     */
    @Override
    public void Notify() {
        // Does nothing here. The notification subscription happens inside Receive(true), which
        // also starts the watchdog that ends the session.
        return;
    }

    /**
     * 解鎖密碼<br>
     * 輸入6位數字, 如為其他資料會回應false
     *
     * @param password 解鎖密碼
     */
    @Override
    public void Unlock(String password) {
        // Without Initialize the call is silently dropped, so no onUnlock arrives.
        if (this._BleDevice == null) return;
        Log.i(TAG, "Unlock");

        // Only exactly six ASCII digits pass, and a null password makes Pattern.matches throw
        // NullPointerException. A rejected format is reported through the main-thread handler, so
        // the callback runs after this method has returned.
        if (!Pattern.matches("[0-9]{6}", password)) {
            //密碼格式錯誤, 回傳false
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                }
            });
            return;
        }

        // Each digit is sent as its numeric value rather than its character code, so "123456"
        // becomes bytes 01 02 03 04 05 06.
        byte[] pwd = new byte[6];
        pwd[0] = (byte) Integer.parseInt(password.substring(0, 1));
        pwd[1] = (byte) Integer.parseInt(password.substring(1, 2));
        pwd[2] = (byte) Integer.parseInt(password.substring(2, 3));
        pwd[3] = (byte) Integer.parseInt(password.substring(3, 4));
        pwd[4] = (byte) Integer.parseInt(password.substring(4, 5));
        pwd[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // A completed write is reported as onUnlock(true, true) and a failed one as onUnlock(true,
        // false). The first argument is true on both paths, including the format-rejection path
        // above.
        BleManager.getInstance().write(this._BleDevice, this.Device_SERVICE, this.Config_Password, pwd, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onUnlock(true, false);
            }
        });
    }

    /**
     * 獲取LOG的狀態
     */
    @Override
    public void GetLogStatus() {
        // Reads the status byte from the same characteristic that SetStart writes 0x01 to and
        // SetStop writes 0x00 to.
        if (this._BleDevice == null) return;

        BleManager.getInstance().read(this._BleDevice, this.Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                //解析記錄狀態: 1 = 記錄中, 其他視為停止
                if (data[0] == 1)
                    RecordStatus = DeviceRecordType.Recording;
                else
                    RecordStatus = DeviceRecordType.Stop_App;

                // The result is also kept in RecordStatus, so a later RequestDataInfo info array
                // carries it until that method's own status read overwrites it.
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(true, RecordStatus);
            }

            @Override
            public void onReadFailure(BleException exception) {
                // A failed read reports Unknown and leaves RecordStatus unchanged.
                if (_DataCallback != null) _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });

    }

    //=== SetConfig用的變數 Start ===
    private int Timezone = 0;
    /**
     * Last parsed record status. Only GetLogStatus and the final read of RequestDataInfo change
     * it, and its ordinal is the fourth element of the info array.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    /**
     * Apart from Note and Description, the fields from here down are never assigned in this class.
     * RequestDataInfo therefore reports them with the initial values shown.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;
    private String Description = null;
    private String Note = null;
    //=== SetConfig用的變數 End ===

    /**
     * 寫入記錄開始/記錄結束時間
     *
     * @param startDateTimeMs 記錄開始時間
     * @param endDateTimeMs   記錄結束時間
     */
    @Override
    public void SetConfig(long startDateTimeMs, long endDateTimeMs) {
        if (this._BleDevice == null) return;


        // Builds a 9-byte payload: bytes 0-3 hold the start time and bytes 4-7 the end time, each
        // in whole seconds and big-endian, and byte 8 is fixed at 1. A time whose seconds come to
        // zero or less is left as four zero bytes.
        byte[] bytes = new byte[9];
        long value = 0;
        byte[] temp;

        //0~3 開始記錄時間
        bytes[0] = 0x00;
        bytes[1] = 0x00;
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        value = startDateTimeMs / 1000;
        if (value > 0) {
            // Seconds are turned into an 8-digit hex string and back into 4 bytes. For example,
            // 4096000 ms gives 4096 s, hex 00001000, and bytes 00 00 10 00. Millisecond remainders
            // are lost in the integer division.
            temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(value), 8));
            bytes[0] = temp[0];
            bytes[1] = temp[1];
            bytes[2] = temp[2];
            bytes[3] = temp[3];
        }

        //4~7 結束記錄時間
        bytes[4] = 0x00;
        bytes[5] = 0x00;
        bytes[6] = 0x00;
        bytes[7] = 0x00;
        value = endDateTimeMs / 1000;
        if (value > 0) {
            temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(value), 8));
            bytes[4] = temp[0];
            bytes[5] = temp[1];
            bytes[6] = temp[2];
            bytes[7] = temp[3];
        }

        //8 記錄模式(固定為1)

        bytes[8] = 0x01;

        // Only the write outcome is reported through onSetConfig; no field of this class is
        // updated from the times sent.
        BleManager.getInstance().write(this._BleDevice, this.Device_SERVICE, this.Config_SyncMode, bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onSetConfig(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onSetConfig(false);
            }
        });
    }

    /**
     * Five slots for the raw text reads in RequestDataInfo. Slots 0 and 1 (20 bytes each) form the
     * note, 40 bytes in all. Slots 2 and 3 (20 bytes each) and slot 4 (16 bytes) form the
     * description, 56 bytes in all.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();

    /**
     * 請求裝置相關資訊<br>
     * 傳回記錄組數, 記錄間隔, 記錄狀態與文字描述
     */
    @Override
    public void RequestDataInfo() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");

        // Each call gets a fresh zero-filled list, so text from an earlier request cannot carry
        // over when a read returns short or null data. The zero bytes are later removed by
        // String.trim, which strips every character up to U+0020, NUL included.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        // Each read starts only from the previous read's success callback, so the steps run
        // strictly in order: interval, record count, two note blocks, three description blocks,
        // then record status. A read failure or a caught exception reports
        // onRequestDataInfo(false, null) and ends the chain.
        BleManager.getInstance().read(this._BleDevice, this.Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // Any exception while parsing, such as a reply shorter than two bytes, becomes
                // onRequestDataInfo(false, null).
                try {
                    //時間間隔
                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);
                    Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);
                    //已記錄資料組數
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B18-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            try {
                                // The count is little-endian: bytes 2C 01 are reordered to hex
                                // 012C and parsed as 300. TimeSpan, by contrast, takes its two
                                // bytes in order.
                                DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);
                                //Note 1
                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                        // A null reply or one shorter than 20 bytes is ignored,
                                        // and its slot keeps the zero placeholder, so the text is
                                        // still built from the slots that did arrive.
                                        if (data != null && data.length >= 20)
                                            OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));

                                        //Note 2
                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                if (data != null && data.length >= 20)
                                                    OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));

                                                //Description 1
                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                        if (data != null && data.length >= 20)
                                                            OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));

                                                        //Description 2
                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                if (data != null && data.length >= 20)
                                                                    OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));

                                                                //Description 3
                                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                        // The last description block needs only 16 bytes,
                                                                        // matching the smaller placeholder created for slot
                                                                        // 4.
                                                                        if (data != null && data.length >= 16)
                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));

                                                                        try {
                                                                            //解析Note與Description
                                                                            //UTF-8 to String
                                                                            byte[] ctBytes = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                            if (ctBytes != null)
                                                                                Note = new String(ctBytes, "UTF-8").trim();
                                                                            //UTF-8 to String
                                                                            byte[] descBytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                            if (descBytes != null)
                                                                                Description = new String(descBytes, "UTF-8").trim();

                                                                            //獲取記錄狀態
                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                                                                @Override
                                                                                public void onReadSuccess(byte[] data) {
                                                                                    // Same rule as GetLogStatus: only the value 1 counts
                                                                                    // as Recording.
                                                                                    if (data[0] == 1)
                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                    else
                                                                                        RecordStatus = DeviceRecordType.Stop_App;

                                                                                    // Thirteen strings in fixed positional order: record
                                                                                    // count, BeginTime, TimeSpan, RecordStatus ordinal,
                                                                                    // DelayTime, repeat flag as 0/1, temperature unit
                                                                                    // name, stop-button flag as 0/1, StartMode,
                                                                                    // StartTime, description, note and a trailing empty
                                                                                    // string. A null note or description becomes an
                                                                                    // empty string.
                                                                                    String[] info = new String[]{
                                                                                            DataCount + "",
                                                                                            BeginTime + "",
                                                                                            TimeSpan + "",
                                                                                            RecordStatus.ordinal() + "",
                                                                                            DelayTime + "",
                                                                                            (RepeatStart ? 1 : 0) + "",
                                                                                            TemperatureUnit.toString() + "",
                                                                                            (StopButton ? 1 : 0) + "",
                                                                                            StartMode + "",
                                                                                            StartTime + "",
                                                                                            Description != null ? Description : "",
                                                                                            Note != null ? Note : "",
                                                                                            ""
                                                                                    };

                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(true, info);
                                                                                }

                                                                                @Override
                                                                                public void onReadFailure(BleException exception) {
                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            });

                                                                        } catch (Exception ce) {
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
                                if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                        }
                    });
                } catch (Exception ex) {
                    if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
            }
        });

    }

    /**
     * Reset to null at the start of each GetAlarm. A failed read therefore reports null, while a
     * successful one reports a new list holding one AlarmSetting.
     */
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * 獲取警報設定
     */
    @Override
    public void GetAlarm() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "GetAlarm");

        TempAlarmList = null;
        BleManager.getInstance().read(this._BleDevice, this.Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // Both limits come from signed bytes, with data[0] as the low limit and
                    // data[1] as the high limit, so byte F6 becomes -10.0. Both limits are always
                    // enabled, and their alarm types and delays are zero, since nothing else is
                    // parsed from the reply.
                    boolean l_Enable = true;
                    double l = data[0];
                    int l_alarmType = 0;
                    long l_delayTime = 0;
                    boolean h_Enable = true;
                    double h = data[1];
                    int h_alarmType = 0;
                    long h_delayTime = 0;
                    if (TempAlarmList == null) TempAlarmList = new ArrayList<>();

                    AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                    TempAlarmList.add(A1);

                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(true, TempAlarmList, null);
                } catch (Exception ex) {
                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(false, TempAlarmList, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, TempAlarmList, null);
            }
        });
    }


    /**
     * 獲取目前Mark記錄資料(此裝置無此功能)
     */
    @Override
    public void GetMark() {
    }

    /**
     * 清除記錄資料(此裝置無此功能)
     */
    @Override
    public void ClearFlash() {
    }

    /**
     * 呼叫接收資料
     *
     * @param open 開啟? 還是關閉(使用Stop)
     */
    @Override
    public void Receive(final boolean open) {
        if (this._BleDevice == null) return;
        Log.i(TAG, "Receive: " + open);

        //建立接收事件
        if (open) {
            // The buffer is emptied before the flag opens the session, so the watchdog and the
            // progress count see only this download's samples.
            this.Buffer.clear();
            this.IsSynchronizing = true;

            //設定連線優先(高優先)
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, 1);

            //設定要接收的
            BleManager.getInstance().notify(this._BleDevice, this.Device_SERVICE, this.Config_Notify, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    // onReceive(true, true) only confirms the subscription; the samples themselves
                    // arrive later through onData.
                    if (_DataCallback != null) _DataCallback.onReceive(true, open);
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    if (_DataCallback != null) _DataCallback.onReceive(false, open);
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // This lock is on the anonymous callback object, while AddQueue locks the
                    // DataManager itself. Empty packets, and any packet arriving while no session
                    // is open, are dropped.
                    synchronized (this) {
                        if (data == null || data.length <= 0)
                            return;

                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                        if (IsSynchronizing) {
                            AddQueue(data);
                        }
                    }
                }
            });

            //正式開始接收資料, 要抓超時時間(5秒資料尚未有增加時)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The watchdog measures silence, not total time. dt moves forward whenever
                    // Buffer has grown since the last poll, and the loop ends after more than 5000
                    // ms without growth or once IsSynchronizing is false. Because the timer starts
                    // before any packet arrives, a device that sends nothing ends the session
                    // after about five seconds with an empty buffer.
                    long dt = new Date().getTime();
                    int count = 0;
                    while (IsSynchronizing) {
                        try {
                            //超過5秒沒有新資料就結束
                            if ((new Date().getTime() - dt) > 5000) {
                                break;
                            }
                            if (Buffer.size() > count) {
                                //如果有新增Queue, 更新狀態
                                dt = new Date().getTime();
                            }
                            // Control packets add nothing to Buffer, so they do not extend the
                            // timeout.
                            count = Buffer.size();
                            // The 100 ms sleep sets the poll granularity, so silence is detected
                            // within about 100 ms after the 5-second mark. An interrupted sleep is
                            // swallowed and the loop continues.
                            Thread.sleep(100);
                        } catch (Exception ce) {
                            //Nothing todo!!!
                        }
                    }
                    //超時後處理接收結果, 這一段要在Main Thread執行
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // OnReceived runs on the main thread however the loop ended. Ending a
                            // session with Receive(false) therefore also leads to OnReceived and
                            // its onData report.
                            OnReceived();
                        }
                    });
                }
            }).start();

        } else {
            // Clearing the flag first stops the queuing of late packets and lets the watchdog exit
            // on its next poll. The watchdog then hands the buffered samples to OnReceived.
            this.IsSynchronizing = false;
            //設定連線優先(待機省電)
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, 0);
            BleManager.getInstance().stopNotify(this._BleDevice, this.Device_SERVICE, this.Config_Notify);

            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This acknowledgement is posted without waiting for any result from
                    // stopNotify.
                    if (_DataCallback != null) _DataCallback.onReceive(true, open);
                }
            });
        }
    }

    /**
     * 設定密碼
     *
     * @param pwdType 密碼類型(未使用)
     * @param password 6碼數字
     */
    @Override
    public void SetPassword(int pwdType, String password) {
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetPassword");

        // Uses the same six-digit rule as Unlock. A malformed password is reported as
        // onPassword(false) through the main-thread handler, and nothing is written.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onPassword(false);
                }
            });
            return;
        }

        // The password is encoded the same way as in Unlock, one byte per digit.
        byte[] pwd = new byte[6];
        pwd[0] = (byte) Integer.parseInt(password.substring(0, 1));
        pwd[1] = (byte) Integer.parseInt(password.substring(1, 2));
        pwd[2] = (byte) Integer.parseInt(password.substring(2, 3));
        pwd[3] = (byte) Integer.parseInt(password.substring(3, 4));
        pwd[4] = (byte) Integer.parseInt(password.substring(4, 5));
        pwd[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // The digits go to the same characteristic that Unlock writes, and only the write outcome
        // is reported.
        BleManager.getInstance().write(this._BleDevice, this.Device_SERVICE, this.Config_Password, pwd, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onPassword(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onPassword(false);
            }
        });
    }

    /**
     * 進出飛航模式
     *
     */
    @Override
    public void SetFligthMode() {

    }

    /**
     * 開始記錄
     */
    @Override
    public void SetStart() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetStart");

        // A single byte 0x01 on the status characteristic, the value GetLogStatus maps to
        // Recording. SetStop writes 0x00 to the same characteristic, which GetLogStatus maps to
        // Stop_App.
        byte[] btys = {0x01};

        BleManager.getInstance().write(this._BleDevice, this.Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", btys,200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onStart(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onStart(false);
            }
        });
    }

    /**
     * 停止記錄
     */
    @Override
    public void SetStop() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetStop");

        byte[] btys = {0x00};

        BleManager.getInstance().write(this._BleDevice, this.Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", btys,200,  new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onStop(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onStop(false);
            }
        });
    }

    /**
     * 設定Mark(此裝置無此功能)
     */
    @Override
    public void SetMark() {
    }

    /**
     * Running timestamp, in seconds, for the next sample, and the interval added after each
     * sample. A type-1 packet sets both values. Each appended sample advances DataDateTime by
     * DataTimeSpan, so later data packets continue the sequence from where the previous packet
     * stopped.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * 解析接收的封包, 將資料加入Buffer
     *
     * @param data 接收的封包
     */
    private void AddQueue(byte[] data) {
        synchronized (this) {
            try {
                int index = 0;
                boolean end = false;
                //第一步最最重要的, 要先判斷PacketID(第1碼的前3個bit)
                int pacType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(data[0]), 8).substring(0, 3), 2);
                //流水號(前2碼的後13個bit)
                index = Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(data, 0, 2)).substring(3), 2);
                //2,3 有資料表示全部資料數, 結束接收資料的指令
                if (data.length == 4 && pacType == 2) {
                    // Bytes 2-3 hold the record count, big-endian, and replace DataCount, so
                    // progress uses the device's own total from then on.
                    this.DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                    if (this.DataCount == 0)
                        end = true;
                }
                if (data.length == 6 && pacType == 3) {
                    this.DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                    end = true;
                }

                // A type-1 packet carries the block start time in bytes 2-5 and the interval in
                // bytes 6-9, both big-endian, and its samples begin at byte 10.
                if (data.length >= 8 && pacType == 1) {
                    //記錄初始時間
                    this.DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 4)), 16);
                    //記錄間隔
                    this.DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 6, 4)), 16);
                }
                //第二步是如果有資料要解析成常態資料(其他是控制用不用記錄)
                if (pacType == 2 || pacType == 3) {
                    //控制用封包, 不記錄資料
                    return;
                } else if (pacType == 1) {
                    long TempDateTime = 0;

                    // A type-1 packet holds up to three samples, at offsets 10, 13 and 16. Each is
                    // taken only when the packet is long enough to contain all 3 of its bytes.
                    if (data.length >= 13) {
                        //直接截3個byte再組合加上Timestamp轉成byte
                        TempDateTime = this.DataDateTime;
                        // Each entry is the current timestamp as 4 big-endian bytes followed by
                        // the 3 sample bytes, 7 bytes in all, which is the layout
                        // LoggingDataAnalysis reads.
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 10, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 16) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 13, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 19) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 16, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }

                } else {
                    //直接截3個byte再組合加上Timestamp轉成byte
                    long TempDateTime = 0;

                    // Data packets hold up to six samples, at offsets 2, 5, 8, 11, 14 and 17.
                    // Example: with DataDateTime 1000 and DataTimeSpan 60, a 20-byte packet adds
                    // six entries stamped 1000, 1060, 1120, 1180, 1240 and 1300, leaving
                    // DataDateTime at 1360 for the next packet.
                    if (data.length >= 5) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 2, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 8) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 5, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 11) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 8, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 14) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 11, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 17) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 14, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                    if (data.length >= 20) {
                        TempDateTime = this.DataDateTime;
                        this.Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(TempDateTime), 8)), BytesUtil.CloneRange(data, 17, 3)));
                        this.DataDateTime = this.DataDateTime + this.DataTimeSpan;
                    }
                }

                //最後要更新一下目前的接收狀態
                int progress = (int) ((float) this.Buffer.size() / this.DataCount * 100.0);
                // Progress is buffered entries over DataCount as a percentage; for example, 150 of
                // 600 gives 25. The float division keeps a zero DataCount from throwing: it yields
                // infinity, which casts to Integer.MAX_VALUE and is clamped here to 100. More
                // entries than the count also clamp to 100.
                if (progress > 100)
                    progress = 100;
                OnProgress(progress);
            } catch (Exception ex) {
                // A malformed packet, such as one too short for the fields read above, is logged
                // and dropped. Any entries it appended before the exception stay in Buffer.
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    private Date _ProgressRefreshTime = new Date();
    /**
     * Throttles progress reports to the main thread. A value is posted only if more than 100 ms
     * have passed since the last posted value, except 100, which is always posted. The reference
     * time moves only when a post happens, so skipped values do not delay the next report.
     */
    protected void OnProgress(final int progress) {
        final Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress == 100 || t > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onProgress(progress);
                }
            });
            _ProgressRefreshTime = now;
        }
    }

    protected void OnReceived() {
        // Closes the session even when the call comes from the watchdog after a timeout, so late
        // notifications are no longer queued.
        this.IsSynchronizing = false;

        // An empty buffer is reported as onData(null) rather than as an empty list.
        if (this.Buffer.size() == 0 ) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onData(null);
                }
            });
            return;
        }

        // Data is cleared on the main thread before the parse thread starts. Entries are then
        // decoded in FIFO order with indices 0, 1, 2 and so on, and onData receives the filled
        // list 100 ms after parsing finishes. An exception ends parsing with only a log entry, and
        // no onData follows in that case.
        this.Data.clear();
        //繼續分析出資料
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = null;
                    LoggingData data = null;
                    int i = 0;
                    while (Buffer.size() > 0) {
                        bytes = Buffer.remove();
                        data = LoggingDataAnalysis(i, bytes);
                        if (data != null) Data.add(data);
                        i++;
                    }
                    //執行結束
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null) _DataCallback.onData(Data);
                        }
                    }, 100);
                } catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    //分析資料, 產出LoggingData(前32 bit為時間戳, 39~50 bit為溫度)
    public LoggingData LoggingDataAnalysis(int index, byte[] bytes) {
        // Decodes one 7-byte Buffer entry as a 56-character bit string. Bits 0-31 are the
        // timestamp in seconds, converted here to milliseconds, and bits 39-49 are an 11-bit
        // temperature in tenths. The value -1000 marks a missing reading.
        double temperature = -1000;
        double humidity = -1000;
        String d = HexUtil.formatBinaryString(bytes);
        long time = Long.parseLong(d.substring(0, 32), 2) * 1000;

        Integer.parseInt("0" + d.substring(32, 39), 2);
        double temp = Integer.parseInt(d.substring(39, 50), 2);

        // Raw values of 1250 and above are read as negative by subtracting 2048, the 11-bit
        // two's-complement range. Raw 253 gives 25.3, and raw 2000 gives (2000 - 2048) / 10 =
        // -4.8.
        if (temp < 1250) {
            temp = temp / 10;
        } else {
            //負數
            temp = (temp - 2048) / 10;
        }
        // Readings outside -200 to 600 are replaced by -1000, the same marker used for humidity,
        // which is never decoded here.
        if (temp >= -200 && temp <= 600)
            temperature = temp;
        else
            temperature = -1000;
        humidity = -1000;
        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(time) + " " + temperature);

        // The index is the entry's position in the drained buffer, and every record is typed
        // Normal.
        LoggingData data = new LoggingData(
                index,
                temperature,
                humidity,
                LoggingData.DataType.Normal,
                time
        );

        return data;
    }

    public String CRC(byte[] data) {
        // Sums the bytes as signed Java values modulo 65535, then returns the last two hex digits
        // of the sum after padding it to an even length. For bytes 01 02 the sum 3 becomes "03". A
        // byte such as 0xFF adds -1.
        int crc = 0;
        for (int i = 0; i < data.length; i++) {
            crc = (crc + data[i]) % 65535;
        }
        String tmp = Integer.toHexString(crc);
        if (tmp.length() % 2 > 0) tmp = "0" + tmp;
        return tmp.substring(tmp.length() - 2);
    }
}
