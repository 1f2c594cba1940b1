package com.ralrazo.openpoint;

import com.ralrazo.db.pool.DBCPConnPool;
import com.ralrazo.db.pool.DBConnPool;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLNavBar;
import com.ralrazo.xml.XMLNavBarItem;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.xerces.parsers.DOMParser;

/*
*
	* Title:       AppGlobal.java

	* Description: Holds the applications global-level data. The AppGlobal
	*              object exists for the lifetime of the application and holds
	*              global data like resultset id/resultset pairs.
*/
public class AppGlobal implements Serializable
{
	private static final String MS_CLASSNAME = "AppGlobal";
	private String msServletName = null;
	private static String msOpenPointVersion  = null;
	private CommonRtns mobjCommonRtns = null;
	private boolean mbInitDone;
	private AppConfig mobjAppConfig	= null;
	private AppManager mobjAppManager = null;
	private HttpServlet mobjHttpServlet = null;
	private AppResultPool mobjAppResultPool;
	private AppTemplatePool mobjAppTemplatePool;
	private DBConnPool mobjDBConnPool;
	private XMLNavBar mobjXMLNavBar = null;		// Category:XMLElement menu data keyed .. category:XMLElement.id
	public  String msInitializationError = null;	// Error thrown during application initialization
	private DOMParser mobjParser = null;		// parsed XML object
	private Map mobjXMLSteps = new Hashtable();	// Calculated XML element steps per unique user's configuration
	private Map mobjCachedWindowLinks = new Hashtable();	// Calculated RAW to real HTML link conversions
	private long mlXMLModificationTime = -1;		// Last modification time Ticks
	private String msStartupTime = null;		// The time the application was started
    private XMLNavBarItem mobjDefaultCategory = null; // The default startup category of the application

	// Column type aliases
	public static final String MS_DECIMAL_TYPES = " float numeric number money smallmoney decimal double single currency";
	/**
	 * Each type name is preceded by a space, so a name can be matched as a separate token within
	 * the list.
	 */
	public static final String MS_INTEGER_TYPES = " int smallint integer long byte counter smallint";
	public static final String MS_DATE_TYPES = " date smalldatetime datetime ";
	public static final String MS_BOOLEAN_TYPES = " bit ";

	// Output format types
	public static final int HTML = 0;
	/**
	 * These codes pick the output format. HTML is 0, Excel is 1, SYLK is 2 and PDF is 3.
	 */
	public static final int XL   = 1;
	public static final int SYLK = 2;
	public static final int PDF  = 3;

    public
    AppGlobal(AppManager aobjAppManager, HttpServlet aobjHttpServlet,
			 String asServletName) throws Exception
    {
		try
		{
			this.mobjAppManager = aobjAppManager;
			this.msStartupTime = CommonRtns.gfsGetCurrentDateTime();
			// The version is stored in a static field, so every AppGlobal in the same class loader
			// shares it, and the most recent constructor sets it.
			msOpenPointVersion = getOpenPointVersion();
			AppLogger.logger.info("Initializing: " + msOpenPointVersion);

			this.mbInitDone = false;
			this.msServletName = asServletName;
			this.mobjHttpServlet = aobjHttpServlet;
			this.msInit(this.mobjHttpServlet, false);
		}
		catch (Exception lobException )
		{
			AppLogger.logger.error("Initializing: Errors occurred during initialization: " + lobException.getMessage());
			// The message is kept in a public field so that later requests can report why
			// initialization failed. Only the message is thrown again, not the original exception.
			msInitializationError = lobException.getMessage();
			throw new Exception(msInitializationError);
		}
    }

	public
	AppGlobal()
	{
	}

   /************************************/
   /** Private helper functions follow */
   /************************************/

