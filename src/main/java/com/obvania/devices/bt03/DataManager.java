/*
 * Drives one Bluetooth LE temperature logger by writing framed commands to one characteristic and
 * reading replies and downloaded records from notifications on another. Each operation calls
 * ExecutCMD, whose worker thread waits for the shared Command to leave Executing and then runs a
 * CommandCallBack on the main thread; multi-step operations chain further ExecutCMD calls inside
 * those callbacks and finally report through IDataCallback. For a download, Receive(true) switches
 * notification routing so that raw frames pass through AddQueue and Subcontract into Buffer as
 * 6-byte time-plus-temperature records. WaitingReceived then detects the end of the transfer, and
 * OnReceived turns the buffer into LoggingData. Initialize and then Notify must run before any
 * command, since every reply arrives through the notification subscription.
 */
package com.obvania.devices.bt03;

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
import com.obvania.devices.bt03.Command.Command;
import com.obvania.devices.bt03.Command.CommandCallBack;
import com.obvania.devices.bt03.Command.CommandStatus;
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
 * Keeps the device, the callback, the command in flight, the download buffers and the cached start
 * parameters as instance state shared by the BLE callback thread, the worker threads and the main
 * thread.
 */
public class DataManager extends DataManagerBase
{
    public final String TAG = "DataManager";

    /**
     * Service identifier passed to BleManager for both the notify subscription and every command
     * write.
     */
    public final String DATA_SERVICE = "";
    /**
     * Characteristic that ExecutCMD writes command frames to.
     */
    public final String TX = "";
    /**
     * Characteristic subscribed to in Notify; both command replies and download frames arrive
     * through it.
     */
    public final String RX = "";

    /**
     * ExecutCMD's poller and the download watcher run on their own threads, so command results,
     * parsed data and RequestDataInfo are posted through this handler onto the main looper.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by ExecutCMD and read by the notification callback on another thread, hence
     * volatile. Each ExecutCMD replaces it, so a reply always goes to the most recently issued
     * command, and commands must be issued one at a time, as the nested callbacks do.
     */
    private volatile Command CMD = null;

    /**
     * While true, notifications are treated as download frames instead of command replies. Receive
     * sets it, and Receive(false) and OnReceived clear it; clearing it also ends the
     * WaitingReceived loop.
     */
    public boolean IsSynchronizing = false;
    /**
     * Set when a download frame carries 0xFF as its third byte; WaitingReceived uses it to stop
     * 500 ms after the buffer last grew.
     */
    public boolean IsEndPacketReceived = false;
    /**
     * Record count read from the SetConfig range reply; AddQueue divides Buffer's size by it to
     * report progress.
     */
    public int DataCount = 0;
    /**
     * Holds one 6-byte record per reading: four bytes of little-endian seconds followed by two
     * temperature bytes. Subcontract fills it and OnReceived drains it.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();
    /**
     * Start time of the selected range in milliseconds, taken from the SetConfig reply.
     */
    public long BeginTime = 0;
    public long TimeSpan = 0;
    /**
     * Reused for every download: OnReceived clears it and refills it, then hands the same list to
     * onData.
     */
    public List<LoggingData> Data = new ArrayList<>();

