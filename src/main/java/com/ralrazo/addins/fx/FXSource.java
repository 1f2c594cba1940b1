/*
 * Handles adding, changing, removing and reading rows of the FXSources table for one request,
 * building SQL text from positional XMLElementParameter lists. Each write method first checks its
 * parameters into the private member fields through trimming setters, then builds SQL from those
 * fields, runs it on a DBObject taken from the request block and closes that DBObject. Outcomes go
 * into one QueryResultMessage owned by the instance, so each call overwrites the previous outcome
 * and the same object is returned every time. The list and lookup methods instead return an
 * SQLResultSet that keeps its DBObject open for the caller. When the "advsec" add-in is installed,
 * insert and update also write audit user and time columns.
 */
package com.ralrazo.addins.fx;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.QueryResultMessage;
import com.ralrazo.xml.XMLElementParameter;

import java.util.List;
import java.util.ListIterator;

/**
 * Instances carry state: member fields pass values from a call's validation step into its SQL, and
 * they can still hold values left by an earlier call on the same instance.
 */
public class FXSource{

    /**
     * Class name passed to the application log so that entries from this class can be told apart.
     */
    private static final String MS_CLASSNAME = "fx.FXSource";
    /**
     * Holds the most recent result set from listFXSources or lookFXSources; the DBObject behind it
     * is released through that result set, not by this class.
     */
    private SQLResultSet mobjSQLResultSet = null;
    private AppReqBlock mobjAppReqBlock = null;
    private AppGlobal mobjAppGlobal = null;
    /**
     * Single outcome object reused by insert, update, delete and select; each call overwrites its
     * status and text and returns this same instance.
     */
    private QueryResultMessage mobjQueryResultMessage = null;
    private String msFXSourceID = null;
    /**
     * Set only by updateFXSource, where it holds the target ID while msFXSourceID names the row
     * being changed.
     */
    private String msNewFXSourceID = null;
	private String msFXSourceName = null;
    private String msAddWho = null;
    private String msAddWhen = null;
    private String msModiWho = null;
    private String msModiWhen = null;
    /**
     * One current-date value shared by the audit setters, so AddWhen and ModiWhen get the
     * identical timestamp on insert.
     */
    private String msTimeStamp = null;

    //Function: FXSource
    //Description:  constructor
    public FXSource(AppReqBlock aobjAppReqBlock){
        // The message object is created once here, so a caller holding an earlier return value
        // sees it change on the next call.
        mobjQueryResultMessage = new QueryResultMessage();
        this.mobjAppReqBlock = aobjAppReqBlock;
        // Kept because the methods check add-in installation, write to the log and read the
        // servlet name through it.
        this.mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
    }

    //*************Insert Function********************//

    //Function: insertFXSource
    //Description:  adds a new FX Source record
    public QueryResultMessage insertFXSource(List alParmList) throws Exception {
        DBObject lobjDBObject = null;
        int liRowsAffected = 0;

        //validate passed in parameters (FXSourceID and FXSourceName)
        try{
            // An empty list throws here and is handled by the catch below; a null list fails in
            // isEmpty() with a NullPointerException, which the same catch handles.
            if (alParmList.isEmpty()) {
                throw new Exception("No parameters were passed to insertFXSource method. 3 were expected.");
            }
            else{
                ListIterator li = alParmList.listIterator();
                while(li.hasNext()){
                    XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) li.next();
                    // After next() returns the element at index 0, nextIndex() is 1, so case 1
                    // matches the first element and case 2 the second; parameters are checked by
                    // position, not found by name.
                    switch(li.nextIndex()){
                        case 1:
                            // A mismatched ID throws here, and the setter also throws for a blank
                            // value; either exception reaches the catch below.
                            if (lobjXMLElementParameter.getParameterID().equals("FXSourceID"))
                                setFXSourceID(lobjXMLElementParameter.getParameterValue());
                            else
                                throw new Exception ("The first parameter must be FXSourceID.");

                            break;
                        case 2:
                            if (lobjXMLElementParameter.getParameterID().equals("FXSourceName"))
                                setFXSourceName(lobjXMLElementParameter.getParameterValue());
                            else
                                throw new Exception ("The second parameter must be FXSourceName.");
                            break;
                        }
                    }
                    // Audit values are filled only when advsec is installed, matching the longer
                    // INSERT that is chosen below under the same test.
                    if(mobjAppGlobal.isAddInInstalled("advsec")){
                        setModiWho();
                        setAddWho();
                        // A single date read feeds both ModiWhen and AddWhen, so a new row starts
                        // with equal add and modify times.
                        msTimeStamp = CommonRtns.gfsGetCurrDate();
                        setModiWhen(msTimeStamp);
                        setAddWhen(msTimeStamp);
                    }
            }
        }
        catch(Exception liException) {
            // Validation failures return here before any database access and, unlike database
            // errors, are not written to the application log.
            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not added. " + liException.getMessage(), true);
            return mobjQueryResultMessage;
        }

