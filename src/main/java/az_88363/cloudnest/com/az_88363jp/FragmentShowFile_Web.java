/*
 * Shows one downloaded logger record with three parts: summary statistics per channel in up to
 * three panels, a chart drawn by a local HTML page inside a WebView, and title-bar actions that
 * show a picture, export CSV or PDF, and hand the file to a share chooser. The log id and serial
 * must be set through the setters before the fragment is shown. onCreateView binds the widgets and
 * hides every panel, and onResume does the rest each time the fragment returns to the front.
 * onResume reads the record on the UI thread, repairs flagged readings in place, and collects max,
 * min, average, standard deviation and time within, above or below the alarm limits, choosing
 * channels by device type. It then loads chart.html and starts a LoadDataThread, which waits,
 * fetches the plot text and injects it with a plotWithOptions call. Each export runs on its own
 * worker thread and reports progress to the shared dialog pd through runOnUiThread.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363jp.utils.FileUtil;
import az_88363.cloudnest.com.az_88363jp.utils.MathUtil;
import az_88363.cloudnest.com.az_88363jp.utils.PlotData;
import az_88363.cloudnest.com.az_88363jp.utils.PlotPoint;
import az_88363.cloudnest.com.az_88363jp.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment from the platform android.app package. Its widget fields are bound in onCreateView
 * and filled only in onResume, so they are null between construction and view creation.
 */
public class FragmentShowFile_Web extends Fragment {
    /**
     * Log tag, also used by LoadDataThread when it logs the script it injects.
     */
    static String TAG = "FragmentShowFile_Web";
    private LayoutInflater inflater;
    /**
     * Database id of the record on show. onResume, the image button and both exports read it, so
     * setLogid must run before the fragment is resumed.
     */
    long logid;
    /**
     * Serial shown in the header. It is read once in onCreateView, so when it is unset the header
     * reads "s/n : null", from Java's string concatenation of null.
     */
    String sn;
    /**
     * Shared formatter with one decimal place, so 23.456 is shown as "23.5". It is used for every
     * statistic in the panels.
     */
    static DecimalFormat df2 = new DecimalFormat("0.0");

    /**
     * Hosts chart.html. onResume configures it, and LoadDataThread later writes to it through its
     * own reference.
     */
    WebView myWebView;

    /**
     * Panel for channel 1. layoutU1 carries the label txtU1 and layoutVal1 the statistics. Both
     * start invisible, and only a device type that uses the channel shows them.
     */
    LinearLayout layoutU1;
    TextView txtU1;
    LinearLayout layoutVal1;
    TextView txtUnit1;
    ImageView imgAlarm1;
    TextView txtMax1;
    TextView txtMin1;
    TextView txtAvg1;
    TextView txtStd1;
    TextView txtTimeWithin1;
    TextView txtTimeAbove1;
    TextView txtTimeBelow1;

    /**
     * Panel for channel 2, built the same way as channel 1 and shown for device types 1, 2 and 3.
     */
    LinearLayout layoutU2;
    TextView txtU2;
    LinearLayout layoutVal2;
    TextView txtUnit2;
    ImageView imgAlarm2;
    TextView txtMax2;
    TextView txtMin2;
    TextView txtAvg2;
    TextView txtStd2;
    TextView txtTimeWithin2;
    TextView txtTimeAbove2;
    TextView txtTimeBelow2;

    /**
     * Panel for channel 3, shown only for device type 3.
     */
    LinearLayout layoutU3;
    TextView txtU3;
    LinearLayout layoutVal3;
    TextView txtUnit3;
    ImageView imgAlarm3;
    TextView txtMax3;
    TextView txtMin3;
    TextView txtAvg3;
    TextView txtStd3;
    TextView txtTimeWithin3;
    TextView txtTimeAbove3;
    TextView txtTimeBelow3;
    TextView txtSn;

    /**
     * Progress dialog of the running export. It is set on the UI thread when an export starts and
     * set back to null when it finishes; the progress callbacks test it for null before they touch
     * it.
     */
    ProgressDialog pd;

    /**
     * The platform recreates fragments through a public no-argument constructor, so values come in
     * through setLogid and setSn rather than constructor arguments.
     */
    public FragmentShowFile_Web() {

    }

