/*
 * Runs one web service request through a fixed pipeline. It builds a request map from the payload,
 * applies the before filters, then resolves and executes the processor bean for the function id.
 * Every after filter then runs with either the response or the captured exception, and finally
 * that exception is rethrown or the response is returned. The string overloads funnel into the
 * request overload, and configuration comes from initService and the filter setters.
 */
package com.dorvotra.webservice;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.utils.SpringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * webservice服务调度主程序
 */
public class WebServiceDispatcher
{
	/**
	 * Used to fetch the processor bean by name.
	 */
	@Autowired
	SpringUtil springUtil;
	
	/**
	 * Maps function id to bean name; when this map is null, the function id itself is used as the
	 * bean name.
	 */
	private Map<String, String>		serviceMap;
	// 服务的过滤器链(前置过滤器)：任意一个环节发生异常，将终止后续所有的前置过滤器以及服务的执行
	private List<WebServiceFilter>	filters;
	// 服务的AfterFilter过滤器链(后置过滤器)：即便前置过滤器或服务出现异常也照常执行，因此需要保证与其他AfterFilter的独立性（不要存在依赖关系），否则可能会因为异常抛出导致其他环节无法执行
	private List<WebServiceAfterFilter>	afterFilters;
	
	public void initService(Map<String, String> serviceMap)
	{
		this.serviceMap = serviceMap;
	}
	
	/**
	 * 运行远程服务
	 * 
	 * @param xml 请求服务的描述
	 * {
	 *   function_id:functionid，该参数必须存在
	 * }
	 * @return 
	 *   正常返回：返回响应参数对象
	 *   异常返回：直接使用异常传递
	 */
	public WebServiceResponseParam invokeService(String xml)
	{
		return invokeService(xml,null);
	}
	
	/**
	 * 运行远程服务
	 * @param xml 请求服务的描述
	 * {
	 *   function_id:functionid，该参数必须存在
	 * }  
	 * @param requestClass 从xml转bean的参数请求类，注意，如果值传入空，则使用默认的WebServiceRequestParam作为接收bean
	 * @return 
	 *   正常返回：返回响应参数对象
	 *   异常返回：直接使用异常传递
	 */
	public WebServiceResponseParam invokeService(String xml,Class requestClass)
	{
		return invokeService(xml,requestClass,null);
	}

