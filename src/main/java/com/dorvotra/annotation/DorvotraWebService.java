/*
 * Runtime class annotation whose value is the key for a web service; the empty default is rejected
 * when the mapping is built.
 */
package com.dorvotra.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
 public @interface DorvotraWebService
{
   String value() default "";
}
