/*
 * Carries a return code, message text and retry flag for a database action;
 * OpenPointAddin.executeDelete returns the one built by executeActionSP.
 */
package com.ralrazo.openpoint;

/**************************************************************
 * 
 * @ Source File: QueryResultMessage.class
 * 
 ****************************************************************************/

public class QueryResultMessage {
	/**
	 * Codes start at zero here, unlike OpenPointWarning, where they start at one.
	 */
	public static final int SUCCESS = 0;
	public static final int WARNING = 1;
	public static final int FAILURE = 2;

	/**
	 * Named values for the abAllowRetry argument of the constructor and setMessage.
	 */
	public static final boolean NORETRY = false;
	public static final boolean ALLOWRETRY = true;

	/**
	 * The default 0 equals SUCCESS, so an object made with the no-argument constructor reads as a
	 * success until a code is set.
	 */
	private int miReturnCode = 0;
	private String msMessageText = null;
	private boolean mbAllowRetry = false;

	public QueryResultMessage(int aiReturnCode, String asMessageText, boolean abAllowRetry) {
		miReturnCode = aiReturnCode;
		msMessageText = asMessageText;
		mbAllowRetry = abAllowRetry;
	}

	public QueryResultMessage() {
	}

	public void setMessage(int aiReturnCode, String asMessageText, boolean abAllowRetry) {
		miReturnCode = aiReturnCode;
		msMessageText = asMessageText;
		mbAllowRetry = abAllowRetry;
	}

	public void setReturnCode(int aiReturnCode) {
		miReturnCode = aiReturnCode;
	}

	public int getReturnCode() {
		return miReturnCode;
	}

	public void setMessageText(String asMessageText) {
		msMessageText = asMessageText;
	}

	public String getMessageText() {
		return msMessageText;
	}

	public void setAllowRetry(boolean abAllowRetry) {
		mbAllowRetry = abAllowRetry;
	}

	public boolean getAllowRetry() {
		return mbAllowRetry;
	}

}
