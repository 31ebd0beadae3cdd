/*
 * Checked exception carrying nothing beyond an optional message.
 */
package com.drarano.mydlink.openapi;

public class NoAppAccessTokenException extends Exception {

	private static final long serialVersionUID = -1789299748050929021L;

	public NoAppAccessTokenException() {
	}
	
	public NoAppAccessTokenException (String msg) {
		super(msg);
	}
	
}
