// Stand-in for the Foursquare client library that the app signs in with: no real sign-in. authorize()
// makes a session of its own (a random token and secret) and completes the listener, which is the
// Twitter library's listener type, as the app passes it.
package com.foursquare.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.twitter.android.Twitter;

import java.util.UUID;

public class Foursquare {

	private String accessToken = null;
	private String tokenSecret = null;

	public Foursquare() {
	}

	public boolean isSessionValid() {
		return accessToken != null && tokenSecret != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String secret) {
		tokenSecret = secret;
	}

	/** The session is made at once; the listener is called later on the main thread. */
	public void authorize(Context context, final Twitter.DialogListener listener) {
		accessToken = "fsq-" + UUID.randomUUID().toString().replace("-", "");
		tokenSecret = UUID.randomUUID().toString().replace("-", "");

		final Bundle values = new Bundle();
		values.putString("oauth_token", accessToken);
		values.putString("oauth_token_secret", tokenSecret);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
