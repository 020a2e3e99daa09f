// Stand-in for the old Facebook Android SDK's Facebook class: no real sign-in. authorize() makes a
// session of its own (a random token that expires some time ahead) and completes the listener.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Facebook {

	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private String accessToken = null;
	private long accessExpires = 0;

	/** The application id names the app to the real service; the stand-in needs none. */
	public Facebook(String appId) {
	}

	/** A token counts while it has not expired; an expiry of 0 never expires. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Null when there is no session. */
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	/** The session is made at once; the listener is called later on the main thread. */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		// Permissions and activityCode are ignored; the SDK shows them to the user.
		accessToken = "fb-" + UUID.randomUUID().toString().replace("-", "");
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;

		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** No sign-in activity is ever started, so there is nothing to finish here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
