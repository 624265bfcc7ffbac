/*
 * Lets the user tick and reorder vehicle column categories and keeps the result in the session
 * preferences. onCreate builds one row item per stored category, or per default settings column
 * when nothing is stored. Taps toggle checkboxes, the list's drag handling calls drop to move
 * items, and the menu can tick every item. onPause writes the selections back in the current row
 * order.
 */
package pl.valsaro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.SelectVehicleColumnsItem;
import pl.valsaro.adapters.VehicleColumsSelectorAdapter;
import pl.valsaro.map.gestures.TouchInterceptor;
import pl.valsaro.model.CategoryItem;
import pl.valsaro.net.api.Columns;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.ColumnNameTranslator;
import pl.valsaro.view.ColumnSelectorListRow;

public class VehicleColumnsSelector extends Activity implements TouchInterceptor.DropListener {
	private ListView listView;
	private VehicleColumsSelectorAdapter adapter;
	private List<SelectVehicleColumnsItem> items;
	private List<CategoryItem> storedItems;
	
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only ColumnSelectorListRow rows react, and a disabled checkbox is left as it is.
			if (view instanceof ColumnSelectorListRow) {
				ColumnSelectorListRow row = (ColumnSelectorListRow) view;
				if (row.getCheckbox().isEnabled())
					row.getCheckbox().setChecked(!row.getCheckbox().isChecked());
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_column_selection);
		listView = (ListView) findViewById(R.id.column_selection_list_view);
		listView.setCacheColorHint(0x00000000); 
		listView.setOnItemClickListener(onItemClickListener);
		((TouchInterceptor) listView).setDropListener(this);
		updateSelectedColumnsList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here stores the choices each time the screen is left, with no separate save
		// action.
		saveSelected();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.columns_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.columns_menu_select_all:
			selectAll(true);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateSelectedColumnsList() {
		items = new LinkedList<SelectVehicleColumnsItem>();
		ColumnNameTranslator translator = FinderApplication.Tools.getColumnNameTranslator();
		storedItems = FinderApplication.Tools.getSessionController().getPreferences().getSelectedColumns();
		// Stored settings win; the settings columns are used when nothing has been stored yet or
		// the stored list is empty.
		if (storedItems == null || storedItems.isEmpty()) {
			storedItems = Columns.Vehicle.getSettingsColumns();
		}
		// One row per category in stored order; every row is editable and shows the name from the
		// translator.
		for (CategoryItem category : storedItems) {
			SelectVehicleColumnsItem item = new SelectVehicleColumnsItem();
			item.setShownName(translator.getHumanReadableName(category.getName()));
			item.setName(category.getName());
			item.setEditable(true);
			item.setSelected(category.isSelected());
			item.setCategoryItem(new CategoryItem(category.getName(), category.getColumns(), category.isSelected(), category.isHidden(), category.isOptional()));
			items.add(item);
		}
		adapter = new VehicleColumsSelectorAdapter(this, items);
		listView.setAdapter(adapter);
	}

	private void saveSelected() {
		// Nothing is written before updateSelectedColumnsList has built both lists.
		if (items != null && storedItems != null) {
			LinkedList<CategoryItem> newList = new LinkedList<CategoryItem>();
			for (SelectVehicleColumnsItem it : items) {
				// Writes the choice into this screen's copies of the CategoryItems, so the defaults
				// stay the defaults, then stores them in the on-screen order so reordering is kept.
				it.getCategoryItem().setSelected(it.isSelected());
				newList.add(it.getCategoryItem());
			}
			FinderApplication.Tools.getSessionController().getPreferences().setSelectedColumns(newList);
		}
	}

	/**
	 * Marks every item and redraws the rows through notifyDataSetChanged; the menu passes true.
	 */
	private void selectAll(boolean selected) {
		if (items != null) {
			for (SelectVehicleColumnsItem it : items) {
				it.setSelected(selected);
			}
			adapter.notifyDataSetChanged();
		}

	}

	// moves a dragged item to its new position
	@Override
	public void drop(int from, int to) {
		// The target index applies to the list after removal: moving from 1 to 3 in A,B,C,D,E
		// first gives A,C,D,E and then A,C,D,B,E.
		SelectVehicleColumnsItem item = items.remove(from);
		items.add(to, item);
		adapter.notifyDataSetChanged();
	}
}
