package com.belvarix.happystarrewards.wheel;

import javax.microedition.khronos.opengles.GL10;

/**
 * The "swipe down here" track at the right edge (slot 11), beside the pointer; it slides off to
 * the right during a prize spin.
 */
public class SpinTrack extends TexturedQuad
{
	/**
	 * Centred at 3.4 and 1.8 wide, the track spans 2.5 to 4.3, inside the view's right edge at
	 * about 4.45.
	 */
	private static final float TRACK_X = 3.4f;
	/**
	 * Moved out by 3, its left edge sits at 5.5, off screen; the slide takes 30 frames at 0.1.
	 */
	private static final float OUT_OFFSET = 3.0f;
	private static final float SLIDE_STEP = 0.1f;

	private volatile float offsetTarget = 0f;
	private float offset = 0f;

	public void draw(GL10 gl)
	{
		offset = step(offset, offsetTarget, SLIDE_STEP);
		drawQuad(gl, 11, TRACK_X + offset, WHEEL_Y, 1.8f, 2 * WHEEL_RADIUS, 0, false);
	}

	public void trackOut()
	{
		offsetTarget = OUT_OFFSET;
	}

	public void trackIn()
	{
		offsetTarget = 0f;
	}
}
