/*
 * Wraps an SWT Text as a right-aligned numeric field whose content is parsed and formatted by one
 * DecimalFormat built from the integer and fraction digit limits. A verify listener filters
 * keystrokes, a traverse listener reformats the text on Return or Tab, and getValue and setValue
 * convert between text and BigDecimal through the same formatter.
 */
package com.pelladex.videosupport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class NumericText {

	private final Text innerText;
	private final DecimalFormat formatter;

	public NumericText(Composite parent, int style, int integer, int fraction) {
		innerText = new Text(parent, style | SWT.RIGHT);
		formatter = new DecimalFormat();
		formatter.setMaximumIntegerDigits(integer);
		formatter.setMaximumFractionDigits(fraction);
		// Minimum equals maximum, so formatted values show exactly that many decimals: with
		// fraction 2, 1234.567 becomes 1,234.57 in a locale with comma grouping, rounded HALF_UP.
		formatter.setMinimumFractionDigits(fraction);
		formatter.setGroupingUsed(true);
		formatter.setParseBigDecimal(true);
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		innerText.addTraverseListener(t -> {
			if (innerText.getText().isEmpty())
				return;
			if (t.detail == SWT.TRAVERSE_RETURN | t.detail == SWT.TRAVERSE_TAB_PREVIOUS| t.detail == SWT.TRAVERSE_TAB_NEXT) {				
				ParsePosition pp = new ParsePosition(0);
				BigDecimal v = (BigDecimal) formatter.parse(innerText.getText().trim(), pp);                  
				if (v != null)
					innerText.setText(formatter.format(v));
			}
		});
		innerText.addVerifyListener(e -> {
			// Digits, sign and separator characters and control keys such as Backspace pass; any
			// other character cancels the edit.
			if (e.character != '.' && e.character != ',' && e.character != '+' && e.character != '-'
					&& !Character.isDigit(e.character) && !Character.isISOControl(e.character)) {
				// Accetto solo numeri, simboli o di gestione controlli
				e.doit = false;
				return;
			}
			String t = innerText.getText() + e.text;
			if(!t.isEmpty())
			{
				ParsePosition pp = new ParsePosition(0);
				Number n = formatter.parse(t, pp);
				if (pp.getErrorIndex() > 0)
				{
					if (n != null)
						innerText.setText(formatter.format(n));
				}
			}
		});
	}
	
	public BigDecimal getValue() {
		if(innerText.getText().trim().isEmpty())
			return BigDecimal.ZERO;
		// The result is a BigDecimal because of setParseBigDecimal; text that does not parse from
		// its start yields null.
		return (BigDecimal) formatter.parse(innerText.getText().trim(), new ParsePosition(0));
	}
	
	public void setLayoutData(GridData gd) {
		innerText.setLayoutData(gd);
	}
	
	public void setValue(BigDecimal value) {
		if (value != null)
			innerText.setText(formatter.format(value));
	}
	
	public void addListener(int eventType, Listener listener) {
		innerText.addListener(eventType, listener);
	}

	public Text getInnerText() {
		return innerText;
	}

	public boolean setFocus() {
		return innerText.setFocus();
	}

	public void setVisible(boolean b) {
		innerText.setVisible(b);
	}

	public void setEnabled(boolean b) {
		innerText.setEnabled(b);		
	}

	public void setToolTipText(String string) {
		innerText.setToolTipText(string);
	}

	public void setValue(int value) {
		setValue(new BigDecimal(Integer.toString(value)));
		
	}

	public void setValue(float value) {
		// Float.toString gives the shortest decimal form, so 0.1f is set as 0.1 rather than its
		// exact binary expansion.
		setValue(new BigDecimal(Float.toString(value)));
		
	}
	
}
