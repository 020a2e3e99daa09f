/*
 * Keeps the app-wide session state as a lazily built singleton: user id, security token, preferred
 * brand, profile, rewards, wheel, image and feed caches, and the server URLs. Each feature request
 * goes to a per-feature requestor object, and results come back through
 * SMILRequestor.processResult as a Hashtable keyed "success", "error" or a status key. Many
 * callbacks here update shared fields before passing that table on. Check-in ties most parts
 * together: nearest store, distance test, server check-in, saved brand and location, settings
 * refresh, wheel parse, profile and menu sync, then optional social posts. Durable state lives in
 * the private preferences file named by PREFS_NAME and in a settings file read on a background
 * thread at construction.
 */
package com.belvarix.happystarrewards.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.Logging.ErrorLevel;
import com.belvarix.happystarrewards.Logging.InsightType;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.ResolveGenerator;
import com.belvarix.happystarrewards.activity.ResolveGenerator.CheckInError;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.application.HappyStarApplication.Brand;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.foursquare.android.AsyncFoursquareRunner;
import com.foursquare.android.AsyncFoursquareRunner.FoursquareRequestListener;
import com.foursquare.android.Foursquare;
import com.twitter.android.AsyncTwitterRunner;
import com.twitter.android.AsyncTwitterRunner.TwitterRequestListener;
import com.twitter.android.Twitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

public class SMIL {
	/**
	 * The single shared instance. The constructor sets it before any other work, and finish()
	 * clears it.
	 */
	private static SMIL instance;
	
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
  
  /**
   * Name of the private SharedPreferences file behind every preference read and write in this
   * class: user id, token, brand, redemptions, recovered prizes and flags.
   */
  public static final String PREFS_NAME = "HappyStarPrefs";
 
	private HappyStarApplication application; 
	private String server_base_url = "";
	private String server_secure_url = "";
	private String image_base_url = "";
	private String securityToken = null;
	private String storeId = "";
  /**
   * Static, so it outlives any one instance. The constructor resets it to false. Check-in sets it
   * true on success, or when the store answers with a next_time.
   */
  public static boolean checkedIn = false;  
	public Facebook mFacebook;
  private AsyncFacebookRunner mAsyncRunner;
  /**
   * Filled by the avatar lookup in getHappyStarLiveFeed. It stays empty until that lookup
   * succeeds.
   */
  public String facebookAvatarUrl = "";
  private Twitter mTwitter;
  private Foursquare mFoursquare;
  
  private KnowWhereRequestor kwRequestor;
  private MenuRequestor menuRequestor;
  /**
   * Last reward list from the server. It is null until fetched and after a failed fetch, and
   * finalizeRedemption and savePromoOffer edit it in place only when it is non-null.
   */
  private ArrayList<Reward> rewards;
  private ArrayList<FAQCategory> faqs;
  /**
   * Merged live-feed posts. Null means not yet fetched, and flushImageCache sets it back to null
   * so that the next feed request fetches again.
   */
  private ArrayList<HappyStarLivePost> hslPosts;
  /**
   * Bitmaps keyed by the thumbnail factor followed by the URL, the key getImageFromURL builds for
   * its lookups.
   */
  private Hashtable<String, Bitmap> imageCache;
  public JSONObject masterSettings;
  public String userId = "0";
  public Brand preferredBrand = Brand.CARLS;
  /**
   * Starts as an empty Profile, so getUserProfile answers from it and does not fetch unless
   * something has set it to null.
   */
  protected Profile profile = new Profile();
  /**
   * Parsed lazily from the active_redemptions preference. It maps a reward id to the time in
   * milliseconds when its redemption was first started.
   */
  private JSONObject activeRedemptions = null;
  /**
   * Parsed lazily from the recovered_rewards preference. It maps a prize id to the time in
   * milliseconds when it was added.
   */
  private JSONObject recoveredRewards = null;
  
  /**
   * Never assigned in this class. While it stays 0, only stores within LOCATION_CUSHION pass the
   * check-in distance test.
   */
  protected float locationAccuracy = 0;
  protected static float REQUIRED_LOCATION_ACCURACY = 3000f;
  /**
   * Slack added to the location accuracy in the check-in distance test. With an accuracy of 100, a
   * store counts as near up to 350, in whatever unit store.distance and the accuracy share.
   */
  private static float LOCATION_CUSHION = 250f;
  
  /**
   * requestingRewards stops a second reward fetch from starting while one runs. rewardsRequestor
   * holds whichever caller asked last and is answered when the running fetch ends.
   */
  private boolean requestingRewards = false;
  private SMILRequestor rewardsRequestor = null;
  
  /**
   * Wheel state shared by checkIn and getWheel. wheelData is a parsed wheel not yet handed out,
   * wheelRequestor is the caller waiting for one, and requestingWheel marks a parse or fetch in
   * progress, or a parsed wheel not yet claimed.
   */
  private WheelData wheelData = null;
  private SMILRequestor wheelRequestor = null;
  private boolean requestingWheel = false;
  /**
   * Maps a list row's requestor id, as a string key, to the id of the newest image request made
   * for that row.
   */
  private JSONObject imageRequestMap = new JSONObject();
   
  public final String[] FACEBOOK_PERMISSIONS = {"publish_stream"};

  
  /**
   * Created when this object is built, so it posts to the looper of the thread that first called
   * getInstance(). Network callbacks use it to hand results back to that thread.
   */
  private Handler mHandler = new Handler();
	
	private SMIL(HappyStarApplication app) {
		// Order matters here. instance is set first, so SMIL.getInstance() calls made by the steps
		// below, as in loadUserId, return this object instead of constructing another one, which
		// would recurse without end.
		instance = this;
		application = app;
    checkedIn = false;    
		imageCache = new Hashtable<String, Bitmap>();
		
		// getLocalBrand may set preferredBrand from the nearest store, and loadUserId then sets it
		// from the saved brand code. Which value remains depends on when the store lookup calls
		// back.
		getLocalBrand();		
		loadUserId();
		// Starts the background read of the settings file. Until it reports, the server URLs hold
		// the production values set at its start.
		loadMasterSettings();
	}
	
	/**
	 * On first use, builds the instance from the application singleton. After finish(), the next
	 * call builds a fresh one, which rereads preferences and starts the settings load again.
	 */
	public static SMIL getInstance() {
		if (instance == null) {
			instance = new SMIL(HappyStarApplication.getInstance());
		}
		return instance;
	}
	
	public static void finish() {
		// Later getInstance() calls start over. Callbacks still pending hold the old object
		// through their enclosing reference and keep updating its fields.
		instance = null;
		System.gc();
	}
	
	public HappyStarApplication getApplication() {
		return application;
	}
	
	public String getServerBaseUrl() {
		return server_base_url;
	}
	
	public String getServerSecureUrl() {
		return server_secure_url;
	}
	
	public String getImagesBaseUrl() {
		return image_base_url;
	}
  
