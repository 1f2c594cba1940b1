package com.ralrazo.db;

import java.util.Date;

public class SQLSortColumn implements Comparable {
	private Object mobjSQLSortValue;
	private int miPage;
	private int miRow;
	private int miAscDesc;

	/**
	 * aiAscDesc multiplies every comparison, so 1 sorts ascending and -1 descending.
	 */
	public SQLSortColumn(Object aobjSQLSortValue, String asSortColumnType, int aiPage, int aiRow, int aiAscDesc) {
		// Null values are replaced by the lowest value of their type so they sort first
		if (aobjSQLSortValue instanceof SQLNull) {
			SQLNull lobjSQLNull = (SQLNull) aobjSQLSortValue;
			if (lobjSQLNull.getType() == 6) {
				// MIN_VALUE + 1 keeps nulls below every real value, while a real MIN_VALUE would
				// still tie with them.
				mobjSQLSortValue = new Integer(Integer.MIN_VALUE + 1);
			} else if (lobjSQLNull.getType() == 4) {
				mobjSQLSortValue = new Character((char) 0);
			} else if (lobjSQLNull.getType() == 5) {
				mobjSQLSortValue = new Long(Long.MIN_VALUE + 1);
			} else if (lobjSQLNull.getType() == 3) {
				mobjSQLSortValue = new String("");
			} else if (lobjSQLNull.getType() == 0) {
				mobjSQLSortValue = new String("");
			} else {
				// Any other null type becomes a Double, so it only compares with Double and Date values.
				mobjSQLSortValue = new Double(-Double.MAX_VALUE);
			}
		} else {
			mobjSQLSortValue = aobjSQLSortValue;
		}
		miPage = aiPage;
		miRow = aiRow;
		miAscDesc = aiAscDesc;
	}
	public Object getSQLSortValue() {
		return mobjSQLSortValue;
	}
	public int getRow() {
		return miRow;
	}
	public int getPage() {
		return miPage;
	}
	public int hashCode()  {
		return 31*mobjSQLSortValue.hashCode();
	}
	public String toString() {
		return mobjSQLSortValue.toString();
	}
	/**
	 * Both sides must hold the same value type, apart from Dates against the Double null placeholder,
	 * or the cast in compareTo throws ClassCastException.
	 */
	public int compareTo(Object aobjOther) {
		if (mobjSQLSortValue instanceof SQLNull) {
			return miAscDesc;
		}
		SQLSortColumn lobjSortColumn = (SQLSortColumn)aobjOther;
		if (mobjSQLSortValue instanceof String) {
			// Strings compare without regard to case.
			return miAscDesc * ((String)mobjSQLSortValue).toLowerCase().compareTo(((String)lobjSortColumn.mobjSQLSortValue).toLowerCase());
		} else if (mobjSQLSortValue instanceof Date) {
			if (!(lobjSortColumn.mobjSQLSortValue instanceof Date)) {
				return miAscDesc;
			}
			return miAscDesc * ((Comparable)mobjSQLSortValue).compareTo(lobjSortColumn.mobjSQLSortValue);
		} else if (mobjSQLSortValue instanceof Character) {
			return miAscDesc * ((Comparable)mobjSQLSortValue).compareTo(lobjSortColumn.mobjSQLSortValue);
		} else if (mobjSQLSortValue instanceof Integer) {
			return miAscDesc * ((Comparable)mobjSQLSortValue).compareTo(lobjSortColumn.mobjSQLSortValue);
		} else if (mobjSQLSortValue instanceof Long) {
			return miAscDesc * ((Comparable)mobjSQLSortValue).compareTo(lobjSortColumn.mobjSQLSortValue);
		} else {
			if (lobjSortColumn.mobjSQLSortValue instanceof Date) {
				return -miAscDesc;
			}
			return miAscDesc * ((Comparable)(Double)mobjSQLSortValue).compareTo(lobjSortColumn.mobjSQLSortValue);
		}		
	}
}
