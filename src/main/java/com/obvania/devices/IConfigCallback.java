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
     * @param time      Time
     */
    void onGetDateTime(boolean isSuccess, int zone, boolean enabled, int offset, long time);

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
     * @param interval  Beacon Inverval
     */
    void onGetBroadcastSetting(boolean isSuccess, long interval, int rssi, int temperature);

    /**
     * The Callback of the setting of device logging setting
     *
     * @param isSuccess Setting State
     */
    void onSetLogSetting(boolean isSuccess);

    /**
     * The Callback of the getting of device logging setting
     *
     * @param isSuccess           Request State
     * @param startTime           Logging beign timestamp second
     * @param loggingInveval      Logging Inveval
     * @param havetemperatureUnit There is Temperature Unit
     * @param tempUnit            Temperature Unit
     * @param isOverWriter        Data is overwrite
     * @param isStartLogging      Is Start Logging
     * @param loggingMode         LoggingModel
     * @param loggingCount        Logging Data Count
     */
    void onGetLogSetting(boolean isSuccess, long startTime, long loggingInveval, boolean havetemperatureUnit, boolean tempUnit, int isOverWriter, boolean isStartLogging, int loggingMode, long loggingCount);

    /**
     * The Callback of the setting of device pdf setting
     *
     * @param isSuccess Setting State
     */
    void onSetPDFSetting(boolean isSuccess);

    /**
     * The Callback of the getting of pdf company settings
     *
     * @param isSuccess      Request State
     * @param company        Compnay Name
     * @param isPDFDownable  Is Allow Download PDF
     * @param companyAddress Company Address
     */
    void onGetPDFSetting(boolean isSuccess, String company, boolean isPDFDownable, String companyAddress);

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
     * @param highAlarms     High Alarm List
     * @param lowAlarms      Low Alarm List
     */
    void onGetAlarm(boolean isSuccess, List<AlarmSetting> highAlarms,
                    List<AlarmSetting> lowAlarms);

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
