/*
 * Shows the logger devices from DeviceMgr in pages of three, one per fixed slot layout, with a row
 * of dot images for moving between pages. onResume registers this fragment as a device callback,
 * loads the list and draws the page; device add and remove callbacks reload the list and redraw on
 * the UI thread, and onPause unregisters. Tapping a device shuts down the shown DeviceViews, then
 * either opens PasswordActivity or swaps in FragmentDeviceAction. Tapping the info icon starts an
 * alarm load through ConnectActivity, and a success result swaps in FragmentDetails. onCreateView
 * must run before showPage, because it captures the inflater and the slot layouts.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceView;
import az_88363.cloudnest.com.az_88363jp.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;

import java.util.List;

public class FragmentListLogger extends Fragment implements IDeviceCallback {
    static String TAG = "FragmentListLogger";
    private LayoutInflater inflater;
    /**
     * One DeviceView per slot. Any non-null view is shut down before it is dropped, and the field
     * is then set to null so it is not shut down twice.
     */
    DeviceView viewDev1;
    DeviceView viewDev2;
    DeviceView viewDev3;

    LinearLayout layoutLogget1;
    LinearLayout layoutLogget2;
    LinearLayout layoutLogget3;
    LinearLayout layoutPages;
    /**
     * nowPage is zero-based. totalPages is recomputed on every showPage call and bounds both
     * goPage and the dot row.
     */
    int nowPage = 0;
    int totalPages = 0;
    /**
     * clickedDevid is set by the info icon and read on an alarm-load success. clickedDeviceId is
     * set by a device tap and read when the password result is 0.
     */
    String clickedDevid;
    String clickedDeviceId;
    List<LoggerDevice> devs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for inflateView, which runs later from showPage and not only during view creation.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_list_logger,container,false);
        layoutLogget1 = (LinearLayout) view.findViewById(R.id.layoutLogget1);
        layoutLogget2 = (LinearLayout) view.findViewById(R.id.layoutLogget2);
        layoutLogget3 = (LinearLayout) view.findViewById(R.id.layoutLogget3);
        layoutPages = (LinearLayout) view.findViewById(R.id.layoutPages);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        ((AppMainActivity)getActivity()).getTitleBarMgr().Mode_ShowBack(getString(R.string.title_loggers), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        // The callback is registered before the list is read, so a device added or removed after
        // this point still triggers a reload.
        DeviceMgr.getInstance().addCallback(this);
        devs = DeviceMgr.getInstance().listDevice();
        showPage();
    }

    /**
     * Out-of-range requests are ignored rather than clamped; with 2 pages, goPage(2) and
     * goPage(-1) do nothing.
     */
    public void goPage(int pageIndex) {
        if (pageIndex < 0)
            return;
        if (pageIndex >= totalPages)
            return;
        nowPage = pageIndex;
        showPage();
    }

    void showPage() {
        // Ceiling of size / 3: 7 devices give 2 + 1 = 3 pages, and 6 devices give exactly 2.
        totalPages = devs.size() / 3 + (devs.size() % 3 == 0 ? 0 : 1);

        //limit page , if devices removed.
        if (nowPage >= totalPages)      nowPage = totalPages - 1;
        // With an empty list, totalPages is 0 and the line above sets nowPage to -1, so it is
        // reset here to 0; no slot is then filled and no dots are drawn.
        if (nowPage < 0)                nowPage = 0;

        //inflate devices
        layoutLogget1.removeAllViews();
        // The old DeviceView is shut down before its slot is refilled, so views from the previous
        // page are not left running.
        if (viewDev1 != null) {
            viewDev1.shutdown();
            viewDev1 = null;
        }
        layoutLogget2.removeAllViews();
        if (viewDev2 != null) {
            viewDev2.shutdown();
            viewDev2 = null;
        }
        layoutLogget3.removeAllViews();
        if (viewDev3 != null) {
            viewDev3.shutdown();
            viewDev3 = null;
        }

        // Slot n is filled only when the list holds at least nowPage*3+n devices. For example, 7
        // devices on page 2 fill slot 1 with index 6, and slots 2 and 3 stay empty.
        if (devs.size() >= nowPage * 3 + 1) {
            int index = nowPage * 3;
            viewDev1 = inflateView(devs.get(index));
            layoutLogget1.addView(viewDev1.getView());
        }
        if (devs.size() >= nowPage * 3 + 2) {
            int index = nowPage * 3 + 1;
            viewDev2 = inflateView(devs.get(index));
            layoutLogget2.addView(viewDev2.getView());
        }
        if (devs.size() >= nowPage * 3 + 3) {
            int index = nowPage * 3 + 2;
            viewDev3 = inflateView(devs.get(index));
            layoutLogget3.addView(viewDev3.getView());
        }



        //inflate page index

        layoutPages.removeAllViews();
        for (int page = 0; page < totalPages; page++) {

            ImageView dotView = new ImageView(getActivity());

            // The current page's dot gets p13_1 and no listener. Every other dot gets p13_2 and a
            // listener that jumps to its page.
            if (page == nowPage) {
                dotView.setImageResource(R.drawable.p13_1);
                layoutPages.addView(dotView);
            } else {

                dotView.setImageResource(R.drawable.p13_2);
                layoutPages.addView(dotView);
                dotView.setOnClickListener(new ChangePageClick(page));

            }

        }



    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no add or remove callback reaches a paused
        // fragment.
        DeviceMgr.getInstance().removeCallback(this);
    }

    DeviceView inflateView(LoggerDevice dev) {
        // Inflated with no parent; showPage attaches the view to its slot layout.
        View view = inflater.inflate(R.layout.item_logger, null);
        DeviceView dv = new DeviceView(view, dev, getActivity());
        // The listeners capture the device MAC rather than the LoggerDevice. ViewClickListener
        // therefore looks the device up again at click time and does nothing if the device has
        // since been removed.
        view.setOnClickListener(this.new ViewClickListener(dev.getMac()));
        ((ImageView)view.findViewById(R.id.imageInfo)).setOnClickListener(this.new InfoClickListener(dev.getMac()));
        return dv;
    }

    @Override
    public void onDataUpdate(LoggerDevice dev) {

    }

    @Override
    public void onAddDevice(LoggerDevice dev) {
        // The list is replaced here, on the calling thread, while the view rebuild is posted to
        // the UI thread because showPage touches views.
        devs = DeviceMgr.getInstance().listDevice();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage();
            }
        });

    }

    @Override
    public void onRemoveDevice(LoggerDevice dev) {
        devs = DeviceMgr.getInstance().listDevice();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage();
            }
        });
    }

    class ViewClickListener implements View.OnClickListener {
        String deviceid;
        public ViewClickListener(String devid) {
            this.deviceid = devid;
        }
        @Override
        public void onClick(View v) {
            LoggerDevice dev;
            dev = DeviceMgr.getInstance().getDevice(deviceid);
            if (dev == null)
                return;

            // Remembered so that the request-4 result can open the same device after the password
            // check.
            clickedDeviceId = deviceid;

            // Every slot view is shut down before this screen is left, whether for the password
            // screen or for the device action fragment.
            if (viewDev1 != null) {
                viewDev1.shutdown();
                layoutLogget1.removeAllViews();
                viewDev1 = null;
            }

            if (viewDev2 != null) {
                viewDev2.shutdown();
                layoutLogget2.removeAllViews();
                viewDev2 = null;
            }

            if (viewDev3 != null) {
                viewDev3.shutdown();
                layoutLogget3.removeAllViews();
                viewDev3 = null;
            }

            // Devices with password use enabled go to PasswordActivity under request code 4, whose
            // result is handled in onActivityResult.
            if (dev.getUsePassword() == LoggerDevice.PasswordStatus_Enable) {
                Intent intent = new Intent();
                intent.putExtra("devId", deviceid);
                intent.setClass(FragmentListLogger.this.getActivity(), PasswordActivity.class);
                startActivityForResult(intent, 4);
            } else {
                goDeviceAction(deviceid);
            }
        }

    }

    class InfoClickListener implements View.OnClickListener {
        String deviceid;

        public InfoClickListener(String deviceid) {
            this.deviceid = deviceid;
        }

        @Override
        public void onClick(View v) {
            clickedDevid = this.deviceid;
            ConnectActivity.loadAlarm(FragmentListLogger.this, clickedDevid);
        }
    }

    /**
     * Replaces content_frame and adds the change to the back stack as "device", so Back returns to
     * this list.
     */
    void goDeviceAction(String deviceId) {
        FragmentDeviceAction fda = new FragmentDeviceAction();
        fda.setDeviceid(deviceId);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fda);
        transaction.addToBackStack("device");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the alarm load started from InfoClickListener. Failure results only show a
        // toast.
        if (requestCode == ConnectActivity.ACTION__LoadAlarm) {
            switch (resultCode) {
                case ConnectActivity.ResultCode__LoadAlarmFail:
                    Toast.makeText(getActivity(), "Load alarm fail ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__NoAction:
                    Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__ConnectFail:
                    Toast.makeText(getActivity(), "Connect Fail ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__Success:
                    // On success the slot views are torn down, as in ViewClickListener, before
                    // FragmentDetails replaces this fragment.
                    if (viewDev1 != null) {
                        viewDev1.shutdown();
                        layoutLogget1.removeAllViews();
                        viewDev1 = null;
                    }

                    if (viewDev2 != null) {
                        viewDev2.shutdown();
                        layoutLogget2.removeAllViews();
                        viewDev2 = null;
                    }

                    if (viewDev3 != null) {
                        viewDev3.shutdown();
                        layoutLogget3.removeAllViews();
                        viewDev3 = null;
                    }

                    FragmentDetails fd = new FragmentDetails();
                    fd.setDeviceid(this.clickedDevid);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fd);
                    transaction.addToBackStack("device");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();

                    break;
                default:
                    break;
            }
        } else if (requestCode == 4) {
            // Password result: 0 continues to the device action for clickedDeviceId, 1 and 2 only
            // show a toast, and any other value is ignored.
            switch (resultCode) {
                case 2:
                    Toast.makeText(getActivity(), "Wrong password", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Device Offline", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    goDeviceAction(clickedDeviceId);
                    break;
                default:
                    break;
            }
        }
    }

    class ChangePageClick implements View.OnClickListener {
        int page;

        public ChangePageClick(int page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // This sets the page directly without goPage's range check; page is always below
            // totalPages because the dots are created in a loop bounded by it.
            nowPage = page;
            showPage();
        }
    }

}