    /**
     * Binds every widget, hides the panels and writes the serial. No record is read here; onResume
     * fills the panels later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // attachToRoot is false: the container supplies only layout parameters, and the fragment
        // manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_show_file_web, container, false);

        layoutU1 = view.findViewById(R.id.layoutU1);
        txtU1 = view.findViewById(R.id.txtU1);
        layoutVal1 = view.findViewById(R.id.layoutVal1);
        txtUnit1 = view.findViewById(R.id.txtUnit1);
        imgAlarm1 = view.findViewById(R.id.imgAlarm1);
        txtMax1 = view.findViewById(R.id.txtMax1);
        txtMin1 = view.findViewById(R.id.txtMin1);
        txtAvg1 = view.findViewById(R.id.txtAvg1);
        txtStd1 = view.findViewById(R.id.txtStd1);
        txtTimeWithin1 = view.findViewById(R.id.txtTimeWithin1);
        txtTimeAbove1 = view.findViewById(R.id.txtTimeAbove1);
        txtTimeBelow1 = view.findViewById(R.id.txtTimeBelow1);

        layoutU2 = view.findViewById(R.id.layoutU2);
        txtU2 = view.findViewById(R.id.txtU2);
        layoutVal2 = view.findViewById(R.id.layoutVal2);
        txtUnit2 = view.findViewById(R.id.txtUnit2);
        imgAlarm2 = view.findViewById(R.id.imgAlarm2);
        txtMax2 = view.findViewById(R.id.txtMax2);
        txtMin2 = view.findViewById(R.id.txtMin2);
        txtAvg2 = view.findViewById(R.id.txtAvg2);
        txtStd2 = view.findViewById(R.id.txtStd2);
        txtTimeWithin2 = view.findViewById(R.id.txtTimeWithin2);
        txtTimeAbove2 = view.findViewById(R.id.txtTimeAbove2);
        txtTimeBelow2 = view.findViewById(R.id.txtTimeBelow2);

        layoutU3 = view.findViewById(R.id.layoutU3);
        txtU3 = view.findViewById(R.id.txtU3);
        layoutVal3 = view.findViewById(R.id.layoutVal3);
        txtUnit3 = view.findViewById(R.id.txtUnit3);
        imgAlarm3 = view.findViewById(R.id.imgAlarm3);
        txtMax3 = view.findViewById(R.id.txtMax3);
        txtMin3 = view.findViewById(R.id.txtMin3);
        txtAvg3 = view.findViewById(R.id.txtAvg3);
        txtStd3 = view.findViewById(R.id.txtStd3);
        txtTimeWithin3 = view.findViewById(R.id.txtTimeWithin3);
        txtTimeAbove3 = view.findViewById(R.id.txtTimeAbove3);
        txtTimeBelow3 = view.findViewById(R.id.txtTimeBelow3);

        // INVISIBLE rather than GONE keeps each panel's space in the layout, so the screen does
        // not shift when onResume shows the panels the device uses.
        layoutU1.setVisibility(View.INVISIBLE);
        layoutU2.setVisibility(View.INVISIBLE);
        layoutU3.setVisibility(View.INVISIBLE);
        layoutVal1.setVisibility(View.INVISIBLE);
        layoutVal2.setVisibility(View.INVISIBLE);
        layoutVal3.setVisibility(View.INVISIBLE);

        txtSn = view.findViewById(R.id.txtSn);
        // Uses sn as it stands at view creation; a later setSn does not change this text.
        txtSn.setText("s/n : " + sn);

        myWebView = (WebView) view.findViewById(R.id.webView);

        return view;
    }


    /**
     * Runs on every resume, so the database read, the statistics, the page load and the data
     * thread are all repeated each time the fragment comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ExportData(new View.OnClickListener() { //onBack
            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack, which returns to the screen added beneath
                // it.
                getFragmentManager().popBackStack();
            }
        }, new View.OnClickListener() { //onImg
            @Override
            public void onClick(View v) {
                // Opens ShowPicActivity with the same record id under the extra key "logid".
                Intent intent = new Intent();
                intent.setClass(getActivity(), ShowPicActivity.class);
                intent.putExtra("logid", logid);
                getActivity().startActivity(intent);
            }
        }, new View.OnClickListener() { //onExportData
            @Override
            public void onClick(View v) {
                // The dialog is shown before the thread starts, so pd is already set when the
                // first progress update is posted.
                pd = ProgressDialog.show(getActivity(), "", getString(R.string.msg_MakingReport) + " ..."); //製作中...

                // The database read and the file writing run off the UI thread. Every dialog and
                // view change goes back to the UI thread through runOnUiThread.
                new Thread(new Runnable() {
                    String path;
                    String filename;
                    // Taken once: the fragment may leave its activity (a rotation) during export.
                    Activity activity = getActivity();

                    @Override
                    public void run() {
                        //自行建立檔案名稱
                        DownloadLog downloadLog = DbUtil.getDownloadLog(activity, logid);
                        // Loads all records of the log into one list before any writing starts.
                        List<DataRecord> result = DbUtil.listRecords(activity, logid);
                        // The name comes from the serial and the log id, so serial "A1" with log
                        // id 42 gives "A1_42.csv". The same log always gets the same name.
                        filename = downloadLog.getDevsn() + "_" + downloadLog.getLogid() + ".csv";
                        // saveToCsvFile returns the written file's path, or null on failure. While
                        // it runs it reports percentages through the callback.
                        path = FileUtil.saveToCsvFile(filename, downloadLog, result, activity, new FileUtil.IProgressCallback() {
                            @Override
                            public void progress(int percent) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress arrives from the worker thread and is posted to
                                        // the UI thread, because the dialog may only be changed
                                        // there. The null checks skip updates that run after
                                        // completion has cleared pd, or once the fragment has
                                        // left its activity.
                                        if (pd != null && getActivity() != null) {
                                            // A report of 40 shows the making-report text followed
                                            // by " ...  40%".
                                            pd.setMessage(getString(R.string.msg_MakingReport) + " ...  " + percent + "%");
                                        }
                                    }
                                });
                            }
                        });

                        // Posted after saveToCsvFile returns. Runnables posted from one thread run
                        // in posting order, so every progress update queued earlier runs before
                        // this completion step.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The file is saved; a fragment that has left its activity
                                // offers it no more.
                                if (getActivity() == null) return;
                                //開啟Email程式
                                pd.dismiss();
                                // After this, any late progress update finds pd null and does
                                // nothing.
                                pd = null;

                                // A null path: the file could not be made or written.
                                if (path == null) {
                                    // The file name goes into the message even on failure, so the
                                    // user can tell which log failed.
                                    Toast.makeText(getActivity(), "Export CSV Fail : " + filename, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The success toast is shown before the chooser opens.
                                Toast.makeText(getActivity(), "Export CSV Success : " + filename, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent();

                                intent.setAction(Intent.ACTION_SEND); //設定意圖動作為SEND
                                // A single empty address, so the mail app opens with no recipient
                                // filled in.
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""}); //內容接受者電子郵件位址，字元陣列型態
                                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name) + " CSV File Export : " + filename);
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                //EXTRA_STREAM用來傳遞資料
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                                intent.setType("text/plain"); //設定內容格式為text/plain

                                // A chooser is created for every export, so the user picks the
                                // receiving app each time.
                                startActivity(Intent.createChooser(intent, getString(R.string.msg_SelectMailApp))); //選擇Email應用程式
                            }
                        });
                    }
                }).start();
            }
        }, new View.OnClickListener() { //onPdf
            @Override
            public void onClick(View v) {
                // Same flow as the CSV export, but the data is read as plot data and written as
                // PDF.
                pd = ProgressDialog.show(getActivity(), "", getString(R.string.msg_MakingReport) + " ..."); //製作中...

                new Thread(new Runnable() {
                    String path;
                    String filename;
                    Activity activity = getActivity();

                    @Override
                    public void run() {
                        // The plot data carries its download log, so the file name comes from it
                        // without a second query.
                        PlotData result = DbUtil.listRecordsToPlotData(activity, logid);
                        // Serial "A1" with log id 42 gives "A1_42.pdf".
                        filename = result.getDownloadLog().getDevsn() + "_" + result.getDownloadLog().getLogid() + ".pdf";

                        // Same contract as the CSV writer: a path on success or null on failure,
                        // with progress reported through the callback.
                        path = FileUtil.saveToPdfFile(filename, result, activity, new FileUtil.IProgressCallback() {
                            @Override
                            public void progress(int percent) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same guards as the CSV export: updates that arrive after
                                        // completion, or once the fragment has left its activity,
                                        // are skipped.
                                        if (pd != null && getActivity() != null) {
                                            pd.setMessage(getString(R.string.msg_MakingReport) + " ...  " + percent + "%");
                                        }
                                    }
                                });
                            }
                        });

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the fragment has left its activity the saved file is kept but
                                // not offered.
                                if (getActivity() == null) return;
                                //開啟Email程式
                                pd.dismiss();
                                pd = null;

                                // A null path means the PDF could not be made or written.
                                if (path == null) {
                                    Toast.makeText(getActivity(), "Export PDF Fail : " + filename, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                Intent intent = new Intent();

                                intent.setAction(Intent.ACTION_SEND); //設定意圖動作為SEND
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""}); //內容接受者電子郵件位址，字元陣列型態
                                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name) + " PDF File Export : " + filename);
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                //EXTRA_STREAM用來傳遞資料
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                                intent.setType("application/pdf"); //設定內容格式為application/pdf
                                // From API 24, StrictMode can throw when a file URI is sent out in
                                // an intent. Installing a policy built from an empty builder turns
                                // off the VM checks for the whole process, and it stays that way
                                // after the export.
                                if (Build.VERSION.SDK_INT >= 24) { //for 7.0
                                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(builder.build());
                                }

                                // Same chooser step as the CSV export.
                                startActivity(Intent.createChooser(intent, getString(R.string.msg_SelectMailApp))); //選擇Email應用程式
                            }
                        });
                    }
                }).start();
            }
        }, getActivity());

        // A synchronous database read on the UI thread, repeated on every resume.
        final PlotData pData = DbUtil.listRecordsToPlotData(getActivity(), logid);
        final DownloadLog downloadLog = pData.getDownloadLog();
        // The loops below change these points in place; they belong only to this local pData.
        final List<PlotPoint> result = pData.getPlotPoins();

        // val1All to val3All collect each kept reading in display units, for the standard
        // deviations.
        List<Double> val1All = new ArrayList<Double>();
        List<Double> val2All = new ArrayList<Double>();
        List<Double> val3All = new ArrayList<Double>();
        List<Double> val1AllChart = new ArrayList<Double>();
        List<Double> val2AllChart = new ArrayList<Double>();

        // Sums of raw short readings are kept in long, so long logs cannot overflow them. Each
        // average is converted to display units only after the division.
        long val1Tatal = 0;
        long val2Tatal = 0;
        long val3Tatal = 0;
        int val1Count = 0;
        int val2Count = 0;
        int val3Count = 0;

        // Each kept reading adds this amount to one of its channel's three duration counters. The
        // counters are later handed to secondsToDateStr as seconds.
        int samplingRate = downloadLog.getSamplerate();
        // Max starts at the smallest short and min at 99999, above any short. The first kept
        // reading therefore replaces min, and replaces max unless it equals Short.MIN_VALUE. If no
        // reading is kept, these starting values are what the panel shows.
        int max1 = Short.MIN_VALUE;
        int min1 = 99999;
        int max2 = Short.MIN_VALUE;
        int min2 = 99999;
        int max3 = Short.MIN_VALUE;
        int min3 = 99999;
        // Seconds spent at or above the high limit, at or below the low limit, and between them,
        // per channel.
        long secAbove1 = 0;
        long secBelow1 = 0;
        long secWithin1 = 0;
        long secAbove2 = 0;
        long secBelow2 = 0;
        long secWithin2 = 0;
        long secAbove3 = 0;
        long secBelow3 = 0;
        long secWithin3 = 0;

        // Device type picks the channels. Type 0 uses val1 only; type 1 uses val1 and val2 as two
        // temperatures; type 2 uses temperature and humidity; type 3 adds pressure on val3. Any
        // other type leaves every panel hidden.
        if (downloadLog.getDeviceType() == 0) {
            for (PlotPoint pp : result) {
                // Readings of 0x7FFF - 100 (32667) or more are flags, not measurements. 32765
                // (0x7FFF - 2) becomes -220 and 32764 (0x7FFF - 3) becomes 1580; both then fall
                // below the threshold and count as ordinary readings. Any other flag value stays
                // as it is and is skipped.
                if (pp.getVal1() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal1()) == 2) { //u
                        pp.setVal1((short) -220);
                    } else if ((0x7FFF - pp.getVal1()) == 3) { //o
                        pp.setVal1((short) 1580);
                    }
                }

                // Only readings under the threshold reach max, min, the durations, the sum and the
                // deviation list, so unreplaced flags drop out of every statistic.
                if (pp.getVal1() < 0x7FFF - 100) {
                    if (pp.getVal1() > max1) {
                        max1 = pp.getVal1();
                    }
                    if (pp.getVal1() < min1) {
                        min1 = pp.getVal1();
                    }

                    // With alarms on, the high limit is tested first and both tests are inclusive.
                    // With rate 60, high 300 and low 100, readings 350, 200 and 100 add 60 each to
                    // above, within and below. If high were at or below low, a reading meeting
                    // both tests would count as above. With alarms off, all time counts as within.
                    if (downloadLog.getVal1AlarmEnable() == 1) {
                        if (pp.getVal1() >= downloadLog.getVal1hi()) {
                            secAbove1 += samplingRate;
                        } else if (pp.getVal1() <= downloadLog.getVal1lo()) {
                            secBelow1 += samplingRate;
                        } else {
                            secWithin1 += samplingRate;
                        }
                    } else {
                        secWithin1 += samplingRate;
                    }

                    // The sum and the count stay in raw units, while the two lists get values
                    // already converted.
                    val1Tatal += pp.getVal1();
                    val1Count++;
                    // Converted to the log's degree unit, so the standard deviation comes out in
                    // the same unit as the label.
                    val1All.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    val1AllChart.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }
            }

            // Mean of the raw readings. With no kept readings both operands are 0 and the result
            // is NaN.
            double val1Avg = ((double) val1Tatal / (double) val1Count);

            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T1");
            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T1");
            // The alarm icon follows the alarm flags stored in the download log, not the durations
            // counted above.
            imgAlarm1.setVisibility((downloadLog.getIsAlarmHi1() == 1 || downloadLog.getIsAlarmLo1() == 1) ? View.VISIBLE : View.INVISIBLE);
            // Max, min and average are converted from raw units into the log's degree unit and
            // given its symbol. The standard deviation is taken over the list, which is already
            // converted.
            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), val1Avg)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtStd1.setText(df2.format(MathUtil.StandardDiviation(val1All)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            // secondsToDateStr turns the counted seconds into display text using the activity.
            txtTimeWithin1.setText(FileUtil.secondsToDateStr(secWithin1, getActivity()));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(secAbove1, getActivity()));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(secBelow1, getActivity()));
        } else if (downloadLog.getDeviceType() == 1) {
            for (PlotPoint pp : result) {
                if (pp.getVal1() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal1()) == 2) { //u
                        pp.setVal1((short) -220);
                    } else if ((0x7FFF - pp.getVal1()) == 3) { //o
                        pp.setVal1((short) 1580);
                    }
                }

                if (pp.getVal1() < 0x7FFF - 100) {
                    if (pp.getVal1() > max1) {
                        max1 = pp.getVal1();
                    }
                    if (pp.getVal1() < min1) {
                        min1 = pp.getVal1();
                    }

                    if (downloadLog.getVal1AlarmEnable() == 1) {
                        if (pp.getVal1() >= downloadLog.getVal1hi()) {
                            secAbove1 += samplingRate;
                        } else if (pp.getVal1() <= downloadLog.getVal1lo()) {
                            secBelow1 += samplingRate;
                        } else {
                            secWithin1 += samplingRate;
                        }
                    } else {
                        secWithin1 += samplingRate;
                    }

                    val1Tatal += pp.getVal1();
                    val1Count++;
                    val1All.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    val1AllChart.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }

                // Flag replacement for the second temperature uses the same values as the first.
                if (pp.getVal2() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal2()) == 2) { //u
                        pp.setVal2((short) -220);
                    } else if ((0x7FFF - pp.getVal2()) == 3) { //o
                        pp.setVal2((short) 1580);
                    }
                }

                if (pp.getVal2() < 0x7FFF - 100) {
                    if (pp.getVal2() > max2) {
                        max2 = pp.getVal2();
                    }
                    if (pp.getVal2() < min2) {
                        min2 = pp.getVal2();
                    }

                    if (downloadLog.getVal2AlarmEnable() == 1) {
                        if (pp.getVal2() >= downloadLog.getVal2hi()) {
                            secAbove2 += samplingRate;
                        } else if (pp.getVal2() <= downloadLog.getVal2lo()) {
                            secBelow2 += samplingRate;
                        } else {
                            secWithin2 += samplingRate;
                        }
                    } else {
                        secWithin2 += samplingRate;
                    }

                    val2Tatal += pp.getVal2();
                    val2Count++;

                    val2All.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal2()));
                    val2AllChart.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal2()));
                }
            }

            // Each channel divides by its own count, because flags can drop different readings
            // from each channel.
            double val1Avg = ((double) val1Tatal / (double) val1Count);
            double val2Avg = ((double) val2Tatal / (double) val2Count);

            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T1");
            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T1");
            imgAlarm1.setVisibility((downloadLog.getIsAlarmHi1() == 1 || downloadLog.getIsAlarmLo1() == 1) ? View.VISIBLE : View.INVISIBLE);
            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), val1Avg)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            layoutU2.setVisibility(View.VISIBLE);
            txtU2.setText("T2");
            layoutVal2.setVisibility(View.VISIBLE);
            txtUnit2.setText("T2");
            imgAlarm2.setVisibility((downloadLog.getIsAlarmHi2() == 1 || downloadLog.getIsAlarmLo2() == 1) ? View.VISIBLE : View.INVISIBLE);
            txtMax2.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max2)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtMin2.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min2)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtAvg2.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), val2Avg)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            // Both standard deviations use lists already in the log's degree unit.
            txtStd1.setText(df2.format(MathUtil.StandardDiviation(val1All)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtStd2.setText(df2.format(MathUtil.StandardDiviation(val2All)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            txtTimeWithin1.setText(FileUtil.secondsToDateStr(secWithin1, getActivity()));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(secAbove1, getActivity()));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(secBelow1, getActivity()));
            txtTimeWithin2.setText(FileUtil.secondsToDateStr(secWithin2, getActivity()));
            txtTimeAbove2.setText(FileUtil.secondsToDateStr(secAbove2, getActivity()));
            txtTimeBelow2.setText(FileUtil.secondsToDateStr(secBelow2, getActivity()));
        } else if (downloadLog.getDeviceType() == 2) {
            for (PlotPoint pp : result) {
                if (pp.getVal1() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal1()) == 2) { //u
                        pp.setVal1((short) -220);
                    } else if ((0x7FFF - pp.getVal1()) == 3) { //o
                        pp.setVal1((short) 1580);
                    }
                }

                if (pp.getVal1() < 0x7FFF - 100) {
                    if (pp.getVal1() > max1) {
                        max1 = pp.getVal1();
                    }
                    if (pp.getVal1() < min1) {
                        min1 = pp.getVal1();
                    }

                    if (downloadLog.getVal1AlarmEnable() == 1) {
                        if (pp.getVal1() >= downloadLog.getVal1hi()) {
                            secAbove1 += samplingRate;
                        } else if (pp.getVal1() <= downloadLog.getVal1lo()) {
                            secBelow1 += samplingRate;
                        } else {
                            secWithin1 += samplingRate;
                        }
                    } else {
                        secWithin1 += samplingRate;
                    }

                    val1Tatal += pp.getVal1();
                    val1Count++;

                    val1All.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    val1AllChart.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }

                // Humidity flags: 32765 becomes 0 and 32764 becomes 1000; other flags are skipped
                // as before.
                if (pp.getVal2() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal2()) == 2) { //u
                        pp.setVal2((short) 0);
                    } else if ((0x7FFF - pp.getVal2()) == 3) { //o
                        pp.setVal2((short) 1000);
                    }
                }

                if (pp.getVal2() < 0x7FFF - 100) {
                    if (pp.getVal2() > max2) {
                        max2 = pp.getVal2();
                    }
                    if (pp.getVal2() < min2) {
                        min2 = pp.getVal2();
                    }

                    if (downloadLog.getVal2AlarmEnable() == 1) {
                        if (pp.getVal2() >= downloadLog.getVal2hi()) {
                            secAbove2 += samplingRate;
                        } else if (pp.getVal2() <= downloadLog.getVal2lo()) {
                            secBelow2 += samplingRate;
                        } else {
                            secWithin2 += samplingRate;
                        }
                    } else {
                        secWithin2 += samplingRate;
                    }

                    val2Tatal += pp.getVal2();
                    val2Count++;

                    // Humidity goes into the deviation list as raw / 10.0, so 455 becomes 45.5.
                    // Max, min and average go through rhConvert with a null unit instead.
                    val2All.add((pp.getVal2() / 10.0));
                }
            }

            double val1Avg = ((double) val1Tatal / (double) val1Count);
            double val2Avg = ((double) val2Tatal / (double) val2Count);

            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T1");
            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T1");
            imgAlarm1.setVisibility((downloadLog.getIsAlarmHi1() == 1 || downloadLog.getIsAlarmLo1() == 1) ? View.VISIBLE : View.INVISIBLE);
            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), val1Avg)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            layoutU2.setVisibility(View.VISIBLE);
            txtU2.setText("RH");
            layoutVal2.setVisibility(View.VISIBLE);
            txtUnit2.setText("RH");
            imgAlarm2.setVisibility((downloadLog.getIsAlarmHi2() == 1 || downloadLog.getIsAlarmLo2() == 1) ? View.VISIBLE : View.INVISIBLE);
            // Humidity always carries a fixed percent sign; no unit is chosen from the log.
            txtMax2.setText(df2.format(UnitConverter.rhConvert(null, max2)) + " %");
            txtMin2.setText(df2.format(UnitConverter.rhConvert(null, min2)) + " %");
            txtAvg2.setText(df2.format(UnitConverter.rhConvert(null, val2Avg)) + " %");
            txtStd1.setText(df2.format(MathUtil.StandardDiviation(val1All)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtStd2.setText(df2.format(MathUtil.StandardDiviation(val2All)) + " %");

            txtTimeWithin1.setText(FileUtil.secondsToDateStr(secWithin1, getActivity()));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(secAbove1, getActivity()));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(secBelow1, getActivity()));
            txtTimeWithin2.setText(FileUtil.secondsToDateStr(secWithin2, getActivity()));
            txtTimeAbove2.setText(FileUtil.secondsToDateStr(secAbove2, getActivity()));
            txtTimeBelow2.setText(FileUtil.secondsToDateStr(secBelow2, getActivity()));
        } else if (downloadLog.getDeviceType() == 3) {
            for (PlotPoint pp : result) {
                // T
                if (pp.getVal1() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal1()) == 2) { //u
                        pp.setVal1((short) -220);
                    } else if ((0x7FFF - pp.getVal1()) == 3) { //o
                        pp.setVal1((short) 1580);
                    }
                }

                if (pp.getVal1() < 0x7FFF - 100) {
                    if (pp.getVal1() > max1) {
                        max1 = pp.getVal1();
                    }
                    if (pp.getVal1() < min1) {
                        min1 = pp.getVal1();
                    }

                    if (downloadLog.getVal1AlarmEnable() == 1) {
                        if (pp.getVal1() >= downloadLog.getVal1hi()) {
                            secAbove1 += samplingRate;
                        } else if (pp.getVal1() <= downloadLog.getVal1lo()) {
                            secBelow1 += samplingRate;
                        } else {
                            secWithin1 += samplingRate;
                        }
                    } else {
                        secWithin1 += samplingRate;
                    }

                    val1Tatal += pp.getVal1();
                    val1Count++;

                    val1All.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), pp.getVal1()));
                    val1AllChart.add(UnitConverter.temperatureConvert(LoggerDevice.UnitDeg_C, pp.getVal1()));
                }

                // H
                if (pp.getVal2() >= 0x7FFF - 100) {
                    if ((0x7FFF - pp.getVal2()) == 2) { //u
                        pp.setVal2((short) 0);
                    } else if ((0x7FFF - pp.getVal2()) == 3) { //o
                        pp.setVal2((short) 1000);
                    }
                }

                if (pp.getVal2() < 0x7FFF - 100) {
                    if (pp.getVal2() > max2) {
                        max2 = pp.getVal2();
                    }
                    if (pp.getVal2() < min2) {
                        min2 = pp.getVal2();
                    }

                    if (downloadLog.getVal2AlarmEnable() == 1) {
                        if (pp.getVal2() >= downloadLog.getVal2hi()) {
                            secAbove2 += samplingRate;
                        } else if (pp.getVal2() <= downloadLog.getVal2lo()) {
                            secBelow2 += samplingRate;
                        } else {
                            secWithin2 += samplingRate;
                        }
                    } else {
                        secWithin2 += samplingRate;
                    }

                    val2Tatal += pp.getVal2();
                    val2Count++;

                    val2All.add((pp.getVal2() / 10.0));
                }

                // P
                if (pp.getVal3() >= 0x7FFF - 100) {
                    // Pressure flags: 32765 becomes 3000 and 32764 becomes 11000. Both are below
                    // the threshold, so they then count as readings.
                    if ((0x7FFF - pp.getVal3()) == 2) { //u
                        pp.setVal3((short) 3000);
                    } else if ((0x7FFF - pp.getVal3()) == 3) { //o
                        pp.setVal3((short) 11000);
                    }
                }

                if (pp.getVal3() < 0x7FFF - 100) {
                    if (pp.getVal3() > max3) {
                        max3 = pp.getVal3();
                    }
                    if (pp.getVal3() < min3) {
                        min3 = pp.getVal3();
                    }

                    if (downloadLog.getVal3AlarmEnable() == 1) {
                        if (pp.getVal3() >= downloadLog.getVal3hi()) {
                            secAbove3 += samplingRate;
                        } else if (pp.getVal3() <= downloadLog.getVal3lo()) {
                            secBelow3 += samplingRate;
                        } else {
                            secWithin3 += samplingRate;
                        }
                    } else {
                        secWithin3 += samplingRate;
                    }

                    val3Tatal += pp.getVal3();
                    val3Count++;
                    // Pressure values go into the list in the log's chosen pressure unit, so the
                    // deviation matches the unit label.
                    val3All.add(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), pp.getVal3()));
                }
            }

            // Three independent means, each with its own count.
            double val1Avg = ((double) val1Tatal / (double) val1Count);
            double val2Avg = ((double) val2Tatal / (double) val2Count);
            double val3Avg = ((double) val3Tatal / (double) val3Count);

            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T1");
            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T1");
            imgAlarm1.setVisibility((downloadLog.getIsAlarmHi1() == 1 || downloadLog.getIsAlarmLo1() == 1) ? View.VISIBLE : View.INVISIBLE);
            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), val1Avg)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            txtStd1.setText(df2.format(MathUtil.StandardDiviation(val1All)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            layoutU2.setVisibility(View.VISIBLE);
            txtU2.setText("RH");
            layoutVal2.setVisibility(View.VISIBLE);
            txtUnit2.setText("RH");
            imgAlarm2.setVisibility((downloadLog.getIsAlarmHi2() == 1 || downloadLog.getIsAlarmLo2() == 1) ? View.VISIBLE : View.INVISIBLE);
            txtMax2.setText(df2.format(UnitConverter.rhConvert(null, max2)) + " %");
            txtMin2.setText(df2.format(UnitConverter.rhConvert(null, min2)) + " %");
            txtAvg2.setText(df2.format(UnitConverter.rhConvert(null, val2Avg)) + " %");
            txtStd2.setText(df2.format(MathUtil.StandardDiviation(val2All)) + " %");

            layoutU3.setVisibility(View.VISIBLE);
            txtU3.setText("P");
            layoutVal3.setVisibility(View.VISIBLE);
            txtUnit3.setText("P");
            // The third alarm icon follows the stored flags for channel 3.
            imgAlarm3.setVisibility((downloadLog.getIsAlarmHi3() == 1 || downloadLog.getIsAlarmLo3() == 1) ? View.VISIBLE : View.INVISIBLE);
            // Pressure max, min and average are converted with the log's pressure unit after the
            // raw statistics are done.
            txtMax3.setText(df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), max3)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
            txtMin3.setText(df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), min3)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
            txtAvg3.setText(df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), val3Avg)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
            txtStd3.setText(df2.format(MathUtil.StandardDiviation(val3All)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));

            txtTimeWithin1.setText(FileUtil.secondsToDateStr(secWithin1, getActivity()));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(secAbove1, getActivity()));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(secBelow1, getActivity()));
            txtTimeWithin2.setText(FileUtil.secondsToDateStr(secWithin2, getActivity()));
            txtTimeAbove2.setText(FileUtil.secondsToDateStr(secAbove2, getActivity()));
            txtTimeBelow2.setText(FileUtil.secondsToDateStr(secBelow2, getActivity()));
            txtTimeWithin3.setText(FileUtil.secondsToDateStr(secWithin3, getActivity()));
            txtTimeAbove3.setText(FileUtil.secondsToDateStr(secAbove3, getActivity()));
            txtTimeBelow3.setText(FileUtil.secondsToDateStr(secBelow3, getActivity()));
        }

        //WebView
        //设置不用系统浏览器打开,直接显示在当前Webview
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the requested URL in this same view. Returning true tells the WebView the
                // navigation has been handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // A plain WebChromeClient with no overrides.
        WebChromeClient wvcc = new WebChromeClient();
        myWebView.setWebChromeClient(wvcc);

        myWebView.requestFocus(); // 初始时获取焦点

        WebSettings ws = myWebView.getSettings();
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        // JavaScript must be on: both chart.html and the data push through a javascript: URL
        // depend on it.
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);

        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when they have expired, and goes to
        // the network only when nothing is cached.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Loads the page from the app's assets. The page loads asynchronously, and plotWithOptions
        // is called on it later by LoadDataThread.
        myWebView.loadUrl("file:///android_asset/chart.html");


        // The id is copied into the thread, so a later setLogid does not change what this run
        // plots.
        final long curlogid = logid;
        // Started right after loadUrl, so the thread's own wait is what separates the page load
        // from the data push.
        new LoadDataThread(curlogid, myWebView).start();



    }

    /**
     * Loads the chart data after a delay and pushes it into the page as a JavaScript call. The log
     * id, view and activity are captured at construction, not read from the fragment later.
     */
    class LoadDataThread extends Thread {

