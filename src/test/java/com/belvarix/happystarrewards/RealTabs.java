package com.belvarix.happystarrewards;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's tabs as a device has them: Robolectric's own shadows of TabHost, its TabSpec, ActivityGroup and TabActivity keep tabs in a
 * list and start no tab activity; these empty shadows take their place, so the framework's code runs.
 */
public class RealTabs {
	/**
	 * No implementation methods: every call reaches the framework's own TabHost.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Tab activities are the app's own, never an SDK sandbox's (the host has no package service for it). */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// False sends every tab intent down the ordinary activity path.
			return false;
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Extends the group's shadow because TabActivity extends ActivityGroup, so the shadow
	 * hierarchy matches the classes.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}
}
