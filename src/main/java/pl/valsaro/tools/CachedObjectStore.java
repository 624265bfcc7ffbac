/*
 * Keeps the category-to-vehicles map in memory through setMap and getMap, and save writes it to
 * the preferences. The id-to-icon map, single-vehicle lookup and observed-id set are all read from
 * this same store, while checkObservedFromPreferences reads the stored preferences directly.
 */
package pl.valsaro.tools;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;

/**
 * The user's category-to-vehicles map, kept in memory and saved to the preferences, with
 * lookups derived from it.
 */
public interface CachedObjectStore {

	Map<Category, List<LocalVehicle>> getMap();

	void setMap(Map<Category, List<LocalVehicle>> map);

	/**
	 * Writes the map to the preferences.
	 */
	void save();

	/**
	 * Vehicle id to its icon URL.
	 */
	Map<Long, String> getIdIconMapping();

	LocalVehicle getFlatItemById(long id);

	/**
	 * Ids of the vehicles the user observes.
	 */
	Set<Long> getObservedObjectId();

	/**
	 * True if the preferences hold at least one observed id.
	 */
	boolean checkObservedFromPreferences();
}
