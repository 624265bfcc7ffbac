/*
 * Converts between geographic coordinates and pixel positions with the spherical Mercator
 * formulas. The world at the view's maximum level is taken to be 256 << maxLevel pixels on each
 * side, and every result is divided by the view's scale for the requested level (or multiplied by
 * it when converting back). toPixels and fromPixels use mirrored formulas, so a point converted
 * one way and then back returns close to where it started; rounding to int pixels loses the
 * fraction.
 */
package pl.valsaro.map;

import android.graphics.Point;

public class MercatorProjection implements Projection {
	
	private final TiledMapView mapView;
	
	public MercatorProjection(TiledMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public GeoPoint fromPixels(int x, int y, float level) {
		double scale = mapView.getScaleFromLevel(level);
		double longitude = this.pixelXToLongitude(x, scale, 256 << mapView.getMaxLevel());
		double latitude = this.pixelYToLatitude(y, scale, 256 << mapView.getMaxLevel());
		return GeoPoint.fromLonLat((float) longitude, (float) latitude);
	}
	
	@Override
	public Point toPixels(GeoPoint in, Point out, float level) {
		if (out == null) {
			out = new Point();
		}
		
		double scale = mapView.getScaleFromLevel(level);
		// The cast to int truncates toward zero, so sub-pixel positions are dropped.
		out.x = (int) longitudeToPixelX(in.getLongitude(), scale, 256 << mapView.getMaxLevel());
		out.y = (int) latitudeToPixelY(in.getLatitude(), scale, 256 << mapView.getMaxLevel());

		return out;
	}
	
	private double longitudeToPixelX(double longitude, double scale, int maxWorldX) {
		return maxWorldX * (longitude + 180) / 360 / scale;
	}

	private double latitudeToPixelY(double latitude, double scale, int maxWorldY) {
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// At latitude 0 the sine is 0 and the log is 0, giving maxWorldY * 0.5 / scale, which is
		// the vertical middle of the world.
		return maxWorldY * (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) / scale;
	}

	private double pixelXToLongitude(int pixelX, double scale, int maxWorldX) {
		return (360f * scale * pixelX / maxWorldX) - 180;
	}

	private double pixelYToLatitude(int pixelY, double scale, int maxWorldY) {
		// Inverse of latitudeToPixelY: a pixelY of maxWorldY / (2 * scale) makes the sinh argument
		// 0, which gives latitude 0.
		return 180 * Math.atan(Math.sinh(Math.PI * (1 - 2 * scale * pixelY / maxWorldY))) / Math.PI;
	}

}
