/*
 * The message form keeps its text for getMessage(); HttpClientHelper builds it as "status " plus
 * the code, for example "status 404".
 */
package com.drarano.mydlink.exception;

/**
 * Checked exception with an optional message. It extends Exception directly: callers catch the
 * exceptions of this package side by side, so none may subclass another.
 */
public class ResponseNot200Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ResponseNot200Exception() {
	}

	public ResponseNot200Exception(String msg) {
		super(msg);
	}
}
