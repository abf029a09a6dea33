/*
 * Drives the settings exchange with one Bluetooth LE data logger through BleManager. Initialize
 * stores the device and an IConfigCallback, Notify subscribes to the read characteristic, and
 * every setting call goes through ExecutCMD. ExecutCMD wraps a frame in a Command and keeps it in
 * CMD, then writes it, and a worker thread waits up to 5 seconds for the command to leave
 * Executing before the outcome is posted to the main thread. Incoming frames whose first byte is
 * 0x26 are passed to whatever Command CMD holds, so commands must run one after another, and
 * multi-step operations start each next write inside the previous step's onSuccess. Each Get/Set
 * method packs or unpacks little-endian fields and reports through the matching _ConfigCallback
 * method.
 */
package com.obvania.devices.u02b;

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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.u02b.Command.Command;
import com.obvania.devices.u02b.Command.CommandCallBack;
import com.obvania.devices.u02b.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * _BleDevice and _ConfigCallback come from ConfigManagerBase. Every Get/Set method here that sends
 * a command returns early, without any callback, while _BleDevice is null.
 */
public class ConfigManager extends ConfigManagerBase {
//region 變數宣告與初始化

    public final String TAG = "ConfigManager";

    /**
     * Service identifier passed to BleManager for both the notify subscription and every write; TX
     * and RX name the characteristics used within it for writing and for receiving.
     */
    public final String CONFIG_SERVICE = "";
    //用來寫入
    public final String TX = "";
    //用來讀取
    public final String RX = "";

    /**
     * Bound to the main looper, so every CommandCallBack issued by ExecutCMD runs on the main
     * thread, whatever thread the BLE callbacks or the wait loop run on.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * The command currently awaiting a reply. It is written on the calling thread and read from
     * the notify callback and the wait thread, hence volatile. Each ExecutCMD overwrites it, so a
     * reply arriving after a newer command has started is handed to the newer one.
     */
    private volatile Command CMD = null;

    //設備編號
    public String ID = null;
    //是否鎖定
    public boolean IsLock = true;
    public String Password = "";
//endregion

    //region 初始化
    /**
     * 初始化
     *
     * @param device   設備
     * @param callback IConfigCallback
     */
    @Override
    public void Initialize(Object device, IConfigCallback callback) {
        // Both arguments are required, and device must be a BleDevice because the cast below
        // throws ClassCastException otherwise. Call this before Notify or any command method,
        // since they all read _BleDevice and _ConfigCallback.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        this._BleDevice = (BleDevice) device;
        this._ConfigCallback = callback;

    }
    //endregion

    //判斷否是連接中
    public boolean IsCnnected() {

        // Reports false without asking BleManager when no device has been set by Initialize.
        if (this._BleDevice == null)
            return false;
        else
            return BleManager.getInstance().isConnected(this._BleDevice);

    }


    //region Notify

