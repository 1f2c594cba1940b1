package com.ralrazo.db.pool;

import com.ralrazo.db.ConnectionInvalidException;
import com.ralrazo.openpoint.AppLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolableConnection;

/**
 * Pool backed by a commons-dbcp BasicDataSource. It checks connections only when a caller asks,
 * through testConnectivity, never on borrow, return or idle.
 */
public class DBCPConnPool implements DBConnPool {

    private String msDBPoolName = null;
    private String msDBDSN = null;
    private String msDBUserID = null;
    private String msDBPassword = null;
    private int miMaxConns = 0;
    private int miInitialConns = 0;
    private boolean mbInitialized = false;
    private DataSource mobjDS = null;
    private String msDBDriverClass = null;
    private String msBenchmarkErrorMessage = null;
    private String msValidationQuery = null;
	
	public DBCPConnPool(String asDBDriver, String asDBPoolName,
	        String asDBDSN, String asDBUserID, String asDBPassword,
	        String asValidationQuery, int  aiMaxConns,
	        int aiInitialConns) throws Exception {
	    
	    if (AppLogger.isDeepDebug()) {
		    String lsMessage = "Starting construction of DBCPConnPool";
		    AppLogger.logger.debug(lsMessage);
	    }
	    
	    this.msDBPoolName = asDBPoolName;
		this.msDBDSN = asDBDSN;
		this.msDBPassword = asDBPassword;
		this.msDBUserID = asDBUserID;
		this.miInitialConns = aiInitialConns;
		this.miMaxConns = aiMaxConns;
		this.mbInitialized = false;
		this.msDBDriverClass = asDBDriver;
		this.msValidationQuery = asValidationQuery;
		
		// The data source has to exist before the benchmark step, because
		// getMsBenchmarkErrorMessage(null) borrows its connection from it.
		mobjDS = initializeDS();
		
		// Generate and store an error for an invalid table so we can use it
		// over and over again later
		msBenchmarkErrorMessage = getMsBenchmarkErrorMessage(null);

		// Set only after the benchmark query has run, so isPoolCreated stays false if construction
		// throws.
		mbInitialized = true;
		if (AppLogger.logger.isDebugEnabled()) {
		    String lsMsg = "Finished creating database connection pool";
		    AppLogger.logger.debug(lsMsg);
		}
		
		
	}
	
	public boolean isPoolCreated() {
		return mbInitialized;
	}
	
	/**
	 * This closes the current BasicDataSource and builds a new one in mobjDS. testConnectivity
	 * borrows again right after calling this.
	 */
	public void gsRestart() throws SQLException {

	    if (AppLogger.logger.isDebugEnabled()) {
		    String lsMessage = "Restarting the database connection pool";
		    AppLogger.logger.debug(lsMessage);
	    }
	    
		// The cast holds because initializeDS always builds a BasicDataSource.
		BasicDataSource lobjBasicDataSource = (BasicDataSource) mobjDS;
		lobjBasicDataSource.close();
		mobjDS = initializeDS();
		
		if (AppLogger.logger.isDebugEnabled()) {
		    String lsMessage = "Restarted database connection pool successfully";
		    AppLogger.logger.debug(lsMessage);
		}

	}
	
	/**
	 * Gets a new Database connection from the pooling datasource.
	 *
	 * @return Connection - The connection object
	 */
	public Connection gobjGetDBConnection() throws SQLException {

  	    Connection lobjConnection = this.mobjDS.getConnection();

  	    // toString is only evaluated under deep debug, so a normal borrow pays nothing for it.
  	    if (AppLogger.isDeepDebug()) {
            String lsMessage = new StringBuffer(
                    "Getting new connection from database pool: ").append(
                            lobjConnection.toString()).toString();
            AppLogger.logger.debug(lsMessage);
  	    }
  	    
		return lobjConnection;

	}
	
