/*
 * Sends a store check-in to the server and reports the outcome to a SMILRequestor. checkIn builds
 * the users/<id>/checkin URL and parameters and creates a Handler on the calling thread to receive
 * HttpConnection's reply. Errors go straight to the requestor. A successful body is parsed on a
 * new thread, which stores jsonResult and posts mParsingResults to mHandler. That Runnable sorts
 * the reply, reports it, and adds the outcome to checkinDatum, the record built in checkIn.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInRequestor {
	Context ctx;
	JSONObject jsonResult = null;
	SMILRequestor requestor;
	Datum checkinDatum;
	
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mParsingResults = new Runnable() {
        public void run() { 
        	Hashtable<String, Object> result = new Hashtable<String, Object>();
    		// The order decides the key: "next_time" wins over "error", and anything else is
    		// success. An unparsed reply (null) is reported as an error, and each branch adds the
    		// same outcome to checkinDatum.
    		if(jsonResult != null) {
    			if(jsonResult.has("next_time")) {
    				result.put("next_time", jsonResult.optString("next_time"));
    				checkinDatum.addDatum(new Datum("next_time",jsonResult.optString("next_time")));
    			} else if(jsonResult.has("error")) {
    				String strError = jsonResult.optString("error");
    				result.put("message", strError);
    				checkinDatum.addDatum(new Datum("error",strError));
    			} else {
    				result.put("success", jsonResult);
    				checkinDatum.addDatum(new Datum("success",jsonResult.toString()));
    			}
    		} else {
    			result.put("error", new Exception("Error processing server response."));
    			checkinDatum.addDatum(new Datum("error","Error processing server response."));
    		}
    		
    		requestor.processResult(result);
        }
    };
    
    public CheckInRequestor(Context context){
		this.ctx = context;
	}
	
	public void checkIn(String userId, Store store, SMILRequestor requestor) {
		this.requestor = requestor;
		StringBuilder url = new StringBuilder();
		url.append(SMIL.getInstance().getServerSecureUrl());
		url.append("users/");
		url.append(userId);
		url.append("/checkin");

		//First get the current time
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// A 24-hour time in the device's default time zone, such as "14:05".
		String time = sdf.format(new Date());
		
		//Send the time along with the checkin
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("location_id", store.id));
		nameValuePairs.add(new BasicNameValuePair("brand", store.name));
		nameValuePairs.add(new BasicNameValuePair("client_time", time));
		nameValuePairs.add(new BasicNameValuePair("security_token", SMIL.getInstance().getSecurityToken()));
		//Determine if it's ok to continuously check in
		SharedPreferences settings = HappyStarApplication.getInstance().getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
		// False when the preference has never been set, so multi_checkin is sent only when it was
		// turned on.
		boolean multi_checkin = settings.getBoolean("allow_checkin_unlimited", false);
		if(multi_checkin) {
			nameValuePairs.add(new BasicNameValuePair("multi_checkin", "true"));
		}
		
		// Final copy for the anonymous Handler, whose error path reports through it directly.
		final SMILRequestor _requestor = requestor;
		
		// Created on the thread that calls checkIn, so that thread needs a Looper to receive the
		// reply.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch(message.what) {
					case HttpConnection.DID_ERROR: // request failed
						// Get the exception from the Message
						Exception e = (Exception)message.obj;
						Hashtable<String, Object> result = new Hashtable<String, Object>();
						result.put("error", e);
						
						_requestor.processResult(result);
						break;
					case HttpConnection.DID_SUCCEED: // request succeeded
						// Get the response from the Message
						String response = (String)message.obj;
		
						parseJSON(response,message.arg1);
						break;
				}
			}
		};

		// A new record is made for each check-in; the error path reports without adding to it.
		checkinDatum = new Datum("check_in_request", "true");
		checkinDatum.addDatum(new Datum("store_id", store.id));
		checkinDatum.addDatum(new Datum("request", "URL: " + url.toString() + " PARAMS: " + nameValuePairs.toString()));

		HttpConnection connection = new HttpConnection(handler);
		connection.post(url.toString(), nameValuePairs);
	}
	
	private void parseJSON(String json, final int status_code) {
		final String strJSON = json;
		
		// Kick-off the parsing
		Thread t = new Thread() {
			public void run() {
				try {
					jsonResult = new JSONObject(strJSON);
					// Adds the HTTP status to the parsed reply so it reaches the requestor inside
					// a success result.
					jsonResult.put("status_code", status_code);
				} catch (JSONException e) {
					// An unreadable reply is this check-in's error, not an earlier reply's outcome.
					jsonResult = null;
				}

	    		// Tell the UI thread we're done
	            mHandler.post(mParsingResults);
			}
		};
		t.start();
	}
}
