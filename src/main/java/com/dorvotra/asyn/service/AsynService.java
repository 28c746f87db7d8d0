/*
 * Contract for a service that runs bean methods asynchronously, located by method name, with
 * optional arguments, a result callback, a task weight and a transaction flag, plus
 * cron-scheduled, delayed and fixed-rate variants. Callers start it with init, submit work through
 * the add methods and stop it with close, optionally waiting up to a timeout. Handlers for a full
 * work queue, for failed work and for the service itself are supplied through setters. Run
 * statistics come back either as a name-to-count map or as a text summary.
 */
package com.dorvotra.asyn.service;

import com.dorvotra.asyn.core.WorkWeight;
import com.dorvotra.asyn.core.callback.AsynCallBack;
import com.dorvotra.asyn.core.handler.AsynServiceHandler;
import com.dorvotra.asyn.core.handler.ErrorAsynWorkHandler;
import com.dorvotra.asyn.core.handler.WorkQueueFullHandler;
import com.dorvotra.asyn.core.work.AsynWork;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 异步服务类，其中init方法和close方法用于初始化和停止服务
 * addWork用于添加异步线程
 */
public interface AsynService {
	
	/**
	 * State codes for the service: 0 once it is initialised, 1 once it is closed.
	 */
	public static final int SERVICE_INIT = 0;

	public static final int SERVICE_CLOSE = 1;
	/*******************************************定时任务*****************************************/	
	public String addCronWork(Object bean, String methodName, String cron); 
	
	/**
	 * cronName is the same kind of name that delCronWork takes to remove the job; argus are passed
	 * to the bean method.
	 */
	public String addCronWork(String cronName, Object bean, String methodName, Object[] argus, String cron); 
	
	public String addCronWork(String cronName, Object bean, String methodName, String cron); 
	
	public void delCronWork(String cronName);
	
	/*******************************************一般任务*****************************************/
	/**
	 * 将一个异步服务交给asynservice运行
	 * @param bean
	 * @param methodName bean方法名
	 */
	public void addWork(Object bean, String methodName);
	
	/**
	 * initialDelay and period are both measured in unit; the methodName overloads without argus
	 * call the method with no arguments.
	 */
	public void addWorkWithDelay(Object bean, String methodName,
            Long initialDelay, 
            Long period, 
            TimeUnit unit);
	
	public void addWorkWithRate(Object bean, String methodName,
            Long initialDelay, 
            Long period, 
            TimeUnit unit);
	
	public void addWork(Object bean, String methodName, Object[] argus);
	
	public void addWorkWithDelay(Object bean, 
	            String methodName, Object[] argus,
	            Long initialDelay, 
	            Long period, 
	            TimeUnit unit);
	
	public void addWorkWithRate(Object bean, 
	            String methodName, Object[] argus,
	            Long initialDelay, 
	            Long period, 
	            TimeUnit unit);
	
	/**
	 * anycResult is the callback that receives the outcome of the work.
	 */
	public void addWork(Object bean, String methodName, Object[] argus, AsynCallBack anycResult);
	
	/**
	 * workWeight sets the weight of the task.
	 */
	public void addWork(Object bean, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight);
	
	public void addWork(Object bean, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight, boolean isTransaction);
	/**
	 * 根据配置将一个异步服务交给asynservice运行，支持容器中的方法调用。
	 * 
	 * 例如：不同工程，调用com.ps.xxService中的方法
	 * {
	 *    	1、在配置文件中相应引入对应的com.ps.xxService类
	 * 
	 * 		2、asynService.addWorkWithSpring("xxService", "method", argus, anycResult, workWeight);
	 * 
	 * }
	 * @param beanName
	 * @param methodName bean方法名
	 * @param argus bean方法的参数
	 * @param anycResult 回调方法
	 * @param workWeight 任务的权重
	 */
	public void addWorkWithSpring(String beanName, String methodName, Object[] argus, AsynCallBack anycResult, WorkWeight workWeight);
	
	/**
	 * 将一个异步服务交给asynservice运行，该异步服务一般需要实现AsynWork
	 * @param asynWork
	 */
	public void addAsynWork(AsynWork asynWork);
	
	/**
	 * 返回运行结果的统计数据
	 */
	public Map<String,Long> getRunStatMap();
	
	/**
	 * Text form of the same run statistics that getRunStatMap returns.
	 */
	public String getRunStatInfo();
	
	/**
	 * Handler consulted for work that arrives when the work queue is full.
	 */
	public void setWorkQueueFullHandler(WorkQueueFullHandler handler);
	
	/**
	 * Starts the service; close is its counterpart.
	 */
	public void init();
	
	/**
	 * 关闭asyn服务，等待超时时间
	 */
	public void close(long timeout);
	
	/**
	 * 关闭asyn服务
	 */
	public void close();
	
	/**
	 * Handler for the service as a whole, set separately from the error and queue-full handlers.
	 */
	public void setServiceHandler(AsynServiceHandler asynServiceHandler);
	
	public void setErrorAsynWorkHandler(ErrorAsynWorkHandler errorAsynWorkHandler);
	
	
	
}
