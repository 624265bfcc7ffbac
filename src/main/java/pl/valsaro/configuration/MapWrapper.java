/*
 * A plain bean holding one category and its vehicle list. It has a no-argument constructor and
 * setters so a serializer can fill it.
 */
package pl.valsaro.configuration;

import java.util.List;

import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;

/**
 * One entry of the category-to-vehicles map, in a form flexjson can store (map keys that are
 * objects cannot be stored directly).
 */
public class MapWrapper {

	private Category category;
	private List<LocalVehicle> items;

	/**
	 * Lets the serializer create an empty instance before calling the setters.
	 */
	public MapWrapper() {}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public List<LocalVehicle> getItems() {
		return items;
	}

	public void setItems(List<LocalVehicle> items) {
		this.items = items;
	}
}
