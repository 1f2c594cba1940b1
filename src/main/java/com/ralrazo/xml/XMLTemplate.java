package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;

import java.util.Hashtable;

//****************************************************************************************
// CLASS:           XMLTemplate
// DESCRIPTION:     This class is used to retrieve report topology data
//
// CLASS VARIABLES: None
//****************************************************************************************

public class XMLTemplate extends XMLDocument
{
// Instance Variables
   Hashtable mobjAttrLookingFor   = null;   // attributes to look for when retrieving report sections

//*****************************************************************************************
// Method:        XMLTemplate
// Input Params:  aobjAppGlobal (Global Application Varaibles Passed and hold for global use)
//                asInputXMLFile (XML file name of template file)
//                aobjReportOptions (Report options supplying the attributes to look for)
//
// Description:   Constructor, pass report options and file name
//                that contains XML for report definion.  This object allows
//                easy retrieval of report sections based on user request
//                criteria.
//*****************************************************************************************
   public XMLTemplate(AppGlobal aobjAppGlobal, String asInputXMLFile, ReportOptions aobjReportOptions) throws Exception
   {
      super(aobjAppGlobal, asInputXMLFile);

      // The lookup values are copied once here. They are passed to every header, footer and
      // section lookup below to choose between different versions of each section.
      mobjAttrLookingFor   = aobjReportOptions.getSectionLookupValues();
   }
// End of XMLTemplate Method



//**************************************************************************
// Method:        getIncludes
// Input Params:  None
//
// Description:   Returns includes nodes for this report template.
//**************************************************************************
   public String[] getIncludes()
   {
// DEFINITIONS
      String  LS_REPORTINCLUDES;

// ASSIGNMENT
      LS_REPORTINCLUDES   =   "/report/reportincludes/*";

// RETURN THE NODE CONTENTS
      try
      {
         // This path is absolute ("/report"), while the other lookups search from any depth
         // ("//report"). The includes must therefore sit directly under the root report element.
         return getNodeValues(LS_REPORTINCLUDES);
      }
      catch (Exception lobjException)
      {
         // On failure this returns null, not an empty array.
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getIncludes Method

//**************************************************************************
// Method:        getReportSections
// Input Params:  None
//
// Description:   Returns supported report sections for this type of report.
//**************************************************************************
   public String[] getReportSections()
   {
// DEFINITIONS
      String  LS_AVAILABLEREPORTSECTIONS;

// ASSIGNMENT
      LS_AVAILABLEREPORTSECTIONS =   "//report/availreportsections/*";

// RETURN THE NODE CONTENTS
      try
      {
         // This returns the text of each child of availreportsections.
         return getNodeValues(LS_AVAILABLEREPORTSECTIONS);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getReportSections Method

//**************************************************************************
// Method:        getReportPageDef
// Input Params:  None
//
// Description:   Returns report page definition section of template.
//**************************************************************************
   public String getReportPageDef()
   {
// DEFINITIONS
      String  LS_REPORTPAGEDEF;

// ASSIGNMENT
      LS_REPORTPAGEDEF  =   "//report/reportpagedef";

// RETURN THE NODE CONTENTS
      try
      {
         // This returns the whole page definition node as one string, or null if the lookup fails.
         return getXMLDataSingleNode(LS_REPORTPAGEDEF);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getReportPageDef Method

//**************************************************************************
// Method:        getReportHeader
// Input Params:  None
//
// Description:   Returns report header section for this type of report.
//**************************************************************************
   public String getReportHeader()
   {
// DEFINITIONS
      String  LS_REPORTHEADER;

// ASSIGNMENT
      LS_REPORTHEADER   =   "//report/reportheadertype[@id='rht.header']/*";

// RETURN THE NODE CONTENTS
      try
      {
         // The header is chosen by the fixed id 'rht.header' and narrowed by the report option
         // attributes.
         return getXMLDataWithAttributes(LS_REPORTHEADER, mobjAttrLookingFor);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getReportHeader Method

//**************************************************************************
// Method:        getReportFooter
// Input Params:  None
//
// Description:   Returns report footer section for this type of report.
//**************************************************************************
   public String getReportFooter()
   {
// DEFINITIONS
      String  LS_REPORTFOOTER;

// ASSIGNMENT
      LS_REPORTFOOTER   =   "//report/reportfootertype[@id='rft.footer']/*";

// RETURN THE NODE CONTENTS
      try
      {
         // The footer is chosen by the fixed id 'rft.footer' and narrowed by the report option
         // attributes.
         return getXMLDataWithAttributes(LS_REPORTFOOTER, mobjAttrLookingFor);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getReportFooter Method

//**************************************************************************
// Method:        getReportSection
// Input Params:  asSectionID -- section id to retrieve section for
//
// Description:   Retrieves report section based on section id asked for.
//**************************************************************************
   public String getReportSection(String asSectionID)
   {
// DEFINITIONS
      String  LS_REPORTSECTION;

// ASSIGNMENT
      LS_REPORTSECTION  =   "//report/reportsectiontype[@id='rst." + asSectionID + "']/*";

// RETURN THE NODE CONTENTS
      try
      {
         return getXMLDataWithAttributes(LS_REPORTSECTION, mobjAttrLookingFor);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
         return null;
      }
   }
// End of getReportSection Method

//**************************************************************************
// Method:        replaceVars
// Input Params:  asSection - string to analyze and replace variables
//
// Description:   This method looks for special sequences of the pattern:
//
//                <%QUERYNAME%>
//
//                within the input section.  When found, those text
//                characters are looked up in this template's XML and the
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
      // Each <% ... %> marker is treated as an XPath expression and looked up in this template,
      // not in the query file.
      String   lsVariable;
      int      liStart,
               liEnd;

      try
      {
// ASSIGNMENT
         liStart  = asSection.indexOf("<%");
         // Only the first "%>" is used, found separately from "<%". The markers must appear in
         // order and must not be nested.
         liEnd    = asSection.indexOf("%>");

// RETURN IF NO REPLACEMENT SEQUENCES FOUND
         if (liStart <= -1)
         {
            // Text with no "<%" is returned unchanged, which ends the recursion.
            return asSection;
         }

// NOT DONE YET, CONTINUE ON
         lobjReturn  = new StringBuffer();
         lobjReturn.append(asSection.substring(0, liStart));

         lsVariable  = asSection.substring(liStart + 2, liEnd);
         // A single space is placed before the value found. If the lookup returns null, the text
         // "null" is inserted.
         lobjReturn.append(" " + getXMLDataSingleNode(lsVariable));
         // The rest of the text after the marker is kept and scanned again by the recursive call.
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
// End of XMLTemplate Class
