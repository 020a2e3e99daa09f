package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;

/*
 * Plays the raw video resource passed in the "resource" extra,
 * or the intro movie when none is given.
 */
public class MovieActivity extends Activity{
	
	VideoView videoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		// This flag is cleared as the movie screen opens.
		HappyStarApplication.getInstance().appShouldFinish = false;
		
		
		int res = 0;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			res = extras.getInt("resource");
		
		if (res == 0)
			res = R.raw.intro;
		
		// The resource id is appended to the package's android.resource URI, so it must be a raw
		// resource of this package; 0 was already replaced by the intro movie.
		Uri video = Uri.parse("android.resource://com.belvarix.happystarrewards/" + res);
		
		videoView = (VideoView) findViewById(R.id.video_view);
		
		// Completion reports RESULT_OK to the caller and closes the screen.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so no error dialog appears and the
				// completion listener does not fire; the screen closes with no result.
				finish();
				return true;
			}
		});
		
		videoView.setVideoURI(video);

		videoView.requestFocus();
		videoView.start();
	}
}
