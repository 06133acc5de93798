/*
 * Builds the columns, sorting, filtering and header-title editing of a JFace TableViewer from the
 * inherited modelColumns and filterColumns arrays. The constructor only stores the viewer,
 * providers and disable flags and creates no widgets; init() builds everything. Each non-null
 * model column goes through buildColumn, which gets its label and editing support from
 * JFaceTableBuilderSupport. It reads saved titles from an instance-scope preference node, and
 * ColumnTitleEditorSupport writes to that same node when a header is renamed.
 */
package com.pelladex.videosupport.jfacetable;

import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.ColorProvider;
import com.pelladex.videosupport.jfacesupport.ColumnTitleEditorSupport;
import com.pelladex.videosupport.jfacesupport.FakeEditingSupport;
import com.pelladex.videosupport.jfacesupport.IFilterTextProvider;
import com.pelladex.videosupport.jfacesupport.IModelModifyListener;
import com.pelladex.videosupport.support.DftViewerComparator;
import com.pelladex.videosupport.support.DftViewerFilter;
import com.pelladex.videosupport.support.TableColumnModel;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public class JFaceTableBuilder<T> extends ATableBuilder<T> {

	private final TableViewer viewer;
	private IFilterTextProvider filterProvider;
	private IModelModifyListener modifyListener;
	private final JFaceTableBuilderSupport supportBuilder = new JFaceTableBuilderSupport();

	@Override
	public void init() {
		DftViewerComparator comparator = null;
		TableColumnLayout tl = null;

		// TableColumnLayout can size the columns only when the table is the sole child of its
		// parent composite, so auto-sizing is turned off when the table has siblings.
		autoSize = autoSize && (viewer.getTable().getParent().getChildren().length == 1);

		if (autoSize) {
			tl = new TableColumnLayout();
			viewer.getTable().getParent().setLayout(tl);
		}
		/* --- Sort --- */
		if (sorted) {
			comparator = new DftViewerComparator(modelColumns);
			viewer.setComparator(comparator);
		}

		/* retrieve preferences. */
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.pelladex.videosupport.jfacetable" + model.getName());

		/* --- Columns --- */
		for (int i = 0; i < modelColumns.length; i++) {
			// Null entries get no column, but i is still the modelColumns position, and the sort
			// listener hands that position to the comparator.
			if (modelColumns[i] != null)
				buildColumn(modelColumns[i], comparator, i, preferences);
		}
		/* --- Filter --- */

		if (filterColumns.length > 0) {
			// Filter columns without a text provider are a setup error, so init fails with a
			// runtime exception.
			if (filterProvider == null) {
				throw new RuntimeException("Sono state inserite delle colonne con filtro senza fornire un provider");
			}
			viewer.setFilters(new ViewerFilter[] { new DftViewerFilter(filterColumns, filterProvider, null) });
		}
		if (autoSize) {
			layoutColumns(tl);
		}
		ColumnTitleEditorSupport titleEditor = new ColumnTitleEditorSupport(viewer.getTable(),preferences);

		/*
		 * possibility to edit title by double clicking on column title.
		 */
		for (TableColumn tc : viewer.getTable().getColumns()) {
			// A double-click on a header arrives as DefaultSelection and opens an inline title
			// editor over that header, but only when the table has at least one row, because the
			// editor positions itself from the first item.
			tc.addListener(SWT.DefaultSelection, l -> {
				titleEditor.edit(tc);
				l.doit = false;
			});
		}
	}

	private void layoutColumns(TableColumnLayout tl) {
		for (TableColumn tc : viewer.getTable().getColumns()) {
			// Weight and minimum width both equal the current width: with columns of 100 and 200
			// pixels, extra space is split one to two and neither column shrinks below its
			// starting width.
			tl.setColumnData(tc, new ColumnWeightData(tc.getWidth(), tc.getWidth()));
		}

	}

	private void buildColumn(TableColumnModel column, DftViewerComparator comparator, int columnIndex,
			IEclipsePreferences preferences) {

		TableViewerColumn col = new TableViewerColumn(viewer, column.isRightAligned() ? SWT.RIGHT : SWT.NONE);
		if (column.getColumnSize() > 0) {
			col.getColumn().setWidth(column.getColumnSize());
		}
		col.getColumn().setResizable(true);
		col.getColumn().setMoveable(true);
		String name = column.getPropertyName();
		col.getColumn().setData("columnModel", name);
		// A saved title takes precedence over the model label. The key is the property name, which
		// is also stored as columnModel data so that the title editor saves under the same key.
		String label = preferences.get(name, column.getLabel());

		// The pencil suffix marks editable columns; the title editor strips it while editing and
		// adds it again on commit.
		if (column.isEditable())
			col.getColumn().setText(label + " ✎");
		else
			col.getColumn().setText(label);

		ColumnLabelProvider clp = null;

		col.setLabelProvider(clp = (ColumnLabelProvider) supportBuilder.buildLabelProvider(viewer, column));
		// Selectable but read-only columns get FakeEditingSupport, so their text can still be
		// opened in an editor.
		if (column.isEditable()) {
			col.setEditingSupport(supportBuilder.buildEditingSupport(viewer, modifyListener, column));
		} else if (column.isSelectable()) {
			col.setEditingSupport(new FakeEditingSupport(viewer, clp));
		}
		if (comparator != null)
			col.getColumn().addSelectionListener(getSelectionAdapter(col.getColumn(), columnIndex, comparator));
	}

	private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index,
			final DftViewerComparator comparator) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A header click sets the comparator column, then copies the comparator's
				// direction to the table's sort indicator before refresh re-sorts the rows.
				comparator.setColumn(index);
				int dir = comparator.getDirection();
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}

	public JFaceTableBuilder(TableViewer tableViewer, IFilterTextProvider filterProvider,
			IModelModifyListener modifyListener, Class<T> model, boolean disableFilter, boolean disableSort,
			boolean disableEdit, boolean[] columnsToFilter, ColorProvider colorProvider)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		super();
		this.viewer = tableViewer;
		this.filterProvider = filterProvider;
		this.modifyListener = modifyListener;
		/* state */
		this.disableFilter = disableFilter;
		this.disableEdit = disableEdit;
		this.disableSort = disableSort;
		this.colorProvider = colorProvider;

		initModel(model, columnsToFilter);

	}

}
