package com.obvania.nfc;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own shadow of the tag technologies, which fakes connect and
 * close: with no methods of its own, the framework's NfcA and NfcV code runs against the tag
 * stand-in.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class RealTagTechnology {
}
