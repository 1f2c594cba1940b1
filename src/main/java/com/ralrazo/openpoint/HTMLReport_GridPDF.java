package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;

public class HTMLReport_GridPDF extends HTMLReport_Grid
{
  private static final String MS_CLASSNAME = "HTMLReport_GridPDF";
  private AppReqBlock  mobjAppReqBlock;
  
  	/**	
     *	@param	aobjAppReqBlock	basis for the report
  	*/
  
  public HTMLReport_GridPDF(AppReqBlock aobjAppReqBlock) throws Exception
  {
    super(aobjAppReqBlock);
    

    mobjAppReqBlock = aobjAppReqBlock;

    super.msInitializePDF();
  }
  
  	/**
     *	Overloaded function to support compound reports
     *	@param	aobjAppReqBlock	basis for the report
     *	@param	aobjXMLElement	element in package being processed
     *	@param	abIsPrimaryReport	true if this is the primary report in a set
      */
  public HTMLReport_GridPDF(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport)
      throws Exception
      {
      super(aobjAppReqBlock);
 
      mobjAppReqBlock = aobjAppReqBlock;
      mobjXMLElement = aobjXMLElement;
      isPrimaryReport = abIsPrimaryReport;
      // Setting this keeps writeOutput from writing; the package writes the combined output.
      isPackageReport = true;
      // Package PDF reports clear sSpacing before initialization, presumably so parts placed
      // together add no extra spacing.
      sSpacing="";
 
      super.msInitializePDF();
      }

 /*
    *	Override writeOutput() to write PDF, or to the print writer in debug mode
    */
  protected void writeOutput()
      throws Exception
      {
      if (!isPackageReport)
          {
          // Debug mode sends the raw generated markup to the print writer instead of rendering a
          // PDF. Package reports write nothing here.
          if (mbDebug)
      				super.writeToPrintWriter();
          else
          	super.writePDF("");
          }
      }
  
  
  /*
   *	Escapes the formatted cell for the XSL-FO text
   */
  protected String formatCell(String thisItem, int col, boolean isNull, SQLRecord aobjReportLine) throws Exception
      {
      thisItem = super.formatCell(thisItem, col, isNull, aobjReportLine);
      thisItem = CommonRtns.replaceAll(thisItem, "&", "&amp;");
      return CommonRtns.replaceAll(thisItem, "<", "&#x3C;");
      }
  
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
	 * Does nothing in pdf mode.
	 * 
	 * @param laReportValueDetails	Data used to populate the report (not filtered with report formats)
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
