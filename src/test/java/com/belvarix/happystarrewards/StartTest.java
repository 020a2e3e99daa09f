/*
 * Drives the launcher through a first start and through a start without network, checking what the
 * app shows and what it fetches afterwards. The first test begins from state kept from an earlier
 * launch (the saved header logo), then waits for background work to swap the logo, load the master
 * settings and write both menu files, and finally reads the server's request log. The second
 * creates the settings singleton while the network is down, restores the network in a finally
 * block, and then expects a check-in to fetch the settings that were missed.
 */
package com.belvarix.happystarrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.activity.CheckInActivity;
import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.InitialSetupActivity;
import com.belvarix.happystarrewards.application.HappyStarApplication.Brand;
import com.belvarix.happystarrewards.model.SMIL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class StartTest extends AppTest {
	private static int logo(ImageView v) {
		// Reads back which drawable resource the image view's current drawable was made from, so
		// the logo can be compared with R.drawable ids.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartOpensSixTabsAndAsksForSetup() throws Exception {
		HappyStarRewards.setHeaderLogo(Brand.HARDEES); // the brand of an earlier visit
		HappyStarRewards launcher = Robolectric.buildActivity(HappyStarRewards.class).setup().get();
		ImageView logo = (ImageView) launcher.findViewById(R.id.img_header_logo);
		assertEquals(R.drawable.hardees_logo, logo(logo));
		TabWidget tabs = launcher.getTabHost().getTabWidget();
		assertEquals(6, tabs.getTabCount());
		for (int i = 0; i < 6; i++) { // each label whole on one line of the phone's width
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			// Measures the label's text with its own paint against its laid-out width; the label
			// text is the failure message, so a miss names the tab.
			assertTrue(label.getText().toString(), label.getPaint().measureText(label.getText().toString()) <= label.getWidth());
		}
		// Right after setup the tab host shows the check-in screen.
		assertTrue(launcher.getCurrentActivity() instanceof CheckInActivity);
		// Started activities are only recorded by the test runtime; the first one recorded on a
		// first start must be the setup screen.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InitialSetupActivity.class.getName(), next.getComponent().getClassName());
		// The nearest store (#1301) is a Carl's Jr.
		waitFor(() -> logo(logo) == R.drawable.carls_logo);
		// The settings arrive from a background fetch, so the test waits for them before reading
		// the tool_tips array.
		waitFor(() -> SMIL.getInstance().masterSettings != null);
		assertNotNull(SMIL.getInstance().masterSettings.optJSONArray("tool_tips"));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Both menu files are expected, not just the one for the nearest store's brand.
		waitFor(() -> new File(files, "carls_menu.json").exists() && new File(files, "hardees_menu.json").exists());
		String log = server.log.toString();
		// The whole log is the failure message, so a miss shows every request that was made.
		assertTrue(log, log.contains("settings.json") && log.contains("/rewards"));
	}

	/** Settings missed at a start without network are fetched after the next check-in. */
	@Test
	public void settingsMissedOfflineComeWithTheNextCheckIn() throws Exception {
		// Undone in the finally block, so a failure here cannot leave later tests offline.
		networkDown();
		try {
			// Creates the singleton while offline, then runs the looper for a second so any
			// start-up fetch fails before the network returns.
			SMIL.getInstance();
			Start.settle(1000);
		} finally {
			networkUp();
		}
		// The offline start left no settings behind.
		assertNull(SMIL.getInstance().masterSettings);
		// The nanoTime suffix makes the address unique on each run, so this sign-up never meets an
		// account from an earlier run.
		signedUp("offline." + System.nanoTime() + "@rewards.test");
		HappyStarRewards launcher = launch();
		CheckInActivity c = (CheckInActivity) launcher.getCurrentActivity();
		tap(c.findViewById(R.id.btn_checkin));
		// The flipper moving to its second child marks the check-in as answered; only after that
		// are the settings expected.
		waitFor(() -> ((ViewFlipper) c.findViewById(R.id.flipper)).getDisplayedChild() == 1);
		waitFor(() -> SMIL.getInstance().masterSettings != null);
	}
}
