/*
 * Supplies the JSON column keys for vehicle data and a fixed, ordered catalogue of CategoryItem
 * entries built from them. A static initializer fills one LinkedHashMap keyed by column name, and
 * every public method of Vehicle only reads that map: three filters return lists in insertion
 * order, and isHidden looks up a single entry. The map is filled once, when Vehicle is first used,
 * and the shown code never changes it afterwards, so the order of the put calls fixes the order
 * every caller sees.
 */
package pl.valsaro.net.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.valsaro.model.CategoryItem;

/**
 * Column names and constants.
 */
public final class Columns {
	public static final class Vehicle {
		public static final String SYMBOL = "Symbol";
		public static final String OBJECT_ID = "ObjectId";
		public static final String NAME = "Name";
		public static final String REGISTRATION_PLATE = "RegistrationPlate";
		public static final String DEVICE_TIME = "DeviceTime";
		public static final String GPS_TIME = "GPSTime";
		public static final String SAVE_TIME = "SaveTime";
		public static final String CITY = "City";
		public static final String STREET = "Street";
		public static final String COUNTRY = "Country";
		public static final String STATUS = "StatusDescription";
		public static final String MAIN_DESCRIPTION = "Description";
		
		public static final String DRIVER_ID = "DriverId";
		public static final String DRIVER_NAME = "DriverName";
		public static final String DRIVER_PHONE = "DriverPhone";
		
		public static final String CLIENT_CODE = "ClientCode";
		public static final String USER_LOCATION = "UserLocation";
		
		public static final String LATITUDE = "Latitude";
		public static final String LONGITUDE = "Longitude";
		
		public static final String ENGINE_ON = "EngineOn";
		
		public static final String DIRECTION = "Direction";
		public static final String SPEED = "Speed";
		
		public static final String TACHOMETER = "Tachometer";
		
		/**Current fuel level in percentage*/
		public static final String FUEL = "Fuel";
		/**Current fuel level in liters (absolute value, not percentage)*/
		public static final String FUEL_IN_LITERS = "FuelInLiters";
		
		public static final String ODOMETER = "Odometer";
		
		public static final String TEMPERATURE_1 = "Temperature1";
		public static final String TEMPERATURE_2= "Temperature2";
		
		public static final String INPUT = "Input";
		public static final String INPUT_TYPE = "Input";
		public static final String PILL_CODE = "PillCode";
		
		public static final String INPUT_1_ID = "Input1Id";
		public static final String INPUT_1 = "Input1";
		public static final String INPUT_1_DESCRIPTION = "Input1Description";
		
		public static final String INPUT_2_ID = "Input2Id";
		public static final String INPUT_2 = "Input2";
		public static final String INPUT_2_DESCRIPTION = "Input2Description";
		
		public static final String INPUT_3_ID = "Input3Id";
		public static final String INPUT_3 = "Input3";
		public static final String INPUT_3_DESCRIPTION = "Input3Description";
		
		public static final String INPUT_4_ID = "Input4Id";
		public static final String INPUT_4 = "Input4";
		public static final String INPUT_4_DESCRIPTION = "Input4Description";
		
		public static final String INPUT_5_ID = "Input5Id";
		public static final String INPUT_5 = "Input5";
		public static final String INPUT_5_DESCRIPTION = "Input5Description";
		
