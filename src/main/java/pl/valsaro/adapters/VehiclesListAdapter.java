/*
 * Feeds vehicle rows to an Android list. It keeps a master copy of the vehicles it was given,
 * shows a possibly filtered subset through the ArrayAdapter, and fills each recycled
 * VehicleListRow with name, address, time, speed, engine state and a remote icon. updateItems
 * replaces both the master copy and the shown items. The nested filter copies the master copy
 * under a shared lock on a worker thread, matches by name or plate, then replaces the shown items.
 * Icons come from a shared bitmap cache, keyed by the URL found for each vehicle id in
 * idUrlMapping.
 */
package pl.valsaro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.valsaro.FinderApplication;
import pl.valsaro.model.Vehicle;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.HttpCachedBitmapDownloader;
import pl.valsaro.utils.AbstractCachedResourceDownloader;
import pl.valsaro.utils.TimeUtils;
import pl.valsaro.view.VehicleListRow;

public final class VehiclesListAdapter extends ArrayAdapter<Vehicle> implements Filterable {
	
	/**
	 * Sposób sortowania rekordów.
	 */
	public static int SortType = R.id.vehicle_list_sort_nazwa;
	
	/**
	 * Filtr rekordów.
	 */
	private VehicleListFilter filter;
	
	/**
	 * Obiekt - mutex dla synchronizacji.
	 */
	private final Object lock = new Object();
	
	/**
	 * Shared bitmap cache taken from the application; setItemIcon checks it synchronously first
	 * and then loads asynchronously.
	 */
	private final HttpCachedBitmapDownloader downloader = FinderApplication.Tools.getResourceCache();
	
	/**
	 * Cache.
	 */
	private final List<Vehicle> originalValues = new LinkedList<Vehicle>();
	
	/**
	 * Lista rekordów - na podstawie której generowana jest lista.
	 */
	private List<Vehicle> vehiclesToDisplay = new LinkedList<Vehicle>(originalValues);
	
	/**
	 * Maps a vehicle id to its icon URL; while this is null, or for ids not in it, rows show no
	 * bitmap icon.
	 */
	private Map<Long,String> idUrlMapping;
	
	/**
	 * Modyfikacja oryginalnej listy.
	 */
	private boolean orginalValuesModified;
	
	public VehiclesListAdapter(final Context context) {
		super(context, 0);
	}
	
	/**
	 * Created lazily and then reused, so every caller gets the same filter instance.
	 */
	public Filter getFilter() {
		if (filter == null) {
			filter = new VehicleListFilter();
		}
		return filter;
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final VehicleListRow row;
		
		// A null convertView means there is no row to recycle; a recycled row is overwritten field
		// by field, so every setter below must run for each position.
		if (convertView == null) {
			row = new VehicleListRow(getContext());
		}
		else {
			row = (VehicleListRow) convertView;
		}
		final Vehicle vehicle = getItem(position);
		
		row.setVehicleIcon(R.drawable.group_marker);
		row.setVehicleName(getNameRow(vehicle));
		row.setVehicleDetails(getDescriptionRow(vehicle));
		row.setVehicleTime(getTime(vehicle));
		row.setVehicleSpeed(getSpeedRow(getContext(), vehicle));
		final boolean engineOn = vehicle.getBoolean("EngineOn");
		row.setEngineEnabled(engineOn);
		// Runs last because it also tags the row with the vehicle that the async icon callback
		// compares against.
		setItemIcon(vehicle, row);
		return row;
	}
	
	public static String getNameRow(final Vehicle vehicle) {
		// For example, with the driver sort selected the title is DriverName, with the
		// registration sort it is RegistrationPlate, and with any other SortType value it is Name.
		final String column = (SortType == R.id.vehicle_list_sort_kierowca) ? "DriverName" : 
			((SortType == R.id.vehicle_list_sort_rejestracja) ? "RegistrationPlate" : "Name");
		return vehicle.getString(column);
	}
	
	public static long getTime(final Vehicle vehicle) {
		final String date = vehicle.getString("DeviceTime");
		// DeviceTime is held as text and converted to a long by TimeUtils.
		return TimeUtils.parseDate(date);
	}
	
	public static String getDescriptionRow(final Vehicle vehicle) {
		return vehicle.getAddress();
	}
	
	public static String getSpeedRow(final Context c, final Vehicle vehicle) {
		final float speed = vehicle.getFloat("Speed");
		return TimeUtils.getSpeedFormat(c, speed);
	}
	
