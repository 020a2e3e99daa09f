/*
 * Redeems one reward by posting to the server's prizes endpoint, and the reward's type and source
 * pick the shippable or in-store path and the form fields. HttpConnection's reply is handled by a
 * Handler on the calling thread and turned into either a JSONObject or an error. mrResults then
 * passes that to the SMILRequestor through mHandler. A requestor receives at most one result,
 * since mrResults clears it after delivery.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  This class handles connections to the server and redemption of a user's reward.
 *
 */
public class RedemptionRequestor {
	
	private Context ctx;
	private SMILRequestor requestor;
	
	public RedemptionRequestor(Context context) {
		ctx  = context;
	}

	
	/**
	 * Must be called on a thread with a Looper, because the Handler below uses the no-argument
	 * constructor. locationId is sent only for COUPON rewards, and the profile email only for
	 * REDEEMABLE ones.
	 */
	public void redeemReward(String userId, Reward r, String locationId, boolean confirming, SMILRequestor req) {

		this.requestor = req;
		errorResult = null;
		
		StringBuilder url = new StringBuilder();
		url.append(SMIL.getInstance().getServerSecureUrl());
		url.append("prizes/");
		url.append(String.valueOf(r.id));
		// Only REDEEMABLE rewards use redeem_shippable; COUPON and any other type go to
		// redeem_in_store.
		if (r.type == Reward.RewardType.REDEEMABLE)
			url.append("/redeem_shippable");
		else
			url.append("/redeem_in_store");
		
		List<NameValuePair> vars = new ArrayList<NameValuePair>();	
		vars.add(new BasicNameValuePair("user_id", userId));
		vars.add(new BasicNameValuePair("security_token", SMIL.getInstance().getSecurityToken()));
		if (r.type == Reward.RewardType.COUPON) {
			vars.add(new BasicNameValuePair("location_id", locationId));
			if (r.source == Reward.RewardSource.MOBILE)
				vars.add(new BasicNameValuePair("mobile_prize", "true"));
		} else if (r.type == Reward.RewardType.REDEEMABLE) {
			vars.add(new BasicNameValuePair("email", SMIL.getInstance().profile.email));
		}
		// The confirm field is sent only when confirming is true and is otherwise left out.
		if (confirming)
			vars.add(new BasicNameValuePair("confirm", "true"));
		
		String strURL = url.toString(); 
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Request failed
					case HttpConnection.DID_ERROR:
						Exception e = (Exception) msg.obj;
						errorResult = e;
						
						// Callback
						mHandler.post(mrResults);		
					break;
					
					// Request succeeded
					case HttpConnection.DID_SUCCEED:
						String response = (String) msg.obj;
						// arg1 carries the HTTP status code. A status other than 200 still reaches
						// this case, so its body is examined for an errors array.
						int code = msg.arg1;
						if (code == HttpURLConnection.HTTP_OK) {
							// A 200 response is reported as an empty result
							jsonResult = new JSONObject();
						} else {
							try {
								// Try to parse the data returned from the server
								jsonResult = new JSONObject(response);
								// The errors array is joined one entry per line; for example
								// ["Expired","Wrong store"] becomes "Expired\nWrong store\n" as
								// the ServerMessageError message. A non-200 body without errors is
								// passed on as success with that parsed object.
								if (jsonResult.has("errors")) {
									JSONArray jsonErrors = jsonResult.optJSONArray("errors");
									StringBuilder sbErrors = new StringBuilder();
									for (int i = 0; i < jsonErrors.length(); ++i) {
										sbErrors.append(jsonErrors.opt(i));
										sbErrors.append("\n");
									}
									errorResult = new ServerMessageError(sbErrors.toString());
								}
								
							} catch (Exception jex) {
								// A body that does not parse as JSON reports the parse exception
								// as the error.
								errorResult = jex;
							}		
						}

						// Callback
						mHandler.post(mrResults);			    		
					break;
				}
			}
		};
		HttpConnection connection = new HttpConnection(handler);
		connection.post(strURL, vars);	
	}
	
	// Thread management
	JSONObject jsonResult = null;
	/** Cleared by each call, so only that call's error is reported. */
	Exception errorResult = null;
	final Handler mHandler = new Handler();	
	
	// Callback for main UI thread
    final Runnable mrResults = new Runnable() {
    	public void run() {
    		// A null requestor means the result was already delivered or none was given, so
    		// nothing is reported.
    		if (requestor != null) {
	            Hashtable<String, Object> result = new Hashtable<String, Object>();
	            
	            if (errorResult != null) {
	                result.put("error", errorResult);                    
	            } else {
	            	result.put("success", jsonResult);                    	
	            }
	            
	            requestor.processResult(result);	
	            // Clearing the requestor makes any later posting of mrResults do nothing until
	            // redeemReward sets a new one.
	            requestor = null;
    		}
    	}
    };	
	
	
	// *********************************************************************************	
	// Internal error classes
	// *********************************************************************************	

	public class ServerMessageError extends Exception {
		public ServerMessageError(String msg) {
			super(msg);
		}
	}
	
	public class InvalidCredentialsError extends Exception {
	}
}
