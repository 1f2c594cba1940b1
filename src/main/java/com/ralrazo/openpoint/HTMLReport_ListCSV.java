package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;

/**
* Writes datastream as a comma de-limited file
*/

public class HTMLReport_ListCSV extends HTMLReport_List
{
  private static final String MS_CLASSNAME = "HTMLReport_ListCSV";
  private AppReqBlock  mobjAppReqBlock;

  /**	
     *	@param	aobjAppReqBlock	basis for the report
  */
  public HTMLReport_ListCSV(AppReqBlock aobjAppReqBlock) throws Exception
    {
    super(aobjAppReqBlock);

    mobjAppReqBlock = aobjAppReqBlock;

    // Process input and set variables needed to run query
    super.msInitializeCSV();
    }

  /**
     *	Overloaded function to support compound reports
     *	@param	aobjAppReqBlock	basis for the report
     *	@param	aobjXMLElement	element in package being processed
     *	@param	abIsPrimaryReport	true if this is the primary report in a set
      */
  public HTMLReport_ListCSV(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport)
    throws Exception
    {
    super(aobjAppReqBlock);

    mobjAppReqBlock = aobjAppReqBlock;
    mobjXMLElement = aobjXMLElement;
    isPrimaryReport = abIsPrimaryReport;
    // This marks the report as part of a package, so writeOutput leaves writing to the package.
    isPackageReport = true;
    // Process input and set variables needed to run query
    super.msInitializeCSV();

  }

  /*
  *	Override writeOutput() to write to CSV Stream
  */
  protected void writeOutput()
    throws Exception
    {
    //If the process was identified as an error during processing or test, write it in html so that error message is displayed
	
    if (!isPackageReport)
        {
        // Error and debug runs fall back to HTML output so the message stays readable. Otherwise
        // the raw CSV stream is written. Package reports write nothing here.
        if ( super.isError() || mbDebug)
            super.writeToPrintWriter();
        else
        	super.writeCSV();
          }

    }

/**
     * 	Wraps the field in quotes and appends a comma unless it is the last column
     * @param	asItem the field text
     * @param	thisCol postion of field within the row
     * @param	aiColumnCount number of columns in the row
     * @return String with the appropriate per field formating applied
     */

  protected String appendToCell(String asItem, int thisCol, int aiColumnCount )
  {
  // Columns are numbered from 1, so the column with thisCol equal to aiColumnCount gets no
  // trailing comma. Embedded double quotes in asItem are doubled so the CSV quoting holds.
  if (asItem != null)
    asItem = asItem.replace("\"", "\"\"");
  if (thisCol < aiColumnCount)
    asItem = "\""+asItem +
    "\"," ;
  else
    asItem = "\""+asItem +
    "\"";
  
          
          
           return asItem;
   }

  
  

  /*
	 * Inactive for CSV output, returns the cell text unchanged
	 * 
	 * @param laReportValueDetails	Formating information used in XSL-FO formated reports
	 * @param aiCol					Column number
	 * @param laColumnNames			Column name literal
	 * @param aiColumnCount			Total number of columns in dataset 
	 * @param aobjSQLParm			SQL Parm object for database connectivity
	 * @param aobjReportLine		Recordset for a single line of text from the active recordset
	 * @param asItem				The cell text string to be written
	 * @throws 						Nothing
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
		// Returning the text unchanged keeps links out of the CSV cells.
		return asItem;
		
}
  
  
  
  
  /*
     * 	Inactive for CSV in webserver mode 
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
