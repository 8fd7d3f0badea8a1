/*
 * Shows a horizontally zoomable and scrollable line chart for one logger file, with its serial
 * number above it. setFile and setSn must be called before the view is created. onCreateView then
 * starts a LoadDataThread, which builds the chart on the UI thread from plotData: one, two or
 * three series over time and a bottom axis labelled at the start, middle and end times. onResume
 * sets the title bar so its back button pops this page and its picture button opens
 * ShowPicActivity with the same file name.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363jp.utils.PlotData;
import az_88363.cloudnest.com.az_88363jp.utils.PlotPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class FragmentShowFile extends Fragment
{
    static String TAG = "FragmentShowFile";

    private LayoutInflater  inflater;

    TextView txtSn;

    LineChartView chart;


    /**
     * Name of the file shown; handed to LoadDataThread and, from the title bar, to
     * ShowPicActivity.
     */
    String file;
    String sn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;


        View view = inflater.inflate(R.layout.fragment_show_file, container, false);

        txtSn = ( TextView )view.findViewById(R.id.txtSn);
        // sn must be set before this runs; if setSn was not called the label reads "s/n : null".
        txtSn.setText("s/n : " + sn);

        chart = ( LineChartView )view.findViewById(R.id.chart);

        (new LoadDataThread(file)).start();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ( ( AppMainActivity )getActivity() ).getTitleBarMgr().Mode_ExportData(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // 回上頁
                        getFragmentManager().popBackStack();
                    }
                },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // 開啟圖片頁面
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ShowPicActivity.class);
                        // ShowPicActivity receives the same file name under the extra key "file".
                        intent.putExtra("file", file);

                        getActivity().startActivity(intent);
                    }
                },
                new View.OnClickListener()
                {
                    // The last two title bar buttons are given listeners that do nothing.
                    @Override
                    public void onClick(View arg0)
                    {
                    }
                },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                    }
                },
                getActivity());
    }

    public void setFile(String file) { this.file = file; }
    public void setSn(String    sn)  { this.sn = sn; }


    /**
     * Holds the plotData the chart is built from and a two-line date format for the X labels; run
     * only posts the chart build to the UI thread, since views must be changed there.
     */
    class LoadDataThread extends Thread
    {
        String file;

        PlotData plotData = null;

        /**
         * The newline splits each X label into a date line and a time line.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd\nHH:mm");

        public LoadDataThread(String file)
        {
            // 存檔名
            this.file = file;
        }

        @Override
        public void run()
        {
            Log.d(TAG, "javascript:plotWithOptions(" + plotData + ")");

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    chart.setZoomEnabled(true);           // 開啟Zoom
                    chart.setZoomType(ZoomType.HORIZONTAL); // 僅左右方向
                    // Zoom and scroll both work only along the time axis.
                    chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

                    List<AxisValue>   axisXValues    = new ArrayList<>();
                    List<PointValue>  yValuesLeft1   = new ArrayList<>();   // 左1資料
                    List<PointValue>  yValuesLeft2   = new ArrayList<>();   // 左2資料
                    List<PointValue>  yValuesRight   = new ArrayList<>();   // 右資料

                    // Start and end come from the first and last point, so plotData must hold at
                    // least one point and its points must be in time order.
                    Date startTime = plotData.getPlotPoins().get(0).getTime();
                    Date endTime = plotData.getPlotPoins().get(plotData.getPlotPoins().size() - 1).getTime();

                    // Each time is halved before adding, which keeps the sum within long range.
                    // Integer division can lose a millisecond: 1001 and 3001 give 500 + 1500 =
                    // 2000, not 2001.
                    Date midTime = new Date((endTime.getTime() / 2) + (startTime.getTime() / 2));

                    // Only three X labels are set, each placed at its own millisecond value:
                    // start, middle and end.
                    axisXValues.add(new AxisValue(startTime.getTime(),  sdf.format(startTime).toCharArray()));
                    axisXValues.add(new AxisValue(midTime.getTime(),    sdf.format(midTime).toCharArray()));
                    axisXValues.add(new AxisValue(endTime.getTime(),    sdf.format(endTime).toCharArray()));

                    List <Line>       lines          = new ArrayList<Line>();

                    Axis l  = new Axis();
                    Axis r  = new Axis();

                    // Y axis labels are generated from the data range.
                    l.setAutoGenerated(true);
                    r.setAutoGenerated(true);

                    LineChartData data  = new LineChartData();

                    // getAxisNum picks how many series are drawn; any value other than 1, 2 or 3
                    // draws no lines and sets no Y axis, leaving only the X axis.
                    if(plotData.getAxisNum() == 1)
                    {
                        for(PlotPoint pt : plotData.getPlotPoins())
                        {
                            // Values are divided by 10, so a stored 253 is plotted as 25.3; x is
                            // the sample time in milliseconds, the same unit as the X axis labels.
                            yValuesLeft1.add ( new PointValue (pt.getTime().getTime(), ( float )(pt.getVal1() / 10.0) ));
                        }

                        // Straight segments rather than cubic curves; the first series is blue.
                        lines.add( new Line(yValuesLeft1).setColor(Color.rgb(0,0,255)).setCubic(false) );

                        // 左
                        data.setAxisYLeft(l);
                    }
                    else if(plotData.getAxisNum() == 2)
                    {
                        for(PlotPoint pt : plotData.getPlotPoins())
                        {
                            yValuesLeft1.add ( new PointValue (pt.getTime().getTime(), ( float )(pt.getVal1() / 10.0) ));
                            yValuesLeft2.add ( new PointValue (pt.getTime().getTime(), ( float )(pt.getVal2() / 10.0) ));
                        }

                        lines.add( new Line(yValuesLeft1).setColor(Color.rgb(0,0,255)).setCubic(false) );
                        lines.add( new Line(yValuesLeft2).setColor(Color.rgb(0,255,0)).setCubic(false) );

                        // 左 右
                        data.setAxisYLeft(l);
                        // The second series is green, and a right Y axis is set beside the left
                        // one.
                        data.setAxisYRight(r);
                    }
                    else if(plotData.getAxisNum() == 3)
                    {
                        for(PlotPoint pt : plotData.getPlotPoins())
                        {
                            yValuesLeft1.add ( new PointValue (pt.getTime().getTime(), ( float )(pt.getVal1() / 10.0) ));
                            yValuesLeft2.add ( new PointValue (pt.getTime().getTime(), ( float )(pt.getVal2() / 10.0) ));
                            yValuesRight.add  (new PointValue (pt.getTime().getTime(), ( float )(pt.getVal3() / 10.0) ));
                        }

                        lines.add( new Line(yValuesLeft1).setColor(Color.rgb(0,0,255)).setCubic(false) );
                        lines.add( new Line(yValuesLeft2).setColor(Color.rgb(0,255,0)).setCubic(false) );
                        // The third series is red.
                        lines.add( new Line(yValuesRight).setColor(Color.rgb(255,0,0)).setCubic(false) );

                        // 左 右
                        data.setAxisYLeft(l);
                        data.setAxisYRight(r);
                    }

                    data.setLines(lines);

                    Axis a  = new Axis();

                    // 標記傾斜
                    a.setHasTiltedLabels(true);

                    a.setTextColor(Color.rgb(0,0,0));
                    a.setName("");
                    a.setValues(axisXValues);

                    data.setAxisXBottom(a);

                    chart.setLineChartData(data);
                }
            });
        }
    }
}
