/*
 * Holds one selection criterion: a property name, a comparison operator and the value to compare
 * against, all kept in public fields and also exposed by getters.
 */
package com.pelladex.videosupport.nattablesupport;

/**
 * Fornisce la specifica del valore di riferimento per il database
 */
public class DataFilter {

	public String propery;
	public DataFilterOperatorType operator;
	public Object dbValue;


	public DataFilter(String propery, DataFilterOperatorType operator, Object dbValue) {
		super();
		this.propery = propery;
		this.operator = operator;
		this.dbValue = dbValue;
	}

	public String getPropery() {
		return propery;
	}

	public DataFilterOperatorType getOperator() {
		return operator;
	}

	public Object getDbValue() {
		return dbValue;
	}
	
}
