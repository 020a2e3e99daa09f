/*
 * Keeps the user's profile in a Profile object backed by a private profile.json file and by the
 * server's users endpoint. getProfile reads the file on a worker thread and, if that read fails,
 * falls back to syncProfileWithServer. updateProfile and syncProfileWithServer each send a put
 * request on a thread with its own Looper, save the raw reply to disk and merge it in with
 * parseJSONintoProfile. A read or request that reaches a result posts mParsingResults to mHandler,
 * which hands the shared profile or errorResult to the requestor set by the latest call. The
 * check-in posting flags, the following flags and the security token are kept in the
 * HappyStarPrefs shared preferences rather than taken only from the server.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * 
 *  This class is responsible for syncing and saving locally the user's profile 
 *  information. It is usually called by an instance of SMIL. When requesting
 *  a profile sync from the server, SMIL provides a SMILRequestor that gets called
 *  when the local and server profiles have been requested. This process is necessary
 *  to handle multiple requests from the client and server so that we do not have
 *  to block the user interface.
 * 
 *
 */
public class ProfileRequestor {
	
	/**
	 * The same name is read through getFilesDir() and written through openFileOutput, and both
	 * resolve to the app's private files directory, so getProfile reads what saveProfileToDisk
	 * wrote.
	 */
	static final String PROFILE_FILENAME = "profile.json";
	private Context ctx;
	/**
	 * Starts as an empty Profile, and parse results are merged into it rather than replacing it.
	 * deleteProfile sets it to null, after which the next server merge creates a fresh object.
	 */
	private Profile profile;
	private String userId;
	/**
	 * Brand sent by syncProfileWithServer; updateProfile reads the brand from SMIL instead of this
	 * field.
	 */
	private HappyStarApplication.Brand preferredBrand;
	
	ProfileRequestor(Context context, String userId, HappyStarApplication.Brand brand) {
		ctx = context;
		this.userId = userId;
		this.preferredBrand = brand;
		profile = new Profile();
	}
	
