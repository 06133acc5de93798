package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

/**
 * Formattatore per OffsetDateTime
 *
 */
public class OffsetDateTimeFormatter implements ValueFormatter {
	
	/**
	 * Formattatore impostato x quel tipo di dato
	 */
	private final DateTimeFormatter dateFormat;
	
	public OffsetDateTimeFormatter() {
		// Date, time and offset, so that parse can read back what format writes.
		this.dateFormat = new DateTimeFormatterBuilder().append(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)).appendLiteral(' ').appendOffsetId().toFormatter();
	}
	
	@Override
	public String format(Object source) {
		// Null is shown as an empty string.
		return (source!=null)?((OffsetDateTime)source).format(dateFormat):"";
	}

	@Override
	public Object parse(String source) {
		try {
			// The whole text must match the formatter.
			return OffsetDateTime.parse(source, dateFormat);
		} catch (DateTimeParseException e) {
			// The parse error becomes an unchecked one that carries the entered text.
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido come timestamp", source));
		}
	}


}
