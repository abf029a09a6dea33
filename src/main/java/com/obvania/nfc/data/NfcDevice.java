/*
 * Wraps an Android NFC Tag and reads two things from it: the tag ID as colon-separated uppercase
 * hex, and the NFC technologies it reports. A null tag gives null from both readers.
 */
package com.obvania.nfc.data;

import android.nfc.Tag;

import com.obvania.nfc.core.NfcType;
import com.obvania.nfc.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class NfcDevice {
	private Tag mDevice;
	
	public NfcDevice(Tag device) {
		mDevice = device;
	}
	
	public String getMac() {
		if(mDevice != null) {
			byte[] idByte = mDevice.getId();
			if(idByte != null && idByte.length > 0) {
				// Any spaces in the formatted hex become colons, so a two-byte ID reads like
				// "04:A1".
				return HexUtil.formatHexString(idByte, true).replace(" ", ":").toUpperCase();
			}
		}
		
		return null;
	}
	
	public List<NfcType> getTagType() {
		if(mDevice == null) {
			return null;
		}
		
		List<NfcType> types = new ArrayList<NfcType>();
		
		String techs[] = mDevice.getTechList();

		for (int i = 0; i < techs.length; i++) {
			String item = techs[i];

			// Tech list entries are fully qualified class names, so the suffix is matched;
			// technologies other than NfcA and NfcV are ignored, leaving an empty list if none
			// match.
			if (item.endsWith("NfcA")) {
				types.add(NfcType.NfcA);
			}

			if (item.endsWith("NfcV")) {
				types.add(NfcType.NfcV);
			}
		}
		
		return types;
	}

	public Tag getDevice() {
		return mDevice;
	}
}
