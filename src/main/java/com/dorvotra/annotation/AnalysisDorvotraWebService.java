/*
 * Turns the scanned DorvotraWebService classes into a map from each annotation value to a bean
 * name and passes it to WebServiceDispatcher in one initService call. The scanner's init must
 * already have run with this annotation among its configured names, since the lookup reads its
 * stored results.
 */
package com.dorvotra.annotation;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.webservice.WebServiceDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds a map from each DorvotraWebService value to the Spring bean name of the class that carries
 * it.
 */
public class AnalysisDorvotraWebService
{
	@Autowired
	AnnotationLoadService annotationLoadService;
	@Autowired
	WebServiceDispatcher webServiceDispatcher;
	
	public void analysis()
	{
		
		Map<String, String> initMap = new HashMap<String, String>();
		List<Class> dorvotraWebServiceClass = annotationLoadService.findClassByAnnotation("com.dorvotra.annotation.DorvotraWebService");
		for (Class<?> clazz : dorvotraWebServiceClass) {
			Service serviceAnnotation = clazz.getAnnotation(Service.class);
			DorvotraWebService dorvotra = clazz.getAnnotation(DorvotraWebService.class);

			// A class without Service throws before anything is registered, so the dispatcher
			// never receives a partial map.
			if (serviceAnnotation == null) {
				throw new ApusException(clazz+", 类注解必须包含Service注解。");
			}
			String dorvotraVal = dorvotra.value();
			String serviceVal = serviceAnnotation.value();
			if (StringUtils.isBlank(dorvotraVal))
				throw new ApusException(clazz+", DorvotraWebService注解value为空。");
			// A blank Service name falls back to the simple class name with its first letter
			// lowered, e.g. OrderWs gives orderWs.
			if (StringUtils.isBlank(serviceVal)) {
				serviceVal = StringUtils.uncapitalize(clazz.getSimpleName());
			}

			// Two classes with the same value overwrite each other; the one scanned last wins.
			initMap.put(dorvotraVal, serviceVal);

		}
		webServiceDispatcher.initService(initMap);
	}
}
