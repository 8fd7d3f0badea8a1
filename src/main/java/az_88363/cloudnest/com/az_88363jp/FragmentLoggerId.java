/*
 * Shows and edits the settings of one logger device, looked up in DeviceMgr by the id given to
 * setDeviceid, which must be set before the view is created. onCreateView fills the name, serial,
 * status, battery, alarm, temperature unit and four-digit password controls from the device once.
 * After that, onDataUpdate refreshes only status, alarm and battery through updateVal; it is
 * registered in onResume and removed in onPause. The title bar's save action validates the name
 * and password and passes them to ConnectActivity.setName, and onActivityResult reports the
 * outcome codes. onResume also shows the last known network or GPS position as three-decimal
 * longitude and latitude.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.CharUtil;
import az_88363.cloudnest.com.az_88363jp.utils.SimpleAlertDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Registered with DeviceMgr as an IDeviceCallback only between onResume and onPause, so device
 * updates reach it only while it is resumed.
 */
public class FragmentLoggerId extends Fragment implements IDeviceCallback {
    static String TAG = "FragmentLoggerId";
    /**
     * Key for DeviceMgr.getDevice in onCreateView; it must be set through setDeviceid before the
     * view is created, or the lookup receives null.
     */
    String deviceid;
    private LayoutInflater inflater;
    /**
     * Device shown on this screen, fetched once in onCreateView and read again by updateVal and
     * the save handler; onDataUpdate compares incoming devices against its MAC.
     */
    private LoggerDevice dev;
    ImageView imgBattery;
    ImageView imgAlarm;
    ImageView imgId;
    ProgressDialog pd;
    TextView txtStatus;
    EditText txtName;
    EditText txtPassword;
    CheckBox cbEnablePassword;
    RadioButton rbUnit1;
    RadioButton rbUnit2;

    TextView txtGPS1;
    TextView txtGPS2;
    EditText txtSnEdit;
    LinearLayout layoutSnEdit;

    /**
     * Counts taps on the ID image. From 5 on, the serial editor is visible and the save handler
     * passes txtSnEdit's text to ConnectActivity.setName; below 5 it passes null in that position.
     */
    int clickCount=0;

    public void setDeviceid(String devid)
    {
        this.deviceid= devid;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.inflater = inflater;
        // Looked up before the layout is inflated; a null result is handled further down by
        // leaving the screen.
        this.dev = DeviceMgr.getInstance().getDevice(deviceid);

        boolean showUnitConfig=true;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loggerid, container, false);
        layoutUnit1=(LinearLayout) view.findViewById(R.id.layoutUnit1);
        layoutUnit2=(LinearLayout) view.findViewById(R.id.layoutUnit2);
        txtPassword=(EditText) view.findViewById(R.id.txtPassword);
        cbEnablePassword=(CheckBox) view.findViewById(R.id.cbEnablePassword) ;
        txtName = (EditText) view.findViewById(R.id.txtName);
        rbUnit1=(RadioButton) view.findViewById(R.id.rbUnit1);
        rbUnit2=(RadioButton) view.findViewById(R.id.rbUnit2);
        txtGPS1=(TextView) view.findViewById(R.id.txtGPS1);
        txtGPS2=(TextView) view.findViewById(R.id.txtGPS2);

        txtSnEdit=(EditText) view.findViewById(R.id.txtSnEdit);
        layoutSnEdit=(LinearLayout) view.findViewById(R.id.layoutSnEdit);

        imgId = (ImageView) view.findViewById(R.id.imgId);
        // Tapping the ID image five times reveals the serial number editor
        imgId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
                if(clickCount>=5)
                {
                    // Every tap from the fifth on reloads the serial into the editor, so text
                    // typed there is replaced if the image is tapped again.
                    layoutSnEdit.setVisibility(view.VISIBLE);
                    txtSnEdit.setText(dev.getSnString());
                }
            }
        });

        // With no device for the id, the fragment pops itself off the back stack and returns no
        // view, so none of the code below runs.
        if(dev==null)
        {
            getFragmentManager().popBackStack();
            return null;

        }
        txtName.setText(dev.getDeviceName().trim());

        imgBattery= (ImageView) view.findViewById(R.id.imgBattery);
        imgAlarm= (ImageView) view.findViewById(R.id.imgAlarm);
        TextView txtSN = (TextView) view.findViewById(R.id.txtSN) ;
        txtStatus = (TextView) view.findViewById(R.id.txtStatus) ;

