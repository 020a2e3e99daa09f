/*
 * Builds the support e-mail text from the application context. It reads the version name from
 * PackageManager and the stored user id from preferences, then appends Build's device fields after
 * two blank lines and a divider, so the user writes above the divider.
 */
package com.belvarix.happystarrewards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belvarix.happystarrewards.application.HappyStarApplication;

/**
 * The body of the "Report Error" e-mail: room for the user's own words, then the device and app
 * facts.
 */
public class BuildSupportEmail {
	
	public BuildSupportEmail() {
		
	}
	
	public String EmailBody() {
		Context ctx = HappyStarApplication.getContext();
		
		String versionName = "";
		// If the package lookup fails, the version stays empty and the e-mail is still built.
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		// "0" is used when no user id has been stored.
		String userId = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE).getString("user_id", "0");
		
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n");
		sb.append("-- Please describe the problem above this line --\n");
		sb.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
		sb.append("Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n");
		sb.append("App version: " + versionName + "\n");
		sb.append("User ID: " + userId + "\n");
		
		return sb.toString();
	}
}
