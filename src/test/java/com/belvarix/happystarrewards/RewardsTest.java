/*
 * Drives the launcher's Rewards tab and the wheel screen against the test server for signed-up
 * users, checking counts, saved-reward buttons, dialogs and server requests. Helpers switch tabs,
 * click rows of the Rewards menu list, check in from tab 0, and read saved rewards straight from
 * the SMIL singleton, so what a screen shows can be compared with the server's list. Wheel tests
 * start WOAActivity from the intent that the preview row queues, and feed it swipes through
 * WheelAndRedemptionTest helpers; stopDrawing undoes frames() after every test. One test sorts
 * Reward objects directly, with no screen involved.
 */
package com.belvarix.happystarrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarix.happystarrewards.activity.CheckInActivity;
import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.LocatorActivity;
import com.belvarix.happystarrewards.activity.RewardsActivity;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.wheel.WOAActivity;
import com.belvarix.happystarrewards.wheel.WheelView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 6-8: the Rewards tab's status page, saved rewards and the wheel preview. */
@Config(qualifiers = "w360dp-h800dp")
public class RewardsTest extends AppTest {
	/**
	 * Milliseconds in a day, 86400000. Being long makes days * DAY in reward() a long product.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@After
	public void stopDrawing() {
		// Runs after every test, including those that never called frames(wheel).
		WheelAndRedemptionTest.stopFrames();
	}

	@Test
	public void myStatusCountsCheckInsSpinsAndRewards() throws Exception {
		signedUp("status@example.com");
		HappyStarRewards launcher = launch();
		RewardsActivity rewards = rewardsTab(launcher);
		openRow(rewards, 1);
		// Before any check-in the status page shows zero check-ins, one needed and no location.
		assertEquals("0", text(rewards, R.id.checkin_count));
		assertEquals("1", text(rewards, R.id.needed_count));
		assertEquals("Not Available", text(rewards, R.id.text_location));

		checkIn(launcher);
		// The check-in left the launcher on tab 0, so the Rewards tab and its status page are
		// opened again to show the new counts.
		rewards = rewardsTab(launcher);
		openRow(rewards, 1);
		Start.screenshot(launcher, "rewards_status");
		assertEquals("1", text(rewards, R.id.checkin_count));
		assertEquals("4", text(rewards, R.id.needed_count));
		assertEquals("1", text(rewards, R.id.text_spins));
		assertEquals("0", text(rewards, R.id.text_redeemed));
		assertEquals("4", text(rewards, R.id.text_saved_rewards));
		assertEquals("1200 Santa Rosa Ave Santa Rosa", text(rewards, R.id.text_location));
		// The date varies, so only its form is checked: a month word, a day of one or two digits,
		// and a four-digit year.
		assertTrue(text(rewards, R.id.text_member_since), text(rewards, R.id.text_member_since).matches("Member Since \\w+ \\d{1,2}, \\d{4}"));
	}

	@Test
	public void savedRewardsShowThumbnailsAskForACheckInAndDeleteOnLongPress() throws Exception {
		signedUp("saved@example.com");
		HappyStarRewards launcher = launch();
		RewardsActivity rewards = rewardsTab(launcher);
		ListView list = openRow(rewards, 2);
		// The placeholder image; sameAs compares pixels, so the wait ends when the drink's
		// thumbnail has been replaced by the downloaded one.
		Bitmap loading = ((BitmapDrawable) rewards.getResources().getDrawable(R.drawable.loading_text)).getBitmap();
		waitFor(() -> rewardButton(list, "Free Medium Drink") != null && !loading.sameAs(thumbnail(rewardButton(list, "Free Medium Drink"))));
		Start.screenshot(launcher, "rewards_saved");
		Button drink = rewardButton(list, "Free Medium Drink");
		// The button's second line shows the expiry as two-digit month and day and a four-digit
		// year.
		assertTrue(drink.getText().toString(), drink.getText().toString().matches("Free Medium Drink\nExpires \\d\\d/\\d\\d/\\d{4}"));
		assertNotNull(rewardButton(list, "Free Small Fries"));

		// With no check-in, tapping a reward gives the OOPS dialog with three buttons; Locator
		// moves the launcher to the locator tab.
		tap(drink);
		Dialog oops = ShadowDialog.getLatestDialog();
		String shown = Start.texts(oops.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("OOPS!\nYou need to be checked-in to redeem this reward."));
		for (String button : new String[] {"Locator", "Check-In", "Report Error"})
			assertNotNull(button, find(oops.getWindow().getDecorView(), button));
		tap(find(oops.getWindow().getDecorView(), "Locator"));
		assertTrue(launcher.getCurrentActivity() instanceof LocatorActivity);

		rewards = rewardsTab(launcher);
		// A new variable is needed because the lambda above captures list, which must stay
		// effectively final.
		ListView list2 = openRow(rewards, 2);
		waitFor(() -> rewardButton(list2, "Free Medium Drink") != null);
		// A long press asks to delete; after Delete the button is gone at once, and the server's
		// list lacks the drink once the community_rewards request has been logged.
		rewardButton(list2, "Free Medium Drink").performLongClick();
		Start.settle(300);
		Dialog delete = ShadowDialog.getLatestDialog();
		assertTrue(Start.texts(delete.getWindow().getDecorView()).startsWith("Delete Free Medium Drink\n"));
		tap(find(delete.getWindow().getDecorView(), "Delete"));
		assertNull(rewardButton(list2, "Free Medium Drink"));
		waitFor(() -> server.log.toString().contains("/community_rewards/"));
		assertEquals(Arrays.asList("Free Small Fries", "Water Bottle"), titles(savedRewards()));
	}

	@Test
	public void previewShowsTheTourAndBrowsesPrizesWithoutAwardingOne() throws Exception {
		signedUp("preview@example.com");
		HappyStarRewards launcher = launch();
		openRow(rewardsTab(launcher), 3);
		// peek leaves the intent queued for Start.startNext; the default of true makes a missing
		// canSpin extra fail the check.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertFalse(next.getBooleanExtra("canSpin", true));
		WOAActivity woa = (WOAActivity) Start.startNext(500);
		waitFor(() -> woa.findViewById(R.id.WheelFrameLayout) != null);
		Dialog tour = ShadowDialog.getLatestDialog();
		assertTrue(Start.texts(tour.getWindow().getDecorView()).startsWith("PREVIEW THE WHEEL™\nThis is a preview"));
		Start.screenshot(tour.getWindow().getDecorView(), "rewards_preview_tour");
		// The tour dialog comes first, and its dismiss button closes it before the preview banner
		// is checked.
		tap(tour.findViewById(R.id.wheelview_dismiss));
		assertFalse(tour.isShowing());
		View screen = woa.getWindow().getDecorView();
		tap(find(screen, "Got it"));
		assertNotNull(find(screen, "PREVIEW ONLY: CHECK IN AT A RESTAURANT TO SPIN FOR PRIZES"));
		TextView marquee = woa.findViewById(R.id.text_marquee);
		assertEquals("SCROLL THE WHEEL TO SEE THE PRIZES", marquee.getText().toString());

		WheelView wheel = WheelAndRedemptionTest.wheel(woa);
		WheelAndRedemptionTest.frames(wheel);
		// A swipe down the spin track only browses in a preview, as a drag anywhere does.
		WheelAndRedemptionTest.swipe(wheel, 0.85f, 0.3f, 0.85f, 0.7f);
		// The swipe did not start a prize spin.
		assertFalse(wheel.spinningForPrize);
		// The marquee shows "..." while the wheel turns; once it stops, it shows the title and
		// description of the reward under the pointer.
		waitFor(() -> !"...".equals(marquee.getText().toString()));
		Reward atPointer = WheelAndRedemptionTest.atPointer(wheel);
		String expected = atPointer.title + "\n" + atPointer.description;
		waitFor(() -> expected.equals(marquee.getText().toString()));
		Start.screenshot(woa, "rewards_preview");
		assertTrue(server.log.toString().contains("/wheel?brand=carls"));
		// Still three saved rewards: browsing the preview awarded nothing.
		assertEquals(3, savedRewards().size());
	}

	/** A wheel screen closed while the wheel still turns (a fling, then Home) must not bring the app down. */
	@Test
	public void closingTheWheelWhileItTurnsStopsTheSpin() throws Exception {
		signedUp("fling@example.com");
		HappyStarRewards launcher = launch();
		openRow(rewardsTab(launcher), 3);
		// Pops the queued intent so this test, not startNext, builds the activity and can drive
		// its lifecycle to destroy.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<WOAActivity> controller = Robolectric.buildActivity(WOAActivity.class, next).setup();
		waitFor(() -> controller.get().findViewById(R.id.WheelFrameLayout) != null);
		WheelView wheel = WheelAndRedemptionTest.wheel(controller.get());
		WheelAndRedemptionTest.frames(wheel);
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions from any thread, including background ones that JUnit would not see;
		// the finally block puts the previous handler back.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			WheelAndRedemptionTest.swipe(wheel, 0.5f, 0.8f, 0.5f, 0.2f);
			Thread.sleep(100);
			// Reads the private flag by reflection to confirm the wheel is turning before the
			// screen closes.
			assertTrue((Boolean) ReflectionHelpers.getField(wheel, "wheelSpinning"));
			controller.pause().stop().destroy();
			// The sleep and settle give threads time to act on the destroyed screen; "[]" means
			// nothing was thrown, and any exception would print in the failure message.
			Thread.sleep(300);
			Start.settle(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(app);
		}
		assertEquals("[]", crashes.toString());
	}

