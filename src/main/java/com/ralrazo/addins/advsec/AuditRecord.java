package com.ralrazo.addins.advsec;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.QueryResultMessage;

/**
 * Writes one row to the Audit table per call, through the request's DBObject, and reports the
 * outcome as a QueryResultMessage rather than throwing.
 */
public class AuditRecord {

	private static final String MS_CLASSNAME = "advsec.AuditRecord";

	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	private QueryResultMessage mobjQueryResultMessage = null;

	/*
	 * Variables to hold database fields
	 */
	private String msDateTimeStamp = null; // The creation date/time of the record
	private String msPersonID = null; // The PersonID who originated the action
	private String msArea = null; // The area in which the action was taken
	private String msActionCode = null; // The code of the action taken
	private String msActionDesc = null; // comments related to the transaction
	private int miKeyID; // The key ID of the audited record
	private String msNewData = null; // New data as a result of the action


	/**
	 * This version of the Audit Track function is responsible for adding a Audit
	 * Track record to the database
	 * @param aobjAppReqBlock
	 * @param asDateTimeStamp
	 * @param asPersonID
	 * @param asArea
	 * @param asActionCode
	 * @param asActionDesc
	 * @param asNewData
	 */
		public QueryResultMessage AuditRecord(AppReqBlock aobjAppReqBlock, String asDateTimeStamp, String asPersonID, String asArea, String asActionCode, String asActionDesc, String asNewData) {
			String lsSQL = null;
			DBObject lobjDBObject = null;
			int liRowsAffected = 0;

		// Instantialize QueryResultMessage object
			mobjQueryResultMessage = new QueryResultMessage(); 

		// assign the incoming request block
		mobjAppReqBlock = aobjAppReqBlock;
		// This call sits outside the try, so a null request block or AppGlobal throws to the
		// caller instead of coming back as a message.
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();

		try {
			// The setters run in field order and the first blank value stops the insert. A null
			// argument fails on trim and lands in the catch like any other error.
			setDateTimeStamp(asDateTimeStamp);
			setPersonID(asPersonID);
			setArea(asArea);
			setActionCode(asActionCode);
			setActionDesc(asActionDesc);
			setNewData(asNewData);

			// Log the Audit Record
			lsSQL = null;
			// Values are inlined as quoted literals, so each one goes through sqlEscape. A value
			// of O'Brien becomes 'O''Brien'.
			lsSQL = new StringBuffer()
			.append("INSERT INTO Audit (DateTimeStamp, PersonID, Area, ActionCode, ActionDesc, NewData) ")
			.append("VALUES ('")
			.append(sqlEscape(msDateTimeStamp)).append("', ")
			.append("'").append(sqlEscape(msPersonID)).append("', ")
			.append("'").append(sqlEscape(msArea)).append("', ")
			.append("'").append(sqlEscape(msActionCode)).append("', ")
			.append("'").append(sqlEscape(msActionDesc)).append("', ")
			.append("'").append(sqlEscape(msNewData)).append("')").toString();

			lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
			liRowsAffected = lobjDBObject.executeActionSP(lsSQL);
			// Any count other than exactly one, including zero, is reported as code 2, but with
			// the last flag false, unlike the exception path.
			if (liRowsAffected == 1)
				mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "Audit record successfully added.", false);
			else
				mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The system was unable to add the audit record.", false);
		} catch (Exception lobjException) {
			// Every failure is logged here, both validation failures and database errors, and then
			// returned as code 2 instead of being rethrown.
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "AuditRecord", 1L, 3, lobjException.getMessage(), lobjException, null);
			mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, new StringBuffer().append("The Audit Record was not added. ").append(lobjException.getMessage()).toString(), true);
		} finally {
			if (lobjDBObject != null)
				lobjDBObject.close();
		}
		return (mobjQueryResultMessage);
	}

	/**
	 * This version of the Audit Track function is responsible for adding a Audit
	 * Track record with a key ID to the database
	 * @param aobjAppReqBlock
	 * @param asDateTimeStamp
	 * @param asPersonID
	 * @param asArea
	 * @param asActionCode
	 * @param asActionDesc
	 * @param aiKeyID
	 * @param asNewData
	 */

	public QueryResultMessage AuditRecord(AppReqBlock aobjAppReqBlock, String asDateTimeStamp, String asPersonID, String asArea,
										  String asActionCode, String asActionDesc, int aiKeyID, String asNewData) {
		String lsSQL = null;
		DBObject lobjDBObject = null;
		int liRowsAffected = 0;

		// Instantialize QueryResultMessage object
		mobjQueryResultMessage = new QueryResultMessage();

		// assign the incoming request block
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();

		try {
			setDateTimeStamp(asDateTimeStamp);
			setPersonID(asPersonID);
			setArea(asArea);
			setActionCode(asActionCode);
			setActionDesc(asActionDesc);
			// KeyID is an int, so it is appended bare with no quotes or escaping. A key of 42
			// gives "..., 42, ...".
			setKeyID(aiKeyID);
			setNewData(asNewData);

			// Log the Audit Record
			lsSQL = null;
			lsSQL = new StringBuffer()
			        .append("INSERT INTO Audit (DateTimeStamp, PersonID, Area, ActionCode, ActionDesc, KeyID, NewData) ")
			        .append("VALUES ('")
			        .append(sqlEscape(msDateTimeStamp)).append("', ")
			        .append("'").append(sqlEscape(msPersonID)).append("', ")
			        .append("'").append(sqlEscape(msArea)).append("', ")
			        .append("'").append(sqlEscape(msActionCode)).append("', ")
			        .append("'").append(sqlEscape(msActionDesc)).append("', ")
			        .append("").append(miKeyID).append(", ")
			        .append("'").append(sqlEscape(msNewData)).append("')").toString();

			lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
			liRowsAffected = lobjDBObject.executeActionSP(lsSQL);
			if (liRowsAffected == 1)
				mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS, "Audit record successfully added.", false);
			else
				mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "The system was unable to add the audit record (KeyID).", false);
		} catch (Exception lobjException) {
			// "AuditRecordKeyID" keeps this overload's log entries apart from those of the
			// overload without a key.
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "AuditRecordKeyID", 1L, 3, lobjException.getMessage(), lobjException, null);
			mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, new StringBuffer().append("The Audit Record (with KeyID) was not added. ").append(lobjException.getMessage()).toString(), true);
		} finally {
			if (lobjDBObject != null)
				lobjDBObject.close();
		}
		return (mobjQueryResultMessage);
	}

	/**
	 * Doubles single quotes so a value can be placed inside an SQL string literal
	 * 
	 * @param asValue
	 * @return the escaped value, or null if the value is null
	 */
	private static String sqlEscape(String asValue) {
		// A null value is appended by StringBuffer as the text null, so the column gets the
		// literal 'null' rather than SQL NULL.
		return asValue == null ? null : asValue.replace("'", "''");
	}


	/**
	 * This sets the date/time stamp for the new record
	 * 
	 * @param asDateTimeStamp
	 * @throws Exception
	 */
	private void setDateTimeStamp(String asDateTimeStamp) throws Exception {
		// A blank or whitespace-only stamp is replaced by CommonRtns.gfsGetCurrDate(), so callers
		// may pass "" to mean now.
		if (asDateTimeStamp.trim().equals(""))
			msDateTimeStamp = CommonRtns.gfsGetCurrDate();
		else
			msDateTimeStamp = asDateTimeStamp.trim();
	}

	/**
	 * This sets the person who originated the audit track message
	 * 
	 * @param asPersonID
	 * @throws Exception
	 */
	private void setPersonID(String asPersonID) throws Exception {
		// The identifying fields must be non-blank after trimming. Surrounding spaces are stripped
		// before they are stored.
		if (asPersonID.trim().equals("")) {
			throw new Exception("The PersonID may not be blank.");
		} else {
			msPersonID = asPersonID.trim();
		}
	}

	/**
	 * This sets the area related to the audit track message
	 * 
	 * @param asArea
	 * @throws Exception
	 */
	private void setArea(String asArea) throws Exception {
		if (asArea.trim().equals("")) {
			throw new Exception("The Area may not be blank.");
		} else {
			msArea = asArea.trim();
		}
	}

	/**
	 * This sets the action code related to the audit track message
	 * 
	 * @param asActionCode
	 * @throws Exception
	 */
	private void setActionCode(String asActionCode) throws Exception {
		if (asActionCode.trim().equals("")) {
			throw new Exception("The ActionCode may not be blank.");
		} else {
			msActionCode = asActionCode.trim();
		}
	}

	/**
	 * This sets the action description related to the audit track message
	 * 
	 * @param asActionDesc
	 * @throws Exception
	 */
	private void setActionDesc(String asActionDesc) throws Exception {
		if (asActionDesc.trim().equals("")) {
			throw new Exception("The ActionDesc may not be blank.");
		} else {
			msActionDesc = asActionDesc.trim();
		}
	}

	/**
	 * This sets the key ID related to the audit track message
	 * 
	 * @param aiKeyID
	 * @throws Exception
	 */
	private void setKeyID(int aiKeyID) throws Exception {
		miKeyID = aiKeyID;
	}

	/**
	 * This sets the new data value related to the audit track message
	 * 
	 * @param asNewData
	 * @throws Exception
	 */
	private void setNewData(String asNewData) throws Exception {
			// NewData may be blank; only a null is rejected, and that happens through the trim
			// call.
			msNewData = asNewData.trim();
	}

}
