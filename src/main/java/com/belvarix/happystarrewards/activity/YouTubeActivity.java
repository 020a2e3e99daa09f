/*
 * Plays a video stream in a VideoView with standard playback controls. The URL string arrives in
 * the launching Intent's extras under the "rtspURL" key, and playback is requested as soon as the
 * activity is created.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;

public class YouTubeActivity extends Activity {

    private VideoView videoView;
    private MediaController mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        HappyStarApplication.getInstance().appShouldFinish = false;
        
        setContentView(R.layout.extras_youtube_video);
        
    	// The launching Intent must carry extras with a String stored under "rtspURL". Without
    	// extras, urlData is null and the get call below fails.
    	Bundle urlData = getIntent().getExtras();
    	       
        videoView = (VideoView) findViewById(R.id.youtube_video);
        
        mController = new MediaController(this);
        
        // Anchoring places the controls over the video view when they appear.
        mController.setAnchorView(videoView);
        videoView.setMediaController(mController);

        videoView.setVideoURI(Uri.parse((String) urlData.get("rtspURL")));

        // Requested right after setting the URI; VideoView begins playing once the stream is
        // prepared.
        videoView.start();

    }
}
