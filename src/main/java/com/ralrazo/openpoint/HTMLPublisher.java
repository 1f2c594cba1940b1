package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementPublisher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * This class manages publishing HTML for a URL request using the SQLRecord result (report)
 * data to the publish file for future use (HTMLPublisher).
 * 
 */

public class HTMLPublisher
{

	// **Global Variables
	private AppGlobal		mobjAppGlobal;

	private AppReqBlock		mobjAppReqBlock;

	private boolean			mbIsPublishable			= false;

	private StringWriter	mobjStringWriter		= new StringWriter();

	private boolean			mbPageFound				= false;

	// **Constructor

	public HTMLPublisher(AppReqBlock aobjAppReqBlock, AppGlobal aobjAppGlobal) throws Exception
	{


		this.mobjAppGlobal = aobjAppGlobal;
		this.mobjAppReqBlock = aobjAppReqBlock;
	}

	public boolean getPublishedHTML(XMLElement aobjXMLElement) throws java.io.IOException,
			Exception
	{

		return (getPublishedDocument(getFileName(aobjXMLElement)));
	}

	public boolean getPublishedHTML(String asMenuName) throws java.io.IOException, Exception
	{

		return (getPublishedDocument(getMenuFileName(asMenuName)));
	}

	private boolean getPublishedDocument(String asFileName) throws java.io.IOException, Exception
	{

		BufferedReader lobjInStream = null;
		String lsInputString = null;
		String msFileName;
		msFileName = asFileName;

  //Determine if published file exists and is readable for menu

		if (!isInPublishPath(msFileName))
			return false;

		if (!CommonRtns.gfbFileExist(msFileName))
			return false;

		// **File exists, read data

		try
		{
			lobjInStream = new BufferedReader(new FileReader(msFileName));
			// Lines are rejoined with the platform line separator, so the file's own line endings
			// are not kept. The text is appended to the shared writer.
			while ((lsInputString = lobjInStream.readLine()) != null)
				mobjStringWriter.write(lsInputString + System.getProperty("line.separator"));

			this.mbPageFound = true;
			return true;
		}
		// **Did not find this file or could not open for any reason, return false to continue
		catch (Exception lobjException)
		{
			// A read failure is treated like a missing file, so the caller builds the page
			// instead.
			return false;
		}
		finally
		{
			if (lobjInStream != null)
				lobjInStream.close();
		}

	}

	public StringWriter getPublishedStringWriter()
	{

		return (this.mobjStringWriter);
	}

	public void setPublishedHTML(XMLElement aobjXMLElement, String asHTMLPage)
			throws java.io.IOException, Exception
	{

		setPublishedDocument(getFileName(aobjXMLElement), asHTMLPage);
	}

	public void setPublishedHTML(String asMenuName, String asHTMLPage) throws java.io.IOException,
			Exception
	{

		setPublishedDocument(getMenuFileName(asMenuName), asHTMLPage);
	}

	private void setPublishedDocument(String asFileName, String asHTMLPage)
			throws java.io.IOException, Exception
	{

		// **Only write if the file does not already exist
		String msFileName;
		// Once this instance has read the page from disk, nothing is written back, so an existing
		// published file is not overwritten.
		if (!this.mbPageFound)
		{
			msFileName = asFileName;
			FileWriter lobjOutFile = null;
			try
			{
				// File does not exist and this page meets the requirements for publishing, so write it to disk
				if (!isInPublishPath(msFileName))
					throw new IOException("File is outside of the publish path");
				lobjOutFile = new FileWriter(msFileName);
				lobjOutFile.write(asHTMLPage);
			}
			catch (Exception lobjException)
			{
				// Write failed
				AppLogger.logger.error("Unable to write published file ("
						+ asFileName + "). Error: " + lobjException.getMessage());
			}
			finally
			{
				if (lobjOutFile != null)
					lobjOutFile.close();	// Close the output stream
			}
		}
	}

	private boolean isInPublishPath(String asFileName)
	{

		if (asFileName == null)
			return false;
		try
		{
			File lobjBase = new File(mobjAppGlobal.getPublishPath()).getCanonicalFile();
			File lobjTarget = new File(asFileName).getCanonicalFile();
			// Both paths are made canonical first, so ".." parts and symbolic links are resolved
			// before the check. Path.startsWith compares whole name elements, so a sibling such as
			// "pub2" does not pass for "pub". The publish directory itself is refused.
			return !lobjTarget.equals(lobjBase) && lobjTarget.toPath().startsWith(lobjBase.toPath());
		}
		catch (Exception lobjException)
		{
			return false;
		}
	}

