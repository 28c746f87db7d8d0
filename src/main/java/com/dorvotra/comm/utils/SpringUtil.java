/*
 * Lets code outside Spring reach beans: the constructor publishes itself in a static field, Spring
 * then injects the context, and the getBean methods look beans up by name or by type.
 */
package com.dorvotra.comm.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringUtil implements ApplicationContextAware {
	private static SpringUtil mInstance = null;
	private ApplicationContext mContext = null;

	public SpringUtil() {
		// The last instance built wins, and getInstance returns null until one exists.
		mInstance = this;
	}

	public static SpringUtil getInstance() {
		return mInstance;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.mContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return this.mContext;
	}

	public Object getBean(String serviceName) {
		return this.mContext.getBean(serviceName);
	}
	
	public Object getBeanByClass(Class clazz) {
		return this.mContext.getBean(clazz);
	}
}
