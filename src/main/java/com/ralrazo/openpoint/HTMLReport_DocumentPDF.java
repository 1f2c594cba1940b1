package com.ralrazo.openpoint;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

/**
 * This class creates or publishes reports from a URL request using the XMLElement and its'
 * corresponding SQLRecord result data.
 * 
 */

public class HTMLReport_DocumentPDF extends HTMLReport_Document
{
	private static final String		MS_CLASSNAME			= "HTMLReport_DocumentPDF";

	// **Global Variables

	private String					sSubTitle				= "";

	public HTMLReport_DocumentPDF(AppReqBlock aobjAppReqBlock) throws Exception
	{

		super(aobjAppReqBlock);

		aobjAppReqBlock.getHttpServletResponse().setContentType("application/pdf");

		// Fresh in-memory buffers for this instance, replacing those set by the parent.
		this.mobjStringWriter = new StringWriter();
		this.mobjOutStream = new ByteArrayOutputStream();

	}

	public void gsCreateReport(int aiPageNum) throws Exception
	{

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

				// Passes "fo" as the template file extension instead of "html".
				msCreateReport(lobjRPSessionResults, null, null, -1, "fo");

			} // **End of the not publishable because of XMLElement definition

			// Runs even when the page is publishable and no query was made.
			writePDF("");
			super.publish();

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
				lobjRptData.close(); // **Finished with the database, close the connection
			lobjRptData = null;
			// The writer is released after every call, whether it succeeds or fails.
			this.mobjStringWriter = null;
		}

	} // END OF METHOD: gsCreateReport

	public String writeItem(String asTemplateSection, String asItem) throws Exception
	{

		// "&" is escaped first so the entity from the "<" step is not escaped again: "a<b&c"
		// becomes "a&amp;#x3C;"-free "a&#x3C;b&amp;c".
		asItem = CommonRtns.replaceAll(asItem, "&", "&amp;");
		asItem = CommonRtns.replaceAll(asItem, "<", "&#x3C;");
		return replaceHTMLParm(asTemplateSection, "[ITEM]", asItem);
	}

} // END OF CLASS
