package com.ralrazo.xml;

import java.util.Hashtable;

/*
	ReportOptions
	Description: This module creates a class containing the current applications report options.

*/

public class ReportOptions
{
	////	Report intitialization parameters.

	private	String	msFormat 			= "HTML";
	/**
	 * These defaults are never changed by any method shown, so every instance reports the same
	 * options.
	 */
	private	String	msCurrency 		= "US Dollars";
	private	String	msLanguage 		= "English";

	/****************************************************************************

		Method:      getFormat
		Description: Return the report format.

	****************************************************************************/

	public String getFormat()
	{

		return msFormat;

	}	////	getFormat

	/****************************************************************************

		Method:      getCurrency
		Description: Return the currency.

	****************************************************************************/

	public String getCurrency()
	{

		return msCurrency;

	}	////	getCurrency

	/****************************************************************************

		Method:      getLanguage
		Description: Return the language.

	****************************************************************************/

	public String getLanguage()
	{

		return msLanguage;

	}	////	getLanguage

	/****************************************************************************

		Method:      dump
		Description: For debugging.

	****************************************************************************/

	public void dump()
	{

		// Writes to standard output, not to a log.
		System.out.println("Format: " 			+ msFormat);
		System.out.println("Currency: " 		+ msCurrency);
		System.out.println("Language: " 		+ msLanguage);

	}	////	dump

	/****************************************************************************

		Method:      getSectionLookupValues
		Description: Return a hash table containing the values of the section lookup
                 arguments.  These are: format, currency, and language.

	****************************************************************************/

	public Hashtable getSectionLookupValues()
	{

		// Keys are lowercase and match the section lookup argument names; a new table is built on
		// each call, so callers may change it freely.
		Hashtable lobjHashtable = new Hashtable();

		lobjHashtable.put("format",   msFormat);
		lobjHashtable.put("language", msLanguage);
		lobjHashtable.put("currency", msCurrency);

		return lobjHashtable;

	} ////	getSectionLookupValues

}	////	class ReportOptions
