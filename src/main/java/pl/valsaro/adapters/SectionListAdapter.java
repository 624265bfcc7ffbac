/*
 * Shows categories as header rows, each followed by its vehicles, in one flat list, with a name
 * filter and checkboxes that store observed vehicle ids. Added sections go into originalValues,
 * the filter's source, and into sectionsToDisplay, which every position lookup walks. Each section
 * takes one header slot plus one slot per vehicle. Filtering snapshots originalValues under the
 * lock and keeps, per section, only vehicles whose names contain the text. publishResults swaps in
 * the result and reruns the filter if the originals changed meanwhile.
 */
package pl.valsaro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.tools.HttpCachedBitmapDownloader;
import pl.valsaro.utils.AbstractCachedResourceDownloader;
import pl.valsaro.view.CategoryHeaderListRow;
import pl.valsaro.view.ObservedListRow;

public class SectionListAdapter extends BaseAdapter implements Filterable {

	private static final int TYPE_SECTION_HEADER = 0;
	private static final int TYPE_SECTION_ITEM = 1;
	private SectionListFilter filter;
	/**
	 * Guards originalValues and the modified flag, which the filter's background pass reads.
	 */
	private final Object lock = new Object();
	/**
	 * Set whenever originals change and cleared when the filter takes its snapshot; publishResults
	 * checks it to decide whether its result is stale.
	 */
	private boolean orginalValuesModified;
	private final Context context;
	private final List<Section> originalValues;
	private final HttpCachedBitmapDownloader downloader;

	/**
	 * After the first filter pass this is replaced by the filter's own list; sections are shared,
	 * not copied.
	 */
	private List<Section> sectionsToDisplay;

	private static class Section {
		private final Category category;
		private final List<LocalVehicle> items;

		public Section(Category category, List<LocalVehicle> items) {
			this.category = category;
			this.items = items;
		}
	}

	public SectionListAdapter(Context context) {
		this.context = context;
		this.originalValues = new LinkedList<Section>();
		// A separate list, so filtering can swap the displayed list without touching
		// originalValues.
		sectionsToDisplay = new LinkedList<Section>(originalValues);
		downloader = FinderApplication.Tools.getResourceCache();
	}

	public void addSection(Category category, List<LocalVehicle> flatItemsList) {
		Section section = new Section(category, flatItemsList);
		synchronized (lock) {
			orginalValuesModified = true;
			originalValues.add(section);
		}
		sectionsToDisplay.add(section);
	}

