/*
 * Reports a failed asynchronous work item by logging one warning that combines its thread name
 * with the error.
 */
package com.dorvotra.asyn.core.handler;

import com.dorvotra.asyn.core.work.AsynWork;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultErrorAsynWorkHandler extends ErrorAsynWorkHandler{
	
	private static final Log log = LogFactory.getLog(DefaultErrorAsynWorkHandler.class);
	/**
	 * 记录错误任务日志
	 */
	public void addErrorWork(AsynWork asynWork, Throwable throwable) {
		// String concatenation uses the throwable's toString, so only its type and message reach
		// the log, not the stack trace.
		log.warn(asynWork.getThreadName()+" run is error, error info: "+throwable);
	}

}
