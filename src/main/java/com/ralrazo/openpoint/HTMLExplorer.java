/*
 * Serves the pages of a hierarchy explorer: static structure and browse pages, an item maintenance
 * menu, the refresh page after a menu action, and two hierarchy jobs that run stored procedures.
 * Each public method opens one template from the request's template path, takes one named section,
 * fills its [PLACEHOLDER] markers through replaceHTMLParm and prints the result to the response
 * writer. Request parameters NM and ID name the selected item, CNM and CID the item held by a cut,
 * and Fcn the chosen action. Every method logs a failure and rethrows it as a new Exception that
 * carries only the original message.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;

import java.io.File;
import java.io.FileWriter;

public class HTMLExplorer extends HTMLPage {
  private static final String MS_CLASSNAME = "HTMLExplorer";

  /**
   * The content type is set once here, so each display method below writes HTML to the writer it
   * inherits from HTMLPage.
   */
  public HTMLExplorer(AppReqBlock aobjAppReqBlock) throws Exception {
    super(aobjAppReqBlock);
    aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
  }
  
  public void gsDisplayStructure() throws Exception {
    String sHTMLText=null;
    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "structures.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);

      sHTMLText = mobjHTMLTemplate.getHTMLSection("structures.page");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayStructure", 1L, 3, "Unable to display structure.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }
  
  public void gsDisplayExplorerMaint() throws Exception {
    String sHTMLText=null;

    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "explore_menu1.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);
      sHTMLText = mobjHTMLTemplate.getHTMLSection("explore_menu1.page");
        
      // Each pass fills [ITEMNAMESEL] and [ITEMIDSEL] with the encoded NM and ID parameters, and
      // the loop repeats while [ITEMNAMESEL] is still found past the first character. Because
      // encodeHTML turns '[' into &#91;, a substituted value can never bring the marker back.
      while (sHTMLText.indexOf("[ITEMNAMESEL]") > 0) {
        sHTMLText = replaceHTMLParm(sHTMLText, "[ITEMNAMESEL]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("NM")));
        sHTMLText = replaceHTMLParm(sHTMLText, "[ITEMIDSEL]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("ID")));
      }

      // No action has been chosen on this page yet, so the function area gets a non-breaking space
      // instead of text.
      sHTMLText = replaceHTMLParm(sHTMLText, "[FUNCTIONTEXT]", "&nbsp;");

      // A CNM parameter means an item is being carried from an earlier cut, so its name and ID go
      // back into the page. Without one, the name is blank and the ID is "-1".
      if ((String)mobjAppReqBlock.getHTTPParameters().get("CNM") != null) {
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMNAME]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("CNM")));
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMID]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("CID")));
      }
      else {
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMNAME]", "");
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMID]", "-1");
      }
      
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayExplorerMaint", 1L, 3, "Unable to display structure.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  /**
   * Builds the refresh page for the action code in Fcn: C, I, P, D or R each pick a display text.
   * A missing Fcn leaves lsFunction null, so the first equals call throws and the error is logged
   * and rethrown.
   */
  public void gsProcessExplorerMenuAction() throws Exception {
    String sHTMLText=null;
    String lsFunction = (String)mobjAppReqBlock.getHTTPParameters().get("Fcn");
    String lsDispFunction=null;

    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "exprefresh.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);
      sHTMLText = mobjHTMLTemplate.getHTMLSection("exprefresh.page");

      // Only a cut records the selected item as the cut item. Every other code clears the cut
      // fields to blank and "-1", in the same way as gsDisplayExplorerMaint with no CNM.
      if (lsFunction.equals("C")) {
        lsDispFunction = "Cut: " + (String)mobjAppReqBlock.getHTTPParameters().get("NM") + "; ID: " + (String)mobjAppReqBlock.getHTTPParameters().get("ID");
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMNAME]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("NM")));
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMID]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("ID")));
      }
      else {
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMNAME]", "");
        sHTMLText = replaceHTMLParm(sHTMLText, "[CUTITEMID]", "-1");
      }

      if (lsFunction.equals("I"))
        lsDispFunction = "Insert blank row after: " + (String)mobjAppReqBlock.getHTTPParameters().get("NM") + "; ID: " + (String)mobjAppReqBlock.getHTTPParameters().get("ID");
      
      // For example, Fcn=P, CNM=Intro, CID=7, NM=Home and ID=3 give "Paste: Intro; ID: 7 after:
      // Home; ID: 3".
      if (lsFunction.equals("P"))
        lsDispFunction = "Paste: " + (String)mobjAppReqBlock.getHTTPParameters().get("CNM") + "; ID: " + (String)mobjAppReqBlock.getHTTPParameters().get("CID") + " after: " + (String)mobjAppReqBlock.getHTTPParameters().get("NM") + "; ID: " + (String)mobjAppReqBlock.getHTTPParameters().get("ID");
      
      if (lsFunction.equals("D"))
        lsDispFunction = "Delete: " + (String)mobjAppReqBlock.getHTTPParameters().get("NM") + "; ID: " + (String)mobjAppReqBlock.getHTTPParameters().get("ID");
      
      if (lsFunction.equals("R"))
        lsDispFunction = "Rename: " + (String)mobjAppReqBlock.getHTTPParameters().get("NM") + "; ID: " + (String)mobjAppReqBlock.getHTTPParameters().get("ID");
      
      while (sHTMLText.indexOf("[ITEMNAMESEL]") > 0) {
        sHTMLText = replaceHTMLParm(sHTMLText, "[ITEMNAMESEL]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("NM")));
        sHTMLText = replaceHTMLParm(sHTMLText, "[ITEMIDSEL]", encodeHTML((String)mobjAppReqBlock.getHTTPParameters().get("ID")));
      }

      sHTMLText = replaceHTMLParm(sHTMLText, "[FCN]", encodeHTML(lsFunction));
      // For a code other than C, I, P, D or R, lsDispFunction is still null here, and encodeHTML
      // passes that null on unchanged.
      sHTMLText = replaceHTMLParm(sHTMLText, "[FUNCTIONTEXT]", encodeHTML(lsDispFunction));
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayExplorerMaint", 1L, 3, "Unable to display structure.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  public void gsDisplayBrowseFrame() throws Exception {
    String sHTMLText=null;
    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "initial.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);

      sHTMLText = mobjHTMLTemplate.getHTMLSection("initial.initial explorer");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayBrowseFrame", 1L, 3, "Unable to display browse frame.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  /**
   * Writes the hierarchy as a JavaScript file named exparray_<hierarchy>.js in the template
   * directory, then prints a completion message. The rows come from the procedure
   * fosp_Browse_<hierarchy>.
   */
  public void gsGetScript(String inHierarchy) throws Exception {
    String sHTMLText=null;
    FileWriter         outFile        = null;
    DBObject lobjScriptDBObj = null;
    SQLResultSet       rs             = null;
    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "message.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);

      lobjScriptDBObj =  mobjAppReqBlock.gobjGetDBObject();
      // The hierarchy name is checked inside mobjGetScriptData before the output file path below
      // is built from it. An invalid name therefore throws before any file is created.
      rs = mobjGetScriptData(lobjScriptDBObj, inHierarchy);
      File outputFile = new File(mobjAppReqBlock.getTemplatePath() + "exparray_" + inHierarchy + ".js");
      outFile = new FileWriter(outputFile);
      // "First Item" marks that no row has been written yet, so the first row always opens the
      // first array.
      String thisLevel = new String("First Item");
      while(rs.next()){
        SQLRecord r = rs.getSQLRecord();
        // A new array is opened each time ParentID differs from the previous row's. Rows with the
        // same ParentID must arrive one after another to share one array, because a ParentID that
        // comes back after another one opens a second array with the same name.
        if (!r.get("ParentID").equals(thisLevel)) {
          // The first group is always written as expFolder. Each later group closes the previous
          // array and is named expFolder_<ParentID>.
          if (!thisLevel.equals("First Item")) {
            outFile.write(")\n");
            outFile.write("expFolder_" + (String)r.get("ParentID") +"=new Array(");
          } else {
            outFile.write("expFolder=new Array(");
          }
          thisLevel = (String)r.get("ParentID");
        } else {
          if (!thisLevel.equals("First Item")) outFile.write(",");
        }
        // Each row is written as name, ID, parent and child count, and only NodeName goes through
        // encodeJS. For example, rows (A,1,0,2), (B,2,0,0) and (C,3,1,0) produce expFolder=new
        // Array("A","1","0",2 ,"B","2","0",0 ) then expFolder_1=new Array("C","3","1",0 ).
        outFile.write("\"" + encodeJS((String)r.get("NodeName")) + "\",\"" + (String)r.get("NodeID") + "\",\"" + (String)r.get("ParentID") + "\"," + r.get("Children").toString() + "\n");
      }
      // This closes the last open array. With no rows at all, the file holds only this
      // parenthesis.
      outFile.write(")");

      sHTMLText = mobjHTMLTemplate.getHTMLSection("message.message");
      sHTMLText = replaceHTMLParm(sHTMLText, "[HEADING]", "Browse Update Complete");
      sHTMLText = replaceHTMLParm(sHTMLText, "[MESSAGE]", inHierarchy+" browser hierarchy has been updated.");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsGetScript", 1L, 3, "Unable to get script.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
    finally {
      // The writer, the result set and the database object are each closed only if they were
      // assigned, so a failure in openTemplate or in the query closes only what already exists.
      if (outFile != null) {
        outFile.close();
      }
      if (rs != null) {
        rs.close();
      }

      if (lobjScriptDBObj != null) {
        lobjScriptDBObj.close();
      }

      lobjScriptDBObj    = null;
    }
  }

  /**
   * Names containing only word characters pass the check. For example, "Sales" runs {call
   * fosp_Browse_Sales}, while "Sales-2" is rejected before any call.
   */
  private SQLResultSet mobjGetScriptData(DBObject aobjDBObject, String inHierarchy) throws Exception {
    try {
      // The hierarchy name becomes part of the procedure name and the output file name
      if (inHierarchy != null && !inHierarchy.matches("\\w*"))
        throw new Exception("Invalid hierarchy name.");
      // No parameters are passed, because the hierarchy is already part of the procedure name.
      return aobjDBObject.executeSelectSP("{call fosp_Browse_" + inHierarchy + "}", null, 0);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mobjGetScriptData", 1L, 3, "Unable to get script data.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  public void gsRebuildHierarchyRelationship(String inHierarchy) throws Exception {
    String sHTMLText=null;
    DBObject lobjHierarchyDBObj = null;
    SQLResultSet       rs             = null;
    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "message.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);

      lobjHierarchyDBObj =  mobjAppReqBlock.gobjGetDBObject();
      // The returned result set is not read. It is held only so the finally block can close it.
      rs = mobjRebuildHierarchyRelationship(lobjHierarchyDBObj, inHierarchy);

      sHTMLText = mobjHTMLTemplate.getHTMLSection("message.message");
      sHTMLText = replaceHTMLParm(sHTMLText, "[HEADING]", "Rebuild Hierarchy Relationship");
      sHTMLText = replaceHTMLParm(sHTMLText, "[MESSAGE]", "Hierarchy relationships for '"+encodeHTML(inHierarchy)+"' have been rebuilt.");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsGetScript", 1L, 3, "Unable to rebuild hierarchy relationship.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
    finally {
      if (rs != null) {
        rs.close();
      }

      if (lobjHierarchyDBObj != null) {
        lobjHierarchyDBObj.close();
      }

      lobjHierarchyDBObj    = null;
    }
  }

  private SQLResultSet mobjRebuildHierarchyRelationship(DBObject aobjDBObject, String inHierarchy) throws Exception {
    try {
      String[] parms = new String[1];
      parms[0] = inHierarchy;
      // Here the hierarchy goes in as a bound parameter for the single ? marker instead of being
      // part of the procedure name.
      return aobjDBObject.executeSelectSP("{call op_RebuildHierarchyRelationship(?)}", parms, 1);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mobjGetScriptData", 1L, 3, "Unable to get hierarchy relationship data.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  /**
   * Escapes a value for a double-quoted JavaScript string. Null input is passed through unchanged.
   */
  private static String encodeJS(String asText) {
    if (asText == null) return null;
    StringBuffer lobjBuffer = new StringBuffer(asText.length());
    for (int i = 0; i < asText.length(); i++) {
      char c = asText.charAt(i);
      // The text is escaped one character at a time, so the order of the cases does not matter.
      // For example, a"b\c becomes a\"b\\c.
      switch (c) {
        case '\\': lobjBuffer.append("\\\\"); break;
        case '"': lobjBuffer.append("\\\""); break;
        case '\n': lobjBuffer.append("\\n"); break;
        case '\r': lobjBuffer.append("\\r"); break;
        default: lobjBuffer.append(c);
      }
    }
    return lobjBuffer.toString();
  }

  /**
   * Escapes the five HTML-significant characters, and '[' so that a value cannot form a template
   * placeholder. For example, a<b & 'c' becomes a&lt;b &amp;
   * &#39;c&#39;. Null input is passed through unchanged.
   */
  private static String encodeHTML(String asText) {
    if (asText == null) return null;
    StringBuffer lobjBuffer = new StringBuffer(asText.length());
    for (int i = 0; i < asText.length(); i++) {
      char c = asText.charAt(i);
      switch (c) {
        case '&': lobjBuffer.append("&amp;"); break;
        case '<': lobjBuffer.append("&lt;"); break;
        case '>': lobjBuffer.append("&gt;"); break;
        case '"': lobjBuffer.append("&quot;"); break;
        case '\'': lobjBuffer.append("&#39;"); break;
        case '[': lobjBuffer.append("&#91;"); break;
        default: lobjBuffer.append(c);
      }
    }
    return lobjBuffer.toString();
  }
}
