/*
 * Turns a BT05 sensor's BLE advertisement into hardware type, version, ID, battery level,
 * temperature and an alarm flag. fromBroadcast lets BaseDevice parse first, checks the device
 * type, then decodes the first service-data entry as an upper-case hex string with two characters
 * per byte. The results stay in fields across calls and are read through the getters.
 */
package com.obvania.devices.bt05;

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

    private double Temperature = -1000D;
    public double getTemperature(){
        return Temperature;
    }

    private int Battery;
    public int getBattery(){
        return Battery;
    }

    /**
     * Only index 0 is ever written here: 3 when the alarm bit is set, else 0. Index 1 stays -1.
     */
    private int[] AlarmStatus = new int[]{0, -1};
    public int[] getAlarmStatus(){
        return  AlarmStatus;
    }

    @Override
    public boolean fromBroadcast(BleDevice bleDevice){
        try {
            if (!super.fromBroadcast(bleDevice)) return false;
            if (getDeviceType() != DeviceType.BT05) return false;
            String s = HexUtil.formatHexString(bleDevice.getScanRecord());
            s = s.toUpperCase();
            //AD TYPE:16 服务数据
            List<String> ls = BroadcastPacketsUtil.GetScanParam(s, "16");
            if (null == ls) return false;
            s = ls.get(0);
            s = s.toUpperCase();

            HardwareType = s.substring(6,10).toUpperCase();
            Version = s.substring(10,12);
            // Version is two hex characters parsed as decimal, so "0C" throws into the catch and
            // "11" is rejected. HardwareType and Version are already overwritten when this
            // happens.
            if (Integer.parseInt(Version) < 12) return false;
            ID = s.substring(12, 20);

            // Battery is the raw byte at characters 20–21, so it ranges from 0 to 255 with no
            // scaling.
            Battery = Integer.parseInt(s.substring(20, 22), 16);
            int k = 22;

            //获取温度
            int n = Integer.parseInt(s.substring(k, k + 2), 16);
            if (n == 4) {
                int p = k + 2;
                String bin = HexUtil.formatBinaryString(s.substring(p,  p + 2));
                String x = bin.substring(0, 1);
                if (x.equals("0")) {
                    x = bin.substring(1, 2);
                    int i = 1;
                    if (x.equals("1")) i = -1;

                    byte[] b = HexUtil.binaryStringToBytes("00" + bin.substring(2, 8));
                    // Example: the bytes 41 2C give the bits 01000001, so the first bit is 0 and
                    // the sign bit makes the value negative. The six low bits 000001 become 01,
                    // which joined with 2C is 0x012C = 300, and 300 / 100 gives -3.00.
                    double C = Integer.parseInt(HexUtil.formatHexString(b) + s.substring(p + 2, p + 4), 16) / 100D;
                    Temperature = C * i;
                }
            }

            // The alarm byte sits after the length byte, the n block bytes and two more bytes.
            // With n = 4 that is 22 + 2 + 8 + 4 = 36, so the string must be at least 38 characters
            // long.
            n = k + 2 + n * 2 + 4;
            // The alarm byte is read only when the service data reaches it. Bit 1 set means
            // alarm 3.
            if (s.length() >= n + 2) {
                String bin = HexUtil.formatBinaryString(s.substring(n,  n + 2));
                String x = bin.substring(1, 2);
                AlarmStatus[0] = x.equals("1") ? 0x03 : 0;
            }

            return true;
        }catch (Exception ex){
            Log.e(TAG, "fromScanData => "+ex.toString());
            return false;
        }
    }
}
