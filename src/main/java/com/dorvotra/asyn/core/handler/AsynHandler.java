/*
 * Declares one no-argument process hook that handler types implement to do their work.
 */
package com.dorvotra.asyn.core.handler;

public interface AsynHandler {
	
	/**
	 * 处理任务
	 */
	public void process();

}
