/*
 * The start: launches the app as Android would, under Robolectric as the host (not part of the
 * app). Run it with: mvn -q test -Dtest=Start
 * Bluetooth is on, each permission request is allowed, and the app goes from MainActivity through
 * DeviceMgr.init to AppMainActivity, with the loggers of stubs/loggers.txt in range (LoggerStandIn).
 * It prints the texts each screen shows and writes a PNG of the
 * last one to target/start.png.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import az_88363.cloudnest.com.az_88363jp.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity app = AndroidHost.startApp();
        System.out.println("== " + app.getClass().getSimpleName() + "\n" + AndroidHost.texts(app));
        LoggerStandIn.startAll(new File("stubs/loggers.txt")); // the loggers come in range
        AndroidHost.idle(3000);
        System.out.println("== " + app.getFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName()
                + "\n" + AndroidHost.texts(app));
        File png = new File("target/start.png");
        AndroidHost.png(app, png);
        System.out.println("== picture: " + png.getAbsolutePath());
    }
}
