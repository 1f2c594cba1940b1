/*
 * Supplies an XMLElement built with its no-argument constructor, without reading any
 * configuration.
 */
package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;

/**
 * <p>Title: XMLElementSelectionProxy.java</p>
 * <p>Description: Hands out an empty XMLElement object.</p>
 *
 */

public class XMLElementSelectionProxy
{	
	private AppGlobal mobjAppGlobal = null;
	protected AppReqBlock mobjAppReqBlock = null;
	
	public XMLElementSelectionProxy() throws Exception
	{
	}
	
	/**
	 * Returns null after printing the error if that constructor throws.
	 */
	public XMLElement getElement()
	{
		try
		{
			return(new XMLElement());
		}
		catch(Exception lobjException)
		{
			System.out.println(lobjException.toString());
			return(null);
		}
	}
}
