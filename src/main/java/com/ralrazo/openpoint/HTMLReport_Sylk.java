package com.ralrazo.openpoint;

import com.ralrazo.db.SQLNull;
import com.ralrazo.xml.XMLElementColumn;

import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HTMLReport_Sylk formats a report as a SYLK spreadsheet.
 */

public class HTMLReport_Sylk extends HTMLReportWithPaging {

	private final static String MS_CLASSNAME = "HTMLReport_Sylk";

	private final static int MI_NUMLINESPERPAGE = 20;

	private SessionResultsMetaData mobjResultSetMetaData = null;

	private int miCurrentStep = 0;

	FileWriter outFile = null;

	private int miColumnCount;

	/**
	 * HTMLReport_Sylk Constructor
	 */
	public HTMLReport_Sylk(AppReqBlock aobjAppReqBlock) throws Exception {

		super(aobjAppReqBlock);
		// The "S" parameter selects which report step's XML element drives this export. A missing
		// element leaves mobjXMLElement null, and gsCreateSylk then refuses the request.
		miCurrentStep = CommonRtns.atoi((String) mobjHTTPParmset.getHTTPParameters().get("S"));
		mobjXMLElement = super.getXMLElement(miCurrentStep);
		aobjAppReqBlock.getHttpServletResponse().setContentType("application/vnd.ms-excel");
		if (mobjXMLElement != null)
			aobjAppReqBlock.getHttpServletResponse().setHeader("Content-disposition",
					"attachment; filename=" + mobjXMLElement.getElementID() + ".xls");
		if (mobjXMLElement != null)
			mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
	}

	/**
	 * Main logic for creating the SYLK report.
	 */
	public void gsCreateSylk() throws Exception {

		if (mobjXMLElement == null)
			throw new Exception("This feature does not exist or access is denied.");
		// The SYLK body is only generated when the step is not publishable. The writer flush and
		// publish run in both cases.
		if (super.isPublishable() == false)
			msCreateSylk();
		super.writeToPrintWriter(false);
		super.publish();
	}

	/**
	 * Returns the text for the heading frame.
	 * 
	 * @return String with values for this section
	 */
	public String createHeadingFrame() throws Exception {
		return "Heading";
	}

