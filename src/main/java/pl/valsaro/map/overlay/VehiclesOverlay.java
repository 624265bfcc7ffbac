/*
 * Turns vehicles into overlay items, then into groups for the current map level. Below the
 * threshold level, groups closer than 30 pixels merge. Groupings are cached per whole level, and
 * all levels at or above the threshold share one key. setVehicles must run before grouping, and it
 * clears the cache so stale groupings are dropped. A single vehicle whose EngineOn column is false
 * gets the engine-off icon.
 */
package pl.valsaro.map.overlay;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.model.Vehicle;
import pl.valsaro.utils.GroupIconFactory;
import pl.valsaro.utils.MathUtils;

public class VehiclesOverlay extends AbstractGroupedOverlay {

	private static final String TAG = VehiclesOverlay.class.getName();

	/**
	 * Pixel distance below which two groups merge.
	 */
	private static final double MIN_DISTANCE = 30;

	private List<OverlayItem> orginal;

	/**
	 * Maps a whole-level key to its grouping.
	 */
	private final Map<Integer, List<GroupedOverlayItem>> cache = new HashMap<Integer, List<GroupedOverlayItem>>();

	private final GroupIconFactory iconFactory;
	private final int groupLevelTreshold;

	public void setVehicles(List<Vehicle> vehicles) {
		this.orginal = new LinkedList<>();

		// Reads the float columns "Longitude" and "Latitude" of each vehicle.
		for (Vehicle vehicle : vehicles) {
			GeoPoint point = GeoPoint.fromLonLat(vehicle.getFloat("Longitude"), vehicle.getFloat("Latitude"));

			final OverlayItem overlayItem = new OverlayItem(point, "", "");
			overlayItem.setTag(vehicle);
			orginal.add(overlayItem);
		}

		cache.clear();
	}

	public VehiclesOverlay(GroupIconFactory iconFactory, int groupLevelTreshold) {
		this.iconFactory = iconFactory;
		this.groupLevelTreshold = groupLevelTreshold;
	}

	@Override
	protected Drawable getItemMarker(GroupedOverlayItem item, boolean isFocused) {
		if (item.getContainerSize() == 1) {
			OverlayItem first = item.first();
			if (first != null && first.getTag() instanceof Vehicle) {
				Vehicle v = (Vehicle) first.getTag();
				// Only when the column exists; a missing column keeps the default group icon.
				if (v.hasColumn("EngineOn") && !v.getBoolean("EngineOn")) {
					return iconFactory.getIconEngineOff(isFocused);
				}
			}
		}
		return super.getItemMarker(item, isFocused);
	}

	@Override
	public List<GroupedOverlayItem> getGroupedOverlayItemsForScale() {
		int key = (int) getContainer().getLevel();
		// With threshold 14, level 16.3 gives key 14 and level 12.8 gives key 12. Levels 13.2 and
		// 13.9 share key 13, so whichever is grouped first is reused.
		key = (key >= groupLevelTreshold) ? groupLevelTreshold : key;

		List<GroupedOverlayItem> list;
		if (cache.containsKey(key)) {
			list = cache.get(key);
		} else {
			List<GroupedOverlayItem> result = new LinkedList<GroupedOverlayItem>();
			for (OverlayItem item : orginal) {
				// Adding the first item to an empty group moves the group's point onto that item.
				final GroupedOverlayItem groupedItem = new GroupedOverlayItem(new GeoPoint(), iconFactory);
				groupedItem.addItem(item);
				result.add(groupedItem);
			}
			// Compares the fractional level, not the key.
			if (getContainer().getLevel() < groupLevelTreshold) {
				result = merge(result);
			}
			cache.put(key, result);
			list = result;
		}
		return list;
	}

	public GeoPoint moveFocusToVehicleAndGetGeoPoint(long vehicleId) {
		// Only at or above the threshold, where every group holds one vehicle. It matches on the
		// first vehicle's id and returns that group's point, or null if there is no match.
		if (!(getContainer().getLevel() < groupLevelTreshold)) {
			for (GroupedOverlayItem groupedOverlayItem : getGroupedOverlayItemsForScale()) {
				if (!groupedOverlayItem.getItems().isEmpty()) {
					Vehicle v = ((Vehicle) groupedOverlayItem.getItems().get(0).getTag());
					if (v.getId() == vehicleId) {
						setFocused(groupedOverlayItem);
						return groupedOverlayItem.getPoint();
					}
				}
			}
			return null;
		} else {
			Log.w(TAG, "scale should be at least 'CITY_ZOOM' to use this feature");
			return null;
		}
	}

	/**
	 * Merge items which are close enough
	 */
	private List<GroupedOverlayItem> merge(List<GroupedOverlayItem> items) {
		// A greedy pass: each group joins the first kept group within range, so the result depends
		// on order. Kept groups move to their mean as they grow. Points at x 0, 20 and 45 on one
		// row: 20 joins 0, moving the mean to about 10, and 45 is then about 35 away, so it starts
		// its own group.
		List<GroupedOverlayItem> merged = new LinkedList<GroupedOverlayItem>();
		for (GroupedOverlayItem item : items) {
			boolean shouldAdd = true;
			for (GroupedOverlayItem candidate : merged) {
				if (isCloseEnough(item, candidate)) {
					mergeItems(candidate, item);
					shouldAdd = false;
					break;
				}
			}
			if (shouldAdd) {
				merged.add(item);
			}
		}
		return merged;
	}

	private void mergeItems(GroupedOverlayItem candidate, GroupedOverlayItem item) {
		// Each addItem updates the candidate's mean point.
		for (OverlayItem overlayItem : item.getItems()) {
			candidate.addItem(overlayItem);
		}
	}

	private boolean isCloseEnough(GroupedOverlayItem item, GroupedOverlayItem candidate) {
		getContainer().getProjection().toPixels(item.getPoint(), itemPosition, getContainer().getLevel());
		// Copied out before the second toPixels call overwrites the shared point.
		final int itemX = itemPosition.x;
		final int itemY = itemPosition.y;

		getContainer().getProjection().toPixels(candidate.getPoint(), itemPosition, getContainer().getLevel());
		final int candidateX = itemPosition.x;
		final int candidateY = itemPosition.y;

		return MathUtils.distance(itemX, itemY, candidateX, candidateY) < MIN_DISTANCE;
	}
}
