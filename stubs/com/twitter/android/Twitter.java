// Stand-in for the Twitter client library that the app signs in with: no real sign-in. authorize()
// makes a session of its own (a random token and secret) and completes the listener.
package com.twitter.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Twitter {

	private String accessToken = null;
	private String tokenSecret = null;

	public Twitter() {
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
	public void authorize(Context context, final DialogListener listener) {
		accessToken = "tw-" + UUID.randomUUID().toString().replace("-", "");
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

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onTwitterError(Error e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
