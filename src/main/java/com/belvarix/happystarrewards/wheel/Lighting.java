package com.belvarix.happystarrewards.wheel;

import javax.microedition.khronos.opengles.GL10;

/**
 * The wheel's shadows (slots 8 and 5, under it), its overlay and over-shadow (slots 6 and 7,
 * above it), the glow on the winning placard (slot 2) and the mask: a copy of the background
 * (slot 1) that covers the wheel until hideMask slides it off to the left.
 */
public class Lighting extends TexturedQuad
{
	/**
	 * At x = -10, the 10-wide mask spans -15 to -5, past the left edge of the roughly 8.9-wide
	 * view.
	 */
	private static final float MASK_GONE_X = -10f;
	/**
	 * From 0 to -10 at 0.25 a frame, the slide takes 40 frames.
	 */
	private static final float MASK_STEP = 0.25f;

	/**
	 * Set by WheelView on a win and cleared on the next spin; lights the placard at the pointer.
	 */
	public volatile boolean showPrizeOverlay = false;

	private volatile boolean maskHiding = false;
	private volatile float maskX = 0f;

	public void drawShadow(GL10 gl)
	{
		// Zoom is stepped here only, so drawShadow must run each frame for drawLighting to follow
		// the zoom too.
		stepZoom();
		float d = 2 * WHEEL_RADIUS;
		if (!TextureManager.isLoResModeActive())
		{
			drawQuad(gl, 8, WHEEL_X, WHEEL_Y - 0.1f, d * 1.12f, d * 1.12f, 0, false);
		}
		drawQuad(gl, 5, WHEEL_X + 0.15f, WHEEL_Y - 0.2f, d * 1.06f, d * 1.06f, 0, false);
	}

	public void drawLighting(GL10 gl)
	{
		float d = 2 * WHEEL_RADIUS;
		drawQuad(gl, 7, WHEEL_X, WHEEL_Y, d, d, 0, false);
		drawQuad(gl, 6, WHEEL_X, WHEEL_Y, d, d, 0, false);
		if (showPrizeOverlay && !TextureManager.isLoResModeActive())
		{
			drawQuad(gl, 2, WHEEL_X + 0.7f * WHEEL_RADIUS, WHEEL_Y, 0.6f * WHEEL_RADIUS, 0.25f * WHEEL_RADIUS, 0, false);
		}
		// Nothing moves maskX back, so once the mask is gone it stays gone.
		if (!hideMaskComplete())
		{
			if (maskHiding) maskX = step(maskX, MASK_GONE_X, MASK_STEP);
			// The same size and texture coordinates as WheelView's background quad.
			drawQuad(gl, 1, maskX, 0, 10.0f, 14.6f, 0, true);
		}
	}

	public void hideMask()
	{
		maskHiding = true;
	}

	/**
	 * True once the mask has slid fully off screen.
	 */
	public boolean hideMaskComplete()
	{
		// maskX starts at 0, so this is false until hideMask has been called and 40 frames have
		// passed.
		return maskX <= MASK_GONE_X;
	}

	public void enlargeLighting()
	{
		enlarge();
	}

	public void reduceLighting()
	{
		reduce();
	}
}
