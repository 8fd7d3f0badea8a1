package az_88363.cloudnest.com.az_88363jp.utils.db;

public class DownloadLog
{


    public DownloadLog()
    {
    }

    public long getLogid()
    {
        return logid;
    }

    public void setLogid(long logid)
    {
        this.logid = logid;
    }

    public String getDevsn()
    {
        return devsn;
    }

    public void setDevsn(String devsn)
    {
        this.devsn = devsn;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }

    public int getVal1hi()
    {
        return val1hi;
    }

    public void setVal1hi(int val1hi)
    {
        this.val1hi = val1hi;
    }

    public int getVal1lo()
    {
        return val1lo;
    }

    public void setVal1lo(int val1lo)
    {
        this.val1lo = val1lo;
    }

    public int getVal2hi()
    {
        return val2hi;
    }

    public void setVal2hi(int val2hi)
    {
        this.val2hi = val2hi;
    }

    public int getVal2lo()
    {
        return val2lo;
    }

    public void setVal2lo(int val2lo)
    {
        this.val2lo = val2lo;
    }

    public int getVal3hi()
    {
        return val3hi;
    }

    public void setVal3hi(int val3hi)
    {
        this.val3hi = val3hi;
    }

    public int getVal3lo()
    {
        return val3lo;
    }

    public void setVal3lo(int val3lo)
    {
        this.val3lo = val3lo;
    }

    public int getSamplerate()
    {
        return samplerate;
    }

    public void setSamplerate(int samplerate)
    {
        this.samplerate = samplerate;
    }

    public int getStartdelay()
    {
        return startdelay;
    }

    public void setStartdelay(int startdelay)
    {
        this.startdelay = startdelay;
    }

    public int getAlarmdelay()
    {
        return alarmdelay;
    }

    public void setAlarmdelay(int alarmdelay)
    {
        this.alarmdelay = alarmdelay;
    }

    public int getAlarmtype()
    {
        return alarmtype;
    }

    public void setAlarmtype(int alarmtype)
    {
        this.alarmtype = alarmtype;
    }

    public int getAlarm()
    {
        return alarm;
    }

    public void setAlarm(int alarm)
    {
        this.alarm = alarm;
    }
   

    public String getDevname()
    {
        return devname;
    }

    public void setDevname(String devname)
    {
        this.devname = devname;
    }

    
    public int getDegUnit() {
		return degUnit;
	}

	public void setDegUnit(int degUnit) {
		this.degUnit = degUnit;
	}
	public int getPressureUnit() {
		return pressureUnit;
	}

	public void setPressureUnit(int pressureUnit) {
		this.pressureUnit = pressureUnit;
	}
	
	public int getVal1AlarmEnable() {
		return val1AlarmEnable;
	}

	public void setVal1AlarmEnable(int val1AlarmEnable) {
		this.val1AlarmEnable = val1AlarmEnable;
	}


	public int getVal2AlarmEnable() {
		return val2AlarmEnable;
	}

	public void setVal2AlarmEnable(int val2AlarmEnable) {
		this.val2AlarmEnable = val2AlarmEnable;
	}


	public int getVal3AlarmEnable() {
		return val3AlarmEnable;
	}


	public void setVal3AlarmEnable(int val3AlarmEnable) {
		this.val3AlarmEnable = val3AlarmEnable;
	}
	
	


	public int getIsAlarmHi1() {
		return isAlarmHi1;
	}

	public void setIsAlarmHi1(int isAlarmHi1) {
		this.isAlarmHi1 = isAlarmHi1;
	}
	public int getIsAlarmLo1() {
		return isAlarmLo1;
	}

	public void setIsAlarmLo1(int isAlarmLo1) {
		this.isAlarmLo1 = isAlarmLo1;
	}
	public int getIsAlarmHi2() {
		return isAlarmHi2;
	}

	public void setIsAlarmHi2(int isAlarmHi2) {
		this.isAlarmHi2 = isAlarmHi2;
	}
	public int getIsAlarmLo2() {
		return isAlarmLo2;
	}

	public void setIsAlarmLo2(int isAlarmLo2) {
		this.isAlarmLo2 = isAlarmLo2;
	}
	public int getIsAlarmHi3() {
		return isAlarmHi3;
	}

	public void setIsAlarmHi3(int isAlarmHi3) {
		this.isAlarmHi3 = isAlarmHi3;
	}
	public int getIsAlarmLo3() {
		return isAlarmLo3;
	}

	public void setIsAlarmLo3(int isAlarmLo3) {
		this.isAlarmLo3 = isAlarmLo3;
	}
	
	

	public String getFwVer() {
		return fwVer;
	}
	
	public void setFwVer(String fwVer) {
		this.fwVer = fwVer;
	}

	/**
	 * Primary key of the session; readings in the record table carry the same value.
	 */
	long logid;
    String devsn;
    /**
     * 0 when inserted by addDownloadLog, and 1 after setLogReaded marks the device's sessions.
     */
    int status;
    /**
     * Read by listRecordsToPlot for types 0 to 3: 0 has one temperature channel, 1 has two
     * temperatures, 2 has temperature and RH, and 3 adds pressure.
     */
    int deviceType;
    int val1hi;
    int val1lo;
    int val2hi;
    int val2lo;
    int val3hi;
    int val3lo;
    int samplerate;
    int startdelay;
    int alarmdelay;
    int alarmtype;
    int alarm;
    String devname;
    /**
     * degUnit and pressureUnit are the unit codes passed to UnitConverter for temperature and
     * pressure output; both are 0 by default.
     */
    int degUnit;
    int pressureUnit;
    int val1AlarmEnable;
    int val2AlarmEnable;
    int val3AlarmEnable;
    
    /**
     * Read from the isAlarmHi1 to isAlarmLo3 columns in that order; addDownloadLog writes them
     * from its valNisAlarmHi and valNisAlarmLo parameters.
     */
    int isAlarmHi1;
    int isAlarmLo1;
    int isAlarmHi2;
    int isAlarmLo2;
    int isAlarmHi3;
    int isAlarmLo3;
    /**
     * Read with getString, so it is null when the stored column is NULL.
     */
    String fwVer;
}
