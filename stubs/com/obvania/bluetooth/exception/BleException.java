/*
 * Stand-in for the BLE library's exception (the library is outside code that no registry serves):
 * a failed BLE operation, with its reason as the message.
 */
package com.obvania.bluetooth.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return "BleException: " + getMessage();
    }
}
