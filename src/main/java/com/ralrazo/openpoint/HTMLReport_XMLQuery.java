package com.ralrazo.openpoint;

import com.ralrazo.db.SQLNull;
import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElementColumn;
import com.ralrazo.xml.XMLQueryObject;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds either a spreadsheet schema workbook or the XML data behind it for one XML element,
 * looping over the element's follow-on elements when a workbook is requested.
 */
public class HTMLReport_XMLQuery extends HTMLReportWithPaging implements
		IReport_Interface {

	/********************************************************************
	 * Private constants
	 * *******************************************************************/

	// Class Name
	private static final String MS_CLASSNAME = "HTMLReport_XMLQuery";

	public boolean mbIsXMLElement = true;

	// Totals values for amount columns
	private double[] mmTotals;

	private double[] mmCounts;

	// Boolean to indicate if amount columns should be totaled when parsing the
	// output report
	private boolean mbShowTotals = false;

	//Report is a primary report (not a follow on)
	protected boolean isPrimaryReport = true;

	//Name of primary report (will change for follow on reports)
	private String msPrimaryTemplate = null;
	
	/**
	 * Set by msCreateReport on each pass and read by generateXMLData, so data rows can only be
	 * generated after the column metadata has been loaded.
	 */
	private int miColumnCount;
	
	//Local template reference
	private String lsTemplate = null;
	
	//Metadata for matching FOX One plus reports.
	private String[] FOMetaData;

	//Report is part of a group of reports (an element with multiple follow on elements)
	protected boolean isPackageReport = false;
	
	//Global page for data elements with multiple queries
	private StringBuffer msbElementMenuPage = null;
	
	//Report is printed from FOX One
	private boolean isEmbedded = false;

	//Should be overwritten in Derived Class
	protected String msTemplateType = "xml";	
	
	//Response type
	private int miResponseType = 0;
	
	private boolean mbDebug = false;
	
	//Switch
	private int miRelativeQuery = 0;
	
	//Content types
	private static final int MI_SCHEMAWORKBOOK = 0;
	/**
	 * Values of aiResponseType: MI_SCHEMAWORKBOOK asks for the workbook, MI_XMLDATA for the row
	 * data it binds to.
	 */
	private static final int MI_XMLDATA = 1;
	
	/**
	 * Looks up the XML element for the requested step.
	 * 
	 * @param aobjAppReqBlock
	 *               Request block of the current request
	 * 
	 * @exception Exception
	 *                Thrown when the base report cannot be set up.
	 * 
	 */
	public HTMLReport_XMLQuery(AppReqBlock aobjAppReqBlock) throws Exception {
		// The step number comes from the "S" request parameter; a missing element leaves
		// mobjXMLElement null and gsCreateReport rejects the request.
		super(aobjAppReqBlock);

		//Get pointer to XML Element from parent
		mobjXMLElement = super.getXMLElement(CommonRtns.atoi((String) mobjAppReqBlock.getHTTPParameters().get("S")));		
		
		//See if we should log results and publish elswhere
		if (mobjXMLElement != null)
			mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
		
		//See if we are in debug mode
		if(mobjHTTPParmset.getHTTPParameters().get("Debug") != null)
			mbDebug = ((String)mobjHTTPParmset.getHTTPParameters().get("Debug")).equalsIgnoreCase("ON");
		
	}
	
	/**
	 * Debug mode forces text/xml even for a workbook request, so the output can be viewed in place
	 * instead of downloaded as file.xls.
	 */
	public void setContentType()
	{
		if (miResponseType == MI_XMLDATA || mbDebug)
			mobjAppReqBlock.getHttpServletResponse().setContentType("text/xml");
		else
		{
			mobjAppReqBlock.getHttpServletResponse().setContentType("application/vnd.ms-excel");
			mobjAppReqBlock.getHttpServletResponse().setHeader("Content-disposition", "attachment; filename=file.xls");
		}
	}
	
	public void gsCreateReport(int aiResponseType) throws Exception {

		//Local pointer to data source
		DBObject lobjRptData = null;
		
		// Local session information for report
		RPSessionResults lobjRPSessionResults = null;
		
		// Must be set before setContentType, which reads it.
		miResponseType = aiResponseType;
		
		try {
			
			//Set response content type
			setContentType();
			
			//Report exists and user has security clearance
			if (mobjXMLElement != null) {
	
				// When the report is publishable no report is generated here, but output is still
				// written and published below.
				if (!super.isPublishable()) {

					//Get switch value
					if(mobjAppReqBlock.getHTTPParameters().get("CB") != null)
						miRelativeQuery = (mobjAppReqBlock.getHTTPParameters().get("CB").toString().equalsIgnoreCase("switch")) ? 1 : 0; 	
					
					//Create report
					boolean hasReportToCreate = true;
					// Post-increment means the first pass uses index 1, or 2 when CB=switch. The
					// test runs on the old value, so at most 51 passes run (indexes 1 to 51), or
					// 50 with the switch.
					while (hasReportToCreate && miRelativeQuery++ <= 50)
					{						
						try{
							//Create data source
							super.setRelativeResultSetIndex(miRelativeQuery);
							lobjRptData = mobjAppReqBlock.gobjGetDBObject();
							// The optional schema query is used only for workbook requests; XML
							// data always comes from the select query.
							if (miResponseType == MI_SCHEMAWORKBOOK && hasSchemaQuery())
							{
								try {
							      lobjRPSessionResults = getReportData(lobjRptData,"schema");
								} catch (Exception lobjException) {
									throw new Exception("Unable to execute SCHEMA query for XML query.");
								}
							}		
								else try {
								
									lobjRPSessionResults = getReportData(lobjRptData);
								} catch (Exception lobjException) {
									throw new Exception("Unable to execute SELECT query for XML query.");
								}
						}
						catch (Exception lobjException){
							throw new Exception("Unable to run XML query. Reason is: "
									+ lobjException.getMessage());
						}

						
						// Create the reports for the session data
						try {
							// msTemplateType picks the template file extension; derived classes
							// replace it.
							msCreateReport(lobjRPSessionResults,null,null,-1,msTemplateType);
						} catch (Exception lobjException) {
							throw new Exception("Unable to create report. Error: "	+ lobjException.getMessage());
						}
						
						// Close down the result stream
						try {
							if (lobjRptData != null)
								lobjRptData.close();
						} catch (Exception lobjException) {
							throw new Exception(
									"Unable to close report result set. Error: "
											+ lobjException.getMessage());
						}

						// Cleared after closing so the finally block does not close the same
						// object twice.
						lobjRptData = null;
						
						// Only workbook requests chain to follow-on elements; an XML data request
						// always ends after one pass.
						if (!mobjXMLElement.getFollowOnElement().equals("") && miResponseType == MI_SCHEMAWORKBOOK)
						{
							try { 
								setFollowOn();
							}
							catch (Exception lobjException)
							{
								throw new Exception(lobjException.getMessage());
							}

							// Per-report state is reset so the next pass rebuilds it from the next
							// result set.
							mobjXMLElementColumn = null;
							
							//Default columns to shown unless overridden
							mbIsXMLElement = true;

							//Totals values for amount columns
							mmTotals = null;
							mmCounts = null;
							
							// Set the indictor for showing totals
							mbShowTotals = false;
							
							// Reset the number of columns
							miColumnCount = 0;
						}
						else//Close out block
							hasReportToCreate = false;

						//Not primary report any longer
						isPrimaryReport = false;
						
					}//end loop generate report
				}

				//Save state include closing HTML tags
				writeOutput();

				//Store HTML report and update database pointers
				super.publish();
			}
			else
				throw new Exception("This feature does not exist or access is denied.");
		} 
		catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
					"gsCreateReport", 1, 3, "gsCreateReport Failed.",
					lobjException, mobjAppReqBlock);
			// When the data object is still open, its database message is preferred over the
			// wrapped exception text.
			if (lobjRptData != null && (lobjRptData).getQueryResultMessage() != null)
				throw new Exception(
						((lobjRptData).getQueryResultMessage())
								.getMessageText());
			else {
				throw new Exception(lobjException.getMessage());
			}
		} finally {
			if (lobjRptData != null)
				lobjRptData.close();
			lobjRptData = null;
		}
	}


	/**
	 * Override completely in derived classes if needed
	 * 
	 * @exception Exception
	 * 
	 */
	protected void writeOutput() throws Exception {

		// Package reports do not write here; their output is left for the enclosing report.
		if (!isPackageReport)
			super.writeToPrintWriter();

	}

	/**
	 * Creates the schema workbook or the XML data for the report.
	 * 
	 * @param aobjRPSessionResults
	 *            The result set stream which hold the results rows
	 * @param asSearchMessage
	 *            The search hit message
	 * @param asSearchString
	 *            The search string to look for
	 * @param aiSearchLineNumber
	 *            The search line number
	 * @param asFileExtension
	 *            The template file extension
	 * 
	 * @exception Exception
	 *                The exceptions are caught and rethrown after logging.
	 * 
	 */
	protected void msCreateReport(	RPSessionResults aobjRPSessionResults, String asSearchMessage,
									String asSearchString, int aiSearchLineNumber,
									String asFileExtension) throws Exception {

		String thisChildHGroup = null;
		boolean bHightlight = true;
		boolean bAtLeastOneRecord = false;
		boolean bSkipLine = false;
		String lsTemplate = null;
		boolean lbEvenRow = true;
		boolean hasRowTemplates = false;
		Map mmElementRows = null;
		try {

			// Holds number of visible columns for formatting
			int miVisibleColumnCount = 0;

			// Get the number of columns and visible columns
			try {
				miColumnCount = super.getColumnCount(aobjRPSessionResults.getResultMetaData());
				miVisibleColumnCount = super.getVisibleColumnCount(aobjRPSessionResults.getResultMetaData());
			} catch (Exception lobjException) {
				throw new Exception("Unable to intitialize report"+
						((lobjException.getMessage() == null) ? "." : (": Error: " + lobjException.getMessage())));
			}

			// Create and array to hold the formatting info for each column in
			// the row
			mmFormatObjects = new Object[miColumnCount + 1];

			// Initialize column definition array
			mobjXMLElementColumn = new XMLElementColumn[miColumnCount + 1];
			
			// Get the column names and metadata
			try {
			   columnName = getColumnNames(aobjRPSessionResults.getResultMetaData());
			   FOMetaData = getFOMetaData(aobjRPSessionResults.getResultMetaData());
			   int[] liColumnDisplaySizes = null;
			} 
			catch (Exception lobjException) {
				throw new Exception("Unable to get report column metadata (names and formats)");
			}

			// Initialize templates for the number of visible columns
			try {
				mobjHTMLTemplate.setAmountColumnCount(miVisibleColumnCount);
				mobjHTMLTemplate.setColumnCount(miVisibleColumnCount);
				mobjHTMLTemplate.setLastStackCol(1);
			}
			catch (Exception lobjException) {
				throw new Exception("Unable to create report column templates");
			}
			
			try {
				if (miResponseType == MI_SCHEMAWORKBOOK)
					lsTemplate = super.getReportTemplates(mobjXMLElement.getElementTemplate(),asFileExtension);
				else
					lsTemplate = super.getReportTemplates(mobjXMLElement.getXMLTemplate(),asFileExtension);
				// The first pass keeps its template so init and footer sections of follow-on
				// reports come from the primary report.
				if (isPrimaryReport)
				{
					mobjPrimaryHTMLTemplate = mobjHTMLTemplate;
					msPrimaryTemplate = lsTemplate;
				}
			}
			catch (Exception lobjException) {
				throw new Exception("Unable to get or process report template");
			}
			
			// Load the column definitions for the result columns
			try {
				super.getXMLElementColumns(columnName,miColumnCount);
			} catch (Exception lobjException) {
				throw new Exception("Unable to get report column XML definitions");
			}

			// Write page setup and/or initial sections of the report
			try {
				//Don't write header if this is not the first part of a print and view report set
				if (isPrimaryReport && !isEmbedded)
				{
					String lsInitSection = mobjPrimaryHTMLTemplate.getHTMLSection(msPrimaryTemplate + ".init");
					lsInitSection = setMapName(lsInitSection,aobjRPSessionResults);
					super.writeResponse(lsInitSection);
				}
			} catch (Exception lobjException) {
				throw new Exception(
						"Unable to create setup or init sections of report. Reason: " + lobjException.getMessage());
			}
		
			
			String lsDetailXMLTemplateRow = null;
			
			// Write the schema or build the detail row template
			try {
				if (miResponseType == MI_SCHEMAWORKBOOK)
				  super.writeResponse(createSchema(lsTemplate,".schema",aobjRPSessionResults,"XML"));
				else
				  lsDetailXMLTemplateRow = createSchema(lsTemplate,".detail row",aobjRPSessionResults,"XML");
			}
			catch (Exception lobjException) {
				throw new Exception("Unable to create schema for report");
			}
			
			// Example: "A=XMLTool&S=3" becomes "A=XMLData&_S=3&S=7&_id=<user>", with the current
			// step last. The query is then encrypted and URL-encoded into a single PS parameter.
			// An "S=" that starts the query string has no leading "&" and is not renamed.
			if (miResponseType == MI_SCHEMAWORKBOOK) {
				// Create and write table row binding
				DesEncrypter lobjDesEncrypter = new DesEncrypter(mobjAppGlobal.getAppConfig().getEncryptedKey());
				String lsQueryString = CommonRtns.replaceAll(mobjAppReqBlock.getHTTPParmset().getQueryString(),"A=XMLTool","A=XMLData");
				lsQueryString = (CommonRtns.replaceAll(lsQueryString, "&S=", "&_S=") + "&S=" + mobjXMLElement.getStepNumber());
				String lsServletName = mobjAppGlobal.getServletName().trim();
				lsQueryString += ("&_id=" + (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-" +"UserID"));
				AppLogger.logger.debug("Query String: " + lsQueryString);
				lsQueryString = lobjDesEncrypter.encrypt(lsQueryString);
				// Encoding after encryption keeps the ciphertext intact as one parameter value.
				lsQueryString = URLEncoder.encode(lsQueryString, "UTF-8");	
				lsQueryString = (mobjAppReqBlock.getURL(false,false,true) + "?PS=" + lsQueryString);
				String lsBinding = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".binding");
				lsBinding = CommonRtns.replaceAll(lsBinding, "[QUERY_STRING]", lsQueryString);
				lsBinding = setMapName(lsBinding,aobjRPSessionResults);
				AppLogger.logger.debug("Encrypted Query String: " + lsQueryString);
				// Gives the data request the same result set index as this pass.
				lsBinding = CommonRtns.replaceAll(lsBinding, "[RELATIVE_QUERY]", CommonRtns.itoa(miRelativeQuery));
				super.writeResponse(lsBinding);
			}
			else
			   generateXMLData(aobjRPSessionResults,lsDetailXMLTemplateRow);
			
			// Add footer sections to report
			try {
				// Package follow-ons add no footer. A package primary builds its footer but leaves
				// it in msFooterSection unwritten. Otherwise the footer is written only on the
				// last workbook pass or for XML data, always from the primary template.
				if (isPackageReport & !isPrimaryReport)
					;
				else if (isPackageReport && isPrimaryReport) {
					msFooterSection = createFooter(lsTemplate, aobjRPSessionResults.getCurrPageNumber(), aobjRPSessionResults.getNumPages());
					msFooterSection = setMapName(msFooterSection,aobjRPSessionResults);
				}
				else if (mobjXMLElement.getFollowOnElement().equals("") || miResponseType == MI_XMLDATA)
				{
					msFooterSection = createFooter(msPrimaryTemplate, aobjRPSessionResults.getCurrPageNumber(), aobjRPSessionResults.getNumPages());
				    msFooterSection = setMapName(msFooterSection,aobjRPSessionResults);
				    super.writeResponse(msFooterSection);				
				}
					
			} catch (Exception lobjException) {
				throw new Exception("Unable to create footer for report");
			}
			
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
					"msCreateReport", 1, 3, "gsCreateReport Failed.",
					lobjException, mobjAppReqBlock);
			throw new Exception(lobjException.getMessage());
		}
	}
	
	/**
	 * Fills the heading and data type placeholders of a template section once per column, in
	 * column order, on the same running text.
	 */
	private String createSchema(String inHTMLSectionPage,String asTemplateSection,RPSessionResults aobjRPSessionResults,String asOutputType) throws Exception {
		
		SessionResultsMetaData lobjSessionResultsMetaData = aobjRPSessionResults.getResultMetaData();

		String[] columnName = getColumnLabels(lobjSessionResultsMetaData);

		getColumnType(lobjSessionResultsMetaData);

		try {

			// Get the template section and replace the column heading and
			// data type tags for each column
			sHTMLText = mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + asTemplateSection);
			sHTMLText = setMapName(sHTMLText,aobjRPSessionResults);
			// Columns are visited from getLastStackCol to getAmountColumnCount inclusive, using
			// 1-based indexes into columnName.
			int thisCol = this.getLastStackCol(lobjSessionResultsMetaData);
			int colsToCheck = this.getAmountColumnCount(lobjSessionResultsMetaData);
			String sColName = CommonRtns.replaceAll(columnName[thisCol], " ", "-");

			boolean lbColumnProcessed = false;

			int columnOrdinal = lobjSessionResultsMetaData.getRecordetOrdinal(columnName[thisCol]);

			while (thisCol <= colsToCheck) {
			    
				//Look up column definition information (hidden, label)
				XMLElementColumn lobjXMLElementColumn = ((XMLElementColumn) mobjXMLElement.getElementColumns().get(columnName[thisCol]));
				lbColumnProcessed = false;

					// A definition's label is used only when it is non-empty. A labelled hidden
					// column fills no heading but still fills a data type; an unlabelled one falls
					// back to its column name.
					if ((lobjXMLElementColumn != null) && !lobjXMLElementColumn.getColumnLabel().equals("")) {

						if (!lobjXMLElementColumn.getColumnHidden()) {
							String colLabel = CommonRtns.replaceAll(lobjXMLElementColumn.getColumnLabel(), " ", "-");
							sHTMLText = replaceHTMLParm(sHTMLText,"[COL_HEADING]",colLabel);
							// For XML data the heading placeholder is filled twice per column.
							if (miResponseType == MI_XMLDATA)
								sHTMLText =  replaceHTMLParm(sHTMLText,"[COL_HEADING]",colLabel);
						}
						lbColumnProcessed = true;
					} 
					
					boolean lbHidden = false;
					if (lobjXMLElementColumn != null)
					   lbHidden = lobjXMLElementColumn.getColumnHidden();

					if (!lbColumnProcessed) {
						sHTMLText = replaceHTMLParm(sHTMLText,"[COL_HEADING]",sColName);
						if (miResponseType == MI_XMLDATA)
						   sHTMLText =  replaceHTMLParm(sHTMLText,"[COL_HEADING]",sColName);
					}
					// Type names are matched as substrings of these lists, checked in this order;
					// a name found in none becomes string.
					if (" float numeric number money smallmoney decimal double single currency".indexOf(lobjSessionResultsMetaData.getColumnTypeName(thisCol)) > -1)
						sHTMLText = replaceHTMLParm(sHTMLText,"[DATA_TYPE]","double");
					else if (" int smallint integer long byte counter smallint".indexOf(lobjSessionResultsMetaData.getColumnTypeName(thisCol)) > -1)
						sHTMLText = replaceHTMLParm(sHTMLText,"[DATA_TYPE]","integer");
					else if (" date smalldatetime datetime ".indexOf(lobjSessionResultsMetaData.getColumnTypeName(thisCol)) > -1) {
						sHTMLText = replaceHTMLParm(sHTMLText,"[DATA_TYPE]","date");
					}
					else
						sHTMLText = replaceHTMLParm(sHTMLText,"[DATA_TYPE]","string");
					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[RELATIVE_QUERY]", CommonRtns.itoa(miRelativeQuery));
					thisCol++;
					columnOrdinal++;  
					if (thisCol <= colsToCheck)
					    sColName = CommonRtns.replaceAll(columnName[thisCol], " ", "-");
				}

			return sHTMLText;

		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
					"createColumnHeaders", 1, 3,
					"createColumnHeaders Failed.", lobjException,
					mobjAppReqBlock);
			throw new Exception(lobjException.getMessage());
		}
	}
	
	/**
	 * Each row starts from the detail row template, and each visible column fills the next [ITEM]
	 * placeholder, so hidden columns take no item slot.
	 */
	private void generateXMLData(RPSessionResults aobjRPSessionResults,String asDetailXMLTemplateRow) throws Exception {

		SQLRecord lobjReportLine = null;

		boolean lbMoreData = true;
		boolean bAtLeastOneRecord = false;
		while (lbMoreData) {

			try {
				// Get the next record from the result set stream
				lobjReportLine = aobjRPSessionResults.gobjGetNextLine();
			} catch (Exception lobjException) {
				throw new Exception("Unable to get report row. Error: "
						+ lobjException.getMessage());
			}

			// Not more rows in the result table
			if (lobjReportLine == null) {
				lbMoreData = false;
				break;
			}

			// Holds the parameter value pairs for each cell
			SQLParm lobjSQLParm = null;

			thisLine = asDetailXMLTemplateRow;

			// Process each cell in the row returned from the select query
			for (int i=1;i<=miColumnCount;i++)
			{
				Object objItem = lobjReportLine.get(columnName[i]);
				String thisItem = null;
				boolean isNull = false;
				// A SQLNull is still converted to text, but formatCell is told the cell was null.
				if (objItem instanceof SQLNull)
					isNull = true;
				
			    thisItem = objItem.toString();

				// process cell
				if ((mobjXMLElementColumn[i] == null) || !mobjXMLElementColumn[i].getColumnHidden()) {	
					    thisItem = formatCell(thisItem,i,isNull, lobjReportLine);
					    // A raw "&" would make the XML output malformed, so it is replaced with
					    // "+" before insertion.
					    thisItem = CommonRtns.replaceAll(thisItem,"&","+");
					    thisLine = replaceHTMLParm(thisLine,"[ITEM]",thisItem);
				}
			}

			// write the processed line to the HTML Stream

			super.writeResponse(thisLine);

			// set boolean to indicate at least one detail line displayed
			bAtLeastOneRecord = true;

		}
	}

	

	private boolean hasSchemaQuery()
	{
	   return mobjXMLElement.getElementQueries().containsKey("schema");
	}
	
	/**
	 * Every section passed through here needs a select query; without one the report fails even
	 * when a schema query exists. Spaces in the title become hyphens.
	 */
	private String setMapName(String sHTMLText,RPSessionResults aobjRPSessionResults) throws Exception
	{
		String lsQueryTitle = null;
		if (mobjXMLElement.getElementQueries().containsKey("select"))
		  lsQueryTitle = ((XMLQueryObject) mobjXMLElement.getElementQueries().get("select")).getQueryDescription();
		else
		  throw new Exception("Unable to locate a SELECT query for this XML Query (a SELECT query is required; a SCHEMA query is optional).");
		return CommonRtns.replaceAll(sHTMLText,"[QUERY_TITLE]",lsQueryTitle.replaceAll(" ", "-"));
		
	}
	
}
