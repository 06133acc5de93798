/*
 * Keeps listeners and dispatches events, leaving add, edit and remove to subclasses; each fire
 * method calls the matching callback on every listener in registration order.
 */
package com.pelladex.videosupport.nattablesupport;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelEditorProviderAdapter<T> implements IModelEditorProvider<T> {


	/**
	 * A listener added twice is notified twice; remove drops only one entry.
	 */
	public List<IModelEditorListener<T>> listeners = new ArrayList<IModelEditorListener<T>>();

	@Override
	public void addModelEditorListener(IModelEditorListener<T> modelListener) {
		listeners.add(modelListener);
	}

	@Override
	public void removeModelEditorListener(IModelEditorListener<T> modelListener) {
		listeners.remove(modelListener);
	}

	@Override
	public void fireAdded(T element) {
		listeners.forEach(l -> l.added(element));
	}

	@Override
	public void fireEdited(T element) {
		listeners.forEach(l -> l.edited(element));
	}

	@Override
	public void fireDeleted(T element) {
		listeners.forEach(l -> l.deleted(element));
	}



}
