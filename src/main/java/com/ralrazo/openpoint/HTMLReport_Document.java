package com.ralrazo.openpoint;

import com.ralrazo.db.SQLNull;
import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;

import java.util.StringTokenizer;

/**
 * This class creates or publishes reports from a URL request using the XMLElement and its'
 * corresponding SQLRecord result data.
 * 
 */

public class HTMLReport_Document extends HTMLReportWithPaging implements IReport_Interface
{
	private static final String		MS_CLASSNAME			= "HTMLReport_Document";

	// **Global Variables
	public boolean					mbIsXMLElement			= true;

	private String					msPrimaryTemplate		= null;

	protected boolean				isPackageReport			= false;

	protected boolean				isPrimaryReport			= true;

	private String					FOMetaData[]			= null;

	public HTMLReport_Document(AppReqBlock aobjAppReqBlock) throws Exception
	{

		super(aobjAppReqBlock);

		aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");

		// **Get XMLElement based on the URL request if not part of a package report
		this.mobjXMLElement = super.getXMLElement(CommonRtns.atoi((String)this.mobjAppReqBlock
				.getHTTPParameters().get("S")));
		// The "S" request parameter selects the element. If none is found, gsCreateReport fails
		// with the access message, and publishability is set only for a found element.
		if (this.mobjXMLElement != null)
			this.mobjHTMLPublisher.setIsPublishable(this.mobjXMLElement.getPublishStep());

	}

	/**
	 * Used for package members: neither content type nor publishability is set here.
	 */
	public HTMLReport_Document(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement,
			boolean abIsPrimaryReport) throws Exception
	{

		super(aobjAppReqBlock);
		this.mobjXMLElement = aobjXMLElement;
		this.isPrimaryReport = abIsPrimaryReport;
		this.isPackageReport = true;

	}

	public void gsCreateReport(int aiPageNum) throws Exception
	{

		// Stays null when the page is publishable, since no query runs; the finally block closes
		// it only if opened.
		DBObject lobjRptData = null;
		RPSessionResults lobjRPSessionResults = null;

		try
		{
			// **Did this request reference a real XMLElement (object not null)?
			if (this.mobjXMLElement == null)
				throw (new Exception("This feature does not exist or access is denied."));

			// **Did the publisher determine this page is publishable?
			if (!super.isPublishable())
			{
				// **If not, create the report from the database data
				lobjRptData = this.mobjAppReqBlock.gobjGetDBObject();
				// **Run the SQL query passed in the XMLElement object to get result data (multiple pages)
				// **getReportData returns the session results for the report
				if (aiPageNum == -1)
					lobjRPSessionResults = getReportData(lobjRptData);
				else
					lobjRPSessionResults = this.getReportData(lobjRptData, aiPageNum);

				msCreateReport(lobjRPSessionResults, null, null, -1, "html");

			} // **End of the not publishable because of XMLElement definition

			// Package members do not write the response themselves, and they are published with
			// the inverted flag.
			if (!this.isPackageReport)
				super.writeToPrintWriter();	// **Write the report to the response
			// Publishing errors are only logged, so a failed disk write does not fail a report
			// already written.
			try
			{
				// Note if the page is publishable but already exists on disk, HTMLPublisher will not overwrite it
				super.publish(!this.isPackageReport);	// **Write the report to disk as (HTMLPublisher)
			}
			catch (Exception lobjPublishException)
			{
				AppLogger.logger.error("Unable to publish report");
			}
		}
		/*
		 * **Did an odd error come around?
		 */
		catch (Exception lobjException)
		{

			/*
			 * **Throw it to the upper recipient, usually defaulting to return a message WWW screen
			 */
			throw (new Exception(lobjException.getMessage()));

		}

		finally
		{
			if (lobjRptData != null)
				lobjRptData.close(); // **Finished with the database, close the connection and deallocate
			lobjRptData = null;
		}

	} // END OF METHOD: gsCreateReport

