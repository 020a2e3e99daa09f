package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsRequestor {
	/**
	 * This list is never cleared, so calling getRewards again on the same instance appends
	 * duplicates.
	 */
	private ArrayList<Reward> rewards;
	private SMILRequestor requestor;
	private Exception errorResult = null;
	private Context ctx;
	
	//This section of code serves to help us delegate the result of the network request back to the
	//UI thread where it belongs.  Doing the network request in another thread, then handling the
	//result in a Handler whose Looper is executing on the UI thread, we now have a means to inform
	//some dispatching logic to execute on the UI thread.
	final Handler mHandler = new Handler();
	/**
	 * Runs on the thread that built this object, so the requestor is created there. An error takes
	 * priority over the list. With neither set, the result is empty.
	 */
	final Runnable mParsingResults = new Runnable() {
		public void run() {
			Hashtable<String,Object> result = new Hashtable<String,Object>();
			if(errorResult != null){
				result.put("error", errorResult);
			}
			else if(rewards != null){
				result.put("success", rewards);
			}
			
			requestor.processResult(result);
		}
	};
	
	public RewardsRequestor(Context context)
	{
		ctx = context;
		rewards = new ArrayList<Reward>();
	}
	
	public void getRewards(String userId, SMILRequestor req)
	{
		requestor = req;
		
		String strURL = SMIL.getInstance().getServerSecureUrl() + "users/" + userId + "/rewards";
		Thread t = new Thread(){
			public void run(){
				//This thread needs its own looper so a Handler can be created on it.
				Looper.prepare();
		
				//This handler runs on the worker thread.  It parses the response into the rewards list
				//and then posts mParsingResults to mHandler so the result is delivered on the UI thread.
				Handler handler = new Handler()
		        {
		             // Response from HTTP server
		             @Override 
		             public void handleMessage(Message message) {
		                  switch (message.what) {
			                   case HttpConnection.DID_ERROR: { // request failed
			                        Exception e = (Exception) message.obj;
			                        // errorResult is set on the worker thread before the post, so
			                        // it is visible when mParsingResults runs.
			                        errorResult = e;
			                        mHandler.post(mParsingResults);
			                        Looper.myLooper().quit();
			                        break;
			                   }
			                   case HttpConnection.DID_SUCCEED: { // request succeeded
			                        String  response = (String) message.obj;
			                        JSONObject jsonResult = null;
			                        try {
			                        	jsonResult = new JSONObject(response);
			                        
			                        	// If parsing throws partway, rewards already added stay in
			                        	// the list. The error still wins in mParsingResults.
			                        	parseJSONintoRewards(jsonResult,rewards);
			                        }
			                        catch(Exception e) {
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
	
	private void parseJSONintoRewards(JSONObject json, ArrayList<Reward> list) 
	{
		String[] rewardSource = {"mobile_prizes", "community_prizes"};

		for(String source:rewardSource){
			// Both keys must be present. A missing array makes optJSONArray return null, and the
			// loop then throws, which the caller reports as an error.
			JSONArray jsonRewards = json.optJSONArray(source);
			for(int i=0;i<jsonRewards.length();i++){
				JSONObject jsonReward = jsonRewards.optJSONObject(i);
				
				Reward reward = new Reward();
				reward.id = jsonReward.optString("id");
				reward.description = jsonReward.optString("description");
				if(reward.description.equalsIgnoreCase("null"))
					reward.description = "";
				reward.imageUrl = jsonReward.optString("icon");
				reward.legal = jsonReward.optString("legal");
				if(reward.legal.equalsIgnoreCase("null"))
					reward.legal = "";
				reward.lockedUntilSpin = jsonReward.optInt("locked_until");
				reward.primaryCode = jsonReward.optString("code");
				reward.secondaryCode = jsonReward.optString("secondary_code");
				reward.title = jsonReward.optString("title");
				
				String strDate = jsonReward.optString("expires_on");
				reward.expirationDate = SMIL.parseServerTimestamp(strDate);
				
				if(jsonReward.optString("kind").equalsIgnoreCase("redeemable"))
					reward.type = Reward.RewardType.REDEEMABLE;
				else
					reward.type = Reward.RewardType.COUPON;
				
				// The source is taken from the array name, not from the reward JSON.
				if(source.equalsIgnoreCase("community_prizes"))
					reward.source = Reward.RewardSource.COMMUNITY;
				else
					reward.source = Reward.RewardSource.MOBILE;
				
				if(SMIL.getInstance().isRewardInProgress(reward.id))
					reward.inProgress = true;
				else
					reward.inProgress = false;
				
				list.add(reward);
			}
		}
		
		// Sorted with Reward.compareTo, so soonest expiry comes first and expired rewards go last.
		Collections.sort(list);
	}
}
