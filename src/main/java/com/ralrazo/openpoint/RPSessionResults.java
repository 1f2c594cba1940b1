package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.db.SQLSortColumn;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds one query's results split into numbered pages, plus a read cursor (page and line) used by
 * gobjGetNextLine and the search and reset methods.
 */
public class RPSessionResults implements Serializable 
{

    //-- Class Constants
    private static final String MS_CLASSNAME = "RPSessionResults";
    
    //----- Indicate that the object is running
    public static final int GI_ACTIVE = 1;

    //----- Indicate that the object is shutting down or shutdown
    public static final int GI_INACTIVE = 2;
    
    //-- Application globals: Object (Logging)
    private AppGlobal mobjAppGlobal = null;  
  
    //--- Date of RP Results Object creation
    private Date mobjResultsDate = null;

    //--- Date last used.
    private Date mobjLastUsedDate = null;
        
    //--- Data Pool Object Key
    private SessionResultsKey mobjSessionResultsKey = null;
    
    //--- RPResults Status
    private int miStatus = -1;
        
    //-- SQL Results and Column Information.
    private Hashtable mobjResults	= null;

    //-- Server-side Sorting
    private List mlResultsetSortKeys = null;
  
    //-- Keyed Results MetaData
    private SessionResultsMetaData mobjSessionResultsMetaData = null;
    
    //-- Current Page Number
    private int miPageNum 	    = 0;

    //-- Processing Page Number
    private int miProcPageNum 	= 0;

    //-- Next Line Number
    private int miLineNum    	= 0;      

    //-- Server-side Sorting: Row Number (Keeping Track of list for PRIME SORT)
    private int miRowNum    	= 0;      
    
    //-- Number of Records (Lines)
    private int miRecordCount 	= 0;
    
    //-- Processing Page of Results
    private Vector mobjResultPage = null;
    
    //-- Server-side Sorting: Is Columns Sorting?
    private boolean mbSortable = false;
        
