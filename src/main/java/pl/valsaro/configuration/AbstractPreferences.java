/*
 * Declares the per-user settings store: login credentials, default map type, chosen columns, a
 * category-to-vehicles map and observed object ids. Callers obtain an instance only through
 * Factory.get, which checks its arguments and then builds the concrete implementation.
 */
package pl.valsaro.configuration;

import android.content.Context;

import java.util.List;
import java.util.Map;

import pl.valsaro.map.MapType;
import pl.valsaro.model.Category;
import pl.valsaro.model.CategoryItem;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.utils.Validator;

public abstract class AbstractPreferences {
	/**
	 * In the shown implementation, this is true whenever a password hash is stored; the hash
	 * itself is not checked.
	 */
	public abstract boolean hasValidCredentials();
	public abstract void setPasswordHash(String passwordHash);
	public abstract void setUsername(String username);
	public abstract String getUsername();
	public abstract String getPasswordHash();
	public abstract void clearCredentails();
	public abstract MapType getDefaultMapType();
	public abstract void setDefaultMapType(MapType newMapType);
	public abstract void setSelectedColumns(List<CategoryItem> selectedColumnList);
	public abstract List<CategoryItem> getSelectedColumns();
	public abstract void setObjectsMap(Map<Category, List<LocalVehicle>> objectMap);
	public abstract Map<Category, List<LocalVehicle>> getObjectMap();
	/**
	 * With add set to true the id is stored once; with add set to false it is removed.
	 */
	public abstract void changeObservedObjectId(long id, boolean add);
	public abstract List<Long> getObservedObjectIds();
	
	public static final class Factory {
		private Factory() {}
		
		/**
		 * Zwraca implementację interfejsu AbstractPreferences na podstawie danych kontekstu i nazwy użytkownika powiązanego z preferencjami.
		 */
		public static synchronized AbstractPreferences get(Context context, String userId) {
			Validator.throwIllegalArgumentExceptionIfNull(context, "context");
			Validator.throwIllegalArgumentExceptionIfNullOrEmpty(userId, "userId");
			
			// Each call builds a new instance; instances for the same userId share data because
			// they read the same named preferences file.
			return Factory.build(context, userId);
		}
		
		private static AbstractPreferences build(Context context, String userId) {
			return new PreferencesImpl(context, userId);
		}
	}
}
