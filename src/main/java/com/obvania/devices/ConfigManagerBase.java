/*
 * Declares the configuration operations that each model's manager implements against either a BLE
 * or an NFC device. Every method returns void; the tests read results from the matching calls on
 * the IConfigCallback passed to Initialize.
 */
package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.nfc.data.NfcDevice;

import java.util.List;

/**
 * Base of every model's ConfigManager: the device it talks to, the callback it reports to and the
 * settings operations each model implements.
 */
public abstract class ConfigManagerBase {
    /**
     * Both device references start null; which of the two a subclass fills depends on the object
     * it receives in Initialize.
     */
    protected BleDevice _BleDevice = null;
    protected NfcDevice _NfcDevice = null;
    protected IConfigCallback _ConfigCallback = null;

    /**
     * Takes an Object so that the same entry point can receive a BleDevice or an NfcDevice. It
     * must run before the other operations, which use the stored device and callback.
     */
    public abstract void Initialize(Object device, IConfigCallback configCallback);

    public abstract void Notify();

    public abstract void Unlock(String password);

    public abstract void GetDeviceInfo();

    public abstract void SetPassword(int level, String password);

    public abstract void SetDeviceName(String name);

    /**
     * The BT04 test sends all zeros here and expects a 6-byte write.
     */
    public abstract void SetDateTime(int timezone, boolean dst, int format, long timestamp);

    public abstract void GetDateTime();

    public abstract void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate);

    public abstract void GetBroadcastSetting();

    public abstract void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean stopButton, int startMode, long startTime);

    public abstract void GetLogSetting();

    public abstract void SetPDFSetting(String language, boolean showDataList, String description);

    public abstract void GetPDFSetting();

    public abstract void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList);

    public abstract void GetAlarm();

    public abstract void StartDfu();

    /**
     * In the tests this still reports onSetSaveChanged after the link has been dropped.
     */
    public abstract void SetSaveChanged(Boolean isImmediatelyStart);
}
