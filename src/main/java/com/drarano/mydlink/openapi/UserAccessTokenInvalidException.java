/*
 * Checked exception thrown by getString when a 400 body contains "code":14.
 */
package com.drarano.mydlink.openapi;

public class UserAccessTokenInvalidException extends Exception {

	private static final long serialVersionUID = 1169454929759125177L;
	
	public UserAccessTokenInvalidException() {
	}
	
	public UserAccessTokenInvalidException(String msg) {
		super(msg);
	}
	
	
}
