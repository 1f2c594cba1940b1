package com.ralrazo.openpoint;

import com.ralrazo.db.SQLConnInfo;
import com.ralrazo.db.SQLDBObject;
import com.ralrazo.db.SQLQuery;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementParameter;
import com.ralrazo.xml.XMLQueryObject;

import java.sql.ResultSet;
import java.util.List;
import java.util.ListIterator;

/**
 * DBObject.java. 
 * DBObject coordinates database requests.
 */
public class DBObject
{
    private static final String MS_CLASSNAME = "DBObject";
    
    private AppGlobal      mobjAppGlobal      = null;
    private SQLDBObject    mobjSQLDBObject    = null;
    private SQLConnInfo    mobjSecondarySQLConnInfo = null;
    private SQLDBObject    mobjSecondarySQLDBObject = null;
    private QueryResultMessage mobjQueryResultMessage = null;

    /**
     * Constructor for DBObject.
     *
     * @param   aobjAppGlobal       Application Global Reference
     */
    public DBObject(AppGlobal aobjAppGlobal)
    {
	this.mobjAppGlobal = aobjAppGlobal;    
    }
    /**
     * Constructor for DBObject with secondary connection information.
     *
     * @param   aobjAppGlobal       Application Global Reference
     */
    public DBObject(AppGlobal aobjAppGlobal, String asDBDriver, String asURL, 
                          String asUserID,  String asPassword, String asDBType, String asDBVersion) 
    {
	this.mobjAppGlobal  = aobjAppGlobal;
	this.mobjSecondarySQLConnInfo = new SQLConnInfo(asDBDriver, asURL, asUserID, asPassword,
                                                        asDBType, asDBVersion);
    }
    
