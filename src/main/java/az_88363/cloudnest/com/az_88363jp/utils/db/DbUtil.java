/*
 * Stores readings downloaded from devices in a local SQLite database and reads them back for lists
 * and charts. The downloadLog table holds one row per download session with its settings, and the
 * record table holds that session's readings, linked by logid. addDownloadLog creates the session
 * row and returns its logid, which the caller then passes to addRecords. Database work goes
 * through short-lived helpers: a method creates a DbUtil on the given Context, runs its statements
 * and closes it, and most public methods are synchronized on the class so their database work does
 * not interleave. listRecordsToPlot turns one session's readings into a string of series titles, a
 * JSON array of rows and the time-zone offset.
 */
package az_88363.cloudnest.com.az_88363jp.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import az_88363.cloudnest.com.az_88363jp.utils.PlotData;
import az_88363.cloudnest.com.az_88363jp.utils.PlotPoint;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * The helper instance only supplies the database file and schema; callers use the static methods
 * rather than holding an instance.
 */
public class DbUtil extends SQLiteOpenHelper
{

	private static final String DATABASE_NAME ="data.db";
	/**
	 * If this version is raised, onUpgrade runs, and it currently leaves the existing tables
	 * unchanged.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Number of points listRecordsToPlot reduces a session to when resize is set and the session
	 * has more readings than this.
	 */
	final static int maxRecords = 50;
	/**
	 * Count of rows inserted so far by the running addRecords call; volatile so that
	 * getNowSaveRecords, which is not synchronized, can read progress from another thread.
	 */
	static volatile int nowSaveRecords = 0;
	
