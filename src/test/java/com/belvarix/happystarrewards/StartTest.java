package com.belvarix.happystarrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvarix.happystarrewards.activity.CheckInActivity;
import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.InitialSetupActivity;
import com.belvarix.happystarrewards.model.SMIL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
	@Test
	public void firstStartOpensSixTabsAndAsksForSetup() throws Exception {
		HappyStarRewards launcher = launch();
		assertEquals(6, launcher.getTabHost().getTabWidget().getTabCount());
		assertTrue(launcher.getCurrentActivity() instanceof CheckInActivity);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InitialSetupActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> SMIL.getInstance().masterSettings != null);
		assertNotNull(SMIL.getInstance().masterSettings.optJSONArray("tool_tips"));
		assertTrue(server.log.toString(), server.log.toString().contains("settings.json"));
	}
}
