package com.obvania.nfc.utils;

public class HexUtil {

	/**
	 * Formats bytes as lowercase hex, with a space between bytes when addSpace is set; null gives
	 * null.
	 */
	public static String formatHexString(byte[] data, boolean addSpace) {
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (addSpace && i > 0)
				sb.append(' ');
			// The & 0xFF keeps negative bytes to two digits: (byte) -1 gives "ff". An empty array
			// gives "".
			sb.append(String.format("%02x", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
