/*
 * Provides a screen where the user edits a data logger's recording settings and then writes them
 * to the device. onCreateView copies the device's current settings into this fragment's fields.
 * Each settings row opens a dialog that edits those fields and redraws the row; some dialogs
 * chain, such as start mode leading into a delay picker or a start-time picker. The device object
 * is not changed while the user edits. The save button, installed through setConfigMain on every
 * resume, runs a background thread that sends the meter settings, then the alarm thresholds, then
 * the clock, and stops at the first nonzero result. While the fragment is resumed, DeviceMgr
 * callbacks refresh the status, battery and alarm icons and close the screen when this logger
 * disappears.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363jp.utils.FileUtil;
import az_88363.cloudnest.com.az_88363jp.utils.SimpleAlertDialog;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements IDeviceCallback so DeviceMgr can push add, remove and data-update events to this
 * screen. It is registered only between onResume and onPause, so no event reaches views that are
 * not on screen.
 */
public class FragmentConfigure extends Fragment implements IDeviceCallback {

    static String TAG = "FragmentConfigure";
    /**
     * Used only in a debug log line next to sdf2, where it gives a compact sortable form of the
     * start time.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss" );
    /**
     * Static, so the locale-based reassignment in onCreateView changes it for every instance.
     * Every start and stop time shown on screen is formatted with it, so it must be set before any
     * row text is built.
     */
    static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
    /**
     * One decimal place for threshold values shown in the threshold dialog, so a converted value
     * of 25 is shown as 25.0.
     */
    static DecimalFormat df = new DecimalFormat("0.0");

