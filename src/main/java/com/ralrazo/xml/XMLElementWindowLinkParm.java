package com.ralrazo.xml;

import java.io.Serializable;

// =================================================================
// Program: XMLElementWindowLinkParm.java
// Description: This class handles the input to the xml based program
//              element window link parameters.
// =================================================================
public class XMLElementWindowLinkParm implements Serializable
{
 private XMLDocument mobjXMLDocument;                  	//xml data input object
 private String msWindowLinkParmPath   = null;
 private String msLinkSource           = null;
 private String msLinkType             = null;
 private String msLinkName             = null;
 private String msLinkField          = null;
 private String msLinkValue          = null;
 private String msUrlParm          = null;

  public XMLElementWindowLinkParm(XMLDocument aobjXMLDocument, String asWindowLinkParmPath) throws Exception
  {
     mobjXMLDocument   = aobjXMLDocument;
     msWindowLinkParmPath= asWindowLinkParmPath;
     msInit();
  }

  private void msInit() throws Exception
  {
     msLinkType = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkParmPath, "type");
     msLinkName = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkParmPath, "name");
     msLinkField = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkParmPath, "field");
     msLinkValue = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkParmPath, "value");
     msUrlParm = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkParmPath, "url-parameter");

     // Each source type becomes one canonical type string; anything unrecognized, including an
     // empty type, is treated as "field".
     if (msLinkType.equals("urlparameter"))
     {
      msLinkType = "url-parameter";
      // A non-empty "name" wins; otherwise the "url-parameter" attribute supplies the source.
      msLinkSource = msLinkName.equals("") ? msUrlParm : msLinkName;
     }
     else if (msLinkType.equals("name/value"))
     {
      // "name/value" becomes "value"; the literal comes from getLinkValue and the source is the
      // name.
      msLinkType = "value";
      msLinkSource = msLinkName;
     }
     else if (msLinkType.equals("cookie"))
     {
      msLinkType = "cookie";
      msLinkSource = msLinkName;
     }
      else if (msLinkType.equals("function"))
     {
      msLinkType = "function";
      msLinkSource = msLinkName;
     }
     else
     {
      msLinkType = "field";
      // As with url parameters, "name" wins over "field" when both are present.
      msLinkSource = msLinkName.equals("") ? msLinkField : msLinkName;
     }
  }

  //======================================================
  // Method: getLinkType
  // Description: This method returns the source type of the
  //              current window link parm.
  //======================================================
  public String getLinkType()
  {
     return msLinkType;
  }

  //======================================================
  // Method: getLinkSource
  // Description: This method returns the name of the source
  //              of the current window link parm.
  //======================================================
  public String getLinkSource()
  {
     return msLinkSource;
  }

  //======================================================
  // Method: getLinkValue
  // Description: This method returns the value of the
  //              link parm.
  //======================================================
  public String getLinkValue()
  {
     return msLinkValue;
  }
}
