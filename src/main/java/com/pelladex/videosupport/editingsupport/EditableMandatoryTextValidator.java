/*
 * Rejects text that is null or only whitespace with a required-field message and returns null
 * otherwise; callers share one instance through the static getter.
 */
package com.pelladex.videosupport.editingsupport;

public class EditableMandatoryTextValidator implements IEditableValidator<String> {

	private final static EditableMandatoryTextValidator dftInstance=new EditableMandatoryTextValidator();
	
	public static EditableMandatoryTextValidator getDftInstance() {
		return dftInstance;
	}
	
	private EditableMandatoryTextValidator() {}
	
	@Override
	public String validate(String value) {
		if (value ==null || value.trim().isEmpty()) return "E' obbligatorio inserire un valore in questo campo" ;
		return null ;
	}
	
}
