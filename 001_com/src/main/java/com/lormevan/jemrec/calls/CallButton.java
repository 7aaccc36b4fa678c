/*
 * Exposes a shared atomic counter and reads whether the call button is switched on in private
 * preferences.
 */
package com.lormevan.jemrec.calls;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CallButton {

	/**
	 * Static and atomic so all threads share one count; nothing here changes it.
	 */
	public static final AtomicInteger changes = new AtomicInteger();

	/**
	 * Whether the call button has been switched on in the app's preferences.
	 */
	public static boolean enabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE);
		// A missing key reads as false, so the button stays off until set.
		return prefs.getBoolean("call_button", false);
	}

/**
 * One of the things that may happen during a call.
 */
public enum Event {ASKED, RECORD, TAKEN, FAILED, SEEN, OVER}

/*
 * Lists three faces for the button: ask, starting and recording.
 */
public enum Face {
		ASK,
		STARTING,
		RECORDING
	}
}
