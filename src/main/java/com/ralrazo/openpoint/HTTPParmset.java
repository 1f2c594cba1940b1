package com.ralrazo.openpoint;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;

/**
 * Class for reading the HTTP Parameters and storing them
 */
public class HTTPParmset implements Serializable {
	
	private static final String MS_CLASSNAME = "HTTPParmset";
	
	// initialize a reference to the HTTP parameters
	private Hashtable mobjHTTPParameters = new Hashtable();

	// initalize reference to the uploaded files
	private Hashtable mobjHTTPUploadFiles = new Hashtable();

	// set reference to the global objects
	private AppGlobal mobjAppGlobal;
	
	// set string to reference the parms
	private String msAction, msElementID, msRecordID, msFrameAction, msAppNameCalled;
	
	// initialie reference to the fileItem that was uploaded
	private FileItem mobjUploadedFile = null;

	// initialize reference to the parmcount
	private int miParmCount = 0;
	
	// initialize a reference to the HTTP Parm Count
	private int miHTTParameterCount = 0;
	
	// initialize a variable to rep the querystring
	private String msQueryString = null;
	
	/**
	 * Constructor
	 * @param aobjHttpServletRequest
	 * @param aobjAppGlobal
	 */
	public HTTPParmset(
    		HttpServletRequest aobjHttpServletRequest,
    		AppGlobal aobjAppGlobal)
		throws Exception
	{
		
		// Any failure while reading the request is rethrown as a plain Exception with only the
		// message.
		try
		{
			
			// get the AppGlobal Method
	        mobjAppGlobal = aobjAppGlobal;

	        // get the querystring
	        msQueryString = aobjHttpServletRequest.getQueryString();
	        
	        // go and get the parameters
	        msGetHTTPParamters(aobjHttpServletRequest);
	        
	        // set the parameters of the screen.
	        setCommonParameters();
	        
		} catch (Exception lobjException)
		{
		
			throw new Exception(lobjException.getMessage());
			
		}
		
	}
	
	/**
	 * Method to set all of the common parameters. Thsi method will be added
	 *  to when needed.
	 *
	 */
	private void setCommonParameters()
		throws Exception
	{

        // get the action, element and app name
        msAction = (String)(mobjHTTPParameters.get("A") == null ? "Welcome" : mobjHTTPParameters.get("A"));
        // Unlike the action, which defaults to "Welcome", element ID and app name stay null when
        // absent.
        msElementID = (String)mobjHTTPParameters.get("ELM");
        msAppNameCalled = (String)mobjHTTPParameters.get("APP");
        
	}
	
	/**
	 * Method from returning the HTTP Parameters
	 * @return HTTP Parms
	 */
	public Hashtable getHTTPParameters() { return (mobjHTTPParameters); }
	
	/**
	 * Method for returning the HTTPQueryString
	 * @return
	 */
	public String getQueryString()	{ return msQueryString;	}
	
	/**
	 * Method for returning the HTTPUploadFiles
	 * @return
	 */
	public Hashtable getHTTPUploadFiles() { return (mobjHTTPUploadFiles); }
	
	/**
	 * Method From returning the Paramter data
	 * @param asKeyID
	 * @return The value of the Parameter
	 */
	public String getHTTPParm(String asKeyID)
	
	{
		// Returns null both for a missing key and, through the cast, never converts a non-String
		// value; a stored non-String would throw ClassCastException.
		if (mobjHTTPParameters == null) return (null);
		if (!mobjHTTPParameters.containsKey(asKeyID)) return (null);
		
		return ((String)mobjHTTPParameters.get(asKeyID));
		
	}

	/**
	 * Method for returning the action paramter
	 * @return Action String
	 */
	public String getAction() { return msAction; }

	/**
	 * Method from setting the action paramter
	 * @param asAction
	 */
	public void setAction(String asAction) { msAction = asAction; }
	
	/**
	 * Method for setting the step
	 * @param aiStep
	 */
	public void setStep(int aiStep) { mobjHTTPParameters.put("S", CommonRtns.itoa(aiStep)); }

	/**
	 * Method for setting the element ID
	 * @param asElementID
	 */
	public void setElementID(String asElementID) { mobjHTTPParameters.put("ELM", asElementID); msElementID = asElementID; }
	
	/**
	 * Method for settting the Parmeters; does nothing
	 * @param mmParameters
	 */
	public void setParameters(List mmParameters)
	{
		
	}
	
	/**
	 * Method for returning the name of the calling app
	 * @return
	 */
	public String getAppNameCalled() { return msAppNameCalled; }

	/**
	 * Method for returning the ElementID
	 * @return
	 */
	public String getElementID() { return msElementID; }
	
	/**
	 * Method for returning the Step
	 * @return Step
	 */
	public String getStep() { return mobjHTTPParameters.get("S").toString(); }
	
	/**
	 * Method for returning the parm count 
	 * @return parm count 
	 */
	public int getParmCount() { return miParmCount; }
	
	/**
	 * Method to return the HTTP parameters count
	 * @return HTTP Parm Cnt
	 */
	public int getHTTParameterCount() { return miHTTParameterCount; }
	
