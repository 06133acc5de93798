/*
 * One object plays descriptor, model provider and data provider, since both provider getters
 * return this. loadData and setFilters share the filter list and the next cursor under the
 * object's lock. setFilters must come before loadData for a new filter set to be read from its
 * first row. The public fields let a test script failures and check closing.
 */
package com.pelladex.videosupport.example;

import com.pelladex.videosupport.editingsupport.IDescriptor;
import com.pelladex.videosupport.nattablesupport.DataFilter;
import com.pelladex.videosupport.nattablesupport.IDataProvider;
import com.pelladex.videosupport.nattablesupport.IModelEditorProvider;
import com.pelladex.videosupport.nattablesupport.IModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * The host's part: an in-memory descriptor, model provider and data provider over a list of rows.
 * Rows come in batches of DATA_BUFFER, all the rest on reload; filters keep the rows whose property
 * path value equals (EQ) or starts with (LIKE) the filter value.
 */
public class MemoryDescriptor<T> implements IDescriptor<T>, IModelProvider<T>, IDataProvider<T> {

	/**
	 * Held by reference, not copied, and shared with every clone.
	 */
	public final List<T> rows;
	public final Class<T> dataClass;
	public final Function<T, Object> key;
	public IModelEditorProvider<T> editorProvider;
	public List<DataFilter> filters = new ArrayList<>();
	/**
	 * When set, every loadData call throws it before reading any row.
	 */
	public RuntimeException failure;
	public boolean closed;
	/**
	 * Position, within the filtered rows, of the first row not yet delivered.
	 */
	private int next;

	public MemoryDescriptor(Class<T> dataClass, List<T> rows, Function<T, Object> key) {
		this.dataClass = dataClass;
		this.rows = rows;
		this.key = key;
	}

	@Override
	public T getModel(Object layerElement) {
		// Linear search for the first row whose key equals the element, with null when none
		// matches; Objects.equals never matches an Integer 9 against a Long 9.
		return rows.stream().filter(r -> Objects.equals(key.apply(r), layerElement)).findFirst().orElse(null);
	}

	@Override
	public IModelProvider<T> getModelProvider() {
		return this;
	}

	@Override
	public Class<T> getDataClass() {
		return dataClass;
	}

	@Override
	public IDescriptor<T> clone() {
		// The copy shares rows, key and editor provider but starts with no filters, no failure and
		// its cursor at zero.
		MemoryDescriptor<T> copy = new MemoryDescriptor<>(dataClass, rows, key);
		copy.editorProvider = editorProvider;
		return copy;
	}

	@Override
	public boolean isEditable() {
		return editorProvider != null;
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public String getEditDescription() {
		return "Modifica " + dataClass.getSimpleName();
	}

	@Override
	public String getListDescription() {
		return "Elenco " + dataClass.getSimpleName();
	}

	@Override
	public IDataProvider<T> getDataProvider() {
		return this;
	}

	@Override
	public IModelEditorProvider<T> getEditorProvider() {
		return editorProvider;
	}

	@Override
	public synchronized void loadData(DataAccumulator<T> listener, boolean reload) {
		if (failure != null) {
			throw failure;
		}
		List<T> matching = new ArrayList<>();
		for (T row : rows) {
			if (filters.stream().allMatch(f -> matches(row, f))) {
				matching.add(row);
			}
		}
		// With 5 matches, next at 3 and a DATA_BUFFER of 2 or more, end is 5: rows 3 and 4 go out
		// and next becomes 5, so a further call sends nothing.
		int end = reload ? matching.size() : Math.min(matching.size(), next + DATA_BUFFER);
		if (next < end) {
			// A copy of the range, so the listener does not get a view backed by the local list.
			listener.accumulate(new ArrayList<>(matching.subList(next, end)));
		}
		next = Math.max(next, end);
	}

	private boolean matches(T row, DataFilter filter) {
		Object value = row;
		try {
			// Follows a dotted path one getter at a time, so customer.name calls getCustomer then
			// getName; a property without a get method, like active, is read through isActive.
			for (String property : filter.getPropery().split("\\.")) {
				String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
				try {
					value = value.getClass().getMethod("get" + name).invoke(value);
				} catch (NoSuchMethodException e) {
					value = value.getClass().getMethod("is" + name).invoke(value);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// LIKE compares text prefixes and never keeps a null value; NE keeps unequal values; every
		// other operator is handled as equality.
		switch (filter.getOperator()) {
		case LIKE:
			return value != null && value.toString().startsWith(filter.getDbValue().toString());
		case NE:
			return !Objects.equals(value, filter.getDbValue());
		default:
			return Objects.equals(value, filter.getDbValue());
		}
	}

	@Override
	public synchronized void setFilters(List<DataFilter> filters) {
		this.filters = filters;
		// The cursor restarts, so the next loadData delivers the new matches from the first.
		next = 0;
	}

	@Override
	public void close() {
		closed = true;
	}
}
