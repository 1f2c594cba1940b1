package com.ralrazo.xml;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Runs XPath 1.0 expressions with Xalan from a context node. The op: prefix is
  * resolved through the namespace declarations in scope of the context node
  * (the document element's when the context is the document). */

public class XPathHelper
{
	/** Gives an empty list, never null, when nothing matches. */
	public NodeList processXPath(String asXPathExpression, Node aobjContextNode) throws Exception
	{
		// Xalan takes the context node first and the expression second, the reverse of this
		// method's parameters.
		return XPathAPI.selectNodeList(aobjContextNode, asXPathExpression);
	}
}
