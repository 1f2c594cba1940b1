package com.ralrazo.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// =================================================================
// Program: XMLElementTemplate.java
// Description: This class handles the input to the xml based program
//              element templates.
// =================================================================
public class XMLElementTemplate implements Serializable
{
 private XMLDocument mobjXMLDocument;                  	//xml data input object
 private String msElementID				   = null;	    //the element id
 private int miStep							   = 0;		//the element step
 private String msTemplatePath				   = null;		//the path to the template node
 private String msElementTemplate			   = null;		//the template file name to format the output file
 private String msElementResultTemplate		   = null;		//the template file name to format the result output
 private String msXMLTemplate                  = null;      //the template name for the xml output
 private String msPrompt                       = null;      //what prompts the user
 private String msTitle                        = null;      //the title bar description
 private String msMessageOnSuccess             = null;      //the message to present on a success transaction
 private String msMessageOnFail                = null;      //the message to present on a failed transaction
 private boolean isEmbeddedTemplate            = false;     //to indicate if the template is embedded
 private boolean mbHasWindowLinks              = false;     //to indicate if template has window links
 private boolean mbPaging                      = false;     //to indicate if paging html should be included in result
 private boolean mbAllowUpdate                 = false;     //to indicate if update options should be included
 private boolean mbAllowDelete                 = false;     //to indicate if delete options should be included
 private int miWindowLinkCount                 = 0;          //the number of window links
 private List mlElementWindowLinks             = new ArrayList();   //the list of link items
 private String msWhichTemplate				   = null;		//which template to get

  public XMLElementTemplate(XMLDocument aobjXMLDocument, String asTemplatePath, String asWhichTemplate, String asElementID, int aiStep) throws Exception
  {
      mobjXMLDocument   = aobjXMLDocument;
      msWhichTemplate   = asWhichTemplate;
      msElementID		= asElementID;
      miStep			= aiStep;
	  msTemplatePath	= asTemplatePath;
      msInit();
  }

