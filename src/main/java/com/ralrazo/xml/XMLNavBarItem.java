package com.ralrazo.xml;

import com.ralrazo.openpoint.CommonRtns;

import java.io.Serializable;

/**
 * One nav bar category; it is built while the document's work node is positioned on that category.
 */
public class XMLNavBarItem implements Serializable
{
 private XMLDocument mobjXMLDocument;
 private String msElementPath;
 private String  msNavBarCategory     = null;
 private String  msNavBarName         = null;
 private String  msNavBarShow         = null;
 private String  msNavBarLink         = null;
 private String  msNavBarLinkToElement         = null;
 private String  msNavBarLinkToStep         = null;
 private String  msNavBarSecTag       = null;
 private String  msLink[]       = null;
 private String  msNavBarActiveStyleID       = null;
 private boolean mbNavBarDefault = false;
 private String  msNavBarTagName = null;


  public XMLNavBarItem(XMLDocument aobjXMLDocument, String asNavBarName, String asElementPath) throws Exception
  {
      mobjXMLDocument   = aobjXMLDocument;
      msNavBarName		= asNavBarName;
      msElementPath     = asElementPath;
      msInit();
  }

  private void msInit() throws Exception
  {
   // The work node attributes must be read before the document moves to another node, so this
   // object has to be built during the caller's loop.
   setNavBarCategory(mobjXMLDocument.getWorkNodeAttribute("id"));
   msNavBarSecTag	= mobjXMLDocument.getWorkNodeAttribute("sec-tag");
   // Lookups below select the category by its id, so the id must be set first.
   msNavBarShow     = this.mobjXMLDocument.getOptionalNodeAttribute(msElementPath + "[@id='" +msNavBarCategory + "']", "navbar");
   msNavBarActiveStyleID     = this.mobjXMLDocument.getOptionalNodeAttribute(msElementPath + "[@id='" +msNavBarCategory + "']", "active-style");
   mbNavBarDefault     = this.mobjXMLDocument.getOptionalNodeAttribute(msElementPath + "[@id='" +msNavBarCategory + "']", "default").equalsIgnoreCase("Yes");
   msNavBarTagName = this.mobjXMLDocument.getOptionalNodeAttribute(msElementPath + "[@id='" +msNavBarCategory + "']", "nav-bar-tag");

   msNavBarLink	= mobjXMLDocument.getWorkNodeAttribute("link");
   msNavBarLinkToElement	= mobjXMLDocument.getWorkNodeAttribute("link-to-element");
   msNavBarLinkToStep	= mobjXMLDocument.getWorkNodeAttribute("link-to-step");
  }

  //======================================================
  // Method: getNavBarCategory
  // Description: This method returns the nav bar category
  //======================================================
  public String getNavBarCategory()
  {
     return msNavBarCategory;
  }

  //======================================================
  // Method: setNavBarCategory
  // Description: This method sets the nav bar category
  //======================================================
  protected void setNavBarCategory(String asNavBarCategory)
  {
     msNavBarCategory = asNavBarCategory;
     return;
  }

  //======================================================
  // Method: getNavBarName
  // Description: This method returns the nav bar name
  //======================================================
  public String getNavBarName()
  {
     return msNavBarName;
  }

  //======================================================
  // Method: getNavBarLink
  // Description: This method returns the link if given
  //======================================================
  public String getNavBarLink()
  {
     return msNavBarLink;
  }

  //======================================================
  // Method: setNavBarHyperlink
  // Description: This method sets the actual nav bar
  //              hyperlink
  //======================================================
  public void setNavBarHyperlink(String[] asLink)
  {
      msLink = asLink;
  }

  //======================================================
  // Method: getNavBarHyperlink
  // Description: This method returns the actual nav bar
  //              hyperlink
  //======================================================
  public String[] getNavBarHyperlink()
  {
     return msLink;
  }

  //======================================================
  // Method: getNavBarLinkToElement
  // Description: This method returns the nav bar link
  //              to element
  //======================================================
  public String getNavBarLinkToElement()
  {
     return msNavBarLinkToElement;
  }

   //======================================================
  // Method: getNavBarLinkToStep
  // Description: This method returns the nav bar link
  //              to step
  //======================================================
  public String getNavBarLinkToStep()
  {
     // Returns an empty string instead of null when no link-to-step was given.
     if (msNavBarLinkToStep == null)
        return "";
     else
        return msNavBarLinkToStep;
  }

  //======================================================
  // Method: setNavBarName
  // Description: This method sets the nav bar name
  //======================================================
  protected void setNavBarName(String asNavBarName)
  {
     msNavBarName = asNavBarName;
     return;
  }

   //======================================================
  // Method: getNavBarSecTag
  // Description: This method returns the nav bar security tag
  //======================================================
  public String getNavBarSecTag()
  {
     return msNavBarSecTag;
  }

  //======================================================
  // Method: setNavBarSecTag
  // Description: This method sets the nav bar security tag
  //======================================================
  protected void setNavBarSecTag(String asNavBarSecTag)
  {
     msNavBarSecTag = asNavBarSecTag;
     return;
  }

   //======================================================
  // Method: getNavBarActiveStyleID
  // Description: This method returns the nav bar active style ID
  //======================================================
  public String getNavBarActiveStyleID()
  {
     return msNavBarActiveStyleID;
  }

   //======================================================
  // Method: isNavBarDefault
  // Description: This method returns if the bar is default
  //======================================================
  public boolean isNavBarDefault()
  {
     return mbNavBarDefault;
  }

   //======================================================
  // Method: getNavBarTagName
  // Description: This method gets the associated tag name
  //              to replace with the text of the entry.
  //======================================================
  public String getNavBarTagName()
  {
     return msNavBarTagName;
  }

  //======================================================
  // Method: isNavBarItemAllowed
  // Description: This method returns true if the nav item
  //              should be allowed
  //======================================================
  public boolean isNavBarItemAllowed(String asUserSecMask)
  {
   int	liSecMask;

   if (asUserSecMask == null || asUserSecMask.equals("NA"))
   {
        // anonymous user: allowed only when no security tag is defined
        if ((msNavBarSecTag != null) &&  (!msNavBarSecTag.equals("")))
            return false;
        return true;
   }

   // Once logged in, "Before Login Only" items are hidden. If the category lacks a navbar
   // attribute, msNavBarShow must still be non-null for this comparison.
   if (msNavBarShow.equals("Before Login Only"))
    return false;

   if (asUserSecMask.equals("0"))
   {
    return true;
   }

   // The mask is a 1-based position in the tag string; for example, mask 3 with tag "0010" checks
   // the third character, "1", so the item is allowed.
   liSecMask = CommonRtns.atoi(asUserSecMask);

   if (msNavBarSecTag == null)
    return true;

   // the user's security mask selects a position in the security tag
   if ((msNavBarSecTag != null) &&  (!msNavBarSecTag.equals("")) )
   {
    // The mask must lie between 1 and the tag length, otherwise substring throws.
    if (msNavBarSecTag.substring(liSecMask - 1, liSecMask).equals("1"))
     return true;
    return false;
   }

   // An empty security tag allows every logged-in user.
   return true;
  }
}