	private DataSource initializeDS( ) {

	    BasicDataSource lobjDS = new BasicDataSource();
	    lobjDS.setDriverClassName(msDBDriverClass);
	    lobjDS.setInitialSize(this.miInitialConns);
	    lobjDS.setMaxActive(this.miMaxConns);
	    lobjDS.setUsername(this.msDBUserID);
	    lobjDS.setPassword(this.msDBPassword);
	    lobjDS.setUrl(this.msDBDSN);
	    // The value is in milliseconds, so a borrow from an exhausted pool fails after 5 ms
	    // instead of blocking.
	    lobjDS.setMaxWait(5);  // Wait 5 milliseconds then give up
	    lobjDS.setPoolPreparedStatements(false); // Don't cache prepared statements
	    // Must stay true: reallyCloseConnection unwraps the DelegatingConnection to reach the
	    // PoolableConnection underneath.
	    lobjDS.setAccessToUnderlyingConnectionAllowed( true );

	    // A null or empty query leaves validation to the benchmark error message comparison.
	    if (null != msValidationQuery && ! "".equals(msValidationQuery)) {
	        lobjDS.setValidationQuery(msValidationQuery);
	    }

	    // The pool itself never tests connections; testConnectivity validates them explicitly.
	    lobjDS.setTestOnBorrow(false);
	    lobjDS.setTestOnReturn(false);
       lobjDS.setTestWhileIdle(false);

	    return lobjDS;
	}
	
