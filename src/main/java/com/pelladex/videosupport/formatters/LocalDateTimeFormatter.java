/*
 * Shows and reads LocalDateTime values in the SHORT localized date-time style; null formats as
 * empty, and unreadable text throws a RuntimeException naming the input.
 */
package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

/**
 * Formattatore per localdatetime
 *
 */
public class LocalDateTimeFormatter implements ValueFormatter {

	/**
	 * Formattatore impostato x quel tipo di dato
	 */
	private final DateTimeFormatter dateFormat;
	
	public LocalDateTimeFormatter() {
		// Parse expects both date and time in this style; a date alone fails.
		this.dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?((LocalDateTime)source).format(dateFormat):"";
	}

	@Override
	public Object parse(String source) {
		try {
			return LocalDateTime.parse(source, dateFormat);
		} catch (DateTimeParseException e) {
			// Null input is not caught here: parse throws NullPointerException for it.
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido come timestamp", source));
		}
	}

	
}
