/*
 * Robolectric tests for the first-run setup screen, check-in and its resolve page, log out, event
 * and insight posting, and the loading dialog, each driven through the running launcher. A mark
 * taken before each test lets log show only the requests that test caused. Expected resolve texts
 * are looked up by screen id among the tool tips in SMIL's master settings rather than written
 * out. Setup tests end by handing the setup screen's OK result to the launcher through its shadow.
 * checkIn first leaves any resolve page so it can be repeated; a second check-in the same day is
 * refused unless the unlimited check-in pref is set.
 */
package com.belvarix.happystarrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.activity.CheckInActivity;
import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.InitialSetupActivity;
import com.belvarix.happystarrewards.activity.LoadingBurger;
import com.belvarix.happystarrewards.activity.RedemptionActivity;
import com.belvarix.happystarrewards.activity.ResolveGenerator;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.PromoLog;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.wheel.WOAActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 2-5, 24 and 25: the setup screen, check-in and its resolve page, log out, events and insights, the loader. */
public class SetupAndCheckInTest extends AppTest {
	/**
	 * Counts addresses made in this JVM; it is static so it keeps rising across tests, and fresh
	 * never repeats an address even if nanoTime does.
	 */
	private static int users;
	/**
	 * Log size at the start of the current test, set by mark before each test runs.
	 */
	private int from;

	@Before
	public void mark() {
		from = server.log.size();
	}

	/** What reached the server during this test. */
	private String log() {
		// Renders this test's entries with List.toString while holding the log's monitor, so they
		// appear comma-separated inside brackets.
		synchronized (server.log) {
			return server.log.subList(from, server.log.size()).toString();
		}
	}

