/*
 * Stand-in for the BLE library's hex helpers (the library is outside code that no registry
 * serves): conversions between bytes, hex text and binary text.
 */
package com.obvania.bluetooth.utils;

public class HexUtil {

    /**
     * Lowercase hex, two characters a byte; null gives null.
     */
    public static String formatHexString(byte[] data) {
        if (data == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /**
     * Hex text of either case to bytes, two characters a byte; null gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null)
            return null;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return data;
    }

    /**
     * Eight binary digits a byte, most significant first: {0x0A} gives "00001010".
     */
    public static String formatBinaryString(byte[] data) {
        if (data == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String bits = Integer.toBinaryString(b & 0xFF);
            sb.append("00000000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    /**
     * Hex text to binary text: "0A" gives "00001010".
     */
    public static String formatBinaryString(String hex) {
        return formatBinaryString(hexStringToBytes(hex));
    }

    /**
     * Binary text to bytes, eight digits a byte: "00001010" gives {0x0A}.
     */
    public static byte[] binaryStringToBytes(String bits) {
        byte[] data = new byte[bits.length() / 8];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        return data;
    }
}
