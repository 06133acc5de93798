package com.pelladex.videosupport.support;

import java.util.Comparator;

/**
 * Comparatore di default per le colonne enumerative: ordina le costanti per il testo visualizzato.
 */
@SuppressWarnings("rawtypes")
public class DftEnumComparator implements Comparator {

	// Null sorts before any non-null value; the column shows toString, so the order follows it.
	private static final Comparator<Object> BY_TEXT = Comparator.nullsFirst(Comparator.comparing(Object::toString));

	@Override
	public int compare(Object o1, Object o2) {
		return BY_TEXT.compare(o1, o2);
	}

}