   // Initialize global class properties and data
   private void
   msInit(HttpServlet aobjHttpServlet, boolean restart) throws Exception
   {
   	   // Without this guard, a second call would rebuild the configuration, pools and nav bar over
   	   // live objects. restart() clears the flag first so that re-initialization can run.
   	   if (this.mbInitDone)
   	   		return;

	   String lsDBDriver = null;
	   String thisAction = restart ? "Restarting" : "Initializing";

	   // With no servlet, the configuration, template pool, result pool and nav bar are not built,
	   // and only the database pool step below runs.
	   if (aobjHttpServlet != null) {
		   try
		   {
		   	   // create the CommonRtns class
	   	   	   this.mobjCommonRtns = new CommonRtns();

			   // Get all of the application configuration information from the configuration file
			   this.mobjAppConfig = new AppConfig(aobjHttpServlet, this);
			   // The configuration must be loaded first, because every later step (log path,
			   // logging level, template caching, nav bar file name) reads values from it.
			   AppLogger.logger.info(thisAction + ": Getting configuration from XML");
			   this.mobjAppConfig.gfbGetConfigFromConfigXML();
			   AppLogger.logger.info(thisAction + ": XML caching is " + (this.mobjAppConfig.getCacheXML() ? "on" : "off"));

	   		   // Set the logfile path
	   		   this.mobjCommonRtns.setLogFilePath(mobjAppConfig.getConfigData("LOGFILEPATH"));

	   		   // Setup the logging levels
	   		   AppLogger.setLevel(mobjAppConfig.getConfigData("LOGGINGLEVEL"));

	   		   AppLogger.logger.info(thisAction + ": Logging level set to " + mobjAppConfig.getConfigData("LOGGINGLEVEL"));
               AppLogger.logger.info(thisAction + ": Servlet name is " + getServletName());

	   		   AppLogger.logger.debug(thisAction + ": Creating template pool");
	           this.mobjAppTemplatePool = new AppTemplatePool(this, this.mobjAppConfig.getTemplateCachingOn());
	           AppLogger.logger.info(thisAction + ": Template caching is " + (this.mobjAppConfig.getTemplateCachingOn() ? "on" : "off"));

	   		   AppLogger.logger.debug(thisAction + ": Creating query result pool");
	           this.mobjAppResultPool = new AppResultPool(this);

			   // Build the menu navigation bars and remember the default category
			   AppLogger.logger.debug(thisAction + ": Creating menu navigation bars");
			   // The nav bar is built from the configuration file name, so it reflects the XML
			   // loaded above. The default category is captured once here and kept until the next
			   // restart.
			   this.mobjXMLNavBar = new XMLNavBar(this, getConfigFileName());
			   this.mobjDefaultCategory = this.mobjXMLNavBar.getDefaultCategory();

		       // Set the traceactive flag
		       this.mobjCommonRtns.setTraceActive(this.mobjAppConfig.getTraceOn());
		   }
		   catch(Exception lobjException)
		   {
				// Just log and throw on
				AppLogger.logger.error("OpenPoint failed while " + thisAction.toLowerCase());
				// Only the message is carried forward, so the original exception type and stack
				// trace are not passed to the caller.
				throw new Exception(lobjException.getMessage());
		   }
	   }

	   // Initialize the JDBCConnPool
	   gsCreateDBConnPool(false);

       // The flag is set only after the connection pool step succeeds. If that step throws, a
       // later msInit call will try the whole initialization again.
       this.mbInitDone = true;

	   if (AppLogger.isDeepDebug()) {
		   AppLogger.logger.debug("Initialization: JDBCDriver = " + mobjAppConfig.getConfigData("JDBCDRIVER") +
								"; DSN = " + mobjAppConfig.getConfigData("JDBCDSN") +
								"; TemplatePath = " + mobjAppConfig.getConfigData("TEMPLATEPATH") +
								"; InitConns = " + mobjAppConfig.getConfigData("INITDBCONN") +
								"; MaxConns = " + mobjAppConfig.getConfigData("MAXDBCONNS") +
								"; JDBCDriver = " + mobjAppConfig.getConfigData("JDBCDRIVER") +
								"; TraceOn = " + this.mobjCommonRtns.getTraceActive());
	   }
   }

   public void
   restart() throws Exception
   {
	   AppLogger.logger.info("=====================================================");
   	   // The flag must be cleared before msInit is called, or msInit returns at once and nothing
   	   // is rebuilt.
   	   mbInitDone = false;
   	   mobjParser = null;
   	   mobjAppTemplatePool = null;
   	   // The old nav bar is closed before its reference is dropped, so that anything it holds is
   	   // let go before a new one is built.
   	   mobjXMLNavBar.closeNavBar();
   	   mobjXMLNavBar = null;
	   mobjAppResultPool = null;
	   mobjAppConfig.close();
	   mobjAppConfig = null;
	   // The cached element steps and resolved window links were derived from the old XML, so they
	   // are emptied to stop stale entries from surviving the reload.
	   mobjXMLSteps.clear();
	   mobjCachedWindowLinks.clear();
	   mobjCommonRtns = null;
	   // The old database pool is restarted and its reference cleared here. msInit then calls
	   // gsCreateDBConnPool(false), which builds a new pool from the reloaded settings.
	   if (mobjDBConnPool != null) {
		   mobjDBConnPool.gsRestart();
		   mobjDBConnPool = null;
	   }
	   msInit(mobjHttpServlet, true);
	   AppLogger.logger.info("Restarting: Restart successful");
	   AppLogger.logger.info("=====================================================");
   }

