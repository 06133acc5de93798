/*
 * Shared singleton validator that accepts empty text or text that is entirely one number in the
 * default locale, returning an error message otherwise.
 */
package com.pelladex.videosupport.editingsupport;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class DftNumericEdidableValidator implements IEditableValidator<String> {
	
	private NumberFormat dftFormatter = NumberFormat.getInstance();
	private static final DftNumericEdidableValidator dftInstance = new DftNumericEdidableValidator(); 
	
	public static DftNumericEdidableValidator getDftInstance() {
		return dftInstance;
	}
	
	private DftNumericEdidableValidator() {super();}
	
	@Override
	public String validate(String value) {
		if (value.isEmpty())
			return null;
		ParsePosition pp = new ParsePosition(0);
		// The whole text must be a number: "12a" fails as well as "a12".
		dftFormatter.parse(value, pp);
		// An error index means no number at the start; an index short of the length means trailing
		// text was left unparsed.
		if (pp.getErrorIndex() >= 0 || pp.getIndex() < value.length())
			return "Il campo numerico non è formalmente corretto";
		return null;
	}

}
