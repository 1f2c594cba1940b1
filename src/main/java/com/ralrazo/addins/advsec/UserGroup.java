package com.ralrazo.addins.advsec;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.QueryResultMessage;

/**
 * Holds UserGroups field values for validation. The setters are private, and the only public
 * operation is listUserGroups.
 */
public class UserGroup {

	private static final String MS_CLASSNAME = "advsec.UserGroup";
	
	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	private QueryResultMessage mobjQueryResultMessage = null;


	/*
	 * Variables to hold database fields
	 */
	private String msUserGroupID = null;
	private String msNewUserGroupID = null;
	private String msUserGroupName = null;
	private int miSecBit;

	private String msAddWho = null;
	private String msAddWhen = null;
	private String msModiWho = null;
	private String msModiWhen = null;
	private String msTimeStamp = null;
	
    public UserGroup(AppReqBlock aobjAppReqBlock) {
        mobjQueryResultMessage = new QueryResultMessage();
		
 		// assign the incoming request block
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();

    }

	
	public SQLResultSet listUserGroups() throws Exception {
		DBObject lobjDBObject = null;
		SQLResultSet lobjSQLResultSet = null; 
	
		try {
		  lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
		  // Selects every column, so the column set of the result follows the table definition.
		  lobjSQLResultSet = lobjDBObject.executeSelectSP("SELECT * FROM UserGroups");
		  lobjSQLResultSet.setDBObject(lobjDBObject); // closed with the result set
			
		} catch (Exception lobjException) {
		  if (lobjDBObject != null)
		    lobjDBObject.close();
		  mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listUserGroups", 1L, 3, "Unable to list currencies.", lobjException, null);
		  throw new Exception(lobjException.getMessage());
		}
		
		return lobjSQLResultSet;
	}


    /**
     * This sets the User Group ID
     * @param asUserGroupID
     * @throws Exception
     */
    private void setUserGroupID(String asUserGroupID) throws Exception {
        if (asUserGroupID.trim().equals(""))
            throw new Exception("The User Group ID may not be blank.");
        msUserGroupID = asUserGroupID.trim();
    }

    /**
     * This sets the User Group Name
     * @param asUserGroupName
     * @throws Exception
     */
    private void setUserGroupName(String asUserGroupName) throws Exception {
        if (asUserGroupName.trim().equals(""))
            throw new Exception("The User Group Name may not be blank.");
        msUserGroupName = asUserGroupName.trim();
    }

    /**
     * This sets the Security bit
     * @param aiSecBit
     * @throws Exception
     */
    private void setSecBit(int aiSecBit) throws Exception {
        // Zero and negative values are rejected; any positive int is accepted.
        if (aiSecBit <= 0)
            throw new Exception("The Security Bit must be greater than zero.");
        miSecBit = aiSecBit;
    }

    /**
     * This sets the user who modified the record
     * @throws Exception
     */
    private void setModiWho() throws Exception {
        // The user name is read from a session attribute keyed by the trimmed servlet name plus
        // "-UserName"; for a servlet named Foo that is "Foo-UserName". If the attribute is absent
        // the value becomes null.
        msModiWho = (String) mobjAppReqBlock.getHttpSession().getAttribute(new StringBuffer().append(mobjAppGlobal.getServletName().trim()).append("-UserName").toString());
    }

    /**
     * This sets the user who created the record
     * @throws Exception
     */
    private void setAddWho() throws Exception {
        msAddWho = (String) mobjAppReqBlock.getHttpSession().getAttribute(new StringBuffer().append(mobjAppGlobal.getServletName().trim()).append("-UserName").toString());
    }

    /**
     * This sets the date/time the record was added
     * @param asTimeStamp
     */
    private void setAddWhen(String asTimeStamp) {
        // The stamp is stored as passed, with no trimming or blank check, unlike the ID and name
        // setters.
        msAddWhen = asTimeStamp;
    }

    /**
     * This sets the date/time the record was modified
     * @param asTimeStamp
     */
    private void setModiWhen(String asTimeStamp) {
        msModiWhen = asTimeStamp;
    }

	
}
