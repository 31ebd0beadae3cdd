/*
 * Debug logging that substitutes the literal text null for a missing message.
 */
package com.drarano.mydlink.util;

import android.util.Log;

/**
 * Debug log that accepts a null message (Log.d throws on one).
 */
public class LogUtil {
	public static void d(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
	}
}
