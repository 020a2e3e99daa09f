/*
 * Downloads the brand's video list from a URL kept in string resources, parses its "videos" array
 * into YouTubeVideo objects and hands the list to an SMILRequestor. The HTTP call runs on a worker
 * thread with its own Looper, because HttpConnection answers through a Handler. mHandler, created
 * in getVideos, posts mParsingResults back to the calling thread. The reply is a Hashtable with an
 * "error" or a "success" key.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the brand's videos as an ArrayList of YouTubeVideo, on the thread that called getVideos.
 */
public class YouTubeRequestor {

	private SMILRequestor requestor;
	Exception errorResult = null;
	/**
	 * The same list object is reused: each parse clears it, and it is handed to the requestor as
	 * is.
	 */
	private ArrayList<YouTubeVideo> videos = new ArrayList<YouTubeVideo>();
	Handler mHandler;

	public YouTubeRequestor() {
		
	}
	
	public void getVideos(HappyStarApplication.Brand brand, SMILRequestor req) {
		this.requestor = req;
		// Created here, so the result is delivered on the calling thread.
		mHandler = new Handler();
		
		Context ctx = HappyStarApplication.getContext();
		final String strURL;
		// HARDEES uses its own URL resource; any other brand uses the Carl's one.
		if (brand == HappyStarApplication.Brand.HARDEES) {
			strURL = ctx.getString(R.string.hardees_youtube_url);
		} else {
			strURL = ctx.getString(R.string.carls_youtube_url);
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				// Needed so the Handler below can be created on this worker thread.
				Looper.prepare();

				Handler handler = new Handler() {
					public void handleMessage(Message message) {

						String response;

						switch (message.what) {
						case HttpConnection.DID_ERROR: // request error
							Exception e = (Exception) message.obj;
							errorResult = e;
							mHandler.post(mParsingResults);
							Looper.myLooper().quit();
							break;

						case HttpConnection.DID_SUCCEED: // request success
							response = (String) message.obj;
							try {
								JSONObject result = new JSONObject(response);
								parseJSONintoVideos(result.getJSONArray("videos"));

							} catch (Exception e1) {
								// A response without a "videos" array, or one that is not valid
								// JSON, is recorded here; the result is still posted below.
								errorResult = e1;
							}
							mHandler.post(mParsingResults);
							// Ends Looper.loop() so the worker thread can finish.
							Looper.myLooper().quit();
							break;
						}
					}
				};
				new HttpConnection(handler).get(strURL);
				// Start the message loop.
				Looper.loop();
			}
		};
		t.start();
	}

	final Runnable mParsingResults = new Runnable() {

		public void run() {

			Hashtable<String, Object> result = new Hashtable<String, Object>();
			if (errorResult != null) {
				result.put("error", errorResult);
			} else if(videos != null){
				result.put("success", videos);
			}
			
			// The requestor is called once, then dropped.
			requestor.processResult(result);
			requestor = null;
		}
	};

	/**
	 * Missing fields become empty strings, but an entry that is not an object throws
	 * JSONException. For example, {"id":"v2","title":"Behind the Grill"} gives empty thumbnail and
	 * video URLs.
	 */
	private void parseJSONintoVideos(JSONArray json) throws JSONException {
		// Cleared so that a second request does not append to the videos of the first.
		videos.clear();
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonVideo = json.getJSONObject(i);
			
			YouTubeVideo video = new YouTubeVideo();
			video.id = jsonVideo.optString("id","");
			video.title = jsonVideo.optString("title","");
			video.thumbnailUrl = jsonVideo.optString("thumbnail_url","");
			video.httpVideoUrl = jsonVideo.optString("video_url","");
			
			videos.add(video);
		}	
	}
}
