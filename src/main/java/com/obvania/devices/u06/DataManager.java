/*
 * Runs one BLE data logger: it subscribes to the device's notifications, sends it commands, and
 * turns its replies into settings, alarm limits, marks and logged readings for an IDataCallback.
 * Every request goes through ExecutCMD, which stores the newest Command in CMD so that
 * notification packets starting with 0x26 reach it, then waits on a worker thread for the
 * command's status to change and posts the result to the main thread. SetConfig chains several
 * commands and fills the timezone, record count, begin time, interval and other fields that
 * RequestDataInfo later reports and OnReceived needs. Receive switches Notify into buffering mode:
 * AddQueue cuts packets into two-byte records and a watcher thread ends the download after five
 * quiet seconds. OnReceived then parses the records with LoggingDataAnalysis. Call order matters:
 * Initialize first, then Notify, then SetConfig before Receive.
 */
package com.obvania.devices.u06;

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
import com.obvania.devices.u06.Command.Command;
import com.obvania.devices.u06.Command.CommandCallBack;
import com.obvania.devices.u06.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

public class DataManager extends DataManagerBase
{
    public final String TAG = "DataManager";

    /**
     * Identifiers passed to BleManager: ExecutCMD writes to TX under DATA_SERVICE, and Notify
     * subscribes to RX under the same service.
     */
    public final String DATA_SERVICE = "";
    public final String TX = "";  //发送=写
    public final String RX = "";  //返回=通知

    /**
     * Handler bound to the main looper; command results, info snapshots, parsed data and the start
     * of OnReceived are all posted through it, so those callbacks run on the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * While true, Notify puts incoming packets into the record buffer instead of passing them to
     * CMD. Receive sets it once its start command succeeds, and Receive itself, the watcher loop's
     * exit path and OnReceived clear it.
     */
    public boolean IsSynchronizing = false;
    /**
     * Number of records the device reported in SetConfig's range reply. AddQueue uses it as the
     * progress denominator, and SetConfig resets it to zero before sending the range command.
     */
    public int DataCount = 0;
    /**
     * Queue of two-byte records: AddQueue fills it on the notification thread, the Receive watcher
     * reads its size, and the parse thread in OnReceived drains it.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();
    /**
     * Timestamp in epoch milliseconds of the first record, converted back from device local time
     * by subtracting Timezone; zero makes OnReceived report no data.
     */
    public long BeginTime = 0;
    /**
     * Seconds between records as read in SetConfig; OnReceived multiplies it by 1000 to step each
     * record's timestamp.
     */
    public long TimeSpan = 0;
    /**
     * Parsed records from the latest download; OnReceived clears and refills this same list
     * instance and hands it to onData.
     */
    public List<LoggingData> Data = new ArrayList<>();

