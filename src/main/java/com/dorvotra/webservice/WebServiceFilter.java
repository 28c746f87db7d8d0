/*
 * Runs before dispatch; throwing skips the remaining filters and the service call.
 */
package com.dorvotra.webservice;

/**
 * 在服务执行之前被执行的前置过滤器
 */
public interface WebServiceFilter
{
	public void doFilter(WebServiceRequestParam request);
}
