/*
 * Base for the hook that AsynServiceImpl.close(long) calls after both of its thread pools stop.
 */
package com.dorvotra.asyn.core.handler;

/**
 * 异步服务关闭时调用一次process()
 */
public abstract class AsynServiceHandler implements AsynHandler {

	public abstract void process();
}
