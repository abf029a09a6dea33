/*
 * Drives DfuService against simulated loggers. A BlePeripheral made with a MAC can be connected to
 * through BleManager, and it keeps each write per characteristic, so tests inspect what was sent.
 * registerListener binds a DfuService to one MAC, and start sends the firmware. Calls records the
 * IDfuCallback calls, which the tests await because the BLE stub answers on the main looper.
 */
package com.obvania.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvania.Calls;
import com.obvania.bluetooth.BlePeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DfuServiceTest {
    static final String MAC = "AA:BB:CC:DD:EE:DF";

    static BlePeripheral logger(boolean acceptsData) {
        DfuService dfu = new DfuService();
        // An empty advertisement; only the MAC ties this logger to the service under test.
        BlePeripheral logger = new BlePeripheral(MAC, "BT04", -50, new byte[0]);
        // The stub refuses writes to a characteristic the peripheral lacks, so leaving out
        // DFU_Data makes data writes fail while control writes go through.
        logger.setValue(dfu.DFU_SERVICE, dfu.DFU_Control, null);
        if (acceptsData)
            logger.setValue(dfu.DFU_SERVICE, dfu.DFU_Data, null);
        return logger;
    }

    @Test
    public void firmwareReachesTheLoggerInPackets() {
        byte[] firmware = new byte[45];
        for (int i = 0; i < firmware.length; i++)
            firmware[i] = (byte) i;
        BlePeripheral logger = logger(true);
        Calls calls = new Calls();
        DfuService dfu = new DfuService();
        dfu.registerListener(MAC, Calls.record(IDfuCallback.class, calls));
        dfu.start(firmware);

        assertArrayEquals(new Object[]{true}, calls.await("onDfuCompleted", 1, 10));
        assertEquals(1, calls.count("onDfuStarted"));
        List<byte[]> control = logger.getWrites(dfu.DFU_SERVICE, dfu.DFU_Control);
        // Two control writes, 00 first and 03 second.
        assertEquals(2, control.size());
        assertArrayEquals(new byte[]{0x00}, control.get(0));
        assertArrayEquals(new byte[]{0x03}, control.get(1));
        List<byte[]> packets = logger.getWrites(dfu.DFU_SERVICE, dfu.DFU_Data);
        // 45 bytes in 20-byte packets, the split size BleManager reports, give 20 + 20 + 5.
        assertEquals(3, packets.size());
        assertEquals(20, packets.get(0).length);
        assertEquals(5, packets.get(2).length);
        // Joined back together, the packets equal the firmware, so no byte is lost or reordered.
        assertArrayEquals(firmware, com.obvania.utils.BytesUtil.Merge(packets.get(0), packets.get(1), packets.get(2)));
        List<Object[]> progress = calls.all("onDfuProgressChanged");
        assertEquals(100, progress.get(progress.size() - 1)[0]);

        dfu.unregisterListener();
        // Unregistering after completion leaves the three data writes as they were.
        assertTrue(logger.getWrites(dfu.DFU_SERVICE, dfu.DFU_Data).size() == 3);
    }

    @Test
    public void nullFirmwareOrFailedWriteEndsInFailure() {
        logger(true);
        Calls calls = new Calls();
        DfuService dfu = new DfuService();
        dfu.registerListener(MAC, Calls.record(IDfuCallback.class, calls));
        dfu.start(null);
        assertArrayEquals(new Object[]{false}, calls.await("onDfuCompleted", 1, 10));

        // a single packet, which is also the last one, that the logger refuses
        BlePeripheral refusing = logger(false);
        Calls failed = new Calls();
        DfuService second = new DfuService();
        second.registerListener(MAC, Calls.record(IDfuCallback.class, failed));
        second.start(new byte[10]);
        assertArrayEquals(new Object[]{false}, failed.await("onDfuCompleted", 1, 10));
        // Only one control write went out before the refused data write ended the run.
        assertEquals(1, refusing.getWrites(second.DFU_SERVICE, second.DFU_Control).size());

        // a repeated start on the same service, to a logger that now takes every packet
        refusing.setValue(second.DFU_SERVICE, second.DFU_Data, null);
        // The same DfuService is started again after its failed run.
        second.start(new byte[45]);
        assertArrayEquals(new Object[]{true}, failed.await("onDfuCompleted", 2, 10));
        // Three control writes in all: one from the failed run and two from this one.
        assertEquals(3, refusing.getWrites(second.DFU_SERVICE, second.DFU_Control).size());

        // a logger that is out of range
        Calls absent = new Calls();
        DfuService third = new DfuService();
        // No simulated logger has this MAC; onDfuStarted is still reported once before the false
        // completion.
        third.registerListener("AA:BB:CC:DD:EE:00", Calls.record(IDfuCallback.class, absent));
        third.start(new byte[10]);
        assertArrayEquals(new Object[]{false}, absent.await("onDfuCompleted", 1, 10));
        assertEquals(1, absent.count("onDfuStarted"));
    }
}
