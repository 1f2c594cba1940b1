package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLConfig;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;

/**
  * An AppConfig object holds the configuration information for a single
  * OpenPoint application instance.  When a new OpenPoint application is
  * initialized, an AppConfig object is created from information contained
  * in the application configuration xml file.
  *
  * Application configuration parameters are stored on the Hashtable mobjConfigParms
  * object. To get a copy of all of the application configuration names, the
  * getConfigKeys() method is called.  The field of configuration data associated
  * with a specific configuration key can be returned by calling the getConfigData()
  * method and passing in the configuration key of the data to be returned.
  *
  * @see         XMLConfig
  */
public class AppConfig implements Serializable {

    private static final String MS_CLASSNAME = "AppConfig";            // The name of this class

    private Hashtable mobjConfigParms = null;                         // Application configuration parameters hashtable
    private boolean mbPublish;                                        // Publish enabled
    private boolean mbTraceOn;                                        // Trace on
    private boolean mbProcessLogOn;                                   // Process logging on
    private boolean mbTemplateCachingOn;                              // Template caching on
    private boolean mbCacheXML;                                       // Application configuration and XML template definition files cached flag
    private boolean mbCompressOutput;                                 // Whitespace compression flag
    private String msAppConfigFileName = null;                        // The application configuration file name
    private String msMasterKey = null;                                // The Encryption Master Key
    private String msServletName = null;                              // The servlet name
    private XMLConfig mobjXMLConfig = null;                           // XPath XML access for app configuration file
    private String msSMTPHost = null;                                 // The optional SMTP Host
    private String msSMTPUser = null;                                 // The optional SMTP User
    private String msSMTPassword = null;                              // The optional SMTP Password
    private HashMap mmAddIns = null;


