/*
 * Fetches a prize wheel as JSON, either over HTTP or from a check-in response, parses its placards
 * and winning locations, then downloads the wheel's texture bitmap, and only after that answers
 * the SMILRequestor. Each request runs on a new worker thread that prepares its own Looper,
 * because HttpConnection reports through a Handler. The texture request's Handler is created on
 * that same looper, and whichever handler answers last quits it. Outcomes pass through the fields
 * errorResult, parsedWheel and wheelData to mParsingResults, which mHandler posts back to the
 * creating thread as a Hashtable holding an "error" or a "success" key.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a WheelData, from the server or from a check-in response, and downloads its texture
 * before answering. The result is delivered on the thread that created this object.
 */
public class WheelRequestor {
	private Context ctx;
	/**
	 * Held from the call until the result is delivered, then cleared in mParsingResults.
	 */
	private SMILRequestor requestor;
	/**
	 * Set only once the texture bitmap has decoded, so a wheel is never reported as a success
	 * without its texture.
	 */
	private WheelData wheelData = null;
	/**
	 * Holds the parsed wheel between parsing and the texture download.
	 */
	private WheelData parsedWheel = null;
	private String textureUrl;
	/**
	 * Checked before wheelData in mParsingResults, so a recorded error wins over any wheel.
	 */
	private Exception errorResult = null;
	
	/**
	 * Handler() binds to the looper of the thread that constructs this object, so that thread must
	 * have a looper; the result is delivered there.
	 */
	final Handler mHandler = new Handler();
	final Runnable mParsingResults = new Runnable() {
		public void run() {
			Hashtable<String,Object> result = new Hashtable<String,Object>();
			if(errorResult != null){
				result.put("error", errorResult);
			}
			else if(wheelData != null){
				result.put("success", wheelData);
			}
			
			// The Hashtable has the key "error" or "success", and it is empty if neither field is
			// set.
			requestor.processResult(result);
			requestor = null;
		}
	};
	
	public WheelRequestor(Context context)
	{
		ctx = context;
	}
	
	/**
	 * Builds the URL from the secure server URL, the user id, the brand, the meal period and the
	 * token. For example, HARDEES, user "42" and "lunch" give "<secure
	 * url>users/42/wheel?brand=hardees&meal_period=lunch&security_token=<encoded token>". Any
	 * brand other than HARDEES gets "carls".
	 */
	public void getWheel(HappyStarApplication.Brand brand, String userId, String mealPeriod, SMILRequestor req)
	{
		requestor = req;
		
		StringBuilder url = new StringBuilder();
		url.append(SMIL.getInstance().getServerSecureUrl());
		url.append("users/");
		url.append(userId);
		url.append("/wheel?brand=");
		if(brand == HappyStarApplication.Brand.HARDEES)
			url.append("hardees");
		else
			url.append("carls");
		url.append("&meal_period=");
		url.append(mealPeriod);
		url.append("&security_token=");
		// Uri.encode escapes reserved characters in the token so that they survive in the query
		// string.
		url.append(Uri.encode(SMIL.getInstance().getSecurityToken()));
		
		final String strURL = url.toString();
		
		Thread t = new Thread(){
			public void run(){
				// Gives this worker thread a looper, so the Handler below can be created here and
				// HttpConnection's messages are handled on this thread.
				Looper.prepare();
		
				Handler handler = new Handler()
		        {
		             @Override 
		             public void handleMessage(Message message) {
		                  switch (message.what) {
			                   case HttpConnection.DID_ERROR: { // request failed
			                        Exception e = (Exception) message.obj;
			                        errorResult = e;
			                        mHandler.post(mParsingResults);
			                        // Quitting ends Looper.loop() below, which lets the worker
			                        // thread finish.
			                        Looper.myLooper().quit();
			                        break;
			                   }
			                   case HttpConnection.DID_SUCCEED: { // request succeeded
			                        String  response = (String) message.obj;
			                        try {
			                        	// Parse failures, including a server "error" member, land
			                        	// in the catch below and are reported as errors.
			                        	parseJSONintoWheel(new JSONObject(response));
			                        	// The texture request ends this looper when it answers.
			                        	requestTexture();
			                        }
			                        catch(Exception e) {
			                        	errorResult = e;
			                        	mHandler.post(mParsingResults);
			                        	Looper.myLooper().quit();
			                        }
			                        break;
			                   }
		                  }
		             }
		        };
		        HttpConnection connection = new HttpConnection(handler);
		        connection.get(strURL);
		        // Blocks until one of the handlers quits this looper.
		        Looper.loop();
			}
		};
		t.start();
	}
	