		/**
		 * Keyed by column name and valued by the item describing it. A LinkedHashMap keeps
		 * insertion order, which every getter below relies on. Putting a name that is already
		 * present would replace its item but keep its first position.
		 */
		private static final Map<String, CategoryItem> DEFAULT;
		static {
			// The order here is the order callers get: entries added with addSimpleDefault and the
			// fuel entry come first, then those added with addHiddenDefault.
			DEFAULT = new LinkedHashMap<String, CategoryItem>();
			addSimpleDefault(Vehicle.NAME); //name
			addSimpleDefault(Vehicle.CITY);
			addSimpleDefault(Vehicle.STREET);
			addSimpleDefault(Vehicle.COUNTRY);
			addSimpleDefault(Vehicle.USER_LOCATION);
			
			addSimpleDefault(Vehicle.ENGINE_ON);
			addSimpleDefault(Vehicle.SPEED);
			addSimpleDefault(Vehicle.STATUS);
			// Fuel is built by hand because it draws on two source columns, percentage and liters.
			// Its flags match addSimpleDefault, and its key and name stay FUEL, which
			// getSettingsColumns matches on.
			DEFAULT.put(Vehicle.FUEL, new CategoryItem(Vehicle.FUEL, new String[]{Vehicle.FUEL, Vehicle.FUEL_IN_LITERS}, true, false, false));
			addSimpleDefault(Vehicle.ODOMETER);
			
			addHiddenDefault(Vehicle.TEMPERATURE_1);
			
			addHiddenDefault(Vehicle.REGISTRATION_PLATE);
			addHiddenDefault(Vehicle.DRIVER_NAME);
			
			addHiddenDefault(Vehicle.TEMPERATURE_2);
			
			addHiddenDefault(Vehicle.LONGITUDE);
			addHiddenDefault(Vehicle.LATITUDE);
			
			addHiddenDefault(Vehicle.DEVICE_TIME);
			addHiddenDefault(Vehicle.GPS_TIME);
			
			addHiddenDefault(Vehicle.OBJECT_ID); //id
			
			addHiddenDefault(Vehicle.DRIVER_PHONE);	
		}
	
		
		/**
		 * Adds an optional column that the user can choose to display in the vehicle list.
		 */
		@SuppressWarnings("unused")
		private static void addSimpleOptional(String name, boolean defaultValue) {
			DEFAULT.put(name, new CategoryItem(name, new String[]{name}, defaultValue, false, true));
		}

		/**
		 * Uses the name as both the key and the sole source column. It differs from
		 * addHiddenDefault only in the fourth constructor argument.
		 */
		private static void addSimpleDefault(String name) {
			DEFAULT.put(name, new CategoryItem(name, new String[]{name}, true, false, false));
		}
		
		private static void addHiddenDefault(String name) {
			DEFAULT.put(name, new CategoryItem(name, new String[]{name}, true, true, false));
		}
		
		/**
		 * The list you should use.
		 * @return list of default columns needed to get data for map and list.
		 */
		public static List<CategoryItem> getDefaultColumns() {
			// Builds a new list on each call, keeping map order. The wrapper blocks changes to the
			// list, but the CategoryItem objects inside are the same instances held in DEFAULT.
			final List<CategoryItem> result = new LinkedList<CategoryItem>();
			for(final Map.Entry<String, CategoryItem> e : DEFAULT.entrySet()) {
				if(!e.getValue().isOptional()){
					result.add(e.getValue());
				}
			}
			return Collections.unmodifiableList(result);
		}
		
		/**
		 * list of columns user can choose to see on the vehicle list
		 * @return list of optional columns
		 */
		public static List<CategoryItem> getOptionalColumns() {
			final List<CategoryItem> result = new LinkedList<CategoryItem>();
			// Same pass as getDefaultColumns with the test reversed, so together the two lists
			// split DEFAULT: each entry lands in exactly one of them.
			for(final Map.Entry<String, CategoryItem> e : DEFAULT.entrySet()) {
				if(e.getValue().isOptional()){
					result.add(e.getValue());
				}
			}
			return Collections.unmodifiableList(result);
		}
		
		/**
		 * returns a list of columns that are important for showing on settings screen
		 */
		public static List<CategoryItem> getSettingsColumns() {
			final List<CategoryItem> result = new LinkedList<CategoryItem>();
			for(final Map.Entry<String, CategoryItem> e : DEFAULT.entrySet()) {
				// Matches on the item's name, not on the map key. With the items above, the result
				// is Fuel then Odometer, in the order they were put.
				if(e.getValue().getName().equals(ODOMETER) || e.getValue().getName().equals(FUEL)){
					result.add(e.getValue());
				}
			}
			return Collections.unmodifiableList(result);
		}
		
		/**
		 * Should the columnName be hidden in the map/list in default configuration?
		 * @param columnName item to check for
		 * @return true if columnName should be hidden from user
		 */
		public static boolean isHidden(String columnName)
		{
			// containsKey runs first, so a name never registered, such as TACHOMETER, returns
			// false rather than failing on a null from get.
			return DEFAULT.containsKey(columnName) && DEFAULT.get(columnName).isHidden();
		}
		
		private Vehicle() {}
	}
	
	private Columns() {}
}
