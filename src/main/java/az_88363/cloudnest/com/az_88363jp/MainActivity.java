/*
 * Runs a fixed chain of runtime permission checks and, once all pass, opens AppMainActivity after
 * DeviceMgr initializes. onResume starts at BLUETOOTH_ADMIN; each check calls the next when its
 * permission is held, or requests it under its own request code, and onRequestPermissionsResult
 * resumes the chain from that code: BLUETOOTH_ADMIN, BLUETOOTH, ACCESS_FINE_LOCATION,
 * WRITE_EXTERNAL_STORAGE, then goNextScreen. A denial shows an alert whose OK repeats the same
 * check. hasPermissionResult stops onResume from restarting the chain right after a result, and
 * isRunning, shared with goNextScreen's retry thread, ends that thread's polling on pause.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363jp.utils.SimpleAlertDialog;

public class MainActivity extends Activity {
    static String TAG = "MainActivity";
    /**
     * Shows the p2 drawable while goNextScreen waits for DeviceMgr.init to succeed.
     */
    ImageView imageView;

    /**
     * Written on the UI thread by onResume, onPause and onRequestPermissionsResult and read by
     * goNextScreen's retry thread, hence volatile; the retry loop keeps polling only while it is
     * true.
     */
    volatile boolean isRunning = true;
    // set by a permission result, which Android hands over just before onResume
    boolean hasPermissionResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageView = (ImageView) findViewById(R.id.imageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-armed on each resume so a retry thread started after this point keeps polling;
        // onPause clears it again.
        isRunning = true;

        // A permission result has already gone on with the chain.
        if (!hasPermissionResult) {
            // Starts the chain at its first link; each held permission calls the next check, so
            // when every permission is already held this one call runs all the way to
            // goNextScreen.
            checkBluetoothAdminPermission();
        }
        // Cleared on every resume, so the flag only suppresses the single onResume that follows a
        // result; coming back later, for example from the app settings screen, restarts the chain
        // from the top.
        hasPermissionResult = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the retry loop in goNextScreen at its next check, so polling stops while this
        // screen is not in front.
        isRunning = false;
    }

    /**
     * Last step of the chain, reached only once the storage permission is held. DeviceMgr.init is
     * tried once on the calling thread; success opens AppMainActivity, failure shows the p2 image
     * and hands further attempts to a background thread.
     */
    void goNextScreen() {
        if (DeviceMgr.init(getApplicationContext())) {
            Log.d(TAG, "inited");
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, AppMainActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from AppMainActivity does
            // not return to the permission chain.
            finish();
        } else {
            Log.d(TAG, "not inited");
            // The image swap is the only visible sign that DeviceMgr is not ready; nothing swaps
            // it back, since success finishes this screen.
            imageView.setImageResource(R.drawable.p2);

            //only this case, delay and retry again every 2 seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //isRunning is false when onPause is called
                    while (isRunning) {
                        try {
                            // isRunning is read only at the top of each pass, so a pass already
                            // asleep when onPause runs still tries init once more after its 2000
                            // ms.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // An interrupted sleep is only printed; the pass goes on and tries
                            // init at once.
                            e.printStackTrace();
                        }

                        // Same launch as above but called from the worker thread; the break then
                        // ends the thread, so at most one launch comes from it.
                        if (DeviceMgr.init(getApplicationContext())) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, AppMainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Coarse-location check that sends the user to this app's system settings page instead of the
     * runtime request dialog. Returns false while the dialog is shown; when the permission is
     * already held it moves on to checkLocationPermission2 and returns true.
     */
    public boolean checkLocationPermission_UserSetting() {
        FileLoggerUtil.saveToFile("[checkLocationPermission] Start", MainActivity.this);
        Log.d(TAG, "[checkLocationPermission] Start");

        // Checks ACCESS_COARSE_LOCATION with no API-level branch, unlike checkLocationPermission2.
        if (ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            FileLoggerUtil.saveToFile("[checkLocationPermission] NOT PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkLocationPermission] NOT PERMISSION_GRANTED");
            // Both branches build the same dialog; they differ only in the text logged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // 以前に許可していない場合
                FileLoggerUtil.saveToFile("[checkLocationPermission] true", MainActivity.this);

                Log.d(TAG, "[checkLocationPermission] true");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("");
                builder.setMessage(getString(R.string.requestLocationPermissionMsg));
                builder.setPositiveButton(getString(R.string.btnNext), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page for this package, addressed by a URI of
                        // the form package:<packageName>; when the user comes back, onResume runs
                        // with no pending result and restarts the chain from BLUETOOTH_ADMIN.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);

                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(getString(R.string.btnExit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() alone would close only this screen; System.exit(0) then ends
                        // the whole process.
                        finish();
                        System.exit(0);
                    }
                });
                builder.show();


            } else {
                // まだ許可していない場合
                FileLoggerUtil.saveToFile("[checkLocationPermission] false", MainActivity.this);
                Log.d(TAG, "[checkLocationPermission] false");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("");
                builder.setMessage(getString(R.string.requestLocationPermissionMsg));
                builder.setPositiveButton(getString(R.string.btnNext), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);

                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(getString(R.string.btnExit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
                builder.show();
            }

            // Returns before the user answers; the dialog's buttons, not this return value, decide
            // what happens next.
            return false;
        } else {
            FileLoggerUtil.saveToFile("[checkLocationPermission] PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkLocationPermission] PERMISSION_GRANTED");
            checkLocationPermission2();
            return true;
        }
    }

    /**
     * Requests ACCESS_COARSE_LOCATION under MY_PERMISSIONS_REQUEST_LOCATION2 when it is missing,
     * with the answer handled in onRequestPermissionsResult; when it is held, or below API 23, it
     * moves on to checkLocationPermission3. Returns false on API 23 and up in both branches and
     * true only below 23.
     */
    public boolean checkLocationPermission2() {

        FileLoggerUtil.saveToFile("[checkLocationPermission2] Start", MainActivity.this);
        // Runtime permission requests exist from API 23 (Android 6.0); on older versions
        // permissions are granted at install, so the step passes straight on.
        if (Build.VERSION.SDK_INT >= 23) {//M=23

            Log.d(TAG, "[checkLocationPermission2] Start");
            if (ContextCompat.checkSelfPermission(
                    MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                FileLoggerUtil.saveToFile("[checkLocationPermission2] NOT PERMISSION_GRANTED", MainActivity.this);
                Log.d(TAG, "[checkLocationPermission2] NOT PERMISSION_GRANTED");
                // Both branches send the same request; only the logged text differs.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // 以前に許可していない場合
                    FileLoggerUtil.saveToFile("[checkLocationPermission2] true", MainActivity.this);
                    Log.d(TAG, "[checkLocationPermission2] true");

                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION2);


                } else {
                    // まだ許可していない場合
                    FileLoggerUtil.saveToFile("[checkLocationPermission2] false", MainActivity.this);
                    Log.d(TAG, "[checkLocationPermission2] false");

                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION2);

                }
                // The request is asynchronous: the chain stops here until
                // onRequestPermissionsResult receives MY_PERMISSIONS_REQUEST_LOCATION2.
                return false;
            } else {
                FileLoggerUtil.saveToFile("[checkLocationPermission2] PERMISSION_GRANTED", MainActivity.this);
                Log.d(TAG, "[checkLocationPermission2] PERMISSION_GRANTED");
                checkLocationPermission3();
                return false;
            }
        } else {
            checkLocationPermission3();
            return true;
        }
    }

    /**
     * Fine-location link, entered from checkBluetoothPermission or the Bluetooth result: requests
     * ACCESS_FINE_LOCATION under MY_PERMISSIONS_REQUEST_LOCATION3 when missing, otherwise moves on
     * to checkExternalStrogePermission. As in checkLocationPermission2, API 23 and up returns
     * false in both branches and only the pre-23 path returns true.
     */
    public boolean checkLocationPermission3() {

        FileLoggerUtil.saveToFile("[checkLocationPermission3] Start", MainActivity.this);
        if (Build.VERSION.SDK_INT >= 23) {//M=23

            Log.d(TAG, "[checkLocationPermission3] Start");
            if (ContextCompat.checkSelfPermission(
                    MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                FileLoggerUtil.saveToFile("[checkLocationPermission3] NOT PERMISSION_GRANTED", MainActivity.this);
                Log.d(TAG, "[checkLocationPermission3] NOT PERMISSION_GRANTED");
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 以前に許可していない場合
                    FileLoggerUtil.saveToFile("[checkLocationPermission3] true", MainActivity.this);
                    Log.d(TAG, "[checkLocationPermission3] true");

                    // The answer arrives in the MY_PERMISSIONS_REQUEST_LOCATION3 case, which goes
                    // on to the storage check on a grant.
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION3);


                } else {
                    // まだ許可していない場合
                    FileLoggerUtil.saveToFile("[checkLocationPermission3] false", MainActivity.this);
                    Log.d(TAG, "[checkLocationPermission3] false");

                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION3);

                }
                return false;
            } else {
                FileLoggerUtil.saveToFile("[checkLocationPermission3] PERMISSION_GRANTED", MainActivity.this);
                Log.d(TAG, "[checkLocationPermission3] PERMISSION_GRANTED");
                checkExternalStrogePermission();
                return false;
            }
        } else {
            checkExternalStrogePermission();
            return true;
        }
    }

    /**
     * First link, called from onResume and again from the alert after a denial. Returns false when
     * it has just requested BLUETOOTH_ADMIN, leaving the chain to wait for
     * onRequestPermissionsResult, and true after passing on to checkBluetoothPermission. Unlike
     * the location checks it has no API-level branch.
     */
    public boolean checkBluetoothAdminPermission() {
        FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] Start", MainActivity.this);
        Log.d(TAG, "[checkBluetoothAdminPermission] Start");
        if (ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {

            FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] NOT PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkBluetoothAdminPermission] NOT PERMISSION_GRANTED");
            // Both branches make the same request; only the log line differs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)) {
                FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] true", MainActivity.this);
                Log.d(TAG, "[checkBluetoothAdminPermission] true");

                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                        MY_PERMISSIONS_REQUEST_BluetoothAdmin);
            } else {
                // まだ許可していない場合
                FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] false", MainActivity.this);
                Log.d(TAG, "[checkBluetoothAdminPermission] false");

                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                        MY_PERMISSIONS_REQUEST_BluetoothAdmin);
            }
            // The chain pauses here; onRequestPermissionsResult receives
            // MY_PERMISSIONS_REQUEST_BluetoothAdmin and either continues or asks again.
            return false;
        } else {
            FileLoggerUtil.saveToFile("[checkBluetoothAdminPermission] PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkBluetoothAdminPermission] PERMISSION_GRANTED");
            checkBluetoothPermission();
            return true;
        }
    }

    /**
     * Second link: requests BLUETOOTH under MY_PERMISSIONS_REQUEST_Bluetooth when missing,
     * otherwise moves on to checkLocationPermission3, skipping the coarse-location methods.
     * Returns false while a request is pending and true after passing on.
     */
    public boolean checkBluetoothPermission() {
        FileLoggerUtil.saveToFile("[checkBluetoothPermission] Start", MainActivity.this);
        Log.d(TAG, "[checkBluetoothPermission] Start");
        if (ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {

            FileLoggerUtil.saveToFile("[checkBluetoothPermission] NOT PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkBluetoothPermission] NOT PERMISSION_GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.BLUETOOTH)) {
                FileLoggerUtil.saveToFile("[checkBluetoothPermission] true", MainActivity.this);
                Log.d(TAG, "[checkBluetoothPermission] true");

                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.BLUETOOTH},
                        MY_PERMISSIONS_REQUEST_Bluetooth);
            } else {
                // まだ許可していない場合
                FileLoggerUtil.saveToFile("[checkBluetoothPermission] false", MainActivity.this);
                Log.d(TAG, "[checkBluetoothPermission] false");

                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.BLUETOOTH},
                        MY_PERMISSIONS_REQUEST_Bluetooth);
            }
            return false;
        } else {
            FileLoggerUtil.saveToFile("[checkBluetoothnPermission] PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkBluetoothPermission] PERMISSION_GRANTED");
            // BLUETOOTH held: continue at the fine-location check, which on API 23 and up may
            // itself request and pause the chain.
            checkLocationPermission3();
            return true;
        }
    }

    /**
     * Last permission link: requests WRITE_EXTERNAL_STORAGE when missing, otherwise calls
     * goNextScreen. Returns false while the request is pending and true after handing over.
     */
    public boolean checkExternalStrogePermission() {

        FileLoggerUtil.saveToFile("[checkExternalStrogePermission] Start", MainActivity.this);
        Log.d(TAG, "[checkExternalStrogePermission] Start");
        if (ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            FileLoggerUtil.saveToFile("[checkExternalStrogePermission] NOT PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkExternalStrogePermission] NOT PERMISSION_GRANTED");
            // Both branches make the same request under
            // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE; only the log text differs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 以前に許可していない場合
                FileLoggerUtil.saveToFile("[shouldShowRequestPermissionRationale] true", MainActivity.this);
                Log.d(TAG, "[checkExternalStrogePermission] true");

                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                // まだ許可していない場合
                FileLoggerUtil.saveToFile("[checkExternalStrogePermission] false", MainActivity.this);
                Log.d(TAG, "[checkExternalStrogePermission] false");

                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            return false;
        } else {
            FileLoggerUtil.saveToFile("[checkExternalStrogePermission] PERMISSION_GRANTED", MainActivity.this);
            Log.d(TAG, "[checkExternalStrogePermission] PERMISSION_GRANTED");
            goNextScreen();
            return true;
        }
    }

    /**
     * コールバック
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        // Read and cleared by the onResume that follows this result, so the chain is not started a
        // second time.
        hasPermissionResult = true;
        // comes while paused: a retry thread that goNextScreen starts here must run
        isRunning = true;
        // Each case continues the chain from the step that made the request; a code not listed
        // here does nothing beyond setting the two flags.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION3: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_LOCATION3", MainActivity.this);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", MainActivity.this);

                    // The grant is confirmed with a fresh checkSelfPermission; if that disagrees
                    // with grantResults, neither branch runs and this result takes the chain no
                    // further.
                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        checkExternalStrogePermission();
                    }
                } else {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", MainActivity.this);

                    // ask again once the alert is closed, or exit: a request denied for good
                    // is denied again at once
                    SimpleAlertDialog.showDialog(
                            MainActivity.this, "", "You must accept Permssion Request!",
                            null, null, getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // checkLocationPermission3 asks again under the same code, so
                                    // the next answer returns to this case.
                                    checkLocationPermission3();
                                }
                            }, getString(R.string.btnExit), exitListener);
                }
                return;
            }
            // Coarse-location result from checkLocationPermission2: a grant goes straight to the
            // storage check, not through checkLocationPermission3.
            case MY_PERMISSIONS_REQUEST_LOCATION2: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_LOCATION2", MainActivity.this);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", MainActivity.this);

                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Same target as the LOCATION3 case, after re-reading coarse location.
                        checkExternalStrogePermission();
                    }
                } else {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", MainActivity.this);

                    // ask again once the alert is closed, or exit: a request denied for good
                    // is denied again at once
                    SimpleAlertDialog.showDialog(
                            MainActivity.this, "", "You must accept Permssion Request!",
                            null, null, getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkLocationPermission2();
                                }
                            }, getString(R.string.btnExit), exitListener);
                }
                return;
            }

            // A confirmed grant continues at the fine-location step.
            case MY_PERMISSIONS_REQUEST_Bluetooth: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_Bluetooth", MainActivity.this);
                Log.d(TAG, "[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_Bluetooth");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", MainActivity.this);
                    Log.d(TAG, "[onRequestPermissionsResult] PERMISSION_GRANTED");

                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.BLUETOOTH)
                            == PackageManager.PERMISSION_GRANTED) {
                        checkLocationPermission3();
                    }
                } else {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", MainActivity.this);
                    Log.d(TAG, "[onRequestPermissionsResult]  NOT PERMISSION_GRANTED");

                    // ask again once the alert is closed
                    SimpleAlertDialog.showAlert(
                            MainActivity.this, "", "You must accept Permssion Request!",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This alert has a single button, so unlike the location and
                                    // storage cases it offers no exit; the only way on is another
                                    // request.
                                    checkBluetoothPermission();
                                }
                            });
                }
                return;
            }
            // A confirmed grant continues at the BLUETOOTH step.
            case MY_PERMISSIONS_REQUEST_BluetoothAdmin: {
                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_BluetoothAdmin", MainActivity.this);
                Log.d(TAG, "[onRequestPermissionsResult] MY_PERMISSIONS_REQUEST_BluetoothAdmin");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", MainActivity.this);
                    Log.d(TAG, "[onRequestPermissionsResult] PERMISSION_GRANTED");

                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)
                            == PackageManager.PERMISSION_GRANTED) {
                        checkBluetoothPermission();
                    }
                } else {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", MainActivity.this);
                    Log.d(TAG, "[onRequestPermissionsResult]  NOT PERMISSION_GRANTED");

                    // ask again once the alert is closed
                    SimpleAlertDialog.showAlert(
                            MainActivity.this, "", "You must accept Permssion Request!",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Re-runs the first link, which requests BLUETOOTH_ADMIN again
                                    // while it is still missing.
                                    checkBluetoothAdminPermission();
                                }
                            });
                }
                return;
            }
            // Last case in the switch, so it needs no braces or return; a confirmed grant ends the
            // chain in goNextScreen.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:

                FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE", MainActivity.this);

                Log.d(TAG, "[onRequestPermissionsResult] PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE");

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] PERMISSION_GRANTED", MainActivity.this);

                    Log.d(TAG, "[onRequestPermissionsResult] PERMISSION_GRANTED");
                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        goNextScreen();
                    }
                } else {
                    FileLoggerUtil.saveToFile("[onRequestPermissionsResult] NOT PERMISSION_GRANTED", MainActivity.this);

                    Log.d(TAG, "[onRequestPermissionsResult]  NOT PERMISSION_GRANTED");

                    // ask again once the alert is closed, or exit: a request denied for good
                    // is denied again at once
                    SimpleAlertDialog.showDialog(
                            MainActivity.this, "", "You must accept Permssion Request!",
                            null, null, getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkExternalStrogePermission();
                                }
                            }, getString(R.string.btnExit), exitListener);
                }
        }
    }

    /**
     * Shared by the three showDialog calls in onRequestPermissionsResult; it ends the process the
     * same way the exit button in checkLocationPermission_UserSetting does.
     */
    final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
            System.exit(0);
        }
    };

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request codes given to requestPermissions and switched on in onRequestPermissionsResult;
     * each link uses its own, so the values must stay distinct for a result to resume the right
     * step.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION2 = 95;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION3 = 94;

    public static final int MY_PERMISSIONS_REQUEST_Bluetooth = 96;
    public static final int MY_PERMISSIONS_REQUEST_BluetoothAdmin = 97;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 98;



}
