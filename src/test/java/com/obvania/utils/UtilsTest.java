/*
 * Checks temperature unit conversion, byte and date helpers, and the parser that pulls the values
 * of one AD type out of a scan record in hex. Results are compared exactly, so the rounding the
 * utilities do is part of what is tested.
 */
package com.obvania.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvania.devices.TemperatureUnitType;

import org.junit.Test;

import java.util.Arrays;

public class UtilsTest {

    @Test
    public void temperatureUnitsConvertBothWays() {
        TemperatureUnitTypeUtil util = new TemperatureUnitTypeUtil(25.05);
        // Results are rounded to one decimal: 25.05 C gives 25.1, F is 25.05 * 1.8 + 32 = 77.09,
        // giving 77.1, and K is 25.05 + 273.15 = 298.2.
        assertEquals(25.1, util.GetTemperature(TemperatureUnitType.C), 0);
        assertEquals(77.1, util.GetTemperature(TemperatureUnitType.F), 0);
        assertEquals(298.2, util.GetTemperature(TemperatureUnitType.K), 0);
        // Rankine is Kelvin times 1.8, 298.2 * 1.8 = 536.76, giving 536.8; Réaumur is 25.05 * 0.8
        // = 20.04, giving 20.0.
        assertEquals(536.8, util.GetTemperature(TemperatureUnitType.R), 0);
        assertEquals(20.0, util.GetTemperature(TemperatureUnitType.Re), 0);

        assertEquals(100.0, util.GetCelsius(TemperatureUnitType.F, 212), 0);
        assertEquals(0.0, util.GetCelsius(TemperatureUnitType.R, 491.67), 0);
        // 0 K converts back to -273.15, rounded to -273.2.
        assertEquals(-273.2, util.GetCelsius(TemperatureUnitType.K, 0), 0);
        assertEquals(25.0, util.GetCelsius(TemperatureUnitType.Re, 20), 0);
        assertEquals(-40.0, util.GetCelsius(TemperatureUnitType.C, -40), 0);
    }

    @Test
    public void helpersCallersUseDirectly() {
        // Little-endian: low byte 0x34 first.
        assertArrayEquals(new byte[]{0x34, 0x12}, TypeConvertUtil.GetDevice2Bytes(0x1234));
        assertEquals(4660, TypeConvertUtil.GetDeivceUint16(new byte[]{0x34, 0x12}));
        // Fewer than two bytes give 0.
        assertEquals(0, TypeConvertUtil.GetDeivceUint16(new byte[]{0x34}));
        assertEquals(255, TypeConvertUtil.GetUint8(-1));

        // The span is the distance between the two seconds values, in either order: 3661 s is 1 h
        // 1 min 1 s, and 90061 s adds one day as a leading field.
        assertEquals("01:01:01", DateUtil.GetTimeSpan(0, 3661));
        assertEquals("1:01:01:01", DateUtil.GetTimeSpan(90061, 0));
        assertEquals(29, DateUtil.GetMaxDayByYearMonth(2024, 2));
        assertEquals("2024/03/05 14:07:09", DateUtil.ToString(DateUtil.fromString("2024/03/05 14:07:09")));
        assertNull(DateUtil.fromString("not a date"));

        // repeated types keep their order; a zero length ends the records
        String scan = "0409414243" + "03FF0102" + "03FF0304" + "00" + "0909";
        // Records are length, type, value: 04 09 414243, then two 03 FF records. Type matching
        // ignores case, and the 00 length stops parsing before 0909.
        assertEquals(Arrays.asList("0102", "0304"), BroadcastPacketsUtil.GetScanParam(scan, "ff"));
        assertNull(BroadcastPacketsUtil.GetScanParam(scan, "16"));
        // A length of 09 with only two bytes left gives null.
        assertNull(BroadcastPacketsUtil.GetScanParam("09FF01", "ff"));
    }
}
