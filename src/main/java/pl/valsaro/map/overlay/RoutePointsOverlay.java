/*
 * Shows markers for a chain of trips. N trips give N+1 points: each trip's start plus the last
 * trip's end. A single trip with equal start and end addresses gives one point. The first point
 * uses the start drawable, the last uses the end drawable, and the points between use the stop
 * marker or the focused drawable. Only the first marker, and the last when not driving, get the
 * base offset; the rest stay centred.
 */
package pl.valsaro.map.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.model.Trip;

/**
 * RoutePointsOverlay is used to display start, end and stop points
 */
public class RoutePointsOverlay extends AbstractItemizedOverlay<OverlayItem> {

	private final List<Trip> trips = new ArrayList<Trip>();
	private final Drawable startDrawable;
	private final Drawable endDrawable;
	private final Drawable stopDrawable;
	private final boolean isDriving;

	/**
	 * Every drawable must be non-null, since each has its bounds set here.
	 */
	public RoutePointsOverlay(Drawable startDrawable, Drawable endDrawable, Drawable stopDrawable, Drawable focusedDrawable, boolean isDriving) {
		super(focusedDrawable);

		startDrawable.setBounds(0, 0, startDrawable.getIntrinsicWidth(), startDrawable.getIntrinsicHeight());
		this.startDrawable = startDrawable;

		endDrawable.setBounds(0, 0, endDrawable.getIntrinsicWidth(), endDrawable.getIntrinsicHeight());
		this.endDrawable = endDrawable;

		stopDrawable.setBounds(0, 0, stopDrawable.getIntrinsicWidth(), stopDrawable.getIntrinsicHeight());
		this.stopDrawable = stopDrawable;
		this.isDriving = isDriving;
	}

	/**
	 * A null list is ignored and the current trips are kept. Otherwise the trips are copied into
	 * the overlay's own list.
	 */
	public void setTrips(List<Trip> trips) {
		if (trips != null) {
			this.trips.clear();
			this.trips.addAll(trips);
			getContainer().notifyOverlayChanged(this);
		}
	}

	@Override
	protected Drawable getItemDrawable(int index, boolean focused) {
		// Start and end drawables win even when focused. A lone point falls through to the stop or
		// focused marker.
		if (size() > 1) {
			if (index == 0) {
				return startDrawable;
			} else if (index == size() - 1) {
				return endDrawable;
			}
		}
		return super.getItemDrawable(index, focused);
	}

	@Override
	protected void applyOrigin(int index, Drawable drawable, Point itemPosition) {
		// With one point, or for middle points, no offset is applied, so the marker is centred on
		// the point.
		if (size() > 1 && (index == 0 || !isDriving && index == size() - 1)) {
			super.applyOrigin(index, drawable, itemPosition);
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		final GeoPoint geoPoint;
		// With 3 trips, indices 0..2 map to each trip's start and index 3 to the end of trip 2.
		if (i == trips.size()) {
			final Trip trip = trips.get(i - 1);
			geoPoint = trip.getEnd();
		} else {
			final Trip trip = trips.get(i);
			geoPoint = trip.getStart();
		}
		final OverlayItem overlayItem = new OverlayItem(geoPoint);
		overlayItem.setMarker(stopDrawable);
		return overlayItem;
	}

	@Override
	public int size() {
		if (trips.isEmpty()) {
			return 0;
		} else if (trips.size() == 1) {
			Trip t = trips.get(0);
			if (t.getStartAdress().equals(t.getEndAdress())) {
				return 1;
			}
		}
		return trips.size() + 1;
	}

}
