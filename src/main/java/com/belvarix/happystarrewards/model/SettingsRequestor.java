package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileOutputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequestor {
	JSONObject jsonResult = null;
	Exception errorResult = null;
	SMILRequestor requestor;
	Context ctx;
	
	//This section of code serves to help us delegate the result of the network request back to the
	//UI thread where it belongs.  Doing the network request in another thread, then handling the
	//result in a Handler whose Looper is executing on the UI thread, we now have a means to inform
	//some dispatching logic to execute on the UI thread.
	final Handler mHandler = new Handler();
	/**
	 * Same handoff pattern as the other requestors: an error takes priority, and a result with
	 * neither key is delivered empty.
	 */
	final Runnable mParsingResults = new Runnable() {
		public void run() {
			Hashtable<String,Object> result = new Hashtable<String,Object>();
			if(errorResult != null){
				result.put("error", errorResult);
			}
			else if(jsonResult != null){
				result.put("success", jsonResult);
			}
			
			requestor.processResult(result);
		}
	};
	
	public SettingsRequestor(Context context)
	{
		ctx = context;
	}
	
	public void getSettings(SMILRequestor requestor)
	{
		this.requestor = requestor;
		String strURL = SMIL.getInstance().getServerSecureUrl() + "settings.json";
		Thread t = new Thread(){
			public void run(){
				//This thread needs its own looper so a Handler can be created on it.
				Looper.prepare();
		
				//This handler runs on the worker thread.  It parses and stores the settings and then
				//posts mParsingResults to mHandler so the result is delivered on the UI thread.
				Handler handler = new Handler() {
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
			                        
			                        try {
			                        	// On a parse failure jsonResult stays null, so nothing is
			                        	// saved or stored and only the error is delivered.
			                        	jsonResult = new JSONObject(response);
			                        }
			                        catch(JSONException err){
			                        	errorResult = err;
			                        }
			                        
			                        
			                        if(jsonResult != null){
			                        	// This write runs on a separate thread, so it can finish
			                        	// after the result has already been delivered.
			                        	saveResultToDisk(response);
			                        	
			                        	SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
			                        	SharedPreferences.Editor editor = settings.edit();
			                        	// A missing debug_level is stored as 0.
			                        	int debug_level = jsonResult.optInt("debug_level",0);
			                        	editor.putInt("debug_level", debug_level);
			                        	String debug_url = jsonResult.optString("debug_url","/api/v1/woa/insights/create");
			                        	// The host is always prefixed, so the settings value is
			                        	// expected to be a path starting with "/".
			                        	debug_url = "https://mobile.rewards.example" + debug_url;
			                        	editor.putString("debug_url", debug_url);
			                        	// commit() writes synchronously on this worker thread,
			                        	// before mParsingResults is posted.
			                        	editor.commit();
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
	
	private void saveResultToDisk(final String result)
	{
		Thread t = new Thread(){
			public void run(){
				try {
					FileOutputStream fos = ctx.openFileOutput("master_settings.json", Context.MODE_PRIVATE);
					// getBytes() uses the platform default charset. Any write error is ignored,
					// and the stream is not closed when write throws.
					fos.write(result.getBytes());
					fos.close();
				}
				catch(Exception e){
					//fail silently
				}
			}
		};
		t.start();
	}
}
