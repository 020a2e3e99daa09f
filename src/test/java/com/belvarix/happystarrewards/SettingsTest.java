/*
 * Robolectric tests for the Settings tab and the developer screen. They act as a user would:
 * switching tabs, tapping list rows, typing into fields, pressing BACK and swiping switches. They
 * then check both the screens and the requests recorded in the shared server log. Most tests note
 * the log size just before an action and pass it to sent, so assertions see only requests that
 * action caused. Saved profiles are read back by signing in again through SMIL, which returns the
 * profile the server keeps rather than the one held on the device. Dialog checks poll the latest
 * alert dialog, and Report Error checks unwrap the chooser intent to the mail inside it.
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
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.SettingsActivity;
import com.belvarix.happystarrewards.activity.SocialMediaTest;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.application.HappyStarApplication.Brand;
import com.belvarix.happystarrewards.application.HappyStarApplication.ViewRegistry;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.SMIL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

/** Settings (tab 5): account info, my networks, about, alerts; the Report Error mail; the developer screen. */
public class SettingsTest extends AppTest {

	// ---------------------------------------------------------------------------------------------
	// A user's hands on these screens

	/** Opens the Settings tab of the launcher. */
	private static SettingsActivity settings(HappyStarRewards launcher) throws InterruptedException {
		// Tab index 5 must host a SettingsActivity; if the index pointed elsewhere, the cast below
		// would fail with a ClassCastException rather than an assertion.
		launcher.getTabHost().setCurrentTab(5);
		Start.settle(300);
		return (SettingsActivity) launcher.getCurrentActivity();
	}

