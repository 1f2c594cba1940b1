/*
 * Holds the outcome of an operation as a return code, message text, retry flag and stack-trace
 * flag. These are filled through the three-argument constructor, setMessage or the single setters.
 */
package com.ralrazo.openpoint;

/**************************************************************
 * 
 * @ Source File: OpenPointWarning.class
 * 
 ****************************************************************************/

public class OpenPointWarning {
	public static final int SUCCESS = 1;
	public static final int WARNING = 2;
	public static final int FAILURE = 3;

	/**
	 * Codes start at one, so the default 0 left by the no-argument constructor matches none of
	 * SUCCESS, WARNING or FAILURE.
	 */
	private int miReturnCode = 0;
	private String msMessageText = null;
	private boolean mbAllowRetry = false;
	private boolean mbShowStackTrace = false;

	public OpenPointWarning(int aiReturnCode, String asMessageText, boolean abAllowRetry) {
		miReturnCode = aiReturnCode;
		msMessageText = asMessageText;
		mbAllowRetry = abAllowRetry;
	}

	public OpenPointWarning() {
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

	public String getWarningMessage() {
		return msMessageText;
	}

	public void setAllowRetry(boolean abAllowRetry) {
		mbAllowRetry = abAllowRetry;
	}

	public boolean getAllowRetry() {
		return mbAllowRetry;
	}
	
	/**
	 * Two overloads share this name: the boolean form sets the flag and the no-argument form
	 * returns it.
	 */
	public void showStackTrace(boolean abShowStackTrace) {
		mbShowStackTrace = abShowStackTrace;
	}

	public boolean showStackTrace() {
		return mbShowStackTrace ;
	}


}
