// Stand-in for the Flurry analytics library's FlurryAgent: plain, it keeps nothing and sends nothing.
package com.flurry.android;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
