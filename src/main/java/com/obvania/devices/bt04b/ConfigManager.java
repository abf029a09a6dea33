/*
 * Configures one BLE device through a single GATT service. Each operation reads or writes one or
 * more characteristics of that service and reports the outcome through the IConfigCallback stored
 * by Initialize. Initialize must run first: until a device is stored, every operation that talks
 * to the device returns without any callback. Multi-step operations start each BLE call inside the
 * success callback of the previous one and report failure at the first error, so the steps run
 * strictly in order. Partial results sit in instance fields such as DeviceName, BroadcastInterval
 * and OtherBytes, which overlapping calls would share.
 */
package com.obvania.devices.bt04b;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Device-specific implementation of the ConfigManagerBase operations. _BleDevice and
 * _ConfigCallback are not declared in this class, so they are held by the base class and shared by
 * every method here.
 */
public class ConfigManager extends ConfigManagerBase {

    /**
     * Does nothing. The device and callback are supplied later through Initialize, and until then
     * every device operation returns without a callback.
     */
    public ConfigManager() {

    }

    /**
     * Tag for every Log.i call. Each of those calls logs the operation name once a device is
     * present.
     */
    public final String TAG = "ConfigManager";

    /**
     * Service UUID passed with every read and write in this class. The characteristic UUIDs are
     * given per call, most of them as inline literals.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Unlock and SetPassword both write to this characteristic with the same six-byte digit
     * payload. They differ only in which callback they report to.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900"; //配置密码 1

    /**
     * Bound to the main looper, so a posted runnable runs on the main thread after the calling
     * method has returned. It reports failures found before any BLE call, and the result of
     * SetSaveChanged.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    public String ID = null;


    /**
     * Stores the target device and the result callback, and both must be non-null. The device
     * arrives as Object and is cast to BleDevice, so any other type throws ClassCastException
     * before either field changes. Calling this again replaces the earlier device and callback.
     */
    @Override
    public void Initialize(Object device, IConfigCallback callback) {
        if(device == null) throw new IllegalArgumentException("BleDevice can not be Null!");
        if(callback == null) throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");

        _BleDevice = (BleDevice)device;
        _ConfigCallback = callback;
    }

