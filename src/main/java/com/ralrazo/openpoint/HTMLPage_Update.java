package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementParameter;
import com.ralrazo.xml.XMLQueryObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

/*******************************************************************************
 * 
 * Title: HTMLPage_Update.java
 * 
 * Description: Object that updates the database based on the user-defined XML
 * Element and displays the results, if any.
 ******************************************************************************/

public class HTMLPage_Update extends HTMLPage {
	
	private static final String MS_CLASSNAME="HTMLPage_Update";

	private String msQueryType=null;
	private AppReqBlock		mobjAppReqBlock=null;
	private FileItem		mobjFileItem = null;
	private String			msUploadDestination=null;
	private QueryResultMessage	mobjQueryResultMessage = new QueryResultMessage();
	public static final int 	UPLOAD_OK = 0;
	public static final int 	UPLOAD_FILE_EXISTS = 1;
	public static final int 	UPLOAD_FAILED = 2;
	public static final int 	UPLOAD_NO_FILE_SUBMITTED = 3;
	public static final int 	UPLOAD_DESTINATION_INVALID = 4;
	/*......................................................................
	  Execute the constructor of the parent class and turn off link
	  caching for this page.
	 */
	public HTMLPage_Update(AppReqBlock aobjAppReqBlock) throws Exception {

		super(aobjAppReqBlock);
		this.mobjAppReqBlock=aobjAppReqBlock;

		// Links on this page are not cached.
		super.doNotCacheLinks(true);

	} // constructor



	/**
	 * Perform the update based on the type of edit submitted, and then display
	 * the result.
	 * @param inTypeOfEdit
	 * @throws Exception
	 */
	public void gsDisplayUpdateResult(String inTypeOfEdit, boolean showResultOnSuccess) throws Exception {

		String sHTMLText=null;
		XMLQueryObject lobjXMLQueryObject=null;
		boolean isMultiRowUpdate=false;
		
		mobjAppReqBlock.getHttpServletResponse().setContentType("text/html");

		//.... Determine the type of call was submitted for this element (add, change, delete)
		//     so we can determine the appropriate SQL statement to run.
		
		String parmCBValue=(String)mobjHTTPParmset.getHTTPParameters().get("CB");
		
		String lsCalledBy=null;
		// An "AU" parameter takes precedence over the request action when choosing the operation.
		if (mobjHTTPParmset.getHTTPParameters().get("AU")!=null) {
			lsCalledBy=mobjHTTPParmset.getHTTPParameters().get("AU").toString();
		} else {
			lsCalledBy=mobjHTTPParmset.getAction();
		}
		
		
		try
		{
			//.... Run an add, delete, uniqueness edit (insert), or update,
			//     depending on what was sent.
			
			if (parmCBValue!=null) {
				
				if (parmCBValue.equals("add")) {
					msQueryType="insert";
				} else if (parmCBValue.equals("delete")) {
					msQueryType="delete";
				} else if (parmCBValue.equals("update")) {
					msQueryType="update";
				} else if (parmCBValue.equals("run-sql")) {
					// Any CB value other than "add" or "delete" runs the UPDATE query.
					msQueryType="update";
				} else if (parmCBValue.equals("download")) {
					msQueryType="update";
				} else {
					msQueryType="update";
				}
		
			} else if ("SPExec".equals(inTypeOfEdit)) {
				
				msQueryType="update";
			
			} else if ("Delete".equals(lsCalledBy)) {
				msQueryType="delete";
			
			} else if ("Update".equals(lsCalledBy)) {
				msQueryType="update";
				
			} else if ("MultiRowUpdate".equals(lsCalledBy)) {
				msQueryType="update";
				isMultiRowUpdate=true;
			} else if ("UpdateFromHTML".equals(lsCalledBy)) {
				msQueryType="batch-update";
				isMultiRowUpdate=true;
				
			} else {
				// When no CB value, edit type or known action matches, the request is treated as
				// an insert.
				msQueryType="insert";
			}
			
			//.... Determine the current step and get the element object.
			
			int miCurrentStep=0;
			
			try {
				miCurrentStep=CommonRtns.atoi((String)mobjHTTPParmset.getHTTPParameters().get("S"));
				
				mobjXMLElement=super.getXMLElement(miCurrentStep);
				
				if (mobjXMLElement==null) {
					// Forces the catch below, so a missing element and a non-numeric step give the
					// same error. That error names the request block's element and step, not the
					// parsed "S" value.
					throw new Exception();
				}
			
			} catch (Exception lobjException) {
				String lsErrorMessage="Unable to locate Element '"+
							mobjAppReqBlock.getElementID()+
							"' and step '"+
							mobjAppReqBlock.getStep()+"'";
				
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
			}
			
			// Every branch above assigns msQueryType, so it is non-null here.
			AppLogger.logger.debug("Running "+msQueryType.toUpperCase()+
					" query for Element '"+mobjXMLElement.getElementID()+
					  "' and step '"+mobjXMLElement.getStepName()+"'");
	

			//Validate the XML to ensure there is a query defined for this operation and
			//that the query is the correct type.
			
			if (!mobjXMLElement.hasQuery()) {
				String lsErrorMessage="An UPDATE, INSERT, DELETE, or BATCH UPDATE " +
										"query has not been defined for this element.";
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
			}
			
			if (!mobjXMLElement.getElementQueries().containsKey(msQueryType)) {
				String lsErrorMessage=msQueryType.toUpperCase() +
										" query is required for this element; " +
										"no query of this type was found in the XML.";
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
			}
			
			/*
			 * Determine whether a single row is being updated or more than one at the 
			 * same time, or from a file upload. If no action, just display result.
			 */
			
			if (mobjXMLElement.hasQuery() && msQueryType.equals("update") &&
					mobjXMLElement.getElementQueries().containsKey("batch-update")) {
				
				// An UPDATE is promoted to the element's BATCH-UPDATE query whenever one is
				// defined. It is then run as a multi-row update, even when a single-row update was
				// requested.
				msQueryType="batch-update";
				lobjXMLQueryObject=(XMLQueryObject)mobjXMLElement.getElementQueries().get(msQueryType);
				isMultiRowUpdate=true;
				
			} else {
				lobjXMLQueryObject=(XMLQueryObject)mobjXMLElement.getElementQueries().get(msQueryType);
			}
			
			msApplyParmValues(null, null);
			
			// A file upload takes precedence over the checked-row form, but only for multi-row
			// updates. In a single-row update, files are handled per parameter in
			// msApplyParmValues.
			if (isMultiRowUpdate  && !mobjHTTPParmset.getHTTPUploadFiles().isEmpty()) {
				//Perform one or more file uploads, and do an update for each row in the file.
				fileUploadUpdate(lobjXMLQueryObject);
				
			} else if (isMultiRowUpdate) {
				//Perform the update on multiple rows
				multiRowUpdate(lobjXMLQueryObject);
				
			} else if (mobjXMLElement.hasQuery()) {
			
				if (!lobjXMLQueryObject.getCodeSource().equalsIgnoreCase("none")) {
					executeActionQuery();
				}
			
			} else {
			
				if (!mobjXMLElement.getCodeSource().equalsIgnoreCase("none")) {
					executeActionQuery();
				}
			}

			boolean lbSuccess=didUpdateSucceed();

			// The redirect to the result page happens on every failure, but on success only when
			// the caller asks for it.
			if (!lbSuccess || showResultOnSuccess) {
				showResultMessage(lbSuccess);
			}
	} catch (Exception Ex)
	{
		mobjAppGlobal.gsApplLogMessage(
					0,
					"HTMLPage_Update",
					"gsDisplayUpdateResult",
					1L,
					3,
					"Unable to display update result.",
					Ex,
					mobjAppReqBlock);

		// Callers receive only the message text. The original exception goes to the application
		// log above.
		throw new Exception(Ex.getMessage());

	}

	} // gsDisplayUpdateResult()
	
