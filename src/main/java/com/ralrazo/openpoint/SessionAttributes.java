package com.ralrazo.openpoint;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLQueryObject;

public class SessionAttributes  extends HTMLPage {
	
	private final static String MS_CLASSNAME = "SessionAttribute";

	public SessionAttributes(AppReqBlock aobjAppReqBlock) throws Exception {
		super(aobjAppReqBlock);
		// The "S" request parameter chooses the feature element. If no element is found, the null
		// check in setSessionAttributes reports that the feature does not exist.
		mobjXMLElement = super.getXMLElement (CommonRtns.atoi ((String)mobjAppReqBlock.getHTTPParameters().get("S")));		
	}
	
	public SessionAttributes(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement) throws Exception {
		super(aobjAppReqBlock);
		mobjXMLElement = aobjXMLElement;
	}
	
	public boolean setSessionAttributes(String asQueryType) throws Exception {
		return setSessionAttributes (asQueryType, true);
	}
	
	/**
	* Run the session query and set each returned attribute in the session.
	* If required, check that the user name and security mask fields
	* have been returned.
	* 
	* @param asQueryType  query type such as 'session'
	* @param hasRequiredFields  true if the user name and security mask fields must be mapped
	* 
	* @exception Exception
	* @return true if the session query returned the required fields.
	*/
	public boolean setSessionAttributes(String asQueryType, boolean hasRequiredFields) throws Exception {

		DBObject lobjDBObject = null;                                              // DB Object.
		// It stays false if initialisation or the query throws, but in that case the exception is
		// rethrown, so false is never returned.
		boolean lbSetRequiredFields = false;                             // True if the required fields were set.
		try {
			// Raise an exception if the feature's XML element was not found.
			if (mobjXMLElement == null)
				throw new Exception ("This feature does not exist or access is denied.");

			// Initialize the session attribute query results.
			try {
				lobjDBObject = mobjAppReqBlock.gobjGetDBObject ();                         
				msBuildSessionResultsKeyXML (mobjAppReqBlock.getHttpSession(), mobjXMLElement, asQueryType);				
			}
			catch (Exception lobjException) {
				throw new Exception ("Unable to initialize session attributes query: " + lobjException.getMessage());
			}
			
			// A java provider with a boolean return type skips column mapping entirely; the result
			// is only whether the response of the query equals "true", ignoring case.
			if (mobjSessionResultsKey.getDataProvider().equals("java") &&
					mobjSessionResultsKey.getReturnType().equals("boolean")) {
					lbSetRequiredFields = super.getBooleanResponse(asQueryType).equalsIgnoreCase("true");
				}
			else {
				lbSetRequiredFields = executeSessionQuery (lobjDBObject, asQueryType, hasRequiredFields);
			}

		}
		catch (Exception lobjException) {                        
			AppLogger.logger.error ("Unable to set session attributes.  Error: " +
											lobjException.getMessage());
			// Callers get a plain Exception carrying only the message text. The same text has
			// already been logged at error level.
			throw new Exception (lobjException.getMessage());
		}
		finally {
			if (lobjDBObject != null) {
				lobjDBObject.close();                                   
				lobjDBObject = null;
			}
		}

	return lbSetRequiredFields;
	}
	
	/**
	* Execute a session query based on the request
	* 
	* @param lobjDBObject  database object
	* @param asQueryType  query type such as 'session'
	* @param hasRequiredFields  true if the user name and security mask fields must be mapped
	* 
	* @exception Exception
	* @return true if the session query returned the required fields.
	*/
	private boolean executeSessionQuery(DBObject lobjDBObject, String asQueryType, boolean hasRequiredFields) throws Exception {

		SQLResultSet lobjResultSet = null;                                         // SQL result set for session query.
		boolean lbSetRequiredFields = false;                             // True if the required fields were set.
		
		try {
			// A separate database object is fetched here instead of using the parameter. The
			// finally block below closes it whether or not the query succeeds.
			lobjDBObject = mobjAppReqBlock.gobjGetDBObject ();                    // Retrieve current database connection.

			if (mobjSessionResultsKey.getDataProvider().equals("java")) {
				if (mobjSessionResultsKey.getReturnType().equals("boolean"))
					super.getBooleanResponse("session");
				else
					lobjResultSet = lobjDBObject.executeSelectJava (mobjSessionResultsKey);
			}
			else 
				lobjResultSet = lobjDBObject.executeSelectSP (mobjSessionResultsKey.getSQL(),
							mobjSessionResultsKey.getParms(), mobjSessionResultsKey.getNumParms());
		}
		catch (Exception lobjException) {                        // Re-throw any exceptions.
			if (lobjDBObject != null)
				lobjDBObject.close();
			throw new Exception ("Unable to execute session attributes query: " + 
									lobjException.getMessage());
		}

		try {
			lbSetRequiredFields = msSetSessionAttributes (lobjResultSet, asQueryType, hasRequiredFields);               
		}
		catch (Exception lobjException) {                        // Re-throw any exceptions.
			try {
				if (lobjResultSet != null)
					lobjResultSet.close();
			}
			finally {
				if (lobjDBObject != null)
					lobjDBObject.close();
			}
			throw new Exception (lobjException.getMessage());
		}
		try {
			if (lobjResultSet != null) 
				lobjResultSet.close();      
			lobjResultSet = null;
		}
		catch (Exception lobjException) {                        // Throw any exceptions.
			throw new Exception ("Unable to close session attributes result set. Error: " + 
			lobjException.getMessage());
		}
		finally {
			// This runs even when closing the result set threw, so the connection is always
			// released.
			if (lobjDBObject != null) {
				lobjDBObject.close();                                   
				lobjDBObject = null;
			}
			if (lobjResultSet != null) {
				lobjResultSet.close();                                   
				lobjResultSet = null;
			}
		}
	return lbSetRequiredFields;
	}


