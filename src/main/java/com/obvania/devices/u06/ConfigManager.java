/*
 * Configures a Bluetooth LE device through one written characteristic and one notifying
 * characteristic. Each operation builds a fixed-size payload and passes it to ExecutCMD. ExecutCMD
 * writes the payload and waits on a background thread until the pending command leaves the
 * executing state or five seconds pass, then reports success or failure on the main thread.
 * Operations that need several exchanges start each next command inside the previous success
 * callback, so steps run strictly in order and the first failure ends the chain. Initialize must
 * run first, and Notify is the only place in this class that passes device replies to the pending
 * command.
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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.u06.Command.Command;
import com.obvania.devices.u06.Command.CommandCallBack;
import com.obvania.devices.u06.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Only one command can receive replies at a time, because each ExecutCMD call replaces CMD. The
 * multi-step operations respect this by issuing each next command from the previous command's
 * callback. Results go to the stored IConfigCallback, while private fields cache what the read
 * operations parsed.
 */
public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";
    /**
     * Service identifier used both for the notify subscription and for every command write. TX
     * names the characteristic that commands are written to, and RX the one whose notifications
     * carry replies.
     */
    public final String CONFIG_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    /**
     * Both arguments are required and are stored in the base-class fields that every other
     * operation reads. The device object is cast to BleDevice, so any other type throws
     * ClassCastException here rather than later.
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
        _ConfigCallback = configCallback;
    }

    /**
     * Returns false before Initialize has supplied a device; otherwise the BleManager singleton
     * decides from its own connection state.
     */
    public boolean IsCnnected() {
        if (_BleDevice == null) return false;
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * Subscribes to RX on the config service and reports the outcome through onNotify. After that,
     * every notification on the subscription goes through onCharacteristicChanged.
     */
    @Override
    public void Notify() {
        if (_BleDevice == null) return;
        Log.i(TAG, "Notify");
        BleManager.getInstance().notify(_BleDevice, CONFIG_SERVICE, RX, new BleNotifyCallback() {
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
                // The lock is the anonymous callback object itself, so it only serializes
                // notifications delivered to this subscription and does not coordinate with
                // ExecutCMD.
                synchronized (this) {
                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                    // Only frames whose first byte is 0x26 are treated as replies, and they go to
                    // whichever command CMD holds at that moment, which is the most recently
                    // started one. Other frames, and frames arriving before any command was
                    // started, are logged and dropped.
                    if (data != null && data.length > 0 && data[0] == 0x26 && CMD != null) {
                        CMD.Revice(data);
                    }
                }
            }
        });
    }

    /**
     * Bound to the main looper, so every CommandCallBack result runs on the UI thread, and so do
     * the nested commands those callbacks start.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because ExecutCMD writes it while the thread delivering notifications reads it. It
     * refers to a single command, so only the latest one can receive replies.
     */
    private volatile Command CMD = null;

    /**
     * Sends one command and reports its outcome asynchronously. A null cmd sends nothing and never
     * calls back. Otherwise the callback fires once on the main thread: with the response data on
     * OK, or with the command's Response code for anything else, including timeout and write
     * failure.
     */
    public void ExecutCMD(byte[] cmd, byte[] data, long delay, CommandCallBack callBack) {
        if (cmd == null) return;
        // CMD is replaced before the write so that a reply arriving immediately afterwards is
        // routed to this command. From here on, an earlier command that is still waiting can no
        // longer be completed by a reply.
        final Command command = CMD = new Command(cmd, data);
        // The frame actually written comes from Command, built from cmd and the payload; the log
        // shows that complete frame.
        byte[] bytes = command.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(bytes));
        // Set before the write is queued so the waiting thread never sees a stale state. A failed
        // write switches the status to Error, which ends the wait at the next 10 ms check.
        command.Status = CommandStatus.Executing;
        BleManager.getInstance().write(_BleDevice, CONFIG_SERVICE, TX, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // A successful write only logs. Success is decided later by the command status,
                // not by the write itself.
                Log.i(TAG, "ExecutCMD => onWriteSuccess");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                command.Status = CommandStatus.Error;
            }
        });

        // Start of the five-second budget, measured from the moment the write was handed to
        // BleManager.
        long start = new Date().getTime();
        // Polling runs on its own thread, so the caller, usually the main thread, is not blocked
        // during the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待返回结果或者超时，每10毫秒检测一次
                while (true) {
                    // Example: with no reply, the loop exits about 5000 ms after start with the
                    // status still Executing. That is not OK, so the callback receives onFailure
                    // with command.Response.
                    try {
                        // 超过最大时间 或者 已不在执行中 则结束等待
                        if (new Date().getTime() - start > 5000 || command.Status != CommandStatus.Executing)
                            break;
                        // An interrupted sleep is caught and the loop continues, so the thread
                        // still ends only through the time or status check.
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        // 异常时继续等待
                    }
                }
                // The result is posted after a further delay, 200 ms when delay is zero or
                // negative. Every call in this class passes 0, so each step of a chain adds at
                // least 200 ms after its wait ends.
                _MainHandler.postDelayed(new Runnable() {
                    public void run() {
                        // With a null callback the command still runs and waits, but its result is
                        // discarded.
                        if (callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            // Only OK counts as success. Error, a timeout still in Executing, or
                            // any other status goes to onFailure with command.Response.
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
    }

    public String ID = null;
    /**
     * Starts true and is set back to true at the start of every Unlock. It becomes false only when
     * the device reports that no password is needed or the password exchange succeeds.
     */
    public boolean IsLock = true;
    public String Password = "";

    /**
     * Two-step unlock. The first command, without data, asks for the lock state, and a reply whose
     * first byte is 0x00 unlocks at once. Any other first byte requires a six-digit password, sent
     * by a second command. onUnlock's first argument is false only when the first command fails,
     * so callers can tell a communication failure from a rejected or invalid password.
     */
    @Override
    public void Unlock(String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");
        IsLock = true;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                // A null reply returns here without calling onUnlock at all.
                if (data == null) return;
                if (data[0] == 0x00) {
                    IsLock = false;
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onUnlock(true, true);
                    }
                } else {
                    // The password is checked before anything is sent. A null, empty or
                    // non-six-digit value reports onUnlock(true, false) without issuing the second
                    // command.
                    if (StringUtil.IsNullOrEmpty(password) || !Pattern.matches("[0-9]{6}", password)) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, false);
                        }
                        return;
                    }
                    // 密码验证
                    String hexPassword = "0" + password.substring(0, 1) + "0" + password.substring(1, 2) + "0" + password.substring(2, 3) + "0" + password.substring(3, 4) + "0" + password.substring(4, 5) + "0" + password.substring(5, 6);
                    // Each digit is prefixed with 0 to form one hex byte whose value equals the
                    // digit. For example, 123456 becomes the text 010203040506 and then the bytes
                    // 01 02 03 04 05 06.
                    byte[] d = HexUtil.hexStringToBytes(hexPassword);
                    // Any OK reply to the password command unlocks; its reply data is logged but
                    // not inspected.
                    ExecutCMD(new byte[]{}, d, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            IsLock = false;
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onUnlock(true, true);
                            }
                        }

                        @Override
                        public void onFailure(int status) {
                            Log.i(TAG, "onFailure: " + status);
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onUnlock(true, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int status) {
                Log.i(TAG, "onFailure: " + status);
                if (_ConfigCallback != null) {
                    _ConfigCallback.onUnlock(false, false);
                }
            }
        });
    }

    /**
     * Cached by GetDeviceInfo. Only DeviceName and Locklevel are filled from replies; Mac,
     * HardwareType and Version are reset to null and reported as null.
     */
    private String DeviceName = null;
    private String Mac = null;
    private String HardwareType = null;
    private String Version = null;
    /**
     * Defaults to 2, and GetDeviceInfo reports 2 whenever the lock level cannot be read.
     */
    private int Locklevel = 2;

    /**
     * Reads the name with a first command and the lock level with a second, started from the first
     * one's success callback. Both are then reported in a single onDeviceInfo. The cached fields
     * are cleared first, so no value from an earlier read is reported.
     */
    @Override
    public void GetDeviceInfo() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetDeviceInfo");
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    if (data != null) {
                        // 获取最后一位不为FF的位置
                        int i = data.length;
                        // Walks back from the end past trailing 0xFF bytes, the same padding
                        // SetDeviceName writes. For the reply 41 42 FF FF the loop stops with i =
                        // 2, and an all-0xFF reply gives i = 0.
                        for (; i > 0; i--) {
                            if (data[i - 1] != (byte) 0xFF) {
                                break;
                            }
                        }
                        // The kept prefix is further trimmed by BytesUtil.TrimEnd and then decoded
                        // with the platform default charset.
                        byte[] bytes = BytesUtil.TrimEnd(BytesUtil.CloneRange(data, 0, i));
                        if (bytes != null) {
                            DeviceName = new String(bytes);
                        }
                        Log.i(TAG, "GetDeviceInfo => DeviceName:" + DeviceName);
                    }
                } catch (Exception ex) {
                    // A decoding error is only logged. The lock-level command below still runs,
                    // and the report carries whatever DeviceName holds.
                    Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                }

                // The second command runs even when the name reply was null or unreadable.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean isOk = false;
                        try {
                            if (data != null && data.length > 0) {
                                // Maps the first reply byte back to the level numbers SetPassword
                                // encodes: 0x00 to 0, 0x0A to 1, 0x1A to 2. Any other byte, or an
                                // empty reply, leaves Locklevel at 2 and isOk false.
                                if (data[0] == 0x00) {
                                    Locklevel = 0;
                                    isOk = true;
                                } else if (data[0] == 0x0A) {
                                    Locklevel = 1;
                                    isOk = true;
                                } else if (data[0] == 0x1A) {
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
                        if (_ConfigCallback != null) {
                            // A failed second command discards the name already read and reports
                            // the defaults instead.
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                }
            }
        });
    }

    /**
     * Sends one 7-byte payload: byte 0 holds the lock level code, and bytes 1 to 6 hold the
     * password, one digit per byte. Level 1 gives 0x0A, level 2 gives 0x1A, and any other level
     * leaves 0x00. For example, level 1 with password 000123 sends 0A 00 00 00 01 02 03.
     */
    @Override
    public void SetPassword(int level, String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");
        byte[] bytes = new byte[7];
        if (level > 0) {
            if (level == 1) {
                bytes[0] = 0x0A;
            } else if (level == 2) {
                bytes[0] = 0x1A;
            }
        }
        // Only a password of exactly six characters fills bytes 1 to 6; a null password or any
        // other length sends those bytes as zeros.
        if (password != null && password.length() == 6) {
            String hexPassword = "0" + password.substring(0, 1) + "0" + password.substring(1, 2) + "0" + password.substring(2, 3) + "0" + password.substring(3, 4) + "0" + password.substring(4, 5) + "0" + password.substring(5, 6);
            byte[] d = HexUtil.hexStringToBytes(hexPassword);
            bytes[1] = d[0];
            bytes[2] = d[1];
            bytes[3] = d[2];
            bytes[4] = d[3];
            bytes[5] = d[4];
            bytes[6] = d[5];
        }

        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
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

    /**
     * Sends the name as a fixed 15-byte field made of the trimmed UTF-8 bytes followed by 0xFF
     * padding.
     */
    @Override
    public void SetDeviceName(String name) {
        if (_BleDevice == null) return;
        byte[] bytes = new byte[15];
        byte[] temp = null;
        // A null name throws inside the try, which leaves temp null, so all 15 bytes become 0xFF.
        try {
            name = name.trim();
            temp = name.getBytes("UTF-8");
        } catch (Exception e) {
        }
        // Copies at most 15 bytes and fills the rest with 0xFF, which GetDeviceInfo strips again
        // when reading the name back.
        for (int i = 0; i < bytes.length; i++) {
            if (temp != null && i < temp.length) {
                bytes[i] = temp[i];
            } else {
                bytes[i] = (byte) 0xFF;
            }
        }
        Log.i(TAG, "SetDeviceName : " + name + " bytes:" + HexUtil.formatHexString(bytes));
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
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

    /**
     * Encodes the zone, DST flag, format and a wall-clock time into 10 bytes. timezone is an
     * offset in minutes and timestamp is epoch milliseconds. The time is converted so that the
     * fields show the clock in that zone rather than in the phone's zone.
     */
    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) {
        if (_BleDevice == null) return;
        byte[] bytes = new byte[10];
        // Integer division truncates toward zero, so hours and minutes share the offset's sign.
        // 330 gives 5 and 30; -330 gives -5 and -30, sent as byte 0xFB and, after Math.abs, 0x1E.
        int timezone_Hour = timezone / 60;
        int timezone_min = timezone - timezone_Hour * 60;
        // 01-10字节。分别代表 时区、小数点时区、DST、格式、年...秒。
        // - 01字节 // 时区
        bytes[0] = (byte) timezone_Hour;
        // - 02字节 // 小数点时区
        bytes[1] = (byte) Math.abs(timezone_min);
        // - 03字节 // DST， 01：启用
        if (dst) {
            bytes[2] = 0x01;
        }
        // - 04字节 // 格式， 1：1A / 2：01
        bytes[3] = 0x00;
        // Format 1 sends 0x1A, format 2 sends 0x01, and any other value sends 0x00. GetDateTime
        // maps these bytes back to the same numbers.
        if (format == 1) {
            bytes[3] = 0x1A;
        } else if (format == 2) {
            bytes[3] = 0x01;
        }
        Date dt = new Date();
        // 本地时间戳 = 标准时间戳 + 时区 - 本地时区
        long ts = timestamp + (timezone * 60 * 1000 - DateUtil.GetSystemTimeZone() * 60 * 1000);
        // ts shifts the instant by the target offset minus the phone offset from
        // DateUtil.GetSystemTimeZone, both in minutes. Calendar then breaks it down in the default
        // zone and yields the target zone's wall clock. With the phone at +480 and timezone +60,
        // ts is timestamp minus 7 hours; adding the phone's 8 hours gives timestamp plus 1 hour,
        // the time at +60.
        dt.setTime(ts);
        // Calendar.getInstance uses the default time zone, which is why the shift above is applied
        // before breaking the instant down.
        Calendar calendar = Calendar.getInstance();
        // The fields below take one byte each: the year as an offset from 1980, the month
        // converted from Calendar's zero-based value to 1 to 12, then day, hour, minute and second
        // as read.
        calendar.setTime(dt);
        // - 05字节 // 年
        bytes[4] = (byte) (calendar.get(Calendar.YEAR) - 1980);
        // - 06字节 // 月
        bytes[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        // - 07字节 // 日
        bytes[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        // - 08字节 // 时
        bytes[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        // - 09字节 // 分
        bytes[8] = (byte) calendar.get(Calendar.MINUTE);
        // - 10字节 // 秒
        bytes[9] = (byte) calendar.get(Calendar.SECOND);
        Log.i(TAG, "SetDateTime : " + timezone + " " + dst + " " + format + " " + timestamp + "bytes:" + HexUtil.formatHexString(bytes));
        // A single command; the reply content is not inspected, only whether the status is OK.
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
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

    /**
     * Cached by GetDateTime and reset to zero or false at each call. Timezone is in minutes, and
     * DeviceDateTime is in epoch milliseconds.
     */
    private int Timezone = 0;
    private boolean Dst = false;
    private int DateTimeFormat = 0;
    private long DeviceDateTime = 0;

    /**
     * Reads the 10 bytes that SetDateTime writes and reverses each step, reporting everything in
     * one onGetDateTime. On a parse exception, isOK stays false and the fields set before the
     * failure are still reported.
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
                try {
                    // Requires at least 10 bytes; a shorter or null reply skips parsing and
                    // reports isOK false with the values reset at the start.
                    if (data != null && data.length >= 10) {
                        // 时区
                        Timezone = data[0] * 60;
                        // Rebuilds the offset in minutes by giving the minute byte the sign of the
                        // hour part. Bytes 05 1E give 300 + 30 = 330, and FB 1E give -300 - 30 =
                        // -330, the inverse of SetDateTime.
                        Timezone += Timezone > 0 ? data[1] : data[1] * -1;
                        // DST
                        if (data[2] == 0x01) Dst = true;
                        // 格式
                        DateTimeFormat = 0;
                        // Format bytes map back as SetDateTime wrote them: 0x1A to 1, 0x01 to 2,
                        // anything else to 0.
                        if (data[3] == 0x1A) {
                            DateTimeFormat = 1;
                        } else if (data[3] == 0x01) {
                            DateTimeFormat = 2;
                        }
                        // - 05字节 // 年
                        int year = data[4] + 1980;
                        // - 06字节 // 月
                        int month = data[5];
                        // - 07字节 // 日
                        int day = data[6];
                        // - 08字节 // 时
                        int hour = data[7];
                        // - 09字节 // 分
                        int minute = data[8];
                        // - 10字节 // 秒
                        int second = data[9];
                        // The fields are joined as year/month/day hour:minute:second text and
                        // parsed by DateUtil.fromString into milliseconds.
                        long timestamp = DateUtil.fromString(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second).getTime();
                        // 标准时间戳 = 本地时间戳 - 时区  + 本地时区
                        timestamp -= Timezone * 60 * 1000;
                        // Undoes SetDateTime's shift: subtracting the device offset and adding the
                        // phone offset turns the wall-clock reading back into an epoch timestamp.
                        // With the device at +60 and the phone at +480, the parsed value gains 7
                        // hours.
                        timestamp += DateUtil.GetSystemTimeZone() * 60 * 1000;
                        DeviceDateTime = timestamp;
                        isOK = true;
                        Log.i(TAG, "Timezone:" + Timezone + " min  Dst:" + Dst + " DateTimeFormat:" + DateTimeFormat + " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                }
                // The cached fields are reported even when isOK is false, so callers should check
                // that flag before using them.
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

    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {
    }

    @Override
    public void GetBroadcastSetting() {
    }


    /**
     * Writes the log settings with two commands. The first carries interval, start delay, flags
     * and start time in 15 bytes. The second, sent only after the first succeeds, carries the
     * full-coverage flag in byte 0 of another 15 bytes. Either failure reports
     * onSetLogSetting(false).
     */
    @Override
    public void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean stopButton, int startMode, long startTime) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetLogSetting");
        // 第一次命令
        byte[] bytes = new byte[15];
        // 01-02字节，间隔时间；05字节，推迟多久开始记录，单位分钟；
        // - 01-02字节 // 间隔
        byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) logInterval), 4));
        // The interval becomes four hex digits and is stored low byte first. 600 gives hex 258,
        // padded to 0258, bytes 02 58, stored as 58 02. Bytes 2 and 3 stay zero.
        bytes[0] = temp[1];
        bytes[1] = temp[0];
        // The start delay is divided by 60 with truncation, and only its low 8 bits are kept.
        // GetLogSetting multiplies by 60 again, so 5400 is sent as 90 and read back as 5400, while
        // 90 is sent as 1 and read back as 60.
        bytes[4] = (byte) ((int) (startDelay / 60) & 0xFF);
        // - 06字节 // Repeat start 01：禁用
        bytes[5] = 0x01;
        // Byte 5 is inverted: 0x01 when repeatStart is false and 0x00 when it is true. Byte 8 is
        // likewise 0x00 when the stop button is enabled. Bytes 6 and 7 become 0x01 only for unit 1
        // and startMode 1.
        if (repeatStart) bytes[5] = 0x00;
        // - 07字节 // 单位 1:F
        if (unit == 1) bytes[6] = 0x01;
        // - 08字节 // Start mode
        if (startMode == 1) bytes[7] = 0x01;
        // - 09字节 // 停止按钮 0:启用
        if (stopButton) bytes[8] = 0x00;
        else bytes[8] = 0x01;
        // - 10-15字节 // 开始时间
        Date dt = new Date();
        // The start time is broken down in the default zone with no zone shift, unlike
        // SetDateTime, and written to bytes 9 to 14 in the same layout counting years from 1980.
        dt.setTime(startTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        // - 10字节 // 年
        bytes[9] = (byte) (calendar.get(Calendar.YEAR) - 1980);
        // - 11字节 // 月
        bytes[10] = (byte) (calendar.get(Calendar.MONTH) + 1);
        // - 12字节 // 日
        bytes[11] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        // - 13字节 // 时
        bytes[12] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        // - 14字节 // 分
        bytes[13] = (byte) calendar.get(Calendar.MINUTE);
        // - 15字节 // 秒
        bytes[14] = (byte) calendar.get(Calendar.SECOND);
        // The second command is issued from this callback, so it only starts after the first has
        // been confirmed.
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // 第二次命令
                byte[] bytes = new byte[15];
                // 覆盖模式 01：启用
                if (fullCoverage) bytes[0] = 0x01;
                // This payload is otherwise all zero; only byte 0 varies, set to 0x01 when
                // fullCoverage is true.
                ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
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

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetLogSetting(false);
                }
            }
        });
    }

    /**
     * Filled by GetLogSetting. StartTime is only assigned when the device reports a non-zero start
     * time.
     */
    private long Interval = 0;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private boolean FullCoverage = false;
    private int TemperatureUnit = 0;
    private int StartMode = 0;
    private long StartTime = 0;
    private boolean StopButton = false;

    /**
     * Reads two replies. The first is parsed by the inverse of SetLogSetting's first payload, and
     * the second supplies the full-coverage flag. A single onGetLogSetting reports everything, and
     * any failure reports false with StartMode set to -1.
     */
    @Override
    public void GetLogSetting() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetLogSetting");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Swaps the two interval bytes back to high byte first before parsing the hex:
                    // the reply 58 02 becomes 0258, which is 600.
                    Interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                    // Masked so the byte is read unsigned, then converted back from minutes: 0x5A
                    // gives 90 times 60 = 5400.
                    DelayTime = (data[4] & 0xFF) * 60;
                    // The flags follow SetLogSetting's inverted encodings: zero in byte 5 means
                    // repeat start is on, and zero in byte 8 means the stop button is enabled.
                    RepeatStart = data[5] == 0;
                    TemperatureUnit = data[6] == 0x01 ? 1 : 0;
                    StartMode = data[7] == 0x01 ? 1 : 0;
                    StopButton = data[8] == 0;
                    // Six zero bytes from offset 9 mean no start time. The fields are parsed only
                    // when at least one of them is non-zero.
                    if (!HexUtil.formatHexString(BytesUtil.CloneRange(data, 9, 6)).equals("000000000000")) {
                        // - 10字节 // 年
                        int year = data[9] + 1980;
                        // - 11字节 // 月
                        int month = data[10];
                        // - 12字节 // 日
                        int day = data[11];
                        // - 13字节 // 时
                        int hour = data[12];
                        // - 14字节 // 分
                        int minute = data[13];
                        // - 15字节 // 秒
                        int second = data[14];
                        // Parsed as local time with no zone shift, matching how SetLogSetting
                        // broke the start time down.
                        long timestamp = DateUtil.fromString(year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second).getTime();
                        StartTime = timestamp;
                    }
                    // The second command starts inside the try, so a short first reply throws
                    // before it is sent and reports failure through the catch. Exceptions raised
                    // later in the nested callbacks occur in a separate call and are not caught
                    // here.
                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            // The second reply needs at least one byte; byte 0 equal to 0x01 turns
                            // full coverage on, and any other value turns it off.
                            if (data != null && data.length > 0) {
                                //01-：启用
                                if (data[0] == 0x01)
                                    FullCoverage = true;
                                else
                                    FullCoverage = false;
                                Log.i(TAG, "logInterval: " + Interval + " DelayTime:" + DelayTime + " RepeatStart:" + RepeatStart + " TemperatureUnit:" + TemperatureUnit + " StopButton:" + StopButton + " StartMode:" + StartMode + " StartTime:" + StartTime);
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onGetLogSetting(true, Interval, DelayTime, RepeatStart, FullCoverage, TemperatureUnit, StopButton, StartMode, StartTime);
                                }
                            } else {
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int status) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0);
                }
            }
        });
    }

    /**
     * Sends a 4-byte settings command, then the description in fixed 15-byte packets, each sent
     * only after the previous one succeeds. onSetPDFSetting(true) follows the last packet, and
     * false follows the first failure.
     */
    @Override
    public void SetPDFSetting(String language, boolean showDataLis, String description) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPDFSetting");
        byte[] bytes = new byte[4];
        // 01字节。默认语言。
        if (language == "") bytes[0] = 0x00;
        else if (language == "") bytes[0] = 0x1A;
        else bytes[0] = 0x3E;
        // 02字节。01 - 隐藏
        bytes[1] = showDataLis ? (byte) 0x00 : (byte) 0x01;
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // des stays null when description is null or encoding throws. Success is then
                    // reported after the settings command alone, without sending any packets.
                    byte[] des = null;
                    try {
                        String strDescription = description.trim();
                        if (language.equals("")) {
                            des = strDescription.getBytes("");
                        } else {
                            des = strDescription.getBytes();
                        }
                    } catch (Exception e) {
                    }
                    // 如果没有描述，则直接返回成功
                    if (des == null) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPDFSetting(true);
                        }
                        return;
                    }
                    // 提交了描述，将描述分包
                    List<byte[]> list = new ArrayList<>();
                    // 每条命令写入15个字节
                    for (int i = 0; i < des.length; i += 15) {
                        if (i + 15 > des.length) {
                            byte[] nullbytes = new byte[15 - (des.length - i)];
                            list.add(BytesUtil.Merge(BytesUtil.CloneRange(des, i, des.length - i), nullbytes));
                            break;
                        } else if (i + 15 == des.length) {
                            list.add(BytesUtil.CloneRange(des, i, des.length - i));
                            break;
                        } else {
                            list.add(BytesUtil.CloneRange(des, i, 15));
                        }
                    }
                    // 如果数量不足8，补齐空包
                    int j = 8 - list.size();
                    // Zero packets are appended until there are 8, so a description up to 120
                    // bytes yields exactly 8 packets. For longer ones, the chain below sends only
                    // the first 8 packets.
                    if (j > 0) {
                        for (int k = 0; k < j; k++) {
                            byte[] nullbytes = new byte[15];
                            list.add(nullbytes);
                        }
                    }
                    // 提交命令
                    final List<byte[]> byteList = list;
                    if (byteList.size() > 0) {
                        Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
                        // 第一次命令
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
                                                                                                            // The eighth packet is the deepest level, and its
                                                                                                            // callback reports the final result; packets beyond
                                                                                                            // index 7 are not sent.
                                                                                                            ExecutCMD(new byte[]{}, byteList.get(7), 0, new CommandCallBack() {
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
                } catch (Exception ex) {
                    // Exceptions from encoding, splitting or starting the first packet are logged
                    // and reported as failure.
                    Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetPDFSetting(false);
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
    }

    /**
     * Cached by GetPDFSetting and reset at each call; IsShowData defaults to true and Description
     * to null.
     */
    private String Language = "";
    private boolean IsShowData = true;
    private String Description = null;

    /**
     * Reads the settings with one command and the description with a second, started from the
     * first one's callback. Then it reports all three values in one onGetPDFSetting.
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
                // The first reply needs more than 2 bytes to be parsed. Otherwise the defaults
                // stay, and the description is still requested.
                if (data != null && data.length > 2) {
                    // 01   语言
                    if (data[0] == 0x00)
                        Language = "";
                    else if (data[0] == 0x1A)
                        Language = "";
                    else
                        Language = "";
                    // 02   00 - 显示  01-隐藏
                    if (data[1] == 1) IsShowData = false;
                    // By this point, a byte 1 equal to 1 has hidden the data list, matching the
                    // 0x01 that SetPDFSetting writes.
                    Log.i(TAG, "Language: " + Language + " IsShowData:" + IsShowData);
                }

                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // The whole reply is decoded as text with no trimming. A null reply leaves
                        // Description null, and success is still reported.
                        if (data != null) {
                            if (Language.equals("")) {
                                try {
                                    Description = new String(data, "");
                                } catch (Exception e) {
                                }
                            } else {
                                Description = new String(data);
                            }
                        }
                        Log.i(TAG, "Description:" + Description);
                        if (_ConfigCallback != null) {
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

            @Override
            public void onFailure(int status) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                }
            }
        });
    }

    /**
     * Builds two 12-byte frames from the first two temperature alarm settings and sends them with
     * two chained commands. A null list, or a list with fewer than two entries, is topped up with
     * new default AlarmSetting objects.
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetAlarm");
        List<AlarmSetting> alarmList = new ArrayList<>();
        if (tempAlarmList == null) {
            alarmList.add(new AlarmSetting());
            alarmList.add(new AlarmSetting());
        } else {
            alarmList.add(tempAlarmList.size() > 0 ? tempAlarmList.get(0) : new AlarmSetting());
            alarmList.add(tempAlarmList.size() > 1 ? tempAlarmList.get(1) : new AlarmSetting());
        }
        // 两个温度报警器
        List<byte[]> byteList = new ArrayList<>();
        for (int i = 0; i < alarmList.size(); i++) {
            byte[] bytes = new byte[12];
            AlarmSetting alarmSetting = alarmList.get(i);
            // - 01字节 // 启用/禁用
            if (alarmSetting.getL_Enable()) {
                bytes[0] = 0x1A;
                // - 02字节 // 类型
                if (alarmSetting.getL_AlarmType() == 1) bytes[1] = 0x1A;
                // - 03,04字节 // 延时
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getL_DelayTime()), 4));
                bytes[2] = temp[1];
                bytes[3] = temp[0];
                // - 05,06字节 // 阈值
                int l = (int) (alarmSetting.getL() * 10);
                // The threshold is scaled by 10, truncated toward zero, and masked to 16 bits, so
                // negatives use two's complement. -2.5 gives -25, then FFE7, stored as E7 FF; 2.57
                // gives 25.
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(l & 0xFFFF), 4));
                bytes[4] = temp[1];
                bytes[5] = temp[0];
            }
            // - 07字节 // 启用/禁用
            if (alarmSetting.getH_Enable()) {
                bytes[6] = 0x1A;
                // - 08字节 // 类型
                if (alarmSetting.getH_AlarmType() == 1) bytes[7] = 0x1A;
                // - 09,10字节 // 延时
                byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getH_DelayTime()), 4));
                bytes[8] = temp[1];
                bytes[9] = temp[0];
                // - 11,12字节 // 阈值
                int h = (int) (alarmSetting.getH() * 10);
                temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(h & 0xFFFF), 4));
                bytes[10] = temp[1];
                bytes[11] = temp[0];
            }
            byteList.add(bytes);
        }
        Log.i(TAG, "SetAlarm : 1 => " + HexUtil.formatHexString(byteList.get(0)));
        //第1次设置命令
        ExecutCMD(new byte[]{}, byteList.get(0), 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                //第2次设置命令
                Log.i(TAG, "SetAlarm : 2 => " + HexUtil.formatHexString(byteList.get(1)));
                ExecutCMD(new byte[]{}, byteList.get(1), 0, new CommandCallBack() {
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

    /**
     * Filled by GetAlarm with one AlarmSetting per frame, and reset to null at each call so every
     * read starts from an empty list.
     */
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Reads two 12-byte frames with chained commands, decodes each by the inverse of SetAlarm's
     * layout, and reports both together. The last argument of every onGetAlarm call here is null.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");

        TempAlarmList = null;
        // 获取第一次命令
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Only a reply of exactly 12 bytes is parsed; anything else falls through to
                    // the failure report below.
                    if (data != null && data.length == 12) {
                        boolean l_Enable = data[0] == 0x1A; // 启用/禁用
                        int l_alarmType = data[1] == 0x1A ? 1 : 0;// 类型
                        // The delay bytes are swapped back to high byte first: 2C 01 becomes 012C,
                        // which is 300.
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);// 延时
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);// 阈值
                        // Values above 32767 are two's complement negatives. E7 FF reads as 65511,
                        // and (65511 - 65536) / 10 gives -2.5; 19 00 reads as 25 and gives 2.5.
                        if (l > 32767) l = (l - 65536) / 10; // 负数
                        else l = l / 10;

                        boolean h_Enable = data[6] == 0x1A;
                        int h_alarmType = data[7] == 0x1A ? 1 : 0;// 类型
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);// 延时
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);// 阈值
                        if (h > 32767) h = (h - 65536) / 10; // 负数
                        else h = h / 10;

                        if (TempAlarmList == null) TempAlarmList = new ArrayList<>();
                        // Constructor arguments run: low enable, low threshold, high enable, high
                        // threshold, then type and delay for the low side and for the high side.
                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);
                        Log.i(TAG, A1.toString());
                        // 获取第二次命令
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                try {
                                    // The second frame gets the same exact-length check and the
                                    // same decoding as the first.
                                    if (data != null && data.length == 12) {
                                        boolean l_Enable = data[0] == 0x1A; // 启用/禁用
                                        int l_alarmType = data[1] == 0x1A ? 1 : 0;// 类型
                                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);// 延时
                                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);// 阈值
                                        if (l > 32767) l = (l - 65536) / 10; // 负数
                                        else l = l / 10;

                                        boolean h_Enable = data[6] == 0x1A;// 启用/禁用
                                        int h_alarmType = data[7] == 0x1A ? 1 : 0;// 类型
                                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);// 延时
                                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);// 阈值
                                        if (h > 32767) h = (h - 65536) / 10; // 负数
                                        else h = h / 10;

                                        if (TempAlarmList == null) TempAlarmList = new ArrayList<>();
                                        AlarmSetting A2 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                                        TempAlarmList.add(A2);
                                        Log.i(TAG, A2.toString());
                                        if (_ConfigCallback != null) {
                                            // Success is reported only once both frames have been
                                            // parsed and added to the list.
                                            _ConfigCallback.onGetAlarm(true, TempAlarmList, null);
                                        }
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
                        // Returns so the failure report below is skipped; the outcome now comes
                        // from the second command's callbacks.
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                // Reached on a null or wrongly sized first reply, or when parsing it threw.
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

    @Override
    public void StartDfu() {
    }

    /**
     * Reports success on the main thread without sending any command to the device.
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
