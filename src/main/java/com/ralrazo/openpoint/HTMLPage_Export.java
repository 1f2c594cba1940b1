package com.ralrazo.openpoint;

import com.ralrazo.db.SQLResultSet;

import java.io.StringWriter;

/**
 * Build Export delimited file using XML structure<p>
 * 
 */
public class HTMLPage_Export extends HTMLPage
{
	private static final String MS_CLASSNAME = "HTMLPage_Export";

	// Class Attributes
	private String msExportDelimiter = null;
	private String msExportQuote = null;


	/**
	 * Initialize Export delimited file
	 * @param aobjAppReqBlock AppReqBlock object
	 * @throws Exception
	 */
	public HTMLPage_Export(AppReqBlock aobjAppReqBlock) 
	throws Exception
	{
		super(aobjAppReqBlock);

		// Get current report program for report spec.
		mobjXMLElement = super.getXMLElement(CommonRtns.atoi((String) mobjAppReqBlock.getHTTPParameters().get("S")));
		msInitializeExport();
		if (mobjXMLElement != null)
	            mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
	}

	/** ===================================================
	 * Begin Report
	 * =================================================== */
	/**
	 * Execute query into resultset object<p>
	 * If page is not publishable select data as specified in config file<p>
	 * 		throw exception if it getting data fails<p>
	 * If page is publishable don't do anything<p>
	 * Write stringwriter to printwriter<p>
	 * Run publish logic based on XMLElement settings
	 * @throws Exception
	 */
	public void gsCreateExport()
	throws Exception
	{
		DBObject	lobjDBObject = null;
		SQLResultSet	lobjResultSet = null;
		try
		{
			// No current element defined or access denied
			if (mobjXMLElement == null)
				throw new Exception("This feature does not exist or access is denied.");
			
			if (!super.isPublishable())
			{
				try
			{
					lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
					// Execute SQL to get data
					msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, "select");
					// Elements with the "java" data provider run through the Java select; all
					// others run as a stored procedure with the session key's SQL and parameters.
					if (mobjSessionResultsKey.getDataProvider().equals("java"))
					{
											lobjResultSet = lobjDBObject.executeSelectJava(mobjSessionResultsKey);
					}
					else
					{
						lobjResultSet = lobjDBObject.executeSelectSP(mobjSessionResultsKey.getSQL(),
							mobjSessionResultsKey.getParms(),
							mobjSessionResultsKey.getNumParms());
					}
				}
				catch (Exception lobjException)
				{
					throw new Exception("Unable to execute export query: " + lobjException.getMessage());
				}
				
				try
			{
					// Create Export
					msCreateExport(lobjResultSet);
				}
				catch (Exception lobjException)
				{
					throw new Exception("Unable to create export. Error: " + lobjException.getMessage());
				}
				
				try
			{
					// Close resultset
					if (lobjResultSet != null)
						lobjResultSet.close();
						// Not inside the if, so the reference is cleared even when it was already
						// null.
						lobjResultSet = null;
				}
				catch (Exception lobjException)
				{
					throw new Exception("Unable to close export result set. Error: " + lobjException.getMessage());
				}
			}
			
			// Write out stringwriter buffer
			super.writeToPrintWriter();
			// Execute publish logic
			super.publish();
		}
		catch (Exception lobjException) 
	    {
	        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsCreateExport", 1, 3, "gsCreateExport Failed.", lobjException, mobjAppReqBlock);
			// Prefer the database's result message when one is available
			if (lobjDBObject != null && lobjDBObject.getQueryResultMessage() != null)
				throw new Exception(lobjDBObject.getQueryResultMessage().getMessageText());
			else
	        	throw new Exception(lobjException.getMessage());
	    }	
		finally
		{
			// The database object is closed on every path, including after errors.
			if (lobjDBObject != null)
			lobjDBObject.close();
			lobjDBObject = null;
		}
		
	}

