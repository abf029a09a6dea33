/*
 * Parses the BLE scan record of the four TempU06 variants. After base parsing, a type check and
 * the "2308" header check, it optionally reads a name from a second parameter entry. It then
 * decodes ID, voltage, status bits, alarm, sensor/unit flags and temperature from fixed hex
 * positions in the first entry. Values that a step skips keep their previous contents. For
 * example, Temperature stays as it was while the sensor is disabled or the high temperature byte
 * is FE. Exceptions make the method return false, except name errors, which are only logged.
 */
package com.obvania.devices.u06;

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
    private boolean USBPlugIn = false;
    private boolean DataFull = false;
    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;
    private int[] AlarmStatus = new int[]{0, -1} ;
    private boolean SensorEnable = true;
    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;
    private double Temperature = -1000;

    public double[] TemperatureRange = new double[]{0, 0};

    private double Humidity = -1000;

    @Override
    public boolean fromBroadcast(BleDevice bleDevice) {
        try {
            //載入基礎資訊
            if (!super.fromBroadcast(bleDevice)) {
                return false;
            }

            // Any type other than the four U06 variants is rejected.
            if (this.getDeviceType() != DeviceType.TempU06L60 && this.getDeviceType() != DeviceType.TempU06L80 && this.getDeviceType() != DeviceType.TempU06L100 && this.getDeviceType() != DeviceType.TempU06L200) {
                return false;
            }

            String scanDataStr = HexUtil.formatHexString(bleDevice.getScanRecord()).toUpperCase();

            List<String> scanparam = BroadcastPacketsUtil.GetScanParam(scanDataStr, "ff");
            if (scanparam == null) {
                return false;
            }

            // 2308070112494E54424C45010000FFFEFF00
            String s = scanparam.get(0).toUpperCase();
            if (!s.substring(0, 4).equals("2308")) {
                return false;
            }

            // The name comes from an optional second entry. Failures here are caught locally, so a
            // bad name never rejects the broadcast.
            if(scanparam.size()>=2){
                try {
                    byte[] nameData = HexUtil.hexStringToBytes(scanparam.get(1));
                    // length without trailing 0xFF padding
                    int index = 0;
                    // This scans backwards for the last byte that isn't 0xFF padding, and index
                    // ends one past it. For 0A 09 41 42 FF FF, index is 4.
                    for (int i = nameData.length; i > 0; i--) {
                        if (nameData[i - 1] != (byte) 0xFF) {
                            index = i;
                            break;
                        }
                    }

                    byte[] nameBytes = BytesUtil.TrimEnd(BytesUtil.CloneRange(nameData, 2, index - 2));
                    if (nameBytes != null) {
                        Name = new String(nameBytes);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "fromBroadcast: "+ scanparam.get(1));
                }
            }

            this.HardwareType = s.substring(4, 6); // 07
            this.Version = s.substring(6, 10).substring(1, 2) + "." + s.substring(6, 10).substring(2, 4); //0112
            // two ASCII characters followed by ten hex digits
            this.ID = new String(HexUtil.hexStringToBytes(s.substring(12, 16))) + s.substring(16, 26);
            // Voltage comes from chars 26–28. For example, 00 gives 2.0 V and 64 gives (100 + 200)
            // * 10 / 1000 = 3.0 V.
            this.Voltage = (Integer.parseInt(s.substring(26, 28), 16) + 200) * 10 / 1000.0;  // (raw + 200) * 10 mV, e.g. F3 -> 4.43V

            // The status byte is read as a binary string. Characters 2–3 give the lock level, 4
            // the USB flag, 5 the data-full flag and 6–7 the record state. For example, "00100110"
            // gives lock 2, no USB, not full, and state 2 (Recording).
            String status = HexUtil.formatBinaryString(s.substring(28, 30));
            Locklevel = Integer.parseInt(status.substring(2, 4), 2);
            USBPlugIn = Integer.parseInt(status.substring(4, 5), 2) == 1;
            DataFull = Integer.parseInt(status.substring(5, 6), 2) == 1;

            int recordStatus = Integer.parseInt(status.substring(6, 8), 2);
            // A state value of 0 falls through to Initialize.
            if (recordStatus == 1) {
                RecordStatus = DeviceRecordType.Delay;
            } else if (recordStatus == 2) {
                RecordStatus = DeviceRecordType.Recording;
            } else if (recordStatus == 3) {
                RecordStatus = DeviceRecordType.Stop;
            } else {
                RecordStatus = DeviceRecordType.Initialize;
            }

            String alarmByte = HexUtil.formatBinaryString(s.substring(30, 32));
            // Only the first alarm slot is updated, from the low two bits, and slot 1 keeps its
            // initial -1.
            AlarmStatus[0] = Integer.parseInt(alarmByte.substring(6, 8), 2);

            String sensorenable = HexUtil.formatBinaryString(s.substring(32, 34));
            // Bits "11" mark the sensor disabled and leave the unit unchanged. "01" selects
            // Fahrenheit, and "00" or "10" select Celsius.
            if (sensorenable.substring(6, 8).equals("11")) {
                SensorEnable = false;
            } else {
                SensorEnable = true;
                if (sensorenable.substring(6, 8).equals("01")) {
                    TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    TemperatureUnitTypeID = TemperatureUnitType.C;
                }
            }

            if (SensorEnable) {
                // The 16-bit value puts the byte at chars 36–38 first (high) and the one at 34–36
                // second (low). The top bit is the sign and the other 15 bits are tenths of a
                // degree. For example, low 2C with high 01 gives 0x012C = 300, so 30.0. With high
                // 81 it gives -30.0.
                String b = HexUtil.formatBinaryString(s.substring(36, 38)) + HexUtil.formatBinaryString(s.substring(34, 36));
                // A high byte of FE skips the update, leaving Temperature at its previous value or
                // the -1000 start value.
                if (!s.substring(36, 38).equals("FE")) {
                    if (b.substring(0, 1).equals("1")) {
                        Temperature = Integer.parseInt("0" + b.substring(1), 2) / 10.0 * -1D;
                    } else {
                        Temperature = Integer.parseInt("0" + b.substring(1), 2) / 10.0;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }

        return true;
    }

    public double getVoltage() {
        return this.Voltage;
    }


    public int getLocklevel() {
        return this.Locklevel;
    }

    public boolean getUSBPlugIn() {
        return this.USBPlugIn;
    }

    public boolean getDataFull() {
        return this.DataFull;
    }

    public DeviceRecordType getRecordStatus() {
        return this.RecordStatus;
    }

    public int[] getAlarmStatus() {
        return this.AlarmStatus;
    }

    public boolean getSensorEnable() {
        return this.SensorEnable;
    }

    public TemperatureUnitType getTemperatureUnitTypeID() {
        return this.TemperatureUnitTypeID;
    }

    public double getTemperature() {
        return this.Temperature;
    }

    public double[] getTemperatureRange() {
        return this.TemperatureRange;
    }

    public double getHumidity() {
        // Anything outside 0–100 is reported as the -1000 sentinel.
        if(this.Humidity < 0 || this.Humidity > 100) return -1000;
        else return this.Humidity;
    }

}
