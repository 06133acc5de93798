/*
 * Outcomes that an editor's save step returns.
 */
package com.pelladex.videosupport.editingsupport;

public enum SaveAction {
	
	YES,NO,CANCEL
}
