package com.pelladex.videosupport.nattable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransformedList;

import com.pelladex.videosupport.nattablesupport.IDataProvider;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyAccessor;
import org.eclipse.nebula.widgets.nattable.data.ListDataProvider;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.GlazedListsEventLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.cell.ColumnLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.reorder.ColumnReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.RowSelectionProvider;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.SliderScroller;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.nebula.widgets.nattable.widget.WaitDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * This is the body region's layer stack. Clients can add listeners to the
 * {@link #getSelectionLayer()} themselves.
 * 
 * @see <a href=
 *      "http://www.eclipse.org/nebula/widgets/nattable/articles/article1/article1.html">
 *      NatTable Article #1</a> for more details about the NatTable body layer
 *      stack.
 */
class BodyLayerStack<A> extends AbstractLayerTransform {
	private final FilterList<A> filterList;
	private final SortedList<A> sortedList;

	private final TransformedList<A, A> dataList;

	private final ListDataProvider<A> bodyDataProvider;
	private final DataLayer bodyDataLayer;
	private final ViewportLayer viewportLayer;
	private final SelectionLayer selectionLayer;
	private final ISelectionProvider selectionProvider;

	private final  IDataProvider<A> dataProvider;
	
	private final Shell shell;
	/**
	 * 
	 * @param dataProvider
	 * @param columnPropertyAccessor
	 */
	public BodyLayerStack(IDataProvider<A> dataProvider, IColumnPropertyAccessor<A> columnPropertyAccessor, Shell shell) {
		this.dataProvider = dataProvider;
		this.shell = shell;
		
		// wrapping of the list to show into GlazedLists
		// see http://publicobject.com/glazedlists/ for further information
		EventList<A> eventList = GlazedLists.eventList(new ArrayList<A>());

		// The loader thread appends to this list while the UI reads it, so it is wrapped to be
		// thread-safe.
		dataList = GlazedLists.threadSafeList(eventList);
		
		// use the SortedList constructor with 'null' for the Comparator
		sortedList = new SortedList<A>(this.getDataList(), null);
		
		// wrap the SortedList with a TransformedList which update when the 
		// source List changes
		filterList = new FilterList<A>( getSortedList() );

		// use the filtered list for the ListDataProvider
		bodyDataProvider = new ListDataProvider<A>(filterList, columnPropertyAccessor);
		// The layers are stacked in this order: data, glazed events, reorder, hide/show,
		// selection, viewport. The viewport is the top layer of this transform.
		bodyDataLayer = new DataLayer(getBodyDataProvider());
		bodyDataLayer.setConfigLabelAccumulator(new ColumnLabelAccumulator());
		GlazedListsEventLayer<A> glazedListsEventLayer = new GlazedListsEventLayer<A>(getBodyDataLayer(), filterList);
		ColumnReorderLayer columnReorderLayer = new ColumnReorderLayer( glazedListsEventLayer);
		ColumnHideShowLayer columnHideShowLayer = new ColumnHideShowLayer(columnReorderLayer);
		selectionLayer = new SelectionLayer(columnHideShowLayer);
		selectionProvider = new RowSelectionProvider<A>(selectionLayer, bodyDataProvider, false);
		viewportLayer = new ViewportLayer(getSelectionLayer());
		setUnderlyingLayer(viewportLayer);
		// The lists and layers are all built before the asynchronous loader appends, so every row
		// flows through the sorted and filtered lists to the grid.
		loadData(false);
	}
	
	
	private ReactiveSliderScroller reactiveScroller;

	/**
	 * Furthest position scrolled to since the rows were last loaded from the start. It only grows,
	 * so each new furthest position loads one more batch; scrolling back never reloads.
	 */
	private int prvSelection = 0;

	/**
	 * The rows are cleared and loaded again from the start, and the furthest positions are
	 * forgotten, so scrolling past 80% of the new rows loads the next batch.
	 */
	protected CompletableFuture<Boolean> reloadData() {
		prvSelection = 0;
		reactiveScroller.reset();
		getDataList().clear();
		return loadData(false);
	}

	/**
	 * This replaces the viewport's vertical scroller with a slider that loads more data as it
	 * moves forward. The scroller on the same slider is used for wheel scrolling.
	 */
	public void hackSlider(NatTable natTable, Composite parent) {
		
	    Slider slider = new Slider(parent, SWT.VERTICAL);
	    SliderScroller scroller = new SliderScroller(slider);
	    slider.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
	    
	    reactiveScroller = new ReactiveSliderScroller(slider);
	    viewportLayer.setVerticalScroller(reactiveScroller);
		// carica altri dati quando lo scroll avanza
		reactiveScroller.addScrollListener( new ReactiveSliderScroller.ScrollListener() {
		
			@Override
			public void scroll(ReactiveSliderScroller.ScrollEvent event) {

				if ( event.getSelection() > prvSelection ) {
					prvSelection = event.getSelection();
					loadData(false);
				}
			}
		});            	
	    
	    natTable.addListener(SWT.MouseWheel, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Only a plain MOD2 (Shift) scrolls horizontally; any other modifier combination
				// scrolls vertically.
				if ( event.stateMask == SWT.MOD2 ) {

					ScrollBar horizontal = natTable.getHorizontalBar();
					// Only the sign of count is used. With an increment of 20 and a selection of
					// 100, count -3 moves to 120.
					horizontal.setSelection(horizontal.getSelection() - (event.count < 0 ? -1 : 1) * horizontal.getIncrement());
					viewportLayer.setOriginX(viewportLayer.getMinimumOrigin().getX() + horizontal.getSelection());
	        		// The next step is the first visible column's width, capped at a quarter of
	        		// the client width: 150 and 400 give 100.
	        		int increment = viewportLayer.getColumnCount() > 0 ? viewportLayer.getColumnWidthByPosition(0) : 0;
	        		
	        		int scrollIncrement = Math.min(increment,  viewportLayer.getClientAreaWidth() / 4);
	        		horizontal.setIncrement(scrollIncrement);	        		
				} else {				    
					slider.setSelection( slider.getSelection() - (event.count < 0 ? -1 : 1) * slider.getIncrement() );
				    viewportLayer.setOriginY(viewportLayer.getMinimumOrigin().getY() + scroller.getSelection());
	        		int increment = viewportLayer.getRowCount() > 0 ? viewportLayer.getRowHeightByPosition(0) : 0;
	        		
	        		int scrollIncrement = Math.min(increment, viewportLayer.getClientAreaHeight() / 4);
	        		scroller.setIncrement(scrollIncrement);
				}
				// The default wheel handling is cancelled so the table does not scroll twice.
				event.doit = false;
			}

	    });
	}

	public SelectionLayer getSelectionLayer() {
		return selectionLayer;
	}
	
	public FilterList<A> getFilterList() {
		return filterList;
	}

	public ListDataProvider<A> getBodyDataProvider() {
		return bodyDataProvider;
	}

	public DataLayer getBodyDataLayer() {
		return bodyDataLayer;
	}

	public SortedList<A> getSortedList() {
		return sortedList;
	}

	public ViewportLayer getViewportLayer() {
		return viewportLayer;
	}
	
	/**
	 * The data is fetched on a pool thread, and every UI call goes through the display. The future
	 * completes with true on success and false on failure.
	 */
	protected CompletableFuture<Boolean> loadData( boolean all) {
		buildDialog();
		// Each load opens and closes its own dialog, even when a later load has replaced the field.
		final WaitDialog dialog = this.dialog;
		return CompletableFuture.supplyAsync( () -> {
			
			final String wait = "Dati in corso di caricamento ....";
			
			// With blockOnOpen set, open() runs a nested loop inside this runnable; the later
			// asyncExec close is handled by that loop.
			shell.getDisplay().asyncExec( () -> dialog.open() );
			
			dataProvider.loadData(d -> { 

				try {
					shell.getDisplay().asyncExec( () -> {
					try {
						// The message shows the size of the current batch, not the running total.
						dialog.setMsg( wait +d.size());
					} catch ( Exception ex) {}
					});
				} catch ( Exception e ) {}
				
				getDataList().addAll(d);
					
				},
			
			all);
			
			shell.getDisplay().asyncExec( () -> dialog.close() );
			
			return true;
		}
		).exceptionally( t -> {
			
			// On failure the error is shown and the dialog is closed; errors from closing are
			// ignored. A provider that fails at once can bring this to the UI thread before the
			// dialog has opened: asyncExec queues it after the open, which it then closes.
			shell.getDisplay().asyncExec( () -> {
			
					MessageDialog.openError(shell, "Errore in fase di caricamento dati", MessageFormat.format( "Si è verificato l''errore {0} in reperimento dati", t.getMessage() != null ? t.getMessage() : t.toString() ) );
					t.printStackTrace();
					
					try {
						dialog.close();
					} catch ( Exception e ) {}
			});
			return false;
		});
	}

	/**
	 * Replaced on every loadData call.
	 */
	private WaitDialog dialog;
	
	private void buildDialog() {
		  final Bundle bundle = FrameworkUtil.getBundle(getClass());
		  final URL url = FileLocator.find(bundle, new Path("icons/waiting.gif"), null);
		  final ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);

		  dialog = new WaitDialog(shell, SWT.NONE, "Dati in corso di caricamento ....", imageDescriptor.createImage());
		  dialog.setBlockOnOpen(true);
	}
	
	/**
	 * @return the selectionProvider
	 */
	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}
	
	

	public TransformedList<A, A> getDataList() {
		return dataList;
	}
}