txtSN.setText("s/n:"+dev.getSnString());

        imgAlarm.setVisibility(View.INVISIBLE);

       // Modes 0, 1 and 2 map to standby, recording and stopped, and any other mode leaves the
       // status blank; updateVal repeats this mapping on each data update.
       if(dev.getMode()== 0)
       {
           txtStatus.setText(getActivity().getString(R.string.status_Standby));
       }
       else if(dev.getMode()==1)
       {
           txtStatus.setText(getActivity().getString(R.string.status_Record));
       }
       else if(dev.getMode()==2)
       {
           txtStatus.setText(getActivity().getString(R.string.status_Stopped));
       }
        else
       {
           txtStatus.setText("");
       }


            // Battery above 66 shows p7, above 11 up to 66 shows p8, and 11 or less shows p9; e.g.
            // 66 gives p8 and 11 gives p9.
            if(dev.getBattery()>66)
            {
                imgBattery.setImageResource(R.drawable.p7);
            }
            else if(dev.getBattery()>11)
            {
                imgBattery.setImageResource(R.drawable.p8);
            }
            else
            {
                imgBattery.setImageResource(R.drawable.p9);
            }

            byte metertype= dev.getMeterType();
            byte alarmflg=dev.getAlarmFlag();
            // Each meter type checks its own pairs of alarm bits: type 0 checks only 0x80/0x40,
            // types 1 and 2 add 0x20/0x10, and type 3 adds 0x08/0x04. Any set bit in a checked
            // pair shows the alarm icon, so flag 0x10 shows it on type 1 but not on type 0. Other
            // types show no alarm and keep the layout's unit labels.
            if(metertype==0) {
                // alarmflg is a signed byte, but & with an int literal keeps the bit: (byte)0x80
                // is -128, and -128 & 0x80 is 0x80, which is non-zero.
                if ((alarmflg & 0x80) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                else if ((alarmflg & 0x40) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                rbUnit1.setText("C");
                rbUnit2.setText("F");
            }else if(metertype==1|metertype==2)
            {
                if ((alarmflg & 0x80) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                else if ((alarmflg & 0x40) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                if ((alarmflg & 0x20) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                else if ((alarmflg & 0x10) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                // Type 2 adds RH to both unit choices, while type 1 shows plain C and F.
                if(metertype==1) {
                    rbUnit1.setText("C");
                    rbUnit2.setText("F");
                }
                else if(metertype==2) {
                    rbUnit1.setText("C,RH");
                    rbUnit2.setText("F,RH");

                }
            }
            else if(metertype==3) {

                if ((alarmflg & 0x80) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                else if ((alarmflg & 0x40) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                if ((alarmflg & 0x20) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                else if ((alarmflg & 0x10) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }

                if ((alarmflg & 0x08) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                else if ((alarmflg & 0x04) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }


                rbUnit1.setText("C,RH,hpa");
                rbUnit2.setText("F,RH,inHg");
            }

        // Any unit other than UnitDeg_C selects the second radio button, and the save handler maps
        // that button back to UnitDeg_F.
        if(dev.getDegUnit()==LoggerDevice.UnitDeg_C)
        {
            rbUnit1.setChecked(true);
            rbUnit2.setChecked(false);
        }
        else
        {
            rbUnit1.setChecked(false);
            rbUnit2.setChecked(true);

        }

        // Pads the stored password on the left with zeros and keeps the last four characters, e.g.
        // 42 becomes 000042 and then 0042. The result fits the exactly-four-character rule the
        // save handler enforces.
        String passwd = "0000"+dev.getPassword();
        passwd=passwd.substring(passwd.length()-4);
        txtPassword.setText(passwd);
        if(dev.getUsePassword()==LoggerDevice.PasswordStatus_Enable){
        cbEnablePassword.setChecked(true);
            txtPassword.setEnabled(true);
        }
        else{
            cbEnablePassword.setChecked(false);
            txtPassword.setEnabled(false);
        }

        // Only enables or disables the field; the typed password is still validated and sent on
        // save when the box is unchecked.
        cbEnablePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                txtPassword.setEnabled(isChecked);
            }
        });

        // Boolean.parseBoolean gives true only for the text true in any letter case, so any other
        // value hides the unit rows. If reading the resource throws, the default true is kept and
        // the rows stay visible.
        try{
        showUnitConfig=Boolean.parseBoolean(getResources().getString(R.string.showUnitConfig));
        }catch(Exception e){}


        if(showUnitConfig==false)
        {
            // INVISIBLE hides the rows but keeps their space in the layout.
            layoutUnit1.setVisibility(View.INVISIBLE);
            layoutUnit2.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    LinearLayout layoutUnit1;
    LinearLayout layoutUnit2;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeCallback in onPause, so onDataUpdate runs only while the fragment is
        // resumed.
        DeviceMgr.getInstance().addCallback(this);

        // ボタン押下処理を追加
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_EditData(getString(R.string.action_LoggerID), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save checks run in order: password length, numeric parse and range, name length,
                // then printable characters. The first failure shows a toast and returns without
                // calling ConnectActivity.
                String name = txtName.getText().toString();
                String pass = txtPassword.getText().toString();
                // Exactly four characters are required; e.g. 123 is rejected, while 0123 passes
                // and parses to 123.
                if (pass.length()!=4) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getActivity().getText(R.string.msg_PasswordRule), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                int pw=-1;
                if(!"".equals(pass) ) {
                    try {
                        // A four-character value can still fail here: 12a4 throws and reaches the
                        // catch, while -123 parses to -123 and is rejected by the range check.
                        pw = Integer.parseInt(pass);
                        if (pw > 9999 | pw < 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getActivity().getText(R.string.msg_PasswordRule), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getActivity().getText(R.string.msg_PasswordRule), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                }
                // Names longer than 7 characters are rejected; an empty name passes this check and
                // goes on to the printable test.
                if (name == null || name.length() > 7) {
                    Log.d(TAG,"name too Long");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getActivity().getText(R.string.msg_NameRule), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                else if(!CharUtil.IsPrintableString(name))
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getActivity().getText(R.string.msg_NameRule2), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // The serial argument is the editor text only after the fifth tap on the ID image,
                // otherwise null. The unit is C when the first radio button is checked, and pw is
                // sent along with the enable flag even when the flag is false. onActivityResult
                // handles ConnectActivity's result codes.
                ConnectActivity.setName(FragmentLoggerId.this, deviceid, name,clickCount>=5?txtSnEdit.getText().toString():null,rbUnit1.isChecked()?LoggerDevice.UnitDeg_C:LoggerDevice.UnitDeg_F, cbEnablePassword.isChecked(),pw);
           }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the screen without saving.
                getFragmentManager().popBackStack();
            }
        },getActivity());

        // The position is read again on every resume.
        getLocation();
    }

    public void onPause()
    {
        super.onPause();
        // Balances addCallback in onResume so the fragment does not stay registered with DeviceMgr
        // while paused.
        DeviceMgr.getInstance().removeCallback(this);
        isRunning=false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is examined; requestCode and data are ignored, and codes not listed here
        // do nothing.
        switch(resultCode)
        {
            case ConnectActivity.ResultCode__Success:
                Toast.makeText(getActivity(), "Config Saved ", Toast.LENGTH_SHORT).show();
                // Only a successful save leaves the screen; the other outcomes keep it open.
                getFragmentManager().popBackStack();
                break;
            case ConnectActivity.ResultCode__NoAction:
                Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT).show();
                break;
            case ConnectActivity.ResultCode__ConnectFail:
                SimpleAlertDialog.showAlert(getActivity(),"",getActivity().getText(R.string.msg_ConnectFail).toString());
                break;
            case ConnectActivity.ResultCode__SetNameFail:
                SimpleAlertDialog.showAlert(getActivity(),"",getActivity().getText(R.string.msg_SetNameFail).toString());
                break;
        }
    }
         private LocationManager mLocationManager;
            /**
             * The lint check is suppressed; without location permission granted,
             * getLastKnownLocation throws SecurityException, and no position is shown.
             */
            @SuppressLint("MissingPermission")
            public Location getLocation() {
                mLocationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
                Location loc = null;
                try {
                    // Tries the network provider first and falls back to GPS only when the network
                    // provider has no stored fix; neither call waits for a new fix.
                    loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(loc==null)loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    // the user has not granted or has revoked the location permission
                }
                Log.v("Status", "---location:" + loc);
                if(loc != null) {
                    // The sign becomes a hemisphere letter and the value is made positive, e.g.
                    // longitude -122.41942 shows 122.419 W. A value of exactly 0 takes the else
                    // branch, so longitude 0 shows 0.000 W and latitude 0 shows 0.000 S.
                    if(loc.getLongitude()>0) {
                        txtGPS1.setText(df.format(loc.getLongitude())+" E");
                    }else
                    {
                        txtGPS1.setText(df.format(loc.getLongitude()*-1)+" W");
                    }
                    if(loc.getLatitude()>0) {
                        txtGPS2.setText(df.format(loc.getLatitude())+" N" );
                    }else
                    {
                        txtGPS2.setText(df.format(loc.getLatitude()*-1)+" S" );
                    }
                }else
                {
                    // Clears both lines when no fix is stored or permission is missing.
                    txtGPS1.setText("");
                    txtGPS2.setText("");
                }
                return loc;
            }


    static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
    boolean isRunning = true;


    int count=0;
    @Override
    public void onDataUpdate(LoggerDevice dev) {
        Log.d(TAG,"onDataUpdate ");
        // Filters by MAC so updates for other devices are ignored. updateVal then reads the
        // fragment's own dev field, not the dev parameter that shadows it here.
        if(dev.getMac().equals(this.dev.getMac())) {
            // The view changes in updateVal are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                     updateVal();
                }
            });
        }
    }

    DecimalFormat df=new DecimalFormat("0.000");

    /**
     * Refreshes only status, alarm icon and battery from dev. The name, serial, unit and password
     * fields are left alone, so edits in progress survive an update.
     */
    public void updateVal()
    {
        byte metertype=dev.getMeterType();
        if(dev.getMode()==0)
        {
            txtStatus.setText(getActivity().getText(R.string.status_Standby));
        }
        else if(dev.getMode()==1)
        {
            txtStatus.setText(getActivity().getText(R.string.status_Record));

        }
        else if(dev.getMode()==2)
        {
            txtStatus.setText(getActivity().getText(R.string.status_Stopped));
        }
        else
        {
            txtStatus.setText("");
        }

        // Hidden first so the icon disappears once the device clears its alarm bits; the checks
        // below can only make it visible.
        imgAlarm.setVisibility(View.INVISIBLE);

        byte alarmflg=dev.getAlarmFlag();
        if(metertype==0) {
            // All three branches of each pair do the same thing, so the icon shows when either bit
            // of a pair is set. The bit pairs per meter type are the same as in onCreateView.
            if ((alarmflg & 0x80) != 0 & (alarmflg & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }else if ((alarmflg & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if ((alarmflg & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }


        }else if(metertype==1 |metertype==2){
            if ((alarmflg & 0x80) != 0 & (alarmflg & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }else if ((alarmflg & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if ((alarmflg & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

            if ((alarmflg & 0x20) != 0 & (alarmflg & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }else if ((alarmflg & 0x20) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if ((alarmflg & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }



        }
        else if(metertype==3) {
            if ((alarmflg & 0x80) != 0 & (alarmflg & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }else if ((alarmflg & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if ((alarmflg & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

            if ((alarmflg & 0x20) != 0 & (alarmflg & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }else if ((alarmflg & 0x20) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if ((alarmflg & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

            if ((alarmflg & 0x08) != 0 & (alarmflg & 0x04) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }else if ((alarmflg & 0x08) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            else if ((alarmflg & 0x04) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

        }

        // Same battery thresholds as in onCreateView.
        if (dev.getBattery() > 66) {
            imgBattery.setImageResource(R.drawable.p7);
        } else if (dev.getBattery() > 11) {
            imgBattery.setImageResource(R.drawable.p8);
        } else {
            imgBattery.setImageResource(R.drawable.p9);
        }


    }

    /**
     * Required by IDeviceCallback; this screen does nothing when devices are added or removed.
     */
    @Override
    public void onAddDevice(LoggerDevice device) {

    }

    @Override
    public void onRemoveDevice(LoggerDevice device) {

    }
}