	protected void msCreateReport(RPSessionResults aobjRPSessionResults, String asSearchMessage,
			String asSearchString, int aiSearchLineNumber, String asFileExtension)
			throws Exception
	{

		// **Global Variables----------------
		String thisChildHGroup = null;

		boolean bHightlight = true;

		boolean bAtLeastOneRecord = false; // Checked and written if there is not at least one record

		boolean bSkipLine = false; // Not used just yet

		String lsTemplate = null;

		try
		{ // Finish up the method

			// **Get result column information
			int iColumnCount = super.getColumnCount(aobjRPSessionResults.getResultMetaData());
			// Sized count + 1 because columns are numbered from 1 like the result set metadata;
			// slot 0 stays unused.
			this.mmFormatObjects = new Object[iColumnCount + 1];
			this.mobjXMLElementColumn = new XMLElementColumn[iColumnCount + 1];
			try
			{
				this.columnName = getColumnNames(aobjRPSessionResults.getResultMetaData());
				this.FOMetaData = getFOMetaData(aobjRPSessionResults.getResultMetaData());
			}
			catch (Exception lobjException)
			{
				throw (new Exception("Unable to get report column metadata (names and formats)"));
			}
			this.mobjHTMLTemplate.setAmountColumnCount(super.getColumnCount(aobjRPSessionResults
					.getResultMetaData()) - 1); // -1 is for blank last column to represent row control
			this.mobjHTMLTemplate.setColumnCount(iColumnCount);
			this.mobjHTMLTemplate.setLastStackCol(1);

			// **Get the appropriate template for this report based on XMLElement and modify temporarily
			// **according to report addenda and report XMLTemplate
			try
			{
				lsTemplate = super.getReportTemplates(this.mobjXMLElement.getElementTemplate(),
						asFileExtension);
				// Only the primary report records its template, so later package members and the
				// footer reuse the primary one.
				if (this.isPrimaryReport)
				{
					mobjPrimaryHTMLTemplate = this.mobjHTMLTemplate;
					msPrimaryTemplate = lsTemplate;
				}
			}
			catch (Exception lobjException)
			{
				throw (new Exception("Unable to get or process document template"));
			}

			// **Get the column metadata defined for this column
			try
			{
				super.getXMLElementColumns(columnName, iColumnCount);
			}
			catch (Exception lobjException)
			{
				throw (new Exception("Unable to get report column XML definitions."));
			}

			// **Write the setup and initialization section of the document
			try
			{
				// Setup and init come from the primary report only, so a package gets one copy of
				// each.
				if (this.isPrimaryReport)
				{
					super.writeResponse(this.mobjPrimaryHTMLTemplate
							.getHTMLSection((msPrimaryTemplate + ".setup")));
					super.writeResponse(this.mobjHTMLTemplate.getHTMLSection((lsTemplate
							+ ".init")));
				}
			}
			catch (Exception lobjException)
			{
				throw (new Exception("Unable to create setup or init sections of document"));
			}

			// **Get the beginning portion of the report including any appropriate headers/markers
			sHTMLText = this.mobjHTMLTemplate.getHTMLSection((lsTemplate + ".header"));

			sHTMLText = replaceHTMLParm(sHTMLText, "[REPORT_TITLE]", getReportTitle()); // **Title
			sHTMLText = replaceHTMLParm(sHTMLText, "[SUB-TITLE]", sSubTitle); // **Sub-title (level below title)

			super.writeResponse(sHTMLText);

			// **Create columns
			String[] lsPriorColumnValue = new String[iColumnCount + 1]; // Last line data (for column control)

			// **Get element format format object
			ElementFormat lobjElementFormat = super.mfobjGetElementFormat(this.mobjXMLElement
					.getFormatKeyType(), this.mobjXMLElement.getFormatKeyField(),
					aobjRPSessionResults.getResultMetaData());

			// **Get metadata from the SQL result set. Used to determine column datatype (integer, string, )
			SessionResultsMetaData lobjResultSetMetaData = aobjRPSessionResults
					.getResultMetaData();
			// Remember, the ResultSetMetaData object starts at 1 not 0.
			this.columnType = super.getColumnType(lobjResultSetMetaData);
			// **Extract format mask object from each field
			setFormatObjects(this.columnName, this.columnType, iColumnCount, lobjElementFormat,
					mmFormatObjects);

			// **Create list table
			SQLRecord lobjReportLine = null;

			boolean lbMoreData = true;
			while (lbMoreData)
			{
				// **Gets the values for one line (all columns) from the result set.
				lobjReportLine = aobjRPSessionResults.gobjGetNextLine();
				if (lobjReportLine == null)
				{
					lbMoreData = false;
					break;
				}

				String formattedDetail = null;

				SQLParm lobjSQLParm = null;

				for (int i = 1; i <= iColumnCount; i++) // beginning at one to match result set meta data
				{
					Object objItem = lobjReportLine.get(this.columnName[i]);
					String thisItem = null;
					String thisTemplateKey = null;
					boolean isNull = false;
					// Null columns arrive as SQLNull objects. isNull tells formatCell, while
					// thisItem keeps the object's text.
					if (objItem instanceof SQLNull)
						isNull = true;
					thisItem = objItem.toString();

					// **<Optional-NoRepeat> Determine if the prior column is the same as this column and skip if it is
					// **(and does not meet metadata overrides)
					if (FOMetaData[i].indexOf("-NOREPEAT") >= 0
							&& thisItem.equals(lsPriorColumnValue[i]))
					{
						// A -NOREPEAT cell equal to the same column on the previous row is skipped
						// entirely, but the record separator is still written for the row.
						bSkipLine = true; // Don't write this line
					}
					else
					{
						// **If not hidden, proceed to write the rows for this cell

						if ((this.mobjXMLElementColumn[i] == null)
								|| (!this.mobjXMLElementColumn[i].getColumnHidden()))
						{
							bSkipLine = false;

							String sPrompt = this.columnName[i] + ""; // Create a prompt or label
							StringTokenizer lobjStringTokenizer = new StringTokenizer(
									sPrompt, " ", false);
							StringBuffer lsbNewColName = new StringBuffer();

							String lsKeyWordList = " -NOPROMPT -HIGHLIGHT -NOREPEAT -STACK -SUM -GROUP -LINK -ID -PARM -NOTOTAL -LEFT -CENTER -RIGHT -XML -TREE -STYLE";
							while (lobjStringTokenizer.hasMoreElements())
							{ // Pick up each parm
								String lsElement = (String)lobjStringTokenizer
										.nextElement();
								// The keyword list starts with a space, so indexOf > 0 means
								// found. It is a substring test. The prefix tests drop tokens that
								// carry values, such as -XML=... For example, "Amount -SUM -RIGHT"
								// becomes the prompt "Amount ".
								if ((lsKeyWordList.indexOf(lsElement) > 0
										&& lsElement.startsWith("-") || lsElement
										.startsWith("-ID"))
										|| lsElement.startsWith("-PARM")
										|| lsElement.startsWith("-XML=")
										|| lsElement.startsWith("-HIGHLIGHT=")
										|| lsElement.startsWith("-STYLE="))
									continue; // Elements to remove (omit)
								lsbNewColName
										.append(lsElement + " ");
							}

							if (this.mobjXMLElementColumn[i] != null)
							{ // **Don't put a prompt?
								if (!this.mobjXMLElementColumn[i].getColumnLabel().equals(""))
								{
								}
								// A column definition's label always wins, even when it is empty.
								sPrompt = this.mobjXMLElementColumn[i].getColumnLabel();
							}
							else
								sPrompt = lsbNewColName.toString(); // column name with the keyword options removed
							// **Does this report section exist in the template file? (optional .field name section per column)
							if (this.mobjHTMLTemplate.doesSectionExist(lsTemplate + ".field "
									+ sPrompt.trim()))
								thisTemplateKey = lsTemplate + ".field " + sPrompt.trim();
							else
							{
								// Without a ".field <prompt>" section, column 1 uses ".first item"
								// and the others ".list".
								if (i == 1)
									thisTemplateKey = lsTemplate + ".first item";
								else
									thisTemplateKey = lsTemplate + ".list";
							}
							// **Get template section for this column for a list or single item
							thisLine = this.mobjHTMLTemplate.getHTMLSection(thisTemplateKey);

							// **Replace embedded parms (prompt, header, etc.)
							sPrompt = sPrompt.substring(0, sPrompt.length());
							if (this.columnName[i].indexOf("-NOPROMPT") > 0)
								thisLine = replaceHTMLParm(thisLine, "[PROMPT]", "");
							else
								thisLine = replaceHTMLParm(thisLine, "[PROMPT]", sPrompt);

							//**~~[CELLSTYLE_ID]
							String lsExceptionStyle = null;
							try
							{
								if (this.mobjXMLElementColumn[i] != null)
									lsExceptionStyle = lobjElementFormat.getCellStyle(
											this.mobjXMLElementColumn[i], thisItem,
											this.columnType[i]);
								// The id attribute is written only when a style comes back;
								// otherwise the placeholder is removed.
								if (lsExceptionStyle != null)
									thisLine = replaceHTMLParm(thisLine, "[CELLSTYLE_ID]",
											"id=\"" + lsExceptionStyle + "\" ");
								else
									thisLine = replaceHTMLParm(thisLine, "[CELLSTYLE_ID]", "");
							}
							catch (Exception lobjException)
							{
								throw (new Exception("Unable to set cell style for row "
										+ this.columnName[i].toString()
										+ " where the value is " + thisItem));
							}

							//** [ROW_STYLE_ID]---- 
							// pass i here as reference field number for the row
							thisLine = super.setStyle(
									lobjResultSetMetaData, i, thisLine, -1, 1);

							// **~~~~Convert database item into a cell (optional format, sum, etc.)
							thisItem = formatCell(thisItem, i, isNull, lobjReportLine);

							// **~~~~~~[LINK]
							thisItem = super.msInsertLinks(this.FOMetaData, i, this.columnName,
									iColumnCount, lobjSQLParm, lobjReportLine, thisItem);
														
							thisLine = writeItem(thisLine, thisItem);							
							super.writeResponse(thisLine);

						} //**End of the Hidden block
					} //**End of the Skip Line block 
					// This is saved for every column, hidden or skipped, and before formatting, so
					// -NOREPEAT always compares raw text with the row just above.
					lsPriorColumnValue[i] = objItem.toString(); // Saved for the no-repeat check on the next line
				} //**End of the column loop

				// **Get the end-of-record stopper like a line or new column or new row, etc.
				thisLine = this.mobjHTMLTemplate.getHTMLSection(lsTemplate
						+ ".record separator");
				super.writeResponse(thisLine);

				// **Mark at least one record found (for placing "No Data Found")
				bAtLeastOneRecord = true;
			} // End of the row loop

			// **Determine if there was at least one record found in the data
			if (!bAtLeastOneRecord)
			{// No data found (no records found that matched search criteria)
				super.writeResponse(this.mobjHTMLTemplate.getHTMLSection(lsTemplate
						+ ".no data found"));
			}

			// **Close the table (ol., ul., etc.)
			if (this.mobjHTMLTemplate.doesSectionExist(lsTemplate + ".close report table"))
			{
				super.writeResponse(this.mobjHTMLTemplate.getHTMLSection(lsTemplate
						+ ".close report table"));
			}

			// isPrimaryReport stays true for a standalone report, so msPrimaryTemplate equals
			// lsTemplate in the standalone branch. A follow-on element suppresses that footer.
			try
			{
				// **If this report is part of a package and is not the primary report, then don't write a footer at all
				if (this.isPackageReport & !this.isPrimaryReport)
				{
					// The detail has been written above but no footer
					// **Nothing more to do at the detail level
				}
				// **If this report IS the primary report then create footer and move the data into the buffer to be written later
				else if (this.isPackageReport && this.isPrimaryReport)
				{
					// In a package, the primary's footer is kept in msFooterSection rather than
					// written, so it can come after the other members' detail.
					this.msFooterSection = this.createFooter(lsTemplate, aobjRPSessionResults
							.getCurrPageNumber(), aobjRPSessionResults.getNumPages());
				}

				// **Report is not part of a package but is a standalone report
				else
				// **Write the standard single-report footer?
				{
					// **Only if this is not a "followon" report (w/o a footer)
					if (this.mobjXMLElement.getFollowOnElement().equals(""))
						super.writeResponse(this.createFooter(this.msPrimaryTemplate,
								aobjRPSessionResults.getCurrPageNumber(), aobjRPSessionResults
										.getNumPages()));
				}

			}
			catch (Exception lobjException)
			{
				throw (new Exception("Unable to create footer for document"));
			}

		}
		catch (Exception lobjException)
		{

			// Only the message is passed on; the original exception type and stack trace are lost.
			throw (new Exception(lobjException.getMessage()));

		}

	} // END OF METHOD: msCreateReport

} // END OF CLASS
