/*
 * Callback notified with the chosen filters each time a filter is applied.
 */
package com.pelladex.videosupport.filteringsupport;

@FunctionalInterface
public interface FilterListener {
	
	public void filterApplied(FilterEvent event);
}
