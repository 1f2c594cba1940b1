/*
 * Checked exception for connection failures that adds no state or behavior of its own; each
 * constructor passes its arguments straight to Exception.
 */
package com.ralrazo.db;

// Exception class for the connection
public class ConnectionInvalidException extends Exception
{
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		ConnectionInvalidException()
	{
		super();
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		ConnectionInvalidException(String msg)
	{
		super(msg);
	}
	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public
		ConnectionInvalidException(String msg, Throwable cause)
	{
		// Keeps the underlying failure as the cause, so its stack trace stays reachable from this
		// exception.
		super(msg, cause);
	}
}
