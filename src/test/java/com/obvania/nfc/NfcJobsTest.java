/*
 * Runs the NFC reader manager and the NFC01 and NFC02 device code against a simulated logger tag
 * under Robolectric's NfcAdapter shadow. LoggerTag holds the logger's state and builds a Tag for a
 * given UID and technology. Its Frames list holds the frames it received, so tests check both the
 * callback results and what was sent. enableNfc runs before each test to init the NfcReaderManager
 * singleton and switch the shadow adapter on, and the RealTagTechnology shadow lets the
 * framework's NfcA and NfcV code reach the tag. Calls gathers the callbacks, through Forward and
 * ReadForward where the callback types are abstract classes.
 */
package com.obvania.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import com.obvania.Calls;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.callback.NfcScanCallback;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.tag.LoggerTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTagTechnology.class)
public class NfcJobsTest {
    static final byte[] UID = {0x04, (byte) 0xA1, 0x2B, 0x3C};
    NfcAdapter adapter;

    @Before
    public void enableNfc() {
        // The hardware flag and the NFC system feature are set before init, which fetches the
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcReaderManager.getInstance().init(RuntimeEnvironment.getApplication());
        adapter = NfcReaderManager.getInstance().GetNfcAdapter();
        // Some tests switch the adapter off to reach the NFC-off paths, so each test starts by
        // turning it on.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * The samples straddle the alarm limits 2 and 8: 1.5 and 8.5 lie outside, and 2.0 and 8.0 sit
     * on the limits.
     */
    static LoggerTag logger() {
        LoggerTag tag = new LoggerTag();
        tag.Status = LoggerTag.STATUS_DELAY;
        // StartTime and Interval are seconds; RequestDataInfo reports them as 1700000000000 and
        // 300000 milliseconds.
        tag.StartTime = 1700000000;
        tag.Interval = 300;
        tag.Delay = 5;
        tag.Low = 2;
        tag.High = 8;
        tag.Samples = Arrays.asList(1.5, 2.0, 8.0, 8.5);
        tag.Rssi = -40;
        tag.Temperature = 4.5;
        tag.Voltage = 3.1;
        return tag;
    }

    @Test
    public void scanReportsDiscoveredTags() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calls calls = new Calls();
        NfcScanCallback callback = Calls.record(NfcScanCallback.class, calls);
        assertTrue(NfcReaderManager.getInstance().isNfcEnable());

        NfcReaderManager.getInstance().scan(activity, callback);
        // onScanStarted reports true while the adapter is on.
        assertArrayEquals(new Object[]{true}, calls.all("onScanStarted").get(0));
        shadowOf(adapter).dispatchTagDiscovered(logger().toTag(UID, TagTechnology.NFC_V));
        NfcDevice found = (NfcDevice) calls.all("onLeScan").get(0)[0];
        // The UID bytes 04 A1 2B 3C become the colon-separated MAC.
        assertEquals("04:A1:2B:3C", found.getMac());

        NfcReaderManager.getInstance().cancelScan(activity);
        // cancelScan leaves reader mode.
        assertFalse(shadowOf(adapter).isInReaderMode());

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the second scan reports false in its own, second onScanStarted.
        NfcReaderManager.getInstance().scan(activity, callback);
        assertArrayEquals(new Object[]{false}, calls.all("onScanStarted").get(1));
    }

    @Test
    public void liveValuesAreReadFromAnNfc01Tag() {
        LoggerTag tag = logger();
        com.obvania.devices.nfc01.Device device = new com.obvania.devices.nfc01.Device();
        assertTrue(device.fromNfcBroadcast(new NfcDevice(tag.toTag(UID, TagTechnology.NFC_A))));
        assertEquals(DeviceType.NFC01, device.getDeviceType());
        assertEquals("04:A1:2B:3C", device.getID());
        assertEquals(-40, device.getRssi());
        assertEquals(4.5, device.getTemperature(), 0);
        assertEquals(3.1, device.getVoltage(), 0);
        // One frame, "0", reached the tag for the live read.
        assertEquals(Arrays.asList("0"), tag.Frames);

        // NFC02 accepts the same logger as an NfcV tag.
        assertTrue(new com.obvania.devices.nfc02.Device().fromNfcBroadcast(new NfcDevice(tag.toTag(UID, TagTechnology.NFC_V))));
        // a tag that is neither NfcA nor NfcV is no NFC01
        assertFalse(new com.obvania.devices.nfc01.Device().fromNfcBroadcast(new NfcDevice(tag.toTag(UID, TagTechnology.ISO_DEP))));
    }

