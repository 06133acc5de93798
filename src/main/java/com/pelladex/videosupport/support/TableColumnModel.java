/*
 * Binds one table column to a property read by reflection: an optional chain of getters first
 * walks from the row object to the owner, then the column getter reads the value. That path serves
 * reading, writing through a setter found by naming convention, null-first sorting, formatting to
 * text for filtering, and building a dotted property path. Setter and path are computed on first
 * request and cached; size comes from the field's JPA Column annotation.
 */
package com.pelladex.videosupport.support;

import com.pelladex.videosupport.ColorProvider;
import com.pelladex.videosupport.EditorValuesProvider;
import com.pelladex.videosupport.ValueFormatter;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;

/**
 * Contiene le informazione di una colonna di una tabella
 */
@SuppressWarnings("rawtypes")
public class TableColumnModel implements Comparator<Object> {
	/**
	 * Getter invoked on the object reached through descendentMethods; its name and return type
	 * also derive the property name, setter and size.
	 */
	private Method method;
	/**
	 * Getters applied in list order, starting from the row object; null or empty means the getter
	 * applies to the row itself.
	 */
	private List<Method> descendentMethods;
	private String label;
	private boolean sortable;
	private boolean filterable;
	private boolean editable;
	
	private boolean multiLineEditor;
	private boolean selectable;
	private String regExValidator;
	private Method setMethod;
	
	private boolean main;//titolo di riferimento per l'elemento

	
	/**
	 * Zero means not yet resolved, so getSize repeats the lookup on each call while the annotation
	 * gives no size.
	 */
	private int size;
	private int scale;
	private int columnSize;
	private boolean rightAligned;
	private ValueFormatter valueFormatter;
	private ColorProvider colorProvider;
	
	private EditorValuesProvider editorValuesProvider;
	private Comparator valueComparator;
	/**
	 * Cached dotted path; null until getPropertyPath first builds it.
	 */
	private String propertyPath;
	
	
	public String getLabel() {
		return label;
	}
	public boolean isSortable() {
		return sortable;
	}
	
	public int getScale() {
		return scale;
	}
	public int getColumnSize() {
		return columnSize;
	}
	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
	public Comparator getValueComparator() {
		return valueComparator;
	}
	public Method getMethod() {
		return method;
	}
	public void setMethod(Method method) {
		this.method = method;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}
	public void setValueFormatter(ValueFormatter valueFormatter) {
		this.valueFormatter = valueFormatter;
	}
	public void setValueComparator(Comparator<?> valueComparator) {
		this.valueComparator = valueComparator;
	}
	
	
	public boolean isRightAligned() {
		return rightAligned;
	}
	public void setRightAligned(boolean rightAligned) {
		this.rightAligned = rightAligned;
	}
	


	
	@Override
	public int compare(Object e1, Object e2) {
		if(e1 == null && e2 == null){
			return 0;
		}else if(e1 == null){
			return -1;
		}else if(e2 == null){
			return 1;
		}
		// Rows are null-checked first and then reduced to this column's raw values, which
		// compareValues orders with nulls first.
		return compareValues(getRawValue(e1), getRawValue(e2));
	}

	/**
	 * Compares two values of this column, as NatTable's sort model passes them.
	 */
	@SuppressWarnings("unchecked")
	public int compareValues(Object e1, Object e2) {
		if(e1 == null && e2 == null){
			return 0;
		}else if(e1 == null){
			return -1;
		}else if(e2 == null){
			return 1;
		}
		
		if(valueComparator != null){
			return valueComparator.compare(e1, e2);
		}else{
			// Without a comparator both values must be Comparable of compatible types, or the cast
			// or compareTo throws ClassCastException.
			return ((Comparable) e1).compareTo(e2);
		}
		
	}

	
	/**
	 * Ottnene il valore puro della classe a partire dal model
	 * @param obj
	 * @return
	 */
	public Object getRawValue(Object obj) {
		try {
			// A null anywhere along the chain ends the walk and the column value is null rather
			// than an error.
			obj=resolveObj(obj);
			if(obj == null){
				return obj;
			}
			return method.invoke(obj);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
			// Reflection failures, including exceptions thrown by the getter itself, surface
			// unchecked.
			throw new RuntimeException(e1);
		}
	}
	
