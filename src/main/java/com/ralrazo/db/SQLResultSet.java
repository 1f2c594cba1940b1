/*
 * Wraps a JDBC ResultSet and passes the standard cursor, getter and updater calls through to it.
 * It also turns the result set's rows into paged SQLRecord objects for display. The constructor
 * seeds per-column display widths from the driver's column labels. getSQLRecord reads each column
 * of the current row according to its JDBC type, stores the value under the column label, and
 * widens those widths as longer values appear. getResults walks the cursor with next(), groups
 * records into Vector pages in a Hashtable keyed by page number, checks the row count against the
 * application's limit, and collects sort keys when the request asks for a sort. Session metadata
 * must be supplied through setSessionResultsMetaData before rows are read, and close releases the
 * wrapped result set together with any attached DBObject.
 */
package com.ralrazo.db;

import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.SessionResultsKey;
import com.ralrazo.openpoint.SessionResultsMetaData;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SQLResultSet implements ResultSet
{
	private final static String MS_CLASSNAME = "SQLResultSet";
	
	/**
	 * Default page length for getResults() and the initial capacity of each new page Vector; a
	 * Vector grows past it when a caller asks for longer pages.
	 */
	private  final static int MI_NUMLINESPERPAGE = 20;
	/**
	 * The driver result set that every delegating method calls; close sets it to null.
	 */
	private ResultSet 	mobjResultSet = null;
	/**
	 * Column metadata that getSQLRecord walks and that getSQLMetaData returns first; it is null
	 * until setSessionResultsMetaData is called, and null again after close.
	 */
	private SessionResultsMetaData mobjSessionResultsMetaData = null;
	
	/**
	 * Compared case-insensitively with "Oracle" by each name-based getter and updater that
	 * upper-cases column names, so it must not be null when those are called.
	 */
	private String msDBType = null;
	private String msDBVersion = null;
	/**
	 * Indexed by 1-based column ordinal, with slot 0 unused; each entry only grows and holds the
	 * widest label or value text seen so far for that column.
	 */
	private int[] miColumnDisplaySizes;
	/**
	 * Number of rows read by the last getResults call that finished; zero until then.
	 */
	private int miRecordCount;
	// These next two items relate to sorting
	private List mlResultsetSortKeys = new ArrayList();
	/**
	 * Becomes true once any getSQLRecord call builds a record with a positive sort column, and is
	 * never set back to false here.
	 */
	private boolean mbSortable = false;
	private DBObject mobjDBObject = null;	// an add-in's database object, closed with this result set
	
	/**
	 * Kind codes; getSQLRecord passes NUMERIC, BIT, DATETYPE and INTEGER to SQLNull to mark a null
	 * value of that kind.
	 */
	public final static int	OTHER	 	= 0;
	public final static int	NUMERIC 	= 1;
	public final static int	BIT 		= 2;
	public final static int	DATETYPE 	= 3;
	public final static int	CHARACTER 	= 4;
	public final static int	LONG	 	= 5;
	public final static int	INTEGER	 	= 6;

	/**
	 * Reads the driver metadata at once to seed the display widths, so the wrapped result set must
	 * already be usable; any failure there propagates out of the constructor.
	 */
	public SQLResultSet( ResultSet aobjResultSet, String asDBType, String asDBVersion )  
		   throws Exception
	{
		mobjResultSet = aobjResultSet;
		msDBType = asDBType;
		msDBVersion = asDBVersion;
		initColumnDisplaySizes();
	}
	
	/**
	 * Must be called before getSQLRecord or getResults reads a row, because getSQLRecord takes its
	 * column list from this field and not from getSQLMetaData; once set, both getSQLMetaData
	 * overloads return this object.
	 */
	public void setSessionResultsMetaData( SessionResultsMetaData aobjSessionResultsMetaData )
	{
		mobjSessionResultsMetaData = aobjSessionResultsMetaData;	
	}

	public SessionResultsMetaData getSessionResultsMetaData( )
	{
		return mobjSessionResultsMetaData;	
	}

	/**
	 * Columns 1 through the driver's column count each start at a width taken from the label. A
	 * label beginning with " -" counts in full; any other label is passed to CommonRtns.split with
	 * the pattern " -.*", and only the length of the first piece is kept. The driver metadata is
	 * fetched again for each lookup.
	 */
	private void initColumnDisplaySizes( ) throws Exception
	{
	    // One extra slot lets the array be indexed directly by the 1-based JDBC column number.
	    miColumnDisplaySizes = new int[mobjResultSet.getMetaData().getColumnCount()+1];
	    for (int i=1; i<miColumnDisplaySizes.length; i++ )
	    {
	    	if (mobjResultSet.getMetaData().getColumnLabel(i).startsWith( " -") )
	    	{
	    		 miColumnDisplaySizes[i] = 
		    				   mobjResultSet.getMetaData().getColumnLabel(i).length();
	    		continue;
	    	}
	    	String[] lsSplit = CommonRtns.split( 
	    				mobjResultSet.getMetaData().getColumnLabel(i), " -.*" );
	    	miColumnDisplaySizes[i] = lsSplit[0].length();
	    }
	}

	/**
	 * Keeps the larger of the stored width and liSize, so widths never shrink: stored 5 then 3
	 * keeps 5, then 8 gives 8. An ordinal outside 1 to the driver's column count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setColumnDisplaySizes( int liColumnOrdinal, int liSize )
	{
	    if (liSize > miColumnDisplaySizes[liColumnOrdinal])
	    {
	    	miColumnDisplaySizes[liColumnOrdinal] = liSize;
	    }
	}

	/**
	 * Returns the field itself, so the array reflects every width raised by later getSQLRecord
	 * calls; read it after getResults to get widths that cover all rows.
	 */
	public int[] getColumnDisplaySizes( )
	{
	    return miColumnDisplaySizes;
	}

	public void insertRow( ) throws SQLException
	{
	    mobjResultSet.insertRow();			
	}

	public void updateRow( ) throws SQLException
	{
	    mobjResultSet.updateRow();			
	}

	public void deleteRow( ) throws SQLException
	{
	    mobjResultSet.deleteRow();			
	}

	public void refreshRow( ) throws SQLException
	{
	    mobjResultSet.refreshRow();			
	}

	public void cancelRowUpdates( ) throws SQLException
	{
	    mobjResultSet.cancelRowUpdates();			
	}

	public void moveToInsertRow( ) throws SQLException
	{
	    mobjResultSet.moveToInsertRow();			
	}

	public void moveToCurrentRow( ) throws SQLException
	{
	    mobjResultSet.moveToCurrentRow();			
	}

	/**
	 * Advancing here also moves the row that getSQLRecord reads, because both use the same wrapped
	 * cursor.
	 */
	public boolean next( ) throws SQLException
	{
	    return mobjResultSet.next();			
	}

	/**
	 * A second call finds the result set and add-in fields already null and skips both closes.
	 */
	public void close() throws SQLException
	{
		if (mobjSessionResultsMetaData != null)
		{
			mobjSessionResultsMetaData = null;
		}
		if (mobjResultSet != null) mobjResultSet.close();
		mobjResultSet = null;
		if (mobjDBObject != null)
		{
			// The field is cleared before the add-in object is closed, so a repeat call to close
			// does not reach that object again, even when its close throws.
			DBObject lobjDBObject = mobjDBObject;
			mobjDBObject = null;
			lobjDBObject.close();
		}
	}

	/**
	 * Hands the add-in database object to this result set; close() closes it after the wrapped
	 * result set.
	 */
	public void setDBObject( DBObject aobjDBObject )
	{
		mobjDBObject = aobjDBObject;
	}

	/**
	 * Reports on the last getter call made on the wrapped result set, so getSQLRecord must call it
	 * right after each value is read, before any other getter runs.
	 */
	public boolean wasNull() throws SQLException
	{
		return mobjResultSet.wasNull();
	}

	public boolean isFirst() throws SQLException
	{
	    return mobjResultSet.isFirst();			
	}

	public boolean isBeforeFirst() throws SQLException
	{
	    return mobjResultSet.isBeforeFirst();			
	}

	public boolean isAfterLast() throws SQLException
	{
	    return mobjResultSet.isAfterLast();			
	}

	public boolean isLast() throws SQLException
	{
	    return mobjResultSet.isLast();			
	}

	/**
	 * first, last, absolute, relative and previous need a scrollable wrapped result set;
	 * getResults only moves forward with next.
	 */
	public boolean first( ) throws SQLException
	{
	    return mobjResultSet.first();			
	}

	public boolean last( ) throws SQLException
	{
	    return mobjResultSet.last();			
	}

	public boolean rowInserted( ) throws SQLException
	{
	    return mobjResultSet.rowInserted();			
	}

	public boolean rowUpdated( ) throws SQLException
	{
	    return mobjResultSet.rowUpdated();			
	}

	public boolean rowDeleted( ) throws SQLException
	{
	    return mobjResultSet.rowDeleted();			
	}

	public void beforeFirst() throws SQLException
	{
		mobjResultSet.beforeFirst();
	}

	public void afterLast() throws SQLException
	{
		mobjResultSet.afterLast();
	}

	public int getRow(  ) throws SQLException
	{
		return mobjResultSet.getRow();
	}

	public boolean absolute( int aiRowNumber ) throws SQLException
	{
		return mobjResultSet.absolute( aiRowNumber );
	}

	public boolean relative( int aiRowNumber ) throws SQLException
	{
		return mobjResultSet.relative( aiRowNumber );
	}

	public boolean previous() throws SQLException
	{
		return mobjResultSet.previous();
	}

	public void setFetchDirection( int aiDirection ) 
			throws SQLException
	{
		mobjResultSet.setFetchDirection( aiDirection );
	}

	public int getFetchDirection( ) throws SQLException
	{
		return mobjResultSet.getFetchDirection( );
	}

	public int getFetchSize() throws SQLException
	{
	    return mobjResultSet.getFetchSize();			
	}
	
	public void setFetchSize( int aiFetchSize ) throws SQLException
	{
	    mobjResultSet.setFetchSize( aiFetchSize);			
	}

	public int getType( ) throws SQLException
	{
	    return mobjResultSet.getType();			
	}

	public int getConcurrency() throws SQLException
	{
	    return mobjResultSet.getConcurrency();			
	}

	public String getString( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getString(columnIndex);
	}

	public boolean getBoolean( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getBoolean(columnIndex);
	}

	public byte getByte( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getByte(columnIndex);
	}

	public short getShort( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getShort(columnIndex);
	}

	public int getInt( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getInt(columnIndex);
	}

	public long getLong( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getLong(columnIndex);
	}

	public float getFloat( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getFloat(columnIndex);
	}

	public double getDouble( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getDouble(columnIndex);
	}

	public BigDecimal getBigDecimal( int columnIndex, int scale ) 
			throws SQLException
	{
		return null;
	}

	public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getBigDecimal(columnIndex);
	}

	public byte[] getBytes( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getBytes(columnIndex);
	}

	public java.sql.Date getDate( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getDate(columnIndex);
	}

	public java.sql.Date getDate( int aiColumnIndex, Calendar aobjCalendar ) throws SQLException
	{
		return mobjResultSet.getDate(aiColumnIndex, aobjCalendar);
	}

	public Time getTime( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getTime(columnIndex);
	}

	public Time getTime( int aiColumnIndex, Calendar aobjCalendar ) throws SQLException
	{
		return mobjResultSet.getTime(aiColumnIndex, aobjCalendar);
	}

	public Timestamp getTimestamp( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp( int aiColumnIndex, Calendar aobjCalendar ) throws SQLException
	{
		return mobjResultSet.getTimestamp(aiColumnIndex, aobjCalendar);
	}

	public java.io.InputStream getAsciiStream( int columnIndex ) 
			throws SQLException
	{
		return mobjResultSet.getAsciiStream(columnIndex);
	}

	public java.io.InputStream getUnicodeStream( int columnIndex ) 
			throws SQLException
	{
		return null;
	}

	public java.io.InputStream getBinaryStream( int columnIndex ) 
			throws SQLException
	{
		return mobjResultSet.getBinaryStream(columnIndex);
	}

	public Reader getCharacterStream( int columnIndex ) throws SQLException
	{
 		return mobjResultSet.getCharacterStream( columnIndex );
	}

	/**
	 * Like each name-based getter below, this upper-cases the name when the database type is
	 * Oracle in any letter case, so "custName" is looked up as "CUSTNAME"; other databases get the
	 * name unchanged. getSQLRecord reads every value through these getters, so the rule applies
	 * there too.
	 */
	public String getString( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getString(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getString(asColumnName );
		}
	}

	public boolean getBoolean( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getBoolean(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getBoolean(asColumnName );
		}
	}

	public byte getByte( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getByte(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getByte(asColumnName );
		}
	}

	public short getShort( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getShort(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getShort(asColumnName );
		}
	}

	public int getInt( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getInt(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getInt(asColumnName );
		}
	}

	public long getLong( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getLong(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getLong(asColumnName );
		}
	}

	public float getFloat( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getFloat(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getFloat(asColumnName );
		}
	}

	public double getDouble( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getDouble(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getDouble(asColumnName );
		}
	}

	public BigDecimal getBigDecimal( String asColumnName, int aiScale ) 
			throws SQLException
	{
		return null;
	}

	public BigDecimal getBigDecimal( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getBigDecimal(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getBigDecimal(asColumnName );
		}
	}

	public byte[] getBytes( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getBytes(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getBytes(asColumnName );
		}
	}

	public java.sql.Date getDate( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getDate(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getDate(asColumnName );
		}
	}

	public java.sql.Date getDate( String asColumnName, Calendar aobjCalendar) 
					throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getDate(asColumnName.toUpperCase(), aobjCalendar );
		} 
		else 
		{
			return mobjResultSet.getDate(asColumnName, aobjCalendar );
		}
	}

	public Time getTime( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getTime(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getTime(asColumnName );
		}
	}

	public Time getTime( String asColumnName, Calendar aobjCalendar ) 
				throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getTime(asColumnName.toUpperCase(), aobjCalendar );
		} 
		else 
		{
			return mobjResultSet.getTime(asColumnName, aobjCalendar );
		}
	}

	public Timestamp getTimestamp( String asColumnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getTimestamp(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getTimestamp(asColumnName );
		}
	}

	public Timestamp getTimestamp( String asColumnName, Calendar aobjCalendar ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getTimestamp(asColumnName.toUpperCase(), aobjCalendar );
		} 
		else 
		{
			return mobjResultSet.getTimestamp(asColumnName, aobjCalendar );
		}
	}

	public java.io.InputStream getAsciiStream( String asColumnName ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getAsciiStream(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getAsciiStream(asColumnName );
		}
	}

	public java.io.InputStream getUnicodeStream( String asColumnName ) 
			throws SQLException
	{
		return null;
	}

	public java.io.InputStream getBinaryStream( String asColumnName ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getBinaryStream(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getBinaryStream(asColumnName );
		}
	}

	public Reader getCharacterStream( String asColumnName )
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getCharacterStream(asColumnName.toUpperCase() );
		} 
		else 
		{
			return mobjResultSet.getCharacterStream(asColumnName );
		}
	}

	/**
	 * Unlike the other name-based updaters, this passes the name unchanged even for Oracle; the
	 * same holds for updateObject by name, getURL by name and the JDBC 4 methods that take a name.
	 */
	public void updateNull( String asColumnName )
			throws SQLException
	{
		mobjResultSet.updateNull( asColumnName );
	}

	/**
	 * The name-based updaters with an int length or no stream upper-case the column name for
	 * Oracle, matching the name-based getters.
	 */
	public void updateString( String asColumnName, String asColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateString( asColumnName.toUpperCase(), asColumnValue );
		} 
		else 
		{
			mobjResultSet.updateString( asColumnName, asColumnValue );
		}
	}

	public void updateBoolean( String asColumnName, boolean abColumnValue )
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateBoolean( asColumnName.toUpperCase(), abColumnValue );
		} 
		else 
		{
			mobjResultSet.updateBoolean( asColumnName, abColumnValue );
		}
	}

	public void updateBytes( String asColumnName, byte[] abytColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateBytes( asColumnName.toUpperCase(), abytColumnValue );
		} 
		else 
		{
			mobjResultSet.updateBytes( asColumnName, abytColumnValue );
		}
	}

	public void updateByte( String asColumnName, byte abytColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateByte( asColumnName.toUpperCase(), abytColumnValue );
		} 
		else 
		{
			mobjResultSet.updateByte( asColumnName, abytColumnValue );
		}
	}

	public void updateShort( String asColumnName, short ashColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateShort( asColumnName.toUpperCase(), ashColumnValue );
		} 
		else 
		{
			mobjResultSet.updateShort( asColumnName, ashColumnValue );
		}
	}

	public void updateInt( String asColumnName, int aiColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateInt( asColumnName.toUpperCase(), aiColumnValue );
		} 
		else 
		{
			mobjResultSet.updateInt( asColumnName, aiColumnValue );
		}
	}

	public void updateLong( String asColumnName, long alColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateLong( asColumnName.toUpperCase(), alColumnValue );
		} 
		else 
		{
			mobjResultSet.updateLong( asColumnName, alColumnValue );
		}
	}

	public void updateFloat( String asColumnName, float afColumnValue )
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateFloat( asColumnName.toUpperCase(), afColumnValue );
		} 
		else 
		{
			mobjResultSet.updateFloat( asColumnName, afColumnValue );
		}
	}

	public void updateDouble( String asColumnName, double adblColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateDouble( asColumnName.toUpperCase(), adblColumnValue );
		} 
		else 
		{
			mobjResultSet.updateDouble( asColumnName, adblColumnValue );
		}
	}

	public void updateBigDecimal( String asColumnName, BigDecimal aobjColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateBigDecimal( asColumnName.toUpperCase(), aobjColumnValue );
		} 
		else 
		{
			mobjResultSet.updateBigDecimal( asColumnName, aobjColumnValue );
		}
	}

	public void updateDate( String asColumnName, Date aobjColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateDate( asColumnName.toUpperCase(), aobjColumnValue );
		} 
		else 
		{
			mobjResultSet.updateDate( asColumnName, aobjColumnValue );
		}
	}

	public void updateTime( String asColumnName, Time aobjColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateTime( asColumnName.toUpperCase(), aobjColumnValue );
		} 
		else 
		{
			mobjResultSet.updateTime( asColumnName, aobjColumnValue );
		}
	}

	public void updateTimestamp( String asColumnName, Timestamp aobjColumnValue ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateTimestamp( asColumnName.toUpperCase(), aobjColumnValue );
		} 
		else 
		{
			mobjResultSet.updateTimestamp( asColumnName, aobjColumnValue );
		}
	}

	public void updateAsciiStream( String asColumnName, 
				java.io.InputStream aobjColumnValue, int aiLength ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateAsciiStream( asColumnName.toUpperCase(), aobjColumnValue, aiLength );
		} 
		else 
		{
			mobjResultSet.updateAsciiStream( asColumnName, aobjColumnValue, aiLength );
		}
	}

	public void updateBinaryStream( String asColumnName, 
				java.io.InputStream aobjColumnValue, int aiLength ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateBinaryStream( asColumnName.toUpperCase(), aobjColumnValue, aiLength );
		} 
		else 
		{
			mobjResultSet.updateBinaryStream( asColumnName, aobjColumnValue, aiLength );
		}
	}

	public void updateCharacterStream( String asColumnName, 
				Reader aobjColumnValue, int aiLength ) 
			throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			mobjResultSet.updateCharacterStream( asColumnName.toUpperCase(), aobjColumnValue, aiLength );
		} 
		else 
		{
			mobjResultSet.updateCharacterStream( asColumnName, aobjColumnValue, aiLength );
		}
	}

	public void updateNull( int aiColumnNumber ) 
			throws SQLException
	{
		mobjResultSet.updateNull( aiColumnNumber );
	}

	public void updateString( int asColumnIndex, String asColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateString( asColumnIndex , asColumnValue );
	}

	public void updateBoolean( int asColumnIndex, boolean abColumnValue )
			throws SQLException
	{
		mobjResultSet.updateBoolean( asColumnIndex , abColumnValue );
	}

	public void updateBytes( int asColumnIndex, byte[] abytColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateBytes( asColumnIndex, abytColumnValue );
	}

	public void updateByte( int asColumnIndex, byte abytColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateByte( asColumnIndex, abytColumnValue );
	}

	public void updateShort( int asColumnIndex, short ashColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateShort( asColumnIndex, ashColumnValue );
	}

	public void updateInt( int asColumnIndex, int aiColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateInt( asColumnIndex, aiColumnValue );
	}

	public void updateLong( int asColumnIndex, long alColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateLong( asColumnIndex, alColumnValue );
	}

	public void updateFloat( int asColumnIndex, float afColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateFloat( asColumnIndex, afColumnValue );
	}

	public void updateDouble( int asColumnIndex, double adblColumnValue )
			throws SQLException
	{
		mobjResultSet.updateDouble( asColumnIndex, adblColumnValue );
	}

	public void updateBigDecimal( int asColumnIndex, BigDecimal aobjColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateBigDecimal( asColumnIndex, aobjColumnValue );
	}

	public void updateDate( int asColumnIndex, Date aobjColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateDate( asColumnIndex, aobjColumnValue );
	}

	public void updateTime( int asColumnIndex, Time aobjColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateTime( asColumnIndex, aobjColumnValue );
	}

	public void updateTimestamp( int asColumnIndex, Timestamp aobjColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateTimestamp( asColumnIndex, aobjColumnValue );
	}

	public void updateAsciiStream( int asColumnIndex, 
				java.io.InputStream aobjColumnValue, int aiLength ) 
			throws SQLException
	{
		mobjResultSet.updateAsciiStream( asColumnIndex, aobjColumnValue, aiLength );
	}

	public void updateBinaryStream( int asColumnIndex, 
				java.io.InputStream aobjColumnValue, int aiLength ) 
			throws SQLException
	{
		mobjResultSet.updateBinaryStream( asColumnIndex, aobjColumnValue, aiLength );
	}

	public void updateCharacterStream( 
				int asColumnIndex, Reader aobjColumnValue, int aiLength ) 
			throws SQLException
	{
		mobjResultSet.updateCharacterStream( asColumnIndex, aobjColumnValue, aiLength );
	}

	public void updateObject( int columnIndex, Object aobjColumnValue )
			throws SQLException
	{
		mobjResultSet.updateObject( columnIndex, aobjColumnValue );
	}

	public void updateObject( String columnName, Object aobjColumnValue ) 
			throws SQLException
	{
		mobjResultSet.updateObject( columnName, aobjColumnValue );
	}

	public void updateObject( int columnIndex, Object aobjColumnValue, 
				int aiScale ) throws SQLException
	{
		mobjResultSet.updateObject( columnIndex, aobjColumnValue, aiScale );
	}

	public void updateObject( String columnName, Object aobjColumnValue, 
				int aiScale ) throws SQLException
	{
		mobjResultSet.updateObject( columnName, aobjColumnValue, aiScale );
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return mobjResultSet.getWarnings();
	}

	public void clearWarnings( ) throws SQLException
	{
	    mobjResultSet.clearWarnings();			
	}

	public String getCursorName( ) throws SQLException
	{
	    return mobjResultSet.getCursorName();			
	}

	public Statement getStatement( ) throws SQLException
	{
	    return mobjResultSet.getStatement();			
	}

	/**
	 * Always throws, so callers that need column details must use getSQLMetaData, which returns
	 * session metadata instead of the driver's.
	 */
	public ResultSetMetaData getMetaData() throws SQLException
	{
		throw new SQLException( "Error: Do not use SQLResultSet::getMetaData "
				+ "method. Use getSQLMetaData() which returns a "
				+ "SessionResultsMetaData." );
	}

	/**
	 * Used by getResults when a session key is given. It returns the stored metadata if set. For
	 * Oracle it returns the field, which is still null at that point. Otherwise it builds a new
	 * SessionResultsMetaData from the driver metadata and the key without storing it. Any
	 * exception is printed to standard output and null is returned, so the declared SQLException
	 * never leaves this method.
	 */
	private SessionResultsMetaData getSQLMetaData(
			SessionResultsKey aobjSessionResultsKey) throws SQLException
	{
		try
		{
			if ( mobjSessionResultsMetaData != null )
			{
				return mobjSessionResultsMetaData;
			}
			// Oracle only uses metadata that was set beforehand
			if ( msDBType.equalsIgnoreCase( "Oracle" ) )
			{
				return mobjSessionResultsMetaData;
			}
			return new SessionResultsMetaData( 
						mobjResultSet.getMetaData(), aobjSessionResultsKey);
		}
		catch ( Exception lobjException )
		{
			System.out.println( lobjException.toString() );
		}
		return null;
	}

	/**
	 * Same lookup as the keyed version, but builds the metadata from the driver alone. Because the
	 * built object is not kept, each call made without stored metadata creates a new one, and
	 * getResultsAddToLineNumber makes such a call for every row.
	 */
	public SessionResultsMetaData getSQLMetaData( ) throws SQLException
	{
		try
		{
			if ( mobjSessionResultsMetaData != null )
			{
				return mobjSessionResultsMetaData;
			}
			// Oracle only uses metadata that was set beforehand
			if ( msDBType.equalsIgnoreCase( "Oracle" ) )
			{
				return mobjSessionResultsMetaData;
			}
			return new SessionResultsMetaData( mobjResultSet.getMetaData() );
		}
		catch ( Exception lobjException )
		{
			System.out.println( lobjException.toString() );
		}
		return null;
	}

	public Object getObject( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getObject( columnIndex );
	}

	public Object getObject( int columnIndex, Map aobjMap ) 
		    throws SQLException
	{
		return mobjResultSet.getObject( columnIndex, aobjMap );
	}

	public Object getObject( String columnName) 
				throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getObject( columnName.toUpperCase() );
		}
		else
		{
			return mobjResultSet.getObject( columnName );
		}
	}

	public Object getObject( String columnName, Map aobjMap )
				throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getObject( columnName.toUpperCase(), aobjMap );
		}
		else
		{
			return mobjResultSet.getObject( columnName, aobjMap );
		}
	}

	public Ref getRef( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getRef( columnIndex );
	}

	public Ref getRef( String columnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getRef( columnName.toUpperCase() );
		}
		else
		{
			return mobjResultSet.getRef( columnName );
		}
	}

	public Blob getBlob( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getBlob( columnIndex );
	}

	public Blob getBlob( String columnName) 
				throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getBlob( columnName.toUpperCase() );
		}
		else
		{
			return mobjResultSet.getBlob( columnName );
		}
	}

	public Clob getClob( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getClob( columnIndex );
	}

	public Clob getClob( String columnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getClob( columnName.toUpperCase() );
		}
		else
		{
			return mobjResultSet.getClob( columnName );
		}
	}

	public Array getArray( int columnIndex ) throws SQLException
	{
		return mobjResultSet.getArray( columnIndex );
	}

	public Array getArray( String columnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.getArray( columnName.toUpperCase() );
		}
		else
		{
			return mobjResultSet.getArray( columnName );
		}
	}

	public int findColumn( String columnName ) throws SQLException
	{
		if ( msDBType.equalsIgnoreCase( "Oracle" ) )
		{
			return mobjResultSet.findColumn( columnName.toUpperCase() );
		}
		else
		{
			return mobjResultSet.findColumn( columnName );
		}
	}

	/**
	 * Reads the current row with sort column 0, so no sort value is set and mbSortable is left as
	 * it is.
	 */
	public SQLRecord getSQLRecord( ) throws Exception
	{
		return getSQLRecord( 0, 0 );
	}

	/**
	 * Builds one SQLRecord from the current row by walking the columns of the stored session
	 * metadata in order and storing each value under its column label. The JDBC type code picks
	 * how the value is read and what a null becomes; each non-null value except binary ones may
	 * raise that column's display width. The session metadata must already be set and the cursor
	 * must be on a row. Any failure is rethrown as an Exception naming the column number, name,
	 * label and type.
	 */
	public SQLRecord getSQLRecord( int aiSortParam, int aiStackedColumnCount, 
					boolean byOrdinalPosition ) throws Exception
	{
		int liCol = 0;
		String lsColumnName = null;
		String lsColumnLabel = null;
		String lsColType = null;
		int liColSQLType = 0;
		SQLRecord lobjSQLRecord = new SQLRecord();
		// The sort column is recorded even when zero; only a positive value later fills in the
		// sort value.
		lobjSQLRecord.setSortColumn( aiSortParam );
		try
		{
			// A null session metadata fails here, and the outer catch reports it with column
			// number 0 and a null name, since the loop has not started.
			int columnCount = mobjSessionResultsMetaData.getColumnCount();
			for ( liCol = 1; liCol <= columnCount; liCol++ )
			{
				lsColumnName = mobjSessionResultsMetaData.getColumnName( liCol );
				lsColumnLabel = mobjSessionResultsMetaData.getColumnLabel( liCol );
				// The lower-cased type name only appears in error messages; the branch below is
				// chosen from the numeric JDBC type.
				lsColType = mobjSessionResultsMetaData.getColumnTypeName( liCol ).
						toLowerCase();
				liColSQLType = mobjSessionResultsMetaData.getColumnType( liCol );

				// Character types: a null becomes an empty string, so a null and an empty value
				// look alike in the record.
				if ( liColSQLType == Types.VARCHAR || liColSQLType == Types.LONGVARCHAR 
					|| liColSQLType == Types.CHAR ) 
				{
					String lsValue = getString( lsColumnName );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, "" );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, lsValue );
					    // Hyperlink markup does not count towards the display size
						if ( lsValue.indexOf( "</a>" ) > 0 )
						{
							// The closing tags are removed first, then CommonRtns.replaceAll is
							// given the pattern "<.*>" for the remaining markup; only the width
							// uses the stripped text, while the record keeps the original value.
							lsValue = CommonRtns.replaceAll( lsValue, "</a>", "" );
							lsValue = CommonRtns.replaceAll( lsValue, "<.*>", "" );
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
						else 
						{
							setColumnDisplaySizes( liCol, lsValue.length() );
						}						
					}				
				}
				else if ( liColSQLType == Types.DATE || liColSQLType == Types.TIME )
				{
					// DATE and TIME values are stored as the driver's string form, and a null
					// becomes SQLNull(DATETYPE) rather than an empty string, so callers can tell
					// the two apart.
					String lsValue = getString( lsColumnName );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( DATETYPE ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, lsValue );
						if ( lsValue.indexOf( "</a>" ) > 0 )
						{
							setColumnDisplaySizes( liCol, lsValue.replaceAll( 
									"</a>", "" ).replaceAll( "<.*>", "" ).length() );						    
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
						else 
						{
							setColumnDisplaySizes( liCol, lsValue.length() );
						}						
					}				
				}
				else if ( liColSQLType == Types.TIMESTAMP )
				{
					// TIMESTAMP follows the same path as DATE and TIME and is also read as a
					// string.
					String lsValue = getString( lsColumnName );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( DATETYPE ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, lsValue );
						if ( lsValue.indexOf( "</a>" ) > 0 )
						{
							setColumnDisplaySizes( liCol, lsValue.replaceAll( 
										"</a>", "" ).replaceAll( "<.*>", "" ).length() );							    
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
						else 
						{
							setColumnDisplaySizes( liCol, lsValue.length() );
						}
					}
				}
				else if ( liColSQLType == Types.FLOAT || liColSQLType == Types.DOUBLE 
						|| liColSQLType == Types.NUMERIC || liColSQLType == Types.DECIMAL )
				{
					// FLOAT, DOUBLE, NUMERIC and DECIMAL are all read through getDouble, so exact
					// decimal values become the nearest double. The width is the length of
					// Double.toString: 12.5 gives "12.5" (4), 100 gives "100.0" (5), and ten
					// million gives "1.0E7" (5).
					Double ldblValue = new Double( getDouble( lsColumnName ) );
					// JDBC getters return 0 for SQL NULL, so the Double is built first and dropped
					// when wasNull is true.
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( NUMERIC ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, ldblValue );
						setColumnDisplaySizes( liCol, ldblValue.toString().length() );						    
					}
				}
				else if ( liColSQLType == Types.INTEGER || liColSQLType == Types.SMALLINT 
						|| liColSQLType == Types.BIGINT || liColSQLType == Types.TINYINT )
				{
					// Integer, smallint and tinyint values are read through getInt into an
					// Integer; bigint values are read through getLong into a Long.
					Number liValue = liColSQLType == Types.BIGINT
							? (Number) new Long( getLong( lsColumnName ) )
							: new Integer( getInt( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( INTEGER ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, liValue );
						// The width counts a minus sign: -42 gives 3.
						setColumnDisplaySizes( liCol, liValue.toString().length() );						    
					}
				}
				else if ( liColSQLType == Types.BIT || liColSQLType == Types.BOOLEAN  )
				{
					// BIT and BOOLEAN are stored as an Integer from getInt, so true and false
					// become 1 and 0 with a width of 1.
					Integer liValue = new Integer( getInt( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( BIT ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, liValue );
						setColumnDisplaySizes( liCol, liValue.toString().length() );						    
					}
				}
				else if ( liColSQLType == Types.VARBINARY || liColSQLType == Types.BINARY
						|| liColSQLType == Types.LONGVARBINARY  )
				{
					// Binary columns are never read; the record gets the placeholder "***" and the
					// column width is left unchanged.
					lobjSQLRecord.put( lsColumnLabel, "***" );
				}
				else
				{
					// Any other JDBC type is read as a string. If the driver cannot supply one,
					// the error names the type name and the numeric JDBC type, and the outer catch
					// then wraps it again with the column number.
					try
					{ 
						String lsValue = getString( lsColumnName );
						if ( wasNull() )
						{
							lobjSQLRecord.put( lsColumnLabel, "" );
						}
						else 
						{
						    lobjSQLRecord.put( lsColumnLabel, lsValue );
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
					}
					catch( Exception lobjBadTypeException )
					{
						throw new Exception( "getSQLRecord in SQLResultSet cannot handle ["
											+ lsColType + "] data type (JDBC Type: "
											+ CommonRtns.itoa(liColSQLType) + ") for "
											+ "column '" + lsColumnName + "'["
											+ lsColumnLabel + "]." );
					}
				}
			}
			// With a positive sort column, the sort value is whatever was stored under that
			// column's label, including an SQLNull or an empty string for nulls. The whole result
			// set is then marked sortable.
			if ( aiSortParam > 0 )
			{
				lobjSQLRecord.setSortValue( lobjSQLRecord.get( mobjSessionResultsMetaData.
										getColumnLabel( aiSortParam ) ) );
				mbSortable = true;
			}
			return lobjSQLRecord;

		}
		catch ( Exception lobjException )
		{
			// Only the inner exception's message is kept, so its type and stack trace do not reach
			// the caller.
			throw new Exception( "An exception occurred while trying to "
					+ "unpack a database row. Column Number: " + liCol
					+ "; Column Name: " + lsColumnName + "'[" + lsColumnLabel + "]; ColType: "
					+ lsColType + "; (Error: SQLResultSet::getSQLRecord "
					+  lobjException.getMessage() + ")" );
		}
	}

	/**
	 * Reads with byOrdinalPosition false; getResults calls this form with its sort column and
	 * stacked-column count.
	 */
	public SQLRecord getSQLRecord( int aiSortParam, int aiStackedColumnCount )
			throws Exception
	{
		return getSQLRecord( aiSortParam, aiStackedColumnCount, false );
	}
	
	/**
	 * Alternative row reader that picks each column's handling from the lower-cased type name
	 * instead of the JDBC type code. The checks run in order and the first match wins: names
	 * ending in "char" or "text", then date and datetime, timestamp, float and double, money
	 * types, names ending in "int", number, numeric, decimal, bit, and varbinary or raw. Any other
	 * name throws, whereas getSQLRecord falls back to getString.
	 */
	public SQLRecord getSQLRecord_OLD( int aiSortParam, int aiStackedColumnCount, 
		    boolean byOrdinalPosition ) throws Exception
	{
		int liCol = 0;
		String lsColumnName = null;
		String lsColumnLabel = null;
		String lsColType = null;
		SQLRecord lobjSQLRecord = new SQLRecord();
		lobjSQLRecord.setSortColumn( aiSortParam );
		try
		{
			int columnCount = mobjSessionResultsMetaData.getColumnCount();
			for ( liCol = 1; liCol <= columnCount; liCol++ )
			{
				lsColumnName = mobjSessionResultsMetaData.getColumnName( liCol );
				lsColumnLabel = mobjSessionResultsMetaData.getColumnLabel( liCol );
				lsColType = mobjSessionResultsMetaData.getColumnTypeName( liCol ).
							toLowerCase();

				// Ending in "char" also covers "varchar" and "nchar"; the "char2" test catches
				// "varchar2", which does not end in "char".
				if ( lsColType.endsWith( "varchar" ) || lsColType.endsWith( "text" )
							|| lsColType.toLowerCase().endsWith( "char" )
							|| lsColType.endsWith( "char2" ) )
				{
					String lsValue = getString( lsColumnName );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, "" );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, lsValue );
						if ( lsValue.indexOf( "</a>" ) > 0 )
						{
							lsValue = CommonRtns.replaceAll( lsValue, "</a>", "" );
							lsValue = CommonRtns.replaceAll( lsValue, "<.*>", "" );
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
						else 
						{
							setColumnDisplaySizes( liCol, lsValue.length() );
						}						
					}				
				}
				else if ( lsColType.endsWith( "datetime" ) || lsColType.endsWith( "date" ) )
				{
					// Any type name ending in "date" or "datetime", such as "smalldatetime",
					// reaches here and is stored as the driver's string.
					String lsValue = getString( lsColumnName );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( DATETYPE ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, lsValue );
						if ( lsValue.indexOf( "</a>" ) > 0 )
						{
							setColumnDisplaySizes( liCol, lsValue.replaceAll( 
									"</a>", "" ).replaceAll( "<.*>", "" ).length() );						    
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
						else 
						{
							setColumnDisplaySizes( liCol, lsValue.length() );
						}						
					}				
				}
				else if ( lsColType.endsWith( "timestamp" ) )
				{
					String lsValue = getString( lsColumnName );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( DATETYPE ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, lsValue );
						if ( lsValue.indexOf( "</a>" ) > 0 )
						{
							setColumnDisplaySizes( liCol, lsValue.replaceAll( 
										"</a>", "" ).replaceAll( "<.*>", "" ).length() );							    
							setColumnDisplaySizes( liCol, lsValue.length() );						    
						}
						else 
						{
							setColumnDisplaySizes( liCol, lsValue.length() );
						}
					}
				}
				else if ( lsColType.equalsIgnoreCase( "float" ) 
						|| lsColType.equalsIgnoreCase( "double" ) )
				{
					Double ldblValue = new Double( getDouble( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( NUMERIC ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, ldblValue );
						setColumnDisplaySizes( liCol, ldblValue.toString().length() );						    
					}
				}
				else if ( lsColType.equalsIgnoreCase( "money" )
					|| lsColType.equalsIgnoreCase( "smallmoney" )
					|| lsColType.equalsIgnoreCase( "currency" ) )
				{
					Double ldblValue = new Double( getDouble( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( NUMERIC ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, ldblValue );
						setColumnDisplaySizes( liCol, ldblValue.toString().length() );						    
					}
				}
				else if ( lsColType.endsWith( "int" ) 
					|| lsColType.equalsIgnoreCase( "int identity" ) 
					|| lsColType.equalsIgnoreCase( "integer" ) 
					|| lsColType.equalsIgnoreCase( "counter" ) )
				{
					// Names ending in "int" include "int", "smallint", "tinyint" and "bigint", all
					// read through getInt into an Integer; "int identity", "integer" and "counter"
					// are matched by exact name.
					Integer liValue = new Integer( getInt( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( INTEGER ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, liValue );
						setColumnDisplaySizes( liCol, liValue.toString().length() );						    
					}
				}
				else if ( lsColType.equalsIgnoreCase( "number" ) )
				{
					// A "number" type is read through getInt, and a null is marked with the
					// NUMERIC code rather than INTEGER.
					Integer liValue = new Integer( getInt( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( NUMERIC ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, liValue );
						setColumnDisplaySizes( liCol, liValue.toString().length() );						    
					}
				}
				else if ( lsColType.equalsIgnoreCase( "numeric" ) 
					|| lsColType.equalsIgnoreCase( "double precision" ) )
				{
					Double ldblValue = new Double( getDouble( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( NUMERIC ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, ldblValue );
					}
				}
				else if ( lsColType.equalsIgnoreCase( "decimal" ) )
				{
					Double ldblValue = new Double( getDouble( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( NUMERIC ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, ldblValue );
						setColumnDisplaySizes( liCol, ldblValue.toString().length() );						    
					}
				}
				else if ( lsColType.equalsIgnoreCase( "bit" ) )
				{
					Integer liValue = new Integer( getInt( lsColumnName ) );
					if ( wasNull() )
					{
						lobjSQLRecord.put( lsColumnLabel, new SQLNull( BIT ) );
					}
					else 
					{
					    lobjSQLRecord.put( lsColumnLabel, liValue );
						setColumnDisplaySizes( liCol, liValue.toString().length() );						    
					}
				}
				else if ( lsColType.equalsIgnoreCase( "varbinary" ) 
					|| lsColType.equalsIgnoreCase( "raw" ) )
				{
					// Only "varbinary" and "raw" get the placeholder here; names such as "binary"
					// or "image" match no branch and reach the exception below.
					lobjSQLRecord.put( lsColumnLabel, "***" );
				}
				// Unsupported column type
				else
				{
					throw new Exception( "getSQLRecord in SQLResultSet cannot "
						+ "handle [" + lsColType + "] data type for column '"
						+ lsColumnName + "'[" + lsColumnLabel + "]." );
				}
			}
			if ( aiSortParam > 0 )
			{
				lobjSQLRecord.setSortValue( lobjSQLRecord.get( mobjSessionResultsMetaData.
										getColumnLabel( aiSortParam ) ) );
				mbSortable = true;
			}
			return lobjSQLRecord;

		}
		catch ( Exception lobjException )
		{
			throw new Exception( "An exception occurred while trying to "
					+ "unpack a database row. Column Number: " + liCol
					+ "; Column Name: " + lsColumnName + "'[" + lsColumnLabel + "]; ColType: "
					+ lsColType + "; (Error: SQLResultSet::getSQLRecord "
					+  lobjException.getMessage() + ")" );
		}
	}

	/**
	 * Uses pages of the default 20 lines and no session key, so there is no row limit and no sort.
	 */
	public Hashtable getResults() throws Exception
	{
		return getResults( MI_NUMLINESPERPAGE );
	}

	/**
	 * Passing no session key means no row limit and no sort request.
	 */
	public Hashtable getResults( int aiNumLinesPerPage ) throws Exception
	{
		return this.getResults( aiNumLinesPerPage, null );
	}	

	/**
	 * Reads every remaining row from the current cursor position into pages. Each record takes one
	 * line plus the extra lines reported by getResultsAddToLineNumber, and a page is closed once
	 * its line counter passes aiNumLinesPerPage. With 20 lines per page and no stacked columns, 45
	 * rows give pages "1" and "2" of 20 records each and page "3" of 5. An empty result set yields
	 * an empty Hashtable and a record count of 0.
	 */
	public Hashtable getResults( int aiNumLinesPerPage, SessionResultsKey aobjSessionResultsKey ) 
		throws Exception
	{
		Hashtable lobjResults = new Hashtable();  // key = PageNumber, value= Vector object
		Vector lobjResultPage = null;
		int liPageNum = 0;
		// Starting one past the page length forces a new page on the very first row.
		int liLineNum = aiNumLinesPerPage + 1;
		int liSub = 0;
		int liPrevLvl = 0;			// prev level to check current level		
		int liAddlCount = 0;		// added lines by sub level
		SessionResultsMetaData lobjSessionResultsMetaData;
		// This local metadata only feeds getStackedColumnCount; getSQLRecord still reads the
		// stored field.
		if (aobjSessionResultsKey == null)
		{
			lobjSessionResultsMetaData = getSQLMetaData(); 
		}
		else
		{
			lobjSessionResultsMetaData = getSQLMetaData(aobjSessionResultsKey);
		}
		// Stacked columns are counted once, before any row is read.
		int liStackedColCount = getStackedColumnCount( lobjSessionResultsMetaData );
		int liRecordSetLineCount = 0;
		// Without a key there is no application, so no record limit and no sort request.
		int liMaxLineCountAllowed = aobjSessionResultsKey == null ? Integer.MAX_VALUE : aobjSessionResultsKey.getAppReqBlock()
				.gobjGetAppGlobal().getMaxRecordCount();
		// Is this a sort request, and if so on which column, and 
		//   in which direction?
		int liSortParm = 0;
		// Sort ascending (1) or descending (-1)?
		int liAscDesc = 1;
		// The SRT request parameter holds a signed column number, optionally followed by "R" and a
		// relative result set index. "-3R2" splits into "-3" and "2"; when this result set's
		// relative index is 2, it sorts by column 3 descending. Without an "R" part, "5" sorts by
		// column 5 ascending on any result set.
		if ( aobjSessionResultsKey != null && aobjSessionResultsKey.getAppReqBlock().getHTTPParameters().get( "SRT" ) 
						!= null )
		// Check for the target relative result set
		{
			String[] lsSRTParm = ( aobjSessionResultsKey.getAppReqBlock().
							getHTTPParameters().get( "SRT" ).toString() ).split( "R" );
			int liRSIndex = aobjSessionResultsKey.getRelativeResultSetIndex();
			// A sort meant for another relative result set is ignored here, leaving liSortParm at
			// 0.
			if ( lsSRTParm.length > 1 && liRSIndex != CommonRtns.atoi(lsSRTParm[1]) )
			{
						// Displaying another relative RSET supersedes sort request
			}
			else		// Good -- this is a sort request, capture parameters
			{
				liSortParm = CommonRtns.atoi(lsSRTParm[0]);
				if ( liSortParm < 0 )
				{
					liAscDesc = -1;
					liSortParm *= -1;	// back to a positive integer
				}
				AppLogger.logger.debug( "Sorting in " + (liAscDesc < 0 
					? "descending" : "ascending") + " order by column " 
					+ lsSRTParm[0] + " on relative recordset " + liRSIndex );
				
			}
		}
		try
		{
			// The loop starts from wherever the cursor is now, so rows already passed with next
			// are not included.
			while ( next() )
			{
				//If we've exhausted JVM memory
				if ( getEnoughMemory() == false )
				{
					// We don't have enough memory
					throw new Exception("There is not enough "
							+ "memory to complete this operation; "
							+ "please try again later.  If this "
							+ "error recurs, please inform"
							+ " your system administrator.");
				}
				// Keep a copy of previous addl lines count, we need to know how much
				//    to adjust the row count on sub lines
				liPrevLvl = liAddlCount;
				// If we're at the end of the page, save the page and create a new page
				if ( liLineNum > aiNumLinesPerPage )
				{
					// The page is null only on the first row; every later page change stores the
					// finished page under its number before starting a new one.
					if ( lobjResultPage != null )			// Save this page
					{
						lobjResults.put( CommonRtns.itoa( liPageNum ), lobjResultPage );
					}
					lobjResultPage = mobjGetNewVector();				// Initialize a new page
					liLineNum = 1;
					liPageNum++;
				}
				// getSQLRecord also raises column widths, and it marks the set sortable when
				// liSortParm is positive.
				SQLRecord lobjResultLine = getSQLRecord( liSortParm, liStackedColCount );
				// The line number and the previous extra count are passed before the counter
				// moves, so the first row of page 1 is recognized as such.
				liAddlCount = getResultsAddToLineNumber( liLineNum, liPageNum, 
								liPrevLvl, liStackedColCount, lobjResultLine );
				liLineNum += (liAddlCount + 1);
				lobjResultPage.addElement( lobjResultLine );				// Put record on page
								
				// Accumulate the sort column and sort value
				if ( lobjResultLine.getSortColumn() > 0 )
				{
					// The record's page and its 1-based row on that page
					mlResultsetSortKeys.add( new SQLSortColumn( 
							lobjResultLine.getSortValue(), "", liPageNum, lobjResultPage.size(), liAscDesc ) );
				}				
			    // The count is checked after the record is placed, so exactly
			    // liMaxLineCountAllowed rows pass and the next one throws; with a limit of 500,
			    // row 501 fails.
			    if ( ++liRecordSetLineCount > liMaxLineCountAllowed )
			    {
		    		throw new  Exception( "Query returns more rows than can be processed; "
		    				+ "please refine your query to return fewer than " 
			    			+ liMaxLineCountAllowed + " rows.  Alternatively, ask your "
			    		    + "system administrator to modify the Maximum Record Count parameter"
			    		    + " value for this application." );		    	
			    }				
			}
			// Reached only when every row was read; a thrown limit leaves the previous record
			// count in place.
			setRecordCount( liRecordSetLineCount );
			// The last page is stored here, because the loop stores a page only when a newer one
			// begins.
			if ( lobjResultPage != null )
			{
				lobjResults.put( CommonRtns.itoa( liPageNum ), lobjResultPage );
			}
		}
		catch ( Exception lobjException )
		{
			// Only the message is rethrown, as a plain Exception.
			throw new Exception( lobjException.getMessage() );
		}
		return lobjResults;
	}

	// No memory check is done; always reports enough memory
	public boolean getEnoughMemory()
	{
		return true;
	}

	/**
	 * Returns the list itself, including keys from every earlier getResults call on this object.
	 */
	public List getResultsetSortKeys()
	{
		return mlResultsetSortKeys;
	}

	public boolean isSortable()
	{
		return mbSortable;
	}

	private void setRecordCount( int aiRecordCount )
	{
		 miRecordCount = aiRecordCount;
	}

	/**
	 * Set only when getResults reads all rows; zero before the first such call.
	 */
	public int getRecordCount()
	{
		return miRecordCount;
	}

	/**
	 * Treats the first aiStackedColCount columns as the stacked ones and counts those with a
	 * non-null entry in the record. It looks them up by column name while getSQLRecord stores
	 * values by label, so a column counts only when its name matches a label. Database nulls are
	 * stored as SQLNull or an empty string and still count. The first line of page 1 gets the raw
	 * count; any other line gets the difference from the previous count, so 1 after 3 and 3 after
	 * 1 both give 2. Any exception gives 0.
	 */
	private int getResultsAddToLineNumber( int aiLineNumber, int aiPageNumber, int aiPrevLvl,
			int aiStackedColCount, SQLRecord aobjResultLine )
	{
		try
		{
			int liAddlCount = 0;
			int liLineNumber = aiLineNumber;
			SessionResultsMetaData lobjSessionResultsMetaData = getSQLMetaData();
			for ( int liSub = 1; liSub <= aiStackedColCount; liSub++ )
			{
				if ( aobjResultLine.get( lobjSessionResultsMetaData.getColumnName( liSub ))
										!= null )
				{
					liAddlCount++;
				}
			}
			if ( aiPageNumber == 1 && liLineNumber == 1 )
				return liAddlCount;
			return Math.abs(liAddlCount - aiPrevLvl);
		}
		catch ( Exception lobjException )
		{
			return 0;
		}
	}

	/**
	 * Counts columns whose getFOMetaData text contains "-STACK" after its first character; a text
	 * starting with "-STACK" is not counted. Errors are rethrown with this method's name in the
	 * message.
	 */
	public int getStackedColumnCount( SessionResultsMetaData aobjResultSetMetaData )
			throws Exception
	{
		int iColumns = 0;
		try
		{
			for( int i = 1; i <= aobjResultSetMetaData.getColumnCount(); ++i )
			{
				if ( aobjResultSetMetaData.getFOMetaData( i ).indexOf("-STACK") > 0 )
				{
					iColumns++;
				}
			}
			return iColumns;
		}
		catch ( Exception lobjException )
		{
			throw new Exception( "SQLResultSet::getStackedColumnCount Failed: " 
					+ lobjException.getMessage() );
		}
	}

	/**
	 * The initial capacity is always the default page length, whatever page length getResults was
	 * given.
	 */
	private  Vector mobjGetNewVector()
	{
		Vector lobjNewPageVector = new java.util.Vector( MI_NUMLINESPERPAGE );
		return lobjNewPageVector;
	}

	public URL getURL(int columnIndex) throws SQLException {
	
		return mobjResultSet.getURL(columnIndex);
	}
	public URL getURL(String columnName) throws SQLException {

		return mobjResultSet.getURL(columnName);
	}
	public void updateArray(int columnIndex, Array array) throws SQLException
	{
	}
	public void updateArray(String columnName, Array array) throws SQLException
	{
	}
	public void updateBlob(int columnIndex, Blob blob) throws SQLException
	{
	}
	public void updateBlob(String columnName, Blob blob) throws SQLException
	{
	}
	public void updateClob(String columnName, Clob clob) throws SQLException
	{
	}
	public void updateClob(int columnIndex, Clob clob) throws SQLException
	{
	}
	public void updateRef(String columnName, Ref ref) throws SQLException
	{
	}
	public void updateRef(int columnIndex, Ref ref) throws SQLException
	{
	}
	/*
	 * JDBC 4 methods: each is handed on to the wrapped result set.
	 */
	public int getHoldability() throws SQLException
	{
		return mobjResultSet.getHoldability(  );
	}
	public Reader getNCharacterStream(String columnName) throws SQLException
	{
		return mobjResultSet.getNCharacterStream( columnName );
	}
	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		return mobjResultSet.getNCharacterStream( columnIndex );
	}
	public NClob getNClob(String columnName) throws SQLException
	{
		return mobjResultSet.getNClob( columnName );
	}
	public NClob getNClob(int columnIndex) throws SQLException
	{
		return mobjResultSet.getNClob( columnIndex );
	}
	public String getNString(String columnName) throws SQLException
	{
		return mobjResultSet.getNString( columnName );
	}
	public String getNString(int columnIndex) throws SQLException
	{
		return mobjResultSet.getNString( columnIndex );
	}
	public <T> T getObject(String columnName, Class<T> type) throws SQLException
	{
		return mobjResultSet.getObject( columnName, type );
	}
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		return mobjResultSet.getObject( columnIndex, type );
	}
	public RowId getRowId(String columnName) throws SQLException
	{
		return mobjResultSet.getRowId( columnName );
	}
	public RowId getRowId(int columnIndex) throws SQLException
	{
		return mobjResultSet.getRowId( columnIndex );
	}
	public SQLXML getSQLXML(String columnName) throws SQLException
	{
		return mobjResultSet.getSQLXML( columnName );
	}
	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		return mobjResultSet.getSQLXML( columnIndex );
	}
	public boolean isClosed() throws SQLException
	{
		return mobjResultSet.isClosed(  );
	}
	/**
	 * isWrapperFor and unwrap ask the wrapped driver result set, so they answer for the driver's
	 * types, not for SQLResultSet.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return mobjResultSet.isWrapperFor( iface );
	}
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return mobjResultSet.unwrap( iface );
	}
	/**
	 * The stream updaters without a length or with a long length forward names as given; only the
	 * int-length forms upper-case names for Oracle.
	 */
	public void updateAsciiStream(String columnName, InputStream x) throws SQLException
	{
		mobjResultSet.updateAsciiStream( columnName, x );
	}
	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException
	{
		mobjResultSet.updateAsciiStream( columnName, x, length );
	}
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		mobjResultSet.updateAsciiStream( columnIndex, x );
	}
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		mobjResultSet.updateAsciiStream( columnIndex, x, length );
	}
	public void updateBinaryStream(String columnName, InputStream x) throws SQLException
	{
		mobjResultSet.updateBinaryStream( columnName, x );
	}
	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException
	{
		mobjResultSet.updateBinaryStream( columnName, x, length );
	}
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		mobjResultSet.updateBinaryStream( columnIndex, x );
	}
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		mobjResultSet.updateBinaryStream( columnIndex, x, length );
	}
	public void updateBlob(String columnName, InputStream x) throws SQLException
	{
		mobjResultSet.updateBlob( columnName, x );
	}
	public void updateBlob(String columnName, InputStream x, long length) throws SQLException
	{
		mobjResultSet.updateBlob( columnName, x, length );
	}
	public void updateBlob(int columnIndex, InputStream x) throws SQLException
	{
		mobjResultSet.updateBlob( columnIndex, x );
	}
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
	{
		mobjResultSet.updateBlob( columnIndex, x, length );
	}
	public void updateCharacterStream(String columnName, Reader x) throws SQLException
	{
		mobjResultSet.updateCharacterStream( columnName, x );
	}
	public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateCharacterStream( columnName, x, length );
	}
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		mobjResultSet.updateCharacterStream( columnIndex, x );
	}
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateCharacterStream( columnIndex, x, length );
	}
	public void updateClob(String columnName, Reader x) throws SQLException
	{
		mobjResultSet.updateClob( columnName, x );
	}
	public void updateClob(String columnName, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateClob( columnName, x, length );
	}
	public void updateClob(int columnIndex, Reader x) throws SQLException
	{
		mobjResultSet.updateClob( columnIndex, x );
	}
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateClob( columnIndex, x, length );
	}
	public void updateNCharacterStream(String columnName, Reader x) throws SQLException
	{
		mobjResultSet.updateNCharacterStream( columnName, x );
	}
	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateNCharacterStream( columnName, x, length );
	}
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		mobjResultSet.updateNCharacterStream( columnIndex, x );
	}
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateNCharacterStream( columnIndex, x, length );
	}
	public void updateNClob(String columnName, NClob x) throws SQLException
	{
		mobjResultSet.updateNClob( columnName, x );
	}
	public void updateNClob(String columnName, Reader x) throws SQLException
	{
		mobjResultSet.updateNClob( columnName, x );
	}
	public void updateNClob(String columnName, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateNClob( columnName, x, length );
	}
	public void updateNClob(int columnIndex, NClob x) throws SQLException
	{
		mobjResultSet.updateNClob( columnIndex, x );
	}
	public void updateNClob(int columnIndex, Reader x) throws SQLException
	{
		mobjResultSet.updateNClob( columnIndex, x );
	}
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
	{
		mobjResultSet.updateNClob( columnIndex, x, length );
	}
	public void updateNString(String columnName, String x) throws SQLException
	{
		mobjResultSet.updateNString( columnName, x );
	}
	public void updateNString(int columnIndex, String x) throws SQLException
	{
		mobjResultSet.updateNString( columnIndex, x );
	}
	public void updateRowId(String columnName, RowId x) throws SQLException
	{
		mobjResultSet.updateRowId( columnName, x );
	}
	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		mobjResultSet.updateRowId( columnIndex, x );
	}
	public void updateSQLXML(String columnName, SQLXML x) throws SQLException
	{
		mobjResultSet.updateSQLXML( columnName, x );
	}
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
	{
		mobjResultSet.updateSQLXML( columnIndex, x );
	}
}
