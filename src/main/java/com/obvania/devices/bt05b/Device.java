/*
 * Decodes a BT05B sensor's BLE advertisement in the same layout as the BT05 parser, but accepts
 * only version 13 and above. fromBroadcast runs the base parse and the BT05B type check, then
 * reads the first service-data entry as upper-case hex. It pulls out battery, a signed temperature
 * and an alarm bit, and stores each in a field that the getters return.
 */
package com.obvania.devices.bt05b;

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
     * Only index 0 is ever written: 3 when the alarm bit is set, else 0. Index 1 stays -1.
     */
    private int[] AlarmStatus = new int[]{0, -1};
    public int[] getAlarmStatus(){
        return  AlarmStatus;
    }

    @Override
    public boolean fromBroadcast(BleDevice bleDevice){
        try {
            if (!super.fromBroadcast(bleDevice)) return false;
            if (getDeviceType() != DeviceType.BT05B) return false;
            String s = HexUtil.formatHexString(bleDevice.getScanRecord());
            s = s.toUpperCase();
            //AD TYPE:16 服务数据
            List<String> ls = BroadcastPacketsUtil.GetScanParam(s, "16");
            if (null == ls) return false;
            s = ls.get(0);
            s = s.toUpperCase();

            HardwareType = s.substring(6,10).toUpperCase();
            Version = s.substring(10,12);
            // The two version characters are parsed as decimal, so "12" is rejected and a version
            // with hex letters throws into the catch.
            if (Integer.parseInt(Version) < 13) return false;
            ID = s.substring(12, 20);

            Battery = Integer.parseInt(s.substring(20, 22), 16);
            int k = 22;

            //获取温度
            int n = Integer.parseInt(s.substring(k, k + 2), 16);
            if (n == 4) {
                int p = k + 2;
                String bin = HexUtil.formatBinaryString(s.substring(p,  p + 2));
                String x = bin.substring(0, 1);
                // A reading needs a first bit of 0. The second bit is the sign, and the next six
                // bits are the high part of the value.
                if (x.equals("0")) {
                    x = bin.substring(1, 2);
                    int i = 1;
                    if (x.equals("1")) i = -1;

                    byte[] b = HexUtil.binaryStringToBytes("00" + bin.substring(2, 8));
                    // Example: 05 DC gives the bits 00000101, which is positive with high part 05.
                    // Joined with DC this is 0x05DC = 1500, and 1500 / 100 gives 15.00.
                    double C = Integer.parseInt(HexUtil.formatHexString(b) + s.substring(p + 2, p + 4), 16) / 100D;
                    Temperature = C * i;
                }
            }

            // This skips the length byte, the block and two further bytes. For n = 4 the alarm
            // byte starts at character 36, so it is read only when there are 38 or more
            // characters.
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