	/** Saved rewards are listed by expiry, expired ones after the others, whatever order the server sent them in. */
	@Test
	public void rewardsSortByExpiryWithExpiredOnesLast() {
		// Sorted, the future rewards come first by nearest expiry (3 days, then 9), followed by
		// the expired ones oldest first (-2, then -1); three starting orders check that the input
		// order does not matter.
		Reward expired = reward("expired", -2), soon = reward("soon", 3), later = reward("later", 9), lapsed = reward("lapsed", -1);
		for (List<Reward> order : Arrays.asList(Arrays.asList(expired, soon, later, lapsed), Arrays.asList(later, lapsed, soon, expired),
				Arrays.asList(soon, expired, lapsed, later))) {
			List<Reward> list = new ArrayList<Reward>(order);
			Collections.sort(list);
			assertEquals(Arrays.asList("soon", "later", "expired", "lapsed"), titles(list));
		}
	}

	static Reward reward(String title, int days) {
		Reward r = new Reward();
		r.title = title;
		// Expiry is now plus the given days; negative days put it in the past.
		r.expirationDate = new Date(System.currentTimeMillis() + days * DAY);
		return r;
	}

	static RewardsActivity rewardsTab(HappyStarRewards launcher) throws InterruptedException {
		// Tab 1 is the Rewards tab; the settle lets its activity start before it is returned.
		launcher.getTabHost().setCurrentTab(1);
		Start.settle(300);
		return (RewardsActivity) launcher.getCurrentActivity();
	}

