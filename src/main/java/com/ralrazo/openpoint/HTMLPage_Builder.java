/*
 * Builds a JNLP launch document for the builder element of the request's current step. The
 * constructor must run first, because it sets the JNLP content type on the response. showBuilder
 * resolves the builder XML URL for the session user and probes it with doesXMLExist. If nothing is
 * found there, the element's model XML is passed on; otherwise copy backs up the configuration
 * file. The JNLP template section is then filled with URLs, XML and flags and written out.
 */
package com.ralrazo.openpoint;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Builds the JNLP file that launches the builder<p>
 * 
 */
public class HTMLPage_Builder extends HTMLPage 
{
	private static final String MS_CLASSNAME = "HTMLPage_Builder";

	// = Class Attributes
	private AppReqBlock mobjAppReqBlock = null;


	/**
	 * Class Constructor. Sets the response content type to a JNLP file.
	 * 
	 * @throws Exception
	 */
	public HTMLPage_Builder(AppReqBlock aobjAppReqBlock) throws Exception
	{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppReqBlock.getHttpServletResponse().setContentType("application/x-java-jnlp-file");
	}


	public void showBuilder() throws Exception
	{
		// "S" is the step number from the request; atoi turns the raw parameter text into the
		// index used to pick the element.
		int miCurrentStep = CommonRtns.atoi((String) mobjHTTPParmset.getHTTPParameters().get("S"));
		mobjXMLElement = super.getXMLElement(miCurrentStep);
		String lsXMLInstance = mobjXMLElement.getBuilderXML();	
		String lsModel = "null";
		// The session key is the trimmed servlet name plus "-UserID", so servlet "Reports" reads
		// attribute "Reports-UserID".
		String lsUserID = (String) mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-" + "UserID");

		lsXMLInstance = super.replaceHTMLParm(lsXMLInstance, "[SessionUserID]", lsUserID);

		// When the instance URL has no content, the model XML replaces the literal "null" that is
		// otherwise sent as [BUILDER_MODEL].
		if(!doesXMLExist(lsXMLInstance))
		{//Create Model from schema
			lsModel = mobjXMLElement.getModelXML();
		}
		else
		{// Create backup copy of the configuration file
			// Any failure to back up the configuration is swallowed, so the JNLP page is still
			// produced.
			try
			{
				URL url = new URL(mobjAppGlobal.getConfigFileName());
				copy(url);
			}
			catch(Exception lobjException){}
		}
			

		String lsTemplate = mobjXMLElement.getElementTemplate();


		// = Retrieve report specific specification
		lsTemplate = super.getReportTemplates(lsTemplate, "jnlp");

		// The configured URL keeps "&amp;" escapes, which must be turned back into "&" before it
		// goes into the template.
		String lsBuilderURL = mobjXMLElement.getBuilderURL().replaceAll("&amp;", "&");
		// The section is looked up by the lower-cased template name plus ".jnlp", so template
		// "Builder" reads section "builder.jnlp".
		String sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".jnlp");

		sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SERVLET_CONTEXT]", mobjAppReqBlock.getURL(false, false));
		sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SERVER_URL]", mobjAppReqBlock.getURL(true, false));
		sHTMLText = super.replaceHTMLParm(sHTMLText, "[BUILDER_URL]", lsBuilderURL);
		sHTMLText = super.replaceHTMLParm(sHTMLText, "[BUILDER_XML]", lsXMLInstance);
		sHTMLText = super.replaceHTMLParm(sHTMLText, "[BUILDER_MODEL]", lsModel);
		sHTMLText = super.replaceHTMLParm(sHTMLText, "[LOCAL_SERVER]", (mobjXMLElement.getLocalServer() ? "Yes" : "No"));
		sHTMLText = super.replaceHTMLParm(sHTMLText, "[BUILDER_ELEMENTID]", mobjXMLElement.getElementID());
		sHTMLText = super.replaceHTMLParm(sHTMLText, "[PROTECTED]", (mobjXMLElement.getShowProtected() ? "Yes" : "No"));

		mobjStringWriter.write(sHTMLText);

		
		/** ===================================================
		 * write output.
		 * =================================================== */ 
		super.writeToPrintWriter();
	}

	private boolean doesXMLExist(String asURL)
	{
		URL u = null;
		try
		{
			u = new URL(asURL);
			URLConnection uc = u.openConnection();
			uc.setUseCaches(false);
			// URLConnection reports 0 when the last-modified time is unknown or the resource is
			// missing. A malformed URL or any connection error also yields false.
			return uc.getLastModified() != 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(URL asFile) throws IOException
	{
		// The path part of the URL is used as a local file path. Any existing ".bak" is deleted
		// first, and the file is then copied character by character.
		boolean exists = (new File(asFile.getFile() + ".bak")).exists();

		if(exists)
			(new File(asFile.getFile() + ".bak")).delete();

		File inputFile = new File(asFile.getFile());
		File outputFile = new File(asFile.getFile() + ".bak");

		FileReader in = new FileReader(inputFile);
		FileWriter out = new FileWriter(outputFile);
		int c;

		while ((c = in.read()) != -1)
			out.write(c);

		in.close();
		out.close();
	}

}
