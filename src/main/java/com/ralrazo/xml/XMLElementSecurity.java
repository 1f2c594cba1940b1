package com.ralrazo.xml;

import java.io.Serializable;

/**
 * <p>Title: XMLElementSecurity.java</p>
 * <p>Description: Holds the category, category section, id, name and security tag
 * of one element node of the XML configuration. The constructor needs the
 * XMLDocument instance and the path of the element node.</p>
 *
 */

public class XMLElementSecurity implements Serializable
{	
	private XMLDocument mobjXMLDocument;
	private String msPath                        = null;
	private String msCategory                    = null;
	private String msCategorySection             = null;
	private String msElementID                   = null;
	private String msElementName                 = null;
	private String msElementSecTag               = null;
	
	public XMLElementSecurity(XMLDocument aobjXMLDocument,String asPath) throws Exception
	{
		mobjXMLDocument = aobjXMLDocument;
		msPath          = asPath;
		msInit();
	}

	private void msInit() throws Exception
	{
		// The category is the text of the element's grandparent node, and the category section is
		// the text of its direct parent.
		msCategory                = mobjXMLDocument.getOptionalXMLDataSingleNode(new StringBuffer().append(msPath).append("/parent::*/parent::*").toString());
		msCategorySection         = mobjXMLDocument.getOptionalXMLDataSingleNode(new StringBuffer().append(msPath).append("/parent::*").toString());
		// All three attributes are optional, so an element with no sec-tag yields whatever
		// getOptionalNodeAttribute returns for a missing attribute.
		msElementID               = mobjXMLDocument.getOptionalNodeAttribute(msPath,"id");
		msElementName             = mobjXMLDocument.getOptionalNodeAttribute(msPath,"name");
		msElementSecTag           = mobjXMLDocument.getOptionalNodeAttribute(msPath,"sec-tag");
	}
	
	public String getCategory()    
	{ return( msCategory ); }

	public String getCategorySection()    
	{ return( msCategorySection ); }

	public String getElementID()    
	{ return( msElementID ); }
	
	public String getElementName()    
	{ return( msElementName ); }
	
	public String getElementSecTag()    
	{ return( msElementSecTag ); }
	
}
