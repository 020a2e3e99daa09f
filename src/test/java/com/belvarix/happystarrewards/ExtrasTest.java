/*
 * Robolectric tests that drive the launcher's Extras tab against the replacement server. They
 * cover the merged social feed and its filters, likes, comments and replies, comments that fail,
 * replies that arrive after the user has left, failed loads, the video list, the help pages, and
 * the movie and stream players. Small helpers switch to the tab, tap list rows, send the back key,
 * read which ViewFlipper page shows and find feed rows by post text. Requests are checked against
 * the server's log. The assertions use flipper pages 0 (menu), 1 (feed), 2 (Facebook picture), 3
 * (videos), 4 (help categories) and 5 (help answers).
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.activity.ExtrasActivity;
import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.LoadingBurger;
import com.belvarix.happystarrewards.activity.MovieActivity;
import com.belvarix.happystarrewards.activity.SocialCommentDialog;
import com.belvarix.happystarrewards.activity.YouTubeActivity;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.HappyStarLivePost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;


/** Jobs 14 (feed), 15 (videos), 16 (help) on the Extras tab, and 22 (the movie and stream players). */
public class ExtrasTest extends AppTest {
	/**
	 * Must equal the served post text exactly, because post() compares whole messages.
	 */
	private static final String FB_POST = "Check in this week and spin the prize wheel for a chance at a free burger!";
	private static final String TWEET = "Spin the prize wheel every fourth check-in. Good luck!";

	/** The launcher on the Extras tab, its main list shown. */
	private ExtrasActivity extras(HappyStarRewards launcher) throws InterruptedException {
		// Drains any activity start left from the launch, so later reads of the next started
		// activity see only what the test triggered.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Tab index 4 is Extras and 3 is the tab the tests leave to.
		launcher.getTabHost().setCurrentTab(4);
		return (ExtrasActivity) launcher.getCurrentActivity();
	}

	/** Taps a row of the list (position counts the header, if any). */
	private static void row(ListView list, int position) throws InterruptedException {
		// getChildAt counts only visible children, so the first visible position is subtracted.
		// For example, position 3 with row 1 first visible is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Start.settle(300);
	}

	/** Taps an entry of the Extras main list: 1 feed, 2 videos, 3 help. */
	private static void open(ExtrasActivity extras, int entry) throws InterruptedException {
		row((ListView) extras.findViewById(R.id.extras_category_list), entry);
	}

	private static void back(Activity a) throws InterruptedException {
		// Only the key-down event is sent, which is what the activity's onKeyDown handles.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.settle(300);
	}

	private static int page(ExtrasActivity extras) {
		// The index of the shown flipper page.
		return ((ViewFlipper) extras.findViewById(R.id.extras_flipper)).getDisplayedChild();
	}

