/*
 * Stand-in for the BLE library's read callback (the library is outside code that no registry
 * serves).
 */
package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
