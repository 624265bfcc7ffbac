/*
 * Plain data holder for one alarm. Every field starts at 0 or null and is filled through the
 * setters, and nothing here checks or converts the values.
 */
package pl.valsaro.model;

import pl.valsaro.map.GeoPoint;

/**
 * An alarm (event) reported for a vehicle, as returned by GetAlarms.
 */
public class Alarm {

	/** The id of the vehicle the alarm belongs to. */
	private long id;
	private String vehicleName;
	/**
	 * Text describing the event, kept exactly as set.
	 */
	private String eventDescription;
	/**
	 * null until setLocation is called.
	 */
	private GeoPoint location;
	private long timestamp;
	/**
	 * Text address of the alarm place, null until set.
	 */
	private String address;

	public Alarm() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Null unless a name has been set.
	 */
	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public GeoPoint getLocation() {
		return location;
	}

	public void setLocation(GeoPoint location) {
		this.location = location;
	}

	/** The time of the alarm in ms since the epoch. */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
