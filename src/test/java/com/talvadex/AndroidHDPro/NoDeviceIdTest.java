/*
 * Checks that with no ANDROID_ID set the activity shows error 1 as a toast at start, and that a
 * later SignIn through the bridge runs without throwing.
 */
package com.talvadex.AndroidHDPro;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.webkit.WebView;
import com.talvadex.jni.PhoneGapAPI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** Runs in a JVM of its own (surefire reuseForks=false): PhoneGapAPI initialises once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceIdTest {
	@Test
	public void startWithoutDeviceIdShowsErrorCode() {
		TalvaDexHDActivity activity = Robolectric.buildActivity(TalvaDexHDActivity.class).setup().get();
		// The toast text must match exactly, including the error number and the full stop.
		assertEquals("TalvaDex HD could not start its service (error 1).", ShadowToast.getTextOfLatestToast());
		WebView web = activity.findViewById(R.id.webview);
		((PhoneGapAPI) Shadows.shadowOf(web).getJavascriptInterface("PhoneGapAPI")).Send("{\"type\":\"SignIn\",\"server\":\"127.0.0.1:1\"}");
		Shadows.shadowOf(Looper.getMainLooper()).idle(); // dropped: no device id, no connection
	}
}
