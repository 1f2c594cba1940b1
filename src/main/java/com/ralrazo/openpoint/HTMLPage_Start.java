package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;

/**
 * 
 * 
 * HTMLPage_Start
 * 
 *   
 * 
 */
public class HTMLPage_Start extends HTMLPage implements IReport_Interface {
  
  /***********************************************
   * 
   * In this module, Multi-Step must always be set to High!  Otherwise, the basic login pages prior
   * to login are not accessable - and when they reset the user thinks they've logged out since the 
   * login page shows! 
   * 
   **********************************************/

	// constant that represents the class name - used for error messages
	private static final String MS_CLASSNAME = "HTMLPage_Start";
	
  // constant that defines the login step - used to create errors related to "next step" navigation        
  private static final int MI_LOGIN_STEP = 1;
  
  // current element's step number
  private int miCurrentStep = 0;

  // indicates whether or not this object is being used to create a report that someone else wants to fetch
  protected boolean isPackageReport = false;

  // indicates whether or not we're returning the page html requested by the mobjXMLElement
  protected boolean isPrimaryReport = false;

  // page types in order of gsCreateReport() case statement
  private static final int PAGE_MESSAGE  = 0;
  private static final int PAGE_STATIC   = 1;
  private static final int PAGE_WELCOME  = 2;
  private static final int PAGE_REDIRECT = 3;

  /********************************************************************************************************
   *   HTMLPage_Start (constructor)
   ********************************************************************************************************
   */
  /**
   * Constructor, used for regular page processing
   * 
   * @param  aobjAppReqBlock current application reqblock.
   * @throws Exception
   */
  public HTMLPage_Start(AppReqBlock aobjAppReqBlock) throws Exception {
    super(aobjAppReqBlock);
    
    // Let's get the HTTPServletResponse object and set the text type
    aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");

   }
 
  /********************************************************************************************************
   *   HTMLPage_Start (constructor)
   ********************************************************************************************************
   */
  /**
   * HTMLPage_Start (overloaded constructor) Creates a page based on a XMLELement object passed in.  The
   * boolean parameter indicates whether this object is instantiated for the primary report (true)
   * or for a sub-report (false).
   * 
   * @param aobjAppReqBlock the application request block
   * @param aobjXMLElement the extended XML element for this report
   * @param abIsPrimaryReport true if this is the primary report
   * @throws Exception for any if thrown
   */
  
  public HTMLPage_Start(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport) throws Exception{
      super(aobjAppReqBlock);
    
      // set the XMLElement object for use in the getXXXText modules. Since these reports are 
      // scalar, there's not need for step # navigations.
      this.mobjXMLElement = aobjXMLElement;
      
      // Reports built through this constructor are always package reports. The display methods
      // then skip setElement() and use the element passed in, not the "S" step.
      this.isPrimaryReport = abIsPrimaryReport;
      this.isPackageReport = true;
      
  }
  
  /********************************************************************************************************
   *   gsCreateReport
   ********************************************************************************************************
   */
  /**
   * Creates the requested page.
   * 
   * @param aiPageNum  the page to create
   * @throws Exception on error
   */
  public void gsCreateReport(int aiPageNum) throws Exception {
      // There is no default case. A page number other than 0 to 3 writes nothing at all. The PAGE_
      // constants must keep matching these cases.
      switch(aiPageNum){
        case PAGE_MESSAGE:
          this.gsDisplayUserMessage();              // Message page template
          break;
          
        case PAGE_STATIC:
          this.gsDisplayNamedPage();                // Static page template
          break;

        case PAGE_WELCOME:
          this.gsDisplayWelcome();                  // Welcome-page template.
          break;
        
        case PAGE_REDIRECT:
          this.gsRedirect();                        // Redirect page template
          break;
      }
  }
  
  /********************************************************************************************************
   *   setElement
   ********************************************************************************************************
   */
  /**
   * Sets the current element and step for the caller.
   * 
   * @throws Exception on any error
   */
  public void setElement() throws Exception {
      // set the current step from the request block
      this.miCurrentStep = CommonRtns.atoi((String)super.mobjHTTPParmset.getHTTPParameters().get("S"));
  
      // Set the current XMLElement object for use in the getXXXText modules.
      super.mobjXMLElement = super.getXMLElement( miCurrentStep);
  }
  
