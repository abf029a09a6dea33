/*
 * Receives a command's reply data on success, or an integer failure code.
 */
package com.obvania.devices.bt03.Command;

public interface CommandCallBack {

    void onSuccess(byte[] data);

    void onFailure(int failCode);
}
