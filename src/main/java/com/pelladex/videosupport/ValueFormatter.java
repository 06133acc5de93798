/*
 * Converts values of type T to display text and back.
 */
package com.pelladex.videosupport;

public interface ValueFormatter<T> {
	String format(T value);

	T parse(String value);
}
