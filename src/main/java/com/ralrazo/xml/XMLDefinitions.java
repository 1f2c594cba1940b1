package com.ralrazo.xml;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;

/**
  XMLDefinitions is the class for accessing the App Definition 
  XML file.

*/


public class XMLDefinitions  extends XMLDocument
{
    private	AppGlobal           mobjAppGlobal       = null;
    protected AppReqBlock        mobjAppReqBlock     = null;
    private	static final String msErrorString		    = "Unable to read OpenPoint XML configuration. Error: ";

  /////////////////////////////////////////////////
  /**
   * Constructor for  XMLDefinitions class
   *
   *	@param  aobjAppGlobal	App Global object 
  */
  public XMLDefinitions(AppGlobal aobjAppGlobal)   throws Exception
  {
    // The root definition file comes from the global object, so a null aobjAppGlobal fails here
    // before any field is set.
    super(aobjAppGlobal, aobjAppGlobal.getAppDefinitionRootFile());

		// This private field hides any field of the same name in the parent, so the parent keeps
		// its own copy.
		mobjAppGlobal	=	aobjAppGlobal;
    
  }	//	public XMLDefinitions(AppGlobal aobjAppGlobal)

  /////////////////////////////////////////////////
  /**
   *   Currently loads nothing.
  */
  public void   loadXMLFiles()
  {



  }  //	end		public void loadXMLFiles()


} //	end public class XMLDefinitions
