/*
 * Bridges the page's JavaScript and a native library through static state: the current activity
 * and view, a Handler, and a queue of incoming messages. onActivityCreate must run first, because
 * it creates the Handler that Send, OnCommand, OnMessageQueued and OpenFile post to, and it
 * initializes the native side once per process. Page scripts call Send and Receive on an instance.
 * Native code calls OnReceive to queue messages for Receive, OnCommand to run script in the page,
 * and OnClose when the connection ends.
 */
package com.talvadex.jni;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/** PhoneGapAPI
 * 
 * This class acts as a two way bridge between the
 * native layer and the web browser layer.
 * 
 * 
 *
 */
public class PhoneGapAPI {
	private static boolean m_initialized = false;
	private static Activity m_activity = null;
	private static WebView m_webview = null;
	/**
	 * Bound to the thread that first calls onActivityCreate, so every posted task runs on that
	 * thread.
	 */
	private static Handler m_handler = null;
	/**
	 * Concurrent queue, so OnReceive and Receive can run on different threads without locking.
	 */
	private static ConcurrentLinkedQueue<String> m_msgqueue = new ConcurrentLinkedQueue<String>();
	
    static {
    	// Loaded when the class is first used, before any native method can be called.
    	System.loadLibrary("TalvaDexHDJni");
    }
    
	/** onActivityCreate
	 * 
	 * This method handles the initialization of all
	 * the components of this adapter
	 * 
	 */
    public static void onActivityCreate(Activity activity, WebView webview) throws PhoneGapAPIException {
    	// The activity and view are replaced on every call, but the block below runs only on the
    	// first call in the process.
    	m_activity = activity;
    	m_webview = webview;
    	if (!m_initialized) {
    		m_initialized = true;
    		m_handler = new Handler();
    		String dataPath = "/data/data/" + activity.getPackageName() + "/files";
    		String extPath = Environment.getRootDirectory().getAbsolutePath();
    		String storageState = Environment.getExternalStorageState();
    		// Falls back to the system root directory when external storage is not mounted.
    		if(Environment.MEDIA_MOUNTED.equals(storageState)){
    			extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    		}
    		String uuid = Settings.Secure.
    			getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    		Initialize(dataPath,extPath,uuid);
    	}
    }
    public static void onActivityDestroy() {
    	// OnClose must run before m_webview is cleared, or OnCommand would drop the close notice
    	// meant for the page.
    	SendMessage("{\"type\":\"SignOut\"}");
    	OnClose();
    	m_activity = null;
    	m_webview = null;
    }
    private native static void Initialize(String path,String extPath,String uuid);
    private native static void Uninitialize();
    
    /** HandleQueuedMessages
     * 
     * This native method is called by the MessageQueued handler
     * 
     */
    private native static void HandleQueuedMessages();
    
    /** DetectKeyboard
     * 
     * This method detects if keyboard
     * has been slided out or not
     * 
     * @returns
     * 		true if keyboard is available
     * 
     */
    public boolean DetectKeyboard() {
    	// Check configuration to determine which keyboard is available
        Configuration config = m_activity.getResources().getConfiguration();
    	// Returns false when the device has no keys or its hardware keyboard is hidden; otherwise
    	// returns true.
    	boolean keyboardAvailable = true;
        if(config.keyboard==Configuration.KEYBOARD_NOKEYS ||
        	config.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES )
        	keyboardAvailable = false;
        return keyboardAvailable;
    }
    
	/**
	 * This method simulates a touch event to activate the keyboard
	 */
    public void ShowKeyboard(String xs,String ys) {
		final WebView webview = m_webview;
		final Activity activity = m_activity;
		// Coordinates arrive as integer strings; for example, "120" and "300" become 120.0f and
		// 300.0f.
		final float posx = Integer.parseInt(xs);
		final float posy = Integer.parseInt(ys);
		if (webview != null && activity != null) {
			// The Thread is never started and serves only as a Runnable for runOnUiThread, so the
			// press and then the release are dispatched on the UI thread at the same point.
			final Thread t = new Thread() {
				public void run() {
					webview.dispatchTouchEvent( 
							MotionEvent.obtain(SystemClock.uptimeMillis(), 
									SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, posx, posy, 0)); 
					webview.dispatchTouchEvent( 
							MotionEvent.obtain(SystemClock.uptimeMillis(), 
									SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, posx, posy, 0));    				
				}
			};
			activity.runOnUiThread(t);
		}
    }
    
    /** Send
     * 
     * This method send a JSON message to the native
     * layer for processing
     * 
     * @param	message
     * 			a JSON message
     * 
     */
    public void Send(final String message) {
    	// Posting moves the native call off the JavaScript bridge thread and onto the Handler's
    	// thread.
    	m_handler.post(new Runnable() {
			@Override
			public void run() {
		    	SendMessage(message);
			}
    	});
    }
    private native static void SendMessage(String message);
    	
    /** Receive
     * 
     * This method return a JSON message received
     * from a remote peer.
     * 
     * @returns
     * 	JSON message received or null
     * 
     */
    public String Receive() {
    	// Returns null when no message is waiting; each message is handed out once.
    	return m_msgqueue.poll();
    }

    /** OnCommand
     * 
     * This callback is called by the native library
     * to send a command and/or message to the
     * browser
     * 
     */
    public static void OnCommand(final String command) {
		// Takes a snapshot of the view so later clearing does not affect the posted task; a
		// command that arrives when there is no view is dropped.
		final WebView webview = m_webview;
		if (webview != null) {
	    	m_handler.post(new Runnable() {

				@Override
				public void run() {
					// The command is a URL, such as a "javascript:" call into the page.
					webview.loadUrl(command);
				}
	    	});
		}
    }
    /** OnReceive
     * 
     * This callback is called by the native library
     * to send a received message to the application
     * 
     * @param	message
     * 			a JSON message
     * 
     */
    public static void OnReceive(String message) {
    	// The message waits here until page script pulls it with Receive.
    	m_msgqueue.offer(message);
    }
    
    /** OnMessageQueued
     * 
     * This callback is called by the native library
     * to indicate that a message sent already queued.
     * 
     */
    public static void OnMessageQueued() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
		    	HandleQueuedMessages();
			}
    	});
    }
    
    /** OnClose
     * 
     * This callback is called by the native library
     * to send a signal to the javascript layer
     * informing that connection is now closed.
     * 
     */
    public static void OnClose() {
    	// Clearing first discards any messages the page has not yet read.
    	m_msgqueue.clear();
    	OnCommand("javascript:NRPhoneGapAPI.__OnClose()");
    }
    
    /** OpenFile
     * 
     * Open another application to open a file
     * 
     * @param filepath
     * 	filepath to file
     * 
     */
    public static void OpenFile(final String filepath) {
    	final Activity activity = m_activity;
		if (activity != null) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
						File file = new File(filepath);
						String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
						// For example, "/sdcard/a.pdf" gives the extension "pdf"; an unknown
						// extension gives a null type.
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						myIntent.setDataAndType(Uri.fromFile(file),mimetype);
						activity.startActivity(myIntent);
					}
					catch (Exception e) {
						// Any failure, such as no app being able to view the file, is only logged.
						Log.v("talvadex","PhoneGapAPI.OpenFile failed with exception" + e.getMessage());
					}
				}
			});
		}
    }
}
