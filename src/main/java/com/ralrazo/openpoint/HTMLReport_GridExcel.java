package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public class HTMLReport_GridExcel extends HTMLReport_Grid
{
  private static final String MS_CLASSNAME = "HTMLReport_GridExcel";
  private AppReqBlock  mobjAppReqBlock;
  private boolean isError= false;
  protected double[] mmCounts;

  /**	
     *	@param	aobjAppReqBlock	basis for the report
  */
  public HTMLReport_GridExcel(AppReqBlock aobjAppReqBlock) throws Exception
    {
    super(aobjAppReqBlock);

    // Also kept in this class's own private field, which shadows any field of the same name in the
    // parent.
    mobjAppReqBlock = aobjAppReqBlock;

    // Process input and set variables needed to run query
    super.msInitializeExcel();
    
    }
    	/**
     *	Overloaded function to support compound reports
     *	@param	aobjAppReqBlock	basis for the report
     *	@param	aobjXMLElement	element in package being processed
     *	@param	abIsPrimaryReport	true if this is the primary report in a set
      */
  public HTMLReport_GridExcel(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport)
    throws Exception
    {
    super(aobjAppReqBlock);

    mobjAppReqBlock = aobjAppReqBlock;
    // These must be set before msInitializeExcel runs so that initialization sees the package
    // context.
    mobjXMLElement = aobjXMLElement;
    isPrimaryReport = abIsPrimaryReport;
    isPackageReport = true;
    // Process input and set variables needed to run query
    super.msInitializeExcel();
  
  }


   /*
  *	Override writeOutput() to write only when not part of a package
  *	Errors while writing are logged to the console
  */
  protected void writeOutput()
    throws Exception
    {
	// Package reports are written by the package that contains them, so only a standalone report
	// writes itself. Write failures are printed and not rethrown, so the caller sees no error.
	try
		{
		if (!isPackageReport)
			{
			super.writeToPrintWriter();
			}
		}
		catch(Exception lobjException)
      		{
			System.out.println("Unable to write Excel. Error:"+lobjException.getMessage());
			}    
  }
  
/**
	* overrides parent to set data style for cell based on data type
	* @param ThisItem value being formatted
	* @param ColumnType type of the column being reported
	**/

  protected String setExcelStyleTotal(String ThisItem, String ColumnType, String CalledBy) throws Exception
  {

	// Only non-numeric, non-integer and non-date column types are rewritten. The value is wrapped
	// as an Excel formula that yields quoted text, so codes such as "007" keep their leading
	// zeros. The quotes are entity-escaped because the cell is written into XML.
	if ((mobjAppGlobal.MS_DECIMAL_TYPES.indexOf(ColumnType)> -1) )
		{}
	else if ((mobjAppGlobal.MS_INTEGER_TYPES.indexOf(ColumnType)> -1) )
		{}
	else if ((mobjAppGlobal.MS_DATE_TYPES.indexOf(ColumnType)> -1))
		{}
	else
		{
		//force as string
		ThisItem = "=&quot;"+ThisItem+"&quot;";
		}

return ThisItem;
}



/**
 * Adds one to each column's running count for every key in aobjDetTotals; the detail values
 * themselves are ignored. For example, three calls with the same key "2" leave 3.0 under "2".
 */
protected Hashtable mfobjAccumateTotals_HOLD(		int aiTotalLevel,
                                      Hashtable aobjDetTotals,
                                      Hashtable aobjLvlorGrandTotalValues)
  {

  Hashtable	lobjColTotals = null;
  String		lsColNum = null;
  Double		lobjTotal = null;
  double		ldblTotal = 0;

   // Level 0 updates the grand totals table in place. Any other level keeps its own sub-table
   // under the level number as a string key and creates it the first time that level is seen.
   if (aiTotalLevel == 0)
      lobjColTotals = aobjLvlorGrandTotalValues;
   else
   if (aobjLvlorGrandTotalValues.containsKey(CommonRtns.itoa(aiTotalLevel)))
      lobjColTotals = (Hashtable)aobjLvlorGrandTotalValues.get(CommonRtns.itoa(aiTotalLevel));
   else
      lobjColTotals = new Hashtable();

   Enumeration	lobjDetTotalsEnum = aobjDetTotals.keys();

   while(lobjDetTotalsEnum.hasMoreElements())
      {
      lsColNum = (String)lobjDetTotalsEnum.nextElement();

      if (lobjColTotals.containsKey(lsColNum))
            lobjTotal = (Double)lobjColTotals.get(lsColNum);
      else
            lobjTotal = new Double(0);

      ldblTotal = lobjTotal.doubleValue();
      lobjTotal = null;

      // Counts rows rather than summing them: the stored Double only ever grows by 1.
      ldblTotal++;

      lobjTotal = new Double(ldblTotal);
      lobjColTotals.put(lsColNum,lobjTotal);
      }

   // For level 0, lobjColTotals already is the passed table, so this assignment only keeps the
   // return value uniform.
   if (aiTotalLevel == 0)
      aobjLvlorGrandTotalValues = lobjColTotals;
   else
      aobjLvlorGrandTotalValues.put(CommonRtns.itoa(aiTotalLevel), lobjColTotals);

  return aobjLvlorGrandTotalValues;
  }

  

/**
 * String form of the accumulator: each detail value is appended to the text already held for its
 * column, so "1" then "2" gives "12", not 3. A null detail value appends the text "null".
 */
protected Hashtable mfobjAccumateTotals_Excel(		int aiTotalLevel,
                                      Hashtable aobjDetTotals,
                                      Hashtable aobjLvlorGrandTotalValues)
  {

  Hashtable	lobjColTotals = null;
  String		lsColNum = null;
  String		lobjTotal = null;
  String		ldblTotal = "";

 if (aiTotalLevel == 0)
      lobjColTotals = aobjLvlorGrandTotalValues;
   else
   if (aobjLvlorGrandTotalValues.containsKey(CommonRtns.itoa(aiTotalLevel)))
      lobjColTotals = (Hashtable)aobjLvlorGrandTotalValues.get(CommonRtns.itoa(aiTotalLevel));
   
      else
   	 lobjColTotals = new Hashtable();

   Enumeration	lobjDetTotalsEnum = aobjDetTotals.keys();

      while(lobjDetTotalsEnum.hasMoreElements())
      	{
      	lsColNum = (String)lobjDetTotalsEnum.nextElement();

      		// A column not yet seen starts from an empty string, so its first value is stored
      		// unchanged.
      		if (lobjColTotals.containsKey(lsColNum))
            		lobjTotal = (String)lobjColTotals.get(lsColNum);
      		else
            		lobjTotal = "";

	// The cast requires every value in aobjDetTotals to be a String; any other type throws
	// ClassCastException.
	lobjTotal =  lobjTotal+(String)aobjDetTotals.get(lsColNum);
      	lobjColTotals.put(lsColNum,lobjTotal);
      }

   if (aiTotalLevel == 0)
      aobjLvlorGrandTotalValues = lobjColTotals;
   else
      aobjLvlorGrandTotalValues.put(CommonRtns.itoa(aiTotalLevel), lobjColTotals);

  return aobjLvlorGrandTotalValues;
  }

    
    
    /*
	 * Does nothing for Excel output
	 * 
	 * @param asTemplate	- base name of the template part
	 * @throws 				- nothing
	 */
	protected void displayTotals(String asTemplate)throws Exception{ }
	
		/**
	* Get the template to use
	* @return lsTemplate the template to use
	**/
	
	protected String getTemplate(String asFileExtension)throws Exception
	{
		String lsTemplate=null;
		
		try{
			//Process xml DEFINITION for job execution
			lsTemplate = super.getReportTemplates(mobjXMLElement.getElementTemplate(), "xml");
			// The style section must be loaded here, before any cell is styled. setExcelStyle
			// checks every style ID against it, and while it stays empty every check fails.
			setExcelTemplateStyleSection(mobjHTMLTemplate.getHTMLSection(lsTemplate + ".init"));
			
			return lsTemplate;
			}
			catch (Exception lobjException)
				{
				throw new Exception("Unable to get or process report template. Error: " + lobjException.getMessage());
				}
	
	}
	
		/*
	* Sets Excel Style for a line: type and style = Default 
	* @param thisLine the current line
	* @return thisLine the updated string
	**/

 protected String setExcelStyleAll(String thisLine) throws Exception
    {
    	thisLine = CommonRtns.replaceAll(thisLine, "[EXCEL:SS:TYPE]","String");
    	thisLine = CommonRtns.replaceAll(thisLine, "[EXCEL:SS:STYLE]","Default");
    	return thisLine;
    }

 	/*
	* Sets Excel Style for a cell: type from the column type and style from the column format pattern
	* @param col the column being processed
	* @param columnType the report column being written
	* @param thisLine the current line
	* @return thisLine the updated string
	**/
	
  protected String setExcelStyle(int col, String columnType, String thisLine) throws Exception
  {
  // The type is only filled when the placeholder is present. Both numeric and integer column types
  // map to the Excel type Number.
  if (thisLine.indexOf("[EXCEL:SS:TYPE]")> -1)
  	{
	if ((mobjAppGlobal.MS_DECIMAL_TYPES.indexOf(columnType)> -1) )
			thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]","Number");
	else if ((mobjAppGlobal.MS_INTEGER_TYPES.indexOf(columnType)> -1) )
		thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]","Number");
	else if ((mobjAppGlobal.MS_DATE_TYPES.indexOf(columnType)> -1))
		thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]","DateTime");
	else
			thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:TYPE]","String");
  	}
  
  // With no matching format object the style stays "Default". That name must still appear, quoted,
  // in the template's style section, or the check below throws.
  String lsExcelStyleID="Default";
 
  // The instanceof chain picks the pattern text of the column's format object. That pattern is
  // used as the Excel style ID, so the template needs a style with exactly that ID.
  if (mmFormatObjects[col] instanceof ElementFormat.CompoundBooleanFormat)
        {
        try
            {
            lsExcelStyleID = ((ElementFormat.CompoundBooleanFormat)mmFormatObjects[col]).toPattern();
            }
        catch (Exception lobjException)
            {
            throw new Exception("Unable to set boolean format in Excel for column number "+col+".");
            }
        }
  else if (mmFormatObjects[col] instanceof String)
        {
        try
            {
            lsExcelStyleID = mmFormatObjects[col].toString();
            }
        catch (Exception lobjException)
            {
            throw new Exception("Unable to set custom format defined in "+mmFormatObjects[col].toString()+" in Excel for column number "+col+".");
            }
        }
  else if (mmFormatObjects[col] instanceof DecimalFormat)
        {
        try
            {
            lsExcelStyleID =((DecimalFormat)mmFormatObjects[col]).toPattern();
            }
        catch (Exception lobjException)
            {
            throw new Exception("Unable to set numeric format in Excel for column number "+col+".");
            }
        }
  else if (mmFormatObjects[col] instanceof ElementFormat.CompoundDecimalFormat)
        {
        try
            {
            lsExcelStyleID = ((ElementFormat.CompoundDecimalFormat)mmFormatObjects[col]).toPattern();
            }
        catch (Exception lobjException)
            {
            throw new Exception("Unable to set decimal format in Excel for column number "+col+".");
            }
        }
 
  else if (mmFormatObjects[col] instanceof ElementFormat.CompoundDateFormat)
         {
         try
             {
             lsExcelStyleID = ((ElementFormat.CompoundDateFormat)mmFormatObjects[col]).toPattern();
             }
         catch (Exception lobjException)
             {
             throw new Exception("Unable to set date format in Excel for column number "+col+".");
             }
         }
  
  // A quoted-substring search of the .init section stands in for style lookup. The first missing
  // style sets isError and stops the report, rather than letting Excel read an undefined style.
  if (lsExcelStyleID != null)
    {
    if (msExcelTemplateStyleSection.indexOf("\""+lsExcelStyleID+"\"")<= -1)
    	{
    	isError = true;
    	throw new Exception("The excel template is missing the style code for the format "+lsExcelStyleID);
        }
    else
    	{
	thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:STYLE]",lsExcelStyleID);
	}
    }
   else 
   	thisLine = replaceHTMLParm(thisLine, "[EXCEL:SS:STYLE]","Default");
   
   return thisLine;
  }
  
  
  	/**
  	 * Holds the raw text of the template's ".init" section. It starts out empty until getTemplate
  	 * fills it.
  	 */
  	private String msExcelTemplateStyleSection = "";
   	protected void setExcelTemplateStyleSection(String asExcelTemplateStyleSection)
   	{
   	msExcelTemplateStyleSection = asExcelTemplateStyleSection;
	}


  
  protected void createReportHeader(String asTemplate)
      throws Exception
      {
      try
          {
          String sHTMLText = null;
          String lsTitle = getReportTitle();
 
          //Generate the header portion
          sHTMLText = mobjHTMLTemplate.getHTMLSection(asTemplate+".report header");
          
          //Replace Report Title
          if (lsTitle.length() > 30)
            	sHTMLText = replaceHTMLParm (sHTMLText, "[REPORT_TITLE]", lsTitle.substring(0,29));
          else
          	sHTMLText = replaceHTMLParm (sHTMLText, "[REPORT_TITLE]", lsTitle );
          
          //Replace another Report Title
          sHTMLText = replaceHTMLParm (sHTMLText, "[REPORT_TITLE]", lsTitle);
 
          //replace subtitle with formated subtitles....used by group reports
        	sHTMLText = replaceHTMLParm(sHTMLText, "[SUB-TITLE]", sSubTitle);
 
          //Write header to be written;
          super.writeResponse(sHTMLText);
          }
      catch (Exception lobjException)
          {
          // Section REPORT HEADER may not be defined in the template
          throw new Exception ("Unable to create header section of report (title and subtitle)");
          }
      }
 	
  
  
   /*
    	Escapes ampersands for the Excel XML output
    */
   protected String formatCell(String thisItem, int col, boolean isNull, SQLRecord aobjReportLine ) throws Exception
    	{
    
    	
	 // Escapes ampersands first, then angle brackets. replaceAll treats these as regexes, which is
	 // harmless because they have no special meaning there.
	 thisItem=thisItem.replaceAll("&", "&amp;");
	 thisItem=thisItem.replaceAll("<", "&lt;");
	 thisItem=thisItem.replaceAll(">", "&gt;");
  	return thisItem;
    	}
	

  /*
     * 	Inactive for Excel 
     */
  protected String msInsertLinks(String[] laReportValueDetails,
				  	 int 		aiCol,
			 	  	 String[]		laColumnNames,
			 	  	 int				aiColumnCount,
                                        SQLParm 		aobjSQLParm,
                                        SQLRecord		aobjReportLine,	
                                        String 		asItem)
	    throws Exception
  {
  return asItem;
}

  /*
	 * 	Inactive for Excel, returns the report text string unchanged
	 * 
	 * @param laReportValueDetails	Data used to populate the report (not filtered with report formats)
	 * @parm  aiCol		column number
	 * @param asItem				Report text string
	 * @throws 						Nothing
    */
  protected String msInsertLinksOldStyle(String[] laReportValueDetails,
				  	 int 		aiCol,
			 	  	 String[]		laColumnNames,
			 	  	 int				aiColumnCount,
			 	  	 SQLParm		aobjSQLParm,
                                         SQLRecord		aobjReportLine,	
                                         String 		asItem)
    throws Exception
	{

		return asItem;
		
}
  
}