    public DbUtil(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file is first created. record.logid refers to downloadLog.logid
     * by value only: no foreign key is declared, so delDownloadLog removes both sides itself.
     * record.time holds epoch milliseconds written by addRecords, so range queries compare
     * numbers.
     */
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("create table record (recordid INTEGER PRIMARY KEY AUTOINCREMENT ,logid INTEGER  ,devsn VARCHAR(20) ,val1  INTEGER ,val2  INTEGER ,val3  INTEGER ,time DATETIME );\n");
        db.execSQL("create table downloadLog (logid INTEGER PRIMARY KEY AUTOINCREMENT ,devsn VARCHAR(20)  ,status INTEGER  ,devicetype int ,val1alarm  INTEGER ,val1hi  INTEGER ,val1lo  INTEGER ,val2alarm  INTEGER ,val2hi  INTEGER ,val2lo  INTEGER ,val3alarm  INTEGER ,val3hi  INTEGER ,val3lo  INTEGER ,samplerate  INTEGER ,startdelay  INTEGER ,alarmdelay  INTEGER ,alarmtype  INTEGER ,alarm  INTEGER, devname TEXT, degunit  INTEGER ,pressureunit  INTEGER, isAlarmHi1  INTEGER, isAlarmLo1  INTEGER, isAlarmHi2  INTEGER, isAlarmLo2  INTEGER, isAlarmHi3  INTEGER, isAlarmLo3  INTEGER, fwVer  TEXT );\n");
        
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Reads through the helper's readable database; the caller must close the returned cursor and
     * then the helper.
     */
    private Cursor query(String sql, String params[])
    {
        return getReadableDatabase().rawQuery(sql, params);
    }

    /**
     * Runs a statement with bound parameters on the writable database; it returns nothing, so
     * inserts read back their ids with a separate query.
     */
    private void executeSQL(String sql, Object params[])
    {
        getWritableDatabase().execSQL(sql, params);
    }
    
    /**
     * Not synchronized, so it can be polled while addRecords holds the class lock.
     */
    public static int getNowSaveRecords(){
    	return nowSaveRecords;
    }
    

    /**
     * Inserts each reading as its own statement under the given logid, with no enclosing
     * transaction, so a failure part way leaves the earlier rows stored. The time is stored as
     * epoch milliseconds from getTime().
     */
    public synchronized static void addRecords(long logid,String devsn, List<DataRecord> records, Context context){
    	// Reset before the loop so that the count covers only this call.
    	nowSaveRecords = 0;
    	DbUtil dbUtil = new DbUtil(context);
    	Iterator<DataRecord> itr = records.iterator();
    	while(itr.hasNext()){
    		DataRecord record = itr.next();
    		dbUtil.executeSQL("INSERT INTO record(logid,devsn, val1, val2, val3, time) VALUES(?,?,?,?,?,?)", new Object[]{
        				Long.valueOf(logid), devsn, record.getVal1(), record.getVal2(), record.getVal3(),record.getTime().getTime()
            			});
    		// Incremented after each insert returns, e.g. 3 readings leave 3 here.
    		nowSaveRecords+=1;
    	}
    	dbUtil.close();
    }
    
    /**
     * Expects the columns val1, val2, val3 and time in that order, as selected by
     * listRecords(Context, long); values are read as shorts and time as epoch milliseconds.
     */
    static DataRecord toDataRecord(Cursor cursor){
    	DataRecord record = new DataRecord();
    	record.setVal(0, cursor.getShort(0));
    	record.setVal(1, cursor.getShort(1));
    	record.setVal(2, cursor.getShort(2));
    	record.setTime(new Date(cursor.getLong(3)));
    	return record;
    }
    
    /**
     * Same as toDataRecord, plus logid in column 4, matching the date-range query.
     */
    static DataRecord toDataRecord2(Cursor cursor){
    	DataRecord record = new DataRecord();
    	record.setVal(0, cursor.getShort(0));
    	record.setVal(1, cursor.getShort(1));
    	record.setVal(2, cursor.getShort(2));
    	record.setTime(new Date(cursor.getLong(3)));
    	record.setLogid(cursor.getLong(4));
    	return record;
    }
    
    /**
     * Same column order as toDataRecord, building a chart point instead of a record.
     */
    static PlotPoint toPlotPoint(Cursor cursor){
    	PlotPoint point = new PlotPoint();
    	point.setVal1(cursor.getShort(0));
    	point.setVal2(cursor.getShort(1));
    	point.setVal3(cursor.getShort(2));
    	point.setTime(new Date(cursor.getLong(3)));
    	return point;
    }
    
    /**
     * Returns a device's readings in an inclusive time range, oldest first; a null end means now.
     */
    public synchronized static  List<DataRecord> listRecords(Context context,String devsn, Date start, Date end){
    	Date start2;
    	Date end2;
    	if(start==null){
    		// A null start means from 2000-01-01 on (the year counts from 1900, the month from 0).
    		start2 = new Date(2000 - 1900, 0, 1);
    	}else{
    		start2=start;
    	}
    	if(end==null){
    		end2 = new Date();
    	}else{
    		end2=end;
    	}
    	List<DataRecord> result = new ArrayList<DataRecord>();
    	DbUtil dbUtil = new DbUtil(context);
    	// devsn is bound as a parameter, while the bounds are millisecond numbers written into the
    	// SQL, matching how addRecords stores time.
    	Cursor cursor = dbUtil.query("SELECT  val1, val2, val3, time, logid FROM record WHERE devsn=? AND time>=" + start2.getTime() + " AND time<=" + end2.getTime() + " ORDER  BY time ASC", new String[]{String.valueOf(devsn)});
    	// On an empty result moveToFirst fails and isAfterLast is already true, so the loop does
    	// not run and an empty list is returned.
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		DataRecord r = toDataRecord2(cursor);
    		result.add(r);
    		cursor.moveToNext();
    	}
        cursor.close();
    	dbUtil.close();
        return result;
    }
    
    
    /**
     * Returns every reading of one session, oldest first; logid is not set on these records.
     */
    public synchronized static  List<DataRecord> listRecords(Context context,long logid){
    	List<DataRecord> result = new ArrayList<DataRecord>();
    	DbUtil dbUtil = new DbUtil(context);
    	Cursor cursor = dbUtil.query("SELECT  val1, val2, val3, time FROM record WHERE logid=" + logid + " ORDER BY time ASC", new String[0]);
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		DataRecord r = toDataRecord(cursor);
    		result.add(r);
    		cursor.moveToNext();
    	}
        cursor.close();
    	dbUtil.close();
        return result;
    }
    
    /**
     * Loads one session's readings as chart points, together with a minimum and maximum for each
     * channel and the session's DownloadLog, which is null if no row exists.
     */
    public synchronized static  PlotData listRecordsToPlotData(Context context,long logid){
    	PlotData plotData = new PlotData();
    	
    	// Called before this method opens its own helper; the class lock is reentrant, so the
    	// nested synchronized call proceeds.
    	DownloadLog downloadLog = getDownloadLog(context, logid);
    	
    	List<PlotPoint> result = new ArrayList<PlotPoint>();
    	DbUtil dbUtil = new DbUtil(context);
    	Cursor cursor = dbUtil.query("SELECT  val1, val2, val3, time FROM record WHERE logid=" + logid + " ORDER BY time ASC", new String[0]);
    	cursor.moveToFirst();
    	// Each minimum starts at the largest short and each maximum at the smallest, so the first
    	// kept value replaces both; if a channel has no value below 32667, its min stays 32767 and
    	// its max -32768.
    	int min1=Short.MAX_VALUE;int max1=Short.MIN_VALUE;
    	int min2=Short.MAX_VALUE;int max2=Short.MIN_VALUE;
    	int min3=Short.MAX_VALUE;int max3=Short.MIN_VALUE;
    	while(!cursor.isAfterLast()){
    		PlotPoint p = toPlotPoint(cursor);
    		result.add(p);
    		// Values at 32667 or above are left out of the range, though the point is still added
    		// to the list.
    		if(p.getVal1()<32667){
        		if(min1>p.getVal1()){min1=p.getVal1();}
    			if(max1<p.getVal1()){max1=p.getVal1();}
    		}
    		if(p.getVal2()<32667){
    			if(min2>p.getVal2()){min2=p.getVal2();}
    			if(max2<p.getVal2()){max2=p.getVal2();}
    		}
    		if(p.getVal3()<32667){
    			if(min3>p.getVal3()){min3=p.getVal3();}
    			if(max3<p.getVal3()){max3=p.getVal3();}
    		}
    		cursor.moveToNext();
    	}
        cursor.close();
    	dbUtil.close();
    	
    	plotData.setPlotPoins(result);
    	plotData.setMinVal1((short)min1);
    	plotData.setMinVal2((short)min2);
    	plotData.setMinVal3((short)min3);
    	plotData.setMaxVal1((short)max1);
    	plotData.setMaxVal2((short)max2);
    	plotData.setMaxVal3((short)max3);
    	plotData.setDownloadLog(downloadLog);
        return plotData;
    }
    
    /**
     *
     * @param resize 压缩标志,同一组数据需要压缩到一个点
     */
    public static String listRecordsToPlot(long logid,boolean resize , Context context){
    	// The session's readings in time order; the resize step below indexes into this list by
    	// position.
    	List recordsList = listRecords(context, logid);
    	
    	JSONArray array = new JSONArray();
    	Date now = new Date();
    	// Units and device type come from the session row; deviceType decides how many values each
    	// JSON row holds.
    	DownloadLog downloadLog = getDownloadLog(context, logid);
    	if(downloadLog==null){
    		// No log row for this logid: plotted as a type 0 log in the default units.
    		downloadLog = new DownloadLog();
    	}
    	int deviceType = downloadLog.getDeviceType();
    	
    	Iterator itr;
    	
    	List<DataRecord> records = null;  
    	// Resizing applies only above maxRecords readings; with 50 or fewer, or with resize false,
    	// each reading becomes its own row.
    	if(recordsList.size()>maxRecords&&resize)
    	{
    		records = new ArrayList();
    		int offset = 0;
        	for(int i=1;i<=maxRecords;i++){
        		// Bucket i ends at size*i/50. For example, 120 readings give ends 2, 4, 7, ...,
        		// 120, so bucket 1 covers indexes 0-1 and bucket 3 covers indexes 4-6. Because
        		// size exceeds 50, each end lies at least one past the previous one, so no bucket
        		// is empty and offsetNow-1 is a valid index.
        		int offsetNow = (recordsList.size()*i)/maxRecords;
        		int val1SUM = 0;int val1num = 0;
        		int val2SUM = 0;int val2num = 0;
        		int val3SUM = 0;int val3num = 0;
        	
        	    // Consumes readings up to the bucket end; offset carries over, so buckets are
        	    // consecutive and each reading is used once.
        	    for(;offset<offsetNow;){
        	    	DataRecord d = (DataRecord) recordsList.get(offset);
        	    	if(d.getVal1()<32667)
        	    	{
        	    		val1SUM+=d.getVal1();
    	    			val1num+=1;
        	    	}
        	    	if(d.getVal2()<32667)
        	    	{
        	    		val2SUM+=d.getVal2();
    	    			val2num+=1;
        	    	}
        	    	if(d.getVal3()<32667)
        	    	{
        	    		val3SUM+=d.getVal3();
    	    			val3num+=1;
        	    	}
        	    	offset+=1;
        	     }
            	DataRecord dataRecord = new DataRecord();
            	// The bucket point takes the time of its last reading.
            	dataRecord.setTime(((DataRecord) recordsList.get(offsetNow-1)).getTime());
     	    	// Averaged by integer division over values below 32667 only, e.g. 10 and 15
     	    	// average to 12; a bucket with no such values gets 0.
     	    	dataRecord.setVal(0, (short)(val1num==0?0:val1SUM/val1num));
     	    	dataRecord.setVal(1, (short)(val2num==0?0:val2SUM/val2num));
    	    	dataRecord.setVal(2, (short)(val3num==0?0:val3SUM/val3num));
            	records.add(dataRecord);
            }
    	}
    	else
    	{
    		// Without resizing, the fetched records are used as they are and are changed in place
    		// by the replacements below.
    		records = recordsList;
    	}
    	
    	for(itr = records.iterator();itr.hasNext();){
    		DataRecord record = (DataRecord)itr.next();
    		JSONArray row = new JSONArray();
    		try{
	    		// Each row starts with the time in epoch milliseconds, followed by one value per
	    		// channel of the device type.
	    		row.put(record.getTime().getTime());
	    		// The first channel is present for every device type. A value of 32765
	    		// (Short.MAX_VALUE minus 2) becomes -220 and any other value at or above 32667
	    		// becomes 1580, so the check below then converts the replacement.
	    		if(record.getVal1()>=32667)
	        	{//修复上下溢出显示
	    	    	if(Short.MAX_VALUE-record.getVal1()==2){
	    	    		record.setVal(0, (short)(-220));
	    	    	}else if(Short.MAX_VALUE-record.getVal1()==3){
	    	    		record.setVal(0, (short)(1580));
	    	    	}else{
	    	    		record.setVal(0, (short)(1580));
	    	    	}
	        	}
	    		if(record.getVal1()<32667){
	    			// Converted to the session's temperature unit by UnitConverter; -9999 is
	    			// written for values still at or above 32667.
	    			row.put(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), record.getVal1()));
	        	}else{
	        		row.put(-9999);
	        	}
	    		
	    		// Type 1 adds a second temperature channel, with the same replacements as the
	    		// first.
	    		if(deviceType==1){
	    			if(record.getVal2()>=32667)
		        	{//修复上下溢出显示
		    	    	if(Short.MAX_VALUE-record.getVal2()==2){
		    	    		record.setVal(1, (short)(-220));
		    	    	}else if(Short.MAX_VALUE-record.getVal2()==3){
		    	    		record.setVal(1, (short)(1580));
		    	    	}else{
		    	    		record.setVal(1, (short)(1580));
		    	    	}
		        	}
		    		if(record.getVal2()<32667){
			    		if(deviceType==1){
			        		row.put(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), record.getVal2()));
			    		}else{
			        		row.put(record.getVal2()/10.0);
			    		}
		        	}else{
		        		row.put(-9999);
		        	}
	    		}
	    		// Types 2 and 3 add the second channel as the stored value divided by 10, e.g. 655
	    		// becomes 65.5. Before that, 32765 is replaced by 0 and other values at or above
	    		// 32667 by 1000.
	    		if(deviceType==2||deviceType==3){
	    			if(record.getVal2()>=32667)
		        	{//修复上下溢出显示
		    	    	if(Short.MAX_VALUE-record.getVal2()==2){
		    	    		record.setVal(1, (short)(0));
		    	    	}else if(Short.MAX_VALUE-record.getVal2()==3){
		    	    		record.setVal(1, (short)(1000));
		    	    	}else{
		    	    		record.setVal(1, (short)(1000));
		    	    	}
		        	}
		    		if(record.getVal2()<32667){
			    		if(deviceType==1){
			        		row.put(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), record.getVal2()));
			    		}else{
			        		row.put(record.getVal2()/10.0);
			    		}
		        	}else{
		        		row.put(-9999);
		        	}
	    		}
	    		// Type 3 adds a third channel converted to the session's pressure unit; 32765
	    		// becomes 3000 and other values at or above 32667 become 11000 before conversion.
	    		if(deviceType==3){
	    			if(record.getVal3()>=32667)
		        	{//修复上下溢出显示
		    	    	if(Short.MAX_VALUE-record.getVal3()==2){
		    	    		record.setVal(2, (short)(3000));
		    	    	}else if(Short.MAX_VALUE-record.getVal3()==3){
		    	    		record.setVal(2, (short)(11000));
		    	    	}else{
		    	    		record.setVal(2, (short)(11000));
		    	    	}
		        	}
		    		if(record.getVal3()<32667){
		        		row.put(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), record.getVal3()));
		        	}else{
		        		row.put(-9999);
		        	}
	    		}
	    		array.put(row);
			}catch(Exception e){
				// A row that throws while being built is printed and left out of the array, and
				// the loop goes on with the next record.
				e.printStackTrace();
			}
    	}
    	try
    	{
    		// Blocks the calling thread for one second before the titles are built; an
    		// interruption is only printed.
    		Thread.sleep(1000L);
    	}
    	catch(InterruptedException e)
    	{
    		e.printStackTrace();
    	}
    	
    	// Device types other than 0 to 3 leave the title empty, so the result then begins with a
    	// comma.
    	String chartTitle = "";
    	if(deviceType==0){
       		chartTitle = "[{title:\"T1\",unit:\""+UnitConverter.temperatureUnit(downloadLog.getDegUnit())+"\"}]";
    	}else if(deviceType==1){
       		chartTitle = "[{title:\"T1\",unit:\""+UnitConverter.temperatureUnit(downloadLog.getDegUnit())+"\"},{title:\"T2\",unit:\""+UnitConverter.temperatureUnit(downloadLog.getDegUnit())+"\"}]";
    	}else if(deviceType==2){
       		chartTitle = "[{title:\"T1\",unit:\""+UnitConverter.temperatureUnit(downloadLog.getDegUnit())+"\"},{title:\"RH\",unit:\"%\"}]";
    	}else if(deviceType==3){
       		chartTitle = "[{title:\"T1\",unit:\""+UnitConverter.temperatureUnit(downloadLog.getDegUnit())+"\"},{title:\"RH\",unit:\"%\"},{title:\"P\",unit:\""+UnitConverter.pressureUnit(downloadLog.getPressureUnit())+"\"}]";
    	}

    	java.util.TimeZone timeZone = java.util.TimeZone.getDefault();
    	
    	// Joins the title list, the data rows and the default zone's raw UTC offset in
    	// milliseconds with commas; the raw offset leaves daylight saving out.
    	String s = chartTitle+","+array.toString()+","+timeZone.getRawOffset();
    	
    	return s;
    }

    
    
    /**
     * Inserts a session row with status 0 and returns its logid. Values are bound in the column
     * order of the INSERT, so a new column needs a matching value at the same position in the
     * array.
     */
    public synchronized static long addDownloadLog(String devsn,
    		int val1alarm, int val1hi, int val1lo, 
    		int val1isAlarmHi, int val1isAlarmLo,
    		int val2alarm, int val2hi, int val2lo, 
    		int val2isAlarmHi, int val2isAlarmLo,
    		int val3alarm, int val3hi, int val3lo, 
    		int val3isAlarmHi, int val3isAlarmLo,
    		int samplerate, int startdelay, int alarmdelay, int alarmtype, int alarm, String devname, 
    		int degunit,int pressureunit,int deviceType, String fwVer, Context context){
    	DbUtil dbUtil = new DbUtil(context);
    	dbUtil.executeSQL(
    			"INSERT INTO downloadLog(devsn, status, devicetype, val1alarm, val1hi, val1lo, val2alarm, val2hi, val2lo, val3alarm, val3hi, val3lo, samplerate, startdelay, alarmdelay, alarmtype, alarm, devname, degunit,  pressureunit , isAlarmHi1,  isAlarmLo1, isAlarmHi2,  isAlarmLo2, isAlarmHi3,  isAlarmLo3, fwVer ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
        				devsn, Integer.valueOf(0), deviceType, val1alarm,val1hi,val1lo, val2alarm,val2hi,val2lo, val3alarm,val3hi,val3lo,
        				samplerate, startdelay, alarmdelay, alarmtype, alarm, devname, degunit, pressureunit, val1isAlarmHi, val1isAlarmLo,val2isAlarmHi, val2isAlarmLo,val3isAlarmHi, val3isAlarmLo, fwVer
            	}
    	);
    	// The id is read back as the largest logid. AUTOINCREMENT ids only grow and the class lock
    	// keeps the other synchronized methods from inserting in between, so this is the row just
    	// added.
    	Cursor cursor = dbUtil.query("SELECT MAX(logid) FROM downloadLog ", new String[0]);
    	cursor.moveToFirst();
    	// Stays -1 only if the query returns no row.
    	long logid = -1L;
    	if(!cursor.isAfterLast())
            logid = cursor.getLong(0);
        cursor.close();
        dbUtil.close();
        return logid;
    }

    /**
     * Sets status 1 on every session of the device, not only the latest; addDownloadLog starts new
     * sessions at 0.
     */
    public synchronized static void setLogReaded(String devsn, Context context){
    	DbUtil dbUtil = new DbUtil(context);
    	dbUtil.executeSQL("UPDATE  downloadLog SET status=? WHERE devsn=?", new Object[]{
    			Integer.valueOf(1), devsn
        	});
    	dbUtil.close();
    }
   
    /**
     * Column indexes follow the SELECT lists of listDownloadLog and getDownloadLog: columns 18 to
     * 20 are val1alarm to val3alarm, stored as the AlarmEnable values. Changing either SELECT
     * means updating these indexes.
     */
    static DownloadLog toDownloadLog(Cursor cursor)
    {
        DownloadLog downloadLog = new DownloadLog();
        downloadLog.setLogid(cursor.getLong(0));
        downloadLog.setDevsn(cursor.getString(1));
        downloadLog.setStatus(cursor.getInt(2));
        downloadLog.setDeviceType(cursor.getInt(3));
        downloadLog.setVal1hi(cursor.getInt(4));
        downloadLog.setVal1lo(cursor.getInt(5));
        downloadLog.setVal2hi(cursor.getInt(6));
        downloadLog.setVal2lo(cursor.getInt(7));
        downloadLog.setVal3hi(cursor.getInt(8));
        downloadLog.setVal3lo(cursor.getInt(9));
        downloadLog.setSamplerate(cursor.getInt(10));
        downloadLog.setStartdelay(cursor.getInt(11));
        downloadLog.setAlarmdelay(cursor.getInt(12));
        downloadLog.setAlarmtype(cursor.getInt(13));
        downloadLog.setAlarm(cursor.getInt(14));
        downloadLog.setDevname(cursor.getString(15));
        
        downloadLog.setDegUnit(cursor.getInt(16));
        downloadLog.setPressureUnit(cursor.getInt(17));
        downloadLog.setVal1AlarmEnable(cursor.getInt(18));
        downloadLog.setVal2AlarmEnable(cursor.getInt(19));
        downloadLog.setVal3AlarmEnable(cursor.getInt(20));
        downloadLog.setIsAlarmHi1(cursor.getInt(21));
        downloadLog.setIsAlarmLo1(cursor.getInt(22));
        downloadLog.setIsAlarmHi2(cursor.getInt(23));
        downloadLog.setIsAlarmLo2(cursor.getInt(24));
        downloadLog.setIsAlarmHi3(cursor.getInt(25));
        downloadLog.setIsAlarmLo3(cursor.getInt(26));
        downloadLog.setFwVer(cursor.getString(27));
        return downloadLog;
    }

    /**
     * Returns a device's sessions newest first, since logid grows with each insert.
     */
    public synchronized static List<DownloadLog> listDownloadLog(Context context, String devsn){
    	List<DownloadLog> result = new ArrayList<DownloadLog>();
    	DbUtil dbUtil = new DbUtil(context);
    	Cursor cursor = dbUtil.query("SELECT  logid, devsn, status, devicetype, val1hi , val1lo, val2hi , val2lo, val3hi , val3lo, samplerate, startdelay, alarmdelay, alarmtype, alarm, devname, degunit,  pressureunit , val1alarm, val2alarm, val3alarm , isAlarmHi1,  isAlarmLo1, isAlarmHi2,  isAlarmLo2, isAlarmHi3,  isAlarmLo3, fwVer  FROM downloadLog WHERE devsn=?  ORDER  BY logid DESC", new String[]{String.valueOf(devsn)});
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		DownloadLog d = toDownloadLog(cursor);
    		result.add(d);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	dbUtil.close();
        return result;
    }

    /**
     * Serial numbers come only from downloadLog, each listed once, in ascending order.
     */
    public synchronized static List<String> listDevSn(Context context){   
    	List<String> result = new ArrayList<String>();
    	DbUtil dbUtil = new DbUtil(context);
    	Cursor cursor = dbUtil.query("SELECT DISTINCT   devsn  FROM downloadLog  ORDER  BY devsn ASC", new String[0]);
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		String d = cursor.getString(0);
    		result.add(d);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	dbUtil.close();
        return result;
    }

    /**
     * Returns null when no session has this logid.
     */
    public synchronized static DownloadLog getDownloadLog(Context context, long logid){
       	DbUtil dbUtil = new DbUtil(context);
       	Cursor cursor = dbUtil.query("SELECT  logid, devsn, status, devicetype, val1hi , val1lo, val2hi , val2lo, val3hi , val3lo, samplerate, startdelay, alarmdelay, alarmtype, alarm, devname, degunit,  pressureunit , val1alarm, val2alarm, val3alarm , isAlarmHi1,  isAlarmLo1, isAlarmHi2,  isAlarmLo2, isAlarmHi3,  isAlarmLo3, fwVer     FROM downloadLog WHERE logid=" + logid, new String[0]);
        	cursor.moveToFirst();
        	DownloadLog d = null;
        	if(!cursor.isAfterLast()){
        		d = toDownloadLog(cursor);
        	}
        	cursor.close();
        	dbUtil.close();
            return d;
    }

    /**
     * Removes the session row and then its readings as two separate statements, without a
     * transaction.
     */
    public synchronized static void delDownloadLog(long logid, Context context){
    	DbUtil dbUtil = new DbUtil(context);
    	dbUtil.executeSQL("DELETE FROM  downloadLog WHERE logid=?", new Object[]{
    			Long.valueOf(logid)
        	});
    	dbUtil.executeSQL("DELETE FROM  record WHERE logid=?", new Object[]{
    			Long.valueOf(logid)
        	});
    	dbUtil.close();
    }


}
