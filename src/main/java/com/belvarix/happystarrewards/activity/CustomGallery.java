package com.belvarix.happystarrewards.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A Gallery that can be told to lay out its newly selected page at once.
 */
public class CustomGallery extends Gallery {

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called right after setSelection: lays the pages out again around the selection and
	 * redraws.
	 */
	public void refreshSelectedLayout() {
		// Both calls only schedule work. The new layout and drawing follow on the next frame, not
		// before this returns.
		requestLayout();
		invalidate();
	}
}
