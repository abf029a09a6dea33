/*
 * Decodes a BT07 advertisement into device fields. fromBroadcast first needs the base class's
 * fromBroadcast to succeed and the type to be BT07. It then reads the local name and a
 * manufacturer-data record whose hex text must start with 23FF. That record is sliced at fixed
 * character offsets, two hex characters per byte, into hardware type, version, ID, voltage, status
 * bits and temperature, which the getters return.
 */
package com.obvania.devices.bt07;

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

    private double Voltage = -1;

    @Override
    public boolean fromBroadcast(BleDevice bleDevice) {

        try {
            if (!super.fromBroadcast(bleDevice))
                return false;

            if (getDeviceType() != DeviceType.BT07)
                return false;

            //2.取厂商数据
            String broadcastData = HexUtil.formatHexString(bleDevice.getScanRecord()).toUpperCase();
            List<String> mantDataList = BroadcastPacketsUtil.GetScanParam(broadcastData, "ff");
            if (mantDataList == null)
                return false;

            // An empty list throws here, and the outer catch turns that into a false result.
            String mantData = mantDataList.get(0).toUpperCase();

            if (!mantData.substring(0, 4).equals("23FF"))
                return false;

            // Reset before parsing, so a packet without a usable name leaves it empty rather than
            // keeping the previous one.
            Name = "";
            //3.取名称Name
            List<String> nameList = BroadcastPacketsUtil.GetScanParam(broadcastData, "09");
            if (nameList != null && nameList.size() > 0) {
                try {
                    byte[] nameBytes = HexUtil.hexStringToBytes(nameList.get(0));

                    // Trailing 0xFF padding bytes are dropped before trimming, and what remains is
                    // decoded with the platform default charset.
                    int index = nameBytes.length;
                    while (index > 0 && nameBytes[index - 1] == (byte) 0xFF)
                        index--;

                    byte[] nameResultBytes = BytesUtil.TrimEnd(BytesUtil.CloneRange(nameBytes, 0, index));
                    if(nameResultBytes != null)
                        Name = new String(nameResultBytes);
                } catch (Exception ex) {
                    Log.e(TAG, "fromBroadcast: " + nameList.get(0));

                }
            }

            //4.设置硬件ID: mantData.substring(4, 6) + ""
            HardwareType = mantData.substring(4, 6);

            //5.设置版本号  固定格式为:B.BC ===> 版本号Version: B.BC
            Version = mantData.substring(6, 10).substring(1, 2) + "." + mantData.substring(6, 10).substring(2, 4);

            //6.设置ID ===> ID: mantData.substring(12,20)
            ID = mantData.substring(12, 20);

            //7. 设置电池电压
            Voltage = ((Integer.parseInt(mantData.substring(26, 28), 16) + 200) * 10) / 1000d;

            //8. 设置锁定等级Locklevel、设置容斥满DataFull、设置记录里程碑RecordStatus

            String recordStage = HexUtil.formatBinaryString(mantData.substring(28, 30));
            // Before this point, characters 6–9 become Version from their last three digits (0123
            // gives 1.23), and byte 13 becomes volts as (value + 200) × 10 / 1000 (hex 64 = 100
            // gives 3.0). Byte 14's binary text is then split by position; for example, 00100110
            // gives lock level 2, DataFull true and record status 2, which is Recording.
            Locklevel = Integer.parseInt(recordStage.substring(2, 4), 2);
            //8.1 容斥满DataFull

            DataFull = Integer.parseInt(recordStage.substring(5, 6), 2) == 1;

            //8.2 记录里程碑RecordStatus
            int RecordStatusValue = Integer.parseInt(recordStage.substring(6, 8), 2);

            // Values 1–3 map to Delay, Recording and Stop; 0 falls through to Initialize.
            if (RecordStatusValue == 0x01)
                RecordStatus = DeviceRecordType.Delay;
            else if (RecordStatusValue == 0x02)
                RecordStatus = DeviceRecordType.Recording;
            else if (RecordStatusValue == 0x03)
                RecordStatus = DeviceRecordType.Stop;
            else

                RecordStatus = DeviceRecordType.Initialize;

            //9.设置状态 AlarmStatus  bit6-7
            String alarmStage = HexUtil.formatBinaryString(mantData.substring(30, 32));
            // Only the last two characters of byte 15's binary text are kept, so AlarmStatus is
            // 0–3.
            AlarmStatus = Integer.parseInt(alarmStage.substring(6, 8), 2);

            //10. 设置Sensor温度单位 TemperatureUnitTypeID
            String temperatureEnable = HexUtil.formatBinaryString(mantData.substring(32, 34));

            //10. 1判断是否启用
            if (temperatureEnable.substring(6, 8).equals("11")) {
                // Last two binary characters 11 disable the sensor; 01 selects Fahrenheit, and 00
                // or 10 selects Celsius.
                SensorEnable = false;
            } else {
                SensorEnable = true;
                //10.2 获取启用类型
                if (HexUtil.formatBinaryString(mantData.substring(32, 34)).substring(6, 8).equals("01"))
                    TemperatureUnitTypeID = TemperatureUnitType.F;
                else
                    TemperatureUnitTypeID = TemperatureUnitType.C;
            }

            //11. 设置Sensor 温度Temperature 最高位为符号位
            if (SensorEnable) {
                //11. 设置Sensor 温度Temperature
                String T2T1 = "";
                // Byte 18 is placed before byte 17. The first of the 16 binary characters is the
                // sign and the other 15 give tenths of a degree; for example, binary texts
                // 10000000 and 11111010 give -25.0.
                T2T1 = HexUtil.formatBinaryString(mantData.substring(36, 38)) + HexUtil.formatBinaryString(mantData.substring(34, 36));  //二进制

                // A high byte of FE skips the update and leaves Temperature as it was.
                if (!mantData.substring(36, 38).equals("FE")) {
                    if (T2T1.substring(0, 1).equals("1")) {
                        Temperature = (Integer.parseInt("0" + T2T1.substring(1), 2)) / 10d * -1;

                    } else {
                        Temperature = (Integer.parseInt("0" + T2T1.substring(1), 2)) / 10d;
                    }
                }
            }


            return true;

        } catch (Exception ex) {
            // A malformed packet ends here with false, for example manufacturer data too short for
            // these offsets or a non-hex field. Fields assigned before the failure keep their new
            // values.
            Log.e(TAG, "fromScanData => " + ex.toString());
        }

        return false;
    }

    public double getVoltage() {
        return Voltage;
    }

    public int getLocklevel() {
        return Locklevel;
    }

    public boolean getDataFull() {
        return DataFull;
    }

    public DeviceRecordType getRecordStatus() {
        return RecordStatus;
    }

    public int getAlarmStatus() {
        return AlarmStatus;
    }

    public boolean getSensorEnable() {
        return SensorEnable;
    }

    public TemperatureUnitType getTemperatureUnitTypeID() {
        return TemperatureUnitTypeID;
    }

    public double getTemperature() {
        return Temperature;
    }

    /**
     * Returns the field itself, so a caller's changes alter the range this device reports;
     * fromBroadcast never sets it.
     */
    public double[] getTemperatureRange() {
        return TemperatureRange;
    }

    private int Locklevel = 0x00;//锁定等级

    private boolean DataFull = false;//true 数据已满

    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;

    private int AlarmStatus = 0x00;//状态 AlarmStatus

    private boolean SensorEnable = true;//false disable,true enable

    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;//C|F

    /**
     * Stays -1000 until a temperature is decoded.
     */
    private double Temperature = -1000;//温度

    public double[] TemperatureRange = new double[]{-20,60};//温度范围
}
