package com.obvania.devices;

import java.util.List;

/**
 * Config Data Callback
 */
public interface IConfigCallback {
    /**
     * On Notify Handler Callback
     *
     * @param isSuccess Notify state
     */
    void onNotify(boolean isSuccess);

    /**
     * The Callback of the getting of device information
     *
     * @param isSuccess Request State
     */
    void onDeviceInfo(boolean isSuccess, String name, String model, String hardwareVersion, String firmwareVersion, int battery);

    /**
     * Unlock Device Callback
     *
     * @param isSuccess  Unlock State
     * @param isProtoVer Protocal Type
     */
    void onUnlock(boolean isSuccess, boolean isProtoVer);

    /**
     * The Callback of the initialization of the password
     *
     * @param isSuccess Password Set State
     */
    void onSetPassword(boolean isSuccess);

    /**
     * The Callback of the setting of device name
     *
     * @param isSuccess Setting State
     */
    void onSetDeviceName(boolean isSuccess);

    /**
     * The Callback of the setting of device datetime
     *
     * @param isSuccess Setting State
     */
    void onSetDateTime(boolean isSuccess);

    /**
     * The Callback of the getting of device datetime
     *
     * @param isSuccess Request State
     * @param timestamp Time
     */
    void onGetDateTime(boolean isSuccess, int timezone, boolean dst, int format, long timestamp);

    /**
     * The Callback of the setting of device broadcast setting
     *
     * @param isSuccess Setting State
     */
    void onSetBroadcastSetting(boolean isSuccess);

    /**
     * The Callback of the getting of device broadcast setting
     *
     * @param isSuccess Request State
     * @param broadcastInterval Beacon Interval
     */
    void onGetBroadcastSetting(boolean isSuccess, long broadcastInterval, int transmitPower, int transmitRate);

    /**
     * The Callback of the setting of device logging setting
     *
     * @param isSuccess Setting State
     */
    void onSetLogSetting(boolean isSuccess);

    /**
     * The Callback of the getting of device logging setting
     *
     * @param isSuccess    Request State
     * @param logInterval  Logging Interval
     * @param startDelay   Logging Start Delay
     * @param repeatStart  Is Repeat Start
     * @param fullCoverage Data is overwritten when full
     * @param unit         Temperature Unit
     * @param stopButton   Stop Button
     * @param startMode    Start Mode
     * @param startTime    Logging begin timestamp
     */
    void onGetLogSetting(boolean isSuccess, long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean stopButton, int startMode, long startTime);

    /**
     * The Callback of the setting of device pdf setting
     *
     * @param isSuccess Setting State
     */
    void onSetPDFSetting(boolean isSuccess);

    /**
     * The Callback of the getting of pdf company settings
     *
     * @param isSuccess    Request State
     * @param language     PDF Language
     * @param showDataList Is Data List Shown in PDF
     * @param description  PDF Description
     */
    void onGetPDFSetting(boolean isSuccess, String language, boolean showDataList, String description);

    /**
     * The Callback of the setting of device alarms
     *
     * @param isSuccess Setting State
     */
    void onSetAlarm(boolean isSuccess);

    /**
     * The Callback of the getting of device alarms
     *
     * @param isSuccess      Request State
     * @param tempAlarms     Temperature Alarm List
     * @param rhAlarms       Humidity Alarm List
     */
    void onGetAlarm(boolean isSuccess, List<AlarmSetting> tempAlarms,
                    List<AlarmSetting> rhAlarms);

    /**
     * The Callback of the starting of device dfu service
     *
     * @param isSuccess Setting State
     */
    void onStartDfu(boolean isSuccess);

    /**
     * The Callback of save changed
     *
     * @param isSuccess Setting State
     */
    void onSetSaveChanged(boolean isSuccess);
}
