package com.ralrazo.addins.fx;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.DBObject;

/**
 * Thin reader for the Currencies table. It keeps the request block and uses it to get a database
 * object on each call.
 */
public class ListCurrencies {
  
  //Get the class name so it can be used for log entries
  private static final String MS_CLASSNAME = "fx.ListCurrencies";

  private SQLResultSet mobjSQLResultSet = null;

  private AppReqBlock mobjAppReqBlock = null;
  private AppGlobal mobjAppGlobal = null;
  
  /**
   * The request block must not be null, because the application global object is taken from it
   * right away.
   */
  public ListCurrencies(AppReqBlock aobjAppReqBlock) {
    //Keep the request block
    mobjAppReqBlock=aobjAppReqBlock;
    
    //Get the application global object from the request block
    mobjAppGlobal=mobjAppReqBlock.gobjGetAppGlobal();
  }
  
  /**
   * Returns every column and row of Currencies in no set order. The caller owns the returned
   * result set and must close it.
   */
  public SQLResultSet getSQLResultSet() throws Exception {

    //Create the db object
    DBObject lobjDBObject = null;
    
    //Try to list the records
    try {
      //Get a database object
      lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
      //Execute the query; the database object is closed with the result set
      mobjSQLResultSet = lobjDBObject.executeSelectSP("SELECT * FROM Currencies");
      mobjSQLResultSet.setDBObject(lobjDBObject);
      return mobjSQLResultSet;
      
    } catch (Exception lobjException) {
      if (lobjDBObject != null)
        lobjDBObject.close();
      //Log the error message
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, MS_CLASSNAME, 1, 3, "Unable to list currencies.",lobjException,null);
      //Return the report error
      throw new Exception(lobjException.getMessage());
    }
  }

}
