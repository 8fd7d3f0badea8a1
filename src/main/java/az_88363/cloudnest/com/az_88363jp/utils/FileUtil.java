/*
 * Turns a downloaded logger session into files the user can share: a CSV table, or a multi-page
 * PDF report. Each file is written as a new MediaStore entry under Downloads/az, and its URI
 * string is returned, or null on failure. saveToPdfFile fills the ReportPage1.pdf asset form
 * through createFirstTable, which adds summary statistics, time spent above or below the alarm
 * limits, and a chart image. It then fills one ReportPage2.pdf form per 120 points through
 * createRecordsTable and merges every page into the output. createFirstTable must run before the
 * record pages, because it sets the static isAlarm flag that they read to print ALERT; the static
 * progress callback is also shared. Readings of 32667 or more are device error codes, printed as E
 * plus 32767 minus the value.
 */
package az_88363.cloudnest.com.az_88363jp.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import az_88363.cloudnest.com.az_88363jp.R;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.chart.ChartUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfCopyFields;
import com.itextpdf.text.pdf.PdfImage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FileUtil {
    final static String TAG = "FileUtil";
    final static String baseFilePath = "/Download/NiceLogger/";
    /**
     * Receives progress as a percentage from 0 to 100; the PDF path also hands the same callback
     * to the chart drawing.
     */
    public interface IProgressCallback {
        void progress(int cur);
    }
    /**
     * Each save call overwrites this, and the loops and createFirstTable read it from here, so a
     * later save call replaces the callback of any earlier one still running.
     */
    static IProgressCallback _progressCallback;

    /**
     * Returns the DATA column (the file path) of every external-volume file whose name contains
     * fileName as a substring, so "log" matches both "log.csv" and "mylog.pdf"; an empty fileName
     * matches every file.
     */
    public static List<String> listFile(Context context, String fileName) {
        List<String> list = new ArrayList<>();
        Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        // A null projection and null selection ask for all columns of every row in the external
        // Files collection; filtering happens afterwards in Java.
        Cursor cursor = context.getContentResolver().query(collection, null, null, null, null);
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not expose
        // the DATA column.
        int uriColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        while (cursor.moveToNext()) {
            String uri = cursor.getString(uriColumn);
            // Keeps only the part after the last separator, so "a/b/log1.csv" is compared as
            // "log1.csv" and folder names never cause a match.
            String fn = uri.substring(uri.lastIndexOf(File.separator) + 1, uri.length());
            if(fn.contains(fileName)){
                list.add(uri);
            }
        }
        // The cursor is closed only after the loop; an exception thrown inside the loop leaves it
        // open.
        cursor.close();

        return list;
    }


    /**
     * Deletes the MediaStore entry named by a content URI string, such as the ones the save
     * methods return; the row count returned by delete is discarded.
     */
    public static void delFile(String uri, Context context){
        context.getContentResolver().delete(Uri.parse(uri), null, null);
    }

    public static SimpleDateFormat sdfDT_File = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Pads error codes to two digits: code 2 prints "E02", and code 100 (the value 32667) prints
     * "E100".
     */
    static DecimalFormat errDf = new DecimalFormat("00");
    public static SimpleDateFormat sdfDT_FileCreated = new SimpleDateFormat("HH:mm, MM / dd / yy", Locale.US);
    /**
     * One decimal place with DecimalFormat's default HALF_EVEN rounding, so 21.25 becomes "21.2"
     * and 21.35 becomes "21.4".
     */
    static DecimalFormat df2 = new DecimalFormat("0.0");
    static SimpleDateFormat sdfD = new SimpleDateFormat("MM / dd / yy",Locale.US);
    /**
     * Used for the CSV Time column and the per-row Time fields on record pages, always in 24-hour
     * form with seconds.
     */
    static SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm:ss",Locale.US);
    /**
     * Writes the records as a UTF-8 CSV file into Downloads/az through MediaStore and returns the
     * new entry's URI as a string, or null when the entry can't be made or written. The callback is
     * stored statically and reports 0-100.
     */
    public static String saveToCsvFile(String fileName, DownloadLog downloadLog, List<DataRecord> dataRecords, Context context, IProgressCallback progressCallback){
        // The callback is stored before any work starts, so a null callback simply suppresses
        // every progress report below.
        _progressCallback = progressCallback;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
        // RELATIVE_PATH places the entry in the Download/az folder; this MediaStore column exists
        // from Android 10 (API 29) on.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/az" );
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            // insert creates an empty entry first; any failure after this point must delete it,
            // which the catch block does when uri is set.
            uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");
            // try-with-resources closes the raw stream even if writing throws, after which the
            // catch block removes the half-written entry.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null)
                    throw new IOException("Failed to open output stream.");
                // Header text goes through this buffered writer, while unit symbols are written as
                // raw bytes straight to the stream, so every switch between the two needs a flush
                // to keep the bytes in order.
                OutputStreamWriter sw = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
                sw.write("Date");
                sw.write(",");
                sw.write("Time");
                sw.write(",");
                // Without this flush, "Date,Time," would still sit in the writer's buffer and the
                // unit bytes would land at the very start of the file.
                sw.flush();
                // The header has one value column per channel: type 0 gives "Date,Time,<temp>",
                // type 1 adds a second temperature tagged (T1)/(T2), type 2 adds "%RH", and type 3
                // adds "%RH" and a pressure unit.
                if (downloadLog.getDeviceType() == 0){
                    stream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
                } else if(downloadLog.getDeviceType() == 1) {
                    stream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));

                    // String.getBytes() uses the platform default charset; the label is plain
                    // ASCII, so its bytes match UTF-8.
                    stream.write(" (T1)".getBytes());

                    sw.write(",");
                    // Flushes the comma so it is written between the T1 and T2 unit bytes rather
                    // than after them.
                    sw.flush();

                    stream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));

                    stream.write(" (T2)".getBytes());

                } else if (downloadLog.getDeviceType() == 2) {
                    stream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
                    sw.write(",");
                    sw.write("%RH");
                    sw.flush();
                } else if (downloadLog.getDeviceType() == 3) {
                    stream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
                    sw.write(",");
                    sw.write("%RH");
                    sw.write(",");
                    sw.write(UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                    sw.flush();
                }
                // The newline goes through the writer after the unit bytes have already been
                // written to the stream, so the header line ends correctly even for type 0, which
                // has no flush after its unit.
                sw.write("\n");
                // The Date column pattern comes from a string resource, so it can differ per
                // locale; this local variable hides the static sdfDT field, which is not used
                // here.
                String pattern = context.getString(R.string.msgCsvDateFormate);
                SimpleDateFormat sdfDT = new SimpleDateFormat(pattern);
                // A long counter, so the percentage is computed from the number of rows written so
                // far.
                long i = 0;
                for (DataRecord r : dataRecords) {
                    sw.write(sdfDT.format(r.getTime()));
                    sw.write(",");
                    sw.write(sdfT.format(r.getTime()));
                    sw.write(",");

                    // Any value of 32667 (32767 - 100) or more is an error code: 32765 is written
                    // as "E02" instead of a converted temperature.
                    if(r.getVal1() < (32767 - 100)) {
                        sw.write(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), r.getVal1())));
                    } else {
                        sw.write("E"+errDf.format(32767 - r.getVal1()));
                    }

                    // Types 1, 2 and 3 have a second value column; for type 0 the row ends after
                    // the first value.
                    if(downloadLog.getDeviceType() == 1 || downloadLog.getDeviceType() == 2 || downloadLog.getDeviceType() == 3){
                        sw.write(",");
                        if(r.getVal2() < (32767 - 100)) {
                            if(downloadLog.getDeviceType() == 1) {
                                sw.write(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), r.getVal2())));
                            } else {
                                // Types 2 and 3 store the second channel in tenths of a percent,
                                // so 523 is written as "52.3".
                                sw.write(df2.format((r.getVal2() / 10.0)));
                            }
                        } else {
                            sw.write("E"+errDf.format(32767 - r.getVal2()));
                        }
                    }
                    // Only type 3 has a third (pressure) column, converted to the log's pressure
                    // unit.
                    if(downloadLog.getDeviceType() == 3){
                        sw.write(",");
                        if(r.getVal3() < (32767 - 100)) {
                            sw.write(df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), r.getVal3())));
                        } else {
                            sw.write("E"+errDf.format(32767 - r.getVal3()));
                        }
                    }
                    sw.write("\n");
                    i++;
                    if(_progressCallback != null){
                        // Float division keeps the fraction: after 3 of 8 rows the callback
                        // receives (int)(0.375 * 100) = 37.
                        _progressCallback.progress((int)((i / (float)dataRecords.size()) * 100));
                    }
                }
                // Also reports 100 for an empty record list, where the loop never runs and only
                // the header is written.
                if(_progressCallback != null) {
                    _progressCallback.progress(100);
                }
                // Closing the writer flushes the last buffered rows into the stream before the
                // entry's URI is returned.
                sw.close();
            }
        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            e.printStackTrace();
            return null;
        }
        // uri is non-null here because a null insert result throws inside the try.
        return uri.toString();
    }

    /**
     * Humidity values are stored in tenths: 456 becomes "45.6".
     */
    static String toRhReportValStr(int r, DownloadLog downloadLog){
        return df2.format((double) (r) / 10);

    }

    /**
     * Converts a raw temperature reading to the log's degree unit and formats it to one decimal
     * place for the record tables.
     */
    static String toTempuraterReportValStr(int r, DownloadLog downloadLog){
        return df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), r));

    }

    /**
     * Converts a raw pressure reading to the log's pressure unit and formats it to one decimal
     * place.
     */
    static String toPressureReportValStr(int r, DownloadLog downloadLog){
        return df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), r));

    }

    final static int maxRecords = 50;
    /**
     * Builds the PDF from a summary page (ReportPage1.pdf) followed by record pages of 120 points
     * each (ReportPage2.pdf), merged into one new MediaStore entry under Downloads/az. Returns the
     * entry's URI as a string, or null when it can't be made or written.
     */
    public static String saveToPdfFile(String fileName, PlotData plotData, Context context, IProgressCallback progressCallback) {
        // Set before createFirstTable runs, because createFirstTable reads the static field to
        // pass it to the chart drawing.
        _progressCallback = progressCallback;
        DownloadLog downloadLog = plotData.downloadLog;
        // Every page is built from this same list; createFirstTable temporarily rewrites some
        // values in it but restores them before returning.
        List<PlotPoint> dataRecords = plotData.getPlotPoins();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/az" );
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null)
                    throw new IOException("Failed to open output stream.");

                // 120 records per page after the summary page
                int pages = dataRecords.size() / 120 + (dataRecords.size() % 120 == 0 ? 0 : 1);

                // PdfCopyFields appends whole documents, including their filled form fields, and
                // writes the merged result into the MediaStore stream.
                PdfCopyFields copy = new PdfCopyFields(stream);
                // totalPages counts the summary page too, so 250 points produce "Page 1 / 4" on
                // the summary.
                // The readers are read again by copy.close(), so they are closed only after it.
                List<PdfReader> readers = new ArrayList<>();
                // The summary page must be built first, because it sets the static isAlarm flag
                // and stores min/max values in plotData before any record page is stamped.
                PdfReader pdfReader = new PdfReader( createFirstTable(context, plotData, pages + 1));
                copy.addDocument(pdfReader);
                readers.add(pdfReader);

                for(int i = 0; i < pages; i++){
                    // The slice for page i runs from i*120 to (i+1)*120 or the list end. With 250
                    // points: page 0 takes 0-119 (121 < 250), page 1 takes 120-239 (241 < 250),
                    // and page 2 takes 240-249, because 361 is not below 250.
                    pdfReader = new PdfReader(createRecordsTable(context, downloadLog, dataRecords.subList(i * 120, (((i + 1) * 120) + 1 < dataRecords.size()) ? (i + 1) * 120 : dataRecords.size()), i, pages + 1));
                    copy.addDocument(pdfReader);
                    readers.add(pdfReader);
                    if(_progressCallback != null){
                        // Progress counts record pages: after page 2 of 3 the value is
                        // (int)(0.666... * 100) = 66; chart drawing reports through the same
                        // callback earlier.
                        _progressCallback.progress((int)(((i + 1) / (float)pages) * 100));
                    }
                }
                if(_progressCallback != null){
                    _progressCallback.progress(100);
                }
                // close() writes the merged document to the stream; the try-with-resources block
                // then closes the stream.
                copy.close();
                for (PdfReader reader : readers) {
                    reader.close();
                }
            }
        } catch (IOException | DocumentException e) {
            // Don't leave an orphan entry in the MediaStore
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            e.printStackTrace();
            return null;
        }
        return uri.toString();
    }

    /**
     * The sample interval is in seconds: 90 gives "1 Min.  30 Sec.", and 600 gives "10 Min.".
     */
    static String toSampleRateText(int sampleRate){
        return secondsToDateStr(sampleRate);
    }

    /**
     * Adds one sample interval to the span between the first and last reading, so each reading
     * counts as a full interval. Example: readings 3540 s apart at a 60 s rate give 3600 s, shown
     * as "1 Hrs.".
     */
    static String toDurationTimeStr(Date strat, Date finish, int sampleRate){
        return secondsToDateStr(((finish.getTime() - strat.getTime()) / 1000) + sampleRate);
    }

    /**
     * Splits seconds into days, hours, minutes and seconds by repeated division and remainder. For
     * example, 3605 gives 0 days, 1 hour, 0 minutes and 5 seconds, and the result is "1 Hrs. 0
     * Min.  5 Sec.".
     */
    public static String secondsToDateStr(long seconds){
        long min   = seconds / 60;
        long sec   = seconds % 60;
        long hours = min / 60;
        min   = min % 60;
        long days  = hours / 24;
        hours = hours % 24;

        String r = "";
        if(days != 0){
            r = days+" Days ";
        }
        // No space is appended after "Hrs.", so the following minute or second part brings its own
        // leading space.
        if(hours != 0) {
            r = r+hours + " Hrs.";
        }
        if(min!=0) {
            r = r+" " + min + " Min. ";
        }
        if(sec!=0) {
            // Inserts "0 Min." only when hours are present with no minutes but some seconds; days
            // with zero hours and zero minutes get no such filler.
            if(hours != 0 && min == 0 ){
                r += " 0 Min. ";
            }
            r += " " + sec + " Sec.";
        }
        // When every unit is zero, nothing has been appended yet, so the whole value is replaced
        // by "0 Sec.".
        if(days == 0 && hours == 0 && min ==0 && sec == 0 ){
            r="0 Sec.";
        }
        // Trim drops the leading space left when the string starts with a minute or second part,
        // but not the double spaces inside it.
        r = r.trim();

        return r;
    }

    /**
     * Same split and layout as the English version, but with unit labels from the activity's
     * string resources, so the words follow the app language.
     */
    public static String secondsToDateStr(long seconds, Activity activity){
        long min   = seconds / 60;
        long sec   = seconds % 60;
        long hours = min / 60;
        min   = min % 60;
        long days  = hours / 24;
        hours = hours % 24;

        String r = "";
        if(days != 0){
            r = days+" "+activity.getString(R.string.label_Days)+" ";
        }
        if(hours != 0) {
            r = r+hours + " " + activity.getString(R.string.label_Hours);
        }
        if(min!=0) {
            r = r+" " + min + " " + activity.getString(R.string.label_Mins) + " ";
        }
        if(sec!=0) {
            if(hours != 0 && min == 0 ){
                r += " 0 " + activity.getString(R.string.label_Mins) + " ";
            }
            r += " " + sec + " " + activity.getString(R.string.label_Sec);
        }
        if(days == 0 && hours == 0 && min ==0 && sec == 0 ){
            r="0 " + activity.getString(R.string.label_Sec);
        }
        r = r.trim();

        return r;
    }
    /**
     * Two single quotes print one literal apostrophe before the two-digit year; this format is
     * used only for the ProductionDate field.
     */
    static SimpleDateFormat sdfDT = new SimpleDateFormat("MMM d, ''yy", Locale.US);
    /**
     * Shared by the two page builders: createFirstTable resets and sets it, and createRecordsTable
     * reads it, so it reflects the last summary page built.
     */
    static boolean isAlarm = false;
    /**
     * Returns a one-page PDF as bytes. It needs at least one point, because an empty list throws
     * IndexOutOfBoundsException when the Start field is filled. It also writes the min and max of
     * each channel into plotData.
     */
    public static byte[] createFirstTable(Context context, PlotData plotData, int totalPages) throws DocumentException, IOException {

        DownloadLog downloadLog = plotData.downloadLog;
        List<PlotPoint> dataRecords = plotData.getPlotPoins();

        AssetManager assets = context.getAssets();
        InputStream inputStream = assets.open("ReportPage1.pdf");
        PdfReader reader = new PdfReader(inputStream);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stamper writes the filled copy of the template into baos, which becomes the return
        // value once the stamper is closed.
        PdfStamper s = new PdfStamper(reader, baos);

        AcroFields form = s.getAcroFields();
        // Removing the XFA data makes the stamped values go into the AcroForm fields, which the
        // later merge keeps.
        form.removeXfa();

        form.setField("devSn", downloadLog.getDevsn());
        form.setField("name", downloadLog.getDevname());
        form.setField("page","Page 1 / "+ totalPages);
        // Cleared for each report so an alert from a previous export does not carry over; it is
        // set again at the end if any alarm time is found.
        isAlarm = false;
        form.setField("alarm","");
        // ProductionDate and FileCreated both use the current device time, not a value read from
        // the logger.
        form.setField("ProductionDate", sdfDT.format(new Date()));
        form.setField("ProductionLot","");
        form.setField("FwVer",downloadLog.getFwVer());
        // Shows the device's default time zone ID, which is the zone used by the formatters that
        // print the Start and Finish times.
        form.setField("timezone", TimeZone.getDefault().getID());
        form.setField("FileCreated",sdfDT_FileCreated.format(new Date()));
        // Start and Finish come from the first and last point in list order, so the list is
        // expected in time order.
        form.setField("Start",sdfDT_FileCreated.format(dataRecords.get(0).getTime()));
        form.setField("Finish",sdfDT_FileCreated.format(dataRecords.get(dataRecords.size() - 1).getTime()));
        form.setField("DurationTime", toDurationTimeStr(dataRecords.get(0).getTime(), dataRecords.get(dataRecords.size() - 1).getTime(), downloadLog.getSamplerate()  ));
        form.setField("SampleRate", toSampleRateText(downloadLog.getSamplerate()));
        // The stored start delay is multiplied by 600 seconds: a value of 3 gives 1800 s, printed
        // as "30 Min."; 0 leaves the field blank.
        form.setField("StartDelay", downloadLog.getStartdelay() == 0 ? "" : secondsToDateStr(downloadLog.getStartdelay() * 10 * 60));
        form.setField("Readings", dataRecords.size() + " point" );
        // The alarm delay is multiplied by 300 seconds and is shown only for cumulative alarms: a
        // value of 2 gives 600 s, printed as "10 Min.".
        form.setField("AlarmDelay", downloadLog.getAlarmtype() == 0 ? "" : secondsToDateStr(downloadLog.getAlarmdelay() * 5 * 60));
        form.setField("AlarmType", downloadLog.getAlarmtype() == 0 ? "Single Event" : "Cumulative");

        // Every per-channel field is blanked first, so channels a device type lacks stay empty;
        // the branches below overwrite the ones they use.
        form.setField("HiAlarm1","");
        form.setField("LoAlarm1","");
        form.setField("Std1","");
        form.setField("MKT1","");
        form.setField("totalTimeWithin1","");
        form.setField("totalTimeAbove1","");
        form.setField("totalTimeBelow1","");

        form.setField("HiAlarm2","");
        form.setField("LoAlarm2","");
        form.setField("Std2","");
        form.setField("MKT2","");
        form.setField("totalTimeWithin2","");
        form.setField("totalTimeAbove2","");
        form.setField("totalTimeBelow2","");

        form.setField("HiAlarm3","");
        form.setField("LoAlarm3","");
        form.setField("Std3","");
        form.setField("MKT3","");
        form.setField("totalTimeWithin3","");
        form.setField("totalTimeAbove3","");
        form.setField("totalTimeBelow3","");

        // Each valid reading adds one sample interval, in seconds, to exactly one of the
        // within/above/below totals of its channel.
        int sampleRate = downloadLog.getSamplerate();
        // t1 and t2 hold values in the display unit for the standard deviation; t1 and t2c hold
        // Celsius values for MKT; t3 holds pressure in the display unit; t2 holds humidity percent
        // for types 2 and 3.
        List<Double> t1 = new ArrayList<>();
        List<Double> t1c = new ArrayList<>();
        List<Double> t2 = new ArrayList<>();
        List<Double> t2c = new ArrayList<>();
        List<Double> t3 = new ArrayList<>();

        double mkt,std;

        // Declared outside the branches because the ALERT decision after the branches sums all
        // six; channels a device lacks keep 0.
        long
                totalTimeAboveAlarmRangeT1  = 0,
                totalTimeBelowAlarmRangeT1  = 0,
                totalTimeAboveAlarmRangeT2  = 0,
                totalTimeBelowAlarmRangeT2  = 0,
                totalTimeAboveAlarmRangeT3  = 0,
                totalTimeBelowAlarmRangeT3  = 0;

        if(downloadLog.getDeviceType() == 0){
            // Start-up values chosen so the first valid reading replaces both: any reading is
            // below 99999 and at or above -32768.
            int minS = 99999;
            int maxS = -32768;
            long totalTimeWithinAlarmRangeT1 = 0, ts1 = 0;
            int recCount1 = 0;

            for (PlotPoint pp: dataRecords) {
                // The original value is saved so the substitution below only affects the
                // statistics and never reaches the chart or the record pages.
                short pp1 = pp.getVal1();
                if(pp.getVal1() >= 32667){
                    // Error code 2 (value 32765) is counted as -220 and code 3 (value 32764) as
                    // 1580. Any other code stays at 32667 or above and is left out of every
                    // statistic.
                    if(32767 - pp.getVal1() == 2){
                        pp.setVal1((short)-220);
                    } else
                    if(32767 - pp.getVal1() == 3) {
                        pp.setVal1((short) 1580);
                    }
                }


                if(!(pp.getVal1() >= 32667)) {
                    if (pp.getVal1() > maxS) maxS = pp.getVal1();
                    if (pp.getVal1() < minS) minS = pp.getVal1();
                    // The high limit is tested first, and both limits include the boundary: with
                    // hi 300 and lo 0, a reading of 300 counts as above and a reading of 0 counts
                    // as below.
                    if(downloadLog.getVal1AlarmEnable() == 1){
                        if( pp.getVal1() >= downloadLog.getVal1hi()) {
                            totalTimeAboveAlarmRangeT1+=sampleRate;
                        }else
                        if(pp.getVal1() <= downloadLog.getVal1lo()){
                            totalTimeBelowAlarmRangeT1+=sampleRate;
                        }else totalTimeWithinAlarmRangeT1+=sampleRate;
                    } else totalTimeWithinAlarmRangeT1+=sampleRate;
                    // The sum stays in raw device units and is converted only when the average is
                    // printed, so the average and the min/max go through the same conversion.
                    ts1+=pp.getVal1();
                    recCount1++;
                    t1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    // MKT is computed on Celsius values (unit code 1) and converted back to the
                    // display unit when printed. The display-unit list t1 is used only for the
                    // standard deviation.
                    t1c.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }
                // Restores the raw value, including any error code, before moving to the next
                // point.
                pp.setVal1(pp1);



            }
            // The mean of the valid readings in raw units; if no reading is valid, 0/0.0 yields
            // NaN.
            double avgS = ts1/(double)recCount1;
            double sum = 0.0;
            for (PlotPoint pp: dataRecords) {
                if(!(pp.getVal1() >= 32667))
                    sum += ((pp.getVal1() - avgS) * (pp.getVal1() - avgS));
            }
            double stdS = Math.sqrt(sum / recCount1);
            // Min/max are stored in plotData in raw units before ChartUtil.drawChart receives the
            // same plotData.
            plotData.setMaxVal1((short)maxS);
            plotData.setMinVal1((short)minS);
            form.setField("Max1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), maxS)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Min1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), minS)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Avg1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), avgS)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            // mkt receives the Celsius list, and its result is converted back to the log's degree
            // unit for display.
            mkt = MathUtil.mkt(t1c);
            form.setField("MKT1",df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), mkt)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            std = MathUtil.StandardDiviation(t1);
            form.setField("Std1",df2.format(std) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            // Limits are printed only when the channel's alarm is enabled; otherwise the fields
            // keep the blank set earlier, and all time counts as within range.
            if(downloadLog.getVal1AlarmEnable() == 1){
                form.setField("HiAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("LoAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            }

            // Time totals go through the English-only duration formatter; for example, 12 readings
            // at 300 s above the limit show "1 Hrs.".
            form.setField("totalTimeWithin1",secondsToDateStr(totalTimeWithinAlarmRangeT1));
            form.setField("totalTimeAbove1",secondsToDateStr(totalTimeAboveAlarmRangeT1));
            form.setField("totalTimeBelow1",secondsToDateStr(totalTimeBelowAlarmRangeT1));

            form.setField("Param1","Temperature");
            form.setField("Param2","");
            form.setField("Param3","");

        }
        else if(downloadLog.getDeviceType() == 1){
            // Type 1 has two temperature channels, each with its own enable flag and limits, but
            // sharing the degree unit and the substitution values -220 and 1580.
            int
                    maxT1 = -32768,
                    minT1 = 99999,
                    maxT2 = -32768,
                    minT2 = 99999;
            long
                    totalTimeWithinAlarmRangeT1  = 0,
                    totalTimeWithinAlarmRangeT2  = 0,
                    ts1 = 0,

                    ts2 = 0;

            int recCount1 = 0, recCount2 = 0;
            // Each channel is substituted, measured and restored on its own, so an error in val1
            // does not exclude that point's val2 reading.
            for (PlotPoint pp: dataRecords) {
                short pp1 = pp.getVal1();
                if(pp.getVal1() >= 32667){
                    if(32767 - pp.getVal1() == 2){
                        pp.setVal1((short)-220);
                    } else
                    if(32767 - pp.getVal1() == 3) {
                        pp.setVal1((short) 1580);
                    }
                }

                if(!(pp.getVal1() >= 32667)) {
                    if (pp.getVal1() > maxT1) maxT1 = pp.getVal1();
                    if (pp.getVal1() < minT1) minT1 = pp.getVal1();

                    if(downloadLog.getVal1AlarmEnable() == 1){
                        if( pp.getVal1() >= downloadLog.getVal1hi()) {
                            totalTimeAboveAlarmRangeT1+=sampleRate;
                        } else
                        if(pp.getVal1() <= downloadLog.getVal1lo()){
                            totalTimeBelowAlarmRangeT1+=sampleRate;
                        } else totalTimeWithinAlarmRangeT1+=sampleRate;
                    } else totalTimeWithinAlarmRangeT1+=sampleRate;
                    ts1+=pp.getVal1();
                    recCount1++;
                    t1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    t1c.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }
                pp.setVal1(pp1);

                short pp2 = pp.getVal2();
                if(pp.getVal2() >= 32667){
                    if(32767 - pp.getVal2() == 2){
                        pp.setVal2((short)-220);
                    } else
                    if(32767 - pp.getVal2() == 3) {
                        pp.setVal2((short) 1580);
                    }
                }

                if(!(pp.getVal2() >= 32667)) {
                    if (pp.getVal2() > maxT2) maxT2 = pp.getVal2();
                    if (pp.getVal2() < minT2) minT2 = pp.getVal2();
                    if(downloadLog.getVal2AlarmEnable() == 1){
                        if( pp.getVal2() >= downloadLog.getVal2hi()) {
                            totalTimeAboveAlarmRangeT2+=sampleRate;
                        } else
                        if(pp.getVal2() <= downloadLog.getVal2lo()){
                            totalTimeBelowAlarmRangeT2+=sampleRate;
                        } else totalTimeWithinAlarmRangeT2+=sampleRate;
                    } else totalTimeWithinAlarmRangeT2+=sampleRate;
                    ts2+=pp.getVal2();
                    t2.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal2()));
                    t2c.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal2()));
                    recCount2++;
                }
                pp.setVal2(pp2);

            }
            // Each channel's average uses its own count of valid readings, so the two means can
            // cover different numbers of points.
            double avgT1s = ts1/(double)recCount1;
            double avgT2s = ts2/(double)recCount2;
            double sum = 0.0;
            for (PlotPoint pp: dataRecords) {
                if(!(pp.getVal1() >= 32667))
                    sum += ((pp.getVal1() - avgT1s) * (pp.getVal1() - avgT1s));
                if(!(pp.getVal2() >= 32667))
                    sum += ((pp.getVal2() - avgT2s) * (pp.getVal2() - avgT2s));
            }
            double stdS = Math.sqrt(sum / recCount1);
            plotData.setMaxVal1((short)maxT1);
            plotData.setMinVal1((short)minT1);
            plotData.setMaxVal2((short)maxT2);
            plotData.setMinVal2((short)minT2);

            form.setField("Max1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), maxT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Min1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), minT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Avg1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), avgT1s)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            form.setField("Max2",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), maxT2)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Min2",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), minT2)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Avg2",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), avgT2s)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            // MKT is computed separately for each temperature channel from its Celsius list.
            mkt = MathUtil.mkt(t1c);
            form.setField("MKT1",df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), mkt )) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            mkt = MathUtil.mkt(t2c);
            form.setField("MKT2",df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), mkt )) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            std = MathUtil.StandardDiviation(t1);
            form.setField("Std1",df2.format(std ) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            std = MathUtil.StandardDiviation(t2);
            form.setField("Std2",df2.format(std ) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            if(downloadLog.getVal1AlarmEnable() == 1){
                form.setField("HiAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("LoAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            }

            if(downloadLog.getVal2AlarmEnable() == 1){
                form.setField("HiAlarm2",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal2hi())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("LoAlarm2",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal2lo())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            }

            form.setField("totalTimeWithin1",secondsToDateStr(totalTimeWithinAlarmRangeT1));
            form.setField("totalTimeAbove1",secondsToDateStr(totalTimeAboveAlarmRangeT1));
            form.setField("totalTimeBelow1",secondsToDateStr(totalTimeBelowAlarmRangeT1));

            form.setField("totalTimeWithin2",secondsToDateStr(totalTimeWithinAlarmRangeT2));
            form.setField("totalTimeAbove2",secondsToDateStr(totalTimeAboveAlarmRangeT2));
            form.setField("totalTimeBelow2",secondsToDateStr(totalTimeBelowAlarmRangeT2));

            form.setField("Param1","Temperature");
            form.setField("Param2","Temperature");
            form.setField("Param3","");

        }
        else if(downloadLog.getDeviceType() == 2){      //TH
            // Type 2 pairs temperature in val1 with humidity in val2, stored in tenths of a
            // percent.
            int
                    maxT1 = -32768,
                    minT1 = 99999,
                    maxT2 = -32768,
                    minT2 = 99999;
            long
                    totalTimeWithinAlarmRangeT1  = 0,
                    totalTimeWithinAlarmRangeT2  = 0,
                    ts1 = 0, ts2 = 0;

            int recCount1 = 0, recCount2 = 0;
            for (PlotPoint pp: dataRecords) {
                short pp1 = pp.getVal1();
                if(pp.getVal1() >= 32667){
                    if(32767 - pp.getVal1() == 2){
                        pp.setVal1((short)-220);
                    } else
                    if(32767 - pp.getVal1() == 3) {
                        pp.setVal1((short) 1580);
                    }
                }


                if(!(pp.getVal1() >= 32667)) {
                    if (pp.getVal1() >  maxT1) maxT1 = pp.getVal1();
                    if (pp.getVal1() < minT1)  minT1 = pp.getVal1();
                    if(downloadLog.getVal1AlarmEnable() == 1){
                        if( pp.getVal1() >= downloadLog.getVal1hi()) {
                            totalTimeAboveAlarmRangeT1+=sampleRate;
                        } else
                        if(pp.getVal1() <= downloadLog.getVal1lo()){
                            totalTimeBelowAlarmRangeT1+=sampleRate;
                        }else totalTimeWithinAlarmRangeT1+=sampleRate;
                    } else totalTimeWithinAlarmRangeT1+=sampleRate;
                    ts1+=pp.getVal1();
                    recCount1++;
                    t1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    t1c.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }
                pp.setVal1(pp1);


                short pp2 = pp.getVal2();
                if(pp.getVal2() >= 32667){
                    if(32767 - pp.getVal2() == 2){
                        // For humidity, error code 2 is counted as 0 and code 3 as 1000 (100.0 %
                        // once divided by ten).
                        pp.setVal2((short)0);
                    } else
                    if(32767 - pp.getVal2() == 3) {
                        pp.setVal2((short) 1000);
                    }
                }


                if(!(pp.getVal2() >= 32667)) {

                    if (pp.getVal2() >  maxT2) maxT2 = pp.getVal2();
                    if (pp.getVal2() < minT2)  minT2 = pp.getVal2();

                    // Humidity limits are compared in the same tenths units as the readings, so no
                    // conversion is needed before the comparison.
                    if(downloadLog.getVal2AlarmEnable() == 1){
                        if( pp.getVal2() >= downloadLog.getVal2hi()) {
                            totalTimeAboveAlarmRangeT2+=sampleRate;
                        } else
                        if(pp.getVal2() <= downloadLog.getVal2lo()){
                            totalTimeBelowAlarmRangeT2+=sampleRate;
                        } else totalTimeWithinAlarmRangeT2+=sampleRate;
                    } else totalTimeWithinAlarmRangeT2+=sampleRate;
                    ts2+=pp.getVal2();
                    recCount2++;
                    // Dividing by ten puts the standard-deviation input directly in percent.
                    t2.add((double)pp.getVal2()/10);
                }
                pp.setVal2(pp2);
            }
            double avgT1s = ts1/(double)recCount1;
            double avgT2s = ts2/(double)recCount2;
            double sum = 0.0;
            for (PlotPoint pp: dataRecords) {
                if(!(pp.getVal1() >= 32667))
                    sum += ((pp.getVal1() - avgT1s) * (pp.getVal1() - avgT1s));
                if(!(pp.getVal2() >= 32667))
                    sum += ((pp.getVal2() - avgT2s) * (pp.getVal2() - avgT2s));
            }
            double stdS = Math.sqrt(sum / recCount1);
            plotData.setMaxVal1((short)maxT1);
            plotData.setMinVal1((short)minT1);
            plotData.setMaxVal2((short)maxT2);
            plotData.setMinVal2((short)minT2);

            form.setField("Max1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), maxT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Min1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), minT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Avg1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), avgT1s)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            // Humidity min/max/avg are divided by ten and suffixed with " %": a raw maximum of 873
            // prints "87.3 %".
            form.setField("Max2",df2.format(((double)maxT2)/10)+" %");
            form.setField("Min2",df2.format(((double)minT2)/10)+" %");
            form.setField("Avg2",df2.format(avgT2s/10)+" %");

            mkt = MathUtil.mkt(t1c);
            form.setField("MKT1",df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), mkt )) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            // MKT is computed only for temperature; the humidity column shows a fixed "---".
            form.setField("MKT2","---");

            std = MathUtil.StandardDiviation(t1);
            form.setField("Std1",df2.format(std ) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            std = MathUtil.StandardDiviation(t2);
            form.setField("Std2",df2.format(std ) + " %" );

            if(downloadLog.getVal1AlarmEnable() == 1){
                form.setField("HiAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("LoAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            }

            if(downloadLog.getVal2AlarmEnable() == 1){
                // Humidity limits are raw tenths as well, so a stored high limit of 800 prints
                // "80.0 %".
                form.setField("HiAlarm2",df2.format(((double)downloadLog.getVal2hi())/10)+" %");
                form.setField("LoAlarm2",df2.format(((double)downloadLog.getVal2lo())/10)+" %");
            }

            form.setField("totalTimeWithin1",secondsToDateStr(totalTimeWithinAlarmRangeT1));
            form.setField("totalTimeAbove1",secondsToDateStr(totalTimeAboveAlarmRangeT1));
            form.setField("totalTimeBelow1",secondsToDateStr(totalTimeBelowAlarmRangeT1));

            form.setField("totalTimeWithin2",secondsToDateStr(totalTimeWithinAlarmRangeT2));
            form.setField("totalTimeAbove2",secondsToDateStr(totalTimeAboveAlarmRangeT2));
            form.setField("totalTimeBelow2",secondsToDateStr(totalTimeBelowAlarmRangeT2));

            form.setField("Param1","Temperature");
            form.setField("Param2","Humidity");
            form.setField("Param3","");

        }
        else if(downloadLog.getDeviceType() == 3){
            // Type 3 adds a pressure channel in val3 to the temperature and humidity handling of
            // type 2.
            int
                    maxT1 = -32768,
                    minT1 = 99999,
                    maxT2 = -32768,
                    minT2 = 99999,
                    maxT3 = -32768,
                    minT3 = 99999;
            long
                    totalTimeWithinAlarmRangeT1  = 0,
                    totalTimeWithinAlarmRangeT2  = 0,
                    totalTimeWithinAlarmRangeT3  = 0,
                    ts1 = 0, ts2 = 0, ts3 = 0;

            int recCount1 = 0, recCount2 = 0, recCount3 = 0;
            for (PlotPoint pp: dataRecords) {
                //--T1
                short pp1 = pp.getVal1();
                if(pp.getVal1() >= 32667){
                    if(32767 - pp.getVal1() == 2){
                        pp.setVal1((short)-220);
                    } else
                    if(32767 - pp.getVal1() == 3) {
                        pp.setVal1((short) 1580);
                    }
                }

                if(!(pp.getVal1() >= 32667)) {
                    if (pp.getVal1() > maxT1) maxT1 = pp.getVal1();
                    if (pp.getVal1() < minT1) minT1 = pp.getVal1();
                    if(downloadLog.getVal1AlarmEnable() == 1){
                        if( pp.getVal1() >= downloadLog.getVal1hi()) {
                            totalTimeAboveAlarmRangeT1+=sampleRate;
                        } else
                        if(pp.getVal1() <= downloadLog.getVal1lo()){
                            totalTimeBelowAlarmRangeT1+=sampleRate;
                        }else totalTimeWithinAlarmRangeT1+=sampleRate;
                    } else totalTimeWithinAlarmRangeT1+=sampleRate;
                    ts1+=pp.getVal1();
                    recCount1++;
                    t1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    t1c.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }
                pp.setVal1(pp1);

                //--T2
                short pp2 = pp.getVal2();
                if(pp.getVal2() >= 32667){
                    if(32767 - pp.getVal2() == 2){
                        pp.setVal2((short)0);
                    } else
                    if(32767 - pp.getVal2() == 3){
                        pp.setVal2((short) 1000);
                    }
                }

                if(!(pp.getVal2() >= 32667)) {
                    if (pp.getVal2() > maxT2) maxT2 = pp.getVal2();
                    if (pp.getVal2() < minT2) minT2 = pp.getVal2();
                    if(downloadLog.getVal2AlarmEnable() == 1){
                        if( pp.getVal2() >= downloadLog.getVal2hi()) {

                            totalTimeAboveAlarmRangeT2+=sampleRate;
                        } else
                        if(pp.getVal2() <= downloadLog.getVal2lo()){

                            totalTimeBelowAlarmRangeT2+=sampleRate;
                        } else totalTimeWithinAlarmRangeT2+=sampleRate;
                    } else totalTimeWithinAlarmRangeT2+=sampleRate;
                    ts2+=pp.getVal2();
                    recCount2++;
                    t2.add((double) pp.getVal2()/10);
                }
                pp.setVal2(pp2);

                //--T3
                short pp3 = pp.getVal3();
                if(pp.getVal3() >= 32667){
                    if(32767 - pp.getVal3() == 2){
                        // For pressure, error code 2 is counted as 3000 and code 3 as 11000, in
                        // raw device units.
                        pp.setVal3((short)3000);
                    } else
                    if(32767 - pp.getVal3() == 3){
                        pp.setVal3((short)11000);
                    }
                }

                if(!(pp.getVal3() >= 32667)) {
                    if (pp.getVal3() > maxT3) maxT3 = pp.getVal3();
                    if (pp.getVal3() < minT3) minT3 = pp.getVal3();
                    if(downloadLog.getVal3AlarmEnable() == 1){
                        if( pp.getVal3() >= downloadLog.getVal3hi()) {
                            totalTimeAboveAlarmRangeT3+=sampleRate;
                        } else
                        if(pp.getVal3() <= downloadLog.getVal3lo()){
                            totalTimeBelowAlarmRangeT3+=sampleRate;
                        }else totalTimeWithinAlarmRangeT3+=sampleRate;
                    }  else totalTimeWithinAlarmRangeT3+=sampleRate;
                    ts3+=pp.getVal3();
                    recCount3++;
                    // Pressure values go into t3 already converted to the display pressure unit,
                    // so the standard deviation comes out in that unit.
                    t3.add(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), pp.getVal3()));
                }
                pp.setVal3(pp3);

            }
            double avgT1 = ts1/(double)recCount1;
            double avgT2 = ts2/(double)recCount2;
            double avgT3 = ts3/(double)recCount3;
            double sum = 0.0;
            for (PlotPoint pp: dataRecords) {
                if(!(pp.getVal1() >= 32667))
                    sum += ((pp.getVal1() - avgT1) * (pp.getVal1() - avgT1));
                if(!(pp.getVal2() >= 32667))
                    sum += ((pp.getVal2() - avgT2) * (pp.getVal2() - avgT2));
                if(!(pp.getVal3() >= 32667))
                    sum += ((pp.getVal3() - avgT3) * (pp.getVal3() - avgT3));
            }
            double stdS = Math.sqrt(sum / recCount1);
            plotData.setMaxVal1((short)maxT1);
            plotData.setMinVal1((short)minT1);
            plotData.setMaxVal2((short)maxT2);
            plotData.setMinVal2((short)minT2);
            plotData.setMaxVal3((short)maxT3);
            plotData.setMinVal3((short)minT3);

            form.setField("Max1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), maxT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Min1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), minT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Avg1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), avgT1)) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            form.setField("Max2",df2.format(((double)maxT2)/10)+" %");
            form.setField("Min2",df2.format(((double)minT2)/10)+" %");
            form.setField("Avg2",df2.format(avgT2/10)+" %");

            // Pressure statistics are converted with the log's pressure unit and suffixed with its
            // symbol.
            form.setField("Max3",df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), maxT3)) + " " +UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
            form.setField("Min3",df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), minT3)) + " " +UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
            form.setField("Avg3",df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), avgT3)) + " " +UnitConverter.pressureUnit(downloadLog.getPressureUnit()));

            mkt = MathUtil.mkt(t1c);
            form.setField("MKT1",df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), mkt )) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("MKT2","---");
            form.setField("MKT3","---");

            std = MathUtil.StandardDiviation(t1);
            form.setField("Std1",df2.format(std ) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            std = MathUtil.StandardDiviation(t2);
            form.setField("Std2",df2.format(std ) + " %");
            std = MathUtil.StandardDiviation(t3);
            form.setField("Std3",df2.format(std ) + " " +UnitConverter.pressureUnit(downloadLog.getPressureUnit()));


            if(downloadLog.getVal1AlarmEnable() == 1){
                form.setField("HiAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("LoAlarm1",df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " +UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            }

            if(downloadLog.getVal2AlarmEnable() == 1){
                form.setField("HiAlarm2",df2.format(((double)downloadLog.getVal2hi())/10)+" %");
                form.setField("LoAlarm2",df2.format(((double)downloadLog.getVal2lo())/10)+" %");
            }

            if(downloadLog.getVal3AlarmEnable() == 1){
                form.setField("HiAlarm3",df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), downloadLog.getVal3hi())) + " " +UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                form.setField("LoAlarm3",df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), downloadLog.getVal3lo())) + " " +UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
            }


            form.setField("totalTimeWithin1",secondsToDateStr(totalTimeWithinAlarmRangeT1));
            form.setField("totalTimeAbove1",secondsToDateStr(totalTimeAboveAlarmRangeT1));
            form.setField("totalTimeBelow1",secondsToDateStr(totalTimeBelowAlarmRangeT1));

            form.setField("totalTimeWithin2",secondsToDateStr(totalTimeWithinAlarmRangeT2));
            form.setField("totalTimeAbove2",secondsToDateStr(totalTimeAboveAlarmRangeT2));
            form.setField("totalTimeBelow2",secondsToDateStr(totalTimeBelowAlarmRangeT2));

            form.setField("totalTimeWithin3",secondsToDateStr(totalTimeWithinAlarmRangeT3));
            form.setField("totalTimeAbove3",secondsToDateStr(totalTimeAboveAlarmRangeT3));
            form.setField("totalTimeBelow3",secondsToDateStr(totalTimeBelowAlarmRangeT3));

            form.setField("Param1","Temperature");
            form.setField("Param2","Humidity");
            form.setField("Param3","Barometric pressure");

        }
        else {
            form.setField("Param1","");
            form.setField("Param2","");
            form.setField("Param3","");
        }

        // Only enabled channels can add above/below time, so ALERT appears on the summary page
        // whenever any enabled channel spent time at or beyond a limit.
        if((totalTimeAboveAlarmRangeT1 + totalTimeAboveAlarmRangeT2 + totalTimeAboveAlarmRangeT3 + totalTimeBelowAlarmRangeT1 + totalTimeBelowAlarmRangeT2 + totalTimeBelowAlarmRangeT3) > 0) isAlarm = true;
        if(isAlarm)
            form.setField("alarm","ALERT");

        // The chart is drawn as a 540 by 280 bitmap; the static progress callback is passed so
        // drawing can report progress.
        Bitmap image = ChartUtil.drawChart(plotData, 540, 280, _progressCallback);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Image myImg = Image.getInstance(stream.toByteArray());
        stream.close();
        // The image data is written into the stamper's document as its own object, and the Image
        // is pointed at that object's reference before it is placed.
        PdfImage second = new PdfImage(myImg, "", null);
        myImg.setDirectReference(s.getWriter().addToBody(second).getIndirectReference());
        // PDF coordinates start at the bottom-left corner, so the chart's lower-left corner sits
        // 35 points from the left edge and 70 points from the bottom.
        myImg.setAbsolutePosition(35, 70);
        // Over-content draws on top of the template's own content on page 1.
        s.getOverContent(1).addImage(myImg);

        // Closing the stamper finishes writing into baos; reading baos before this would give an
        // incomplete PDF.
        s.close();
        reader.close();
        return baos.toByteArray();
    }

    /**
     * Fills one record page from up to 120 points. num is the zero-based index of the record page;
     * it offsets the row numbers and gives the printed page number.
     */
    public static byte[] createRecordsTable(Context context, DownloadLog downloadLog, List<PlotPoint> dataRecords, int num, int totalPages) throws DocumentException, IOException {
        AssetManager assets = context.getAssets();
        InputStream inputStream = assets.open("ReportPage2.pdf");
        PdfReader reader = new PdfReader(inputStream);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PdfStamper s = new PdfStamper(reader,baos);
        AcroFields form = s.getAcroFields();
        form.removeXfa();

        form.setField("devSn", downloadLog.getDevsn());
        // The serial number is drawn in blue on record pages only; the summary page keeps the
        // template's colour.
        form.setFieldProperty("devSn", "textcolor", BaseColor.BLUE,null);
        form.setField("name", downloadLog.getDevname());
        // Cleared here and set to ALERT at the end when the static isAlarm flag is set.
        form.setField("alarm", "");

        // each page has two columns: records 1-60 and 61-120
        StringBuffer sb_Index1  = new StringBuffer();
        StringBuffer sb_Date1   = new StringBuffer();
        StringBuffer sb_Time1   = new StringBuffer();
        StringBuffer sb_val11   = new StringBuffer();
        StringBuffer sb_val21   = new StringBuffer();
        StringBuffer sb_val31   = new StringBuffer();

        StringBuffer sb_Index2  = new StringBuffer();
        StringBuffer sb_Date2   = new StringBuffer();
        StringBuffer sb_Time2   = new StringBuffer();
        StringBuffer sb_val12   = new StringBuffer();
        StringBuffer sb_val22   = new StringBuffer();
        StringBuffer sb_val32   = new StringBuffer();

        // Assigned in every branch, including the fallback, so the unit fields below are always
        // filled.
        String unit1;
        String unit2;
        String unit3;

        if(downloadLog.getDeviceType() == 0){
            int i = 0;
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            unit2 = "";
            unit3 = "";
            for (PlotPoint pp : dataRecords) {
                if((i + 1) > dataRecords.size()) break;
                // A newline is added to all six buffers of the column before each row except the
                // first, even for value columns the device lacks, so every field has the same
                // number of lines.
                if(i != 0) {
                    sb_Index1. append("\n");
                    sb_Date1.append("\n");
                    sb_Time1.append("\n");
                    sb_val11.append("\n");
                    sb_val21.append("\n");
                    sb_val31.append("\n");
                }
                // Row numbers continue across pages: on the second record page (num 1), the first
                // row is 1 + 0 + 120 = 121.
                sb_Index1.append((i + 1 + (num * 120)));
                sb_Date1.append(sdfD.format(pp.getTime()));
                sb_Time1.append(sdfT.format(pp.getTime()));
                if(pp.getVal1() < (32767 - 100)) {
                    // "* " marks a reading at or beyond either limit, whether or not that
                    // channel's alarm is enabled: with hi 300, a reading of 300 gets the mark.
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val11.append("* ");

                    sb_val11.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    // Error codes are printed the same way as in the CSV, for example "E03" for
                    // 32764.
                    sb_val11.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                i++;
                // The left column stops after 60 rows; the second loop starts from the beginning
                // of the list and skips those 60 rows.
                if(i == 60) break;
            }

            i = 0;
            for (PlotPoint pp: dataRecords) {
                // The counter still advances while skipping, so i equals the point's position in
                // the page list when the right column starts at 60.
                if(i < 60) {
                    i++;
                    continue;
                }
                if((i + 1) > dataRecords.size()) break;
                // The first row of the right column is the one at position 60, so it gets no
                // leading newline.
                if(i != 60) {
                    sb_Index2. append("\n");
                    sb_Date2.append("\n");
                    sb_Time2.append("\n");
                    sb_val12.append("\n");
                    sb_val22.append("\n");
                    sb_val32.append("\n");
                }
                sb_Index2.append((i + 1 + (num * 120)));
                sb_Date2.append(sdfD.format(pp.getTime()));
                sb_Time2.append(sdfT.format(pp.getTime()));
                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val12.append("* ");
                    sb_val12.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val12.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                i++;
                // Stops at 120 rows; any further points in the list do not appear on this page.
                if(i >= 120) break;
            }

        }
        else if(downloadLog.getDeviceType() == 1){
            int i = 0;
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            unit2 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            unit3 = "";
            for (PlotPoint pp : dataRecords) {
                if((i + 1) > dataRecords.size()) break;
                if(i != 0) {
                    sb_Index1. append("\n");
                    sb_Date1.append("\n");
                    sb_Time1.append("\n");
                    sb_val11.append("\n");
                    sb_val21.append("\n");
                    sb_val31.append("\n");
                }
                sb_Index1.append((i + 1 + (num * 120)));
                sb_Date1.append(sdfD.format(pp.getTime()));
                sb_Time1.append(sdfT.format(pp.getTime()));

                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val11.append("* ");
                    sb_val11.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val11.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                if(pp.getVal2() < (32767 - 100)) {
                    // The second channel is checked against its own val2 limits but formatted in
                    // the same degree unit as the first channel.
                    if (pp.getVal2() >= downloadLog.getVal2hi() || pp.getVal2() <= downloadLog.getVal2lo()) sb_val21.append("* ");
                    sb_val21.append(toTempuraterReportValStr(pp.getVal2(), downloadLog));
                } else {
                    sb_val21.append("E"+errDf.format(32767 - pp.getVal2()));
                }

                i++;
                if(i == 60) break;
            }

            i = 0;
            for (PlotPoint pp: dataRecords) {
                if(i < 60) {
                    i++;
                    continue;
                }
                if((i + 1) > dataRecords.size()) break;
                if(i != 60) {
                    sb_Index2. append("\n");
                    sb_Date2.append("\n");
                    sb_Time2.append("\n");
                    sb_val12.append("\n");
                    sb_val22.append("\n");
                    sb_val32.append("\n");
                }
                sb_Index2.append((i + 1 + (num * 120)));
                sb_Date2.append(sdfD.format(pp.getTime()));
                sb_Time2.append(sdfT.format(pp.getTime()));
                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val12.append("* ");
                    sb_val12.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val12.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                if(pp.getVal2() < (32767 - 100)) {
                    if (pp.getVal2() >= downloadLog.getVal2hi() || pp.getVal2() <= downloadLog.getVal2lo()) sb_val22.append("* ");
                    sb_val22.append(toTempuraterReportValStr(pp.getVal2(), downloadLog));
                } else {
                    sb_val22.append("E"+errDf.format(32767 - pp.getVal2()));
                }

                i++;
                if(i >= 120) break;
            }
        }
        else if(downloadLog.getDeviceType() == 2) {      //TH
            int i = 0;
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            // Humidity columns get the fixed header "%RH", and their values are printed as tenths
            // divided by ten.
            unit2 = "%RH";
            unit3 = "";
            for (PlotPoint pp : dataRecords) {
                if((i + 1) > dataRecords.size()) break;
                if(i != 0) {
                    sb_Index1. append("\n");
                    sb_Date1.append("\n");
                    sb_Time1.append("\n");
                    sb_val11.append("\n");
                    sb_val21.append("\n");
                    sb_val31.append("\n");
                }
                sb_Index1.append((i + 1 + (num * 120)));
                sb_Date1.append(sdfD.format(pp.getTime()));
                sb_Time1.append(sdfT.format(pp.getTime()));

                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val11.append("* ");
                    sb_val11.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val11.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                if(pp.getVal2() < (32767 - 100)) {
                    if (pp.getVal2() >= downloadLog.getVal2hi() || pp.getVal2() <= downloadLog.getVal2lo()) sb_val21.append("* ");
                    // The raw humidity value is compared with the val2 limits before the division,
                    // so limits and readings share tenths units.
                    sb_val21.append(toRhReportValStr(pp.getVal2(), downloadLog));
                } else {
                    sb_val21.append("E"+errDf.format(32767 - pp.getVal2()));
                }
                i++;

                if(i == 60) break;
            }

            i = 0;
            for (PlotPoint pp: dataRecords) {
                if(i < 60) {
                    i++;
                    continue;
                }
                if((i + 1) > dataRecords.size()) break;
                if(i != 60) {
                    sb_Index2. append("\n");
                    sb_Date2.append("\n");
                    sb_Time2.append("\n");
                    sb_val12.append("\n");
                    sb_val22.append("\n");
                    sb_val32.append("\n");
                }
                sb_Index2.append((i + 1 + (num * 120)));
                sb_Date2.append(sdfD.format(pp.getTime()));
                sb_Time2.append(sdfT.format(pp.getTime()));
                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val12.append("* ");
                    sb_val12.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val12.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                if(pp.getVal2() < (32767 - 100)) {
                    if (pp.getVal2() >= downloadLog.getVal2hi() || pp.getVal2() <= downloadLog.getVal2lo()) sb_val22.append("* ");
                    sb_val22.append(toRhReportValStr(pp.getVal2(), downloadLog));
                } else {
                    sb_val22.append("E"+errDf.format(32767 - pp.getVal2()));
                }


                i++;

                if(i >= 120) break;
            }
        }
        else if(downloadLog.getDeviceType() == 3) {
            int i = 0;
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            unit2 = "%RH";
            // Only type 3 has a pressure unit header; the other types leave the third column's
            // unit blank.
            unit3 = UnitConverter.pressureUnit(downloadLog.getPressureUnit());
            for (PlotPoint pp : dataRecords) {
                if((i + 1) > dataRecords.size()) break;
                if(i != 0) {
                    sb_Index1. append("\n");
                    sb_Date1.append("\n");
                    sb_Time1.append("\n");
                    sb_val11.append("\n");
                    sb_val21.append("\n");
                    sb_val31.append("\n");
                }
                sb_Index1.append((i + 1 + (num * 120)));
                sb_Date1.append(sdfD.format(pp.getTime()));
                sb_Time1.append(sdfT.format(pp.getTime()));
                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val11.append("* ");
                    sb_val11.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val11.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                if(pp.getVal2() < (32767 - 100)) {
                    if (pp.getVal2() >= downloadLog.getVal2hi() || pp.getVal2() <= downloadLog.getVal2lo()) sb_val21.append("* ");
                    sb_val21.append(toRhReportValStr(pp.getVal2(), downloadLog));
                } else {
                    sb_val21.append("E"+errDf.format(32767 - pp.getVal2()));
                }
                if(pp.getVal3() < (32767 - 100)) {
                    // Pressure readings are marked against the val3 limits in raw units, then
                    // converted to the display pressure unit.
                    if (pp.getVal3() >= downloadLog.getVal3hi() || pp.getVal3() <= downloadLog.getVal3lo()) sb_val31.append("* ");
                    sb_val31.append(toPressureReportValStr(pp.getVal3(), downloadLog));
                } else {
                    sb_val31.append("E"+errDf.format(32767 - pp.getVal3()));
                }

                i++;

                if(i == 60) break;
            }

            i = 0;
            for (PlotPoint pp: dataRecords) {
                if(i < 60) {
                    i++;
                    continue;
                }
                if((i + 1) > dataRecords.size()) break;
                if(i != 60) {
                    sb_Index2. append("\n");
                    sb_Date2.append("\n");
                    sb_Time2.append("\n");
                    sb_val12.append("\n");
                    sb_val22.append("\n");
                    sb_val32.append("\n");
                }
                sb_Index2.append((i + 1 + (num * 120)));
                sb_Date2.append(sdfD.format(pp.getTime()));
                sb_Time2.append(sdfT.format(pp.getTime()));
                if(pp.getVal1() < (32767 - 100)) {
                    if (pp.getVal1() >= downloadLog.getVal1hi() || pp.getVal1() <= downloadLog.getVal1lo()) sb_val12.append("* ");
                    sb_val12.append(toTempuraterReportValStr(pp.getVal1(), downloadLog));
                } else {
                    sb_val12.append("E"+errDf.format(32767 - pp.getVal1()));
                }
                if(pp.getVal2() < (32767 - 100)) {
                    if (pp.getVal2() >= downloadLog.getVal2hi() || pp.getVal2() <= downloadLog.getVal2lo()) sb_val22.append("* ");
                    sb_val22.append(toRhReportValStr(pp.getVal2(), downloadLog));
                } else {
                    sb_val22.append("E"+errDf.format(32767 - pp.getVal2()));
                }
                if(pp.getVal3() < (32767 - 100)) {
                    if (pp.getVal3() >= downloadLog.getVal3hi() || pp.getVal3() <= downloadLog.getVal3lo()) sb_val32.append("* ");
                    sb_val32.append(toPressureReportValStr(pp.getVal3(), downloadLog));
                } else {
                    sb_val32.append("E" + errDf.format(32767 - pp.getVal3()));
                }

                i++;

                if(i >= 120) break;
            }

        } else {
            unit1 = "";
            unit2 = "";
            unit3 = "";
        }

        // Both halves of the page show the same unit headers, since they list the same channels.
        form.setField("unit11",unit1);
        form.setField("unit21",unit2);
        form.setField("unit31",unit3);
        form.setField("unit12",unit1);
        form.setField("unit22",unit2);
        form.setField("unit32",unit3);

        // Each field receives one whole column as newline-joined text, which the template lays out
        // as stacked rows.
        form.setField("Index1",sb_Index1.toString());
        form.setField("Date1",sb_Date1.toString());
        form.setField("Time1",sb_Time1.toString());
        form.setField("val11",sb_val11.toString());
        form.setField("val21",sb_val21.toString());
        form.setField("val31",sb_val31.toString());

        form.setField("Index2",sb_Index2.toString());
        form.setField("Date2",sb_Date2.toString());
        form.setField("Time2",sb_Time2.toString());
        form.setField("val12",sb_val12.toString());
        form.setField("val22",sb_val22.toString());
        form.setField("val32",sb_val32.toString());
        // The summary page is page 1, so record page num is printed as num + 2: the first record
        // page of a 4-page report reads "Page 2 / 4".
        form.setField("page","Page "+(num + 2) + " / "+totalPages);
        // Every record page repeats the summary page's ALERT state, which relies on
        // createFirstTable having run first.
        if(isAlarm)
            form.setField("alarm","ALERT");

        // The stamper must be closed before baos holds the complete page that is returned.
        s.close();
        reader.close();
        return baos.toByteArray();
    }



    /**
     * Scales by the smaller of the two ratios, so the longer side becomes maxImageSize and the
     * aspect ratio is kept. A 1000x500 bitmap with max 200 becomes 200x100, and a smaller 100x50
     * bitmap is enlarged to 200x100.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        // filter chooses bilinear filtering while scaling; the source bitmap is left as it is, and
        // a new bitmap is returned.
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
        return newBitmap;
    }

}
