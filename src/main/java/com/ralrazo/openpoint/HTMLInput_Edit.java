/*
 * Builds the HTML input form for one step of an XML-defined screen, used for edit, insert and
 * parameter screens. The constructor reads the step number from the "S" request parameter and
 * takes that step's element. For record-based actions it also loads the first row of the element's
 * select query into mrEdit, with its metadata in mobjMetaData. msDisplayEdit then fills named
 * template sections in a fixed order: script, form header and buttons, form action, one section
 * per field, and the footer. It writes them to the shared string writer. The field values come
 * from the record when its column exists, and otherwise from defaults resolved by
 * formatDefaultValue, formatField and getURLParmDefaultValue.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementParameter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/*************************************************************
	HTMLInput_Edit
	Generates all input screens regardless of whether it is an edit,
	insert, or parms screen.
*************************************************************/

public class HTMLInput_Edit extends HTMLPage
{

	private static final String MS_CLASSNAME = "HTMLInput_Edit";
	private boolean mbIsXMLElement = true;
	private String msAction = null;
	/**
	 * Step index taken from the "S" request parameter. The constructor advances it by one after a
	 * get-record element, so later [STEP] substitutions refer to the element actually displayed.
	 */
	private int miCurrentStep = 0;
	/**
	 * First row of the element's select query, or null when no select query ran. A null here sends
	 * every field to its default value instead.
	 */
	private SQLRecord mrEdit = null;
	/**
	 * Set by getEditRecord at the same time as mrEdit. It is consulted only when
	 * mbScreenUsesRecordset is true, to check that a field's column exists before mrEdit is read.
	 */
	private SessionResultsMetaData mobjMetaData = null;
	private boolean mbScreenUsesRecordset = false;
	/**
	 * Starts true and is cleared only in the constructor's fallback branch, for actions other than
	 * show-insert-screen. get-record, show-update-screen and multi-row-update elements therefore
	 * keep it true.
	 */
	private boolean isUpdateOrInsert = true;  // true if screen generated should do an add/update. false to go to next step.
	/**
	 * Text appended to the prompt of each required field. It stays empty when the template has no
	 * "required indicator" section.
	 */
	private String msRequiredIndicator = "";
	/**
	 * Raised by setPrompt while fields are rendered, then read after the field loop to decide
	 * whether the required note is written.
	 */
	private boolean hasRequiredFields = false;

/**
 * Loads the element for the requested step and, depending on its action, the record the form is
 * filled from. It also sets the publish flag from the element that will be displayed.
 */
public HTMLInput_Edit(
	AppReqBlock aobjAppReqBlock
)
	throws Exception
{
	super(aobjAppReqBlock);

	aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
	msAction = mobjAppReqBlock.getHTTPParmset().getAction();

	// The step number selects which XML element of the screen definition this request renders.
	miCurrentStep = CommonRtns.atoi( (String) mobjHTTPParmset.getHTTPParameters().get("S") );

	mobjXMLElement = super.getXMLElement(miCurrentStep);

	DBObject lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
	try {
  	// A get-record step supplies only data: its row is loaded and then the next element defines
  	// the form. For example, S=2 with step 2 as get-record renders step 3's fields, filled from
  	// step 2's query.
  	if(mobjXMLElement.getElementAction().equalsIgnoreCase("get-record")) {
 		mrEdit = getEditRecord(lobjDBObject, mobjXMLElement);
 		// Read next element
 		mobjXMLElement = super.getXMLElement(++miCurrentStep);
  	} else if (mobjXMLElement.getElementAction().equalsIgnoreCase("show-update-screen")) {
	  	// An update screen loads its record from its own select query and does not change the
	  	// step.
	  	mrEdit = getEditRecord(lobjDBObject, mobjXMLElement);
  	} else if(mobjXMLElement.getElementAction().equalsIgnoreCase("multi-row-update")) {
		  // getInsertRecord runs a query only when the element defines a "select" query, so mrEdit
		  // may stay null here.
		  mrEdit = getInsertRecord(lobjDBObject, mobjXMLElement);
	} else {
		mrEdit = getInsertRecord(lobjDBObject, mobjXMLElement);
		// Any action other than show-insert-screen reaching this branch is treated as a parameter
		// screen whose form moves on to the next step.
		if(mobjXMLElement.getElementAction().equalsIgnoreCase("show-insert-screen")) {
			isUpdateOrInsert = true;
		} else {
			isUpdateOrInsert = false;
		}
	}
	} finally {
		// The connection obtained here serves only the record lookup and is closed even when the
		// lookup throws. msDisplayEdit opens its own connections.
		lobjDBObject.close();
	}
	// Every field branch tests this flag together with column existence before reading mrEdit, so
	// a null record never gets dereferenced there.
	mbScreenUsesRecordset = mrEdit != null;
	// The publish step is taken from the element actually shown, which is the advanced one after a
	// get-record step.
	mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
}

/**
 * When the base page already reports itself publishable, the form is not regenerated. In both
 * cases writeToPrintWriter and then publish are called, in that order.
 */
public void gsDisplayEdit(String inEditOrParm) throws Exception {
	if (!super.isPublishable()) msDisplayEdit(inEditOrParm);
	super.writeToPrintWriter();
	super.publish();
}

/**
 * Writes the whole form into mobjStringWriter. inEditOrParm equal to "Edit" (any case) gives
 * edit-style script references and buttons; any other value builds a parameter screen.
 */
public void msDisplayEdit(String inEditOrParm) throws Exception
{
	String sHTMLText = null;
	boolean bAdding = false;
	int editParmsCount = 0;

	String lsTemplate = null;
	String lsCustomFieldName = "";
	String lsHelpLink = null;
	DBObject lobjEditDBObj = null;
	SQLResultSet rsEdit = null;
	DBObject lobjChoiceDBObj = null;
	SQLResultSet rsChoice = null;

	// Resolve the template used to generate the response.
	try{
		// Every section key below is the lowercased resolved template name followed by a section
		// name. For example, template "Orders" reads "orders.script part one".
		lsTemplate = mobjXMLElement.getElementTemplate();
		lsTemplate = super.getReportTemplates(lsTemplate, "html");
	} catch (Exception lobjException){
		// The message tells an undefined template (lsTemplate still null) apart from a named
		// template that could not be resolved.
		String lsMessage = "Unable to get template" + ((lsTemplate==null) ?
			". No template was defined in the XML." : " '"+lsTemplate+"'.");
		AppLogger.logger.error(lsMessage);
		throw new Exception(lsMessage);
	}

	try {
		mobjStringWriter.write(mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".script part one"));
	} catch (Exception lobjException) {
		String lsMessage = ("Unable to display edit script part one.");
		AppLogger.logger.error(lsMessage);
		throw new Exception(lsMessage);
	}

