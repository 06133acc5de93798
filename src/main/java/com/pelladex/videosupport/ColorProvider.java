/*
 * Supplies SWT system colour ids for a cell's background and foreground, given the row element and
 * the getter method of its column. The constants repeat SWT's colour ids.
 */
package com.pelladex.videosupport;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;

//TODO ridefinire in un pacchetto a parte i colori, int contestuali a SWT, quindi spostare in un altro ambito.
public interface ColorProvider {

	int COLOR_WHITE            = SWT.COLOR_WHITE;
	int COLOR_RED              = SWT.COLOR_RED;
	int COLOR_DARK_RED         = SWT.COLOR_DARK_RED;
	int COLOR_GREEN            = SWT.COLOR_GREEN;
	int COLOR_DARK_GREEN       = SWT.COLOR_DARK_GREEN;
	int COLOR_YELLOW           = SWT.COLOR_YELLOW;
	int COLOR_DARK_YELLOW      = SWT.COLOR_DARK_YELLOW;
	int COLOR_BLUE             = SWT.COLOR_BLUE;
	int COLOR_DARK_BLUE        = SWT.COLOR_DARK_BLUE;
	int COLOR_MAGENTA          = SWT.COLOR_MAGENTA;
	int COLOR_DARK_MAGENTA     = SWT.COLOR_DARK_MAGENTA;
	int COLOR_CYAN             = SWT.COLOR_CYAN;
	int COLOR_DARK_CYAN        = SWT.COLOR_DARK_CYAN;
	int COLOR_BLACK            = SWT.COLOR_BLACK;
	int COLOR_GRAY             = SWT.COLOR_GRAY;
	int COLOR_DARK_GRAY        = SWT.COLOR_DARK_GRAY;  
	int COLOR_DEFAULT          = 0; 

	int getBackground(Object element, Method fromMethod);
	int getForeground(Object element, Method fromMethod);
	
	/**
	 * By default accepts every column; ATableBuilder asks this only of its builder-wide provider,
	 * for columns without an annotated one.
	 */
	default boolean isApplicable(Method method) {
		return true;
	}
	
	
}
