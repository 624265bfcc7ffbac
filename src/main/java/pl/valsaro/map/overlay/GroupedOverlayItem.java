package pl.valsaro.map.overlay;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.utils.GroupIconFactory;
import pl.valsaro.utils.Validator;

public class GroupedOverlayItem extends OverlayItem {

	private final List<OverlayItem> items = new LinkedList<OverlayItem>();
	final GroupIconFactory iconFactory;

	public GroupedOverlayItem(GeoPoint point, GroupIconFactory iconFactory) {
		super(point);
		Validator.throwIllegalArgumentExceptionIfNull(point, "point");
		Validator.throwIllegalArgumentExceptionIfNull(iconFactory, "iconFactory");
		this.iconFactory = iconFactory;
	}

	/**
	 * Adds the item and moves the group point to the mean position of all its items.
	 * @param item
	 */
	public void addItem(OverlayItem item) {
		// Running mean: the old mean times the old count, plus the new value. Both are taken in long
		// to avoid int overflow of 1e6-scaled values. A group at 52,000,000 holding 2 items, given
		// 53,000,000, moves to 157,000,000 / 3 = 52,333,333. With no items, the point becomes the
		// item's own point.
		long sumLat = (long) getPoint().getLatitude1e6() * getContainerSize() + item.getPoint().getLatitude1e6();
		long sumLon = (long) getPoint().getLongitude1e6() * getContainerSize() + item.getPoint().getLongitude1e6();
		int newLat = (int) (sumLat / (getContainerSize() + 1));
		int newLon = (int) (sumLon / (getContainerSize() + 1));

		getPoint().setLatitude1e6(newLat);
		getPoint().setLongitude1e6(newLon);
		// Added after the point update, because the mean above needs the old count.
		items.add(item);
	}

	public Drawable getMarker(boolean isFocused) {
		return iconFactory.getIconForGroup(getContainerSize(), isFocused);
	}

	public int getContainerSize() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Hash and equality depend only on the contained items, not on the point.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GroupedOverlayItem other = (GroupedOverlayItem) obj;
		if (items == null) {
			if (other.items != null) {
				return false;
			}
		} else if (!items.equals(other.items)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "GroupedOverlayItem [items=" + items + "]";
	}
	
	/**
	 * Throws on an empty group.
	 */
	public OverlayItem first() {
		return items.get(0);
	}
	
	public List<OverlayItem> getItems() {
		return Collections.unmodifiableList(items);
	}

}
