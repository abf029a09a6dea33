/*
 * Drives the configuration of one BLE device by reading and writing characteristics under a single
 * GATT service through the shared BleManager, and reports each outcome to the IConfigCallback
 * given to Initialize. Initialize must run first, because every method that talks to the device
 * returns silently while _BleDevice is null. Each operation is asynchronous: it starts a read or
 * write and returns, and the result arrives later through the matching callback method. Multi-step
 * operations nest the next read or write inside the previous success handler, so the steps run
 * strictly in order and stop at the first failure. Partial results wait in instance fields between
 * steps.
 */
package com.obvania.devices.bt05b;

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

public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";
    /**
     * UUID of the one service under which every characteristic in this class is read or written.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic that both Unlock and SetPassword write the six digit bytes to; nothing in
     * this class reads it back.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Handler on the main looper, used for results known before any BLE traffic: posting makes the
     * callback run on the main thread after the calling method has already returned.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    //region 公共属性
    public String ID = null;

    //endregion

    //region ConfigManagerBase Override

    @Override
    public void Initialize(Object device, IConfigCallback configCallback) {

        // Both arguments are required. A null device or callback throws at once, and the stored
        // fields keep their previous values.
        if (device == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (configCallback == null)
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");

        // The cast throws ClassCastException for anything other than a BleDevice, so callers must
        // pass the scanned BleDevice itself.
        _BleDevice = (BleDevice) device;
        _ConfigCallback = configCallback;
    }

    public boolean IsCnnected() {
        // Returns false before Initialize rather than asking BleManager about a null device.
        if (_BleDevice == null)
            return false;

        return BleManager.getInstance().isConnected(_BleDevice);
    }

    @Override
    public void Notify() {

    }

    @Override
    public void Unlock(String password) {
        // With no device set, nothing is sent and no callback fires, so a caller waiting for
        // onUnlock would never hear back.
        if (_BleDevice == null)
            return;

        Log.i(TAG, "Unlock");

        //验证数字格式
        if (!Pattern.matches("[0-9]{6}", password)) {
            // Pattern.matches requires the whole string to be exactly six ASCII digits, so "12345"
            // and "1234567" both fail here, and a null password throws NullPointerException before
            // anything is sent. The failure is posted to the main thread and reported as
            // onUnlock(true, false).
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onUnlock(true, false); //密码错误
                }
            });
            return;
        }

        //发送密码
        byte[] bytes = new byte[6];
        // Each character becomes its numeric value rather than its ASCII code, so "123456" is sent
        // as the bytes 1,2,3,4,5,6. The regex check above guarantees each parse succeeds.
        bytes[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(password.substring(2, 3));

        bytes[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // Success here only means the write completed. It is reported as onUnlock(true, true), and
        // a failed write as onUnlock(true, false); the first argument is true in every outcome of
        // this method.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onUnlock(true, false);
            }
        });
    }

    /**
     * Results of the first read in GetDeviceInfo, kept in fields so the nested second-read handler
     * can report all of them together.
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;

    @Override
    public void GetDeviceInfo() {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetDeviceInfo");

        // Cleared first so values left over from an earlier call are not reported after a partial
        // run.
        DeviceName = null;
        HardwareType = null;
        Version = null;

        // The name read must succeed before the hardware and version read is issued; the two reads
        // never overlap.
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B40-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // Byte 0 holds the name length and the name follows it, the same layout
                    // SetDeviceName writes. For example, {3,'A','B','C',0,...} gives "ABC". A
                    // length byte longer than the data makes the copy fail, which lands in the
                    // catch below.
                    DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]), "UTF-8").trim();
                    // Issued only after the name was decoded, so DeviceName is already set when
                    // this handler reports.
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B23-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            // The first two bytes are formatted as hex for the hardware type and
                            // the third byte for the version, so the reply must be at least three
                            // bytes long.
                            HardwareType = HexUtil.formatHexString(new byte[]{data[0], data[1]});
                            Version = HexUtil.formatHexString(new byte[]{data[2]});

                            if (_ConfigCallback != null)
                                _ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2);
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_ConfigCallback != null)
                                _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    });
                } catch (Exception ex) {
                    // Reached when decoding the name throws; all fields are reported as null with
                    // a failure flag.
                    if (_ConfigCallback != null)
                        _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
            }
        });
    }

    //endregion

    @Override
    public void SetPassword(int level, String password) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetPassword");

        // Same six-digit rule as Unlock, but a bad format is reported as onSetPassword(false),
        // posted to the main thread.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetPassword(false);
                }
            });
            return;
        }

        //发送密码
        byte[] bytes = new byte[6];
        // Encoded exactly as in Unlock and written to the same characteristic, so the device gets
        // the same six digit values either way.
        bytes[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(password.substring(2, 3));

        bytes[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // Success or failure of this single write is the whole result. No read-back confirms that
        // the password changed.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetPassword(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetPassword(false);
            }
        });
    }

    @Override
    public void SetDeviceName(String name) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetDeviceName");

        //区分名字超出8字节和闪退
        try {
            // The name is measured in UTF-8 bytes, not characters, so a multibyte character uses
            // up to three or four of the allowed bytes.
            byte[] nameBytes = name.getBytes("UTF-8");
            // One length byte is prepended, the layout GetDeviceInfo decodes. Casting the length
            // to a byte is safe here because any name long enough to overflow it fails the size
            // check below.
            byte[] bytes = BytesUtil.MergeTowBytes(new byte[]{(byte) nameBytes.length}, nameBytes);
            // The whole payload, prefix included, must fit in 8 bytes, so names can be at most 7
            // UTF-8 bytes. For example, "Probe1" gives 1+6=7 bytes and is sent, while "Sensor01"
            // gives 1+8=9 bytes and is rejected with onSetDeviceName(false).
            if (bytes.length > 8) {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDeviceName(false);
                    }
                });
                return;
            }

            // This is the same characteristic that GetDeviceInfo reads the name from.
            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B40-999C-4D6A-9FC4-C7272BE10900", bytes, 200, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(true);
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(false);
                }
            });

        } catch (Exception ex) {
            // A null name throws NullPointerException at getBytes and ends here, reported through
            // the main handler like the too-long case.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(false);
                }
            });
        }
    }

    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetDateTime");

        //BLE设备时间从当前UTC获取
        long utc = new Date().getTime() - DateUtil.GetSystemTimeZone() * 60 * 1000;
        // The current instant is shifted back by DateUtil.GetSystemTimeZone() minutes. If that
        // value is the local offset, then reading the shifted instant in the default zone yields
        // the UTC wall-clock fields. For example, with an offset of 480, the code subtracts
        // 28,800,000 ms.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(utc));

        byte[] bytes = new byte[6];
        // The year is sent without its leading digit: 2024 becomes "2024", then "024", then 24.
        // GetDateTime adds "20" back in front.
        bytes[0] = (byte) TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1)));
        // Calendar.MONTH counts from zero, so one is added to send March as 3.
        bytes[1] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH) + 1);
        bytes[2] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.DAY_OF_MONTH));
        bytes[3] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY));
        bytes[4] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE));
        bytes[5] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND));

        // All six bytes go in one write, so the device gets the whole clock value at once.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B20-999C-4D6A-9FC4-C7272BE10900", bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(false);
            }
        });
    }

    @Override
    public void GetDateTime() {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetDateTime");

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B20-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // The six bytes are joined as decimal text and parsed, so {24,3,5,14,7,9} becomes
                // "2024/3/5 14:7:9" as a UTC wall-clock time. A short reply or an unparsable
                // string ends in the catch below.
                try {
                    //把BLE设备中年（减2000）、月、日、时、分、秒转成时间戳
                    Date utc = DateUtil.fromString("20" + data[0] + "/" + data[1] + "/" + data[2] + " " + data[3] + ":" + data[4] + ":" + data[5]);
                    // Adds the same minute offset back that SetDateTime subtracted, so a clock
                    // written by SetDateTime reads back as a timestamp close to the original
                    // instant.
                    long timestamp = utc.getTime() + DateUtil.GetSystemTimeZone() * 60 * 1000;

                    // Only the timestamp comes from the device; the time zone, DST flag and format
                    // are reported as 0, false and 0.
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetDateTime(true, 0, false, 0, timestamp);

                } catch (Exception ex) {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
            }
        });
    }

    /**
     * 设置蓝牙广播（包括发射功率）
     *
     * @param broadcastInterval 广播间隔
     * @param transmitPower     无线发射功率
     * @param transmitRate      无线发射频率
     */
    @Override
    public void SetBroadcastSetting(final long broadcastInterval, final int transmitPower, final int transmitRate) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetBroadcastSetting");

        // The interval is cast from long to int and then encoded in two bytes, so the interval
        // must fit in 16 bits to arrive intact.
        byte[] bytes = TypeConvertUtil.GetDevice2Bytes((int) broadcastInterval);
        // The interval write must succeed before the power write starts. If it fails, the power is
        // never sent and a single false is reported.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B12-999C-4D6A-9FC4-C7272BE10900", bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                byte[] bytes = null;
                // Maps dBm to the device's power code: 4→0, 0→1, -4→2, -8→3, -12→4, -16→5, -30→7.
                // Any other value, such as -20, falls back to code 1, the same code as 0 dBm.
                if (transmitPower == 4)
                    bytes = new byte[]{0};
                else if (transmitPower == 0)
                    bytes = new byte[]{1};
                else if (transmitPower == -4)
                    bytes = new byte[]{2};
                else if (transmitPower == -8)
                    bytes = new byte[]{3};
                else if (transmitPower == -12)
                    bytes = new byte[]{4};
                else if (transmitPower == -16)
                    bytes = new byte[]{5};
                else if (transmitPower == -30)
                    bytes = new byte[]{7};
                else
                    bytes = new byte[]{1};

                // A success here is the only path that reports onSetBroadcastSetting(true),
                // because it means both writes went through.
                BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900", bytes, 200, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(false);
                    }
                });
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetBroadcastSetting(false);
            }
        });
    }

    /**
     * Hold the decoded interval and power between the two nested reads of GetBroadcastSetting, so
     * the inner handler can report both.
     */
    private long BroadcastInterval = 0;     //广播间隔
    private int TransmitPower = 0;          //发射功率

    @Override
    public void GetBroadcastSetting() {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetBroadcastSetting");

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B12-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // Decoded with the TypeConvertUtil helper that pairs with GetDevice2Bytes in
                    // SetBroadcastSetting.
                    BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);
                    // The power read is issued only after the interval was decoded, mirroring the
                    // write order in SetBroadcastSetting.
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            try {
                                // Reverses the table in SetBroadcastSetting. A code outside it,
                                // such as 6, is reported as 0 dBm, the same as code 1. An empty
                                // reply throws and is reported as a failure.
                                if (data[0] == 0)
                                    TransmitPower = 4;
                                else if (data[0] == 1)
                                    TransmitPower = 0;
                                else if (data[0] == 2)
                                    TransmitPower = -4;
                                else if (data[0] == 3)
                                    TransmitPower = -8;
                                else if (data[0] == 4)
                                    TransmitPower = -12;
                                else if (data[0] == 5)
                                    TransmitPower = -16;
                                else if (data[0] == 7)
                                    TransmitPower = -30;
                                else
                                    TransmitPower = 0;

                                // The transmit rate is always reported as 0 because no rate is
                                // read.
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, 0);

                            } catch (Exception ex) {
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_ConfigCallback != null)
                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                        }
                    });
                } catch (Exception ex) {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
            }
        });
    }

    /**
     * 设置记录相关信息
     *
     * @param logInterval       记录间隔
     * @param startDelay        启动延迟
     * @param repeatStart       重复启动
     * @param fullCoverage      满覆盖
     * @param unit              温度单位
     * @param disableStopButton 停止按钮禁用
     * @param startMode         启动方式
     * @param startTime         启动时间
     */
    @Override
    public void SetLogSetting(final long logInterval, final long startDelay, final boolean repeatStart, final boolean fullCoverage, final int unit, final boolean disableStopButton, final int startMode, final long startTime) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetLogSetting");

        byte[] bytes = null;
        // The payload is the 2-byte encoding of logInterval twice in a row, 4 bytes in all;
        // logInterval is cast to int first.
        byte[] b0 = TypeConvertUtil.GetDevice2Bytes((int) logInterval);
        byte[] b1 = TypeConvertUtil.GetDevice2Bytes((int) logInterval);
        bytes = BytesUtil.MergeTowBytes(b0, b1);

        // A single write carries the whole setting, so its outcome is the whole result.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(false);
            }
        });
    }

    @Override
    public void GetLogSetting() {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetLogSetting");

        // These locals never change. They are declared before the read so the anonymous callback
        // can capture them, because Java allows only effectively final locals there. Every field
        // except the interval is therefore reported as false or 0.
        boolean stopButton = false;
        boolean repeatStart = false;
        int unit = 0;
        boolean fullCoverage = false;
        int hpka = 0;
        long powerOffLogRecord = 0;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {

                // Only the first two bytes of the reply are used, the same width as each half
                // written by SetLogSetting.
                byte[] bytes = BytesUtil.CloneRange(data, 0, 2);
                // Turning the bytes into hex text and parsing it base 16 treats the first byte as
                // the high byte, so 0x00,0x3C gives 60 and 0x01,0x2C gives 300.
                long logInterval = Integer.parseInt(HexUtil.formatHexString(bytes), 16);
                long startDelay = 0;

                // The start delay is always reported as 0.
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(true, logInterval, startDelay, repeatStart, fullCoverage, unit, stopButton, hpka, powerOffLogRecord);
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, 0, 0);
            }
        });
    }

    /**
     * Five chunk buffers of 20, 20, 20, 20 and 16 bytes, one per characteristic, from the one
     * ending in 27 up to the one ending in 2B. SetPDFSetting and GetPDFSetting both replace this
     * field and their nested callbacks read it through the field, so a second call replaces the
     * list that a pending chain is still working on.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    /**
     * Last description decoded by GetPDFSetting; it is cleared at the start of each read.
     */
    private String Description = null;

    @Override
    public void SetPDFSetting(String language, boolean showDataLis, String description) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetPDFSetting");

        // Fresh zero-filled chunks, so the first two chunks are always written as 20 zero bytes
        // each, and any unused part of the description chunks is zeros.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        try {
            if (description == null)
                return;

            byte[] bytes = description.getBytes("UTF-8");
            // 56 is the combined size of chunks 2, 3 and 4 (20+20+16). A longer UTF-8 description
            // is rejected before anything is written.
            if (bytes == null || bytes.length > 56) {
                // Unlike the format errors in the other setters, this failure is reported directly
                // on the caller's thread, not posted.
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetPDFSetting(false);
                return;
            }

            if (bytes.length > 0) {
                // The description is cut into chunks 2 to 4 in order. For a 45-byte description,
                // chunk 2 gets bytes 0–19, chunk 3 gets bytes 20–39, and chunk 4 gets bytes 40–44
                // padded out to 16. An empty description leaves all three chunks zero.
                OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(bytes, 0, bytes.length >= 20 ? 20 : bytes.length), 20));
            }

            if (bytes.length > 20) {
                OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(bytes, 20, bytes.length >= 40 ? 20 : bytes.length - 20), 20));
            }

            if (bytes.length > 40) {
                OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(bytes, 40, bytes.length >= 56 ? 16 : bytes.length - 40), 16));
            }

            // The five writes form a chain, each started only from the previous one's success
            // handler, so they reach the device in chunk order. The first failure reports false,
            // and the later chunks are not sent.
            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(0), 200, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(1), 200, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(2), 200, new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(3), 200, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            // Only the last write's success reports
                                            // onSetPDFSetting(true), so true means all five chunks
                                            // were written.
                                            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(4), 200, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(true);
                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onSetPDFSetting(false);
                                        }
                                    });

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {
                                    if (_ConfigCallback != null)
                                        _ConfigCallback.onSetPDFSetting(false);
                                }
                            });
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null)
                                _ConfigCallback.onSetPDFSetting(false);
                        }
                    });
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetPDFSetting(false);
                }
            });

        } catch (Exception ex) {
            // Catches exceptions thrown while encoding, slicing or starting the first write;
            // failures of the later writes are reported by their own handlers.
            if (_ConfigCallback != null)
                _ConfigCallback.onSetPDFSetting(false);
        }
    }

    @Override
    public void GetPDFSetting() {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetPDFSetting");

        // Reset to zeros so any chunk whose read returns too little data stays zero-filled instead
        // of keeping bytes from an earlier call.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        // Cleared so a failed run cannot leave an old description behind.
        Description = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data == null ? "" : HexUtil.formatHexString(data)));
                // A chunk is replaced only when the reply holds at least the full 20 bytes, and
                // only the first 20 are kept. A shorter or null reply leaves zeros but still goes
                // on to the next read.
                if (data != null && data.length >= 20)
                    OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));

                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data == null ? "" : HexUtil.formatHexString(data)));
                        if (data != null && data.length >= 20)
                            OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));

                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                if (data != null && data.length >= 20)
                                    OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                        if (data != null && data.length >= 20)
                                            OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                                // The last chunk is 16 bytes, matching the tail size
                                                // used by SetPDFSetting.
                                                if (data != null && data.length >= 16)
                                                    OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));

                                                try {
                                                    BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                    // Only chunks 2 to 4 carry the description, which is
                                                    // the same 56-byte area that SetPDFSetting fills.
                                                    byte[] bytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                    // String.trim removes every character at or below
                                                    // U+0020, which includes the NUL characters decoded
                                                    // from zero padding. A 45-byte description followed
                                                    // by 11 zero bytes therefore comes back as the
                                                    // original text.
                                                    if (bytes != null)
                                                        Description = new String(bytes, "UTF-8").trim();

                                                    // The language and data-list flag are always
                                                    // reported as null and false; only the description
                                                    // comes from the device.
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onGetPDFSetting(true, null, false, Description);

                                                } catch (Exception ex) {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                }
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {
                                                if (_ConfigCallback != null)
                                                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                    }
                                });
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                            }
                        });
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                    }
                });
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
            }
        });

    }

    /**
     * List that GetAlarm builds; it is reset to null at the start of each read.
     */
    private List<AlarmSetting> AlarmList = null;

    @Override
    public void SetAlarm(List<AlarmSetting> alarmList, List<AlarmSetting> rhAlarmList) {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetAlarm");

        // Only the first entry is used, and rhAlarmList is ignored. Both limits must be enabled,
        // and lie in -40 to 80. Otherwise the call fails at once with no write.
        if (alarmList == null || alarmList.size() == 0 || !alarmList.get(0).L_Enable || !alarmList.get(0).H_Enable || alarmList.get(0).L < -40 || alarmList.get(0).L > 80 || alarmList.get(0).H < -40 || alarmList.get(0).H > 80) {
            if (_ConfigCallback != null)
                _ConfigCallback.onSetAlarm(false);
            return;
        }

        // The limits are cast straight to signed bytes, so fractions are dropped toward zero:
        // -12.7 is sent as -12. The -40 to 80 check keeps every value within the byte range.
        byte[] bytes = new byte[]{
                (byte) alarmList.get(0).L,
                (byte) alarmList.get(0).H
        };

        // Both limits go in one 2-byte write; enable flags, delays and alarm types are not sent.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", bytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(false);
            }
        });
    }

    @Override
    public void GetAlarm() {

        if (_BleDevice == null)
            return;

        Log.i(TAG, "GetAlarm");

        // Reset first, so a read that fails before the list is built reports a null list.
        AlarmList = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {

                try {
                    boolean l_Enable = true;            //L报警
                    // Java bytes are signed, so a reply byte of 0xF6 gives -10.0. This lets the
                    // -40 to 80 limits written by SetAlarm come back with their sign intact.
                    double L = data[0];
                    boolean h_Enable = true;            //H报警
                    double H = data[1];
                    long l_delayTime = 0;
                    long h_delayTime = 0;
                    int l_alarmType = 0;
                    int h_alarmType = 0;

                    if (AlarmList == null)
                        AlarmList = new ArrayList<AlarmSetting>();

                    // Both enable flags are set to true, and the delays and alarm types are 0,
                    // because the device reply holds only the two limits.
                    AlarmSetting A1 = new AlarmSetting(l_Enable, L, h_Enable, H, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                    AlarmList.add(A1);

                    // The list is returned with exactly one entry, and the humidity list is always
                    // null.
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(true, AlarmList, null);

                } catch (Exception ex) {
                    // A reply shorter than two bytes throws and ends here; the list may still be
                    // null at this point.
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(false, AlarmList, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetAlarm(false, AlarmList, null);
            }
        });
    }

    //region 基础扩展

    @Override
    public void StartDfu() {

    }

    //保存修改
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {

        //BT05B不需要调用设备接口，直接返成功
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // No _BleDevice check guards this method, so it reports success even before
                // Initialize, provided a callback has been set.
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetSaveChanged(true);
            }
        });
    }

    //endregion
}
