/*
 * Reports NFC tags as NfcDevice objects by turning on Android reader mode for an activity. scan
 * registers a reader callback limited to NFC-A and NFC-V tags, wraps each discovered tag in an
 * NfcDevice and passes it to the scan callback. It calls onScanStarted(true) as soon as reader
 * mode is requested, before any tag appears. cancelScan turns reader mode off for the same
 * activity, and it must get the same adapter and activity that scan used.
 */
package com.obvania.nfc.core;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.obvania.nfc.callback.NfcScanCallback;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.utils.NfcLog;

import java.util.Date;

/**
 * Nfc 扫描 器
 */
public class NfcScanner {
    public static NfcScanner getInstance() {
        return NfcScanner.NfcScannerHolder.sNfcScanner;
    }

    private static class NfcScannerHolder {
        private static final NfcScanner sNfcScanner = new NfcScanner();
    }

    /**
     * 扫描
     *
     * @param adapter  Nfc 适配器
     * @param activity
     * @param callback
     */
    public void scan(NfcAdapter adapter, Activity activity, NfcScanCallback callback) {
        NfcLog.d("scan:" + new Date().toString());

        Bundle options = new Bundle();
        // The value is the delay, in milliseconds, between checks that the tag is still in the
        // field.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

        adapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                try {
                    // The lock is the anonymous reader callback, so this scan handles tag
                    // discoveries one at a time.
                    synchronized (this) {
                        NfcDevice nfcDevice = new NfcDevice(tag);
                        NfcLog.d("onTagDiscovered:" + nfcDevice.getMac());
                        callback.onLeScan(nfcDevice);
                    }
                } catch (Exception ex) {
                    NfcLog.e("onTagDiscovered:" + ex.toString());
                }
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_V, options);

        callback.onScanStarted(true);
    }

    /**
     * 取消 扫描
     *
     * @param adapter
     * @param activity
     */
    public void cancelScan(NfcAdapter adapter, Activity activity) {
        NfcLog.d("cancelScan:" + new Date().toString());
        // A null adapter means there is nothing to disable, so the call only logs.
        if (adapter != null)
            adapter.disableReaderMode(activity);
    }

}
