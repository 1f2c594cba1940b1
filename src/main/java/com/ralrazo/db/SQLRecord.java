/*
 * Holds one row of column values in a Hashtable whose String keys are upper-cased on get, put and
 * containsKey, so lookups ignore case. It also carries per-row sort value, sort column, sort
 * column type and a visibility flag.
 */
package com.ralrazo.db;

import java.util.Hashtable;

public class SQLRecord extends Hashtable {
	Object mobjSortValue = null;
	private int miSortColumn = 0;
	private boolean mbVisible = true;
	private String msSortColumnType = null;

	/**
	 * Only get, put and containsKey fold case, so inherited methods such as remove use the key as
	 * given. A null key throws from getClass.
	 */
	public Object get(Object aobjKey) {
		if (aobjKey.getClass().getName().equalsIgnoreCase("java.lang.String")) {
			return super.get(((String)aobjKey).toUpperCase());
		} else {
			return super.get(aobjKey);
		}
	}
	public Object put(Object aobjKey, Object aobjData) {
		if (aobjKey.getClass().getName().equalsIgnoreCase("java.lang.String")) {
			return super.put(((String)aobjKey).toUpperCase(), aobjData);
		} else {
			return super.put(aobjKey, aobjData);
		}
	}
	public boolean containsKey(Object aobjKey) {
		if (aobjKey.getClass().getName().equalsIgnoreCase("java.lang.String")) {
			return super.containsKey(((String)aobjKey).toUpperCase());
		} else {
			return super.containsKey(aobjKey);
		}
	}
	public void setSortValue(Object aobjSortValue) {
		mobjSortValue = aobjSortValue;
	}
	public Object getSortValue() {
		return mobjSortValue;
	}
	public void setSortColumn(int aiSortColumn) {
		miSortColumn = aiSortColumn;
	}
	public int getSortColumn() {
		return miSortColumn;
	}
	public void setSortColumnType(String asSortColumnType) {
		msSortColumnType = asSortColumnType;
	}
	public String getSortColumnType() {
		return msSortColumnType;
	}
	public boolean isVisible() {
		return mbVisible;
	}
	/**
	 * Despite its name, this overload sets the visibility flag.
	 */
	public void isVisible(boolean abVisible) {
		mbVisible = abVisible;
	}
}
