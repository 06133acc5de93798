/*
 * Contract for one editable form field: validate returns an error message or null, and in the
 * subclasses shown getDBValue throws unless the last validate passed.
 */
package com.pelladex.videosupport.editingsupport;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

public abstract class EditableElement<A> {
	public abstract String validate();

	public abstract Control getValue();
	
	public abstract void hookModifyListener(final Listener l);

	protected abstract void setEnabled(boolean b);
	
	public abstract A getDBValue();
}
