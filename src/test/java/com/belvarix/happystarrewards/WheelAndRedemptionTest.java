/*
 * Drives the prize wheel and the redemption of coupons and shipped prizes end to end on a 360x800
 * dp screen, checking screens, dialogs and the server's request log. Wheel tests check in from tab
 * 0 to reach the wheel screen, pin the server's random draw with seed, start a background draw
 * loop with frames or fast, then swipe and wait in landed before reading the placard and the prize
 * dialog. Draw loops register a flag in the shared drawing list and are stopped after every test.
 * Redemption tests reach saved rewards through the Rewards tab, tap a reward, and follow the
 * dialogs and the RedemptionActivity that Start.startNext launches.
 */
package com.belvarix.happystarrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.MovieActivity;
import com.belvarix.happystarrewards.activity.RedemptionActivity;
import com.belvarix.happystarrewards.activity.RewardsActivity;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.model.WheelData;
import com.belvarix.happystarrewards.wheel.WOAActivity;
import com.belvarix.happystarrewards.wheel.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;

/**
 * Jobs 9-11: the spin after a check-in, redeeming a coupon, redeeming a shipped prize. The host draws no GL, so
 * frames() does the GL thread's part (size the view, call the renderer's onDrawFrame every 16 ms with a GL that
 * draws nothing: its stop detection is what lets a lift start a prize spin); the swipe is a real touch sequence.
 */
@Config(qualifiers = "w360dp-h800dp")
public class WheelAndRedemptionTest extends AppTest {
	/**
	 * One flag for each draw loop that frames starts; stopFrames clears them all. It is static
	 * because frames and the loops it starts are static.
	 */
	static final List<AtomicBoolean> drawing = new ArrayList<AtomicBoolean>();

	@After
	public void stopDrawing() {
		// Runs after each test, pass or fail, so no draw thread from one test keeps drawing into
		// the next.
		stopFrames();
	}

	@Test
	public void aSpinAfterACheckInLandsOnTheServersPrizeAndTheCouponIsSaved() throws Exception {
		signedUp("spin@example.com");
		HappyStarRewards launcher = launch();
		// Seed 1 gives a single winning slot with nothing left to unlock, so the first spin wins.
		seed(1);
		WOAActivity woa = spinScreen(launcher);
		// A check-in that can spin must not show the preview-only banner.
		assertNull(find(woa.getWindow().getDecorView(), "PREVIEW ONLY: CHECK IN AT A RESTAURANT TO SPIN FOR PRIZES"));
		WheelView wheel = wheel(woa);
		// Unlike the other spin tests this wheel keeps its normal frame interval, so the landing
		// runs at its real pace.
		frames(wheel);
		// Visits Remaining 0 means the prize on placard 15 is not locked; the locked test below
		// has 4 and asks for more check-ins.
		assertEquals("[Location: 15 PrizeID: 216 Visits Remaining: 0]", winningLocations(wheel));
		// A downward drag at 85% of the width, from 30% to 70% of the height; the edge test shows
		// that an upward drag starts no prize spin.
		swipe(wheel, 0.85f, 0.3f, 0.85f, 0.7f);
		// The lift alone sets the flag, while the wheel is still turning.
		assertTrue(wheel.spinningForPrize);
		landed(wheel);
		// The pointer stops on the server's winning placard.
		assertEquals(15, placard(wheel));
		// The spin thread posts the celebration just after it ends the spin.
		waitFor(() -> woa.findViewById(R.id.img_score).getVisibility() == View.VISIBLE);
		Dialog won = wonDialog();
		String shown = Start.texts(won.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("Free Apple Turnover\nOne hot apple turnover.\nOnce you click \"Redeem\""));
		Start.screenshot(won.getWindow().getDecorView(), "wheel_won");
		// The dialog's second button keeps the coupon instead of redeeming it, which leads to the
		// saved dialog.
		tap(won.findViewById(R.id.redemptionhighvaluealert_btn_no));
		Dialog saved = ShadowDialog.getLatestDialog();
		assertTrue(Start.texts(saved.getWindow().getDecorView()).startsWith("YOUR REWARD HAS BEEN SAVED\n"));
		tap(find(saved.getWindow().getDecorView(), "Done"));
		// Done finishes the wheel screen; the tab host then shows a page about saved rewards.
		assertTrue(woa.isFinishing());
		assertEquals("YOUR SAVED REWARDS\nSee your check-ins and rewards in My Status.\n", Start.texts(launcher.getCurrentActivity().findViewById(R.id.flipper)));
		Start.screenshot(launcher, "wheel_saved_resolve");
		// The last reward in the saved list must be the coupon just won.
		List<Reward> rewards = RewardsTest.savedRewards();
		assertEquals("Free Apple Turnover", rewards.get(rewards.size() - 1).title);
	}

