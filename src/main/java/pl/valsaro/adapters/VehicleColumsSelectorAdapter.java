/*
 * Lists column choices with one checkbox each. Editable items store their checkbox state in their
 * selected flag. Non-editable items show a disabled checkbox that is always checked.
 */
package pl.valsaro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import java.util.List;

import pl.valsaro.utils.Validator;
import pl.valsaro.view.ColumnSelectorListRow;

public class VehicleColumsSelectorAdapter extends ArrayAdapter<SelectVehicleColumnsItem>
{
	private final Context context;

	public VehicleColumsSelectorAdapter(Context context, List<SelectVehicleColumnsItem> objects)
	{
		// Resource ids are 0 because getView builds its own rows; the null checks come after
		// super, which must be the first statement.
		super(context, 0, 0, objects);
		Validator.throwIllegalArgumentExceptionIfNull(context, "context");
		Validator.throwIllegalArgumentExceptionIfNull(objects, "objects");
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ColumnSelectorListRow result = (ColumnSelectorListRow) convertView;
		if (convertView == null)
		{
			result = new ColumnSelectorListRow(context);
		}
		final SelectVehicleColumnsItem item = getItem(position);
		result.setColumnName(item.getShownName());
		// The old listener is removed before any checked change, so setChecked on a recycled row
		// cannot write into the item it showed before.
		result.getCheckbox().setOnCheckedChangeListener(null);
		if (item.isEditable())
		{
			result.getCheckbox().setEnabled(true);
			result.getCheckbox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					item.setSelected(isChecked);
				}
			});
			result.getCheckbox().setChecked(item.isSelected());
		}
		else
		{
			result.getCheckbox().setEnabled(false);
			// Only the checkbox is forced on; the item's own selected flag is left as it was.
			result.getCheckbox().setChecked(true);
		}

		return result;
	}
}
