/*
 * Keeps one static dialog that shows the connect layout; dismiss closes the latest one, so
 * showDialog must run first.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.app.Dialog;

public class ConnectDialog {

    static Dialog dialog;

    static public void showDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.activity_connect);
        dialog.show();
    }

    static public void dismiss(){
        dialog.dismiss();;
    }

}
