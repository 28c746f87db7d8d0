/*
 * Base for handlers of work that the queue cannot take; setAsynService fills the shared service
 * field that subclasses use in addAsynWork and process.
 */
package com.dorvotra.asyn.core.handler;

import com.dorvotra.asyn.core.work.AsynWork;
import com.dorvotra.asyn.service.AsynService;

public abstract class WorkQueueFullHandler implements AsynHandler {

	/**
	 * 异步服务
	 */
	protected AsynService asynService;

	/**
	 * 需要处理的异步操作
	 */
	public abstract boolean addAsynWork(AsynWork asynWork);

	public abstract void process();

	public void setAsynService(AsynService asynService) {
		this.asynService = asynService;
	}

}
