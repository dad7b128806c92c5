/*
 * Starts the activity under Robolectric with a fixed device id and mounted external storage, then
 * takes the JavaScript bridge that the activity registered on its web view. Each line of the file
 * named by the input system property is passed to the bridge's Send. The loop then drains the main
 * looper every 50 ms and prints javascript: URLs, started intents and messages from Receive. It
 * ends only after 5 seconds pass with nothing new.
 */
package com.talvadex.AndroidHDPro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;
import com.talvadex.jni.PhoneGapAPI;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app under Robolectric and plays its page's part: mvn -q test -Dtest=Launch -Dinput=FILE */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		// A device id is set here because without one the app shows an error toast and drops
		// sign-in, as NoDeviceIdTest checks.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "launch");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<TalvaDexHDActivity> controller = Robolectric.buildActivity(TalvaDexHDActivity.class).setup();
		ShadowWebView web = shadowOf((WebView) controller.get().findViewById(R.id.webview));
		PhoneGapAPI api = (PhoneGapAPI) web.getJavascriptInterface("PhoneGapAPI");
		System.out.println("loaded: " + web.getLastLoadedUrl());
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) api.Send(line);
		for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 5000; Thread.sleep(50)) {
			shadowOf(getMainLooper()).idle();
			String url = web.getLastLoadedUrl(), message;
			Intent started = shadowOf(controller.get()).getNextStartedActivity();
			boolean any = url.startsWith("javascript:") || started != null;
			if (url.startsWith("javascript:")) System.out.println(url);
			// Clearing the shadow's last URL means a URL is printed once, and the same javascript:
			// call made again still shows up as new.
			ReflectionHelpers.setField(web, "lastUrl", "");
			if (started != null) System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
			for (; (message = api.Receive()) != null; any = true) System.out.println(message);
			// Any output resets the 5000 ms quiet window, so a steady stream of replies keeps the
			// run going.
			if (any) quiet = System.currentTimeMillis();
		}
		controller.destroy();
	}
}