   public boolean
   isXMLCached() {
   		return this.mobjAppConfig.getCacheXML();
   }

    /**
     * A null return tells the caller to parse the XML again and store the result with
     * setXMLDefinition. A non-null return is the parser that is safe to reuse.
     */
    public DOMParser
    getXMLDefinition() throws Exception
    {
		// Stop here if the mobjAppConfig object does not yet exist.
        if (this.mobjAppConfig != null) {
			// Is the XML being cached?
			if (this.mobjAppConfig.getCacheXML()) {
                // XML is being cached
	        	if (mobjParser != null)
	            	return this.mobjParser;
	        	else
	            	return null;
	        }
	        else {
		    	// XML is not being cached. However, we need to re-parse the XML only if it has been modified
				// Is XML file local to server or on http:
				long mlCurrentXMLTime = 0L;
				// Remote files are checked through the URL's Last-Modified value, with caching
				// turned off so that the server is asked each time. If the request fails, the time
				// stays 0.
				if (getConfigFileName().indexOf("http:") > -1 || getConfigFileName().indexOf("https:") > -1) {
						URL u = null;
						try {
							u = new URL(getConfigFileName());
							URLConnection uc = u.openConnection();
							uc.setUseCaches(false);
							mlCurrentXMLTime = uc.getLastModified();
						}
						catch (Exception e) {
							// just dump the exception
							e.printStackTrace();
						}
				}
				else {
					// remove the 'file:' prefix from the filename to generate a legal path
					String lsXMLFileName = getConfigFileName().substring(5);
					mlCurrentXMLTime = CommonRtns.gflFileModifiedTime(lsXMLFileName);
				}
				// Return stored, parsed XML if XML has not been updated
				if (((mobjParser != null) & (this.mlXMLModificationTime == mlCurrentXMLTime)))
					return this.mobjParser;

				// The new time is recorded before the caller re-parses. A second call made before
				// setXMLDefinition will still return null, because the parser is not yet stored.
				this.mlXMLModificationTime = mlCurrentXMLTime;
				return null;
			}
        }

		// Always return stored object (could be null)
    	return this.mobjParser;
    }

    public void
    setXMLDefinition(DOMParser aobjParser) throws Exception
    {
        this.mobjParser = aobjParser;
    }

    public void addElementStep(String asKey, XMLElement asElementStep) throws Exception
    {
    	String action = asElementStep.getElementAction();
    	// Steps are kept only when XML caching is on. Steps whose action is "grid", in any letter
    	// case, are never cached, so they are resolved fresh each time.
    	if (mobjAppConfig.getCacheXML() && !action.equalsIgnoreCase("grid"))
    		this.mobjXMLSteps.put(asKey, asElementStep);
    }

	public XMLElement getElementStep(String asKey) throws Exception
	{
		if (this.mobjXMLSteps.containsKey(asKey))
			return (XMLElement)this.mobjXMLSteps.get(asKey);
		else
			return null;
	}

        /**
         * The first resolved link stored for an ID wins. Later values for the same ID are ignored
         * until the cache is cleared.
         */
        public void addCachedWindowLink(String asLinkID, String asResolvedLink) throws Exception {
                if (!mobjCachedWindowLinks.containsKey(asLinkID))
                        mobjCachedWindowLinks.put(asLinkID, asResolvedLink);
        }
        
        public String getCachedWindowLink(String asLinkID) throws Exception {
                if (mobjCachedWindowLinks.containsKey(asLinkID))
                        return (String) mobjCachedWindowLinks.get(asLinkID);
                else
                        return null;
        }

	public String getVersion() throws Exception {
		return msOpenPointVersion;
	}

	public String getStartupTime() throws Exception {
		return msStartupTime;
	}

   public void checkLicense() throws Exception
   {
		FOCheckLicenseKey lobjFOCheckLicenseKey = new FOCheckLicenseKey(this);
		// Any non-zero return code counts as a failure. The code is turned into a message by the
		// license checker, and that message is raised as an exception.
		int liRC = lobjFOCheckLicenseKey.checkLicense();
		if (liRC != 0)
			throw new Exception("Licensing Exception: " + lobjFOCheckLicenseKey.getErrorMessage(liRC));
   }

