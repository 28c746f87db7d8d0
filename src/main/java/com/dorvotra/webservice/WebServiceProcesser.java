/*
 * Bean looked up by function id that builds the response from the request.
 */
package com.dorvotra.webservice;

/**
 * 按功能号调度执行的服务处理接口
 */
public interface WebServiceProcesser
{
	public WebServiceResponseParam execute(WebServiceRequestParam request);
}
