/*
 * Bar showing a selected object's name, details and last update time, with buttons for trips and
 * details. Callers switch it between single-vehicle and group mode, fill in the text fields and
 * the engine icon, and register a listener. Clicks on either button are forwarded to that
 * listener, or ignored while no listener is set.
 */
package pl.valsaro.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;

public class ObjectDetailsBar extends LinearLayout implements View.OnClickListener {

    private static final String TAG = ObjectDetailsBar.class.getSimpleName();

    private final TextView objectName;
    private final TextView objectDetails;
    private final TextView objectTIme;
    private final ImageButton buttonTrips;
    private final ImageButton buttonDetails;
    /**
     * May stay null; onClick checks it before every call.
     */
    private ObjectDetailsBarListener listener;

    /**
     * Callback for the two buttons: onDetailsTripsClicked for the trips button, onDetailsClicked
     * for the details button.
     */
    public interface ObjectDetailsBarListener {
        public void onDetailsTripsClicked();
        public void onDetailsClicked();
    }

    public ObjectDetailsBar(Context context) {
        this(context, null);
    }

    public ObjectDetailsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be created with an Activity context, or this cast throws.
        Activity inflatingContext = (Activity) getContext();
        LayoutInflater vi = inflatingContext.getLayoutInflater();
        vi.inflate(R.layout.object_map_details, this, true);

        objectName = (TextView) findViewById(R.id.vehicle_row_name);
        objectDetails = (TextView) findViewById(R.id.vehicle_row_details);
        objectTIme = (TextView) findViewById(R.id.vehicle_row_time);

        buttonTrips = (ImageButton) findViewById(R.id.vehicle_trips);
        // This view handles clicks for both buttons and tells them apart by view id in onClick.
        buttonTrips.setOnClickListener(this);

        buttonDetails = (ImageButton) findViewById(R.id.vehicle_details);
        buttonDetails.setOnClickListener(this);

    }

    /**
     * Only shows the trips button again; the engine icon and details text cleared by group mode
     * must be set again by the caller.
     */
    public void activateSingleVehicleMode() {
        buttonTrips.setVisibility(View.VISIBLE);
    }

    /**
     * Groups have no trips and no engine state, so the trips button is hidden, the name's left
     * drawable removed and the details text emptied.
     */
    public void activateVehicleGroupMode() {
        buttonTrips.setVisibility(View.GONE);
        objectName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        objectDetails.setText("");
    }

    public void setListener(ObjectDetailsBarListener listener) {
        this.listener = listener;
    }

    public void setVehicleName(String text) {
        objectName.setText(text);
    }

    /**
     * A time of 0 hides the label; a nonzero time is shown only when TimeUtils reports it older
     * than 15, so recent updates show no label.
     */
    public void setVehicleTime(long time) {
        if (time == 0) {
            objectTIme.setVisibility(View.GONE);
        } else if (TimeUtils.isOlderThan(time, 15)) {
            objectTIme.setVisibility(View.VISIBLE);
            String timeText = TimeUtils.smartDateFormat(getContext(), time);
            objectTIme.setText("Aktualizacja : " + timeText);
        } else
            objectTIme.setVisibility(View.GONE);
    }

    public void setVehicleDetails(String text) {
        objectDetails.setText(text);
    }

    /**
     * The engine icon is drawn to the left of the name and replaces any other compound drawables.
     */
    public void setEngineEnabled(boolean enabled) {
        if (enabled) {
            objectName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_engine_on_small, 0, 0, 0);
        } else {
            objectName.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_engine_off_small, 0, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick");
        // Both buttons return after dispatching; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.vehicle_trips:
                if (listener != null)
                    listener.onDetailsTripsClicked();
                return;
            case R.id.vehicle_details:
                if (listener != null)
                    listener.onDetailsClicked();
                return;
            default:
                return;
        }
    }

}