/** ===================================================
 * Create Export
 * =================================================== */
	/** 
	 * Dump Resultset into export file
	 * @param aobjResultSet SQLResultSet object
	 * @throws Exception
	 */
	private void msCreateExport(SQLResultSet aobjResultSet)
	throws Exception
	{
		if (aobjResultSet == null)
			throw new Exception("Unable to execute export query.");

		SessionResultsMetaData   lobjMetaData = aobjResultSet.getSQLMetaData();
		msExportDelimiter = parseDelimiter(mobjXMLElement.getExportDelimiter());
		msExportQuote = parseDelimiter(mobjXMLElement.getExportQuote());
		
		int numColumns = lobjMetaData.getColumnCount();
		int iRecordCount = 0;

		// Include export title rows
		if (!mobjXMLElement.getExportTitle().equals(""))
			includeTitle(numColumns);
		// Include Headings ("Heading" delimeter "sHeading") 
		//   ...then repeat for number of header columns
		StringBuffer lsbRow = new StringBuffer("");
		if (mobjXMLElement.includeExportHeadings())
		{
			// Columns are numbered from 1, as in JDBC metadata.
			for (int i = 1; i <= numColumns; i++)
			{
				lsbRow.append(msExportQuote + lobjMetaData.getColumnLabel(i) + msExportQuote);
				// Append delimiter until you have enough
				if (i < numColumns)
					lsbRow.append(msExportDelimiter);
			}
			// Load row to output stream
			mobjPrintWriter.println(lsbRow.toString());
		}
		
		// Create delimited report dump to print writer
		while (aobjResultSet.next())
		{
			// The row buffer is reused; clearing it first stops the heading row leaking into the
			// first data row.
			lsbRow.delete(0, lsbRow.length());
  	        for (int i = 1; i <= numColumns; i++)
			{ //Load Row by set of columns
				String colValue = aobjResultSet.getString(i);
				// Build delimited string by adding string column and delimiter
	  	        if (colValue != null)
	  		  		lsbRow.append(msExportQuote + colValue.replace(msExportQuote, msExportQuote + msExportQuote) + msExportQuote);
	  	        else
					lsbRow.append(msExportQuote + msExportQuote);
					
				// Append delimiter until you have enough
				if (i < numColumns)
					lsbRow.append(msExportDelimiter);
			}
			// Write to the output stream
			mobjPrintWriter.println(lsbRow.toString());
			iRecordCount++;
        }	
	}

	/**
	 * Maps the configured names "quote", "comma", "single quote", "tab", "crlf" and "space" in any
	 * case; any other value is used literally, so "|" stays "|".
	 */
	private String parseDelimiter(String asDelimiter)
	{
		if (asDelimiter.equalsIgnoreCase("quote"))
			return "\"";
		else if (asDelimiter.equalsIgnoreCase("comma"))
			return ",";
		else if (asDelimiter.equalsIgnoreCase("single quote"))
			return "\'";
		else if (asDelimiter.equalsIgnoreCase("tab"))
			return "\t";
		else if (asDelimiter.equalsIgnoreCase("crlf"))
			return System.getProperty("line.separator");
		else if (asDelimiter.equalsIgnoreCase("space"))
			return " ";
		else
			return asDelimiter;
	}

	/**
	 * Pads each title row to the full column count with empty quoted fields. With 3 columns and
	 * comma/quote: "Title","","".
	 */
	private void includeTitle(int aiNumColumns) 
	throws Exception
	{
		StringBuffer lsbRow = new StringBuffer("");
		StringBuffer lsbCommas = new StringBuffer("");
		// Starts at 2 because the title itself fills the first column; with one column the padding
		// is empty but a trailing delimiter is still written.
		for (int i = 2; i <= aiNumColumns; i++)
		{
			lsbCommas.append(msExportQuote + msExportQuote);
			if (i < aiNumColumns)
				lsbCommas.append(msExportDelimiter);
		}

		// Load Report Heading
		mobjPrintWriter.println(msExportQuote + mobjXMLElement.getExportTitle() + msExportQuote + msExportDelimiter + lsbCommas.toString());  
		// Load sub-title
		if (!sSubTitle.equals(""))
			mobjPrintWriter.println(msExportQuote + sSubTitle + msExportQuote + msExportDelimiter + lsbCommas.toString());  
		
		// Add Blank title field
		mobjPrintWriter.println(msExportQuote + msExportQuote + msExportDelimiter + lsbCommas.toString());  

		// Add blank space row
		mobjPrintWriter.println(lsbRow.toString());
	}

	
	/**
	 * Sets the response up as a CSV download and resets the string writer.
	 * @throws Exception  
	 */
	protected void msInitializeExport()
	throws Exception
	{
		/** ===================================================
		 * Specify text type response
		 * =================================================== */
		mobjAppReqBlock.getHttpServletResponse().setContentType("text/plain");
		mobjAppReqBlock.getHttpServletResponse().setHeader("Content-disposition", "attachment; filename=download.csv");
		mobjStringWriter = new  StringWriter();
	}

}
