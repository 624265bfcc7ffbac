/*
 * Shows one vehicle's live state (gauges for speed, fuel, temperature and odometer, the plate,
 * address, driver, status and phone rows, and a small map) and keeps it current while the screen
 * is in the foreground. The vehicle arrives serialized in the launching intent. onCreate wires the
 * views and draws it once through initView. Between onResume and onPause a VehicleDownloader polls
 * by the vehicle's id, and each non-empty result replaces the shared vehicle field, is redrawn and
 * becomes the activity result. Which rows appear is decided by the columns list, rebuilt on every
 * redraw and consulted through shouldSkip.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.overlay.SimpleOverlay;
import pl.valsaro.model.CategoryItem;
import pl.valsaro.model.Vehicle;
import pl.valsaro.net.api.Columns;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;
import pl.valsaro.view.gauge.DistanceWidget;
import pl.valsaro.view.gauge.FuelWidget;
import pl.valsaro.view.gauge.PlateWidget;
import pl.valsaro.view.gauge.SpeedometerWidget;
import pl.valsaro.view.gauge.Tachometer;
import pl.valsaro.view.gauge.TemperatureWidget;

/**
 * Acts as the click listener for its own buttons, map and phone row, and as the downloader's
 * listener, so both user input and network updates end up in the methods below.
 */