	/**
	 * Upload a file containing rows of parameter values for the update query on
	 * this element, one row per update.
	 * @param aobjXMLQueryObject
	 * @throws Exception
	 */
	private void fileUploadUpdate(XMLQueryObject aobjXMLQueryObject) throws Exception {		
		
		//Read the submitted file and its content
		FileItem lobjFileToUpload=null;
		
		// Only the first uploaded file is processed. The caller enters here only when the upload
		// map is non-empty, so next() has an element.
		Iterator it = mobjHTTPParmset.getHTTPUploadFiles().values().iterator();
		lobjFileToUpload = (FileItem)it.next();
		
		UploadFile lobjUploadFile= new UploadFile(lobjFileToUpload);
		
		List lobjListFileRows=lobjUploadFile.processFile();
		
		/*
		 * Use the file rows to perform an update for each row of data. Pass in the row,
		 * which will then be used to map the various parameters that might have been 
		 * defined to support this update. 
		 */
		
		it=null;
		
		it = lobjListFileRows.iterator();
		while(it.hasNext()) {
			Map lMapFileRow=(Map)it.next();
			
			// Parameters are re-applied from each file row before that row's query runs.
			msApplyParmValues(null, lMapFileRow);
			
			executeActionQuery();
		}
	}
	
	/**
	 * Run the update for each checked row displayed in the HTML report. 
	 * @param aobjXMLQueryObject
	 * @throws Exception
	 */
	private void multiRowUpdate(XMLQueryObject aobjXMLQueryObject) throws Exception {
		AppLogger.logger.debug("Performing multi-row update.");
		
		List lmRowsToUpdate=new ArrayList();
		
		/*
		 * Fields of a submitted row arrive as name-value pairs whose names start with
		 * a row id ending in "ENDROWID]". The row id prefix is cut from each such name
		 * and collected, and the update is then run once per collected prefix, with the
		 * parameter values resolved against that prefix.
		 */
		Hashtable lobjParms=mobjHTTPParmset.getHTTPParameters();
		String lsRowID=null;
		
		Iterator it = lobjParms.keySet().iterator();
		
		while(it.hasNext()) {
		
			lsRowID=(String)it.next();
			
			if (lsRowID.indexOf("ENDROWID]")>-1) {
				// Keeps everything up to and including the 9-character "ENDROWID]" marker. For
				// example, "r1ENDROWID]Name" becomes "r1ENDROWID]". Each field name then appended
				// to this prefix addresses one column of that row.
				lsRowID=lsRowID.substring(0,lsRowID.indexOf("ENDROWID]")+9); 
				
				// Several fields of one row share a prefix, so each row is collected once.
				if (!lmRowsToUpdate.contains(lsRowID)) lmRowsToUpdate.add(lsRowID);
			}
		}

		Iterator itParm = lmRowsToUpdate.iterator();		

		while(itParm.hasNext()) {
						
			// Rows run in Hashtable key order, which is unspecified, not in the order they were
			// submitted.
			lsRowID=(String)itParm.next();
			
			msApplyParmValues(lsRowID, null);
			
			executeActionQuery();
		}
	}
	
