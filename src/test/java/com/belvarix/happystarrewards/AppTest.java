package com.belvarix.happystarrewards;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/** The tests' device: the start's host on the replacement server, and a user's hands and eyes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected ReplacementServer server;

	@Before
	public void device() throws Exception {
		server = Start.device();
	}

	@After
	public void finish() {
		// Runs after every test, whether it passed or failed.
		SMIL.finish();
	}

	/** Starts the launcher as the host does and lets it settle. */
	protected HappyStarRewards launch() throws InterruptedException {
		HappyStarRewards launcher = Robolectric.buildActivity(HappyStarRewards.class).setup().get();
		// Lets the launcher's start-up work finish before the test looks at it.
		Start.settle(1500);
		return launcher;
	}

	/** A user who signed up with this e-mail and finished the setup. */
	protected void signedUp(String email) throws InterruptedException {
		final AtomicReference<Hashtable<String, Object>> reply = new AtomicReference<Hashtable<String, Object>>();
		SMIL.getInstance().submitAccount(email, "secret1", false, new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				reply.set(result);
			}
		});
		// The reply arrives through the main looper, so it is awaited by running that looper, not
		// by blocking.
		waitFor(() -> reply.get() != null);
		// On failure, the message shows the whole reply.
		assertTrue(reply.get().toString(), reply.get().containsKey("success"));
		SMIL.getInstance().setInitialSetupComplete(true);
	}

	/** The network goes down: nothing listens where the proxy setting points. */
	protected static void networkDown() {
		// A system property outlives the test, so every caller must restore it with networkUp, in
		// a finally.
		System.setProperty("http.proxyPort", "1");
	}

	/** The network is back. */
	protected void networkUp() {
		// Points the proxy back at the replacement server.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Runs the main looper until the condition holds (at most ten seconds). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Start.settle(50);
		// Checked once more, so a condition met during the last settle still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The shown view whose text is this text, or null. */
	protected static View find(View v, String text) {
		// INVISIBLE and GONE views hide their whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// contentEquals also matches styled text.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the view and lets the app answer. */
	protected static void tap(View v) throws InterruptedException {
		// A null from find fails here with "not shown", not with a NullPointerException.
		assertTrue("not shown", v != null);
		v.performClick();
		Start.settle(500);
	}
}
