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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 17 and 21: the About screen, and the connect dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        AndroidHost.reset();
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
