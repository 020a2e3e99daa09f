// Stand-in for the old Facebook Android SDK's Util: only parseJson, which the app calls on graph replies.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a graph reply. A reply carrying "error" (an object with a message, or plain text)
	 * throws FacebookError with that message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare "true" reply throws JSONException here; the SDK wraps it.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				throw new FacebookError(error.optString("message", error.toString()));
			}
			throw new FacebookError(json.getString("error"));
		}
		return json;
	}
}
