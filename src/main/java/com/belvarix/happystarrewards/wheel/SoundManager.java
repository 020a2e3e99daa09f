package com.belvarix.happystarrewards.wheel;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.belvarix.happystarrewards.R;

/**
 * The wheel's sound effects. playBeep is called from the spin thread as often as every frame,
 * so both sounds are loaded once into a SoundPool, whose play does not block.
 */
public class SoundManager
{
	private SoundPool soundPool;
	private int beepId;
	private int winnerId;

	public SoundManager(Context ctx)
	{
		// At most four sounds play at once.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		beepId = soundPool.load(ctx, R.raw.beep, 1);
		winnerId = soundPool.load(ctx, R.raw.winner, 1);
	}

	public synchronized void playBeep()
	{
		// Loading is asynchronous, so a beep asked for before its sample has loaded may be silent.
		if (soundPool != null) soundPool.play(beepId, 1f, 1f, 1, 0, 1f);
	}

	public synchronized void playWinner()
	{
		if (soundPool != null) soundPool.play(winnerId, 1f, 1f, 1, 0, 1f);
	}

	/**
	 * Synchronized with the play methods, so a release never comes in the middle of a play; after
	 * it, both play methods do nothing.
	 */
	public synchronized void onDestroy()
	{
		soundPool.release();
		soundPool = null;
	}
}
