/*
 * Marks a method whose calls should use the data source named by datasourceID; runtime retention
 * lets the aspect read it reflectively during each call.
 */
package com.dorvotra.datasource.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ApusDatasource {


	public String datasourceID();
	

	
}
