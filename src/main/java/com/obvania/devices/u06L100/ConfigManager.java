/*
 * Reuses the U06 config manager for this model unchanged and adds nothing.
 */
package com.obvania.devices.u06L100;

public class ConfigManager extends com.obvania.devices.u06.ConfigManager {
}