        //call the insert routine and return result string to caller
        try{
            String lsSQL =null;
            if(mobjAppGlobal.isAddInInstalled("advsec")){
                // Each value is passed through escapeSQL and wrapped in single quotes; for example
                // a name O'Neil is written into the statement as 'O''Neil'.
                lsSQL="INSERT INTO FXSources (FXSourceID, FXSourceName, AddWho, AddWhen, ModiWho, ModiWhen) VALUES ('"+ escapeSQL(msFXSourceID) +"', " + "'"+ escapeSQL(msFXSourceName) +"', " + "'"+ escapeSQL(msAddWho) +"', " + "'"+ escapeSQL(msAddWhen) +"', " + "'"+ escapeSQL(msModiWho) +"', " + "'"+ escapeSQL(msModiWhen) +"')";
            }
            else{
                lsSQL="INSERT INTO FXSources (FXSourceID, FXSourceName) VALUES ('"+ escapeSQL(msFXSourceID) +"', " + "'"+ escapeSQL(msFXSourceName) +"')";
            }

            // A DBObject is obtained only after validation has passed; the finally block below
            // closes it whether the statement succeeds or throws.
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            liRowsAffected = lobjDBObject.executeActionSP(lsSQL);

            if(mobjAppGlobal.isAddInInstalled("advsec"))
                ;

            // Exactly one affected row counts as success; zero or several rows give a FAILURE
            // outcome without an exception.
            if(liRowsAffected == 1){
                mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully added.", false);
            }
            else{
                mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The system was unable to add the FX Source.", false);
            }

//            on exception, write the error to the application log and set an error message.
        }
        catch(Exception liException) {

            // Database errors are logged together with the exception before being turned into a
            // FAILURE message.
            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "insertFXSource", 1L, 3, liException.getMessage(), liException, null);

            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not added. " + liException.getMessage(), true);
        }
        finally{
            // The null check covers gobjGetDBObject throwing before anything was assigned.
            if (lobjDBObject != null)
                lobjDBObject.close();
        }
        return mobjQueryResultMessage;
    }

    //*************Update Function ********************//

    //Function: updateFXSource
    //Description:  updates an existing FX Source
    public QueryResultMessage updateFXSource(List alParmList) throws Exception {
        DBObject lobjDBObject = null;
        int liRowsAffected = 0;

        //validate passed in parameters (we expect three parms - NewFXSourceID, FXSourceID and FXSourceName)
        try{
            // Same empty and null handling as in insert; either case ends in the first catch with
            // nothing sent to the database.
            if (alParmList.isEmpty()) {
                throw new Exception("No parameters were passed to updateFXSource method. 3 were expected.");
            }
            else{
                ListIterator li = alParmList.listIterator();
                while(li.hasNext()){
                    XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) li.next();
                    // Same positional scheme as insert, with three slots: NewFXSourceID first,
                    // then FXSourceID, then FXSourceName.
                    switch(li.nextIndex()){
                        case 1:
                            if (lobjXMLElementParameter.getParameterID().equals("NewFXSourceID"))
                                setNewFXSourceID(lobjXMLElementParameter.getParameterValue());
                            else
                                throw new Exception ("The first parameter must be NewFXSourceID.");

                            break;
                        case 2:
                            if (lobjXMLElementParameter.getParameterID().equals("FXSourceID"))
                                setFXSourceID(lobjXMLElementParameter.getParameterValue());
                            else
                                throw new Exception ("The second parameter must be FXSourceID.");

                            break;
                        case 3:
                            if (lobjXMLElementParameter.getParameterID().equals("FXSourceName"))
                                setFXSourceName(lobjXMLElementParameter.getParameterValue());
                            else
                                throw new Exception ("The third parameter must be FXSourceName.");
                            break;
                        default:
                            // A fourth element reaches default and stops the update; the message
                            // reports the real list size, for example 4 were passed.
                            throw new Exception ("Too many parameters were passed to updateFXSource.  " + alParmList.size() + " were passed.  3 were expected.  Check the element parameters in the XML file.");
                    }
                }
                // Only the modify audit fields are set, so AddWho and AddWhen never appear in the
                // UPDATE.
                if(mobjAppGlobal.isAddInInstalled("advsec")){
                    setModiWho();
                    msTimeStamp = CommonRtns.gfsGetCurrDate();
                    setModiWhen(msTimeStamp);
                }
            }
        }
        catch(Exception liException) {
            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not updated. " + liException.getMessage(), true);
            return mobjQueryResultMessage;
        }

        //call the update routine and return result string to caller
        try{
            String lsSQL ="UPDATE FXSources SET ";
            // The key column is rewritten only when the IDs differ: NewFXSourceID B with
            // FXSourceID A gives UPDATE FXSources SET FXSourceID='B', FXSourceName='...' WHERE
            // FXSourceID='A'; with equal IDs only the name (and audit fields) are set.
            if(!msNewFXSourceID.equals(msFXSourceID))
                lsSQL += "FXSourceID='"+ escapeSQL(msNewFXSourceID) +"', " ;

            lsSQL +="FXSourceName='"+ escapeSQL(msFXSourceName) +"'";

            if(mobjAppGlobal.isAddInInstalled("advsec"))
                lsSQL +=", ModiWho='"+ escapeSQL(msModiWho) +"', ModiWhen='"+ escapeSQL(msModiWhen) +"'";

            // The WHERE clause always uses the old ID, so the row is matched by its key as it was
            // before the change.
            lsSQL += " WHERE FXSourceID='"+ escapeSQL(msFXSourceID)+"'";

            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            liRowsAffected = lobjDBObject.executeActionSP(lsSQL);

            if(mobjAppGlobal.isAddInInstalled("advsec"))
                ;

            // One matched row is success; zero, as with an unknown old ID, gives FAILURE.
            if(liRowsAffected == 1){
                mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully updated.", false);
            }
            else{
                mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The system was unable to update the FX Source.", false);
            }

//            on exception, write the error to the application log and set an error message.
        }
        catch(Exception liException) {

            mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "updateFXSource", 1L, 3, liException.getMessage(), liException, null);

            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not updated. " + liException.getMessage(), true);
        }
        finally{
            if (lobjDBObject != null)
                lobjDBObject.close();
        }

        return mobjQueryResultMessage;
    }


    //*************Delete Function********************//

    //Function: deleteFXSource
    //Description:  deletes an FX Source record
    public QueryResultMessage deleteFXSource(List alParmList)throws Exception{
        String lsSQL = "";
        DBObject lobjDBObject = null;
        int liRowsAffected = 0;
        //validate passed in parameters (we expect only 1 - the FX Source)
        try{
            // The delete takes exactly one parameter, the ID of the row to remove.
            if (alParmList.isEmpty()) {
                throw new Exception("No parameters were passed to deleteFXSource method. 1 was expected.");
            }
            else{
                ListIterator li = alParmList.listIterator();
                while(li.hasNext()){
                    XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) li.next();
                    switch(li.nextIndex()){
                        case 1:
                            if (lobjXMLElementParameter.getParameterID().equals("FXSourceID"))
                                setFXSourceID(lobjXMLElementParameter.getParameterValue());
                            else
                                throw new Exception ("The first parameter must be FXSourceID.");

                            break;
                        default:
                            // Any second element reaches default and stops the delete before the
                            // database is touched.
                            throw new Exception ("Too many parameters were passed to deleteFXSource. "+ alParmList.size() +" were passed. 1 was expected. Check the element parameters in the XML file.");
                    }
                }
                msTimeStamp = CommonRtns.gfsGetCurrDate();
            }
        }
        catch(Exception liException) {
            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not deleted. "+ liException.getMessage(), true);
            return mobjQueryResultMessage;
        }

        try{
            lsSQL = "DELETE FROM FXSources WHERE FXSourceID='"+ escapeSQL(msFXSourceID) +"'";

            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            liRowsAffected = lobjDBObject.executeActionSP(lsSQL);
            System.out.println("FXSources rowsaffected=" + liRowsAffected);

            if(mobjAppGlobal.isAddInInstalled("advsec"))
                ;

            // Exactly one deleted row is success.
            if(liRowsAffected == 1){
                mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully deleted.", false);
            }
            else{
                // When no row matched, the status is still SUCCESS, but with a not-found text and
                // the third argument set to true.
                mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "The system was unable to find the FX Source you selected.", true);
            }

