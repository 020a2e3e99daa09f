/*
 * Finds stores either near the device's current position or by a typed place, and returns them to
 * a SMILRequestor as a Hashtable keyed "success", "multiple", "error" or "no_provider".
 * getNearestStores starts a location request plus a watchdog thread, and the first fix goes
 * through the listener to sendRequestForNearbyStores; a search term goes straight to
 * sendRequestURL. The HTTP reply is parsed on a background thread into the shared fields
 * locations, searchTerms and errorResult. mParsingResults then delivers them on mHandler's thread
 * and clears them. A single requestor field tracks the caller, so a new call replaces the caller
 * of an unfinished one.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class KnowWhereRequestor {
	private static final String KW_URL =			"http://stores.example/locator/cgi/selection?";

	private Context ctx;
	private SMILRequestor requestor;
	
	private String requestLat;
	private String requestLon;
	
	private ArrayList<Store> locations = null;
	private ArrayList<String> searchTerms = null;
	private Exception errorResult = null;
	
	/**
	 * Number of stores asked for, sent as the count parameter; it is 1 after the constructor and
	 * is set by getNearestStores, while getLocationsFromSearch uses its own argument and leaves
	 * this unchanged.
	 */
	private int quantityToFetch;
	
	private LocationManager locationManager;
	
	/**
	 * Cleared at each getNearestStores call and set by the listener on the first fix; the watchdog
	 * thread reads it after sleeping to decide whether to report a timeout.
	 */
	private boolean locationReceived = false;
	/** Counts the location requests, so a timeout can tell whether its request is still the latest. */
	private int locationRequests = 0;
	
	// amount of time in ms until a gps timeout kicks in.
	private long timeoutInterval = 20 * 1000;
	
    /** Handler for which our runnables may be posted by other threads. */
    final Handler mHandler = new Handler();
    
    
    /**
     * Handles only the first fix: it records accuracy, logs signal strength, unregisters itself
     * and starts the store lookup.
     */
    final LocationListener locListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	locationReceived = true;
        	
        	// Accuracy in meters is multiplied by 3.28 before it is stored, so a 10 m fix is
        	// stored as 32.8.
        	SMIL.getInstance().locationAccuracy = (3.28f * location.getAccuracy());
        	
			Datum gpsstrengthDatum = new Datum("check_in", "is_weak_gps_signal");
			gpsstrengthDatum.addDatum(new Datum("Signal_Accuracy", Float.toString(location.getAccuracy())));
        	
        	// The limit is divided by 3.28 to compare it in meters. A fix less accurate than that
        	// limit is logged with is_weak_gps_signal "true" and at WARN level.
        	if(location.getAccuracy() > (SMIL.REQUIRED_LOCATION_ACCURACY / 3.28))
        	{
    			gpsstrengthDatum.addDatum(new Datum("is_weak_gps_signal", "true"));
    			Logging.logDatum(Logging.InsightType.INSIGHT_512, Logging.ErrorLevel.WARN, gpsstrengthDatum);
        	}
        	else
        	{
    			gpsstrengthDatum.addDatum(new Datum("is_weak_gps_signal", "false"));
    			Logging.logDatum(Logging.InsightType.INSIGHT_512, Logging.ErrorLevel.INFO, gpsstrengthDatum);
        	}
        	
        	// Unregistering before the lookup keeps a further fix from the zero-interval request
        	// from sending a second store request.
        	locationManager.removeUpdates(this);
        	sendRequestForNearbyStores(location);
        }
        
        public void onProviderDisabled(String provider) {}
        
        public void onProviderEnabled(String provider) {}
        
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
    // Create runnable for posting
    final Runnable mParsingResults = new Runnable() {
        // Picks one result in priority order error, then multiple, then success; if all three are
        // null the requestor gets an empty Hashtable.
        public void run() {
        	Hashtable<String, Object> result = new Hashtable<String, Object>();
        	
        	if (errorResult != null) {
        		//return the error
        		result.put("error", errorResult);
        	} else if (searchTerms != null) {
        		// Return the list of alternate search terms
        		result.put("multiple", searchTerms);
        	} else if (locations != null) {
        		// Return the found stores
        		result.put("success", locations);
        	}
        	
    		// If the requestor has already been cleared, the parsed result is dropped.
    		if (requestor != null) {
    			requestor.processResult(result);
    		}
    		// All shared result fields are reset so the next request starts with none set; a stale
    		// error or term list would otherwise win the priority check above.
    		locations = null;
    		errorResult = null;
    		requestor = null;
    		searchTerms = null;
        }
    };
    
	/**
	 * mHandler uses the looper of the thread that builds this object, so results reach the
	 * requestor on that thread. A disabled GPS provider is only logged; construction still
	 * succeeds, and getNearestStores asks for coarse accuracy, so it may pick another enabled
	 * provider.
	 */
	public KnowWhereRequestor(Context ctx) {
		this.ctx = ctx;
		this.quantityToFetch = 1;
		
        locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
			Datum gpsDatum = new Datum("check_in", "is_gps_not_active");
			gpsDatum.addDatum(new Datum("is_gps_not_active", "true"));
			Logging.logDatum(Logging.InsightType.INSIGHT_509, Logging.ErrorLevel.WARN, gpsDatum);
        	
        	NoGPSAlertMessage(ctx);
        }
	}
	
	// Only keeps the given context; no alert is shown.
	private void NoGPSAlertMessage(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Reports synchronously with "no_provider" when no enabled provider meets coarse accuracy.
	 * Otherwise it listens for updates and starts a thread that sleeps timeoutInterval (20 * 1000
	 * = 20000 ms) before checking for a fix.
	 */
	public void getNearestStores(int quantity, SMILRequestor requestor) {
		this.requestor = requestor;
		this.quantityToFetch = quantity;
		
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = locationManager.getBestProvider(crit, true);
		
		if (provider == null) {
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			result.put("no_provider", new Exception("provider is null"));
			this.requestor.processResult(result);
			this.requestor = null;
		} else {
			// This flag is reset before listening, so the timeout thread only fires when this
			// request got no fix within timeoutInterval and no later request has started.
			locationReceived = false;
			// Each call takes a new sequence number: with two calls ten seconds apart, the first
			// call's watchdog wakes to find locationRequests at 2, not 1, and stays silent.
			final int request = ++locationRequests;
			locationManager.requestLocationUpdates(provider, 0, 0, locListener);
			
	        // Create runnable for posting
			final SMILRequestor r = this.requestor;
			
	        final Runnable mLocationTimeout = new Runnable() {
	            public void run() {
		        	Hashtable<String, Object> result = new Hashtable<String, Object>();
		        	result.put("error", new Exception("Timeout waiting for location fix."));
		    		r.processResult(result);
		    		// Removing the listener after a timeout stops a late fix from starting a store
		    		// lookup for a caller that already got an error.
		    		locationManager.removeUpdates(locListener);
		    		KnowWhereRequestor.this.requestor = null;
	            }
	        };
	        
	        Thread t = new Thread() {
	            public void run() {
	                try {
		                Thread.sleep(timeoutInterval);
		                if (!locationReceived && request == locationRequests)
		                mHandler.post(mLocationTimeout);
	                } catch (InterruptedException e) {
	                }
	            }
	        };
	        t.start();
		}
	}

	/**
	 * The count comes from the quantityToFetch argument, and the place text is URL-encoded as
	 * UTF-8, so "Main St" becomes "Main+St".
	 */
	public void getLocationsFromSearch(String searchTerm, int quantityToFetch, SMILRequestor requestor) {
		this.requestor = requestor;
		
		StringBuilder sb = new StringBuilder();
		sb.append(KW_URL);
		sb.append("psearch=2");
		sb.append("&event=1");
		sb.append("&count=");
		sb.append(String.valueOf(quantityToFetch));
		sb.append("&place=");
		try {
			sb.append(URLEncoder.encode(searchTerm, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// should never happen
			sb.append(searchTerm);
		}
		sendRequestURL(sb.toString());
	}
	
	/**
	 * Latitude and longitude are kept in fields because the parse thread logs them later; a fix at
	 * 33.5, -117.2 gives a query ending in "&ll=33.5%2C%20-117.2", an encoded comma and space.
	 */
	private void sendRequestForNearbyStores(Location loc) {
		double lat = loc.getLatitude();
		double lng = loc.getLongitude();
		
		requestLat = String.valueOf(lat);
		requestLon = String.valueOf(lng);
		
		StringBuilder sb = new StringBuilder();
		sb.append(KW_URL);
		sb.append("psearch=2");
		sb.append("&event=1");
		sb.append("&count=");
		sb.append(String.valueOf(quantityToFetch));
		sb.append("&ll=" + requestLat + "%2C%20" + requestLon);
		
		Datum krDatum = new Datum("Know_Where_Request", sb.toString());
		
		sendRequestURL(sb.toString());
	}

	/**
	 * Makes a fresh Handler for each request on the calling thread. An error is passed to the
	 * requestor at once and clears it, while a reply body goes to parseKWResult, which reports
	 * later through mParsingResults.
	 */
	private void sendRequestURL(String url) {
		// receives the connection's error (1) and success (2) messages
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_ERROR:
					Exception e = (Exception)message.obj;
					Hashtable<String, Object> result = new Hashtable<String, Object>();
					result.put("error", e);
					if (requestor != null) {
						requestor.processResult(result);
					}
					requestor = null;
					break;
				
				case HttpConnection.DID_SUCCEED:
					String response = (String)message.obj;
					
					parseKWResult(response);
					break;
				}
			}
		};
		
		HttpConnection connection = new HttpConnection(handler);
		connection.get(url);
	}

	/**
	 * Logs the raw reply, then parses it on a new thread. The first reply line is tab-separated
	 * and its first field is the result code: "00" means store rows follow from the third line,
	 * "03" or "04" mean the second line lists alternate terms, and anything else becomes an error.
	 * An empty reply yields code "" and so an error.
	 */
	private void parseKWResult(String result) {
		Datum knowwhereresultDatum = new Datum("Know_Where_Reponse", result);
		Logging.logDatum(Logging.InsightType.INSIGHT_510, Logging.ErrorLevel.INFO, knowwhereresultDatum);
		
		// The list exists before parsing starts, so a "00" reply with no usable rows is still
		// delivered as success with an empty list.
		locations = new ArrayList<Store>();
		
		final String strResult = result;

		Thread t = new Thread() {
		    public void run() {
		    	String[] lines = strResult.split("\n");
		    	String resultLine = lines[0];
		    	String[] segs = resultLine.split("\t");
		    	
		    	String resultCode = segs[0];
		    	
		    	Datum knowwhereDatum = new Datum("knowwhere_request_succeeded", "true");
		    	knowwhereDatum.addDatum(new Datum("latitude", requestLat));
		    	knowwhereDatum.addDatum(new Datum("longitude", requestLon));
		    	
		    	if(resultCode.equalsIgnoreCase("00")) {
		    		//for each line, create a store
		    		//start at 2 -- first two lines have headers
		    		
		    		for(int i=2; i<lines.length; i++) {
		    			String line = lines[i];
		    			
		    			String[] fields = line.split("\t");

		    			int count = fields.length;
		    			// Rows with fewer than 55 fields are skipped, which also guarantees that
		    			// every index read below, up to 54, exists.
		    			if(count<55) {
		    				//not qualified
		    			} else {
		    				Store s = new Store();
		    				
		    				// A non-numeric distance, latitude, longitude or radius throws
		    				// NumberFormatException and drops only that row.
		    				try {
		    				s.distance = Integer.parseInt(fields[0].trim());
		    				s.id = fields[2];
		    				s.name = fields[3];
		    				s.street = fields[4];
		    				s.city = fields[5];
		    				s.state = fields[6];
		    				s.zip = fields[7];
		    				s.country = fields[8];
		    				s.phone = fields[9];
		    				s.latitude = Double.parseDouble(fields[11]);
		    				s.longitude = Double.parseDouble(fields[12]);
		    				s.foursquareVenueId = fields[47];
		    				String eventName = fields[54];
		    				
		    				// Brand is taken from the store name first, then from the event name
		    				// field, each checked case-insensitively against two substrings; with
		    				// no match it defaults to the brand of the first check.
		    				if (s.name.toLowerCase().contains("carl")) {
		    					s.brand = HappyStarApplication.Brand.CARLS;
		    				} else if (s.name.toLowerCase().contains("hardee")) {
		    					s.brand = HappyStarApplication.Brand.HARDEES;
		    				} else if (eventName.toLowerCase().contains("carl")) {
		    					s.brand = HappyStarApplication.Brand.CARLS;
		    				} else if (eventName.toLowerCase().contains("hardee")) {
		    					s.brand = HappyStarApplication.Brand.HARDEES;
		    				} else {
		    					s.brand = HappyStarApplication.Brand.CARLS;
		    				}
		    				
		    				String radius = fields[53];
		    				// A radius of "-" leaves s.radius at its default.
		    				if(!radius.equals("-"))
		    					s.radius = Integer.parseInt(radius);
		    				} catch (NumberFormatException nfe) {
		    					//not qualified
		    					continue;
		    				}
		    				
		    				if(s!=null && locations!= null) 
		    				{
		    					locations.add(s);
				    			
				    			// Each accepted store is also added to the log record with its id
				    			// and coordinates, and that record is logged once after all rows.
				    			Datum st = new Datum("store", s.id);
				    			st.addDatum(new Datum("latitude", String.valueOf(s.latitude)));
				    			st.addDatum(new Datum("longitude", String.valueOf(s.longitude)));
				    			
				    			knowwhereDatum.addDatum(st);
		    				}
		    			}
		    		}
		    	} else if(resultCode.equalsIgnoreCase("03") || resultCode.equalsIgnoreCase("04")) {
		    		// the second line lists alternate search terms
		    		if (lines.length > 1) {
		    			String[] segs1 = lines[1].split("\t");
		    			ArrayList<String> terms = new ArrayList<String>(Arrays.asList(segs1));
		    			// removeAll drops every empty string, so a line "A\t\tB" leaves just the
		    			// two terms A and B.
		    			terms.removeAll(Arrays.asList(""));
		    			searchTerms = terms;
		    		} else {
		    			errorResult = new Exception("Unable to process the search.  Please check your search term and try again.");
		    		}
		    	} else {
		    		errorResult = new Exception("Unable to process the search.  Please check your search term and try again.");
		    	}
		    	
				Logging.logDatum(Logging.InsightType.INSIGHT_510, Logging.ErrorLevel.INFO, knowwhereDatum);
		    	
		    	// Posting to mHandler moves delivery back to the handler's thread, where
		    	// mParsingResults reads the fields written here.
		    	mHandler.post(mParsingResults);
		    }
		};
		t.start();
	}

}
