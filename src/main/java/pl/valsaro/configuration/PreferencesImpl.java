/*
 * Persists one user's settings in an Android SharedPreferences file whose name ends with the user
 * id. Every accessor reopens that file by name, so separate instances for the same user read and
 * write the same data, and every writer commits before returning. Plain strings hold the
 * credentials and an int code holds the map type. Flexjson text holds the column list and the
 * category map, which is flattened to a list of MapWrapper entries, and a comma-separated string
 * holds the observed ids.
 */
package pl.valsaro.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.valsaro.map.MapType;
import pl.valsaro.model.Category;
import pl.valsaro.model.CategoryItem;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.utils.Validator;

class PreferencesImpl extends AbstractPreferences {
	private final Context context;
	private final String preferencesName;
	
	/**
	 * Key names inside the per-user file; renaming one leaves values saved under the old name
	 * unread.
	 */
	private static final class KEYS {
		public static final String PASSWORD_HASH = "passwordhash";
		public static final String USERNAME = "username";
		public static final String DEFAULT_MAP_TYPE = "DEFAULT_MAP_TYPE";
		public static final String SELECTED_COLUMNS = "selectedColumns";
		public static final String OBJECT_MAP = "objectMap";
		public static final String OBSERVED_IDS = "observedIds";
	}
	
	public PreferencesImpl(Context context, String userId) {
		Validator.throwIllegalArgumentExceptionIfNullOrEmpty(userId, "userId");
		Validator.throwIllegalArgumentExceptionIfNull(context, "context");
		
		this.context = context;
		
		// For example, userId 42 gives pl.finder.preferences.42, so each user's settings live in a
		// separate file.
		preferencesName = "pl.finder.preferences." + userId;
	}
	
	private void putString(String key, String value) {
		SharedPreferences prefs = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so a read that follows sees the new value.
		editor.commit();																		
	}
	