   public void
   putAppSession(HttpSession aobjHttpSession)
   {
  	   // Each session is recorded with this servlet's name, so the manager can tell apart sessions
  	   // that belong to different applications.
  	   mobjAppManager.putAppSession(new AppSession(getServletName(), aobjHttpSession));
   }

   public Hashtable
   getSessionInfo()
   {
       return mobjAppManager.getSessionInfo();
   }

   /***********************************************/
   /** Return class property values to the caller */
   /***********************************************/
   public HttpServlet
   getHttpServlet()
   {
   	   return this.mobjHttpServlet;
   }

   public AppConfig
   getAppConfig()
   {
   	   return this.mobjAppConfig;
   }

   public String
   getAppName()
   {
   	   return(mobjAppConfig.getConfigData("APPNAME"));
   }

   public String
   getServletName()
   {
   	   return(mobjAppConfig.getConfigData("SERVLETNAME"));
   }

   public String
   getConfigFileName()
   {
   	   return(mobjAppConfig.getConfigFileName());
   }

   public String
   getAppDefinitionRootFile()
   {
   	   return(mobjAppConfig.getConfigData("APPDEFINITIONROOT"));
   }

   public String
   getAppRoot()
   {
   	   return(mobjAppConfig.getConfigData("APPROOT"));
   }

   public String
   getHelpRoot()
   {
   	   return(mobjAppConfig.getConfigData("HELPROOT"));
   }

   public String
   getTemplateRoot()
   {
   	   return(mobjAppConfig.getConfigData("TEMPLATEROOT"));
   }

   public void setTemplateRoot(String asPath)
   {
   		mobjAppConfig.setConfigData("TEMPLATEROOT",asPath);
   }

   /**
    * The match on "none" is exact and case-sensitive. Any other value, such as "None", is treated
    * as having a database.
    */
   public boolean
   doesAppHaveDBMS()
   {
   	   // Determine if this application is set up to not use a proprietary dbms

   	   if (mobjAppConfig.getConfigData("CONNECTIONTYPE").equals("none"))
   	   		return false;
   	   else
   	   		return true;
   }

   public boolean
   getPublish()
   {
   	   return(mobjAppConfig.getPublish());
   }

   public String
   getPublishPath()
   {
   	   return(mobjAppConfig.getPublishPath());
   }

   public String
   getLogFilePath()
   {
   	   return(mobjAppConfig.getConfigData("LOGFILEPATH"));
   }

   public String
   getMainHTMLPath()
   {
   	   return(mobjAppConfig.getConfigData("MAINHTMLPATH"));
   }

   public String
   getConnectionType()
   {
   	   return(mobjAppConfig.getConfigData("CONNECTIONTYPE"));
   }

   public String
   getJDBCDriver()
   {
   	   return(mobjAppConfig.getConfigData("JDBCDRIVER"));
   }

   public String
   getDSN()
   {
   		return(mobjAppConfig.getConfigData("JDBCDSN"));
   }

   public String
   getLoginElementID()
   {
   	   return(mobjAppConfig.getConfigData("LOGINELEMENT"));
   }

   public String
   getLoginStepID()
   {
   	   return(mobjAppConfig.getConfigData("LOGINSTEP"));
   }

   public int
   getSessionInvalidMins()
   {
   		// The configured text is turned into a number with CommonRtns.atoi.
   		return CommonRtns.atoi(mobjAppConfig.getConfigData("SESSIONINVALID"));
   }

   public String
   getDBServerUserID()
   {
   	   return(mobjAppConfig.getConfigData("DBSERVERUSERID"));
   }

   public String
   getDBServerPW()
   {
   	   return(mobjAppConfig.getConfigData("DBSERVERPWORD"));
   }

   public String
   getTemplatePath()
   {
   	   return(mobjAppConfig.getConfigData("TEMPLATEPATH"));
   }

   public void setTemplatePath(String asPath)
   {
   		mobjAppConfig.setConfigData("TEMPLATEPATH",asPath);
   }

   public String
   getSmtpHost()
   {
   	   return(mobjAppConfig.getConfigData("SMTPHOST"));
   }

   public String
   getSmtpUser()
   {
   		return(mobjAppConfig.getConfigData("SMTPUSER"));
   }

   public String
   getSmtpPassword()
   {
   		return(mobjAppConfig.getConfigData("SMTPPASSWORD"));
   }

