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

public class TwitterFeedRequestor {
	private SMILRequestor requestor;
	Exception errorResult = null;

	//This section of code serves to help us delegate the result of the network request back to the
	//UI thread where it belongs.  Doing the network request in another thread, then handling the
	//result in a Handler whose Looper is executing on the UI thread, we now have a means to inform
	//some dispatching logic to execute on the UI thread.
	final Handler mHandler = new Handler();
	/**
	 * Clearing requestor after delivery means a second result for the same call would hit a null
	 * requestor.
	 */
	final Runnable mParsingResults = new Runnable() {
		public void run() {
			Hashtable<String,Object> result = new Hashtable<String,Object>();
			if(errorResult != null){
				result.put("error", errorResult);
			}
			else if(posts != null){
				result.put("success", posts);
			}
			
			requestor.processResult(result);
			requestor = null;
		}
	};
	
	private ArrayList<HappyStarLivePost> posts = new ArrayList<HappyStarLivePost>();
	
	public void getPosts(HappyStarApplication.Brand brand, SMILRequestor req)
	{
		requestor = req;
		
		StringBuilder url = new StringBuilder();
		// The brand only picks the timeline file. Anything that isn't HARDEES falls back to the
		// other feed.
		url.append("http://twitter.com/status/user_timeline/");
		if(brand == HappyStarApplication.Brand.HARDEES)
			url.append("hardees.json");
		else
			url.append("carlsjr.json");
		
		String strURL = url.toString();
		
		Thread t = new Thread(){
			public void run(){
				//This thread needs its own looper so a Handler can be created on it.
				Looper.prepare();
		
				//This handler runs on the worker thread.  It parses the response into the posts list
				//and then posts mParsingResults to mHandler so the result is delivered on the UI thread.
				Handler handler = new Handler()
				{
					// Response from HTTP server
					@Override 
					public void handleMessage(Message message) {
						switch (message.what) {
							case HttpConnection.DID_ERROR: { // request failed
								Exception e = (Exception) message.obj;
								errorResult = e;
								mHandler.post(mParsingResults);
								Looper.myLooper().quit();
								break;
							}
							case HttpConnection.DID_SUCCEED: { // request succeeded
								String  response = (String) message.obj;
								JSONArray jsonResult = null;
								try {
									jsonResult = new JSONArray(response);
								
									parseJSONintoHSLPost(jsonResult,posts);
								}
								catch(Exception e){
									errorResult = e;
								}
							
								mHandler.post(mParsingResults);
							
								Looper.myLooper().quit();
								break;
							}
						}
					}
				};

		        HttpConnection connection = new HttpConnection(handler);
		        connection.get(strURL);
		        
		        Looper.loop();
			}
		};
		t.start();
	}
	
	private void parseJSONintoHSLPost(JSONArray json, ArrayList<HappyStarLivePost> list){
		
		// This clears the field, not the list parameter, which is the same list in every call
		// here.
		posts.clear();
		
		for(int i=0;i<json.length(); i++){
			JSONObject jsonPost = json.optJSONObject(i);
			
			// Parsed with a pattern for the timeline "created_at" form, for example "Wed Aug 27
			// 13:08:45 +0000 2008". A null date would make getTimeString throw, which is reported
			// as an error.
			Date dateCreated = SMIL.parseServerTimestamp(jsonPost.optString("created_at", ""), "EEE' 'MMM' 'dd' 'HH:mm:ss' 'zzzz' 'yyyy");
			String timeAgo = getTimeString(dateCreated);
			// Only &lt; and &gt; are unescaped. Other entities stay as they are.
			String strMessage = jsonPost.optString("text", "").replace("&lt;", "<").replace("&gt;", ">");
			JSONObject user = jsonPost.optJSONObject("user");
			// A post without a "user" object throws here and fails the whole feed.
			String strAvatarUrl = user.optString("profile_image_url");
			String strId = jsonPost.optString("id", "");
			
			HappyStarLivePost post = new HappyStarLivePost();
			post.source = HappyStarLivePost.HappyStarLiveSource.TWITTER;
			post.timeCreated = dateCreated;
			post.timeAgo = timeAgo;
			post.postMessage = strMessage;
			post.avatarUrl = strAvatarUrl;
			post.id = strId;
			posts.add(post);
		}
		
	}
	
	
	
	/**
	 * Rounds down into a single unit: 59 min gives "59 minutes ago", 125 min gives "2 hours ago",
	 * 50 h gives "2 days ago". Anything up to 1 minute, including future times, gives "1 minute
	 * ago".
	 */
	private String getTimeString(Date created_at)
	{
		Date now = new Date();
		long diff = now.getTime() - created_at.getTime();
		String s = "";
		int num_of_minutes = (int)(diff/(60*1000));
		if(num_of_minutes < 60){ //less than 1 hour
			if(num_of_minutes <= 1)
				s = "1 minute ago";
			else
				s = num_of_minutes + " minutes ago";
		}
		else
		{
			int num_of_hours = num_of_minutes / 60;
			if(num_of_hours < 24){
				if(num_of_hours <= 1)
					s = "1 hour ago";
				else
					s = num_of_hours + " hours ago";
			}
			else{
				int num_of_days = num_of_hours / 24;
				if(num_of_days <= 1)
					s = "1 day ago";
				else
					s = num_of_days + " days ago";
			}
		}
		
		
		return s;
	}
}
