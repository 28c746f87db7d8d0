/*
 * Holds a task's return value, set through setMethodResult, and when run as a Runnable hands
 * control to the subclass's doNotify().
 */
package com.dorvotra.asyn.core.callback;

import java.io.Serializable;

/**
 * 异步任务的回调，保存任务方法的返回值，run()时调用doNotify()
 */
public abstract class AsynCallBack implements Runnable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 任务方法的返回值
	 */
	protected Object methodResult;

	public void run() {
		doNotify();
	}

	/**
	 * 回调处理
	 */
	public abstract void doNotify();

	public Object getMethodResult() {
		return methodResult;
	}

	public void setMethodResult(Object methodResult) {
		this.methodResult = methodResult;
	}
}
