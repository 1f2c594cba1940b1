package com.ralrazo.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

//****************************************************************************************
// CLASS:           XMLQueryObject
// DESCRIPTION:     This class stores all query information for a given query object
//                  that can be found in the XML Queries flat file, this class is not
//                  inherent of the XMLDocument class, it used a developed XMLDocument
//                  object created before it is instantiated.  Ths class is used like
//                  a C struct, holding data retrieved from several tags under a
//                  <query> tag in the Queries XML file.
//
// CLASS VARIABLES: None
//****************************************************************************************

public class XMLQueryObject implements Serializable
{
// Instance Variables
   private XMLDocument  mobjXMLDocument;
   /**
    * The query path is an XPath into the shared document supplied by the caller. This object only
    * reads from that document and does not load it itself.
    */
   private String       msQueryPath             = null,
                        msCodeSource            = null;

   private String       msQueryType             = null,
                        msReturnType            = null,
                        msStepExecuteMethod     = null;

   private boolean      mbCacheResults          = false;

   private String       msStepExecute           = null;

   /**
    * The list order follows the order of the parameter ids in the file. After more parameters are
    * added, miParameterCount is used as the next insert index.
    */
   private List         mlElementParameters     = new ArrayList();
   private int          miParameterCount        = 0;

   /**
    * Nothing in this class sets this flag to true; it changes only through setHasParameters.
    */
   private boolean      mbHasParameters         = false;

   /**
    * The field groups below are filled only for the query type that uses them. For any other type
    * they stay null.
    */
   private String       msMessageIdField        = null,
                        msAddressField          = null,
                        msRecipientTypeField    = null,
                        msSubjectField          = null,
                        msSenderField           = null,
                        msPriorityField         = null,
                        msElementIdField        = null,
                        msStepIdField           = null,
                        msContentTypeField      = null,
                        msQueryDescription      = null;

   private String       msComboKeyField         = null,
                        msComboDisplayField     = null,
                        msComboGroupField       = null;

   private String       msLDAPProviderURL       = null,
                        msSecurityPrincipal     = null,
                        msSecurityCredentials   = null,
                        msSearchBase            = null,
                        msSearchAttribute       = null,
                        msDistinguishedNamePrefix  = null,
                        msDistinguishedNameSuffix  = null;

   private String       msSecMaskField          = null,
                        msUserNameField         = null;

//*****************************************************************************************
// Method:        XMLQueryObject
// Input Params:  aobjXMLDocument -- previously developed XMLDocument object to query
//                asQueryPath -- XML Query Path to query, contained previously developed XMLDocument object.
//                               Once the code is instantiated the data is loaded into this
//                               class's variables for later use by the Data Model.
//
// Description:   Constructor, pass Query Path to load from Queries XML File.  After loaded
//                the access routines can be called to pull instructions out of the XML tree.
//*****************************************************************************************
   public XMLQueryObject(XMLDocument aobjXMLDocument, String asQueryPath) throws Exception
   {
      // The document must already be loaded, because msInit reads from it straight away inside
      // this constructor.
      mobjXMLDocument   = aobjXMLDocument;
      msQueryPath       = asQueryPath;

      msInit();
   }
// End of XMLQueryObject Method

//****************************************************************************************
// Method:        msInit
// Input Params:  None
//
// Description:   Grabs XML Codes into internal variables.
//****************************************************************************************
   private void msInit() throws Exception
   {
      // The id attribute holds the query type. The type checks below call methods on it directly,
      // so the query element must have an id.
      msQueryType       = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "id");
      msQueryDescription   = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "description");
      msReturnType      = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "return-type");
// THIS MUST BE DONE BEFORE SETTING STEP EXECUTE
      msCodeSource      = mobjXMLDocument.getNodeAttribute(msQueryPath, "source");
      // setStepExecute checks msCodeSource, so the source attribute has to be read first.
      setStepExecute(mobjXMLDocument.getXMLDataSingleNode(msQueryPath));
      msStepExecuteMethod  = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "method");
      // Caching is on only when the cache attribute equals "Yes", compared without regard to case.
      // The result of the optional lookup is used directly with no null check.
      mbCacheResults    = (mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "cache")).equalsIgnoreCase("Yes");

      // Parameters are loaded for every query type, before any of the type-specific fields are
      // read.
      setElementParameters();

