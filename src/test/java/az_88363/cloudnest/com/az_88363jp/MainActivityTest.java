/*
 * Robolectric tests of the app's start through MainActivity. AndroidHost.allowPermissions answers
 * its permission requests, after which MainActivity finishes and starts AppMainActivity. They also
 * cover a refused storage permission, Bluetooth off with its retry, and a phone without Bluetooth.
 * tearDown resets the shared host state after every test.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, through the permission chain into the main screen; a storage permission denied. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    @Test
    public void permissionsAllowedWithBluetoothOnLeadToScanningScreen() {
        AndroidHost.bluetooth(true);
        MainActivity main = AndroidHost.launch(MainActivity.class, null);
        // Answers the permission requests; each of the four is then checked as granted (0).
        AndroidHost.allowPermissions(main);
        for (String p : new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            assertEquals(p, 0, main.checkSelfPermission(p));
        }
        assertTrue(main.isFinishing());

        // startNext returns the activity MainActivity launched. A second call returning null shows
        // that only one was started.
        Activity app = AndroidHost.startNext(main);
        AndroidHost.idle(0);
        assertTrue(app instanceof AppMainActivity);
        assertNull(AndroidHost.startNext(main)); // started once, though each answer resumed MainActivity
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentScanning);

        // A pause and a resume (a dialog in front) keep one wake lock, which the stop releases.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Pause, resume, pause, then stop: no wake lock taken along the way may still be held
        // after the stop.
        AndroidHost.controller(app).pause().resume().pause().stop();
        assertFalse(lock.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        AndroidHost.controller(app).destroy();

        // Started again from the launcher: one scan runs, not one per start.
        AndroidHost.launch(MainActivity.class, null);
        assertEquals(1, scans());
    }

    @Test
    public void storageDeniedForGoodAsksAgainOrLetsTheUserExit() {
        AndroidHost.bluetooth(true);
        MainActivity main = AndroidHost.launch(MainActivity.class, null);
        // The storage permission is passed to allowPermissions. The test then expects the refusal
        // alert and no next activity.
        AndroidHost.allowPermissions(main, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The exact message text, spelling included, must match.
        assertEquals("You must accept Permssion Request!", shadowOf(alert).getMessage().toString());
        assertEquals("Exit", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(AndroidHost.startNext(main));
    }

    @Test
    public void bluetoothOffShowsP2AndRetriesEveryTwoSeconds() {
        AndroidHost.bluetooth(false);
        // Counts timer threads before launch, to compare with the count after the failed start.
        long timers = timerThreads();
        MainActivity main = AndroidHost.launch(MainActivity.class, null);
        AndroidHost.allowPermissions(main);

        ImageView image = main.findViewById(R.id.imageView);
        // With Bluetooth off, MainActivity stays put and shows the p2 image.
        assertEquals(R.drawable.p2, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(AndroidHost.startNext(main));
        assertTrue(timerThreads() <= timers); // the failed init leaves no timer running

        AndroidHost.bluetooth(true);
        // 2500 ms covers one 2 s retry, which now finds Bluetooth on and starts the app.
        AndroidHost.idle(2500);
        assertTrue(AndroidHost.startNext(main) instanceof AppMainActivity);
    }

    @Test
    public void phoneWithoutBluetoothShowsP2() {
        // The adapter reports no Bluetooth support, which leads to the same p2 image.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = AndroidHost.launch(MainActivity.class, null);
        AndroidHost.allowPermissions(main);

        ImageView image = main.findViewById(R.id.imageView);
        assertEquals(R.drawable.p2, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static int scans() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Counts LE scan callbacks registered on the adapter, one per running scan.
        return shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).getLeScanCallbacks().size();
    }

    /** Live threads of unnamed java.util.Timers (Timer-n), such as DeviceMgr's. */
    private static long timerThreads() {
        // Counts live threads named "Timer-", the default names of unnamed java.util.Timer
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