	/** Taps the row of the list that reads this text. */
	private static void choose(ListActivity screen, String item) throws InterruptedException {
		// Rows are matched by equality of the adapter item with the text, so the items must be the
		// row strings themselves. Child view i is passed as the clicked view, which equals
		// position i only while the list is not scrolled.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (item.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i), i, i);
				Start.settle(300);
				return;
			}
		// Reaching the end means no row matched, so the test fails naming the missing text instead
		// of silently clicking nothing.
		throw new AssertionError("no row " + item);
	}

	/** Moves into the field (the one before it loses focus) and types the text. */
	private static void enter(Activity screen, int id, String text) {
		EditText field = screen.findViewById(id);
		// Focusing first takes focus from the previously focused field, so any handler reacting to
		// that field losing focus runs before this field's text changes; the match checks in these
		// screens depend on that order.
		field.requestFocus();
		field.setText(text);
	}

	private static void back(Activity screen) throws InterruptedException {
		// Only ACTION_DOWN is sent, straight to the activity's onKeyDown, so this exercises the
		// activity's own BACK handling, which is where the account form sends its changes.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.settle(300);
	}

	/** Slides a switch sideways. */
	private static void swipe(View v) throws InterruptedException {
		// One shared down time t ties four events, 10 ms apart, into one gesture moving right to
		// left along y 10: x 70, 45, 20, then up at 5.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 45, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5, 10, 0));
		Start.settle(300);
	}

	private static String shown(Activity screen) {
		// Gathers the visible texts under the decor view with Start.texts; checks below search
		// this string for labels and field values in order.
		return Start.texts(screen.getWindow().getDecorView());
	}

	/** The alert dialog on top, once it shows this text. */
	private static AlertDialog alert(String says) throws InterruptedException {
		// Holds the most recent alert dialog between passes of the polling loop.
		AtomicReference<AlertDialog> shown = new AtomicReference<AlertDialog>();
		// Polls up to 200 passes of Start.settle(50) until the latest alert dialog is showing and
		// contains the text; an older dialog that is still open never counts once a newer one
		// exists.
		for (int i = 0; i < 200 && !(shown.get() != null && shown.get().isShowing() && text(shown.get()).contains(says)); i++) {
			Start.settle(50);
			shown.set(ShadowAlertDialog.getLatestAlertDialog());
		}
		// On failure the message carries what the latest dialog shows, or null when no alert
		// dialog was ever created.
		assertTrue("no dialog says " + says + "; shown: " + (shown.get() == null ? null : text(shown.get())),
				shown.get() != null && shown.get().isShowing() && text(shown.get()).contains(says));
		return shown.get();
	}

	private static String text(AlertDialog d) {
		return Start.texts(d.getWindow().getDecorView());
	}

	/** Taps the dialog's button and returns the mail it hands to the chooser. */
	private static Intent reportError(AlertDialog d, int button) throws InterruptedException {
		// The click must start a chooser wrapping a SEND intent; the next activity start recorded
		// by the application shadow is taken as that chooser, so an earlier unconsumed start would
		// fail the action check.
		d.getButton(button).performClick();
		Start.settle(100);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Error Report - Happy Star Rewards", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The expected body is built here by BuildSupportEmail from the same state the app had at
		// the click, so both sides agree while nothing changes in between.
		assertEquals(new BuildSupportEmail().EmailBody(), mail.getStringExtra(Intent.EXTRA_TEXT));
		return mail;
	}

	/** The requests that reached the server since entry `from` of its log. */
	private String sent(int from) {
		// Copies the entries from index from to the end while holding the log's monitor, then
		// joins them one request per line.
		synchronized (server.log) {
			return String.join("\n", new ArrayList<String>(server.log.subList(from, server.log.size())));
		}
	}

	/** Signs in (existing) or up on the device, and returns the profile that the server keeps. */
	private static Profile signIn(String email, String password, boolean existing) throws InterruptedException {
		// The reply comes through a callback, so it is kept in an atomic reference and waited for;
		// a reply without a success key fails with the whole reply as the message.
		AtomicReference<Hashtable<String, Object>> reply = new AtomicReference<Hashtable<String, Object>>();
		SMIL.getInstance().submitAccount(email, password, existing, r -> reply.set(r));
		waitFor(() -> reply.get() != null);
		assertTrue(reply.get().toString(), reply.get().containsKey("success"));
		// Also marks the initial setup complete on SMIL, the state a signed-in user has.
		SMIL.getInstance().setInitialSetupComplete(true);
		return (Profile) reply.get().get("success");
	}

	/** An account made on another device, straight at the server. */
	private void signUpElsewhere(String email) throws Exception {
		// Posts form fields straight to the local test server's users endpoint with no proxy,
		// bypassing the app entirely, so the account already exists when the device later tries
		// the same address.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/v1/users").openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		c.getOutputStream().write(("user[email]=" + email + "&user[password]=secret9").getBytes("UTF-8"));
		// Reading the response code sends the request; 200 means the server created the account.
		assertEquals(200, c.getResponseCode());
	}

	// ---------------------------------------------------------------------------------------------
	// 17. Account info

	@Test
	public void accountInfoEditsAreSavedToTheProfile() throws Exception {
		signedUp("settings.ann@rewards.test");
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		choose(s, "Account Info");
		// The user already has an account, so the address is shown but cannot be edited, and the
		// password section is hidden.
		EditText email = s.findViewById(R.id.settings_account_email);
		assertEquals("settings.ann@rewards.test", email.getText().toString());
		assertFalse(email.isEnabled());
		assertEquals(View.GONE, s.findViewById(R.id.settings_account_password_section).getVisibility());
		enter(s, R.id.settings_account_first_name, "Ann");
		enter(s, R.id.settings_account_last_name, "Baker");
		enter(s, R.id.settings_account_address, "12 Oak St");
		enter(s, R.id.settings_account_city, "Petaluma");
		enter(s, R.id.settings_account_zip, "94952");
		((CheckBox) s.findViewById(R.id.settings_account_email_optin)).setChecked(true);
		// The mark is taken after typing, because nothing is sent until BACK leaves the form; the
		// names and address then go out together as user form fields.
		int from = server.log.size();
		back(s);
		waitFor(() -> sent(from).contains("user[first_name]=Ann&user[last_name]=Baker&user[address]=12 Oak St"));
		Start.screenshot(launcher, "settings_main");

		// Leaving for tab 1 and returning reopens Settings. s is reused because the same activity
		// is expected back, and its texts must show the saved names in label order.
		launcher.getTabHost().setCurrentTab(1);
		Start.settle(300);
		settings(launcher);
		choose(s, "Account Info");
		Start.screenshot(launcher, "settings_account");
		assertTrue(shown(s), shown(s).contains("Ann\nLast Name\nBaker\n"));
		// Signing in again returns the server's copy, so city, zip and the mail opt-in prove the
		// save reached the server, not just the screen.
		Profile kept = signIn("settings.ann@rewards.test", "secret1", true);
		assertEquals("Petaluma", kept.city);
		assertEquals("94952", kept.zip);
		assertTrue(kept.sendOffers);
	}

	@Test
	public void accountInfoOpenedBeforeTheProfileArrivesIsFilledInWhenItDoes() throws Exception {
		signedUp("settings.early@rewards.test");
		HappyStarRewards launcher = launch();
		// Neither held nor stored: the settings screen has to ask the server for the profile.
		ReflectionHelpers.setField(SMIL.getInstance(), "profile", null);
		// delete must return true, so a stored profile copy has to exist at this point; without it
		// the test would not be forcing a server fetch.
		assertTrue(new File(launcher.getFilesDir(), "profile.json").delete());
		launcher.getTabHost().setCurrentTab(5);
		SettingsActivity s = (SettingsActivity) launcher.getCurrentActivity();
		choose(s, "Account Info");
		EditText email = s.findViewById(R.id.settings_account_email);
		// The field is filled only once the server replies, so this polls rather than checking
		// once.
		waitFor(() -> "settings.early@rewards.test".equals(email.getText().toString()));
	}

	@Test
	public void leavingSettingsElsewhereKeepsTheProfile() throws Exception {
		Profile before = signIn("demo@rewards.test", "happystar", true);
		HappyStarRewards launcher = launch();
		settings(launcher);
		// Leaving Settings without opening Account Info must send no PUT for this user, and the
		// fields read back unchanged.
		int from = server.log.size();
		launcher.getTabHost().setCurrentTab(1);
		Start.settle(500);
		assertFalse(sent(from), sent(from).contains("/users/" + before.id + " _method=put"));
		Profile after = signIn("demo@rewards.test", "happystar", true);
		// The three fields are joined into one string so a single assert compares them; a null
		// field becomes the text null on both sides.
		assertEquals(before.firstName + before.city + before.zip, after.firstName + after.city + after.zip);
	}

	@Test
	public void newUserCreatesTheAccountInAccountInfo() throws Exception {
		// Null email and password with existing false create an anonymous account, so Account Info
		// shows the password section and the first save turns it into a real account.
		signIn(null, null, false);
		String anonymousId = SMIL.getInstance().userId;
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		choose(s, "Account Info");
		assertEquals(View.VISIBLE, s.findViewById(R.id.settings_account_password_section).getVisibility());
		enter(s, R.id.settings_account_first_name, "Cy");
		enter(s, R.id.settings_account_email, "settings.cy@rewards.test");
		enter(s, R.id.settings_account_confirm_email, "settings.cy@rewards.test");
		enter(s, R.id.settings_account_password, "secret9");
		enter(s, R.id.settings_account_confirm_password, "secret9");
		enter(s, R.id.settings_account_city, "Napa");
		int from = server.log.size();
		back(s);
		waitFor(() -> sent(from).contains("user[first_name]=Cy"));
		Start.settle(300);
		String id = SMIL.getInstance().userId;
		// Becoming a real account gives a new user id; the PUT must carry that id and the new
		// security token, and the token is also kept in HappyStarPrefs.
		assertFalse(id.equals(anonymousId));
		String token = SMIL.getInstance().getSecurityToken();
		assertTrue(sent(from), sent(from).contains("/users/" + id + " _method=put"));
		assertTrue(sent(from), sent(from).contains("security_token=" + token));
		assertEquals(token, s.getSharedPreferences("HappyStarPrefs", 0).getString("security_token", null));

		// Reopened, the form hides the password section because the user now has a real account.
		choose(s, "Account Info");
		assertEquals(View.GONE, s.findViewById(R.id.settings_account_password_section).getVisibility());
		assertEquals("Napa", signIn("settings.cy@rewards.test", "secret9", true).city);
	}

	@Test
	public void newUserAccountFormChecksAndServerRefusal() throws Exception {
		// An account made outside the app already holds this address, so the server later refuses
		// it with its own message.
		signUpElsewhere("settings.taken@rewards.test");
		signIn(null, null, false);
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		int from = server.log.size();
		launcher.getTabHost().setCurrentTab(1); // away without opening Account Info: nothing is sent
		Start.settle(500);
		settings(launcher);

		choose(s, "Account Info");
		enter(s, R.id.settings_account_email, "settings.new@rewards.test");
		enter(s, R.id.settings_account_confirm_email, "settings.new@rewards.tst");
		enter(s, R.id.settings_account_password, "secret9");
		enter(s, R.id.settings_account_confirm_password, "secret9");
		// The mismatch text appears as soon as focus moves past the confirm field, and BACK then
		// must not send a create request.
		assertTrue(shown(s).contains("Fields do NOT match!"));
		back(s);
		Start.settle(300);
		// The trailing space limits the match to a create request on the users path, not a request
		// on a single user's path.
		assertFalse(sent(from), sent(from).contains("POST secure.rewards.example /api/v1/users "));

		choose(s, "Account Info");
		enter(s, R.id.settings_account_email, "settings.taken@rewards.test");
		enter(s, R.id.settings_account_confirm_email, "settings.taken@rewards.test");
		enter(s, R.id.settings_account_password, "secret9");
		back(s);
		// The server's refusal arrives as an alert whose neutral button mails an error report with
		// the support body.
		reportError(alert("Email has already been taken"), DialogInterface.BUTTON_NEUTRAL);
	}

	// ---------------------------------------------------------------------------------------------
	// 18. My networks

	@Test
	public void myNetworksConnectsSwitchesAndFollows() throws Exception {
		signedUp("settings.net@rewards.test");
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		choose(s, "My Networks");
		// Each post switch stays disabled until its network's Connect succeeds; swiping it on
		// turns on posting check-ins to that network, saved as a boolean in HappyStarPrefs.
		View fbPost = s.findViewById(R.id.settings_facebook_update_btn);
		assertFalse(fbPost.isEnabled());
		tap(s.findViewById(R.id.settings_facebook_connect_btn));
		assertTrue(fbPost.isEnabled());
		int from = server.log.size();
		swipe(fbPost);
		// Turning the Facebook switch on sends the Facebook token to the server, matched here by
		// its fb- prefix.
		waitFor(() -> sent(from).contains("facebook_oauth_token=fb-"));
		tap(s.findViewById(R.id.settings_twitter_connect_btn));
		swipe(s.findViewById(R.id.settings_twitter_update_btn));
		tap(s.findViewById(R.id.settings_foursquare_connect_btn));
		swipe(s.findViewById(R.id.settings_foursquare_update_btn));
		SharedPreferences prefs = s.getSharedPreferences("HappyStarPrefs", 0);
		assertTrue(prefs.getAll().toString(), prefs.getBoolean("post_checkin_facebook", false)
				&& prefs.getBoolean("post_checkin_twitter", false) && prefs.getBoolean("post_checkin_foursquare", false));

		// Each follow tap answers with an alert naming the brand; the first alert is dismissed so
		// the second can be found, and the second follow is confirmed in the log by its screen
		// name.
		tap(s.findViewById(R.id.settings_check_follow_carls));
		alert("You are now following Carl's Jr. on Twitter").dismiss();
		tap(s.findViewById(R.id.settings_check_follow_hardees));
		alert("You are now following Hardee's on Twitter");
		assertTrue(sent(from), sent(from).contains("screen_name=hardees"));
		Start.screenshot(launcher, "settings_networks");

		// Tapping Connect while connected disconnects: the post switch turns off asynchronously,
		// hence the wait, and the Facebook session ends.
		tap(s.findViewById(R.id.settings_facebook_connect_btn));
		waitFor(() -> !fbPost.isEnabled());
		assertFalse(SMIL.getInstance().facebookSessionActive());
	}

	@Test
	public void followRepliesAlreadyFollowingAndNoNetwork() throws Exception {
		signedUp("settings.follow@rewards.test");
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		choose(s, "My Networks");
		tap(s.findViewById(R.id.settings_twitter_connect_btn));
		SMIL.getInstance().twitterFollowBrand(Brand.CARLS, null); // followed before, elsewhere
		// Waiting for the direct follow in the log ensures the server already records it before
		// the tap asks again.
		waitFor(() -> server.log.toString().contains("screen_name=carlsjr"));
		tap(s.findViewById(R.id.settings_check_follow_carls));
		alert("You are already following Carl's Jr. on Twitter").dismiss();

		// networkUp runs in finally, so later tests get a working network even if the alert never
		// shows.
		networkDown();
		try {
			tap(s.findViewById(R.id.settings_check_follow_hardees));
			alert("There was a problem accessing your account.");
		} finally {
			networkUp();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// 19. About this app

	@Test
	public void aboutThisAppShowsTheTextWithLinks() throws Exception {
		signedUp("settings.about@rewards.test");
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		choose(s, "About this App");
		TextView about = s.findViewById(R.id.settings_about_link_text);
		assertTrue(shown(s).contains("Happy Star Rewards version 1.0"));
		StringBuilder links = new StringBuilder();
		for (android.text.style.URLSpan link : about.getUrls())
			links.append(link.getURL()).append(' ');
		// getUrls lists spans in text order, so the web link comes first and the mail link second,
		// each followed by one space.
		assertEquals("http://www.rewards.example/rulesandregulations mailto:support@rewards.example ", links.toString());
		Start.screenshot(launcher, "settings_about");
		// BACK returns from About to the Settings list, recognised by its Alerts row.
		back(s);
		assertNotNull(find(s.getWindow().getDecorView(), "Alerts"));
	}

	// ---------------------------------------------------------------------------------------------
	// 20. Alerts

	@Test
	public void alertSwitchesAreSavedToTheProfile() throws Exception {
		signedUp("settings.alerts@rewards.test");
		HappyStarRewards launcher = launch();
		SettingsActivity s = settings(launcher);
		choose(s, "Alerts");
		int from = server.log.size();
		// Each swipe turns one alert on and is sent at once, without leaving the page.
		swipe(s.findViewById(R.id.settings_alerts_new_features_btn));
		waitFor(() -> sent(from).contains("allow_new_features_push_notifications]=true"));
		swipe(s.findViewById(R.id.settings_alerts_premium_prizes_btn));
		waitFor(() -> sent(from).contains("allow_new_premium_prizes_notifications]=true"));
		Start.screenshot(launcher, "settings_alerts");
		Profile kept = signIn("settings.alerts@rewards.test", "secret1", true);
		// Read back from the server, exactly the two swiped alerts are on and the other three stay
		// off.
		assertTrue(kept.allowNewFeaturesNotifications && kept.allowNewPrizeNotifications);
		assertFalse(kept.allowNewStoreNotifications || kept.allowEventNotifications || kept.allowNewProductNotifications);
	}

	@Test
	public void alertsOpenedFromAnotherScreenAlsoSave() throws Exception {
		signedUp("settings.tooltip@rewards.test");
		HappyStarRewards launcher = launch();
		// showView opens the Alerts page directly rather than through the Settings list; that page
		// shows a hint line, and its switches save the same way.
		HappyStarApplication.getInstance().showView(ViewRegistry.SETTINGS_ALERTS);
		Start.settle(300);
		SettingsActivity s = (SettingsActivity) launcher.getCurrentActivity();
		assertTrue(shown(s).contains("Slide a switch to turn an alert on or off."));
		int from = server.log.size();
		swipe(s.findViewById(R.id.settings_alerts_new_store_btn));
		waitFor(() -> sent(from).contains("allow_new_stores_push_notifications]=true"));
	}

	// ---------------------------------------------------------------------------------------------
	// 21. Report error

	@Test
	public void reportErrorMailsTheSupportBody() throws Exception {
		HappyStarRewards launcher = launch();
		Activity setup = Start.startNext(300);
		tap(setup.findViewById(R.id.btn_setup_skip));
		// Before any account exists, the skip warning's report body gives user id 0.
		Intent mail = reportError(alert("Without signing in, you can not save your progress"), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0\nUser ID: 0\n"));
		tap(setup.findViewById(R.id.btn_setup_skip));
		// The positive button confirms the skip; the launcher then gets the setup's OK result by
		// hand through its shadow.
		alert("Without signing in").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> setup.isFinishing());
		((ShadowActivity) Shadow.extract(launcher)).receiveResult(new Intent(launcher, setup.getClass()), Activity.RESULT_OK, null);

		launcher.getTabHost().setCurrentTab(1);
		Start.settle(300);
		ListActivity rewards = (ListActivity) launcher.getCurrentActivity();
		// The anonymous user taps a saved reward without having checked in; that alert's report
		// now carries the id the anonymous account received.
		choose(rewards, "My Saved Rewards");
		waitFor(() -> tagged(rewards.findViewById(R.id.rewards_list), 0) != null);
		tap(tagged(rewards.findViewById(R.id.rewards_list), 0));
		mail = reportError(alert("OOPS!\nYou need to be checked-in to redeem this reward."), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User ID: " + SMIL.getInstance().userId + "\n"));
	}

	/** The shown view with this tag that reacts to a tap. */
	private static View tagged(View v, Object tag) {
		// A depth-first search that returns the first view, in tree order, whose tag equals tag
		// and which has a click listener. Because tag.equals is used, an Integer 0 matches only
		// Integer 0, not 0L.
		if (tag.equals(v.getTag()) && v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = tagged(((ViewGroup) v).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// 23. The developer screen

	@Test
	public void developerScreenLogsInPostsAndOverridesTheServer() throws Exception {
		signedUp("settings.dev@rewards.test");
		launch();
		// The developer screen is built on its own after launch. Its alternate-server field starts
		// with the normal API root, and ENTER then Save makes SMIL use the typed one.
		Activity t = Robolectric.buildActivity(SocialMediaTest.class).setup().get();
		Start.settle(300);
		View root = t.getWindow().getDecorView();
		EditText alt = t.findViewById(R.id.text_alternate_server);
		assertEquals("http://rewards.example/api/v1/", alt.getText().toString());
		alt.setText("http://alt.rewards.example/api/v1/");
		alt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		tap(find(root, "Save"));
		assertEquals("http://alt.rewards.example/api/v1/", SMIL.getInstance().getServerSecureUrl());
		// The toggle stores allow_checkin_anywhere as true in HappyStarPrefs.
		tap(t.findViewById(R.id.toggle_checkin_anywhere));
		assertTrue(t.getSharedPreferences("HappyStarPrefs", 0).getBoolean("allow_checkin_anywhere", false));

		int from = server.log.size();
		tap(find(root, "Login Facebook"));
		tap(find(root, "Login Twitter"));
		tap(find(root, "Login Foursquare"));
		// With the override active, even the profile update goes to the alternate host.
		waitFor(() -> sent(from).contains("POST alt.rewards.example /api/v1/users/")); // the Facebook id joins the profile
		TextView said = t.findViewById(R.id.text_social);
		((EditText) t.findViewById(R.id.edit_social)).setText("Checked in, spinning next");
		tap(find(root, "Post to Facebook"));
		waitFor(() -> "Facebook post successful.".contentEquals(said.getText()));
		tap(find(root, "Tweet"));
		waitFor(() -> "Tweet successful.".contentEquals(said.getText()));
		((EditText) t.findViewById(R.id.edit_social)).setText("4f1a2b3c4d5e6f7081920a01");
		tap(find(root, "Check In on Foursquare"));
		waitFor(() -> "Foursquare check-in successful.".contentEquals(said.getText()));
		assertTrue(sent(from), sent(from).contains("POST graph.facebook.com /me/feed message=Checked in, spinning next"));
		assertTrue(sent(from), sent(from).contains("POST api.twitter.com /1/statuses/update.json status=Checked in, spinning next"));
		assertTrue(sent(from), sent(from).contains("venueId=4f1a2b3c4d5e6f7081920a01"));
		Start.screenshot(t, "socialmediatest");

		// Reset restores the default root in the field, removes alt_server from the prefs and puts
		// SMIL back on the secure server.
		tap(find(root, "Reset"));
		assertEquals("http://rewards.example/api/v1/", alt.getText().toString());
		assertNull(t.getSharedPreferences("HappyStarPrefs", 0).getString("alt_server", null));
		assertEquals("http://secure.rewards.example/api/v1/", SMIL.getInstance().getServerSecureUrl());
	}

	@Test
	public void developerScreenSaysWhenAnEmptyPostIsRefused() throws Exception {
		signedUp("settings.empty@rewards.test");
		launch();
		Activity t = Robolectric.buildActivity(SocialMediaTest.class).setup().get();
		Start.settle(300);
		View root = t.getWindow().getDecorView();
		tap(find(root, "Login Facebook"));
		tap(find(root, "Login Twitter"));
		TextView said = t.findViewById(R.id.text_social);
		// The text field was never filled, so both posts are refused, and the screen reports an
		// error for each.
		tap(find(root, "Post to Facebook"));
		waitFor(() -> "Error posting to Facebook.".contentEquals(said.getText()));
		tap(find(root, "Tweet"));
		waitFor(() -> "Error posting tweet.".contentEquals(said.getText()));
	}

	@Test
	public void serverOverrideAppliesToTheFirstSettingsRequest() throws Exception {
		// commit writes synchronously before SMIL is first fetched, so the first settings request
		// already goes to the alternate host and none goes to the secure one.
		RuntimeEnvironment.getApplication().getSharedPreferences("HappyStarPrefs", 0).edit()
				.putString("alt_server", "http://alt.rewards.example/api/v1/").commit();
		int from = server.log.size();
		SMIL.getInstance();
		waitFor(() -> SMIL.getInstance().masterSettings != null);
		assertTrue(sent(from), sent(from).contains("GET alt.rewards.example /api/v1/settings.json"));
		assertFalse(sent(from), sent(from).contains("secure.rewards.example"));
	}
}
