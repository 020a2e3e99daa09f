package com.belvarix.happystarrewards.activity;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.application.HappyStarApplication.ViewRegistry;
import com.belvarix.happystarrewards.model.PromoLog;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.Store;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor fixes the source and fills only the fields that source reads. generateResolve
 * clears all state afterwards, so an instance yields one full result only; a second call finds a
 * null source and throws in the switch.
 */
public class ResolveGenerator {
	
	public enum CheckInError {
		CHECKIN_ERROR_NONE,
		CHECKIN_ERROR_GPS,
		CHECKIN_ERROR_LOCATION_DISABLED,
		CHECKIN_ERROR_SERVER,
		CHECKIN_ERROR_NETWORK,
		CHECKIN_ERROR_MAX_EXCEEDED,
		
	}
	
	public enum SpinResult {
		SPIN_RESULT_NONE,
		SPIN_RESULT_SAVED,
		SPIN_RESULT_SHARED,
		SPIN_RESULT_NOT_SHARED,
		SPIN_RESULT_TIME_EXPIRED,
	}
	
	public enum ResolveGeneratorSource {
		SOURCE_SPIN,
		SOURCE_IN_STORE,
		SOURCE_OUT_OF_STORE,
		SOURCE_ERROR,
	}
	
	private int totalCheckins = 0;
	private Reward promoOffer = null;
	private Store nearestStore = null;
	private String errorMessage = null;
	private CheckInError checkinError;
	
	private SpinResult spinResult;
	
	private ResolveGeneratorSource source;
	
	/*
	 * Json Array with CodeObjects for Localization
	 */
	private JSONArray jsonCodes = null;
	
	/*
	 * This constructor should be called with these parameters when an in-store Check-In
	 * occurs. Pass totalCheckins as the total Check-Ins that the user has done so far.
	 * promo should be an offer that can be displayed or null.
	 */
	public ResolveGenerator(int total_checkins, Reward promo) {
		source = ResolveGeneratorSource.SOURCE_IN_STORE;
		totalCheckins = total_checkins;
		promoOffer = promo;
	}
	
	/*
	 * This constructor should be called with these parameters when a Check-In error occurs.
	 * Pass the error code you want to display the message for.
	 */
	public ResolveGenerator(CheckInError error, String message) {
		source = ResolveGeneratorSource.SOURCE_ERROR;
		
		//make sure we upper case; an empty message counts as none
		if(message != null && message.length() > 0)
			errorMessage = message.toUpperCase();
		
		checkinError = error;
	}
	
	public ResolveGenerator(SpinResult result) {
		source = ResolveGeneratorSource.SOURCE_SPIN;
		spinResult = result;
	}
	
	/*
	 * This constructor should be called with these parameters when an out-of-store check-in
	 * occurs. Pass the nearest store that is within range of a Check-In
	 */
	public ResolveGenerator(Store nearest_store){
		source = ResolveGeneratorSource.SOURCE_OUT_OF_STORE;
		nearestStore = nearest_store;
	}
	
