/*
 * One request/response exchange of a framed byte protocol. GetWriteCmd wraps Request and
 * RequestData as STX 0x2A, a length byte, the payload and ETX 0x23. Revice checks a reply against
 * the first two request bytes and then fills Response, ResponseData and Status. Status is
 * volatile, so a write in Revice is visible to other threads that read it.
 */
package com.obvania.devices.u02b.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {

    public volatile CommandStatus Status = CommandStatus.NOT;
    public byte[] Request;
    public byte[] RequestData;
    public byte Response;
    public byte[] ResponseData;

    public Command(byte[] request, byte[] requestData) {
        this.Request = request;
        this.RequestData = requestData;

        this.Status = CommandStatus.NOT;
        this.Response = 0x00;
        this.ResponseData = null;
    }

    public byte[] GetWriteCmd() {
        //          STX     LEN     CMD     DATA        ETX
        // BYTE:    1       1       n       n           1

        int length = 0;
        length = (Request != null) ? length + Request.length : length;
        length = (RequestData != null) ? length + RequestData.length : length;

        // The frame is the payload plus three bytes (STX, LEN, ETX). For example, Request {0x10,
        // 0x01} with RequestData {0x05} gives a 6-byte frame: 2A 04 10 01 05 23.
        byte[] cmds = new byte[3 + length];

        int index = 0;
        cmds[index++] = 0x2A;   // STX
        // LEN is the payload length plus one, so a 3-byte payload gives 0x04.
        cmds[index++] = (byte) (length + 1);    // LEN

        if (Request != null) {
            for (int i = 0; i < Request.length; i++) {
                cmds[index + i] = Request[i];
            }
            index += Request.length;
        }

        // index is not advanced after the data, because ETX is always written at the fixed last
        // position.
        if (RequestData != null) for (int i = 0; i < RequestData.length; i++) {
            cmds[index + i] = RequestData[i];
        }

        cmds[cmds.length - 1] = 0x23;   //ETX

        return cmds;
    }

    public void Revice(byte[] data) {
        try {
            // A reply needs at least 5 bytes and must start with 0x26. Byte 3 is the result code,
            // and ResponseData is taken from index 4 onward.
            if (data != null && data.length >= 5) {
                if (data[0] == 0x26) {  //STX
                    // A reply whose bytes 1 and 2 do not echo the request leaves Status unchanged.
                    // A Request shorter than two bytes throws and ends in Error.
                    if (data[1] == this.Request[0] && data[2] == this.Request[1]) {
                        this.Response = data[3];
                        this.ResponseData = BytesUtil.CloneRange(data, 4, data.length - 5);
                        // Only result code 0x01 counts as success.
                        if (this.Response == 0x01) {
                            this.Status = CommandStatus.OK;
                        } else {
                            this.Status = CommandStatus.Error;
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + e.toString());
        }
    }
}
