package com.pelladex.videosupport.jfacesupport;

import java.lang.reflect.Method;

/**
 * Interface to call when model or children must be modified.
 * 
 *
 */
@FunctionalInterface
public interface IModelModifyListener {

	/**
	 * Inform that model has changed.
	 * 
	 * @param model the current model
	 */
	void modelUpdate(Object model);

	/**
	 * retrieve fresh instance of the model. This will be passed to
	 * {@link #modelUpdate(Object)}.
	 * 
	 * @param model the old model instance.
	 * @return the new model instance.
	 */
	public default Object modelRefresh(Object model) {
		// The default returns the same instance, so edits are written into the element the viewer
		// holds.
		return model;
	}

	/**
	 * Return true if property field in model can be edited. Default always return
	 * true.
	 * 
	 * @param model  the model whose field is to edit
	 * @param getter the property to edit.
	 * @return true if model.getter is editable.
	 */
	public default boolean isEditable(Object model, Method getter) {
		// DftEditingSupport.canEdit asks this for each element, passing the column's getter.
		return true;
	}
}
