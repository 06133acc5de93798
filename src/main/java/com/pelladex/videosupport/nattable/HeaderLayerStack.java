/*
 * Builds the column header part of a NatTable grid for row type A. A header data layer is fed from
 * the column models' property paths and labels. When sorted is true, a GlazedLists sort header is
 * stacked on it. When filtered is true, a combo-box filter row is stacked on the result. The
 * topmost layer becomes the layer this transform delegates to. The body stack must already exist,
 * because it supplies the selection layer, the sorted and filter lists and the body data layer.
 */
package com.pelladex.videosupport.nattable;

import com.pelladex.videosupport.support.TableColumnModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.nebula.widgets.nattable.config.ConfigRegistry;
import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyAccessor;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.edit.editor.IComboBoxDataProvider;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.GlazedListsSortModel;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.filterrow.ComboBoxFilterRowHeaderComposite;
import org.eclipse.nebula.widgets.nattable.filterrow.combobox.ComboBoxFilterIconPainter;
import org.eclipse.nebula.widgets.nattable.filterrow.combobox.ComboBoxFilterRowConfiguration;
import org.eclipse.nebula.widgets.nattable.filterrow.combobox.FilterRowComboBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultColumnHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultColumnHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;

/**
 * Wraps the column header layers (column header, sorting, filtering)
 */
class HeaderLayerStack<A> extends AbstractLayerTransform {

	/**
	 * Kept so that the filter row and, through the getter, the grid's corner layer read the same
	 * header cells.
	 */
	private final IDataProvider columnHeaderDataProvider;

	public HeaderLayerStack(IColumnPropertyAccessor<A> columnPropertyAccessor,
			ConfigRegistry configRegistry,
			BodyLayerStack<A> bodyLayerStack,
			final TableColumnModel[] model, final boolean sorted, final boolean filtered) {
		// Insertion order fixes the column order. A repeated property path keeps its first
		// position and takes the last label.
		final Map<String, String> propsToLabel = new LinkedHashMap<>();

		for (TableColumnModel tcm : model) {
			propsToLabel.put(tcm.getPropertyPath(), tcm.getLabel());
		}

		// Header column i maps to props[i], so the header columns follow the order of the model
		// array.
		final String[] props = propsToLabel.keySet().toArray(new String[model.length]);
		columnHeaderDataProvider =
				new DefaultColumnHeaderDataProvider(props, propsToLabel);
		DefaultColumnHeaderDataLayer columnHeaderDataLayer = new DefaultColumnHeaderDataLayer(
				this.columnHeaderDataProvider);
		// The sort model looks the comparators up by the labels of these header cells.
		columnHeaderDataLayer.setConfigLabelAccumulator((labels, columnPosition, rowPosition) -> labels.add("SORT_COLUMN_" + columnPosition));
		// The header takes its column layout from the body stack and its selection state from the
		// body's selection layer.
		ILayer columnHeaderLayer = new ColumnHeaderLayer(columnHeaderDataLayer, bodyLayerStack,
				bodyLayerStack.getSelectionLayer());

		if (sorted) {
			// support sorting with glazed lists
			// add the sort layer on top of the column header
			SortHeaderLayer<A> sortHeaderLayer = new SortHeaderLayer<>(
					columnHeaderLayer,
					new GlazedListsSortModel(
							bodyLayerStack.getSortedList(),
							columnPropertyAccessor,
							configRegistry,
							columnHeaderDataLayer));

			// Later layers wrap this variable, so when both features are on, the filter row sits
			// on the sort layer.
			columnHeaderLayer = sortHeaderLayer;
		}

		if (filtered) {
			// add the filter row on top of column header (the previous layer)
			ComboBoxFilterRowHeaderComposite<A> filterRowHeaderLayer =
					new ComboBoxFilterRowHeaderComposite<>(
							bodyLayerStack.getFilterList(),
							bodyLayerStack.getBodyDataLayer(),
							bodyLayerStack.getSortedList(),
							columnPropertyAccessor,
							columnHeaderLayer, columnHeaderDataProvider, configRegistry, false);

			// add a style configuration for the filter row
			final IComboBoxDataProvider dataProvider = filterRowHeaderLayer.getComboBoxDataProvider();

			filterRowHeaderLayer.addConfiguration(new ComboBoxFilterRowConfiguration() {
				{
					// The second argument limits how many entries the drop-down shows at once. The
					// instance initializer swaps in this editor and icon painter when the
					// configuration object is constructed.
					this.cellEditor = new FilterRowComboBoxCellEditor(dataProvider, 5);
					this.filterIconPainter = new ComboBoxFilterIconPainter(dataProvider, GUIHelper.getImage("filter"), null);
				}
			});

			// set the top layer as underlying layer
			columnHeaderLayer = filterRowHeaderLayer;
		}

		// Must come after the optional wrapping, so that the transform delegates to the topmost of
		// the header, sort and filter layers.
		setUnderlyingLayer(columnHeaderLayer);
	}

	public IDataProvider getColumnHeaderDataProvider() {
		return columnHeaderDataProvider;
	}
}