	@Test
	public void aLockedPrizeAsksToSpinAgainAndTheNextSpinWins() throws Exception {
		signedUp("locked@example.com");
		HappyStarRewards launcher = launch();
		seed(7);
		WheelView wheel = fast(wheel(spinScreen(launcher)));
		// Placard 14 needs 4 more visits and placard 16 none; with seed 7 the first spin lands on
		// the locked one.
		assertEquals("[Location: 14 PrizeID: 215 Visits Remaining: 4, Location: 16 PrizeID: 217 Visits Remaining: 0]", winningLocations(wheel));
		swipe(wheel, 0.85f, 0.3f, 0.85f, 0.7f);
		landed(wheel);
		assertEquals(14, placard(wheel));
		// The locked dialog comes after the celebration, so the test waits until the latest dialog
		// has a Spin Again button.
		waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Spin Again") != null);
		Dialog locked = ShadowDialog.getLatestDialog();
		assertEquals("$25 Gift Card\nA gift card worth $25, shipped to you.\nUnlock it in 4 more check-ins.\nSpin Again\nReport Error\n",
				Start.texts(locked.getWindow().getDecorView()));
		// Spin Again keeps the wheel screen open; the same swipe then lands on the unlocked
		// placard.
		tap(find(locked.getWindow().getDecorView(), "Spin Again"));
		swipe(wheel, 0.85f, 0.3f, 0.85f, 0.7f);
		landed(wheel);
		assertEquals(16, placard(wheel));
		assertTrue(Start.texts(wonDialog().getWindow().getDecorView()).startsWith("Free Side Salad\n"));
	}

	@Test
	public void aDragThatStartsWhereTouchesAreIgnoredWinsNothing() throws Exception {
		signedUp("edge@example.com");
		HappyStarRewards launcher = launch();
		// No seed is set, because the test checks only that no prize spin starts, whatever the
		// draw.
		WheelView wheel = wheel(spinScreen(launcher));
		frames(wheel);
		// An upward drag turns the wheel without a prize spin; while it turns, a drag from the left quarter lifts in the prize area.
		swipe(wheel, 0.85f, 0.7f, 0.85f, 0.3f);
		assertFalse(wheel.spinningForPrize);
		// The drag starts at 10% of the width and ends in the prize area; even so, the lift must
		// not start a prize spin.
		swipe(wheel, 0.1f, 0.3f, 0.85f, 0.8f);
		assertFalse(wheel.spinningForPrize);
	}