// IF THIS IS AN E-MAIL QUERY TYPE, GRAB E-MAIl SPECIFIC STUFF
      if (msQueryType.startsWith("Email"))
      {
         msMessageIdField     = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "message-id-field");
         msAddressField       = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "address-field");
         msRecipientTypeField    = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "recipient-type-field");
         msSubjectField       = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "subject-field");
         msSenderField        = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "sender-field");
         msPriorityField      = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "priority-field");
         msElementIdField     = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "element-id-field");
         msStepIdField        = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "step-id-field");
         msContentTypeField      = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "content-type-field");
      }

// IF THIS IS A COMBO QUERY TYPE, GRAB COMBO QUERY SPECIFIC STUFF
      else if (msQueryType.startsWith("Combo Query"))
      {
         msComboGroupField    = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "group-field");
         msComboKeyField      = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "key-field");
         msComboDisplayField  = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "display-field");
      }

// IF THIS IS AN LDAP QUERY TYPE, GRAB LDAP SPECIFIC STUFF
      else if (msQueryType.equalsIgnoreCase("LDAP") || msQueryType.equalsIgnoreCase("NTLM"))
      {
         msLDAPProviderURL    = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "ldap-provider-url");
         msSecurityPrincipal  = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "security-principal");
         msSecurityCredentials   = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "security-credentials");
         msSearchBase         = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "search-base");
         msSearchAttribute    = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "search-attribute");
         msDistinguishedNamePrefix  = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "dn-prefix");
         msDistinguishedNameSuffix  = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "dn-suffix");
      }

// IF THIS IS A SESSION QUERY TYPE, GRAB SESSION SPECIFIC STUFF
      else if (msQueryType.equalsIgnoreCase("SESSION"))
      {
         msSecMaskField    = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "secmask-field");
         msUserNameField    = mobjXMLDocument.getOptionalNodeAttribute(msQueryPath, "user-name-field");
      }
   }
// End of msInit Method

//****************************************************************************************
// Method:        getQueryType
// Input Params:  None
//
// Description:   Returns query type id.
//****************************************************************************************
   public String getQueryType()
   {
      return msQueryType;
   }
// End of getQueryType Method

//****************************************************************************************
// Method:        getQueryDescription
// Input Params:  None
//
// Description:   Returns query description from query object.
//****************************************************************************************
   public String getQueryDescription()
   {
      return msQueryDescription;
   }
// End of getQueryDescription Method

//****************************************************************************************
// Method:        getReturnType
// Input Params:  None
//
// Description:   Returns query return type id.
//****************************************************************************************
   public String getReturnType()
   {
      return msReturnType;
   }
// End of getReturnType Method

//****************************************************************************************
// Method:        getCodeSource
// Input Params:  None
//
// Description:   Returns code source attribute.
//****************************************************************************************
   public String getCodeSource()
   {
      return msCodeSource;
   }
// End of getCodeSource Method

//****************************************************************************************
// Method:        getStepExecute
// Input Params:  None
//
// Description:   Returns step execute segment.
//****************************************************************************************
   public String getStepExecute()
   {
      return msStepExecute;
   }
// End of getStepExecute Method

//****************************************************************************************
// Method:        getStepExecuteMethod
// Input Params:  None
//
// Description:   Returns step execute method.
//****************************************************************************************
   public String getStepExecuteMethod()
   {
      return msStepExecuteMethod;
   }
// End of getStepExecuteMethod Method

//****************************************************************************************
// Method:        getCacheResults
// Input Params:  None
//
// Description:   Returns cache results boolean.
//****************************************************************************************
   public boolean getCacheResults()
   {
      return mbCacheResults;
   }
// End of getCacheResults Method

//****************************************************************************************
// Method:        getLDAPProviderURL
// Input Params:  None
//
// Description:   Returns LDAP provider URL.
//****************************************************************************************
   public String getLDAPProviderURL()
   {
      return msLDAPProviderURL;
   }
// End of getLDAPProviderURL Method

//****************************************************************************************
// Method:        getSecurityPrincipal
// Input Params:  None
//
// Description:   Returns LDAP Security Principal.
//****************************************************************************************
   public String getSecurityPrincipal()
   {
      return msSecurityPrincipal;
   }
// End of getSecurityPrincipal Method

