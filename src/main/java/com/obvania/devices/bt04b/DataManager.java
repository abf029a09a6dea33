/*
 * Drives a BT04-B logger over BLE through the shared BleManager singleton: each request method
 * becomes one or more reads or writes on characteristics of one service, and results go back
 * through the IDataCallback given to Initialize. Initialize must run first, because every method
 * that talks to the device returns silently while no device is set. RequestDataInfo chains seven
 * reads, each started only from the previous success, and stores the count, interval and text
 * fields it finds. Receive(true) subscribes to notifications, AddQueue splits each packet into
 * timed seven-byte records in Buffer, and a watcher thread declares the transfer over after five
 * idle seconds. OnReceived then parses Buffer into LoggingData on a worker thread and hands the
 * list back on the main thread.
 */
package com.obvania.devices.bt04b;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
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
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * BT04-B 數據管理層，設備通信層
 * */
public class DataManager  extends DataManagerBase {
    public final String TAG = "DataManager";


    /**
     * Service UUID under which every characteristic in this class is read, written or subscribed
     * to.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Written by both Unlock and SetPassword with the same six-byte digit payload; only the
     * callback each one reports through differs.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Target of SetConfig's nine-byte write carrying the start and end times.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic that Receive subscribes to and unsubscribes from; its notifications carry the
     * count, header and record packets that AddQueue decodes.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper, so anything posted through it, including posts from the watcher
     * and parser threads, runs on the main thread. Callbacks called directly inside BleManager
     * callbacks run on whichever thread BleManager delivers them on.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by Receive(true) and cleared by Receive(false) and OnReceived. The notification callback
     * queues packets only while it is true, and the watcher loop runs only while it is true.
     */
    public boolean IsSynchronizing = false;
    /**
     * Expected record total. RequestDataInfo sets it from a two-byte little-endian read, and type
     * 2 or 3 count packets in AddQueue overwrite it. It is the divisor of the progress percentage.
     */
    public int DataCount = 0;
    /**
     * Seven-byte records, each a four-byte big-endian seconds timestamp followed by three payload
     * bytes. AddQueue appends them and OnReceived's worker thread drains them in FIFO order. The
     * watcher thread also treats growth of this queue as the sign that the transfer is still
     * running.
     */
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    /**
     * Reported as the second RequestDataInfo string; nothing in this class assigns it, so it
     * carries whatever value it holds at that moment.
     */
    public long BeginTime = 0;
    /**
     * Two-byte big-endian interval from the first RequestDataInfo read, reported as the third info
     * string. Record timestamps during a sync use DataTimeSpan from the packets instead.
     */
    public long TimeSpan = 0;
    /**
     * The list handed to onData. OnReceived clears and refills this same instance on every sync,
     * so a caller holding an earlier reference sees it change.
     */
    public List<LoggingData> Data = new ArrayList<LoggingData>();