    boolean isRunning=true;
    int count=0;
    /**
     * Key passed to DeviceMgr.getDevice and compared with getMac() in onRemoveDevice, so it must
     * hold the same string the device reports as its MAC.
     */
    String deviceid;
    /**
     * Device object shared through DeviceMgr. This screen reads its cached values, and only the
     * save thread writes the threshold fields back into it.
     */
    private LoggerDevice dev;
    private LayoutInflater inflater;
    /**
     * Progress dialog shown while the save thread runs. Each outcome branch of that thread
     * dismisses it on the UI thread.
     */
    ProgressDialog pd;
    /**
     * Must be called before the fragment is shown, because onCreateView reads the id back from the
     * arguments rather than from the field.
     */
    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
        // Kept in the arguments too, which the system hands back to the fragment it recreates
        // (after a rotation, say).
        Bundle args = new Bundle();
        args.putString("deviceid", deviceid);
        setArguments(args);
    }

    /**
     * Committed settings that the save thread passes to setMeter. onCreateView fills them from the
     * device, and they change only when a dialog's OK commits a choice.
     */
    byte alarmType;
    int sampleRate;
    int startMode;
    int stopMode;
    int loggingMode;
    /**
     * Cumulative alarm time in 5-minute steps, 12 steps per hour, as the alarm dialog and
     * setAlarmType decode it. For example, 27 means 2 hours 15 minutes.
     */
    int alarmCumulative;
    /**
     * Set to 1 when the user picks by-key or on-time start. The delay dialog then resets it to 0
     * when the chosen delay is zero and to 1 otherwise.
     */
    int startBtnDelayMode;
    /**
     * Key-start delay in 10-minute steps, 6 per hour. The delay dialog refuses anything above 144
     * steps, which is 24 hours.
     */
    int delayStartTime;
    /**
     * Raw start and stop values from the device, counted in seconds from the base instant held in
     * baseTime.
     */
    long logStartTime;
    long logEndTime;
    /**
     * Local copies of the threshold enables and raw logger values. The threshold dialog edits
     * these copies, and only a successful meter write in the save thread copies them back into
     * dev.
     */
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
    /**
     * Instant parsed in onCreateView from a fixed string. The device's second counts are offsets
     * from it.
     */
    Date baseTime;

    /**
     * Defaults to now and to ten minutes later (600000 ms). onCreateView replaces both with the
     * times read from the device.
     */
    Date startTime=new Date();
    Date stopTime=new Date(startTime.getTime()+600000);

    /**
     * Pending choices while a dialog chain is open. The final dialog in each chain copies them
     * into the committed fields, and Cancel on the first dialog resets them from the committed
     * values, so an abandoned chain leaves the committed settings unchanged.
     */
    int tmpLoggingMode;
    int tmpStartMode;
    int tmpStartModeNow;
    int tmpStopMode;


    TextView txtStatus;
    TextView txtSetSampleRate;
    TextView txtSamplDuration;
    TextView txtAlarmType;
    TextView txtStart;
    TextView txtThreshold1;
    TextView txtThreshold2;
    EditText txtName;
    TextView txtEnd;
    ImageView imgBattery;
    ImageView imgAlarm;



    CheckBox cbP1;
    CheckBox cbP2;
    CheckBox cbP3;
    TextView txtP1H;
    TextView txtP1L;
    TextView txtP2H;
    TextView txtP2L;
    TextView txtP3H;
    TextView txtP3L;

    Dialog selectSampleRateDialog;
    Dialog selectStartModeDialog;
    RadioButton rbStartByKey;
    RadioButton rbStartOnTime;
    RadioButton rbStartNow;

    Dialog  selectStartDelayDialog;
    NumberPicker  numberPickerStartDelayH;
    NumberPicker  numberPickerStartDelayM;

    Dialog  selectStartTimeDialog;
    DatePicker datePickerStartTime;
    TimePicker timePickerStartTime;
    Dialog selectStopModeDialog;
    RadioButton rbStop1;
    RadioButton rbStop2;
    RadioButton rbStop3;
    RadioButton rbStop4;

    Dialog selectStopTimeDialog;

    /**
     * Hour and minute selected in whichever date-time dialog is open; the start and stop dialogs
     * share these fields. Each dialog seeds them from the time it shows, so pressing OK without
     * moving the wheels keeps that time.
     */
    int timePickerStartTimeHour ;
    int timePickerStartTimeMin ;
    Dialog  selectAlarmCumulativeDialog;
    RadioButton rbAlarmType1;
    RadioButton rbAlarmType2;
    RadioButton rbAlarmType3;



    Dialog  selectAlarmThresholdDialog;
    LinearLayout layoutCumulativeTime;
    LinearLayout layoutP1;
    LinearLayout layoutP2;
    LinearLayout layoutP3;




    NumberPicker numberPickerSampleH;
    NumberPicker numberPickerSampleM;
    NumberPicker numberPickerSampleS;
    /**
     * Reads the device id from the arguments and looks the logger up in DeviceMgr. It then copies
     * the logger's settings into fields before building any row text, because the set* helpers
     * below read those fields rather than the device.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater=inflater;

        // The arguments are read instead of the field because the system restores a recreated
        // fragment's arguments but not its plain fields.
        deviceid=getArguments().getString("deviceid");
        dev=DeviceMgr.getInstance().getDevice(deviceid);


        View rootView = inflater.inflate(R.layout.fragment_config, container, false);

        // When the Locale string resource is "jp", a year-month-day pattern replaces the default.
        // This runs before any time is formatted below, so every row uses the chosen pattern.
        if("jp".equals(getString(R.string.Locale))){
            sdf2 = new SimpleDateFormat("yyyy年M月d日HH:mm", Locale.US);

        }else{
            sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
        }



        imgBattery=(ImageView)rootView.findViewById(R.id.imgBattery);
        imgAlarm=(ImageView)rootView.findViewById(R.id.imgAlarm);
        TextView txtSN=(TextView)rootView.findViewById(R.id.txtSN) ;
        txtStatus=(TextView)rootView.findViewById(R.id.txtStatus) ;

        // The serial text comes from the cached device state; nothing here talks to the logger.
        txtSN.setText("s/n:"+dev.getSnString());
        imgAlarm.setVisibility(View.INVISIBLE);
        // Modes 0, 1 and 2 map to standby, recording and stopped, and any other value leaves the
        // status blank. updateVal repeats this mapping for live updates.
        if(dev.getMode() ==0){
            txtStatus.setText(getString(R.string.status_Standby));
        }else if (dev.getMode() ==1) {
            txtStatus.setText(getString(R.string.status_Record));
        }else if (dev.getMode() ==2) {
            txtStatus.setText(getString(R.string.status_Stopped));
        }else{
            txtStatus.setText( "");
        }
        // A battery value above 66 picks p7, 12 to 66 picks p8, and 11 or less picks p9. For
        // example, 40 gives p8 and 11 gives p9.
        if(dev.getBattery()>66) {
            imgBattery.setImageResource(R.drawable.p7);
        }else if(dev.getBattery()>11) {
            imgBattery.setImageResource(R.drawable.p8);
        }else{
            imgBattery.setImageResource(R.drawable.p9);
        }
        // Bits 0x80 and 0x40 are checked for every meter type, 0x20 and 0x10 are added for types 1
        // to 3, and 0x08 and 0x04 only for type 3. Any checked bit makes the icon visible. Bits
        // that the meter type does not check are ignored, so type 0 with only 0x20 set keeps the
        // icon hidden.
        byte meterType=dev.getMeterType();
        byte alarmFlag=dev.getAlarmFlag();
        if(meterType==0){

            if((alarmFlag & 0x80)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x40)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }

        }else if(meterType==1||meterType==2){
            if((alarmFlag & 0x80)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x40)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if((alarmFlag & 0x20)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x10)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }


        }else if(meterType==3){
            if((alarmFlag & 0x80)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x40)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if((alarmFlag & 0x20)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x10)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if((alarmFlag & 0x08)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x04)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
        }


        // Where a tmp field exists, each mode is read into both the committed field and the tmp
        // field, so the dialogs open with the stored choice preselected.
        alarmType=dev.getAlarmMode();
        // Masking keeps only the low eight bits, so the step count always falls in 0..255 whatever
        // sign the getter's value carries.
        alarmCumulative=dev.getAlarmCountTime() & 0x00FF;
        startMode=dev.getLoggingStartMethod();
        tmpStartMode=dev.getLoggingStartMethod();

        stopMode=dev.getLoggingStopMethod();
        tmpStopMode=dev.getLoggingStopMethod();
        loggingMode=dev.getLoggingMethod();
        tmpLoggingMode=dev.getLoggingMethod();
        startBtnDelayMode=dev.getIsDelayLogging();
        delayStartTime=dev.getDelayStartTime() & 0x00FF;




        try {
            baseTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
        }catch (ParseException e){
            e.printStackTrace();
        }

        // device times are seconds since 2000-01-01 00:00:00
        logStartTime=dev.getLogStartTime();
        logEndTime=dev.getLogStopTime();
        // Seconds are multiplied by 1000 to get milliseconds and added to the base, so 86400
        // becomes exactly one day after it. The field is a long, so the product does not overflow
        // int range.
        startTime=new Date(baseTime.getTime()+logStartTime*1000);
        stopTime=new Date(baseTime.getTime()+logEndTime*1000);

        // These are copies of primitive values. Editing them in the dialog leaves the device
        // object untouched until the save thread writes them back.
        Hi1Enable=dev.Hi1Enable;
        Hi1Value=dev.Hi1Value;
        Lo1Enable=dev.Lo1Enable;
        Lo1Value=dev.Lo1Value;
        Hi2Enable=dev.Hi2Enable;
        Hi2Value=dev.Hi2Value;
        Lo2Enable=dev.Lo2Enable;
        Lo2Value=dev.Lo2Value;
        Hi3Enable=dev.Hi3Enable;
        Hi3Value=dev.Hi3Value;
        Lo3Enable=dev.Lo3Enable;
        Lo3Value=dev.Lo3Value;

        txtThreshold1=(TextView)rootView.findViewById(R.id.txtThreshold1) ;
        txtThreshold2=(TextView)rootView.findViewById(R.id.txtThreshold2) ;
        txtStart=(TextView)rootView.findViewById(R.id.txtStart) ;
        txtStart.setText(sdf2.format(startTime));
        txtEnd=(TextView)rootView.findViewById(R.id.txtEnd) ;
        // This end text is temporary. setStopMode, called a few lines below, replaces it whenever
        // both the stop mode and the logging mode are 0 or 1.
        txtEnd.setText(sdf2.format(stopTime)+"\n"+getString(R.string.config_NoLoop));
        txtAlarmType=(TextView)rootView.findViewById(R.id.txtAlarmType) ;
        txtAlarmType.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectAlarmCumulativeDialog();
            }
        });
        // setAlarmType needs alarmType, alarmCumulative and the Hi enable flags, all of which are
        // filled above.
        setAlarmType();

        txtStart.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectStartModeDialog();
            }
        });
        // setStartMode and setStopMode format startTime and stopTime with sdf2, so they must run
        // after the locale choice and the time conversion above.
        setStartMode();
        txtEnd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectStopModeDialog();
            }
        });
        setStopMode();
        txtSamplDuration=(TextView)rootView.findViewById(R.id.txtSamplDuration) ;

        txtSetSampleRate=(TextView)rootView.findViewById(R.id.txtSetSampleRate) ;

        txtSetSampleRate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectSampleRateDialog();
            }
        });
        // sampleRate is a number of seconds. setSampleRateText fills both the rate row and the
        // estimated recording duration row.
        sampleRate=dev.getSampleRate();
        setSampleRateText(sampleRate);

        // Both threshold rows open the same dialog, and setAlarmType always gives them identical
        // summary text.
        txtThreshold1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectAlarmThresholdDialog();
            }
        });
        txtThreshold2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectAlarmThresholdDialog();
            }
        });
        return rootView;
    }

    /**
     * Runs each time the fragment comes to the front. It registers for device events and installs
     * the title-bar save and back buttons; onPause removes the registration again.
     */
    @Override
    public void onResume() {
        super.onResume();
        DeviceMgr.getInstance().addCallback(this);

        setConfigMain();
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceMgr.getInstance().removeCallback(this);
        isRunning = false;
    }

    /**
     * Adding another device does not affect this screen.
     */
    @Override
    public void onAddDevice(LoggerDevice d) {

    }

    /**
     * Only the logger being edited matters. The alert's button pops this fragment off the back
     * stack, so the user cannot keep editing an offline device.
     */
    @Override
    public void onRemoveDevice(LoggerDevice d) {
        if(deviceid.equals(d.getMac())){
            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_DeviceIsOffline),new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getFragmentManager().popBackStack();

                }
            });
        }


    }

    /**
     * Ignores updates for other loggers. For this logger it posts updateVal to the UI thread, so
     * the view changes run there whatever thread delivers the callback.
     */
    @Override
    public void onDataUpdate(LoggerDevice d) {

        Log.d(TAG,"onDataUpdate " );
        if(d.getMac().equals(dev.getMac())){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVal();
                }
            });
        }
    }

    /**
     * Refreshes the status text, alarm icon and battery icon from dev using the same rules as
     * onCreateView. It leaves the settings fields alone, so edits in progress survive device
     * updates.
     */
    public void updateVal(){

        byte meterType=dev.getMeterType();
        if(dev.getMode() ==0){
            txtStatus.setText(getString(R.string.status_Standby));
        }else if (dev.getMode() ==1) {
            txtStatus.setText(getString(R.string.status_Record));
        }else if (dev.getMode() ==2) {
            txtStatus.setText(getString(R.string.status_Stopped));
        }else{
            txtStatus.setText( "");
        }



        // The icon is hidden first so that an alarm that has cleared since the last update also
        // hides it. The checks below can only show it.
        imgAlarm.setVisibility(View.INVISIBLE);
        byte alarmFlag=dev.getAlarmFlag();
        if(meterType==0){


            if((alarmFlag & 0x80)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x40)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }

        }else if(meterType==1||meterType==2){
            if((alarmFlag & 0x80)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x40)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if((alarmFlag & 0x20)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x10)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }


        }else if(meterType==3){
            if((alarmFlag & 0x80)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x40)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if((alarmFlag & 0x20)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x10)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if((alarmFlag & 0x08)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }else if((alarmFlag & 0x04)!=0){
                imgAlarm.setVisibility(View.VISIBLE);
            }
        }



        if(dev.getBattery()>66) {
            imgBattery.setImageResource(R.drawable.p7);
        }else if(dev.getBattery()>11) {
            imgBattery.setImageResource(R.drawable.p8);
        }else{
            imgBattery.setImageResource(R.drawable.p9);
        }


    }



    /**
     * Splits a rate given in seconds into hours, minutes and seconds for the rate row, then
     * estimates how long memory lasts at that rate. For example, 3725 gives 1 hour, 2 minutes and
     * 5 seconds.
     */
    void setSampleRateText(int val){
        int tmpMin=val/60;
        int tmpSec=val%60;
        int tmpHour=tmpMin/60;
        tmpMin=tmpMin%60;
        String tmpText="";
        if(tmpHour!=0){
            tmpText=tmpHour +" "+getString(R.string.label_Hours);
        }
        if(tmpMin!=0){
            tmpText=tmpText+" "+tmpMin +" "+getString(R.string.label_Mins);
        }
        if(tmpSec!=0){
            // When hours and seconds are present but minutes are zero, a zero minute count is
            // written out, so 3605 reads as 1 hour 0 minutes 5 seconds. Leading spaces are trimmed
            // before display.
            if(tmpHour!=0 && tmpMin==0){
                tmpText=tmpText+" 0 "+getString(R.string.label_Mins);
            }
            tmpText=tmpText+" "+tmpSec +" "+getString(R.string.label_Second);
        }
        // Only a rate of zero reaches this case, and it is shown as 0 seconds instead of an empty
        // label.
        if(tmpHour==0 && tmpMin==0 && tmpSec==0){
            tmpText="0" +" "+getString(R.string.label_Second);
        }

        txtSetSampleRate.setText(tmpText.trim());
        // number of records the meter type can hold
        int tmpVal=1;
        // A meter type that none of these branches matches keeps the initial 1, so the duration
        // row shows only a few hours or zero.
        if(dev.getMeterType()==0){
            tmpVal=48000;
        }else if (dev.getMeterType()==1||dev.getMeterType()==2){
            tmpVal=24000;
        }else if (dev.getMeterType()==3) {
            tmpVal = 16000;
        }
        // Record count times seconds per record, divided by 3600, gives whole hours, which are
        // then split into days and hours. For type 0 at 60 s: 48000 × 60 / 3600 = 800 hours, shown
        // as 33 days 8 hours. At the dialog's cap of 7200 s the product is at most 345,600,000,
        // which fits in an int.
        tmpVal=tmpVal*val;
        tmpVal=tmpVal/3600;
        int tmpDay=tmpVal/24;
        int tmpHR=tmpVal%24;
        // Hours are always shown, even when 0, and days are prefixed only when there is at least
        // one.
        String tmp=tmpHR+" "+getString(R.string.label_Hours);
        if(tmpDay>0){
            tmp=tmpDay+""+" "+getString(R.string.label_Days)+" "+tmp;
        }
        txtSamplDuration.setText(tmp);
    }

    /**
     * Puts the title bar into edit mode with this screen's title, a save listener and a back
     * listener. Save writes the committed fields to the logger, and back pops the fragment without
     * writing anything.
     */
    void setConfigMain(){

        ((AppMainActivity)getActivity()).getTitleBarMgr().Mode_EditData(getString(R.string.action_Configure), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing goes ahead only when the mode is neither 0 nor 1, the values the status
                // row shows as standby and recording. Otherwise the user is told to stop recording
                // first.
                if(dev.getMode() !=0 && dev.getMode() !=1){

                    pd= ProgressDialog.show(getActivity(), "",
                            getString(R.string.msg_Wait) + "...");
                    // The connect call, the device commands and the sleeps run on a new thread to
                    // keep the UI responsive. Every dialog, toast and navigation step is posted
                    // back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // waitDeviceReady blocks this worker thread. Only the btStatus__ready
                            // state continues to the write steps; any other state is reported as a
                            // connection failure.
                            dev.connect();
                            DeviceMgr.getInstance().waitDeviceReady();
                            if(DeviceMgr.getInstance().getBtStatus()==DeviceMgr.btStatus__ready) {
                                try {
                                    // The steps are spaced with pauses of 1000 ms before each of
                                    // the first two writes and 500 ms before the clock write. An
                                    // interrupted sleep is ignored and the sequence simply carries
                                    // on.
                                    Thread.sleep(1000);
                                }catch (Exception e){

                                }
                                // Sends the committed settings, narrowing the int modes to byte,
                                // which keeps only their low eight bits. A result of 0 is treated
                                // as success. Each result is also written to the file log, so a
                                // failing step can be found afterwards.
                                int result=dev.setMeter(alarmType,(byte)startMode,(byte)stopMode, (byte)loggingMode, (byte)startBtnDelayMode, sampleRate, delayStartTime, alarmCumulative, startTime, stopTime);
                                FileLoggerUtil.saveToFile("setMeter Result  ["+result+"] ",DeviceMgr.getInstance().ctx);
                                if(result==0){
                                    try {
                                        Thread.sleep(1000);
                                    }catch (Exception e){

                                    }
                                    // alarmSetting takes no arguments, so the thresholds reach it
                                    // through the device object's fields, which are set here just
                                    // before the call. They are copied only after setMeter
                                    // succeeds.
                                    dev.Hi1Enable=Hi1Enable;
                                    dev.Lo1Enable=Lo1Enable;
                                    dev.Hi1Value=Hi1Value;
                                    dev.Lo1Value=Lo1Value;
                                    dev.Hi2Enable=Hi2Enable;
                                    dev.Lo2Enable=Lo2Enable;
                                    dev.Hi2Value=Hi2Value;
                                    dev.Lo2Value=Lo2Value;
                                    dev.Hi3Enable=Hi3Enable;
                                    dev.Lo3Enable=Lo3Enable;
                                    dev.Hi3Value=Hi3Value;
                                    dev.Lo3Value=Lo3Value;
                                    result=dev.alarmSetting();
                                    FileLoggerUtil.saveToFile("alarmSetting Result  ["+result+"] ",DeviceMgr.getInstance().ctx);
                                    if(result==0){
                                        try {
                                            Thread.sleep(500);
                                        }catch (Exception e){

                                        }
                                        // The clock write runs last. Only when it also returns 0
                                        // does the screen show the toast, call setSkipTime and
                                        // close.
                                        result=dev.setTime();
                                        FileLoggerUtil.saveToFile("setTime Result  ["+result+"] ",DeviceMgr.getInstance().ctx);
                                        if(result==0){
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                    Toast.makeText(getActivity(), "Config Saved ", Toast.LENGTH_SHORT).show();
                                                    dev.setSkipTime();
                                                    getFragmentManager().popBackStack();
                                                }
                                            });
                                        }else{
                                            Log.d(TAG,"Set Time  Fail");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                    SimpleAlertDialog.showAlert(getActivity(),"","Set Time Fail  ");
                                                }
                                            });
                                        }

                                    }else{
                                        Log.d(TAG,"Set  Alarm Setting  Fail "+result);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pd.dismiss();
                                                SimpleAlertDialog.showAlert(getActivity(),"","Set Alarm Setting Fail ");
                                            }
                                        });
                                    }
                                }else{
                                    Log.d(TAG,"Set Meter  Fail "+result);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                            SimpleAlertDialog.showAlert(getActivity(),"","Set Meter Fail ");
                                        }
                                    });
                                }

                            }else{
                                Log.d(TAG,"connect Fail");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                        SimpleAlertDialog.showAlert(getActivity(),"","Connect Fail ");
                                    }
                                });

                            }
                            // This line runs after the success path and after every failure
                            // branch, so any path that finishes normally closes the connection
                            // opened above.
                            dev.disconnect();

                        }

                    }).start();


                }else{
                    SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_StopRecordBeforeConfigure));


                }

            }
        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getFragmentManager().popBackStack();

            }
        },getActivity());
    }
    /**
     * Builds a three-wheel picker for hours, minutes and 10-second steps, preset from sampleRate.
     * OK validates the total and commits it; Cancel changes nothing.
     */
    void showSelectSampleRateDialog() {
        selectSampleRateDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectSampleRateDialog.setContentView(R.layout.dialog_config_samplerate);

        WindowManager.LayoutParams wl = selectSampleRateDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // The window is placed 50 px down from the top, made 50 px narrower and 300 px shorter
        // than the screen, and drawn at 90% opacity. The other dialogs use the same pattern with a
        // 25 px left offset and a width 100 px less than the screen.
        wl.x =  0;
        wl.y =  50;
        wl.width=screenWidth-50;
        wl.height=screenHeight-300;
        // 设置对话框窗口的透明度，范围在0-1，完全透明到不透明
        wl.alpha = (float) 0.9;

        numberPickerSampleH=(NumberPicker) selectSampleRateDialog.findViewById(R.id.numberPickerSampleH);
        numberPickerSampleM=(NumberPicker) selectSampleRateDialog.findViewById(R.id.numberPickerSampleM);
        numberPickerSampleS=(NumberPicker) selectSampleRateDialog.findViewById(R.id.numberPickerSampleS);
        // The hour wheel has six entries, 0, 1 and 2 listed twice. setValue below uses the raw
        // hour, so an hour of 0 to 2 selects the first copy, and the modulo in OK maps either copy
        // back.
        final  String[] tmpH={"0","1", "2","0","1", "2"};
        numberPickerSampleH.setMinValue(0);
        numberPickerSampleH.setMaxValue(tmpH.length-1);
        numberPickerSampleH.setDisplayedValues(tmpH);
        numberPickerSampleH.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerSampleM.setMaxValue(59);
        numberPickerSampleM.setMinValue(0);

        // Wheel indexes 0 to 5 display 0 to 50 seconds in steps of 10.
        final  String[] tmpS={"0","10", "20","30","40", "50"};
        numberPickerSampleS.setMinValue(0);
        numberPickerSampleS.setMaxValue(tmpS.length-1);
        numberPickerSampleS.setDisplayedValues(tmpS);
        numberPickerSampleS.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // For example, 5420 s gives 90 minutes, so the wheels are set to hour 1, minute 30 and
        // seconds index 2. Seconds that are not a multiple of 10 drop to the lower step.
        int tmpMin=sampleRate/60;
        int tmpSec=sampleRate%60;
        int tmpHour=tmpMin/60;
        tmpMin=tmpMin%60;
        numberPickerSampleH.setValue(tmpHour);
        numberPickerSampleM.setValue(tmpMin);
        numberPickerSampleS.setValue(tmpSec/10);
        numberPickerSampleH.setWrapSelectorWheel(true);
        numberPickerSampleM.setWrapSelectorWheel(true);
        numberPickerSampleS.setWrapSelectorWheel(true);
        Button btnCancel = (Button) selectSampleRateDialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) selectSampleRateDialog.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSampleRateDialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the hour wheel repeats 0..2, so reduce it modulo 3
                int tmpVal=(numberPickerSampleH.getValue()%3)*60;
                // For example, hour index 4 (1 after the modulo), minute 30 and seconds index 2
                // give (60 + 30) × 60 + 20 = 5420 s.
                tmpVal=(tmpVal+numberPickerSampleM.getValue())*60;
                tmpVal=tmpVal+numberPickerSampleS.getValue()*10;
                // Only 1 to 7200 s is accepted. A total of 2 h 0 m 10 s (7210 s), or all zeros,
                // shows the rule alert and keeps the dialog open.
                if(tmpVal>7200||tmpVal<=0){
                    SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_SamplingRateRule));
                    return;
                }
                sampleRate=tmpVal;
                setSampleRateText(sampleRate);
                selectSampleRateDialog.dismiss();

            }
        });

        selectSampleRateDialog.show();
    }
    /**
     * Offers by-key, on-time and start-now. By-key and on-time only set the pending mode and open
     * a follow-up dialog that commits the choice; start-now commits at once.
     */
    void showSelectStartModeDialog() {
        selectStartModeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartModeDialog.setContentView(R.layout.dialog_config_starting_mode1);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectStartModeDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        rbStartByKey=(RadioButton) selectStartModeDialog.findViewById(R.id.rbStartByKey);
        rbStartOnTime=(RadioButton) selectStartModeDialog.findViewById(R.id.rbStartOnTime);
        rbStartNow=(RadioButton) selectStartModeDialog.findViewById(R.id.rbStartNow);
        // Preselects from the pending mode. Any value other than 0 or 1 leaves every button
        // unchecked.
        if(tmpStartMode==1){
            rbStartOnTime.setChecked(true);
        }else if(tmpStartMode==0){
            rbStartByKey.setChecked(true);
        }

        Button btnCancel = (Button) selectStartModeDialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) selectStartModeDialog.findViewById(R.id.btnOk);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartModeDialog.dismiss();
                // The dialog is dismissed first so that the follow-up dialog takes over. If
                // nothing is checked, pressing OK just closes it.
                if(rbStartByKey.isChecked()){

                    // Only the pending mode changes here. startMode is set when the delay dialog's
                    // OK runs, and that dialog's Cancel returns here.
                    tmpStartMode=0;
                    startBtnDelayMode=1;
                    showSelectStartDelayDialog();

                }else
                if(rbStartOnTime.isChecked()){

                    tmpStartMode=1;
                    startBtnDelayMode=1;
                    showSelectStartTimeDialog();}else
                if(rbStartNow.isChecked()){
                    // start now is an on-time start at the current time
                    startMode=1;
                    startTime=new Date();
                    tmpStartModeNow=1;
                    setStartMode();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the pending mode by copying it back from startMode and redraws the
                // row from the committed values.
                tmpStartMode=startMode;
                selectStartModeDialog.dismiss();
                setStartMode();
            }
        });

        selectStartModeDialog.show();
    }

    /**
     * Writes the start row from the committed values. For a key start with delayStartTime 15: 15 /
     * 6 = 2 hours and (15 % 6) × 10 = 30 minutes, shown as "2" followed by the hours label, then
     * 30 with the minutes and delay labels. An on-time start shows startTime.
     */
    void setStartMode(){
        // 0: start by key, otherwise start on time
        if(startMode==0){
            int tmpHour=delayStartTime/6;
            int tmpMin=(delayStartTime%6)*10;

            String tmpText=tmpMin +" "+getString(R.string.label_Mins)+" "+getString(R.string.label_Delay);
            if(tmpHour>0){
                tmpText=tmpHour+getString(R.string.label_Hours)+" "+tmpText;
            }
            // A zero delay uses one dedicated label instead of a 0-minute delay text.
            if(delayStartTime==0){
                txtStart.setText(getString(R.string.label_KeyNoDelay));
            }else{
                txtStart.setText(getString(R.string.label_Key)+"\n"+tmpText);
            }
        }else{
            txtStart.setText(getString(R.string.label_OnTime)+"\n"+sdf2.format(startTime));
            Log.d(TAG,"startTime  ["+sdf2.format(startTime)+"] ["+sdf.format(startTime)+"]" );
        }
    }

    /**
     * Picks a key-start delay as 0 to 24 hours plus a 10-minute step. OK commits both the delay
     * and the pending start mode, and Cancel goes back to the mode dialog.
     */
    void showSelectStartDelayDialog() {
        selectStartDelayDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartDelayDialog.setContentView(R.layout.dialog_config_starting_mode2);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectStartDelayDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        numberPickerStartDelayH=(NumberPicker) selectStartDelayDialog.findViewById(R.id.numberPickerStartDelayH);
        numberPickerStartDelayM=(NumberPicker) selectStartDelayDialog.findViewById(R.id.numberPickerStartDelayM);
        // delay is stored in 10 minute steps
        int tmpMin=delayStartTime%6;
        int tmpHour=delayStartTime/6;

            // For example, a delay of 15 sets hour 2 and minute index 3, which the wheel displays
            // as 30.
            numberPickerStartDelayH.setMaxValue(24);
            numberPickerStartDelayH.setMinValue(0);
            numberPickerStartDelayH.setValue(tmpHour);
            final  String[] tmpM={"0","10", "20","30","40", "50"};
            numberPickerStartDelayM.setMaxValue(tmpM.length-1);
            numberPickerStartDelayM.setMinValue(0);
            numberPickerStartDelayM.setDisplayedValues(tmpM);
            numberPickerStartDelayM.setValue(tmpMin);

        Button btnCancel = (Button) selectStartDelayDialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) selectStartDelayDialog.findViewById(R.id.btnOk);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The step count is hours × 6 plus the minute index. 24 hours plus 10 minutes
                // gives 145 and is rejected, so the largest accepted setting at 24 hours is 24 h 0
                // min (144).
                int tmpdelay=numberPickerStartDelayH.getValue()*6+numberPickerStartDelayM.getValue();
                if(tmpdelay>24*6){
                    SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_MaxDelayTime24H));
                    return;
                }
                selectStartDelayDialog.dismiss();
                delayStartTime=tmpdelay;
                String tmpText=numberPickerStartDelayM.getValue()*10 +" "+getString(R.string.label_Mins)+" "+getString(R.string.label_Delay);
                if(numberPickerStartDelayH.getValue()>0){
                    tmpText=numberPickerStartDelayH.getValue()+getString(R.string.label_Hours)+" "+tmpText;
                }
                // The delay flag follows the stored value, so a zero delay turns it off even
                // though choosing by-key start had set it to 1.
                startBtnDelayMode=delayStartTime==0?0:1;
                startMode=tmpStartMode;
                setStartMode();


            }
        });

        // Cancel reopens the mode dialog, and tmpStartMode stays at the by-key choice until that
        // dialog is confirmed or cancelled.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartDelayDialog.dismiss();
                showSelectStartModeDialog();
            }
        });

        selectStartDelayDialog.show();
    }

    /**
     * Date and time pickers preset from startTime. OK builds the new start time from them and
     * commits the pending on-time mode; Cancel goes back to the mode dialog.
     */
    void showSelectStartTimeDialog() {
        selectStartTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartTimeDialog.setContentView(R.layout.dialog_config_starting_mode3);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectStartTimeDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        datePickerStartTime=(DatePicker) selectStartTimeDialog.findViewById(R.id.datePickerStartTime);
        timePickerStartTime=(TimePicker) selectStartTimeDialog.findViewById(R.id.timePickerStartTime);
        Calendar tmpCal=Calendar.getInstance();
        tmpCal.setTime(startTime);
        datePickerStartTime.updateDate(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DAY_OF_MONTH));

        timePickerStartTime.setCurrentHour(tmpCal.get(Calendar.HOUR_OF_DAY));
        timePickerStartTime.setCurrentMinute(tmpCal.get(Calendar.MINUTE));
        // The listener keeps the chosen hour and minute in fields, and OK reads those fields
        // instead of querying the picker.
        timePickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timePickerStartTimeHour=hourOfDay;
                timePickerStartTimeMin=minute;
            }
        });
        timePickerStartTimeHour=tmpCal.get(Calendar.HOUR_OF_DAY);
        timePickerStartTimeMin=tmpCal.get(Calendar.MINUTE);
        timePickerStartTime.setIs24HourView(true);

        Button btnOk = (Button) selectStartTimeDialog.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartTimeDialog.dismiss();
                // The Date constructor takes years since 1900, a zero-based month as DatePicker
                // returns it, and local time. Seconds are set to 0, so the stored start always
                // falls on a whole minute.
                startTime=new Date(datePickerStartTime.getYear()-1900,datePickerStartTime.getMonth(),datePickerStartTime.getDayOfMonth(),timePickerStartTimeHour,timePickerStartTimeMin,0);

                startMode=tmpStartMode;


                setStartMode();
                // When the start is on-time and the stop is by date and time, a stop that is not
                // after the start only raises a warning. The chosen times are kept and can be
                // corrected afterwards.
                if(tmpStartMode==1&&tmpStopMode==1) {
                    if(stopTime.getTime()-startTime.getTime()<=0){
                        SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_StartTimeIsAfterStopTime));
                    }

                }


            }
        });

        Button btnCancel = (Button) selectStartTimeDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartTimeDialog.dismiss();
                showSelectStartModeDialog();

            }

        });

        selectStartTimeDialog.show();
    }

    /**
     * Both modes are committed values. A pair outside the four cases below leaves the end row's
     * text as it was.
     */
    void setStopMode(){
        // stopMode 0: by key, 1: on date/time; loggingMode 1: until memory full, 0: memory loop
        if(stopMode==0&&loggingMode==1){
            txtEnd.setText(getString(R.string.config_MemoryFullOrKeyStop));
        }else if(stopMode==0&&loggingMode==0){
            txtEnd.setText(getString(R.string.config_MemoryLoopTillKeyStop));
        }else if(loggingMode==1&&stopMode==1){
            txtEnd.setText(getString(R.string.config_MemoryFullOrOnDateTime)+"\n"+sdf2.format(stopTime));
        }else if(loggingMode==0&&stopMode==1){
            txtEnd.setText(getString(R.string.config_MemoryLoopTillDateTime)+"\n"+sdf2.format(stopTime));
        }

    }
    /**
     * Maps four radio buttons to stop and logging pairs: key stop with memory full (0,1), key stop
     * with memory loop (0,0), date-time stop with memory full (1,1), and date-time stop with
     * memory loop (1,0).
     */
    void showSelectStopModeDialog() {
        selectStopModeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStopModeDialog.setContentView(R.layout.dialog_config_stop_mode1);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectStopModeDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        rbStop1=(RadioButton) selectStopModeDialog.findViewById(R.id.rbStop1);
        rbStop2=(RadioButton) selectStopModeDialog.findViewById(R.id.rbStop2);
        rbStop3=(RadioButton) selectStopModeDialog.findViewById(R.id.rbStop3);
        rbStop4=(RadioButton) selectStopModeDialog.findViewById(R.id.rbStop4);
        // Preselects from the pending pair, so reopening after a stop-time Cancel shows the
        // date-time choice made before.
        if(tmpStopMode==0&&tmpLoggingMode==1){
            rbStop1.setChecked(true);
        }else if(tmpStopMode==0&&tmpLoggingMode==0){
            rbStop2.setChecked(true);
        }else if(tmpStopMode==1&&tmpLoggingMode==1){
            rbStop3.setChecked(true);
        }else if(tmpStopMode==1&&tmpLoggingMode==0){
            rbStop4.setChecked(true);
        }

        Button btnCancel = (Button) selectStopModeDialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) selectStopModeDialog.findViewById(R.id.btnOk);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectStopModeDialog.dismiss();
                // The key-stop choices commit at once. The date-time choices only set the pending
                // pair and open the stop-time dialog, whose OK commits it.
                if(rbStop1.isChecked()){
                    stopMode=0;
                    loggingMode=1;
                    tmpStopMode=0;
                    tmpLoggingMode=1;
                    setStopMode();
                }else

                if(rbStop2.isChecked()){
                    stopMode=0;
                    loggingMode=0;
                    tmpStopMode=0;
                    tmpLoggingMode=0;
                    setStopMode();
                }else
                if(rbStop3.isChecked()){

                    tmpStopMode=1;
                    tmpLoggingMode=1;
                    showSelectStopTimeDialog();

                }else if(rbStop4.isChecked()){
                    tmpStopMode=1;
                    tmpLoggingMode=0;
                    showSelectStopTimeDialog();

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel copies the committed pair back into the pending fields and redraws the
                // end row.
                tmpStopMode=stopMode;
                tmpLoggingMode=loggingMode;
                selectStopModeDialog.dismiss();
                setStopMode();
            }
        });

        selectStopModeDialog.show();
    }
    /**
     * Reuses the start-time layout and the same picker and hour/minute fields, preset from
     * stopTime. OK commits stopTime together with the pending stop and logging pair.
     */
    void showSelectStopTimeDialog() {
        selectStopTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStopTimeDialog.setContentView(R.layout.dialog_config_starting_mode3);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectStopTimeDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        datePickerStartTime=(DatePicker) selectStopTimeDialog.findViewById(R.id.datePickerStartTime);
        timePickerStartTime=(TimePicker) selectStopTimeDialog.findViewById(R.id.timePickerStartTime);
        Calendar tmpCal=Calendar.getInstance();
        tmpCal.setTime(stopTime);
        datePickerStartTime.updateDate(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DAY_OF_MONTH));

        timePickerStartTime.setCurrentHour(tmpCal.get(Calendar.HOUR_OF_DAY));
        timePickerStartTime.setCurrentMinute(tmpCal.get(Calendar.MINUTE));

        timePickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timePickerStartTimeHour=hourOfDay;
                timePickerStartTimeMin=minute;
            }
        });
        timePickerStartTimeHour=tmpCal.get(Calendar.HOUR_OF_DAY);
        timePickerStartTimeMin=tmpCal.get(Calendar.MINUTE);


        timePickerStartTime.setIs24HourView(true);

        Button btnOk = (Button) selectStopTimeDialog.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectStopTimeDialog.dismiss();

                // Built the same way as the start time: years since 1900, a zero-based month,
                // local time and 0 seconds.
                stopTime=new Date(datePickerStartTime.getYear()-1900,datePickerStartTime.getMonth(),datePickerStartTime.getDayOfMonth(),timePickerStartTimeHour,timePickerStartTimeMin,0);
                stopMode=tmpStopMode;
                loggingMode=tmpLoggingMode;
                setStopMode();

                // Uses the same warning-only check as the start dialog. Because the new stopTime
                // is already stored, a warning does not undo it.
                if(tmpStartMode==1&&tmpStopMode==1) {
                    if(stopTime.getTime()-startTime.getTime()<=0){
                        SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_StartTimeIsAfterStopTime));
                    }

                }

            }
        });

        Button btnCancel = (Button) selectStopTimeDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reopens the stop-mode dialog, which preselects the pending pair chosen
                // before.
                selectStopTimeDialog.dismiss();
                showSelectStopModeDialog();

            }

        });

        selectStopTimeDialog.show();
    }
    /**
     * Chooses between a single-event and a cumulative alarm and, for cumulative, a duration of 0
     * to 12 hours plus a 5-minute step. It reuses the delay picker fields for its own wheels,
     * which are looked up again from this dialog.
     */
    void showSelectAlarmCumulativeDialog() {
        selectAlarmCumulativeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectAlarmCumulativeDialog.setContentView(R.layout.dialog_config_alarm_cumulative);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectAlarmCumulativeDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        rbAlarmType1=(RadioButton) selectAlarmCumulativeDialog.findViewById(R.id.rbAlarmType1);
        rbAlarmType2=(RadioButton) selectAlarmCumulativeDialog.findViewById(R.id.rbAlarmType2);
        rbAlarmType3=(RadioButton) selectAlarmCumulativeDialog.findViewById(R.id.rbAlarmType3);
        layoutCumulativeTime=(LinearLayout) selectAlarmCumulativeDialog.findViewById(R.id.layoutCumulativeTime);
        numberPickerStartDelayH=(NumberPicker) selectAlarmCumulativeDialog.findViewById(R.id.numberPickerStartDelayH);
        numberPickerStartDelayM=(NumberPicker) selectAlarmCumulativeDialog.findViewById(R.id.numberPickerStartDelayM);


        // The duration block is shown only for the third choice, the cumulative one, and hidden
        // for the other two.
        rbAlarmType1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCumulativeTime.setVisibility(View.GONE);
            }
        });
        rbAlarmType2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCumulativeTime.setVisibility(View.GONE);
            }
        });
        rbAlarmType3.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCumulativeTime.setVisibility(View.VISIBLE);
            }
        });
        // The duration block starts hidden and is shown only when the stored type is cumulative.
        layoutCumulativeTime.setVisibility(View.GONE);
        // alarmType 0 preselects the second button and 1 preselects the third. The first button is
        // never preselected.
        if(alarmType==0){
            rbAlarmType2.setChecked(true);
        }else if(alarmType==1){
            rbAlarmType3.setChecked(true);
            layoutCumulativeTime.setVisibility(View.VISIBLE);
        }

        // cumulative time is stored in 5 minute steps
        numberPickerStartDelayH.setMaxValue(12);
        numberPickerStartDelayH.setMinValue(0);
        // For example, alarmCumulative 27 sets hour 2 and minute index 3, which the wheel displays
        // as 15.
        numberPickerStartDelayH.setValue(alarmCumulative/12);
        final  String[] tmpM={"0","5", "10","15","20", "25","30", "35","40","45", "50","55"};
        numberPickerStartDelayM.setMaxValue(tmpM.length-1);
        numberPickerStartDelayM.setMinValue(0);
        numberPickerStartDelayM.setDisplayedValues(tmpM);
        numberPickerStartDelayM.setValue(alarmCumulative%12);

        Button btnCancel = (Button) selectAlarmCumulativeDialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) selectAlarmCumulativeDialog.findViewById(R.id.btnOk);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This limit applies to every choice, not only cumulative. More than 144 steps (12
                // hours) is rejected, so 12 h 5 min, which is 145, fails even for a single-event
                // alarm.
                int tmpVal=numberPickerStartDelayH.getValue()*12+numberPickerStartDelayM.getValue();
                if(tmpVal>12*12){
                    SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_MaxCumulativeTime12Hour));
                    return;

                }
                // A cumulative alarm needs at least one step, which is 5 minutes.
                if(rbAlarmType3.isChecked()&&(numberPickerStartDelayH.getValue()*12+numberPickerStartDelayM.getValue())<1){
                    SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_MinCumulativeTime5Min));
                    return;

                }

                selectAlarmCumulativeDialog.dismiss();

                // The first two choices both give alarmType 0 and leave alarmCumulative unchanged.
                // Only the cumulative choice stores the wheel value.
                if(rbAlarmType1.isChecked()){

                    alarmType=0;
                }else if(rbAlarmType2.isChecked()){

                    alarmType=0;
                }else if(rbAlarmType3.isChecked()){
                    alarmType=1;
                    alarmCumulative=numberPickerStartDelayH.getValue()*12+numberPickerStartDelayM.getValue();
                }
                setAlarmType();

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmCumulativeDialog.dismiss();
            }
        });

        selectAlarmCumulativeDialog.show();
    }


    /**
     * Writes the alarm-type row and a summary of the enabled threshold channels, giving both
     * threshold rows the same text. Only the Hi enable flags are read; the threshold dialog sets
     * each Lo flag to the same value.
     */
    void setAlarmType(){


        Log.d(TAG,"setAlarmType   ["+ alarmType +"]   [" +
                ""+ Hi1Enable +"]["+ Hi1Value +"] ["+ Lo1Value +"]  ["+ Hi2Enable +"]["+ Hi2Value +"] ["+ Lo2Value +"]" +
                "  ["+ Hi3Enable +"]["+ Hi3Value +"] ["+ Lo3Value +"]  "
                );

        if(alarmType== 0) {

            txtAlarmType.setText(getString(R.string.label_SingleEvent));
        }else if(alarmType== 1){
            String tmpText="";
            // For example, 27 steps gives 27 / 12 = 2 hours and (27 % 12) × 5 = 15 minutes.
            int tmpHour=alarmCumulative/12;
            int tmpMin=(alarmCumulative%12)*5;

            tmpText=tmpMin +" "+getString(R.string.label_Mins);
            if(tmpHour>0){
                tmpText=tmpHour+getString(R.string.label_Hours)+" "+tmpText;
            }
            txtAlarmType.setText(getString(R.string.label_Cumulative)+", "+tmpText);
        }


        String str="";

        // Channel labels depend on the meter type: T for type 0, T1 and T2 for type 1, T and RH
        // for type 2, and T, RH and Baro for type 3.
        if(dev.getMeterType()==0) {
            if (Hi1Enable) {
                str = "T,";
            }
        }else if(dev.getMeterType()==1) {
            if (Hi1Enable||Hi2Enable) {
                if (Hi1Enable) {
                    str = "T1,";
                }
                if (Hi2Enable) {
                    str = str + "T2,";
                }
            }
        }else if(dev.getMeterType()==2) {
            if (Hi1Enable||Hi2Enable) {
                if (Hi1Enable) {
                    str = "T,";
                }
                if (Hi2Enable) {
                    str = str + "RH,";
                }
            }
        }else if(dev.getMeterType()==3) {
            if (Hi1Enable||Hi2Enable||Hi3Enable) {
                if (Hi1Enable) {
                    str = "T,";
                }
                if (Hi2Enable) {
                    str = str + "RH,";
                }
                if (Hi3Enable) {
                    str = str + "Baro,";
                }
            }
        }
        // Drops the trailing comma, so "T,Baro," becomes "T,Baro". An empty string stays empty.
        if(str.length()>1) {
            str = str.substring(0, str.length() - 1);
        }
        txtThreshold1.setText(str);
        txtThreshold2.setText(str);

    }

    /**
     * Shows one row per channel the meter type has, each with a checkbox, high and low text fields
     * and unit labels. OK validates the channels for the meter type, then stores the enables and
     * raw logger values in the fragment's fields.
     */
    void showSelectAlarmThresholdDialog() {
        selectAlarmThresholdDialog= new Dialog(getActivity(), R.style.MyDialog);
        selectAlarmThresholdDialog.setContentView(R.layout.dialog_config_alarm_threshold);
        // 获得dialog的window窗口
        WindowManager.LayoutParams wl = selectAlarmThresholdDialog.getWindow()
                .getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        wl.x =  25;
        wl.y =  50;
        wl.width=screenWidth-100;
        wl.height=screenHeight-300;
        wl.alpha = (float) 0.9;

        layoutP1=(LinearLayout) selectAlarmThresholdDialog.findViewById(R.id.layoutP1);
        cbP1=(CheckBox) selectAlarmThresholdDialog.findViewById(R.id.cbP1);
        txtP1H=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtP1H);
        txtP1L=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtP1L);
        TextView txtUnit1H=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtUnit1H);
        TextView txtUnit1L=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtUnit1L);
        layoutP2=(LinearLayout) selectAlarmThresholdDialog.findViewById(R.id.layoutP2);
        cbP2=(CheckBox) selectAlarmThresholdDialog.findViewById(R.id.cbP2);
        txtP2H=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtP2H);
        txtP2L=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtP2L);
        TextView txtUnit2H=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtUnit2H);
        TextView txtUnit2L=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtUnit2L);
        layoutP3=(LinearLayout) selectAlarmThresholdDialog.findViewById(R.id.layoutP3);
        cbP3=(CheckBox) selectAlarmThresholdDialog.findViewById(R.id.cbP3);
        txtP3H=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtP3H);
        txtP3L=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtP3L);
        TextView txtUnit3H=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtUnit3H);
        TextView txtUnit3L=(TextView) selectAlarmThresholdDialog.findViewById(R.id.txtUnit3L);

        // The meter type sets the labels, units and visible rows: type 0 has temperature only,
        // type 1 two temperatures, type 2 temperature and humidity, and type 3 adds pressure. Rows
        // the type does not use are hidden.
        if(dev.getMeterType()==0){
            cbP1.setText("T");
            layoutP2.setVisibility(View.GONE);
            layoutP3.setVisibility(View.GONE);
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));

        }else if(dev.getMeterType()==1){
            cbP1.setText("T1");
            cbP2.setText("T2");
            layoutP3.setVisibility(View.GONE);
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2L.setText(UnitConverter.temperatureUnit(dev));
        }else if(dev.getMeterType()==2){
            cbP1.setText("T");
            cbP2.setText("RH");
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2H.setText("%");
            txtUnit2L.setText("%");
            layoutP3.setVisibility(View.GONE);
        }else if(dev.getMeterType()==3){
            cbP1.setText("T");
            cbP2.setText("RH");
            cbP3.setText("Baro");
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2H.setText("%");
            txtUnit2L.setText("%");

            txtUnit3H.setText(UnitConverter.pressureUnit(dev));
            txtUnit3L.setText(UnitConverter.pressureUnit(dev));

        }

        // Unchecked channels start with their fields disabled and grey. The checkbox listeners
        // below keep that in step when the box is toggled.
        if(Hi1Enable) {
            cbP1.setChecked(true);
            txtP1H.setEnabled(true);
            txtP1L.setEnabled(true);
            txtP1H.setTextColor(Color.BLACK);
            txtP1L.setTextColor(Color.BLACK);
        } else{
            txtP1H.setEnabled(false);
            txtP1L.setEnabled(false);
            txtP1H.setTextColor(Color.GRAY);
            txtP1L.setTextColor(Color.GRAY);
        }
        // values outside the valid range are shown empty
        if ( Hi1Value<32667&& Hi1Value>=-220) {
            txtP1H.setText(df.format(UnitConverter.temperatureConvert(dev, Hi1Value)));
        } else {
            txtP1H.setText("");
        }
        // Uses the same raw window as the high value: -220 up to 32666. A value such as the short
        // maximum 32767 shows as blank.
        if ( Lo1Value<32667&& Lo1Value>=-220) {
            txtP1L.setText(df.format(UnitConverter.temperatureConvert(dev, Lo1Value)));
        } else {
            txtP1L.setText("");
        }

        if(Hi2Enable) {
            cbP2.setChecked(true);
            txtP2H.setEnabled(true);
            txtP2L.setEnabled(true);
            txtP2H.setTextColor(Color.BLACK);
            txtP2L.setTextColor(Color.BLACK);
        } else{
            txtP2H.setEnabled(false);
            txtP2L.setEnabled(false);
            txtP2H.setTextColor(Color.GRAY);
            txtP2L.setTextColor(Color.GRAY);
       }
        // Channel 2 is a temperature for type 1 and a humidity for types 2 and 3, and humidity
        // uses a lower bound of 0. For type 0 these fields are not filled.
        if(dev.getMeterType()==1) {
            if (Hi2Value < 32667 && Hi2Value >= -220) {
                txtP2H.setText(df.format(UnitConverter.temperatureConvert(dev, Hi2Value)));
            } else {
                txtP2H.setText("");
            }
            if (Lo2Value < 32667 && Lo2Value >= -220) {
                txtP2L.setText(df.format(UnitConverter.temperatureConvert(dev, Lo2Value)));
            } else {
                txtP2L.setText("");
            }
        }else if(dev.getMeterType()==2||dev.getMeterType()==3) {
            if (Hi2Value < 32667 && Hi2Value >= 0) {
                txtP2H.setText(df.format(UnitConverter.rhConvert(dev, Hi2Value)));
            } else {
                txtP2H.setText("");
            }
            if (Lo2Value < 32667 && Lo2Value >= 0) {
                txtP2L.setText(df.format(UnitConverter.rhConvert(dev, Lo2Value)));
            } else {
                txtP2L.setText("");
            }
        }

        if(Hi3Enable) {
            cbP3.setChecked(true);
            txtP3H.setEnabled(true);
            txtP3L.setEnabled(true);
            txtP3H.setTextColor(Color.BLACK);
            txtP3L.setTextColor(Color.BLACK);
        } else{
            txtP3H.setEnabled(false);
            txtP3L.setEnabled(false);
            txtP3H.setTextColor(Color.GRAY);
            txtP3L.setTextColor(Color.GRAY);
        }
        // Pressure fields are filled only for type 3, and only for raw values from 3000 up to
        // 32666.
        if(dev.getMeterType()==3) {
            if (Hi3Value < 32667 && Hi3Value >= 3000) {
                txtP3H.setText(df.format(UnitConverter.pressureConvert(dev, Hi3Value)));
            } else {
                txtP3H.setText("");
            }
            if (Lo3Value < 32667 && Lo3Value >= 3000) {
                txtP3L.setText(df.format(UnitConverter.pressureConvert(dev, Lo3Value)));
            } else {
                txtP3L.setText("");
            }
        }

        // Toggling a box only enables or greys its fields. The typed values stay, and OK still
        // validates them.
        cbP1 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txtP1H.setEnabled(b);
                txtP1L.setEnabled(b);
                txtP1H.setTextColor(b? Color.BLACK:Color.GRAY);
                txtP1L.setTextColor(b?  Color.BLACK:Color.GRAY);
            }
        });
        cbP2 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txtP2H.setEnabled(b);
                txtP2L.setEnabled(b);
                txtP2H.setTextColor(b?  Color.BLACK:Color.GRAY);
                txtP2L.setTextColor(b?  Color.BLACK:Color.GRAY);
            }
        });
        cbP3 .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txtP3H.setEnabled(b);
                txtP3L.setEnabled(b);
                txtP3H.setTextColor(b?  Color.BLACK:Color.GRAY);
                txtP3L.setTextColor(b?  Color.BLACK:Color.GRAY);
            }
        });

        Button btnCancel = (Button) selectAlarmThresholdDialog.findViewById(R.id.btnCancel);
        Button btnOk = (Button) selectAlarmThresholdDialog.findViewById(R.id.btnOk);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each field is parsed as a double and converted to a raw logger value. An empty
                // or unparsable field keeps 0, because parseDouble throws before the conversion
                // runs. For example, both temperature fields empty give 0 and 0, which passes
                // every check below.
                if(dev.getMeterType()==0) {
                    int tmpValH=0;
                    try{
                        tmpValH=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    int tmpValL=0;
                    try{
                        tmpValL=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));
                    }catch (Exception e){

                    }
                    // The checks run in order: low above high, then low under the minimum, then
                    // high over the maximum. The first failure shows an alert and keeps the dialog
                    // open, and disabled channels are checked as well.
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    // A raw temperature must lie within -220 to 1580. The alert text depends on
                    // whether the device shows Fahrenheit.
                    if(tmpValL<-220){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }else if(tmpValH>1580){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }
                }else if(dev.getMeterType()==1) {
                    // Type 1 validates both channels as temperatures with the same bounds and
                    // stops at the first failure.
                    int tmpValH=0;
                    Log.d(TAG,"1 txtP1L["+txtP1L.getText().toString()+"]    txtP1H["+txtP1H.getText().toString()+"]");
                    try{
                        tmpValH=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    int tmpValL=0;
                    try{
                        tmpValL=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    Log.d(TAG,"1 tmpValL["+tmpValL+"]    tmpValH["+tmpValH+"]");
                    if(tmpValL<-220){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }else if(tmpValH>1580){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }
                    tmpValH=0;
                    try{
                        tmpValH=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP2H.getText().toString()));

                    }catch (Exception e){

                    }
                    tmpValL=0;
                    try{
                        tmpValL=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP2L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    Log.d(TAG,"1 tmpValL["+tmpValL+"]    tmpValH["+tmpValH+"]");
                    if(tmpValL<-220){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }else if(tmpValH>1580){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }
                }else if(dev.getMeterType()==2) {
                    // Type 2 validates channel 1 as a temperature and channel 2 as a humidity,
                    // converting the humidity with rhConvertToLoggerVal.
                    int tmpValH=0;
                    try{
                        tmpValH=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    int tmpValL=0;
                    try{
                        tmpValL=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    if(tmpValL<-220){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }else if(tmpValH>1580){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }
                    tmpValH=0;
                    try{
                        tmpValH=UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2H.getText().toString()));

                    }catch (Exception e){

                    }
                    tmpValL=0;
                    try{
                        tmpValL=UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    // A raw humidity must lie within 0 to 1000.
                    if(tmpValL<0){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_HumidityValueRule));
                        return;
                    }else if(tmpValH>1000){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_HumidityValueRule));
                        return;
                    }
                }else if(dev.getMeterType()==3) {
                    // Type 3 validates temperature, humidity and pressure in that order and stops
                    // at the first failure.
                    int tmpValH=0;
                    try{
                        tmpValH=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    int tmpValL=0;
                    try{
                        tmpValL=UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    if(tmpValL<-220){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }else if(tmpValH>1580){
                        if(dev.getDegUnit()==LoggerDevice.UnitDeg_F) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_TemperatureValueRule2));
                        }
                        return;
                    }
                    tmpValH=0;
                    try{
                        tmpValH=UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2H.getText().toString()));

                    }catch (Exception e){

                    }
                    tmpValL=0;
                    try{
                        tmpValL=UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    if(tmpValL<0){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_HumidityValueRule));
                        return;
                    }else if(tmpValH>1000){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_HumidityValueRule));
                        return;
                    }
                    tmpValH=0;
                    try{
                        tmpValH=UnitConverter.pressureConvertToLoggerVal(dev,Double.parseDouble(txtP3H.getText().toString()));

                    }catch (Exception e){

                    }
                    tmpValL=0;
                    try{
                        tmpValL=UnitConverter.pressureConvertToLoggerVal(dev,Double.parseDouble(txtP3L.getText().toString()));
                    }catch (Exception e){

                    }
                    if(tmpValL>tmpValH){
                        SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_LowValueMoreThenHighValue));
                        return;
                    }
                    // A raw pressure must lie within 3000 to 11000, so an empty low field, which
                    // reads as 0, is rejected. The alert text depends on whether the pressure unit
                    // is inHg.
                    if(tmpValL<3000){
                        if(dev.getPressureUnit()==LoggerDevice.UnitPressure_inHg) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_PressureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_PressureValueRule2));
                        }
                        return;
                    }else if(tmpValH>11000){
                        if(dev.getPressureUnit()==LoggerDevice.UnitPressure_inHg) {
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_PressureValueRule1));
                        }else{
                            SimpleAlertDialog.showAlert(getActivity(),"",getString(R.string.msg_PressureValueRule2));
                        }
                        return;
                    }
                }

                // Validation passed, so the fields are parsed and converted again and stored.
                // Every value that passed lies between -220 and 11000, so the cast to short keeps
                // it unchanged.
                selectAlarmThresholdDialog.dismiss();

                if(dev.getMeterType()==0) {
                    // The Hi and Lo enables both follow the channel's single checkbox, which keeps
                    // setAlarmType's Hi-only summary accurate.
                    Hi1Enable=cbP1.isChecked();
                    Lo1Enable=cbP1.isChecked();
                    Hi1Value=0;
                    try{
                        Hi1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo1Value=0;
                    try{
                        Lo1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));

                    }catch (Exception e){

                    }
                }else if(dev.getMeterType()==1) {
                    // Type 1 stores both channels as temperatures, matching how they were
                    // validated above.
                    Hi1Enable=cbP1.isChecked();
                    Lo1Enable=cbP1.isChecked();
                    Hi1Value=0;
                    try{
                        Hi1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo1Value=0;
                    try{
                        Lo1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));

                    }catch (Exception e){

                    }
                    Hi2Enable=cbP2.isChecked();
                    Lo2Enable=cbP2.isChecked();
                    Hi2Value=0;
                    try{
                        Hi2Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP2H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo2Value=0;
                    try{
                        Lo2Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP2L.getText().toString()));

                    }catch (Exception e){

                    }
                }else if(dev.getMeterType()==2) {
                    Hi1Enable=cbP1.isChecked();
                    Lo1Enable=cbP1.isChecked();
                    Hi1Value=0;
                    try{
                        Hi1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo1Value=0;
                    try{
                        Lo1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));

                    }catch (Exception e){

                    }
                    // For types 2 and 3, channel 2 is stored through the humidity conversion.
                    Hi2Enable=cbP2.isChecked();
                    Lo2Enable=cbP2.isChecked();
                    Hi2Value=0;
                    try{
                        Hi2Value=(short)UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo2Value=0;
                    try{
                        Lo2Value=(short)UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2L.getText().toString()));

                    }catch (Exception e){

                    }
                }else if(dev.getMeterType()==3) {
                    Hi1Enable=cbP1.isChecked();
                    Lo1Enable=cbP1.isChecked();
                    Hi1Value=0;
                    try{
                        Hi1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo1Value=0;
                    try{
                        Lo1Value=(short)UnitConverter.temperatureConvertToLoggerVal(dev,Double.parseDouble(txtP1L.getText().toString()));

                    }catch (Exception e){

                    }
                    Hi2Enable=cbP2.isChecked();
                    Lo2Enable=cbP2.isChecked();
                    Hi2Value=0;
                    try{
                        Hi2Value=(short)UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo2Value=0;
                    try{
                        Lo2Value=(short)UnitConverter.rhConvertToLoggerVal(dev,Double.parseDouble(txtP2L.getText().toString()));

                    }catch (Exception e){

                    }
                    // Only type 3 stores pressure. For other types the Hi3 and Lo3 copies keep the
                    // values read from the device.
                    Hi3Enable=cbP3.isChecked();
                    Lo3Enable=cbP3.isChecked();
                    Hi3Value=0;
                    try{
                        Hi3Value=(short)UnitConverter.pressureConvertToLoggerVal(dev,Double.parseDouble(txtP3H.getText().toString()));

                    }catch (Exception e){

                    }
                    Lo3Value=0;
                    try{
                        Lo3Value=(short)UnitConverter.pressureConvertToLoggerVal(dev,Double.parseDouble(txtP3L.getText().toString()));

                    }catch (Exception e){

                    }
                }
                // Refreshes both summary rows from the new enable flags. Nothing reaches the
                // device until save.
                setAlarmType();

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmThresholdDialog.dismiss();
            }
        });

        selectAlarmThresholdDialog.show();
    }
}