//****************************************************************************************
// Method:        getSecurityCredentials
// Input Params:  None
//
// Description:   Returns LDAP Security Credentials.
//****************************************************************************************
   public String getSecurityCredentials()
   {
      return msSecurityCredentials;
   }
// End of getSecurityCredentials Method

//****************************************************************************************
// Method:        getSearchBase
// Input Params:  None
//
// Description:   Returns LDAP Search Base.
//****************************************************************************************
   public String getSearchBase()
   {
      return msSearchBase;
   }
// End of getSearchBase Method

//****************************************************************************************
// Method:        getSearchAttribute
// Input Params:  None
//
// Description:   Returns LDAP Search Attribute.
//****************************************************************************************
   public String getSearchAttribute()
   {
      return msSearchAttribute;
   }
// End of getSearchAttribute Method

//****************************************************************************************
// Method:        getDistinguishedNamePrefix
// Input Params:  None
//
// Description:   Returns LDAP Distinquished Name Prefix.
//****************************************************************************************
   public String getDistinguishedNamePrefix()
   {
      return msDistinguishedNamePrefix;
   }
// End of getDistinguishedNamePrefix Method

//****************************************************************************************
// Method:        getDistinguishedNameSuffix
// Input Params:  None
//
// Description:   Returns LDAP Distinquished Name Suffix.
//****************************************************************************************
   public String getDistinguishedNameSuffix()
   {
      return msDistinguishedNameSuffix;
   }
// End of getDistinguishedNameSuffix Method

//****************************************************************************************
// Method:        getSecMaskField
// Input Params:  None
//
// Description:   Returns Sesssion Security Mask Field name.
//****************************************************************************************
   public String getSecMaskField()
   {
      return msSecMaskField;
   }
// End of getSecMaskField Method

//****************************************************************************************
// Method:        getUserNameField
// Input Params:  None
//
// Description:   Returns Sesssion User Name Field name.
//****************************************************************************************
   public String getUserNameField()
   {
      return msUserNameField;
   }
// End of getUserNameField Method

//****************************************************************************************
// Method:        getMessageIdField
// Input Params:  None
//
// Description:   Returns Message Id Field name.
//****************************************************************************************
   public String getMessageIdField()
   {
      return msMessageIdField;
   }
// End of getMessageIdField Method

//****************************************************************************************
// Method:        getAddressField
// Input Params:  None
//
// Description:   Returns Address Field name.
//****************************************************************************************
   public String getAddressField()
   {
      return msAddressField;
   }
// End of getAddressField Method

//****************************************************************************************
// Method:        getRecipientTypeField
// Input Params:  None
//
// Description:   Returns Recipient Type Field name.
//****************************************************************************************
   public String getRecipientTypeField()
   {
      return msRecipientTypeField;
   }
// End of getRecipientTypeField Method

//****************************************************************************************
// Method:        getSubjectField
// Input Params:  None
//
// Description:   Returns Subject Field name.
//****************************************************************************************
   public String getSubjectField()
   {
      return msSubjectField;
   }
// End of getSubjectField Method

//****************************************************************************************
// Method:        getSenderField
// Input Params:  None
//
// Description:   Returns Sender Field name.
//****************************************************************************************
   public String getSenderField()
   {
      return msSenderField;
   }
// End of getSenderField Method

//****************************************************************************************
// Method:        getPriorityField
// Input Params:  None
//
// Description:   Returns Priority Field name.
//****************************************************************************************
   public String getPriorityField()
   {
      return msPriorityField;
   }
// End of getPriorityField Method

//****************************************************************************************
// Method:        getElementIdField
// Input Params:  None
//
// Description:   Returns Element Id Field name.
//****************************************************************************************
   public String getElementIdField()
   {
      return msElementIdField;
   }
// End of getElementIdField Method

//****************************************************************************************
// Method:        getStepIdField
// Input Params:  None
//
// Description:   Returns Step Id Field name.
//****************************************************************************************
   public String getStepIdField()
   {
      return msStepIdField;
   }
// End of getStepIdField Method

//****************************************************************************************
// Method:        getContentTypeField
// Input Params:  None
//
// Description:   Returns Content Type Field name.
//****************************************************************************************
   public String getContentTypeField()
   {
      return msContentTypeField;
   }
// End of getContentTypeField Method

