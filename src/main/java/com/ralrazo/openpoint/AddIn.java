/*
 * Holds one add-in's ID, installed flag and license, parsed from strings once in the constructor
 * and only read through getters afterwards.
 */
package com.ralrazo.openpoint;

import java.io.Serializable;

public class AddIn implements Serializable
{
	private static final String MS_CLASSNAME = "openpoint.AddIn";

	private String msAddInID = null;

	private boolean mbAddInInstalled = false;

	private String msAddInLicense = null;
	
	public AddIn(String asID, String asInstalled, String asLicense) throws Exception {

		setAddInID(asID);
		setAddInInstalled(asInstalled);
		setAddInLicense(asLicense);
	}

	public boolean Installed() {
		return mbAddInInstalled;
	}

	private void setAddInID(String asAddInID) throws Exception {
		// A blank or all-space ID throws, and a null ID fails earlier at trim with a
		// NullPointerException.
		if (asAddInID.trim().equals("")) {
			throw new Exception("The AddIn ID may not be blank.");
		}
		else {
			msAddInID = asAddInID.trim();
		}
	}

	public String getAddInID() {
		return msAddInID;
	}

	/**
	 * Only "YES", in any case and ignoring surrounding spaces, counts as installed, so "yes "
	 * gives true but "Y" or "true" give false.
	 */
	private void setAddInInstalled(String asAddInInstalled) {
		if (asAddInInstalled.trim().equalsIgnoreCase("YES")) {
			mbAddInInstalled = true;
		}
		else {
			mbAddInInstalled = false;
		}
	}

	private void setAddInLicense(String asAddInLicense) {
		msAddInLicense = asAddInLicense.trim();
	}

	public String getAddInLicense() {
		return msAddInLicense;
	}

}
