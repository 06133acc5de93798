package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.MessageFormat;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

/**
 * Formattatore per OffsetTime
 *
 */
public class OffsetTimeFormatter implements ValueFormatter {
	
	/**
	 * Formattatore impostato x quel tipo di dato
	 */
	private final DateTimeFormatter dateFormat;
	
	public OffsetTimeFormatter() {
		// Uses the SHORT time style of the default locale at construction time, with the offset
		// that parse needs.
		this.dateFormat = new DateTimeFormatterBuilder().append(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)).appendLiteral(' ').appendOffsetId().toFormatter();
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?((OffsetTime)source).format(dateFormat):"";
	}

	@Override
	public Object parse(String source) {
		try {
			// The whole text must match the formatter.
			return OffsetTime.parse(source, dateFormat);
		} catch (DateTimeParseException e) {
			// The parse error becomes an unchecked one that carries the entered text.
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido come timestamp", source));
		}
	}
	
}
