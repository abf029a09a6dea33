/*
 * Builds an NFC01 device from an NFC broadcast and, once it is accepted, opens a connection
 * through the shared NfcReaderManager instance using the two callback objects held in fields. The
 * read callback later overwrites Rssi, temperature and voltage from the string values it receives.
 * Until a read succeeds, the fields keep the constructor's sentinel values. Connection events
 * reach empty handlers and have no effect.
 */
package com.obvania.devices.nfc01;

import android.util.Log;

import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.data.NfcDevice;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";
    private double Voltage;
    private double Temperature;

    private int[] AlarmStatus;

    public Device() {
        // Sentinels: -1000 for temperature, -1 for voltage, and {0, -1} for the alarm status,
        // which is never changed in this class.
        this.Temperature = -1000;
        this.Voltage = -1;
        this.AlarmStatus = new int[]{0, -1};
    }


    @Override
    public boolean fromNfcBroadcast(NfcDevice nfcDevice) {
        try {
            //載入基礎資訊
            if (!super.fromNfcBroadcast(nfcDevice)) {
                return false;
            }

            if (this.getDeviceType() != DeviceType.NFC01) {
                return false;
            }

            // The connection is requested only after base parsing and the NFC01 type check both
            // pass. An exception thrown by connect is caught below and makes the method return
            // false.
            NfcReaderManager.getInstance().connect(nfcDevice, 0, null, nfcConnectorCallback, nfcReadCallback);
        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }

        return true;
    }

    // (Connector) 連線管理員
    protected NfcConnectorCallback nfcConnectorCallback = new NfcConnectorCallback() {
        // Every connection event (start, fail, success, disconnect) is ignored here.
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(Exception ex) {
        }

        @Override
        public void onConnectSuccess() {
        }


        @Override
        public void onDisConnected() {
        }
    };

    // (Data) 讀取管理員
    protected NfcReadCallback nfcReadCallback = new NfcReadCallback() {
        @Override
        public void onReadSuccess(String[] values) {
            // Values are positional: index 0 is Rssi, 1 is temperature and 2 is voltage, and a
            // shorter array leaves the later fields unchanged. A parse failure stops at that
            // index, so {"-60", "abc", "3.1"} sets Rssi to -60 but leaves temperature and voltage
            // at their old values.
            try {
                if (values != null) {
                    if (values.length > 0) {
                        Rssi = Integer.parseInt(values[0]);
                    }

                    if (values.length > 1) {
                        Temperature = Double.parseDouble(values[1]);
                    }

                    if (values.length > 2) {
                        Voltage = Double.parseDouble(values[2]);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onTransceive => " + ex.toString());
            }
        }

        @Override
        public void onReadFailure(Exception ex) {
        }
    };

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