	/**
	 * Run the action defined for the element (no SQL statement required).
	 * @param aobjXMLElement
	 * @throws Exception
	 */
	public void runActionSP(XMLElement aobjXMLElement) throws Exception {

		mobjXMLElement=aobjXMLElement;
		
		msApplyParmValues(null, null);
		
		if (!mobjXMLElement.getCodeSource().equalsIgnoreCase("none")) {
			executeActionQuery();
		}
}
	
	/**
	 * Apply and assign parameter values for use in the query. User element
	 * parms are pushed to the user element object, and these parms can be used
	 * virtually at the element level after this process runs.
	 * 
	 * @param asRowID If a multi row update is being performed, this is the name prefix of 
	 * the row; null if not doing an update of a row. Each parm (column) of the row is
	 * submitted with this prefix followed by the column name. If no such parameter was
	 * submitted, the prefix itself may hold the values as name1=value1&name2=value2&...
	 * pairs, which are then parsed for the column.
	 * @param aMapFileUploadRow If not null, this is a record from the imported file, mapping
	 * column names to values used for the update.
	 * @throws Exception
	 */
	private void msApplyParmValues(String asRowID, Map aMapFileUploadRow) throws Exception {

		XMLElementParameter lobjXMLElementParameter=null;
		UserElement lobjUserElement=mobjAppReqBlock.getUserElementReference();
		List lmElementParameterList=null;
		String thisParmName=null, thisParmValue=null, returnMessage=null;

		if (mobjXMLElement.hasQuery()) {
			// msQueryType must already name a query that exists on the element, or this lookup
			// fails.
			lmElementParameterList=((XMLQueryObject)mobjXMLElement.getElementQueries().get(msQueryType)).getElementParameters(); 
		} else {
			lmElementParameterList=mobjXMLElement.getElementParameters();
		}
		
		try {
			//.... Put parm values into the user element class obj for this element ....
			
			ListIterator i = lmElementParameterList.listIterator();
			
			while (i.hasNext()) {
				lobjXMLElementParameter=(XMLElementParameter)i.next();
				
				thisParmName=lobjXMLElementParameter.getParameterID();
				thisParmValue=null;
				returnMessage=null;
				 
				// SessionUserID and ModiWho always come from the session's "<servlet>-UserID"
				// attribute. A request parameter of the same name cannot override them.
				if (thisParmName.equalsIgnoreCase("SessionUserID")) { 
					
					thisParmValue=(String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppReqBlock.gobjGetAppGlobal().getServletName()+"-UserID");
				
				} else if (thisParmName.equalsIgnoreCase("ModiWho")) {
				
					thisParmValue=(String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppReqBlock.gobjGetAppGlobal().getServletName()+"-UserID");
					
				} else if (thisParmName.equalsIgnoreCase("SecMask")) {
					
					thisParmValue=(String)mobjAppReqBlock.getHttpSession().getAttribute(mobjAppReqBlock.gobjGetAppGlobal().getServletName()+"-SecMask");
						
				} else if (lobjXMLElementParameter.getParameterValue().equals("{session}")) {
					
					String lsServletName=mobjAppGlobal.getServletName().trim();
					try {
						thisParmValue=(String)mobjAppReqBlock.getHttpSession().getAttribute(lsServletName+"-"+thisParmName);
					
					} catch (Exception lobjException) {
						AppLogger.logger.debug("Session cookie parameter "+thisParmName+" not found");
						thisParmValue="";
					}
					
				} else if (asRowID!=null) { //Multi row update parms processing
					
					// A row's value for a column is the request parameter named row prefix plus
					// column name.
					thisParmValue=(String)mobjHTTPParmset.getHTTPParameters().get(asRowID+thisParmName);
					
					if (thisParmValue==null) {
						/*
						 * It's possible the row will be sent as one big name and need to be parsed
						 * out to find the value for the corresponding parameter. Let's see if the
						 * format is name1=value1&name2=value2&...&namen=valuen, and if it is, then
						 * search for the name in the name-value pairs and pull out the corresponding
						 * value.
						 */
						if (asRowID.indexOf(thisParmName)>-1) {
							thisParmValue=parseParm(asRowID, thisParmName);
						} else {
							thisParmValue="";
						}
					}
					
					AppLogger.logger.debug("Multi-row Update Parameter: "+thisParmName+"="+thisParmValue);
										
				} else if (asRowID==null && aMapFileUploadRow!=null) { //File upload update parms processing
					
					// A column absent from the file row becomes "", so the default value is
					// applied at the end of the loop.
					thisParmValue=(String)aMapFileUploadRow.get(thisParmName);
					
					if (thisParmValue==null) {
						thisParmValue="";
					}
					
					AppLogger.logger.debug("File Update Parameter: "+thisParmName+"="+thisParmValue);
										
				} else if (mobjHTTPParmset.getHTTPParameters().get(thisParmName) instanceof String) {
					
					//.... Not a session variable, so simply use the parameter passed in the query string ....
					
					thisParmValue=(String)mobjHTTPParmset.getHTTPParameters().get(thisParmName);
					
				} else if (mobjHTTPParmset.getHTTPUploadFiles().containsKey(thisParmName)){
					
					AppLogger.logger.debug("File submitted with parameter "+thisParmName);
					
					mobjFileItem=(FileItem)mobjHTTPParmset.getHTTPUploadFiles().get(thisParmName); 
					AppLogger.logger.debug("File sent (but not yet saved) with name: "+mobjFileItem.getName());
					
					try {
						thisParmValue=(String)mobjHTTPParmset.getHTTPParameters().get(thisParmName+"Destination");
					} catch(Exception lobjException) {}
					
					if (thisParmValue!=null) {
						returnMessage=processUploadFile(confineUploadDestination(lobjXMLElementParameter.getUploadDestination(),
								thisParmValue,
								lobjXMLElementParameter.isFixedFilename()), 
								lobjXMLElementParameter.isFixedFilename(), 
								lobjXMLElementParameter.isFileuploadRequired());
					} else {
						returnMessage=processUploadFile(lobjXMLElementParameter.getUploadDestination(), 
								lobjXMLElementParameter.isFixedFilename(), 
								lobjXMLElementParameter.isFileuploadRequired());						
					}

					// The upload outcome becomes the parameter value, for example "0-report.csv"
					// or "3".
					thisParmValue=returnMessage;
					
				//.... Check to see if a literal value was submitted with the parm
				//     from the XML.
				
				} else if (!lobjXMLElementParameter.getParameterValue().equals("")) {
					// A literal value from the XML is the last resort. It is used only when no
					// session, row, file or request value applied.
					thisParmValue=lobjXMLElementParameter.getParameterValue();
				}

				// The submitted value is kept when it is non-empty, or when the parameter has no
				// default. Otherwise the default is stored. For example, with default "N", both a
				// null and an empty value store "N". With default "", an empty value stores "".
				if (thisParmValue!=null && (!thisParmValue.equals("") ||
					lobjXMLElementParameter.getParameterDefaultValue().equals(""))) {
					//.... Add user element class obj table with this parm ....
					
					lobjUserElement.addParameter(thisParmName, thisParmValue);
					
				} else {
					lobjUserElement.addParameter(thisParmName,lobjXMLElementParameter.getParameterDefaultValue());
				}
				
			} //Done looping thru user element parms //end while

		} catch (Exception Ex)
		{
			mobjAppGlobal.gsApplLogMessage(
						0,
						"HTMLPage_Update",
						"gsDisplayUpdateResult",
						1L,
						3,
						"Unable to display update result.",
						Ex,
						mobjAppReqBlock);

			throw new Exception(Ex.getMessage());

		}
	}
	
