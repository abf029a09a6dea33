/*
 * Frames a request code and optional data into a write packet, and matches incoming bytes back to
 * that request to record the response code, payload and status. Status changes only when Revice
 * gets a matching reply or hits an exception.
 */
package com.obvania.devices.bt03.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {
    public byte[] Request;
    public byte[] RequestData;
    /**
     * Volatile so a value set by Revice on one thread is visible to other threads reading it.
     */
    public volatile CommandStatus Status = CommandStatus.NOT;
    public byte Response;
    public byte[] ResponseData;

    public Command(byte[] request,byte[] requestData) {
        Request = request;
        RequestData = requestData;
        Status = CommandStatus.NOT;
        Response = 0x00;
        ResponseData = null;
    }

    public byte[] GetWriteCmd() {
        int d_len = 0;
        if(Request!=null) {
            d_len += Request.length;
        }
        if(RequestData!=null) {
            d_len += RequestData.length;
        }
        // Layout is 0x2A, a length byte of 1 + payload size, the payload, then 0x23; a 2-byte
        // request plus 1 data byte gives 6 bytes with length byte 4.
        byte[] ret = new byte[3+d_len];
        ret[0] = 0x2A;
        ret[1] = (byte)(1+d_len);
        int idx = 2;
        if(Request!=null) {
            for (int x=0;x<Request.length;x++) {
                ret[idx+x] = Request[x];
            }
            idx += Request.length;
        }
        if(RequestData!=null) {
            for (int x=0;x<RequestData.length;x++) {
                ret[idx+x] = RequestData[x];
            }
        }
        ret[ret.length -1] = 0x23;
        return ret;
    }

    public void Revice(byte[] Data) {
        try {
            // Non-matching replies change nothing; once the first checks pass, a null or one-byte
            // Request throws here and the catch sets Error.
            if (Data != null && Data.length >= 5 && Data[0] == 0x26 && Data[1] == Request[0] && Data[2] == Request[1]) {
                Response = Data[3];
                ResponseData = BytesUtil.CloneRange(Data, 4, Data.length - 4 - 1);

                if (Response == 0x01) {
                    Status = CommandStatus.OK;
                } else {
                    Status = CommandStatus.Error;
                }
            }
        }
        catch(Exception ex) {
            Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }
    }

}
