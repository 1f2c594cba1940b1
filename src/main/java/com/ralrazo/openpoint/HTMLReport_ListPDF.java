/*
 * Renders a list report as XSL-FO for PDF output, reusing its superclass's list machinery and
 * overriding only output, escaping and link handling. Both constructors store the request block
 * and then call msInitializePDF. The package constructor also sets isPackageReport, which makes
 * writeOutput write nothing for that instance. Item text is escaped before it replaces [ITEM] in a
 * template section, and hyperlinks are never generated.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;

public class HTMLReport_ListPDF extends HTMLReport_List {
	private final static String MS_CLASSNAME = "HTMLReport_ListPDF";
	private AppReqBlock mobjAppReqBlock;

	public HTMLReport_ListPDF(AppReqBlock aobjAppReqBlock) throws Exception{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
		//Initialize unique content for PDF Report
		super.msInitializePDF();	
	}
	
	public HTMLReport_ListPDF(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport) throws Exception{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
		mobjXMLElement = aobjXMLElement;
		isPrimaryReport = abIsPrimaryReport;
		isPackageReport = true;
		//Initialize unique content for PDF Report
		super.msInitializePDF();	
	}
	
	@Override
	protected void writeOutput() throws Exception{
		try {
			if ( ! isPackageReport ) {
				// With mbDebug set, the raw FO text goes to the print writer instead of a rendered
				// PDF.
				if (mbDebug){ 
					//FO output to aid in development and debugging stage
					super.writeToPrintWriter();
				} else {
					String lsTempFilePathDirectoryFile = "";
					super.writePDF(lsTempFilePathDirectoryFile);
				}
			}
		} catch (Exception lobjException) {
			// The failure is logged and then rethrown, so callers still see it.
			System.out.println("Unable to write PDF. Error:" + lobjException.getMessage());
			throw lobjException;
		}
	}

	/**
	 * The & is escaped before the <, so the & inside the new entity is not escaped again; for
	 * example, "a<b&c" becomes "a&#x3C;b&amp;c".
	 */
	@Override
	public String writeItem(String asTemplateSection, String asItem) throws Exception {
		//Patches for FO PDF's
		asItem = CommonRtns.replaceAll(asItem,"&", "&amp;");
		asItem = CommonRtns.replaceAll(asItem,"<", "&#x3C;");
		return replaceHTMLParm(asTemplateSection, "[ITEM]", asItem);
	}
	
	/**
	 * Returns the item unchanged, as does msInsertLinksOldStyle.
	 */
	@Override
	protected String msInsertLinks(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem) throws Exception {
		// PDF does not create active hyperlinks 
		return asItem;
	}

	@Override
	protected String msInsertLinksOldStyle(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem) throws Exception {
		// PDF does not create active hyperlinks 
		return asItem;
	}
	
	/**
	 * The template section is named from the template plus the column's input type, or plus
	 * "custom " and the column name for custom columns.
	 */
	private String createNonTextColumns(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem, String asTemplate) throws Exception{
		if (mobjXMLElementColumn[aiCol].isInputAllowed()){
			// The match is exact and case-sensitive, so any other value, including empty, becomes
			// "No" before it fills [FIELD_VALUE].
			if (asItem.equals("CHECKED")){
				asItem = "Yes";
			} else {
				asItem = "No";
			}
			String lsTemplateSection = mobjHTMLTemplate.getHTMLSection(asTemplate + "." + mobjXMLElementColumn[aiCol].getColumnInputType());
			lsTemplateSection = CommonRtns.replaceAll(	lsTemplateSection, "[FIELD_VALUE]", asItem);
			asItem = lsTemplateSection;
		} else {
			if (mobjXMLElementColumn[aiCol].getColumnInputType().equals("image")) {
				// An empty value leaves the cell empty. Otherwise the image section replaces the
				// placeholder that msInsertLinks returns unchanged, and [IMAGE] takes the value.
				if (!"".equals(asItem)) {
					String thisCell = msInsertLinks(asFOMetaData, aiCol, asColumnName, aiColumnCount, aobjSQLParm, aobjReportLine, "[::IMAGE_TAG::]");
					// Insert the <img>
					String lsTemplateSection = mobjHTMLTemplate.getHTMLSection(asTemplate + ".image");
					lsTemplateSection = CommonRtns.replaceAll(thisCell, "[::IMAGE_TAG::]", lsTemplateSection);
					asItem = CommonRtns.replaceAll(lsTemplateSection, "[IMAGE]", asItem);
				}
			} else if (mobjXMLElementColumn[aiCol].getColumnInputType().equals("email")) {
				String lsTemplateSection = mobjHTMLTemplate.getHTMLSection(asTemplate + ".email");
				asItem = writeItem(lsTemplateSection, asItem);
			} else if (mobjXMLElementColumn[aiCol].getColumnInputType().equals("custom")){
				String lsTemplateSection = mobjHTMLTemplate.getHTMLSection(asTemplate + ".custom " + asColumnName[aiCol]);
				asItem = writeItem(lsTemplateSection, asItem);
			} 
		}
		return asItem;
	}
}
