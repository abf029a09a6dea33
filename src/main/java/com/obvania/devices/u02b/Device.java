/*
 * Parses the BLE scan record of a TempU02B into hardware type, version, ID and voltage, all read
 * at fixed hex positions. It returns false on a base-parse failure, a wrong type, a missing
 * parameter list, a wrong header or any exception. Fields set before a failing step keep their new
 * values.
 */
package com.obvania.devices.u02b;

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
    private double Voltage = -1;

    public Device() {
    }


    @Override
    public boolean fromBroadcast(BleDevice bleDevice) {
        try {
            //載入基礎資訊
            if (!super.fromBroadcast(bleDevice)) {
                return false;
            }

            if (this.getDeviceType() != DeviceType.TempU02B) {
                return false;
            }

            String scanDataStr = HexUtil.formatHexString(bleDevice.getScanRecord()).toUpperCase();

            // The scan record is upper-case hex text, so every position below counts hex
            // characters, two per byte.
            List<String> scanparam = BroadcastPacketsUtil.GetScanParam(scanDataStr, "ff");
            if (scanparam == null) {
                return false;
            }

            // Only the first entry is decoded, and it must begin with "23FF".
            String s = scanparam.get(0).toUpperCase();   // 23FF070112494E54424C45000000000000F3
            if (!s.substring(0, 4).equals("23FF")) {
                return false;
            }

            this.HardwareType = s.substring(4, 6); // 07
            // Version drops the first digit of chars 6–10, so "0112" becomes "1.12".
            this.Version = s.substring(6, 10).substring(1, 2) + "." + s.substring(6, 10).substring(2, 4); //0112
            // two ASCII characters followed by ten hex digits
            this.ID = new String(HexUtil.hexStringToBytes(s.substring(12, 16))) + s.substring(16, 26);

            // Voltage uses chars 34–36, the 18th byte. As further examples, 00 gives 2.0 V and FF
            // gives (255 + 200) * 10 / 1000 = 4.55 V.
            this.Voltage = (Integer.parseInt(s.substring(34, 36), 16) + 200) * 10 / 1000.0;  // (raw + 200) * 10 mV, e.g. F3 -> 4.43V

        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }

        return true;
    }

    public double getVoltage() {
        return this.Voltage;
    }
}