   // The configured SMTP user's login for a mail session, with mail.smtp.auth set in aobjProps;
   // null when no user is configured (the default "* SMTP User not specified *" means none).
   public Authenticator
   getSmtpAuthenticator(Properties aobjProps)
   {
   		final String lsSmtpUser = getSmtpUser();
   		final String lsSmtpPassword = getSmtpPassword();
   		if (lsSmtpUser == null || lsSmtpUser.equals("") || lsSmtpUser.startsWith("*"))
   			return null;
   		aobjProps.put("mail.smtp.auth", "true");
   		return new Authenticator()
   		{
   			protected PasswordAuthentication getPasswordAuthentication()
   			{
   				return new PasswordAuthentication(lsSmtpUser, lsSmtpPassword);
   			}
   		};
   }

   public String
   getPublicWelcome()
   {
   		return(mobjAppConfig.getConfigData("PUBLICWELCOME"));
   }

   public boolean
   getLoginRequired()
   {
   		// Only "true" in any letter case turns the login requirement on. Any other value, or an
   		// empty one, means no login is required.
   		if (mobjAppConfig.getConfigData("LOGINREQUIRED").equalsIgnoreCase("True"))
   			return true;
   		else
   			return false;
   }

   public String
   getStartupCategory()
   {
   		return(mobjAppConfig.getConfigData("STARTUPCATEGORY"));
   }

   public String
   getStartupElement()
   {
   		return(mobjAppConfig.getConfigData("STARTUPELEMENT"));
   }

   public String
   getStartupStep()
   {
   		return(mobjAppConfig.getConfigData("STARTUPSTEP"));
   }

   public int
   getMaxUserGroups()
   {
   		return CommonRtns.atoi(mobjAppConfig.getConfigData("MAXUSERGROUPS"));
   }

   public int
   getMaxRecordCount()
   {
   		return(CommonRtns.atoi(mobjAppConfig.getConfigData("MAXRECORDCOUNT")));
   }

   public boolean
   getCompressOutput()
   {
	   return(mobjAppConfig.getCompressOutput());
   }

   public String
   getConfigData(String asConfigKey)
   {
	   return(mobjAppConfig.getConfigData(asConfigKey));
   }

   public AppResultPool
   getAppResultPool()
   {
   	   return this.mobjAppResultPool;
   }

   public AppTemplatePool
   getAppTemplatePool()
   {
   	   return this.mobjAppTemplatePool;
   }

   public CommonRtns
   getCommonRtns()
   {
   	   return this.mobjCommonRtns;
   }

   public XMLNavBarItem getDefaultCategory() {
       return this.mobjDefaultCategory;
   }

   /*************************************************************************
   ************ Database connection management routines follow **************
   *************************************************************************/

   /*******************************************************/
   /** Retrieve a database connection from the provider   */
   /*******************************************************/
   public Connection
   gobjGetDBConnection() throws Exception
   {
	   Connection lobjDatabaseConn = null;

       try {
           // A failure is logged here and then thrown again unchanged, so callers still have to
           // handle it.
           lobjDatabaseConn = this.mobjDBConnPool.gobjGetDBConnection();
       }
	   catch (Exception lobjSQLException)
	   {
			AppLogger.logger.error("ERROR: Unable to retrieve a database connection from the pool. Error: " + lobjSQLException.getMessage());
		   throw(lobjSQLException);
	   }

       if (AppLogger.isDeepDebug())
		   AppLogger.logger.debug("Database Connection Successfully Retrieved.");

	   return(lobjDatabaseConn);
   }

   /*******************************************************/
   /** Release the instance so that it may be reactivated */
   /** at a later time.                                   */
   /*******************************************************/
   public synchronized void
   gsReleaseInstance()
   {
      // The connection pool is restarted before its reference is dropped. If any step in this
      // block throws, the remaining cleanup is skipped and the error is only logged.
      try
      {
      	  // Restart the database connection pool
          this.mobjDBConnPool.gsRestart();
	      // clear the application result set
	      this.mobjAppResultPool.gsClose();
	      this.mobjAppResultPool = null;
	      this.mobjDBConnPool = null;
	      // Clear the template pool
	      this.mobjAppTemplatePool.gsClose();
	      this.mobjAppTemplatePool = null;
	      // now, close and nullify the app configuration
	      this.mobjAppConfig.close();
	      this.mobjAppConfig = null;
	      // Clear out any cached xml steps
	      this.mobjXMLSteps.clear();
	      // After release, both cache maps are null. Calling addCachedWindowLink,
	      // getCachedWindowLink, getElementStep or restart on a released instance will fail.
	      this.mobjXMLSteps = null;
	      this.mobjCachedWindowLinks.clear();
	      this.mobjCachedWindowLinks = null;
	      // Free the cached parsed XML information
		  this.mobjCommonRtns = null;
	      this.mobjParser = null;
	      this.mobjXMLNavBar.closeNavBar();
	      // This sets the stored parser to null, the same as the line above. The nav bar must
	      // still be closed before its reference is cleared.
	      this.setXMLDefinition(null);
	      this.mobjXMLNavBar = null;
	      this.mobjHttpServlet = null;
	      this.mobjAppManager = null;
      }
      catch (Exception lobjException)
      {
		  AppLogger.logger.error("Error encountered during application release.  Error: " + lobjException.getMessage());
      }

	  if (AppLogger.isDeepDebug())
		  AppLogger.logger.debug("Release Called and Performed.");
   }

