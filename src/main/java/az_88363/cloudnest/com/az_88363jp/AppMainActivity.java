/*
 * Hosts the app's main screen: it keeps the display awake, builds the title bar and wires four
 * menu icons that each swap a fragment into content_frame, starting with a scanning fragment.
 * Logger, Files and Statistic first empty the fragment back stack, so they act as top-level tabs,
 * while About stacks on top of whatever is showing. A screen-dim wake lock is held from onResume
 * until onStop, and callers set a numeric badge over the Files icon through setBadge. The back key
 * pops the stack and ends the process once nothing is left to pop.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AppMainActivity extends Activity {

    TitleBarMgr titleBarMgr;
    View imgMenuFiles;
    TextView txtBadge;
    /**
     * Count shown in the badge; 0 hides it.
     */
    int badge=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_basic);

        titleBarMgr = new TitleBarMgr(findViewById(R.id.layoutTitle));
        titleBarMgr.Mode_ShowAdd("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        txtBadge = (TextView) findViewById(R.id.txtBadge);

        findViewById(R.id.imgMenuLogger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentListLogger listDevice = new FragmentListLogger();
                FragmentManager fm = getFragmentManager();

                // Each popBackStack call only enqueues one pop, so the count stays fixed during
                // the loop and every entry is queued for removal before the replace below, which
                // is committed after them.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }

                FragmentTransaction ft = fm.beginTransaction();
                // Logger is not added to the back stack, so after it the stack is empty and the
                // next back press ends the app.
                ft.replace(R.id.content_frame, listDevice);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });

        imgMenuFiles = findViewById(R.id.imgMenuFiles);
        imgMenuFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentListFiles listDevice = new FragmentListFiles();
                FragmentManager fm = getFragmentManager();

                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, listDevice);
                // The entry records this replace, so one back press restores the fragment that
                // Files replaced.
                ft.addToBackStack("device");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });

        findViewById(R.id.imgMenuStatistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentStatistic listDevice = new FragmentStatistic();
                FragmentManager fm = getFragmentManager();

                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, listDevice);
                ft.addToBackStack("device");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });


        findViewById(R.id.imgMenuAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // About skips the clearing loop, so it stacks on top of any Files or Statistic
                // entry and back returns to that screen.
                FragmentAbout fragment = new FragmentAbout();

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.addToBackStack("device");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });

        // The starting fragment gets no back-stack entry, so it is the screen that popping a Files
        // or Statistic entry brings back.
        FragmentScanning listDevice = new FragmentScanning();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, listDevice);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

    }

    /**
     * Screen-dim lock held from onResume until onStop; a new one is made on each resume that finds
     * none held.
     */
    PowerManager.WakeLock mWakeLock;

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the lock that onResume acquired; the next resume creates a new one.
        mWakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pause without a stop keeps the lock held; onStop releases it.
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            mWakeLock.acquire();
        }

        showBadge();
    }

    public void setBadge(int count){
        badge=count;
        showBadge();
    }

    void showBadge() {

        // Zero hides the badge; any other value, negative ones included, is shown as text.
        if (badge == 0) {
            txtBadge.setVisibility(View.GONE);
        } else {
            txtBadge.setVisibility(View.VISIBLE);
            txtBadge.setText("" + badge);
            // The badge is a square two thirds the Files icon's height, e.g. 90 px gives 60 by 60;
            // before layout the height reads 0.
            int len = imgMenuFiles.getHeight() * 2 / 3;
            txtBadge.setWidth(len);
            txtBadge.setHeight(len);

        }
    }

    /**
     * Gives callers the title bar built in onCreate.
     */
    public TitleBarMgr getTitleBarMgr() {
        return titleBarMgr;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){

            FragmentManager fm=getFragmentManager();
            // popBackStack only enqueues the pop, so the count read next still includes the entry
            // being removed; the app ends only on a press made with the stack already empty, e.g.
            // the second back press after opening Files from the scanning screen.
            fm.popBackStack();
            if(fm.getBackStackEntryCount()==0) {
                finish();
                // finish alone would end only this activity; System.exit then ends the whole
                // process.
                System.exit(0);
            }

        }

        // Back is consumed here; other keys go on to the system (volume and the like).
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
