/*
 * Decides which rows a table viewer shows by matching the text from a filter provider against the
 * formatted text of the filter columns. Elements that have leaves, as reported by the optional
 * pattern provider, are always kept and handed, with the same text test, to the provider's
 * filterLeafs. A row passes when the filter text is null or empty, or when any column's text
 * contains it regardless of case.
 */
package com.pelladex.videosupport.support;

import com.pelladex.videosupport.jfacesupport.IFilterTextProvider;
import com.pelladex.videosupport.jfacesupport.IFilterTreePatternProvider;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filtro applicato al viewer della tabella
 */
public class DftViewerFilter extends ViewerFilter{

	private final TableColumnModel[] filterColumns;
	private final IFilterTextProvider filterProvider;
	private final IFilterTreePatternProvider patternProvider;
	
	
	public DftViewerFilter(TableColumnModel[] filterColumns, IFilterTextProvider filterProvider,
			IFilterTreePatternProvider patternProvider) {
		super();
		this.filterColumns = filterColumns;
		this.filterProvider = filterProvider;
		this.patternProvider=patternProvider;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		String textFilter=filterProvider.getFilterText();
		if(patternProvider != null && patternProvider.hasLeafs(element)){
			// The filter text is read once per call and reused for every leaf.
			patternProvider.filterLeafs(element, e -> checkValue(e, textFilter));
			return true;
		}else{
			return checkValue(element,textFilter);
		}
	}
	
	private boolean checkValue(Object element,String textFilter){
		if(textFilter == null || textFilter.isEmpty()){
			return true;
		}
		for (TableColumnModel column : filterColumns) {
			String txt = column.getElementTextValue(element);
			if (txt != null) {
				 // Case-insensitive substring match, across line breaks too; quoting makes regex
				 // characters literal, so "a.b" matches only the text "a.b", not "axb".
				 if(txt.matches("(?is:.*" + Pattern.quote(textFilter) + ".*)" )){
					return true;
				 }
			}
		}
		return false;
	}

}
