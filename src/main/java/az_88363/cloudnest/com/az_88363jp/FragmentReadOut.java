/*
 * Connects to one logger, reads its settings, alarm state and stored records, writes them to the
 * database, and animates progress while that runs. onCreateView looks the device up by deviceid
 * and starts the connect. The first onResume starts a download thread and a progress ticker. The
 * download thread waits for the connection, then calls loadSetting, loadAlarm and download in that
 * order, stopping at the first failure. It reports each outcome on the UI thread, which
 * disconnects and shows an alert whose button pops back. The ticker runs once a second; the
 * threads share isRunning, which stops it, and saveRecords, which switches it from download
 * percent to save percent.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.SimpleAlertDialog;
import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FragmentReadOut extends Fragment
{
    static String TAG = "FragmentReadOut";
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Formats percentages with one decimal, so a ratio of 0.25 shows as 25.0.
     */
    static DecimalFormat    df  = new DecimalFormat("0.0");

    TextView txtProgress;
    TextView txtProgress2;

    /**
     * Must be set through setDeviceid before the view is created, as onCreateView looks the device
     * up by it.
     */
    String   deviceid;

    /**
     * Read by the ticker on every pass and cleared by onPause and by the download thread when it
     * ends; volatile so a change made on one thread is seen by the loop running on another.
     */
    volatile boolean isRunning = true;
    /**
     * Step of the progress squares, kept in 0..4 and changed only on the UI thread.
     */
    int      count     = 0;
    /** Started by the first onResume; a later one, after a pause, finds it running or done. */
    Thread   downloadThread;

    private LayoutInflater  inflater;
    private LoggerDevice    dev;
    /**
     * 0 while the download runs; after a successful download it holds the record count, which the
     * ticker uses as the denominator of the save percentage.
     */
    int saveRecords;

    public void setDeviceid(String deviceid) { this.deviceid = deviceid; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        // A null device means the id is not listed by DeviceMgr: the page shows a toast, leaves,
        // and returns no view, and onResume then sees dev still null and does nothing.
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        if(dev == null)
        {
            Toast.makeText(getActivity(), "Device Not Find ", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        txtProgress = ( TextView )view.findViewById(R.id.txtProgress);
        txtProgress.setText("□ □ □ □");
        TextView txtMessage = ( TextView )view.findViewById(R.id.txtMessage);
        txtMessage.setText(getString(R.string.msg_ReadingOut) + "\nS/N:" + dev.getSnString() + "\n" + getString(R.string.msg_AndGeneratingReport));

        // 顯示 Download 的百分比
        txtProgress2 = ( TextView )view.findViewById(R.id.txtProgress2);
        txtProgress2.setText(getString(R.string.msg_download) + " 0 %");
        txtProgress2.setVisibility(View.VISIBLE);

        // The connect is started here, before onResume starts the download thread, which waits for
        // its result through waitDeviceReady; started on a thread of its own it could come after
        // that wait had already seen the last connection's disconnected state.
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        // 先連接
        dev.connect();

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // onCreateView found no device and has already left the page.
        if(dev == null)
        {
            return;
        }

        // 重置下載檔案大小, only before the download starts: its loop runs up to dlTimes
        if(downloadThread == null) dev.resetDlTimes();

        // 顯示 Download 的百分比
        txtProgress2.setText("download 0 %");

        ( ( AppMainActivity )getActivity() ).getTitleBarMgr().Mode_ShowBack(getString(R.string.title_Download), new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // 中斷連接
                dev.disconnect();

                // 取消下載
                new FragmentListLogger();
                // Popping back lets onPause stop the ticker; a download thread already running is
                // not interrupted and runs to its end.
                getFragmentManager().popBackStack();
            }
        });

        // 開啟 Download Thread. It takes the activity once, as it runs to its end even after the
        // user has left the page; its posts to the UI thread then show nothing.
        final Activity activity = getActivity();
        // Reset only with the first start; a later onResume keeps the count from the running or
        // finished download.
        if(downloadThread == null) saveRecords = 0;
        if(downloadThread == null) (downloadThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Waits for the result of the connect begun in onCreateView, then branches on the
                // status it leaves.
                DeviceMgr.getInstance().waitDeviceReady();

                // 5 = 已連接可進行設定
                if(DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready)
                {
                    // 讀取設定值
                    if(!dev.loadSetting())
                    {
                        // The chain stops here: loadAlarm and download are not tried and nothing
                        // is written.
                        Log.d(TAG, "load Setting Fail");

                        // 如果讀取設定失敗，則跳開
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Disconnect comes before the null check so the link is closed
                                // even if the fragment is detached by then; only the alert is
                                // skipped.
                                dev.disconnect();
                                if(getActivity() == null) return;
                                SimpleAlertDialog.showAlert(getActivity(), "", FragmentReadOut.this.getString(R.string.msg_LoadSettingFail),  new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                        getFragmentManager().popBackStack();
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        // Reached only after loadSetting succeeded; a failure here gives the same
                        // settings-fail alert.
                        if(!dev.loadAlarm())
                        {
                            Log.d(TAG, "load Setting Fail");

                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dev.disconnect();
                                    if(getActivity() == null) return;
                                    SimpleAlertDialog.showAlert(getActivity(), "", FragmentReadOut.this.getString(R.string.msg_LoadSettingFail), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                            getFragmentManager().popBackStack();
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            // Only on success are the settings, alarm state and records written to
                            // the database.
                            if(dev.download())
                            {
                                String tmp = dev.getSnString();
                                
                                // Setting this non-zero before the database writes switches the
                                // ticker to the save percentage, which then follows
                                // DbUtil.getNowSaveRecords.
                                saveRecords = dev.getDownloadedRecords().size();

                                int   h1e = dev.Hi1Enable ? 1 : 0;
                                short h1v = dev.Hi1Value;
                                short l1v = dev.Lo1Value;
                                // getAlarmFlag holds one bit per limit: 0x80 and 0x40 for the
                                // first Hi/Lo pair, 0x20 and 0x10 for the second, 0x08 and 0x04
                                // for the third. For example, a flag of 0xA4 gives h1a=1, l1a=0,
                                // h2a=1, l2a=0, h3a=0, l3a=1.
                                int   h1a = (dev.getAlarmFlag() & 0x80) == 0x00 ? 0 : 1;
                                int   l1a = (dev.getAlarmFlag() & 0x40) == 0x00 ? 0 : 1;
                                int   h2e = dev.Hi2Enable ? 1 : 0;
                                short h2v = dev.Hi2Value;
                                short l2v = dev.Lo2Value;
                                int   h2a = (dev.getAlarmFlag() & 0x20) == 0x00 ? 0 : 1;
                                int   l2a = (dev.getAlarmFlag() & 0x10) == 0x00 ? 0 : 1;
                                int   h3e = dev.Hi3Enable ? 1 : 0;
                                short h3v = dev.Hi3Value;
                                short l3v = dev.Lo3Value;
                                int   h3a = (dev.getAlarmFlag() & 0x08) == 0x00 ? 0 : 1;
                                int   l3a = (dev.getAlarmFlag() & 0x04) == 0x00 ? 0 : 1;

                                // Stays 0 unless logging is delayed and the start method is not
                                // the timer; then it takes the low byte of getDelayStartTime, so
                                // 0x11E gives 30.
                                int d_log_delay = 0;
                                if(dev.getIsDelayLogging() != LoggerDevice.StartOnBtnClick_NoDelay)
                                {
                                    if(dev.getLoggingStartMethod() != LoggerDevice.LoggingStartMethod_timer)
                                    {
                                        d_log_delay = dev.getDelayStartTime() & 0xff;
                                    }
                                }

                                // 先在資料庫新增一筆 Download Log，再存入下載的記錄
                                DbUtil.addRecords(
                                        DbUtil.addDownloadLog(
                                            tmp,
                                            h1e,
                                            h1v,
                                            l1v,
                                            h1a,
                                            l1a,
                                            h2e,
                                            h2v,
                                            l2v,
                                            h2a,
                                            l2a,
                                            h3e,
                                            h3v,
                                            l3v,
                                            h3a,
                                            l3a,
                                            dev.getSampleRate(),
                                            d_log_delay,
                                            dev.getAlarmMode() == LoggerDevice.AlarmType_Now ? 0x00 : (dev.getAlarmCountTime() & 0xff),
                                            dev.getAlarmMode(),
                                            dev.getAlarmFlag(),
                                            dev.getDeviceName(),
                                            dev.getDegUnit(),
                                            dev.getPressureUnit(),
                                            dev.getMeterType(),
                                            "V " + (dev.getVer() / 10) + "_" + (dev.getVer() % 10),
                                            activity),
                                        tmp,
                                        dev.getDownloadedRecords(),
                                        activity);

                                // By here both writes have returned. The alarm count time was
                                // stored as 0 for AlarmType_Now and otherwise as its low byte, and
                                // the version as tens and units, so getVer 23 gave "V 2_3".
                                Log.d(TAG, "download Success");
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getActivity();
                                        // 下載完後關閉連線
                                        dev.disconnect();
                                        if(getActivity() == null) return;
                                        Toast.makeText(getActivity(), "Download Success !!", Toast.LENGTH_SHORT).show();

                                        SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_DownloadSuccess), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                getFragmentManager().popBackStack();
                                            }
                                        });
                                    }
                                });
                            }
                            else
                            {
                                // Nothing is written on this path and saveRecords stays 0.
                                Log.d(TAG, "download Fail");

                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        dev.disconnect();
                                        if(getActivity() == null) return;

                                        SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_DownloadFail), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                getFragmentManager().popBackStack();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    // Any status other than ready after the wait is treated as a failed connect.
                    Log.d(TAG, "connect Fail");
                    try
                    {
                        // Unlike the other branches this uses the fragment's current activity. If
                        // the fragment is detached, getActivity() is null and the exception is
                        // caught, so neither the alert nor the disconnect happens.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 顯示連接失敗後中離開 Download 頁面
                                if(dev != null)
                                {
                                    dev.disconnect();
                                }

                                SimpleAlertDialog.showAlert(getActivity(), "", getString(R.string.msg_ConnectFail), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        getFragmentManager().popBackStack();
                                    }
                                });
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        // just Ignore
                    }
                }

                // 下載完成時關閉放進度條的 Thread
                isRunning = false;
            }
        })).start();

        // 開啟放進度條的 Thread, for as long as the download runs
        isRunning = downloadThread.isAlive();
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // isRunning was set from downloadThread.isAlive() just before this thread started,
                // so on a resume after the download has already ended the loop never runs.
                while(isRunning)
                {
                    try
                    {
                        // One tick a second; the flag is checked again after the sleep so a stop
                        // during the sleep posts nothing more.
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    if(isRunning)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 放進程度條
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



                                // 如果沒有存入資料庫，則取下載百分比
                                if(saveRecords == 0)
                                {
                                    // 取目前檔案大小/總檔案
                                    int all = dev.getDlTimes();
                                    // all is checked for 0 below so the division is never by zero;
                                    // for example, now 30 of all 120 shows 25.0 %.
                                    int now = dev.getNowDlTimes();
    
                                    // 顯示百分比
                                    if(all == 0)
                                    {
                                        txtProgress2.setText(FragmentReadOut.this.getString(R.string.msg_download)+" 0 %");
                                    }
                                    else
                                    {
                                        txtProgress2.setText(FragmentReadOut.this.getString(R.string.msg_download)+" " + df.format((( float )now / (( float )all)) * 100.0) + " %");
                                    }
                                }
                                else
                                {
                                    // saveRecords is non-zero here, so the division is defined;
                                    // for example, 450 of 1800 saved records shows 25.0 %.
                                    int nowSaveRecords = DbUtil.getNowSaveRecords();

                                    txtProgress2.setText(FragmentReadOut.this.getString(R.string.msg_saveing)+" " + df.format((( float )nowSaveRecords / (( float )saveRecords)) * 100.0) + " %");
                                }
                            }
                        });
                    }
                }
            }
        })).start();
    }


    @Override
    public void onPause()
    {
        // Only the ticker stops; the download thread keeps running, and a later onResume starts a
        // new ticker if it is still alive.
        super.onPause();

        // 停掉放進度的 Thread
        isRunning = false;
    }
}
