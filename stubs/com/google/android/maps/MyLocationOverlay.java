// Stand-in for Google Maps v1's MyLocationOverlay: follows the device's LocationManager (GPS and
// network providers that exist) while enabled, keeps the last fix and draws it as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context context;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private volatile GeoPoint myLocation = null;
	private boolean enabled = false;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setFix(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		// The application's LocationManager: on a device all contexts share one, under the host each
		// has its own.
		this.context = context.getApplicationContext();
		this.mapView = mapView;
	}

	/**
	 * Asks for updates (delivered on the main thread) from each provider that exists, and takes the
	 * newest last-known location as the fix. Returns whether any provider exists.
	 */
	public boolean enableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> existing = manager.getAllProviders();
		Location newest = null;
		enabled = false;
		for (String provider : PROVIDERS) {
			if (existing.contains(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				enabled = true;
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			}
		}
		if (newest != null) {
			setFix(newest);
		}
		return enabled;
	}

	/** Stops the updates; the last fix is kept. */
	public void disableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(listener);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Runs the runnable on a new thread: at once when a fix is known (returns true), else when the
	 * first fix arrives (returns false).
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (firstFixRunnables) {
			if (myLocation == null) {
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		new Thread(runnable).start();
		return true;
	}

	private void setFix(Location location) {
		List<Runnable> waiting;
		synchronized (firstFixRunnables) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			waiting = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable runnable : waiting) {
			new Thread(runnable).start();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = myLocation;
		if (shadow || location == null) {
			return;
		}
		// Only a plain dot is drawn at the fix, unlike Google's MyLocationOverlay, which also
		// draws a circle showing the fix's accuracy.
		Point point = mapView.toPixels(location);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(point.x, point.y, 10, paint);
		paint.setColor(0xFF2A6FDB);
		canvas.drawCircle(point.x, point.y, 7, paint);
	}
}
