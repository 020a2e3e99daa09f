// Stand-in for Google Maps v1's Overlay: something a MapView draws over its background and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns whether the tap was handled; the MapView offers it to the topmost overlay first. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
