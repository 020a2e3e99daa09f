// Stand-in for Google Maps v1's ItemizedOverlay: draws a marker at each item's point and passes a tap
// near an item on to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	/** How near (in pixels) a tap must come to a marker's centre, at least. */
	private static final int TAP_RADIUS = 24;

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads size() and createItem() again; call it after the items change. */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** Puts the drawable's bottom centre at (0, 0), where the item's point is drawn. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Maps v1 draws each marker's shadow in this pass; this stub draws none.
		if (shadow) {
			return;
		}
		for (Item item : items) {
			Point point = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(point.x, point.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the item whose marker lies nearest the tap, within reach, and calls onTap(index). */
	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		// Maps v1 counts a tap only inside a marker's bounds; this also accepts any tap within 24
		// pixels.
		Point tap = mapView.toPixels(tapped);
		int nearest = -1;
		double nearestDistance = 0;
		for (int i = 0; i < items.size(); i++) {
			Point point = mapView.toPixels(items.get(i).getPoint());
			Rect bounds = markerOf(items.get(i)).getBounds();
			double distance = Math.hypot(tap.x - (point.x + bounds.exactCenterX()), tap.y - (point.y + bounds.exactCenterY()));
			double reach = Math.max(TAP_RADIUS, Math.hypot(bounds.width(), bounds.height()) / 2);
			if (distance <= reach && (nearest < 0 || distance < nearestDistance)) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest >= 0 && onTap(nearest);
	}

	/** A marker that has no bounds yet is bound with its bottom centre on the point. */
	private Drawable markerOf(Item item) {
		Drawable marker = item.marker != null ? item.marker : defaultMarker;
		if (marker.getBounds().isEmpty()) {
			boundCenterBottom(marker);
		}
		return marker;
	}
}
