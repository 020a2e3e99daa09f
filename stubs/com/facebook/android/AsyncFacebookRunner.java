// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: graph requests over plain HTTP
// on a background thread, following the JVM's proxy setting.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AsyncFacebookRunner {

	/**
	 * The graph address is plain http here, where the SDK uses https.
	 */
	private static final String GRAPH_URL = "http://graph.facebook.com/";

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/** Ends the session, then calls onComplete (on a background thread). */
	public void logout(Context context, final RequestListener listener) {
		// Unlike the SDK, which asks the server to expire the session and clears cookies, this
		// stub ignores the context, only clears the token and expiry locally, and always reports a
		// fixed "true".
		new Thread() {
			@Override
			public void run() {
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	/**
	 * Sends the params (and the session's access_token) to the graph path; GET puts them in the
	 * query, POST in a form body. The reply body, whatever its status, goes to onComplete. All
	 * listener calls come on a background thread.
	 */
	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = send(graphPath, params, httpMethod);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
					return;
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				} catch (IllegalArgumentException e) {
					listener.onMalformedURLException(new MalformedURLException(e.getMessage()), state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}

	private String send(String graphPath, Bundle params, String httpMethod) throws IOException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			String value = params.getString(key);
			if (value != null) {
				fields.add(new BasicNameValuePair(key, value));
			}
		}
		String token = facebook.getAccessToken();
		if (token != null) {
			fields.add(new BasicNameValuePair("access_token", token));
		}

		HttpUriRequest request;
		if ("POST".equalsIgnoreCase(httpMethod)) {
			HttpPost post = new HttpPost(GRAPH_URL + graphPath);
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			request = post;
		} else {
			String query = URLEncodedUtils.format(fields, "UTF-8");
			String separator = graphPath.contains("?") ? "&" : "?";
			request = new HttpGet(GRAPH_URL + graphPath + (query.length() > 0 ? separator + query : ""));
		}

		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault()));
		try {
			HttpResponse response = client.execute(request);
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
