/*
 * Checked exception whose message carries the msg text from a 503 response body.
 */
package com.drarano.mydlink.openapi;

public class ServerInvalidException extends Exception {

	private static final long serialVersionUID = -1995256278426449169L;

	public ServerInvalidException() {
	}
	
	public ServerInvalidException(String msg) {
		super(msg);
	}
	
}