//****************************************************************************************
// Method:        setStepExecute
// Input Params:  asStepExecute   -- inputted StepExecute string
//
// Description:   This method is called to set the object's stepexecute string variable.
//                After assigning the StepExecute this method checks the CodeSource
//                parameter, if this value is set to "File" it instructs the system to load
//                the StepExecute segment from a text file whose full path is in the
//                input StepExecute string version.
//****************************************************************************************
   public void setStepExecute(String asStepExecute) throws Exception
   {

// IF EMPTY, JUST RETURN
      if (asStepExecute == null)
      {
         return;
      }

// IF CODESOURCES IS NOT NULL
      if (msCodeSource != null)
      {
// IF SET TO FILE
         if (msCodeSource.equalsIgnoreCase("file"))
         {
            msStepExecute  = getSQLFromFile(asStepExecute);
         }

// WAS NON-NULL, BUT NOT WOULD NOT PROCESS, SO JUST PASS THE DATA BACK
         else
         {
            msStepExecute  = asStepExecute.trim();
         }
      }

// CODESOURCE WAS NULL, JUST PASS EXECUTESTEP BACK
      else
      {
         msStepExecute  = asStepExecute.trim();
      }
   }
// End of setStepExecute Method

//****************************************************************************************
// Method:        setElementParameters
// Input Params:  None
//
// Description:   Loads any XML Query parameters detailed in the XML Queries file into
//                the this Query Object's parameters list vector.
//****************************************************************************************
   protected void setElementParameters()
   {
// VARIABLES
      XMLElementParameter   lobjXMLElementParameter;
      String               lsElementQueryPath,
                           lsQueryParameters[];

      int liListOrder=0;


// BUILD FULL PATH TO PARAMETERS
      lsElementQueryPath   = msQueryPath + "/op:parameter";

// GET PARAMETER ID'S, IF THERE ARE NONE THIES IS OK
      try
      {
         // The "op:" prefix means the document must resolve that namespace prefix. If there are no
         // parameters, the loop below simply does not run.
         lsQueryParameters    = mobjXMLDocument.getNodeIDs(lsElementQueryPath, false);

// LOOP, BUILD AN ELEMENT PARAMETER AND LOAD IN THE LIKED LIST
         for (int liSub=0; liSub < lsQueryParameters.length; liSub++)
         {
            // Each parameter is built from its own path, filtered by its id. Ids containing a
            // single quote would end the XPath string early.
            lobjXMLElementParameter   = new XMLElementParameter(mobjXMLDocument, lsElementQueryPath + "[@id='" + lsQueryParameters[liSub] + "']");
            // Items are inserted at a running index, so the list order matches the order of the
            // ids returned.
            this.mlElementParameters.add(liListOrder++, lobjXMLElementParameter);
         }

// SET THE ELEMENT PARAMETER OBJECT'S COUNT FOR USE LATER
         setParameterCount(liListOrder);
      }
      catch (Exception lobjException)
      {
         System.out.println(lobjException.toString());
      }
   }
// End of setElementParameters Method

//****************************************************************************************
// Method:        getElementParameter
// Input Params:  asParameterID  -- parameter id to search for
//
// Description:   Searches this query's XMLElementParameter objects for the parameter id
//                passed in.  Returns null if the parameter cannot be found; if the search
//                fails, an exception is thrown.
//****************************************************************************************
   public XMLElementParameter getElementParameter(String asParameterID) throws Exception
   {
// VARIABLES
      XMLElementParameter   lobjXMLElementParameter = null;
      XMLElementParameter   lobjSelectedParameter   = null;
      ListIterator         i;

// SEARCH
      try
      {
         // The whole list is always scanned, so if ids repeat, the last match is returned.
         for (i = mlElementParameters.listIterator(); i.hasNext(); )
         {
            // A parameter whose id is null causes an exception here. That exception is reported as
            // "Unable to locate".
            if ((lobjXMLElementParameter = (XMLElementParameter) i.next()).getParameterID().equals(asParameterID))
            {
               lobjSelectedParameter   = lobjXMLElementParameter;
            }
         }
         return lobjSelectedParameter;
      }

// PROBLEM, THROW ERROR UP STACK
      catch (Exception lobException)
      {
         throw new Exception("Unable to locate parameter '" + asParameterID + "'");
      }

   }
// End of getElementParameter Method

