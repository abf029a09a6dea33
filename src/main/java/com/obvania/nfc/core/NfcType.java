package com.obvania.nfc.core;

/**
 * Nfc 类型
 */
public enum NfcType {
    /**
     * Unknown covers tags that are neither NFC-A nor NFC-V.
     */
    Unknown,
    NfcA,
    NfcV
}