  private void msInit() throws Exception
  {
     // A null "template" attribute stops initialization here, leaving every other field at its
     // default: false flags, null strings and no window links.
     msElementTemplate = mobjXMLDocument.getNodeAttribute(msTemplatePath + msWhichTemplate, "template");
     if (msElementTemplate == null)
     {
     	return;
     } // if

     // The optional attributes below are compared without a null check, so
     // getOptionalNodeAttribute is relied on to return a string, empty when the attribute is
     // absent.
     msElementResultTemplate = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "result-template");
     msXMLTemplate = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "xml-template");
     msPrompt = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "prompt");
     msTitle = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "title");
     msMessageOnSuccess = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "message-on-success");
     msMessageOnFail = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "message-on-fail");
     isEmbeddedTemplate = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate, "embed").equalsIgnoreCase("Yes");
     // True when the first op:window-link under the template has a non-empty id; an empty string
     // means there are no links.
     mbHasWindowLinks = ! mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath + msWhichTemplate + "/op:window-link", "id").equals("");
     // Paging, update and delete are read from the template path itself, not from the selected
     // template child.
     mbPaging = mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath, "paging").equalsIgnoreCase("Yes");
     // Update and delete default to allowed; only an explicit "No" (any case) turns them off,
     // while paging needs an explicit "Yes".
     mbAllowUpdate = ! mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath, "allow-update").equalsIgnoreCase("No");
     mbAllowDelete = ! mobjXMLDocument.getOptionalNodeAttribute(msTemplatePath, "allow-delete").equalsIgnoreCase("No");
     // Must run after mbHasWindowLinks is set, because this test reads that flag.
     if (hasWindowLinks()) {
     	setElementWindowLinks();
     }
  }

  //======================================================
  // Method: getElementTemplate
  // Description: This method returns the file name that
  //              will be used to format the element output.
  //======================================================
  public String getElementTemplate()
  {
     return msElementTemplate;
  }

  //======================================================
  // Method: getElementResultTemplate
  // Description: This method returns the file name that
  //              will be used to format the result output.
  //======================================================
  public String getElementResultTemplate()
  {
     return msElementResultTemplate;
  }

  //======================================================
  // Method: getXMLTemplate
  // Description: This method returns the file name that
  //              will be used to format the xml output.
  //======================================================
  public String getXMLTemplate()
  {
     return msXMLTemplate;
  }

  //======================================================
  // Method: getPrompt
  // Description: This method returns the prompt
  //======================================================
  public String getPrompt()
  {
     return msPrompt;
  }

  //======================================================
  // Method: setPrompt
  // Description: This method sets the prompt
  //======================================================
  public void setPrompt(String asPrompt)
  {
     msPrompt = asPrompt;
     return;
  }

    //======================================================
  // Method: getTitle
  // Description: This method returns the title
  //======================================================
  public String getTitle()
  {
     return msTitle;
  }

  //======================================================
  // Method: getMessageOnSuccess
  // Description: This method returns the message to present on successful
  //              update functions
  //======================================================
  public String getMessageOnSuccess()
  {
     return msMessageOnSuccess;
  }

  //======================================================
  // Method: isEmbeddedTemplate
  // Description: An indicator as to what template to use
  //======================================================
  public boolean isEmbeddedTemplate()
  {
     return isEmbeddedTemplate;
  }

  //======================================================
  // Method: getMessageOnFail
  // Description: This method returns the message to present on failed
  //              update functions
  //======================================================
  public String getMessageOnFail()
  {
     return msMessageOnFail;
  }

  //======================================================
  // Method: hasWindowLinks
  // Description: This method indicates if the template
  //				has window links
  //======================================================
  public boolean hasWindowLinks()
  {
     return mbHasWindowLinks;
  }

  //======================================================
  // Method: hasPaging
  // Description: This method indicates if the template
  //				has paging
  //======================================================
  public boolean hasPaging()
  {
     return mbPaging;
  }

  //======================================================
  // Method: allowUpdate
  // Description: This method indicates if update options
  //              should be included
  //======================================================
  public boolean allowUpdate()
  {
     return mbAllowUpdate;
  }

   //======================================================
  // Method: allowDelete
  // Description: This method indicates if delete options
  //              should be included
  //======================================================
  public boolean allowDelete()
  {
     return mbAllowDelete;
  }

  //======================================================
  // Method: setElementWindowLinks
  // Description: This method retrieves the window link
  //              information from the XML document and
  //              put them into a class
  //======================================================
  protected void setElementWindowLinks()
  {
   String			  	   lsElementWindowLinkPath;
   String[]                lsWindowLinks;

   XMLElementWindowLink     lobjXMLElementWindowLink;
   int                  liListOrder;

   lsElementWindowLinkPath = msTemplatePath + msWhichTemplate + "/op:window-link";
   liListOrder    	= 0;

   try
   {
     //ok, now lets read all the link nodes for that element step
	 lsWindowLinks = mobjXMLDocument.getNodeIDs(lsElementWindowLinkPath, false);
     for (int liSub = 0; liSub < lsWindowLinks.length; liSub ++)
       {
       lobjXMLElementWindowLink = new XMLElementWindowLink(mobjXMLDocument, lsElementWindowLinkPath + "[@id='" +lsWindowLinks[liSub] + "']", msElementID, miStep);
       mlElementWindowLinks.add(liListOrder++,lobjXMLElementWindowLink);
       }
     // Skipped when an exception is thrown, so the count then stays 0 even if some links were
     // added.
     setWindowLinkCount(liListOrder);
    }
  catch (Exception lobjException)
    {
     // Errors are printed and swallowed; the template keeps whatever links were read before the
     // failure.
     System.out.println(lobjException.toString());
    }
  }

  //======================================================
  // Method: getElementWindowLinks
  // Description: This method returns the element
  //              window links list
  //======================================================
  public List getElementWindowLinks()
  {
   return mlElementWindowLinks;
  }

   //======================================================
  // Method: setWindowLinkCount
  // Description: This method modifies the count of window link
  //              items.
  //======================================================
  protected void setWindowLinkCount(int aiWindowLinkCount)
  {
   miWindowLinkCount = aiWindowLinkCount;
  }
}
