/*
 * Renders a tabular report from a session result set through named template sections. Output is
 * HTML by default, or fo, xml or csv templates once one of the initializer methods has run. Each
 * method writes or returns one section (init, setup, headers, paging and search controls, column
 * headings, footer), filling placeholders such as [COL_HEADING], [SORT_LINK] or [COLOR] column by
 * column. Column metadata arrays and the per-column format objects are 1-based and built from
 * SessionResultsMetaData. setFormatObjects stores formatters in an array that formatCell reads per
 * cell, and setColumnColor and setColumnCellStyle rewrite the template sections in place, so later
 * section reads see the filled-in colors and styles.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElementColumn;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log.Hierarchy;

/**
 * Most template lookups lowercase the page name and add a section suffix, e.g. page 'Sales' with
 * '.report header' reads 'sales.report header', so a template must define every section the called
 * methods read.
 */
public class HTMLReportWithPaging extends HTMLPage{

    private static final String MS_CLASSNAME = "HTMLReportWithPaging";

    /**
     * Upper bound on an Excel worksheet name, available to subclasses.
     */
    protected static final int MI_MAXIMUM_WORKSHEET_NAME_LEN = 30;  // maximum length of worksheet name in Excel


    /**
     * Sizes the header, total and header-field arrays below when they are created; changing it
     * afterwards does not resize arrays already built by the field initializers.
     */
    protected int iMaxLevels = 20;
    /**
     * Shared scratch text: several methods leave the section they built here, so its content
     * reflects only the latest call.
     */
    protected String sHTMLText = null;

    protected String[] sHeaders = new String[iMaxLevels];
    protected String sDetail = null;
    protected String[] sTotals = new String[iMaxLevels];

    protected String msFooterSection = null;
    /**
     * Filler text for empty cells: HTML non-breaking spaces by default, empty for PDF, three
     * spaces for Excel and CSV, and overridable per page by setSpacer.
     */
    protected String sSpacing = "&nbsp;&nbsp;&nbsp;";
    /**
     * Template family in use; the initializers switch it to fo, xml or csv.
     */
    protected String msTemplateType = "html";

    protected String[] sHeaderFields = new String[iMaxLevels];

    /**
     * Rounds to whole numbers, adds a trailing space to positives and wraps negatives in
     * parentheses, e.g. 1234 prints as '1,234 ' and -1234 as '(1,234)', so digits line up in a
     * column.
     */
    protected DecimalFormat numberFormatter = new DecimalFormat("#,### ;(#,###)");
    protected DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Plain numbers with up to four decimals and no grouping, e.g. 1234.56789 gives 1234.5679.
     */
    protected DecimalFormat sylkNumberFormatter = new DecimalFormat("####.####;-####.####");
    /**
     * Long UK date; createHeader and createCustomSylkHeader uppercase its output for the as-of
     * text.
     */
    protected DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.UK);

    protected String thisLine = null;
    /**
     * Per-column formatter slots indexed from 1; each holds a String field name or a DecimalFormat
     * or compound format object, and formatCell picks its branch by that type.
     */
    protected Object[] mmFormatObjects;

    /**
     * Set from the Debug request parameter; when on, responses go out as text/html instead of the
     * download type.
     */
    protected boolean mbDebug = false;

    protected String[] columnType = null;
    /**
     * formatCell reads this field, not a local copy, when building its error messages.
     */
    protected String[] columnName = null;
    /**
     * Indexed by column from 1; getXMLElementColumns fills it, so it must already be allocated
     * with room for every column.
     */
    protected XMLElementColumn[] mobjXMLElementColumn;

    public boolean mbIsXMLElement = true;

    /**
     * Once set, the same prefix is reused for every later sort link.
     */
    private String msSortRequest = null; // URL prefix for the sort order links (may be set by the controlling object)

    public HTMLReportWithPaging(AppReqBlock aobjAppReqBlock) throws Exception{
        super(aobjAppReqBlock);
    }

    /**
     * Prepares PDF output: reads the Debug flag, sets the content type, creates fresh response
     * buffers, switches to the fo templates and clears the spacer.
     */
    protected void msInitializePDF() throws Exception{
        // Determine if debug printing requested (and if so) Set the response content type

        if( mobjHTTPParmset.getHTTPParameters().get("Debug")!=null)
            mbDebug = ((String)mobjHTTPParmset.getHTTPParameters().get("Debug")).equalsIgnoreCase( "ON" );

        // Debug output is sent as HTML so the generated markup can be viewed in a browser instead
        // of downloaded.
        if( mbDebug )
            mobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
        else
            mobjAppReqBlock.getHttpServletResponse().setContentType("application/pdf");

        // Use for debugging
        mobjLog = null;
        if( mobjLog == null )
            Hierarchy.getDefaultHierarchy() ;

        // New buffers replace any left over from an earlier initialization.
        mobjStringWriter = new StringWriter();
        mobjOutStream = new ByteArrayOutputStream();

        msTemplateType = "fo";

        sSpacing = "";
    }

    /**
     * Prepares Excel output the same way as the PDF initializer, using the xml templates and a
     * three-space spacer.
     */
    protected void msInitializeExcel() throws Exception{

        // Determine if debug printing requested (and if so) Set the response content type
        if( mobjHTTPParmset.getHTTPParameters().get("Debug")!=null)
            mbDebug = ((String)mobjHTTPParmset.getHTTPParameters().get("Debug")).equalsIgnoreCase( "ON" );

        if( mbDebug ) {
            mobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
        }
        else {
            mobjAppReqBlock.getHttpServletResponse().setContentType("application/vnd.ms-excel");
            // An attachment disposition makes browsers save the response as spreadsheet.xls
            // instead of displaying it.
            mobjAppReqBlock.getHttpServletResponse().setHeader("Content-disposition", "attachment; filename=spreadsheet.xls");
        }

        mobjStringWriter = new StringWriter();
        mobjOutStream = new ByteArrayOutputStream();

        msTemplateType = "xml";

        sSpacing = "   ";
    }

    /**
     * Prepares CSV output the same way, using the csv templates and a three-space spacer.
     */
    protected void msInitializeCSV() throws Exception{

        // Determine if debug printing requested (and if so) Set the response content type

        if( mobjHTTPParmset.getHTTPParameters().get("Debug")!=null)
            mbDebug = ((String)mobjHTTPParmset.getHTTPParameters().get("Debug")).equalsIgnoreCase( "ON" );

        if( mbDebug ) {
            mobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
        }
        else {
            mobjAppReqBlock.getHttpServletResponse().setContentType("text/plain");
            // Sent as a plain-text attachment named download.csv unless debugging.
            mobjAppReqBlock.getHttpServletResponse().setHeader("Content-disposition", "attachment; filename=download.csv");
        }

        mobjStringWriter = new StringWriter();
        mobjOutStream = new ByteArrayOutputStream();

        msTemplateType = "csv";

        sSpacing = "   ";
    }


