/*
 * Data holder for one menu item: id, name, photo URL, description, serving and nutrition values,
 * all kept as strings with no conversion or checks.
 */
package com.belvarix.happystarrewards.model;

public class MenuProduct {
	public String id;
	public String name;
	public String photo_url;
	public String description;
	public String serving;
	public String calories_total;
	public String calories_fat;
	public String fat_total;
	public String fat_saturated;
	public String sodium;
	public String cholesterol;
	public String protein;
	public String carbs;
	public String fiber;
	public String sugar;
}