  /********************************************************************************************************
   *   gsDisplayMessage
   ********************************************************************************************************
   */
  /**
   * Creates a web document showing a message display.  Two separate lines are shown:  the heading line
   * and a message line.  The output is returned in HTML format.
   * 
   * @param inHeading     the heading to be displayed
   * @param inMessage     the message to be displayed
   * 
   * @throws Exception if any encountered
   */
  public void gsDisplayMessage( String inHeading,  String inMessage) throws Exception {
  
    String sHTMLText = null;
    String lsTemplate = null;
    
    // first, let's try to get the currently running element object - no object is OK; just means we
    // use the default template
    try {
        // Any failure to find the element is swallowed, including a null element from
        // setElement(). lsTemplate then stays null and the default message template is used, so an
        // error message can still be shown with no valid step.
        setElement();
        lsTemplate = mobjXMLElement.getElementTemplate();
    } catch (Exception lobjException) {
        // just ignore it...
    }
    
    // Use the element's template if there is one, else the default message template.
    if (lsTemplate != null) {
        lsTemplate = super.getReportTemplates(lsTemplate, null);
    } else {
        lsTemplate = super.getReportTemplates("message.html", null);  
    }

    // Fetch the message section of the template.
    sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".message");
      
    // now, we need to do variable replacement on the form template that we retrieved
    sHTMLText = replaceHTMLParm(sHTMLText, "[HEADING]", inHeading);    
    sHTMLText = replaceHTMLParm(sHTMLText, "[MESSAGE]", inMessage);     
  
    // next, write HTML to the output buffer
    super.writeResponse(sHTMLText);
    
