package com.ralrazo.xml;

import com.ralrazo.openpoint.CommonRtns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// =================================================================
// Program: XMLElementWindowLink.java
// Description: This class handles the input to the xml based program
//              element window links.
// =================================================================
public class XMLElementWindowLink implements Serializable
{
 private XMLDocument mobjXMLDocument;                  	//xml data input object
 private String msWindowLinkPath   = null;
 private int miStep = 1;								//the element step
 private String msElementID				   = null;		//the element id
 private String msWindowLinkName       = null;
 private String msLinkToElement          = null;
 private String msLinkText          = null;
 private boolean isFormLink							   = false;
 private List mlElementWindowLinkParms                  = new ArrayList();   //the list of link items
 private String msLinkToStep                  = null;
 private String msLinkToCategory                  = null;
 private String msLinkStyle             = null;
 private String msLinkSet             = null;
 private String msNoLinkIndicator             = null;
 private String msNoLinkWhen             = null;


  public XMLElementWindowLink(XMLDocument aobjXMLDocument, String asWindowLinkPath, String asElementID, int aiStep) throws Exception
  {
     mobjXMLDocument   = aobjXMLDocument;
     msWindowLinkPath = asWindowLinkPath;
     msElementID	   = asElementID;
     miStep			   = aiStep;
     msInit();
  }

  private void msInit() throws Exception
  {
     // "link-set" and "id" are read with getNodeAttribute and the rest as optional, so only these
     // two are required by this class.
     msLinkSet = mobjXMLDocument.getNodeAttribute(msWindowLinkPath, "link-set");
     msWindowLinkName = mobjXMLDocument.getNodeAttribute(msWindowLinkPath, "id");
     isFormLink = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "form-link").equalsIgnoreCase("yes");
     msLinkToElement = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "link-to-element");
     msLinkToStep = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "link-to-step");
     msLinkToCategory = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "link-to-category");
     msLinkText = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "text");
     msLinkStyle = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "style");
     msNoLinkIndicator = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "conditional-link-parm");
     msNoLinkWhen = mobjXMLDocument.getOptionalNodeAttribute(msWindowLinkPath, "no-link-when");

     // Parameters are loaded last, after msWindowLinkPath is set; the constructor assigns that
     // field before calling msInit.
     setElementWindowLinkParms();
  }

  //======================================================
  // Method: getWindowLinkName
  // Description: This method returns the ID of the current
  //              window link
  //======================================================
  public String getWindowLinkName()
  {
     return msWindowLinkName;
  }

  //======================================================
  // Method: getWindowLinkSet
  // Description: This method returns the window link set
  //======================================================
  public String getWindowLinkSet()
  {
     // Combines element id, step and link set, e.g. element "E1", step 2, link set "A" gives
     // "E1:2:A".
     return msElementID + ":" + CommonRtns.itoa(miStep) + ":" + msLinkSet;
  }

  //======================================================
  // Method: getLinkToElement
  // Description: This method returns the item that the
  //              window link will go.
  //======================================================
  public String getLinkToElement()
  {
     return msLinkToElement;
  }

  //======================================================
  // Method: getLinkToStep
  // Description: This method returns the step that the
  //              window link will go.
  //======================================================
  public String getLinkToStep()
  {
     return msLinkToStep;
  }

  //======================================================
  // Method: getLinkToStepNumber
  // Description: This method returns the link to step #
  //======================================================
  public int getLinkToStepNumber()
  {
     if (msLinkToStep == null || msLinkToStep.trim().length() == 0)
        return miStep;
     return Integer.parseInt(msLinkToStep.trim());
  }

  //======================================================
  // Method: getLinkToCategory
  // Description: This method returns the category that the
  //              window link will go.
  //======================================================
  public String getLinkToCategory()
  {
     return msLinkToCategory;
  }

  //======================================================
  // Method: isFormLink
  // Description: This method returns true if the link is
  //              an external program form type link.
  //======================================================
  public boolean isFormLink()
  {
     return isFormLink;
  }

  //======================================================
  // Method: getLinkText
  // Description: This method returns the text that will be used
  //              to represent the link.
  //======================================================
  public String getLinkText()
  {
     return msLinkText;
  }

  //======================================================
  // Method: getLinkStyle
  // Description: This method returns the style for the link
  //======================================================
  public String getLinkStyle()
  {
     return msLinkStyle;
  }

  //======================================================
  // Method: getNoLinkIndicator
  // Description: This method returns the linkParm name that
  //              related to the hyperlink.
 //======================================================
  public String getNoLinkIndicator()
  {
     return msNoLinkIndicator;
  }

  //======================================================
  // Method: getNoLinkWhen
  // Description: This method returns the linkParm name that
  //              indicates when NOT to show the hyperlink.
 //======================================================
  public String getNoLinkWhen()
  {
     return msNoLinkWhen;
  }

  //======================================================
  // Method: setElementWindowLinkParms
  // Description: This method retrieves the window link parm
  //              information from the XML document and
  //              put them into a class
  //======================================================
  protected void setElementWindowLinkParms()
  {
     XMLElementWindowLinkParm     lobjXMLElementWindowLinkParm;
     int                liListOrder;
     String             lsElementLinkParameterPath;
     String[]           lsWindowLinkParms;

     // Parameters are re-read by 1-based XPath position, "[1]" for the first, matching document
     // order.
     lsElementLinkParameterPath = msWindowLinkPath + "/op:link-parameter";
     liListOrder    = 0;

     try
     {
     lsWindowLinkParms = mobjXMLDocument.getNodeValues(lsElementLinkParameterPath);
       for (int liSub = 0; liSub < lsWindowLinkParms.length; liSub ++)
          {
          lobjXMLElementWindowLinkParm = new XMLElementWindowLinkParm(mobjXMLDocument, lsElementLinkParameterPath + "[" + CommonRtns.itoa(liSub + 1) + "]");
          mlElementWindowLinkParms.add(liListOrder++,lobjXMLElementWindowLinkParm);
          }
    }
    catch (Exception lobjException)
    {
     // Errors are printed and swallowed; the list holds the parameters read before the failure.
     System.out.println(lobjException.toString());
    }
  }

  //======================================================
  // Method: getElementWindowLinkParms
  // Description: This method returns the element
  //              window links parameters list
  //======================================================
  public List getElementWindowLinkParms()
  {
   return mlElementWindowLinkParms;
  }
}
