/*
 * Stand-in for the BLE library's manager (the library is outside code that no registry serves):
 * connects to the simulated loggers (BlePeripheral) by MAC and reads, writes and subscribes to
 * their characteristics. Failures come as a real stack gives them: an unknown MAC, a peripheral
 * that isn't connected, a characteristic it doesn't have or can't read. Callbacks arrive on the
 * main looper.
 */
package com.obvania.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    /**
     * Bytes a single write carries.
     */
    private static final int SPLIT_WRITE_NUM = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BlePeripheral connected(BleDevice device) {
        BlePeripheral peripheral = device == null ? null : BlePeripheral.find(device.getMac());
        return peripheral != null && peripheral.connection != null ? peripheral : null;
    }

    public void connect(final String mac, final BleGattCallback callback) {
        callback.onStartConnect();
        final BlePeripheral peripheral = BlePeripheral.find(mac);
        post(new Runnable() {
            @Override
            public void run() {
                if (peripheral == null) {
                    callback.onConnectFail(new BleDevice(mac, null, 0, null), new BleException("Device not found: " + mac));
                    return;
                }
                peripheral.connection = callback;
                callback.onConnectSuccess(peripheral.getDevice(), null, 0);
            }
        });
    }

    public void disconnect(final BleDevice device) {
        final BlePeripheral peripheral = connected(device);
        if (peripheral == null)
            return;
        final BleGattCallback callback = peripheral.connection;
        peripheral.connection = null;
        peripheral.clearSubscribers();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onDisConnected(true, device, null, 0);
            }
        });
    }

    public boolean isConnected(BleDevice device) {
        return connected(device) != null;
    }

    public int getSplitWriteNum() {
        return SPLIT_WRITE_NUM;
    }

    /**
     * Android's BluetoothGatt.requestConnectionPriority asks the stack for that priority; this
     * stub ignores connectionPriority and only reports whether the logger is connected.
     */
    public boolean requestConnectionPriority(BleDevice device, int connectionPriority) {
        return isConnected(device);
    }

    /**
     * timeout is the time the caller allows in milliseconds; the simulated logger answers at once.
     */
    public void read(BleDevice device, String service, String characteristic, int timeout, final BleReadCallback callback) {
        BlePeripheral peripheral = connected(device);
        final BleException failure;
        final byte[] value;
        if (peripheral == null) {
            failure = new BleException("Device is not connected");
            value = null;
        } else {
            value = peripheral.read(service, characteristic);
            failure = value == null ? new BleException("Characteristic can't be read: " + characteristic) : null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (failure != null)
                    callback.onReadFailure(failure);
                else
                    callback.onReadSuccess(value.clone());
            }
        });
    }

    public void write(BleDevice device, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        write(device, service, characteristic, data, 0, callback);
    }

    /**
     * timeout is the time the caller allows in milliseconds; the simulated logger answers at once.
     */
    public void write(BleDevice device, String service, String characteristic, final byte[] data, int timeout, final BleWriteCallback callback) {
        BlePeripheral peripheral = connected(device);
        final BleException failure;
        if (peripheral == null)
            failure = new BleException("Device is not connected");
        else if (data == null || !peripheral.has(service, characteristic))
            failure = new BleException("Characteristic can't be written: " + characteristic);
        else
            failure = null;
        if (failure == null)
            peripheral.recordWrite(service, characteristic, data);
        post(new Runnable() {
            @Override
            public void run() {
                if (failure != null)
                    callback.onWriteFailure(failure);
                else
                    callback.onWriteSuccess(1, 1, data);
            }
        });
    }

    public void notify(BleDevice device, String service, String characteristic, final BleNotifyCallback callback) {
        final BlePeripheral peripheral = connected(device);
        final boolean ok = peripheral != null && peripheral.has(service, characteristic);
        if (ok)
            peripheral.subscribe(service, characteristic, callback);
        post(new Runnable() {
            @Override
            public void run() {
                if (ok)
                    callback.onNotifySuccess();
                else
                    callback.onNotifyFailure(new BleException("Characteristic can't notify: " + characteristic));
            }
        });
    }

    public boolean stopNotify(BleDevice device, String service, String characteristic) {
        BlePeripheral peripheral = connected(device);
        if (peripheral == null)
            return false;
        peripheral.subscribe(service, characteristic, null);
        return true;
    }
}
