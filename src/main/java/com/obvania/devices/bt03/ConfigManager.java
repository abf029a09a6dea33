/*
 * Drives one Bluetooth LE device over a single GATT service: each setter packs its arguments into
 * a parameter byte array, and each getter decodes the bytes the device sends back. Every exchange
 * goes through ExecutCMD, which writes the command to the TX characteristic, waits for the pending
 * Command to leave the Executing state or for five seconds to pass, and then calls the caller's
 * CommandCallBack on the main thread. Replies arrive only after Notify has subscribed to RX, and
 * each reply is handed to whichever Command is stored in CMD at that moment. Multi-step operations
 * chain the next ExecutCMD from the previous step's onSuccess so that only one command is pending
 * at a time. Results reach the app through the IConfigCallback given to Initialize.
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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.bt03.Command.Command;
import com.obvania.devices.bt03.Command.CommandCallBack;
import com.obvania.devices.bt03.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Device-specific manager that carries out the ConfigManagerBase operations with command/response
 * exchanges and reports every outcome through _ConfigCallback.
 */
public class ConfigManager extends ConfigManagerBase {

    public final String TAG = "ConfigManager";
    //GATT Profile
    public final String CONFIG_SERVICE = "";
    /**
     * Characteristic that command frames are written to by ExecutCMD.
     */
    public final String TX = "";
    /**
     * Characteristic subscribed to by Notify; its notifications carry the command responses.
     */
    public final String RX = "";
    /**
     * Bound to the main looper, so every CommandCallBack invoked by ExecutCMD runs on the main
     * thread and not on the polling thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single pending command; each ExecutCMD call replaces it, so notification frames always
     * go to the command started most recently. Volatile because the BLE notify callback reads it
     * from a different thread than the one that assigns it.
     */
    private volatile Command CMD = null;
    //region 初始化
    public String ID = null;
    /**
     * Set to true when Unlock begins and cleared only when an unlock attempt succeeds.
     */
    public boolean IsLock = true;
    public String Password = "";
    /**
     * Must be called before any other operation, because every operation returns without doing
     * anything while _BleDevice is null. Null arguments throw IllegalArgumentException, and the
     * device object must be a BleDevice or the cast throws ClassCastException.
     */
    @Override
    public void Initialize(Object device, IConfigCallback configCallback){
        if(device == null){
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if(configCallback == null){
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        this._BleDevice = (BleDevice) device;
        this._ConfigCallback = configCallback;
    }
    //endregion
    //region 是否已连接
    public boolean IsCnnected(){
        // Without an initialized device this reports false instead of asking BleManager.
        if(_BleDevice == null){
            return false;
        }

        return BleManager.getInstance().isConnected(_BleDevice);
    }
    //endregion
    //region 通知
    @Override
    public void Notify()
    {
        // Subscribes to RX notifications; this must succeed before ExecutCMD can receive any
        // response, otherwise every command waits the full five seconds and then fails. The
        // subscription result is reported through onNotify(true/false).
        if(_BleDevice == null){
            return;
        }

        Log.i(TAG, "Notify");
        BleManager.getInstance().notify(_BleDevice, CONFIG_SERVICE, RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {

                        Log.i(TAG, "onNotifySuccess: ");
                        if(_ConfigCallback != null){
                            _ConfigCallback.onNotify(true);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {

                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if(_ConfigCallback != null){
                            _ConfigCallback.onNotify(false);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                        // The lock is the anonymous callback object itself, so frames delivered by
                        // this subscription are handed to CMD one at a time.
                        synchronized (this){
                            Log.i(TAG,  "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Only non-empty frames whose first byte is 0x26 are forwarded; every
                            // other notification is logged and dropped.
                            if(data != null && data.length > 0 && data[0] == 0x26){
                                if(CMD != null){
                                    CMD.Revice(data);
                                }
                            }
                        }
                    }
                });
    }
    //endregion
    //region 执行CMD
    /**
     * 执行CMD
     * @param cmd
     * @param pars
     */
    public void ExecutCMD(byte[] cmd, byte[] pars, long delay, CommandCallBack callBack){
        // A null command is ignored silently, and the callback is never called, so the caller gets
        // no result at all.
        if(cmd == null){
            return;
        }

        //创建CMD
        final Command command = CMD = new Command(cmd, pars);
        //获取CMD写入命令
        byte[] bytes = command.GetWriteCmd();
        // The command object builds the complete frame from the command and parameter bytes; the
        // log shows exactly what goes on the wire.
        Log.i(TAG,  "ExecutCMD => " + HexUtil.formatHexString(bytes));
        //等待中
        command.Status = CommandStatus.Executing;
        //写入命令
        BleManager.getInstance().write(
                _BleDevice,
                CONFIG_SERVICE,
                TX,
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        Log.i(TAG,  "ExecutCMD => onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                        // A failed write ends the wait loop at once, because the status is no
                        // longer Executing, and the caller then gets onFailure.
                        command.Status = CommandStatus.Error;
                    }
                });
        // Start of the five-second response window, measured from just after the write is queued.
        final long start = new Date().getTime();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Polls every 10 ms on a background thread until the status leaves Executing or
                // 5000 ms pass. After a timeout the status is still Executing, so the code below
                // reports failure.
                while (true){
                    try {
                        // Timeout check comes first, so even a status that never changes ends the
                        // wait after about five seconds.
                        if(new Date().getTime() - start > 5000){
                            break;
                        }
                        if(command.Status != CommandStatus.Executing){
                            break;
                        }
                        Thread.sleep(10);
                    }
                    catch (Exception ex){
                        // An interrupted sleep just starts the next poll; only the timeout or a
                        // status change ends the loop.
                        continue;
                    }
                }
                // The result is delivered after an extra delay, which is 200 ms when delay is zero
                // or negative; SetSaveChanged passes 500 for one step. A new ExecutCMD issued from
                // inside this callback therefore starts after the previous exchange has fully
                // finished.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(callBack != null){
                            Log.i(TAG,  "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            // Only the OK status counts as success and passes ResponseData; Error,
                            // a timeout still marked Executing, and any other status all pass the
                            // command's Response code to onFailure.
                            if(command.Status == CommandStatus.OK){
                                callBack.onSuccess(command.ResponseData);
                            }
                            else{
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, (delay > 0) ? delay : 200);
            }
        }).start();
    }
    //endregion
    //region 解锁
    @Override
    public void Unlock(final String password) {
        // Unlock is a two-step exchange: first a query of the lock state, then, if needed, a
        // second command carrying the six-digit password.
        if(_BleDevice == null){
            return;
        }

        Log.i(TAG, "Unlock");
        // Assume locked until one of the success paths below proves otherwise.
        IsLock = true;
        // First step asks the device whether a password is required; its response's first byte
        // decides the path.
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if(data == null){
                    return;
                }

                // A first byte of 0x00 means no password is needed, so the device counts as
                // unlocked without sending the password.
                if(data[0] == 0x00){
                    IsLock = false;
                    if(_ConfigCallback != null){
                        _ConfigCallback.onUnlock(true, true);
                    }
                }
                else{
                    // onUnlock's first argument is true here because the first exchange succeeded;
                    // only the second argument says whether unlocking worked.
                    if(StringUtil.IsNullOrEmpty(password)){
                        if(_ConfigCallback != null){
                            _ConfigCallback.onUnlock(true, false);
                        }
                        return;
                    }
                    // Only exactly six ASCII digits are accepted; anything else is refused
                    // locally, without a second command.
                    if(!Pattern.matches("[0-9]{6}", password)){
                        if(_ConfigCallback != null){
                            _ConfigCallback.onUnlock(true, false);
                        }
                        return;
                    }
                    // Each digit character is sent as its ASCII byte, so "123456" becomes 0x31
                    // 0x32 0x33 0x34 0x35 0x36.
                    byte[] bytes = new byte[6];
                    char[] chars = password.toCharArray();
                    bytes[0] = (byte)chars[0];
                    bytes[1] = (byte)chars[1];
                    bytes[2] = (byte)chars[2];
                    bytes[3] = (byte)chars[3];
                    bytes[4] = (byte)chars[4];
                    bytes[5] = (byte)chars[5];
                    // Second step sends the password; any successful exchange counts as unlocked,
                    // whatever bytes the device returns.
                    ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {

                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            // Cleared here only after the password command succeeded; a failure
                            // leaves IsLock true.
                            IsLock = false;
                            if(_ConfigCallback != null){
                                _ConfigCallback.onUnlock(true, true);
                            }
                        }

                        @Override
                        public void onFailure(int status) {

                            Log.i(TAG, "onFailure: " + status);
                            if(_ConfigCallback != null){
                                _ConfigCallback.onUnlock(true, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int status) {

                // The first exchange itself failed, so both onUnlock arguments are false.
                Log.i(TAG, "onFailure: " + status);
                if(_ConfigCallback != null){
                    _ConfigCallback.onUnlock(false, false);
                }
            }
        });
    }
    //endregion
    //region 获取硬件信息
    private String DeviceName = null;
    /**
     * Within this file Mac, HardwareType and Version are only ever set to null, so onDeviceInfo
     * reports them as null.
     */
    private String Mac = null;
    private String HardwareType = null;
    private String Version = null;
    /**
     * Defaults to 2, which is also what failures report; the lock-level response below maps to 0,
     * 1 or 2.
     */
    private int Locklevel = 2;

    /**
     * Reads the device name and then the lock level in two chained commands, and reports both
     * together in one onDeviceInfo call after the second step finishes. A failure at either step
     * reports false with null strings and level 2.
     */
    @Override
    public void GetDeviceInfo() {
        if(_BleDevice == null){
            return;
        }

        Log.i(TAG, "GetDeviceInfo");
        // Cached values from an earlier call are cleared so that a partly failed read cannot
        // report stale data.
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;
        //获取设备名
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                try {
                    //解析
                    if (data != null) {
                        // The name field is padded with 0xFF bytes, the filler SetDeviceName
                        // writes; the loop finds the length without them, e.g. 'B','T',0xFF,0xFF
                        // gives i = 2.
                        int i = data.length;
                        // Cutting is stopped at index 0, so a name made only of 0xFF bytes gives
                        // an empty range instead of a negative length.
                        while (i > 0 && data[i - 1] == (byte)0xFF){
                            i--;
                        }
                        //去除填充
                        byte[] bytes = BytesUtil.TrimEnd(BytesUtil.CloneRange(data, 0, i));
                        // Decoded with the platform default charset; on Android this is UTF-8,
                        // matching how SetDeviceName encodes the name.
                        if (bytes != null) {
                            // A failure while parsing the name is only logged; the lock-level step
                            // below still runs and DeviceName stays null.
                            DeviceName = new String(bytes);
                        }
                        Log.i(TAG, "GetDeviceInfo => DeviceName:" + DeviceName);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                }
                //获取Lock Level
                ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {

                    @Override
                    public void onSuccess(byte[] data) {
                        // Only the three known codes count as a valid response; any other first
                        // byte reports isOk false with Locklevel left at its reset value 2.
                        boolean isOk = false;
                        try {
                            //解析
                            if (data != null && data.length > 0)
                            {
                                // The codes mirror SetPassword: 0x00 gives level 0, 0x0a level 1
                                // and 0x1a level 2.
                                if(data[0] == 0x00){
                                    Locklevel = 0;
                                    isOk = true;
                                }
                                else if(data[0] == 0x0a){
                                    Locklevel = 1;
                                    isOk = true;
                                }
                                else if(data[0] == 0x1a){
                                    Locklevel = 2;
                                    isOk = true;
                                }
                                Log.i(TAG, "GetDeviceInfo: " + "Locklevel => " + Locklevel);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                        }
                        // Reports the name from the first step together with the level from this
                        // step, even when only the name parse failed.
                        if(_ConfigCallback != null){
                            _ConfigCallback.onDeviceInfo(isOk, DeviceName, Mac, HardwareType, Version, Locklevel);
                        }
                    }

                    @Override
                    public void onFailure(int status) {

                        if(_ConfigCallback != null){
                            // A failed second step discards the name already read and reports all
                            // defaults.
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                }
            }
        });
    }
    //endregion
    //region 设置密码
    @Override
    public void SetPassword(int level, String password) {
        // Sends one seven-byte parameter block: a level code followed by six password bytes.
        if(_BleDevice == null){
            return;
        }

        Log.i(TAG, "SetPassword");
        // Unset bytes remain zero, so a level other than 1 or 2 is sent as 0x00 and an invalid
        // password as six zero bytes.
        byte[] bytes = new byte[7];
        //密码等级
        if (level == 1) {
            // Same codes that GetDeviceInfo decodes back into levels 1 and 2.
            bytes[0] = 0x0a;
        }
        else if (level == 2) {
            bytes[0] = 0x1a;
        }
        // Only the length is checked here, not that the characters are digits as Unlock requires;
        // a password of any other length or a null one leaves bytes 1 to 6 at zero.
        if(password != null && password.length() == 6){
            char[] chars = password.toCharArray();
            // Each char is cast to its low eight bits, so ASCII digits go out as their character
            // codes, e.g. '0' becomes 0x30.
            bytes[1] = (byte)chars[0];
            bytes[2] = (byte)chars[1];
            bytes[3] = (byte)chars[2];
            bytes[4] = (byte)chars[3];
            bytes[5] = (byte)chars[4];
            bytes[6] = (byte)chars[5];
        }
        // Success only means the device answered the command with OK; the reply bytes themselves
        // are not inspected.
        ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetPassword(true);
                }
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetPassword(false);
                }
            }
        });
    }
    //endregion
    //region 设置设备名
    @Override
    public void SetDeviceName(String name) {
        // The name always travels as a fixed 15-byte field.
        if(_BleDevice == null){
            return;
        }
        // 0x0f = 15 bytes; longer names are cut to their first 15 UTF-8 bytes.
        byte[] bytes = new byte[0x0f];
        byte[] temp = null;
        // A null name throws here and is swallowed, leaving temp null so that the whole field
        // becomes 0xFF filler.
        try {
            //去除空格
            name = name.trim();
            //编码为Bytes
            temp = name.getBytes("UTF-8");
        }
        catch (Exception ex) {

        }
        // Copies the encoded name and fills the rest with 0xFF, e.g. "BT" becomes 0x42 0x54
        // followed by thirteen 0xFF bytes; GetDeviceInfo strips those trailing 0xFF bytes again.
        for (int i = 0; i < bytes.length; i++) {
            if (temp != null && i < temp.length) {
                bytes[i] = temp[i];
            }
            else {
                // 0xFF, not zero, marks unused positions in the name field.
                bytes[i] = (byte) 0xff;
            }
        }
        Log.i(TAG, "SetDeviceName : " + name + " bytes:" + HexUtil.formatHexString(bytes));
        // Result is reported through onSetDeviceName; the reply contents are not inspected.
        ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetDeviceName(true);
                }
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetDeviceName(false);
                }
            }
        });
    }
    //endregion
    //region 设置时区、时间
    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) {
        // Sends the clock as four bytes of Unix time in seconds.
        if(_BleDevice == null){
            return;
        }

        // Little-endian layout: least significant byte first, the reverse of the order GetDateTime
        // undoes.
        byte[] bytes = new byte[4] ;
        //当前时间戳（到秒）
        int ts = (int)(timestamp / 1000);
        // Example: 1000000000000 ms gives ts = 1000000000 = 0x3B9ACA00, sent as 00 CA 9A 3B.
        bytes[0] = (byte)(ts & 0xff);
        bytes[1] = (byte)((ts >> 8) & 0xff);
        bytes[2] = (byte)((ts >> 16) & 0xff);
        bytes[3] = (byte)((ts >> 24) & 0xff);
        Log.i(TAG, "SetDateTime : " + timezone + " " + dst + " "+ format + " " + timestamp + "bytes:" + HexUtil.formatHexString(bytes));
        // Success is reported as soon as the device accepts the command; the reply is not
        // inspected.
        ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetDateTime(true);
                }
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetDateTime(false);
                }
            }
        });
    }
    //endregion
    //region 获取时区时间
    private int Timezone = 0;
    /**
     * Within this file Timezone, Dst and DateTimeFormat are only ever set to their reset values,
     * so onGetDateTime reports 0, false and 0 for them.
     */
    private boolean Dst = false;
    private int DateTimeFormat = 0;
    private long DeviceDateTime = 0;
    /**
     * Reads the device clock and reports it in milliseconds; responses shorter than four bytes
     * report isOK false with zeros.
     */
    @Override
    public void GetDateTime() {
        if(_BleDevice == null){
            return;
        }

        Log.i(TAG,  "GetDateTime");

        // Reset before each read so that a failed parse reports zeros and not the last reading.
        Timezone = 0;
        Dst = false;
        DateTimeFormat = 0;
        DeviceDateTime = 0;
        // No parameters are sent; the response holds the clock value in its first four bytes.
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                boolean isOK = false;
                try {
                    //解析
                    if (data != null && data.length >= 4) {
                        // Reverses the little-endian bytes into big-endian order so that the hex
                        // string reads as the number itself.
                        byte[] bytes = new byte[4];
                        bytes[0] = data[3];
                        bytes[1] = data[2];
                        bytes[2] = data[1];
                        bytes[3] = data[0];

                        // Example: 00 CA 9A 3B becomes "3b9aca00" = 1000000000 seconds, times 1000
                        // gives 1000000000000 ms. Parsing as long keeps values above 0x7FFFFFFF
                        // positive.
                        DeviceDateTime = Long.parseLong(HexUtil.formatHexString(bytes), 16) * 1000;

                        isOK = true;
                        Log.i(TAG, " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));
                    }
                } catch (Exception ex) {
                    Log.e(TAG,  "onSuccess => Exception:" + ex.toString());
                }
                if(_ConfigCallback != null){
                    // If parsing threw, isOK is still false but DeviceDateTime may already hold
                    // its reset value 0, which is what gets reported.
                    _ConfigCallback.onGetDateTime(isOK, Timezone, Dst, DateTimeFormat, DeviceDateTime);
                }
            }

            @Override
            public void onFailure(int status){

                if(_ConfigCallback != null){
                    // A failed exchange reports all-zero values.
                    _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                }
            }
        });
    }
    //endregion
    //region 设置广播设置
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {
        // Packs the transmit power code and the broadcast interval into three bytes.
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetBroadcastSetting");
        // Byte 0 is the power code; bytes 1 and 2 hold the interval in units of 100.
        byte[] bytes = new byte[3] ;
        // Only the nine listed dBm values have codes 0x01 to 0x09; any other power leaves byte 0
        // at zero.
        if(transmitPower == -20){
            bytes[0] = 0x01;
        }
        else if(transmitPower == -16){
            bytes[0] = 0x02;
        }
        else if(transmitPower == -12){
            bytes[0] = 0x03;
        }
        else if(transmitPower == -8){
            bytes[0] = 0x04;
        }
        else if(transmitPower == -4){
            bytes[0] = 0x05;
        }
        else if(transmitPower == 0){
            bytes[0] = 0x06;
        }
        else if(transmitPower == 4){
            bytes[0] = 0x07;
        }
        else if(transmitPower == 6){
            bytes[0] = 0x08;
        }
        else if(transmitPower == 8){
            bytes[0] = 0x09;
        }
        // The cast happens before the division, so the interval is truncated to whole 100-unit
        // steps, e.g. 1000 gives 10 and 1050 also gives 10; GetBroadcastSetting multiplies by 100
        // again.
        byte[] broadcastIntervalBytes = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval / 100);
        bytes[1] = broadcastIntervalBytes[0];
        bytes[2] = broadcastIntervalBytes[1];
        // The result goes to onSetBroadcastSetting; the reply bytes are not inspected.
        ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetBroadcastSetting(true);
                }
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetBroadcastSetting(false);
                }
            }
        });
    }
    //endregion
    //region 获取广播设置
    private long BroadcastInterval = 0;
    private int TransmitPower =0;
    /**
     * Within this file TransmitRate is only ever set to 0, so that is the value
     * onGetBroadcastSetting reports for it.
     */
    private int TransmitRate = 0;
    /**
     * Reads the power code and interval back and reports them in the same units
     * SetBroadcastSetting accepts.
     */
    @Override
    public void GetBroadcastSetting() {
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "GetBroadcastSetting");
        // Sends three zero bytes as parameters.
        byte[] bytes = new byte[3] ;
        ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data){

                // Fewer than three response bytes counts as failure and reports zeros.
                if(data != null && data.length >= 3){

                    // An unknown code leaves 0 dBm, which cannot be told apart from a real code
                    // 0x06.
                    TransmitPower = 0;
                    if (data[0] == 0x01) {
                        TransmitPower = -20;
                    }
                    else if (data[0] == 0x02) {
                        TransmitPower = -16;
                    }
                    else if (data[0] == 0x03) {
                        TransmitPower = -12;
                    }
                    else if (data[0] == 0x04) {
                        TransmitPower = -8;
                    }
                    else if (data[0] == 0x05) {
                        TransmitPower = -4;
                    }
                    else if (data[0] == 0x06) {
                        TransmitPower = 0;
                    }
                    else if (data[0] == 0x07) {
                        TransmitPower = 4;
                    }
                    else if (data[0] == 0x08) {
                        TransmitPower = 6;
                    }
                    else if (data[0] == 0x09) {
                        TransmitPower = 8;
                    }
                    // Inverse of SetBroadcastSetting: a stored value of 10 reports an interval of
                    // 1000.
                    BroadcastInterval = TypeConvertUtil.GetDeivceUint16(new byte[] { data[1], data[2] }) * 100;
                    if(_ConfigCallback != null){
                        _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, TransmitRate);
                    }
                }
                else{

                    if(_ConfigCallback != null){
                        // A short or null reply reports failure with zeros, the same as a failed
                        // exchange.
                        _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                    }
                }
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                }
            }
        });
    }
    //endregion
    //region 记录设置
    @Override
    public void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean stopButton, int startMode, long startTime){
        // Only the log interval and the unit are encoded; the other bytes of the 15-byte block are
        // sent as zeros.
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetLogSetting");
        // Layout used here: bytes 0 and 1 hold the interval little-endian and byte 6 holds the
        // unit, which GetLogSetting reads back from the same positions.
        byte[] bytes = new byte[15];
        //记录间隔
        byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)logInterval), 4));
        // The interval is turned into four hex digits and the two bytes are swapped, e.g. 600 =
        // 0x0258 is stored as 0x58 then 0x02.
        bytes[0] = temp[1];
        bytes[1] = temp[0];
        // The unit is cast straight to a byte, so only its low eight bits are sent.
        bytes[6] = (byte)unit;
        // The result goes to onSetLogSetting; the reply is not inspected.
        ExecutCMD(new byte[] {}, bytes, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetLogSetting(true);
                }
            }

            @Override
            public void onFailure(int status){

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetLogSetting(false);
                }
            }
        });
    }
    //endregion
    //region 获取记录设置
    private long Interval = 0;
    /**
     * Within this file DelayTime, RepeatStart, FullCoverage, StartMode, StartTime and StopButton
     * keep their initial values, so those are what onGetLogSetting reports.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private boolean FullCoverage = false;
    private int TemperatureUnit = 0;
    private int StartMode = 0;
    private long StartTime = 0;
    private boolean StopButton = false;
    /**
     * Decodes the interval and unit from the same byte positions SetLogSetting writes.
     */
    @Override
    public void GetLogSetting(){
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "GetLogSetting");
        // No parameters; the whole response block is parsed in onSuccess.
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try{

                    // Rebuilds the little-endian interval, e.g. 0x58 0x02 gives "0258" = 600.
                    Interval = Integer.parseInt(HexUtil.formatHexString(new byte[] { data[1], data[0] }), 16);
                    // Taken as a signed byte, so raw values above 0x7F become negative.
                    TemperatureUnit = data[6];
                    if(_ConfigCallback != null){
                        _ConfigCallback.onGetLogSetting(true, Interval, DelayTime, RepeatStart, FullCoverage, TemperatureUnit, StopButton, StartMode, StartTime);
                    }
                }
                catch (Exception ex){
                    Log.e(TAG,  "onSuccess => Exception:" + ex.toString());
                    if(_ConfigCallback != null){
                        // A null or too-short response throws inside the try and lands here;
                        // failures report StartMode -1.
                        _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                    }
                }
            }

            @Override
            public void onFailure(int status) {

                if(_ConfigCallback != null){
                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                }
            }
        });
    }
    //endregion
    //region PDF信息
    @Override
    public void SetPDFSetting(String language, boolean showDataLis, String description){
        // Splits the UTF-8 description into 15-byte blocks and sends eight blocks one after
        // another, each only after the previous one succeeded.
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetPDFSetting");
        // A null description makes getBytes throw; the exception is swallowed and des stays null.
        byte[] des = null;
        try{
            des = description.getBytes("UTF-8");
        }
        catch (Exception ex) {
        }
        // Without bytes nothing is written and success is reported straight away.
        if(des == null){
            if(_ConfigCallback != null){
                _ConfigCallback.onSetPDFSetting(true);
            }
            return;
        }
        // Each entry becomes the parameter block of one command, in sending order.
        final List<byte[]> byteList = new ArrayList<>();
        // Example: a 20-byte description gives one block of bytes 0 to 14 and a second block of
        // bytes 15 to 19 followed by ten zero bytes.
        for(int offset = 0; offset < des.length; offset = offset + 15){
            // Last, partial block: zero bytes fill it up to exactly 15.
            if(offset + 15 > des.length){
                //补齐15位
                byte[] nullbytes = new byte[15 - (des.length - offset)];
                // nullbytes is a fresh zero-filled array, so padding is always 0x00.
                byteList.add(BytesUtil.Merge(BytesUtil.CloneRange(des, offset, des.length - offset), nullbytes));
                break;
            }
            else if(offset + 15 == des.length){
                // A description whose length is a multiple of 15 ends with a full block and needs
                // no padding.
                byteList.add(BytesUtil.CloneRange(des, offset, des.length - offset));
                break;
            }
            else{
                // Full middle block; the loop then moves to the next 15 bytes.
                byteList.add(BytesUtil.CloneRange(des, offset, 15));
            }
        }
        //补齐8组
        int j = 8 - byteList.size();
        if(j > 0){
            for (int k = 0; k < j; k++){
                 byte[] nullbytes = new byte[15];
                byteList.add(nullbytes);
            }
        }
        // Each nested level sends block n once block n-1 succeeded; the first failure stops the
        // chain and reports false, and the last success reports true.
        if(byteList.size() > 0) {
            Log.i(TAG, "SetPDFSetting :  description-" + 0 + " => " + HexUtil.formatHexString(byteList.get(0)));
            // Blocks are sent strictly one at a time because each ExecutCMD replaces CMD, which
            // would send replies to the wrong command.
            ExecutCMD(new byte[]{}, byteList.get(0), 0, new CommandCallBack() {

                @Override
                public void onSuccess(byte[] data) {
                    // Each size check decides whether another block follows or the chain ends with
                    // success.
                    if(byteList.size() > 1){
                        Log.i(TAG, "SetPDFSetting :  description-" + 1 + " => " + HexUtil.formatHexString(byteList.get(1)));
                        ExecutCMD(new byte[]{}, byteList.get(1), 0, new CommandCallBack() {

                            @Override
                            public void onSuccess(byte[] data) {
                                if(byteList.size() > 2){
                                    Log.i(TAG, "SetPDFSetting :  description-" + 2 + " => " + HexUtil.formatHexString(byteList.get(2)));
                                    ExecutCMD(new byte[]{}, byteList.get(2), 0, new CommandCallBack() {

                                        @Override
                                        public void onSuccess(byte[] data) {
                                            if(byteList.size() > 3){
                                                Log.i(TAG, "SetPDFSetting :  description-" + 3 + " => " + HexUtil.formatHexString(byteList.get(3)));
                                                ExecutCMD(new byte[]{}, byteList.get(3), 0, new CommandCallBack() {

                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        if(byteList.size() > 4){
                                                            Log.i(TAG, "SetPDFSetting :  description-" + 4 + " => " + HexUtil.formatHexString(byteList.get(4)));
                                                            ExecutCMD(new byte[]{}, byteList.get(4), 0, new CommandCallBack() {

                                                                @Override
                                                                public void onSuccess(byte[] data) {
                                                                    if(byteList.size() > 5){
                                                                        Log.i(TAG, "SetPDFSetting :  description-" + 5 + " => " + HexUtil.formatHexString(byteList.get(5)));
                                                                        ExecutCMD(new byte[]{}, byteList.get(5), 0, new CommandCallBack() {

                                                                            @Override
                                                                            public void onSuccess(byte[] data) {
                                                                                if(byteList.size() > 6){
                                                                                    Log.i(TAG, "SetPDFSetting :  description-" + 6 + " => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                    ExecutCMD(new byte[]{}, byteList.get(6), 0, new CommandCallBack() {

                                                                                        @Override
                                                                                        public void onSuccess(byte[] data) {
                                                                                            if(byteList.size() > 7){
                                                                                                Log.i(TAG, "SetPDFSetting :  description-" + 7 + " => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                // Eighth and last block; its result decides the
                                                                                                // final onSetPDFSetting value.
                                                                                                ExecutCMD(new byte[]{}, byteList.get(7), 0, new CommandCallBack() {

                                                                                                    @Override
                                                                                                    public void onSuccess(byte[] data) {
                                                                                                        // All eight blocks were accepted.
                                                                                                        if(_ConfigCallback != null){
                                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onFailure(int status) {

                                                                                                        // Failure of any step reports false; blocks already
                                                                                                        // sent stay written on the device.
                                                                                                        if(_ConfigCallback != null){
                                                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                            else{
                                                                                                if(_ConfigCallback != null){
                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(int status) {

                                                                                            if(_ConfigCallback != null){
                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }
                                                                                else{
                                                                                    if(_ConfigCallback != null){
                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                    }
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int status) {

                                                                                if(_ConfigCallback != null){
                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                    else{
                                                                        if(_ConfigCallback != null){
                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int status) {

                                                                    if(_ConfigCallback != null){
                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else{
                                                            if(_ConfigCallback != null){
                                                                _ConfigCallback.onSetPDFSetting(true);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int status) {

                                                        if(_ConfigCallback != null){
                                                            _ConfigCallback.onSetPDFSetting(false);
                                                        }
                                                    }
                                                });
                                            }
                                            else{
                                                if(_ConfigCallback != null){
                                                    _ConfigCallback.onSetPDFSetting(true);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int status) {

                                            if(_ConfigCallback != null){
                                                _ConfigCallback.onSetPDFSetting(false);
                                            }
                                        }
                                    });
                                }
                                else{
                                    if(_ConfigCallback != null){
                                        _ConfigCallback.onSetPDFSetting(true);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int status) {

                                if(_ConfigCallback != null){
                                    _ConfigCallback.onSetPDFSetting(false);
                                }
                            }
                        });
                    }
                    else{
                        if(_ConfigCallback != null){
                            _ConfigCallback.onSetPDFSetting(true);
                        }
                    }
                }

                @Override
                public void onFailure(int status) {

                    if(_ConfigCallback != null){
                        _ConfigCallback.onSetPDFSetting(false);
                    }
                }
            });
        }
        else{
            if(_ConfigCallback != null){
                _ConfigCallback.onSetPDFSetting(true);
            }
        }
    }
    /**
     * Reset to an empty string before each read, so the UTF-8 branch below is the one used.
     */
    private String Language = "";
    /**
     * Reported as true unless some other code changes it; GetPDFSetting only resets it.
     */
    private boolean IsShowData = true;
    /**
     * Stays null when the reply is null or cannot be decoded.
     */
    private String Description = null;
    /**
     * Reads the description back in a single command and reports it together with Language and
     * IsShowData.
     */
    @Override
    public void GetPDFSetting(){
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "GetPDFSetting");
        // Reset before the read so that a failed decode reports null and not an older description.
        Language = "";
        IsShowData = true;
        Description = null;
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(data != null){
                    // With Language empty, the reply is decoded as UTF-8 and trimmed.
                    if(Language.equals("")){
                        try {
                            // String.trim removes leading and trailing characters up to U+0020,
                            // which includes the 0x00 padding SetPDFSetting adds.
                            Description = new String(data, "UTF-8").trim();
                        }
                        catch (Exception ex){
                        }
                    }
                    else{
                        // This branch uses the platform charset and keeps any padding characters.
                        Description = new String(data);
                    }
                }
                Log.i(TAG, "Description:" + Description);
                if(_ConfigCallback != null){
                    // Reported as success whenever the exchange succeeded, even if Description is
                    // null.
                    _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);
                }
            }

            @Override
            public void onFailure(int status){

                if(_ConfigCallback != null){
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                }
            }
        });
    }
    //endregion
    //region 报警设置
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList){
        // Only the first temperature alarm setting is encoded and sent, as one 12-byte block.
        if(_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetAlarm");
        //Temp
        if(tempAlarmList == null || tempAlarmList.isEmpty()){
            // A null or empty list is replaced by a single default AlarmSetting, so a block is
            // always sent.
            tempAlarmList = new ArrayList<>();
            tempAlarmList.add(new AlarmSetting());
        }
        //A1
        byte[] tempA1 =  GetAlarmWriteBytes(tempAlarmList.get(0));
        // Logs the exact 12 bytes built for the first alarm setting.
        Log.i(TAG, "SetTempAlarm A1 => " + HexUtil.formatHexString(tempA1));
        // The result goes to onSetAlarm; the reply is not inspected.
        ExecutCMD(new byte[] {}, tempA1, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data){

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetAlarm(true);
                }
            }

            @Override
            public void onFailure(int status){

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetAlarm(false);
                }
            }
        });
    }
    /**
     * Builds the 12-byte alarm block: bytes 0 to 5 describe the low limit and bytes 6 to 11 the
     * high limit, each as an enable flag, a type flag, a little-endian delay and a little-endian
     * signed value in tenths. A disabled side stays six zero bytes. On an exception, such as a
     * null setting, the error is logged and the array built so far is returned, which can be all
     * zeros.
     */
    private byte[] GetAlarmWriteBytes(AlarmSetting alarmSetting) {
        byte[] bytes = null;
        try {
            // Allocated before any getter runs, so the method returns a 12-byte array even when
            // the setting throws.
            bytes = new byte[12];
            // 0x1a marks a flag as set; zero means not set. GetAlarm decodes it the same way.
            if (alarmSetting.getL_Enable()) {
                bytes[0] = 0x1a;
                // Only alarm type 1 sets the type flag; every other type is sent as 0.
                if (alarmSetting.getL_AlarmType() == 1) {
                    bytes[1] = 0x1a;
                }
                //延迟报警
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)alarmSetting.getL_DelayTime()), 4));
                // Delay bytes are swapped to little-endian, e.g. 300 = 0x012C is stored as 0x2C
                // 0x01.
                bytes[2] = temp[1];
                bytes[3] = temp[0];
                //L
                int l = (int)(alarmSetting.getL() * 10);
                // The limit is scaled to tenths and truncated toward zero, then masked to 16 bits
                // so that negatives use two's complement, e.g. -5.5 becomes -55 = 0xFFC9, stored
                // as 0xC9 0xFF.
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(l & 0xffff), 4));
                bytes[4] = temp[1];
                bytes[5] = temp[0];
            }
            // High limit uses the same encoding as the low limit, in bytes 6 to 11.
            if (alarmSetting.getH_Enable()) {
                bytes[6] = 0x1a;
                if (alarmSetting.getH_AlarmType() == 1) {
                    bytes[7] = 0x1a;
                }
                //延迟报警
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)alarmSetting.getH_DelayTime()), 4));
                bytes[8] = temp[1];
                bytes[9] = temp[0];
                //H
                int h = (int)(alarmSetting.getH() * 10);
                // Same tenths and two's complement encoding as the low value, e.g. 25.67 becomes
                // 256 = 0x0100, stored as 0x00 0x01.
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(h & 0xffff), 4));
                bytes[10] = temp[1];
                bytes[11] = temp[0];
            }
        }
        catch (Exception ex){
            // Only the message is logged; the caller still sends whatever bytes were built.
            Log.e(TAG, "GetAlarmWriteBytes:" + ex.getMessage());
        }
        // Never null, because the array is created before anything inside the try can throw.
        return bytes;
    }
    /**
     * Holds at most the single decoded setting A1 after a successful GetAlarm, and null otherwise.
     */
    private List<AlarmSetting> TempAlarmList = null;
    /**
     * Reads one 12-byte temperature alarm block and decodes it with the inverse of
     * GetAlarmWriteBytes.
     */
    @Override
    public void GetAlarm(){
        if(_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetAlarm");
        // Cleared first so that a failed read cannot leave an older list behind.
        TempAlarmList = null;
        //Temp/A1
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try{

                    // Any reply length other than exactly 12 falls through to the failure report
                    // below.
                    if(data != null && data.length == 12){

                        // Flags are true only for the byte 0x1a, matching what GetAlarmWriteBytes
                        // writes.
                        boolean l_Enable = data[0] == 0x1a;
                        int l_alarmType = data[1] == 0x1a ? 1 : 0;
                        // Little-endian delay, e.g. 0x2C 0x01 gives "012c" = 300.
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        // The raw value is first read as unsigned 0 to 65535 and then
                        // sign-corrected below.
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // Values above 32767 are negative in two's complement, e.g. 0xFFC9 = 65481
                        // gives (65481 - 65536) / 10 = -5.5.
                        if (l > 32767) {
                            l=(l-65536) / 10;
                        }
                        else {
                            l=l / 10;
                        }
                        boolean h_Enable = data[6] == 0x1a;
                        int h_alarmType = data[7] == 0x1a ? 1 : 0;
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        if (h > 32767) {
                            h = (h - 65536) / 10;
                        }
                        else {
                            h = h / 10;
                        }
                        // Created on first use; since it was reset to null above, the list holds
                        // exactly this one entry.
                        if(TempAlarmList == null){
                            TempAlarmList = new ArrayList<>();
                        }
                        // Built with the decoded low side first and the high side second.
                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);

                        Log.i(TAG, "TempAlarmList A1: " + A1.toString());

                        if(_ConfigCallback != null){
                            // The second list is always null here, because only the temperature
                            // block is read.
                            _ConfigCallback.onGetAlarm(true, TempAlarmList, null);
                        }
                        return;
                    }
                }
                catch (Exception ex){

                    Log.e(TAG, "onSuccess => Exception: "+ ex.toString());
                }
                // Reached for a wrong-length reply or a parse exception.
                if(_ConfigCallback != null){
                    _ConfigCallback.onGetAlarm(false, null, null);
                }
            }

            @Override
            public void onFailure(int status){

                if(_ConfigCallback != null){
                    _ConfigCallback.onGetAlarm(false, null, null);
                }
            }
        });
    }
    //endregion
    //region 开始Dfu
    @Override
    public void StartDfu() {
        // Sends the command to enter firmware update mode and reports whether the device accepted
        // it.
        if(_BleDevice == null){
            return;
        }

        Log.i(TAG, "Start");
        // Passes an empty, non-null parameter array instead of null.
        ExecutCMD(new byte[] {}, new byte[] {}, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {

                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if(_ConfigCallback != null){
                    _ConfigCallback.onStartDfu(true);
                }
            }

            @Override
            public void onFailure(int status) {

                Log.i(TAG, "onFailure: " + status);
                if(_ConfigCallback != null){
                    _ConfigCallback.onStartDfu(false);
                }
            }
        });
    }
    //endregion
    //region 保存设备更改
    @Override
    public void SetSaveChanged(final Boolean isImmediatelyStart) {
        // Saving is a chain of two commands, plus a third one when isImmediatelyStart is true; any
        // failed step reports false.
        if(_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetSaveChanged");
        // First step; the next command is sent only after it succeeds.
        ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                // Second step delivers its result 500 ms after the exchange instead of the usual
                // 200 ms, so the next command starts later.
                ExecutCMD(new byte[] {}, null, 500, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Unboxed here, inside the callback on the main thread.
                        if (isImmediatelyStart) {
                            ExecutCMD(new byte[] {}, null, 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {

                                    if(_ConfigCallback != null){
                                        _ConfigCallback.onSetSaveChanged(true);
                                    }
                                }

                                @Override
                                public void onFailure(int status){

                                    if(_ConfigCallback != null){
                                        _ConfigCallback.onSetSaveChanged(false);
                                    }
                                }
                            });
                        }
                        else {

                            // Without the immediate start, success of the second step is the final
                            // result.
                            if(_ConfigCallback != null){
                                _ConfigCallback.onSetSaveChanged(true);
                            }
                        }
                    }
                    @Override
                    public void onFailure(int status){

                        if(_ConfigCallback != null){
                            _ConfigCallback.onSetSaveChanged(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status){

                if(_ConfigCallback != null){
                    _ConfigCallback.onSetSaveChanged(false);
                }
            }
        });
    }
    //endregion
}
