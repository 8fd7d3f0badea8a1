/*
 * Shows the action screen for one logger device, found in DeviceMgr by the MAC given to
 * setDeviceid before the view is created. onCreateView looks the device up and binds the tiles.
 * onResume builds a DeviceView, wires the readout, logger id, configure and start/stop tiles, and
 * registers this fragment as a DeviceMgr callback, which onPause undoes. Configure and start/stop
 * go through ConnectActivity, whose results come back in onActivityResult. Device updates refresh
 * the start/stop tile, and a missing or removed device sends the user back to the logger list.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceView;
import az_88363.cloudnest.com.az_88363jp.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.SimpleAlertDialog;

public class FragmentDeviceAction extends Fragment implements IDeviceCallback {
    static String TAG = FragmentDeviceAction.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * MAC of the device shown; the lookup in onCreateView uses it and both device callbacks call
     * equals on it, so it must be set, non-null, before the view is created.
     */
    String deviceid;//MAC

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }


    private View layoutReadout, layoutLoggerId, layoutStopLogging, layoutConfigure;
    ImageView imgStartStop;
    TextView txtStartSrop;
    private LoggerDevice dev;
    View v;
    DeviceView viewDev;

    /**
     * Picks the start/stop tile from the device mode: modes 0 and 1 show the stop icon and label,
     * mode 2 shows start, and any other value leaves the tile as it was. It reads dev, so callers
     * need a non-null device.
     */
    void setStartStopBtn() {
        if (dev.getMode() == 0) {
            imgStartStop.setImageResource(R.drawable.p16);
            txtStartSrop.setText(getString(R.string.action_Stop));
        } else if (dev.getMode() == 1) {
            imgStartStop.setImageResource(R.drawable.p16);
            txtStartSrop.setText(getString(R.string.action_Stop));
        } else if (dev.getMode() == 2) {
            imgStartStop.setImageResource(R.drawable.p6x);
            txtStartSrop.setText(getString(R.string.action_Start));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        v = inflater.inflate(R.layout.fragment_action, container, false);
        // Looked up once per view creation; onResume reuses this reference and does not look the
        // device up again.
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        layoutConfigure = v.findViewById(R.id.layoutConfigure);
        layoutReadout = v.findViewById(R.id.layoutReadout);
        layoutStopLogging = v.findViewById(R.id.layoutStopLogging);
        layoutLoggerId = v.findViewById(R.id.layoutLoggerId);
        imgStartStop = (ImageView) v.findViewById(R.id.imgStartStop);
        txtStartSrop = (TextView) v.findViewById(R.id.txtStartSrop);
        // A device the manager no longer knows leaves dev null; onResume then exits the view.
        if (dev != null) {
            setStartStopBtn();
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // viewDev is still null when onResume left early for a missing device; shutting it down
        // and unregistering here pairs with onResume, so callbacks arrive only while the fragment
        // is resumed.
        if (viewDev != null) {
            viewDev.shutdown();
        }
        DeviceMgr.getInstance().removeCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume" + (dev == null ? "" : "  getDegUnit[" + dev.getDegUnit() + "][" + dev.getPressureUnit() + "]"));
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack(getString(R.string.title_loggers), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitView();
            }
        });
        if (dev == null) {
            exitView();
            return;
        }

        // A new DeviceView is made on each resume; the previous one was shut down in onPause.
        viewDev = new DeviceView(v, dev, getActivity());

        layoutReadout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A log point count of 0 means there is nothing to read out, so the readout screen
                // is not opened.
                if (dev.getLogPoint() == 0) {
                    Toast.makeText(getActivity(), "No Log Data", Toast.LENGTH_SHORT).show();
                    return;
                }


                FragmentReadOut frg = new FragmentReadOut();
                frg.setDeviceid(deviceid);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, frg);
                // Added to the back stack so Back returns to this action screen.
                transaction.addToBackStack("device");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        });

        layoutLoggerId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentLoggerId frg = new FragmentLoggerId();
                frg.setDeviceid(deviceid);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, frg);
                transaction.addToBackStack("device");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        });

        layoutConfigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back in onActivityResult under ACTION__LoadAlarm, and the
                // configure screen opens only on success.
                ConnectActivity.loadAlarm(FragmentDeviceAction.this, deviceid);
            }
        });

        layoutStopLogging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting from mode 0 or 2 needs logging settings first: while
                // getIsSettingLogging() is 0 the user is told to configure. In mode 1, or once
                // settings exist, the request goes to ConnectActivity and its result returns under
                // ACTION__StartStopLog.
                if ((dev.getMode() == 0 || dev.getMode() == 2) && dev.getIsSettingLogging() == 0) {
                    SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_PleaseConfigBeforeStartLogging));
                } else {
                    ConnectActivity.startStopLog(FragmentDeviceAction.this, deviceid);
                }
            }
        });

        // Registering last means device callbacks only arrive after the tiles and DeviceView are
        // set up.
        setStartStopBtn();
        DeviceMgr.getInstance().addCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful alarm load moves on to FragmentConfigure; the three failure codes show
        // a toast and other codes do nothing.
        if (requestCode == ConnectActivity.ACTION__LoadAlarm) {//Load alarm
            switch (resultCode) {
                case ConnectActivity.ResultCode__ConnectFail:
                    Toast.makeText(getActivity(), "Connect Fail ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__NoAction:
                    Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__LoadAlarmFail:
                    Toast.makeText(getActivity(), "Load alarm fail ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__Success:
                    FragmentConfigure frg = new FragmentConfigure();
                    frg.setDeviceid(deviceid);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, frg);
                    transaction.addToBackStack("device");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    break;

            }
        } else if (requestCode == ConnectActivity.ACTION__StartStopLog) {//Start / stop logging
            // Connection failure and start/stop failure show the same connect-fail alert; result
            // codes not listed show nothing.
            switch (resultCode) {
                case ConnectActivity.ResultCode__ConnectFail:
                    SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_ConnectFail));
                    break;
                case ConnectActivity.ResultCode__NoAction:
                    Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__StartStopLogFail:
                    SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_ConnectFail));

                    break;

            }
        }
    }

    @Override
    public void onAddDevice(LoggerDevice dev) {

    }

    @Override
    public void onRemoveDevice(LoggerDevice dev) {
        // Reacts only to removal of this fragment's own device, and leaves only after the user
        // dismisses the offline alert.
        if (deviceid.equals(dev.getMac())) {
            SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_DeviceIsOffline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitView();
                }
            });
        }
    }

    /**
     * Replaces this screen with the logger list without adding to the back stack, so Back does not
     * return here; the DeviceView is shut down first since onPause may not have run yet.
     */
    void exitView() {
        if (viewDev != null) {
            viewDev.shutdown();
        }
        FragmentListLogger frg = new FragmentListLogger();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, frg);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Override
    public void onDataUpdate(LoggerDevice dev) {
        // Updates for other devices are ignored.
        if (deviceid.equals(dev.getMac())) {
            setStartStopBtn();
        }

    }
}
