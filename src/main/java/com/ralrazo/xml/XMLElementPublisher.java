package com.ralrazo.xml;

import java.io.Serializable;

/**
 * <p>Title: XMLElementPublisher.java</p>
 * <p>Description: Holds the element and optional step named by one publisher
 * invalidate node of the XML configuration.
 *
 * The constructor for this object needs to be passed the XMLDocument instance
 * that holds the configuration data, as well as the path of the node
 * represented by this object.</p>
 *
 */

public class XMLElementPublisher implements Serializable
{	
	private XMLDocument mobjXMLDocument;

	private String msPublisherInvalidatePath = null;
	private String msInvalidateElement = null;
	private String msInvalidateStep = null;
	
	public XMLElementPublisher(XMLDocument aobjXMLDocument,String asPublisherInvalidatePath) throws Exception
	{
		mobjXMLDocument = aobjXMLDocument;
		msPublisherInvalidatePath = asPublisherInvalidatePath;
		msInit();
	}

	private void msInit() throws Exception
	{
		// "element" is a required attribute, while "step" is optional.
		msInvalidateElement = mobjXMLDocument.getNodeAttribute(msPublisherInvalidatePath,"element");
		msInvalidateStep    = mobjXMLDocument.getOptionalNodeAttribute(msPublisherInvalidatePath,"step");
	}
	
	public String getInvalidateElement()    
	{ return( msInvalidateElement ); }
	
	public String getInvalidateStep()    
	{ return( msInvalidateStep ); }
	
}
