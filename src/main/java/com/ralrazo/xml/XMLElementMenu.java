package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.AppReqBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The XMLElementMenu class is used to provide access to the XML element
 structure data.
 * It uses the XMLDocument class to get values from the XML document.
 */
public class XMLElementMenu extends XMLDocument implements Serializable {

   private String msInputXMLFileName = null;

   private AppGlobal mobjAppGlobal = null;
   protected AppReqBlock mobjAppReqBlock = null;

   private static final String msErrorString = "Unable to read OpenPoint XML configuration. Error: ";

   /**
    * Constructor.
    * <p>
    *
    * @param aobjAppGlobal - Handle to AppGlobal.
    * @param aobjAppReqBlock - Handle to AppReqBlock.
    * @param asInputXMLFileName - an XML file name.
    *
    */

   public XMLElementMenu(AppGlobal aobjAppGlobal, AppReqBlock aobjAppReqBlock, String asInputXMLFileName)
    throws Exception {
      super(aobjAppGlobal, aobjAppReqBlock, asInputXMLFileName);
      mobjAppGlobal = aobjAppGlobal;
      mobjAppReqBlock = aobjAppReqBlock;

      msInputXMLFileName = asInputXMLFileName;
   }

   /**
    * Get the element menu template.
    * <p>
    *
    * @param asCategory - Setting for Category.
    * @return String - String returned.
    *
    */

   public String getElementMenuTemplate(String asCategory) {

      String lsTemplateNode = "//op:openpoint-elements/op:category[@id=" + toXPathLiteral(asCategory) + "]";

      try {
         return getNodeAttribute(lsTemplateNode, "template");
      }
      catch(Exception lobjException) {
         AppLogger.logger.error(lobjException.toString());
      }
      return null;
   }

   /**
    * Get an array of category section IDs.
    * <p>
    *
    * @param asCategory - Setting for Category.
    * @return String[] - string array returned.
    *
    */

   public String[] getCategorySectionIDs(String asCategory) {

      String lsCategories =
       "//op:openpoint-elements/op:category[@id=" + toXPathLiteral(asCategory) + "]/op:category-section";

      try {
         return getNodeIDs(lsCategories, false);
      }
      catch(Exception lobjException) {
         AppLogger.logger.error(lobjException.toString());
      }
      return null;
   }

   /**
    * Get an array of category section names.
    * <p>
    *
    * @param asCategory - Setting for Category.
    * @return String[] - string array returned.
    *
    */

   public String[] getCategorySectionNames(String asCategory) {

      String lsCategories =
       "//op:openpoint-elements/op:category[@id=" + toXPathLiteral(asCategory) + "]/op:category-section";

      try {
         return getNodeValues(lsCategories);
      }
      catch(Exception lobjException) {
         AppLogger.logger.error(lobjException.toString());
      }
      return null;
   }


