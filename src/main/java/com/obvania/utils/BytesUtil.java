package com.obvania.utils;

public class BytesUtil {

	/**
	 * Copies length bytes from start; a range outside the source throws.
	 */
	public static byte[] CloneRange(byte[] source, int start, int length) {
		byte[] target = new byte[length];
		// System.arraycopy throws IndexOutOfBoundsException for a range outside source, and a
		// negative length already throws on the allocation.
		System.arraycopy(source, start, target, 0, length);
		return target;
	}

	/**
	 * Joins the arrays in order; null arrays are skipped.
	 */
	public static byte[] Merge(byte[]... parts) {
		// With no parts, or only null ones, the result is an empty array.
		int length = 0;
		for (byte[] part : parts) {
			if (part != null)
				length += part.length;
		}
		byte[] target = new byte[length];
		int index = 0;
		for (byte[] part : parts) {
			if (part != null) {
				System.arraycopy(part, 0, target, index, part.length);
				index += part.length;
			}
		}
		return target;
	}

	public static byte[] MergeTowBytes(byte[] first, byte[] second) {
		return Merge(first, second);
	}

	/**
	 * Pads with zero bytes up to length; a longer array is returned unchanged.
	 */
	public static byte[] PadRight(byte[] source, int length) {
		// No copy is made here, so the caller gets the source array itself.
		if (source.length >= length)
			return source;
		return Merge(source, new byte[length - source.length]);
	}

	/**
	 * Drops trailing zero bytes; null stays null.
	 */
	public static byte[] TrimEnd(byte[] source) {
		if (source == null)
			return null;
		int length = source.length;
		// Only trailing zeros go: {1, 0, 2, 0, 0} gives {1, 0, 2}, and an array of zeros gives an
		// empty one.
		while (length > 0 && source[length - 1] == 0)
			length--;
		return CloneRange(source, 0, length);
	}
}
