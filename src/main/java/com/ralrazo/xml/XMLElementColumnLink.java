package com.ralrazo.xml;

import java.io.Serializable;

/**
 * The XMLElementColumnLink class is used to provide access to the XML element data.
 * It uses the XMLDocument class to get values from the XML document.
 */
public class XMLElementColumnLink implements Serializable{

  private XMLDocument mobjXMLDocument;
  private String msColumnLinkPath = null;
  private String msColumnLinkParmValue = null;
  private String msLinkSource = null;
  private String msLinkName = null;
  private String msLinkType = null;
  private String msUrlParm = null;
  private String msShowLinkWhen = null;
  private String msLinkToElement = null;
  private String msLinkToStep = null;
  private String msConditionalLinkColumn = null;
  private String msLinkWhen = null;
  private String msLinkField = null;
  private String msLinkValue = null;  
  private boolean mbHasParameters = true;

  /**
   * Constructor.
   * <p>
   * @param aobjXMLDocument - Handle to XMLDocument.
   * @param asColumnLinkPath - XPath to the column link node calling this class.
   */
  public XMLElementColumnLink(XMLDocument aobjXMLDocument, String asColumnLinkPath, String asLinkToElement, 
    String asLinkToStep, String asConditionalLinkColumn, String asLinkWhen) throws Exception {
    mobjXMLDocument = aobjXMLDocument;
    msColumnLinkPath = asColumnLinkPath;
    msLinkToElement = asLinkToElement;
    msLinkToStep = asLinkToStep;
    msConditionalLinkColumn = asConditionalLinkColumn;
    msLinkWhen = asLinkWhen;
    msInit();
  }

  /**
   * Used when a conditional link has no parameters. No path or document is kept, the parameter
   * fields stay null, and hasParameters returns false.
   */
  public XMLElementColumnLink(String asLinkToElement, String asLinkToStep, String asConditionalLinkColumn, String asLinkWhen) throws Exception {
    msLinkToElement = asLinkToElement;
    msLinkToStep = asLinkToStep;
    msConditionalLinkColumn = asConditionalLinkColumn;
    msLinkWhen = asLinkWhen;
    mbHasParameters = false;
  }
  
   /**
   * Set up the column link values.
   * <pre>
   * Fields that have not been provided in the XML document will be set
   * to an empty string.
   * </pre>
   * <p>
   */
  private void msInit() throws Exception {

    msLinkType = mobjXMLDocument.getOptionalNodeAttribute(msColumnLinkPath, "type");
    msLinkName = mobjXMLDocument.getOptionalNodeAttribute(msColumnLinkPath, "name");
    msLinkField = mobjXMLDocument.getOptionalNodeAttribute(msColumnLinkPath, "field");
    msLinkValue = mobjXMLDocument.getOptionalNodeAttribute(msColumnLinkPath, "value");
    msUrlParm = mobjXMLDocument.getOptionalNodeAttribute(msColumnLinkPath, "url-parameter");
    msShowLinkWhen = mobjXMLDocument.getOptionalNodeAttribute(msColumnLinkPath, "show-link-when");

    if(msLinkType.equals("urlparameter")) {
      msLinkType = "url-parameter";
      // "name" takes priority, and the url-parameter attribute is used only when "name" is empty.
      msLinkSource = msLinkName.equals("") ? msUrlParm : msLinkName;
    } else if (msLinkType.equals("name/value")) {
      msLinkType = "value";
      msLinkSource = msLinkName;
    } else if (msLinkType.equals("cookie")) {
      msLinkType = "cookie";
      msLinkSource = msLinkName;
    } else {
      msLinkType = "field";
      // For field links, "field" is used only when "name" is empty.
      msLinkSource = msLinkName.equals("") ? msLinkField : msLinkName;
    }
  }

  /**
   * Return the link name value.
   * <p>
   * @return msLinkName - String containing the link name.
   */
   public String getLinkName(){
    return msLinkName;
  }

  /**
   * Return the link to element value.
   * <p>
   * @return msLinkToElement - String containing the link to element value.
   */
  public String getLinkToElement() {
    return msLinkToElement;
  }

  /**
   * Return the link to step value.
   * <p>
   * @return msLinkToStep - String containing the link to step value.
   */
  public String getLinkToStep() {
    return msLinkToStep;
  }

  /**
   * Return the column for which we link when the column has a value for this record.
   * <p>
   * @return msConditionalLinkColumn - String containing the link to column name value.
   */
  public String getConditionalLinkColumn() {
    return msConditionalLinkColumn;
  }

   /**
   * Return the value the column has before we link.
   * <p>
   * @return msLinkWhen - String containing the link-when text.
   */
  public String getLinkWhen() {
    return msLinkWhen;
  }

  /**
   * Return the link source value.
   * <p>
   * @return msLinkSource - String containing the link source value.
   */
  public String getLinkSource(){
    return msLinkSource;
  }

  /**
   * Return the link type value.
   * <p>
   * @return msLinkType - String containing the link type.
   */
  public String getLinkType(){
    return msLinkType;
  }

  /**
   * Return the link parm value.
   * <p>
   * @return msLinkValue - String containing the link parm value.
   */
  public String getLinkValue(){
    return msLinkValue;
  }

  /**
   * Return the show link when value.
   * <p>
   * @return msShowLinkWhen - String containing the show link when value.
   */
  public String getShowLinkWhen(){
    return msShowLinkWhen;
  }

  
  /**
   * Return the hasParameters flag.
   * <pre>
   * Purpose:  the has parm flag tells us if this is a link whose values are just link parms or not
   * </pre>
   * @return boolean.
   */
  public boolean hasParameters() {
    return mbHasParameters;
  }
  
} // end clas XMLElementColumnLink
