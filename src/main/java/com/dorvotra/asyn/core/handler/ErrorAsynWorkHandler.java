/*
 * Error-handler base whose process does nothing; subclasses decide how each failed work item and
 * its throwable are handled.
 */
package com.dorvotra.asyn.core.handler;

import com.dorvotra.asyn.core.work.AsynWork;

public abstract class ErrorAsynWorkHandler implements AsynHandler {
	
	public void process() {
	}
	/**
	 * 需要处理错误的异步操作
	 */
	public abstract void addErrorWork(AsynWork asynWork, Throwable throwable);
}
