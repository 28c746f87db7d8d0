/*
 * Unchecked base exception for system-level errors; the four constructors pass message and cause
 * straight to RuntimeException.
 */
package com.dorvotra.comm.exception;

/**
 * 系统级错误，一般应由系统调用栈来处理
 * 
 */
public class ApusException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApusException() {
		super();
	}

	public ApusException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApusException(String message) {
		super(message);
	}

	public ApusException(Throwable cause) {
		super(cause);
	}

}
