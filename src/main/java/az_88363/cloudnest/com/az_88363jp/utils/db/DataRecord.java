/*
 * One logged sample from a download: the owning log id, a time and three short channel values.
 */
package az_88363.cloudnest.com.az_88363jp.utils.db;

import java.util.Date;

public class DataRecord {
	long logid;
	Date time;
	short val1;
	short val2;
	short val3;
	
	public short getVal1() {
		return val1;
	}

	public short getVal2() {
		return val2;
	}

	public short getVal3() {
		return val3;
	}

	/**
	 * n is a zero-based channel index: 0 sets val1, 1 sets val2, 2 sets val3. Any other index is
	 * ignored silently.
	 */
	public void setVal(int n, short val){
		if ( n == 0 ) {
			val1 = val;
		} else if ( n == 1 ) {
			val2 = val;	
		} else if ( n == 2 ) {
			val3 = val;
		}	
	}
	
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}

	public long getLogid() {
		return logid;
	}

	public void setLogid(long logid) {
		this.logid = logid;
	}
}
