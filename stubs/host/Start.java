/*
 * The start: launches the app as Android would, under Robolectric as the host (not part of the
 * app). Run it with: mvn -q test -Dtest=Start
 * Bluetooth is on, each permission request is allowed, and the app goes from MainActivity through
 * DeviceMgr.init to AppMainActivity. It prints the texts each screen shows and writes a PNG of the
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity app = AndroidHost.startApp();
        AndroidHost.idle(3000);
        System.out.println("== " + app.getClass().getSimpleName() + "\n" + AndroidHost.texts(app));
        File png = new File("target/start.png");
        AndroidHost.png(app, png);
        System.out.println("== picture: " + png.getAbsolutePath());
    }
}
