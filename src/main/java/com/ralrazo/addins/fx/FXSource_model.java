package com.ralrazo.addins.fx;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.OpenPointAddin;
import com.ralrazo.openpoint.QueryResultMessage;
import com.ralrazo.xml.XMLElementParameter;

import java.util.List;
import java.util.ListIterator;

public class FXSource_model extends OpenPointAddin {

  //Get the class name so it can be used for log entries
  private static final String        MS_CLASSNAME = "fx.FXSource_model";
  
  public FXSource_model(AppReqBlock aobjAppReqBlock) throws Exception {
    super(aobjAppReqBlock);
  }
  
  /*
  FUNCTIONS
  */
  public QueryResultMessage insertFXSource(List alParmList) throws Exception {
    
    //Create the db object
    DBObject lobjDBObject = null;
    
    //Local variables
    int liRowsAffected = 0;
    
    //Check for the parameters
    try {
      // A null list throws from isEmpty(). The catch below turns that into a failure message, as
      // it does for every validation error.
      if (alParmList.isEmpty() == true)
        throw new Exception("No parameters were passed to insertFXSource method. 3 were expected.");
      else {
        ListIterator i = alParmList.listIterator();
        while (i.hasNext()) {
          XMLElementParameter lobjXMLElementParameter = (XMLElementParameter)i.next();
          // nextIndex() is read after next(), so the first element yields 1 and the second yields
          // 2. Elements past the second match no case and are ignored here.
          switch (i.nextIndex()) {
            case 1:
              if (lobjXMLElementParameter.getParameterID().equals("FXSourceID") == true)
                this.setFXSourceID(lobjXMLElementParameter.getParameterValue());
              else
                throw new Exception("The first parameter must be FXSourceID.");
              break;
            case 2:
              if (lobjXMLElementParameter.getParameterID().equals("FXSourceName") == true)
                this.setFXSourceName(lobjXMLElementParameter.getParameterValue());
              else
                throw new Exception("The second parameter must be FXSourceName.");
              break;
          }
        }
      }
      
      //Check for add-ins before using Advanced Security or any other add-in
      if (mobjAppGlobal.isAddInInstalled("advsec") == true) {
        // Audit fields are filled only when the advsec add-in is installed. Otherwise they keep
        // whatever values this object already held, and the INSERT leaves them out.
        this.setModiWho();
        this.setAddWho();
        // One timestamp is shared, so AddWhen and ModiWhen of a new row are always identical.
        msTimeStamp = CommonRtns.gfsGetCurrDate();
        this.setModiWhen(msTimeStamp);
        this.setAddWhen(msTimeStamp);
      }
    } catch (Exception lobjException) {
      //Set the error message
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE,"The FX Source was not added. " + lobjException.getMessage(),true);
      // A validation failure returns before any database access. It sets error code 2 on the
      // shared message object and writes no log entry.
      return mobjQueryResultMessage;
    }
    