    /**
     * 初始化数据管理器
     *
     * @param device       BLE设备对象，不能为空
     * @param dataCallback 回调函数，不能为空
     */
    @Override
    public void Initialize(Object device, IDataCallback dataCallback)
    {
        // Both arguments are checked before anything is stored, so a failed call leaves any
        // earlier device and callback in place. The cast below throws ClassCastException for
        // anything but a BleDevice.
        if (device == null)
        {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (dataCallback == null)
        {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        this._BleDevice = (BleDevice) device;
        this._DataCallback = dataCallback;
    }

    /**
     * 开启订阅
     */
    @Override
    public void Notify()
    {
        // Without Initialize there is no device, so the call returns silently and no onNotify is
        // reported.
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(this.TAG, "Notify");
        // Replies for every command in this class come back through this subscription, so it has
        // to succeed before ExecutCMD can complete with OK.
        BleManager.getInstance().notify(this._BleDevice, this.DATA_SERVICE, this.RX, new BleNotifyCallback()
        {
            @Override
            public void onNotifySuccess()
            {
                Log.i(TAG, "onNotifySuccess: ");
                if (_DataCallback != null)
                {
                    _DataCallback.onNotify(true);
                }
            }

            @Override
            public void onNotifyFailure(BleException exception)
            {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                if (_DataCallback != null)
                {
                    _DataCallback.onNotify(false);
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data)
            {
                // Locks the anonymous callback object, so notifications are handled one at a time.
                // AddQueue separately locks the DataManager.
                synchronized (this)
                {
                    if (data != null && data.length > 0)
                    {
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                        if (IsSynchronizing){
                            // During a download, a frame starting with 0x26 whose next two bytes
                            // equal the 0x6C 0x01 that Receive(true) writes goes to the command
                            // only while no record has been buffered yet. After the first record,
                            // the same prefix is treated as data.
                            if (data.length > 2 && data[0] == 0x26 && data[1] == 0x6c && data[2] == 0x01 && Buffer.size() == 0){
                                if (CMD != null)
                                {
                                    CMD.Revice(data);
                                }
                                return;
                            }
                            // The end frame is only flagged and its contents are not queued;
                            // anything else in the frame is dropped.
                            if (data.length >3 && data[2] == (byte)0xFF){
                                IsEndPacketReceived = true;
                            }else{
                                AddQueue(data);
                            }
                        }else{
                            // 是命令返回
                            if (data[0] == 0x26){
                                // Outside a download, only frames whose first byte is 0x26 are
                                // passed to the command, and all others are ignored.
                                if (CMD != null)
                                {
                                    CMD.Revice(data);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 执行命令
     *
     * @param cmd  命令
     * @param data 数据
     * @param timeout 回调前的延时，小于等于0时使用200毫秒
     * @param callBack  回调
     */
    public void ExecutCMD(byte[] cmd, byte[] data,final long timeout, final CommandCallBack callBack)
    {
        // A null command returns without any callback, so a caller waiting on onSuccess or
        // onFailure hears nothing.
        if (cmd == null)
        {
            return;
        }
        // Publishing the command to CMD before the write starts means a reply that arrives quickly
        // can still find it.
        final Command command = CMD = new Command(cmd, data);

        // Command builds the bytes written to the device from cmd and the optional data payload.
        byte[] bytes = command.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(bytes));
        // 写入命令
        command.Status = CommandStatus.Executing;
        // 写数据到蓝牙
        BleManager.getInstance().write(this._BleDevice, this.DATA_SERVICE, this.TX, bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                Log.i(TAG, "ExecutCMD => onWriteSuccess");
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                // A failed write marks the command Error, which ends the polling loop below at
                // once and leads to onFailure.
                command.Status = CommandStatus.Error;
            }
        });
        // 超时计时起点
        final long start = new Date().getTime();

        // Polls every 10 ms until the status leaves Executing, either through a reply handled by
        // Command.Revice or through a write failure, or until 5 s pass. On timeout the status
        // stays Executing, so the callback receives onFailure.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                        try
                        {
                            if (new Date().getTime() - start > 5 * 1000 || command.Status != CommandStatus.Executing)
                            {
                                break;
                            }
                            Thread.sleep(10);
                        }
                        catch (Exception ex)
                        {
                        }
                }

                // The callback runs on the main thread after a delay: a timeout of 0 or less gives
                // 200 ms, and ClearFlash's last step passes 500 ms. The delay is added after the
                // poll ends, so a prompt reply still takes at least this long to report.
                _MainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (callBack != null)
                        {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            // Only OK counts as success. Error, a timeout that leaves Executing,
                            // or any other status reaches onFailure with the command's Response
                            // code.
                            if (command.Status == CommandStatus.OK)
                            {
                                callBack.onSuccess(command.ResponseData);
                            }
                            else
                            {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                },0 < timeout?timeout:200);
            }
        }).start();
    }

    /**
     * 解锁，会在 回调onUnlock 中返回结果
     *
     * @param password 锁定状态请传入密码
     */
    @Override
    public void Unlock(String password)
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "Unlock");

        // The first query reports whether the device is protected. onUnlock's first flag says
        // whether the exchange worked and the second whether the device is now unlocked: (false,
        // false) when the query fails, (true, false) for a rejected password, (true, true) when no
        // password is needed or the password is accepted.
        this.ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                // A null reply returns without calling onUnlock at all.
                if (data == null)
                {
                    return;
                }

                // Only the first reply byte is examined; a zero means nothing has to be unlocked.
                if (data[0] == 0x00)
                {// 无密码保护，无须解锁
                    if (_DataCallback != null)
                    {
                        _DataCallback.onUnlock(true, true);
                    }
                }
                else
                { // 需要解锁
                    // Exactly six ASCII digits are required. Anything else is rejected locally
                    // with onUnlock(true, false), and no second command is sent.
                    if (StringUtil.IsNullOrEmpty(password) ||
                            !Pattern.matches("[0-9]{6}", password))
                    {// 密码为空或格式不正确
                        if (_DataCallback != null)
                        {
                            _DataCallback.onUnlock(true, false);
                        }
                        return;
                    }

                    // Each digit character is cast to its byte, so "123456" becomes 0x31 through
                    // 0x36.
                    byte[] bytes = new byte[6];
                    char[] chars = password.toCharArray();
                    bytes[0] = (byte) chars[0];
                    bytes[1] = (byte) chars[1];
                    bytes[2] = (byte) chars[2];
                    bytes[3] = (byte) chars[3];
                    bytes[4] = (byte) chars[4];
                    bytes[5] = (byte) chars[5];

                    // The password goes out as the data payload of a second command, and its
                    // status alone decides whether the unlock succeeded.
                    ExecutCMD(new byte[]{}, bytes,0, new CommandCallBack()
                    {
                        @Override
                        public void onSuccess(byte[] data)
                        {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            if (_DataCallback != null)
                            {
                                _DataCallback.onUnlock(true, true);
                            }
                        }

                        @Override
                        public void onFailure(int status)
                        {
                            Log.i(TAG, "onFailure: " + status);
                            if (_DataCallback != null)
                            {
                                _DataCallback.onUnlock(true, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int status)
            {
                Log.i(TAG, "onFailure: " + status);
                if (_DataCallback != null)
                {
                    _DataCallback.onUnlock(false, false);
                }
            }
        });
    }

    /**
     * 获取状态
     */
    @Override
    public void GetLogStatus()
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "GetLogStatus");

        // A successful exchange always reports onGetLogStatus(true, ...), even when the status
        // stays Unknown; false is reported only on a failed command or a parse exception.
        this.ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));

                try
                {
                    DeviceRecordType recordStatus = DeviceRecordType.Unknown;
                    int offset = 0;
                    // Bytes 0 and 1 hold a little-endian count, so 05 00 gives 5. The fourth byte
                    // selects the state only when that count is above zero; a zero count leaves
                    // the status Unknown. A three-byte reply passes the length check but throws on
                    // index 3, and the catch below turns that into a failure report.
                    if (data != null && data.length > 2)
                    {
                        int l_n0 = (data[offset + 1] & 0xFF) * 256 + (data[offset] & 0xFF);
                        if (l_n0 > 0){
                            if (data[offset + 3] == 0x01)
                            {
                                recordStatus = DeviceRecordType.Stop;
                            }
                            else if (data[offset + 3] == 0x02)
                            {
                                recordStatus = DeviceRecordType.Stop_USB;
                            }
                            else if (data[offset + 3] == 0x04)
                            {
                                recordStatus = DeviceRecordType.Stop_StorageFull;
                            }
                            else if (data[offset + 3] == 0x05)
                            {
                                recordStatus = DeviceRecordType.Stop_App;
                            }
                            else if (data[offset + 3] == 0x10)
                            {
                                recordStatus = DeviceRecordType.Recording;
                            }
                            else if (data[offset + 3] == 0x11)
                            {
                                // 0x11 is recognised here but has no branch in SetConfig's copy of
                                // this mapping, where it falls to Initialize.
                                recordStatus = DeviceRecordType.Delay;// 延时状态
                            }
                            else
                            {
                                recordStatus = DeviceRecordType.Initialize;// 没启动，初始化状态
                            }
                        }
                    }
                    if (_DataCallback != null)
                    {
                        _DataCallback.onGetLogStatus(true, recordStatus);
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (_DataCallback != null)
                    {
                        _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                    }
                }
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }
        });
    }