	public Resolve generateResolve() {
		Resolve r = new Resolve();
		
		SMIL smil = SMIL.getInstance();
		
		try {
			// Tooltip codes are reloaded from the master settings on every call; if they are
			// missing or malformed, every lookup returns "".
			JSONObject master_settings = smil.masterSettings;
			if(master_settings != null)
				jsonCodes = master_settings.getJSONArray("tool_tips");
			
		} catch (JSONException ex) {
			
		}
		
		switch (source) {
			case SOURCE_SPIN:
				// A null spinResult here throws, and SPIN_RESULT_NONE sets nothing, which leaves
				// empty strings and view NONE.
				switch (spinResult) {
					case SPIN_RESULT_SAVED:
						r.strHeading = getTextForCode("00_18");
						r.strIcon = getIconUrlForCode("11");
						r.strToolTip = getTextForCode("11");
						r.viewToLoad = ViewRegistry.STATUS;
						break;
					case SPIN_RESULT_SHARED:
						r.strHeading = getTextForCode("00_19");																			
						r.strIcon = getIconUrlForCode("09");
						r.strToolTip = getTextForCode("09");
						r.viewToLoad = ViewRegistry.MOVIES;
						break;
					case SPIN_RESULT_NOT_SHARED:
						r.strHeading =  getTextForCode("00_20");
						r.strIcon = getIconUrlForCode("07");
						r.strToolTip = getTextForCode("07");
						r.viewToLoad = ViewRegistry.EXTRAS;
						break;
					case SPIN_RESULT_TIME_EXPIRED:
						r.strHeading = getTextForCode("00_21");
						r.strIcon = getIconUrlForCode("11");
						r.strToolTip = getTextForCode("11");
						r.viewToLoad = ViewRegistry.STATUS;
						break;
				}
				break;
			case SOURCE_IN_STORE:
				// showPromo is called twice in this case. Clearing promoOffer in the else branch
				// makes the second call fail as well, so the heading choice follows the first
				// decision.
				if (showPromo(promoOffer)) {
					/*
					 * If a promo is to be shown, we put it's data in the resolve
					 */
					
					r.promoOffer = promoOffer;
					r.viewToLoad = ViewRegistry.NONE;
					r.strToolTip = promoOffer.title;
					r.strIcon = promoOffer.imageUrl;
				}
				else {
					/*
					 * If a promo does not have to be shown, we reset it to null
					 * since it may have already been passed in as a parameter
					 */
					promoOffer = null;
					// Only totals of exactly 2, 3 and 4 get fixed tooltips; every other total,
					// including 0, 1 and 5 or more, gets a random one.
					if (totalCheckins == 2) {
						/*
						 * After two Check-Ins, we will always instruct the
						 * client to navigate the user to networks settings
						 */

						r.strIcon = getIconUrlForCode("01");
						r.strToolTip = getTextForCode("01");
						r.viewToLoad = ViewRegistry.SETTINGS_MY_NETWORKS;
					}
					else if (totalCheckins == 3) {
						/*
						 * After three Check-Ins, we will always instruct the
						 * client to navigate the user to the TourWheel
						 */
						r.strIcon = getIconUrlForCode("02");
						r.strToolTip = getTextForCode("02");
						r.viewToLoad = ViewRegistry.TOURWHEEL;
					} else if (totalCheckins == 4)
					{
						r.strIcon = getIconUrlForCode("03");
						r.strToolTip = getTextForCode("03");
						r.viewToLoad = ViewRegistry.MOVIES;
					} else {
						/*
						 * In all other cases, we show one of the remaining
						 * tooltips to the user at random.
						 */
						
						String[] arrTooltipPot = {"13", "14", "15", "17", "18", "100"};
			            // Initializing a new random number generator
			            Random random = new Random();
			            // Get a random index within the bounds of the array
			            int index = random.nextInt(arrTooltipPot.length);
			            // Get a random element from the array
			            String strCode = arrTooltipPot[index];
			            
			            // Text and icon are looked up first; code "100" then overrides both with
			            // local resources.
			            r.strToolTip = getTextForCode(strCode);
			            r.strIcon = getIconUrlForCode(strCode);
			            
			            if (strCode.equals("13"))
			            {
			            	r.viewToLoad = ViewRegistry.MOVIES;
			            } else if (strCode.equals("14"))
			            {
			            	r.viewToLoad = ViewRegistry.TOURWHEEL;
			            } else if (strCode.equals("15"))
			            {
			            	r.viewToLoad = ViewRegistry.HAPPYSTARLIVE;
			            } else if (strCode.equals("17"))
			            {
			            	r.viewToLoad = ViewRegistry.REWARDS;
			            } else if (strCode.equals("18"))
			            {
			            	r.viewToLoad = ViewRegistry.REWARDS;
			            }else if(strCode.equals("100"))
			            {
			            	r.viewToLoad = ViewRegistry.SETTINGS_ALERTS;
			            	r.strToolTip = HappyStarApplication.getContext().getString(R.string.alerts_promo_text);
			            	// strIcon is set to null and then turned into "" below, so the client
			            	// should use imageResource instead.
			            	r.imageResource = R.drawable.alert_settings_44;
			            	r.strIcon = null;
			            }
					}
				}
				
				if (showPromo(promoOffer)) {
					/*
					 * If we did find a promo to show to the user, we generate the
					 * appropriate text for the heading.
					 */
					r.strHeading = getTextForCode("00_5");
				} else {
					/*
					 * If we did not find a promo, we randomly show one of 4 available
					 * heading strings to the user
					 */
					String[] arrHeadingPot = {"00_6", "00_7", "00_9", "00_11"};
					
		            // Initializing a new random number generator
		            Random random = new Random();
		            // Get a random index within the bounds of the array
		            int index = random.nextInt(arrHeadingPot.length);
		            // Get a random element from the array
		            String strCode = arrHeadingPot[index];
					
					r.strHeading = getTextForCode(strCode);
				}
				break;
			case SOURCE_OUT_OF_STORE:
				/*
				 * If this is an out store Check-In, the heading is fixed
				 */
				r.strHeading = getTextForCode("00_1");
				
				/*
				 * The tool tip is a concatenation of the tooltip and the address of the nearest store
				 */
				r.strIcon = getIconUrlForCode("19");
				// nearestStore must be non-null here or this line throws. A missing street or city
				// is concatenated as the text "null".
				r.strToolTip = getTextForCode("19") + "\n" + nearestStore.street + " " + nearestStore.city;
				r.viewToLoad = ViewRegistry.MAPS;
				
				/*
				 * Keep a reference of the nearest store so we could
				 * for example, center the mapview on it.
				 */
				r.nearestStore = nearestStore;
				break;
			case SOURCE_ERROR:
				// A null checkinError throws here. The NONE and MAX_EXCEEDED defaults are fixed
				// English text rather than looked up from tooltip codes.
				switch (checkinError) {
					case CHECKIN_ERROR_NONE:
						r.strHeading = errorMessage != null ? errorMessage : "Oops! An error occured. Please restart and try again.";
						r.strIcon = getIconUrlForCode("20");
						r.strToolTip = getTextForCode("20");
						r.viewToLoad = ViewRegistry.FAQ;
						break;
					case CHECKIN_ERROR_GPS:
						r.strHeading = errorMessage != null ? errorMessage : getTextForCode("00_2");
						r.strIcon = getIconUrlForCode("20");
						r.strToolTip = getTextForCode("20");
						r.viewToLoad = ViewRegistry.FAQ;
						break;
					case	CHECKIN_ERROR_LOCATION_DISABLED:
						r.strHeading = errorMessage != null ? errorMessage : getTextForCode("00_22");
						r.strIcon = getIconUrlForCode("20");
						r.strToolTip = getTextForCode("20");
						r.viewToLoad = ViewRegistry.FAQ;
						break;
					case CHECKIN_ERROR_SERVER:
						r.strHeading = errorMessage != null ? errorMessage : getTextForCode("00_3");
						r.strIcon = getIconUrlForCode("21");
						r.strToolTip = getTextForCode("21");
						r.viewToLoad = ViewRegistry.FAQ;
						break;
					case CHECKIN_ERROR_NETWORK:
						r.strHeading = errorMessage != null ? errorMessage : getTextForCode("00_2");
						r.strIcon = getIconUrlForCode("20");
						r.strToolTip = getTextForCode("20");
						r.viewToLoad = ViewRegistry.FAQ;
						break;
					case CHECKIN_ERROR_MAX_EXCEEDED:
						r.strHeading = errorMessage !=null ? errorMessage : "Unable to Check-In right now.";
						r.strIcon = getIconUrlForCode("03");
						r.strToolTip = getTextForCode("03");
						r.viewToLoad = ViewRegistry.MOVIES;						
						break;
					
					default:
						break;
				}
				break;
			default:
				break;
		}
		
		/*
		 * Make sure there is something for every part
		 */
		if (r.strHeading == null) {
			r.strHeading = "";
		}
		if (r.strIcon == null) {
			r.strIcon = "";
		}
		if (r.strToolTip == null) {
			r.strToolTip = "";
		}
		
		//reset everything
		checkinError = null;
		nearestStore = null;
		promoOffer = null;
		spinResult = null;
		errorMessage = null;
		source = null;
		jsonCodes = null;
		
		return r;
	}
	