	/**
	* Loop through all attributes in the session query, setting each.
	* If required, check that the user name and security mask fields
	* have been returned.
	* 
	* @param aobjResultSet  session attributes query results
	* @param asQueryType  query type such as 'session'
	* @param hasRequiredFields  true if the user name and security mask fields must be mapped
	* 
	* @exception Exception
	* @return true if the session query returned user name and security mask fields.
	*/
	private boolean msSetSessionAttributes (SQLResultSet aobjResultSet, String asQueryType,
		boolean hasRequiredFields) throws Exception {

		boolean abSetName = false, abSetSecMask = false;
		String lsServletName, attrName, attrValue;         
		int i, numColumns;
		SessionResultsMetaData lobjMetaData;                                 // SQL meta data.
		XMLQueryObject lobjXMLQueryObject = null;                            // XML query object.

		try {
			// The java boolean provider leaves no result set, so a null result counts as "not set"
			// rather than as an error.
			if (aobjResultSet == null) return false;
			// Get the session query definition holding the required field names.
			if (asQueryType.equalsIgnoreCase("session"))
				lobjXMLQueryObject = (XMLQueryObject)mobjXMLElement.getElementQueries().get("session");

			lsServletName = mobjAppGlobal.getServletName().trim();

			lobjMetaData = aobjResultSet.getSQLMetaData();
			numColumns = lobjMetaData.getColumnCount();                

			// Loop through the resultset results.
			while (aobjResultSet.next ()) {
				// Columns are numbered from 1, so the loop runs up to and including numColumns.
				for (i = 1; i <= numColumns; i++) {

					attrName = lobjMetaData.getColumnLabel (i);
					attrValue = aobjResultSet.getString(i);

					// If required, set the user name and security mask attributes.
					if ( hasRequiredFields && asQueryType.equalsIgnoreCase ("session")) {

						// Set user name.
						if (attrName.equals( lobjXMLQueryObject.getUserNameField())) {
							attrName = "UserName";
							abSetName = true;
						}

						// Set security mask.
						else if ( attrName.equals( lobjXMLQueryObject.getSecMaskField())) { 
							attrName = "SecMask";
							abSetSecMask = true;
						}
					}
					// Otherwise set non-validation required session details.
					else
						abSetName = abSetSecMask = true;

					// Keys are prefixed with the trimmed servlet name, so with servlet "app" the
					// user name is stored as "app-UserName". With several rows, later rows
					// overwrite earlier values.
					mobjAppReqBlock.getHttpSession().setAttribute (lsServletName + "-" + 
							attrName, attrValue);
					AppLogger.logger.debug ("Setting session attribute: " + attrName +
							"=" + attrValue);
				}
			}

			// If neither required field was set, log what is missing and fail.
			if (! ( abSetName || abSetSecMask )) {
				if ( ! abSetName)
					AppLogger.logger.info ("UserName field not found in session query results");

				if ( ! abSetSecMask) 
					AppLogger.logger.info ("SecMask field not found in session query results");                      
				throw new Exception ("User account not set up in this application");
			}
		}                            
		catch ( Exception lobjException ) {
			throw new Exception (lobjException.getMessage());
		}

	// True only when both the user name and security mask columns were mapped; if just one was
	// found, this returns false without throwing.
	return abSetName & abSetSecMask;
	}
	
}
