/*
 * Accepts an NFC broadcast when the base class parses it and the resulting type equals
 * DeviceType.NFC01. It opens no connection and reads nothing. Temperature, voltage and alarm
 * status therefore keep the constructor's sentinels of -1000, -1 and {0, -1}.
 */
package com.obvania.devices.nfc02;

import android.util.Log;

import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.nfc.data.NfcDevice;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";
    private double Voltage;
    private double Temperature;
    private int[] AlarmStatus;

    public Device() {
        this.Voltage = -1;
        this.Temperature = -1000;
        this.AlarmStatus = new int[]{0, -1};
    }


    @Override
    public boolean fromNfcBroadcast(NfcDevice nfcDevice) {
        try {
            //載入基礎資訊
            if (!super.fromNfcBroadcast(nfcDevice)) {
                return false;
            }

            // The result is the type comparison itself, so base success with any type other than
            // NFC01 returns false.
            return this.getDeviceType() == DeviceType.NFC01;
        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }
    }

    public double getTemperature() {
        return this.Temperature;
    }

    public double getVoltage() {
        return this.Voltage;
    }

    public int[] getAlarmStatus() {
        return this.AlarmStatus;
    }
}
