package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;

/**
 * Ble Device Interface
 */
public interface IDevice {
    /**
     * Determine whether ble devices are supported through broadcasting
     *
     * @param device ble device
     * @return Support:true Not Support:false
     */
    boolean fromBroadcast(BleDevice device);
}
