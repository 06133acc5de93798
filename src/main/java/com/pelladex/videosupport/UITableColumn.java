/*
 * Runtime annotation placed on methods to describe how each one appears as a table column: its
 * label, sorting, editing and filtering options, sizing and order, and optional helper classes for
 * formatting, coloring, comparing and supplying editor values.
 */
package com.pelladex.videosupport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

@Retention(RetentionPolicy.RUNTIME)
@Target(value= {ElementType.METHOD})
public @interface UITableColumn {
	String label();
	boolean sortable() default true;
	boolean editable() default false;
	boolean multiLineEdit() default false;
	boolean selectable() default false;
	String regExValidator() default "";
	boolean keyColumn() default false;
	boolean hideInnerColumn() default false;
	// DBEditableValidator takes the first public method with mainColumn set as the description of
	// a model object.
	boolean mainColumn() default false;
	boolean filterable() default false;
	int scale() default -1;
	int columnSize() default -1;
	int columnOrder() default -1;
	@SuppressWarnings("rawtypes")
	Class<? extends ValueFormatter> valueFormatter() default  ValueFormatter.class;
	String formatterPattern() default "";
	@SuppressWarnings("rawtypes")
	Class<? extends ColorProvider> colorProvider() default  ColorProvider.class;
	@SuppressWarnings("rawtypes")
	Class<? extends Comparator> valueComparator() default  Comparator.class;
	@SuppressWarnings("rawtypes")
	Class<? extends EditorValuesProvider> editorValuesProvider() default EditorValuesProvider.class;
}
