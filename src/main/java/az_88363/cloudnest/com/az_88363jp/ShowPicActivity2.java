/*
 * Shows a chart picture for one stored log. onCreate finds the chart ImageView and reads the
 * "logid" extra, defaulting to 0 when it is absent. Each onResume starts a LoadDataThread that
 * builds plot data for that id with DbUtil.listRecordsToPlotData, draws a bitmap from it with
 * ChartUtil.drawChart and posts the bitmap to the ImageView.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import az_88363.cloudnest.com.az_88363jp.utils.PlotData;
import az_88363.cloudnest.com.az_88363jp.utils.chart.ChartUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;

public class ShowPicActivity2 extends Activity {
    static String TAG = "ShowPicActivity2";
    ImageView chart1;
    long logid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charttest);
        chart1 = findViewById(R.id.chart1);


        Intent intent = getIntent();
        logid = intent.getLongExtra("logid", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread starts on every resume, so the chart is reloaded each time the screen comes
        // back to the front.
        LoadDataThread r = new LoadDataThread(logid);
        r.start();
    }

    class LoadDataThread extends Thread {
        PlotData plotData;
        Bitmap chart;
        long logid;

        public LoadDataThread(long logid) {
            this.logid = logid;
        }

        @Override
        public void run() {
            plotData = DbUtil.listRecordsToPlotData(ShowPicActivity2.this, logid);
            chart = ChartUtil.drawChart(plotData, null);
            // Views may only be touched on the UI thread, so the bitmap drawn on this worker
            // thread is handed over through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chart1.setImageBitmap(chart);
                }
            });
        }
    }
}