    @Test
    public void logStatusStartStopAndDataAreReadFromAnNfc01Tag() {
        LoggerTag tag = logger();
        Calls calls = new Calls();
        com.obvania.devices.nfc01.DataManager manager = new com.obvania.devices.nfc01.DataManager();
        // The DataManager is bound to an NfcV tag and reports each result through IDataCallback.
        manager.Initialize(new NfcDevice(tag.toTag(UID, TagTechnology.NFC_V)), Calls.record(IDataCallback.class, calls));

        manager.SetStart();
        // SetStart moves the tag from STATUS_DELAY to STATUS_RECORDING.
        assertArrayEquals(new Object[]{true}, calls.await("onStart", 1, 10));
        assertEquals(LoggerTag.STATUS_RECORDING, tag.Status);
        manager.GetLogStatus();
        assertArrayEquals(new Object[]{true, DeviceRecordType.Recording}, calls.await("onGetLogStatus", 1, 10));

        manager.RequestDataInfo();
        // The second argument of onRequestDataInfo holds the info strings.
        String[] info = (String[]) calls.await("onRequestDataInfo", 1, 10)[1];
        assertEquals("1", info[0]);
        assertEquals("1700000000000", info[1]);
        assertEquals("300", info[2]);
        // info[3] is the record status as its DeviceRecordType ordinal.
        assertEquals(DeviceRecordType.Recording.ordinal() + "", info[3]);
        assertEquals("300000", info[4]);
        // onGetAlarm and onData arrive after the data request as well.
        Object[] alarms = calls.await("onGetAlarm", 1, 10);
        assertEquals(true, alarms[0]);
        AlarmSetting alarm = (AlarmSetting) ((List<?>) alarms[1]).get(0);
        // The alarm carries the tag's Low 2 and High 8.
        assertEquals(2.0, alarm.getL(), 0);
        assertEquals(8.0, alarm.getH(), 0);
        List<?> data = (List<?>) calls.await("onData", 1, 10)[0];
        assertEquals(4, data.size());
        // A sample on a limit counts as Normal: 1.5 < 2 is Alarm_L, 2.0 and 8.0 are Normal, and
        // 8.5 > 8 is Alarm_H.
        LoggingData.DataType[] types = {LoggingData.DataType.Alarm_L, LoggingData.DataType.Normal, LoggingData.DataType.Normal, LoggingData.DataType.Alarm_H};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], ((LoggingData) data.get(i)).getDataTypeID());
            // Sample i is dated start plus i intervals, e.g. the fourth at 1700000000000 + 3 *
            // 300000 = 1700000900000.
            assertEquals(1700000000000L + i * 300000L, ((LoggingData) data.get(i)).getCreateTime());
        }

        manager.SetStop();
        assertArrayEquals(new Object[]{true}, calls.await("onStop", 1, 10));
        assertEquals(LoggerTag.STATUS_STOP, tag.Status);
        // The frames the tag got over start, status, info and stop, in the order they came.
        assertEquals(Arrays.asList("7", "9", "9,1", "8"), tag.Frames);
    }

    @Test
    public void connectFailsForAnAbsentTagOrWithNfcOff() {
        LoggerTag tag = logger();
        // An absent tag makes connect fail before any read.
        tag.Present = false;
        Calls connector = new Calls();
        Calls reader = new Calls();
        NfcDevice device = new NfcDevice(tag.toTag(UID, TagTechnology.NFC_A));
        NfcReaderManager.getInstance().connect(device, 0, null, new Forward(connector), new ReadForward(reader));
        assertEquals(1, connector.count("onConnectFail"));
        assertEquals(0, connector.count("onConnectSuccess"));
        assertEquals(0, reader.count("onReadSuccess"));

        // an unknown register is refused, the tag still closed
        tag.Present = true;
        // Register 5 with argument x reaches the tag as "5,x", its first frame, so the absent-tag
        // attempt sent none.
        NfcReaderManager.getInstance().connect(device, 5, new String[]{"x"}, new Forward(connector), new ReadForward(reader));
        assertEquals(1, reader.count("onReadFailure"));
        // The tag is still disconnected after the read fails.
        assertEquals(1, connector.count("onDisConnected"));
        assertEquals("5,x", tag.Frames.get(0));

        shadowOf(adapter).setEnabled(false);
        NfcReaderManager.getInstance().connect(device, 0, null, new Forward(connector), new ReadForward(reader));
        assertEquals(2, connector.count("onConnectFail"));
        // With NFC off, connect fails without sending a frame.
        assertEquals(1, tag.Frames.size());
    }

    /**
     * Method names match NfcConnectorCallback, so the calls Forward hands on are counted under
     * those names.
     */
    interface ConnectorCallback {
        void onStartConnect();

        void onConnectSuccess();

        void onConnectFail(Exception exception);

        void onDisConnected();
    }

    /**
     * Method names match NfcReadCallback, for ReadForward to hand its calls on.
     */
    interface ReadCallback {
        void onReadSuccess(String[] readInfo);

        void onReadFailure(Exception exception);
    }

    /** The NFC callbacks are abstract classes: these hand their calls to a recorder. */
    static class Forward extends NfcConnectorCallback {
        final ConnectorCallback to;

        Forward(Calls calls) {
            to = Calls.record(ConnectorCallback.class, calls);
        }

        public void onStartConnect() {
            to.onStartConnect();
        }

        public void onConnectSuccess() {
            to.onConnectSuccess();
        }

        public void onConnectFail(Exception exception) {
            to.onConnectFail(exception);
        }

        public void onDisConnected() {
            to.onDisConnected();
        }
    }

    /**
     * Hands read results on in the same way that Forward hands on connection events.
     */
    static class ReadForward extends NfcReadCallback {
        final ReadCallback to;

        ReadForward(Calls calls) {
            to = Calls.record(ReadCallback.class, calls);
        }

        public void onReadSuccess(String[] readInfo) {
            to.onReadSuccess(readInfo);
        }

        public void onReadFailure(Exception exception) {
            to.onReadFailure(exception);
        }
    }
}
