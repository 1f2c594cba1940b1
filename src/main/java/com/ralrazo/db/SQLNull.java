/*
 * Marks a database NULL while still recording which kind of column it came from, using the type
 * constants below. It prints as "Null", offers a zero for numeric use, and sorts ahead of any
 * non-null value when compared.
 */
package com.ralrazo.db;

public
	class SQLNull implements Comparable
{
	/**
	 * Defaults to OTHER (0) until the constructor sets it.
	 */
	private
		int miType = 0;
	
	public static final int OTHER     = 0;
	public static final int NUMERIC   = 1;
	public static final int BIT       = 2;
	public static final int DATETYPE  = 3;
	public static final int CHARACTER = 4;
	public static final int LONG      = 5;
	public static final int INTEGER   = 6;

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		SQLNull(int aiType)
	{
		// Any int is accepted; values outside 0 to 6 match none of the constants.
		miType = aiType;
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public int getType() { return miType; }

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public static double doubleValue() { return (double)0; }

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		String toString()
	{
		// Fixed text regardless of the type code, e.g. new SQLNull(SQLNull.DATETYPE) also prints
		// "Null".
		return ("Null");
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		int compareTo(Object o)
	{
		// Returns -1 against any other value, so a null sorts before it; two SQLNull values
		// compare as equal.
		if (o instanceof SQLNull)
			return 0;
		return -1;
	}
}
