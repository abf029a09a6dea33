/*
 * Holds one command and its reply. GetWriteCmd wraps Request and RequestData into a sendable
 * frame, and Revice accepts only a reply that echoes the command, storing its status byte, payload
 * and resulting Status. Status is volatile so other threads polling it see the update.
 */
package com.obvania.devices.bt07.Command;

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
     * Layout is '*', a length byte of payload size plus one, Request bytes, RequestData bytes,
     * '#'; null parts add nothing. For example, a 2-byte Request and 1-byte RequestData give '*',
     * 4, the three payload bytes, '#', six bytes in all.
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
     * Only a '&' frame of at least 5 bytes whose bytes 1 and 2 equal Request[0] and Request[1] is
     * taken. Other frames leave every field as it was. Byte 3 equal to 0x01 means OK, and any
     * other value means Error.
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
            // Reached, for instance, when Request has fewer than two bytes; the command is then
            // marked failed.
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
