package pl.valsaro.map;

import android.graphics.Point;

/**
 * Strategy used by {@link TiledMapView} to perform conversions between real 
 * GEO coordinates and screen pixel positions.
 */
public interface Projection {

	/**
	 * Despite their names, the first two arguments are pixel x and y.
	 */
	public GeoPoint fromPixels(int longitude, int latitude, float zoom);
	
	public Point toPixels(GeoPoint geoPoint, Point point, float zoom);
}
