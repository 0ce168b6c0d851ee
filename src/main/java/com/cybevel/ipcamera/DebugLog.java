/*
 * Every level funnels through text(), so a null message is logged as the string "null" instead of
 * being rejected. error(message, t), logError and logException make the same error-level call with
 * the throwable's stack trace; debugError logs the trace at debug level instead.
 */
package com.cybevel.ipcamera;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log, all under one tag.
 */
public class DebugLog {
	/**
	 * Filtering logcat on this tag shows all of the app's output.
	 */
	static final String TAG = "IPCamera";

	// Callers often pass e.getMessage(), which can be null, and Log rejects a null message.
	private static String text(String message) {
		return String.valueOf(message);
	}

	public static void log(String message) {
		Log.i(TAG, text(message));
	}

	public static void debug(String message) {
		Log.d(TAG, text(message));
	}

	public static void warn(String message) {
		Log.w(TAG, text(message));
	}

	public static void error(String message) {
		Log.e(TAG, text(message));
	}

	public static void error(String message, Throwable t) {
		Log.e(TAG, text(message), t);
	}

	public static void debugError(String message, Throwable t) {
		Log.d(TAG, text(message), t);
	}

	public static void logError(String message, Throwable t) {
		Log.e(TAG, text(message), t);
	}

	public static void logException(String message, Throwable t) {
		Log.e(TAG, text(message), t);
	}
}
