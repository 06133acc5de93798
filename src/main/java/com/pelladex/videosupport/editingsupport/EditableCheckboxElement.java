/*
 * Wraps an SWT check button as an editable Boolean field. validate runs the validators over the
 * current selection and records whether they all passed, and getDBValue returns the selection only
 * when that record is set. loadDBValue fills the button from a stored value. The flag is cleared
 * only by the next validate call, so a selection changed after a passing validate is still
 * returned.
 */
package com.pelladex.videosupport.editingsupport;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Listener;

public class EditableCheckboxElement extends EditableElement<Boolean> {

	protected final Button value;
	protected final IEditableValidator<Boolean>[] validators;
	
	/**
	 * Set true only when every validator returned null, and cleared at the start of each validate,
	 * so a failing run blocks getDBValue until a later run passes.
	 */
	private boolean validated = false;
	
	public EditableCheckboxElement(Button value, IEditableValidator<Boolean>[] validators) {
		super();
		this.value = value;
		this.validators = validators;
		
		this.validated = false;
	}
	
	public Boolean getDBValue() {
		if(!validated) {
			throw new RuntimeException("Processo di validazione non completato, impossibile memorizzare");
		}
		
		return value.getSelection(); //Relativo al campo gestito
	}
	
	public String validate() {
		this.validated = false;
		
		boolean val = value.getSelection();
		
		// Validators run in array order, and the first non-null message is returned at once
		// without running the rest; an empty array always passes.
		for(IEditableValidator<Boolean> validator : validators) {
			String result = validator.validate(val);
			if(result != null) {
				return result;
			}
		}
		
		this.validated = true;
		return null;
	}
	
	/**
	 * Riempi il campo
	 * @param source
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 */
	public void loadDBValue(boolean source) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		value.setSelection(source);
	}

	@Override
	public Button getValue() {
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
