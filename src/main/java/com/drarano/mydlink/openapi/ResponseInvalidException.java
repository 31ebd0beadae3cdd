/*
 * Checked exception thrown by getRedirectUri for an unexpected status or an unparsable error body.
 */
package com.drarano.mydlink.openapi;

public class ResponseInvalidException extends Exception {

	private static final long serialVersionUID = 8892643589837331782L;
	
	public ResponseInvalidException() {
	}
	
	public ResponseInvalidException(String msg) {
		super(msg);
	}
}