    /**
      * Creates a new AppConfig object.  All of the AppConfig object's fields
      * are initialized in the constructor.
      *
      * @param aobjHttpServlet object reference to the currently executing HttpServlet-derived object
      * @param aobjAppGlobal object reference to the currently executing appGlobal object
      * @throws Exception Thrown on attempt to load the application configuration xml file.
      */
    public AppConfig(HttpServlet aobjHttpServlet, AppGlobal aobjAppGlobal) throws Exception {
        mbCompressOutput = false;

        // A null servlet skips loading the file entirely, which leaves mobjXMLConfig null. Only an
        // object built with a servlet can later run gfbGetConfigFromConfigXML.
        try {
            if (aobjHttpServlet != null) {
                // The servlet must implement IOpenPoint. A failed cast is caught below and
                // rethrown as a plain Exception about the configuration file.
                msServletName = ((IOpenPoint)aobjHttpServlet).gfsGetServletName();
                msAppConfigFileName = ((IOpenPoint)aobjHttpServlet).gfsGetConfigFilePathAndName();
                msMasterKey = ((IOpenPoint)aobjHttpServlet).gfsGetMasterKey();

                             // Create the XPath relative app configuration XML dom tree
                mobjXMLConfig = new XMLConfig(aobjAppGlobal, msAppConfigFileName);
            }
        } catch (Exception lobjException) {
            System.out.println("Error: AppConfig: " + lobjException.toString());
            // The original cause goes only to standard output. If the first getter failed,
            // msAppConfigFileName is still null and the message shows "null".
            throw new Exception("Unable to locate or process configuration file " + msAppConfigFileName);
        }

                         // Start with a fresh name/value pair hashtable
        mobjConfigParms = new Hashtable();

                         // Initialize all of the configuration parameters
        mobjConfigParms.put("APPNAME",                 "OpenPoint");
        mobjConfigParms.put("APPROOT",                 "");
        mobjConfigParms.put("APPDEFINITIONROOT",       "");
        mobjConfigParms.put("TEMPLATEROOT",            "");
        mobjConfigParms.put("HELPROOT",                "");
        mobjConfigParms.put("SERVLETNAME",             "openpoint");
        mobjConfigParms.put("CONTEXT",                 "/");
        mobjConfigParms.put("RESOURCEBASE",            "");
        mobjConfigParms.put("PROTOCOL",                "http");
        mobjConfigParms.put("KEYSTORE",                "");
        mobjConfigParms.put("KEYPASSWORD",             "");
        mobjConfigParms.put("SSLPASSWORD",             "");
        // The log path is resolved once, when the object is constructed.
        mobjConfigParms.put("LOGFILEPATH",             CommonRtns.getApplDirAssembledFileName(""));
        mobjConfigParms.put("LOGGINGLEVEL",            "info");
        mobjConfigParms.put("CONNECTIONTYPE",          "none");
        mobjConfigParms.put("JDBCDRIVER",              "sun.jdbc.odbc.JdbcOdbcDriver");
        mobjConfigParms.put("JDBCDSN",                 "jdbc:odbc:openpoint");
        mobjConfigParms.put("QUERYXMLPATH",            "* Unknown Query XML Path *");
        mobjConfigParms.put("QUERYXMLDBTYPE",          "Oracle");
        mobjConfigParms.put("QUERYXMLDBVERSION",       "8");
        mobjConfigParms.put("MAXRECORDCOUNT",          "10000");
        mobjConfigParms.put("TEMPLATEPATH",            "* Unknown Template Path *");
        mobjConfigParms.put("HELPHTMLPATH",            "* Unknown Help HTML Path *");
        mobjConfigParms.put("INITDBCONN",              "5");
        mobjConfigParms.put("MAXDBCONN",               "10");
        mobjConfigParms.put("SESSIONINVALID",          "45");
        mobjConfigParms.put("STARTUPCATEGORY",         "");
        mobjConfigParms.put("STARTUPELEMENT",          "HOME");
        mobjConfigParms.put("STARTUPSTEP",             "welcome");
        mobjConfigParms.put("LOGINREQUIRED",           "True");
        mobjConfigParms.put("LOGINELEMENT",            "");
        mobjConfigParms.put("LOGINSTEP",               "");
        mobjConfigParms.put("MAXUSERGROUPS",           "0");
        mobjConfigParms.put("PUBLICWELCOME",           "Public Not Allowed");
        mobjConfigParms.put("LICENSEKEY",              "* None *");
        mobjConfigParms.put("ENCRYPTEDKEY",            "* None *");
        mobjConfigParms.put("SMTPHOST",                "* SMTP Host not specified *");
        mobjConfigParms.put("SMTPUSER",                "* SMTP User not specified *");
        mobjConfigParms.put("SMTPPASSWORD",            "* SMTP Password not specified *");
        mobjConfigParms.put("PUBLISHPATH",             "");
        mobjConfigParms.put("UPLOADFILEPATH",          "");
        mobjConfigParms.put("FILESIZETHRESHOLD",       "1000000");
        mobjConfigParms.put("SIZEMAX",                 "1000000");
        // The string says "Yes", but mbCompressOutput stays false until the file is loaded, and an
        // absent compress-output element leaves it false.
        mobjConfigParms.put("COMPRESSOUTPUT",          "Yes");

        mbTraceOn = false;
        mbProcessLogOn = false;
        mbTemplateCachingOn = true;
        mbCacheXML = true;
        mbPublish = false;
    }

    /**
      * Returns a list of the application configuration parameter names.
      *
      * @return String array containing application configuration names
      */

    public String[] getConfigKeys() {
         // The array is sized before the keys are enumerated. A put from another thread between
         // these steps can overrun or under-fill it. Key order follows Hashtable and is
         // unspecified.
         String[] lsKeys = new String[mobjConfigParms.size()];
         int liSub = 0;

         Enumeration lobjKeys = mobjConfigParms.keys();
         while (lobjKeys.hasMoreElements()) {
             lsKeys[liSub++] = (String)lobjKeys.nextElement();
         }

         return lsKeys;
    }

