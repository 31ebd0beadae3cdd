/*
 * Decodes standard Base64 text to bytes with Android's decoder; malformed input throws
 * IllegalArgumentException.
 */
package com.drarano.mydlink.util;

/**
 * Base64 decoding without flags, over android.util.Base64.
 */
public class Base64 {
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
