/*
 * Lists user groups as one pivoted row for a security report, with one column per group. The
 * constructor caches the request block and its application globals. listFunctionalSecurity opens
 * one database object, reads every group and builds a parameterised pivot query. It runs that
 * query on the same object and returns the set with the object attached, so closing the set closes
 * both. Before returning it also loads the element menu from the configured XML file.
 */
package com.ralrazo.addins.advsec;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.QueryResultMessage;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FunctionalSecurity {
	
	private static final String MS_CLASSNAME = "advsec.FunctionalSecurity";
	
	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	private QueryResultMessage mobjQueryResultMessage = null;
	
	
    public FunctionalSecurity(AppReqBlock aobjAppReqBlock) {
        mobjQueryResultMessage = new QueryResultMessage();
        
 		// assign the incoming request block
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
		
    }

    /**
     * Retrieves the User Group information
     * @return the User Group data
     * @throws Exception
     */
 	public SQLResultSet listFunctionalSecurity() throws Exception
	{
 		SQLResultSet lobjUGData = null;
 		DBObject lobjDBObject = null;
        String lsSQLSelectClause = "";	   
     	String lsSQLWhereClause = "";	   
     
		try {

			lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
			lsSQLSelectClause = "SELECT GroupID, GroupName, SecBit FROM UserGroups";
			lobjUGData = lobjDBObject.executeSelectSP(new StringBuffer().append(lsSQLSelectClause).append(lsSQLWhereClause).toString());
			
			// HTMLReport_List_Security reads one row: four element columns, then a column per
			// group named after it, holding the position of the group's flag in a sec-tag
			StringBuffer lsbPivot = new StringBuffer("SELECT 'Category' AS \"Category\", 'Section' AS \"Section\", 'Element' AS \"Element\", 'Name' AS \"Name\"");
			// Holds SecBit values in group order, so the n-th placeholder gets the n-th group's
			// value.
			List lmSecBits = new ArrayList();
			while (lobjUGData.next()) {
				// Double quotes in a group name are doubled so the name stays one quoted
				// identifier: groups Admin (SecBit 1) and A"B (SecBit 2) give CAST(? AS varchar)
				// AS "Admin", CAST(? AS varchar) AS "A""B" with parameters {"1","2"}. With no
				// groups, only the four header columns remain.
				lsbPivot.append(", CAST(? AS varchar) AS \"").append(lobjUGData.getString("GroupName").replace("\"", "\"\"")).append("\"");
				lmSecBits.add(lobjUGData.getString("SecBit"));
			}
			lobjUGData = lobjDBObject.executeSelectSP(lsbPivot.toString(), (String[]) lmSecBits.toArray(new String[0]), lmSecBits.size());
			lobjUGData.setDBObject(lobjDBObject); // closed with the result set
			
		} catch (Exception lobjException) {
			// The result set has not yet taken ownership, so the database object is closed here
			// before logging and rethrowing.
			if (lobjDBObject != null)
				lobjDBObject.close();
			mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listFunctionalSecurity", 1L, 3, "Unable get User Group info from database.", lobjException, null);
			throw new Exception(lobjException.getMessage());
		}
		
		try {
			XMLElementMenu lobjXMLElementMenu = null;
			
			lobjXMLElementMenu = new XMLElementMenu(mobjAppGlobal, mobjAppReqBlock, mobjAppGlobal.getConfigFileName());
			
			List lmElementList = lobjXMLElementMenu.getKZElementList();
			if (lmElementList != null) {
				ListIterator i = lmElementList.listIterator();
				while (i.hasNext()) {
					XMLElement lobjXMLElement = (XMLElement) i.next();
				}
			}
			
		} catch (Exception lobjException) {
			mobjAppGlobal.gsApplLogMessage(2, MS_CLASSNAME, "listFunctionalSecurity", 1L, 3, "Unable to get element info from the XML.", lobjException, null);
			// Closing the set also closes its attached database object.
			lobjUGData.close();
			throw new Exception(lobjException.getMessage());
		}
        
		// The caller owns the returned set and must close it.
		return lobjUGData;
    }

 	
}
