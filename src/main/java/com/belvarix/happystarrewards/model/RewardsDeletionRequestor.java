/*
 * Asks the server to delete one of a user's rewards on a background thread. The path goes under
 * rewards/ or community_rewards/ depending on the reward's source, and the request is a POST that
 * carries the delete verb as a form field. The thread runs its own Looper so the HttpConnection's
 * Handler has a message queue. The handler quits that loop on either outcome, which ends the
 * thread, and nothing is reported back to the caller.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RewardsDeletionRequestor {
	private String userId;
	private Context ctx;
	
	public RewardsDeletionRequestor(Context context, String userid)
	{
		ctx = context;
		userId = userid;
	}
	
	public void deleteReward(final Reward r)
	{
		Thread t = new Thread(){
			public void run(){
				// This must run before the Handler below is created on this thread.
				Looper.prepare();
				
				StringBuilder url = new StringBuilder();
				url.append(SMIL.getInstance().getServerSecureUrl());
				url.append("users/");
				url.append(userId + "/");
				if(r.source == Reward.RewardSource.MOBILE)
					url.append("rewards/");
				else
					url.append("community_rewards/");
				url.append(r.id);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("_method", "delete"));
				
				Handler handler = new Handler() {
					@Override 
                    public void handleMessage(Message message) {
						switch (message.what) {
			                case HttpConnection.DID_ERROR: { // request failed
			                     Exception e = (Exception) message.obj;
			                     Looper.myLooper().quit();
			                     break;
			                }
			                case HttpConnection.DID_SUCCEED: { // request succeeded
			                    String response = (String) message.obj;
			                     
			                     Looper.myLooper().quit();
			                     break;
			                }
						}
					}
				};
				
				HttpConnection connection = new HttpConnection(handler);
				connection.post(url.toString(), nameValuePairs);
				
				// Blocks until the handler quits the loop on success or error.
				Looper.loop();
			}
		};
		t.start();
	}
}