	protected void getProfile(final SMILRequestor req) {
		this.requestor = req;
		errorResult = null;
		
		// Built with no Looper argument, this Handler is tied to the calling thread's Looper, so
		// LocalFileReader's results are handled on that thread and the caller must have a Looper.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				
					// Local file could not be read
					case LocalFileReader.DID_ERROR:
					{
						// A missing or unreadable file leads to a full server sync, which calls
						// the same requestor back when it finishes.
						Exception e = (Exception) msg.obj;
						
						// Remote call if error occurs on local call
						syncProfileWithServer(ProfileRequestor.this.requestor);
					}
					break;	
							
					// Local file parsed into JSON
					case LocalFileReader.DID_SUCCEED:
					{
						JSONObject jsonObject = (JSONObject) msg.obj;
						
						// Merges the cached JSON into the current profile, so fields absent from
						// the file keep their existing values.
						profile = parseJSONintoProfile(jsonObject, profile);
						mHandler.post(mParsingResults);
					}
					break;		
				}
			}
		};
		
		File file = new File(ctx.getFilesDir().toString() + "/" + PROFILE_FILENAME);
		LocalFileReader reader = new LocalFileReader(handler, file, LocalFileReader.FileType.TEXT);
		// Makes the reader hand back a parsed JSONObject rather than raw text, which is what the
		// DID_SUCCEED case casts msg.obj to.
		reader.parseToJSONObject = true;
		
		Thread t = new Thread(reader);
		t.start();
	}
	
	protected void updateProfile(final Profile profile, SMILRequestor req) {
		this.requestor = req;
		errorResult = null;
		
		//  Save the changed preferences first
		SharedPreferences settings = HappyStarApplication.getInstance().getSharedPreferences("HappyStarPrefs", android.content.Context.MODE_PRIVATE);
		// Preferences are written before the token check, so these local-only flags are kept even
		// when nothing is sent to the server.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("post_checkin_facebook", profile.postCheckInToFacebook);
		editor.putBoolean("post_checkin_twitter", profile.postCheckInToTwitter);
		editor.putBoolean("post_checkin_foursquare", profile.postCheckInToFoursquare);
		editor.putBoolean("following_carls", profile.followingCarls);
		editor.putBoolean("following_hardees", profile.followingHardees);
		// commit() writes synchronously, so parseJSONintoProfile, which reads these keys back,
		// sees the new values when the reply arrives.
		editor.commit();
		
		//  Send it to the server
		String token = SMIL.getInstance().getSecurityToken();
		// Without a non-empty security token no request is made and mParsingResults is not posted,
		// so the requestor gets no callback for this call.
		if (token != null && !token.equalsIgnoreCase("")) {		
			Thread t = new Thread() {
				
				// Looper.prepare gives this worker thread a message queue so the Handler created
				// below binds to it and receives HttpConnection's messages. Looper.loop at the end
				// keeps the thread alive until a handler case calls quit.
				public void run() {
					// Make sure this Thread has a Looper
					Looper.prepare();					
					
					StringBuilder url = new StringBuilder();
					url.append(SMIL.getInstance().getServerSecureUrl());
					url.append("users/");
					url.append(userId);
					
					List<NameValuePair> vars = new ArrayList<NameValuePair>();
					// The request goes out through post(), with the _method field carrying put as
					// a method override.
					vars.add(new BasicNameValuePair("_method", "put"));
					// The brand comes from SMIL's current preference, not from the brand given to
					// this object's constructor.
					if (SMIL.getInstance().preferredBrand == HappyStarApplication.Brand.HARDEES)
						vars.add(new BasicNameValuePair("user[brand]", "hardees"));
					else
						vars.add(new BasicNameValuePair("user[brand]", "carls"));				
					vars.add(new BasicNameValuePair("user[facebook_id]", profile.facebookId));
					vars.add(new BasicNameValuePair("user[facebook_allow_places]", (profile.postCheckInToPlaces ? "true" : "false")));
					vars.add(new BasicNameValuePair("user[first_name]", profile.firstName));
					vars.add(new BasicNameValuePair("user[last_name]", profile.lastName));
					vars.add(new BasicNameValuePair("user[address]", profile.address1));
					vars.add(new BasicNameValuePair("user[address2]", profile.address2));
					vars.add(new BasicNameValuePair("user[city]", profile.city));
					vars.add(new BasicNameValuePair("user[state]", profile.state));
					vars.add(new BasicNameValuePair("user[zip]", profile.zip));
					vars.add(new BasicNameValuePair("user[allow_email]", (profile.sendOffers ? "true" : "false")));
					vars.add(new BasicNameValuePair("user[allow_new_features_push_notifications]", (profile.allowNewFeaturesNotifications ? "true" : "false")));
					vars.add(new BasicNameValuePair("user[allow_new_stores_push_notifications]", (profile.allowNewStoreNotifications ? "true" : "false")));		
					vars.add(new BasicNameValuePair("user[allow_new_products_push_notifications]", (profile.allowNewProductNotifications ? "true" : "false")));		
					vars.add(new BasicNameValuePair("user[allow_events_notifications]", (profile.allowEventNotifications ? "true" : "false")));		
					vars.add(new BasicNameValuePair("user[allow_new_premium_prizes_notifications]", (profile.allowNewPrizeNotifications ? "true" : "false")));		
					
					// Add Facebook token if available
					String fb_auth_token = SMIL.getInstance().getFacebookAuthToken();
					// The Facebook token is added only when SMIL has one; a null token is left out
					// rather than sent.
					if (fb_auth_token != null)
						vars.add(new BasicNameValuePair("facebook_oauth_token", fb_auth_token));					
					
					vars.add(new BasicNameValuePair("security_token", SMIL.getInstance().getSecurityToken()));
	
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {			
								// Request failed
								case HttpConnection.DID_ERROR:
								{
									Exception e = (Exception) msg.obj;
									errorResult = e;
									
									// Callback
									mHandler.post(mParsingResults);
									// Quitting lets Looper.loop return so the worker thread ends;
									// mParsingResults itself runs later on mHandler's thread, not
									// here.
									Looper.myLooper().quit();
								}
								break;
								
								// Request succeeded
								case HttpConnection.DID_SUCCEED:
								{
									String response = (String) msg.obj;
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(response);
										// The raw reply is saved only after it parses as JSON.
										// Saving runs on another thread, and this one does not
										// wait for it.
										saveProfileToDisk(response);
										ProfileRequestor.this.profile = parseJSONintoProfile(jsonObject, ProfileRequestor.this.profile);
									} catch (JSONException e) {
										// A reply that is not valid JSON becomes the error result
										// and leaves both the profile and the file untouched.
										errorResult = e;
									}
									// Callback
									mHandler.post(mParsingResults);
									Looper.myLooper().quit();
								}
								break;
							}
						}
					};
					HttpConnection connection = new HttpConnection(handler);
					connection.post(url.toString(), vars);
	
					Looper.loop();
				}
			};	
			t.start();
		}
	}
		
	/**
	 * Sends only the brand and the security token, so the server's reply supplies the whole
	 * profile. It is called directly and also as getProfile's fallback when the local file can't
	 * be read.
	 */
	protected void syncProfileWithServer(SMILRequestor req) {
		this.requestor = req;
		errorResult = null;
		
		String token = SMIL.getInstance().getSecurityToken();
		if (token != null && !token.equalsIgnoreCase("")) {		
			Thread t = new Thread() {
				
				public void run() {
					// Make sure this Thread has a Looper
					Looper.prepare();					
					
					StringBuilder url = new StringBuilder();
					url.append(SMIL.getInstance().getServerSecureUrl());
					url.append("users/");
					url.append(userId);			
					
					String brandKey = "user[brand]";
					String brandObject;
					if (preferredBrand == HappyStarApplication.Brand.HARDEES)
						brandObject = "hardees"; 
					else
						brandObject = "carls";
					
					List<NameValuePair> vars = new ArrayList<NameValuePair>();
					vars.add(new BasicNameValuePair("_method", "put"));
					vars.add(new BasicNameValuePair(brandKey, brandObject));	
					vars.add(new BasicNameValuePair("security_token", SMIL.getInstance().getSecurityToken()));
	
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {			
								// Request failed
								case HttpConnection.DID_ERROR:
								{
									Exception e = (Exception) msg.obj;
									errorResult = e;
									
									// Callback
									mHandler.post(mParsingResults);
									Looper.myLooper().quit();
								}
								break;
								
								// Request succeeded
								case HttpConnection.DID_SUCCEED:
								{
									String response = (String) msg.obj;
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(response);
										saveProfileToDisk(response);
										// As in updateProfile, a reply with an error key or
										// without a user object is still saved to disk but leaves
										// the profile unchanged.
										ProfileRequestor.this.profile = parseJSONintoProfile(jsonObject, ProfileRequestor.this.profile);
									} catch (JSONException e) {
										errorResult = e;
									}
									// Callback
									mHandler.post(mParsingResults);
									Looper.myLooper().quit();
								}
								break;
							}
						}
					};
					HttpConnection connection = new HttpConnection(handler);
					connection.post(url.toString(), vars);
	
					Looper.loop();
				}
			};	
			t.start();
		}		
	}

	/**
	 * Removes the cached file so a later getProfile falls back to the server. With profile null,
	 * the next merge starts from a new Profile.
	 */
	protected void deleteProfile() {
		File file = new File(ctx.getFilesDir().toString() + "/" + PROFILE_FILENAME);
		file.delete();
		profile = null;		
	}

	/**
	 * Merges the server's user object into profile, or into a new Profile when profile is null,
	 * and returns the merged object. Keys that are missing or JSON null leave the existing field
	 * as it is; for example {"user":{"city":"Reno","zip":null}} changes only city. After that,
	 * local-only fields from HappyStarPrefs overwrite whatever the profile held.
	 */
	protected static Profile parseJSONintoProfile(JSONObject json, Profile profile) {
		Profile p;
		if (profile == null)
			p = new Profile();
		else
			p = profile;
		
		// If there's no JSON data, nothing to parse
		if (json == null || json.opt("error") != null)
			return p;
		
		// The check above uses opt, which returns JSONObject.NULL for an explicit null, so any
		// error key, even "error": null, ends the merge before this point.
		JSONObject jsonUser = json.optJSONObject("user");
		if (jsonUser == null)
			return p;
		
		// isNull is true both for an absent key and for a JSON null value, so each field is
		// updated only when the server sent a real value.
		if (!jsonUser.isNull("zip"))
			p.zip = jsonUser.optString("zip");
		if (!jsonUser.isNull("allow_email"))
			p.sendOffers = jsonUser.optBoolean("allow_email");
		if (!jsonUser.isNull("allow_new_products_push_notifications"))
			p.allowNewProductNotifications = jsonUser.optBoolean("allow_new_products_push_notifications");
		if (!jsonUser.isNull("state"))
			p.state = jsonUser.optString("state");
		if (!jsonUser.isNull("address2"))
			p.address2 = jsonUser.optString("address2");
		if (!jsonUser.isNull("allow_events_notifications"))
			p.allowEventNotifications = jsonUser.optBoolean("allow_events_notifications");
		if (!jsonUser.isNull("total_rewards_redeemed_count"))
			p.rewardsRedeemed = jsonUser.optInt("total_rewards_redeemed_count");
		if (!jsonUser.isNull("total_rewards_saved"))
			p.rewardsSaved = jsonUser.optInt("total_rewards_saved");
		if (!jsonUser.isNull("allow_new_features_push_notifications"))
			p.allowNewFeaturesNotifications = jsonUser.optBoolean("allow_new_features_push_notifications");
		if (!jsonUser.isNull("city"))
			p.city = jsonUser.optString("city");
		if (!jsonUser.isNull("id"))
			p.id = jsonUser.optString("id");
		if (!jsonUser.isNull("first_name"))
			p.firstName = jsonUser.optString("first_name");
		if (!jsonUser.isNull("email"))
			p.email = jsonUser.optString("email");
		if (!jsonUser.isNull("allow_new_premium_prizes_notifications"))
			p.allowNewPrizeNotifications = jsonUser.optBoolean("allow_new_premium_prizes_notifications");
		if (!jsonUser.isNull("address"))
			p.address1 = jsonUser.optString("address");
		if (!jsonUser.isNull("last_name"))
			p.lastName = jsonUser.optString("last_name");		
		if (!jsonUser.isNull("spins_used"))
			p.spinsCompleted = jsonUser.optInt("spins_used");
		if (!jsonUser.isNull("brand"))
			p.preferredBrand = jsonUser.optString("brand");
		if (!jsonUser.isNull("created_at")) {
			String strDate = jsonUser.optString("created_at");
			p.memberSince = SMIL.parseServerTimestamp(strDate);
		}
		if (!jsonUser.isNull("facebook_id"))
			p.facebookId = jsonUser.optString("facebook_id");
		if (!jsonUser.isNull("facebook_allow_places"))
			p.postCheckInToPlaces = jsonUser.optBoolean("facebook_allow_places");
		if (!jsonUser.isNull("allow_new_stores_push_notifications"))
			p.allowNewStoreNotifications = jsonUser.optBoolean("allow_new_stores_push_notifications");
		if (!jsonUser.isNull("visits"))
			p.totalCheckIns = jsonUser.optInt("visits");
		
		// This data is not provided by the server, so we read it from Shared Preferences

		SharedPreferences prefs = HappyStarApplication.getContext().
					getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
		// Used when no check-in location has been stored yet.
		final String DEFAULT_LOCATION = "Not Available";
		String location = prefs.getString("last_checkin_location", DEFAULT_LOCATION);
		p.lastCheckinLocation = location;

		p.facebookUsername = FacebookSessionStore.getUsername(HappyStarApplication.getContext());
		// These flags are never read from the JSON; they are whatever updateProfile last
		// committed, or false if nothing has been committed yet.
		p.postCheckInToFacebook = prefs.getBoolean("post_checkin_facebook", false);
		p.postCheckInToTwitter = prefs.getBoolean("post_checkin_twitter", false);
		p.postCheckInToFoursquare = prefs.getBoolean("post_checkin_foursquare", false);
		p.followingCarls = prefs.getBoolean("following_carls", false);
		p.followingHardees = prefs.getBoolean("following_hardees", false);	
		
		// Save the security token if it was provided
		if (!jsonUser.isNull("security_token")) {
			// A token in the reply is stored for later calls. Otherwise the stored token is used,
			// and the profile gets an empty string if none was ever saved.
			p.securityToken = jsonUser.optString("security_token");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("security_token", p.securityToken);
			editor.commit();
		} else {
			// It should have been saved previously, if not we have no choice
			p.securityToken = prefs.getString("security_token", "");
		}
			

		return p;		
	}
	
	/**
	 * Writes the raw server reply on a separate thread, replacing the whole file, since
	 * MODE_PRIVATE does not append. Any I/O error is dropped, leaving the previous file or none,
	 * and getBytes uses the platform default charset.
	 */
	private void saveProfileToDisk(String profile) {
		final String strText = profile;
		Thread t = new Thread() {
			public void run() {
				try {
					FileOutputStream fos = ctx.openFileOutput(PROFILE_FILENAME, Context.MODE_PRIVATE);
					try {
						fos.write(strText.getBytes());
					} finally {
						// Closing in finally releases the stream even when write throws.
						fos.close();
					}
	    		} catch (Exception ex) {
	    		}
			}
		};
		t.start();
	}
	

	// **********************************************************************************************
	// THREAD HANDLING
	// **********************************************************************************************
	
	// HTTP calls run on their own Looper threads; results are posted back through mHandler
	private SMILRequestor requestor;
	/**
	 * Shared by every request. Each new request replaces the requestor and clears this field, so
	 * concurrent calls are not kept apart.
	 */
	Exception errorResult = null;
	/**
	 * Created when this object is built, so callbacks run on the Looper of the constructing
	 * thread, which must have one.
	 */
	final Handler mHandler = new Handler();	
	
	// Callback for main UI thread
    final Runnable mParsingResults = new Runnable() {
    	// Runs on mHandler's thread for each request that reaches a result. It reads requestor,
    	// errorResult and profile as they stand at that moment, so a newer call started in between
    	// changes what is reported.
    	public void run() {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            
            if (errorResult != null) {
                result.put("error", errorResult);                    
            } else {
            	// Hashtable rejects null values, so a null profile leaves the result with no key
            	// at all.
            	if (profile != null)
            		result.put("success", profile);                    	
            }
            // requestor is not cleared here; it stays set until the next call replaces it.
            requestor.processResult(result);
    	}
    };
		
}