//	##################################################################################################
//
//  	            			 Report Specific Protected Methods
//
//	##################################################################################################
    protected void createInit(String inHTMLSectionPage) throws Exception{

        try {
            // Writes the '<page>.init' section with the page name lowercased.
            super.writeResponse(mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".init"));
        }
        catch(Exception lobjException) {
            // Failures are rethrown as a plain Exception carrying only the message.
            throw new Exception(lobjException.getMessage());
        }
    }


    protected void createSetup(String inHTMLSectionPage) throws Exception{

        try {
            // Writes the '<page>.setup' section with the page name lowercased.
            super.writeResponse(mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".setup"));
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }
    }

    protected void setSpacer(String inHTMLSectionPage) {
        String lsSpacing = null;

        // A '<page>.spacer' section overrides sSpacing; the word none (any case, surrounding
        // blanks ignored) clears it, and with no such section the initializer's value stays.
        if( mobjHTMLTemplate.doesSectionExist(inHTMLSectionPage.toLowerCase() + ".spacer")) {

            lsSpacing = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".spacer");

            if( lsSpacing.trim().equalsIgnoreCase("none") )
                sSpacing = "";
            else
                sSpacing = lsSpacing;
        }
    }

    /**
     * Returns, without writing, the '<page>.report header' section with a fixed page title, the
     * report title and 'AS OF' followed by today's long UK date in uppercase.
     */
    protected String createCustomSylkHeader(String inHTMLSectionPage  ) throws Exception {

        String dAsOfDate;
        DBObject lobjDBObject = null;

        try {

            dAsOfDate = df.format(new java.util.Date()).toUpperCase();
            // A database object is taken from the request block and closed in the finally block
            // whether or not the header is filled.
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();

            String sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".report header");

            sHTMLText = replaceHTMLParm(sHTMLText, "[PAGE_TITLE]", "Flow Report");
            sHTMLText = replaceHTMLParm(sHTMLText, "[REPORT_TITLE]", getReportTitle() );
            sHTMLText = replaceHTMLParm(sHTMLText, "[AS_OF_DATE]", "AS OF " + dAsOfDate );

            return sHTMLText;
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }
        finally {
            if(lobjDBObject != null) {
                lobjDBObject.close();
            }
            lobjDBObject = null;
        }
    }

    //	***************************************
    //	Methods related to header section
    //	***************************************

    protected String createCustomSylkTableHeader(String inHTMLSectionPage) throws Exception {

        // Returns the table header row section, also leaving it in sHTMLText.
        sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase()  + ".table header row" );
        return sHTMLText;
    }

    /**
     * Returns the '<page>.row header caption' section with the report title filled in, opening and
     * closing a database object like createCustomSylkHeader.
     */
    protected String createRowHeaderCaption(String inHTMLSectionPage) throws Exception {

        DBObject lobjDBObject = null;

        try {
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();

            String sRowHeaderCaption = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".row header caption");

            sRowHeaderCaption = replaceHTMLParm(sRowHeaderCaption, "[ROW_HEADER_CAPTION]", getReportTitle() );

            return sRowHeaderCaption;
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }
        finally {
            if(lobjDBObject != null) {
                lobjDBObject.close();
            }
            lobjDBObject = null;
        }
    }

    /**
     * Builds and returns, without writing, one heading row: the '.simple column header row'
     * section, prefixed by '.page links' when the element has window links and that section
     * exists, filled from the last stack column to the last column. Each visible column fills
     * [COL_HEADING], the sort link placeholders and, for XLS, [RIGHT_JUSTIFY] and [X_COORD]. For
     * XLS, a type name found in the numeric or integer lists gets the right-justify code and any
     * other the left one; the lists are searched as substrings, so 'int' matches.
     */
    public String createColumnHeaders(String inHTMLSectionPage, SessionResultsMetaData aobjSessionResultsMetaData, String asOutputType) throws Exception {

        String sColName = null;
        final String rJustify = "F;P6;FI0R;";   // DEFINED for usage in XLS (numbers write to the right side)
        final String lJustify = "F;";   	    // defined for usage in XLS (alpha characters write to the left)

        // Both arrays are 1-based; these locals shadow the fields of the same name, which this
        // method leaves unchanged.
        String[] columnName = getColumnLabels(aobjSessionResultsMetaData);
        String[] columnType = getColumnType(aobjSessionResultsMetaData);

        String lsRSIndex;
        DBObject lobjDBObject = null;
        String lsSortLink;
        StringBuffer lsbNewColName = null;

        int x_coord;
        int thisCol;
        int colsToCheck;
        int columnOrdinal;
        int iTrimCaret;

        try {
            sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".simple column header row");

            if( mobjXMLElement.getHasWindowLinks() &&
                    mobjHTMLTemplate.doesSectionExist(inHTMLSectionPage.toLowerCase() + ".page links") )

                sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() +
                        ".page links") + sHTMLText;

            // Query string prefix for the sort links, built once for all columns.
            lsSortLink = setSortLink();

            // Starts at the last -STACK column, or column 1 when there is none, so stacked columns
            // before it get no heading.
            thisCol = getLastStackCol(aobjSessionResultsMetaData);

            colsToCheck = getAmountColumnCount(aobjSessionResultsMetaData);

            // Spreadsheet column number for the next visible column; it starts at 2 and advances
            // only for visible columns, e.g. with column 2 hidden, columns 1 and 3 get X 2 and 3.
            x_coord=2;
            sColName = columnName[thisCol];
            columnOrdinal = aobjSessionResultsMetaData.getRecordetOrdinal(columnName[thisCol]);

            /*
             * Loop through while the thisCol subscript is less than or equal to the number of columns in the heading
             * row.
             */
            while( thisCol<=colsToCheck ) {

            	// The XML definition is looked up by the column label; a label with no matching
            	// XML column falls back to the result set metadata.
            	XMLElementColumn lobjXMLElementColumn = (XMLElementColumn)mobjXMLElement.getElementColumns().get( columnName[thisCol] );
            	
            	boolean lbColumnProcessed = false;
            	boolean lbSortable = true;
                if( lobjXMLElementColumn != null ) {
                	if( ! lobjXMLElementColumn.getColumnHidden() ) {
                		String thisColHeader = appendToCell( lobjXMLElementColumn.getColumnLabel(), thisCol, colsToCheck );
                		sHTMLText = replaceHTMLParm(sHTMLText, "[COL_HEADING]", thisColHeader);
                	}
                	// A column with an XML definition counts as processed even when hidden, so the
                	// label-stripping branch below is not used for it.
                	lbColumnProcessed = true;

                	lbSortable = lobjXMLElementColumn.isSortable();
                }else {
                	// See if the element is set to sortable by default.
                	lbSortable = mobjXMLElement.isSortableByDefault(); 		
                }

                // Hidden comes from the XML definition when present, otherwise from the metadata
                // flag, where any value other than N hides the column.
                boolean lbHidden = false;
                if( lobjXMLElementColumn != null ) 
                	lbHidden = lobjXMLElementColumn.getColumnHidden();
                else
                	lbHidden = ! aobjSessionResultsMetaData.getColumnHidden(thisCol).equals("N");
                
                // Without an XML definition, the heading comes from the raw label with its
                // formatting keywords removed.
                if( ! lbColumnProcessed && aobjSessionResultsMetaData.getColumnHidden(thisCol).equals("N") && ! lbHidden ) {

                    //	Strip a leading '^' from the column name
                    if(sColName.startsWith("^")) {
                        iTrimCaret = 1;
                    }
                    else {
                        iTrimCaret=0;
                    }

                    // Rebuild the column name without the formatting keywords (space-delimited).
                    lsbNewColName = new StringBuffer();
                    // e.g. '^Amount -SUM -RIGHT' splits into '^Amount', '-SUM' and '-RIGHT'; the
                    // two keywords are dropped and the caret trimmed below, giving 'Amount'.
                    StringTokenizer lobjStringTokenizer = new StringTokenizer( sColName, " ", false );
                    String lsKeyWordList = " -HIGHLIGHT -NOREPEAT -STACK -SUM -GROUP -LINK -ID -PARM -NOTOTAL -LEFT -CENTER -RIGHT -XML -TREE -STYLE";
                    while( lobjStringTokenizer.hasMoreElements() ) {
						String lsElement = (String)lobjStringTokenizer.nextElement();

			            // && binds tighter than ||, so a token is dropped when it starts with a
			            // dash and is found in the keyword list, or when it starts with one of the
			            // value-carrying prefixes. The list test is a substring search, so a short
			            // dash token such as '-S' is also found and dropped.
			            if( lsKeyWordList.indexOf( lsElement )>0 && lsElement.startsWith( "-" )
			                    || lsElement.startsWith( "-ID" )
			                    || lsElement.startsWith( "-PARM" )
			                    || lsElement.startsWith( "-XML=" )
			                    || lsElement.startsWith( "-HIGHLIGHT=" )
			                    || lsElement.startsWith( "-STYLE=" ) ) {
			            	continue;
			            }
			            
                        lsbNewColName.append( lsElement + " " );
			              
                    }
                    sColName = lsbNewColName.toString();
                    sColName = sColName.substring( 0, sColName.length()  );

                    // Trims, then removes the leading caret when the label began with one; the
                    // caret stays on the first token because it does not start with a dash.
                    sColName = sColName.trim().substring(iTrimCaret).trim();

                    sColName = appendToCell(sColName,thisCol,colsToCheck);
                    sHTMLText = replaceHTMLParm(sHTMLText, "[COL_HEADING]", sColName);
                }

                if(!lbHidden) {

                    if( lbSortable ) {
                        // Sort values take the form <ordinal>R<result set index>, with a leading
                        // minus for descending, e.g. ordinal 3 in result set 0 gives &SRT=3R0 and
                        // &SRT=-3R0.
                        lsRSIndex = CommonRtns.itoa(miRsIndex);
                        
                        /* If the optional setting of SortOnColumn is used in the XML,
                         * then that column will be used as the sort column. 
                         */
                        String lsSortOnColumn;
                        // A non-blank SortOnColumn in the XML makes the link sort on that column's
                        // ordinal instead of this one's.
                        if( lobjXMLElementColumn != null &&  ! lobjXMLElementColumn.getSortOnColumn().trim().equals("") )
                        	lsSortOnColumn = lobjXMLElementColumn.getSortOnColumn();
                        else
                        	lsSortOnColumn = columnName[thisCol];
                        
                        String sHTMLSortText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage + ".sort column link");
                        sHTMLText = replaceHTMLParm(sHTMLText, "[SORT_LINK]", sHTMLSortText);
                        sHTMLText = replaceHTMLParm(sHTMLText, "[SORTLINK_ASC]", lsSortLink + "&SRT=" + aobjSessionResultsMetaData.getRecordetOrdinal(lsSortOnColumn) + "R" + lsRSIndex );
                        sHTMLText = replaceHTMLParm(sHTMLText, "[SORTLINK_DESC]", lsSortLink + "&SRT=-" + aobjSessionResultsMetaData.getRecordetOrdinal(lsSortOnColumn) + "R" + lsRSIndex);
    
                        // The flip link sorts ascending unless the request's current SRT is this
                        // column ascending, in which case it sorts descending, so clicking the
                        // same heading again reverses the order.
                        if( sHTMLText.indexOf("[SORTLINK_FLIP]")>-1 ) {
                            String lsFlipLink = lsSortLink + "&SRT=" + aobjSessionResultsMetaData.getRecordetOrdinal(lsSortOnColumn) + "R" + lsRSIndex;
                            if( mobjAppReqBlock.getHTTPParameters().get("SRT") !=null ) {
                                String lsCurrentSort = mobjAppReqBlock.getHTTPParameters().get("SRT").toString();
                                // The column currently sorted ascending flips to descending
                                if( lsCurrentSort.equals( aobjSessionResultsMetaData.getRecordetOrdinal(lsSortOnColumn) + "R" + lsRSIndex ) )
                                        lsFlipLink = lsSortLink + "&SRT=-" + aobjSessionResultsMetaData.getRecordetOrdinal(lsSortOnColumn) + "R" + lsRSIndex;
                            }
                            sHTMLText = replaceHTMLParm(sHTMLText, "[SORTLINK_FLIP]", lsFlipLink);
    
                            sHTMLText = replaceHTMLParm(sHTMLText, "[SORT_LINK_CLOSE]", "</a>");
                        }
                    }
                    else {
                        // Columns that cannot be sorted get their link placeholders blanked.
                        sHTMLText = replaceHTMLParm(sHTMLText, "[SORT_LINK]", "");
                        sHTMLText = replaceHTMLParm(sHTMLText, "[SORT_LINK_CLOSE]", "");
                    }

                    //	If Excel output type, determine if we should justify the cell contents to the right or left
                    //	based upon the column type

                    if( asOutputType.equals("XLS")) {
                        //
                        // Determine justification based on column's type
                        //
                        if(  " float numeric number money smallmoney decimal double single currency".indexOf(columnType[ thisCol ]) == -1)
                            if(  " int smallint integer long byte counter smallint".indexOf(columnType[ thisCol ]) == -1)
                                    sHTMLText = replaceHTMLParm(sHTMLText, "[RIGHT_JUSTIFY]", lJustify );
                        else
                            sHTMLText = replaceHTMLParm(sHTMLText, "[RIGHT_JUSTIFY]", rJustify );
                        else
                            sHTMLText = replaceHTMLParm(sHTMLText, "[RIGHT_JUSTIFY]", rJustify );

                        if( sColName.length() == 0 )
                            sColName=  sSpacing ;

                        // [X_COORD] receives this visible column's spreadsheet number.
                        sHTMLText = replaceHTMLParm(sHTMLText, "[X_COORD]", "" + x_coord );

                    }

                    x_coord++;
                }

                // The next label is read only while the index is still within the column count, so
                // the array is never read past its end.
                thisCol++;
                columnOrdinal++;

                //	Replace line breaks in the headings with spaces
                sHTMLText = replaceHTMLParm(sHTMLText, "<BR>"," ");
                if(thisCol<=colsToCheck)
                    sColName = columnName[thisCol];
            }

            sHTMLText = replaceHTMLParm(sHTMLText, "<BR>"," ");

            return sHTMLText;
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }
        finally {

            if( lobjDBObject != null )
                lobjDBObject.close();
            lobjDBObject = null;
        }
    }

    /**
     * Removes the first occurrence of a tag along with the first aiTrimCaret characters, but only
     * when the tag is found after position 0, e.g. ('^Name -SUM', ' -SUM', 1) gives 'Name'; a tag
     * at the very start leaves the string unchanged.
     */
    private String mfsRemoveTag(String asString, String asStringToRemove, int aiTrimCaret) {
        if( asString.indexOf(asStringToRemove )>0 )
            return  asString.substring( aiTrimCaret, asString.indexOf(asStringToRemove) ) + asString.substring( asString.indexOf(asStringToRemove) + asStringToRemove.length() );
        else
            return asString;


    }

    /**
     * Returns the highest-numbered column whose FO metadata contains -STACK, or -1 when there is
     * none or the element action is not exactly 'grid'.
     */
    private int mfiGetLastStackCol(SessionResultsMetaData aobjSessionResultsMetaData) throws Exception {
        String FOMetaData[] = null;
        boolean lbStackFnd=false;

        if( ! mobjXMLElement.getElementAction().equals("grid") )
            return -1;

        FOMetaData = getFOMetaData(aobjSessionResultsMetaData);

        try {

            int colsToCheck = getAmountColumnCount(aobjSessionResultsMetaData);

            // Scanning down from the last column makes the first match the last stacked column;
            // slot 0 is never checked, matching the 1-based arrays.
            for(int liSub=colsToCheck;liSub>0;liSub--) {
                if(FOMetaData[liSub].indexOf("-STACK")>=0)
                    return liSub;
            }
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }

        return -1;
    }

    /**
     * Maps 'none found' to column 1, so callers can use the result directly as the first column to
     * process.
     */
    public int getLastStackCol(SessionResultsMetaData aobjSessionResultsMetaData) throws Exception {
        try {
            int liRC = mfiGetLastStackCol(aobjSessionResultsMetaData);
            if( liRC!= -1 )
                return liRC;
            else
                return 1;
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }

    }


    //	***************************************
    //	Methods related to detail record area
    //	***************************************

    protected void createPrevNextBtnsAndSearch(String inHTMLSectionPage, int aiPageNumber, int aiTotalPages, String asSearchText, String asSearchResultsText) throws Exception {

        // Writes the paging form: previous button, optional page-number links, next button, search
        // field, find-next control and optional search message, each from its own section. Every
        // link repeats the current request's parameters with only the page number rewritten.
        String sNextPageURL;
        String sPreviousPageURL;
        String sURL = "";
        String sNextButtonStatus;
        String sPreviousButtonStatus;
        String sSearchURL;
        boolean lbPageNumberFound = false;

        //  Remove any of the former search parameters when the Search ( Next ) button has been clicked
        Enumeration e = mobjHttpServletRequest.getParameterNames();
        String lsParmName;

        // Copies each parameter except SEARCH and FNSEARCH as an encoded name=value& pair and
        // notes whether a PG parameter is present.
        while (e.hasMoreElements()) {
            lsParmName = (String) e.nextElement();
            if(!lsParmName.equalsIgnoreCase("SEARCH") && !lsParmName.equalsIgnoreCase("FNSEARCH")) {
                String lsParmValue = mobjHttpServletRequest.getParameter(lsParmName);
                sURL += URLEncoder.encode(lsParmName, "UTF-8") + "=" + (lsParmValue == null ? "" : URLEncoder.encode(lsParmValue, "UTF-8")) + "&";
            }
            if(lsParmName.equalsIgnoreCase("PG") )
                lbPageNumberFound = true;
        }

        // Drops the trailing '&'.
        sURL = sURL.substring(0,sURL.length()-1);

        // Without a PG parameter the links start from page 1, e.g. 'ELM=7' becomes 'ELM=7&PG=1'.
        sURL = lbPageNumberFound ? sURL : sURL + "&PG=1";

        sURL = CommonRtns.replaceAll(sURL, " ", "+");

        sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() +  ".paging form header");
        super.writeResponse(sHTMLText);

        // Next and previous shift PG by one from the current page, e.g. page 3 gives PG=4 and
        // PG=2; the search link keeps the page and targets the servlet name instead of the request
        // URI.
        sNextPageURL = mobjHttpServletRequest.getRequestURI() + "?" + mfsRebuildURL( sURL, aiPageNumber, "Next");
        sPreviousPageURL = mobjHttpServletRequest.getRequestURI() + "?" + mfsRebuildURL( sURL, aiPageNumber, "Previous");
        sSearchURL = mobjAppReqBlock.gobjGetAppGlobal().getServletName() + "?" + mfsRebuildURL( sURL, aiPageNumber, null );

        // Set the button state (on or off) depending the current page

        sPreviousButtonStatus = aiPageNumber==1 ? "off" : "on";
        // Next is off on the last page and when there are no pages; previous is off only on page
        // 1.
        sNextButtonStatus = aiPageNumber==aiTotalPages || aiTotalPages==0 ? "off" : "on";

        // Navigation buttons are written only when there is more than one page.
        if( aiTotalPages>1 ) {

            sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".previous " + sPreviousButtonStatus );
            sHTMLText = replaceHTMLParm(sHTMLText, "[PREVIOUS]", sPreviousPageURL);
            super.writeResponse(sHTMLText);
        }

        // Page-number links need both several pages and a '.goto page' section; the current page
        // uses the disabled section, which gets no link.
        if( aiTotalPages>1 && mobjHTMLTemplate.doesSectionExist(inHTMLSectionPage.toLowerCase() + ".goto page") ) {

            sHTMLText = mobjHTMLTemplate.getHTMLSection( inHTMLSectionPage.toLowerCase() + ".goto page header" );
            super.writeResponse(sHTMLText);

            String lsGotoSection = mobjHTMLTemplate.getHTMLSection( inHTMLSectionPage.toLowerCase() + ".goto page" );
            String lsGotoSectionDisabled = mobjHTMLTemplate.getHTMLSection( inHTMLSectionPage.toLowerCase() + ".goto page disabled" );

            for( int i = 1; i <= aiTotalPages; i++ ) {

                if( i==aiPageNumber ) {
                    sHTMLText = lsGotoSectionDisabled;
                    sHTMLText = replaceHTMLParm(sHTMLText, "[PAGE_NUM]", CommonRtns.itoa(i) );
                }
                else {
                    sHTMLText = lsGotoSection;
                    // Passing i-1 with Next makes the link's PG equal i, e.g. the link for page 5
                    // carries PG=5.
                    sHTMLText = replaceHTMLParm(sHTMLText, "[GOTO_PAGE]", mobjHttpServletRequest.getRequestURI() + "?" + mfsRebuildURL( sURL, i-1, "Next") );
                    sHTMLText = replaceHTMLParm(sHTMLText, "[PAGE_NUM]", CommonRtns.itoa(i) );
                }
                super.writeResponse(sHTMLText);
            }

            sHTMLText = mobjHTMLTemplate.getHTMLSection( inHTMLSectionPage.toLowerCase() + ".goto page footer");
            super.writeResponse(sHTMLText);
        }

        if( aiTotalPages>1 ) {
            sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".next " + sNextButtonStatus);
            sHTMLText = replaceHTMLParm(sHTMLText, "[NEXT]", sNextPageURL);
            super.writeResponse(sHTMLText);
        }

        sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".searchtext field");

        if( asSearchText != null )
            sHTMLText = replaceHTMLParm(sHTMLText, "[SEARCH_TEXT]", asSearchText);
        else
            sHTMLText = replaceHTMLParm(sHTMLText, "[SEARCH_TEXT]", " ");

        sHTMLText = replaceHTMLParm(sHTMLText, "[SEARCHURL]", sSearchURL);
        super.writeResponse(sHTMLText);

        sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".findnext on");
        super.writeResponse(sHTMLText);


        // The search message section is written only when a results text is given.
        if( asSearchResultsText != null ) {
            sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".searchmsg");
            sHTMLText = replaceHTMLParm(sHTMLText, "[SEARCHMSG]", asSearchResultsText);
            super.writeResponse(sHTMLText);
        }

        sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".paging form footer");
        super.writeResponse(sHTMLText);
    }

    /**
     * Writes '<template>.report header' with the title and subtitle; the template name is used as
     * given, not lowercased.
     */
    protected void createReportHeader(String asTemplate) throws Exception {

        String sHTMLText = null;

        try {

            sHTMLText = mobjHTMLTemplate.getHTMLSection( asTemplate + ".report header" );

            sHTMLText = CommonRtns.replaceAll( sHTMLText, "[REPORT_TITLE]", getReportTitle() );
            sHTMLText = replaceHTMLParm( sHTMLText, "[SUB-TITLE]", sSubTitle );

            super.writeResponse( sHTMLText );
        }
        catch(Exception lobjException) {
            // Any failure is reported with this fixed message instead of the underlying one.
            throw new Exception("Unable to create header section of report (title and subtitle section)");
        }
    }

    /**
     * Like createCustomSylkHeader but writes the section instead of returning it, and does not
     * fill [PAGE_TITLE].
     */
    protected void createHeader(String inHTMLSectionPage) throws Exception {

        String dAsOfDate = null;
        DBObject lobjDBObject = null;

        try {
            dAsOfDate = df.format(new java.util.Date()).toUpperCase();

            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();

            String sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".report header");

            sHTMLText = replaceHTMLParm(sHTMLText, "[REPORT_TITLE]", getReportTitle() );
            sHTMLText = replaceHTMLParm(sHTMLText, "[AS_OF_DATE]", "AS OF " + dAsOfDate );

            super.writeResponse( sHTMLText );
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }
        finally {
            if(lobjDBObject != null)
                lobjDBObject.close();
            lobjDBObject = null;
        }
    }

    //	******************************************************
    //	Methods related to creating the column headers and
    //	populating the data values
    //	******************************************************

    public void createTableHeader( String inHTMLSectionPage ) throws Exception {

        // Writes the table header row section unchanged; the same text stays in sHTMLText.
        try {
            sHTMLText = mobjHTMLTemplate.getHTMLSection( inHTMLSectionPage.toLowerCase() + ".table header row" );
            super.writeResponse( sHTMLText );
        }
        catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * Returns the footer with print time, element ID and, for paging elements, 'Page X of Y',
     * where zero total pages shows as 1, e.g. page 1 of 0 reads 'Page 1 of 1'; other elements get
     * a single space there.
     */
    public String createFooter(String inHTMLSectionPage, int aiPageNumber, int aiTotalPages  ) throws Exception{

        try{

            String sFooter = mobjHTMLTemplate.getHTMLSection( inHTMLSectionPage.toLowerCase() + ".footer" );

            sFooter = CommonRtns.replaceAll(sFooter, "[PRINT_DATE]", CommonRtns.gfsGetCurrentDateTime() );
            sFooter = CommonRtns.replaceAll(sFooter, "[REPORT_ID]", mobjHTTPParmset.getElementID() );

            if( mobjXMLElement.getIsPaging() )
                sFooter = replaceHTMLParm(sFooter, "[PAGE_X_OF_Y]", "Page " + CommonRtns.itoa(aiPageNumber)+ 	" of " + CommonRtns.itoa(aiTotalPages==0 ? 1 : aiTotalPages ) );
            else
                sFooter = replaceHTMLParm(sFooter, "[PAGE_X_OF_Y]", " " );

            return sFooter;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    public String getFooterSection() {
        return msFooterSection;
    }

    /**
     * Fills the [ITEM] placeholder of the given section with one value.
     */
    public String writeItem(String asTemplateSection, String asItem) throws Exception {
        return replaceHTMLParm( asTemplateSection, "[ITEM]", asItem );
    }

    /**
     * Counts columns whose FO metadata does not start with '^' and halves the count, rounding
     * down, e.g. 5 such columns give 2 levels.
     */
    public int getReportLevelCount(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int iColumns = 0;
        try {
            for(int i=1;i<=aobjResultSetMetaData.getColumnCount();i++){
                if( ! aobjResultSetMetaData.getFOMetaData(i).startsWith("^") )
                    iColumns++;
            }
            return iColumns/2;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * Returns the full column count, hidden columns included; callers use it as the last 1-based
     * column index.
     */
    public int getAmountColumnCount(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int iColumns = 0;

        try {
            iColumns = aobjResultSetMetaData.getColumnCount();
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }

        return iColumns;
    }

    /**
     * For the listed actions (exact, case-sensitive names) counts -STACK columns after the first,
     * e.g. three stacked columns give 2; for any other action counts columns whose metadata starts
     * with '^'.
     */
    public int getStackedColumnCount(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int iColumns = 0;
        boolean lbStackFnd = false;

        try{
            if( mobjHTTPParmset.getAction().equals("Grid") ||
                    mobjHTTPParmset.getAction().equals("List") 	||
                    mobjHTTPParmset.getAction().equals("Edit")	||
                    mobjHTTPParmset.getAction().equals("Document") ||
                    mobjHTTPParmset.getAction().equals("PDF") ||
                    mobjHTTPParmset.getAction().equals("Chart") ||
                    mobjHTTPParmset.getAction().equals("Sylk")
            ){
                for(int i=1;i<=aobjResultSetMetaData.getColumnCount();i++){
                    if(aobjResultSetMetaData.getFOMetaData(i).indexOf("-STACK")>=0){
                        if(lbStackFnd)
                            iColumns = iColumns + 1;
                        lbStackFnd = true;
                    }
                }
            }else{
                for(int i=1;i<=aobjResultSetMetaData.getColumnCount();i++){
                    if(aobjResultSetMetaData.getFOMetaData(i).startsWith("^"))
                        iColumns = iColumns + 1;

                }
            }
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
        return iColumns;
    }

    public int[] getColumnDisplaySizes(String[] columnName, SessionResultsMetaData aobjResultSetMetaData  ) throws Exception{

        // Widths are packed into consecutive slots from 1 for visible columns only, so slot
        // numbers differ from column numbers once a column is hidden.
        int[] liColumnDisplaySizes = new int[aobjResultSetMetaData.getColumnCount()+1];
        int iColumns = 0;

        try {
            for(int i=1;i<=aobjResultSetMetaData.getColumnCount();i++){
                if(aobjResultSetMetaData.getColumnHidden(i).equals("N")){

                    // Widen the column if its name is longer than the display size
                    if(columnName[i].length()>= aobjResultSetMetaData.getColumnDisplaySize(i)-2){
                        iColumns++;
                        liColumnDisplaySizes[iColumns] = columnName[i].length()+2;
                    }else{
                        iColumns++;
                        liColumnDisplaySizes[iColumns] = aobjResultSetMetaData.getColumnDisplaySize(i);
                    }
                }
            }
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }

        return liColumnDisplaySizes;
    }

    /**
     * Counts columns whose hidden flag is exactly 'N'.
     */
    public int getVisibleColumnCount(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int iColumns = 0;

        try {
            for(int i=1;i<=aobjResultSetMetaData.getColumnCount();i++){
                if( aobjResultSetMetaData.getColumnHidden(i).equals("N") )
                    iColumns = iColumns + 1;
            }
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }

        return iColumns;
    }

    public int getColumnCount(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        try {
            return aobjResultSetMetaData.getColumnCount();
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    // This method binds the query column names to the XML columns.
    protected void getXMLElementColumns( String[] columnName, int aiColumnCount) {

    	// Bind the column name in the resultset to an XML column name.
    	for ( int i=1; i<=aiColumnCount; i++)  {

    		// Only names defined in the XML fill a slot; other slots keep whatever value they
    		// already had.
    		if( mobjXMLElement.getElementColumns().containsKey(columnName[i]) )
    			mobjXMLElementColumn[i] = (XMLElementColumn)mobjXMLElement.getElementColumns().get(columnName[i]);
    		
    		// At deep debug level each binding is logged, showing '(undefined)' for an empty slot.
    		if( AppLogger.isDeepDebug() )
    			AppLogger.logger.debug("Query Column Name=" + columnName[i] + "; XML Column Name=" + ( mobjXMLElementColumn[i] == null ? "(undefined)" : mobjXMLElementColumn[i].getColumnName() ) );

    	} //End for


    }

    /**
     * Column names in slots 1..n; slot 0 stays null so indexes match the metadata's 1-based
     * columns.
     */
    public String[] getColumnNames(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int iCols;
        int thisCol;
        String[] colName = null;

        try {

            iCols = aobjResultSetMetaData.getColumnCount();
            thisCol = 1;

            colName = new String[ iCols + 1 ];

            for(int i=1;i<=iCols;i++){
                colName[thisCol] = aobjResultSetMetaData.getColumnName(i);
                thisCol++;
            }

            return colName;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * FO metadata strings in the same 1-based layout; these carry the -STACK, -SUM, -HIGHLIGHT and
     * similar tags read elsewhere.
     */
    public String[] getFOMetaData(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int liCols;
        int liColSub;
        String[] lsFOMetaData;

        try {
            liCols = aobjResultSetMetaData.getColumnCount();
            liColSub = 1;

            lsFOMetaData = new String[ liCols + 1 ];

            for(int liSub=1;liSub<=liCols;liSub++){
                lsFOMetaData[liColSub] = aobjResultSetMetaData.getFOMetaData(liSub);
                liColSub++;
            }

            return lsFOMetaData;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * Column labels in the same 1-based layout; createColumnHeaders uses them as XML lookup keys
     * and heading text.
     */
    public String[] getColumnLabels(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int liCols;
        int liColSub;
        String[] lsColumnLabels;

        try {
            liCols = aobjResultSetMetaData.getColumnCount();
            liColSub = 1;

            lsColumnLabels = new String[ liCols + 1 ];

            for(int liSub=1;liSub<=liCols;liSub++){
                lsColumnLabels[liColSub] = aobjResultSetMetaData.getColumnLabel(liSub);
                liColSub++;
            }

            return lsColumnLabels;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * For each name after slot 0, keeps everything after '-XML=' when that tag appears after the
     * first character, e.g. 'Name -XML=custName' gives 'custName'; other slots stay null.
     */
    public String[] getColumnXMLTags( String[] inColumnNames ) throws Exception{

        int iCols;

        String[] colXMLTags = null;

        try {
            iCols = inColumnNames.length;
            colXMLTags = new String[iCols];

            for(int i=1;i<iCols;i++){
                if(inColumnNames[i].indexOf("-XML=")>0){
                    colXMLTags[i] = inColumnNames[i].substring(inColumnNames[i].indexOf("-XML=") + 5);
                }
            }

            return colXMLTags;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * Column type names in slots 1..n, as reported by the metadata.
     */
    public String[] getColumnType(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        int thisCol;
        String[] colType;

        try {

            aobjResultSetMetaData.getColumnCount();
            thisCol = 1;

            colType = new String[ aobjResultSetMetaData.getColumnCount() + 1 ];

            for(int col=1;col<=aobjResultSetMetaData.getColumnCount();col++){
                colType[col] = aobjResultSetMetaData.getColumnTypeName(col);
            }
            return colType;
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * Applies only when the element defines an alternate row color: rows flagged even get that
     * color in every [ROW_COLOR], while other rows lose the whole BGCOLOR="[ROW_COLOR]" attribute
     * and any leftover placeholder. Without an alternate color the template is returned unchanged.
     */
    public String setRowColor(String asRowTemplate, boolean abEvenRow) throws Exception{

        if( mobjXMLElement.getAlternateReportRowColor() != null ) {

            while( asRowTemplate.indexOf("[ROW_COLOR]")>=0 ) {
                if( abEvenRow )
                    asRowTemplate = CommonRtns.replaceAll( asRowTemplate, "[ROW_COLOR]", mobjXMLElement.getAlternateReportRowColor() );
                else
                    asRowTemplate = CommonRtns.replaceAll( CommonRtns.replaceAll( asRowTemplate, "BGCOLOR=\"[ROW_COLOR]\"", "" ), "[ROW_COLOR]", "" );
            }
        }
        return asRowTemplate;
    }

    /**
     * Fills [COLOR] placeholders in every template section in place, one per column, from the
     * first column after the stacked ones (stacked count plus one) to the last.
     */
    public void setColumnColor(SessionResultsMetaData aobjResultSetMetaData) throws Exception{

        String[] FOMetaData;
        int iCols;

        int iStackedColCount;
        String thisKey;
        int col;

        try{
            FOMetaData = getFOMetaData(aobjResultSetMetaData);

            iCols = aobjResultSetMetaData.getColumnCount();
            iStackedColCount = getStackedColumnCount(aobjResultSetMetaData)+1;

            Enumeration e = mobjHTMLTemplate.getHTMLSection().keys();
            while (e.hasMoreElements()) {
                // The key is lowercased for both the lookup and the write-back.
                thisKey = e.nextElement().toString().toLowerCase();
                thisLine = mobjHTMLTemplate.getHTMLSection().get(thisKey).toString();

                // The section "[COLOR]" is located in the data tagged html template
                while( thisLine.indexOf("[COLOR]")>=0  ) {
                    String lsPriorLine = thisLine;
                    // Each column consumes one [COLOR] in turn; the outer loop repeats the column
                    // pass while any remain.
                    for(col=iStackedColCount;col<=iCols;col++) {
                        if( thisLine.indexOf("[COLOR]")>=0 ) {
                            // -HIGHLIGHT= takes the six characters after the 11-character tag as a
                            // hex color, e.g. '-HIGHLIGHT=FF0000' gives FF0000; a bare -HIGHLIGHT
                            // uses FFEBCD.
                            if( FOMetaData[col].indexOf("-HIGHLIGHT=")>=0 )
                                thisLine = replaceHTMLParm(thisLine, "[COLOR]", FOMetaData[col].substring(FOMetaData[col].indexOf("-HIGHLIGHT=")+11, FOMetaData[col].indexOf("-HIGHLIGHT=")+17) );
                            else {
                                if( FOMetaData[col].indexOf("-HIGHLIGHT")>=0 )
                                    thisLine = replaceHTMLParm(thisLine, "[COLOR]", "FFEBCD" );
                                else {
                                    // Plain columns become [ROW_COLOR] for setRowColor to fill
                                    // when alternating colors are on; otherwise the BGCOLOR
                                    // attribute holding the placeholder is removed.
                                    if( mobjXMLElement.getAlternateReportRowColor() != null )
                                        thisLine = replaceHTMLParm(thisLine, "[COLOR]", "[ROW_COLOR]" );
                                    else
                                        thisLine = replaceHTMLParm(thisLine, "BGCOLOR=\"[COLOR]\"", "" );
                                }
                            }
                        }
                    }
                    // Stops when a pass changes nothing, e.g. a [COLOR] outside a BGCOLOR
                    // attribute with no alternate color set, which would otherwise repeat forever.
                    if( thisLine.equals(lsPriorLine) )
                        break;
                }
                mobjHTMLTemplate.setHTMLSection(thisKey, thisLine);
            }
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /* Fills the cell style placeholders of the template sections and returns the column types. */
    public String[] setColumnCellStyle(SessionResultsMetaData aobjResultSetMetaData) throws Exception{


        try{
            String[] colType= new String[ aobjResultSetMetaData.getColumnCount() + 1 ];
            String thisKey;
            String sLeftAlignTypes = " varchar,text,nvarchar,ntext,char,nchar,VARCHAR2,DATE,ROWID";

            int col;
            // Styling starts at the last stack column, or column 1 when none; the raw -1 is passed
            // on too so setStyle can tell the two cases apart.
            int litheLastStackCol = mfiGetLastStackCol(aobjResultSetMetaData);
            int liLastStackCol = -1;
            if(litheLastStackCol == -1){
                liLastStackCol = 1;
            }else{
                liLastStackCol = litheLastStackCol;
            }

            Enumeration e = mobjHTMLTemplate.getHTMLSection().keys();
            while (e.hasMoreElements()) {
                thisKey = e.nextElement().toString();
                thisLine = mobjHTMLTemplate.getHTMLSection().get(thisKey).toString();

                // Only sections holding an alignment, style or style ID placeholder are rewritten.
                if( thisLine.indexOf("[CELL_ALIGN]")>-1 || thisLine.indexOf("[CELL_STYLE]")>-1  || thisLine.indexOf("[STYLE_ID]")>-1    ) {

                    // setStyle runs once per column in column order; hidden columns leave the line
                    // as it is.
                    for(col=liLastStackCol;col<=aobjResultSetMetaData.getColumnCount();col++) {

                        thisLine = setStyle(aobjResultSetMetaData, col, thisLine, litheLastStackCol, liLastStackCol);
                    }

                    mobjHTMLTemplate.setHTMLSection(thisKey, thisLine);
                }
            }
            // The returned types are read fresh from the metadata.
            return getColumnType(aobjResultSetMetaData);
        }
        catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * Fills one column's placeholders in the line: [CELL_STYLE] gets the type name, [CELL_ALIGN]
     * an alignment and [STYLE_ID] an id attribute or the stack style placeholder; a hidden column
     * returns the line unchanged.
     */
    public String setStyle(SessionResultsMetaData aobjResultSetMetaData, int col, String thisLine, int litheLastStackCol, int liLastStackCol) throws Exception{
        if( aobjResultSetMetaData.getColumnHidden(col).equals("N") ) {
            if( thisLine.indexOf("[CELL_STYLE]") > -1) {
                thisLine = replaceHTMLParm( thisLine, "[CELL_STYLE]", aobjResultSetMetaData.getColumnTypeName(col) );
            }

            // Explicit -LEFT, -RIGHT or -CENTER tags win, checked in that order and only after
            // position 0; otherwise numeric and integer types align right, date types center and
            // the rest left, using substring searches in the type lists.
            if( thisLine.indexOf("[CELL_ALIGN]")>-1 ) {

                // Test to right, center, or left justify.
                if ( aobjResultSetMetaData.getFOMetaData(col).indexOf("-LEFT") > 0 )
                    thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "left" );
                else
                    if ( aobjResultSetMetaData.getFOMetaData(col).indexOf("-RIGHT") > 0 )
                        thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "right" );
                    else
                        if ( aobjResultSetMetaData.getFOMetaData(col).indexOf("-CENTER") > 0 )
                            thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "center" );
                        else
                            // Default justification based on data type.
                            // Start justified right for numeric and center for date

                            if( " float numeric number money smallmoney decimal double single currency".indexOf(aobjResultSetMetaData.getColumnTypeName(col)) > -1 )
                                thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "right" );
                            else
                            if( " int smallint integer long byte counter smallint".indexOf(aobjResultSetMetaData.getColumnTypeName(col)) > -1 )
                                thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "right" );
                            else
                            if( " date smalldatetime datetime ".indexOf(aobjResultSetMetaData.getColumnTypeName(col)) > -1 )
                                thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "center" );
                            else
                                thisLine = replaceHTMLParm( thisLine, "[CELL_ALIGN]", "left" );
               }

               // Support for CSS integration.
               if( thisLine.indexOf("[STYLE_ID]") > -1) {

                   String lsStyleList = "";
                   int liStyleIndex = 0;
                   // The style ID is the text after '-STYLE=', e.g. metadata ending '-STYLE=total'
                   // gives id="total".
                   if( aobjResultSetMetaData.getFOMetaData(col).indexOf("-STYLE=", liStyleIndex) >= 0 ) {
                       String lsStyleID = aobjResultSetMetaData.getFOMetaData(col).substring( aobjResultSetMetaData.getFOMetaData(col).indexOf("-STYLE=", liStyleIndex) + 7 );

                       if ( lsStyleID.indexOf(" ") > 0 )
                           lsStyleList = lsStyleID.substring( 0, lsStyleID.indexOf(" ") );

                       if ( lsStyleID.indexOf("=") != 0 )
                           lsStyleList = lsStyleList + "id=\"" + lsStyleID + "\" ";

                       liStyleIndex = aobjResultSetMetaData.getFOMetaData(col).indexOf("-STYLE=", liStyleIndex) + 7;
                   }

                   // With no stacked column, every visible column gets its own style list.
                   if(litheLastStackCol == -1 ) {
                       thisLine = replaceHTMLParm( thisLine, "[STYLE_ID]", lsStyleList, liStyleIndex );
                   }else{
                       if(col == liLastStackCol){  // Use style set in the prior-Template section
                           thisLine = replaceHTMLParm( thisLine, "[STYLE_ID]", "[STACK_STYLE_ID]", liStyleIndex );
                       }else{
                           thisLine = replaceHTMLParm( thisLine, "[STYLE_ID]", lsStyleList, liStyleIndex );
                       }
                   }
               } // End of style section - default style ID will apply.
            }
        return thisLine;
    }

    /**
     * Returns the line unchanged here; subclasses can override it.
     */
    protected String setExcelStyle(int col, String columnType, String thisLine) throws Exception{
        return thisLine;
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    protected void setExcelTemplateStyleSection(String asExcelTemplateStyleSection) {

    }


    /**
     * Formats one cell with the object stored for its column. An empty value always becomes empty,
     * even with a null format defined, and a slot holding none of the known types leaves the value
     * as is.
     */
    protected String formatCell(String thisItem, int col, boolean isNull, SQLRecord aobjReportLine) throws Exception {
        // Check for data formatting

        if(!thisItem.equals("")) {
            // Boolean: a nonzero integer gives the true string, zero the false string and a null
            // value the null string.
            if(mmFormatObjects[col] instanceof ElementFormat.CompoundBooleanFormat) {
                try {
                    int thisValue = 0;
                    if(! isNull)
                        thisValue = CommonRtns.atoi(thisItem);

                    ElementFormat.CompoundBooleanFormat mobjFormat = (ElementFormat.CompoundBooleanFormat)(mmFormatObjects[col]);
                    if(!isNull && thisValue!=0) {
                        thisItem = mobjFormat.getTrueString();
                    }else {
                        if(!isNull && thisValue==0) {
                            thisItem = mobjFormat.getFalseString();

                        // Is null or undefined
                        }else {
                            thisItem = mobjFormat.getNullString();
                        }
                    }

                }catch(Exception lobjException) {
                    throw new Exception("Unable to set boolean format for column " + columnName[col].toString() + " where the value is " + thisItem + " (formats should be semi-colon separated: e.g., 'Yes;No' or left blank).");
                }
            }else {
                // A String slot names a field of the current record whose value is the
                // DecimalFormat pattern, e.g. slot 'FMT' with FMT = '#,##0.00' turns 1234.5 into
                // 1,234.50.
                if(mmFormatObjects[col] instanceof String) {
                    try {
                        DecimalFormat lobjDecimalFormat = new DecimalFormat( aobjReportLine.get((mmFormatObjects[col]).toString()).toString() );
                        thisItem = lobjDecimalFormat.format( Double.valueOf(thisItem) );
                    }catch(Exception lobjException) {
                        throw new Exception("Unable to set custom format defined in " + (mmFormatObjects[col]).toString() + " for column " + columnName[col].toString() + " where the value is " + thisItem );
                    }

                }else {
                    // A DecimalFormat slot formats the value directly as a double.
                    if(mmFormatObjects[col] instanceof DecimalFormat) {
                        try {
                            thisItem = ((DecimalFormat)(mmFormatObjects[col])).format( Double.valueOf(thisItem) );
                        }catch(Exception lobjException) {
                            throw new Exception("Unable to set numeric format for column " + columnName[col].toString() + " where the value is " + thisItem);
                        }
                    }else {
                        // Compound decimal: nonzero values use the main format; zero uses the zero
                        // format as a numeric pattern or fixed string; null uses the null format
                        // the same way, formatting 0 when numeric.
                        if(mmFormatObjects[col] instanceof ElementFormat.CompoundDecimalFormat) {
                            try {
                            	double thisValue = 0;
                    		    if(! isNull)
                                    thisValue = Double.valueOf(thisItem);

                                ElementFormat.CompoundDecimalFormat mobjFormat = (ElementFormat.CompoundDecimalFormat)(mmFormatObjects[col]);
                                if(!isNull && thisValue!=0) {
                                    thisItem = mobjFormat.getDecimalFormat().format(thisValue);
                                }else {
	                                if(!isNull && !mobjFormat.isZeroFormatString() && thisValue==0) {
	                                    thisItem = mobjFormat.getZeroFormatNumeric().format(thisValue);
	                                }else {
	                                	if(!isNull && mobjFormat.isZeroFormatString() && thisValue==0) {
		                                	thisItem = mobjFormat.getZeroFormatString();
	                                	}else {
			                                if(isNull && !mobjFormat.isNullFormatString())
			                                    thisItem = mobjFormat.getNullFormatNumeric().format(thisValue);
		                                	else {
				                                if(isNull && mobjFormat.isNullFormatString())
						                        thisItem = mobjFormat.getNullFormatString();
			                                }
	                                	}
	                                }
                                }

                            }catch(Exception lobjException) {
                            	throw new Exception("Unable to set decimal format for column " + columnName[col].toString() + " where the value is " + thisItem);
                            }
                        }else {
                        	// Dates are parsed as yyyy-MM-dd hh:mm:ss and reformatted with the
                        	// column's format; a value that fails to parse is left as it was, and
                        	// a null value gets the null string.
                        	if(mmFormatObjects[col] instanceof ElementFormat.CompoundDateFormat) {
                                try {

                                	String lsFormattedDate = null;

	                            	ElementFormat.CompoundDateFormat mobjFormat = (ElementFormat.CompoundDateFormat)(mmFormatObjects[col]);

	                                if(!isNull) {
			                            try {

				                        	// Setup for simple date format input
				                        	DateFormat lobjInDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

				                        	// Format output
				                        	DateFormat lobjOutDateFormat = mobjFormat.getDateFormat();

				                        	// parse the inputed date
				                        	Date date = null;

					                        date	= lobjInDateFormat.parse(thisItem);

					                        // Now output the date
					                        lsFormattedDate = lobjOutDateFormat.format(date);
			                            }catch(Exception lobjException){
			                            	// Leave the value unformatted
			                            }

				                        if( lsFormattedDate != null )
				                        	thisItem = lsFormattedDate;
	                                }else {
	                                	thisItem = mobjFormat.getNullString();
	                                }

	                            }catch(Exception lobjException) {
	                            	throw new Exception("Unable to set date format for column " + columnName[col].toString() + " where the value is " + thisItem);
	                            }
                        	}
                        }
                    }
                }
            }
        }else {
            thisItem = "";
        }
        return thisItem;
    }

//	##################################################################################################

    public String getReportTitle() {
        // By default, use the element name as the title
        // This is overridden by the element's 'title' in the XML file

        if( mobjXMLElement.getTitle().equals("") )
            return mobjXMLElement.getElementName();
        else
            return mobjXMLElement.getTitle();
    }

    protected String removeAmpersand(String asReportLine) throws Exception	{
        return asReportLine;
    }

    protected String removeHyperlinks(String asReportLine) throws Exception	{
        return asReportLine;
    }

    /**
     * Rewrites only the PG= pair of an &-separated query: Next adds one, any other non-null
     * direction subtracts one, null keeps the page, and results below 1 become 0, e.g. page 1 with
     * Previous gives PG=0. Other pairs keep their order.
     */
    private String mfsRebuildURL(String asURL, int aiCurrPageNumber, String asNextPrev)	{

        StringTokenizer lobjStringTokenizer = new StringTokenizer( asURL, "&" , false );
        StringBuffer lsbNewURL = new StringBuffer();
        boolean lbFirst = true;

        while( lobjStringTokenizer.hasMoreElements() ) {
            String lsElement = (String)lobjStringTokenizer.nextElement();

            if( lsElement.startsWith( "PG=" ) ) {
                int liPageNum = aiCurrPageNumber;

                if( asNextPrev != null )
                    if( asNextPrev.equalsIgnoreCase( "Next" ) )
                        liPageNum++;
                    else
                        liPageNum--;

                //	Set to zero if the value is less than 1
                if( liPageNum < 1 )
                    liPageNum = 0;

                lsElement = "PG=" + CommonRtns.itoa( liPageNum );
            }

            if( lbFirst )
                lsbNewURL.append( lsElement );
            else
                lsbNewURL.append( "&" + lsElement );

            lbFirst = false;
        }
        return lsbNewURL.toString();
    }

    /**
     * This method will return an ElementFormat object from the given request.
     * If a non-empty value is passed to asFormatKeyField, this value will be used for binding.
     *
     * @param 	asFormatKeyType 	The format key type; "KeyID" (or null) uses the KeyID column as the bound column.
     * @param 	asFormatKeyField 	The format key field, or null/blank if none.
     * @param 	aobjSessionResultsMetaData 	SessionResultsMetaData has the resultset.
     * @return 	ElementFormat	Returns the created ElementFormat object.
     *
     */
    public ElementFormat mfobjGetElementFormat(String asFormatKeyType, String asFormatKeyField, SessionResultsMetaData aobjSessionResultsMetaData) throws Exception {

        String lsFormatKeyField = null;
    	// A blank or all-space field counts as none and is passed as null.
    	if( asFormatKeyField != null && asFormatKeyField.trim().length() > 0 )
            lsFormatKeyField = asFormatKeyField;

        // Determine the bound column name to use from the request.
        boolean lbFormatKeyType = true; // Default KeyID as the bound column.

    	// If the format key type is something other than "KeyID", KeyID is not the bound column.
    	if( asFormatKeyType != null )
    		lbFormatKeyType = asFormatKeyType.equalsIgnoreCase("KeyID");

        // e.g. a null type or 'keyid' keeps KeyID as the bound column, while any other type passes
        // false.
        return new ElementFormat(mobjAppReqBlock, lbFormatKeyType, lsFormatKeyField, aobjSessionResultsMetaData);
    }

    /**
     * This method will determine the formatting object needed for each cell's processing.
     * The method is designed for column-level processing (i.e., set the format object for each column and place it with an index in mmFormatObjects).
     * Once these formats are set, they can be reused in the outer/detail processing loop(s).
     *
     * @param		columnName					The column names, also used in the messages if processing a column fails.
     * @param		asColumnType					String array containing the type of data in the SQL resultset.
     * @param		miColumnCount					The number of columns set in the incoming values.
     * @param	aobjElementFormat								The already bound incoming element format.
     * @param	mmFormatObjects							Object Array to allow string and compound formatting objects to all be used.
     */
    protected void setFormatObjects(String[] columnName, String[] asColumnType, int miColumnCount, ElementFormat aobjElementFormat, Object[] mmFormatObjects) throws Exception {

        XMLElementColumn lobjXMLElementColumn = null;

        try {

            // Writes go into the array passed in, which shadows the field of the same name; slots
            // for untyped columns, or types outside the numeric, date and bit lists, keep their
            // previous value.
            for(int i=1;i<=miColumnCount;i++) {

                // Get the column definition object from the XML.
                lobjXMLElementColumn = null;
                try {
                    // Null when the column has no XML definition.
                    lobjXMLElementColumn = (XMLElementColumn)mobjXMLElement.getElementColumns().get( columnName[i] );
                }catch( Exception lobjException ) {
                    throw( new Exception("Unable to get XML definition for column " + columnName[i]));
                }

                if( asColumnType[i] != null ) { // Skip columns without a type.
	                // Create the elements format object

                	if( (" int smallint integer long byte counter smallint"
	                	+ " float numeric number money smallmoney decimal double single currency").indexOf( asColumnType[i] ) > -1
	                  ) {
	                	// Numeric column types

	                	try {

		                	// Test if a custom format exists, written like [format string].
		                	if( lobjXMLElementColumn != null && lobjXMLElementColumn.getColumnFormat() != null && lobjXMLElementColumn.getColumnFormat().trim().startsWith("[") ) {

			                	String lsFormatString = null;
			                	try {

			                        // Extract a custom format if defined
		                            lsFormatString = lobjXMLElementColumn.getColumnFormat().trim();
		                            lsFormatString = lsFormatString.substring(1, lsFormatString.length()-1 ); // Strip the leading and last bracket.

		                			// A bracketed format such as '[FMT]' is stored as the plain
		                			// string 'FMT', which formatCell treats as the name of the
		                			// record field holding the pattern.
		                			mmFormatObjects[i] = lsFormatString;

			                	}catch( Exception lobjException ) {

					                throw(new Exception( "Custom format is defined in column " + lsFormatString ));

			                	}

		                	}else {
		                    		try {

	                                    ElementFormat.CompoundDecimalFormat lobjCompoundDecimalFormat = null;
	                                       	// Columns without an XML definition pass null to the
	                                       	// element format.
	                                       	if( lobjXMLElementColumn != null )
	                                       		lobjCompoundDecimalFormat = aobjElementFormat.getCompoundDecimalFormat( lobjXMLElementColumn.getColumnFormat() );
	                                        else
	                                        		lobjCompoundDecimalFormat = aobjElementFormat.getCompoundDecimalFormat(null);	// undefined value...
	                                       		mmFormatObjects[i] = lobjCompoundDecimalFormat;

		                    		}catch( Exception lobjException ) {
		                    			throw( new Exception(" Format type is decimal. (Error: " + lobjException.getMessage() + ")") );
		                    		}
		                	}
	                	}catch( Exception lobjException ) {
	                		// Inner failures are rewrapped with the column name and the inner
	                		// message.
	                		throw( new Exception("Unable to process format (as defined in the XML) for column " + columnName[i] + "; " + lobjException.getMessage() ));
	                	}
	                }else {
	                	if( " date smalldatetime datetime ".indexOf( asColumnType[i] ) > -1 ) {
	                		try {

	                            ElementFormat.CompoundDateFormat lobjCompoundDateFormat = null;
	                            if( lobjXMLElementColumn != null )
	                            		lobjCompoundDateFormat = aobjElementFormat.getCompoundDateFormat( lobjXMLElementColumn.getColumnFormat() );
	                             else
	                            		lobjCompoundDateFormat = aobjElementFormat.getCompoundDateFormat(null);
	                            mmFormatObjects[i] = lobjCompoundDateFormat;

	                		}catch( Exception lobjException ) {
	                			throw( new Exception("Unable to process date format (as defined in the XML) for column " + columnName[i] ));
	                		}
	                	}else {
		                	if( " bit ".indexOf( asColumnType[i] ) > -1 ) {

                                ElementFormat.CompoundBooleanFormat lobjCompoundBooleanFormat = null;

		                		try {
                                    if( lobjXMLElementColumn != null )
                                    	lobjCompoundBooleanFormat = aobjElementFormat.getCompoundBooleanFormat( lobjXMLElementColumn.getColumnFormat() );
                                    else
                                    	lobjCompoundBooleanFormat = aobjElementFormat.getCompoundBooleanFormat(null);
		                            mmFormatObjects[i] = lobjCompoundBooleanFormat;
		                        }catch( Exception lobjException ) {
		                			throw( new Exception("Unable to process boolean format (as defined in the XML) for column " + columnName[i] ));
		                		}
		                	}
	                	}
	                }
                }
            }//End for

        }catch(Exception lobjException){
            throw new Exception(lobjException.getMessage());
        }
    }

    /**
     * mfbCheckforTotal.
     *<p/>
     * Determines whether the subtotal at the given level should be processed.
     *
     * @param aiTotalLevel    The current total being processed for the outer loop.
     * @param aiGroupCount    The group count from the code wishing to determine if the total should be processed.
     * @param aobjReportLine  The current resultset line being processed.
     * @param asColumnName    The list of column names.
     * @param asTotalColumnValue  The list of outer column values to be used for the subtotal checking.
     * @return      Returns true if the total should be processed.
     */
    protected boolean mfbCheckforTotal(int aiTotalLevel, int aiGroupCount, Hashtable aobjReportLine, String[] asColumnName, String[] asTotalColumnValue) throws Exception{

        try {
        	String lsTestValue = null;
        	String lsPriorColValue = null;

        	boolean lbCreateTotal = false;
        	// Compares current and prior values from this level up to level 1; a change at any of
        	// them makes a total possible. Missing values compare as empty strings.
        	for(int i = aiTotalLevel; i >=1; i--) {

        		lsTestValue = "";
        		if( aobjReportLine != null && aobjReportLine.get(asColumnName[i]) != null)
                    lsTestValue = (aobjReportLine.get(asColumnName[i])).toString();

        		lsPriorColValue = "";
        		if( asTotalColumnValue != null && asTotalColumnValue[i] != null )
        		    lsPriorColValue = asTotalColumnValue[i];

        		// Start testing at the highest level. If the values differ, need to process a total
        		if( ! lsPriorColValue.equals(lsTestValue)) {
        			lbCreateTotal = true;
        			break;
        		}
        	}


            // e.g. level 1 of 2, prior values A,X and current B,Y: level 1 differs and both lines
            // have level-2 values, so true; had the prior level-2 value been empty, the prior line
            // was a detail line and the result is false.
            if(lbCreateTotal) {
                boolean lbCurrLineDetail = false;
                boolean lbPriorLineDetail = false;

                // True if we are at the last level or if the current line's column below this level is empty
                if(aiTotalLevel==aiGroupCount)
                    //Is not more total columns below this level
                    lbCurrLineDetail = true;
                else {

            		// Below the last level, an empty next-level value marks the current line as a
            		// detail line.
            		lsTestValue = "";
            		if( aobjReportLine != null && aobjReportLine.get( asColumnName[aiTotalLevel+1] ) != null)
            		    lsTestValue = (aobjReportLine.get( asColumnName[aiTotalLevel+1]) ).toString();

                    if( lsTestValue == null || lsTestValue.length() == 0)
                        lbCurrLineDetail = true;
                }

                // True if the prior group column below this level was empty
                lbPriorLineDetail = false;

        		lsPriorColValue = "";
        		if( asTotalColumnValue != null && asTotalColumnValue[aiTotalLevel+1] != null )
        		    lsPriorColValue = asTotalColumnValue[aiTotalLevel+1];

                if( lsPriorColValue == null || lsPriorColValue.length() == 0)
                    lbPriorLineDetail = true;

                if( lbCurrLineDetail && ! lbPriorLineDetail)    // e.g., new group created that at the level or detail
                    return true;
                else
                    if (!lbCurrLineDetail && !lbPriorLineDetail)// Values below this level on both lines
                        return true;
            }

            return false;
        }
        catch(Exception lobjException){
            throw new Exception("Unable to process mfbCheckforTotal");
        }
    }

    //
    // Lets the containing process set the element, action, and step used in the sort link.
    //
    public void setElementStepAction( String asRequestElement, String asRequestStep, String asRequestAction ) throws Exception {

    	// Only the first setting sticks, and setSortLink fills the prefix itself when still null,
    	// so this must run before the first heading row to take effect.
    	if ( msSortRequest == null )
    		msSortRequest  = "?A=" + asRequestAction + "&ELM=" +  asRequestElement + "&S=" +  asRequestStep + "&";

    }

    /**
     * Builds '?A=..&ELM=..&S=..&' followed by every other request parameter URL-encoded, leaving
     * out SRT, A, ELM and S in any case so each sort link can add its own SRT; the trailing '&' is
     * removed.
     */
    private String setSortLink() throws Exception {

    	if ( msSortRequest == null )
    		msSortRequest  = "?A=" + super.getResponseAction( mobjXMLElement.getElementAction() ) + "&ELM=" + mobjXMLElement.getElementID() + "&S=" + mobjXMLElement.getStepNumber() + "&";

    	String sURL = msSortRequest;

        Iterator it = mobjAppReqBlock.getHTTPParameters().entrySet().iterator();
        String lsParmName;
        String lsParmValue;
        while (it.hasNext()) {

        	Map.Entry entry = (Map.Entry)it.next();

        	lsParmName = (String)entry.getKey();
        	lsParmValue = (String)entry.getValue();

        	if( AppLogger.isDeepDebug() )
            	AppLogger.logger.debug("Sort Parameter " + lsParmName + "=" + lsParmValue);


        	if( !lsParmName.equalsIgnoreCase("SRT") && ! lsParmName.equalsIgnoreCase("A") && ! lsParmName.equalsIgnoreCase("ELM") && ! lsParmName.equalsIgnoreCase("S") ) {
        		// Parameters with a null value are skipped.
        		if ( lsParmValue != null ) {
        			sURL += URLEncoder.encode(lsParmName, "UTF-8") + "=" + URLEncoder.encode(lsParmValue, "UTF-8") + "&";
        		} //End if check for the null parameter
        	} //End main if
        } //End while/do

        // URLEncoder already turns spaces into '+', so only spaces in the action, element or step
        // part are changed here.
        if( !sURL.equals("") ) {
			sURL = sURL.substring( 0, sURL.length()-1 );
			sURL = CommonRtns.replaceAll(sURL, " ", "+");
        }

    	return sURL;
    }

    //
    // Prior version of the sort link code, which used the HTTP request.
    //
    private String setSortLink_OLD() throws Exception {

        // Builds '?name=value&...' from every request parameter except SRT, with null values as
        // empty; with no other parameters it returns an empty string.
        Enumeration e = mobjHttpServletRequest.getParameterNames();
        String sURL = "";
        String sURLAscending = "";
        String sURLDescending = "";


        while (e.hasMoreElements()) {
            String lsParmName = (String) e.nextElement();

            // Save off all other parameters except the sort order
            if(!lsParmName.equalsIgnoreCase("SRT")) {
                String lsParmValue = mobjHttpServletRequest.getParameter(lsParmName);
                sURL += URLEncoder.encode(lsParmName, "UTF-8") + "=" + (lsParmValue == null ? "" : URLEncoder.encode(lsParmValue, "UTF-8")) + "&";
            }
        }

        if( !sURL.equals("") ) {

            sURL = "?" + sURL.substring( 0, sURL.length()-1 );  // Drop the trailing '&'
            sURL = CommonRtns.replaceAll(sURL, " ", "+");
        }

        return sURL;
    }

}
