/*
 * Uploads the wheel screen's images into twelve OpenGL ES 1.0 texture slots and binds them by slot
 * for drawing. The constructor publishes itself as the static instance and generates the texture
 * names. It then fills the slots one by one through two loaders: one decodes a drawable resource,
 * the other uploads a vertically mirrored copy of a supplied bitmap. An out-of-memory failure in
 * either loader sets a static low-resolution flag, and once that flag is set the constructor skips
 * the optional slots 2, 4 and 8. The constructor ends by setting linear filtering, alpha blending
 * and replace-mode texturing on the GL context.
 */
package com.belvarix.happystarrewards.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLUtils;

import com.belvarix.happystarrewards.R;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager
{
	/**
	 * Set by the constructor and cleared by onDestroy, so getInstance returns null before
	 * construction and after teardown.
	 */
	private static TextureManager instance;
	/**
	 * Set only when an allocation fails and never cleared in this class; because it is static, it
	 * also holds for every later instance.
	 */
	private static boolean loResMode = false;
	/**
	 * Counts retries of the flipped-bitmap upload across all calls, and returns to zero only when
	 * the limit of five is reached.
	 */
	private static int retryCount = 0;
	
	public static TextureManager getInstance()
	{
		return instance;
	}
	
	public static void onDestroy()
	{
		instance = null;
	}
	
	public static boolean isLoResModeActive()
	{
		return loResMode;
	}
	/**
	 * textureIndex must be 0 to 11, the slots listed below; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void bindTexture(GL10 gl, int textureIndex)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D,textures[textureIndex]);
	}
	
	/**
	 * Supplies the resources that the resource loader decodes.
	 */
	Context ctx;
	
	// Wheel				 = 0
	// Background			 = 1
	// Wheel Glow/Segments	 = 2
	// Footer Background	 = 3
	// Arrows				 = 4
	// Wheel Shadow 2		 = 5
	// Wheel Overlay		 = 6
	// Wheel Over Shadow	 = 7
	// Wheel Under Shadow	 = 8
	// Dynamic Arrows Left   = 9
	// Dynamic Arrows Right  = 10
	// Spin Arrows Track     = 11
	
	int [] textures = new int[12];
	
	public TextureManager(Context context, GL10 gl, Bitmap wheelTexture, Boolean canSpin)
	{
		instance = this;
		ctx = context;

		
		// Allocate texture buffers
		gl.glGenTextures(12, textures, 0);

		// load all textures
		if (wheelTexture != null) loadTexture(gl, wheelTexture, 0, 1024, 1024);
		// These loads run whether or not low-resolution mode is on and come before the checks
		// below, so an out-of-memory failure in any of them also drops slots 4, 2 and 8; slot 0
		// holds no image when no wheel bitmap is passed.
		loadTexture(gl, R.drawable.woa_arrow_left, 9, 128, 128);
		loadTexture(gl, R.drawable.woa_arrow_right, 10, 128, 128);
		loadTexture(gl, R.drawable.woa_spin_track, 11, 256, 256);
		loadTexture(gl, R.drawable.info_bg_v2, 3, 256, 256);
		loadTexture(gl, R.drawable.wheel_shadow_optimized, 5, 512, 512);
		loadTexture(gl, R.drawable.wheel_overlay_texture3, 6, 512, 512);
		loadTexture(gl, R.drawable.wheel_overshadow, 7, 512, 512);
		loadTexture(gl, R.drawable.whitebg_vignette, 1, 1024, 1024);

		if (!isLoResModeActive())
		{
			// canSpin is a Boolean object unboxed here, so it must be non-null; it picks between
			// the two arrow images for slot 4.
			if (canSpin) loadTexture(gl, R.drawable.arrows2, 4, 256, 256);
			else loadTexture(gl, R.drawable.arrows3, 4, 256, 256);
		}
		
		
		
		if (!isLoResModeActive()) loadTexture(gl, R.drawable.spin_track3, 2, 256, 256);
		if (!isLoResModeActive()) loadTexture(gl, R.drawable.wheel_under_shadow, 8, 512, 512);
		
		// These filters apply to whichever texture the last loader call bound, replacing the
		// nearest-neighbour minification that loader set for it.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
	}

	Bitmap bitmap = null;
	Bitmap bitmapFlipped = null;
	
	// Load resource to texture
	private void loadTexture(GL10 gl, int rawResource, int location, int width, int height)
	{
		// Forces a collection and waits 200 ms before decoding, so every resource load adds at
		// least that delay to construction and blocks the calling thread.
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[location]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
		
		// On out-of-memory the slot gets no image and loResMode is set; bitmap is still null then,
		// because every earlier load resets it after use.
		try {
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), rawResource);
        } catch (OutOfMemoryError e) {
        	loResMode = true;
        }				
		if (bitmap != null)
		{
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);		
		}
        // Recycling right after the upload frees the decoded pixels, since texImage2D has already
        // copied them into the GL texture.
        if(bitmap != null)
        {
        	bitmap.recycle();
        	bitmap = null;
        	System.gc();
        }
	}


	// Load vertically flipped bitmap to texture
		private void loadTexture(GL10 gl, Bitmap bm, int location, int width, int height)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[location]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);		
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
			Matrix flip = new Matrix();
			// Scaling by (1, -1) mirrors the image vertically into a new bitmap; the caller's
			// bitmap is left unchanged.
			flip.postScale(1f, -1f);
			System.gc();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Bitmap b = null;
			try
			{
				// A recycled source is skipped without error, leaving the slot with no image.
				if (!bm.isRecycled())
				{
					b = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), flip, true);					
				}
				if (b != null)
				{
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
				}
			}
			catch (OutOfMemoryError e)
			{
				// Retries by recursing with the same arguments. After five retries, counted across
				// all calls, the count is reset and the activity is asked to close with a
				// low-memory message instead.
				loResMode = true;
				System.gc();
				try
				{
					Thread.sleep(200);					
					if (retryCount < 5)
					{
						retryCount++;
						
						// try again!
						loadTexture(gl, bm, location, width, height);						
					}
					else
					{
						retryCount = 0;
						
						WOAActivity.getInstance().finishWithError();						
					}
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
}