	@Test
	public void aWonShippedPrizeCanBeDeclined() throws Exception {
		signedUp("decline@example.com");
		HappyStarRewards launcher = launch();
		seed(4);
		WOAActivity woa = spinScreen(launcher);
		WheelView wheel = fast(wheel(woa));
		swipe(wheel, 0.85f, 0.3f, 0.85f, 0.7f);
		landed(wheel);
		Dialog won = wonDialog();
		assertTrue(Start.texts(won.getWindow().getDecorView()).startsWith("Logo T-Shirt\n"));
		// The shipped prize's dialog hides the save button that the coupon dialog offers.
		assertEquals(View.GONE, won.findViewById(R.id.redemptionhighvaluealert_btn_no).getVisibility());
		// Declining first asks for confirmation in a plain alert.
		tap(won.findViewById(R.id.redemption_highvaluealertnothx));
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(find(sure.getWindow().getDecorView(), "Are you sure you want to delete your prize?"));
		// Confirming finishes the wheel screen and sends a delete, seen in the log as
		// _method=delete.
		tap(sure.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(woa.isFinishing());
		waitFor(() -> server.log.toString().contains("_method=delete"));
		assertFalse(RewardsTest.titles(RewardsTest.savedRewards()).contains("Logo T-Shirt"));
	}

	@Test
	public void aWonCouponRedeemedAtOnceOpensTheCouponAndTheWheelsMovie() throws Exception {
		signedUp("redeemnow@example.com");
		HappyStarRewards launcher = launch();
		seed(1);
		WOAActivity woa = spinScreen(launcher);
		WheelView wheel = fast(wheel(woa));
		swipe(wheel, 0.85f, 0.3f, 0.85f, 0.7f);
		landed(wheel);
		// Redeem goes straight to the coupon, and the intent names the wheel as its source.
		tap(wonDialog().findViewById(R.id.redemptionhighvaluealert_btn));
		assertTrue(woa.isFinishing());
		// peek leaves the intent queued, so startNext below can still start it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("WHEEL_SPIN", next.getStringExtra("source"));
		RedemptionActivity coupon = (RedemptionActivity) Start.startNext(300);
		assertEquals("Free Apple Turnover", ((TextView) coupon.findViewById(R.id.coupon_title)).getText().toString());
		// Closes the cashier hint that opens with the coupon.
		dismissAlert(AlertDialog.BUTTON_POSITIVE);
		tap(coupon.findViewById(R.id.btn_coupon_done));
		// The negative answer to the shown-to-cashier question is what queues the movie; a coupon
		// won on the wheel plays the wheel's own clip.
		dismissAlert(AlertDialog.BUTTON_NEGATIVE);
		Intent movie = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// The movie intent carries the raw resource to play; 0 is only the default for a missing
		// extra.
		assertEquals(R.raw.redemption_woa, movie.getIntExtra("resource", 0));
	}

	@Test
	public void aSavedCouponIsRedeemedWithCodesCountdownMovieAndShare() throws Exception {
		signedUp("coupon@example.com");
		HappyStarRewards launcher = launch();
		// Checks in first; tests that skip this set SMIL.checkedIn by hand before tapping a saved
		// reward.
		RewardsTest.checkIn(launcher);
		Dialog confirm = tapSavedReward(launcher, "Free Small Fries");
		assertTrue(Start.texts(confirm.getWindow().getDecorView()).contains("Once you click 'Redeem' you will have\n30 minutes to redeem this offer."));
		tap(find(confirm.getWindow().getDecorView(), "Redeem"));
		RedemptionActivity coupon = (RedemptionActivity) Start.startNext(300);
		assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Tell the cashier you have a\nmobile coupon"));
		dismissAlert(AlertDialog.BUTTON_POSITIVE);
		Reward fries = RewardsTest.saved("Free Small Fries");
		// The primary code is HS followed by six digits; the secondary code is the reward's own
		// id.
		assertTrue(text(coupon, R.id.coupon_primary_code).matches("HS\\d{6}"));
		assertEquals(fries.id, text(coupon, R.id.coupon_secondary_code));
		// The 30-minute countdown has begun, so the timer reads 29 and some seconds.
		waitFor(() -> text(coupon, R.id.coupon_timer).matches("29:[0-5]\\d"));
		// Opening the coupon already reports it to the server, before any confirm flag is sent.
		assertTrue(server.log.toString().contains("/prizes/" + fries.id + "/redeem_in_store user_id="));
		Start.screenshot(coupon, "redemption_coupon");

		tap(coupon.findViewById(R.id.btn_coupon_done));
		assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Have you shown this to the cashier?"));
		dismissAlert(AlertDialog.BUTTON_NEGATIVE);
		MovieActivity movie = (MovieActivity) Start.startNext(200);
		VideoView video = movie.findViewById(R.id.video_view);
		// The video's completion is fired by hand, because no real playback ends on the host.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(movie.isFinishing());
		// The movie's result is handed back to the coupon as the system would when the movie
		// closes.
		shadowOf(coupon).receiveResult(movie.getIntent(), shadowOf(movie).getResultCode(), shadowOf(movie).getResultIntent());
		Start.settle(300);
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		// Child 3 of the redemption flipper is the share page shown after the movie.
		assertEquals(3, ((ViewFlipper) coupon.findViewById(R.id.redemption_flipper)).getDisplayedChild());
		// The confirmed redemption is sent only once the movie has ended.
		waitFor(() -> server.log.toString().contains("/prizes/" + fries.id + "/redeem_in_store user_id=") && server.log.toString().contains("&confirm=true"));

		// Sharing stays disabled until the social button beside it is tapped.
		assertFalse(coupon.findViewById(R.id.btn_share_share).isEnabled());
		tap(coupon.findViewById(R.id.btn_fb_share));
		waitFor(() -> coupon.findViewById(R.id.btn_share_share).isEnabled());
		Start.screenshot(coupon, "redemption_share");
		tap(coupon.findViewById(R.id.btn_share_share));
		// The post goes out through the proxy, so the server logs it with its message.
		waitFor(() -> server.log.toString().contains("POST graph.facebook.com /me/feed message=The more I check in at Carl’s Jr.®"));
		assertTrue(coupon.isFinishing());
		assertEquals("THANKS FOR SHARING!\nWatch the latest videos.\n", Start.texts(launcher.getCurrentActivity().findViewById(R.id.flipper)));
		// The redeemed coupon is gone from the saved rewards.
		assertFalse(RewardsTest.titles(RewardsTest.savedRewards()).contains("Free Small Fries"));
	}

	@Test
	public void aCouponClosedBeforeItIsConfirmedEndsItsThreadsAndOneWithoutARewardCloses() throws Exception {
		signedUp("closed@example.com");
		launch();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RedemptionActivity.class).putExtra("source", "SAVED_REWARDS");
		// Without a reward extra the coupon finishes during setup.
		assertTrue(Robolectric.buildActivity(RedemptionActivity.class, open).setup().get().isFinishing());
		ActivityController<RedemptionActivity> coupon = Robolectric.buildActivity(RedemptionActivity.class,
				new Intent(open).putExtra("reward", RewardsTest.saved("Free Small Fries"))).setup();
		// A ticking timer shows the countdown thread runs before the activity is torn down.
		waitFor(() -> text(coupon.get(), R.id.coupon_timer).matches("29:[0-5]\\d"));
		coupon.pause().stop().destroy();
		// Each loop sleeps at most 1.5 s before it looks at its flag again.
		Start.settle(2000);
		// A non-static inner class keeps its outer instance in this$0; every RedemptionActivity
		// inner thread still alive must point to some other instance than the destroyed coupon.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(RedemptionActivity.class.getName() + "$"))
				assertFalse(t.getName(), ReflectionHelpers.getField(t, "this$0") == coupon.get());
	}

