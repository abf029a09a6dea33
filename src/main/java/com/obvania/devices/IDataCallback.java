package com.obvania.devices;

import java.util.List;

/**
 * Bind Data Callback
 */
public interface IDataCallback {
    /**
     * On Notify Handler Callback
     *
     * @param isSuccess Notify state
     */
    void onNotify(boolean isSuccess);
    /**
     * Unlock Device Callback
     *
     * @param isSuccess  Unlock State
     * @param isProtoVer Protocal Type
     */
    void onUnlock(boolean isSuccess, boolean isProtoVer);

    /**
     * The Callback of the getting of device logging status
     *
     * @param isSuccess Request State
     * @param status    DeviceRecordType
     */
    void onGetLogStatus(boolean isSuccess, DeviceRecordType status);

    /**
     * The Callback of the setting of device config
     *
     * @param isSuccess Setting State
     */
    void onSetConfig(boolean isSuccess);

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
     * Reports whether reading marks succeeded, with the mark values read.
     */
    void onGetMark(boolean isSuccess, List<Integer> marks);

    /**
     * The Callback of the getting of device data info
     *
     * @param isSuccess Request State
     * @param infos     Data Info
     */
    void onRequestDataInfo(boolean isSuccess, String[] infos);

    /**
     * The Callback of data
     *
     * @param isSuccess Request State
     * @param isLast    is last packet
     */
    void onReceive(boolean isSuccess, boolean isLast);

    /**
     * Reports data transfer progress as a percentage.
     */
    void onProgress(int percent);

    /**
     * Delivers a batch of parsed logging records.
     */
    void onData(List<LoggingData> datas);

    /**
     * Init Password
     *
     * @param isSuccess Setting State
     */
    void onPassword(boolean isSuccess);

    /**
     * Into flight mode
     *
     * @param isSuccess Setting State
     */
    void onFligthMode(boolean isSuccess);

    /**
     * Reports whether starting logging succeeded.
     */
    void onStart(boolean isSuccess);

    /**
     * Reports whether stopping logging succeeded.
     */
    void onStop(boolean isSuccess);

    /**
     * Reports whether writing a mark succeeded.
     */
    void onMark(boolean isSuccess);

    /**
     * Reports whether clearing the flash succeeded.
     */
    void onClearFlash(boolean isSuccess);
}
