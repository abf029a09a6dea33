/*
 * Runs one full download from a BT05 logger inside a Robolectric test. A BlePeripheral is given an
 * advertisement and characteristic values, the advertisement is parsed into a Device, and a
 * DataManager is then driven through connect, unlock, data info and receive. Each step is started
 * from the callback of the step before, so the calls always happen in that order. The outer field
 * done is set on a failed connection or when records arrive, and it ends the polling loop.
 */
package com.obvania.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.BlePeripheral;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.bt05.DataManager;
import com.obvania.devices.bt05.Device;
import com.obvania.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * An app's part for a BT05 logger, run under Robolectric: read its advertisement, connect, unlock,
 * request the data info and receive the records. The stand-in logger plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerExample {
    static final String MAC = "C8:FD:19:00:00:05";
    static final String SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Builds a characteristic UUID by putting two hex characters after "27763B"; uuid("10") gives
     * exactly SERVICE.
     */
    static String uuid(String id) {
        return "27763B" + id + "-999C-4D6A-9FC4-C7272BE10900";
    }

    /**
     * Written by the connection callback and by AppCallback, and polled by the loop in run; it is
     * the only signal that the chain has finished.
     */
    boolean done = false;

    @Test
    public void run() throws Exception {
        // The logger: a service-data advertisement (BT05, version 14, ID 0A0B0C0D, battery 90 %,
        // 21.50 degrees) and the characteristics the DataManager reads.
        BlePeripheral logger = new BlePeripheral(MAC, "BT05", -58,
                HexUtil.hexStringToBytes("020106" + "1416AABB000005" + "14" + "0A0B0C0D" + "5A" + "04" + "0866" + "0000" + "0000" + "00"));
        logger.setValue(SERVICE, uuid("13"), null);
        logger.setValue(SERVICE, uuid("21"), null);
        logger.setValue(SERVICE, uuid("16"), new byte[]{0x00, 0x3C, 0x00, 0x3C});
        logger.setValue(SERVICE, uuid("18"), new byte[]{0x03, 0x00});
        logger.setValue(SERVICE, uuid("22"), new byte[]{1});
        for (String id : new String[]{"27", "28", "29", "2A"})
            logger.setValue(SERVICE, uuid(id), new byte[20]);
        logger.setValue(SERVICE, uuid("2B"), new byte[16]);

        Device device = new Device();
        // When the advertisement is not recognised, nothing is printed, but the connection below
        // still goes ahead.
        if (device.fromBroadcast(logger.getDevice()))
            System.out.println("Found " + device.getDeviceType() + " ID " + device.getID() + ", version " + device.getVersion()
                    + ", battery " + device.getBattery() + " %, " + device.getTemperature() + " C");

        final DataManager manager = new DataManager();
        final IDataCallback callback = new AppCallback(manager, logger);
        BleManager.getInstance().connect(MAC, new BleGattCallback() {
            public void onStartConnect() {
            }

            // Setting done here stops the wait loop at once instead of letting it run out its 20
            // s.
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                System.out.println("Connect failed: " + exception.getMessage());
                done = true;
            }

            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Initialize comes before Unlock so that Unlock has the connected device and the
                // callback to report to.
                manager.Initialize(bleDevice, callback);
                manager.Unlock("000000");
            }

            public void onDisConnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });

        // Callbacks arrive on the main looper; the DataManager also waits on threads of its own.
        long end = System.currentTimeMillis() + 20000;
        // When the deadline passes the loop just ends; nothing in the test asserts on the result.
        while (!done && System.currentTimeMillis() < end) {
            // Each turn advances the paused main looper by 50 ms of its clock, and the real sleep
            // gives the manager's own threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A 3-byte BT05 record: 7 bits humidity (unused), 11 bits temperature in tenths. */
    static byte[] record(int tenths) {
        // The mask keeps the low 11 bits, so a negative value is stored in 11-bit two's
        // complement. For example, -12 & 0x7FF is 2036, and shifted left by 6 it is 0x01FD00; the
        // 6 low bits stay zero.
        int bits = (tenths & 0x7FF) << 6;
        // Writes the 24 bits high byte first: record(215) is 215 << 6 = 0x0035C0, giving {0x00,
        // 0x35, 0xC0}.
        return new byte[]{(byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    /**
     * An inner class, not static, so its handlers can set the test's done field. Each handler
     * starts the next request.
     */
    class AppCallback implements IDataCallback {
        final DataManager manager;
        final BlePeripheral logger;

        AppCallback(DataManager manager, BlePeripheral logger) {
            this.manager = manager;
            this.logger = logger;
        }

        /**
         * isSuccess is not checked, so the chain goes on to RequestDataInfo even after a failed
         * unlock.
         */
        public void onUnlock(boolean isSuccess, boolean isProtoVer) {
            System.out.println("Unlocked: " + isProtoVer);
            manager.RequestDataInfo();
        }

        public void onRequestDataInfo(boolean isSuccess, String[] infos) {
            // infos[3] is used as an ordinal of DeviceRecordType; a number outside 0 to 8 throws
            // ArrayIndexOutOfBoundsException.
            System.out.println("Data info: " + infos[0] + " records, interval " + infos[2] + " s, status "
                    + DeviceRecordType.values()[Integer.parseInt(infos[3])] + ", unit " + infos[6]);
            manager.Receive(true);
        }

        public void onReceive(boolean isSuccess, boolean isLast) {
            // The logger sends a header packet (start 2026-01-01 00:00:00 UTC, every 60 s, with
            // two records) and one more record.
            byte[] header = {0x20, 0x00, 0x69, 0x55, (byte) 0xB9, 0x00, 0x00, 0x00, 0x00, 0x3C};
            // The packet is the 10-byte header followed by two 3-byte records, 16 bytes in all.
            // The notifications are sent from inside onReceive, after Receive has started.
            logger.notify(SERVICE, uuid("21"), com.obvania.utils.BytesUtil.Merge(header, record(215), record(-12)));
            // The second packet is a two-byte prefix followed by one record, 5 bytes.
            logger.notify(SERVICE, uuid("21"), com.obvania.utils.BytesUtil.Merge(new byte[]{0x00, 0x01}, record(230)));
        }

        /**
         * datas can be null when no records arrived, which is why the count and the loop both
         * guard against it.
         */
        public void onData(List<LoggingData> datas) {
            System.out.println("Received " + (datas == null ? 0 : datas.size()) + " records:");
            if (datas != null)
                for (LoggingData data : datas)
                    System.out.println("  #" + data.getID() + " " + DateUtil.ToString(data.getCreateTime()) + " " + data.getTemperature() + " C");
            done = true;
        }

        public void onProgress(int percent) {
            System.out.println("Progress " + percent + " %");
        }

        /**
         * This run never calls the operations these remaining handlers answer, so they are empty.
         */
        public void onNotify(boolean isSuccess) {
        }

        public void onGetLogStatus(boolean isSuccess, DeviceRecordType status) {
        }

        public void onSetConfig(boolean isSuccess) {
        }

        public void onGetAlarm(boolean isSuccess, List<AlarmSetting> tempAlarms, List<AlarmSetting> rhAlarms) {
        }

        public void onGetMark(boolean isSuccess, List<Integer> marks) {
        }

        public void onPassword(boolean isSuccess) {
        }

        public void onFligthMode(boolean isSuccess) {
        }

        public void onStart(boolean isSuccess) {
        }

        public void onStop(boolean isSuccess) {
        }

        public void onMark(boolean isSuccess) {
        }

        public void onClearFlash(boolean isSuccess) {
        }
    }
}
