/*
 * List row with a bold vehicle name, details text in the common typeface, and a checkbox whose
 * state callers can read or reach directly.
 */
package pl.valsaro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.FinderApplication;
import pl.valsaro.proauto.R;

public class ObservedListRow extends LinearLayout {

	private final TextView vehicleName;
	private final TextView vehicleDetails;
	private final CheckBox checkbox;

	public ObservedListRow(Context context) {
		this(context, null);
	}

	public ObservedListRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be created with an Activity context, or this cast throws.
		Activity inflatingContext = (Activity) getContext();
		LayoutInflater vi = inflatingContext.getLayoutInflater();
		vi.inflate(R.layout.observed_row, this, true);
		vehicleName = (TextView) findViewById(R.id.observed_row_name);
		vehicleDetails = (TextView) findViewById(R.id.observed_row_details);
        // Both typefaces are loaded from assets on every construction: the common one for the
        // details text, the bold one for the name.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),FinderApplication.TypeFaceCommon);
        vehicleDetails.setTypeface(tf);
        Typeface tfBold = Typeface.createFromAsset(context.getAssets(),FinderApplication.TypeFaceBold);
        vehicleName.setTypeface(tfBold);
		checkbox = (CheckBox) findViewById(R.id.observed_row_checkbox);

	}

	public void setVehicleName(String text) {
		vehicleName.setText(text);
	}

	public void setVehicleDetails(String text) {
		vehicleDetails.setText(text);
	}

	/**
	 * Reads the checkbox's current state at call time; the row keeps no checked state of its own.
	 */
	public boolean isChecked() {
		return checkbox.isChecked();
	}

	/**
	 * Exposes the checkbox so callers can attach listeners or change its state.
	 */
	public CheckBox getCheckbox() {
		return checkbox;
	}

}
