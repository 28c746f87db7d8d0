/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.dorvotra.asyn.exception;

public class Asyn4jException extends RuntimeException{

	public Asyn4jException(String exceptionMessage){
		super(exceptionMessage);
	}
}
