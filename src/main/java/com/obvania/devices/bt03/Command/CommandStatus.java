/*
 * States of a Command; Revice sets OK for response 0x01, otherwise Error.
 */
package com.obvania.devices.bt03.Command;

public enum CommandStatus {
    NOT,
    Executing,
    OK,
    Error
}