    /**
      * Returns the configuration data value associated with a specific
      * application configuration key.  Available application configuration
      * key values (case-sensitive) are:
      *
      * <ul>
      * <li>"APPNAME"                 - Web Application Name
      * <li>"APPROOT"                 - Application Root
      * <li>"APPDEFINITIONROOT"       - Application Definition Root
      * <li>"TEMPLATEROOT"            - Template Root
      * <li>"HELPROOT"                - Help Root
      * <li>"SERVLETNAME"             - Name of servlet that uses this application
      * <li>"CONTEXT"                 - Servlet Context
      * <li>"RESOURCEBASE"            - Resource Base
      * <li>"PROTOCOL"                - HTTP Protocol
      * <li>"KEYSTORE"                - Keystore
      * <li>"KEYPASSWORD"             - Password for Keystore
      * <li>"SSLPASSWORD"             - SSL password
      * <li>"LOGFILEPATH"             - OpenPoint diagnostic log file path
      * <li>"LOGGINGLEVEL"            - Logging level (info, warn, error)
      * <li>"CONNECTIONTYPE"          - Database connection type (none, direct, jdbc, etc.)
      * <li>"JDBCDRIVER"              - JDBC driver
      * <li>"JDBCDSN"                 - JDBC DSN (data source name) or URL
      * <li>"DBSERVERUSERID"          - Database server userID
      * <li>"DBSERVERPWORD"           - Database server password
      * <li>"DBVALIDATIONQUERY"       - Database validation query
      * <li>"MAXRECORDCOUNT"          - Maximum SQL query record count on full servlet requests
      * <li>"QUERYXMLPATH"            - Query XML file fully qualified path
      * <li>"QUERYXMLDBTYPE"          - Query XML database type (Oracle, ...)
      * <li>"QUERYXMLDBVERSION"       - Query XML database version number
      * <li>"TEMPLATEPATH"            - Template path
      * <li>"MAINHTMLPATH"            - Main HTML fully qualified path
      * <li>"INITDBCONN"              - Initial number of database connections
      * <li>"MAXDBCONN"               - Maximum number of database connections
      * <li>"SESSIONINVALID"          - Session invalidation limit (in minutes)
      * <li>"STARTUPELEMENT"          - Startup XML element
      * <li>"STARTUPSTEP"             - Startup XML step
      * <li>"LOGINREQUIRED"           - Login required
      * <li>"LOGINELEMENT"            - Login XML element
      * <li>"LOGINSTEP"               - Login XML step
      * <li>"ANONUSERID"              - Anonymous user ID
      * <li>"ANONPW"                  - Anonymous user password
      * <li>"MAXUSERGROUPS"           - Maximum number of user groups
      * <li>"PUBLICWELCOME"           - Public Web Welcomed Flag
      * <li>"LICENSEKEY"              - Application license key
      * <li>"ENCRYPTEDKEY"            - Application encrypted key
      * <li>"SMTPHOST"                - The optional SMTP Host
      * <li>"SMTPUSER"                - The optional SMTP User
      * <li>"SMTPPASSWORD"            - The optional SMTP Password
    * <li>"PUBLISHPATH"             - The optional output file path
    * <li>"UPLOADFILEPATH"          - The optional upload file path
    * <li>"FILESIZETHRESHOLD"       - The upload file threshold size
    * <li>"SIZEMAX"                 - The upload file maximum size
      * </ul>
      *
      * @param asConfigKey application configuration key
      * @return configuration data value, or null if the key is not defined
      */

    public String getConfigData(String asConfigKey) {
         // Returns null for a key that was never set. A null key throws NullPointerException from
         // Hashtable.
         return (String)mobjConfigParms.get(asConfigKey);
    }

    /**
      * Assigns a user-defined data value to a user-defined configuration key.  The
      * configuration key and data are stored in this object's configuration
      * parameters Hashtable.
      *
      * @param asConfigKey application configuration key
      * @param asConfigData configuration data
      */

    public void setConfigData(String asConfigKey, String asConfigData) {
         // Hashtable rejects a null key or value with NullPointerException. A new key adds to the
         // set returned by getConfigKeys.
         mobjConfigParms.put(asConfigKey, asConfigData);
    }

    /**
      * Returns the application license key.
      *
      * @return Application configuration license key or null if one is not defined for this application.
      */

    public String getLicenseKey() {
        // "* None *" is the sentinel for no key and is compared case-insensitively. Any other
        // stored value is returned as is.
        if (((String)mobjConfigParms.get("LICENSEKEY")).equalsIgnoreCase("* None *")) return null;
        return (String)mobjConfigParms.get("LICENSEKEY");
    }

    /**
      * Sets the application license key.
      *
      * @param asLicenseKey application configuration license key
      */

