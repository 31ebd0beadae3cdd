/*
 * Reports failures to Android's error log, with the where text as the message and ex attached.
 */
package com.drarano.mydlink.util;

import android.util.Log;

public class Common {
	/**
	 * Logs an error with its stack trace under the class name; never throws.
	 */
	public static void LOG_ERROR(String className, String where, Exception ex) {
		Log.e(className, where, ex);
	}
}
