package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 
 * This class stores information about the columns in the source java.sql.ResultSet.
 * Methods are provided to retrieve column attributes such as number of columns, column name
 * and a hidden column flag. Uses column ordinal as a key.
 * 
 */

public class SessionResultsMetaData
  implements Serializable
{
  private static final String MS_CLASSNAME = "SessionResultsMetaData";

  private Hashtable mobjColumnLabels = null;
  private Hashtable mobjColumnTypeNames = null;
  private Hashtable mobjColumnNames = null;
  private Hashtable mobjColumnTypes = null;
  private Hashtable mobjColumnHidden = null;
  private Hashtable mobjColumnDisplaySizes = null;
  private Hashtable mobjFOMetaData = null;
  private Hashtable mobjColumnOrdinals = null;
  private int miColumnCount = 0;
  private int[] miColumnDisplaySizes;
  private SessionResultsKey mobjSessionResultsKey = null;

  private ResultSetMetaData mobjResultSetMetaData = null;

  /**
    * This is the normal method used to populate the SessionResultsMetaData
    * object. This method will retrieve column metadata from the active ResultSet
    * and store it locally for later use.
    *
    * @param aobjResultSetMetaData The meta data from the active ResultSet
    * @throws Exception    Various exceptions thrown underneath.
    */
  public SessionResultsMetaData(ResultSetMetaData aobjResultSetMetaData, SessionResultsKey aobjSessionResultsKey)
    throws Exception
  {
    // Every per-column table is keyed by the display ordinal as a string, so column 1 is stored
    // under "1". A count of zero leaves the tables null.
    setupHashtables(aobjResultSetMetaData.getColumnCount());
    mobjSessionResultsKey = aobjSessionResultsKey;
    mobjResultSetMetaData = aobjResultSetMetaData;

    // Process each column in the recordset. The column hidden flag determines
    // if this column is to be displayed in the result set.
    for(int liSub = 1; liSub <= miColumnCount; liSub++ ) {
      // Display ordinal equals recordset ordinal here. With no header table the column header is
      // not consulted, so the name argument only feeds the error text.
      getMetaValues(liSub, liSub, "", null, aobjResultSetMetaData, false);
    }

  }

  /**
    * This is the non-XMLScript based method used to populate the SessionResultsMetaData
    * object. This method will retrieve column metadata from the active ResultSet
    * and store it locally for later use. Should be used only in those cases where there
    * is no XMLScript in which to retrieve column metadata. The column names and ordinal
    * positions returned from the query are remembered for later reordering.
    *
    * @param aobjResultSetMetaData The meta data from the future ResultSet
    * @throws Exception    Various exceptions thrown underneath.
    */
  public SessionResultsMetaData(ResultSetMetaData aobjResultSetMetaData)
    throws Exception
  {
    setupHashtables(aobjResultSetMetaData.getColumnCount());

    // The ordinal map is sized and filled only by this constructor and the header-table one. The
    // key-only constructor leaves it null, so setColumnOrder cannot follow that one.
    mobjColumnOrdinals = new Hashtable(miColumnCount);
    mobjResultSetMetaData = aobjResultSetMetaData;

    // Process each column out of the recordset.
    for(int liSub = 1; liSub <= miColumnCount; liSub++ ) {
      // The recordset ordinal is used as both source and display ordinal, so the initial order
      // matches the query.
      getMetaValues(liSub, liSub, mobjResultSetMetaData.getColumnName(liSub), null, mobjResultSetMetaData, false);
      
      // Remembers each column name's recordset position, as a string, so setColumnOrder can find
      // the source column after reordering.
      mobjColumnOrdinals.put(mobjResultSetMetaData.getColumnName(liSub), CommonRtns.itoa(liSub)); 
    }
  }

  /**
    * This is one of the normal/simple methods used to populate the SessionResultsMetaData
    * object for an external source like JDBC (not applicable for XML queries). This method will
    * retrieve column metadata from the active ResultSet.
    *
    * An overload is used here since the SessionResultsMetaData will not necessarily have
    * a predictable form.
    *
    * @param aobjSQLColumnHeaders The data column headers defined in the SQL statement
    * @param aobjResultSetMetaData The metadata from the input ResultSet
    * @param aobjSessionResultsKey Information about the query currently being run
    * @throws Exception    Various exceptions thrown underneath.
    */

  public SessionResultsMetaData(Hashtable aobjSQLColumnHeaders, ResultSetMetaData aobjResultSetMetaData,
      SessionResultsKey aobjSessionResultsKey, boolean abUpperCase)
    throws Exception
  {
    int liSub;

    // The column count comes from the live metadata. It is reset later if setColumnOrder applies
    // an XML order.
    setupHashtables(aobjResultSetMetaData.getColumnCount());

    mobjColumnOrdinals = new Hashtable(miColumnCount);
    // The metadata reference is kept because setColumnOrder and getXMLMetaValues read it again
    // after construction.
    mobjResultSetMetaData = aobjResultSetMetaData;
    mobjSessionResultsKey = aobjSessionResultsKey;
    // Process each column out of the recordset.
    for( liSub = 1; liSub <= miColumnCount; liSub++ )
    {
      // Display ordinal equals recordset ordinal at this point, so the original query order stands
      // until setColumnOrder reorders it.
      getMetaValues(liSub, liSub, mobjResultSetMetaData.getColumnName(liSub), aobjSQLColumnHeaders, aobjResultSetMetaData, abUpperCase);
      
      // Keyed by the raw column name, so a duplicate name keeps only the last position seen.
      mobjColumnOrdinals.put(mobjResultSetMetaData.getColumnName(liSub), CommonRtns.itoa(liSub));      
    }

  }

  /**
    * Common routine to setup all hashtables for object.
    *
    * @param aiColumnCount Number of columns in result set
    * @throws Exception    Various exceptions thrown underneath.
    */
  private void setupHashtables(int aiColumnCount)
    throws Exception
  {
    // The count is stored before the size check, so getColumnCount reports zero while the tables
    // are left as they were.
    miColumnCount = aiColumnCount;
    if (miColumnCount > 0)
    {
      mobjColumnLabels      = new Hashtable(miColumnCount);
      mobjColumnTypeNames   = new Hashtable(miColumnCount);
      mobjColumnNames       = new Hashtable(miColumnCount);
      mobjFOMetaData        = new Hashtable(miColumnCount);
      mobjColumnTypes       = new Hashtable(miColumnCount);
      mobjColumnDisplaySizes = new Hashtable(miColumnCount);
      mobjColumnHidden      = new Hashtable(miColumnCount);
    }
  }

    /**
      * This method will reset the column ordinals and column metadata
      * in the active SessionResultsMetadata object.
      * If there are columns in the XMLElement that do not actually exist in the
      * result set, they are NOT detected. Further, if a column exists in the result
      * set, but not the XMLElement, it is NOT dynamically added.
      *
      * This method depends on the setupHashTables method working properly.
      * It receives column sequencing from XML, and reassigns the column ordinals.
      *
      * @param aobjXMLElement The XMLElement whose columns are ordered by ColumnSequence in XML
      * @param aobjSessionResultsKey Information about the query currently being run
      * @throws Exception    Various exceptions thrown underneath.
      */ 
      public void setColumnOrder(XMLElement aobjXMLElement, SessionResultsKey aobjSessionResultsKey) throws Exception {
      // The order read from XML is used to reset the column ordinals and
      // rebuild the FO columns metadata.
      mobjColumnLabels      = null;
      // The tables are dropped and rebuilt from the XML column count. The ordinal map and stored
      // metadata stay, because the loop below reads them to find source columns.
      mobjColumnTypeNames   = null;
      mobjColumnNames       = null;
      mobjColumnTypes       = null;
      mobjColumnHidden      = null;
      mobjColumnDisplaySizes = null;
      
      mobjFOMetaData        = null;

      // From here on the column count follows the XML, not the result set.
      miColumnCount = aobjXMLElement.getColumnCount();

      // Setup must run before the loop, since getMetaValues writes into these tables.
      setupHashtables(miColumnCount);

      String thisColumnName = "";
      
      // Process each column out of the recordset and assign colum ordinal.
      // Implemented the use of iterator to make sure everything lands where it should.
      int liSub = 1;
      // The iteration order sets the display positions: the first XML column becomes display
      // ordinal 1, and so on.
      for (Iterator it = aobjXMLElement.getXMLColumnOrder().iterator(); it.hasNext();) {
        thisColumnName = (String) it.next();
        XMLElementColumn lobjXMLElementColumn = aobjXMLElement.getNamedColumn(thisColumnName);
        
        // The source ordinal comes from the name map and the target is the running display
        // ordinal. For example, a column that was 3rd in the query and 1st in the XML gets source
        // 3 and display 1.
        getMetaValues(CommonRtns.atoi((String) mobjColumnOrdinals.get(thisColumnName)), liSub++, thisColumnName, null, mobjResultSetMetaData, false);
      }

      // Populate the columns' attributes based on what is happening with the orders.
      getXMLMetaValuesSubset(aobjSessionResultsKey);
    }

  /**
    * Common routine to retrieve metadata for each hashtable. Actually this is part II
    * to the constructor.
    *
    * @param aiColumnOrdinal Column number in result set
    * @throws Exception    Various exceptions thrown underneath.
    */
  private void getMetaValues(int aiColumnOrdinal, int aiDisplayOrdinal, 
                             String asColumnName, Hashtable aobjSQLColumnHeaders,
                             ResultSetMetaData aobjResultSetMetaData, boolean abUpperCase)
    throws Exception
  {
    // Every SQLException below is rewrapped as a plain Exception carrying its text.
    try
    {
      // This is needed to check if key fields (for drill down, exploders, etc)
      // actually exist in the result set. If we can't find them here, there is
      // a serious underlying problem (see setColumnOrder).
      try {
        // This is the first read of the source column, so an ordinal that is missing or out of
        // range is reported here with the column's name.
        mobjColumnNames.put(CommonRtns.itoa(aiDisplayOrdinal), aobjResultSetMetaData.getColumnName(aiColumnOrdinal));
      }
      catch(Exception lobjException)
      {
         throw new Exception("Unable to find column " + asColumnName + " in query result.");
      }

      mobjColumnLabels.put(CommonRtns.itoa(aiDisplayOrdinal), aobjResultSetMetaData.getColumnLabel(aiColumnOrdinal));
      mobjColumnTypeNames.put(CommonRtns.itoa(aiDisplayOrdinal), aobjResultSetMetaData.getColumnTypeName(aiColumnOrdinal));

      // The following code sets up the WYSIWYG formatting information
      // (a.k.a. FO Metadata.)
      // If the display name in the result set metadata contains a space,
      // there is additional information present in the names:
      //
      // Example 1: ColA
      // Example 2: ColA FOMetadata
      //
      // In the first example, the column header will be used, therefore we
      // are not interested in the display name.
      // In the second example, the display name is used for column header.
      // We therefore want to retrieve the FO metadata information.
      //
      if (aobjResultSetMetaData.getColumnName(aiColumnOrdinal).indexOf(' ') > -1)
      {
        // Everything from the first space onward is kept, leading space included. For example,
        // "ColA -LEFT" stores " -LEFT".
        mobjFOMetaData.put(CommonRtns.itoa(aiDisplayOrdinal), aobjResultSetMetaData.getColumnName(aiColumnOrdinal).substring(aobjResultSetMetaData.getColumnName(aiColumnOrdinal).indexOf(' ')));
      }
      else
      {
        // A single space marks that the column has no formatting. It is not an empty string.
        mobjFOMetaData.put(CommonRtns.itoa(aiDisplayOrdinal), " ");
      }

      // The JDBC type code is stored as a string and parsed back in getColumnType.
      mobjColumnTypes.put(CommonRtns.itoa(aiDisplayOrdinal), CommonRtns.itoa(aobjResultSetMetaData.getColumnType(aiColumnOrdinal)));
      // The column is hidden when "-HIDDEN" appears anywhere in its label. Case matters.
      mobjColumnHidden.put(CommonRtns.itoa(aiDisplayOrdinal), aobjResultSetMetaData.getColumnLabel(aiColumnOrdinal).indexOf("-HIDDEN") >= 0 ? "Y" : "N");
    }
    catch(SQLException lobjSQLException)
    {
      throw new Exception(lobjSQLException.toString());
    }
      
  }

  /**
   * Reset the column ordinals. Not used since we trust the iterator
   * to move things around properly in setColumnOrder.
   *
   */
  public void setColumnOrdinals(SessionResultsKey aobjSessionResultsKey) throws Exception {
  }

  /**
    * Check XML definition file and compare to current resultset metadata. Used
    * for "subsetting" the column metadata according to what appears in XML.
    * Currently we don't pay any attention in resulting metadata to new columns
    * we find in XML, only take columns to be displayed.
    *
    * @param  aobjSessionResultsKey      Information about the query currently being run
    * @throws Exception    Various exceptions thrown underneath.
    */
  private void getXMLMetaValuesSubset(SessionResultsKey aobjSessionResultsKey) throws Exception
  {
    // The ordinal starts at 1 and advances per XML column, matching the display ordinals set in
    // setColumnOrder.
    int liColumnOrdinal = 1;

    try
    {
      String lsColumnAttributes;
      XMLElement lobjXMLElement = aobjSessionResultsKey.getXMLElement();

      String thisColumnName = "";
      
      // Always execute this, even if there is no extra column or row metadata.
      for (Iterator it = lobjXMLElement.getXMLColumnOrder().iterator(); it.hasNext();) {
        thisColumnName = (String) it.next();
        XMLElementColumn lobjXMLElementColumn = (XMLElementColumn) lobjXMLElement.getNamedColumn(thisColumnName);
        
        lsColumnAttributes = getXMLColumnAttributes(lobjXMLElementColumn);
  
        // The ordinal follows the XML column order, incremented once per column.
        lobjXMLElementColumn.setColumnOrdinal(liColumnOrdinal);
        // The element's ordinal index is rebuilt to the same display numbering used by the local
        // tables.
        lobjXMLElement.addColumnOrdinal(liColumnOrdinal, lobjXMLElementColumn);
        
        // Hidden flag taken from the XML column definition.
        mobjColumnHidden.put(CommonRtns.itoa(liColumnOrdinal), (lobjXMLElementColumn.getColumnHidden() ? "Y" : "N"));
  
        // Existing formatting is replaced only when the XML yields attributes. Otherwise the entry
        // from getMetaValues stays.
        if(!lsColumnAttributes.equals("")) {
          mobjFOMetaData.put(CommonRtns.itoa(liColumnOrdinal), lsColumnAttributes);
        }
  
        liColumnOrdinal++;
      }
    }
    catch(SQLException lobjSQLException)
    {
      throw new Exception("Unable to process column attributes. Error: " + lobjSQLException.getMessage());
    }

  }

  /**
    * Check XML definition file and compare to current resultset metadata.
    *
    * @param  aobjSessionResultsKey      Information about the query currently being run
    * @throws Exception    Various exceptions thrown underneath.
    */
  public void getXMLMetaValues(SessionResultsKey aobjSessionResultsKey) throws Exception
  {
    int liSub;

    try
    {
      String lsColumnAttributes;
      XMLElement lobjXMLElement = aobjSessionResultsKey.getXMLElement();

      for(liSub = 1; liSub <= miColumnCount; liSub++)
      {
        if(aobjSessionResultsKey != null)
        {
          // Columns are matched by their recordset name. A result column with no XML entry keeps
          // its metadata from construction.
          XMLElementColumn lobjXMLElementColumn = (XMLElementColumn) lobjXMLElement.getElementColumns().get(mobjResultSetMetaData.getColumnName(liSub));

          if(lobjXMLElementColumn != null)
          {
            if (!lobjXMLElementColumn.getColumnName().equals("")) {
            }

            lsColumnAttributes = getXMLColumnAttributes(lobjXMLElementColumn);
            lobjXMLElementColumn.setColumnOrdinal(liSub);
            lobjXMLElement.addColumnOrdinal(liSub, lobjXMLElementColumn);

            // Hidden flag taken from the XML column definition.
            mobjColumnHidden.put(CommonRtns.itoa(liSub), (lobjXMLElementColumn.getColumnHidden() ? "Y" : "N"));

            if(!lsColumnAttributes.equals(""))
            {
              mobjFOMetaData.put(CommonRtns.itoa(liSub), lsColumnAttributes);
            }
          }
        }
      }
    }
    catch(SQLException lobjSQLException)
    {
      throw new Exception("Unable to process column attributes.");
    }

  }

  public String getXMLColumnAttributes(XMLElementColumn aobjXMLElementColumn)
    throws Exception
  {
    StringBuffer lsColumnAttributes = new StringBuffer(30);

    try
    {
      // Each flag carries a leading space, so the result has the same " -FLAG" form that
      // getMetaValues pulls from column names.
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnHighlight().equalsIgnoreCase("Yes") ? " -HIGHLIGHT" : "");
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnTotal().equalsIgnoreCase("No") ? " -NOTOTAL" : "");
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnAlign().equalsIgnoreCase("Left") ? " -LEFT" : "");
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnAlign().equalsIgnoreCase("Right") ? " -RIGHT" : "");
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnAlign().equalsIgnoreCase("Center") ? " -CENTER" : "");
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnTree().equalsIgnoreCase("Yes") ? " -TREE" : "");
      lsColumnAttributes.append(aobjXMLElementColumn.getColumnStyle().equalsIgnoreCase("") ? "" : " -STYLE=" + aobjXMLElementColumn.getColumnStyle());

      // A total value other than "No" is appended again in upper case, and in that case stack,
      // group and repeat are skipped. For example, a total of "Sum" adds " -SUM".
      if(! aobjXMLElementColumn.getColumnTotal().equals("") && ! aobjXMLElementColumn.getColumnTotal().equalsIgnoreCase("No")) {
        lsColumnAttributes.append(" -" + aobjXMLElementColumn.getColumnTotal().toUpperCase());
      } else {
        lsColumnAttributes.append(aobjXMLElementColumn.getColumnStack().equalsIgnoreCase("Yes") ? " -STACK" : "");
        lsColumnAttributes.append(aobjXMLElementColumn.getColumnGroup().equalsIgnoreCase("Yes") ? " -GROUP" : "");
        lsColumnAttributes.append(aobjXMLElementColumn.getColumnRepeat().equalsIgnoreCase("No") ? " -NOREPEAT" : "");
      }
    }
    catch (Exception lobjException)
    {
      throw new Exception("Unable to process column attributes.");
    }

    // Returns an empty string when no attribute applies, and callers treat that as "leave
    // formatting unchanged".
    return lsColumnAttributes.toString();
  }

  public int getColumnCount()
  {
    return miColumnCount;
  }

  public String getColumnLabel(int aiSub)
  {
    // Every getter here takes the display ordinal, starting at 1, and looks it up in string form.
    return (String) mobjColumnLabels.get(CommonRtns.itoa(aiSub));
  }

  public String getColumnName(int aiSub)
  {
    return (String) mobjColumnNames.get(CommonRtns.itoa(aiSub));
  }

  public boolean columnExists(String asColumnName) {
    // matched without regard to case, as SQLRecord keys its values
    for (Iterator lobjNames = mobjColumnNames.values().iterator(); lobjNames.hasNext();) {
      if (((String) lobjNames.next()).equalsIgnoreCase(asColumnName)) return true;
    }
    return false;
  }

  public String getFOMetaData(int aiSub)
  {
    return (String) mobjFOMetaData.get(CommonRtns.itoa(aiSub));
  }

  public String getColumnTypeName(int aiSub)
  {
    // This throws if there is no entry for the ordinal.
    return ((String) mobjColumnTypeNames.get(CommonRtns.itoa(aiSub))).toLowerCase();
  }

  public int getColumnType(int aiSub)
  {
    Integer lobjInteger = new Integer((String) mobjColumnTypes.get(CommonRtns.itoa(aiSub)));

    return lobjInteger.intValue();
  }

  public int getColumnDisplaySize(int aiSub)
  {
    // The array index is used exactly as given. Whether it is offset by one is set by whoever
    // calls setColumnDisplaySizes.
    return miColumnDisplaySizes[aiSub];
  }

  public void setColumnDisplaySizes(int[] aiSizes) {
    miColumnDisplaySizes = aiSizes;
  }

  public String getColumnHidden(int aiSub)
  {
    return (String) mobjColumnHidden.get(CommonRtns.itoa(aiSub));
  }

  public boolean isColumnHidden(int aiSub)
  {
    // This throws if no hidden flag exists for the ordinal, for example when the column count is
    // zero.
    return ((String) mobjColumnHidden.get(CommonRtns.itoa(aiSub))).equals("Y");
  }

  public int getRecordetOrdinal(String asColumnName) {
    // This works only for instances that built the ordinal map. The name is matched exactly.
    return CommonRtns.atoi((String)mobjColumnOrdinals.get(asColumnName));
  }
}