	@Test
	public void aCouponWhoseTimeRanOutIsEnded() throws Exception {
		signedUp("late@example.com");
		HappyStarRewards launcher = launch();
		Reward fries = RewardsTest.saved("Free Small Fries");
		// The user opened this coupon 31 minutes ago, and comes back to it in a new session.
		JSONObject started = new JSONObject().put(fries.id, System.currentTimeMillis() - 31 * 60 * 1000L);
		// Start times are kept in the preferences as JSON keyed by reward id; 31 minutes back is
		// past the 30-minute window.
		launcher.getSharedPreferences(SMIL.PREFS_NAME, 0).edit().putString("active_redemptions", started.toString()).commit();
		// Ending the singleton makes the next launch read the preferences afresh, as a new session
		// does.
		SMIL.finish();
		launcher = launch();
		// Marks the user as checked in without tapping check-in; the saved reward needs it.
		SMIL.checkedIn = true;
		Dialog confirm = tapSavedReward(launcher, "Free Small Fries");
		assertTrue(Start.texts(confirm.getWindow().getDecorView()).contains("You are in the process of redeeming this coupon."));
		tap(find(confirm.getWindow().getDecorView(), "Resume"));
		RedemptionActivity coupon = (RedemptionActivity) Start.startNext(300);
		// The coupon sees that its time ran out and closes itself.
		waitFor(coupon::isFinishing);
		// A final copy, because the lambda below cannot capture launcher, which is assigned twice.
		HappyStarRewards tabs = launcher;
		waitFor(() -> Start.texts(tabs.getCurrentActivity().findViewById(R.id.flipper)).startsWith("TIME RAN OUT ON YOUR REWARD\n"));
		// The expired coupon is still confirmed on the server.
		waitFor(() -> server.log.toString().contains("/prizes/" + fries.id + "/redeem_in_store") && server.log.toString().contains("&confirm=true"));
	}

