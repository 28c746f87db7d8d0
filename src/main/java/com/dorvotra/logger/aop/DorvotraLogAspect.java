/*
 * Spring AOP advice around every method annotated with DorvotraLog. It joins the call's arguments
 * into a detail string, times the real call made through proceed, and records success or the
 * failure message. It then logs the record as JSON at debug level from the finally block. A new
 * BizLoggerParam is built for each call, so concurrent invocations share only the logger.
 */
package com.dorvotra.logger.aop;

import com.dorvotra.annotation.DorvotraLog;
import com.dorvotra.logger.BizLoggerParam;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DorvotraLogAspect {
	private Logger log=LoggerFactory.getLogger(DorvotraLogAspect.class);
	
	
	@Pointcut("@annotation(com.dorvotra.annotation.DorvotraLog)")
	public void logAspect() {}

	
	/**
	 * Wraps every method carrying DorvotraLog: builds a log record, times the call, and writes the
	 * record at debug level whether the call returns or throws.
	 */
	@Around( "logAspect()")
	public Object around( ProceedingJoinPoint joinpoint) throws Throwable {

		MethodSignature methodSignature = (MethodSignature) joinpoint.getSignature();

		// Created before the annotation check so the finally block always has a record to log,
		// even when no annotation is found.
		BizLoggerParam bizLogParam =new BizLoggerParam();
		
		Method m = methodSignature.getMethod();
		Object[] params=joinpoint.getArgs();
		
		
		DorvotraLog dorvotraLog = m.getAnnotation(DorvotraLog.class);
		String bizUuid=UUID.randomUUID().toString();
		if (dorvotraLog != null) {
			
			String sParams="";
			StringBuffer sb=new StringBuffer(""); 
			// Arguments are joined with commas using toString, with nulls written as the text
			// null; for ("a", null, 3) the result is a,null,3, and zero arguments give an empty
			// string.
			for (int i=0;i<params.length;i++)
			{
				if (params[i]==null)
				{
					sParams+="null,";
					sb.append("null,");
				}
				else
				{
					sb.append(params[i].toString()).append(",");
				}
			}
			if (sb.length()>0)
			{
				sParams=sb.substring(0, sb.length()-1);
			}
			else
			{
				sParams="";
			}
			
			bizLogParam.setBiz_uuid(bizUuid);
			bizLogParam.setFunc_id(dorvotraLog.func_id());
			bizLogParam.setFunc_name(dorvotraLog.func_desc());
			bizLogParam.setApp_name("");
			bizLogParam.setDetail("方法:"+m.getDeclaringClass().getName()+"."+m.getName()+","+"\r\n"+"参数("+params.length+"个):\r\n"+sParams);	
		}else {
			System.out.println("方法:" + m.toString() + "上找不到PowersiLog注解信息!");
		}
		// Elapsed time is measured in milliseconds and stored as seconds, so 1500 ms becomes 1.5.
		long nBeginTime=new Date().getTime();
		
		try
		{
			Object retObj = joinpoint.proceed();
			long nElapse=new Date().getTime()-nBeginTime;
			bizLogParam.setExec_time(nElapse/1000d);
			bizLogParam.setExec_flag("1");
			return retObj;
		}
		catch (Exception e)
		{
			long nElapse=new Date().getTime()-nBeginTime;
			bizLogParam.setExec_time(nElapse/1000d);
			bizLogParam.setExec_flag("0");
			// The exception message is appended to the detail, and the same exception is then
			// rethrown unchanged.
			bizLogParam.setDetail(bizLogParam.getDetail()+"\r\n"+"失败原因：\r\n"+e.getMessage());
			throw e;
		}
		finally
		{
			//打印debug日志
			log.debug(bizLogParam.toJson());
		}
	}
}
