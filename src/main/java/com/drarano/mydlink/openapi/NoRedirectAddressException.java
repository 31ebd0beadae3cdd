/*
 * Checked exception with no state of its own beyond an optional message.
 */
package com.drarano.mydlink.openapi;

public class NoRedirectAddressException extends Exception {

	private static final long serialVersionUID = 4920644702042413599L;
	public NoRedirectAddressException() {
	}
	
	public NoRedirectAddressException (String msg) {
		super(msg);
	}
	
	
}
