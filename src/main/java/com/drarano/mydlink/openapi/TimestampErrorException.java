/*
 * Checked exception whose message carries the server timestamp from a 400 code-10 reply.
 */
package com.drarano.mydlink.openapi;

public class TimestampErrorException extends Exception {

	private static final long serialVersionUID = 3965220770719911481L;
	
	public TimestampErrorException() {
	}
	
	public TimestampErrorException(String msg) {
		super(msg);
	}
	
	
}
