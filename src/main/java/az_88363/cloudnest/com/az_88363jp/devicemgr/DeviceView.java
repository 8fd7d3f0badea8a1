/*
 * Shows one LoggerDevice's readings, mode, alarms and battery level in a layout and keeps them
 * current. The constructor looks up the widgets and hides the rows that the device's meter type
 * does not use. It then sets the row titles and units, draws the first values through updateVal
 * and registers with the DeviceMgr singleton as an IDeviceCallback. When onDataUpdate gets a
 * device whose MAC matches, it calls updateVal again on the UI thread of the stored Activity.
 * shutdown removes the callback and drops the Activity, so it belongs at the end of this view's
 * life.
 */
package az_88363.cloudnest.com.az_88363jp.devicemgr;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363jp.R;
import az_88363.cloudnest.com.az_88363jp.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;

public class DeviceView implements IDeviceCallback {
    /**
     * Root layout that every widget below is looked up in; getView returns it.
     */
    View v;
    LoggerDevice device;
    /**
     * Used to post repaints to the UI thread and to read the status strings; shutdown sets it to
     * null.
     */
    Activity activity;
    /**
     * Selects which rows are used. Going by the titles set below, 0 is one temperature, 1 is two
     * temperatures, 2 is temperature and RH, and 3 is temperature, RH and pressure.
     */
    int meterType;

    ImageView imgBattery;
    /**
     * Summary alarm icon, made visible whenever any row alarm icon is shown.
     */
    ImageView imgAlarm;

    /**
     * Row alarm icons; rows 1 to 3 are driven by bit pairs of the alarm flag, and row 5 is only
     * ever hidden.
     */
    ImageView imgAlarm1;
    ImageView imgAlarm2;
    ImageView imgAlarm3;
    ImageView imgAlarm5;

    TextView txtSN;
    TextView txtStatus;
    TextView txtVal1Title;
    TextView txtVal2Title;
    TextView txtVal3Title;
    TextView txtVal5Title;

    TextView txtVal1;
    TextView txtVal2;
    TextView txtVal3;
    TextView txtVal5;
    TextView txtId;

    /**
     * Suffixes appended to the formatted values of rows 1 to 3; updateVal sets them again at its
     * start.
     */
    String unit1;
    String unit2;
    String unit3;
    String unit4;
    String unit5;


    /**
     * One decimal for readings, so 23.46 gives "23.5"; at least two digits for error codes, so 2
     * gives "02".
     */
    static DecimalFormat df = new DecimalFormat("0.0");
    static DecimalFormat errDf = new DecimalFormat("00");