	@Test
	public void aShippedPrizeIsRedeemedWithTheMailingFormFromTheProfile() throws Exception {
		signedUp("ship@example.com");
		HappyStarRewards launcher = launch();
		RewardsTest.checkIn(launcher);
		// Starts from the profile the server filled in, then pushes a name and address to the
		// server.
		Profile p = syncedProfile();
		p.firstName = "Robin";
		p.lastName = "Reyes";
		p.address1 = "55 Oak St";
		p.city = "Petaluma";
		p.state = "CA";
		p.zip = "94952";
		SMIL.getInstance().updateUserProfile(p, null);
		// The update is a background request; the log shows when it has gone out.
		waitFor(() -> server.log.toString().contains("user[first_name]=Robin"));
		Dialog confirm = tapSavedReward(launcher, "Water Bottle");
		assertTrue(Start.texts(confirm.getWindow().getDecorView()).contains("Redeeming premium prizes like the one\nyou've won require additional information."));
		tap(find(confirm.getWindow().getDecorView(), "Redeem"));
		RedemptionActivity form = (RedemptionActivity) Start.startNext(300);
		// Child 2 of the redemption flipper is the mailing form.
		assertEquals(2, ((ViewFlipper) form.findViewById(R.id.redemption_flipper)).getDisplayedChild());
		assertEquals("ship@example.com", text(form, R.id.redeem_email));
		// The email comes from the account and cannot be edited on the form.
		assertFalse(form.findViewById(R.id.redeem_email).isEnabled());
		assertEquals("Robin Reyes 55 Oak St Petaluma CA 94952", text(form, R.id.redeem_first_name) + " " + text(form, R.id.redeem_last_name) + " "
				+ text(form, R.id.redeem_address1) + " " + text(form, R.id.redeem_city) + " " + text(form, R.id.redeem_state) + " " + text(form, R.id.redeem_zip));

		((EditText) form.findViewById(R.id.redeem_zip)).setText("");
		// With the zip emptied, submitting only shows the missing-fields alert.
		tap(form.findViewById(R.id.btn_submit_redemption));
		assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("OOPS!\nSome required fields are missing"));
		dismissAlert(AlertDialog.BUTTON_POSITIVE);
		((EditText) form.findViewById(R.id.redeem_zip)).setText("94954");
		((EditText) form.findViewById(R.id.redeem_address2)).setText("Apt 2");
		Start.screenshot(form, "redemption_form");
		// The second submission has every required field.
		tap(form.findViewById(R.id.btn_submit_redemption));
		waitFor(() -> Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Successfully redeemed. Enjoy!"));
		dismissAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		// The address change is logged with the new second address line and zip.
		assertTrue(server.log.toString().contains("user[address2]=Apt 2&user[city]=Petaluma&user[state]=CA&user[zip]=94954"));
		assertTrue(server.log.toString().contains("/redeem_shippable user_id="));
		// The shipped redemption is confirmed with the account's email.
		assertTrue(server.log.toString().contains("&email=ship@example.com&confirm=true"));
		assertFalse(RewardsTest.titles(RewardsTest.savedRewards()).contains("Water Bottle"));
	}

	@Test
	public void noThanksDeletesAShippedPrize() throws Exception {
		signedUp("nothanks@example.com");
		HappyStarRewards launcher = launch();
		syncedProfile();
		SMIL.checkedIn = true;
		tap(find(tapSavedReward(launcher, "Water Bottle").getWindow().getDecorView(), "Redeem"));
		RedemptionActivity form = (RedemptionActivity) Start.startNext(300);
		// No Thanks on the form asks the same delete question as the wheel's decline.
		tap(form.findViewById(R.id.redeem_nothanks));
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Are you sure you want to delete your prize?"));
		dismissAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		// The delete is a background request; the test waits for it in the log.
		waitFor(() -> server.log.toString().contains("/rewards/") && server.log.toString().contains("_method=delete"));
		assertFalse(RewardsTest.titles(RewardsTest.savedRewards()).contains("Water Bottle"));
	}

