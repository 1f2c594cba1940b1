/*
 * Reads category nodes from the XML file loaded by its XMLDocument base and turns them into
 * XMLNavBarItem objects. getNavBarList caches its result until closeNavBar clears it. Both lookups
 * call setWorkNodeList and then getWorkNodeData repeatedly. Each XMLNavBarItem reads its
 * attributes from the current work node, so every item is built before the next getWorkNodeData
 * call moves on.
 */
package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// =================================================================
// Program: XMLNavBar.java
// Description: This class handles the input to the xml based program
//              nav bars.
// =================================================================
public class XMLNavBar extends XMLDocument implements Serializable
{
 private String msInputXMLFileName = null;                    //the name of the input xml file
 private List mmNavBarList  = null;                  //the list of nav bars found


  //======================================================
  // Method: XMLNavBar
  // Description: This is the constructor method
  //======================================================
  public XMLNavBar(AppGlobal aobjAppGlobal, String asInputXMLFileName) throws Exception
  {
      super(aobjAppGlobal, asInputXMLFileName);
      msInputXMLFileName  = asInputXMLFileName;
  }

  //======================================================
  // Method: getNavBarList
  // Description: This method retrieves the NavBars information
  //              from the XML input file
  //======================================================
  public List getNavBarList()
   {
    String              lsElementList;

    XMLNavBarItem  lobjXMLNavBarItem;
    String[]           lsData;
    int                liListOrder;

	// Later calls return the cached list without reading the document again; only closeNavBar
	// resets it to null.
	if (mmNavBarList != null)
		return(mmNavBarList);

	lsElementList = "//op:openpoint-elements/op:category[@navbar='Yes' or @navbar='Before Login Only']";
    mmNavBarList = new ArrayList();
    liListOrder    = 0;

    try
    {
        // The empty list is already cached at this point, so a later call returns that empty list
        // rather than null.
        if (!this.setWorkNodeList(lsElementList))
            return null;
        while(true)
        {
    	    lsData    = this.getWorkNodeData();
    	    // A null row ends the walk; lsData[1] is passed to each item as its name.
    	    if (lsData == null)
    	        return(mmNavBarList);

    	    lobjXMLNavBarItem = new XMLNavBarItem(this, lsData[1], "//op:openpoint-elements/op:category");
            mmNavBarList.add(liListOrder++,lobjXMLNavBarItem);
         }
    }
    catch (Exception lobjException)
    {
        // Any items added before the failure stay in the cached list, but this call returns null.
        AppLogger.logger.error("Error creating nav bars. Error: "+lobjException.getMessage());
        return null;
    }
  }

  //======================================================
  // Method: getDefaultCategory
  // Description: This method returns the category marked
  //              as the default category
  //======================================================
  public XMLNavBarItem getDefaultCategory() throws Exception
  {
   String               lsElementList;
   XMLNavBarItem          lobjXMLNavBarItem = null;
   String[]                    lsData;

   try
   {
       lsElementList = "//op:openpoint-elements/op:category[@default='Yes']";
       if (this.setWorkNodeList(lsElementList))
       {
		   // The loop runs through every match, so when several categories are marked default, the
		   // last one read is returned.
		   while(true)
		   {
		    lsData    = this.getWorkNodeData();
		    if (lsData == null)
		        break;

		    lobjXMLNavBarItem = new XMLNavBarItem(this, lsData[1], "//op:openpoint-elements/op:category");
		   }
	   }

       // With no default marked, the first category in document order is used instead.
       if (lobjXMLNavBarItem == null)  // Find first category when no default category defined
       {
           lsElementList = "//op:openpoint-elements/op:category";
           if (this.setWorkNodeList(lsElementList))
           {
    		    lsData    = this.getWorkNodeData();
    		    if (lsData != null)
    	            lobjXMLNavBarItem = new XMLNavBarItem(this, lsData[1], "//op:openpoint-elements/op:category");
	       }
       }
    // This exception is caught by the catch below, so callers get null and a log entry rather than
    // an exception.
    if (lobjXMLNavBarItem == null)
        throw new Exception("No default category defined.");
	return lobjXMLNavBarItem;
   }
   catch (Exception lobjException)
   {
    AppLogger.logger.error("Error locating default category. Error: "+lobjException.getMessage());
   }
   return null;
  }

    public void closeNavBar()
    {
        // Closing the base document and dropping the cached list makes the next getNavBarList call
        // rebuild the list from scratch.
        super.close();
        if (mmNavBarList != null)
            mmNavBarList.clear();
        mmNavBarList = null;
        msInputXMLFileName = null;
        mobjAppReqBlock = null;
    }
}