	/**
	 * Parse the concatenated name value pairs so that we can find the name and 
	 * return its corresponding value. The name value pairs are separated with an
	 * & character, and each name value pair is separated with an = character.
	 * @param asRowID
	 * @param asParmName
	 * @return
     * @throws Exception
	 */
	private String parseParm (String asRowID, String asParmName) throws Exception {
		String asParmValue="";
		
		// Drops the first 7 and the last 10 characters of the row id before splitting it into
		// name=value pairs.
		asRowID=asRowID.substring(7, (asRowID.length()-10));
		String[] lsParms=asRowID.split("&");
		
		//The first entry is skipped; only the entries after it are searched
		for(int i=1; i<lsParms.length;++i) {
			// A pair with no "=" or with more than one "=" splits to a length other than 2 and is
			// ignored. If several pairs match, the last one wins. If none matches, "" is returned.
			String[] lsNameValue=lsParms[i].split("=");

			if (lsNameValue[0].equals(asParmName) && lsNameValue.length==2 ) {
				asParmValue=lsNameValue[1];
			}
		}
		 
		return asParmValue;
	}
	
	/**
	 * Ensure that a destination submitted with the request lies within the upload
	 * destination defined for the parameter (the folder of that destination when it
	 * names a fixed file).
	 * @param asBaseDestination
	 * @param asRequestedDestination
	 * @param isFixedFileName
	 * @return the requested destination
	 * @throws Exception
	 */
	private String confineUploadDestination(String asBaseDestination, String asRequestedDestination, boolean isFixedFileName) throws Exception {
		File lobjBase=new File(asBaseDestination==null ? "" : asBaseDestination).getAbsoluteFile();
		// For a fixed file name the configured destination names a file, so requests are confined
		// to its folder. For example, "/data/up/report.csv" allows anything under "/data/up".
		if (isFixedFileName && lobjBase.getParentFile()!=null) {
			lobjBase=lobjBase.getParentFile();
		}
		String lsBasePath=lobjBase.getCanonicalPath();
		// Canonical paths resolve "..", "." and links, so "/data/up/../x" is compared as
		// "/data/x". A relative request is resolved against the process working directory.
		String lsRequestedPath=new File(asRequestedDestination).getAbsoluteFile().getCanonicalPath();
		// The base gets a trailing separator before the prefix test so that a sibling such as
		// "/data/up2" does not pass as lying inside "/data/up".
		String lsBasePrefix=lsBasePath.endsWith(File.separator) ? lsBasePath : lsBasePath+File.separator;
		
		if (!lsRequestedPath.equals(lsBasePath) && !lsRequestedPath.startsWith(lsBasePrefix)) {
			throw new Exception("The file upload destination is invalid: "+asRequestedDestination);
		}
		// The requested string is returned as submitted, not in its canonical form.
		return asRequestedDestination;
	}
	
