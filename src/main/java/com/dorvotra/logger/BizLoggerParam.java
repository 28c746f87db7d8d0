/*
 * Serializable bean holding seven values that describe one business method call, each with a
 * getter and setter that only store and return the value, with no checks or defaults beyond Java's
 * own.
 */
package com.dorvotra.logger;

import com.dorvotra.comm.bean.BaseBean;

/**
 * 业务方法调用的日志记录，由DorvotraLogAspect填写
 */
public class BizLoggerParam extends BaseBean{

	private static final long serialVersionUID = 1L;

	private String biz_uuid;
	private String func_id;
	private String func_name;
	private String app_name;
	private String detail;
	/**
	 * Kept as a primitive double, so it reads 0.0 until set, while every String field reads null
	 * until set.
	 */
	private double exec_time;
	private String exec_flag;
	public String getBiz_uuid() {
		return biz_uuid;
	}
	public void setBiz_uuid(String biz_uuid) {
		this.biz_uuid = biz_uuid;
	}
	public String getFunc_id() {
		return func_id;
	}
	public void setFunc_id(String func_id) {
		this.func_id = func_id;
	}
	public String getFunc_name() {
		return func_name;
	}
	public void setFunc_name(String func_name) {
		this.func_name = func_name;
	}
	public String getApp_name() {
		return app_name;
	}
	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public double getExec_time() {
		return exec_time;
	}
	public void setExec_time(double exec_time) {
		this.exec_time = exec_time;
	}
	public String getExec_flag() {
		return exec_flag;
	}
	public void setExec_flag(String exec_flag) {
		this.exec_flag = exec_flag;
	}
}
