package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;

import java.text.DecimalFormat;

public class HTMLReport_ListExcel extends HTMLReport_List {
	private final static String MS_CLASSNAME = "HTMLReport_ListExcel";
	private AppReqBlock mobjAppReqBlock;
	private boolean isError = false;

	public HTMLReport_ListExcel(AppReqBlock aobjAppReqBlock) throws Exception{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
		//Initialize unique content for Excel report
		super.msInitializeExcel();
	}
	
	public HTMLReport_ListExcel(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport) throws Exception{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
		mobjXMLElement = aobjXMLElement;
		isPrimaryReport = abIsPrimaryReport;
		isPackageReport = true;
		//Initialize unique content for Excel report
		super.msInitializeExcel();
	}
	
	@Override
	protected void writeOutput() throws Exception{
		try {
			if ( ! isPackageReport ) {
				super.writeToPrintWriter();
			} 
		} catch (Exception lobjException) {
			System.out.println("Unable to write Excel. Error:" + lobjException.getMessage());
		}
	}

	@Override
	protected void accumulateTotals(int aiColumn, String asValue) throws Exception{
		try {
			// The type list is matched with indexOf, so any column type that is a substring of it
			// (for example "int" or "money") counts as numeric; an empty type string also matches.
			if ((" int smallint integer long byte counter smallint" + " float numeric number money smallmoney decimal double single currency").indexOf(columnType[aiColumn]) > -1  ) {
				// Only a count of numeric cells is kept here, because the Excel total row uses
				// SUM/AVERAGE/COUNT formulas over the rows above instead of summed values.
				mmCounts[aiColumn] += 1;
				mbShowTotals = true;
			}
		} catch (Exception lobjException){ 
			throw new Exception("Unable to create report total formula.");
		}
	}
	
