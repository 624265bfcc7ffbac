/*
 * Turns raw column names into localized display labels. A static table maps known names to string
 * resource ids, and each lookup resolves that id through the supplied Context, so the label
 * follows the device language. Names missing from the table come back unchanged.
 */
package pl.valsaro.tools;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import pl.valsaro.proauto.R;
import pl.valsaro.utils.Validator;

public class ColumnNameTranslatorImpl implements ColumnNameTranslator{
    /**
     * Shared by all instances and filled once when the class loads. Keys match exactly and are
     * case-sensitive, so "Speed" is found but "speed" is not.
     */
    private static final Map<String, Integer> MAPPING = new HashMap<String, Integer>();
    private final Context context;

    static {
        MAPPING.put("Name", R.string.column_NAME);

        MAPPING.put("City", R.string.column_CITY);
        MAPPING.put("Street", R.string.column_STREET);
        MAPPING.put("Country", R.string.column_COUNTRY);
        MAPPING.put("UserLocation", R.string.column_USER_LOCATION);

        MAPPING.put("EngineOn", R.string.column_ENGINE_ON);
        MAPPING.put("Speed", R.string.column_SPEED);
        MAPPING.put("Input1Id", R.string.column_INPUT_1_ID);
        MAPPING.put("Input2Id", R.string.column_INPUT_2_ID);
        MAPPING.put("Input3Id", R.string.column_INPUT_3_ID);
        MAPPING.put("Input4Id", R.string.column_INPUT_4_ID);
        MAPPING.put("Input5Id", R.string.column_INPUT_5_ID);

        MAPPING.put("Input", R.string.column_INPUT);
        MAPPING.put("Input1", R.string.column_INPUT_1);
        MAPPING.put("Input2", R.string.column_INPUT_2);
        MAPPING.put("Input3", R.string.column_INPUT_3);
        MAPPING.put("Input4", R.string.column_INPUT_4);
        MAPPING.put("Input5", R.string.column_INPUT_5);

        MAPPING.put("DriverName", R.string.column_DRIVER_NAME);
        MAPPING.put("Fuel", R.string.column_FUEL);
        MAPPING.put("FuelInLiters", R.string.column_FUEL_IN_LITERS);

        MAPPING.put("Odometer", R.string.column_ODOMETER);
        MAPPING.put("Tachometer", R.string.column_TACHOMETER);
        MAPPING.put("Temperature1", R.string.column_TEMPERATURE_1);
        MAPPING.put("Temperature2", R.string.column_TEMPERATURE_2);
        MAPPING.put("RegistrationPlate", R.string.column_REGISTRATION_PLATE);
    }

    public ColumnNameTranslatorImpl(Context context) {
        // Rejects a null context up front, because every lookup of a known name needs it.
        Validator.throwIllegalArgumentExceptionIfNull(context, "context");
        this.context = context;
    }

    @Override
    public String getHumanReadableName(String name)
    {
        // For example, "Speed" resolves to the column_SPEED string, while an unknown "Altitude" is
        // returned as is. A null name is also returned unchanged, because no null key is stored.
        return MAPPING.containsKey(name)
                ? context.getString(MAPPING.get(name))
                : name;
    }
}
