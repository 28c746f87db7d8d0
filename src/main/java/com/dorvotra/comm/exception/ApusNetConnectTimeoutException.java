/*
 * ApusException subtype for network connection timeouts, so callers can catch it apart from other
 * system errors while a base-class catch still covers it.
 */
package com.dorvotra.comm.exception;

public class ApusNetConnectTimeoutException extends ApusException {

	private static final long serialVersionUID = 1L;

	public ApusNetConnectTimeoutException() {
		super();
	}

	public ApusNetConnectTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApusNetConnectTimeoutException(String message) {
		super(message);
	}

	public ApusNetConnectTimeoutException(Throwable cause) {
		super(cause);
	}
}
