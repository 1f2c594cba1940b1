/*
 * Ties one named query to its definition, loaded through XMLQuery. The constructor creates the
 * XMLQuery and reads whether the configured database type is Oracle; initSQLQuery then copies the
 * SQL text, parameters and column headers into this object. getSQL and getSQLParms return those
 * copies, and they return null if initSQLQuery has not run. getQueryMetaData combines the headers
 * with a result set's metadata. Failures are logged through AppGlobal and rethrown as plain
 * Exceptions that carry only the original's text.
 */
package com.ralrazo.db;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.SessionResultsMetaData;
import com.ralrazo.xml.XMLQuery;

import java.sql.ResultSet;
import java.util.Hashtable;

public
	class SQLQuery
{
	private final static String MS_CLASSNAME = "SQLQuery";

	private
		AppGlobal mobjAppGlobal = null;

	private
		String msQueryName = null;

	private
		Hashtable mobjParms = null;
	
	private
		String msSQL = null;

	private
		Hashtable mobjColumnHeaders = null;
	
	/**
	 * Read only by getQueryMetaData, which passes it to SessionResultsMetaData together with the
	 * headers.
	 */
	private
		boolean mbUpperCase = false;
	
	private
		XMLQuery mobjXMLQuery = null;

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public
    	SQLQuery(final AppGlobal aobjAppGlobal, final String asQueryName)
    	throws Exception
	{
    	mobjAppGlobal = aobjAppGlobal;
    	msQueryName = asQueryName;
    	
    	try
    	{
    		mobjXMLQuery = new XMLQuery( mobjAppGlobal, asQueryName );
    		// The comparison ignores case, e.g. "ORACLE" also sets the flag; any other value
    		// leaves it false.
    		if( mobjAppGlobal.getConfigData("QUERYXMLDBTYPE").equalsIgnoreCase("Oracle") )
			{
    			mbUpperCase = true;
			}
    		
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "** init **",
    				1L, 0,
    				"** Query: "+asQueryName, null, null );
    	}
    	catch(Exception lobjException)
    	{
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "** init **",
    				1L, 3,
    				"Unable to initialize SQLQuery.",
    				lobjException, null );
    		// Only the original exception's toString text survives; its cause and stack trace are
    		// not attached to the new Exception.
    		throw new Exception(lobjException.toString());
    	}
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public boolean isLive()
    	throws Exception
	{
    	try
    	{
    		// Delegates to XMLQuery; any failure is logged and rethrown as a new Exception with
    		// the same text.
    		return mobjXMLQuery.isLive();
    	}
    	catch(Exception lobjException)
    	{
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "isLive",
    				1L, 3,
    				"Unable to determine if this is a live XML file for this database/version.",
    				lobjException, null );
    		throw new Exception(lobjException.toString());
    	}
	}
    
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public boolean initSQLQuery()
    	throws Exception
	{
    	String[] lsParms;
    	String[] lsHeaders;
    	
    	try
    	{
    		// all data is loaded via the constructor
    		lsParms = mobjXMLQuery.getAvailableParms();
    		msSQL = mobjXMLQuery.getSQL();
    		lsHeaders = mobjXMLQuery.getAvailableColumnHeaders();
    		
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "initSQLQuery",
    				1L, 0,
    				"Parms... ", null, null );

    		// With no parameters the table is never created, so getSQLParms returns null rather
    		// than an empty table.
    		if( lsParms != null && lsParms.length > 0 )
    		{
    			mobjParms = new Hashtable(); 

    			for( int liSub = 0; liSub < lsParms.length; liSub ++ )
    			{
    	    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "initSQLQuery",
    	    				1L, 0,
    	    				"** Parm: "+lsParms[liSub], null, null );
    	    		// Hashtable rejects null keys and values, so a null name or null parameter
    	    		// data throws and is rethrown from the catch below; a repeated name keeps the
    	    		// later entry.
    	    		mobjParms.put( lsParms[liSub], mobjXMLQuery.getParmData(lsParms[liSub]) );
    			}
    		}

    		// build column headers if any
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "initSQLQuery",
    				1L, 0,
    				"Headers...", null, null );

    		// When no headers exist the table stays null, which makes getQueryMetaData build
    		// metadata from the result set alone.
    		if( lsHeaders != null && lsHeaders.length > 0 )
    		{
    			mobjColumnHeaders = new Hashtable();

    			for( int liSub = 0; liSub < lsHeaders.length; liSub ++ )
    			{
    	    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "initSQLQuery",
    	    				1L, 0,
    	    				"** Column Header: "+lsHeaders[liSub], null, null );
    				
    				mobjColumnHeaders.put( lsHeaders[liSub], mobjXMLQuery.getHeaderData(lsHeaders[liSub]) );
    			}
    		}

    		return true;
    	}
    	catch(Exception lobjException)
    	{
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "initSQLQuery",
    				1L, 3,
    				"Unable to initialize SQLQuery.",
    				lobjException, null );

    		throw new Exception(lobjException.toString());
    	}		
	}

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public Hashtable getSQLParms()
    {
    	return mobjParms;
    }
    
    //-----------------------------------------------------------------------
    // Builds the meta data from the column headers if any were loaded,
    // otherwise from the result set alone
    //-----------------------------------------------------------------------
    public SessionResultsMetaData getQueryMetaData(final ResultSet aobjResultSet)
    {
    	try
    	{
	    	if( mobjColumnHeaders != null )
	    	{
	    		// The result set is not checked for null on this branch, so a null argument
	    		// throws, is caught, and yields null, just as in the other branch.
	    		return new SessionResultsMetaData( mobjColumnHeaders, aobjResultSet.getMetaData(), null, mbUpperCase );
	    	}
	    	else
	    	{
	    		if( aobjResultSet == null )
	    		{
	    			return null;
	    		}
	    		else
	    		{
	    			return new SessionResultsMetaData( aobjResultSet.getMetaData() );
	    		}
	    	}
    	}
    	catch(Exception lobjException)
    	{
    		mobjAppGlobal.gsApplLogMessage( 0, MS_CLASSNAME, "getQueryMetaData",
    				1L, 3,
    				"Unable to get SQLQuery Meta Data.",
    				lobjException, null );
    		// Besides the log entry, the error text is also printed to standard output before null
    		// is returned.
    		System.out.println(lobjException.toString());
    		return null;
    	}
    }
    
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    public String getSQL()
    {
    	// Null until initSQLQuery has run.
    	return msSQL;
    }
}
