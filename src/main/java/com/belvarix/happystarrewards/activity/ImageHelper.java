package com.belvarix.happystarrewards.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belvarix.happystarrewards.application.HappyStarApplication;

/**
 * Sizes drawables to a given width, keeping their proportions.
 */
public class ImageHelper {

	/**
	 * Sets d's bounds in place to the given width and the height in proportion. A drawable
	 * without an intrinsic size is made square.
	 */
	public static void scaleDrawable(Drawable d, int width) {
		int height = width;
		// Drawables with no intrinsic size, such as a plain color, report -1.
		if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// Float math, then rounded: width 100 for a 64x48 image gives height 75.
			height = Math.round((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		}
		d.setBounds(0, 0, width, height);
	}

	public static Drawable scaledDrawableFromBitmap(Bitmap bitmap, int width) {
		Drawable d = new BitmapDrawable(HappyStarApplication.getContext().getResources(), bitmap);
		scaleDrawable(d, width);
		return d;
	}
}
