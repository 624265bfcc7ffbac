package pl.valsaro.map;

import android.graphics.Point;

/**
 * Strategy used by {@link TiledMapView} to perform conversions between real 
 * GEO coordinates and screen pixel positions.
 */
public interface Projection {

	public GeoPoint fromPixels(int x, int y, float zoom);
	
	public Point toPixels(GeoPoint geoPoint, Point point, float zoom);
}