   /**
    * Get an list of XMLElement objects for a category section.
    * <pre>
    * Purpose. this returns a list of all the active, listed elements for a certain
    *  category and section. When the advsec add-in is installed the user's secmask
    *  is applied: a secmask of "NA" only sees elements whose sec-tag is "", "Anyone"
    *  or "anyone"; a secmask of "0" sees all elements; any other secmask sees those
    *  open elements plus the ones whose sec-tag has a '1' at the secmask position.
    *
    * </pre>
    * @param asCategory - Setting for Category.
    * @param asCategorySection - Setting for Category section.
    * @return List - list of XMLElement objects returned.
    *
    */
   public List getElementList(String asCategory, String asCategorySection) {

      String lsElementList = null;

      lsElementList = "//op:openpoint-elements/op:category[@id=" + toXPathLiteral(asCategory) + "]/op:category-section[@id=" + toXPathLiteral(asCategorySection) + "]/op:element[@active='Yes' and @listed='Yes']";

      if(mobjAppGlobal.isAddInInstalled("advsec")) {

         // Assumes the session already holds a mask under the servlet-name key; a missing
         // attribute would fail at the equals call that follows.
         String lsUserSecMask = (String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-SecMask");
         if(lsUserSecMask.equals("NA")){
         // A mask of "NA" limits the list to elements whose sec-tag is empty, "Anyone" or
         // "anyone".
         lsElementList = "//op:openpoint-elements/op:category[@id=" + toXPathLiteral(asCategory) + "]/op:category-section[@id=" + toXPathLiteral(asCategorySection) + "]/op:element[@active='Yes' and @listed='Yes' and (@sec-tag='' or @sec-tag='Anyone' or @sec-tag='anyone')]";
         } 
         else if(!lsUserSecMask.equals("0")) {
         // The mask is placed unquoted into the XPath as a character position, so it is expected
         // to be a number. For example, a mask of 3 matches a sec-tag of "0010".
         lsElementList = "//op:openpoint-elements/op:category[@id=" + toXPathLiteral(asCategory) + "]/op:category-section[@id=" + toXPathLiteral(asCategorySection) + "]/op:element[@active='Yes' and @listed='Yes' and (substring(@sec-tag,"+lsUserSecMask+",1)='1' or (@sec-tag='' or @sec-tag='Anyone' or @sec-tag='anyone'))]";
         }         
      }

      List lmElementList = new ArrayList();
      int liListOrder = 0;

      try {

         // A false result from setWorkNodeList means no work list was set up, and the method then
         // returns null rather than an empty list.
         if(!setWorkNodeList(lsElementList)) {
            return null;
         }
         while(true) {
            String[] lsData = getWorkNodeData();
            if(lsData == null) {
               break;
            }
            // Each XMLElement is built from this document and the same query path. It depends on
            // the work node that getWorkNodeData has just advanced to, so the order of these calls
            // matters.
            XMLElement lobjXMLElement = new XMLElement(this, lsElementList);
            lmElementList.add(liListOrder++, lobjXMLElement);
         }
      }
      catch(Exception lobjException) {
         AppLogger.logger.error(lobjException.toString());
         // Any failure throws away the elements collected so far and returns null.
         return null;
      }

      return lmElementList;
   }

   /**
    * Get a list of XMLElement objects for the keyword search.
    * <p>
    *
    * @return List - list of XMLElement objects returned.
    *
    */
   public List getKZElementList() {

      String lsElementList = null;

      // All active, listed elements across every category and section
      lsElementList = "//op:openpoint-elements/op:category/op:category-section/op:element[@active='Yes' and @listed='Yes']";

      List lmElementList = new ArrayList();
      int liListOrder = 0;

      try {

         if(!setWorkNodeList(lsElementList)) {
            return null;
         }
         while(true) {
            String[] lsData = getWorkNodeData();
            if(lsData == null) {
               break;
            }
            XMLElement lobjXMLElement = new XMLElement(this, lsElementList);
            lmElementList.add(liListOrder++, lobjXMLElement);
         }
      }
      catch(Exception lobjException) {
         AppLogger.logger.error(lobjException.toString());
         return null;
      }
      return lmElementList;
   }

   /**
    * Get a configuration parameter.
    * <pre>
    * Reads the value of a node directly under openpoint-elements.
    * </pre>
    * @param asConfigParm - String containing the configuration parameter.
    * @return string - String containing the parameter value.
    */

   public String getConfigurationParameter(String asConfigParm){
    String lsConfigParm = "//op:openpoint-elements/" + asConfigParm;

    try {
     return getXMLDataSingleNode(lsConfigParm);   // inherited from XMLDocument
    }
    catch(Exception lobjException) {
     AppLogger.logger.error(msErrorString + lobjException.toString());
    }
     return null;
   }

   /**
    * Quote a value as an XPath string literal.
    */
   private static String toXPathLiteral(String asValue) {
      // String.valueOf turns a null category into the text "null" instead of throwing.
      String lsValue = String.valueOf(asValue);
      if(lsValue.indexOf('\'') < 0) {
         return "'" + lsValue + "'";
      }
      if(lsValue.indexOf('"') < 0) {
         return "\"" + lsValue + "\"";
      }
      // XPath literals cannot escape quotes, so a value containing both kinds of quote is split
      // into pieces. For example, a'b"c becomes concat('a', "'", 'b"c').
      return "concat('" + lsValue.replace("'", "', \"'\", '") + "')";
   }

} // end class XMLElementMenu
