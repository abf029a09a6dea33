/*
 * Stand-in for the BLE library's notification callback (the library is outside code that no
 * registry serves).
 */
package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
