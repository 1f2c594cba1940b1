/*
 * Wraps one JDBC connection and runs statements on it for callers: parameterized selects and
 * stored procedures through a CallableStatement, action statements, batches, and reflective calls
 * into classes named by a SessionResultsKey. The connection comes either from AppGlobal's pool or
 * from DriverManager using SQLConnInfo details, and the mbSelfEstablishedConnection and
 * mbConnActive flags decide how close() releases it. Each method that prepares a call first closes
 * the CallableStatement held from the previous call, and the select paths also close the held
 * SQLResultSet. Select failures lead to a connectivity check through checkConnection and a bounded
 * retry.
 */
package com.ralrazo.db;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.QueryResultMessage;
import com.ralrazo.openpoint.SessionResultsKey;
import com.ralrazo.openpoint.SessionResultsMetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds mutable per-call state: the current statement, the current result set and a retry counter.
 * One instance therefore serves one sequence of calls. close() releases everything, and finalize()
 * calls it as a fallback.
 */
public class SQLDBObject{
	
	
	private static final String MS_CLASSNAME = "SQLDBObject";
	
	//SQL Statement types
	public static final int GI_DBEXECTYPEXML = 1;
	/**
	 * GI_DBEXECTYPEXML sends gfobjExecuteReturnSQLResultSet through mfobjExecuteXML. Any other
	 * value takes the product-type switch instead.
	 */
	public static final int GI_DBEXECTYPESTANDARD = 2;
	
	//Constants to identify database
	public static final int GI_DBPRODUCTTYPE_MSSQLSERVER = 1;
	public static final int GI_DBPRODUCTTYPE_ORACLE = 2;
	/**
	 * Used whenever the product name is not "Oracle" or cannot be read.
	 */
	public static final int GI_DBPRODUCTTYPE_DEFAULT = GI_DBPRODUCTTYPE_MSSQLSERVER;
	
	
	private static final int MI_CONNECTION_OK = 0;
	private static final int MI_CONNECTION_RESTORED = 1;
	private static final int MI_CONNECTION_BAD = 2;
	/**
	 * Upper bound compared against miRetries in gfobjExecuteReturnSQLResultSet.
	 */
	private static final int MI_MAX_RETRIES = 3;
	
	/**
	 * Source of pooled connections, the connection pool and the config values passed to
	 * SQLResultSet.
	 */
	private AppGlobal mobjAppGlobal = null;
	
	//Statement execution type; 0 is an invalid value
	private int miDBExecType = 0;
	
	//Identify database type
	private int miDBType = 0;
	
	/**
	 * The one connection all execute methods use; it stays null for the AppGlobal-only
	 * constructor.
	 */
	private Connection mobjConnection = null;
	/**
	 * Filled lazily, once, by msSetDatabaseMetaData, and only while mbConnActive is true.
	 */
	private DatabaseMetaData mobjDatabaseMetaData = null;
	
	//Set to true if in use
	private boolean mbConnActive = false;
	/**
	 * Reused slot. Each preparing method closes the previous statement before assigning a new one.
	 */
	private CallableStatement mobjCallableStatement = null;
	/**
	 * Used only by gfobjExecuteBatch and closed by close().
	 */
	private Statement mobjStatement = null;
	protected String msReturnValue = null;
	/**
	 * The last wrapped select result; later selects and close() close it.
	 */
	private SQLResultSet mobjSQLResultSet = null;
	
	/**
	 * True only when the SQLConnInfo constructor opened its own connection; close() picks its
	 * release branch from this flag.
	 */
	private boolean mbSelfEstablishedConnection = true;
	/**
	 * When set, mfobjExecuteXML builds its SQLQueryProcessor from this query instead of from the
	 * procedure name in the SQL text.
	 */
	private SQLQuery mobjSQLQuery = null;
	/**
	 * Set while checkConnection runs and left true if it fails, so createErrorMessage reports a
	 * lost connection instead of the exception text.
	 */
	private boolean mbConnectionFailedCheck = false;
	/**
	 * Counts nested retries in gfobjExecuteReturnSQLResultSet; it is reset to 0 only after a retry
	 * succeeds.
	 */
	private int miRetries = 0;
	
	/**
	 * Takes a pooled connection and an explicit execution type.
	 */
	public SQLDBObject(AppGlobal aobjAppGlobal, int aiDBExecType) throws Exception{
		mobjAppGlobal = aobjAppGlobal;
		
		miDBExecType = aiDBExecType;
		
		
		// false means the pool is used as it stands and not rebuilt.
		getDBConnection(false);
		
		mbSelfEstablishedConnection = false;
		
		mbConnActive = true;
		// Must follow setting mbConnActive. msSetDatabaseMetaData fetches metadata only while that
		// flag is true. If this ran first, the metadata would stay null and the type would fall
		// back to the default through the catch in mfiGetDBType.
		miDBType = mfiGetDBType();
		mobjSQLResultSet = null;
		mobjCallableStatement = null;
		mobjStatement = null;
	}
	
	/**
	 * Pooled connection in XML mode, with a prepared SQLQuery that mfobjExecuteXML hands to
	 * SQLQueryProcessor.
	 */
	public SQLDBObject(AppGlobal aobjAppGlobal, SQLQuery aobjSQLQuery) throws Exception{
		mobjAppGlobal = aobjAppGlobal;
		miDBExecType = GI_DBEXECTYPEXML;
		getDBConnection(false);
		
		//Indicates whether the db object has established its connection, or was given one
		mbSelfEstablishedConnection = false;
		
		mbConnActive = true;
		miDBType = mfiGetDBType();
		mobjSQLQuery = aobjSQLQuery;
		mobjSQLResultSet = null;
		mobjCallableStatement = null;
		mobjStatement = null;
	}
	
	/**
	 * Obtains no connection, yet marks it active. miDBType of -1 matches neither product constant,
	 * and close() ends in its "not freeing" branch because mobjConnection is null.
	 */
	public SQLDBObject(AppGlobal aobjAppGlobal) throws Exception{
		mobjAppGlobal = aobjAppGlobal;
		miDBExecType = GI_DBEXECTYPEXML;
		
		//Indicates whether the db object has established its connection, or was given one
		mbSelfEstablishedConnection = false;
		
		mbConnActive = true;
		miDBType = -1;
		mobjSQLQuery = null;
		mobjSQLResultSet = null;
		mobjCallableStatement = null;
		mobjStatement = null;
	}
	
	/**
	 * Opens a private connection through DriverManager instead of the pool.
	 */
	public SQLDBObject(AppGlobal aobjAppGlobal, SQLConnInfo aobjSQLConnInfo, int aiDBExecType){
		mobjAppGlobal = aobjAppGlobal;
		miDBExecType = aiDBExecType;
		
		mobjConnection = 
			mfobjGetDBConnection(aobjSQLConnInfo.getDBDriver(),
						aobjSQLConnInfo.getURL(),
						aobjSQLConnInfo.getUserID(),
						aobjSQLConnInfo.getPassword());
		
		// On failure mfobjGetDBConnection returns null, so both flags keep their defaults.
		// mfiGetDBType then finds no metadata and returns the default type.
		if(mobjConnection != null){
			mbConnActive = true;
			mbSelfEstablishedConnection = true;
		}
		miDBType = mfiGetDBType();
		mobjSQLResultSet = null;
		mobjCallableStatement = null;
		mobjStatement = null;
	}
	
	/**
	 * With reset true, the pool is rebuilt before a connection is drawn from it; checkConnection
	 * relies on this when the tested connection comes back null.
	 */
	private synchronized void getDBConnection(boolean reset) throws Exception{
		if(reset){
			AppLogger.logger.debug("Attempting to re-initialize datbase pool.");
			mobjAppGlobal.gsCreateDBConnPool(reset);
		}
		getDBConnection();
	}
	
