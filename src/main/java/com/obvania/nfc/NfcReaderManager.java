/*
 * Serves as the single, process-wide entry point for NFC reading. It keeps the application context
 * and the default NFC adapter, and it lets scanning or connecting go ahead only when that adapter
 * exists and is enabled. init must run first; until then the adapter is null, so scan reports
 * onScanStarted(false) and connect reports onConnectFail. The work itself passes to the NfcScanner
 * and NfcConnector singletons.
 */
package com.obvania.nfc;

import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;

import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.callback.NfcScanCallback;
import com.obvania.nfc.core.NfcConnector;
import com.obvania.nfc.core.NfcScanner;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.utils.NfcLog;

public class NfcReaderManager {
    private Application context;
    private NfcAdapter nfcAdapter;

    public static NfcReaderManager getInstance() {
        return NfcReaderManagerHolder.sNfcReaderManager;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and class initialisation makes that creation thread-safe.
     */
    private static class NfcReaderManagerHolder {
        private static final NfcReaderManager sNfcReaderManager = new NfcReaderManager();
    }

    public void init(Application context) {
        // Only the first non-null context is kept, and later calls are ignored, so the adapter is
        // looked up once.
        if (this.context == null && context != null) {
            this.context = context;
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        }
    }
    public NfcAdapter GetNfcAdapter()
    {
        return nfcAdapter;
    }

    public boolean isNfcEnable() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public void scan(Activity activity, NfcScanCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("NfcScanCallback can not be Null!");
        if (!isNfcEnable()) {
            NfcLog.e("Nfc not enable!");
            callback.onScanStarted(false);
            return;
        }

        NfcScanner.getInstance().scan(nfcAdapter, activity, callback);
    }

    public void cancelScan(Activity activity) {
        // The stored adapter is passed even when it is null, and the scanner then does nothing.
        NfcScanner.getInstance().cancelScan(nfcAdapter, activity);
    }

    public void connect(NfcDevice nfcDevice, int register, String[] instructions, NfcConnectorCallback connectorCallback, NfcReadCallback readCallback) {
        // Both callbacks must be non-null, because failures and results are reported only through
        // them.
        if (connectorCallback == null || readCallback == null)
            throw new IllegalArgumentException("NfcScanCallback can not be Null!");

        if (!isNfcEnable()) {
            NfcLog.e("Nfc not enable!");
            connectorCallback.onConnectFail(new Exception("Nfc not enable!"));
            return;
        }

        NfcConnector.getInstance().connect(nfcDevice, register, instructions, connectorCallback, readCallback);
    }

}
