/*
 * Configures one BLE device through the BleManager singleton. Each public read or write method
 * reads or writes fixed characteristics under one service and reports its outcome through the
 * IConfigCallback stored by Initialize. Initialize must run first: until it stores a device, the
 * read and write methods return at once without a callback. Settings that span several
 * characteristics are handled by chaining the next read or write inside the previous success
 * callback, so steps never overlap and the first failure ends the chain with a failure report.
 * Partial results collect in instance fields that several methods reset at their start, so
 * overlapping calls of the same method share and overwrite that state.
 */
package com.obvania.devices.bt04;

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
 * Works on the _BleDevice and _ConfigCallback fields it inherits from ConfigManagerBase. Every
 * operation reads those fields when it runs, so calling Initialize again redirects later calls and
 * any callbacks still pending.
 */
public class ConfigManager extends ConfigManagerBase
{
    /**
     * 默认构造函数
     */
    public ConfigManager() {
    }

    // Log TAG
    public final String TAG = "ConfigManager";

    /**
     * 服务和密码特征的UUID
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Unlock and SetPassword both write to this characteristic, using the same six-byte digit
     * encoding.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper. Unlock, SetPassword, SetDeviceName and SetSaveChanged post through
     * it, so those callbacks reach the main thread after the calling method has returned, not from
     * inside the call.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    public String ID = null;

    /**
     * 初始化数据管理类
     *
     * @param device 数据源对象
     * @param configCallback 数据回调接口
     *
     * */
    public void Initialize(Object device, IConfigCallback configCallback)
    {
        // Both checks run before either field changes, so a rejected call keeps the previously
        // stored device and callback.
        if (device == null) { throw new java.lang.IllegalArgumentException("BleDevice can not be Null!"); }
        if (configCallback == null) { throw new java.lang.IllegalArgumentException("DeviceConfigCallback can not be Null!"); }

        // The cast throws ClassCastException for anything other than a BleDevice. Every BLE call
        // in this class passes this stored device to BleManager.
        _BleDevice = (BleDevice)device;
        _ConfigCallback = configCallback;
    }

