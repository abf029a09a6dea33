/*
 * Builds the framed request bytes for a device command and parses the device's framed reply into
 * the same object. GetWriteCmd wraps Request and then RequestData between a '*' start byte with a
 * length byte and a closing '#'. Revice accepts a reply that starts with '&' and echoes the first
 * two Request bytes, then stores the response code and payload and sets Status. Status is
 * volatile, so a thread polling it sees the value Revice writes on another thread.
 */
package com.obvania.devices.u06.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

/*
 * 定义命令数据 类
 */
public class Command {
    public byte[] Request;
    public byte[] RequestData;
    public volatile CommandStatus Status = CommandStatus.NOT;
    public byte Response;
    public byte[] ResponseData;

    public Command(byte[] cmd, byte[] data) {
        Request = cmd;
        RequestData = data;
        Status = CommandStatus.NOT;
        Response = 0;
        ResponseData = null;
    }

    /**
     * 获取 完成的命令数据
     *
     * @return
     */
    public byte[] GetWriteCmd() {
        int len = 0;
        if (Request != null)
            len += Request.length;
        if (RequestData != null)
            len += RequestData.length;
        // Three extra bytes hold the start marker, the length byte and the end marker.
        byte[] buff = new byte[3 + len];

        buff[0] = 42;//'*' 命令开始
        // The length byte is the payload size plus one; for example, a 2-byte Request and 3-byte
        // RequestData give len 5, byte 6 and an 8-byte frame, and the cast keeps only the low 8
        // bits.
        buff[1] = (byte) (len + 1);//命令长度

        int index = 2;
        if (Request != null) {
            for (int i = 0; i < Request.length; i++) {
                buff[index + i] = Request[i];
            }
            index += Request.length;
        }
        if (RequestData != null) {
            for (int i = 0; i < RequestData.length; i++) {
                buff[index + i] = RequestData[i];
            }
        }
        // The end marker always takes the last slot, right after the payload.
        buff[buff.length - 1] = 35;//'#' 命令结束

        return buff;
    }

    /**
     * 返回响应
     *
     * @param buff
     */
    public void Revice(byte[] buff) {
        try {
            // Frames under 5 bytes, or without the '&' start, are ignored and leave Status
            // unchanged.
            if (buff != null && buff.length >= 5) {
                if (buff[0] == 38) {//'&' 响应开始
                    // The reply must echo the first two request bytes, so Request needs at least
                    // two bytes; if it is null or shorter, the exception sets Status to Error.
                    if (buff[1] == Request[0] && buff[2] == Request[1]) {
                        Response = buff[3];
                        // The payload begins at index 4, after the start marker, the two echoed
                        // bytes and the response code.
                        ResponseData = BytesUtil.CloneRange(buff, 4, buff.length - 5);
                        // Only code 0x01 counts as success, and any other code marks the command
                        // Error.
                        if (Response == 0x01)
                            Status = CommandStatus.OK;
                        else
                            Status = CommandStatus.Error;
                    }
                }
            }
        } catch (Exception ex) {
            Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }
    }
}
