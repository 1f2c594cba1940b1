package com.ralrazo.xml;

import com.ralrazo.openpoint.CommonRtns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// =================================================================
// Program: XMLElementSwitches.java
// Description: This class handles the input to the xml based program
//              switches.
// =================================================================
public class XMLElementSwitches implements Serializable
{
 private XMLDocument mobjXMLDocument;                  //xml data input object
 private String msSwitchPath   = null;                    //path to the switches node
 private String msColumnName       = null;                 //the name of the column associated
 private String msSwitchValue       = null;
 private String msLinkToElement    = null;
 private String msLinkToStep = null;
 private List mlElementSwitches = new ArrayList();   //the list of switch items

  public XMLElementSwitches(XMLDocument aobjXMLDocument, String asSwitchPath) throws Exception
  {
      mobjXMLDocument   = aobjXMLDocument;
      msSwitchPath      = asSwitchPath;
      msInit();
  }

  private void msInit() throws Exception
  {
     setElementSwitches();
	 return;
  }

  protected void setElementSwitches()
  {
	  // XPath positions are 1-based, so the loop below builds "[1]", "[2]" and so on from a
	  // 0-based index.
	  String lsElementSwitchesPath = msSwitchPath + "/op:switch";
       XMLElementSwitch lobjXMLElementSwitch;
       int               liListOrder;
       String[]  lsSwitchs;

       liListOrder    = 0;

       try
       {
      // Only the count of values is used here; each switch is then re-read by its position in
      // document order.
      lsSwitchs = mobjXMLDocument.getNodeValues(lsElementSwitchesPath);
       for (int liSub = 0; liSub < lsSwitchs.length; liSub ++)
          {
           lobjXMLElementSwitch = new XMLElementSwitch(mobjXMLDocument, lsElementSwitchesPath + "[" + CommonRtns.itoa(liSub + 1) + "]");
           mlElementSwitches.add(liListOrder++,lobjXMLElementSwitch);
        }
    }
    catch (Exception lobjException)
    {
     // Any failure is printed and swallowed, so the list keeps whatever switches were added before
     // the error and may be empty.
     System.out.println(lobjException.toString());
    }
  }

  //======================================================
  // Method: getElementSwitches
  // Description: This method returns the element
  //              switches list
  //======================================================
  public List getElementSwitches()
  {
   // Returns the live list, so callers that change it change this object's state.
   return mlElementSwitches;
  }
}