    /**
     * Stores the device and callback that every other method relies on; both are required, and a
     * null throws IllegalArgumentException. Before this runs, the request methods return at once
     * without a callback because _BleDevice is null.
     */
    @Override
    public void Initialize(Object device, IDataCallback dataCallback)
    {
        if (device == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (dataCallback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");
        _BleDevice = (BleDevice) device;
        _DataCallback = dataCallback;
    }

    /**
     * Subscribes to RX and reports the outcome through onNotify. After that, each non-empty packet
     * goes one of three ways: it is buffered while IsSynchronizing, it is passed to the current
     * command if its first byte is 0x26, or otherwise it is only logged.
     */
    @Override
    public void Notify()
    {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "Notify");

        BleManager.getInstance().notify(_BleDevice, DATA_SERVICE, RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess()
                    {
                        Log.i(TAG, "onNotifySuccess: ");
                        if (_DataCallback != null)
                            _DataCallback.onNotify(true);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception)
                    {
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if (_DataCallback != null)
                            _DataCallback.onNotify(false);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data)
                    {
                        // Here this is the anonymous notify callback, not the DataManager, so the
                        // lock orders packets of this subscription; AddQueue takes its own lock on
                        // the DataManager.
                        synchronized (this)
                        {
                            if (data != null && data.length > 0)
                            {
                                Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                                // During a download every packet is treated as record data,
                                // including ones starting with 0x26, so command replies are not
                                // routed to CMD in that phase.
                                if (IsSynchronizing)
                                {
                                    AddQueue(data);
                                }
                                else if (data[0] == 0x26 && CMD != null)
                                {
                                    CMD.Revice(data);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Most recent command; volatile so the notification thread sees the assignment made on the
     * caller's thread. Each ExecutCMD call replaces it, so a late reply to an earlier command goes
     * to whichever command is newest.
     */
    private volatile Command CMD = null;

    /**
     * 执行命令
     *
     * @param cmd    命令
     * @param data   命令参数
     * @param delay  延时回调
     * @param callBack 执行完成后的回调
     */
    public void ExecutCMD(final byte[] cmd, final byte[] data, final long delay, final CommandCallBack callBack)
    {
        // A null cmd returns without calling callBack, so the caller gets no result at all.
        if (cmd == null) return;
        // CMD is assigned before the write is issued so that a reply arriving quickly already
        // finds its command.
        final Command command = CMD = new Command(cmd, data);
        // The frame actually sent is built by Command from cmd and data; the log line shows those
        // bytes in hex.
        byte[] bytes = command.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(bytes));
        // The wait loop below ends as soon as Status leaves Executing. onWriteFailure sets Error,
        // and nothing in this class sets OK, so moving to OK is left to the Command when Revice is
        // given its reply.
        command.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                _BleDevice,
                DATA_SERVICE,
                TX,
                bytes,
                new BleWriteCallback()
                {
                    // A successful write does not finish the command; completion waits for the
                    // reply or the timeout.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        Log.i(TAG, "ExecutCMD => onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                        command.Status = CommandStatus.Error;
                    }
                });
        // The five-second timeout is measured from here, just after the write is handed to
        // BleManager.
        final long start = new Date().getTime();
        // Polling runs on its own thread so that the caller, often the main thread inside an
        // earlier command's callback, is not blocked.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        // Waits in 10 ms steps until the status changes or 5000 ms pass. On
                        // timeout Status is still Executing, which is not OK, so the caller gets
                        // onFailure with command.Response about 5.2 s after the call.
                        while (new Date().getTime() - start <= 5000 && command.Status == CommandStatus.Executing)
                        {
                            Thread.sleep(10);
                        }
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }

                    // The result is posted to the main thread after delay ms, or 200 ms when delay
                    // is zero or negative; every caller in this class passes 0, so every command
                    // result arrives 200 ms after the wait ends.
                    _MainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(callBack!=null)
                            {
                                Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                                if (command.Status == CommandStatus.OK)
                                    callBack.onSuccess(command.ResponseData);
                                else
                                    callBack.onFailure(command.Response);
                            }
                        }
                    }, delay > 0?delay:200);
                    // The surrounding while loop exists only to re-enter the wait after an
                    // exception; once the result is posted it stops.
                    break;
                }
            }
        }).start();
    }

    /**
     * Unlocks in two steps. A query command first; if its reply starts with 0x00 the device counts
     * as open and onUnlock(true, true) is sent without any password. Otherwise the password is
     * sent in a second command. The first flag is false only when the query itself fails.
     */
    @Override
    public void Unlock(final String password)
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));

                // A null reply ends here without calling onUnlock.
                if (data == null) return;

                if (data[0] == 0x00)
                {
                    if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                }
                else
                {
                    // The password must be exactly six ASCII digits; otherwise onUnlock(true,
                    // false) is reported and no second command is sent.
                    if (StringUtil.IsNullOrEmpty(password) || !Pattern.matches("[0-9]{6}", password))
                    {
                        if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                        return;
                    }

                    // Puts a 0 in front of each digit, so the 12 hex characters decode to six
                    // bytes each holding one digit's value: "123456" becomes "010203040506", which
                    // becomes {1,2,3,4,5,6}.
                    String hexPassword = "0" + password.substring(0, 1) + "0" + password.substring(1, 2) + "0" + password.substring(2, 3) + "0" + password.substring(3, 4) + "0" + password.substring(4, 5) + "0" + password.substring(5, 6);

                    byte[] d = HexUtil.hexStringToBytes(hexPassword);
                    // Any OK reply to the password command counts as unlocked; the reply bytes are
                    // only logged.
                    ExecutCMD(new byte[]{}, d, 0, new CommandCallBack()
                    {
                        @Override
                        public void onSuccess(byte[] data)
                        {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                        }

                        @Override
                        public void onFailure(int status)
                        {
                            Log.i(TAG, "onFailure: " + status);
                            if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                        }
                    });

                }
            }

            @Override
            public void onFailure(int status)
            {
                Log.i(TAG, "onFailure: " + status);
                if (_DataCallback != null) _DataCallback.onUnlock(false, false);
            }
        });
    }

    /**
     * Reads the logger's state and maps it to a DeviceRecordType through onGetLogStatus. Replies
     * of two bytes or fewer, or a zero length field, give Unknown with success true; a failed
     * command or a parse exception gives false with Unknown.
     */
    @Override
    public void GetLogStatus()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetLogStatus");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try
                {
                    DeviceRecordType recordStatus = DeviceRecordType.Unknown;
                    int n0 = 0;
                    if (data != null && data.length > 2)
                    {
                        // Bytes 0 and 1 form an unsigned little-endian 16-bit value: {0x05, 0x00}
                        // gives 5. Zero leaves the state Unknown; otherwise byte 3 selects it, and
                        // unlisted codes map to Initialize.
                        int l_n0 = (((data[n0 + 1] & 0xFF) * 256) + (data[n0] & 0xFF));
                        if (l_n0 > 0)
                        {
                            if (data[n0 + 3] == 0x01)
                            {
                                recordStatus = DeviceRecordType.Stop;
                            }
                            else  if (data[n0 + 3] == 0x02)
                            {
                                recordStatus = DeviceRecordType.Stop_USB;
                            }
                            else if (data[n0 + 3] == 0x04)
                            {
                                recordStatus = DeviceRecordType.Stop_StorageFull;
                            }
                            else  if (data[n0 + 3] == 0x05)
                            {
                                recordStatus = DeviceRecordType.Stop_App;
                            }
                            else if (data[n0 + 3] == 0x10)
                            {
                                // The same table appears in SetConfig, but there 0x11 has no case
                                // of its own and falls to Initialize.
                                recordStatus = DeviceRecordType.Recording;
                            }
                            else if (data[n0 + 3] == 0x11)
                            {
                                recordStatus = DeviceRecordType.Delay;
                            }
                            else
                            {
                                recordStatus = DeviceRecordType.Initialize;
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
     * Offset from UTC in minutes, taken from SetConfig's first reply and used both to shift the
     * requested range to device time and to shift BeginTime back.
     */
    private int Timezone = 0;  //时区
    /**
     * Filled by SetConfig from the status reply and reported by RequestDataInfo as its ordinal.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;  //启动状态
    private long DelayTime = 0;  //延时时间 单位：秒
    private boolean RepeatStart = false;  //重复启动
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;   //温标
    private boolean StopButton = false;   //按钮停止
    /**
     * Set from byte 2 of the status reply in SetConfig: 0x01 gives 1, 0x02 gives 2, anything else
     * 0.
     */
    private int StartMode = 0;  //启动模式  0=手动启动，1=间隔时间启动，2=定时启动
    /**
     * Epoch milliseconds built from the device's start date fields by DateUtil.fromString.
     */
    private long StartTime = 0;    //启动时间
    private String Language = "";   //语言
    /**
     * Stays null until SetConfig reads the description; RequestDataInfo then reports an empty
     * string.
     */
    private String Description = null;   //描述
    /**
     * -1000 is the no-value marker: RequestDataInfo reports an empty string while it holds, and
     * SetConfig resets MKT to it before each parse.
     */
    private double MKT = -1000;  //MKT值
    /**
     * Reads the device setup and sets the download range in a chain of six commands, each started
     * from the previous one's success: timezone, status with mode and MKT, the range itself (which
     * returns count and begin time), interval and options, language, and description. Any failed
     * command or exception ends the chain with onSetConfig(false). Success is reported after the
     * description, or straight after the range reply when the count is zero. beginTime and endTime
     * are epoch milliseconds, and zero means unbounded.
     */
    @Override
    public void SetConfig(final long beginTime, final long endTime)
    {
        if (_BleDevice == null) return;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                // The first reply needs at least ten bytes; shorter replies or null fall through
                // to the failure report at the end of this method.
                if (data != null && data.length >= 10)
                {
                    try
                    {
                        // Byte 0 is signed hours and byte 1 minutes added with the sign of the
                        // hours: 8 and 0 give 480, 5 and 30 give 330, and -5 (0xFB) and 30 give
                        // -330.
                        Timezone = data[0] * 60;
                        Timezone += Timezone > 0 ? data[1]: data[1] * -1;
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
                        {
                            @Override
                            public void onSuccess(byte[] data)
                            {
                                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));
                                try
                                {
                                    int n0 = 0;
                                    // Same layout as the GetLogStatus reply: a little-endian
                                    // length in bytes 0 and 1, then mode in byte 2 and state in
                                    // byte 3. A zero length leaves the previous mode, state and
                                    // MKT untouched.
                                    if (data != null && data.length > 2)
                                    {
                                        int l_n0 = (((data[n0 + 1] & 0xFF) * 256) + (data[n0] & 0xFF));
                                        if (l_n0 > 0)
                                        {
                                            if (data[n0 + 2] == 0x01)
                                            {
                                                StartMode = 1;
                                            }
                                            else if (data[n0 + 2] == 0x02)
                                            {
                                                StartMode = 2;
                                            }
                                            else
                                            {
                                                StartMode = 0;
                                            }

                                            if (data[n0 + 3] == 0x01)
                                            {
                                                RecordStatus = DeviceRecordType.Stop;
                                            }
                                            else if (data[n0 + 3] == 0x02)
                                            {
                                                RecordStatus = DeviceRecordType.Stop_USB;
                                            }
                                            else if (data[n0 + 3] == 0x04)
                                            {
                                                RecordStatus = DeviceRecordType.Stop_StorageFull;
                                            }
                                            else if (data[n0 + 3] == 0x05)
                                            {
                                                RecordStatus = DeviceRecordType.Stop_App;
                                            }
                                            else if(data[n0 + 3] == 0x10)
                                            {
                                                RecordStatus = DeviceRecordType.Recording;
                                            }
                                            else
                                            {
                                                RecordStatus = DeviceRecordType.Initialize;
                                            }

                                            // Reset first, so that a reply too short for bytes 12
                                            // and 13 throws inside the inner try, is logged, and
                                            // leaves the no-value marker while the chain carries
                                            // on.
                                            MKT = -1000;

                                            try
                                            {
                                                // MKT is a little-endian 16-bit sign-magnitude value
                                                // in tenths, high byte at index 13: 0x01 0x2D gives
                                                // 301, so 30.1, and 0x81 0x2D gives -30.1. A raw
                                                // 0000 is treated as no value.
                                                String strMKT = HexUtil.formatBinaryString(new byte[]{data[n0 + 13],data[n0 + 12]}).toUpperCase();
                                                if(HexUtil.formatHexString(new byte[]{data[n0 + 13],data[n0 + 12]}).substring(0,2).toUpperCase().equals(""))
                                                {
                                                    //MKT 保持 -1000
                                                }
                                                else if(HexUtil.formatHexString(new byte[]{data[n0 + 13],data[n0 + 12]}).toUpperCase().equals("0000"))
                                                {
                                                    //MKT 保持 -1000
                                                }
                                                else
                                                {
                                                    // The first character of the binary string is the
                                                    // sign bit; the remaining 15 bits are parsed as an
                                                    // unsigned number and divided by 10.
                                                    if(strMKT.substring(0,1).equals("1"))
                                                    {
                                                        MKT = Integer.parseInt("0" + strMKT.substring(1), 2)/10.0 * -1;
                                                    }
                                                    else
                                                    {
                                                        MKT = Integer.parseInt("0" + strMKT.substring(1), 2) / 10.0;
                                                    }

                                                }
                                                Log.i(TAG,""+ HexUtil.formatHexString(new byte[]{data[n0 + 12],data[n0 + 13]}) + " " + MKT);
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.e(TAG, "SetConfig: MKT => " + ex.toString());
                                            }
                                        }
                                    }

                                    // Eleven-byte range payload: byte 0 is 0x02 when either bound
                                    // is set, bytes 1 and 2 stay zero, bytes 3-6 hold the begin
                                    // and bytes 7-10 the end, each in seconds, little-endian. With
                                    // both bounds zero the whole payload is zero.
                                    byte[] bytes = new byte[11];
                                    if (beginTime != 0 || endTime != 0)
                                    {
                                        bytes[0] = 0x02;

                                        // Milliseconds become device-local seconds, with one
                                        // second added to the begin. With beginTime 1000000 and
                                        // Timezone 480: 1000000 + 28800000 = 29800000, divided by
                                        // 1000 gives 29800, plus 1 gives 29801, which is
                                        // 0x00007469, stored as 69 74 00 00.
                                        byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(beginTime > 0 ? (beginTime + Timezone * 60 * 1000) / 1000 + 1 : 0), 8));  //begin
                                        bytes[3] = temp[3];
                                        bytes[4] = temp[2];
                                        bytes[5] = temp[1];
                                        bytes[6] = temp[0];
                                        // The end gets the same shift but no added second; the
                                        // reversed indexes make the big-endian hex bytes
                                        // little-endian.
                                        temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(endTime > 0 ? (endTime + Timezone * 60 * 1000) / 1000 : 0), 8));  //end
                                        bytes[7] = temp[3];
                                        bytes[8] = temp[2];
                                        bytes[9] = temp[1];
                                        bytes[10] = temp[0];
                                    }

                                    // Cleared before the range command, so if it fails OnReceived
                                    // later sees BeginTime 0 and reports no data instead of using
                                    // stale values.
                                    DataCount = 0;
                                    BeginTime = 0;
                                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(bytes));
                                    ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack()
                                    {
                                        @Override
                                        public void onSuccess(byte[] data)
                                        {
                                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                            // The range reply must be exactly ten bytes: bytes 0
                                            // and 1 are the record count and bytes 2-5 the begin
                                            // time in device-local seconds, both little-endian.
                                            // {0x10, 0x00, ...} gives a count of 16.
                                            if (data != null && data.length == 10)
                                            {
                                                try
                                                {
                                                    DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                    BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]}), 16) * 1000;
                                                    // Subtracting the timezone in milliseconds undoes
                                                    // the shift added when the range was sent, giving
                                                    // UTC epoch milliseconds.
                                                    BeginTime = BeginTime - Timezone * 60 * 1000;
                                                    Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);
                                                    // With no records the chain stops here and reports
                                                    // success, so TimeSpan, options, language and
                                                    // description keep their previous values.
                                                    if (DataCount == 0)
                                                    {
                                                        if (_DataCallback != null)
                                                            _DataCallback.onSetConfig(true);
                                                        return;
                                                    }

                                                    //获取间隔等配置
                                                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
                                                    {
                                                        @Override
                                                        public void onSuccess(byte[] data)
                                                        {
                                                            try
                                                            {
                                                                // Layout of the options reply: bytes 0 and 1 are the
                                                                // interval in seconds (little-endian), byte 4 the
                                                                // delay in minutes, byte 5 the repeat flag, byte 6
                                                                // the scale (1 is F), and byte 8 the button flag (0
                                                                // means the stop button is on). The reply needs at
                                                                // least 15 bytes; a shorter or null reply throws and
                                                                // is reported as failure in the catch below.
                                                                TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                                // Minutes become seconds to match the unit of
                                                                // DelayTime: a byte of 5 gives 300.
                                                                DelayTime = (data[4] & 0xFF) * 60;
                                                                RepeatStart = data[5] == 1;
                                                                TemperatureUnit = data[6] == 1 ? TemperatureUnitType.F : TemperatureUnitType.C;
                                                                StopButton = data[8] == 0;

                                                                // Bytes 9-14 are year since 1980, month, day, hour,
                                                                // minute and second; they are joined into a text
                                                                // date for DateUtil.fromString, so 44, 3, 7, 9, 5, 0
                                                                // becomes "2024/3/7 9:5:0".
                                                                int year = data[9] + 1980;
                                                                int month = data[10];
                                                                int day = data[11];
                                                                int hour = data[12];
                                                                int minute = data[13];
                                                                int second = data[14];
                                                                long timestamp = DateUtil.fromString(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second).getTime();
                                                                StartTime = timestamp;
                                                                Log.i(TAG, "TimeSpan: " + TimeSpan);

                                                                //获取语言
                                                                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
                                                                {
                                                                    @Override
                                                                    public void onSuccess(byte[] data)
                                                                    {
                                                                        if(data!=null)
                                                                        {
                                                                            if(data[0]==0x00)
                                                                            {
                                                                                Language = "";
                                                                            }
                                                                            else if(data[0]==0x1A)
                                                                            {
                                                                                Language = "";
                                                                            }
                                                                            else
                                                                            {
                                                                                Language = "";
                                                                            }
                                                                        }

                                                                        // The description read starts whether or not the
                                                                        // language reply had data.
                                                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
                                                                        {
                                                                            @Override
                                                                            public void onSuccess(byte[] data)
                                                                            {
                                                                                try
                                                                                {
                                                                                    if(Language.equals(""))
                                                                                    {
                                                                                        try
                                                                                        {
                                                                                            Description = new String(data,"");
                                                                                        }
                                                                                        catch(Exception TempEx)
                                                                                        {
                                                                                        }
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // Decodes with the platform default charset.
                                                                                        Description = new String(data);
                                                                                    }

                                                                                    // In the full chain this is the point where success
                                                                                    // is reported; the earlier steps only ever report
                                                                                    // failure.
                                                                                    if(_DataCallback!=null)
                                                                                    {
                                                                                        _DataCallback.onSetConfig(true);
                                                                                    }
                                                                                }
                                                                                catch (Exception ex)
                                                                                {
                                                                                    Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onSetConfig(false);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int status)
                                                                            {
                                                                                if (_DataCallback != null)
                                                                                    _DataCallback.onSetConfig(false);
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int status)
                                                                    {
                                                                        if (_DataCallback != null)
                                                                            _DataCallback.onSetConfig(false);
                                                                    }
                                                                });

                                                            }
                                                            catch (Exception ex)
                                                            {
                                                                Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onSetConfig(false);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int status)
                                                        {
                                                            if (_DataCallback != null)
                                                                _DataCallback.onSetConfig(false);
                                                        }
                                                    });
                                                    // Prevents falling through to the failure report
                                                    // below once the next command has been started.
                                                    return;
                                                }
                                                catch (Exception ex)
                                                {
                                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                }
                                            }

                                            // Reached when the range reply is not ten bytes or its
                                            // parsing threw.
                                            if (_DataCallback != null)
                                                _DataCallback.onSetConfig(false);
                                        }

                                        @Override
                                        public void onFailure(int status)
                                        {
                                            if (_DataCallback != null)
                                                _DataCallback.onSetConfig(false);
                                        }
                                    });

                                }
                                catch (Exception ex)
                                {
                                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                                    if (_DataCallback != null)
                                        _DataCallback.onSetConfig(false);
                                }
                            }

                            @Override
                            public void onFailure(int status)
                            {
                                if (_DataCallback != null)
                                    _DataCallback.onSetConfig(false);
                            }
                        });
                        // The status read has been started; without this return the failure report
                        // at the end would also fire.
                        return;
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    }
                }

                // Reached when the timezone reply was null or shorter than ten bytes, or when
                // starting the next step threw.
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }
        });
    }

    /**
     * Sends nothing to the device; it takes a snapshot of the fields filled by the last SetConfig
     * and posts it on the main thread as a 13-element string array in a fixed order, with success
     * always true. The record state goes out as its ordinal, booleans as 1 or 0, index 11 is
     * empty, and MKT is empty while it holds -1000.
     */
    @Override
    public void RequestDataInfo()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");
        _MainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                String[] info = new String[]{
                        "" + DataCount,  //总数
                        "" + BeginTime,  //开始时间
                        "" + TimeSpan,  //间隔
                        "" + RecordStatus.ordinal(),  //启动状态
                        "" + DelayTime, //延时时间
                        "" + (RepeatStart ? 1 : 0),  //重复启动
                        TemperatureUnit.toString(),  //温标
                        "" + (StopButton ? 1 : 0),  //按钮停止
                        "" + StartMode,  //启动模式
                        "" + StartTime,  //启动时间
                        (Description != null ? Description : ""),  //备注
                        "",
                        MKT!=-1000 ? MKT + "" : "" //mkt
                };
                if (_DataCallback != null)
                    _DataCallback.onRequestDataInfo(true, info);
            }
        });
    }

    /**
     * Gathers the two alarm groups; it is reset to null at the start of GetAlarm and passed to
     * onGetAlarm only after both groups have been read.
     */
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Reads two 12-byte alarm groups with two commands in a row and reports both in one list
     * through onGetAlarm; a failed command, a reply of any other length or an exception reports
     * false with null.
     */
    @Override
    public void GetAlarm()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");
        TempAlarmList = null;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                try
                {
                    // Each group: byte 0 is 0x1A when the low alarm is on, byte 1 is 0x1A for
                    // alarm type 1, bytes 2-3 the low delay, bytes 4-5 the low limit; bytes 6-11
                    // repeat this for the high alarm. All 16-bit values are little-endian.
                    if (data != null && data.length == 12)
                    {
                        //低温报警
                        boolean l_Enable = data[0] == 0x1A;
                        int l_alarmType = data[1] == 0x1A ? 1 : 0;
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        // Limits are two's complement in tenths, unlike the sign-magnitude MKT and
                        // records: 0xFF38 is 65336, and (65336 - 65536) / 10 gives -20.0, while
                        // 0x00FA gives 25.0.
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        if (l > 32767)
                            l = (l - 65536) / 10;
                        else
                            l = l / 10;
                        //高温报警
                        boolean h_Enable = data[6] == 0x1A;
                        int h_alarmType = data[7] == 0x1A ? 1 : 0;
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        if (h > 32767)
                            h = (h - 65536) / 10;
                        else
                            h = h / 10;

                        if (TempAlarmList == null)
                            TempAlarmList = new ArrayList<>();

                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);
                        Log.i(TAG, A1.toString());

                        //第二组报警设置
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
                        {
                            @Override
                            public void onSuccess(byte[] data)
                            {
                                try
                                {
                                    if (data != null && data.length == 12)
                                    {
                                        //低值报警
                                        boolean l_Enable = data[0] == 0x1A;
                                        int l_alarmType = data[1] == 0x1A ? 1 : 0;
                                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                        if (l > 32767)
                                            l = (l - 65536) / 10;
                                        else
                                            l = l / 10;
                                        //高值报警
                                        boolean h_Enable = data[6] == 0x1A;
                                        int h_alarmType = data[7] == 0x1A ? 1 : 0;
                                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                        if (h > 32767)
                                            h = (h - 65536) / 10;
                                        else
                                            h = h / 10;

                                        if (TempAlarmList == null)
                                            TempAlarmList = new ArrayList<>();

                                        AlarmSetting A2 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                                        TempAlarmList.add(A2);
                                        Log.i(TAG, A2.toString());
                                        // The callback receives the TempAlarmList instance itself,
                                        // which the next GetAlarm replaces with null rather than
                                        // clearing.
                                        if(_DataCallback!=null)
                                        {
                                            _DataCallback.onGetAlarm(true, TempAlarmList, null);
                                        }


                                        return;
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                }
                                if (_DataCallback != null)
                                    _DataCallback.onGetAlarm(false, null, null);
                            }

                            @Override
                            public void onFailure(int status)
                            {
                                if (_DataCallback != null)
                                    _DataCallback.onGetAlarm(false, null, null);
                            }
                        });

                        // Returns once the second command is started, so the failure report below
                        // fires only when the first reply was bad.
                        return;
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, null, null);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, null, null);
            }
        });
    }

    /**
     * 打点信息
     */
    private List<Integer> MarkList = null;

    /**
     * Reads the marked records and reports their record numbers through onGetMark.
     */
    @Override
    public void GetMark()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetMark");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                try
                {
                    MarkList = new ArrayList<>();
                    // The reply is read in 4-byte entries; bytes 0-1 are the record number,
                    // little-endian. Trailing bytes that do not fill an entry are skipped: a
                    // 10-byte reply yields two entries. A null reply throws and is reported as
                    // failure.
                    for (int i = 0; i < data.length && (i + 4) <= data.length; i += 4)
                    {
                        int dId = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[i + 1], data[i]}), 16);
                        // Bytes 2-3 are decoded with the same two's-complement tenths rule as the
                        // alarm limits.
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[i + 3], data[i + 2]}), 16);
                        if (l > 32767)
                            l = (l - 65536) / 10;
                        else
                            l = l / 10;
                        MarkList.add(dId);
                    }
                    if (_DataCallback != null)
                        _DataCallback.onGetMark(true, MarkList);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                    if (_DataCallback != null)
                        _DataCallback.onGetMark(false, null);
                }
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onGetMark(false, null);
            }
        });
    }

    /**
     * 命令：接收
     */
    @Override
    public void Receive(final boolean isOpen)
    {
        if (_BleDevice == null) return;

        Log.i(TAG, "Receive: " + isOpen);
        byte[] bytes = null;
        if (isOpen)
        {
            Buffer.clear();
            bytes = new byte[]{0x6c, 0x01};
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);
        }
        else
        {
            bytes = new byte[]{0x6c, 0x03};
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 0);
        }
        // Cleared before the command so that its reply, which starts with 0x26, reaches CMD
        // instead of the record buffer; buffering starts only after the start command succeeds.
        IsSynchronizing = false;
        ExecutCMD(bytes, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (isOpen)
                {
                    // From here, every notification packet is treated as record data until
                    // something clears the flag.
                    IsSynchronizing = true;
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // dt marks the last time the queue grew; the loop ends when it has not
                            // grown for 5000 ms. If packets stop at 12 s, OnReceived runs at about
                            // 17 s. A Receive(false) in the meantime clears the flag, so the loop
                            // exits early and OnReceived parses what has arrived.
                            long dt = new Date().getTime();
                            int lastSize = 0;
                            // 5 秒内没有新数据即视为接收结束
                            while (IsSynchronizing)
                            {
                                try
                                {
                                    if (new Date().getTime() - dt <= 5000)
                                    {
                                        if (Buffer.size() > lastSize)
                                            dt = new Date().getTime();
                                        lastSize = Buffer.size();
                                        Thread.sleep(100);
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                            }

                            // Parsing is started from the main thread, where OnReceived clears
                            // Data before its own worker takes over.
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

                if (_DataCallback != null)
                    _DataCallback.onReceive(true, isOpen);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onReceive(false, isOpen);
            }
        });
    }

    /**
     * 设置密码
     * @param level        密码等级（1 或 2）
     * @param password     密码
     */
    @Override
    public void SetPassword(int level, String password)
    {
        // Sends a 7-byte payload: byte 0 is 0x0A for level 1, 0x1A for level 2 and 0 for any other
        // level; bytes 1-6 are the digits encoded as in Unlock, so "654321" gives {6,5,4,3,2,1}.
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");

        byte[] bytes = new byte[7];
        if (level > 0)
        {
            if (level == 1)
            {
                bytes[0] = 0x0A;
            }
            else if (level == 2)
            {
                bytes[0] = 0x1A;
            }
        }

        // Length is the only check here, unlike the six-digit pattern in Unlock; a null or
        // wrong-length password leaves bytes 1-6 zero and the command is still sent.
        if (password != null && password.length() == 6)
        {
            String hexPassword = "0" + password.substring(0, 1) + "0" + password.substring(1, 2) + "0" + password.substring(2, 3) + "0" + password.substring(3, 4) + "0" + password.substring(4, 5) + "0" + password.substring(5, 6);
            byte[] d = HexUtil.hexStringToBytes(hexPassword);
            bytes[1] = d[0];
            bytes[2] = d[1];
            bytes[3] = d[2];
            bytes[4] = d[3];
            bytes[5] = d[4];
            bytes[6] = d[5];
        }

        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                // The reply content is not examined; any OK status counts as success.
                if (_DataCallback != null)
                    _DataCallback.onPassword(true);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onPassword(false);
            }
        });
    }

    /**
     * 设置飞行模式
     */
    @Override
    public void SetFligthMode()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetFligthMode");

        // Sends the single payload byte 0x00; the outcome is reported only as a flag through
        // onFligthMode.
        ExecutCMD(new byte[]{}, new byte[]{0x00}, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                    _DataCallback.onFligthMode(true);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onFligthMode(false);
            }
        });
    }

    /**
     * 启动
     */
    @Override
    public void SetStart()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");

        // Parameterless command; an OK status is reported as onStart(true) without reading the
        // reply.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                    _DataCallback.onStart(true);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onStart(false);
            }
        });
    }

    /**
     * 停止
     */
    @Override
    public void SetStop()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStop");

        // Parameterless command; an OK status is reported as onStop(true) without reading the
        // reply.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                    _DataCallback.onStop(true);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onStop(false);
            }
        });
    }

    @Override
    public void SetMark()
    {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetMark");

        // Parameterless command; the marks it creates can be read back with GetMark.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] data)
            {
                if (_DataCallback != null)
                    _DataCallback.onMark(true);
            }

            @Override
            public void onFailure(int status)
            {
                if (_DataCallback != null)
                    _DataCallback.onMark(false);
            }
        });
    }

    @Override
    public void ClearFlash()
    {
    }

    /**
     * Ends buffering and turns the queued records into LoggingData. It needs records and the
     * BeginTime and TimeSpan from SetConfig; if any of these is zero it reports onData(null) at
     * once.
     */
    protected void OnReceived()
    {
        IsSynchronizing = false;
        if (Buffer.size() == 0 || BeginTime == 0 || TimeSpan == 0)
        {
            if (_DataCallback != null)
                _DataCallback.onData(null);
            return;
        }

        // Cleared on the calling thread before the worker starts, so the list is empty while
        // parsing runs.
        Data.clear();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Records are numbered from 1 and timestamped from BeginTime in steps of
                    // TimeSpan seconds: with TimeSpan 60, record 3 gets BeginTime + 120000 ms. The
                    // step happens for each non-null result, and LoggingDataAnalysis returns a new
                    // object each time, so every record advances the clock.
                    long beginTime = BeginTime;
                    final long timeSpan = TimeSpan * 1000;
                    long deviceTime = beginTime;
                    int i = 0;
                    while (Buffer.size() > 0)
                    {
                        byte[] bytes = Buffer.remove();
                        LoggingData data = LoggingDataAnalysis(i + 1, deviceTime, bytes);
                        if (data != null)
                        {
                            Data.add(data);
                            deviceTime += timeSpan;
                        }
                        i++;
                    }

                    // The filled list is handed over on the main thread after 100 ms; if parsing
                    // throws, the exception is only logged and onData is not called.
                    _MainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_DataCallback != null)
                                _DataCallback.onData(Data);
                        }
                    },100);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    /**
     * Holds a leftover odd byte from the previous packet so that records split across packets are
     * rejoined.
     */
    private byte[] BufferTemp = null;
    /**
     * Called for each packet during a download; it prepends any leftover, cuts the result into
     * two-byte records, keeps an odd trailing byte, and reports progress. A 5-byte packet gives
     * two records plus one byte kept; a following 3-byte packet is merged to 4 bytes and gives two
     * more.
     */
    private void AddQueue(byte[]  bytes)
    {
        synchronized (this)
        {
            try
            {
                if (BufferTemp != null)
                {
                    bytes = BytesUtil.MergeTowBytes(BufferTemp, bytes);
                    BufferTemp = null;
                }
                int i = 0;
                for (i = 0; i + 2 <= bytes.length; i += 2)
                {
                    Buffer.add(BytesUtil.CloneRange(bytes, i, 2));
                }
                if (i < bytes.length)
                {
                    BufferTemp = BytesUtil.CloneRange(bytes, i, (bytes.length - i));
                }

                // Progress is queue size over DataCount as a percentage, capped at 100: 50 of 200
                // gives 25. With DataCount 0 the float division gives infinity, which is capped to
                // 100, or NaN, which casts to 0.
                int progress = (int) (((float) Buffer.size() / DataCount) * 100);
                if (progress > 100)
                    progress = 100;

                OnProgress(progress);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * 上次进度刷新时间
     */
    private Date _ProgressRefreshTime = new Date();

    /**
     * 下载进度变化时回调
     *
     * @param progress
     */
    protected void OnProgress(int progress)
    {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        //限制回调频次：进度100%时，或者距上次回调超过100毫秒
        if (progress == 100 || t > 100)
        {
            if (_DataCallback != null)
                _DataCallback.onProgress(progress);
            _ProgressRefreshTime = now;
        }
    }

    /**
     * 记录数据解析
     * @param i
     * @param deviceTime
     * @param bytes
     * @return
     */
    public LoggingData LoggingDataAnalysis(int i, long deviceTime, byte[] bytes)
    {
        double temperature = -1000;  //温度
        double humidity = -1000;  //湿度

        try
        {
            String data = HexUtil.formatBinaryString(new byte[]{bytes[1], bytes[0]}).toUpperCase();
            //最高位为符号位，其余为温度值的10倍
            if(!HexUtil.formatHexString(new byte[]{bytes[1], bytes[0]}).substring(0,2).toUpperCase().equals(""))
            {
                //温度存在
                if (data.substring(0, 1).equals("1"))
                    temperature = Integer.parseInt("0" + data.substring(1), 2)/10.0 * -1;
                else
                    temperature = Integer.parseInt("0" + data.substring(1), 2) / 10.0;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }

        return new LoggingData(i, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
    }
}
