/*
 * Shows a ticking progress row until DeviceMgr lists at least one logger, then replaces the
 * content frame with FragmentListLogger. onResume checks the list at once and otherwise registers
 * for onAddDevice. The once-a-second ticker also polls the list on each tick, so either path can
 * make the switch. onPause stops the ticker and unregisters, so the callback acts only while the
 * page is shown.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;

public class FragmentScanning extends Fragment implements IDeviceCallback
{
    static String TAG = "FragmentScanning";

    TextView txtProgress;

    /**
     * Cleared by onPause to end the ticker loop and set again by onResume before a new ticker
     * starts.
     */
    boolean isRunning = true;
    int     count     = 0;

    private LayoutInflater  inflater;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        txtProgress = ( TextView )view.findViewById(R.id.txtProgress2);
        txtProgress.setText("□ □ □ □");

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Set again, as onPause clears it
        isRunning = true;
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while(isRunning)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // Checked again after the sleep so a pause during it posts nothing.
                    if(isRunning)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Polled every tick besides the callback; the callback is removed
                                // before switching so onAddDevice does not switch a second time.
                                if(DeviceMgr.getInstance().listDevice().size() > 0)
                                {
                                    DeviceMgr.getInstance().removeCallback(FragmentScanning.this);

                                    changeToLoggerListPage();
                                }

                                count++;
                                // Cycles 1, 2, 3, 4, 0: one more square each second, then all
                                // cleared.
                                count = count % 5;

                                if(count == 0)
                                {
                                    txtProgress.setText("□ □ □ □");
                                }
                                else if(count == 1)
                                {
                                    txtProgress.setText("■ □ □ □");
                                }
                                else if(count == 2)
                                {
                                    txtProgress.setText("■ ■ □ □");
                                }
                                else if(count == 3)
                                {
                                    txtProgress.setText("■ ■ ■ □");
                                }
                                else if(count == 4)
                                {
                                    txtProgress.setText("■ ■ ■ ■");
                                }
                            }
                        });
                    }
                }
            }
        })).start();

        // A device already listed switches straight away; otherwise the page waits for onAddDevice
        // or the ticker's poll.
        if(DeviceMgr.getInstance().listDevice().size() > 0)
        {
            changeToLoggerListPage();
        }
        else
        {
            DeviceMgr.getInstance().addCallback(this);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // 停掉 Thread
        isRunning = false;
        // A device found while paused is taken up by the next onResume.
        DeviceMgr.getInstance().removeCallback(this);
    }


    @Override
    public void onAddDevice(LoggerDevice dev) { DeviceMgr.getInstance().removeCallback(FragmentScanning.this); changeToLoggerListPage(); }
    @Override
    public void onRemoveDevice(LoggerDevice dev) { }
    @Override
    public void onDataUpdate(LoggerDevice dev) { }

    void changeToLoggerListPage()
    {
        FragmentListLogger frag = new FragmentListLogger();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaced without addToBackStack, so Back from the logger list does not return to this
        // page.
        transaction.replace(R.id.content_frame, frag);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.commit();
    }
}
