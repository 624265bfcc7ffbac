/*
 * Mutable bean for one entry of the object list. It implements Identable through getId, so code
 * working with Identable can read its id, and parentId holds the id of the entry above it.
 */
package pl.valsaro.model;

import pl.valsaro.utils.tree.Identable;

/**
 * A vehicle or a group as returned by GetObjectList. Group ids are above 1 000 000 000, and a
 * vehicle's parent id is its group.
 */
public class MonitoredObject implements Identable {

	private long id;
	/**
	 * 0 for a new object until setParentId is called.
	 */
	private long parentId;
	private String name;
	private String type;
	private String iconUrl;

	public MonitoredObject() {}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * "vehicle" for a vehicle.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
