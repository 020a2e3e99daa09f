// Stand-in for Google Maps v1's MapController: moves and zooms its MapView. Safe to call from any thread.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves at once; there is no animation. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the zoom level set, kept within the levels the map has. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** Picks the closest zoom level at which the spans (in microdegrees) fit the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
