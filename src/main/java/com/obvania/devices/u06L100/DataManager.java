/*
 * Reuses the U06 data manager for this model unchanged and adds nothing.
 */
package com.obvania.devices.u06L100;

public class DataManager extends com.obvania.devices.u06.DataManager {
}
