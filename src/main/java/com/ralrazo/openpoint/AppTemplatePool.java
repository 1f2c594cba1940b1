/*
 * Keeps HTML template objects in a Hashtable keyed by file name, so that repeated requests for the
 * same file reuse one loaded instance. The constructor sets up the empty pool and the caching
 * flag, and it logs through AppGlobal. getHTMLTemplateFile either loads from disk on every call
 * (caching off), or returns the pooled instance, loading and storing it on the first miss. gsClose
 * closes every template held in the pool.
 */
package com.ralrazo.openpoint;

import java.util.Enumeration;
import java.util.Hashtable;

public class AppTemplatePool {
	private final static String MS_CLASSNAME = "AppTemplatePool";
	private Hashtable mobjTemplatePool = null;
	private boolean mbTemplateCachingOn = true;
	private AppGlobal mobjAppGlobal = null;

	public AppTemplatePool(AppGlobal aobjAppGlobal, boolean abTemplateCachingOn) throws Exception {
		super();
		mobjAppGlobal = aobjAppGlobal;
		mobjAppGlobal.gsApplLogMessage(
			0,
			MS_CLASSNAME,
			"*-- Init --*",
			0,
			0,
			"AppTemplatePool Created.",
			null,
			null);
		mobjTemplatePool = new Hashtable();	
		mbTemplateCachingOn = abTemplateCachingOn;
		mobjAppGlobal.gsApplLogMessage(
			0,
			MS_CLASSNAME,
			"getInstance",
			0,
			0,
			"AppTemplatePool Instance Requested.",
			null,
			null);
	}

	public void gsClose() {
		try {
			HTMLTemplateFile lobjHTMLTemplateFile = null;
			Enumeration lobjTemplatesEnum = mobjTemplatePool.elements();
			while (lobjTemplatesEnum.hasMoreElements()) {
				lobjHTMLTemplateFile = (HTMLTemplateFile) lobjTemplatesEnum.nextElement();
				lobjHTMLTemplateFile.gsClose();
				lobjHTMLTemplateFile = null;
			}
			mobjAppGlobal.gsApplLogMessage(
				0,
				MS_CLASSNAME,
				"gsClose",
				0,
				0,
				"Close Called. HTML Templates Released.",
				null,
				null);
		}
		catch (Exception lobjException) {
			// The first exception, including one from a template's own gsClose, ends the loop; it
			// is logged and not rethrown.
			mobjAppGlobal.gsApplLogMessage(
				0,
				MS_CLASSNAME,
				"gsClose",
				1,
				3,
				"Unable to close App Template Pool.",
				lobjException,
				null);
		}
	}

	public HTMLTemplateFile getHTMLTemplateFile(String asFileName, AppReqBlock aobjAppReqBlock)
		throws Exception {
		mobjAppGlobal.gsApplLogMessage(
			0,
			MS_CLASSNAME,
			"getHTMLTemplateFile",
			0,
			0,
			"getHTMLTemplateFile Called.",
			null,
			null);
		// With caching off, each call builds a fresh template and never stores it, so gsClose will
		// not close these templates.
		if (!mbTemplateCachingOn) {
			mobjAppGlobal.gsApplLogMessage(
				0,
				MS_CLASSNAME,
				"getHTMLTemplateFile",
				0,
				0,
				"getHTMLTemplateFile: Template Caching is OFF - Template will be retrieved from disk.",
				null,
				null);
			return mobjGetTemplateFromDisk(asFileName, aobjAppReqBlock);
		}
		if (mobjTemplatePool != null) {
			// Hashtable rejects null keys, so a null file name throws NullPointerException here.
			// For example, a first request for "a.html" misses, loads the file and stores it; a
			// second request returns that same object.
			if (mobjTemplatePool.containsKey(asFileName)) {
				mobjAppGlobal.gsApplLogMessage(
					0,
					MS_CLASSNAME,
					"getHTMLTemplateFile",
					0,
					2,
					"Template Found in Pool: " + asFileName,
					null,
					null);
				HTMLTemplateFile lobjHTMLTemplateFile =
					(HTMLTemplateFile) mobjTemplatePool.get(asFileName);
				return lobjHTMLTemplateFile;
			}
			else {
				// If loading throws, nothing is put in the pool and the exception reaches the
				// caller.
				HTMLTemplateFile lobjHTMLTemplateFile =
					mobjGetTemplateFromDisk(asFileName, aobjAppReqBlock);
				mobjTemplatePool.put(asFileName, lobjHTMLTemplateFile);
				mobjAppGlobal.gsApplLogMessage(
					0,
					MS_CLASSNAME,
					"getHTMLTemplateFile",
					0,
					2,
					"Template Not Found in Pool: "
						+ asFileName
						+ "; Was Created and Put in Pool.",
					null,
					null);
				return lobjHTMLTemplateFile;
			}
		}
		else {
			return null;
		}
	}

	private HTMLTemplateFile mobjGetTemplateFromDisk(
		String asFileName,
		AppReqBlock aobjAppReqBlock)
		throws Exception {
		mobjAppGlobal.gsApplLogMessage(
			0,
			MS_CLASSNAME,
			"mobjGetTemplateFromDisk",
			0,
			0,
			"mobjGetTemplateFromDisk Called.",
			null,
			null);
		return new HTMLTemplateFile(mobjAppGlobal, aobjAppReqBlock, asFileName);
	}
}
