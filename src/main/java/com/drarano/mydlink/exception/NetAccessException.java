/*
 * Either constructor works: the message form passes its text to Exception, while the empty form
 * leaves getMessage() returning null.
 */
package com.drarano.mydlink.exception;

/**
 * Checked exception with an optional message. It extends Exception directly: callers catch the
 * exceptions of this package side by side, so none may subclass another.
 */
public class NetAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetAccessException() {
	}

	public NetAccessException(String msg) {
		super(msg);
	}
}
