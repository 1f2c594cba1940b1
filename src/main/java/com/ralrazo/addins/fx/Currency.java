/*
 * Reads currency records from the Currencies table for a request, taking its database connection
 * and its logging from the request block. Results are handed back as an SQLResultSet that keeps
 * the connection open until the result set is closed.
 */
package com.ralrazo.addins.fx;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.QueryResultMessage;

public class Currency
{
	private final static String MS_CLASSNAME = "fx.Currency";

	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	private QueryResultMessage mobjQueryResultMessage = null;
	private String msCurrencyID = null;
	private String msNewCurrencyID = null;
	private String msCurrencyName = null;
	private String msAddWho = null;
	private String msAddWhen = null;
	private String msModiWho = null;
	private String msModiWhen = null;
	private String msTimeStamp = null;

	// Used to instantiate a Currency object
	public Currency(AppReqBlock aobjAppReqBlock)
	{
		// The result message is created up front, unlike in the mail class, so it exists before
		// any method runs.
		mobjQueryResultMessage = new QueryResultMessage(); 
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
	}
	
	/**
	 * Returns every column of every Currencies row; on failure the connection is closed, the error
	 * is logged at level 2, and a message-only exception is thrown.
	 */
	public SQLResultSet listCurrencies() throws Exception
    {
        DBObject lobjDBObject = null;

        try
        {
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            mobjSQLResultSet = lobjDBObject.executeSelectSP( "SELECT * FROM Currencies" );
            mobjSQLResultSet.setDBObject(lobjDBObject); // closed with the result set
            return mobjSQLResultSet;
        }
		catch( Exception lobjException )
	    {
            // The connection is closed here only because no result set took ownership of it.
            if (lobjDBObject != null)
                lobjDBObject.close();
		    mobjAppGlobal.gsApplLogMessage(2,MS_CLASSNAME,"listCurrencies",1,3,"Unable to list currencies.",lobjException,null);        
            throw new Exception(lobjException.getMessage());
        }
	}	  
}
