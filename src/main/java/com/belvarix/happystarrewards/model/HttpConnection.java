package com.belvarix.happystarrewards.model;

import android.os.Handler;
import android.os.Message;

import java.net.ProxySelector;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request on its own thread and sends exactly one message to the handler:
 * DID_ERROR with the Exception when no response came, or DID_SUCCEED with the HTTP status in arg1
 * for any response. For get and post the body String is in obj, for getEntity a BufferedHttpEntity.
 */
public class HttpConnection implements Runnable {
	public static final int DID_SUCCEED = 2;
	public static final int DID_ERROR = 1;
	
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int GET_ENTITY = 2;
	
	private Handler handler;
	private int method;
	private String url;
	private List<NameValuePair> params;
	
	public HttpConnection(Handler h) {
		handler = h;
	}
	
	/**
	 * One request at a time per instance, since the running thread reads these fields.
	 */
	private void create(int method, String url, List<NameValuePair> params) {
		this.method = method;
		this.url = url;
		this.params = params;
		// Returns at once; the result arrives only as the handler's message.
		new Thread(this).start();
	}
	
	public void get(String url) {
		create(GET, url, null);
	}
	
	public void post(String url, List<NameValuePair> params) {
		create(POST, url, params);
	}
	
	public void getEntity(String url) {
		create(GET_ENTITY, url, null);
	}
	
	public void run() {
		DefaultHttpClient client = new DefaultHttpClient();
		// Follows the proxy set for the JVM, as a device follows its proxy.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		
		Message message;
		try {
			HttpResponse response;
			if (method == POST) {
				HttpPost httpPost = new HttpPost(url);
				// Parameters are form-encoded as UTF-8.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				response = client.execute(httpPost);
			} else {
				response = client.execute(new HttpGet(url));
			}
			
			// Any status, 404 and 500 included, counts as DID_SUCCEED, so callers must read arg1.
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A response without a body yields an empty String or entity rather than null.
			if (entity == null) {
				entity = new ByteArrayEntity(new byte[0]);
			}
			
			if (method == GET_ENTITY) {
				// Buffered here, so the body stays readable after the connection is shut down.
				message = Message.obtain(handler, DID_SUCCEED, status, 0, new BufferedHttpEntity(entity));
			} else {
				message = Message.obtain(handler, DID_SUCCEED, status, 0, EntityUtils.toString(entity, "UTF-8"));
			}
		} catch (Exception e) {
			message = Message.obtain(handler, DID_ERROR, e);
		} finally {
			// Runs after the body is read or buffered, and also on failure.
			client.getConnectionManager().shutdown();
		}
		
		// Sent from this worker thread; the handler's own looper delivers it.
		handler.sendMessage(message);
	}
}
