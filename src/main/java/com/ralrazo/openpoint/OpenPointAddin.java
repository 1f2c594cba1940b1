/*
 * Runs one stored-procedure call for a request: the caller sets the SQL text with setSQL and a
 * list of XMLElementParameter objects with setParameters, then calls executeQuery or
 * executeDelete. Both get a DBObject from the AppReqBlock and pass the parameter values to it as a
 * string array. If setSQL is never called the SQL is null; if setParameters is never called the
 * empty default list gives a zero-length array. On failure, both log through AppGlobal and rethrow
 * a new Exception that carries only the original message.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElementParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**************************************************************
 * 
 * @ Source File: OpenPointAddin.class
 * 
 ****************************************************************************/

public class OpenPointAddin {
	private static final String MS_CLASSNAME = "OpenPointAddin";

	protected SQLResultSet mobjSQLResultSet = null;
	protected AppReqBlock mobjAppReqBlock = null;
	protected AppGlobal mobjAppGlobal = null;
	protected QueryResultMessage mobjQueryResultMessage = null;

	protected String msFXSourceID = null;
	protected String msNewFXSourceID = null;
	protected String msFXSourceName = null;
	protected String msAddWho = null;
	protected String msAddWhen = null;
	protected String msModiWho = null;
	protected String msModiWhen = null;
	protected String msTimeStamp = null;

	private String msSQL = null;
	/**
	 * setParameters replaces this list with the caller's list reference, so the caller's later
	 * changes are seen at execution time.
	 */
	private List mlParmList = new ArrayList();

	// constructor
	public OpenPointAddin(AppReqBlock aobjAppReqBlock) throws Exception {
		mobjQueryResultMessage = new QueryResultMessage();
		mobjAppReqBlock = aobjAppReqBlock;
		// The request block must be non-null, since its AppGlobal is read here.
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
	}

	public void setSQL(String asSQL) {
		msSQL = asSQL;
	}

	public void setParameters(List alParmList) {
		mlParmList = alParmList;
	}

	/**
	 * The DBObject stays open only on success, where it is handed to the result set; on any
	 * failure it is closed here before the exception is rethrown.
	 */
	public SQLResultSet executeQuery() throws Exception {
		DBObject lobjDBObject = null;

		try {
			lobjDBObject = this.mobjAppReqBlock.gobjGetDBObject();
			// The size passed in is the parameter count. It matches the length of the converted
			// array. The database object is closed with the result set.
			mobjSQLResultSet = lobjDBObject.executeSelectSP(msSQL, convertParmList(mlParmList), mlParmList.size());
			mobjSQLResultSet.setDBObject(lobjDBObject);
			return mobjSQLResultSet;
		} catch (Exception lobjException) {
			if (lobjDBObject != null)
				lobjDBObject.close();
			mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listFXSources", 1L, 3, "Unable list FX Sources.", lobjException, null);
			throw new Exception(lobjException.getMessage());
		}
	}

	/**
	 * The DBObject is closed in the finally block on both paths, and the QueryResultMessage from
	 * executeActionSP is returned to the caller.
	 */
	public QueryResultMessage executeDelete() throws Exception {
		DBObject lobjDBObject = null;

		try {
			lobjDBObject = this.mobjAppReqBlock.gobjGetDBObject();
			return lobjDBObject.executeActionSP(msSQL, convertParmList(mlParmList));
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listFXSources", 1L, 3, "Unable list FX Sources.", lobjException, null);
			throw new Exception(lobjException.getMessage());
		} finally {
			if (lobjDBObject != null)
				lobjDBObject.close();
		}
	}

	/**
	 * Every element must be an XMLElementParameter, or the cast throws ClassCastException; values
	 * keep list order, so parameters valued "A" then "B" become {"A", "B"}.
	 */
	private String[] convertParmList(List alParmList) throws Exception {
		String[] asParms = new String[alParmList.size()];
		int liSub = 0;

		// Get parm.  This is a list of XMLElementParameter objects
		ListIterator i = alParmList.listIterator();
		while (i.hasNext()) {
			XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) i.next();
			asParms[liSub++] = lobjXMLElementParameter.getParameterValue();
		}

		return asParms;
	}

}
