package com.talvadex.AndroidHDPro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs in a JVM of its own (surefire reuseForks=false): PhoneGapAPI initialises once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceIdTest {
	@Test
	public void startWithoutDeviceIdShowsErrorCode() {
		Robolectric.buildActivity(TalvaDexHDActivity.class).setup();
		assertEquals("TalvaDex HD could not start its service (error 1).", ShadowToast.getTextOfLatestToast());
	}
}
