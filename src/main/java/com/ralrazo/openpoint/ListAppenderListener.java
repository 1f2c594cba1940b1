/*
 * Receives each log message after ListAppender formats it with its layout.
 */
package com.ralrazo.openpoint;

public interface ListAppenderListener 
{
	
	/**
	 * logItem added
	 *
	 */
	public void logItemAdded(String msg);
	
}
