/*
 * Stand-in for the logger itself, a device: a plain simulated BLE peripheral behind the BleManager
 * stand-in. It has a MAC, a name, an RSSI and its advertisement bytes, the characteristics that
 * whoever plays the logger declares (with the value a read returns), a record of every write and a
 * way to push a notification to the subscriber. It computes nothing on the logger's behalf.
 */
package com.obvania.bluetooth;

import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.data.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlePeripheral {
    private static final Map<String, BlePeripheral> IN_RANGE = new HashMap<String, BlePeripheral>();

    private final BleDevice device;
    private final Map<String, byte[]> values = new HashMap<String, byte[]>();
    private final Map<String, List<byte[]>> writes = new HashMap<String, List<byte[]>>();
    private final Map<String, BleNotifyCallback> subscribers = new HashMap<String, BleNotifyCallback>();
    BleGattCallback connection = null;

    /**
     * A new peripheral is in range at once and replaces any earlier one with the same MAC.
     */
    public BlePeripheral(String mac, String name, int rssi, byte[] scanRecord) {
        device = new BleDevice(mac, name, rssi, scanRecord);
        synchronized (IN_RANGE) {
            IN_RANGE.put(mac.toUpperCase(), this);
        }
    }

    static BlePeripheral find(String mac) {
        synchronized (IN_RANGE) {
            return mac == null ? null : IN_RANGE.get(mac.toUpperCase());
        }
    }

    private static String key(String service, String characteristic) {
        return (service + "/" + characteristic).toUpperCase();
    }

    /**
     * What a scan reports of this peripheral.
     */
    public BleDevice getDevice() {
        return device;
    }

    /**
     * Declares a characteristic; value is what a read returns, null for one that can't be read.
     */
    public synchronized void setValue(String service, String characteristic, byte[] value) {
        values.put(key(service, characteristic), value);
    }

    /**
     * Every value written to the characteristic, oldest first.
     */
    public synchronized List<byte[]> getWrites(String service, String characteristic) {
        List<byte[]> list = writes.get(key(service, characteristic));
        return list == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(list);
    }

    /**
     * Pushes a notification to the subscriber of the characteristic; false when none listens.
     */
    public boolean notify(String service, String characteristic, final byte[] data) {
        final BleNotifyCallback subscriber;
        synchronized (this) {
            subscriber = subscribers.get(key(service, characteristic));
        }
        if (subscriber == null)
            return false;
        BleManager.post(new Runnable() {
            @Override
            public void run() {
                subscriber.onCharacteristicChanged(data);
            }
        });
        return true;
    }

    synchronized boolean has(String service, String characteristic) {
        return values.containsKey(key(service, characteristic));
    }

    synchronized byte[] read(String service, String characteristic) {
        return values.get(key(service, characteristic));
    }

    synchronized void recordWrite(String service, String characteristic, byte[] data) {
        String k = key(service, characteristic);
        if (!writes.containsKey(k))
            writes.put(k, new ArrayList<byte[]>());
        writes.get(k).add(data.clone());
    }

    synchronized void subscribe(String service, String characteristic, BleNotifyCallback callback) {
        if (callback == null)
            subscribers.remove(key(service, characteristic));
        else
            subscribers.put(key(service, characteristic), callback);
    }

    synchronized void clearSubscribers() {
        subscribers.clear();
    }
}
