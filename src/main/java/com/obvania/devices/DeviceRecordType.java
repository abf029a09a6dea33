package com.obvania.devices;

/**
 * Logging state of a device; the managers report its ordinal() in their info arrays.
 */
public enum DeviceRecordType {
    /**
     * Keep the order. Ordinals travel as text and are turned back by index, so inserting a value
     * shifts every later state.
     */
    Unknown,
    Initialize,
    Delay,
    Recording,
    Stop,
    Stop_App,
    Stop_USB,
    Stop_StorageFull,
    Anomaly
}
