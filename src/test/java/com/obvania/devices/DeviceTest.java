/*
 * Checks that each logger model's Device class recognises its own advertisements and reads them.
 * advertising builds raw advertisement bytes from AD records, wraps them in a BlePeripheral at
 * RSSI -60, and hands its BleDevice to fromBroadcast; the boolean it returns says whether that
 * model took the record. The serviceData overloads fill in the fixed parts of a service-data
 * record, so a test varies only hardware type, version, temperature, humidity and alarm byte. A
 * Device object keeps state across broadcasts, so the order of fromBroadcast calls on one object
 * matters.
 */
package com.obvania.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvania.bluetooth.BlePeripheral;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** An advertisement made of AD records, each given as its type and value in hex. */
    static BleDevice advertising(String... typeAndValue) {
        StringBuilder sb = new StringBuilder();
        // Each record gets a length byte put in front of it, counted in bytes as half its hex
        // digits and including the type byte: "0201" is two bytes, so it becomes "020201".
        for (String record : typeAndValue)
            sb.append(String.format("%02X", record.length() / 2)).append(record);
        // The MAC and name are fixed; the RSSI given here comes back through getRssi, and
        // fromBroadcast parses the returned BleDevice.
        return new BlePeripheral("AA:BB:CC:DD:EE:01", "Logger", -60, HexUtil.hexStringToBytes(sb.toString())).getDevice();
    }

    // service data: uuid AABB, frame 00, hardware type, version, ID A1B2C3D4, battery 0x64,
    // length 04, temperature, humidity, two bytes, alarm byte
    static BleDevice serviceData(String type, String version, String temperature, String alarm) {
        // Humidity defaults to 1388, which the first BT04 read reports as 50.00.
        return serviceData(type, version, temperature, "1388", alarm);
    }

    static BleDevice serviceData(String type, String version, String temperature, String humidity, String alarm) {
        // After UUID AABB and frame 00 come the fixed ID A1B2C3D4, battery 64, length 04, and the
        // two 0000 bytes before the alarm byte; "640" + "4" is battery 64 followed by length 04.
        return advertising("0201", "16AABB00" + type + version + "A1B2C3D4640" + "4" + temperature + humidity + "0000" + alarm);
    }

    @Test
    public void serviceDataLoggersAreRecognisedAndRead() {
        com.obvania.devices.bt04.Device bt04 = new com.obvania.devices.bt04.Device();
        // Alarm byte 40 shows as 3 in the first slot of getAlarmStatus; the second slot is -1.
        assertTrue(bt04.fromBroadcast(serviceData("0004", "25", "0A28", "40")));
        assertEquals(DeviceType.BT04, bt04.getDeviceType());
        assertEquals("0004", bt04.getHardwareType());
        assertEquals("25", bt04.getVersion());
        assertEquals("A1B2C3D4", bt04.getID());
        assertEquals(-60, bt04.getRssi());
        // Battery byte 64 gives 100.
        assertEquals(100, bt04.getBattery());
        // Fields are hundredths here: temperature 0A28 is 2600, giving 26.00, and humidity 1388 is
        // 5000, giving 50.00.
        assertEquals(26.00, bt04.getTemperature(), 1e-9);
        assertEquals(50.00, bt04.getHumidity(), 1e-9);
        assertArrayEquals(new int[]{3, -1}, bt04.getAlarmStatus());
        // later broadcasts: no temperature reading, then no humidity reading (top bits set), and
        // the alarm bit clear; a field without a reading keeps its last value
        assertTrue(bt04.fromBroadcast(serviceData("0004", "25", "8000", "0FA0", "00")));
        // The 8000 temperature is skipped while 0FA0 still updates humidity to 40.00, so each
        // field is judged on its own.
        assertEquals(26.00, bt04.getTemperature(), 1e-9);
        assertEquals(40.00, bt04.getHumidity(), 1e-9);
        // With alarm byte 00 the first slot drops back to 0.
        assertArrayEquals(new int[]{0, -1}, bt04.getAlarmStatus());
        assertTrue(bt04.fromBroadcast(serviceData("0004", "25", "0A28", "9000", "00")));
        // Humidity 9000 leaves the 40.00 from the broadcast before.
        assertEquals(40.00, bt04.getHumidity(), 1e-9);
        com.obvania.devices.bt04b.Device bt04b = new com.obvania.devices.bt04b.Device();
        assertTrue(bt04b.fromBroadcast(serviceData("0104", "26", "0A28", "9000", "00")));
        // A new BT04B has no earlier humidity, so the same no-reading field 9000 comes out as
        // -1000.
        assertEquals(-1000, bt04b.getHumidity(), 1e-9);

        com.obvania.devices.bt05.Device bt05 = new com.obvania.devices.bt05.Device();
        // BT05 reads 412C as -3.00.
        assertTrue(bt05.fromBroadcast(serviceData("0005", "12", "412C", "00")));
        assertEquals(-3.00, bt05.getTemperature(), 1e-9);
        assertArrayEquals(new int[]{0, -1}, bt05.getAlarmStatus());
        // Alarm byte 40 and then 00 again: the status follows each broadcast and does not stay
        // set.
        assertTrue(bt05.fromBroadcast(serviceData("0005", "12", "412C", "40")));
        assertArrayEquals(new int[]{3, -1}, bt05.getAlarmStatus());
        assertTrue(bt05.fromBroadcast(serviceData("0005", "12", "412C", "00")));
        assertArrayEquals(new int[]{0, -1}, bt05.getAlarmStatus());

        // BT04B takes version 26, one above the 25 it refuses below; BT05B takes hardware type
        // 0105.
        assertTrue(new com.obvania.devices.bt04b.Device().fromBroadcast(serviceData("0104", "26", "0A28", "00")));
        assertTrue(new com.obvania.devices.bt05b.Device().fromBroadcast(serviceData("0105", "13", "0A28", "00")));
    }

    @Test
    public void recordsOfAnotherModelOrVersionOrLengthAreRefused() {
        // a BT04 record is no BT05
        assertFalse(new com.obvania.devices.bt05.Device().fromBroadcast(serviceData("0004", "25", "0A28", "40")));
        // versions below each model's floor, or not decimal
        assertFalse(new com.obvania.devices.bt04.Device().fromBroadcast(serviceData("0004", "24", "0A28", "40")));
        // BT04B refuses 25 although BT04 accepts it, so each model has its own floor.
        assertFalse(new com.obvania.devices.bt04b.Device().fromBroadcast(serviceData("0104", "25", "0A28", "40")));
        // "0C" holds a letter, so it is refused where "12" passes.
        assertFalse(new com.obvania.devices.bt05.Device().fromBroadcast(serviceData("0005", "0C", "0A28", "40")));
        // unknown hardware type, no record, a record cut short
        assertFalse(new com.obvania.devices.bt04.Device().fromBroadcast(serviceData("0099", "25", "0A28", "40")));
        // A lone record with no service or manufacturer data.
        assertFalse(new com.obvania.devices.bt03.Device().fromBroadcast(advertising("0201")));
        // A manufacturer record that stops right after its version bytes.
        assertFalse(new com.obvania.devices.bt03.Device().fromBroadcast(advertising("FF23FF030105")));
    }

    @Test
    public void manufacturerDataLoggersAreRecognisedAndRead() {
        // 23FF, type, version 0105, 00, ID, 000000, voltage 64, status 16, alarm 02, unit 01,
        // temperature 6480 (little-endian 0x8064), humidity FA00; name "BT03" padded with FF
        String ff = "0105" + "00" + "11223344" + "000000" + "64" + "16" + "02" + "01" + "6480";
        com.obvania.devices.bt03.Device bt03 = new com.obvania.devices.bt03.Device();
        // The second record, type 09, carries the name; getName drops the FF padding.
        assertTrue(bt03.fromBroadcast(advertising("FF23FF03" + ff, "0942543033FFFF")));
        assertEquals(DeviceType.BT03, bt03.getDeviceType());
        assertEquals("BT03", bt03.getName());
        // Version bytes 01 and 05 come out as "1.05".
        assertEquals("1.05", bt03.getVersion());
        assertEquals("11223344", bt03.getID());
        // Voltage byte 64 gives 3.0, and the one status byte 16 yields lock level 1, full data and
        // Recording.
        assertEquals(3.0, bt03.getVoltage(), 1e-9);
        assertEquals(1, bt03.getLocklevel());
        assertTrue(bt03.getDataFull());
        assertEquals(DeviceRecordType.Recording, bt03.getRecordStatus());
        assertEquals(2, bt03.getAlarmStatus());
        // Unit byte 01 gives F; the temperature bytes 6480 give -10.0.
        assertEquals(TemperatureUnitType.F, bt03.getTemperatureUnitTypeID());
        assertEquals(-10.0, bt03.getTemperature(), 1e-9);

        com.obvania.devices.bt06.Device bt06 = new com.obvania.devices.bt06.Device();
        // BT06 reads the extra F401 as humidity 50.0 and reports two alarm slots, {2, 0}, where
        // BT03 gives a single 2.
        assertTrue(bt06.fromBroadcast(advertising("FF23FF06" + ff + "F401")));
        assertEquals(50.0, bt06.getHumidity(), 1e-9);
        assertArrayEquals(new int[]{2, 0}, bt06.getAlarmStatus());

        com.obvania.devices.bt07.Device bt07 = new com.obvania.devices.bt07.Device();
        assertTrue(bt07.fromBroadcast(advertising("FF23FF0B" + ff)));
        assertEquals(DeviceType.BT07, bt07.getDeviceType());
        // A BT07 refuses type 03.
        assertFalse(new com.obvania.devices.bt07.Device().fromBroadcast(advertising("FF23FF03" + ff)));

        // the sample records of the u02b and u06 comments
        com.obvania.devices.u02b.Device u02b = new com.obvania.devices.u02b.Device();
        assertTrue(u02b.fromBroadcast(advertising("FF23FF070112494E54424C45000000000000F3")));
        assertEquals(DeviceType.TempU02B, u02b.getDeviceType());
        // 0112 reads as "1.12", as 0105 did above.
        assertEquals("1.12", u02b.getVersion());
        assertEquals("NT424C450000", u02b.getID());
        assertEquals(4.43, u02b.getVoltage(), 1e-9);

        // The u06L60 model is held as a u06 Device, whose getters it answers.
        com.obvania.devices.u06.Device u06 = new com.obvania.devices.u06L60.Device();
        assertTrue(u06.fromBroadcast(advertising("FF2308070112494E54424C45010000FFFEFF00")));
        assertEquals(DeviceType.TempU06L60, u06.getDeviceType());
        assertEquals(DeviceRecordType.Stop, u06.getRecordStatus());
        assertTrue(u06.getUSBPlugIn());
        assertFalse(u06.getSensorEnable());
        assertArrayEquals(new double[]{-60, 160}, u06.getTemperatureRange(), 0);

        // a U06L80 with its name in a second manufacturer record and 25.0 degrees
        com.obvania.devices.u06.Device u06l80 = new com.obvania.devices.u06L80.Device();
        // Two FF records: the first carries the readings, the second the name U06.
        assertTrue(u06l80.fromBroadcast(advertising("FF2308080112494E54424C45010064020000FA00", "FF0000553036FFFF")));
        assertEquals(DeviceType.TempU06L80, u06l80.getDeviceType());
        assertEquals("U06", u06l80.getName());
        assertEquals(25.0, u06l80.getTemperature(), 1e-9);
        assertEquals(DeviceRecordType.Recording, u06l80.getRecordStatus());
    }
}
