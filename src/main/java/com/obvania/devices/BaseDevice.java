package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.nfc.core.NfcType;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every Device: recognises the model from a BLE advertisement or an NFC tag and holds the
 * fields the models fill.
 */
public class BaseDevice {
    /**
     * Model codes. A manufacturer record (AD type ff) is keyed by its prefix 23FF or 2308 and its
     * one-byte hardware type (hex characters 0..6); a service-data record (AD type 16) by its
     * two-byte hardware type (hex characters 6..10).
     */
    private static final Map<String, DeviceType> TYPES = new HashMap<String, DeviceType>();

    static {
        TYPES.put("23FF03", DeviceType.BT03);
        TYPES.put("23FF06", DeviceType.BT06);
        TYPES.put("23FF07", DeviceType.TempU02B);
        TYPES.put("23FF0B", DeviceType.BT07);
        TYPES.put("230807", DeviceType.TempU06L60);
        TYPES.put("230808", DeviceType.TempU06L80);
        TYPES.put("230809", DeviceType.TempU06L100);
        TYPES.put("23080A", DeviceType.TempU06L200);
        TYPES.put("0004", DeviceType.BT04);
        TYPES.put("0104", DeviceType.BT04B);
        TYPES.put("0005", DeviceType.BT05);
        TYPES.put("0105", DeviceType.BT05B);
    }

    protected String Name = "";
    protected String HardwareType = "";
    /**
     * This class never sets Version, and for BLE it leaves ID to subclasses.
     */
    protected String Version = "";
    protected String ID = "";
    protected int Rssi = 0;
    private DeviceType _DeviceType = null;

    /**
     * Recognises the model from the advertisement; false when the record names no known model.
     */
    public boolean fromBroadcast(BleDevice device) {
        // Cleared first, so a failed call leaves getDeviceType() null. Name, HardwareType and Rssi
        // keep what an earlier success set.
        _DeviceType = null;
        if (device == null || device.getScanRecord() == null)
            return false;

        // Upper case because the TYPES keys are. Only the first record of each AD type is looked
        // at.
        String hex = HexUtil.formatHexString(device.getScanRecord()).toUpperCase();
        List<String> ff = BroadcastPacketsUtil.GetScanParam(hex, "ff");
        List<String> sd = BroadcastPacketsUtil.GetScanParam(hex, "16");
        // The manufacturer record is tried first, so an advertisement carrying both kinds takes
        // the ff match. The key 23FF03 gives BT03 with HardwareType "03".
        if (ff != null && ff.get(0).length() >= 6 && TYPES.containsKey(ff.get(0).substring(0, 6))) {
            _DeviceType = TYPES.get(ff.get(0).substring(0, 6));
            HardwareType = ff.get(0).substring(4, 6);
        } else if (sd != null && sd.get(0).length() >= 10 && TYPES.containsKey(sd.get(0).substring(6, 10))) {
            _DeviceType = TYPES.get(sd.get(0).substring(6, 10));
            HardwareType = sd.get(0).substring(6, 10);
        } else {
            return false;
        }

        Name = device.getName() != null ? device.getName() : "";
        Rssi = device.getRssi();
        return true;
    }

    /**
     * An NfcA or NfcV tag is an NFC01; its UID becomes the ID.
     */
    public boolean fromNfcBroadcast(NfcDevice nfcDevice) {
        // Any tag exposing NfcA or NfcV counts as an NFC01; nothing else on the tag is checked.
        _DeviceType = null;
        if (nfcDevice == null || nfcDevice.getTagType() == null)
            return false;

        List<NfcType> types = nfcDevice.getTagType();
        if (!types.contains(NfcType.NfcA) && !types.contains(NfcType.NfcV))
            return false;

        _DeviceType = DeviceType.NFC01;
        ID = nfcDevice.getMac();
        return true;
    }

    public DeviceType getDeviceType() {
        return _DeviceType;
    }

    public String getName() {
        return Name;
    }

    public String getHardwareType() {
        return HardwareType;
    }

    public String getVersion() {
        return Version;
    }

    public String getID() {
        return ID;
    }

    public int getRssi() {
        return Rssi;
    }
}
