package com.belvarix.happystarrewards.wheel;

import javax.microedition.khronos.opengles.GL10;

/**
 * The footer behind the marquee text (slot 3), across the bottom eighth of the screen; it slides
 * down out of sight during a prize spin.
 */
public class Marquee extends TexturedQuad
{
	/**
	 * Centred at -5.85 and 1.7 high, the footer spans -6.7 to -5.0, the bottom of the roughly
	 * 13.4-high view.
	 */
	private static final float FOOTER_Y = -5.85f;
	private static final float OUT_OFFSET = -2.0f;
	private static final float SLIDE_STEP = 0.07f;

	private volatile float offsetTarget = 0f;
	private float offset = 0f;

	public void draw(GL10 gl)
	{
		// Going out by 2 at 0.07 a frame takes 29 frames; the last step snaps onto the target.
		// There is no stepZoom, so the footer never zooms.
		offset = step(offset, offsetTarget, SLIDE_STEP);
		drawQuad(gl, 3, 0, FOOTER_Y + offset, 10.0f, 1.7f, 0, false);
	}

	public void marqueeOut()
	{
		offsetTarget = OUT_OFFSET;
	}

	public void marqueeIn()
	{
		offsetTarget = 0f;
	}
}
