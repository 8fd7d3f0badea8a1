package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import host.AndroidHost;
import host.LoggerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logger list, the password gate, details, the action menu with start and
 * stop, configure, logger ID and the back key, each run from the start through the app's screens
 * against host.LoggerStandIn; then the rule checks of configure and logger ID, a logger that
 * leaves its settings unanswered, and details and configure built again after a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerScreensTest {
    /**
     * The three row containers of one list page; each holds at most one row, read as child 0. Four
     * loggers therefore fill a first page and put one row on a second.
     */
    private static final int[] SLOTS = {R.id.layoutLogget1, R.id.layoutLogget2, R.id.layoutLogget3};
    private final List<LoggerStandIn> loggers = new ArrayList<>();
    /**
     * The running app activity; rotate replaces it, because recreating makes a new instance.
     */
    private Activity app;

    @After
    public void tearDown() {
        for (LoggerStandIn l : loggers) l.stop();
        AndroidHost.reset();
    }

    @Test
    public void listPagesThreeLoggersShowsTheirReadingsLiveAndDropsOneSilentFor30s() throws Exception {
        // The row checks below depend on the stub file's order: Fridge, Office, Roof, then
        // Freezer.
        start(LoggerStandIn.load(new File("stubs/loggers.txt")).toArray(new LoggerStandIn[0]));
        // row joins each visible, non-empty text with |, so a channel the logger lacks leaves no
        // gap. Fridge shows one channel, Office two and Roof three.
        assertEquals("Fridge|Stopped|s/n:21060001|T1:|38.8°F", row(0));
        assertEquals("Office|Recording|s/n:21060002|T1:|22.3°C|RH:|46.8%", row(1));
        assertEquals("Roof|Stopped|s/n:21060003|T1:|35.1°C|RH:|29.8%|P:|1008.1hpa", row(2));
        // Each logger's battery level is checked through the drawable resource its icon was
        // created from.
        assertEquals(R.drawable.p7, icon(0, R.id.imgBattery));
        assertEquals(R.drawable.p8, icon(1, R.id.imgBattery));
        assertEquals(R.drawable.p9, icon(2, R.id.imgBattery));
        assertTrue(rowView(2).findViewById(R.id.imgAlarm1).isShown()); // Roof's T1 is above its high limit
        assertEquals(R.drawable.p11, icon(2, R.id.imgAlarm1));
        assertFalse(rowView(0).findViewById(R.id.imgAlarm).isShown());
        ViewGroup dots = app.findViewById(R.id.layoutPages);
        // Four loggers at three rows per page give two page dots.
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.p13_1, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        loggers.get(0).readings(400); // rows follow the advertisements
        // The new reading arrives by advertisement, so the test polls rather than asserting at
        // once. A reading of 400 shows as 40.0, which is one decimal place from tenths.
        until(() -> row(0).endsWith("40.0°F"), "live reading");

        // Tapping the second dot turns to page two. Freezer sits there alone in slot 0, so slot 1
        // has no row view.
        dots.getChildAt(1).performClick();
        AndroidHost.idle(0);
        assertEquals("Freezer|Recording|s/n:21060004|T1:|-0.6°F|T2:|E03", row(0));
        assertEquals(0, ((ViewGroup) app.findViewById(SLOTS[1])).getChildCount());

        // Freezer falls silent; its last advertisement is made 31 s old and the app's own timer drops it.
        LoggerStandIn freezer = loggers.get(3);
        freezer.stop();
        Thread.sleep(200);
        // 31000 ms sets the last update just past the 30 s silence limit that the test name gives.
        ReflectionHelpers.setField(device(freezer), "lastUpdateTime", System.currentTimeMillis() - 31000);
        // The app's own timer removes the device, so the test waits for DeviceMgr to drop the MAC
        // instead of triggering the removal itself.
        until(() -> DeviceMgr.getInstance().getDevice(freezer.getMac()) == null, "silent logger dropped");
        AndroidHost.idle(0);
        // Three loggers are left, one page's worth, so one dot remains and the list shows page one
        // again.
        assertEquals(1, dots.getChildCount());
        assertTrue(row(0).startsWith("Fridge"));
        assertTrue(row(2).startsWith("Roof"));
    }

    @Test
    public void passwordGateOpensTheMenuOnTheLoggersDigitsAndToastsWrongPasswordOnOthers() {
        // A logger whose password 4711 is set; password() taps row 0 and fills in
        // PasswordActivity.
        start(new LoggerStandIn("C0:FF:EE:00:04:01", "21040001", "Office", 2).password(4711, true));
        password("4711");
        assertTrue(screen() instanceof FragmentDeviceAction);

        // leftImg leads from the action menu back to the list, where the next attempt starts.
        app.findViewById(R.id.leftImg).performClick();
        AndroidHost.idle(0);
        password("4712");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FragmentListLogger);
        // Clears the toast, so the next assertion sees a new "Wrong password" and not the one left
        // by 4712.
        ShadowToast.reset();
        app.findViewById(R.id.imgMenuLogger).performClick(); // the list anew
        AndroidHost.idle(0);
        password("PLEH"); // no word but the logger's digits opens it
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FragmentListLogger);
    }

    @Test
    public void detailsShowTheSamplingRateModesAndThresholdsTheLoggerHolds() throws Exception {
        // Office is the second stub line, so its info icon is in row 1.
        start(LoggerStandIn.load(new File("stubs/loggers.txt")).toArray(new LoggerStandIn[0]));
        rowView(1).findViewById(R.id.imageInfo).performClick(); // Office: rate 300 s, RH limits 60.0 / 30.0
        // startForResult hands back the activity the app just started for a result, so the test
        // can drive it.
        Activity connect = AndroidHost.startForResult(app);
        AndroidHost.controller(connect).pause().resume(); // the screen goes off and on while it loads
        AndroidHost.returnResult(app, connect, 45000);
        AndroidHost.idle(500);
        assertTrue(screen() instanceof FragmentDetails);
        // Exactly one GATT connection was made to Office despite the pause and resume, so resuming
        // the connect screen did not connect again.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(loggers.get(1).getMac())).getBluetoothGatts().size());
        // A rate of 300 s is shown in minutes: 300 / 60 = 5.
        assertEquals("Sampling rate 5 Mins", text(R.id.txtInfo1));
        // 83 days 8 hours is 2000 hours, or 7,200,000 s, which is 24000 times the 300 s rate.
        assertEquals("Sampling duration 83 Days 8 Hours", text(R.id.txtInfo2));
        assertEquals("Start by key, no delay", text(R.id.txtInfo3).trim());
        assertEquals("Overwrite oldest data until stopped by key", text(R.id.txtInfo4));
        assertEquals("Single event alarm", text(R.id.txtInfo5));
        // Office has no channel-1 limits, so that alarm row stays hidden, while RH shows its high
        // and low limits.
        assertFalse(app.findViewById(R.id.layoutAlarm1).isShown());
        assertEquals("RH 60.0 30.0", text(R.id.txtF2) + " " + text(R.id.txtAlarm2H) + " " + text(R.id.txtAlarm2L));
    }

    @Test
    public void detailsAndConfigureAreBuiltAgainWhenTheSystemRecreatesThem() {
        // mode(2) is the mode in which the menu offers "Start logging" (see the start/stop test).
        start(new LoggerStandIn("C0:FF:EE:00:05:02", "21050002", "Turn", 0).mode(2));
        rowView(0).findViewById(R.id.imageInfo).performClick();
        runStarted();
        assertTrue(screen() instanceof FragmentDetails);
        // Details must survive a rotation. The wait below accepts that the app comes back on the
        // list screen.
        rotate();

        until(() -> screen() instanceof FragmentListLogger && rowView(0) != null, "the list");
        openMenu(0);
        openConfigure();
        // No assertion follows; the test passes as long as configure is rebuilt without throwing.
        rotate();
    }

    @Test
    public void detailsReportALoadFailWhenTheLoggerLeavesItsSettingsUnanswered() {
        start(new LoggerStandIn("C0:FF:EE:00:05:01", "21050001", "Mute", 0).unanswered("s"));
        rowView(0).findViewById(R.id.imageInfo).performClick();
        runStarted();
        // The toast text ends with a space, and the comparison is exact.
        assertEquals("Load alarm fail ", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FragmentListLogger);
    }

    @Test
    public void startStopChangesTheLoggersModeAndAsksToConfigureFirstWithoutSettings() throws Exception {
        // This logger carries a stored log (rate 60, started now, one reading), which counts as
        // configured. The second logger has none.
        LoggerStandIn set = new LoggerStandIn("C0:FF:EE:00:07:01", "21070001", "Done", 0).mode(2)
                .log(60, new Date(), new int[] {385});
        start(set, new LoggerStandIn("C0:FF:EE:00:07:02", "21070002", "New", 0).mode(2));
        openMenu(0);
        // In mode 2 the toggle shows the p6x image with "Start logging".
        assertStartStop(R.drawable.p6x, "Start logging");

        app.findViewById(R.id.layoutStopLogging).performClick();
        runStarted();
        // After a write, the app skips advertisements for 10 s. hear forces the next one through,
        // so the button reflects the logger's new mode.
        hear(set);
        assertStartStop(R.drawable.p16, "Stop logging");

        app.findViewById(R.id.layoutStopLogging).performClick();
        runStarted();
        hear(set);
        assertStartStop(R.drawable.p6x, "Start logging");

        app.findViewById(R.id.leftImg).performClick();
        AndroidHost.idle(0);
        // The second logger has no settings, so the start tap raises an alert instead of
        // connecting.
        openMenu(1);
        app.findViewById(R.id.layoutStopLogging).performClick();
        AndroidHost.idle(0);
        assertEquals(app.getString(R.string.msg_PleaseConfigBeforeStartLogging), message());
        // No activity was started for a result, so nothing was written to the unconfigured logger.
        assertNothingStarted();
    }

    @Test
    public void configureSaveSendsWhatWasChosen() {
        // A stopped logger (mode 2) with two channels, so both threshold rows are in use.
        start(new LoggerStandIn("C0:FF:EE:00:08:01", "21080001", "Cellar", 2).mode(2).readings(700, 500));
        openMenu(0);
        openConfigure();

        Dialog d = dialog(R.id.txtSetSampleRate);
        // Picker values are positions, not units. Seconds position 3 gives 30 s, minutes position
        // 2 gives 2 min.
        pick(d, R.id.numberPickerSampleM, 2);
        pick(d, R.id.numberPickerSampleS, 3); // 30 s
        ok(d);
        d = dialog(R.id.txtStart);
        d.findViewById(R.id.rbStartByKey).performClick();
        ok(d);
        // Choosing start by key opens the delay dialog straight away, so the test takes the latest
        // dialog instead of tapping a field.
        d = ShadowDialog.getLatestDialog(); // the delay
        pick(d, R.id.numberPickerStartDelayH, 1);
        pick(d, R.id.numberPickerStartDelayM, 3); // 30 min
        ok(d);
        d = dialog(R.id.txtEnd);
        d.findViewById(R.id.rbStop1).performClick();
        ok(d);
        d = dialog(R.id.txtAlarmType);
        d.findViewById(R.id.rbAlarmType3).performClick();
        // The alarm dialog reuses the start-delay picker ids. Here minutes position 3 means 15
        // min, not the 30 min it gives in the start dialog.
        pick(d, R.id.numberPickerStartDelayH, 1);
        pick(d, R.id.numberPickerStartDelayM, 3); // 15 min
        ok(d);
        d = dialog(R.id.txtThreshold1);
        // Both channels are on: channel 1 is limited to 80.5 / 30 and channel 2 to 70 / 20.5.
        limits(d, true, "80.5", "30", true, "70", "20.5");
        ok(d);

        app.findViewById(R.id.leftText).performClick(); // Save
        // Saving goes through a connection run by the app, so the test polls for the exact toast,
        // trailing space included.
        until(() -> "Config Saved ".equals(ShadowToast.getTextOfLatestToast()), "Config Saved");
        AndroidHost.idle(0);
        assertTrue(screen() instanceof FragmentDeviceAction);

        openConfigure(); // loads the logger's 's' and 'a' answers anew
        // "Second" is singular as the screen writes it; these texts are read back from the
        // logger's new answers, not from the dialogs.
        assertEquals("2 Mins 30 Second", text(R.id.txtSetSampleRate));
        assertEquals("Start by key\n1Hours 30 Mins Delay", text(R.id.txtStart));
        assertEquals("Stop when memory is full or by key", text(R.id.txtEnd));
        assertEquals("Cumulative, 1Hours 15 Mins", text(R.id.txtAlarmType));
        // Both channels are on, so the summary lists both channel names.
        assertEquals("T,RH", text(R.id.txtThreshold1));
        d = dialog(R.id.txtThreshold1);
        StringBuilder typed = new StringBuilder();
        for (int id : new int[] {R.id.txtP1H, R.id.txtP1L, R.id.txtP2H, R.id.txtP2L}) {
            typed.append(((TextView) d.findViewById(id)).getText()).append(' ');
        }
        // Whole numbers typed as "30" and "70" come back with one decimal place.
        assertEquals("80.5 30.0 70.0 20.5 ", typed.toString());
    }

    @Test
    public void configureRefusesABadSamplingRateALowLimitAboveTheHighOneAndSavingWhileLogging() {
        // mode(1) is a logging logger, which the save at the end must refuse.
        start(new LoggerStandIn("C0:FF:EE:00:08:02", "21080002", "Busy", 2).mode(1).readings(700, 500));
        openMenu(0);
        openConfigure();

        Dialog rate = dialog(R.id.txtSetSampleRate);
        pick(rate, R.id.numberPickerSampleH, 2);
        // Hours position 2 with minutes position 10 is refused by the sampling-rate rule. The
        // dialog stays open and Cancel keeps the earlier 1 Mins.
        pick(rate, R.id.numberPickerSampleM, 10); // 2 h 10 min
        ok(rate);
        assertEquals(app.getString(R.string.msg_SamplingRateRule), message());
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btnCancel).performClick();
        assertEquals("1 Mins", text(R.id.txtSetSampleRate));

        Dialog limits = dialog(R.id.txtThreshold1);
        // A low of 80 above a high of 30 on channel 1 is refused first. A high of 200 then breaks
        // the temperature range rule.
        limits(limits, true, "30", "80", false, "", "");
        ok(limits);
        assertEquals(app.getString(R.string.msg_LowValueMoreThenHighValue), message());
        limits(limits, true, "200", "30", false, "", "");
        ok(limits);
        // message() reads the newest alert, so each refusal is checked right after its own OK.
        assertEquals(app.getString(R.string.msg_TemperatureValueRule1), message());
        assertTrue(limits.isShowing());
        limits.findViewById(R.id.btnCancel).performClick();

        app.findViewById(R.id.leftText).performClick(); // Save while logging: no "Please wait" and no write
        AndroidHost.idle(0);
        assertEquals(app.getString(R.string.msg_StopRecordBeforeConfigure), message());
    }

    @Test
    public void loggerIdSaveRenamesTheLoggerAndSetsUnitsPasswordAndSerial() throws Exception {
        // Three channels, so the unit choice covers temperature, humidity and pressure.
        LoggerStandIn logger = new LoggerStandIn("C0:FF:EE:00:09:01", "21090001", "Old", 3).readings(700, 500, 10130);
        start(logger);
        openMenu(0);
        app.findViewById(R.id.layoutLoggerId).performClick();
        AndroidHost.idle(0);
        assertTrue(screen() instanceof FragmentLoggerId);

        type(R.id.txtName, "Cellar");
        app.findViewById(R.id.rbUnit1).performClick(); // C,RH,hpa
        app.findViewById(R.id.cbEnablePassword).performClick();
        type(R.id.txtPassword, "2468");
        // Four taps on the id image leave the serial field hidden. Only the fifth reveals it,
        // which the next assertions prove.
        for (int i = 0; i < 4; i++) app.findViewById(R.id.imgId).performClick();
        assertFalse(app.findViewById(R.id.layoutSnEdit).isShown());
        app.findViewById(R.id.imgId).performClick();
        assertEquals("21090001", text(R.id.txtSnEdit));
        type(R.id.txtSnEdit, "21099999");

        app.findViewById(R.id.leftText).performClick(); // Save
        // The save writes through ConnectActivity, which runStarted runs before the result is
        // checked.
        runStarted();
        assertEquals("Config Saved ", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FragmentDeviceAction);
        assertEquals("Cellar", logger.getName());
        assertEquals("21099999", logger.getSn());
        // hear makes the app read the logger's next advertisement, so the LoggerDevice shows the
        // written units and password.
        LoggerDevice d = hear(logger);
        assertEquals(1, d.getDegUnit());
        assertEquals(0, d.getPressureUnit());
        assertEquals(1, d.getUsePassword());
        assertEquals(2468, d.getPassword());
        // The menu's first reading now shows in °C, after the unit change.
        assertEquals("21.1°C", text(R.id.txtVal1));
    }

    @Test
    public void loggerIdRefusesAnEightCharacterNameANonAsciiNameAndAShortPassword() {
        start(new LoggerStandIn("C0:FF:EE:00:09:02", "21090002", "Old", 0));
        openMenu(0);
        app.findViewById(R.id.layoutLoggerId).performClick();
        AndroidHost.idle(0);
        // The password box is on, so the password rule applies in the cases below.
        app.findViewById(R.id.cbEnablePassword).performClick();

        // Each case gives a name, a password and the toast it must raise: an eight-character name,
        // a non-ASCII name and a two-digit password.
        Object[][] cases = {{"Kitchen1", "0000", R.string.msg_NameRule}, {"Küche", "0000", R.string.msg_NameRule2},
                {"Cellar", "12", R.string.msg_PasswordRule}};
        for (Object[] c : cases) {
            type(R.id.txtName, (String) c[0]);
            type(R.id.txtPassword, (String) c[1]);
            app.findViewById(R.id.leftText).performClick(); // Save
            AndroidHost.idle(0);
            assertEquals(app.getString((int) c[2]), ShadowToast.getTextOfLatestToast());
            // A refused save must start no write activity.
            assertNothingStarted();
        }
    }

    @Test
    public void backKeyPopsTheActionMenuAndEndsTheAppOnTheFirstScreen() {
        start(new LoggerStandIn("C0:FF:EE:00:18:01", "21180001", "Back", 0));
        // The volume key is not consumed, so dispatchKeyEvent returns false.
        assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        openMenu(0);
        // Back on the action menu returns to the list and leaves the activity running.
        back();
        AndroidHost.idle(0);
        assertTrue(screen() instanceof FragmentListLogger);
        assertFalse(app.isFinishing());

        SecurityManager old = System.getSecurityManager();
        // The manager allows every permission but turns System.exit into a SecurityException. The
        // JVM keeps running, and the exit status can be read from the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back();
            fail("System.exit not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The old manager is put back even if the assertions fail, so later tests can exit
            // normally.
            System.setSecurityManager(old);
        }
        // The activity was finished before System.exit was reached.
        assertTrue(app.isFinishing());
    }

    /** Starts the app as a user does, with these loggers advertising, and waits for the list. */
    private void start(LoggerStandIn... ls) {
        // Bluetooth must be on before launch, or the app stays on its Bluetooth-off screen.
        AndroidHost.bluetooth(true);
        for (LoggerStandIn l : ls) {
            loggers.add(l);
            l.attach().start();
        }
        app = AndroidHost.startApp();
        // Waits for both the full device count and the list screen, because scanning shows a
        // different screen first.
        until(() -> DeviceMgr.getInstance().listDevice().size() == ls.length && screen() instanceof FragmentListLogger,
                "the list of all loggers");
    }

    private Fragment screen() {
        // The fragment in content_frame is the screen on show.
        return app.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View rowView(int slot) {
        // Returns null when the slot is empty, because getChildAt(0) on an empty ViewGroup gives
        // null. The rotation test relies on that while it waits.
        return ((ViewGroup) app.findViewById(SLOTS[slot])).getChildAt(0);
    }

    /** The texts a row shows, split by |. */
    private String row(int slot) {
        StringBuilder sb = new StringBuilder();
        texts(rowView(slot), sb);
        // Drops the leading |. A row with no visible text leaves sb empty, and substring(1) then
        // throws.
        return sb.substring(1);
    }

    private static void texts(View v, StringBuilder sb) {
        // isShown also fails when an ancestor is hidden, so hidden channels and their children add
        // nothing.
        if (!v.isShown()) return;
        // Texts are trimmed, and blank ones are skipped. The depth-first walk keeps layout order.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            sb.append('|').append(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private int icon(int slot, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was inflated from,
        // which is how icons are compared.
        return shadowOf(((ImageView) rowView(slot).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events; the screens read it on Save.
     */
    private void type(int id, String s) {
        ((TextView) app.findViewById(id)).setText(s);
    }

    private void openMenu(int slot) {
        // Pumps the looper after the tap, so the fragment transaction has happened before the
        // screen is checked.
        rowView(slot).performClick();
        AndroidHost.idle(0);
        assertTrue(screen() instanceof FragmentDeviceAction);
    }

    private void openConfigure() {
        app.findViewById(R.id.layoutConfigure).performClick();
        // Configure loads the logger's settings through a connection activity before its screen
        // appears.
        runStarted();
        assertTrue(screen() instanceof FragmentConfigure);
    }

    /** Taps the first row, types the digits into PasswordActivity and taps OK. */
    private void password(String digits) {
        // Always taps row 0, so every password test uses its first logger.
        rowView(0).performClick();
        Activity p = AndroidHost.startForResult(app);
        ((TextView) p.findViewById(R.id.txtPassword)).setText(digits);
        p.findViewById(R.id.btnOk).performClick();
        AndroidHost.returnResult(app, p, 2000);
        AndroidHost.idle(0);
    }

    /** Runs the activity the app started for a result (ConnectActivity) and hands its result back. */
    private void runStarted() {
        Activity c = AndroidHost.startForResult(app);
        AndroidHost.returnResult(app, c, 45000);
        // 500 ms of idling lets the app process the result and switch screens.
        AndroidHost.idle(500);
    }

    /**
     * Lets the app take the logger's next advertisement in full, as it does once the 10 s that it
     * skips after a write have passed (made past here, not waited for). The advertisement is sent
     * on the main thread, where Android delivers scan results, until one has reached the app.
     */
    private LoggerDevice hear(LoggerStandIn l) throws InterruptedException {
        LoggerDevice d = device(l);
        l.stop();
        Thread.sleep(100);
        long t0 = System.currentTimeMillis();
        // Clearing skipTime makes the app accept the next advertisement instead of skipping it.
        ReflectionHelpers.setField(d, "skipTime", 0L);
        do {
            AndroidHost.idle(50);
            l.advertiseOnce();
        } while ((long) ReflectionHelpers.getField(d, "lastUpdateTime") < t0);
        // Restarts broadcasting so the logger keeps showing live for the rest of the test.
        l.start();
        AndroidHost.idle(0);
        return d;
    }

    private static LoggerDevice device(LoggerStandIn l) {
        // Returns null once DeviceMgr no longer lists the MAC.
        return DeviceMgr.getInstance().getDevice(l.getMac());
    }

    private void assertStartStop(int image, String label) {
        ImageView button = app.findViewById(R.id.imgStartStop);
        assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
        // txtStartSrop is the label beside the start/stop image.
        assertEquals(label, text(R.id.txtStartSrop));
    }

    /** Taps the view and returns the dialog it opens. */
    private Dialog dialog(int id) {
        app.findViewById(id).performClick();
        AndroidHost.idle(0);
        // The newest dialog is assumed to be the one the tap opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void pick(Dialog d, int id, int value) {
        ((NumberPicker) d.findViewById(id)).setValue(value);
    }

    private static void ok(Dialog d) {
        // Idling after OK runs the dialog's click handling, which may close it or raise an alert.
        d.findViewById(R.id.btnOk).performClick();
        AndroidHost.idle(0);
    }

    /** Types the threshold dialog's limits of channels 1 and 2, tapping each channel's box to on or off. */
    private static void limits(Dialog d, boolean on1, String hi1, String lo1, boolean on2, String hi2, String lo2) {
        // The box is tapped only when its state differs, since each tap toggles it. The limit
        // texts are set either way.
        if (((CheckBox) d.findViewById(R.id.cbP1)).isChecked() != on1) d.findViewById(R.id.cbP1).performClick();
        ((TextView) d.findViewById(R.id.txtP1H)).setText(hi1);
        ((TextView) d.findViewById(R.id.txtP1L)).setText(lo1);
        if (((CheckBox) d.findViewById(R.id.cbP2)).isChecked() != on2) d.findViewById(R.id.cbP2).performClick();
        ((TextView) d.findViewById(R.id.txtP2H)).setText(hi2);
        ((TextView) d.findViewById(R.id.txtP2L)).setText(lo2);
    }

    private static String message() {
        // Returns the newest alert's message; if no alert was ever shown, d is null and this
        // throws.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getMessage().toString();
    }

    /** The app asked for no activity result (the launcher's plain starts stay listed, code -1). */
    private void assertNothingStarted() {
        ShadowActivity.IntentForResult next = shadowOf(app).peekNextStartedActivityForResult();
        // Plain startActivity calls are listed with requestCode -1, so only codes of 0 or more
        // count as result requests.
        assertTrue(next == null || next.requestCode < 0);
    }

    /**
     * Turns the phone: the system recreates the activity, which builds its screens again (a screen
     * that can't be built again throws here).
     */
    private void rotate() {
        // The controller is read from the old activity's shadow before recreate. After the
        // recreate it hands out the new instance.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(app), "controller");
        app.recreate();
        AndroidHost.idle(0);
        app = controller.get();
    }

    private void back() {
        // Only ACTION_DOWN is sent, and it is enough for both the menu pop and the exit.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void until(BooleanSupplier done, String what) {
        // Polls for up to 20 s, pumping the looper 100 ms per turn. On timeout the assertion
        // message names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            AndroidHost.idle(100);
        }
    }
}
