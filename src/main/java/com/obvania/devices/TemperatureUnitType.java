package com.obvania.devices;

/**
 * Temperature Unit Type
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
