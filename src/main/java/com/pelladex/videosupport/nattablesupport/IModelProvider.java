package com.pelladex.videosupport.nattablesupport;

/**
 * Pairs row loading (IDataProvider) with editing (IModelEditorProvider) for one element type T.
 */
public interface IModelProvider<T> {

	/** False non viene visualizzato il panel bottoni
	 * @return
	 */
	public boolean isEditable();

	/**
	 * @return False NON viene visualizzato l'end gli item
	 */
	public boolean isListable();

	
	public String getEditDescription();


	public String getListDescription();


	public IDataProvider<T> getDataProvider();


	public IModelEditorProvider<T> getEditorProvider();

}
