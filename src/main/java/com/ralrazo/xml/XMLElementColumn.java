package com.ralrazo.xml;

import com.ralrazo.openpoint.CommonRtns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The XMLElementColumn class is used to provide access to the XML element data.
 * It uses the XMLDocument class to get values from the XML document.
 */
public class XMLElementColumn implements Serializable{

  private XMLDocument mobjXMLDocument;
  private String msColumnPath = null;
  private String msColumnName = null;
  private String msColumnTotalLabel = null;
  private String msColumnLabel = null;
  private String msColumnHidden = null;
  private String msLinkToElement = null;
  private List mlElementColumnLinks = new ArrayList();
  private List mlElementColumnConditions = new ArrayList();
  private List mlElementColumnFilters = new ArrayList();
  private String msLinkToStep = null;
  private String msColumnHighlight = null;
  private String msColumnRepeat = null;
  private String msColumnStack = null;
  private String msColumnGroup = null;
  private String msColumnTotal = null;
  private String msColumnAlign = null;
  private String msColumnTree = null;
  private String msColumnStyle = null;
  private String msColumnFormat = null;
  private boolean mbSortable = false;
  private String msSortOnColumn = null;
  private int miColumnOrdinal = 0;
  private boolean mbShowGroupHeader = true;
  private String msNoLinkColumn = null;
  private String msNoLinkWhen = null;
  private boolean hasLinks = false;

  private String msColumnInputType = null;
  private String msColumnInputMaxChars = null;
  private String msColumnInputWidth = null;
  private String msColumnInputRows = null;
  private boolean isInputAllowed = false;
  private boolean isImage = false;
  private boolean isEmailOrHyperlink = false;

  /**
   * Constructor.
   * <p>
   * @param aobjXMLDocument - Handle to XMLDocument.
   * @param asColumnPath - XPath to the column node calling this class.
   *
   */
  public XMLElementColumn(XMLDocument aobjXMLDocument, String asColumnPath) throws Exception {
    mobjXMLDocument = aobjXMLDocument;
    msColumnPath = asColumnPath;
    // Every attribute and the link, condition and filter lists are read here, so a column is fully
    // built once the constructor returns; a failure reading "id" or "format" ends construction
    // with that exception.
    msInit();
  }

