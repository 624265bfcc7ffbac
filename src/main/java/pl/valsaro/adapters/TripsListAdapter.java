/*
 * Shows a list of trips with a stop row between each pair, headed by a summary row. With n trips
 * (n not 1) there are 2n rows: row 0 is the summary, odd rows are trips and even rows from 2 are
 * stops. With exactly one trip the single row is that trip. isDriving adds a driving label to the
 * last trip.
 */
package pl.valsaro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.FinderApplication;
import pl.valsaro.model.Trip;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.AbstractItemsListAdapted;
import pl.valsaro.utils.TimeUtils;

public class TripsListAdapter extends AbstractItemsListAdapted<Trip>
{
	private boolean isDriving= false;

	public TripsListAdapter(Context context)
	{
		super(context);
	}

	@Override
	public int getCount()
	{

		// Example: 3 trips give 6 rows: 0 summary, 1 trip 0, 2 stop between trips 0 and 1, 3 trip
		// 1, 4 stop between 1 and 2, 5 trip 2. One trip gives 1 row, and none gives 0.
		return ((super.getCount() != 1) ? super.getCount() * 2 : 1);
	}

	public void setIsDriving(boolean isDriving)
	{
		this.isDriving = isDriving;
	}
	public boolean isDriving() 
	{
		return isDriving;
	}


	@Override
	public int getItemViewType(int position)
	{
		// Type 0 for position 0, 1 for odd positions and 2 for even positions from 2, matching the
		// layout getView picks for each.
		return (position == 0) ? 0 : ((position % 2) == 0) ? 2 : 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A count of 1 forces the trip view at position 0, so a single trip never gets a summary.
		return (position == 0 && getCount() > 1) ? getAlldayView(convertView, parent) : (getCount() == 1 || (position % 2) == 1) ? getTripView(position, convertView, parent) : getStopView(
				position, convertView, parent);
	}

	private View getAlldayView(View convertView, ViewGroup parent)
	{
		LinearLayout row;
		if (convertView == null)
		{
			row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.trip_list_row, parent, false);
		}
		else
		{
			row = (LinearLayout) convertView;
		}

		Trip first = getItems().get(0);
		// The first trip's start and the last trip's end bound the summary's time range.
		Trip last = getItems().get(getItems().size() - 1);

		// Typefaces are created from assets again on every bind of a row.
		Typeface tf = Typeface.createFromAsset(super.getContext().getAssets(), FinderApplication.TypeFaceCommon);
		Typeface tfBold = Typeface.createFromAsset(super.getContext().getAssets(), FinderApplication.TypeFaceBold);

		TextView fromToRow = (TextView) row.findViewById(R.id.trips_list_row_from_to);
		TextView timeRow = (TextView) row.findViewById(R.id.trips_list_row_time);
		TextView distanceRow = (TextView) row.findViewById(R.id.trips_list_row_distance);

		fromToRow.setTypeface(tfBold);
		timeRow.setTypeface(tf);
		distanceRow.setTypeface(tf);

		float totalLenght = 0;
		long totalStopsTime = 0;
		long totalDriveTime = 0;
		for (int i = 0; i < getItems().size(); i++)
		{
			Trip trip = getItems().get(i);
			// The shown distance is the sum of every trip's length in km.
			totalLenght += trip.getLengthKm();
			totalDriveTime = totalDriveTime + (trip.getEndTime() - trip.getStartTime());

			if (i < getItems().size() - 1)
			{
				Trip next = getItems().get(i + 1);
				totalStopsTime = totalStopsTime + (next.getStartTime() - trip.getEndTime());
			}
		}

		fromToRow.setText(getContext().getString(R.string.trips_show_all) + first.getStartAdress() + " - " + last.getEndAdress());
		timeRow.setText(TimeUtils.getTimeRangeFormat(getContext(), first.getStartTime(), last.getEndTime()));
		distanceRow.setText(TimeUtils.getDistanceFormat(getContext(), totalLenght));

		return row;

	}

	private View getTripView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout row;
		if (convertView == null)
		{
			row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.trip_list_row, parent, false);
		}
		else
		{
			row = (LinearLayout) convertView;
		}

		// Position 1 maps to trip 0 and 3 to trip 1; in the single-trip case position 0 also maps
		// to trip 0.
		Trip trip = getItems().get(position / 2);

		Typeface tf = Typeface.createFromAsset(super.getContext().getAssets(), FinderApplication.TypeFaceCommon);
		Typeface tfBold = Typeface.createFromAsset(super.getContext().getAssets(), FinderApplication.TypeFaceBold);

		TextView fromToRow = (TextView) row.findViewById(R.id.trips_list_row_from_to);
		TextView timeRow = (TextView) row.findViewById(R.id.trips_list_row_time);
		TextView distanceRow = (TextView) row.findViewById(R.id.trips_list_row_distance);

		fromToRow.setTypeface(tfBold);
		timeRow.setTypeface(tf);
		distanceRow.setTypeface(tf);

		// Only the last trip gets the driving prefix, and only while isDriving is set.
		if ((getItems().size() - 1) == position / 2 && isDriving)
		{
			fromToRow.setText(getContext().getText(R.string.trips_is_driving) + trip.getStartAdress() + " - " + trip.getEndAdress());
		}
		else
		{
			fromToRow.setText(trip.getStartAdress() + " - " + trip.getEndAdress());
		}

		timeRow.setText(TimeUtils.getTimeRangeFormat(getContext(), trip.getStartTime(), trip.getEndTime()));
		distanceRow.setText(TimeUtils.getDistanceFormat(getContext(), trip.getLengthKm()));

		return row;

	}

	private View getStopView(int position, View convertView, ViewGroup parent)
	{
		// Example: position 4 uses trip 1 as prev and trip 2 as next. The stop's place is where
		// trip 1 ended, and its time runs from trip 1's end to trip 2's start.
		Trip prev = getItems().get(position / 2 - 1);
		Trip next = getItems().get(position / 2);

		LinearLayout row;
		if (convertView == null)
		{
			row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.trip_stop_row, parent, false);
		}
		else
		{
			row = (LinearLayout) convertView;
		}

		Typeface tf = Typeface.createFromAsset(super.getContext().getAssets(), FinderApplication.TypeFaceCommon);
		Typeface tfBold = Typeface.createFromAsset(super.getContext().getAssets(), FinderApplication.TypeFaceBold);

		TextView placeRow = (TextView) row.findViewById(R.id.trip_row_stop_place);
		TextView timeRow = (TextView) row.findViewById(R.id.trip_row_stop_time);

		placeRow.setTypeface(tfBold);
		timeRow.setTypeface(tf);

		placeRow.setText(this.getContext().getResources().getString(R.string.route_stop) + " : " + prev.getEndAdress());
		timeRow.setText(TimeUtils.getTimeRangeFormat(getContext(), prev.getEndTime(), next.getStartTime()));

		return row;
	}

}
