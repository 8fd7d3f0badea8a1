/*
 * Lists downloaded log files for one device serial, three per page, each drawn as a chart. The
 * search button loads the chosen serial's logs into downloadLogs, computes totalPages and calls
 * showPage, which fills three slots and the page dots. inflateView builds each item around a
 * WebView that loads chart.html; once loaded, a LoadDataThread reads plot data off the UI thread
 * and passes it to the page's plotWithOptions. Touch gestures on an item open the file or reveal
 * and hide its delete button, and deleting reloads the list and redraws the current page.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;

import java.util.List;

public class FragmentListFiles extends Fragment {
    static String TAG = FragmentListFiles.class.getSimpleName();
    LinearLayout layoutLogget1, layoutLogget2, layoutLogget3, layoutPages;
    private LayoutInflater inflater;
    Spinner spinnerSn;
    InputMethodManager imm;
    String deviceSn;
    /**
     * nowPage is zero-based; totalPages stays 0 and downloadLogs null until the first search, and
     * showPage needs downloadLogs set.
     */
    int nowPage = 0;
    int totalPages = 0;
    List<az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog> downloadLogs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_files2, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


        spinnerSn = (Spinner) v.findViewById(R.id.spinnerSn);
        // The spinner lists serials stored in the database and is filled only here, when the view
        // is created.
        List list = DbUtil.listDevSn(getActivity());
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.myspinner, list);
        spinnerSn.setAdapter(adapter);
        layoutLogget1 = (LinearLayout) v.findViewById(R.id.layoutLogget1);
        layoutLogget2 = (LinearLayout) v.findViewById(R.id.layoutLogget2);
        layoutLogget3 = (LinearLayout) v.findViewById(R.id.layoutLogget3);
        layoutPages = (LinearLayout) v.findViewById(R.id.layoutPages);

        ImageView imgSearch = (ImageView) v.findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first, when some view holds focus.
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // With no serial stored yet there is nothing to search.
                if (spinnerSn.getSelectedItem() == null) {
                    return;
                }
                deviceSn = spinnerSn.getSelectedItem().toString();
                // Loads this serial's logs and calls DbUtil.setLogReaded for it; the activity's
                // badge is cleared separately in onResume.
                downloadLogs = DbUtil.listDownloadLog(getActivity(), deviceSn);
                DbUtil.setLogReaded(deviceSn, getActivity());
                Log.d(TAG, "files : " + downloadLogs.size());

                // Ceiling of size / 3: 7 logs give 7 / 3 = 2 plus 1 for the remainder, so 3 pages;
                // 6 logs give exactly 2; no logs give 0.
                totalPages = downloadLogs.size() / 3 + (downloadLogs.size() % 3 == 0 ? 0 : 1);
                // Each search starts again on the first page.
                nowPage = 0;
                showPage();
            }
        });

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack(getString(R.string.title_DataFile), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back here pops the back stack rather than going to a fixed screen.
                getFragmentManager().popBackStack();//goback
            }
        });
        Activity act = getActivity();
        // Clears the main activity's badge each time this list is resumed.
        if (act != null && act instanceof AppMainActivity) {
            ((AppMainActivity) act).badge = 0;
            ((AppMainActivity) act).showBadge();
        }
    }

    /**
     * Pages outside 0 to totalPages - 1 are ignored rather than clamped.
     */
    public void goPage(int page) {
        if (page < 0) return;
        if (page >= totalPages) return;
        nowPage = page;
        showPage();
    }

    void showPage() {
        // The order of the two clamps matters: with no pages totalPages - 1 is -1, and the second
        // check lifts it to 0. Example: deleting down to 6 logs while on page 2 leaves 2 pages and
        // moves nowPage to 1.
        if (nowPage >= totalPages) nowPage = totalPages - 1;
        if (nowPage < 0) nowPage = 0;
        layoutLogget1.removeAllViews();
        layoutLogget2.removeAllViews();
        layoutLogget3.removeAllViews();

        // Slot k (1 to 3) is filled only when the list holds index nowPage * 3 + k - 1; for
        // example, 7 logs on page 2 have only index 6, so slot 1 shows it and slots 2 and 3 stay
        // empty.
        if (downloadLogs.size() >= nowPage * 3 + 1) {
            layoutLogget1.removeAllViews();
            layoutLogget1.addView(inflateView(downloadLogs.get(nowPage * 3)));
        }

        if (downloadLogs.size() >= nowPage * 3 + 2) {
            layoutLogget2.removeAllViews();
            layoutLogget2.addView(inflateView(downloadLogs.get(nowPage * 3 + 1)));
        }

        if (downloadLogs.size() >= nowPage * 3 + 3) {
            layoutLogget3.removeAllViews();
            layoutLogget3.addView(inflateView(downloadLogs.get(nowPage * 3 + 2)));

        }


        layoutPages.removeAllViews();
        // One dot per page; the current page's dot uses the selected image and gets no listener,
        // and the others switch to their page when tapped.
        for (int i = 0; i < totalPages; i++) {
            ImageView img = new ImageView(getActivity());
            if (i == nowPage) {
                img.setImageResource(R.drawable.p13_1);
                img.setAdjustViewBounds(true);
                layoutPages.addView(img);
            } else {
                img.setImageResource(R.drawable.p13_2);
                img.setAdjustViewBounds(true);
                layoutPages.addView(img);
                img.setOnClickListener(new ChangePageClick(i));
            }
        }
    }

    /**
     * Like ChangePageClick, but after the redraw it also sets the tapped view to the selected dot
     * image.
     */
    class PagDotClick implements View.OnClickListener {
        int page;

        public PagDotClick(int page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            nowPage = page;
            showPage();
            ((ImageView) v).setImageResource(R.drawable.p13_1);
        }
    }

    /**
     * Holds the page index of one dot; showPage rebuilds all dots, so each redraw creates new
     * listeners.
     */
    class ChangePageClick implements View.OnClickListener {
        int page;

        public ChangePageClick(int page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            nowPage = page;
            showPage();
        }
    }

    /**
     * Builds one list item: the delete button and the touch and click handler share this log, and
     * the chart gets its data only after chart.html has finished loading.
     */
    View inflateView(DownloadLog log) {
        View view = inflater.inflate(R.layout.item_file, null);
        TextView txtDelBtn = (TextView) view.findViewById(R.id.txtDelBtn);
        txtDelBtn.setOnClickListener(new FileItemDel(log));

        TextView txtAction = (TextView) view.findViewById(R.id.txtAction);
        FileItemAction action = new FileItemAction(log, txtDelBtn);
        txtAction.setOnClickListener(action);
        txtAction.setOnTouchListener(action);


        WebView myWebView = (WebView) view.findViewById(R.id.webView);

        myWebView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed inside the chart page load in the same WebView instead of leaving
                // the app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // the data goes in once chart.html has defined plotWithOptions, if the list is
                // still shown
                if (isAdded()) {
                    new LoadDataThread(log, myWebView).start();
                }
            }
        });
        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.requestFocus();
        WebSettings settings = myWebView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // JavaScript is required, since the data is passed in by calling plotWithOptions on the
        // page.
        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Loading starts here; onPageFinished then starts the data thread.
        myWebView.loadUrl("file:///android_asset/chart.html");

        return view;
    }


    class FileItemDel implements View.OnClickListener {
        DownloadLog downloadLog;

        public FileItemDel(DownloadLog downloadLog) {
            this.downloadLog = downloadLog;
        }

        @Override
        public void onClick(View v) {
            // Deletes by log id, reloads the whole list for the current serial and recomputes the
            // page count; showPage then clamps nowPage if the last page became empty.
            DbUtil.delDownloadLog(downloadLog.getLogid(), getActivity());
            downloadLogs = DbUtil.listDownloadLog(getActivity(), deviceSn);
            totalPages = downloadLogs.size() / 3 + (downloadLogs.size() % 3 == 0 ? 0 : 1);
            showPage();
        }
    }


    class FileItemAction implements View.OnClickListener, View.OnTouchListener {
        DownloadLog downloadLog;
        TextView txtDelBtn;

        public FileItemAction(DownloadLog downloadLog, TextView txtDelBtn) {
            this.downloadLog = downloadLog;
            this.txtDelBtn = txtDelBtn;
        }

        /**
         * Opens the full view of this log with its id and the current serial, on the back stack;
         * onTouch also calls it, with the touched view or, from the hold timer, with null.
         */
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick  files : " + downloadLogs.size());
            FragmentShowFile_Web frg = new FragmentShowFile_Web();
            frg.setLogid(downloadLog.getLogid());
            frg.setSn(deviceSn);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, frg);
            transaction.addToBackStack("device");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }

        /**
         * Press and release points of the current gesture; isActionUpTriggered tells the hold
         * timer that the finger has been lifted.
         */
        float downX, downY, upX, upY;
        boolean isActionUpTriggered;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getX();
            event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "onTouchEvent-ACTION_DOWN");
                    downX = event.getX();
                    downY = event.getY();
                    isActionUpTriggered = false;
                    // Treat a press held for 500 ms without release as a click, unless the fragment
                    // has left its activity by then
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Activity activity = getActivity();
                            if (!isActionUpTriggered && activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onClick(null);

                                    }
                                });
                        }
                    }).start();

                    break;

                case MotionEvent.ACTION_MOVE:

                    break;


                case MotionEvent.ACTION_UP:
                    isActionUpTriggered = true;
                    Log.d(TAG, "onTouchEvent-ACTION_UP");
                    upX = event.getX();
                    upY = event.getY();
                    // z is the distance moved and angle its slope from the horizontal in degrees,
                    // 0 to 90, with above 45 counted as vertical. Example: press at (100, 50),
                    // release at (70, 55): z is about 30.4, asin(5 / 30.4) about 9.5 degrees,
                    // rounded to 9, a left move of 30 that reveals the delete button. A release
                    // exactly at the press point gives z 0 and a NaN that Math.round turns into 0,
                    // so no branch matches.
                    float abs_X = Math.abs(upX - downX);
                    float abs_Y = Math.abs(upY - downY);
                    double z = Math.sqrt((abs_X * abs_X) + (abs_Y * abs_Y));
                    int angle = Math.round((float) (Math.asin(abs_Y / z) / Math.PI * 180));
                    Log.d(TAG, "Z : " + z);
                    //方向判斷
                    if (upY < downY && angle > 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:上");
                        // A vertical move counts as a tap only when shorter than 10 px; a longer
                        // one falls through to return false.
                        if (z < 10) {
                            onClick(v);
                            return true;
                        }
                    } else if (upY > downY && angle > 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:下");
                        if (z < 10) {
                            onClick(v);
                            return true;
                        }
                    } else if (upX < downX && angle <= 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:左");
                        // A left move of more than 10 px reveals the delete button; a shorter one
                        // counts as a tap.
                        if ((downX - upX) > 10) {
                            txtDelBtn.setVisibility(View.VISIBLE);
                        } else {
                            onClick(v);
                        }
                        return true;

                    } else if (upX > downX && angle <= 45) {
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:右");
                        // A right move hides a delete button that is showing, and otherwise counts
                        // as a tap.
                        if (txtDelBtn.getVisibility() == View.VISIBLE) {
                            txtDelBtn.setVisibility(View.INVISIBLE);
                        } else {
                            onClick(v);
                        }
                        return true;
                    }
                    break;
            }
            // Returning false leaves the event to the view's own touch handling.
            return false;
        }
    }


    /**
     * Reads the plot data for one log off the UI thread, then makes the plotWithOptions call on
     * the UI thread, where WebView calls must run.
     */
    class LoadDataThread extends Thread {
        WebView myWebView;
        DownloadLog downloadLog;
        String plotData;
        /** Taken once, on the UI thread: the page may be left before the data is read. */
        Activity activity = getActivity();

        public LoadDataThread(DownloadLog downloadLog, WebView myWebView) {
            this.downloadLog = downloadLog;
            this.myWebView = myWebView;
        }

        @Override
        public void run() {
            // The returned string is placed directly into the javascript: URL as the call's
            // argument, so it has to be a valid JavaScript expression.
            plotData = DbUtil.listRecordsToPlot(downloadLog.getLogid(), true, activity);
            Log.d(TAG, "javascript:plotWithOptions(" + plotData + ")");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl("javascript:plotWithOptions(" + plotData + ")");
                }
            });
        }
    }
}