    // and output the work buffer to the requestor
    super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());
    
  }
      
  /********************************************************************************************************
   *   gsDisplayWelcome
   ********************************************************************************************************
   */
  /**
   * Creates and displays a welcome page.  Pulls HTML from the welcome page element's template.
   * 
   * @throws Exception if any encountered
   */
  public void gsDisplayWelcome() throws Exception {
  
    String sHTMLText = null;
   
    try {
    
        // Get my current application-specific servlet name value.
        String lsServletName = mobjAppGlobal.getServletName().trim();
          
        // this session variable is referenced as: <servlet_name> + "-UserName" 
        String lsUserName = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserName");
        
        // Whether the user has been granted anonymous access is determined by whether they have the ANON
        // session variable set to "True".
        boolean bAnon = "True".equals(mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-Anon"));
    	      
        // next - we have to pull the welcome page element
        mobjXMLElement = getXMLElementWelcomePage();
  
        // Fetch the template name of the element.
        String lsTemplate = mobjXMLElement.getElementTemplate();
  
        // Create a full path for the template file.
        lsTemplate = super.getReportTemplates(lsTemplate, null);
           
        // Fetch the welcome page section of the template; we will need to do some replacement of variables.
        sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".welcome page");
        
        // Next, we replace all HTML variables on the template with their current session variable values:
        if (sHTMLText.indexOf("[USER]") > 0) {
            if (bAnon) {
                sHTMLText = replaceHTMLParm(sHTMLText, "[USER]", "");
            } else {
                if (lsUserName == null) {
                    sHTMLText = replaceHTMLParm(sHTMLText, "[USER]", "");
                } else {
                    sHTMLText = replaceHTMLParm(sHTMLText, "[USER]", lsUserName);                    
                }
            }
        }
  
        // next, write HTML to the output buffer
        super.writeResponse(sHTMLText);
  
        // and output the work buffer to the requestor
        super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());

    } catch (Exception lobjException) {
        throw new Exception("Unable to display welcome page. Error: " + lobjException.getMessage()) ;
    }
 
  }

  /********************************************************************************************************
   *   gsChangeTemplateDir
   ********************************************************************************************************
   */
  /**
   * Changes the directory where the system looks for templates to the value of the "Path" parameter,
   * then displays the element's user message.
   *
   * @throws Exception if any encountered
   */
  public void gsChangeTemplateDir()  throws Exception {
  
    String sHTMLText = null;
    
    // Get my current application-specific servlet name value.
    String lsServletName = mobjAppGlobal.getServletName().trim();
      
    // this session variable is referenced as: <servlet_name> + "-UserID" 
    String lsUserID = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserID");
        
    try {
        // The new template root is the raw "Path" request parameter. The message page is then
        // built with that root already changed.
        mobjAppGlobal.setTemplateRoot((String) mobjAppReqBlock.getHTTPParameters().get("Path"));
        gsDisplayUserMessage();
    } catch (Exception lobjException) {
        throw new Exception("Unable to change templates directory. Error: " + lobjException.getMessage()) ;
    }
 
  }

  /********************************************************************************************************
   *   gsDisplayNamedPage
   ********************************************************************************************************
   */
  /**
   * Creates and displays a HTML page with no data substitutions in the template.  All that's required is
   * to pull the page section of the template to the output buffer and write it to the client. 
   * 
   * @throws Exception on any error
   */
  public void gsDisplayNamedPage( ) throws Exception {
  
    String sHTMLText = null;
    String lsPageName = null;
    
    try {
        
      // if not already set from another module, set the current element from the request block
      if (!this.isPackageReport) {
          setElement();
      } 
  
      // Fetch my template name.   If this value is null, then the page was not found.  If we report this to
      // non-administration users we reveal filenames and site content.
      String lsTemplate = mobjXMLElement.getElementTemplate();
      
      // A null template means the page was not found. Only a generic message is shown, so no
      // template file name reaches the user.
      if (lsTemplate != null) {
        
          // Create a full path for the template file.
          lsTemplate = super.getReportTemplates(lsTemplate, null);
          
          // The static page is already in the appropriate HTML output syntax; we simply pull it from the template.
          sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".page");  
    
          // Store the page contents onto the output buffer for further write out. All that remains is
          // to write the text to the browser.
          super.writeResponse(sHTMLText);
          
          // and output the work buffer to the requestor
          super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());
  
      } else {
          // template file doesn't exist
          gsDisplayMessage("Unable to display page", "Page was not found."); // Display best not to reveal filenames, etc. to end users
      }
    
    } catch (Exception lobjException) {
        throw new Exception("Unable to display page named " + lsPageName + ".html. Error: " + lobjException.getMessage()) ;
    }
  }
  
  /********************************************************************************************************
   *   gsDisplayUserMessage
   ********************************************************************************************************
   */
  /**
   * Creates and displays a static message to a user   
   *  
   * @throws Exception if any encountered
   */
  public void gsDisplayUserMessage( ) throws Exception {

    try {
  
      // if this is not published earlier by a master report run, then the message must be built here.
      if (!super.isPublishable()) {
  
          String sHTMLText = null;
          
        // if not already set from another module, set the current element from the request block
        if (!this.isPackageReport) {
            setElement();
        }
          
        // Fetch my template name.
        String lsTemplate = mobjXMLElement.getElementTemplate();
        
        lsTemplate = super.getReportTemplates(lsTemplate, null);
      
        // next, get the static message template
        sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".message");
        
        // then - do the variable replacement:
        sHTMLText = replaceHTMLParm(sHTMLText, "[HEADING]", mobjXMLElement.getElementParameter("Heading").getParameterValue()); 
        sHTMLText = replaceHTMLParm(sHTMLText, "[MESSAGE]", mobjXMLElement.getElementParameter("Message").getParameterValue()); 
        
        // finally, store the page contents onto the output buffer for further write out. All that remains is
        // to write the text to the browser.
        super.writeResponse(sHTMLText);
        
      }
      
      // and output the work buffer to the requestor
      super.writeToPrintWriter();
      
      // If we've been given the okay to publish, the report writes itself directly to the Servlet writer,
      // else the parent report writes the report.  
      super.publish();
      
      
    } catch (Exception lobjException) {
        throw new Exception("Unable to display message. Error: " + lobjException.getMessage()) ;
    }
 
  }
      
  /********************************************************************************************************
   *   gsRedirect
   ********************************************************************************************************
   */
  /**
   * Displays the redirect section of the element's template, with [REDIRECT_URL] replaced by the
   * step's execute value.
   *  
   * @throws Exception if any encountered
   */
  public void gsRedirect() throws Exception {
  
    // No try block here, so exceptions reach the caller unwrapped, unlike the other display
    // methods.
    String sHTMLText = null;
     
    // if not already set from another module, set the current element from the request block
    if (!this.isPackageReport) {
        setElement();
    } 
      
    // Fetch my template name.
    String lsTemplate = mobjXMLElement.getElementTemplate();
    
    lsTemplate = super.getReportTemplates(lsTemplate, null);
  
    // next, get the static redirect template
    sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplate + ".redirect");
    
    // then - do the variable replacement in the template to insert the execution string
    sHTMLText = replaceHTMLParm(sHTMLText, "[REDIRECT_URL]", mobjXMLElement.getStepExecute());
    
    // store the page contents onto the output buffer for further write out. All that remains is
    // to write the text to the browser.
    super.writeResponse(sHTMLText);
    
    // and output the work buffer to the requestor
    super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());
   
  }
 
  /********************************************************************************************************
   *   gsIsAlive
   ********************************************************************************************************
   */
  /**
   * Writes a fixed text string to the output.   Unlike other methods in this object, this method does
   * not use a template.   Clients that periodically check to see if the system is alive may use this
   * method to see if the server processing is up and running.
   * 
   * @throws Exception if any encountered
   */
  public void gsIsAlive() throws Exception {
  
    String sHTMLText = null;
    
    try {
        // Fixed text with no template, so a liveness check does not depend on any template file
        // being readable.
        sHTMLText = "OpenPoint is alive!";
        
        // next, write the text to the output buffer
        super.writeResponse(sHTMLText);
        
        // and output the work buffer to the requestor
        super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());    
    } catch (Exception lobjException) {
        throw new Exception("Unable to display Is Alive page. Erro: " + lobjException.getMessage()) ;
    }
   
  }
  
  /********************************************************************************************************
   *   showVersion
   ********************************************************************************************************
   */
  /**
   * Writes a page containing application release and version information typical of an About page
   * 
   * @throws Exception if any is encountered
   */
  public void showVersion() throws Exception {
  	
  	  StringBuffer sbHTMLText = new StringBuffer("");
  	  
  	  try {
          sbHTMLText.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
          sbHTMLText.append("<html>");
          sbHTMLText.append("<head>");
          sbHTMLText.append("<title>OpenPoint Version</title>");
          sbHTMLText.append("</head>");
          sbHTMLText.append("<body>");
          sbHTMLText.append("<p><b><font size=\"5\" color=\"#0000FF\">OpenPoint</font></b></p>");
          sbHTMLText.append("<p><font size=\"3\">Application Information:</font></p>");
          sbHTMLText.append("<ul>");
          // Version, servlet name and startup time come from the application globals on each
          // request.
          sbHTMLText.append("  <li><font size=\"3\">Version and Build: <font color=\"#0000FF\">" + mobjAppGlobal.getVersion() + "</font></font></li>");
          sbHTMLText.append("  <li><font size=\"3\">Servlet Name: <font color=\"#0000FF\">" + mobjAppGlobal.getServletName() + "</font></font></li>");
          sbHTMLText.append("  <li><font size=\"3\">Last Server Restart: <font color=\"#0000FF\">" + mobjAppGlobal.getStartupTime() + "</font></font></li>");
          sbHTMLText.append("</ul>");
          sbHTMLText.append("</body>");
          sbHTMLText.append("</html>");
  	      
          // next, write HTML to the output buffer
          super.writeResponse(sbHTMLText.toString());
    
          // and output the work buffer to the requestor
          super.writeToPrintWriter(mobjAppGlobal.getCompressOutput());
  	  } catch (Exception lobjException) {
  	      throw new Exception("Unable to display version page. Error: " + lobjException.getMessage()) ;
  	  }
  }
    
  /********************************************************************************************************
   *   getFooterSection
   ********************************************************************************************************
   */
  /**
   * Returns the name of the template section used as the footer of the page.
   * 
   * @return  name of the footer section of the HTML page.
   */
  public String getFooterSection( ) {
  	// Name of the template section used as the page footer.
  	return "footer";
  }
  
  /************************************************************************
   * IReport_Interface
   ************************************************************************/  
  public void setElementStepAction(String asRequestElement, String asRequestStep, String asRequestAction) throws Exception {
      // nothing to implement; we don't need multi-step or other logic.
  }

}
