/*
 * Fetches a brand's page object from the Facebook Graph API on a worker thread and returns its
 * "picture" value to a SMILRequestor. The worker runs its own Looper so that HttpConnection can
 * reply through a Handler. That reply sets strAvatarUrl or errorResult, then posts mParsingResults
 * to mHandler, which delivers a Hashtable on the thread that created this object.
 */
package com.belvarix.happystarrewards.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Returns a String containing the url for the Facebook avatar
 *
 */
public class FacebookAvatarRequestor {

	private SMILRequestor requestor;
	Exception errorResult = null;
	/**
	 * Starts as "", and optString with a "" default keeps it non-null, so a response without
	 * "picture" still counts as success and carries an empty string.
	 */
	private String strAvatarUrl = "";
	/**
	 * Bound to the constructing thread's Looper, so processResult runs there and not on the worker
	 * thread.
	 */
	final Handler mHandler = new Handler();

	public FacebookAvatarRequestor() {
		
	}
	
	public void getAvatarUrl(HappyStarApplication.Brand brand, SMILRequestor req) {
		this.requestor = req;
		
		StringBuilder url = new StringBuilder();
		url.append("http://graph.facebook.com/");
		// Only Brand.HARDEES selects its own page name; every other brand value, null included,
		// takes the else branch.
		if (brand == HappyStarApplication.Brand.HARDEES) {
			url.append("hardees");
		} else {
			url.append("carlsjr");
		}
		
		final String strURL = url.toString();

		Thread t = new Thread() {
			@Override
			public void run() {
				// The HttpConnection Handler needs a Looper on this thread; each handler branch
				// calls quit, which lets Looper.loop return and the thread end.
				Looper.prepare();

				Handler handler = new Handler() {
					public void handleMessage(Message message) {

						JSONObject jsonData;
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
								jsonData = new JSONObject(response);
								strAvatarUrl = jsonData.optString("picture", "");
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
			if (errorResult != null) {
				result.put("error", errorResult);
			} else if(strAvatarUrl != null){
				result.put("success", strAvatarUrl);
			}
			
			requestor.processResult(result);
		}
	};
}
