/*
 * Turns a model class into an ordered array of TableColumnModel by reflecting on its public
 * methods annotated with UITableColumn or UITableInnerColumn. It recurses into the return types of
 * inner-column methods and leaves building the actual widget to subclasses through init().
 * initModel drives parseModel, which calls buildColumnModel once per column. buildColumnModel
 * reads the disable flags and the shared colorProvider, so these take effect only if set before
 * initModel runs. The static get overloads choose the JFace table, JFace tree or NatTable builder,
 * and the shorter ones fill in false flags and null masks.
 */
package com.pelladex.videosupport;

import com.pelladex.videosupport.editingsupport.IDescriptor;
import com.pelladex.videosupport.formatters.Formatters;
import com.pelladex.videosupport.jfacesupport.IFilterTextProvider;
import com.pelladex.videosupport.jfacesupport.IFilterTreePatternProvider;
import com.pelladex.videosupport.jfacesupport.IModelModifyListener;
import com.pelladex.videosupport.jfacetable.JFaceTableBuilder;
import com.pelladex.videosupport.jfacetree.JFaceTreeBuilder;
import com.pelladex.videosupport.nattable.NatTableBuilder;
import com.pelladex.videosupport.support.DftEnumComparator;
import com.pelladex.videosupport.support.DftPrimitiveComparator;
import com.pelladex.videosupport.support.TableColumnModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Classe di supporto per la costruzione di tabelle di modelli dati.<br>
 * Mantiene gli aspetti comuni tra costruzione di tabelle basate su JFace (TableViewer + TreeViewer) e tabelle basate su NatTable
 */
public abstract class ATableBuilder<T> {
	
	/**
	 * Columns in display order after skipping, set by initModel.
	 */
	protected TableColumnModel[] modelColumns;
	/**
	 * Becomes true once any column declares a positive size and then stays true.
	 */
	protected boolean autoSize = false;
	/**
	 * True if at least one column ended up sortable.
	 */
	protected boolean sorted = false;
	protected boolean disableFilter;
	protected boolean disableEdit;
	protected boolean disableSort;
	protected Class<T> model;
	protected ColorProvider colorProvider;
	/**
	 * Subset of modelColumns whose filterable flag survived disableFilter.
	 */
	protected TableColumnModel[] filterColumns;

	public abstract void init();
	
	/**
	 * Throws when no column remains after skipping, so a built table always has at least one
	 * column.
	 */
	protected void initModel(Class<T> model, boolean[] skipColumns) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		
		List<TableColumnModel> columns = new ArrayList<TableColumnModel>();
		
		parseModel(model, columns, null, null);
		
		if (skipColumns != null) {
			columns = filterColumns(columns, skipColumns);
		}
		
		if (columns.isEmpty()) {
			throw new RuntimeException(MessageFormat.format("Per la classe {0} non vi sono colonne attive", model));
		}
		
		// Filterable is already combined with disableFilter in buildColumnModel, so disableFilter
		// leaves this array empty.
		this.filterColumns = columns.stream().filter(p -> p.isFilterable()).collect(Collectors.toList()).toArray(new TableColumnModel[0]);
		
		this.modelColumns = columns.toArray(new TableColumnModel[0]);
		