	String sFormAction = "";
	String thisParm = "";
	SQLResultSet rsFields = null;
	XMLElementParameter lobjXMLElementParameter = null;
	List lmElementParameterList = mobjXMLElement.getElementFields();
	try{
		// The help link section is mandatory: without it the page is abandoned, because setPrompt
		// needs it for fields that have help links.
		lsHelpLink = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".help link");
	}catch(Exception lobjException1){
		throw new Exception("Unable to get help link template section.");
	}

	try{
		// The indicator section is optional; a missing one is only logged, and required prompts
		// then get no marker.
		msRequiredIndicator = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".required indicator");
	}catch(Exception lobjException1){
		AppLogger.logger.debug("Unable to get required indicator template section.");
	}

	try{
		// This first pass covers only fields the user can edit. Each one writes a "script parm"
		// section and adds a JavaScript concatenation fragment to sFormAction. For ID "NAME", an
		// edit screen adds +"&NAME="+ theForm.NAME.value, and a parameter screen adds +"&NAME="+
		// NAME_val.
		for( ListIterator i = lmElementParameterList.listIterator(); i.hasNext(); ) {
			lobjXMLElementParameter = (XMLElementParameter) i.next();
	
			if(!lobjXMLElementParameter.getParameterType().equalsIgnoreCase("NOEDIT")
				&& !lobjXMLElementParameter.getParameterType().equalsIgnoreCase("READ-ONLY")
				&& !lobjXMLElementParameter.getParameterType().equalsIgnoreCase("DIVIDER"))
			{
				sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".script parm");
				thisParm = lobjXMLElementParameter.getParameterID();
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", thisParm);
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_TYPE]", lobjXMLElementParameter.getParameterType());
				mobjStringWriter.write(sHTMLText);

				if(inEditOrParm.equalsIgnoreCase("Edit")){
					sFormAction +="+\"&" + thisParm + "=\"+ theForm." + thisParm + ".value";
				}else{
					sFormAction +="+\"&" + thisParm + "=\"+ " + thisParm + "_val";
				}
			}
			editParmsCount++;
		}
		// The accumulated fragments fill [PARMS], so the script sends one query-string pair per
		// editable field in list order.
		sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".script part two");
		sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARMS]", sFormAction);
	
		// stay on this step for add/update screens, otherwise go to the next step
		if(isUpdateOrInsert) {
			// For example, at step 4 an add/update screen posts back to step 4, while a parameter
			// screen posts to step 5.
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[STEP]", CommonRtns.itoa(miCurrentStep));
		} else {
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[STEP]", CommonRtns.itoa(miCurrentStep+1));
		}
	
		mobjStringWriter.write(sHTMLText);
	} catch (Exception lobjException2) {
		throw new Exception("Unable to display edit script part two. Error: "+lobjException2.getMessage());
	}



	try {
		// The header is written for every screen; the button sections below are written only for
		// edit screens.
		sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".common header");
		sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_WINDOW_PROMPT]", mobjXMLElement.getPrompt());
		mobjStringWriter.write(sHTMLText);
		if(inEditOrParm.equalsIgnoreCase("Edit")) {
		    // Update screens get an update button only if the element allows updates, a delete
		    // button only if it allows deletes, and always a cancel button. Insert screens get an
		    // add button and a cancel button.
		    if(!mobjXMLElement.getElementAction().equalsIgnoreCase("show-insert-screen")) {
				if(mobjXMLElement.getAllowUpdate()){
					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".update or add button");
					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[BUTTON]", "update");
					mobjStringWriter.write(sHTMLText);
				}
			    if (mobjXMLElement.getAllowDelete()) {
					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".delete button");
					mobjStringWriter.write(sHTMLText);
			    }

				sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".cancel button");
			    mobjStringWriter.write(sHTMLText);
			} else {
				sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".update or add button");
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[BUTTON]", "add");
				mobjStringWriter.write(sHTMLText);
			    sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".cancel button");
			    mobjStringWriter.write(sHTMLText);
			}
	   }

		// The action section uses the same step rule as script part two, so both post to the same
		// step.
		sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".action");

	    if(isUpdateOrInsert) {
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[STEP]", CommonRtns.itoa(miCurrentStep));
		} else {
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[STEP]", CommonRtns.itoa(miCurrentStep+1));
		}

		// Add/update screens post the "Update" action. Parameter screens post the response action
		// of the element's next action, or an empty action with a warning when none is defined.
		if(isUpdateOrInsert) {
			sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ACTION]", "Update");
		} else {
			if(mobjXMLElement.getNextAction()!=null) {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ACTION]", getResponseAction(mobjXMLElement.getNextAction()));
			} else {
				AppLogger.logger.warn("This step does not call anything!");
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ACTION]", "");
			}
		}

		sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_WINDOW_PROMPT]", mobjXMLElement.getPrompt());

		// This connection is released in the finally block together with the combo connections.
		lobjEditDBObj = mobjAppReqBlock.gobjGetDBObject();

		// [ADD_UPDATE] is replaced only on edit screens: "MultiRowUpdate", "Update" or "Add"
		// depending on the element action. A parameter screen leaves the placeholder as it is.
		if(inEditOrParm.equalsIgnoreCase("Edit")) {

		    if(mobjXMLElement.getElementAction().equalsIgnoreCase("multi-row-update")) {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ADD_UPDATE]", "MultiRowUpdate");
				bAdding = true;
			}
		    else if(!mobjXMLElement.getElementAction().equalsIgnoreCase("show-insert-screen")) {
				sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ADD_UPDATE]", "Update");
			} else {
			    sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ADD_UPDATE]", "Add");
			    bAdding = true;
			}
		} else {
			bAdding = true;
		}

		mobjStringWriter.write(sHTMLText);

		sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".procedure name");

		// [ELEMENTID] comes from the request parameters, not from the XML element.
		sHTMLText = CommonRtns.replaceAll(sHTMLText, "[ELEMENTID]", mobjHTTPParmset.getElementID());
		mobjStringWriter.write(sHTMLText);

		// This second pass renders every field in list order, including the NOEDIT, READ-ONLY and
		// DIVIDER fields the script pass skipped. Each section is looked up with the field ID,
		// prefixed by a space, as the second argument to getHTMLSection.
		for( ListIterator j = lmElementParameterList.listIterator(); j.hasNext(); ) {
			lobjXMLElementParameter = (XMLElementParameter) j.next();
			lsCustomFieldName = " " + lobjXMLElementParameter.getParameterID();

			// COMBO, RADIO and LIST need a choice query and are handled in the final else branch.
			if(!lobjXMLElementParameter.getParameterType().equalsIgnoreCase("COMBO")
				&& !lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO") && !lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST")) {

				// Password and text inputs share the "text field" section; [FIELD_TYPE] is what
				// tells them apart in the output.
				if(lobjXMLElementParameter.getParameterType().equalsIgnoreCase("PASSWORD") || lobjXMLElementParameter.getParameterType().equalsIgnoreCase("TEXT") ) {

					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".text field", lsCustomFieldName);

					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_TYPE]", lobjXMLElementParameter.getParameterType());
					sHTMLText = setPrompt(lobjXMLElementParameter,  sHTMLText, lsHelpLink);
					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[MAX_CHARS]", lobjXMLElementParameter.getParameterWidth());
					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_CHARS]", lobjXMLElementParameter.getParameterDisplay());

					String sThisValue = "";

					// for edit set the parm value to the data resultset value
					if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){

						// A record value is formatted with the default yyyy-MM-dd parse format and
						// then HTML-encoded before it goes into the value attribute.
						sThisValue = mrEdit.get(lobjXMLElementParameter.getParameterID()).toString();

						sThisValue = formatField(lobjXMLElementParameter, sThisValue);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(sThisValue));

					} else {
						// formatDefaultValue resolves {url}, getdate() and getdate(format)
						// defaults before formatting.
						String lsFieldDefault = formatDefaultValue(lobjXMLElementParameter);

						// An "@name" default is first replaced by the request parameter "name".
						// The following replacement with the literal default applies only to
						// [FIELD_VALUE] occurrences still left after that.
						if(lsFieldDefault.trim().startsWith("@")) {
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(getURLParmDefaultValue(lsFieldDefault)));
						}
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(lsFieldDefault));
					}
					mobjStringWriter.write(sHTMLText);


				} else if(lobjXMLElementParameter.getParameterType().equalsIgnoreCase("SCROLLTEXT")) {
				// Display a scrolling text field.
					try {
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".scrolling text field", lsCustomFieldName);
						sHTMLText = setPrompt(lobjXMLElementParameter, sHTMLText, lsHelpLink);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
						// An empty display width falls back to 30 columns and empty rows fall back
						// to 5.
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_CHARS]", (lobjXMLElementParameter.getParameterDisplay().equals("")) ? "30" : lobjXMLElementParameter.getParameterDisplay());
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_ROWS]", (lobjXMLElementParameter.getParameterRows().equals("")) ? "5" : lobjXMLElementParameter.getParameterRows());
						String sThisValue = "";

						// for edit set the parm value to the data resultset value
						if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){
							sThisValue = mrEdit.get(lobjXMLElementParameter.getParameterID()).toString();
							sThisValue = formatField(lobjXMLElementParameter, sThisValue);
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(sThisValue));
						} else {
							String lsFieldDefault = formatDefaultValue(lobjXMLElementParameter);

							if(lsFieldDefault.trim().startsWith("@")) {
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(getURLParmDefaultValue(lsFieldDefault)));
							}
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(lsFieldDefault));
						}
						mobjStringWriter.write(sHTMLText);
					} catch(Exception lobCheckboxException) {
					// Display Field Name so person knows which was the problem field.
						throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' scrolling text field");
					}

				} else if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("CHECKBOX")) {
				// Display a checkbox field.
					try {
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".checkbox field", lsCustomFieldName);
						sHTMLText = setPrompt(lobjXMLElementParameter,  sHTMLText, lsHelpLink);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
						String sThisValue = "";

						// for edit set the parm value to the data resultset value
						if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){
							sThisValue  = mrEdit.get(lobjXMLElementParameter.getParameterID()).toString();
							sThisValue = (sThisValue == null) ? "0" : sThisValue;
							sThisValue = (" 0 OFF NO FALSE Off No False off no false".indexOf(sThisValue) > 0) ? "" :  "CHECKED";
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", sThisValue);
						} else {
							// The same word-list rule is applied to the field's raw default value
							// when no record column is available.
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]",
								(" 0 OFF NO FALSE Off No False off no false ".indexOf(lobjXMLElementParameter.getParameterDefaultValue()) > 0) ? "" :  "CHECKED");
						}
						mobjStringWriter.write(sHTMLText);
					} catch(Exception lobCheckboxException) {
					// Display Field Name so person knows which was the problem field.
						throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' checkbox");
					}

				} else if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("FILE")) {
				// Display a file field.
					try {
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".file field", lsCustomFieldName);
						sHTMLText = setPrompt(lobjXMLElementParameter, sHTMLText, lsHelpLink);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
						// The width falls back to 30 only when the display value is null; an empty
						// string is substituted as it is.
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_CHARS]", (lobjXMLElementParameter.getParameterDisplay() != null) ? lobjXMLElementParameter.getParameterDisplay() : "30");
						String sThisValue = "";
						// for edit set the parm value to the data resultset value
						if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){
							sThisValue = mrEdit.get(lobjXMLElementParameter.getParameterID()).toString();
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(sThisValue) );
						} else {
							// Here the literal default is inserted first, so the "@name" URL
							// replacement that follows affects only [FIELD_VALUE] occurrences left
							// after it.
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", lobjXMLElementParameter.getParameterDefaultValue());

							if(lobjXMLElementParameter.getParameterDefaultValue().trim().startsWith("@")) {
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(getURLParmDefaultValue(lobjXMLElementParameter.getParameterDefaultValue())));
							}
						}
						mobjStringWriter.write(sHTMLText);
					} catch(Exception lobCheckboxException) {
					// Display Field Name so person knows which was the problem field.
						throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' file picker");
					}

				} else if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("NOEDIT") || lobjXMLElementParameter.getParameterType().equalsIgnoreCase("READ-ONLY")) {

					try {
						// Read-only fields get no script entry, so their values are shown but not
						// added to the posted parameters by the script.
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".noedit field", lsCustomFieldName);
						sHTMLText = setPrompt(lobjXMLElementParameter, sHTMLText, lsHelpLink);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());

						String sThisValue = "";

						if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){
							sThisValue = encodeHTML(mrEdit.get(lobjXMLElementParameter.getParameterID()).toString());
						}else{
							// The default is encoded before formatField runs, so the formatting
							// below sees the encoded text.
							sThisValue = encodeHTML(formatDefaultValue(lobjXMLElementParameter));

							if(lobjXMLElementParameter.getParameterDefaultValue().trim().startsWith("@")) {
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(getURLParmDefaultValue(lobjXMLElementParameter.getParameterDefaultValue())));
							}
						}
						sThisValue = formatField(lobjXMLElementParameter, sThisValue);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", sThisValue);

						mobjStringWriter.write(sHTMLText);
					} catch(Exception lobCheckboxException) {
					// Display Field Name so person knows which was the problem field.
						throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' read-only field");
					}

				} else if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("HIDDEN")) {
				// Display a hidden text field.
					try {
						// Hidden fields take no prompt. A null default yields an empty value, an
						// "@name" default takes only the request parameter's value, and any other
						// default is encoded.
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".hidden field", lsCustomFieldName);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());

						String sThisValue = "";

						// for edit set the parm value to the data resultset value
						if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){
							sThisValue = mrEdit.get(lobjXMLElementParameter.getParameterID()).toString();
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(sThisValue));
						} else {
							String lsFieldDefault = formatDefaultValue(lobjXMLElementParameter);
							if(lsFieldDefault == null){
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", "");
							} else{
							   if(lsFieldDefault.trim().startsWith("@")) {
									sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(getURLParmDefaultValue(lsFieldDefault)));
							   }else {
									sHTMLText = CommonRtns.replaceAll(sHTMLText, "[FIELD_VALUE]", encodeHTML(lsFieldDefault));
							   }
							}
						}
						mobjStringWriter.write(sHTMLText);
					} catch(Exception lobCheckboxException) {
					// Display Field Name so person knows which was the problem field.
						throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' hidden field");
					}

				} else if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("DIVIDER")) {
				// Display a divider field.
					try {
						// Dividers carry only a prompt and a width, with no value.
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + ".divider", lsCustomFieldName);
						sHTMLText = setPrompt(lobjXMLElementParameter, sHTMLText, lsHelpLink);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_CHARS]", lobjXMLElementParameter.getParameterDisplay());
						mobjStringWriter.write(sHTMLText);
					} catch(Exception lobCheckboxException) {
					// Display Field Name so person knows which was the problem field.
						throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' divider");
					}

				} else {
					// Any type not handled above aborts the whole screen, with the offending type
					// name in the message.
					throw new Exception("Unknown field type in Element Fields table: " + lobjXMLElementParameter.getParameterType());
				}
		//----------------- Handle Combo Boxes and Radio Buttons. ------------------------------------
			} else {
				String lsTemplateSectionType = null;
				try {
					// The section prefix becomes ".combo " for COMBO and LIST and ".radio " for
					// RADIO. For example, "orders.combo prompt" is read for a combo box.
					if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("COMBO") || lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST")) {
						lsTemplateSectionType = ".combo ";
					}
					if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO")) {
						lsTemplateSectionType = ".radio ";
					}

					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + lsTemplateSectionType +"prompt", lsCustomFieldName);
					sHTMLText = setPrompt(lobjXMLElementParameter, sHTMLText, lsHelpLink);

					if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("COMBO") || lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST")) {
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
					}

					// LIST renders as a multi-select with the configured row count; COMBO and
					// RADIO get no MULTIPLE and a row count of "0".
					if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("LIST" )) {
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[MULTIPLE]", "MULTIPLE");
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_ROWS]", lobjXMLElementParameter.getParameterRows());
					} else {
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[MULTIPLE]", "");
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[DISPLAY_ROWS]", "0");
					}

					// fancy combo box linking substitutions.
					if(!"".equals(lobjXMLElementParameter.getLinkedComboFieldID()) ) {
						// For a linked combo, the markers are removed, so the block between them
						// stays active in the prompt.
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[LINKED_COMBO]", lobjXMLElementParameter.getLinkedComboFieldID());
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[COMMENT_START]","");
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[COMMENT_END]","");
					} else  {
						// not linked: cut the commented block out of the prompt
						if(sHTMLText.indexOf("[COMMENT_START]") > -1) {
							// The cut runs from one character before [COMMENT_START] through the
							// 13 characters of [COMMENT_END]. For example, "a
							// [COMMENT_START]x[COMMENT_END]b" becomes "ab".
							sHTMLText =  sHTMLText.substring(0, sHTMLText.indexOf("[COMMENT_START]") - 1)
								+ sHTMLText.substring(sHTMLText.indexOf("[COMMENT_END]") + 13);
						}
					}

					mobjStringWriter.write(sHTMLText);
					// The previous field's choice result set and connection are closed before new
					// ones are opened, so at most one pair is open; the finally block closes the
					// last pair.
					if(rsChoice != null) {
						rsChoice.close();
					}
					rsChoice = null;
					if(lobjChoiceDBObj != null) {
						lobjChoiceDBObj.close();
					}
					lobjChoiceDBObj = null;

					lobjChoiceDBObj = mobjAppReqBlock.gobjGetDBObject();

					SessionResultsKey lobjSessionResultsKey = null;
					// A field query takes priority; otherwise the key is built from the combo
					// source, method and execute values.
					if(lobjXMLElementParameter.hasQuery()) {
						lobjSessionResultsKey = new SessionResultsKey(mobjAppReqBlock, mobjAppGlobal, lobjXMLElementParameter.getComboQuery());
					} else {
						lobjSessionResultsKey = new SessionResultsKey(mobjAppReqBlock, null, lobjXMLElementParameter.getComboSource(),
							lobjXMLElementParameter.getComboMethod(), null, lobjXMLElementParameter.getParameterExecute(), null, 0);
					}

					rsChoice = lobjChoiceDBObj.executeSelect(lobjSessionResultsKey);

					// A null result aborts the screen instead of rendering an empty list.
					if(rsChoice == null){
						throw new Exception("Unable to display this screen because a combo box's stored procedure ("
							+ lobjXMLElementParameter.getParameterExecute() + ") returns an empty recordset.");
					}

					String sThisValue = "";

					// On record screens this stored value decides which option is marked; the
					// default is ignored there.
					if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())){
						sThisValue = mrEdit.get(lobjXMLElementParameter.getParameterID()).toString();
					}

					String sCombo = new String("");

					// Set the first element of the combo to SELECTED in case none of the elements are defaults.
					boolean bFirstRecord = true;

					// The default is resolved once per field and then compared against every
					// option row.
					String lsFieldDefault = formatDefaultValue(lobjXMLElementParameter);

					String lsSelected = "";
					String lsNotSelected = "";

					String lsLastGroup = null;
					int liGroupIndex = 0;
					int liOptionIndex = 0;

					boolean lbFirstTime = true;

					// Housekeeping stuff for combos
					if (lobjXMLElementParameter.getParameterType().equalsIgnoreCase("RADIO")){
    					lsSelected = "CHECKED";
					} else{
						lsSelected = "SELECTED"; }

					while(rsChoice.next()) {

						SQLRecord rChoice = rsChoice.getSQLRecord();
						String sCurrentValue = null;
						String sChoiceGroup = null;
						String sChoiceValue = null;
						String sChoiceText = null;
						boolean isGroupedCombo = false;

						// Determine if this combo box or radio button is linked or not.
						try{
							// If reading the group field succeeds, the field switches to the
							// ".linked combo " sections. The prefix is not reset, so the close
							// section below also uses the linked variant.
							sChoiceGroup = rChoice.get(lobjXMLElementParameter.getComboGroupField()).toString();
							lsTemplateSectionType = ".linked combo ";
							isGroupedCombo = true;
						}catch(Exception e){ /* A non linked comboBox - do nothing */ }

						// The key and display columns are mandatory in every row; either one
						// missing aborts the field with a specific message.
						try{
							sChoiceValue = rChoice.get(lobjXMLElementParameter.getComboKeyField()).toString();
						}catch (Exception e) {
							throw new Exception("Query result is missing Key Field.");
						}

						try{
							sChoiceText = rChoice.get(lobjXMLElementParameter.getComboDisplayField()).toString();
						}catch (Exception e) {
							throw new Exception("Query result is missing Display Field.");
						}

						// Write the linked combo script once, before the first option.
						if(isGroupedCombo && lbFirstTime) {
								// For grouped combos the markers become "true" and "false" instead
								// of SELECTED/CHECKED and empty, and the first row's group starts
								// the group tracking.
								sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + lsTemplateSectionType +"script", lsCustomFieldName);
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
							mobjStringWriter.write(sHTMLText);
							lsLastGroup = sChoiceGroup;
							lsSelected = "true";
							lsNotSelected = "false";
							lbFirstTime = false;
						}

						// write out the combo option.
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + lsTemplateSectionType +"option", lsCustomFieldName);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());

						// A CURRENT_VALUE column, when present, is what gets compared with the
						// record value; otherwise the option key is used.
						if(rChoice.get("CURRENT_VALUE") == null){
							sCurrentValue = sChoiceValue;
						} else {
							sCurrentValue = rChoice.get("CURRENT_VALUE").toString();
						}

						// On record screens an option is marked when its current value equals the
						// record value, ignoring case. Otherwise the default is compared against
						// the key, then the display text. For example, default "CA" marks the
						// option whose key or text is "CA", and a null default marks the first
						// row.
						if(mbScreenUsesRecordset && mobjMetaData.columnExists(lobjXMLElementParameter.getParameterID())) {

							if(sCurrentValue.equalsIgnoreCase(sThisValue.toString())) {
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", " " + lsSelected);
							} else {
								sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", lsNotSelected);
							}

						} else if(sChoiceValue.equalsIgnoreCase(lsFieldDefault)) {
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", " " + lsSelected);
							bFirstRecord = false;
						} else if(sChoiceText.equalsIgnoreCase(lsFieldDefault)) {
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", " " + lsSelected);
							bFirstRecord = false;
						} else if(lsFieldDefault == null && bFirstRecord) {
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", " " + lsSelected);
							bFirstRecord = false;
						} else {
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[SELECTED]", lsNotSelected);
						}

						if(isGroupedCombo) {
							// Group indexes rise when the group value changes, and option indexes
							// restart at 0. For example, groups A, A, B give (0,0), (0,1), (1,0).
							// Apostrophes get a backslash, so O'Neil becomes O\'Neil.
							if(!sChoiceGroup.equals(lsLastGroup)) {
								lsLastGroup = sChoiceGroup;
								liGroupIndex++;
								liOptionIndex = 0;
							}
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[GROUP_INDEX]", CommonRtns.itoa(liGroupIndex) );
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[OPTION_INDEX]", CommonRtns.itoa(liOptionIndex++) );
							sChoiceValue = sChoiceValue.replaceAll("'", "\\\\'");
							sChoiceText = sChoiceText.replaceAll("'", "\\\\'");
						}

						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[CHOICE_VALUE]", sChoiceValue);
						sHTMLText = CommonRtns.replaceAll(sHTMLText, "[CHOICE_TEXT]", sChoiceText);

						// Options are gathered into one string and written together after the last
						// row.
						sCombo += sHTMLText;
					}
					mobjStringWriter.write(sCombo);

					// Write out the select close elements.
					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase() + lsTemplateSectionType + "close", lsCustomFieldName);

					//  Handle linked combo box linkings.
					if(! "".equals(lobjXMLElementParameter.getLinkedComboFieldID()) ) {
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[LINKED_COMBO]", lobjXMLElementParameter.getLinkedComboFieldID());
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[COMMENT_START]","");
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[COMMENT_END]","");
					} else {
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[COMMENT_START]","/*");
						sHTMLText = CommonRtns.replaceAll(sHTMLText,"[COMMENT_END]","*/");
					}

					sHTMLText = CommonRtns.replaceAll(sHTMLText, "[PARM_NAME]", lobjXMLElementParameter.getParameterID());
					mobjStringWriter.write(sHTMLText);
				} catch (Exception lobCheckboxException) {
					// The field ID and the underlying message are both kept, so the failing field
					// can be identified.
					throw new Exception("Unable to display '" + lobjXMLElementParameter.getParameterID() + "' combo box or radio button field for the following reason: " + lobCheckboxException.getMessage());
				}
			}
			
		}

		// if there are any required fields then display the required note
		if(hasRequiredFields){
			// hasRequiredFields was raised by setPrompt during the field loop above, so this check
			// has to follow that loop.
			super.createRequiredNote(lsTemplate);
		}

		super.createPageFooter(lsTemplate);

	} catch (Exception lobjException5) {
		// Only the message of the underlying exception is carried over to the rethrown one.
		throw new Exception(lobjException5.getMessage());
	} finally {
		if(rsEdit != null) {
			rsEdit.close();
		}
		rsEdit = null;

		if(lobjEditDBObj != null) {
			lobjEditDBObj.close();
		}
		lobjEditDBObj = null;

		if(rsChoice != null) {
			rsChoice.close();
		}
		rsChoice = null;

		if(lobjChoiceDBObj != null) {
			lobjChoiceDBObj.close();
		}
		lobjChoiceDBObj = null;
	}
}
/**
 *
 * @param lobjXMLElementParameter
 * @param asTemplateSnippet html template with place holders
 * @return html template with place holders replaced with values from lobjXMLElementParameter
 */
