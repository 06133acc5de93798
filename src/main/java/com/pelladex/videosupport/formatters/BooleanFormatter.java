package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

/**
 * Formattatore per booleani.
 * 
 * Visualizza due simboli unicode relativi al segno spunta.
 *
 */
public class BooleanFormatter implements ValueFormatter {

	BooleanFormatter() {
		// Creo istanza solo con classe di questo package
	}
	
	@Override
	public String format(Object source) {
		// Null and false both show the empty box; only true shows the checked one.
		return ((source!=null) && ((Boolean)source)) ? "\u2611" : "\u2610";
	}

	@Override
	public Object parse(String source) {
		// Accepts the checked box or "true" in any case; anything else, null included, gives
		// false.
		return ("\u2611".equals(source)) || Boolean.parseBoolean(source); 
	}


}
