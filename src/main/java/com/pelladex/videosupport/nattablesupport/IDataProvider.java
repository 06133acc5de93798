package com.pelladex.videosupport.nattablesupport;

import java.util.List;

public interface IDataProvider<T> {

	/**
	 * Constant shared by implementations; no method in this interface takes or enforces it.
	 */
	public static final int DATA_BUFFER=64;
	
	/**
	 * Interfaccia implementata dai listener registrati per ascoltare l'arrivo dei dati
	 */
	@FunctionalInterface
	public static interface DataAccumulator<T>{
		/**
		 * Receives loaded rows of the provider's element type T.
		 */
		public void  accumulate(List<T> rows);
	}
	

	
	/***
	 * Permette di attraverso per caricare i dati applicando i filtri presenti nella lista e il numero di oggetti bufferzzati corretti
	 * @param listener
	 * @param reload
	 */
	public void loadData(DataAccumulator<T>  listener,boolean reload);
	
	
	
	/**
	 * Imposta i filtri di selezione
	 * @param filters
	 */
	public void setFilters(List<DataFilter> filters);

	
	void close();
	
	
}
