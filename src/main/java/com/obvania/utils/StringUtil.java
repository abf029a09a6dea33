package com.obvania.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtil {

	public static boolean IsNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Pads with '0' on the left up to length; a longer string is returned unchanged.
	 */
	public static String PadLeft(String value, int length) {
		StringBuilder sb = new StringBuilder();
		// PadLeft("7", 3) gives "007"; a null value throws.
		for (int i = value.length(); i < length; i++)
			sb.append('0');
		return sb.append(value).toString();
	}

	/**
	 * Rounds half up to one decimal, with a '.' separator: 25.05 gives "25.1".
	 */
	public static String ToOneDecimal(double value) {
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 25.05 really
		// rounds up. HALF_UP turns -25.05 into -25.1.
		return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
	}
}