	private String getString(String key) {
		// Returns null when the key was never written or has been cleared.
		return this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE).getString(key, null);
	}
	
	@Override
	public boolean hasValidCredentials() {
		// Only the presence of a hash counts; clearCredentails makes this false while the username
		// stays stored.
		return this.getPasswordHash() != null;
	}
	
	@Override
	public void setPasswordHash(String passwordHash) {
		this.putString(KEYS.PASSWORD_HASH, passwordHash);
	}
	
	@Override
	public void setUsername(String username) { 
		this.putString(KEYS.USERNAME, username);
	}
	
	@Override
	public String getUsername() {
		return this.getString(KEYS.USERNAME);
	}
	
	@Override
	public String getPasswordHash() {
		return this.getString(KEYS.PASSWORD_HASH);
	}

	@Override
	public MapType getDefaultMapType() {
		// -1 marks a value that was never written and falls through to the default branch, so a
		// new user gets SCHEMATIC.
		int typeId = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE).getInt(KEYS.DEFAULT_MAP_TYPE, -1);
		MapType parsedMapType;
		switch(typeId) {
			case 0:
				parsedMapType = MapType.SCHEMATIC;
				break;
				
			case 1:
				parsedMapType = MapType.SATTELITE;
				break;
			
			case 2:
				parsedMapType = MapType.HYBRID;
				break;
				
			default:
				parsedMapType = MapType.SCHEMATIC;
				break;
		}	
		
		return parsedMapType; 
	}

	@Override
	public void setDefaultMapType(MapType newMapType) {
		SharedPreferences prefs = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// These codes must match the switch in getDefaultMapType; any other value, including null,
		// is stored as 0 and reads back as SCHEMATIC.
		if(newMapType == MapType.SCHEMATIC) {
			editor.putInt(KEYS.DEFAULT_MAP_TYPE, 0);
		}
		else if(newMapType == MapType.SATTELITE) {
			editor.putInt(KEYS.DEFAULT_MAP_TYPE, 1);
		}
		else if(newMapType == MapType.HYBRID) {
			editor.putInt(KEYS.DEFAULT_MAP_TYPE, 2);
		}
		else {
			editor.putInt(KEYS.DEFAULT_MAP_TYPE, 0);
		}
		
		editor.commit();
	}

	@Override
	public void clearCredentails() {
		// A null value makes the editor remove the key, so getPasswordHash returns null
		// afterwards.
		this.setPasswordHash(null);
	}

	@Override
	public List<CategoryItem> getSelectedColumns() {
		List<CategoryItem> result = null;
		String serializedList = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE).getString(KEYS.SELECTED_COLUMNS, null);
		
		if(serializedList != null) {
			// use(null, LinkedList.class) makes the root JSON array deserialize into a LinkedList;
			// when nothing is stored the method returns null rather than an empty list.
			result = new JSONDeserializer<List<CategoryItem>>().use(null, LinkedList.class).deserialize(serializedList);
		}
		
		return result;
	}

	@Override
	public void setSelectedColumns(List<CategoryItem> selectedColumnList) {
		SharedPreferences prefs = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if(selectedColumnList == null) {
			editor.putString(KEYS.SELECTED_COLUMNS, null);
		}
		else {
			// include("*") makes flexjson serialize nested collections as well, which it skips by
			// default.
			String serializedCategories = new JSONSerializer().include("*").serialize(selectedColumnList);
			editor.putString(KEYS.SELECTED_COLUMNS, serializedCategories);
		}
		
		editor.commit();
	}
	
	@Override
	public void setObjectsMap(Map<Category, List<LocalVehicle>> objectMap) {
		SharedPreferences prefs = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if(objectMap == null ) {
			editor.putString(KEYS.OBJECT_MAP, null);
		}
		else {
			// The map is stored as a list of wrappers; the extra children include makes nested
			// child collections inside the entries serialize too.
			String serializedObjectMap = new JSONSerializer().include("*.children").include("*").serialize(wrap(objectMap));
			editor.putString(KEYS.OBJECT_MAP, serializedObjectMap);
		}
		
		editor.commit();
	}
	
	private List<MapWrapper> wrap(Map<Category, List<LocalVehicle>> map) {
		List<MapWrapper> result = new LinkedList<MapWrapper>();
		
		for(Map.Entry<Category, List<LocalVehicle>> entry : map.entrySet()) {
			MapWrapper wrapper = new MapWrapper();
			wrapper.setCategory(entry.getKey());
			wrapper.setItems(entry.getValue());
			result.add(wrapper);
		}
		
		return result;
	}
	
	private Map<Category, List<LocalVehicle>> unwrap(List<MapWrapper> list) {
		// Entries come back ordered by Category's natural ordering, whatever the stored order, and
		// a category listed twice keeps its last items.
		Map<Category, List<LocalVehicle>> result = new TreeMap<Category, List<LocalVehicle>>();
		
		for(MapWrapper wrapped : list) {
			result.put(wrapped.getCategory(), wrapped.getItems());
		}
		
		return result;
	}
	
	@Override
	public Map<Category, List<LocalVehicle>> getObjectMap() {
		Map<Category, List<LocalVehicle>> result = null;
		String serializedMap = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE).getString(KEYS.OBJECT_MAP, null);
		
		if(serializedMap != null) {
			List<MapWrapper> wrapper = new JSONDeserializer<List<MapWrapper>>().use(null, LinkedList.class).deserialize(serializedMap);
			result = unwrap(wrapper);
		}
		
		return result;
	}

	@Override
	public void changeObservedObjectId(long id, boolean add) {
		SharedPreferences preferences = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
		String serializedIds = preferences.getString(KEYS.OBSERVED_IDS, null);
		// Read, change, write: the whole list is rewritten on every call, and a missing key yields
		// an empty list to start from.
		List<Long> ids = textIdsToList(serializedIds);
		
		if(add) {
			// The contains check keeps ids unique; for example, with 3,7 stored, adding 7 changes
			// nothing and adding 9 stores 3,7,9 with a trailing comma.
			if(!ids.contains(id)) {
				ids.add(id);
			}
		}
		else {
			// Boxing first selects removal by value rather than by index; an id that is not
			// present leaves the list as it was.
			ids.remove(Long.valueOf(id));
		}
		
		String textIds = idListToString(ids);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEYS.OBSERVED_IDS, textIds);
		editor.commit();
	}
	
	@Override
	public List<Long> getObservedObjectIds() {
		String serializedIds = this.context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE).getString(KEYS.OBSERVED_IDS, null);
		return textIdsToList(serializedIds);
	}
	
	private List<Long> textIdsToList(String textIds) {
		List<Long> ids = new ArrayList<Long>();
		
		if(textIds != null) {
			// split drops trailing empty strings, so the trailing comma written by idListToString
			// yields no extra token.
			for(String textId : textIds.split(",")) {
				try {
					long id = Long.parseLong(textId);
					ids.add(id);
				}
				catch(NumberFormatException e) {
					// malformed ids are skipped
				}
			}
		}
		
		return ids;
	}
	
	private String idListToString(List<Long> list) {
		StringBuilder sb = new StringBuilder();
		
		for(long id : list) {
			// Each id is followed by a comma, so three ids give text such as 3,7,9, and
			// textIdsToList reads that back.
			sb.append(id).append(",");
		}
		
		return sb.toString();
	}
}