	/**
	 * Setta la property con il valore impostato nel model
	 * @param obj
	 * @param value
	 */
	public void setRawValue(Object obj,Object value){
		try {
			Method m=getSetMethod();
			m.invoke(resolveObj(obj),value);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
	}
	/**
	 * Permette di ottenere l'oggetto quando si deve navigare attraverso getMethod
	 * @param obj
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	private Object resolveObj(Object obj) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if(descendentMethods != null && descendentMethods.size()!=0){
			for (Method m : descendentMethods) {
				// Checked before each step, so a null intermediate stops navigation; a null result
				// of the last step is returned as is.
				if(obj == null){
					return obj;
				}
				obj=m.invoke(obj);
			}
			return obj;
		}else{
			return obj;
		}
	}
	
	public String getElementTextValue(Object element) {
		if (element == null) {
			// A null row shows as empty text; otherwise the formatter turns the raw value,
			// possibly null, into the text that DftViewerFilter matches.
			return "";
		} else{
			return valueFormatter.format(this.getRawValue(element));
		}
	}
	public boolean isFilterable() {
		return filterable;
	}
	public void setFilterable(boolean filterable) {
		this.filterable = filterable;
	}
	public ColorProvider getColorProvider() {
		return colorProvider;
	}
	public void setColorProvider(ColorProvider colorProvider) {
		this.colorProvider = colorProvider;
	}
	public Method getSetMethod() {
		if(setMethod == null){
			resolveSetMethod();
		}
		return setMethod;
	}
	synchronized private void resolveSetMethod(){
		try {
			// Looks only at methods declared directly on that class, with the getter's return type
			// as the single parameter; getFirstName returning String needs setFirstName(String).
			this.setMethod = method.getDeclaringClass().getDeclaredMethod(getSetterName(),method.getReturnType());
		} catch (NoSuchMethodException | SecurityException e) {
			// Thrown on the first write attempt, so a column whose setter is missing or mismatched
			// works until it is edited.
			throw new RuntimeException(MessageFormat.format("E'' stato attivato il supporto di editing ma il metodo di set non esiste o non corrisponde al getter {0}",method.getName()));
		}
	}
	
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public List<Method> getDescendentMethods() {
		return descendentMethods;
	}
	public void setDescendentMethods(List<Method> parentMethod) {
		this.descendentMethods = parentMethod;
	}

	
	public String getPropertyName() {
		return resolvePropertyName(this.method.getName());
	}
	private String resolvePropertyName(String getter){
		if(getter == null || getter.isEmpty()){
			return getter;
		}else{
			char[] cs=getter.toCharArray();
			for(int i=0;i<cs.length;i++){
				// The first uppercase or non-letter character marks where the property name
				// starts; it is lowercased and the rest kept, so getFirstName becomes firstName
				// and isActive becomes active.
				if(Character.isUpperCase(cs[i]) || !Character.isAlphabetic(cs[i])){
					return getter.substring(i,i+1).toLowerCase()+getter.substring(i+1);
				}
			}
			// Reached when the name has only lowercase letters, such as name, since no prefix
			// boundary exists.
			throw new RuntimeException(MessageFormat.format("Il nome metodo {0} non \u00e8 interpretabile come getter", getter));
		}
	}
	public String getSetterName() {
		String prop=getPropertyName();
		if(prop == null || prop.isEmpty()){
			return prop;
		}else{
			return "set"+prop.substring(0,1).toUpperCase()+prop.substring(1);
		}
	}
	public String getPropertyPath() {
		if(propertyPath == null){
			buildPropertyPath();
		}
		return propertyPath;
	}
	
	synchronized private void buildPropertyPath(){
		propertyPath=getPropertyName();
		if(descendentMethods != null && descendentMethods.size()!=0){
			// segue lo stesso ordine di navigazione di resolveObj
			String prefix="";
			for (Method m : descendentMethods) {
				// Each navigation getter contributes its property name and a dot; getCustomer then
				// getAddress with column getter getCity gives customer.address.city.
				prefix=prefix+resolvePropertyName(m.getName())+".";
			}
			propertyPath=prefix+propertyPath;
		}
		
	}
	
	public int getSize() {
		if(size == 0){
			resolveSize();
		}
		return size;
	}
	
	private synchronized void resolveSize(){
		String prop=getPropertyName();
		Class<?> base = method.getDeclaringClass();

		try {
			// The field must be declared on the getter's own class and named exactly like the
			// property, or the lookup throws.
			Field fld=base.getDeclaredField(prop);
			Column col= fld.getAnnotation(Column.class);
			
			// Precision, when nonzero, wins over length; with no Column annotation size stays
			// zero.
			if(col != null  && col.precision() != 0){
				size=col.precision();
			}else if(col != null  && col.length() != 0){
				size=col.length();
			}
		} catch (NoSuchFieldException | SecurityException e) {
			throw new RuntimeException(MessageFormat.format("L''attributo {0} non \u00e8 stato trovato",prop));
		}
		
	}
	public boolean isMain() {
		return main;
	}
	public void setMain(boolean main) {
		this.main = main;
	}
	public EditorValuesProvider getEditorValuesProvider() {
		return editorValuesProvider;
	}
	public void setEditorValuesProvider(EditorValuesProvider editorValuesProvider) {
		this.editorValuesProvider = editorValuesProvider;
	}
	public String getRegExValidator() {
		return regExValidator;
	}
	public void setRegExValidator(String regExValidator) {
		this.regExValidator = regExValidator;
	}
	public boolean isSelectable() {
		return selectable;
	}
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	public boolean isMultiLineEditor() {
		return multiLineEditor;
	}
	public void setMultiLineEditor(boolean multilineEditor) {
		this.multiLineEditor = multilineEditor;
	}

	
}
