/*
 * Renders database result sets as HTML list reports through named template sections.
 * gsCreateReport finds the element, obtains report data for each relative result-set index and
 * passes it to msCreateReport. msCreateReport writes the setup, header, column headers, one
 * templated line per row, an optional total row and a footer through the inherited writeResponse.
 * Follow-on elements are rendered one after another into the same response, and every report after
 * the first in the loop is treated as non-primary. Paging uses the element's rows per page and the
 * PG parameter; on the last page earlier rows are still read, so totals cover the whole result
 * while only the page's rows are shown. An embedded template splits an element menu page at its
 * <op:report/> marker and writes the report between the two parts.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLNull;
import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;
import com.ralrazo.xml.XMLElementRow;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

/**
 * Standalone reports use the request-driven constructor and write their own output. Package
 * reports use the element-taking constructor, skip writing to the print writer, and store their
 * footer in msFooterSection instead of writing it.
 */
public class HTMLReport_List extends HTMLReportWithPaging
    implements IReport_Interface
{

    private static final String MS_CLASSNAME = "HTMLReport_List";

    public boolean mbIsXMLElement;
    /**
     * Running per-column sums, or the current maximum or minimum, for the total row. Indexed from
     * 1 like columnName; this class never uses slot 0.
     */
    protected double mmTotals[];
    /**
     * Per-column counts for -AVG and -COUNT columns; for -MAX and -MIN they only record whether a
     * first value has been seen.
     */
    protected double mmCounts[];
    /**
     * Set by accumulateTotals as soon as a numeric value lands in a column with an aggregate flag;
     * together with the last-page test it decides whether a total row is written.
     */
    protected boolean mbShowTotals;
    /**
     * True for the first report in gsCreateReport's loop; the loop clears it after each pass, so
     * follow-on reports skip setup, init and primary template capture.
     */
    protected boolean isPrimaryReport;
    protected int miColumnCount;
    /**
     * Template token of the primary report, kept so that a footer written later in a follow-on
     * chain still uses the primary template.
     */
    protected String msPrimaryTemplate;
    /**
     * Per-column format flags from the result metadata; substrings such as -SUM, -AVG, -COUNT,
     * -MAX, -MIN and -NOREPEAT switch on totals and repeat suppression.
     */
    protected String FOMetaData[];
    protected boolean isPackageReport;
    /**
     * Rendered embedding page; after embedTemplate it holds the text from the <op:report/> marker
     * onward, and msCreateReport writes that text after the report table.
     */
    private StringBuffer msbElementMenuPage;
    private boolean isEmbedded;
    /**
     * Starts true and becomes false only once gsCreateReport gets past report creation, so an
     * exception or an uncalled gsCreateReport leaves isError() reporting failure.
     */
    private boolean isError;
    private SessionResultsMetaData mobjSessionResultsMetaData;
    /**
     * Relative result-set index for the next report; gsCreateReport post-increments it per report,
     * so follow-on reports read successive result sets.
     */
    private int relativeReport;
    private int miCurrentStep;
    private static final int MI_DEFAULT_ROWS_PER_PAGE = 25;

    /**
     * The element comes from the step number in the S parameter. A missing element is not rejected
     * here; gsCreateReport throws for it later.
     */
    public HTMLReport_List(AppReqBlock aobjAppReqBlock)
        throws Exception
    {
        super(aobjAppReqBlock);
        mbIsXMLElement = true;
        mbShowTotals = false;
        isPrimaryReport = true;
        msPrimaryTemplate = null;
        isPackageReport = false;
        msbElementMenuPage = null;
        isEmbedded = false;
        isError = true;
        mobjSessionResultsMetaData = null;
        relativeReport = 0;
        miCurrentStep = 0;
        aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
        String lsCurrentStep = (String)mobjHTTPParmset.getHTTPParameters().get("S");
        miCurrentStep = CommonRtns.atoi(lsCurrentStep);
        mobjXMLElement = super.getXMLElement(miCurrentStep);
        // Publishable state follows the element's publish step; with no element it is not set
        // here.
        if(mobjXMLElement != null)
            mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
    }

    /**
     * Package constructor: the caller supplies the element, whether it is primary, and the
     * starting result-set index. It neither sets the content type nor reads the S parameter, and
     * isPackageReport stops gsCreateReport from reading CB and from writing output itself.
     */
    public HTMLReport_List(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport, int aiRelativeReport)
        throws Exception
    {
        super(aobjAppReqBlock);
        mbIsXMLElement = true;
        mbShowTotals = false;
        isPrimaryReport = true;
        msPrimaryTemplate = null;
        isPackageReport = false;
        msbElementMenuPage = null;
        isEmbedded = false;
        isError = true;
        mobjSessionResultsMetaData = null;
        relativeReport = 0;
        miCurrentStep = 0;
        mobjXMLElement = aobjXMLElement;
        isPrimaryReport = abIsPrimaryReport;
        isPackageReport = true;
        relativeReport = aiRelativeReport;
    }

    /**
     * Renders the element and its follow-on chain. An aiPageNum of -1 selects the getReportData
     * overload without a page; any other value is passed through. Every failure is rethrown as one
     * Exception whose message prefers the database object's query result message when one exists.
     */
    public void gsCreateReport(int aiPageNum)
        throws Exception
    {
        DBObject lobjRptData = null;
        RPSessionResults lobjRPSessionResults = null;
        try
        {
            if(mobjXMLElement == null)
                throw new Exception("This feature does not exist or access is denied.");
            // When the superclass reports the output as publishable, report building is skipped
            // entirely and only writeOutput and publish run.
            if(!super.isPublishable())
            {
                // CB=switch makes a standalone report start at relative result set 1; any other CB
                // value starts it at 0. Package reports keep the index given to their constructor.
                if(mobjAppReqBlock.getHTTPParameters().get("CB") != null && !isPackageReport)
                {
                    String switchParameter = mobjAppReqBlock.getHTTPParameters().get("CB").toString();
                    relativeReport = switchParameter.equalsIgnoreCase("switch") ? 1 : 0;
                }
                boolean hasReportToCreate;
                try
                {
                    // Runs before the loop so the leading part of the embedding page is written
                    // ahead of the first report, and isEmbedded is set before msCreateReport reads
                    // it.
                    embedTemplate();
                    hasReportToCreate = true;
                }
                catch(Exception lobjException)
                {
                    throw new Exception((new StringBuilder()).append("Unable to embed report: ").append(lobjException).toString());
                }
                // The update clause clears isPrimaryReport after each pass, so only the first
                // report writes setup/init and captures the primary template.
                for(; hasReportToCreate; isPrimaryReport = false)
                {
                    try
                    {
                        // Post-increment: the first pass uses the starting index and each later
                        // pass the next one, for example 0 then 1 for a two-element chain.
                        super.setRelativeResultSetIndex(relativeReport++);
                        AppLogger.logger.debug((new StringBuilder()).append("Relative report ").append(relativeReport).toString());
                        lobjRptData = mobjAppReqBlock.gobjGetDBObject();
                        if(aiPageNum == -1)
                            lobjRPSessionResults = getReportData(lobjRptData);
                        else
                            lobjRPSessionResults = getReportData(lobjRptData, aiPageNum);
                    }
                    catch(Exception lobjException)
                    {
                        throw new Exception((new StringBuilder()).append("Unable to execute report query: ").append(lobjException.getMessage()).toString());
                    }
                    try
                    {
                        // msCreateReport reads only the last argument, the template type; the
                        // search arguments are passed empty. A NullPointerException here is
                        // reported as a busy server.
                        msCreateReport(lobjRPSessionResults, null, null, -1, msTemplateType);
                    }
                    catch(NullPointerException lobjNullPointerException)
                    {
                        throw new Exception("Server is busy; please retry");
                    }
                    catch(Exception lobjException)
                    {
                        throw new Exception((new StringBuilder()).append("Unable to create report. Error: ").append(lobjException.getMessage()).toString());
                    }
                    try
                    {
                        // Closing on every pass frees this pass's database object before the next
                        // follow-on report gets its own. Nulling the local keeps the finally block
                        // from closing it again, and it also means the outer catch only sees the
                        // query message of an object still open when the failure happened.
                        if(lobjRptData != null)
                            lobjRptData.close();
                        lobjRptData = null;
                        lobjRPSessionResults.gsClose();
                        lobjRPSessionResults = null;
                    }
                    catch(Exception lobjException)
                    {
                        throw new Exception((new StringBuilder()).append("Unable to close report result set. Error: ").append(lobjException.getMessage()).toString());
                    }
                    // A non-empty follow-on name advances through setFollowOn and clears the
                    // column, total and count state, so the next result set starts fresh; an empty
                    // name ends the loop.
                    if(!mobjXMLElement.getFollowOnElement().equals(""))
                    {
                        try
                        {
                            setFollowOn();
                        }
                        catch(Exception lobjException)
                        {
                            throw new Exception(lobjException.getMessage());
                        }
                        mobjXMLElementColumn = null;
                        mbIsXMLElement = true;
                        mmTotals = null;
                        mmCounts = null;
                        mbShowTotals = false;
                        miColumnCount = 0;
                    } else
                    {
                        hasReportToCreate = false;
                    }
                }

            }
            isError = false;
            writeOutput();
            try
            {
                // Publish failures are only logged, so output already written still stands and the
                // method still succeeds.
                super.publish(!isPackageReport);
            }
            catch(Exception lobjPublishException)
            {
                AppLogger.logger.error("Unable to publish report");
            }
        }
        catch(Exception lobjException)
        {
            // A query result message on the database object replaces the generic text, since it
            // describes the query failure directly.
            if(lobjRptData != null && lobjRptData.getQueryResultMessage() != null)
                throw new Exception(lobjRptData.getQueryResultMessage().getMessageText());
            else
                throw new Exception((new StringBuilder()).append("Unable to create report.  Error: ").append(lobjException.getMessage()).toString());
        }
        finally
        {
            if(lobjRptData != null)
                lobjRptData.close();
            lobjRptData = null;
        }
        return;
    }

    /**
     * True until gsCreateReport has got past report creation, including when it was never called.
     */
    protected boolean isError()
    {
        return isError;
    }

    /**
     * Only standalone reports call writeToPrintWriter; package reports skip it.
     */
    protected void writeOutput()
        throws Exception
    {
        if(!isPackageReport)
            super.writeToPrintWriter();
    }

    /**
     * Writes one result set as an HTML table from sections named by the template token plus a
     * suffix such as .setup, .detail row, .total row or .close report table. Metadata, column
     * counts and per-column arrays must be ready before headers and rows are written. The primary
     * template and msPrimaryTemplate are captured before the footer step reads them. Only
     * asFileExtension is used; the search arguments are ignored.
     */
    protected void msCreateReport(RPSessionResults aobjRPSessionResults, String asSearchMessage, String asSearchString, int aiSearchLineNumber, String asFileExtension)
        throws Exception
    {
        String thisChildHGroup = null;
        boolean bHightlight = true;
        boolean bAtLeastOneRecord = false;
        boolean bSkipLine = false;
        String templateToken = null;
        boolean lbEvenRow = true;
        boolean hasRowTemplates = false;
        Map mmElementRows = null;
        try
        {
            int miVisibleColumnCount;
            try
            {
                mobjSessionResultsMetaData = aobjRPSessionResults.getResultMetaData();
                miVisibleColumnCount = 0;
            }
            catch(Exception lobjException)
            {
                throw new Exception("unable to get report meta-data");
            }
            try
            {
                miColumnCount = super.getColumnCount(mobjSessionResultsMetaData);
                miVisibleColumnCount = super.getVisibleColumnCount(mobjSessionResultsMetaData);
            }
            catch(Exception lobjException)
            {
                throw new Exception((new StringBuilder()).append("Unable to intitialize report").append(lobjException.getMessage() != null ? (new StringBuilder()).append(": Error: ").append(lobjException.getMessage()).toString() : ".").toString());
            }
            // Arrays are sized count + 1 because columns are addressed from 1 to miColumnCount,
            // matching columnName; for example, 4 columns give arrays of length 5.
            mmTotals = new double[miColumnCount + 1];
            mmCounts = new double[miColumnCount + 1];
            mmFormatObjects = new Object[miColumnCount + 1];
            mobjXMLElementColumn = new XMLElementColumn[miColumnCount + 1];
            // lsPriorRowValue keeps each column's shown value from the previous row, and
            // lsColumnValueToLeft the value just written for each column in the current row; both
            // serve -NOREPEAT.
            String lsPriorRowValue[] = new String[miColumnCount + 1];
            String lsColumnValueToLeft[] = new String[miColumnCount + 1];
            int liColumnDisplaySizes[];
            try
            {
                columnName = getColumnNames(mobjSessionResultsMetaData);
                FOMetaData = getFOMetaData(mobjSessionResultsMetaData);
                liColumnDisplaySizes = null;
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to get report column metadata (names and formats)");
            }
            try
            {
                liColumnDisplaySizes = new int[miColumnCount];
                liColumnDisplaySizes = super.getColumnDisplaySizes(columnName, mobjSessionResultsMetaData);
                // Template layout uses the visible column count, while the row loop below walks
                // the full count, so hidden columns still feed totals.
                mobjHTMLTemplate.setAmountColumnCount(miVisibleColumnCount);
                mobjHTMLTemplate.setColumnCount(miVisibleColumnCount);
                mobjHTMLTemplate.setColumnDisplaySizes(liColumnDisplaySizes);
                mobjHTMLTemplate.setLastStackCol(1);
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to create report column templates");
            }
            try
            {
                templateToken = getTemplate(asFileExtension);
                // Only a report that is both primary and not embedded captures its template as the
                // primary one.
                if(isPrimaryReport && !isEmbedded)
                {
                    mobjPrimaryHTMLTemplate = mobjHTMLTemplate;
                    msPrimaryTemplate = templateToken;
                }
            }
            catch(Exception lobjException)
            {
                throw new Exception((new StringBuilder()).append("Unable to get or process report template. Error: ").append(lobjException.getMessage()).toString());
            }
            try
            {
                super.getXMLElementColumns(columnName, miColumnCount);
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to get report column XML definitions");
            }
            try
            {
                if(isPrimaryReport && !isEmbedded)
                {
                    super.writeResponse(mobjPrimaryHTMLTemplate.getHTMLSection((new StringBuilder()).append(msPrimaryTemplate).append(".setup").toString()));
                    super.writeResponse(mobjPrimaryHTMLTemplate.getHTMLSection((new StringBuilder()).append(msPrimaryTemplate).append(".init").toString()));
                }
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to create setup or init sections of report");
            }
            try
            {
                // Elements with input columns get their .form section written ahead of the header
                // and rows.
                if(mobjXMLElement.hasInputColumns())
                {
                    String lsFormSection = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(templateToken).append(".form").toString());
                    super.writeResponse(lsFormSection);
                }
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to create input form section of report");
            }
            createReportHeader(templateToken);
            try
            {
                // Row templates map a trigger-column value to a named section, which is chosen per
                // row below.
                hasRowTemplates = mobjXMLElement.getHasRows();
                if(hasRowTemplates)
                    mmElementRows = mobjXMLElement.getElementRows();
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to process XML row definitions for report");
            }
            String lsColumnHeaders;
            try
            {
                columnType = super.setColumnCellStyle(mobjSessionResultsMetaData);
                lsColumnHeaders = null;
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to set column style for report");
            }
            try
            {
                lsColumnHeaders = super.createColumnHeaders(templateToken, mobjSessionResultsMetaData, "HTML");
                // Sort links are built only when the header template carries a [SORTLINK_
                // placeholder.
                if(lsColumnHeaders.indexOf("[SORTLINK_") > -1)
                    lsColumnHeaders = setSortLinks(columnName, lsColumnHeaders);
                super.writeResponse(lsColumnHeaders);
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to create column headers (or sork links) for report");
            }
            ElementFormat lobjElementFormat;
            try
            {
                super.setColumnColor(mobjSessionResultsMetaData);
                lobjElementFormat = null;
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to set column color for report");
            }
            try
            {
                lobjElementFormat = super.mfobjGetElementFormat(mobjXMLElement.getFormatKeyType(), mobjXMLElement.getFormatKeyField(), mobjSessionResultsMetaData);
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to get element format object for report");
            }
            try
            {
                setFormatObjects(columnName, columnType, miColumnCount, lobjElementFormat, mmFormatObjects);
            }
            catch(Exception lobjException)
            {
                throw new Exception((new StringBuilder()).append("Unable to set element format object for report (element format processes numeric and date column formats). Error: ").append(lobjException.getMessage()).toString());
            }
            SQLRecord lobjReportLine = null;
            boolean lbMoreData = true;
            int liRowRange[] = new int[2];
            int thisRow = 0;
            boolean isLastPage = false;
            // The range holds the 1-based first and last row numbers of the requested page, or 0
            // and 0 when paging is off.
            liRowRange = getRowRange();
            setPageCount(aobjRPSessionResults.getRecordCount());
            while(lbMoreData)
            {
                try
                {
                    lobjReportLine = getNextRecord(aobjRPSessionResults);
                    thisRow++;
                }
                catch(Exception lobjException)
                {
                    throw new Exception((new StringBuilder()).append("Unable to get report row. Error: ").append(lobjException.getMessage()).toString());
                }
                // Paging off (end 0) or a page end at or past the record count marks the last
                // page. Example: 60 rows at 25 per page, page 3 gives 51..75, and 75 >= 60, so it
                // is the last page.
                if(liRowRange[1] == 0 || liRowRange[1] >= aobjRPSessionResults.getRecordCount())
                    isLastPage = true;
                // when paging, skip rows before the requested page and stop after it
                if(liRowRange[0] > 0 && !isLastPage)
                {
                    // On the last page this block is bypassed, so rows before the range are still
                    // read and totalled but not written. On page 1 of 60 rows at 25 per page, the
                    // 26th record is fetched and then the loop breaks.
                    if(thisRow < liRowRange[0])
                        continue;
                    if(thisRow > liRowRange[1])
                        break;
                }
                // A null from getNextRecord means the result set is exhausted.
                if(lobjReportLine == null)
                {
                    lbMoreData = false;
                    break;
                }
                // Toggled before use, so the first written row gets false. Rows skipped by
                // continue do not toggle it, but rows read only for totals on the last page do.
                lbEvenRow = !lbEvenRow;
                SQLParm lobjSQLParm = null;
                if(hasRowTemplates)
                {
                    String lsTriggerValue = null;
                    try
                    {
                        lsTriggerValue = lobjReportLine.get(mobjXMLElement.getRowTriggerColumn()).toString();
                    }
                    catch(Exception lobjException)
                    {
                        throw new Exception("Trigger column for row level formatting was not found in the result set");
                    }
                    // An unmatched trigger value falls back to the .detail row section.
                    if(mmElementRows.get(lsTriggerValue) != null)
                        thisLine = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(templateToken).append(".").append(((XMLElementRow)mmElementRows.get(lsTriggerValue)).getRowTemplateSection()).toString());
                    else
                        thisLine = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(templateToken).append(".detail row").toString());
                } else
                {
                    thisLine = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(templateToken).append(".detail row").toString());
                }
                // Every column, hidden or not, is read and totalled; only visible columns of
                // displayed rows are written into the line.
                for(int i = 1; i <= miColumnCount; i++)
                {
                    Object objItem = lobjReportLine.get(columnName[i]);
                    String thisItem = null;
                    boolean isNull = false;
                    // SQLNull marks a database null; it is still turned into text for display but
                    // is kept out of the totals.
                    if(objItem instanceof SQLNull)
                        isNull = true;
                    thisItem = objItem.toString();
                    try
                    {
                        if(!isNull)
                            accumulateTotals(i, thisItem);
                    }
                    catch(Exception lobjException)
                    {
                        throw new Exception((new StringBuilder()).append("Unable to calculate total for column ").append(columnName[i].toString()).append(" where the value is ").append(thisItem).toString());
                    }
                    // On a non-last page every row reaching here is in range; on the last page,
                    // rows before the range start are processed for totals only.
                    if((!isLastPage || thisRow >= liRowRange[0]) && (mobjXMLElementColumn[i] == null || !mobjXMLElementColumn[i].getColumnHidden()))
                    {
                        bSkipLine = false;
                        String lsExceptionStyle = null;
                        try
                        {
                            // A style from the element format for this value wins, the column's
                            // own style is the fallback, and with neither the [CELLSTYLE_ID]
                            // placeholder is removed.
                            if(mobjXMLElementColumn[i] != null)
                            {
                                lsExceptionStyle = lobjElementFormat.getCellStyle(mobjXMLElementColumn[i], thisItem, columnType[i]);
                                if(lsExceptionStyle == null || lsExceptionStyle.equals(""))
                                    lsExceptionStyle = mobjXMLElementColumn[i].getColumnStyle();
                            }
                            if(lsExceptionStyle != null && !lsExceptionStyle.equals(""))
                                thisLine = replaceHTMLParm(thisLine, "[CELLSTYLE_ID]", (new StringBuilder()).append("id=\"").append(lsExceptionStyle).append("\" ").toString());
                            else
                                thisLine = replaceHTMLParm(thisLine, "[CELLSTYLE_ID]", "");
                        }
                        catch(Exception lobjException)
                        {
                            throw new Exception((new StringBuilder()).append("Unable to set cell style for column ").append(columnName[i].toString()).append(" where the value is ").append(thisItem).toString());
                        }
                        thisLine = setExcelStyle(i, columnType[i], thisLine);
                        thisItem = formatCell(thisItem, i, isNull, lobjReportLine);
                        try
                        {
                            // Plain display cells get their links here; input and image columns
                            // are linked inside createNonTextColumns instead.
                            if(mobjXMLElementColumn[i] != null && !mobjXMLElementColumn[i].isInputAllowed() && !mobjXMLElementColumn[i].isImage())
                                thisItem = msInsertLinks(FOMetaData, i, columnName, miColumnCount, lobjSQLParm, lobjReportLine, thisItem);
                        }
                        catch(Exception lobjException)
                        {
                            throw new Exception((new StringBuilder()).append("Unable to create links for ").append(columnName[i].toString()).append(" where the value is ").append(thisItem).toString());
                        }
                        // A value equal to the same column's previous shown value is blanked, but
                        // only when the stored value for the column on its left is null or empty.
                        // For column 1, slot 0 is never filled, so values A, A, B show as A,
                        // blank, B. The prior value is saved before blanking, so a longer run
                        // stays blank.
                        if(FOMetaData[i].indexOf("-NOREPEAT") > -1)
                        {
                            boolean showItem = true;
                            if(thisItem.equals(lsPriorRowValue[i]) && (i == 0 || lsColumnValueToLeft[i - 1] == null || lsColumnValueToLeft[i - 1].equals("")))
                                showItem = false;
                            lsPriorRowValue[i] = thisItem;
                            if(!showItem)
                                thisItem = "";
                        }
                        thisItem = appendToCell(thisItem, i, miColumnCount);
                        // Stored after appendToCell, so the next column's -NOREPEAT test sees this
                        // cell's final text.
                        lsColumnValueToLeft[i] = thisItem;
                        // Columns with a non-text input type are rendered through their own
                        // template sections.
                        if(mobjXMLElementColumn[i] != null && !mobjXMLElementColumn[i].getColumnInputType().equals("text"))
                            thisItem = createNonTextColumns(FOMetaData, i, columnName, miColumnCount, lobjSQLParm, lobjReportLine, thisItem, templateToken);
                        thisLine = writeItem(thisLine, thisItem);
                    }
                }

                // Set for any row that reaches this point, including rows read only for totals, so
                // the .no data found section appears only when no row got this far.
                bAtLeastOneRecord = true;
                if(!isLastPage || thisRow >= liRowRange[0])
                {
                    try
                    {
                        // Alternating row colors apply only when the element defines an alternate
                        // color.
                        if(mobjXMLElement.getAlternateReportRowColor() != null)
                            thisLine = super.setRowColor(thisLine, lbEvenRow);
                    }
                    catch(Exception lobjException)
                    {
                        throw new Exception("Unable to set alternate row color for report");
                    }
                    super.writeResponse(thisLine);
                }
            }
            try
            {
                // Totals are written only on the last page or with paging off, the only cases in
                // which every row has been accumulated.
                if(mbShowTotals && isLastPage)
                    displayTotals(templateToken);
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to display totals on report.  Make sure that all of the totalled columns are numeric.");
            }
            try
            {
                if(!bAtLeastOneRecord)
                    super.writeResponse(mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(templateToken).append(".no data found").toString()));
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to display 'no data found' message for report");
            }
            super.writeResponse(mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(templateToken).append(".close report table").toString()));
            try
            {
                // An embedded report ends by writing the embedding page after its <op:report/>
                // marker, whose length is 12, and skips the footer.
                if(isEmbedded)
                {
                    super.writeResponse(msbElementMenuPage.substring(msbElementMenuPage.indexOf("<op:report/>") + 12));
                    return;
                }
                // A non-primary package report gets no footer, and a primary package report stores
                // it in msFooterSection. A standalone report writes it with the primary template,
                // but only when the current element has no follow-on.
                if(!(isPackageReport & !isPrimaryReport))
                    if(isPackageReport && isPrimaryReport)
                        msFooterSection = createFooter(templateToken, aobjRPSessionResults.getCurrPageNumber(), aobjRPSessionResults.getNumPages());
                    else
                    if(mobjXMLElement.getFollowOnElement().equals(""))
                        super.writeResponse(createFooter(msPrimaryTemplate, aobjRPSessionResults.getCurrPageNumber(), aobjRPSessionResults.getNumPages()));
            }
            catch(Exception lobjException)
            {
                throw new Exception("Unable to create footer for report");
            }
        }
        catch(Exception lobjException)
        {
            throw new Exception(lobjException.getMessage());
        }
        return;
    }

    /**
     * Replaces a cell's text with markup chosen by the column's input type. Input columns get the
     * section named after their type, with placeholders filled. An image with a non-empty value is
     * wrapped in links. Email and custom values go into their sections through writeItem. Any
     * other type returns asItem unchanged.
     */
    private String createNonTextColumns(String asFOMetaData[], int aiCol, String asColumnName[], int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem, String asTemplate)
        throws Exception
    {
        if(mobjXMLElementColumn[aiCol].isInputAllowed())
        {
            // The msInsertLinks output for this cell is embedded as [ROWID:...:ENDROWID] ahead of
            // the column name in the input's parameter name.
            String thisRowID = msInsertLinks(asFOMetaData, aiCol, asColumnName, aiColumnCount, aobjSQLParm, aobjReportLine, asItem);
            String lsTemplateSection = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(asTemplate).append(".").append(mobjXMLElementColumn[aiCol].getColumnInputType()).toString());
            lsTemplateSection = CommonRtns.replaceAll(lsTemplateSection, "[PARM_NAME]", (new StringBuilder()).append("[ROWID:").append(thisRowID).append(":ENDROWID]").append(mobjXMLElementColumn[aiCol].getColumnName()).toString());
            lsTemplateSection = CommonRtns.replaceAll(lsTemplateSection, "[FIELD_VALUE]", asItem);
            lsTemplateSection = CommonRtns.replaceAll(lsTemplateSection, "[MAX_CHARS]", mobjXMLElementColumn[aiCol].getColumnInputMaxChars());
            lsTemplateSection = CommonRtns.replaceAll(lsTemplateSection, "[DISPLAY_CHARS]", mobjXMLElementColumn[aiCol].getColumnInputWidth());
            lsTemplateSection = CommonRtns.replaceAll(lsTemplateSection, "[DISPLAY_ROWS]", mobjXMLElementColumn[aiCol].getColumnInputRows());
            lsTemplateSection = CommonRtns.replaceAll(lsTemplateSection, "[STYLE]", mobjXMLElementColumn[aiCol].getColumnStyle());
            asItem = lsTemplateSection;
        } else
        if(mobjXMLElementColumn[aiCol].getColumnInputType().equals("image"))
        {
            // An empty image value stays empty rather than producing an image section.
            if(!"".equals(asItem))
            {
                // The link is built around a placeholder first; then the placeholder becomes the
                // image section and [IMAGE] becomes the value. This puts the image inside whatever
                // link markup msInsertLinks produced.
                String thisCell = msInsertLinks(asFOMetaData, aiCol, asColumnName, aiColumnCount, aobjSQLParm, aobjReportLine, "[::IMAGE_TAG::]");
                String lsTemplateSection = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(asTemplate).append(".image").toString());
                lsTemplateSection = CommonRtns.replaceAll(thisCell, "[::IMAGE_TAG::]", lsTemplateSection);
                asItem = CommonRtns.replaceAll(lsTemplateSection, "[IMAGE]", asItem);
            }
        } else
        if(mobjXMLElementColumn[aiCol].getColumnInputType().equals("email"))
        {
            String lsTemplateSection = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(asTemplate).append(".email").toString());
            asItem = writeItem(lsTemplateSection, asItem);
        } else
        if(mobjXMLElementColumn[aiCol].getColumnInputType().equals("custom"))
        {
            // Custom sections are named per column: the template token, then .custom and a space,
            // then the column name.
            String lsTemplateSection = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(asTemplate).append(".custom ").append(asColumnName[aiCol]).toString());
            asItem = writeItem(lsTemplateSection, asItem);
        }
        return asItem;
    }

    /**
     * Overridable hook; a null return tells the row loop that the data has ended.
     */
    protected SQLRecord getNextRecord(RPSessionResults aobjRPSessionResults)
    {
        return aobjRPSessionResults.gobjGetNextLine();
    }

    /**
     * Only columns whose type name occurs in the list of numeric type names are totalled. The
     * first flag found, in the order -SUM, -AVG, -COUNT, -MAX, -MIN, is applied. Any failure, such
     * as a non-numeric value, becomes a generic exception that msCreateReport rewraps with the
     * column and value.
     */
    protected void accumulateTotals(int aiColumn, String asValue)
        throws Exception
    {
        try
        {
            if((new StringBuilder()).append(" int smallint integer long byte counter smallint").append(" float numeric number money smallmoney decimal double single currency").toString().indexOf(columnType[aiColumn]) > -1)
            {
                double thisValue = 0.0D;
                thisValue = Double.valueOf(asValue).doubleValue();
                if(FOMetaData[aiColumn].indexOf("-SUM") > -1)
                {
                    mmTotals[aiColumn] += thisValue;
                    mbShowTotals = true;
                } else
                if(FOMetaData[aiColumn].indexOf("-AVG") > -1)
                {
                    // -AVG keeps the sum and the count apart, and displayTotals divides them; for
                    // example, 10 and 20 give 30 / 2 = 15.
                    mmTotals[aiColumn] += thisValue;
                    mmCounts[aiColumn]++;
                    mbShowTotals = true;
                } else
                if(FOMetaData[aiColumn].indexOf("-COUNT") > -1)
                {
                    mmCounts[aiColumn]++;
                    mbShowTotals = true;
                } else
                if(FOMetaData[aiColumn].indexOf("-MAX") > -1)
                {
                    // the first value counted starts the maximum
                    mmTotals[aiColumn] = mmCounts[aiColumn]++ == 0 || mmTotals[aiColumn] < thisValue ? thisValue : mmTotals[aiColumn];
                    mbShowTotals = true;
                } else
                if(FOMetaData[aiColumn].indexOf("-MIN") > -1)
                {
                    // Same as -MAX with the comparison reversed; values 5, 3, 8 leave 3 with a
                    // count of 3.
                    mmTotals[aiColumn] = mmCounts[aiColumn]++ == 0 || mmTotals[aiColumn] > thisValue ? thisValue : mmTotals[aiColumn];
                    mbShowTotals = true;
                }
            }
        }
        catch(Exception lobjException)
        {
            throw new Exception("Unable to calculate report totals.");
        }
        return;
    }

    /**
     * Builds the .total row. Each visible aggregate column gets its aggregate, and the first
     * visible column without one gets the [TOTAL_DESC] label while the rest stay empty. The label
     * defaults to Total and is overridden by the last visible column that has a non-empty total
     * label.
     */
    protected void displayTotals(String lsTemplate)
        throws Exception
    {
        boolean lbFirstColumn = true;
        String lsTotalDesc = "Total";
        String thisItem = null;
        thisLine = mobjHTMLTemplate.getHTMLSection((new StringBuilder()).append(lsTemplate).append(".total row").toString());
        for(int i = 1; i <= miColumnCount; i++)
        {
            boolean isHidden = false;
            // Hidden columns write nothing and do not use up the label position.
            if(mobjXMLElementColumn[i] != null && mobjXMLElementColumn[i].getColumnHidden())
            {
                isHidden = true;
                if(AppLogger.isDeepDebug())
                    AppLogger.logger.debug((new StringBuilder()).append(mobjXMLElementColumn[i].getColumnName()).append(" is hidden").toString());
            } else
            if(FOMetaData[i].indexOf("-SUM") > -1)
                thisItem = formatCell(CommonRtns.dtoa(mmTotals[i]), i, false, null);
            else
            if(FOMetaData[i].indexOf("-AVG") > -1)
                thisItem = formatCell(CommonRtns.dtoa(mmTotals[i] / mmCounts[i]), i, false, null);
            else
            if(FOMetaData[i].indexOf("-COUNT") > -1)
                thisItem = numberFormatter.format(mmCounts[i]);
            else
            if(FOMetaData[i].indexOf("-MAX") > -1 || FOMetaData[i].indexOf("-MIN") > -1)
                thisItem = formatCell(CommonRtns.dtoa(mmTotals[i]), i, false, null);
            else
            if(lbFirstColumn)
            {
                thisItem = "[TOTAL_DESC]";
                lbFirstColumn = false;
            } else
            {
                thisItem = "";
            }
            if(!isHidden)
            {
                thisItem = appendToCell(thisItem, i, miColumnCount);
                thisLine = writeItem(thisLine, thisItem);
                if(mobjXMLElementColumn[i] != null && !mobjXMLElementColumn[i].getColumnTotalLabel().equals(""))
                    lsTotalDesc = mobjXMLElementColumn[i].getColumnTotalLabel();
                thisLine = setExcelStyle(i, columnType[i], thisLine);
            }
        }

        // Applied after the loop so a total label found in any later column still reaches the
        // label cell.
        thisLine = replaceHTMLParm(thisLine, "[TOTAL_DESC]", lsTotalDesc);
        thisLine = super.setRowColor(thisLine, false);
        super.writeResponse(thisLine);
    }

    /**
     * Rebuilds the current request's query string with the SortColumn value replaced by a
     * placeholder and SortOrder forced to ASC. Then, for each visible column in order, fills one
     * ascending and one descending link placeholder pair in the headers.
     */
    private String setSortLinks(String columnName[], String asColumnHeaders)
        throws Exception
    {
        String sURLAscending = "";
        String sURLDescending = "";
        String lsParmName = "";
        String sURL = "";
        for(Enumeration e = mobjHttpServletRequest.getParameterNames(); e.hasMoreElements();)
        {
            lsParmName = (String)e.nextElement();
            String lsEncodedParmName = URLEncoder.encode(lsParmName, "UTF-8");
            if(lsParmName.equalsIgnoreCase("SortColumn"))
                sURL = (new StringBuilder()).append(sURL).append(lsEncodedParmName).append("=").append("[SORTCOLUMN]").append("&").toString();
            else
            if(lsParmName.equalsIgnoreCase("SortOrder"))
                sURL = (new StringBuilder()).append(sURL).append(lsEncodedParmName).append("=").append("ASC").append("&").toString();
            else
                sURL = (new StringBuilder()).append(sURL).append(lsEncodedParmName).append("=").append(URLEncoder.encode(mobjHttpServletRequest.getParameter(lsParmName), "UTF-8")).append("&").toString();
        }

        // Drops the trailing & and adds ?, for example ?A=1&SortColumn=[SORTCOLUMN]&SortOrder=ASC,
        // with parameters in the order the request lists them.
        sURL = (new StringBuilder()).append("?").append(sURL.substring(0, sURL.length() - 1)).toString();
        sURL = CommonRtns.replaceAll(sURL, " ", "+");
        for(int i = 1; i <= miColumnCount; i++)
            if(mobjXMLElementColumn[i] == null || !mobjXMLElementColumn[i].getColumnHidden())
            {
                sURLAscending = CommonRtns.replaceAll(sURL, "[SORTCOLUMN]", URLEncoder.encode(columnName[i], "UTF-8"));
                // The descending URL is made by text replacement, so it differs from the ascending
                // one only if the request already carried a SortOrder parameter.
                sURLDescending = CommonRtns.replaceAll(sURLAscending, "SortOrder=ASC", "SortOrder=DESC");
                asColumnHeaders = replaceHTMLParm(asColumnHeaders, "[SORTLINK_ASC]", sURLAscending);
                asColumnHeaders = replaceHTMLParm(asColumnHeaders, "[SORTLINK_DESC]", sURLDescending);
            }

        return asColumnHeaders;
    }

    /**
     * Returns the 1-based first and last row numbers of the requested page. Rows per page of -1
     * means no paging and gives 0 and 0; otherwise PG picks the page, defaulting to 1, and a page
     * below 1 also leaves 0 and 0. Example: PG=3 at 25 per page gives rows 51 to 75.
     */
    protected int[] getRowRange()
        throws Exception
    {
        int liPage = 0;
        int liRowsToDisplay[] = new int[2];
        liRowsToDisplay[0] = 0;
        liRowsToDisplay[1] = 0;
        int liRowsPerPage = mobjXMLElement.getRowsPerPage();
        if(liRowsPerPage != -1 && mobjHttpServletRequest.getParameter("PG") != null)
            liPage = CommonRtns.atoi(mobjHttpServletRequest.getParameter("PG"));
        else
        if(liRowsPerPage != -1)
            liPage = 1;
        if(liPage > 0)
        {
            liRowsToDisplay[0] = (liPage - 1) * liRowsPerPage + 1;
            liRowsToDisplay[1] = liPage * liRowsPerPage;
        }
        return liRowsToDisplay;
    }

    /**
     * The page count is set only when paging is on. For example, 50 rows at 25 per page gives 50 /
     * 25 = 2 pages with no remainder, and 60 rows gives 60 / 25 = 2 plus 1 for the remainder of
     * 10, which is 3 pages. An empty result still reports 1 page.
     */
    protected void setPageCount(int aiRowCount)
        throws Exception
    {
        if(mobjXMLElement.getRowsPerPage() != -1)
        {
            int liPageCount = aiRowCount / mobjXMLElement.getRowsPerPage();
            if(aiRowCount % mobjXMLElement.getRowsPerPage() > 0)
                liPageCount++;
            if(liPageCount == 0)
                liPageCount = 1;
            super.setLastPageNumber(liPageCount);
        }
    }

    /**
     * Returns the token that prefixes every section name looked up in msCreateReport, such as the
     * token followed by .detail row.
     */
    protected String getTemplate(String asFileExtension)
        throws Exception
    {
        String lsTemplate = null;
        try
        {
            lsTemplate = super.getReportTemplates(mobjXMLElement.getElementTemplate(), asFileExtension);
        }
        catch(Exception lobjException)
        {
            throw new Exception((new StringBuilder()).append("Unable to get or process report template. Error: ").append(lobjException.getMessage()).toString());
        }
        return lsTemplate;
    }

    /**
     * For elements with an embedded template, renders page 1 of the element menu page and removes
     * every excluded section. It then writes the part before <op:report/> and keeps the rest for
     * msCreateReport. A page without the marker raises an exception before isEmbedded is set.
     */
    private void embedTemplate()
        throws Exception
    {
        if(mobjXMLElement.isEmbeddedTemplate())
        {
            msbElementMenuPage = (new HTMLPage_ElementMenuXML(mobjAppReqBlock)).gsDisplayPage(1);
            StringBuffer lsbTemplate = new StringBuffer();
            boolean lbExcludedSectionFound = false;
            // Each pass moves the text before an opening tag into lsbTemplate and deletes through
            // the closing tag, whose length is 29. Kept text therefore accumulates in order, and
            // the remainder is appended after the loop.
            while(msbElementMenuPage.indexOf("<op:report-excluded-section>") > -1) 
            {
                lsbTemplate.append(msbElementMenuPage.substring(0, msbElementMenuPage.indexOf("<op:report-excluded-section>")));
                msbElementMenuPage.delete(0, msbElementMenuPage.indexOf("</op:report-excluded-section>") + 29);
                lbExcludedSectionFound = true;
            }
            if(lbExcludedSectionFound)
                msbElementMenuPage = lsbTemplate.append(msbElementMenuPage);
            if(msbElementMenuPage.indexOf("<op:report/>") > -1)
                super.writeResponse(msbElementMenuPage.substring(0, msbElementMenuPage.indexOf("<op:report/>")));
            else
                throw new Exception("Template error: This report was intended to be embedded in another page but the required &lt;op:report/&gt; tag was not found in the embedding page.");
            isEmbedded = true;
        }
    }
}
