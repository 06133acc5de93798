package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;

/**
 * Formattatore per numeri 
 * (Integer,Long)
 * 
 */
public class NumberFormatter implements ValueFormatter {

	/**
	 * Formattatore di numeri costruito
	 */
	protected final DecimalFormat numberFormat;
	
	/**
	 * Scale 3 builds #,##0.000, so in an English locale 1234.5 becomes 1,234.500 and 0.5 0.500. Scale 0 or below
	 * builds #,### and rounds away the decimals.
	 */
	NumberFormatter(int scale) { 
		final StringBuilder pattern = new StringBuilder("#,###");
		if (scale>0) {
			pattern.setCharAt(pattern.length()-1, '0');
			pattern.append(".");
			for (int i=0; i<scale; i++) {
				pattern.append('0');
			}
		}
		this.numberFormat = new DecimalFormat(pattern.toString());
	}

	/**
	 * The pattern is used as given; an invalid one makes DecimalFormat throw here.
	 */
	NumberFormatter(String pattern) { 
		this.numberFormat = new DecimalFormat(pattern);
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?numberFormat.format(source):"";
	}

	@Override
	public Object parse(String source) {
		ParsePosition pp = new ParsePosition(0);
		Number n = numberFormat.parse(source,pp);
		// Only an unreadable start, such as empty text, sets errorIndex. Text after a valid number
		// is ignored.
		if (pp.getErrorIndex()>=0) {
			throw new RuntimeException(MessageFormat.format("Valore inserito {0} non valido al carattere {1}", source, pp.getErrorIndex()));
		}
		return n;
	}
	
}
