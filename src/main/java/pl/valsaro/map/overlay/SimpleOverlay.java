/*
 * Draws one drawable with its bottom centre on a stored geographic location, and draws nothing
 * while the location is null. Several setters build that location from other forms.
 */
package pl.valsaro.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import pl.valsaro.map.GeoPoint;

public class SimpleOverlay extends AbstractOverlay {

	private final Drawable drawable;
	private final Point itemPosition = new Point();
	private GeoPoint location;

	public SimpleOverlay(Drawable drawable) {
		this.drawable = drawable;

		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	public GeoPoint getMeLocation() {
		return location;
	}

	public void setLocation(GeoPoint location) {
		this.location = location;
	}

	public void setLocation(Location location) {
		this.location = GeoPoint.fromLocation(location);
	}

	public void setLocation(final double longitude, final double latitude) {
		// Both values are cast to float before conversion; longitude comes first.
		this.location = GeoPoint.fromLonLat((float) longitude, (float) latitude);
	}

	public void setLocation1e6(final int longitude1e6, final int latitude1e6) {
		this.location = new GeoPoint(longitude1e6, latitude1e6);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (location != null) {
			getContainer().getProjection().toPixels(location, itemPosition, getContainer().getLevel());
			onDrawAt(canvas, drawable, itemPosition.x, itemPosition.y);
		}
	}

	public void onDrawAt(Canvas canvas, Drawable drawable, int x, int y) {
		final int saveCount = canvas.save();
		// A 20x30 drawable at (100,200) translates to (90,170), so it spans x 90..110 and ends at
		// y 200.
		final int dx = x - drawable.getIntrinsicWidth() / 2;
		final int dy = y - drawable.getIntrinsicHeight(); // bottom center
		canvas.translate(dx, dy);
		drawable.draw(canvas);
		// Restoring to the saved count keeps the translate from affecting later drawing.
		canvas.restoreToCount(saveCount);
	}

	@Override
	public boolean onTouchEvent(float x, float y, int action) {
		return false;
	}
}
