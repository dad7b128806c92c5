/*
 * Tests the activity's page bridge from end to end. Before each test the activity starts with
 * device id dev42, and the bridge is taken from its web view. Tests that need a peer open a
 * loopback ServerSocket, sign in to it through Send and play the peer over the accepted socket.
 * The helper idle drains the main looper, and await polls for asynchronous results. The After
 * method closes both sockets and waits for OnClose so that no callback reaches the next test.
 */
package com.talvadex.AndroidHDPro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import com.talvadex.jni.PhoneGapAPI;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TalvaDexHDActivityTest {
	/**
	 * These are the exact URLs the activity loads to call the page's callbacks; tests compare them
	 * with the shadow's last loaded URL.
	 */
	static final String ON_CLOSE = "javascript:NRPhoneGapAPI.__OnClose()", ON_TOUCH = "javascript:NRPhoneGapAPI.__OnTouch();";
	ActivityController<TalvaDexHDActivity> controller;
	ShadowWebView web;
	PhoneGapAPI api;
	ServerSocket server;
	Socket peer;

	@Before
	public void start() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(TalvaDexHDActivity.class).setup();
		web = shadowOf((WebView) controller.get().findViewById(R.id.webview));
		api = (PhoneGapAPI) web.getJavascriptInterface("PhoneGapAPI");
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Returns the first value that is neither null nor Boolean.FALSE, so one helper serves both
	 * Receive, which gives null when empty, and boolean checks; after 500 tries at 10 ms apart,
	 * about 5 s, it throws.
	 */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			idle();
			T t = value.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
		}
		throw new AssertionError("no answer");
	}

	void signInTo(int port) {
		api.Send("{\"type\":\"SignIn\",\"server\":\"127.0.0.1:" + port + "\"}");
		idle();
	}

	BufferedReader signIn() throws IOException {
		// Port 0 takes a free port, and binding to loopback only keeps the peer local; the accept
		// timeout makes the test fail rather than hang if the app never connects.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		signInTo(server.getLocalPort());
		// SignIn must be sent before accept, which blocks until the app connects.
		peer = server.accept();
		peer.setSoTimeout(5000);
		return new BufferedReader(new InputStreamReader(peer.getInputStream()));
	}

	/** Ends the peer and waits for its OnClose, so that none reaches the next test. */
	@After
	public void stop() throws Exception {
		if (server != null) server.close();
		if (peer != null) {
			peer.close();
			await(() -> ON_CLOSE.equals(web.getLastLoadedUrl()));
		}
	}

	@Test
	public void startsPageWithBridge() throws IOException {
		assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
		assertNotNull(api);
		controller.get().getAssets().open("www/index.html").close();
	}

	@Test
	public void messagesReachPeerAndReplyComesBack() throws Exception {
		BufferedReader in = signIn();
		// The peer's first line is the page's SignIn with a uuid field, taken from the ANDROID_ID
		// set in start, added at the front.
		assertEquals("{\"uuid\":\"dev42\",\"type\":\"SignIn\",\"server\":\"127.0.0.1:" + server.getLocalPort() + "\"}", in.readLine());
		api.Send("{\"type\":\"Message\",\"text\":\"hi\"}");
		idle();
		assertEquals("{\"type\":\"Message\",\"text\":\"hi\"}", in.readLine());
		// The trailing newline is needed because the peer speaks one JSON message per line.
		peer.getOutputStream().write("{\"type\":\"Message\",\"text\":\"yo\"}\n".getBytes());
		assertEquals("{\"type\":\"Message\",\"text\":\"yo\"}", await(api::Receive));
	}

	@Test
	public void peerClosingCallsOnClose() throws Exception {
		signIn();
		peer.close();
		await(() -> ON_CLOSE.equals(web.getLastLoadedUrl()));
	}

	@Test
	public void signInToClosedPortCallsOnClose() throws Exception {
		// Binding and then closing a socket yields a port with no listener, so the sign-in
		// connection fails and OnClose comes before the single idle returns, without await.
		ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closed.close();
		signInTo(closed.getLocalPort());
		assertEquals(ON_CLOSE, web.getLastLoadedUrl());
	}

	@Test
	public void fileFromPeerIsSavedAndOpened() throws Exception {
		signIn();
		// The escaped \n and \" in the JSON become a real newline and quotes in the saved file, as
		// checked below.
		peer.getOutputStream().write("{\"type\":\"File\",\"name\":\"n.txt\",\"text\":\"hi\\n\\\"there\\\"\"}\n".getBytes());
		Intent intent = await(() -> shadowOf(controller.get()).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		File file = new File(intent.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "n.txt"), file);
		assertEquals("hi\n\"there\"", Files.readString(file.toPath()));
	}

	@Test
	public void touchAndShowKeyboardCallOnTouch() {
		WebView view = controller.get().findViewById(R.id.webview);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(ON_TOUCH, web.getLastLoadedUrl());
		// Loading about:blank resets the last URL, so the next assertion proves that ShowKeyboard
		// itself loads the OnTouch call.
		view.loadUrl("about:blank");
		api.ShowKeyboard("5", "7");
		assertEquals(ON_TOUCH, web.getLastLoadedUrl());
	}

	@Test
	public void detectsKeyboard() {
		// Calling start again after changing qualifiers builds a new activity and bridge, so
		// DetectKeyboard reads the new configuration.
		RuntimeEnvironment.setQualifiers("nokeys");
		start();
		assertFalse(api.DetectKeyboard());
		RuntimeEnvironment.setQualifiers("keysexposed-qwerty");
		start();
		assertTrue(api.DetectKeyboard());
	}

	@Test
	public void destroySignsOut() throws Exception {
		BufferedReader in = signIn();
		in.readLine();
		controller.destroy();
		idle();
		assertEquals("{\"type\":\"SignOut\"}", in.readLine());
		// Null means the app closed its side of the connection after sending SignOut.
		assertNull(in.readLine());
	}
}