//            on exception, write the error to the application log and set an error message.
        }
        catch(Exception liException) {
            // The exception is logged before being turned into a FAILURE message; the finally
            // block then closes the DBObject.
            mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "deleteFXSource", 1L, 3, liException.getMessage(), liException, null);

            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not deleted. "+ liException.getMessage(), true);
        }
        finally{
            if (lobjDBObject != null)
                lobjDBObject.close();
        }

        return mobjQueryResultMessage;

    }

   //*************List Function *********************//

    //Function: listFXSources
    //Description:  lists all FX Sources, or those matching the passed in parameters
    public SQLResultSet listFXSources(List alParmList) throws Exception{
        // FXSourceID is also returned under the alias NewFXSourceID, giving each row a column with
        // the same name as the first parameter of updateFXSource.
        String lsSQLSelectClause = "SELECT FXSourceID AS NewFXSourceID, FXSources.* FROM FXSources";
        String lsSQLWhereClause = "";
        DBObject lobjDBObject = null;

        try{
            //if parameters are passed in, create the WHERE clause from them
            if(alParmList != null && !alParmList.isEmpty()){
                lsSQLWhereClause=" WHERE";
                ListIterator li = alParmList.listIterator();
                while(li.hasNext()){
                    XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) li.next();
                    // Each parameter becomes a condition of the form ID='value' AND, using the
                    // parameter ID as the column name and passing only the value through
                    // escapeSQL.
                    lsSQLWhereClause += " " + lobjXMLElementParameter.getParameterID() + "='" + escapeSQL(lobjXMLElementParameter.getParameterValue()) + "' AND";
                }
                // Drops the trailing " AND" (4 characters): for one parameter FXSourceName=X the
                // text " WHERE FXSourceName='X' AND" becomes " WHERE FXSourceName='X'".
                lsSQLWhereClause = lsSQLWhereClause.substring(0, lsSQLWhereClause.length() - 4);
            }
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            mobjSQLResultSet = lobjDBObject.executeSelectSP(lsSQLSelectClause + lsSQLWhereClause);
            // The DBObject stays open after return, and the caller must close the result set to
            // release it.
            mobjSQLResultSet.setDBObject(lobjDBObject); // closed with the result set
            return mobjSQLResultSet;
        }
        catch(Exception liException){
            // On failure the DBObject is closed here, because no result set exists to own it.
            if (lobjDBObject != null)
                lobjDBObject.close();
            mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listFXSources", 1L, 3, "Unable list FX Sources.", liException, null);
            // Rethrown as a plain Exception carrying only the message; the original exception
            // survives only in the log entry.
            throw new Exception(liException.getMessage());
        }
    }

    //Function: lookFXSources
    //Description:  list all FX Sources
    public SQLResultSet lookFXSources() throws Exception{
        String asParm = "";
        String lsSQL = "";
        DBObject lobjDBObject = null;

        try{
            if(asParm.equalsIgnoreCase("NOALL")){
                // Choice-style rows alias the ID and name as CHOICE_VALUE and CHOICE_TEXT and sort
                // by the text.
                lsSQL = "SELECT FXSourceID AS CHOICE_VALUE,"
                        +" \tFXSourceName AS CHOICE_TEXT"
                        +" FROM FXSources"
                        +" ORDER BY CHOICE_TEXT";
            }
            else if(asParm.equalsIgnoreCase("ALL")){
                // The UNION puts a fixed ALL choice together with the table rows, and the ORDER BY
                // sorts the combined set by CHOICE_TEXT.
                lsSQL = "SELECT"
                        +" \t'ALL' AS CHOICE_VALUE,"
                        +" \t'All FX Sources' AS CHOICE_TEXT"
                        +" UNION"
                        +" SELECT"
                        +" \tFXSourceID AS CHOICE_VALUE,"
                        +" \tFXSourceName AS CHOICE_TEXT"
                        +" FROM FXSources"
                        +" ORDER BY CHOICE_TEXT ";
            }
            else{
                // Returns the raw FXSourceID and FXSourceName columns, ordered by name.
                lsSQL = "SELECT FXSourceID,"
                        +" \tFXSourceName"
                        +" FROM FXSources"
                        +" ORDER BY FXSourceName";
            }

            // Same ownership as in listFXSources: the result set takes the DBObject and closes it
            // when it is itself closed.
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            mobjSQLResultSet = lobjDBObject.executeSelectSP(lsSQL);
            mobjSQLResultSet.setDBObject(lobjDBObject); // closed with the result set
            return mobjSQLResultSet;
        }
        catch(Exception liException){
            if (lobjDBObject != null)
                lobjDBObject.close();
            mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "lookFXSources", 1L, 3, "Unable return FX Sources.", liException, null);
            throw new Exception(liException.getMessage());
        }
    }

    //*************Select Function ********************//

    //Function: selectFXSource
    //Description: selects a specific FX Source
    public QueryResultMessage selectFXSource(String asFXSourceID) throws Exception{
        DBObject lobjDBObject = null;
        SQLResultSet lobjSQLResultSet = null;
        SQLRecord lobjSQLRecord = null;

        SQLRecord r;
        String lsSQL = "";
        // The ID is set before the try, so a blank ID throws straight to the caller instead of
        // becoming a FAILURE message, and a null ID fails in trim() with a NullPointerException.
        setFXSourceID(asFXSourceID);


        //read the FX Source record and keep its values in the members
        try{
            lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
            lsSQL = "SELECT * FROM FXSources "
                    +"WHERE FXSourceID='"+ escapeSQL(msFXSourceID) +"'";
            lobjSQLResultSet = lobjDBObject.executeSelectSP(lsSQL);
            // Values are copied from each row in turn, so with several rows the last one wins;
            // with no rows the members keep what they held before and the status is still SUCCESS.
            while(lobjSQLResultSet.next()) {
                r = lobjSQLResultSet.getSQLRecord();
                // Each column value is cast to String; a value of another type raises
                // ClassCastException, which the catch below turns into FAILURE.
                msFXSourceName = (String)r.get("FXSourceName");
                msAddWho = (String)r.get("AddWho");
                msAddWhen = (String)r.get("AddWhen");
                msModiWho = (String)r.get("ModiWho");
                msModiWhen = (String)r.get("ModiWhen");
                System.out.println("ID=" + msFXSourceID);
                System.out.println("Name=" + msFXSourceName);
                System.out.println("AddWho=" + msAddWho);
                System.out.println("AddWhen=" + msAddWhen);
                System.out.println("ModiWho=" + msModiWho);
                System.out.println("ModiWhen=" + msModiWhen);
            }

            mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully retrieved.", false);


//            on exception, write the error to the application log and set an error message.
        }
        catch(Exception liException) {
            mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "selectFXSource", 1L, 3, "Unable to retrieve FX Source.", liException, null);

            mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not retrieved. "+ liException.getMessage(), true);
        }
        finally{
            // Both the result set and the DBObject are closed here, because all needed values have
            // already been copied into the members.
            if (lobjSQLResultSet != null)
              lobjSQLResultSet.close();
            if (lobjDBObject != null)
              lobjDBObject.close();

            lobjSQLResultSet = null;

        }
         return mobjQueryResultMessage;
    }

    //*************Private FX Source Procedures ********************//

    //Procedure: setFXSourceID
    //Description:  As we are using private members, this proc is used to
    //                  insure the value being assigned to the member is valid
    private void setFXSourceID(String asFXSourceID) throws Exception{
        // Trimming comes before the blank check, so an ID of only spaces is rejected and stored
        // IDs never carry surrounding spaces; a null argument throws NullPointerException from
        // trim().
        if (asFXSourceID.trim().equals(""))
            throw new Exception ("The FX Source ID may not be blank.");
        else
            msFXSourceID = asFXSourceID.trim();
    }

    //Procedure: setNewFXSourceID
    //Description:  As we are using private members, this proc is used to
    //                  insure the value being assigned to the member is valid
    private void setNewFXSourceID(String asNewFXSourceID) throws Exception{
        // Same rule as setFXSourceID: trimmed, non-blank, with null failing in trim().
        if (asNewFXSourceID.trim().equals(""))
            throw new Exception ("The new FX Source ID may not be blank.");
        else
            msNewFXSourceID = asNewFXSourceID.trim();
    }

    //Procedure: setFXSourceName
    //Description:  As we are using private members, this proc is used to
    //                  insure the value being assigned to the member is valid
    private void setFXSourceName(String asFXSourceName) throws Exception{
        // Same trim-then-check rule, for the name.
        if (asFXSourceName.trim().equals(""))
            throw new Exception ("The FX Source Name may not be blank.");
        else
            msFXSourceName = asFXSourceName.trim();
    }

    //Procedure: setModiWho
    //Description:  this proc is used to insert the username performing the transaction
    private void setModiWho() throws Exception{
        // The user name is read from the HTTP session under the trimmed servlet name plus
        // "-UserName", so servlet name app gives the key app-UserName; a missing attribute leaves
        // msModiWho null.
        msModiWho = (String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-UserName");
    }

    //Procedure: setAddWho
    //Description:  this proc is used to insert the username performing the transaction
    private void setAddWho() throws Exception{
        // Reads the same session key as setModiWho, so on insert AddWho and ModiWho are equal.
        msAddWho = (String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-UserName");
    }

    //Procedure: setAddWhen
    //Description:  this proc is used to insert the datetime the transaction
    //                  was performed
    private void setAddWhen(String asTimeStamp){
        msAddWhen = asTimeStamp;
    }

    //Procedure: setModiWhen
    //Description:  this proc is used to insert the datetime the transaction
    //                  was performed
    private void setModiWhen(String asTimeStamp){
        msModiWhen = asTimeStamp;
    }

    //Procedure: escapeSQL
    //Description:  doubles single quotes so the value can be placed inside a SQL string literal
    private static String escapeSQL(String asValue){
        // Null is returned unchanged instead of raising an exception.
        if (asValue == null)
            return null;
        // Doubling each single quote keeps the value inside its SQL string literal: a'b becomes
        // a''b.
        return asValue.replace("'", "''");
    }
}
