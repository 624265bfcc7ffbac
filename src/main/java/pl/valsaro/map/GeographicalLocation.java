/*
 * Gives the implementer's position on the map as a GeoPoint.
 */
package pl.valsaro.map;

/**
 * Anything that has a place on the map.
 */
public interface GeographicalLocation {

	public GeoPoint getGeoPoint();
}
