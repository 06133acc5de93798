/*
 * Checks a required numeric field: the text must parse in full with the default locale's number
 * format and must not be zero. It returns an error message, or null when the text is accepted, and
 * callers share one instance.
 */
package com.pelladex.videosupport.editingsupport;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class EditableMandatoryNumericValidator implements IEditableValidator<String> {
	private NumberFormat dftFormatter=NumberFormat.getInstance();
	
	
	private final static EditableMandatoryNumericValidator dftInstance=new EditableMandatoryNumericValidator();
	
	public static EditableMandatoryNumericValidator getDftInstance() {
		return dftInstance;
	}
	
	private EditableMandatoryNumericValidator() {}
	
	@Override
	public String validate(String value) {
		if (value.isEmpty()) return "occorre indicare il valore" ;
		ParsePosition pp=new ParsePosition(0) ;
		Number result=dftFormatter.parse(value, pp) ;
		// The whole text must parse: with "12abc" parsing stops at index 2, short of the length 5,
		// so the text is rejected.
		if (pp.getErrorIndex()>=0 || pp.getIndex()<value.length()) return "Il campo numerico non è formalmente corretto";
		// A parsed value of zero counts as missing, the same as empty text.
		if (result.doubleValue()==0) return "occorre indicare il valore" ;
		return null ;
	}
	
}
