/*
 * Loads one parameter node of an element step into plain fields as soon as it is constructed,
 * reading each attribute from the shared XMLDocument by the node's path, and then serves the
 * values through getters and a few setters. For combo, radio and list types, msInit checks for an
 * op:query child under the id-qualified path. When it finds one, setComboQuery builds an
 * XMLQueryObject whose group, key and display fields replace any attribute values. The working
 * value can be changed later, while the static value keeps what the configuration held. The
 * no-argument constructor skips all loading and leaves every field at its default.
 */
package com.ralrazo.xml;

import java.io.Serializable;

/**
 * <p>Title: XMLElementParameter.java</p>
 * <p>Description: Holds the attributes of one parameter node of an element step
 * read from the XML configuration.
 *
 * When a parameter is of type "combo" or "radio" and has an op:query child, the
 * group, key and display fields are taken from that query.
 *
 * The constructor for this object needs to be passed the XMLDocument instance
 * that holds the configuration data, as well as the path of the parameter node
 * represented by this object.</p>
 *
 */

public class XMLElementParameter implements Serializable
{	
	/**
	 * Document the values are read from; it is kept so setComboQuery can run further lookups after
	 * msInit.
	 */
	private XMLDocument mobjXMLDocument;

	/**
	 * Path of the parameter node; msInit and setComboQuery build every lookup from it.
	 */
	private String msParameterPath;
	private String msParameterID          = null;
	private String msParameterName        = null;
	/**
	 * Working value, which setParameterValue may replace after loading.
	 */
	private String msParameterValue       = null;
	/**
	 * Configured value, kept apart from the working value; no setter changes it.
	 */
	private String msParameterStaticValue = null;
	private String msParameterPrompt      = null;
	private String msParameterDefaultValue= null;
	private String msParameterFormat      = null;
	private String msParameterHelpLink    = null;
	private String msParameterType        = null;
	private String msComboSource          = null;
	private String msComboMethod          = null;
	private String msParameterExecute     = null;
	/**
	 * Set only by setComboQuery, so it stays null for a parameter without a query.
	 */
	private String msComboGroupField      = null;
	private String msComboKeyField        = null;
	private String msLinkedComboFieldID   = null;
	private String msComboDisplayField    = null;
	private String msParameterWidth       = null;
	private String msParameterDisplay     = null;
	private String msParameterRows        = null;
	private String msSubtitleText         = null;
	private String msUploadDestination   = null;
	private boolean mbUseFixedFilename    = false;
	private boolean mbFileUploadRequired  = false;
	private boolean mbRequiredIndicator   = false;
	private String msToolTip              = null;
	private String msQueryType            = null;
	/**
	 * Starts true, and is recomputed only for "combo", "radio" and "list" parameters (any case); for every other type
	 * hasQuery() reports true whether or not a query exists.
	 */
	private boolean mbHasQuery            = true;
	
	/**
	 * Query object built by setComboQuery; it stays null when no query was loaded.
	 */
	private XMLQueryObject mobjXMLQueryObject = null;
	
	/**
	 * Loads every field right away, so all reads against the document happen inside this
	 * constructor and any exception they throw propagates to the caller.
	 */
	public XMLElementParameter(XMLDocument aobjXMLDocument,String asParameterPath) throws Exception
	{
		mobjXMLDocument = aobjXMLDocument;
		msParameterPath = asParameterPath;
		msInit();
	}
	
	/**
	 * Leaves the document and path null and all fields at their defaults; nothing is read.
	 */
	public XMLElementParameter() throws Exception
	{
	}

