package com.pelladex.videosupport.formatters;

import com.pelladex.videosupport.ValueFormatter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe per costruire i formattatori per una data visualizzazione
 * 
 *
 */
public class Formatters {

	
	/**
	 * Fabbrica del semplice (non fa praticamente nulla)
	 */
	private final static SimpleFormatter dftForm = new SimpleFormatter();
	
	/**
	 * Fabbrica x LocalDate
	 */
	private final static LocalDateFormatter locDateForm = new LocalDateFormatter();
	
	/**
	 * Fabbrica x LocalTime
	 */
	private final static LocalTimeFormatter locTimeForm = new LocalTimeFormatter();
	
	/**
	 * Fabbrica per LocalDateTime
	 */
	private final static LocalDateTimeFormatter locDateTimeForm = new LocalDateTimeFormatter();
	
	/**
	 * Fabbrica per OffsetTime
	 */
	private final static OffsetTimeFormatter offTimeForm = new OffsetTimeFormatter();
	
	/**
	 * Fabbrica x OffsetDateTime
	 */
	private final static OffsetDateTimeFormatter offDateTimeForm = new OffsetDateTimeFormatter();

	/**
	 * Fabbrica di calendari
	 */
	private final static CalendarFormatter dftCalForm = new CalendarFormatter();
	
	/**
	 * Fabbrica di date
	 */
	private final static DateFormatter dftDateForm = new DateFormatter();
	
	/**
	 * Fabbrica di boolean
	 */
	private final static BooleanFormatter dftBooleanForm = new BooleanFormatter();
	
	/**
	 * Map di riposto formattatori di bigdecimal
	 */
	private final static Map<Integer, NumberFormatter> dftBigDecimalFormatters = new HashMap<>();
	
	/**
	 * Map di riposto formattatori di numeri (Integer/Long/...)
	 */
	private final static Map<Integer, NumberFormatter> dftNbrFormatters = new HashMap<>();
	
	/**
	 * Map di riposto formattatori di enumerativi
	 */
	private final static Map<Class<? extends Enum>, EnumFormatter> dftEnumFormatters = new HashMap<>(); 
	
	/**
	 * Richiede l'uso di un formattatore per la data classe
	 * @param clazz classe
	 * @param scale parametro scale
	 * @return formattatore
	 */
	public static ValueFormatter get(Class<?> clazz, int scale) {
		// Checks run in order and the first match wins. BigDecimal must stay before Number,
		// because BigDecimal is also a Number.
		if (Calendar.class.isAssignableFrom(clazz)) {
			return dftCalForm;
		} else if (Date.class.isAssignableFrom(clazz)) {
			return dftDateForm;
		} else if (LocalDateTime.class.isAssignableFrom(clazz)) {
			return locDateTimeForm;
		} else if (LocalDate.class.isAssignableFrom(clazz)) {
			return locDateForm;
		} else if (LocalTime.class.isAssignableFrom(clazz)) {
			return locTimeForm;
		} else if (OffsetDateTime.class.isAssignableFrom(clazz)) {
			return offDateTimeForm;
		} else if (OffsetTime.class.isAssignableFrom(clazz)) {
			return offTimeForm;
		} else if (boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz)) {
			return dftBooleanForm;
		} else if (BigDecimal.class.isAssignableFrom(clazz)) {
			// One formatter is cached per scale, so every caller asking for scale 2 shares the
			// same #,###.00 instance.
			return dftBigDecimalFormatters.computeIfAbsent(scale, BigDecimalFormatter::new);
		} else if (Number.class.isAssignableFrom(clazz)) {
			// Integer, Long and other Number types; scale 0 gives #,### with no decimals.
			return dftNbrFormatters.computeIfAbsent(scale, NumberFormatter::new);
		} else if (clazz.isEnum()) {
			// One formatter is cached per enum class, so its mapping is built once.
			return dftEnumFormatters.computeIfAbsent(clazz.asSubclass(Enum.class), EnumFormatter::new);
		} else {
			// Any other type is shown with toString and parsed back as the raw string.
			return dftForm;
		}
	}

	/**
	 * Costruisce formattatore per numeri a partire dal pattern
	 * @param pattern Pattern con cui inizializzare
	 * @return Il formattatore nuovo di zecca
	 */
	public static ValueFormatter ofPattern(String pattern) {
		// Not cached: each call builds a new formatter.
		return new NumberFormatter(pattern);
	}
	
}
