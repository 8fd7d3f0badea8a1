package az_88363.cloudnest.com.az_88363jp.devicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import az_88363.cloudnest.com.az_88363jp.utils.db.DataRecord;
import host.LoggerStandIn;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's DeviceMgr and LoggerDevice against host.LoggerStandIn, the stand-in for the BLE logger. */
@RunWith(RobolectricTestRunner.class)
public class LoggerStandInTest {
    private Context ctx;

    @Before
    public void startApp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        initDeviceMgr();
    }

    /**
     * As the app starts it. Its 1 s timer is cancelled: its stop-and-restart of the scan could fall
     * on a test's single advertisement. The scan that init starts stays on, and disconnect restarts
     * it.
     */
    private void initDeviceMgr() {
        assertTrue(DeviceMgr.init(ctx));
        DeviceMgr.instance.timer.cancel();
    }

    @After
    public void stopApp() {
        if (DeviceMgr.instance != null) DeviceMgr.instance.stop();
        DeviceMgr.instance = null;
    }

    @Test
    public void scanListsTheAdvertisedLoggers() throws Exception {
        List<LoggerStandIn> loggers = LoggerStandIn.load(new File("stubs/loggers.txt"));
        assertTrue(loggers.size() >= 2);
        for (LoggerStandIn l : loggers) l.attach().advertiseOnce();

        assertEquals(loggers.size(), DeviceMgr.getInstance().listDevice().size());
        for (LoggerStandIn l : loggers) {
            LoggerDevice d = DeviceMgr.getInstance().getDevice(l.getMac());
            assertNotNull(l.getMac(), d);
            assertEquals(l.getSn(), d.getSnString());
            assertEquals(l.getName(), d.getDeviceName().trim());
            assertEquals(l.getMeterType(), d.getMeterType());
            assertEquals((short) l.getReading(0), d.getVal1());
            assertEquals(l.getMeterType() > 0 ? (short) l.getReading(1) : 0, d.getVal2());
            assertEquals(l.getMeterType() == 3 ? (short) l.getReading(2) : 0, d.getVal3());
            assertEquals(l.getBattery(), d.getBattery());
            assertEquals(l.getRecordCount(), d.getLogPoint());
        }
    }

    @Test
    public void readOutReturnsTheStoredLogOfEachFrameLayout() throws Exception {
        Date first = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-05-01 08:00:00");
        // 23 records: 3 frames, the last of 5; 28: 7 frames in two batches, the last full;
        // 40: 14 frames in three batches, the last of 1 record.
        int[][] counts = {{0, 23, 60}, {2, 28, 300}, {3, 40, 600}};
        List<LoggerStandIn> loggers = new ArrayList<>();
        for (int[] c : counts) {
            LoggerStandIn l = new LoggerStandIn("C0:FF:EE:00:01:0" + c[0], "2105000" + c[0], "Type" + c[0], c[0])
                    .log(c[2], first, series(c[1], c[0] == 0 ? 1 : c[0] == 3 ? 3 : 2));
            loggers.add(l.attach());
            l.advertiseOnce();
        }
        for (int t = 0; t < counts.length; t++) {
            int n = counts[t][1], rate = counts[t][2];
            int[][] expected = series(n, counts[t][0] == 0 ? 1 : counts[t][0] == 3 ? 3 : 2);
            LoggerDevice dev = DeviceMgr.getInstance().getDevice(loggers.get(t).getMac());
            assertEquals(n, dev.getLogPoint());

            // as FragmentReadOut drives it
            dev.resetDlTimes();
            connect(dev);
            assertTrue(dev.loadSetting());
            assertTrue(dev.loadAlarm());
            assertTrue(dev.download());
            List<DataRecord> records = new ArrayList<>(dev.getDownloadedRecords());
            dev.disconnect();

            assertEquals(rate, dev.getSampleRate());
            assertEquals(n, records.size());
            for (int i = 0; i < n; i++) {
                DataRecord r = records.get(i);
                String at = "type " + counts[t][0] + " record " + i;
                assertEquals(at, first.getTime() + i * rate * 1000L, r.getTime().getTime());
                assertEquals(at, (short) expected[i][0], r.getVal1());
                if (expected[i].length > 1) assertEquals(at, (short) expected[i][1], r.getVal2());
                if (expected[i].length > 2) assertEquals(at, (short) expected[i][2], r.getVal3());
            }
            assertEquals(DeviceMgr.btStatus__disconnected, DeviceMgr.getInstance().getBtStatus());
        }
    }

    @Test
    public void readOutAsksForTheFirstBatchAgainWhenTheLinkDropsBeforeIt() throws Exception {
        // 28 records of meter type 2: 7 frames, asked for in two batches (frames 1-6, then 7)
        LoggerStandIn logger = new LoggerStandIn("C0:FF:EE:00:01:11", "21050011", "Drop", 2)
                .log(60, new Date(), series(28, 2));
        logger.attach().advertiseOnce();
        LoggerDevice dev = DeviceMgr.getInstance().getDevice(logger.getMac());
        connect(dev);

        // The link drops once the time of the last record has come, while the app pauses before the batches.
        Thread reader = Thread.currentThread();
        BluetoothGatt gatt = DeviceMgr.getInstance().bluetoothGatt;
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                link.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                link.onCharacteristicWrite(g, c, status);
                if (c.getValue()[0] == 'd' && c.getValue()[1] == (byte) 0xFF) {
                    new Thread(() -> {
                        while (reader.getState() != Thread.State.TIMED_WAITING) Thread.onSpinWait();
                        link.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                    }).start();
                }
            }
        });
        assertTrue(dev.download());
        assertEquals(28, dev.getDownloadedRecords().size());
        dev.disconnect();
    }

    @Test
    public void connectGetsReadyWhenTheLoggerListsAServiceAfterFff0() throws Exception {
        LoggerStandIn logger = new LoggerStandIn("C0:FF:EE:00:01:21", "21050021", "More", 0);
        logger.attach().advertiseOnce();
        LoggerDevice dev = DeviceMgr.getInstance().getDevice(logger.getMac());
        dev.connect();

        // Discovery lists the Device Information service (180a) after fff0.
        BluetoothGatt gatt = DeviceMgr.getInstance().bluetoothGatt;
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                link.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                List<BluetoothGattService> services = ReflectionHelpers.getField(shadowOf(g), "services");
                services.add(new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY));
                link.onServicesDiscovered(g, status);
            }
        });
        assertTrue(DeviceMgr.getInstance().waitDeviceReady());
        dev.disconnect();
    }

    @Test
    public void linkLostByTimeoutEndsTheConnectionAndResumesTheScan() throws Exception {
        LoggerStandIn logger = new LoggerStandIn("C0:FF:EE:00:01:31", "21050031", "Gone", 0);
        logger.attach().advertiseOnce();
        connect(DeviceMgr.getInstance().getDevice(logger.getMac()));
        BluetoothGatt gatt = DeviceMgr.getInstance().bluetoothGatt;

        // The logger goes out of range: Android reports status 8, connection timeout.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(DeviceMgr.getInstance().isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .getLeScanCallbacks().size());
    }

    @Test
    public void renameShowsInTheNextAdvertisement() throws Exception {
        LoggerStandIn logger = new LoggerStandIn("C0:FF:EE:00:02:01", "21050021", "Old", 1).readings(700, 650);
        logger.attach().advertiseOnce();
        LoggerDevice dev = DeviceMgr.getInstance().getDevice(logger.getMac());
        assertEquals("Old", dev.getDeviceName().trim());
        assertEquals(0, dev.getUsePassword());

        // as ConnectActivity.setName drives it, for unit 1 (deg C) with password 4711 on
        connect(dev);
        assertEquals(0, dev.setTime());
        assertEquals(0, dev.setName("Cellar"));
        assertEquals(0, dev.setPasswordAndUnit((byte) 1, (byte) 0, (byte) 1, 4711));
        dev.disconnect();
        dev.setSkipTime();

        // dev keeps what it sent for 10 s (skip time), so an app started anew hears the logger
        stopApp();
        initDeviceMgr();
        logger.advertiseOnce();
        LoggerDevice heard = DeviceMgr.getInstance().getDevice(logger.getMac());
        assertEquals("Cellar", heard.getDeviceName().trim());
        assertEquals(1, heard.getDegUnit());
        assertEquals(0, heard.getPressureUnit());
        assertEquals(1, heard.getUsePassword());
        assertEquals(4711, heard.getPassword());
        assertEquals(700, heard.getVal1());
    }

    /**
     * dev.connect() and waitDeviceReady(), as the app calls them. The link comes up on another
     * thread, and waitDeviceReady busy-reads DeviceMgr.btStatus, which is not volatile: once
     * JIT-compiled it may miss the ready status and return false after 30 s. So the test first waits
     * for ready with sleeps, and waitDeviceReady then finds it at once.
     */
    private static void connect(LoggerDevice dev) throws InterruptedException {
        dev.connect();
        long end = System.currentTimeMillis() + 5000;
        while (DeviceMgr.getInstance().getBtStatus() != DeviceMgr.btStatus__ready && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(DeviceMgr.getInstance().waitDeviceReady());
    }

    /** n records of the given channels: varied values, negative ones and an error code (32767 - 2). */
    private static int[][] series(int n, int channels) {
        int[][] s = new int[n][channels];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < channels; c++) s[i][c] = c == 0 ? -40 + (i * 37) % 90 : 400 * c + (i * 13 + c) % 70;
        }
        s[n / 2][channels - 1] = 32767 - 2;
        return s;
    }
}
