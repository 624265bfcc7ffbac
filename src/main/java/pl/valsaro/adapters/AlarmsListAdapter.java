/*
 * Binds alarms to list rows, recycling AlarmListRow views. Each row gets a title line and a line
 * combining the formatted time with the address.
 */
package pl.valsaro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import pl.valsaro.activities.AlarmsActivity;
import pl.valsaro.model.Alarm;
import pl.valsaro.utils.AbstractItemsListAdapted;
import pl.valsaro.utils.TimeUtils;
import pl.valsaro.view.AlarmListRow;

public class AlarmsListAdapter extends AbstractItemsListAdapted<Alarm>
{
	private final AlarmsActivity hostActivity;

	public AlarmsListAdapter(AlarmsActivity hostActivity, Context context)
	{
		super(context);
		this.hostActivity = hostActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AlarmListRow row;
		// A recycled view is cast directly, so this adapter's list must only ever hand back
		// AlarmListRow instances.
		if (convertView == null)
		{
			row = new AlarmListRow(getContext());
		}
		else
		{
			row = (AlarmListRow) convertView;
		}
		Alarm alarm = getItems().get(position);
		StringBuffer sb = new StringBuffer();
		// The vehicle prefix is added only in host modes 1 and 2 and only when a name exists; for
		// example "Van 3" with "Door open" in mode 1 gives "Van 3 : Door open", and in any other
		// mode gives "Door open".
		if (alarm.getVehicleName() != null && (hostActivity.getMode() == 1 || hostActivity.getMode() == 2))
		{
			sb.append(alarm.getVehicleName());
			sb.append(" : ");
		}
		sb.append(alarm.getEventDescription());
		row.setAlarmName(sb.toString());
		row.setAlarmLocation(TimeUtils.smartDateFormat(getContext(), alarm.getTimestamp()) + ", " + alarm.getAddress());
		return row;
	}

}
