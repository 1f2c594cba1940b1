/*
 * Holds one result column's display settings: its name, caption text, logical type and a set of
 * named display flags. The logical type is kept as written and translated on demand, to a small
 * code by getColumnTypeNumber and to a SQL type name by getColumnType. Each setCA method records
 * at most one flag under its own key. getColumnAttributes joins the recorded flags into one
 * string, which getColumnLabel appends to the caption.
 */
package com.ralrazo.db;

//==========================================================================
//==========================================================================
// A class to maintain the attributes of the Column's Header (or Label)
public class SQLColumnHeader
{
	/**
	 * The name the header is created with; setColumnName can replace it later.
	 */
	private
		String msColumnName = null;
	
	/**
	 * Logical type name such as "String" or "DateTime". It stays null until setColumnType is
	 * called, and both type getters dereference it, so calling either one first throws
	 * NullPointerException.
	 */
	private
		String msColumnType = null;
	
	private
		String msColumnText = null;
	
	private
		int miOrdinalPosition = -1;
	
	private
		String msColumnAttributes = null;
	
	/**
	 * Flags are keyed by attribute name, so setting the same flag twice keeps only the newer
	 * value; a Hashtable accepts no null keys or values.
	 */
	private
		java.util.Hashtable mobjColumnAttributes = null;
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		SQLColumnHeader(final String asColumnName)
	{
		// The name is stored as given; null is not rejected.
		msColumnName = asColumnName;
		
		// Created here so that the setCA methods and getColumnAttributes never meet a null table.
		mobjColumnAttributes = new java.util.Hashtable();
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setColumnName(final String asColumnName) { msColumnName = asColumnName; }
    public String getColumnName() { return msColumnName; }

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public String getColumnLabel()
	{
		// Joins caption and flags with one space, e.g. text "Total" with flag "-SUM" gives "Total
		// -SUM". With no flags a trailing space remains, and an unset caption prints as "null".
		return getColumnText() + " " + getColumnAttributes();
	}

	//-----------------------------------------------------------------------
	// values can be:
	// - String
	// - SmallNumber
	// - BigNumber
	// - DateTime
	// - Password
	//-----------------------------------------------------------------------
	public void setColumnType(final String asColumnType) { msColumnType = asColumnType; }
	/**
	 * Codes 1 to 5 follow the order of the list above, and the match ignores case; any other name,
	 * including "Number", gives 0.
	 */
	public int getColumnTypeNumber()
	{
		if( msColumnType.equalsIgnoreCase("String") ) { return 1; }
		if( msColumnType.equalsIgnoreCase("SmallNumber") ) { return 2; }
		if( msColumnType.equalsIgnoreCase("BigNumber") ) { return 3; }
		if( msColumnType.equalsIgnoreCase("DateTime") ) { return 4; }
		if( msColumnType.equalsIgnoreCase("Password") ) { return 5; }
		
		return 0;
	}
    /**
     * Maps to SQL type names, e.g. "smallnumber" gives "int" and "Password" gives "varbinary".
     * "Number" is accepted here as well, and an unrecognized name such as "bit" is returned
     * exactly as written.
     */
    public String getColumnType()
    {
		if( msColumnType.equalsIgnoreCase("String") ) { return "varchar"; }
		if( msColumnType.equalsIgnoreCase("SmallNumber") ) { return "int"; }
		if( msColumnType.equalsIgnoreCase("BigNumber") ) { return "numeric"; }
		if( msColumnType.equalsIgnoreCase("Number") ) { return "numeric"; }
		if( msColumnType.equalsIgnoreCase("DateTime") ) { return "datetime"; }
		if( msColumnType.equalsIgnoreCase("Password") ) { return "varbinary"; }
		
		return msColumnType;
    }
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setColumnText(final String asColumnText) { msColumnText = asColumnText; }
	/**
	 * The caption used by getColumnLabel; it is null until setColumnText is called.
	 */
	public String getColumnText() { return msColumnText; }

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public String getColumnAttributes()
	{
		java.util.Enumeration lobjColumnAttributesEnum;
		StringBuffer lobjColumnAttributes;
		
		lobjColumnAttributes = new StringBuffer();
		
		// Hashtable enumeration order follows hashing, not the order the flags were set, so the
		// flags may appear in any order.
		lobjColumnAttributesEnum = mobjColumnAttributes.elements();
		
		while( lobjColumnAttributesEnum.hasMoreElements() )
		{
			lobjColumnAttributes.append( lobjColumnAttributesEnum.nextElement() + " " );
		}
		// Trim drops the space after the last flag; with no flags the result is an empty string.
		return lobjColumnAttributes.toString().trim();
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAGroup(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			// Unlike the other flags, GROUP puts "=" before its data, e.g. data "Region" gives
			// "-GROUP=Region"; null data gives a bare "-GROUP".
			final String lsAttrValue = "-GROUP" + (asData != null ? "=" + asData : "");
			// Trim can only remove trailing whitespace that comes from the data, since the value
			// always starts with "-".
			mobjColumnAttributes.put( "GROUP", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAStack(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			// Data is appended with no separator, e.g. data "2" gives "-STACK2"; each remaining
			// setCA method follows this same pattern under its own key.
			final String lsAttrValue = "-STACK" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "STACK", lsAttrValue.trim() );
		}
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAStyle(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-STYLE" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "STYLE", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAHighlight(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-HIGHLIGHT" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "HIGHLIGHT", lsAttrValue.trim() );
		}
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCALeft(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-LEFT" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "LEFT", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCARight(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-RIGHT" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "RIGHT", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCACenter(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-CENTER" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "CENTER", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCANoRepeat(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-NOREPEAT" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "NOREPEAT", lsAttrValue.trim() );
		}
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCALink(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-LINK" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "LINK", lsAttrValue.trim() );
		}
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAID(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-ID" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "ID", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAParm(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-PARM" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "PARM", lsAttrValue.trim() );
		}
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCANoTotal(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-NOTOTAL" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "NOTOTAL", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCASum(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-SUM" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "SUM", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCATree(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-TREE" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "TREE", lsAttrValue.trim() );
		}
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAHidden(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-HIDDEN" + (asData != null ? asData : "");
			mobjColumnAttributes.put( "HIDDEN", lsAttrValue.trim() );
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public void setCAXML(boolean abOnOff, String asData)
	{
		if( abOnOff )
		{
			final String lsAttrValue = "-XML" + (asData != null ? asData : "");
			// Last of the flag setters; getColumnAttributes returns whichever of these keys have
			// been set, each one at most once.
			mobjColumnAttributes.put( "XML", lsAttrValue.trim() );
		}
	}
}
