/*
 * Checked exception thrown by getRedirectUri when a 400 body contains "code":13.
 */
package com.drarano.mydlink.openapi;

public class UserInvalidException extends Exception {

	private static final long serialVersionUID = 2320699759642482890L;
	
	public UserInvalidException() {
	}
	
	public UserInvalidException(String msg) {
		super(msg);
	}
	
}
