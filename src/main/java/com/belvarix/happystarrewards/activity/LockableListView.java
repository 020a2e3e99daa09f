package com.belvarix.happystarrewards.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose scrolling can be switched off while item taps keep working.
 */
public class LockableListView extends ListView {
	private boolean scrollingEnabled = true;

	public LockableListView(Context context) {
		super(context);
	}

	public LockableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollingEnabled(boolean enabled) {
		// Takes effect with the next move event, even inside a gesture already under way.
		this.scrollingEnabled = enabled;
	}

	/**
	 * With scrolling off, moves are swallowed before the list or its rows see them; down and up
	 * still arrive, so a tap selects the row.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!scrollingEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true claims the move, so neither the list nor any row scrolls with it.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
