package com.belvarix.happystarrewards.model;

import com.belvarix.happystarrewards.application.HappyStarApplication;

/**
 * One store from the locator. The distance is in feet. A radius of 0 means the locator gave none.
 */
public class Store {
	/**
	 * Whole feet from the locator.
	 */
	public int distance;
	public String id;
	public String name;
	public String street;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String phone;
	public double latitude;
	public double longitude;
	public String foursquareVenueId;
	public HappyStarApplication.Brand brand;
	/**
	 * Stays 0 unless the locator sends a radius, so 0 is never a real radius.
	 */
	public int radius = 0;
}
