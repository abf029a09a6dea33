/*
 * Masks signed values down to unsigned widths, and converts between an int and two bytes with the
 * low byte first.
 */
package com.obvania.utils;

import com.obvania.bluetooth.utils.HexUtil;

public class TypeConvertUtil {

	/**
	 * 获取无符号的8位字节
	 * @param value
	 * @return
	 */
	public static int GetUint8(int value) {
		return value & 0xFF;
	}

	/**
	 * 获取无符号的值
	 * @param value
	 * @return
	 */
	public static int GetUint16(int value) {
		return value & 0xFFFF;
	}

	/**
	 * 获取无符号的32位字节,去掉4字节的前1位符号位
	 * @param value
	 * @return
	 */
	public static long GetUint32(long value) {
		return value & 0xFFFFFFFFL;
	}
	
	/**
	 * 2字节
	 * @param value
	 * @return
	 */
	public static byte[] GetDevice2Bytes(int value)
	{
		try
		{
			// The value's hex text is padded to four characters, and the byte order is then
			// swapped. For example, 0x1234 becomes {0x34, 0x12}. Any exception gives null.
			byte temp[] = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(value), 4));
			return new byte[] { temp[1], temp[0] };
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	public static int GetDeivceUint16(byte[] data)
	{
		try
		{
			// Reverses the low-first pair back to high-first before parsing, so {0x34, 0x12} gives
			// 0x1234 = 4660. An array shorter than two bytes gives 0.
			byte[] targets = new byte[] { data[1], data[0] };
			return Integer.parseInt(HexUtil.formatHexString(targets), 16);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
}
