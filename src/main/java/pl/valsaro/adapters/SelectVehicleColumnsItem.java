/*
 * A mutable holder for one column choice: an internal name, a display name, the linked category
 * item, and flags for whether the user may change it and whether it is selected.
 */
package pl.valsaro.adapters;

import pl.valsaro.model.CategoryItem;

public class SelectVehicleColumnsItem
{
	private String name;
	private String shownName;
	private boolean editable;
	/**
	 * Changed by the selector's checkbox only when editable; a non-editable item is shown checked
	 * whatever this holds.
	 */
	private boolean selected;
	private CategoryItem categoryItem;

	public String getShownName()
	{
		return shownName;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isEditable()
	{
		return editable;
	}


	public void setCategoryItem(CategoryItem categoryItem)
	{
		this.categoryItem = categoryItem;
	}


	public CategoryItem getCategoryItem()
	{
		return categoryItem;
	}

	public void setShownName(String shownName)
	{
		this.shownName = shownName;
    }


	public void setName(String name)
	{
		this.name = name;
	}


	public String getName()
	{
		return name;
	}


	public boolean isSelected()
	{
		return selected;
	}


	public void setSelected(boolean isSelected)
	{
		this.selected = isSelected;
	}

}