	/**
	 * Save the file to the destination specified. If a filename is not part of 
	 * the destination, then use the filename sent by the user. If it is part of
	 * the destination, then use only that filename as the uploaded file name. 
	 * @param asUploadDestination
	 * @param isFixedFileName
	 * @param isRequired
	 * @return If the file was uploaded, return a success flag, and the name of the
	 * file. If no file was sent and the file is required, then throw an exception. 
	 * Otherwise, return a return code and a blank caption.
	 * @throws Exception
	 */
	private String processUploadFile(String asUploadDestination, boolean isFixedFileName, boolean isRequired) throws Exception {
		
		
		File uploadedFile=null;		
		// getName keeps only the last path component of the client-supplied name.
		File clientFile=new File(mobjFileItem.getName());
			
		AppLogger.logger.debug("File name: "+mobjFileItem.getName());
		
		if (isFixedFileName) {
			
			AppLogger.logger.debug("Proposed file destination (filename is specified as a parameter to the query): "+asUploadDestination);
			uploadedFile = new File(asUploadDestination);
				
		} else {
					
			AppLogger.logger.debug("Proposed file destination (filename specified by user): "+asUploadDestination+System.getProperty("file.separator")+clientFile.getName());
			uploadedFile = new File(asUploadDestination+System.getProperty("file.separator")+clientFile.getName());
		}
		
		if (uploadedFile==null) {
			
			AppLogger.logger.error("4-"+uploadedFile.getName());
			throw new Exception("The file upload destination is invalid: "+uploadedFile.getPath());
		}
		
		// A blank client file name means no file was chosen. Only a required upload turns this
		// into an error.
		if (clientFile.getName().trim().equals("")) {
			//No file was submitted. This might not be required.
			if (isRequired) {
				AppLogger.logger.debug("File Upload Result: "+UPLOAD_NO_FILE_SUBMITTED+"-No file submitted");
				throw new Exception ("No file was submitted for the upload");
				
			} else { 
				// No file and none required: returns "3", with no file name.
				return	UPLOAD_NO_FILE_SUBMITTED+"";
				//No file was submitted, but one wasn't required, so we're okay.
			}
		}
		
		// An existing file is overwritten only when the request has Overwrite equal to "ON", in
		// any letter case.
		if (uploadedFile.exists()) {
			//Ensure that the client is telling us it is okay to overwrite the file.
			if (!mobjHTTPParmset.getHTTPParameters().containsKey("Overwrite")||
					!((String)mobjHTTPParmset.getHTTPParameters().get("Overwrite")).equalsIgnoreCase("ON")) {
				AppLogger.logger.debug("File Upload Result: "+UPLOAD_FILE_EXISTS+"-"+uploadedFile.getName());
				throw new Exception ("File already exists, and not overwriting: "+uploadedFile.getPath());
			}
		}
		
		//The client sent a file, so process it. Write the file to the desired destination.
		long size=mobjFileItem.getSize();
		
		// The size check comes after the existence check, so an existing file without Overwrite is
		// reported ahead of an empty upload.
		if (size==0) {
			throw new Exception("File empty or does not exist.");
		}
		
		mobjFileItem.write(uploadedFile);
		
		AppLogger.logger.debug("File Upload Result: "+UPLOAD_OK+"-"+uploadedFile.getName());
		
		// Success is reported as "0-" followed by the saved file name, for example "0-report.csv".
		return UPLOAD_OK+"-"+uploadedFile.getName();
	}	
	
