/*
 * Serializable base whose toJson() uses a new Gson on each call and covers the runtime subclass's
 * fields.
 */
package com.dorvotra.comm.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 项目中各bean的基类
 */
public class BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 以JSON字符串返回本对象
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}
}