		this.model = model;
		
	}
	
	/**
	 * Removes columns whose position in the parsed list is flagged true, and keeps positions
	 * beyond the mask. Example: columns A, B, C with {false, true} keep A and C. The list is
	 * changed in place and returned.
	 */
	private List<TableColumnModel> filterColumns(List<TableColumnModel> columns, boolean[] skipColumns) {
		
		int i = 0;
		Iterator<TableColumnModel> it = columns.iterator();
		while (it.hasNext()) {
			it.next();
			if (i < skipColumns.length && skipColumns[i]) {
				it.remove();
			}
			i++;
		}
		
		return columns;
	}

	protected void parseModel(Class<?> model, List<TableColumnModel> columns, List<Method> methodQueue, String mainDescription) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		
		// getMethods yields public methods including inherited ones; only annotated ones become
		// candidates.
		List<Method> validMethods = Arrays.asList(model.getMethods()).stream()
		.filter(m -> m.getAnnotation(UITableColumn.class) != null || m.getAnnotation(UITableInnerColumn.class) != null)
		.collect(Collectors.toCollection(ArrayList::new));
		
		// Sorts ascending by columnOrder from whichever annotation is present. Orders are compared
		// only among methods of the same class, since each recursion sorts its own class.
		Collections.sort(validMethods, (a,b) -> {
			int x = 0;
			int y = 0;
			UITableColumn col1 = a.getAnnotation(UITableColumn.class);
			if (col1 == null) {
				x = a.getAnnotation(UITableInnerColumn.class).columnOrder();
			} else {
				x = col1.columnOrder();
			}
			UITableColumn col2 = b.getAnnotation(UITableColumn.class);
			if (col2 == null) {
				y = b.getAnnotation(UITableInnerColumn.class).columnOrder();
			} else {
				y = col2.columnOrder();
			}
			return x - y;
		});
		
		for (Method method : validMethods) {
			
			UITableColumn columnAnn;
			if ((columnAnn = method.getAnnotation(UITableColumn.class)) != null) {
				
				// At the top level every UITableColumn is kept; inside an inner column only main
				// or key columns not marked hideInnerColumn are added.
				if (methodQueue == null || (!columnAnn.hideInnerColumn() && (columnAnn.mainColumn() || columnAnn.keyColumn()))) {
					columns.add(buildColumnModel(method, methodQueue, columnAnn, mainDescription));
				}
			}
			
			// A method may carry both annotations, in which case it is added as a column and also
			// expanded.
			if (method.getAnnotation(UITableInnerColumn.class) != null) {
				
				// Each branch gets its own copy of the path, so sibling inner columns don't share
				// getter chains; the path runs from the outermost getter to the innermost.
				List<Method> innerQueue = null;
				if (methodQueue == null) {
					innerQueue = new ArrayList<>();
				} else {
					innerQueue = new ArrayList<>(methodQueue);
				}
				innerQueue.add(method);
				
				// Nested columns are appended at this point of the sorted walk, so they appear
				// where the inner-column method sits. The inner annotation's mainColumnLabel is
				// passed down to rename the nested main column.
				parseModel(method.getReturnType(), columns, innerQueue, method.getAnnotation(UITableInnerColumn.class).mainColumnLabel());
				
			}
			
		}
		
		
	}
	
	protected TableColumnModel buildColumnModel(Method method, List<Method> parentMethod, UITableColumn columnAnn, String mainDescription) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		
		TableColumnModel column = new TableColumnModel();
		
		column.setColumnSize(columnAnn.columnSize());
		// The inner label is used only for main columns reached through an inner column with a
		// non-empty label.
		if (mainDescription == null || mainDescription.isEmpty() || !columnAnn.mainColumn()) {
			column.setLabel(columnAnn.label());
		} else {
			column.setLabel(mainDescription);
		}
		column.setScale(columnAnn.scale());
		column.setMain(columnAnn.mainColumn() || columnAnn.keyColumn());
		column.setSortable(columnAnn.sortable() && !disableSort);
		column.setFilterable(columnAnn.filterable() && !disableFilter);
		column.setEditable(columnAnn.editable() && !disableEdit);
		column.setMultiLineEditor(columnAnn.multiLineEdit());
		column.setSelectable(columnAnn.selectable());
		column.setRegExValidator(columnAnn.regExValidator());
		
		column.setMethod(method);
		column.setDescendentMethods(parentMethod);
		
		// Only no-argument, non-void getters can be read as cell values; other methods raise a
		// RuntimeException.
		if (method.getParameterCount() > 0) {
			throw new RuntimeException(MessageFormat.format("E'' stato indicato il metodo {0} contenente parametri in ingresso, non è possibile utilizzarlo come colonna", method));
		}
		
		Class<?> returnType;
		
		if ((returnType = method.getReturnType()).equals(void.class)) {
			throw new RuntimeException(MessageFormat.format("E'' stato indicato il metodo {0} senza return type in ritorno, non è possibile utilizzarlo come colonna", method));
		}
		
		// An annotation value that is an interface can't be instantiated and counts as not set;
		// the same rule holds for the formatter, color provider and values provider.
		Class<? extends Comparator> cmp = columnAnn.valueComparator();
		if (cmp.isInterface()) {
			cmp = null;
		}
		
		Class<? extends ValueFormatter> form = columnAnn.valueFormatter();
		if (form.isInterface()) {
			form = null;
		}
		
		Class<? extends ColorProvider> colp = columnAnn.colorProvider();
		if (colp.isInterface()) {
			colp = null;
		}
		
		// Without its own color provider the column inherits the first concrete one declared on an
		// inner-column getter along its path, checked from the outermost.
		if (colp == null && parentMethod != null) {
			for (Method m : parentMethod) {
				UITableInnerColumn ann = m.getAnnotation(UITableInnerColumn.class);
				if (ann != null) {
					Class<? extends ColorProvider> colp2 = ann.colorProvider();
					if (!colp2.isInterface()) {
						colp = colp2;
						break;
					}
				}
			}
		}		
		
		Class<? extends EditorValuesProvider> valuesp = columnAnn.editorValuesProvider();
		if (valuesp.isInterface()) {
			valuesp = null;
		}
		
		// Default comparators: enums get DftEnumComparator and primitives DftPrimitiveComparator;
		// any other type must be Comparable or the column is rejected.
		if (columnAnn.sortable() && !disableSort) {
			sorted = true;
			
			if (cmp == null && returnType.isEnum()) {
				cmp = DftEnumComparator.class;
			}
			
			if (cmp == null && returnType.isPrimitive()) {
				cmp = DftPrimitiveComparator.class;
			}
	
			if (cmp == null && !Comparable.class.isAssignableFrom(returnType)) {
				throw new RuntimeException(MessageFormat.format("E'' stato indicato un tipo di ritorno {0} per cui non è possibile effettuare il sort, non è possibile utilizzarlo come colonna", method));
			}
		}
		
		
		if (valuesp != null) {
			column.setEditorValuesProvider(valuesp.getDeclaredConstructor().newInstance());
		}
		
		// Formatter precedence: an explicit class, then formatterPattern, then the default chosen
		// by return type and scale.
		if (form == null && !columnAnn.formatterPattern().isEmpty()) {
			column.setValueFormatter(Formatters.ofPattern(columnAnn.formatterPattern()));	
		} else if (form == null) {
			column.setValueFormatter(Formatters.get(returnType, column.getScale()));
		} else {
			column.setValueFormatter(form.getDeclaredConstructor().newInstance());			
		}

		if (colp != null) {
			column.setColorProvider(colp.getDeclaredConstructor().newInstance());
		}
		
		// The builder-wide provider applies only when no annotated provider was found and it
		// accepts this method.
		if (colp == null && colorProvider != null && colorProvider.isApplicable(method)) {
			column.setColorProvider(colorProvider);
		}
		
		if (cmp != null) {
			column.setValueComparator(cmp.getDeclaredConstructor().newInstance());
		}
		
		// Only reference subtypes of Number are right aligned; a primitive int return type gives
		// false.
		column.setRightAligned(Number.class.isAssignableFrom(returnType));
		
		this.autoSize |= column.getColumnSize() > 0;
		
		return column;
	}
	
	/**
	 * Shorthand overloads pass false for all disable flags and no column mask.
	 */
	public static final <T> ATableBuilder<T> get(TableViewer table, IFilterTextProvider filterProvider, IModelModifyListener modifyListener, Class<T> model, ColorProvider provider) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return get(table, filterProvider, modifyListener, model, false, false, false, null, provider);
	}

	public static final <T> ATableBuilder<T> get(TreeViewer tree, IFilterTextProvider filterProvider, IModelModifyListener modifyListener, Class<T> model, ColorProvider provider) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return get(tree, filterProvider, modifyListener, model, false, false, false, null, provider);
	}
	
	public static final <T> ATableBuilder<T> get(TreeViewer tree, IFilterTextProvider filterProvider, IFilterTreePatternProvider patternProvider, IModelModifyListener modifyListener, Class<T> model, ColorProvider provider) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return get(tree, filterProvider, patternProvider, modifyListener, model, false, false, false, null, provider);
	}
	
	public static final <T> ATableBuilder<T> get(TableViewer table, IFilterTextProvider filterProvider, IModelModifyListener modifyListener, Class<T> model, boolean disableFilter, boolean disableSort, boolean disableEdit, boolean[] columnsToFilter, ColorProvider provider) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return new JFaceTableBuilder<T>(table, filterProvider, modifyListener, model, disableFilter, disableSort, disableEdit, columnsToFilter, provider);
	}

	public static final <T> ATableBuilder<T> get(TreeViewer tree, IFilterTextProvider filterProvider, IFilterTreePatternProvider patternProvider, IModelModifyListener modifyListener, Class<T> model, boolean disableFilter, boolean disableSort, boolean disableEdit, boolean[] columnsToFilter, ColorProvider provider) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return new JFaceTreeBuilder<T>(tree, filterProvider, patternProvider, modifyListener, model, disableFilter, disableSort, disableEdit, columnsToFilter, provider);
	}

	/**
	 * Tree builder without a pattern provider, which is passed on as null.
	 */
	public static final <T> ATableBuilder<T> get(TreeViewer tree, IFilterTextProvider filterProvider, IModelModifyListener modifyListener, Class<T> model, boolean disableFilter, boolean disableSort, boolean disableEdit, boolean[] columnsToFilter, ColorProvider provider) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return new JFaceTreeBuilder<T>(tree, filterProvider, null, modifyListener, model, disableFilter, disableSort, disableEdit, columnsToFilter, provider);
	}
	
	public static final <T> ATableBuilder<T> get(Composite parent, IDescriptor<T> provider, ISelectionChangedListener changeListener, Class<T> model) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return get(parent, provider, changeListener, model, null);
	}
	
	/**
	 * columnsToFilter is handed to the NatTable builder; the shorter overload passes null.
	 */
	public static final <T> ATableBuilder<T> get(Composite parent, IDescriptor<T> provider, ISelectionChangedListener changeListener, Class<T> model, boolean[] columnsToFilter) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		return new NatTableBuilder<T>(parent, provider, changeListener, model, columnsToFilter);
	}

}
