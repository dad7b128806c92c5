/*
 * WebView subclass with the two constructors needed to create it in code or inflate it from a
 * layout.
 */
package com.talvadex.AndroidHDPro;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** TalvaDexHDWebView
 * 
 * This class overrides WebView so that
 * the webview can be hooked to the layout
 *
 *
 */
public class TalvaDexHDWebView extends WebView {
	
	public TalvaDexHDWebView(Context context) {
		super(context);
	}
	
	public TalvaDexHDWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
}
