/*
 * Stand-in for an NFC01 logger tag, a device: an android.nfc.INfcTag that a Tag is built with, so
 * the framework's NfcA and NfcV code runs against it. It keeps the logger's registers, which
 * whoever plays the tag sets, and answers the text frames of NfcConnector (see the README):
 * register 0 the live values, 9 the log status with the samples after it when the first
 * instruction is 1, 7 starts logging and 8 stops it. Any other register fails.
 */
package com.obvania.nfc.tag;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LoggerTag implements INfcTag {
    public static final String STATUS_DELAY = "0";
    public static final String STATUS_RECORDING = "1";
    public static final String STATUS_STOP = "3";

    public String Status = STATUS_DELAY;
    public long StartTime = 0;
    public long Interval = 60;
    public int Delay = 0;
    public double Low = 0;
    public double High = 0;
    public List<Double> Samples = new ArrayList<Double>();
    public int Rssi = 0;
    public double Temperature = 0;
    public double Voltage = 0;
    public boolean Present = true;
    public final List<String> Frames = new ArrayList<String>();

    /**
     * A tag with this UID that offers the given technology (TagTechnology.NFC_A or NFC_V).
     */
    public Tag toTag(byte[] uid, int technology) {
        return new Tag(uid, new int[]{technology}, new Bundle[]{new Bundle()}, 1, 1L, this);
    }

    private String answer(String[] frame) {
        switch (frame[0]) {
            case "0":
                return Rssi + "," + Temperature + "," + Voltage;
            case "7":
                Status = STATUS_RECORDING;
                return Status;
            case "8":
                Status = STATUS_STOP;
                return Status;
            case "9":
                StringBuilder sb = new StringBuilder();
                sb.append(Status).append(',').append(StartTime).append(',')
                        .append(STATUS_RECORDING.equals(Status) ? 1 : 0).append(',').append(Samples.size()).append(',')
                        .append(Delay).append(',').append(Interval).append(",0,0,")
                        .append(Low).append(',').append(High).append(",0,0");
                if (frame.length > 1 && "1".equals(frame[1])) {
                    for (Double sample : Samples)
                        sb.append(',').append(sample);
                }
                return sb.toString();
            default:
                return null;
        }
    }

    @Override
    public synchronized TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        String frame = new String(data, StandardCharsets.UTF_8);
        Frames.add(frame);
        String reply = Present ? answer(frame.split(",", -1)) : null;
        if (reply == null)
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return Present ? 0 : -5;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return 0;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return new int[]{TagTechnology.NFC_A};
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return Present;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return null;
    }

    /**
     * The timeout is ignored here and getTimeout always reports 0, unlike the platform's NFC
     * service, which keeps the timeout set for each technology and reports it back.
     */
    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    /**
     * Any technology gets a fixed 4096 bytes in this stub, whereas the platform reports the
     * controller's own limit for that technology.
     */
    @Override
    public int getMaxTransceiveLength(int technology) {
        return 4096;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    /**
     * asBinder gives null in this stub, whereas a real service object returns its binder.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }
}
