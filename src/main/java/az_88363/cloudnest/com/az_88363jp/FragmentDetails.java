/*
 * Shows a read-only summary of one data logger's configuration, along with the phone's last known
 * position. The device id comes through setDeviceid and is kept in the fragment arguments.
 * onCreateView reads it back, looks the device up in DeviceMgr and inflates the layout. It then
 * fills the text views through setSampleRateText, setStartMode, setStopMode and setAlarmType,
 * which all read the shared dev field. onResume puts a back button in the title bar, builds a
 * DeviceView over the inflated view and refreshes the location text, while onActivityResult
 * reports ConnectActivity result codes as toasts.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceView;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.FileUtil;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentDetails extends Fragment implements LocationListener {
	static String TAG = "FragmentLoggerId";
	static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");
	/**
	 * Static, so every instance shares one formatter; onCreateView replaces it to match the app
	 * locale before any start or stop date is formatted with it.
	 */
	static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy",
			Locale.US);
	/**
	 * The device every setter below reads; it is looked up in onCreateView, so nothing may use it
	 * earlier.
	 */
	private LoggerDevice dev;
	private LayoutInflater inflater;
	TextView txtInfo1, txtInfo2, txtInfo3, txtInfo4, txtInfo5, txtId2,txtGPS1,txtGPS2;
	DeviceView viewDev;
	View v;
	private LocationManager mLocationManager;
	LinearLayout layoutAlarm1,layoutAlarm2,layoutAlarm3;
	TextView txtF1,txtF2,txtF3;
	TextView txtAlarm1H,txtAlarm2H,txtAlarm3H,txtAlarm1L,txtAlarm2L,txtAlarm3L;
	/**
	 * One-decimal format used for alarm thresholds and for coordinates.
	 */
	DecimalFormat df2 = new DecimalFormat("0.0");
	boolean isRunning = true;
	int count = 0;
	DecimalFormat df = new DecimalFormat("0.0");
	String deviceid;

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
		// Kept in the arguments too, which the system hands back to the fragment it recreates
		// (after a rotation, say).
		Bundle args = new Bundle();
		args.putString("deviceid", deviceid);
		setArguments(args);
	}

	/**
	 * Android recreates fragments through a public no-argument constructor, so the id travels in
	 * the arguments rather than a constructor parameter.
	 */
	public FragmentDetails() {}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// getArguments() returns null unless setDeviceid (or another setArguments call) ran before
		// the fragment was attached, and this line would then throw.
		deviceid = getArguments().getString("deviceid");
		dev = DeviceMgr.getInstance().getDevice(deviceid);

		v =inflater.inflate(R.layout.fragment_details, container,false);
		// The Locale string resource picks the date pattern: Japanese year-month-day order for
		// "jp", otherwise time first with an English month abbreviation.
		if(getString(R.string.Locale).equals("jp")){
			sdf2 = new SimpleDateFormat("yyyy年M月d日HH:mm", Locale.US);
		}else{
			sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US); 
		}
		txtGPS1 = (TextView) v.findViewById(R.id.txtGPS1);
		txtGPS2 = (TextView) v.findViewById(R.id.txtGPS2);
		txtId2 = (TextView) v.findViewById(R.id.txtId2);
		txtInfo1 = (TextView) v.findViewById(R.id.txtInfo1);
		txtInfo2 = (TextView) v.findViewById(R.id.txtInfo2);
		txtInfo3 = (TextView) v.findViewById(R.id.txtInfo3);
		txtInfo4 = (TextView) v.findViewById(R.id.txtInfo4);
		txtInfo5 = (TextView) v.findViewById(R.id.txtInfo5);

		layoutAlarm1 = (LinearLayout) v.findViewById(R.id.layoutAlarm1);
		layoutAlarm2 = (LinearLayout) v.findViewById(R.id.layoutAlarm2);
		layoutAlarm3 = (LinearLayout) v.findViewById(R.id.layoutAlarm3);
		txtF1 = (TextView) v.findViewById(R.id.txtF1);
		txtF2 = (TextView) v.findViewById(R.id.txtF2);
		txtF3 = (TextView) v.findViewById(R.id.txtF3);
		txtAlarm1H = (TextView) v.findViewById(R.id.txtAlarm1H);
		txtAlarm2H = (TextView) v.findViewById(R.id.txtAlarm2H);
		txtAlarm3H = (TextView) v.findViewById(R.id.txtAlarm3H);
		txtAlarm1L = (TextView) v.findViewById(R.id.txtAlarm1L);
		txtAlarm2L = (TextView) v.findViewById(R.id.txtAlarm2L);
		txtAlarm3L = (TextView) v.findViewById(R.id.txtAlarm3L);

		// All alarm rows start hidden; setAlarmType reveals only the rows whose high alarm is
		// enabled.
		layoutAlarm1.setVisibility(View.GONE);
		layoutAlarm2.setVisibility(View.GONE);
		layoutAlarm3.setVisibility(View.GONE);

		txtId2.setText(dev.getDeviceName());
		setSampleRateText(dev.getSampleRate());
		// The start and stop texts format dates with sdf2, so they must run after the locale
		// choice above.
		setStartMode();
		setStopMode();
		setAlarmType();
		return v;
	}

	void setAlarmType() {
		byte AlarmType = dev.getAlarmMode();
		boolean Hi1Enable;
		short Hi1Value;
		boolean Lo1Enable;
		short Lo1Value;
		boolean Hi2Enable;
		short Hi2Value;
		boolean Lo2Enable;
		short Lo2Value;
		boolean Hi3Enable;
		short Hi3Value;
		boolean Lo3Enable;
		short Lo3Value;

		Hi1Enable = dev.Hi1Enable;
		Hi1Value = dev.Hi1Value;
		Lo1Enable = dev.Lo1Enable;
		Lo1Value = dev.Lo1Value;
		Hi2Enable = dev.Hi2Enable;
		Hi2Value = dev.Hi2Value;
		Lo2Enable = dev.Lo2Enable;
		Lo2Value = dev.Lo2Value;
		Hi3Enable = dev.Hi3Enable;
		Hi3Value = dev.Hi3Value;
		Lo3Enable = dev.Lo3Enable;
		Lo3Value = dev.Lo3Value;

		// In immediate mode the summary reads "single event" if any high-alarm flag of the meter
		// type's channels is set. Type 0 checks one flag, types 1 and 2 check two, and type 3
		// checks three; low flags are not consulted.
		if(AlarmType==LoggerDevice.AlarmType_Now){
			if(dev.getMeterType()==0) {
				if (Hi1Enable)
					txtInfo5.setText(getString(R.string.config_AlarmTypeSingleEvent));
				else
					txtInfo5.setText(getString(R.string.config_AlarmTypeDisabled));
			}else if(dev.getMeterType()==1){
				if (Hi1Enable||Hi2Enable)
					txtInfo5.setText(getString(R.string.config_AlarmTypeSingleEvent));
				else
					txtInfo5.setText(getString(R.string.config_AlarmTypeDisabled));

			}else if(dev.getMeterType()==2){
				if (Hi1Enable||Hi2Enable)
					txtInfo5.setText(getString(R.string.config_AlarmTypeSingleEvent));
				else
					txtInfo5.setText(getString(R.string.config_AlarmTypeDisabled));

			}else if(dev.getMeterType()==3){
				if (Hi1Enable||Hi2Enable||Hi3Enable)
					txtInfo5.setText(getString(R.string.config_AlarmTypeSingleEvent));
				else
					txtInfo5.setText(getString(R.string.config_AlarmTypeDisabled));
			}
		}else if(AlarmType==LoggerDevice.AlarmType_Count){
			// count time is stored in 5-minute steps
			int cnttime = dev.getAlarmCountTime()&0xff;
			int h = cnttime / 12;
			String timeText = (cnttime % 12) * 5 + " " + getString(R.string.msg_Mins);
			if(h>0) {
				timeText = "" + h + getString(R.string.msg_Hours) + " " + timeText;
			}
			String s = getString(R.string.config_AlarmTypeCumulative)+", "+timeText;
			txtInfo5.setText(s);
		}
		// A row is revealed by its high flag alone, and its low value is filled in from the raw
		// low value in that same row. Meter types are labelled T; T1 and T2; T1 and RH; or T, RH
		// and Baro.
		if(dev.getMeterType()==0){
			if (Hi1Enable) {
				layoutAlarm1.setVisibility(View.VISIBLE);
				txtF1.setText("T");
				// Raw values outside [-220, 32667) leave the field blank. Values in range go
				// through UnitConverter, which takes the device so it can apply that device's
				// display unit.
				if(Hi1Value<32667&&Hi1Value>=-220)
					txtAlarm1H.setText(df2.format(UnitConverter.temperatureConvert(dev, Hi1Value)));
				else
					txtAlarm1H.setText("");
				if(Lo1Value<32667&&Lo1Value>=-220)
					txtAlarm1L.setText(df2.format(UnitConverter.temperatureConvert(dev, Lo1Value)));
				else
					txtAlarm1L.setText("");

			}
		}else if(dev.getMeterType()==1){
			if (Hi1Enable||Hi2Enable){
				if (Hi1Enable) {
					layoutAlarm1.setVisibility(View.VISIBLE);
					txtF1.setText("T1");
					if(Hi1Value<32667&&Hi1Value>=-220)
						txtAlarm1H.setText(df2.format(UnitConverter.temperatureConvert(dev, Hi1Value)));
					else
						txtAlarm1H.setText("");
					if(Lo1Value<32667&&Lo1Value>=-220)
						txtAlarm1L.setText(df2.format(UnitConverter.temperatureConvert(dev, Lo1Value)));
					else
						txtAlarm1L.setText("");

				}
				if (Hi2Enable) {
					layoutAlarm2.setVisibility(View.VISIBLE);
					txtF2.setText("T2");
					if(Hi2Value<32667&&Hi2Value>=-220)
						txtAlarm2H.setText(df2.format(UnitConverter.temperatureConvert(dev, Hi2Value)));
					else
						txtAlarm2H.setText("");

					if(Lo2Value<32667&&Lo2Value>=-220)
						txtAlarm2L.setText(df2.format(UnitConverter.temperatureConvert(dev, Lo2Value)));
					else
						txtAlarm2L.setText("");

				}
			}
		}else if(dev.getMeterType()==2){
			if (Hi1Enable||Hi2Enable){
				if (Hi1Enable) {
					layoutAlarm1.setVisibility(View.VISIBLE);
					txtF1.setText("T1");
					if(Hi1Value<32667&&Hi1Value>=-220)
						txtAlarm1H.setText(df2.format(UnitConverter.temperatureConvert(dev, Hi1Value)));
					else
						txtAlarm1H.setText("");
					if(Lo1Value<32667&&Lo1Value>=-220)
						txtAlarm1L.setText(df2.format(UnitConverter.temperatureConvert(dev, Lo1Value)));
					else
						txtAlarm1L.setText("");

				}

				if (Hi2Enable) {
					layoutAlarm2.setVisibility(View.VISIBLE);
					txtF2.setText("RH");
					// Humidity uses the same upper bound as temperature, but its lower bound is 0.
					if(Hi2Value<32667&&Hi2Value>=0)
						txtAlarm2H.setText(df2.format(UnitConverter.rhConvert(dev, Hi2Value)));
					else
						txtAlarm2H.setText("");
					if(Lo2Value<32667&&Lo2Value>=0)
						txtAlarm2L.setText(df2.format(UnitConverter.rhConvert(dev, Lo2Value)));
					else
						txtAlarm2L.setText("");

				}
			}
		}else if(dev.getMeterType()==3){
			if (Hi1Enable||Hi2Enable||Hi3Enable){
				if (Hi1Enable) {
					layoutAlarm1.setVisibility(View.VISIBLE);
					txtF1.setText("T");
					if(Hi1Value<32667&&Hi1Value>=-220)
						txtAlarm1H.setText(df2.format(UnitConverter.temperatureConvert(dev, Hi1Value)));
					else
						txtAlarm1H.setText("");

					if(Lo1Value<32667&&Lo1Value>=-220)
						txtAlarm1L.setText(df2.format(UnitConverter.temperatureConvert(dev, Lo1Value)));
					else
						txtAlarm1L.setText("");

				}

				if (Hi2Enable) {
					layoutAlarm2.setVisibility(View.VISIBLE);
					txtF2.setText("RH");
					if(Hi2Value<32667&&Hi2Value>=0)
						txtAlarm2H.setText(df2.format(UnitConverter.rhConvert(dev, Hi2Value)));
					else
						txtAlarm2H.setText("");

					if(Lo2Value<32667&&Lo2Value>=0)
						txtAlarm2L.setText(df2.format(UnitConverter.rhConvert(dev, Lo2Value)));
					else
						txtAlarm2L.setText("");

				}

				if (Hi3Enable) {
					layoutAlarm3.setVisibility(View.VISIBLE);
					txtF3.setText("Baro");
					// Pressure is shown only for raw values from 3000 up to, but not including,
					// 32667.
					if(Hi3Value<32667&&Hi3Value>=3000)
						txtAlarm3H.setText(df2.format(UnitConverter.pressureConvert(dev, Hi3Value)));
					else
						txtAlarm3H.setText("");

					if(Lo3Value<32667&&Lo3Value>=3000)
						txtAlarm3L.setText(df2.format(UnitConverter.pressureConvert(dev, Lo3Value)));
					else
						txtAlarm3L.setText("");

				}
			}
		}


	}

	/**
	 * Covers the four pairings of stop method (button or timer) with logging method (loop or no
	 * loop). Any other pairing leaves txtInfo4 with its layout text.
	 */
	void setStopMode() {
		if((dev.getLoggingStopMethod() == LoggerDevice.LoggingStopMethod_btn) && ( dev.getLoggingMethod() == LoggerDevice.LoggingType_NoLoop)) {
			txtInfo4.setText(getString(R.string.config_MemoryFullOrKeyStop));
		} else if ((dev.getLoggingStopMethod() == LoggerDevice.LoggingStopMethod_btn) && ( dev.getLoggingMethod() == LoggerDevice.LoggingType_Loop)) {
			txtInfo4.setText(getString(R.string.config_MemoryLoopTillKeyStop));
		} else if ((dev.getLoggingMethod() == LoggerDevice.LoggingType_NoLoop) && ( dev.getLoggingStopMethod() == LoggerDevice.LoggingStopMethod_timer)) {
			// stop time is stored as seconds since 2000-01-01 00:00:00
			Date logStartTime = new Date();
			try {
				// If parsing fails, the base stays at the current time, so the shown stop date
				// would be offset from now rather than from 2000.
				logStartTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Multiplying by 1000L makes the product long, so large second counts do not overflow
			// int. For example, a stop time of 86400 gives 2000-01-02 00:00:00.
			logStartTime = new Date(logStartTime.getTime() + dev.getLogStopTime() * 1000L);

			txtInfo4.setText(getString(R.string.config_MemoryFullOrOnDateTime)+' '+sdf2.format(logStartTime));
		} else if ((dev.getLoggingMethod() == LoggerDevice.LoggingType_Loop) && ( dev.getLoggingStopMethod() == LoggerDevice.LoggingStopMethod_timer)) {
			Date logStartTime = new Date();
			try {
				logStartTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			logStartTime = new Date(logStartTime.getTime() + dev.getLogStopTime() * 1000L);
			txtInfo4.setText(getString(R.string.config_MemoryLoopTillDateTime)+' '+sdf2.format(logStartTime));
		}

	}

	/**
	 * A button start shows its delay; every other start method is treated as a timed start,
	 * counted in seconds from 2000-01-01 00:00:00.
	 */
	void setStartMode() {

		if (dev.getLoggingStartMethod() == LoggerDevice.LoggingStartMethod_btn) {
			// delay is stored in 10-minute steps
			int t = dev.getDelayStartTime()&0xff;
			int hours = t / 6;
			int mins = (t % 6) * 10;
			String timeText = "" + mins + getString(R.string.label_Mins) + " "
					+ getString(R.string.label_Delay);
			if (hours > 0) {
				timeText = "" + hours + getString(R.string.label_Hours) + " "
						+ timeText;
			}
			// A zero delay gets its own "no delay" wording instead of a "0 minutes" text.
			if (t == 0)
				txtInfo3.setText(getString(R.string.config_StartingModeKeyNoDelay)
						+ "\n");
			else
				txtInfo3.setText(getString(R.string.config_StartingModeKey) + " "
						+ timeText);
		} else {
			Date logStartTime = new Date();
			try {
				logStartTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			logStartTime = new Date(logStartTime.getTime() + dev.getLogStartTime() * 1000L);

			txtInfo3.setText(getString(R.string.config_StartingOnTime) + "\n"
					+ sdf2.format(logStartTime));
		}

	}


	/**
	 * sampleRate is in seconds. For example, 3605 gives i = 60, sec = 5, h = 1 and m = 0, so the
	 * text is "1 Hours 0 Mins 5 Second". The zero-minute field is inserted only when hours and
	 * seconds are present with no minutes, and a rate of 0 yields "0 Second".
	 */
	void setSampleRateText(int sampleRate) {
		String timeText ="";
		int i = sampleRate /60;
		int sec = sampleRate % 60;
		int h = i/60;
		int m = i % 60;

		if(h!=0){
			timeText+=" "+h+" " + getString(R.string.label_Hours);
		}

		if(m!=0){
			timeText+=" " + m+ " " + getString(R.string.label_Mins);
		}

		if (sec!=0){
			if ((h!=0)&&(m==0))
				timeText += " 0 " + getString(R.string.label_Mins);
			timeText += " " + sec + " " + getString(R.string.label_Second);
		}

		if (sec==0&&m==0&&h==0)
			timeText += "0 " + getString(R.string.label_Second);

		txtInfo1.setText("Sampling rate "+timeText.trim());
		txtInfo1.setText(getString(R.string.label_SamplingRate)+" "+timeText.trim());

		// number of samples the logger memory holds per meter type
		int rate = 1;
		if(dev.getMeterType()==0)
			rate = 48000;
		else if (dev.getMeterType()==1||dev.getMeterType()==2)
			rate = 24000;
		else if (dev.getMeterType()==3)
			rate = 16000;

		// Total recording hours are the sample interval times the sample capacity, divided by
		// 3600. For example, 60 s on meter type 0 gives 60 * 48000 / 3600 = 800 hours, which is 33
		// days and 8 hours.
		int Duration = sampleRate*rate/3600;
		h = Duration/24;
		Duration = Duration%24;
		timeText = "" + Duration + " " + getString(R.string.label_Hours);

		if(h>0)
			timeText = h+" "+getString(R.string.label_Days)+" "+timeText;

		txtInfo2.setText(getString(R.string.label_SamplingDuration)+" "+timeText);


	}

	@Override
	public void onResume() {
		super.onResume();

		// Assumes the hosting activity is AppMainActivity, since the title bar manager comes from
		// it.
		AppMainActivity activity = (AppMainActivity) getActivity();

		View.OnClickListener ll =new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// viewDev is read when the button is clicked, not when the listener is built, so
				// it refers to the DeviceView created further down in this method.
				viewDev.shutdown();
				FragmentListLogger  loggerList = new FragmentListLogger();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Replacing the fragment, rather than popping the back stack, always lands on a
				// fresh logger list.
				ft.replace(R.id.content_frame, loggerList);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		};

		activity.getTitleBarMgr().Mode_ShowBack(getString(R.string.title_loggers), ll);
		// Built on every resume from the view inflated in onCreateView.
		viewDev = new DeviceView(v,dev,getActivity());


		// The returned location is not used here; the call only refreshes the coordinate text.
		getLocation();


	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
	}

	/**
	 * 接收方法 回退後Fragment接到有回傳回來的值
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is examined; requestCode plays no part, and codes not listed here show
		// nothing.
		switch (resultCode) {
		case ConnectActivity.ResultCode__Success:
			Toast.makeText(getActivity(), "Config Saved ", Toast.LENGTH_SHORT)
					.show();
			// After a successful save, the back stack is popped, leaving this details screen.
			getFragmentManager().popBackStack();
			break;
		case ConnectActivity.ResultCode__NoAction:
			Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT)
					.show();
			break;
		case ConnectActivity.ResultCode__ConnectFail:
			Toast.makeText(getActivity(), "Connect Fail ", Toast.LENGTH_SHORT)
					.show();
			break;
		case ConnectActivity.ResultCode__SetNameFail:
			Toast.makeText(getActivity(), "Set Name Fail ", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}


	/**
	 * getLastKnownLocation needs a location permission and throws SecurityException without one;
	 * no position is shown then.
	 */
	@SuppressLint("MissingPermission")
	public Location getLocation(){
		// Reads only cached fixes, trying the network provider first and falling back to GPS; no
		// updates are requested, so a device with no cached fix shows blank coordinates.
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
		Location location = null;
		try {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location == null){
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		} catch (SecurityException e) {
			// the user has not granted or has revoked the location permission
		}
		Log.v("Status", "---location:" + location);
		if (location != null) {
			// The sign chooses the hemisphere and the magnitude is shown. For example, -122.43
			// becomes "122.4 W". A longitude of exactly 0 goes to the else branch and reads "0.0
			// W".
			if(location.getLongitude()> 0) {
				txtGPS1.setText(df2.format(location.getLongitude()) + " E");
			}
			else {
				txtGPS1.setText(df2.format(location.getLongitude() * -1) + " W");
			}
			if(location.getLatitude()> 0)
				txtGPS2.setText(df2.format(location.getLatitude()) + " N");
			else {
				txtGPS2.setText(df2.format(location.getLatitude() * -1) + " S");
			}
		}else{
			// Clears any earlier coordinates so a stale position is not left on screen.
			txtGPS1.setText("");
			txtGPS2.setText("");
		}
		return location;
	}

	/**
	 * The listener callbacks are empty; the shown position changes only when onResume calls
	 * getLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}
}
