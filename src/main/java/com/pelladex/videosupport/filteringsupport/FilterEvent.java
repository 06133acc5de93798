/*
 * Collects the filters chosen in one apply action as three parallel lists holding property,
 * operator and value, and exposes them as DataFilter objects. Each call to getFilters or iterator
 * builds a fresh list, so changes to that list do not affect the event.
 */
package com.pelladex.videosupport.filteringsupport;

import com.pelladex.videosupport.nattablesupport.DataFilter;
import com.pelladex.videosupport.nattablesupport.DataFilterOperatorType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterEvent implements Iterable<DataFilter> {

	private List<String> properties;
	private List<DataFilterOperatorType> operators;
	private List<Object> dbValues;

	public FilterEvent() {
		properties = new ArrayList<>();
		operators = new ArrayList<>();
		dbValues = new ArrayList<>();
	}

	/**
	 * Appending to all three lists together keeps index i aligned across them.
	 */
	protected void addFilter(String property,DataFilterOperatorType operator,Object dbValue) {
		properties.add(property);
		operators.add(operator);
		dbValues.add(dbValue);
	}

	@Override
	public Iterator<DataFilter> iterator() {
		return getFilters().iterator();
	}

	public List<DataFilter> getFilters() {
		List<DataFilter> filters = new ArrayList<>();
		for (int i = 0; i < properties.size(); i++) {
			filters.add(new DataFilter(properties.get(i),operators.get(i),dbValues.get(i)));
		}
		return filters;
	}
}
