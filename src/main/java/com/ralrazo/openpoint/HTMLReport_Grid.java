package com.ralrazo.openpoint;

import com.ralrazo.db.SQLNull;
import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HTMLReport_Grid extends HTMLReportWithPaging implements IReport_Interface {
    
    private static final String MS_CLASSNAME = "HTMLReport_Grid";
    
    private Vector mobjTreeColumns = null;
    private int miNumLinesPerPage = -1;
    private boolean mbGrandTotalOnly = false;
    private int miCurrentStep = 0;
    private String msPrimaryTemplate = null;
    
    //package report section
    protected boolean isPrimaryReport = true;
    protected boolean isPackageReport = false;
    
    
    public HTMLReport_Grid(AppReqBlock aobjAppReqBlock)throws Exception{
        
        super(aobjAppReqBlock);
        aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
        // The step number comes from the "S" request parameter and selects which XML element this
        // report renders.
        miCurrentStep = CommonRtns.atoi((String)mobjHTTPParmset.getHTTPParameters().get("S"));
        mobjXMLElement = super.getXMLElement(miCurrentStep);
        // The publish setting is copied only when the step resolved to an element. A null element
        // is rejected later in gsCreateReport.
        if (mobjXMLElement != null) mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
        mobjTreeColumns = new Vector();
    }
    
    /**
     * The package-report constructor receives its element directly. It does not set the content
     * type or read the "S" step. It creates its own tree-column vector for "-TREE" columns.
     */
    public HTMLReport_Grid(AppReqBlock aobjAppReqBlock,XMLElement aobjXMLElement, boolean abIsPrimaryReport)throws Exception{
        
        super(aobjAppReqBlock);
        mobjXMLElement = aobjXMLElement; //set element for report
        isPrimaryReport = abIsPrimaryReport; //is primary report
        isPackageReport = true; //is package report
        mobjTreeColumns = new Vector();
    }
    
    /**
     * The grid heading frame is fixed text.
     */
    public String createHeadingFrame() throws Exception {       
        return "Heading";
    }
    
    public void gsCreateReport(int aiPageNum) throws Exception{
        DBObject lobjRptData = null;
        RPSessionResults lobjRPSessionResults = null;
        try{
        //Ensure that XMLElement exists or not
        if (mobjXMLElement == null) throw new Exception("This feature does not exist or access is denied.");
    
        // When the report is publishable the HTML is not rebuilt; only the output and publish
        // steps below run.
        if (super.isPublishable() == false){
            //get access to DB
            lobjRptData = mobjAppReqBlock.gobjGetDBObject();
            //retrieve report results - save time by getting first page only if there are retrieved data available
            if (mobjXMLElement.getIsPaging() & mobjAppReqBlock.getHTTPParameters().get("PG") == null){                    
                // there is a setting where you want paging and there is no prior data                    
                // (the HTML page shows its first page; Excel, SYLK and PDF take every row)
                if (mobjAppReqBlock.getOutputDestination() == AppGlobal.HTML) miLinesPerPage = MI_NUMLINESPERPAGE;
                lobjRPSessionResults = getReportData(lobjRptData,1);                    
            }else{
                // there is a setting either where you don't want paging or there is prior data
                if (aiPageNum == -1){
                    // the page does not matter, so get all the data at once
                    lobjRPSessionResults = getReportData(lobjRptData);                        
                }else{
                    // you need to get data for a specific page.
                    lobjRPSessionResults = getReportData(lobjRptData,aiPageNum);                
                }
            }        
            // Every retrieval path above can return null, and nothing after this point accepts a
            // null result, so the report stops here.
            if (lobjRPSessionResults == null) throw new Exception("gsCreateReport: Unable to retrieve report data. For more information, please see the application log.");
        
            mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsCreateReport",0,0,"Report Results Retrieved.",null,null);
            //loop through report results to create report.
            msCreateReport(lobjRPSessionResults,null,null,-1,msTemplateType);
        
            mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsCreateReport",0,0,"Finished Creating Report.",null,null);
        }
        
        mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsCreateReport",0,0,"Sending Report to User.",null,null);
        writeOutput();
        //publish report - does this for all reports (PDF, Excel, etc.)
        super.publish(!isPackageReport);
        mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsCreateReport",0,0,"Finished Sending Report to User.",null,null);
    
        }finally{
        if (lobjRptData != null) lobjRptData.close();        
        lobjRptData = null;    
        }
    }
    
    /**
     * Package reports do not write their own output; the enclosing package collects it instead.
     */
    protected void writeOutput() throws Exception{
        if (!isPackageReport) super.writeToPrintWriter();
    }
    
    protected void msCreateReport(RPSessionResults aobjRPSessionResults,String asSearchMessage,String asSearchString,int aiSearchLineNumber,String asFileExtension) throws Exception{
        
        String thisChildHGroup = null;
        boolean bHightlight = true;
        boolean bAtLeastOneRecord = false;        
        boolean bIsXML = false;        
        boolean lbEvenRow = true;
        String lsPriorColumnValue[];
        String lsColumnValueToLeft[];
        String lsColumnValueTest[];
        String lsPrintItem = null;
        int liTotalLevel = -1;
        String lsTotalLevelKeyID[];
        String lsPrntValue = null;
        String lsTemplate = null;
        Hashtable lobjStackedUpColumns;
        int liColumnCount;
        int liVisibleColumnCount;
        
        Hashtable lobjLvlTotalValues = new Hashtable();
        Hashtable lobjColTotals = null;
        Hashtable lobjGrandTotalValues = new Hashtable();
        Hashtable lobjDetTotals = null;
        int liSCCount; //stacked column count.
        int liGroupCount = 0;
        Double lobjTotal = null;
        double ldblTotal=0,ldblColVal=0;
        String lsColNum = null;
        String columnXMLTag[];
        String lsPreTrailSection = null;
        ElementFormat lobjElementFormat;
        String columnType[];
        String FOMetaData[];
        
        
        try{       //NAMES OF COLUMNS
                    
            liColumnCount = super.getColumnCount(aobjRPSessionResults.getResultMetaData()); //See getColumnCount method for explanation.
            liVisibleColumnCount = super.getVisibleColumnCount(aobjRPSessionResults.getResultMetaData());                    
            
            liSCCount = getLastStackCol(aobjRPSessionResults.getResultMetaData());
            int liMin[] = new int[liColumnCount];
            columnName = getColumnLabels(aobjRPSessionResults.getResultMetaData());
            liMin = super.getColumnDisplaySizes(columnName,aobjRPSessionResults.getResultMetaData());
            FOMetaData = getFOMetaData(aobjRPSessionResults.getResultMetaData());
            columnXMLTag = getColumnXMLTags(FOMetaData);        
            //COLUMN PRIOR LINE VALUES, used with -NOREPEAT
            lsPriorColumnValue = new String[liColumnCount + 1];
            //TOTAL VALUES
            lsColumnValueTest = new String[liColumnCount + 1];
            lsTotalLevelKeyID = new String[liColumnCount + 1];
            //empty line in between total lines
            lsColumnValueToLeft = new String[liColumnCount + 1];
            //array of column objects, used for styling
            mobjXMLElementColumn = new XMLElementColumn[liColumnCount +1]; 
            //initialize format objects.
            mmFormatObjects = new Object[liColumnCount + 1]; //for Java objects used to format data.
            
            boolean lbGroupFound = false;
            // Column arrays are 1-based, and every per-column array is sized liColumnCount + 1
            // with index 0 unused. Each column whose metadata contains "-GROUP" adds one total
            // level.
            for (int liGroupSub = 1;liGroupSub <= liColumnCount;liGroupSub++){                
                //If there is bo column group headers and there is a grand total - report will have a group count of 1
                if (FOMetaData[liGroupSub].indexOf("-GROUP") >= 0){
                    liGroupCount++;
                    lbGroupFound = true;
                }
            }
            // With at most one group column, any "-SUM" column turns on grand-total-only mode and
            // forces exactly one total level, so a grand total is still produced.
            if (liGroupCount <= 1){                
                for (int liGroupSub = 1;liGroupSub <= liColumnCount;liGroupSub++){
                    if (FOMetaData[liGroupSub].indexOf("-SUM") >= 0){
                        //grand total only
                        mbGrandTotalOnly = true;
                        liGroupCount = 1;
                        break;
                    }
                }
            }
            
            if (lbGroupFound && liColumnCount > 1){
                //group headers do not add an extra total level
            }
            
            // liSCCount is the last stacked column; 1 means no stacking.
            if (liSCCount == 1){
                //no stacked columns - the number of columns is the number of visible columns
                mobjHTMLTemplate.setAmountColumnCount(liVisibleColumnCount);
                mobjHTMLTemplate.setColumnCount(liVisibleColumnCount);
                mobjHTMLTemplate.setColumnDisplaySizes(liMin);
                liSCCount = 1;
            }else{
                //with stacked columns, the number columns, for reporting purposes, is number of members minus stacked columns
                mobjHTMLTemplate.setAmountColumnCount(liVisibleColumnCount - (liSCCount-1));
                mobjHTMLTemplate.setColumnCount(liVisibleColumnCount - (liSCCount-1));
                mobjHTMLTemplate.setColumnDisplaySizes(liMin);
            }
            mobjHTMLTemplate.setLastStackCol(liSCCount);
            
            //GET TEMPLATE FOR REPORT
            try{ 
                lsTemplate = getTemplate(asFileExtension);
                // The primary report keeps its template and template name. The setup, init and
                // standalone footer sections always come from the primary report, even when a
                // secondary template is active.
                if (isPrimaryReport) {
                    mobjPrimaryHTMLTemplate = mobjHTMLTemplate;
                    msPrimaryTemplate = lsTemplate;
                }
            }catch(Exception lobjException){
                throw new Exception("Unable to get or process report template. Error: "+lobjException.getMessage());
            }
            
            //GET COLUMN XML DEFINITIONS
            try{        
                super.getXMLElementColumns(columnName, liColumnCount);        
            } catch (Exception lobjException) {
                throw new Exception("Unable to get report column XML definitions");
            }
           
        //BASIC REPORT HTML SECTIONS
        try{
            super.setSpacer(lsTemplate);
        }catch(Exception lobjException){
            throw new Exception("Unable to get or spacer definition from template");
        }
        
            //xml
            sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".xml declaration");        
            // The declaration is written only when "xml version" appears after the first
            // character, as it does in "<?xml version". Finding it also switches on XML column
            // tagging for every row.
            if (sHTMLText.indexOf("xml version") > 0){
                super.writeResponse(sHTMLText);
                bIsXML = true;
            }
                 
            //basic report HTML sections (top of report)
            try{
                // Only the primary report writes the setup and init sections, so a package does
                // not repeat them once for each report.
                if (isPrimaryReport){
                    super.writeResponse(mobjPrimaryHTMLTemplate.getHTMLSection(msPrimaryTemplate + ".setup"));  //update for secondary headers        
                    super.writeResponse(mobjPrimaryHTMLTemplate.getHTMLSection(msPrimaryTemplate + ".init"));   //update for secondary headers
                }
            }catch(Exception lobjException){
                throw new Exception("Unable to create setup or init sections of report");
            }
            
            //REPORT HEADER
            createReportHeader(lsTemplate);
                
            if (mobjXMLElement == null) {
                this.mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsCreateReport",0,0,"THISELEMENT = NULL.",null,null);
            } else {
                this.mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsCreateReport",0,0,"THISELEMENT = " + mobjXMLElement.getStepExecute(),null,null);
            }
                
            columnType = super.setColumnCellStyle(aobjRPSessionResults.getResultMetaData());
            
            //COLUMN NAMES
            sHTMLText = super.createColumnHeaders(lsTemplate, aobjRPSessionResults.getResultMetaData(),"HTML");

            super.writeResponse(sHTMLText);

            //SET COLUMN COLORS
            super.setColumnColor(aobjRPSessionResults.getResultMetaData());       
            //STACKED COLUMNS
            lobjStackedUpColumns = new Hashtable();
            
            //REPORT LINE(S)
            SQLRecord lobjReportLine = null;

            boolean lbMoreData = true;
            boolean lbCol1Changed = false;
            int liPriorTotalLevel = -1;
            //CHANGE COLUMN FORMATS, CUSTOM TOTALS, ROW COLORING
            //Note: this is supported parallel to style sheets
            String lsExceptionColumnFormattingKeyID = null;
            // The format object is built from the element's format key type and field. Those
            // values also decide how lsTotalLevelKeyID is read at line 402.
            lobjElementFormat = mfobjGetElementFormat(mobjXMLElement.getFormatKeyType(),mobjXMLElement.getFormatKeyField(),aobjRPSessionResults.getResultMetaData());
            
            try { 
                this.setFormatObjects(columnName,columnType,liColumnCount,lobjElementFormat,mmFormatObjects);            
            }catch (Exception lobjException){
                throw new Exception("Unable to set element format object for report (element format processes numeric and date column formats). " + "Error: " + lobjException.getMessage());
            }
            
            try {
                
                while (lbMoreData){

                    try{
                        lobjReportLine = aobjRPSessionResults.gobjGetNextLine();  //Hashtable or new line to process
                    }catch (Exception lobjException){
                        //error when getting more report data
                        throw new Exception("Unable to get report line for report");
                    }
                    
                    if (lobjReportLine == null){
                        //at end of data
                        this.mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msCreateReport",0,0,"**--** msCreateReport end of data found.",null,null);
                        lbMoreData = false;
                        break;
                    }
                        
                    this.mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msCreateReport",0,0,"msCreateReport Retrieved Data Row - Processing.",null,null);
                    boolean isTotal = false;
                    liTotalLevel = -1;
                    int liSub = -1;
                    boolean lbBlankRow = false;
                    // The row parity flips before each line is processed, so the first data line
                    // is treated as odd. Total rows are never shaded as even.
                    lbEvenRow = !lbEvenRow;
                    String formattedDetail = null;
                    
                    //MANUAL TOTALS - level 1 is grand
                    try{
                        if (liGroupCount > 0){                        
                            //this is done for each reportline 

                            //Note: there is a total level when a key field changed value. For example, if value in column 1 changes, then this value/key gets totalled
                            //If there are multiple values, then the value with a highest number totals first.
                            //For example, column 2 changes, then 1, then 1, then no change, then 1, and then the record ends - it should look like
                            //column 2 totals
                            //column 1 totals
                            //column 1 totals
                            //grand total
                            //Note: the following detects when a total should occur
                            for (liSub=liGroupCount;liSub > 0;liSub--){
                                if (mfbCheckforTotal(liSub,liGroupCount,lobjReportLine,columnName,lsColumnValueTest)){                             
                                    liTotalLevel = liSub;                                       
                                    //total should occur at this point before this reportline is written.
                                    if (lobjDetTotals == null){                                        
                                        //groups only - these will be inserted later (*SEEALSO note below) so they are not won't change the prior groups.                                                    
                                        lobjColTotals = null;
                                        if (lobjLvlTotalValues.containsKey(CommonRtns.itoa(liTotalLevel))){
                                            lobjColTotals = (Hashtable)lobjLvlTotalValues.get(CommonRtns.itoa(liTotalLevel)); //Hashtable of column values (by column number)
                                        }
                                        if (lobjColTotals != null){
                                            //populate total level rows 
                                            msProduceManualTotal(lobjColTotals,lsTemplate,FOMetaData,columnType,lsColumnValueTest[liTotalLevel],liTotalLevel,liGroupCount,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,lsTotalLevelKeyID[liTotalLevel]);
                                            // Written level totals are cleared and removed, so the
                                            // next group at this level starts from zero.
                                            lobjColTotals.clear(); 
                                        }
                                        lobjColTotals = null; //no reason to keep the total level totals since the detail from this disappears at this point. (*SEEALSO note above)
                                        lobjLvlTotalValues.remove(CommonRtns.itoa(liTotalLevel));
                                    }else{
                                        
                                        ////Accumulates on total level selected, from totals already generated. 
                                        //Example, during processing, at the total for the most detailed field group (ex. Tree depth 3), at the L1 group level(Tree depth 1),
                                        //the group level L3 data and L2 group level data were re-summed. Now they are being summed from each L2 group level (L1, this reportline) and all the L3 group levels (L3 or last level) 
                                        
                                        if (lobjLvlTotalValues.containsKey(CommonRtns.itoa(liTotalLevel))){
                                            lobjLvlTotalValues = mfobjAccumateTotals(liTotalLevel,lobjDetTotals,lobjLvlTotalValues,"A"); 
                                            lobjColTotals = (Hashtable)lobjLvlTotalValues.get(CommonRtns.itoa(liTotalLevel)); //Hashtable of column values (by column number)
                                            if (lobjColTotals != null){
                                                //populate total level rows 
                                                msProduceManualTotal(lobjColTotals,lsTemplate,FOMetaData,columnType,lsColumnValueTest[liTotalLevel],liTotalLevel,liGroupCount,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,lsTotalLevelKeyID[liTotalLevel]);
                                                lobjColTotals.clear();
                                                lobjColTotals = null;
                                                lobjLvlTotalValues.remove(CommonRtns.itoa(liTotalLevel));
                                            }
                                        }else{
                                            //add the grand total row
                                            try {
                                            // No stored totals exist at this level, so this
                                            // block's detail becomes the level total as it is.
                                            msProduceManualTotal(lobjDetTotals,lsTemplate,FOMetaData,columnType,lsColumnValueTest[liTotalLevel],liTotalLevel,liGroupCount,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,lsTotalLevelKeyID[liTotalLevel]);
                                            } catch (Exception lobjException) {
                                                throw new Exception(lobjException.getMessage() + "... msProduceManualTotal failed");
                                            }
                                        }                
                                        // The written detail is rolled into each outer level from
                                        // 1 to liTotalLevel-1 and into the grand totals. This
                                        // keeps outer totals complete after the detail map is
                                        // dropped.
                                        for (int liTLSub = 1;liTLSub <= liTotalLevel - 1;liTLSub++){
                                            if (lobjDetTotals != null){
                                                //Sum different total levels to later use for summing totals                                        
                                                lobjLvlTotalValues = mfobjAccumateTotals(liTLSub,lobjDetTotals,lobjLvlTotalValues,"B");                                        
                                            }
                                        }     
                                        lobjGrandTotalValues = mfobjAccumateTotals(0,lobjDetTotals,lobjGrandTotalValues,"C");
                                        if (lobjDetTotals != null) lobjDetTotals.clear();
                                        lobjDetTotals = null;
                                    }
                                    // The level of this line is remembered so that
                                    // mfbCheckforResetTotals can spot a move to a deeper level on
                                    // the next line.
                                    liPriorTotalLevel = mfiTotalLevel(liGroupCount,lobjReportLine,columnName);
                                }else{
                                    //reset lobjDetTotals if needed
                                    if (mfbCheckforResetTotals(liSub,liGroupCount,lobjReportLine,columnName,lsColumnValueTest,liPriorTotalLevel)){
                                        int liTLs =  mfiTotalLevel(liGroupCount,lobjReportLine,columnName);
                                        for (int liTLSub = 1;liTLSub <= liTLs - 1;liTLSub++){

                                            //may not need since set earlier?
                                            if (lobjDetTotals != null){
                                                //Sum different total levels to later use for summing totals                                        
                                                lobjLvlTotalValues = mfobjAccumateTotals(liTLSub,lobjDetTotals,lobjLvlTotalValues,"D");                                        
                                            } 
                                        }
                                        if (lobjDetTotals != null) lobjGrandTotalValues = mfobjAccumateTotals(0,lobjDetTotals,lobjGrandTotalValues,"E");
                                        if (lobjDetTotals != null) lobjDetTotals.clear();
                                        lobjDetTotals = null;
                                    }
                                    liPriorTotalLevel = mfiTotalLevel(liGroupCount,lobjReportLine,columnName);
                                }
                            }
                            
                            //creates array of column names and values.
                            for (liSub=liGroupCount;liSub > 0;liSub--){

                                // Records that column 1 changed after holding a non-empty value.
                                // Only then is the final grand total row written at line 880.
                                if ( liSub==1 && 
                                     lsColumnValueTest[liSub] != null &&
                                     lsColumnValueTest[liSub].length() > 0 &&
                                     lobjReportLine!=null && lobjReportLine.get(columnName[liSub]) != null &&
                                     !lsColumnValueTest[liSub].equals(lobjReportLine.get(columnName[liSub]).toString())){
                                     if (lbCol1Changed == false) lbCol1Changed = true;
                                }
                                
                                try{
                                    // Values that differ only in case count as the same group.
                                    if (lobjReportLine.get(columnName[liSub]).toString().equalsIgnoreCase(lsColumnValueTest[liSub])){
                                        //do not do anything
                                    }else{
                                        //assigns values to lsColumnValueTest (for manual total options)
                                        lsColumnValueTest[liSub] = lobjReportLine.get(columnName[liSub]).toString();
                                        // With key type "KeyID" the key field must hold an
                                        // Integer; otherwise it must hold a String. Any other type
                                        // throws, and the error is reported as a KeyID or AltKeyID
                                        // failure.
                                        if (mobjXMLElement.getFormatKeyType().equalsIgnoreCase("KeyID")){
                                            lsTotalLevelKeyID[liSub] = (((Integer)lobjReportLine.get(mobjXMLElement.getFormatKeyField())).toString());
                                        }else{
                                            lsTotalLevelKeyID[liSub] = ((String)lobjReportLine.get(mobjXMLElement.getFormatKeyField()));
                                        }
                                    }
                                }catch(Exception lobjException){
                                    throw new Exception (lobjException.getMessage() + " ... because unable to process KeyID or AltKeyID");
                                }
                            }
                            
                        }
                    }catch (Exception lobjException){
                        throw new Exception("Unable to process manual totals.  Reason: " + lobjException.getMessage());                   
                    }
                   
                    //***SEEALSO - new groups (copy of columnName) are used here to write the stacked column
                    //CUSTOM FORMAT - HANDLES ADDING PREVIOUS ROW TO REPORT LINE (see msCreateReport EXIT sub for after report line text is handled)
                        lsPreTrailSection = lobjElementFormat.getProcedingRowSection(lsExceptionColumnFormattingKeyID,"R",lobjReportLine);
                        if (lsPreTrailSection != null){
                            //gets the custom free format row define (at the top, before the row)
                            lsPreTrailSection = mobjHTMLTemplate.getHTMLSection(lsTemplate + "." + lsPreTrailSection); 
                            if (lsPreTrailSection != null){
                                msWriteReportLine(lsPreTrailSection,asSearchString);
                            }
                        }
                        
                        try {
                            if (isTotal){                                        
                                if (liTotalLevel == 1){
                                    thisLine = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".grand total row");   
                                }else{
                                    thisLine = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".total row");
                                }
                            }else{
                                thisLine = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".detail row");
                            }                      
                            //APPLY ROW COLORS
                            if (mobjXMLElement.getAlternateReportRowColor() != null) thisLine = super.setRowColor(thisLine,(lbEvenRow & !isTotal));
                        }catch (Exception lobjException){
                            throw new Exception("Unable to get right type of template section ('grand total row', 'total row', or 'detail row'");
                        }

                        //STACKED COLUMNS - MULTIPLE LINES SUPPORTED                
                        if (liSCCount !=1 && isTotal == false){               
                            
                                //process stacked column final level field value
                                int liLowestLevel = 0;
                                int liSCSub = 0;
                                // Finds the deepest stacked column that is not blank. Its value
                                // becomes lsPrntValue, which fills an empty first data cell
                                // further down.
                                for (liSCSub=1;liSCSub <= liSCCount;liSCSub++){
                                    //Logically, this is based upon the lowest level of this stack column group.
                                    //Once any one of the stacked values changes, a new item must be listed; the lowest non-blank level is the item.
                                    String lsSCItem = lobjReportLine.get(columnName[liSCSub]).toString();
                                    if (lsSCItem != null && 
                                        lsSCItem.trim().length() >0){
                                        lsPrntValue = lsSCItem;
                                        liLowestLevel = liSCSub;
                                    }
                                }                                
                                try{
                                    boolean lbParentValueChanged = false;
                                    for (liSCSub=1;liSCSub < liLowestLevel;liSCSub++){

                                        //REPORT LINE CUSTOM TEXT
                                        //process custom section at the beginning of the column (update to include apply top/bottom) //use column to #.
                                        lobjElementFormat.checkForApplyToPeers(lsExceptionColumnFormattingKeyID,liSCSub,"R",lobjReportLine);

                                        String lsSCItem = lobjReportLine.get(columnName[liSCSub]).toString();
                                        // A header row is written when the value changed, or when
                                        // a column above it already printed on this line. Once a
                                        // parent prints, every deeper stacked column prints too.
                                        // Columns whose definition turns off group headers are
                                        // skipped.
                                        if (lsSCItem != null && lsSCItem.trim().length() >0 &&
                                            (lbParentValueChanged || !lsSCItem.equals(lsPriorColumnValue[liSCSub])) &&
                                            (mobjXMLElementColumn[liSCSub] == null || (mobjXMLElementColumn[liSCSub] != null && mobjXMLElementColumn[liSCSub].showGroupHeader() == true))){
                                            //stacked column item has changed value. Populate the data.
                                            lbParentValueChanged = true;
                                            lsPriorColumnValue[liSCSub] = lsSCItem;
                                            //numbers, in effect, control the spacers.
                                            int liSCSub2 = 0;

                                            //add space devices for stacked column 
                                            
                                            for (liSCSub2 = 1;liSCSub2 < liSCSub;liSCSub2++){
                                                //adds row wrapper/group indicators
                                                lsSCItem = sSpacing + lsSCItem;
                                            }
                                            
                                            //Note: Sub-total row and grand-total row should not be used in XML. Possibly total row depending on custom report 
                                            String lsThisLine = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".detail row");
                                            if (bIsXML){                                
                                                //include column tags
                                                if (columnXMLTag[liSCSub] != null){
                                                    // Only the inner "!--xml--" is replaced, so the
                                                    // surrounding "<" and ">" of the template marker
                                                    // stay and the marker becomes an opening tag. When
                                                    // the column has no tag, the whole "<!--xml-->"
                                                    // marker is removed. The same pattern at line 516
                                                    // produces the closing "/tag".
                                                    lsThisLine = replaceHTMLParm(lsThisLine,"!--xml--", columnXMLTag[liSCSub]);
                                                }else{
                                                    lsThisLine = replaceHTMLParm(lsThisLine,"<!--xml-->", "");
                                                }                        
                                            }   
                                            lsThisLine = setExcelStyle(liSCSub,columnType[liSCSub],lsThisLine);  
                                            lsThisLine = setExcelStyleAll(lsThisLine);  
                                            lsThisLine = replaceHTMLParm(lsThisLine,"[ITEM]",lsSCItem);
                                    
                                            if (mobjXMLElement.getAlternateReportRowColor() != null){
                                                lsThisLine = super.setRowColor(lsThisLine,lbEvenRow);
                                            }

                                            lsThisLine = setStackStyle(lsThisLine,FOMetaData,liSCSub);
                                            //get style
                                            String lsExceptionStyle = null;
                                            if (mobjXMLElementColumn[liSCSub] != null && columnType[liSCSub] != null) lsExceptionStyle = lobjElementFormat.getCellStyle(mobjXMLElementColumn[liSCSub],lsSCItem,columnType[liSCSub]);
                                            if (lsExceptionStyle != null) {
                                                lsThisLine = replaceHTMLParm(lsThisLine,"[CELLSTYLE_ID]","id=\"" + lsExceptionStyle + "\" "); 
                                            }else{
                                                lsThisLine = replaceHTMLParm(lsThisLine,"[CELLSTYLE_ID]",""); 
                                            }
                                            if (bIsXML){
                                                //include column end tags
                                               if (columnXMLTag[liSCSub] != null){
                                                   lsThisLine = replaceHTMLParm(lsThisLine,"!--xmlend--", "/"+columnXMLTag[liSCSub]);
                                               }else{
                                                   lsThisLine = replaceHTMLParm(lsThisLine,"<!--xmlend-->", "");
                                               }                              
                                            }
                                            //needed if there are additional columns or will not display
                                            for (liSCSub2 = liSCCount+1;liSCSub2  <= liColumnCount;liSCSub2++){
                                                lsThisLine = replaceHTMLParm(lsThisLine,"[ITEM]",sSpacing);
                                            }
                                            
                                            //REPORT LINE CUSTOM TEXT
                                            //process custom section at the beginning of the column (update to include apply top/bottom) //use column to #.
                                            lsPreTrailSection = lobjElementFormat.getProcedingCellSection(lsExceptionColumnFormattingKeyID,liSCSub,liSCSub,"R",lobjReportLine);
                                            if (lsPreTrailSection != null){
                                                //gets the custom free format row define (at the top, before the row)
                                                lsPreTrailSection = mobjHTMLTemplate.getHTMLSection(lsTemplate + "." + lsPreTrailSection); 
                                                if (lsPreTrailSection != null){
                                                    msWriteReportLine(lsPreTrailSection,asSearchString);
                                                }
                                            }

                                            //REPORT LINE HIDDEN
                                            //process custom section at the beginning of the column (update to include apply top/bottom) //use column to #.
                                            if (lobjElementFormat.isStackedColumnHidden(lsExceptionColumnFormattingKeyID,liSCSub,liSCSub,"R",lobjReportLine) == false){
                                                msWriteReportLine(lsThisLine,asSearchString); //write the line. The replace parameter for the last column should already occur.
                                            }
                                            
                                            //REPORT LINE CUSTOM TEXT
                                            //process custom section at the beginning of the column (update to include apply top/bottom) //use column to #.
                                            lsPreTrailSection = lobjElementFormat.getTrailingCellSection(lsExceptionColumnFormattingKeyID,liSCSub,liSCSub,"R",lobjReportLine);
                                            if (lsPreTrailSection != null){
                                                //gets the custom free format row define (at the top, before the row)
                                                lsPreTrailSection = mobjHTMLTemplate.getHTMLSection(lsTemplate + "." + lsPreTrailSection); 
                                                if (lsPreTrailSection != null){
                                                    msWriteReportLine(lsPreTrailSection,asSearchString);
                                                }
                                            }

                                        }
                                    }
                                }catch (Exception lobjException){
                                   throw new Exception("Unable to loop through stacked columns (Error: " + lobjException.getMessage()+")");
                                }
                        }
                    
                    //LOOP THROUGH COLUMNS
                    SQLParm lobjSQLParm = null;  //get values from below.
                    // The loop starts at liSCCount, because columns before it were written as
                    // stacked header rows. When there is no stacking it starts at column 1.
                    for (int i = liSCCount; i <= liColumnCount; i++){
 
                        //report line hidden check
                        lobjElementFormat.checkForApplyToPeers(lsExceptionColumnFormattingKeyID,i,"R",lobjReportLine);

                        if (aobjRPSessionResults.getResultMetaData().getColumnHidden(i).equals("N")){
                        
                            //Note: a boolean is also used in mfobjGenerateSQLParms to determine if input is valid.
                            Object objItem = (Object)lobjReportLine.get(columnName[i]); //new code for new objects

                            String thisItem = null;
                            boolean isNull = false;
                            // SQLNull is only flagged here. Its toString text is still used, and
                            // formatCell receives the flag.
                            if (objItem instanceof SQLNull){
                                isNull = true;
                            }
                            thisItem = objItem.toString();
                            
                            String originalItemValue = thisItem;
                            //REVERSE NEG SIGN - only use with numeric values
                            if (lobjElementFormat.isSignReversed(lsExceptionColumnFormattingKeyID,i,i,"R",lobjReportLine)){
                                // Zero is skipped so that reversing a zero does not print "-0.0",
                                // which is what Double.toString gives for negative zero. This path
                                // parses the cell as a double, so it applies only to numeric
                                // columns; text here would throw NumberFormatException.
                                if (Double.valueOf(thisItem).doubleValue() != 0) thisItem = Double.toString(Double.valueOf(thisItem).doubleValue() * -1);
                            }

                            //If item changed - only need to add it for the first column here, since others are dealt with above.
                            if (liSCCount != 1 && isTotal == false){
                                if (i == liSCCount){
                                        // An empty last-stacked cell shows the deepest stacked
                                        // value. It is indented once for each level from
                                        // mfiTotalLevel, and a level of -1 adds no spacing.
                                        if (thisItem == null || thisItem.trim().length()==0) thisItem = lsPrntValue;
                                        //based on the total level, spaces items //needed in case of total lines
                                        int n;
                                        for (n = 1;n <= this.mfiTotalLevel(liGroupCount,lobjReportLine,columnName);n++){
                                            thisItem = sSpacing + thisItem;
                                        }
                                }
                            }
                            
                            //*GRAND TOTALS - general that is not included in other column totals
                            if (FOMetaData[i].indexOf("-SUM") >= 0 && 
                                    (mbGrandTotalOnly || 
                                     lobjElementFormat.isColumnInTotal(lsExceptionColumnFormattingKeyID,i,i,"R",lobjReportLine)
                                    )){
                                //this is a dynamic total.
                                if (lobjDetTotals == null){
                                    //the sub total has already occured. Make sure there is less information, such as clearing values and creating a new one.
                                    lobjDetTotals = new Hashtable();
                                } 
                                
                                if (lobjDetTotals.containsKey(CommonRtns.itoa(i))){
                                    if (mobjAppReqBlock.getOutputDestination() == 1){
                                        lobjTotal = (Double)lobjDetTotals.get(CommonRtns.itoa(i));
                                        ldblTotal = lobjTotal.doubleValue();
                                    }else{
                                        lobjTotal = (Double)lobjDetTotals.get(CommonRtns.itoa(i));
                                        ldblTotal = lobjTotal.doubleValue();
                                    }
                                    lobjTotal = null;
                                }else{
                                    ldblTotal = 0;
                                }
                                String thisValue = ((String)lobjReportLine.get(columnName[i]).toString());
                                // The text "Null" counts as zero. Any other non-numeric text makes
                                // Double.valueOf throw, which aborts the report.
                                if (thisValue.equals("Null")) thisValue = "0"; //this is done in SQLRecord for reference
                                ldblColVal = Double.valueOf(thisValue).doubleValue();
                                // For example, a running total of 10.0 plus a cell of 2.5 stores
                                // 12.5 for that column.
                                ldblTotal = ldblTotal + ldblColVal;
                                lobjTotal = new Double(ldblTotal);
                                lobjDetTotals.put(CommonRtns.itoa(i),lobjTotal);
                                
                            }

                            //handle column wrapping
                            thisLine = setExcelStyle(i,columnType[i],thisLine);
                          
                            //excel may not store values as floating poing numbers.
                            //store for later
                            thisItem = formatCell(thisItem,i,isNull,lobjReportLine); 
                            
                            //if the same value now as before(up to this point), eliminate the item.
                            if (FOMetaData[i].indexOf("-NOREPEAT") >= 0 && isTotal == false){
                                //ITEM REPLACED ON NEXT LINE DOWN
                                if (thisItem.equals(lsPriorColumnValue[i]) && i==0) {
                                    //eliminate the item from the line (prior value)
                                    lsPrintItem = "";
                                //ITEM REPLACED ON THE LEFT. Logically, all items changed.
                                }else if (thisItem.equals(lsPriorColumnValue[i]) && lsColumnValueToLeft[i-1] == null) {
                                    //eliminate the item from the line (prior value)
                                    lsPrintItem = "";
                                //ITEM REPLACED ON THE LEFT. Logically, all items changed.
                                }else if (thisItem.equals(lsPriorColumnValue[i]) && lsColumnValueToLeft[i-1].equals("")) {
                                    //eliminate the item from the line (prior value)
                                    lsPrintItem = "";
                                //new value
                                }else{
                                    // A new value for a "-NOREPEAT" column also requests a blank
                                    // row before this line (see line 821).
                                    lsPrintItem = thisItem;
                                    if (lbBlankRow == false){
                                        lbBlankRow = true;
                                    }
                                }               
                                //store value for later
                                lsPriorColumnValue[i] = thisItem;
                                thisItem = lsPrintItem;
                            }   
                            
                            //Strip and replace links - used for drilldowns and graphs
                            thisItem = msInsertLinksOldStyle(FOMetaData,i,columnName,liColumnCount,lobjSQLParm,lobjReportLine,thisItem); 

                            thisItem = msInsertLinks(FOMetaData,i,columnName,liColumnCount,lobjSQLParm,lobjReportLine,thisItem); 

                            //manual total - change last stacked column to TOTAL - allow up to 1 more column
                            if (isTotal){
                                if (i == liSCCount){
                                    if (liTotalLevel>0){

                                        if (liTotalLevel == 1){
                                            thisItem = "GRAND TOTAL";
                                        }else{
                                            // A total row's label uses the value of the column
                                            // before its level. If that value is already "Total",
                                            // no name is appended.
                                            if (((String)lobjReportLine.get(columnName[liTotalLevel - 1]).toString()).equalsIgnoreCase("Total")){
                                                thisItem = "TOTAL";
                                            }else{
                                                thisItem = "TOTAL - " + ((String)lobjReportLine.get(columnName[liTotalLevel - 1]).toString());
                                            }
                                            // Adds liTotalLevel-2 spacers. For example, level 4
                                            // gets two spacers.
                                            for (int ti = 1;ti < (liTotalLevel - 1);ti++){ //because more than one spacer gets added to the total line otherwise.
                                                thisItem = sSpacing + thisItem;
                                            }
                                        }

                                        if (thisItem.trim().equals("")){
                                            //no usable data - make excel string handled like one of blanks
                                            thisLine = setExcelStyle(i,"String",thisLine); 
                                        }else{
                                            thisLine = setExcelStyle(i,columnType[i],thisLine);            
                                        }
                                        thisItem = setExcelStyleTotal(thisItem,columnType[i],"A"); //other meanings?                                         
                                    }
                                }
                            }

                            //exempt columns from totals
                            if (isTotal && FOMetaData[i].indexOf("-NOTOTAL") >= 0){
                                thisItem = "- ";
                            }
                            
                            if (bIsXML){
                                //include column tags
                                if (columnXMLTag[i] != null){
                                    // Same as the stacked-row case: the inner marker becomes the
                                    // column's XML tag, reusing the template's angle brackets, or
                                    // the full marker is removed.
                                    thisLine = replaceHTMLParm(thisLine,"!--xml--", columnXMLTag[i]);
                                }else{
                                    thisLine = replaceHTMLParm(thisLine,"<!--xml-->", "");
                                }
                            }

                            // The check is "> 0", so "-TREE" must appear after the start of the
                            // column name.
                            if (columnName[i].indexOf("-TREE") > 0){        
                                try {
                                    // A "-TREE" column requires the result set to contain the
                                    // fields KeyLevel, LastChild, HasChild, KeyID, TreeIcon and
                                    // Icon. If any is missing, the exception below turns it into a
                                    // configuration error.
                                    int liLevel = CommonRtns.atoi(lobjReportLine.get("KeyLevel").toString());
                                    int thisLevel = 0;
                                    String lsTreeCell = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".tree open table");                                    
                                    //set mobjTreeColumns element to 0
                                    if (mobjTreeColumns.size()  <= liLevel) mobjTreeColumns.addElement("0");
                                    mobjTreeColumns.setElementAt(lobjReportLine.get("LastChild").toString(),(liLevel - 1));
                                    //add dots
                                    String lsTreePart = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".tree dots");                                    
                                    for (thisLevel = 1;thisLevel < liLevel;thisLevel++){
                                        // An ancestor that was the last child at its level has
                                        // nothing below it to connect to, so its column gets a
                                        // blank box instead of dots.
                                        if (mobjTreeColumns.elementAt(thisLevel - 1).toString().equals("1")){
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[DOTS_IMAGE]","blankbox");
                                        }else{
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[DOTS_IMAGE]","dots");
                                        }
                                    }
                                    // The raw query string is passed along, but getTreeExpandURL
                                    // rebuilds the link from the parsed parameters and does not
                                    // read it.
                                    String lsURL = mobjAppReqBlock.getHttpServletRequest().getQueryString(); //listed elem. may not work
                                    //is begin expanded or has child
                                    if (lobjReportLine.get("HasChild").toString().equals("1")){
                                        lsTreePart = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".tree expand");
                                        lsTreePart = replaceHTMLParm(lsTreePart,"[LINK]",getTreeExpandURL(lsURL,lobjReportLine.get("KeyID").toString(),lobjReportLine.get("TreeIcon").toString()));                                    
                                        lsTreePart = replaceHTMLParm(lsTreePart,"[LINK_SECTION]","K" + lobjReportLine.get("KeyID").toString());

                                        // At level 1, a TreeIcon of "E" gets a plus box and
                                        // anything else gets a minus box. Deeper levels pick plus
                                        // or minus, and first, normal or last, from LastChild and
                                        // TreeIcon.
                                        if (liLevel == 1 && lobjReportLine.get("HasChild").toString().equals("1") && lobjReportLine.get("TreeIcon").toString().equals("E")){
                                            //First Entry
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","plusboxonly");
                                        }else if (liLevel == 1){
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","minusboxonly");
                                        }else if (lobjReportLine.get("LastChild").toString().equals("1") && lobjReportLine.get("TreeIcon").toString().equals("E")){
                                            //End Entry
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","plusboxlast");
                                        }else if (lobjReportLine.get("LastChild").toString().equals("0") && lobjReportLine.get("TreeIcon").toString().equals("E") && liLevel != 1){
                                            //Normal Entry Not Rooted
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","plusbox");
                                        }else if (lobjReportLine.get("LastChild").toString().equals("0") && lobjReportLine.get("TreeIcon").toString().equals("E")){
                                            //First Entry, Rooted
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","plusboxfirst");
                                        }else if (lobjReportLine.get("LastChild").toString().equals("0") && lobjReportLine.get("TreeIcon").toString().equals("C") && liLevel != 1){
                                            //Normal Entry, Not Rooted
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","minusbox");                                        
                                        }else if (lobjReportLine.get("LastChild").toString().equals("0") && lobjReportLine.get("TreeIcon").toString().equals("C")){
                                            //First Entry, Rooted
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","minusboxonly");                                                                                
                                        }else if (lobjReportLine.get("LastChild").toString().equals("1") && lobjReportLine.get("TreeIcon").toString().equals("C")){
                                            //End Entry
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[EXPAND_IMAGE]","minusboxlast");
                                        }
                                    }else if (lobjReportLine.get("HasChild").toString().equals("0")){
                                        //no children
                                        lsTreePart = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".tree dots");
                                        if (lobjReportLine.get("LastChild").toString().equals("1")){
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[DOTS_IMAGE]","noboxlast");                                        
                                        }else{
                                            lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[DOTS_IMAGE]","nobox");
                                        }
                                    }else{
                                        //error
                                        //blank cell
                                    }

                                    lsTreePart = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".tree item");
                                    lsTreePart = replaceHTMLParm(lsTreePart,"[ICON]",lobjReportLine.get("Icon").toString());                                    
                                    lsTreeCell = lsTreeCell + replaceHTMLParm(lsTreePart,"[ITEM]",thisItem);
                                    lsTreeCell = lsTreeCell + mobjHTMLTemplate.getHTMLSection(lsTemplate + ".tree close table");
                                    thisItem = lsTreeCell;
                                } catch (Exception lobjException) {
                                    this.mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msCreateReport",1,3,"OpenPoint Configuration Error: Unable to display tree column.  Verify that the result set for this report includes the required tree fields.",lobjException,mobjAppReqBlock);
                                    throw new Exception("OpenPoint Configuration Error: Unable to display tree column.  Verify that the result set for this report includes the required tree fields."); 
                                }
                            }

                            thisLine = replaceHTMLParm(thisLine,"[ITEM]",thisItem);

                            //get style
                            String lsExceptionStyle = null;
                            // The cell style is chosen from the value before sign reversal and
                            // formatting.
                            if (mobjXMLElementColumn[i] != null) lsExceptionStyle = lobjElementFormat.getCellStyle(mobjXMLElementColumn[i],originalItemValue,columnType[i]);
                            if (lsExceptionStyle != null) {
                                thisLine = replaceHTMLParm(thisLine,"[CELLSTYLE_ID]","id=\"" + lsExceptionStyle + "\" "); 
                            }else{
                                thisLine = replaceHTMLParm(thisLine,"[CELLSTYLE_ID]",""); 
                            }                    
                    
                            //used next time for comparison for primary column
                            lsColumnValueToLeft[i] = thisItem;

                            if (liSCCount != 1 && isTotal == false){
                                //stacked style
                                thisLine = setStackStyle(thisLine,FOMetaData,i);
                            }

                            if (bIsXML){
                                //include column end tags
                               if (columnXMLTag[i] != null){
                                   // The closing marker becomes "/tag" inside the template's angle
                                   // brackets, which closes the element opened at line 705.
                                   thisLine = replaceHTMLParm(thisLine,"!--xmlend--", "/"+columnXMLTag[i]);
                               }else{
                                   thisLine = replaceHTMLParm(thisLine,"<!--xmlend-->", "");
                               }                              
                            }
                        }

                        //blank section for blanking array upper column items
                        thisLine = replaceHTMLParm(thisLine,"[STYLE_ID]","");

                    }
                    
                    //REPORT LINE CUSTOM TEXT
                    //process custom section at the beginning of the column (update to include apply top/bottom) //use column to #.
                    if (lobjElementFormat.isLineHidden(lsExceptionColumnFormattingKeyID,"R",lobjReportLine) == false){
                        //write row
                        if (lbBlankRow  && mobjHTMLTemplate.getHTMLSection(lsTemplate + ".blank row") != null )msWriteReportLine(mobjHTMLTemplate.getHTMLSection(lsTemplate + ".blank row"),asSearchString); //detecting changes here, writes multiple lines
                        msWriteReportLine(thisLine,asSearchString);
                    }

                    lsPreTrailSection = lobjElementFormat.getTrailingRowSection(lsExceptionColumnFormattingKeyID,"R",lobjReportLine);
                    if (lsPreTrailSection != null){
                        //gets the custom free format row define (at the top, before the row)
                        lsPreTrailSection = mobjHTMLTemplate.getHTMLSection(lsTemplate + "." + lsPreTrailSection); 
                        if (lsPreTrailSection != null){
                            msWriteReportLine(lsPreTrailSection,asSearchString);
                        }
                    }
                    
                    bAtLeastOneRecord = true;
                    
                }
            
                //ADDITIONAL MANUAL TOTALS (if no columns were total and exit before reached) - level 1 is grand total level
                if (liGroupCount > 0 || mbGrandTotalOnly){
                    for (int liSub=liGroupCount;liSub > 0;liSub--){
                        if (mfbCheckforTotal(liSub,liGroupCount,null,columnName,lsColumnValueTest) || mbGrandTotalOnly){
                            //total should occur at this point before this reportline is written.
                            if (lobjDetTotals != null){       
                            
                                if (lobjLvlTotalValues.containsKey(CommonRtns.itoa(liSub))){
                                    lobjLvlTotalValues = mfobjAccumateTotals(liSub,lobjDetTotals,lobjLvlTotalValues,"F");  
                                    lobjColTotals = (Hashtable)lobjLvlTotalValues.get(CommonRtns.itoa(liSub)); //Hashtable of column values (by column number)
                                    if (lobjColTotals != null){
                                        //populate total level rows         
                                        msProduceManualTotal(lobjColTotals,lsTemplate,FOMetaData,columnType,lsColumnValueTest[liSub],liSub,liGroupCount,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,lsTotalLevelKeyID[liSub]);                                    
                                        lobjColTotals.clear();   
                                        lobjColTotals = null;
                                        lobjLvlTotalValues.remove(CommonRtns.itoa(liSub));
                                    }
                                }else{                                           
                                    //write last level (its the totaling base)
                                    msProduceManualTotal(lobjDetTotals,lsTemplate,FOMetaData,columnType,lsColumnValueTest[liSub],liSub,liGroupCount,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,lsTotalLevelKeyID[liSub]); 
                                    // The last detail block is also rolled into every outer level
                                    // and the grand totals before those levels are written.
                                    for (int liTLSub = 1;liTLSub <= liGroupCount - 1;liTLSub++){
                                        lobjLvlTotalValues = mfobjAccumateTotals(liTLSub,lobjDetTotals,lobjLvlTotalValues,"G");
                                    }
                                    lobjGrandTotalValues = mfobjAccumateTotals(0,lobjDetTotals,lobjGrandTotalValues,"H");   
                                }
                            }else{
                                lobjColTotals = null;
                                if (lobjLvlTotalValues.containsKey(CommonRtns.itoa(liSub))) lobjColTotals = (Hashtable)lobjLvlTotalValues.get(CommonRtns.itoa(liSub)); //Hashtable of column values (by column number)
                                if (lobjColTotals !=null){
                                    //populate total level rows                   
                                    msProduceManualTotal(lobjColTotals,lsTemplate,FOMetaData,columnType,lsColumnValueTest[liSub],liSub,liGroupCount,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,lsTotalLevelKeyID[liSub]);
                                }
                                if (lobjColTotals != null) lobjColTotals.clear();
                                lobjColTotals = null;
                                lobjLvlTotalValues.remove(CommonRtns.itoa(liSub));
                            }
                            if (lobjDetTotals != null) lobjDetTotals.clear();
                            lobjDetTotals = null;
                        }                    
                    }
                }     

                // The grand total row uses level 0. It is written only if column 1 changed at
                // least once, so a report with a single top-level group gets no separate grand
                // total.
                if (lbCol1Changed){
                    //generate grand total
                    msProduceManualTotal(lobjGrandTotalValues,lsTemplate,null,columnType,null,0,0,liColumnCount,liSCCount,lobjElementFormat,lsExceptionColumnFormattingKeyID,null);
                }

            }catch (Exception lobjException) {
                throw lobjException;
            }

            //LAYOUT REPORT ACCORDING TO RESULTS
            
                //NO DATA FOUND TEXT
                if (bAtLeastOneRecord == false) {
                    //Handle No Data Found based upon template.                    
                    super.writeResponse(mobjHTMLTemplate.getHTMLSection(lsTemplate + ".no data found"));
                }
            
                //CLOSE REPORT TABLE.
                if (mobjHTMLTemplate.doesSectionExist(lsTemplate + ".close report table")) super.writeResponse(mobjHTMLTemplate.getHTMLSection(lsTemplate + ".close report table"));
                
                //PAGING BUTTONS
                if (mobjXMLElement.getIsPaging()){
                    super.createPrevNextBtnsAndSearch(lsTemplate,aobjRPSessionResults.getCurrPageNumber(),aobjRPSessionResults.getNumPages(),asSearchString,asSearchMessage);
                }

                //FOOTER DETAIL
                try {
                    // A secondary package report writes no footer. The primary one stores its
                    // footer in msFooterSection for the package to place.
                    if (isPackageReport & !isPrimaryReport){
                        // package report and not primary 
                        return;
                    }else if (isPackageReport && isPrimaryReport){
                        // package report and primary means we have to return a String
                        msFooterSection = createFooter(lsTemplate,aobjRPSessionResults.getCurrPageNumber(),aobjRPSessionResults.getNumPages());
                        return;
                    }else{
                        // not a package report, so we need to output link specific area
                        if (mobjXMLElement.getFollowOnElement().equals("")) super.writeResponse(createFooter(msPrimaryTemplate,aobjRPSessionResults.getCurrPageNumber(),aobjRPSessionResults.getNumPages()));            
                    }

                }catch (Exception lobjException){
                    throw new Exception("Unable to create footer for report");
                }
                
            
        } catch (Exception lobjException) {
            this.mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msCreateReport",1,3,"gsCreateReport Failed.",lobjException,mobjAppReqBlock);                
            throw new Exception(lobjException.getMessage());        
        } finally {
            //clear page from memory if editing, not just reset for filtering purposes  
            if ((mobjHTTPParmset.getAction().equals("Edit") || mobjHTTPParmset.getHTTPParameters().get("Reset") != null) &&
                mobjSessionResultsKey != null){
                mobjAppReqBlock.gobjGetAppGlobal().getAppResultPool().gsInvalidateResult(mobjSessionResultsKey);
            }
        }
        
    }
    
    /**
     * True only when the previous line's total level is lower than this line's level, meaning this
     * line is nested deeper than the last. The group count and column arrays are used only to
     * compute this line's level; the total-value arrays do not affect the result.
     */
    private boolean mfbCheckforResetTotals(int aiTotalLevel,int aiGroupCount,Hashtable aobjReportLine,String[] asColumnName,String[] asTotalColumnValue,int aiPriorTotalLevel){    
        //range of value
        if (aiPriorTotalLevel < mfiTotalLevel(aiGroupCount,aobjReportLine,asColumnName)) return true;
        return false;
    }

    /**
     * Adds every column total in aobjDetTotals into the target map and returns the target. Level 0
     * treats the target itself as a flat column-number-to-Double map (the grand totals). Any other
     * level uses a nested map stored under the level number as a string, created on first use. For
     * example, detail {"3"=5.0} added into level 2 holding {"3"=2.0} leaves level 2 at {"3"=7.0}.
     */
    protected Hashtable mfobjAccumateTotals(int aiTotalLevel,Hashtable aobjDetTotals,Hashtable aobjLvlorGrandTotalValues,String calledFrom){
        Hashtable lobjColTotals = null;
        String lsColNum = null;
        Double lobjTotal = null;
        double ldblTotal = 0;
        //accumulate total values
        if (aiTotalLevel == 0){
            lobjColTotals = aobjLvlorGrandTotalValues;
        }else if (aobjLvlorGrandTotalValues.containsKey(CommonRtns.itoa(aiTotalLevel))){
            lobjColTotals = (Hashtable)aobjLvlorGrandTotalValues.get(CommonRtns.itoa(aiTotalLevel)); 
        }else{
            lobjColTotals = new Hashtable();
        }
        Enumeration lobjDetTotalsEnum = aobjDetTotals.keys();
        while (lobjDetTotalsEnum.hasMoreElements()) {
            lsColNum = (String)lobjDetTotalsEnum.nextElement();
            // A column missing from the target starts from 0.0, so columns first seen in this
            // detail block are added rather than lost.
            if (lobjColTotals.containsKey(lsColNum)){
                lobjTotal = (Double)lobjColTotals.get(lsColNum);
            }else{
                lobjTotal = new Double(0);
            }
            ldblTotal = lobjTotal.doubleValue();
            lobjTotal = null;
            ldblTotal = ldblTotal + ((Double)aobjDetTotals.get(lsColNum)).doubleValue();
            lobjTotal = new Double(ldblTotal);
            lobjColTotals.put(lsColNum,lobjTotal);

        }
        // For level 0 the accumulated map is the same object that was passed in. Assigning it back
        // keeps the return value identical to the caller's map.
        if (aiTotalLevel == 0){
            //copy back since the object will not be there when you reach this point.
            aobjLvlorGrandTotalValues = lobjColTotals;            
        }else{
            aobjLvlorGrandTotalValues.put(CommonRtns.itoa(aiTotalLevel),lobjColTotals);
        }
        return aobjLvlorGrandTotalValues;
    }
    
    /**
     * Returns the number of leading non-blank group columns minus one, checking columns
     * 1..aiGroupCount in order and stopping at the first blank or missing one. With three group
     * columns where columns 1 and 2 hold values and column 3 is blank, the result is 1. With all
     * three filled it is 2. A null line, or a blank first column, gives -1.
     */
    private int mfiTotalLevel(int aiGroupCount,Hashtable aobjReportLine,String[] asColumnName){
        String lsTestValue = null;
        int liTotalLevel = -1;
        if (aobjReportLine != null){
            for (int liSub=1;liSub <= aiGroupCount;liSub++){
                lsTestValue = null;
                if (aobjReportLine.get(asColumnName[liSub]) != null) lsTestValue = aobjReportLine.get(asColumnName[liSub]).toString();
                if (lsTestValue != null && lsTestValue.trim().length() > 0){
                    liTotalLevel++;
                }else{
                    return liTotalLevel;
                }
            }
        }
        return liTotalLevel;
    }
    
    /**
     * Loads the whole result, not a single page, so the search can run from aiStartPageNum onward.
     * When nothing is found the report is still drawn, with an end-of-search message.
     */
    public void gsSearchReport(int aiStartPageNum,String asSearchString) throws Exception {
        mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsSearchReport",0,0,"gsStartReport method called.",null,null);
        int liLineNumFnd = -1;
        DBObject lobjRptData = null;
        RPSessionResults lobjRPSessionResults = null;
                            
        try{
            //get access to DB and get report results
            lobjRptData = mobjAppReqBlock.gobjGetDBObject();
            lobjRPSessionResults = getReportData(lobjRptData);
            liLineNumFnd = lobjRPSessionResults.gfiSearchForPage(aiStartPageNum,asSearchString);
            if (liLineNumFnd > -1){
                mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsSearchReport",0,0,"Data Found. Report Results Retrieved.",null,null);
                //loop through report results to create report.
                msCreateReport(lobjRPSessionResults,"",asSearchString,liLineNumFnd,"html");
                super.writeToPrintWriter();
            }else{
                mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsSearchReport",0,0,"Data NOT Found. Report Results Retrieved.",null,null);
                msCreateReport(lobjRPSessionResults,"End of search results.",asSearchString,liLineNumFnd,"html");
                super.writeToPrintWriter();
            }
        }catch (Exception lobjException){
            mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"gsSearchReport",1,3,"gsCreateReport Failed.",lobjException,mobjAppReqBlock);                
            throw new Exception(lobjException.getMessage());           
        }finally{
            if (lobjRptData != null) lobjRptData.close();
            lobjRptData = null;
        }
    }
    
    private void msWriteReportLine(String asReportLine,String asSearchString) throws Exception{
        String lsReportLine = asReportLine;
        try {
            // Every [SEARCHFNDIND] marker after the first character is replaced with "highlight"
            // or blanked. The search test always uses the whole original line, so every marker on
            // a line gets the same result.
            while (lsReportLine.indexOf("[SEARCHFNDIND]")>0){
                if (asSearchString != null){                    
                    //*search does not make sense since there is no format.. or special actions.
                    String lsTestLine = asReportLine.trim().toLowerCase();
                    mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msWriteReportLine",1,2,"*-* Report Line: "+lsTestLine,null,null);
                    String lsSearchString = asSearchString.trim().toLowerCase();
                    if (mfbSearchForData(lsTestLine,lsSearchString)){
                        lsReportLine = replaceHTMLParm(lsReportLine,"[SEARCHFNDIND]","highlight"); 
                    }else{
                        lsReportLine = replaceHTMLParm(lsReportLine,"[SEARCHFNDIND]",""); 
                    }
                }else{
                    lsReportLine = replaceHTMLParm(lsReportLine,"[SEARCHFNDIND]",""); 
                }
            }
            
            //check for a link to a url - open in a new window
            lsReportLine = removeAmpersand(lsReportLine); 
            lsReportLine = removeHyperlinks(lsReportLine); //parse link
            super.writeResponse(lsReportLine);
            
        }catch(Exception lobjException){
            mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msWriteReportLine",1,3,"Unable to write a report line.",lobjException,mobjAppReqBlock);
            throw new Exception(lobjException.getMessage());
        }
    }
    
    private boolean mfbSearchForData(String asReportLine,String asSearchString){
        String lsString = asReportLine;
        String lsDataToSearch = null;
        int liStart = 1;
        int liCharFnd = -1;
        boolean lbResultsFnd = false;
        boolean lbLoop = true;
        
        // Searches only text that lies between a '>' and the next '<', so tag names and attributes
        // never produce a match. Scanning starts at index 1. A line with no '>' after the first
        // character counts as a match. Both inputs are expected to be lower-cased by the caller.
        while (lbLoop){
            //The following needs to discern between the key and the data values. Data is shown below
            //<book>Word  20</book><book>Another Book Name  15</book>
            liCharFnd = lsString.indexOf('>',liStart);
            if (liCharFnd < 1){
                //trick for exiting out
                lbResultsFnd = true;
                lbLoop = false;
                break;
            }
            if (lsString.charAt(liCharFnd) == '<'){
                liStart = liCharFnd + 1;
            }else{
                //get data between beginning characters
                if (lsString.indexOf('<',liCharFnd + 1) >0){
                    // Text runs up to the next '<'. When the line ends without another tag, the
                    // rest of the line is taken.
                    lsDataToSearch = lsString.substring(liCharFnd + 1,lsString.indexOf('<',liCharFnd + 1));
                }else{
                    lsDataToSearch = lsString.substring(liCharFnd + 1);
                }
                
                if (lsDataToSearch.indexOf(asSearchString)!=-1){
                    lbResultsFnd = true;
                    lbLoop = false;
                    break;
                }
                // Moves to the next '<'. When none is left, indexOf gives -1, which is below
                // liCharFnd, and the loop ends with no match.
                liStart = lsString.indexOf('<',liCharFnd + 1);
                if (liStart < liCharFnd){
                    lbLoop = false;
                    break;
                }
            }
        }                                                
        return lbResultsFnd;
    }

    private String getTreeExpandURL(String asURL,String asKeyID,String asTreeCmd){
        StringBuffer lsbNewURL = new StringBuffer();  
        boolean lbInURL = false;
        
        // The link is rebuilt from the parsed request parameters, not from the raw query string,
        // so every key and value goes through encodeURLPart. Hashtable key order is not defined,
        // so the order of parameters in the link can vary between requests.
        Hashtable lhashURLParms =  mobjAppReqBlock.getHTTPParmset().getHTTPParameters();
        Enumeration lhashURLParmsKeys = lhashURLParms.keys();
        while (lhashURLParmsKeys.hasMoreElements()){
            String lsKey = (String)lhashURLParmsKeys.nextElement();
            String lsValue = (String)lhashURLParms.get(lsKey);                        
            if (lsKey.equals("KeyID")){
                lsValue = asKeyID;
                lbInURL = true;
            }else if (lsKey.equals("TreeCmd")){
                lsValue = asTreeCmd;
            }else if (lsKey.equals("A")){
                lsValue = "Grid";
            }            
            // Parameters named "x" and "y" are never carried into the expand link. Every other
            // request parameter is copied, with KeyID, TreeCmd and A overridden above.
            if (lsKey.equals("x") | lsKey.equals("y")) continue; //do nothing
            lsbNewURL.append(encodeURLPart(lsKey) + "=" + encodeURLPart(lsValue) + "&");
        }
        // Runs only when the current request had no KeyID parameter. KeyID and TreeCmd are then
        // added after the copied parameters. The trailing "X" is a throw-away character so that
        // the substring at line 1121 can always cut exactly one character.
        if (!lbInURL) lsbNewURL.append("KeyID=" + encodeURLPart(asKeyID) + "&TreeCmd=" + encodeURLPart(asTreeCmd) + "X");
        // Drops the last character of the buffer before adding the anchor. That character is
        // either the trailing '&' left by the parameter loop or the 'X' appended at line 1120, so
        // no separator is left at the end. For example, "KeyID=7&A=Grid&" becomes
        // "KeyID=7&A=Grid#K7". The anchor "#K" plus the key matches the "K" + KeyID section name
        // set on the expand link, so the page scrolls back to the row that was clicked.
        return lsbNewURL.toString().substring(0,lsbNewURL.length() - 1 ) + "#K" + encodeURLPart(asKeyID);        
    }
    
    private static String encodeURLPart(String asValue){
        // A null parameter value becomes an empty string, giving "name=" in the link rather than
        // the text "null".
        if (asValue == null) return "";
        try {
            // URLEncoder turns spaces into '+' and escapes '&', '=' and '#'. A key value cannot
            // split a parameter or start the anchor early.
            return URLEncoder.encode(asValue, "UTF-8");
        } catch (UnsupportedEncodingException lobjException) {
            // The Java platform requires every runtime to support UTF-8, so this branch is not
            // expected to run. It is kept only because the checked exception must be handled.
            throw new IllegalStateException(lobjException.getMessage());
        }
    }
    
    /**
     * Rewrites KeyID and TreeCmd directly in the raw query string without any encoding. Parameters
     * not already present are not added.
     */
    private String getTreeExpandURL_DEPRECATED(String asURL,String asKeyID,String asTreeCmd){
        StringTokenizer lobjStringTokenizer = new StringTokenizer(asURL,"&",false);        
        StringBuffer lsbNewURL = new StringBuffer();          
        while (lobjStringTokenizer.hasMoreElements()) {
            String lsElement = (String)lobjStringTokenizer.nextElement();
            if (lsElement.startsWith("KeyID=")) lsElement = "KeyID=" + asKeyID;
            if (lsElement.startsWith("TreeCmd=")) lsElement = "TreeCmd=" + asTreeCmd;
            lsbNewURL.append(lsElement + "&");
        }
        return lsbNewURL.toString().substring(0,lsbNewURL.length() - 1 ) + "#K" + asKeyID;
    }

    
    /**
     * Reads the page size once and caches it. The field starts at -1, so the first call loads the
     * constant.
     */
    private int mfiGetNumberOfLinesPerPage(){
        try{            
            if (miNumLinesPerPage > 0) return miNumLinesPerPage;
            
            miNumLinesPerPage = MI_NUMLINESPERPAGE;
            
            return miNumLinesPerPage;
            
        }catch (Exception lobjException){
            mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"mfiGetNumberOfLinesPerPage",1,3,"mfiGetNumberOfLinesPerPage Failed. Unable to get element information to secure number of lines per page",lobjException,mobjAppReqBlock);
            return MI_NUMLINESPERPAGE;            
        }
    }
    
    /**
     * Writes one total row. Level 0 gives the grand total, written into the "blank row" section
     * with an empty label. Other levels use the custom total section, or else "total row", with a
     * label indented aiTotalLevel-1 times.
     */
    private void msProduceManualTotal(Hashtable aobjDetTotals,String asTemplate,String[] asColumnName,String[] asColumnType,String asTotalColumnValue,int aiTotalLevel,int aiGroupCount,int aiColumnCount,int aiNumStackedCols,ElementFormat aobjElementFormat,String asExceptionColumnFormattingKeyID,String asTotalLevelKeyID) throws Exception{
        String lsItem = null;
        String lsLine = null;
        Double lobjTotal = null;
        
        try {
            
            int liStart;
            
            try{
                if (aiTotalLevel==0){
                    //BLANK LINE 
                    lsLine = mobjHTMLTemplate.getHTMLSection(asTemplate + ".blank row");
                    lsItem = "";
                }else{
                    //TOTAL ROWS
                    //REPORT LINE CUSTOM TEXT
                    //process custom section at the beginning of the column (update to include apply top/bottom) //use column to #.
                    
                    String lsExceptionSection = aobjElementFormat.getCustomTemplateSection(asTotalLevelKeyID,"T",null); //reportline hash table not needed if total = "T"
                    if (lsExceptionSection != null){
                        lsLine = mobjHTMLTemplate.getHTMLSection(asTemplate + "." + lsExceptionSection);
                    }else{
                        lsLine = mobjHTMLTemplate.getHTMLSection(asTemplate + ".total row"); 
                    }
                    
                    // In grand-total-only mode every total row is labelled "TOTAL", not with the
                    // group value.
                    if (mbGrandTotalOnly){
                        lsItem = "TOTAL";
                    }else{
                        lsItem = asTotalColumnValue;
                    }
                    
                    int tl;
                    for (tl=1;tl < aiTotalLevel;tl++){
                        lsItem = sSpacing + lsItem;
                    }
                    lsItem = setExcelStyleTotal(lsItem,"String","B");
                }
                lsLine = setExcelStyle(1,"String",lsLine); //just to be safe - assume no value has been set previously
                lsLine = super.setRowColor(lsLine,false);                    
                //for assigning column below.
                liStart = 2;
            }catch (Exception lobjException){
                throw new Exception("Unable to get 'total row' template section");
            }

            try{
                lsLine = replaceHTMLParm(lsLine,"[ITEM]",lsItem);   
                
                //Loop column style - allows styling by column. Only needed to strip out parameter - if no style set
                boolean lbCellStyleReplaced=true;
                // Total values start after the last stacked column, or at column 2 when nothing is
                // stacked. Column 1 holds the label.
                if (aiNumStackedCols !=1){                   
                    liStart = aiNumStackedCols + 1;
                }
                // At most one custom cell style is applied across the stacked cells. Once one is
                // set, or blanked, later stacked cells leave [CELLSTYLE_ID] alone.
                if (aiNumStackedCols>0) lbCellStyleReplaced = false;
                for (int liSub=1;liSub <= aiNumStackedCols;liSub++){
                    if (lsLine.indexOf("[STYLE_ID]")>=0){
                        String lsStyleList = "";                        
                        int liStyleIndex = 0;                        
                        // The style id is the text after "-STYLE=" up to the next space. For
                        // example, "Amount -STYLE=neg" gives id="neg".
                        if (asColumnName != null && asColumnName[liSub] != null && asColumnName[liSub].indexOf("-STYLE=",liStyleIndex) >=0 ){                            
                            String lsStyleID = asColumnName[liSub].substring(asColumnName[liSub].indexOf("-STYLE=",liStyleIndex)+7);
                            if (lsStyleID.indexOf(" ") >=0) lsStyleID=lsStyleID.substring(0,lsStyleID.indexOf(" "));
                            lsStyleList = lsStyleList + "id=\"" +lsStyleID + "\" ";
                            liStyleIndex = asColumnName[liSub].indexOf("-STYLE=",liStyleIndex)+7;                               
                        }
                        lsLine = replaceHTMLParm(lsLine,"[STYLE_ID]",lsStyleList);
                    }

                    //format
                    String lsExceptionStyle = aobjElementFormat.getCellStyle(asTotalLevelKeyID,aiTotalLevel,liSub,"T",null); //reportline hash table not needed if total = "T"
                    if (lsExceptionStyle != null && lbCellStyleReplaced==false) {
                        lbCellStyleReplaced=true;
                        lsLine = replaceHTMLParm(lsLine,"[CELLSTYLE_ID]","id=\"" + lsExceptionStyle + "\" "); 
                    }
                    //blank existing parameter
                    if (lbCellStyleReplaced==false){
                        lsLine = replaceHTMLParm(lsLine,"[CELLSTYLE_ID]",""); 
                    }//replaced                    
                }                
            }catch (Exception lobjException){
                throw new Exception("Unable to loop process -STYLE tag"); 
            }
            
            boolean lbColumnHidden = false;  //fix in column count total or column hiding                    
            
            try{    
                //don't start at the beginning
                for (int mt = liStart;mt <= aiColumnCount;mt++){
            
                    //script to check if report line hidden
                    mobjXMLElementColumn[mt] = mobjXMLElement.getColumnByOrdinal(mt);
                    if (mobjXMLElementColumn[mt] != null){
                        if (mobjXMLElementColumn[mt].getColumnHidden() == true) lbColumnHidden = true;
                    }

                    if (lbColumnHidden == false){
                        
                        lsItem = null;
                        //exempt items
                        if (aiTotalLevel > 0 && asColumnName[mt].indexOf("-NOTOTAL") >= 0) lsItem = "- ";
                        
                        if (lsItem == null){
                            
                            // Columns with no collected total get an empty cell, which is styled
                            // as a string.
                            if (aobjDetTotals.containsKey(CommonRtns.itoa(mt))) {
                                lobjTotal = (Double)aobjDetTotals.get(CommonRtns.itoa(mt));

                                // Sign reversal on a total flips the summed value before it is
                                // formatted, the same way detail cells are flipped.
                                if (aobjElementFormat.isSignReversed(asTotalLevelKeyID,aiTotalLevel,mt,"T",null)){
                                    lobjTotal = new Double(lobjTotal.doubleValue()*-1);
                                }
                                lsItem = formatCell(lobjTotal.toString(),mt,false,null);  //lobjLine not needed
                            }else{
                                lsItem = "";
                            }
                            
                        }

                        String lsExceptionStyle = null;
                        if (mobjXMLElementColumn[mt] != null){
                            //transform value if needed
                            lsExceptionStyle = aobjElementFormat.getCellStyle(mobjXMLElementColumn[mt],lsItem,asColumnType[mt]); 
                        }
                        if (lsExceptionStyle != null) {
                            lsLine = replaceHTMLParm(lsLine,"[CELLSTYLE_ID]","id=\"" + lsExceptionStyle + "\" "); 
                        }else{
                            lsLine = replaceHTMLParm(lsLine,"[CELLSTYLE_ID]",""); 
                        } 

                        if (lsItem.trim().equals("")){
                            //no usable data - make excel string handled like one of blanks
                            lsLine = setExcelStyle(mt,"String",lsLine); //change styles here.
                        }else{
                            lsLine = setExcelStyle(mt,asColumnType[mt],lsLine); //change styles here.
                        }
                        lsItem = setExcelStyleTotal(lsItem,asColumnType[mt],"C"); //add totals here?
                        lsLine = replaceHTMLParm(lsLine,"[ITEM]",lsItem);                                                                               
                    }
                    // The hidden flag is reset for each column, so one hidden column does not hide
                    // the ones after it.
                    lbColumnHidden = false;
                }
            }catch (Exception lobjException){                    
                throw new Exception("Unable to format total. Error: " + lobjException.getMessage()); 
            }
            
            super.writeResponse(lsLine);
            
        }catch (Exception lobjException){
            mobjAppGlobal.gsApplLogMessage(0,MS_CLASSNAME,"msProduceManualTotal",1,3,"msProduceManualTotal Failed.",lobjException,mobjAppReqBlock);
            throw new Exception(lobjException.getMessage() + " (Method: msProduceManualTotal)");
        }        
    }
  
    /**
     * Replaces [STACK_STYLE_ID] with the id that follows "-STYLE=" in the column metadata, up to
     * the next space. For example, "-STYLE=grp1 -SUM" gives id="grp1". A column without a style
     * blanks the marker.
     */
    private String setStackStyle(String lsThisLine,String[] FOMetaData,int liSCSub) throws Exception{
        if (lsThisLine.indexOf("[STACK_STYLE_ID]")>=0){
            String lsStyleList = "";          
            int liStyleIndex = 0;            
            if (FOMetaData[liSCSub].indexOf("-STYLE",liStyleIndex) > -1){                
                String lsStyleID = FOMetaData[liSCSub].substring(FOMetaData[liSCSub].indexOf("-STYLE=",liStyleIndex)+ 7);
                if (lsStyleID.indexOf(" ") > -1) lsStyleID =lsStyleID.substring(0,lsStyleID.indexOf(" "));                                     
                lsStyleList = lsStyleList + "id=\"" + lsStyleID + "\" ";
                liStyleIndex = FOMetaData[liSCSub].indexOf("-STYLE=",liStyleIndex) + 7;
            }
            lsThisLine = replaceHTMLParm(lsThisLine,"[STACK_STYLE_ID]",lsStyleList);
        }
        return lsThisLine;
    }    
    
    /**
     * Template lookup failures are rewrapped with the cause's message.
     */
    protected String getTemplate(String asFileExtension) throws Exception{
         String lsTemplate = null;
         try{
             //GET TEMPLATE FOR GRID
            lsTemplate = super.getReportTemplates(mobjXMLElement.getElementTemplate(),asFileExtension);

         }catch(Exception lobjException){
             throw new Exception("Unable to get or process report template. Error: "+lobjException.getMessage());
         }
         return lsTemplate;
    } 
    
    /**
     * In the grid this hook returns the line unchanged. It is protected so that other output
     * formats can override it.
     */
    protected String setExcelStyleAll(String thisLine) throws Exception{
        /*this needs no change in grid processing.*/
        return thisLine;
    } 
    
    /**
     * In the grid this hook returns the value unchanged. The calledBy code tells an override which
     * caller is asking.
     */
    protected String setExcelStyleTotal(String thisLine,String columnType,String calledBy) throws Exception{
        /*this needs no change in grid processing.*/
        return thisLine;
    } 
    
}
