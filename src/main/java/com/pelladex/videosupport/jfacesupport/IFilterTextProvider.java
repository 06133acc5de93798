/*
 * Supplies the current filter text on demand and can be implemented as a lambda.
 */
package com.pelladex.videosupport.jfacesupport;

@FunctionalInterface
public interface IFilterTextProvider {
	public String getFilterText();
}
