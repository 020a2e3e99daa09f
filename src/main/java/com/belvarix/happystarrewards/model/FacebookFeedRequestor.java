/*
 * Fetches a brand page's posts from the Facebook Graph API and turns each into a HappyStarLivePost
 * with a relative "time ago" label. The request runs on a worker thread with its own Looper. Its
 * Handler either parses the "data" array into the shared posts list or records errorResult, then
 * posts mParsingResults to mHandler so the caller's processResult runs on the thread that built
 * this object. Each post takes the avatar URL that SMIL's facebookAvatarUrl holds at the moment
 * the response is parsed.
 */
package com.belvarix.happystarrewards.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns a list of HappyStarLivePost objects
 */
public class FacebookFeedRequestor {

	private SMILRequestor requestor;
	Exception errorResult = null;
	/**
	 * Reused across calls. parseJSONintoHSLPost clears it first, so each result holds only the
	 * latest response's posts, and the caller receives this same list object.
	 */
	private ArrayList<HappyStarLivePost> posts = new ArrayList<HappyStarLivePost>();
	final Handler mHandler = new Handler();

	public FacebookFeedRequestor() {
		
	}
	
	public void getPosts(HappyStarApplication.Brand brand, SMILRequestor req) {
		this.requestor = req;
		
		StringBuilder url = new StringBuilder();
		url.append("http://graph.facebook.com/");
		if (brand == HappyStarApplication.Brand.HARDEES) {
			url.append("hardees");
		} else {
			url.append("carlsjr");
		}
		// The fields parameter limits which post fields the Graph API returns; the parser reads
		// only id, message, picture and created_time.
		url.append("/posts?fields=id,type,from,message,picture,source,link,created_time,likes,icon");
		
		final String strURL = url.toString();

		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				Handler handler = new Handler() {
					public void handleMessage(Message message) {

						JSONArray jsonResult;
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
								// optJSONArray returns null when "data" is absent, and the parser
								// then throws; the catch below turns that into an "error" result.
								jsonResult = result.optJSONArray("data");
								parseJSONintoHSLPost(jsonResult,posts);

							} catch (Exception e1) {
								errorResult = e1;
							}
							mHandler.post(mParsingResults);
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
			// An error takes priority over data, so a failed parse still sends "error" even if
			// some posts were added before the failure.
			if (errorResult != null) {
				result.put("error", errorResult);
			} else if(posts != null){
				result.put("success", posts);
			}
			
			requestor.processResult(result);
			requestor = null;
		}
	};

	/**
	 * Writes to the posts field rather than to the list parameter; the only call passes that same
	 * list, so both refer to one object.
	 */
	private void parseJSONintoHSLPost(JSONArray json, ArrayList<HappyStarLivePost> list) {
		posts.clear();
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonPost = json.optJSONObject(i);
			
			//get relative time text
			Date dateCreated = SMIL.parseServerTimestamp(jsonPost.optString("created_time",""), "yyyy-MM-dd'T'HH:mm:sszzzz");
			// The same Date fills both timeCreated, which HappyStarLivePost.compareTo uses for
			// ordering, and the relative label.
			String timeAgo = getTimeString(dateCreated);
			String strMessage = jsonPost.optString("message","");
			String strAvatarUrl = SMIL.getInstance().facebookAvatarUrl;
			String strPicture = jsonPost.optString("picture","");
			String strId = jsonPost.optString("id","");
			
			HappyStarLivePost post =  new HappyStarLivePost();

			post.source = HappyStarLivePost.HappyStarLiveSource.FACEBOOK;
			post.timeCreated = dateCreated;
			post.timeAgo = timeAgo;
			post.postMessage = strMessage;
			post.avatarUrl = strAvatarUrl;
			post.postImageUrl = strPicture;
			post.id = strId;
			
			posts.add(post);
		}	
	}
	
	
	/**
	 * The whole minutes elapsed choose the unit. Under 60 minutes gives minutes, under 24 hours
	 * gives hours, and anything longer gives days, each rounded down. For example, 150 minutes is
	 * not under 60, so hours = 2 and the result is "2 hours ago".
	 */
	private String getTimeString(Date created_at) {
		
		Date now = new Date();
		
		long diff = now.getTime() - created_at.getTime();
		// Integer division truncates, so 119 seconds counts as 1 minute. Both 0 and 1 minute fall
		// into the "1 minute ago" branch.
		int num_of_minutes = (int) (diff / 60000);
		String s = "";
		if (num_of_minutes < 60) {  
			if (num_of_minutes <= 1) {
				s = "1 minute ago";
			} else {
				s = num_of_minutes + " minutes ago";
			}
		} else {  
			int num_of_hours = num_of_minutes / 60; 
			if (num_of_hours < 24) {
				if (num_of_hours <= 1) {
					s = "1 hour ago";
				} else {
					s= num_of_hours + " hours ago";
				}
			} else {
				// For example, 50 hours gives days = 2 and "2 days ago"; anything from 24 to 47
				// hours gives "1 day ago".
				int num_of_days = num_of_hours / 24;
				if (num_of_days <= 1) {
					s = "1 day ago"; 
				} else {
					s = num_of_days + " days ago";	
				}
			}
		}
		
		return s;
	}
}
