/*
 * Represents one point of a computed route as an immutable GeoPoint plus an integer distance
 * factor. The point is exposed both through getLocation and through the GeographicalLocation
 * interface.
 */
package pl.valsaro.model;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.GeographicalLocation;

/**
 * Klasa opisuje pojedynczy punkt wyznaczonej trasy
 *
 */
public class RouteNode implements GeographicalLocation{
	private final GeoPoint location;
	private final int distanceFactor;

	public RouteNode(float longitude, float latitude, int distanceFactor) {
		super();
		// Arguments go to fromLonLat in longitude, latitude order, the same order as the
		// constructor's parameters.
		this.location = GeoPoint.fromLonLat(longitude, latitude);
		this.distanceFactor = distanceFactor;
	}
	@Override
	public String toString() {
		return "RouteNode [location=" + location + ", df=" + distanceFactor
				+ "]";
	}
	public GeoPoint getLocation() {
		return location;
	}
	public int getDistanceFactor() {
		return distanceFactor;
	}
	@Override
	public GeoPoint getGeoPoint() {
		return location;
	}
}
