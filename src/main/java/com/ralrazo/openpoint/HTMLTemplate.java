package com.ralrazo.openpoint;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles the merge between the system defined attributes and to 
 * populate an HTML template from the database.
 */
public class HTMLTemplate {
	
	private static final String MS_CLASSNAME = "HTMLTemplate";
	
	// initialize global data reference
	private AppGlobal mobjAppGlobal = null;

	// initialize Application requisition block data reference
	private AppReqBlock mobjAppReqBlock = null;
	
	// Hashtable to store all of the data from the object instance
	private Hashtable mobjTemplateData = new Hashtable();

	// initialize the data reference for the app template pool
	private AppTemplatePool mobjAppTemplatePool;
	
	// the amount column count - -1 means it is not set
	private int miAmountColumnCount = -1;
	
	// flag to determine the last stack column in the report
	private int miLastStackCol = -1;

	// set the column display size
	private int miColumnDisplaySizes[];
	
	// the width of the row header
	private int miRowHeaderWidth = -1;
	
	// the width of the amount columns
	private int miAmountColWidth = -1;
	
	// the total number of columns 
	private int miColumnCount = -1;
	
	/**
	 * Constructor for class
	 * @param aobjAppGlobal
	 * @param aobjAppReqBlock
	 */
	public HTMLTemplate(AppGlobal aobjAppGlobal, AppReqBlock aobjAppReqBlock)
	{ 

		// set the Application global and Applicatin Requisition Block
		mobjAppGlobal = aobjAppGlobal;
		mobjAppReqBlock = aobjAppReqBlock;

		// The template pool is read once here, so AppGlobal must already hold it when this object
		// is built.
		mobjAppTemplatePool = mobjAppGlobal.getAppTemplatePool();
		
	}
	
	/**
	 * Method for setting the Amount Column Count
	 * 	used to decide how to render certain reports.
	 * @param aiAmountColumnCount
	 */
	public void setAmountColumnCount(int aiAmountColumnCount)
	{
		
		miAmountColumnCount = aiAmountColumnCount;
		
	} 
	
	/**
	 * Method for setting in what column the last stack column is at
	 * 	used to determine how to render the header
	 * @param aiLastStackCol
	 */
	public void setLastStackCol(int aiLastStackCol)
	{
		
		miLastStackCol = aiLastStackCol;
		
	}
	
	/**
	 * Method for setting the column display sizes for the reports	
	 * @param aiColumnDisplaySizes
	 */
	public void setColumnDisplaySizes(int[] aiColumnDisplaySizes)
	{
		
		miColumnDisplaySizes = aiColumnDisplaySizes;
		
	}
	
	/**
	 * Method for setting the row header width
	 * @param aiRowHeaderWidth
	 */
	public void setRowHeaderWidth(int aiRowHeaderWidth)
	{
		
		miRowHeaderWidth = aiRowHeaderWidth;
		
	}
	
	/**
	 * Method for setting the Amount Col Width
	 * @param aiAmountColWidth
	 */
	public void setAmountColWidth(int aiAmountColWidth)
	{
		
		miAmountColWidth = aiAmountColWidth;
		
	}
	
	public void setColumnCount(int aiColumnCount)
	{
		
		miColumnCount = aiColumnCount;
		
	}
	
