/*
 * List row pairing a column name with a checkbox, letting callers read the checked state or reach
 * the checkbox itself.
 */
package pl.valsaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.proauto.R;

public class ColumnSelectorListRow extends LinearLayout {

	private final TextView detailName;
	private final CheckBox checkbox;

	public ColumnSelectorListRow(Context context) {
		this(context, null);
	}

	public ColumnSelectorListRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Unlike several sibling rows, this gets the inflater from the system service, so it works
		// with any Context, not only an Activity.
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.column_selector_row, this, true);
		detailName = (TextView) findViewById(R.id.column_selector_row_name);
		checkbox = (CheckBox) findViewById(R.id.column_selector_row_checkbox);
	}

	public void setColumnName(String text) {
		detailName.setText(text);

	}

	public boolean isChecked() {

		return checkbox.isChecked();
	}

	/**
	 * Exposes the checkbox itself, for example so callers can attach listeners or set its state.
	 */
	public CheckBox getCheckbox() {
		return checkbox;
	}

}