    /**
     * 初始化數據管理
     * @param device BleDevice 藍芽設備物件
     * @param dataCallback IDataCallback 數據回傳接口
     * */
    @Override
    public void Initialize(Object device, IDataCallback dataCallback) {
        // Both arguments are required. Either null throws before any field changes.
        if(device == null){
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if(dataCallback == null){
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        // Any object that is not a BleDevice fails this cast with ClassCastException, leaving both
        // fields as they were.
        _BleDevice=(BleDevice)device;
        _DataCallback=dataCallback;
    }

    @Override
    public void Notify(){

    }

    /**
     * 密碼解鎖
     * @param password 6位數字密碼
     * */
    @Override
    public void Unlock(String password) {
        // Without Initialize nothing is written and no callback fires, so a caller waiting on
        // onUnlock gets no answer.
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG, "Unlock");
        // Only exactly six ASCII digits pass. Anything else, for example "12345" or "12a456",
        // reports onUnlock(true, false) through the main handler without touching the device. A
        // null password makes Pattern.matches throw.
        if (!Pattern.matches("[0-9]{6}",password)){
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null){
                        _DataCallback.onUnlock(true,false);
                    }
                }
            });
            return;
        }

        // Each digit becomes its numeric byte value, not its character code: "123456" is sent as
        // 01 02 03 04 05 06.
        byte[] bytes = new byte[6];
        bytes[0]=(byte) Integer.parseInt( password.substring(0,1));
        bytes[1]=(byte) Integer.parseInt( password.substring(1,2));
        bytes[2]=(byte) Integer.parseInt( password.substring(2,3));
        bytes[3]=(byte) Integer.parseInt( password.substring(3,4));
        bytes[4]=(byte) Integer.parseInt( password.substring(4,5));
        bytes[5]=(byte) Integer.parseInt( password.substring(5,6));
        // Success only means the BLE write completed. Nothing is read back to check whether the
        // device accepted the code, so a wrong code also reports onUnlock(true, true).
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_DataCallback != null){
                            _DataCallback.onUnlock(true,true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_DataCallback != null){
                            _DataCallback.onUnlock(true,false);
                        }
                    }
                });
    }

    /**
     * 獲取目前 設備的紀錄狀態
     * */
    @Override
    public void GetLogStatus() {
        if (_BleDevice == null){
            return;
        }
        // Reads the characteristic that SetStart and SetStop write. The result is stored in
        // RecordStatus before the callback, so later RequestDataInfo strings also reflect it.
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // A first byte of 1 maps to Recording; any other value, for example 0 or
                        // 2, maps to Stop_App.
                        if (data[0] ==1){
                            RecordStatus = DeviceRecordType.Recording;
                        }
                        else
                        {
                            RecordStatus = DeviceRecordType.Stop_App;
                        }

                        if (_DataCallback != null){
                            _DataCallback.onGetLogStatus(true, RecordStatus);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        // On failure RecordStatus keeps its previous value; only the callback
                        // receives Unknown.
                        if (_DataCallback != null){
                            _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                        }
                    }
                });
    }


    private int Timezone = 0;
    /**
     * Updated by GetLogStatus and by the last read of RequestDataInfo. Its ordinal is the fourth
     * RequestDataInfo string, and it stays Recording until one of those reads succeeds.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;//0x01 start 0x00 stop
    /**
     * These settings are only read in this class, when building the RequestDataInfo strings. As
     * declared they report 0, 0, the C unit's toString, 0, -1 and 0 in that order.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;

    /**
     * Filled by the text step of RequestDataInfo and null until that step runs. A null value goes
     * out as an empty string.
     */
    private String  Description = null;
    private String Note = null;

    /**
     * 設定Config
     * */
    @Override
    public void SetConfig(long beginTime ,long endTime) {
        if (_BleDevice == null){
            return;
        }
        // Layout: bytes 0-3 hold the start and bytes 4-7 the end, each as big-endian Unix seconds,
        // and byte 8 is fixed.
        byte[] bytes = new byte[9];

        bytes[0]=0;bytes[1]=0;bytes[2]=0;bytes[3]=0;
        // This holds seconds: beginTime in milliseconds divided by 1000. For example
        // 1,700,000,000,000 ms gives 1,700,000,000 s, hex 6553F100, sent as 65 53 F1 00.
        long millis = beginTime / 1000;
        // Inputs under 1000 ms, or negative ones, give zero or less and leave the four bytes at
        // zero.
        if (millis>0) {
            // Padding the hex digits to eight makes the conversion yield four bytes, most
            // significant first, so small values still fill every position, for example 60 s
            // becomes 00 00 00 3C.
            byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(millis), 8));

            bytes[0] = temp[0];
            bytes[1] = temp[1];
            bytes[2] = temp[2];
            bytes[3] = temp[3];
        }
        bytes[4]=0;bytes[5]=0;bytes[6]=0;bytes[7]=0;
        // The end time goes through the same conversion. An endTime of 0 leaves bytes 4-7 zero.
        millis = endTime / 1000;
        if (millis>0) {
            byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(millis), 8));

            bytes[4] = temp[0];
            bytes[5] = temp[1];
            bytes[6] = temp[2];
            bytes[7] = temp[3];
        }
        // Byte 8 is 0x01 on every call, whatever times are passed.
        bytes[8] = 0x01;

        // onSetConfig(true) only confirms that the write completed; the stored configuration is
        // not read back.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_SyncMode,
                bytes,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_DataCallback != null){
                            _DataCallback.onSetConfig(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_DataCallback != null){
                            _DataCallback.onSetConfig(false);
                        }
                    }
                });
    }

    /**
     * Five slots for the text blocks read in RequestDataInfo, sized 20, 20, 20, 20 and 16 bytes.
     * Slots 0-1 form Note and slots 2-4 form Description.
     */
    private List<byte[]>  OtherBytes = new ArrayList<byte[]>();
    /**
     * 獲取紀錄相關資訊
     * */
    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG,"RequestDataInfo");

        // Reset to zero-filled arrays at the start of each request, so a short or missing reply
        // leaves zeros in its slot instead of bytes from an earlier request.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        // Seven reads run strictly one after another, each issued from the previous onReadSuccess:
        // interval, record count, five text blocks, then record status. Any failure or exception
        // ends the chain with onRequestDataInfo(false, null). Fields already stored by earlier
        // steps keep their new values.
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                200,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {

                        try {
                            // The first two bytes are taken big-endian: 00 3C gives "003C", which
                            // is 60. A reply shorter than two bytes throws and reaches the catch.
                            TimeSpan = Integer.parseInt(HexUtil.formatHexString( new byte[]{data[0],data[1]}), 16);
                            Log.i(TAG,"RequestDataInfo => TimeSpan:" + TimeSpan );
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B18-999C-4D6A-9FC4-C7272BE10900",
                                    200,
                                    new BleReadCallback() {

                                        @Override
                                        public void onReadSuccess(byte[] data) {

                                            try {
                                                // The byte order is swapped here, so the count is
                                                // little-endian: 2C 01 becomes "012C", which is 300.
                                                DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                Log.i(TAG,"RequestDataInfo => DataCount:" + DataCount );

                                                BleManager.getInstance().read(
                                                        _BleDevice,
                                                        Device_SERVICE,
                                                        "27763B27-999C-4D6A-9FC4-C7272BE10900",
                                                        200,
                                                        new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data0) {
                                                                Log.i(TAG,"RequestDataInfo => OtherBytes0:" + ( ((null!=data0)?HexUtil.formatHexString(data0):"")));

                                                                // A reply shorter than 20 bytes is ignored and the
                                                                // slot keeps its zeros. A longer reply is cut to its
                                                                // first 20 bytes.
                                                                if (data0!=null && data0.length >= 20)
                                                                    OtherBytes.set(0,BytesUtil.CloneRange(data0,0,20));
                                                                BleManager.getInstance().read(
                                                                        _BleDevice,
                                                                        Device_SERVICE,
                                                                        "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                                                        200,
                                                                        new BleReadCallback() {
                                                                            @Override
                                                                            public void onReadSuccess(byte[] data1) {
                                                                                Log.i(TAG,"RequestDataInfo => OtherBytes1:" + (((null!=data1)?HexUtil.formatHexString(data1):"")));

                                                                                // Same rule for the second Note block.
                                                                                if (data1!=null && data1.length >= 20)
                                                                                    OtherBytes.set(1,BytesUtil.CloneRange(data1,0,20));
                                                                                BleManager.getInstance().read(
                                                                                        _BleDevice,
                                                                                        Device_SERVICE,
                                                                                        "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                                                        200,
                                                                                        new BleReadCallback() {
                                                                                            @Override
                                                                                            public void onReadSuccess(byte[] data2) {
                                                                                                Log.i(TAG,"RequestDataInfo => OtherBytes2:" + (((null!=data2)?HexUtil.formatHexString(data2):"")));

                                                                                                // Same rule for the first Description block.
                                                                                                if (data2!=null && data2.length >= 20)
                                                                                                    OtherBytes.set(2,BytesUtil.CloneRange(data2,0,20));
                                                                                                BleManager.getInstance().read(
                                                                                                        _BleDevice,
                                                                                                        Device_SERVICE,
                                                                                                        "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                                                        200,
                                                                                                        new BleReadCallback() {
                                                                                                            @Override
                                                                                                            public void onReadSuccess(byte[] data3) {
                                                                                                                Log.i(TAG,"RequestDataInfo => OtherBytes3:" + (((null!=data3)?HexUtil.formatHexString(data3):"")));

                                                                                                                // Same rule for the second Description block.
                                                                                                                if (data3!=null && data3.length >= 20)
                                                                                                                    OtherBytes.set(3,BytesUtil.CloneRange(data3,0,20));
                                                                                                                BleManager.getInstance().read(
                                                                                                                        _BleDevice,
                                                                                                                        Device_SERVICE,
                                                                                                                        "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                        200,
                                                                                                                        new BleReadCallback() {
                                                                                                                            @Override
                                                                                                                            public void onReadSuccess(byte[] data4) {
                                                                                                                                Log.i(TAG,"RequestDataInfo => OtherBytes4:" + (((null!=data4)?HexUtil.formatHexString(data4):"")));
                                                                                                                                // The last block is only 16 bytes, so Description
                                                                                                                                // spans 56 bytes in all and Note 40.
                                                                                                                                if (data4!=null && data4.length >= 16)
                                                                                                                                    OtherBytes.set(4,BytesUtil.CloneRange(data4,0,16));
                                                                                                                                try {
                                                                                                                                    // TrimEnd is applied to the merged 40 bytes before
                                                                                                                                    // the UTF-8 decode, and the string is trimmed again
                                                                                                                                    // afterwards.
                                                                                                                                    byte[] note = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));

                                                                                                                                    if (note != null) {
                                                                                                                                        Note = new String(note, "UTF-8").trim();
                                                                                                                                    }
                                                                                                                                    // Description is merged without TrimEnd. Trailing
                                                                                                                                    // zero bytes decode to U+0000, and String.trim
                                                                                                                                    // removes those as well, so an all-zero block still
                                                                                                                                    // becomes an empty string.
                                                                                                                                    byte[] description = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));

                                                                                                                                    if (description != null) {
                                                                                                                                        Description = new String(description, "UTF-8").trim();
                                                                                                                                    }
                                                                                                                                    // The final read uses the same status characteristic
                                                                                                                                    // as GetLogStatus and updates RecordStatus the same
                                                                                                                                    // way before the result is built.
                                                                                                                                    BleManager.getInstance().read(
                                                                                                                                            _BleDevice,
                                                                                                                                            Device_SERVICE,
                                                                                                                                            "27763B22-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                                            200,
                                                                                                                                            new BleReadCallback() {
                                                                                                                                                @Override
                                                                                                                                                public void onReadSuccess(byte[] data5) {
                                                                                                                                                    if (data5[0] ==1){
                                                                                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                                                                                    }
                                                                                                                                                    else
                                                                                                                                                    {
                                                                                                                                                        RecordStatus = DeviceRecordType.Stop_App;
                                                                                                                                                    }
                                                                                                                                                    // Thirteen positional strings: 0 record count, 1
                                                                                                                                                    // BeginTime, 2 interval, 3 RecordStatus ordinal, 4
                                                                                                                                                    // DelayTime, 5 RepeatStart as 1 or 0, 6 temperature
                                                                                                                                                    // unit, 7 StopButton as 1 or 0, 8 StartMode, 9
                                                                                                                                                    // StartTime, 10 Description, 11 Note, 12 an empty
                                                                                                                                                    // string.
                                                                                                                                                    String[] infos = new String[]{
                                                                                                                                                            DataCount+"",
                                                                                                                                                            BeginTime+"",
                                                                                                                                                            TimeSpan+"",
                                                                                                                                                            RecordStatus.ordinal()+"",
                                                                                                                                                            DelayTime+"",
                                                                                                                                                            (RepeatStart?1:0)+"",
                                                                                                                                                            TemperatureUnit.toString()+"",
                                                                                                                                                            (StopButton?1:0)+"",
                                                                                                                                                            StartMode+"",
                                                                                                                                                            StartTime+"",
                                                                                                                                                            (Description!=null)?Description:"",
                                                                                                                                                            (Note!=null)?Note:"",
                                                                                                                                                            ""
                                                                                                                                                    };
                                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                                        _DataCallback.onRequestDataInfo(true, infos);
                                                                                                                                                    }
                                                                                                                                                }

                                                                                                                                                @Override
                                                                                                                                                public void onReadFailure(BleException exception) {
                                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            });

                                                                                                                                } catch (Exception ex) {
                                                                                                                                    // An exception while merging or decoding the text
                                                                                                                                    // blocks ends the chain here, before the status read
                                                                                                                                    // is issued.
                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onReadFailure(BleException exception) {
                                                                                                                                if (_DataCallback != null) {
                                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void onReadFailure(BleException exception) {
                                                                                                                if (_DataCallback != null) {
                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                }
                                                                                                            }
                                                                                                        });
                                                                                            }

                                                                                            @Override
                                                                                            public void onReadFailure(BleException exception) {
                                                                                                if (_DataCallback != null) {
                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                }
                                                                                            }
                                                                                        });
                                                                            }

                                                                            @Override
                                                                            public void onReadFailure(BleException exception) {
                                                                                if (_DataCallback != null) {
                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            }
                                                                        });

                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                if (_DataCallback != null) {
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                }
                                                            }
                                                        });
                                            } catch (Exception ex) {
                                                if (_DataCallback != null) {
                                                    _DataCallback.onRequestDataInfo(false, null);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_DataCallback != null) {
                                                _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        }
                                    }
                            );



                        } catch (Exception ex) {
                            if (_DataCallback != null) {
                                _DataCallback.onRequestDataInfo(false, null);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onRequestDataInfo(false, null);
                        }
                    }
                });

    }


    /**
     * Built anew by each GetAlarm. It is set to null before the read, so any failure before the
     * list is created reports null.
     */
    private List<AlarmSetting> TempAlarmList = null;
    @Override
    public void GetAlarm() {
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG, "GetAlarm");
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
                            // Enable flags, alarm types and delays do not come from the device;
                            // they are fixed at true, 0 and 0.
                            boolean l_Enable = true;
                            // Both thresholds come straight from signed bytes with no scaling, so
                            // each lies between -128 and 127. A reply F6 1E gives a low of -10.0
                            // and a high of 30.0.
                            double l = data[0];
                            boolean h_Enable = true;
                            double h =  data[1];
                            int l_alarmType = 0;
                            int h_alarmType = 0;

                            long l_delayTime = 0;
                            long h_delayTime = 0;

                            // The list is created only after both bytes are read, so after a
                            // successful read it holds this read's single setting.
                            if(TempAlarmList == null)TempAlarmList = new ArrayList<AlarmSetting>();

                            AlarmSetting A1 = new AlarmSetting(
                                    l_Enable,
                                    l,
                                    h_Enable,
                                    h,
                                    l_alarmType,
                                    l_delayTime,
                                    h_alarmType,
                                    h_delayTime
                            );

                            TempAlarmList.add(A1);


                            if (_DataCallback != null){
                                // The third callback argument is null for this device.
                                _DataCallback.onGetAlarm(true,TempAlarmList,null);
                            }
                        }
                        catch (Exception ex)
                        {
                            if (_DataCallback != null){
                                // A reply shorter than two bytes lands here. TempAlarmList is
                                // still null at that point, so the failure carries a null list.
                                _DataCallback.onGetAlarm(false,TempAlarmList,null);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_DataCallback != null){
                            _DataCallback.onGetAlarm(false,TempAlarmList,null);
                        }
                    }
                });

    }

    /**
     * 獲取Mark
     * */
    @Override
    public void GetMark() {

    }

    /**
     * 清除數據
     * */
    @Override
    public void ClearFlash() {

    }

    @Override
    public void Receive(boolean isOpen){
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG, "Receive: " + isOpen);

        // Opening starts a transfer. The buffer is cleared first so records from an earlier sync
        // don't mix in. The flag is set before subscribing so the callback queues the very first
        // notification.
        if (isOpen) {
            Buffer.clear();
            IsSynchronizing = true;
            // Priority 1 is requested while receiving; the closing branch requests 0 again.
            BleManager.getInstance().requestConnectionPriority(_BleDevice,
                    1);
            BleManager.getInstance().notify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify,
                    new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            if (_DataCallback != null) {
                                // onReceive(true, true) here only means the subscription
                                // succeeded; the records arrive later through
                                // onCharacteristicChanged.
                                _DataCallback.onReceive(true, isOpen);
                            }
                        }
                        @Override
                        public void onNotifyFailure(BleException exception) {
                            if (_DataCallback != null){
                                _DataCallback.onReceive(false, isOpen);
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Here this refers to the anonymous callback object, so the lock only
                            // orders calls on this callback. AddQueue takes its own lock on the
                            // DataManager.
                            synchronized (this) {
                                if (data != null && data.length > 0) {
                                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                                    // Packets that arrive after the flag turns false, for example
                                    // after OnReceived or Receive(false), are logged but not
                                    // queued.
                                    if (IsSynchronizing){
                                        AddQueue(data);
                                    }
                                }
                            }
                        }
                    });
            // 超過5秒未收到新數據即視為接收完成
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // dt marks the last moment the buffer grew, and lastSize is compared on each
                    // 100 ms tick. For example, if the last growth is seen at 12.0 s, the loop
                    // breaks on the first tick after 17.0 s.
                    long dt = (new Date()).getTime();
                    int lastSize=0;
                    // Receive(false) or OnReceived clearing the flag also ends the loop, and
                    // OnReceived is still posted in that case.
                    while (IsSynchronizing) {
                        try {
                            if ((new Date()).getTime() - dt > 5000) {
                                break;
                            } else {
                                if (Buffer.size() > lastSize) {
                                    dt = (new Date()).getTime();
                                }
                                lastSize = Buffer.size();
                                Thread.sleep(100);
                            }
                        } catch (Exception ex) {

                        }
                    }
                    // OnReceived runs on the main thread, but it moves its parsing to a worker
                    // thread of its own.
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        } else {
            // Closing clears the flag before unsubscribing. A running watcher sees the change
            // within about 100 ms and still posts OnReceived, so whatever is already buffered is
            // parsed and delivered.
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(_BleDevice,
                    0);
            BleManager.getInstance().stopNotify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify);
            // onReceive(true, false) is posted without waiting for any result from stopNotify;
            // this path reports no failure.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, isOpen);
                    }
                }
            });
        }
    }

    /**
     * 設定密碼
     * @param level 密碼層級（未使用）
     * @param password 密碼
     * */
    @Override
    public void SetPassword(int level , String password){
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetPassword");

        // Same six-digit rule as Unlock. Invalid input reports onPassword(false) through the main
        // handler and nothing is written.
        if (!Pattern.matches("[0-9]{6}",password)){
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null){
                        _DataCallback.onPassword(false);
                    }
                }
            });
            return;
        }

        // Same encoding as Unlock: "000123" goes out as 00 00 00 01 02 03, the bytes Unlock would
        // send for that code.
        byte[] bytes = new byte[6];
        bytes[0]=(byte) Integer.parseInt( password.substring(0,1));
        bytes[1]=(byte) Integer.parseInt( password.substring(1,2));
        bytes[2]=(byte) Integer.parseInt( password.substring(2,3));
        bytes[3]=(byte) Integer.parseInt( password.substring(3,4));
        bytes[4]=(byte) Integer.parseInt( password.substring(4,5));
        bytes[5]=(byte) Integer.parseInt( password.substring(5,6));

        // Success only means the write completed; the device's response to the new code is not
        // read.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_DataCallback != null){
                            _DataCallback.onPassword(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_DataCallback != null){
                            _DataCallback.onPassword(false);
                        }
                    }
                });
    }

    @Override
    public void SetFligthMode() {

    }

    /**
     * 開始紀錄
     * */
    @Override
    public void SetStart(){
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetStart");

        // Writes 1 to the status characteristic, and GetLogStatus maps a 1 read back from it to
        // Recording. RecordStatus is not changed here; only a later status read refreshes it.
        byte[] bytes = new byte[]{0x01};
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_DataCallback != null){
                            _DataCallback.onStart(true);
                        }
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_DataCallback != null){
                            _DataCallback.onStart(false);
                        }
                    }
                });
    }

    /**
     * 結束紀錄
     * */
    @Override
    public void SetStop() {
        if (_BleDevice == null){
            return;
        }
        Log.i(TAG, "SetStop");

        // Writes 0 to the same characteristic, and any value other than 1 reads back as Stop_App.
        // As in SetStart, RecordStatus is left for a later read.
        byte[] bytes = new byte[]{0x00};
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                200,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_DataCallback != null){
                            _DataCallback.onStop(true);
                        }
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_DataCallback != null){
                            _DataCallback.onStop(false);
                        }
                    }
                });
    }

    /**
     * 打入Mark
     * */
    @Override
    public void SetMark() {

    }



    /**
     * Running timestamp in seconds, stamped on each record and advanced by DataTimeSpan after each
     * one. It carries over between packets, so only type 1 packets need to carry a time.
     */
    long DataDateTime = 0;
    /**
     * Seconds between consecutive records, taken from the latest type 1 packet.
     */
    long DataTimeSpan = 0;
    private void AddQueue(byte[] bytes) {
        // Serialises packet decoding on the DataManager, so each packet's records are stamped and
        // appended in one block.
        synchronized (this) {
            try {
                int dataType = 0;
                boolean isEnd = false;
                // 首字節高3位為封包類型
                dataType =Integer.parseInt( StringUtil.PadLeft(Integer.toBinaryString(bytes[0]),8).substring(0,3),2);
                int serial = 0;
                serial = Integer.parseInt( HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes,0,2)).substring(3),2);

                // Count packets. A four-byte type 2 packet carries the expected total big-endian
                // in bytes 2-3 (00 64 gives 100), and a total of zero sets isEnd. A six-byte type
                // 3 packet carries a count the same way and always sets isEnd.
                if (bytes.length == 4 && dataType == 2) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    if (DataCount == 0) isEnd = true;
                }
                if (bytes.length == 6 && dataType == 3) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    isEnd = true;
                }

                // A type 1 packet is a header. Bytes 2-5 are the start time and bytes 6-9 the
                // interval, both big-endian, and any records follow from byte 10.
                if (bytes.length >= 8 && dataType == 1) {
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)), 16);
                }

                // Count packets add no records and skip the progress update.
                if (dataType == 2 || dataType == 3) {
                    return;
                }

                // Type 1 holds up to three 3-byte records at offsets 10, 13 and 16. Every other
                // type (0 or 4-7) holds up to six, at offsets 2, 5, 8, 11, 14 and 17. A record is
                // taken only when the packet reaches its last byte, so a 14-byte type 0 packet
                // yields four records.
                if (dataType == 1) {
                    if (bytes.length >= 13) {
                        // Each record is DataDateTime as four big-endian bytes followed by the
                        // three payload bytes. For example, a header with time 1000 and interval
                        // 60 in a 19-byte packet stores records stamped 1000, 1060 and 1120, and a
                        // following 20-byte data packet continues at 1180 through 1480.
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 10, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 16) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 13, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 19) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 16, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                } else {
                    if (bytes.length >= 5) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 2, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 8) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 5, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 11) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 8, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 14) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 11, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 17) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 14, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 20) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes((StringUtil.PadLeft(Long.toHexString(DataDateTime), 8))), BytesUtil.CloneRange(bytes, 17, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }


                // Share of DataCount already buffered, for example 150 of 300 gives 50. Float
                // division keeps a DataCount of 0 from throwing: an empty buffer gives NaN, which
                // casts to 0, and a non-empty one gives Infinity, which casts to Integer.MAX_VALUE
                // and is clamped to 100.
                int progress = (int) (((float) Buffer.size() / DataCount) * 100.0);
                if((progress > 100))progress=100;
                OnProgress(progress);
            } catch (Exception ex) {
                // Any exception drops the rest of this packet. Records it already added stay in
                // Buffer, and the stamp keeps whatever value it had reached.
                Log.e(TAG,"AddQueue: Exception => " + ex.toString());
            }
        }
  }
    /**
     * Time of the last posted progress value; it moves forward only when a post happens.
     */
    private Date _ProgressRefreshTime =new Date();
    protected void OnProgress(int progress){
        // Throttles progress: a value is posted only if more than 100 ms have passed since the
        // last post, but 100 always goes out, so the final value is never held back. After a post
        // at 0 ms, updates at 40 ms and 120 ms give one skip and one post.
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if(progress ==100 || t > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onProgress(progress);
                    }
                }
            });
            _ProgressRefreshTime = now;
        }
    }

    protected void OnReceived(){
        // Clearing the flag first stops the notification callback from queuing more packets and
        // ends the watcher loop if OnReceived was reached some other way.
        IsSynchronizing = false;
        // An empty transfer is reported as onData(null), not as an empty list.
        if (Buffer.size() == 0){
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null){
                        _DataCallback.onData(null);
                    }
                }
            });
            return;
        }

        // Data is cleared on the calling thread before the worker starts. The list is handed out
        // only after the worker has drained Buffer.
        Data.clear();
        new Thread(new Runnable() {
            // Record index passed to LoggingDataAnalysis. It counts from 0 in buffer order and
            // advances for every record, even when no LoggingData is added.
            int i=0;
            @Override
            public void run() {
                try{
                    while (Buffer.size() > 0){
                        // Records leave in the order AddQueue appended them, so Data follows
                        // arrival order.
                        byte[] bytes= Buffer.remove();
                        LoggingData loggingData  = LoggingDataAnalysis(i, bytes);
                        if (loggingData != null)
                            Data.add(loggingData);
                        i++;
                    }

                    // Delivery is delayed 100 ms and runs on the main thread, and the callback
                    // receives the Data field itself.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null) {
                                _DataCallback.onData(Data);
                            }
                        }
                    },100);
                }
                catch(Exception ex){
                    // If parsing throws, onData is never called for this transfer. The entries not
                    // yet removed stay in Buffer until the next Receive(true) clears it.
                    Log.e(TAG,"OnReceived => " + ex.toString());
                }
            }
        }).start();
    }



    public LoggingData LoggingDataAnalysis(int i,byte[] bytes){
        // -1000 is the marker for an invalid reading in both measurements.
        double temperature = -1000;
        double humidity = -1000;
        // Reads the seven-byte record as a 56-bit string: bits 0-31 are the timestamp in seconds,
        // bits 32-38 humidity and bits 39-49 temperature. The last six bits are not used.
        String d = HexUtil.formatBinaryString(bytes);
        // Seconds become milliseconds, so a stamp of 0x6553F100 gives 1,700,000,000,000 ms.
        long deviceTime = Long.parseLong(d.substring(0, 32), 2) * 1000;//in milliseconds
        // Humidity is a 7-bit whole percentage from 0 to 127; the leading "0" does not change the
        // parsed value.
        int hum = Integer.parseInt("0" + d.substring(32, 39), 2);
        // Temperature is an 11-bit raw value in tenths.
        double temp = Integer.parseInt(d.substring(39, 50), 2);
        // Raw values from 1250 up are treated as negative by subtracting 2048. Raw 250 gives 25.0,
        // and raw 2038 gives (2038 - 2048) / 10 = -1.0.
        if (temp < 1250) {
            temperature = temp / 10;
        } else {
            temperature = (temp - 2048) / 10;
        }
        if (temperature < -200 || temperature > 600) temperature = -1000;

        humidity = hum;
        // A humidity of 101 to 127 becomes -1000, and the record is still returned with its
        // temperature and time.
        if (humidity < 0 || humidity > 100) humidity = -1000;
        Log.i(TAG,"LoggingDataAnalysis: " + DateUtil.ToString(deviceTime) + " " + temperature + " " + humidity);
        // Every record comes back as Normal data carrying the index it was given.
        return new LoggingData(i,temperature,humidity, LoggingData.DataType.Normal,deviceTime);
    }




    public String CRC(byte[] data) {
        // Sums the bytes as signed values, reduced mod 65535, and returns the last two lowercase
        // hex digits. For example, 7F 7F 10 sums to 270, giving hex "10e", padded to "010e", with
        // result "0e". An empty array gives "00".
        int num = 0;
        for (int i = 0; i < data.length; i++) {

            num = (num + data[i]) % 65535;
        }
        String hex = Integer.toHexString(num);
        // An odd-length hex string gets a leading zero so the substring below always has two
        // characters to take, for example 6 becomes "06".
        if (hex.length() % 2 > 0)
            hex = "0" + hex;
        return hex.substring(hex.length() - 2);
    }


}