    public AppGlobal getAppGlobal() { return this.mobjAppGlobal; }
    /**
     * executeSelect.
     * executeSelect executes a SQL String. The execution is a "SELECT" only.
     *
     * @param    aobjSessionResultsKey   SessionResultsKey object
     *
     * @return   SQLResultSet  holds resulst of query
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized SQLResultSet executeSelect(SessionResultsKey aobjSessionResultsKey)
    throws Exception
    {
        // Exceptions from any path below are logged and rethrown as a plain Exception that keeps
        // only the message, so the original type and stack trace are lost to the caller.
        try
	{
            List lmXMLElementParametersList = aobjSessionResultsKey.getXMLElementParametersList();

            // The SQL string picks the SQLDBObject only on the first call; after that the cached
            // object is reused whatever SQL comes in.
            this.setSQLDBObject(aobjSessionResultsKey.getSQL());


            // check to see if this is Java data provider
            if (aobjSessionResultsKey.getDataProvider().equalsIgnoreCase("java")) {
                // A data provider of "java" goes to the Java method path before any parameters are
                // looked at, so the parameter list is ignored for it.
                return this.mobjSQLDBObject.gfobjExecuteReturnJavaSQLResultSet(aobjSessionResultsKey);
            }
            // otherwise execute sql query
            else {

                // Explicit parameters on the key take precedence over the XML element parameters,
                // and their count comes from the array length.
                if (aobjSessionResultsKey.getParms() != null) {
                    return
                       this.mobjSQLDBObject.gfobjExecuteReturnSQLResultSet(aobjSessionResultsKey.getSQL(),
                                                                        aobjSessionResultsKey.getParms(),
                                                                        aobjSessionResultsKey.getParms().length);
                }
                else {
                    // liSub counts only the parameters the user element actually supplied, so
                    // lsParms is filled from the front with no gaps.
                    int liSub = 0;
                    if (lmXMLElementParametersList != null && !lmXMLElementParametersList.isEmpty()) {

                        int liParms = lmXMLElementParametersList.size();
                        String[] lsParms = new String[liParms];

                        for(
                         ListIterator i = lmXMLElementParametersList.listIterator();
                         i.hasNext();
                            )
                        {
                            XMLElementParameter lobjXMLElementParameter =
                                       (XMLElementParameter) i.next();
                            // A parameter the user element does not supply is skipped, so later
                            // values move down one slot. For example, with three declared
                            // parameters and the second missing, lsParms holds the first and third
                            // values at positions 0 and 1, and position 2 stays null.
                            if (aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID()) != null)
                            {
                                lsParms[liSub++] = aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID());
                            }
                        }
                        // The count passed is liSub, so only the values the user element
                        // supplied go through.
                        return
                       this.mobjSQLDBObject.gfobjExecuteReturnSQLResultSet(aobjSessionResultsKey.getSQL(), lsParms, liSub);
                    }
                    else {
                        return
                       this.mobjSQLDBObject.gfobjExecuteReturnSQLResultSet(aobjSessionResultsKey.getSQL(), null, 0);
                    }
                }
            }
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeSelect",
                            1, 3, "Executing Select Method Failed: ["+
                            aobjSessionResultsKey.getSQL() + ":" +
                            aobjSessionResultsKey.getJavaMethod() + "]",
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
	}
    }
    /**
     * executeSelectJava.
     * executeSelectJava executes a Java Method. The execution
     *   could be divided into two types 
     *   The method returns a string or object.
     *   The method returns a sql result set. 
     * The caller should determine how the method will behave 
     *   by making sure the method returns the correct type.
     * 
     *
     * @param    aobjSessionResultsKey   SessionResultsKey object
     *
     * @return   SQLResultSet  holds resulst of query
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized SQLResultSet executeSelectJava(SessionResultsKey aobjSessionResultsKey) 
            throws Exception
    {
        this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeSelectJava", 
		    0,
		    0,
		    "Executing Java Class and Method: [" + aobjSessionResultsKey.getSQL() + ":" +  aobjSessionResultsKey.getJavaMethod() + "]" + " NumParms: " + aobjSessionResultsKey.getNumParms(),
		    null,
		    null
                    );
        try
	{            
            // Whether the Java or the SQL path runs is decided by the SQLDBObject call, not by the
            // data provider check used in executeSelect.
            this.setSQLDBObject(aobjSessionResultsKey.getSQL());
                                                            
	    return this.mobjSQLDBObject.gfobjExecuteReturnJavaSQLResultSet(aobjSessionResultsKey);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeSelectJava", 
                            1, 3, "Executing Java Class and Method Failed: [" +
                            aobjSessionResultsKey.getSQL() + ":" +
                            aobjSessionResultsKey.getJavaMethod() + "]",
                            lobjException, null);
            throw new Exception("Unexpected Error in DBObject:executeSelectJava: " + lobjException.getMessage());
        }
    }


    
    /**
     * executeJavaActionSQL.
     * executeJavaActionSQL executes a Java Method. The execution
     *   could return a QueryResultMessage object.
     * The caller should determine how the method will behave 
     *   by making sure the method returns the correct type.
     * 
     *
     * @param    aobjSessionResultsKey   SessionResultsKey object
     *
     * @return   QueryResultMessage  holds resulst of query
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized QueryResultMessage executeJavaActionSQL(SessionResultsKey aobjSessionResultsKey) 
            throws Exception
    {
        QueryResultMessage lobjQueryResultMessage = null;
        this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeJavaActionSQL", 
		    0,
		    0,
		    "Executing Java Class and Method: [" + aobjSessionResultsKey.getSQL() + ":" +  aobjSessionResultsKey.getJavaMethod() + "]" + " NumParms: " + aobjSessionResultsKey.getNumParms(),
		    null,
		    null
                    );
        try
	{            
            this.setSQLDBObject(aobjSessionResultsKey.getSQL());
                                                            
	    return this.mobjSQLDBObject.gfobjExecuteJavaActionSQL(aobjSessionResultsKey);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeJavaActionSQL", 
                            1, 3, "Executing Java Class and Method Failed: [" +
                            aobjSessionResultsKey.getSQL() + ":" +
                            aobjSessionResultsKey.getJavaMethod() + "]",
                            lobjException, null);
            lobjQueryResultMessage = new QueryResultMessage(2, lobjException.getMessage(), true);
            return lobjQueryResultMessage;
        }
    }
    /**
     * executeJavaActionSQL
     * Executes a Java Method associated against a specific <query> reference within a Session.
     *
     * @param    aobjSessionResultsKey   SessionResultsKey reference
     * @param    asQueryType QueryType validator name for a specific query in the discaxml(s)
     *
     * @return   QueryResultMessage  reference to a QueryResultMessage object
     * @exception   Exception
     *              Thrown if there is data access problem
     */
    public synchronized QueryResultMessage executeJavaActionSQL(SessionResultsKey aobjSessionResultsKey,
                                                         String asQueryType)
            throws Exception
    {
        QueryResultMessage lobjQueryResultMessage = null;
        // asQueryType must name a query the element has; a name that is not found gives null and
        // fails on the next line, outside the try block.
        XMLQueryObject lobjXMLQueryObject = (XMLQueryObject)
                                  aobjSessionResultsKey.getXMLElement().getElementQueries().get(asQueryType);
	XMLElementParameter lobjXMLElementParameter = null;
        List lmElementParameterList = lobjXMLQueryObject.getElementParameters();
	try
	{
	    // set parameters
            int liParm = 0;
            // The array is sized from getParameterCount, while the loop walks
            // getElementParameters, so the two must agree or the array can overflow.
            String[] lsParms = new String[lobjXMLQueryObject.getParameterCount()];
	    for(
             ListIterator i = lmElementParameterList.listIterator();
             i.hasNext();
            )
	    {
	      lobjXMLElementParameter = (XMLElementParameter) i.next();
              if (aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID()) != null)
              {
                  lsParms[liParm++] = aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID());
              }
	    }
            