private String setPrompt(XMLElementParameter lobjXMLElementParameter, String asTemplateSnippet, String lsHelpLink){
	String lsPrompt = lobjXMLElementParameter.getParameterPrompt();

	if(lobjXMLElementParameter.isRequired()){
		lsPrompt += msRequiredIndicator;
		hasRequiredFields = true;
	}

	if(!lobjXMLElementParameter.getParameterHelpLink().equals("")){
		String replText = CommonRtns.replaceAll(lsHelpLink, "[HELP_LINK]", lobjXMLElementParameter.getParameterHelpLink());
		replText = CommonRtns.replaceAll(replText, "[PARM_PROMPT]", lsPrompt);
		asTemplateSnippet = CommonRtns.replaceAll(asTemplateSnippet, "[PARM_PROMPT]", replText);
	}else{
		asTemplateSnippet = CommonRtns.replaceAll(asTemplateSnippet, "[PARM_PROMPT]", lsPrompt);
	}

	asTemplateSnippet = CommonRtns.replaceAll(asTemplateSnippet, "[TOOLTIP]", lobjXMLElementParameter.getToolTip());

	return asTemplateSnippet;
}

/**
 * Builds the session results key for the element's "select" query. A "java" data provider runs
 * through executeSelectJava; any other provider runs as a stored procedure with the key's SQL,
 * parameters and parameter count.
 */