    /**
     * Offset in minutes, added to outgoing range times and subtracted from the device's begin
     * time. At 0 the times pass through unchanged.
     */
    private int Timezone = 0;
    /**
     * These values are cached for RequestDataInfo. SetConfig fills RecordStatus, TimeSpan,
     * TemperatureUnit and Description, and the others report their initial values.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = 2;
    private long StartTime = 0;
    private String Language = "";
    private String Description = null;
    /**
     * -1000 marks "no value"; RequestDataInfo sends an empty string for it.
     */
    private double MKT = -1000d;

    /**
     * 设置数据的起始时间和结束时间
     *
     * @param beginTime 起始时间
     * @param endTime   结束时间
     */
    @Override
    public void SetConfig(long beginTime, long endTime)
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG,"SetConfig => beginTime:"+beginTime + " endTime:" + endTime);
        // Five steps run in sequence: read the state into RecordStatus, send the requested range
        // and get the count and begin time back, read the interval and unit, read the description,
        // then report onSetConfig(true). A failure at any step reports onSetConfig(false) and
        // stops the chain.
        this.ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));
                try
                {
                    int offset = 0;
                    // Decodes the same layout as GetLogStatus, but into the cached RecordStatus,
                    // so a reply with a zero count keeps the previous value.
                    if (data != null && data.length > 2)
                    {
                        int l_n0 = (data[offset + 1] & 0xFF) * 256 + (data[offset] & 0xFF);
                        if (l_n0 > 0){
                            if (data[offset + 3] == 0x01)
                            {
                                RecordStatus = DeviceRecordType.Stop;
                            }
                            else if (data[offset + 3] == 0x02)
                            {
                                RecordStatus = DeviceRecordType.Stop_USB;
                            }
                            else if (data[offset + 3] == 0x04)
                            {
                                RecordStatus = DeviceRecordType.Stop_StorageFull;
                            }
                            else if (data[offset + 3] == 0x05)
                            {
                                RecordStatus = DeviceRecordType.Stop_App;
                            }
                            else if (data[offset + 3] == 0x10)
                            {
                                RecordStatus = DeviceRecordType.Recording;
                            }
                            else
                            {
                                RecordStatus = DeviceRecordType.Initialize;
                            }
                        }
                    }

                    // The 11-byte payload stays all zero when both times are 0. Otherwise byte 0
                    // is 0x02, bytes 1 and 2 stay zero, bytes 3 to 6 hold the begin second and
                    // bytes 7 to 10 the end second, each little-endian.
                    byte[] bytes = new byte[11];
                    if (beginTime != 0 || endTime != 0)
                    {
                        bytes[0] = 0x02;
                        byte[] temp;

                        // The begin time is converted to whole seconds plus one. For example,
                        // 1,000,000 ms with Timezone 0 gives 1001 = 0x3E9, padded to "000003E9"
                        // and stored reversed as E9 03 00 00 in bytes 3 to 6. A begin time of 0 or
                        // less is sent as 0.
                        temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(beginTime > 0 ? (beginTime + Timezone *60*1000) / 1000 + 1 : 0), 8));
                        bytes[3] = temp[3];
                        bytes[4] = temp[2];
                        bytes[5] = temp[1];
                        bytes[6] = temp[0];

                        // The end time is truncated to whole seconds without the extra second; 0
                        // or less is sent as 0.
                        temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(endTime > 0 ? (endTime + Timezone *60*1000) / 1000 : 0), 8));
                        bytes[7] = temp[3];
                        bytes[8] = temp[2];
                        bytes[9] = temp[1];
                        bytes[10] = temp[0];
                    }
                    // Cleared before the range request, so a failed request leaves RequestDataInfo
                    // reporting zero records and a zero begin time.
                    DataCount = 0;
                    BeginTime = 0;
                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(bytes));
                    ExecutCMD(new byte[]{}, bytes,0, new CommandCallBack()
                    {
                        @Override
                        public void onSuccess(byte[] data)
                        {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            // Only a reply of exactly 10 bytes is decoded; any other length falls
                            // through to onSetConfig(false) below.
                            if (data != null && data.length == 10)
                            {
                                try
                                {
                                    // Bytes 0 and 1 hold the count little-endian: 2C 01 is read as
                                    // "012C", which gives 300.
                                    DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                    // Bytes 2 to 5 hold seconds little-endian, scaled to
                                    // milliseconds and then shifted back by the timezone offset.
                                    BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]}), 16) * 1000;
                                    BeginTime = BeginTime - Timezone *60*1000;
                                    Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);
                                    // With no records the chain ends here as a success, so
                                    // TimeSpan, TemperatureUnit and Description keep their values
                                    // from any earlier call.
                                    if (DataCount==0)
                                    {
                                        if (_DataCallback != null)
                                        {
                                            _DataCallback.onSetConfig(true);
                                        }
                                        return;
                                    }

                                    // The reply is read without a length check; a short array
                                    // throws, and the catch reports onSetConfig(false).
                                    ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
                                    {
                                        @Override
                                        public void onSuccess(byte[] data)
                                        {
                                            try
                                            {
                                                // Bytes 0 and 1 give the interval little-endian, the
                                                // same way the count is read.
                                                TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                // Byte 6 equal to 0x01 selects Fahrenheit; any other
                                                // value selects Celsius.
                                                TemperatureUnit = data[6] == 0x01 ? TemperatureUnitType.F : TemperatureUnitType.C;

                                                ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
                                                {
                                                    @Override
                                                    public void onSuccess(byte[] data)
                                                    {
                                                        try
                                                        {
                                                            // Language is still at its initial value unless
                                                            // something else sets it, so this first branch runs.
                                                            // A decoding exception is swallowed here, so
                                                            // onSetConfig(true) still follows with Description
                                                            // unchanged.
                                                            if (Language.equals(""))
                                                            {
                                                                try{
                                                                    Description = new String(data, "");
                                                                }catch (Exception ex){

                                                                }
                                                            }
                                                            else
                                                            {
                                                                // Decodes with the platform default charset.
                                                                Description = new String(data);
                                                            }

                                                            if (_DataCallback != null)
                                                            {
                                                                _DataCallback.onSetConfig(true);
                                                            }
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                            if (_DataCallback != null)
                                                            {
                                                                _DataCallback.onSetConfig(false);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int status)
                                                    {
                                                        if (_DataCallback != null)
                                                        {
                                                            _DataCallback.onSetConfig(false);
                                                        }
                                                    }
                                                });
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                if (_DataCallback != null)
                                                {
                                                    _DataCallback.onSetConfig(false);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int status)
                                        {
                                            if (_DataCallback != null)
                                            {
                                                _DataCallback.onSetConfig(false);
                                            }
                                        }
                                    });
                                    // Returning here keeps the onSetConfig(false) below from
                                    // firing; the nested chain reports its own outcome.
                                    return;
                                }
                                catch (Exception ex)
                                {
                                    // A parse failure is only logged, then falls through to
                                    // onSetConfig(false).
                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                }
                            }
                            if (_DataCallback != null)
                            {
                                _DataCallback.onSetConfig(false);
                            }
                        }

                        @Override
                        public void onFailure(int status)
                        {
                            if (_DataCallback != null)
                            {
                                _DataCallback.onSetConfig(false);
                            }
                        }
                    });

                }
                catch (Exception ex)
                {
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                    if (_DataCallback != null)
                    {
                        _DataCallback.onSetConfig(false);
                    }
                }

            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onSetConfig(false);
                }
            }
        });
    }

    /**
     * 请求返回启动参数，结果通过 onRequestDataInfo 回调返回，依次为：
     * DataCount, BeginTime, TimeSpan, RecordStatus, DelayTime, RepeatStart,
     * TemperatureUnit, StopButton, StartMode, StartTime, Description, 空值, MKT
     */
    @Override
    public void RequestDataInfo()
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "RequestDataInfo");

        // Does no device I/O. It posts a snapshot of the cached fields to the main thread, so it
        // reflects the last SetConfig that finished.
        _MainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                String[] info = new String[13];
                info[0] = DataCount + "";
                info[1] = BeginTime + "";
                info[2] = TimeSpan + "";
                // Sent as the enum ordinal, so reordering DeviceRecordType changes what receivers
                // decode.
                info[3] = RecordStatus.ordinal() + "";
                info[4] = DelayTime + "";
                info[5] = (RepeatStart ? 1 : 0) + "";
                info[6] = TemperatureUnit.toString();
                info[7] = (StopButton ? 1 : 0) + "";
                info[8] = StartMode + "";
                info[9] = StartTime + "";
                info[10] = Description != null ? Description : "";
                // Index 11 is always sent empty; the callback still receives 13 entries.
                info[11] = "";
                // The -1000 sentinel becomes an empty string, and any other value is sent as its
                // decimal text.
                info[12] = MKT != -1000 ? MKT + "" : "";

                if (_DataCallback != null)
                {
                    _DataCallback.onRequestDataInfo(true, info);
                }
            }
        });
    }

    private List<AlarmSetting> TempAlarmList = null;

    /**
     * 获取报警参数
     */
    @Override
    public void GetAlarm()
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "GetAlarm");

        // Cleared first so a failed read leaves no stale list behind. The list is rebuilt on each
        // success and holds a single AlarmSetting.
        this.TempAlarmList = null;
        this.ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                try
                {
                    // A reply of exactly 12 bytes holds two 6-byte halves, low limit then high
                    // limit: an enable byte (0x1A means on), a type byte (0x1A gives 1, anything
                    // else 0), a little-endian delay, and a little-endian signed threshold in
                    // tenths.
                    if (data != null && data.length == 12)
                    {
                        boolean l_Enable = data[0] == 0x1A;
                        int l_alarmType = data[1] == 0x1A ? 1 : 0;
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // Two's complement over 16 bits: bytes 38 FF read as 0xFF38 = 65336, and
                        // (65336 - 65536) / 10 gives -20.0. Bytes FA 00 give 250 / 10 = 25.0.
                        if (l > 32767)
                        {
                            l = (l - 65536) / 10d;
                        }
                        else
                        {
                            l = l / 10d;
                        }

                        boolean h_Enable = data[6] == 0x1A;
                        int h_alarmType = data[7] == 0x1A ? 1 : 0;
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        if (h > 32767)
                        {
                            h = (h - 65536) / 10d;
                        }
                        else
                        {
                            h = h / 10d;
                        }

                        if (TempAlarmList == null)
                        {
                            TempAlarmList = new ArrayList();
                        }
                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);

                        Log.i(TAG, "TempAlarmList A1: " + A1.toString());
                        if (_DataCallback != null)
                        {
                            // Only the first list is filled; the second argument is always null
                            // here.
                            _DataCallback.onGetAlarm(true, TempAlarmList, null);
                        }
                        return;
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                // Reached for a wrong-length reply or a parse exception, so both cases report the
                // same failure.
                if (_DataCallback != null)
                {
                    _DataCallback.onGetAlarm(false, null, null);
                }
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onGetAlarm(false, null, null);
                }
            }
        });
    }

    @Override
    public void GetMark()
    {

    }

    /**
     * 请求数据
     *
     * @param isOpen true开始接收，false接收结束
     */
    @Override
    public void Receive(boolean isOpen)
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "Receive: " + isOpen);

        byte[] bytes = null;
        if (isOpen)
        {
            // Clears the record queue and any partial frame left from an earlier download, so the
            // new transfer starts from an empty reassembly state.
            Buffer.clear();
            BufferTemp = null;
            // Set before the start command is written, so download frames arriving right after it
            // are routed to AddQueue.
            IsSynchronizing = true;
            IsEndPacketReceived = false;
            bytes = new byte[]{0x6C, 0x01};

            // The connection priority is raised for the transfer and set back to 0 when receiving
            // is closed.
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, 1);
        }
        else
        {
            bytes = new byte[]{0x6C, 0x03};
            // Clearing this ends a running WaitingReceived loop, which then calls OnReceived with
            // whatever has been buffered.
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, 0);
        }

        try
        {
            // Blocks the calling thread for 500 ms before the command is written, including the
            // main thread if Receive is called from it.
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
        }

        if (isOpen)
        {
            // The watcher is started before the command is sent, and its 5 s no-growth timer
            // starts counting now.
            WaitingReceived();
        }

        // onReceive reports only whether the command succeeded; records are delivered later
        // through onData.
        ExecutCMD(bytes, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onReceive(true, isOpen);
                }
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onReceive(false, isOpen);
                }
            }
        });
    }

    /**
     * Watches Buffer on its own thread until the transfer looks finished, then hands off to
     * OnReceived on the main thread.
     */
    private void WaitingReceived()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // dt holds the last time Buffer grew. The loop exits once an end frame has been
                // seen and 500 ms have passed without growth, after 5 s without growth, or when
                // IsSynchronizing turns false. For example, if records stop at 3.0 s and the end
                // frame lands at 3.1 s, the loop exits on its first 100 ms check after 3.5 s.
                long dt = (new Date()).getTime();
                int lastSize = 0;
                while (IsSynchronizing)
                {
                    try
                    {
                        if (((new Date()).getTime() - dt > 500 && IsEndPacketReceived) || ((new Date()).getTime() - dt > 5 * 1000))
                        {
                            break;
                        }
                        if (Buffer.size() > lastSize)
                        {
                            dt = (new Date()).getTime();
                        }
                        lastSize = Buffer.size();

                        Thread.sleep(100);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                _MainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        OnReceived();
                    }
                });
            }
        }).start();
    }

    /**
     * level 密码级别 password 密码的值，6位
     */
    @Override
    public void SetPassword(int level, String password)
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "SetPassword");

        // Byte 0 holds the level (1 gives 0x0A, 2 gives 0x1A, any other value leaves 0), and bytes
        // 1 to 6 hold the password characters. A password that is not exactly six characters
        // leaves those bytes zero; unlike Unlock, digits are not checked.
        byte[] bytes = new byte[7];
        if (level > 0){
            if (level == 1){
                bytes[0] = 0x0A;
            }else if (level == 2){
                bytes[0] = 0x1A;
            }
        }
        if (password != null && password.length() == 6){
            char[] chars = password.toCharArray();
            bytes[1] = (byte) chars[0];
            bytes[2] = (byte) chars[1];
            bytes[3] = (byte) chars[2];
            bytes[4] = (byte) chars[3];
            bytes[5] = (byte) chars[4];
            bytes[6] = (byte) chars[5];
        }

        ExecutCMD(new byte[]{}, bytes,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                // A second command follows the write, and onPassword(true) is reported only when
                // both succeed.
                ExecutCMD(new byte[]{}, null,0, new CommandCallBack(){
                    @Override
                    public void onSuccess(byte[] data)
                    {
                        if (_DataCallback != null)
                        {
                            _DataCallback.onPassword(true);
                        }
                    }

                    @Override
                    public void onFailure(int status)
                    {
                        if (_DataCallback != null)
                        {
                            _DataCallback.onPassword(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onPassword(false);
                }
            }
        });
    }

    /**
     * 设置飞行模式
     */
    @Override
    public void SetFligthMode()
    {

    }

    /**
     * 启动
     */
    @Override
    public void SetStart()
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "SetStart");

        // The outcome of this single command maps straight to onStart.
        ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onStart(true);
                }
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onStart(false);
                }
            }
        });
    }

    /**
     * 停止
     */
    @Override
    public void SetStop()
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "SetStop");

        // The outcome of this single command maps straight to onStop.
        ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onStop(true);
                }
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onStop(false);
                }
            }
        });
    }

    @Override
    public void SetMark()
    {

    }

    /**
     * 清除数据
     */
    @Override
    public void ClearFlash()
    {
        if (this._BleDevice == null)
        {
            return;
        }
        Log.i(TAG, "ClearFlash");

        // Three commands run in sequence: a first command, then one that sends the current time,
        // then a final one whose result is reported 500 ms later. Any failure along the way
        // reports onClearFlash(false).
        this.ExecutCMD(new byte[]{}, null,0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                // 当前时间戳（秒），低字节在前
                long timestamp = (new Date()).getTime();
                // Current epoch seconds, least significant byte first: 0x01020304 is sent as 04 03
                // 02 01.
                byte[] bytes = new byte[4];
                int ts = (int)(timestamp /1000);
                bytes[0]= (byte)((ts) & 0xFF);
                bytes[1]= (byte) ((ts>>8) & 0xFF);
                bytes[2]= (byte) ((ts>>16) & 0xFF);
                bytes[3]= (byte) ((ts>>24) & 0xFF);

                // Unlike the other steps, this command carries an explicit two-byte code with the
                // timestamp as its payload.
                ExecutCMD(new byte[]{0x43, 0x52}, bytes,0, new CommandCallBack(){
                    @Override
                    public void onSuccess(byte[] data)
                    {
                        ExecutCMD(new byte[]{}, null,500, new CommandCallBack(){
                            @Override
                            public void onSuccess(byte[] data)
                            {
                                if (_DataCallback != null)
                                {
                                    _DataCallback.onClearFlash(true);
                                }
                            }

                            @Override
                            public void onFailure(int status)
                            {
                                if (_DataCallback != null)
                                {
                                    _DataCallback.onClearFlash(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int status)
                    {
                        if (_DataCallback != null)
                        {
                            _DataCallback.onClearFlash(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                {
                    _DataCallback.onClearFlash(false);
                }
            }
        });
    }

    /**
     * Holds the tail of a frame that ended mid-packet, so the next notification can complete it.
     * Receive(true) clears it.
     */
    private byte[] BufferTemp = null;

    private void AddQueue(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return;
        }
        // Locks the DataManager, so frame reassembly and BufferTemp updates happen one call at a
        // time.
        synchronized (this)
        {
            try
            {
                // The leftover bytes are prepended so a packet split across two notifications is
                // parsed whole.
                if (this.BufferTemp != null)
                {
                    bytes = BytesUtil.MergeTowBytes(this.BufferTemp, bytes);
                    this.BufferTemp = null;
                }

                int i = 0;
                // Each packet is a two-byte length followed by that many bytes. For example, a
                // length of 7 needs 9 bytes; if only 5 remain, the loop stops and the rest is kept
                // for the next call.
                while (i + 2 <= bytes.length)
                {
                    int dataPackLength = TypeConvertUtil.GetDeivceUint16(new byte[]{bytes[i], bytes[i + 1]});
                    if (i + 2 + dataPackLength > bytes.length)
                    {
                        break;
                    }

                    byte[] dataPack = BytesUtil.CloneRange(bytes, i, 2 + dataPackLength);
                    Subcontract(dataPack);
                    i = i + 2 + dataPackLength;
                }

                // Any bytes left unparsed, including a single trailing byte that cannot hold a
                // length, are saved for the next notification.
                if (i < bytes.length)
                {
                    this.BufferTemp = BytesUtil.CloneRange(bytes, i, bytes.length - i);
                }

                // Records buffered so far, as a share of DataCount, capped at 100. With DataCount
                // at 0, a non-empty buffer gives float infinity, which casts to Integer.MAX_VALUE
                // and is capped to 100; an empty one gives NaN, which casts to 0.
                int progress = (int) (((float) Buffer.size() / DataCount) * 100d);
                if (progress > 100)
                {
                    progress = 100;
                }
                OnProgress(progress);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Timestamp for the next 2-byte reading and the step between readings, both in milliseconds. A
     * type 3 packet sets them, and they carry over into following type 2 packets.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * 解析一个数据包：类型0为数据总数，类型1为6字节记录（含时间），
     * 类型2为2字节温度记录，类型3先带起始时间和间隔再跟2字节温度记录
     */
    private void Subcontract(byte[] bytes)
    {
        try{
            // The declared length includes the type byte at index 2, so the payload starts at
            // index 3 and is one byte shorter than declared.
            int dataLen = TypeConvertUtil.GetDeivceUint16(new byte[]{bytes[0], bytes[1]}) - 1;
            int dataType = bytes[2];

            if (dataType == 0x00)
            {
                int start = 3;
                // Bytes 3 to 6 are read little-endian and only logged; DataCount itself is not
                // changed here.
                int dataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[start + 3], bytes[start + 2], bytes[start + 1], bytes[start]}), 16);
                Log.i(TAG, "Subcontract: DataCount = " + dataCount);
            }

            if (dataType == 0x01)
            {
                // A declared length of 13 gives a 12-byte payload and two 6-byte records, copied
                // as-is from indexes 3 and 9. Bytes beyond a multiple of six are ignored.
                for (int n = 0; n < dataLen / 6; n++)
                {
                    int start = 3 + n * 6;
                    byte[] dataPack = BytesUtil.CloneRange(bytes, start, 6);
                    Buffer.add(dataPack);
                }
            }
            else if (dataType == 0x02)
            {
                // Each 2-byte reading is given the running timestamp in front, making a 6-byte
                // record, and the timestamp then advances by one interval.
                for (int n = 0; n < dataLen / 2; n++)
                {
                    int start = 3 + n * 2;
                    byte[] dataPack = BytesUtil.CloneRange(bytes, start, 2);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), dataPack));
                    DataDateTime = DataDateTime + DataTimeSpan;
                }
            }
            else if (dataType == 0x03)
            {
                // Bytes 3 to 6 hold the start time and bytes 7 to 10 the interval, each in
                // little-endian seconds and scaled here to milliseconds.
                DataDateTime = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[6], bytes[5], bytes[4], bytes[3]}), 16) * 1000;
                DataTimeSpan = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[10], bytes[9], bytes[8], bytes[7]}), 16) * 1000;
                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(DataDateTime) + " DataTimeSpan = " + DataTimeSpan);
                // The 8 header bytes are removed before counting readings. A declared length of 13
                // gives (12 - 8) / 2 = 2 readings, at indexes 11 and 13 of the 15-byte packet.
                for (int n = 0; n < (dataLen -8) / 2; n++)
                {
                    int start = 11 + n * 2;
                    byte[] dataPack = BytesUtil.CloneRange(bytes, start, 2);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), dataPack));
                    DataDateTime = DataDateTime + DataTimeSpan;
                }
            }
        }
        catch (Exception ex){
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }

    private Date _ProgressRefreshTime = new Date();

    /**
     * Runs on the notification thread, not through the main handler. Updates are throttled to one
     * every 100 ms, except that 100 is always delivered.
     */
    protected void OnProgress(int progress)
    {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();

        if (progress == 100 || t > 100)
        {
            if (_DataCallback != null)
            {
                _DataCallback.onProgress(progress);
            }
            _ProgressRefreshTime = now;
        }
    }

    /**
     * Runs on the main thread after WaitingReceived finishes. Clearing IsSynchronizing makes later
     * notifications count as command replies again.
     */
    protected void OnReceived()
    {
        IsSynchronizing = false;

        // An empty buffer reports onData(null) instead of an empty list.
        if (Buffer.size() == 0)
        {
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_DataCallback != null)
                    {
                        _DataCallback.onData(null);
                    }
                }
            });
            return;
        }

        // 对原始数据进行分析
        Data.clear();
        // Parsing runs on a worker thread that drains Buffer. If an exception is thrown, it is
        // logged and onData is never called.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int i = 0;
                    while (Buffer.size() > 0)
                    {
                        byte[] bytes = Buffer.remove();

                        // The index counts only non-null results, and LoggingDataAnalysis always
                        // returns an object, so indexes run 0, 1, 2 and so on in buffer order.
                        LoggingData data = LoggingDataAnalysis(i, bytes);
                        if (data != null)
                        {
                            Data.add(data);
                            i++;
                        }
                    }
                    // The list is delivered 100 ms after parsing ends, on the main thread, as the
                    // same Data instance the next download will clear.
                    _MainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_DataCallback != null)
                            {
                                _DataCallback.onData(Data);
                            }
                        }
                    }, 100);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    /**
     * Decodes one 6-byte record. Bytes 0 to 3 are little-endian seconds, scaled to milliseconds.
     * Bytes 5 and 4 form a 16-bit sign-and-magnitude value in tenths, so 0A 81 reads as 0x810A:
     * the top bit is set and the remaining 0x010A = 266 gives -26.6. Humidity always stays at
     * -1000.
     */
    public LoggingData LoggingDataAnalysis(int i, byte[] bytes)
    {
        long deviceTime = 0;
        double temperature = -1000d;
        double humidity = -1000d;

        try
        {
            // If decoding throws, the time and temperature keep their defaults of 0 and -1000, and
            // a record is still returned.
            deviceTime = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]}), 16) * 1000;
            String hexTemp = HexUtil.formatBinaryString( new byte[] {bytes[5], bytes[4]}).toUpperCase();

            if (!HexUtil.formatHexString(new byte[] {bytes[5], bytes[4]}).substring(0,2).toUpperCase().equals(""))
            {
                if (hexTemp.substring(0, 1).equals("1")){
                    // The first binary digit is the sign and the rest is the magnitude, unlike the
                    // two's complement used by GetAlarm's thresholds.
                    temperature = Integer.parseInt("0"+hexTemp.substring(1), 2)/10d * -1;
                }else{
                    temperature = Integer.parseInt("0"+hexTemp.substring(1), 2)/10d;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }
        return new LoggingData(i, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
    }

    /**
     * Turns milliseconds into four little-endian bytes of whole seconds: 1,000,000 ms becomes 1000
     * = 0x3E8, which gives E8 03 00 00. Returns null if the conversion throws.
     */
    public byte[] GetDeviceTimeBytes(long datetime) {
        try {
            byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(datetime / 1000), 8));
            byte[] targets = new byte[4];
            targets[0] = temp[3];
            targets[1] = temp[2];
            targets[2] = temp[1];
            targets[3] = temp[0];

            return targets;
        }catch (Exception ex){
            return null;
        }
    }
}
