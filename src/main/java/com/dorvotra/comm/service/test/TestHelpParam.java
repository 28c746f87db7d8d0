/*
 * Holds one row of timing statistics for a named measuring point (execution count, total elapsed
 * milliseconds and their average), filled in by TestHelperService.getResult.
 */
package com.dorvotra.comm.service.test;

import com.dorvotra.comm.bean.BaseBean;

public class TestHelpParam extends BaseBean{

	private static final long serialVersionUID = 1L;

	public TestHelpParam(){
		
	}
	private String point_name;
	private long exec_count;
	/**
	 * Sum of the millisecond differences recorded by every pop for this point.
	 */
	private long use_time;
	/**
	 * Set to use_time divided by exec_count, for example 250 ms over 2 runs gives 125.0.
	 */
	private float avg_time;
	public String getPoint_name() {
		return point_name;
	}
	public void setPoint_name(String point_name) {
		this.point_name = point_name;
	}
	public long getExec_count() {
		return exec_count;
	}
	public void setExec_count(long exec_count) {
		this.exec_count = exec_count;
	}
	public long getUse_time() {
		return use_time;
	}
	public void setUse_time(long use_time) {
		this.use_time = use_time;
	}
	public float getAvg_time() {
		return avg_time;
	}
	public void setAvg_time(float avg_time) {
		this.avg_time = avg_time;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
