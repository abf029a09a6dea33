/*
 * Stand-in for the BLE library's scanned device (the library is outside code that no registry
 * serves): what a scan reports of a logger, its MAC, name, RSSI and advertisement bytes.
 */
package com.obvania.bluetooth.data;

public class BleDevice {
    private final String mac;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(String mac, String name, int rssi, byte[] scanRecord) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
