/*
 * Runs one call of a named public method on a target object by reflection and stores the return
 * value in an optional callback. call() scans the target's public methods and invokes the first
 * whose name and parameter types fit the arguments. It unwraps any exception the method throws,
 * writes the result into the callback and returns the callback. The weight falls back to MIDDLE
 * when none is given.
 */
package com.dorvotra.asyn.core.work;

import com.dorvotra.asyn.core.WorkWeight;
import com.dorvotra.asyn.core.callback.AsynCallBack;
import com.dorvotra.asyn.exception.Asyn4jException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

/**
 * 调用bean的方法的异步任务：按方法名及参数类型找到public方法执行（基本类型参数接受其包装类，null参数匹配非基本类型参数），返回值放入回调
 */
public class AsynWorkEntity implements AsynWork {

	private static final long serialVersionUID = 1L;

	private Object bean;
	private String methodName;
	private Object[] argus;
	private AsynCallBack anycResult;
	private WorkWeight workWeight;

	public AsynWorkEntity(Object bean, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight) {
		this.bean = bean;
		this.methodName = methodName;
		this.argus = argus;
		this.anycResult = anycResult;
		this.workWeight = workWeight == null ? WorkWeight.MIDDLE : workWeight;
	}

	public String getThreadName() {
		return bean.getClass().getName() + "." + methodName;
	}

	public AsynCallBack call() throws Exception {
		// Used only for the error message below.
		int nArgus = argus == null ? 0 : argus.length;
		Method method = null;
		for (Method m : bean.getClass().getMethods()) {
			// ClassUtils.toClass(null) yields null, which isAssignable treats as an empty array,
			// so a null argus matches only a no-parameter method; arrays of a different length
			// never match, and the loop stops at the first match.
			if (m.getName().equals(methodName) && ClassUtils.isAssignable(ClassUtils.toClass(argus), m.getParameterTypes(), true)) {
				method = m;
				break;
			}
		}
		if (method == null) {
			throw new Asyn4jException(getThreadName() + "方法不存在，参数个数：" + nArgus);
		}
		// 匿名类的public方法也需要设置可访问
		method.setAccessible(true);
		Object result;
		try {
			result = method.invoke(bean, argus);
		} catch (InvocationTargetException e) {
			// Rethrows the method's own exception instead of the reflection wrapper, so the error
			// handler sees the real cause.
			Throwable t = e.getTargetException();
			if (t instanceof Exception) throw (Exception) t;
			throw (Error) t;
		}
		if (anycResult != null) {
			anycResult.setMethodResult(result);
		}
		return anycResult;
	}

	public AsynCallBack getAnycResult() {
		return anycResult;
	}

	public int getWeight() {
		return workWeight.getValue();
	}
}
