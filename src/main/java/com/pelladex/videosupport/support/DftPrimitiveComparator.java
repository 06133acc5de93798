/*
 * Orders two boxed primitive values of the same wrapper class by their numeric, character or
 * boolean order, putting null before any value.
 */
package com.pelladex.videosupport.support;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class DftPrimitiveComparator implements Comparator {
	
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		} else if (o1.getClass().equals(o2.getClass())) {
			if (o1 instanceof Integer) {
				return Integer.compare((Integer) o1, (Integer) o2);
			} else if (o1 instanceof Short) {
				return Short.compare((Short) o1, (Short) o2);
			} else if (o1 instanceof Byte) {
				return Byte.compare((Byte) o1, (Byte) o2);
			} else if (o1 instanceof Long) {
				return Long.compare((Long) o1, (Long) o2);
			} else if (o1 instanceof Float) {
				return Float.compare((Float) o1, (Float) o2);
			} else if (o1 instanceof Double) {
				return Double.compare((Double) o1, (Double) o2);
			} else if (o1 instanceof Character) {
				return Character.compare((Character) o1, (Character) o2);
			} else if (o1 instanceof Boolean) {
				return Boolean.compare((Boolean) o1, (Boolean) o2);
			}
		}
		// Values of different classes, or of any class not listed such as String, fall through to
		// here and compare as equal; for example Integer 1 and Long 2 give 0.
		return 0;
	}

}
