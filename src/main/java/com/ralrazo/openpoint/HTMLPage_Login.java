package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.security.ActiveDirectoryAccess;
import com.ralrazo.security.NTLMNegotiationStatus;
import com.ralrazo.security.OpenPointNTLMLogin;
import com.ralrazo.xml.XMLElementParameter;
import com.ralrazo.xml.XMLQueryObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;

/**
 * Page handling login, anonymous login, logout and validation of external
 * (encrypted) calls.
 */
public class HTMLPage_Login extends HTMLPage
{
  private static final String MS_CLASSNAME = "HTMLPage_Login";
  private static int miLoginStep = -1; //if -1 then element has not been read 
  private int miCurrentStep = 0;
  private AppReqBlock mobjAppReqBlock = null;
  private String msUserID = null;
  private String msUserPassword = null;
  
  //Return values of the login checks
  public static int LOGIN_NULL         = 0;
  public static int LOGIN_FAILED       = 1;
  public static int LOGIN_OK           = 2;
  public static int LOGIN_MESSAGE      = 3;
  public static int LOGIN_NTLM_INPROCESS = 4;
  
  public HTMLPage_Login(AppReqBlock aobjAppReqBlock) throws Exception
  {
    super(aobjAppReqBlock);
    mobjAppReqBlock = aobjAppReqBlock;
    aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
    setLoginElement();
  }

  //Standardized name for calling web page element
  public void setElement() throws Exception
  {
    miCurrentStep = CommonRtns.atoi((String) mobjHTTPParmset.getHTTPParameters().get("S"));
    mobjXMLElement = super.getXMLElement(miCurrentStep);
  }
  
  /**
   * return the login html page
   * @throws Exception
   */
  public void gsDisplayLogin(String inMessage) throws Exception {
    String sHTMLText = null;
    
    //Construct the login page
    String lsTemplate = mobjXMLElement.getElementTemplate(); //this is the template id of the element          
    lsTemplate = super.getReportTemplates(lsTemplate, null); //get the template, which is in HTML
  	sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".login page"); 
  	
    //The current XMLElement parameters needs to be saved in the HTML code, so submit can call
    //		the correct element.
    sHTMLText = replaceHTMLParm(sHTMLText, "[ELEMENTID]", mobjXMLElement.getElementID());
    sHTMLText = replaceHTMLParm(sHTMLText, "[STEP]",      CommonRtns.itoa(mobjXMLElement.getStepNumber()));
    //replace message tag with the value from inMessage
    sHTMLText = replaceHTMLParm(sHTMLText, "[MESSAGE]",   inMessage);
    
