/*
 * Serializable bean of six values that make up one log record, each with a getter and setter that
 * only store and return the value.
 */
package com.dorvotra.logger;

import com.dorvotra.comm.bean.BaseBean;

import java.util.Date;

/**
 * 日志Appender发送到队列的一条日志记录
 */
public class LoggerParam extends BaseBean{

	private static final long serialVersionUID = 1L;

	private String app;
	private String module;
	private String serverid;
	private String type;
	private String detail;
	/**
	 * The Date is held by reference, so changing the Date object passed to setTime or returned by
	 * getTime also changes this record's time.
	 */
	private Date time;
	public String getApp() {
		return app;
	}
	public void setApp(String app) {
		this.app = app;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getServerid() {
		return serverid;
	}
	public void setServerid(String serverid) {
		this.serverid = serverid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
}
