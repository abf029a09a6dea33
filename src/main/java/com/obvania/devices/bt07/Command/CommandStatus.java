package com.obvania.devices.bt07.Command;

public enum CommandStatus {
    NOT, //未执行
    Executing,  //执行中
    OK, //执行完成
    Error   //执行失败
}
