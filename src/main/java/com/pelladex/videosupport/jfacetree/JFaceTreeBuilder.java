/*
 * Binds a JFace TreeViewer to the column models prepared by the base builder. The constructor
 * stores the providers and flags and runs initModel. init then creates one tree column for each
 * non-null column model, attaching label providers, editing support, an optional shared sort
 * comparator and at most one viewer filter. Column titles are read from an instance-scope
 * preference node named after model.getName(). The same node is passed to the title editor, which
 * opens when a header is double-clicked (DefaultSelection). With auto size on, a TreeColumnLayout
 * takes over the tree's parent, and column weights are set after every column exists.
 */
package com.pelladex.videosupport.jfacetree;

import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.ColorProvider;
import com.pelladex.videosupport.jfacesupport.ColumnTitleEditorSupport;
import com.pelladex.videosupport.jfacesupport.FakeEditingSupport;
import com.pelladex.videosupport.jfacesupport.IFilterTextProvider;
import com.pelladex.videosupport.jfacesupport.IFilterTreePatternProvider;
import com.pelladex.videosupport.jfacesupport.IModelModifyListener;
import com.pelladex.videosupport.support.DftViewerComparator;
import com.pelladex.videosupport.support.DftViewerFilter;
import com.pelladex.videosupport.support.TableColumnModel;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Classe utilizzabile per il collegamento di un oggetto di tipo {@link TreeViewer}
 * 
 * @see TableColumnModel
 * @see JFaceTreeBuilderSupport supporto alla costruzione delle colonne 
 */
public class JFaceTreeBuilder<T> extends ATableBuilder<T> {
	
	/**
	 * init requires this provider whenever filter columns exist; it and the pattern provider go
	 * into the single DftViewerFilter.
	 */
	private  IFilterTextProvider filterProvider;
	private IFilterTreePatternProvider patternProvider;
	/**
	 * Passed to the editing support of every editable column; it may be null.
	 */
	private  IModelModifyListener modifyListener;
	
	
	
	private final TreeViewer viewer;

	private final JFaceTreeBuilderSupport supportBuilder = new JFaceTreeBuilderSupport();

	/**
	 * Inizializza la tabella
	 */
	public void init( ) {
		TreeColumnLayout tl=null;
		DftViewerComparator comparator = null;
    	// TreeColumnLayout sizes only one child, so the tree must be the parent's sole child or
    	// init fails before any column is built.
    	if ( autoSize ) {
            if ( viewer.getTree().getParent().getChildren().length != 1 )
            	throw new RuntimeException("Per poter utilizzare il resize automatico delle colonne occorre che la vista sia l'unico componente del parent");

            viewer.getTree().getParent().setLayout(tl = new TreeColumnLayout());
    	} 
    	
    	// One comparator serves all columns; when sorting is off it stays null and buildColumn
    	// adds no header listeners.
    	if ( sorted ) {
    		comparator = new  DftViewerComparator( modelColumns );
    		viewer.setComparator(comparator );
    	}

		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.pelladex.videosupport.jfacetree" + model.getName() );

    	// i is the position in modelColumns, null slots included, so the sort index skips nothing:
    	// for [a, null, c], column c sorts by index 2 though it is the second tree column.
    	for ( int i = 0; i < modelColumns.length ; i++ ) {
			if ( modelColumns[i] == null )
				continue;
			
			buildColumn( modelColumns[i], comparator, i ,preferences);
		}
		
		 
		// Filter columns without a provider fail here, after the columns have already been added
		// to the tree.
		if ( filterColumns.length > 0 ) {
			if ( filterProvider == null )
				throw new RuntimeException("Sono state inserite delle colonne con filtro senza fornire un provider");
			
			this.viewer.setFilters( new ViewerFilter[] { new DftViewerFilter( filterColumns, filterProvider, patternProvider ) } );
		}
    	
    	// Runs only after all columns exist, because layoutColumns reads each column's width as it
    	// stands now.
    	if ( autoSize ) {
        	layoutColumns(tl);
    	}
    	

    	ColumnTitleEditorSupport titleEditor = new ColumnTitleEditorSupport(viewer.getTree(), preferences );
    	
    	// Every header gets a DefaultSelection listener that edits its title, and doit=false stops
    	// the event from going further.
    	for ( TreeColumn tc : viewer.getTree().getColumns()) {
    		tc.addListener(SWT.DefaultSelection, l -> {
    			titleEditor.edit(tc);
    			l.doit = false;
    		});
    		
    	}
		
	}