  /**
   * Set up the element column values.
   * <pre>
   * Fields that have not been provided in the XML document will be set
   * to an empty string.
   * </pre>
   * <p>
   */
  private void msInit() throws Exception {

    // "id" and "format" use getNodeAttribute, unlike the other attributes, which go through
    // getOptionalNodeAttribute.
    msColumnName = mobjXMLDocument.getNodeAttribute(msColumnPath, "id");
    msLinkToElement = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "link-to-element");
    msLinkToStep = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "link-to-step");
    msNoLinkColumn = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "conditional-link-column");
    msNoLinkWhen = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "no-link-when");
    msColumnLabel = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "label");
    msColumnInputType = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "input-type");
    msColumnInputMaxChars = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "input-max-chars");
    msColumnInputWidth = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "input-width");
    msColumnInputRows = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "input-rows");
    msColumnTotalLabel = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "total-label");
    // Only a case-insensitive "Yes" turns sorting on; any other value, including an absent
    // attribute, leaves the column unsortable.
    mbSortable = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "sortable").equalsIgnoreCase("Yes") ? true : false;
    msSortOnColumn = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "sort-on-column");
    msColumnHidden = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "hidden");
    msColumnHighlight = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "highlight");
    msColumnRepeat = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "repeat");
    msColumnStack = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "stack");
    msColumnGroup = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "group");
    msColumnTotal = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "total");
    msColumnAlign = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "align");
    msColumnTree = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "tree");
    msColumnStyle = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "style");
    msColumnFormat = mobjXMLDocument.getNodeAttribute(msColumnPath, "format");
    // The header is shown unless the attribute is a case-insensitive "No", so an absent attribute
    // means shown.
    mbShowGroupHeader = mobjXMLDocument.getOptionalNodeAttribute(msColumnPath, "show-group-header").equalsIgnoreCase("No") ? false : true;

    //If this is for a form, input-type validations of email and http need to link to a mailto or link
    isInputAllowed = "text image custom hyperlink email".indexOf(msColumnInputType) > -1 || msColumnInputType.equals("") ? false : true;
    // indexOf on a space-separated list of words matches substrings as well as whole words, so an
    // empty input type is in every list. For example, "image".indexOf("") is 0, which is why
    // isImage is also true when input-type is absent.
    isImage = "image".indexOf(msColumnInputType) > -1 || msColumnInputType.equals("") ? true : false;
    // Only an email or hyperlink input type counts; a column without one is not a link.
    isEmailOrHyperlink = "email hyperlink".indexOf(msColumnInputType) > -1 && !msColumnInputType.equals("") ? true : false;

    // Create a list of the links
    setElementColumnLinks();
    // Conditions and filters are read after the links; each call catches and prints its own
    // exceptions, so a failure in one list does not stop the others.
    setElementColumnConditions();
    setElementColumnFilters();
  }

  /**
   * Return the column name (id) value.
   * <p>
   * @return value - String containing the column name.
   */
   public String getColumnName(){
    return msColumnName;
  }

  /**
   * Set the ordinal number of the column.
   *
   * @param aiColumnOrdinal
   */
  public void setColumnOrdinal(int aiColumnOrdinal) {
      miColumnOrdinal = aiColumnOrdinal;
  }

   /**
   * Return the column ordinal value.
   *
   * @return miColumnOrdinal
   */
   public int getColumnOrdinal(){
    return miColumnOrdinal;
  }

   /**
   * Return the column label value.
   *
   * @return label - String containing the column label.
   */
  public String getColumnLabel(){
    return msColumnLabel;
  }

  /**
   * Return the column total label value.
   * <p>
   * @return label - String containing the column total label.
   */
  public String getColumnTotalLabel(){
    return msColumnTotalLabel;
  }

  /**
   * Return the column input-type attribute.
   *
   * @return msColumnInputType - String containing the column input type.
   */
  public String getColumnInputType() {
    return msColumnInputType;
  }

  /**
   * Return the column input-max-chars attribute.
   * <p>
   * @return msColumnInputMaxChars - String containing the column input maximum number of characters.
   */
  public String getColumnInputMaxChars() {
    return msColumnInputMaxChars;
  }

  /**
   * Return the column input-width attribute.
   *
   * @return msColumnInputWidth - String containing the column input field width.
   */
  public String getColumnInputWidth() {
    return msColumnInputWidth;
  }

  /**
   * Return the column input-rows attribute.
   *
   * @return msColumnInputRows - String containing the column input rows value.
   */
  public String getColumnInputRows() {
    return msColumnInputRows;
  }

  /**
   * Return the isInputAllowed flag to know whether this column should be built as an input type.
   *
   * @return isInputAllowed - boolean containing the value true/false.
   */
  public boolean isInputAllowed() {
    return isInputAllowed;
  }

  /**
   * Return the isImage flag to know whether this column should display images in a form. The flag
   * is true when the input-type is empty or "image".
   *
   * @return isImage - boolean containing the value true/false.
   */
  public boolean isImage() {
    return isImage;
  }

  /**
   * Return the isEmail flag to know whether this column should make the parameter value as mailto hyperlink in a form.
   *
   * @return isEmail - boolean containing the value true/false.
   */
  public boolean isEmail() {
    return isEmailOrHyperlink;
  }

  /**
   * Return the column hidden flag value (YN).
   * <p>
   * @return boolean - true when the column is hidden.
   */
  public boolean getColumnHidden(){
    // Only a case-insensitive "yes" hides the column; this dereferences msColumnHidden, so it
    // relies on msInit having set it.
    return msColumnHidden.equalsIgnoreCase("yes") ? true : false;
  }

  /**
   * Return the column group header flag value (YN).
   * <p>
   * @return boolean - true when the group header is shown.
   */
  public boolean showGroupHeader(){
    return mbShowGroupHeader;
  }

  /**
   * Return the column sortable flag value (YN).
   *
   * @return boolean - true when the column is sortable.
   */
  public boolean isSortable(){
    return mbSortable;
  }

    /**
   * Return the value of sort-on-column.
   * <pre>
   * Purpose:  return the value of sort-on-column attribute of the column. The value
   *  is the internal, coded name of the column value to sort and enables sorting
   *  on one column value but displaing another.
   *
   * </pre>
   * @return msSortOnColumn
   */
  public String getSortOnColumn(){
    return msSortOnColumn;
  }


  /**
   * Return the value of the column highlight.
   * <p>
   * @return msColumnHighlight - String containing the column highlight.
   */
  public String getColumnHighlight() {
    return msColumnHighlight;
  }

  /**
   * Return the value of the column repeat.
   * <p>
   * @return msColumnRepeat - String containing the column repeat.
   */
  public String getColumnRepeat() {
    return msColumnRepeat;
  }

  /**
   * Return the value of the column stack.
   * <p>
   * @return msColumnStack - String containing the column stack.
   */
  public String getColumnStack() {
    return msColumnStack;
  }

  /**
   * Return the value of the column group.
   * <p>
   * @return msColumnGroup - String containing the column group.
   */
  public String getColumnGroup() {
    return msColumnGroup;
  }

    /**
   * Return the value of the column Total.
   * <p>
   * @return msColumnTotal - String containing the column Total.
   */
  public String getColumnTotal() {
    return msColumnTotal;
  }

    /**
   * Return the value of the column Align.
   * <p>
   * @return msColumnAlign - String containing the column Align.
   */
  public String getColumnAlign() {
    return msColumnAlign;
  }

    /**
   * Return the value of the column Tree.
   * <p>
   * @return msColumnTree - String containing the column Tree.
   */
  public String getColumnTree() {
    return msColumnTree;
  }

    /**
   * Return the value of the column Style.
   * <p>
   * @return msColumnStyle - String containing the column Style.
   */
  public String getColumnStyle() {
    return msColumnStyle;
  }


    /**
   * Return the value of the column Format.
   * <pre>
   * Purpose:  return the regular column Format, not the SYLK-specific format,
   *   so everything from the SYLK= marker on is cut off.
   *
   * </pre>
   * @return String containing the column Format.
   */
  public String getColumnFormat() {
      String lsColumnFormat = msColumnFormat;
      // Everything from the first "SYLK=" onward is dropped. For example, "0.00SYLK=P0" gives
      // "0.00"; a format with no marker is returned unchanged, and so is null.
      if (lsColumnFormat != null && (lsColumnFormat.indexOf("SYLK=") > -1) )
       lsColumnFormat = lsColumnFormat.substring(0,lsColumnFormat.indexOf("SYLK="));

    return lsColumnFormat;
  }

    /**
   * Return the value of the SYLK-specific column Format.
   * <pre>
   * Purpose:  return the SYLK-specific column Format, the part of the format
   *   that follows the SYLK= marker.
   *
   * </pre>
   * @return String containing the SYLK column Format.
   */
  public String getSylkColumnFormat() {
    String lsColumnFormat = msColumnFormat;
    if (lsColumnFormat != null && (lsColumnFormat.indexOf("SYLK=") > -1)) {
       // Adding 5 skips the five characters of "SYLK=". For example, "0.00SYLK=P0" gives "P0".
       // With no marker the whole format is returned, not an empty string.
       lsColumnFormat = lsColumnFormat.substring(lsColumnFormat.indexOf("SYLK=") + 5);
    }
    return lsColumnFormat;
  }

  /**
   * Return the link to element value.
   *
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
   * Return the no link column value.
   <pre>
   * Purpose:  return the value of the no link column so links can be suppressed
   *   based on whether a value for this column exists
   * </pre>
   * @return msNoLinkColumn - String containing the no link column value.
   */
  public String getNoLinkColumn() {
    return msNoLinkColumn;
  }

  /**
   * Return the no-link-when value.
   <pre>
   * Purpose:  when the value for this column matches that of the value inthe no link column
   *   then links can be suppressed
   * </pre>
   * @return msNoLinkWhen - String containing the no-link-when value.
   */
  public String getNoLinkWhen() {
    return msNoLinkWhen;
  }

  /**
   * Build the list of column links, including conditional links.
   */
  protected void setElementColumnLinks() {

    int liParmsAdded = 0;
    
    // We first create an element column link for the link values of this column
    liParmsAdded = addLinksToList(msColumnPath + "/op:link-parameter", 0, msLinkToElement, msLinkToStep, "", "");

    // Then, we process any conditional links
    String lsConditionalLinkPath = msColumnPath + "/op:conditional-link";      
    String lsElementLinkParameterPath = "/op:link-parameter-conditional";
    try {
      // getNodeValues is used here only for its length, to count the conditional-link nodes; the
      // values themselves are not read.
      String[] lsConditionalLinks = mobjXMLDocument.getNodeValues(lsConditionalLinkPath);       
      
      for(int liSub = 0; liSub < lsConditionalLinks.length; liSub++) {
        // XPath positions count from 1, so the loop index is shifted by one to select the nth
        // conditional-link node.
        String nodePath = lsConditionalLinkPath + "[" + CommonRtns.itoa(liSub+1) + "]";
        String parmPath = nodePath + lsElementLinkParameterPath;
        
        String lsLinkToElement = mobjXMLDocument.getOptionalNodeAttribute(nodePath,"link-to-element");
        String lsLinkToStep = mobjXMLDocument.getOptionalNodeAttribute(nodePath,"link-to-step");
        String lsConditionalLinkColumn = mobjXMLDocument.getOptionalNodeAttribute(nodePath,"conditional-link-column");
        String lsLinkWhen = mobjXMLDocument.getOptionalNodeAttribute(nodePath,"link-value");       
        
        // We start a new one for each section
        liParmsAdded = addLinksToList(parmPath, mlElementColumnLinks.size(), lsLinkToElement, lsLinkToStep, lsConditionalLinkColumn, lsLinkWhen);
        
        // But if there were no parameters found, we add one link without parameters so the conditional link is still listed
        if(liParmsAdded == 0) {
          XMLElementColumnLink lobjXMLElementColumnLink = 
            new XMLElementColumnLink(lsLinkToElement, lsLinkToStep, lsConditionalLinkColumn, lsLinkWhen);
          mlElementColumnLinks.add(mlElementColumnLinks.size(), lobjXMLElementColumnLink);          
        }
      }      
    } catch(Exception lobjException) {
      // An exception here is printed rather than thrown, so the column keeps whatever links were
      // added before the failure.
      System.out.println(lobjException.toString());
    }
  }

  /**
   * addLinksToList a utility method to add links to the list of links.
   *
   */
  private int addLinksToList(String asPath, int aiListOrder, String asLinkToElement, String asLinkToStep, String asConditionalLinkColumn, String asLinkWhen) {

    String lsElementLinkParameterPath = asPath;
    int liListStart = aiListOrder;
    try {
      String[] lsColumns = mobjXMLDocument.getNodeValues(lsElementLinkParameterPath);       
      for(int liSub = 0; liSub < lsColumns.length; liSub++) {
        XMLElementColumnLink lobjXMLElementColumnLink = new XMLElementColumnLink(mobjXMLDocument, lsElementLinkParameterPath + "[" + CommonRtns.itoa(liSub+1) + "]", asLinkToElement, asLinkToStep, asConditionalLinkColumn, asLinkWhen);
        mlElementColumnLinks.add(aiListOrder++, lobjXMLElementColumnLink);
      }
    } catch(Exception lobjException) {
      System.out.println(lobjException.toString());
    }

    return aiListOrder - liListStart;
  }


  /**
   * Return an list of column links.
   * <p>
   * @return List - list containing the column links.
   */
  public List getElementColumnLinks() {
    return mlElementColumnLinks;
  }

  /**
   * Returns a boolean result if this column has links
   *
   * @return boolean.
   */
  public boolean hasLinks() {
    // This dereferences msLinkToElement, so it relies on the attribute reader having set it. An
    // email or hyperlink input type counts as a link even when no link is configured.
    return !msLinkToElement.equals("") || mlElementColumnLinks.size() > 0 || isEmailOrHyperlink;
  }

  /**
   * Set the column conditions.
   */
  protected void setElementColumnConditions() {

    String lsElementConditionParameterPath = msColumnPath + "/op:condition";
    
    int liListOrder = 0;
    try {
      // Only the number of condition nodes is used; each condition then reads its own attributes
      // through its indexed path.
      String[] lsColumns = mobjXMLDocument.getNodeValues(lsElementConditionParameterPath);     

      for(int liSub = 0; liSub < lsColumns.length; liSub++) {
        XMLElementColumnCondition lobjXMLElementColumnCondition = 
            new XMLElementColumnCondition(mobjXMLDocument, lsElementConditionParameterPath + "[" + CommonRtns.itoa(liSub+1) + "]");

        mlElementColumnConditions.add(liListOrder++, lobjXMLElementColumnCondition);
      }
    } catch(Exception lobjException) {
      // A failure leaves the conditions built so far in the list and is only printed.
      System.out.println(lobjException.toString());
    }
  }

  /**
   * Return an list of column conditions.
   * <p>
   * @return List - list containing the column conditions.
   */
  public List getElementColumnConditions() {
    return mlElementColumnConditions;
  }

  /**
   * Set the column filter.
   */
  protected void setElementColumnFilters() {

    String lsElementFilterParameterPath = msColumnPath + "/op:filter";
    
    int liListOrder = 0;
    try {
      String[] lsColumns = mobjXMLDocument.getNodeValues(lsElementFilterParameterPath); 
      
      for(int liSub = 0; liSub < lsColumns.length; liSub++) {
        XMLElementColumnFilter lobjXMLElementColumnFilter =
            new XMLElementColumnFilter(mobjXMLDocument, lsElementFilterParameterPath + "[" + CommonRtns.itoa(liSub+1) + "]");

        mlElementColumnFilters.add(liListOrder++, lobjXMLElementColumnFilter);
      }
    } catch(Exception lobjException) {
      // A failure leaves the filters built so far in the list and is only printed.
      System.out.println(lobjException.toString());
    }
  }

    /**
   * Return an list of column filters.
   * <p>
   * @return List - list containing the column filters.
   */
  public List getElementColumnFilters() {
    return mlElementColumnFilters;
  }
  
} // end clas XMLElementColumn
