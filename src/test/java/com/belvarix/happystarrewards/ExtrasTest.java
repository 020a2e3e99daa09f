package com.belvarix.happystarrewards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belvarix.happystarrewards.activity.HappyStarRewards;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class ExtrasTest extends AppTest {
	static void look(Dialog d, String name) throws Exception {
		View root = d.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void item(ListView list, int position) throws InterruptedException {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Start.settle(500);
	}

	@Test
	public void explore() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
		HappyStarRewards launcher = launch();
		signedUp("extras1@example.com");
		launcher.getTabHost().setCurrentTab(4);
		Activity extras = launcher.getCurrentActivity();
		ListView main = (ListView) extras.findViewById(R.id.extras_category_list);
		System.out.println(Start.texts(main));
		item(main, 1);
		ListView feed = (ListView) extras.findViewById(R.id.social_media_list);
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 6);
		Start.settle(2000);
		System.out.println("feed count " + feed.getAdapter().getCount());
		System.out.println(Start.texts(feed));
		Start.screenshot(launcher, "ex1");
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("latest dialog " + d + " showing " + (d != null && d.isShowing()));
		tap(feed.findViewById(R.id.button_facebook));
		System.out.println("FB only: " + Start.texts(feed));
		Start.screenshot(launcher, "ex2");
		tap(feed.findViewById(R.id.button_twitter));
		System.out.println("TW only: " + Start.texts(feed));
		tap(feed.findViewById(R.id.button_twitter));
		System.out.println("all: " + feed.getAdapter().getCount());
		// the Facebook row: picture
		View fbRow = row(feed, "Check in this week and spin the prize wheel for a chance at a free burger!");
		tap(fbRow.findViewById(R.id.facebook_post_thumbnail));
		Start.settle(1000);
		Start.screenshot(launcher, "ex3");
		System.out.println("flipper child " + ((android.widget.ViewFlipper) extras.findViewById(R.id.extras_flipper)).getDisplayedChild());
		extras.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Start.settle(500);
		System.out.println("flipper child " + ((android.widget.ViewFlipper) extras.findViewById(R.id.extras_flipper)).getDisplayedChild());
		// like
		fbRow = row(feed, "Check in this week and spin the prize wheel for a chance at a free burger!");
		tap(fbRow.findViewById(R.id.social_media_facebook_like_icon));
		Start.settle(1000);
		System.out.println("after like " + server.log.subList(server.log.size() - 3, server.log.size()));
		// comment
		fbRow = row(feed, "Check in this week and spin the prize wheel for a chance at a free burger!");
		tap(fbRow.findViewById(R.id.social_media_comment_icon));
		Start.settle(500);
		Dialog c = ShadowDialog.getLatestDialog();
		System.out.println("comment dialog " + c + " " + Start.texts(c.getWindow().getDecorView()));
		look(c, "ex4");
		tap(c.findViewById(R.id.btn_social_comment_share));
		System.out.println("empty share: showing " + c.isShowing() + " latest " + ShadowDialog.getLatestDialog());
		((EditText) c.findViewById(R.id.social_comment_text)).setText("Tried it, loved it");
		tap(c.findViewById(R.id.btn_social_comment_share));
		Start.settle(1000);
		System.out.println("after share: showing " + c.isShowing() + " log " + server.log.subList(server.log.size() - 2, server.log.size()));
		// twitter reply
		View twRow = row(feed, "Spin the prize wheel every fourth check-in. Good luck!");
		tap(twRow.findViewById(R.id.social_media_comment_icon));
		Start.settle(500);
		Dialog r = ShadowDialog.getLatestDialog();
		System.out.println("reply dialog " + Start.texts(r.getWindow().getDecorView()));
		look(r, "ex5");
		((EditText) r.findViewById(R.id.social_comment_text)).setText("See you there");
		tap(r.findViewById(R.id.btn_social_comment_share));
		Start.settle(1000);
		System.out.println("after reply: showing " + r.isShowing());
		System.out.println(server.log);
	}

	@Test
	public void exploreVideosFaq() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
		HappyStarRewards launcher = launch();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		launcher.getTabHost().setCurrentTab(4);
		Activity extras = launcher.getCurrentActivity();
		ListView main = (ListView) extras.findViewById(R.id.extras_category_list);
		item(main, 2);
		ListView videos = (ListView) extras.findViewById(R.id.extras_youtube_list);
		waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
		Start.settle(1500);
		System.out.println(Start.texts(videos));
		Start.screenshot(launcher, "vid1");
		item(videos, 1);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("video intent " + next);
		extras.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Start.settle(500);
		item(main, 3);
		ListView faqs = (ListView) extras.findViewById(R.id.faq_categories_list);
		waitFor(() -> faqs.getAdapter() != null && faqs.getAdapter().getCount() > 2);
		Start.settle(500);
		System.out.println(Start.texts(faqs));
		Start.screenshot(launcher, "faq1");
		item(faqs, 2);
		ListView qa = (ListView) extras.findViewById(R.id.faq_items_list);
		Start.settle(500);
		System.out.println(Start.texts(qa));
		Start.screenshot(launcher, "faq2");
		extras.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Start.settle(500);
		item(faqs, 1);
		System.out.println(Start.texts(qa));
		// network down: videos again after leaving the tab
		launcher.getTabHost().setCurrentTab(3);
		Start.settle(500);
		launcher.getTabHost().setCurrentTab(4);
		Start.settle(500);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			ListView main2 = (ListView) extras.findViewById(R.id.extras_category_list);
			item(main2, 2);
			Start.settle(3000);
			Dialog d = ShadowDialog.getLatestDialog();
			System.out.println("after error: latest " + d + " showing " + d.isShowing());
			Start.screenshot(launcher, "vid2");
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void exploreLoginRoundTrip() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
		HappyStarRewards launcher = launch();
		signedUp("extras2@example.com");
		launcher.getTabHost().setCurrentTab(4);
		Activity extras = launcher.getCurrentActivity();
		item((ListView) extras.findViewById(R.id.extras_category_list), 1);
		ListView feed = (ListView) extras.findViewById(R.id.social_media_list);
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 6);
		View fbRow = row(feed, "Check in this week and spin the prize wheel for a chance at a free burger!");
		tap(fbRow.findViewById(R.id.social_media_facebook_like_icon));
		Start.settle(1000);
		android.widget.ViewFlipper f = (android.widget.ViewFlipper) extras.findViewById(R.id.extras_flipper);
		System.out.println("flipper " + f.getDisplayedChild() + " appShouldFinish " + com.belvarix.happystarrewards.application.HappyStarApplication.getInstance().appShouldFinish);
		for (int k = 0; k < 3; k++) {
			launcher.getTabHost().setCurrentTab(3);
			Start.settle(300);
			launcher.getTabHost().setCurrentTab(4);
			Start.settle(300);
			f = (android.widget.ViewFlipper) extras.findViewById(R.id.extras_flipper);
			System.out.println("round " + k + " flipper " + (f == null ? null : f.getDisplayedChild()) + " appShouldFinish " + com.belvarix.happystarrewards.application.HappyStarApplication.getInstance().appShouldFinish);
		}
	}

	@Test
	public void exploreLeaveWhileLoading() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
		HappyStarRewards launcher = launch();
		launcher.getTabHost().setCurrentTab(4);
		Activity extras = launcher.getCurrentActivity();
		item((ListView) extras.findViewById(R.id.extras_category_list), 1);
		launcher.getTabHost().setCurrentTab(3);
		Start.settle(3000);
		System.out.println("left feed OK");
		launcher.getTabHost().setCurrentTab(4);
		Start.settle(300);
		item((ListView) extras.findViewById(R.id.extras_category_list), 3);
		launcher.getTabHost().setCurrentTab(3);
		Start.settle(3000);
		System.out.println("left faq OK");
	}

	/** The feed row showing this text, scrolled into view. */
	static View row(ListView list, String text) throws InterruptedException {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o != null && text.equals(org.robolectric.util.ReflectionHelpers.getField(o, "postMessage"))) {
				list.setSelection(i);
				Start.settle(300);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		return null;
	}
}
