/*
 * One chart sample: a time and up to three series values. Each value starts at -1, so any series
 * left unset reads as -1.
 */
package az_88363.cloudnest.com.az_88363jp.utils;

import java.util.Date;

public class PlotPoint {

	Date   time;
	short  val1=-1;
	short  val2=-1;
	short  val3=-1;
	
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	
	public short getVal1() {
		return val1;
	}
	public void setVal1(short val1) {
		this.val1 = val1;
	}
	public short getVal2() {
		return val2;
	}
	public void setVal2(short val2) {
		this.val2 = val2;
	}
	public short getVal3() {
		return val3;
	}
	public void setVal3(short val3) {
		this.val3 = val3;
	}
	
}
