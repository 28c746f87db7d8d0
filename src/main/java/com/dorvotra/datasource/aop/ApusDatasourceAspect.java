/*
 * Wraps each call to an ApusDatasource-annotated method: it stores the annotation's datasourceID
 * in DataSourceContextHolder, runs the method, then clears the key, so ApusDynamicDataSource
 * routes connections fetched during that call.
 */
package com.dorvotra.datasource.aop;

import com.dorvotra.datasource.DataSourceContextHolder;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ApusDatasourceAspect implements Ordered  {

	
	private Logger log = LoggerFactory.getLogger(ApusDatasourceAspect.class);
	
	@Pointcut("@annotation(com.dorvotra.datasource.aop.ApusDatasource)")  
	public void dsAspect() {  
	} 
	
	@Around("dsAspect()") 
	public Object around(ProceedingJoinPoint joinpoint) throws Throwable {
		MethodSignature methodSignature = (MethodSignature) joinpoint.getSignature();
		Method m = methodSignature.getMethod();
		ApusDatasource apusDS = m.getAnnotation(ApusDatasource.class);
		DataSourceContextHolder
		.setDataSourceType(apusDS.datasourceID());
		log.debug("进入@ApusDatasource，切换到数据源：" + apusDS.datasourceID());
		Object retObj;
		try {
			retObj = joinpoint.proceed();
		} finally {
			// Clearing in finally covers exceptions too; a nested annotated call also clears the
			// outer key, so the outer method's remaining work falls back to default.
			DataSourceContextHolder.clearDataSourceType();
			log.debug("离开@ApusDatasource, 恢复default数据源");
		}
		return retObj;
	}

	@Override
	public int getOrder() {
		// Spring runs lower order values first, so this advice wraps advice with larger values.
		return 1;
	}
	
	
}