	/**
	 * Method for opening up a master template file or template follow
	 * 	this can be a file that uses sections to simplify the abiltity
	 *  to use only the nodes of the XML document for display.
	 *  THIS METHOD CAN ALSO BE CALLED MULTIPLE TIMES
	 * @param asFileNames
	 */
	public void openTemplate(String[] asFileNames)
		throws Exception
	{
		
		// define the default object for handling the template file
		HTMLTemplateFile lobjHTMLTemplateFile;
		
		// define default object for handling sections
		Hashtable lobjHTMLSection = null;
		
		// define the section key
		String lsKey = null;
		
		// Any failure is logged and rethrown as a plain Exception carrying only the message, so
		// the original exception type and stack trace do not reach the caller.
		try
		{

			// iterate through the filenames that were passed in
			for( int liSub = 0; liSub < asFileNames.length; liSub++ )
			{
				
				// open the file and set the template
				lobjHTMLTemplateFile = mobjAppTemplatePool.getHTMLTemplateFile(asFileNames[liSub], mobjAppReqBlock);
				
				// Debug logging is guarded so the file name is only concatenated when debug output
				// is enabled.
				if(AppLogger.logger.isDebugEnabled())
					AppLogger.logger.debug("Template Retrieved: " + asFileNames[liSub]);
				
				// reset the parameters
				lobjHTMLTemplateFile.gsResetHTMLParms();
				
				// check if column display sizes are specified before template is processed
				if (miAmountColumnCount != -1) lobjHTMLTemplateFile.setColumnDisplaySizes(miColumnDisplaySizes);
				
				// check if column count sizes are specified before template is processed
				if (miAmountColumnCount != -1) lobjHTMLTemplateFile.setAmountColumnCount(miAmountColumnCount);
				
				// check if last stack col is specified before template is processed
				if (miLastStackCol != -1) lobjHTMLTemplateFile.setLastStackCol(miLastStackCol);
				
				// check if row header width is specifed before template is processed
				if (miRowHeaderWidth != -1) lobjHTMLTemplateFile.setRowHeaderWidth(miRowHeaderWidth);
				
				// check if amount column width is specified before template is processed
				if (miAmountColWidth != -1) lobjHTMLTemplateFile.setAmountColWidth(miAmountColWidth);
			
				// check if column count is specified before template is processed
				if (miColumnCount != -1) lobjHTMLTemplateFile.setColumnCount(miColumnCount);
				
				// check to see if the template is seeded from the XML
				if (lobjHTMLTemplateFile.isXMLStyleTemplate())
					lobjHTMLSection = lobjHTMLTemplateFile.gfobjProcessXMLTemplate();
				else
					lobjHTMLSection = lobjHTMLTemplateFile.gfobjProcessTemplate();
				
				// Sections from each file are merged into one table; a key repeated in a later
				// file replaces the earlier value, so the order of asFileNames decides which
				// version wins.
				Enumeration lobjHTMLSectionKeys = lobjHTMLSection.keys();
				
				while (lobjHTMLSectionKeys.hasMoreElements())
				{
					
					lsKey = (String)lobjHTMLSectionKeys.nextElement();
					
					// check to see if there is an apprequstionblock (it may be null)
					if(mobjAppReqBlock != null)
					{
					
						// With a request block present, every [URLPARM=...] placeholder is
						// expanded before storing; a malformed placeholder aborts the whole open.
						mobjTemplateData.put(lsKey, mfsGetAppReqBlockProcessedSection((String)lobjHTMLSection.get(lsKey)));
						
					} else { // no appreqstionblock so just load in the regular 
					
						// Without a request block the raw section text is stored, placeholders
						// included.
						mobjTemplateData.put(lsKey, lobjHTMLSection.get(lsKey));
					
					}
					
				}
				
			}
			
		}
		catch(Exception lobjException)
		{
		
			mobjAppGlobal.gsApplLogMessage(
					0,
					MS_CLASSNAME,
					"openTemplate",
					1L,
					3,
					"openTemplate Failed.",
					lobjException,
					null);
			
			// Only the message is kept; a null message gives an exception with no text.
			throw new Exception( lobjException.getMessage() );
			
		}
		
	}
	
	/**
	 * Method for returning the hashtable object.
	 * @return the template data
	 */
	public Hashtable getHTMLSection()
	{
		
		// This returns the live table, not a copy, so changes by the caller alter this template's
		// sections.
		return mobjTemplateData;
		
	}
	
	/**
	 * Method for settting an HTML Section
	 * @param aobjKey
	 * @param aobjData
	 */
	public void setHTMLSection(Object aobjKey, Object aobjData)
	{
		
		mobjTemplateData.put(aobjKey, aobjData);
		
	}

	/**
	 * Method for getting a section, preferring the custom named one if it exists
	 * @param asSectionKey
	 * @param asCustomName
	 * @return
	 */
	public String getHTMLSection(String asSectionKey, String asCustomName)
	{
		
		// Lookup tries key plus custom name first, e.g. "HEADER" and "Alt" tries "HEADERAlt"
		// before "HEADER".
		String lsSection;
		
		// check to see if there is a different section then the one that was passed in
		if (doesSectionExist(asSectionKey + asCustomName))
			lsSection = (String)mobjTemplateData.get(asSectionKey + asCustomName);
		else
			lsSection = (String)mobjTemplateData.get(asSectionKey);
		
		// A missing section yields an inline error string instead of null, so it appears in the
		// rendered page rather than throwing.
		if ( lsSection == null ) lsSection = "Unable to locate HTML template section '"+asSectionKey+"'";
		
		return lsSection;
		
	}
	
