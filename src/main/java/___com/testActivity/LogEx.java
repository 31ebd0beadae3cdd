/*
 * Static helpers that pass a tag and a message straight to the matching android.util.Log level.
 */
package ___com.testActivity;

import android.util.Log;

/**
 * Static forwards to android.util.Log.
 */
public class LogEx {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
