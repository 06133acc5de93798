package com.pelladex.videosupport.jfacesupport;

/**
 *
 * object filter interface.
 *
 */
public interface IFilter {
	/**
	 * The meaning of the result is defined by each implementation.
	 */
	boolean filter(Object toTest);
}
