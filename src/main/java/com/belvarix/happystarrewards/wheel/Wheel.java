package com.belvarix.happystarrewards.wheel;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * The prize wheel: the server's wheel image (texture slot 0) on a disc turned clockwise by
 * mAngleY degrees. In the image, placard p is centred p * 12 degrees counterclockwise from
 * 3 o'clock, so it is under the pointer (3 o'clock on screen) when mAngleY is p * 12 mod 360.
 */
public class Wheel extends TexturedQuad
{
	/**
	 * The wheel's turn in degrees, unbounded; WheelView reads and changes it.
	 */
	volatile float mAngleY = 0f;

	public Wheel(Context ctx)
	{
	}

	public void draw(GL10 gl)
	{
		stepZoom();
		// glRotatef turns counterclockwise for a positive angle, so -mAngleY turns the wheel
		// clockwise. mAngleY = 36 puts placard 3 under the pointer.
		drawQuad(gl, 0, WHEEL_X, WHEEL_Y, 2 * WHEEL_RADIUS, 2 * WHEEL_RADIUS, -mAngleY, true);
	}

	public void enlargeWheel()
	{
		enlarge();
	}

	public void reduceWheel()
	{
		reduce();
	}
}