	/**
	 * Writes the report data rows, total rows and footer as SYLK records.
	 */
	private void msCreateSylk() throws Exception {

		String thisChildHGroup = null;
		boolean bHightlight = true;
		boolean bAtLeastOneRecord = false;
		boolean isNumber = false;
		boolean isGrandTotal = false;
		int maxLength = 0;
		String thisItem = null;
		String lsPrintItem = null;
		int liTotalLevel = -1;
		int liGroupCount = 0;
		int liSub = -1;
		String[] lsPriorColumnValue = null;
		String[] lsTotalColumnValue = null;
		String[] lsColumnValueToLeft = null;
		String lsPrntValue = null;
		boolean lbCol1Changed = false; // reset totals that have parents
		DBObject lobjRptData = null;
		RPSessionResults lobjRPSessionResults = null;

		try {

		sSpacing = "   ";
		Date TimeStamp = new Date();
		long exactTime = TimeStamp.getTime();
		
		String lsSessionID = mobjAppReqBlock.getHttpSession().getId();
		
		lobjRptData = mobjAppReqBlock.gobjGetDBObject();

		lobjRPSessionResults = getReportData(lobjRptData);

		String reportFile = lsSessionID + exactTime + ".xls";
		
		// A copy of every record is written to a file in the log directory only while tracing is
		// on. The file is named with the session id and the time in milliseconds, so concurrent
		// reports do not collide.
		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile = new FileWriter(this.mobjAppGlobal.getLogFilePath() + System.getProperty("file.separator")
					+ reportFile);

		mobjAppReqBlock.gobjGetAppGlobal().getAppResultPool().gsAddSessionID(mobjAppReqBlock.getHttpSession().getId());

		mobjResultSetMetaData = lobjRPSessionResults.getResultMetaData();

				
		int iColumnCount = super.getColumnCount(mobjResultSetMetaData);
		int iVisibleColumnCount = super.getVisibleColumnCount(mobjResultSetMetaData);
		int liSCCount = getLastStackCol(mobjResultSetMetaData); // number of
		// stacked
		// columns
		String[] columnName = super.getColumnNames(mobjResultSetMetaData);
		String[] FOMetaData = getFOMetaData(mobjResultSetMetaData);
		lsPriorColumnValue = new String[iColumnCount + 1];
		lsTotalColumnValue = new String[iColumnCount + 1];
		lsColumnValueToLeft = new String[iColumnCount + 1];
		miColumnCount = super.getColumnCount(mobjResultSetMetaData);
		
		// "-GROUP" must appear after the first character of the metadata text to count, because
		// the test is indexOf > 0.
		for (int liGroupSub = 1; liGroupSub <= iColumnCount; liGroupSub++) {
			if (FOMetaData[liGroupSub].indexOf("-GROUP") > 0)
				liGroupCount++;
		}
		// if there is a totaling function and no grouping function,
		// set the group count to 1 so that totals are produced.
		if (liGroupCount <= 1) {
			for (int liGroupSub = 1; liGroupSub <= iColumnCount; liGroupSub++) {
				if (FOMetaData[liGroupSub].indexOf("-SUM") >= 0) {
					isGrandTotal = true;
					liGroupCount = 1;
					break;
				}
			}
		}
		// Stacked columns collapse into one output column, so n stacked columns remove n - 1 from
		// the visible count.
		if (liSCCount == 1) {
			mobjHTMLTemplate.setAmountColumnCount(iVisibleColumnCount);
			mobjHTMLTemplate.setColumnCount(iVisibleColumnCount);
		} else {
			mobjHTMLTemplate.setAmountColumnCount(iVisibleColumnCount - (liSCCount - 1));
			mobjHTMLTemplate.setColumnCount(iVisibleColumnCount - (liSCCount - 1));
		}

		String[] arrayTemplates = new String[2];
		arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "report_sylk.slk";
		arrayTemplates[1] = mobjAppReqBlock.getTemplatePath() + "message.html"; // for
		// messages

		mobjHTMLTemplate.openTemplate(arrayTemplates);
		try {
			super.setSpacer("report_sylk");
		} catch (Exception lobjException) {
			throw new Exception("Unable to get or spacer definition from template");
		}

		writeSection("report_sylk.setup");
		sHTMLText = mobjHTMLTemplate.getHTMLSection("report_sylk.format definitions").trim();

		ElementFormat lobjElementFormat = mfobjGetElementFormat(mobjXMLElement.getFormatKeyType(), mobjXMLElement
				.getFormatKeyField(), mobjResultSetMetaData);
		StringTokenizer lobjDefinedFormats = new StringTokenizer(sHTMLText, System.getProperty("line.separator"));
		int liDefinedFormatRow = lobjDefinedFormats.countTokens();

		sHTMLText += getColumnFormat(columnName, miColumnCount, lobjElementFormat, mmFormatObjects);

		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile.write(sHTMLText);

		super.writeResponse(sHTMLText);

		writeSection("report_sylk.other definitions");
		sHTMLText = mobjHTMLTemplate.getHTMLSection("report_sylk.column formats");
		sHTMLText += getColumnFormatDefinition(liDefinedFormatRow, columnName, miColumnCount, liSCCount,
				lobjElementFormat, mmFormatObjects);

		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile.write(sHTMLText);
		super.writeResponse(sHTMLText);

		sHTMLText = mobjHTMLTemplate.getHTMLSection("report_sylk.report header");
		sHTMLText = replaceHTMLParm(sHTMLText, "[REPORT_TITLE]", getReportTitle(true).replace(";", ";;"));
		// SYLK separates record fields with ';', so a literal semicolon in text is doubled to keep
		// it inside the field.
		sHTMLText = replaceHTMLParm(sHTMLText, "[SUB_TITLE]", sSubTitle.replace(";", ";;"));

		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile.write(sHTMLText);

		super.writeResponse(sHTMLText);

		// create column type array so does not bother with meta data after this
		String[] columnType = super.setColumnCellStyle(mobjResultSetMetaData);
		String lsColumnHeaders = super.createColumnHeaders("Report_Sylk", mobjResultSetMetaData, "XLS");

		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile.write(lsColumnHeaders);

		super.writeResponse(lsColumnHeaders);

		int x_coord = 0;
		int y_coord = 0;
		// Data rows start at row 7 below the template's header rows, and each row's cells start at
		// column 2.
		x_coord = 2; // manual goes left to right
		y_coord = 7; // first row for report data
		// Keys are total levels as strings. Each value lists the y coordinates, also as strings,
		// that the next total row at that level must add up.
		Hashtable lobjTotalFormulas = new Hashtable(); // y coordinates of
		// cells to total, keyed by
		// the report level
		Vector lobjCellsForTotal = null; // collection of cells required to
		// compute total
		Vector lobjDetailYCoords = null; // collection of y coordinates to include
		// in total formula
		Vector lobjGrandTotalValues = null; // cumulative list of cells to total for
		// grand total row.
		String lsTotalFormula = null;
		Hashtable lobjReportLine = null;
		boolean lbMoreData = true;
		int liPriorTotalLevel = -1;
		boolean lbPriorLevelTotal = false;

		while (lbMoreData) {

			lobjReportLine = lobjRPSessionResults.gobjGetNextLine();

			// null when no more rows found
			if (lobjReportLine == null) {
				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
						0L, 0, "**--** gsCreateReport end of data found.",
						null, null);
				lbMoreData = false;
				break;
			}
			this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
					0L, 0, "gsCreateReport Retrieved Data Row - Processing.", null, null);

			boolean isTotal = false;
			String formattedDetail = null;
			// The row we have just received contains a grouping column and is therefore
			// header information
			if (liGroupCount > 0) {
				// Group levels are checked from the deepest up, so inner totals are written, and
				// their rows reserved, before outer ones. Each emitted total advances y_coord by
				// one row.
				for (liSub = liGroupCount; liSub > 0; liSub--) { // bottom up
					// checking if were in a reset
					// chain
					if (mfbCheckforTotal(liSub, liGroupCount, lobjReportLine, columnName, lsTotalColumnValue)) {

						liTotalLevel = liSub;

						// Without pending detail rows, a level's total is only written if earlier
						// total rows were collected for it. In that case the total sums those
						// rows.
						if (lobjDetailYCoords == null) {
							lobjCellsForTotal = null;
							// manual totals from existing rows are displayed as they
							// have been returned from the query
							if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTotalLevel))) {
								lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTotalLevel));

								msProduceManualTotal(FOMetaData, columnType, lsTotalColumnValue[liTotalLevel],
										liTotalLevel, liGroupCount, iColumnCount, liSCCount, y_coord,
										lobjCellsForTotal, outFile);
								lobjTotalFormulas.remove(CommonRtns.itoa(liTotalLevel));
								lobjCellsForTotal.removeAllElements();
							}// End totals exist for level.
						} // end lobjDetailYCoords was null.
						else { // have matching total from previous row(s)
							if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTotalLevel))) {
								lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTotalLevel));
								Enumeration lobjDetailYCoordsEnum = lobjDetailYCoords.elements();
								while (lobjDetailYCoordsEnum.hasMoreElements())
									lobjCellsForTotal.addElement(lobjDetailYCoordsEnum.nextElement());

								msProduceManualTotal(FOMetaData, columnType, lsTotalColumnValue[liTotalLevel],
										liTotalLevel, liGroupCount, iColumnCount, liSCCount, y_coord,
										lobjCellsForTotal, outFile);
								lobjTotalFormulas.remove(CommonRtns.itoa(liTotalLevel));
								lobjCellsForTotal.removeAllElements();
							} else { // no matching previous total, only the
								// current
								// rows are totaled
								msProduceManualTotal(FOMetaData, columnType, lsTotalColumnValue[liTotalLevel],
										liTotalLevel, liGroupCount, iColumnCount, liSCCount, y_coord,
										lobjDetailYCoords, outFile);
							}
						}

						// The row just written as a level total is queued for its parent level,
						// or, at level 1, for the grand total row.
						if (liTotalLevel > 1) {
							lobjCellsForTotal = null;
							if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTotalLevel - 1))) {
								lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTotalLevel - 1));
							} else
								lobjCellsForTotal = new Vector();
							lobjCellsForTotal.addElement(CommonRtns.itoa(y_coord));
							lobjTotalFormulas.put(CommonRtns.itoa(liTotalLevel - 1), lobjCellsForTotal);

						} // end if total level is greater than 1
						else { // the level is 1 add current row to grand total
							// vector
							if (liTotalLevel == 1) {
								if (lobjGrandTotalValues == null)
									lobjGrandTotalValues = new Vector();
								lobjGrandTotalValues.addElement(CommonRtns.itoa(y_coord));
							}
						}
						if (lobjDetailYCoords != null)
							lobjDetailYCoords.removeAllElements();
						lobjDetailYCoords = null;

						y_coord++;
					} // END IF THIS is a new item
				} // END for total level
			} // end if grouped

			// remember the current group values
			for (liSub = liGroupCount; liSub > 0; liSub--) {
				// lbCol1Changed records that the first grouping value changed at some point. It is
				// the condition for writing the final grand total row.
				if (liSub == 1 && lsTotalColumnValue[liSub] != null && lsTotalColumnValue[liSub].length() > 0)
					if (lobjReportLine != null)
						if (lobjReportLine.get(columnName[liSub]) != null)
							if (!lsTotalColumnValue[liSub].equals(getCellValue(lobjReportLine, columnName, liSub)))
								lbCol1Changed = true;
				lsTotalColumnValue[liSub] = getCellValue(lobjReportLine, columnName, liSub);

			}

			// Has no specified grouping functions:
			// a column containing "TOTAL" marks a total row
			if (liGroupCount <= 0) {
				int i = 1;
				for (i = 1; i <= iColumnCount; i++) {
					if (getCellValue(lobjReportLine, columnName, i).equals("TOTAL")) {
						liTotalLevel = i;
						isTotal = true;
						break;
					}
				}
			}

			if (isTotal) {
				if (liTotalLevel == 1)
					thisLine = mobjHTMLTemplate.getHTMLSection("report_sylk.grand total row");
				else
					thisLine = mobjHTMLTemplate.getHTMLSection("report_sylk.total row");

			} else
				thisLine = mobjHTMLTemplate.getHTMLSection("report_sylk.detail row");

			// write parent values of stacked columns
			if (liSCCount != 1 && !isTotal) {
				// handle case when some columns are left empty
				// loop thru Stacked columns looking for deepest value
				// that is the print item
				int liLowestLevel = 0;
				int liSCSub = 0;
				// The deepest non-blank stacked value becomes lsPrntValue, which is printed in
				// place of a blank detail item further down.
				for (liSCSub = 1; liSCSub <= liSCCount; liSCSub++) {
					String lsSCItem = getCellValue(lobjReportLine, columnName, liSCSub);
					if (lsSCItem.toLowerCase().indexOf("<a") > -1)
						lsSCItem = lsSCItem.substring(lsSCItem.indexOf(">") + 1, lsSCItem.toLowerCase()
								.indexOf("</a>"));
					if (lsSCItem != null)
						if (lsSCItem.trim().length() > 0) {
							lsPrntValue = lsSCItem;
							liLowestLevel = liSCSub;
						}
				}
				// loop thru Stacked columns looking for values that differ from
				// the prior rows, write out values up to next to the last
				boolean lbParentValueChanged = false;
				// Only columns above the deepest non-blank stacked column get their own header
				// row. Once one level changes, every deeper level is rewritten too, even if its
				// own value is unchanged.
				for (liSCSub = 1; liSCSub < liLowestLevel; liSCSub++) {
					String lsSCItem = getCellValue(lobjReportLine, columnName, liSCSub);
					if (lsSCItem.toLowerCase().indexOf("<a") > -1)
						lsSCItem = lsSCItem.substring(lsSCItem.indexOf(">") + 1, lsSCItem.toLowerCase()
								.indexOf("</a>"));
					if (lbParentValueChanged || !lsSCItem.equals(lsPriorColumnValue[liSCSub])) {
						XMLElementColumn lobjXMLElementColumn = mobjXMLElement
								.getNamedColumn(columnName[liSCSub]);
						if (lobjXMLElementColumn == null || lobjXMLElementColumn.showGroupHeader()) {
							lbParentValueChanged = true;
							lsPriorColumnValue[liSCSub] = lsSCItem;
							// indent by level
							int liSCSub2 = 0;
							for (liSCSub2 = 1; liSCSub2 < liSCSub; liSCSub2++)
								lsSCItem = sSpacing + lsSCItem;

							String lsThisLine = mobjHTMLTemplate.getHTMLSection("report_sylk.detail row");
							// Parent values of stacked columns become quoted text cells indented
							// by level. The rest of the row is filled with quoted spacing so every
							// column gets a cell.
							lsSCItem = '"' + lsSCItem.replace(";", ";;") + '"';
							lsThisLine = replaceHTMLParm(lsThisLine, "[ITEM]", lsSCItem);
							lsThisLine = replaceHTMLParm(lsThisLine, "[X_COORD]", "" + x_coord);
							lsThisLine = replaceHTMLParm(lsThisLine, "[Y_COORD]", "" + y_coord);
							x_coord++;
							for (liSCSub2 = liSCCount + 1; liSCSub2 <= iColumnCount; liSCSub2++) {
								lsThisLine = replaceHTMLParm(lsThisLine, "[ITEM]", '"' + sSpacing + '"');
								lsThisLine = replaceHTMLParm(lsThisLine, "[X_COORD]", "" + x_coord);
								lsThisLine = replaceHTMLParm(lsThisLine, "[Y_COORD]", "" + y_coord);
								x_coord++;
							}

							if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
								outFile.write(lsThisLine);
							super.writeResponse(lsThisLine);
							y_coord++;
							x_coord = 2;
						}
					}
				} // end loop through Stacked columns
			} // END if stacked columns

			if (!isTotal) {
				int liTLs = mfiTotalLevel(liGroupCount, lobjReportLine, columnName);
				// When the level does not go deeper than the prior row's, the last pending detail
				// row is queued for the prior level and the grand total, and the detail list is
				// cleared.
				if (mfbCheckforResetTotals(liTLs, liGroupCount, lobjReportLine, columnName, lsTotalColumnValue,
						liPriorTotalLevel)) {
					{ // track total info
						if (lobjDetailYCoords != null) {
							lobjCellsForTotal = null;
							if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liPriorTotalLevel))) {
								lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liPriorTotalLevel));
							}// END if existing cells
							else
								lobjCellsForTotal = new Vector();
							lobjCellsForTotal.addElement(lobjDetailYCoords.lastElement());
							lobjTotalFormulas.put(CommonRtns.itoa(liPriorTotalLevel), lobjCellsForTotal);

							if (lobjGrandTotalValues == null)
								lobjGrandTotalValues = new Vector();
							lobjGrandTotalValues.addElement(lobjDetailYCoords.lastElement());
							if (lobjDetailYCoords != null) {
								lobjDetailYCoords.removeAllElements();
								lobjDetailYCoords = null;
							}
							lbPriorLevelTotal = true;
						} // END IF detail rows existed
					}

				} // END IF need to reset total below
				else {

					// A row at the same level right after a reset is queued directly for the
					// parent level instead of starting a new detail run.
					if (liTLs == liPriorTotalLevel && lbPriorLevelTotal) {

						// add this row to the next higher level total
						lobjCellsForTotal = null;
						if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTLs - 1)))
							lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTLs - 1));
						else
							lobjCellsForTotal = new Vector();
						lobjCellsForTotal.addElement(CommonRtns.itoa(y_coord));
						lobjTotalFormulas.put(CommonRtns.itoa(liTLs - 1), lobjCellsForTotal);

						if (lobjGrandTotalValues == null)
							lobjGrandTotalValues = new Vector();
						lobjGrandTotalValues.addElement(CommonRtns.itoa(y_coord));
						if (lobjDetailYCoords != null) {
							lobjDetailYCoords.removeAllElements();
							lobjDetailYCoords = null;
						}
						lbPriorLevelTotal = true;
					}

					else
						lbPriorLevelTotal = false;

				}// END IF not reset total
				if (lobjDetailYCoords == null) {
					lobjDetailYCoords = new Vector();
				}

				// store detail row's y_coord
				lobjDetailYCoords.addElement(CommonRtns.itoa(y_coord));
			}
			liPriorTotalLevel = mfiTotalLevel(liGroupCount, lobjReportLine, columnName);
			// output line contains a total
			if (isTotal) {
				// A total row sums the pending detail rows if there are any. Otherwise it sums the
				// rows queued for its level. It is then queued for its parent, and its own level's
				// queue is discarded.
				if (lobjDetailYCoords != null) {
					lsTotalFormula = mfsBuildTotalCellFormula(liTotalLevel, y_coord, lobjDetailYCoords);
					lobjDetailYCoords.removeAllElements();
					lobjDetailYCoords = null;
				} else if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTotalLevel))) {
					lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTotalLevel));
					lsTotalFormula = mfsBuildTotalCellFormula(liTotalLevel, y_coord, lobjCellsForTotal);
					lobjCellsForTotal.removeAllElements();
					lobjCellsForTotal = null;
				}

				// track total info
				if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTotalLevel - 1))) {
					lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTotalLevel - 1));
				}// END if existing cells
				else
					lobjCellsForTotal = new Vector();
				// The contains check keeps the same total row from being queued twice for the
				// parent.
				if (!lobjCellsForTotal.contains(CommonRtns.itoa(y_coord))) {
					// add this total row to the next higher level total
					lobjCellsForTotal.addElement(CommonRtns.itoa(y_coord));
					lobjTotalFormulas.put(CommonRtns.itoa(liTotalLevel - 1), lobjCellsForTotal);
				}

				if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liTotalLevel))) {
					lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liTotalLevel));
					lobjTotalFormulas.remove(CommonRtns.itoa(liTotalLevel));
					lobjCellsForTotal.removeAllElements();
					lobjCellsForTotal = null;
				}

			}// END current row is a total

			// The loop starts at the last stacked column, which carries the collapsed stacked
			// value. Columns whose hidden flag is not "N" produce no cell and no x step.
			for (int i = liSCCount; i <= iColumnCount; i++) { // starts at
				// non-stacked columns
				if (!mobjResultSetMetaData.getColumnHidden(i).equals("N"))
					continue; // test if hidden column
				// write out row
				thisItem = getCellValue(lobjReportLine, columnName, i);

				if (thisItem == null)
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk THIS ITEM IS NULL!",
							null, mobjAppReqBlock);

				// strip anchor
				if (thisItem.toLowerCase().indexOf("<a") > -1)
					thisItem = thisItem.substring(thisItem.indexOf(">") + 1, thisItem.toLowerCase()
							.indexOf("</a>"));

				if (liSCCount != 1)
					if (!isTotal) { // only affects details
						if (i == liSCCount) {
							if (thisItem == null || thisItem.trim().length() == 0)
								thisItem = lsPrntValue; //output parent value if
							// details' item is blank

							int n = 1;
							for (n = 1; n <= mfiTotalLevel(liGroupCount, lobjReportLine, columnName); n++) {
								thisItem = sSpacing + thisItem;
							}
						}
					}

				if (columnType[i].equals("bit"))
					thisItem = thisItem.equals("1") ? "YES" : "NO";

				// With -NOREPEAT, a detail value equal to the previous row's value is blanked only
				// when the cell to its left was also blanked. This keeps a repeat visible under a
				// changed parent.
				if (FOMetaData[i].indexOf("-NOREPEAT") > 0) {
					if (!isTotal) {
					if (thisItem.equals(lsPriorColumnValue[i]) && i == 0) {
						lsPrintItem = "";
					} else if (thisItem.equals(lsPriorColumnValue[i]) && lsColumnValueToLeft[i - 1] == null) {
						lsPrintItem = "";
					} else if (thisItem.equals(lsPriorColumnValue[i])
							&& (lsColumnValueToLeft[i - 1].equals("") || lsColumnValueToLeft[i - 1].equals("\"\""))) {
						lsPrintItem = "";
					} else {
						lsPrintItem = thisItem;
					}
					lsPriorColumnValue[i] = thisItem;
					thisItem = lsPrintItem;
					}
				}
				
				if (columnType[i].equals("int"))
					isNumber = true;

				// The leading space in each type list keeps a match at the first type above index
				// 0. Numeric details are written unquoted through sylkNumberFormatter, and numeric
				// cells on total rows get the total formula instead.
				if (" float numeric number money smallmoney decimal double single currency"
						.indexOf(columnType[i]) > 0
						|| " int smallint integer long byte counter smallint"
								.indexOf(columnType[i]) > 0) {
					isNumber = true;
					if (!isTotal) {
						if (thisItem.length() > 0)
							thisItem = sylkNumberFormatter.format(Double.valueOf(thisItem));
						
					} else {
						// total rows get the total formula
						thisItem = lsTotalFormula;
					}

				}

				if (isTotal) { // total labels
					if (i == liSCCount) { // label is in first column
						if (liTotalLevel >= 0) {
							if (liTotalLevel == 1)
								thisItem = "TOTAL";
							else { // use labelled value
								if (getCellValue(lobjReportLine, columnName, liTotalLevel - 1)
										.equalsIgnoreCase("Total")) // a legitimate value of "Total" is also
									// treated as a total label
									thisItem = "TOTAL";
								else
									thisItem = getCellValue(lobjReportLine, columnName, liTotalLevel - 1);
								int n = 1;
								// Total labels are indented one spacing step per level below 2,
								// matching the indentation of the stacked detail rows.
								for (n = 1; n < liTotalLevel - 1; n++)
									thisItem = sSpacing + thisItem;
							}
						}
					}
				}
				if ((isTotal && FOMetaData[i].indexOf("-NOTOTAL") > 0)) {
					thisItem = "- ";
				}

				// Non-numeric items are quoted so SYLK treats them as text.
				if (!isNumber)
					thisItem = new StringBuffer().append('"').append(thisItem).append('"').toString();

				if (thisItem.length() > maxLength)
					maxLength = thisItem.length();
				
				if (thisItem == null) {
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk THIS ITEM IS NULL!",
							null, null);
				}
				thisLine = replaceHTMLParm(thisLine, "[ITEM]", (isTotal && isNumber) ? thisItem : thisItem.replace(";", ";;"));
				if (thisLine == null) {
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk THIS LINE IS NULL!",
							null, null);
				}
				// a line still containing markup is logged
				String tag = thisLine;
				int beginIndex = -1;
				int endIndex = -1;

				beginIndex = tag.indexOf("<");

				if (beginIndex != -1)
				{
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk Error....",
							null, null);
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk Error....beginindex" + beginIndex,
							null, null);
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk Error....this item" + thisItem,
							null, null);
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk Error....this line" + thisLine,
							null, null);
					
					String findTag1 = tag.substring(0, (beginIndex - 1));
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk Error....FindTag1: " + findTag1,
							null, null);
					endIndex = findTag1.indexOf(">");
					
					String findTag2 = tag.substring(endIndex + 1);
					this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
							1L, 3, "gsCreateSylk Error...FindTag2" + findTag2,
							null, null);
					
				}

				thisLine = replaceHTMLParm(thisLine, "[X_COORD]", "" + x_coord);
				thisLine = replaceHTMLParm(thisLine, "[Y_COORD]", "" + y_coord);

				lsColumnValueToLeft[i] = thisItem;

				x_coord++;
				isNumber = false;
			} // END for all output columns

			if (thisLine != null) {
				if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
					outFile.write(thisLine);
			super.writeResponse(thisLine);
			}

		x_coord = 2;
		y_coord++;
		bAtLeastOneRecord = true;
		}


		// After the last row, each open group level is closed bottom-up, the same way as at a
		// group change. This passes null as the line so that every level counts as changed.
		if (liGroupCount > 0) {
			for (liSub = liGroupCount; liSub > 0; liSub--) { // bottom up
				// checking if were in a reset
				// chain
				if (mfbCheckforTotal(liSub, liGroupCount, null, columnName, lsTotalColumnValue)) {
					if (lobjDetailYCoords == null) {
						lobjCellsForTotal = null;
						// manual totals from existing rows are displayed as they
						// have been returned from the query
						if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liSub))) {
							lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liSub));
							msProduceManualTotal(FOMetaData, columnType, lsTotalColumnValue[liSub], liSub,
									liGroupCount, iColumnCount, liSCCount, y_coord, lobjCellsForTotal, outFile);
							lobjTotalFormulas.remove(CommonRtns.itoa(liSub));
							lobjCellsForTotal.removeAllElements();
						}// End totals exist for level.
					} // end lobjDetailYCoords was null.
					else { // have matching total from previous row(s)

						if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liSub))) {
							lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liSub));
							Enumeration lobjDetailYCoordsEnum = lobjDetailYCoords.elements();
							while (lobjDetailYCoordsEnum.hasMoreElements())
								lobjCellsForTotal.addElement(lobjDetailYCoordsEnum.nextElement());
							
							msProduceManualTotal(FOMetaData, columnType, lsTotalColumnValue[liSub], liSub,
									liGroupCount, iColumnCount, liSCCount, y_coord, lobjCellsForTotal, outFile);
							lobjTotalFormulas.remove(CommonRtns.itoa(liSub));
							lobjCellsForTotal.removeAllElements();
						} else { // no matching previous total, only the current
							// rows are totaled
							msProduceManualTotal(FOMetaData, columnType, lsTotalColumnValue[liSub], liSub,
									liGroupCount, iColumnCount, liSCCount, y_coord, lobjDetailYCoords, outFile);
						}
					}

					if (liSub > 1) { // track total info
						lobjCellsForTotal = null;
						if (lobjTotalFormulas.containsKey(CommonRtns.itoa(liSub - 1))) {
							lobjCellsForTotal = (Vector) lobjTotalFormulas.get(CommonRtns.itoa(liSub - 1));
						}// END if existing cells
						else
							lobjCellsForTotal = new Vector();
						lobjCellsForTotal.addElement(CommonRtns.itoa(y_coord));
						lobjTotalFormulas.put(CommonRtns.itoa(liSub - 1), lobjCellsForTotal);

					} // end if total level is greater than 1
					else { // the level is 1 add current row to grand total vector
						if (liSub == 1) {
							if (lobjGrandTotalValues == null)
								lobjGrandTotalValues = new Vector();
							lobjGrandTotalValues.addElement(CommonRtns.itoa(y_coord));
						}
					}
					if (lobjDetailYCoords != null)
						lobjDetailYCoords.removeAllElements();
					lobjDetailYCoords = null;

					y_coord++;
				} // END IF this is a new item
			} // END for total level

			// A grand total row (level 0) is written only if the first grouping value changed
			// during the report. It sums the level-1 totals collected in lobjGrandTotalValues.
			if (lbCol1Changed) {
				// grand total row
				msProduceManualTotal(FOMetaData, columnType, null, 0, 0, iColumnCount, liSCCount, y_coord,
						lobjGrandTotalValues, outFile);
				y_coord++;
			}
		} // END IF there is some grouping in this report

		// check for no records found.
		if (!bAtLeastOneRecord) {

			// With no data, a message row is written one row below the current position, and two
			// rows are reserved for it.
			int yc = y_coord + 1;

			thisLine = mobjHTMLTemplate.getHTMLSection("report_sylk.no data found");

			thisLine = replaceHTMLParm(thisLine, "[X_COORD]", "" + x_coord);
			thisLine = replaceHTMLParm(thisLine, "[Y_COORD]", "" + yc);

			if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
				outFile.write(thisLine);

			super.writeResponse(thisLine);

			y_coord += 2;
		} //at least one record

		// The footer is placed one row below the last row that was used.
		int yc = y_coord + 1;
		
		String mFooter = mobjHTMLTemplate.getHTMLSection("report_sylk.footer coord");

		mFooter = replaceHTMLParm(mFooter, "[Y_COORD]", "" + yc);

		if (mFooter != null){
			if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
				outFile.write(mFooter);
			super.writeResponse(mFooter);
		}

		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile.write(createFooter("Report_Sylk", 1, 1));
		super.writeResponse(createFooter("Report_Sylk", 1, 1));

		return;

		} catch (Exception lobjException)

		{
			this.mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateSylk",
					1L, 3, "gsCreateSylk Failed.", lobjException,
					mobjAppReqBlock);
			throw new Exception(lobjException.getMessage());
		} finally {
			// The database object and the trace file are released even when generation fails. The
			// field is nulled so later calls do not write to a closed file.
			if (lobjRptData != null)
				lobjRptData.close();
			lobjRptData = null;
			if (outFile != null)
				outFile.close();
			outFile = null;
		}

	}

	/**
	 * Builds a row that contains a total or, for total level zero, a grand
	 * total.
	 */
	private void msProduceManualTotal(String[] asColumnName, String[] asColumnType, String asTotalColumnValue,
			int aiTotalLevel, int aiGroupCount, int aiColumnCount, int aiNumStackedCols, int aiCurrYCoord,
			Vector aobjYCoords, FileWriter aobjOutFile) throws Exception {

		String lsItem = null;
		String lsLine = null;
		String lsTotalFormula = null;

		// build appropriate total formula
		lsTotalFormula = mfsBuildTotalCellFormula(aiTotalLevel, aiCurrYCoord, aobjYCoords);

		if (aiTotalLevel == 0)
			lsLine = mobjHTMLTemplate.getHTMLSection("report_sylk.grand total row");
		else
			lsLine = mobjHTMLTemplate.getHTMLSection("report_sylk.total row");

		try {
			// liXCoord is incremented before each visible cell, so the first cell lands on x = 2,
			// the same as detail rows.
			int liXCoord = 1;

			for (int mt = aiNumStackedCols; mt <= aiColumnCount; mt++) {

				if (!mobjResultSetMetaData.getColumnHidden(mt).equals("N"))
					continue; // hidden column test

				if (asColumnType[mt] == null)
					continue;

				liXCoord++; // X column coordinate

				lsItem = null;

				// The first output column carries the label: "GRAND TOTAL" for level 0, otherwise
				// the group value indented by level.
				if (mt == aiNumStackedCols) { // column containing total
											  // designator
					if (aiTotalLevel == 0) { // grand total row since total
											 // level zero
						lsItem = "GRAND TOTAL";
					} else {
						lsItem = asTotalColumnValue;
						int j = 1;
						for (j = 1; j < aiTotalLevel; j++)
							lsItem = sSpacing + lsItem; // alignment for
						// multiple stacked groupings
					}

					lsItem = '"' + lsItem.replace(";", ";;") + '"';

				} else if (asColumnName[mt].indexOf("-NOTOTAL") > 0) { // no total
					lsItem = "\"- \"";

				} else if (" float numeric number money smallmoney decimal double single currency"
						.indexOf(asColumnType[mt]) != -1
						|| " int smallint integer long byte counter smallint"
								.indexOf(asColumnType[mt]) != -1) { // columns containing numerical data
					// Numeric columns take the shared formula built from aobjYCoords. All other
					// columns get an empty quoted item.
					if (lsItem == null)
						lsItem = lsTotalFormula;

				} else {
					lsItem = "\"\"";

				}

				lsLine = replaceHTMLParm(lsLine, "[ITEM]", lsItem);
				lsLine = replaceHTMLParm(lsLine, "[X_COORD]", CommonRtns.itoa(liXCoord));
				lsLine = replaceHTMLParm(lsLine, "[Y_COORD]", CommonRtns.itoa(aiCurrYCoord));
			}

			super.writeResponse(lsLine);

			if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
				aobjOutFile.write(lsLine);

			return;
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msProduceManualTotal",
					1L, 3, "msProduceManualTotal Failed.",
					lobjException, mobjAppReqBlock);
			throw new Exception(lobjException.getMessage());
		}
	}

	/**
	 * Get value of indexed column
	 * 
	 * @param aobjReportLine
	 *            the report line
	 * @param asColumnName
	 *            the column names
	 * @param aiColumn
	 *            the column to return an item for
	 * @return the item from the indicated column, "0" for a SQL null, or null
	 *         if the column is absent
	 */

	private String getCellValue(Hashtable aobjReportLine, String[] asColumnName, int aiColumn) throws Exception {
		// A missing column gives null. A SQL null gives "0", so null database values print and
		// total as zero.
		if (aobjReportLine.get(asColumnName[aiColumn]) == null)
			return null;

		Object objItem = aobjReportLine.get(asColumnName[aiColumn]);
		if (objItem instanceof SQLNull)
			return "0";
		return objItem.toString();
	}

	/**
	 * Builds the total formula for a total row from the y coordinates of the
	 * rows to total.
	 * 
	 * @return the total formula, or an empty string if there are no
	 *         coordinates
	 */

	private String mfsBuildTotalCellFormula(int aiTotalLevel, int aiCurrYCoord, Vector aobjYCoords) {
		String lsTotalFormula = "";
		String lsNonSumFormula = "";
		int liYCoord = -1;
		int liYCoordHold = -1;
		int liYCoordStart = -1;
		int liYCoordEnd = -1;
		boolean lbSumFormula = true;

		// A null vector yields an empty formula, so numeric total cells are written as an empty
		// item.
		if (aobjYCoords != null) {

			Enumeration lobjYCoordsEnum = aobjYCoords.elements();
			while (lobjYCoordsEnum.hasMoreElements()) {
				liYCoord = CommonRtns.atoi((String) lobjYCoordsEnum.nextElement());

				// The first coordinate opens both forms. Each later one extends the explicit sum
				// and clears lbSumFormula if it does not directly follow the previous coordinate.
				if (liYCoordHold == -1) {
					liYCoordStart = liYCoord;
					liYCoordHold = liYCoord;
					lsNonSumFormula = "=;ER[" + CommonRtns.itoa(liYCoord - aiCurrYCoord) + "]C";
				} else {

					lsNonSumFormula += "+ R[" + CommonRtns.itoa(liYCoord - aiCurrYCoord) + "]C";
					liYCoordEnd = liYCoord;
					if (liYCoordHold + 1 != liYCoord)
						lbSumFormula = false;
					liYCoordHold = liYCoord;
				}
			} // end while

			// The range form always ends at R[-1]C, the row directly above the total, not at the
			// last collected coordinate.
			if (lbSumFormula) { // consecutive rows: sum from the first y coord
								// to the row above
				lsTotalFormula = "=;ESUM(R["
						+ CommonRtns.itoa(liYCoordStart - aiCurrYCoord) + "]C:" + "R[-1]C) ";
			} else {
				lsTotalFormula = lsNonSumFormula;
			}
		}

		return lsTotalFormula;
	}

	public String getReportTitle(boolean inFullTitle) {
		// use the element name when no title is set
		if (mobjXMLElement.getTitle().equals(""))
			return mobjXMLElement.getElementName();
		else
			return mobjXMLElement.getTitle();
	}

	private void writeSection(String asSection) throws Exception {
		if (mobjAppReqBlock.gobjGetAppGlobal().getCommonRtns().getTraceActive())
			outFile.write(mobjHTMLTemplate.getHTMLSection(asSection));
		super.writeResponse(mobjHTMLTemplate.getHTMLSection(asSection));

	}

	/**
	 * Totals below are reset when the prior row's level is at or below this row's level. A prior
	 * level of -1 means no row has been seen yet, so nothing is reset.
	 */
	private boolean mfbCheckforResetTotals(int aiTotalLevel, int aiGroupCount, Hashtable aobjReportLine,
			String[] asColumnName, String[] asTotalColumnValue, int aiPriorTotalLevel) {
		if(aiPriorTotalLevel == -1)
			return false; // no total yet
		
		if (aiPriorTotalLevel <= mfiTotalLevel(aiGroupCount, aobjReportLine, asColumnName)) {
			return true;
		}

		return false;
	}

	/**
	 * mfiTotalLevel
	 * 
	 * @param aiGroupCount count of total levels
	 * @param aobjReportLine object containing report line data
	 * @param asColumnName array of column names
	 */

	private int mfiTotalLevel(int aiGroupCount, Hashtable aobjReportLine, String[] asColumnName) {
		String lsTestValue = null;
		int liTotalLevel = -1;

		if (aobjReportLine == null)
			return liTotalLevel;

		for (int liSub = 1; liSub <= aiGroupCount; liSub++) {

			lsTestValue = null;

			if (aobjReportLine.get(asColumnName[liSub]) != null)
				lsTestValue = aobjReportLine.get(asColumnName[liSub]).toString();
			if (lsTestValue != null) {
				if (lsTestValue.trim().length() > 0)
					liTotalLevel++;
				else
					break;
			} else
				break;
		}
		return liTotalLevel;
	}

	protected String getColumnFormat(String[] columnName, int miColumnCount, ElementFormat aobjElementFormat,
			Object[] mmFormatObjects) throws Exception {

		StringBuffer lsbFormat = new StringBuffer();

		try {
			for (int i = 1; i <= miColumnCount; i++) {
				XMLElementColumn lobjXMLElementColumn = (XMLElementColumn) mobjXMLElement.getElementColumns().get(
						columnName[i]);

				if (lobjXMLElementColumn == null)
					continue;
				if (lobjXMLElementColumn.getColumnHidden())
					continue;

				// One P record is written per visible column that has a SYLK format. These records
				// follow the template's own format definitions, whose line count sets the starting
				// index.
				String lsThisFormat = lobjXMLElementColumn.getSylkColumnFormat();
				if (lsThisFormat != null)
					lsbFormat.append("\nP;P" + lsThisFormat);
			}
			return lsbFormat.toString();
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getColumnFormat",
					1L, 3, "getColumnFormat Failed.",
					lobjException, mobjAppReqBlock);
			throw new Exception(lobjException.getMessage());
		}
	}

	protected String getColumnFormatDefinition(int aiDefinedFormatRow, String[] columnName, int aiColumnCount,
			int aiNumStackedCols, ElementFormat aobjElementFormat, Object[] mmFormatObjects) throws Exception {

		StringBuffer lsbFormat = new StringBuffer();
		int thisRow = 0;
		// Data cells start at x = 2, so the first shown non-stacked column maps to C2. Each hidden
		// column pulls later columns one to the left. With one stacked column and nothing hidden,
		// column i = 3 gives C4.
		int columnOffset = 2;

		try {
			for (int i = 1; i < aiNumStackedCols; i++) {
				XMLElementColumn lobjStackedColumn = (XMLElementColumn) mobjXMLElement.getElementColumns().get(
						columnName[i]);
				if (lobjStackedColumn != null && !lobjStackedColumn.getColumnHidden()
						&& lobjStackedColumn.getSylkColumnFormat() != null)
					thisRow++;
			}
			for (int i = aiNumStackedCols; i <= aiColumnCount; i++) {
				XMLElementColumn lobjXMLElementColumn = (XMLElementColumn) mobjXMLElement.getElementColumns().get(
						columnName[i]);
				if (lobjXMLElementColumn == null)
					continue;

				if (lobjXMLElementColumn.getColumnHidden()) {
					columnOffset--;
					continue;
				}

				String lsThisFormat = lobjXMLElementColumn.getSylkColumnFormat();
				if (lsThisFormat != null)
					lsbFormat.append("F;P" + (aiDefinedFormatRow + thisRow++) + ";C"
							+ (i - aiNumStackedCols + columnOffset) + System.getProperty("line.separator"));
			}
			return lsbFormat.toString();
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getColumnFormat",
					1L, 3, "getColumnFormat Failed.",
					lobjException, mobjAppReqBlock);
			throw new Exception(lobjException.getMessage());
		}

	}

}
