package com.ralrazo.openpoint;

/**
 * 
 * 
 * HTMLPage_RunSQL 
 * 
 * Handles elements of type "Run SQL." These elements do not create reports as other elements do;  they simply
 * execute a SQL query.   
 * 
 * The object first checks for the presence of a "session" query - denoting that the query should set a session-
 * level variable.   If this exists, it will be executed; else, a regular Update element is processed.
 *
 * 
 */
public class HTMLPage_RunSQL extends HTMLPage {

    /**
     * Class name constant; nothing in this class reads it.
     */
    private static final String MS_CLASSNAME = "HTMLPage_RunSQL";

    private AppReqBlock mobjAppReqBlock = null;                // reference to the app req block object

    /********************************************************************************************************
     *   HTMLPage_RunSQL (constructor)
     ********************************************************************************************************
     */
    /**
     * Constructor
     * 
     * @param aobjAppReqBlock  current application reqblock.
     * @throws Exception
     */
    public HTMLPage_RunSQL(AppReqBlock aobjAppReqBlock) throws Exception {
        super(aobjAppReqBlock);

        mobjAppReqBlock = aobjAppReqBlock;
        // The element is chosen by the ordinal step taken from the "S" request parameter. It may
        // come back null, which gsRunSQL reports as not existing or access denied.
        int miCurrentStep = CommonRtns.atoi((String)super.mobjHTTPParmset.getHTTPParameters().get("S"));
        super.mobjXMLElement = super.getXMLElement(miCurrentStep);
    }

    /********************************************************************************************************
     *   gsRunSQL
     ********************************************************************************************************
     */
    /**
     * Runs the SQL defined in the current element.  If the element has a "session" query, it is used to set
     * session attributes; otherwise the element is processed as an update.
     * 
     * Unlike other Display elements, we're not creating a record set report; instead, we're running an update.
     * 
     * @return  True if further display steps are required as part of this element.
     * @throws Exception
     */
    public boolean gsRunSQL() throws Exception {

        boolean hasFollowOnElement = false;

        try {
            if (mobjXMLElement == null) {
                throw new Exception("This feature does not exist or access is denied.");
            } else {
                // An empty follow-on name means no follow-on. The result is returned to the caller
                // so it knows whether more display steps come next.
                if (!mobjXMLElement.getFollowOnElement().equals("")) {
                    hasFollowOnElement = true;
                } else {
                    hasFollowOnElement = false;
                }

                // An inner NullPointerException becomes a "Server is busy" message. That catch has
                // to come before the general Exception catch, because Java rejects a subclass
                // catch that follows its superclass.
                try {
                    // A "session" query takes priority over the update path. An element with both
                    // kinds of query only sets session attributes.
                    if (mobjXMLElement.hasQuery()   && mobjXMLElement.getElementQueries().containsKey("session") ) {
                        try {
                            AppLogger.logger.debug("Planning to execute Run SQL session query.");
                            SessionAttributes lobjSessionAttributes = new SessionAttributes(mobjAppReqBlock, this.mobjXMLElement);
                            lobjSessionAttributes.setSessionAttributes("session", false);
                        } catch (Exception lobjException) {
                            // Only the message is carried on. The original exception type and
                            // stack trace are dropped here and at each outer rethrow.
                            throw new Exception(lobjException.getMessage());
                        }
                    } else {
                        try {
                            AppLogger.logger.debug("Planning to execute Run SQL query.");
                            HTMLPage_Update lobjHTMLPage_Update = new HTMLPage_Update(mobjAppReqBlock);
                            // The flag is the inverse of the follow-on check, so it is true only
                            // when the element names no follow-on element.
                            lobjHTMLPage_Update.gsDisplayUpdateResult("SPExec",!hasFollowOnElement); 
                        } catch (Exception lobjException) {
                            throw new Exception("Unable to run SQL. Error: " + lobjException.getMessage()) ;
                        }
                    }
                    
                }
                catch (NullPointerException lobjNullPointerException) {
                    throw new Exception("Server is busy; please retry");
                }
                catch (Exception lobjException) {
                    throw new Exception(lobjException.getMessage()) ;
                }
                
                // once the query is executed, we need to check for follow on steps and do so if so directed
                if (hasFollowOnElement) {
                    // This is reached only after the session or update query returned without
                    // throwing. A failed query never sets a follow-on.
                    super.setFollowOn();
                }
                
            }           
       } catch(Exception lobjException) {
            throw new Exception(lobjException.getMessage()) ;
        }  

       return hasFollowOnElement;
       
    }
    
}
