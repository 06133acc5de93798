/*
 * Runtime method annotation giving an inner column its order, the label of the main column it
 * belongs to, and an optional color provider class.
 */
package com.pelladex.videosupport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value= {ElementType.METHOD})
public @interface UITableInnerColumn {
	int columnOrder() default -1;
	String mainColumnLabel() default "";
	@SuppressWarnings("rawtypes")
	Class<? extends ColorProvider> colorProvider() default  ColorProvider.class;
}
