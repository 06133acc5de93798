package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Formattatore per evidenziare classi ENUM: al primo parsing legge tutti 
 * gli elementi della classe e costruisce una mappa per recuperare 
 * la risposta al parsing.
 * 
 *
 */
public class EnumFormatter implements ValueFormatter {

	/**
	 * Classe enumerativa che viene visualizzata
	 */
	private final Class<? extends Enum> clazz;
	
	/**
	 * Mappatura dei valori disponibili
	 */
	private Map<String,Enum> mappings;
	
	/**
	 * The map is not built here; it is built on the first parse.
	 */
	EnumFormatter(Class<? extends Enum> clazz) {
		this.clazz = clazz;
	}
	
	@Override
	public String format(Object source) {
		return (source!=null)?source.toString():"";
	}

	@Override
	public Object parse(String source) {
		if (mappings==null) {
			synchronized(this) {
				mappings = buildMappings();
			}
		}
		// Keys are the toString of each constant, so parse reverses format; unknown text gives
		// null.
		return mappings.get(source);
	}

	private Map<String,Enum> buildMappings() {
		Map<String,Enum> map = new HashMap<>();
		for (Enum e: clazz.getEnumConstants()) {
			// If two constants share a toString, the later one wins.
			map.put(e.toString(), e);
		}
		return map;
	}
	
}