	@SuppressWarnings("deprecation")
	private void layoutColumns(TreeColumnLayout tl) {
		// Weight and minimum width are both the current width, so columns of 100 and 200 pixels
		// keep a 1:2 ratio and never shrink below those widths.
		for ( TreeColumn tc : viewer.getTree().getColumns() )   			
			tl.setColumnData(tc, new ColumnWeightData(tc.getWidth(),tc.getWidth()));
	}
 

	/**
	 * 
	 * @param column
	 * @param comparator
	 */
	private void buildColumn(TableColumnModel column, DftViewerComparator comparator, int columnIndex, IEclipsePreferences preferences) {
		
		TreeViewerColumn col = new TreeViewerColumn( viewer, column.isRightAligned()  ? SWT.RIGHT : SWT.NONE);
		
		// A size of zero or less leaves the width SWT assigns by default.
		if ( column.getColumnSize() > 0 ) {
			col.getColumn().setWidth(column.getColumnSize());
		}

		col.getColumn().setResizable(true);

		col.getColumn().setMoveable(true);

		String name = column.getPropertyName();
		
		// The property name is kept on the widget under "columnModel" so the header can be traced
		// back to its model.
		col.getColumn().setData("columnModel", name);
		
		// A title saved under the property name replaces the model label; with none saved, the
		// model label is used.
		String label = preferences.get(name, column.getLabel()); 
		
		if ( column.isEditable() ) {
			col.getColumn().setText( label + " \u270E");		
		} else {
			col.getColumn().setText(label);
		}
		
		ColumnLabelProvider clp = null;
		// The cast holds because buildLabelProvider returns a ColumnLabelProvider; clp is then
		// reused by FakeEditingSupport.
		col.setLabelProvider(  (clp  = (ColumnLabelProvider)supportBuilder.buildLabelProvider(viewer, column)) );
		
		// Editable takes priority: a column that is both editable and selectable gets the real
		// editing support.
		if ( column.isEditable() ) {
    		col.setEditingSupport( supportBuilder.buildEditingSupport(viewer, modifyListener, column) );
		} else if ( column.isSelectable() ) {
			col.setEditingSupport( new FakeEditingSupport( viewer, clp ));
		}

    	if ( comparator != null )
    		col.getColumn().addSelectionListener(getSelectionAdapter(col.getColumn(), columnIndex, comparator ));
    	
	}


	private  SelectionAdapter getSelectionAdapter(final TreeColumn column,
			final int index, DftViewerComparator comparator) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// setColumn runs before getDirection so that the header arrow shows the direction
				// the comparator holds after this click; refresh then sorts again.
				comparator.setColumn(index);
				int dir = comparator.getDirection();
				viewer.getTree().setSortDirection(dir);
				viewer.getTree().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}


	
	public JFaceTreeBuilder(final TreeViewer treeViewer, IFilterTextProvider filterProvider,  IFilterTreePatternProvider patternProvider, IModelModifyListener modifyListener, Class<T> model,   
			boolean disableFilter, boolean disableSort, boolean disableEdit, boolean [] columnsToFilter, ColorProvider colorProvider) 
					throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		this.viewer = treeViewer;
		this.filterProvider = filterProvider;
		this.patternProvider = patternProvider;
		this.modifyListener = modifyListener;
		this.disableFilter = disableFilter;
		this.disableEdit = disableEdit;
		this.disableSort = disableSort;
		this.colorProvider = colorProvider;

		// init is not called here, so the caller must call it once afterward; each call adds
		// another full set of columns and listeners.
		initModel(model, columnsToFilter);	

	}
}
