/*
 * Turns a NatTable slider scroller into a near-end notifier. Both programmatic setSelection calls
 * and user drags of the slider feed fireScrollEvent, which tells registered listeners once the
 * visible end passes 80% of the range. The shared mark prvSelectionFired makes notifications
 * strictly increasing until reset clears it.
 */
package com.pelladex.videosupport.nattable;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.viewport.SliderScroller;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Slider;

public class ReactiveSliderScroller extends SliderScroller {
	private final List<ScrollListener> listeners = new ArrayList<>();

	/**
	 * Highest selection already reported; -1 lets the first qualifying selection, even 0, through.
	 */
	private int prvSelectionFired = -1;

	interface ScrollListener extends EventListener {
		public void scroll(ScrollEvent se);
	}

	class ScrollEvent
	{
	    private final int selection;

	    ScrollEvent(int selection)
	    {
	        this.selection = selection;
	    }

	    public int getSelection()
	    {
	        return selection;
	    }
	}
	
	@Override
	public void setSelection(int value) {
		super.setSelection(value);
		fireScrollEvent(value);
	}
	
	@Override
	public void setMaximum(int value) {
		super.setMaximum(value);
	}

	/**
	 * Forgets the selections already reported, as when the rows are loaded again from the start.
	 */
	public synchronized void reset() {
		this.prvSelectionFired = -1;
	}

	public synchronized void addScrollListener(ScrollListener sl) {
		this.listeners.add(sl);
	}

	public synchronized void removeScrollListener(ScrollListener sl) {
		this.listeners.remove(sl);
	}

	// Notifies listeners once per new selection when the visible end passes 80% of the range
	protected synchronized void fireScrollEvent(int selection) {
		// Scrolling back up or returning to a reported position never fires again until reset.
		if (selection <= this.prvSelectionFired) {
			return;
		}
		else if (((float) (selection + super.getThumb())) / 
				super.getMaximum() > 0.8) {
			// Fires only when the far edge is past 80%: with maximum 100 and thumb 20, selection
			// 61 fires (81/100) but 60 does not, since exactly 0.8 fails the check.
			this.prvSelectionFired = selection;
			final ScrollEvent se = new ScrollEvent(selection);
			// Listeners run on the calling thread while this scroller's lock is held.
			this.listeners.forEach(l -> l.scroll(se));
		}
	}

	public ReactiveSliderScroller(Slider slider) {
		super(slider);
		
		bindEvents(slider);
		
	}
	
	private void bindEvents(Slider slider) {
		slider.addSelectionListener(new SelectionAdapter() {
			private int prvSelection = -1;
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Drops selection events that leave the position unchanged; this per-listener
				// memory is separate from prvSelectionFired and is not cleared by reset.
				if (slider.getSelection() != prvSelection) {
					prvSelection = slider.getSelection();
					fireScrollEvent(this.prvSelection);
	            }
			}
		});
	}
}