	/**
	 * Determines if a connection is valid by using either the validation query
	 * or benchmark error string to generate a benchmark, then compares 
	 * it to the actual.
	 * 
	 * @param aobjConn the connection to check
	 * @return true if the connection is usable
	 */
	private boolean validateConnection(Connection aobjConn) {
	    
	    boolean lbConnectionValid = false;
	    
	    // If we have a validation query, run it
	    if (null != msValidationQuery && ! "".equals(msValidationQuery)) {
	        
	        try {
	            runValidationQuery(aobjConn);
	            lbConnectionValid = true;
	        }
	        catch (Exception e) {
	            lbConnectionValid = false;
	        }
	    }
	    // If we don't have a validation query, test the error messages
	    // returned from the connection.
	    else {

	        try {
	            
	            String lsNewErrorMsg = getMsBenchmarkErrorMessage(aobjConn);
	            lbConnectionValid = msBenchmarkErrorMessage.equalsIgnoreCase(
	                    lsNewErrorMsg);
	        }
	        catch (Exception e) {
	            lbConnectionValid = false;
	        }
	    }
	    
	    return lbConnectionValid;
	}

	
	/**
	 * This destroys the physical connection and drops it from the pool instead of handing it back
	 * for reuse. Failures such
	 * as a ClassCastException are printed and swallowed, so callers carry on.
	 */
	private void reallyCloseConnection(Connection c)
	{
	    
	    try {
	        DelegatingConnection dc =
	            (DelegatingConnection)c;
	        PoolableConnection pc = (PoolableConnection) dc.getDelegate();
	        pc.getDelegate().close();
	        // The pool drops the closed connection from its count and reports it already closed.
	        try { dc.close(); } catch (SQLException lobjAlreadyClosed) {}
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Returns a validated connection or throws. The passed connection is always destroyed, even if
	 * it was healthy. There are at most two attempts: a fresh borrow, then a borrow after
	 * gsRestart. Every invalid connection is destroyed before the next step.
	 */
	public Connection testConnectivity(Connection aobjConn) throws Exception {

	    Connection lobjRet = null;
	    Connection lobjConn = null;
	    boolean lbConnectionValid = false;
	    boolean lbNewConnectionValid = false;
	    
	    // Discard the given connection and validate a fresh one from the pool
	    reallyCloseConnection(aobjConn);
	    aobjConn = null;
	    lbNewConnectionValid = false;
	    
	    lobjConn = gobjGetDBConnection();
	    
	    lbNewConnectionValid = validateConnection(lobjConn);
	    if (lbNewConnectionValid) {
	        return lobjConn;
	    }
	    else {
	        reallyCloseConnection(lobjConn);
	    }

	    // If our connection wasn't valid try a new one.
	    if (! lbNewConnectionValid) {
	        // Reached only when the first fresh connection failed validation.
	        gsRestart();
	        lobjConn = gobjGetDBConnection();
	    
	        lbNewConnectionValid = validateConnection(lobjConn);
	        if (lbNewConnectionValid) {
	            return lobjConn;
	        }
	        else {
	            reallyCloseConnection(lobjConn);
	            // The new connection was invalid after restarting too.
	            throw new ConnectionInvalidException("Unable to re-initialize DBPool");
	        }
	    }
	    
	    // Never reached, since both branches above return or throw.
	    return lobjRet;

	}

	/**
	 * Runs a query against a table that must not exist and returns the driver's error text. With a
	 * null argument it borrows its own connection and closes it afterwards. A passed-in connection
	 * is left open for the caller.
	 */
	private String getMsBenchmarkErrorMessage(Connection aobjConn) throws Exception {

	    /*
	     * Time to benchmark the database.  Do this by asking the
	     * database to return an error message for a non-existent table.
	     * Then, whenever we get a valid connection, test it by 
	     * asking what happens when we query the same non-existent
	     * table.
	     */

	    boolean createdConnection = false;
	    Statement stmt = null;
	    ResultSet resultSet = null;
	    Connection conn = aobjConn;
	    try {
	        
	        try {
	            if (aobjConn == null) {
	                conn = gobjGetDBConnection();
	                createdConnection = true;
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	            // Getting no connection at all is an exception here, not a benchmark text.
	            throw new Exception(
	                    "Was not able to get database connection", e);
	        }
	        stmt = conn.createStatement();
	        // Success is expected to end in an SQLException; its message is the benchmark.
	        resultSet = stmt.executeQuery("SELECT NAColumn FROM OpenPointInvalidTableName");

	        assert false : "This code should never get here";
	        // Returned only if the table unexpectedly exists and assertions are off. Such a text
	        // will not match a real error message.
	        return "No error";
	    }
	    catch (SQLException lobjException) {
	        return lobjException.getMessage();
	    }
	    finally {
	        if (resultSet != null) {
	            try {
	                resultSet.close();
	            } catch (SQLException e) {
	                // Don't do anything
	            } finally {
	                resultSet = null;
	            }
	        }
	        if (stmt != null) {
	            try {
	                stmt.close();
	            } catch (SQLException e) {
	                // Don't do anything
	            } finally {
	                stmt = null;
	            }
	        }
	        // Only a connection this method borrowed itself is returned to the pool.
	        if (createdConnection) { 
	            if (conn != null) {
	                try {
	                    conn.close();
	                } catch (SQLException e) {
	                    // Don't do anything
	                } finally {
	                    conn = null;
	                }
	            }
	        }
	    }

	}

	/**
	 * Throws ConnectionInvalidException for a null connection or any SQLException, and logs the
	 * error first. Returning normally means the connection is usable.
	 */
	private void runValidationQuery(Connection conn)
	throws SQLException, ConnectionInvalidException {
	    
	    if (conn == null) {
	        throw new ConnectionInvalidException(
	                "Asked to validate null connection using validation query");
	    }
	    
	    PreparedStatement lobjValidationStatement = null;
	    ResultSet rs = null;
	    
	    try {
	        lobjValidationStatement = conn.prepareStatement(msValidationQuery);
	        lobjValidationStatement.execute();

	        // Might not really need to do this, but it doesn't hurt
	        rs = lobjValidationStatement.getResultSet();
            if (rs.next()) {
                String result = rs.getString(1);
                AppLogger.logger.debug("Result from validation query: " + result);
            }
	    }
	    catch (SQLException e) {
	        AppLogger.logger.error(
	                "Unable to validate connection: Error: " + e.getMessage());
	        throw new ConnectionInvalidException(
	                "Unable to validate connection: Error: " + e.getMessage(), e);
	    } finally {
	        // Close failures are ignored so they cannot hide the validation result.
	        try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // Don't do anything
            }
            try {
                if (lobjValidationStatement != null) {
                    lobjValidationStatement.close();
                }
            } catch (Exception e) {
                // Don't do anything
            }
	    }
	}

}