	/**
	 * 运行远程服务
	 * @param xml 请求服务的描述
	 * {
	 *   function_id:functionid，该参数必须存在
	 * }  
	 * @param requestClass 从xml转bean的参数请求类，注意，如果值传入空，则使用默认的WebServiceRequestParam作为接收bean
	 * @param addParamMap  额外增加参数
	 *     注意：addParamMap中的参数会顶替掉xml中的同名参数
	 * 
	 *   正常返回：返回响应参数对象
	 *   异常返回：直接使用异常传递
	 */
	public WebServiceResponseParam invokeService(String xml,Class requestClass,Map addParamMap)
	{
		WebServiceRequestParam request=null;
		if (requestClass==null)
		{
			request=new WebServiceRequestParam(xml);
		}
		else
		{
			try
			{
				// requestClass must be a WebServiceRequestParam type with a public String
				// constructor; anything else, including a failed cast, ends in an ApusException.
				Constructor constructor=requestClass.getConstructor(String.class);
				request=(WebServiceRequestParam)constructor.newInstance(xml);
			}
			catch (NoSuchMethodException e)
			{
				throw new ApusException("无法根据传入的class找到String参数类型的构造函数",e);
			}
			catch (InvocationTargetException e)
			{
				// The constructor's own exception message is surfaced when it is non-blank, so
				// parse errors from the request class reach the caller.
				Throwable t=e.getTargetException();
				if (t!=null)
				{
					if (StringUtils.isNotBlank(t.getMessage()))
						throw new ApusException(t.getMessage(),e);
					else
						throw new ApusException("根据传入的class构造实例发生异常",e);
				}
				else
				{
					throw new ApusException("根据传入的class构造实例发生异常1",e);
				}
			}
			catch (Exception e)
			{
				if (StringUtils.isNotBlank(e.getMessage()))
					throw new ApusException(e.getMessage(),e);
				else
					throw new ApusException("根据传入的class构造实例发生异常2",e);
			}
		}
		
		// For xml with function_id A and an addParamMap holding function_id B, the service for B
		// runs.
		if (addParamMap!=null) request.putAll(addParamMap);
		
		return invokeService(request);
	}
	
	
	/**
	 * 执行服务
	 * @param request
	 * @return
	 */
	public WebServiceResponseParam invokeService(WebServiceRequestParam request)
	{
		RuntimeException lastException=null;
		WebServiceResponseParam response=null;
		//1：执行过滤器链
		try
		{
			// Filters run in list order; the first exception stops the loop and skips the service,
			// but the after filters still run.
			if (filters!=null && filters.size()>0)
			{
				for (WebServiceFilter filter:filters)
					filter.doFilter(request);
			}
		}
		catch (RuntimeException e)
		{
			lastException=e;
		}
		catch (Exception e)
		{
			lastException=new RuntimeException(e);
		}
		
		//2：执行
		if (lastException==null)
		{
			try
			{
				// The function id lookup tries function_id, then FunctionID (the key DATAEXCHANGE
				// parsing sets), then functionid.
				String function_id=request.getValue("function_id");
				if (StringUtils.isBlank(function_id))
				{
					function_id=request.getValue("FunctionID");
					if (StringUtils.isBlank(function_id))
						function_id=request.getValue("functionid");
				}
	
				String serviceName=function_id;
				// With serviceMap {1004: cardService}, function id 1004 resolves to the bean
				// cardService.
				if (serviceMap!=null)
					serviceName=serviceMap.get(function_id);
	
				if (StringUtils.isBlank(function_id))
					throw new ApusException("入参xml中必须包含function_id域来指明要访问的服务名称");
	
				WebServiceProcesser processer=(WebServiceProcesser)springUtil.getBean(serviceName);
				if (processer==null)
					throw new ApusException("找不到功能号:"+function_id+"对应的服务");
				
				//调用服务获取返回值
				response=processer.execute(request);
			}
			catch (RuntimeException e)
			{
				//将保存异常状态，以便后续的AfterFilter正常执行
				lastException=e;
			}
			catch (Exception e)
			{
				lastException=new RuntimeException(e);
			}
		}
		
		//3：执行AfterFilter的doFilter
		if (afterFilters!=null && afterFilters.size()>0)
		{
			// Every after filter sees the same outcome; an exception thrown by one of them
			// propagates immediately, skipping the rest and replacing the captured exception.
			for (WebServiceAfterFilter filter:afterFilters)
			{
				if (lastException==null)
					filter.doFilter(request,response);
				else
					filter.doFilterWithException(request,lastException);
			}
		}
		
		//4：处理异常
		if (lastException!=null)
		{
			// Thrown only after the after filters so they observe the failure first; checked
			// exceptions arrive wrapped in RuntimeException.
			throw lastException;
		}
		
		return response;
	}
	
	/** 
	 * 判断传入的FunctionID在当前WS服务中是否存在
	 * @param function_id 判断的function_id
	 * @return true:已经存在，false:不存在该功能号对应的服务
	 */
	public boolean existsFunctionId(String function_id)
	{
		// Reads serviceMap without a null check, so initService must have run first; an unmapped
		// id or a blank bean name returns false.
		return StringUtils.isNotBlank(serviceMap.get(function_id));
	}

	public List<WebServiceFilter> getFilters()
	{
		return filters;
	}

	public void setFilters(List<WebServiceFilter> filters)
	{
		this.filters = filters;
	}

	public List<WebServiceAfterFilter> getAfterFilters() {
		return afterFilters;
	}

	public void setAfterFilters(List<WebServiceAfterFilter> afterFilters) {
		this.afterFilters = afterFilters;
	}
	
	
}
