/*
 * Callback for a command's outcome: it receives the data bytes on success or an integer code on
 * failure.
 */
package com.obvania.devices.u02b.Command;

public interface CommandCallBack {
    void onSuccess(byte[] data);

    void onFailure(int errorCode);
}
