/*
 * Holds one selectable category entry: a name, its column names, and selected, hidden and optional
 * flags. The column array is copied on the way in and on the way out.
 */
package pl.valsaro.model;

import java.util.List;

public class CategoryItem {

	private boolean selected;
	private String name;
	private boolean hidden;
	private boolean optional;
	private String[] columns;

	public CategoryItem() {}

	public CategoryItem(String name, String[] columns, boolean selected, boolean hidden, boolean optional) {
		super();
		this.selected = selected;
		this.name = name;
		this.hidden = hidden;
		this.optional = optional;
		// The array is cloned, so later changes to the caller's array do not reach this item.
		// getColumns and setColumns copy the same way.
		this.columns = columns == null ? null : columns.clone();
	}

	public boolean isSelected() {return selected;}
	public boolean isHidden() {return hidden;}
	public boolean isOptional() {return optional;}

	public void setOptional(boolean val){
		optional = val;
	}

	public void setHidden(boolean val){
		hidden = val;
	}

	public void setSelected(boolean val){
		selected = val;
	}

	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public String[] getColumns() {return columns == null ? null : columns.clone();}
	public void setColumns(String[] columns) {this.columns = columns == null ? null : columns.clone();}

	/**
	 * Only optional items are printed, each as [name:selected]. For example, optional a (selected)
	 * and optional b (not selected) give "[a:true][b:false]". A null list, or one with no optional
	 * items, gives an empty string.
	 */
	public static String printColumns(List<CategoryItem> columns){
		StringBuilder sb = new StringBuilder();
		if(columns!=null){
			for (CategoryItem categoryItem : columns) {
				if(categoryItem.isOptional()){
					sb.append("[").append(categoryItem.getName()).append(":").append(categoryItem.isSelected()).append("]");
				}
			}
		}
		return sb.toString();
	}
}
