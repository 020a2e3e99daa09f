// Stand-in for Google Maps v1's MapView: no map tiles. It keeps a centre, a zoom level and its
// overlays, draws a plain background with the overlays over it, and offers taps to the overlays.
// Points are placed on a flat (equirectangular) map, 256 pixels wide for the world at zoom 0.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xFFE8E4DA;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;
	/** A zoomToSpan asked for before the view had a size; applied once it has one. */
	private int pendingLatSpanE6 = 0;
	private int pendingLonSpanE6 = 0;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** The stand-in draws no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** The latitude span of the view, in microdegrees. */
	public int getLatitudeSpan() {
		return (int) Math.min(180e6, getHeight() / pixelsPerDegree(zoom) * 1e6);
	}

	/** The longitude span of the view, in microdegrees. */
	public int getLongitudeSpan() {
		return (int) Math.min(360e6, getWidth() / pixelsPerDegree(zoom) * 1e6);
	}

	void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		postInvalidate();
		return zoom;
	}

	synchronized void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM && (getHeight() / pixelsPerDegree(level) * 1e6 < latSpanE6
				|| getWidth() / pixelsPerDegree(level) * 1e6 < lonSpanE6)) {
			level--;
		}
		setZoom(level);
	}

	/** Where a point falls on the view, in pixels. */
	Point toPixels(GeoPoint point) {
		GeoPoint middle = center;
		double scale = pixelsPerDegree(zoom) / 1e6;
		return new Point((int) Math.round(getWidth() / 2 + (point.getLongitudeE6() - middle.getLongitudeE6()) * scale),
				(int) Math.round(getHeight() / 2 - (point.getLatitudeE6() - middle.getLatitudeE6()) * scale));
	}

	/** The point shown at a pixel of the view. */
	GeoPoint fromPixels(int x, int y) {
		GeoPoint middle = center;
		double scale = pixelsPerDegree(zoom) / 1e6;
		return new GeoPoint((int) Math.round(middle.getLatitudeE6() - (y - getHeight() / 2) / scale),
				(int) Math.round(middle.getLongitudeE6() + (x - getWidth() / 2) / scale));
	}

	private static double pixelsPerDegree(int level) {
		return 256.0 * (1 << level) / 360.0;
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && (pendingLatSpanE6 > 0 || pendingLonSpanE6 > 0)) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
			pendingLatSpanE6 = 0;
			pendingLonSpanE6 = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		// Each overlay is drawn once, with shadow false; Google's MapView calls draw twice per
		// frame, first with shadow true and then false.
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/** A tap goes to the overlays, the last added first, until one handles it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Every finger lift counts as a tap, even after a drag, and dragging never pans the map,
		// unlike Google's MapView, which pans on a drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}
}
