/*
 * Splits a hex string of advertising data into records of one length byte, then one type byte,
 * then the value bytes.
 */
package com.obvania.utils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class BroadcastPacketsUtil {
	//region GetScanDictionary()
	/**
	 * @param hexScanData
	 * @return Dictionary<,> 蓝牙扫描数据字典
	 */
	public static Dictionary<String, List<String>> GetScanDictionary(
			String hexScanData) {
		// Keys are the type's hex text as it appears in the input; each type maps to its values in
		// input order, so repeated types collect several entries.
		Dictionary<String, List<String>> dic = new Hashtable<String, List<String>>();

		while (hexScanData.length() > 0) {
			// 数据长度
			int len = Integer.parseInt(hexScanData.substring(0, 2), 16);
			// A zero length byte ends parsing, so any padding after it is skipped.
			if (len == 0) {
				// 空字符串
				break;
			}

			// 数据类型
			String type = "00";
			String value = "";
			if (len >= 1) {
				type = hexScanData.substring(2, 4); // 2
				// 数据值
				value = hexScanData.substring(4, (len + 1) * 2); // 3
				if (dic.get(type) == null) {
					List<String> data = new ArrayList<String>();
					data.add(value);
					dic.put(type, data);
				} else {
					List<String> data = dic.get(type);
					data.add(value);
				}
			}

			hexScanData = hexScanData.substring((len + 1) * 2, hexScanData
					.length());
		}

		return dic;
	}

	// endregion

	// region GetScanParam()
	/**
	 * @param hexScanData
	 *            原始扫描数据
	 * @param hexType
	 *            标识 0x09
	 * @return 字典项
	 */
	public static List<String> GetScanParam(String hexScanData, String hexType) {
		try {
			Dictionary<String, List<String>> dic = GetScanDictionary(hexScanData);

			// Only the lookup key is uppercased, so lowercase type text in the input never
			// matches. Malformed hex or a length running past the end throws inside the parse, and
			// the catch turns that into null.
			return dic.get(hexType.toUpperCase());

		} catch (Exception ex) {
			return null;
		}
	}
	// endregion

}
