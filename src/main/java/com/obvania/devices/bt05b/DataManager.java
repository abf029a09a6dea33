/*
 * Talks to a BLE temperature logger through BleManager, with every read, write and notification
 * aimed at characteristics of one service, and reports each outcome through the IDataCallback
 * stored by Initialize. Initialize has to run first, because the device operations return without
 * any callback while no device is set. A history download starts with Receive(true): each
 * notification goes through AddQueue, which unpacks it into 7-byte timestamped records in Buffer.
 * A watcher thread ends the transfer after 5 seconds without new records and hands off to
 * OnReceived, which decodes every record with LoggingDataAnalysis into Data. RequestDataInfo
 * chains reads to gather the interval, record count, note, description and recording state into
 * one string array.
 */
package com.obvania.devices.bt05b;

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
 * Device driver bound to one BleDevice and one IDataCallback. Buffer, DataCount, IsSynchronizing,
 * DataDateTime and Data are shared by the notification callback, the watcher thread started by
 * Receive, the parsing thread started by OnReceived and the main thread. Results that are posted
 * through _MainHandler reach the callback on the main looper. Results from BleManager callbacks
 * are passed on directly, on whatever thread BleManager calls them.
 */
public class DataManager extends DataManagerBase {

    // 打印标识
    public final String TAG = "DataManager";

    // 服务
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";

    // 密码
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    // 同步模式
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";

    // 同步数据
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    // 主线程Handler
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    // 是否正在同步
    public boolean IsSynchronizing = false;

    // 总数据量
    public int DataCount = 0;

    // 历史数据收集队列
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();

    // 开始时间
    public long BeginTime = 0;

    // 时间片
    public long TimeSpan = 0;

    // 历史记录
    public List<LoggingData> Data = new ArrayList<LoggingData>();

    /**
     * Keeps the device and callback that every later operation uses. The device argument is cast
     * to BleDevice, so an object of another type fails here with ClassCastException instead of
     * failing later.
     */
    @Override
    public void Initialize(Object device, IDataCallback dataCallback) {
        if (device == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");

        if (dataCallback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");

        this._BleDevice = (BleDevice) device;
        this._DataCallback = dataCallback;
    }

    /**
     * The body is empty, so calling this touches no characteristic and no callback fires.
     */
    @Override
    public void Notify() {

    }

    /**
     * Sends a six-digit password to the password characteristic and reports through onUnlock. The
     * first argument is true in every branch; the second argument carries the result, true only
     * when the BLE write succeeds.
     */
    @Override
    public void Unlock(String password) {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "Unlock");

        // 检查密码格式是否正确
        if (!Pattern.matches("[0-9]{6}", password)) {
            // The format error is posted to the main looper so that the callback arrives after
            // Unlock has returned, the same way a write result does.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onUnlock(true, false);
                }
            });

