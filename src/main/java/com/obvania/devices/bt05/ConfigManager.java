/*
 * Configures a Bluetooth LE logger by reading and writing characteristics of one GATT service
 * through the BleManager singleton, and reports each outcome to the IConfigCallback stored by
 * Initialize. Initialize must run first: until a device is stored, each method that talks to the
 * device returns without any callback. Each setting maps onto one or more characteristics;
 * multi-step operations chain their reads or writes, starting the next step only from the previous
 * step's success handler, and a BLE failure at any step ends the chain with a failure callback.
 * Several operations keep partial results in fields (device info, broadcast values, report remark
 * chunks, the alarm list) that the nested handlers fill in and pass on. Input rejected by local
 * checks is reported without touching the device, in some methods by posting to a main-looper
 * Handler.
 */
package com.obvania.devices.bt05;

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

    //统一大写
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic shared by Unlock and SetPassword. Both write the same six-byte digit encoding
     * to it, so the device receives identical bytes for an unlock and for a password change.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper. Used only for failures found before any BLE call, so those
     * callbacks run on the main thread after the calling method has already returned, not inside
     * it.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    public String ID = null;

    /**
     * Stores the device and callback that every later method uses. The device is passed as Object
     * and cast to BleDevice, so any other type fails with a ClassCastException here rather than
     * later.
     */
    @Override
    public void Initialize(Object device, IConfigCallback configCallback) {
        // Both arguments are required. Every other method assumes that a non-null device also
        // means a callback was set, though each one still null-checks the callback before calling
        // it.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }

        if (configCallback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        // The fields come from ConfigManagerBase. Calling Initialize again replaces both, and
        // callbacks from requests already in flight then go to the new callback, because the
        // handlers read the field when they fire.
        _BleDevice = (BleDevice) device;
        _ConfigCallback = configCallback;
    }

    /**
     * Returns false before Initialize instead of asking BleManager about a null device; otherwise
     * the answer is whatever BleManager reports for the stored device.
     */
    public boolean IsCnnected() {
        if (_BleDevice == null) {
            return false;
        }

        return BleManager.getInstance().isConnected(_BleDevice);
    }

    @Override
    public void Notify() {

    }

    /**
     * Sends a six-digit password to the password characteristic. Only the write's success or
     * failure is reported; nothing is read back to confirm that the device accepted the code.
     */
    @Override
    public void Unlock(String password) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "Unlock");

        // Exactly six ASCII digits are accepted. For "12a456" or "12345" the callback is posted
        // with (true, false), the same pair a failed write produces, and no BLE traffic takes
        // place.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onUnlock(true, false);
                    }
                }
            });

            return;
        }

        // Each digit is sent as its numeric value, not its character code: "120934" becomes the
        // bytes 1, 2, 0, 9, 3, 4. The regex check above guarantees that each parseInt receives a
        // single digit from 0 to 9.
        byte[] bitsPassword = new byte[6];
        bitsPassword[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bitsPassword[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bitsPassword[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bitsPassword[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bitsPassword[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bitsPassword[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // A single write with no retry. The result reaches the callback through the
        // BleWriteCallback below, not through a value returned from this method.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bitsPassword,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // A successful write gives (true, true). No branch in this method reports
                        // false as the first argument.
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, false);
                        }
                    }
                });
    }

    /**
     * Filled by the two chained reads in GetDeviceInfo and handed to onDeviceInfo only after both
     * reads have completed.
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;

    /**
     * Reads the name characteristic, then the hardware/firmware characteristic, and reports all
     * values in one onDeviceInfo call. The second read starts only after the first one has been
     * decoded.
     */
    @Override
    public void GetDeviceInfo() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetDeviceInfo");

        // Cleared first so that values from an earlier call cannot leak into this one while its
        // reads are pending.
        DeviceName = null;
        HardwareType = null;
        Version = null;

        /**
         * Get Info
         */
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                            /*
                            Device Name: Byte 0 = length, followed by the name.
                            */
                        try {
                            //先读取合法数据长度
                            DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]), "UTF-8").trim();

                            // Nested inside the first success handler, so the two reads never run
                            // at the same time and DeviceName is already set when the second one
                            // completes. This is the same characteristic that SetDeviceName
                            // writes, in the same length-prefixed layout.
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B23-999C-4D6A-9FC4-C7272BE10900",
                                    200,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                           /*
                                            Hardware type:Byte 0-1.
                                            Firmware Version:Byte 2
                                            */
                                            HardwareType = HexUtil.formatHexString(new byte[]{data[0], data[1]});
                                            // Bytes 0 and 1 become a four-digit hex string and
                                            // byte 2 a two-digit hex string, so a version byte of
                                            // 0x12 is reported as text "12", not as the number 18.
                                            Version = HexUtil.formatHexString(new byte[]{data[2]});

                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onDeviceInfo(true,
                                                        DeviceName,
                                                        null,
                                                        HardwareType,
                                                        Version,
                                                        2
                                                );
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onDeviceInfo(false,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        2);
                                            }
                                        }
                                    }
                            );
                        } catch (Exception ex) {
                            // Reached when the name payload cannot be decoded, for example a
                            // length byte that points past the end of the data. The failure is
                            // reported with every field null, and the second read is never
                            // started.
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onDeviceInfo(false,
                                        null,
                                        null,
                                        null,
                                        null,
                                        2);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onDeviceInfo(false,
                                    null,
                                    null,
                                    null,
                                    null,
                                    2);
                        }
                    }
                });
    }

    /**
     * Writes a new six-digit password. The level argument is not used, and the bytes go to the
     * same characteristic as Unlock.
     */
    @Override
    public void SetPassword(int level, String password) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetPassword");

        // A password that is not six digits is rejected with onSetPassword(false), posted to the
        // main thread, before any BLE traffic.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetPassword(false);
                    }
                }
            });

            return;
        }

        // Digits are encoded the same way as in Unlock.
        byte[] bitsPassword = new byte[6];
        bitsPassword[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bitsPassword[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bitsPassword[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bitsPassword[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bitsPassword[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bitsPassword[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // Success depends only on the write completing. The device's answer is not read back.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bitsPassword,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(false);
                        }
                    }
                });
    }

    /**
     * Writes the name as a length byte followed by its UTF-8 bytes, the same layout GetDeviceInfo
     * decodes.
     */
    @Override
    public void SetDeviceName(String name) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetDeviceName");

        try {
            // A null name throws here. That exception falls to the catch below, which posts
            // onSetDeviceName(false).
            name = name.trim();

            byte[] bits = name.getBytes("UTF-8");
            //Write Length Byte
            byte[] lengthBits = new byte[1];
            // The length counts UTF-8 bytes, not characters, so a non-ASCII character takes two or
            // more of the available bytes.
            lengthBits[0] = (byte) bits.length;

            //合并长度字节
            //lengthBits + name
            byte[] writeBits = BytesUtil.MergeTowBytes(lengthBits, bits);

            // The payload may hold at most 8 bytes including the length byte, which leaves 7 for
            // the name. "Lab 7" (5 bytes) is written as 6 bytes; "Freezer1" (8 bytes) makes 9 and
            // is rejected through a posted failure, without any write.
            if (writeBits.length > 8) {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDeviceName(false);
                        }
                    }
                });

                return;
            }

            // This characteristic holds the name in the same length-prefixed form that
            // GetDeviceInfo reads from it.
            BleManager.getInstance().write(
                    _BleDevice,
                    Device_SERVICE,
                    "27763B40-999C-4D6A-9FC4-C7272BE10900",
                    writeBits,
                    200,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceName(true);
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceName(false);
                            }
                        }
                    });
        } catch (Exception ex) {
            // Any exception in the encoding path, including a null name, is reported on the main
            // thread as a failed rename.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetDeviceName(false);
                    }
                }
            });
        }
    }

    /**
     * Sets the device clock from the phone's current time. The timezone, dst, format and timestamp
     * arguments do not enter the bytes that are written.
     */
    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetDateTime");

        // The current time is shifted by GetSystemTimeZone() treated as minutes (times 60,000 ms).
        // For a value of 480 this subtracts 28,800,000 ms (8 hours), and the shifted instant is
        // then split into fields by the default Calendar.
        long utc = (new Date().getTime()) - (DateUtil.GetSystemTimeZone() * 60 * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(utc));

             /*
             Year（ 1byte）
             Month（ 1byte）（ 1～12）
             Date（ 1byte）（ 1～31）
             Hour(1byte)
             Minutes （ 1byte)（ 0～59）
             Second（ 1byte)（ 0～59）
            */
        byte[] bits = new byte[6];
        // The year is sent as its decimal digits after the first one: 2024 gives "024", which
        // parses to 24. GetDateTime puts "20" back in front when it reads the clock.
        bits[0] = (byte) TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1)));
        // Calendar months run from 0 to 11, so 1 is added to match the 1-12 month field on the
        // device.
        bits[1] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH) + 1);
        bits[2] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.DATE));
        bits[3] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY));
        bits[4] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE));
        bits[5] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND));

        // One 6-byte write in the order year, month, day, hour, minute, second. GetDateTime reads
        // this same characteristic.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                bits,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(false);
                        }
                    }
                });
    }

    /**
     * Reads the 6-byte clock written by SetDateTime, rebuilds a Date and reports it as epoch
     * milliseconds. The timezone, dst and format slots of the callback are always reported as 0 or
     * false.
     */
    @Override
    public void GetDateTime() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetDateTime");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // Builds text such as "2024/3/7 9:5:0" from the bytes; the fields are
                            // not zero-padded. A payload shorter than six bytes, or text that
                            // DateUtil cannot parse, falls to the catch block.
                            Date date = DateUtil.fromString("20" + data[0] + "/" + data[1] + "/" + data[2] + " " + data[3] + ":" + data[4] + ":" + data[5]);

                            // Adds back the same minute-based offset that SetDateTime subtracted,
                            // so a clock written by SetDateTime is read back close to the phone's
                            // time when it was set.
                            long utc= date.getTime()  + (DateUtil.GetSystemTimeZone() * 60 * 1000);

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetDateTime(true,
                                        0,
                                        false,
                                        0,
                                        utc
                                );
                            }

                        } catch (Exception ex) {
                            // Any decode or parse failure reports false with all values zero.
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetDateTime(false,
                                        0,
                                        false,
                                        0,
                                        0
                                );
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetDateTime(false,
                                    0,
                                    false,
                                    0,
                                    0
                            );
                        }
                    }
                });
    }

    /**
     * Writes the advertising interval, then the transmit power, as two chained writes. The
     * transmitRate argument is not used.
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetBroadcastSetting");

            /*
            时间，byte 0-1，广播间隔
            发射功率（ 1byte）写入另一特征值
            */
        byte[] bits = TypeConvertUtil.GetDevice2Bytes((int) broadcastInterval);

        // The interval is cast to int and encoded to two bytes by GetDevice2Bytes. The power write
        // is started only from this write's success handler, so a failed interval write never
        // changes the power.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                bits,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        byte[] value = null;
                        // Maps the power argument to the device's code: 4→0, 0→1, -4→2, -8→3,
                        // -12→4, -16→5, -30→7. Code 6 is never produced by this method.
                        if (transmitPower == 4) {
                            value = new byte[]{0};
                        } else if (transmitPower == 0) {
                            value = new byte[]{1};
                        } else if (transmitPower == -4) {
                            value = new byte[]{2};
                        } else if (transmitPower == -8) {
                            value = new byte[]{3};
                        } else if (transmitPower == -12) {
                            value = new byte[]{4};
                        } else if (transmitPower == -16) {
                            value = new byte[]{5};
                        } else if (transmitPower == -30) {
                            value = new byte[]{7};
                        } else {
                            // Any other power value, for example -20 or 8, is sent as code 1, the
                            // same code used for 0.
                            value = new byte[]{1};
                        }

                        // Second write in the chain. Only its result decides whether
                        // onSetBroadcastSetting reports true.
                        BleManager.getInstance().write(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                value,
                                200,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetBroadcastSetting(true);
                                        }
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetBroadcastSetting(false);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetBroadcastSetting(false);
                        }
                    }
                });
    }

    /**
     * Hold the interval from the first read of GetBroadcastSetting until the second read completes
     * and both values are reported together.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;

    /**
     * Reads the interval, then the power code, and reports both in one onGetBroadcastSetting call.
     * The rate slot is always 0.
     */
    @Override
    public void GetBroadcastSetting() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetBroadcastSetting");

        /*
        广播间隔
         */
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // Decoded by GetDeivceUint16 from the raw payload and kept in the
                            // field for the nested handler. The power read is started only after
                            // this decode succeeds.
                            BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);

                            /*
                            get Tx
                            */
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                    200,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {
                                                // Inverse of the mapping in SetBroadcastSetting:
                                                // code 0→4, 1→0, 2→-4, 3→-8, 4→-12, 5→-16, 7→-30.
                                                if (data[0] == 0) {
                                                    TransmitPower = 4;
                                                } else if (data[0] == 1) {
                                                    TransmitPower = 0;
                                                } else if (data[0] == 2) {
                                                    TransmitPower = -4;
                                                } else if (data[0] == 3) {
                                                    TransmitPower = -8;
                                                } else if (data[0] == 4) {
                                                    TransmitPower = -12;
                                                } else if (data[0] == 5) {
                                                    TransmitPower = -16;
                                                } else if (data[0] == 7) {
                                                    TransmitPower = -30;
                                                } else {
                                                    // Code 6, or any unlisted code, is reported as 0. A
                                                    // device set to -30 reads back correctly, but a code
                                                    // that SetBroadcastSetting never writes collapses to
                                                    // 0.
                                                    TransmitPower = 0;
                                                }

                                                if (_ConfigCallback != null) {
                                                    // The last argument, the transmit rate, is always 0
                                                    // because no characteristic is read for it.
                                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, 0);
                                                }
                                            } catch (Exception ex) {
                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                        }
                    }
                });
    }

    /**
     * Writes only the log interval. The other arguments are not sent; the 4-byte payload holds the
     * interval in both of its two-byte slots.
     */
    @Override
    public void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean disableStopButton, int startMode, long startTime) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetLogSetting");

                /*
                时间，byte 0-1，温度log间隔
                时间，byte 2-3，湿度log间隔
                 */
        byte[] bits = null;
        // The long is cast to int before GetDevice2Bytes encodes it into two bytes.
        byte[] interval = TypeConvertUtil.GetDevice2Bytes((int) logInterval);
        // The same interval is encoded again, so both slots of the characteristic receive the same
        // value.
        byte[] interval2 = TypeConvertUtil.GetDevice2Bytes((int) logInterval);

        // Gives the 4-byte payload: the first slot's two bytes followed by the second slot's two
        // bytes.
        bits = BytesUtil.MergeTowBytes(interval, interval2);

        // A single write; the callback reflects only whether the write completed.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                bits,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(false);
                        }
                    }
                });
    }

    /**
     * Reads the log characteristic and reports only the interval decoded from its first two bytes.
     * Every other field of the callback is reported as a fixed default.
     */
    @Override
    public void GetLogSetting() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetLogSetting");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // Only bytes 0 and 1 are used; the second slot that SetLogSetting writes
                        // is ignored here.
                        byte[] logIntervalBits = BytesUtil.CloneRange(data, 0, 2);
                        // The two bytes are printed as hex and parsed base 16, which reads them as
                        // big-endian: bytes 01 2C give "012c", which is 300.
                        long logInterval = Integer.parseInt(HexUtil.formatHexString(logIntervalBits), 16);
                        // These values are not stored on the device by this class, so the callback
                        // always receives zero or false for them.
                        long startDelay = 0;
                        boolean repeatStart = false;
                        boolean fullCoverage = false;
                        int unit = 0;
                        boolean disableStopButton = false;
                        int startMode = 0;
                        long startTime = 0;

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetLogSetting(true,
                                    logInterval,
                                    startDelay,
                                    repeatStart,
                                    fullCoverage,
                                    unit,
                                    disableStopButton,
                                    startMode,
                                    startTime
                            );
                        }
                    }

                    // On a failed read every value in the callback is zero or false.
                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetLogSetting(false,
                                    0,
                                    0,
                                    false,
                                    false,
                                    0,
                                    false,
                                    0,
                                    0
                            );
                        }
                    }
                });
    }

    /**
     * Remark text decoded from chunks 2 to 4 in GetPDFSetting and passed to onGetPDFSetting. It is
     * reset to null at the start of each read.
     */
    private String Description = null;

    /**
     * Stores the report remark across five characteristics of 20, 20, 20, 20 and 16 bytes. Only
     * the description is used; the language and showDataLis arguments are not sent.
     */
    @Override
    public void SetPDFSetting(String language, boolean showDataLis, String description) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetPDFSetting");

        /*
        Report remark 最多56 个字节
        */
        OtherBytes = new ArrayList<byte[]>();
        // The first two chunks stay as new zeroed arrays and are written as 20 zero bytes each.
        // The remark fills chunks 2, 3 and 4, which gives at most 20 + 20 + 16 = 56 bytes.
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        try {
            // A null description returns here without a callback and without any write.
            if (description == null) {
                return;
            }

            byte[] remarkBits = description.getBytes("UTF-8");

            // The limit counts UTF-8 bytes. A remark over 56 bytes reports failure directly on the
            // calling thread, not through the main Handler.
            if (remarkBits == null || remarkBits.length > 56) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetPDFSetting(false);
                }

                return;
            }

            // The first 20 bytes go into chunk 2, padded to 20. A 45-byte remark puts bytes 0-19
            // here, 20-39 in chunk 3 and 40-44 padded to 16 in chunk 4.
            if (remarkBits.length > 0) {
                OtherBytes.set(2,
                        BytesUtil.PadRight(
                                BytesUtil.CloneRange(remarkBits,
                                        0,
                                        remarkBits.length >= 20 ? 20 : remarkBits.length
                                ),
                                20
                        )
                );
            }

            // Skipped for remarks of 20 bytes or fewer, so chunk 3 then stays all zero. An empty
            // remark writes all five chunks as zeros, which clears a stored remark.
            if (remarkBits.length > 20) {
                OtherBytes.set(3,
                        BytesUtil.PadRight(
                                BytesUtil.CloneRange(remarkBits,
                                        20,
                                        remarkBits.length - 20 >= 20 ? 20 : remarkBits.length - 20
                                ),
                                20
                        )
                );
            }

            // Only up to 16 bytes fit here; the 56-byte check above keeps the remainder within
            // that size.
            if (remarkBits.length > 40) {
                OtherBytes.set(4,
                        BytesUtil.PadRight(
                                BytesUtil.CloneRange(remarkBits,
                                        40,
                                        remarkBits.length - 40 >= 16 ? 16 : remarkBits.length - 40
                                ),
                                16
                        )
                );
            }

            // The five chunks are written one after another to consecutive characteristics, each
            // write started from the previous write's success handler. Success is reported only
            // after the fifth write; the first failure stops the chain and reports false.
            BleManager.getInstance().write(
                    _BleDevice,
                    Device_SERVICE,
                    "27763B27-999C-4D6A-9FC4-C7272BE10900",
                    OtherBytes.get(0),
                    200,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // Second write of the chain. Its data is read from the OtherBytes
                            // field when this handler runs, not when SetPDFSetting was called.
                            BleManager.getInstance().write(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                    OtherBytes.get(1),
                                    200,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // Third write, carrying the first 20 bytes of the
                                            // remark.
                                            BleManager.getInstance().write(
                                                    _BleDevice,
                                                    Device_SERVICE,
                                                    "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                    OtherBytes.get(2),
                                                    200,
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            // Fourth write, carrying remark bytes 20 to 39, or
                                                            // zeros.
                                                            BleManager.getInstance().write(
                                                                    _BleDevice,
                                                                    Device_SERVICE,
                                                                    "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                    OtherBytes.get(3),
                                                                    200,
                                                                    new BleWriteCallback() {
                                                                        @Override
                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                            // Last write, the 16-byte chunk holding remark bytes
                                                                            // 40 to 55, or zeros.
                                                                            BleManager.getInstance().write(
                                                                                    _BleDevice,
                                                                                    Device_SERVICE,
                                                                                    "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                    OtherBytes.get(4),
                                                                                    200,
                                                                                    new BleWriteCallback() {
                                                                                        @Override
                                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onWriteFailure(BleException exception) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }

                                                                        @Override
                                                                        public void onWriteFailure(BleException exception) {
                                                                            if (_ConfigCallback != null) {
                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                            }
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            if (_ConfigCallback != null) {
                                                                _ConfigCallback.onSetPDFSetting(false);
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onSetPDFSetting(false);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetPDFSetting(false);
                            }
                        }
                    });
        } catch (Exception ex) {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(false);
            }
        }
    }

    /**
     * Holds the five remark chunks by position 0 to 4. SetPDFSetting and GetPDFSetting both
     * replace it at the start, and their nested handlers read it through this field as each step
     * runs.
     */
    private List<byte[]> OtherBytes = new ArrayList<byte[]>();

    /**
     * Reads the five chunk characteristics in turn and decodes chunks 2 to 4 as the UTF-8 remark.
     * A failed read at any step ends the chain with a failure callback.
     */
    @Override
    public void GetPDFSetting() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetPDFSetting");

        // Starts from zeroed chunks so that a read that returns too few bytes leaves zeros in its
        // slot rather than data from an earlier call.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        // Cleared so that a decode which never assigns it reports null.
        Description = null;

        // First of five chained reads. Each later read is started only from the previous read's
        // success handler, in the same order that SetPDFSetting writes.
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));

                        // A payload shorter than 20 bytes, or null, is ignored and the zeroed
                        // chunk is kept, so the chain carries on instead of failing.
                        if (data != null && data.length >= 20) {
                            OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                        }

                        // The same rule applies at each step: short data leaves zeros and the next
                        // read still starts.
                        BleManager.getInstance().read(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                200,
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                        if (data != null && data.length >= 20) {
                                            OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                        }

                                        BleManager.getInstance().read(
                                                _BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                200,
                                                new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                        if (data != null && data.length >= 20) {
                                                            OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                        }

                                                        BleManager.getInstance().read(
                                                                _BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                200,
                                                                new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                        if (data != null && data.length >= 20) {
                                                                            OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                        }

                                                                        BleManager.getInstance().read(
                                                                                _BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                200,
                                                                                new BleReadCallback() {
                                                                                    @Override
                                                                                    public void onReadSuccess(byte[] data) {
                                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                        // The last chunk needs only 16 bytes, matching the
                                                                                        // 16-byte chunk written by SetPDFSetting.
                                                                                        if (data != null && data.length >= 16) {
                                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                                        }

                                                                                        try {
                                                                                            BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));

                                                                                            //Report remark
                                                                                            byte[] remarkBits = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));

                                                                                            // The remark is chunks 2, 3 and 4 joined into 56
                                                                                            // bytes.
                                                                                            if (remarkBits != null) {
                                                                                                // String.trim drops leading and trailing characters
                                                                                                // at or below U+0020, which includes the NUL
                                                                                                // characters from zero padding: a 5-byte remark
                                                                                                // padded with zeros reads back as its 5 characters.
                                                                                                Description = new String(remarkBits, "UTF-8").trim();
                                                                                            }
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onGetPDFSetting(true,
                                                                                                        null,
                                                                                                        false,
                                                                                                        Description);
                                                                                            }
                                                                                        } catch (Exception ex) {
                                                                                            // A decode failure reports false with a null remark.
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onGetPDFSetting(false,
                                                                                                        null,
                                                                                                        false,
                                                                                                        null);
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onReadFailure(BleException exception) {
                                                                                        if (_ConfigCallback != null) {
                                                                                            _ConfigCallback.onGetPDFSetting(false,
                                                                                                    null,
                                                                                                    false,
                                                                                                    null);
                                                                                        }
                                                                                    }
                                                                                });
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onGetPDFSetting(false,
                                                                                    null,
                                                                                    false,
                                                                                    null);
                                                                        }
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onGetPDFSetting(false,
                                                                    null,
                                                                    false,
                                                                    null);
                                                        }
                                                    }
                                                });

                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onGetPDFSetting(false,
                                                    null,
                                                    false,
                                                    null);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetPDFSetting(false,
                                    null,
                                    false,
                                    null);
                        }
                    }
                });
    }

    /**
     * Rebuilt by GetAlarm: set to null at the start and filled with one entry on a successful
     * read. It is passed to the callback in both success and failure cases, so a failure may
     * deliver null.
     */
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Writes one temperature low/high pair as two bytes to the alarm characteristic that GetAlarm
     * reads.
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetAlarm");

        // Only the first temperature entry is used. Both its low and high alarms must be enabled,
        // with both limits in -20 to 60. Anything else reports failure without writing. The
        // humidity list is not used.
        if (tempAlarmList == null
                || tempAlarmList.size() == 0
                || !tempAlarmList.get(0).L_Enable
                || !tempAlarmList.get(0).H_Enable
                || tempAlarmList.get(0).L < -20
                || tempAlarmList.get(0).L > 60
                || tempAlarmList.get(0).H < -20
                || tempAlarmList.get(0).H > 60
                ) {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetAlarm(false);
            }

            return;
        }

        //AlarmL/alarmH
        byte[] bits = new byte[2];
        // Each limit becomes one signed byte: -20 is sent as 0xEC and 60 as 0x3C. The -20 to 60
        // check above keeps both values within a byte's range.
        bits[0] = (byte) tempAlarmList.get(0).L;
        bits[1] = (byte) tempAlarmList.get(0).H;

        // A single write; its completion alone decides the result reported to onSetAlarm.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                bits,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(false);
                        }
                    }
                });
    }

    /**
     * Reads the two alarm bytes and reports them as a single temperature alarm entry. The humidity
     * list is always reported as null.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetAlarm");

        // Reset so that an entry from an earlier call is not reported again.
        TempAlarmList = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            boolean L_Enable = true;
                            // Java bytes are signed, so 0xEC reads back as -20. This matches the
                            // signed encoding used by SetAlarm.
                            double L = data[0];
                            int L_AlarmType = 0;
                            long L_DelayTime = 0;
                            boolean H_Enable = true;
                            double H = data[1];
                            int H_AlarmType = 0;
                            long H_DelayTime = 0;

                            // Both enable flags are always true, and the alarm types and delays
                            // are zero, because the device stores only the two limits.
                            if (TempAlarmList == null) {
                                TempAlarmList = new ArrayList<AlarmSetting>();
                            }

                            AlarmSetting A1 = new AlarmSetting(
                                    L_Enable,
                                    L,
                                    H_Enable,
                                    H,
                                    L_AlarmType,
                                    L_DelayTime,
                                    H_AlarmType,
                                    H_DelayTime);

                            TempAlarmList.add(A1);

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetAlarm(true,
                                        TempAlarmList,
                                        null);
                            }
                        } catch (Exception ex) {
                            // A payload shorter than two bytes lands here before the list is
                            // created, so the callback gets false and a null list.
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetAlarm(false,
                                        TempAlarmList,
                                        null);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetAlarm(false,
                                    TempAlarmList,
                                    null);
                        }
                    }
                });
    }

    @Override
    public void StartDfu() {

    }

    /**
     * Posts onSetSaveChanged(true) to the main thread without any BLE traffic, whatever
     * isImmediatelyStart is and even if no device was set by Initialize.
     */
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetSaveChanged(true);
                }
            }
        });
    }
}
