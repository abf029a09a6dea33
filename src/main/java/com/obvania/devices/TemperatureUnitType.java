package com.obvania.devices;

/**
 * TempureUnit Type
 */
public enum TemperatureUnitType {
    /**
     * C
     */
    C,
    /**
     * F
     */
    F,
    /**
     * K
     */
    K,
    /**
     * R
     */
    R,
    /**
     * Re
     */
    Re
}
