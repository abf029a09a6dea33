/*
 * Parses a BT04B advertisement into hardware type, version, ID, battery, temperature, humidity and
 * alarm fields exposed through getters. fromBroadcast drops other device types and versions under
 * 26, then reads the first type-16 entry by hex-character offsets: fixed header fields, a block
 * whose first byte gives its length, and an alarm byte read only when the entry reaches it.
 */
package com.obvania.devices.bt04b;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.util.List;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";

    /**
     * Holds -1000 until decoded; a reading with its top bit set leaves the last value in place.
     */
    private double Temperature= -1000;
    private double Humidity= -1000;
    private int Battery;
    /**
     * Index 0 becomes 3 when the alarm bit is set and 0 when it is clear.
     */
    private int[] AlarmStatus={0,-1};

    @Override
    public boolean fromBroadcast(BleDevice scanResult){
        try {
            if (!super.fromBroadcast(scanResult)) return false;

            if (getDeviceType() != DeviceType.BT04B) return false;

            String scanDataStr = (HexUtil.formatHexString(scanResult.getScanRecord())).toUpperCase();
            List<String> ls_16i = BroadcastPacketsUtil.GetScanParam(scanDataStr, "16");
            if (ls_16i == null) return false;
            String scan16iInfo = ls_16i.get(0);

            scan16iInfo = scan16iInfo.toUpperCase();
            HardwareType = scan16iInfo.substring(6, 10).toUpperCase();
            // Parsed as decimal below, so 30 passes; a letter throws and the catch returns false.
            Version = scan16iInfo.substring(10, 12);

            // Firmware versions below 26 are ignored
            if(Integer.parseInt(Version)<26) return false;

            ID = scan16iInfo.substring(12, 20);
            Battery = Integer.parseInt(scan16iInfo.substring(20, 22), 16);
            int n_0 = 22;
            int l_Temperature = Integer.parseInt(scan16iInfo.substring(n_0, n_0 + 2), 16);
            // Other block lengths skip temperature and humidity but still move the alarm offset.
            if (l_Temperature == 4) {
                String s_Temperature = HexUtil.formatBinaryString(scan16iInfo.substring(n_0 + 2, n_0 + 4));
                if (s_Temperature.substring(0, 1).equals("0")) {
                    int sign = 1;
                    if (s_Temperature.substring(1, 2).equals("1")) {
                        // Bit index 1 is the sign; bits 2 to 7 plus the next byte form the
                        // magnitude in hundredths.
                        sign = -1;
                    }
                    // For 41 F4: sign bit set, low six bits 000001, so 0x01F4 = 500 gives -5.00.
                    Temperature = Integer.parseInt(HexUtil.formatHexString(HexUtil.binaryStringToBytes("00" + s_Temperature.substring(2, 8))) + scan16iInfo.substring(n_0 + 4, n_0 + 6), 16) / 100d;
                    Temperature = sign * Temperature;
                }
                String s_Humidity = HexUtil.formatBinaryString(scan16iInfo.substring(n_0 + 6, n_0 + 8));
                // Humidity is read only when its own top bit is clear, and uses the low 14 bits in
                // hundredths.
                if (s_Humidity.substring(0, 1).equals("0")) {
                    Humidity = Integer.parseInt(HexUtil.formatHexString(HexUtil.binaryStringToBytes("00" + s_Humidity.substring(2, 8))) + scan16iInfo.substring(n_0 + 8, n_0 + 10), 16) / 100d;
                }
            }

            int n_1 = n_0 + 2 + l_Temperature * 2;
            // For length 4, n_1 = 22 + 2 + 8 = 32; an entry under 38 characters returns true with
            // AlarmStatus unchanged.
            if (scan16iInfo.length() < n_1 + 6) return true;

            // Skips two bytes after the block to reach the alarm byte.
            int n_2 = n_1 + 4;
            String s_AlarmStatus = HexUtil.formatBinaryString(scan16iInfo.substring(n_2, n_2 + 2));
            if (s_AlarmStatus.substring(1, 2).equals("1")) {
                AlarmStatus[0] = 3;
            } else {
                AlarmStatus[0] = 0;
            }

            return true;
        }
        catch(Exception ex){
            Log.e(TAG, "fromScanData => " + ex.toString() );
            return false;
        }
    }



    public double getTemperature() {
        return Temperature;
    }

    public double getHumidity() {
        return Humidity;
    }

    public int getBattery() {
        return Battery;
    }

    public int[] getAlarmStatus() {
        // Returns the field array itself, so a caller's writes change this device's state.
        return AlarmStatus;
    }

}
