package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Formattatore per date 
 * Utilizza di default il formato data (SHORT) della lingua predefinita del sistema 
 * all'atto della creazione
 * 
 */
public class DateFormatter implements ValueFormatter {

	private final DateFormat dateFormat;
	
	DateFormatter() {
		// Uses the SHORT date style of the default locale at construction time, not at formatting
		// time.
		this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?dateFormat.format((Date)source):"";
	}

	@Override
	public Object parse(String source) {
		ParsePosition pp = new ParsePosition(0);
		Date v = dateFormat.parse(source,pp);
		// Parsing with a ParsePosition does not throw, so failure is detected here. Text left over
		// after a valid date is not an error.
		if (pp.getErrorIndex()>=0) {
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido al carattere {1}", source, pp.getErrorIndex()));
		}
		return v;
	}
	
}