    //Try to insert the record
    try {
      //Create the sql statement
      String lsSQL = null;
      // The column list must match the add-in check above. The audit columns are written only when
      // the same advsec test that filled them is true.
      if (mobjAppGlobal.isAddInInstalled("advsec") == true)
        lsSQL = new StringBuffer().
                  append("INSERT INTO FXSources (FXSourceID, FXSourceName, AddWho, AddWhen, ModiWho, ModiWhen) VALUES ('").
                  append(escapeSQL(msFXSourceID)).append("', " ).
                  append("'").append(escapeSQL(msFXSourceName)).append("', ").
                  append("'").append(escapeSQL(msAddWho)).append("', ").
                  append("'").append(escapeSQL(msAddWhen)).append("', ").
                  append("'").append(escapeSQL(msModiWho)).append("', ").
                  append("'").append(escapeSQL(msModiWhen)).append("')").toString();
      else
        lsSQL = new StringBuffer().
                  append("INSERT INTO FXSources (FXSourceID, FXSourceName) VALUES ('").
                  append(escapeSQL(msFXSourceID)).append("', " ).
                  append("'").append(escapeSQL(msFXSourceName)).append("')").toString();

      //Get a database object
      lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
      //Execute the query
      liRowsAffected = lobjDBObject.executeActionSP(lsSQL);
      
      if (mobjAppGlobal.isAddInInstalled("advsec") == true)
        ;
      
      // Only exactly one affected row counts as success. Zero, or more than one, reports code 2
      // without the error flag.
      if (liRowsAffected == 1)
        mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully added.",false);
      else
        mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The system was unable to add the FX Source.", false);
    } catch (Exception lobjException) {
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "insertFXSource", 1, 3, lobjException.getMessage(),lobjException,null);
      //Return the report error
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE,"The FX Source was not added. " + lobjException.getMessage(),true);
    } finally {
      if (lobjDBObject != null)
        lobjDBObject.close();
    }

    return mobjQueryResultMessage;
  }

  /**
   * Parameters must arrive in exactly this order: NewFXSourceID, FXSourceID, FXSourceName. A
   * fourth element hits the default case and aborts before any SQL runs.
   */
  public QueryResultMessage updateFXSource(List alParmList) throws Exception {
    
    //Create the db object
    DBObject lobjDBObject = null;
    
    //Local variables
    int liRowsAffected = 0;
    
    //Check for the parameters
    try {
      if (alParmList.isEmpty() == true)
        throw new Exception("No parameters were passed to updateFXSource method. 3 were expected.");
      else {
        ListIterator i = alParmList.listIterator();
        while (i.hasNext()) {
          XMLElementParameter lobjXMLElementParameter = (XMLElementParameter)i.next();
          switch (i.nextIndex()) {
            case 1:
              if (lobjXMLElementParameter.getParameterID().equals("NewFXSourceID") == true)
                this.setNewFXSourceID(lobjXMLElementParameter.getParameterValue());
              else
                throw new Exception("The first parameter must be NewFXSourceID.");
              break;
            case 2:
              if (lobjXMLElementParameter.getParameterID().equals("FXSourceID") == true)
                this.setFXSourceID(lobjXMLElementParameter.getParameterValue());
              else
                throw new Exception("The second parameter must be FXSourceID.");
              break;
            case 3:
              if (lobjXMLElementParameter.getParameterID().equals("FXSourceName") == true)
                this.setFXSourceName(lobjXMLElementParameter.getParameterValue());
              else
                throw new Exception("The third parameter must be FXSourceName.");
              break;
            default:
              throw new Exception("Too many parameters were passed to updateFXSource.  "+alParmList.size()+" were passed.  3 were expected.  Check the element parameters in the XML file.");
          }
        }
      }
      
      //Check for add-ins before using Advanced Security or any other add-in
      if (mobjAppGlobal.isAddInInstalled("advsec") == true) {
        // Only the modifier fields are refreshed on update. AddWho and AddWhen are never written
        // by this method.
        this.setModiWho();
        msTimeStamp = CommonRtns.gfsGetCurrDate();
        this.setModiWhen(msTimeStamp);
      } //check for add-ins installed
    } catch (Exception lobjException) {
      //Set the error message
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE,"The FX Source was not updated. " + lobjException.getMessage(),true);
      // Same rule as insert: a validation failure returns without logging or touching the
      // database.
      return mobjQueryResultMessage;
    }
    
    //Try to update the record
    try {
      //Create the sql statement
      String lsSQL = "UPDATE FXSources SET ";

      if (!msNewFXSourceID.equals(msFXSourceID))
        lsSQL = lsSQL + "FXSourceID="+"'"+escapeSQL(msNewFXSourceID)+"', ";

      // Every value put into the statement passes through escapeSQL so that embedded quotes stay
      // inside the literal.
      lsSQL = lsSQL + "FXSourceName="+"'"+escapeSQL(msFXSourceName)+"'";

      if (mobjAppGlobal.isAddInInstalled("advsec") == true)
        lsSQL = lsSQL + ", ModiWho="+"'"+escapeSQL(msModiWho)+"', ModiWhen="+"'"+escapeSQL(msModiWhen)+"'";

      lsSQL = lsSQL + " WHERE FXSourceID="+"'"+escapeSQL(msFXSourceID)+"'";
      
      //Get a database object
      lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
      //Execute the query
      liRowsAffected = lobjDBObject.executeActionSP(lsSQL);
      
      if (mobjAppGlobal.isAddInInstalled("advsec") == true)
        ;
      
      if (liRowsAffected == 1)
        mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully updated.",false);
      else
        mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The system was unable to update the FX Source.", false);
    } catch (Exception lobjException) {
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "updateFXSource", 1, 3, lobjException.getMessage(),lobjException,null);
      //Return the report error
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not updated. " + lobjException.getMessage(),true);
    } finally {
      if (lobjDBObject != null)
        lobjDBObject.close();
    }

    return mobjQueryResultMessage;
  }

  public QueryResultMessage deleteFXSource(List alParmList) throws Exception {

    //Try to delete the record
    try {
      // The single placeholder is bound from alParmList by the base class. The list is expected to
      // hold just the FXSourceID.
      super.setSQL("DELETE FROM FXSources WHERE FXSourceID=?");
      super.setParameters(alParmList);
      // The result message comes from the base class, not from mobjQueryResultMessage.
      return super.executeDelete();    
    } catch (Exception lobjException) {
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "deleteFXSource", 1, 3, "Unable list FX Sources.",lobjException,null);
      //Return the report error
      throw new Exception(lobjException.getMessage());
    }
  }

  /** ************************************
   *  WARNING: METHOD IS DEPRECATED
   *           USE deleteFXSource
   * ************************************
   */
  public QueryResultMessage deleteFXSource_DEPRECATED(List alParmList) throws Exception {

    //Create the db object
    DBObject lobjDBObject = null;
    
    //Local variables
    int liRowsAffected = 0;
    
    //Check for the parameters
    try {
      if (alParmList.isEmpty() == true)
        throw new Exception("No parameters were passed to deleteFXSource method. 1 was expected.");
      else {
        ListIterator i = alParmList.listIterator();
        while (i.hasNext()) {
          XMLElementParameter lobjXMLElementParameter = (XMLElementParameter)i.next();
          // Unlike insert, any element after the first aborts the call through the default case.
          switch (i.nextIndex()) {
            case 1:
              if (lobjXMLElementParameter.getParameterID().equals("FXSourceID") == true)
                this.setFXSourceID(lobjXMLElementParameter.getParameterValue());
              else
                throw new Exception("The first parameter must be FXSourceID.");
              break;
            default:
              throw new Exception("Too many parameters were passed to deleteFXSource. "+alParmList.size()+" were passed. 1 was expected. Check the element parameters in the XML file.");
          } //switch
        }
      }
      
      //Get timestamp
      msTimeStamp = CommonRtns.gfsGetCurrDate();
      
    } catch (Exception lobjException) {
      //Set the error message
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE,"The FX Source was not deleted. " + lobjException.getMessage(),true);
      return mobjQueryResultMessage;
    }
    
    //Try to delete the record
    try {
      //Create the sql statement
      String lsSQL = "DELETE FROM FXSources WHERE FXSourceID='"+escapeSQL(msFXSourceID)+"'";

      //Get a database object
      lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
      //Execute the query
      liRowsAffected = lobjDBObject.executeActionSP(lsSQL);
      // Writes to standard output on every call, in addition to the result message.
      System.out.println("FXSources rowsaffected="+liRowsAffected);
      
      if (mobjAppGlobal.isAddInInstalled("advsec") == true)
        ;
      
      // A missing row is reported with code 0 but with the error flag set. Callers must check the
      // flag as well as the code to spot that case.
      if (liRowsAffected == 1)
        mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully deleted.",false);
      else
        mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "The system was unable to find the FX Source you selected.", true);
    } catch (Exception lobjException) {
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "deleteFXSource", 1, 3, lobjException.getMessage(),lobjException,null);
      //Return the report error
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not deleted. " + lobjException.getMessage(),true);
    } finally {
      if (lobjDBObject != null)
        lobjDBObject.close();
    }

    return mobjQueryResultMessage;
  }

  public SQLResultSet listFXSources(List alParmList) throws Exception {
    //Try to list the records
    try {
      // Placeholders are bound in list order, so the first parameter is SourceID and the second is
      // Date. The alias exposes FXSourceID a second time under the name NewFXSourceID.
      super.setSQL("SELECT FXSourceID AS NewFXSourceID, FXSources.* FROM FXSources WHERE SourceID=? AND Date=?");
      super.setParameters(alParmList);
      return super.executeQuery();      
    } catch (Exception lobjException) {
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listFXSources", 1, 3, "Unable list FX Sources.",lobjException,null);
      //Return the report error
      throw new Exception(lobjException.getMessage());
    }
  }

  /**
   * The result set is returned open, and closing it, with its database object, falls to the caller.
   */
  public SQLResultSet lookFXSources() throws Exception {
    //Create strings for parameters
    String lsResponseType = "";

    String lsSQL = "";

    //Create the db object
    DBObject lobjDBObject = null;
    
    //Try to list the records
    try {
      //Check the response type to see what is to be returned
      if ( lsResponseType.equalsIgnoreCase("NOALL") )
        lsSQL = "SELECT FXSourceID AS CHOICE_VALUE, " +
                "\tFXSourceName AS CHOICE_TEXT " +
                "FROM FXSources " +
                "ORDER BY CHOICE_TEXT";
      else if ( lsResponseType.equalsIgnoreCase("ALL") )
        lsSQL = "SELECT " +
                "\t'ALL' AS CHOICE_VALUE, " +
                "\t'All FX Sources' AS CHOICE_TEXT " +
                "UNION " +
                "SELECT " +
                "\tFXSourceID AS CHOICE_VALUE, " +
                "\tFXSourceName AS CHOICE_TEXT " +
                "FROM FXSources " +
                "ORDER BY CHOICE_TEXT ";
      else
        lsSQL = "SELECT FXSourceID, " +
                "\tFXSourceName " +
                "FROM FXSources " +
                "ORDER BY FXSourceName";
      
      //Get a database object
      lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
      //Execute the query; the database object is closed with the result set
      mobjSQLResultSet = lobjDBObject.executeSelectSP(lsSQL);
      mobjSQLResultSet.setDBObject(lobjDBObject);
      return mobjSQLResultSet;
      
    } catch (Exception lobjException) {
      if (lobjDBObject != null)
        lobjDBObject.close();
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "lookFXSources", 1, 3, "Unable return FX Sources.",lobjException,null);
      //Return the report error
      throw new Exception(lobjException.getMessage());
    }
  }

  //NOTE:  The property values may be overwritten so do NOT use these any where else on this page
  public QueryResultMessage selectFXSource(String asFXSourceID) throws Exception {

    //Create the db object
    DBObject lobjDBObject = null;
    //Create the SQL result set object
    SQLResultSet lobjSQLResultSet = null;
    //Create the SQL record object
    SQLRecord lobjSQLRecord = null;
    //Create a SQL string
    String lsSQL = "";

    //Set the FXSourceID property value from the passed in variable
    this.setFXSourceID(asFXSourceID);
    
    //Try to run the sql
    try {
    
      //Get a database object
      lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
    
      //Build the sql statement
      lsSQL = "SELECT * FROM FXSources WHERE FXSourceID='"+escapeSQL(msFXSourceID)+"'";
      
      //Run the sql statement
      lobjSQLResultSet = lobjDBObject.executeSelectSP(lsSQL);
      
      //Loop records
      while (lobjSQLResultSet.next()) {
        //Get the current record so we can get the values
        lobjSQLRecord = lobjSQLResultSet.getSQLRecord();
        
        //Get the values for the record
        msFXSourceName = (String)lobjSQLRecord.get("FXSourceName");
        // With no matching row the loop never runs. These fields then keep earlier values, and the
        // success message is still set. With several rows, the last one wins.
        msAddWho = (String)lobjSQLRecord.get("AddWho");
        msAddWhen = (String)lobjSQLRecord.get("AddWhen");
        msModiWho = (String)lobjSQLRecord.get("ModiWho");
        msModiWhen = (String)lobjSQLRecord.get("ModiWhen");
        
        // Record values are echoed to standard output for each row read.
        System.out.println("ID="+msFXSourceID);
        System.out.println("Name="+msFXSourceName);      
        System.out.println("AddWho="+msAddWho);             
        System.out.println("AddWhen="+msAddWhen);
        System.out.println("ModiWho="+msModiWho);             
        System.out.println("ModiWhen="+msModiWhen);                        
      } //while next
      
      //Set the success message
      mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "FX Source successfully retrieved.",false);

    } catch (Exception lobjException) {
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "selectFXSource", 1, 3, "Unable to retrieve FX Source.",lobjException,null);
      //Return the report error
      mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The FX Source was not retrieved. " + lobjException.getMessage(),true);
      
    } finally {
      // Closed in finally so the result set is released on both the success and the error path.
      if (lobjSQLResultSet != null)
        lobjSQLResultSet.close();
      if (lobjDBObject != null)
        lobjDBObject.close();

      lobjSQLResultSet = null;
    }

    //Return the QueryResultMessage object
    return mobjQueryResultMessage;
  }

  //Double single quotes so values cannot break out of SQL string literals
  private static String escapeSQL(String asValue) {
    // Example: the value a'b becomes a''b, which SQL reads back as a'b. A null value is passed
    // through as null.
    return asValue == null ? null : asValue.replace("'", "''");
  }

  /*
  ACCESSOR METHODS
  */
  private void setFXSourceID(String asFXSourceID) throws Exception{
    // The value is trimmed before both the blank check and storage, so "  X " is stored as "X". A
    // null argument throws from trim(), which callers catch as a validation failure.
    if (asFXSourceID.trim().equals("") == true)
      throw new Exception("The FX Source ID may not be blank.");
    else
      msFXSourceID = asFXSourceID.trim();
  }

  private void setNewFXSourceID(String asNewFXSourceID) throws Exception{
    // Same rule as setFXSourceID: a blank or whitespace-only value is rejected, and the stored
    // value is trimmed.
    if (asNewFXSourceID.trim().equals("") == true)
      throw new Exception("The new FX Source ID may not be blank.");
    else
      msNewFXSourceID = asNewFXSourceID.trim();
  }

  private void setFXSourceName(String asFXSourceName) throws Exception{
    if (asFXSourceName.trim().equals("") == true)
      throw new Exception("The FX Source Name may not be blank.");
    else
      msFXSourceName = asFXSourceName.trim();
  }

  private void setModiWho() throws Exception {
     // The session key is the trimmed servlet name plus "-UserName". For a servlet named "fx" that
     // gives "fx-UserName". If no such attribute exists, msModiWho becomes null.
     msModiWho=(String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-UserName");
  }  

  private void setAddWho() throws Exception {
     // Uses the same session key as setModiWho, so the creator and the modifier of a new row are
     // the same user.
     msAddWho=(String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-UserName");
  }
  
  /**
   * Stored as given, without validation. The timestamp string comes from
   * CommonRtns.gfsGetCurrDate() in this class.
   */
  private void setAddWhen(String asTimeStamp) {
    msAddWhen=asTimeStamp;
  }

  private void setModiWhen(String asTimeStamp) {
    msModiWhen=asTimeStamp;
  }

} //class
