package com.obvania.devices;

/**
 * Logger models that BaseDevice recognises; the README lists the advertisement code of each.
 */
public enum DeviceType {
    /**
     * All but NFC01 have an advertisement code in BaseDevice.TYPES; NFC01 comes from
     * fromNfcBroadcast.
     */
    BT03,
    BT04,
    BT04B,
    BT05,
    BT05B,
    BT06,
    BT07,
    NFC01,
    TempU02B,
    TempU06L60,
    TempU06L80,
    TempU06L100,
    TempU06L200
}
