/*
 * NFC02 data manager that implements only Initialize: it checks that the NFC device and the
 * callback are non-null and stores them in the base-class fields. Each other DataManagerBase
 * operation is an empty body, so logging, marking and transfer calls do nothing and never reach
 * the callback.
 */
package com.obvania.devices.nfc02;

import android.os.Handler;
import android.os.Looper;

import com.obvania.devices.DataManagerBase;
import com.obvania.devices.IDataCallback;
import com.obvania.nfc.data.NfcDevice;

public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";

    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void Initialize(Object nfcDevice, IDataCallback deviceDataCallback) {
        // Both null checks come before any assignment, and the cast comes before either field is
        // set. A bad argument therefore leaves the previous state intact.
        if (nfcDevice == null) {
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        }

        if (deviceDataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        _NfcDevice = (NfcDevice) nfcDevice;
        _DataCallback = deviceDataCallback;
    }

    /**
     * All remaining overrides are empty bodies, so they neither talk to the device nor call the
     * callback.
     */
    @Override
    public void Notify() {

    }

    @Override
    public void Unlock(String password) {

    }

    @Override
    public void GetLogStatus() {

    }

    @Override
    public void SetConfig(long beginTime, long endTime) {

    }

    @Override
    public void GetAlarm() {

    }

    @Override
    public void GetMark() {

    }

    @Override
    public void ClearFlash() {

    }

    @Override
    public void RequestDataInfo() {

    }

    @Override
    public void Receive(boolean isOpen) {

    }

    @Override
    public void SetPassword(int passwordLevel, String password) {

    }

    @Override
    public void SetFligthMode() {

    }

    @Override
    public void SetStart() {

    }

    @Override
    public void SetStop() {

    }

    @Override
    public void SetMark() {

    }
}