	@Override
	protected void displayTotals(String lsTemplate) throws Exception{
		boolean lbFirstColumn = true;
		String lsTotalDesc = "Total";
		// R[-n]C:R[-1]C is a relative R1C1 range covering the n rows directly above in the same
		// column; with 12 counted rows it becomes =SUM(R[-12]C:R[-1]C).
		String lsFormula = "=SUM(R[-n]C:R[-1]C)";
		String thisItem = null;
		thisLine = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".total row");
		for (int i = 1; i <= miColumnCount; i++){
			if ((mobjXMLElementColumn[i] == null)|| (!mobjXMLElementColumn[i].getColumnHidden())){			
				if (FOMetaData[i].indexOf("-SUM") > -1){
					lsFormula = "=SUM(R[-n]C:R[-1]C)";
					// replaceAll swaps every "n" in the formula string, which is safe only because
					// no other "n" appears in "=SUM(R[-n]C:R[-1]C)".
					thisItem = lsFormula.replaceAll("n", Integer.toString((int) mmCounts[i]));
				} else if (FOMetaData[i].indexOf("-AVG") > -1){
					lsFormula = "=AVERAGE(R[-n]C:R[-1]C)";
					thisItem = lsFormula.replaceAll("n", Integer.toString((int) mmCounts[i]));
				} else if (FOMetaData[i].indexOf("-COUNT") > -1){
					lsFormula = "=COUNT(R[-n]C:R[-1]C)";
					thisItem = lsFormula.replaceAll("n", Integer.toString((int) mmCounts[i]));
				} else if (lbFirstColumn) {
					// The first visible column with no aggregate holds the placeholder that is
					// filled with the total label after the loop.
					thisItem = "[TOTAL_DESC]";
					lbFirstColumn = false;
				} else {
					// An empty-string formula keeps the remaining cells blank but typed
					// consistently with the other formula cells.
					thisItem = "=&quot;&quot;";
				}
			}
			// For a hidden column thisItem keeps the value from the previous visible column, so
			// the template's [ITEM] slot is still consumed.
			thisLine = replaceHTMLParm(thisLine, "[ITEM]", thisItem);

			// The last non-empty total label among the columns wins and is applied once after the
			// loop.
			if ((mobjXMLElementColumn[i] != null)&&(!mobjXMLElementColumn[i].getColumnTotalLabel().equals(""))) { 
				lsTotalDesc = mobjXMLElementColumn[i].getColumnTotalLabel();
			}
			thisLine = setExcelStyle(i, columnType[i], thisLine);
		}
		// The label is written as a quoted Excel string formula so it matches the other total
		// cells.
		thisLine = replaceHTMLParm(thisLine, "[TOTAL_DESC]", "=&quot;" + lsTotalDesc + "&quot;");
		thisLine = super.setRowColor(thisLine, false);
		mobjStringWriter.write(thisLine);
	}
	
	@Override
	protected String getTemplate(String asFileExtension) throws Exception{
		String lsTemplate = null;
		try {
			//Get specific filenames of template to be used for Excel
			lsTemplate = super.getReportTemplates(mobjXMLElement.getElementTemplate(), "xml");	
			//Get template to setup Excel Styles
			setExcelTemplateStyleSection(mobjHTMLTemplate.getHTMLSection(lsTemplate + ".init"));
		} catch (Exception lobjException) {
			throw new Exception("Unable to get or process report template. Error: " + lobjException.getMessage());	
		}
		return lsTemplate;
	}

	@Override
	protected void createReportHeader(String asTemplate) throws Exception {
		String sHTMLText = null;
		try {
			//Excel worksheet names are limited in length; so name must be truncated before sending to template
			String lsReportTitle = getReportTitle();
			// Titles longer than 27 characters are cut to their first 28 characters for the
			// worksheet name.
			String lsWorksheetName = lsReportTitle.length()> 27?lsReportTitle.substring(0, 28):lsReportTitle;
			sHTMLText = mobjHTMLTemplate.getHTMLSection(asTemplate + ".report header");
			// Replace [REPORT_TITLE] with the worksheet name first, then with the full title
			sHTMLText = replaceHTMLParm(sHTMLText, "[REPORT_TITLE]", lsWorksheetName);
			sHTMLText = replaceHTMLParm(sHTMLText, "[REPORT_TITLE]", lsReportTitle);	
			sHTMLText = replaceHTMLParm(sHTMLText, "[SUB-TITLE]", sSubTitle);
			mobjStringWriter.write(sHTMLText);
		} catch (Exception lobjException) {
			throw new Exception("Unable to create header section of report (title and subtitle for Excel)" );
		}
	}
	
	/**
	 * Fills [EXCEL:SS:TYPE] from the column type and [EXCEL:SS:STYLE] from the column's format
	 * pattern; a pattern with no quoted entry in the ".init" section stops the report with an
	 * exception.
	 */
	protected String setExcelStyle(int col, String columnType, String thisLine) throws Exception{
		/*
		 * First, determine if a there is a Excel Style Code to be applied to the Cell
		 * Since we have to scan the imported Template for a *.init secton which is not 
		 * currently in the super class variables; Put this data into the super class at
		 * invocation of this method
		 */		 
		//1. Set the Excel field type as a number or string.
		if (thisLine.indexOf("[EXCEL:SS:TYPE]") > -1){ //variable with type declaration as string
			if (" float numeric number money smallmoney decimal double single currency".indexOf(columnType) > -1){
				thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]", "Number");
			} else if (" int smallint integer long byte counter smallint".indexOf(columnType) > -1) {
				thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]", "Number");
			} else if (" date smalldatetime datetime ".indexOf(columnType) > -1) {	
				thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]", "DateTime");
			} else {
				thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]", "String");
			}
		}
		
		//2. Set the field format as applicable; which is the format model used to build up a style MS Workbook
		String lsExcelStyleID = "Default";
		if (mmFormatObjects[col] instanceof ElementFormat.CompoundBooleanFormat){
			try{
				lsExcelStyleID = ((ElementFormat.CompoundBooleanFormat) mmFormatObjects[col]).toPattern();
			} catch (Exception lobjException){
				throw new Exception("Unable to set boolean format in Excel for column number " + col + ".");
			}
		} else if (mmFormatObjects[col] instanceof String){
			try{
				lsExcelStyleID = mmFormatObjects[col].toString();
			} catch (Exception lobjException){
				throw new Exception("Unable to set custom format defined in " + mmFormatObjects[col].toString() + " in Excel for column number " + col + ".");
			}
		} else if (mmFormatObjects[col] instanceof DecimalFormat){
			try{
				lsExcelStyleID = ((DecimalFormat) mmFormatObjects[col]).toPattern();
			} catch (Exception lobjException){
				throw new Exception("Unable to set numeric format in Excel for column number " + col + ".");
			}
		} else if (mmFormatObjects[col] instanceof ElementFormat.CompoundDecimalFormat){
			try{
				lsExcelStyleID = ((ElementFormat.CompoundDecimalFormat) mmFormatObjects[col]).toPattern();
			} catch (Exception lobjException){
				throw new Exception("Unable to set decimal format in Excel for column number " + col + ".");
			}
		} else if (mmFormatObjects[col] instanceof ElementFormat.CompoundDateFormat){
			try{
				lsExcelStyleID = ((ElementFormat.CompoundDateFormat) mmFormatObjects[col]).toPattern();
			} catch (Exception lobjException){
				throw new Exception("Unable to set date format in Excel for column number " + col + ".");
			}
		}
		// Apply this style ID to this cell in Excel
		if (lsExcelStyleID != null){
			// A style ID is accepted only if it appears in double quotes in the template style
			// section, as an ID attribute value would.
			if (msExcelTemplateStyleSection.indexOf("\"" + lsExcelStyleID + "\"") > -1){
				thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:STYLE]", lsExcelStyleID);
			} else {
				isError = true;
				throw new Exception("The excel template is missing the style code for the format " + lsExcelStyleID);
			}
		} else {
			//if no Style was found, assign the default style
			thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:STYLE]", "Default");
		}	
		return thisLine;
	}
	
	private String msExcelTemplateStyleSection="";
	protected void setExcelTemplateStyleSection(String asExcelTemplateStyleSection){
		msExcelTemplateStyleSection = asExcelTemplateStyleSection;
	}

	@Override
	public String writeItem(String asTemplateSection, String asItem) throws Exception {
		//Patches for Excel
		asItem = CommonRtns.replaceAll(asItem,"&", "&amp;");
		asItem = CommonRtns.replaceAll(asItem,"<", "&lt;");
		return replaceHTMLParm(asTemplateSection, "[ITEM]", asItem);
	}
	
	@Override
	protected String formatCell(String thisItem, int col, boolean isNull, SQLRecord aobjReportLine) throws Exception {	
		// no number or date formats here (the cell styles format them); writeItem escapes the text
		return thisItem;
	}
	
	@Override
	protected String msInsertLinks(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem) throws Exception {
		// Excel does not create active hyperlinks 
		return asItem;
	}

	protected String msInsertLinksOldStyle(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem) throws Exception {
		// Excel does not create active hyperlinks 
		return asItem;
	}
}