            return;
        }

        // 分解并转换密码
        byte[] bytes = new byte[6];
        // Each digit becomes one byte holding its numeric value, not its character code: "123456"
        // is sent as 01 02 03 04 05 06, not as 31 32 33 34 35 36.
        bytes[0] = (byte) (Integer.parseInt(password.substring(0, 1)));
        bytes[1] = (byte) (Integer.parseInt(password.substring(1, 2)));
        bytes[2] = (byte) (Integer.parseInt(password.substring(2, 3)));
        bytes[3] = (byte) (Integer.parseInt(password.substring(3, 4)));
        bytes[4] = (byte) (Integer.parseInt(password.substring(4, 5)));
        bytes[5] = (byte) (Integer.parseInt(password.substring(5, 6)));

        // 发送密码
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                200,
                new BleWriteCallback() {
                    // Success here means only that the BLE write completed; the code does not read
                    // anything back to learn whether the device accepted the password.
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

    /**
     * Reads the same characteristic that SetStart and SetStop write, and stores the decoded state
     * in RecordStatus, which RequestDataInfo also reports.
     */
    @Override
    public void GetLogStatus() {
        if (_BleDevice == null)
            return;

        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // Only the first byte is examined: 1 maps to Recording, and 0 or any other
                        // value maps to Stop_App.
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

    // 时区
    private int Timezone = 0;

    // 记录状态
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;

    // 延迟时间
    private long DelayTime = 0;

    // 重复开始
    private boolean RepeatStart = false;

    // 温度单位
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;

    // 停止按钮
    private boolean StopButton = false;

    // 启动模式
    private int StartMode = -1;

    // 启动时间
    private long StartTime = 0;

    // 描述
    private String Description = null;

    // 备注
    private String Note = null;

    /**
     * Writes a 9-byte window to the sync-mode characteristic: bytes 0-3 hold the start in seconds,
     * bytes 4-7 the stop in seconds, both most significant byte first, and byte 8 is a flag. For
     * example, beginTime 4660000 ms becomes 4660 s, which is 0x1234, sent as 00 00 12 34.
     */
    @Override
    public void SetConfig(long beginTime, long endTime) {
        if (_BleDevice == null)
            return;

        byte[] bytes = new byte[9];

        // 4 Bytes, start UNIX timestamp (0 when not set)
        bytes[0] = (byte) 0x00;
        bytes[1] = (byte) 0x00;
        bytes[2] = (byte) 0x00;
        bytes[3] = (byte) 0x00;
        // Integer division drops the milliseconds, so 4660999 ms and 4660000 ms encode the same
        // second. A zero or negative result skips the block, and the four bytes stay zero.
        long value = beginTime / 1000;
        if (value > 0) {
            // The hex text is left-padded to 8 digits so that hexStringToBytes gives four bytes
            // for a seconds value up to 0xFFFFFFFF.
            String hexStr = StringUtil.PadLeft(Long.toHexString(value), 8);
            byte[] temp = HexUtil.hexStringToBytes(hexStr);
            bytes[0] = temp[0];
            bytes[1] = temp[1];
            bytes[2] = temp[2];
            bytes[3] = temp[3];
        }

        // 4 Bytes, stop UNIX timestamp (0 when not set)
        bytes[4] = (byte) 0x00;
        bytes[5] = (byte) 0x00;
        bytes[6] = (byte) 0x00;
        bytes[7] = (byte) 0x00;
        // The stop time goes through the same truncation, padding and zero rule as the start time.
        value = endTime / 1000;
        if (value > 0) {
            String hexStr = StringUtil.PadLeft(Long.toHexString(value), 8);
            byte[] temp = HexUtil.hexStringToBytes(hexStr);
            bytes[4] = temp[0];
            bytes[5] = temp[1];
            bytes[6] = temp[2];
            bytes[7] = temp[3];
        }

        // The last byte is set to 0x01 whatever the arguments are.
        bytes[8] = (byte) 0x01;

        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_SyncMode,
                bytes,
                200,
                new BleWriteCallback() {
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

    // 其它信息字节集
    private List<byte[]> OtherBytes = new ArrayList<>();

    /**
     * Collects device information through a chain of reads, where each read starts only inside the
     * previous read's success callback, so they run strictly one after another. The chain reads
     * the interval, then the record count, then four 20-byte and one 16-byte text chunk, then the
     * recording state. It ends in one onRequestDataInfo(true, info) call. Any failed read or
     * caught exception ends the chain with onRequestDataInfo(false, null).
     */
    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "RequestDataInfo");

        // Zero-filled placeholders are created again on each call. A chunk whose reply is null or
        // too short keeps its zeros, and the chain goes on instead of stopping.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // The first two bytes are read most significant first, so a reply
                            // starting 00 3C gives "003C", which is a TimeSpan of 60. A reply
                            // shorter than two bytes throws and lands in the catch below.
                            TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);
                            Log.i("DataManager", "RequestDataInfo => TimeSpan:" + TimeSpan);

                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B18-999C-4D6A-9FC4-C7272BE10900",
                                    200,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {
                                                // This count is stored least significant byte first,
                                                // so the two bytes are swapped before parsing: a
                                                // reply 2C 01 becomes "012C", which is a DataCount
                                                // of 300.
                                                byte[] targets = new byte[2];
                                                targets[0] = data[1];
                                                targets[1] = data[0];
                                                DataCount = Integer.parseInt(HexUtil.formatHexString(targets), 16);
                                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                            BleManager.getInstance().read(
                                                    _BleDevice,
                                                    Device_SERVICE,
                                                    "27763B27-999C-4D6A-9FC4-C7272BE10900",
                                                    200,
                                                    new BleReadCallback() {
                                                        @Override
                                                        public void onReadSuccess(byte[] data) {
                                                            Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                            // Only the first 20 bytes of a longer reply are
                                                            // kept, and a shorter reply leaves the zero chunk in
                                                            // place.
                                                            if (data != null && data.length >= 20)
                                                                OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));

                                                            BleManager.getInstance().read(
                                                                    _BleDevice,
                                                                    Device_SERVICE,
                                                                    "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                                                    200,
                                                                    new BleReadCallback() {
                                                                        @Override
                                                                        public void onReadSuccess(byte[] data) {
                                                                            Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                            if (data != null && data.length >= 20)
                                                                                OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));

                                                                            BleManager.getInstance().read(
                                                                                    _BleDevice,
                                                                                    Device_SERVICE,
                                                                                    "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                                                    200,
                                                                                    new BleReadCallback() {
                                                                                        @Override
                                                                                        public void onReadSuccess(byte[] data) {
                                                                                            Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                            if (data != null && data.length >= 20)
                                                                                                OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));

                                                                                            BleManager.getInstance().read(
                                                                                                    _BleDevice,
                                                                                                    Device_SERVICE,
                                                                                                    "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                                                    200,
                                                                                                    new BleReadCallback() {
                                                                                                        @Override
                                                                                                        public void onReadSuccess(byte[] data) {
                                                                                                            Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                                            if (data != null && data.length >= 20)
                                                                                                                OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));

                                                                                                            BleManager.getInstance().read(
                                                                                                                    _BleDevice,
                                                                                                                    Device_SERVICE,
                                                                                                                    "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                    200,
                                                                                                                    new BleReadCallback() {
                                                                                                                        @Override
                                                                                                                        public void onReadSuccess(byte[] data) {
                                                                                                                            Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                                                            // The last chunk is 16 bytes, so the description
                                                                                                                            // space totals 20 + 20 + 16 = 56 bytes, while the
                                                                                                                            // note uses 40 bytes.
                                                                                                                            if (data != null && data.length >= 16)
                                                                                                                                OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));

                                                                                                                            try {
                                                                                                                                // The note is made from chunks 0 and 1 joined and
                                                                                                                                // passed through TrimEnd. If that gives null, Note
                                                                                                                                // keeps whatever value an earlier call left in it.
                                                                                                                                byte[] notes = BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1));
                                                                                                                                notes = BytesUtil.TrimEnd(notes);
                                                                                                                                if (notes != null)
                                                                                                                                    Note = new String(notes, "UTF-8").trim();

                                                                                                                                // The description is made from chunks 2, 3 and 4.
                                                                                                                                // String.trim removes leading and trailing
                                                                                                                                // characters up to U+0020, NUL included, so the zero
                                                                                                                                // padding of short texts does not show in the
                                                                                                                                // result.
                                                                                                                                byte[] description = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                                                                                if (description != null)
                                                                                                                                    Description = new String(description, "UTF-8").trim();

                                                                                                                                // The recording state is read again here with the
                                                                                                                                // same decoding as GetLogStatus, so the info array
                                                                                                                                // carries the state at the end of the chain.
                                                                                                                                BleManager.getInstance().read(
                                                                                                                                        _BleDevice,
                                                                                                                                        Device_SERVICE,
                                                                                                                                        "27763B22-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                                        200,
                                                                                                                                        new BleReadCallback() {
                                                                                                                                            @Override
                                                                                                                                            public void onReadSuccess(byte[] data) {
                                                                                                                                                if (data[0] == 1)
                                                                                                                                                    RecordStatus = DeviceRecordType.Recording;
                                                                                                                                                else
                                                                                                                                                    RecordStatus = DeviceRecordType.Stop_App;

                                                                                                                                                // The consumer reads this 13-entry array by
                                                                                                                                                // position, so the order must not change. The status
                                                                                                                                                // is sent as its enum ordinal, and the unit is sent
                                                                                                                                                // by its enum name. DelayTime, RepeatStart,
                                                                                                                                                // TemperatureUnit, StopButton, StartMode and
                                                                                                                                                // StartTime are not assigned anywhere else in this
                                                                                                                                                // class, so they go out as 0, 0, C, 0, -1 and 0.
                                                                                                                                                // BeginTime stays 0 unless it is set from outside.
                                                                                                                                                // The last entry is always empty.
                                                                                                                                                String[] info = {
                                                                                                                                                        DataCount + "",              // 数据量
                                                                                                                                                        BeginTime + "",              // 开始时间
                                                                                                                                                        TimeSpan + "",               // 时间片
                                                                                                                                                        RecordStatus.ordinal() + "", // 记录状态
                                                                                                                                                        DelayTime + "",                             // 延迟时间
                                                                                                                                                        (RepeatStart ? 1 : 0) + "",                 // 重复开始
                                                                                                                                                        TemperatureUnit.toString() + "",            // 温度单位
                                                                                                                                                        (StopButton ? 1 : 0) + "",                  // 停止按钮
                                                                                                                                                        StartMode + "",                             // 开始模式
                                                                                                                                                        StartTime + "",                             // 启动时间
                                                                                                                                                        Description != null ? Description : "",     // 描述
                                                                                                                                                        Note != null ? Note : "",                   // 备注
                                                                                                                                                        "",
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
                                                                                                                            } catch (Exception e) {
                                                                                                                                // This catch covers the text decoding and the start
                                                                                                                                // of the final status read.
                                                                                                                                if (_DataCallback != null)
                                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                            }
                                                                                                                        }

                                                                                                                        // Every failure callback in this chain reports
                                                                                                                        // (false, null) and skips all later reads, so a
                                                                                                                        // partial info array is never delivered.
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
                                            } catch (Exception ex1) {
                                                // A count reply shorter than two bytes throws at
                                                // data[1], and the failure is reported here.
                                                if (_DataCallback != null)
                                                    _DataCallback.onRequestDataInfo(false, null);

                                                return;
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_DataCallback != null)
                                                _DataCallback.onRequestDataInfo(false, null);
                                        }
                                    });
                        } catch (Exception ex) {
                            // This catch covers a short or unparsable interval reply, and also an
                            // exception thrown while the count read is being started.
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

    /**
     * Holds the result of the latest GetAlarm call; it is reset to null at the start of each call.
     */
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Reads the alarm characteristic and reports one AlarmSetting, with both the low and high
     * alarms enabled and types and delays fixed at 0.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetAlarm");

        // Because the list is reset here, a failed read reports a null list rather than the alarms
        // from an earlier call.
        TempAlarmList = null;

        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // The list exists before any reply byte is read, so a reply shorter
                            // than two bytes reports false with an empty list, not with null.
                            if (TempAlarmList == null)
                                TempAlarmList = new ArrayList<>();

                            // Each threshold is a single Java byte, which is signed, so a reply
                            // byte of 0xF6 gives a threshold of -10, not 246.
                            AlarmSetting A1 = new AlarmSetting(true, /* 低温报警启用 */
                                    data[0], /* 低温阈值 */
                                    true, /* 高温报警启用 */
                                    data[1], /* 高温阈值 */
                                    0, /* 低温报警类型 */
                                    0L, /* 低温报警延迟时间 */
                                    0, /* 高温报警类型 */
                                    0L /* 高温报警延迟时间 */);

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
     * The body is empty, so no characteristic is touched and no callback fires.
     */
    @Override
    public void GetMark() {

    }

    /**
     * The body is empty, so no characteristic is touched and no callback fires.
     */
    @Override
    public void ClearFlash() {

    }

    /**
     * With true, starts a history transfer. With false, stops accepting packets, unsubscribes and
     * reports onReceive(true, false) without waiting for the unsubscribe result. Records arrive
     * later through onProgress and onData, not through onReceive.
     */
    @Override
    public void Receive(boolean isOpen) {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "Receive: " + isOpen);

        if (isOpen) {
            // The buffer is cleared before subscribing so that records from an earlier transfer do
            // not mix in. The watcher also needs it empty, because it measures growth from size 0.
            Buffer.clear();
            // The flag must be set before notify is requested, because packets can arrive as soon
            // as the subscription is active and AddQueue receives them only while the flag is
            // true.
            this.IsSynchronizing = true;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);

            BleManager.getInstance().notify(
                    this._BleDevice,
                    Device_SERVICE,
                    Config_Notify,
                    new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            // onReceive(true, true) confirms the subscription only; it does not
                            // mean that any data has been received.
                            if (_DataCallback != null)
                                _DataCallback.onReceive(true, isOpen);
                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {
                            if (_DataCallback != null)
                                _DataCallback.onReceive(false, isOpen);
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Inside this anonymous class, this refers to the callback object, so
                            // this lock only orders this callback's own calls. AddQueue then takes
                            // the DataManager lock on its own.
                            synchronized (this) {
                                if (data != null && data.length > 0) {
                                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                                    // Packets that arrive after the watcher has finished or after
                                    // Receive(false) are logged but not stored.
                                    if (IsSynchronizing) {
                                        AddQueue(data);
                                    }
                                }
                            }
                        }
                    });

            // 5秒内无新数据则视为接收完成
            Thread RecordThread = new Thread(new Runnable() {
                // Checks Buffer every 100 ms and restarts the 5-second timer each time it has
                // grown. If records stop growing at 12.3 s, the loop ends at about 17.3 to 17.4 s.
                // If nothing ever arrives, the loop ends after about 5 s and OnReceived reports
                // null.
                @Override
                public void run() {
                    long dt = new Date().getTime();
                    int lastSize = 0;

                    // Receive(false) also ends this loop, and OnReceived is still posted
                    // afterwards, so a stopped transfer delivers whatever records were buffered.
                    while (IsSynchronizing) {
                        try {
                            if (new Date().getTime() - dt > 5000)
                                break;

                            if (Buffer.size() > lastSize)
                                dt = new Date().getTime();

                            // The last size is updated on every pass, so only growth since the
                            // previous 100 ms poll resets the timer.
                            lastSize = Buffer.size();
                            Thread.sleep(100);
                        } catch (Exception ex) {

                        }
                    }

                    // 接收完成
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // OnReceived is posted to the main looper, so it runs there and not on
                            // this watcher thread.
                            OnReceived();
                        }
                    });
                }
            });

            RecordThread.start();
        } else {
            // Clearing the flag makes later notifications get dropped, and it also ends a running
            // watcher loop, which then posts OnReceived.
            this.IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 0);

            BleManager.getInstance().stopNotify(
                    this._BleDevice,
                    Device_SERVICE,
                    Config_Notify);

            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, isOpen);
                }
            });
        }
    }

    /**
     * The payload and target characteristic are the same as in Unlock; only the callback differs,
     * and the result is reported through onPassword.
     */
    @Override
    public void SetPassword(int level, String password) {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetPassword");

        // A password that is not exactly six ASCII digits is rejected, with the failure posted to
        // the main looper; for example, "12345" and "12a456" are both rejected.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onPassword(false);
                }
            });

            return;
        }

        // The same one-digit-per-byte encoding as Unlock is used.
        byte[] bytes = new byte[6];
        bytes[0] = (byte) (Integer.parseInt(password.substring(0, 1)));
        bytes[1] = (byte) (Integer.parseInt(password.substring(1, 2)));
        bytes[2] = (byte) (Integer.parseInt(password.substring(2, 3)));
        bytes[3] = (byte) (Integer.parseInt(password.substring(3, 4)));
        bytes[4] = (byte) (Integer.parseInt(password.substring(4, 5)));
        bytes[5] = (byte) (Integer.parseInt(password.substring(5, 6)));

        // 发送密码
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                200,
                new BleWriteCallback() {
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

    @Override
    public void SetFligthMode() {

    }

    /**
     * Writes 0x01 to the state characteristic; GetLogStatus reads that byte value back as
     * Recording.
     */
    @Override
    public void SetStart() {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetStart");

        byte[] bytes = {0x01};

        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                200,
                new BleWriteCallback() {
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

    /**
     * Writes 0x00 to the state characteristic; GetLogStatus reads that byte value back as
     * Stop_App.
     */
    @Override
    public void SetStop() {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetStop");

        byte[] bytes = {0x00};

        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                200,
                new BleWriteCallback() {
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

    @Override
    public void SetMark() {

    }

    // 时间戳
    long DataDateTime = 0;
    // 时间片
    long DataTimeSpan = 0;

    /**
     * Turns one notification into 7-byte records in Buffer, each made of 4 bytes of seconds (most
     * significant first) followed by 3 sample bytes, and then reports progress. It runs under the
     * DataManager lock, so it does not overlap with other code that locks the same instance.
     */
    private void AddQueue(byte[] bytes) {
        synchronized (this) {
            try {
                boolean isEnd = false;
                int serial = 0;
                // The top three bits of the first byte give the packet type: 0x20 gives "00100000"
                // and type 1, 0x40 gives type 2, 0x60 gives type 3, and 0x00 gives type 0.
                int dataType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(bytes[0]), 8).substring(0, 3), 2);
                // The three type bits are dropped, and the low 13 bits of the first two bytes
                // become the serial.
                serial = Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes, 0, 2)).substring(3), 2);

                // 获取结束标识
                if (bytes.length == 4 && dataType == 2) { // 单篇幅2型
                    // For a 4-byte type-2 packet, bytes 2-3 are read as a count with the most
                    // significant byte first, so 40 00 01 2C sets DataCount to 300. This replaces
                    // the value that RequestDataInfo read.
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    if (DataCount == 0)
                        isEnd = true;
                }

                // 获取结束标识
                if (bytes.length == 6 && dataType == 3) { // 单篇幅3型
                    // For a 6-byte type-3 packet, DataCount is taken from bytes 2-3 in the same
                    // way.
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    isEnd = true;
                }

                // 获取时间戳和时间片
                if (bytes.length >= 8 && dataType == 1) { // 多篇幅
                    // For a type-1 packet, bytes 2-5 set the seconds of the next record and bytes
                    // 6-9 set the interval added after each record. Both are kept in fields, so
                    // later packets continue from these values.
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)), 16);
                }

                // 追加数据
                if (dataType == 2 || dataType == 3) {
                    // Types 2 and 3 add no records and return before OnProgress, so they never
                    // move the progress value.
                    return;
                } else if (dataType == 1) {
                    // A type-1 packet holds up to three samples, at offsets 10, 13 and 16, after
                    // its 10-byte header. With header time 1000 and interval 60, the samples are
                    // stamped 1000, 1060 and 1120, and DataDateTime is left at 1180 for the next
                    // packet.
                    if (bytes.length >= 13) {
                        // Each record takes the current DataDateTime padded to four bytes,
                        // followed by three sample bytes; this is the 56-bit layout that
                        // LoggingDataAnalysis decodes.
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 10, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 16) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 13, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 19) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 16, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                } else {
                    // Any other type holds up to six samples, at offsets 2, 5, 8, 11, 14 and 17,
                    // after a 2-byte header, with timestamps continuing from the previous packet.
                    // A 20-byte packet adds 6 records and an 11-byte packet adds 3. Receive does
                    // not reset DataDateTime, so without an earlier type-1 packet the times
                    // continue from the last transfer, or start at 0.
                    if (bytes.length >= 5) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 2, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 8) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 5, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 11) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 8, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 14) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 11, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 17) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 14, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 20) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 17, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }

                // 显示进度
                int progress = (int) (((float) Buffer.size() / DataCount) * 100.0);
                // Progress is buffered records divided by DataCount: 150 of 300 gives 50. With
                // DataCount at 0 the float division gives infinity, which the int cast turns into
                // Integer.MAX_VALUE, and this clamp brings it to 100. More records than announced
                // are also shown as 100.
                if (progress > 100)
                    progress = 100;

                OnProgress(progress);
            } catch (Exception ex) {
                // A parse error discards the rest of this packet, but records already appended
                // from it stay in Buffer.
                Log.e("DataManager", "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    // 显示进度刷新时间
    private Date _ProgressRefreshTime = new Date();

    // 显示进度
    protected void OnProgress(final int progress) {
        // Limits progress posts to one every 100 ms or so. The refresh time moves only when a post
        // happens, so at least one update goes through each 100 ms while packets keep coming. A
        // value of 100 is always posted, so the final state is never held back.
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

            _ProgressRefreshTime = now;
        }
    }

    // 接收数据完成的方法
    protected void OnReceived() {
        // Runs on the main looper after the watcher finishes. The flag is cleared first so that
        // packets arriving during parsing stay out of Buffer.
        this.IsSynchronizing = false;

        // An empty buffer is reported as onData(null), not as an empty list, so consumers need to
        // check for null.
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onData(null);
                }
            });

            return;
        }

        // 清空内存
        Data.clear();

        // 接数据解析并传到主程序
        Thread RecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Record indexes start at 0 on each transfer and follow the order in which
                    // AddQueue queued the records.
                    int i = 0;

                    // 依次分析历史数据集合
                    while (Buffer.size() > 0) {
                        // Records are removed in arrival order, so Buffer is empty when the loop
                        // ends.
                        byte[] bytes = Buffer.remove();

                        // 对单个记录进行分析
                        LoggingData l = LoggingDataAnalysis(i, bytes);

                        if (l != null) {
                            Data.add(l);
                        }

                        i++;
                    }

                    // The finished list is handed over after a 100 ms delay on the main looper, as
                    // the same Data instance and not a copy.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null)
                                _DataCallback.onData(Data);
                        }
                    }, 100);
                } catch (Exception ex) {
                    // If an exception stops parsing, onData is not called for this transfer, and
                    // the records parsed up to that point stay in Data.
                    Log.e("DataManager", "OnReceived => " + ex.toString());
                }
            }
        });

        RecordThread.start();
    }

    //
    // 以下是自定义辅助方法
    //

    /**
     * 解析每条历史数据
     *
     * @param i     数据序号
     * @param bytes 数据
     * @return LoggingData
     */
    public LoggingData LoggingDataAnalysis(int i, byte[] bytes) {
        // [0][1][2][3][4][5]
        // 0~31 日期时间
        // 32~38 湿度
        // 39~49 温度
        // 50...

        double temperature = -1000; // 温度
        // Humidity is reported as -1000 for every record, because the humidity bits are parsed and
        // then discarded. The 56-bit record holds 32 bits of seconds, 7 humidity bits, 11
        // temperature bits and 6 bits that are not read.
        double humidity = -1000; // 湿度

        // 将数据转换为二进制字符串
        String d = HexUtil.formatBinaryString(bytes);

        // 记录时间
        long deviceTime = Long.parseLong(d.substring(0, 32), 2) * 1000;

        // 湿度数值（未使用）
        Integer.parseInt("0" + d.substring(32, 39), 2);

        // 温度数值 是否是负的
        double temp = Integer.parseInt(d.substring(39, 50), 2);
        // The 11-bit temperature is in tenths of a degree, and values of 1250 or more are taken as
        // negative by subtracting 2048: a raw 253 gives 25.3, and a raw 2000 gives (2000 - 2048) /
        // 10 = -4.8.
        if (temp < 1250) {
            temp = temp / 10;
        } else {
            temp = (temp - 2048) / 10;
        }

        // Values outside -200 to 600 are reported as -1000, the same marker used for humidity.
        if (temp >= -200 && temp <= 600) {
            temperature = temp;
        } else {
            temperature = -1000;
        }

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(deviceTime) + " " + temperature);

        // The device seconds were multiplied by 1000 above, so the record time is in milliseconds,
        // and every record is typed Normal.
        return new LoggingData(i, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
    }

    /**
     * 校验和
     *
     * @param data 数据
     * @return 校验码
     */
    public String CRC(byte[] data) {
        // Adds the bytes as signed Java values, so 0xFF counts as -1, keeps the sum modulo 65535
        // and returns its last two hex digits in lowercase. For example, {0x01, 0x02} gives 3,
        // "3", "03". {0x10, 0xFF} gives 16 - 1 = 15, "0f". Padding an odd-length string with one
        // leading zero means the result is always two characters.
        int num = 0;

        for (int i = 0; i < data.length; i++)
            num = (num + data[i]) % 65535;

        String hex = Integer.toHexString(num);

        // When the sum is negative, Java's remainder keeps the sign, and toHexString gives the
        // 8-digit two's-complement form, whose last two digits are still the low byte.
        if (hex.length() % 2 > 0)
            hex = "0" + hex;

        return hex.substring(hex.length() - 2);
    }
}
