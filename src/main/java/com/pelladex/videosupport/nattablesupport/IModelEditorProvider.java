/*
 * Starts add, edit and remove actions on elements and keeps listeners that its fire methods notify
 * of each resulting change.
 */
package com.pelladex.videosupport.nattablesupport;

public interface IModelEditorProvider<T> {

	public void add();

	public void edit(T obj);

	public void remove(T obj);

	public void addModelEditorListener(IModelEditorListener<T> listener);
	public void removeModelEditorListener(IModelEditorListener<T> listener);
	
	public void fireAdded(T obj);

	public void fireEdited(T obj);

	public void fireDeleted(T obj);

}
