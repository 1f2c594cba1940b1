/*
 * Contract for objects that can supply their SQL statement as text.
 */
package com.ralrazo.db;

public
	interface SQLBatch_Interface
{
	public String getSQLText();
}