	/**
	 * @param items
	 *            Lista encji do wyświetlenia.
	 */
	public void updateItems(final List<Vehicle> items) {
		// quick restore original list; under the lock, as the filter thread copies it
		synchronized (lock) {
			this.originalValues.clear();
			this.originalValues.addAll(items);
		}
		
		// trick to deactivate notifyChanged mechanism
		this.setNotifyOnChange(false);
		// clear and fill without notifying on every change
		this.clear();
		
		for (final Vehicle item : items) {
			this.add(item);
		}
		
		this.setNotifyOnChange(true);
		// One notification after all the adds, so the list redraws once instead of once per
		// vehicle.
		this.notifyDataSetChanged();
	}
	
	public void setIdUrlMapping(Map<Long, String> idUrlMapping) {
		this.idUrlMapping = idUrlMapping;
	}
	
	private void setItemIcon(final Vehicle item, final VehicleListRow row) {
		// Cleared first so a recycled row does not keep the previous vehicle's bitmap while its
		// own icon loads or when it has none.
		row.setVehicleBitmapIcon(null);
		// The tag must be set before any load starts; the callback compares it by identity, so a
		// row already reused for another vehicle ignores a late bitmap.
		row.setTag(item);
		if(idUrlMapping != null && idUrlMapping.containsKey(item.getId())) {
			final String iconUrl = idUrlMapping.get(item.getId());
			if (!TextUtils.isEmpty(iconUrl)) {
				// The cache is checked synchronously first. A null result starts an async load
				// whose callback sets the bitmap on this same row object while it still shows item.
				final Bitmap icon = downloader.getResourceSync(iconUrl);
				if(icon == null) {
					downloader.getResourceAsync(iconUrl, new AbstractCachedResourceDownloader.ResourceReadyCallback<String, Bitmap>(){
						@Override
						public void onResourceReady(String identifier, Bitmap resource) {
							if (row.getTag() == item) {
								row.setVehicleBitmapIcon(resource);
							}
						}});
				}
				else {
					row.setVehicleBitmapIcon(icon);
				}
			}
		}
	}
	
	/**
	 * Filters against originalValues rather than the shown items, so both narrowing and widening
	 * the query start from the full set.
	 */
	class VehicleListFilter extends Filter {
		
		private CharSequence prefix;
		
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			final FilterResults results = new FilterResults();
			
			// Lowercased once here; the match helpers lowercase each field as well, which makes
			// matching case-insensitive.
			final String localConstraint = constraint == null ? null : constraint.toString().toLowerCase();
			
			// A null or empty query returns a copy of every stored vehicle, which restores the
			// full list.
			if ((localConstraint == null) || (localConstraint.length() == 0)) {
				final ArrayList<Vehicle> list;
				synchronized (lock) {
					list = new ArrayList<Vehicle>(originalValues);
				}
				results.values = list;
				results.count = list.size();
			}
			else {
				
				final ArrayList<Vehicle> list;
				// Copied under the lock so updateItems on the UI thread cannot change the list
				// while it is being scanned.
				synchronized (lock) {
					list = new ArrayList<Vehicle>(originalValues);
				}
				final ArrayList<Vehicle> nlist = new ArrayList<Vehicle>();
				
				for (final Vehicle v : list) {
					// Substring match on either field; for example the query wx 1 matches a plate
					// WX 12345, whatever its case.
					if (isNameMatch(v, localConstraint) || isRegistrationPlateMatch(v, localConstraint)) {
						nlist.add(v);
					}
				}
				
				results.values = nlist;
				results.count = nlist.size();
			}
			return results;
		}
		
		private boolean isNameMatch(final Vehicle v, final String constraint) {
			// hasColumn is checked first, so a vehicle without the column is simply not matched.
			return (v.hasColumn("Name")) && (v.getString("Name").toLowerCase().contains(constraint));
		}
		
		private boolean isRegistrationPlateMatch(final Vehicle v, final String constraint) {
			return (v.hasColumn("RegistrationPlate"))
					&& (v.getString("RegistrationPlate").toLowerCase().contains(constraint));
		}
		
		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Runs on the UI thread; the shown items are rebuilt from the filtered copy while
			// originalValues stays unchanged.
			final List<Vehicle> list = (List<Vehicle>) results.values;
			
			VehiclesListAdapter.this.clear();
			for (final Vehicle v : list) {
				VehiclesListAdapter.this.add(v);
			}
		}
	}
}
