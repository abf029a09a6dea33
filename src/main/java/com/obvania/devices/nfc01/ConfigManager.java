/*
 * Holds the NFC device and callback for configuration, but every configuration operation is an
 * empty override. Initialize is therefore the only method with an effect, and no call here
 * contacts the device or invokes the callback.
 */
package com.obvania.devices.nfc01;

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
    public void Initialize(Object nfcDevice, IConfigCallback callback) {
        //1. 参数有效性判断
        if (nfcDevice == null)
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        if (callback == null)
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        // Both fields are stored only after both null checks pass. A non-NfcDevice argument throws
        // ClassCastException at this cast before either field is set.
        _NfcDevice = (NfcDevice) nfcDevice;
        _ConfigCallback = callback;
    }

    /**
     * Callers waiting on a result from this or any later operation get no reply, because none of
     * them calls _ConfigCallback.
     */
    @Override
    public void Notify() {

    }

    @Override
    public void Unlock(String Password) {

    }

    @Override
    public void GetDeviceInfo() {

    }

    @Override
    public void SetPassword(int level, String newPassword) {

    }

    @Override
    public void SetDeviceName(String name) {

    }

    @Override
    public void SetDateTime(int timezone, boolean dst,int format,long timestamp) {

    }

    @Override
    public void GetDateTime() {

    }


    @Override
    public void SetBroadcastSetting(long beaconInterval, int transmitPower, int transmitRate) {

    }

    @Override
    public void GetBroadcastSetting() {

    }

    @Override
    public void SetLogSetting(long interval, long delaySeconds, boolean autoStart, boolean autoLoop, int LogUnit, boolean stopButton, int startMode, long timeStamp) {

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
    public void SetAlarm(List<AlarmSetting> TempAlarmList, List<AlarmSetting> RhAlarmList) {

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
