/*
 * Shows a chart of one log's records in a WebView: each onResume loads the bundled chart.html, and
 * when the page finishes loading, a LoadDataThread reads the records for logid through DbUtil and
 * passes them to the page's plotWithOptions function through a javascript: URL.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import az_88363.cloudnest.com.az_88363jp.utils.db.DbUtil;

public class ShowPicActivity extends Activity {
	static String TAG = "ShowPicActivity";
	WebView myWebView;
	long logid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// A missing extra gives logid 0.
		logid = getIntent().getLongExtra("logid", 0);

		myWebView = (WebView) findViewById(R.id.webView);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// リンクはこの WebView 内で開く

		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// the data goes in once chart.html has defined plotWithOptions
				new LoadDataThread(logid, myWebView).start();
			}
		});

		WebChromeClient webChromeClient = new WebChromeClient();
		myWebView.setWebChromeClient(webChromeClient);

		myWebView.requestFocus();
		WebSettings settings = myWebView.getSettings();

		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		// Needed for the javascript: URL that delivers the plot data to run.
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Runs on every resume, so the page and its data are reloaded each time the screen
		// returns.
		myWebView.loadUrl("file:///android_asset/chart.html");
	}

	class LoadDataThread extends Thread {
		WebView myWebView;
		long logid;
		String plotData;

		public LoadDataThread(long logid, WebView myWebView) {
			this.logid = logid;
			this.myWebView = myWebView;
		}

		@Override
		public void run() {
			// The database read runs on this worker thread, keeping it off the UI thread.
			plotData = DbUtil.listRecordsToPlot(logid, false, ShowPicActivity.this);

            Log.d(TAG, "javascript:plotWithOptions(" + plotData + ")");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// plotData is spliced into the script as it is, so it must be a JavaScript
					// expression plotWithOptions accepts; the call is posted to the UI thread
					// because a WebView must be used from there.
					myWebView.loadUrl("javascript:plotWithOptions(" + plotData + ")");
				}
			});

		}
	}

}