    //--------------------------------------------------------------------------
    //  Description: Intialize the RPSessionResults Object.
    //--------------------------------------------------------------------------
    public RPSessionResults(AppGlobal aobjAppGlobal, SessionResultsKey aobjSessionResultsKey, 
                            DBObject aobjDBObject, SQLResultSet aobjSQLResults, int aiNumberLinesPerPage) 
                            throws Exception
    {
        try {
            //-- Intialize
            mobjAppGlobal         = aobjAppGlobal;
            mobjResultsDate       = new Date();
            mobjLastUsedDate      = new Date();
            mobjSessionResultsKey = aobjSessionResultsKey;
            miStatus              = GI_ACTIVE;

            //-- Execute the Query
            mobjResults           = aobjSQLResults.getResults(aiNumberLinesPerPage, aobjSessionResultsKey);
            
            //-- Server-side Column Sorting.
            mbSortable = aobjSQLResults.isSortable();
            // Sort keys are loaded only when the result set reports itself sortable;
            // gobjGetNextLine reads mlResultsetSortKeys only under the same flag, so the list may
            // stay null otherwise.
            if (mbSortable)
            {
                mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "**- INIT -**", 0L, 0,
                                               "Getting sort keys", null, null);  
                mlResultsetSortKeys = aobjSQLResults.getResultsetSortKeys();
                mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "**- INIT -**", 0L, 0,
                        						 "Sorting result set", null, null);  
                 // The keys are sorted in place by their natural ordering; gobjGetNextLine then
                 // reads them in sequence through miRowNum to pick which record comes out next.
                 Collections.sort(mlResultsetSortKeys); 
                 mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "**- INIT -**", 0L, 0,
	        						 "Sort Complete", null, null);  
            }

            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "**- INIT -**", 0L, 0,
                                           "Number of pages: "  + mobjResults.size(), null, null);  

            //-- Get Keyed Hash Results Meta Data
            mobjSessionResultsMetaData = aobjSQLResults.getSessionResultsMetaData();                   
            // Meta values are read against the same key that was used to page the results, so both
            // describe one query.
            mobjSessionResultsMetaData.getXMLMetaValues(aobjSessionResultsKey);
            mobjSessionResultsMetaData.setColumnDisplaySizes(aobjSQLResults.getColumnDisplaySizes());
            miPageNum 		    = 0;
            miLineNum           = 0; 
            miRecordCount 	    = aobjSQLResults.getRecordCount();            
        } catch (Exception lobjException) {
            // Any failure in the steps above, such as a null result table or meta data object,
            // comes here; the caller receives a new Exception with HTML bold text and the original
            // message, not the original exception.
            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "** init **", 0L, 
                                           3, "Unable to initialize RPSessionResults.",  lobjException, null);
            System.out.println("Error: RPSessionResults: " + lobjException.toString()); 
            throw(new Exception("<b>Unable to execute query.</b> "  + lobjException.getMessage()));
        }        
    } //-- End Intialization of RPSessionResults Object
    
    //--------------------------------------------------------------------------
    //  Description: Reset seek page and line location.
    //--------------------------------------------------------------------------
    public void gsResetOnRetrieve(int aiPageNum) {
        //-- Set Last Used Date to now.
        mobjLastUsedDate    = new Date();
        // Page -1 means "restart from the beginning": gobjGetNextLine treats miProcPageNum == -1
        // as permission to move on to the next page once the current one is used up.
        miProcPageNum       = aiPageNum;
        
        if (aiPageNum == -1) {
            //-- Reset Page and Line Number
            miPageNum 		    = 0;
            // With no current page, the next gobjGetNextLine call first increments miPageNum from
            // 0, so reading starts at page "1".
            mobjResultPage		= null;
        } else {
            miPageNum           = aiPageNum;
            // May be null if the page key is absent; the cursor still points at aiPageNum, and
            // gobjGetNextLine will then load page aiPageNum + 1.
            mobjResultPage		= gobjGetPage(aiPageNum);
            
            if (mobjResultPage==null) {
                mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsResetOnRetrieve", 
                        0L, 1, 
                        "gsResetOnRetrieve Called with Page Number: " +  aiPageNum + " and PAGE NUMBER NOT FOUND!", null, null);                
            }
            else
                mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsResetOnRetrieve", 
                        0L, 1, 
                        "gsResetOnRetrieve Called with Page Number: " +  aiPageNum + " Page Retrieved.", null, null);
        }

        // Both branches restart at the first line of the chosen page; sorted reading starts after
        // the rows of the pages before it.
        miLineNum           = 0;
        miRowNum            = 0;
        for (int liPage = 1; mobjResultPage != null && liPage < aiPageNum; liPage++)
            miRowNum += ((Vector)mobjResults.get(CommonRtns.itoa(liPage))).size();
    } //-- End gsResetOnRetrieve
               
    //----------------------------------------------------------------
    //  Description:    Get number of pages.
    //----------------------------------------------------------------
    public int getNumPages() 
    {
        if (mobjResults != null) {
            return(mobjResults.size());
        } else {
            return(0);
        }
    } //-- End getNumPages

    //----------------------------------------------------------------
    //  Description: Get Current Page Number of Results.
    //---------------------------------------------------------------- 
    public int getCurrPageNumber() 
    {
        return(miPageNum);
    } //-- End getCurrPageNumber
            
    //----------------------------------------------------------------
    //  Description:    Get Session Results Key.
    //---------------------------------------------------------------- 
    public SessionResultsKey getSessionResultsKey() 
    {
        return(mobjSessionResultsKey);
    } //-- End getSessionResultsKey
    
    //----------------------------------------------------------------
    //  Description:    Get Record Count (Lines).
    //---------------------------------------------------------------- 
    public int getRecordCount() 
    {
        return(miRecordCount);
    } //-- End getRecordCount

    //----------------------------------------------------------------
    //  Description:    Get Result Pool Results.
    //---------------------------------------------------------------- 
    public Hashtable getSessionResults() 
    {
        //-- Set Last Used Date to now.
        mobjLastUsedDate = new Date();
        return(mobjResults);
    } //-- End getSessionResults
    
    //----------------------------------------------------------------
    //  Description:    Get Last Used Date.
    //---------------------------------------------------------------- 
    public Date getLastUsedDate() 
    {
        return(mobjLastUsedDate);
    } //-- End getLastUsedDate

    //--------------------------------------------------------------------------
    //  Description: Get Keyed Hash Results Meta Data.
    //--------------------------------------------------------------------------
    public SessionResultsMetaData getResultMetaData() {
        return(mobjSessionResultsMetaData);
    } //-- End getResultMetaData
        
    //--------------------------------------------------------------------------
    /**
     * <div>gfiSearchForPage looks for searchstring in the cached result pages
     * following the start page. If not found, -1 is returned.</div>.
     * @param aiStartPageNum the Page Number after which the search starts.
     * @param asSearchString the string to search the cached results for. 
     *        Comparisons are case insensitive.
     * @return the line number of the match on the found page, or -1.
     */
     public int gfiSearchForPage(int aiStartPageNum, String asSearchString) 
     {
        // The search text is trimmed and lower-cased once here; string cells get the same
        // treatment below, so matching ignores case and surrounding spaces. A null search string
        // throws here.
        String          lsSearchString        = asSearchString.trim().toLowerCase();                  
        String          lsResultData          = null;    
        int             liLineSub             = -1;
        int             liSearchResultPageNum = -1;
        int             liSearchResultLineNum = -1;
        Vector          lobjResultPage     = null;
        boolean         lbNumSearch         = false;

        // Numeric search strings also match Double and Integer cells through their toString form,
        // e.g. "12" matches 3.12 and 120.
        if (CommonRtns.gfbIsNumeric(lsSearchString)) {
            lbNumSearch = true;
       } 
        
       mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage", 
                0L, 2, 
                "gfiSearchForPage Called. Search String: " +  asSearchString + "; Start Page Number: " + aiStartPageNum + "; Number of Pages: " + getNumPages(), null, null);
       
        //-- Set Last Used Date to now
        mobjLastUsedDate    = new Date();
               
        //-- If Page Num invalid return -1.
        if (aiStartPageNum+1 > (int)getNumPages()) {
            // The search begins after aiStartPageNum, so when aiStartPageNum is the last page or
            // beyond, nothing is left to scan.
            return(-1);
        }

        //-- If hash is null return -1.
        if (mobjResults == null) {
            return(-1);
        }

        try {
            //-- Search each page and line.
            for (int liPageSub = aiStartPageNum+1; liPageSub <= (int)getNumPages() && liSearchResultPageNum == -1; liPageSub++) {
                       mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                               0L, 2, 
                               "Getting Page Number: " +  liPageSub, null, null);
               
                //-- Get next result page.
                lobjResultPage = (Vector)mobjResults.get(CommonRtns.itoa(liPageSub));
                
                if (lobjResultPage != null) {
            
                    mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                   0L, 2, 
                                   "Checking Page Number: " +  liPageSub, null, null);
            
                    // Line numbers are 1-based: the counter is incremented before each line is
                    // examined.
                    liLineSub = 0;
                    Enumeration lobjResultLinesEnum = lobjResultPage.elements();
                    
                    //-- Enumerate the data page.
                    while (lobjResultLinesEnum.hasMoreElements() && liSearchResultPageNum == -1) {
                        //-- Next data line.
                        liLineSub++;
                               mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                       0L, 2, 
                               "Searching data Line Num: " +  liLineSub, null, null);
                                
                        // Lines are read as Hashtables here, while gobjGetNextLine casts the same
                        // page elements to SQLRecord; both casts have to hold for the stored type.
                        Hashtable lobjResultLine = (Hashtable)lobjResultLinesEnum.nextElement();
                
                        if (lobjResultLine != null) {
                                   mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                           0L, 2, 
                                    "Walking Data Line", null, null); 
                            
                            Enumeration lobjLineDataElesEnum = lobjResultLine.elements();
                    
                            //-- Enumerate the data elements.
                            while (lobjLineDataElesEnum.hasMoreElements()) {
                                //-- Next data element.
                                      Object lobjResultData = lobjLineDataElesEnum.nextElement();
                                mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                        0L, 2, 
                                              "Got Data Element. Checking Type. " + lobjResultData.getClass().getName(), null, null); 
                                            
                                //-- Check for string data.
                                if (lobjResultData.getClass().isInstance(new String())) {                            
                                     lsResultData = ((String)lobjResultData).trim().toLowerCase();                                    
                                          mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                                  0L, 2, 
                                                     "Checking String Data: " +  lsResultData + ";vs; Search Data: " + lsSearchString, null, null); 
                                        
                                    if (lsResultData.indexOf(lsSearchString) != -1) {
                                        liSearchResultPageNum = liPageSub;
                                        liSearchResultLineNum = liLineSub;
                                        // This break leaves only the cell loop; the enclosing
                                        // loops stop because liSearchResultPageNum is no longer
                                        // -1.
                                        break;
                                    }
                                }
        
                                //-- Check for numeric search and numeric data.
                                if (lbNumSearch) {
                                    //-- Double
                                    if (lobjResultData.getClass().isInstance(new Double(0))) {
                                           lsResultData = ((Double)lobjResultData).toString();
                                            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                                  0L, 2, 
                                                     "Checking String Data: " +  lsResultData + ";vs; Search Data: " + lsSearchString, null, null); 
                                        
                                        if (lsResultData.indexOf(lsSearchString) != -1) {
                                            liSearchResultPageNum = liPageSub;
                                            liSearchResultLineNum = liLineSub;
                                            break;
                                        }
                                    }
                    
                                    //-- Integer or Long
                                    if (lobjResultData instanceof Integer || lobjResultData instanceof Long) {
                                           lsResultData = lobjResultData.toString();
                                            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                                                  0L, 2, 
                                                     "Checking String Data: " +  lsResultData + ";vs; Search Data: " + lsSearchString, null, null); 
                                            
                                        if (lsResultData.indexOf(lsSearchString) != -1) {
                                            liSearchResultPageNum = liPageSub;
                                            liSearchResultLineNum = liLineSub;
                                            break;
                                        }
                                    }
                                }
                            }   // End of enumerating the data elements.                    
                        }
                    }   // End of enumerating the data page.
                }
            } //-- End searching the result pageset.
          
                      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage",
                              0L, 2, 
                             "Search Complete: Search Result Page Num: " +  liSearchResultPageNum + "; Search Result Line Num: " + liSearchResultLineNum, null, null); 
                    
        } catch (Exception lobjException) {
            // A failure mid-search is logged and swallowed; any match already recorded is still
            // used below.
            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfiSearchForPage", 
                                           1L,
                                           3, 
                                           "Unable to search results.",  lobjException, null);          
        }
        
        // The cursor moves to the page where a match was found, or back to the start page when
        // there is none; either way the line counter restarts at 0.
        if (liSearchResultPageNum > -1) 
        {
            gsResetOnRetrieve(liSearchResultPageNum);
        }
        else
            gsResetOnRetrieve(aiStartPageNum);
        // Returns the 1-based line on the found page, or -1 when nothing matched or an exception
        // came before a match.
        return(liSearchResultLineNum);
    } //-- End gfiSearchForPage

    //----------------------------------------------------------------
    //  Description:    Get a Page of Data.
    //----------------------------------------------------------------   
    public Vector gobjGetPage(int aiPageNum) 
    {
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gobjGetPage",
                     0L, 0, 
                    "gobjGetPage Called. Page Number: " +  aiPageNum, null, null);                         
             
        //-- Set Last Used Date to now.
        mobjLastUsedDate    = new Date();

        if (mobjResults != null) {
            // Keys are string page numbers, so an int argument goes through CommonRtns.itoa before
            // lookup.
            if (mobjResults.containsKey(CommonRtns.itoa(aiPageNum))) {
                return((Vector)mobjResults.get(CommonRtns.itoa(aiPageNum)));
            } else {
                return(null);
            }
    } else {
            return(null);
        }
    } //-- End gobjGetPage

    //----------------------------------------------------------------
    //  Description:    Debug Routine.
    //----------------------------------------------------------------
    private void msDumpData() 
    {
             // Both log calls dereference mobjResults before the null check below, so this method
             // throws if the results have already been released.
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData",
                     0L, 0, 
                    "Number of Pages: " +  mobjResults.size(), null, null);                         

                   mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData",
                           0L, 0, 
                          "Hashtable: " +  mobjResults.toString(), null, null);                         
        
            if (mobjResults == null) {
                       mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,  "msDumpData",
                               0L, 0, 
                               "NO DATA FOUND - RESULTS=NULL.", null, null);                         
                return;
            }

            Enumeration lobjResults = mobjResults.keys();
            while (lobjResults.hasMoreElements()) {
                   mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData",
                           0L, 0, 
                          "KEYS: " +  lobjResults.nextElement(), null, null);                                   
             }
    } //-- End msDumpData

    //----------------------------------------------------------------
    //  Description:    Invalidate the Result Pool Results.
    //----------------------------------------------------------------
    public void gsInvalidate() 
    {
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidate",
                0L, 0, 
                "gsInvalidate Called. " + "Result Pool Results for Key: " + mobjSessionResultsKey.getKey()  + " to be Released." , null, null);                

        // Invalidation is simply a logged close; after this, getNumPages returns 0 and
        // gobjGetNextLine returns null.
        gsClose();
    } //-- End gsInvalidate

    //----------------------------------------------------------------
    //   Description:  Releases the result pages.
    //----------------------------------------------------------------
    public void gsClose() 
    {
        try {
            //-- Clean up the object
            if (mobjResults != null) {
                // Every line table and page vector is emptied before the page table is dropped, so
                // anyone still holding a page or line reference sees it empty.
                Enumeration lobjResultPagesEnum = mobjResults.elements();
                while (lobjResultPagesEnum.hasMoreElements())   {
                    Vector lobjResultPage = (Vector)lobjResultPagesEnum.nextElement();
                    Enumeration lobjResultLinesEnum = lobjResultPage.elements();
                    
                    while (lobjResultLinesEnum.hasMoreElements())   {
                        Hashtable lobjResultLine = (Hashtable)lobjResultLinesEnum.nextElement();
                        if (lobjResultPage != null) {
                            lobjResultLine.clear();    
            }
                        lobjResultLine = null;
        }
                    
                    if (lobjResultPage != null) {
                        lobjResultPage.removeAllElements();
                    }
                    lobjResultPage = null;
    }
                
                if (mobjResults != null) {
                    mobjResults.clear();
                }
                // Close is idempotent: with mobjResults already null, the whole block is skipped,
                // including the release log entry.
                mobjResults = null;      
                mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsClose",
                        0L, 0, 
                        "Close Called. " + "Result Pool Results for Key: " + mobjSessionResultsKey.getKey()  + " Released." , null, null);                
                
            }
        } catch (Exception lobjException) {
            // Close failures are logged only at warn level and never reach the caller.
            AppLogger.logger.warn("Unable to close Result Pool results.");
        }
    } //-- End gsClose

    //----------------------------------------------------------------
    //   Description:  Get the next result line.
    //----------------------------------------------------------------
    public SQLRecord gobjGetNextLine() 
    {
        if (mobjResults == null) {
            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gobjGetNextLine", 
                                           0L, 3, 
                                           "No Results Pages to Process!",  null, null);   
            return(null);
        }

        //-- Set last accessed date
        mobjLastUsedDate    = new Date();       
        
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gobjGetNextLine", 
                                       0L,
                                       0,
                                       "miPageNum: " + miPageNum, null, null);
                
        // ------------------------------------------------
        // If this is the first pass or current page is
        // exhausted, get the next data page. 
        // ------------------------------------------------
        if (mobjResultPage == null || (miProcPageNum==-1 && miLineNum >= mobjResultPage.size())) {

            //---- Get next page if current page number is less
            //     than or equal to last page. Otherwise, set 
            //     results to null.
            if (miPageNum <= mobjResults.size()) {
                miPageNum++;
            }
            
            if (mobjResults.containsKey(CommonRtns.itoa(miPageNum))) {
                mobjResultPage = (Vector)mobjResults.get(CommonRtns.itoa(miPageNum));
            } else {
                mobjResultPage = null;
    }

            //-- Reset Line Number
            miLineNum = 0;            
        }    
        
        if (mobjResultPage == null) 
        {
            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gobjGetNextLine", 
                    0L,
                    0,
                    "mobjResultPage = NULL!!!", null, null);
        }
        // ------------------------------------------------
        // Return the next line of the current page
        // ------------------------------------------------
        if (mobjResultPage != null && miLineNum < mobjResultPage.size()) {
            // Without sorting, lines come back in stored order; with sorting, miRowNum walks the
            // sorted keys across all pages, and each key names the page and the 1-based row on it
            // of its record.
            miLineNum++;
            if (!mbSortable)
            	return((SQLRecord)mobjResultPage.elementAt(miLineNum - 1));
            SQLSortColumn lobjSortKey = (SQLSortColumn)mlResultsetSortKeys.get(miRowNum++);
            return((SQLRecord)((Vector)mobjResults.get(CommonRtns.itoa(lobjSortKey.getPage()))).elementAt(lobjSortKey.getRow()-1));
        } else {
            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gobjGetNextLine", 
                                           0L,
                                           1,
                                           "NO DATA FOUND - RETURNING NULL.", null, null);
            // Null marks the end of data, a missing page, or released results.
            return(null);
        }
    } //-- End gobjGetNextLine

} //-- End RPSessionResults