public class VehicleDetailsActivity extends LifecycleActivity
        implements View.OnClickListener, VehicleDownloader.VehicleDownloaderListener {
    private static final String TAG = VehicleDetailsActivity.class.getSimpleName();

    /**
     * Extra key under which create stores the vehicle and onCreate reads it back; both sides must
     * use this same constant.
     */
    private static final String        VEHICLE_PARAM          = "pl.finder.activities.VehicleDetailsActivity.VEHICLE_PARAM";
    /**
     * Result extra set to 1 by onKeyDown when the screen is left with the back key.
     */
    public static final String         BACK_TO_LIST_FROM_DETAILS = "backToListView";
    /**
     * Country value that shouldSkip treats as not worth showing.
     */
    private static final String        POLAND_STRING          = "Polska";
    public static final int            VEHICLE_DETAILS_SHOW_ON_MAP_RESULT = RESULT_FIRST_USER;

    /**
     * Created in onCreate; its polling runs only between onResume and onPause.
     */
    private VehicleDownloader downloader;

    private FuelWidget fuel;
    private Tachometer tachometer;
    private SpeedometerWidget speedometer;
    private TextView temperatureLabel;
    private TextView fuelLabel;
    private TextView speedometerLabel;
    private PlateWidget plate;
    private DistanceWidget odometer;
    private TemperatureWidget temperature;

    /**
     * Current vehicle, replaced by each download and read by the click handlers, so trips, alarms
     * and calls use the latest data.
     */
    private Vehicle vehicle;

    /**
     * Set by the first three rejecting branches of shouldSkip; only the odometer branch logs it.
     */
    private String skipReason;

    /**
     * Container of the detail rows; most row lookups go through it rather than the whole window.
     */
    private LinearLayout columnsList;
    /**
     * Flat list of column names allowed on screen, rebuilt by updateColumns on every initView;
     * shouldSkip tests membership here first.
     */
    private final List<String> columns = new ArrayList<String>();

    private FinderMapView mapView;
    /**
     * Holds the single vehicle marker; addMapView only moves it, it is never re-added.
     */
    private SimpleOverlay vehicleOverlay;

    /**
     * Builds the launching intent. The vehicle is cast to Serializable, so a Vehicle instance that
     * is not serializable fails here with ClassCastException.
     */
    public final static Intent create(final Context context, final Vehicle vehicle) {
        final Intent intent = new Intent(context, VehicleDetailsActivity.class);
        intent.putExtra(VEHICLE_PARAM, (Serializable) vehicle);
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below; a missing one gives null and the
        // following call throws.
        setContentView(R.layout.vehicle_details);

        findViewById(R.id.details_trips).setOnClickListener(this);

        columnsList = (LinearLayout) findViewById(R.id.details_columns);

        // Loaded once and applied to the static labels; initView and setValueOrHide load their own
        // copies.
        final Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceCommon);

        // The listener is attached before onResume can start any update, so no result is missed.
        downloader = new VehicleDownloader(10L);
        downloader.setVehicleDownloaderListener(this);

        // The trips and alarms buttons are shown again by initView, which runs at the end of
        // onCreate.
        hideTopBarControls();
        findViewById(R.id.details_alarms).setOnClickListener(this);

        speedometer = (SpeedometerWidget) findViewById(R.id.details_speedometer);
        speedometerLabel = (TextView) findViewById(R.id.details_speed_label);
        speedometerLabel.setTypeface(tf);
        
        fuel = (FuelWidget) findViewById(R.id.details_fuel);
        fuelLabel = (TextView) findViewById(R.id.details_fuel_label);
        fuelLabel.setTypeface(tf);
        
        temperature = (TemperatureWidget) findViewById(R.id.details_temperature);
        temperatureLabel = (TextView) findViewById(R.id.details_temperature_label);
        temperatureLabel.setTypeface(tf);

        plate = (PlateWidget) findViewById(R.id.details_plate);

        odometer = (DistanceWidget) findViewById(R.id.details_odometer);

        // The map lives inside columnsList. With scrolling off, a click on it goes to onClick,
        // which returns to the caller asking for the map.
        mapView = (FinderMapView) columnsList.findViewById(R.id.vehicle_map_view);
        mapView.setScrollingEnabled(false);
        mapView.setOnClickListener(this);
        vehicleOverlay = new SimpleOverlay(getResources().getDrawable(R.drawable.group_marker));
        mapView.addOverlay(vehicleOverlay);

        ((TextView)findViewById(R.id.details_odometer_label)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_plate_label)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_signals_label)).setTypeface(tf);

        ((TextView)findViewById(R.id.details_update_time_label)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_update_time)).setTypeface(tf);

        ((TextView)findViewById(R.id.details_driver_label)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_driver)).setTypeface(tf);

        ((TextView)findViewById(R.id.details_address)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_address_label)).setTypeface(tf);

        ((TextView)findViewById(R.id.details_position)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_position_label)).setTypeface(tf);

        ((TextView)findViewById(R.id.details_status)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_status_label)).setTypeface(tf);
        
        ((TextView)findViewById(R.id.details_phone)).setTypeface(tf);
        ((TextView)findViewById(R.id.details_phone_label)).setTypeface(tf);

        // A missing extra leaves vehicle null, and the initView call below then throws.
        vehicle = (Vehicle) getIntent().getSerializableExtra(VEHICLE_PARAM);

        initView(vehicle);
        // Cancelled stands until a download, a map tap or the back key sets another result.
        setResult(RESULT_CANCELED);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the id of the latest vehicle, which downloads may have replaced since onCreate.
        downloader.startPeriodicUpdate(true, vehicle.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling so no callback redraws the screen while it is paused.
        downloader.stopPeriodicLocationUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Refresh is greyed out while a download is running, re-evaluated whenever the menu is
        // prepared.
        menu.findItem(R.id.vehicles_menu_referesh).setEnabled(!downloader.isBusy());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_logout:
            logout();
            break;

        case R.id.vehicles_menu_referesh:
            // Refresh makes the same call as onResume.
            downloader.startPeriodicUpdate(true, vehicle.getId());
            break;
        }

        // super runs for every item, handled or not, and its return value is what the framework
        // sees.
        return super.onOptionsItemSelected(item);
    }

    private void hideTopBarControls() {
        findViewById(R.id.details_trips)  .setVisibility(View.GONE);
        findViewById(R.id.details_alarms) .setVisibility(View.GONE);
    }

    private void showTopBarControls() {
        findViewById(R.id.details_trips)  .setVisibility(View.VISIBLE);
        findViewById(R.id.details_alarms) .setVisibility(View.VISIBLE);
    }

    @Override
    public void onVehicleDownloadStarted() {
    }

    @Override
    public void onVehicleDownloadError(final int code) {
        // Errors are only logged; the screen keeps showing the last data.
        Log.d(TAG, "details download error: " + code);
    }

    @Override
    public void onVehiclePositionsUpdated(final List<Vehicle> vehicles) {
        // Only the first vehicle of the list is used; an empty list leaves everything as it was.
        if (!vehicles.isEmpty()) {
            vehicle = vehicles.get(0);
            final Intent data = new Intent();
            data.putExtra(VehicleGroupActivity.VEHICLE, (Serializable) vehicle);
            // The caller receives the newest vehicle under VEHICLE unless showOnMap or onKeyDown
            // later replaces the result with their own.
            setResult(RESULT_OK, data);
            initView(vehicle);
        }
    }

    /**
     * Starts from the default categories, then adds the user's selected ones, or the optional ones
     * when none are selected. Walking them in order, a selected category adds its names and an
     * unselected one removes them, so later categories win. Example: defaults [Speed, Fuel]
     * selected, then [Fuel] unselected, gives [Speed]. List.remove drops only the first copy of a
     * name that was added twice. The parameter shadows the field and is always passed the field.
     */
    private void updateColumns(final List<String> columns) {
        List<CategoryItem> columnsToAdd = new LinkedList<CategoryItem>(Columns.Vehicle.getDefaultColumns());
        List<CategoryItem> selected = FinderApplication.Tools.getSessionController()
                                    .getPreferences().getSelectedColumns();
        if ((selected == null) || (selected.isEmpty())) {
            selected = Columns.Vehicle.getOptionalColumns();
        }
        // Guards against getOptionalColumns also returning null.
        if (selected != null) {
            columnsToAdd.addAll(selected);
        }
        columns.clear();
        for (final CategoryItem item : columnsToAdd) {
            final List<String> cols = Arrays.asList(item.getColumns());
            if (item.isSelected()) {
                columns.addAll(cols);
            } else {
                for (final String col : cols) {
                    if (columns.contains(col)) {
                        columns.remove(col);
                    }
                }
            }
        }
    }

    /**
     * Redraws the whole screen from one vehicle; called from onCreate and from every download.
     * Each section either hides its row or shows it and fills it.
     */
    public void initView(final Vehicle vehicle) {
        updateColumns(columns);
        showTopBarControls();
        final ImageView iv = (ImageView) columnsList.findViewById(R.id.details_engine_status);
        final boolean engineOn = vehicle.getBoolean("EngineOn");
        if (engineOn) {
            iv.setImageResource(R.drawable.icon_engine_on);
        } else {
            iv.setImageResource(R.drawable.icon_engine_off);
        }
        // Must come before addAddress, addMapView and shouldSkip, which read the field and not the
        // parameter.
        this.vehicle = vehicle;
        final String name = vehicle.getString("Name");
        ((TextView)findViewById(R.id.details_title)).setText(name);
        final Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceBold);
        ((TextView)findViewById(R.id.details_title)).setTypeface(tf);
        addAddress();
        addMapView();

        // The gauge gets the truncated integer and the label the formatted float, so 57.8 shows
        // the gauge at 57.
        if (shouldSkip("Speed")) {
            columnsList.findViewById(R.id.details_row_speed).setVisibility(View.GONE);
        } else {
            columnsList.findViewById(R.id.details_row_speed).setVisibility(View.VISIBLE);
            float val = vehicle.getFloat("Speed");
            speedometer.setValue((int)val);
            speedometer.invalidate();
            speedometerLabel.setText(getString(R.string.speed) + ": " +
                TimeUtils.getSpeedFormat(this, val));
        }
        // The fuel row is hidden only when both fuel columns are skipped; once shown, the values
        // are read by presence alone.
        if (shouldSkip("Fuel") &&
            shouldSkip("FuelInLiters")) {
            findViewById(R.id.details_row_fuel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.details_row_fuel).setVisibility(View.VISIBLE);
            // -1 marks an absent value. The label prefers litres when above 0, truncated (35.6
            // gives "35l"), else the percentage (0 l and 40 gives "40%"); the gauge uses only the
            // percentage. With neither present the label keeps its old text.
            float valInLiters = -1;
            int valInPerc = -1;
            if (vehicle.hasColumn("FuelInLiters")) {
                valInLiters = vehicle.getFloat("FuelInLiters");
            }
            if (vehicle.hasColumn("Fuel")) {
                valInPerc = vehicle.getInteger("Fuel");
            }
            if (valInLiters > 0) {
                fuelLabel.setText(getString(R.string.fuel) + ": " + (int)valInLiters + "l");
            } else if (valInPerc != -1) {
                fuelLabel.setText(getString(R.string.fuel) + ": " + valInPerc + "%");
            }
            if (valInPerc != -1) {
                fuel.setValue(valInPerc);
                fuel.invalidate();
            }
        }
        if (shouldSkip("Temperature1")) {
            findViewById(R.id.details_row_temp).setVisibility(View.GONE);
        } else {
            // The comparison is on the truncated value, so -98.7 also counts as -98.
            final float temp = vehicle.getFloat("Temperature1");
            // -98 and -95 are sensor marker values, not real readings
            if (((int)temp == -98) || ((int)temp == -95)) {
                // Only the label and gauge are hidden, until a real reading comes; the row itself
                // stays.
                findViewById(R.id.details_temperature_label).setVisibility(View.GONE);
                temperature.setVisibility(View.GONE);
            } else {
                findViewById(R.id.details_temperature_label).setVisibility(View.VISIBLE);
                temperature.setVisibility(View.VISIBLE);
                temperature.setValue((int)temp);
                temperature.invalidate();
                temperatureLabel.setText(getString(R.string.temperature) + ": "
                        + TimeUtils.getTemperatureFormat(this, temp));
            }
        }
        if (shouldSkip("Odometer")) {
            columnsList.findViewById(R.id.details_row_odometer).setVisibility(View.GONE);
            // The logged reason is whatever the last rejecting check recorded.
            Log.d("prefs-impl", "skipping odo, reason: " + skipReason);
        } else {
            columnsList.findViewById(R.id.details_row_odometer).setVisibility(View.VISIBLE);
            odometer.setValue((int)vehicle.getFloat("Odometer"));
            odometer.invalidate();
        }
        if (shouldSkip("RegistrationPlate")) {
            columnsList.findViewById(R.id.details_row_plate).setVisibility(View.GONE);
        } else {
            // Fills the plate from RegistrationPlate.
            plate.setText(vehicle.getString("RegistrationPlate"));
        }

        // The signals row is hidden on every redraw.
        columnsList.findViewById(R.id.details_row_signals).setVisibility(View.GONE);

    }

    /**
     * Longitude goes first into fromLonLat. The zoom is four levels under the map's maximum, so a
     * maximum of 18 gives 14. It is re-centred on every redraw.
     */
    private void addMapView() {
        final GeoPoint location = GeoPoint.fromLonLat(
                vehicle.getFloat("Longitude"),
                vehicle.getFloat("Latitude"));
        vehicleOverlay.setLocation(location);
        final int maxLevel = mapView.getMaxLevel();
        final int cityZoom = maxLevel - 4;
        mapView.setLevel(cityZoom);
        mapView.moveMapCenterTo(location);
    }

    /**
     * Fills the text rows, hiding any that is empty. The update time row is touched only when the
     * time is positive, otherwise it keeps its previous state.
     */
    private void addAddress() {
        final long time = VehiclesListAdapter.getTime(vehicle);
        if (time > 0) {
            setValueOrHide(TimeUtils.smartDateFormat(this, time), R.id.details_update_time, R.id.details_update_time_row);
        }
        final String address = vehicle.getAddress();
        setValueOrHide(address, R.id.details_address, R.id.details_address_row);
        addColumnOrHide("DriverName", R.id.details_driver, R.id.details_driver_row);
        addColumnOrHide("UserLocation", R.id.details_position, R.id.details_position_row);
        addColumnOrHide("StatusDescription", R.id.details_status, R.id.details_status_row);
        Spanned phone = null;
        // The phone is shown underlined through HTML. Without the column it stays null, so its row
        // hides.
        if (vehicle.hasColumn("DriverPhone")) {
            phone = Html.fromHtml("<u>" + vehicle.getString("DriverPhone") + "</u");
        }
        setValueOrHide(phone, R.id.details_phone, R.id.details_phone_row);
        findViewById(R.id.details_phone).setOnClickListener(this);
    }

    /**
     * A missing column becomes null, which setValueOrHide treats the same as empty text and hides.
     */
    private void addColumnOrHide(final String columnNema, final int labelId, final int rowId) {
        String text = null;
        if (vehicle.hasColumn(columnNema)) {
            text = vehicle.getString(columnNema);
        }
        setValueOrHide(text, labelId, rowId);
    }

    /**
     * Shows the row with the text in the common typeface, or hides it when the text is null or
     * empty.
     */
    private void setValueOrHide(final String text, final int labelId, final int rowId) {
        if (text != null &&
            text.length() > 0) {
            columnsList.findViewById(rowId).setVisibility(View.VISIBLE);
            ((TextView)columnsList.findViewById(labelId)).setText(text);
            final Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceCommon);
            ((TextView)columnsList.findViewById(labelId)).setTypeface(tf);
        } else {
            // A later update with a value shows the row again.
            columnsList.findViewById(rowId).setVisibility(View.GONE);
        }
    }

    /**
     * Chosen for the phone by the declared Spanned type of its argument; a bare null literal would
     * be ambiguous between the two overloads. It keeps the existing typeface.
     */
    private void setValueOrHide(final Spanned text, final int labelId, final int rowId) {
        if (text != null &&
            text.length() > 0) {
            columnsList.findViewById(rowId).setVisibility(View.VISIBLE);
            ((TextView)columnsList.findViewById(labelId)).setText(text);
        } else {
            columnsList.findViewById(rowId).setVisibility(View.GONE);
        }
    }

    /**
     * Checks Input0 to Input4 and appends a row only when both the value and its Description pass
     * hasColumn. The value "true", in any case, shows as on and anything else as off. Returns true
     * when at least one row was added.
     */
    private boolean addInputs() {
        boolean result = false;
        final LinearLayout detailsSignals = (LinearLayout) columnsList.findViewById(R.id.details_signals_content);
        boolean addBackground = true;
        final LayoutInflater inflater = LayoutInflater.from(this);
        final Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceCommon);

        for (int i = 0; i < 5; ++i) {
            if (hasColumn(vehicle, "Input"  + i)) {
                final String value = vehicle.getString("Input" + i);
                if (hasColumn(vehicle, "Input"  + i + "Description")) {
                    final String name = vehicle.getString("Input" + i + "Description");
                    final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.input_row, null);
                    final TextView nameTxt = ((TextView)row.findViewById(R.id.signal_row_name));
                    nameTxt.setTypeface(tf);
                    final TextView valueTxt = ((TextView)row.findViewById(R.id.signal_row_value));
                    valueTxt.setTypeface(tf);
                    if (!addBackground) {
                        addBackground = true;
                    } else {
                        addBackground = false;
                    }
                    nameTxt.setText(name + ": ");
                    if (value.equalsIgnoreCase("true")) {
                        valueTxt.setText(R.string.on);
                    } else {
                        valueTxt.setText(R.string.off);
                    }
                    detailsSignals.addView(row);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Checks run in order and the first match skips. The column must be allowed, present and
     * non-empty, and must not be a Description column, a hidden column or a Country equal to
     * POLAND_STRING. Example: Odometer allowed, present and "" is skipped with the length reason.
     */
    private boolean shouldSkip(final String columnName) {
        boolean result = false;
        if (!columns.contains(columnName)) {
            skipReason = "!columns.contains";
            result = true;
        } else if (!vehicle.hasColumn(columnName)) {
            skipReason = "!vehicle.hasColumn";
            result = true;
        } else if (vehicle.getString(columnName).length() == 0) {
            skipReason = "vehicle.getString(column).length() == 0";
            result = true;
        } else if (columnName.endsWith("Description") ||
                   Columns.Vehicle.isHidden(columnName) ||
                   ((columnName.equals("Country")) &&
                    (POLAND_STRING.equals(vehicle.getString(columnName))))) {
            result = true;
        }
        return result;
    }

    /**
     * Unlike shouldSkip it ignores the columns list and trims first, so a value of "  " fails here
     * but passes shouldSkip's length check.
     */
    private boolean hasColumn(final Vehicle vehicle, final String column) {
        return vehicle.hasColumn(column) &&
               !Columns.Vehicle.isHidden(column) &&
               vehicle.getString(column).trim().length() > 0;
    }

    @Override
    public void onClick(final View v) {
        // The map is recognised by its type; other views by id, and ids not listed are ignored.
        if (v instanceof FinderMapView) {
            showOnMap();
        } else {
            switch (v.getId()) {
            case R.id.details_alarms:
                showAlarms();
                break;
            case R.id.details_trips:
                showTrips();
                break;
            case R.id.details_phone:
                callDriver();
                break;
            }
        }
    }

    private void callDriver() {
        // Uses the raw column value, not the underlined text. ACTION_DIAL opens the dialer with
        // the number filled in rather than placing the call, and any exception, such as no dialer
        // app, is only logged.
        final String phoneNumber = vehicle.getString("DriverPhone");
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
        }catch(Exception e) {
            Log.v(TAG, "cannot call " + phoneNumber, e);
        }
    }

    private void showTrips() {
        final String name = vehicle.getString("Name");
        final boolean engineOn = vehicle.getBoolean("EngineOn");
        // The trips screen gets the id, name and engine flag of the current vehicle.
        startActivity(TripsActivity.create(this, vehicle.getId(), name, engineOn));
    }

    private void showAlarms() {
        final String name = vehicle.getString("Name");
        // alarms from the last 7 days
        startActivity(AlarmsActivity.create(this, vehicle
            .getId(), System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS, 0, name));
    }

    private void showOnMap() {
        final Intent data = new Intent();
        // Returns only the id, replacing any earlier result that carried the whole vehicle.
        data.putExtra(VehicleGroupActivity.VEHICLE_ID, vehicle.getId());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back returns RESULT_OK with BACK_TO_LIST_FROM_DETAILS set to 1, so the caller can tell
        // it apart from a map request. Other keys (volume, menu) are left to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent data = new Intent();
            data.putExtra(BACK_TO_LIST_FROM_DETAILS, 1);
            setResult(RESULT_OK, data);
            finish();
            // Returning true consumes the key, so the default back handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void logout() {
    	// Logout is delegated, and it asks for confirmation first.
    	FinderApplication.Tools.doCompleteLogoutWithConfirmation(this);
    }
}