   public void
   gsInvalidateResultPool()
   {
	   this.mobjAppResultPool.gsInvalidateResultPool();
   }

   /*******************************************************/
   /** Application log entry point; performs no logging.  */
   /*******************************************************/

   public void
   gsApplLogMessage(int aiProcessID,
		            String asClassName,
				    String asMethodName,
					long alRC,
				    int aiSeverityCode,
				    String asMessage,
				    Exception aobjException,
				    AppReqBlock aobjAppReqBlock)
   {
   }	// end gsApplLogMessage


   /*******************************************************/
   /** Routines to manage the JDBC connection Pool         */
   /*******************************************************/

	public void gsCreateDBConnPool(boolean reset) throws Exception
    {
	  // Does this application have access to a database?
	  if (!doesAppHaveDBMS())
	      return;

	  // This block has two paths. When a pool exists and a reset is asked for, the same pool is
	  // restarted. In every other case a new pool is built from the current configuration.
	  try
      {
	      // If the connection pool already exists and a reset is requested,
	      // just restart it
	      if (this.mobjDBConnPool != null && reset) {
             this.mobjDBConnPool.gsRestart();
             return;
         }

	      // Read the connection parameters from the configuration
          String lsDriver               = mobjAppConfig.getConfigData("JDBCDRIVER");
		  String lsJDBCDsn              = mobjAppConfig.getConfigData("JDBCDSN");
		  String lsDBUser               = mobjAppConfig.getConfigData("DBSERVERUSERID");
		  String lsDBPassword           = mobjAppConfig.getConfigData("DBSERVERPWORD");
          // The limits are parsed with CommonRtns.atoi, so this line reads the MAXDBCONN key,
          // while the deep-debug log in msInit reads MAXDBCONNS.
          int liMaxConns = CommonRtns.atoi(mobjAppConfig.getConfigData("MAXDBCONN"));
          int liInitialConns = CommonRtns.atoi(mobjAppConfig.getConfigData("INITDBCONN"));
          String lsValidationQuery      = mobjAppConfig.getConfigData("DBVALIDATIONQUERY");

	      // Create the connection pooler
		  mobjDBConnPool = new DBCPConnPool(lsDriver,lsJDBCDsn,lsJDBCDsn,
		                                    lsDBUser,lsDBPassword,
		                                    lsValidationQuery,liMaxConns,liInitialConns);
          // The error branch below only runs if the constructor returns without a pool. Failures
          // raised inside the constructor go to the catch block below instead.
          if (mobjDBConnPool != null)
          {
		      if (AppLogger.isDeepDebug())
			      AppLogger.logger.debug("Database Connection Pool Created");
          }
          else
              throw new Exception("Failed to initialize database pool");
      }
      catch(Exception lobjException)
      {
          // The error is logged as fatal and then thrown again, so msInit, and through it the
          // constructor or restart, fails as well.
          AppLogger.logger.fatal("Unable to initialize database pool; Error: " + lobjException.getMessage());
          throw(lobjException);
      }
    }   // end gsCreateDBConnPool

    public DBConnPool getDBConnPool() {
       return this.mobjDBConnPool;
    }

