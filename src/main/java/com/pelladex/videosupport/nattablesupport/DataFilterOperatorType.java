/*
 * Lists the comparison operators a filter can use; each constant's toString returns its Italian
 * display label rather than the constant name.
 */
package com.pelladex.videosupport.nattablesupport;

public enum DataFilterOperatorType{
	NONE("Nessun filtro"),
	EQ("Uguale"),
	NE("Diverso"),
	GT("Maggiore"),
	GE("Maggiore o Uguale"),
	LT("Minore"),
	LE("Minore o uguale"),
	LIKE("Inizia con"),
	DEEP_LIKE("Contiene");

	private final String value;
	
	DataFilterOperatorType(String value) {
		this.value=value;
	}

	@Override
	public String toString() {
		return value;
	}
}
