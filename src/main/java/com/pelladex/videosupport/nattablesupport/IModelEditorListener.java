/*
 * Callbacks notified after an element is added, edited or deleted.
 */
package com.pelladex.videosupport.nattablesupport;

public interface IModelEditorListener<T> {

	public void added(T element);

	public void edited(T element);

	public void deleted(T element);

}