	public void gsSendHTMLError(
							HttpServletRequest aobjHttpServletRequest,
							HttpServletResponse aobjHttpServletResponse,
							OpenPointWarning aobjWarning,
							Exception aobjException,
			   				AppReqBlock aobjAppReqBlock)
	{
		// Get a pointer to the output stream
		PrintWriter lobjPrintWriter = null;

		// Send the Content Type
		try {
			// If the response cannot be opened, no page can be written. The stack trace goes to
			// standard error and the method returns.
			aobjHttpServletResponse.setContentType("text/html");
			lobjPrintWriter = new PrintWriter(aobjHttpServletResponse.getOutputStream());
		}
		catch (Exception lobjException) {
			// There is really nothing we can do!
			AppLogger.logger.fatal("Attempt to send fatal application error message to user failed.");
			aobjException.printStackTrace();
			return;
		}

		// Now, try to build a serious error message using the common HTMLError routine
		try {
			// The normal error page comes first. The hand-built page below is used only when that
			// one throws, for example when the configuration could not be loaded.
			HTMLError lobjHTMLError = new HTMLError(this, aobjWarning, lobjPrintWriter, aobjHttpServletResponse, aobjAppReqBlock);
			lobjHTMLError.gsDisplayWarning(aobjException);
		}
		catch (Exception lobjException) {
			// Create an HTML page to display the error
			String lsAboutTheXML = mobjHttpServlet.getInitParameter("application");
			if (lsAboutTheXML == null)
				lsAboutTheXML = "Unknown</font> OpenPoint was unable to find a valid 'application' servlet parameter in web.xml.<font>";

			lobjPrintWriter.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
			lobjPrintWriter.println("<html>");
			lobjPrintWriter.println("<head>");
			lobjPrintWriter.println("<title>OpenPoint Configuration Error</title>");
			lobjPrintWriter.println("</head>");
			lobjPrintWriter.println("<body>");
			lobjPrintWriter.println("<p><b><font size=\"5\" color=\"#0000FF\">OpenPoint 3.5</font></b></p>");
			lobjPrintWriter.println("<p><font size=\"3\"><b>OpenPoint has encountered an application configuration error.</b></font></p>");
			lobjPrintWriter.println("<p><font size=\"3\">The application is running; however it is unable to process your request. Please ensure that:</font></p>");
			lobjPrintWriter.println("<ul>");
			lobjPrintWriter.println("  <li><font size=\"3\">The XML Configuration file exists; OpenPoint is expecting the file to be located here: <font color=\"#0000FF\">" + lsAboutTheXML + "</font></font></li>");
			lobjPrintWriter.println("  <li><font size=\"3\">The XML DTD file (if any) referred to in the XML file exists and is up to date.</font></li>");
			lobjPrintWriter.println("  <li><font size=\"3\">The format of the XML file is valid (e.g., no missing close tags).</font></li>");
			// The request URI and query string come from the client, so they are escaped before
			// being written into the page.
			lobjPrintWriter.println("  <li><font size=\"3\">The XML <i>element</i> called by this request (if any) exists in the XML file. The request triggering the error was: <font color=\"#0000FF\">" +
							escapeHtml(aobjHttpServletRequest.getRequestURI()) +
							(aobjHttpServletRequest.getQueryString() == null ? "" : "?" + escapeHtml(aobjHttpServletRequest.getQueryString())) + "</font></font></li>");
			lobjPrintWriter.println("  <li><font size=\"3\">The XML element <i>step</i> called by this request (if any) exists in the XML file.</font></li>");
			lobjPrintWriter.println("</ul>");
			lobjPrintWriter.println("<p><font size=\"3\">Java returned the following error:</font></p>");
			lobjPrintWriter.println("</br>");
			lobjPrintWriter.println("<p><b><font size=\"2\">Error message: " + escapeHtml(aobjException.getMessage()) + "<p></b>" );
			lobjPrintWriter.println("<p>");
			// The full stack trace is captured into a string so that it can be escaped before it
			// reaches the browser.
			StringWriter lobjTrace = new StringWriter();
			aobjException.printStackTrace(new PrintWriter(lobjTrace));
			lobjPrintWriter.print(escapeHtml(lobjTrace.toString()));
			lobjPrintWriter.println("</p></font>");
			lobjPrintWriter.println("</body>");
			lobjPrintWriter.println("</html>");
			AppLogger.logger.fatal("OpenPoint was unable to start. HTML diagnostics message sent to user.");
		}

		// Now flush it out to the client
		try {
			// Closing the writer also closes the response output stream, so nothing more can be
			// written to this response afterwards.
			lobjPrintWriter.flush();
			lobjPrintWriter.close();
		}
		catch (Exception lobjException) {
			// There is really nothing we can do!
			AppLogger.logger.fatal("Attempt to send fatal application error message to user failed.");
		}
	}	// end gsSendHTMLError

