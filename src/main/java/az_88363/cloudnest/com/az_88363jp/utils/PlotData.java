/*
 * Describes one chart of up to three series: each series has a title, unit and min/max bounds,
 * plus the list of points and the DownloadLog they come from. setDownloadLog reads the log's
 * device type and passes it to setMeterType, which fills the titles, units and axis count for that
 * type.
 */
package az_88363.cloudnest.com.az_88363jp.utils;

import az_88363.cloudnest.com.az_88363jp.utils.db.DownloadLog;

import java.util.List;

public class PlotData {
	String title1;
	String title2;
	String title3;
	
	String unit1;
	String unit2;
	String unit3;
	
	/**
	 * Each PlotPoint's val1..val3 line up with series 1..3 here.
	 */
	List<PlotPoint> plotPoins;
	int		axisNum;

	/**
	 * Bounds are shorts, the same type as the point values they frame.
	 */
	short minVal1;
	short minVal2;
	short minVal3;

	short maxVal1;
	short maxVal2;
	short maxVal3;
	
	DownloadLog downloadLog;
	public String getTitle1() {
		return title1;
	}
	public void setTitle1(String title1) {
		this.title1 = title1;
	}
	public String getTitle2() {
		return title2;
	}
	public void setTitle2(String title2) {
		this.title2 = title2;
	}
	public String getTitle3() {
		return title3;
	}
	public void setTitle3(String title3) {
		this.title3 = title3;
	}
	public String getUnit1() {
		return unit1;
	}
	public void setUnit1(String unit1) {
		this.unit1 = unit1;
	}
	public String getUnit2() {
		return unit2;
	}
	public void setUnit2(String unit2) {
		this.unit2 = unit2;
	}
	public String getUnit3() {
		return unit3;
	}
	public void setUnit3(String unit3) {
		this.unit3 = unit3;
	}
	
	public List<PlotPoint> getPlotPoins() {
		return plotPoins;
	}
	public void setPlotPoins(List<PlotPoint> plotPoins) {
		this.plotPoins = plotPoins;
	}
	public int getAxisNum() {
		return axisNum;
	}
	public void setAxisNum(int axisNum) {
		this.axisNum = axisNum;
	}
	public short getMinVal1() {
		return minVal1;
	}
	public void setMinVal1(short minVal1) {
		this.minVal1 = minVal1;
	}
	public short getMinVal2() {
		return minVal2;
	}
	public void setMinVal2(short minVal2) {
		this.minVal2 = minVal2;
	}
	public short getMinVal3() {
		return minVal3;
	}
	public void setMinVal3(short minVal3) {
		this.minVal3 = minVal3;
	}
	public short getMaxVal1() {
		return maxVal1;
	}
	public void setMaxVal1(short maxVal1) {
		this.maxVal1 = maxVal1;
	}
	public short getMaxVal2() {
		return maxVal2;
	}
	public void setMaxVal2(short maxVal2) {
		this.maxVal2 = maxVal2;
	}
	public short getMaxVal3() {
		return maxVal3;
	}
	public void setMaxVal3(short maxVal3) {
		this.maxVal3 = maxVal3;
	}
	public DownloadLog getDownloadLog() {
		return downloadLog;
	}
	public void setDownloadLog(DownloadLog downloadLog) {
		this.downloadLog = downloadLog;
        // downloadLog must be non-null, or getDeviceType throws a NullPointerException. The call
        // also overwrites any titles, units and axis count set before it.
        this.setMeterType(downloadLog.getDeviceType());

	}
    /**
     * Type 0 gives one temperature series, 1 gives two temperatures, 2 gives temperature and RH in
     * %, and 3 adds P in hpa. axisNum equals the number of series set. Other values change
     * nothing. Fields a type doesn't set keep their old values: calling with 0 after 3 leaves
     * title2 and title3 filled while axisNum drops to 1.
     */
    public void setMeterType(int meterType){
        //タイトルの設定
        if (meterType==0) {
            this.setTitle1("T1");
            this.setUnit1("F");
            this.setAxisNum(1);

        } else if (meterType==1) {
            this.setTitle1("T1");
            this.setUnit1("F");
            this.setTitle2("T2");
            this.setUnit2("F");
            this.setAxisNum(2);

        } else if (meterType==2) {
            this.setTitle1("T1");
            this.setUnit1("F");
            this.setTitle2("RH");
            this.setUnit2("%");
            this.setAxisNum(2);

        } else if (meterType==3) {
            this.setTitle1("T1");
            this.setUnit1("F");
            this.setTitle2("RH");
            this.setUnit2("%");
            this.setTitle3("P");
            this.setUnit3("hpa");
            this.setAxisNum(3);

        }
    }
}