    /**
     * 判断设备是否连接
     *
     * */
    public boolean IsCnnected()
    {
        // Without Initialize there is no device to query, so this reports not connected rather
        // than passing null to BleManager.
        if (_BleDevice == null)
            return false;

        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * 空实现
     *
     * */
    public void Notify(){

    }

    /**
     * 输入密码，解锁
     *
     * @param password 密码
     */
    public void Unlock(String password)
    {
        // Until Initialize has stored a device, the call is dropped without any callback, as in
        // the other read and write methods.
        if(_BleDevice == null)
            return;

        Log.i(TAG, "Unlock");
        // The whole string must be exactly six ASCII digits. "12345" or "12a456" fails here
        // without any BLE traffic.
        if (!Pattern.matches("[0-9]{6}", password)) {
            // The second onUnlock argument carries the outcome. The first argument is true on all
            // three paths in this method.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onUnlock(true, false);
                }
            });
            return;
        }

        // Each character is cut out and parsed on its own, so each digit becomes one byte holding
        // its numeric value, not its character code. For example, "204519" is sent as {2, 0, 4, 5,
        // 1, 9}.
        String d0 = password.substring(0, 1);
        String d1 = password.substring(1, 2);
        String d2 = password.substring(2, 3);
        String d3 = password.substring(3, 4);
        String d4 = password.substring(4, 5);
        String d5 = password.substring(5, 6);
        byte[] vmac = new byte[]{(byte)Integer.parseInt(d0), (byte)Integer.parseInt(d1), (byte)Integer.parseInt(d2),(byte)Integer.parseInt(d3),(byte)Integer.parseInt(d4),(byte)Integer.parseInt(d5)};

        // Only the outcome of the write decides the result. Nothing is read back from the device
        // to confirm the unlock.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, vmac, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onUnlock(true, false);
            }
        });
    }

    /**
     *  获取设备基本信息
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;
    /**
     * Reads the name characteristic first, then the hardware and version characteristic, and
     * reports all three values in one onDeviceInfo call. A failure in either read, or in decoding
     * the name, reports false with all values null.
     */
    public void GetDeviceInfo()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetDeviceInfo");
        // Cleared at the start of each request. The success report at the end of the chain uses
        // the values this chain fills in.
        DeviceName = null;
        HardwareType = null;
        Version = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B40-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] b) {
                try {
                    // Byte 0 is the name length and the UTF-8 text follows, the layout
                    // SetDeviceName writes. An empty reply throws at b[0] and lands in the catch
                    // below as a failure. Trim drops any padding around the name.
                    DeviceName = new String(BytesUtil.CloneRange(b, 1, b[0]), "UTF-8").trim();

                    // The second read starts only after the name has been decoded, so the two
                    // reads never run at the same time.
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B23-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] b) {
                            // Bytes 0 and 1 become the hardware type as hex text, and byte 2
                            // becomes the version. A reply of {0x01, 0x0A, 0x03} gives the hex
                            // text of 01 0A as the type and of 03 as the version.
                            HardwareType = HexUtil.formatHexString(new byte[]{b[0], b[1]});
                            Version = HexUtil.formatHexString(new byte[]{b[2]});

                            if(_ConfigCallback != null)
                                _ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2);
                        }

                        @Override
                        public void onReadFailure(BleException e) {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    });
                } catch (Exception ex) {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                }
            }

            @Override
            public void onReadFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
            }
        });

    }

    /**
     * 设置密码
     *
     * @param level 要设置的密码级别
     * @param password 密码内容
     */
    public void SetPassword(int level, String password)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetPassword");
        // Uses the same six-digit check and the same digit-per-byte encoding as Unlock, and writes
        // to the same characteristic. Only the callback differs, and here its single argument is
        // the result.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetPassword(false);
                }
            });
            return;
        }

        // The level argument is not sent.
        String d0 = password.substring(0, 1);
        String d1 = password.substring(1, 2);
        String d2 = password.substring(2, 3);
        String d3 = password.substring(3, 4);
        String d4 = password.substring(4, 5);
        String d5 = password.substring(5, 6);
        byte[] vmac = new byte[]{(byte)Integer.parseInt(d0), (byte)Integer.parseInt(d1), (byte)Integer.parseInt(d2),(byte)Integer.parseInt(d3),(byte)Integer.parseInt(d4),(byte)Integer.parseInt(d5)};

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, vmac, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetPassword(true);
            }

            @Override
            public void onWriteFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetPassword(false);
            }
        });
    }

    /**
     * 设置设备名字
     *
     * @param name 要设置的名称
     */
    public void SetDeviceName(String name)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetDeviceName");
        // A null name throws NullPointerException at getBytes, and the catch below reports it as a
        // failure.
        try
        {
            byte[] nameByte = name.getBytes("UTF-8");
            // The one-byte prefix counts UTF-8 bytes, not characters, and the frame including the
            // prefix must fit in 8 bytes, leaving at most 7 bytes of text. "Lab1" becomes {4, 'L',
            // 'a', 'b', '1'} (5 bytes). An 8-letter ASCII name makes 9 bytes and is rejected, and
            // so is a 3-character name needing 3 bytes each.
            nameByte = BytesUtil.MergeTowBytes(new byte[]{(byte)nameByte.length}, nameByte);
            if(nameByte.length > 8 )
            {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetDeviceName(false);
                    }
                });
                return;
            }
            // Writes to the same characteristic GetDeviceInfo reads the name from, so the length
            // prefix written here is what that method reads.
            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B40-999C-4D6A-9FC4-C7272BE10900", nameByte, 200, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(true);
                }

                @Override
                public void onWriteFailure(BleException e) {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(false);
                }
            });
        }
        catch (Exception ex)
        {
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
     * 设置设备日期和时间
     *
     * @param timezone   时区
     * @param isDST     是否使用夏令时
     * @param dstChange 夏令时间变化量
     * @param dateTime  日期和时间
     */
    public void SetDateTime(int timezone, boolean isDST, int dstChange, long dateTime)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetDateTime");
        // The bytes come from the phone clock. The current instant is shifted back by
        // GetSystemTimeZone() times 60,000 ms, so that value is treated as minutes. GetDateTime
        // adds the same amount back when it decodes the device time.
        long sysDateTime = new java.util.Date().getTime() - (DateUtil.GetSystemTimeZone() * 60 * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(sysDateTime));

        // Writes six one-byte fields: two-digit year, month 1-12 (Calendar counts months from 0),
        // day, hour, minute and second. The year loses its first digit, so 2024 becomes "024" and
        // then 24. GetDateTime prefixes "20" to rebuild it.
        byte[] dt = new byte[]{
                (byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1))),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH) + 1),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.DATE)),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY)),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE)),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND))
        };

        // Writes to the same characteristic GetDateTime reads back.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B20-999C-4D6A-9FC4-C7272BE10900", dt, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(true);
            }

            @Override
            public void onWriteFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(false);
            }
        });
    }

    /**
     * 获取设备日期和时间
     */
    public void GetDateTime()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetDateTime");
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B20-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] b) {
                try
                {
                    // Rebuilds the text from the six bytes, so {24, 3, 5, 14, 7, 9} becomes
                    // "2024/3/5 14:7:9". Fields are not zero-padded, bytes are signed (any value
                    // above 127 shows as negative), and a reply shorter than 6 bytes throws into
                    // the catch.
                    Date dt = DateUtil.fromString("20" + b[0] + "/" + b[1] + "/" + b[2] + " " + b[3] + ":" + b[4] + ":" + b[5]);
                    // Reverses the shift SetDateTime applies before writing. Timezone, DST and DST
                    // change are reported as 0, false and 0 on every path.
                    long dtl = dt.getTime() + (DateUtil.GetSystemTimeZone() * 60 * 1000);
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetDateTime(true, 0, false, 0, dtl);
                }
                catch (Exception ex)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                }
            }

            @Override
            public void onReadFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
            }
        });
    }

    /**
     * 设置广播设置
     *
     * @param broadcastInterval 广播间隔
     * @param transmitPower     无线信号传输功率
     * @param transmitRate      无线信号传输速率
     */
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetBroadcastSetting");
        // The long interval is narrowed to int and sent as two bytes first. The power code is
        // written only after this write succeeds, so a failure here leaves the power setting
        // unchanged and reports false once.
        byte[] sendBytes = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval);
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B12-999C-4D6A-9FC4-C7272BE10900", sendBytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // Maps the accepted power values to device codes: 4→0, 0→1, -4→2, -8→3, -12→4,
                // -16→5 and -30→7. Any other value, for example -20, is sent as code 1, the same
                // as 0. No input produces code 6.
                byte[] p = null;
                if(transmitPower == 4) {
                    p = new byte[]{(byte)0};
                } else if(transmitPower == 0) {
                    p = new byte[]{(byte)1};
                } else if(transmitPower == -4) {
                    p = new byte[]{(byte)2};
                } else if(transmitPower == -8) {
                    p = new byte[]{(byte)3};
                } else if(transmitPower == -12) {
                    p = new byte[]{(byte)4};
                } else if(transmitPower == -16) {
                    p = new byte[]{(byte)5};
                } else if(transmitPower == -30) {
                    p = new byte[]{(byte)7};
                } else {
                    p = new byte[]{(byte)1};
                }
                // Once the interval write has succeeded, the outcome of this second write alone
                // decides the report.
                BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900", p, 200, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(true);
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(false);
                    }
                });
            }

            @Override
            public void onWriteFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetBroadcastSetting(false);
            }
        });
    }

    /**
     * 获取广播设置
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;
    /**
     * Reads the two characteristics SetBroadcastSetting writes, in the same order, and reports
     * both values in one callback. The third value of the report is 0 on every path.
     * BroadcastInterval is not reset between calls, but the success report only fires after this
     * call has set it.
     */
    public void GetBroadcastSetting()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetBroadcastSetting");
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B12-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] b) {
                try {
                    // Any exception while decoding the interval, for example from a short reply,
                    // is caught below and reported as failure before the power read starts.
                    BroadcastInterval = TypeConvertUtil.GetDeivceUint16(b);
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] b) {
                            try {
                                // Reverses the code table in SetBroadcastSetting. Unknown codes,
                                // including 6, are reported as 0, so the result cannot tell code 1
                                // apart from an unrecognised code.
                                if(b[0] == 0) {
                                    TransmitPower = 4;
                                } else if(b[0] == 1) {
                                    TransmitPower = 0;
                                } else if(b[0] == 2) {
                                    TransmitPower = -4;
                                } else if(b[0] == 3) {
                                    TransmitPower = -8;
                                } else if(b[0] == 4) {
                                    TransmitPower = -12;
                                } else if(b[0] == 5) {
                                    TransmitPower = -16;
                                } else if(b[0] == 7) {
                                    TransmitPower = -30;
                                } else {
                                    TransmitPower = 0;
                                }
                                if(_ConfigCallback != null)
                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, 0);
                            } catch (Exception ex) {
                                if(_ConfigCallback != null)
                                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException e) {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                        }
                    });
                } catch (Exception ex) {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                }
            }

            @Override
            public void onReadFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
            }
        });
    }

    /**
     * 设置记录设置
     *
     * @param dataInterval       记录数据间隔
     * @param broadcastInterval  广播间隔
     * @param autoStartEnabled   是否启用自动开始
     * @param loopRecorderEnable 是否启用循环记录
     * @param autoStopStrategy   自动停止策略
     * @param utcTimeEnabled     是否启用UTC时间
     * @param autoStartStrategy  自动开始策略
     * @param autoStartDateTime  自动开始日期时间
     */
    public void SetLogSetting(long dataInterval, long broadcastInterval, boolean autoStartEnabled, boolean loopRecorderEnable, int autoStopStrategy, boolean utcTimeEnabled, int autoStartStrategy, long autoStartDateTime)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetLogSetting");
        // The long is narrowed to int before encoding, so a value beyond int range wraps before
        // TypeConvertUtil sees it. The two 2-byte encodings are then merged into one 4-byte write.
        byte[] sendBytes1 = TypeConvertUtil.GetDevice2Bytes((int)dataInterval);
        byte[] sendBytes2 = TypeConvertUtil.GetDevice2Bytes((int)dataInterval);
        byte[] sendBytes = BytesUtil.MergeTowBytes(sendBytes1, sendBytes2);

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", sendBytes, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(true);
            }

            @Override
            public void onWriteFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(false);
            }
        });
    }

    /**
     * 获取记录设置
     */
    public void GetLogSetting()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetLogSetting");
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] b) {
                // Only the first two bytes are used, read big-endian through hex text: {0x01,
                // 0x2C} gives "012c" and then 300. All other log fields in the report are 0 or
                // false.
                byte[] bb = BytesUtil.CloneRange(b,0,2);
                long DataInterval = Integer.parseInt(HexUtil.formatHexString(bb),16);

                if(_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(true, DataInterval, 0, false, false, 0, false, 0, 0);
            }

            @Override
            public void onReadFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, 0, 0);
            }
        });
    }

    /**
     * 描述字段
     */
    private List<byte[]> OtherBytes = new ArrayList<byte[]>();
    private String Description = null;
    /**
     * Fills five slots of 20, 20, 20, 20 and 16 bytes and writes them in order to five
     * characteristics, each write starting only after the previous one succeeds. Slots 0 and 1 go
     * out as all-zero arrays. The description fills slots 2 to 4, 56 bytes in total.
     */
    public void SetPDFSetting(String language, boolean showDataList, String descr)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetPDFSetting");
        // OtherBytes is shared with GetPDFSetting and replaced at the start of both methods. The
        // write chain reads the field at each step, so a later call of either method swaps the
        // list under a chain that is still running.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        try
        {
            // A null description ends the call here with no callback at all. The over-length case
            // below reports false.
            if(descr == null)
                return;

            byte[] descrBytes = descr.getBytes("UTF-8");
            if(descrBytes == null) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetPDFSetting(false);
                return;
            } else if(descrBytes != null && descrBytes.length > 56) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetPDFSetting(false);
                return;
            }

            // For a 25-byte description, slot 2 takes bytes 0-19, slot 3 takes bytes 20-24 padded
            // to 20 by PadRight, and slot 4 keeps its 16 zero bytes. An empty description leaves
            // all three description slots zeroed.
            if(descrBytes.length > 0)
                OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(descrBytes, 0, descrBytes.length >= 20 ? 20 : descrBytes.length), 20));
            if(descrBytes.length > 20)
                OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(descrBytes, 20, descrBytes.length >= 40 ? 20 : (descrBytes.length - 20)), 20));
            if(descrBytes.length > 40)
                OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(descrBytes, 40, descrBytes.length >= 56 ? 16 : (descrBytes.length - 40)), 16));

            // Five chained writes. The first failure reports false and stops the rest, so a
            // failure part way leaves the earlier slots already written on the device.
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
                                            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(4), 200, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    if(_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(true);
                                                }

                                                @Override
                                                public void onWriteFailure(BleException e) {
                                                    if(_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onWriteFailure(BleException e) {
                                            if(_ConfigCallback != null)
                                                _ConfigCallback.onSetPDFSetting(false);
                                        }
                                    });
                                }

                                @Override
                                public void onWriteFailure(BleException e) {
                                    if(_ConfigCallback != null)
                                        _ConfigCallback.onSetPDFSetting(false);
                                }
                            });
                        }

                        @Override
                        public void onWriteFailure(BleException e) {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onSetPDFSetting(false);
                        }
                    });
                }

                @Override
                public void onWriteFailure(BleException e) {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetPDFSetting(false);
                }
            });
        } catch (Exception ex) {
            if(_ConfigCallback != null)
                _ConfigCallback.onSetPDFSetting(false);
        }
    }

    /**
     * 获取PDF设置
     */
    public void GetPDFSetting()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetPDFSetting");
        // Starts from fresh zeroed slots, so a slot whose reply is missing or too short stays zero
        // and does not keep bytes from an earlier call.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        Description = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] b) {
                Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (b != null ? HexUtil.formatHexString(b) : ""));
                // Only a reply at least as long as the slot is copied, cut to the slot size. A
                // shorter or null reply is logged and skipped, not treated as a failure, and the
                // chain goes on.
                if(b != null && b.length >= 20)
                    OtherBytes.set(0, BytesUtil.CloneRange(b, 0, 20));

                // The reads follow the same order as the writes in SetPDFSetting, each starting
                // only from the previous read's success callback.
                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] b) {
                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (b != null ? HexUtil.formatHexString(b) : ""));
                        if(b != null && b.length >= 20)
                            OtherBytes.set(1, BytesUtil.CloneRange(b, 0, 20));

                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] b) {
                                Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (b != null ? HexUtil.formatHexString(b) : ""));
                                if(b != null && b.length >= 20)
                                    OtherBytes.set(2, BytesUtil.CloneRange(b, 0, 20));

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] b) {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (b != null ? HexUtil.formatHexString(b) : ""));
                                        if(b != null && b.length >= 20)
                                            OtherBytes.set(3, BytesUtil.CloneRange(b, 0, 20));

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] b) {
                                                Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (b != null ? HexUtil.formatHexString(b) : ""));
                                                if(b != null && b.length >= 16)
                                                    OtherBytes.set(4, BytesUtil.CloneRange(b, 0, 16));

                                                try
                                                {
                                                    // The result of merging slots 0 and 1 is discarded;
                                                    // only the description from slots 2-4 is returned,
                                                    // and language is always reported as null.
                                                    BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                    // The description is slots 2 to 4 joined by
                                                    // BytesUtil.Merge, decoded as UTF-8 and trimmed.
                                                    // String.trim strips leading and trailing characters
                                                    // up to U+0020, including NUL, so the zero padding
                                                    // from SetPDFSetting disappears. All-zero slots give
                                                    // an empty string.
                                                    byte[] descBytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                    if(descBytes != null)
                                                    {
                                                        String description = new String(descBytes, "UTF-8").trim();
                                                        Description = description;
                                                    }

                                                    if(_ConfigCallback != null)
                                                        _ConfigCallback.onGetPDFSetting(true, null, false, Description);
                                                }
                                                catch (Exception ex) {
                                                    if(_ConfigCallback != null)
                                                        _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                }
                                            }

                                            @Override
                                            public void onReadFailure(BleException e) {
                                                if(_ConfigCallback != null)
                                                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onReadFailure(BleException e) {
                                        if(_ConfigCallback != null)
                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                    }
                                });

                            }

                            @Override
                            public void onReadFailure(BleException e) {
                                if(_ConfigCallback != null)
                                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                            }
                        });

                    }

                    @Override
                    public void onReadFailure(BleException e) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                    }
                });
            }

            @Override
            public void onReadFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
            }
        });
    }

    /**
     * 设置温度报警
     */
    private List<AlarmSetting> TempAlarmList = null;
    /**
     * Sends the first temperature entry as two signed bytes, low limit then high limit, to one
     * characteristic, and reports the outcome through onSetAlarm.
     */
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetAlarm");
        // Rejects a null or empty list, a first entry with either limit disabled, or either limit
        // outside -40..125. This failure is reported directly on the caller's thread, not posted
        // like the input checks in Unlock or SetDeviceName.
        if(tempAlarmList == null || tempAlarmList.size() == 0 || !tempAlarmList.get(0).L_Enable || !tempAlarmList.get(0).H_Enable || tempAlarmList.get(0).L < -40 || tempAlarmList.get(0).L > 125 || tempAlarmList.get(0).H < -40 || tempAlarmList.get(0).H > 125) {
            if(_ConfigCallback != null)
                _ConfigCallback.onSetAlarm(false);
            return;
        }

        // The range check keeps both limits inside a signed byte (-128..127), so the cast does not
        // wrap. A low limit of -10 is sent as 0xF6, and GetAlarm reads it back as -10 because Java
        // bytes are signed.
        byte[] b = new byte[]{ (byte)tempAlarmList.get(0).L, (byte)tempAlarmList.get(0).H };
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", b, 200, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(true);
            }

            @Override
            public void onWriteFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(false);
            }
        });
    }

    /**
     * 获取温度报警
     */
    public void GetAlarm()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetAlarm");
        // Cleared at the start, so each successful read reports a new list with one entry. On a
        // read failure the report carries this null unless an overlapping call has filled the
        // field again.
        TempAlarmList = null;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", 200, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] b) {
                try
                {
                    if(TempAlarmList == null)
                        TempAlarmList = new ArrayList<AlarmSetting>();

                    // Byte 0 and byte 1, in the order SetAlarm writes the low and high limits, go
                    // into a new AlarmSetting, each after a true argument, with the remaining four
                    // arguments 0. A reply shorter than two bytes throws into the catch below.
                    AlarmSetting A = new AlarmSetting(
                            true, b[0], true, b[1], 0, 0, 0, 0
                    );
                    TempAlarmList.add(A);


                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(true, TempAlarmList, null);
                }
                catch (Exception ex)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(false, TempAlarmList, null);
                }
            }

            @Override
            public void onReadFailure(BleException e) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetAlarm(false, TempAlarmList, null);
            }
        });
    }

    /**
     * 升级系统程序
     */
    public void StartDfu()
    {

    }

    /*
    * 保存设置
    * */

    public void SetSaveChanged(Boolean isImmediatelyStart)
    {
        // Reports success on the main thread without any BLE traffic and without checking for a
        // device, so it also succeeds before Initialize.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(_ConfigCallback != null) {
                    _ConfigCallback.onSetSaveChanged(true);
                }
            }
        });
    }
}