	// Escape text so request or error data cannot inject markup into the error page
	private static String escapeHtml(String asText)
	{
		// A null value becomes the literal text "null", which matches what string concatenation
		// would produce.
		if (asText == null)
			return "null";
		// The buffer starts at the input length. Each escaped character grows the output, for
		// example "<" becomes "&lt;", which is four extra characters.
		StringBuffer lsbEscaped = new StringBuffer(asText.length());
		for (int i = 0; i < asText.length(); i++) {
			char c = asText.charAt(i);
			switch (c) {
				case '&': lsbEscaped.append("&amp;"); break;
				case '<': lsbEscaped.append("&lt;"); break;
				case '>': lsbEscaped.append("&gt;"); break;
				case '"': lsbEscaped.append("&quot;"); break;
				case '\'': lsbEscaped.append("&#39;"); break;
				default: lsbEscaped.append(c);
			}
		}
		return lsbEscaped.toString();
	}

   /*************************************/
   /*** Get the Anonymous PW          **/
   /***********************************/
   public String getAnonPW() {
		// The value "-1" marks an unset entry and is shown as "Not available". Every other value,
		// including an empty one, is returned as it is.
		if ("-1".equals(this.mobjAppConfig.getConfigData("ANONPW")))
			return "Not available";
		else
			return this.mobjAppConfig.getConfigData("ANONPW");
   }

   /*************************************/
   /*** Get Anon User Id             **/
   /***********************************/
   public String getAnonymousUserID() {
		// This uses the same "-1" marker rule as the anonymous password.
		if ("-1".equals(this.mobjAppConfig.getConfigData("ANONUSERID")))
			return "Not available";
		else
			return this.mobjAppConfig.getConfigData("ANONUSERID");
   }

   /*************************************/
   /*** Is add in installed           **/
   /***********************************/
   public boolean isAddInInstalled(String asAddInName) {
   		// An add-in counts as installed only when it is both configured and reports itself as
   		// installed. An unknown name returns false.
   		AddIn lmAddIn = this.mobjAppConfig.getAddIn(asAddInName);
   		if (lmAddIn != null)
   			if (lmAddIn.Installed())
   				return true;

   		return false;
   }

   /*************************************/
   /** Retrieve the application Navbar **/
   /** for this application.           **/
   /***********************************/
   public XMLNavBar
   getXMLNavBar()
   {
	   return(this.mobjXMLNavBar);
   }

   /**
    * Retrieves the openpoint build version, which is stored in the /META-INF/MANIFEST.MF entry within the .jar file
    * Key = Implementation-Version.
    */
   public String getOpenPointVersion() {
        // This default is returned whenever the jar or its manifest cannot be read, for example
        // when classes run from a plain directory or the manifest has no version key.
        String lsVersionNumber = "Version: Undetermined";

        try {
            // Location of this class inside the jar
            String lsJarFile = this.getClass().getResource("AppGlobal.class").getPath();
            // Inside a jar the protocol is "jar" and the path looks like
            // "file:/lib/op.jar!/com/ralrazo/openpoint/AppGlobal.class". Keeping everything up to
            // and including "!" and adding "/" gives "jar:file:/lib/op.jar!/".
            String lsJarFileProtocol = this.getClass().getResource("AppGlobal.class").getProtocol();
            // Need to split out the class entry
            lsJarFile = lsJarFile.substring(0,lsJarFile.lastIndexOf("!") + 1);


            // First, get the URL of the jar file out of your own class or any entry within the jar-file
            URL url = new URL(lsJarFileProtocol + ":" + lsJarFile + "/");
            // Then, get the jar-connection and expose the Manifest
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            // The cast succeeds only for a jar URL. For a directory-based class path it throws,
            // and the default above is kept.
            JarFile jarfile = conn.getJarFile();
            Manifest manifest = jarfile.getManifest(); // Now read the attributes of the manifest

                Attributes attrs = manifest.getMainAttributes();
                Iterator it = attrs.keySet().iterator();

                while(it.hasNext()) {
                    Attributes.Name attrName = (Attributes.Name) it.next();

                    // The keys are compared by name, and if the key appeared more than once, the
                    // last match would win.
                    if("Implementation-Version".equals(attrName.toString()))
                        lsVersionNumber = attrs.getValue(attrName);
                }
        }
        catch(Exception e) {
            AppLogger.logger.error("Initializing: Unable to determine OpenPoint version. (" + e.getMessage() +")");
        }

        return lsVersionNumber;
    }	// end getOpenPointVersion

}
