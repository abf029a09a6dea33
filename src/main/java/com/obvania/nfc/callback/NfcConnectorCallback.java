/*
 * Abstract listener for connection start, success, failure with its cause, and disconnect.
 */
package com.obvania.nfc.callback;

/**
 * Nfc 连接回调
 */
public abstract class NfcConnectorCallback {
    public abstract void onStartConnect();

    public abstract void onConnectSuccess();

    public abstract void onConnectFail(Exception exception);

    public abstract void onDisConnected();
}
