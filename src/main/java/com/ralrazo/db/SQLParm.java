/*
 * Describes one parameter of a query: its name, kind, data type, position, default and current
 * value. Every field except the position is a string, and each field starts unset until a
 * constructor or setter fills it.
 */
package com.ralrazo.db;

//==========================================================================
//==========================================================================
// A class that contains the info about parameters for a QUERY:
// a query can have 0..n parameters
public class SQLParm
{
	private
		String msParmName = null;

	private
		String msParmType = null;
	
	/**
	 * Data type name such as "String", which isParmDataTypeString tests.
	 */
	private
		String msParmDataType = null;
	
	/**
	 * -1 marks a position that has not been set; setParmPosition accepts any int.
	 */
	private
		int miParmPosition = -1;
	
	/**
	 * Default and value are separate fields, so setting a value leaves the default intact, and
	 * nothing here falls back from one to the other.
	 */
	private
		String msParmDefault = null;
	
	private
		String msParmValue = null;

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		SQLParm()
	{

	}
	

    public
		SQLParm(final String asParmName)
	{
    	// Only the name is filled; type, data type, default and value stay null.
    	msParmName = asParmName;
	}

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public void setParmName(final String asParmName) { msParmName = asParmName; }
    public String getParmName() { return msParmName; }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public void setParmType(final String asParmType) { msParmType = asParmType; }
    public String getParmType() { return msParmType; }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public void setParmDataType(final String asParmDataType) { msParmDataType = asParmDataType; }
    public String getParmDataType() { return msParmDataType; }
    /**
     * True only when the data type equals "String" ignoring case, e.g. "string" passes but
     * "varchar" does not. It throws NullPointerException if no data type has been set.
     */
    public boolean isParmDataTypeString() { if( getParmDataType().equalsIgnoreCase("String") ) { return true; } return false; }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public void setParmPosition(final int aiParmPosition) { miParmPosition = aiParmPosition; }
    public int getParmPosition() { return miParmPosition; }
	
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public void setParmDefault(final String asParmDefault) { msParmDefault = asParmDefault; }
    public String getParmDefault() { return msParmDefault; }
	
	//-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public void setParmValue(final String asParmValue) { msParmValue = asParmValue; }
    public String getParmValue() { return msParmValue; }
}
