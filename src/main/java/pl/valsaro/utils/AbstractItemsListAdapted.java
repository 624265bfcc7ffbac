/*
 * Keeps its own list of items, and updateItems replaces that list wholesale and then notifies the
 * view. Count, item and id are all read from this list, and subclasses supply getView.
 */
package pl.valsaro.utils;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items; subclasses build the rows.
 * @param <T> type of the items
 */
public abstract class AbstractItemsListAdapted<T> extends BaseAdapter {

	private final Context context;
	/**
	 * getItems returns this list itself, so any edit made through it does not call
	 * notifyDataSetChanged.
	 */
	private final List<T> items = new ArrayList<T>();

	public AbstractItemsListAdapted(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public List<T> getItems() {
		return items;
	}

	/**
	 * Replaces the items with a copy of the given ones (null clears them) and refreshes the list.
	 */
	public void updateItems(List<T> newItems) {
		items.clear();
		if (newItems != null) {
			items.addAll(newItems);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a row's id changes whenever items are reordered or
		// replaced.
		return position;
	}
}