	/*
	 * This function takes a string screen code that designates a certain
	 * text in the Tooltip data and returns the text or an empty string
	 * "" if the code was not found or data cannot be fetched.
	 */
	private String getTextForCode(String code) {
		String text = "";
		
		if (jsonCodes == null)
			return text;
		
		for (int i=0; i<jsonCodes.length(); i++) {
			JSONObject codeObj = jsonCodes.optJSONObject(i);
			// The first entry whose screen_id matches wins; non-object entries are skipped.
			if (codeObj != null && codeObj.optString("screen_id").equals(code)) {
				text = codeObj.optString("text");
				break;
			}
		}
		
		return text;
	}

	/*
	 * This function takes a string screen code that designates a certain
	 * icon in the Tooltip data and returns the full icon url or an empty
	 * string "" if the code was not found or data cannot be fetched.
	 */
	private String getIconUrlForCode(String code) {
		String url = "";
		
		if (jsonCodes == null)
			return url;
		
		for (int i=0; i<jsonCodes.length(); i++) {
			JSONObject codeObj = jsonCodes.optJSONObject(i);
			if (codeObj != null && codeObj.optString("screen_id").equals(code)) {
				// The icon field is appended to the images base URL. A matching entry with no icon
				// still yields just the base URL, not "".
				url = SMIL.getInstance().getImagesBaseUrl() + codeObj.optString("icon");
				break;
			}
		}
		
		return url;
	}
	
	/*
	 * This function checks with PromoLog to see if a promo should
	 * be shown to the user or not.
	 */
	private boolean showPromo(Reward promo) {
		boolean eligible = false;
		
		// A null promo is never shown; otherwise PromoLog decides by the promo id.
		if (promo == null)
			eligible = false;
		else
			eligible = PromoLog.shouldShowPromo(promo.id);
			
		return eligible;
	}
}
