/*
 * NFC02 configuration manager whose only working step is Initialize, which checks for and stores
 * the NFC device and the callback in the base-class fields. Every other operation of the
 * ConfigManagerBase contract has an empty body here. Calling one of them sends nothing to the
 * device and never invokes the stored callback.
 */
package com.obvania.devices.nfc02;

import android.os.Handler;
import android.os.Looper;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.nfc.data.NfcDevice;

import java.util.List;

public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";

    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    public String ID = null;

    @Override
    public void Initialize(Object nfcDevice, IConfigCallback deviceConfigCallback) {
        // Both checks run before anything is assigned, so a null argument leaves any earlier
        // device and callback in place.
        if (nfcDevice == null) {
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        }

        if (deviceConfigCallback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        // The cast runs before either assignment. A non-NfcDevice argument throws
        // ClassCastException and leaves both fields unchanged.
        _NfcDevice = (NfcDevice) nfcDevice;
        _ConfigCallback = deviceConfigCallback;
    }

    /**
     * From here down, each override is empty, so its arguments, such as the alarm lists or the
     * password, are discarded.
     */
    @Override
    public void Notify() {

    }

    @Override
    public void Unlock(String password) {

    }

    @Override
    public void GetDeviceInfo() {

    }

    @Override
    public void SetPassword(int passwordLevel, String password) {

    }

    @Override
    public void SetDeviceName(String name) {

    }

    @Override
    public void SetDateTime(int timezone, boolean isDst, int format, long utc) {

    }

    @Override
    public void GetDateTime() {

    }

    @Override
    public void SetBroadcastSetting(long writeBroadcastInterval, int writeTxPower, int writeTxRate) {

    }

    @Override
    public void GetBroadcastSetting() {

    }

    @Override
    public void SetLogSetting(long sampleInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int coverageUnit, boolean disableStopButton, int triggerStatus, long triggerValue) {

    }

    @Override
    public void GetLogSetting() {

    }

    @Override
    public void SetPDFSetting(String language, boolean showDataList, String description) {

    }

    @Override
    public void GetPDFSetting() {

    }

    @Override
    public void SetAlarm(List<AlarmSetting> temperatureAlarmList, List<AlarmSetting> humidityAlarmList) {

    }

    @Override
    public void GetAlarm() {

    }

    @Override
    public void StartDfu() {

    }

    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {

    }
}
