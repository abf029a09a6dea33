/*
 * Parses a BT06 advertisement from its manufacturer-data entry into battery voltage, status flags,
 * alarm levels, temperature unit, temperature and humidity. It also reads the device name from the
 * scan record's name entry. fromBroadcast does the base parse and the BT06 type check, then
 * requires the entry to begin with the marker 23FF before decoding fixed offsets in the upper-case
 * hex string. Results stay in fields that the getters return.
 */
package com.obvania.devices.bt06;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.BroadcastPacketsUtil;
import com.obvania.utils.BytesUtil;

import java.util.List;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";

    private double Voltage = -1D;
    public double getVoltage(){ return Voltage; }

    private int Locklevel = 0;
    public int getLocklevel(){ return Locklevel; }

    private boolean DataFull = false;
    public boolean getDataFull(){ return  DataFull; }

    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;
    public DeviceRecordType getRecordStatus(){ return RecordStatus; }

    private int[] AlarmStatus = new int[]{0, 0};
    public int[] getAlarmStatus(){
        return  AlarmStatus;
    }

    private boolean SensorEnable = true;
    public boolean getSensorEnable(){ return SensorEnable; }

    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;
    public TemperatureUnitType getTemperatureUnitTypeID(){
        return TemperatureUnitTypeID;
    }

    private double Temperature = -1000D;
    public double getTemperature(){
        return Temperature;
    }

    /**
     * Not written by fromBroadcast. It stays at -30 to 70 unless code elsewhere changes it.
     */
    public double[] TemperatureRange = new double[]{-30, 70};
    public double[] getTemperatureRange(){
        return TemperatureRange;
    }

    private double Humidity = -1000D;
    /**
     * Values outside 0–100, including the initial -1000 and any negative decoded reading, are
     * reported as -1000.
     */
    public double getHumidity(){ return (Humidity < 0 || Humidity > 100) ? -1000D : Humidity; }

    @Override
    public boolean fromBroadcast(BleDevice bleDevice){
        try {
            if (!super.fromBroadcast(bleDevice)) return false;
            if (getDeviceType() != DeviceType.BT06) return false;
            String s = HexUtil.formatHexString(bleDevice.getScanRecord());
            s = s.toUpperCase();
            // A copy of the full scan record is kept so the name entry can be looked up after s is
            // narrowed to the manufacturer data.
            String record = s;
            List<String> ls = BroadcastPacketsUtil.GetScanParam(s, "ff");
            if (null == ls) return false;
            s = ls.get(0);
            s = s.toUpperCase();
            if (!s.substring(0,4).equals("23FF")) return false;

            //AD TYPE:09 设备名称
            Name = "";
            ls = BroadcastPacketsUtil.GetScanParam(record,"09");
            if(null != ls && ls.size() > 0) {
                try {
                    byte[] b = HexUtil.hexStringToBytes(ls.get(0));
                    int n=b.length;
                    while(n >0 && b[n-1] == (byte) 0xFF) n--;
                    b = BytesUtil.TrimEnd(BytesUtil.CloneRange(b, 0, n));
                    if (null != b) Name = new String(b);
                }catch (Exception ex){
                    Log.e(TAG, "fromBroadcast: " + ls.get(0));
                }
            }

            HardwareType = s.substring(4,6)+"";
            // The version uses character 7 plus "." plus characters 8–9, so 0123 becomes "1.23".
            Version = s.substring(6,10).substring(1,2) + "." + s.substring(6,10).substring(2,4);
            ID = s.substring(12, 20);

            //获取电量
            Voltage = ((Integer.parseInt(s.substring(26, 28), 16)+200)*10)/1000D;

            //状态
            String bin = HexUtil.formatBinaryString(s.substring(28,30));

            //温度锁级别
            String x = bin.substring(2,4);
            Locklevel = Integer.parseInt(x,2);

            //历史记录内存已满
            x = bin.substring(5,6);
            DataFull = Integer.parseInt(x,2) == 1;

            //历史记录状态
            x = bin.substring(6,8);
            int i = Integer.parseInt(x,2);
            // A value of 0 maps to Initialize.
            if (i == 1){
                RecordStatus = DeviceRecordType.Delay;
            } else if (i == 2){
                RecordStatus = DeviceRecordType.Recording;
            } else if (i == 3){
                RecordStatus = DeviceRecordType.Stop;
            } else {
                RecordStatus = DeviceRecordType.Initialize;
            }

            //报警状态
            bin = HexUtil.formatBinaryString(s.substring(30,32));
            x = bin.substring(6,8);
            AlarmStatus[0] = Integer.parseInt(x,2);

            x = bin.substring(4,6);
            AlarmStatus[1] = Integer.parseInt(x,2);

            //温度单位
            bin = HexUtil.formatBinaryString(s.substring(32,34));
            x = bin.substring(6,8);
            // A low-bit pair of 11 marks the sensor as disabled, and then Temperature and Humidity
            // are not touched. 01 selects F, while 00 or 10 both select C.
            if (x.equals("11")) {
                SensorEnable = false;
            } else {
                SensorEnable = true;
                if (x.equals("01")) {
                    TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    TemperatureUnitTypeID = TemperatureUnitType.C;
                }
            }

            //是否有探头
            if (SensorEnable) {
                //获取温度
                x = HexUtil.formatBinaryString(s.substring(36,38)) + HexUtil.formatBinaryString(s.substring(34,36));
                // A high byte of FE skips the update, leaving the earlier Temperature value in
                // place.
                if (!s.substring(36,38).equals("FE")) {
                    if (x.substring(0,1).equals("1")) {
                        Temperature = Integer.parseInt("0" + x.substring(1), 2) / 10D * -1D;
                    } else {
                        Temperature = Integer.parseInt("0" + x.substring(1), 2) / 10D;
                    }
                }

                //获取相对湿度
                x = HexUtil.formatBinaryString(s.substring(40,42)) + HexUtil.formatBinaryString(s.substring(38,40));
                if (!s.substring(40,42).equals("FE")) {
                    if (x.substring(0,1).equals("1")) {
                        Humidity = Integer.parseInt("0" + x.substring(1), 2) / 10D * -1D;
                    } else {
                        Humidity = Integer.parseInt("0" + x.substring(1), 2) / 10D;
                    }
                }
            }

            return true;
        }catch (Exception ex){
            // Any failure returns false. Fields set before the failure keep their new values.
            Log.e(TAG, "fromScanData => "+ex.toString());
            return false;
        }
    }
}
