/*
 * Serializable unit of asynchronous work: call runs the operation and returns a callback,
 * getAnycResult gives that callback, getWeight its task weight.
 */
package com.dorvotra.asyn.core.work;

import com.dorvotra.asyn.core.callback.AsynCallBack;

import java.io.Serializable;

/**
 * 一个具备执行方法的线程，其中call()方法为具体操作的执行方法；getAnycResult()是回调方法。
 */

public interface AsynWork extends Serializable {

	public String getThreadName();

	public AsynCallBack call() throws Exception;
	
	public AsynCallBack getAnycResult();
	
	/**
	 * 任务权重
	 * @return int
	 */
	public int getWeight();
	
}
