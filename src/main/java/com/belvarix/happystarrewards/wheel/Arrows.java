package com.belvarix.happystarrewards.wheel;

import javax.microedition.khronos.opengles.GL10;

/**
 * The pointer at 3 o'clock on the wheel: the arrows image (slot 4, skipped in lo-res mode) with
 * the left arrow (slot 9) outside the rim and the right arrow (slot 10) at the hub end of the
 * placard under the pointer, both pointing at that placard.
 */
public class Arrows extends TexturedQuad
{
	/**
	 * canSpin is not kept: TextureManager already picks the slot 4 image by it.
	 */
	public Arrows(boolean canSpin)
	{
	}

	public void draw(GL10 gl)
	{
		// Only draw steps this object's zoom, so it must run every frame for the arrows to grow or
		// shrink.
		stepZoom();
		if (!TextureManager.isLoResModeActive())
		{
			drawQuad(gl, 4, POINTER_X, POINTER_Y, 2.0f, 2.0f, 0, false);
		}
		// At x = 1.8 + 0.45 = 2.25, just outside the rim.
		drawQuad(gl, 9, POINTER_X + 0.45f, POINTER_Y, 0.7f, 0.7f, 0, false);
		// At x = -2.6 + 0.3 * 4.4 = -1.28, the hub end of the placard.
		drawQuad(gl, 10, WHEEL_X + 0.3f * WHEEL_RADIUS, POINTER_Y, 0.7f, 0.7f, 0, false);
	}

	public void enlargeArrows()
	{
		enlarge();
	}

	public void reduceArrows()
	{
		reduce();
	}
}