private SQLResultSet getResultSet(DBObject aobjEditDBObj, XMLElement aobjXMLElement)
	throws Exception
{
	SQLResultSet lobjResultSet = null;

	try {
		msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), aobjXMLElement, "select");

		if(mobjSessionResultsKey == null){
			// A missing key stops the lookup before any query runs.
			throw new Exception("Unable to build Session Result key");
		}

		if(mobjSessionResultsKey.getDataProvider().equalsIgnoreCase("java")) {
			lobjResultSet = aobjEditDBObj.executeSelectJava(mobjSessionResultsKey);
		}else {
			lobjResultSet = aobjEditDBObj.executeSelectSP(mobjSessionResultsKey.getSQL(), mobjSessionResultsKey.getParms(), mobjSessionResultsKey.getNumParms());
		}
		return lobjResultSet;

	} catch (Exception lobjException) {
		throw new Exception("Unable to get edit record. Error: " + lobjException.getMessage());
	}
}

/**
 * Loads a record only when the element has a "select" query, and otherwise returns null. This lets
 * insert screens be prefilled when a query exists.
 */
private SQLRecord getInsertRecord(DBObject aobjEditDBObj, XMLElement aobjXMLElement)
	throws Exception
{
	SQLRecord lobjSQLRecord = null;

	try {

		if(aobjXMLElement.getElementQueries().containsKey("select")){
			lobjSQLRecord = getEditRecord(aobjEditDBObj, aobjXMLElement);
		}
	} catch (Exception lobjException) {
		AppLogger.logger.error("Unable to get insert record data");
		throw new Exception(lobjException.getMessage());
	}

	return lobjSQLRecord;
}

