package com.obvania.devices.bt06.Command;

/**
 * Lifecycle of a Command: NOT before it is sent, then Executing, ending in OK or Error.
 */
public enum CommandStatus {
    NOT, //未执行
    Executing,  //执行中
    OK, //执行完成
    Error   //执行失败
}
