/*
 * Checked exception with no state of its own beyond an optional message.
 */
package com.drarano.mydlink.openapi;

public class NoUserAccessTokenException extends Exception {

	private static final long serialVersionUID = 6049046867863220647L;

	public NoUserAccessTokenException() {
	}
	
	public NoUserAccessTokenException (String msg) {
		super(msg);
	}
	
}
