/*
 * Marks methods with a required function id and description, kept at runtime for reflection; its
 * @Inherited has no effect, since Java inherits only class-level annotations.
 */
package com.dorvotra.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
 public @interface DorvotraLog
{
   String func_id();
 
   String func_desc();
}
