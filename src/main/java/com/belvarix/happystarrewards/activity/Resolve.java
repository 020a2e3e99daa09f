/*
 * Holds the result of a check-in or spin as public fields: heading, icon URL, tooltip, target
 * screen, and an optional promo, store or drawable.
 */
package com.belvarix.happystarrewards.activity;

import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.Store;

public class Resolve {
	public String strHeading;
	public String strIcon;
	public String strToolTip;
	public HappyStarApplication.ViewRegistry viewToLoad;
	
	public Reward promoOffer;
	public Store nearestStore;
	public int imageResource;
	
	public Resolve() {
		strHeading = null;
		strIcon = null;
		strToolTip = null;
		viewToLoad = HappyStarApplication.ViewRegistry.NONE;
		promoOffer = null;
		nearestStore = null;
		// Stays -1 unless ResolveGenerator picks tooltip code "100", which sets a drawable and
		// clears the icon URL.
		imageResource = -1;
	}
}
