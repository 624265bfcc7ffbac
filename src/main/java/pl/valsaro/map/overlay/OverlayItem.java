/*
 * Holds the data of one map marker. The point reference is fixed at construction, while the marker
 * drawable and the tag can be replaced at any time.
 */
package pl.valsaro.map.overlay;

import android.graphics.drawable.Drawable;

import pl.valsaro.map.GeoPoint;

/**
 * One marker on the map: a point, the drawable shown there and a tag for the object it stands
 * for. Equality is identity.
 */
public class OverlayItem {

	private final GeoPoint point;
	private Drawable marker;
	/**
	 * null until setTag is called; nothing in this class reads it.
	 */
	private Object tag;

	public OverlayItem(GeoPoint point) {
		this.point = point;
	}

	/**
	 * Nothing shows a title or snippet, so they are not kept.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this(point);
	}

	/**
	 * Returns the stored point itself, not a copy, so changing it moves the item.
	 */
	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * null until setMarker is called.
	 */
	public Drawable getMarker() {
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
