package com.pelladex.videosupport.support;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor di cella su testo multi-riga: Invio va a capo, il valore viene applicato alla perdita del
 * focus come fa TextCellEditor per SWT.MULTI.
 */
public class MultilineTextCellEditor extends TextCellEditor {

	public MultilineTextCellEditor(Composite parent) {
		super(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
	}

}
