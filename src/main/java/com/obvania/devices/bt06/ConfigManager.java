/*
 * Drives configuration of one BLE device through request and reply exchanges. Each public
 * operation packs its arguments into a payload, hands it to ExecutCMD, and turns the reply bytes
 * into a call on the IConfigCallback. ExecutCMD stores the Command in CMD and writes it through
 * BleManager. A background thread then polls the command's Status for up to five seconds and posts
 * the outcome to the main thread. Replies reach the Command only through the subscription that
 * Notify sets up, so Initialize and then Notify must come first. Multi-step operations start each
 * next command from the previous success callback, which keeps one command in flight because CMD
 * holds only the latest.
 */
package com.obvania.devices.bt06;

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
import com.obvania.devices.bt06.Command.Command;
import com.obvania.devices.bt06.Command.CommandCallBack;
import com.obvania.devices.bt06.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Apart from Initialize and ExecutCMD, each method first checks that a device is set, and does
 * nothing when it is not (IsCnnected returns false instead). Results arrive later, on the main
 * thread, through the callback given to Initialize.
 */
public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";
    /**
     * Identifiers handed to BleManager: Notify subscribes on RX and ExecutCMD writes on TX, both
     * under CONFIG_SERVICE.
     */
    public final String CONFIG_SERVICE = "";
    public final String TX = "";
    public final String RX = "";
    /**
     * Bound to the main looper so that ExecutCMD delivers every CommandCallBack result on the main
     * thread rather than on its polling thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * The command currently waiting for a reply. Each ExecutCMD replaces it, and the notification
     * callback feeds incoming frames to whichever command it holds at that moment. volatile makes
     * a replacement written on one thread visible to the thread that delivers notifications.
     */
    private volatile Command CMD = null;

    public String ID = null;//设备ID
    /**
     * Set back to true at the start of Unlock and cleared only by one of the success paths there.
     */
    public boolean IsLock = true;//设备锁定状态(True: 锁定; False: 未锁定)
    public String Password = "";//解锁密码

    /**
     * Both arguments are required. A device object that is not a BleDevice fails the cast with a
     * ClassCastException. Nothing is sent to the device here; this only stores what later calls
     * need.
     */
    @Override
    public void Initialize(Object device, IConfigCallback configCallback) {
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (configCallback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        _BleDevice = (BleDevice) device;
        this._ConfigCallback = configCallback;
    }

    /**
     * Asks BleManager for the live connection state, and gives false before Initialize has stored
     * a device.
     */
    public boolean IsCnnected() {
        if (_BleDevice == null) {
            return false;
        }
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * Subscribes to RX notifications and reports the subscription result through onNotify(true or
     * false). Until this has run, replies have no path to the pending Command through this class.
     */
    @Override
    public void Notify() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Notify");
        BleManager.getInstance().notify(
                _BleDevice,
                CONFIG_SERVICE,
                RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: ");
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onNotify(true);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onNotify(false);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // The lock is the anonymous callback object itself, so it only stops
                        // overlapping deliveries to this one subscription from running Revice at
                        // the same time.
                        synchronized (this) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // A frame is passed on only when it is non-empty, its first byte is
                            // 0x26 and a command exists. Any other frame is logged and dropped.
                            if (data != null && data.length > 0 && data[0] == 0X26 && CMD != null) {
                                CMD.Revice(data);
                            }
                        }
                    }
                });
    }

    //region 执行Command
    public void ExecutCMD(byte[] cmd, byte[] data, final long delay, final CommandCallBack callBack) {
        // Sends one command and reports its outcome later. The write is asynchronous, and a
        // separate thread waits for Status to leave Executing before the CommandCallBack runs on
        // the main thread. A null cmd returns at once and the callback is never invoked, so a
        // chain of calls waiting on it would stop without any report.
        if (cmd == null) {
            return;
        }
        // Publishing the new Command in CMD sends all later notification frames to it. A reply to
        // an earlier command that arrives after this point is fed to the new one.
        final Command command = CMD = new Command(cmd, data);
        // The bytes to send are built by Command from cmd and data; the same bytes are logged
        // below.
        byte[] bytes = command.GetWriteCmd();

        //region 写入
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString( bytes));
        // Status must be Executing before the write and before the poller starts, otherwise the
        // wait loop would exit on its very first check.
        command.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                _BleDevice,
                CONFIG_SERVICE,
                TX,
                bytes,
                new BleWriteCallback() {
                    // A successful write only means the bytes went out; whether the command
                    // succeeded is decided by the reply arriving through Notify.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.i(TAG, "ExecutCMD => onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                        // Moving to Error ends the wait loop early, so a failed write is reported
                        // through onFailure with the command's Response value.
                        command.Status = CommandStatus.Error;
                    }
                });
        //endregion

        //region 等待响应(最多5秒)
        final long start = new Date().getTime();
        // The wait runs on its own thread so the caller is not blocked. It checks every 10 ms
        // whether five seconds have passed or Status has changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (new Date().getTime() - start > 5000) {
                            break;
                        }
                        if (command.Status != CommandStatus.Executing) {
                            break;
                        }
                        // An exception in this loop, including an interruption of the sleep, is
                        // swallowed. The loop keeps polling until one of its two exits is met.
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }

                // The result is posted after delay milliseconds, or after 200 ms when delay is
                // zero or negative; the calls below all pass 0. Example: a reply that changes
                // Status 120 ms after the send reaches the callback roughly 320 ms after the send.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callBack the command is still sent and waited out, but
                        // nothing is reported.
                        if (callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString( command.ResponseData));
                            // Only OK counts as success. Error, or a Status still Executing after
                            // the five-second limit, goes to onFailure with the Response code.
                            if (command.Status == CommandStatus.OK) {
                                callBack.onSuccess(command.ResponseData);
                            } else {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, delay > 0 ? delay : 200);
            }
        }).start();
        //endregion
    }
    //endregion

    //region 解锁
    @Override
    public void Unlock(final String password) {
        // Unlocks in two steps. A first command asks for the lock state, and the password is sent
        // in a second command only if that reply does not already show the device unlocked.
        // onUnlock's first argument tells whether the first exchange succeeded; its second tells
        // whether the device ended up unlocked.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Unlock");
        // Reset so that IsLock reads false only after one of the success paths below.
        IsLock = true;

        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString( data));
                // A null reply ends the method without any onUnlock call.
                if (data == null) {
                    return;
                }
                // A first reply byte of 0x00 is taken as already unlocked, so no password is sent.
                if (data[0] == 0X00) {
                    IsLock = false;
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onUnlock(true, true);
                    }
                } else {
                    // The password must be exactly six ASCII digits. For example, "12345" or
                    // "12a456" fail the pattern and are reported as (true, false) without a second
                    // command.
                    if (StringUtil.IsNullOrEmpty(password) || !Pattern.matches("[0-9]{6}", password)) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, false);
                        }
                    } else {
                        // Each digit character becomes its ASCII byte, so "123456" is sent as 0x31
                        // through 0x36.
                        byte[] writeData = new byte[6];
                        char[] cr = password.toCharArray();
                        writeData[0] = (byte) cr[0];
                        writeData[1] = (byte) cr[1];
                        writeData[2] = (byte) cr[2];
                        writeData[3] = (byte) cr[3];
                        writeData[4] = (byte) cr[4];
                        writeData[5] = (byte) cr[5];
                        byte[] cmd = new byte[]{};
                        ExecutCMD(cmd, writeData, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString( data));
                                // Any successful reply to the password command counts as unlocked;
                                // its bytes are only logged.
                                IsLock = false;
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onUnlock(true, true);
                                }
                            }

                            @Override
                            public void onFailure(int status) {
                                // Failure of the password exchange reports (true, false), because
                                // the first exchange did succeed.
                                Log.i(TAG, "onFailure: " + status);
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onUnlock(true, false);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                // Failure of the first exchange reports (false, false), and no password is sent.
                Log.i(TAG, "onFailure: " + status);
                if (_ConfigCallback != null) {
                    _ConfigCallback.onUnlock(false, false);
                }
            }
        });
    }
    //endregion

    private String DeviceName = null;//设备名称
    private String Mac = null;//设备Mac地址
    private String HardwareType = null;//硬件型号
    private String Version = null;//固件版本号
    /**
     * Locklevel starts at 2, the same value GetDeviceInfo reports when the level cannot be read.
     */
    private int Locklevel = 2;//密码等级
    //region 获取设备信息
    @Override
    public void GetDeviceInfo() {
        // Reads the device name, then the lock level, and reports both in one onDeviceInfo call.
        // Mac, HardwareType and Version are reset to null here and passed on at that value. The
        // level read starts only from the name read's success callback, so a failed name exchange
        // reports failure and stops there.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetDeviceInfo");

        // Fields are cleared first so that a failed or partial read does not report values left
        // over from an earlier call.
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;

        //region 读取设备名称
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    if (data != null) {
                        // Trailing 0xFF bytes (-1 as a signed Java byte) are removed, matching the
                        // padding that SetDeviceName writes; index ends at the first of them.
                        // Example: 41 42 FF FF gives index 2, keeping 41 42.
                        int index = data.length;
                        for (int i = data.length; i > 0; i--) {
                            //去掉数据尾有多个FF 字节
                            if (data[i - 1] == -1) {
                                index = i - 1;
                            } else {
                                break;
                            }
                        }
                        data = BytesUtil.CloneRange(data, 0, index);
                        data = BytesUtil.TrimEnd(data);
                        if (data != null) {
                            // Decoding uses the platform default charset, whereas SetDeviceName
                            // encodes with UTF-8 explicitly.
                            DeviceName = new String(data);
                        }
                        Log.i(TAG, "GetDeviceInfo => DeviceName:" + DeviceName);
                    }
                } catch (Exception ex) {
                    // A parse error only loses the name; the lock-level read below still runs.
                    Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                }
                //region 读取密码等级
                byte[] cmd = new byte[]{};
                ExecutCMD(cmd, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean isOk = false;
                        try {
                            // Level codes map 0x00 to 0, 0x0A to 1 and 0x1A to 2, the inverse of
                            // SetPassword. Any other first byte keeps the reset value 2 and
                            // reports isOk false, while still passing the fields collected so far.
                            if (data != null && data.length > 0) {
                                if (data[0] == 0X00) {
                                    Locklevel = 0;
                                    isOk = true;
                                } else if (data[0] == 0X0A) {
                                    Locklevel = 1;
                                    isOk = true;
                                } else if (data[0] == 0X1A) {
                                    Locklevel = 2;
                                    isOk = true;
                                }
                                Log.i(TAG, "GetDeviceInfo: Locklevel => " + Locklevel);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                        }
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onDeviceInfo(isOk, DeviceName, Mac, HardwareType, Version, Locklevel);
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                        // A failed level exchange reports failure with the same empty values as a
                        // failed name read, dropping the name already read.
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    }
                });
                //endregion
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                }
            }
        });
        //endregion
    }
    //endregion

    //region 设置设备锁密码
    @Override
    public void SetPassword(final int level, final String password) {
        // Builds a 7-byte payload: byte 0 is the level code and bytes 1 to 6 are the password
        // characters. A level above 2 matches no branch and leaves byte 0 at 0x00, the same as
        // level 0.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetPassword");
        byte[] data = new byte[7];
        if (level <= 0) {
            data[0] = 0X00;
        } else if (level == 1) {
            data[0] = 0X0A;
        } else if (level == 2) {
            data[0] = 0X1A;
        }
        // A null password, or one not exactly six characters long, leaves bytes 1 to 6 zero. The
        // characters are not checked to be digits here, and the cast keeps only the low eight bits
        // of each.
        if (password != null && password.length() == 6) {
            char[] chars = password.toCharArray();
            data[1] = (byte) chars[0];
            data[2] = (byte) chars[1];
            data[3] = (byte) chars[2];
            data[4] = (byte) chars[3];
            data[5] = (byte) chars[4];
            data[6] = (byte) chars[5];
        }
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetPassword(true);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetPassword(false);
                }
            }
        });
    }
    //endregion

    //region 设备名称
    @Override
    public void SetDeviceName(String name) {
        // Sends the name as a fixed 15-byte field: the UTF-8 bytes of the trimmed name, cut at 15
        // bytes, with the rest filled with 0xFF. GetDeviceInfo strips that filler when it reads
        // the name back.
        if (_BleDevice == null) {
            return;
        }
        byte[] data = new byte[15];
        byte[] temp = null;
        try {
            // A null name throws here and the exception is swallowed, so temp stays null and the
            // field is sent as fifteen 0xFF bytes.
            name = name.trim();
            temp = name.getBytes("UTF-8");
        } catch (Exception ex) {
        }
        // Example: "Lab" encodes to 3 bytes, giving 4C 61 62 followed by twelve FF. A cut at 15
        // bytes can fall inside a multi-byte UTF-8 character.
        for (int i = 0; i < data.length; i++) {
            if (temp != null && i < temp.length) {
                data[i] = temp[i];
            } else {
                data[i] = (byte) 0XFF;
            }
        }
        Log.i(TAG, "SetDeviceName : " + name + " bytes:" + HexUtil.formatHexString(data));
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetDeviceName(true);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetDeviceName(false);
                }
            }
        });
    }
    //endregion

    //region 日期时间设置
    @Override
    public void SetDateTime(int timezone, boolean dst, int dateTimeFormat, long deviceDateTime) {
        // Only the six date and time bytes are filled; bytes 6 and 7 of the 8-byte payload stay
        // zero. dst and dateTimeFormat appear only in the log.
        if (_BleDevice == null) {
            return;
        }
        byte[] data = new byte[8];
        Date dt = new Date();
        //时区转换
        long time = deviceDateTime + (timezone * 60 * 1000 - DateUtil.GetSystemTimeZone() * 60 * 1000);
        dt.setTime(time);

        // Calendar.getInstance uses the phone's default zone, so the shifted instant is split into
        // that zone's calendar fields.
        Calendar cd = Calendar.getInstance();
        cd.setTime(dt);
        // The year is sent as an offset from 1980, so offsets up to 255 fit the byte's eight bits.
        // The month is sent as 1 to 12, because Calendar.MONTH counts from 0.
        data[0] = (byte) (cd.get(Calendar.YEAR) - 1980);
        data[1] = (byte) (cd.get(Calendar.MONTH) + 1);
        data[2] = (byte) (cd.get(Calendar.DAY_OF_MONTH));
        data[3] = (byte) (cd.get(Calendar.HOUR_OF_DAY));
        data[4] = (byte) (cd.get(Calendar.MINUTE));
        data[5] = (byte) (cd.get(Calendar.SECOND));

        Log.i(TAG, "SetDateTime : " + timezone + " " + dst + " " + dateTimeFormat + " " + deviceDateTime + "bytes:" + HexUtil.formatHexString(data));
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetDateTime(true);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetDateTime(false);
                }
            }
        });
    }
    //endregion

    private int Timezone = 0;//时区(分钟)
    private boolean Dst = false;//夏令时
    private int DateTimeFormat = 0;//日期时间格式
    private long DeviceDateTime = 0;//设备日期时间

    //region 获取设备时间
    @Override
    public void GetDateTime() {
        // Reads six bytes in the layout SetDateTime writes. It rebuilds a date string for
        // DateUtil.fromString and then reverses the zone shift.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetDateTime");
        // Timezone, Dst and DateTimeFormat are reset here, and nothing in the reply handler sets
        // them, so onGetDateTime reports them at these values.
        Timezone = 0;
        Dst = false;
        DateTimeFormat = 0;
        DeviceDateTime = 0;

        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                boolean isOK = false;
                try {
                    // A reply that is null or shorter than six bytes skips parsing and reports
                    // isOK false with DeviceDateTime 0.
                    if (data != null && data.length >= 6) {
                        int year = data[0] + 1980;
                        int month = data[1];
                        int day = data[2];
                        int hour = data[3];
                        int minute = data[4];
                        int second = data[5];
                        long time = DateUtil.fromString(year + "/" + month + "/" + day + " "
                                + hour + ":" + minute + ":" + second).getTime();
                        // Subtracting Timezone and adding the system zone undoes SetDateTime's
                        // shift. With Timezone at 0 only the system offset applies; for example, a
                        // system zone of +60 minutes adds 3 600 000 ms.
                        time = time - Timezone * 60 * 1000;
                        time = time + DateUtil.GetSystemTimeZone() * 60 * 1000;

                        DeviceDateTime = time;
                        isOK = true;
                        Log.i(TAG, "Timezone:" + Timezone + "(min)  Dst:" + Dst + " DateTimeFormat:" + DateTimeFormat + " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));
                    }
                } catch (Exception ex) {
                    // A parse failure from DateUtil is logged and reported as isOK false.
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                }
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetDateTime(isOK, Timezone, Dst, DateTimeFormat, DeviceDateTime);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                }
            }
        });
    }
    //endregion

    //region 广播设置
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, final int transmitRate) {
        // Sends two commands in sequence. The first carries power and interval; the second carries
        // transmitRate and is sent only after the first succeeds.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetBroadcastSetting");
        byte[] data = new byte[3];
        // The supported powers in dBm map to codes 1 to 9, from -20 to code 1 up to 8 to code 9.
        // Any other value leaves code 0.
        if (transmitPower == -20) {
            data[0] = (byte) 0X01;
        } else if (transmitPower == -16) {
            data[0] = (byte) 0X02;
        } else if (transmitPower == -12) {
            data[0] = (byte) 0X03;
        } else if (transmitPower == -8) {
            data[0] = (byte) 0X04;
        } else if (transmitPower == -4) {
            data[0] = (byte) 0X05;
        } else if (transmitPower == 0) {
            data[0] = (byte) 0X06;
        } else if (transmitPower == 4) {
            data[0] = (byte) 0X07;
        } else if (transmitPower == 6) {
            data[0] = (byte) 0X08;
        } else if (transmitPower == 8) {
            data[0] = (byte) 0X09;
        }
        // The cast applies to broadcastInterval before the division, so the interval is sent in
        // units of 100 with the remainder dropped: 1050 becomes 10. The byte order comes from
        // TypeConvertUtil.GetDevice2Bytes.
        byte[] bytes = TypeConvertUtil.GetDevice2Bytes((int) broadcastInterval / 100);
        data[1] = bytes[0];
        data[2] = bytes[1];

        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                byte[] cmd = new byte[]{};
                byte[] data2 = new byte[1];
                // The cast keeps only the low eight bits of transmitRate.
                data2[0] = (byte) transmitRate;
                ExecutCMD(cmd, data2, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetBroadcastSetting(true);
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetBroadcastSetting(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetBroadcastSetting(false);
                }
            }
        });
    }
    //endregion

    private long BroadcastInterval = 0;//广播间隔
    private int TransmitPower = 0;//蓝牙发射功率dBm
    private int TransmitRate = 0;//蓝牙发射速率
    //region 获取广播设置
    @Override
    public void GetBroadcastSetting() {
        // Reads power and interval with one command, then the transmit rate with a second, and
        // reports all three together. Each command sends three zero bytes as data.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetBroadcastSetting");
        byte[] cmd = new byte[]{};
        byte[] data = new byte[3];
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // A null or short first reply reports failure at once, without the second read.
                if (data == null || data.length < 3) {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                    }
                    return;
                }
                // Codes 1 to 9 map back to the same dBm values SetBroadcastSetting uses; an
                // unknown code reports 0 dBm.
                TransmitPower = 0;
                if (data[0] == 0X01) {
                    TransmitPower = -20;
                } else if (data[0] == 0X02) {
                    TransmitPower = -16;
                } else if (data[0] == 0X03) {
                    TransmitPower = -12;
                } else if (data[0] == 0X04) {
                    TransmitPower = -8;
                } else if (data[0] == 0X05) {
                    TransmitPower = -4;
                } else if (data[0] == 0X06) {
                    TransmitPower = 0;
                } else if (data[0] == 0X07) {
                    TransmitPower = 4;
                } else if (data[0] == 0X08) {
                    TransmitPower = 6;
                } else if (data[0] == 0X09) {
                    TransmitPower = 8;
                }
                // The interval comes back in units of 100 and is scaled up, so a stored 10 reports
                // 1000. The byte order is handled by TypeConvertUtil.GetDeivceUint16.
                BroadcastInterval = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[2]}) * 100;

                byte[] bytes = new byte[3];
                // The second command reuses the outer cmd array, with a fresh three-byte zero
                // payload.
                ExecutCMD(cmd, bytes, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // The rate is the first reply byte, widened to int as a signed value.
                        TransmitRate = (int) (data[0]);
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, TransmitRate);
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                }
            }
        });
    }
    //endregion

    //region Log设置
    @Override
    public void SetLogSetting(long logInterval, long startDelayTime, boolean isRepeatStart,
                              boolean isFullCoverage, int temperatureUnit, boolean isStopButton,
                              int startMode, long startTime) {
        // Only logInterval and temperatureUnit are encoded in the 15-byte payload. The other
        // parameters do not change what is sent, and every byte other than 0, 1 and 6 stays zero.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetLogSetting");
        byte[] data = new byte[15];

        // The interval goes out as two bytes, low byte first. It is turned into a four-character
        // hex string, parsed into two bytes with the high byte first, and then swapped. Example:
        // 300 is 0x012C, giving data[0] = 0x2C and data[1] = 0x01.
        byte[] bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) logInterval), 4));
        data[0] = bytes[1];
        data[1] = bytes[0];
        data[6] = (byte) temperatureUnit;

        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetLogSetting(true);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetLogSetting(false);
                }
            }
        });
    }
    //endregion

    private long Interval = 0;//记录间隔
    private long DelayTime = 0;//延时启动
    private boolean RepeatStart = false;//是否重复启动
    private boolean FullCoverage = false;//是否完全覆盖
    private int TemperatureUnit = 0;//温度单位
    private int StartMode = 0;//启动模式
    private long StartTime = 0;//启动的日期时间
    private boolean StopButton = false;//是否启用停止按钮
    //region 获取Log设置
    @Override
    public void GetLogSetting() {
        // Decodes the interval from bytes 0 and 1 as low byte first, and the temperature unit from
        // byte 6. The remaining values are reported as their fields currently hold them.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetLogSetting");
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // The bytes are formatted as hex with the high byte first and parsed in base
                    // 16, so a reply starting 2C 01 reads back as 0x012C = 300.
                    Interval = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[1], data[0]}), 16);
                    TemperatureUnit = data[6];
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onGetLogSetting(
                                true,
                                Interval,
                                DelayTime,
                                RepeatStart,
                                FullCoverage,
                                TemperatureUnit,
                                StopButton,
                                StartMode,
                                StartTime);
                    }
                } catch (Exception ex) {
                    // A null or short reply throws inside the try. It is reported as failure with
                    // StartMode -1, the same values as a failed exchange.
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onGetLogSetting(
                                false,
                                0,
                                0,
                                false,
                                false,
                                0,
                                false,
                                -1,
                                0);
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetLogSetting(
                            false,
                            0,
                            0,
                            false,
                            false,
                            0,
                            false,
                            -1,
                            0);
                }
            }
        });
    }
    //endregion

    //region PDF设置
    @Override
    public void SetPDFSetting(String language, boolean isShowDataList, String description) {
        // Only description is sent; language and isShowDataList do not affect the payload. Its
        // UTF-8 bytes are cut into 15-byte chunks and written as a chain of commands, each started
        // from the previous one's success.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetPDFSetting");
        byte[] des = null;
        try {
            // A null description throws here and the exception is swallowed. des stays null, and
            // the method reports success without writing anything.
            des = description.getBytes("UTF-8");
        } catch (Exception ex) {
        }

        if (des == null) {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(true);
            }
            return;
        }

        List<byte[]> list = new ArrayList<>();
        int maxLength = 15;
        // Full chunks are copied as they are, and a short last chunk is padded with zeros to 15
        // bytes. Example: 20 bytes give one 15-byte chunk and one chunk of 5 bytes plus 10 zeros.
        for (int i = 0; i < des.length; i += maxLength) {
            if (i + maxLength > des.length) {
                byte[] nullbytes = new byte[maxLength - (des.length - i)];
                byte[] temp = BytesUtil.CloneRange(des, i, des.length - i);
                temp = BytesUtil.Merge(temp, nullbytes);
                list.add(temp);
                break;
            } else if (i + maxLength == des.length) {
                list.add(BytesUtil.CloneRange(des, i, des.length - i));
                break;
            } else {
                list.add(BytesUtil.CloneRange(des, i, maxLength));
            }
        }

        // The list is topped up with all-zero chunks to eight entries, so the 20-byte example
        // sends 2 data chunks and 6 zero chunks. An empty description gives eight zero chunks.
        // More than 120 bytes gives more than eight chunks, but only the first eight are written.
        int missing = 8 - list.size();
        if (missing > 0) {
            for (int i = 0; i < missing; i++) {
                byte[] nullbytes = new byte[maxLength];
                list.add(nullbytes);
            }
        }

        final List<byte[]> byteList = list;
        // After the padding the list holds at least eight chunks, so every size check in the chain
        // below passes and eight writes are made.
        if (byteList.size() > 0) {
            Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
            byte[] cmd = new byte[]{};
            // Each level writes chunk n and, on success, starts chunk n+1. Any failure stops the
            // chain and reports false.
            ExecutCMD(cmd, byteList.get(0), 0, new CommandCallBack() {
                @Override
                public void onSuccess(byte[] data) {
                    if (byteList.size() > 1) {
                        Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(byteList.get(1)));
                        byte[] cmd = new byte[]{};
                        ExecutCMD(cmd, byteList.get(1), 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (byteList.size() > 2) {
                                    Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(byteList.get(2)));
                                    byte[] cmd = new byte[]{};
                                    ExecutCMD(cmd, byteList.get(2), 0, new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            if (byteList.size() > 3) {
                                                Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(byteList.get(3)));
                                                byte[] cmd = new byte[]{};
                                                ExecutCMD(cmd, byteList.get(3), 0, new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        if (byteList.size() > 4) {
                                                            Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(byteList.get(4)));
                                                            byte[] cmd = new byte[]{};
                                                            ExecutCMD(cmd, byteList.get(4), 0, new CommandCallBack() {
                                                                @Override
                                                                public void onSuccess(byte[] data) {
                                                                    if (byteList.size() > 5) {
                                                                        Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(byteList.get(5)));
                                                                        byte[] cmd = new byte[]{};
                                                                        ExecutCMD(cmd, byteList.get(5), 0, new CommandCallBack() {
                                                                            @Override
                                                                            public void onSuccess(byte[] data) {
                                                                                if (byteList.size() > 6) {
                                                                                    Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                    byte[] cmd = new byte[]{};
                                                                                    ExecutCMD(cmd, byteList.get(6), 0, new CommandCallBack() {
                                                                                        @Override
                                                                                        public void onSuccess(byte[] data) {
                                                                                            if (byteList.size() > 7) {
                                                                                                Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                byte[] cmd = new byte[]{};
                                                                                                // The eighth write ends the chain. With at least
                                                                                                // eight chunks present, its success is where
                                                                                                // onSetPDFSetting(true) is reported.
                                                                                                ExecutCMD(cmd, byteList.get(7), 0, new CommandCallBack() {
                                                                                                    @Override
                                                                                                    public void onSuccess(byte[] data) {
                                                                                                        if (_ConfigCallback != null) {
                                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onFailure(int status) {
                                                                                                        if (_ConfigCallback != null) {
                                                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                if (_ConfigCallback != null) {
                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(int status) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    if (_ConfigCallback != null) {
                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                    }
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int status) {
                                                                                if (_ConfigCallback != null) {
                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                }
                                                                            }
                                                                        });
                                                                    } else {
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int status) {
                                                                    if (_ConfigCallback != null) {
                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            if (_ConfigCallback != null) {
                                                                _ConfigCallback.onSetPDFSetting(true);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int status) {
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onSetPDFSetting(false);
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onSetPDFSetting(true);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int status) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onSetPDFSetting(false);
                                            }
                                        }
                                    });
                                } else {
                                    if (_ConfigCallback != null) {
                                        _ConfigCallback.onSetPDFSetting(true);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int status) {
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onSetPDFSetting(false);
                                }
                            }
                        });
                    } else {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPDFSetting(true);
                        }
                    }
                }

                @Override
                public void onFailure(int status) {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetPDFSetting(false);
                    }
                }
            });
        } else {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(true);
            }
        }
    }
    //endregion

    private String Language = "";//PDF语言设置
    private boolean IsShowData = true;//PDF是否显示数据列表
    private String Description = null;//PDF说明
    //region 获取PDF设置
    @Override
    public void GetPDFSetting() {
        // Reads the description with a single command. Language and IsShowData are reset here and
        // reported at those values.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetPDFSetting");
        Language = "";
        IsShowData = true;
        Description = null;
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    // Language was reset just above to the value compared here, so the UTF-8
                    // branch is taken. trim also removes the zero padding that SetPDFSetting adds,
                    // since NUL is below the space character.
                    if (Language.equals("")) {
                        try {
                            Description = new String(data, "UTF-8").trim();
                        } catch (Exception ex) {
                        }
                    } else {
                        Description = new String(data);
                    }
                }
                Log.i(TAG, "Description:" + Description);
                if (_ConfigCallback != null) {
                    // Success is reported even when the reply is null, in which case Description
                    // is null.
                    _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                }
            }
        });
    }
    //endregion

    //region 报警设置
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList) {
        // Writes the first temperature alarm and then the first humidity alarm, each as a 12-byte
        // block from GetAlarmWriteBytes. Only index 0 of each list is used.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetAlarm");

        // A null or empty list is replaced by one default entry, so a block is always sent. In
        // AlarmSetting's argument order, the humidity default has both limits disabled, with low 0
        // and high 100.
        if (tempAlarmList == null || tempAlarmList.isEmpty()) {
            tempAlarmList = new ArrayList<>();
            tempAlarmList.add(new AlarmSetting());
        }
        if (rhAlarmList == null || rhAlarmList.isEmpty()) {
            rhAlarmList = new ArrayList<>();
            rhAlarmList.add(new AlarmSetting(false, 0, false, 100, 0, 0, 0, 0));
        }

        //写入A1
        final byte[] tempA1 = GetAlarmWriteBytes(tempAlarmList.get(0));
        final byte[] rhA1 = GetAlarmWriteBytes(rhAlarmList.get(0));
        Log.i(TAG, "SetTempAlarm A1 => " + HexUtil.formatHexString( tempA1));
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, tempA1, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "SetRhAlarm A1 => " + HexUtil.formatHexString( rhA1));
                byte[] cmd = new byte[]{};
                // The humidity block is written only after the temperature block succeeds; a
                // failure of either write reports false.
                ExecutCMD(cmd, rhA1, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(true);
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetAlarm(false);
                }
            }
        });
    }
    //endregion

    private List<AlarmSetting> TempAlarmList = null;//温度报警设置列表
    private List<AlarmSetting> RhAlarmList = null;//湿度报警设置列表
    //region 获取报警设置
    @Override
    public void GetAlarm() {
        // Reads the temperature block, then the humidity block, and reports both lists only when
        // both parse. Any failure reports (false, null, null).
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetAlarm");

        // The lists are cleared so that a failed read cannot report entries from an earlier call.
        TempAlarmList = null;
        RhAlarmList = null;

        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // The block layout is the inverse of GetAlarmWriteBytes: bytes 0-5 are the low
                    // limit and bytes 6-11 the high limit. In each half, byte 0 is 0x1A when
                    // enabled, byte 1 is 0x1A for alarm type 1, bytes 2-3 hold the delay and bytes
                    // 4-5 the limit in tenths, both low byte first. Any other length reports
                    // failure.
                    if (data != null && data.length == 12) {
                        boolean l_Enable = data[0] == 0X1A;
                        int l_alarmType = data[1] == 0X1A ? 1 : 0;
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[3], data[2]}), 16);
                        // The 16-bit limit is read as two's complement: raw values above 32767
                        // have 65536 subtracted before dividing by 10. Example: FF38 is 65336,
                        // giving -200 and so -20.0, while 00C8 is 200, giving 20.0.
                        double l = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[5], data[4]}), 16);
                        if (l > 32767) {
                            l = (l - 65536) / 10d;
                        } else {
                            l = l / 10d;
                        }
                        boolean h_Enable = data[6] == 0X1A;
                        int h_alarmType = data[7] == 0X1A ? 1 : 0;
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[9], data[8]}), 16);
                        double h = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[11], data[10]}), 16);
                        if (h > 32767) {
                            h = (h - 65536) / 10d;
                        } else {
                            h = h / 10d;
                        }

                        if (TempAlarmList == null) {
                            TempAlarmList = new ArrayList<>();
                        }
                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);

                        Log.i(TAG, "TempAlarmList A1: " + A1.toString());

                        //region 读取湿度
                        byte[] cmd = new byte[]{};
                        // The humidity read is chained from here and uses the same layout and sign
                        // handling.
                        ExecutCMD(cmd, null, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                try {
                                    if (data != null && data.length == 12) {
                                        boolean l_Enable = data[0] == 0X1A;
                                        int l_alarmType = data[1] == 0X1A ? 1 : 0;
                                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[3], data[2]}), 16);
                                        double l = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[5], data[4]}), 16);
                                        if (l > 32767) {
                                            l = (l - 65536) / 10d;
                                        } else {
                                            l = l / 10d;
                                        }
                                        boolean h_Enable = data[6] == 0X1A;
                                        int h_alarmType = data[7] == 0X1A ? 1 : 0;
                                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[9], data[8]}), 16);
                                        double h = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[11], data[10]}), 16);
                                        if (h > 32767) {
                                            h = (h - 65536) / 10d;
                                        } else {
                                            h = h / 10d;
                                        }

                                        if (RhAlarmList == null) {
                                            RhAlarmList = new ArrayList<>();
                                        }
                                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                                        RhAlarmList.add(A1);

                                        Log.i(TAG, "RhAlarmList A1: " + A1.toString());
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onGetAlarm(true, TempAlarmList, RhAlarmList);
                                        }
                                        // Returning here skips the failure report below, which is
                                        // reached only when the block is null, the wrong length or
                                        // fails to parse.
                                        return;
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                }
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onGetAlarm(false, null, null);
                                }
                            }

                            @Override
                            public void onFailure(int status) {
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onGetAlarm(false, null, null);
                                }
                            }
                        });
                        //endregion
                        return;
                    }
                } catch (Exception ex) {
                    // Parse errors in the temperature block fall through to the single failure
                    // report below.
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetAlarm(false, null, null);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetAlarm(false, null, null);
                }
            }
        });
    }
    //endregion

    //region 启动(进入DFU模式)
    @Override
    public void StartDfu() {
        // Sends one command with an empty data array and reports any successful reply as
        // onStartDfu(true); the reply bytes are only logged.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Start");

        byte[] cmd = new byte[]{};
        byte[] data = new byte[]{};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString( data));
                if (_ConfigCallback != null) {
                    _ConfigCallback.onStartDfu(true);
                }
            }

            @Override
            public void onFailure(int status) {
                Log.i(TAG, "onFailure: " + status);
                if (_ConfigCallback != null) {
                    _ConfigCallback.onStartDfu(false);
                }
            }
        });
    }
    //endregion

    //region 保存设置
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {
        // Sends two commands in sequence, the second only after the first succeeds.
        // isImmediatelyStart does not change what is sent, and a failure of either reports false.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetSaveChanged");
        byte[] cmd = new byte[]{};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                byte[] cmd = new byte[]{};
                ExecutCMD(cmd, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetSaveChanged(true);
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetSaveChanged(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetSaveChanged(false);
                }
            }
        });
    }
    //endregion

    //region 私有方法

    //获取报警设置写入的字节数据
    private byte[] GetAlarmWriteBytes(AlarmSetting alarmSetting) {
        // Encodes one AlarmSetting into the 12-byte block that GetAlarm decodes. A disabled limit
        // leaves its six bytes at zero.
        byte[] bytes = null;
        try {
            // The array is allocated before anything can throw, so a null alarmSetting still
            // returns twelve zero bytes after the exception is logged.
            bytes = new byte[12];
            if (alarmSetting.getL_Enable()) {
                bytes[0] = 0X1A;
                if (alarmSetting.getL_AlarmType() == 1) {
                    bytes[1] = 0X1A;
                }
                // The delay is written low byte first through a four-digit hex string; for
                // example, 90 is 0x005A, giving 5A 00.
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getL_DelayTime()), 4));
                bytes[2] = temp[1];
                bytes[3] = temp[0];

                // The limit is scaled to tenths and truncated toward zero, so 21.26 becomes 212.
                // Masking to 16 bits keeps negative values in two's complement, so -20.0 gives
                // -200, then 0xFF38, written as 38 FF.
                int l = (int) (alarmSetting.getL() * 10);
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(l & 0X0000ffff), 4));
                bytes[4] = temp[1];
                bytes[5] = temp[0];
            }
            if (alarmSetting.getH_Enable()) {
                bytes[6] = 0X1A;
                if (alarmSetting.getH_AlarmType() == 1) {
                    bytes[7] = 0X1A;
                }
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getH_DelayTime()), 4));
                bytes[8] = temp[1];
                bytes[9] = temp[0];

                int h = (int) (alarmSetting.getH() * 10);
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(h & 0X0000ffff), 4));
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
