/*
 * Sends one file from an element's configured directory to the browser as an attachment, then
 * optionally runs the element's follow-up query and step action. downloadFile takes the step from
 * "S" and builds the file name. The name is either the request parameter named by the element's
 * URL parameter or the configured filename, appended to the base path. A request-supplied name
 * must pass isWithinBase before returnFile streams the bytes into the servlet response.
 */
package com.ralrazo.openpoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Download Files
 * 
 */
public class HTMLPage_Download extends HTMLPage
{
	private static final String MS_CLASSNAME = "HTMLPage_Download";

	// = Class Attributes
	private AppReqBlock mobjAppReqBlock = null;


	/**
	 * Class Constructor.
	 * 
	 * @throws Exception
	 */
	public HTMLPage_Download(AppReqBlock aobjAppReqBlock) throws Exception
	{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
	}


	/**
	 * Writes file and runs the download logging query
	 *
	 * @throws Exception
	 */
	public void downloadFile() throws Exception
	{
		int miCurrentStep = CommonRtns.atoi((String) mobjHTTPParmset.getHTTPParameters().get("S"));
		mobjXMLElement = super.getXMLElement(miCurrentStep);

		String lsBasePath = mobjXMLElement.getPath();
		// The base path is joined by plain concatenation, so a configured "/data/" plus "a.pdf"
		// gives "/data/a.pdf". A base without a trailing separator merges with the name.
		String lsFilename = lsBasePath;
		boolean lbFromRequest = false;
		if(mobjAppReqBlock.getHTTPParameters().get(mobjXMLElement.getURLParm()) != null) 
		{
			lsFilename += (String) mobjHTTPParmset.getHTTPParameters().get(mobjXMLElement.getURLParm());
			lbFromRequest = true;
		}
		else
		{
			lsFilename += mobjXMLElement.getFilename();
		}
		File file = new File(lsFilename);

		try
		{
			// Only request-supplied names are checked against the base directory, and a rejected
			// name reports the same message as a missing file.
			if(lbFromRequest && !isWithinBase(lsBasePath, file))
				throw new Exception("Unable to locate file: " + file.getName());

			if(!file.exists())
				throw new Exception("Unable to locate file: " + file.getName());

			mobjAppReqBlock.getHttpServletResponse().setHeader("Content-Disposition", "attachment; filename=" + file.getName());
			OutputStream out = mobjAppReqBlock.getHttpServletResponse().getOutputStream();
			returnFile(lsFilename, out);
		}
		catch(Exception lobjException)
		{
			mobjAppReqBlock.gobjGetAppGlobal().gsApplLogMessage(0, MS_CLASSNAME, "downloadFile", 1, 3, "downloadFile Failed.", lobjException, mobjAppReqBlock);
			// The cause is logged, then rethrown with only its message.
			throw new Exception(lobjException.getMessage());
		}

		// The update query and the step action run only after the file has been written without an
		// exception.
		if(mobjXMLElement.hasQuery())
		{
			boolean hasFollowOnElement = false;
			HTMLPage_Update lobjHTMLPage_Update = new HTMLPage_Update(mobjAppReqBlock);
			lobjHTMLPage_Update.gsDisplayUpdateResult("SPExec", hasFollowOnElement);
		}
		try
		{
			if(mobjXMLElement.getStepExecute() != null && !mobjXMLElement.getStepExecute().equals(""))
			{
				HTMLPage_Update runActionSP = new HTMLPage_Update(mobjAppReqBlock);
				runActionSP.runActionSP(mobjXMLElement);
			}
		}
		catch(Exception lobjException)
		{
			mobjAppReqBlock.gobjGetAppGlobal().gsApplLogMessage(0, MS_CLASSNAME, "downloadFile", 1, 3, "downloadFile logging Failed.", lobjException, mobjAppReqBlock);
			throw new Exception("Unable to execute download logging query");
		}

		return;
	}

	private static boolean isWithinBase(String asBasePath, File aobjFile) throws IOException
	{
		String lsBase = (asBasePath == null) ? "" : asBasePath;
		File lobjBaseDir;
		// A base ending in a separator is itself the directory. Otherwise its parent is used, so
		// "/data/files/pre_" allows anything under "/data/files".
		if (lsBase.endsWith("/") || lsBase.endsWith(File.separator))
			lobjBaseDir = new File(lsBase);
		else
		{
			File lobjParent = new File(lsBase).getAbsoluteFile().getParentFile();
			// An empty base, or one with no parent, falls back to the current working directory.
			lobjBaseDir = (lsBase.length() == 0 || lobjParent == null) ? new File(".") : lobjParent;
		}
		String lsBaseDir = lobjBaseDir.getCanonicalPath();
		// The trailing separator stops "/data/files" from also accepting "/data/filesX/a.txt".
		if (!lsBaseDir.endsWith(File.separator))
			lsBaseDir += File.separator;
		// Canonical paths resolve "..", so "/data/files/../etc/x" becomes "/data/etc/x" and fails
		// the prefix test.
		return aobjFile.getCanonicalPath().startsWith(lsBaseDir);
	}

	/**
	 * This method returns a file to the output stream
	 * @param asFilename String value denoting the name of the file to be returned	
	 * @param out OutputStream to write the file to
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void returnFile(String asFilename, OutputStream out) throws FileNotFoundException, IOException 
	{
		// Only the input stream is closed here. The output stream is left open for its owner, the
		// caller.
		InputStream in = null;

		try 
		{
			in = new BufferedInputStream(new FileInputStream(asFilename));
			byte[] buf = new byte[4 * 1024]; // 4K buffer
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) 
			{
				out.write(buf, 0, bytesRead);
			}
		}
		finally 
		{
			if (in != null) in.close();
		}
	}
}
