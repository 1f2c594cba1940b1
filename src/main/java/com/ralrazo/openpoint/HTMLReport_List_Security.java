package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementSecurity;
import com.ralrazo.xml.XMLElementSelection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists each element's security settings, reading rows from the element security list rather than
 * from the query results.
 */
public class HTMLReport_List_Security extends HTMLReport_List {
	private final static String MS_CLASSNAME = "HTMLReport_List_Security";
	private AppReqBlock mobjAppReqBlock;

	private List mlElementSecurity = null;
	private Map mmSecTags = null;
	private Iterator elementIterator = null;


	public HTMLReport_List_Security(AppReqBlock aobjAppReqBlock) throws Exception{
		super(aobjAppReqBlock);
		mobjAppReqBlock = aobjAppReqBlock;
		// This report is always sent as HTML, whatever the requested format.
		aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
		XMLElementSelection lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal, mobjAppReqBlock, mobjAppGlobal.getConfigFileName());
		mlElementSecurity = lobjXMLElementSelection.getElementSecurity();
		elementIterator = mlElementSecurity.iterator();
		if (mobjXMLElement != null){
			//publish step set from security rights in XMLElement
			mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep());
		}
	}
	
	public HTMLReport_List_Security(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport)  throws Exception{
		super(aobjAppReqBlock);
		mobjXMLElement = aobjXMLElement;
		isPrimaryReport = abIsPrimaryReport;
		isPackageReport = true;
		mobjAppReqBlock = aobjAppReqBlock;
		XMLElementSelection lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal, mobjAppReqBlock, mobjAppGlobal.getConfigFileName());
		mlElementSecurity = lobjXMLElementSelection.getElementSecurity();
		elementIterator = mlElementSecurity.iterator();
	}
	
	@Override // iterate through the list of XMLElementSecurity objects which contain security information
	 protected SQLRecord getNextRecord(RPSessionResults aobjRPSessionResults){
		//get the columnName[] which holds column identification strings and also a special columns holding the security tags
		if (mmSecTags == null ){
			// The first result line holds the security tag positions, so it must be read before
			// any element row is built.
			setSecTagList(aobjRPSessionResults);
		}
		SQLRecord thisElementRecord = new SQLRecord();	
		if (elementIterator.hasNext()) {
			XMLElementSecurity lobjXMLElementSecurity = (XMLElementSecurity) elementIterator.next();
			String lsElementSecTag = lobjXMLElementSecurity.getElementSecTag();
			//non-Security tags
			thisElementRecord.put(columnName[1], lobjXMLElementSecurity.getCategory());
			thisElementRecord.put(columnName[2], lobjXMLElementSecurity.getCategorySection());
			thisElementRecord.put(columnName[3], lobjXMLElementSecurity.getElementID());
			thisElementRecord.put(columnName[4], lobjXMLElementSecurity.getElementName());
			//Security tags
			int thisTagPosition ;
			String thisSecuritySetting = null;
			
			//extract and assign from the string position of the individual security tags, and assign to the security column headings
			for (int i = 5; i <= miColumnCount; i++){
				thisTagPosition = CommonRtns.atoi((String) (mmSecTags.get((String) columnName[i])));
				// An element with no tag string is shown as Public in every security column.
				if (lsElementSecTag.equals("")){
					thisElementRecord.put(columnName[i], "Public");
 				} else {
					// Tag positions are 1-based: position 3 reads the third character; "1" means
					// Yes, any other character No.
					thisSecuritySetting = lsElementSecTag.substring(thisTagPosition - 1, thisTagPosition); // get the character
					thisElementRecord.put(columnName[i], thisSecuritySetting.equals("1")?"Yes":"No");
				}
			}
		} else {
			// Returning null signals that all elements have been listed.
			thisElementRecord = null;
		}		
		return thisElementRecord;
	}  //end getNextRecord
	
	// get non-Row Line 1: <tag><tag>...: Build a list matching field name to array position
	private void setSecTagList(RPSessionResults aobjRPSessionResults){
			// get Line 1: <tag><tag>...
			SQLRecord lobjSecTags = aobjRPSessionResults.gobjGetNextLine();
			mmSecTags = new HashMap();
			for ( int i = 1; i <= miColumnCount; i++){
				// Each value in this line is the tag's position within an element's tag string,
				// keyed by column name.
				Object objItem = lobjSecTags.get(columnName[i]);
				String thisItem = null;
				thisItem = objItem.toString();
				mmSecTags.put(columnName[i], thisItem);
			}
		}
}