    public DeviceView(View v, LoggerDevice device, Activity activity){
        this.v= v;
        this.device= device;
        this.activity= activity;
        // Read only here, so a later change to the device's meter type is not picked up by this
        // view.
        meterType = device.getMeterType();

        imgBattery= (ImageView) v.findViewById( R.id.imgBattery) ;
        imgAlarm= (ImageView) v.findViewById( R.id.imgAlarm) ;

        imgAlarm1= (ImageView) v.findViewById( R.id.imgAlarm1) ;
        imgAlarm2= (ImageView) v.findViewById( R.id.imgAlarm2) ;
        imgAlarm3= (ImageView) v.findViewById( R.id.imgAlarm3) ;
        imgAlarm5= (ImageView) v.findViewById( R.id.imgAlarm5) ;

        txtSN= (TextView) v.findViewById( R.id.txtSN) ;
        txtStatus= (TextView) v.findViewById( R.id.txtStatus) ;
        txtVal1Title= (TextView) v.findViewById( R.id.txtVal1Title) ;
        txtVal2Title= (TextView) v.findViewById( R.id.txtVal2Title) ;
        txtVal3Title= (TextView) v.findViewById( R.id.txtVal3Title) ;
        txtVal5Title= (TextView) v.findViewById( R.id.txtVal5Title) ;

        txtVal1= (TextView) v.findViewById( R.id.txtVal1) ;
        txtVal2= (TextView) v.findViewById( R.id.txtVal2) ;
        txtVal3= (TextView) v.findViewById( R.id.txtVal3) ;
        txtVal5= (TextView) v.findViewById( R.id.txtVal5) ;

        txtId= (TextView) v.findViewById( R.id.txtId) ;

        txtSN.setText("s/n:"+ device.getSnString());
        // The layout may lack txtId, in which case findViewById gives null and the name is
        // skipped.
        if(txtId!=null){
            txtId.setText(device.getDeviceName());
        }

        // Hidden until updateVal finds a set alarm bit.
        imgAlarm.setVisibility(View.INVISIBLE);

        Log.d("DeviceView", "meterType "+meterType);

        // Unused rows are made INVISIBLE, not GONE, so they keep their space in the layout. The
        // default case hides nothing and keeps the layout's own titles.
        switch(meterType){
            case 0:

                imgAlarm1.setVisibility(View.INVISIBLE);
                imgAlarm2.setVisibility(View.INVISIBLE);
                imgAlarm3.setVisibility(View.INVISIBLE);
                imgAlarm5.setVisibility(View.INVISIBLE);

                txtVal2Title.setVisibility(View.INVISIBLE);
                txtVal3Title.setVisibility(View.INVISIBLE);
                txtVal5Title.setVisibility(View.INVISIBLE);

                txtVal2.setVisibility(View.INVISIBLE);
                txtVal3.setVisibility(View.INVISIBLE);
                txtVal5.setVisibility(View.INVISIBLE);

                txtVal1Title.setText("T1:");
                unit1= UnitConverter.temperatureUnit(device);

                break;

            case 1:
            case 2:
                imgAlarm1.setVisibility(View.INVISIBLE);
                imgAlarm2.setVisibility(View.INVISIBLE);
                imgAlarm3.setVisibility(View.INVISIBLE);
                imgAlarm5.setVisibility(View.INVISIBLE);

                txtVal3Title.setVisibility(View.INVISIBLE);
                txtVal5Title.setVisibility(View.INVISIBLE);

                txtVal3.setVisibility(View.INVISIBLE);
                txtVal5.setVisibility(View.INVISIBLE);

                txtVal1Title.setText("T1:");
                unit1= UnitConverter.temperatureUnit(device);

                // Type 1 shows a second temperature in row 2; type 2 shows humidity in percent.
                if(meterType==1){

                    txtVal2Title.setText("T2:");
                    unit2= UnitConverter.temperatureUnit(device);

                }else{

                    txtVal2Title.setText("RH:");
                    unit2= "%";

                }

                break;

            case 3:// T,RH,Pres

                imgAlarm1.setVisibility(View.INVISIBLE);
                imgAlarm2.setVisibility(View.INVISIBLE);
                imgAlarm3.setVisibility(View.INVISIBLE);
                imgAlarm5.setVisibility(View.INVISIBLE);

                txtVal5Title.setVisibility(View.INVISIBLE);

                txtVal5.setVisibility(View.INVISIBLE);

                txtVal1Title.setText("T1:");
                unit1= UnitConverter.temperatureUnit(device);

                txtVal2Title.setText("RH:");
                unit2= "%";

                txtVal3Title.setText("P:");
                unit3= UnitConverter.pressureUnit(device);

                break;
            default:
                break;
        }

        // Fills in the values now, on the calling thread, so the view is complete before any
        // onDataUpdate arrives after registration.
        updateVal();
        DeviceMgr.getInstance().addCallback(this);
    }

    public View getView(){
        return v;
    }

    /**
     * Removes the callback before clearing activity, because onDataUpdate uses activity to post
     * the repaint.
     */
    public void shutdown(){
        DeviceMgr.getInstance().removeCallback(this);
        activity= null;
    }

    /**
     * Device additions and removals are ignored by this single-device view.
     */
    @Override
    public void onAddDevice(final LoggerDevice device){

    }

    @Override
    public void onRemoveDevice(LoggerDevice device){

    }

