/*
 * Carries neither message nor cause; handlers tell it from its siblings only by type.
 */
package com.drarano.mydlink.exception;

/**
 * Checked exception. It extends Exception directly: callers catch the
 * exceptions of this package side by side, so none may subclass another.
 */
public class InvalidRelayIpException extends Exception {

	private static final long serialVersionUID = 1L;
}
