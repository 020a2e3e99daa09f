/*
 * Builds the page-change animations. The four slides share slide(): they move by whole parent
 * widths over 300 ms with an accelerating interpolator. The two fades change alpha between 0 and 1
 * over 300 ms with the default interpolation.
 */
package com.belvarix.happystarrewards.activity;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Page-change animations. Each call returns a new instance, so one view's animation never
 * disturbs another's.
 */
public class ViewAnimations {
	/**
	 * Durations in milliseconds.
	 */
	private static final long SLIDE_DURATION = 300;
	private static final long FADE_DURATION = 300;

	public static Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, 1.0f);
	}

	public static Animation fadeInAnimation() {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(FADE_DURATION);
		return animation;
	}

	public static Animation fadeOutAnimation() {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(FADE_DURATION);
		return animation;
	}

	/**
	 * A horizontal move between two positions given in widths of the parent.
	 */
	private static Animation slide(float fromX, float toX) {
		// X is a fraction of the parent's width and Y stays 0. For example, inFromRightAnimation
		// passes 1.0 and 0.0, so the view starts one full width to the right and ends in place.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(SLIDE_DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
