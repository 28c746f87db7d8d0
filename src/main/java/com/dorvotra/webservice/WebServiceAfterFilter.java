package com.dorvotra.webservice;

/**
 * 在接口处理（WebServiceProcesser）执行之后，被执行的后置处理Filter
 *    1：后置Filter可以有多个，当前置抛异常的时候，后置依然要正常执行
 *    2：不管是WebService前置处理发生异常或者后续WebService执行发生异常，后置AfterFilter都照样执行
 *    3：其中一个环节发生异常，将阻止其他环节执行，后置AfterFilter请尽可能保证与其他过滤器的独立性，
 *         最好不要存在依赖关系，否则会因为设置主动异常而阻止其他过滤器执行（异常问题一定要捕获处理）
 *    4：这里的Filter执行的时候，无法修改返回参数，以及拦截请求
 */
public interface WebServiceAfterFilter {
	/**
	 * 过滤器执行
	 * @param request  请求消息参数对象
	 * @param response 响应信息参数对象
	 */
	public void doFilter(WebServiceRequestParam request,WebServiceResponseParam response);
	
	/**
	 * 过滤器执行异常的时候执行
	 * @param request  请求消息参数对象
	 * @param exc      抛出的异常对象
	 */
	public void doFilterWithException(WebServiceRequestParam request,RuntimeException exc);
}
