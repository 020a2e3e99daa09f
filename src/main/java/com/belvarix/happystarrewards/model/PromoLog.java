/*
 * Records, for each promo package id, when it was last shown or opened and whether it was opened
 * or saved. The records live in a static map that is loaded once when the class is first used and
 * rewritten in full to the private file promo_log after every change. shouldShowPromo and
 * isPromoSaved read only the in-memory map.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;

import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This static class represents an on-device log of in-app promos
 * that can be used to keep track of which promos should be shown
 * to the user automatically (and which ones shouldn't because they've 
 * already been shown previously).
 * 
 *
 */
public class PromoLog {
	private final static String FILENAME = "promo_log";
	/**
	 * Loaded during class initialization, so the first use of any PromoLog method reads the file
	 * on the calling thread.
	 */
	private static Map<String, PromoDetails> log = loadLogFromDisk();
	
	public static void logPromoAsShown(String packageId) {
		PromoDetails promoDetails = log.get(packageId);
		// A first show creates an unopened entry, so shouldShowPromo keeps returning true for
		// promos that were only shown.
		if (promoDetails == null)
			promoDetails = new PromoDetails(System.currentTimeMillis(), false);
		else
			promoDetails.timestamp = System.currentTimeMillis();
		
		log.put(packageId, promoDetails);
		
		saveLogToDisk();
	}
	
	/**
	 * Marks the promo opened, whether or not it was logged before.
	 */
	public static void logPromoAsOpened(String packageId) {
		PromoDetails promoDetails = log.get(packageId);
		if (promoDetails == null)
			promoDetails = new PromoDetails(System.currentTimeMillis(), true);
		else {
			promoDetails.timestamp = System.currentTimeMillis();
			promoDetails.opened = true;
		}
		
		log.put(packageId, promoDetails);
		
		saveLogToDisk();
	}
	
	public static void logPromoAsSaved(String packageId) {
		PromoDetails promoDetails = log.get(packageId);
		// An unknown promo is recorded as both opened and saved; a known one keeps its timestamp
		// and opened flag.
		if (promoDetails == null) {
			promoDetails = new PromoDetails(System.currentTimeMillis(), true);
			promoDetails.saved = true;
		} else {
			promoDetails.saved = true;
		}
		
		log.put(packageId, promoDetails);
		
		saveLogToDisk();
	}	
	
	
	public static boolean shouldShowPromo(String packageId) {
		PromoDetails promoDetails = log.get(packageId);
		if (promoDetails == null)
			return true;
		else
			return !promoDetails.opened && !promoDetails.saved;		
	}
	
	public static boolean isPromoSaved(String packageId) {
		PromoDetails promoDetails = log.get(packageId);
		if (promoDetails == null)
			return false;
		else
			return promoDetails.saved;		
	}	
	
	
	private static Map<String, PromoDetails> loadLogFromDisk() {
		Map<String, PromoDetails> result;
		
		try {
			FileInputStream fis = HappyStarApplication.getContext().openFileInput(FILENAME);
			
			ObjectInputStream in = new ObjectInputStream(fis);
			Object o = in.readObject();		
			in.close();
			// Any failure, including a missing file on first run or a stream that no longer
			// deserializes, falls back to an empty log, which makes every promo showable again.
			result = (Map<String, PromoDetails>) o;
		} catch (Exception ex) {
			result = new HashMap<String, PromoDetails>();
		}
		return result;
	}
	
	private static void saveLogToDisk() {
		// Each change starts its own writer thread that serializes the whole map. Errors are
		// printed, and the in-memory log stays as it is.
		Thread t = new Thread() {
			public void run() {
				try {
					FileOutputStream fos = HappyStarApplication.getContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
					ObjectOutputStream out = new ObjectOutputStream(fos);
					out.writeObject(log);
					out.close();
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
			}
		};
		t.start();
	}

	
	
	
	static class PromoDetails implements Serializable {	
		
		/**
		 * A fixed serialVersionUID keeps saved logs readable as long as the class's fields stay
		 * compatible.
		 */
		private static final long serialVersionUID = 1L;
		
		Long timestamp;
		boolean opened;
		boolean saved;

		public PromoDetails(Long timestamp, boolean opened) {
			this.timestamp = timestamp;
			this.opened = opened;
		}		
	}
}
