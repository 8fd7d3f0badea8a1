/*
 * Starts the app through AndroidHost, then reads the day's log under the app's external files
 * directory in az_log, named by FileLoggerUtil.sdf for today. It checks that the first line is the
 * stamped start of the Bluetooth permission check, and that one line records the storage
 * permission result that allowPermissions hands back.
 */
package az_88363.cloudnest.com.az_88363jp.utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;

/** Each step of the app is appended, stamped, to the day's diagnostic log. */
@RunWith(RobolectricTestRunner.class)
public class FileLoggerUtilTest {

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    @Test
    public void startAppendsStampedLinesToTheDaysFile() throws Exception {
        AndroidHost.startApp();
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "az_log/" + FileLoggerUtil.sdf.format(new Date()) + ".txt");
        List<String> lines = Files.readAllLines(file.toPath());
        // The stamp is date and time to the second, then the method in brackets, then the step.
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[checkBluetoothAdminPermission\\] Start"));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(" [onRequestPermissionsResult] PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE")));
    }
}
