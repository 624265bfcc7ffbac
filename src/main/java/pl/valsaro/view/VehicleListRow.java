/*
 * List row for a vehicle showing its name, details, speed, update time and an icon, with custom
 * typefaces applied on construction. Callers pass in text already formatted; the update time label
 * appears only for nonzero timestamps that TimeUtils reports as older than 15. The name also
 * carries an engine on or off icon on its left.
 */
package pl.valsaro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.FinderApplication;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;

public class VehicleListRow extends LinearLayout {

    private final TextView vehicleName;
    private final TextView vehicleDetails;
    private final TextView vehicleTime;
    private final ImageView vehicleIcon;
    private final TextView vehicleSpeed;

    public VehicleListRow(Context context) {
        this(context, null);
    }

    public VehicleListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be created with an Activity context, or this cast throws.
        Activity inflatingContext = (Activity) getContext();
        LayoutInflater vi = inflatingContext.getLayoutInflater();
        vi.inflate(R.layout.vehicle_list_row, this, true);

        // Both typefaces are loaded from assets on every construction: the bold one for the name,
        // the common one for the other three text fields.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), FinderApplication.TypeFaceCommon);
        Typeface tfBold = Typeface.createFromAsset(context.getAssets(), FinderApplication.TypeFaceBold);

        vehicleName = (TextView) findViewById(R.id.vehicle_row_name);
        vehicleDetails = (TextView) findViewById(R.id.vehicle_row_details);
        vehicleTime = (TextView) findViewById(R.id.vehicle_row_time);
        vehicleIcon = (ImageView) findViewById(R.id.vehicle_row_icon);
        vehicleSpeed = (TextView) findViewById(R.id.vehicle_row_speed);

        vehicleDetails.setTypeface(tf);
        vehicleName.setTypeface(tfBold);
        vehicleSpeed.setTypeface(tf);
        vehicleTime.setTypeface(tf);
    }

    public void setVehicleName(String text) {
        vehicleName.setText(text);
    }

    /**
     * The speed text is shown exactly as passed; no units or formatting are added here.
     */
    public void setVehicleSpeed(String text) {
        vehicleSpeed.setText(text);
    }

    public void setVehicleDetails(String text) {
        vehicleDetails.setText(text);
    }

    /**
     * A time of 0 hides the label; a nonzero time is shown only when TimeUtils reports it older
     * than 15, so rows with recent updates show no time.
     */
    public void setVehicleTime(long time) {
        if (time == 0) {
            vehicleTime.setVisibility(View.GONE);
        } else if (TimeUtils.isOlderThan(time, 15)) {
            vehicleTime.setVisibility(View.VISIBLE);
            String timeText = TimeUtils.smartDateFormat(getContext(), time);
            vehicleTime.setText("Aktualizacja" + ": " + timeText);
        } else
            vehicleTime.setVisibility(View.GONE);
    }

    /**
     * The three icon setters each replace whatever image the icon currently shows, whether it was
     * set from a resource, a Drawable or a Bitmap.
     */
    public void setVehicleIcon(int resId) {
        vehicleIcon.setImageResource(resId);
    }

    public void setVehicleIcon(Drawable drawable) {
        vehicleIcon.setImageDrawable(drawable);
    }

    public void setVehicleBitmapIcon(Bitmap bitmap) {
        vehicleIcon.setImageBitmap(bitmap);
    }

    /**
     * The engine icon is drawn to the left of the name and replaces any other compound drawables
     * on it.
     */
    public void setEngineEnabled(boolean enabled) {
        if (enabled) {
            vehicleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_engine_on_small, 0, 0, 0);
        } else {
            vehicleName.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_engine_off_small, 0, 0, 0);
        }
    }

}
