/*
 * U06 device whose constructor sets the temperature range to {-100, 80}.
 */
package com.obvania.devices.u06L100;

public class Device extends com.obvania.devices.u06.Device {
    public Device() {
        TemperatureRange = new double[]{-100, 80};
    }
}
