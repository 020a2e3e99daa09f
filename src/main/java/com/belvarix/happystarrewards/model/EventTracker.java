/*
 * Posts an analytics event to the URL stored as a string resource on a background thread, and
 * ignores the reply. trackEvent maps the brand to a category, sends empty strings in place of null
 * action or label, and keeps the thread's looper running until HttpConnection reports either
 * outcome.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventTracker {
	private Context ctx;
	
	public EventTracker(Context context) {
		this.ctx = context;
	}
	
	public void trackEvent(final HappyStarApplication.Brand brand, final String eventAction, final String eventLabel) {
		Thread t = new Thread() {
			public void run() {
				// Lets the Handler below be created on this thread; the loop at the end blocks
				// until a reply case quits it.
				Looper.prepare();
				
				String url = ctx.getString(R.string.event_tracking_url);
				
				String strCategory;
				// The two named brands get their own category strings; NONE or a null brand falls
				// through to a shared category.
				if(brand == HappyStarApplication.Brand.CARLS) {
					strCategory = "Carl's Jr.";
				} else if(brand == HappyStarApplication.Brand.HARDEES) {
					strCategory = "Hardees";
				} else {
					strCategory = "Both";
				}

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("app_type", "mobile"));
				nameValuePairs.add(new BasicNameValuePair("category", strCategory));
				// Null values are sent as empty strings so both keys are always present.
				if(eventAction == null) {
					nameValuePairs.add(new BasicNameValuePair("event_action", ""));
				} else {
					nameValuePairs.add(new BasicNameValuePair("event_action", eventAction));
				}
				if(eventLabel == null) {
					nameValuePairs.add(new BasicNameValuePair("label",""));
				} else {
					nameValuePairs.add(new BasicNameValuePair("label",eventLabel));
				}

				Handler handler = new Handler() {
					public void handleMessage(Message message) {
						switch(message.what) {
						// The reply is not used; quitting the looper is what lets the thread end.
						case HttpConnection.DID_ERROR: // request failed
							// Get the exception from the Message
							Exception e = (Exception)message.obj;
							
							Looper.myLooper().quit();
							break;
						case HttpConnection.DID_SUCCEED: // request succeeded
							// Get the response from the Message
							String response = (String)message.obj;
							
							Looper.myLooper().quit();
							break;
						}
					}
				};

				HttpConnection connection = new HttpConnection(handler);
				connection.post(url.toString(), nameValuePairs);
				Looper.loop();
			}
		};
		t.start();	
	}
}
