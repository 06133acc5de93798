/*
 * Converts Calendar values to and from text with a SHORT date format of the default locale at
 * construction time; format shows only the date, and an empty string for null.
 */
package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Formattatore per classi calendar 
 * Utilizza di default il formato data (SHORT) della lingua predefinita del sistema 
 * all'atto della creazione.
 * 
 */
public class CalendarFormatter implements ValueFormatter {

	private final DateFormat dateFormat;
	
	CalendarFormatter() {
		this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?dateFormat.format(((Calendar)source).getTime()):"";
	}

	@Override
	public Object parse(String source) {
		ParsePosition pp = new ParsePosition(0);
		Date v = dateFormat.parse(source,pp);
		// An error index of zero or more marks the first unreadable character; text after a valid
		// date is not flagged.
		if (pp.getErrorIndex()>=0) {
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido al carattere {1}", source, pp.getErrorIndex()));
		}
		// The returned Calendar uses the default time zone and locale.
		Calendar c = Calendar.getInstance();
		c.setTime(v);
		return c;
	}
	
}
