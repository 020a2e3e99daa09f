package com.belvarix.happystarrewards;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belvarix.happystarrewards.application.HappyStarApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends insights to the pref "debug_url" when their level is at or above the pref "debug_level".
 * Each insight goes out on its own thread, so it can be logged from any thread.
 */
public class Logging {
	private static final String TAG = "HappyStarLogging";
	
	public enum ErrorLevel {DEBUG, INFO, WARN, ERROR};
	public enum InsightType {INSIGHT_509, INSIGHT_510, INSIGHT_512, INSIGHT_515, INSIGHT_519, INSIGHT_522, INSIGHT_527, INSIGHT_533, INSIGHT_553, INSIGHT_910};
	
	public static boolean enabled = false;
	
	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
	
	public static void logDatum(InsightType type, ErrorLevel level, Datum datum) {
		Context ctx = HappyStarApplication.getContext();
		if (ctx == null) {
			return;
		}
		
		SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", 0);
		int debug_level = settings.getInt("debug_level", 0);
		final String debug_url = settings.getString("debug_url", null);
		if (debug_url == null || level.ordinal() < debug_level) {
			return;
		}
		
		// The datum is written out now, so later changes to it are not sent.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("insight_type", type.name()));
		nameValuePairs.add(new BasicNameValuePair("level", level.name()));
		nameValuePairs.add(new BasicNameValuePair("datum", datum.toJSON().toString()));
		
		Thread t = new Thread() {
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
				try {
					HttpPost httpPost = new HttpPost(debug_url);
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = client.execute(httpPost);
					if (response.getEntity() != null) {
						EntityUtils.toString(response.getEntity());
					}
				} catch (Exception e) {
					Logging.e(TAG, "Unable to send insight: " + e.toString());
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		};
		t.start();
	}
	
	public static void logCrashReport(Throwable throwable) {
		Log.e(TAG, "Uncaught exception", throwable);
		
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		
		Datum crashDatum = new Datum("crash_report", throwable.toString());
		crashDatum.addDatum(new Datum("stack_trace", stackTrace.toString()));
		logDatum(InsightType.INSIGHT_910, ErrorLevel.ERROR, crashDatum);
	}
}
