/*
 * Checked exception carrying only an optional message.
 */
package com.drarano.mydlink.openapi;

public class NoRegIdException extends Exception {

	private static final long serialVersionUID = -9095718616172280728L;

	public NoRegIdException() {
	}
	
	public NoRegIdException (String msg) {
		super(msg);
	}
	
}
