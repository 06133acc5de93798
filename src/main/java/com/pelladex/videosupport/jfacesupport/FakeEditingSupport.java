/*
 * Gives a tree or table column a text cell editor that shows the column label text for any element
 * but never writes it back, so a read-only cell can still be opened and its text selected while
 * the model stays unchanged.
 */
package com.pelladex.videosupport.jfacesupport;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

public class FakeEditingSupport extends EditingSupport {
	private final CellEditor editor;
	private final ColumnLabelProvider clp;

	public FakeEditingSupport(TreeViewer viewer, ColumnLabelProvider clp) {
		super(viewer);
		this.editor = new TextCellEditor(viewer.getTree());
		this.clp = clp;
	}

	public FakeEditingSupport(TableViewer viewer, ColumnLabelProvider clp) {
		super(viewer);
		this.editor = new TextCellEditor(viewer.getTable());
		this.clp = clp;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		return clp.getText(element);
	}

	/**
	 * Edits are discarded; canEdit returns true only so that the editor can open over the cell.
	 */
	@Override
	protected void setValue(Object element, Object value) {
		// nothing to do, not modifiable
	}
}
