/*
 * Reads nine attributes of one simple e-mail node into fields when constructed and returns them
 * unchanged through getters. Each read uses getOptionalNodeAttribute. Nothing is re-read later, so
 * changes made to the document after construction are not seen by this object.
 */
package com.ralrazo.xml;

import java.io.Serializable;

/**
 * <p>Title: XMLElementSimpleEmail.java</p>
 * <p>Description: Holds the addresses, sender, subject, priority, element, step and
 * content type of one simple e-mail node of the XML configuration.
 *
 * The constructor for this object needs to be passed the XMLDocument instance
 * that holds the configuration data, as well as the path of the node
 * represented by this object.</p>
 *
 */

public class XMLElementSimpleEmail implements Serializable
{	
	/**
	 * Used only during construction; the getters return the stored values.
	 */
	private XMLDocument mobjXMLDocument;
	private String msSimpleEmailPath          = null;
	private String msSimpleEmailAddressTo     = null;
	private String msSimpleEmailAddressCC     = null;
	private String msSimpleEmailAddressBCC    = null;
	private String msSimpleEmailSender        = null;
	private String msSimpleEmailSubject       = null;
	private String msSimpleEmailPriority      = null;
	/**
	 * The element and step ids are kept as text; this class neither resolves nor validates them.
	 */
	private String msSimpleEmailElementID     = null;
	private String msSimpleEmailStepID        = null;
	private String msSimpleEmailContentType   = null;

	/**
	 * All values are loaded here, so any exception from the document propagates out of the
	 * constructor.
	 */
	public XMLElementSimpleEmail(XMLDocument aobjXMLDocument,String asSimpleEmailPath) throws Exception
	{
		mobjXMLDocument     = aobjXMLDocument;
		msSimpleEmailPath   = asSimpleEmailPath;
		msInit();
	}
	
	/**
	 * Each field maps to one attribute; for example, address-cc goes to msSimpleEmailAddressCC and
	 * content-type to msSimpleEmailContentType.
	 */
	private void msInit() throws Exception
	{
		msSimpleEmailAddressTo   = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"address-to");
		msSimpleEmailAddressCC   = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"address-cc");
		msSimpleEmailAddressBCC  = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"address-bcc");
		msSimpleEmailSender      = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"sender");
		msSimpleEmailSubject     = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"subject");
		msSimpleEmailPriority    = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"priority");
		msSimpleEmailElementID   = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"element-id");
		msSimpleEmailStepID      = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"step-id");
		msSimpleEmailContentType = mobjXMLDocument.getOptionalNodeAttribute(msSimpleEmailPath,"content-type");
	}
	
	public String getSimpleEmailAddressTo()    
	{ return( msSimpleEmailAddressTo ) ;}
	
	public String getSimpleEmailAddressCC()    
	{ return( msSimpleEmailAddressCC ) ;}
	
	public String getSimpleEmailAddressBCC()    
	{ return( msSimpleEmailAddressBCC ) ;}
	
	public String getSimpleEmailSender()    
	{ return( msSimpleEmailSender ) ;}
	
	public String getSimpleEmailSubject()    
	{ return( msSimpleEmailSubject ) ;}
	
	/**
	 * Priority is returned as the raw attribute text; no parsing is done here.
	 */
	public String getSimpleEmailPriority()    
	{ return( msSimpleEmailPriority ); }

	public String getSimpleEmailElementID()    
	{ return( msSimpleEmailElementID ); }

	public String getSimpleEmailStepID()    
	{ return( msSimpleEmailStepID ); }
	
	public String getSimpleEmailContentType()    
	{ return( msSimpleEmailContentType ); }
}
