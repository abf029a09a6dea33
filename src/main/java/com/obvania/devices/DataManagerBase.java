package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.nfc.data.NfcDevice;

/**
 * Base of every model's DataManager: the device it talks to, the callback it reports to and the
 * logging and download operations each model implements.
 */
public abstract class DataManagerBase {
    protected BleDevice _BleDevice = null;
    protected NfcDevice _NfcDevice = null;
    protected IDataCallback _DataCallback = null;

    /**
     * The same Object parameter as the config managers; results come back through dataCallback.
     */
    public abstract void Initialize(Object device, IDataCallback dataCallback);

    public abstract void Notify();

    public abstract void Unlock(String password);

    public abstract void GetLogStatus();

    public abstract void SetConfig(long beginTime, long endTime);

    public abstract void GetAlarm();

    public abstract void GetMark();

    public abstract void ClearFlash();

    public abstract void RequestDataInfo();

    /**
     * Receive(true) starts a transfer and Receive(false) ends it. With no records received,
     * BleJobsTest sees onData(null).
     */
    public abstract void Receive(boolean isOpen);

    public abstract void SetPassword(int level, String password);

    public abstract void SetFligthMode();

    public abstract void SetStart();

    public abstract void SetStop();

    public abstract void SetMark();
}
