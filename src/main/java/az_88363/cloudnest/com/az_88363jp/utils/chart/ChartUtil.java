/*
 * Renders a logger's recorded series as a line chart in an Android bitmap. drawChart reads the
 * points and alarm settings from a PlotData and thins the list to 500 averaged points when it is
 * longer. Then, by the DownloadLog's device type, it registers one to three Y axes with a
 * DrawChartUtil, draws the frame and labels, and draws the alarm dash lines and the data segments.
 * DrawChartUtil owns the Canvas and a shared Paint, and it maps time to X and each channel value
 * to Y through its Y_AxisData entries, counting coordinates up from the bitmap's bottom. Every
 * addYaxis call must come before drawChartBasic, which fixes the horizontal plot bounds that the
 * later line drawing reads.
 */
package az_88363.cloudnest.com.az_88363jp.utils.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;

import az_88363.cloudnest.com.az_88363jp.utils.FileUtil;
import az_88363.cloudnest.com.az_88363jp.utils.PlotData;
import az_88363.cloudnest.com.az_88363jp.utils.PlotPoint;
import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers only; each drawChart call builds its own bitmap, Paint and DrawChartUtil.
 */
public class ChartUtil {

	private static final String TAG = "ChartUtil";
	/**
	 * Default bitmap size in pixels, used by the overload without a width and height.
	 */
	private static final int chartDefaultW = 850;
	private static final int chartDefaultH = 405;
	/**
	 * Band kept free above the plot for the axis unit labels: the plot's top edge sits at bitmap
	 * height minus this value, so 380 for the default height of 405.
	 */
	private static final int yAxisLabelHigh = 25;
	private static final float chartLineWidth = 1f;
	/**
	 * Band under the plot for the two-row time labels; this value becomes the plot's bottom edge,
	 * measured up from the bitmap's bottom.
	 */
	private static final int xAxisHigh = 40;
	/**
	 * Horizontal slot given to each Y axis; axes fill slots from both sides, and the plot's left
	 * or right edge moves inward one slot for each axis placed on that side.
	 */
	private static final int yAxisWidth = 45;
	/**
	 * Fraction of a channel's range added above and below it so the curve stays off the frame; for
	 * 20 to 30 it adds 0.5 on each side, giving 19.5 to 30.5.
	 */
	private static final double apaceRate = 0.05d;

	/**
	 * Per-channel axis and line colours: color1 is always the val1 temperature axis, color2 is the
	 * second axis (a second temperature or RH), and color3 is pressure.
	 */
	private static final int color1 = Color.parseColor("#FF9900");
	private static final int color2 = Color.parseColor("#00FF00");
	private static final int color3 = Color.parseColor("#0000FF");
	/**
	 * bgColor fills the whole bitmap before anything is drawn, so an unknown device type still
	 * returns a white image.
	 */
	private static final int bgColor = Color.parseColor("#FFFFFF");
	private static final int labelColor = Color.parseColor("#FFFFFF");

	/**
	 * Draws at the default size of 850 by 405 pixels.
	 */
	public static Bitmap drawChart(PlotData plotData, FileUtil.IProgressCallback progress) {
		return drawChart(plotData, chartDefaultW, chartDefaultH, progress);
	}

	/**
	 * The points are expected in time order, because the first and last points give the X range.
	 * An empty point list makes get(0) throw IndexOutOfBoundsException. A device type other than 0
	 * to 3 leaves only the background.
	 */
	public static Bitmap drawChart(PlotData plotData, int w, int h, FileUtil.IProgressCallback progress) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(bgColor);

		Paint paint = new Paint();
		// Size 12 is also the step drawXLabelText moves down between the date row and the time
		// row.
		paint.setTextSize(12);
		// The X range comes from the full list before thinning; the last thinned bucket ends on
		// the last original point, so its time still equals maxDate.
		Date minDate = plotData.getPlotPoins().get(0).getTime();
		Date maxDate = plotData.getPlotPoins().get(plotData.getPlotPoins()
				.size() - 1).getTime();
		DrawChartUtil util = new DrawChartUtil(bitmap, paint, minDate.getTime(),
				maxDate.getTime());
		// Replaces the numeric default formatter; the newline splits each label into a date row
		// and a time row.
		util.setxAxisFormate(new I_X_AxisFormate() {
			SimpleDateFormat	sdf	= new SimpleDateFormat("MM/dd\nHH:mm");

			@Override
			public String toLabel(double x) {
				Date d = new Date((long) x);
				return sdf.format(d);
			}
		});
		DownloadLog downloadLog = plotData.getDownloadLog();

		List<PlotPoint> plotPoins = plotData.getPlotPoins();
		// Lists over 500 points are replaced by 500 bucket averages. Shorter lists are drawn as
		// they are, so their own PlotPoint objects are the ones edited and restored in the loops
		// below.
		if (plotPoins.size() > 500) {
			plotPoins = plotPoins(plotPoins, 500);
		}

