/*
 * Wraps one device command. GetWriteCmd frames Request and RequestData for sending. Revice checks
 * a reply against Request and fills Response, ResponseData and Status. Status is volatile, so a
 * thread waiting on the command sees the change Revice makes.
 */
package com.obvania.devices.bt06.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {

    public Command(byte[] cmd, byte[] reqdata) {
        Request = cmd;
        RequestData = reqdata;
        Status = CommandStatus.NOT;
        Response = 0x00;
        ResponseData = null;
    }

    /**
     * The frame is '*', then a length byte equal to the payload length plus one, then the payload
     * (Request followed by RequestData, either of which may be null), then '#'. For example,
     * Request {0x01,0x02} and RequestData {0x05} give 6 bytes: '*', 4, 01, 02, 05, '#'.
     */
    public byte[] GetWriteCmd()
    {
        int length = 0;
        if (Request != null)
            length += Request.length;
        if (RequestData != null)
            length += RequestData.length;


        byte[] result = new byte[length + 3];
        int index = 0;
        result[index++] = (byte) '*';
        result[index++] = (byte) (length + 1);
        if (Request != null) {
            for (int i = 0; i < Request.length; i++) {
                result[index + i] = Request[i];
            }
            index = index + Request.length;
        }
        if (RequestData != null) {
            for (int i = 0; i < RequestData.length; i++) {
                result[index + i] = RequestData[i];
            }
        }
        result[result.length - 1] = (byte) '#';
        return result;
    }

    /**
     * A reply that is null, shorter than 5 bytes, not led by '&', or not echoing Request[0] and
     * Request[1] is ignored and leaves Status unchanged. A matching reply sets OK only when byte 3
     * is 0x01, and Error otherwise.
     */
    public void Revice(byte[] cmd) {
        try {
            if (cmd != null && cmd.length >= 5 && cmd[0] == (byte) '&' && cmd[1] == Request[0] && cmd[2] == Request[1]) {
                Response = cmd[3];
                ResponseData = BytesUtil.CloneRange(cmd, 4, cmd.length - 5);
                if (Response == 0x01) {
                    Status = CommandStatus.OK;
                } else {
                    Status = CommandStatus.Error;
                }
            }
        } catch (Exception ex) {
            // A Request shorter than two bytes, or a failure while copying the payload, ends here
            // and marks the command failed.
            Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }
    }

    public byte[] Request;
    public byte[] RequestData;
    public volatile CommandStatus Status = CommandStatus.NOT;
    public byte Response;
    public byte[] ResponseData;
}
