package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;

import java.util.Hashtable;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Parses an XML file with the Xerces DOM parser and gives XPath lookups on it.
  * The XML Document will expose the parser, if it needs to be
  * accessed directly for some reason.  This implementation uses xpath.  */

public class XMLDocument
{
	// These options are used to configure the specific Vendor's XML Parser.
	private static boolean setValidation=false;
	private static boolean setNameSpaces=true;
	private static boolean setSchemaSupport=false;
	private static boolean setDeferredDOM=true;
	private static boolean setContinueAfterFailure=true;

	protected AppGlobal mobjAppGlobal=null;
	protected AppReqBlock mobjAppReqBlock=null;

	// Parameters to be used by Applications.
	private String msInputXMLFileName=null;
	private boolean mbParseSuccesful=false;
	private int miWorkNodeListSub=0;

	// XML Parser data
	private DOMParser mobjParser=null;
	private Node mobjRootNode=null;  // Top Node in the Array.
	private NodeList mobjWorkNodeList=null; // List Array of a Specific Node and its Children.
	private Node mobjWorkNode=null;  // Specific Node within a NodeList.
	private Node mobjElementNode=null;

	/* The XPath APIs enable the document to be serached and matching elements
	 * extracted in an efficient manner.
	 **/
	XPathHelper xpathHelper=null;

	/** The DOM method is used so that the entire XML document is parsed and can be
	*  stored in a local object for speeder lookups when required.
	*/
	public XMLDocument(String asInputXMLFileName) throws Exception
	{
		msInputXMLFileName=asInputXMLFileName;
		miWorkNodeListSub=0;
		try
		{
			msInputXMLFileName=asInputXMLFileName;
			// This constructor neither reads nor fills the AppGlobal cache, so it always builds
			// and parses with a new parser. Its return value is not stored, so mbParseSuccesful
			// stays false even after a good parse.
			mfbParseDocument();
			// Initialize XPath Helper Class.
			xpathHelper = new XPathHelper();
		}
		catch(Exception lobjException)
		{
			// This ensures a failed parse is never reported as successful. The cause is flattened
			// into the message text, so the original exception type and stack trace are not kept.
			mbParseSuccesful=false;
			throw new Exception("XML Document Parse Failed: " + lobjException.toString());
		}
	}

	/** This application specific constructor for application specific information.
	 * @param aobjCallingAppGlobal This is the calling object's global value.
	 * @param asInputXMLFileName The input file to be parsed.
	 **/
	public XMLDocument(AppGlobal aobjCallingAppGlobal,  String asInputXMLFileName) throws Exception
	{
		mobjAppGlobal=aobjCallingAppGlobal;
		msInputXMLFileName=asInputXMLFileName;

		miWorkNodeListSub=0;
		try
		{
			msInit();
		}
		catch(Exception lobjException)
		{
			mbParseSuccesful=false;
			throw new Exception("XML Document Parse Failed: " + lobjException.toString());
		}
	}

	/** This application specific constructor for application specific information.
	 * @param aobjCallingAppGlobal This is the calling object's global value.
	 * @param aobjAppReqBlock  Currently Not Used (if null is passed in).
	 * @param asInputXMLFileName The input file to be parsed.
	 **/
	public XMLDocument(AppGlobal aobjCallingAppGlobal, AppReqBlock aobjAppReqBlock, String asInputXMLFileName) throws Exception
	{
		mobjAppGlobal=aobjCallingAppGlobal;
		mobjAppReqBlock=aobjAppReqBlock;
		msInputXMLFileName=asInputXMLFileName;
		miWorkNodeListSub=0;

		try
		{
			msInit();
		}
		catch(Exception lobjException)
		{
			mbParseSuccesful=false;
			throw new Exception("XML Document Parse Failed: " + lobjException.toString());
		}
	}

	/** This application specific constructor for application specific information.
	 * @param asFinalFieldElement Not used.
	 * @param aobjCallingAppGlobal This is the calling object's global value.
	 * @param aobjAppReqBlock  Currently Not Used (if null is passed in).
	 * @param asInputXMLFileName The input file to be parsed.
	 **/
	public XMLDocument(String asFinalFieldElement, AppGlobal aobjCallingAppGlobal, AppReqBlock aobjAppReqBlock,
									String asInputXMLFileName) throws Exception
	{
		mobjAppGlobal=aobjCallingAppGlobal;
		mobjAppReqBlock=aobjAppReqBlock;
		msInputXMLFileName=asInputXMLFileName;
		miWorkNodeListSub=0;

		try
		{
			msInit();
		}
		catch(Exception lobjException)
		{
			mbParseSuccesful=false;
			throw new Exception("XML Document Parse Failed: " + lobjException.toString());
		}
	}

