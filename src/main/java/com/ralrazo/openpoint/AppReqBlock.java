package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementParameter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>Title: AppReqBlock class</p>
 *
 *
 *
 */


public class AppReqBlock implements Serializable 
{

    //----------------------------------------------------------------------
    // Class constants
    //----------------------------------------------------------------------
    private final static String MS_CLASSNAME = "AppReqBlock";


    //----------------------------------------------------------------------
    // Instance variables
    //----------------------------------------------------------------------
    private AppGlobal mobjAppGlobal;
    /**
     * Kept for URL building and query-string reads; gsClose sets it to null.
     */
    private HttpServletRequest mobjHttpServletRequest;
    /**
     * Parsed parameters; action, element ID, step and the parameter table are all read and written
     * through this object.
     */
    private HTTPParmset mobjHTTPParmset;
    private HttpServletResponse mobjHttpServletResponse;
    /**
     * Created in the constructor over the response output stream; closed by gsClose.
     */
    private PrintWriter mobjPrintWriter;


    //----------------------------------------------------------------------
    // Session instance variables
    //----------------------------------------------------------------------
    private HttpSession mobjHttpSession;
    /**
     * A fresh OpenPointWarning for each request block, made as the last constructor step.
     */
    private OpenPointWarning mobjOpenPointWarning;
    /**
     * Default DSN, replaced by the session's <servlet>-DSN attribute when one exists.
     */
    private String msRequestDSN = "openpoint";
    
    /**
     * Set by the caller once error HTML has been written, so it can be checked before writing it
     * again; starts false.
     */
    private boolean mbHasErrorHTMLBeenSent;

    //----------------------------------------------------------------------
    // Object references/handles
    //----------------------------------------------------------------------
    private XMLElement mobjXMLElement = null;
    private UserElement mobjUserElement = null;
    
    /**
     * Plain flag, set and read only through the two allowBack methods.
     */
    private boolean allowBack = false;
    
    private String msActiveCategory = null;
    /**
     * Output format code chosen by setOutputDestination: 0 HTML, 1 XL, 2 SYLK, 3 PDF.
     */
    private int miOutputDestination = 0;    
    private boolean isMultiThreadedRequest = false;
	/**
	 * Suffix taken from the session's <servlet>-TemplatePath attribute and appended as-is to the
	 * template path and root when present.
	 */
	private String msTemplateUserPath = null;
    
