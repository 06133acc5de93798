package com.pelladex.videosupport.editingsupport;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Listener;

/**
 * A must be an enum. Items are the constants' toString values in declaration order, so combo index
 * i is constant i.
 */
public class EditableComboboxElement<A> extends EditableElement<A> {

	protected final Combo value;
	protected final IEditableValidator[] validators;
	
	private boolean validated = false;
	private Enum<?>[] enumVals;
	private String[] enumStrings;
	
	public EditableComboboxElement(Combo value, Class<A> enumeration, IEditableValidator<A>[] validators) {
		super();
		this.value = value;
		this.validators = validators;
		
		this.validated = false;
		this.initEnumValues(enumeration);
	}
	
	private void initEnumValues(Class<A> enumv) {
		// asSubclass throws ClassCastException when the class is not an enum.
		this.enumVals = enumv.asSubclass(Enum.class).getEnumConstants();
		this.enumStrings = new String[enumVals.length];
		
		for(int i = 0; i < enumVals.length; i++) {
			enumStrings[i] = enumVals[i].toString();
		}
		
		value.setItems(enumStrings);
	}

	@SuppressWarnings("unchecked")
	@Override
	public A getDBValue() {
		if(!validated) {
			throw new RuntimeException("Processo di validazione non completato, impossibile memorizzare");
		}
		
		// Needs a selected item: with none, getSelectionIndex returns -1 and the array access
		// throws.
		return (A) enumVals[value.getSelectionIndex()];
	}
	
	public String validate() {
		this.validated = false;

		// A combo nobody has touched has no selection, and its validators see null.
		Enum<?> val = value.getSelectionIndex() < 0 ? null : enumVals[value.getSelectionIndex()];
		
		for(IEditableValidator validator : validators) {
			String result = validator.validate(val);
			if(result != null) {
				return result;
			}
		}
		
		this.validated = true;
		return null;
	}

	/**
	 * Overload per l'enumeratore con generici il problema è che i generici vengano cancellati dal compilatore
	 * e non sia possibile fare casting del tipo. Creando questo overload posso caricare un'enumerazione
	 * @param source
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public void loadDBValue(Enum<?> source) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Item 0 is selected first, so a null source or a constant of another enum leaves the
		// first item shown. Matching is by identity.
		value.select(0);
		
		for(int i = 0; i < enumVals.length; i++) {
			if(enumVals[i] == source) {
				value.select(i);
				return;
			}
		}
	}
	
	@Override
	public Combo getValue() {
		return value;
	}
	
	@Override
	public void hookModifyListener(Listener listener) {
		value.addListener(SWT.Selection, listener);
	}
	
	@Override
	protected void setEnabled(boolean b) {
		value.setEnabled(b);
	}

}