/**
 * Advances to the first row and returns it. As a side effect it stores the row's metadata in
 * mobjMetaData, which the field branches use to check column existence.
 */
private SQLRecord getEditRecord(DBObject aobjEditDBObj, XMLElement aobjXMLElement)
	throws Exception {
		try {

			SQLResultSet rsEdit = getResultSet(aobjEditDBObj, aobjXMLElement);
			rsEdit.next();
			mobjMetaData = rsEdit.getSessionResultsMetaData();
			return rsEdit.getSQLRecord();

		} catch (Exception lobjException3) {
			throw new Exception("Get Edit Record Failed" + lobjException3.getMessage());
		}

}

/**
 * A null format falls back to MM/dd/yyyy. An invalid pattern makes the SimpleDateFormat
 * constructor throw IllegalArgumentException.
 */
private Format getDateFormatCustom(String asFormatString) throws Exception  {
	if (asFormatString != null && asFormatString != "") {
		return new SimpleDateFormat(asFormatString);
	} else {
		return new SimpleDateFormat("MM/dd/yyyy");
	}
}

private String getURLParmDefaultValue(String asFieldDefault) {
	String lSURLParm = asFieldDefault;
	if (asFieldDefault.indexOf("@") > -1) {
		lSURLParm = asFieldDefault.substring(asFieldDefault.indexOf("@") + 1,
					asFieldDefault.length());
		}
	if (mobjAppReqBlock.getHTTPParameters().containsKey(lSURLParm)) {
		String lsURLParmDefault = mobjAppReqBlock.getHTTPParameters().get(lSURLParm).toString();
		AppLogger.logger.debug("Setting default value for field '" + lSURLParm +
			"' to '" + lsURLParmDefault + "'from url.");
		return lsURLParmDefault;
	}
	return "";
}

