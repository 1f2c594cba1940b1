package com.ralrazo.xml;

import java.io.Serializable;

/**
 * <p>Title: XMLElementRow.java</p>
 * <p>Description: Holds the attributes of one parameter row node of the XML
 * configuration.
 *
 * The constructor for this object needs to be passed the XMLDocument instance
 * that holds the configuration data, as well as the path of the row node
 * represented by this object.</p>
 *
 */

public class XMLElementRow implements Serializable
{	
	private XMLDocument mobjXMLDocument;
	private String msRowPath = null;
	private String msRowName = null;
	private String msRowHidden = null;
	private String msRowTriggerValue = null;
	private String msRowTemplateSection = null;
	
	public XMLElementRow(XMLDocument aobjXMLDocument,String asRowPath) throws Exception
	{
		mobjXMLDocument = aobjXMLDocument;
		msRowPath       = asRowPath;
		msInit();
	}
	
	private void msInit() throws Exception
	{
		// The row's name comes from its "id" attribute.
		msRowName           = mobjXMLDocument.getNodeAttribute(msRowPath,"id");
		msRowHidden         = mobjXMLDocument.getOptionalNodeAttribute(msRowPath,"hidden");
		msRowTriggerValue   = mobjXMLDocument.getOptionalNodeAttribute(msRowPath,"trigger-value");
		msRowTemplateSection= mobjXMLDocument.getOptionalNodeAttribute(msRowPath,"template-section");
	}
	
	public String getRowName()    
	{ return( msRowName ); }
	
	/**
	 * Only "yes", in any letter case, counts as hidden. The hidden attribute is read as optional,
	 * and it is dereferenced here without a null check.
	 */
	public boolean getRowHidden()    
	{ return( msRowHidden.equalsIgnoreCase("yes") ); }
	
	public String getRowTriggerValue()    
	{ return( msRowTriggerValue ); }
	
	public String getRowTemplateSection()    
	{ return( msRowTemplateSection ); }
}
