package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElementParameter;

/**
 * This class handles all the details of displaying a combo box in the current begin or end html tag. <br>
 * It finds the correct name, default value etc ...
 *<p>
 */
public class ComboField {
	AppReqBlock mobjAppReqBlock; // : object pointer to the current Application Request Block
	AppGlobal mobjAppGlobal; // : object pointer to the current Application Global
	public ComboField(AppGlobal aobjAppGlobal, AppReqBlock aobjAppReqBlock) {
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = aobjAppGlobal;
	}
	/**
				 * This method gets the '\<COMBO NAME=...\>' text to be displayed on the html page.
				 */
	private void getCombo(
		String asComboType,
		String asSelectedValue,
		String lsTemplate,
		HTMLTemplate mobjHTMLTemplate,
		XMLElementParameter lobjXMLElementParameter)
		throws Exception {
		String lsCustomFieldName = "";
		String sHTMLText = "";
		try {
			sHTMLText =
				mobjHTMLTemplate.getHTMLSection((lsTemplate.toLowerCase()) + '.' + asComboType + " prompt", lsCustomFieldName);
			if (asComboType.equalsIgnoreCase("COMBO")) {
				sHTMLText =
					CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
			}
			// LIST fields become multi-select with the configured row count; every other type gets
			// an empty MULTIPLE token and a row count of "0".
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST")) {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[MULTIPLE]", "MULTIPLE");
				sHTMLText =
					CommonRtns.replaceAll(
						sHTMLText,
						"[DISPLAY_ROWS]",
						lobjXMLElementParameter.getParameterRows());
			}
			else {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[MULTIPLE]", "");
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_ROWS]", "0");
			}
			String sThisValue = "";
			String lsSelected;
			String sCombo = new String(sHTMLText);
			boolean bFirstRecord = true;
			String sDefaultValue;
			sDefaultValue = lobjXMLElementParameter.getParameterDefaultValue();
			// Radio inputs are marked with CHECKED, while combo and list options use SELECTED.
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO")) {
				lsSelected = "CHECKED";
			}
			else {
				lsSelected = "SELECTED";
			}
			String sCurrentValue = null;
			//*********************************************************
			//* Put radio button or combo box data into HTML template.*
			//*********************************************************
			//
			//*********************************************************
			//* Load Table row tokens                                 *
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("COMBO")
				|| lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST")) {
				sHTMLText = mobjHTMLTemplate.getHTMLSection((lsTemplate.toLowerCase()) + '.' + "combo option", lsCustomFieldName);
			}
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO")) {
				sHTMLText = mobjHTMLTemplate.getHTMLSection((lsTemplate.toLowerCase()) + '.' + "radio option", lsCustomFieldName);
			}
			//* Load Table row tokens                                 *
			//*********************************************************
			//
			//*********************************************************
			//* Put data values into Template                         *
			String sChoiceValue = "xxxx";
			String sChoiceText = "xxxx";
			sCurrentValue = sChoiceValue;
			//*                                                       *
			//* Radio options should use the param name.              *
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO")) {
				sHTMLText =
					CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
			}
			//*                                                       *
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[CHOICE_VALUE]", sChoiceValue);
			// sCurrentValue holds this option's value; any failure is rewrapped by the catch below
			// with the parameter ID.
			if (sCurrentValue.equalsIgnoreCase(asSelectedValue.toString())) {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", " " + lsSelected);
			}
			else {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", "");
			}
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[CHOICE_TEXT]", sChoiceText);
			//* Put data values into Template                         *
			//*********************************************************
			//
			//*********************************************************
			//* Add the Completed Choice to the Overall Choices.      *
			sCombo = sCombo + sHTMLText;
			//* Add the Completed Choice to the Overall Choices.      *
			//*********************************************************
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("COMBO")
				|| lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST")) {
				sHTMLText = mobjHTMLTemplate.getHTMLSection((lsTemplate.toLowerCase()) + '.' + "combo close", lsCustomFieldName);
			}
			if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO")) {
				sHTMLText = mobjHTMLTemplate.getHTMLSection((lsTemplate.toLowerCase()) + '.' + "radio close", lsCustomFieldName);
			}
		}
		catch(Exception lobCheckboxException) {
			// Every failure is rethrown as a plain Exception carrying only the original message,
			// so the cause type and stack trace are lost.
			throw new Exception(
				"Unable to display '"
					+lobjXMLElementParameter.getParameterID()
					+"' combo box or radio button field for the following reason: "
					+lobCheckboxException.getMessage());
		}
		return;
	}
	/**
				 * This method runs the combo query of the given field and reads the key and display field of each row.
				 */
	private void getComboOptions(XMLElementParameter lobjXMLElementParameter)
		throws Exception {
		DBObject lobjChoiceDBObj = null;
		SQLResultSet rsChoice = null;
		try {
			lobjChoiceDBObj = mobjAppReqBlock.gobjGetDBObject();
			SessionResultsKey lobjSessionResultsKey = null;
			lobjSessionResultsKey =
				new SessionResultsKey(
					mobjAppReqBlock,
					mobjAppGlobal,
					lobjXMLElementParameter.getComboQuery());
			rsChoice = lobjChoiceDBObj.executeSelect(lobjSessionResultsKey);
			// A null result set is treated as an empty recordset and reported against the
			// parameter's stored procedure name.
			if (rsChoice == null) {
				throw new Exception(
					"Unable to display this screen because a combo box's stored procedure ("
						+lobjXMLElementParameter.getParameterExecute()
						+") returns an empty recordset.");
			}
			String sThisValue = "";
			String sCombo = new String("");
			boolean bFirstRecord = true;
			while (rsChoice.next()) {
				SQLRecord rChoice = rsChoice.getSQLRecord();
				rChoice.get(lobjXMLElementParameter.getComboKeyField()).toString();
				sThisValue =
					rChoice.get(lobjXMLElementParameter.getComboDisplayField()).toString();
			}
		}
		catch(Exception lobCheckboxException) {
			throw new Exception(
				"Unable to display '"
					+lobjXMLElementParameter.getParameterID()
					+"' combo box or radio button field for the following reason: "
					+lobCheckboxException.getMessage());
		}
		finally {
			if (rsChoice != null) {
				rsChoice.close();
			}
			if (lobjChoiceDBObj != null) {
				lobjChoiceDBObj.close();
			}
			lobjChoiceDBObj = null;
		}
		return;
	}
}