/**
 * Escapes the five HTML-significant characters, and null stays null. For example, a<b & "c"
 * becomes a&lt;b &amp; &quot;c&quot;.
 */
private static String encodeHTML(String asValue) {
	if (asValue == null) {
		return null;
	}
	StringBuffer lobjBuffer = new StringBuffer(asValue.length());
	for (int i = 0; i < asValue.length(); i++) {
		char c = asValue.charAt(i);
		switch (c) {
			case '&': lobjBuffer.append("&amp;"); break;
			case '<': lobjBuffer.append("&lt;"); break;
			case '>': lobjBuffer.append("&gt;"); break;
			case '"': lobjBuffer.append("&quot;"); break;
			case '\'': lobjBuffer.append("&#39;"); break;
			default: lobjBuffer.append(c);
		}
	}
	return lobjBuffer.toString();
}
/**
 * Resolves special defaults. {url} reads the request parameter named after the field ID, and the
 * result then goes through the checks below. getdate() gives the current date-time, parsed as
 * MM/dd/yy hh:mm a and reformatted. getdate(fmt) gives the current date in fmt. Anything else is
 * passed to formatField.
 */
private String formatDefaultValue(XMLElementParameter  lobjXMLElementParameter) throws Exception {
	String lsFieldDefault = lobjXMLElementParameter.getParameterDefaultValue();
	if (lsFieldDefault.equalsIgnoreCase("{url}")) {
		 lsFieldDefault = getURLParmDefaultValue(lobjXMLElementParameter.getParameterID());
	}
	if (lsFieldDefault.equalsIgnoreCase("getdate()")) {
		lsFieldDefault = CommonRtns.gfsGetCurrentDateTime();
		lsFieldDefault = formatField(lobjXMLElementParameter, lsFieldDefault, "MM/dd/yy hh:mm a");
	} else if (lsFieldDefault.length() > 8 && lsFieldDefault.substring(0,8).equalsIgnoreCase("getdate(")) {
		// For example, "getdate(yyyy-MM-dd)" passes "yyyy-MM-dd", the text between the opening
		// parenthesis and the last ")".
		lsFieldDefault = CommonRtns.gfsGetCurrentFormattedDate(lsFieldDefault.substring(8, lsFieldDefault.lastIndexOf(")")));
	} else {
		lsFieldDefault = formatField(lobjXMLElementParameter, lsFieldDefault);
	}
	return lsFieldDefault;
}
private String formatField(XMLElementParameter aobjXMLElementParameter, String asThisValue) throws Exception {
	// Values from the record and from plain defaults are parsed as yyyy-MM-dd when they are
	// treated as dates.
	return  formatField( aobjXMLElementParameter, asThisValue, "yyyy-MM-dd");
}