	/** The feed once both networks' posts are in. */
	private static ListView feed(ExtrasActivity extras) throws InterruptedException {
		open(extras, 1);
		ListView feed = (ListView) extras.findViewById(R.id.social_media_list);
		// 7 rows are the header at position 0 plus six posts, three from each network.
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 7);
		return feed;
	}

	private static String messages(ListView feed) {
		StringBuilder sb = new StringBuilder();
		// Starts at 1 to skip the header. Each line shows the source and the first 12 characters
		// of the post, enough to tell the posts apart.
		for (int i = 1; i < feed.getAdapter().getCount(); i++) {
			HappyStarLivePost post = (HappyStarLivePost) feed.getAdapter().getItem(i);
			sb.append(post.source).append(' ').append(post.postMessage.substring(0, 12)).append('\n');
		}
		return sb.toString();
	}

	/** The feed row that shows this post, scrolled into view. */
	private static View post(ListView feed, String message) throws InterruptedException {
		for (int i = 1; i < feed.getAdapter().getCount(); i++)
			if (message.equals(((HappyStarLivePost) feed.getAdapter().getItem(i)).postMessage)) {
				// setSelection scrolls the row into view, and settle lets the list lay it out
				// before its child is read.
				feed.setSelection(i);
				Start.settle(300);
				return feed.getChildAt(i - feed.getFirstVisiblePosition());
			}
		return null;
	}

	/** Opens the comment dialog of a post, types the text and shares it; returns the dialog. */
	private static SocialCommentDialog comment(ListView feed, String message, String text) throws InterruptedException {
		// Taps the row's comment icon and takes the dialog it opened as the latest one shown.
		tap(post(feed, message).findViewById(R.id.social_media_comment_icon));
		SocialCommentDialog dialog = (SocialCommentDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.social_comment_text)).setText(text);
		tap(dialog.findViewById(R.id.btn_social_comment_share));
		return dialog;
	}

	// ---------------------------------------------------------------------------------------------
	// Feed

	@Test
	public void feedMergesFiltersShowsPicturesAndTakesLikesCommentsAndReplies() throws Exception {
		HappyStarRewards launcher = launch();
		signedUp("feed@rewards.example");
		ExtrasActivity extras = extras(launcher);
		ListView feed = feed(extras);
		// Both networks' posts come interleaved in one list.
		assertEquals("TWITTER Spin the pri\nFACEBOOK Check in thi\nTWITTER Lunch plans?\nFACEBOOK Our new char\n"
				+ "TWITTER New restaura\nFACEBOOK Thanks to ev\n", messages(feed));
		Start.screenshot(launcher, "extras_feed");

		// Each filter button toggles: the first tap shows only its network, and a second tap
		// brings all seven rows back.
		tap(feed.findViewById(R.id.button_facebook));
		assertEquals("FACEBOOK Check in thi\nFACEBOOK Our new char\nFACEBOOK Thanks to ev\n", messages(feed));
		tap(feed.findViewById(R.id.button_facebook));
		tap(feed.findViewById(R.id.button_twitter));
		assertEquals("TWITTER Spin the pri\nTWITTER Lunch plans?\nTWITTER New restaura\n", messages(feed));
		tap(feed.findViewById(R.id.button_twitter));
		assertEquals(7, feed.getAdapter().getCount());

		// Tapping the post's thumbnail opens the picture on page 2. The image counts as loaded
		// once its loading animation has cleared, and back returns to the feed on page 1.
		tap(post(feed, FB_POST).findViewById(R.id.facebook_post_thumbnail));
		assertEquals(2, page(extras));
		waitFor(() -> ((ImageView) extras.findViewById(R.id.facebook_post_image)).getAnimation() == null);
		assertNotNull(((ImageView) extras.findViewById(R.id.facebook_post_image)).getDrawable());
		back(extras);
		assertEquals(1, page(extras));

		tap(post(feed, FB_POST).findViewById(R.id.social_media_facebook_like_icon));
		// The like goes out asynchronously with a token starting "fb-", so the log is polled
		// rather than read once.
		waitFor(() -> server.log.toString().contains("POST graph.facebook.com /carlsjr_1/likes access_token=fb-"));

		SocialCommentDialog comment = comment(feed, FB_POST, "Tried it, loved it");
		// The dialog closes only after the send, so the log is checked after waiting on it.
		waitFor(() -> !comment.isShowing());
		assertTrue(server.log.toString().contains("POST graph.facebook.com /carlsjr_1/comments message=Tried it, loved it&access_token=fb-"));

		tap(post(feed, TWEET).findViewById(R.id.social_media_comment_icon));
		SocialCommentDialog reply = (SocialCommentDialog) ShadowDialog.getLatestDialog();
		// A comment on a tweet opens the same dialog titled ADD TWEET.
		assertTrue(Start.texts(reply.getWindow().getDecorView()).startsWith("ADD TWEET\n"));
		Start.screenshot(reply.getWindow().getDecorView(), "extras_reply");
		((EditText) reply.findViewById(R.id.social_comment_text)).setText("See you there");
		tap(reply.findViewById(R.id.btn_social_comment_share));
		waitFor(() -> !reply.isShowing());
		// The reply carries the tweet's id as in_reply_to_status_id and a token starting "tw-".
		assertTrue(server.log.toString().contains("POST api.twitter.com /1/statuses/update.json status=See you there&in_reply_to_status_id=1000000001&oauth_token=tw-"));
	}

	@Test
	public void commentsThatCannotBeSentStayInTheDialog() throws Exception {
		HappyStarRewards launcher = launch();
		ExtrasActivity extras = extras(launcher);
		ListView feed = feed(extras);
		// An empty comment must add no request to the log and must leave the dialog open.
		int requests = server.log.size();
		SocialCommentDialog empty = comment(feed, TWEET, "");
		assertTrue(empty.isShowing());
		assertEquals(requests, server.log.size());

		// Fifteen copies of the 11-character "Great food " make a 165-character text that the test
		// expects to fail to send.
		StringBuilder longTweet = new StringBuilder();
		for (int i = 0; i < 15; i++)
			longTweet.append("Great food ");
		SocialCommentDialog refused = comment(feed, TWEET, longTweet.toString());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OOPS!", shadowOf(oops).getTitle());
		assertEquals("There was a problem sending your comment.  Please retry, or check the FAQ's in Extras.", shadowOf(oops).getMessage());
		assertTrue(refused.isShowing());
		// No progress dialog may still be showing once the failure is reported.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void afterAFacebookLoginExtrasStartsOverOnItsNextVisits() throws Exception {
		HappyStarRewards launcher = launch();
		signedUp("fblogin@rewards.example");
		ExtrasActivity extras = extras(launcher);
		ListView feed = feed(extras);
		// Liking a post is the step that sets up the Facebook login the test name refers to.
		tap(post(feed, FB_POST).findViewById(R.id.social_media_facebook_like_icon));
		waitFor(() -> server.log.toString().contains("/carlsjr_1/likes"));
		assertFalse(HappyStarApplication.getInstance().appShouldFinish);
		// Two round trips to tab 3 and back; after them, Extras must show its menu on page 0 and
		// the application's finish flag must be set.
		for (int visit = 0; visit < 2; visit++) {
			launcher.getTabHost().setCurrentTab(3);
			Start.settle(200);
			launcher.getTabHost().setCurrentTab(4);
			Start.settle(200);
		}
		assertEquals(0, page(extras));
		assertTrue(HappyStarApplication.getInstance().appShouldFinish);
	}

	@Test
	public void leavingWhileTheFeedOrHelpLoadsDropsTheLateReply() throws Exception {
		HappyStarRewards launcher = launch();
		ExtrasActivity extras = extras(launcher);
		// Indexed by entry / 2: entry 1 gives 0 (the feed's timeline request) and entry 3 gives 1
		// (the FAQ request).
		String[] lastRequests = {"/status/user_timeline/carlsjr.json", "/api/v1/faq.json"};
		for (int entry : new int[] {1, 3}) {
			String lastRequest = lastRequests[entry / 2];
			ListView main = (ListView) extras.findViewById(R.id.extras_category_list);
			main.performItemClick(main.getChildAt(entry), entry, entry);
			launcher.getTabHost().setCurrentTab(3);
			// Waits until the last request of the load has reached the server, then settles so its
			// reply arrives while another tab shows.
			waitFor(() -> server.log.toString().contains(lastRequest));
			Start.settle(500);
			launcher.getTabHost().setCurrentTab(4);
			Start.settle(300);
			// The late reply must not move the flipper: coming back shows the menu.
			assertEquals(0, page(extras));
		}
		// Back to the menu while the videos load: their list arrives and the menu stays.
		ListView main = (ListView) extras.findViewById(R.id.extras_category_list);
		main.performItemClick(main.getChildAt(2), 2, 2);
		// Back is pressed at once, before the video list has arrived.
		extras.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ListView videos = (ListView) extras.findViewById(R.id.extras_youtube_list);
		waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 3);
		Start.settle(300);
		// The video list still fills in, yet the menu stays shown. Help then opens normally on
		// page 4.
		assertEquals(0, page(extras));
		open(extras, 3);
		waitFor(() -> page(extras) == 4);
	}

	@Test
	public void aFailedLoadTakesTheLoaderAway() throws Exception {
		HappyStarRewards launcher = launch();
		ExtrasActivity extras = extras(launcher);
		// Points the proxy at port 1, where nothing listens, so every request fails.
		networkDown();
		try {
			for (int entry : new int[] {2, 3}) {
				Dialog before = ShadowDialog.getLatestDialog();
				open(extras, entry);
				LoadingBurger loader = (LoadingBurger) ShadowDialog.getLatestDialog();
				// A new loader dialog must appear, and it must be dismissed once the request
				// fails, with the menu shown again.
				assertTrue(loader != before && loader.isShowing());
				waitFor(() -> !loader.isShowing());
				assertEquals(0, page(extras));
			}
			// The feed's page shows at once; when both networks fail, its loader goes too.
			open(extras, 1);
			LoadingBurger loader = (LoadingBurger) ShadowDialog.getLatestDialog();
			waitFor(() -> !loader.isShowing());
			back(extras);
		} finally {
			// Restores the proxy even if an assertion fails, so the videos load below can reach
			// the server.
			networkUp();
		}
		open(extras, 2);
		ListView videos = (ListView) extras.findViewById(R.id.extras_youtube_list);
		waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 3);
	}

	// ---------------------------------------------------------------------------------------------
	// Videos and help

	@Test
	public void videosListWithThumbnailsAndATapOpensTheVideo() throws Exception {
		HappyStarRewards launcher = launch();
		ExtrasActivity extras = extras(launcher);
		open(extras, 2);
		ListView videos = (ListView) extras.findViewById(R.id.extras_youtube_list);
		waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 3);
		assertEquals(3, page(extras));
		assertEquals("How the Prize Wheel Works\nBehind the Grill\nSanta Rosa Grand Opening\n", Start.texts(videos));
		// The second row's thumbnail is loaded from the server with the video's id in the query.
		ImageView thumbnail = (ImageView) videos.getChildAt(1).findViewById(R.id.youtube_video_thumbnail);
		waitFor(() -> thumbnail.getAnimation() == null && thumbnail.getDrawable() != null);
		assertTrue(server.log.toString().contains("/images/thumb_v2.png?id=v2"));
		Start.screenshot(launcher, "extras_videos");

		row(videos, 1);
		Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// Tapping a video starts an ACTION_VIEW intent on its mp4 URL served by the test server.
		assertEquals("http://127.0.0.1:" + server.port() + "/videos/v2.mp4", video.getDataString());
		assertFalse(HappyStarApplication.getInstance().appShouldFinish);
	}

	@Test
	public void helpShowsCategoriesThenQuestionsAndAnswers() throws Exception {
		HappyStarRewards launcher = launch();
		ExtrasActivity extras = extras(launcher);
		open(extras, 3);
		ListView categories = (ListView) extras.findViewById(R.id.faq_categories_list);
		waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 5);
		// The help page shows the title and the three category names.
		assertEquals("Help\nGetting Started\nCheck-Ins\nRewards\n", Start.texts(extras.findViewById(R.id.extras_flipper)));

		// Row 2 is Check-Ins, which opens the answers on page 5, headed by the category name in
		// capitals.
		row(categories, 2);
		assertEquals(5, page(extras));
		ListView answers = (ListView) extras.findViewById(R.id.faq_items_list);
		assertTrue(Start.texts(answers), Start.texts(answers).startsWith("CHECK-INS\nWHY CAN'T I CHECK IN?\nYou need to be inside"));
		Start.screenshot(launcher, "extras_help");
		back(extras);
		row(categories, 1);
		assertTrue(Start.texts(answers), Start.texts(answers).startsWith("GETTING STARTED\nHOW DO I EARN REWARDS?\nCheck in with the app"));
		back(extras);
		// Two backs lead from the answers to the categories and then to the menu.
		back(extras);
		assertEquals(0, page(extras));
	}

	// ---------------------------------------------------------------------------------------------
	// Players: the host's VideoView decodes nothing; ShadowVideoView keeps what the activity gave it.

	@Test
	public void movieGivesItsRawVideoToThePlayerAndAnswersOkWhenItEnds() {
		// The raw video to play is passed in the "resource" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class).putExtra("resource", R.raw.redemption2);
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
		ShadowVideoView player = shadowOf((VideoView) movie.findViewById(R.id.video_view));
		assertEquals("android.resource://com.belvarix.happystarrewards/" + R.raw.redemption2, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// Ending playback must set RESULT_OK and finish the activity.
		player.getOnCompletionListener().onCompletion(null);
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		assertTrue(movie.isFinishing());

		// A video that cannot play closes its screen, so the caller goes on.
		MovieActivity intro = Robolectric.buildActivity(MovieActivity.class).setup().get();
		ShadowVideoView introPlayer = shadowOf((VideoView) intro.findViewById(R.id.video_view));
		assertEquals("android.resource://com.belvarix.happystarrewards/" + R.raw.intro, introPlayer.getVideoURIString());
		// The error listener must report the error as handled and finish the screen.
		assertTrue(introPlayer.getOnErrorListener().onError(null, 1, 0));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void youTubeActivityStartsTheStream() {
		String stream = "rtsp://127.0.0.1:" + server.port() + "/videos/v1.3gp";
		// The stream URL is passed in the "rtspURL" extra and must reach the player unchanged,
		// already started.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("rtspURL", stream);
		YouTubeActivity youTube = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
		ShadowVideoView player = shadowOf((VideoView) youTube.findViewById(R.id.youtube_video));
		assertEquals(stream, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertFalse(HappyStarApplication.getInstance().appShouldFinish);
	}
}