    /**
     * Constructor for AppReqBlock
     * @param HttpServletRequest - HttpServletRequest for this session
     * @param HttpServletResponse - HttpServletResponse for this session
     * @param AppGlobal - server-wide global instance
     * @throws Exception, IOException
     */
    public AppReqBlock(HttpServletRequest aobjHttpServletRequest, 
                       HttpServletResponse aobjHttpServletResponse, 
                       AppGlobal aobjAppGlobal) throws Exception, IOException
    {

        // Order matters below: the HTTPParmset must exist before setOutputDestination reads the
        // parameter table, and the response must be stored before createPrintWriter uses it.
        if (AppLogger.isDeepDebug()) AppLogger.logger.debug("AppReqBlock Instance Requested.");

		//-- Initialize flag
		mbHasErrorHTMLBeenSent = false;

        //-- Initialize global object reference
        mobjAppGlobal = aobjAppGlobal;

        //-- Initialize Http Servlet Request
        mobjHttpServletRequest = aobjHttpServletRequest;

        //-- Initialize Http Session
        mobjHttpSession = mobjHttpServletRequest.getSession(true);

        //-- Get current servlet name
        String lsServletName = mobjAppGlobal.getServletName().trim();

        //-- Bind the result pool cleanup to a new session; it runs when the session ends
        if (mobjHttpSession.isNew())
            mobjHttpSession.setAttribute(lsServletName + "-ResultPoolCleanup",
                                         new AppResultPoolCleanup(mobjAppGlobal));

        //-- Try and retrieve DSN from session
        if (mobjHttpSession.getAttribute(lsServletName + "-DSN") != null)
            msRequestDSN = mobjHttpSession.getAttribute(lsServletName
                                                        + "-DSN").toString();

        //-- Initialize HTTP parameter set
        mobjHTTPParmset = new HTTPParmset(mobjHttpServletRequest, mobjAppGlobal);

        //-- Check for results refresh request
        if (mobjHTTPParmset.getHTTPParm("Refresh") != null &&
            mobjHTTPParmset.getHTTPParm("Refresh").equalsIgnoreCase("On"))
        {
            //-- Invalidate results pool
            mobjAppGlobal.gsInvalidateResultPool();
        }

        // The raw query string is stored per element and step only when an element ID, an S
        // parameter and a query string are all present; for servlet Reports, element E1 and step 2
        // the key is Reports-E1:2, which getCookieParmValue later reads.
        if (mobjHTTPParmset.getElementID() != null &&
            mobjHTTPParmset.getHTTPParm("S") != null &&
            mobjHttpServletRequest.getQueryString() != null)
        {
            //-- Store HTTP parameters of last stage entered for this element
            mobjHttpSession.setAttribute(lsServletName
                                         + "-"
                                         + mobjHTTPParmset.getElementID()
                                         + ":"
                                         + mobjHTTPParmset.getStep(),
                                         mobjHttpServletRequest.getQueryString());
        }

        // ESEC updates the session's active category only when the request also has a query
        // string.
        if (mobjHTTPParmset.getHTTPParm("ESEC") != null &&
            mobjHttpServletRequest.getQueryString() != null)
        {
        	setActiveCategory(mobjHTTPParmset.getHTTPParm("ESEC"));
        }

        //-- Extract template user path from httpsession
        if (mobjHttpSession.getAttribute(lsServletName + "-TemplatePath") != null)
			msTemplateUserPath = mobjHttpSession.getAttribute(lsServletName
                                        			    		+ "-TemplatePath").toString();

        //-- Initialize Http Servlet Response
        mobjHttpServletResponse = aobjHttpServletResponse;

        //-- Initialize HTTP response print writer
        mobjPrintWriter = createPrintWriter();
        
		//-- Set output destination; default is HTML
		setOutputDestination();

        //-- Add this session instance to the application global-level
        mobjAppGlobal.putAppSession(mobjHttpSession);

        //-- Initialize warning object
        mobjOpenPointWarning = new OpenPointWarning();

    }
    
    
    /**
     * An OUT value wins when present, and HTML or any unknown value gives 0. Without OUT, the ON
     * flags are checked in the order XL (1), ToExcel (2), PDF (3), and only the first one found
     * counts, so XL=on together with PDF=on gives 1.
     */
    private void setOutputDestination()
    {

		//-- Output types: 0 = HTML, 1 = XL, 2 = SYLK, 3 = PDF
		int liReturnType = 0;
		
		if (getHTTPParameters().get("OUT") != null)
		{
			String lsOut = (String)getHTTPParameters().get("OUT");
			if (lsOut.equalsIgnoreCase("HTML"))
			{
				liReturnType = 0;
			}
			else if (lsOut.equalsIgnoreCase("XL"))
			{
				liReturnType = 1;
			}
			else if (lsOut.equalsIgnoreCase("SYLK"))
			{
				liReturnType = 2;
			}
			else if (lsOut.equalsIgnoreCase("PDF"))
			{
				liReturnType = 3;
			}
			else
			{
				liReturnType = 0;
			}
		}
		else
		{
		
			if (liReturnType == 0
			    && getHTTPParameters().get("XL") != null
				&& ((String)getHTTPParameters().get("XL")).equalsIgnoreCase("ON"))
			{
				liReturnType = 1;
			}

			if (liReturnType == 0
			    && getHTTPParameters().get("ToExcel") != null
				&& ((String)getHTTPParameters().get("ToExcel")).equalsIgnoreCase("ON"))
			{
				// ToExcel maps to the SYLK code 2, not to the XL code 1.
				liReturnType = 2;
			}
			
			if (liReturnType == 0
			    && getHTTPParameters().get("PDF") != null
				&& ((String)getHTTPParameters().get("PDF")).equalsIgnoreCase("ON"))
			{
				liReturnType = 3;
			}
		
		}
			
		miOutputDestination = liReturnType;
    }


	/**
	 * The code is fixed at construction; later parameter changes do not alter it.
	 */
	public int getOutputDestination()
	{
		return miOutputDestination;
	}

    /**
     * This method returns a reference to the global instance of AppGlobal.
     * @return object - returns a reference to the global instance of AppGlobal.
     */
    public AppGlobal gobjGetAppGlobal()
    {
        return mobjAppGlobal;
    }


    /**
     * This method returns a new database object for the global instance.
     * @return object - returns a new DBObject.
     */
    public DBObject gobjGetDBObject() throws Exception
    {
        // Any construction failure becomes one generic exception; the underlying cause is not
        // attached to it.
        try
        {
            return new DBObject(mobjAppGlobal);
        }
        catch (Exception lobjException)
        {
            throw new Exception("Unable to get a database connection");
        }
    }


