/*
 * Logs the start and finish of each page load, and any load error, under the "talvadex" tag, as
 * the client installed on the activity's WebView.
 */
package com.talvadex.AndroidHDPro;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebViewDebug
 * 
 * This class creates a web client class
 * that is used for debugging purpose.
 * 
 *
 *
 */
public class WebViewDebug extends WebViewClient {

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.v("talvadex","onPageStarted:" + url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.v("talvadex","onPageFinished:" + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Only the description and failing URL are logged; the error code is dropped.
		Log.v("talvadex","onReceivedError:" + description + ", " + failingUrl);
	}

	
}
