// Stand-in for the Twitter client library's AsyncTwitterRunner: tweet and follow requests over plain
// HTTP on a background thread, following the JVM's proxy setting.
package com.twitter.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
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

public class AsyncTwitterRunner {

	private static final String UPDATE_URL = "http://api.twitter.com/1/statuses/update.json";
	private static final String FOLLOW_URL = "http://api.twitter.com/1/friendships/create.json";

	private final Twitter twitter;

	public AsyncTwitterRunner(Twitter twitter) {
		this.twitter = twitter;
	}

	/** onComplete gets the reply body; a refused tweet comes to onIOException. inReplyToId may be null. */
	public void postTweet(String status, String inReplyToId, TwitterRequestListener listener) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("status", status));
		if (inReplyToId != null) {
			fields.add(new BasicNameValuePair("in_reply_to_status_id", inReplyToId));
		}
		post(UPDATE_URL, fields, false, listener);
	}

	/** onComplete gets the HTTP status as decimal text, e.g. "200", or "403" when already following. */
	public void followFeed(String screenName, TwitterRequestListener listener) {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("screen_name", screenName));
		post(FOLLOW_URL, fields, true, listener);
	}

	/** All listener calls come on a background thread; without a session it is refused. */
	private void post(final String url, final List<NameValuePair> fields, final boolean statusOnly,
			final TwitterRequestListener listener) {
		final String token = twitter.getAccessToken();
		final boolean authorized = twitter.isSessionValid();
		new Thread() {
			@Override
			public void run() {
				if (!authorized) {
					listener.onOAuthNotAuthorizedException(new OAuthNotAuthorizedException());
					return;
				}
				// The access token goes out as a plain form field, with no OAuth signature, and
				// the token secret is never sent; Twitter's own API accepts only OAuth-signed
				// requests.
				fields.add(new BasicNameValuePair("oauth_token", token));

				DefaultHttpClient client = new DefaultHttpClient();
				client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
						ProxySelector.getDefault()));
				String reply;
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
					HttpResponse response = client.execute(post);
					String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
					if (!statusOnly && response.getStatusLine().getStatusCode() >= 400)
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
					reply = statusOnly ? String.valueOf(response.getStatusLine().getStatusCode()) : body;
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} finally {
					client.getConnectionManager().shutdown();
				}
				listener.onComplete(reply);
			}
		}.start();
	}

	public static interface TwitterRequestListener {
		public void onMalformedURLException(MalformedURLException e);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

		public void onOAuthNotAuthorizedException(OAuthNotAuthorizedException e);

		public void onComplete(String response);
	}
}
