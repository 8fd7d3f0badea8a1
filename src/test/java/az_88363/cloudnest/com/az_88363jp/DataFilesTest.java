/*
 * Drives the app end to end under Robolectric: each test builds loggers from one-line
 * descriptions, starts the app through AndroidHost, taps through its screens and checks toasts,
 * alert messages, database rows, WebView chart calls, exported files and drawn bitmaps. The
 * helpers below the tests build on one another: logger starts a logger, menu and readOut walk the
 * loggers list to its row and download it, showLog opens the saved log, and chooser, read and
 * pageImage pull exports back out. Background work is awaited by polling with waitFor, which idles
 * the host 100 ms each turn. withDbHeld holds the database lock so a screen can be left while its
 * work is still running. After each test, every logger made is stopped and the host is reset.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;
import host.AndroidHost;
import host.LoggerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logs read out of a logger stand-in and saved, then listed, shown, exported
 * (CSV, PDF through the host's media store stand-in), charted and compared, all through the app's
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DataFilesTest {
    /** T1 (tenths of °F, shown in °C), RH and P; alarms T1 high, RH high and low; E2 on RH. */
    static final String MAST = "mac=C0:FF:EE:00:00:13 sn=21060013 name=Mast type=3 units=C,hPa mode=2 now=700/400/10100"
            + " hi1=950 hi2=480 lo2=300 rate=600 first=2025-05-03T06:00:00"
            + " log=680/450/10100,770/400/10110,860/E2/10120,950/350/10130,1040/300/10090,860/250/10080,770/500/10100";
    /**
     * Parses in the JVM default time zone, the same zone the app runs in, so expected timestamps
     * match the app's own.
     */
    static final SimpleDateFormat LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Each logger made by logger() is kept here so tearDown can stop it.
     */
    final List<LoggerStandIn> loggers = new ArrayList<>();

    @After
    public void tearDown() {
        // The loggers are stopped before the reset so none of them is still running when the host
        // goes back to its start state.
        for (LoggerStandIn l : loggers) l.stop();
        AndroidHost.reset();
    }

    @Test
    public void readOutSavesTheLoggersLogAndRecordsAndSaysSo() throws Exception {
        LoggerStandIn mast = logger(MAST);
        Activity app = AndroidHost.startApp();

        assertEquals("Download finished.", readOut(app, mast));
        assertEquals("Download Success !!", ShadowToast.getTextOfLatestToast());
        assertTrue(current(app) instanceof FragmentDeviceAction);

        List<DownloadLog> logs = DbUtil.listDownloadLog(app, "21060013");
        assertEquals(1, logs.size());
        DownloadLog log = logs.get(0);
        // Each expected value is read off the MAST line: type=3, rate=600, hi1=950, hi2=480 and
        // lo2=300 give enable flags of 1, units C,hPa give 1 and 0, and the name comes back padded
        // with spaces to seven characters.
        assertEquals(Arrays.asList(3, 600, 1, 950, 1, 480, 300, 1, 0, "Mast   "), Arrays.asList(log.getDeviceType(),
                log.getSamplerate(), log.getVal1AlarmEnable(), log.getVal1hi(), log.getVal2AlarmEnable(), log.getVal2hi(),
                log.getVal2lo(), log.getDegUnit(), log.getPressureUnit(), log.getDevname()));
        List<DataRecord> records = DbUtil.listRecords(app, log.getLogid());
        // The E2 reading on RH in the third sample is saved as 32765. The other values are stored
        // exactly as the logger sent them.
        int[][] values = {{680, 450, 10100}, {770, 400, 10110}, {860, 32765, 10120}, {950, 350, 10130},
                {1040, 300, 10090}, {860, 250, 10080}, {770, 500, 10100}};
        assertEquals(values.length, records.size());
        for (int i = 0; i < values.length; i++) {
            DataRecord r = records.get(i);
            assertEquals("record " + i, Arrays.toString(values[i]), Arrays.toString(new int[]{r.getVal1(), r.getVal2(), r.getVal3()}));
            // Sample i is stamped i times the 600 s rate after first, so record 2 is 06:20:00
            // local time.
            assertEquals("record " + i, time("2025-05-03T06:00:00", i * 600), r.getTime().getTime());
        }
    }

    @Test
    public void downloadCutOffSaysDownloadFailedAndSavesNothing() throws Exception {
        LoggerStandIn mast = logger(MAST);
        Activity app = AndroidHost.startApp();
        mast.unanswered("d"); // settings and alarms come, then no answer to the download

        assertEquals("Download failed.", readOut(app, mast));
        // No serial is listed at all, so a cut-off download leaves neither a log nor its records
        // behind.
        assertTrue(DbUtil.listDevSn(app).isEmpty());
    }

    @Test
    public void readOutOfALoggerGoneOutOfRangeReturnsToTheLoggerList() throws Exception {
        LoggerStandIn mast = logger(MAST);
        Activity app = AndroidHost.startApp();
        menu(app, mast);
        mast.stop(); // silent for 30 s: the app drops it while its menu shows
        // Setting the last update 31 s back makes the device look silent past its limit without
        // waiting 30 s in real time.
        ReflectionHelpers.setField(DeviceMgr.getInstance().getDevice(mast.getMac()), "lastUpdateTime", System.currentTimeMillis() - 31000);
        // The device manager drops the logger on its own check, which this waits up to 5 s for.
        waitFor(() -> DeviceMgr.getInstance().getDevice(mast.getMac()) == null, 5000);

        app.findViewById(R.id.layoutReadout).performClick();
        AndroidHost.idle(0);
        assertEquals("Device Not Find ", ShadowToast.getTextOfLatestToast());
        assertTrue(current(app) instanceof FragmentListLogger);
    }

    @Test
    public void readOutPausedAndResumedDownloadsOnce() throws Exception {
        LoggerStandIn mast = logger(MAST);
        Activity app = AndroidHost.startApp();
        menu(app, mast);
        app.findViewById(R.id.layoutReadout).performClick();
        AndroidHost.idle(0);
        // Robolectric's activity controller is reached through reflection so the running activity
        // can be paused and resumed in place.
        ActivityController<?> phone = ReflectionHelpers.getField(shadowOf(app), "controller");
        phone.pause().resume(); // the screen turned off and on

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        assertEquals("Download finished.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Three more seconds give a second download the chance to appear before the count is
        // checked.
        AndroidHost.idle(3000);
        List<DownloadLog> logs = DbUtil.listDownloadLog(app, "21060013");
        // Exactly one log proves the resume did not start a second read-out.
        assertEquals(1, logs.size());
        assertEquals(7, DbUtil.listRecords(app, logs.get(0).getLogid()).size());
    }

    @Test
    public void readOutLeftBeforeItsSaveStillSavesTheLog() throws Exception {
        LoggerStandIn mast = logger(MAST);
        Activity app = AndroidHost.startApp();
        menu(app, mast);
        // The empty list means no app thread died with an uncaught exception while the lock was
        // held and for 2 s after.
        assertEquals("[]", withDbHeld(() -> {
            app.findViewById(R.id.layoutReadout).performClick();
            AndroidHost.idle(0);
            FragmentReadOut readOut = (FragmentReadOut) current(app);
            // saveRecords turning positive shows the download is done and the save has started.
            // The save then blocks on the held DbUtil lock.
            waitFor(() -> readOut.saveRecords > 0, 30000); // downloaded; the save waits for the database
            app.findViewById(R.id.imgMenuLogger).performClick(); // the user leaves
            AndroidHost.idle(0);
        }, 2000).toString());
        // Once the lock is released, the save still finishes: all seven records are in the
        // database although the read-out screen is gone.
        assertEquals(7, DbUtil.listRecords(app, DbUtil.listDownloadLog(app, "21060013").get(0).getLogid()).size());
    }

    @Test
    public void dataFilesShowThreeLogsAPageWithTheirChartsDeleteBySwipeAndOpenOne() throws Exception {
        LoggerStandIn office = logger("mac=C0:FF:EE:00:00:11 sn=21060011 name=Office type=2 mode=2 now=700/450"
                + " rate=300 first=2025-05-02T09:00:00 log=700/450,710/460");
        LoggerStandIn cellar = logger("mac=C0:FF:EE:00:00:12 sn=21060012 name=Cellar type=0 mode=2 now=500"
                + " rate=60 first=2025-05-01T08:00:00 log=500,510,520");
        Activity app = AndroidHost.startApp();
        // The office log is saved first, as logid 1. The four cellar logs that follow get logids 2
        // to 5.
        assertEquals("Download finished.", readOut(app, office));
        for (int k = 1; k <= 4; k++) { // log k holds 50.k, 51.k and 52.k °F
            // Each pass replaces the cellar's log with three samples 60 s apart, so every download
            // saves a new log of the same serial.
            cellar.log(60, LOCAL.parse("2025-05-01T08:00:00"), new int[]{500 + k}, new int[]{510 + k}, new int[]{520 + k});
            assertEquals("Download finished.", readOut(app, cellar));
        }

        app.findViewById(R.id.imgMenuFiles).performClick();
        AndroidHost.idle(0);
        Spinner spinner = app.findViewById(R.id.spinnerSn);
        // The spinner lists one entry per downloaded serial, in ascending order.
        assertEquals(2, spinner.getCount());
        assertEquals("21060011", spinner.getItemAtPosition(0));
        spinner.setSelection(1);
        app.findViewById(R.id.imgSearch).performClick();
        AndroidHost.idle(0);
        ViewGroup[] slots = {app.findViewById(R.id.layoutLogget1), app.findViewById(R.id.layoutLogget2), app.findViewById(R.id.layoutLogget3)};
        for (ViewGroup slot : slots) {
            assertEquals("file:///android_asset/chart.html", shadowOf((WebView) slot.findViewById(R.id.webView)).getLastLoadedUrl());
        }
        // Four cellar logs at three per page need two page dots.
        assertEquals(Arrays.asList(R.drawable.p13_1, R.drawable.p13_2), dots(app));
        // Each slot's WebView only receives data once its page reports loaded. Until then each one
        // shows the bare chart page.
        for (ViewGroup slot : slots) pageLoaded(slot);
        for (ViewGroup slot : slots) waitFor(() -> plotted(slot), 10000);
        for (int s = 0; s < 3; s++) { // newest first: logs 4, 3, 2
            int k = 4 - s;
            JSONArray args = plotArgs(shadowOf((WebView) slots[s].findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals("[{\"title\":\"T1\",\"unit\":\"°F\"}]", args.get(0).toString());
            // Values are tenths of a degree divided by ten, so 501 is 50.1, and row times are 0,
            // 60 and 120 s after first.
            assertEquals("[[" + time("2025-05-01T08:00:00", 0) + ",50." + k + "],[" + time("2025-05-01T08:00:00", 60) + ",51." + k
                    + "],[" + time("2025-05-01T08:00:00", 120) + ",52." + k + "]]", args.get(1).toString());
        }

        ((ViewGroup) app.findViewById(R.id.layoutPages)).getChildAt(1).performClick();
        // Tapping the second dot reloads slot 1 with the fourth, oldest cellar log, which again
        // waits for its page to load.
        pageLoaded(slots[0]);
        waitFor(() -> plotted(slots[0]), 10000);
        // The second page holds only one log, so the other slots stay empty.
        assertEquals(0, slots[1].getChildCount());
        assertTrue(shadowOf((WebView) slots[0].findViewById(R.id.webView)).getLastLoadedUrl().contains(",50.1],"));
        TextView delete = slots[0].findViewById(R.id.txtDelBtn);
        assertNotEquals(View.VISIBLE, delete.getVisibility());
        // A 200-pixel swipe to the left reveals the row's delete button.
        swipe(slots[0].findViewById(R.id.txtAction), 300, 100);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AndroidHost.idle(0);
        // With three cellar logs left, they fit on one page and a single dot remains.
        assertEquals(Arrays.asList(R.drawable.p13_1), dots(app));
        assertEquals(3, DbUtil.listDownloadLog(app, "21060012").size());
        assertTrue(DbUtil.listRecords(app, 2).isEmpty()); // log 1 of the cellar was the 2nd saved

        slots[1].findViewById(R.id.txtAction).performClick();
        AndroidHost.idle(0);
        FragmentShowFile_Web shown = (FragmentShowFile_Web) current(app);
        // After the delete, the first page is shown again, and its second slot holds cellar log 3,
        // the fourth log saved, with logid 4.
        assertEquals(4, shown.logid);
        assertEquals("s/n : 21060012", ((TextView) app.findViewById(R.id.txtSn)).getText().toString());
    }

    @Test
    public void dataFilesSearchBeforeAnyReadOutShowsNoLog() {
        Activity app = AndroidHost.startApp();
        app.findViewById(R.id.imgMenuFiles).performClick();
        AndroidHost.idle(0);
        app.findViewById(R.id.imgSearch).performClick();
        AndroidHost.idle(0);
        // The first slot gets no row when nothing has been read out yet.
        assertEquals(0, ((ViewGroup) app.findViewById(R.id.layoutLogget1)).getChildCount());
    }

    @Test
    public void aLogOrTheDataFilesLeftBeforeTheirChartsAreReadEndNoThreadInError() throws Exception {
        Activity app = showMastLog();
        // The first held period covers leaving the log screen while its chart is still waiting to
        // be read from the database.
        assertEquals("[]", withDbHeld(() -> {
            app.findViewById(R.id.leftText).performClick(); // Done, within the chart's 2 s delay
            AndroidHost.idle(0);
        }, 3000).toString());

        assertTrue(current(app) instanceof FragmentListFiles);
        assertEquals("[]", withDbHeld(() -> {
            app.findViewById(R.id.imgSearch).performClick();
            // The page is reported loaded so the list starts reading chart data, then the screen
            // is left while that read waits on the lock.
            pageLoaded(app.findViewById(R.id.layoutLogget1));
            app.findViewById(R.id.imgMenuLogger).performClick(); // left at once
            AndroidHost.idle(0);
        }, 1000).toString());
    }

    @Test
    public void showLogShowsEachChannelsStatisticsAndItsChart() throws Exception {
        Activity app = showMastLog();

        // Each sample counts for the 10-minute rate. T1's 35 and 40 °C reach the 35 °C high alarm,
        // giving 20 Mins above, and the other five samples give 50 Mins within. RH's E2 counts as
        // 0, so the RH average is 225 / 7 = 32.1.
        String[][] shown = {
                {"40.0 °C", "20.0 °C", "29.3 °C", "6.2 °C", "50 Mins", "20 Mins", "0 Sec"},
                {"50.0 %", "0.0 %", "32.1 %", "15.3 %", "30 Mins", "10 Mins", "30 Mins"},
                {"1013.0 hpa", "1008.0 hpa", "1010.4 hpa", "1.6 hpa", "1 Hours 10 Mins", "0 Sec", "0 Sec"}};
        int[][] ids = {
                {R.id.txtMax1, R.id.txtMin1, R.id.txtAvg1, R.id.txtStd1, R.id.txtTimeWithin1, R.id.txtTimeAbove1, R.id.txtTimeBelow1},
                {R.id.txtMax2, R.id.txtMin2, R.id.txtAvg2, R.id.txtStd2, R.id.txtTimeWithin2, R.id.txtTimeAbove2, R.id.txtTimeBelow2},
                {R.id.txtMax3, R.id.txtMin3, R.id.txtAvg3, R.id.txtStd3, R.id.txtTimeWithin3, R.id.txtTimeAbove3, R.id.txtTimeBelow3}};
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < ids[c].length; i++) {
                assertEquals("channel " + (c + 1) + " value " + i, shown[c][i], ((TextView) app.findViewById(ids[c][i])).getText().toString());
            }
        }

        WebView chart = app.findViewById(R.id.webView);
        assertEquals("file:///android_asset/chart.html", shadowOf(chart).getLastLoadedUrl());
        waitFor(() -> plotted(chart), 10000);
        JSONArray args = plotArgs(shadowOf(chart).getLastLoadedUrl());
        assertEquals("[{\"title\":\"T1\",\"unit\":\"°C\"},{\"title\":\"RH\",\"unit\":\"%\"},{\"title\":\"P\",\"unit\":\"hpa\"}]", args.get(0).toString());
        assertEquals(mastRows(), args.get(1).toString());
        // The third plot argument is the default zone's raw UTC offset in milliseconds.
        assertEquals(TimeZone.getDefault().getRawOffset(), args.getInt(2));
    }

    @Test
    public void showLogCountsAnUnderRangeT1OfAT1RhPLogger() throws Exception {
        Activity app = showLog("mac=C0:FF:EE:00:00:14 sn=21060014 name=Roof type=3 units=C,hPa mode=2 now=680/450/10100"
                + " rate=600 first=2025-05-03T06:00:00 log=680/450/10100,E2/450/10100"); // E2: under range
        // The under-range second sample becomes the T1 minimum, shown as -30.0 °C.
        assertEquals("-30.0 °C", ((TextView) app.findViewById(R.id.txtMin1)).getText().toString());
    }

    @Test
    public void csvExportWritesTheLogsLinesAndOffersTheFileToShare() throws Exception {
        Activity app = showMastLog();

        app.findViewById(R.id.titleImg2).performClick();
        Intent send = chooser(app);
        assertEquals("text/plain", send.getType());
        // The export is named from the serial and the logid, here 21060013 and 1.
        assertEquals("Export CSV Success : 21060013_1.csv", ShadowToast.getTextOfLatestToast());
        // The E2 reading is written as E02 in the CSV. The other values are in the units the log
        // was shown in.
        assertEquals(Arrays.asList("Date,Time,Degree C,%RH,hpa",
                "2025-05-03,06:00:00,20.0,45.0,1010.0",
                "2025-05-03,06:10:00,25.0,40.0,1011.0",
                "2025-05-03,06:20:00,30.0,E02,1012.0",
                "2025-05-03,06:30:00,35.0,35.0,1013.0",
                "2025-05-03,06:40:00,40.0,30.0,1009.0",
                "2025-05-03,06:50:00,30.0,25.0,1008.0",
                "2025-05-03,07:00:00,25.0,50.0,1010.0"),
                Arrays.asList(new String(read(app, send), StandardCharsets.UTF_8).split("\n")));
        assertTrue(new File("target/Download/az/21060013_1.csv").isFile());
    }

    @Test
    public void csvExportGoesOnWhenTheSystemRecreatesTheScreen() throws Exception {
        Activity app = showMastLog();
        File csv = new File("target/Download/az/21060013_1.csv");
        // Deleting the file first makes isFile below prove that this export wrote it.
        csv.delete();
        assertEquals("[]", withDbHeld(() -> {
            app.findViewById(R.id.titleImg2).performClick();
            app.recreate(); // a rotation
            AndroidHost.idle(0);
        }, 3000).toString());
        // The CSV still appears after the activity is recreated partway through the export.
        assertTrue(csv.isFile());
    }

    @Test
    public void pdfReportHasSummaryRecordsAndAChartWithRhAndPressureOnTheirOwnAxes() throws Exception {
        Activity app = showMastLog();

        app.findViewById(R.id.rightImg).performClick();
        Intent send = chooser(app);
        assertEquals("application/pdf", send.getType());
        PdfReader pdf = new PdfReader(read(app, send));
        // Page 1 carries the summary and the chart. All seven records fit on the first record
        // page, which leaves Index2 empty.
        assertEquals(2, pdf.getNumberOfPages());
        AcroFields fields = pdf.getAcroFields();
        String[][] expected = {{"devSn", "21060013"}, {"Readings", "7 point"}, {"SampleRate", "10 Min."},
                {"Start", "06:00, 05 / 03 / 25"}, {"Finish", "07:00, 05 / 03 / 25"}, {"DurationTime", "1 Hrs. 10 Min."},
                {"Max1", "40.0 °C"}, {"Min1", "20.0 °C"}, {"Avg1", "29.3 °C"}, {"Std1", "6.2 °C"}, {"HiAlarm1", "35.0 °C"},
                {"totalTimeAbove1", "20 Min."}, {"Max2", "50.0 %"}, {"Min2", "0.0 %"}, {"Avg2", "32.1 %"},
                {"totalTimeBelow2", "30 Min."}, {"Max3", "1013.0 hpa"}, {"Min3", "1008.0 hpa"}, {"Avg3", "1010.4 hpa"},
                {"Param3", "Barometric pressure"}, {"alarm", "ALERT"},
                {"Index1", "1\n2\n3\n4\n5\n6\n7"}, {"Time1", "06:00:00\n06:10:00\n06:20:00\n06:30:00\n06:40:00\n06:50:00\n07:00:00"},
                {"val11", "20.0\n25.0\n30.0\n* 35.0\n* 40.0\n30.0\n25.0"}, {"val21", "45.0\n40.0\nE02\n35.0\n* 30.0\n* 25.0\n* 50.0"},
                {"unit11", "°C"}, {"unit21", "%RH"}, {"unit31", "hpa"}, {"Index2", ""}};
        for (String[] f : expected) {
            assertEquals(f[0], f[1], fields.getField(f[0]));
        }

        // The chart on page 1 (540 x 280; axes P and T1 on the left, RH on the right; the plot
        // x 90..494, 215 high): each channel's line runs over most of the plot's height, as its
        // axis is scaled to that channel's own range.
        Bitmap chart = pageImage(pdf, 1, 540);
        // The chart's alpha image is skipped inside pageImage, so this is the 540-wide RGB image.
        assertEquals(280, chart.getHeight());
        for (int color : new int[]{0xFFFF9900, 0xFF00FF00, 0xFF0000FF}) {
            // Columns 92 to 493 stay inside the plot's 90 to 494, so axis lines don't count. A
            // line spanning more than 150 of the 215 rows shows its own axis scaling.
            assertTrue(Integer.toHexString(color), height(chart, color, 92, 493) > 150);
        }
    }

    @Test
    public void exportsThatCannotBeWrittenSaySoAndOfferNothing() throws Exception {
        Activity app = showMastLog();

        int[] icons = {R.id.titleImg2, R.id.rightImg};
        String[] kinds = {"CSV", "PDF"};
        for (int i = 0; i < icons.length; i++) {
            String name = "21060013_1." + kinds[i].toLowerCase();
            File blocked = new File("target/Download/az/" + name);
            blocked.delete();
            assertTrue(blocked.mkdirs()); // a folder where the file goes: the media store can't write it
            try {
                app.findViewById(icons[i]).performClick();
                // The failure toast names the same file, and it may come from a background thread,
                // so this polls for up to 20 s.
                String fail = "Export " + kinds[i] + " Fail : " + name;
                waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 20000);
                // A failed export starts no share chooser.
                assertNull(nextStarted(app));
            } finally {
                blocked.delete();
            }
        }
    }

    @Test
    public void pictureIconOpensTheLogsChartFullScreen() throws Exception {
        Activity app = showMastLog();

        app.findViewById(R.id.titleImg1).performClick();
        Intent intent = nextStarted(app);
        assertEquals(ShowPicActivity.class.getName(), intent.getComponent().getClassName());
        // The MAST log is the only one saved, so its logid is 1.
        assertEquals(1, intent.getLongExtra("logid", -1));
        Activity pic = AndroidHost.launch(ShowPicActivity.class, intent);
        WebView chart = pic.findViewById(R.id.webView);
        // A full second of idling shows the activity waits for the page to load before plotting,
        // rather than only being slow.
        AndroidHost.idle(1000);
        assertEquals("file:///android_asset/chart.html", shadowOf(chart).getLastLoadedUrl()); // no data before the page is loaded
        pageLoaded(chart);
        waitFor(() -> plotted(chart), 10000);
        assertEquals(mastRows(), plotArgs(shadowOf(chart).getLastLoadedUrl()).get(1).toString());
    }

    @Test
    public void fullScreenChartOfALogidWithNoSavedLogIsEmpty() throws Exception {
        Activity app = AndroidHost.startApp();

        // No read-out has run, so logid 1 has no log behind it, and the chart falls back to one °F
        // T1 series with no rows.
        Activity pic = AndroidHost.launch(ShowPicActivity.class, new Intent(app, ShowPicActivity.class).putExtra("logid", 1L));
        WebView chart = pic.findViewById(R.id.webView);
        pageLoaded(chart);
        waitFor(() -> plotted(chart), 10000);
        JSONArray args = plotArgs(shadowOf(chart).getLastLoadedUrl());
        assertEquals("[{\"title\":\"T1\",\"unit\":\"°F\"}]", args.get(0).toString());
        assertEquals("[]", args.get(1).toString());
    }

    @Test
    public void chartActivityDrawsTheLogsChartIntoItsImage() throws Exception {
        LoggerStandIn mast = logger(MAST);
        Activity app = AndroidHost.startApp();
        assertEquals("Download finished.", readOut(app, mast));

        Activity pic = AndroidHost.launch(ShowPicActivity2.class, new Intent(app, ShowPicActivity2.class).putExtra("logid", 1L));
        ImageView image = pic.findViewById(R.id.chart1);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 5000);
        Bitmap chart = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The activity draws into an 850 by 405 bitmap.
        assertEquals(850, chart.getWidth());
        assertEquals(405, chart.getHeight());
        // Axes P and T1 on the left, RH on the right; between them (x 90..805, 340 high) a line
        // per channel over most of the plot's height.
        for (int color : new int[]{0xFFFF9900, 0xFF00FF00, 0xFF0000FF}) {
            // Columns 92 to 803 keep inside the plot's 90 to 805, so axis lines are not counted.
            assertTrue(Integer.toHexString(color), height(chart, color, 92, 803) > 250);
        }
    }

    @Test
    public void statisticPlotsTheWindowOfTwoLoggersInOneCall() throws Exception {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        first.add(Calendar.HOUR_OF_DAY, -3);
        // t1 is three hours ago on a whole minute. The office log starts one hour later at t2.
        long t1 = first.getTimeInMillis(), t2 = t1 + 3600_000L;
        StringBuilder log1 = new StringBuilder(), log2 = new StringBuilder();
        for (int i = 0; i < 12; i++) log1.append(i == 0 ? "" : ",").append(400 + 10 * i); // 40 °F, 41 °F, ...
        // Each office sample pairs T1 and RH, starting at 70.0 °F and 45.0 %.
        for (int i = 0; i < 6; i++) log2.append(i == 0 ? "" : ",").append(700 + 10 * i).append('/').append(450 + 10 * i);
        LoggerStandIn cellar = logger("mac=C0:FF:EE:00:00:21 sn=21060021 name=Cellar type=0 mode=2 now=400 rate=600 first="
                + LOCAL.format(new Date(t1)) + " log=" + log1);
        LoggerStandIn office = logger("mac=C0:FF:EE:00:00:22 sn=21060022 name=Office type=2 mode=2 now=700/450 rate=600 first="
                + LOCAL.format(new Date(t2)) + " log=" + log2);
        Activity app = AndroidHost.startApp();
        assertEquals("Download finished.", readOut(app, cellar));
        assertEquals("Download finished.", readOut(app, office));

        app.findViewById(R.id.imgMenuStatistic).performClick();
        AndroidHost.idle(0);
        WebView chart = app.findViewById(R.id.webView);
        assertEquals("file:///android_asset/chart2.html", shadowOf(chart).getLastLoadedUrl());
        ((TextView) app.findViewById(R.id.txtSn1)).setText("21060021");
        ((TextView) app.findViewById(R.id.txtSn2)).setText("21060022");
        Calendar start = Calendar.getInstance();
        // Start is 25 minutes after t1, so cellar samples 0, 1 and 2 at 0, 10 and 20 minutes fall
        // before it.
        start.setTimeInMillis(t1 + 25 * 60_000L); // the cellar's first three records fall before it
        Dialog dialog = timeDialog(app, R.id.txtTime1);
        ((DatePicker) dialog.findViewById(R.id.datePickerStartTime)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timePickerStartTime)).setHour(start.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePickerStartTime)).setMinute(start.get(Calendar.MINUTE));
        dialog.findViewById(R.id.btnOk).performClick();
        app.findViewById(R.id.imgSearch).performClick();
        waitFor(() -> plotted(chart), 10000);

        JSONArray args = plotArgs(shadowOf(chart).getLastLoadedUrl());
        // One call carries both loggers' data: five arguments in all.
        assertEquals(5, args.length());
        assertEquals("[{\"title\":\"T1\",\"unit\":\"°F\",\"unitIndex\":0},{\"title\":\"RH\",\"unit\":\"%\",\"unitIndex\":1}]", args.get(0).toString());
        assertEquals("[0,-1,-1,0,1,-1]", args.get(1).toString());
        StringBuilder rows1 = new StringBuilder(), rows2 = new StringBuilder();
        // Cellar rows start at sample 3, whose time is t1 plus 30 minutes and whose value is 43
        // °F.
        for (int i = 3; i < 12; i++) rows1.append(i == 3 ? "" : ",").append("[").append(t1 + i * 600_000L).append(",").append(40 + i).append("]");
        // Every office sample lies after the start, so all six rows are plotted.
        for (int i = 0; i < 6; i++) rows2.append(i == 0 ? "" : ",").append("[").append(t2 + i * 600_000L).append(",").append(70 + i).append(",").append(45 + i).append("]");
        assertEquals("[" + rows1 + "]", args.get(2).toString());
        assertEquals("[" + rows2 + "]", args.get(3).toString());
        assertEquals(12, DbUtil.listRecords(app, "21060021", null, null).size()); // no start: all up to now
    }

    @Test
    public void statisticLeftBeforeItsSearchEndsEndsNoThreadInError() {
        Activity app = AndroidHost.startApp();
        app.findViewById(R.id.imgMenuStatistic).performClick();
        AndroidHost.idle(0);
        assertEquals("[]", withDbHeld(() -> {
            // The search starts reading and the screen is left at once, while that read waits on
            // the held lock.
            app.findViewById(R.id.imgSearch).performClick();
            app.findViewById(R.id.imgMenuLogger).performClick(); // left at once
            AndroidHost.idle(0);
        }, 1000).toString());
    }

    @Test
    public void timeDialogOkWithoutMovingKeepsTheShownTime() {
        Activity app = AndroidHost.startApp();
        app.findViewById(R.id.imgMenuStatistic).performClick();
        AndroidHost.idle(0);
        TextView time1 = app.findViewById(R.id.txtTime1);
        String shown = time1.getText().toString();

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // a user east of UTC
        try {
            // Tokyo is the default only while OK is pressed, so any time-zone mix-up in the dialog
            // shows up as a shifted time.
            timeDialog(app, R.id.txtTime1).findViewById(R.id.btnOk).performClick();
        } finally {
            // The zone is restored even if the click throws, so later tests keep the original
            // default.
            TimeZone.setDefault(zone);
        }
        // Pressing OK without moving the pickers must leave the text exactly as it was shown.
        assertEquals(shown, time1.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** A logger in range, played by LoggerStandIn from a line in the format of stubs/loggers.txt. */
    LoggerStandIn logger(String line) throws IOException {
        // The line goes through a temporary file because LoggerStandIn.load reads from a file, and
        // the first logger it lists is used.
        File file = File.createTempFile("logger", ".txt");
        Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8));
        LoggerStandIn logger = LoggerStandIn.load(file).get(0);
        file.delete();
        // Bluetooth is switched on before the logger starts, so the app can find it.
        AndroidHost.bluetooth(true);
        logger.attach().start();
        loggers.add(logger);
        return logger;
    }

    /** Loggers menu, the logger's row, Read out; returns the closing alert's message and taps its OK. */
    static String readOut(Activity app, LoggerStandIn logger) {
        // The alert shown before is kept so the wait below only ends on a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        menu(app, logger);
        app.findViewById(R.id.layoutReadout).performClick();
        // A read-out can take a while, so this waits up to 30 s for its closing alert to show.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // its only button, OK
        AndroidHost.idle(0);
        return message;
    }

    /** Loggers menu, then the logger's row: its action menu. */
    static void menu(Activity app, LoggerStandIn logger) {
        app.findViewById(R.id.imgMenuLogger).performClick();
        // A one-element array lets the lambda store the row it finds.
        View[] row = new View[1];
        // The row appears once the app discovers the logger, so this polls up to 5 s for it.
        waitFor(() -> (row[0] = row(app, "s/n:" + logger.getSn())) != null, 5000);
        row[0].performClick();
        AndroidHost.idle(0);
    }

    static View row(Activity app, String snText) {
        // Only the first child of each of the three slots is checked. The method returns null when
        // none shows the given serial text.
        for (int id : new int[]{R.id.layoutLogget1, R.id.layoutLogget2, R.id.layoutLogget3}) {
            ViewGroup slot = app.findViewById(id);
            if (slot != null && slot.getChildCount() > 0) {
                TextView sn = slot.getChildAt(0).findViewById(R.id.txtSN);
                if (sn != null && snText.equals(sn.getText().toString())) return slot.getChildAt(0);
            }
        }
        return null;
    }

    /** The MAST log read out, then opened as a user does: Data files, search, its row. */
    Activity showMastLog() throws Exception {
        return showLog(MAST);
    }

    /** The log of the logger (a line as in stubs/loggers.txt) read out, then opened as a user does. */
    Activity showLog(String line) throws Exception {
        LoggerStandIn logger = logger(line);
        Activity app = AndroidHost.startApp();
        assertEquals("Download finished.", readOut(app, logger));
        app.findViewById(R.id.imgMenuFiles).performClick();
        AndroidHost.idle(0);
        app.findViewById(R.id.imgSearch).performClick();
        AndroidHost.idle(0);
        ((ViewGroup) app.findViewById(R.id.layoutLogget1)).findViewById(R.id.txtAction).performClick();
        AndroidHost.idle(0);
        assertTrue(current(app) instanceof FragmentShowFile_Web);
        return app;
    }

    /** The MAST log's chart rows: [time, T1 °C, RH %, P hPa], E2 on RH drawn at 0. */
    static String mastRows() throws Exception {
        // The E2 RH reading is drawn at 0. T1 is in °C, so 680 tenths of °F becomes 20.
        String[] v = {"20,45,1010", "25,40,1011", "30,0,1012", "35,35,1013", "40,30,1009", "30,25,1008", "25,50,1010"};
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < v.length; i++) {
            // Row i is timed i times 600 s after 06:00 local.
            sb.append(i == 0 ? "" : ",").append("[").append(time("2025-05-03T06:00:00", i * 600)).append(",").append(v[i]).append("]");
        }
        return sb.append("]").toString();
    }

    static long time(String local, int plusSeconds) throws Exception {
        // For example, time("2025-05-03T06:00:00", 1200) gives 06:20:00 local time in epoch
        // milliseconds.
        return LOCAL.parse(local).getTime() + plusSeconds * 1000L;
    }

    static Fragment current(Activity app) {
        // The fragment now in content_frame is the screen the user sees.
        return app.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Whether the chart's page got its data: the WebView (or the one in the view) ran plotWithOptions. */
    static boolean plotted(View v) {
        String url = shadowOf((WebView) (v instanceof WebView ? v : v.findViewById(R.id.webView))).getLastLoadedUrl();
        // Data reaches the page as a javascript: URL, so the last loaded URL tells whether the
        // plot call has been made.
        return url != null && url.startsWith("javascript:plotWithOptions(");
    }

    /** The chart page of the WebView (or of the one in the view) has loaded, as the WebView reports it. */
    static void pageLoaded(View v) {
        WebView web = (WebView) (v instanceof WebView ? v : v.findViewById(R.id.webView));
        // The app's own WebViewClient is called directly, as the page would when it finished
        // loading on a device.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart.html");
    }

    /** The arguments of a javascript:plotWithOptions(...) call, as one JSON array. */
    static JSONArray plotArgs(String url) throws Exception {
        String prefix = "javascript:plotWithOptions(";
        assertTrue(url, url.startsWith(prefix));
        // A trailing ")" or ");" is removed, so "javascript:plotWithOptions(a,b);" becomes the
        // array [a,b].
        String args = url.substring(prefix.length()).replaceAll("\\);?$", "");
        return new JSONArray("[" + args + "]");
    }

    static List<Integer> dots(Activity app) {
        ViewGroup pages = app.findViewById(R.id.layoutPages);
        List<Integer> dots = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Each page dot is checked by the drawable resource it was created from.
            dots.add(shadowOf(((ImageView) pages.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return dots;
    }

    /** A finger put down at fromX and lifted at toX, on the same height. */
    static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Both events are at y 50, 100 ms apart, so the view sees a horizontal swipe from fromX to
        // toX.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
        AndroidHost.idle(0);
    }

    /** Taps a time field (it takes the focus) and returns the date and time dialog it opens. */
    static Dialog timeDialog(Activity app, int field) {
        // The dialog opens when the field takes focus, so requesting focus is enough.
        app.findViewById(field).requestFocus();
        AndroidHost.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Waits for the share chooser the app starts, and returns the intent it offers. */
    static Intent chooser(Activity app) {
        Intent[] started = new Intent[1];
        // Sharing runs after the file is written, possibly off the main thread, so this waits up
        // to 20 s.
        waitFor(() -> (started[0] = nextStarted(app)) != null, 20000);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps the real ACTION_SEND intent as its extra, and that intent is what the
        // callers inspect.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The next activity the app started, past the system's permission dialogs of the start. */
    static Intent nextStarted(Activity app) {
        Intent intent;
        do {
            // Returns null once no started activity remains, and permission requests are skipped
            // along the way.
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** The bytes of the file the intent offers, read through the app's content resolver. */
    static byte[] read(Activity app, Intent send) throws IOException {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file must be offered as a media store URI, not a raw file path.
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/external/file/"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Reads 8 KB at a time until read returns 0 or less.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** The RGB image of the given width drawn on a page of the PDF (8 bits a component). */
    static Bitmap pageImage(PdfReader pdf, int page, int width) throws IOException {
        // Each image XObject on the page is tried in turn. The first image exactly width wide with
        // 3 bytes a pixel is returned, and the method fails if there is none.
        PdfDictionary xobjects = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        for (PdfName name : xobjects.getKeys()) {
            PdfObject o = PdfReader.getPdfObject(xobjects.get(name));
            if (!(o instanceof PRStream) || !PdfName.IMAGE.equals(((PRStream) o).getAsName(PdfName.SUBTYPE))) continue;
            PRStream image = (PRStream) o;
            int h = image.getAsNumber(PdfName.HEIGHT).intValue();
            byte[] rgb = PdfReader.getStreamBytes(image);
            if (image.getAsNumber(PdfName.WIDTH).intValue() != width || rgb.length != width * h * 3) continue; // its alpha is an image too
            Bitmap bitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < width * h; i++) {
                // Byte triple i is pixel (i % width, i / width), given full opacity.
                bitmap.setPixel(i % width, i / width, 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | (rgb[3 * i + 2] & 0xFF));
            }
            return bitmap;
        }
        throw new AssertionError("no image " + width + " wide on page " + page);
    }

    /**
     * The height (rows from the highest to the lowest) of what is drawn in this color in the columns
     * x0..x1: pixels of it over white at half strength or more (lines are antialiased).
     */
    static int height(Bitmap b, int color, int x0, int x1) {
        // If nothing matches, top stays at the height and bottom at -1, so the result is minus the
        // height and fails any positive threshold.
        int top = b.getHeight(), bottom = -1;
        for (int x = x0; x <= x1; x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                double alpha = -1;
                boolean match = true;
                for (int shift = 16; shift >= 0 && match; shift -= 8) {
                    // Each RGB component is tested on its own: full components must stay near
                    // white, and the others must show one shared blend strength.
                    int c = color >> shift & 0xFF, v = p >> shift & 0xFF;
                    if (c == 0xFF) {
                        match = v >= 0xF0;
                    } else {
                        // a is how far v has moved from white toward c. For color FF9900, pixel
                        // FFCC7F gives green 51 / 102 = 0.50 and blue 128 / 255 = 0.50, close
                        // enough to match.
                        double a = (255.0 - v) / (255 - c);
                        match = a >= 0.5 && (alpha < 0 || Math.abs(a - alpha) < 0.2);
                        alpha = a;
                    }
                }
                if (match) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return bottom - top + 1;
    }

    /**
     * Runs the steps while the main thread holds DbUtil's lock, so that the app's threads wait at
     * their next database call, then lets ms pass; returns what the app's threads threw, uncaught.
     */
    static List<Throwable> withDbHeld(Runnable steps, long ms) {
        // The list is synchronized because the handler adds to it from the app's threads.
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of being reported, and the old
        // handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            synchronized (DbUtil.class) {
                steps.run();
            }
            // The wait runs after the lock is released, so the blocked threads go on and any
            // failure they hit is caught within ms.
            AndroidHost.idle(ms);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return thrown;
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        // The deadline is wall-clock time, checked before each 100 ms idle. A condition already
        // true returns at once, and a missed deadline fails the test with the wait length.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited " + ms + " ms", System.currentTimeMillis() < end);
            AndroidHost.idle(100);
        }
    }
}
