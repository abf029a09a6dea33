/*
 * Decodes a BT03 broadcast into name, hardware type, version, ID, voltage, lock level, data-full
 * flag, record state, alarm, sensor and unit settings and temperature. fromBroadcast turns the
 * scan record into an uppercase hex string, and offsets into the first entry GetScanParam returns
 * for type ff count hex characters, two per byte. Values live in fields read through the getters
 * and persist between calls, so anything a packet skips keeps its earlier value.
 */
package com.obvania.devices.bt03;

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
    private int Locklevel = 0;
    private boolean DataFull = false;
    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;
    private int AlarmStatus = 0;
    private boolean SensorEnable = true;
    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;
    /**
     * Stays -1000 until a temperature is decoded, and is not updated while the sensor is off or
     * its high byte reads FE.
     */
    private double Temperature= -1000;
    /**
     * Public and returned by the getter as the same array, so a change made through either is
     * shared.
     */
    public double[] TemperatureRange= {-20,60};

    @Override
    public boolean fromBroadcast(BleDevice scanResult) {
        try {
            // Any exception below is caught and returns false, but fields assigned before it keep
            // their new values.
            if (!super.fromBroadcast(scanResult)) return false;

            if (getDeviceType() != DeviceType.BT03) return false;

            String scanDataStr = (HexUtil.formatHexString(scanResult.getScanRecord())).toUpperCase();
            List<String> ls_16i = BroadcastPacketsUtil.GetScanParam(scanDataStr, "ff");
            if (ls_16i == null) return false;
            String scan16iInfo = ls_16i.get(0).toUpperCase();
            // An empty list throws at get(0) and ends in false; a first entry not starting with
            // 23FF is rejected.
            if(!scan16iInfo.substring(0,4).equals("23FF")) return false;


            // Cleared first so a packet without a usable name leaves Name empty rather than
            // keeping a previous one.
            Name="";
            List<String> ls_09 = BroadcastPacketsUtil.GetScanParam(scanDataStr, "09");
            if(ls_09!=null&&ls_09.size()>0) {
                try {
                    byte[] vData = HexUtil.hexStringToBytes(ls_09.get(0));
                    // Drop trailing 0xFF padding bytes from the name
                    int RealLength = vData.length;
                    // Walks back from the end; a name made only of 0xFF bytes gives RealLength 0.
                    for(int x = vData.length;x>0;x--) {
                        if(vData[x-1]!=(byte)0xff) {
                            break;
                        }
                        RealLength--;
                    }
                    byte[] vData2 = BytesUtil.CloneRange(vData,0,RealLength);
                    byte[] nameBytes = BytesUtil.TrimEnd(vData2);
                    if(nameBytes!=null) {
                        Name = new String(nameBytes);
                    }
                } catch (Exception ex) {
                    Log.e(TAG,"fromBroadcast: " + ls_09.get(0));
                }
            }

            HardwareType = scan16iInfo.substring(4, 6) +"";
            // Drops the first hex digit of characters 6 to 9, so 0105 becomes 1.05.
            Version = scan16iInfo.substring(6, 10).substring(1,2) + "." + scan16iInfo.substring(6, 10).substring(2, 4);
            ID = scan16iInfo.substring(12, 20);

            // Raw byte plus 200, times 10, over 1000; 0x64 gives 300 * 10 / 1000 = 3.0.
            Voltage = (200 + Integer.parseInt(scan16iInfo.substring(26, 28), 16)) * 10 / 1000d;
            String ParamBinaryBA = HexUtil.formatBinaryString(scan16iInfo.substring(28, 30));
            // If the byte's bit string is 00100110, lock level is bits 2-3 = 10 = 2, DataFull is
            // bit 5 = 1, and record state is bits 6-7 = 10 = 2, which is Recording.
            Locklevel = Integer.parseInt(ParamBinaryBA.substring(2, 4), 2);
            DataFull = Integer.parseInt(ParamBinaryBA.substring(5, 6), 2) == 1;
            int rstate = Integer.parseInt(ParamBinaryBA.substring(6, 8), 2);
            if (rstate == 1) {
                RecordStatus = DeviceRecordType.Delay;
            } else if (rstate == 2) {
                RecordStatus = DeviceRecordType.Recording;
            } else if (rstate == 3) {
                RecordStatus = DeviceRecordType.Stop;
            } else {
                RecordStatus = DeviceRecordType.Initialize;
            }

            ParamBinaryBA = HexUtil.formatBinaryString(scan16iInfo.substring(30, 32));
            AlarmStatus = Integer.parseInt(ParamBinaryBA.substring(6, 8), 2);

            ParamBinaryBA = HexUtil.formatBinaryString(scan16iInfo.substring(32, 34));
            // Only the last two bits decide: 11 turns the sensor off and leaves the unit
            // unchanged, 01 selects F, and 00 or 10 select C.
            if (ParamBinaryBA.substring(6, 8).equals("11")) {
                SensorEnable = false;
            } else {
                SensorEnable = true;

                if (ParamBinaryBA.substring(6, 8).equals("01")) {
                    TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    TemperatureUnitTypeID = TemperatureUnitType.C;
                }
            }

            if (SensorEnable) {
                // Temperature is little-endian; the top bit is the sign, the rest is the value in tenths
                String temperatureBits = HexUtil.formatBinaryString(scan16iInfo.substring(36, 38)) + HexUtil.formatBinaryString(scan16iInfo.substring(34, 36));
                // An FE high byte leaves Temperature as it was; low 2C with high 01 gives
                // 0000000100101100 = 300, so 30.0, while high 81 gives -30.0.
                if (!scan16iInfo.substring(36, 38).equals("FE")) {
                    if (temperatureBits.substring(0, 1).equals("1")) {
                        int tenths = Integer.parseInt("0" + temperatureBits.substring(1), 2);
                        Temperature = (tenths / 10d) * -1;
                    } else {
                        int tenths = Integer.parseInt("0" + temperatureBits.substring(1), 2);
                        Temperature = tenths / 10d;
                    }
                }
            }
            return true;
        }
        catch(Exception ex){
            Log.e(TAG, "fromScanData => " + ex.toString() );
            return false;
        }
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

    public double[] getTemperatureRange() {
        return TemperatureRange;
    }
}
