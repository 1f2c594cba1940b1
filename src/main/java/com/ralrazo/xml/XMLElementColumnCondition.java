package com.ralrazo.xml;

import java.io.Serializable;

/**
 * The XMLElementColumnCondition class is used to provide access to the XML element data.
 * It uses the XMLDocument class to get values from the XML document.
 */
public class XMLElementColumnCondition implements Serializable{

  private XMLDocument mobjXMLDocument;
  private String msColumnConditionPath = null;
  private String msColumnConditionComparison = null;
  private String msColumnConditionValue = null;
  private String msColumnConditionStyle = null;

  /**
   * Constructor.
   * <p>
   * @param aobjXMLDocument - Handle to XMLDocument.
   * @param asColumnConditionPath - XPath to the column condition node calling this class.
   *
   */
  public XMLElementColumnCondition(XMLDocument aobjXMLDocument, String asColumnConditionPath) throws Exception {
    mobjXMLDocument = aobjXMLDocument;
    msColumnConditionPath = asColumnConditionPath;
    // The attributes are read immediately, so the path must already point at an existing condition
    // node.
    msInit();
  }

  /**
   * Set up the column condition values.
   * <pre>
   * Fields that have not been provided in the XML document will be set
   * to an empty string.
   * </pre>
   * <p>
   */
  private void msInit() throws Exception {

    msColumnConditionComparison = mobjXMLDocument.getOptionalNodeAttribute(msColumnConditionPath, "comparison");
    msColumnConditionValue = mobjXMLDocument.getOptionalNodeAttribute(msColumnConditionPath, "value");
    msColumnConditionStyle = mobjXMLDocument.getOptionalNodeAttribute(msColumnConditionPath, "style");
  }

  /**
   * Return the column comparison value.
   * <p>
   * @return msColumnConditionComparison - String containing the column comparison value.
   */
   public String getColumnConditionComparison(){
    return msColumnConditionComparison;
  }

  /**
   * Return the column value.
   * <p>
   * @return msColumnConditionValue - String containing the column value.
   */
  public String getColumnConditionValue(){
    return msColumnConditionValue;
  }

  /**
   * Return the column style.
   * <p>
   * @return msColumnConditionStyle - String containing the column style.
   */
  public String getColumnConditionStyle(){
    return msColumnConditionStyle;
  }

  
} // end clas XMLElementColumnCondition
