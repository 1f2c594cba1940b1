package com.ralrazo.xml;

import java.io.Serializable;

/**
 * The XMLElementColumnFilter class is used to provide access to the XML element data.
 * It uses the XMLDocument class to get values from the XML document.
 */
public class XMLElementColumnFilter implements Serializable{

  private XMLDocument mobjXMLDocument;
  private String msColumnFilterPath = null;
  private String msColumnFilterComparison = null;
  private String msColumnFilterValue = null;
  private String msColumnFilterAndOr = null;

  /**
   * Constructor.
   * <p>
   * @param aobjXMLDocument - Handle to XMLDocument.
   * @param asColumnFilterPath - XPath to the column filter node calling this class.
   *
   */
  public XMLElementColumnFilter(XMLDocument aobjXMLDocument, String asColumnFilterPath) throws Exception {
    mobjXMLDocument = aobjXMLDocument;
    msColumnFilterPath = asColumnFilterPath;
    // The attributes are read immediately, so a reader failure surfaces as an exception from this
    // constructor.
    msInit();
  }

   /**
   * Set up the column filter values.
   * <pre>
   * Fields that have not been provided in the XML document will be set
   * to an empty string.
   * </pre>
   * <p>
   */
  private void msInit() throws Exception {

    msColumnFilterComparison = mobjXMLDocument.getOptionalNodeAttribute(msColumnFilterPath, "comparison");
    msColumnFilterValue = mobjXMLDocument.getOptionalNodeAttribute(msColumnFilterPath, "value");
    msColumnFilterAndOr = mobjXMLDocument.getOptionalNodeAttribute(msColumnFilterPath, "and-or");
  }

  /**
   * Return the column comparison value.
   * <p>
   * @return msColumnFilterComparison - String containing the column comparison value.
   */
  public String getColumnFilterComparison(){
    return msColumnFilterComparison;
  }

  /**
   * Return the column value.
   * <p>
   * @return msColumnFilterValue - String containing the column value.
   */
  public String getColumnFilterValue(){
    return msColumnFilterValue;
  }

  /**
   * Return the column and-or value.
   * <p>
   * @return msColumnFilterAndOr - String containing the andOr value.
   */
  public String getColumnFilterAndOr(){
    return msColumnFilterAndOr;
  }

} // end clas XMLElementColumnFilter