	/** A submission that cannot reach the server says so, and the address typed stays in the profile for the next try. */
	@Test
	public void aShippedPrizeSubmittedOfflineKeepsTheProfile() throws Exception {
		signedUp("offline@example.com");
		HappyStarRewards launcher = launch();
		syncedProfile();
		SMIL.checkedIn = true;
		tap(find(tapSavedReward(launcher, "Water Bottle").getWindow().getDecorView(), "Redeem"));
		RedemptionActivity form = (RedemptionActivity) Start.startNext(300);
		// Each field gets the value at the same index of values.
		int[] fields = {R.id.redeem_first_name, R.id.redeem_last_name, R.id.redeem_address1, R.id.redeem_city, R.id.redeem_state, R.id.redeem_zip};
		String[] values = {"Sam", "Lee", "9 Elm St", "Cotati", "CA", "94931"};
		for (int i = 0; i < fields.length; i++)
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		networkDown();
		try {
			tap(form.findViewById(R.id.btn_submit_redemption));
			// The failure shows as a dialog; the extra settle lets any follow-up work run while
			// still offline.
			waitFor(() -> Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("There was a problem redeeming:"));
			Start.settle(500);
		} finally {
			networkUp();
		}
		// After the failure the form stays open for another try.
		assertFalse(form.isFinishing());
		Profile kept = profile();
		// Reading the profile back shows the typed name, street and zip, with the account's email
		// unchanged.
		assertEquals("offline@example.com Sam 9 Elm St 94931", kept.email + " " + kept.firstName + " " + kept.address1 + " " + kept.zip);
	}

	// ---- The user's hands on the wheel, and the GL thread's part

	/** Pins the server's next random draws: seed 1 wins Free Apple Turnover (a coupon), 4 a Logo T-Shirt (shipped), 7 a locked prize first. */
	void seed(long seed) {
		((Random) ReflectionHelpers.getField(server, "random")).setSeed(seed);
	}

	/** Checks in from tab 0 and opens the wheel screen that the check-in asks for, past its first-run tutorial. */
	static WOAActivity spinScreen(HappyStarRewards launcher) throws Exception {
		// Tab 0 hosts the check-in button.
		launcher.getTabHost().setCurrentTab(0);
		Start.settle(200);
		tap(launcher.getCurrentActivity().findViewById(R.id.btn_checkin));
		// The check-in is answered in the background; its answer asks for the wheel screen with
		// canSpin set.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getBooleanExtra("canSpin", false));
		WOAActivity woa = (WOAActivity) Start.startNext(300);
		// The wheel frame is not there at once, so the test waits for it before tapping through
		// the tutorial.
		waitFor(() -> woa.findViewById(R.id.WheelFrameLayout) != null);
		tap(find(woa.getWindow().getDecorView(), "Got it"));
		return woa;
	}

	static WheelView wheel(Activity woa) {
		// The wheel view must be the frame's first child, or the cast fails.
		return (WheelView) ((FrameLayout) woa.findViewById(R.id.WheelFrameLayout)).getChildAt(0);
	}

