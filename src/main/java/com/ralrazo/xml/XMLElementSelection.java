/*
 * Resolves an element and step of the configuration into an XMLElement. It first checks a cache
 * held in AppGlobal, keyed by "element|step", and falls back to an XPath query on the document
 * this class extends. When the "advsec" add-in is installed, a security mask read from the HTTP
 * session narrows that XPath query and can discard a cached element whose sec-tag denies the mask.
 * It also finds the step marked as the welcome page, lists security data for every element, and
 * offers a serialization-based deep copy.
 */
package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: XMLElementSelection.java</p>
 * <p>Description: The constructor for this object is passed a configuration file name from
 * which this object builds XMLElement objects representing the configuration of a
 * requested element step. This class extends XMLDocument.</p>
 *
 */

public class XMLElementSelection extends XMLDocument implements Serializable
{	
	private String msInputXMLFileName = null;
	private AppGlobal mobjAppGlobal = null;
	protected AppReqBlock mobjAppReqBlock = null;
	
	private static final String msErrorString = "Unable to read OpenPoint XML configuration. Error: ";

	public XMLElementSelection(AppGlobal aobjAppGlobal,AppReqBlock aobjAppReqBlock,String asInputXMLFileName) throws Exception
	{
		super(aobjAppGlobal,aobjAppReqBlock,asInputXMLFileName);
		mobjAppGlobal = aobjAppGlobal;
		mobjAppReqBlock = aobjAppReqBlock;
		msInputXMLFileName = asInputXMLFileName;
	}

	public XMLElement getElement(String asElementID,int aiStep) throws Exception
	{
		return( getElement(asElementID,CommonRtns.itoa(aiStep),aiStep) );
	}
	
	public XMLElement getElement(String asElementID,String asStepID,int aiStep) throws Exception
	{		
		XMLElement lobjXMLElement = null;
		// The cache lookup happens first; a hit is returned unless the security checks below clear
		// it.
		lobjXMLElement = mobjAppGlobal.getElementStep(new StringBuffer().append(asElementID).append("|").append(asStepID).toString());
		// Quoting through xpathLiteral keeps an id that contains quotes from breaking the
		// predicate.
		String lsIDLiteral      = xpathLiteral(asElementID);
		String lsElementPath    = new StringBuffer("//op:openpoint-elements/op:category/op:category-section/op:element[@id=").append(lsIDLiteral).append("]").toString();		
		String lsElementID      = new StringBuffer("[@id=").append(lsIDLiteral).append("]").toString();		

		if (mobjAppGlobal.isAddInInstalled("advsec"))
		{
			// The mask is stored per servlet, under the servlet name followed by "-SecMask".
			String lsSecMask = (String) mobjAppReqBlock.getHttpSession().getAttribute(new StringBuffer(mobjAppGlobal.getServletName().trim()).append("-SecMask").toString());
			// A missing mask or "0" only requires @active='Yes' and leaves any cached element in
			// place.
			if (lsSecMask == null || lsSecMask.equals("0"))
				lsElementPath = new StringBuffer("//op:openpoint-elements/op:category/op:category-section/op:element[@id=").append(lsIDLiteral).append(" and @active='Yes']").toString();
			else if (lsSecMask.equals("NA"))
			{
				lsElementPath = new StringBuffer("//op:openpoint-elements/op:category/op:category-section/op:element[@id=").append(lsIDLiteral).append(" and @active='Yes' and @sec-tag='']").toString();
				// a cached element with a security tag is reloaded through the filtered path
				if (lobjXMLElement != null && lobjXMLElement.getElementSecTag().length() > 0)
					lobjXMLElement = null;
			}
			else
			{
				// The mask is a 1-based position in sec-tag. With mask "3", sec-tag "1101" is
				// excluded because its third character is '0', while an empty sec-tag always
				// passes.
				lsElementPath = new StringBuffer("//op:openpoint-elements/op:category/op:category-section/op:element[@id=").append(lsIDLiteral).append(" and @active='Yes' and (@sec-tag='' or substring(@sec-tag,")
							.append(lsSecMask).append(",1)='1')]").toString();
				// a cached element whose security tag denies this mask is reloaded through the filtered path
				if (lobjXMLElement != null && lobjXMLElement.getElementSecTag().length() > 0)
				{
					// Mirrors the XPath test on the cached copy: mask "3" takes the substring from
					// index 2, the third character, so "1101" gives "01", which starts with "0",
					// and the cached element is dropped.
					if (lobjXMLElement.getElementSecTag().substring(CommonRtns.atoi(lsSecMask)-1).startsWith("0"))
						lobjXMLElement = null;
				}
			}
		}
		if (lobjXMLElement == null)
		{
			try 
			{ 
				// When no node matches the filtered path, null is returned and nothing is cached.
				if ( setWorkNodeList(lsElementPath) )
				{
					getWorkNodeData();
					lobjXMLElement = new XMLElement(this,lsElementPath,lsElementID,asStepID,aiStep);
					// Stored under the same "element|step" key used for the lookup above.
					mobjAppGlobal.addElementStep(new StringBuffer().append(asElementID).append("|").append(asStepID).toString(),lobjXMLElement);
				}
				else
					return( null );
			}
			catch (Exception lobjException)
			{
				AppLogger.logger.error(lobjException.toString());
				// The exception is logged, then rethrown carrying only its message.
				throw new Exception(lobjException.getMessage());
			}
		}
		return( lobjXMLElement );
	}
	
