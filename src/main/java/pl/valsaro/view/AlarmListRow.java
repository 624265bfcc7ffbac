/*
 * List row view that inflates a layout with two text fields and sets an alarm's name and location
 * text on them.
 */
package pl.valsaro.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.proauto.R;

public class AlarmListRow extends LinearLayout {

	private final TextView alarmName;
	private final TextView alarmLocation;

	public AlarmListRow(Context context) {
		this(context, null);
	}

	public AlarmListRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be created with an Activity context; any other context makes this cast
		// throw.
		Activity inflatingContext = (Activity) getContext();
		LayoutInflater vi = inflatingContext.getLayoutInflater();
		// Attaching to this makes the inflated views children of the row, so findViewById below
		// can find them.
		vi.inflate(R.layout.alarm_list_row, this, true);
		alarmName = (TextView) findViewById(R.id.alarm_row_name);
		alarmLocation = (TextView) findViewById(R.id.alarm_row_location);

	}

	public void setAlarmName(String text) {
		alarmName.setText(text);
	}

	public void setAlarmLocation(String text) {
		alarmLocation.setText(text);
	}

}