    //Send the login page result to the user.
    super.writeResponse(sHTMLText);
    super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());
  }

  /**
   * Use the sid and url set by a parent window to call back the parent servlet, on this
   * server, with an Authenticate request; the response is written to standard output.
   * @return always 1
   * @throws Exception
   */
  public int gsAutoLogin(boolean bShowHTML) throws Exception
  {
    String[] lsParms  = new String [2];

    lsParms[0]   = (String) mobjAppReqBlock.getHTTPParameters().get("url");
    lsParms[1]   = (String) mobjAppReqBlock.getHTTPParameters().get("sid");

    URL parentServlet = new URL("http://"+lsParms[0]+"?A=Authenticate&sid="+lsParms[1]);
    //the parent servlet is called back on this server only, whatever host the url names
    parentServlet = new URL("http", mobjAppReqBlock.getHttpServletRequest().getLocalAddr(),
                            mobjAppReqBlock.getHttpServletRequest().getLocalPort(), parentServlet.getFile());
    URLConnection parentServletConn = parentServlet.openConnection();
	  BufferedReader in = new BufferedReader(
	                                         new InputStreamReader(
	                                         parentServletConn.getInputStream()));
	  String inputLine;

	  while ((inputLine = in.readLine()) != null) {            
	    System.out.println(inputLine);
	  }
	  in.close();

    // TODO: session attributes need to be set here as well
    
    return 1;
  }
  /**
   * Check to see if the user can login through the authentication scheme configured
   * for the login element (LDAP, NTLM, Java class or query).
   * @return a login result code (LOGIN_FAILED, LOGIN_OK, LOGIN_NTLM_INPROCESS, ...)
   * @throws Exception
   */
  public int gsCheckLogin(boolean bShowHTML) throws Exception
  {
    int liLoginResult = LOGIN_NULL;	//we assume the user is invalid unless proven otherwise  
    boolean lbSessionAttributeSet = false;
    String lsServletName = mobjAppGlobal.getServletName().trim();
    
    //Check the HttpSession, it's possible the login element and step have been set, ex. due to failed login attempt
    String lsLoginElement = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "LOGIN_ELEMENT");
    String lsLoginStep    = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "LOGIN_STEP");
    if (lsLoginElement != null && lsLoginStep != null) //the element and step have been changed, maybe after failed login   
    {
      mobjXMLElement = getXMLElement(lsLoginElement, lsLoginStep);
    } 

    //Note: it's possible the user is already validated, we still revalidate to make sure 
    //      the user is correct.  Especially since this may have been called as part of a URL string
     	try 
    	{ 
    		if (!mobjXMLElement.hasQuery())
          throw new Exception("Authentication query is missing");
        else 
    		if (mobjXMLElement.getElementQueries().containsKey("ldap")) //authentication scheme is LDAP server
    		{
    			liLoginResult = authenticateViaLDAP();
    		}
        else 
          if (mobjXMLElement.getElementQueries().containsKey("ntlm")) //authentication scheme is NTLM
          {
		    	liLoginResult = authenticateViaNTLM();
		    	if(liLoginResult == LOGIN_NTLM_INPROCESS){
		    		return liLoginResult;
		    	}
          }
    		else if (mobjXMLElement.getElementQueries().containsKey("select") && ((XMLQueryObject) mobjXMLElement.getElementQueries().get("select")).getCodeSource().equals("java")) //authentication will be performed by Java class
            {
            	liLoginResult = authenticateViaJavaClass();
            }
        	else	//authentication scheme is QUERY (standard)
    		{ 
        		liLoginResult = authenticateViaQuery();
    		}
    		
    		if (liLoginResult == LOGIN_NULL)
          throw new Exception(); //user did not enter userid and password
    		else	
    		if (liLoginResult != LOGIN_FAILED) //user was validated
    		{
    			//set the user id and mark the user as logged on
          setDefaultSessionAttributes(msUserID);
    			//Finally set the default session attributes - name, security mask, etc.
    			//The session query was most likely created for all userid's and may only
    			//contain certain session variables. This only looks as attributes configured
    			//or in this case looks for "UserName" and "Security Mask"
			  if (mobjXMLElement.getElementQueries().containsKey("session")) //if attributes are set, overwrite defaults     	  
			  {
			      try
			      {
	                  lbSessionAttributeSet = setSessionAttributes();
			      }
			      catch (Exception lobjException) //something went wrong getting attributes from DB
			      {
			          // if the attributes are not set and we have an _id, set the anon attribute to true
			          String lsUserIdinSession =  (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserID");
			          if (lsUserIdinSession != null)
			          {
			              //Remove the Session _id and set anon to true
			              mobjAppReqBlock.getHttpSession().removeAttribute(lsServletName + "-UserID");
			              mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-Anon", "True"); 
			              mobjAppReqBlock.getHttpSession().removeAttribute(lsServletName + "-UserName");
			              mobjAppReqBlock.getHttpSession().removeAttribute(lsServletName + "-SecMask");
			          }
			          throw lobjException;  //Pass the exception back up
			      }
			  }
        //Finally set Anon to false since the attributes were set
    		mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-Anon", "False");
    		} 
    	}
    	catch (Exception lobjException)	//user has either entered incorrect userid and password or did not enter anything
    	{				
    		boolean lbhasFollowOnLoginFailElement = mobjXMLElement.hasLoginFailedElement();
    		if (lbhasFollowOnLoginFailElement)	//failed login has its own element and step    	
    		{
    			String lsLoginFailedFollowOnElement = mobjXMLElement.getLoginFailedElement();
    			String lsLoginFailedFollowOnStep    = mobjXMLElement.getLoginFailedStep();
    			mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "LOGIN_ELEMENT", lsLoginFailedFollowOnElement);
    			mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "LOGIN_STEP",    lsLoginFailedFollowOnStep);  
    			mobjXMLElement = getXMLElement(lsLoginFailedFollowOnElement, lsLoginFailedFollowOnStep);	//set element and step
    		}
    		else if (lobjException.getMessage() != null)
    		{
    		       AppLogger.logger.error(lobjException.getMessage());
    		       gsDisplayLogin(lobjException.getMessage());
    		}
    		else 
    		{
    		    gsDisplayLogin("");
    		} 
    		liLoginResult = LOGIN_FAILED;
    	}

      return liLoginResult;
  }
	  
  
  /**
   * Login via NTLM
   * @return a code indicating status:
   * LOGIN_OK, LOGIN_FAILED (user not in the directory) or LOGIN_NTLM_INPROCESS
   */

  private int authenticateViaNTLM() throws Exception{
	  if (AppLogger.logger.isDebugEnabled())
      {
        AppLogger.logger.debug("Login via NTLM");
      }
	  
	  super.setNTLMSessionResultsKey();
	  OpenPointNTLMLogin lobjNTLMLogin = new OpenPointNTLMLogin(mobjSessionResultsKey.getAppReqBlock());
	  NTLMNegotiationStatus lobjNTLMStatus = lobjNTLMLogin.validateLogin();
	  
	  String lsServletName = mobjAppReqBlock.gobjGetAppGlobal().getServletName().trim();
	  String lsUserID = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserID");
	  
	  boolean isLoginSuccessfull = (lobjNTLMStatus.getMsUser()!=null) && 
		  						   (lobjNTLMStatus.getMiStatus() == NTLMNegotiationStatus.NTLM_DONE);
	  
	  //Invoke the active directory lookup
	  if(isLoginSuccessfull){
		  XMLQueryObject lobjXMLQueryObject = (XMLQueryObject) mobjXMLElement.getElementQueries().get("ntlm");
		  ActiveDirectoryAccess lobjAD = new ActiveDirectoryAccess(lobjXMLQueryObject);
		  isLoginSuccessfull = isLoginSuccessfull && lobjAD.validateUser(lsUserID);
	  }
	  
	  if(isLoginSuccessfull){
		  return LOGIN_OK;
	  }
	  else if(lobjNTLMStatus.getMiStatus() == NTLMNegotiationStatus.NTLM_DONE){ //NTLM named a user the directory does not know
		  mobjAppReqBlock.getHttpSession().removeAttribute(lsServletName + "-UserID");
		  gsDisplayLogin("Invalid User ID or Password.");
		  return LOGIN_FAILED;
	  }
	  else{
		  return LOGIN_NTLM_INPROCESS;
	  }
  }
  
  /**
   * Verify the user ID and password by using the LDAP server
   * @return a code indicating status:
   * LOGIN_FAILED, LOGIN_OK, so on
   */
  private int authenticateViaLDAP() throws Exception 
  {
    if (AppLogger.logger.isDebugEnabled())
      {
        AppLogger.logger.debug("Login via LDAP");
      }
	  super.setLDAPSessionResultsKey();
	  XMLQueryObject lobjXMLQueryObject = (XMLQueryObject) mobjXMLElement.getElementQueries().get("ldap");
	  
    setUser(lobjXMLQueryObject);  
    if (! msUserID.equals("") && ! msUserPassword.equals("")) //user entered both a password and something that resembles a _id
    {
        // Connect to the LDAP server
        ActiveDirectoryAccess lobjAD = new ActiveDirectoryAccess(lobjXMLQueryObject);
        if (lobjAD.authenticateUser(msUserID, msUserPassword)) 
        {
          //OK, login is valid
          if (AppLogger.logger.isDebugEnabled())
          {
              AppLogger.logger.debug("Login OK for user " + msUserID);
          }
          return LOGIN_OK;  
        } 
        else 
        {
          if (AppLogger.logger.isDebugEnabled())
          {
            AppLogger.logger.debug("Login failed for user " + msUserID);
          }
          gsDisplayLogin("Invalid User ID or Password.");
          return LOGIN_FAILED;    
        }
    }
    else {
      return LOGIN_NULL;
    }
  }
  
  /**
   * Find the XMLElement to be used to call the login page.  If action is ShowLogin,
   * the element and step are not known to the caller. If action is Login, the
   * Element and Step are set as hidden values by OP.
   */
  
  private void setLoginElement() 
  {
	try //if query error, in this case, log and go ahead
	{
	  if ("ShowLogin".equals(mobjAppReqBlock.getAction()))
	  {
	 	  try //try to get the element by the default action. This may not be set properly
	 	  {
	 		mobjXMLElement = super.getXMLElement(); //get the element for over-ridden classes
	 	      return;
	 	  } 
	 	  catch (Exception lobjException)
	 	  {
	 	      AppLogger.logger.debug("Login element may not be configured properly.");
	 	  }
	  }
	  if ("Login".equals(mobjAppReqBlock.getAction())) //the element and step are being passed by web page
	  {
	 	  try
	 	  {
	 		  mobjXMLElement = super.getXMLElement((String) mobjHTTPParmset.getHTTPParameters().get("ELM"),
					                               (String) mobjHTTPParmset.getHTTPParameters().get("S") );
	 	  } 
	 	  catch (Exception lobjException) //field exception
	 	  {
	 	      AppLogger.logger.debug("Login screen is missing required hidden form values [ELEMENTID] and [STEP].");
	 	  } 
	  } 
	  if (mobjXMLElement == null) //in this case, the element is set from the Login Element in config table  
	  {
		  if (miLoginStep == -1) //set to 1 so we can find the login element
		  {
			  miLoginStep = 1; //sets the class's login step variable at the first run
			  do {
				  mobjXMLElement = getXMLElement(mobjAppGlobal.getLoginElementID(), miLoginStep++);
			  }
			  while (mobjXMLElement != null && !mobjXMLElement.getElementAction().equals("show-login"));
			  miLoginStep--;
		  }
		  //if user chose to validate by passing in userid and pwd, they must be hidden values
		  if (mobjHTTPParmset.getHTTPParameters().containsKey("id") && mobjHTTPParmset.getHTTPParameters().containsKey("pwd")) //user has provided user ID and password as parameters
		  {
			  mobjXMLElement = super.getXMLElement(mobjAppGlobal.getLoginElementID(), miLoginStep);
		  } 
		  else //if the user did not choose to login via parameters, then assume query button for normal login 
		  if (mobjHTTPParmset.getHTTPParameters().containsKey("ELM") && mobjHTTPParmset.getHTTPParameters().containsKey("S")) //user is trying to login from web page 
		  {
			  mobjXMLElement = super.getXMLElement();
		  } 
		  else //environment will default to login for most likely an exception
		  {
			  mobjXMLElement = super.getXMLElement(mobjAppGlobal.getLoginElementID(), miLoginStep);
		  } 
	  }
	} catch (Exception lobjException)
	{
 	  AppLogger.logger.error("Unable to locate Login element");
	}
  }  
  
  /**
   * Set the user id and password based on the XMLQueryObject's parameter list
   * @param aobjXMLQueryObject
   * @throws Exception
   */
  private void setUser(XMLQueryObject aobjXMLQueryObject) throws Exception
  {
    List lmElementParameterList = aobjXMLQueryObject.getElementParameters();
    //Check first two parameters, 
    msUserID = mobjSessionResultsKey.getUserElementReference().getParameter(((XMLElementParameter) lmElementParameterList.get(0)).getParameterID()); 
    msUserPassword = mobjSessionResultsKey.getUserElementReference().getParameter(((XMLElementParameter) lmElementParameterList.get(1)).getParameterID());
     
  }
  
  /**
   * Verify the user ID and password by using a standard query method 
   * @return a code indicating status:
   * LOGIN_NULL, LOGIN_FAILED, LOGIN_OK, so on
   */
  private int authenticateViaQuery() throws Exception
  {
    String lsLoginMessage = null;
    String lsLoginResult  = null;
    boolean bShowHTML = true;
    DBObject lobjDBObject = null;
    RPSessionResults lobjRPSessionResults = null;
    
    if (AppLogger.logger.isDebugEnabled())
      {
        AppLogger.logger.debug("Login via query");
      }
    lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
    if (lobjDBObject == null) //not sure what went wrong, but let's throw an exception
    {
        throw new Exception("Unable to connect to database during login");
    }
    try
    {
        lobjRPSessionResults = super.getReportData(lobjDBObject);
    } catch (Exception lobjException)
    {
        AppLogger.logger.error("Login error: " + lobjException.getMessage());
        try { lobjDBObject.close(); } catch (Exception lobjCloseException) {}
        throw lobjException;
    }
    try
    {
        SQLRecord lobjLoginRecord = lobjRPSessionResults.gobjGetNextLine();
        
        if (lobjLoginRecord == null) //number of records will be 0 if user was not validated   
        {
          gsDisplayLogin("Invalid User ID or Password.");
          return LOGIN_FAILED;
        }
        else //number greater than 0 indicates user was validated, but password may have expired.  
        {
          //first check to see if the message field exists.  If not, we will throw exception and default on our message  
          String lsServletName = mobjAppGlobal.getServletName().trim();
          try {
            lsLoginMessage = (String) lobjLoginRecord.get("LoginMessage");
          } catch (Exception lobjExceptionNullMessage)
          {
            bShowHTML = false; //program setup field has an error
            throw new Exception("Login Message value was not returned by query.  Error: " + lobjExceptionNullMessage.getMessage());
          } 
          //then check to see if the result field exists.  If not, we will throw exception
          try {
            lsLoginResult  = (String) lobjLoginRecord.get("LoginResult");
            if (lsLoginResult == null) {
              throw new Exception("Missing field");
            } 
            else 
            if (lsLoginResult.equalsIgnoreCase("NO")){
              gsDisplayLogin(lsLoginMessage);
              return LOGIN_FAILED;
            }
          } catch (Exception lobjExceptionNullMessage)
          {
            bShowHTML = false;
            throw new Exception("Login Result value was not returned by query.  Error: " + lobjExceptionNullMessage.getMessage());
          } 
          //...else user password is OK and not old
          XMLQueryObject lobjXMLQueryObject = (XMLQueryObject) mobjXMLElement.getElementQueries().get("select");
          
          setUser(lobjXMLQueryObject);
          if (msUserID.equals("") & msUserPassword.equals("")) //user entered neither a user id nor a password
          {
            return LOGIN_NULL;
          }
        }
     } catch (Exception lobjException)
     {
	     String lsErrorMessage = "Unable to successfully validate login ID and/or Password. Error: " + lobjException.getMessage();
	     AppLogger.logger.error(lsErrorMessage);
	     if (bShowHTML)
	     {
           return LOGIN_FAILED;
	     } 
	     else            //throw exception back to calling process
	     {
	 	   throw new Exception(lsErrorMessage);
	     } 
      } finally
      {
         try {
           if (lobjRPSessionResults != null) {lobjRPSessionResults.gsClose();}
           if (lobjDBObject != null) {lobjDBObject.close();}
           lobjDBObject = null;
         } catch (Exception lobjException) {}      
      }
    return LOGIN_OK;
  }
  
  /**
   * Verify the user ID and password by using java class in database
   * @return a code indicating status:
   * LOGIN_FAILED, LOGIN_OK
   */
  private int authenticateViaJavaClass() throws Exception
    {
  	  String className = null;
  	  String methodName = null;
  	  Object resultObject = null;
  	  Class dynamicClass;
  	  Constructor classConstructor;
	  	  Object dynamicObject;
	      Method classMethod;
      try
      {
			  //call method from java class
			  if (AppLogger.logger.isDebugEnabled())
		      {
		        AppLogger.logger.debug("Login via java class");
		      }
	    	  super.setNoQuerySessionResultsKey();
	    	  className 	= mobjSessionResultsKey.getSQL().trim();  //SQL field represents the java class
	      	  methodName 	= mobjSessionResultsKey.getJavaMethod();
	      	  dynamicClass = Class.forName(className);
	      	  Class[] constructorArgumentTypes = {appReqBlockClass != null
                       ? appReqBlockClass 
                       : (appReqBlockClass = HTMLPage_Login.loadClass("com.ralrazo.openpoint.AppReqBlock"))};
      	      classConstructor = dynamicClass.getConstructor(constructorArgumentTypes);
      		  Object[] constructorArgs = {mobjSessionResultsKey.getAppReqBlock()};     
      		  dynamicObject = classConstructor.newInstance(constructorArgs);
      		  if (mobjSessionResultsKey.getNumParms() == 0) { //the method takes no parameters    
      	          Method classMethod1  = dynamicClass.getMethod(methodName, null);
      	          resultObject = classMethod1.invoke(dynamicObject, null);
      		  } 
      		  else //the method takes parameters, so we send the element parameters
      		  {
				  Class[] parameterTypes = {listClass != null
		                  ? listClass
                          : (listClass = HTMLPage_Login.loadClass("java.util.List"))};
				  Object[] arguments = {mobjSessionResultsKey.getUserElementReference().getXMLElementParametersList()};				  
				  XMLQueryObject lobjXMLQueryObject = (XMLQueryObject) mobjXMLElement.getElementQueries().get("select");
				  msUserID = mobjSessionResultsKey.getUserElementReference().getParameter(((XMLElementParameter) lobjXMLQueryObject.getElementParameters().get(0)).getParameterID());
		      	  classMethod = dynamicClass.getMethod(methodName, parameterTypes);
				  resultObject = (Boolean) classMethod.invoke(dynamicObject, arguments);
      		  }
				  if (resultObject instanceof Boolean)
				  {
					  if ((Boolean) resultObject){
						  return LOGIN_OK;  //user has been logged on
					  }
					  else
					  {
						  return LOGIN_FAILED;  //User could not be logged on
					  }
				  } else
				  {
					  throw new Exception("Unable to validate login from Java class");
				  }
	    }
    	catch (ClassNotFoundException lobjClassNotFoundException)  
    	{
    		String lsErrorMessage = "Unable to locate java class specified in XML: Class name is " + ((className == null || className.equals("")) ? "unknown" : className);
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception("Unable to locate java class specified in XML: Class name is " + ((className == null || className.equals("")) ? "unknown" : className));
    	} catch (java.lang.NoSuchMethodException lobjNoSuchMethodException)  
    	{
    		String lsErrorMessage = "Unable to locate java class method specified in XML: Method name is " + ((methodName == null || methodName.equals("")) ? "unknown" : methodName);
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(lsErrorMessage);
		} catch (IllegalAccessException lobjIllegalAccessException)  
    	{
    		AppLogger.logger.error(lobjIllegalAccessException.getMessage());
    		return LOGIN_FAILED;          
		} catch (InstantiationException lobjInstantiationException)  
    	{
    		AppLogger.logger.error(lobjInstantiationException.getMessage());
    		return LOGIN_FAILED;
		} catch (java.lang.IllegalArgumentException lobjIllegalArgumentException)  
    	{
    		String lsErrorMessage = "The method specified in the XML either has parameters and requires a List argument, or has no parameters and needs the List argument to be removed: Method name is " + ((methodName == null) ? "unknown" : methodName);
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(lsErrorMessage);
        } catch (InvocationTargetException lobjInvocationTargetException)  
    	{
    		String lsErrorMessage = "A resultset was expected from the java class method specified in XML; none was returned: Method name is " + methodName + "; Error: " + lobjInvocationTargetException.getMessage();
    		AppLogger.logger.error(lsErrorMessage);
    		throw new Exception(lsErrorMessage);
        } catch (Exception lobjException)
		{
    		throw new Exception("Unable to process java class request: " + lobjException.getMessage());	    		
		} finally
		{
			//close resources being used
			classMethod		= null;
			dynamicClass 	= null;
			classConstructor = null;
			dynamicObject = null;            
		} 
    }

  /**
   * Call SessionAttributes to store values in this sessions
   * @return
   * @throws Exception
   */
  public boolean setSessionAttributes() throws Exception
  {
	  SessionAttributes lobjSessionAttributes = new SessionAttributes(mobjAppReqBlock, mobjXMLElement);
	  return lobjSessionAttributes.setSessionAttributes("session");
  }
  
  /**
   * Set the standard session attributes by adding the user id.
   * @param asUserID the user's id that will be used for searching
   * @throws Exception
   */
  private void setDefaultSessionAttributes(String asUserID) throws Exception
  {
    String lsServletName = mobjAppGlobal.getServletName().trim();
    
    String lsUserIdinSession =  (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserID");
    //If the session _id key is not set, we set it to the _id value
    if (lsUserIdinSession == null || "".equals(lsUserIdinSession) || "ANON".equals(lsUserIdinSession)) //_id key was not found, so we add it       
    {    		 
      mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-UserID", asUserID);
    } 
    //By default, anon will be false, but if attributes are set, this could change
    mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-Anon", "False");
    //Default user name and security mask
    mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-UserName", "User");
    mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-SecMask", "NA"); //in effect, this masks nothing
    
  }      

  /**
   * Validate the external call made with an encrypted url.
   * @param   asEncryptedQueryString the full HTTP query string send to OpenPoint
   * @return  int code indicating status:  currently only OK
   * @throws  Exception if string cannot be decrypted or decoded
   */
  public int validatePermissionSlip(String asEncryptedQueryString) throws Exception
  {
      boolean lbSessionAttributeSet = false;
      DesEncrypter lobjDesEncrypter = new DesEncrypter(mobjAppGlobal.getAppConfig().getEncryptedKey());
      String lsURLString   = URLDecoder.decode(asEncryptedQueryString, "UTF-8");
      String lsQueryString = lobjDesEncrypter.decrypt(lsURLString.replaceAll(" ", "+"));       
 
      mobjHTTPParmset.setParametersFromQueryString(lsQueryString); //set the parameters from the decrypted query string
      mobjHTTPParmset.removeHTTParameter("PS");   //we don't need the PS variable anymore

      if (AppLogger.logger.isDebugEnabled())
 	  {
          AppLogger.logger.debug("Decrypted request: " + lsQueryString);
          mobjAppReqBlock.logURLParameters();
 	  } 
  	 
      //Set the user and display the default element
      mobjXMLElement = super.getXMLElement(mobjAppGlobal.getLoginElementID(),mobjAppGlobal.getLoginStepID());
      if(mobjXMLElement == null) throw new Exception("Unable to locate Login element while validating external call to OpenPoint."); 
      if (mobjHTTPParmset.getHTTPParameters().containsKey("_id")) //check to make sure we have the OPEN Point _id key
      {
    	  msUserID = (String) mobjHTTPParmset.getHTTPParameters().get("_id");
          //Set the standard session attributes
          setDefaultSessionAttributes(msUserID);
          //Check for additional attributes to be set
          if (!msUserID.equalsIgnoreCase("anon") && mobjXMLElement.getElementQueries().containsKey("session")) //if attributes are set, overwrite defaults
          {
              lbSessionAttributeSet = setSessionAttributes();
          }
          //Replace the system variables with the called element variables, since the query will use the called elements values
          mobjXMLElement = super.getXMLElement((String) mobjHTTPParmset.getHTTPParameters().get("ELM"),
                                               (String) mobjHTTPParmset.getHTTPParameters().get("S") );
          return LOGIN_OK;
      } 
      else
      {
          throw new Exception("Internally set URL parameter '_id' not found.");
      } 
  }

  /**
   * Set the session parameters to Anonymous
   * @return flag indicating success (true)
   * @throws Exception
   */
  public boolean gsAnonLogin() throws Exception
  {
	if (AppLogger.logger.isDebugEnabled())
    {
      AppLogger.logger.debug("Anonymous login");
    }
    String lsServletName = mobjAppGlobal.getServletName().trim();
    String lsAnonUsersID = mobjAppGlobal.getAnonymousUserID() == null ? "ANON" : mobjAppGlobal.getAnonymousUserID();
 	mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-UserID",   lsAnonUsersID);
    mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-Anon",     "True");
    mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-UserName", "User");
    mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-SecMask",  "NA"); 
    return true;
  }

  /** 
   * Set the element and reset the default session attributes for logout
   * @return the action string (empty)
   * @throws Exception
   */
  public String gsDisplayLogout() throws Exception
  {
    String sHTMLText = null;
    String lsAction = "";
    try
    {
        setElement();
        setDefaultSessionAttributes("");
        return lsAction;
    } catch (Exception lobjException) 
    {
        AppLogger.logger.error("Unable to display logout page."+ lobjException.getMessage());
        throw new Exception("Unable to display logout page." + lobjException.getMessage());
    }
  }
	
  //Needed to make reflection construct work
  static Class appReqBlockClass;
  //Needed to make reflection invoke work
  static Class listClass;
  static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) { 
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
  }
}
