package com.ralrazo.xml;

import com.ralrazo.openpoint.AddIn;
import com.ralrazo.openpoint.AppGlobal;

import java.io.Serializable;
import java.util.HashMap;

/**
XMLConfig -
Description: 
  This class is used to create a document object for the XML used to 
  define the intialization parameters for the OpenPoint application at 
  run time.

*/

public class XMLConfig extends XMLDocument implements  Serializable 
{
  private String      msInputXMLFileName  = null;
  private String      msMissingParameter  = null;

  ///////////////////////////////////////////
  // CONSTRUCTORS

  ///////////////////////////////////////////
  /**
   * Constructor
  */
  public XMLConfig(String   asInputXMLFileName) throws Exception
  {
    // The parent constructor loads the document; the element node is chosen only after that
    // succeeds.
    super(asInputXMLFileName)   ;

    msInputXMLFileName    = asInputXMLFileName;
    setElementNode("//op:initialization-parameters");

  } // 	 end XMLConfig(String asInputXMLFileName)


  ///////////////////////////////////////////
  /**
   * Constructor
  */
  public XMLConfig(AppGlobal aobjAppGlobal, String asInputXMLFileName) throws Exception
  {
    super(aobjAppGlobal, asInputXMLFileName)   ;
    // Set after the parent constructor so the parent's own handling of the global runs first.
    mobjAppGlobal = aobjAppGlobal;

    msInputXMLFileName    = asInputXMLFileName;
    setElementNode("//op:initialization-parameters");

  } // 	 end XMLConfig(AppGlobal aobjAppGlobal, String asInputXMLFileName)


  ///////////////////////////////////////////
  // FUNCTIONS

  ///////////////////////////////////////////
  /**

   public  String  getConfigurationParameter()

   Description:
      Get the value of the named parameter


  */

  public  String  getConfigurationParameter(String asConfigParm) throws Exception
  {
    // Reading the node happens outside the try, so its failures pass through without the error
    // message below.
    String lsParmValue = getXMLDataSingleNode(asConfigParm);

    try 
    {
      // A missing value returns null and records the name, which getMissingParameter reports
      // later.
      if(lsParmValue != null)
        return  lsParmValue;
      else
        setMissingParameter(asConfigParm);
          return null;
    } //  end try
  
    catch(Exception   lobjException)
    {
      System.out.println("Error: XMLConfig.getConfigurationParameter(" + asConfigParm + ") failed.");
      // Rethrowing keeps only the message, so the original exception type and stack trace are
      // lost.
      throw new Exception(lobjException.getMessage());
    }  // end catch 

  } // public  String  getConfigurationParameter(String asConfigParm)


  ///////////////////////////////////////////
  /**

   public  String  getConfigurationAttribute(String  asConfigParm, String asConfigAttribute)

   Description:
      Get the value of the named attribute of the named parameter


  */

  public  String  getConfigurationAttribute(String  asConfigParm, String asConfigAttribute) throws Exception
  {
    // As above, lookup errors pass straight to the caller.
    String lsParmValue = getNodeAttribute(asConfigParm, asConfigAttribute);
    try 
    {
      if(lsParmValue != null)
        return  lsParmValue;
      else
        setMissingParameter(asConfigParm);

      // Reached only when the attribute is absent; the parameter name is recorded, not the
      // attribute name.
      return null;

    } //  end try

    catch(Exception   lobjException)
    {
      System.out.println("Error: XMLConfig.getConfigurationAtribute(" + asConfigParm + ":" + asConfigAttribute + ") failed.");
      throw new Exception(lobjException.getMessage());
    } // end catch 
  } // public  String  getConfigurationAttribute(String  asConfigParm, String asConfigAttribute)


  ///////////////////////////////////////////
  /**
   * Build a map of the configured add-ins, keyed by add-in ID.
   * Returns null if the add-in list is missing or cannot be read.
  */
  public HashMap getAddInHashMap()    throws   Exception
  {
    HashMap   lmAddIns    = new HashMap();
    String		lsAddInList = "//op:addins/op:addin";
    int				liListOrder = 0;

    try
    {
      // A false result means the add-in list is missing, which is reported as null, not as an
      // empty map.
      if(setWorkNodeList(lsAddInList))
      {
        String[] lsData;

        // Iteration ends when the work node data runs out; the data itself is not used, only the
        // node's attributes.
        while((lsData = getWorkNodeData()) != null)
        {
					AddIn lobjAddIn = new AddIn(getWorkNodeAttribute("id"), 
                                      getWorkNodeAttribute("installed"),
                                      getWorkNodeAttribute("license"));
					
          
        	// Add-ins with the same ID overwrite earlier ones, so the last one in the document
        	// wins.
        	lmAddIns.put(lobjAddIn.getAddInID(), lobjAddIn);
        } // end while  data != null
      }	//	end is set node list
      else
      {
        return null;
      }

		} //	end try

		catch(Exception lobjException)
		{
    	// Any failure while reading add-ins is printed and turned into null, so the declared
    	// exception is never thrown from here.
    	System.out.println(lobjException.toString());
    	return null;
		}

	  return lmAddIns;	


	} //	end  public HashMap getAddInHashMap()						throws   Exception


  ///////////////////////////////////////////
  /**
   * Remember the name of the last parameter that was not found.
  */ 
	private void setMissingParameter(String	asMissingParameter)
	{
		// Only the most recent missing name is kept; a later miss overwrites it and a later
		// success does not clear it.
		msMissingParameter =	asMissingParameter;	
	} //	end private void setMissingParameter()


	 ///////////////////////////////////////////
  /**
   * Return the name of the last parameter that was not found.
  */ 
	public String getMissingParameter()
	{
		return msMissingParameter;	
	} //	end public String getMissingParameter()

} ////	public class XMLConfig