	/**
	 * asPublishStep must not be null. Only a case-insensitive "Yes" counts, and only when
	 * publishing is on globally.
	 */
	public void setIsPublishable(String asPublishStep)
	{

		// **This page is only trully publishable if the application parameters say it is and this particular step is set to yes
		this.mbIsPublishable = mobjAppGlobal.getPublish() && asPublishStep.equalsIgnoreCase("Yes");
	}

	public boolean isPublishable()
	{

		return (this.mbIsPublishable);
	}

	public boolean invalidatePublishedHTML(XMLElement aobjXMLElement) throws Exception
	{

		List lmInvalidatePublishedList;
		lmInvalidatePublishedList = aobjXMLElement.getInvalidatePublished();
		// **Delete any files specified in the metadata (invalidate...)
		// **If the XMLElement object contains a list of filenames that exist (null pointer if none in list) delete any that exist
		if (lmInvalidatePublishedList != null)
		{
			// **For each file, construct the name
			for (ListIterator i = lmInvalidatePublishedList.listIterator(); i.hasNext();)
			{
				XMLElementPublisher lobjXMLElementPublisher;
				lobjXMLElementPublisher = (XMLElementPublisher)i.next();
				String msFileName;
				// This is the leading part of every name getFileName builds for the step, so the
				// search covers all security masks and parameter variants.
				msFileName = lobjXMLElementPublisher.getInvalidateElement() + "~"
						+ lobjXMLElementPublisher.getInvalidateStep() + "~";
				// **Get file list including full path (true) for any file that matches the name
				String[] lsFileNames;
				lsFileNames = mobjAppGlobal.getCommonRtns().gfsGetFileList(
						mobjAppGlobal.getPublishPath() + System.getProperty("file.separator"),
						true, msFileName);
				// **Delete each file using the common routine
				int liFiles = 0;
				while (lsFileNames != null && liFiles < lsFileNames.length)
					CommonRtns.gsDelFile(lsFileNames[liFiles++]);
			}
		}
		// Always returns true; the result of each delete is not checked.
		return true;
	}

	private String getMenuFileName(String asMenuName) throws Exception
	{

		try
		{
			String lsSecMask;
			// A missing session attribute becomes the text "null" in the name through string
			// concatenation.
			lsSecMask = (String)this.mobjAppReqBlock.getHttpSession().getAttribute(
					mobjAppGlobal.getServletName().trim() + "-SecMask");
			String msFileName;
			msFileName = mobjAppGlobal.getPublishPath() + System.getProperty("file.separator")
					+ asMenuName + "~" + lsSecMask;
			return msFileName;
		}
		catch (Exception lobjException)
		{
			// Any failure gives a null name, which isInPublishPath rejects, so lookups return
			// false and writes are only logged.
			return null;
		}
	}

	private String getFileName(XMLElement aobjXMLElement) throws Exception
	{

		try
		{
			String lsSecMask;
			lsSecMask = (String)this.mobjAppReqBlock.getHttpSession().getAttribute(
					mobjAppGlobal.getServletName().trim() + "-SecMask");
			String msFileName;
			msFileName = mobjAppGlobal.getPublishPath() + System.getProperty("file.separator")
					+ aobjXMLElement.getElementID()	// publish path/elementid~stepnum~securitymask
					+ "~"	// trailer tildas
					+ aobjXMLElement.getStepNumber() + "~" + lsSecMask;
			Hashtable lhashURLParms; // append the parameters so users see
			lhashURLParms = this.mobjAppReqBlock.getHTTPParmset().getHTTPParameters(); // different data
			Enumeration lhashURLParmsKeys;
			lhashURLParmsKeys = lhashURLParms.keys();
			while (lhashURLParmsKeys.hasMoreElements())
			{
				String lsKey;
				lsKey = (String)lhashURLParmsKeys.nextElement();
				String lsValue;
				lsValue = (String)lhashURLParms.get(lsKey);
				// Each request parameter adds ".key_value", e.g. /pub/E1~3~M.S_3, so different
				// parameter values get different files. The order is whatever Hashtable.keys()
				// returns.
				msFileName = msFileName + "." + lsKey + "_" + lsValue;
			}
			return msFileName;
		}
		catch (Exception lobjException)
		{
			return null;
		}
	}

}