	/**
	 * Takes the whole check-in response and reads its "wheel" member.
	 */
	public void parseWheelfromJSONObject(JSONObject checkInJson, SMILRequestor req)
	{
		// The requestor is kept until the result is delivered, as in getWheel.
		requestor = req;
		final JSONObject json = checkInJson;
		
		Thread t = new Thread(){
			public void run(){
				// Prepared before parsing because requestTexture creates its Handler on this
				// thread's looper.
				Looper.prepare();
				
				try {
					parseJSONintoWheel(json);
					// The texture request ends this looper when it answers.
					requestTexture();
				}
				catch(Exception e) {
					errorResult = e;
					mHandler.post(mParsingResults);
					// Returns without looping: nothing was queued on the looper, so there is
					// nothing to wait for.
					return;
				}
				// Runs until the texture handler quits the looper.
				Looper.loop();
			}
		};
		t.start();
	}
	
	/**
	 * A top-level "error" member becomes an Exception carrying its text. Members read with getX
	 * throw JSONException when they are absent, while "id" falls back to 0 through optInt. Each
	 * winning location passes its placard number, prize id and visits remaining to the wheel.
	 */
	private void parseJSONintoWheel(JSONObject json) throws Exception
	{
		if(json.has("error"))
			throw new Exception(json.optString("error"));
		
		JSONObject jsonWheel = json.getJSONObject("wheel");
		WheelData wheel = new WheelData();
		wheel.id = jsonWheel.optInt("id");
		wheel.usersPrizeId = jsonWheel.getString("users_prize_id");
		
		// Placards are kept in order, so the list index is the placard number.
		JSONArray jsonPlacards = jsonWheel.getJSONArray("placards");
		for(int i=0;i<jsonPlacards.length();i++){
			wheel.addReward(Reward.parseFromJSON(jsonPlacards.getJSONObject(i), Reward.RewardSource.MOBILE));
		}
		
		JSONArray jsonLocations = jsonWheel.getJSONArray("winning_locations");
		for(int i=0;i<jsonLocations.length();i++){
			JSONObject jsonLocation = jsonLocations.getJSONObject(i);
			wheel.addWinningLocation(jsonLocation.getInt("placard"), jsonLocation.getString("prize_id"), jsonLocation.getInt("visits_remaining"));
		}
		
		textureUrl = jsonWheel.getString("texture");
		// Assigned last, so parsedWheel only ever holds a wheel whose members all parsed.
		parsedWheel = wheel;
	}
	
	/**
	 * Must run on a thread with a looper. Answers the requestor and quits that looper.
	 */
	private void requestTexture()
	{
		// Created on the calling thread's looper, which must be the worker thread that will loop.
		Handler handler = new Handler()
        {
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
	                        HttpEntity entity = (HttpEntity) message.obj;
	                        try {
	                        	// decodeStream returns null for data it cannot decode, and that
	                        	// case is turned into an error below.
	                        	Bitmap bm = BitmapFactory.decodeStream(entity.getContent());
	                        	if(bm == null) {
	                        		errorResult = new Exception("Unable to load the wheel.");
	                        	} else {
	                        		parsedWheel.wheelTexture = bm;
	                        		wheelData = parsedWheel;
	                        	}
	                        }
	                        catch(Exception e) {
	                        	errorResult = e;
	                        }
	                        
	                        // Posted after every outcome of a successful download, whether the
	                        // bitmap decoded, came back null or threw.
	                        mHandler.post(mParsingResults);
	                        Looper.myLooper().quit();
	                        break;
	                   }
                  }
             }
        };
        HttpConnection connection = new HttpConnection(handler);
        // getEntity answers with the raw HttpEntity rather than a String, so the bitmap can be
        // decoded from the stream.
        connection.getEntity(textureUrl);
	}
}
