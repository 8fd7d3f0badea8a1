package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AndroidHost;
import host.LoggerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 17 and 21: the scan, the About screen, and the connect dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    @Test
    public void scanTicksUntilALoggerAdvertisesThenTheListReplacesIt() {
        Activity app = AndroidHost.startApp();
        TextView ticks = app.findViewById(R.id.txtProgress2);
        String before = ticks.getText().toString();
        AndroidHost.idle(1500);
        assertNotEquals(before, ticks.getText().toString());
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentScanning);

        new LoggerStandIn("C0:FF:EE:00:02:01", "21020001", "Scan", 0).attach().advertiseOnce();
        AndroidHost.idle(0);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentListLogger);
        assertTrue(AndroidHost.texts(app).contains("s/n:21020001"));
    }

    @Test
    public void aLoggerFoundWhileTheScanIsCoveredShowsItsListOnlyOnReturn() {
        Activity app = AndroidHost.startApp();
        app.findViewById(R.id.imgMenuAbout).performClick();
        AndroidHost.idle(0);

        new LoggerStandIn("C0:FF:EE:00:02:02", "21020002", "Scan", 0).attach().advertiseOnce();
        AndroidHost.idle(0);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAbout);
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

        ConnectDialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
