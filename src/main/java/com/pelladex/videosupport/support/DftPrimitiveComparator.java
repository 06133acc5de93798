package com.pelladex.videosupport.support;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class DftPrimitiveComparator implements Comparator {
	
	@Override
	public int compare(Object o1, Object o2) {
		// Null sorts before any non-null value.
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		} else if (o1.getClass().equals(o2.getClass())) {
			if (o1 instanceof Integer) {
				int a1 = (Integer) o1;
				int a2 = (Integer) o2;
				return Integer.compare(a1, a2);
			} else if (o1 instanceof Short) {
				short a1 = (Short) o1;
				short a2 = (Short) o2;
				return Short.compare(a1, a2);
			} else if (o1 instanceof Byte) {
				byte a1 = (Byte) o1;
				byte a2 = (Byte) o2;
				return Byte.compare(a1, a2);
			} else if (o1 instanceof Long) {
				long a1 = (Long) o1;
				long a2 = (Long) o2;
				return Long.compare(a1, a2);
			} else if (o1 instanceof Float) {
				float a1 = (Float) o1;
				float a2 = (Float) o2;
				// Float.compare and Double.compare place NaN above all values and -0.0 below 0.0.
				return Float.compare(a1, a2);
			} else if (o1 instanceof Double) {
				double a1 = (Double) o1;
				double a2 = (Double) o2;
				return Double.compare(a1, a2);
			} else if (o1 instanceof Character) {
				char a1 = (Character) o1;
				char a2 = (Character) o2;
				return Character.compare(a1, a2);
			} else if (o1 instanceof Boolean) {
				boolean a1 = (Boolean) o1;
				boolean a2 = (Boolean) o2;
				return Boolean.compare(a1, a2);
			}
		}
		return 0;
	}

}