    public void setLicenseKey(String asLicenseKey) {
        // Null is ignored, so the previous key stays in place.
        if (asLicenseKey != null) {
            mobjConfigParms.put("LICENSEKEY", asLicenseKey);
        }
    }

    /**
      * Returns the application encrypted key.
      *
      * @return Application configuration encrypted key or null if one is not defined for this application.
      */

    public String getEncryptedKey() {
        // Uses the same "* None *" sentinel as the license key.
        if (((String)mobjConfigParms.get("ENCRYPTEDKEY")).equalsIgnoreCase("* None *")) return null;
        return (String)mobjConfigParms.get("ENCRYPTEDKEY");
    }

    /**
      * Sets the application encrypted key.
      *
      * @param asEncryptedKey application configuration encrypted key
      */

    public void setEncryptedKey(String asEncryptedKey) {
        // Null is ignored, so the previous key stays in place.
        if (asEncryptedKey != null) {
            mobjConfigParms.put("ENCRYPTEDKEY", asEncryptedKey);
        }
    }

    public boolean getCacheXML() {return mbCacheXML;}

    public void setCacheXML(boolean abCacheXML) {
        mbCacheXML = abCacheXML;
    }

    public boolean getPublish() {return mbPublish;}

    public boolean getCompressOutput() {return mbCompressOutput;}

    public String getPublishPath() {
        // An empty path, the default, means publishing has no path, and null is returned.
        if (((String)mobjConfigParms.get("PUBLISHPATH")).equalsIgnoreCase("")) return null;
        return (String)mobjConfigParms.get("PUBLISHPATH");
    }

    public boolean getTraceOn() {return mbTraceOn;}

    public void setTraceOn(boolean abTraceOn) {
        mbTraceOn = abTraceOn;
    }

    public boolean getProcessLogOn() {return mbProcessLogOn;}

    public void setProcessLogOn(boolean abProcessLogOn) {
        mbProcessLogOn = abProcessLogOn;
    }

    public boolean getTemplateCachingOn() {return mbTemplateCachingOn;}

    public void setTemplateCachingOn(boolean abTemplateCachingOn) {
        mbTemplateCachingOn = abTemplateCachingOn;
    }

    public String getConfigFileName() {
        return msAppConfigFileName;
    }

    public AddIn getAddIn(String asAddInName) {
        // Returns null for any name until gfbGetConfigFromConfigXML has built the add-in map.
        if ((mmAddIns != null) && (mmAddIns.containsKey(asAddInName))) {
            return (AddIn)mmAddIns.get(asAddInName);
        } else {
            return null;
        }
    }

    /**
      * Assigns a value to a  configuration parameter in the hashtable
      *
      * @param asParmName name of configuration parameter
      * @param asParmValue assigned value for configuration parameter
      * @param abOptional required (False) or optional (True) configuration parameter
      * @throws Exception Thrown when a required configuration parameter is not defined.
      */

    private void setConfigParameter(String asParmName, String asParmValue, boolean abOptional) throws Exception {
        // A null value means the file lacks the entry. An optional one keeps its default, while a
        // required one throws. The message takes its name from
        // mobjXMLConfig.getMissingParameter(), so this must run right after the lookup that
        // produced the null.
        if (asParmValue != null) {
            mobjConfigParms.put(asParmName, asParmValue);
        } else if (!abOptional) {
            throw new Exception("Required parameter " + mobjXMLConfig.getMissingParameter() +
                                " is not defined in the configuration file.");
        }
    }

    /**
      * Loads the application configuration data from the application configuration xml file.
      *
      * @return boolean True (always)
      * @throws Exception Thrown when an error occurs accessing configuration parms
      */

