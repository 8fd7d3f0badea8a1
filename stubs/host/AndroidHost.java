/*
 * Stand-in for the Android system around the app: it is not part of the app. Robolectric is the
 * host; this class does what the phone would do around it: switch Bluetooth on, launch an
 * activity, answer each permission request "allow" as a user would, start the activity that the
 * app asked for, let time pass while the main looper runs, and read or draw what the screen shows.
 */
package host;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import az_88363.cloudnest.com.az_88363jp.MainActivity;
import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {

    public static void bluetooth(boolean on) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    /** Closes the launched activities and ends the app's Bluetooth manager, a static singleton with a timer. */
    public static void reset() {
        for (ActivityController<? extends Activity> c : launched) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        launched.clear();
        requests.clear();
        if (DeviceMgr.getInstance() != null) {
            DeviceMgr.getInstance().stop();
        }
        ReflectionHelpers.setStaticField(DeviceMgr.class, "instance", null);
    }

    /** Starts the app as a user does: Bluetooth on, the launcher activity, every permission allowed. */
    public static Activity startApp() {
        bluetooth(true);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"); // the phone's media store
        Activity main = launch(MainActivity.class, null);
        allowPermissions(main);
        Activity app = startNext(main);
        idle(0);
        return app;
    }

    /** Launches the activity as the launcher does: created, started and resumed. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        launched.add(c);
        return c.setup().get();
    }

    /**
     * Answers each permission request the activity makes "allow" (or "deny" for the denied ones), as
     * the system's dialog does, until it asks no more. The dialog pauses the activity, and the
     * answer comes just before it resumes.
     */
    public static void allowPermissions(Activity activity, String... denied) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
                continue; // a plain start, listed too (code -1)
            }
            String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            int[] results = new int[names.length]; // PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1)
            for (int i = 0; i < names.length; i++) {
                if (Arrays.asList(denied).contains(names[i])) {
                    results[i] = PackageManager.PERMISSION_DENIED;
                } else {
                    shadowOf(activity.getApplication()).grantPermissions(names[i]);
                }
            }
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            controller(activity).pause();
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
            controller(activity).resume();
            idle(0);
        }
    }

    /** The controller of a launched activity, to pause, resume or stop it as the system does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : launched) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalArgumentException(activity + " was not launched");
    }

    /** Starts the next app activity that {@code from} asked for, or returns null when it asked none. */
    public static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) { // the system's permission dialogs
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        return launch(classOf(intent), intent);
    }

    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static final Map<Activity, Intent> requests = new HashMap<>();

    /** Starts the activity that {@code from} (or one of its fragments) last started for a result. */
    public static Activity startForResult(Activity from) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity started = launch(classOf(request.intent), request.intent);
        requests.put(started, request.intent);
        return started;
    }

    /** Waits up to ms for the started activity to finish, then hands its result back, as Android does. */
    public static void returnResult(Activity from, Activity started, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!started.isFinishing() && System.currentTimeMillis() < end) {
            idle(50);
        }
        if (!started.isFinishing()) {
            throw new IllegalStateException(started.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(from).receiveResult(requests.remove(started), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle(0);
    }

    /** Lets ms of real and looper time pass, running the main looper all along. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(ms == 0 ? 0 : 50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews (buttons and fields included), one a line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
