/*
 * Draws a route as connected line segments between route nodes projected to pixels. At lower
 * levels it drops nodes whose distance factor is too high for the level, but always keeps the
 * first and last nodes. The nodes come from setItems, which requests a redraw through the
 * container.
 */
package pl.valsaro.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.model.RouteNode;

public class RouteOverlay extends AbstractOverlay {

	private final Point itemPosition = new Point();
	private List<RouteNode> routeNodes = new ArrayList<RouteNode>();
	private final Path path = new Path();
	private Paint pathPaint;

	public RouteOverlay() {
		pathPaint = new Paint();
		pathPaint.setColor(0xFFE20074);
		pathPaint.setStrokeWidth(6);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		initPath(pathPaint);
	}

	public RouteOverlay(Paint pathPaint) {
		// Uses the caller's Paint as given.
		initPath(pathPaint);
	}

	private void initPath(Paint pathPaint) {
		this.pathPaint = pathPaint;
	}

	/**
	 * A null list leaves an empty route. A non-null list is stored by reference, not copied.
	 */
	public void setItems(List<RouteNode> items) {
		routeNodes = new ArrayList<RouteNode>();
		if (items != null) {
			this.routeNodes = items;
		}
		populate();
	}

	protected void populate() {
		getContainer().notifyOverlayChanged(this);
	}

	protected static Drawable boundCenter(Drawable balloon) {
		return null;
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		return null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		path.reset();
		// Fractional levels round down, so 12.7 is compared as 12.
		int levelFloor = (int) Math.floor(getContainer().getLevel());
		final List<Float> flatList = new ArrayList<Float>();
		boolean firstPoint = true;
		float lastX = 0, lastY = 0;
		for (int i = 0; i < size(); i++) {
			final RouteNode item = routeNodes.get(i);
			getContainer().getProjection().toPixels(item.getLocation(), itemPosition, getContainer().getLevel());

			// The first node only starts the first segment.
			if (i == 0) {
				path.moveTo(itemPosition.x, itemPosition.y);
				flatList.add((float) itemPosition.x);
				flatList.add((float) itemPosition.y);
				
			} else if (levelFloor > item.getDistanceFactor() - 2 || i == size() -1) {
				path.lineTo(itemPosition.x, itemPosition.y);
				// drawLines takes four floats per segment. The first kept node completes the first
				// segment, and each later node repeats the previous end, so A, B, C become A,B,
				// B,C.
				if (!firstPoint) {
					flatList.add(lastX);
					flatList.add(lastY);	
				} else {
					firstPoint = false;
				}
				flatList.add((float) itemPosition.x);
				flatList.add((float) itemPosition.y);

				lastX = itemPosition.x;
				lastY = itemPosition.y;
			}
		}
		float[] flatArray = toFlatArray(flatList);
		canvas.drawLines(flatArray, pathPaint);
	}

	private static float[] toFlatArray(List<Float> list) {
		int size = list.size();
		final float[] flatArray = new float[size];
		for (int i = 0; i < size; i++) {
			flatArray[i] = list.get(i);
		}
		return flatArray;
	}

	public GeoPoint getCenter() {
		return null;
	}

	protected int getIndexToDraw(int drawingOrder) {
		return 0;
	}

	@Override
	public boolean onTouchEvent(float x, float y, int action) {
		return false;
	}

	public int size() {
		return routeNodes.size();
	}

}
