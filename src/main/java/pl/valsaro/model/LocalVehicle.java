/*
 * Mutable bean for one entry of the vehicle list. Its fields are independent, are filled through
 * the setters, and no method checks or combines them.
 */
package pl.valsaro.model;

/**
 * A vehicle as kept in the selector's list and stored in the preferences (by flexjson, hence
 * the full set of getters and setters).
 */
public class LocalVehicle {

	/**
	 * 0 for a new object until setId is called.
	 */
	private long id;
	private String name;
	private String subName;
	private String iconUrl;
	private String type;
	/**
	 * Whether the vehicle is chosen in the list; false for a new object until setSelected(true).
	 */
	private boolean selected;

	public LocalVehicle() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The path of groups above the vehicle, for example "/A/B".
	 */
	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
