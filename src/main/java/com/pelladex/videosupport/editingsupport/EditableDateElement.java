/*
 * Binds an optional SWT date widget and an optional time widget to a single value of a chosen
 * type: Calendar, a java.time type or Date. parse builds a Calendar from whichever widgets are
 * present and converts it to resultType. validate runs the validators on that result and gates
 * getDBValue through a flag. loadDBValue goes the other way through toCalendar and writes the
 * fields back into the widgets. Either widget may be null, and each method that touches them
 * checks for that.
 */
package com.pelladex.videosupport.editingsupport;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Listener;

/**
 * Associa ad un editabletext due elementi per la gestione della data; automaticamente si occupa di gestire la
 * localizzazione.
 * Quando viene istanziato permette di scegliere la classe che volgiamo che estragga in base all'attributo di
 * classe coinvolto
 */
public class EditableDateElement<A> extends EditableElement<A> {

	protected final DateTime date;
	protected final DateTime time;
	protected final Class<A> resultType;
	protected final IEditableValidator<A>[] validators;
	
	private boolean validated = false;
	
	/**
	 * Gli editable date possono essere istanziati separatamente quando uno dei due elementi è nullo
	 * @param date
	 * @param time
	 * @param resultType
	 * @param validators
	 */
	public EditableDateElement(DateTime date, DateTime time, Class<A> resultType, IEditableValidator<A>[] validators) {
		super();
		this.date = date;
		this.time = time;
		this.resultType = resultType;
		this.validators = validators;
		
		this.validated = false;
	}
	
	public A getDBValue() {
		if(!validated) {
			throw new RuntimeException("Processo di validazione non completato, impossibile memorizzare");
		}
		
		return parse(); //Relativo al campo gestito
	}
	
	private A parse() {
		/*
		 * Init dei valori da setupparw nel Calendar
		 */
		int year = 0, month = 0, day = 0, hours = 0, minutes = 0, seconds = 0;
		// clear leaves every field unset, so missing parts take their defaults: with no date
		// widget a Gregorian calendar falls back to 1 January 1970, with no time widget to
		// midnight, and milliseconds are always zero.
		Calendar c = Calendar.getInstance();
		c.clear();
		
		if(date != null) {
			year = date.getYear();
			month = date.getMonth();
			day = date.getDay();
			// SWT DateTime months are zero-based like Calendar.MONTH, so the value passes
			// unchanged; March is 2 on both sides.
			c.set(year, month, day);
		} 
		
		if(time != null) {
			hours = time.getHours();
			minutes = time.getMinutes();
			seconds = time.getSeconds();
			c.set(Calendar.HOUR_OF_DAY, hours);
			c.set(Calendar.MINUTE, minutes);
			c.set(Calendar.SECOND, seconds);
		}
		
		// Each branch tests resultType.isAssignableFrom, so the first match wins for supertypes:
		// Object gets the Calendar itself, and Temporal gets a LocalDateTime.
		if(resultType.isAssignableFrom(Calendar.class)) {
			return resultType.cast(c);
		} else if(resultType.isAssignableFrom(LocalDateTime.class)) {
			// The conversion goes through the Instant in the system default zone, so the local
			// fields come back equal to those set in the widgets.
			return resultType.cast(c.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
		} else if(resultType.isAssignableFrom(LocalDate.class)) {
			return resultType.cast(c.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
		} else if(resultType.isAssignableFrom(LocalTime.class)) {
			return resultType.cast(c.toInstant().atZone(ZoneId.systemDefault()).toLocalTime());
		} else if(resultType.isAssignableFrom(OffsetDateTime.class)) {
			return resultType.cast(c.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime());
		} else if(resultType.isAssignableFrom(OffsetTime.class)) {
			return resultType.cast(OffsetTime.ofInstant(c.toInstant(), ZoneId.systemDefault()));
		} else if(resultType.isAssignableFrom(Date.class)) {
			return resultType.cast(c.getTime());
		} else {
			throw new RuntimeException("E' stato specificato un tipo di classe non supportato per la gestione della data");
		}
	}
	
	public String validate() {
		this.validated = false;
		
		// parse runs before any validator, so an unsupported resultType throws a RuntimeException
		// here instead of returning a message.
		A value = parse();
		for(IEditableValidator<A> validator : validators) {
			String result = validator.validate(value);
			if(result != null) {
				return result;
			}
		}
		
		this.validated = true;
		return null;
	}

	/**
	 * Riempi il campo
	 * @param source
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 */
	public void loadDBValue(A source) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		Calendar c = null;
		
		if(source != null) {
			c = toCalendar(source);
		} else {
			// A null source fills the widgets with the current date and time.
			c = Calendar.getInstance();
		}
		
		if(date != null) {
			date.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		
		if(time != null) {
			time.setHours(c.get(Calendar.HOUR_OF_DAY));
			time.setMinutes(c.get(Calendar.MINUTE));
			time.setSeconds(c.get(Calendar.SECOND));
		}
	}
	
	private Calendar toCalendar(A source) {
		// The runtime class of source is tested, so a GregorianCalendar matches the Calendar
		// branch.
		if(Calendar.class.isAssignableFrom(source.getClass())) {
			return (Calendar) source;
		} else if(LocalDateTime.class.isAssignableFrom(source.getClass())) {
			return GregorianCalendar.from(((LocalDateTime) source).atZone(ZoneId.systemDefault()));
		} else if(LocalDate.class.isAssignableFrom(source.getClass())) {
			return GregorianCalendar.from(((LocalDate) source).atStartOfDay(ZoneId.systemDefault()));
		} else if(LocalTime.class.isAssignableFrom(source.getClass())) {
			// LocalTime and OffsetTime sources are placed on today's date, so a date widget bound
			// alongside them shows today.
			return GregorianCalendar.from(((LocalTime) source).atDate(LocalDate.now()).atZone(ZoneId.systemDefault()));
		} else if(OffsetDateTime.class.isAssignableFrom(source.getClass())) {
			// The Calendar takes the source's own offset as its zone, so the widgets show the
			// source's local fields without converting them to the system zone.
			return GregorianCalendar.from(((OffsetDateTime) source).toZonedDateTime());
		} else if(OffsetTime.class.isAssignableFrom(source.getClass())) {
			return GregorianCalendar.from(((OffsetTime) source).atDate(LocalDate.now()).toZonedDateTime());
		} else {
			throw new RuntimeException("E' stato specificato un tipo di classe non supportato per la gestione della data");
		}
	}
	
	@Override
	public DateTime getValue() {
		// Returns the date widget when present, otherwise the time widget, and null if both are
		// absent.
		return date != null ? date : time;
	}

	@Override
	public void hookModifyListener(Listener listener) {
		// The listener is added to both widgets, so a change in either one fires it.
		if(date != null) {
			date.addListener(SWT.Selection, listener);
		}
		
		if(time != null) {
			time.addListener(SWT.Selection, listener);
		}
	}
	
	@Override
	protected void setEnabled(boolean b) {
		if(date != null) {
			date.setEnabled(b);
		}
		
		if(time != null) {
			time.setEnabled(b);
		}
	}
}
