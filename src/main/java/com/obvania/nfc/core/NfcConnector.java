/*
 * Sends one text frame to an NFC tag and delivers the outcome through two callbacks. connect
 * chooses NfcV over NfcA when the tag offers both, and wraps that technology's transceive in a
 * TzoneBaseNfc. It then connects, sends, and closes, all on the caller's thread. The connector
 * callback sees the start, the connection result and the disconnect, and the read callback gets
 * either the reply's fields or the error. The holder class creates the single instance the first
 * time getInstance is called.
 */
package com.obvania.nfc.core;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.utils.NfcLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The one place that speaks to a tag. A frame is text: the register number, then each instruction
 * after a comma ("9,1"). The tag answers its fields as text separated by commas.
 */
public class NfcConnector {
    public static NfcConnector getInstance() {
        return NfcConnectorHolder.sNfcConnector;
    }

    private static class NfcConnectorHolder {
        private static final NfcConnector sNfcConnector = new NfcConnector();
    }

    /**
     * Connects the tag's NfcV or NfcA, sends one frame, reports the reply's fields and closes the
     * tag. Runs on the caller's thread.
     */
    public void connect(NfcDevice nfcDevice, int register, String[] instructions, NfcConnectorCallback connectorCallback, NfcReadCallback readCallback) {
        // This fires before the tag is checked, so even a null device produces a start followed by
        // a failure.
        connectorCallback.onStartConnect();

        final TagTechnology technology;
        TzoneBaseNfc nfc;
        // A null device gives null types, which falls through to the failure branch instead of
        // throwing.
        Tag tag = nfcDevice == null ? null : nfcDevice.getDevice();
        List<NfcType> types = nfcDevice == null ? null : nfcDevice.getTagType();
        // NfcV is tested first, so a tag that lists both technologies is driven as NfcV.
        if (types != null && types.contains(NfcType.NfcV)) {
            final NfcV nfcV = NfcV.get(tag);
            technology = nfcV;
            // The wrapper lets the send below work the same way whichever technology was chosen.
            nfc = new TzoneBaseNfc() {
                @Override
                public byte[] transceive(byte[] buff) throws IOException {
                    return nfcV.transceive(buff);
                }
            };
        } else if (types != null && types.contains(NfcType.NfcA)) {
            final NfcA nfcA = NfcA.get(tag);
            technology = nfcA;
            nfc = new TzoneBaseNfc() {
                @Override
                public byte[] transceive(byte[] buff) throws IOException {
                    return nfcA.transceive(buff);
                }
            };
        } else {
            // On this path and on a failed connect, neither the read callback nor onDisConnected
            // is called.
            connectorCallback.onConnectFail(new Exception("Tag is neither NfcV nor NfcA"));
            return;
        }

        try {
            technology.connect();
        } catch (Exception ex) {
            NfcLog.e("connect:" + ex.toString());
            connectorCallback.onConnectFail(ex);
            return;
        }
        connectorCallback.onConnectSuccess();

        try {
            // The frame for register 9 with instructions {"1"} is "9,1"; with null instructions it
            // is just "9".
            StringBuilder frame = new StringBuilder(String.valueOf(register));
            if (instructions != null) {
                for (String instruction : instructions)
                    frame.append(',').append(instruction);
            }
            byte[] reply = nfc.transceive(frame.toString().getBytes(StandardCharsets.UTF_8));
            // An empty reply is turned into an exception so that it reaches onReadFailure like any
            // I/O error.
            if (reply == null || reply.length == 0)
                throw new IOException("Empty reply to register " + register);
            // A limit of -1 keeps trailing empty fields: "a,b," splits into "a", "b" and "".
            readCallback.onReadSuccess(new String(reply, StandardCharsets.UTF_8).split(",", -1));
        } catch (Exception ex) {
            NfcLog.e("transceive:" + ex.toString());
            readCallback.onReadFailure(ex);
        }

        // The tag is closed whether the read succeeded or failed. A failed close is only logged,
        // and onDisConnected still follows.
        try {
            technology.close();
        } catch (IOException ex) {
            NfcLog.e("close:" + ex.toString());
        }
        connectorCallback.onDisConnected();
    }
}
