/*
 * Starts the app through AndroidHost on Robolectric, lets time pass with the main looper running,
 * and checks which fragment fills content_frame: the scan, the logger list, or About.
 * LoggerStandIn plays a logger that advertises once, so a test decides exactly when a logger is
 * heard. One test swaps in a shadow adapter that counts scan starts. The connect dialog is checked
 * through Robolectric's latest shown dialog.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import host.AndroidHost;
import host.LoggerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The scan, the About screen, and the connect dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        // Destroys the launched activities and stops and drops the DeviceMgr singleton with its
        // timer, so the next test's startApp builds a fresh manager.
        AndroidHost.reset();
    }

    @Test
    public void scanTicksUntilALoggerAdvertisesThenTheListReplacesIt() {
        Activity app = AndroidHost.startApp();
        TextView ticks = app.findViewById(R.id.txtProgress2);
        String before = ticks.getText().toString();
        // Lets 1.5 s of real and looper time pass, so the progress text has ticked by the time it
        // is compared with the text read before.
        AndroidHost.idle(1500);
        assertNotEquals(before, ticks.getText().toString());
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentScanning);

        new LoggerStandIn("C0:FF:EE:00:02:01", "21020001", "Scan", 0).attach().advertiseOnce();
        AndroidHost.idle(0);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentListLogger);
        // texts reads only shown TextViews, so this proves the serial number is on screen, not
        // merely in a hidden view.
        assertTrue(AndroidHost.texts(app).contains("s/n:21020001"));
    }

    /** Robolectric's adapter, counting scan starts: Android blocks an app's scans after 5 starts within 30 s. */
    @Implements(BluetoothAdapter.class)
    public static class CountingAdapter extends ShadowBluetoothAdapter {
        /**
         * Static, because Robolectric creates the shadow itself; the test zeroes it after startup,
         * so only starts made while waiting count.
         */
        static int starts;

        @Implementation
        protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
            starts++;
            // Calls through to the shadow so the callback stays registered and advertisements
            // still reach the app.
            return super.startLeScan(uuids, callback);
        }
    }

    @Test
    @Config(shadows = CountingAdapter.class)
    public void scanWhileWaitingStartsFewerThanFiveTimesIn7s() {
        AndroidHost.startApp();
        // Zeroed here, after the launch, so the starts made while the app opens are not counted.
        CountingAdapter.starts = 0;
        AndroidHost.idle(7000);
        assertTrue(CountingAdapter.starts + " scan starts", CountingAdapter.starts < 5);
    }

    @Test
    public void aLoggerFoundWhileTheScanIsCoveredShowsItsListOnlyOnReturn() {
        Activity app = AndroidHost.startApp();
        app.findViewById(R.id.imgMenuAbout).performClick();
        AndroidHost.idle(0);

        new LoggerStandIn("C0:FF:EE:00:02:02", "21020002", "Scan", 0).attach().advertiseOnce();
        AndroidHost.idle(0);
        // While About covers the scan, the heard logger does not replace it.
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAbout);
        // leftImg acts as back; only on returning should the list of the logger heard meanwhile
        // appear.
        app.findViewById(R.id.leftImg).performClick();
        AndroidHost.idle(0);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentListLogger);
    }

    @Test
    public void aboutMenuShowsNameAndVersionAndBackReturns() {
        Activity app = AndroidHost.startApp();
        app.findViewById(R.id.imgMenuAbout).performClick();
        AndroidHost.idle(0);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAbout);
        // Name and version are one text, split by a line break.
        assertEquals("Data Logger\n1.0", ((TextView) app.findViewById(R.id.txtAbout)).getText().toString());

        app.findViewById(R.id.leftImg).performClick();
        AndroidHost.idle(0);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentScanning);
    }

    @Test
    public void connectDialogShowsConnectLayoutAndDismisses() {
        Activity app = AndroidHost.startApp();
        ConnectDialog.showDialog(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.txtMessage));

        // dismiss is static, so it closes the dialog that showDialog opened.
        ConnectDialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
