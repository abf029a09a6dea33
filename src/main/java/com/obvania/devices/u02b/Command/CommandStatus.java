package com.obvania.devices.u02b.Command;

/**
 * Lifecycle of a Command, starting at NOT.
 */
public enum CommandStatus {
    NOT,       // 尚未執行
    Executing, //正在執行中
    OK,        // 執行成功
    Error      //有錯誤發生
}
