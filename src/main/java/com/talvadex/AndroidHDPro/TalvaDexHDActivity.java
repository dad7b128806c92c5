/*
 * Sets up a full-screen WebView that hosts the bundled page, connects it to the PhoneGapAPI bridge
 * before the page loads, and shuts the bridge down when the activity is destroyed.
 */
package com.talvadex.AndroidHDPro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.talvadex.jni.PhoneGapAPI;
import com.talvadex.jni.PhoneGapAPIException;

public class TalvaDexHDActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		final TalvaDexHDWebView webview = (TalvaDexHDWebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebViewClient(new WebViewDebug());
		webview.setWebChromeClient(new WebChromeClient());
		try {
			// Runs before the page loads so the bridge has this activity and view, and so its
			// Handler is created on the UI thread.
			PhoneGapAPI.onActivityCreate(this, webview);
		}
		catch (PhoneGapAPIException e) {
			// The failure text is formatted with the app name and the exception message read as an
			// integer.
			String error = String.format(getString(R.string.esServiceInitFailure),
					getString(R.string.app_name),Integer.parseInt(e.getMessage()));
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.show();
		}
		webview.loadUrl("file:///android_asset/www/index.html");
		// Page scripts reach a bridge instance under the name PhoneGapAPI.
		webview.addJavascriptInterface(new PhoneGapAPI(), "PhoneGapAPI");
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Tells the page about each press and release; returning false below lets the
					// WebView still handle the touch itself.
					webview.loadUrl("javascript:NRPhoneGapAPI.__OnTouch();");
					if (!webview.hasFocus())
						webview.requestFocus();
					break;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		Log.v("talvadex","TalvaDexHDActivity.onDestroy");
		// Sends sign-out and clears the bridge's activity and view before the activity goes away.
		PhoneGapAPI.onActivityDestroy();
		super.onDestroy();
	}
}
