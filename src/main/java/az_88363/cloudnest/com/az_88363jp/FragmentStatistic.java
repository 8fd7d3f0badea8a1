/*
 * Lets the user enter two device serials and a time range, then reads the stored records for both
 * devices on a background thread and plots them in a WebView chart page by running a JavaScript
 * call. Tapping a time field opens a date/time dialog whose OK button writes date1 or date2,
 * chosen by _id, and refreshes the labels. The search icon copies the serials into fields and
 * calls showChart, which takes units and channel layout from the first record's download log,
 * turns each record into a JSON row and posts a javascript: URL to the WebView. date1 and date2
 * are shared between the dialog and the query thread, and start as the last 24 hours.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public class FragmentStatistic extends Fragment {
    static String TAG = "FragmentStatistic";
    private LayoutInflater inflater;
    Date date1;
    Date date2;
    WebView myWebView;
    /**
     * Formats 24-hour time, then day, short month name and full year, with the US locale so month
     * names do not follow the device language.
     */
    static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
    /**
     * Copied from the serial fields only when search is tapped and read later by the showChart
     * thread, so editing a field has no effect until the next search.
     */
    String deviceSn1;
    String deviceSn2;
    TextView txtSn1;
    TextView txtSn2;
    TextView txtTime1;
    TextView txtTime2;
    Dialog selectStartTimeDialog;
    /**
     * Mirror the time picker, seeded when the dialog opens and updated by its change listener, so
     * the OK handler reads them instead of querying the picker.
     */
    int timePickerStartTimeHour;
    int timePickerStartTimeMin;
    DatePicker datePickerStartTime;
    TimePicker timePickerStartTime;
    InputMethodManager imm;
    /**
     * Which date the open dialog edits: 1 writes date1 and 2 writes date2; the OK handler reads it
     * through FragmentStatistic.this because showSelectTimeDialog's parameter has the same name.
     */
    int _id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View viewSettings = inflater.inflate(R.layout.fragment_statistic, container, false);
        // Used by the search click to hide the soft keyboard before querying.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        txtSn1 = (TextView) viewSettings.findViewById(R.id.txtSn1);
        txtSn2 = (TextView) viewSettings.findViewById(R.id.txtSn2);
        txtTime1 = (TextView) viewSettings.findViewById(R.id.txtTime1);
        txtTime2 = (TextView) viewSettings.findViewById(R.id.txtTime2);
        myWebView = (WebView) viewSettings.findViewById(R.id.webView);
        // Loading every requested URL in this same view and returning true keeps navigation inside
        // the chart WebView.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        WebChromeClient wvcc = new WebChromeClient();
        myWebView.setWebChromeClient(wvcc);
        myWebView.requestFocus();
        WebSettings ws = myWebView.getSettings();
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        // JavaScript is needed because the chart is drawn by the asset page when showChart loads a
        // javascript: URL calling plotWithOptions.
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // showChart's script calls a function on this page, so the page must have finished loading
        // before the first search.
        myWebView.loadUrl("file:///android_asset/chart2.html");
        date2 = new Date();
        // 24 * 3600 * 1000 is 86,400,000 ms, well inside int range, so the product does not
        // overflow before widening to long.
        date1 = new Date(date2.getTime() - 24 * 3600 * 1000);
        showTime();
        // Fires when focus arrives, so tapping a time field that already has focus does not reopen
        // the dialog.
        txtTime1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSelectTimeDialog(1);
                }
            }
        });
        txtTime2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSelectTimeDialog(2);
                }
            }
        });

        ((ImageView) viewSettings.findViewById(R.id.imgSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCurrentFocus can be null when no view holds focus, and the window token is
                // needed to hide the keyboard.
                if (getActivity().getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                deviceSn1 = txtSn1.getText().toString();
                deviceSn2 = txtSn2.getText().toString();
                showChart();
            }
        });
        return viewSettings;
    }

    /**
     * Builds a new dialog on every call, seeds its pickers from the date being edited and writes
     * the picked value back on OK.
     */
    void showSelectTimeDialog(int _id) {
        this._id = _id;
        // Any id other than 2 seeds the pickers from date1, but the OK handler writes only for 1
        // or 2.
        Date date = date1;
        if (_id == 2) {
            date = date2;
        }

        selectStartTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartTimeDialog.setContentView(R.layout.dialog_config_starting_mode3);
        WindowManager.LayoutParams params = selectStartTimeDialog.getWindow().getAttributes();

        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        int _width = outMetrics.widthPixels;
        int _height = outMetrics.heightPixels;

        params.x = 25;
        params.y = 50;
        // Size is the screen size minus fixed pixel margins; a 1080-pixel-wide screen gives a
        // dialog 880 pixels wide.
        params.width = _width - 200;
        params.height = _height - 300;
        params.alpha = 0.9f;

        datePickerStartTime = (DatePicker) selectStartTimeDialog.findViewById(R.id.datePickerStartTime);
        timePickerStartTime = (TimePicker) selectStartTimeDialog.findViewById(R.id.timePickerStartTime);

        // Calendar splits the stored date into fields in the default time zone, matching the local
        // fields the OK handler rebuilds from.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        datePickerStartTime.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePickerStartTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePickerStartTime.setCurrentMinute(c.get(Calendar.MINUTE));
        timePickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timePickerStartTimeHour = hourOfDay;
                timePickerStartTimeMin = minute;
            }
        });
        // Seeded here because the listener fires only on a change; pressing OK without touching
        // the time keeps the original hour and minute.
        timePickerStartTimeHour = c.get(Calendar.HOUR_OF_DAY);
        timePickerStartTimeMin = c.get(Calendar.MINUTE);

        ((Button) selectStartTimeDialog.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStartTimeDialog.dismiss();
                if (FragmentStatistic.this._id == 1) {
                    // The deprecated Date constructor takes the year minus 1900 and a zero-based
                    // month, which DatePicker.getMonth already returns; seconds are set to zero.
                    date1 = new Date(datePickerStartTime.getYear() - 1900, datePickerStartTime.getMonth(), datePickerStartTime.getDayOfMonth(), timePickerStartTimeHour, timePickerStartTimeMin, 0);
                } else if (FragmentStatistic.this._id == 2) {
                    date2 = new Date(datePickerStartTime.getYear() - 1900, datePickerStartTime.getMonth(), datePickerStartTime.getDayOfMonth(), timePickerStartTimeHour, timePickerStartTimeMin, 0);
                }
                // Only the labels are refreshed; the chart is redrawn on the next search.
                showTime();
            }
        });
        selectStartTimeDialog.show();
    }

    void showTime() {
        txtTime1.setText(sdf2.format(date1));
        txtTime2.setText(sdf2.format(date2));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack("Statistic", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Queries, converts and builds the script off the UI thread, then hands the script to the
     * WebView on the UI thread.
     */
    public void showChart() {
        new Thread(new Runnable() {
            // These are fields on the Runnable so the inner UI-thread runnables can read sbfJs.
            // The activity is taken once, on the UI thread: the user may leave before the query
            // ends.
            Activity activity = getActivity();
            List<DataRecord> data1;
            List<DataRecord> data2;
            DownloadLog downloadLog1;
            DownloadLog downloadLog2;
            StringBuffer sbfJs = new StringBuffer();

            @Override
            public void run() {
                // Both devices are queried over the same date1 to date2 range, read at the moment
                // the thread runs.
                data1 = DbUtil.listRecords(activity, deviceSn1, date1, date2);
                data2 = DbUtil.listRecords(activity, deviceSn2, date1, date2);
                // The download log of each list's first record is taken to describe the whole
                // list; an empty list leaves its log null.
                if (data1.size() > 0)
                    downloadLog1 = DbUtil.getDownloadLog(activity, data1.get(0).getLogid());
                if (data2.size() > 0)
                    downloadLog2 = DbUtil.getDownloadLog(activity, data2.get(0).getLogid());
                // Units come from the first device's log, else the second's, else 0, and both
                // series are converted with these same units.
                int degUnit = downloadLog1 != null ? downloadLog1.getDegUnit() : (downloadLog2 != null ? downloadLog2.getDegUnit() : 0);
                int pressureUnit = downloadLog1 != null ? downloadLog1.getPressureUnit() : (downloadLog2 != null ? downloadLog2.getPressureUnit() : 0);
                // Gets three entries for each device with a log, one per channel: the channel's
                // unit index, or -1 for no channel; types 2 then 0 give [0,1,-1,0,-1,-1].
                JSONArray webUnitType = new JSONArray();
                StringBuffer webUnitNames = new StringBuffer();
                boolean hasTemp = false;
                boolean hasHumidity = false;
                boolean hasPressure = false;

                if (downloadLog1 != null) {
                    // Type 0 has one temperature channel, 1 has two temperature channels, 2 adds
                    // humidity and 3 adds humidity and pressure; other values add no entries.
                    if (downloadLog1.getDeviceType() == 0) {
                        hasTemp = true;
                        webUnitType.put(0);
                        webUnitType.put(-1);
                        webUnitType.put(-1);
                    } else if (downloadLog1.getDeviceType() == 1) {
                        hasTemp = true;
                        webUnitType.put(0);
                        webUnitType.put(0);
                        webUnitType.put(-1);
                    } else if (downloadLog1.getDeviceType() == 2) {
                        hasTemp = true;
                        hasHumidity = true;
                        webUnitType.put(0);
                        webUnitType.put(1);
                        webUnitType.put(-1);
                    } else if (downloadLog1.getDeviceType() == 3) {
                        hasTemp = true;
                        hasHumidity = true;
                        hasPressure = true;
                        webUnitType.put(0);
                        webUnitType.put(1);
                        webUnitType.put(2);
                    }
                }

                // Appended after the first device, so the array holds 0, 3 or 6 entries in device
                // order.
                if (downloadLog2 != null) {
                    if (downloadLog2.getDeviceType() == 0) {
                        hasTemp = true;
                        webUnitType.put(0);
                        webUnitType.put(-1);
                        webUnitType.put(-1);
                    } else if (downloadLog2.getDeviceType() == 1) {
                        hasTemp = true;
                        webUnitType.put(0);
                        webUnitType.put(0);
                        webUnitType.put(-1);
                    } else if (downloadLog2.getDeviceType() == 2) {
                        hasTemp = true;
                        hasHumidity = true;
                        webUnitType.put(0);
                        webUnitType.put(1);
                        webUnitType.put(-1);
                    } else if (downloadLog2.getDeviceType() == 3) {
                        hasTemp = true;
                        hasHumidity = true;
                        hasPressure = true;
                        webUnitType.put(0);
                        webUnitType.put(1);
                        webUnitType.put(2);
                    }
                }
                // Builds a JavaScript object literal with unquoted keys, not strict JSON; the
                // humidity and pressure entries start with a comma, which holds because every type
                // that sets them also sets hasTemp.
                webUnitNames.append("[");
                if (hasTemp == true)
                    webUnitNames.append("{title:\"T1\",unit:\"" + UnitConverter.temperatureUnit(degUnit) + "\",unitIndex:0}");
                if (hasHumidity == true)
                    webUnitNames.append(",{title:\"RH\",unit:\"%\",unitIndex:1}");
                // The pressure entry carries no unitIndex, unlike the others.
                if (hasPressure == true)
                    webUnitNames.append(",{title:\"P\",unit:\"" + UnitConverter.pressureUnit(pressureUnit) + "\"}");
                webUnitNames.append("]");

                // raw values at or above 0x7f9b mark a missing reading and are plotted as -9999
                JSONArray jsonArray1 = new JSONArray();
                // Each row becomes [time in ms, value 1, optional value 2, optional value 3], the
                // extra values depending on the first device's type.
                for (DataRecord dataRecord : data1) {
                    JSONArray _array = new JSONArray();
                    // Any exception while building a row drops just that row and prints its stack
                    // trace; the loop goes on.
                    try {
                        _array.put(dataRecord.getTime().getTime());
                        if (dataRecord.getVal1() < 0x7f9b)
                            _array.put(UnitConverter.temperatureConvert(degUnit, dataRecord.getVal1()));
                        else
                            _array.put(-9999);
                        if (downloadLog1.getDeviceType() == 1 || downloadLog1.getDeviceType() == 2 || downloadLog1.getDeviceType() == 3) {
                            if (dataRecord.getVal2() < 0x7f9b) {
                                // On type 1 the second channel is temperature; on types 2 and 3 it
                                // is humidity in tenths, so 553 becomes 55.3.
                                if (downloadLog1.getDeviceType() == 1)
                                    _array.put(UnitConverter.temperatureConvert(degUnit, dataRecord.getVal2()));
                                else
                                    _array.put(dataRecord.getVal2() / 10.0);
                            } else
                                _array.put(-9999);
                        }

                        if (downloadLog1.getDeviceType() == 3) {
                            if (dataRecord.getVal3() < 0x7f9b)
                                _array.put(UnitConverter.pressureConvert(pressureUnit, dataRecord.getVal3()));
                            else
                                _array.put(-9999);
                        }
                        jsonArray1.put(_array);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JSONArray jsonArray2 = new JSONArray();
                // Same row layout for the second device, using downloadLog2 for the type but the
                // shared units chosen above.
                for (DataRecord dataRecord : data2) {
                    JSONArray _array = new JSONArray();
                    try {
                        _array.put(dataRecord.getTime().getTime());
                        if (dataRecord.getVal1() < 0x7f9b)
                            _array.put(UnitConverter.temperatureConvert(degUnit, dataRecord.getVal1()));
                        else
                            _array.put(-9999);
                        if (downloadLog2.getDeviceType() == 1 || downloadLog2.getDeviceType() == 2 || downloadLog2.getDeviceType() == 3) {
                            if (dataRecord.getVal2() < 0x7f9b) {
                                if (downloadLog2.getDeviceType() == 1)
                                    _array.put(UnitConverter.temperatureConvert(degUnit, dataRecord.getVal2()));
                                else
                                    _array.put(dataRecord.getVal2() / 10.0);
                            } else
                                _array.put(-9999);
                        }
                        if (downloadLog2.getDeviceType() == 3) {
                            if (dataRecord.getVal3() < 0x7f9b)
                                _array.put(UnitConverter.pressureConvert(pressureUnit, dataRecord.getVal3()));
                            else
                                _array.put(-9999);
                        }
                        jsonArray2.put(_array);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The call passes unit names, unit types, both series and the time zone offset, in
                // that order.
                sbfJs.append("javascript:plotWithOptions(");
                sbfJs.append(webUnitNames);
                sbfJs.append(",");
                sbfJs.append(webUnitType.toString());
                sbfJs.append(",");
                sbfJs.append(jsonArray1.toString());
                sbfJs.append(",");
                sbfJs.append(jsonArray2.toString());
                sbfJs.append(",");
                TimeZone timeZone = TimeZone.getDefault();
                // Raw offset is in ms and ignores daylight saving; UTC+8 gives 28800000.
                sbfJs.append(timeZone.getRawOffset());
                sbfJs.append(");");

                // The full script is written to the file log before it is posted.
                FileLoggerUtil.saveToFile(sbfJs.toString(), activity);

                // The WebView may only be touched on the UI thread, so the captured activity posts
                // the work there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, sbfJs.toString());
                        // This inner call comes from the UI thread, where runOnUiThread runs the
                        // runnable at once, right after the log line.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Loading a javascript: URL runs the script in the currently
                                // loaded chart page.
                                myWebView.loadUrl(sbfJs.toString());
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
