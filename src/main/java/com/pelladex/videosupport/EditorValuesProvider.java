/*
 * Gives a list of string values for an element, plus a formatter.
 */
package com.pelladex.videosupport;

public interface EditorValuesProvider {

	String[] getValues(Object element);
	ValueFormatter getValueFormatter();
	
}
