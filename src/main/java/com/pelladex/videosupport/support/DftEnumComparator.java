package com.pelladex.videosupport.support;

import java.util.Comparator;

/**
 * Comparatore di default per le colonne enumerative: ordina le costanti per il testo visualizzato.
 */
@SuppressWarnings("rawtypes")
public class DftEnumComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		// Null sorts before any non-null value.
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// The column shows toString, so the order follows the shown text.
		return o1.toString().compareTo(o2.toString());
	}

}
