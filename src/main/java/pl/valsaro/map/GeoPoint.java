/*
 * Immutable-looking but mutable geographic point held as longitude and latitude in integer
 * millionths of a degree. Factory methods convert from floating-point degrees or an Android
 * Location, and the getters convert back by dividing by 1E6. Equality and hashing compare only the
 * two integer fields.
 */
package pl.valsaro.map;

import android.location.Location;

import java.io.Serializable;

public class GeoPoint implements GeographicalLocation, Serializable
{
	private static final long serialVersionUID = 2416113864575303122L;

	/** Creates GeoPoint from longitutde and latitude represented by float values. **/
	public final static GeoPoint fromLonLat(float longitude, float latitude)
	{
		// Scaling truncates toward zero, and the float argument keeps only about seven significant
		// digits, so the sixth decimal can be off. For example, 21.5f becomes 21500000.
		return new GeoPoint((int) (longitude * 1E6), (int) (latitude * 1E6));
	}

	public final static GeoPoint fromLocation(Location location)
	{
		// The doubles are narrowed to float before scaling, which limits the precision of the
		// result.
		return fromLonLat((float) location.getLongitude(), (float) location.getLatitude());
	}

	private int longitude1e6;
	private int latitude1e6;

	public GeoPoint()
	{
		this.longitude1e6 = 0;
		this.latitude1e6 = 0;
	}

	/** Creates {@link GeoPoint} from longitutde and latitude represented by integers scaled by 1E6. **/
	public GeoPoint(final int longitude1e6, final int latitude1e6)
	{
		this.longitude1e6 = longitude1e6;
		this.latitude1e6 = latitude1e6;
	}

	public void setLongitude1e6(final int longitude1e6)
	{
		this.longitude1e6 = longitude1e6;
	}

	public void setLatitude1e6(final int latitude1e6)
	{
		this.latitude1e6 = latitude1e6;
	}

	public int getLongitude1e6()
	{
		return longitude1e6;
	}

	public int getLatitude1e6()
	{
		return latitude1e6;
	}

	public double getLongitude()
	{
		// For example, 21500000 becomes 21.5.
		return longitude1e6 / 1E6;
	}

	public double getLatitude()
	{
		return latitude1e6 / 1E6;
	}

	@Override
	public int hashCode()
	{
		// For example, latitude 1 and longitude 2 give 31 * 32 + 2 = 994. Overflow wraps silently.
		// Because the setters change these fields, a point mutated after insertion into a
		// hash-based collection will no longer be found there.
		int result = 31 + latitude1e6;
		result = 31 * result + longitude1e6;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result;
		if (this == obj)
			result = true;
		else if (obj == null)
			result = false;
		else if (getClass() != obj.getClass())
			result = false;
		else
		{
			GeoPoint other = (GeoPoint) obj;
			if (latitude1e6 != other.latitude1e6)
				result = false;
			else if (longitude1e6 != other.longitude1e6)
				result = false;
			else
				result = true;
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "GeoPoint [longitude1e6=" + longitude1e6 + ", latitude1e6=" + latitude1e6 + "]";
	}

	public String toShortString()
	{
		return "GeoPoint [x=" + longitude1e6 + ", y=" + latitude1e6 + "]";
	}

	public GeoPoint getGeoPoint()
	{
		// Returns this same instance, not a copy.
		return this;
	}
}
