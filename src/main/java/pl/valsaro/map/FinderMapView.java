/*
 * Tiled map view that draws map tiles for a chosen MapType and routes drawing and touches to a
 * list of overlays. Every constructor chains to the three-argument form, which installs a
 * FinderTileRenderer and a Mercator projection. Changing the map type resets the renderer and
 * recomputes the visible tiles. Overlays are drawn and offered touches in the order they were
 * added.
 */
package pl.valsaro.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import pl.valsaro.map.overlay.AbstractOverlay;
import pl.valsaro.map.overlay.OverlayContainer;

public class FinderMapView extends TiledMapView implements OverlayContainer{

	private final FinderTileRenderer renderer;
	private final List<AbstractOverlay> overlays = new ArrayList<AbstractOverlay>();
	private MapType mapType;
	
	public FinderMapView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		renderer=new FinderTileRenderer(context);
		setTileRenderer(renderer);
		final Projection projection=new MercatorProjection(this);
		setProjection(projection);
	}

	public FinderMapView(final Context context) {
		this(context,null);
	}

	public FinderMapView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setMapType(final MapType mapType){
		// Same-type calls return early, so repeated calls (as in onResume) do not clear the
		// renderer's tiles.
		if(this.mapType!=mapType){
			this.mapType = mapType;
			this.setType(mapType.ordinal());
			renderer.setType(mapType);
			// The renderer was just cleared, so the tiles around the current scroll position are
			// recomputed before redrawing.
			recomputeVisibleTiles(getScrollX(), getScrollY());
			postInvalidate();
		}
	}
	
	public MapType getMapType(){
		return mapType;
	}

	public void addOverlay(final AbstractOverlay overlay) {
		overlay.setContainer(this);
		overlays.add(overlay);
	}

	public boolean removeOverlay(final AbstractOverlay overlay) {
		// The container is cleared even if the overlay was not in the list; the return value tells
		// whether it was.
		overlay.setContainer(null);
		return overlays.remove(overlay);
	}

	public void notifyOverlayChanged(final AbstractOverlay overlay) {
		// The argument is ignored: the whole view is redrawn via postInvalidate, which may be
		// called from any thread.
		postInvalidate();
	}

	@Override
	protected boolean onTouchOnMapEvent(final MotionEvent event) {
		for (final AbstractOverlay overlay : overlays) {
			final MotionEvent mapEvent = MotionEvent.obtain(event);
			// Converts screen coordinates to map coordinates whose scroll position sits at the
			// view centre: scrollX 1000, width 480, touch x 240 gives 1000 - 240 + 240 = 1000.
			final float x = this.getScrollX() - this.getWidth()/2 + event.getX();
			final float y = this.getScrollY() - this.getHeight()/2 + event.getY();
			mapEvent.setLocation(x,y);
			// Each overlay is tried with the translated event first and then with raw coordinates;
			// the first overlay to consume stops the loop.
			final boolean consumed = overlay.onTouchEvent(mapEvent)||overlay.onTouchEvent(x, y, event.getAction());
			mapEvent.recycle();
			if (consumed) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDrawOnMap(final Canvas canvas) {
		// Insertion order means later overlays paint over earlier ones.
		for (final AbstractOverlay overlay : overlays) {
			overlay.onDraw(canvas);
		}
	}
}
