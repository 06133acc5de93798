/*
 * Declares two operations on an input: checking whether it has leaves, and filtering those leaves
 * with an IFilter.
 */
package com.pelladex.videosupport.jfacesupport;

public interface IFilterTreePatternProvider {
	boolean hasLeafs(Object input);
	void filterLeafs(Object input, IFilter filter);
}
