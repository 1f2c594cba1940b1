/*
 * Resolves presentation settings for a report element's result rows: cell styles, number, integer
 * and date formatters, preceding, trailing and template sections, and hidden, reverse-sign and
 * in-total flags. Settings are SQLRecords held in a Hashtable whose keys join a key ID, a trigger
 * column, an apply-to column and a row type. Each getter that takes a key ID first tries the
 * record for that exact key, then a peer record, and several then fall back to a column-wide
 * record under key ID "0" or to a built-in formatter. checkForElementKey picks the key with
 * row-type fallbacks, and checkForNull or checkForTrue reads one field from that record, turning
 * any miss or failure into null or a default. Peer lookups are stateful: the four-argument
 * checkForApplyToPeers must register peers from a record before the two-argument form can match
 * anything.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElementColumn;
import com.ralrazo.xml.XMLElementColumnCondition;

import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElementFormat
{
	/**
	 * Class name passed to the application logger when loading the format table fails.
	 */
	private static final String MS_CLASSNAME           = "ElementFormat";
    /**
     * Fallback for the column-default path of getNumberFormat and getIntegerFormat. It has no
     * grouping separator, so 1234567 formats as "1234567" and -42 as "-42".
     */
    private static final String MS_STANDARDNUMBERFORMAT = "####;-####";  
	/**
	 * Default decimal pattern. The positive suffix is a space and negatives are wrapped in
	 * parentheses, so 1234 formats as "1,234 " and -1234 as "(1,234)".
	 */
	private static final String MS_STANDARDDECIMALFORMAT = "#,### ;(#,###)";  
	/**
	 * Default integer pattern: 42 formats as "42 " with a trailing space, and -42 as "-42".
	 */
	private static final String MS_STANDARDINTEGERFORMAT = "# ;-#";  
    private static final String MS_STANDARDDATEFORMAT  = "dd-MMM-yyyy";
    /**
     * Used as both the date style and the time style of the standard date formatter below.
     */
    private static final int MI_STANDARDSHORTDATEFORMAT = DateFormat.SHORT;
   
    /**
     * Request context that supplies the application globals and the database object.
     */
    private AppReqBlock mobjAppReqBlock                  = null;
    private AppGlobal mobjAppGlobal                      = null;
    /**
     * Format records keyed by getElementFormatKey strings. It is null after a failed load; the
     * lookup helpers catch the resulting exceptions, so every query then resolves to its default.
     */
    private Hashtable mobjElementFormatInfo              = null;
    /**
     * Peer records keyed by trigger column number as text. The public checkForApplyToPeers creates
     * the table lazily, so it stays null until a peer has been found.
     */
    private Hashtable mobjApplyToPeers                   = null;
    /**
     * Stored only so callers can read it back through getFormatKeyField.
     */
    private String msFormatKeyField                      = null;
    /**
     * Either "KeyID" or "AltKeyID". checkForElementKey returns no key while this is null.
     */
    private String msFormatKeyType                       = null;
    private SessionResultsMetaData mobjSessionResultsMetaData = null;
    /**
     * The standard formatters are shared. The same instance goes to every caller that falls back
     * to a default, so a caller that changes one changes it for later calls as well.
     */
    private DecimalFormat  mobjStandardNumberFormatter   = new DecimalFormat(MS_STANDARDNUMBERFORMAT);    
	private DecimalFormat  mobjStandardDecimalFormatter  = new DecimalFormat(MS_STANDARDDECIMALFORMAT);    
	private DecimalFormat  mobjStandardIntegerFormatter  = new DecimalFormat(MS_STANDARDINTEGERFORMAT);    
	/**
	 * Short date plus short time in the default locale. It is returned whenever no date style is
	 * configured.
	 */
	private DateFormat mobjStandardDateFormatter         = DateFormat.getDateTimeInstance(MI_STANDARDSHORTDATEFORMAT, MI_STANDARDSHORTDATEFORMAT);
      
    //==================================================================
    public ElementFormat(AppReqBlock aobjAppReqBlock,
                         boolean abPrimaryOrAltKey, 
                         String asFormatKeyField,
                         SessionResultsMetaData aobjSessionResultsMetaData) 
                         throws Exception
    //==================================================================
    {
        // The request block must be stored first because the global lookup below and the
        // format-table load both read it.
        mobjAppReqBlock = aobjAppReqBlock;
        mobjAppGlobal   = mobjAppReqBlock.gobjGetAppGlobal();

        msFormatKeyField = asFormatKeyField;
        // The flag only decides which key column the format records were keyed by, and the label
        // that getFormatKeyType reports.
        if (abPrimaryOrAltKey)
            msFormatKeyType = "KeyID";
        else
            msFormatKeyType = "AltKeyID";

        mobjSessionResultsMetaData = aobjSessionResultsMetaData;
        
        // Runs last because it needs the request block. The proxy installs a new, empty format
        // table, so until records are put into it every key lookup misses and each query returns
        // its default.
        getElementFormatInfo_Proxy(aobjAppReqBlock.getHTTPParmset().getElementID(),abPrimaryOrAltKey);        
    }

    //========================================================================
    public String getFormatKeyField()
    //========================================================================
    {
        return msFormatKeyField;
    }

    //========================================================================
    public String getFormatKeyType()
    //========================================================================
    {
        return msFormatKeyType;
    }

    //===========================================================================================
    public String getCellStyle(XMLElementColumn asXMLElementColumn,
                               String asItem,
                               String asColumnType) 
                               throws Exception
    //===========================================================================================
    {
        // Returns the style of a matching column condition, or null when the column has no
        // conditions or none match. lsStyle is never reset, so a later condition that matches in
        // the type-specific block overwrites an earlier one. The contains/sw/ew fallback after
        // that block runs only while no style has been found yet.
        String lsStyle = null;
				
		List lmElementColumnConditions = asXMLElementColumn.getElementColumnConditions();
		
		if (lmElementColumnConditions != null)
		{
			// For bit columns, "1" becomes YES and any other value becomes NO before comparing, so
			// conditions on a bit column must be written against YES or NO.
			if (asColumnType.equals(" bit ".trim()))
			{
				if (asItem.equals("1"))
					asItem = "YES";
				else
					asItem = "NO";
			}
			
			ListIterator i = lmElementColumnConditions.listIterator();
			while (i.hasNext())
			{
				XMLElementColumnCondition lobjXMLElementColumnCondition = (XMLElementColumnCondition)i.next();
				String lsCondition = lobjXMLElementColumnCondition.getColumnConditionComparison();
				String lsValue     = lobjXMLElementColumnCondition.getColumnConditionValue();
				
				// liCompare holds the collator order of the configured value against the cell
				// item, so a negative result means the item sorts after the value. The numeric
				// test below is a substring search of the column type in a fixed list, so types
				// such as "int" or "money" use double comparison and any other type uses the
				// collator.
				int	liCompare = 0;

				// if you don't have a numeric then use the string comparison
				if((" float numeric number money smallmoney decimal double single currency"
						+ " int smallint integer long byte counter smallint").indexOf(asColumnType)==-1)
				{
                    // Uses a US collator at its default strength, which treats case as a
                    // difference, so "abc" and "ABC" do not compare equal here.
                    Collator collator= Collator.getInstance(Locale.US);
                    liCompare = collator.compare(lsValue,asItem);
					
					// Conditions match by prefix. "gr" also catches "greq" when the item is
					// strictly greater, and the greq branch then covers equality; "le" and "leeq"
					// pair up the same way. Example: condition "gr", value "B", item "C" gives
					// compare("B","C") < 0, so the style applies.
					if(lsCondition.startsWith("eq") && (liCompare == 0) ) // test to see if its equal
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if(lsCondition.startsWith("not eq") && (liCompare != 0) ) // test to see if its not equal
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if (lsCondition.startsWith("gr") && (liCompare < 0) ) // test to see if its greater than
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if (lsCondition.startsWith("le") && (liCompare > 0)) // test to see if its less than
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if (lsCondition.startsWith("greq") && (liCompare <= 0)) // test to see if its equal to or great
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if (lsCondition.startsWith("leeq") && (liCompare >= 0)) // test to see if its equal to or less
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if ((lsCondition.equals("contains")) && (asItem.indexOf(lsValue) >= 0))
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
				}
				else // if is a number we will continue to treat it as a number
				{
						// Both sides are parsed with CommonRtns.atod. Example: condition "le",
						// value 100, item 50 gives 100 > 50, so an item below the value gets the
						// style. Here greq and leeq must be spelled exactly.
						double ldValue = CommonRtns.atod(lsValue);
						double ldItem  = CommonRtns.atod(asItem);
						if ((lsCondition.startsWith("eq")) && (ldValue == ldItem))
						{
							lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
						}
						else if (lsCondition.startsWith("not eq") && (ldValue != ldItem))
						{
							lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
						}
						else if (lsCondition.startsWith("gr") && (ldValue < ldItem))
						{
							lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
						}
						else if (lsCondition.startsWith("le") && (ldValue > ldItem))
						{
							lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
						}
						else if (lsCondition.equals("greq") && (ldValue <= ldItem))
						{
							lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
						}
						else if (lsCondition.equals("leeq") && (ldValue >= ldItem))
						{
							lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
						}
				}
				
				// A text-based fallback for any column type. For numeric columns this is the only
				// place where contains, sw (starts with) and ew (ends with) apply. Example: sw
				// with value "AB" matches the item "ABC".
				if (lsStyle == null)
				{
					if ((lsCondition.equals("contains")) && (asItem.indexOf(lsValue) >= 0))
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if (lsCondition.startsWith("sw") && (asItem.startsWith(lsValue)))
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
					else if (lsCondition.startsWith("ew") && (asItem.endsWith(lsValue)))
					{
						lsStyle = lobjXMLElementColumnCondition.getColumnConditionStyle();
					}
				}
			}
		}
		 
		return lsStyle;
    }

    //===========================================================================================
    public String getCellStyle(String asKeyID,
                               int aiTriggerColumn,
                               int aiApplyToColumn,
                               String asRowType,
                               SQLRecord aobjSQLRecord) 
                               throws Exception
    //===========================================================================================
    {
        // The lookup order is the CellStyle field of the exact element-key record, then a peer
        // record matched against this row, then the column-wide default. A blank field counts as
        // missing, so it falls through to the next level.
        String lsData = null;
        
        lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                              "CellStyle");
        if (lsData != null)
            return lsData;

        lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                              "CellStyle");
        if (lsData != null)
            return lsData;

        // The column default is the record under key ID "0" whose trigger and apply-to columns are
        // both this column.
        return getCellStyle(aiApplyToColumn);                      
    }

    //===========================================================================================
    public String getCustomTemplateSection(String asKeyID,
                                          String asRowType,
                                          SQLRecord aobjSQLRecord) 
                                          throws Exception
    //===========================================================================================
    {
        String lsData = null;
        
        // Works at row level, with trigger and apply-to columns of 0. There is no column-wide
        // default, so the result is null when neither the element key nor a peer supplies the
        // section.
        lsData = checkForNull(checkForElementKey(asKeyID,0,0,asRowType),
                              "CustomTemplateSection");
        if (lsData != null)
            return lsData;

        lsData = checkForNull(checkForApplyToPeers(0,aobjSQLRecord),
                              "CustomTemplateSection");
        if (lsData != null)
            return lsData;

        return null;                               
    }
    
    //===========================================================================================
    public String getProcedingCellSection(String asKeyID,
                               int aiTriggerColumn,
                               int aiApplyToColumn,
                               String asRowType,
                               SQLRecord aobjSQLRecord) 
                               throws Exception
    //===========================================================================================
    {
        String lsData = null;
        
        // Reads the PrecedingSection field for one cell and returns null when neither the element
        // key nor a peer supplies it.
        lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                              "PrecedingSection");
        if (lsData != null)
            return lsData;

        lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                              "PrecedingSection");
        if (lsData != null)
            return lsData;

        return null;                               
    }
    
    //===========================================================================================
    public String getProcedingRowSection(String asKeyID,String asRowType,SQLRecord aobjSQLRecord) throws Exception
    //===========================================================================================
    {
        // The row-level form of the preceding section, using columns 0 and 0, with no column
        // default.
        String lsData = null;
        lsData = checkForNull(checkForElementKey(asKeyID,0,0,asRowType),"PrecedingSection");
        if (lsData != null) {return lsData;}

        lsData = checkForNull(checkForApplyToPeers(0,aobjSQLRecord),"PrecedingSection");
        if (lsData != null){return lsData;}
        return null;                               
    }
    
    //===========================================================================================
    public String getTrailingCellSection(String asKeyID,
                               int aiTriggerColumn,
                               int aiApplyToColumn,
                               String asRowType,
                               SQLRecord aobjSQLRecord) 
                               throws Exception
    //===========================================================================================
    {
        // Reads the TrailingSection field for one cell and returns null when neither level
        // supplies it.
        String lsData = null;
        
        lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                              "TrailingSection");
        if (lsData != null)
            return lsData;

        lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                              "TrailingSection");
        if (lsData != null)
            return lsData;

        return null;                               
    }        

    //===========================================================================================
    public String getTrailingRowSection(String asKeyID,
                                        String asRowType,
                                        SQLRecord aobjSQLRecord) 
                                        throws Exception
    //===========================================================================================
    {
        // The row-level trailing section, using columns 0 and 0. It returns null when neither the
        // element key nor a peer supplies it.
        String lsData = null;
        
        lsData = checkForNull(checkForElementKey(asKeyID,0,0,asRowType),
                              "TrailingSection");
        if (lsData != null)
            return lsData;

        lsData = checkForNull(checkForApplyToPeers(0,aobjSQLRecord),
                              "TrailingSection");
        if (lsData != null)
            return lsData;

        return null;                               
    }
    
    
    //=============================================================================
    public DecimalFormat getNumberFormat(XMLElementColumn asXMLElementColumn) throws Exception
    //=============================================================================
    {
    	// A missing column gives the shared standard decimal formatter, not the number formatter.
    	// Otherwise the column's format string is compiled into a new DecimalFormat.
    	if (asXMLElementColumn == null)
    		return mobjStandardDecimalFormatter;
    	else
   			return getDecimalFormat(asXMLElementColumn.getColumnFormat());
    }

    //=============================================================================
    public DecimalFormat getIntegerFormat(XMLElementColumn asXMLElementColumn) throws Exception
    //=============================================================================
    {
    	// A missing column gives the shared standard integer formatter. A null column format also
    	// ends there through getIntegerFormat(String).
    	if (asXMLElementColumn == null)
    		return mobjStandardIntegerFormatter;
    	else
   			return getIntegerFormat(asXMLElementColumn.getColumnFormat());
    }

    //=============================================================================
    public DecimalFormat getIntegerFormat(String asKeyID,
                                               int aiTriggerColumn,
                                               int aiApplyToColumn,
                                               String asRowType,
                                               SQLRecord aobjSQLRecord) 
                                               throws Exception
    //=============================================================================
    {
        // An override in CellFormat is compiled as given. Without one, the default comes from
        // getColumnNumberFormat, meaning the column record's CellFormat or else the "####;-####"
        // standard.
        String lsData = null;
        
        lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                              "CellFormat");
        if (lsData != null)
            return getIntegerFormat(lsData);

        lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                              "CellFormat");
        if (lsData != null)
            return getIntegerFormat(lsData);

        return getColumnNumberFormat(aiApplyToColumn);                               
    }
    
    //=============================================================================
    public DecimalFormat getNumberFormat(String asKeyID,
                                               int aiTriggerColumn,
                                               int aiApplyToColumn,
                                               String asRowType,
                                               SQLRecord aobjSQLRecord) 
                                               throws Exception
    //=============================================================================
    {
        // Overrides are compiled with getDecimalFormat, but the fallback is the column-number
        // path. A column with no CellFormat anywhere therefore formats without grouping.
        String lsData = null;
        
        lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                              "CellFormat");
        if (lsData != null)
            return getDecimalFormat(lsData);

        lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                              "CellFormat");
        if (lsData != null)
            return getDecimalFormat(lsData);

        return getColumnNumberFormat(aiApplyToColumn);                               
    }
    
	//=============================================================================
    public DecimalFormat getDecimalFormat(XMLElementColumn asXMLElementColumn) throws Exception
    //=============================================================================
    {
    	// A null column gives the shared standard decimal formatter. Otherwise the column's format
    	// string is compiled through getDecimalFormat(String).
    	if (asXMLElementColumn == null)
    		return mobjStandardDecimalFormatter;
    	else
    		return getDecimalFormat(asXMLElementColumn.getColumnFormat());
    }

    //=============================================================================
    public Format getDateFormatCustom(XMLElementColumn asXMLElementColumn) throws Exception
    //=============================================================================
    {
    	// A null column or a blank column format gives a new "MM/dd/yyyy" formatter on each call.
    	// Any other format string is compiled as a SimpleDateFormat pattern, which throws
    	// IllegalArgumentException if the pattern is invalid.
    	if (asXMLElementColumn == null)
    		return new SimpleDateFormat("MM/dd/yyyy");
    	else
		{
			if ((asXMLElementColumn.getColumnFormat() == null) || (asXMLElementColumn.getColumnFormat().equals("")))
				return new SimpleDateFormat("MM/dd/yyyy");
			else
    			return getDateFormatCustom(asXMLElementColumn.getColumnFormat());
		}
    }    
 
	//=============================================================================
    public DecimalFormat getDecimalFormat(String asKeyID,
                                               int aiTriggerColumn,
                                               int aiApplyToColumn,
                                               String asRowType,
                                               SQLRecord aobjSQLRecord) 
                                               throws Exception
    //=============================================================================
    {
        // Same order as getNumberFormat, but the final fallback is the column's CellFormat or the
        // "#,### ;(#,###)" standard.
        String lsData = null;

        try
        {
            lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                                  "CellFormat");
            if (lsData != null)
                return getDecimalFormat(lsData);

            lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                                  "CellFormat");
            if (lsData != null)
                return getDecimalFormat(lsData);

            return getColumnDecimalFormat(aiApplyToColumn);
        }
        catch (Exception lobjException)
        {
            // Any failure, including an invalid pattern in a format record, is replaced by this
            // generic exception, and the original cause is not attached.
            throw new Exception("Unable to process decimal format logic in ElementFormat");
        }
    }
    
    //=============================================================================
    public DateFormat getDateFormat(String asKeyID,
                                               int aiTriggerColumn,
                                               int aiApplyToColumn,
                                               String asRowType,
                                               SQLRecord aobjSQLRecord) 
                                               throws Exception
    //=============================================================================
    {
        // Here CellFormat holds a DateFormat style number read with CommonRtns.atoi. Example: "2"
        // gives DateFormat.MEDIUM for both date and time.
        String lsData = null;

        try
        {
            lsData = checkForNull(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                                  "CellFormat");
            if (lsData != null)
                return getShortDateFormat(CommonRtns.atoi(lsData));

            lsData = checkForNull(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                                  "CellFormat");
            if (lsData != null)
                return getShortDateFormat(CommonRtns.atoi(lsData));

            // -1 selects the shared short date-time formatter. A configured style outside
            // DateFormat's constants makes getDateTimeInstance throw, and the catch turns that
            // into the generic exception.
            return getShortDateFormat(-1);
        }
        catch (Exception lobjException)
        {
            throw new Exception("Unable to process date format logic in ElementFormat");
        }
    }

    //========================================================================================
    public boolean isStackedColumnHidden(String asKeyID,
                                       int aiTriggerColumn,
                                       int aiApplyToColumn,
                                       String asRowType,
                                       SQLRecord aobjSQLRecord) 
                                       throws Exception
    //========================================================================================
    {
        // Hidden is true only when a record stores 1. The element key is checked before a peer,
        // and no column-wide default is consulted, so with no match the result is false.
        boolean lbData = false;

        try
        {
            lbData = checkForTrue(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                                  "Hidden",
                                  false);
            if (lbData)
                return lbData;

            return checkForTrue(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                                "Hidden",
                                false);
        }
        catch (Exception lobjException)
        {
            throw new Exception("Unable to process hidden stacked column logic in ElementFormat");
        }
    }
    
    //========================================================================================
    public boolean isSignReversed(String asKeyID,
                                       int aiTriggerColumn,
                                       int aiApplyToColumn,
                                       String asRowType,
                                       SQLRecord aobjSQLRecord)
                                       throws Exception
    //========================================================================================
    {
        // Checks the element key, then a peer, then the column-wide record. Only a stored 1
        // reverses the sign; 0, a missing field or a failed lookup all give false.
        boolean lbData = false;

        try
        {
            lbData = checkForTrue(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                                  "ReverseSign",
                                  false);
            if (lbData)
                return lbData;

            lbData = checkForTrue(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                                  "ReverseSign",
                                  false);
            if (lbData)
                return lbData;

            return isSignReversed(aiApplyToColumn);
        }
        catch (Exception lobjException)
        {
            throw new Exception("Unable to process reverse sign logic in ElementFormat");
        }
    }
    
    
    //========================================================================================
    public boolean isLineHidden(String asKeyID,
                                String asRowType,
                                SQLRecord aobjSQLRecord) 
                                throws Exception
    //========================================================================================
    {
        // The row-level hidden flag, using columns 0 and 0. It is true only if the element-key
        // record or a peer record stores 1 in Hidden.
        boolean lbData = false;

        try
        {
            lbData = checkForTrue(checkForElementKey(asKeyID,0,0,asRowType),
                                  "Hidden",
                                  false);
            if (lbData)
                return lbData;

            return checkForTrue(checkForApplyToPeers(0,aobjSQLRecord),
                                "Hidden",
                                false);
        }
        catch (Exception lobjException)
        {
            throw new Exception("Unable to process hidden line logic in ElementFormat");
        }
    }
    
    //========================================================================================
    public boolean isColumnInTotal(String asKeyID,
                                   int aiTriggerColumn,
                                   int aiApplyToColumn,
                                   String asRowType,
                                   SQLRecord aobjSQLRecord) 
                                   throws Exception
    //========================================================================================
    {
        // Inclusion defaults to true and any level can veto it. The first stored 0 in InTotal, at
        // the cell, peer or line level, returns false. Example: the cell record has no InTotal but
        // the line's "R" record stores 0, so the column is excluded.
        boolean lbData = true;

        lbData = checkForTrue(checkForElementKey(asKeyID,aiTriggerColumn,aiApplyToColumn,asRowType),
                              "InTotal",
                              true);
        if (!lbData)
            return lbData;

        lbData = checkForTrue(checkForApplyToPeers(aiApplyToColumn,aobjSQLRecord),
                              "InTotal",
                              true);
        if (!lbData)
            return lbData;

        // The row-level setting also applies, so a line excluded from totals removes every one of
        // its columns.
        lbData = isLineInTotal(asKeyID,aobjSQLRecord);
        if (!lbData)
            return lbData;

        return true;
    }
    
    //=============================================================================
    private boolean isLineInTotal(String asKeyID, SQLRecord aobjSQLRecord)
                                  throws Exception
    //=============================================================================
    {
        // Forces row type "R", so checkForElementKey tries the "R" record and then the "*" record
        // for columns 0 and 0. It never tries the trailer records.
        boolean lbData = true;
        
        lbData = checkForTrue(checkForElementKey(asKeyID,0,0,"R"),
                              "InTotal",
                              true);
        if (!lbData)
            return lbData;

        return checkForTrue(checkForApplyToPeers(0,aobjSQLRecord),
                              "InTotal",
                              true);
    }    
    
    //========================================================================
    private String checkForApplyToPeers(int aiApplyToColumn, SQLRecord aobjSQLRecord)
                            throws Exception
    //========================================================================
    {
        try
        {
            // With no record there is no trigger cell to compare, so peers cannot match.
            if (aobjSQLRecord == null)
                return null;

            // The table stays null until the public checkForApplyToPeers has registered at least
            // one peer.
            if (mobjApplyToPeers != null)
            {
                Enumeration lobjApplyToPeersEnum = mobjApplyToPeers.keys();
                ApplyToPeers lobjApplyToPeers = null;
                while (lobjApplyToPeersEnum.hasMoreElements())
                {
                    lobjApplyToPeers = (ApplyToPeers)mobjApplyToPeers.get(lobjApplyToPeersEnum.nextElement());
                    // Each stored peer compares its captured test value with this record's value
                    // in the trigger column, ignoring case. A null value on either side never matches.
                    // Table order is unspecified, so if several peers match the same apply-to
                    // column, which one is returned is not defined.
                    if (lobjApplyToPeers.getColumnTestValue() != null &&
                        lobjApplyToPeers.getColumnTestValue().equalsIgnoreCase((String)aobjSQLRecord.get(mobjSessionResultsMetaData.getColumnName(lobjApplyToPeers.getTriggerColumn()))))
                    {
                        // A matching trigger value is not enough; the peer must also target the
                        // column being asked about, and row-level callers pass 0.
                        if (lobjApplyToPeers.getApplyToColumn() == aiApplyToColumn)
                            return lobjApplyToPeers.getElementFormatKey();
                    }
                }
            }

            return null;
        }
        catch (Exception lobjException)
        {
            // Failures such as a missing column name or a non-String cell value are reported as
            // this generic exception.
            throw new Exception("Unable to process 'check for apply to peers' logic in ElementFormat");
        }
    }

    //========================================================================
    private ApplyToPeers getApplyToPeersFormatRecord(int aiTriggerColumn)
                            throws Exception
    //========================================================================
    {
        // The key is the trigger column number as text, which matches how the public
        // checkForApplyToPeers stores entries.
        if (mobjApplyToPeers.containsKey(CommonRtns.itoa(aiTriggerColumn)))
            return (ApplyToPeers)mobjApplyToPeers.get(CommonRtns.itoa(aiTriggerColumn));
        else
            return null;
    }

    //===========================================================================
    private DecimalFormat getColumnDecimalFormat(int aiApplyToColumn) throws Exception
    //===========================================================================
    {
        // The column-wide default record has key ID "0", with trigger and apply-to both equal to
        // the column and row type "*". Because the row type is "*", checkForElementKey also tries
        // the "R" and "T" records.
        return getDecimalFormat(checkForNull(checkForElementKey("0",aiApplyToColumn,aiApplyToColumn,"*"),"CellFormat"));
    }

    //===========================================================================
    private DecimalFormat getColumnNumberFormat(int aiApplyToColumn) throws Exception
    //===========================================================================
    {
        // Same column-wide record as above, but a missing CellFormat falls back to the
        // "####;-####" standard instead of the decimal one.
        return getNumberFormat(checkForNull(checkForElementKey("0",aiApplyToColumn,aiApplyToColumn,"*"),"CellFormat"));
    }

    //===========================================================================
    private String getCellStyle(int aiApplyToColumn) throws Exception
    //===========================================================================
    {
        // Returns the column-wide CellStyle, or null when the column record is missing or its
        // field is blank.
        return checkForNull(checkForElementKey("0",aiApplyToColumn,aiApplyToColumn,"*"),"CellStyle");
    }

    //===========================================================================
    private boolean isSignReversed(int aiApplyToColumn) throws Exception
    //===========================================================================
    {
        // The column-wide ReverseSign flag. It defaults to false, so only a stored 1 reverses the
        // sign.
        return checkForTrue(checkForElementKey("0",aiApplyToColumn,aiApplyToColumn,"*"),
                            "ReverseSign",
                            false);
    }

    //===============================================================
    private String checkForNull(String asElementFormatKey, String asParm)
    //===============================================================
    {
        try
        {
            // Hashtable.get throws NullPointerException for a null key, which is how a null from
            // checkForElementKey becomes null here. A missing record, a null table or a non-String
            // field fail the same way and are caught.
            SQLRecord lobjFormatRecord = (SQLRecord)mobjElementFormatInfo.get(asElementFormatKey);
            String lsData = (String)lobjFormatRecord.get(asParm);
            // A blank value counts as unset so the caller moves on to the next level of lookup.
            if (lsData == null || lsData.trim().length() == 0)
                return null;

            return lsData;
        }
        catch (Exception lobjException)
        {
            return null;
        }
    }

    //=========================================================================================
    private boolean checkForTrue(String asElementFormatKey, String asParm, boolean abDefault)
                         throws Exception
    //=========================================================================================
    {
        try
        {
            // The flag is read as an Integer: 1 gives true and 0 gives false. Any other number,
            // null, a non-Integer value, a missing record or a null key all give abDefault.
            SQLRecord lobjFormatRecord = (SQLRecord)mobjElementFormatInfo.get(asElementFormatKey);
            Integer lobjData = (Integer)lobjFormatRecord.get(asParm);
            if (lobjData != null && lobjData.intValue() == 1)
                return true;

            if (lobjData != null && lobjData.intValue() == 0)
                return false;

            else
                return abDefault;

        }
        catch (Exception lobjException)
        {
            return abDefault;
        }
    }    

    //=======================================================================
    private String checkForElementKey(String asKeyID,
                                      int aiTriggerColumn,
                                      int aiApplyToColumn,
                                      String asRowType) throws Exception
    //=======================================================================
    {
        try
        {
            // Without a key type no record can be addressed, so every lookup reports no key.
            if (msFormatKeyType == null)
                return null;
    
            String lsElementFormatKey = null;
    
            // A blank key ID or a negative column is treated as "no format" and not as an error.
            if (asKeyID == null || asKeyID.trim().length() < 1)
                return lsElementFormatKey;
    
            if (aiTriggerColumn < 0)
                return lsElementFormatKey;
    
            if (aiApplyToColumn < 0)
                return lsElementFormatKey;
    
            lsElementFormatKey = getElementFormatKey(asKeyID,
                                                     aiTriggerColumn,
                                                     aiApplyToColumn,
                                                     asRowType);

            // An exact match on key, columns and row type always wins.
            if (mobjElementFormatInfo.containsKey(lsElementFormatKey))
                return lsElementFormatKey;

            // A specific row type such as "H" next tries the "*" record, which applies to all row
            // types.
            if (!asRowType.equalsIgnoreCase("*"))
            {
                lsElementFormatKey = getElementFormatKey(asKeyID,
                                                         aiTriggerColumn,
                                                         aiApplyToColumn,
                                                         "*"); // all row types
    
                if (mobjElementFormatInfo.containsKey(lsElementFormatKey))
                    return lsElementFormatKey;
            }

            // Specific row types stop after the "*" try. Example: "H" tries the "H" record, then
            // the "*" record, then returns null.
            if (!asRowType.equalsIgnoreCase("*"))
                return null;

            // Only "*" callers, which are the column-wide defaults, get here. They try the "R"
            // record and then the "T" record, so "*" tries "*", then "R", then "T".
            lsElementFormatKey = getElementFormatKey(asKeyID,
                                                     aiTriggerColumn,
                                                     aiApplyToColumn,
                                                     "R"); // all rows

            if (mobjElementFormatInfo.containsKey(lsElementFormatKey))
                return lsElementFormatKey;

            lsElementFormatKey = getElementFormatKey(asKeyID,
                                                     aiTriggerColumn,
                                                     aiApplyToColumn,
                                                     "T"); // all trailers 

            if (!mobjElementFormatInfo.containsKey(lsElementFormatKey))
                return null;

            else
                return lsElementFormatKey;
        }
        catch (Exception lobjException)
        {
            // Any exception, such as a null row type or a null format table, gives null, so
            // callers fall through to their defaults.
            return null;
        }
    }    

    //==============================================================================
    private String getElementFormatKey(String asKeyID,
                                       int aiTriggerColumn,
                                       int aiApplyToColumn,
                                       String asRowType) throws Exception
    //==============================================================================
    {
        // Builds the key as the trimmed key ID, the trigger column text, the apply-to column text
        // and the trimmed row type, joined by hyphens. The table load and every lookup must build
        // it the same way.
        return (asKeyID.trim() + "-"+
                CommonRtns.itoa(aiTriggerColumn) + "-" +
                CommonRtns.itoa(aiApplyToColumn) + "-" +
                asRowType.trim()).toString();
    }

    //=============================================================================
    private void getElementFormatInfo_Proxy(String asElementID,boolean abPrimaryOrAltKey)throws Exception
    //=============================================================================
    {
       try
       {
            // Both parameters are ignored here. The format table is replaced by a new, empty
            // Hashtable.
            mobjElementFormatInfo = new Hashtable();
       }
        catch (Exception lobjException)
        {
			// Logs the failure and leaves the table null, so lookups fall back to their defaults.
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getElementFormatInfo_Proxy", 1L, 3,
                                             "Unable to retrieve element format information.", lobjException, mobjAppReqBlock);
            mobjElementFormatInfo = null;
        }
    }
            

    //=============================================================================
    private void getElementFormatInfo(String asElementID, boolean abPrimaryOrAltKey)
                                      throws Exception
    //=============================================================================
    {
        SQLResultSet lobjSQLResultSet = null;
        DBObject lobjEFIDBObject = null;
        SQLRecord lobjSQLRecord = null;
        String lsParms[] = null;
        String lsKey = null;

        try
        {
            // The database object comes from the request block and is closed in the finally block
            // below.
            lobjEFIDBObject = mobjAppReqBlock.gobjGetDBObject();

            mobjElementFormatInfo = new Hashtable();
            
            lsParms = new String[1];
            lsParms[0] = asElementID;

            // Calls the op_GetElementFormat stored procedure with the element ID as its only
            // parameter and stores each returned row as one format record.
            lobjSQLResultSet = lobjEFIDBObject.executeSelectSP("{call op_GetElementFormat(?)}",
                                                               lsParms,
                                                               1);
            while(lobjSQLResultSet.next())
            {
                lobjSQLRecord = lobjSQLResultSet.getSQLRecord();
                // The key ID is an Integer column converted to text, and the AltKeyID branch reads
                // a String. The trigger and apply-to Integers are unboxed into int parameters, so
                // a null column throws, and the catch then discards the whole table.
                if (abPrimaryOrAltKey)
                    lsKey = getElementFormatKey(((Integer)lobjSQLRecord.get("KeyID")).toString(),
                                                (Integer)lobjSQLRecord.get("TriggerColumn"),
                                                (Integer)lobjSQLRecord.get("ApplyToColumn"),
                                                (String)lobjSQLRecord.get("Row_Type"));
                else
                    lsKey = getElementFormatKey((String)lobjSQLRecord.get("AltKeyID"),
                                                (Integer)lobjSQLRecord.get("TriggerColumn"),
                                                (Integer)lobjSQLRecord.get("ApplyToColumn"),
                                                (String)lobjSQLRecord.get("Row_Type"));

                // Rows that build the same key overwrite one another, so the last row returned
                // wins.
                mobjElementFormatInfo.put(lsKey,lobjSQLRecord);
            }
        }
        catch (Exception lobjException)
        {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getElementFormatInfo", 1L, 3,
                                             "Unable to retrieve element format information.", lobjException, mobjAppReqBlock);
            // A failed load is logged and leaves the table null, so all later queries return their
            // defaults.
            mobjElementFormatInfo = null;
        }
        finally
        {
            // The result set is closed first and errors from that close are ignored. The database
            // object is closed in the inner finally, so it runs even when closing the result set
            // fails.
            try
            {
                if (lobjSQLResultSet != null)
                    lobjSQLResultSet.close();
            }
            catch (Exception lobjException){}
            finally
            {
                lobjSQLResultSet = null;
                
                if (lobjEFIDBObject != null)
                    lobjEFIDBObject.close();
                
                lobjEFIDBObject = null;
            }                                                            
        }
    }
    
    /**
     * Holds true, false and null display labels parsed from "true;false;null" text. The defaults
     * are Yes, No and No.
     */
    class CompoundBooleanFormat
    {
        private String msPattern = null;
        private String msTrue    = "Yes";
        private String msFalse   = "No";
        private String msNull    = "No";

        public CompoundBooleanFormat(String asFormatString)
        {
            try
            {
                // The raw text, including null, is kept for toPattern before the parsing below
                // replaces it.
                msPattern = asFormatString;

                // String.split drops trailing empty parts, so a trailing ";" gets a space appended
                // to keep the final slot. Example: "Y;N;" becomes "Y;N; " and splits into Y, N and
                // a single space for the null label.
                if (asFormatString == null)
                    asFormatString = "Yes;No";
                else if (asFormatString.trim().endsWith(";"))
                    asFormatString = new StringBuffer().append(asFormatString).append(" ").toString();

                // Only the parts present replace the defaults. Example: "On;Off" sets true to On
                // and false to Off and leaves the null label as No. Parts beyond the third are
                // ignored.
                String[] lsFormatParts = asFormatString.split(";");
                if (lsFormatParts.length >= 1)
                    msTrue = lsFormatParts[0];

                if (lsFormatParts.length >= 2)
                    msFalse = lsFormatParts[1];

                if (lsFormatParts.length >= 3)
                    msNull = lsFormatParts[2];
            }
            catch (Exception lobjException)
            {
            }
        }

        public String getTrueString()
        {
            return msTrue;
        }
        
        public String getFalseString()
        {
            return msFalse;
        }
        
        public String getNullString()
        {
            return msNull;
        }

        public String toPattern()
        {
            return msPattern;
        }
    }


    /**
     * Builds a new parser for each call; nothing is cached.
     */
    public CompoundBooleanFormat getCompoundBooleanFormat(String asFormatString)
    {
        return new CompoundBooleanFormat(asFormatString);
    }

    /**
     * Parses "datePattern;nullText" into a SimpleDateFormat and the text to show for null dates.
     * The null text defaults to empty.
     */
    class CompoundDateFormat
    {
        private String msPattern = null;
        /**
         * Keeps SimpleDateFormat's default locale pattern until applyPattern succeeds.
         */
        private SimpleDateFormat lobjDateFormat = new SimpleDateFormat();
        private String msNull    = "";

        public CompoundDateFormat(String asFormatString)
        {
            try
            {
                msPattern = asFormatString;

                // A null input formats as dd-MMM-yyyy, but toPattern still returns null.
                if (asFormatString == null)
                    asFormatString = "dd-MMM-yyyy";
                else if (asFormatString.trim().endsWith(";"))
                    asFormatString = new StringBuffer().append(asFormatString).append(" ").toString();

                String[] lsFormatParts = asFormatString.split(";");
                // An invalid pattern throws IllegalArgumentException. The empty catch then leaves
                // the default formatter and the empty null text in place.
                if (lsFormatParts.length >= 1)
                    lobjDateFormat.applyPattern(lsFormatParts[0]);

                // The null text is taken only when there are exactly two parts. Example:
                // "d/M/y;n/a" gives "n/a", while a third part leaves the null text empty.
                if (lsFormatParts.length == 2)
                    msNull = lsFormatParts[1];
            }
            catch (Exception lobjException)
            {
            }
        }

        public SimpleDateFormat getDateFormat()
        {
            return lobjDateFormat;
        }
        
        public String getNullString()
        {
            return msNull;
        }

        public String toPattern()
        {
            return msPattern;
        }
    }

    public CompoundDateFormat getCompoundDateFormat(String asFormatString)
    {
        return new CompoundDateFormat(asFormatString);
    }

    /**
     * Parses "positive;negative;zero;null" sections. The zero and null sections may be either
     * DecimalFormat patterns or literal text to display in place of the number.
     */
    class CompoundDecimalFormat
    {
        private String msPattern = null;
        private DecimalFormat mobjDecimalFormat = new DecimalFormat();
        
        private boolean       isNullFormatString  = false;
        private String        msNullFormat        = null;
        private DecimalFormat mobjNullFormat      = new DecimalFormat();
        
        private boolean       isZeroFormatString  = false;
        private String        msZeroFormat        = null;
        private DecimalFormat mobjZeroFormat      = new DecimalFormat();

        public CompoundDecimalFormat(String asFormatString)
        {
            String[] lsFormatParts = null;
            Pattern pattern        = null;
            Matcher matcher        = null;

            // Exceptions such as an invalid pattern are swallowed, so the object keeps whatever
            // state it had reached when the failure happened.
            try
            {
                msPattern = asFormatString;

                // A null input uses the standard decimal pattern, while toPattern returns null.
                if (asFormatString == null)
                    asFormatString = MS_STANDARDDECIMALFORMAT;

                if (asFormatString.trim().endsWith(";"))
                    asFormatString = new StringBuffer().append(asFormatString).append(" ").toString();

                lsFormatParts = asFormatString.split(";");
                // Only the first two sections go into the main formatter, as DecimalFormat's own
                // positive;negative syntax, so the zero and null sections never reach applyPattern
                // here.
                if (lsFormatParts.length == 1)
                    mobjDecimalFormat.applyPattern(lsFormatParts[0]);
                else
                    mobjDecimalFormat.applyPattern(new StringBuffer().append(lsFormatParts[0])
                                                                     .append(";")
                                                                     .append(lsFormatParts[1]).toString());

                // A section holding any of $, #, 0 or % is compiled as a pattern; otherwise it is
                // literal text. Example: "#,##0;(#,##0);-" shows zero as the literal "-". With
                // fewer than three sections the zero formatter is the main formatter instance.
                if (lsFormatParts.length >= 3)
                {
                    pattern = Pattern.compile("[\\$#0\\%]");
                    matcher = pattern.matcher(lsFormatParts[2]);
                    if (matcher.find())
                        mobjZeroFormat.applyPattern(lsFormatParts[2]);
                    else
                    {
                        msZeroFormat = lsFormatParts[2];        
                        isZeroFormatString = true;
                    }
                }
                else
                    mobjZeroFormat = mobjDecimalFormat;

                // The null section follows the same pattern-or-text rule. Without a fourth section
                // the null formatter shares the main formatter instance.
                if (lsFormatParts.length >= 4)
                {    
                    pattern = Pattern.compile("[\\$#0\\%]");
                    matcher = pattern.matcher(lsFormatParts[3]);
                    if (matcher.find())
                        mobjNullFormat.applyPattern(lsFormatParts[3]);
                    else
                    {
                        msNullFormat = lsFormatParts[3];        
                        isNullFormatString = true;
                    }
                }
                else
                    mobjNullFormat = mobjDecimalFormat;

            }
            catch (Exception lobjException)
            {
            }
        }

        public DecimalFormat getDecimalFormat()
        {
            return mobjDecimalFormat;
        }

        public boolean isZeroFormatString()
        {
            return isZeroFormatString;
        }

        /**
         * Null unless isZeroFormatString is true, meaning the zero section was literal text.
         */
        public String getZeroFormatString()
        {
            return msZeroFormat;
        }

        /**
         * When only one or two sections were given, this is the same object as getDecimalFormat.
         */
        public DecimalFormat getZeroFormatNumeric()
        {
            return mobjZeroFormat;
        }

        public boolean isNullFormatString()
        {
            return isNullFormatString;
        }

        public String getNullFormatString()
        {
            // Null unless isNullFormatString is true, meaning the null section was literal text.
            return msNullFormat;
        }

        public DecimalFormat getNullFormatNumeric()
        {
            // When fewer than four sections were given, this is the same object as
            // getDecimalFormat.
            return mobjNullFormat;
        }
        
        public String toPattern()
        {
            return msPattern;
        }
    }

    /**
     * Builds a new parser for each call; nothing is cached.
     */
    public CompoundDecimalFormat getCompoundDecimalFormat(String asFormatString)
    {
        return new CompoundDecimalFormat(asFormatString);
    }

    //=============================================================================
    public DecimalFormat getDecimalFormat(String asIPFormat) throws Exception
    //=============================================================================
    {
        // A non-null pattern gives a new DecimalFormat each time, and an invalid pattern throws
        // IllegalArgumentException. Null gives the shared standard decimal instance.
        if (asIPFormat != null)
        {
            return new DecimalFormat(asIPFormat);
        }
        else
            return mobjStandardDecimalFormatter;
    }

    //=============================================================================
    private DecimalFormat getIntegerFormat(String asIPFormat) throws Exception
    //=============================================================================
    {
        // Same as getDecimalFormat(String), except that null gives the shared integer standard "#
        // ;-#".
        if (asIPFormat != null)
        {
            return new DecimalFormat(asIPFormat);
        }
        else
            return mobjStandardIntegerFormatter;
    }

    //=============================================================================
    private DecimalFormat getNumberFormat(String asIPFormat) throws Exception
    //=============================================================================
    {
        // Same as getDecimalFormat(String), except that null gives the shared "####;-####" number
        // standard.
        if (asIPFormat != null)
        {
            return new DecimalFormat(asIPFormat);
        }
        else
            return mobjStandardNumberFormatter;
    }

    //=============================================================================
    private DateFormat getShortDateFormat(int aiIPFormat) throws Exception
    //=============================================================================
    {
        // a negative style means no style was configured, so use the standard one
        if (aiIPFormat >= 0)
            return DateFormat.getDateTimeInstance(aiIPFormat,aiIPFormat);
        else        
          return mobjStandardDateFormatter;
    }

    //==============================  
    private Format getDateFormatCustom(String asDateFormat) 
    //==============================   
    {	
    	// Builds a new formatter on each call. The public caller passes only non-blank column
    	// formats.
    	return new SimpleDateFormat(asDateFormat);
    }       
    
    

    
    
    
    /**
     * Records one peer rule: the trigger column, the column it styles, the trigger cell value
     * captured when the rule was registered, and the format record key to use.
     */
    class ApplyToPeers
    {
        /**
         * The -1 defaults are always replaced by the constructor arguments.
         */
        int  miTriggerColumn = -1;
        int  miApplyToColumn = -1;
        String msColumnTestValue = null;
        String msElementFormatKey = null;
        
        public ApplyToPeers(int aiTriggerColumn,int aiApplyToColumn,
                            String asColumnTestValue,String asElementFormatKey)
        {
            miTriggerColumn = aiTriggerColumn;
            miApplyToColumn = aiApplyToColumn;
            msColumnTestValue = asColumnTestValue;
            msElementFormatKey = asElementFormatKey;
        }

        public int getTriggerColumn() {return miTriggerColumn;} 
        public int getApplyToColumn() {return miApplyToColumn;}
        public String getColumnTestValue()  {return msColumnTestValue;}
        public String getElementFormatKey() {return msElementFormatKey;}
    }

    //=========================================================================================
    public void checkForApplyToPeers(String asKeyID, int aiApplyToColumn, String asRowType, SQLRecord aobjSQLRecord) throws Exception
    //=========================================================================================
    {
        // Tries every column 1 to the record size as a trigger. Column names come from the session
        // metadata by 1-based position. The format table is addressed through checkForElementKey,
        // so a blank key ID or a negative apply-to column registers nothing.
        ApplyToPeers lobjApplyToPeers = null;		
		for (int liSub = 1; liSub <= aobjSQLRecord.size(); liSub++)
		{
            // A column becomes a peer trigger only when its format record stores 1 in
            // ApplyToPeers.
            if (checkForTrue(checkForElementKey(asKeyID,liSub,aiApplyToColumn,asRowType),
                             "ApplyToPeers",
                             false) == true)
            {
                // Captures this record's trigger cell as the test value. Example: trigger column 3
                // holding "TOTAL" registers a peer, and a later row whose column 3 equals "total",
                // ignoring case, then takes this format key. A non-String cell throws
                // ClassCastException out of this method.
                lobjApplyToPeers = new ApplyToPeers(liSub,aiApplyToColumn,
                                                    (String)aobjSQLRecord.get(mobjSessionResultsMetaData.getColumnName(liSub)),
                                                    checkForElementKey(asKeyID,liSub,aiApplyToColumn,asRowType));        
                    
                // Created only on the first peer, so the lookup side sees null until then.
                if (mobjApplyToPeers == null)
                    mobjApplyToPeers = new Hashtable();

                // Entries are keyed only by trigger column, so a later call replaces the peer for
                // the same trigger column even if it targets a different apply-to column.
                mobjApplyToPeers.put(CommonRtns.itoa(liSub),lobjApplyToPeers);
            }
        }
    }
}