/**
 * An empty parameter format returns the value unchanged. Otherwise the value is first tried as a
 * number with the format as a DecimalFormat pattern; for example, "1234.5" with "#,##0.00" gives
 * "1,234.50". If that throws, the value is treated as a date.
 */
private String formatField(XMLElementParameter aobjXMLElementParameter, String asThisValue, String asParseFormat) throws Exception {
	try {
		if(!aobjXMLElementParameter.getParameterFormat().equals("")){
			boolean lbFormatFailed = false;
			try {
				DecimalFormat lobjFormatter = new DecimalFormat(aobjXMLElementParameter.getParameterFormat());
				asThisValue = lobjFormatter.format(Double.valueOf(asThisValue).doubleValue());
				
			} catch (Exception lobjException) {
				// failed to format as a double. Try as a date
				lbFormatFailed = true;
			}
			if(lbFormatFailed){
				try {
					String lsFormattedDate = null;
					if ( asThisValue.equalsIgnoreCase("Null") )
					{
						// The literal text "Null", in any case, is shown as an empty field instead
						// of being parsed.
						asThisValue = "";
					} else {
						try {
							DateFormat lobjInDateFormat = new SimpleDateFormat(asParseFormat);
							DateFormat lobjOutDateFormat = (DateFormat)getDateFormatCustom(aobjXMLElementParameter.getParameterFormat());
							Date date = null;
							// A value that parses with asParseFormat is reformatted with the
							// parameter's pattern, for example from yyyy-MM-dd to dd/MM/yyyy. A
							// value that does not parse is logged and kept as it is.
							date = lobjInDateFormat.parse(asThisValue);
							lsFormattedDate = lobjOutDateFormat.format(date);
						} catch (Exception e) {
							// not a date in the parse format; the value is left unchanged
							AppLogger.logger.debug("Unable to format '" + asThisValue + "' as a date in format '" + aobjXMLElementParameter.getParameterFormat() + "'");
						}
						if(lsFormattedDate != null){
							 asThisValue = lsFormattedDate;
							}

					}
				}catch (Exception lobjException) {
					//Invalid date format.
					throw new Exception("Unable to set custom date format defined for parameter " + aobjXMLElementParameter.getParameterID());
				}
			}
		}
	}catch (Exception lobjException) {
		throw new Exception("Unable to set custom format defined for parameter " + aobjXMLElementParameter.getParameterID());
	}
	return asThisValue;
}
}