		// Device type 0: one temperature axis for val1.
		if (downloadLog.getDeviceType() == 0) {
			String unitTem1 = UnitConverter.temperatureUnit(plotData
					.getDownloadLog().getDegUnit());

			// The axis starts from val1's recorded min and max converted to the display unit. The
			// alarm limits are compared in raw units, and a limit outside the data widens the axis
			// so its dash line stays inside the plot.
			double tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMinVal1());
			double tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMaxVal1());
			if (downloadLog.getVal1AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal1lo() < plotData
						.getMinVal1()) {
					tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1lo());
				}

				if (plotData.getDownloadLog().getVal1hi() > plotData
						.getMaxVal1()) {
					tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1hi());
				}
			}

			// Padding is applied after the alarm widening, so the limit lines also sit inside the
			// frame.
			double space = (tem1MaxVal - tem1MinVal) * apaceRate;
			tem1MinVal -= space;
			tem1MaxVal += space;
			util.addYaxis(color1, tem1MinVal, tem1MaxVal, unitTem1);

			// Must run after every addYaxis call for this chart, because it sets the plot's left
			// and right edges that drawDashLineByValue and drawLineByValue then use.
			util.drawChartBasic();

			paint.setStrokeWidth(chartLineWidth);
			// Low and high limit lines on axis 0, drawn before the data so the curve is painted
			// over them.
			if (downloadLog.getVal1AlarmEnable() == 1) {
				util.drawDashLineByValue(0, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1lo()));
				util.drawDashLineByValue(0, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1hi()));
			}
			// The first point seeds the previous value. A code is replaced as in the loop: 32767
			// minus the value gives the code, and code 2 becomes -220 while any other code becomes
			// 1580. For example, 32765 gives code 2 and so -220, and 32767 gives code 0 and so
			// 1580.
			short preVal1 = plotPoins.get(0).getVal1();
			Date preTime = plotPoins.get(0).getTime();
			// values near the top of the short range are sensor error codes
			if (preVal1 >= 32767 - 100) {
				int errVal = 32767 - preVal1;
				if (errVal == 2) {
					preVal1 = -220;
				} else if (errVal == 3) {
					preVal1 = 1580;
				} else {
					preVal1 = 1580;
				}
			}
			// Draws one segment per consecutive pair of points, from the previous value and time
			// to the current ones, both converted to the display unit.
			for (int i = 1; i < plotPoins.size(); i++) {
				PlotPoint t = plotPoins.get(i);
				// bak keeps the stored reading; the replacement is written into the point itself
				// so the checks and the conversion below read it through getVal1.
				short bak = t.getVal1();
				if (t.getVal1() >= 32767 - 100) {
					if (32767 - t.getVal1() == 2) {
						t.setVal1((short) -220);
					} else if (32767 - t.getVal1() == 3) {
						t.setVal1((short) 1580);
					} else {
						t.setVal1((short) 1580);
					}
				}
				if (preVal1 >= 32767 - 100) {
					preVal1 = t.getVal1();
					preTime = t.getTime();
				} else if (t.getVal1() < 32767 - 100) {
					util.drawLineByValue(0, preTime.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), preVal1), t.getTime()
							.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), t.getVal1()));
					preVal1 = t.getVal1();
					preTime = t.getTime();
				}
				// Writes the original reading back, so points owned by plotData leave this method
				// holding what they held before.
				t.setVal1(bak);
			}
		} else if (plotData.getDownloadLog().getDeviceType() == 1) {
			String unitTem1 = UnitConverter.temperatureUnit(plotData
					.getDownloadLog().getDegUnit());
			String unitTem2 = UnitConverter.temperatureUnit(plotData
					.getDownloadLog().getDegUnit());

			double tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMinVal1());
			double tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMaxVal1());
			if (downloadLog.getVal1AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal1lo() < plotData
						.getMinVal1()) {
					tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1lo());
				}

				if (plotData.getDownloadLog().getVal1hi() > plotData
						.getMaxVal1()) {
					tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1hi());
				}
			}

			double space = (tem1MaxVal - tem1MinVal) * apaceRate;
			tem1MinVal -= space;
			tem1MaxVal += space;
			util.addYaxis(color1, tem1MinVal, tem1MaxVal, unitTem1);

			double tem2MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMinVal2());
			double tem2MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMaxVal2());
			if (downloadLog.getVal2AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal2lo() < plotData
						.getMinVal2()) {
					tem2MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal2lo());
				}

				if (plotData.getDownloadLog().getVal2hi() > plotData
						.getMaxVal2()) {
					tem2MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal2hi());
				}
			}

			space = (tem2MaxVal - tem2MinVal) * apaceRate;
			tem2MinVal -= space;
			tem2MaxVal += space;
			// Added second, so it gets index 1 and the slot against the right edge; the later
			// calls pass 1 for val2.
			util.addYaxis(color2, tem2MinVal, tem2MaxVal, unitTem2);

			util.drawChartBasic();

			paint.setStrokeWidth(chartLineWidth);
			if (downloadLog.getVal1AlarmEnable() == 1) {
				util.drawDashLineByValue(0, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1lo()));
				util.drawDashLineByValue(0, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1hi()));
			}
			if (downloadLog.getVal2AlarmEnable() == 1) {
				util.drawDashLineByValue(1, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal2lo()));
				util.drawDashLineByValue(1, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal2hi()));
			}
			// Each channel keeps its own previous value and time, so the segments of one channel
			// never depend on the other's readings.
			short preVal1 = plotPoins.get(0).getVal1();
			Date preVal1Time = plotPoins.get(0).getTime();
			short preVal2 = plotPoins.get(0).getVal2();
			Date preVal2Time = plotPoins.get(0).getTime();

			if (preVal1 >= 32767 - 100) {
				int errVal = 32767 - preVal1;
				if (errVal == 2) {
					preVal1 = -220;
				} else if (errVal == 3) {
					preVal1 = 1580;
				} else {
					preVal1 = 1580;
				}
			}
			if (preVal2 >= 32767 - 100) {
				int errVal = 32767 - preVal2;
				if (errVal == 2) {
					preVal2 = -220;
				} else if (errVal == 3) {
					preVal2 = 1580;
				} else {
					preVal2 = 1580;
				}
			}
			for (int i = 1; i < plotPoins.size(); i++) {
				PlotPoint t = plotPoins.get(i);
				short bak = t.getVal1();
				if (t.getVal1() >= 32767 - 100) {
					if (32767 - t.getVal1() == 2) {
						t.setVal1((short) -220);
					} else if (32767 - t.getVal1() == 3) {
						t.setVal1((short) 1580);
					} else {
						t.setVal1((short) 1580);
					}
				}
				if (preVal1 >= 32767 - 100) {
					preVal1 = t.getVal1();
					preVal1Time = t.getTime();
				} else if (t.getVal1() < 32767 - 100) {
					util.drawLineByValue(0, preVal1Time.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), preVal1), t.getTime()
							.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), t.getVal1()));
					preVal1 = t.getVal1();
					preVal1Time = t.getTime();
				}
				t.setVal1(bak);

				// val2 gets the same replacement, drawing and restore as val1, with the same -220
				// and 1580 values.
				bak = t.getVal2();
				if (t.getVal2() >= 32767 - 100) {
					if (32767 - t.getVal2() == 2) {
						t.setVal2((short) -220);
					} else if (32767 - t.getVal2() == 3) {
						t.setVal2((short) 1580);
					} else {
						t.setVal2((short) 1580);
					}
				}
				if (preVal2 >= 32767 - 100) {
					preVal2 = t.getVal2();
					preVal2Time = t.getTime();
				} else if (t.getVal2() < 32767 - 100) {
					util.drawLineByValue(1, preVal2Time.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), preVal2), t.getTime()
							.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), t.getVal2()));
					preVal2 = t.getVal2();
					preVal2Time = t.getTime();
				}
				t.setVal2(bak);
			}
		} else if (plotData.getDownloadLog().getDeviceType() == 2) {
			String unitTem1 = UnitConverter.temperatureUnit(plotData
					.getDownloadLog().getDegUnit());

			double tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMinVal1());
			double tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMaxVal1());
			if (downloadLog.getVal1AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal1lo() < plotData
						.getMinVal1()) {
					tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1lo());
				}

				if (plotData.getDownloadLog().getVal1hi() > plotData
						.getMaxVal1()) {
					tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1hi());
				}
			}

			double space = (tem1MaxVal - tem1MinVal) * apaceRate;
			tem1MinVal -= space;
			tem1MaxVal += space;
			util.addYaxis(color1, tem1MinVal, tem1MaxVal, unitTem1);

			double val2MinVal = UnitConverter.rhConvert(null, plotData.getMinVal2());
			double val2MaxVal = UnitConverter.rhConvert(null, plotData.getMaxVal2());
			if (downloadLog.getVal2AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal2lo() < plotData
						.getMinVal2()) {
					val2MinVal = UnitConverter.rhConvert(null,
							plotData.getDownloadLog().getVal2lo());
				}

				if (plotData.getDownloadLog().getVal2hi() > plotData
						.getMaxVal2()) {
					val2MaxVal = UnitConverter.rhConvert(null,
							plotData.getDownloadLog().getVal2hi());
				}
			}

			space = (val2MaxVal - val2MinVal) * apaceRate;
			val2MinVal -= space;
			val2MaxVal += space;
			// The RH axis has a fixed label and takes index 1 at the right edge.
			util.addYaxis(color2, val2MinVal, val2MaxVal, "RH");

			util.drawChartBasic();

			paint.setStrokeWidth(chartLineWidth);
			if (downloadLog.getVal1AlarmEnable() == 1) {
				util.drawDashLineByValue(0, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1lo()));
				util.drawDashLineByValue(0, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1hi()));
			}
			if (downloadLog.getVal2AlarmEnable() == 1) {
				util.drawDashLineByValue(1, UnitConverter.rhConvert(null,
						downloadLog.getVal2lo()));
				util.drawDashLineByValue(1, UnitConverter.rhConvert(null,
						downloadLog.getVal2hi()));
			}
			short preVal1 = plotPoins.get(0).getVal1();
			Date preVal1Time = plotPoins.get(0).getTime();
			short preVal2 = plotPoins.get(0).getVal2();
			Date preVal2Time = plotPoins.get(0).getTime();

			if (preVal1 >= 32767 - 100) {
				int errVal = 32767 - preVal1;
				if (errVal == 2) {
					preVal1 = -220;
				} else if (errVal == 3) {
					preVal1 = 1580;
				} else {
					preVal1 = 1580;
				}
			}
			// For this channel, code 2 becomes 0 and any other code becomes 1000.
			if (preVal2 >= 32767 - 100) {
				int errVal = 32767 - preVal2;
				if (errVal == 2) {
					preVal2 = 0;
				} else if (errVal == 3) {
					preVal2 = 1000;
				} else {
					preVal2 = 1000;
				}
			}
			for (int i = 1; i < plotPoins.size(); i++) {
				PlotPoint t = plotPoins.get(i);
				short bak = t.getVal1();
				if (t.getVal1() >= 32767 - 100) {
					if (32767 - t.getVal1() == 2) {
						t.setVal1((short) -220);
					} else if (32767 - t.getVal1() == 3) {
						t.setVal1((short) 1580);
					} else {
						t.setVal1((short) 1580);
					}
				}
				if (preVal1 >= 32767 - 100) {
					preVal1 = t.getVal1();
					preVal1Time = t.getTime();
				} else if (t.getVal1() < 32767 - 100) {
					util.drawLineByValue(0, preVal1Time.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), preVal1), t.getTime()
							.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), t.getVal1()));
					preVal1 = t.getVal1();
					preVal1Time = t.getTime();
				}
				t.setVal1(bak);

				// Per point, val2 is replaced with 0 or 1000, drawn on axis 1 and then restored
				// from bak.
				bak = t.getVal2();
				if (t.getVal2() >= 32767 - 100) {
					if (32767 - t.getVal2() == 2) {
						t.setVal2((short) 0);
					} else if (32767 - t.getVal2() == 3) {
						t.setVal2((short) 1000);
					} else {
						t.setVal2((short) 1000);
					}
				}
				if (preVal2 >= 32767 - 100) {
					preVal2 = t.getVal2();
					preVal2Time = t.getTime();
				} else if (t.getVal2() < 32767 - 100) {
					util.drawLineByValue(1, preVal2Time.getTime(), UnitConverter
							.rhConvert(null, preVal2), t.getTime().getTime(),
							UnitConverter.rhConvert(null, t.getVal2()));
					preVal2 = t.getVal2();
					preVal2Time = t.getTime();
				}
				t.setVal2(bak);
			}
		} else if (plotData.getDownloadLog().getDeviceType() == 3) {
			String unitTem1 = UnitConverter.temperatureUnit(plotData
					.getDownloadLog().getDegUnit());
			String unitPre = UnitConverter.pressureUnit(plotData
					.getDownloadLog().getPressureUnit());
			
			// The pressure axis comes from val3 converted to the log's pressure unit and is
			// widened by the val3 alarm limits.
			double tem3MinVal = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),
					plotData.getMinVal3());
			double tem3MaxVal = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),
					plotData.getMaxVal3());
			
			if (downloadLog.getVal3AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal3lo() < plotData
						.getMinVal3()) {
					tem3MinVal = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),
							plotData.getDownloadLog().getVal3lo());
				}

				if (plotData.getDownloadLog().getVal3hi() > plotData
						.getMaxVal3()) {
					tem3MaxVal = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),
							plotData.getDownloadLog().getVal3hi());
				}
			}
			
			double space = (tem3MaxVal - tem3MinVal) * apaceRate;
			tem3MinVal -= space;
			tem3MaxVal += space;
			Log.d(TAG, "drawChart   vals1   max[" + tem3MaxVal + "]   min[" + tem3MinVal + "]");
			util.addYaxis(color3, tem3MinVal, tem3MaxVal, unitPre);

			double val2MinVal = UnitConverter.rhConvert(null, plotData.getMinVal2());
			double val2MaxVal = UnitConverter.rhConvert(null, plotData.getMaxVal2());
			if (downloadLog.getVal2AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal2lo() < plotData
						.getMinVal2()) {
					val2MinVal = UnitConverter.rhConvert(null,
							plotData.getDownloadLog().getVal2lo());
				}

				if (plotData.getDownloadLog().getVal2hi() > plotData
						.getMaxVal2()) {
					val2MaxVal = UnitConverter.rhConvert(null,
							plotData.getDownloadLog().getVal2hi());
				}
			}

			space = (val2MaxVal - val2MinVal) * apaceRate;
			val2MinVal -= space;
			val2MaxVal += space;
			Log.d(TAG, "drawChart   vals2   max[" + val2MaxVal + "]   min[" + val2MinVal + "]");
			util.addYaxis(color2, val2MinVal, val2MaxVal, "RH");
			
			// Writes 0 into the val1 alarm flag of the DownloadLog held by plotData. For this
			// device type the temperature axis then ignores the val1 limits and no val1 dash lines
			// are drawn, and any later reader of this DownloadLog sees the flag cleared.
			downloadLog.setVal1AlarmEnable(0);
			double tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMinVal1());
			double tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
					plotData.getMaxVal1());
			if (downloadLog.getVal1AlarmEnable() == 1) {
				if (plotData.getDownloadLog().getVal1lo() < plotData
						.getMinVal1()) {
					tem1MinVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1lo());
				}

				if (plotData.getDownloadLog().getVal1hi() > plotData
						.getMaxVal1()) {
					tem1MaxVal = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),
							plotData.getDownloadLog().getVal1hi());
				}
			}

			space = (tem1MaxVal - tem1MinVal) * apaceRate;
			tem1MinVal -= space;
			tem1MaxVal += space;
			Log.d(TAG, "drawChart   vals3   max[" + tem1MaxVal + "]   min[" + tem1MinVal + "]");
			// The third axis gets index 2, an even index, so it sits at x 45 and pushes the plot's
			// left edge to 90.
			util.addYaxis(color1, tem1MinVal, tem1MaxVal, unitTem1);

			util.drawChartBasic();

			paint.setStrokeWidth(chartLineWidth);
			if (downloadLog.getVal1AlarmEnable() == 1) {
				util.drawDashLineByValue(2, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1lo()));
				util.drawDashLineByValue(2, UnitConverter.temperatureConvert(
						downloadLog.getDegUnit(), downloadLog.getVal1hi()));
			}
			if (downloadLog.getVal2AlarmEnable() == 1) {
				util.drawDashLineByValue(1, UnitConverter.rhConvert(null,
						downloadLog.getVal2lo()));
				util.drawDashLineByValue(1, UnitConverter.rhConvert(null,
						downloadLog.getVal2hi()));
			}
			// val3 limits are drawn on axis 0, the pressure axis.
			if (downloadLog.getVal3AlarmEnable() == 1) {
				util.drawDashLineByValue(0, UnitConverter.pressureConvert(
						plotData.getDownloadLog().getPressureUnit(), downloadLog.getVal3lo()));
				util.drawDashLineByValue(0, UnitConverter.pressureConvert(
						plotData.getDownloadLog().getPressureUnit(), downloadLog.getVal3hi()));
			}
			short preVal1 = plotPoins.get(0).getVal1();
			Date preVal1Time = plotPoins.get(0).getTime();
			short preVal2 = plotPoins.get(0).getVal2();
			Date preVal2Time = plotPoins.get(0).getTime();
			short preVal3 = plotPoins.get(0).getVal3();
			Date preVal3Time = plotPoins.get(0).getTime();

			if (preVal1 >= 32767 - 100) {
				int errVal = 32767 - preVal1;
				if (errVal == 2) {
					preVal1 = -220;
				} else if (errVal == 3) {
					preVal1 = 1580;
				} else {
					preVal1 = 1580;
				}
			}
			if (preVal2 >= 32767 - 100) {
				int errVal = 32767 - preVal2;
				if (errVal == 2) {
					preVal2 = 0;
				} else if (errVal == 3) {
					preVal2 = 1000;
				} else {
					preVal2 = 1000;
				}
			}
			// For val3, code 2 becomes 3000 and any other code becomes 11000.
			if (preVal3 >= 32767 - 100) {
				int errVal = 32767 - preVal3;
				if (errVal == 2) {
					preVal3 = 3000;
				} else if (errVal == 3) {
					preVal3 = 11000;
				} else {
					preVal3 = 11000;
				}
			}
			// Per point, val1 is drawn on axis 2, val2 on axis 1 and val3 on axis 0, each with its
			// own previous value and its own restore.
			for (int i = 1; i < plotPoins.size(); i++) {
				PlotPoint t = plotPoins.get(i);
				short bak = t.getVal1();
				if (t.getVal1() >= 32767 - 100) {
					if (32767 - t.getVal1() == 2) {
						t.setVal1((short) -220);
					} else if (32767 - t.getVal1() == 3) {
						t.setVal1((short) 1580);
					} else {
						t.setVal1((short) 1580);
					}
				}
				if (preVal1 >= 32767 - 100) {
					preVal1 = t.getVal1();
					preVal1Time = t.getTime();
				} else if (t.getVal1() < 32767 - 100) {
					util.drawLineByValue(2, preVal1Time.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), preVal1), t.getTime()
							.getTime(), UnitConverter.temperatureConvert(
							downloadLog.getDegUnit(), t.getVal1()));
					preVal1 = t.getVal1();
					preVal1Time = t.getTime();
				}
				t.setVal1(bak);

				bak = t.getVal2();
				if (t.getVal2() >= 32767 - 100) {
					if (32767 - t.getVal2() == 2) {
						t.setVal2((short) 0);
					} else if (32767 - t.getVal2() == 3) {
						t.setVal2((short) 1000);
					} else {
						t.setVal2((short) 1000);
					}
				}
				if (preVal2 >= 32767 - 100) {
					preVal2 = t.getVal2();
					preVal2Time = t.getTime();
				} else if (t.getVal2() < 32767 - 100) {
					util.drawLineByValue(1, preVal2Time.getTime(), UnitConverter
							.rhConvert(null, preVal2), t.getTime().getTime(),
							UnitConverter.rhConvert(null, t.getVal2()));
					preVal2 = t.getVal2();
					preVal2Time = t.getTime();
				}
				t.setVal2(bak);

				bak = t.getVal3();
				if (t.getVal3() >= 32767 - 100) {
					if (32767 - t.getVal3() == 2) {
						t.setVal3((short) 3000);
					} else if (32767 - t.getVal3() == 3) {
						t.setVal3((short) 11000);
					} else {
						t.setVal3((short) 11000);
					}
				}
				if (preVal3 >= 32767 - 100) {
					preVal3 = t.getVal3();
					preVal3Time = t.getTime();
				} else if (t.getVal3() < 32767 - 100) {
					util.drawLineByValue(0, preVal3Time.getTime(), UnitConverter.pressureConvert(
							plotData.getDownloadLog().getPressureUnit(), preVal3), t.getTime()
							.getTime(), UnitConverter.pressureConvert(
							plotData.getDownloadLog().getPressureUnit(), t.getVal3()));
					preVal3 = t.getVal3();
					preVal3Time = t.getTime();
				}
				t.setVal3(bak);
			}
		}

		// The bitmap holds everything drawn through util's canvas.
		return bitmap;
	}

	/**
	 * One Y axis: its value range, colour, label and tick format, plus a horizontal slot worked
	 * out once from its index and the bitmap width.
	 */
	static class Y_AxisData {
		int					index;															// 从0到正无穷。为0表示第一个Y_Axis（最左边的第一个）
		int					color;															// 该点轴与坐标系内虚线等的渲染色
		int					basicChartY_Start;												// 坐标系原点(start，小的值)的Y坐标
		int					basicChartY_End;												// 坐标系原点(end，大的值)的Y坐标
		double				max;															// 最大值
		double				min;															// 最小值
		String				label;															// 轴的标签
		DecimalFormat		df;																// 格式化小数用
		int					basicX	= 0;													// 轴的X坐标
		int					lineV, lineV2, textBasicX;										// 用于计算的内部变量
		/**
		 * Shared by every axis; the constructor points df at one of them according to the range.
		 */
		final static DecimalFormat	df1	= new DecimalFormat("0.00");						// 格式化小数用
		final static DecimalFormat	df2	= new DecimalFormat("0.0");							// 格式化小数用
		final static DecimalFormat	df3	= new DecimalFormat("0");							// 格式化小数用

		/**
		 * w is the bitmap width, needed to place odd-indexed axes counting in from the right edge.
		 */
		public Y_AxisData(int index, int color, int basicChartY_Start,
				int basicChartY_End, double min, double max, String label,
				int w) {
			super();
			this.index = index;
			this.color = color;
			this.basicChartY_Start = basicChartY_Start;
			this.basicChartY_End = basicChartY_End;
			this.min = min;
			this.max = max;
			this.label = label;
			// Tick decimals follow the range: under 10 gives two places, under 100 gives one, and
			// otherwise none. For example, a range of 11 prints ticks with one decimal.
			double amp = max - min;
			if (amp < 10) {
				df = df1;
			} else if (amp < 100) {
				df = df2;
			} else {
				df = df3;
			}

			// even indexes stack from the left edge, odd ones from the right edge
			int m = index % 2;
			// With w 850, index 0 gives x 0, index 2 gives 45, index 1 gives 805 and index 3 gives
			// 760.
			if (m == 0) {
				basicX = (index / 2) * yAxisWidth;
			} else {
				basicX = w - ((index + 1) / 2) * yAxisWidth;
			}
			lineV = basicX + yAxisWidth - 5;
			lineV2 = lineV - 10;
			if (m == 1) {
				lineV = basicX + 5;
				lineV2 = lineV + 10;
			}

			// Tick labels start 5 pixels inside the slot's left edge, whichever side the axis is
			// on.
			textBasicX = basicX + 5;
		}

		/**
		 * Linear map from value to height above the bitmap bottom: min lands on basicChartY_Start
		 * and max on basicChartY_End. At the default height, with min 0 and max 100, the value 50
		 * gives 50 × 340 / 100 + 40 = 210. Values outside the range land outside the plot.
		 */
		public int getYByVal(double val) {// 获取该值对应的Y坐标值
			return (int) ((val - min) * (basicChartY_End - basicChartY_Start)
					/ (max - min) + basicChartY_Start);
		}

	}

	/**
	 * Owns the canvas over the bitmap, the shared paint, the axis list and the plot rectangle.
	 * Axes register through addYaxis, and drawChartBasic then fixes the horizontal bounds and
	 * draws the frame and labels. The value-based line methods place lines correctly only after
	 * that, since basicChartX_Start and basicChartX_End stay 0 until then.
	 */
	static class DrawChartUtil {
		/**
		 * A position in this list is the axis index that every drawing call passes.
		 */
		List<Y_AxisData>	yAxisDataList	= new ArrayList<Y_AxisData>();
		Bitmap				bitmap;
		Canvas				canvas;
		Paint				paint;
		int					basicChartX_Start;
		int					basicChartX_End;
		int					basicChartY_Start;												// 坐标系原点(start，小的值)的Y坐标
		int					basicChartY_End;												// 坐标系原点(end，大的值)的Y坐标
		int					h, w;
		double				minX, maxX;
		I_X_AxisFormate		xAxisFormate;													// X轴数字格式化用

		/**
		 * The vertical plot bounds are set here from the height; the horizontal ones must wait
		 * until the axes are known.
		 */
		public DrawChartUtil(Bitmap bitmap, Paint paint, double minX,
				double maxX) {
			super();
			this.bitmap = bitmap;
			this.paint = paint;
			this.minX = minX;
			this.maxX = maxX;

			// The plot bottom is 40 pixels above the bitmap bottom and the top is 25 below the
			// bitmap top, giving 40 and 380 for a height of 405.
			basicChartY_Start = xAxisHigh;
			canvas = new Canvas(bitmap);
			h = bitmap.getHeight();
			w = bitmap.getWidth();
			basicChartY_End = h - yAxisLabelHigh;

			// Installs the numeric default formatter; drawChart replaces it with the date
			// formatter right after construction.
			setxAxisFormate(null);
		}

		/**
		 * null picks a DecimalFormat by the X range, using the same thresholds as the Y axes:
		 * under 10 gives two decimals, under 100 one, and otherwise none.
		 */
		public void setxAxisFormate(I_X_AxisFormate xAxisFormate) {
			this.xAxisFormate = xAxisFormate;
			if (this.xAxisFormate == null) {// 没指定X轴格式化方法，使用默认的方法
				double amp = maxX - minX;
				if (amp < 10) {
					this.xAxisFormate = new I_X_AxisFormate() {
						final DecimalFormat	df	= new DecimalFormat("0.00");

						public String toLabel(double x) {
							return df.format(x);
						}
					};
				} else if (amp < 100) {
					this.xAxisFormate = new I_X_AxisFormate() {
						final DecimalFormat	df	= new DecimalFormat("0.0");

						public String toLabel(double x) {
							return df.format(x);
						}
					};
				} else {
					this.xAxisFormate = new I_X_AxisFormate() {
						final DecimalFormat	df	= new DecimalFormat("0");

						public String toLabel(double x) {
							return df.format(x);
						}
					};
				}
			}
		}

		/**
		 * Convenience constructor that uses a fresh default Paint.
		 */
		public DrawChartUtil(Bitmap bitmap, double minX, double maxX) {
			this(bitmap, new Paint(), minX, maxX);
		}

		public Paint getPaint() {
			return paint;
		}

		// y coordinates are measured from the bottom of the bitmap
		public void drawLine(int v1, int v2, int v3, int v4) {
			// With h 405, a y of 40 lands on canvas row 365.
			canvas.drawLine(v1, h - v2, v3, h - v4, paint);
		}

		/**
		 * Draws a horizontal dashed line across the plot at value yV on the given axis, in that
		 * axis's colour; an index with no axis makes the list lookup throw.
		 */
		public void drawDashLineByValue(int index, double yV) {
			Log.d(TAG, "drawDashLineByValue   [" + index + "] [" + yV + "]");
			Y_AxisData y_AxisData = yAxisDataList.get(index);
			// A separate Paint keeps the dash effect and anti-aliasing off the shared paint that
			// draws the data lines.
			Paint paint = new Paint();// 实例化画笔
			paint.setAntiAlias(true);// 抗锯齿
			paint.setDither(true);// 防抖动
			paint.setColor(y_AxisData.color);	// 颜色
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
			paint.setStrokeWidth(1);
			canvas.drawLine(basicChartX_Start, h - y_AxisData.getYByVal(yV), basicChartX_End,
					h - y_AxisData.getYByVal(yV), paint);
		}

		/**
		 * Linear map from an X value (milliseconds in drawChart) to a pixel column between the
		 * plot edges; a time halfway between minX and maxX lands midway between them. If minX
		 * equals maxX, a point at that time gives NaN, and the int cast turns it into 0.
		 */
		int getXByVal(double v) {
			return (int) ((v - minX) / (maxX - minX) * (basicChartX_End - basicChartX_Start) + basicChartX_Start);
		}

		/**
		 * Sets the shared paint to the axis colour, then converts both ends: X on the common time
		 * scale and Y on the chosen axis.
		 */
		public void drawLineByValue(int index, double xV1, double yV1,
				double xV2, double yV2) {
			Y_AxisData y_AxisData = yAxisDataList.get(index);
			paint.setColor(y_AxisData.color);
			drawLine(getXByVal(xV1), y_AxisData.getYByVal(yV1), getXByVal(xV2), y_AxisData.getYByVal(yV2));
		}

		/**
		 * Lowers the baseline by half the text size so the text's middle sits near height v2; with
		 * size 12 and v2 30, the baseline is 24 pixels above the bottom.
		 */
		public void drawText(String text, int v1, int v2) {
			v2 = v2 - (int) (paint.getTextSize() / 2);
			canvas.drawText(text, v1, h - v2, paint);
		}

		/**
		 * Draws each newline-separated part of a label, the first centred near 30 pixels above the
		 * bottom and each next one a text size lower, so the date row sits above the time row,
		 * below the plot.
		 */
		public void drawXLabelText(String text, int v1) {
			String[] ss = text.split("\n");
			int v2 = 30;
			for (String string : ss) {
				drawText(string, v1, v2);
				v2 -= paint.getTextSize();
			}
		}

		/**
		 * Draws each axis's ticks and unit label, then works out the horizontal plot bounds from
		 * the axis count and draws the frame and the two X end labels.
		 */
		public void drawChartBasic() {
			for (int i = 0; i < yAxisDataList.size(); i++) {// Y_Axis
				Y_AxisData y_AxisData = yAxisDataList.get(i);
				paint.setColor(y_AxisData.color);
				paint.setTextAlign(Paint.Align.LEFT);
				for (int j = 0; j <= 4; j++) {// 刻度
					// Five ticks at 0, 1/4, 2/4, 3/4 and 4/4 of the range; for 19.5 to 30.5 they
					// fall at 19.5, 22.25, 25, 27.75 and 30.5 before formatting.
					double val = 1.0 * j / 4 * (y_AxisData.max - y_AxisData.min) + y_AxisData.min;
					int y = y_AxisData.getYByVal(val);
					drawText(y_AxisData.df.format(val), y_AxisData.textBasicX, y + 3);
				}
				paint.setTextAlign(Paint.Align.CENTER);
				// The unit label is centred 22 pixels into the axis slot, one text size plus 5
				// pixels above the plot top, inside the band kept free there.
				drawText(y_AxisData.label, y_AxisData.basicX + 22, (int) (y_AxisData.basicChartY_End + paint.getTextSize() + 5));
				paint.setTextAlign(Paint.Align.LEFT);
			}

			// x轴
			int yAxisSize = yAxisDataList.size();
			// The left edge skips one slot per even-indexed axis and the right edge one per
			// odd-indexed axis: one axis gives 45 and w, two give 45 and w − 45, and three give 90
			// and w − 45.
			basicChartX_Start = ((yAxisSize + 1) / 2) * yAxisWidth;
			basicChartX_End = w - (yAxisSize / 2) * yAxisWidth;
			// With a single axis nothing sits on the right, so the plot stops 20 pixels short of
			// the edge instead of at w.
			if (yAxisSize == 1) {
				basicChartX_End = w - 20;
			}

			// 画坐标系
			paint.setColor(Color.parseColor("#000000"));
			drawLine(basicChartX_Start - 1, basicChartY_Start, basicChartX_Start - 1, basicChartY_End);
			drawLine(basicChartX_End, basicChartY_Start, basicChartX_End, basicChartY_End);
			drawLine(basicChartX_Start, basicChartY_Start, basicChartX_End, basicChartY_Start);
			drawLine(basicChartX_Start, basicChartY_End, basicChartX_End, basicChartY_End);
			
			Log.d(TAG, "drawChartBasic   basicChartY_End[" + basicChartY_End + "]   basicChartY_Start[" + basicChartY_Start + "]");
			
			// Only the first and last X values get labels, centred under the left and right frame
			// edges.
			paint.setTextAlign(Paint.Align.CENTER);
			drawXLabelText(xAxisFormate.toLabel(minX), basicChartX_Start);
			drawXLabelText(xAxisFormate.toLabel(maxX), basicChartX_End);
			paint.setTextAlign(Paint.Align.LEFT);							
		}

		/**
		 * The new axis's index is the count so far, which decides its side and slot, so the order
		 * of calls fixes both the placement and the index that later drawing calls must pass.
		 */
		public void addYaxis(int color, double min, double max, String label) {
			// A range under 0.4 is widened by 0.2 on each side, so a flat series at 25 becomes
			// 24.8 to 25.2 and getYByVal's divisor stays non-zero.
			if(max - min < 0.4) {
				min = min - 0.2;
				max = max + 0.2;
			}
			int index = yAxisDataList.size();
			Y_AxisData y_AxisData = new Y_AxisData(index, color,
					basicChartY_Start, basicChartY_End, min, max, label, w);
			yAxisDataList.add(y_AxisData);
		}
	}

	/**
	 * Turns an X value into label text; drawXLabelText splits the result at newlines into rows.
	 */
	interface I_X_AxisFormate {
		String toLabel(double x);
	}

	// reduces the list to newNum points by averaging the valid values of each bucket
	static List<PlotPoint> plotPoins(List<PlotPoint> plotPoins, int newNum){		
		// Splits the list into newNum consecutive buckets, each ending at size × (i + 1) / newNum
		// rounded down, and averages each channel separately over readings below 32667, skipping
		// codes. With 1200 points the buckets end at 2, 4, 7, 9, 12 and so on, so they hold 2 or 3
		// points, and the last ends at 1200.
		List<PlotPoint> plotPoins2 = new ArrayList<PlotPoint>();
		int startIndex = 0;
		for(int i = 0; i < newNum; i++) {
			int endIndex = (int) (1.0 * plotPoins.size() * ((double)(i + 1) / newNum));
			int total1 = 0;
			int times1 = 0;
			int total2 = 0;
			int times2 = 0;
			int total3 = 0;
			int times3 = 0;
			for(int j = startIndex; j < endIndex; j++) {
				PlotPoint plotPoint = plotPoins.get(j);
				if(plotPoint.getVal1() < 32767 - 100) {
					total1 += plotPoint.getVal1();
					times1++;
				}
				if(plotPoint.getVal2() < 32767 - 100) {
					total2 += plotPoint.getVal2();
					times2++;
				}
				if(plotPoint.getVal3() < 32767 - 100) {
					total3 += plotPoint.getVal3();
					times3++;
				}				
			}
			// Each averaged point takes the time of its bucket's last original point. A channel
			// with no valid reading in the bucket gets 1. Averages use integer division, so 21 and
			// 22 give 21, and since they stay below 32667 the thinned list holds no codes.
			Date date = plotPoins.get(endIndex - 1).getTime();
			PlotPoint plotPoint2 = new PlotPoint();
			plotPoint2.setTime(date);
			plotPoint2.setVal1((short) (times1 == 0 ? 1 : total1 / times1));
			plotPoint2.setVal2((short) (times2 == 0 ? 1 : total2 / times2));
			plotPoint2.setVal3((short) (times3 == 0 ? 1 : total3 / times3));
			plotPoins2.add(plotPoint2);
			startIndex = endIndex;
		}
		return plotPoins2;
	}
	
	
}
