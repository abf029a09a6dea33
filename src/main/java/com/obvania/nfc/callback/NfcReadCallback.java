/*
 * Abstract listener for read results as strings or a failure exception.
 */
package com.obvania.nfc.callback;

/**
 * Nfc 读取回调
 */
public abstract class NfcReadCallback {
    public abstract void onReadSuccess(String[] readInfo);

    public abstract void onReadFailure(Exception exception);
}
