package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementSwitch;
import com.ralrazo.xml.XMLElementSwitches;
import com.ralrazo.xml.XMLQueryObject;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * 
 * HTMLPage_Switch 
 * 
 * Handles switch elements: determines a value (from a query, a URL parameter or Java code), compares it with
 * the element's switches, and sets the next action, element and step (or category) of the request block.
 *
 * 
 */
public class HTMLPage_Switch extends HTMLPage {

    private static final String MS_CLASSNAME = "HTMLPage_Switch";

    private AppReqBlock mobjAppReqBlock = null;                // reference to the app req block object

    /********************************************************************************************************
     *   HTMLPage_Switch (constructor)
     ********************************************************************************************************
     */
    /**
     * Constructor
     * 
     * @param    aobjAppReqBlock  current application reqblock.
     * @throws Exception
     */
    public HTMLPage_Switch(AppReqBlock aobjAppReqBlock) throws Exception {
        super(aobjAppReqBlock);

        mobjAppReqBlock = aobjAppReqBlock;
        int miCurrentStep = CommonRtns.atoi((String)super.mobjHTTPParmset.getHTTPParameters().get("S"));
        super.mobjXMLElement = super.getXMLElement(miCurrentStep);
    }

    /********************************************************************************************************
     *   gsProcessSwitch
     ********************************************************************************************************
     */
    /**
     * Determines the switch value and finds the first switch whose value matches it.
     * 
     * Once the switch has been found, it sets up the processing denoted by it:   either a category display,
     * or a continuing direct element. 
     * 
     * @return  the text for an error message, else null.   
     * @throws Exception
     * 
     */
    public String gsProcessSwitch() throws Exception {

        boolean         lbFoundElement     = false;
        String          lsCompareString    = null;
        String          lsCompareColumnWas = null;
        boolean         usesResultSet      = true;
        SQLRecord       lobjSQLRecord      = null;
        
        // check the switch type: resultset, url, or a Java-based value.   Logic below needs to differentiate
        // between them when comparing results to determine which switch is ultimately followed.
        String lsSwitchType = getSwitchType();
        if (lsSwitchType.equals("resultset")) {
            
            // run the XML select query and get an SQLRecord that represents the 1st row in the result set...
            lobjSQLRecord = getQueryResult();
        } else if (lsSwitchType.equals("url")) {
            // just checking a URL variable against a switch value; nothing to do.
            usesResultSet = false;
        } else {
            // is a Java-Based scalar value checked against the switches
            lsCompareString = super.getBooleanResponse("select");
            usesResultSet = false;
        }
        // now, check our switches to see if we can find a switch that matches.   If there is no 
        // match, an error message is returned to the caller.
        XMLElementSwitches lobjXMLElementSwitches = mobjXMLElement.getElementSwitches();
        
        // get the switch object array...
        List lmSwitches = lobjXMLElementSwitches.getElementSwitches();
        // Switches are tried in list order, and the first whose value matches wins. Later switches
        // with the same value are never reached.
        Iterator it = lmSwitches.iterator(); 
        
        while (it.hasNext()){

            // get the next switch
            XMLElementSwitch lobjSwitch = (XMLElementSwitch)it.next();

            // if result set, then use the SQLRecord object, else get the value from the URL
            if (usesResultSet) {
                // For result sets each switch names its own column of the first row, so switches
                // may test different columns.
                lsCompareString = lobjSQLRecord.get(lobjSwitch.getColumnName()).toString();
            } else if (lsSwitchType.equals("url")) {
                // For URL switches the column name is the request parameter to read. A missing
                // parameter should give no match, since the comparison below puts the switch value
                // first.
                lsCompareString = mobjHTTPParmset.getHTTPParm(lobjSwitch.getColumnName());
            } 

            // enable to debug the switch check...
            if (AppLogger.logger.isDebugEnabled()){
                // Each time we change columns, leave a debug record...
                if (lsCompareColumnWas == null || !lsCompareColumnWas.equals( lobjSwitch.getColumnName().toString() ) ) {
                    if (lobjSwitch.getColumnName().toString().equals("")) {
                        AppLogger.logger.debug("Switch value returned from Java code: " + lsCompareString);                    
                    } else {
                        AppLogger.logger.debug("Switch value returned from " + lsSwitchType + ": '" + 
                                lsCompareString + "' from column '" + lobjSwitch.getColumnName().toString() + "'.");
                    }
                }
                lsCompareColumnWas = lobjSwitch.getColumnName().toString();
            }

            // perform compare of the compare value and the switch value;
            // if equal, then it's a hit...
            if (lobjSwitch.getSwitchValue().equals(lsCompareString)) {

                XMLElement lobjXMLElement = null;

                // find the element / step the switch links to; "{this}" means the current element
                if ("{this}".equals(lobjSwitch.getLinkToElement())) {
                    lobjXMLElement = super.getXMLElementXLink(mobjXMLElement.getElementID(), lobjSwitch.getLinkToStep());
                } else {
                    lobjXMLElement = super.getXMLElementXLink(lobjSwitch.getLinkToElement(), lobjSwitch.getLinkToStep());                    
                }

                // determine what the next action is...either a regular link or a category
                if (lobjSwitch.getLinkToCategory().equals("")) {

                    // the next action comes from the linked element
                    mobjAppReqBlock.setAction(super.getResponseAction(lobjXMLElement.getElementAction()));
                
                    // set the element ID of the next step
                    if ("{this}".equals(lobjSwitch.getLinkToElement())) {
                        mobjAppReqBlock.setElementID(mobjXMLElement.getElementID());
                    } else {
                        mobjAppReqBlock.setElementID(lobjSwitch.getLinkToElement());
                    }
                    
                    // ordinal step number (NOT the XML text string associated with the step)
                    mobjAppReqBlock.setStep(lobjXMLElement.getStepNumber());

                    lbFoundElement = true;
                    if (AppLogger.logger.isDebugEnabled()){
                         AppLogger.logger.debug("Switch match found. Will execute Action '" 
                                 + mobjAppReqBlock.getAction()
                                 + "' for Element " + lobjXMLElement.getElementID() 
                                 + " and Step '" + lobjSwitch.getLinkToStep()
                                 + "' (ordinal step number " + lobjXMLElement.getStepNumber() + ")");
                    }
                } else {
                    // next action is an element list; display the category
                    mobjAppReqBlock.setAction("ElementListXML");
                    mobjAppReqBlock.getHTTPParmset().addHTTParameter("ESEC", lobjSwitch.getLinkToCategory());
                    AppLogger.logger.debug("Planning to execute display of category '" + lobjSwitch.getLinkToCategory() + "'");
                    lbFoundElement = true;
                }

                // no more processing; once the switch is found, we should be done...
                break;
            }
        }

        if (!lbFoundElement) {
            AppLogger.logger.debug("No switch found that matches value " + lsCompareString);
            // No match is reported as returned text, not an exception. The caller must check for a
            // non-null result.
            return "Unable to determine next processing step; no switch found that matches value " + lsCompareString + ".";
        } else {
            return null;
        }
    }    

