/*
 * Receives a command's result as data on success or an integer error code.
 */
package com.obvania.devices.u06.Command;

/*
 * 可回调的命令 CallBack
 */
public interface CommandCallBack {
    void onSuccess(byte[] data);

    void onFailure(int error);
}