  public String getDeviceId() {
    // The id combines three values. The hash of the Android id fills the high 64 bits. In the low
    // 64 bits, the hash of the telephony device id is shifted into the upper half and ORed with
    // the hash of the SIM serial.
    final TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
      
    // Prefixing with "" turns a null value into the text "null", so a missing value still hashes
    // to a fixed number rather than throwing.
    final String tmDevice = "" + tm.getDeviceId();
    final String tmSerial = "" + tm.getSimSerialNumber();
    final String androidId = "" + android.provider.Settings.Secure.getString(application.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
    
    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
    return deviceUuid.toString();
  }
  
  public String getSecurityToken() {
    // Preferences are read only while the cached token is null or empty. After a non-empty token
    // is cached, it is reused until setUserId sets it to null or deleteSecurityToken empties it.
    if (securityToken == null || securityToken.equals("")) {
      SharedPreferences prefs = HappyStarApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      securityToken = prefs.getString("security_token", "");
    }
    
    return securityToken;
  }
  
  public void deleteSecurityToken() {
    SharedPreferences prefs = HappyStarApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Writes an empty string rather than removing the key. getSecurityToken then rereads the
    // preference on each call and finds it empty, which getUserProfile and updateUserProfile treat
    // as having no session.
    editor.putString("security_token", "");
    editor.commit();
    securityToken = "";
  }
  
  public boolean isInitialSetupComplete() {
    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Defaults to false when the flag was never written.
    return settings.getBoolean("initial_setup_complete", false);
  }
  
  public void setInitialSetupComplete(boolean complete) {
    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Editor editor = settings.edit();
    editor.putBoolean("initial_setup_complete", complete);
    editor.commit();
  }

  public void resetSession() {
    // Only the initial-setup flag is cleared. The user id, token, caches and in-memory profile
    // stay as they are.
    setInitialSetupComplete(false);
  }

  public void checkEmail(String emailAddress, SMILRequestor requestor) {
    // Each account call builds a fresh AccountRequestor, which reports straight to the given
    // requestor. No state in this class changes.
    final AccountRequestor accountReq = new AccountRequestor(application.getApplicationContext());
    accountReq.checkEmail(emailAddress, requestor);
      
  }

  public void submitAccount(String emailAddress, String password, boolean existingAccount, SMILRequestor requestor) {
    final AccountRequestor accountReq = new AccountRequestor(application.getApplicationContext());
    accountReq.submitAccount(emailAddress, password, existingAccount, requestor);

  }

  public void forgotPassword(String emailAddress, SMILRequestor requestor) {
    final AccountRequestor accountReq = new AccountRequestor(application.getApplicationContext());
    accountReq.forgotPassword(emailAddress, requestor);

  }
	
	private void getLocalBrand() {    
    // Asks for the single nearest store and, when one is found, adopts its brand and updates the
    // header logo. Errors and empty results leave the brand unchanged.
    getNearestStores(1, new SMILRequestor() {

      @Override
      public void processResult(Hashtable<String, Object> result) {
        if (result.containsKey("success")) {
          @SuppressWarnings("unchecked")
          ArrayList<Store> stores = (ArrayList<Store>) result.get("success");
          if (stores.size() > 0) {
            Store nearest = stores.get(0);
            preferredBrand = nearest.brand;
            HappyStarRewards.setHeaderLogo(preferredBrand);
          }
        }
      }

    });
	}
	
  public void checkIn(final SMILRequestor requestor)
  {   
    // Clearing the image cache also drops the cached live feed, so both are fetched again after a
    // check-in attempt.
    flushImageCache();
    getNearestStores(1, new SMILRequestor() {
    
      @Override
      public void processResult(Hashtable<String, Object> result) {
        // With no location provider, the user sees a resolve screen with a message and the
        // caller's requestor is never called.
        if (result.containsKey("no_provider")) {
          
          ResolveGenerator gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_NONE, "WE CAN'T GET YOUR CURRENT LOCATION, MAKE SURE YOUR PHONE HAS LOCATION SERVICES TURNED ON");
          HappyStarApplication.getInstance().showResolve(gen);
          
        } else if (result.containsKey("error")) {
          ResolveGenerator gen;
          // An exception whose message equals "Error processing server response." counts as a
          // server fault. Any other exception message, or an error value that is not an exception,
          // counts as a network fault.
          if (result.get("error") instanceof Exception) {
              Exception e = (Exception)result.get("error");
       
              if ("Error processing server response.".equalsIgnoreCase(e.getMessage())) {
                  gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_SERVER, null);
              } else {
                  gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_NETWORK, null);
              }
          } else {
              gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_NETWORK, null);
          }
          HappyStarApplication.getInstance().showResolve(gen);
          
          new Datum("check_in_failure",result.get("error").toString());
          
          
        } else if (result.containsKey("success")) {
          Hashtable<String, Object> status = new Hashtable<String, Object>();
          // Before the distance test and the server call, the requestor first gets an interim
          // status entry, so its processResult must accept tables without "success" or "error".
          status.put("status", "CHECKING YOU IN");
          requestor.processResult(status);
          
          @SuppressWarnings("unchecked")
          ArrayList<Store> stores = (ArrayList<Store>) result.get("success");
          if (stores.size() > 0) {
            final Store store = stores.get(0);
            // Street and city joined by a space. The same text goes into the logs, the
            // last_checkin_location preference and the profile.
            final String location = store.street + " " + store.city;
            // The allow_checkin_anywhere preference skips the distance test, so any nearest store
            // is accepted.
            boolean allowCheckInAnywhere = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("allow_checkin_anywhere", false);
            // Example: an accuracy of 400 with the cushion of 250 accepts a store 650 away but not
            // one 651 away.
            if (allowCheckInAnywhere || store.distance <= locationAccuracy + LOCATION_CUSHION) {
              Datum notatastoreDatum = new Datum("check_in","is_not_at_store_false");
              notatastoreDatum.addDatum(new Datum("Nearest_Store",String.valueOf(location)));
              notatastoreDatum.addDatum(new Datum("Distance_From_Store",String.valueOf(store.distance)));
              notatastoreDatum.addDatum(new Datum("Location_Accuracy",String.valueOf(locationAccuracy)));
              Logging.logDatum(InsightType.INSIGHT_510,ErrorLevel.INFO,notatastoreDatum);
              // User is within acceptable range of store, request check in
              CheckInRequestor req = new CheckInRequestor(application.getApplicationContext());
              req.checkIn(userId, store, new SMILRequestor() {

                @Override
                public void processResult(Hashtable<String, Object> result) {
                 
                  if (result.containsKey("next_time")) {
                    // This store is not allowing any check-ins until a later time, end the check-in
                    requestor.processResult(result);
                    checkedIn = true;
                    
                  } else if (result.containsKey("error")) {
                    Exception e = (Exception)result.get("error");
    
                    ResolveGenerator gen;
                    if ("Error processing server response.".equalsIgnoreCase(e.getMessage())) {
                        gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_SERVER, null);
                    } else {
                        gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_NETWORK, null);
                    }
                    HappyStarApplication.getInstance().showResolve(gen);
                  } else if (result.containsKey("message")) {
                    
                    // A plain server message is shown as it stands and ends the check-in. The
                    // caller's requestor is not called on this path.
                    String message = result.get("message").toString();
                    
                    ResolveGenerator gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_NONE, message);
                    HappyStarApplication.getInstance().showResolve(gen);
                  
                  } else if (result.containsKey("success")) {
                    // Check-in successful, update user settings, push rewards data to main thread
                    checkedIn = true;
                    // storeId is sent with every later redemption, start and final alike, so
                    // rewards redeemed after this check-in carry this store's id.
                    storeId = store.id;
                    if (store.brand == Brand.HARDEES) {
                      preferredBrand = Brand.HARDEES;
                    } else {
                      preferredBrand = Brand.CARLS;
                    }
                    
                    HappyStarRewards.setHeaderLogo(preferredBrand);

                    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    Editor editor = settings.edit();
                    editor.putString("last_checkin_location", location);
                    // The brand is saved as 1 for HARDEES and 0 otherwise, the same codes
                    // loadUserId reads back at start-up.
                    if (preferredBrand == Brand.HARDEES) {
                      editor.putInt("brand", 1);
                    } else {
                      editor.putInt("brand", 0);
                    }
                    editor.commit();
                    
                    JSONObject json = (JSONObject)result.get("success");
                    
                    // Changes the in-memory profile only. Nothing is sent to the server at this
                    // point.
                    if (profile != null) {
                      profile.totalCheckIns++;
                      profile.lastCheckinLocation = location;
                    }

                    try {
                      // A settings_updated_at newer than the held settings triggers a refresh
                      // without a reward fetch. If the key is missing, getString throws and no
                      // refresh happens.
                      String timestamp = json.getString("settings_updated_at");
                      updateMasterSettings(timestamp, false);
                    } catch (JSONException e) {
                    }
                    
                    if (json.has("wheel")) {
                      // Any caller already waiting for a wheel is dropped before the parse. With
                      // no caller waiting, the parsed wheel stays held with requestingWheel true
                      // until getWheel claims it.
                      wheelRequestor = null;
                      requestingWheel = true;
                      wheelData = null;
                      // From here, shouldShowRecoverydialog reports true until
                      // clearRecoveryDialogFlag runs, as finalizeRedemption does.
                      setRecoveryDialogFlag();
                      final WheelRequestor req = new WheelRequestor(application.getApplicationContext());
                      req.parseWheelfromJSONObject(json, new SMILRequestor() {

                        @Override
                        public void processResult(Hashtable<String, Object> result) {
 
                          if (result.containsKey("error")) {
                            wheelData = null;
                            // A later getWheel() then fetches a wheel of its own.
                            requestingWheel = false;
                          } else if (result.containsKey("success")) {
                            wheelData = (WheelData) result.get("success"); 
                                // The user's prize id goes into the recovered-rewards map with the
                                // current time and is written to preferences, where it stays until
                                // finalizeRedemption removes it.
                                addRecoveredPrizeIdToCache(wheelData.usersPrizeId); 
                          }
                         
                          // The wheel is handed over and cleared here only if getWheel was called
                          // while the parse ran. Otherwise it stays held for the next getWheel.
                          if (wheelRequestor != null) {
                            wheelRequestor.processResult(result);
                            wheelRequestor = null;
                            wheelData = null;
                            requestingWheel = false;
                          }
                        }
                        
                      });
                    }
                    
                    Hashtable<String, Object> response = new Hashtable<String, Object>();
                    // The caller hears of success, with the server's JSON, before the sync and the
                    // social posts start.
                    response.put("success", json);
                    requestor.processResult(response);
                    
                    // Perform profile/menu server sync
                    startServerSync(false);
                    
                    String brand;
                    // SMIL.getInstance() is this object unless finish() ran meanwhile. The brand
                    // named is the one this check-in just set.
                    if (SMIL.getInstance().preferredBrand == Brand.HARDEES) {
                    	brand = "Hardee's";
                    } else {
                    	brand = "Carl's Jr.";
                    }
                    String status = "The more I check in at " + brand + "\u00ae with the Happy Star Rewards\u2122 mobile app, the more premium rewards I can win. Pretty nice.";
                    
                    // Each network gets the post only when the profile opts in and its session is
                    // valid. Null requestors are passed, so the outcomes are discarded.
                    if (profile.postCheckInToFacebook && facebookSessionActive()) {
                      facebookPostStatusUpdate(status, null);
                    }
                    
                    if (profile.postCheckInToTwitter && twitterSessionActive()) {
                       twitterPostTweet(status, null, null); 
                    }
                    
                    if (profile.postCheckInToFoursquare && foursquareSessionActive()) {
                       foursquareCheckIn(store.foursquareVenueId, null);
                    }
                  }
                }
                
              });
            }
            else {
            	// The nearest store is too far away. The event is logged at DEBUG, and a resolve
            	// screen built from that store is shown. The caller got only the earlier status
            	// entry.
            	Datum notatastoreDatum = new Datum("check_in","is_not_at_store_true");
              notatastoreDatum.addDatum(new Datum("Nearest_Store",String.valueOf(location)));
              notatastoreDatum.addDatum(new Datum("Distance_From_Store",String.valueOf(store.distance)));
              notatastoreDatum.addDatum(new Datum("Location_Accuracy",String.valueOf(locationAccuracy)));
            	Logging.logDatum(InsightType.INSIGHT_510,ErrorLevel.DEBUG,notatastoreDatum);
              // User is outside acceptable range, show error and quit               
              ResolveGenerator gen = new ResolveGenerator(store);
                    
              HappyStarApplication.getInstance().showResolve(gen);
            }
          } else {
            // No stores were found, show error and quit
            ResolveGenerator gen = new ResolveGenerator(CheckInError.CHECKIN_ERROR_GPS, "");
            HappyStarApplication.getInstance().showResolve(gen);
          }
        }        
      }
    
    });
  }
	
  public void getSavedRewards(final SMILRequestor requestor) {
    // The newest caller replaces any earlier one. If a fetch is already running, this assignment
    // is all that happens, and the running fetch answers this caller.
    rewardsRequestor = requestor;
    if (!requestingRewards) {
      requestingRewards = true;
		RewardsRequestor reqRewards = new RewardsRequestor(application.getApplicationContext());
    	reqRewards.getRewards(userId, new SMILRequestor() {
    		// One log entry per fetch, created with the callback object, so each fetch logs its
    		// own outcome.
    		final Datum savedrewardsDatum = new Datum("saved_rewards", "percieved_rewards");
    		@Override
    		public void processResult(Hashtable<String, Object> result) {
    			if (result.containsKey("error")) {
    				rewards = null;
    				savedrewardsDatum.addDatum(new Datum("error_requesting_rewards", "Error:"+ result.get("error")));
    				Logging.logDatum(InsightType.INSIGHT_527,ErrorLevel.WARN, savedrewardsDatum);
    			} else if (result.containsKey("success")) {
    				rewards = (ArrayList<Reward>)result.get("success");
    				savedrewardsDatum.addDatum(new Datum("success_requesting_rewards", "Success:"+ result.get("success")));
    				Logging.logDatum(InsightType.INSIGHT_527,ErrorLevel.INFO, savedrewardsDatum);
    				requestingRewards = false;
    			}
    			// The requestor is read when the answer arrives, so a caller that registered
    			// during the fetch is the one answered. It stays set afterwards, so a reward fetch
    			// by startServerSync(true) also reports to it and then clears it.
    			if (rewardsRequestor != null) {
    				rewardsRequestor.processResult(result);
    			}
    			requestingRewards = false;
    		}
    	});
    }
  }

  public void deleteSavedReward(final Reward r) {
      // Only the server deletion is requested. The local rewards list is left as it is.
      final RewardsDeletionRequestor req = new RewardsDeletionRequestor(application.getApplicationContext(),userId);
      req.deleteReward(r);
  }
  
  /**
   * One counter serves both list-row requestor ids and image request ids. It is updated only
   * inside nextSmilRequestorId, under the class lock.
   */
  private static long lastSmilRequestorId = 0;

  /** An id for getImageFromURL that no other list row or image request holds; ids start at 1. */
  public static synchronized long nextSmilRequestorId() {
    return ++lastSmilRequestorId;
  }

  public void getImageFromURL(String url, int thumbnailFactor, long smilRequestorId, SMILRequestor requestor) {    
    // Example: the same URL at factor 1 and factor 2 gives two separate keys. A cache hit answers
    // the requestor at once, on the calling thread.
    if(imageCache.get(String.valueOf(thumbnailFactor)+url)!= null) {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      result.put("success", imageCache.get(String.valueOf(thumbnailFactor)+url));
      requestor.processResult(result);
    }
    else {       

      ImageRequestor req = new ImageRequestor(application.getApplicationContext(), this);
      // An id of 0, as the shorter overloads pass, skips tracking. Such a request gets no entry in
      // imageRequestMap.
      if (smilRequestorId > 0) {
        // The image request id comes from the same counter as the requestor ids, so no two
        // requests share one.
        long imageRequestorId = nextSmilRequestorId();
        req.setId(imageRequestorId);
        req.setRequestorId(smilRequestorId);
        // Registering replaces any earlier request id for the same row, which makes that earlier
        // request count as stale.
        addImageRequestEntry(smilRequestorId, imageRequestorId);
      }
      req.getImageFromURL(url, thumbnailFactor, requestor);
    }
  }
  
  public void getImageFromURL(String url, int thumbnailFactor, SMILRequestor requestor) {
    getImageFromURL(url, thumbnailFactor, 0, requestor);
  }
  
  public void getImageFromURL(String url, SMILRequestor requestor) {
    getImageFromURL(url, 1, requestor);
  }
  
  private void addImageRequestEntry(long SMILRequestorID, long ImageRequestorID) {
    try {
      // Overwrites any earlier entry for the row, so only the newest request id is held.
      imageRequestMap.put(String.valueOf(SMILRequestorID), ImageRequestorID);
    } catch (JSONException e) { }
  }

  protected boolean isImageRequestStillValid(long ImageRequestorId, long SMILRequestorId) {
    // optLong gives 0 when the row has no entry, and 0 counts as valid. Example: row 5 requests
    // image 6 and then image 7. The map holds 5 to 7, so a late answer for 6 is stale and one for
    // 7 is valid.
    long irId = imageRequestMap.optLong(String.valueOf(SMILRequestorId));
    return irId == 0 || irId == ImageRequestorId;
  }

  /**
   * If a check-in wheel parse has finished, answer from it. If a request is already running, only
   * the newest requestor is stored and it is answered when that request completes. Otherwise fetch
   * a new wheel. After a wheel has been delivered, the cached wheel is cleared, except when one
   * held with no request running is handed out.
   */
  public void getWheel(final SMILRequestor requestor) {
    // The newest caller always replaces any waiting one, so only the latest caller is answered.
    wheelRequestor = requestor;
    
    // The check-in parse finished while marked in progress. That wheel is handed over, and all
    // wheel state is reset.
    if (requestingWheel && wheelData != null) {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      result.put("success", wheelData);
      wheelRequestor.processResult(result);
      requestingWheel = false;
      wheelRequestor = null;
      wheelData = null;
    } else if (!requestingWheel || wheelData != null) {
      if (wheelData == null) {
        requestingWheel = true;
        
        // The breakfast wheel applies before 10:30
        Date now = new Date();
        SimpleDateFormat df1 = new SimpleDateFormat("HHmm");
        String strTime = df1.format(now);
        // HHmm gives 24-hour digits. 09:05 becomes "0905", which is 905 and breakfast, while 10:30
        // becomes 1030 and lunch_dinner.
        int iTime = Integer.parseInt(strTime);
        
        String mealPeriod = "breakfast";
        if (iTime >= 1030) {          
          mealPeriod = "lunch_dinner";
        }
      
        WheelRequestor req = new WheelRequestor(application.getApplicationContext());
        req.getWheel(preferredBrand, userId, mealPeriod, new SMILRequestor() {

          @Override
          public void processResult(Hashtable<String, Object> result) {
            if (result.containsKey("error")) {
              wheelData = null;
            } else if (result.containsKey("success")) {
              wheelData = (WheelData) result.get("success");
            }
           
              // Whichever caller is stored when the fetch ends is answered, and all wheel state is
              // then cleared, so a fetched wheel is never kept for reuse.
              wheelRequestor.processResult(result);
              requestingWheel = false;
              wheelRequestor = null;
              wheelData = null;
            
            
          }
          
        });
      } else {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put("success", wheelData);
        // wheelData is left set, so repeated calls keep returning the same wheel without a fetch
        // until a check-in or fetch replaces it.
        wheelRequestor.processResult(result);
        requestingWheel = false;
        wheelRequestor = null;
      }
    }
  }

  public void getRecoveredPrizeIds(SMILRequestor req) {
    if (recoveredRewards == null) {
      // Loads the map from preferences on first use.
      loadRecoveredRewards();
    }
    
    if (req != null) {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      // The caller receives the same JSONObject this class holds, so changes it makes also change
      // the cache, though they are not written to preferences.
      result.put("success", recoveredRewards);
      req.processResult(result);
    }
  }
  
  public void addRecoveredPrizeIdToCache(String prizeId) {
    if (recoveredRewards == null) {
      loadRecoveredRewards();
    }
    
    try {
      // Adding an id that is already present replaces its time. Every add rewrites the whole map
      // to preferences.
      recoveredRewards.put(prizeId, System.currentTimeMillis());
      storeRecoveredRewards(recoveredRewards);
    } catch (JSONException e) {
    }
  }
  
  public void removeRecoveredPrizeIdFromCache(String prizeId) {
    if (recoveredRewards == null) {
      loadRecoveredRewards();
    }
    
    // Removing an id that is not present changes nothing, but the preference is still rewritten.
    recoveredRewards.remove(prizeId);
    
    storeRecoveredRewards(recoveredRewards);
  }
  
  public boolean isRewardInProgress(String rewardId) {
    if (activeRedemptions == null) {
      SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      
      try {
        // An empty or unparsable preference gives an empty map, because new JSONObject("") throws
        // JSONException.
        activeRedemptions = new JSONObject(prefs.getString("active_redemptions", ""));
      } catch (JSONException e) {
        activeRedemptions = new JSONObject();
      }
    }
    
    // A reward counts as in progress when it has a nonzero start time stored by
    // getRedemptionStartTime.
    return (activeRedemptions.optLong(rewardId) != 0);
  }
  
  public boolean shouldShowRecoverydialog() {
    // Defaults to false when the flag was never written.
    return application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("show_recovery_dialog", false);
  }
  
  public void setRecoveryDialogFlag() {
    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Editor editor = settings.edit();
    editor.putBoolean("show_recovery_dialog", true);
    editor.commit();
  }
  
  public void clearRecoveryDialogFlag() {
    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Editor editor = settings.edit();
    editor.putBoolean("show_recovery_dialog", false);
    editor.commit();
  }
  
  private void loadRecoveredRewards() {
    SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    try {
      // A missing preference reads as "", and parsing that throws, so the map starts empty.
      recoveredRewards = new JSONObject(prefs.getString("recovered_rewards", ""));
    } catch (JSONException e) {
      recoveredRewards = new JSONObject();
    }
  }
  
  private void storeRecoveredRewards(JSONObject rewards) {
    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Editor editor = settings.edit();
    editor.putString("recovered_rewards", rewards.toString());
    editor.commit();
    
    // The given object also becomes the cached map, so a caller can pass a new map to replace it.
    recoveredRewards = rewards;
  }
  
  public void startRedemption(Reward r, SMILRequestor requestor) {
    // The first call for a reward stores the current time, and later calls return that stored
    // time. Example: a redemption started at time T and reopened later still reports T.
    long startTime = getRedemptionStartTime(r.id);
    
    Hashtable<String, Object> result = new Hashtable<String, Object>();
    result.put("success", startTime);
    // The caller is answered before the server is told. The start request's own outcome is
    // discarded through its null requestor.
    requestor.processResult(result);
    
    RedemptionRequestor req = new RedemptionRequestor(application.getApplicationContext());
    req.redeemReward(userId, r, storeId, false, null);
    
  }
  
  public void finalizeRedemption(Reward r, SMILRequestor requestor) {
    // Local clean-up happens before the server call, so the reward stops counting as in progress
    // and leaves the recovery cache whatever that call returns.
    deleteRedemptionStartTime(r.id);
    removeRecoveredPrizeIdFromCache(String.valueOf(r.id));
    clearRecoveryDialogFlag();

    RedemptionRequestor req = new RedemptionRequestor(application.getApplicationContext());
    req.redeemReward(userId, r, storeId, true, requestor);
    
    // Ids are compared ignoring case, and every matching entry is removed. The iterator's own
    // remove keeps the loop valid while the list shrinks.
    if (rewards != null) {
      Iterator<Reward> iter = rewards.iterator();
      while (iter.hasNext()) {
        Reward listed = iter.next();
        if (listed.id.equalsIgnoreCase(r.id)) {
          iter.remove();
        }
      }     
    }
  }
  
  /**
   * A promo is saved only once. It is added to the local list (when loaded) at once and then fetched
   * again so that the server's full reward fields replace the local copy.
   */
  public void savePromoOffer(Reward r) {
    // PromoLog decides whether this promo was saved before. The save itself goes to the server as
    // a non-final redemption with no requestor.
    if (!PromoLog.isPromoSaved(r.id) ) {
      RedemptionRequestor req = new RedemptionRequestor(HappyStarApplication.getContext());
      req.redeemReward(userId, r, storeId, false, null);
      if (rewards != null) {
        rewards.add(r);
      }
      //Redownload rewards from server so that the reward now contains all necessary fields to be redeemed if it is selected from the list
      getSavedRewards(null);
    }
  }
  
  public void trackEvent(String eventAction, String eventLabel) {
    EventTracker track = new EventTracker(application.getApplicationContext());
    // Each event is tagged with the brand current at the time of the call.
    track.trackEvent(preferredBrand, eventAction, eventLabel);
  }
   
  public Facebook getFacebookObject() {
    // The Facebook accessors build the client and restore the saved session on first use, so they
    // never return or use a null client.
    if(mFacebook == null) {
      loadFacebook();
    } 
    return mFacebook;
  }

  
  public boolean facebookSessionActive() {    
    if(mFacebook == null) {
      loadFacebook();
    }
    
    return mFacebook.isSessionValid();
  }
  
  public String getFacebookAuthToken() {
    if(mFacebook == null) {
      loadFacebook();
    }
    
    return mFacebook.getAccessToken();
  }

  public void facebookLogIn(final Activity caller, final SMILRequestor requestor) {
    final DialogListener authListener = new DialogListener() {
      // Holds a single result table that every callback of this login fills and passes on.
      final Hashtable<String, Object> result = new Hashtable<String, Object>();
    
      @Override
        public void onComplete(Bundle values) {
          // On success, the profile lookup starts first and shows its progress dialog on caller.
          // The session is then saved, and the requestor gets the dialog's values.
          requestFacebookProfile(caller);
          FacebookSessionStore.save(mFacebook, application.getApplicationContext());
      
          result.put("success", values);
          
          if (requestor != null) {
              requestor.processResult(result);
          }
        }

        @Override
        public void onFacebookError(FacebookError error) {
          // An invalid_key error restarts authorization with the same listener and activity code
          // -1. The requestor hears only of other errors.
          if (error.getMessage().equalsIgnoreCase("invalid_key")) {
            mFacebook.authorize(caller, FACEBOOK_PERMISSIONS, -1, this);
          } else {      
            result.put("error", error);
            
            if (requestor != null) {
              requestor.processResult(result);
            }
          }
        }

        @Override
        public void onError(DialogError error) {
            result.put("error", error);
            
            if (requestor != null) {
                requestor.processResult(result);
            }
        }

        @Override
        public void onCancel() {
            result.put("error", "Action Canceled");
                
            if (requestor != null) {
                requestor.processResult(result);
            }
        }
    };
   
    try {
      if(mFacebook == null) {
        loadFacebook();
      }
      // Any exception thrown while starting authorization is swallowed, and the requestor is not
      // called.
      mFacebook.authorize(caller, FACEBOOK_PERMISSIONS, authListener);
    } catch(Exception e) {
    }
  }
  
  public void facebookLogOut(final SMILRequestor requestor) {
    if(mFacebook == null) {
      loadFacebook();
    }
    
    // A fresh runner is built for the logout. Its four failure callbacks do nothing, so the
    // requestor hears only of success.
    AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
    asyncRunner.logout(application.getApplicationContext(), new RequestListener() {
    
      @Override
      public void onMalformedURLException(MalformedURLException e, Object state) {
        /* Nothing to do here */
      }
    
      @Override
      public void onIOException(IOException e, Object state) {
        /* Nothing to do here */
      }
    
      @Override
      public void onFileNotFoundException(FileNotFoundException e, Object state) {
        /* Nothing to do here */
      }
    
      @Override
      public void onFacebookError(FacebookError e, Object state) {
        /* Nothing to do here */
      }
    
      @Override
      public void onComplete(String response, Object state) {
        // The saved session and the profile's Facebook fields are cleared on the listener's
        // thread. The profile update and the answer then go through mHandler.
        FacebookSessionStore.clear(application.getApplicationContext());
        profile.facebookId = "";
        profile.facebookUsername = "";
        
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            // With no requestor, the cleared fields stay local and are not sent to the server.
            if (requestor != null) {
              updateUserProfile(profile, null);
              Hashtable<String, Object> result = new Hashtable<String, Object>();
              result.put("success", "Facebook Logout Complete");
              requestor.processResult(result);
            }
          }
          
        });
      }
    });
  }
  
  public void facebookPostStatusUpdate(String update, final SMILRequestor requestor) {           
    if(mFacebook == null) {
      loadFacebook();
    }
    
    Bundle params = new Bundle();
    params.putString("message", update);
    
    // This relies on mAsyncRunner, which only loadFacebook creates. Transport and Facebook errors
    // are ignored, so the requestor hears only the parse outcome.
    mAsyncRunner.request("me/feed", params, "POST", new RequestListener() {
      @Override
      public void onIOException(IOException e, Object state) {
        
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException e, Object state) {

      }

      @Override
      public void onMalformedURLException(MalformedURLException e, Object state) {

      }

      @Override
      public void onFacebookError(FacebookError e, Object state) {

      }

      @Override
      public void onComplete(String response, Object state) {
        try {
          // Success is posted through mHandler, but parse errors and a FacebookError from parsing
          // call the requestor directly on the listener's thread.
          JSONObject json = Util.parseJson(response);
          final String postId = json.getString("id");
          
          mHandler.post(new Runnable() {
        
            @Override
            public void run() {
              if (requestor != null) {
                Hashtable<String, Object> result = new Hashtable<String, Object>();
                result.put("success", postId);
                requestor.processResult(result);
              }
            }
          
          });
        } catch (JSONException e) {
          if (requestor != null) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            result.put("error", e);
            requestor.processResult(result);
          }
        } catch (FacebookError e) {
          if (requestor != null) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            result.put("error", e.getMessage());
            requestor.processResult(result);
          }
        }
      }
    }, null);
  }
  
  public void facebookLikePost(String postId, final SMILRequestor requestor) {           
    if(mFacebook == null) {
      loadFacebook();
    }
    
    Bundle params = new Bundle();
    String strUrl = postId + "/likes";
    
    mAsyncRunner.request(strUrl, params, "POST", new RequestListener() {
      @Override
      public void onIOException(IOException e, Object state) {
        
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException e, Object state) {

      }

      @Override
      public void onMalformedURLException(MalformedURLException e, Object state) {

      }

      @Override
      public void onFacebookError(FacebookError e, Object state) {

      }

      @Override
      public void onComplete(String response, Object state) {
        try {
          JSONObject json = Util.parseJson(response);
          // optString gives "" when the reply has no id, so success is reported even then. This
          // postId is the reply's id and hides the method's parameter of the same name.
          final String postId = json.optString("id", "");
          
          mHandler.post(new Runnable() {
        
            @Override
            public void run() {
              if (requestor != null) {
                Hashtable<String, Object> result = new Hashtable<String, Object>();
                result.put("success", postId);
                requestor.processResult(result);
              }
            }
          
          });
        } catch (JSONException e) {
          if (requestor != null) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            result.put("error", e);
            requestor.processResult(result);
          }
        } catch (FacebookError e) {
          if (requestor != null) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            result.put("error", e.getMessage());
            requestor.processResult(result);
          }
        }
      }
    }, null);
  }
  
  public void facebookCommentOnPost(Activity caller, String postId, String comment, final SMILRequestor requestor) {           
    if (mFacebook == null) {
      loadFacebook();
   }
   
   // Commenting needs a valid session, or the requestor gets an error at once. Here transport and
   // Facebook errors are reported too, and those callbacks call the requestor without a null
   // check, so a requestor must be given.
   if (facebookSessionActive()) {   
      Bundle params = new Bundle();
      params.putString("message", comment);
      String strUrl = postId + "/comments";
       
       mAsyncRunner.request(strUrl, params, "POST", new RequestListener() {
          @Override
          public void onMalformedURLException(MalformedURLException e, Object state) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
           result.put("error", e);
           requestor.processResult(result);
          }
    
          @Override
          public void onIOException(IOException e, Object state) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
           result.put("error", e);
           requestor.processResult(result);
          }
    
          @Override
          public void onFileNotFoundException(FileNotFoundException e, Object state) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
           result.put("error", e);
           requestor.processResult(result);
          }
    
          @Override
          public void onFacebookError(FacebookError e, Object state) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
           result.put("error", e);
           requestor.processResult(result);
          }
    
          @Override
          public void onComplete(String response, Object state) {
            try {
              JSONObject json = Util.parseJson(response);
              final String postId = json.optString("id", "");
              
              mHandler.post(new Runnable() {
            
                @Override
                public void run() {
                  if (requestor != null) {
                    Hashtable<String, Object> result = new Hashtable<String, Object>();
                    result.put("success", postId);
                    requestor.processResult(result);
                  }
                }
              
              });
            } catch (JSONException e) {
              if (requestor != null) {
                Hashtable<String, Object> result = new Hashtable<String, Object>();
                result.put("error", e);
                requestor.processResult(result);
              }
            } catch (FacebookError e) {
              if (requestor != null) {
                Hashtable<String, Object> result = new Hashtable<String, Object>();
                result.put("error", e.getMessage());
                requestor.processResult(result);
              }
            }
          }
      }, null);
    } else {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
     result.put("error", new Exception("You need to log in to Facebook before posting comments."));
     requestor.processResult(result);
    }
  }

  
  public boolean twitterSessionActive() {    
    // Builds the client and restores the stored session on first use.
    if(mTwitter == null) {
      loadTwitter();
    }
    
    return mTwitter.isSessionValid();
  }
  
  public void twitterLogIn(Context caller, final SMILRequestor requestor) {    
    if(mTwitter == null) {
      loadTwitter();
    }
    
    mTwitter.authorize(caller, new com.twitter.android.Twitter.DialogListener() {
      final Hashtable<String, Object> result = new Hashtable<String, Object>();
    
      @Override
        public void onComplete(Bundle values) {
          // The authorized session is saved so that loadTwitter can restore it in a later run.
          TwitterSessionStore.save(mTwitter, application.getApplicationContext());
      
          result.put("success", values);
          
          if (requestor != null) {
              requestor.processResult(result);
          }
        }

        @Override
        public void onTwitterError(Error error) {
            result.put("error", error);
            
            if (requestor != null) {
                requestor.processResult(result);
            }
        }

        @Override
        public void onError(com.twitter.android.DialogError e) {
            result.put("error", e);
            
            if (requestor != null) {
                requestor.processResult(result);
            }
        }

        @Override
        public void onCancel() {
            result.put("error", "Action Canceled");
                
            if (requestor != null) {
                requestor.processResult(result);
            }
        }
    });
  }
  
  public void twitterLogOut(SMILRequestor requestor) {   
    // Dropping the client makes the next use build a new one through loadTwitter, from the store
    // that is cleared on the next line.
    mTwitter = null;
    TwitterSessionStore.clear(application.getApplicationContext());
    
    if (requestor != null) {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      result.put("success", "Twitter Logout Complete");
      requestor.processResult(result);
    }
  }
  
  public void twitterPostTweet(String tweet, String inReplyTo, final SMILRequestor requestor) {    
    if(mTwitter == null) {
      loadTwitter();
    }
    
    // One poster per call. A callback stores either an exception or the response, then posts the
    // poster to mHandler, so the requestor runs on that handler's thread.
    final com.belvarix.happystarrewards.model.SMIL.SMILResultPoster mrResults = new SMIL.SMILResultPoster(requestor);
    AsyncTwitterRunner runner = new AsyncTwitterRunner(mTwitter);
    runner.postTweet(tweet, inReplyTo, new TwitterRequestListener() {
      @Override
      public void onMalformedURLException(MalformedURLException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onIOException(IOException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onOAuthNotAuthorizedException(OAuthNotAuthorizedException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onComplete(String response) {
        // Errors are posted whether or not a requestor exists, but success only when one does.
        // With none, SMILResultPoster.run does nothing either way.
        if (requestor != null) {
          mrResults.setResult(response);
          mHandler.post(mrResults);
        }
      }
    });
  }
  
  public void twitterFollowBrand(Brand brand, final SMILRequestor requestor) {    
    if(mTwitter == null) {
      loadTwitter();
    }
    
    final com.belvarix.happystarrewards.model.SMIL.SMILResultPoster mrResults = new SMIL.SMILResultPoster(requestor);
    // The account handle is chosen from the brand. Any brand other than HARDEES gets the second
    // handle.
    String feed;
    if (brand == Brand.HARDEES) {
      feed = "hardees";
    } else {
      feed = "carlsjr";
    }
    
    AsyncTwitterRunner runner = new AsyncTwitterRunner(mTwitter);
    runner.followFeed(feed, new TwitterRequestListener() {
      @Override
      public void onMalformedURLException(MalformedURLException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onIOException(IOException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onOAuthNotAuthorizedException(OAuthNotAuthorizedException e) {
        mrResults.setException(e);
        mHandler.post(mrResults);
      }

      @Override
      public void onComplete(String response) {
        if (requestor != null) {
          mrResults.setResult(response);
          mHandler.post(mrResults);
        }
      }
    });
  }
  
  public boolean foursquareSessionActive() {    
    // Builds the client and restores the stored session on first use.
    if(mFoursquare == null) {
      loadFoursquare();
    }
    
    return mFoursquare.isSessionValid();
  }
  
  public void foursquareLogIn(Context caller, final SMILRequestor requestor) {    
    if(mFoursquare == null) {
      loadFoursquare();
    }
    
    // Authorization uses the Twitter DialogListener interface. On success the session is saved so
    // that loadFoursquare can restore it.
    mFoursquare.authorize(caller, new com.twitter.android.Twitter.DialogListener() {
      final Hashtable<String, Object> result = new Hashtable<String, Object>();
    
      @Override
        public void onComplete(Bundle values) {
          FoursquareSessionStore.save(mFoursquare, application.getApplicationContext());
      
          result.put("success", values);
          
          if (requestor != null) {
              requestor.processResult(result);
          }
        }

        @Override
        public void onTwitterError(Error error) {
            result.put("error", error);
            
            if (requestor != null) {
                requestor.processResult(result);
            }
        }

        @Override
        public void onError(com.twitter.android.DialogError e) {
            result.put("error", e);
            
            if (requestor != null) {
                requestor.processResult(result);
            }
        }

        @Override
        public void onCancel() {
            result.put("error", "Action Canceled");
                
            if (requestor != null) {
                requestor.processResult(result);
            }
        }
    });
  }
  
  public void foursquareLogOut(SMILRequestor requestor) {   
    // Dropping the client makes the next use build a new one from the store cleared on the next
    // line.
    mFoursquare = null;
    FoursquareSessionStore.clear(application.getApplicationContext());
    
    if (requestor != null) {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      result.put("success", "Foursquare Logout Complete");
      requestor.processResult(result);
    }
  }
  
  public void foursquareCheckIn(String venueId, SMILRequestor requestor) {    
    if(mFoursquare == null) {
      loadFoursquare();
    }
    
    final com.belvarix.happystarrewards.model.SMIL.SMILResultPoster mrResults = new SMIL.SMILResultPoster(requestor);
    AsyncFoursquareRunner runner = new AsyncFoursquareRunner(mFoursquare);
    // Only authorization failures and completion are reported, and only when a requestor is given.
    runner.checkIbn(venueId, new FoursquareRequestListener() {
      @Override
      public void onOAuthNotAuthorizedException(OAuthNotAuthorizedException e) {
        if (requestor != null) {
          mrResults.setException(e);
          mHandler.post(mrResults);
        }
      }

      @Override
      public void onComplete(String response) {
        if (requestor != null) {
          mrResults.setResult(response);
          mHandler.post(mrResults);
        }
      }
    });
  }
	
	public void getMenu(final Brand brand, final SMILRequestor requestor) {
    // One MenuRequestor is created lazily and reused for every menu request and for the menu sync
    // in startServerSync.
    if (menuRequestor == null) {
      menuRequestor = new MenuRequestor(application.getApplicationContext());
    }
    
    menuRequestor.getMenu(brand, requestor);
  }
	
  public void getNearestStores(int quantity, SMILRequestor requestor) {
    // The KnowWhereRequestor is created on first use and shared by nearest-store and search
    // lookups.
    if (kwRequestor == null) {
      kwRequestor = new KnowWhereRequestor(application.getApplicationContext());
    }
    
    kwRequestor.getNearestStores(quantity, requestor);
  }
 
  public void searchStoresByLocation(String searchTerm, int quantity, SMILRequestor requestor) {
    if (kwRequestor == null) {
      kwRequestor = new KnowWhereRequestor(application.getApplicationContext());
    }
    
    kwRequestor.getLocationsFromSearch(searchTerm, quantity, requestor);
  }
  
  public void getFAQs(final SMILRequestor requestor) {
    // Answers from faqs when it is held. Otherwise the FAQRequestor answers the caller directly,
    // and this class keeps no copy.
    if (faqs == null) {
      FAQRequestor req = new FAQRequestor(application.getApplicationContext());
      req.getFAQs(requestor);
    } else {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      result.put("success", faqs);
      requestor.processResult(result);
    }
  }
  
  public void getYouTubeVideos(final Brand brand, final SMILRequestor requestor) {
      // A new requestor is built for each call, and nothing is cached.
      YouTubeRequestor req = new YouTubeRequestor();
      req.getVideos(brand, requestor);
  }
  
  public void getUserProfile(final SMILRequestor requestor) {
    final String token = getSecurityToken();
    
    // With no token, nothing happens and the requestor is never called.
    if (token != null && !token.equalsIgnoreCase("")) {
      if (profile == null) {
        ProfileRequestor req = new ProfileRequestor(application.getApplicationContext(), userId, preferredBrand);
        req.getProfile(new SMILRequestor() {

          @Override
          public void processResult(Hashtable<String, Object> result) {
            // A failed fetch installs an empty Profile and still reports it as success, so callers
            // get a profile either way.
            if (result.containsKey("error")) {
              profile = new Profile();
            } else if (result.containsKey("success")) {
              profile = (Profile) result.get("success");
            }
            
            if (requestor != null) {
              Hashtable<String, Object> r = new Hashtable<String, Object>();
              r.put("success", profile);
              requestor.processResult(r);
            }
          }
          
        });
      } else if (requestor != null) {
          Hashtable<String, Object> result = new Hashtable<String, Object>();
          result.put("success", profile);
          requestor.processResult(result);
      }
    }
  }
  
  public void updateUserProfile(Profile newProfile, final SMILRequestor requestor) {
      String token = getSecurityToken();
      
      // With no token, neither the local profile nor the requestor is touched.
      if (token != null && !token.equalsIgnoreCase("")) {
        // The new profile is used locally at once, before the server answers. A success replaces
        // it with the server's copy, and on error the local copy stays.
        profile = newProfile;
        
        ProfileRequestor req = new ProfileRequestor(application.getApplicationContext(), userId, preferredBrand);
        req.updateProfile(newProfile, new SMILRequestor() {

          @Override
          public void processResult(Hashtable<String, Object> result) {
              if (result.containsKey("success")) {
                  profile = (Profile) result.get("success");
              }
              
              if (requestor != null) {
                  requestor.processResult(result);
              }
          }
            
        });
      }
  }
  
  /**
   * Facebook and Twitter posts are merged into one list, sorted after each feed arrives. The
   * requestor is therefore called once per feed that succeeds, each time with the whole list so
   * far, and once with the error of each feed that fails.
   */
  public void getHappyStarLiveFeed(Brand brand, final SMILRequestor requestor) {
    final SMILRequestor req = requestor;
    SMILRequestor aggregator = new SMILRequestor() {

      @Override
      public void processResult(Hashtable<String, Object> result) {
        if (result.containsKey("success")) {
          @SuppressWarnings("unchecked")
          ArrayList<HappyStarLivePost> posts = (ArrayList<HappyStarLivePost>) result.get("success");
          // A flush during loading sets hslPosts to null, so the list is recreated before the
          // posts are added.
          if (hslPosts == null) {
            hslPosts = new ArrayList<HappyStarLivePost>();
          }
          
          hslPosts.addAll(posts);
          // Sorting uses HappyStarLivePost's natural order, so that type must be Comparable.
          Collections.sort(hslPosts);
          
          Hashtable<String, Object> hslResult = new Hashtable<String, Object>();
          hslResult.put("success", hslPosts);
          req.processResult(hslResult);
        } else if (result.containsKey("error")) {
          req.processResult(result);
        }
      }
      
    };
    
    SMILRequestor fbAvatarRequestor = new SMILRequestor() {

      @Override
      public void processResult(Hashtable<String, Object> result) {
        if (result.containsKey("success")) {
          facebookAvatarUrl = (String) result.get("success");
        }
      }
      
    };
    
    // A held list is returned at once, even when it is still empty because an earlier call's feeds
    // have not arrived. Only a flush makes the next call fetch again.
    if (hslPosts != null) {
      Hashtable<String, Object> result = new Hashtable<String, Object>();
      result.put("success", hslPosts);
      req.processResult(result);
    } else {
      FacebookAvatarRequestor avReq = new FacebookAvatarRequestor();
      avReq.getAvatarUrl(brand, fbAvatarRequestor);
      
      // Set before the requests start, so a repeat call while they run takes the cached branch
      // instead of starting duplicate fetches.
      hslPosts = new ArrayList<HappyStarLivePost>();
      FacebookFeedRequestor fbReq = new FacebookFeedRequestor();
      fbReq.getPosts(brand, aggregator);
      
      TwitterFeedRequestor twtReq = new TwitterFeedRequestor();
      twtReq.getPosts(brand, aggregator);
    }
  }
  
  protected static Date parseServerTimestamp(String timestamp) {
    Date dDate = null;
    
    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    
    try {
        // The ParseException is swallowed, so text that does not match the pattern gives null. The
        // quoted T and Z are matched as literal characters.
        dDate = df1.parse(timestamp);
    } catch (ParseException e) { }

    return dDate;
  }
  
  // Parses a timestamp with the given date format
  protected static Date parseServerTimestamp(String timestamp, String format) {
    Date dDate = null;
    
    SimpleDateFormat df1 = new SimpleDateFormat(format);
    
    try {
        // Text that does not match the caller's pattern gives null, as in the one-argument form.
        dDate = df1.parse(timestamp);
    } catch (ParseException e) { }

    return dDate;
  }
  
  private long getRedemptionStartTime(String rewardId) {
      if (activeRedemptions == null) {
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        try {
          activeRedemptions = new JSONObject(prefs.getString("active_redemptions", ""));
        } catch (JSONException e) {
          activeRedemptions = new JSONObject();
        }
      }
      
      // optLong gives 0 for an id not in the map, and 0 means not yet started.
      long startTime = activeRedemptions.optLong(rewardId);
      
      if (startTime == 0) {
        startTime = System.currentTimeMillis();
        try {
          activeRedemptions.put(rewardId, startTime);
        } catch (JSONException e) {
        }
        
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString("active_redemptions", activeRedemptions.toString());
        // Written at once, so the start time survives a restart of the app.
        editor.commit();
      }
      
      return startTime;
  }
  
  private void deleteRedemptionStartTime(String rewardId) {
    SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    
    if (activeRedemptions == null) {
      try {
        activeRedemptions = new JSONObject(prefs.getString("active_redemptions", ""));
      } catch (JSONException e) {
        // A missing or unparsable preference ends the method with nothing removed or written.
        return;
      }
    }
    
    activeRedemptions.remove(rewardId);
    
    editor.putString("active_redemptions", activeRedemptions.toString());
    editor.commit();
  }
	
	protected void addImageToCache(String url, Bitmap bm) {
	  // Null URLs and bitmaps are ignored, because Hashtable rejects null keys and values.
	  // getImageFromURL looks entries up by factor plus URL, so a later hit needs that combined
	  // key here.
	  if (url != null && bm != null)
	    imageCache.put(url, bm);
	}
	
  public void flushImageCache() {
    // Also drops the live feed, so getHappyStarLiveFeed fetches it again.
    imageCache.clear();
    hslPosts = null;
    System.gc();
  }
	
	private void loadUserId() {
		getUserProfile(null);

    SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // A missing id leaves "0".
    userId = settings.getString("user_id", "0");
    
    // Brand codes: 0 or a missing value selects CARLS, 1 selects HARDEES, and any other value
    // keeps the current brand. getInstance() returns this object because the constructor set
    // instance first.
    int brand = settings.getInt("brand", 0);
    if (brand == 0) {
      SMIL.getInstance().preferredBrand = Brand.CARLS;
    } else if (brand == 1) {
      SMIL.getInstance().preferredBrand = Brand.HARDEES;
    }
	}
	
	/**
	 * A null id is ignored; any other id replaces the current one in memory and in preferences,
	 * and drops the cached token of the previous id, so the next getSecurityToken() reads the new one.
	 */
	public void setUserId(String id) {
	  if (id != null) {
  	  userId = id;
  	  securityToken = null;
  	  
  	  SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("user_id", id);
      editor.commit();
	  }
	}
	
	private void loadFacebook() {
    // Each call makes a new client and async runner and restores the saved session into the
    // client, replacing any earlier pair.
    mFacebook = new Facebook(FACEBOOK_APP_ID);
    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
    FacebookSessionStore.restore(mFacebook, application.getApplicationContext());
  }

  public void requestFacebookProfile(final Activity caller) {
    // ProgressDialog.show needs the UI thread of caller. The dialog is indeterminate and stays
    // until a callback below dismisses it.
    final ProgressDialog dialog = ProgressDialog.show(caller, "", "Linking your Facebook account to your Rewards...", true);
    
    // Also relies on mAsyncRunner from loadFacebook.
    mAsyncRunner.request("me", new RequestListener() {
  
      @Override
      public void onMalformedURLException(MalformedURLException e, Object state) {
        dialog.dismiss();
        SMIL.this.showFacebookRewardsLinkError(caller);
        Datum malformedurlexpection = new Datum("MALFORMED_DATA", "TRUE");
        malformedurlexpection.addDatum(new Datum("MalformedURL",e.toString()));
        Logging.logDatum(InsightType.INSIGHT_910, ErrorLevel.WARN, malformedurlexpection);
      }
  
      @Override
      public void onIOException(IOException e, Object state) {
        dialog.dismiss();
        SMIL.this.showFacebookRewardsLinkError(caller);
      }
  
      @Override
      public void onFileNotFoundException(FileNotFoundException e, Object state) {
        dialog.dismiss();
        SMIL.this.showFacebookRewardsLinkError(caller);
      }
  
      @Override
      public void onFacebookError(FacebookError e, Object state) {
        dialog.dismiss();
        SMIL.this.showFacebookRewardsLinkError(caller);
      }
      
      @Override
      public void onComplete(String response, Object state) {
        // The progress dialog is dismissed here and in each failure callback, which then shows
        // the retry dialog.
        dialog.dismiss();
        
        try {
          JSONObject json = Util.parseJson(response);
          
          if (json.has("error")) {
            SMIL.this.showFacebookRewardsLinkError(caller);
          } else {
            // getString throws for a missing name or id, which leads to the retry dialog. The
            // username is stored before the id is read.
            String name = json.getString("name");
            FacebookSessionStore.storeUsername(name, application.getApplicationContext());
            String id = json.getString("id");
            
            if (profile != null) {
              profile.facebookId = id;
              profile.facebookUsername = name;
              
              mHandler.post(new Runnable() {

                @Override
                public void run() {
                  // The profile update runs on mHandler's thread and sends the new Facebook fields
                  // to the server when a token is held.
                  SMIL.getInstance().updateUserProfile(profile, null);
                }

              });
            }
          }
          
        } catch (JSONException e) {
          SMIL.this.showFacebookRewardsLinkError(caller);
        } catch (FacebookError e) {
          SMIL.this.showFacebookRewardsLinkError(caller);
        }
      }
    });
  }
  
  private void showFacebookRewardsLinkError(final Activity caller) {
    // The dialog is built on mHandler's thread. Choosing Yes runs requestFacebookProfile again
    // with the same activity, which can repeat until the lookup works or the user declines.
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
        builder.setMessage("There was an error retrieving your Facebook ID.  Without it, we can not link this app to rewards earned on Facebook.  Would you like to retry?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       SMIL.this.requestFacebookProfile(caller);
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
      }
      
    });
  }
  
  private void loadTwitter() {
    // Builds the client and restores any saved session into it, in the same way as loadFacebook.
    mTwitter = new Twitter();
    TwitterSessionStore.restore(mTwitter, application.getApplicationContext());
  }
  
  private void loadFoursquare() {
    // Builds the client and restores any saved session into it, in the same way as loadFacebook.
    mFoursquare = new Foursquare();
    FoursquareSessionStore.restore(mFoursquare, application.getApplicationContext());
  }

  /**
   * Production URLs are set first and then the saved settings file is read on a background thread.
   * The handler switches to staging if those settings ask for it, and an alternate server override
   * is applied last, and before any settings request.
   */
  public void loadMasterSettings() {
    server_base_url = HappyStarApplication.getContext().getString(R.string.cke_production_url);
    server_secure_url = HappyStarApplication.getContext().getString(R.string.cke_secure_production_url);
    image_base_url = HappyStarApplication.getContext().getString(R.string.cke_server_image_url);
    
    // The settings file sits in the app's private files directory.
    File file = new File(application.getFilesDir().toString() + "/" + "master_settings.json");

    // The Handler is created on the calling thread, so handleMessage runs there once the reader
    // thread reports.
    Handler handler = new Handler() {
       public void handleMessage(Message message) {
           switch (message.what) {
              // An error means the file could not be read, so fresh settings are requested from
              // the server; a success carries the parsed JSON.
              case LocalFileReader.DID_ERROR: {
                // Errors reading the local settings file are ignored
                
                checkForAlternateServer(); // before the settings request, which is sent to it
                updateMasterSettings(null, true);
                break;
              }
              case LocalFileReader.DID_SUCCEED: {
                masterSettings = (JSONObject) message.obj;
                // Settings read from the file can only switch to staging. They are not passed to
                // updateMasterSettings, so no server request follows a successful read.
                if (masterSettings.optBoolean("use_staging")) {
                  server_base_url = HappyStarApplication.getContext().getString(R.string.cke_staging_url);
                  server_secure_url = HappyStarApplication.getContext().getString(R.string.cke_secure_staging_url);
                  image_base_url = HappyStarApplication.getContext().getString(R.string.cke_staging_image_url);
                }
               
                 break;
              }
           }
           
           // Runs for every message, so the override wins after the file's staging choice too.
           checkForAlternateServer();
       }
    };
    LocalFileReader reader = new LocalFileReader(handler, file, LocalFileReader.FileType.TEXT);
    // The cast on success expects message.obj to hold a JSONObject when this flag is set.
    reader.parseToJSONObject = true;
    Thread t = new Thread(reader);
    t.start();
    
  }
  
  
  /**
   * With a timestamp, the request is skipped unless it is newer than the held settings_timestamp.
   * "false" stands for no timestamp (or no settings held), which always triggers the request. A
   * null timestamp forces the refresh.
   */
  public void updateMasterSettings(String timestamp, Boolean Checkrewards) {
    final String strNewTime = timestamp;
      
    if (timestamp != null) {
      // The held timestamp is read from the settings JSON itself, not from the preference this
      // method writes.
      String strCurTime = masterSettings == null ? "false" : masterSettings.optString("settings_timestamp", "false");
      
      if (!strCurTime.equals("false")) {
        Date dtCur = parseServerTimestamp(strCurTime);
        Date dtNew = parseServerTimestamp(strNewTime);
        
        // A new timestamp that is equal or older skips the request. Only a strictly newer one
        // passes.
        if (dtCur.compareTo(dtNew) >= 0) {
          return;
        }
      }
    }

    SettingsRequestor req = new SettingsRequestor(application.getApplicationContext());
    req.getSettings(new SMILRequestor() {

      @Override
      public void processResult(Hashtable<String, Object> result) {
        if (!result.containsKey("error") && result.containsKey("success")) {
          JSONObject json = (JSONObject) result.get("success");
          SharedPreferences settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
          Editor editor = settings.edit();
          // The timestamp is saved as given, which is null on a forced refresh.
          editor.putString("settings_timestamp", strNewTime);
          editor.commit();
            
          masterSettings = json;
          // Each successful response chooses staging or production afresh, so a response without
          // use_staging switches back to production.
          if (masterSettings.optBoolean("use_staging")) {
            server_base_url = HappyStarApplication.getContext().getString(R.string.cke_staging_url);
            server_secure_url = HappyStarApplication.getContext().getString(R.string.cke_secure_staging_url);
            image_base_url = HappyStarApplication.getContext().getString(R.string.cke_staging_image_url);
          } else {
            server_base_url = HappyStarApplication.getContext().getString(R.string.cke_production_url);
            server_secure_url = HappyStarApplication.getContext().getString(R.string.cke_secure_production_url);
            image_base_url = HappyStarApplication.getContext().getString(R.string.cke_server_image_url);
          }
          checkForAlternateServer(); // before the sync, whose requests go to it
          
          Log.d("Master Files", "Request Rewards");
          // Checkrewards decides whether the sync also fetches rewards. The start-up path after a
          // failed file read passes true, and check-in passes false.
          if(Checkrewards){
        	  startServerSync(true);
          }
          else startServerSync(false);
        }
        
        // Runs whether or not the request succeeded, so the override holds even after a failure.
        checkForAlternateServer();
      }
      
    });
    
  }
  
  
  private void startServerSync(Boolean RequestRewards) {
    // Starts up to three requests without waiting for any: profile sync, an optional reward fetch,
    // and menu sync.
    ProfileRequestor reqProfile = new ProfileRequestor(application.getApplicationContext(),userId,preferredBrand);
    reqProfile.syncProfileWithServer( new SMILRequestor() {
      public void processResult(Hashtable<String, Object> result) {
         // A failed sync leaves an empty Profile in place of the old one.
         if (result.containsKey("error")) {
           profile = new Profile();
         } else if (result.containsKey("success")) {
           profile = (Profile) result.get("success");
         }
       };
     });
     
     if (RequestRewards) {
    	 Log.d("Server Sync", "Request Rewards");
       requestingRewards = true;
       RewardsRequestor reqRewards = new RewardsRequestor(application.getApplicationContext());
       reqRewards.getRewards(userId, new SMILRequestor() {

         @Override
         public void processResult(Hashtable<String, Object> result) {
           if (result.containsKey("error")) {
             rewards = null;
             requestingRewards = false;
           } else if (result.containsKey("success")) {
             rewards = (ArrayList<Reward>)result.get("success");
             requestingRewards = false;
           }

           // Answers and clears a caller that getSavedRewards left registered.
           if (rewardsRequestor != null) {
             rewardsRequestor.processResult(result);
             rewardsRequestor = null;
           }
           
           
         }
         
       });
     }
     
     
     if (menuRequestor == null) {
       menuRequestor = new MenuRequestor(application.getApplicationContext());
     }
     menuRequestor.syncMenusWithServer();
  }
  
  public void checkForAlternateServer() {
    // A non-empty alt_server preference replaces both the base and secure URLs, and the image URL
    // keeps its value. Calls follow every URL choice, so the override always wins.
    final String altServer = HappyStarApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("alt_server", null);
    // Logs only when Logging.enabled is true.
    if (Logging.enabled) {
      Logging.e("ALTSERVER", "altServer: " + altServer);
    }
    if (altServer != null && !altServer.equals("")) {
      server_base_url = altServer;
      server_secure_url = altServer;
    }
    
    if (Logging.enabled) {
      Logging.e("ALTSERVER", "server_base_url: "+server_base_url);
    }
  }
  
  /**
   * Runnable that carries one callback's outcome to mHandler's thread. An exception wins over a
   * result, and with neither the requestor gets an empty table.
   */
  class SMILResultPoster implements Runnable {

    SMILRequestor requestor = null;
    Exception errorResult = null;
    Object resultObject = null;
    
    
    public SMILResultPoster(SMILRequestor req) {
      requestor = req;
    }
    
    public void setException(Exception e) {
      errorResult = e;
    }
    
    public void setResult(Object result) {
      resultObject = result;
    }
    
    @Override
    public void run() {
      if (requestor != null) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        if (errorResult != null) {
          result.put("error", errorResult);
        } else if (resultObject != null) {
          result.put("success", resultObject);
        }
        requestor.processResult(result);
      }
    }
  
  }
  
  
}