    public boolean gfbGetConfigFromConfigXML() throws Exception {
        // These flags are passed as abOptional, so lbRequired is false and lbOptional is true.
        boolean lbRequired = false;              // Parm is required
        boolean lbOptional = true;               // Parm is optional

        // Parameters are applied in order. A failure partway leaves the earlier ones already
        // overwritten in the table.
        try {

            // APPNAME, SERVLETNAME, TEMPLATEPATH, TEMPLATEROOT, LICENSEKEY and ENCRYPTEDKEY are
            // required and throw when absent.
            setConfigParameter("APPNAME", mobjXMLConfig.getConfigurationParameter("op:servlet/op:application-name"), lbRequired);
            setConfigParameter("APPROOT", mobjXMLConfig.getConfigurationParameter("op:servlet/op:application-root"), lbOptional);
            setConfigParameter("HELPROOT", mobjXMLConfig.getConfigurationParameter("op:help/op:help-root"), lbOptional);
            setConfigParameter("SERVLETNAME", mobjXMLConfig.getConfigurationParameter("op:servlet/op:servlet-name"), lbRequired);
            setConfigParameter("CONTEXT", mobjXMLConfig.getConfigurationParameter("op:servlet/op:context"), lbOptional);
            setConfigParameter("RESOURCEBASE", mobjXMLConfig.getConfigurationParameter("op:servlet/op:resource-base"), lbOptional);
            setConfigParameter("PROTOCOL", mobjXMLConfig.getConfigurationParameter("op:servlet/op:protocol"), lbOptional);
            setConfigParameter("KEYSTORE", mobjXMLConfig.getConfigurationParameter("op:servlet/op:keystore"), lbOptional);
            setConfigParameter("KEYPASSWORD", mobjXMLConfig.getConfigurationParameter("op:servlet/op:key-password"), lbOptional);
            setConfigParameter("SSLPASSWORD", mobjXMLConfig.getConfigurationParameter("op:servlet/op:password"), lbOptional);
            setConfigParameter("LOGFILEPATH", mobjXMLConfig.getConfigurationParameter("op:log/op:log-file-path"), lbOptional);
            setConfigParameter("LOGGINGLEVEL", mobjXMLConfig.getConfigurationParameter("op:log/op:logging-level"), lbOptional);
            setConfigParameter("CONNECTIONTYPE", mobjXMLConfig.getConfigurationAttribute("op:datasources/op:datasource", "type"), lbOptional);
            setConfigParameter("JDBCDRIVER", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:jdbc-driver"), lbOptional);
            setConfigParameter("JDBCDSN", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:jdbc-dsn"), lbOptional);
            setConfigParameter("DBSERVERUSERID", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:db-server-userid"), lbOptional);
            // The stored database password is decrypted with the master key before it is stored.
            // See decryptPassword for the fallback.
            setConfigParameter("DBSERVERPWORD", decryptPassword(mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:db-server-password")), lbOptional);
            setConfigParameter("DBVALIDATIONQUERY", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:db-validation-query"), lbOptional);
            setConfigParameter("MAXRECORDCOUNT", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:db-max-record-count"), lbOptional);
            setConfigParameter("QUERYXMLPATH", mobjXMLConfig.getConfigurationParameter("op:queryxml/op:query-xml-path"), lbOptional);
            setConfigParameter("QUERYXMLDBTYPE", mobjXMLConfig.getConfigurationParameter("op:queryxml/op:query-xml-db-type"), lbOptional);
            setConfigParameter("QUERYXMLDBVERSION", mobjXMLConfig.getConfigurationParameter("op:queryxml/op:query-xml-db-version"), lbOptional);
            setConfigParameter("TEMPLATEPATH", mobjXMLConfig.getConfigurationParameter("op:templates/op:template-file-path"), lbRequired);
            setConfigParameter("TEMPLATEROOT", mobjXMLConfig.getConfigurationParameter("op:templates/op:web-visible-components-path"), lbRequired);
            setConfigParameter("COMPRESSOUTPUT", mobjXMLConfig.getConfigurationParameter("op:templates/op:compress-output"), lbOptional);
            // A fixed value, not read from the file.
            setConfigParameter("MAINHTMLPATH", "unused", lbOptional);
            setConfigParameter("INITDBCONN", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:init-db-connections"), lbOptional);
            setConfigParameter("MAXDBCONN", mobjXMLConfig.getConfigurationParameter("op:datasources/op:datasource/op:max-db-connections"), lbOptional);
            setConfigParameter("SESSIONINVALID", mobjXMLConfig.getConfigurationParameter("op:servlet/op:session-invalid-mins"), lbOptional);
            setConfigParameter("STARTUPCATEGORY", mobjXMLConfig.getConfigurationParameter("op:security/op:startup-category"), lbOptional);
            setConfigParameter("STARTUPELEMENT", mobjXMLConfig.getConfigurationParameter("op:security/op:startup-element"), lbOptional);
            setConfigParameter("STARTUPSTEP", mobjXMLConfig.getConfigurationParameter("op:security/op:startup-step"), lbOptional);
            setConfigParameter("LOGINREQUIRED", mobjXMLConfig.getConfigurationParameter("op:security/op:login-required"), lbOptional);
            setConfigParameter("LOGINELEMENT", mobjXMLConfig.getConfigurationParameter("op:security/op:login-element"), lbOptional);
            setConfigParameter("LOGINSTEP", mobjXMLConfig.getConfigurationParameter("op:security/op:login-step"), lbOptional);
            setConfigParameter("ANONUSERID", mobjXMLConfig.getConfigurationParameter("op:security/op:anonymous-userid"), lbOptional);
            setConfigParameter("ANONPW", mobjXMLConfig.getConfigurationParameter("op:security/op:anonymous-password"), lbOptional);
            setConfigParameter("MAXUSERGROUPS", mobjXMLConfig.getConfigurationAttribute("op:addins/op:addin[@id='advsec']/op:advsec", "max-user-groups"), lbOptional);
            // A fixed value that always replaces the "Public Not Allowed" default.
            setConfigParameter("PUBLICWELCOME", "False", lbOptional);
            setConfigParameter("LICENSEKEY", mobjXMLConfig.getConfigurationParameter("op:license/op:license-key"), lbRequired);
            setConfigParameter("ENCRYPTEDKEY", mobjXMLConfig.getConfigurationParameter("op:license/op:encrypted-key"), lbRequired);
            setConfigParameter("SMTPHOST", mobjXMLConfig.getConfigurationAttribute("op:addins/op:addin/op:comm-smtp", "smtp-server"), lbOptional);
            setConfigParameter("SMTPUSER", mobjXMLConfig.getConfigurationAttribute("op:addins/op:addin/op:comm-smtp", "smtp-user"), lbOptional);
            setConfigParameter("SMTPPASSWORD", mobjXMLConfig.getConfigurationAttribute("op:addins/op:addin/op:comm-smtp", "smtp-password"), lbOptional);
            setConfigParameter("APPDEFINITIONROOT", mobjXMLConfig.getConfigurationAttribute("op:application-definition-root", "source"), lbOptional);
            setConfigParameter("PUBLISHPATH", mobjXMLConfig.getConfigurationAttribute("op:publish", "file-path"), lbOptional);
            setConfigParameter("UPLOADFILEPATH", mobjXMLConfig.getConfigurationAttribute("op:upload", "upload-file-path"), lbOptional);
            setConfigParameter("FILESIZETHRESHOLD", mobjXMLConfig.getConfigurationAttribute("op:upload", "file-size-threshold"), lbOptional);
            setConfigParameter("SIZEMAX", mobjXMLConfig.getConfigurationAttribute("op:upload", "file-size-max"), lbOptional);

            // The element is read again to normalise LOGINREQUIRED to "True" or "False". Absent,
            // "True" or "Yes" in any case gives "True", and anything else gives "False". This
            // replaces the raw value stored above.
            String lsLoginRequired = mobjXMLConfig.getConfigurationParameter("op:security/op:login-required");
            if (lsLoginRequired == null) {
                setConfigParameter("LOGINREQUIRED", "True", lbOptional);
            }
            else if (lsLoginRequired.equalsIgnoreCase("True") || lsLoginRequired.equalsIgnoreCase("Yes")) {
                setConfigParameter("LOGINREQUIRED", "True", lbOptional);
            }
            else {
                setConfigParameter("LOGINREQUIRED", "False", lbOptional);
            }

            // An absent attribute or anything other than True or Yes, in any case, turns
            // publishing off.
            String lsPublish = mobjXMLConfig.getConfigurationAttribute("op:publish", "enabled");
            if (lsPublish == null) {
                mbPublish = false;
            }
            else if (lsPublish.equalsIgnoreCase("True") || lsPublish.equalsIgnoreCase("Yes")) {
                mbPublish = true;
            }
            else {
                mbPublish = false;
            }

            // Parsed the same way into the boolean flag. The raw string stays in COMPRESSOUTPUT.
            String lsCompressOutput = mobjXMLConfig.getConfigurationParameter("op:templates/op:compress-output");
            if (lsCompressOutput == null) {
                mbCompressOutput = false;
            }
            else if (lsCompressOutput.equalsIgnoreCase("True") || lsCompressOutput.equalsIgnoreCase("Yes")) {
                mbCompressOutput = true;
            }
            else {
                mbCompressOutput = false;
            }

            // trace-on, xml-cached, process-log-on and template-caching-on are required. When one
            // is absent the load throws, and flags already parsed keep their new values.
            String lsTraceOn = mobjXMLConfig.getConfigurationParameter("op:log/op:trace-on");
            if (lsTraceOn == null) {
                throw new Exception("Required parameter " + mobjXMLConfig.getMissingParameter() +
                                " is not defined in the configuration file.");
            }
            else if (lsTraceOn.equalsIgnoreCase("True") || lsTraceOn.equalsIgnoreCase("Yes")) {
                mbTraceOn = true;
            }
            else {
                mbTraceOn = false;
            }

            String lsCacheXML = mobjXMLConfig.getConfigurationParameter("op:servlet/op:xml-cached");
            if (lsCacheXML == null) {
                throw new Exception("Required parameter " + mobjXMLConfig.getMissingParameter() +
                                " is not defined in the configuration file.");
            }
            else if (lsCacheXML.equalsIgnoreCase("True") || lsCacheXML.equalsIgnoreCase("Yes")) {
                mbCacheXML = true;
            }
            else {
                mbCacheXML = false;
            }

            String lsProcessLogOn = mobjXMLConfig.getConfigurationParameter("op:log/op:process-log-on");
            if (lsProcessLogOn == null) {
                throw new Exception("Required parameter " + mobjXMLConfig.getMissingParameter() +
                                " is not defined in the configuration file.");
            }
            else if (lsProcessLogOn.equalsIgnoreCase("True") || lsProcessLogOn.equalsIgnoreCase("Yes")) {
                mbProcessLogOn = true;
            }
            else {
                mbProcessLogOn = false;
            }

            String lsTemplateCachingOn = mobjXMLConfig.getConfigurationParameter("op:templates/op:template-caching-on");
            if (lsTemplateCachingOn == null) {
                throw new Exception("Required parameter " + mobjXMLConfig.getMissingParameter() +
                                " is not defined in the configuration file.");
            }
            else if (lsTemplateCachingOn.equalsIgnoreCase("True") || lsTemplateCachingOn.equalsIgnoreCase("Yes")) {
                mbTemplateCachingOn = true;
            }
            else {
                mbTemplateCachingOn = false;
            }

                         // Create the addins table
           mmAddIns = mobjXMLConfig.getAddInHashMap();

        } catch (Exception lobjException) {
            // The rethrow keeps only the message. The original exception type and stack trace are
            // not carried forward.
            System.out.println("Error: AppConfig.gfbGetConfigFromConfigXML() Failed.");
            throw new Exception(lobjException.getMessage());
        }

        return true;
    }

    /**
      * Decryption of the password
      *
      * @param asPassword String password
      * @return String decrypted password
      */
     private String decryptPassword(String asPassword) {

         // Without a master key or a value, the input is returned unchanged.
         if(msMasterKey != null && asPassword != null){
             try {
                 DesEncrypter encrypter = new DesEncrypter(msMasterKey);
                 return encrypter.decrypt(asPassword);
             } catch(Exception e) {
                 // If decryption fails, the stored text is used as is, so a password kept in plain
                 // form still works.
                 return asPassword;
             }
         }
         return asPassword;
     }


    /**
      * Closes the AppConfig object and releases all of its resources
      */

    public void close() {
        // Expects a completed load, since mmAddIns and mobjXMLConfig must be non-null. Afterwards
        // both are null, and getAddIn returns null.
        mmAddIns.clear();
        mmAddIns = null;

        mobjXMLConfig.close();
        mobjXMLConfig = null;
    }
}
