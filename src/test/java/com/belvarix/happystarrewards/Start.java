package com.belvarix.happystarrewards;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvarix.happystarrewards.activity.HappyStarRewards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import replacement.ReplacementServer;

/**
 * The host's part of starting the app, as a device would do it: the replacement server (stubs/) stands in for
 * the network, the JVM proxy setting points at it, the app's permissions are granted and the device sits near a
 * store. Then the launcher starts, the main looper runs until the screen settles, and the screen is written to
 * target/start.png and its texts printed. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** A point a few hundred feet from a store of the server's data. */
	public static final double LAT = 38.4295, LON = -122.7120;
	/**
	 * One server for the process; device() starts it on first use and start() stops it and clears
	 * this field, so the next device() call starts a fresh one.
	 */
	static ReplacementServer server;

	/**
	 * Only the server start and the proxy setting are done once; the context, the graphics
	 * warm-up, the permissions and the providers are set again on every call. Port 0 lets the
	 * system pick a free port, which is then read back for the proxy setting.
	 */
	public static ReplacementServer device() throws Exception {
		if (server == null) {
			server = ReplacementServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		Application app = RuntimeEnvironment.getApplication();
		// Tab activities start through the activity thread, which needs the system context a device has.
		ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", app.getBaseContext());
		// The native graphics runtime and its JNI class references start here, on the main thread, before worker
		// threads decode images.
		Bitmap pin = BitmapFactory.decodeResource(app.getResources(), R.drawable.star_pin);
		// The buffer must hold at least getByteCount() bytes, or copyPixelsToBuffer throws.
		pin.copyPixelsToBuffer(ByteBuffer.allocate(pin.getByteCount()));
		// Granted before any activity is built, so the app's permission checks pass from its first
		// screen.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are on, but settle() only reports fixes from GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return server;
	}

	/** Runs the main looper for a while, the device reporting its position as GPS does. */
	public static void settle(long millis) throws InterruptedException {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setAccuracy(20);
		// The loop runs by wall-clock time, not looper time, because the server and the app's
		// worker threads run in real time. Each round gives a fresh timestamped fix, idles the
		// main looper 50 ms of its clock and sleeps 20 ms so the other threads get a turn. A
		// millis of 0 or less runs no round.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			here.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(here);
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			looper.idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** Starts the activity that the app asked for last, as the system does, and lets it settle. */
	public static Activity startNext(long millis) throws InterruptedException {
		// This takes the intent off the queue; if nothing was asked for, nothing is built or
		// settled.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			return null;
		Activity a = null;
		try {
			// The intent goes to the activity, so its extras arrive as they would on a device.
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		settle(millis);
		return a;
	}

	public static void screenshot(Activity a, String name) throws Exception {
		screenshot(a.getWindow().getDecorView(), name);
	}

	/** Writes a window's view (an activity's or a dialog's) to target/name.png. */
	public static void screenshot(View root, String name) throws Exception {
		// A view that is not laid out has a width or height of 0, which createBitmap rejects, so
		// each side is at least 1.
		Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			// PNG is lossless, so the quality value has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts that are shown on the screen, in view order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden or gone view hides its whole subtree, so its children are not read.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Empty texts add no blank lines. Buttons are TextViews, so their labels count too.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void start() throws Exception {
		device();
		Activity launcher = Robolectric.buildActivity(HappyStarRewards.class).setup().get();
		settle(3000);
		screenshot(launcher, "launcher");
		Activity shown = startNext(3000);
		if (shown == null)
			shown = launcher;
		screenshot(shown, "start");
		System.out.println(texts(shown.getWindow().getDecorView()));
		// Cleared so the next device() call starts a new server.
		server.stop();
		server = null;
	}
}