	public void clear() {
		synchronized (lock) {
			orginalValuesModified = true;
			originalValues.clear();
		}
		sectionsToDisplay.clear();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Section section : sectionsToDisplay) {
			// Example: sections with 2 and 0 vehicles give (1+2) + (1+0) = 4 rows.
			count += 1 + section.items.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Trace with section A of 2 vehicles and B of 1: position 0 gives A itself, 1 and 2 give
		// A's vehicles, 3 gives B, 4 gives B's vehicle, and 5 or more returns null.
		int relativePosition = position;
		for (Section section : sectionsToDisplay) {
			if (relativePosition == 0) {
				return section;
			}
			int size = 1 + section.items.size();
			if (relativePosition < size) {
				return section.items.get(relativePosition - 1);
			}
			relativePosition -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever filtering changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int relativePosition = position;
		int sectionIndex = 0;
		for (Section section : sectionsToDisplay) {
			if (relativePosition == 0) {
				return getHeaderView(section.category, sectionIndex, convertView, parent);
			}
			int size = 1 + section.items.size();
			if (relativePosition < size) {
				return getItemView(section.items.get(relativePosition - 1), convertView, parent);
			}
			relativePosition -= size;
			sectionIndex++;
		}
		return null;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused; publishResults reruns through this same field.
		if (filter == null) {
			filter = new SectionListFilter();
		}
		return filter;
	}

	class SectionListFilter extends Filter {

		private CharSequence prefix;

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Kept so publishResults can rerun with the same text if the originals changed.
			this.prefix = prefix;
			FilterResults results = new FilterResults();

			List<Section> list;
			synchronized (lock) {
				orginalValuesModified = false;
				// Works on a copy, so later addSection or clear calls do not change the list being
				// filtered.
				list = new ArrayList<Section>(originalValues);
			}

			if (prefix == null || prefix.length() == 0) {
				results.values = list;
				results.count = list.size();
			} else {
				filterItems(prefix, results, list);
			}
			return results;
		}

		private void filterItems(CharSequence prefix, FilterResults results, List<Section> values) {
			String prefixString = prefix.toString().toLowerCase();

			final int count = values.size();
			final List<Section> newValues = new ArrayList<Section>(count);

			for (int i = 0; i < count; i++) {
				final Section value = values.get(i);
				final List<LocalVehicle> newItems = new ArrayList<LocalVehicle>();
				for (LocalVehicle item : value.items) {
					// Vehicles without a name never pass a non-empty filter.
					if (item.getName() == null) {
						continue;
					}
					final String valueText = item.getName().toLowerCase();
					// A case-insensitive substring match anywhere in the name, so "an" matches
					// "Van 3".
					if (valueText.contains(prefixString)) {
						newItems.add(item);
					}
				}
				// A section left with no matching vehicles is dropped, header included.
				if (!newItems.isEmpty()) {
					// The vehicles themselves are shared, so ticking a filtered row also changes
					// the unfiltered section.
					newValues.add(new Section(value.category, newItems));
				}
			}

			results.values = newValues;
			// The count is the number of sections, not rows.
			results.count = newValues.size();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			sectionsToDisplay = (List<Section>) results.values;
			synchronized (lock) {
				// A stale result is still installed, but notification is skipped and the filter
				// reruns on fresh originals; that run notifies instead.
				if (orginalValuesModified) {
					filter.filter(prefix);
					return;
				}
			}

			// An empty result invalidates the list rather than just reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		// Two types matching the header and item constants, so recycled views reach getHeaderView
		// and getItemView only with the matching row class.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int relativePosition = position;
		for (Section section : sectionsToDisplay) {
			if (relativePosition == 0) {
				return TYPE_SECTION_HEADER;
			}
			int size = 1 + section.items.size();
			if (relativePosition < size) {
				return TYPE_SECTION_ITEM;
			}
			relativePosition -= size;
		}
		return -1;
	}

	protected View getHeaderView(final Category category, int index, View convertView, ViewGroup parent) {
		CategoryHeaderListRow result= (CategoryHeaderListRow) convertView;
		if (convertView == null) {
			result = new CategoryHeaderListRow(context);
		} 
		result.setHeaderText(category.getName());
		setHeaderIcon(category, result);
		return result;
	}

	private void setHeaderIcon(final Category category, final CategoryHeaderListRow result) {
		String iconUrl = category.getIconUrl();
		// The icon is cleared and the tag set first, so a recycled row never shows the previous
		// category's icon while this one loads.
		result.setIcon(null);
		result.setTag(category);
		if (!TextUtils.isEmpty(iconUrl)) {
			
			// A cached bitmap is set at once; on a miss the icon arrives later through the
			// callback.
			Bitmap bitmap = downloader.getResourceSync(iconUrl);
			if (bitmap==null) {
				downloader.getResourceAsync(iconUrl, new AbstractCachedResourceDownloader.ResourceReadyCallback<String, Bitmap>() {
					
					@Override
					public void onResourceReady(String identifier, Bitmap resource) {
						// a late icon is set only while the row still shows this category
						if (result.getTag() == category) {
							result.setIcon(resource);
						}
					}
				});
			} else {
				result.setIcon(bitmap);
			}
		}
	}

	protected View getItemView(final LocalVehicle item, View convertView, ViewGroup parent) {
		ObservedListRow result = (ObservedListRow) convertView;
		if (convertView == null) {
			result = new ObservedListRow(context);
		} 
		result.setVehicleName(item.getName());
		result.setVehicleDetails(item.getSubName());
		// The listener is replaced before setChecked, so the change fires for this row's vehicle
		// rather than the one the recycled row showed before; it writes back the vehicle's current
		// state.
		result.getCheckbox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setSelected(isChecked);
				FinderApplication.Tools.getSessionController().getPreferences().changeObservedObjectId(item.getId(), isChecked);
			}
		});
		result.getCheckbox().setChecked(item.isSelected());
		return result;
	}

	/**
	 * Changes only the vehicles in the currently displayed, filtered sections, and saves each id
	 * as a tick does: rows that are not shown are never rebound, so their stored ids would stay.
	 */
	public void selectAllFiltered(boolean select) {
		for (Section section : sectionsToDisplay) {
			for (LocalVehicle localVehicle : section.items) {
				localVehicle.setSelected(select);
				FinderApplication.Tools.getSessionController().getPreferences().changeObservedObjectId(localVehicle.getId(), select);
			}
		}
		// Refreshes visible rows so their checkboxes rebind to the new selection.
		notifyDataSetChanged();		
	}

}