	// quotes a value as an XPath string literal
	private static String xpathLiteral(String asValue)
	{
		// String.valueOf turns a null id into the text "null".
		String lsValue = String.valueOf(asValue);
		// Picks the simplest literal: single quotes when the value has none, double quotes when it
		// has only single quotes (O'Brien becomes "O'Brien"), and concat otherwise.
		if (lsValue.indexOf('\'') < 0)
			return new StringBuffer("'").append(lsValue).append("'").toString();
		if (lsValue.indexOf('"') < 0)
			return new StringBuffer("\"").append(lsValue).append("\"").toString();
		// Limit -1 keeps trailing empty parts, so a'b"c becomes concat('a',"'",'b"c') and a value
		// ending in a quote still gets its closing "'".
		String [] lsParts = lsValue.split("'", -1);
		StringBuffer lsbLiteral = new StringBuffer("concat(");
		for (int liSub = 0; liSub < lsParts.length; liSub++)
		{
			if (liSub > 0)
				lsbLiteral.append(",\"'\",");
			lsbLiteral.append("'").append(lsParts[liSub]).append("'");
		}
		return lsbLiteral.append(")").toString();
	}

	public XMLElement getWelcomePageElement()
	{
		String lsWelcomePagePath = "//op:openpoint-elements/op:category/op:category-section/op:element/op:step[@action='welcome']";
		String [] lsElementStep = new String[2];

		try
		{
			// The result is discarded; any exception it throws reaches the catch below, which
			// yields null.
			getNodeIDs(lsWelcomePagePath,false);	
			// "/.." steps from the welcome step up to its parent element to read the element id.
			String lsElementID = getOptionalNodeAttribute (new StringBuffer(lsWelcomePagePath).append("/..").toString(),"id");
			String lsStepID = getOptionalNodeAttribute (lsWelcomePagePath,"id");
			AppLogger.logger.debug(new StringBuffer("Located Welcome Page: element is '").append(lsElementID).append("' and step '").append(lsStepID).append("'").toString());
			// Step number 0 is passed because the step is identified by its id.
			return (getElement(lsElementID,lsStepID,0));	
		}
		catch(Exception lobjException)
		{
			AppLogger.logger.error("Unable to locate welcome page element and/or step");
		}
		return(null);
	}

	public List getElementSecurity()
	{
		String lsElementSecurityPath = "//op:openpoint-elements/op:category/op:category-section/op:element";
		List lmElementSecurity = new ArrayList();
		int liListOrder = 0;

		try
		{
			// One XMLElementSecurity is built per element id, in the order getNodeIDs returns
			// them; on an exception the entries already added are still returned.
			String [] lsElementSecurity = getNodeIDs(lsElementSecurityPath,false);
			for (int liSub = 0;liSub < lsElementSecurity.length; liSub++)
			{
				XMLElementSecurity lobjXMLElementSecurity = new XMLElementSecurity(this,new StringBuffer(lsElementSecurityPath).append("[@id='").append(lsElementSecurity[liSub]).append("']").toString());
				lmElementSecurity.add(liListOrder++,lobjXMLElementSecurity);
			}
		}
		catch(Exception lobjException)
		{
			System.out.println(lobjException.toString());
		}
		return lmElementSecurity;
	}	

	// deep copy through serialization
	static Object copyObject(Object aobjObject) throws Exception 
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			
			oos.writeObject(aobjObject);
			byte[] buf = baos.toByteArray();
			
			oos.close();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object newObject = ois.readObject();
			
			ois.close();
			
			return newObject;   
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer("Error=").append(e.getMessage()).toString());
			e.printStackTrace();
			return null;
		}
	}
}
