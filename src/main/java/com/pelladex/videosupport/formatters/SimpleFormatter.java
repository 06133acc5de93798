package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

/**
 * Formattatore semplice: non fa praticamente nulla da altro
 * 
 *
 */
public class SimpleFormatter implements ValueFormatter {

	SimpleFormatter() {
	}
	
	@Override
	public String format(Object source) {
		// Unlike the other formatters, null stays null instead of becoming an empty string.
		return (source!=null)?source.toString():null;
	}

	@Override
	public Object parse(String source) {
		// The text is returned unchanged, as a String.
		return source;
	}
	
}
