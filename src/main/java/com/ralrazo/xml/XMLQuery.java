package com.ralrazo.xml;

import com.ralrazo.db.SQLColumnHeader;
import com.ralrazo.db.SQLParm;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.CommonRtns;

import java.io.Serializable;

//****************************************************************************************
// CLASS:           XMLQuery
// DESCRIPTION:     This class stores all query information found in the XML Queries xml
//                  flat file which allows the Data Model to make dynamic database calls
//                  based on user requests.
// CLASS VARIABLES: None
//****************************************************************************************

public class XMLQuery extends XMLDocument implements Serializable
{

// Instance Variables
   String msQueryName  = null;
   String msDBType     = null;
   String msDBVersion  = null;

//*****************************************************************************************
// Method:        XMLQuery
// Input Params:  aobjAppGlobal (Global Application Varaibles Passed and hold for global use)
//                asQueryName (Query Name to load from Queries file)
//
// Description:   Constructor, pass Query Name to load from Queries XML File.  After loaded
//                the access routines can be called to pull instrucitons out of the XML tree.
//*****************************************************************************************
   public XMLQuery(AppGlobal aobjAppGlobal, String asQueryName) throws Exception
   {
      // The file path is the configured query directory joined directly to the query name plus
      // ".xml", so the directory setting must end with its own separator. For example, a directory
      // of "q/" and a name of "Sales" gives "q/Sales.xml".
      super(aobjAppGlobal, aobjAppGlobal.getConfigData("QUERYXMLPATH") + asQueryName + ".xml");

      // These three values together pick one querySQL definition in the file. Every lookup below
      // filters on id, dbtype, dbversion and live='On', so a definition is found only when all
      // four match.
      msQueryName  = asQueryName;
      // The configuration is read through the inherited global object that the super constructor
      // stored, not through the parameter. This means it is read only after the parent class has
      // loaded the file.
      msDBType     = mobjAppGlobal.getConfigData("QUERYXMLDBTYPE");
      msDBVersion  = mobjAppGlobal.getConfigData("QUERYXMLDBVERSION");
   }
// End of XMLQuery Method

//**************************************************************************
// Method:        isLive
// Input Params:  None
//
// Description:   Returns if this query id/dbtype/dbversion is marked as
//                in use, or Live.
//**************************************************************************
   public boolean isLive()
   {
// DEFINITIONS
      String LS_CHECKFORLIVE;

// ASSIGNMENT
      LS_CHECKFORLIVE   = "//queryDef/querySQL[@id='" + msQueryName + "' and @dbtype='" + msDBType + "' and @dbversion='" + msDBVersion + "' and @live='On']/*";

// CHECK FOR LIVE STATUS
      try
      {
         // A definition counts as live only if it has at least one child element. A matching
         // querySQL element with no children reports false, the same as a missing one.
         return checkForNode(LS_CHECKFORLIVE);
      }
      catch (Exception lobjException)
      {
         // Any lookup failure is printed and then treated as "not live", so callers never see the
         // exception.
         System.out.println(lobjException.toString());
         return false;
      }
   }
// End of isLive Method

//**************************************************************************
// Method:        getAvailableParms
// Input Params:  None
//
// Description:   Returns available query parameters for this query id.
//**************************************************************************
   public String[] getAvailableParms()
   {
// DEFINITIONS
      String  LS_AVAILABLEPARMS;

// ASSIGNMENT
      LS_AVAILABLEPARMS =   "//queryDef/querySQL[@id='" + msQueryName + "' and @dbtype='" + msDBType + "' and @dbversion='" + msDBVersion + "' and @live='On']/parms/*";

// RETURN THE NODE CONTENTS
      try
      {
         // This returns the ids of the parameter children of the live definition. On any failure
         // it prints the error and returns null, so callers must check for null before using the
         // array.
         return getNodeIDs(LS_AVAILABLEPARMS, true);
      }
      catch (Exception lobjException)
      {
         // This method returns null rather than an empty array when the lookup fails.
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getAvailableParms Method

//**************************************************************************
// Method:        getAvailableColumnHeaders
// Input Params:  None
//
// Description:   Returns available column headers for this query id.
//**************************************************************************
   public String[] getAvailableColumnHeaders()
   {
// DEFINITIONS
      String  LS_AVAILABLECOLUMNHEADERS;

// ASSIGNMENT
      LS_AVAILABLECOLUMNHEADERS =   "//queryDef/querySQL[@id='" + msQueryName + "' and @dbtype='" + msDBType + "' and @dbversion='" + msDBVersion + "' and @live='On']/columnheaders/*";

// RETURN THE NODE CONTENTS
      try
      {
         // This has the same contract as getAvailableParms, but for the column header children.
         return getNodeIDs(LS_AVAILABLECOLUMNHEADERS, true);
      }
      catch (Exception lobjException)
      {
         // This method returns null rather than an empty array when the lookup fails.
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getAvailableColumnHeaders Method

//**************************************************************************
// Method:        getParmData
// Input Params:  asParmID - parm id to load data for
//
// Description:   Returns SQLParm type object with SQL Parm information
//                filled in.
//**************************************************************************
   public SQLParm getParmData(String asParmID)
   {
// DEFINITIONS
      String  LS_PARM;
      // Each entry returned by getWorkNodeData is read as a pair: index 0 is the child element
      // name and index 1 is its text.
      String   lsData[];
      SQLParm   lobjSQLParm;

// ASSIGNMENT
      LS_PARM =  "//queryDef/querySQL[@id='" + msQueryName + "'"
                   + " and @dbtype='" + msDBType + "'"
                   + " and @dbversion='" + msDBVersion + "'"
                   + " and @live='On']"
                   + "/parms/parm"
                   + "[@id='" + "p." + asParmID + "']"
                   + "/*";

      // The parm element is matched with a "p." prefix added to the id, but the object keeps the
      // bare id. For example, asParmID "cust" matches parm[@id='p.cust'].
      lobjSQLParm = new SQLParm(asParmID);

// GET NEW NODELIST
      try
      {
         // A false result means the work list could not be set for this path. In that case no
         // partly filled object is returned.
         if (! setWorkNodeList(LS_PARM))
         {
            return null;
         }

// LOAD DATA
         do
         {
            // The loop runs until the work list is used up, which is signalled by a null entry.
            lsData   = getWorkNodeData();

            if (lsData == null)
            {
               break;
            }

            // Element names are compared without regard to case. Unknown names are ignored. A
            // repeated name overwrites the earlier value, so the last one wins.
            if (lsData[0].equalsIgnoreCase("parm_type"))
            {
               lobjSQLParm.setParmType(lsData[1]);
            }

            if (lsData[0].equalsIgnoreCase("parm_datatype"))
            {
               lobjSQLParm.setParmDataType(lsData[1]);
            }

            if (lsData[0].equalsIgnoreCase("parm_position"))
            {
               // The position text is converted to an integer with CommonRtns.atoi.
               lobjSQLParm.setParmPosition(CommonRtns.atoi(lsData[1]));
            }

            if (lsData[0].equalsIgnoreCase("parm_default"))
            {
               lobjSQLParm.setParmDefault(lsData[1]);
            }
         }
         while (true);
      }
      catch (Exception lobjException)
      {
         // A failure at any point discards the whole object and returns null.
         System.out.println(lobjException.toString());
         return null;
      }

      // Fields with no matching child element keep whatever default SQLParm gives them.
      return lobjSQLParm;
   }
// End of getParmData Method

//**************************************************************************
// Method:        getHeaderData
// Input Params:  asHeaderID - header id to load data for
//
// Description:   Returns SQLColumnHeader type object with Column Header
//                information filled in.
//**************************************************************************
   public SQLColumnHeader getHeaderData(String asHeaderID)
   {
// DEFINITIONS
      String  LS_HEADER;
      // Each entry is read as a pair: index 0 is the element name and index 1 is its text.
      String   lsData[];
      SQLColumnHeader   lobjSQLColumnHeader;

// ASSIGNMENT
      LS_HEADER =  "//queryDef/querySQL[@id='" + msQueryName + "'"
                   + " and @dbtype='" + msDBType + "'"
                   + " and @dbversion='" + msDBVersion + "'"
                   + " and @live='On']"
                   + "/columnheaders/columnheader"
                   + "[@id='" + "ch." + asHeaderID + "']"
                   + "/*";

      // The columnheader element is matched with a "ch." prefix added to the id, but the object
      // keeps the bare id.
      lobjSQLColumnHeader = new SQLColumnHeader(asHeaderID);

// GET NEW NODELIST
      try
      {
         // The work list is replaced here, and it is replaced again inside getColumnAttributes.
         // This is why the attributes are read only after this loop has finished.
         if (! setWorkNodeList(LS_HEADER))
         {
            return null;
         }

// LOAD DATA
         do
         {
            lsData   = getWorkNodeData();

            if (lsData == null)
            {
               break;
            }

            // Names are compared without regard to case. A repeated name overwrites the earlier
            // value, so the last one wins.
            if (lsData[0].equalsIgnoreCase("column_type"))
            {
               lobjSQLColumnHeader.setColumnType(lsData[1]);
            }

            if (lsData[0].equalsIgnoreCase("column_text"))
            {
               lobjSQLColumnHeader.setColumnText(lsData[1]);
            }
         }
         while (true);

         // This call must come after the loop, because it points the shared work list at a
         // different path.
         lobjSQLColumnHeader  = getColumnAttributes(asHeaderID, lobjSQLColumnHeader);
      }
      catch (Exception lobjException)
      {
         // An exception from the header or attribute lookup discards the whole header and returns
         // null.
         System.out.println(lobjException.toString());
         return null;
      }

      return lobjSQLColumnHeader;
   }
// End of getHeaderData Method

//**************************************************************************
// Method:        getColumnAttributes
// Input Params:  asHeaderID -- header id to load data for
//
// Description:   Returns SQLColumnHeader type object with Column Header
//                information filled in.
//**************************************************************************
   private SQLColumnHeader getColumnAttributes(String asHeaderID, SQLColumnHeader aobjSQLColumnHeader)
   {
// DEFINITIONS
      String  LS_COLUMNATTRS;
      // Each entry is read as a pair: index 0 is the attribute element name and index 1 is its
      // text.
      String   lsData[];

// ASSIGNMENT
      LS_COLUMNATTRS =  "//queryDef/querySQL[@id='" + msQueryName + "'"
                        + " and @dbtype='" + msDBType + "'"
                        + " and @dbversion='" + msDBVersion + "'"
                        + " and @live='On']"
                        + "/columnheaders/columnheader"
                        + "[@id='" + "ch." + asHeaderID + "']"
                        + "/column_attributes/*[@status='On']";

// GET NEW NODELIST
      try
      {
         // Only attribute elements whose status attribute is 'On' are matched. Elements switched
         // off in the file never reach the setters.
         if (! setWorkNodeList(LS_COLUMNATTRS))
         {
            // If the work list cannot be set, this returns null. The caller, getHeaderData, then
            // returns null even though the header loop already succeeded.
            return null;
         }

// LOAD DATA
         do
         {
            lsData   = getWorkNodeData();

            // The loop also stops on a null name, not only when the list is used up.
            if (lsData == null || lsData[0] == null)
            {
               break;
            }

            // This is an else-if chain, so each entry sets at most one flag. Unknown names are
            // skipped. Every setter is given true together with the element's text.
            if (lsData[0].equalsIgnoreCase("ca_group"))
            {
               aobjSQLColumnHeader.setCAGroup(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_stack"))
            {
               aobjSQLColumnHeader.setCAStack(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_style"))
            {
               aobjSQLColumnHeader.setCAStyle(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_highlight"))
            {
               aobjSQLColumnHeader.setCAHighlight(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_left"))
            {
               aobjSQLColumnHeader.setCALeft(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_right"))
            {
               aobjSQLColumnHeader.setCARight(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_center"))
            {
               aobjSQLColumnHeader.setCACenter(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_norepeat"))
            {
               aobjSQLColumnHeader.setCANoRepeat(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_link"))
            {
               aobjSQLColumnHeader.setCALink(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_id"))
            {
               aobjSQLColumnHeader.setCAID(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_parm"))
            {
               aobjSQLColumnHeader.setCAParm(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_nototal"))
            {
               aobjSQLColumnHeader.setCANoTotal(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_sum"))
            {
               aobjSQLColumnHeader.setCASum(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_tree"))
            {
               aobjSQLColumnHeader.setCATree(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_hidden"))
            {
               aobjSQLColumnHeader.setCAHidden(true, lsData[1]);
            }

            else if (lsData[0].equalsIgnoreCase("ca_xml"))
            {
               aobjSQLColumnHeader.setCAXML(true, lsData[1]);
            }
         }
         while (true);
      }
      catch (Exception lobjException)
      {
         // Unlike the other lookups, a failure here is only printed. The header is still returned
         // with whatever attributes were set before the error.
         System.out.println(lobjException.toString());
      }

      return aobjSQLColumnHeader;
   }
// End of getColumnAttributes Method

//**************************************************************************
// Method:        getSQL
// Input Params:  None
//
// Description:   Returns SQL for this query id.
//**************************************************************************
   public String getSQL()
   {
// DEFINITIONS
      String  LS_SQL;

// ASSIGNMENT
      LS_SQL   =  "//queryDef/querySQL[@id='" + msQueryName + "' and @dbtype='" + msDBType + "' and @dbversion='" + msDBVersion + "' and @live='On']/SQL";

// RETURN THE NODE CONTENTS
      try
      {
         // This returns the text of the SQL child of the live definition, or null if the lookup
         // fails.
         return getXMLDataSingleNode(LS_SQL);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getSQL Method

//**************************************************************************
// Method:        replaceVars
// Input Params:  asSection - string to analyze and replace variables
//
// Description:   This method looks for special sequences of the pattern:
//
//                <%QUERYNAME%>
//
//                within the input section.  When found, those text
//                characters are found in the XML Queries file and the
//                results of that search is inserted into the section
//                replacing the sequence.  When the section completed
//                its replacement of all sequences, the section is returned
//                to the calling method.  Using this XML flat-file lookup
//                several canned sentences can be reused for reports.
//                Returns null if the section cannot be processed.
//**************************************************************************
   public String replaceVars(String asSection)
   {
// DEFINITIONS
      StringBuffer lobjReturn;
      // Each <% ... %> marker is treated as an XPath expression and looked up in this query file.
      String   lsVariable;
      int      liStart,
               liEnd;

      try
      {
// ASSIGNMENT
         liStart  = asSection.indexOf("<%");
         // Only the first "%>" is used, and it is found separately from the first "<%". The
         // markers must therefore appear in order and must not be nested.
         liEnd    = asSection.indexOf("%>");

// RETURN IF NO REPLACEMENT SEQUENCES FOUND
         if (liStart <= -1)
         {
            // Text with no "<%" is returned unchanged. This is also the point where the recursion
            // stops.
            return asSection;
         }

// NOT DONE YET, CONTINUE ON
         lobjReturn  = new StringBuffer();
         lobjReturn.append(asSection.substring(0, liStart));

         lsVariable  = asSection.substring(liStart + 2, liEnd);
         // A single space is placed before the value found. If the lookup returns null, the text
         // "null" is inserted.
         lobjReturn.append(" " + getXMLDataSingleNode(lsVariable));
         // Everything after the closing marker is kept, and the whole result is scanned again.
         lobjReturn.append(asSection.substring(liEnd + 2));

// RECURSE SO WE CAN DO MULTIPLE VARIABLE SEQUENCES
         return replaceVars(lobjReturn.toString());
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of replaceVars Method
}
// End of XMLQuery Class