	/** A fresh address, which the setup screen's e-mail check accepts (a top-level domain of at most six letters). */
	private static String fresh(String who) {
		// For example, who "create", nanoTime 123 and the first call give create.123.1 before the
		// test domain, whose four-letter top-level part passes the check.
		return who + "." + System.nanoTime() + "." + (++users) + "@rewards.test";
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SMIL.PREFS_NAME, 0);
	}

	/** Focuses the field, as a tap does (the field left loses focus), and types the text. */
	private static void type(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		// Focusing first takes focus from the previous field, so its focus-lost check runs before
		// this text is set.
		field.requestFocus();
		field.setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		// Fails unless the latest alert dialog exists and is still showing; a dismissed dialog
		// remains the latest, so callers wait first when a new one is due.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no dialog", d != null && d.isShowing());
		return d;
	}

	private static String message() {
		// String.valueOf turns a missing message into the text null, and trim drops surrounding
		// spaces and newlines.
		return String.valueOf(shadowOf(dialog()).getMessage()).trim();
	}

	/** The text of a tool tip of the master settings. */
	private static String tip(String id) {
		// A linear search by screen_id; a missing tool_tips array leaves tips null and the length
		// call throws, while an unknown id fails naming it.
		JSONArray tips = SMIL.getInstance().masterSettings.optJSONArray("tool_tips");
		for (int i = 0; i < tips.length(); i++)
			if (tips.optJSONObject(i).optString("screen_id").equals(id))
				return tips.optJSONObject(i).optString("text");
		throw new AssertionError("no tool tip " + id);
	}

	private static void handBack(Activity launcher, Activity setup) {
		// Setup must finish with RESULT_OK; the launcher is then fed that result through its
		// shadow, as it would receive it on return.
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		Shadow.<ShadowActivity>extract(launcher).receiveResult(new Intent(launcher, InitialSetupActivity.class), Activity.RESULT_OK, null);
	}

	private static boolean onResolvePage(CheckInActivity c) {
		// Child 1 of the flipper is the resolve page; any other child counts as not on it.
		return ((ViewFlipper) c.findViewById(R.id.flipper)).getDisplayedChild() == 1;
	}

	/** BACK from the resolve page, as the user presses it. */
	private static void back(Activity launcher) throws InterruptedException {
		// Down and up both go through the launcher, so BACK reaches whichever tab activity handles
		// it and leaves the resolve page.
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Start.settle(100);
	}

	/** Taps CHECK IN and waits for the resolve page. */
	private static void checkIn(Activity launcher, CheckInActivity c) throws InterruptedException {
		// Leaving the resolve page first makes checkIn repeatable; the assert confirms BACK really
		// returned to the check-in page.
		if (onResolvePage(c))
			back(launcher);
		assertFalse(onResolvePage(c));
		tap(c.findViewById(R.id.btn_checkin));
		waitFor(() -> onResolvePage(c));
	}

	/** The device's GPS reports one fix here, accurate to this many metres. */
	private static void fix(double latitude, double longitude, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(accuracy);
		// The timestamp is now, so the fix counts as current; the accuracy in metres is what
		// check-in weighs.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private static void allowUnlimitedCheckIns() {
		// commit writes at once, so the very next check-in already sees the pref.
		prefs().edit().putBoolean("allow_checkin_unlimited", true).commit();
	}

	private HappyStarRewards signedUpAndLaunched(String who) throws InterruptedException {
		signedUp(fresh(who));
		return launch();
	}

	// ---- Job 2: initial setup

	@Test
	public void setupCreatesAnAccount() throws Exception {
		HappyStarRewards launcher = launch();
		Activity setup = Start.startNext(300);
		assertTrue(setup instanceof InitialSetupActivity);
		String email = fresh("create");
		type(setup, R.id.edit_setup_email, email);
		type(setup, R.id.edit_setup_confirm_email, "");
		// The address is checked while the user types the confirmation.
		waitFor(() -> log().contains("email_exists"));
		// The confirm field then gets the same address, and a seven-character password, over the
		// six-character minimum, enables Continue.
		Start.settle(300);
		type(setup, R.id.edit_setup_confirm_email, email);
		type(setup, R.id.edit_setup_password, "secret1");
		View cont = setup.findViewById(R.id.btn_setup_signin);
		assertTrue(cont.isEnabled());
		Start.screenshot(setup, "setup_create");
		tap(cont);
		waitFor(setup::isFinishing);
		// The account is created by posting the address and password as form fields to the secure
		// host's users path.
		assertTrue(log().contains("POST secure.rewards.example /api/v1/users user[email]=" + email + "&user[password]=secret1"));
		handBack(launcher, setup);
		assertTrue(SMIL.getInstance().isInitialSetupComplete());
		assertFalse(SMIL.getInstance().getSecurityToken().isEmpty());
	}

	@Test
	public void setupSaysWhatIsWrong() throws Exception {
		String taken = fresh("taken");
		signedUp(taken);
		// The account exists, but marking setup as not done makes the launch open the setup screen
		// again.
		SMIL.getInstance().setInitialSetupComplete(false);
		launch();
		Activity setup = Start.startNext(300);
		View cont = setup.findViewById(R.id.btn_setup_signin);
		// An address with no dot in its domain fails the format check once focus moves to the
		// confirm field.
		type(setup, R.id.edit_setup_email, "someone@nowhere");
		type(setup, R.id.edit_setup_confirm_email, "");
		assertEquals("INVALID EMAIL ADDRESS!", text(setup, R.id.text_setup_email_validation));
		type(setup, R.id.edit_setup_email, "one@rewards.test");
		type(setup, R.id.edit_setup_confirm_email, "two@rewards.test");
		// Each message appears on a focus change: differing addresses give the mismatch text, and
		// the three-letter password gives the length text when typing the address takes focus from
		// it.
		type(setup, R.id.edit_setup_password, "abc");
		assertEquals("Fields do NOT match!", text(setup, R.id.text_setup_email_validation));
		type(setup, R.id.edit_setup_email, "");
		assertEquals("Must be at least 6 characters!", text(setup, R.id.text_setup_password_validation));
		assertFalse(cont.isEnabled());
		// An address that has an account: the check says so, and the server refuses it once more on Continue.
		type(setup, R.id.edit_setup_email, taken);
		type(setup, R.id.edit_setup_confirm_email, "");
		waitFor(() -> "Email already taken".equals(text(setup, R.id.text_setup_email_validation)));
		Start.screenshot(setup, "setup_taken");
		type(setup, R.id.edit_setup_confirm_email, taken);
		type(setup, R.id.edit_setup_password, "secret1");
		tap(cont);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Email has already been taken", message());
		assertFalse(setup.isFinishing());
	}

	@Test
	public void setupSignsInToAnExistingAccount() throws Exception {
		String email = "demo@rewards.test"; // the server's seeded account, as the README gives it
		HappyStarRewards launcher = launch();
		Activity setup = Start.startNext(300);
		// The toggle switches the form to sign-in: the status offers a new account instead, and
		// the confirm field is hidden.
		tap(setup.findViewById(R.id.btn_setup_new_existing));
		assertEquals("Need a new account?", text(setup, R.id.text_setup_status));
		assertEquals(View.GONE, setup.findViewById(R.id.edit_setup_confirm_email).getVisibility());
		View cont = setup.findViewById(R.id.btn_setup_signin);
		type(setup, R.id.edit_setup_email, email);
		type(setup, R.id.edit_setup_password, "wrong-password");
		tap(cont);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid email or password.", message());
		dialog().dismiss();
		// Forgot the password: a malformed address is refused here, a known one gets the instructions.
		type(setup, R.id.edit_setup_email, "someone");
		tap(setup.findViewById(R.id.btn_setup_forgot));
		assertTrue(message().startsWith("You need to enter a valid email address"));
		dialog().dismiss();
		type(setup, R.id.edit_setup_email, email);
		tap(setup.findViewById(R.id.btn_setup_forgot));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Password recovery instructions have been emailed to the address provided.", message());
		dialog().dismiss();
		// With the seeded account's password, Continue is enabled and signs in, finishing setup.
		type(setup, R.id.edit_setup_password, "happystar");
		assertTrue(cont.isEnabled());
		tap(cont);
		waitFor(setup::isFinishing);
		handBack(launcher, setup);
		assertTrue(SMIL.getInstance().isInitialSetupComplete());
	}

	// ---- Job 3: check in

	@Test
	public void checkInShowsTheResolvePageAndOpensTheWheel() throws Exception {
		HappyStarRewards launcher = signedUpAndLaunched("checkin");
		CheckInActivity c = (CheckInActivity) launcher.getCurrentActivity();
		checkIn(launcher, c);
		// The heading must be one of four tool tips, depending on which outcome the server chose;
		// the log then shows store 1301 was used.
		List<String> headings = Arrays.asList(tip("00_6"), tip("00_7"), tip("00_9"), tip("00_11"));
		assertTrue(text(c, R.id.text_resolve), headings.contains(text(c, R.id.text_resolve)));
		assertFalse(text(c, R.id.text_resolve_tooltip).isEmpty());
		waitFor(() -> ((ImageView) c.findViewById(R.id.img_resolve_icon)).getDrawable() != null);
		Start.screenshot(launcher, "checkin_resolve");
		assertTrue(log().contains("/checkin location_id=1301&"));
		// The first check-in brings a wheel: it opens ready to spin.
		Intent wheel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The next activity start recorded by the shadow application must be the wheel, opened
		// with canSpin true.
		assertEquals(WOAActivity.class.getName(), wheel.getComponent().getClassName());
		assertTrue(wheel.getBooleanExtra("canSpin", false));
	}

	@Test
	public void outOfRangeShowsTheNearestStoreAndOpensTheMap() throws Exception {
		HappyStarRewards launcher = signedUpAndLaunched("away");
		CheckInActivity c = (CheckInActivity) launcher.getCurrentActivity();
		// performClick starts the check-in before any fix exists; the fix is then delivered and
		// the main looper advanced 100 ms so the waiting location code runs.
		c.findViewById(R.id.btn_checkin).performClick();
		// The fix comes from about 1 km north of store #1301, nearest to #1303.
		fix(38.4400, -122.7120, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> onResolvePage(c));
		assertEquals(tip("00_1"), text(c, R.id.text_resolve));
		// Out of range, the tooltip is tip 19 followed by the nearest store's address, no check-in
		// request is sent, and tapping the tooltip switches to tab 2.
		assertEquals(tip("19") + "\n640 Main St Santa Rosa", text(c, R.id.text_resolve_tooltip));
		assertFalse(log().contains("/checkin"));
		Start.screenshot(launcher, "checkin_out_of_range");
		tap(c.findViewById(R.id.text_resolve_tooltip));
		assertEquals(2, launcher.getTabHost().getCurrentTab());
	}

	@Test
	public void checkInErrorsAreShown() throws Exception {
		HappyStarRewards launcher = signedUpAndLaunched("errors");
		CheckInActivity c = (CheckInActivity) launcher.getCurrentActivity();
		checkIn(launcher, c);
		// A second check-in the same day: the server names the next time.
		back(launcher);
		tap(c.findViewById(R.id.btn_checkin));
		waitFor(() -> text(c, R.id.text_checkin_status).startsWith("YOU CAN CHECK IN AGAIN AFTER "));
		// The refusal appears as status text on the check-in page, and the resolve page stays
		// closed.
		assertFalse(onResolvePage(c));
		// A server that answers with something other than JSON, then one that cannot be reached (the developer
		// screen's alt_server override).
		allowUnlimitedCheckIns();
		// Pointing the API root at the images path makes replies non-JSON; checkForAlternateServer
		// makes SMIL read the pref again.
		prefs().edit().putString("alt_server", "http://127.0.0.1:" + server.port() + "/images/").commit();
		SMIL.getInstance().checkForAlternateServer();
		checkIn(launcher, c);
		assertEquals(tip("00_3"), text(c, R.id.text_resolve));
		assertEquals(tip("21"), text(c, R.id.text_resolve_tooltip));
		int closed;
		// Binding port 0 picks a free port, and closing the socket frees it, so the next check-in
		// targets a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		prefs().edit().putString("alt_server", "http://127.0.0.1:" + closed + "/api/v1/").commit();
		SMIL.getInstance().checkForAlternateServer();
		checkIn(launcher, c);
		assertEquals(tip("00_2"), text(c, R.id.text_resolve));
		// Back on the real server with the session gone: the server's own message is the heading.
		prefs().edit().remove("alt_server").commit();
		// With the override removed, settings are fetched again from the real server; deleting the
		// token then makes the server answer with its session message, which becomes the heading.
		SMIL.getInstance().loadMasterSettings();
		Start.settle(300);
		SMIL.getInstance().deleteSecurityToken();
		checkIn(launcher, c);
		assertEquals("YOUR SESSION HAS EXPIRED. PLEASE LOG IN AGAIN.", text(c, R.id.text_resolve));
		Start.screenshot(launcher, "checkin_error");
	}

	@Test
	public void aPromoOfferCanBeRedeemedOrSaved() throws Exception {
		// Skip the setup: an anonymous account, whose saved rewards are not loaded yet.
		HappyStarRewards launcher = launch();
		Activity setup = Start.startNext(300);
		tap(setup.findViewById(R.id.btn_setup_skip));
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(setup::isFinishing);
		// Skipping setup creates an anonymous user on the server.
		assertTrue(log().contains("POST secure.rewards.example /api/v1/users anonymous=true"));
		handBack(launcher, setup);
		allowUnlimitedCheckIns();
		CheckInActivity c = (CheckInActivity) launcher.getCurrentActivity();
		View promo = c.findViewById(R.id.btn_promo);
		// The server offers a promo with every third check-in of four: the 3rd and the 7th.
		for (int i = 1; i <= 3; i++)
			checkIn(launcher, c);
		assertEquals(tip("00_5"), text(c, R.id.text_resolve));
		assertEquals("$1 Off Any Combo", text(c, R.id.text_resolve_tooltip));
		assertEquals(View.VISIBLE, promo.getVisibility());
		Start.screenshot(launcher, "checkin_promo");
		tap(promo);
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(View.GONE, promo.getVisibility());
		// Earlier starts, such as the wheel, are drained from the shadow's queue until the
		// redemption start appears; null means no redemption screen was started.
		Intent redeem = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (redeem != null && !redeem.getComponent().getClassName().equals(RedemptionActivity.class.getName()))
			redeem = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(redeem);
		assertEquals("CHECKIN_PROMO", redeem.getStringExtra("source"));
		assertEquals("$1 Off Any Combo", ((Reward) redeem.getParcelableExtra("reward")).title);
		// Shown, then opened: it is not offered on its own again.
		assertFalse(PromoLog.shouldShowPromo(((Reward) redeem.getParcelableExtra("reward")).id));
		for (int i = 4; i <= 7; i++)
			checkIn(launcher, c);
		assertEquals(View.VISIBLE, promo.getVisibility());
		tap(promo);
		// The negative button keeps the reward instead: a redeem_in_store request is logged, and
		// the saved rewards fetched afterwards include the promo title.
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(View.GONE, promo.getVisibility());
		waitFor(() -> log().contains("/redeem_in_store"));
		Start.settle(500);
		final AtomicReference<Hashtable<String, Object>> saved = new AtomicReference<Hashtable<String, Object>>();
		SMIL.getInstance().getSavedRewards(new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				saved.set(result);
			}
		});
		waitFor(() -> saved.get() != null);
		List<String> titles = new ArrayList<String>();
		for (Object r : (List<?>) saved.get().get("success"))
			titles.add(((Reward) r).title);
		assertTrue(titles.toString(), titles.contains("$1 Off Any Combo"));
	}

	/** With no store found, SMIL passes an empty message: the heading must still be told. */
	@Test
	public void aResolveWithoutStoreStillHasAHeading() throws Exception {
		// tip reads the tool tips from the master settings, so those must have loaded first.
		waitFor(() -> SMIL.getInstance().masterSettings != null);
		assertEquals(tip("00_2"), new ResolveGenerator(ResolveGenerator.CheckInError.CHECKIN_ERROR_GPS, "").generateResolve().strHeading);
	}

	// ---- Job 4: the resolve tooltip

	@Test
	public void theTooltipOpensTheViewItNames() throws Exception {
		HappyStarRewards launcher = signedUpAndLaunched("tooltip");
		allowUnlimitedCheckIns();
		CheckInActivity c = (CheckInActivity) launcher.getCurrentActivity();
		checkIn(launcher, c);
		checkIn(launcher, c);
		// After two check-ins the tooltip always points at My Networks.
		assertEquals(tip("01"), text(c, R.id.text_resolve_tooltip));
		tap(c.findViewById(R.id.text_resolve_tooltip));
		// Tab 5 is Settings, and the My Networks page it opens shows the Twitter posting row.
		assertEquals(5, launcher.getTabHost().getCurrentTab());
		String shown = Start.texts(launcher.getCurrentActivity().getWindow().getDecorView());
		assertTrue(shown, shown.contains("Post check-ins to Twitter"));
		Start.screenshot(launcher, "tooltip_my_networks");
	}

	// ---- Job 5: log out

	@Test
	public void logOutOffersTheSetupForAnExistingAccount() throws Exception {
		String email = fresh("logout");
		signedUp(email);
		HappyStarRewards launcher = launch();
		launcher.getTabHost().setCurrentTab(3);
		// logOut moves to tab 0, shows its message, and clears the token and the setup flag;
		// confirming opens setup in sign-in mode, with Forgot visible.
		HappyStarApplication.getInstance().logOut("You have been signed out. Please sign in again.");
		Start.settle(300);
		assertEquals(0, launcher.getTabHost().getCurrentTab());
		assertEquals("You have been signed out. Please sign in again.", message());
		assertEquals("", SMIL.getInstance().getSecurityToken());
		assertFalse(SMIL.getInstance().isInitialSetupComplete());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Activity setup = Start.startNext(300);
		assertTrue(setup instanceof InitialSetupActivity);
		assertEquals("Need a new account?", text(setup, R.id.text_setup_status));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btn_setup_forgot).getVisibility());
		Start.screenshot(setup, "logout_setup");
		type(setup, R.id.edit_setup_email, email);
		type(setup, R.id.edit_setup_password, "secret1");
		tap(setup.findViewById(R.id.btn_setup_signin));
		waitFor(setup::isFinishing);
		handBack(launcher, setup);
		assertFalse(SMIL.getInstance().getSecurityToken().isEmpty());
	}

	// ---- Job 24: event tracking and insights

	@Test
	public void pageVisitsAreTracked() throws Exception {
		HappyStarRewards launcher = signedUpAndLaunched("events");
		launcher.getTabHost().setCurrentTab(3);
		// Opening tab 3 posts a Page Visits event whose label is menu.
		waitFor(() -> log().contains("POST events.rewards.example /track app_type=mobile&category=Carl's Jr.&event_action=Page Visits&label=menu"));
	}

	/**
	 * The settings store debug_level and an https:// debug_url on a fixed host, which the plain-HTTP replacement
	 * server cannot take through the proxy: this test points the stored pref at the same URL over http.
	 */
	@Test
	public void insightsFollowTheStoredLevelAndTheCrashHandlerLogsACrash() throws Exception {
		HappyStarRewards launcher = signedUpAndLaunched("insights");
		// The level and URL arrive with the settings, so this waits for them before checking that
		// the level is 2.
		waitFor(() -> prefs().contains("debug_url"));
		assertEquals(2, prefs().getInt("debug_level", -1));
		String url = prefs().getString("debug_url", null);
		assertEquals("https://mobile.rewards.example/api/v1/woa/insights/create", url);
		// Only the scheme changes, so insights go to the same host and path the settings gave.
		prefs().edit().putString("debug_url", url.replace("https://", "http://")).commit();
		// A check-in on a weak (1 km) fix logs the fix at WARN and the store lookup at INFO: level 2 sends only the first.
		((CheckInActivity) launcher.getCurrentActivity()).findViewById(R.id.btn_checkin).performClick();
		fix(Start.LAT, Start.LON, 1000);
		waitFor(() -> log().contains("insight_type=INSIGHT_512&level=WARN"));
		Start.settle(300);
		assertFalse(log().contains("level=INFO"));
		// The uncaught exception on a plain thread must reach the app's crash handler, which posts
		// it as an ERROR insight with the exception text; join ensures the thread has ended before
		// the log is polled.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crash.start();
		crash.join();
		waitFor(() -> log().contains("insight_type=INSIGHT_910&level=ERROR&datum={\"name\":\"crash_report\",\"value\":\"java.lang.IllegalStateException: boom\""));
	}

	// ---- Job 25: the loading dialog

	@Test
	public void theLoaderShowsWhileHelpLoads() throws Exception {
		HappyStarRewards launcher = launch();
		// Tab 4 holds the extras list; clicking row 3 with a null view opens help, which shows the
		// LoadingBurger dialog at once and hides it when loading ends, leaving the Getting Started
		// text.
		launcher.getTabHost().setCurrentTab(4);
		ListView menu = (ListView) launcher.getCurrentActivity().findViewById(R.id.extras_category_list);
		menu.performItemClick(null, 3, 3);
		Dialog loader = ShadowDialog.getLatestDialog();
		assertTrue(loader instanceof LoadingBurger);
		assertTrue(loader.isShowing());
		waitFor(() -> !loader.isShowing());
		String shown = Start.texts(launcher.getCurrentActivity().getWindow().getDecorView());
		assertTrue(shown, shown.contains("Getting Started"));
		Start.screenshot(launcher, "loader_done");
	}
}
