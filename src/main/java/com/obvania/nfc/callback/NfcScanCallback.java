/*
 * Listener told whether scanning started and given each discovered device.
 */
package com.obvania.nfc.callback;

import com.obvania.nfc.data.NfcDevice;

/**
 * Nfc 扫描回调
 */
public interface NfcScanCallback {
    void onScanStarted(boolean enable);

    void onLeScan(NfcDevice nfcDevice);

}
