/*
 * Wraps an XMLElement for one user run, holding the SQL text to execute, user parameters and
 * column ordinals. Parameters are kept twice, as a name-to-value map and as an insertion-ordered
 * list of XMLElementParameter objects, and addParameter keeps both in step. Static parameter
 * values and file-based SQL are fetched through the wrapped element.
 */
package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;
import com.ralrazo.xml.XMLElementParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserElement {
	
	private XMLElement mobjXMLElement;		//the Actual XMLElement	
	private Map mmElementColumnOrdinals = new HashMap();	//updated ColumnOrdinals
	private String msStepExecute = null;		//the users SQL command
	private Map mmParameters = new HashMap();	//user supplied parameters
	private List mmXMLElementParametersList = new ArrayList();	//parameters as XMLElementParameter objects

	public UserElement(XMLElement aobjXMLElement) {
		super();
		mobjXMLElement = aobjXMLElement;
	}
	
	public void addColumnOrdinal(int aiColumnOrdinal, XMLElementColumn aobjXMLElementColumn) {
		// Ordinals are keyed by their string form, so adding the same ordinal again replaces the
		// earlier column.
		mmElementColumnOrdinals.put(CommonRtns.itoa(aiColumnOrdinal), aobjXMLElementColumn);		
	}
	
	public void setStepExecute(String asStepExecute) throws Exception {
		
		// A null command returns early, leaving any earlier command in place.
		if (asStepExecute == null) 
			return;
		
		if (mobjXMLElement.getCodeSource() != null) {
			// Only a code source of "file", in any case, reads the SQL through the element; any
			// other value, or none, uses the given text trimmed.
			if (mobjXMLElement.getCodeSource().equalsIgnoreCase("file")){
				msStepExecute = mobjXMLElement.getSQLFromFile(asStepExecute);
			} else { 
				msStepExecute = asStepExecute.trim();
			}
		} else {
				msStepExecute = asStepExecute.trim();
		}
	}
	
	public String getStepExecute() {
		return msStepExecute;
	}
	
	public void addParameter(String asName, String asValue) {
		
		try {
			// The value goes both into the name map and onto the list. Repeating a name replaces
			// it in both.
			mmParameters.put(asName, asValue);
			addParmList(asName, asValue) ;			
		} catch (Exception lobjException) {
			
			// The map is updated before the list, so if addParmList throws, the map holds the new
			// value while the list does not.
			System.out.println("Unable to set parameters");
		}
	}
	
	public String getParameter(String asName){
		
		// An unknown name yields an empty string rather than null.
		if (mmParameters.containsKey(asName))		
			return mmParameters.get(asName).toString();
		else
			return "";
	}
	
	public Map getParameters(){
		return mmParameters;
	}

	public String getParameterStaticValue(String asParmID) throws Exception {
		//use XMLElement to find static values
		return mobjXMLElement.getElementParameter(asParmID).getParameterStaticValue();		
	}
	
	private void addParmList(String asName, String asValue) throws Exception {
		// called by addParameter to enter data into XMLElementParameters object
		for (int liParm = 0; liParm < mmXMLElementParametersList.size(); liParm++) {
			XMLElementParameter lobjListed = (XMLElementParameter) mmXMLElementParametersList.get(liParm);
			// The first listed parameter whose ID matches is updated in place, so the list keeps
			// its original order.
			if (lobjListed.getParameterID().equals(asName)) {
				lobjListed.setParameterValue(asValue);
				return;
			}
		}
		XMLElementParameter lobjXMLElementParameter = new XMLElementParameter();
		lobjXMLElementParameter.setParameterID(asName);
		lobjXMLElementParameter.setParameterName(asName);
		lobjXMLElementParameter.setParameterValue(asValue);
		
		mmXMLElementParametersList.add(lobjXMLElementParameter);
		
		return;
	}
	
	public List getXMLElementParametersList() {
		return mmXMLElementParametersList;
	}

}
