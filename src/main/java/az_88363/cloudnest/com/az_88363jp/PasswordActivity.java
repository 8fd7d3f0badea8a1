/*
 * Checks a typed code against the password of the device named by the "devId" extra and reports
 * the outcome to the caller as a result code: 0 on a match, 2 on a mismatch, 1 when DeviceMgr
 * knows no such device, and 4 if the screen closes without OK being pressed.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363jp.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;

public class PasswordActivity extends Activity { 
	public static final String TAG = "PasswordActivity";
	Button btnOk;
	TextView txtPassword;
    String strPasswd;
    private LoggerDevice dev;
    String deviceid;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

        deviceid = getIntent().getStringExtra("devId");
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        if (dev == null){
            setResult(1, new Intent());
            finish();
            return;
        }
        // Default result, replaced by 0 or 2 when OK is pressed.
        setResult(4, new Intent());

        // keep the last 4 digits, zero-padded
        strPasswd = "0000" + dev.getPassword();
        // For example a password of 42 gives "000042" and then "0042"; one of 123456 gives "3456".
        strPasswd = strPasswd.substring(strPasswd.length()-4);

		btnOk = (Button) findViewById(R.id.btnOk);
		txtPassword = (TextView) findViewById(R.id.txtPassword);


		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exact string match, so leading zeros must be typed: "42" does not match "0042".
				if (strPasswd.equals(txtPassword.getText().toString())) {
					//ok
					Intent intent = new Intent();
					PasswordActivity.this.setResult(0, intent);
					PasswordActivity.this.finish();
				} else {
					Intent intent = new Intent();
					PasswordActivity.this.setResult(2, intent);
					PasswordActivity.this.finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
