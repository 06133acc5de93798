/*
 * Number formatter whose parse yields BigDecimal, keeping the scale-based display pattern.
 */
package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

/**
 * Formattatore per bigdecimal
 *
 */
public class BigDecimalFormatter extends NumberFormatter implements ValueFormatter {

	BigDecimalFormatter(int scale) {
		super(scale);
		// Otherwise parse returns Long or Double.
		numberFormat.setParseBigDecimal(true);
	}
	
}
