/*
 * Sorts table viewer rows by one chosen column, delegating to that column's comparator and
 * reversing its result when the direction is descending; setColumn picks a new column or toggles
 * the direction when the same one is chosen again.
 */
package com.pelladex.videosupport.support;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class DftViewerComparator extends ViewerComparator {
	private int propertyIndex;
	private static final int DESCENDING = 1;
	/**
	 * Only 1 (descending) or 0 (ascending) occur, since a repeated column flips it with 1 -
	 * direction.
	 */
	private int direction = DESCENDING;
	
	private final TableColumnModel[] modelColumns;
	
	
	public DftViewerComparator(TableColumnModel[] modelColumns) {
		super();
		this.modelColumns = modelColumns;
		// -1 means no column chosen yet, so compare returns 0 for every pair.
		this.propertyIndex = -1;
		direction = DESCENDING;
	}

	public int getDirection() {
		return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	}

	public void setColumn(int column) {
		if (column == this.propertyIndex) {
			// Same column as last sort; toggle the direction
			direction = 1 - direction;
		} else {
			// New column; do a descending sort
			this.propertyIndex = column;
			direction = DESCENDING;
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		if(propertyIndex < 0){
			return rc;
		}else if(modelColumns.length > propertyIndex && modelColumns[propertyIndex] != null){
			rc= modelColumns[propertyIndex].compare(e1, e2);
		}
		if (direction == DESCENDING) {
			rc = -rc;
		}
		return rc;
	}
}
