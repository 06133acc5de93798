/*
 * Builds a NatTable view of model objects inside a parent composite, with a toolbar, a filter
 * panel and the table stacked top to bottom. init() assembles body, column header, row header and
 * corner layers into a grid. It then registers style, sort, export and per-column display
 * configurations before calling configure(). Column metadata comes from the inherited
 * modelColumns, sorted and filterColumns fields. When the model provider has an editor provider,
 * double clicks and toolbar buttons route to its add, edit and remove, and an editor listener
 * mirrors adds and deletes into the body's data list. The filter panel pushes filters to the data
 * provider and reloads the body. A dispose listener undoes the registrations and closes the data
 * provider.
 */
package com.pelladex.videosupport.nattable;

import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.editingsupport.IDescriptor;
import com.pelladex.videosupport.filteringsupport.FilterEvent;
import com.pelladex.videosupport.filteringsupport.FilterListener;
import com.pelladex.videosupport.filteringsupport.FilterPart;
import com.pelladex.videosupport.nattablesupport.IModelEditorListener;
import com.pelladex.videosupport.support.TableColumnModel;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.ConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.DefaultNatTableStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.config.NullComparator;
import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyAccessor;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.data.convert.ConversionFailedException;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.export.ExportConfigAttributes;
import org.eclipse.nebula.widgets.nattable.export.command.ExportCommand;
import org.eclipse.nebula.widgets.nattable.export.image.config.DefaultImageExportBindings;
import org.eclipse.nebula.widgets.nattable.filterrow.config.FilterRowConfigAttributes;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultRowHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.LayerUtil;
import org.eclipse.nebula.widgets.nattable.painter.NatTableBorderOverlayPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.PaddingDecorator;
import org.eclipse.nebula.widgets.nattable.sort.SortConfigAttributes;
import org.eclipse.nebula.widgets.nattable.sort.config.SingleClickSortConfiguration;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.VerticalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.theme.ModernNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.menu.HeaderMenuConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.menu.PopupMenuBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class NatTableBuilder<T> extends ATableBuilder<T> {
	private final Composite parent;

	private final IDescriptor<T> modelDescriptor;

	private final ISelectionChangedListener changeListener;

	/**
	 * Created in init(). It is null before init() runs, so handleDoubleClick and buildToolbar must
	 * only be called after the table exists.
	 */
	private NatTable natTable;

	/**
	 * Created in init() and shared by the header stack, the toolbar actions, the editor listener
	 * and the filter listener.
	 */
	private BodyLayerStack<T> bodyLayerStack;

	/**
	 * Set by buildFilter during init(). The dispose listener reads it to unregister
	 * filterListener.
	 */
	private FilterPart filterPart;

	/**
	 * A single instance, so the same object can be added in buildFilter and removed on dispose.
	 */
	private FilterListener filterListener = new BoundFilterListener();

	/**
	 * Only stores the arguments and calls initModel. The reflective exceptions declared here can
	 * only come from that call, and nothing is built until init() runs.
	 */
	public NatTableBuilder(final Composite parent, final IDescriptor<T> modelDescriptor,
			final ISelectionChangedListener changeListener, final Class<T> model, final boolean[] columnsToFilter) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		this.parent = parent;
		this.modelDescriptor = modelDescriptor;
		this.changeListener = changeListener;
		initModel(model, columnsToFilter);
	}

	@Override
	public void init() {
		// The manager is owned by the parent control, so the toolbar images it creates are
		// released when the parent is disposed.
		final ResourceManager resManager = new LocalResourceManager(JFaceResources.getResources(), parent);

		// Two columns. The toolbar and the filter composite span both columns, which places them
		// above the table.
		parent.setLayout(new GridLayout(2, false));

		final IColumnPropertyAccessor<T> columnPropertyAccessor = new ColumnPropertyAccessor<>(modelColumns);

		// build the body layer stack
		bodyLayerStack = new BodyLayerStack<>(modelDescriptor.getModelProvider().getDataProvider(), columnPropertyAccessor, parent.getShell());

		// One registry instance, shared by the sort model in the header stack and the table
		// itself. Comparators registered on the table are therefore the ones the sort model finds.
		ConfigRegistry configRegistry = new ConfigRegistry();

		// build the column header layer stack
		HeaderLayerStack<T> headerLayerStack =
				new HeaderLayerStack<>(
						columnPropertyAccessor,
						configRegistry, bodyLayerStack, modelColumns, sorted, filterColumns != null && filterColumns.length > 0);

		// build the row header layer stack
		IDataProvider rowHeaderDataProvider =
				new DefaultRowHeaderDataProvider(bodyLayerStack.getBodyDataProvider());
		DefaultRowHeaderDataLayer rowHeaderDataLayer =
				new DefaultRowHeaderDataLayer(rowHeaderDataProvider);
		// Row header column width, in pixels.
		rowHeaderDataLayer.setDefaultColumnWidth(50);
		ILayer rowHeaderLayer =
				new RowHeaderLayer(rowHeaderDataLayer, bodyLayerStack, bodyLayerStack.getSelectionLayer());

		// build the corner layer stack
		IDataProvider cornerDataProvider =
				new DefaultCornerDataProvider(
						headerLayerStack.getColumnHeaderDataProvider(),
						rowHeaderDataProvider);
		DataLayer cornerDataLayer =
				new DataLayer(cornerDataProvider);
		ILayer cornerLayer =
				new CornerLayer(cornerDataLayer, rowHeaderLayer, headerLayerStack);
		// build the grid layer
		GridLayer gridLayer = new GridLayer(bodyLayerStack, headerLayerStack, rowHeaderLayer, cornerLayer);

		// Created before the filter composite and the table, because the grid layout places
		// children in creation order: toolbar, then filter panel, then table.
		ToolBar top = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL | SWT.WRAP | SWT.SHADOW_OUT);
		top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		buildFilter(parent);

		// auto configuration is turned off, the configurations are added below
		natTable = new NatTable(parent, gridLayer, false);

		// as the autoconfiguration of the NatTable is turned off, we have to
		// add the style configurations and the ConfigRegistry manually
		natTable.setConfigRegistry(configRegistry);
		natTable.addConfiguration(new ModernNatTableThemeConfiguration());
		// Draws a border around the table.
		natTable.addOverlayPainter(new NatTableBorderOverlayPainter());
		natTable.addConfiguration(new AutoresizeStyle());

		// add the sorting configuration to handle sort operations
		if (sorted) {
			// Sort configurations are added only when sorting is on, matching the optional sort
			// layer in the header stack.
			natTable.addConfiguration(new SingleClickSortConfiguration());
			natTable.addConfiguration(new ComparatorConfig());
		}
		natTable.addConfiguration(new ExcelConfig());
		// The image export bindings are added on the grid layer rather than on the table.
		gridLayer.addConfiguration(new DefaultImageExportBindings());
		natTable.addConfiguration(new RowObjectTableConfig());
		// The standard header menus, with a state manager item added to the corner menu.
		natTable.addConfiguration(new HeaderMenuConfiguration(natTable) {

			@Override
			protected PopupMenuBuilder createCornerMenu(NatTable natTable) {
				return super.createCornerMenu(natTable)
						.withStateManagerMenuItemProvider();
			}
		});

		// Applies all configurations added above, so every addConfiguration call on the table must
		// come before this line.
		natTable.configure();

		bodyLayerStack.hackSlider(natTable, parent);

		// The table takes all remaining space in both directions under the toolbar and filter
		// panel.
		GridDataFactory.fillDefaults().grab(true, true).applyTo(natTable);

		// Built after the table exists, because the export action sends its command to natTable.
		buildToolbar(top, resManager);

		// Stays null when there is no editor provider; the dispose listener checks for that.
		IModelEditorListener<T> editorListener = null;
		if (modelDescriptor.getModelProvider().getEditorProvider() != null) {
			handleDoubleClick();
			editorListener = new IModelEditorListener<T>() {

				@Override
				public void added(final T obj) {
					// Objects created through the editor provider appear in the table without a
					// reload.
					bodyLayerStack.getDataList().add(obj);
				}

				@Override
				public void edited(final T obj) {
				}

				@Override
				public void deleted(final T obj) {
					// Removes the deleted object from the list backing the table.
					bodyLayerStack.getDataList().remove(obj);
				}

			};
			modelDescriptor.getModelProvider().getEditorProvider().addModelEditorListener(editorListener);
		}

		// The selection listener is optional. When present, it is removed again on dispose.
		if (changeListener != null) {
			bodyLayerStack.getSelectionProvider().addSelectionChangedListener(changeListener);
		}

		final IModelEditorListener<T> finalEditorListener = editorListener;
		// Undoes what init() registered, and closes the data provider when the table goes away.
		natTable.addDisposeListener((d) -> {
			if (finalEditorListener != null) {
				modelDescriptor.getModelProvider().getEditorProvider().removeModelEditorListener(finalEditorListener);
			}
			modelDescriptor.getModelProvider().getDataProvider().close();
			if (changeListener != null) {
				bodyLayerStack.getSelectionProvider().removeSelectionChangedListener(changeListener);
			}
			filterPart.removeFilterListener(filterListener);
		});
	}

	private void buildFilter(final Composite base) {
		// Spans both grid columns, so it sits between the toolbar and the table.
		final Composite filter = new Composite(base, SWT.NONE);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		filterPart = new FilterPart();
		// Only the columns marked as main get a field in the filter panel.
		filterPart.buildBody(parent, filter, Arrays.stream(modelColumns).filter(t -> t.isMain()).collect(Collectors.toList()));
		filterPart.addFilterListener(filterListener);
	}

	private void handleDoubleClick() {
		natTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				// Returns -1 when the click is below the last row.
				int rowPos = natTable.getRowPositionByY(e.y);
				// The header rows, the corner and the space below the last row (-1) have no row object.
				if (rowPos < natTable.getRowCount() - bodyLayerStack.getRowCount()) {
					return;
				}
				// Converts the table row position to a position in the body data layer before the
				// row object is read. For example, with 12 table rows and 10 body rows, rows 0 and
				// 1 are headers and are skipped by the check above; a click on table row 3 maps
				// into the body layer instead of being used as a raw index.
				int bodyRowPos = LayerUtil.convertRowPosition(natTable, rowPos, bodyLayerStack.getBodyDataLayer());
				T object = bodyLayerStack.getBodyDataProvider().getRowObject(bodyRowPos);
				// The editor provider is non-null here, because handleDoubleClick is only called
				// when it is present.
				modelDescriptor.getModelProvider().getEditorProvider().edit(object);
			}
		});
	}

	private void buildToolbar(final ToolBar top, final ResourceManager resManager) {
		// Icons are resolved from this class's bundle under the icons folder.
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		// Add, edit and delete buttons appear only when the model is editable and has an editor
		// provider. The export button is always added.
		if (modelDescriptor.getModelProvider().isEditable() && modelDescriptor.getModelProvider().getEditorProvider() != null) {
			ToolItem add = new ToolItem(top, SWT.PUSH);
			add.setImage(resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/add.png"), null))));
			add.setToolTipText("Creare un nuovo elemento");
			add.addListener(SWT.Selection, l -> modelDescriptor.getModelProvider().getEditorProvider().add());
			ToolItem edit = new ToolItem(top, SWT.PUSH);
			edit.setImage(resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/edit.png"), null))));
			edit.setToolTipText("Modificare un elemento");
			edit.addListener(SWT.Selection, l -> edit(false));
			ToolItem delete = new ToolItem(top, SWT.PUSH);
			delete.setImage(resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/delete.png"), null))));
			delete.setToolTipText("Rimuovere un elemento");
			delete.addListener(SWT.Selection, l -> edit(true));
		}
		ToolItem export = new ToolItem(top, SWT.PUSH);
		export.setImage(resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/excel.png"), null))));
		export.setToolTipText("Esportare i dati in excel");
		export.addListener(SWT.Selection, l -> {
			// Loads the data first, with loadData(true). The export then runs through asyncExec,
			// so it executes on the UI thread whatever thread completes the load.
			bodyLayerStack.loadData(true).thenRun(() -> parent.getDisplay().asyncExec(() -> {
				try {
					natTable.doCommand(new ExportCommand(natTable.getConfigRegistry(), natTable.getShell()));
				} catch (Exception t) {
					// Shows the exception message, or toString() when the message is null. In the
					// MessageFormat pattern, the doubled apostrophe prints a single one.
					MessageDialog.openError(parent.getShell(),
							"Errore in fase di caricamento dati",
							MessageFormat.format("Si è verificato l''errore {0} in reperimento dati", t.getMessage() != null ? t.getMessage() : t.toString()));
				}
			}));
		});

	}

	/**
	 * Acts on every selected object, removing each when delete is true and editing each otherwise,
	 * then clears the selection. An empty selection shows a notice. A refused confirmation, or a
	 * selection that is not a StructuredSelection, returns without changes.
	 */
	private void edit(final boolean delete) {
		ISelection selection = bodyLayerStack.getSelectionProvider().getSelection();
		if (selection.isEmpty()) {
			MessageDialog.openInformation(parent.getShell(), "Attenzione", "Occorre selezionare almeno un elemento per procedere");
			return;
		}
		if (delete && !MessageDialog.openQuestion(parent.getShell(), "Attenzione", "Procedere con l'eliminazione degli elementi selezionati?")) {
			return;
		}
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		Iterator<T> i = ((StructuredSelection) selection).iterator();
		while (i.hasNext()) {
			T obj = i.next();
			if (delete) {
				modelDescriptor.getModelProvider().getEditorProvider().remove(obj);
			} else {
				modelDescriptor.getModelProvider().getEditorProvider().edit(obj);
			}
		}
		bodyLayerStack.getSelectionProvider().setSelection(new StructuredSelection());
	}

	class AutoresizeStyle extends DefaultNatTableStyleConfiguration {

		/**
		 * Uses a padded text painter that resizes the cells to fit their content.
		 */
		AutoresizeStyle() {
			// The text painter does not wrap, paints the background, uses no line spacing, and
			// computes cell sizes from the text. The decorator adds 2 pixels on the left and right
			// and none on the top and bottom.
			this.cellPainter = new PaddingDecorator(new TextPainter(false, true, 0, true), 0, 2, 0, 2);
		}
	}

	/**
	 * Registers an XSSF exporter, which writes the xlsx workbook format. It applies vertical text
	 * settings but not background colours, and sets the date format used for exported dates.
	 */
	class ExcelConfig extends AbstractRegistryConfiguration {

		@Override
		public void configureRegistry(IConfigRegistry configRegistry) {
			PoiExcelExporter exporter = new XSSFExcelExporter();
			exporter.setApplyVerticalTextConfiguration(true);
			exporter.setApplyBackgroundColor(false);
			configRegistry.registerConfigAttribute(ExportConfigAttributes.EXPORTER, exporter);
			configRegistry.registerConfigAttribute(
					ExportConfigAttributes.DATE_FORMAT,
					"dd.MM.yyyy");
		}

	}

	/**
	 * Added only when sorting is on. Column i is matched through the SORT_COLUMN_i label that
	 * HeaderLayerStack puts on header cells.
	 */
	class ComparatorConfig extends AbstractRegistryConfiguration {

		@Override
		public void configureRegistry(IConfigRegistry configRegistry) {
			// Every column gets a comparator under its SORT_COLUMN_i label, which the column header
			// carries. A sortable column compares its values through its TableColumnModel. Any
			// other column gets a NullComparator, so clicking its header does not reorder the rows.
			for (int i = 0; i < modelColumns.length; i++) {
				if (modelColumns[i].isSortable()) {
					configRegistry.registerConfigAttribute(
							SortConfigAttributes.SORT_COMPARATOR,
							(Comparator<Object>) modelColumns[i]::compareValues,
							DisplayMode.NORMAL,
							"SORT_COLUMN_" + i);
				} else {
					configRegistry.registerConfigAttribute(
							SortConfigAttributes.SORT_COMPARATOR,
							new NullComparator(),
							DisplayMode.NORMAL,
							"SORT_COLUMN_" + i);
				}
			}
		}

	}

	/**
	 * Registers, for each column i, a display converter and a cell style under COLUMN_i, plus
	 * filter-row settings under FILTER_COLUMN_i.
	 */
	class RowObjectTableConfig extends AbstractRegistryConfiguration {

		@Override
		public void configureRegistry(IConfigRegistry configRegistry) {
			for (int i = 0; i < modelColumns.length; i++) {
				final TableColumnModel mc = modelColumns[i];
				// Assigned inside the registration call, so the same converter instance can be
				// reused for the filter row below.
				DisplayConverter displayCnvt = null;
				configRegistry.registerConfigAttribute(
						CellConfigAttributes.DISPLAY_CONVERTER,
						displayCnvt = new DisplayConverter() {
							@Override
							public Object canonicalToDisplayValue(final Object canonicalValue) {
								if (canonicalValue == null) {
									// A null value displays as an empty string instead of reaching
									// the formatter.
									return "";
								}
								try {
									return mc.getValueFormatter().format(canonicalValue);
								} catch (Exception e) {
									// Any formatter failure is rethrown as
									// ConversionFailedException, which is the exception type
									// NatTable handles for conversions. The message falls back to
									// toString() when it is null.
									throw new ConversionFailedException(e.getMessage() != null ? e.getMessage() : e.toString());
								}
							}

							@Override
							public Object displayToCanonicalValue(final Object displayValue) {
								if (displayValue == null) {
									return null;
								}
								// An empty entry stays an empty string and is not parsed. A cell
								// holding null therefore displays as "" and converts back to "",
								// not to null.
								if (displayValue.toString().isEmpty()) {
									return "";
								}
								try {
									return mc.getValueFormatter().parse(displayValue.toString());
								} catch (Exception e) {
									throw new ConversionFailedException(e.getMessage() != null ? e.getMessage() : e.toString());
								}
							}
						},
						DisplayMode.NORMAL,
						"COLUMN_" + i);
				Style style = new Style();
				// Right or left alignment comes from the column model. Every column aligns to the
				// top.
				style.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, mc.isRightAligned() ? HorizontalAlignmentEnum.RIGHT : HorizontalAlignmentEnum.LEFT);
				style.setAttributeValue(CellStyleAttributes.VERTICAL_ALIGNMENT, VerticalAlignmentEnum.TOP);
				configRegistry.registerConfigAttribute(
						CellConfigAttributes.CELL_STYLE, style,
						DisplayMode.NORMAL,
						"COLUMN_" + i);
				if (mc.isFilterable()) {
					// Filterable columns reuse the cell converter for the filter editor and for
					// filter matching, so filter values are compared in their formatted text form.
					configRegistry.registerConfigAttribute(
							CellConfigAttributes.DISPLAY_CONVERTER,
							displayCnvt,
							DisplayMode.EDIT,
							"FILTER_COLUMN_"
									+ i);
					configRegistry.registerConfigAttribute(
							FilterRowConfigAttributes.FILTER_DISPLAY_CONVERTER, displayCnvt,
							DisplayMode.NORMAL, "FILTER_COLUMN_" + i);
				}
				// The filter cell of a non-filterable column is never editable.
				if (!mc.isFilterable()) {
					configRegistry.registerConfigAttribute(
							EditConfigAttributes.CELL_EDITABLE_RULE, IEditableRule.NEVER_EDITABLE,
							DisplayMode.NORMAL, "FILTER_COLUMN_" + i);
				}
			}
		}

	}

	class BoundFilterListener implements FilterListener {

		@Override
		public void filterApplied(final FilterEvent event) {
			// Filters are applied by the data provider, and the body is then reloaded to show the
			// filtered rows.
			modelDescriptor.getModelProvider().getDataProvider().setFilters(event.getFilters());
			bodyLayerStack.reloadData();
		}

	}
}
