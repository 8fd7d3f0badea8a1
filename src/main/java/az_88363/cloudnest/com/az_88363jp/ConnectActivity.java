/*
 * Runs one operation on a logger device in a short-lived screen and reports the outcome as the
 * activity result. The static launchers pack an action code, device id and settings into an intent
 * and start this activity for a result whose request code is that action; onCreate looks the
 * device up in DeviceMgr, and the first onResume starts a worker thread for setName, loadAlarm or
 * startStopLog. Each worker connects, waits for DeviceMgr to report ready, retries its device
 * calls, disconnects, then sets one ResultCode value and finishes on the UI thread. Meanwhile a
 * ticker thread animates a four-box progress line once a second until onPause.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil;

public class ConnectActivity extends Activity {

    public static final String TAG = "ConnectActivity";

    /**
     * Result codes given to setResult; callers compare against these rather than
     * Activity.RESULT_OK. Success is 0, the same value as Activity.RESULT_CANCELED, which the
     * system also reports when the activity ends without setResult, such as on a back press.
     */
    public static final int ResultCode__Success = 0;
    public static final int ResultCode__NoAction = 1;
    public static final int ResultCode__ConnectFail = 2;
    public static final int ResultCode__SetNameFail = 3;
    public static final int ResultCode__LoadAlarmFail = 4;
    public static final int ResultCode__StartStopLogFail = 5;
    public static final int ResultCode__SetSnFail = 6;

    /**
     * Action codes, stored under ExtraKey_ACTION and also used as the request code, so a caller's
     * onActivityResult can tell which action finished; 0, the default for a missing extra, means
     * no action.
     */
    public static final int ACTION__SetName = 1;
    public static final int ACTION__LoadAlarm = 2;
    public static final int ACTION__StartStopLog = 3;

    public static final String ExtraKey_ACTION = "act";
    public static final String ExtraKey_DeviceId = "devId";
    public static final String ExtraKey_DeviceName = "devName";
    public static final String ExtraKey_Unit = "unit";
    public static final String ExtraKey_Password = "password";
    public static final String ExtraKey_IsUsePassword = "isUsePassword";

    int action;
    String deviceid;
    String name;
    int unit;
    int password;
    boolean isUsePassword;
    /**
     * Device found by id in onCreate; a failed lookup ends the activity there.
     */
    private LoggerDevice dev;
    /**
     * Cleared by onPause to stop the ticker thread, which reads it once a second.
     */
    boolean isRunning = true;
    /**
     * Set once the action's worker has started, so later resumes only restart the ticker.
     */
    boolean actionStarted = false;
    TextView txtProgress;
    TextView txtMessage;
    /**
     * Ticker step from 0 to 4, changed only on the UI thread.
     */
    int count = 0;
    /**
     * Serial number to write after the other settings, read from the "newSn" extra; null or empty
     * skips that step.
     */
    String newSn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect);

        action = getIntent().getIntExtra(ExtraKey_ACTION, 0);
        deviceid = getIntent().getStringExtra(ExtraKey_DeviceId);
        dev = DeviceMgr.getInstance().getDevice(deviceid);

        // An unknown device id ends the screen with ConnectFail before any view lookup.
        if (dev == null) {
            Intent intent = new Intent();
            setResult(ResultCode__ConnectFail, intent);
            finish();
            return;
        }

        txtProgress = (TextView) findViewById(R.id.txtProgress2);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setText(getText(R.string.msg_ConnectTo)+" \nS/N:" + dev.getSnString());

        // An empty listener makes the frame clickable, so taps on it are consumed and do nothing.
        findViewById(R.id.content_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An intent without the action extra arrives here with action 0 and gets NoAction.
        if(action==0){
            Intent intent = new Intent();
            setResult(ResultCode__NoAction, intent);
            finish();
            return;
        }

        isRunning = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each turn sleeps a second, then posts one progress step; after onPause clears
                // the flag the thread exits within about a second, and the next onResume starts a
                // new one.
                while (isRunning) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Checked again after the sleep so no step is posted once the screen has
                    // paused.
                    if (isRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                count++;
                                // Steps wrap through 1, 2, 3, 4, 0, filling one more box each
                                // second and blanking on the fifth; the first tick after launch
                                // shows one box.
                                count = count % 5;

                                if (count == 0) {
                                    txtProgress.setText("□ □ □ □");
                                } else if (count == 1) {
                                    txtProgress.setText("■ □ □ □");
                                } else if (count == 2) {
                                    txtProgress.setText("■ ■ □ □");

                                } else if (count == 3) {
                                    txtProgress.setText("■ ■ ■ □");
                                } else if (count == 4) {
                                    txtProgress.setText("■ ■ ■ ■");
                                }
                            }
                        });
                    }
                }
            }
        });

        // The ticker starts on every resume, before the check that keeps the action from running
        // twice.
        t.start();

        // Runs on the first resume only: after a pause, the action's thread is still at work.
        if (actionStarted) {
            return;
        }
        actionStarted = true;
        if (action == ACTION__SetName) {
            setName();
        } else if (action == ACTION__LoadAlarm) {
            loadAlarm();
        } else if (action == ACTION__StartStopLog) {
            startStopLog();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    void setName() {
        // Settings are read from the intent here, on the UI thread, before the worker starts; unit
        // and password default to 0 and isUsePassword to false.
        name = getIntent().getStringExtra(ExtraKey_DeviceName);
        newSn = getIntent().getStringExtra("newSn");
        unit = getIntent().getIntExtra(ExtraKey_Unit, 0);
        password = getIntent().getIntExtra(ExtraKey_Password, 0);
        isUsePassword = getIntent().getBooleanExtra(ExtraKey_IsUsePassword, false);

        Thread t0 = new Thread(new Runnable() {
            @Override
            public void run() {
                // connect and waitDeviceReady block this worker thread; only the status read
                // afterwards decides whether the device calls run.
                dev.connect();
                DeviceMgr.getInstance().waitDeviceReady();

                if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {

                    // retryCount runs 3 to 0, giving four passes; each pass starts over from
                    // setTime, so a failure at any later step repeats the whole chain, and only a
                    // failure on the pass with retryCount 0 ends the screen.
                    int retryCount = 3;

                    for (retryCount = 3; retryCount >= 0; --retryCount) {
                        Log.d(TAG, "[setTime] retryCount = " + retryCount);
                        // The code takes 0 as success from each step; any other value counts as a
                        // failure, and each result is written to the file log before the next
                        // step.
                        int res = dev.setTime();
                        FileLoggerUtil.saveToFile("setTime Result  [" + res + "] ", DeviceMgr.getInstance().ctx);
                        if (res == 0) {
                            Log.d(TAG, "[setName] retryCount = " + retryCount);


                            res = dev.setName(name);
                            Log.d(TAG, "[setName] res = " + res);

                            FileLoggerUtil.saveToFile("setName Result  [" + res + "] ", DeviceMgr.getInstance().ctx);

                            if (res == 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                // Bytes sent: the unit, a flag that is 1 only when unit is 0, the
                                // password flag, then the password; e.g. unit 0 with a password
                                // gives 0, 1, 1 and unit 1 without one gives 1, 0, 0.
                                res = dev.setPasswordAndUnit((byte) unit, (byte) (unit == 0 ? 1 : 0), (byte) (isUsePassword ? 1 : 0), password);
                                FileLoggerUtil.saveToFile("setPasswordAndUnit  Result  [" + res + "] ", DeviceMgr.getInstance().ctx);

                                if (res == 0) {

                                    // With no new serial the work is done: the device is
                                    // disconnected here and setSkipTime runs on the UI thread just
                                    // before finish.
                                    if (newSn == null || "".equals(newSn)) {
                                        dev.disconnect();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                setResult(ResultCode__Success, intent);
                                                dev.setSkipTime();
                                                finish();
                                            }
                                        });
                                        return;
                                    } else {

                                        // A one-second pause comes before setSn, as between
                                        // setName and setPasswordAndUnit.
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                        }

                                        Log.d(TAG, "[setSn] newSn = " + newSn);
                                        res = dev.setSn(newSn);
                                        Log.d(TAG, "[setSn] res = " + res);

                                        // A setSn failure with retries left falls through to the
                                        // next pass, which redoes setTime, setName and
                                        // setPasswordAndUnit before trying setSn again.
                                        if (res == 0) {
                                            dev.disconnect();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent();
                                                    setResult(ResultCode__Success, intent);
                                                    dev.setSkipTime();
                                                    finish();
                                                }
                                            });
                                            return;

                                        } else {
                                            if (retryCount == 0) {
                                                dev.disconnect();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent();
                                                        // SetSnFail marks a failed serial write, apart from
                                                        // the SetNameFail used for every earlier step.
                                                        setResult(ResultCode__SetSnFail, intent);
                                                        finish();
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    if (retryCount == 0) {
                                        dev.disconnect();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                // A setPasswordAndUnit failure on the last pass is
                                                // also reported as SetNameFail.
                                                setResult(ResultCode__SetNameFail, intent);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                }
                            } else {
                                if (retryCount == 0) {
                                    dev.disconnect();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent();
                                            setResult(ResultCode__SetNameFail, intent);
                                            finish();
                                        }
                                    });
                                    return;
                                }
                            }
                        } else {
                            // A setTime failure on the last pass ends as SetNameFail too.
                            if (retryCount == 0) {
                                dev.disconnect();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent();
                                        setResult(ResultCode__SetNameFail, intent);
                                        finish();
                                    }
                                });
                                return;
                            }
                        }

                    }
                } else {
                    // The device never became ready: ConnectFail is posted to the UI thread, and
                    // the disconnect runs on this thread afterwards.
                    Log.d(TAG, "connect Fail");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            setResult(ResultCode__ConnectFail, intent);
                            finish();
                        }
                    });
                    dev.disconnect();
                }
            }
        });

        t0.start();
    }

    /**
     * loadSetting is tried with retryCount 3 down to 0, and its final failure ends with
     * LoadAlarmFail. After a 1 s pause, loadAlarm is tried up to four times. A true result from
     * loadAlarm ends with Success, and its final failure ends with LoadAlarmFail.
     */
    void loadAlarm() {

        Thread t0 = new Thread(new Runnable() {

            @Override
            public void run() {

                dev.connect();
                DeviceMgr.getInstance().waitDeviceReady();

                if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {

                    int retryCount = 3;
                    boolean res = false;

                    for (retryCount = 3; retryCount >= 0; --retryCount) {

                        res = dev.loadSetting();
                        Log.d(TAG, "[loadSetting] res = " + res);

                        if (res) {
                            break;
                        }

                        if (!res && retryCount == 0) {
                            dev.disconnect();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    setResult(ResultCode__LoadAlarmFail, intent);
                                    finish();
                                }
                            });
                            return;
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // i runs 3 to 0; the i <= 0 branch fires only on the fourth failure, so every
                    // path through this loop ends in a return.
                    for (int i = 3; i >= 0; --i) {
                        res = dev.loadAlarm();
                        Log.d(TAG, "[loadAlarm] res = " + res);
                        if (res) {
                            dev.disconnect();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    // Unlike the other two actions, success here does not call
                                    // setSkipTime.
                                    setResult(ResultCode__Success, intent);
                                    finish();
                                }
                            });
                            return;
                        } else if (i <= 0) {
                            dev.disconnect();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    setResult(ResultCode__LoadAlarmFail, intent);
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                } else {
                    Log.d(TAG, "connect Fail");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            setResult(ResultCode__ConnectFail, intent);
                            finish();
                        }
                    });
                    dev.disconnect();
                }
            }
        });

        t0.start();
    }

    void startStopLog() {

        Thread t0 = new Thread(new Runnable() {
            // Stops the retry loop once a result has been posted; both branches that clear it also
            // return.
            boolean r = true;

            @Override
            public void run() {

                dev.connect();
                DeviceMgr.getInstance().waitDeviceReady();

                if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {

                    int retryCount = 3;

                    // Four attempts, retryCount 3 to 0; each attempt reads the device mode afresh
                    // to choose between start and stop.
                    for (retryCount = 3; retryCount >= 0 && r; --retryCount) {

                        // modes 0 and 1 request a start, any other mode a stop
                        boolean res = dev.startStopLogging(dev.getMode() == 0 || dev.getMode() == 1 ? false : true);
                        Log.d(TAG, "[startStopLog] res = " + res + "  retryCount=" + retryCount);

                        if (res) {
                            dev.disconnect();
                            r = false;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    setResult(ResultCode__Success, intent);
                                    // setSkipTime runs on the UI thread after the disconnect and
                                    // just before finish.
                                    dev.setSkipTime();
                                    finish();
                                }
                            });
                            return;
                        }

                        // Reached only after a failed attempt, so retryCount alone decides whether
                        // this is the last one.
                        if (!res && retryCount == 0) {
                            Log.d(TAG, "[startStopLog] disconnect &  finish ");
                            dev.disconnect();
                            r = false;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    setResult(ResultCode__StartStopLogFail, intent);
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                } else {
                    Log.d(TAG, "connect Fail");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            setResult(ResultCode__ConnectFail, intent);
                            finish();
                        }
                    });
                    dev.disconnect();
                }
            }
        });

        t0.start();

    }



    /**
     * Launcher for ACTION__SetName: the fragment must be attached because getActivity supplies the
     * context, and the result reaches that fragment's onActivityResult with request code
     * ACTION__SetName. Passing null or "" as newSn skips the serial write, and the literal "newSn"
     * key is the one setName reads back.
     */
    static public void setName(Fragment fragment, String deviceId, String deviceName,String newSn, int unit, boolean isUsePassword, int password) {

        Intent intent = new Intent();
        intent.putExtra(ExtraKey_ACTION, ACTION__SetName);
        intent.putExtra(ExtraKey_DeviceId, deviceId);
        intent.putExtra(ExtraKey_DeviceName, deviceName);

        intent.putExtra(ExtraKey_Unit,unit);
        intent.putExtra(ExtraKey_Password,password);
        intent.putExtra(ExtraKey_IsUsePassword,isUsePassword);

        intent.putExtra("newSn",newSn);

        intent.setClass(fragment.getActivity(), ConnectActivity.class);
        fragment.startActivityForResult(intent, ACTION__SetName);

    }

    /**
     * Launcher for loadAlarm; it carries only the device id, and the result comes back with
     * request code ACTION__LoadAlarm.
     */
    static public void loadAlarm(Fragment fragment, String deviceId) {

        Intent intent = new Intent();
        intent.putExtra(ExtraKey_ACTION, ACTION__LoadAlarm);
        intent.putExtra(ExtraKey_DeviceId, deviceId);

        intent.setClass(fragment.getActivity(), ConnectActivity.class);
        fragment.startActivityForResult(intent, ACTION__LoadAlarm);

    }

    /**
     * Launcher for startStopLog; the device's mode, read after connecting, decides between start
     * and stop, not the caller.
     */
    static public void startStopLog(Fragment fragment, String deviceId) {

        Intent intent = new Intent();
        intent.putExtra(ExtraKey_ACTION, ACTION__StartStopLog);
        intent.putExtra(ExtraKey_DeviceId, deviceId);

        intent.setClass(fragment.getActivity(), ConnectActivity.class);
        fragment.startActivityForResult(intent, ACTION__StartStopLog);
    }

}
