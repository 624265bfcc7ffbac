/*
 * Serializable value for one trip: two points, their addresses, start and end times and a length,
 * all set through setters with no checks between them.
 */
package pl.valsaro.model;

import java.io.Serializable;

import pl.valsaro.map.GeoPoint;

/**
 * A single trip of a vehicle (or a stop, when start and end are the same place). Serializable
 * because lists of trips travel in Intent extras; GeoPoint is Serializable too.
 */
public class Trip implements Serializable {

	/**
	 * Kept fixed so serialized trips still read back after the class is rebuilt, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -5386426184321935937L;

	/** Never null: a new trip starts and ends at (0, 0) until it is filled in. */
	private GeoPoint start = new GeoPoint();
	private GeoPoint end = new GeoPoint();
	private String startAdress;
	private String endAdress;
	private long startTime;
	/**
	 * With both times set, endTime minus startTime is the duration in ms, for example 3 600 000
	 * for one hour.
	 */
	private long endTime;
	/**
	 * Length in kilometres as set through setLenghtKm; 0 for a new trip.
	 */
	private float lengthKm;

	public Trip() {}

	public GeoPoint getStart() {
		return start;
	}

	public void setStart(GeoPoint start) {
		this.start = start;
	}

	public GeoPoint getEnd() {
		return end;
	}

	public void setEnd(GeoPoint end) {
		this.end = end;
	}

	public String getStartAdress() {
		return startAdress;
	}

	public void setStartAdress(String startAdress) {
		this.startAdress = startAdress;
	}

	public String getEndAdress() {
		return endAdress;
	}

	public void setEndAdress(String endAdress) {
		this.endAdress = endAdress;
	}

	/** Start time in ms since the epoch. */
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/** End time in ms since the epoch. */
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public float getLengthKm() {
		return lengthKm;
	}

	public void setLenghtKm(float lengthKm) {
		this.lengthKm = lengthKm;
	}
}