    /**
     * Closes all objects created by AppReqBlock object.
     */
    public void gsClose()
    {
        // Closing the writer flushes its buffer to the response and closes the stream. All
        // references are then set to null, so the block must not be used afterwards, since most
        // methods would throw NullPointerException.
        try
        {
	        if (mobjPrintWriter != null)
            {
	            mobjPrintWriter.close();
            }

            mobjPrintWriter = null;
            mobjAppGlobal = null;
            mobjHTTPParmset = null;
            mobjHttpSession = null;
            mobjOpenPointWarning = null;
            mobjXMLElement = null;
            msRequestDSN = null;
			msContentType = null;
			mobjUserElement = null;
			mobjHttpServletRequest = null;
            mobjHttpServletResponse = null;
        }
        catch (Exception lobjException)
        {
            AppLogger.logger.error("Unable to close AppReqBlock Instance.");
        }

    }


    /**
     * Creates a print writer for this request block
     * @return object - returns reference to PrintWriter object
     */
    public PrintWriter createPrintWriter() throws Exception
    {
        // Uses the platform default charset. Auto-flush is on, which for PrintWriter flushes only
        // on println, printf and format, so plain print output waits for a flush or for gsClose.
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(mobjHttpServletResponse.getOutputStream())), true);
    }


	/**
	 * Destroys session associated with this request block
	 */
	public void gsDestroySession()
	{

		//-- Invalidate session
	    mobjHttpSession.invalidate();
		if (AppLogger.isDeepDebug()) AppLogger.logger.debug("Destroyed session instance.");

	}
	
	
	public boolean hasErrorHTMLBeenSent()
	{
		return mbHasErrorHTMLBeenSent;
	}


	public void hasErrorHTMLBeenSent(boolean abHasErrorHTMLBeenSent)
	{
		mbHasErrorHTMLBeenSent = abHasErrorHTMLBeenSent;
	}	
	
	public HttpServletRequest getHttpServletRequest()
    {
    	return mobjHttpServletRequest;
    }	
	
	
	public HTTPParmset getHTTPParmset()
	{
		return mobjHTTPParmset;
	}

    /**
     * Returns the HTTPParmset's table directly; setOutputDestination reads OUT, XL, ToExcel and
     * PDF from it.
     */
    public Hashtable getHTTPParameters()
    {
        return mobjHTTPParmset.getHTTPParameters();
    }


    public void logURLParameters()
    {
        mobjHTTPParmset.logURLParameters();
    }


    public void removeHTTParameter(String asKey) throws Exception
    {
        mobjHTTPParmset.removeHTTParameter(asKey);
    }


    public void setParameters(List mmParameters) throws Exception
    {
        mobjHTTPParmset.setParameters(mmParameters);
    }


    public HttpServletResponse getHttpServletResponse()
    {
        return mobjHttpServletResponse;
    }

    /**
     * Same as the three-argument form with external set to false.
     */
    public String getURL(boolean contextOnly, boolean includeQuery)
    {
    	return getURL(contextOnly, includeQuery, false);
    }

    public String getURL(boolean contextOnly, boolean includeQuery, boolean external)
    {
       
        String serverName = null;
        String scheme = mobjHttpServletRequest.getScheme();
        serverName = getServer();

        int serverPort = mobjHttpServletRequest.getServerPort();
        String contextPath = mobjHttpServletRequest.getContextPath();
        String servletPath = mobjHttpServletRequest.getServletPath();
        String pathInfo = mobjHttpServletRequest.getPathInfo();
        String queryString = mobjHttpServletRequest.getQueryString();

        String url = scheme + "://" + serverName + ":" + serverPort + contextPath;

        // contextOnly returns before the servlet path is added, so includeQuery has no effect
        // then.
        if (contextOnly)
        {
           return url;
        }
        url += servletPath;

        if (pathInfo != null)
        {
            url += pathInfo;
        }

        if (queryString != null && includeQuery)
        {
            url +=  "?" + queryString;
        }

        return url;
    }

   /**
    * Prefers the Host header with everything from its first colon removed, and falls back to
    * getServerName when the header is absent.
    */
   private String getServer()
   {
  
       String hostHeader = mobjHttpServletRequest.getHeader("host");
       if (hostHeader != null)
       {
          int i = hostHeader.indexOf(':');
          if (i > -1)
          {
             hostHeader = hostHeader.substring(0, i);
          }
       }
       else
       {
          hostHeader = mobjHttpServletRequest.getServerName();
       }
       return hostHeader;
 
    }


    public PrintWriter getPrintWriter()
    {
        return mobjPrintWriter;
    }


    public String getRequestDSN()
    {
        return msRequestDSN;
    }


    /**
     * Changes only this request block, not the session's DSN attribute read by the constructor.
     */
    public void setRequestDSN(String asRequestDSN)
    {
        msRequestDSN = asRequestDSN;
    }


	/**
	 * Defaults to text/html for each new block; gsClose sets it to null.
	 */
	private String msContentType = "text/html";
	
	public String getContentType()
	{
		return msContentType;
	}

	public void setContentType(String asContentType)
	{
		msContentType = asContentType;
	}


    public HttpSession getHttpSession()
    {
        return mobjHttpSession;
    }


    public OpenPointWarning getWarning()
    {
        return mobjOpenPointWarning;
    }


    public String getAction()
    {
        return mobjHTTPParmset.getAction();
    }


   /**
    * Initializes the global parameters associated with specified
    * XMLElement object.
    * @param aobjXMLElement - XMLElement whose step initialization
    * parameters are to be set.
    * @throws Exception.
    */
    public void setStepInitializationParameters(XMLElement aobjXMLElement) throws Exception
    {

        //-- No element (unknown, inactive or denied): the page reports it
        if (aobjXMLElement == null)
            return;

        //-- Get servlet name
        String lsServletName = mobjAppGlobal.getServletName().trim();

        //-- Get parameter set for XMLElement stage
        Iterator it = aobjXMLElement.getElementParameters().iterator();

        while(it.hasNext())
        {

            //-- Re-initialize strings
            String lsParameterID = null;
            String lsParameterValue = null;
            String lsSessionParameterKey = null;

            //-- Get parameter information
            XMLElementParameter lobjXMLElementParameter = (XMLElementParameter)it.next();
            lsParameterID = lobjXMLElementParameter.getParameterID();
            lsParameterValue = lobjXMLElementParameter.getParameterValue();

            // Step-level key; for servlet Reports, element E1, step Summary and parameter Year it
            // is Reports-E1:Summary:Year.
            lsSessionParameterKey = lsServletName
                                    + "-"
                                    + aobjXMLElement.getElementID()
                                    + ":"
                                    + aobjXMLElement.getStepName()
                                    + ":"
                                    + lsParameterID;

            //-- If parameter has not been passed in URL then
            if (mobjHTTPParmset.getHTTPParm(lsParameterID) == null)
            {

                //-- If parameter value is sessioned then
                if (lsParameterValue.equals("{session}"))
                {
                    if (getHttpSession().getAttribute(lsSessionParameterKey) != null)
                    {
                        //-- If step session key exists
                        lsParameterValue = (String)mobjHttpSession.getAttribute(lsSessionParameterKey);
                    }
                    else if (getHttpSession().getAttribute(lsServletName
                                                            + "-"
                                                            + lsParameterID) != null)
                    {
                        //-- If application session key exists
                        lsParameterValue = (String)mobjHttpSession.getAttribute(lsServletName
                                                                                + "-"
                                                                                + lsParameterID);
                    }
                    else
                    {
                        //-- Use default value
                        lsParameterValue = lobjXMLElementParameter.getParameterDefaultValue();
                    }
                }

                //-- Add parameter to HTTP Request interface
                mobjHTTPParmset.addHTTParameter(lsParameterID, lsParameterValue);
            }
            else
            {
                //-- Get parameter from HTTP servlet arguments, overiding {session}
                //-- and default values.
                lsParameterValue = mobjHTTPParmset.getHTTPParm(lsParameterID);
            }

            // The resolved value is written back to the step key so the next request to this step
            // finds it through {session}; a value still equal to the placeholder is not stored.
            if (! lsParameterValue.equals("{session}"))
            {
                //-- Add parameter to current step session to ensure that that parameter
                //-- is always available
                mobjHttpSession.setAttribute(lsSessionParameterKey, lsParameterValue);
            }

            AppLogger.logger.debug("Step Parameter: " + lsParameterID + "=" + lsParameterValue);

        }

    }


    /**
     * Clears step initialization parameters from global attribute set.
     * @param XMLElement - XMLElement whose initialization parameters
     * need to be cleared.
     */
    public void clearStepInitializationParameters(XMLElement aobjXMLElement) throws Exception
    {

        //-- Get parameter set for XMLElement stage
        Iterator it = aobjXMLElement.getElementParameters().iterator();

        // Removes each configured parameter from the HTTPParmset, whether it came from the request
        // or from setStepInitializationParameters; the step session keys are left in place.
        while(it.hasNext())
        {

            //-- Re-initialize strings
            String lsParameterID = null;

            //-- Get parameter information
            XMLElementParameter lobjXMLElementParameter = (XMLElementParameter)it.next();
            lsParameterID = lobjXMLElementParameter.getParameterID();

            //-- Remove HTTP parameter from HTTP Request interface
            if (mobjHTTPParmset.getHTTPParm(lsParameterID) != null)
                mobjHTTPParmset.removeHTTParameter(lsParameterID);

            AppLogger.logger.debug("Removed Step Parameter: " + lsParameterID);

        }

    }


    public void setAction(String asAction)
    {
        mobjHTTPParmset.setAction(asAction);
    }


	public void setElementID(String asElementID)
    {
		mobjHTTPParmset.setElementID(asElementID);
    }


	public String getElementID()
    {
		return mobjHTTPParmset.getElementID();
    }


	public void setStep(int aiStep)
    {
		mobjHTTPParmset.setStep(aiStep);
    }


	public String getStep()
    {
		return mobjHTTPParmset.getStep();
    }


    public void setXMLElementReference(XMLElement aobjXMLElement)
    {
        mobjXMLElement = aobjXMLElement;
    }


    public XMLElement getXMLElementReference()
    {
        return mobjXMLElement;
    }


    public void setUserElement(UserElement aobjUserElement)
    {
        mobjUserElement = aobjUserElement;
    }


    public UserElement getUserElementReference()
    {
        return mobjUserElement;
    }


    public String getAppNameCalled()
    {
        return mobjHTTPParmset.getAppNameCalled();
    }
    
    
    public String getTemplatePath()
    {
		// The user suffix is concatenated with no separator, so a global path /t/ and a suffix u1/
		// give /t/u1/.
		if (msTemplateUserPath == null)
        	return mobjAppGlobal.getTemplatePath();
        else
        	return mobjAppGlobal.getTemplatePath() + msTemplateUserPath;	
    }


    public String getTemplateRoot()
    {
		// Same suffix rule as getTemplatePath, applied to the template root.
		if (msTemplateUserPath == null)
        	return mobjAppGlobal.getTemplateRoot();
        else
        	return mobjAppGlobal.getTemplateRoot() + msTemplateUserPath;
    }
    
    public void allowBack(boolean abAllowBack)
    {
    	allowBack = abAllowBack;
    }
    
    public boolean allowBack()
    {
    	return allowBack;
    }
    
    
    /*
     * Get a particular parameter from a step's query string.
     */
    public String getCookieParmValue(String asElementID, String asStepID, String asParm)
    	throws Exception
    {
    	// Reads the query string stored by the constructor under <servlet>-<element>:<step> and
    	// returns the first value for asParm, or an empty string when the parameter is absent or
    	// empty.
    	String[] lsParms;
    	String thisParm = null;

    	String lsQueryString = mobjHttpSession.getAttribute(mobjAppGlobal.getServletName().trim() + "-" + asElementID + ":" + asStepID).toString();

    	// Values are split on & only and are not URL-decoded.
    	lsParms = lsQueryString.split("&");
    	   
    	//-- Search for the requested parameter
		if (lsParms.length > 0)
		{	
			for (int i = 0; i < lsParms.length; i++)
			{
				// Matching on the name plus = keeps Y from matching YY: in Y=7&YY=9, asking for Y
				// gives 7.
				if (lsParms[i].startsWith(asParm + "="))
				{
					// split drops trailing empty parts, so X= yields one part and an empty value;
					// only the text up to a second = is kept.
					String[] lsPair = lsParms[i].split("=");
					//-- An empty value leaves no second part
					thisParm = lsPair.length > 1 ? lsPair[1] : "";
					break;
				}
			}
		}	
		if (thisParm == null)
			thisParm = "";
    	
    	return thisParm;
    }    
    
    public void setActiveCategory(String asActiveCategory)
    {
    	try
    	{
			// A null session or category is ignored, and any failure while storing is swallowed.
			if (mobjHttpSession != null
				&& asActiveCategory != null)
			{
    			mobjHttpSession.setAttribute(mobjAppGlobal.getServletName().trim() + "-Category", asActiveCategory);
			}
    	}
    	catch (Exception lobjException)
    	{
    		
    	}
    }
    
    public String getActiveCategory()
    {
    	try
    	{
    		// A missing attribute or an invalidated session makes this throw, and the catch turns
    		// that into an empty string.
    		return mobjHttpSession.getAttribute(mobjAppGlobal.getServletName().trim() + "-Category").toString();
    	}
    	catch (Exception lobjException)
    	{
    		return "";
    	}
    }
    
    /**
     * Plain flag, set and read by callers only.
     */
    public void isMultiThreadedRequest(boolean isMultiThreadedRequest)
    {
    	this.isMultiThreadedRequest = isMultiThreadedRequest;	
    }  
    
    public boolean isMultiThreadedRequest()
    {
    	return isMultiThreadedRequest;
    }
    
}
