package com.ralrazo.openpoint;

import com.ralrazo.db.SQLParm;
import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a package report from a "package" step. The step's query returns one row per part:
 * the element id (element-column), the step id (step-column) and the parameters of that part.
 * Each part is rendered by its report's package constructor, and all parts are joined into one
 * output of the step's package-type: HTML (default), PDF ("PDF and File" also archives it),
 * Excel or CSV. The first row is the primary report; its footer closes the package.
 */
public class HTMLReport_Package extends HTMLReportWithPaging
{
	private static final String MS_CLASSNAME 		= "HTMLReport_Package" ;

	// HTMLPage_Start actions, in the order of the HTMLPage_Start.gsCreateReport() case statement
	private static final List MM_START_ACTIONS = Arrays.asList(new String[] {"Message", "Show", "Welcome", "Redirect"}) ;

	private String msPackageType = "HTML" ;
	/**
	 * Holds the primary row's parameter values, each followed by "~". For example, values 42 and A
	 * give "42~A~". It is passed to writePDF.
	 */
	private String msArchiveFileName = "" ;
	/**
	 * Counts every part attempted, including skipped start pages. It also numbers the HTML list
	 * parts so their sort links stay separate.
	 */
	private int miPartCount = 0 ;

	/**
	 * Builds a package from the element of the request (HTTP parameter "S")
	 * and prepares the output for its package-type
	 **/

	public HTMLReport_Package(AppReqBlock aobjAppReqBlock) throws Exception
	{
		super(aobjAppReqBlock) ;
		mobjXMLElement = super.getXMLElement(CommonRtns.atoi((String)mobjAppReqBlock.getHTTPParameters().get("S"))) ;
		// A null element is rejected later in gsCreatePackage.
		if(mobjXMLElement == null)
			return ;
		mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep()) ;

		// The package-type is matched ignoring case and then set to one of four exact names.
		// gsCreatePackage and getReport compare these names with equals.
		if(mobjXMLElement.getPackageType() != null)
			msPackageType = mobjXMLElement.getPackageType() ;