	/**
	 * Sets up parsing through the parser kept in the AppGlobal, so mobjAppGlobal must not be null.
	 * When a parser is already cached there, the file named by msInputXMLFileName is not read; the
	 * root comes from the document that parser already holds. mbParseSuccesful is set only on the
	 * branch that parses, so it stays false when the cached parser is reused.
	 */
	private void msInit()  throws Exception
	{
		// Reuse the parser cached in the application global, if any.
		mobjParser=mobjAppGlobal.getXMLDefinition();
		if(mobjParser==null)
		{
			// Create an XML Parser to Use.
			mbParseSuccesful=mfbParseDocument();
			// The new parser is cached only after the parse succeeds, because a failed parse
			// throws before this line.
			mobjAppGlobal.setXMLDefinition(mobjParser);
		}
		else
			mobjRootNode=mobjParser.getDocument().getDocumentElement();

		// Initialize XPath Helper Class.
		xpathHelper = new XPathHelper();
	}

	/**
	 * Drops every reference, including the parser. The parser stays cached in the AppGlobal, so a
	 * later instance still reuses it. After close(), lookups return null or throw.
	 */
	public void close()
	{
		mobjAppGlobal=null;
		mobjAppReqBlock=null;

		// Parameters to be used by Applications.
		msInputXMLFileName=null;

		// XML Parser data
		mobjRootNode=null;  // Top Node in the Array.
		mobjWorkNodeList=null; // List Array of a Specific Node and its Children.
		mobjWorkNode=null;  // Specific Node within a NodeList.
		mobjElementNode=null;

		mobjParser=null;
		xpathHelper=null;
	}
	public boolean isParseSuccesful()
	{
		return mbParseSuccesful;
	}
	public DOMParser getDOMParser()
	{
		return mobjParser;
	}
	public Node getRootNode()
	{
		return mobjRootNode;
	}
	public void setRootNode(String asXPathExpression)
	{
	}
	public void setElementNode(String asXPathExpression) throws Exception
	{
		// Only the first match becomes the context for later lookups. When nothing matches,
		// item(0) gives null, so lookups fall back to the root.
		mobjElementNode=xpathHelper.processXPath(asXPathExpression, mobjRootNode).item(0);
	}
	/**
	 * Paths are evaluated from the element node when one has been set through setElementNode,
	 * otherwise from the root. A NullPointerException here, for example after close(), gives null
	 * rather than an exception.
	 */
	protected NodeList getNodeList(String asXPathExpression) throws Exception
	{
		try
		{
			if(mobjElementNode!=null)
				return xpathHelper.processXPath(asXPathExpression, mobjElementNode);
			else
				return xpathHelper.processXPath(asXPathExpression, mobjRootNode);
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public int getNodePosition(String asXPathExpression, String asAttribute, String asNodeValue)
														throws Exception
	{
		boolean lbLoop=true;
		String lsValue=null;
		int liNodePosition=0;

		try
		{
			NodeList lobjChildren=getNodeList(asXPathExpression);
			if(lobjChildren!=null)
			{
				int liNumChildren=lobjChildren.getLength();
				for(int liSub=0; liSub<liNumChildren; liSub++)
				{
					// A child with no attributes, such as a text node, gives null here. The
					// NullPointerException that follows is not caught as null but rethrown as a
					// generic Exception.
					NamedNodeMap lobjAttributes=lobjChildren.item(liSub).getAttributes();
					Node lobjAttribute=lobjAttributes.getNamedItem(asAttribute);
					if(lobjAttribute!=null)
					{
						lsValue=lobjAttribute.getNodeValue();
						// The loop does not stop at the first hit, so the last match is the one
						// kept. The position is 1-based, and 0 means no match was found.
						if(lsValue.equals(asNodeValue))
							liNodePosition=liSub+1;
					}
				}
			}
			return liNodePosition;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String[] getNodeValues(String asXPathExpression)
														throws Exception
	{
		boolean lbLoop=true;
		String[] lsValues=null;

		try
		{
			NodeList lobjChildren=getNodeList(asXPathExpression);
			if(lobjChildren!=null)
			{
				int liNumChildren=lobjChildren.getLength();
				lsValues=new String[liNumChildren];
				for(int liSub=0; liSub<liNumChildren; liSub++)
					lsValues[liSub]=getData(lobjChildren.item(liSub));
			}
			return lsValues;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}

	public String[] getNodeIDs(String asXPathExpression, boolean abRemoveTag)
														throws Exception
	{
		boolean lbLoop=true;
		String lsValue=null;
		String[] lsValues=null;

		try
		{
			NodeList lobjChildren=getNodeList(asXPathExpression);
			if(lobjChildren!=null)
			{
				int liNumChildren=lobjChildren.getLength();
				lsValues=new String[liNumChildren];
				for(int liSub=0; liSub<liNumChildren; liSub++)
				{
					NamedNodeMap lobjAttributes=lobjChildren.item(liSub).getAttributes();
					// A missing "id" attribute passes null to getData, and the resulting exception
					// is rethrown.
					lsValue=getData(lobjAttributes.getNamedItem("id"));
					if(abRemoveTag)
						lsValue=lsValue.substring(lsValue.indexOf('.')+1);
					lsValues[liSub]=lsValue;
				}
			}
			return lsValues;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String[] getNamedNodeAttributes(String asXPathExpression, String asAttribute, boolean abRemoveTag)
														throws Exception
	{
		boolean lbLoop=true;
		String lsValue=null;
		String[] lsValues=null;

		try
		{
			NodeList lobjChildren=getNodeList(asXPathExpression);
			if(lobjChildren!=null)
			{
				int liNumChildren=lobjChildren.getLength();
				lsValues=new String[liNumChildren];
				for(int liSub=0; liSub<liNumChildren; liSub++)
				{
					NamedNodeMap lobjAttributes=lobjChildren.item(liSub).getAttributes();
					lsValue=getData(lobjAttributes.getNamedItem(asAttribute));
					if(abRemoveTag)
						lsValue=lsValue.substring(lsValue.indexOf('.')+1);
					lsValues[liSub]=lsValue;
				}
			}
			return lsValues;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String getXMLDataSingleNode(String asXPathExpression)
														throws Exception
	{
		String nodeText=null;

		try
		{
			// Any missing link in this chain, such as a null list, no match or no child, throws a
			// NullPointerException, which gives null. Only a text first child gives a value. The
			// non-short-circuit & evaluates both sides, so a null first child also ends up in the
			// NullPointerException path.
			Node lobjNode=getNodeList(asXPathExpression).item(0).getFirstChild();
			if(lobjNode!=null & lobjNode.getNodeType()==Node.TEXT_NODE)
				nodeText=lobjNode.getNodeValue();
			else
				return null;
			return nodeText;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String getOptionalXMLDataSingleNode(String asXPathExpression)
														throws Exception
	{
		String nodeText="";

		try
		{
			// This works the same as getXMLDataSingleNode, but every "not found" case gives ""
			// instead of null.
			Node lobjNode=getNodeList(asXPathExpression).item(0).getFirstChild();
			if(lobjNode!=null & lobjNode.getNodeType()==Node.TEXT_NODE)
				nodeText=lobjNode.getNodeValue();
			else
				return "";
			return nodeText;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return "";
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	/** If more than one node, first node of NodeList is Used. */
	public String getNodeAttribute(String asXPathExpression, String asAttribute)
														throws Exception
	{
		String lsNodeAttributeValue=null;

		try
		{
			NodeList lobjNodeList=getNodeList(asXPathExpression);
			if(lobjNodeList==null)
				return null;
			// Only the first matching node is read. A missing node or attribute gives null through
			// the caught NullPointerException. The value is trimmed.
			lsNodeAttributeValue=lobjNodeList.item(0).getAttributes().getNamedItem(asAttribute).getNodeValue().trim();
			return lsNodeAttributeValue;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String getOptionalNodeAttribute(String asXPathExpression, String asAttribute)
														throws Exception
	{
		String lsNodeAttributeValue=null;

		try
		{
			NodeList lobjNodeList=getNodeList(asXPathExpression);
			if(lobjNodeList==null)
				return "";
			lsNodeAttributeValue=lobjNodeList.item(0).getAttributes().getNamedItem(asAttribute).getNodeValue().trim();
			return lsNodeAttributeValue;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return "";
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	/** The Work NodeList is either from a Root Node or
	 * from a Specific Child Node.<br>
	 * Returns False if the NodeList is not found or is empty,
	 * otherwise True.  Exceptions are rethrown.
	 */
	public boolean setWorkNodeList(String asXPathExpression) throws Exception
	{
		try
		{
			// The Caller will manage the Array
			miWorkNodeListSub=0;

			mobjWorkNodeList=getNodeList(asXPathExpression);
			if(mobjWorkNodeList==null)
				return false;
			else if(mobjWorkNodeList.getLength()==0)
				return false;
			else
				return true;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String[] getWorkNodeData() throws Exception
	{
		String[] lsData = new String[2];
		Node lobjNode=null;

		try
		{
			if(mobjWorkNodeList==null)
				return null;

			// Each call returns the node name and its data, then advances the cursor. null marks
			// the end of the list. The node returned becomes the target of getWorkNodeAttribute.
			if(miWorkNodeListSub >= mobjWorkNodeList.getLength())
				return null;
			lobjNode=mobjWorkNodeList.item(miWorkNodeListSub);
			lsData[0]=lobjNode.getNodeName();
			lsData[1]=getData(lobjNode);
			miWorkNodeListSub++;
			mobjWorkNode=lobjNode;
			return lsData;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	public String getWorkNodeAttribute(String asAttribute) throws Exception
	{
		String lsNodeAttributeValue=null;
		Node lobjNode=null;
		try
		{
			if(mobjWorkNodeList==null)
				return null;
			// Reads the attribute from the node last returned by getWorkNodeData. Before the first
			// such call mobjWorkNode is null, and the caught NullPointerException gives null.
			lsNodeAttributeValue=mobjWorkNode.getAttributes().getNamedItem(asAttribute).getNodeValue().trim();
			return lsNodeAttributeValue;
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}

	/** This routine will look through all the children of the
	 * passed in Object looking for a <b>match</b> on the Attribute Values.
	 * If found, the Node's Data is returned; otherwise null.
	 */
	public String getXMLDataWithAttributes(String asXPathExpression, Hashtable aobjAttributes)
														throws Exception
	{
		int liNodeMatch=-1;
		int liNodeMatchWinner=-1;
		Node lobjChildToReturn=null;

		try
		{
			NodeList lobjChildren=getNodeList(asXPathExpression);
			if(lobjChildren!=null)
			{
				int liNumChildren=lobjChildren.getLength();
				for(int liSub=0; liSub<liNumChildren; liSub++)
				{
					// Number of matching attributes less one; -2 for mismatch.
					liNodeMatch=checkAttributes(lobjChildren.item(liSub).getAttributes(), aobjAttributes);

					// Greater than or equal to will cause LAST value to be returned.
					if(liNodeMatch>=liNodeMatchWinner)
					{
						liNodeMatchWinner=liNodeMatch;
						lobjChildToReturn=lobjChildren.item(liSub);
					}
				}
			}
		}
		catch(NullPointerException lobjNullPointerException)
		{
			return null;
		}
		catch(SAXException lobjSAXException)
		{
			lobjSAXException.printStackTrace(System.out);
			throw new Exception(lobjSAXException.toString());
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}

		if(lobjChildToReturn!=null)
			return getData(lobjChildToReturn);
		else
			return null;
	}

	/** Returns the value of the last child with non-blank value, or null.
	 * @param aobjNode  Node to extract data from.
	 */
	protected String getData(Node aobjNode)
	{
		// Walks all child nodes and keeps the last one whose value is not blank. The value kept is
		// untrimmed. Element children have a null value and are skipped, so only text-like
		// children count.
		String lsData=null;
		NodeList lobjChildren=aobjNode.getChildNodes();
		if(lobjChildren!=null)
		{
			int liNumChildren=lobjChildren.getLength();
			for(int liSub=0; liSub<liNumChildren; liSub++)
			{
				if(lobjChildren.item(liSub).getNodeValue()!=null
					&& lobjChildren.item(liSub).getNodeValue().trim().length()>0)
					lsData=lobjChildren.item(liSub).getNodeValue();
			}
		}
		return lsData;
	}

	/** This routine counts the node's attributes that match the ones looked for.
	 * @param aobjAttributes NamedNodeMap of the object to check against.
	 * @param aobjAttrLookingFor  Attribute names and the values to be matched.
	 * Values may contain * for wild card match, or actual values to be matched to.
	 * @return -2 on a mismatch, otherwise the number of matches less one.
	 */
	protected int checkAttributes(NamedNodeMap aobjAttributes, Hashtable aobjAttrLookingFor)
	{
		Node lobjAttribute=null;
		int liNodeMatch=-1;
		int liLen=aobjAttributes!=null ? aobjAttributes.getLength() : 0;

		for(int liSub=0; liSub<liLen; liSub++)
		{
			lobjAttribute=aobjAttributes.item(liSub);
			if(aobjAttrLookingFor.containsKey(lobjAttribute.getNodeName()))
			{
				// A wanted value of "*" always counts as a match. A document value of "*" also
				// accepts any wanted value, but adds nothing to the count. Other values are
				// compared without regard to case.
				if(((String)aobjAttrLookingFor.get(lobjAttribute.getNodeName())).equals("*"))
					// Add a number to NodeMatch
					liNodeMatch++;
				else if(!lobjAttribute.getNodeValue().equalsIgnoreCase((String)aobjAttrLookingFor.get(lobjAttribute.getNodeName())))
				{
					// No Match.  But ok if DocAttrib value is * so next one, else fail.
					if(!lobjAttribute.getNodeValue().equals("*"))
						return -2;
				}
				else
					// Add a number to NodeMatch
					liNodeMatch++;
			}
		}
		// The count starts at -1, so a node with two matching attributes returns 1. A node whose
		// only relevant attributes are document "*" values returns -1, the same as no match.
		return liNodeMatch;
	}

	/** This routine parses the input XML file into a DOM document.
	 * Parse errors are collected and raised as one exception.
	 */
	private boolean mfbParseDocument() throws Exception
	{
		String lsErrors=null;

		try
		{
			// A parser already set on this object is reset and true is returned without parsing,
			// and the root node is left null. When called from msInit this branch is never taken,
			// because msInit only calls here after finding no cached parser.
			if(mobjParser!=null)
			{
				mobjRootNode=null;
				mobjParser.reset();
				return true;
			}
			mobjParser = new DOMParser();
			// Set Parser features and capabilities.

			mobjParser.setFeature("http://xml.org/sax/features/validation", setValidation);
			mobjParser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
			mobjParser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", setDeferredDOM);
			mobjParser.setFeature("http://apache.org/xml/features/validation/schema", setSchemaSupport);
			mobjParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			mobjParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mobjParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			XMLErrorHandler lobjXMLErrorHandler=new XMLErrorHandler();
			mobjParser.setErrorHandler(lobjXMLErrorHandler);

			// Parse Document.
			mobjParser.parse(msInputXMLFileName);
			// Normalize text representation
			mobjParser.getDocument().getDocumentElement().normalize();
			// Get Document Root for XPath.
			mobjRootNode=mobjParser.getDocument().getDocumentElement();

			// Errors and warnings from the handler do not stop parsing. They are checked only
			// after the root node is set, so even when this throws, mobjRootNode is already
			// assigned.
			lsErrors=lobjXMLErrorHandler.getErrors();
			if(lsErrors!=null)
				throw new Exception("ERRORS occurred while parsing document:" + System.getProperty("line.separator") + lsErrors);

			return true;
		}
		catch(SAXException lobjSAXException)
		{
			lobjSAXException.printStackTrace(System.out);
			throw new Exception(lobjSAXException.toString());
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}
	/** Prints the direct child nodes of a node.
	 * @param aobjNode Node to Dump Children
	 * @param aiLevel Level shown in the output.
	 */
	public void dumpChildNodes(Node aobjNode, int aiLevel)
	{
		NodeList lobjChildNodes=null;
		Node lobjChild=null;
		int liLevel=aiLevel;
		int liLen=0;

		try
		{
			lobjChildNodes=aobjNode.getChildNodes();
			liLen=lobjChildNodes!=null ? lobjChildNodes.getLength() : 0;
			for(int liSub=0; liSub<liLen; liSub++)
			{
				lobjChild=lobjChildNodes.item(liSub);
				System.out.println("Level: " + liLevel + "; liSUb=" + liSub + "; " + lobjChild.getNodeName() + "; Node Type: " + lobjChild.getNodeType());
				System.out.println("   Data: " + liLevel + "; " + lobjChild.getNodeValue());
			}
		}
		catch(Exception lobjException)
		{
			System.out.println(lobjException.toString());
		}
	}

	/** Prints the attributes of a node.
	 * @param asNodeName Name of the node shown in the output.
	 * @param lobjAttributes Attributes to dump.
	 * @param aiLevel Level shown in the output.
	 */
	public void dumpAttributes(String asNodeName, NamedNodeMap lobjAttributes, int aiLevel)
	{
		Node lobjAttribute=null;
		int liLevel=aiLevel;
		int liLen=lobjAttributes!=null ? lobjAttributes.getLength() : 0;

		for(int liSub=0; liSub<liLen; liSub++)
		{
			lobjAttribute=lobjAttributes.item(liSub);
			System.out.println("Level: " + liLevel + " - Node: " + asNodeName + "; " + lobjAttribute.getNodeName() + "; Node Type: " + lobjAttribute.getNodeType());
			System.out.println("   Data: " + liLevel + "; " + lobjAttribute.getNodeValue());
		}
	}

	/** This will check if a node exists.  It will return if one
	 * Node is found, but only checks for ONE.
	 * At this time Root of Document is passed.  If other than this
	 * flexibility is required, code must add parameter and code.
	 */
	public boolean checkForNode(String asXPathExpression)
								throws Exception
	{
		Node lobjNode=null;

		try
		{
			// Always searches from the document root and ignores any element node set through
			// setElementNode.
			lobjNode=XPathAPI.selectSingleNode(mobjRootNode, asXPathExpression);

			if(lobjNode==null)
				return false;
			else
				return true;
		}
		catch(Exception lobjException)
		{
			lobjException.printStackTrace(System.out);
			throw new Exception(lobjException.toString());
		}
	}

	//=====================================
	// Inner Class
	/** This implements the Error Handler interface */
	class XMLErrorHandler implements ErrorHandler
	{
		// Rather than cause the process to Terminate as soon as an
		// Error occurs,the errors are stored and reported AFTER
		// the process completes.  Some errors could overlap on cause.
		private Hashtable mobjErrors=new Hashtable();

		/** The warning will be logged and continue processing */
		public void warning(SAXParseException aobjSAXParseExceptionWarn)
		{
			// Problem will be reported to calling program.
			store(aobjSAXParseExceptionWarn, "[Warning]");
		}

		/** The error will be logged and continue processing */
		public void error(SAXParseException aobjSAXParseExceptionErr)
		{
			// Problem will be reported to calling program.
			store(aobjSAXParseExceptionErr, "[Error]");
		}

		/**
		 * The fatal error is stored and not rethrown. Parsing may still fail afterwards, and
		 * getErrors then reports it as "[Fatal Error]".
		 */
		public void fatalError(SAXParseException aobjSAXParseExceptionFatal) throws SAXException
		{
			store(aobjSAXParseExceptionFatal, "[Fatal Error]");
		}

		public String getErrors()
		{
			// List all the hashtable entries
			if(mobjErrors.size()>0)
			{
				StringBuffer lobjErrors=new StringBuffer();
				// The loop counts up to size() and looks up each index key, so messages come out
				// in the order they were stored. For example, three stored messages give keys "0",
				// "1" and "2", each followed by a line separator.
				for(int liSub=0; liSub<mobjErrors.size(); liSub++)
					lobjErrors.append((String)(mobjErrors.get(CommonRtns.itoa(liSub))) + System.getProperty("line.separator"));

				return lobjErrors.toString();
			}
			else
				// No Errors logged, so nothing to return.
				return null;
		}
		private void store(SAXParseException aobjSAXParseException, String asType)
		{
			String lsErrorString=asType + " at line number, "
				+ aobjSAXParseException.getLineNumber() + ": "
				+ aobjSAXParseException.getMessage() + System.getProperty("line.separator");
			// The key is the current count turned into a string, so entries are keyed "0", "1",
			// "2" in arrival order. getErrors reads them back by that same index, so no entry may
			// be removed and no other key added.
			mobjErrors.put(CommonRtns.itoa(mobjErrors.size()), lsErrorString);
			System.out.println(lsErrorString);
		}
	}
}
