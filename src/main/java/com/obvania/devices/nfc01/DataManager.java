/*
 * Reads and controls an NFC logger by turning data operations into numbered NFC commands run
 * through read. read hands the request to NfcReaderManager on a reader thread while a watcher
 * thread waits for completion or a 60-second limit. Results come back through a main-looper
 * Handler, so callbacks given to read run on the main thread. Only one read runs at a time per
 * instance. Initialize must come first: read does nothing without a device, and the command
 * handlers report through the stored IDataCallback.
 */
package com.obvania.devices.nfc01;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.data.NfcDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";

    /**
     * Delivers every result from read and from Unlock on the main thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void Initialize(Object nfcDevice, IDataCallback callback) {
        //1. 参数有效性判断
        if (nfcDevice == null)
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        if (callback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");
        // Both checks pass before anything is stored; a non-NfcDevice argument throws
        // ClassCastException here and leaves both fields unchanged.
        _NfcDevice = (NfcDevice) nfcDevice;
        _DataCallback = callback;
    }

    /**
     * 以下属性和方法用于处理读取数据
     */
    private final int maximumNumberOfReads = 3; // 最大读取次数
    /**
     * Shared by every command here, so GetLogStatus, RequestDataInfo, SetStart and SetStop cannot
     * overlap; an overlapping one fails.
     */
    private volatile boolean isReading = false; // 是否正在读取
    /**
     * True while one connect call is outstanding. It is cleared by a connect failure, a disconnect
     * or a successful read, but not by a read failure.
     */
    private volatile boolean isExecuting = false; // 当前命令的执行情况
    private volatile boolean readComplete = false; // 读取是否完成
    /**
     * Holds the strings from the latest successful read and is reset to null when each read
     * starts.
     */
    private volatile String[] readOutStrings = null; // 读取数据

    /**
     * 读取NFC标签数据
     *
     * @param command      读取命令
     * @param writeParams  命令参数
     * @param readCallback 回调
     */
    public void read(final int command, final String[] writeParams, final NfcReadCallback readCallback) {
        /// 1. 检查条件是否满足
        if (_NfcDevice == null)
            return;
        // This in-progress flag is cleared only by the watcher's main-thread post; a request made
        // meanwhile is reported as failed.
        if (isReading) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    readCallback.onReadFailure(null);
                }
            });
            return;
        }

        // With no device the method has already returned without ever calling readCallback. The
        // flags are reset before either thread starts, so neither sees the previous read's result.
        isReading = true;
        readComplete = false;
        readOutStrings = null;
        // 2. 创建读取线程
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The flags are shared between the reader, the NFC callbacks and the watcher, so
                // they are volatile.
                isExecuting = false; // 修改当前命令执行为false

                // i counts connect calls, not loop turns. While a call is outstanding the loop
                // waits in 500 ms steps without advancing i, so at most three connects are issued.
                int i = 0;
                while (i < maximumNumberOfReads) {
                    // 1. 测试执行命令
                    try {

                        if (isExecuting) {
                            Thread.sleep(500);
                            continue;
                        }

                        // Tested after the executing check, so a successful read stops further
                        // attempts once its callback has cleared isExecuting.
                        if (readComplete) {
                            break;
                        }

                        // Set before connecting so the next turn waits until one of the callbacks
                        // below clears it.
                        isExecuting = true; // 修改当前命令执行为true

                        // 执行命令
                        NfcReaderManager.getInstance().connect(_NfcDevice, command, writeParams, new NfcConnectorCallback() {
                            @Override
                            public void onStartConnect() {

                                Log.i(TAG, "onStartConnect: ");
                            }

                            @Override
                            public void onConnectFail(Exception exception) {
                                Log.e(TAG, "onConnectFail: " + exception.getMessage());
                                isExecuting = false; // 修改当前命令执行为false
                            }

                            @Override
                            public void onConnectSuccess() {

                                Log.i(TAG, "onConnectSuccess: ");
                            }

                            @Override
                            public void onDisConnected() {
                                Log.i(TAG, "onDisConnected: ");
                                isExecuting = false; // 修改当前命令执行为false
                            }

                        }, new NfcReadCallback() {
                            @Override
                            public void onReadSuccess(String[] outString) {
                                Log.i(TAG, "onReadSuccess: ");
                                isExecuting = false; // 修改当前命令执行为false

                                readComplete = true; // 修改当前读取完成标记为true

                                readOutStrings = outString;
                            }

                            @Override
                            public void onReadFailure(Exception exception) {
                                // A failed read leaves isExecuting set; that attempt ends only
                                // when onDisConnected or onConnectFail clears it.
                                Log.e(TAG, "onReadFailure: " + exception.getMessage());
                            }
                        });
                        // After the third attempt the thread ends even if that attempt is still
                        // running; its callback can still set readComplete for the watcher.
                        i++; // 记录一次读取尝试


                        Thread.sleep(100);
                    } catch (Exception ex) {

                    }
                }
            }
        }).start();

        // 3. 创建监听线程
        final Date startTime = new Date(); // 创建开始事件戳
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1. 测试是否超时60秒或已读取完成
                while (true) {
                    try {
                        // Whole seconds are compared with > 60, so the timeout fires once 61
                        // seconds have passed: 60.9 s gives 60 and keeps waiting, while 61.0 s
                        // gives 61.
                        long seconds = ((new Date().getTime() - startTime.getTime()) / 1000);
                        if (seconds > 60 || readComplete) {
                            // 2. 切换主线程并回调相应数据
                            _MainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared before the callback, so a command issued from inside
                                    // readCallback is not rejected as busy.
                                    isReading = false; // 修改读取状态

                                    // Read again here on the main thread, so a read that finishes
                                    // between the timeout check and this runnable is still
                                    // reported as success.
                                    if (readComplete) {
                                        // 读取数据完成
                                        readCallback.onReadSuccess(readOutStrings);
                                    } else {
                                        // 读取数据失败
                                        readCallback.onReadFailure(null);
                                    }
                                }
                            });
                            // The watcher posts once and stops, so each accepted read produces
                            // exactly one callback from it.
                            return;
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }).start();
    }

    @Override
    public void Notify() {
        Log.i(TAG, "Notify");
    }

    @Override
    public void Unlock(String Password) {
        Log.i(TAG, "Unlock");
        // Reports success without sending anything to the tag, whatever Password holds.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, true);

            }
        });
    }

    @Override
    public void GetLogStatus() {
        Log.i(TAG, "GetLogStatus");

        //使用Status: 9读寄存器来获得Start/Stop的状态
        read(9, null, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outString) {
                // Register values 0–3 map to Delay, Recording, Anomaly and Stop. Any other value
                // still reports success, but with a null status.
                DeviceRecordType recordStatus = null;
                if ("0".equals(outString[0]))
                    recordStatus = DeviceRecordType.Delay;
                else if ("1".equals(outString[0]))
                    recordStatus = DeviceRecordType.Recording;
                else if ("2".equals(outString[0]))
                    recordStatus = DeviceRecordType.Anomaly;
                else if ("3".equals(outString[0]))
                    recordStatus = DeviceRecordType.Stop;
                _DataCallback.onGetLogStatus(true, recordStatus);
            }

            @Override
            public void onReadFailure(Exception exception) {
                _DataCallback.onGetLogStatus(false, null);
            }
        });
    }

    /**
     * Like the other log-only operations here, this never calls _DataCallback, so a caller waiting
     * for its result gets none.
     */
    @Override
    public void SetConfig(long beginTime, long endTime) {
        Log.i(TAG, "SetConfig");
    }

    @Override
    public void GetAlarm() {
        Log.i(TAG, "GetAlarm");
    }

    @Override
    public void GetMark() {
        Log.i(TAG, "GetMark");
    }

    @Override
    public void ClearFlash() {

    }

    @Override
    public void RequestDataInfo() {
        Log.i(TAG, "RequestDataInfo");

        // Command 9 with parameter 1 returns a list of fields. At least 13 entries are needed, and
        // index 12 onward holds the sample values.
        read(9, new String[]{"1"}, new NfcReadCallback() {
            @Override
            public void onReadSuccess(final String[] outString) {
                // read already delivers on the main thread; posting again defers the work to a
                // later turn of the main loop, where the 100 ms pauses below run.
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (outString != null && outString.length > 12) {
                                String[] pars = new String[13];

                                pars[0] = outString[2];            //0 :IsStartLog
                                // The start time is scaled by 1000, so 1000 becomes 1000000;
                                // outString[2] and outString[5] pass through unchanged.
                                pars[1] = Long.parseLong(outString[1]) * 1000 + "";//1 : LoggingStartTime
                                pars[2] = outString[5];                                //2 : LoggingInterval
                                // A status code outside 0–3 leaves pars[3] null.
                                if ("0".equals(outString[0]))
                                    pars[3] = DeviceRecordType.Delay.ordinal() + "";//3 : DeviceRecordType RecordStatus
                                else if ("1".equals(outString[0]))
                                    pars[3] = DeviceRecordType.Recording.ordinal() + "";//3 : DeviceRecordType RecordStatus
                                else if ("2".equals(outString[0]))
                                    pars[3] = DeviceRecordType.Anomaly.ordinal() + "";//3 : DeviceRecordType RecordStatus
                                else if ("3".equals(outString[0]))
                                    pars[3] = DeviceRecordType.Stop.ordinal() + "";//3 : DeviceRecordType RecordStatus


                                // Scaled by 60 × 1000, so 5 becomes 300000.
                                pars[4] = (Integer.parseInt(outString[4]) * 60 * 1000) + "";            //4 : LoggingDelay
                                // This command supplies none of the remaining fields, so they are
                                // filled with zeros or empty strings.
                                pars[5] = "0";                                               //5 : ArrayValidCount>>
                                pars[6] = "0";                                               //6 : ArrayIndex>>
                                pars[7] = "0";                                             //7 : AlarmCount >>
                                pars[8] = "0";      //8 : AlarmTime >>
                                pars[9] = "0";      //9 : AlarmRecordStatus >>
                                pars[10] = "";    //10: Temperature >>
                                pars[11] = "";                                              //11: TemperatureMin>>
                                pars[12] = "";                                              //12: TemperatureMax>>
                                _DataCallback.onRequestDataInfo(true, pars);
                                Thread.sleep(100);
                                //设置阈值
                                List<AlarmSetting> TempAlarmList = new ArrayList<>();
                                // outString[8] and outString[9] become the low and high limits of
                                // a single alarm setting; the third argument of onGetAlarm is
                                // null.
                                AlarmSetting setting = new AlarmSetting(true, Double.parseDouble(outString[8]), true, Double.parseDouble(outString[9]), 0, 0, 0, 0);
                                TempAlarmList.add(setting);
                                _DataCallback.onGetAlarm(true, TempAlarmList, null);
                                Thread.sleep(100);
                                //获取数据
                                long startTime = Long.parseLong(outString[1]) * 1000;
                                // Samples are spaced by outString[5] scaled by 1000; start 1000
                                // and interval 60 place the first two samples at 1000000 and
                                // 1060000.
                                long spacing = Long.parseLong(outString[5]) * 1000;
                                double l = Double.parseDouble(outString[8]);
                                double h = Double.parseDouble(outString[9]);
                                List<LoggingData> dataList = new ArrayList<>();
                                int id = 1;
                                for (int i = 12; i < outString.length; i++) {
                                    double v = Double.parseDouble(outString[i]);
                                    // Limits are exclusive: with limits 2 and 8, a value of 8 is
                                    // Normal and 8.1 is Alarm_H. Samples are numbered from 1.
                                    if (v < l)
                                        dataList.add(new LoggingData(id, v, -1000, LoggingData.DataType.Alarm_L, startTime));
                                    else if (v > h)
                                        dataList.add(new LoggingData(id, v, -1000, LoggingData.DataType.Alarm_H, startTime));
                                    else
                                        dataList.add(new LoggingData(id, v, -1000, LoggingData.DataType.Normal, startTime));

                                    startTime += spacing;
                                    id++;
                                }
                                _DataCallback.onData(dataList);
                            } else {
                                // Fewer than 13 fields count as a failed request.
                                _DataCallback.onRequestDataInfo(false, null);
                            }

                        } catch (Exception ex) {
                            // A parse failure after onRequestDataInfo(true) still sends a false
                            // report here, so a listener can see success followed by failure with
                            // no onData.
                            Log.e(TAG, ex.toString());
                            _DataCallback.onRequestDataInfo(false, null);

                        }
                    }
                });
            }

            @Override
            public void onReadFailure(Exception exception) {
                // Also reached when another command is in progress or the 60-second wait expires.
                _DataCallback.onRequestDataInfo(false, null);
            }
        });

    }

    @Override
    public void Receive(boolean isOpen) {
        Log.i(TAG, "Receive");

    }

    @Override
    public void SetPassword(int level, String newPassword) {
        Log.i(TAG, "SetPassword");

    }

    @Override
    public void SetFligthMode() {
        Log.i(TAG, "SetFligthMode");

    }

    @Override
    public void SetStart() {
        Log.i(TAG, "SetStart");
        // Command 7; any successful read counts as started, whatever the tag returns.
        read(7, null, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outString) {
                _DataCallback.onStart(true);
            }

            @Override
            public void onReadFailure(Exception exception) {
                _DataCallback.onStart(false);
            }
        });
    }

    @Override
    public void SetStop() {
        Log.i(TAG, "SetStop");
        // Command 8, reported the same way as SetStart.
        read(8, null, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outString) {
                _DataCallback.onStop(true);
            }

            @Override
            public void onReadFailure(Exception exception) {
                _DataCallback.onStop(false);
            }
        });
    }

    @Override
    public void SetMark() {
        Log.i(TAG, "SetMark");
    }

}