    /**
     * Reports false until Initialize has stored a device; otherwise it asks the BleManager
     * singleton for the connection state. No other method here checks the connection before
     * reading or writing.
     */
    public boolean IsCnnected() {
        if(_BleDevice == null) return false;

        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * Empty: nothing is sent and no callback fires.
     */
    @Override
    public void Notify() {
    }

    /**
     * Writes a six-digit password to Config_Password and reports through onUnlock. The first
     * argument is true on every path, including failure. Only the second argument varies: true for
     * a completed write, false otherwise.
     */
    @Override
    public void Unlock(String password) {
        // Without a device the method returns silently, so a caller waiting for onUnlock receives
        // nothing.
        if(_BleDevice == null) return;

        Log.i(TAG, "Unlock");

        // Pattern.matches needs the whole string to be exactly six ASCII digits, so "12345",
        // "1234567" and "12a456" all fail. A null password throws NullPointerException from the
        // matcher instead of reaching the callback.
        if(!Pattern.matches("[0-9]{6}", password)) {
            // The rejection is posted rather than called directly, so the callback runs on the
            // main thread after Unlock has returned.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onUnlock(true, false);
                }
            });
            return;
        }

        // Each byte holds the digit's numeric value, not its character code: "123456" becomes
        // {1,2,3,4,5,6} and "098765" becomes {0,9,8,7,6,5}. The regex check above guarantees that
        // every parseInt succeeds.
        byte[] bs = new byte[6];
        bs[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bs[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bs[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bs[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bs[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bs[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // Only one write is issued and nothing is read back. Success means the write completed,
        // not that the device accepted the password.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bs,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onUnlock(true, true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onUnlock(true, false);
                    }
                });
    }

    /**
     * Hold the results of the two chained reads in GetDeviceInfo. They are cleared at each call
     * and filled in from the read callbacks, so a second call started before the first finishes
     * shares them.
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;
    /**
     * Reads two characteristics in turn, the name first and the hardware block second, and reports
     * everything in one onDeviceInfo call. The second read starts only after the first succeeds.
     * Either failure reports false with null values.
     */
    @Override
    public void GetDeviceInfo() //获取设备信息
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "GetDeviceInfo");

        // Cleared so that values from an earlier call cannot leak into this call's result.
        DeviceName = null;
        HardwareType = null;
        Version = null;


        // Reads the name characteristic that SetDeviceName writes, in the same length-prefixed
        // UTF-8 layout.
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",   //设备名 名称长度 UTF-8 4
                200, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        try {
                            // The first byte gives the name length and the name bytes follow it,
                            // so {3,'A','B','C'} gives "ABC". trim then drops surrounding spaces
                            // and control characters. Any exception here, such as an empty array
                            // or a length past the end, is caught below and reported as failure.
                            DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]),  "UTF-8").trim();
                            // Started from inside the first success callback, so DeviceName is
                            // already set when the hardware read completes.
                            BleManager.getInstance().read(_BleDevice,
                                    Device_SERVICE,
                                    "27763B23-999C-4D6A-9FC4-C7272BE10900",         //硬件 硬件型号UINT16 软件版本UINT8  硬件版本UINT8 1
                                    200,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {

                                            // Bytes 0 and 1 become the hardware type as hex text
                                            // and byte 2 becomes the version. Bytes after the
                                            // third are ignored.
                                            HardwareType = HexUtil.formatHexString(new byte[]{data[0], data[1]});

                                            Version = HexUtil.formatHexString(new byte[]{data[2]});
                                            // The second argument is always null in this method,
                                            // and the final 2 is passed unchanged on every path.
                                            if(_ConfigCallback != null) _ConfigCallback.onDeviceInfo(
                                                    true,
                                                    DeviceName,
                                                    null,
                                                    HardwareType,
                                                    Version,
                                                    2);
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if(_ConfigCallback != null) _ConfigCallback.onDeviceInfo(
                                                    false,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    2);
                                        }
                                    });
                        } catch (Exception ex) {
                            // This catch covers decoding the name and starting the second read.
                            // The second read's callbacks run later, outside this try.
                            if(_ConfigCallback != null) _ConfigCallback.onDeviceInfo(
                                    false,
                                    null,
                                    null,
                                    null,
                                    null,
                                    2);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        // The name read failed, so the hardware read is never started.
                        if(_ConfigCallback != null) _ConfigCallback.onDeviceInfo(
                                false,
                                null,
                                null,
                                null,
                                null,
                                2);
                    }
                });
    }

    /**
     * Checks and encodes the new password exactly as Unlock does, writes it to the same
     * characteristic and reports through onSetPassword. selectedGroup is not used.
     */
    @Override
    public void SetPassword(int selectedGroup, String newPassword) //设置密码
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetPassword");

        // A string that is not exactly six ASCII digits is rejected before any BLE traffic, and
        // false is posted to the main thread.
        if(!Pattern.matches("[0-9]{6}", newPassword)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetPassword(false);
                }
            });
            return;
        }

        // The digits are encoded as in Unlock, one value of 0..9 per byte.
        byte[] bs = new byte[6];
        bs[0] = (byte) Integer.parseInt(newPassword.substring(0, 1));
        bs[1] = (byte) Integer.parseInt(newPassword.substring(1, 2));
        bs[2] = (byte) Integer.parseInt(newPassword.substring(2, 3));
        bs[3] = (byte) Integer.parseInt(newPassword.substring(3, 4));
        bs[4] = (byte) Integer.parseInt(newPassword.substring(4, 5));
        bs[5] = (byte) Integer.parseInt(newPassword.substring(5, 6));

        // Reports true once the write completes; nothing is read back to confirm the stored value.
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                Config_Password,
                bs,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetPassword(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetPassword(false);
                    }
                });
    }

    /**
     * Writes the name as one length byte followed by its UTF-8 bytes, to the characteristic that
     * GetDeviceInfo reads, and reports through onSetDeviceName.
     */
    @Override
    public void SetDeviceName(String deviceName) //设置设备名称
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetDeviceName");

        byte[] bs = null;

        try {
            // A null name makes getBytes throw NullPointerException, which the catch below turns
            // into a posted failure.
            byte[] d = deviceName.getBytes("UTF-8");
            // The length prefix is narrowed to a byte; the size check that follows keeps it at 7
            // or less.
            bs = BytesUtil.MergeTowBytes(new byte[] { (byte)d.length }, d);

            // Prefix plus name may not exceed 8 bytes, so the name may use at most 7 UTF-8 bytes.
            // "Sensor1" gives 8 bytes and is sent; "Sensor12" gives 9 and is rejected. "Café"
            // takes 5 bytes because é needs two, so 6 bytes are sent.
            if(bs.length > 8) {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetDeviceName(false);
                    }
                });
                return;
            }

            // Reached only after the size check passes, so an oversized name causes no BLE
            // traffic.
            BleManager.getInstance().write(_BleDevice,
                    Device_SERVICE,
                    "27763B40-999C-4D6A-9FC4-C7272BE10900",  //设备名 名称长度 UTF-8 4
                    bs,
                    200,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onSetDeviceName(true);
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onSetDeviceName(false);
                        }
                    });
        } catch (Exception ex) {
            // Posted like the size failure, so every failure found before the write reaches the
            // callback on the main thread.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(false);
                }
            });
        }
    }

    /**
     * All four parameters are ignored. The value written is the phone's current clock, shifted by
     * DateUtil.GetSystemTimeZone and split into six one-byte fields, and the result is reported
     * through onSetDateTime.
     */
    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) //设置设备当前日期与时间
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetDateTime");

        // The offset is multiplied by 60 × 1000, so it is treated as minutes. An offset of 480
        // moves the instant back 28,800,000 ms, eight hours. GetDateTime adds the same amount
        // back.
        long ts = new Date().getTime() - (DateUtil.GetSystemTimeZone() * 60  * 1000);

        // The Calendar uses the default time zone, so the fields below show the shifted instant as
        // seen in that zone.
        Calendar cal = Calendar.getInstance();
        Date d = new Date();
        d.setTime(ts);
        cal.setTime(d);

        byte[] bs = new byte[6];
        // Dropping the first character of the year keeps its last three digits: 2024 gives "024",
        // which parses to 24. GetDateTime restores the century by prefixing "20".
        bs[0] = (byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1)));     //yy
        // Calendar.MONTH counts from 0, so January is sent as 1 and December as 12.
        bs[1] = (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH) + 1);                                    //mm
        bs[2] = (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.DAY_OF_MONTH));                                 //dd
        // HOUR_OF_DAY gives 0 to 23, a 24-hour clock.
        bs[3] = (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY));                                  //hh
        bs[4] = (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE));                                       //mm
        bs[5] = (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND));

        // A single six-byte write to the characteristic that GetDateTime reads. Success reports
        // true without reading the clock back.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",              //系统时间   year month day hour min sec 6
                bs,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) _ConfigCallback.onSetDateTime(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) _ConfigCallback.onSetDateTime(false);
                    }
                });
    }

    /**
     * Reads the six-byte clock written by SetDateTime, turns it into epoch milliseconds and
     * reports it through onGetDateTime. Time zone, DST flag and format are always reported as 0,
     * false and 0.
     */
    @Override
    public void GetDateTime() //获取设备当前日期与时间
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "GetDateTime");

        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        try {

                            // Each byte is appended as a signed decimal without zero padding, so
                            // {24,5,9,13,7,2} becomes "2024/5/9 13:7:2". A short array throws
                            // ArrayIndexOutOfBoundsException, and any exception, including one
                            // from parsing, is caught below and reported as failure.
                            Date d = DateUtil.fromString("20" +data[0] + "/"
                                    + data[1] + "/"
                                    + data[2] + " "
                                    + data[3] + ":"
                                    + data[4] + ":" + data[5]);
                            long dt = d.getTime();

                            // Mirrors the subtraction in SetDateTime, using the same offset and
                            // the same minutes-to-milliseconds factor.
                            dt += (DateUtil.GetSystemTimeZone() * 60 * 1000);

                            if(_ConfigCallback != null) _ConfigCallback.onGetDateTime(true, 0, false, 0, dt);
                        } catch (Exception ex) {
                            if(_ConfigCallback != null) _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                    }
                });
    }

    /**
     * Writes the broadcast interval and then the transmit power code in two chained writes, and
     * reports once through onSetBroadcastSetting. transmitRate is not used.
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) //设置广播设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetBroadcastSetting");

        // The long interval is cast to int before TypeConvertUtil encodes it, so only its low 32
        // bits are passed on.
        byte[] bs = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval);

        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                bs,
                200,
                new BleWriteCallback() {
                    // The power write starts only after the interval write succeeds; if the
                    // interval write fails, the power is never sent.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        byte[] bs = null;

                        // Maps power levels to device codes: 4→0x00, 0→0x01, -4→0x02, -8→0x03,
                        // -12→0x04, -16→0x05, -30→0x07. Code 0x06 is never produced.
                        // GetBroadcastSetting applies the reverse table.
                        if (transmitPower == 4) {
                            bs = new byte[] { 0x00 };
                        } else if (transmitPower == 0) {
                            bs = new byte[] { 0x01 };
                        } else if (transmitPower == -4) {
                            bs = new byte[] { 0x02 };
                        } else if (transmitPower == -8) {
                            bs = new byte[] { 0x03 };
                        } else if (transmitPower == -12) {
                            bs = new byte[] { 0x04 };
                        } else if (transmitPower == -16) {
                            bs = new byte[] { 0x05 };
                        } else if (transmitPower == -30) {
                            bs = new byte[] { 0x07 };
                        } else {
                            // Any other value, such as -20 or 8, is sent as 0x01, the same code as
                            // 0.
                            bs = new byte[] { 0x01 };
                        }


                        // Only this second write's success reports true, so true means both
                        // characteristics were written.
                        BleManager.getInstance().write(_BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                bs,
                                200,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        if(_ConfigCallback != null) _ConfigCallback.onSetBroadcastSetting(true);
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        if(_ConfigCallback != null) _ConfigCallback.onSetBroadcastSetting(false);
                                    }
                                });
                    }

                    // The interval write failed, so false is reported and the power write is
                    // skipped.
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) _ConfigCallback.onSetBroadcastSetting(false);
                    }
                });
    }

    /**
     * Hold the interval from the first read of GetBroadcastSetting until the chained power read
     * completes, so both are reported together.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;
    /**
     * Reads the interval and then the power code, from the two characteristics that
     * SetBroadcastSetting writes, and reports both through onGetBroadcastSetting. The rate is
     * always reported as 0.
     */
    @Override
    public void GetBroadcastSetting() //获取广播设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "GetBroadcastSetting");

        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // Decoded by TypeConvertUtil. An exception here, or while starting the
                            // next read, is caught below and reported as failure.
                            BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);

                            // Started from the first success callback, so BroadcastInterval is
                            // already set when this result arrives.
                            BleManager.getInstance().read(_BleDevice,
                                    Device_SERVICE,
                                    "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                    200,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {

                                                // Reverse of the table in SetBroadcastSetting: 0x03
                                                // gives -8 and 0x07 gives -30. Only the first byte
                                                // is examined. An empty array throws, and the catch
                                                // below reports failure.
                                                if (data[0] == 0x00) {
                                                    TransmitPower = 4;
                                                } else if (data[0] == 0x01) {
                                                    TransmitPower = 0;
                                                } else if (data[0] == 0x02) {
                                                    TransmitPower = -4;
                                                } else if (data[0] == 0x03) {
                                                    TransmitPower = -8;
                                                } else if (data[0] == 0x04) {
                                                    TransmitPower = -12;
                                                } else if (data[0] == 0x05) {
                                                    TransmitPower = -16;
                                                } else if (data[0] == 0x07) {
                                                    TransmitPower = -30;
                                                } else {
                                                    // Any unlisted code, including 0x06, reads as 0. A
                                                    // value sent as the 0x01 default therefore also
                                                    // reads back as 0.
                                                    TransmitPower = 0;
                                                }


                                                // The last argument, the rate, is always 0.
                                                if(_ConfigCallback != null)
                                                    _ConfigCallback.onGetBroadcastSetting(
                                                            true,
                                                            BroadcastInterval,
                                                            TransmitPower,
                                                            0);
                                            } catch (Exception ex) {
                                                if(_ConfigCallback != null)
                                                    _ConfigCallback.onGetBroadcastSetting(
                                                            false,
                                                            0,
                                                            0,
                                                            0);
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if(_ConfigCallback != null)
                                                _ConfigCallback.onGetBroadcastSetting(
                                                        false,
                                                        0,
                                                        0,
                                                        0);
                                        }
                                    });

                        } catch (Exception ex) {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetBroadcastSetting(
                                        false,
                                        0,
                                        0,
                                        0);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        // The interval read failed, so the power read never starts.
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetBroadcastSetting(
                                    false,
                                    0,
                                    0,
                                    0);
                    }
                });
    }

    /**
     * Writes the logging interval and reports through onSetLogSetting. Of the eight parameters
     * only logInterval reaches the device: the delay, flags, unit, start mode and start time are
     * not sent.
     */
    @Override
    public void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean disableStopButton, int startMode, long startTime) //设置记录设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetLogSetting");

        byte[] bs = null;


        // The long is cast to int before TypeConvertUtil encodes it, so only its low 32 bits are
        // passed on.
        byte[] bs0 = TypeConvertUtil.GetDevice2Bytes((int)logInterval);
        byte[] bs1 = TypeConvertUtil.GetDevice2Bytes((int)logInterval);

        bs = BytesUtil.MergeTowBytes(bs0, bs1);

        // A single write; success reports true without reading back.
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                bs,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) _ConfigCallback.onSetLogSetting(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) _ConfigCallback.onSetLogSetting(false);
                    }
                });
    }

    /**
     * Reads the logging characteristic and reports its first two bytes as the interval. Every
     * other field of onGetLogSetting is reported as 0 or false.
     */
    @Override
    public void GetLogSetting() //获取记录设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "GetLogSetting");

        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {

                        byte[] bs = BytesUtil.CloneRange(data, 0, 2);
                        // The two bytes are formatted as hex text and parsed base 16, so the first
                        // byte is the high byte: 0x01, 0x2C gives the hex text 012C, which parses
                        // to 300.
                        long loggingInterval = Integer.parseInt(HexUtil.formatHexString(bs), 16);

                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetLogSetting(
                                    true,
                                    loggingInterval,
                                    0,
                                    false,
                                    false,
                                    0,
                                    false,
                                    0,
                                    0);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {

                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetLogSetting(
                                    false,
                                    0,
                                    0,
                                    false,
                                    false,
                                    0,
                                    false,
                                    0,
                                    0);
                    }
                });
    }

    /**
     * Five buffers of 20, 20, 20, 20 and 16 bytes, 96 in all, one per PDF characteristic in chain
     * order. Both PDF methods replace the list at their start, and their callbacks fetch slots
     * from whatever list is current then. A SetPDFSetting and a GetPDFSetting must therefore not
     * run at the same time.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    /**
     * Text decoded from slots 2 to 4 by GetPDFSetting, cleared at the start of each read.
     */
    private String Description = null;
    /**
     * Splits the description over three slots, writes all five PDF characteristics in a fixed
     * order and reports through onSetPDFSetting.
     */
    @Override
    public void SetPDFSetting(String language, boolean showDataList, String description) //设置PDF设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetPDFSetting");

        // Slots 0 and 1 are always written as zeros here, so language and showDataList are never
        // sent. Only the description fills slots 2..4.
        OtherBytes = new ArrayList<byte[]>();
        // Every buffer starts zero-filled, so the unused slots and any bytes past a short
        // description are sent as zeros.
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        try {
            // A null description returns here with no callback and no BLE traffic. An empty
            // description skips the slot copies below and writes five zero buffers.
            if(description == null) return;

            byte[] dd = description.getBytes("UTF-8");

            // More than 56 UTF-8 bytes, the combined size of slots 2 to 4, is rejected. This
            // failure is reported directly on the calling thread, not posted.
            if(dd == null || dd.length > 56) {
                if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                return;
            }

            // Slot 2 takes bytes 0 to 19, slot 3 bytes 20 to 39 and slot 4 bytes 40 to 55, each
            // padded out to its slot size. For a 45-byte description, slots 2 and 3 are full and
            // slot 4 gets 5 bytes padded to 16.
            if(dd.length > 0) OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(dd, 0, dd.length >= 20 ? 20 : dd.length), 20));

            // A multi-byte UTF-8 character may be split across two slots. GetPDFSetting joins the
            // slots before decoding, so the split is undone on read.
            if(dd.length > 20) OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(dd, 20, dd.length >= 40 ? 20 : dd.length - 20), 20));

            // At exactly 56 bytes the last slot is full; the length check above keeps its count at
            // 16 or fewer.
            if(dd.length > 40) OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(dd, 40, dd.length >= 56 ? 16 : dd.length - 40), 16));


            //1
            BleManager.getInstance().write(_BleDevice, Device_SERVICE,
                    "27763B27-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(0), 200, new BleWriteCallback() {
                        // Each success callback starts the next write, so the five characteristics
                        // are written strictly in order. The first failure reports false and stops
                        // the chain, and characteristics written before it keep their new values.
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            //2
                            BleManager.getInstance().write(_BleDevice, Device_SERVICE,
                                    "27763B28-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(1), 200, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            //3
                                            BleManager.getInstance().write(_BleDevice, Device_SERVICE,
                                                    "27763B29-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(2), 200, new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            //4
                                                            BleManager.getInstance().write(_BleDevice, Device_SERVICE,
                                                                    "27763B2A-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(3), 200, new BleWriteCallback() {
                                                                        @Override
                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                            //5
                                                                            BleManager.getInstance().write(_BleDevice, Device_SERVICE,
                                                                                    "27763B2B-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(4), 200, new BleWriteCallback() {
                                                                                        @Override
                                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                                            // Reached only after all five writes have succeeded.
                                                                                            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(true);
                                                                                        }

                                                                                        @Override
                                                                                        public void onWriteFailure(BleException exception) {
                                                                                            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                                                                                        }
                                                                                    });
                                                                        }

                                                                        @Override
                                                                        public void onWriteFailure(BleException exception) {
                                                                            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                                        }
                                    });
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                        }
                    });

        } catch (Exception ex) {
            // Covers the UTF-8 encoding and the start of the first write; the later writes run in
            // callbacks outside this try.
            if(_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
        }
    }

    /**
     * Reads the five PDF characteristics in order, rebuilds the description from the last three
     * and reports through onGetPDFSetting. The language and list-flag arguments are always null
     * and false.
     */
    @Override
    public void GetPDFSetting() //获取PDF设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "GetPDFSetting");

        // Reset to zeros, so a slot whose read returns too few bytes counts as empty instead of
        // keeping data from an earlier call.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        Description = null;

        // Each success callback starts the next read, and the first failure reports false and
        // stops the chain. All five reads must succeed before a description is reported.
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));
                        // Only the first 20 bytes are kept. A shorter or null response leaves the
                        // slot zero-filled, and the log line shows the raw response either way.
                        if(data != null && data.length >= 20) OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));

                        BleManager.getInstance().read(_BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                200,
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {

                                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                        if(data != null && data.length >= 20) OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));

                                        BleManager.getInstance().read(_BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                200,
                                                new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {

                                                        Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                        if(data != null && data.length >= 20) OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));

                                                        BleManager.getInstance().read(_BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                200,
                                                                new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {

                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                        if(data != null && data.length >= 20) OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));

                                                                        BleManager.getInstance().read(_BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                200,
                                                                                new BleReadCallback() {
                                                                                    @Override
                                                                                    public void onReadSuccess(byte[] data) {

                                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                        // The last slot is 16 bytes, matching the size
                                                                                        // SetPDFSetting writes.
                                                                                        if(data != null && data.length >= 16) OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));


                                                                                        try {
                                                                                            // Slots 0 and 1 are combined here, but only slots
                                                                                            // 2..4 go into the reported description. The
                                                                                            // language argument of the callback is always null.
                                                                                            byte[] bs0 = BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1));

                                                                                            BytesUtil.TrimEnd(bs0);

                                                                                            byte[] bs1 = OtherBytes.get(2);
                                                                                            byte[] bs2 = OtherBytes.get(3);
                                                                                            byte[] bs3 = OtherBytes.get(4);

                                                                                            // Joins slots 2 to 4 into 56 bytes before decoding,
                                                                                            // so a UTF-8 character split across a slot boundary
                                                                                            // decodes whole.
                                                                                            byte[] dd = BytesUtil.Merge(bs1, bs2, bs3);

                                                                                            // String.trim removes leading and trailing
                                                                                            // characters up to U+0020, including NUL, so the
                                                                                            // zero padding disappears: "Lab A" followed by 51
                                                                                            // zero bytes reads back as "Lab A". If the merge
                                                                                            // returns null, Description stays null but success
                                                                                            // is still reported.
                                                                                            if(dd != null) Description = new String(dd, "UTF-8").trim();

                                                                                            if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(true, null, false, Description);
                                                                                        } catch (Exception ex) {
                                                                                            // Any exception while merging or decoding reports
                                                                                            // false with a null description.
                                                                                            if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onReadFailure(BleException exception) {
                                                                                        if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                                    }
                                                                                });
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                    }
                                });
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null, false, null);
                    }
                });
    }

    /**
     * Built by GetAlarm from its single read; null until a read gets far enough to create it.
     */
    private List<AlarmSetting> TempAlarmList = null;
    /**
     * Writes one temperature low/high pair as two bytes and reports through onSetAlarm.
     */
    @Override
    public void SetAlarm(List<AlarmSetting> temperatureAlarm, List<AlarmSetting> humidityAlarm) //设置报警设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "SetAlarm");

        // Only the first temperature entry is used, and humidity is ignored. The entry must have
        // both limits enabled and in -40 to 125; otherwise failure is reported with no BLE
        // traffic. An empty or null list is also rejected.
        if(temperatureAlarm == null || temperatureAlarm.size() == 0 || !temperatureAlarm.get(0).L_Enable
                || !temperatureAlarm.get(0).H_Enable || temperatureAlarm.get(0).L < -40 || temperatureAlarm.get(0).L > 125
                || temperatureAlarm.get(0).H < -40 || temperatureAlarm.get(0).H > 125) {

            // Called directly rather than posted, so the callback runs on the caller's thread
            // before SetAlarm returns.
            if(_ConfigCallback != null) _ConfigCallback.onSetAlarm(false);
            return;
        }

        // Each limit is narrowed to a signed byte. The checked range of -40 to 125 fits in -128 to
        // 127, so whole values survive the cast; a fractional part is dropped toward zero, so
        // -12.7 becomes -12.
        byte[] bs = new byte[] { (byte)temperatureAlarm.get(0).L,
                (byte)temperatureAlarm.get(0).H, };

        // Writes to the characteristic that GetAlarm reads; success reports true without reading
        // back.
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                bs,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetAlarm(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetAlarm(false);
                    }
                });
    }

    /**
     * Reads the two-byte alarm characteristic and reports one temperature entry with both limits
     * enabled. The humidity list is always null.
     */
    @Override
    public void GetAlarm() //获取报警设置
    {
        if(_BleDevice == null) return;

        Log.i(TAG, "GetAlarm");

        // Cleared so that each call builds a fresh list instead of appending to an earlier result.
        TempAlarmList = null;

        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // The bytes are signed, so 0xD8 reads as -40 and 0x7D as 125, matching
                            // the signed values SetAlarm writes.
                            double tempL1 = data[0];
                            double tempH1 = data[1];

                            if(TempAlarmList == null) TempAlarmList = new ArrayList<AlarmSetting>();

                            // Both enables are reported as true, and the alarm types and delays as
                            // 0, because the characteristic holds only the two limits.
                            AlarmSetting A1 = new AlarmSetting(
                                    true, //L_Enable
                                    tempL1, //L
                                    true, //H_Enable
                                    tempH1, //H
                                    0,  //int L_alarmType
                                    0L,  //long L_delayTime
                                    0,  //int H_alarmType
                                    0L);  //long H_delayTime

                            TempAlarmList.add(A1);

                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetAlarm(true, TempAlarmList, null);
                        } catch (Exception ex) {
                            // On a short array the index throws before the list is created, so
                            // failure reports null. onReadFailure below also passes null, because
                            // the list was cleared at the start.
                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetAlarm(false, TempAlarmList, null);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetAlarm(false, TempAlarmList, null);
                    }
                });
    }

    /**
     * Empty: nothing is sent and no callback fires.
     */
    @Override
    public void StartDfu() {

    }

    /**
     * Sends nothing to the device and ignores isImmediatelyStart. Success is posted on every call,
     * even when no device is stored, because this method has no device check.
     */
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(_ConfigCallback != null) _ConfigCallback.onSetSaveChanged(true);
            }
        });
    }

}
