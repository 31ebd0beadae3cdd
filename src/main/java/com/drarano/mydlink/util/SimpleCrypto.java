/*
 * Decrypts hex text with a key derived from a seed string. fromHex validates and converts the
 * input before the cipher sees it, and every failure surfaces as an exception.
 */
package com.drarano.mydlink.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with a 128-bit key, the first 16 bytes of SHA-256 of the UTF-8 seed.
 * The cipher text is hexadecimal; the plain text is UTF-8.
 */
public class SimpleCrypto {
	public static String decrypt(String seed, String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// trim() tolerates surrounding whitespace or a trailing newline in the cipher text.
		return new String(cipher.doFinal(fromHex(text.trim())), "UTF-8");
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex");
			}
			// Two digits make one byte: "a3" gives hi 10 and lo 3, so 0xA3, stored as -93.
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}
}