	/**
	 * Opens the DB object and runs the update for a single row. The method didUpdateSucceed
	 * is called to return success or failed.
	 * @throws Exception
	 */
	private void executeActionQuery() throws Exception
	{

		DBObject lobjUpdateDBObj=null;
		
		try
		{
			// The session results key is rebuilt for every execution. A null key aborts the query.
			msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, msQueryType);
			
			if (mobjSessionResultsKey==null)
			{
				throw new Exception("Unable to build Session Result key (1)");
			}

			lobjUpdateDBObj=mobjAppReqBlock.gobjGetDBObject();

			if (mobjXMLElement.hasQuery() && 
				((XMLQueryObject)mobjXMLElement.getElementQueries().get(msQueryType)).getCodeSource().equals("java"))
			{
				//.... Java code sourced from the xml query object ....
				XMLQueryObject lobjXMLQueryObject=(XMLQueryObject)mobjXMLElement.getElementQueries().get(msQueryType);

				if (AppLogger.logger.isDebugEnabled()) {
					AppLogger.logger.debug("Executing Query Object Java Class: "+lobjXMLQueryObject.getStepExecute()+"; Method "+lobjXMLQueryObject.getStepExecuteMethod());
				}
				
				mobjQueryResultMessage=lobjUpdateDBObj.executeJavaActionSQL(mobjSessionResultsKey, msQueryType);
				
			}
			else if (mobjXMLElement.getCodeSource() != null &&
					mobjXMLElement.getCodeSource().equalsIgnoreCase("java"))
			{
				//.... Execute the compiled java object rather than the supplied SQL statement ....
				//.... The executeJavaActionSQL method will perform the DB operations
				//     along with any other required processing ....

				if (AppLogger.logger.isDebugEnabled() && mobjXMLElement.getStepExecute()!=null) {
					AppLogger.logger.debug("Executing Java Class: "+mobjXMLElement.getStepExecute()+"; Method "+mobjXMLElement.getStepExecuteMethod());
				}
				
				mobjQueryResultMessage=lobjUpdateDBObj.executeJavaActionSQL(mobjSessionResultsKey );
								
			}
			else if (mobjXMLElement.hasQuery())
			{
				//.... Execute the SQL statement of the query object (instead of the
				//     Java object) to add, change, delete, set uniqueness, or run any
				//     script or batch update ....
				if (AppLogger.logger.isDebugEnabled() && mobjXMLElement.getStepExecute()!=null) {
					AppLogger.logger.debug("Executing Query Object "+mobjXMLElement.getStepExecute());
				}
				
				mobjQueryResultMessage=lobjUpdateDBObj.executeActionSQL(mobjSessionResultsKey, msQueryType);
				
			}
			else
			{
				//.... Execute the SQL statement (instead of the Java object)
				//     to add, change, delete, set uniqueness, or run any script
				//     or batch update ....
				if (AppLogger.logger.isDebugEnabled() && mobjXMLElement.getStepExecute()!=null) {
					AppLogger.logger.debug("Executing Query "+mobjXMLElement.getStepExecute());
				}

				mobjQueryResultMessage=lobjUpdateDBObj.executeActionSQL(mobjSessionResultsKey );
								
			}
			
			if (AppLogger.logger.isDebugEnabled()) {
				AppLogger.logger.debug("Query Result: "+mobjQueryResultMessage.getMessageText());
			}

		
		} catch(NullPointerException lobjNullPointerException)
		{
			// Only a NullPointerException marks the result message as FAILURE. Other exceptions
			// leave the previous result in place and are rethrown with their message.
			mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE, "Unable to execute java query.", false);
			throw new Exception("Unable to execute update, insert, or delete query.");
		
		} catch(Exception lobjException) {
			throw new Exception("Unable to execute update, insert, or delete query. Error: "+lobjException.getMessage());
		} finally
		{
			// Each executed query takes its own DB object and closes it, even on failure. A
			// multi-row update therefore opens one per row.
			if (lobjUpdateDBObj!=null)
			{
				lobjUpdateDBObj.close();
			}
			lobjUpdateDBObj=null;
		}
		
	}
	
	/**
	 * Reload the element for the current step and check the return code of the
	 * last query result; 0 means the update succeeded.
	 * @return
	 * @throws Exception
	 */
	private boolean didUpdateSucceed() throws Exception {

		// The element is reloaded for step "S", because the update paths reassign mobjXMLElement.
		int miCurrentStep=CommonRtns.atoi((String)mobjHTTPParmset.getHTTPParameters().get("S"));

		mobjXMLElement=super.getXMLElement(miCurrentStep);

		// Only the last query result is checked. In a multi-row or file update, only the final
		// row's return code decides success.
		if (mobjQueryResultMessage.getReturnCode()==0) {
			
			return true;
			
		}
		
		return false;
	}
	
	/**
	 * Display the result message returned from the update query.
	 * @throws Exception
	 */
	private void showResultMessage(boolean abSuccess) throws Exception {
		
		int miCurrentStep=CommonRtns.atoi((String)mobjHTTPParmset.getHTTPParameters().get("S"));

		mobjXMLElement=super.getXMLElement(miCurrentStep);

		String lsMessage="";

		if (abSuccess) {

			if (mobjXMLElement.getMessageOnSuccess() != null) {
				lsMessage=mobjXMLElement.getMessageOnSuccess();
			} else {
				lsMessage="OK";
			}

		} else {
			lsMessage=mobjQueryResultMessage.getMessageText();
		}
		
		//Escape all quotes from any message being returned, since we are submitting it
		// now as a non-literal value (i.e., not in quotes)
		lsMessage=CommonRtns.replaceAll(lsMessage,"'","\\'");

		// Result, Message, AdditionalInfo and Retry are read back by displayUpdateResponse. A
		// single quote in the message was escaped as \' just above.
		String lsRedirectString=mobjAppReqBlock.getURL(false,false,true)+
			"?A=UpdateResponse"+
			"&ELM="+mobjXMLElement.getElementID()+
			"&S="+CommonRtns.itoa(miCurrentStep)+
			"&Result="+mobjQueryResultMessage.getReturnCode()+
			"&Message="+URLEncoder.encode(lsMessage,"UTF-8")+
			"&AdditionalInfo="+URLEncoder.encode(mobjQueryResultMessage.getMessageText(),"UTF-8")+
			"&Retry="+(mobjQueryResultMessage.getAllowRetry()? "Y":"N")+
			getPassThroughParameters();

		AppLogger.logger.debug("Redirected URL="+lsRedirectString);
		
		mobjAppReqBlock.getHttpServletResponse().sendRedirect(lsRedirectString);
		
	}
	
	/**
	 * Builds the query-string tail that carries the request parameters over to the redirect. S,
	 * ELM, A and any multi-row field names containing "ENDROWID]" are excluded.
	 */
	public String getPassThroughParameters() throws Exception {
		String lsURL="";
		
		Hashtable lobjParms=mobjHTTPParmset.getHTTPParameters();
		String lsParmValue=null;
		String lsParmName=null;
	
		Enumeration e=lobjParms.keys();
				
		while(e.hasMoreElements()) {
			
			lsParmName=(String)e.nextElement();
			
			//Pass on the parms other than S, ELM and A.
			//Filter out parms that have ENDROWID in the name, since these are the multi-row
			//identifiers
			if (!lsParmName.equals("S") &&
				!lsParmName.equals("ELM") &&
				!lsParmName.equals("A") &&
				!(lsParmName.indexOf("ENDROWID]")>-1)) {
							
				lsParmValue=(String)lobjParms.get(lsParmName);
				
				//Truncate long values
				if (lsParmValue.length()>100) {
					// Values longer than 100 characters are cut to their first 99.
					lsParmValue=lsParmValue.substring(0, 99);
				}
				
				// Only the value is URL-encoded. Names are appended as submitted.
				lsURL=lsURL+"&"+lsParmName+"="+URLEncoder.encode(lsParmValue,"UTF-8");
			}
		}
		
		return lsURL;
	}

	/*......................................................................
	  Build the submitted update message and place text on the output
	  buffer.  If an error occurred, then display the error information.
	  If the update was successful, then display the success message.
	 */
	public void displayUpdateResponse() throws Exception {

		String lsMessage=null;
		boolean lbSuccess=false;

		//.... Get the request parameters ....

		String thisElement=(String)mobjHTTPParmset.getHTTPParameters().get("ELM");
		int liStep=CommonRtns.atoi((String)mobjHTTPParmset.getHTTPParameters().get("S"));
		int liResult=CommonRtns.atoi((String)mobjHTTPParmset.getHTTPParameters().get("Result"));
		String thisMessage=(String)mobjHTTPParmset.getHTTPParameters().get("Message");
		String thisAdditionalInfo=(String)mobjHTTPParmset.getHTTPParameters().get("AdditionalInfo");
		// The Retry parameter must be present. Only "Y" selects the back button.
		boolean lbRetry=((String)mobjHTTPParmset.getHTTPParameters().get("Retry")).equals("Y");

		mobjXMLElement=super.getXMLElement(thisElement,
								liStep);

		//.... Init the template object and get some generic variables ....

		String lsTemplate=super.getReportTemplates(
								mobjXMLElement.getResultTemplate(),
								"html",
								true);

		//.... Get the header page info ....

		String sHTMLText=mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".common header");
		if (lbRetry)
		{
			sHTMLText=CommonRtns.replaceAll(sHTMLText,"[BUTTON]","back");
		}
		else
		{
			sHTMLText=CommonRtns.replaceAll(sHTMLText,"[BUTTON]","close");
		}
		
		super.writeResponse(sHTMLText);

		// A Result of 0 means success, matching didUpdateSucceed.
		if (liResult==0)
		{
			lbSuccess=true;

			//..... Output the success section of the template ....

			sHTMLText=mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".update ok");
			
			if (mobjXMLElement.getMessageOnSuccess() != null)
			{
				sHTMLText=replaceHTMLParm(sHTMLText,"[MESSAGE_ON_SUCCESS]",CommonRtns.replaceAll(mobjXMLElement.getMessageOnSuccess(),"'","\\'"));
			}
			else
			{
				sHTMLText=replaceHTMLParm(sHTMLText,"[MESSAGE_ON_SUCCESS]","");
			}
			
		}
		else
		{

			//..... Output the failed section of the template ....

			sHTMLText=mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".update failed");

			if (mobjXMLElement.getMessageOnFail() != null)
			{
				sHTMLText=replaceHTMLParm(sHTMLText,"[MESSAGE_ON_FAILURE]",CommonRtns.replaceAll(mobjXMLElement.getMessageOnFail(),"'","\\'"));
			}
			else
			{
				sHTMLText=replaceHTMLParm(sHTMLText,"[MESSAGE_ON_FAILURE]","Update Failed");
			}
		}

		if (thisAdditionalInfo != null)
		{
			// Request text is entity-encoded and quote-escaped before it is placed in the
			// template.
			sHTMLText=replaceHTMLParm(sHTMLText,"[ADDITIONAL_INFO]",CommonRtns.replaceAll(escapeForPage(thisAdditionalInfo),"'","\\'"));
		}

		sHTMLText=replaceHTMLParm(sHTMLText,"[EDIT_ACTION]",CommonRtns.replaceAll(escapeForPage(thisMessage),"'","\\'"));

		super.writeResponse(sHTMLText);

		//.... Get the footer template option and close the HTML page....

		sHTMLText=mobjHTMLTemplate.getHTMLSection(lsTemplate.toLowerCase()+".common footer");

		super.writeResponse(sHTMLText);
		
		super.writeToPrintWriter();

	} // displayUpdateResponse()

	/**
	 * Encode markup characters and backslashes of a request value before it is
	 * placed in the page.
	 * @param asValue
	 * @return the encoded value, or null if the value is null
	 */
	private static String escapeForPage(String asValue) {
		// A null value passes through as null.
		if (asValue==null) {
			return null;
		}
		StringBuffer lsbResult=new StringBuffer(asValue.length());
		for (int i=0; i<asValue.length(); i++) {
			char c=asValue.charAt(i);
			switch (c) {
				case '&': lsbResult.append("&amp;"); break;
				case '<': lsbResult.append("&lt;"); break;
				case '>': lsbResult.append("&gt;"); break;
				case '"': lsbResult.append("&quot;"); break;
				// Backslashes are doubled here, before callers add their \' quote escape, so a
				// submitted backslash cannot cancel that escape.
				case '\\': lsbResult.append("\\\\"); break;
				default: lsbResult.append(c);
			}
		}
		return lsbResult.toString();
	}

} // class HTMLPage_Update
