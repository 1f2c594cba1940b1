package com.ralrazo.xml;

import java.io.Serializable;

/**
 * <p>Title: XMLElementSwitch.java</p>
 * <p>Description: Holds one switch node of the XML configuration: the column and
 * value to test, and the category, element and step to link to.
 *
 * The constructor for this object needs to be passed the XMLDocument instance
 * that holds the configuration data, as well as the path of the switch node
 * represented by this object.</p>
 *
 */

public class XMLElementSwitch implements Serializable
{	
	private XMLDocument mobjXMLDocument;
	private String msSwitchPath       = null;
	private String msColumnName      = null;
	private String msSwitchValue      = null;	
	private String msLinkToCategory   = null;
	private String msLinkToElement    = null;
	private String msLinkToStep       = null;

	/**
	 * msInit fails when "column" or "value" is missing, because both are read with
	 * getNodeAttribute.
	 */
	public XMLElementSwitch(XMLDocument aobjXMLDocument,String asSwitchPath) throws Exception
	{
		mobjXMLDocument = aobjXMLDocument;
		msSwitchPath    = asSwitchPath;
	    msInit();
	}

	private void msInit() throws Exception
	{
		msColumnName      = mobjXMLDocument.getNodeAttribute(msSwitchPath,"column");
		msSwitchValue     = mobjXMLDocument.getNodeAttribute(msSwitchPath,"value");
		// The link targets are optional attributes, so a switch node may omit any of category,
		// element or step.
		msLinkToCategory  = mobjXMLDocument.getOptionalNodeAttribute(msSwitchPath,"link-to-category");
		msLinkToElement   = mobjXMLDocument.getOptionalNodeAttribute(msSwitchPath,"link-to-element");
		msLinkToStep      = mobjXMLDocument.getOptionalNodeAttribute(msSwitchPath,"link-to-step");		
	}
	
	public String getColumnName()    
	{ return( msColumnName ); }
	
	public String getSwitchValue()    
	{ return( msSwitchValue ); };
	
	public String getLinkToCategory()    
	{ return( msLinkToCategory ); }
	
	public String getLinkToElement()    
	{ return( msLinkToElement ); }
	
	public String getLinkToStep()    
	{ return( msLinkToStep ); }
}