    /**
     * Only a device whose MAC equals this view's device triggers a repaint. The repaint is posted
     * with runOnUiThread because Android views may only be changed on the UI thread. updateVal
     * then reads this.device, not the parameter.
     */
    @Override
    public void onDataUpdate(final LoggerDevice device){
        Log.d("DeviceView", "onDataUpdate ");
        if(device.getMac().equals(this.device.getMac())){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVal();
                }
            });
        }

    }

    /**
     * Sets units, formats each used row, then sets status text, alarm colours and icons, battery
     * icon, serial and name. It changes views, so it must run on the UI thread.
     */
    public void updateVal(){
        // Units are read again on every call, so the suffixes follow whatever UnitConverter
        // returns for this device now.
        switch (meterType){
            case 0:
                unit1= UnitConverter.temperatureUnit(device);
                break;

            case 1:
            case 2:
                unit1= UnitConverter.temperatureUnit(device);
                if(meterType==1){
                    unit2= UnitConverter.temperatureUnit(device);
                }else{
                    unit2= "%";
                }
                break;

            case 3:
                unit1= UnitConverter.temperatureUnit(device);
                unit2= "%";
                unit3= UnitConverter.pressureUnit(device);
                break;

            default:
                break;
        }

        // A raw value below 32667 is a reading. From 32667 up, it is shown as an error code of
        // 32767 minus the value: 32765 gives "E02" and 32667 gives "E100". Temperatures and
        // pressure pass through UnitConverter before the one-decimal format.
        switch (meterType){
            case 0:
                if(device.getVal1()<32667){
                    txtVal1.setText(df.format(UnitConverter.temperatureConvert(device, device.getVal1()))+ unit1);
                }else{
                    txtVal1.setText("E"+ errDf.format(32767 - device.getVal1()));
                }
                break;

            case 1:
                if(device.getVal1()<32667){
                    txtVal1.setText(df.format(UnitConverter.temperatureConvert(device, device.getVal1()))+ unit1);
                }else{
                    txtVal1.setText("E"+ errDf.format(32767 - device.getVal1()));
                }

                if(device.getVal2()<32667){
                    txtVal2.setText(df.format(UnitConverter.temperatureConvert(device, device.getVal2()))+ unit2);
                }else{
                    txtVal2.setText("E"+ errDf.format(32767 - device.getVal2()));
                }
                break;

            case 2:
                if(device.getVal1()<32667){
                    txtVal1.setText(df.format(UnitConverter.temperatureConvert(device, device.getVal1()))+ unit1);
                }else{
                    txtVal1.setText("E"+ errDf.format(32767 - device.getVal1()));
                }

                if(device.getVal2()<32667){
                    // Humidity comes in tenths and is only scaled, not converted: 455 gives
                    // "45.5%".
                    txtVal2.setText( df.format(device.getVal2()/10d)+ unit2);
                }else{
                    txtVal2.setText("E"+ errDf.format(32767 - device.getVal2()));
                }
                break;

            case 3:
                if(device.getVal1()<32667){
                    txtVal1.setText(df.format(UnitConverter.temperatureConvert(device, device.getVal1()))+ unit1);
                }else{
                    txtVal1.setText("E"+ errDf.format(32767 - device.getVal1()));
                }

                if(device.getVal2()<32667){
                    txtVal2.setText( df.format(device.getVal2()/10d)+ unit2);
                }else{
                    txtVal2.setText("E"+ errDf.format(32767 - device.getVal2()));
                }

                if(device.getVal3()<32667){
                    txtVal3.setText(df.format(UnitConverter.pressureConvert(device, device.getVal3()))+ unit3);
                }else{
                    txtVal3.setText("E"+ errDf.format(32767 - device.getVal3()));
                }

                Log.d("DeviceView", "txtVal1["+ txtVal1.getText()+ "]     txtVal2["+ txtVal2.getText()
                        + "]         txtVal3["+ txtVal3.getText()+ "]    ");
                break;

            default:
                break;
        }



        // Modes 0, 1 and 2 map to the standby, record and stopped strings; any other mode clears
        // the text.
        if(device.getMode()==0){
            txtStatus.setText(activity.getString(R.string.status_Standby));
        }else if(device.getMode()==1){
            txtStatus.setText(activity.getString(R.string.status_Record));
        }else if(device.getMode()==2){
            txtStatus.setText(activity.getString(R.string.status_Stopped));
        }else{
            txtStatus.setText("");
        }

        // All alarm icons are hidden, and each row's text colour is set back to black below, so an
        // alarm that has cleared since the last update does not stay shown.
        imgAlarm.setVisibility(View.INVISIBLE);

        imgAlarm1.setVisibility(View.INVISIBLE);
        imgAlarm2.setVisibility(View.INVISIBLE);
        imgAlarm3.setVisibility(View.INVISIBLE);
        imgAlarm5.setVisibility(View.INVISIBLE);

        // Each row uses a pair of bits: row 1 uses 0x80/0x40, row 2 uses 0x20/0x10 and row 3 uses
        // 0x08/0x04. Both bits set shows p12_1, only the higher bit shows p11 and only the lower
        // bit shows p12. Any set bit also turns the value red and shows imgAlarm. Example: 0xA0
        // gives p11 on row 1 and p11 on row 2.
        byte alarmFlag= device.getAlarmFlag();
        switch (meterType){
            case 0:
                txtVal1.setTextColor(Color.parseColor("#000000"));

                // The byte is sign-extended to int, but the 0x80 mask still isolates its top bit,
                // so a negative flag tests correctly.
                if((alarmFlag& 0x80)!=0&&(alarmFlag& 0x40)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p12_1);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x80)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p11);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x40)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p12);
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                break;

            // Types 1 and 2 share the same two bit pairs; type 0 checks only the row 1 pair.
            case 1:
            case 2:
                txtVal1.setTextColor(Color.parseColor("#000000"));
                txtVal2.setTextColor(Color.parseColor("#000000"));

                if((alarmFlag& 0x80)!=0&&(alarmFlag& 0x40)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p12_1);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x80)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p11);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x40)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p12);
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                if((alarmFlag& 0x20)!=0&&(alarmFlag& 0x10)!=0){
                    txtVal2.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm2.setVisibility(View.VISIBLE);
                    imgAlarm2.setImageResource(R.drawable.p12_1);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x20)!=0){
                    txtVal2.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm2.setVisibility(View.VISIBLE);
                    imgAlarm2.setImageResource(R.drawable.p11);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x10)!=0){
                    txtVal2.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm2.setVisibility(View.VISIBLE);
                    imgAlarm2.setImageResource(R.drawable.p12);
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                break;

            case 3:
                txtVal1.setTextColor(Color.parseColor("#000000"));
                txtVal2.setTextColor(Color.parseColor("#000000"));
                txtVal3.setTextColor(Color.parseColor("#000000"));

                // The added 0xFF mask does not change the result of this test.
                if((alarmFlag& 0x80&0xFF)!=0&&(alarmFlag& 0x40&0xFF)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p12_1);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x80)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p11);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x40)!=0){
                    txtVal1.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm1.setVisibility(View.VISIBLE);
                    imgAlarm1.setImageResource(R.drawable.p12);
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                if((alarmFlag& 0x20)!=0&&(alarmFlag& 0x10)!=0){
                    txtVal2.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm2.setVisibility(View.VISIBLE);
                    imgAlarm2.setImageResource(R.drawable.p12_1);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x20)!=0){
                    txtVal2.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm2.setVisibility(View.VISIBLE);
                    imgAlarm2.setImageResource(R.drawable.p11);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x10)!=0){
                    txtVal2.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm2.setVisibility(View.VISIBLE);
                    imgAlarm2.setImageResource(R.drawable.p12);
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                if((alarmFlag& 0x08)!=0&&(alarmFlag& 0x04)!=0){
                    txtVal3.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm3.setVisibility(View.VISIBLE);
                    imgAlarm3.setImageResource(R.drawable.p12_1);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x08)!=0){
                    txtVal3.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm3.setVisibility(View.VISIBLE);
                    imgAlarm3.setImageResource(R.drawable.p11);
                    imgAlarm.setVisibility(View.VISIBLE);
                }else if((alarmFlag& 0x04)!=0){
                    txtVal3.setTextColor(Color.parseColor("#FF0000"));
                    imgAlarm3.setVisibility(View.VISIBLE);
                    imgAlarm3.setImageResource(R.drawable.p12);
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                break;

            default:
                break;
        }



        // Above 66 shows p7, above 11 up to 66 shows p8, otherwise p9; for example 50 gives p8.
        if(device.getBattery()>66){
            this.imgBattery.setImageResource(R.drawable.p7);
        }else if(device.getBattery()>11){
            this.imgBattery.setImageResource(R.drawable.p8);
        }else{
            this.imgBattery.setImageResource(R.drawable.p9);
        }

        // Serial and name are written on every update, not only in the constructor, so a changed
        // name shows up.
        txtSN.setText("s/n:"+ device.getSnString());

        if(txtId!=null){
            txtId.setText(device.getDeviceName());
        }
    }

}