	//Get database connection
	private synchronized void getDBConnection()  throws Exception {
		mobjConnection = mobjAppGlobal.gobjGetDBConnection();
	}
	
	/**
	 * Returns the connection's catalog, or "* UNKNOWN *" when the connection is not active or the
	 * driver raises SQLException.
	 */
	public synchronized String getDBName(){
		String MS_METHODNAME = "getDBName";
		msSetDatabaseMetaData();
		
		try{
			if(!mbConnActive){return "* UNKNOWN *";}
			return mobjConnection.getCatalog();
		}catch(SQLException lobjSQLException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, "getDBName Failed.", 
					lobjSQLException, null);
			
			return "* UNKNOWN *";
		}
		
		
		
	}
	
	/**
	 * Matches the product name case-insensitively, so "ORACLE" gives GI_DBPRODUCTTYPE_ORACLE and
	 * any other name gives the default. Any exception, including a null metadata object, also
	 * yields the default.
	 */
	private int mfiGetDBType(){
		String MS_METHODNAME = "mfiGetDBType";
		try{
			msSetDatabaseMetaData();
			
			if(mobjDatabaseMetaData.getDatabaseProductName().
					equalsIgnoreCase("Oracle")){
				return SQLDBObject.GI_DBPRODUCTTYPE_ORACLE;
			}
			else{
				return GI_DBPRODUCTTYPE_DEFAULT;
			}
			
		}catch(Exception lobjException){
			logMessage(0, 
						MS_CLASSNAME, 
						MS_METHODNAME,
						1L, 
						3, 
						"Unable to get a database product name. Using default.", 
						lobjException,
						null);
			return GI_DBPRODUCTTYPE_DEFAULT;
		}
		
	}
	
	/**
	 * Class.forName loads and registers the driver class so that DriverManager can find it for the
	 * URL.
	 */
	private synchronized Connection mfobjGetDBConnection(String asDBDriver, String asURL, String asUserID, String asPassword){
		String MS_METHODNAME = "mfobjGetDBConnection";
		
		try{
			Class.forName(asDBDriver);
			Connection lobjConnection = DriverManager.getConnection(asURL, asUserID, asPassword);
			return lobjConnection;
		}catch(SQLException lobjSQLException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						1L, 3, 
						new StringBuffer(255).append("Unable to get a database connection. URL: ").
										append(asURL).toString(), 
						lobjSQLException,
						null);
			// Both catch paths return null instead of throwing; the SQLConnInfo constructor checks
			// for null before marking the connection active.
			return null;
		}catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("Unable to get a database connection. URL: ").
										append(asURL).toString(), 
					lobjException,
					null);
			return null;
		}
		
	}
	
	
	
	public AppGlobal getAppGlobal(){
		return mobjAppGlobal;
	}
	
	

	/**
	 * Delegates to mfobjExecuteJavaSelect. Any failure is rethrown as an HTML message built by
	 * createErrorMessage, which names the class and method. A null parameter array and a count of
	 * 0 leave out the parameter list.
	 */
	public SQLResultSet gfobjExecuteReturnJavaSQLResultSet(SessionResultsKey aobjSessionResultsKey)throws Exception{
		String MS_METHODNAME = "gfobjExecuteReturnJavaSQLResultSet";
		
		logMessage(0, MS_CLASSNAME, MS_METHODNAME,
				0L, 0, 
				new StringBuffer(255).append("SELF EST CONN: ").append(mbSelfEstablishedConnection).
									   append("; Java Class and Method: ").append(aobjSessionResultsKey.getSQL()).append(":").append(aobjSessionResultsKey.getJavaMethod()).
									   append(" NumParms: ").append(aobjSessionResultsKey.getNumParms()).toString(), 
				null, 
				null);
		
		try{
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 0, 
					new StringBuffer(255).append("Executing Java Class and Method: [").
						append(aobjSessionResultsKey.getSQL()).append(":").append(aobjSessionResultsKey.getJavaMethod()).append("]").toString(), 
					null, 
					null);
			return mfobjExecuteJavaSelect(aobjSessionResultsKey);
		}catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("Execute Java Class and Method Failed for: [").
					   	append(aobjSessionResultsKey.getSQL()).append(":").append(aobjSessionResultsKey.getJavaMethod()).append("]").toString(), 
					lobjException, 
					null);
			throw new Exception(createErrorMessage(new StringBuffer(255).append(aobjSessionResultsKey.getSQL()).
																		 append(":").
																		 append(aobjSessionResultsKey.getJavaMethod()).toString(),
												null,
												0, 
												lobjException));
		}
	}
	
	/**
	 * Gives back a QueryResultMessage instead of throwing when the reflective call fails.
	 */
	public QueryResultMessage gfobjExecuteJavaActionSQL(SessionResultsKey aobjSessionResultsKey)throws Exception{
		String MS_METHODNAME = "gfobjExecuteJavaActionSQL";
		QueryResultMessage lobjQueryResultMessage = null;
		
		logMessage(0, MS_CLASSNAME, MS_METHODNAME,
				0L, 0, 
				new StringBuffer(255).append("SELF EST CONN: ").append(mbSelfEstablishedConnection).
									   append("; Java Class and Method: ").append(aobjSessionResultsKey.getSQL()).append(":").append(aobjSessionResultsKey.getJavaMethod()).
									   append(" NumParms: ").append(aobjSessionResultsKey.getNumParms()).toString(), 
				null, 
				null);
		
		try{
			logMessage(0, MS_CLASSNAME, "gsExecuteJavaActionSQL",
					1L, 0, 
					new StringBuffer(255).append("Executing Java Class and Method: [").
						append(aobjSessionResultsKey.getSQL()).append(":").append(aobjSessionResultsKey.getJavaMethod()).append("]").toString(), 
					null, 
					null);
			
			lobjQueryResultMessage = mfobjExecuteJavaActionSQL(aobjSessionResultsKey);
			
			// The reflective call returns null when the invoked method returns something other
			// than QueryResultMessage, Boolean or String, for example a void method. Such a call
			// counts as completed.
			if(lobjQueryResultMessage == null){
				//Unable to get value -- assume completed
				lobjQueryResultMessage = 
					new QueryResultMessage(0, 
									   	   "Completed.",
									   	   false);
			}	
			
			AppLogger.logger.debug("Finished executing Java method");
		}catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("Execute Java Class and Method Failed for: [").
										  append(aobjSessionResultsKey.getSQL()).append(":").append(aobjSessionResultsKey.getJavaMethod()).append("]").toString(), 
					lobjException, 
					null);
		}
		
		// Still null only when the try block threw, so this becomes the FAILURE result.
		if(lobjQueryResultMessage == null){
			lobjQueryResultMessage = new QueryResultMessage();
			lobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, 
											  "Unable to execute Java action query.",
											  true);
		}
		
		return lobjQueryResultMessage;
	}
	
	
	/**
	 * Function to execute a statement and return its results
	 * @param asSQLString
	 * @param asParms
	 * @param aiNumParms
	 * @return SQLResultSet
	 * @exception Exception
	 */
	public SQLResultSet gfobjExecuteReturnSQLResultSet(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		// Picks a path by execution type first, then by database product. On any exception it asks
		// checkConnection whether to retry the whole call recursively.
		String MS_METHODNAME = "gfobjExecuteReturnSQLResultSet";
		
		SQLResultSet lobjResultSet = null;
		
		logMessage(0, MS_CLASSNAME, MS_METHODNAME,
				0L, 0, 
				new StringBuffer(255).append("SELF EST CONN: ").append(mbSelfEstablishedConnection).
									  append("; SQL: ").append(asSQLString).append(" NumParms: ").append(aiNumParms).toString(), 
				null, 
				null);
		
		try{
			if(miDBExecType == GI_DBEXECTYPEXML){
			  logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						   1L, 0, 
						   new StringBuffer(255).append("Executing XML Method. SQL: [").append(asSQLString).append("]").toString(), 
						   null, 
						   null);
			   // The XML path ignores miDBType entirely.
			   return mfobjExecuteXML(asSQLString, asParms, aiNumParms);
			}else{
				switch(miDBType){
					case SQLDBObject.GI_DBPRODUCTTYPE_MSSQLSERVER:{
						logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Executing STANDARD Method. SQL: [").append(asSQLString).append("]").toString(), 
								null, 
								null);
						   return mfobjExecuteStandardSelectOrSP(asSQLString, asParms, aiNumParms);
					}
					case SQLDBObject.GI_DBPRODUCTTYPE_ORACLE:{
						logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Executing ORACLE Method. SQL: [").append(asSQLString).append("]").toString(), 
								null, 
								null);
						   return mfobjExecuteOracleSelectSP(asSQLString, asParms, aiNumParms);
					}
					// Reached by any other miDBType, such as -1; the exception lands in the catch
					// below like any other failure.
					default:{
						throw new Exception(
								new StringBuffer(255).append("Error: Unable to execute a select: Type Unknown. Type: ").
								   append(miDBType).toString()
						);
						
					}
				}
			}
		}catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("Execute Returning SQLResultSet Failed. SQL: [").
									      append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			
			//Check if connection is bad 
			if(checkConnection() == MI_CONNECTION_RESTORED){
				//Connection restored; retry the query a limited number of times
				if(miRetries++ < MI_MAX_RETRIES){
					// A failure here recurses into its own catch. The counter goes 0→1, 1→2 and
					// 2→3 across three nested retries. The next failure finds 3, which is not
					// below MI_MAX_RETRIES, and throws. checkConnection reports RESTORED whenever
					// its test raises nothing, so SQL errors on a working connection are also
					// retried.
					lobjResultSet = gfobjExecuteReturnSQLResultSet(asSQLString, asParms, aiNumParms);
					miRetries = 0;
					return lobjResultSet;
				}else{
					//Tried to re-execute 3 times with no luck; throw error
					throw new Exception(
							new StringBuffer(255).append("Tried to execute ").append(MI_MAX_RETRIES).append(" times: ").
						          append(createErrorMessage(asSQLString, asParms, aiNumParms, lobjException)).toString());
					
				}
			}else{
				// Reached when checkConnection returns MI_CONNECTION_BAD; createErrorMessage then
				// states that the connection was lost.
				throw new Exception(
						createErrorMessage(asSQLString, asParms, aiNumParms, lobjException)
				);
			} 
			
			
		
		}
	}
	
	/**
	 * Public form of mfobjGetAStdResultSet that returns the raw JDBC ResultSet. It returns null
	 * when the statement's first result is an update count rather than rows.
	 */
	public ResultSet gfobjGetAStdResultSet(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		String MS_METHODNAME = "mfobjGetAStdResultSet";
		boolean lbResult = false;
		
		logQueryValues(asSQLString, asParms, aiNumParms);
		
		try{
			
			// Closing the held SQLResultSet means a result set returned earlier by this object is
			// closed before the new query runs.
			if(mobjSQLResultSet != null){mobjSQLResultSet.close();mobjSQLResultSet=null;}
			
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			// The bind count comes from the placeholders in the SQL, not from aiNumParms. asParms
			// must hold at least that many entries. For example, "select * from t where a=? and
			// b='?'" binds one value.
			int liNumParms = mfiCountParms(asSQLString);
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					0L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).append("; NumTokens: ").append(liNumParms).toString(), 
					null, 
					null);
			
			
			mobjCallableStatement = mobjConnection.prepareCall(asSQLString);
			
			for(int liSub = 0; liSub < liNumParms; liSub++){
				
				if(asParms[liSub] == null){
					// A null entry is bound as SQL NULL typed VARCHAR; all other values are bound
					// as strings.
					mobjCallableStatement.setNull(liSub+1,Types.VARCHAR);
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = NULL").toString(), 
								null, 
								null);
				}
				else{
					
					mobjCallableStatement.setString(liSub+1,asParms[liSub]);
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
							2L, 0, 
							new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = ").
												  append(asParms[liSub]).toString(), 
							null, 
							null);
				}
				
				
				
			}
			
			lbResult = mobjCallableStatement.execute();
			
			if(!lbResult){return null;}
			
			
			return mobjCallableStatement.getResultSet();
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					3L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			// Drops the failed statement so that the next call does not try to reuse it, then
			// rethrows with only the original message.
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			throw new Exception(lobjException.getMessage());
		}
		
	}
	
	/**
	 * Runs an action statement and gives back success or failure as a QueryResultMessage, without
	 * throwing for SQL errors.
	 */
	public QueryResultMessage gfobjExecuteActionSQL(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		
		String MS_METHODNAME = "gfobjExecuteReturnRetCode";
		
		QueryResultMessage lobjQueryResultMessage = new QueryResultMessage();
		
		int liReturnCode = 0;
		logMessage(0, MS_CLASSNAME, MS_METHODNAME,
				0L, 0, 
				new StringBuffer(255).append("SELF EST CONN: ").append(mbSelfEstablishedConnection).
									  append("; SQL: ").append(asSQLString).append(" NumParms: ").append(aiNumParms).toString(), 
				null, 
				null);
		
		int liOtherParms = 0;
		
		try{
			logQueryValues(asSQLString, asParms, aiNumParms);
			
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			mobjCallableStatement = mobjConnection.prepareCall(asSQLString);

			// Only the exact prefix "{call ?=" is treated as returning a value. Slot 1 is then
			// registered as an INTEGER out parameter, and the inputs move up by one slot.
			if(asSQLString.startsWith("{call ?=")){
				mobjCallableStatement.registerOutParameter(1, Types.INTEGER);
				liOtherParms = 2;
			}
			
			// With the return form the return "?" is not an input: "{call ?= p(?,?)}" binds 2
			// inputs at slots 2 and 3.
			int liNumParms = mfiCountParms(asSQLString) - (liOtherParms == 2 ? 1 : 0);
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					0L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).append("; NumTokens: ").append(liNumParms).toString(), 
					null, 
					null);
			
			
			for(int liSub = 0; liSub < liNumParms; liSub++){
				
				if(asParms[liSub] == null){
					// Slot is liSub+2 in the return form and liSub+1 otherwise. For example, the
					// first input goes to slot 2 in "{call ?= p(?)}" and to slot 1 in "{call
					// p(?)}".
					mobjCallableStatement.setNull(liSub+(liOtherParms == 2 ? 2 : 1),Types.VARCHAR);
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = NULL").toString(), 
								null, 
								null);
				}
				else{
					
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
							1L, 0, 
							new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = ").
												  append(asParms[liSub]).toString(), 
							null, 
							null);
					
					mobjCallableStatement.setString(liSub+(liOtherParms == 2 ? 2 : 1),asParms[liSub]);
					
				}
			}
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					2L, 0, 
					new StringBuffer(255).append("About to Execute SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			// The out parameter registered for the return form is not read, so a successful run
			// always reports code 0.
			mobjCallableStatement.execute();
			liReturnCode = 0;

			mobjCallableStatement.close();
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					3L, 0, 
					new StringBuffer(255).append("Executed SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			
			lobjQueryResultMessage.setMessage(liReturnCode, 
					"Update successful.",
						false);
			
			return lobjQueryResultMessage;
			
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					5L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			
			// The driver's message goes to the caller unless it is null or exactly "General
			// error"; those two cases get the generic "Update failed." text.
			if(lobjException.getMessage() != null && !lobjException.getMessage().equals("General error")){
				
				lobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, 
												  lobjException.getMessage(), true);
				
			}else{
				
				AppLogger.logger.error(
						new StringBuffer(100).
							append("liReturnCode=").append(liReturnCode).toString()
				);
				lobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, 
												  "Update failed.", 
												  true);
			}
			
			return lobjQueryResultMessage;
		}
	}
	
	/**
	 * Function for executing a stored procedure with parameters.
	 * @param asSQLString
	 * @param asParms
	 * @param aiNumParms
	 * @return int return code
	 * @throws Exception
	 */
	public int gfobjExecuteReturnRetCode(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		
		// Expects the "{? = call p(...)}" form: slot 1 is the integer out parameter and the inputs
		// start at slot 2. Unlike gfobjExecuteActionSQL, failures are rethrown.
		String MS_METHODNAME = "gfobjExecuteReturnRetCode";
		
		logQueryValues(asSQLString, asParms, aiNumParms);
		
		int liReturnCode = 0;
		
		try{
			
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			mobjCallableStatement = mobjConnection.prepareCall(asSQLString);
			mobjCallableStatement.registerOutParameter(1, Types.INTEGER);
			
			// The return "?" is not an input: "{? = call p(?)}" binds 1 input at slot 2.
			int liNumParms = mfiCountParms(asSQLString)-1;
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					0L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).append("; NumTokens: ").append(liNumParms).toString(), 
					null, 
					null);
			
			
			for(int liSub = 0; liSub < liNumParms; liSub++){
				
				if(asParms[liSub] == null){
					// Slot offset 2 skips the out parameter in slot 1.
					mobjCallableStatement.setNull(liSub+2,Types.VARCHAR);
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = NULL").toString(), 
								null, 
								null);
				}
				else{
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
							1L, 0, 
							new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = ").
												  append(asParms[liSub]).toString(), 
							null, 
							null);
					mobjCallableStatement.setString(liSub+2,asParms[liSub]);
				}
			}
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					2L, 0, 
					new StringBuffer(255).append("About to Execute SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			mobjCallableStatement.execute();
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					3L, 0, 
					new StringBuffer(255).append("Executed SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					4L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).
										  append("RC: ").append(liReturnCode).toString(), 
					null, 
					null);
			
			// The out parameter in slot 1 holds the procedure's return code.
			liReturnCode = mobjCallableStatement.getInt(1);
			return liReturnCode;
			
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					5L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			// The statement is closed only on failure; on success it stays open until the next
			// call or close().
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			throw new Exception(lobjException.getMessage());
			
		}
	}
	
	
	/**
	 * Execute user defined SQL Batch
	 * @param amBatchSQL
	 * @throws Exception
	 */
	public void gfobjExecuteBatch(List amBatchSQL)throws Exception{
		// Runs every SQL text in the list as one JDBC batch, inside a single transaction.
		SQLBatch_Interface lobjBatchObject = null;
		// Stays true if the method fails before reading the connection's setting, so the catch
		// then switches auto-commit on.
		boolean lbAutoCommitStatus = true;
		
		try{
			if(mobjStatement != null){
				mobjStatement.close();
				mobjStatement = null;
			}
			// Each list element must be a SQLBatch_Interface; any other element raises
			// ClassCastException, which takes the rollback path.
			mobjStatement = mobjConnection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, 
										   				   ResultSet.CONCUR_UPDATABLE);
			
			// The original auto-commit setting is saved before it is turned off, so both the
			// success and the failure path can restore it.
			lbAutoCommitStatus = mobjConnection.getAutoCommit(); 
			//Set auto commit to false in case all statements are not successful.
			//A rollback will completely undo the batch
			mobjConnection.setAutoCommit(false);
			
			for(ListIterator i = amBatchSQL.listIterator(); i.hasNext(); ){
				lobjBatchObject = (SQLBatch_Interface)i.next();
				mobjStatement.addBatch(lobjBatchObject.getSQLText());
			}
			
			//Execute batch
			mobjStatement.executeBatch();
			
			//Batch executed successfully; now commit it
			mobjConnection.commit();
			
			//Set auto commit back to original status
			mobjConnection.setAutoCommit(lbAutoCommitStatus);
		}catch(Exception lobjException){
			AppLogger.logger.error(
					new StringBuffer(256).
						append("SQL Batch Failed; rolling back transaction. Error: ").
						append(lobjException.getMessage()).toString());
			//Something went wrong; rollback
			mobjConnection.rollback();
			
			AppLogger.logger.error("Rolled back batch transaction");
			//Set auto commit back to original status
			mobjConnection.setAutoCommit(lbAutoCommitStatus);
			
			
			
			if(mobjStatement != null){
				mobjStatement.close();
				mobjStatement = null;
			}
			// The connection itself is closed here, so any later call on this object works against
			// a closed connection.
			mobjConnection.close();
			throw new Exception(lobjException.getMessage());
		}
		
		
		
		
	}
	
	/**
	 * Function for executing a select or stored procedure without parameters.
	 * @param asSQLString
	 * @return int the update count
	 * @throws Exception
	 */
	public int gfobjExecuteReturnRetCodeNoParms(String asSQLString)throws Exception{
		
		// Binds no parameters, so the SQL must contain no "?" placeholders.
		String MS_METHODNAME = "gfobjExecuteReturnRetCode";
		
		logQueryValues(asSQLString, null, 0);
		
		try{
			
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			mobjCallableStatement = mobjConnection.prepareCall(asSQLString);
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					2L, 0, 
					new StringBuffer(255).append("About to Execute SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			// An update count is available only when the first result is not a result set;
			// otherwise getUpdateCount gives -1.
			mobjCallableStatement.execute();
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					3L, 0, 
					new StringBuffer(255).append("Executed SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			
			
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					4L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).toString(), 
					null, 
					null);
			
			// the rows an INSERT, UPDATE or DELETE changed (-1 for a select)
			return mobjCallableStatement.getUpdateCount();
			
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					5L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			throw new Exception(lobjException.getMessage());
			
		}
	}
	
	/**
	 * Function for executing a stored procedure with parameters that returns a string.
	 * @param asSQLString
	 * @param asParms
	 * @param aiNumParms
	 * @return String return value
	 * @throws Exception
	 */
	public String gfobjExecuteReturnString(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		// Expects the "{? = call f(...)}" form, with a VARCHAR out value in slot 1 and the inputs
		// from slot 2.
		String lsReturnValue = null;
		
		String MS_METHODNAME = "gfobjExecuteReturnRetCode";
		
		// Passes no parameters, so deep-debug logging shows only the SQL text, not the bound
		// values.
		logQueryValues(asSQLString, null, 0);
		
		try{
			
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			mobjCallableStatement = mobjConnection.prepareCall(asSQLString);
			
			
			mobjCallableStatement.registerOutParameter(1, Types.VARCHAR);
			
			// The loop bound leaves out the return "?": "{? = call f(?,?)}" counts 3 and binds 2
			// inputs at slots 2 and 3.
			int liNumParms = mfiCountParms(asSQLString);
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					0L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).append("; NumTokens: ").append(liNumParms).toString(), 
					null, 
					null);
			
			
			// If the text has no "?" at all, the bound is -1 and no inputs are bound, but
			// registering slot 1 has already failed by then.
			for(int liSub = 0; liSub < liNumParms-1; liSub++){
				
				if(asParms[liSub] == null){
					mobjCallableStatement.setNull(liSub+2,Types.VARCHAR);
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = NULL").toString(), 
								null, 
								null);
				}
				else{
					mobjCallableStatement.setString(liSub+2,asParms[liSub]);
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
							1L, 0, 
							new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = ").
												  append(asParms[liSub]).toString(), 
							null, 
							null);
				}
			}
			
			mobjCallableStatement.execute();
			
			// Read after execute; this is the value the method returns.
			lsReturnValue = mobjCallableStatement.getString(1);
		
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					0L, 0, 
					new StringBuffer(255).append("SQL: ").append(asSQLString).
										  append("ReturnValue: ").append(msReturnValue).toString(), 
					null, 
					null);
			
			return lsReturnValue;
			
		}
		catch(Exception lobjException){
		
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			// The statement is closed only on failure, the same as in gfobjExecuteReturnRetCode.
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				mobjCallableStatement = null;
			}
			
			throw new Exception(lobjException.getMessage());
		
		}
		
	}
	
	
	/**
	 * Extracts the procedure name: "{call pkg.q(?,?)}" gives "pkg.q" and "{call q}" gives "q".
	 * Without "{call ", indexOf gives -1, so the cut starts at index 5. If neither "(" nor "}"
	 * follows, substring(0, -1) throws.
	 */
	private String getStoredProcedureName(String asSQLString){
		
		String lsQueryName = asSQLString.substring(asSQLString.indexOf("{call ") + 6);
		
		if(lsQueryName.indexOf('(') > -1){
			lsQueryName = lsQueryName.substring(0, lsQueryName.indexOf('('));
		}else{
			lsQueryName = lsQueryName.substring(0, lsQueryName.indexOf('}'));	
		}
		
		return lsQueryName.trim();
	}
	
	private SQLResultSet mfobjExecuteXML(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		// Has SQLQueryProcessor produce the SQL text to run and the result metadata, then wraps
		// the result in an SQLResultSet.
		String MS_METHODNAME = "mfobjExecuteXML";
		SQLQueryProcessor lobjSQLQueryProcessor = null;
		
		// Starts as "" so the catch log has a value when an exception happens before getSQL
		// returns.
		String lsSQL = "";
		logQueryValues(asSQLString, null, 0);
		
		try{
			
			// Runs on both branches, so asSQLString must parse as a call even when mobjSQLQuery is
			// supplied.
			String lsQueryName = getStoredProcedureName(asSQLString);
			
			if(mobjSQLQuery != null){
				lobjSQLQueryProcessor = new SQLQueryProcessor(mobjAppGlobal, 
		  												   mobjSQLQuery,
		   												   asParms,
		   												   aiNumParms);
			}else{
				lobjSQLQueryProcessor = new SQLQueryProcessor(mobjAppGlobal, 
						   										lsQueryName,
						   										asParms,
						   										aiNumParms);
			}
			
			lsSQL = lobjSQLQueryProcessor.getSQL(asSQLString);
			
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 2, 
					new StringBuffer(255).append("SQL To Be Executed. SQL: [").append(lsSQL).append("]").toString(), 
					null, 
					null);
			
			ResultSet lobjResultSet = null;
			
			// When the processor leaves the text unchanged, it goes with its parameters to
			// mfobjGetAnOracleResultSet. Otherwise the produced SQL runs with no bound parameters,
			// because asParms were already handed to the processor.
			if(lsSQL.equals(asSQLString)){
				lobjResultSet = mfobjGetAnOracleResultSet(lsSQL, asParms, aiNumParms);
			}
			else{
				lobjResultSet = mfobjGetAStdResultSet(lsSQL, null, 0);
			}
			
			// The config values QUERYXMLDBTYPE and QUERYXMLDBVERSION are passed unchanged to every
			// SQLResultSet this class builds.
			mobjSQLResultSet = new SQLResultSet(lobjResultSet,
									    mobjAppGlobal.getConfigData("QUERYXMLDBTYPE"),
									    mobjAppGlobal.getConfigData("QUERYXMLDBVERSION"));
			
			// Metadata comes from the processor, not from getSessionResultsMetaData as on the
			// standard path.
			mobjSQLResultSet.setSessionResultsMetaData(lobjSQLQueryProcessor.getQueryMetaData(lobjResultSet));
			
		
			return mobjSQLResultSet;								   
			
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: ").append(lsSQL).toString(), 
					lobjException, 
					null);
			
			throw new Exception(lobjException.getMessage());
		}
		
		
		
	}
	
	
	/**
	 * Wraps the ResultSet from mfobjGetAnOracleResultSet like the standard path, but reads the
	 * metadata straight from that ResultSet.
	 */
	private SQLResultSet mfobjExecuteOracleSelectSP( String asSQLString, String asParms[], int aiNumParms)throws Exception{
		String MS_METHODNAME = "mfobjExecuteOracleSelectSP";
		
		try{
			
			ResultSet lobjResultSet = mfobjGetAnOracleResultSet(asSQLString, asParms, aiNumParms);
			
			mobjSQLResultSet = new SQLResultSet(lobjResultSet,
										    mobjAppGlobal.getConfigData("QUERYXMLDBTYPE"),
										    mobjAppGlobal.getConfigData("QUERYXMLDBVERSION"));
			
			mobjSQLResultSet.setSessionResultsMetaData(new SessionResultsMetaData(lobjResultSet.getMetaData()));
			
			return mobjSQLResultSet;								   
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
					lobjException, 
					null);
			throw new Exception(lobjException.getMessage());
		}
	}
	
	private QueryResultMessage mfobjExecuteJavaActionSQL(SessionResultsKey aobjSessionResultsKey)throws Exception{
		
		// Loads the class named in the key's SQL field, builds it with the request block and calls
		// the named method. The result is mapped to a QueryResultMessage: a QueryResultMessage as
		// is, a Boolean as code 0 with "True" or "False", a String as code 0 with its text, and
		// anything else as null.
		String MS_METHODNAME = "mfobjExecuteJavaActionSQL";
		QueryResultMessage lobjQueryResultMessage = null;
		
		String className = null;
		String methodName = null;
		
		String lsErrorMessage = null;
		
		try{
			className = aobjSessionResultsKey.getSQL().trim(); 
			methodName = aobjSessionResultsKey.getJavaMethod();
			
			Object resultObject = null;
			
			Class dynamicClass = Class.forName(className);
			
			// The target class needs a public constructor that takes exactly one AppReqBlock.
			Class[] constructorArgumentTypes = {AppReqBlock.class};   
			Constructor classConstructor = dynamicClass.getConstructor(constructorArgumentTypes);
	        
	        Object[] constructorArgs = {aobjSessionResultsKey.getAppReqBlock()};
	        Object dynamicObject = classConstructor.newInstance(constructorArgs);
	        
	        if(AppLogger.logger.isDebugEnabled()){
	        	AppLogger.logger.debug(
	        			new StringBuffer(255).append("Instantiated class ").append(className).toString()
	        	);
	        }
	        
	        //Invoke the class method with or without the parameter list
	        if(aobjSessionResultsKey.getNumParms() == 0){
	        	AppLogger.logger.debug("Invoking class with no parameters.");
	        	// A null parameter-type array selects the no-argument overload; the null argument
	        	// array passes no arguments.
	        	Method classMethod = dynamicClass.getMethod(methodName, null);
	        	resultObject = classMethod.invoke(dynamicObject, null);
	        }else{
	        	AppLogger.logger.debug("Invoking class with parameters.");
	        	// With parameters, the method must take a single List; the key's XML element
	        	// parameters are passed as that list.
	        	Class[] parameterTypes = {List.class};
	        	Object[] arguments = {aobjSessionResultsKey.getUserElementReference().getXMLElementParametersList()};
	        	Method classMethod = dynamicClass.getMethod(methodName, parameterTypes);
				resultObject = classMethod.invoke(dynamicObject, arguments);
	        }
	        
	  		if(resultObject instanceof QueryResultMessage){
	  			lobjQueryResultMessage = (QueryResultMessage)resultObject; 
	  		}else{
	  			if(resultObject instanceof Boolean){
	  				AppLogger.logger.debug(
	  						new StringBuffer(
	  								100
	  						).append("Boolean result returned: ").
		      					append(((Boolean)resultObject).booleanValue() ? "True": "False").
		      					toString()
	  				);
	  			
	  				lobjQueryResultMessage = new QueryResultMessage(
	  									0,
	  									((Boolean)resultObject).booleanValue() ? 
	  										"True":"False",
	  									false); 
	  			}else{
	  				if(resultObject instanceof String){
	  					AppLogger.logger.debug(
		  						new StringBuffer(
		  								100
		  						).append("String result returned: ").
			      					append(resultObject).toString()
		  				);
	  					lobjQueryResultMessage = 
	  							new QueryResultMessage(
	  									0,
	  									(String)resultObject,
	  									false);
	  				}
	  			}
	  		}
	  		
	      
		}catch(ClassNotFoundException e){
			// Each reflection failure only records a message here. The finally block turns it into
			// a FAILURE result, so these cases return instead of throwing.
			lsErrorMessage = 
				new StringBuffer(
						100).
					append("Unable to locate class ").
					append(className).toString();
			
		}catch(NoSuchMethodException e){
			lsErrorMessage = 
				new StringBuffer(
				100).
				append("Unable to locate method ").
				append(methodName).toString();
		}catch(IllegalAccessException e){
			lsErrorMessage =
				new StringBuffer(
				100).
				append("Illegal Access Exception: ").
				append(e.getMessage()).toString();
			
		}catch(InstantiationException e){
			lsErrorMessage =
				new StringBuffer(
							100).
							append("Instantiation Exception: ").
							append(e.getMessage()).toString();
		}catch(IllegalArgumentException e){
			lsErrorMessage =
				new StringBuffer(
						100).
						append("Illegal Argument Exception: ").
						append(e.getMessage()).toString();
		}catch(InvocationTargetException e){
			lsErrorMessage =
				new StringBuffer(
						100).
						append("Invocation Target Exception: ").
						append(e.getMessage()).toString();
		}catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("SQL Java Execute Failed. SQL: [").append(aobjSessionResultsKey.getSQL()).append("]").toString(), 
					lobjException, 
					null);
			
			// Catches everything that is not a reflection failure, for example a null key field or
			// an exception from getUserElementReference.
			if(lobjQueryResultMessage == null){
				lobjQueryResultMessage = new QueryResultMessage();
			}
			lobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, 
											  new StringBuffer(512).
						                      	append("SQL Java Execute Failed: ").
						                      	append(lobjException.getMessage()).toString(), 
						                      false);
		}finally{
			// lsErrorMessage is set only by the specific reflection catches, so this block does
			// nothing after success or after the generic catch.
			if(lsErrorMessage != null){
				AppLogger.logger.error(lsErrorMessage);
				if(lobjQueryResultMessage == null){
					lobjQueryResultMessage = new QueryResultMessage();
				}
				lobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, 
												  lsErrorMessage, 
												  false);
			}
		}
		
		
		return lobjQueryResultMessage;
	}
	
	private synchronized SQLResultSet mfobjExecuteJavaSelect(SessionResultsKey aobjSessionResultsKey)throws Exception{
		// Like mfobjExecuteJavaActionSQL, but the invoked method must produce rows: either an
		// SQLResultSet or SQL text. Every failure is thrown, except access and instantiation
		// errors, which log and return null.
		String MS_METHODNAME = "mfobjExecuteJavaSelect";
		String className = null;
		String methodName = null;
		Object resultObject = null;
		Class dynamicClass = null;
		Constructor classConstructor = null;
		Object dynamicObject = null;
		Method classMethod = null;
		
		try{
			className = aobjSessionResultsKey.getSQL().trim(); 
			methodName = aobjSessionResultsKey.getJavaMethod();
			
			dynamicClass = Class.forName(className);
			
			Class[] constructorArgumentTypes = {AppReqBlock.class};   
			classConstructor = dynamicClass.getConstructor(constructorArgumentTypes);
	        
	        Object[] constructorArgs = {aobjSessionResultsKey.getAppReqBlock()};
	        dynamicObject = classConstructor.newInstance(constructorArgs);
	        
	        if(AppLogger.logger.isDebugEnabled()){
	        	AppLogger.logger.debug(
	        			new StringBuffer(255).append("Instantiated class ").append(className).toString()
	        	);
	        }
	        
	        //Invoke the class method with or without the parameter list
	        if(aobjSessionResultsKey.getNumParms() == 0){
	        	classMethod = dynamicClass.getMethod(methodName, null);
	        	resultObject = classMethod.invoke(dynamicObject, null);
	        }else{
	        	Class[] parameterTypes = {List.class};
	        	Object[] arguments = {aobjSessionResultsKey.getUserElementReference().getXMLElementParametersList()};
	        	classMethod = dynamicClass.getMethod(methodName, parameterTypes);
				resultObject = classMethod.invoke(dynamicObject, arguments);
				
	        }
	        
			if(AppLogger.logger.isDebugEnabled()){
	        	AppLogger.logger.debug(
	        			new StringBuffer(255).append("Executed method ").append(methodName).toString()
	        	);
	        }
			
	  		// An SQLResultSet from the method is held as mobjSQLResultSet, so the next select or
	  		// close() closes it.
	  		if(resultObject instanceof SQLResultSet){
	  			//kept so that close() closes it, and with it the add-in's database object
	  			mobjSQLResultSet = (SQLResultSet)resultObject;
	  			return mobjSQLResultSet;
	  		}
	  		else{
	  			if(resultObject instanceof String){
	  				//The method returned SQL text; execute it
	  				mobjSQLResultSet = gfobjExecuteReturnSQLResultSet((String)resultObject, null, 0);
	  				resultObject = null;
	  				return mobjSQLResultSet;
	  			}else{
	  				//This is an error
	  				throw new Exception("Unable to create result set from Java class");
	  			}
	  		}
	    }catch(ClassNotFoundException e){
    		// The message sent to the caller adds the required method signatures to the logged
    		// text.
    		String lsErrorMessage = 
    			new StringBuffer(255).
    				append("Unable to locate java class specified in XML: Class name is ").
    				append(className != null && !className.equals("") ? className : "unknown").toString();
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(
	  			new StringBuffer(512).
	  				append("Unable to locate java class specified in XML: Class name is ").
	  				append(className != null && !className.equals("") ? className : "unknown").
	  				append(". If the java method takes parameters then the method must be of ").
	  				append("the form 'myMethod(List parmList)'. If it does not take parameters, it must be of ").
	  				append("the form 'myMethod()'").toString());
    	}catch(NoSuchMethodException e){
    		String lsErrorMessage =
    			new StringBuffer(255).
    				append("Unable to locate java method specified in XML: Method name is ").
    				append(methodName != null && !methodName.equals("") ? methodName : "unknown").toString();
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(lsErrorMessage);
    	}catch(IllegalAccessException e){
    		AppLogger.logger.error(e.getMessage());
    		return null;
    	}catch(InstantiationException e){
    		AppLogger.logger.error(e.getMessage());
    		return null;
    	}catch(IllegalArgumentException e){
    		// Method.invoke raises this when the argument count or types do not match, for example
    		// a List passed to a method that takes none.
    		String lsErrorMessage =
    			new StringBuffer(255).
    				append("The method specified in the XML either has parameters and requires a List argument, or ").
    				append("has no parameters and needs the List argument to be removed: Method name is ").
    				append(methodName != null ? methodName : "unknown").toString();
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(lsErrorMessage);
    	}catch(InvocationTargetException e){
    		// Wraps an exception thrown inside the invoked method itself.
    		String lsErrorMessage =
    			new StringBuffer(255).
    				append("A resultset was expected from the java method specified in XML; none was returned: ").
    				append("Method name is ").append(methodName).
    				append("; Error: ").append(e.getMessage()).toString();
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(lsErrorMessage);
    	}catch(Exception lobjException){
			// Also catches the "Unable to create result set" exception thrown above, so the caller
			// sees "Unable to process java class request: Unable to create result set from Java
			// class".
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					new StringBuffer(255).append("SQL Java Execute Failed. SQL: [").append(aobjSessionResultsKey.getSQL()).append("]").toString(), 
					lobjException, 
					null);
			//Throw this exception so that it can be trapped in the invoking method
			throw new Exception(
		  			new StringBuffer(255).
		    		  append("Unable to process java class request: ").
		    		  append(lobjException.getMessage()).toString());
		}finally{
			// Clearing the locals does not change what is returned or thrown.
			classMethod = null;
			dynamicClass = null;
			classConstructor = null;
			dynamicObject = null;
		}
		
	}
	
	
	/**
	 * Used for the MS SQL Server type in standard mode: binds the parameters, runs the statement
	 * and wraps the result with its metadata.
	 */
	private SQLResultSet mfobjExecuteStandardSelectOrSP(String asSQLString, String asParms[], int aiNumParms)throws Exception {
			String MS_METHODNAME = "mfobjExecuteStandardSelectOrSP";
			
			try{
				ResultSet lobjResultSet = mfobjGetAStdResultSet(asSQLString, asParms, aiNumParms);
				mobjSQLResultSet = new SQLResultSet(lobjResultSet,
										    mobjAppGlobal.getConfigData("QUERYXMLDBTYPE"),
										    mobjAppGlobal.getConfigData("QUERYXMLDBVERSION"));
				
				// getSessionResultsMetaData returns null when the statement produced no rows, so
				// the wrapper then carries no metadata.
				mobjSQLResultSet.setSessionResultsMetaData(getSessionResultsMetaData(lobjResultSet));
				
				return mobjSQLResultSet;												   
			
			}
			catch(Exception lobjException){
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						1L, 3, 
						new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
						lobjException, 
						null);
				throw new Exception(lobjException.getMessage());
			}
		}
	
	
	/**
	 * Shared binder for the standard and XML paths. It returns getResultSet() as it stands, which
	 * is null when the first result is an update count.
	 */
	private ResultSet mfobjGetAStdResultSet(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		String MS_METHODNAME = "mfobjGetAStdResultSet";

		logQueryValues(asSQLString, asParms, aiNumParms);
		
		
		
		try{
			
			try{
				// The SQLResultSet returned by an earlier call is closed here, so callers must
				// finish reading it before running another select on this object.
				if(mobjSQLResultSet != null){mobjSQLResultSet.close();mobjSQLResultSet=null;}
			
				if(mobjCallableStatement != null){
					mobjCallableStatement.close();
					mobjCallableStatement = null;
				}
			
			
			
			
				// The placeholder count drives binding, the same as in gfobjGetAStdResultSet;
				// aiNumParms is used only for logging.
				int liNumParms = mfiCountParms(asSQLString);
			
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						0L, 0, 
						new StringBuffer(255).append("SQL: ").append(asSQLString).append("; NumTokens: ").append(liNumParms).toString(), 
						null, 
						null);
			
			
				mobjCallableStatement = mobjConnection.prepareCall(asSQLString);
			
				for(int liSub = 0; liSub < liNumParms; liSub++){
				
					if(asParms[liSub] == null){
						mobjCallableStatement.setNull(liSub+1,Types.VARCHAR);
						logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 0, 
								new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = NULL").toString(), 
								null, 
								null);
					}
					else{
						mobjCallableStatement.setString(liSub+1,asParms[liSub]);
						logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								2L, 0, 
								new StringBuffer(255).append("Registering Parameter: ").append(liSub).append("; Data = ").
												  append(asParms[liSub]).toString(), 
								null, 
								null);
					}
				}
			
				mobjCallableStatement.execute();
				return mobjCallableStatement.getResultSet();
			}
			catch(Exception lobjException){
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						3L, 3, 
						new StringBuffer(255).append("SQL Execute Failed. SQL: [").append(asSQLString).append("]").toString(), 
						lobjException, 
						null);
				throw new Exception(lobjException.getMessage());
			}
		}finally{
		}
	}
	
	//Counts the "?" placeholders of a statement; a "?" inside quotes is no placeholder
	private static int mfiCountParms(String asSQLString){
		// For example, "{? = call p(?,?)}" counts 3, and "where a=? and b='x?y'" counts 1.
		int liNumParms = 0;
		char lcQuote = 0;
		for(int liSub = 0; liSub < asSQLString.length(); liSub++){
			char lcChar = asSQLString.charAt(liSub);
			if(lcQuote != 0){
				// A doubled quote such as 'it''s' closes and reopens the literal, so its content
				// is still skipped. An unterminated quote hides every later "?".
				if(lcChar == lcQuote) lcQuote = 0;
			}else if(lcChar == '\'' || lcChar == '"'){
				lcQuote = lcChar;
			}else if(lcChar == '?'){
				liNumParms++;
			}
		}
		return liNumParms;
	}
	
	//Oracle cursor retrieval is not implemented; always returns null
	private ResultSet mfobjGetAnOracleResultSet(String asSQLString, String asParms[], int aiNumParms)throws Exception{
		
		return null;
	}
	
	
	
	/**
	 * Close the result set and free the connection
	 */
	public synchronized void close() {
		// Releases the statement, the result set and the callable statement, each in its own try
		// so that one failure does not stop the rest. The fields are cleared in every case. The
		// connection is released last, according to how it was obtained.
		String MS_METHODNAME = "close";
		logMessage(0, MS_CLASSNAME, MS_METHODNAME,
				0L, 0, 
				"DBObject Close Called.", 
				null, 
				null);
		
		try 
		{
			if(mobjStatement != null){
				mobjStatement.close();
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						0L, 0, 
						"Statement Closed.", 
						null, 
						null);
			}
		}
		catch(Exception lobjException)
		{
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					3L, 1, 
					"DBObject close Call Failed: Statement", 
					lobjException, 
					null);
		}
		
		mobjStatement = null;
		
		try
		{
			if(mobjSQLResultSet != null){
				mobjSQLResultSet.close();
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						0L, 0, 
						"ResultSet Closed.", 
						null, 
						null);
			}
		}
		catch(Exception lobjException)
		{
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					2L, 1, 
					"DBObject close Call Failed: Resultset.", 
					lobjException, 
					null);
		}
		
		mobjSQLResultSet = null;

		try
		{
			if(mobjCallableStatement != null){
				mobjCallableStatement.close();
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						0L, 0, 
						"Callable Statement Closed.", 
						null, 
						null);
			}
		}
		catch(Exception lobjException)
		{
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 1, 
					"DBObject close Call Failed: Callable Statement", 
					lobjException, 
					null);
		}
		
		mobjCallableStatement = null;

		// Clearing mbConnActive below makes a second call, for example from finalize() after an
		// explicit close(), skip the connection entirely.
		if(mbConnActive){
			try 
			{
				// Pooled connections are closed but the field stays set. A missing connection, as
				// with the AppGlobal-only constructor, falls through to the else branch and only
				// logs.
				if(mobjAppGlobal != null && mobjConnection != null && !mbSelfEstablishedConnection){
					logMessage(0, MS_CLASSNAME, MS_METHODNAME,
							0L, 0, 
							"DBObject calling free connection.", 
							null, 
							null);
					mobjConnection.close();
					mbConnActive = false;
				}
				else{
					//If the database connection was established from within the DBObject (self-
					//established) then the connection should be freed.
					if(mbSelfEstablishedConnection){
						logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								0L, 0, 
								"DBObject freeing self established database connection.", 
								null, 
								null);
						// A self-established connection is also cleared, since nothing else refers
						// to it.
						mobjConnection.close();
						mobjConnection = null;
						mbConnActive = false;
					}
					else{
						logMessage(0, MS_CLASSNAME, MS_METHODNAME,
								1L, 3, 
								"DBObject NOT FREEING DB CONNECTION.", 
								null, 
								null);
					}
				}
			}
			catch(Exception lobjException)
			{
				logMessage(0, MS_CLASSNAME, MS_METHODNAME,
						1L, 1, 
						"DBObject close Call Failed: Database Connection", 
						lobjException, 
						null);
			}
		}
	}
	
	/**
	 * Release resources on garbage collection of the DBObject object.
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() {
		
		// Relies on close() tolerating repeated calls: the fields are already null and
		// mbConnActive is already false.
		close();

	}
	
	/**
	 * A SQLException is swallowed and leaves the metadata null. mfiGetDBType then fails over to
	 * the default type through its own catch.
	 */
	private synchronized void msSetDatabaseMetaData(){
		if(mobjDatabaseMetaData == null && mbConnActive){
			try{
				mobjDatabaseMetaData = mobjConnection.getMetaData();
			}catch(SQLException clsSQLException){}
		}
	}
	
	/**
	 * Returns null both for a null ResultSet, as when a statement returns only an update count,
	 * and when reading the metadata fails.
	 */
	private SessionResultsMetaData getSessionResultsMetaData(ResultSet aobjResultSet){
		String MS_METHODNAME = "getSessionResultsMetaData";
		
		try{
			if(aobjResultSet == null){return null;}
			return new SessionResultsMetaData(aobjResultSet.getMetaData());
		}
		catch(Exception lobjException){
			logMessage(0, MS_CLASSNAME, MS_METHODNAME,
					1L, 3, 
					"getSessionResultsMetaData Failed.", 
					lobjException, 
					null);
			return null;
		}
		
		
		
	}
	
	/**
	 * The pool tests the current connection and returns a usable one or null. On null the pool is
	 * rebuilt and a new connection drawn. Any exception returns MI_CONNECTION_BAD and leaves
	 * mbConnectionFailedCheck true, which createErrorMessage reads.
	 */
	private synchronized int checkConnection(){
		mbConnectionFailedCheck = true;
		try{
			mobjConnection = mobjAppGlobal.getDBConnPool().testConnectivity(mobjConnection);
			
			//If connection test failed
			if(mobjConnection == null){
				//Re-create the pool and get a new connection
				getDBConnection(true);
			}
							
			//Connection available; caller may retry the execute
			mbConnectionFailedCheck = false;
			return MI_CONNECTION_RESTORED;
		}catch(Exception lobjConnException){return MI_CONNECTION_BAD;}
	}
	
	/**
	 * Builds the HTML error text shown to users, escaping the SQL, each parameter and the
	 * exception message. For example, aiNumParms 2 gives "There were 2 parameters submitted"
	 * followed by two list items. asParms must hold aiNumParms entries; a null entry appears as
	 * "null".
	 */
	private String createErrorMessage(String asSQLString, String asParms[], int aiNumParms, Exception lobjException){
		
		StringBuffer asbParameterMessage = 
			new StringBuffer(
				new StringBuffer(255).append("<b>Unable to execute query.</b> The application was attempting to execute the ").
					append("following: <p>").append(escapeHtml(asSQLString)).append("</p>").toString());
			
		if(aiNumParms > 0){
			asbParameterMessage.append(
					new StringBuffer(255).append("<p>There ").append(aiNumParms == 1 ? "was" : "were").
						append(" ").append(aiNumParms).append(" parameter").append(aiNumParms == 1 ? "" : "s").
						append(" submitted:<br><ol>").toString());
			for(int i=0; i <= aiNumParms-1; i++){
				asbParameterMessage.append(
						new StringBuffer(128).
						append("<li>").append(escapeHtml(asParms[i])).append("</li>").toString());
			}
		}
			
		asbParameterMessage.append("</ol></p>");
		
		// After a failed checkConnection, the lost-connection text replaces the driver message.
		if(mbConnectionFailedCheck){
			asbParameterMessage.append("<p><b>Error message:</b> The connection to the database has been lost and the application was unable to reconnect.</p>");
		}else{
			if(lobjException != null){
				asbParameterMessage.append(
						new StringBuffer(255).append("<p><b>Error message:</b> ").
						   append(escapeHtml(lobjException.getMessage())).append("</p>").toString());
			}
		}
		
		return asbParameterMessage.toString();
	}
	
	/**
	 * Escapes the five HTML-significant characters. A null argument becomes the text "null"
	 * through String.valueOf. For example, "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String asText){
		String lsText = String.valueOf(asText);
		StringBuffer lsbEscaped = new StringBuffer(lsText.length() + 16);
		for(int i = 0; i < lsText.length(); i++){
			char lcChar = lsText.charAt(i);
			switch(lcChar){
				case '&': lsbEscaped.append("&amp;"); break;
				case '<': lsbEscaped.append("&lt;"); break;
				case '>': lsbEscaped.append("&gt;"); break;
				case '"': lsbEscaped.append("&quot;"); break;
				case '\'': lsbEscaped.append("&#39;"); break;
				default: lsbEscaped.append(lcChar);
			}
		}
		return lsbEscaped.toString();
	}
	
	private void logMessage(int aiProcessID, 
							String asClassName, 
							String asMethodName,
							long alRC, 
							int aiSeverityCode, 
							String asMessage, 
							Exception aobjException,
							AppReqBlock aobjAppReqBlock){

		
	}
	
	/**
	 * Runs only in deep-debug mode and never lets logging affect execution. For example, an
	 * asParms shorter than aiNumParms raises an index exception that the catch absorbs.
	 */
	private void logQueryValues(String asSQLString, String asParms[], int aiNumParms){
		
		try{
			if(AppLogger.isDeepDebug()){
				AppLogger.logger.debug(new StringBuffer(255).append("About to execute: ").append(asSQLString).toString());
				if(aiNumParms > 0 && asParms != null){
					AppLogger.logger.debug(new StringBuffer(255).append("Parameter count is ").append(aiNumParms).toString());
					for(int i=0; i <= aiNumParms-1; i++){
						AppLogger.logger.debug(new StringBuffer(2048).append("Query Parameter ").append(i).append("=").append(asParms[i]).toString());
					}
				}else{
					AppLogger.logger.debug("No parameters were submitted");
				}
			}
		}catch(Exception lobjException){
			AppLogger.logger.debug("Unable to log query execution for deep debug");
		}
	}
}
