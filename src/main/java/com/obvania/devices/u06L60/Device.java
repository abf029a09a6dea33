/*
 * U06 device whose constructor sets the temperature range to {-60, 160}.
 */
package com.obvania.devices.u06L60;

public class Device extends com.obvania.devices.u06.Device {
    public Device() {
        TemperatureRange = new double[]{-60, 160};
    }
}
