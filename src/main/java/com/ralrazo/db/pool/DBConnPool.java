/*
 * Declares what a connection pool offers: whether it was created, handing out connections,
 * restarting, and testing connectivity from a given connection.
 */
package com.ralrazo.db.pool;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnPool {

    boolean isPoolCreated();

    Connection gobjGetDBConnection() throws SQLException;

    void gsRestart() throws SQLException;

    Connection testConnectivity(Connection c) throws Exception;

}
