package com.obvania.devices.u06.Command;

/*
 * 命令状态
 */
public enum CommandStatus {
    /**
     * A Command starts in NOT and moves to OK or Error once a matching response arrives.
     */
    NOT, //未执行
    Executing, //执行中
    OK,//成功
    Error; //失败
}
