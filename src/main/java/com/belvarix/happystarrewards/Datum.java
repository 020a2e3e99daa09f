package com.belvarix.happystarrewards;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One name/value pair of an insight, with child pairs under it. A plain object, so it can be built
 * on any thread.
 */
public class Datum {
	private String name;
	private String value;
	/**
	 * Children keep the order they were added in, and toJSON writes them in that order.
	 */
	private ArrayList<Datum> data = new ArrayList<Datum>();
	
	public Datum(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public void addDatum(Datum datum) {
		data.add(datum);
	}
	
	/**
	 * The tree as {"name":..,"value":..,"data":[children]}. A null value leaves its key out.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONArray children = new JSONArray();
		for (Datum child : data) {
			children.put(child.toJSON());
		}
		// With literal keys and string or array values, put does not throw here.
		try {
			json.put("name", name);
			json.put("value", value);
			json.put("data", children);
		} catch (JSONException e) { }
		
		return json;
	}
}
