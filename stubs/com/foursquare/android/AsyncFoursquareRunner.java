// Stand-in for the Foursquare client library's AsyncFoursquareRunner: the check-in request over plain
// HTTP on a background thread, following the JVM's proxy setting.
package com.foursquare.android;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AsyncFoursquareRunner {

	private static final String CHECKIN_URL = "http://api.foursquare.com/v2/checkins/add";

	private final Foursquare foursquare;

	public AsyncFoursquareRunner(Foursquare foursquare) {
		this.foursquare = foursquare;
	}

	/**
	 * Checks in at the venue; onComplete gets the reply body. Listener calls come on a background
	 * thread. Without a session, or when the server answers 401, it is refused; a check-in that the
	 * server refuses otherwise, like a failed connection, is reported to no one, since the listener
	 * has no method for it.
	 */
	public void checkIbn(final String venueId, final FoursquareRequestListener listener) {
		final String token = foursquare.getAccessToken();
		final boolean authorized = foursquare.isSessionValid();
		new Thread() {
			@Override
			public void run() {
				if (!authorized) {
					listener.onOAuthNotAuthorizedException(new OAuthNotAuthorizedException());
					return;
				}
				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new BasicNameValuePair("venueId", venueId));
				fields.add(new BasicNameValuePair("oauth_token", token));

				DefaultHttpClient client = new DefaultHttpClient();
				client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
						ProxySelector.getDefault()));
				String reply;
				int status;
				try {
					HttpPost post = new HttpPost(CHECKIN_URL);
					post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
					HttpResponse response = client.execute(post);
					status = response.getStatusLine().getStatusCode();
					reply = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (IOException e) {
					return;
				} finally {
					client.getConnectionManager().shutdown();
				}
				if (status == 401) {
					listener.onOAuthNotAuthorizedException(new OAuthNotAuthorizedException());
				} else if (status / 100 == 2) {
					listener.onComplete(reply);
				}
			}
		}.start();
	}

	public static interface FoursquareRequestListener {
		public void onOAuthNotAuthorizedException(OAuthNotAuthorizedException e);

		public void onComplete(String response);
	}
}