	private void msInit() throws Exception
	{
		msParameterID           = mobjXMLDocument.getNodeAttribute(msParameterPath,"id");
		msParameterName         = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"name");
		msParameterPrompt       = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"prompt");
		msToolTip               = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"tooltip");
		msParameterDefaultValue = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"default-value");
		msParameterFormat       = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"format");
		msParameterValue        = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"value");
		// Copied here so the static value still holds the configured value after setParameterValue
		// changes the working one.
		msParameterStaticValue  = msParameterValue;
		msParameterHelpLink     = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"help-link");
		msParameterType         = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"type");
		msComboSource           = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"source"); 

		msComboMethod           = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"method");
		// Taken from the data of the parameter node itself rather than from a named attribute.
		msParameterExecute      = mobjXMLDocument.getOptionalXMLDataSingleNode(msParameterPath);
		// Attribute values here are only defaults, because setComboQuery overwrites the key and
		// display fields when a query is loaded.
		msComboKeyField         = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"key-field");
		msComboDisplayField     = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"display-field");
		msLinkedComboFieldID    = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"linked-combo-id");
		msParameterWidth        = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"width");
		msParameterDisplay      = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"display");
		msParameterRows         = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"rows");	
		msSubtitleText          = mobjXMLDocument.getNodeAttribute(msParameterPath,"sub-title");	
		msUploadDestination     = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"upload-destination");	
		// Only the text "Yes" in any case turns a flag on: "YES" or "yes" gives true, while "true"
		// or "1" gives false.
		mbUseFixedFilename      = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"upload-to-fixed-name").equalsIgnoreCase("Yes");
		mbFileUploadRequired    = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"fileupload-required").equalsIgnoreCase("Yes");
		mbRequiredIndicator     = mobjXMLDocument.getOptionalNodeAttribute(msParameterPath,"required").equalsIgnoreCase("Yes");

	    // Qualifies the path by this parameter's id, so the query lookup targets this node alone;
	    // for example, path "//op:parameter" with id "p1" becomes "//op:parameter[@id='p1']".
	    String lsChildNodePath = new StringBuffer().append(msParameterPath).append("[@id='").append(getParameterID()).append("']").toString();

		// Type is compared without regard to case, so "Combo" and "LIST" also take this branch,
		// while other types keep mbHasQuery at true.
		if (msParameterType.equalsIgnoreCase("combo") || msParameterType.equalsIgnoreCase("radio") || msParameterType.equalsIgnoreCase("list"))
		{
			// A query counts as present when the op:query child's id is non-blank after trimming,
			// so an id of "  " reads as no query.
			mbHasQuery = !mobjXMLDocument.getOptionalNodeAttribute(new StringBuffer(lsChildNodePath).append("/op:query").toString(),"id").trim().equalsIgnoreCase("");
			if (mbHasQuery)			
				setComboQuery(lsChildNodePath);	
		}
	}
	
	public String getParameterID()    
	{ return( msParameterID ); }
	public void setParameterID(String asParameterID)    
	{ msParameterID = asParameterID ; }
	
	public void setParameterName(String asParameterName)
	{ msParameterName = asParameterName ; }
	
	/**
	 * Returns an empty string instead of null, so callers can compare or concatenate without a
	 * null check; most other getters return the stored value, which may be null.
	 */
	public String getParameterValue()    
	{ 
		if (msParameterValue == null)
			return("");
		return( msParameterValue ); 
	}
	
	public void setParameterValue(String asParameterValue)
	{ msParameterValue = asParameterValue ; }

	/**
	 * Same null-to-empty rule as getParameterValue.
	 */
	public String getParameterStaticValue()    
	{ 
		if (msParameterStaticValue == null)
			return("");
		return( msParameterStaticValue ); 
	}

	/**
	 * This class never reads the query type from the XML, so it stays null until a caller sets it.
	 */
	public void setQueryType(String asQueryType)
	{ msQueryType = asQueryType ; }
	
	public String getQueryType()
	{ return msQueryType ; }
	
	public String getParameterPrompt() 
	{ return( msParameterPrompt ); }
	
	public String getToolTip() 
	{ return( msToolTip ); }
	
	public String getSubtitleText()
	{ return msSubtitleText; }
	
	public void setParameterPrompt(String asParameterPrompt) 
	{ msParameterPrompt = asParameterPrompt; }

	public String getParameterDefaultValue() 
	{ return( msParameterDefaultValue ); }
	
	public void setParameterDefaultValue(String asParameterDefaultValue) 
	{ msParameterDefaultValue = asParameterDefaultValue; }
	
	public String getParameterFormat() 
	{ return( msParameterFormat ); }
	
	public String getParameterHelpLink() 
	{ return( msParameterHelpLink ); }

	public void setParameterHelpLink(String asParameterHelpLink) 
	{ msParameterHelpLink = asParameterHelpLink; }
	
	public String getParameterType() 
	{ return( msParameterType ); }
	
	public void setParameterType(String asParameterType) 
	{ msParameterType = asParameterType; }

	public String getComboSource() 
	{ return( msComboSource ); }
	
	public String getParameterExecute() 
	{ return( msParameterExecute ); }

	public String getComboMethod() 
	{ return( msComboMethod ); }
	
	public String getLinkedComboFieldID() 
	{ return( msLinkedComboFieldID ); }
	
	public String getComboGroupField() 
	{ return( msComboGroupField ); }
	
	public String getComboKeyField() 
	{ return( msComboKeyField ); }
	
	public String getComboDisplayField() 
	{ return( msComboDisplayField ); }
	
	public String getParameterWidth() 
	{ return( msParameterWidth ); }
	
	public boolean hasQuery()
	{ return( mbHasQuery ); }
	
	public void setParameterWidth(String asParameterWidth) 
	{ msParameterWidth = asParameterWidth; }
	
	public String getParameterDisplay() 
	{ return( msParameterDisplay ); }
	
	public void setParameterDisplay(String asParameterDisplay) 
	{ msParameterDisplay = asParameterDisplay; }
	
	public String getParameterRows() 
	{ return( msParameterRows ); }
	
	public void setParameterRows(String asParameterRows) 
	{ msParameterRows = asParameterRows; }
	
	public String getUploadDestination() 
	{ return( msUploadDestination ); }
	
	/**
	 * Builds query objects for the op:query children of asChildNodePath and copies the group, key
	 * and display fields from the one kept. Any exception is printed and swallowed, so the
	 * constructor still completes and fields not yet assigned keep their earlier values.
	 */
	protected void setComboQuery(String asChildNodePath)
	{
		String lsElementQueryPath;
		String [] lsQueries;

		// For example, "//op:parameter[@id='p1']" gives "//op:parameter[@id='p1']/op:query".
		lsElementQueryPath = new StringBuffer().append(asChildNodePath).append("/op:query").toString();

		try
		{
			lsQueries = mobjXMLDocument.getNodeIDs(lsElementQueryPath,false);
			// the last query listed is the one that is kept
			for (int liSub = 0;liSub < lsQueries.length; liSub++)
			{
				// Each pass replaces the previous object, so with queries q1 and q2 only q2's
				// fields are copied below.
				mobjXMLQueryObject = new XMLQueryObject(mobjXMLDocument,new StringBuffer(lsElementQueryPath).append("[@id='").append(lsQueries[liSub]).append("']").toString());
			}
			
			// These assignments replace the key and display values that msInit read from
			// attributes.
			msComboGroupField    = mobjXMLQueryObject.getComboGroupField();
			msComboKeyField      = mobjXMLQueryObject.getComboKeyField();
			msComboDisplayField  = mobjXMLQueryObject.getComboDisplayField();
		}
		catch(Exception lobjException)
		{
			System.out.println(lobjException.toString());
		}
	}
	
	public boolean isFixedFilename()
	{ return(mbUseFixedFilename); }

	public boolean isFileuploadRequired()
	{ return(mbFileUploadRequired); }

	public boolean isRequired()
	{ return(mbRequiredIndicator); }

	/**
	 * Returns null when no query was loaded.
	 */
	public  XMLQueryObject getComboQuery()
	{ return (mobjXMLQueryObject); }
}
