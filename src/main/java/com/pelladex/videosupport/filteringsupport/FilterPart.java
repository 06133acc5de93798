/*
 * Builds a collapsible advanced-filter panel with one row per table column. Each row has an input
 * field chosen by the column's return type, an operator combo, and then either the apply button on
 * the first row or an empty label on the others. applyFilter pairs each chosen operator with its
 * property path and its element's database value by row index. Rows left at NONE are skipped, and
 * the result goes to the registered listeners as a FilterEvent. Typing in a field moves its combo
 * from NONE to the first real operator.
 */
package com.pelladex.videosupport.filteringsupport;

import com.pelladex.videosupport.editingsupport.EditableElement;
import com.pelladex.videosupport.editingsupport.EditablePart;
import com.pelladex.videosupport.nattablesupport.DataFilterOperatorType;
import com.pelladex.videosupport.support.TableColumnModel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FilterPart extends EditablePart {

	private static final int DFT_NUM_PRECISION = 15;
	/**
	 * Text field size used when a text column reports size 0.
	 */
	private static final int DFT_STRING_SIZE = 15;
	private List<Combo> operatorCombos;
	private List<String> properties;
	/**
	 * Guarded by this object's monitor in the add, remove and fire methods.
	 */
	private final List<FilterListener> filterListeners = new ArrayList<>();
	private ExpandItem expandItem;
	/**
	 * Outer composite that is laid out again when the panel expands or collapses and when a filter
	 * is applied.
	 */
	private Composite container;

	public void buildBody(Composite container, Composite parent,List<TableColumnModel> filters) {
		this.container = container;
		parent.setLayout(new GridLayout(1, false));
		ExpandBar bar = new ExpandBar(parent, SWT.V_SCROLL);
		bar.setLayout(new GridLayout(2, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// composite
		Composite body = new Composite(bar, SWT.NONE);
		body.setLayout(new GridLayout(6, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		fillBody(body, filters);
		// expand item
		expandItem = new ExpandItem (bar, SWT.NONE, 0);
		expandItem.setText ("Filtro avanzato");
		// The height is measured once, after all rows are built, so the expanded item fits every
		// row.
		expandItem.setHeight (body.computeSize (SWT.DEFAULT, SWT.DEFAULT).y);
		expandItem.setControl (body);
		expandItem.setExpanded(false);
		bar.addExpandListener(new ExpandListener() {
			
			@Override
			public void itemExpanded(ExpandEvent e) {
				// Deferred with asyncExec, so the layout runs after the current expand event has
				// been handled.
				bar.getDisplay().asyncExec(()->container.layout(true));
			}
			
			@Override
			public void itemCollapsed(ExpandEvent e) {
				bar.getDisplay().asyncExec(()->container.layout(true));
			}
		});
	}
	
	protected void fillBody(Composite filterComp, List<TableColumnModel> filters) {
		// Row i of operatorCombos, properties and uiElemets must match. Each build*Field call is
		// expected to register exactly one element.
		operatorCombos = new ArrayList<>();
		properties = new ArrayList<>();
		boolean first = true;
		DataFilterOperatorType[] operators = null;
		for (TableColumnModel filter : filters) {
			EditableElement<?> element;
			// The getter's return type selects the field kind and the operator set, checked in
			// order: temporal, boolean, numeric, enum, and text for everything else.
			Class<?> clazz = filter.getMethod().getReturnType();
			if (Calendar.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz) 
					|| LocalDateTime.class.isAssignableFrom(clazz) || LocalDate.class.isAssignableFrom(clazz)
					 || LocalTime.class.isAssignableFrom(clazz) 
					 || OffsetDateTime.class.isAssignableFrom(clazz) || OffsetTime.class.isAssignableFrom(clazz)) {
					element = buildTemporalField(filterComp, filter.getLabel(), clazz);
					operators = new DataFilterOperatorType[] {DataFilterOperatorType.NONE,DataFilterOperatorType.EQ,DataFilterOperatorType.NE,
							DataFilterOperatorType.GE, DataFilterOperatorType.GT,
							DataFilterOperatorType.LE, DataFilterOperatorType.LT};
			} else if (boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz)) {
				element = buildCheckboxField(filterComp, filter.getLabel());
				operators = new DataFilterOperatorType[] {DataFilterOperatorType.NONE,DataFilterOperatorType.EQ,DataFilterOperatorType.NE};
			} else if (Number.class.isAssignableFrom(clazz)) {
				// A size of 0 means unset and uses 15 digits; an unset scale (-1) means no decimals.
				element = buildNumericField(filterComp, filter.getLabel(),filter.getSize()!=0?filter.getSize():DFT_NUM_PRECISION,Math.max(filter.getScale(), 0),clazz);
				operators = new DataFilterOperatorType[] {DataFilterOperatorType.NONE,DataFilterOperatorType.EQ,DataFilterOperatorType.NE,
							DataFilterOperatorType.GE, DataFilterOperatorType.GT,
							DataFilterOperatorType.LE, DataFilterOperatorType.LT};
			} else if (clazz.isEnum()) {
				element = buildComboboxField(filterComp, filter.getLabel(), clazz.asSubclass(Enum.class));
				operators = new DataFilterOperatorType[] {DataFilterOperatorType.NONE,DataFilterOperatorType.EQ,DataFilterOperatorType.NE};
			} else {
				// Only text columns get LIKE and DEEP_LIKE, listed before the comparison
				// operators.
				element = buildTextField(filterComp, filter.getLabel(), filter.getSize()!=0?filter.getSize():DFT_STRING_SIZE);
				operators = new DataFilterOperatorType[] {DataFilterOperatorType.NONE,DataFilterOperatorType.LIKE,DataFilterOperatorType.DEEP_LIKE,DataFilterOperatorType.EQ,DataFilterOperatorType.NE,
						DataFilterOperatorType.GE, DataFilterOperatorType.GT,
						DataFilterOperatorType.LE, DataFilterOperatorType.LT};
			}
			Combo combo = new Combo(filterComp, SWT.DROP_DOWN | SWT.READ_ONLY);
			combo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			combo.setToolTipText("Tipo di relazione");
			// Each operator is stored under its index as a string key, so applyFilter can map the
			// selected index back to the enum without parsing the shown text.
			for (int i = 0; i < operators.length; i++) {
				combo.add(operators[i].toString());
				combo.setData(Integer.toString(i), operators[i]);
			}
			// Index 0 is NONE in every operator set, so a new row starts inactive.
			combo.select(0);
			operatorCombos.add(combo);
			properties.add(filter.getPropertyPath());
			// listener
			element.hookModifyListener(l->{
				// Only an untouched row is switched, to index 1 (EQ, or LIKE for text), so an
				// operator the user picked is kept.
				if (combo.getSelectionIndex()==0) {
					combo.select(1);
				}
			});
			// filtering button
			if (first) {
				Bundle bundle = FrameworkUtil.getBundle(getClass());
				// Tied to filterComp, so the icon is released when filterComp is disposed.
				ResourceManager resManager = new LocalResourceManager(JFaceResources.getResources(), filterComp);
				first = false;
				Button filterButton = new Button(filterComp, SWT.PUSH);
				filterButton.setImage(
						resManager.create(ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/search.png"), null))));
				filterButton.setToolTipText("Applica il filtro");
				filterButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
				filterButton.addListener(SWT.Selection, l -> applyFilter());
			} else {
				new Label(filterComp, SWT.NONE);
			}
		}
	}

	private void applyFilter() {
		// When validateUI returns false, the panel stays as it is and no event is fired.
		if (!validateUI()) {
			return;
		}
		FilterEvent fe = new FilterEvent();
		for (int i = 0; i < operatorCombos.size(); i++) {
			Combo cmp = operatorCombos.get(i);
			DataFilterOperatorType op = (DataFilterOperatorType) cmp.getData(Integer.toString(cmp.getSelectionIndex()));
			// A null lookup, such as index -1 when no item is selected, is treated like NONE.
			if (op == null || op == DataFilterOperatorType.NONE) {
				continue;
			}
			EditableElement<?> element = uiElemets.get(i);
			fe.addFilter(properties.get(i),op,element.getDBValue());
		}
		// The panel collapses and the container is laid out before any listener runs.
		expandItem.setExpanded(false);
		container.layout(true);
		// An event with no filters is still fired when every row is at NONE.
		fireFilterEvent(fe);
	}
	
	// filter
	public synchronized void addFilterListener(FilterListener listener) {
		filterListeners.add(listener);
	}

	public synchronized void removeFilterListener(FilterListener listener) {
		filterListeners.remove(listener);
	}
	
	protected synchronized void fireFilterEvent(FilterEvent event) {
		// Listeners run on the calling thread while this object's monitor is held.
		filterListeners.forEach(f -> f.filterApplied(event));
	}
}
