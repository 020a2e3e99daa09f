package com.belvarix.happystarrewards.wheel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shared code of the wheel screen's GL drawables: a textured quad bound through a
 * TextureManager slot, and a zoom about the pointer that steps toward its target once a frame.
 * Every quad lies in the background's plane (z = 0.3, where about 8.9 by 13.4 units are seen);
 * depth testing is off while a quad draws, so the order in WheelView.onDrawFrame decides what
 * covers what.
 */
abstract class TexturedQuad
{
	// The wheel's hub and radius; the pointer is on the rim at 3 o'clock.
	static final float WHEEL_X = -2.6f;
	static final float WHEEL_Y = 0.6f;
	static final float WHEEL_RADIUS = 4.4f;
	/**
	 * The pointer sits at x = -2.6 + 4.4 = 1.8, at the hub's height.
	 */
	static final float POINTER_X = WHEEL_X + WHEEL_RADIUS;
	static final float POINTER_Y = WHEEL_Y;
	static final float PLANE_Z = 0.3f;

	/**
	 * From 1 to 1.3 at 0.01 a frame, a zoom takes 30 frames.
	 */
	private static final float ENLARGED = 1.3f;
	private static final float ZOOM_STEP = 0.01f;

	// A unit quad as a triangle strip: top left, top right, bottom left, bottom right.
	private FloatBuffer vertices = floatBuffer(new float[] { -1, 1, 0, 1, 1, 0, -1, -1, 0, 1, -1, 0 });
	private FloatBuffer normals = floatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
	// Resource bitmaps are uploaded top row first, so t = 0 is the top of the image.
	private FloatBuffer texCoords = floatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
	// The wheel bitmap is flipped before upload (and the background is drawn this way too).
	private FloatBuffer flippedTexCoords = floatBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });

	/**
	 * Targets are set from other threads, hence volatile. zoom itself is read and written only on
	 * the GL thread.
	 */
	private volatile float zoomTarget = 1f;
	private float zoom = 1f;

	void enlarge()
	{
		zoomTarget = ENLARGED;
	}

	void reduce()
	{
		zoomTarget = 1f;
	}

	/**
	 * Moves the zoom one step toward its target; called once per frame on the GL thread.
	 */
	void stepZoom()
	{
		zoom = step(zoom, zoomTarget, ZOOM_STEP);
	}

	/**
	 * Draws the texture in the given slot on a width by height quad centred at (x, y), turned
	 * counterclockwise by angle degrees, all scaled by the current zoom about the pointer.
	 */
	void drawQuad(GL10 gl, int slot, float x, float y, float width, float height, float angle, boolean flipped)
	{
		gl.glPushMatrix();
		// Translate to the pointer, scale, then translate back, so the pointer stays put while
		// everything else grows away from it. At zoom 1.3, the hub, 4.4 left of the pointer, is
		// drawn 5.72 left, at x = -3.92.
		gl.glTranslatef(POINTER_X, POINTER_Y, PLANE_Z);
		gl.glScalef(zoom, zoom, 1);
		gl.glTranslatef(x - POINTER_X, y - POINTER_Y, 0);
		gl.glRotatef(angle, 0, 0, 1);
		// The unit quad spans -1 to 1, so half the size gives the full size.
		gl.glScalef(width / 2, height / 2, 1);
		TextureManager.getInstance().bindTexture(gl, slot);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, flipped ? flippedTexCoords : texCoords);
		// Off only for this draw and back on after it, so a later quad always covers an earlier
		// one.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glPopMatrix();
	}

	/**
	 * The quad owns no GL objects (its textures belong to TextureManager), so nothing is freed.
	 */
	public void onDestroy()
	{
	}

	/**
	 * Moves value by amount toward target and snaps onto it when within amount, so it never
	 * overshoots: step(0.95, 1, 0.1) is 1.
	 */
	static float step(float value, float target, float amount)
	{
		if (Math.abs(target - value) <= amount) return target;
		return (value < target) ? value + amount : value - amount;
	}

	private static FloatBuffer floatBuffer(float[] array)
	{
		// Four bytes per float, in a direct buffer in native order, as GL's pointer calls need.
		ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(array);
		// Rewinds so GL reads from the first value.
		fb.position(0);
		return fb;
	}
}
