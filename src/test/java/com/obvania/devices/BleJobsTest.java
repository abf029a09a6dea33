/*
 * Tests the logger managers against a simulated BlePeripheral under Robolectric. Each test gives
 * the peripheral characteristic values and connects through the connect helper. It hands a manager
 * a Calls proxy as its callback, then waits for the callback arguments and checks the bytes the
 * peripheral received. BT04 configuration and download are covered, along with failures when
 * characteristics are absent, the bt03 and u06L100 managers, and bt03 Command framing and reply
 * parsing.
 */
package com.obvania.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.obvania.Calls;
import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.BlePeripheral;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    static final String SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    static final String MAC = "AA:BB:CC:DD:EE:04";

    /**
     * As in the app example, uuid("10") equals SERVICE.
     */
    static String uuid(String id) {
        return "27763B" + id + "-999C-4D6A-9FC4-C7272BE10900";
    }

    /** Connects to the peripheral as an app does and returns the device the connection reports. */
    static BleDevice connect(String mac) {
        // A one-element array lets the anonymous callback store the device, since it can only
        // capture an effectively final local.
        final BleDevice[] connected = new BleDevice[1];
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            public void onStartConnect() {
            }

            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connected[0] = bleDevice;
            }

            public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        // The connection result is posted to the paused main looper, so it is read only after the
        // pending tasks run. The helper returns null if onConnectSuccess never ran.
        shadowOf(Looper.getMainLooper()).idle();
        return connected[0];
    }

    @Test
    public void configureBt04() {
        BlePeripheral logger = new BlePeripheral(MAC, "BT04", -50, new byte[0]);
        // These characteristics exist on the peripheral but are given null; the values set just
        // below overwrite four of them.
        for (String id : new String[]{"13", "12", "14", "16", "19", "20", "27", "28", "29", "2A", "2B"})
            logger.setValue(SERVICE, uuid(id), null);
        // The leading 4 is the length of "BT04", which GetDeviceInfo reports; SetDeviceName writes
        // the same length-prefixed form.
        logger.setValue(SERVICE, uuid("40"), new byte[]{4, 'B', 'T', '0', '4', 0, 0});
        // The assertion shows the first two bytes reported as "0004" and the third as "25".
        logger.setValue(SERVICE, uuid("23"), new byte[]{0x00, 0x04, 0x25});
        // GetDateTime reads these six bytes back as 2024/03/05 14:07:09.
        logger.setValue(SERVICE, uuid("20"), new byte[]{24, 3, 5, 14, 7, 9});
        logger.setValue(SERVICE, uuid("19"), new byte[]{-10, 30});

        Calls calls = new Calls();
        com.obvania.devices.bt04.ConfigManager manager = new com.obvania.devices.bt04.ConfigManager();
        manager.Initialize(connect(MAC), Calls.record(IConfigCallback.class, calls));
        // The manager reports a connection right after Initialize, because connect has already
        // completed.
        assertTrue(manager.IsCnnected());

        manager.Unlock("123456");
        assertArrayEquals(new Object[]{true, true}, calls.await("onUnlock", 1, 5));
        // Each password digit is written as its numeric byte value, not as an ASCII character.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, logger.getWrites(SERVICE, uuid("13")).get(0));

        manager.GetDeviceInfo();
        assertArrayEquals(new Object[]{true, "BT04", null, "0004", "25", 2}, calls.await("onDeviceInfo", 1, 5));

        manager.SetDeviceName("Lab1");
        assertArrayEquals(new Object[]{true}, calls.await("onSetDeviceName", 1, 5));
        assertArrayEquals(new byte[]{4, 'L', 'a', 'b', '1'}, logger.getWrites(SERVICE, uuid("40")).get(0));
        manager.SetDeviceName("TooLong1");
        // An eight-character name is refused, so the second onSetDeviceName carries false.
        assertArrayEquals(new Object[]{false}, calls.await("onSetDeviceName", 2, 5));

        manager.SetDateTime(0, false, 0, 0);
        assertArrayEquals(new Object[]{true}, calls.await("onSetDateTime", 1, 5));
        assertEquals(6, logger.getWrites(SERVICE, uuid("20")).get(0).length);
        manager.GetDateTime();
        // The zone offset is multiplied by 60 000, so it counts minutes, and it is added to the
        // local-time parse of the stored date.
        long expected = DateUtil.fromString("2024/03/05 14:07:09").getTime() + DateUtil.GetSystemTimeZone() * 60 * 1000;
        assertEquals(expected, calls.await("onGetDateTime", 1, 5)[4]);

        manager.SetBroadcastSetting(1000, -8, 0);
        assertArrayEquals(new Object[]{true}, calls.await("onSetBroadcastSetting", 1, 5));
        // 1000 is 0x03E8, written low byte first.
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03}, logger.getWrites(SERVICE, uuid("12")).get(0));
        assertArrayEquals(new byte[]{3}, logger.getWrites(SERVICE, uuid("14")).get(0));

        manager.SetLogSetting(300, 0, false, false, 0, false, 0, 0);
        assertArrayEquals(new Object[]{true}, calls.await("onSetLogSetting", 1, 5));
        // 300 is 0x012C, and it appears low byte first in both halves of the four bytes.
        assertArrayEquals(new byte[]{0x2C, 0x01, 0x2C, 0x01}, logger.getWrites(SERVICE, uuid("16")).get(0));

        manager.SetPDFSetting(null, false, "Cold room 3");
        assertArrayEquals(new Object[]{true}, calls.await("onSetPDFSetting", 1, 5));
        // trim removes the padding as well, because String.trim strips every character up to
        // U+0020, NUL included.
        assertEquals("Cold room 3", new String(logger.getWrites(SERVICE, uuid("29")).get(0)).trim());

        manager.SetAlarm(Collections.singletonList(new AlarmSetting(true, -10, true, 30, 0, 0, 0, 0)), null);
        assertArrayEquals(new Object[]{true}, calls.await("onSetAlarm", 1, 5));
        assertArrayEquals(new byte[]{-10, 30}, logger.getWrites(SERVICE, uuid("19")).get(0));
        manager.SetAlarm(Collections.singletonList(new AlarmSetting(true, -50, true, 30, 0, 0, 0, 0)), null);
        // A low limit of -50 is refused, while -10 was accepted.
        assertArrayEquals(new Object[]{false}, calls.await("onSetAlarm", 2, 5));
        manager.GetAlarm();
        // Index 1 of onGetAlarm is the temperature alarm list, and its first entry holds the
        // values read from characteristic 19.
        List<?> alarms = (List<?>) calls.await("onGetAlarm", 1, 5)[1];
        assertEquals(-10.0, ((AlarmSetting) alarms.get(0)).getL(), 0);
        assertEquals(30.0, ((AlarmSetting) alarms.get(0)).getH(), 0);

        manager.SetSaveChanged(true);
        assertArrayEquals(new Object[]{true}, calls.await("onSetSaveChanged", 1, 5));
    }

    @Test
    public void configureFailsOnWhatTheLoggerLacks() {
        // No characteristics are set, so every read and write the manager tries has nothing to
        // reach.
        BlePeripheral logger = new BlePeripheral(MAC, "BT04", -50, new byte[0]);
        Calls calls = new Calls();
        com.obvania.devices.bt04.ConfigManager manager = new com.obvania.devices.bt04.ConfigManager();
        manager.Initialize(connect(MAC), Calls.record(IConfigCallback.class, calls));

        manager.Unlock("12345");
        assertArrayEquals(new Object[]{true, false}, calls.await("onUnlock", 1, 5));
        // The five-digit password fails before anything is written to characteristic 13.
        assertTrue(logger.getWrites(SERVICE, uuid("13")).isEmpty());
        manager.Unlock("123456");
        // A six-digit password still fails here because characteristic 13 does not exist.
        assertArrayEquals(new Object[]{true, false}, calls.await("onUnlock", 2, 5));
        manager.GetDeviceInfo();
        assertEquals(false, calls.await("onDeviceInfo", 1, 5)[0]);
        // a new password that is no six digits
        com.obvania.devices.bt05b.ConfigManager bt05b = new com.obvania.devices.bt05b.ConfigManager();
        // Sharing calls with the BT04 manager is fine because await counts calls per method name,
        // and nothing has called onSetPassword yet.
        bt05b.Initialize(connect(MAC), Calls.record(IConfigCallback.class, calls));
        bt05b.SetPassword(1, "12a45");
        assertArrayEquals(new Object[]{false}, calls.await("onSetPassword", 1, 5));

        BleManager.getInstance().disconnect(logger.getDevice());
        manager.SetSaveChanged(true);
        // The callback still arrives after the disconnect, and only the fact that it arrived is
        // checked.
        calls.await("onSetSaveChanged", 1, 5);
        assertFalse(manager.IsCnnected());
    }

    /** A BT04 data-record packet: type 0 and serial, then 3-byte samples. */
    static byte[] sample(int humidity, int rawTemperature) {
        // Humidity sits above bit 17 and the raw temperature at bit 6. sample(50, 253) is 0x640000
        // | 0x3F40 = 0x643F40, read back as 50.0 and 25.3. A raw value of 2038 is -10 in 11 bits,
        // which gives -1.0.
        int bits = (humidity << 17) | (rawTemperature << 6);
        return new byte[]{(byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    @Test
    public void downloadFromBt04() {
        BlePeripheral logger = new BlePeripheral(MAC, "BT04", -50, new byte[0]);
        logger.setValue(SERVICE, uuid("13"), null);
        logger.setValue(SERVICE, uuid("21"), null);
        logger.setValue(SERVICE, uuid("22"), new byte[]{1});
        logger.setValue(SERVICE, uuid("16"), new byte[]{0x00, 0x3C, 0x00, 0x3C});
        logger.setValue(SERVICE, uuid("18"), new byte[]{0x04, 0x00});
        logger.setValue(SERVICE, uuid("19"), new byte[]{-5, 25});
        // The text is zero-padded to 20 bytes; the manager returns it as info[11], and "Truck 7"
        // as info[10].
        logger.setValue(SERVICE, uuid("27"), Arrays.copyOf("Note".getBytes(), 20));
        logger.setValue(SERVICE, uuid("28"), new byte[20]);
        logger.setValue(SERVICE, uuid("29"), Arrays.copyOf("Truck 7".getBytes(), 20));
        logger.setValue(SERVICE, uuid("2A"), new byte[20]);
        logger.setValue(SERVICE, uuid("2B"), new byte[16]);

        Calls calls = new Calls();
        com.obvania.devices.bt04.DataManager manager = new com.obvania.devices.bt04.DataManager();
        manager.Initialize(connect(MAC), Calls.record(IDataCallback.class, calls));

        manager.Unlock("123456");
        assertArrayEquals(new Object[]{true, true}, calls.await("onUnlock", 1, 5));
        manager.GetLogStatus();
        assertArrayEquals(new Object[]{true, DeviceRecordType.Recording}, calls.await("onGetLogStatus", 1, 5));
        manager.RequestDataInfo();
        String[] info = (String[]) calls.await("onRequestDataInfo", 1, 5)[1];
        assertEquals("4", info[0]);
        assertEquals("60", info[2]);
        assertEquals(DeviceRecordType.Recording.ordinal() + "", info[3]);
        assertEquals("Truck 7", info[10]);
        assertEquals("Note", info[11]);
        manager.GetAlarm();
        AlarmSetting alarm = (AlarmSetting) ((List<?>) calls.await("onGetAlarm", 1, 5)[1]).get(0);
        assertEquals(-5.0, alarm.getL(), 0);
        assertEquals(25.0, alarm.getH(), 0);

        manager.Receive(true);
        // onReceive arrives with true, true before any packet is sent.
        assertArrayEquals(new Object[]{true, true}, calls.await("onReceive", 1, 5));
        // a header packet: start 1700000000 s, interval 60 s, two samples; then two more samples
        byte[] header = {0x20, 0x00, 0x65, 0x53, (byte) 0xF1, 0x00, 0x00, 0x00, 0x00, 0x3C};
        logger.notify(SERVICE, uuid("21"), BytesUtil.Merge(header, sample(50, 253), sample(40, 2038)));
        logger.notify(SERVICE, uuid("21"), BytesUtil.Merge(new byte[]{0x00, 0x01}, sample(101, 0), sample(30, 1249)));
        logger.notify(SERVICE, uuid("21"), new byte[]{0x60, 0x02, 0x00, 0x04, 0x00, 0x00});

        // Records are numbered from 0 and spaced 60 s from the header's start: the fourth is 180
        // 000 ms after the first.
        List<?> data = (List<?>) calls.await("onData", 1, 15)[0];
        assertEquals(4, data.size());
        LoggingData first = (LoggingData) data.get(0);
        assertEquals(0, first.getID());
        assertEquals(25.3, first.getTemperature(), 1e-9);
        assertEquals(50.0, first.getHumidity(), 1e-9);
        assertEquals(1700000000000L, first.getCreateTime());
        assertEquals(-1.0, ((LoggingData) data.get(1)).getTemperature(), 1e-9);
        assertEquals(1700000060000L, ((LoggingData) data.get(1)).getCreateTime());
        // This is the sample written with humidity 101, reported as -1000.
        assertEquals(-1000, ((LoggingData) data.get(2)).getHumidity(), 0);
        assertEquals(124.9, ((LoggingData) data.get(3)).getTemperature(), 1e-9);
        assertEquals(1700000180000L, ((LoggingData) data.get(3)).getCreateTime());
        // all(...).get(count - 1) is the most recent onProgress call, which has to be 100 once the
        // download is complete.
        assertEquals(100, calls.all("onProgress").get(calls.count("onProgress") - 1)[0]);

        manager.SetStop();
        assertArrayEquals(new Object[]{true}, calls.await("onStop", 1, 5));
        // SetStop writes 0 to characteristic 22, which held 1 before.
        assertArrayEquals(new byte[]{0}, logger.getWrites(SERVICE, uuid("22")).get(0));
    }

    @Test
    public void receiveWithNoRecordsReportsNull() {
        BlePeripheral logger = new BlePeripheral(MAC, "BT04", -50, new byte[0]);
        logger.setValue(SERVICE, uuid("21"), null);
        Calls calls = new Calls();
        com.obvania.devices.bt04.DataManager manager = new com.obvania.devices.bt04.DataManager();
        manager.Initialize(connect(MAC), Calls.record(IDataCallback.class, calls));
        manager.Receive(true);
        calls.await("onReceive", 1, 5);
        // Receive(false) ends a transfer that received no packets: onReceive carries false as its
        // second argument, and onData is passed null instead of an empty list.
        manager.Receive(false);
        assertArrayEquals(new Object[]{true, false}, calls.await("onReceive", 2, 5));
        assertArrayEquals(new Object[]{null}, calls.await("onData", 1, 5));
        manager.GetLogStatus();
        // With no characteristic 22 the status read fails and reports Unknown.
        assertArrayEquals(new Object[]{false, DeviceRecordType.Unknown}, calls.await("onGetLogStatus", 1, 5));
    }

    @Test
    public void commandProtocolManagersEndInFailure() {
        BlePeripheral logger = new BlePeripheral(MAC, "BT03", -50, new byte[0]);
        Calls calls = new Calls();
        com.obvania.devices.bt03.ConfigManager manager = new com.obvania.devices.bt03.ConfigManager();
        manager.Initialize(connect(MAC), Calls.record(IConfigCallback.class, calls));
        manager.Unlock("123456");
        // The BT03 managers get no answer from a peripheral that has no characteristics, so they
        // report failure; a 10-s wait allows for that.
        assertArrayEquals(new Object[]{false, false}, calls.await("onUnlock", 1, 10));
        // an empty alarm list is sent as a disabled alarm
        manager.SetAlarm(Collections.<AlarmSetting>emptyList(), null);
        assertArrayEquals(new Object[]{false}, calls.await("onSetAlarm", 1, 10));

        Calls dataCalls = new Calls();
        // A u06L100 manager is used through its u06 type, so these calls go through the u06
        // methods or their overrides.
        com.obvania.devices.u06.DataManager data = new com.obvania.devices.u06L100.DataManager();
        data.Initialize(connect(MAC), Calls.record(IDataCallback.class, dataCalls));
        data.GetLogStatus();
        assertEquals(false, dataCalls.await("onGetLogStatus", 1, 10)[0]);

        Calls configCalls = new Calls();
        com.obvania.devices.u06.ConfigManager config = new com.obvania.devices.u06L100.ConfigManager();
        config.Initialize(connect(MAC), Calls.record(IConfigCallback.class, configCalls));
        config.SetAlarm(Collections.<AlarmSetting>emptyList(), null);
        assertArrayEquals(new Object[]{false}, configCalls.await("onSetAlarm", 1, 10));
        // a logger that takes the frame but never answers: the second data byte hides the list
        logger.setValue(config.CONFIG_SERVICE, config.TX, null);
        config.SetPDFSetting("", false, "Room");
        assertArrayEquals(new Object[]{false}, configCalls.await("onSetPDFSetting", 1, 10));
        // The frame was written even though no reply came.
        assertEquals(1, logger.getWrites(config.CONFIG_SERVICE, config.TX).get(0)[3]);
    }

    /** A bt03 data pack: its length, then type 1 and 6-byte records of seconds and temperature. */
    static byte[] bt03Pack(int seconds, int temperature) {
        // The length field 7, 0 is little-endian and counts the bytes after it: the type byte plus
        // a 6-byte record. Seconds follow in four little-endian bytes, then the temperature in
        // tenths in two.
        return new byte[]{7, 0, 1, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24), (byte) temperature, (byte) (temperature >> 8)};
    }

    @Test
    public void bt03ReceiveStartsEachSyncAfresh() {
        BlePeripheral logger = new BlePeripheral(MAC, "BT03", -50, new byte[0]);
        Calls calls = new Calls();
        com.obvania.devices.bt03.DataManager manager = new com.obvania.devices.bt03.DataManager();
        manager.Initialize(connect(MAC), Calls.record(IDataCallback.class, calls));
        logger.setValue(manager.DATA_SERVICE, manager.RX, null);
        manager.Notify();
        // These four bytes follow each sync's packs, and onData is awaited after them.
        byte[] end = {0, 0, (byte) 0xFF, 0};

        // the first sync ends with the first byte of a pack that never comes
        manager.Receive(true);
        logger.notify(manager.DATA_SERVICE, manager.RX, BytesUtil.Merge(bt03Pack(1700000000, 215), new byte[]{7}));
        logger.notify(manager.DATA_SERVICE, manager.RX, end);
        assertEquals(1, ((List<?>) calls.await("onData", 1, 10)[0]).size());

        manager.Receive(true);
        logger.notify(manager.DATA_SERVICE, manager.RX, bt03Pack(1700000060, 223));
        logger.notify(manager.DATA_SERVICE, manager.RX, end);
        List<?> data = (List<?>) calls.await("onData", 2, 10)[0];
        // Exactly one record, with the second pack's time and 22.3, shows that the leftover byte 7
        // from the first sync was not joined to this data.
        assertEquals(1, data.size());
        assertEquals(1700000060000L, ((LoggingData) data.get(0)).getCreateTime());
        assertEquals(22.3, ((LoggingData) data.get(0)).getTemperature(), 1e-9);
    }

    @Test
    public void commandFraming() {
        com.obvania.devices.bt03.Command.Command cmd = new com.obvania.devices.bt03.Command.Command(new byte[]{0x10, 0x01}, new byte[]{0x05});
        // The length byte is the payload plus one: three payload bytes give 0x04, and an empty
        // command gives 0x01.
        assertArrayEquals(new byte[]{0x2A, 0x04, 0x10, 0x01, 0x05, 0x23}, cmd.GetWriteCmd());
        assertArrayEquals(new byte[]{0x2A, 0x01, 0x23}, new com.obvania.devices.bt03.Command.Command(new byte[]{}, null).GetWriteCmd());

        cmd.Revice(new byte[]{0x26, 0x11, 0x01, 0x01, 0x07, 0x08, 0x23});
        // A reply whose command bytes differ (0x11 instead of 0x10) is ignored and leaves
        // ResponseData null.
        assertNull(cmd.ResponseData);
        cmd.Revice(new byte[]{0x26, 0x10, 0x01, 0x01, 0x07, 0x08, 0x23});
        assertEquals(com.obvania.devices.bt03.Command.CommandStatus.OK, cmd.Status);
        // A 0x01 after the command bytes gives OK, and the bytes before the 0x23 end become
        // ResponseData.
        assertArrayEquals(new byte[]{0x07, 0x08}, cmd.ResponseData);
        cmd.Revice(new byte[]{0x26, 0x10, 0x01, 0x02, 0x23});
        // A 0x02 in the same place gives Error.
        assertEquals(com.obvania.devices.bt03.Command.CommandStatus.Error, cmd.Status);

        com.obvania.devices.bt03.Command.Command empty = new com.obvania.devices.bt03.Command.Command(new byte[]{}, null);
        empty.Revice(new byte[]{0x26, 0x10, 0x01, 0x01, 0x23});
        // A command with no bytes is marked Error even for a reply shaped like the one the first
        // command accepted as OK.
        assertEquals(com.obvania.devices.bt03.Command.CommandStatus.Error, empty.Status);
    }
}