//****************************************************************************************
// Method:        addParameter
// Input Params:  asParameterID     -- parameter id
//                asParameterValue  -- parameter value
//
// Description:   Dynamically adds parameters to this element parameter object and
//                sets them in the this query object's parameters list vector.
//****************************************************************************************
   protected void addParameter(String asParameterID, String asParameterValue) throws Exception
   {
// VARIABLES
      XMLElementParameter  lobjXMLElementParameter;


// BUILD THE PARAMETER AND APPEND IT TO THE LIST
      lobjXMLElementParameter   = new XMLElementParameter();
      lobjXMLElementParameter.setParameterID(asParameterID);
      lobjXMLElementParameter.setParameterValue(asParameterValue);
      // The insert index is miParameterCount, so it must stay in step with the list size. An index
      // larger than the size makes add throw an exception.
      this.mlElementParameters.add(miParameterCount++, lobjXMLElementParameter);
   }
// End of addParameter Method

//****************************************************************************************
// Method:        getElementParameters
// Input Params:  None
//
// Description:   Returns this query's internal parameters list.
//****************************************************************************************
   public List getElementParameters()
   {
      // This returns the internal list itself, not a copy, so changes made by the caller affect
      // this object.
      return mlElementParameters;
   }
// End of getElementParameters Method

//****************************************************************************************
// Method:        setParameterCount
// Input Params:  aiParameterCount -- number of parameters
//
// Description:   Sets the internal parameter count for later use.
//****************************************************************************************
   protected void setParameterCount(int aiParameterCount)
   {
      miParameterCount  = aiParameterCount;
   }
// End of setParameterCount Method

//****************************************************************************************
// Method:        getParameterCount
// Input Params:  None
//
// Description:   Returns internal parameter count for this query object.
//****************************************************************************************
   public int getParameterCount()
   {
      return miParameterCount;
   }
// End of getParameterCount Method

//****************************************************************************************
// Method:        setHasParameters
// Input Params:  abHasParameters -- true if there are parms to process
//
// Description:   Sets an internal boolean telling if there are parms to process or not for
//                this query object.
//****************************************************************************************
   protected void setHasParameters(boolean abHasParameters)
   {
      mbHasParameters   = abHasParameters;
   }
// End of setHasParameters Method

//****************************************************************************************
// Method:        getHasParameters
// Input Params:  None
//
// Description:   Returns internal boolean telling if there are parms to process or not for
//                this query object.
//****************************************************************************************
   public boolean getHasParameters()
   {
      return mbHasParameters;
   }
// End of getHasParameters Method

//****************************************************************************************
// Method:        getSQLFromFile
// Input Params:  asStepExecute  -- full path to file to load
//
// Description:   Opens the input file and loads the file's contents into a single
//                string buffer IN MEMEMORY.  This complete text is then returned to the
//                calling program.
//****************************************************************************************
   private String getSQLFromFile(String asStepExecute) throws IOException
   {
      String lsLine = null,
         lsCompleteText = "";

      File  inputFile   = new File(asStepExecute.trim());
      // The file is opened with the platform's default character encoding.
      BufferedReader in = new BufferedReader(new FileReader(inputFile));

      try
      {
         while ((lsLine = in.readLine()) != null)
         {
            // Lines are joined with a line separator, so line breaks are kept. For example, "SELECT
            // a" followed by "FROM t" becomes "SELECT a" and "FROM t" on separate lines.
            lsCompleteText = lsCompleteText + lsLine + "\n";
         }
      }
      finally
      {
         // The reader is closed even if a read fails. Any IOException is passed on to
         // setStepExecute and then to the constructor.
         in.close();
      }

      return lsCompleteText.trim();
   }
// End of getSQLFromFile Method

//****************************************************************************************
// Method:        getComboGroupField
// Input Params:  None
//
// Description:   Returns group field name for combo queries.
//****************************************************************************************
   public String getComboGroupField()
   {
      return msComboGroupField;
   }
// End of getComboGroupField Method

//****************************************************************************************
// Method:        getComboKeyField
// Input Params:  None
//
// Description:   Returns key value for combo queries.
//****************************************************************************************
   public String getComboKeyField()
   {
      return msComboKeyField;
   }
// End of getComboKeyField Method

//****************************************************************************************
// Method:        getComboDisplayField
// Input Params:  None
//
// Description:   Returns display name for combo queries.
//****************************************************************************************
   public String getComboDisplayField()
   {
      return msComboDisplayField;
   }
// End of getComboDisplayField Method
}
// End of XMLQueryObject Class
