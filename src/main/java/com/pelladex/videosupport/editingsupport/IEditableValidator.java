package com.pelladex.videosupport.editingsupport;

/**
 * validate returns null when valid, otherwise an error message.
 */
public interface IEditableValidator<V> {
	
	/**
	 * @param value proposed value
	 * @return null if the value is valid, an error message otherwise
	 */
	public String validate(V value);
}
