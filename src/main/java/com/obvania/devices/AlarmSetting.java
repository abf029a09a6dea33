/*
 * Holds one alarm band as public fields: whether the low and high limits are enabled, the limit
 * values, and an alarm type and a delay for each side. The getters only return the fields, and the
 * no-argument form leaves both limits disabled at 0.
 */
package com.obvania.devices;

/**
 * Low and high alarm limits with their alarm types and delay times.
 */
public class AlarmSetting {
    public boolean L_Enable = false;
    public double L = 0;
    public boolean H_Enable = false;
    public double H = 0;
    public int L_AlarmType = 0;
    public long L_DelayTime = 0;
    public int H_AlarmType = 0;
    public long H_DelayTime = 0;

    public AlarmSetting() {
    }

    /**
     * Arguments follow the field order: low enable, low, high enable, high, then low type and
     * delay, then high type and delay.
     */
    public AlarmSetting(boolean lEnable, double l, boolean hEnable, double h, int lAlarmType, long lDelayTime, int hAlarmType, long hDelayTime) {
        L_Enable = lEnable;
        L = l;
        H_Enable = hEnable;
        H = h;
        L_AlarmType = lAlarmType;
        L_DelayTime = lDelayTime;
        H_AlarmType = hAlarmType;
        H_DelayTime = hDelayTime;
    }

    public boolean getL_Enable() {
        return L_Enable;
    }

    public double getL() {
        return L;
    }

    public boolean getH_Enable() {
        return H_Enable;
    }

    public double getH() {
        return H;
    }

    public int getL_AlarmType() {
        return L_AlarmType;
    }

    public long getL_DelayTime() {
        return L_DelayTime;
    }

    public int getH_AlarmType() {
        return H_AlarmType;
    }

    public long getH_DelayTime() {
        return H_DelayTime;
    }
}
