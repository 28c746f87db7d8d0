/*
 * Static helpers: one turns a throwable's full stack trace into a String through a StringWriter,
 * the other builds an object of a given class from JSON using a new Gson on each call.
 */
package com.dorvotra.comm.utils;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ToolUtil {

	/**
	 * 返回异常的堆栈信息
	 */
	public static String getExceptionInfo(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	/**
	 * JSON字符串转换为对象
	 */
	public static Object strJson2Obj(String json, Class clazz) {
		return new Gson().fromJson(json, clazz);
	}
}