	/** Taps a row of the Rewards menu: 1 status, 2 saved rewards, 3 wheel preview; returns the saved rewards list. */
	static ListView openRow(RewardsActivity rewards, int row) throws InterruptedException {
		ListView menu = rewards.getListView();
		// The row number is used as a child index too, which holds while the menu list is not
		// scrolled.
		menu.performItemClick(menu.getChildAt(row), row, row);
		Start.settle(800);
		// Callers use the returned list only after opening row 2.
		return rewards.findViewById(R.id.rewards_list);
	}

	/** Checks in at the store nearby from tab 0 and drops the wheel screen that the first check-in asks for. */
	static void checkIn(HappyStarRewards launcher) throws InterruptedException {
		launcher.getTabHost().setCurrentTab(0);
		Start.settle(200);
		tap(launcher.getCurrentActivity().findViewById(R.id.btn_checkin));
		// Waits until SMIL reports a check-in and the wheel's start is queued, then pops that
		// intent so the wheel never starts.
		waitFor(() -> SMIL.checkedIn && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Start.settle(1000);
	}

	static Button rewardButton(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			Button b = list.getChildAt(i).findViewById(R.id.btn_reward);
			// Matching the title followed by a newline keeps one title from matching a longer
			// title it begins with. Returns null when no visible row matches, which the deletion
			// check relies on.
			if (b != null && b.getText().toString().startsWith(title + "\n"))
				return b;
		}
		return null;
	}

	static Bitmap thumbnail(Button b) {
		// Index 0 is the left compound drawable, where the thumbnail sits.
		return ((BitmapDrawable) b.getCompoundDrawables()[0]).getBitmap();
	}

	static String text(RewardsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user's saved rewards as the server lists them now. */
	@SuppressWarnings("unchecked")
	static List<Reward> savedRewards() throws InterruptedException {
		AtomicReference<Hashtable<String, Object>> reply = new AtomicReference<Hashtable<String, Object>>();
		// Same callback-and-wait pattern as the menu helper; the "success" entry is null if the
		// reply holds only an error.
		SMIL.getInstance().getSavedRewards(new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				reply.set(result);
			}
		});
		waitFor(() -> reply.get() != null);
		return (List<Reward>) reply.get().get("success");
	}

	static Reward saved(String title) throws InterruptedException {
		// The first saved reward with exactly this title, or null if none.
		for (Reward r : savedRewards())
			if (r.title.equals(title))
				return r;
		return null;
	}

	static List<String> titles(List<Reward> rewards) {
		List<String> titles = new ArrayList<String>();
		// Keeps the list's order, so comparisons also check the sort.
		for (Reward r : rewards)
			titles.add(r.title);
		return titles;
	}
}
