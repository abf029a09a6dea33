package com.obvania.devices.bt07;

import android.bluetooth.BluetoothGatt;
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
import com.obvania.devices.bt07.Command.Command;
import com.obvania.devices.bt07.Command.CommandCallBack;
import com.obvania.devices.bt07.Command.CommandStatus;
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
 * 資料管理員(BLE)
 */
public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";
    /**
     * Notify subscribes to RX and ExecutCMD writes to TX, both within DATA_SERVICE, so these three
     * identifiers together decide which GATT characteristics every exchange uses.
     */
    public final String DATA_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    //region ● 變數

    /**
     * 主執行緒
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    //endregion

    //region ● 方法

    //region public void Initialize(Object device, IDataCallback customCallback)
    /**
     * 初始化
     *
     * @param device           藍牙裝置
     * @param customCallback 回呼
     */
    @Override
    public void Initialize(Object device, IDataCallback customCallback) {
        // Both arguments are required; every later method checks _BleDevice and silently does
        // nothing until this has run.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }

        if (customCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        // Any object that is not a BleDevice fails here with a ClassCastException, after the null
        // checks have passed.
        this._BleDevice = (BleDevice) device;
        this._DataCallback = customCallback;
    }
    //endregion

    //region public void Notify()
    /**
     * 通知
     */
    @Override
    public void Notify() {
        // Without a device no subscription is made and no onNotify callback is sent.
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "Notify");

        // Success or failure of the subscription itself is reported as onNotify(true) or
        // onNotify(false); packets then arrive in onCharacteristicChanged for as long as the
        // subscription lasts.
        BleManager.getInstance().notify(_BleDevice,DATA_SERVICE,RX,new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i(TAG, "onNotifySuccess: ");
                if (_DataCallback != null) {
                    _DataCallback.onNotify(true);
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                if (_DataCallback != null) {
                    _DataCallback.onNotify(false);
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Null or empty packets are ignored; every other packet is logged and then routed
                // according to IsSynchronizing.
                synchronized (this) {
                    //region  收到回傳，準備回應指令
                    if (data != null && data.length > 0) {
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));

                        // During a sync, a packet beginning 0x26 0x6C 0x01 is handed to the
                        // pending command only while Buffer is still empty, so it can answer the
                        // 0x6C 0x01 command sent by Receive(true); once records have been queued,
                        // a packet with those first bytes is treated as data. Reading data[1] and
                        // data[2] here assumes at least three bytes.
                        if (IsSynchronizing) {
                            //region ● 同步資料中

                            if (data[0] == 0x26 && data[1] == 0x6C && data[2] == 0x01 && Buffer.size() == 0) {
                                //region  收到 0x266C01 的指令回應
                                if (CMD != null) {
                                    // CMD always holds the most recently started command, so a
                                    // response reaches only that one.
                                    CMD.Revice(data);
                                }
                                //endregion
                            } else {
                                //region  收到資料
                                if (data.length > 3 && data[2] == (byte) 0xFF) {
                                    // A packet longer than 3 bytes with 0xFF in its third byte
                                    // marks the end of the stream; it is not queued, and
                                    // WaitingReceived stops once this flag is set and no new
                                    // records have arrived for 500 ms.
                                    IsEndPacketReceived = true;
                                } else {
                                    // Every other packet during a sync is raw stream data, which
                                    // AddQueue may split or join across packet boundaries.
                                    AddQueue(data);
                                }
                                //endregion
                            }

                            //endregion
                        } else {
                            //region ● 同步資料外

                            if (data[0] == 0x26) {
                                // Outside a sync only packets whose first byte is 0x26 count as
                                // command responses; any other packet is dropped after logging.
                                if (CMD != null) {
                                    CMD.Revice(data);
                                }
                            }

                            //endregion
                        }
                    }
                    //endregion
                }
            }
        });
    }
    //endregion

    //region public void ExecutCMD(byte[] cmd, byte[] arg, long delayexec, CommandCallBack callBack)
    /**
     * 目前執行中的指令
     */
    private volatile Command CMD = null;

    /**
     * 執行指令
     *
     * @param cmd
     * @param arg
     * @param delayexec 回呼延遲(ms)，0 以下時為 200
     * @param callBack
     */
    public void ExecutCMD(byte[] cmd, byte[] arg, long delayexec, CommandCallBack callBack) {
        // A null command returns without calling callBack, so a caller waiting on onSuccess or
        // onFailure hears nothing.
        if (cmd == null) {
            return;
        }

        //region  執行指令
        final Command command = CMD = new Command(cmd, arg);
        // CMD is replaced before the write, so a command still waiting from an earlier call stops
        // receiving responses; it then ends by the 5 s timeout with status still Executing and
        // reports onFailure.
        byte[] bytes = command.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(bytes));

        //region  寫入指令
        command.Status = CommandStatus.Executing;
        // A successful write only logs; the status leaves Executing on success only when it is
        // changed outside this method, while a write failure sets Error and ends the wait below on
        // its next poll.
        BleManager.getInstance().write(this._BleDevice, DATA_SERVICE, TX, bytes, new BleWriteCallback() {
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
        //endregion

        //region  等待回復
        long start = new Date().getTime();

        // The wait runs on its own thread, so ExecutCMD returns at once and every result arrives
        // later through callBack.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The loop ends after 5000 ms or as soon as the status is no longer
                        // Executing; for example, a write failure reported after 30 ms ends it
                        // within about 10 ms more. Exceptions, including an interrupted sleep, are
                        // swallowed and polling continues.
                        if (new Date().getTime() - start > 5 * 1000 || command.Status != CommandStatus.Executing) {
                            break;
                        }
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }

                // The result is posted to the main thread after delayexec ms, or after 200 ms when
                // delayexec is zero or negative; ClearFlash passes 500 for its last step.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack == null) {
                            return;
                        }

                        Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                        // Only OK yields onSuccess with ResponseData; Error, or a timeout that
                        // left the status at Executing, yields onFailure with the Response code.
                        if (command.Status == CommandStatus.OK) {
                            callBack.onSuccess(command.ResponseData);
                        } else {
                            callBack.onFailure(command.Response);
                        }
                    }
                }, delayexec > 0 ? delayexec : 200);
            }
        }).start();
        //endregion
        //endregion
    }
    //endregion

    //endregion

    //region public void Unlock(String password)
    /**
     * 解鎖
     */
    @Override
    public void Unlock(String password) {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "Unlock");

        // The first exchange asks whether a password is needed: a first response byte of 0 reports
        // onUnlock(true, true) without sending any password.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                // A null response returns here without calling onUnlock at all.
                if (data == null) {
                    return;
                }
                if (data[0] == 0) {
                    if (_DataCallback != null) {
                        _DataCallback.onUnlock(true, true);
                    }
                } else {
                    //region  密碼解鎖
                    if (StringUtil.IsNullOrEmpty(password) || !Pattern.matches("[0-9]{6}", password)) {
                        // A password that is empty, or not exactly six ASCII digits, is rejected
                        // before anything is sent; the first flag stays true because the first
                        // exchange did succeed.
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, false);
                        }
                        return;
                    }

                    //region  密碼轉位元組
                    byte[] sendData = new byte[6];
                    // Each digit character is cast to its ASCII code, so "123456" becomes the
                    // bytes 0x31 through 0x36 in order.
                    char[] c = password.toCharArray();
                    sendData[0] = (byte) c[0];
                    sendData[1] = (byte) c[1];
                    sendData[2] = (byte) c[2];
                    sendData[3] = (byte) c[3];
                    sendData[4] = (byte) c[4];
                    sendData[5] = (byte) c[5];
                    //endregion

                    ExecutCMD(new byte[]{}, sendData, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            // Any successful second exchange counts as unlocked; its response
                            // bytes are logged but not checked.
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            if (_DataCallback != null) {
                                _DataCallback.onUnlock(true, true);
                            }
                        }

                        @Override
                        public void onFailure(int status) {
                            Log.i(TAG, "onFailure: " + status);
                            if (_DataCallback != null) {
                                _DataCallback.onUnlock(true, false);
                            }
                        }
                    });
                    //endregion
                }
            }

            @Override
            public void onFailure(int status) {
                // Both flags are false only when the first exchange fails; in every other outcome
                // the first flag is true.
                Log.i(TAG, "onFailure: " + status);
                if (_DataCallback != null) {
                    _DataCallback.onUnlock(false, false);
                }
            }
        });
    }
    //endregion

    //region public void GetLogStatus()
    /**
     * 取得記錄狀態
     */
    @Override
    public void GetLogStatus() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetLogStatus");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try {
                    int n;
                    int l_n0;
                    DeviceRecordType recordStatus = DeviceRecordType.Unknown;

                    // A response of two bytes or fewer is reported as a successful read with
                    // status Unknown.
                    if (data == null || data.length <= 2) {
                        recordStatus = DeviceRecordType.Unknown;
                    } else {
                        n = 0;
                        // The first two bytes form a little-endian count, for example 0x05, 0x01
                        // gives 1 * 256 + 5 = 261; a count of zero leaves the status Unknown.
                        l_n0 = (data[n + 1] & 0xFF) * 256 + (data[n] & 0xFF);
                        if (l_n0 > 0) {
                            // The fourth byte selects the status, and any unlisted code becomes
                            // Initialize; a 3-byte response throws on this index, which the catch
                            // below reports as onGetLogStatus(false, Unknown).
                            if (data[n + 3] == 0x01) {
                                recordStatus = DeviceRecordType.Stop;
                            } else if (data[n + 3] == 0x02) {
                                recordStatus = DeviceRecordType.Stop_USB;
                            } else if (data[n + 3] == 0x04) {
                                recordStatus = DeviceRecordType.Stop_StorageFull;
                            } else if (data[n + 3] == 0x05) {
                                recordStatus = DeviceRecordType.Stop_App;
                            } else if (data[n + 3] == 0x10) {
                                recordStatus = DeviceRecordType.Recording;
                            } else if (data[n + 3] == 0x11) {
                                recordStatus = DeviceRecordType.Delay;
                            } else {
                                recordStatus = DeviceRecordType.Initialize;
                            }
                        }
                    }


                    if (_DataCallback != null) {
                        _DataCallback.onGetLogStatus(true, recordStatus);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (_DataCallback != null) {
                        _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }
        });
    }
    //endregion

    //region public void SetConfig(long beginTime,long endTime)
    //region  變數

    /**
     * 時區分
     */
    private int Timezone = 0;

    /**
     * 記錄狀態
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;

    /**
     * 延遲時間
     */
    private long DelayTime = 0;

    /**
     * 迴圈模式
     */
    private boolean RepeatStart = false;

    /**
     * 溫度單位
     */
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;

    /**
     * 停用停止按鈕
     */
    private boolean StopButton = false;

    /**
     * 記錄模式
     */
    private int StartMode = 0;

    /**
     * 開始時間
     */
    private long StartTime = 0;

    /**
     * 語系
     */
    private String Language = "";

    /**
     * 描述
     */
    private String Description = null;

    /**
     * MKT
     */
    private double MKT = -1000.0;
    //endregion

    /**
     * 設定組態
     *
     * @param beginTime
     * @param endTime
     */
    @Override
    public void SetConfig(long beginTime, long endTime) {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetConfig => beginTime:" + beginTime + " endTime:" + endTime);
        //region  執行
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // The first exchange reads the current logging state before the new configuration
                // is written.
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));
                try {
                    int n;
                    int l_n0;

                    // A response of two bytes or fewer leaves StartMode and RecordStatus as they
                    // were, and the configuration is still sent.
                    if (data == null || data.length <= 2) {
                    } else {
                        n = 0;
                        l_n0 = (data[n + 1] & 0xFF) * 256 + (data[n] & 0xFF);
                        // The third byte gives StartMode 1 or 2, and anything else gives 0; the
                        // fourth byte uses the same status codes as GetLogStatus except that 0x11
                        // has no Delay case here and becomes Initialize.
                        if (l_n0 > 0) {
                            if (data[n + 2] == 0x01) {
                                StartMode = 1;
                            } else if (data[n + 2] == 0x02) {
                                StartMode = 2;
                            } else {
                                StartMode = 0;
                            }

                            if (data[n + 3] == 0x01) {
                                RecordStatus = DeviceRecordType.Stop;
                            } else if (data[n + 3] == 0x02) {
                                RecordStatus = DeviceRecordType.Stop_USB;
                            } else if (data[n + 3] == 0x04) {
                                RecordStatus = DeviceRecordType.Stop_StorageFull;
                            } else if (data[n + 3] == 0x05) {
                                RecordStatus = DeviceRecordType.Stop_App;
                            } else if (data[n + 3] == 0x10) {
                                RecordStatus = DeviceRecordType.Recording;
                            } else {
                                RecordStatus = DeviceRecordType.Initialize;
                            }
                        }
                    }

                    // The 11-byte argument stays all zero when both times are zero; otherwise byte
                    // 0 becomes 0x02, bytes 1 and 2 stay zero, and bytes 3 to 6 and 7 to 10 carry
                    // the start and stop times.
                    byte[] sendData = new byte[11];
                    sendData[0] = 0;
                    sendData[1] = 0;
                    sendData[2] = 0;
                    sendData[3] = 0;
                    sendData[4] = 0;
                    sendData[5] = 0;
                    sendData[6] = 0;
                    sendData[7] = 0;
                    sendData[8] = 0;
                    sendData[9] = 0;
                    sendData[10] = 0;
                    if (beginTime != 0 || endTime != 0) {
                        sendData[0] = 0x02;

                        //region 起始時間
                        byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(beginTime > 0 ? (beginTime + Timezone * 60 * 1000) / 1000 + 1 : 0), 8));
                        // The start time is written as seconds, (beginTime + Timezone minutes in
                        // ms) / 1000 + 1, padded to 8 hex digits and stored little-endian:
                        // beginTime 1000000 with Timezone 0 gives 1001 = 0x000003E9, so bytes 3 to
                        // 6 are E9 03 00 00. A beginTime of zero or less writes zero.
                        sendData[3] = temp[3];
                        sendData[4] = temp[2];
                        sendData[5] = temp[1];
                        sendData[6] = temp[0];
                        //endregion

                        //region 停止時間
                        temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString((endTime > 0) ? ((endTime + Timezone * 60 * 1000) / 1000) : 0), 8));
                        // The stop time uses the same conversion without the extra second; an
                        // endTime of zero or less writes zero.
                        sendData[7] = temp[3];
                        sendData[8] = temp[2];
                        sendData[9] = temp[1];
                        sendData[10] = temp[0];
                        //endregion
                    }
                    // Both values are cleared before the write, so RequestDataInfo and the
                    // progress figure see zero until a valid reply sets them again.
                    DataCount = 0;
                    BeginTime = 0;
                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(sendData));

                    ExecutCMD(new byte[]{}, sendData, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            // Only a 10-byte reply is accepted; bytes 0 and 1 give the record
                            // count little-endian, for example 0x10, 0x00 gives 16, and bytes 2 to
                            // 5 give the start time in seconds little-endian, converted to ms and
                            // shifted back by the timezone offset.
                            if (data != null && data.length == 10) {
                                try {
                                    //資料筆數
                                    DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);

                                    //開始時間
                                    BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]}), 16) * 1000L;

                                    //修正時區
                                    BeginTime = BeginTime - (Timezone * 60 * 1000);

                                    Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);

                                    // With no records on the device the setup ends here, without
                                    // reading the interval or the description.
                                    if (DataCount == 0) {
                                        if (_DataCallback != null) {
                                            _DataCallback.onSetConfig(true);
                                        }
                                    } else {
                                        //region  取得DeviceInfo
                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                // The third exchange reads the logging interval from
                                                // bytes 0 and 1 little-endian into TimeSpan, and the
                                                // unit from byte 6, where 0x01 means Fahrenheit and
                                                // any other value Celsius.
                                                try {
                                                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);      //0,1 => 間隔
                                                    TemperatureUnit = data[6] == 0x01 ? TemperatureUnitType.F : TemperatureUnitType.C;

                                                    //region  取得描述
                                                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            // The fourth exchange's response becomes
                                                            // Description; an exception from the decoding in the
                                                            // first branch is swallowed, leaving Description
                                                            // unchanged, and onSetConfig(true) still follows.
                                                            try {
                                                                if (Language.equals("")) {
                                                                    try {
                                                                        Description = new String(data, "");
                                                                    } catch (Exception e) {

                                                                    }
                                                                } else {
                                                                    Description = new String(data);
                                                                }

                                                                if (_DataCallback != null) {
                                                                    _DataCallback.onSetConfig(true);
                                                                }
                                                            } catch (Exception ex) {
                                                                Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                                if (_DataCallback != null) {
                                                                    _DataCallback.onSetConfig(false);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int status) {
                                                            if (_DataCallback != null) {
                                                                _DataCallback.onSetConfig(false);
                                                            }
                                                        }
                                                    });
                                                    //endregion
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                    if (_DataCallback != null) {
                                                        _DataCallback.onSetConfig(false);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(int status) {
                                                if (_DataCallback != null) {
                                                    _DataCallback.onSetConfig(false);
                                                }
                                            }
                                        });
                                        //endregion
                                    }
                                    // Returning here skips the failure report below, so only a
                                    // wrong reply length or a parse exception falls through to
                                    // onSetConfig(false).
                                    return;
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                }
                            }

                            if (_DataCallback != null) {
                                _DataCallback.onSetConfig(false);
                            }
                        }

                        @Override
                        public void onFailure(int status) {
                            if (_DataCallback != null) {
                                _DataCallback.onSetConfig(false);
                            }
                        }
                    });
                } catch (Exception ex) {
                    // An exception while reading the first reply or building the argument ends the
                    // chain with a single onSetConfig(false); every other failure along the chain
                    // also reports exactly once.
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                    if (_DataCallback != null) {
                        _DataCallback.onSetConfig(false);
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onSetConfig(false);
                }
            }
        });
        //endregion
    }
    //endregion

    //region public void RequestDataInfo()
    /**
     * 資料資訊
     */
    @Override
    public void RequestDataInfo() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "RequestDataInfo");
        // No device command is sent; the array is a snapshot of whatever SetConfig and the field
        // defaults last left, delivered on the main thread.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Consumers depend on these positions: 0 record count, 1 start time, 2 interval, 3
                // RecordStatus ordinal, 4 delay, 5 repeat flag, 6 unit, 7 stop-button flag, 8
                // start mode, 9 start time, 10 Description or blank, 11 always blank, and 12 MKT,
                // which is blank while it holds its -1000.0 default.
                String[] info = new String[]{
                        DataCount + "",
                        BeginTime + "",
                        TimeSpan + "",
                        RecordStatus.ordinal() + "",
                        DelayTime + "",
                        (RepeatStart ? 1 : 0) + "",
                        TemperatureUnit.toString(),
                        (StopButton ? 1 : 0) + "",
                        StartMode + "",
                        StartTime + "",
                        (Description != null) ? Description : "",
                        "",
                        (MKT != -1000.0) ? (MKT + "") : "",
                };

                if (_DataCallback != null) {
                    _DataCallback.onRequestDataInfo(true, info);
                }
            }
        });
    }
    //endregion

    //region public void GetAlarm()
    /**
     * 取得警報訊息
     */
    private List<AlarmSetting> TempAlarmList = null;

    @Override
    public void GetAlarm() {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetAlarm");
        // The list is reset at every call, so each successful response yields a fresh list holding
        // one entry.
        TempAlarmList = null;
        byte[] sendData = null;

        ExecutCMD(new byte[]{}, sendData, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    //region 確認回應資料
                    if (data != null && data.length == 12) {
                        // A 12-byte response holds two 6-byte halves, the low alarm in bytes 0 to
                        // 5 and the high alarm in bytes 6 to 11; in each half 0x1A in the first
                        // byte means enabled, 0x1A in the second means type 1 (otherwise 0), and
                        // the next two pairs of bytes are a little-endian delay and threshold.
                        boolean l_Enable = (data[0] == 0x1A);
                        int l_alarmType = data[1] == 0x1A ? 1 : 0;
                        long l_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        double l = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // The threshold is a signed 16-bit value in tenths of a degree: bytes
                        // 0x38, 0xFF read as 0xFF38 = 65336, which gives (65336 - 65536) / 10 =
                        // -20.0, while 0xFA, 0x00 gives 250 / 10 = 25.0.
                        if (l > 32767) {
                            l = (l - 65536) / 10;
                        } else {
                            l = l / 10;
                        }

                        boolean h_Enable = (data[6] == 0x1A);
                        int h_alarmType = data[7] == 0x1A ? 1 : 0;
                        long h_delayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double h = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        if (h > 32767) {
                            h = (h - 65536) / 10;
                        } else {
                            h = h / 10;
                        }
                        if (TempAlarmList == null) {
                            TempAlarmList = new ArrayList<>();
                        }

                        // Both thresholds go into one AlarmSetting, with the low values first.
                        AlarmSetting A1 = new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime);
                        TempAlarmList.add(A1);
                        Log.i(TAG, "TempAlarmList A1: " + A1.toString());
                        if (_DataCallback != null) {
                            _DataCallback.onGetAlarm(true, TempAlarmList, null);
                        }
                        // Returning here skips the failure report; a response of any other length,
                        // or an exception while parsing it, reports onGetAlarm(false, null, null).
                        return;
                    }
                    //endregion
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }

                if (_DataCallback != null) {
                    _DataCallback.onGetAlarm(false, null, null);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onGetAlarm(false, null, null);
                }
            }
        });
    }
    //endregion

    //region public void GetMark()
    /**
     * 取得記號
     */
    @Override
    public void GetMark() {

    }
    //endregion

    //region public void Receive(boolean IsOpen)
    /**
     * 接收資料
     */
    @Override
    public void Receive(boolean IsOpen) {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "Receive: " + IsOpen);
        byte[] sendData = null;
        // Opening a sync clears Buffer and the end flag before any data can arrive and asks for a
        // high-priority connection for the transfer; closing it returns to low-power priority.
        if (IsOpen) {
            Buffer.clear();
            IsSynchronizing = true;
            IsEndPacketReceived = false;
            // This command is the one whose 0x26 0x6C 0x01 answer Notify accepts while syncing;
            // 0x6C 0x03 is sent when closing.
            sendData = new byte[]{0x6C, 0x01};
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            sendData = new byte[]{0x6C, 0x03};
            // Clearing the flag before the stop command makes WaitingReceived leave its loop on
            // its next poll, which then runs OnReceived on whatever Buffer holds.
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(this._BleDevice, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        }

        try {
            // This pause blocks the calling thread for 500 ms after the priority request and
            // before the watcher starts and the command is sent.
            Thread.sleep(500);
        } catch (Exception ex) {
        }
        // The watcher starts before the command is written, so its 5 s idle limit is already
        // running while the device begins to answer.
        if (IsOpen) {
            //region  開啟監聽
            WaitingReceived();
            //endregion
        }

        // This callback only reports whether the command exchange worked; the records themselves
        // arrive later through onData from OnReceived.
        ExecutCMD(sendData, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onReceive(true, IsOpen);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onReceive(false, IsOpen);
                }
            }
        });
    }
    //endregion

    //region private void WaitingReceived()
    private void WaitingReceived() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // dt marks the last time Buffer grew, so both time limits measure quiet time
                // rather than total sync time.
                long dt = new Date().getTime();
                int lastSize = 0;

                // The loop ends when the sync is switched off, when the end packet has arrived and
                // 500 ms have passed without growth, or after 5000 ms without growth. For example,
                // records arriving every 50 ms followed by the end packet stop the loop about 500
                // ms after the last record.
                while (IsSynchronizing) {
                    try {
                        if (new Date().getTime() - dt > 500 && IsEndPacketReceived) {
                            break;
                        }

                        if (new Date().getTime() - dt > 5000L) {
                            break;
                        }

                        // Growth is counted in Buffer records, so packets that only add to
                        // BufferTemp, or frames that yield no records, do not reset the timer.
                        if (Buffer.size() > lastSize) {
                            dt = new Date().getTime();
                        }

                        lastSize = Buffer.size();

                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }

                // OnReceived runs on the main thread whichever way the loop ended, including the
                // timeout.
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //region  程式執行:OnReceived
                        OnReceived();
                        //endregion
                    }
                });
            }
        }).start();
    }
    //endregion

    //region public void SetPassword(int level, String password)
    /**
     * 設定密碼
     *
     * @param level
     * @param password
     */


    @Override
    public void SetPassword(int level, String password) {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetPassword");
        // The 7-byte argument has the level code in byte 0 (level 1 gives 0x0A, level 2 gives
        // 0x1A, any other level gives 0) and the password's character codes in bytes 1 to 6.
        byte[] sendData = new byte[]{0, 0, 0, 0, 0, 0, 0};
        //region  設定密碼
        if (level > 0) {
            if (level == 1) {
                sendData[0] = 0x0A;
            } else if (level == 2) {
                sendData[0] = 0x1A;
            }
        }

        // Only a password of exactly six characters is copied, with no check that they are digits;
        // any other password leaves bytes 1 to 6 at zero.
        if (password != null && password.length() == 6) {
            char[] c = password.toCharArray();
            sendData[1] = (byte) c[0];
            sendData[2] = (byte) c[1];
            sendData[3] = (byte) c[2];
            sendData[4] = (byte) c[3];
            sendData[5] = (byte) c[4];
            sendData[6] = (byte) c[5];
        }
        //endregion

        ExecutCMD(new byte[]{}, sendData, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // A second command follows a successful write, and onPassword(true) is sent only
                // when both exchanges succeed.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_DataCallback != null) {
                            _DataCallback.onPassword(true);
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_DataCallback != null) {
                            _DataCallback.onPassword(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onPassword(false);
                }
            }
        });
    }
    //endregion

    //region public  void SetFligthMode()
    /**
     * 設定飛航模式
     */
    @Override
    public void SetFligthMode() {

    }
    //endregion

    //region public  void SetStart()
    /**
     * 設定開始
     */
    @Override
    public void SetStart() {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetStart");
        // A single exchange whose outcome is passed straight to onStart; the response bytes are
        // not read.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onStart(true);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onStart(false);
                }
            }
        });
    }
    //endregion

    //region public  void SetStop()
    /**
     * 設定停止
     */
    @Override
    public void SetStop() {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetStop");
        // A single exchange whose outcome is passed straight to onStop; the response bytes are not
        // read.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onStop(true);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onStop(false);
                }
            }
        });
    }
    //endregion

    //region public  void SetMark()
    /**
     * 設定記號
     */
    @Override
    public void SetMark() {

    }
    //endregion

    //region public void ClearFlash()
    /**
     * 清除記憶體
     */
    @Override
    public void ClearFlash() {
        if (this._BleDevice == null) {
            return;
        }
        Log.i(TAG, "ClearFlash");
        // Three exchanges run in sequence, each started only from the previous one's success; any
        // failure along the way ends the chain with onClearFlash(false).
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                //region  同步時間　
                long timestamp = new Date().getTime();
                byte[] bytes = new byte[4];
                // The current time in whole seconds, truncated to an int and split little-endian:
                // ts = 0x12345678 gives bytes 78 56 34 12.
                int ts = (int) (timestamp / 1000);
                bytes[0] = (byte) (ts & 0xFF);
                bytes[1] = (byte) ((ts >> 8) & 0xFF);
                bytes[2] = (byte) ((ts >> 16) & 0xFF);
                bytes[3] = (byte) ((ts >> 24) & 0xFF);
                //endregion

                ExecutCMD(new byte[]{0x43, 0x52}, bytes, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // The last exchange waits 500 ms instead of the default 200 ms before
                        // reporting, and only its success reports onClearFlash(true).
                        ExecutCMD(new byte[]{}, null, 500, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (_DataCallback != null) {
                                    _DataCallback.onClearFlash(true);
                                }
                            }

                            @Override
                            public void onFailure(int status) {
                                if (_DataCallback != null) {
                                    _DataCallback.onClearFlash(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_DataCallback != null) {
                            _DataCallback.onClearFlash(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null) {
                    _DataCallback.onClearFlash(false);
                }
            }
        });
    }
    //endregion

    //region  private byte[] BufferTemp = null;

    /**
     * 資料緩存
     */
    private byte[] BufferTemp = null;
    //endregion

    //region private void AddQueue(byte[] bytes)
    private void AddQueue(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }

        // Holding the DataManager lock keeps the reassembly state in BufferTemp and the appends to
        // Buffer together for each call.
        synchronized (this) {
            try {
                // Bytes left over from the previous packet are put in front, so a frame split
                // across two notifications is rebuilt before parsing.
                if (BufferTemp != null) {
                    bytes = BytesUtil.MergeTowBytes(BufferTemp, bytes);
                    BufferTemp = null;
                }

                int i = 0;
                // The stream is a sequence of frames, each a 2-byte length read by GetDeivceUint16
                // followed by that many bytes; every complete frame, length bytes included, goes
                // to Subcontract.
                while (i + 2 <= bytes.length) {
                    int dataPackLength = TypeConvertUtil.GetDeivceUint16(new byte[]{bytes[i], bytes[i + 1]});
                    // An incomplete frame stops the loop: with 10 bytes and a first length of 5,
                    // the first frame is bytes 0 to 6 and i becomes 7; a second length of 4 would
                    // need bytes up to index 12, so bytes 7 to 9 are kept.
                    if (i + 2 + dataPackLength > bytes.length) {
                        break;
                    }
                    Subcontract(BytesUtil.CloneRange(bytes, i, 2 + dataPackLength));
                    i += (2 + dataPackLength);
                }

                // The unparsed tail, even a single byte too short to hold a length, is kept in
                // BufferTemp for the next packet.
                if (i < bytes.length) {
                    BufferTemp = BytesUtil.CloneRange(bytes, i, bytes.length - i);
                }

                // Progress is records in Buffer divided by DataCount, capped at 100: 150 of 600
                // gives 25. With a DataCount of zero the float result is infinite, which casts to
                // a huge int and is capped to 100, or NaN when Buffer is also empty, which casts
                // to 0.
                int progress = (int) (((float) Buffer.size()) / DataCount * 100);
                if (progress > 100) {
                    progress = 100;
                }
                OnProgress(progress);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }
    //endregion

    //region public int DataCount
    /**
     * 資料筆數
     */
    public int DataCount = 0;
    //endregion

    //region public Queue Buffer
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    //endregion

    //region public long BeginTime
    /**
     * 開始時間
     */
    public long BeginTime = 0;
    //endregion

    //region public long TimeSpan
    /**
     * 間隔時間
     */
    public long TimeSpan = 0;
    //endregion

    long DataDateTime = 0;
    /**
     * DataDateTime and DataTimeSpan carry time across frames: a type 3 frame sets both, and type 2
     * frames continue from where the last frame stopped; Receive does not reset them.
     */
    long DataTimeSpan = 0;

    //region private void Subcontract(byte[] bytes)
    private void Subcontract(byte[] bytes) {
        try {
            // The length field counts the type byte, so subtracting 1 leaves only the payload
            // length that follows byte 2.
            int dataLen = TypeConvertUtil.GetDeivceUint16(new byte[]{bytes[0], bytes[1]}) - 1;
            // Frame types: 0 carries a little-endian 4-byte count that is only logged, 1 carries
            // complete 6-byte records copied as they are, 2 carries 2-byte values that get
            // generated times, and 3 carries a start time and interval followed by 2-byte values.
            // Any other type is ignored.
            int dataType = bytes[2];
            if (dataType == 0x00) {
                int start = 3;
                int dataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[start + 3], bytes[start + 2], bytes[start + 1], bytes[start]}), 16);
                Log.i(TAG, "Subcontract: DataCount = " + dataCount);
            } else if (dataType == 0x01) {
                for (int n = 0; n < (dataLen / 6); n++) {
                    int start = 3 + n * 6;
                    byte[] dataPack = BytesUtil.CloneRange(bytes, start, 6);
                    // Type 1 records are copied whole, in the same 4-byte time then 2-byte value
                    // layout that LoggingDataAnalysis reads.
                    Buffer.add(dataPack);
                }
            } else if (dataType == 0x02) {
                for (int n = 0; n < (dataLen / 2); n++) {
                    int start = 3 + n * 2;
                    byte[] dataPack = BytesUtil.CloneRange(bytes, start, 2);
                    // Each value gets the current running time in front, then the running time
                    // moves on by one interval, so type 2 values continue the series set up by the
                    // last type 3 frame.
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), dataPack));
                    DataDateTime += DataTimeSpan;
                }
            } else if (dataType == 0x03) {
                // Both header fields are little-endian seconds, stored here as ms: the start time
                // in bytes 3 to 6 and the interval in bytes 7 to 10.
                DataDateTime = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[6], bytes[5], bytes[4], bytes[3]}), 16) * 1000;
                DataTimeSpan = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[10], bytes[9], bytes[8], bytes[7]}), 16) * 1000;

                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(DataDateTime) + " DataTimeSpan = " + DataTimeSpan);

                // The 8 header bytes are left out of the value count: a length field of 13 gives a
                // payload of 12 and (12 - 8) / 2 = 2 values, at bytes 11-12 and 13-14 of the
                // 15-byte frame.
                for (int n = 0; n < ((dataLen - 8) / 2); n++) {
                    int start = 11 + n * 2;
                    byte[] dataPack = BytesUtil.CloneRange(bytes, start, 2);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), dataPack));
                    DataDateTime += DataTimeSpan;
                }
            }
        } catch (Exception ex) {
            // A malformed frame is logged and skipped; records it already added stay in Buffer.
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }
    //endregion

    //region private Date ProgressRefreshTime
    private Date _ProgressRefreshTime = new Date();
    //endregion

    //region  protected void OnProgress(int progress)
    protected void OnProgress(int progress) {
        //region  進行程序刷新
        Date now = new Date();
        // Updates are limited to one per 100 ms, except that 100 always goes through, so the final
        // value is never dropped by the limit.
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress == 100 || t > 100) {

            if (_DataCallback != null) {
                _DataCallback.onProgress(progress);
            }

            _ProgressRefreshTime = now;
        }
        //endregion
    }
    //endregion

    //region protected void OnReceived()

    /**
     * 接收完成
     */
    protected void OnReceived() {
        // Clearing the flag first makes Notify stop sending packets into Buffer while it is being
        // drained.
        IsSynchronizing = false;

        // An empty Buffer reports onData(null), so callers can tell "nothing received" from an
        // empty list.
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onData(null);
                    }
                }
            });
            return;
        }

        // Data is cleared here and refilled on a worker thread, and the same list object is then
        // handed to onData.
        Data.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //region  資料解析
                    byte[] bytes = null;
                    int i = 0;
                    while (Buffer.size() > 0) {
                        bytes = Buffer.remove();
                        // i moves on only when a record is built; LoggingDataAnalysis always
                        // returns a record, so indices run 0, 1, 2 in Buffer order.
                        LoggingData data = LoggingDataAnalysis(i, bytes);
                        if (data != null) {
                            Data.add(data);
                            i++;
                        }
                    }
                   
                    //endregion
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The finished list is posted to the main thread after 100 ms; an
                            // exception during parsing is only logged, and then no onData is sent.
                            if (_DataCallback != null) {
                                _DataCallback.onData(Data);
                            }
                        }
                    }, 100);

                } catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    /**
     * 是否接收完成
     */
    public boolean IsEndPacketReceived = false;

    /**
     * 同步資料中
     */
    public boolean IsSynchronizing = false;

    /**
     * 資料
     */
    public List<LoggingData> Data = new ArrayList<>();
    //endregion

    //region public LoggingData LoggingDataAnalysis(int i, byte[] bytes)
    public LoggingData LoggingDataAnalysis(int i, byte[] bytes) {
        // -1000 marks a value that could not be read; humidity is never read and always keeps it.
        long deviceTime = 0L;
        double temperature = -1000;
        double humidity = -1000;

        // Any failure while parsing, such as a record shorter than 6 bytes, leaves the defaults in
        // place, and a record is still returned.
        try {


            //region 時間    (Unix 時間戳)
            deviceTime = Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]}), 16) * 1000;
            //endregion

            String temp = HexUtil.formatBinaryString(new byte[]{bytes[5], bytes[4]}).toUpperCase();

            //region 溫度:
            if (!HexUtil.formatHexString(new byte[]{bytes[5], bytes[4]}).substring(0, 2).toUpperCase().equals("")) {
                // Temperature is sign-magnitude, not two's complement as in GetAlarm: the top bit
                // of bytes 5 and 4 is the sign and the other 15 bits are tenths, so 0x80, 0x05
                // gives -0.5 and 0x00, 0xFA gives 25.0.
                if (temp.substring(0, 1).equals("1")) {
                    //負數
                    temperature = Integer.parseInt("0" + temp.substring(1), 2) / 10d * -1;
                } else {
                    temperature = Integer.parseInt("0" + temp.substring(1), 2) / 10d;
                }
            }
            //endregion

        } catch (Exception ex) {
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }
        // The device time from bytes 3 to 0 (little-endian seconds) is stored in ms together with
        // the caller's index.
        return new LoggingData(i, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
    }
    //endregion

    //region public byte[] GetDeviceTimeBytes(long datetime)
    public byte[] GetDeviceTimeBytes(long datetime) {
        byte[] targets;
        try {
            // Reverses the little-endian time reading used elsewhere: 1001000 ms gives 1001
            // seconds = 0x000003E9, returned as E9 03 00 00.
            byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(datetime / 1000), 8));
            targets = new byte[]{temp[3], temp[2], temp[1], temp[0]};
            return targets;
        } catch (Exception ex) {

        }
        // null is returned only when the conversion throws.
        return null;
    }
    //endregion

    //endregion

}
