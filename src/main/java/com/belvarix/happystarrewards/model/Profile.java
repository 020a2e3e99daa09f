/*
 * A plain data holder for one member's profile: identity and token, mailing address, notification
 * and social-posting preferences, brand following, and activity counters. String fields start
 * empty and counters at zero, so an unfilled profile has no nulls except memberSince; sendOffers
 * has no initializer and defaults to false.
 */
package com.belvarix.happystarrewards.model;

import java.util.Date;

public class Profile {
	public String id = "";
	public String firstName = "";
	public String lastName = "";
	public String securityToken = "";
	public String email = "";
	public String address1 = "";
	public String address2 = "";
	public String city = "";
	public String state = "";
	public String zip = "";
	public String lastCheckinLocation = "";
	public boolean allowNewProductNotifications = false;
	public boolean allowEventNotifications = false;
	public boolean allowNewFeaturesNotifications = false;
	public boolean allowNewPrizeNotifications = false;
	public boolean allowNewStoreNotifications = false;
	public String facebookId = "";
	public String facebookUsername = "";
	public int totalCheckIns = 0;
	public int spinsCompleted = 0;
	public int rewardsSaved = 0;
	public int rewardsRedeemed = 0;
	public String lastCheckIn = "";
	/**
	 * Defaults to the lowercase brand key "carls" instead of empty.
	 */
	public String preferredBrand = "carls";
	public boolean postCheckInToTwitter = false;
	public boolean postCheckInToFacebook = false;
	public boolean postCheckInToPlaces = false;
	public boolean postCheckInToFoursquare = false;
	public boolean followingCarls = false;
	public boolean followingHardees = false;
	public boolean sendOffers;
	public Date memberSince;
	
	public Profile()
	{
	}
}
