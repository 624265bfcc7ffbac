/*
 * A TextWatcher that re-filters a SectionListAdapter with the whole current text on each change.
 * It ignores the before and after callbacks.
 */
package pl.valsaro.activities;

import android.text.Editable;
import android.text.TextWatcher;

import pl.valsaro.adapters.SectionListAdapter;

/**
 * Filters the adapter by the typed text on every change.
 */
public class SimpleTextFilterWatcherForSectionListAdapter implements TextWatcher {

	/**
	 * The adapter whose filter every change drives. It is fixed at construction.
	 */
	private final SectionListAdapter adapter;

	public SimpleTextFilterWatcherForSectionListAdapter(SectionListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A copy is passed: the filter runs later on its own thread while the text may change.
		adapter.getFilter().filter(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing to do
	}
}