	/**
	 * Method to set the HTTP Parameters
	 * @param aobjHttpServletRequest
	 */
	private void msGetHTTPParamters(HttpServletRequest aobjHttpServletRequest)
		throws  ServletException, Exception
	{
		
		try
		{

			// define default String placeholders for the HTTP Parameters
			String lsKey = null, lsValue = null;
			
        	// initilize the parameter count
			miParmCount = 0;
			
			// Check that we have a file upload request
			boolean isMultipart = FileUpload.isMultipartContent(aobjHttpServletRequest);
			
			// Multipart requests are parsed with commons-fileupload; form fields go to the
			// parameter table and file parts to the upload table keyed by field name.
			if (isMultipart) {
				
				try {
					 
					DiskFileUpload lobjUpload = new DiskFileUpload();
					
					// Set factory constraints
					lobjUpload.setSizeThreshold(CommonRtns.atoi(mobjAppGlobal.getConfigData("FILESIZETHRESHOLD")));
					
					// Set overall request size constraint
					lobjUpload.setSizeMax(CommonRtns.atol(mobjAppGlobal.getConfigData("SIZEMAX")));
					
					// set the repository location
					lobjUpload.setRepositoryPath(mobjAppGlobal.getConfigData("UPLOADFILEPATH"));
					
					// Parse the request
					List/* FileItem */ items = lobjUpload.parseRequest(aobjHttpServletRequest);

					// iterate through the list of files and put into placeholder
					Iterator iter = items.iterator();
					
					while (iter.hasNext()) {
						
					    FileItem item = (FileItem) iter.next();
					    
					    if (item.isFormField()) {
					    	
					    	lsKey = item.getFieldName();
					    	lsValue = item.getString();
					    	
					    	// A repeated field name keeps only its last value, but miParmCount
					    	// still counts every occurrence.
					    	mobjHTTPParameters.put(lsKey, lsValue);
					    	
					    	miParmCount++;
					    	
					    } else {
					    	
					    	lsKey = item.getFieldName();
					    	
					    	// File parts are not counted in miParmCount, so the count covers form
					    	// fields only.
					    	mobjHTTPUploadFiles.put(lsKey, item);
					    	
					    }
					    
					}
					
				} catch(Exception lobjException) {
				
					throw new Exception(lobjException.getMessage());
					
				}
				
			} else {
			
				// Get the variable names
				Enumeration lobjParamterNames = aobjHttpServletRequest.getParameterNames();
				
				// if there are still parameters then go through and put the key value pairs in the placeholder
				while (lobjParamterNames.hasMoreElements()) {
					
					// get the key value from the hashtable
					lsKey = lobjParamterNames.nextElement().toString();
					
					// get the value of the item from the request
					lsValue = aobjHttpServletRequest.getParameter(lsKey);
					
					// check to see what kind of HTTP Method was used, so we know how to encode the paramater kv pair.
					if (aobjHttpServletRequest.getMethod().equalsIgnoreCase("GET"))
						mobjHTTPParameters.put(lsKey, CommonRtns.replaceAll(lsValue, "%20", " ")); 
					else
						mobjHTTPParameters.put(lsKey, lsValue);
					
					// increament the parameter count.
					miParmCount++;
					
				}
				
			}
			
			// Both counts end equal after reading the request; later add or remove calls do not
			// update either.
			miHTTParameterCount = miParmCount;
			
		} catch (Exception lobjException) {
		
			throw new Exception(lobjException.getMessage());
			
		}
		
	}
	
	/**
	 * Method for setting the HTTPParmeters from the query String
	 * @throws Exception
	 */
	public void setParametersFromQueryString(String asQueryString)
		throws Exception
	{

		// Values are not URL-decoded apart from "%20"; a part with several "=" keeps only the text
		// up to the second one, e.g. "a=b=c" stores "b".
		String[] lsQueryParts = asQueryString.split("&");
		
		for(int i = 0; i < lsQueryParts.length; i++)
		{

			String[] lsParmParts = lsQueryParts[i].split("=");
			
			// A bare key with no "=" is stored with an empty value, and later parts overwrite
			// earlier ones with the same key.
			if (lsParmParts.length > 1)
				mobjHTTPParameters.put(lsParmParts[0], CommonRtns.replaceAll(lsParmParts[1], "%20", " "));
			else
				mobjHTTPParameters.put(lsParmParts[0], "");
			
		}
		
		// after the parameters have been asked then we will set the common parms
		setCommonParameters();

	}

	
	/**
	 * Method for removing the parmter for the HTTP Parameters
	 * @param asKey
	 * @throws Exception
	 */
	public void removeHTTParameter(String asKey)
		throws Exception
	{
	
		mobjHTTPParameters.remove(asKey); 
		
	}
	
	
	/**
	 * Method for adding a parameter to the HTTP Parameters
	 * @throws Exception
	 */
	public void addHTTParameter(String asKey, String asValue)
		throws Exception
	{

		mobjHTTPParameters.put(asKey, asValue); 
		
	}

	/**
	 * Method for loggin the URL PArmeters
	 *
	 */
	public void logURLParameters()
	{
		
		// the login is typically has a lot of stuff which is not needed.
		if (msAction.equals("Login")) return;
		
		try
		{

			Iterator it = mobjHTTPParameters.entrySet().iterator();
		    Map.Entry entry;
		    
		    String lsParmName, lsParmValue;
		    
		    while (it.hasNext()) {
		      entry = (Map.Entry)it.next();
		      lsParmName = (String)entry.getKey();
		      lsParmValue = (String)entry.getValue();
		      // Every parameter value is written to the debug log except on the "Login" action.
		      AppLogger.logger.debug("URL Parameter " + lsParmName + "=" + lsParmValue);
		    }
		    
		} catch (Exception lobjException)
		{

			// Failures such as a non-String value are swallowed after logging so that logging
			// never interrupts request handling.
			AppLogger.logger.error("Unable to log URL Parameters");
			
		}
		
	}
	
}