	/** The GL thread's part: sizes the surface, then draws a frame every 16 ms until the view is destroyed or the test ends. */
	static void frames(WheelView wheel) {
		// The renderer is read once and kept; the loop compares the view's current renderer with
		// it and stops when they differ.
		Object renderer = ReflectionHelpers.getField(wheel, "mRenderer");
		// Every call on this GL returns null and draws nothing.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
		// Sizing comes first, with the view's laid-out width and height, as onSurfaceChanged comes
		// before the first onDrawFrame on a GL thread.
		ReflectionHelpers.callInstanceMethod(renderer, "onSurfaceChanged", ClassParameter.from(GL10.class, gl),
				ClassParameter.from(int.class, wheel.getWidth()), ClassParameter.from(int.class, wheel.getHeight()));
		AtomicBoolean running = new AtomicBoolean(true);
		drawing.add(running);
		Thread t = new Thread(() -> {
			// Stops when the test clears its flag or the view gets a different renderer.
			while (running.get() && ReflectionHelpers.getField(wheel, "mRenderer") == renderer) {
				ReflectionHelpers.callInstanceMethod(renderer, "onDrawFrame", ClassParameter.from(GL10.class, gl));
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					// An interrupt ends the loop at once.
					return;
				}
			}
		});
		// A daemon thread, so a loop still running cannot keep the JVM alive once the tests end.
		t.setDaemon(true);
		t.start();
	}

	static void stopFrames() {
		for (AtomicBoolean running : drawing)
			running.set(false);
		drawing.clear();
	}

	/** Spins at 1 ms a frame instead of 16: the same frames, faster. */
	static WheelView fast(WheelView wheel) {
		// The interval is written into the view's field before the draw loop starts.
		ReflectionHelpers.setField(wheel, "mAnimationFrameInterval", 1L);
		frames(wheel);
		return wheel;
	}

	/** A finger drags from one point to another (fractions of the view) and lifts while the wheel still turns. */
	static void swipe(WheelView wheel, float x0, float y0, float x1, float y1) throws InterruptedException {
		// Coordinates are fractions of the laid-out size in pixels; 0.3 to 0.7 of h in 8 moves
		// steps 0.05 of h each time.
		int w = wheel.getWidth(), h = wheel.getHeight();
		long t = SystemClock.uptimeMillis();
		// Every event shares this down time, which makes them one gesture.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
		for (int i = 1; i <= 8; i++) {
			Thread.sleep(20);
			// Event times grow by 20 ms a step, as the real sleeps do, so the wheel sees a drag
			// speed.
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 8) * w, (y0 + (y1 - y0) * i / 8) * h, 0));
		}
		// Waits up to 100 times 10 ms, 1 s in all, for the wheel to start turning, so the lift
		// comes while it turns.
		for (int i = 0; i < 100 && wheel.wheelStopped; i++)
			Thread.sleep(10);
		// The lift is stamped 200 ms after the down, 40 ms after the last move at 160 ms.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
	}

	static void landed(WheelView wheel) throws InterruptedException {
		// Up to 600 settles of 50 ms, about 30 s, for the prize spin to end.
		for (int i = 0; i < 600 && wheel.spinningForPrize; i++)
			Start.settle(50);
		assertFalse("still spinning", wheel.spinningForPrize);
	}

	static int placard(WheelView wheel) {
		// Calls the view's private method by reflection.
		return ReflectionHelpers.callInstanceMethod(wheel, "getCurrentPlacardNumber");
	}

	static Reward atPointer(WheelView wheel) {
		// The placard number is used as the index into the wheel's rewards.
		return ((WheelData) ReflectionHelpers.getField(wheel, "wheelData")).rewards.get(placard(wheel));
	}

	static String winningLocations(WheelView wheel) {
		// Renders the list as a string, the form that the tests compare against.
		return ((WheelData) ReflectionHelpers.getField(wheel, "wheelData")).winningLocations.toString();
	}

	/** The prize dialog, shown after the celebration (3.5 s) with the won reward. */
	static Dialog wonDialog() throws InterruptedException {
		// The redeem button tells the prize dialog apart from earlier dialogs such as the
		// tutorial.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.redemptionhighvaluealert_btn) != null);
		return ShadowDialog.getLatestDialog();
	}

	// ---- Redemption

	/** Opens Rewards → My saved rewards and taps the reward; returns the dialog that answers. */
	static Dialog tapSavedReward(HappyStarRewards launcher, String title) throws InterruptedException {
		RewardsActivity rewards = RewardsTest.rewardsTab(launcher);
		// Row 2 of the Rewards list holds the saved rewards; its buttons appear once the list has
		// loaded.
		ListView list = RewardsTest.openRow(rewards, 2);
		waitFor(() -> RewardsTest.rewardButton(list, title) != null);
		tap(RewardsTest.rewardButton(list, title));
		// The dialog that answers the tap is read as the latest dialog right after it.
		return ShadowDialog.getLatestDialog();
	}

	static void dismissAlert(int button) throws InterruptedException {
		// Taps the given button of the latest dialog, which must be an AlertDialog.
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The profile once the start's sync with the server has filled it in. */
	static Profile syncedProfile() throws InterruptedException {
		// An empty email means the sync has not filled the profile yet; polls up to 200 times 50
		// ms, about 10 s, and then returns the profile as it is.
		for (int i = 0; i < 200 && profile().email.isEmpty(); i++)
			Start.settle(50);
		return profile();
	}

	static Profile profile() throws InterruptedException {
		// The profile comes back through a callback; the reference carries it to the test thread,
		// which waits until it is set.
		AtomicReference<Profile> p = new AtomicReference<Profile>();
		SMIL.getInstance().getUserProfile(new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				// The result table holds the profile under the key success.
				p.set((Profile) result.get("success"));
			}
		});
		waitFor(() -> p.get() != null);
		return p.get();
	}
}
