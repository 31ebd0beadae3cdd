/*
 * Forwards messages to LogUtil, inheriting its tolerance of null text.
 */
package com.drarano.mydlink.util;

/**
 * Debug log under one fixed tag.
 */
public class Logers {
	private static final String TAG = "Logers";

	public static void d(String msg) {
		LogUtil.d(TAG, msg);
	}
}