    @Override
    public void Notify() {

        // Replies to ExecutCMD reach their Command only through this subscription, so it should be
        // active before commands are sent. The subscription result is reported through
        // onNotify(true) or onNotify(false).
        if (_BleDevice == null) return;

        Log.i(TAG, "Notify");
        BleManager.getInstance().notify(
                _BleDevice,
                CONFIG_SERVICE,
                RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: ");
                        if (_ConfigCallback != null)
                            _ConfigCallback.onNotify(true);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());

                        if (_ConfigCallback != null)
                            _ConfigCallback.onNotify(false);

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                        //這邊把監聽到的東西取出比對是否是可以對應上面的命令 如果是則將對應一個command指令操作

                        synchronized (this) {

                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Only non-empty frames starting with 0x26 are treated as command
                            // replies. Any other frame, or a reply arriving before any command has
                            // been issued, is logged and dropped.
                            if (data != null && data.length > 0 && data[0] == 0x26) {

                                if (CMD != null) {

                                    // The frame goes to the same Command object whose Status the
                                    // ExecutCMD wait loop polls.
                                    CMD.Revice(data);

                                }

                            }

                        }

                    }
                });
    }
    //endregion

    //region 執行命令
    public void ExecutCMD(byte[] cmd, byte[] data, long delay, CommandCallBack callBack) {
        // Sends one command and later calls callBack exactly once on the main thread: onSuccess
        // with ResponseData when Status ends as OK, otherwise onFailure with Response. delay sets
        // the pause before that callback, defaulting to 200 ms when zero or negative. A null cmd
        // returns at once, and the callback is then never called.
        if (cmd == null) return;

        // CMD is assigned before the write, so a reply that arrives quickly is routed to this
        // command rather than to the previous one.
        final Command command = CMD = new Command(cmd, data);
        byte[] bytes = command.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(bytes));
        // Marked Executing before writing so the wait loop below does not stop at once.
        // onWriteFailure moves it to Error, which ends the wait early.
        command.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                _BleDevice,
                CONFIG_SERVICE,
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
                        command.Status = CommandStatus.Error;
                    }
                });

        // Timeout reference taken after the write is queued; the wait thread measures its 5000 ms
        // from this moment.
        final long start = (new Date()).getTime();
        // Polling runs on its own thread so the caller, often the main thread or a previous
        // command's callback, is not blocked for up to 5 seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //等待命令回應，最多5秒
                while (true) {
                    try {

                        // After 5000 ms the loop stops even if Status is still Executing. That
                        // status is not OK, so the caller gets onFailure. With the default 200 ms
                        // post delay, a command that never gets a reply reports failure after
                        // roughly 5.2 seconds.
                        if (((new Date()).getTime() - start) > 5000)
                            break;

                        // Checks every 10 ms, and any status other than Executing ends the wait.
                        // An interruption of sleep is caught, and the loop simply continues.
                        if (command.Status != CommandStatus.Executing)
                            break;
                        else
                            Thread.sleep(10);

                    } catch (Exception ex) {
                    }
                }

                // The post delay applies even after a fast reply, so callBack never runs sooner
                // than this delay: 200 ms by default, or 500 ms as SetSaveChanged requests.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (callBack != null) {

                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));

                            // Only CommandStatus.OK counts as success. Error, a timed-out
                            // Executing or any other status goes to onFailure with
                            // command.Response.
                            if (command.Status == CommandStatus.OK)
                                callBack.onSuccess(command.ResponseData);
                            else callBack.onFailure(command.Response);
                        }

                    }
                }, delay > 0 ? delay : 200);

            }
        }).start();
    }
    //endregion

    //region 登入校驗

    @Override
    public void Unlock(String password) {
    }
    //endregion

    //region 讀取設備基本訊息
    @Override
    public void GetDeviceInfo() {
    }
    //endregion

    //region 設定訪問密碼
    @Override
    public void SetPassword(int type, String password) {
    }
    //endregion

    //region 設備名稱設定
    @Override
    public void SetDeviceName(String name) {
    }
    //endregion

    //region 設備時間設定

    @Override
    public void SetDateTime(int timezone, boolean dst, int datetimeFormat, long deviceDateTime) {
        // Writes the clock in two commands: first the 4-byte UNIX time, then, only if that
        // succeeds, the 10-byte timezone block. onSetDateTime(true) is reported only after both
        // succeed, and a failure at either step reports false and skips the rest. timezone is
        // taken as a count of minutes.
        if (_BleDevice == null) return;

        //UNIX時間(秒)，低位在前
        byte[] bytes = new byte[4];
        // deviceDateTime is in milliseconds, and integer division drops the sub-second part. The
        // seconds are then split low byte first, so 0x12345678 seconds is sent as 78 56 34 12.
        int timestamp_sec = (int) (deviceDateTime / 1000);
        bytes[0] = (byte) (timestamp_sec & 0xff);
        bytes[1] = (byte) ((timestamp_sec >> 8) & 0xff);
        bytes[2] = (byte) ((timestamp_sec >> 16) & 0xff);
        bytes[3] = (byte) ((timestamp_sec >> 24) & 0xff);


        Log.i(TAG, "SetDateTime:" + timezone + " " + dst + " " + datetimeFormat + " " + deviceDateTime + " bytes:" + HexUtil.formatHexString(bytes));

        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                //時區(時) + 時區(分) + Dst + 時間格式
                //Dst 0 是未啟用，1 是啟用
                //Format 0x1a => 1, 0x01 => 2

                byte[] bytes = new byte[10];

                // Java division truncates toward zero, so hour and minute keep the offset's sign:
                // 330 gives 5 and 30, while -210 gives -3 and -30. The minute byte is written as
                // its absolute value, 30, and the sign travels in the hour byte, where -3 is
                // stored as 0xFD.
                int timezone_Hour = (int) (timezone / 60);
                int timezone_min = timezone - (timezone_Hour * 60);

                bytes[0] = (byte) timezone_Hour;
                bytes[1] = (byte) Math.abs(timezone_min);
                // bytes[2] stays 0 unless dst is set, and every byte after index 3 stays zero.
                if (dst)
                    bytes[2] = 0x01;


                // datetimeFormat 1 maps to 0x1a and 2 maps to 0x01; any other value leaves 0x00.
                bytes[3] = 0x00;
                if (datetimeFormat == 1)
                    bytes[3] = 0x1a;
                else if (datetimeFormat == 2)
                    bytes[3] = 0x01;

                // Started inside the first command's onSuccess so the second frame goes out only
                // after the first has finished. Sending both at once would replace CMD before the
                // first reply arrived.
                ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        //回傳成功
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDateTime(true);
                    }

                    @Override
                    public void onFailure(int status) {
                        //回傳失敗
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDateTime(false);
                    }
                });
            }
            @Override
            public void onFailure(int status) {
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(false);
            }

        });
    }
    //endregion

    //region 取得設備時間

    private int Timezone = 0;
    /**
     * Timezone, Dst, DateTimeFormat and DeviceDateTime collect results across GetDateTime's two
     * chained commands. They are reset at the start of each call and read when onGetDateTime is
     * reported.
     */
    private boolean Dst = false;
    private int DateTimeFormat = 0;
    private long DeviceDateTime = 0;

    /**
     * Reads the clock with two chained commands: the first returns the timezone block, the second
     * the UNIX time. The second is issued even when the first reply is short or fails to parse,
     * and the timezone fields then keep their reset values. The success flag given to
     * onGetDateTime reflects only the time reply.
     */
    @Override
    public void GetDateTime() {
        if (_BleDevice == null) return;

        Log.i(TAG, "GetDateTime");
        Timezone = 0;
        Dst = false;
        DateTimeFormat = 0;
        DeviceDateTime = 0;

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                boolean isOK = false;
                //回傳為時區(時) + 時區(分) + Dst + 時間格式
                try {
                    // Replies shorter than 10 bytes are ignored here, leaving Timezone, Dst and
                    // DateTimeFormat at zero or false.
                    if (data != null && data.length >= 10) {

                        //Dst 0 是未啟用，1 是啟用
                        //Format 0x1a => 1, 0x01 => 2

                        int TimezoneHour = data[0] * 60;
                        // Rebuilds the offset in minutes, with the hour's sign deciding whether
                        // the minute byte is added or subtracted. 0xFD and 30 give -180 - 30 =
                        // -210, and 5 and 30 give 330, matching SetDateTime's encoding for those
                        // examples.
                        if (TimezoneHour > 0)
                            Timezone = TimezoneHour + data[1];
                        else
                            Timezone = TimezoneHour + (data[1] * -1);

                        if (data[2] == 1) Dst = true;

                        DateTimeFormat = 0;
                        // 0x1a maps back to format 1 and 0x01 maps back to format 2; any other
                        // byte gives 0.
                        if (data[3] == 0x1a) DateTimeFormat = 1;
                        else if (data[3] == 0x01) DateTimeFormat = 2;
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                }

                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean isOK = false;

                        //回傳為UNIX時間(秒)，低位在前
                        try {
                            if (data != null && data.length >= 4) {
                                // Reverses the low-byte-first order into a big-endian hex string
                                // and parses it as a long, so a set top bit stays positive. For
                                // example, 78 56 34 12 becomes 0x12345678 = 305419896 seconds,
                                // which is then multiplied by 1000 into milliseconds.
                                long timestamp = Long.parseLong(HexUtil.formatHexString(new byte[]{data[3], data[2], data[1], data[0]}), 16) * 1000;
                                DeviceDateTime = timestamp;
                                isOK = true;
                                Log.i(TAG, " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                        }

                        // Reported whether or not parsing succeeded. isOK is false for a short
                        // reply or a parse error, while the timezone values from the first step
                        // are still passed along.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetDateTime(isOK, Timezone, Dst, DateTimeFormat, DeviceDateTime);
                    }

                    @Override
                    public void onFailure(int status) {
                        //回傳失敗
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                    }
                });

            }

            // A failed first command ends the read here without sending the second command.
            @Override
            public void onFailure(int status) {
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
            }
        });

    }
    //endregion

    //region 設備藍芽廣播設定
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {
    }
    //endregion

    //region 讀取設備藍芽廣播設定
    @Override
    public void GetBroadcastSetting() {
    }
    //endregion

    //region 設置設備記錄設定

    @Override
    public void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int tempUnit, boolean stopButtonLock, int startMode, long startTime) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetLogSetting");

        // startDelay is divided by 60, and only the low 8 bits of the result go into byte 4. 600
        // becomes 10, which GetLogSetting multiplies back to 600; results above 255 wrap around.
        byte[] bytes = new byte[15];

        //記錄間隔，低位在前
        byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) logInterval), 4));
        // The interval is turned into four hex digits, which give a big-endian pair, and the pair
        // is swapped into low-byte-first order. 300 is 0x012c, so bytes 0 and 1 become 0x2c and
        // 0x01.
        bytes[0] = temp[1];
        bytes[1] = temp[0];

        //延遲啟動(分)
        bytes[4] = (byte) ((int) ((startDelay / 60) & 0xff));
        // tempUnit is cast straight into byte 6, the same byte GetLogSetting reads back as
        // TemperatureUnit.
        bytes[6] = (byte) tempUnit;

        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(true);
            }

            @Override
            public void onFailure(int status) {

                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(false);
            }
        });
    }
    //endregion

    //region 取得設備記錄設定

    private long Interval = 0;
    /**
     * These fields hold the values passed to onGetLogSetting. GetLogSetting fills Interval,
     * DelayTime and TemperatureUnit from the reply, and the others are passed as they stand.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private boolean FullCoverage = false;
    private int TemperatureUnit = 0;
    private int StartMode = 0;
    private long StartTime = 0;
    private boolean StopButton = false;

    /**
     * Reads the settings frame and decodes the same byte positions SetLogSetting writes. A null
     * reply, or one too short for index 6, throws inside the try and is reported as failure with
     * StartMode -1, the same values as a failed command.
     */
    @Override
    public void GetLogSetting() {
        if (_BleDevice == null) return;

        Log.i(TAG, "GetLogSetting");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                // Interval joins bytes 1 and 0 as big-endian hex, undoing the swap in
                // SetLogSetting: 2c 01 gives 012c = 300. DelayTime turns the unsigned minute byte
                // back into seconds, and TemperatureUnit takes byte 6 as a signed value.
                try {
                    //記錄間隔，低位在前
                    Interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                    //延遲啟動(分)
                    DelayTime = (data[4] & (0xff)) * 60;
                    //TemperatureUnit
                    TemperatureUnit = data[6];

                    //回傳成功
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetLogSetting(true, Interval, DelayTime, RepeatStart, FullCoverage, TemperatureUnit, StopButton, StartMode, StartTime);

                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                }
            }
            @Override
            public void onFailure(int status) {
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
            }
        });

    }
    //endregion

    //region 設置PDF設定
    @Override
    public void SetPDFSetting(String language, boolean showDataList, String description) {
        // Writes the description as UTF-8 in 15-byte chunks, one command per chunk, each sent only
        // after the previous one succeeds. If the description cannot be encoded, as when a null
        // string makes getBytes throw, success is reported without any write.
        if (_BleDevice == null) return;

        Log.i(TAG, "SetPDFSetting");
        byte[] des = null;
        try {
            des = description.getBytes("UTF-8");
        } catch (Exception ex) {

        }
        if (des == null) {
            //回傳成功
            if (_ConfigCallback != null)
                _ConfigCallback.onSetPDFSetting(true);
            return;
        }

        //每15個位元組一組，不足補0，至少8組
        List<byte[]> list = new ArrayList<>();
        // Splits des into 15-byte chunks and zero-pads the last one. A 20-byte description gives
        // bytes 0-14, then bytes 15-19 followed by 10 zeros. An exact multiple of 15 ends with an
        // unpadded chunk, and an empty description adds nothing here.
        for (int i = 0; i < des.length; i += 15) {
            if ((i + 15) > des.length) {
                // The pad is whatever the last chunk lacks to reach 15 bytes: with 20 bytes and i
                // = 15, it is 15 - 5 = 10.
                byte[] nullbytes = new byte[15 - (des.length - (i))];
                list.add(BytesUtil.Merge(BytesUtil.CloneRange(des, i, des.length - i), nullbytes));
                break;
            } else if ((i + 15) == des.length) {
                list.add(BytesUtil.CloneRange(des, i, des.length - i));
                break;
            } else {
                list.add(BytesUtil.CloneRange(des, i, 15));
            }
        }

        // Fills the list up to at least 8 chunks with all-zero ones. The 20-byte example ends with
        // 2 data chunks and 6 zero chunks, and an empty description becomes 8 zero chunks.
        int len = 8 - list.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                byte[] nullbytes = new byte[15];
                list.add(nullbytes);
            }
        }

        final List<byte[]> byteList = list;

        // The list always holds at least 8 chunks, so this check and each size check below pass
        // and eight writes are made in order. Chunks past index 7, which come from descriptions
        // over 120 bytes, are not sent.
        if (byteList.size() > 0) {
            Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
            // Each level writes one chunk and nests the next write in its onSuccess, keeping a
            // single outstanding command in CMD. A failure at any level reports
            // onSetPDFSetting(false) and stops the chain.
            ExecutCMD(new byte[]{}, byteList.get(0), 0, new CommandCallBack() {
                @Override
                public void onSuccess(byte[] data) {
                    if (byteList.size() > 1) {
                        Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(byteList.get(1)));
                        ExecutCMD(new byte[]{}, byteList.get(1), 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (byteList.size() > 2) {
                                    Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(byteList.get(2)));
                                    ExecutCMD(new byte[]{}, byteList.get(2), 0, new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            if (byteList.size() > 3) {
                                                Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(byteList.get(3)));
                                                ExecutCMD(new byte[]{}, byteList.get(3), 0, new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        if (byteList.size() > 4) {
                                                            Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(byteList.get(4)));
                                                            ExecutCMD(new byte[]{}, byteList.get(4), 0, new CommandCallBack() {
                                                                @Override
                                                                public void onSuccess(byte[] data) {
                                                                    if (byteList.size() > 5) {
                                                                        Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(byteList.get(5)));
                                                                        ExecutCMD(new byte[]{}, byteList.get(5), 0, new CommandCallBack() {
                                                                            @Override
                                                                            public void onSuccess(byte[] data) {
                                                                                if (byteList.size() > 6) {
                                                                                    Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                    ExecutCMD(new byte[]{}, byteList.get(6), 0, new CommandCallBack() {
                                                                                        @Override
                                                                                        public void onSuccess(byte[] data) {
                                                                                            if (byteList.size() > 7) {
                                                                                                Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                // The eighth chunk; its successful reply completes
                                                                                                // the chain with onSetPDFSetting(true).
                                                                                                ExecutCMD(new byte[]{}, byteList.get(7), 0, new CommandCallBack() {
                                                                                                    @Override
                                                                                                    public void onSuccess(byte[] data) {
                                                                                                        //回傳成功
                                                                                                        if (_ConfigCallback != null)
                                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onFailure(int status) {
                                                                                                        //回傳失敗
                                                                                                        if (_ConfigCallback != null)
                                                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                //回傳成功
                                                                                                if (_ConfigCallback != null)
                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(int status) {
                                                                                            //回傳失敗
                                                                                            if (_ConfigCallback != null)
                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    //回傳成功
                                                                                    if (_ConfigCallback != null)
                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int status) {
                                                                                //回傳失敗
                                                                                if (_ConfigCallback != null)
                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                            }
                                                                        });
                                                                    } else {
                                                                        //回傳成功
                                                                        if (_ConfigCallback != null)
                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int status) {
                                                                    //回傳失敗
                                                                    if (_ConfigCallback != null)
                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                }
                                                            });
                                                        } else {
                                                            //回傳成功
                                                            if (_ConfigCallback != null)
                                                                _ConfigCallback.onSetPDFSetting(true);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int status) {
                                                        //回傳失敗
                                                        if (_ConfigCallback != null)
                                                            _ConfigCallback.onSetPDFSetting(false);
                                                    }
                                                });
                                            } else {
                                                //回傳成功
                                                if (_ConfigCallback != null)
                                                    _ConfigCallback.onSetPDFSetting(true);
                                            }
                                        }

                                        @Override
                                        public void onFailure(int status) {
                                            //回傳失敗
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onSetPDFSetting(false);
                                        }
                                    });
                                } else {
                                    //回傳成功
                                    if (_ConfigCallback != null)
                                        _ConfigCallback.onSetPDFSetting(true);
                                }
                            }

                            @Override
                            public void onFailure(int status) {
                                //回傳失敗
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onSetPDFSetting(false);
                            }
                        });
                    } else {
                        //回傳成功
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetPDFSetting(true);
                    }
                }

                @Override
                public void onFailure(int status) {
                    //回傳失敗
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetPDFSetting(false);
                }
            });
        } else {
            //回傳成功
            if (_ConfigCallback != null)
                _ConfigCallback.onSetPDFSetting(true);
        }
    }
    //endregion

    //region 獲取PDF設定

    private String Language = "";

    private boolean IsShowData = true;
    private String Description = null;

    /**
     * Reads the description with one command and reports it along with Language and IsShowData,
     * which this method only resets. A null reply still reports success, with a null Description.
     */
    @Override
    public void GetPDFSetting() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetPDFSetting");

        Language = "";
        IsShowData = true;
        Description = null;


        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                if (data != null) {

                    // Language was reset to empty above, so the reply is decoded as UTF-8 and
                    // trimmed. trim removes characters up to U+0020, which strips the zero bytes
                    // that pad SetPDFSetting's chunks.
                    if (Language.equals("")) {
                        try {
                            Description = new String(data, "UTF-8").trim();
                        } catch (Exception ex) {

                        }
                    } else {
                        Description = new String(data);
                    }

                }

                Log.i("ConfigManager", "Description:" + Description);
                //回傳成功
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);


            }
            @Override
            public void onFailure(int status) {
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
            }
        });
    }
    //endregion

    //region 設置告警設定
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList) {
        // Encodes the first temperature alarm entry into a 12-byte frame and sends it in one
        // command. A null or empty list is replaced by a single default AlarmSetting, so a frame
        // is still sent.
        if (_BleDevice == null) return;

        Log.i(TAG, "SetAlarm");

        if (tempAlarmList == null || tempAlarmList.isEmpty()) {
            tempAlarmList = new ArrayList<>();
            tempAlarmList.add(new AlarmSetting());
        }

        byte[] tempA1 = GetAlarmWriteBytes(tempAlarmList.get(0));
        Log.i(TAG, "SetTempAlarm A1 => " + HexUtil.formatHexString(tempA1));

        ExecutCMD(new byte[]{}, tempA1, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                //回傳成功
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(true);
            }
            @Override
            public void onFailure(int status) {
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(false);
            }
        });
    }
    //endregion

    //region 獲取告警設定
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Reads one 12-byte temperature alarm frame and reports it as a single-entry list. The second
     * list argument to onGetAlarm is always null here.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;


        Log.i(TAG, "GetAlarm");

        TempAlarmList = null;

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                // Any length other than exactly 12 skips decoding and falls through to the failure
                // report below. The two halves mirror what GetAlarmWriteBytes writes.
                try {
                    //回傳為12個位元組：低溫6個 + 高溫6個
                    //Status + AlarmType + Delay(2, 低位在前) + Limit(2, 低位在前, x10)
                    if (data != null && data.length == 12) {

                        //低溫

                        //Status  0x1a 為啟用
                        boolean l_Enable = false;
                        // Only 0x1a counts as enabled, and any other status byte means disabled.
                        // The same rule turns the type byte into 1 or 0.
                        if (data[0] == 0x1a) l_Enable = true;
                        //AlarmType
                        int l_alarmType = data[1] == 0x1a ? 1 : 0;
                        //Delay
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        //Limit
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // The limit is a 16-bit two's-complement value in tenths. 9c ff reads as
                        // 65436, which is above 32767, so it becomes (65436 - 65536) / 10 = -10.0,
                        // while fa 00 reads as 250 and gives 25.0.
                        if (l > 32767) {
                            l = (l - 65536.0) / 10;
                        } else
                            l = l / 10;

                        //高溫

                        //Status  0x1a 為啟用
                        boolean h_Enable = false;
                        // The high half at bytes 6-11 is decoded like the low half. Its delay is
                        // read unsigned from low-byte-first order, so 2c 01 gives 300.
                        if (data[6] == 0x1a) h_Enable = true;
                        //AlarmType
                        int h_alarmType = data[7] == 0x1a ? 1 : 0;
                        //Delay
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        //Limit
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        if (h > 32767) {
                            h = (h - 65536.0) / 10;
                        } else
                            h = h / 10;

                        if (TempAlarmList == null)
                            TempAlarmList = new ArrayList<>();

                        // Both halves go into one AlarmSetting in the order low enable, low limit,
                        // high enable, high limit, then type and delay for low and for high.
                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);
                        Log.i(TAG, "TempAlarmList A1: " + A1.toString());


                        //回傳成功
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetAlarm(true, TempAlarmList, null);
                        // Returning here keeps the failure report below from following a success.
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }

                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetAlarm(false, null, null);
            }
            @Override
            public void onFailure(int status) {
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetAlarm(false, null, null);
            }
        });
    }
    //endregion

    //region DFU升級
    @Override
    public void StartDfu() {

        // Sends a single command and reports the outcome via onStartDfu, logging the response
        // bytes on success.
        if (_BleDevice == null) return;

        Log.i(TAG, "Start");

        ExecutCMD(new byte[]{}, new byte[]{}, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                //回傳成功
                if (_ConfigCallback != null)
                    _ConfigCallback.onStartDfu(true);

            }

            @Override
            public void onFailure(int status) {

                Log.i(TAG, "onFailure: " + status);
                //回傳失敗
                if (_ConfigCallback != null)
                    _ConfigCallback.onStartDfu(false);
            }
        });
    }
    //endregion

    //region 儲存變更

    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {

        // Sends one command with no data and asks ExecutCMD to wait 500 ms instead of 200 ms
        // before reporting through onSetSaveChanged.
        if (_BleDevice == null) return;

        Log.i(TAG, "SetSaveChanged");
        ExecutCMD(new byte[]{}, null, 500, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                if (_ConfigCallback != null)
                    _ConfigCallback.onSetSaveChanged(true);

            }

            @Override
            public void onFailure(int status) {

                if (_ConfigCallback != null)
                    _ConfigCallback.onSetSaveChanged(false);
            }
        });

    }
    //endregion

    //region method
    private byte[] GetAlarmWriteBytes(AlarmSetting alarmSetting) {
        // Builds the 12-byte alarm frame that GetAlarm decodes: bytes 0-5 for the low alarm and
        // 6-11 for the high alarm, each holding status, type, delay and limit. A disabled half
        // stays all zeros. On an exception, such as a null alarmSetting, the error is logged and
        // the frame is returned as filled so far rather than null.
        byte[] bytes = null;
        try {
            bytes = new byte[12];
            if (alarmSetting.getL_Enable()) {
                // 0x1a marks the half enabled. The type byte is 0x1a only for alarm type 1 and 0
                // otherwise.
                bytes[0] = 0x1a;
                if (alarmSetting.getL_AlarmType() == 1)
                    bytes[1] = 0x1a;

                // The delay is written low byte first, as in SetLogSetting, so 300 becomes 2c 01.
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getL_DelayTime()), 4));
                bytes[2] = temp[1];
                bytes[3] = temp[0];

                // The limit is scaled to tenths, truncated toward zero, and masked to 16 bits so
                // negatives become two's complement. -10.0 gives -100, masked to 0xff9c and
                // written as 9c ff; 25.0 gives 250, written as fa 00.
                int l = (int) (alarmSetting.getL() * 10);
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(l & 0xffff), 4));
                bytes[4] = temp[1];
                bytes[5] = temp[0];
            }

            if (alarmSetting.getH_Enable()) {
                bytes[6] = 0x1a;
                if (alarmSetting.getH_AlarmType() == 1)
                    bytes[7] = 0x1a;

                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getH_DelayTime()), 4));
                bytes[8] = temp[1];
                bytes[9] = temp[0];

                // The high limit uses the same encoding, stored in bytes 10 and 11.
                int h = (int) (alarmSetting.getH() * 10);
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(h & 0xffff), 4));
                bytes[10] = temp[1];
                bytes[11] = temp[0];
            }
        } catch (Exception ex) {
            Log.e(TAG, "GetAlarmWriteBytes:" + ex.getMessage());
        }

        return bytes;
    }
    //endregion


}
