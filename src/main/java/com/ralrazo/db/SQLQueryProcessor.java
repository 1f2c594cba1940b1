/*
 * Builds runnable SQL text from a stored query definition by giving its declared parameters values
 * and putting those values in place of @name variables. Either constructor sets the SQLQuery, then
 * init initializes it and runs mbProcessParms. That step stores each parameter in mobjQueryParms
 * by name, with a value from the caller's array, its default, a date computation or a database
 * lookup. getSQL then replaces each variable with a quoted literal for string types or a checked
 * number otherwise. Failures are logged through mobjAppGlobal, and getSQL reports them by
 * returning null.
 */
package com.ralrazo.db;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.SessionResultsMetaData;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SQLQueryProcessor {
	private static final String MS_CLASSNAME = "SQLQueryProcessor";
	private AppGlobal mobjAppGlobal = null;
	private SQLQuery mobjSQLQuery = null;
	private String msSQL = null;
	private Hashtable mobjQueryParms = null;

	public SQLQueryProcessor(AppGlobal aobjAppGlobal, String asQueryName, String asParms[], int aiNumParms) throws Exception {
		// This runs before init assigns mobjAppGlobal, so the query is built with the passed
		// AppGlobal.
		mobjSQLQuery = new SQLQuery(aobjAppGlobal, asQueryName);
		// init must follow the assignment above, since it calls initSQLQuery and getSQLParms on
		// mobjSQLQuery.
		init(aobjAppGlobal, asParms, aiNumParms);
	}
	public SQLQueryProcessor(AppGlobal aobjAppGlobal, SQLQuery aobjSQLQuery, String asParms[], int aiNumParms) throws Exception {
		mobjSQLQuery = aobjSQLQuery;
		init(aobjAppGlobal, asParms, aiNumParms);
	}
	/**
	 * mobjAppGlobal is set first because the logging and every error path use it, and initSQLQuery
	 * runs before mbProcessParms reads the parameter definitions.
	 */
	private void init(AppGlobal aobjAppGlobal, String asParms[], int aiNumParms) throws Exception {
		this.mobjAppGlobal = aobjAppGlobal;
		mobjSQLQuery.initSQLQuery();
		if (aiNumParms > 0) {
			// Logs every entry of asParms, even past aiNumParms, so asParms must be non-null
			// whenever aiNumParms is positive.
			for (int liSub = 0; liSub < asParms.length; liSub++) {
				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "** init **", 1L, 0,
					"asParms Input: " + liSub + ": " + asParms[liSub], null, null);
			}
		}
		mbProcessParms(asParms, aiNumParms);
	}
	/**
	 * msSQL is reloaded from the query on each call, so repeated calls substitute afresh. When the
	 * query has no SQL, asSQL is returned untouched.
	 */
	public String getSQL(String asSQL) {
		try {
			msSQL = mobjSQLQuery.getSQL();
			if (msSQL == null || msSQL.length() == 0) {
				msSQL = asSQL;
				return msSQL;
			}
			return mfsReplaceVariablesWithParms();
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getSQL", 1L, 3,
				"A failure occurred while trying to get SQL. SQL: " + msSQL, lobjException, null);
			return null;
		}
	}
	public SessionResultsMetaData getQueryMetaData(ResultSet aobjResultSet) {
		return mobjSQLQuery.getQueryMetaData(aobjResultSet);
	}
	// Replaces each @variable in the SQL with its parameter data, one at a time
	private String mfsReplaceVariablesWithParms() throws Exception {
		try {
			// Each pass replaces one '@' variable and scanning resumes after the inserted value,
			// so a parameter value containing '@' is not rescanned as a variable.
			int liStart = msSQL.indexOf('@');
			while (liStart > -1) {
				// Example: in "WHERE Id = @Id AND Name = @Name" the first pass takes "@Id", ended
				// by the space after it. With a value of 42 the text becomes "WHERE Id = 42 AND
				// ...", and scanning resumes two characters later.
				int liEnd = mfiTestForVariableEnd(liStart);
				String lsVariableData = getVariableData(msSQL.substring(liStart, liEnd));
				msSQL = msSQL.substring(0, liStart) + lsVariableData + msSQL.substring(liEnd);
				// A null from getVariableData was concatenated as the text null, and
				// String.valueOf yields those same four characters, so the resume offset still
				// lands just after it.
				liStart = msSQL.indexOf('@', liStart + String.valueOf(lsVariableData).length());
			}
			return msSQL;
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mfsReplaceVariablesWithParms", 1L, 3,
				"A failure occurred while trying to replace variables with parms in an XML based query. SQL: " + msSQL, lobjException, null);
			throw new Exception("A failure occurred while trying to replace variables with parms in an XML based query. SQL: "
				+ msSQL + "; Exception: " + lobjException.toString());
		}
	}
	/**
	 * The result is the earliest listed delimiter at or after aiStart, or the SQL length when none
	 * follows. Unlisted characters such as '<', '>' or '.' stay part of the name.
	 */
	private int mfiTestForVariableEnd(int aiStart) {
		int liEnd = msSQL.length();
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, ',');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, ' ');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '=');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '+');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '!');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, ')');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, ';');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '-');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '\r');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '\n');
		liEnd = mfiTestForVariableEndChar(aiStart, liEnd, '\t');
		return liEnd;
	}
	private int mfiTestForVariableEndChar(int aiStart, int aiEnd, char acChar) {
		int liTest = msSQL.indexOf(acChar, aiStart);
		if (liTest > -1 && liTest < aiEnd) {
			return liTest;
		} else {
			return aiEnd;
		}
	}
	/**
	 * Types are compared ignoring case. An Input with a position takes asParms at that position
	 * when aiNumParms exceeds it, and otherwise its default. An Input at position -1 takes its
	 * default. Compute and SQL treat the default as an equation or query text and keep the old
	 * value when that yields null.
	 */
	private boolean mbProcessParms(String asParms[], int aiNumParms) {
		String lsResult;
		Hashtable lobjQueryParms = mobjSQLQuery.getSQLParms();
		if (lobjQueryParms != null) {
			// A fresh table is built on each call. An exception stops the loop, so later
			// parameters are never stored and false is returned.
			mobjQueryParms = new Hashtable(lobjQueryParms.size());
			Enumeration lobjQueryParmsEnum = lobjQueryParms.elements();
			try {
				while (lobjQueryParmsEnum.hasMoreElements()) {
					SQLParm lobjSQLParm = (SQLParm)lobjQueryParmsEnum.nextElement();
					if (lobjSQLParm.getParmType().equalsIgnoreCase("Input") && lobjSQLParm.getParmPosition() != -1) {
						if (aiNumParms > lobjSQLParm.getParmPosition()) {
							lobjSQLParm.setParmValue(asParms[lobjSQLParm.getParmPosition()]);
						} else {
							lobjSQLParm.setParmValue(lobjSQLParm.getParmDefault());
						}
					}
					if (lobjSQLParm.getParmType().equalsIgnoreCase("Input") && lobjSQLParm.getParmPosition() == -1) {
						lobjSQLParm.setParmValue(lobjSQLParm.getParmDefault());
					}
					if (lobjSQLParm.getParmType().equalsIgnoreCase("Compute")) {
						lsResult = mfsDoSQLCompute(lobjSQLParm.getParmDefault());
						if (lsResult != null) {
							lobjSQLParm.setParmValue(lsResult);
						}
					}
					if (lobjSQLParm.getParmType().equalsIgnoreCase("SQL")) {
						lsResult = mfsDoSQLAction(lobjSQLParm.getParmDefault());
						if (lsResult != null) {
							lobjSQLParm.setParmValue(lsResult);
						}
					}
					// A parameter is stored only after its value is set, so a Compute equation can
					// read only parameters stored by earlier iterations. Hashtable enumeration
					// gives no fixed order.
					mobjQueryParms.put(lobjSQLParm.getParmName(), lobjSQLParm);
				}
			} catch (Exception lobjException) {
				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mbProcessParms", 1L, 3,
					"Unable to process query parameters", lobjException, null);
				return false;
			}
		}
		return true;
	}
	/**
	 * Only ComputeStartDate is recognised, in any case; other names return null. Text lacking '('
	 * or ')' makes substring throw, which is logged, and null is returned.
	 */
	private String mfsDoSQLCompute(String asEquation) {
		try {
			// Example: "ComputeStartDate(@D,@T,@N)" yields method "ComputeStartDate" and the
			// tokens "@D", "@T" and "@N".
			String asMethod = asEquation.substring(0, asEquation.indexOf('('));
			StringTokenizer lobjVariables = new StringTokenizer(
				asEquation.substring(asEquation.indexOf('(') + 1, asEquation.lastIndexOf(')')), ",");
			String asVariables[] = new String[lobjVariables.countTokens()];
			int liSub = 0;
			while (lobjVariables.hasMoreTokens()) {
				asVariables[liSub++] = lobjVariables.nextToken().trim();
			}
			if (asMethod.equalsIgnoreCase("ComputeStartDate")) {
				return mfsComputeStartDate(asVariables);
			} else {
				return null;
			}
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mfsDoSQLCompute", 1L, 3,
				"A failure occurred while trying to perform an SQL computation function defined in an XML based query. Equation: " + asEquation, lobjException, null);
			return null;
		}
	}
	/**
	 * The arguments are a base date, a period type chosen by its case-sensitive first letter, and
	 * a signed offset. The result is the shifted date as gfsFormatDate text.
	 */
	private String mfsComputeStartDate(String asVariables[]) {
		// Each argument is read through getVariableData with the quotes removed from string
		// parameters.
		Date aobjInDate = CommonRtns.gfdtReturnDate(mfsGetParmValue(asVariables[0]));
		String asInType = mfsGetParmValue(asVariables[1]);
		int aiInOffset = CommonRtns.atoi(mfsGetParmValue(asVariables[2]));

		Calendar lobjDateTime = Calendar.getInstance();
		lobjDateTime.setTime(aobjInDate);

		if (asInType.startsWith("Y")) {
			// Months and days below are moved with add, which carries into larger fields, so a
			// month offset past December moves into the next year.
			lobjDateTime.roll(Calendar.YEAR, aiInOffset);
			return CommonRtns.gfsFormatDate(lobjDateTime.getTime());
		} else

		if (asInType.startsWith("Q")) {
			// Example: type "Q" with offset -1 on a mid-May date adds -3 months, giving
			// mid-February.
			lobjDateTime.add(Calendar.MONTH, aiInOffset * 3);
			return CommonRtns.gfsFormatDate(lobjDateTime.getTime());
		} else

		if (asInType.startsWith("M")) {
			lobjDateTime.add(Calendar.MONTH, aiInOffset);
			return CommonRtns.gfsFormatDate(lobjDateTime.getTime());
		} else

		if (asInType.startsWith("D")) {
			lobjDateTime.add(Calendar.DATE, aiInOffset);
			return CommonRtns.gfsFormatDate(lobjDateTime.getTime());
		} else

		if (asInType.startsWith("B")) {
			lobjDateTime.add(Calendar.DATE, aiInOffset);
			StringBuffer lobjSQL = new StringBuffer();
			lobjSQL.append("SELECT MAX(TimeKey) FROM Time WHERE TimeKey <= ");
			lobjSQL.append(CommonRtns.gfsFormatDate(lobjDateTime.getTime()));
			lobjSQL.append(" AND WeekdayFlag = 1 AND HolidayFlag = 0");
			return mfsDoSQLAction(lobjSQL.toString());
		} else

		{
			return CommonRtns.gfsFormatDate(lobjDateTime.getTime());
		}
	}
	/**
	 * Example: O'Brien arrives from getVariableData as 'O''Brien' and is returned as O'Brien. An
	 * empty literal '' becomes the empty string, and numeric or null data pass through.
	 */
	private String mfsGetParmValue(String asVariable) {
		String lsData = getVariableData(asVariable);
		if (lsData != null && lsData.length() >= 2 && lsData.startsWith("'") && lsData.endsWith("'")) {
			return lsData.substring(1, lsData.length() - 1).replace("''", "'");
		}
		return lsData;
	}
	private String PWEncrypt(String asPassword) {
		byte lbytPassword[] = CommonRtns.gfsRightPadWithValue(asPassword, 'X', 16).getBytes();
		StringBuffer lobjReturn = new StringBuffer();
		for (int liSub = 0; liSub < 16; liSub++) {
			lobjReturn.append(CommonRtns.gfsLeftPadWithValue(CommonRtns.itoa((int)lbytPassword[liSub]), '0', 3));
		}
		return lobjReturn.toString();
	}
	/**
	 * A leading '@' is optional, and the rest must match a key exactly, case included. An unknown
	 * name or a non-numeric value for a non-string type is logged and gives null. So does a null
	 * mobjQueryParms, which happens when the query has no parameters.
	 */
	private String getVariableData(String asVariable) {
		try {
			String lsVariable = null;
			if (asVariable.startsWith("@")) {
				lsVariable = asVariable.substring(1);
			} else {
				lsVariable = asVariable;
			}
			SQLParm lobjSQLParm = (SQLParm)mobjQueryParms.get(lsVariable);
			if (lobjSQLParm == null) {
				throw new Exception("Error: Unable to find a variable: Looking for: " + asVariable);
			} else {
				if (lobjSQLParm.isParmDataTypeString()) {
					if (lobjSQLParm.getParmValue() == null || lobjSQLParm.getParmValue().equalsIgnoreCase("null")) {
						return "''";
					}
					// Embedded quotes are doubled so the value stays a single SQL string literal
					return "'" + lobjSQLParm.getParmValue().replace("'", "''") + "'";
				} else {
					// Numbers are only validated, not rewritten: " 12.5 " passes BigDecimal after
					// trimming but is returned with its spaces. A null or the text null is
					// returned as is.
					String lsValue = lobjSQLParm.getParmValue();
					if (lsValue != null && !lsValue.equalsIgnoreCase("null")) {
						try {
							new BigDecimal(lsValue.trim());
						} catch (NumberFormatException lobjNumberFormatException) {
							throw new Exception("Error: Parameter value is not numeric: Variable: " + asVariable);
						}
					}
					return lsValue;
				}
			}
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getVariableData", 1L, 3,
				"A failure occurred while trying to retrieve parameter data defined in an XML based query. Variable: " + asVariable, lobjException, null);
			return null;
		}
	}
	/**
	 * A new DBObject is opened on each call and closed in finally on success or failure. It
	 * returns getSPReturnValue's result, or null after logging.
	 */
	private String mfsDoSQLAction(String asQuery) {
		DBObject lobjDBObject = null;
		try {
			lobjDBObject = new DBObject(mobjAppGlobal);
			return lobjDBObject.getSPReturnValue(asQuery, null, 0);
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mfsDoSQLAction", 1L, 3,
				"mfsDoSQLAction Failed. SQL: " + asQuery, lobjException, null);
			return null;
		} finally {
			if (lobjDBObject != null) {
				lobjDBObject.close();
			}
			lobjDBObject = null;
		}
	}
}
