/*
 * Stores one vehicle as an id plus two parallel lists, column names and string values, where the
 * value for a name sits at the same index as the name. Typed getters look a column up by name and
 * parse the matching value. toString and getAddress build display text from well-known columns.
 * The Parcelable part writes and reads id, names and values in one fixed order. When built with
 * the values-only constructor, names must be supplied through updateColumnsNames before any
 * lookup.
 */
package pl.valsaro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasa przechowuje informacje na temat pojedynczego pojazdu
 */
public class Vehicle implements Serializable, Parcelable{

	private static final long serialVersionUID = 2937053115175177022L;
	private static final String DESCRIPTION_POSTFIX = "Description";

	private final long id;

	private List<String> columns;
	private final List<String> columnValues;
	
	/**
	 * Leaves columns null. getString, hasColumn, getColumnsCount and the text builders all
	 * dereference it, so updateColumnsNames must run first.
	 */
	public Vehicle(long id, List<String> columnValues) {
		if (columnValues==null){
			throw new IllegalStateException("columnValues parameter cannot be null");
		}
		this.id = id;
		this.columnValues = columnValues;
	}

	public Vehicle(long id, List<String> columns, List<String> columnValues) {
		if (columns==null){
			throw new IllegalStateException("columns parameter cannot be null");
		}
		if (columnValues==null){
			throw new IllegalStateException("columnValues parameter cannot be null");
		}
		// Equal sizes keep the index of a name valid as the index of its value.
		if (columns.size()!=columnValues.size()){
			throw new IllegalStateException("columnValues and columns sizes must equals");
		}
		this.id = id;
		this.columns = columns;
		this.columnValues = columnValues;
	}

    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        public Vehicle createFromParcel(Parcel in) {
        	return new Vehicle(in);
        }
        public Vehicle[] newArray(int size) {
        	return new Vehicle[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes: id, then names, then values. Both lists are
     * always non-null afterwards.
     */
    public Vehicle(Parcel in) {
		id = in.readLong();
		
	    columns = new ArrayList<String>();
	    in.readStringList(columns);
	    
	    columnValues = new ArrayList<String>();
	    in.readStringList(columnValues);
    }
	
	public long getId() {
		return id;
	}
	
	/**
	 * Replaces the name list by reference, with no size check against the values.
	 */
	public void updateColumnsNames(List<String> columns){
		this.columns = columns;
	}
	

	public String getString(String column) {
		int i = columns.indexOf(column);
		if (i == -1){
			throw new IllegalStateException("Vehicle doesn't contains column "+column);
		}
		return columnValues.get(i);
	}

	/**
	 * Looks up the paired description column, e.g. Status becomes StatusDescription. Returns null
	 * instead of throwing when that column is missing.
	 */
	public String getStringDescription(String column) {
		int i = columns.indexOf(column + DESCRIPTION_POSTFIX);
		return i == -1 ? null : columnValues.get(i);
	}

	public long getLong(String column) {
		return Long.valueOf(getString(column));
	}

	public int getInteger(String column) {
		return Integer.valueOf(getString(column));
	}
	
	public float getFloat(String column) {
		// Accepts a comma decimal separator: "12,5" becomes "12.5" and parses to 12.5.
		return Float.valueOf(getString(column).replace(",", "."));
	}
	
	public boolean getBoolean(String column) {
		// Boolean.valueOf yields true only for "true" in any letter case. Every other text,
		// including "1", gives false.
		return Boolean.valueOf(getString(column));
	}
	
	public boolean hasColumn(String column) {
		return columns.indexOf(column)!=-1;
	}

	public int getColumnsCount() {
		return columns.size(); 
	}
	
	public String toDebugString(){
		StringBuffer sb = new StringBuffer("Vehicle [");
		for (int i = 0; i < columnValues.size(); i++) {
			sb.append(columns.get(i)).append('=').append(columnValues.get(i)).append(", ");
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public String toString(){
		if (hasColumn("Name")){
			// Once Name exists, DriverName and RegistrationPlate must exist too, or getString
			// throws.
			return "["+id+"] "+getString("Name")+" "+getString("DriverName")+" "+getString("RegistrationPlate");
		}else{
			return "["+id+"]";
		}
	}

	public String getAddress() { 
		StringBuilder address = new StringBuilder();
		if (hasColumn("Street")){
			address.append(getString("Street"));
		}
		
		if (hasColumn("City")){
			String city = getString("City");
			if (city!=null && city.length()>0){
				if (address.length()>0){
					address.append(", ");
				}
				address.append(city);
			}
		}
		
		// the country is left out when it is Poland
		if (hasColumn("Country")){
			String country = getString("Country");
			if (country!=null && country.length()>0){
				if (!country.toLowerCase().equals("polska")){
					if (address.length()>0){
						address.append(", ");
					}
					address.append(country);
				}
			}
		}
		
		// Coordinates appear as latitude;longitude only when street, city and country added
		// nothing.
		if (address.length()==0 && hasColumn("Longitude") && hasColumn("Latitude")){
			address.append(getString("Latitude"));
			address.append(";");
			address.append(getString("Longitude"));
		}
		return address.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(id);
		parcel.writeStringList(columns);
		parcel.writeStringList(columnValues);
	}
}
