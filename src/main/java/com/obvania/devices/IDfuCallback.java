/*
 * Receives DFU events. DfuService calls the started, progress and completed methods but never
 * onError.
 */
package com.obvania.devices;

/**
 * DFU event callback
 */
public interface IDfuCallback {
    public void onError(String msg);

    public void onDfuStarted();

    /**
     * DfuService passes percent in the range 0–100 and speed in KB per second.
     */
    public void onDfuProgressChanged(int percent, float speed);

    public void onDfuCompleted(boolean isSuccess);
}