        /**
         * The record id and view used by this run, fixed at construction.
         */
        long logid;
        WebView myWebView;
        /**
         * Script argument read from the database. It is kept in a field so the UI-thread runnable
         * can read it.
         */
        String plotData;
        /**
         * Set when the thread object is built on the UI thread in onResume. run uses this
         * reference even if the fragment has left its activity by then.
         */
        Activity activity = getActivity();

        public LoadDataThread(long logid, WebView myWebView) {
            this.logid = logid;
            this.myWebView = myWebView;
        }

        /**
         * Runs in order: wait, read the plot text, log it and write it to a file, then post the
         * script call to the UI thread.
         */
        @Override
        public void run() {

            // give chart.html time to load before pushing the data
            try {
                // The wait is fixed at 2000 ms and is not tied to any page-load event.
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the data is still read and pushed.
                e.printStackTrace();
            }
            // The returned text goes into the script call unchanged, so it must be a valid
            // JavaScript argument list. true is passed on as it is.
            plotData = DbUtil.listRecordsToPlot(logid, true, activity);
            Log.d(TAG, "javascript:plotWithOptions(" + plotData + ")");
            // The same script is also written out through FileLoggerUtil, using the context held
            // by DeviceMgr.
            FileLoggerUtil.saveToFile("javascript:plotWithOptions(" + plotData + ")", DeviceMgr.getInstance().ctx);

            // WebView methods must be called on the UI thread, so the injection is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A javascript: URL runs the call inside the page already loaded, without
                    // navigating away.
                    myWebView.loadUrl("javascript:plotWithOptions(" + plotData + ");");
                }
            });
        }

    }


    /**
     * Click and touch handler built with a file name. A click opens a new copy of this fragment;
     * touch only works out the swipe direction and logs it.
     */
    class FileItemAction implements View.OnClickListener, View.OnTouchListener {

        String file;

        public FileItemAction(String file) {
            this.file = file;
        }

        @Override
        public void onClick(View v) {

            // Replacing the content frame and adding the step to the back stack under "device"
            // means Back returns to the current screen.
            FragmentShowFile_Web fragment = new FragmentShowFile_Web();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack("device");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); //動畫特效
            ft.commit();
        }

        /**
         * Positions stored at ACTION_DOWN and kept until ACTION_UP in the same listener object.
         */
        float downX;
        float downY;
        float upX;
        float upY;

        /**
         * Returning true for ACTION_DOWN keeps MOVE and UP events coming to this listener. Every
         * event is consumed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getX();
            event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("onTouchEvent-ACTION_UP", "UP");
                    upX = event.getX();
                    upY = event.getY();
                    float dx = Math.abs(upX - downX);
                    float dy = Math.abs(upY - downY);
                    // Angle from the horizontal, from 0 to 90 degrees. dx 30 and dy 40 give
                    // asin(40/50), about 53.13, rounded to 53; dx 40 and dy 30 give 37. A tap with
                    // no movement gives 0/0, NaN, which Math.round turns into 0, and no branch
                    // logs because neither coordinate changed.
                    int angle = Math.round((float) ((Math.asin(dy / Math.sqrt(dx * dx + dy * dy)) / Math.PI) * 180));
                    // Screen Y grows downward, so upY < downY is an upward swipe. An angle of
                    // exactly 45 falls to the horizontal branches.
                    if (upY < downY && angle > 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:上");
                    } else if (upY > downY && angle > 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:下");
                    } else if (upX < downX && angle <= 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:左");
                    } else if (upX > downX && angle <= 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:右");
                    }
                    return true;
            }
            return true;
        }
    }

    /**
     * Must be called before the fragment resumes; onResume, the image button and both exports read
     * the field.
     */
    public void setLogid(long logid) {
        this.logid = logid;
    }

    /**
     * Must be called before onCreateView; later calls leave the header text as it was.
     */
    public void setSn(String sn) {
        this.sn = sn;
    }
}
