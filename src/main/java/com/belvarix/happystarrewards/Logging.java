package com.belvarix.happystarrewards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.HttpConnection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends insights to the pref "debug_url" when their level is at or above the pref "debug_level".
 * Each insight goes out through HttpConnection on its own thread, so it can be logged from any thread.
 */
public class Logging {
	private static final String TAG = "HappyStarLogging";
	
	/**
	 * The order is the threshold. logDatum compares ordinal() (DEBUG 0 to ERROR 3) with
	 * "debug_level", so a level of 2 sends WARN and ERROR only.
	 */
	public enum ErrorLevel {DEBUG, INFO, WARN, ERROR};
	public enum InsightType {INSIGHT_509, INSIGHT_510, INSIGHT_512, INSIGHT_515, INSIGHT_519, INSIGHT_522, INSIGHT_527, INSIGHT_533, INSIGHT_553, INSIGHT_910};
	
	/**
	 * This flag only gates e(); logDatum ignores it.
	 */
	public static boolean enabled = false;
	
	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
	
	public static void logDatum(InsightType type, ErrorLevel level, Datum datum) {
		Context ctx = HappyStarApplication.getContext();
		// Without an application context nothing is sent.
		if (ctx == null) {
			return;
		}
		
		SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
		int debug_level = settings.getInt("debug_level", 0);
		String debug_url = settings.getString("debug_url", null);
		// With no "debug_url" nothing is sent at any level, and a "debug_level" above 3 sends
		// nothing.
		if (debug_url == null || level.ordinal() < debug_level) {
			return;
		}
		
		// The datum is written out now, so later changes to it are not sent.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("insight_type", type.name()));
		nameValuePairs.add(new BasicNameValuePair("level", level.name()));
		nameValuePairs.add(new BasicNameValuePair("datum", datum.toJSON().toString()));
		
		// The reply is not read; the handler on the main looper only receives it.
		new HttpConnection(new Handler(Looper.getMainLooper())).post(debug_url, nameValuePairs);
	}
	
	public static void logCrashReport(Throwable throwable) {
		// Goes to logcat whether or not the insight below is sent.
		Log.e(TAG, "Uncaught exception", throwable);
		
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		
		Datum crashDatum = new Datum("crash_report", throwable.toString());
		crashDatum.addDatum(new Datum("stack_trace", stackTrace.toString()));
		logDatum(InsightType.INSIGHT_910, ErrorLevel.ERROR, crashDatum);
	}
}
