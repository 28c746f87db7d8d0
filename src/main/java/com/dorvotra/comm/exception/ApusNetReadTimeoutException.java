/*
 * ApusException subtype for network read timeouts, letting callers tell a slow read apart from a
 * failed connection or other errors.
 */
package com.dorvotra.comm.exception;

public class ApusNetReadTimeoutException extends ApusException {

	private static final long serialVersionUID = 1L;

	public ApusNetReadTimeoutException() {
		super();
	}

	public ApusNetReadTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApusNetReadTimeoutException(String message) {
		super(message);
	}

	public ApusNetReadTimeoutException(Throwable cause) {
		super(cause);
	}
}