		// "PDF and File" is a PDF package; writePDF reads the step's package-type again to archive it.
		if(msPackageType.toUpperCase().startsWith("PDF"))
		{
			msPackageType = "PDF" ;
			super.msInitializePDF() ;
		}
		else if(msPackageType.equalsIgnoreCase("Excel"))
		{
			msPackageType = "Excel" ;
			super.msInitializeExcel() ;
		}
		else if(msPackageType.equalsIgnoreCase("CSV"))
		{
			msPackageType = "CSV" ;
			super.msInitializeCSV() ;
		}
		else
		{
			// Any unknown or missing package-type falls back to HTML.
			msPackageType = "HTML" ;
			aobjAppReqBlock.getHttpServletResponse().setContentType("text/html") ;
		}
	}

	public void gsCreatePackage(int aiPageNum) throws Exception
	{
		DBObject lobjPackageData = null ;
		RPSessionResults lobjRPSessionResults = null ;

		if(mobjXMLElement == null)
			throw new Exception("This feature does not exist or access is denied.") ;

		try
		{
			// When the package is published, its stored output is sent without running the parts.
			if(!super.isPublishable())
			{
				try
				{
					lobjPackageData = mobjAppReqBlock.gobjGetDBObject() ;
					lobjRPSessionResults = getReportData(lobjPackageData) ;
				}
				catch(Exception lobjException){throw new Exception("Unable to execute package query. Error: " + lobjException.getMessage()) ;}

				msCreateContent(lobjRPSessionResults, aiPageNum) ;

				// the primary report's footer closes the package
				if(msFooterSection != null)
					super.writeResponse(msFooterSection) ;
			}

			super.publish(false) ;

			AppLogger.logger.debug("Sending " + msPackageType + " package with " + miPartCount + " part(s).") ;

			// In debug mode, PDF and CSV content goes out through the print writer.
			if(msPackageType.equals("PDF") && !mbDebug)
				super.writePDF(msArchiveFileName) ;
			else if(msPackageType.equals("CSV") && !mbDebug)
				super.writeCSV() ;
			else
				super.writeToPrintWriter() ;
		}
		catch(Exception lobjException)
		{
			AppLogger.logger.error("Unable to create package. Error: " + lobjException.getMessage()) ;
			// A message reported by the package query takes precedence over the caught exception's
			// text.
			if(lobjPackageData != null && lobjPackageData.getQueryResultMessage() != null)
				throw new Exception(lobjPackageData.getQueryResultMessage().getMessageText()) ;
			else
				throw new Exception(lobjException.getMessage()) ;
		}
		finally
		{
			// Runs on every path, including after the error is rethrown.
			if(lobjPackageData != null)
				lobjPackageData.close() ;
			lobjPackageData = null ;
		}
	}

	/**
	 * Creates one part for each row of the package query
	 **/

	protected void msCreateContent(RPSessionResults aobjRPSessionResults, int aiPageNum) throws Exception
	{
		String[] lsColumnName ;
		int liColumnCount ;
		// Only the first row of the package query is the primary report.
		boolean lbIsPrimaryReport = true ;

		try{liColumnCount = super.getColumnCount(aobjRPSessionResults.getResultMetaData()) ;}
		catch(Exception lobjException){throw new Exception("Unable to intitialize package") ;}

		try{lsColumnName = getColumnNames(aobjRPSessionResults.getResultMetaData()) ;}
		catch(Exception lobjException){throw new Exception("Unable to get package column metadata (names)") ;}

		//loop through the package query, row by row
		SQLRecord lobjPackageLine = null ;
		boolean lbMoreData = true ;
		while (lbMoreData)
		{
			try{lobjPackageLine = aobjRPSessionResults.gobjGetNextLine() ;}
			catch(Exception lobjException){throw new Exception("Unable to get package row. Error: " + lobjException.getMessage()) ;}
			if(lobjPackageLine == null){lbMoreData = false ; break ;}

			String lsReportElement = null ;
			String lsReportStep = null ;
			Map lmParameters = new HashMap() ;

			// Column positions run from 1, so lsColumnName must hold names at indexes 1 to
			// liColumnCount.
			for(int i = 1 ; i<=liColumnCount ; i++)
			{
				Object lobjItem = lobjPackageLine.get(lsColumnName[i]) ;
				// Null cells become empty strings. A null element or step value therefore still
				// counts as present.
				String thisItem = (lobjItem == null) ? "" : lobjItem.toString() ;

				//look for the Element Id and Step Id
				if(lsColumnName[i].equals(mobjXMLElement.getPackageElementColumn()))
					lsReportElement = thisItem ;
				else if(lsColumnName[i].equals(mobjXMLElement.getPackageStepColumn()))
					lsReportStep = thisItem ;
				else //add the parameter to the list for processing; the column name is the parameter id
				{
					SQLParm lobjSQLParm = new SQLParm(lsColumnName[i]) ;
					lobjSQLParm.setParmValue(thisItem) ;
					lmParameters.put(lsColumnName[i], lobjSQLParm) ;

					if(lbIsPrimaryReport)
						msArchiveFileName = new StringBuffer(msArchiveFileName).append(thisItem).append("~").toString() ;
				}
			}

			// This fails only when the query lacks one of the two columns, since null values were
			// already turned into "".
			if(lsReportElement == null || lsReportStep == null)
				throw new Exception("The package query must return the columns '" + mobjXMLElement.getPackageElementColumn() + "' (element-column) and '" + mobjXMLElement.getPackageStepColumn() + "' (step-column).") ;

			XMLElement lobjReportElement = super.getXMLElement(lsReportElement, lsReportStep) ;
			if(lobjReportElement == null)
				throw new Exception("Unable to find package element " + lsReportElement + " and step " + lsReportStep) ;

			getReport(lobjReportElement, lmParameters, lbIsPrimaryReport, aiPageNum) ;

			// Every row after the first is a secondary part.
			lbIsPrimaryReport = false ;
		}
	}

	/**
	 * Creates one part with the package constructor of its report and appends its output
	 **/

	public void getReport(XMLElement aobjReportElement, Map amParameters, boolean abIsPrimaryReport, int aiPageNum) throws Exception
	{
		IReport_Interface lobjReport = null ;
		String lsAction = super.getResponseAction(aobjReportElement.getElementAction()) ;

		miPartCount++ ;

		if(MM_START_ACTIONS.contains(lsAction))
		{
			// HTMLPage_Start writes and closes the response itself, so it can only be the last
			// part of an HTML package (e.g. the confirm page); the package output goes out first.
			if(!msPackageType.equals("HTML"))
			{
				AppLogger.logger.debug("Element " + aobjReportElement.getElementID() + " (" + lsAction + ") cannot be part of a " + msPackageType + " package; skipped.") ;
				return ;
			}
			if(msFooterSection != null)
				super.writeResponse(msFooterSection) ;
			// Cleared once written, so gsCreatePackage does not write the footer a second time.
			msFooterSection = null ;
			super.appendToPrintWriter() ;
			mobjStringWriter = new StringWriter() ;

			lobjReport = new HTMLPage_Start(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
			// The list index selects the action, e.g. "Welcome" is 2. Reordering MM_START_ACTIONS
			// changes what each start page does.
			lobjReport.gsCreateReport(MM_START_ACTIONS.indexOf(lsAction)) ;
			// The start page receives none of the row's parameters, and its footer is not kept.
			return ;
		}

		// Grid parts of a CSV package use the CSV list renderer.
		if(lsAction.equals("List") || lsAction.equals("CSV") || (lsAction.equals("Grid") && msPackageType.equals("CSV")))
		{
			if(msPackageType.equals("PDF"))
				lobjReport = new HTMLReport_ListPDF(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
			else if(msPackageType.equals("Excel"))
				lobjReport = new HTMLReport_ListExcel(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
			else if(msPackageType.equals("CSV"))
				lobjReport = new HTMLReport_ListCSV(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
			else
				// each list part has its own relative result set, so its sort links ("SRT=nRi") sort only that part
				lobjReport = new HTMLReport_List(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport, miPartCount) ;
		}
		else if(lsAction.equals("Grid"))
		{
			if(msPackageType.equals("PDF"))
				lobjReport = new HTMLReport_GridPDF(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
			else if(msPackageType.equals("Excel"))
				lobjReport = new HTMLReport_GridExcel(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
			else
				lobjReport = new HTMLReport_Grid(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
		}
		else if((lsAction.equals("Document") || lsAction.equals("PDF")) && msPackageType.equals("HTML"))
		{
			// HTMLReport_Document always renders its html template, so it fits HTML packages only
			lobjReport = new HTMLReport_Document(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
		}
		else if(lsAction.equals("Email"))
		{
			lobjReport = new HTMLReport_Email(mobjAppReqBlock, aobjReportElement, abIsPrimaryReport) ;
		}
		else
			throw new Exception("Element " + aobjReportElement.getElementID() + " (action " + aobjReportElement.getElementAction() + ") cannot be part of a " + msPackageType + " package report.") ;

		// Parameters must be set before gsCreateReport runs the part's query.
		lobjReport.setParameters(amParameters) ;
		// sort links of the part rerun the whole package
		lobjReport.setElementStepAction(mobjXMLElement.getElementID(), CommonRtns.itoa(mobjXMLElement.getStepNumber()), "Package") ;
		lobjReport.gsCreateReport(aiPageNum) ;

		// An email part sends its own message; its body is not part of the package output.
		if(lsAction.equals("Email"))
			return ;

		// each part on lines of its own (a CSV row must not run into the next part's first row)
		if(lobjReport.getStringWriter() != null)
			super.writeResponse(lobjReport.getStringWriter().toString().trim() + System.getProperty("line.separator")) ;
		// Only the primary part's footer is kept. gsCreatePackage writes it after all parts.
		if(abIsPrimaryReport)
			msFooterSection = lobjReport.getFooterSection() ;
	}

}