                this.setSQLDBObject(aobjSessionResultsKey.getSQL());


                    // The parameters gathered into lsParms are not passed on; the SQLDBObject
                    // receives only the session key.
                    lobjQueryResultMessage =
                         this.mobjSQLDBObject.gfobjExecuteJavaActionSQL(aobjSessionResultsKey);
                
                if (lobjQueryResultMessage == null)
                {
                    lobjQueryResultMessage = new QueryResultMessage(2,
                                                      "No response returned from Java method.", false);
                }
                
                return lobjQueryResultMessage;
	}
	catch(Exception lobjException)
	{
	    throw new Exception(lobjException.getMessage());
	}
    }




    /**
     * executeSelectSP.
     * executeSelectSP executes a SQL String and returns the result set. 
     * The execution is a "SELECT" only.
     *
     * @param    asSQLString        String. SQL statement to execute
     * @param     asParms[]         String[]. list of string parameters to fill in the stored procedure parameters
     * @param     aiNumParms        int. number of parameters to substitute in Stored Procedure
     *
     * @return   SQLResultSet  holds resulst of query
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized SQLResultSet executeSelectSP(String asSQLString, String[] asParms, int aiNumParms)
                                                                    throws Exception
    {
	this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeSelectSP", 
		    0,
		    0,
		    "SQL: " + asSQLString +  " NumParms: " + aiNumParms,
		    null,
		    null
		    );
        try
	{
	    this.setSQLDBObject(asSQLString);
	    
	    return this.mobjSQLDBObject.gfobjExecuteReturnSQLResultSet(asSQLString, asParms, aiNumParms);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeSelectSP", 
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
	}
    }
    /**
     * executeSelectSP.
     * executeSelectSP executes a SQL String and returns the result set. 
     * The execution is a "SELECT" only. Note there are no parameters for this SQL String.
     *
     * @param    asSQLString        String. SQL statement to execute
     *
     * @return   SQLResultSet  holds resulst of query
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized SQLResultSet executeSelectSP(String asSQLString)
                                                            throws Exception
    {
	this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeSelectSP", 
		    0,
		    0,
		    "SQL: " + asSQLString +  " NumParms: none",
		    null,
		    null
		    );
	try
	{
	    this.setSQLDBObject(asSQLString);
	    
	    return this.mobjSQLDBObject.gfobjExecuteReturnSQLResultSet(asSQLString, null, 0);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeSelectSP", 
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
            // Only this overload and the two-argument executeActionSP rethrow an HTML-formatted
            // message built by createErrorMessage.
            throw new Exception(createErrorMessage(asSQLString, null, 0, lobjException));
	}
    }
    /**
     * mfbUseXMLFile
     * mfbUseXMLFile determines if an XML query file exists for the
     * stored procedure named in the SQL String.
     *
     * @param    asSQLString        String. SQL statement to execute
     *
     * @return     boolean     true or false
     */
    private synchronized boolean mfbUseXMLFile(String asSQLString)
    {
        // getStoredProcedureName returns null when there is no "{call " in the SQL, so the path
        // becomes the literal text "null.xml".
        String lsQueryName = this.getStoredProcedureName(asSQLString);

        return
             CommonRtns.gfbFileExist(this.mobjAppGlobal.getConfigData("QUERYXMLPATH") + lsQueryName + ".xml");
    }
    /**
     * mfobjUseXMLFile
     * mfobjUseXMLFile returns the live SQLQuery object from the XML query file
     * for the stored procedure named in the SQL String, or null if there is none.
     *
     * @param    asSQLString        String. SQL statement to execute
     *
     * @return     SQLQuery object
     * @exception   Exception
     *              if the SQLQuery cannot be created
     */
    private synchronized SQLQuery mfobjUseXMLFile(String asSQLString)
                                           throws Exception
    {
        // With no AppGlobal there is no config to find QUERYXMLPATH, so the XML query file is
        // never used.
        if (this.mobjAppGlobal == null)
            return null;

        String lsQueryName = this.getStoredProcedureName(asSQLString);        
        if (lsQueryName != null) {
	
            if (CommonRtns.gfbFileExist(this.mobjAppGlobal.getConfigData("QUERYXMLPATH") + lsQueryName + ".xml")) {
                // An XML query object that exists but is not live is dropped and the caller falls
                // back to a plain connection.
                SQLQuery lobjSQLQuery = new SQLQuery(this.mobjAppGlobal, lsQueryName);
                if (lobjSQLQuery.isLive())
                    return lobjSQLQuery;
            }
        }

        return null;
    }
    /**
     * getStoredProcedureName
     * Extracts a Stored Procedure name from a ODBC "{call ...}" entry.
     *
     * @param    asSQLString        String. SQL statement to execute
     *
     * @return     Stored Procedure Name, or null if the SQL String holds no call
     */
    private synchronized String getStoredProcedureName(String asSQLString)
    {
        // For example, "{call getUser(?)}" gives "getUser", and "{call listAll}" gives "listAll".
        // The text after "{call " must have either '(' or '}', otherwise substring gets -1 and
        // throws.
        if (asSQLString.indexOf("{call ") >=0)
        {
            String lsQueryName = asSQLString.substring(asSQLString.indexOf("{call ")+6);

            if (lsQueryName.indexOf('(') > -1)
                lsQueryName = lsQueryName.substring(0, lsQueryName.indexOf('('));

            else
                lsQueryName = lsQueryName.substring(0, lsQueryName.indexOf('}'));

            return lsQueryName.trim();
        }
        else
            return null;
    }
    /**
     * setSQLDBObject. 
     * setSQLDBObject allocates the SQL Database Object.
     *
     * @param    asSQLString             String. SQL statement to execute
     *
     * @return   nothing
     * @exception   Exception
     *              if there is a problem getting a database connection.
     */
    private synchronized void setSQLDBObject(String asSQLString)
                               throws Exception
    {
        // The first SQLDBObject created is kept until close() is called, so later calls with a
        // different stored procedure still use the query or connection chosen the first time.
        if (this.mobjSQLDBObject != null)
            return;

        // The XML lookup runs before the DBMS check, so the file system is checked even when the
        // app has no DBMS.
        SQLQuery lobjSQLQuery = this.mfobjUseXMLFile(asSQLString);

        // Decide if we have dbms or not.
        if (this.mobjAppGlobal.doesAppHaveDBMS()) {

            if (lobjSQLQuery != null)
                this.mobjSQLDBObject =
                new SQLDBObject(this.mobjAppGlobal, lobjSQLQuery);
            else {
                // When secondary connection info was given, it is used in place of the default
                // connection.
                if (this.mobjSecondarySQLConnInfo != null)
                    this.mobjSQLDBObject =
                        new SQLDBObject(this.mobjAppGlobal, this.mobjSecondarySQLConnInfo,
                                        2 );
                else {
                    this.mobjSQLDBObject =
                    new SQLDBObject(this.mobjAppGlobal, 2);
                }
            }
        }
        else {
            // get a 'null' connection when we have no DBMS
            AppLogger.logger.debug("Getting DBMS-less 'connection'");
            this.mobjSQLDBObject = new SQLDBObject( this.mobjAppGlobal );
        }
    }
    /**
     * executeActionSP.
     * executeActionSP executes a SQL String. and return RC of the SP.
     * The execution is "DELETE/ALTER/ROLLBACK/UPDATE/CREATE"
     *
     * @param    asSQLString        String. SQL statement to execute
     * @param    asParms          String[]. SQL parms
     * @param    aiNumParms       int. number of parameters
     *
     * @return   int                 return code of the execution
     * @exception   Exception
     *              if there is a problem getting a database connection.
     */
    public synchronized int executeActionSP(String asSQLString, String[] asParms, int aiNumParms )
                                                                        throws Exception
    {
	this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeActionSP", 
		    0,
		    0,
		    "SQL: " + asSQLString +  "NumParms: " + aiNumParms,
		    null,
		    null
		    );
	try
	{
	    this.setSQLDBObject(asSQLString);
	    
	    return this.mobjSQLDBObject.gfobjExecuteReturnRetCode(asSQLString, asParms, aiNumParms);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeActionSP", 
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
	}	
    }
    /**
     * executeActionSP.
     * executeActionSP executes a SQL String.
     * The execution is "DELETE/ALTER/ROLLBACK/UPDATE/CREATE"
     *
     * @param    asSQLString        String. SQL statement to execute
     * @param    asParms          String[]. SQL parms
     *
     * @return   QueryResultMessage  result of the execution
     * @exception   Exception
     *              if there is a problem getting a database connection.
     */
    public synchronized QueryResultMessage executeActionSP(String asSQLString, String[] asParms)
                                                                        throws Exception
    {
        // A null asParms throws here, before the try block, so that failure is not logged.
        int liNumParms = asParms.length;
	try
	{
	    this.setSQLDBObject(asSQLString);

	    return this.mobjSQLDBObject.gfobjExecuteActionSQL(asSQLString, asParms, liNumParms);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeActionSP",
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
                throw new Exception(createErrorMessage(asSQLString, asParms, asParms.length, lobjException));
	}
    }
    /**
     * executeBatch.
     * executeBatch executes a list of SQL String Statements.
     *
     * @param     amBatchSQL         List. SQL statement List to execute
     *
     */
    public synchronized void executeBatch(List amBatchSQL)
                                                    throws Exception
    {
	this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeBatch", 
		    0,
		    0,
                    "Execute batch started",                    
		    null,
		    null
		    );
        try
	{
	    // An empty SQL string means no stored procedure name is found, so the batch never picks
	    // the XML query route.
	    this.setSQLDBObject("");
	    
	    this.mobjSQLDBObject.gfobjExecuteBatch(amBatchSQL);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeBatch",
                            1, 3, "SQL Execute Batch Failed.", 
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
        }
    }
    /**
     * executeSelectSPRetResultSet.
     * executeSelectSPRetResultSet executes a SQL String and returns an ODBC ResultSet.
     * The execution is a "SELECT" only. Note there are no parameters for this SQL String.
     *
     * @param    asSQLString        String. SQL statement to execute
     *
     * @return   ResultSet
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized ResultSet executeSelectSPRetResultSet(String asSQLString)
                                                            throws Exception
    {
	this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeSelectSP", 
		    0,
		    0,
		    "SQL: " + asSQLString +  " NumParms: none",
		    null,
		    null
		    );
	try
	{
            this.setSQLDBObject(asSQLString);
	    
	    return this.mobjSQLDBObject.gfobjGetAStdResultSet(asSQLString, null, 0);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeSelectSP",
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
	}
    }

    /**
     * executeActionSP.
     * executeActionSP executes a SQL String. and return RC of the SP.
     * The execution is "DELETE/ALTER/ROLLBACK/UPDATE/CREATE"
     *
     * @param    asSQLString        String. SQL statement to execute
     *
     * @return   int                 the rows an INSERT, UPDATE or DELETE changed (-1 for a select)
     * @exception   Exception
     *              if there is a problem getting a database connection.
     */
    public synchronized int executeActionSP(String asSQLString)
                                throws Exception
    {
	this.logMessage(
		    // Process ID
		    0,
		    // Class Name
		    MS_CLASSNAME,
		    // Method Name
		    "executeActionSP", 
		    0,
		    0,
		    "SQL: " + asSQLString +  "NumParms: none",
		    null,
		    null
		    );
	try
	{
	    this.setSQLDBObject(asSQLString);
	    
	    return this.mobjSQLDBObject.gfobjExecuteReturnRetCodeNoParms(asSQLString);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "executeActionSP",
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
	}
    }
    /**
     * executeActionSQL.
     * executeActionSQL executes the SQL String of the session's XML element.
     * The execution is "DELETE/ALTER/ROLLBACK/UPDATE/CREATE"
     *
     * @param    aobjSessionResultsKey   SessionResultsKey reference
     *
     * @return   QueryResultMessage  result of the execution
     * @exception   Exception
     *              if there is a problem getting a database connection.
     */
    public synchronized QueryResultMessage executeActionSQL(SessionResultsKey    aobjSessionResultsKey) 
                                throws Exception
    {
	XMLElementParameter lobjXMLElementParameter = null;
        XMLElement lobjXMLElement = aobjSessionResultsKey.getXMLElement();
        List lmElementParameterList = lobjXMLElement.getElementParameters();
	try
	{
	    // set parameters
	    int liParm = 0;
            // The array size comes from the element's parameter count, and only liParm filled
            // entries are passed on, so parameters the user left out are not sent.
            String[] lsParms = new String[lobjXMLElement.getParameterCount()];
	    for(
             ListIterator i = lmElementParameterList.listIterator();
             i.hasNext();
            )
	    {
	      lobjXMLElementParameter = (XMLElementParameter) i.next();
              if (aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID()) != null)
              {
                  lsParms[liParm++] = aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID());
              }
	    }
	    this.setSQLDBObject(aobjSessionResultsKey.getSQL());
	    
	    return this.mobjSQLDBObject.gfobjExecuteActionSQL(aobjSessionResultsKey.getSQL(),
	                 lsParms, liParm);
	}
	catch(Exception lobjException)
	{
	    throw new Exception(lobjException.getMessage());
	}
    }
    /**
     * executeActionSQL
     * executeActionSQL implements the "process" action tag. .. 
     *
     * @param    aobjSessionResultsKey   SessionResultsKey reference
     * @param    asQueryType             name of the query of the XML element
     *
     * @exception   Exception
     *              Thrown if there is data access problem
     */
    public synchronized QueryResultMessage executeActionSQL(SessionResultsKey aobjSessionResultsKey, String asQueryType)
            throws Exception
    {
	XMLQueryObject lobjXMLQueryObject = (XMLQueryObject)
                                  aobjSessionResultsKey.getXMLElement().getElementQueries().get(asQueryType);
	XMLElementParameter lobjXMLElementParameter = null;
        List lmElementParameterList = lobjXMLQueryObject.getElementParameters();
	try
	{
	    // set parameters
            int liParm = 0;
            // The array size comes from the named query's parameter count, not the element's;
            // parameters the user does not supply are left out of the count passed on.
            String[] lsParms = new String[lobjXMLQueryObject.getParameterCount()];
	    for(
             ListIterator i = lmElementParameterList.listIterator();
             i.hasNext();
            )
	    {
	      lobjXMLElementParameter = (XMLElementParameter) i.next();
              if (aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID()) != null)
              {
                  lsParms[liParm++] = aobjSessionResultsKey.getUserElementReference().getParameter(lobjXMLElementParameter.getParameterID());
              }
	    }
	    this.setSQLDBObject(aobjSessionResultsKey.getSQL());

	    return this.mobjSQLDBObject.gfobjExecuteActionSQL(aobjSessionResultsKey.getSQL(),
	                 lsParms, liParm);

	}
	catch(Exception lobjException)
	{
	    throw new Exception(lobjException.getMessage());
	}
    }

    /**
     * getSPReturnValue.
     * getSPReturnValue executes a SQL String and returns the result as a String.
     *
     * @param    asSQLString        String. SQL statement to execute
     * @param     asParms[]         String[]. list of string parameters to fill in the stored procedure parameters
     * @param     aiNumParms        int. number of parameters to substitute in Stored Procedure
     *
     * @return   resulting value as a String
     * @exception   Exception
     *              if there is a table access problem
     */
    public synchronized String getSPReturnValue(String asSQLString, String[] asParms, int aiNumParms)
                                                                    throws Exception
    {
	try
	{
	    this.setSQLDBObject(asSQLString);
	    
	    return this.mobjSQLDBObject.gfobjExecuteReturnString(asSQLString, asParms, aiNumParms);
	}
	catch(Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "getSPReturnValue",
                            1, 3, "SQL Execute Failed. SQL: ["+asSQLString+"]",
                            lobjException, null);
            throw new Exception(lobjException.getMessage());
	}
    }
    /**
     * close
     * close closes everything. 
     *
     * @return   nothing
     */
    public synchronized void close()
    {
	this.logMessage(
		// Process ID
		0,
		// Class Name
		MS_CLASSNAME,
		// Method Name
		"close", 
		0,
		0,
		"DBObject Close Called.",
		null,
		null
		);
	try
	{
	    if (this.mobjSQLDBObject != null)
		this.mobjSQLDBObject.close();
	}
	catch (Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME, "close",
                            1, 1, "DBObject close Call Failed", lobjException, null);
	}
	
	// The reference is cleared even if close failed, so the next request builds a new SQLDBObject.
	this.mobjSQLDBObject = null;
	try
	{
	    if (this.mobjSecondarySQLDBObject != null)
		this.mobjSecondarySQLDBObject.close();
	}
	catch (Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME, "close",
                            2, 1,"SecondaryDBObject close Call Failed", lobjException, null);
	}
	
	this.mobjSecondarySQLDBObject = null;
    }
    
    public QueryResultMessage getQueryResultMessage() {
        return this.mobjQueryResultMessage;
    }
    public void setQueryResultMessage(QueryResultMessage aobjQueryResultMessage) {
        this.mobjQueryResultMessage = aobjQueryResultMessage;
    }
    /**
     * finalize calls close() so connections are released if the caller never calls close.
     */
    protected void finalize()
    {
	close();
    }
    /**
     * getDBName
     *  getDBName gets the name of the DB. The secondary SQLDBObject is used
     *  if there is one, otherwise the primary SQLDBObject. If neither
     *  exists, "* UNKNOWN *" is returned.
     *
     * @return   the name of the Database in charge of the requests.
     */
    public synchronized String getDBName()
    {
	try
	{
	    // The secondary object takes precedence over the primary for the database name.
	    if (this.mobjSecondarySQLDBObject != null)
		return this.mobjSecondarySQLDBObject.getDBName();
	    else
	    {
		if (this.mobjSQLDBObject == null)
		    return "* UNKNOWN *";
		else
		    return this.mobjSQLDBObject.getDBName();
	    }
	}
	catch (Exception lobjException)
	{
	    this.logMessage(0, MS_CLASSNAME,  "getDBName",
                            1, 3, "getDBName Failed.", lobjException, null);
	}
	
	return "* UNKNOWN *";
    }


    /**
     * This logger has an empty body, so every logMessage call in this class records nothing.
     */
    private void logMessage(
		    // Process ID
		    int liLogType,
                    String asClassName,
		    String asMethodName,
		    long alReturnCode,
                    int  aiExceptionType,
                    String asMessage,
		    Exception aobjException,
		    AppReqBlock aobjAppReqBlock
		    )
    {
    }
    
    /**
     * createErrorMessage
     * Builds a string containing HTML code to dump out/render a more detailed error message
     * to the screen.
     *
     * @param    asSQLString        String. SQL statement to execute
     * @param    asParms          String[]. SQL parms
     * @param    aiNumParms       int. number of parameters
     * @param    lobjException    Exception. the failure, may be null
     *
     * @return   String error message string
     */
    private String createErrorMessage(String asSQLString, String[] asParms, int aiNumParms, Exception lobjException)
    {
        StringBuffer asbParameterMessage =
                new StringBuffer("<b>Unable to execute query.</b> The " +
                                 "application was attempting to execute " +
                                 "the following: <p>" + encodeHtml(asSQLString) + "</p>");

        // When there are no parameters the list is never opened, but "</ol>" below is still
        // appended.
        if(aiNumParms > 0)
        {
            asbParameterMessage.append ("<p>There " + (aiNumParms == 1 ? "was" : "were") + " " + aiNumParms + " parameter" + (aiNumParms == 1 ? "" : "s") + " submitted:<br><ol>");

            // Assumes asParms holds at least aiNumParms entries.
            for(int i = 0; i <= (aiNumParms - 1); i++)
                asbParameterMessage.append("<li>" + encodeHtml(asParms[i]) + "</li>");
        }

        asbParameterMessage.append("</ol></p>");

        if (lobjException != null)
            asbParameterMessage.append("<p><b>Error message:</b> " + encodeHtml(lobjException.getMessage()) + "</p>");

        return asbParameterMessage.toString();
    }

    /**
     * encodeHtml
     * Encodes a plain text value for display inside HTML.
     *
     * @param    asValue          String. text to encode, may be null
     *
     * @return   String encoded text
     */
    private static String encodeHtml(String asValue)
    {
        // String.valueOf turns a null value into the text "null", so null input does not throw.
        String lsValue = String.valueOf(asValue);
        StringBuffer lsbEncoded = new StringBuffer(lsValue.length());

        for (int i = 0; i < lsValue.length(); i++)
        {
            char lcChar = lsValue.charAt(i);
            switch (lcChar)
            {
                case '<':  lsbEncoded.append("&lt;");   break;
                case '>':  lsbEncoded.append("&gt;");   break;
                case '&':  lsbEncoded.append("&amp;");  break;
                case '"':  lsbEncoded.append("&quot;"); break;
                case '\'': lsbEncoded.append("&#39;");  break;
                default:   lsbEncoded.append(lcChar);   break;
            }
        }

        return lsbEncoded.toString();
    }


}