    /************************************************************************
     * getSwitchType
     ************************************************************************/  
    private String getSwitchType() {

        // determine our return type from the element's "select" query, if any.
        if (mobjXMLElement.hasQuery()) {
            XMLQueryObject lobjXMLQueryObject = (XMLQueryObject)mobjXMLElement.getElementQueries().get("select");

            if ( lobjXMLQueryObject != null ) {
                // An empty return type on the "select" query means "resultset".
                return lobjXMLQueryObject.getReturnType().equals("") ? "resultset" : lobjXMLQueryObject.getReturnType();
            } else {
                // An element with queries but no "select" query is still treated as a result set
                // switch.
                return "resultset";
            }
        } else {
            // With no query at all, switches compare request parameters.
            return "url";
        }
    }
   
    /************************************************************************
     * getQueryResult
     * @return SQLRecord object with 1st row of the retrieval query. 
     * @throws Exception
     ************************************************************************/  
    private SQLRecord getQueryResult() throws Exception {

        DBObject   lobjRptData              = null; 
        RPSessionResults lobjRPSessionResults = null;

        // Get a data access object.
        lobjRptData = mobjAppReqBlock.gobjGetDBObject();

        // run the element's query, then grab the first record
        try {
            lobjRPSessionResults = super.getReportData(lobjRptData);
            // Only the first row is used; any further rows are never read.
            return lobjRPSessionResults.gobjGetNextLine();
        } finally {
            // The data object is closed whether or not the query succeeded.
            lobjRptData.close();
        }
        
    }
}
