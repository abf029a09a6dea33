/*
 * Routes debug, info, warning and error messages to Android's Log under one fixed tag.
 */
package com.obvania.nfc.utils;

import android.util.Log;

public final class NfcLog {
	/**
	 * Shared mutable switch: setting it false silences every level; null messages are always
	 * dropped.
	 */
	public static boolean isPrint = true;
	
	private static final String defaultTag = "TzoneNfc";

	public static void d(String msg) {
		if(isPrint && msg != null) {
			Log.d(defaultTag, msg);
		}
	}
	
	public static void i(String msg) {
		if(isPrint && msg != null) {
			Log.i(defaultTag, msg);
		}
	}
	
	public static void w(String msg) {
		if(isPrint && msg != null) {
			Log.w(defaultTag, msg);
		}
	}
	
	public static void e(String msg) {
		if(isPrint && msg != null) {
			Log.e(defaultTag, msg);
		}
	}
}