	/**
	 * Method for returning the HTML section from the template
	 * @param asSectionKey
	 * @return
	 */
	public String getHTMLSection(String asSectionKey)
	{
		
		String lsSection;
		
		lsSection = (String)mobjTemplateData.get(asSectionKey);
		
		// As above, callers never receive null; use doesSectionExist to tell a missing section
		// from real content.
		if ( lsSection == null ) lsSection = "Unable to locate HTML template section '"+asSectionKey+"'";
		
		return lsSection;
		
	}
 	
	/**
	 * Method to check if the section exists
	 * @param asSectionKey
	 * @return
	 */
	public boolean doesSectionExist(String asSectionKey)
	{
		
		return mobjTemplateData.containsKey(asSectionKey);
		
	}

	/**
	 * Method to place the URL parameters of the request block in the section
	 * @param asSectionData
	 * @return String of the section with the URL parameter values placed
	 */
	private String mfsGetAppReqBlockProcessedSection(String asSectionData) throws Exception
	{
		
		// Each pass rebuilds the whole string and searches again from the start, so a value that
		// itself contained "[URLPARM=" would be expanded again; URL encoding below turns "[" into
		// "%5B", which prevents that.
		String lsSectionData = asSectionData;
		
		boolean lbLoop = true;
		
		int liURLParmLocStart = mfiCheckForURLParm(lsSectionData);
		int liURLParmLocEnd = -1;
		String lsURLParm, lsURLParmName;
		int liURLParmEqSign;
		
		// check to see if there is URL Parm in section
		if (liURLParmLocStart < 0) lbLoop = false;
		
		while(lbLoop)
		{
			
			// start by setting the parameter variable to true
			boolean bParmFoundInURL = true;
			
			// find the ending position of the URLParm
			liURLParmLocEnd = lsSectionData.indexOf("]", liURLParmLocStart);
			
			// check to see if there is no ending position of the URLParm Statement
			if (liURLParmLocEnd < 0) throw new Exception("Error: improperly formatted template section with URLPARM");
			
			// get the text between the end point and start point, the is all of the URLPARM
			lsURLParm = lsSectionData.substring(liURLParmLocStart+1, liURLParmLocEnd);
			// find the position of the equal sign to know where to grab the URL parm value
			liURLParmEqSign = lsURLParm.indexOf('=');
			
			// check to see if we found an equal sign, is not then we don't have a properly formatted stack
			if (liURLParmEqSign < 0) throw new Exception("Error: improperly formatted URLParm in a template section: " + lsURLParm);
			
			// grab the parameter Name
			lsURLParmName = lsURLParm.substring(liURLParmEqSign + 1);
			
			// check to see if the name is 0 or is null, if there is then we don't have a properly formatted stack
			if (lsURLParmName == null || lsURLParmName.trim().length() == 0) throw new Exception("Error: improperly formatted URLParm in a template section: " + lsURLParm + "; ParmName comes out null or zero length.");
			
			// now lets get the parameter value from the HTTP
			if (!mobjAppReqBlock.getHTTPParameters().containsKey(lsURLParmName)) bParmFoundInURL = false;
			
			// The placeholder from its "[" through the first following "]" is replaced; e.g.
			// "a[URLPARM=id]b" with id=7 becomes "a7b".
			StringBuffer lsbStringBuffer = new StringBuffer();
			lsbStringBuffer.append(lsSectionData.substring(0, liURLParmLocStart));
			// The value is URL-encoded as UTF-8; a parameter absent from the request removes the
			// placeholder and leaves nothing in its place.
			if (bParmFoundInURL) lsbStringBuffer.append(URLEncoder.encode((String)mobjAppReqBlock.getHTTPParameters().get(lsURLParmName), "UTF-8") );
			lsbStringBuffer.append(lsSectionData.substring(liURLParmLocEnd + 1));
			
			// reset the section with the parameter in place
			lsSectionData = lsbStringBuffer.toString();
			
			// check if there is another place holder in the template
			liURLParmLocStart = mfiCheckForURLParm(lsSectionData);
			
			// set a check for looping
			if (liURLParmLocStart < 0) lbLoop = false;
			
		}
		
		return lsSectionData;
		
	} 
	
	/**
	 * Method Check to see if there is a URL parameter placeholder in Section
	 * @param asSectionData
	 * @return
	 */
	private int mfiCheckForURLParm(String asSectionData)
	{
		
		// Matching is case-sensitive and exact, so "[urlparm=" is left as plain text.
		return asSectionData.indexOf("[URLPARM=");
		
	}

}
