/*
 * Stand-in for the BLE library's connection callback (the library is outside code that no
 * registry serves).
 */
package com.obvania.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;

public abstract class BleGattCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
