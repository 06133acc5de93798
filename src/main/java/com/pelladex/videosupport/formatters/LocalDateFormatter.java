/*
 * Shows and reads LocalDate values in the SHORT localized date style; null formats as empty, and
 * unreadable text throws a RuntimeException naming the input.
 */
package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

/**
 * Formattatore per localdate
 *
 */
public class LocalDateFormatter implements ValueFormatter {

	/**
	 * Formattatore impostato x quel tipo di dato
	 */
	private final DateTimeFormatter dateFormat;
	
	public LocalDateFormatter() {
		// The locale is fixed to the default format locale at construction.
		this.dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?((LocalDate)source).format(dateFormat):"";
	}

	@Override
	public Object parse(String source) {
		try {
			return LocalDate.parse(source, dateFormat);
		} catch (DateTimeParseException e) {
			// Null input is not caught here: LocalDate.parse throws NullPointerException for it.
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido come data", source));
		}
	}
	
}
