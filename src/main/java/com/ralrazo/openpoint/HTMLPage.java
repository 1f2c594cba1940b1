package com.ralrazo.openpoint;

import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;
import com.ralrazo.xml.XMLElementColumnLink;
import com.ralrazo.xml.XMLElementParameter;
import com.ralrazo.xml.XMLElementSelection;
import com.ralrazo.xml.XMLElementWindowLink;
import com.ralrazo.xml.XMLElementWindowLinkParm;
import com.ralrazo.xml.XMLNavBarItem;
import com.ralrazo.xml.XMLQueryObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.InputSource;

/**
 * Base for response objects: output is built in the string writer from template sections and then
 * sent once, to the print writer, as a PDF or as CSV. Per-request state lives in instance fields,
 * while the LOGIN and LOGOUT link elements are static and shared by every instance.
 */
public class HTMLPage {

    private static final String MS_CLASSNAME = "HTMLPage";
    
    // stream objects
    protected PrintWriter                mobjPrintWriter;        // servlet print
    protected ByteArrayOutputStream 	 mobjOutStream;			   // generate pdf
    protected Logger				                 mobjLog;                // app-server log
    protected StringWriter               mobjStringWriter;       // string writer for building output string

	// HTML templates
	protected HTMLTemplate                 mobjHTMLTemplate = null;  // open HTML templates as necessary for response construction
	protected HTMLTemplate                 mobjPrimaryHTMLTemplate = null;  // open HTML templates as necessary for response construction

    // action request information    
    protected HTTPParmset                  mobjHTTPParmset;        // current HTTP parameter set
    /**
     * Values must be com.ralrazo.db.SQLParm, keyed by parameter ID.
     */
    protected Map												   mmParameters = null;	   // optional Map provided by calling classes to replace request parameters
    protected AppReqBlock                  mobjAppReqBlock;        // application request block
    protected HttpServletRequest           mobjHttpServletRequest; // http servlet request object
    protected AppGlobal                    mobjAppGlobal;          // application global block
    protected HTMLPublisher                mobjHTMLPublisher;      // application publisher object

    // current element information
    protected XMLElement                   mobjXMLElement = null;           // current element object
    protected XMLElementSelection          mobjXMLElementSelection = null;   // current element collection
    
    // link information
    protected List													mmElementWindowLinksList = new ArrayList();			// current element's window links
    protected String                        sSubTitle = "";        // report subtitle (human-readable report parameters)
    /**
     * Keyed "elementID:step" to the String[] returned by getLink.
     */
    protected Map														mmLinkText = new HashMap();						// link text arrays by element ID and step
    
    // navigation bar
    private static String                  msNavBarTemplateSection = null;
    private static String                  msNavBarSectionKey = null; 

    // session state information
    protected SessionResultsKey            mobjSessionResultsKey = null;
    protected int                          miRsIndex = 1;           // default is first session results result set

    // parameters
    protected static final int             MI_NUMLINESPERPAGE  =20; // rows per page for HTML pagination
    /**
     * Rows per page when the request has no PG.
     */
    private static final int               MI_MAX_LINE_COUNT = 10000;
    protected int                          miLinesPerPage = MI_NUMLINESPERPAGE; // rows per page for this request

	// flags
	private boolean doNotCacheLinks = false;

	// page count
	private int miLastPageNumber = 1;

    /* ================================================================================
     * Description: Constructor for class HTMLPage
     * 
     * Sets up the string writer, templates, print writer and publisher for the
     * current request.
     * 
     * @param  aobjAppReqBlock  application request block for the current request.
     ================================================================================ */
    public HTMLPage(AppReqBlock aobjAppReqBlock) throws Exception {

         mobjStringWriter = new StringWriter();
        // save modified information
         mobjAppReqBlock = aobjAppReqBlock;                                 // save req block reference
         // The global block is read first, because the template and publisher below are both built
         // from it.
         mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();                // global info
         mobjHTMLTemplate = new HTMLTemplate(mobjAppGlobal, aobjAppReqBlock);// get view-specific template object
         mobjPrintWriter = aobjAppReqBlock.getPrintWriter();                // print writer
         mobjHTTPParmset = aobjAppReqBlock.getHTTPParmset();                // get http parameters for request
         mobjHttpServletRequest = aobjAppReqBlock.getHttpServletRequest();  // http servlet request object         
         
         // without a page number the whole result is one page (downloads, sorting)
         if(aobjAppReqBlock.getHTTPParameters().get("PG") == null) {
         				// One page then holds up to 10,000 rows.
         				miLinesPerPage = MI_MAX_LINE_COUNT;
         				}
		 mobjHTMLPublisher = new HTMLPublisher(aobjAppReqBlock, mobjAppGlobal);              // publisher object

      } // end of pubic constructor for class HTMLPage


    /* ================================================================================
     * Description: Constructor for class HTMLPage
     * 
     * This constructor is called when there is no request object.
     * 
     * @param  aobjAppGlobal  App Global object with configuration, etc.
     * @param  inPW      		PrintWriter for output
     ================================================================================ */
    public HTMLPage(AppGlobal aobjAppGlobal, PrintWriter inPW) throws Exception {

         mobjAppGlobal = aobjAppGlobal;               // global info
         mobjAppReqBlock = null;
         // Without a request block, the string writer, publisher and request parameters are not
         // set here, so members that use them fail on this instance.
         mobjPrintWriter = inPW;                // save print writer
         mobjHTMLTemplate = new HTMLTemplate(mobjAppGlobal, mobjAppReqBlock);// get view-specific template object

      } // end of pubic constructor for class HTMLPage


    /* ================================================================================
     * Description: Constructor for class HTMLPage
     * 
     * Only takes the global block from the request block; no print writer is used.
     * 
     * @param  aobjAppReqBlock  application request block.
     * @param  lbNoPrintWriter  not used.
     ================================================================================ */
    public HTMLPage(AppReqBlock aobjAppReqBlock, boolean lbNoPrintWriter) throws Exception {

         // save modified information
         mobjAppReqBlock = aobjAppReqBlock;                                 // save req block reference
         mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();                // global info
         mobjAppReqBlock = null;
         
      } // end of pubic constructor for class HTMLPage


    /* ================================================================================
     * Description: getResponseAction
     * 
     * Maps the element action to the HTMLPage's response action.
     * 
     * @param  asElementAction   action of the element.
     * 
     * @return   the application response
     ================================================================================ */        
    protected String getResponseAction(String asElementAction) {
        String lsResponseAction = null;
        
        // Only show-insert-screen, add, delete and show-update-screen must match in exact case;
        // all other actions ignore case. Any action not listed, including an empty one, maps to
        // "Grid". A null action throws.
        if (asElementAction.equals("show-insert-screen"))
            lsResponseAction = "RowInsert";
        else if (asElementAction.equals("add"))
            lsResponseAction = "Update";
        else if (asElementAction.equals("delete"))
            lsResponseAction = "Delete";
        else if (asElementAction.equalsIgnoreCase("get-record"))
            lsResponseAction = "RowUpdate";
        else if (asElementAction.equals("show-update-screen"))
            lsResponseAction = "RowUpdate";
        else if (asElementAction.equalsIgnoreCase("show-parameter-screen"))
        		lsResponseAction = "Parm";
        else if (asElementAction.equalsIgnoreCase("document"))
        		lsResponseAction = "Document";
        else if (asElementAction.equalsIgnoreCase("list"))
        		lsResponseAction = "List";
        else if (asElementAction.equalsIgnoreCase("pdf"))
        		lsResponseAction =  "PDF";
        else if (asElementAction.equalsIgnoreCase("xml-query"))
        		lsResponseAction =  "XMLTool";
        else if (asElementAction.equalsIgnoreCase("csv"))
        		lsResponseAction = "CSV";
        else if (asElementAction.equalsIgnoreCase("export"))
        	    lsResponseAction = "Export"; 
        else if (asElementAction.equalsIgnoreCase("package"))
    	    	lsResponseAction = "Package";         	       	      	        	
        else if (asElementAction.equalsIgnoreCase("email"))
        		lsResponseAction = "Email";
        else if (asElementAction.equalsIgnoreCase("chart"))
        		lsResponseAction = "Chart";
        else if (asElementAction.equalsIgnoreCase("link-to-url"))
        		lsResponseAction = "Redirect";
        else if (asElementAction.equalsIgnoreCase("run-sql"))
        		lsResponseAction = "SPExec";
        else if (asElementAction.equalsIgnoreCase("multi-row-update"))
        		lsResponseAction = "MultiRowUpdate";
        else if (asElementAction.equalsIgnoreCase("show-message"))
            	lsResponseAction = "Message";
        else if (asElementAction.equalsIgnoreCase("login"))
            	lsResponseAction = "Login";
        else if (asElementAction.equalsIgnoreCase("show-login"))
            	lsResponseAction = "ShowLogin";
        else if (asElementAction.equalsIgnoreCase("logout"))
            	lsResponseAction = "Logout";
        else if (asElementAction.equalsIgnoreCase("restart"))
            	lsResponseAction = "Restart";
        else if (asElementAction.equalsIgnoreCase("switch"))
                lsResponseAction = "Switch";
        else if (asElementAction.equalsIgnoreCase("session-attributes"))
                lsResponseAction = "SessionAttributes";
        else if (asElementAction.equalsIgnoreCase("welcome"))
                lsResponseAction = "Welcome";                
        else if (asElementAction.equalsIgnoreCase("builder"))
                lsResponseAction = "Builder";
        else if (asElementAction.equalsIgnoreCase("rmi-get"))
                lsResponseAction = "RMI";
        else if (asElementAction.equalsIgnoreCase("rmi-run"))
                lsResponseAction = "RMII";
        else if (asElementAction.equalsIgnoreCase("rmi-console"))
                lsResponseAction = "RMIC";
        else if (asElementAction.equalsIgnoreCase("show-page"))
                lsResponseAction = "Show";
        else if (asElementAction.equalsIgnoreCase("set-template-path"))
                lsResponseAction = "Templates";
        else if (asElementAction.equalsIgnoreCase("show-configuration"))
                lsResponseAction = "Whoami";
        else if (asElementAction.equalsIgnoreCase("download"))
                lsResponseAction = "Download";
        else
        		    lsResponseAction = "Grid";
          
        
        return lsResponseAction;
        
    } // end of function


    /* ================================================================================
     * Description: isMenuPublishable
     * 
     * This function is called by all Response Objects which are menus.  Before
     * creation of the menu is started, check to see if it is a published
     * html page.
     * 
     * @param  asMenuName   menu name to publish (unique; determined by calling function)
     * 
     * @return   boolean true if published HTML is published.
     ================================================================================ */        
    protected boolean isMenuPublishable(String asMenuName) throws Exception {
        
        // On a cache hit the string writer is replaced by the published copy, so the caller must
        // skip building the menu and go straight to output.
        if (mobjHTMLPublisher.isPublishable()) {
            if (mobjHTMLPublisher.getPublishedHTML(asMenuName)) {
                mobjStringWriter = mobjHTMLPublisher.getPublishedStringWriter();
                return true;
            } else
                return false;
        } else
            return false;
        
    } // end of function


    /* ================================================================================
     * Description: publishMenu
     * 
     * This function is called by all Response Objects which are menus.  After the
     * menu is created, the element's HTML is published to the Publisher cache.
     * The name by which the html will be stored is passed in; this name should
     * be unique as it is the sole identifier of the cached page.
     * 
     * @param  asMenuName   menu name to publish (unique; determined by calling function)
     ================================================================================ */        
    protected void publishMenu(String asMenuName) throws Exception {
        
        // Stores everything written so far, so call this only after the whole menu is in the
        // string writer.
        if (mobjHTMLPublisher.isPublishable())
            mobjHTMLPublisher.setPublishedHTML(asMenuName, mobjStringWriter.toString());        
        
    } // end of function


    /* ================================================================================
     * Description: isPublishable
     * 
     * This function is called by Response Objects before creating the response.
     * If the publisher finds a previously published page for the current element,
     * its HTML becomes the current string writer.
     * 
     * @return   true if published HTML was found.
     ================================================================================ */        
    protected boolean isPublishable() throws Exception {
        
        // Keyed by the current element, so mobjXMLElement must be set first. On a hit the caller
        // skips building the response.
        if (mobjHTMLPublisher.isPublishable()) {
          if (mobjHTMLPublisher.getPublishedHTML(mobjXMLElement)) {
    	        	
     	        mobjStringWriter = mobjHTMLPublisher.getPublishedStringWriter();
      	     	return true;
      	     	}
          else
      	      	return false;
        } else
            return false;
        
    } // end of function


    /* ================================================================================
     * Description: publish
     * 
     * Publishes the prepared response of the current element, if publishing is
     * enabled, and optionally releases the string writer.
     ================================================================================ */        
    protected void publish() throws Exception {
        
        publish(true);
        
    } // end of function

    protected void publish(boolean clearStringWriter) throws Exception {
        
        // prepareResponseString runs first. When publishing is on, it invalidates the element's
        // cached page before the fresh text is stored. The stored text is built with compression
        // allowed and, for screen output, with its window links.
        if (mobjHTMLPublisher.isPublishable())
            mobjHTMLPublisher.setPublishedHTML(mobjXMLElement, prepareResponseString(true));
        
        // Once the writer is cleared, writeResponse and the output methods throw until
        // mobjStringWriter is set again, for example by a hit in isPublishable.
        if ( clearStringWriter ) {
			mobjStringWriter = null;
			}
        
    } // end of function


    /* ================================================================================
     * Description: replaceHTMLParm
     * 
     * Replaces the first occurrence of a template tag (e.g. [CHANGE_THIS]) in the
     * HTML section with the given value.
     * 
     * @param  inHTML    current working HTML section
     * @param  inParmName   parameter name
     * @param  inParmValue  parameter value
     * 
     * @return   updated HTML section with replacement tag
     ================================================================================ */    
    protected String replaceHTMLParm(String inHTML, String inParmName, String inParmValue) throws Exception {
        
        return replaceHTMLParm(inHTML, inParmName, inParmValue, 0);

    } // end of function
    
    /* ================================================================================
     * Description: replaceHTMLParmAll
     * 
     * Replaces every occurrence of a template tag (e.g. [CHANGE_THIS]) in the
     * HTML section with the given value.
     * 
     * @param  inHTML    current working HTML section
     * @param  inParmName   parameter name
     * @param  inParmValue  parameter value
     * 
     * @return   updated HTML section with replacement tag
     ================================================================================ */    
    protected String replaceHTMLParmAll(String inHTML, String inParmName, String inParmValue) throws Exception {
        
			return CommonRtns.replaceAll(inHTML, inParmName, inParmValue);

    } // end of function



    /* ================================================================================
     * Description: replaceHTMLParm
     * 
     * Replaces the first occurrence of a template tag found from the start
     * position with the given value.
     * 
     * @param  inHTML    current working HTML section
     * @param  inParmName   parameter name
     * @param  inParmValue  parameter value
     * @param  inStartPos   starting search position
     * 
     * @return   updated HTML section with replacement tag
     ================================================================================ */
    protected String replaceHTMLParm(String inHTML, String inParmName, String inParmValue, int inStartPos) throws Exception {
        
        try {
            
            if (inHTML == null)
                throw new Exception("inHTML is null in HTMLPage::replaceHTMLParm");
            if (inParmName == null)
                throw new Exception("inParmName is null in HTMLPage::replaceHTMLParm");
                
            // A tag not found from inStartPos leaves the HTML unchanged, and text before
            // inStartPos is never touched. With "a[X]b[X]", tag "[X]", value "V" and start 3, the
            // result is "a[X]bV". A null value is written as the text "null".
            if (inHTML.indexOf(inParmName, inStartPos) < 0)
                return inHTML;
            else
                return new StringBuffer().append(inHTML.substring(0, inHTML.indexOf(inParmName, inStartPos)))
                                         .append(inParmValue)
                                         .append(inHTML.substring(inHTML.indexOf(inParmName, inStartPos) + inParmName.length(), inHTML.length())).toString();
                
        } catch (Exception lobjException) {

            // Null arguments are reported as this template error too, with the cause appended
            // without a separator.
            throw new Exception("HTML Template format error: missing or bad token" + lobjException.getMessage());

        }
        
    } // end of function

    /* ================================================================================
     * Description: msProcessNavBarTags
     * 
     * Expands the nav-bar tags of every template section with the allowed nav bar
     * items (optionally limited by the tag="" attribute) and fills in the element
     * tokens and link set markers.
     * 
     * @param    aobjHTMLTemplate   multi-section HTML.
     * 
     * @return   updated template
     ================================================================================ */        
    private HTMLTemplate msProcessNavBarTags(HTMLTemplate aobjHTMLTemplate) throws Exception {
        
        String lsNavBarDefinition = null;
        String lsEndOfHTMLString = null;
        String lsSectionKey = null;
        String lsSectionData = null;
        boolean lbAtLeastOneNavbar = false;
        boolean lbNavbarTag = false;
        String lsStartTag = "<op:nav-bar";
        String lsEndTag = "</op:nav-bar>";
        String lsNavBarActive = mobjAppReqBlock.getActiveCategory();
        String lsSecMask = (String) mobjAppReqBlock.getHttpSession().getAttribute(mobjAppGlobal.getServletName().trim() + "-SecMask");
                          
        // Each section is processed on its own and written back, so a nav-bar tag must open and
        // close within one section.
        Enumeration lobjHTMLSectionKeys = aobjHTMLTemplate.getHTMLSection().keys();
        
        
        while (lobjHTMLSectionKeys.hasMoreElements()) {
           lsSectionKey = (String) lobjHTMLSectionKeys.nextElement();
           lsSectionData = (String) aobjHTMLTemplate.getHTMLSection().get(lsSectionKey);
           
           // Each pass expands the first nav-bar tag. The loop ends when no "<op:nav-bar" is left
           // past the first character of the section.
           while (lsSectionData.indexOf(lsStartTag) > 0) { // replace all nav bars in this section
                             
                lbNavbarTag = true;
                String lsNavBarTagName = null;
                
                try {

              // get nav bar tag name, if it exists
                  if (lsSectionData.indexOf("op:nav-bar tag=\"") > -1) {
                    lsNavBarTagName = lsSectionData.substring(lsSectionData.indexOf("op:nav-bar tag=\"") + "op:nav-bar tag=\"".length());  
                    lsNavBarTagName = lsNavBarTagName.substring(0, lsNavBarTagName.indexOf("\""));
                    if (AppLogger.logger.isDebugEnabled())
                		AppLogger.logger.debug("Retrieved Nav Bar Tag Name: " + lsNavBarTagName);
                    lsStartTag = lsStartTag + " tag=\"" + lsNavBarTagName + "\">";
                  } else {
                    lsStartTag = lsStartTag + ">";
                     }
                  
                } catch (Exception lobjTagException) {
                    throw new Exception("Unable to read nav bar tag name."); 
                }
                	

                // The text between the start tag and the first end tag is the per-item definition.
                // The section is cut before the tag, one copy of the definition is appended per
                // shown item, and the text after the end tag is put back at the end. For
                // "A<op:nav-bar><li>[NAV_NAME]</li></op:nav-bar>Z" with items Home and Reports,
                // the section becomes "A<li>Home</li><li>Reports</li>Z".
                lsNavBarDefinition = lsSectionData.substring(lsSectionData.indexOf(lsStartTag) + lsStartTag.length(), lsSectionData.indexOf(lsEndTag));
                lsEndOfHTMLString = lsSectionData.substring(lsSectionData.indexOf(lsEndTag) + lsEndTag.length());

                lsSectionData = lsSectionData.substring(0, lsSectionData.indexOf(lsStartTag));
                List lmNavBarList = mobjAppGlobal.getXMLNavBar().getNavBarList();
                
                if (!lmNavBarList.isEmpty()) { // at least one nav bar item exists
                    lbAtLeastOneNavbar = true;
                    ListIterator i = lmNavBarList.listIterator();
                    
                    while (i.hasNext()) {
                        
                        // Items hidden by the user's security mask, or tagged differently from a
                        // named nav bar, add nothing.
                        XMLNavBarItem lobjXMLNavBarItem = (XMLNavBarItem) i.next();
	    
                        // retrieve an allowable and (if applicable) tagged nav item
						if (lobjXMLNavBarItem.isNavBarItemAllowed(lsSecMask) && (lsNavBarTagName == null || lobjXMLNavBarItem.getNavBarTagName().equals(lsNavBarTagName))) {

                       // for each item, add to the current section of HTML
		                  lsSectionData = lsSectionData + lsNavBarDefinition;

                          // insert link
                          if (lsSectionData.indexOf("[NAV_LINK]") > 0) {                          
                              // Tokens are replaced across the whole section, but copies appended
                              // earlier have no tokens left, so the replacement lands in the copy
                              // just added. An explicit link gets "ESEC=" appended with no
                              // separator, so the link text needs to end in "?" or "&". Items with
                              // neither a link nor a target element link to their category list;
                              // category "Sales" gives "?A=ElementListXML&ESEC=Sales".
                              if (lobjXMLNavBarItem.getNavBarLink() != null)
                                  lsSectionData = replaceHTMLParm(lsSectionData, "[NAV_LINK]", lobjXMLNavBarItem.getNavBarLink() + 
							                                                               "ESEC=" + lobjXMLNavBarItem.getNavBarCategory());
                              else if (lobjXMLNavBarItem.getNavBarLinkToElement() != null && !lobjXMLNavBarItem.getNavBarLinkToElement().equals("")) {

                                    String[] lsElementLink = null;

                                    try {
                                        // The element link is built once and kept on the item, so
                                        // later uses of the same item skip the element lookup. If
                                        // the lookup fails, the item gets an empty link instead of
                                        // failing the page.
                                        if (lobjXMLNavBarItem.getNavBarHyperlink() == null) { 
                                            lsElementLink = getLink(lobjXMLNavBarItem.getNavBarLinkToElement(), lobjXMLNavBarItem.getNavBarLinkToStep(), false);
                                            lobjXMLNavBarItem.setNavBarHyperlink(lsElementLink);
                                        } else
                                            lsElementLink = lobjXMLNavBarItem.getNavBarHyperlink();	

                                        lsSectionData = replaceHTMLParm(lsSectionData, "[NAV_LINK]", lsElementLink[0] + lsElementLink[1] + "&ESEC=" + lobjXMLNavBarItem.getNavBarCategory());

                                    } catch (Exception lobjException) {
                                        lsSectionData = replaceHTMLParm(lsSectionData, "[NAV_LINK]", "");
                                    }
                                    
                                } else
                                    lsSectionData = replaceHTMLParm(lsSectionData, "[NAV_LINK]", "?A=ElementListXML&ESEC=" + lobjXMLNavBarItem.getNavBarCategory());

                            }
                               
                          // nav bar name				                
                        if (lsSectionData.indexOf("[NAV_NAME]") > 0) 
                              lsSectionData = replaceHTMLParm(lsSectionData, "[NAV_NAME]", lobjXMLNavBarItem.getNavBarName());
                                 
				        // nav bar category
                        if (lsSectionData.indexOf("[NAV_ID]") > 0)
				          		lsSectionData = CommonRtns.replaceAll(lsSectionData, "[NAV_ID]", lobjXMLNavBarItem.getNavBarCategory());

					          // nav bar style
                          if (lsNavBarActive.equals("") && lobjXMLNavBarItem.isNavBarDefault())
                             lsSectionData = CommonRtns.replaceAll(lsSectionData, "[NAV_STYLE_ID]", lobjXMLNavBarItem.getNavBarActiveStyleID());
                          else {
                            // When no category is active, the default item gets the active style.
                            // Otherwise only the item whose category matches the active one gets
                            // it, and every other item gets an empty style ID.
                            if (lobjXMLNavBarItem.getNavBarCategory().equals(lsNavBarActive))
                                lsSectionData = CommonRtns.replaceAll(lsSectionData, "[NAV_STYLE_ID]", lobjXMLNavBarItem.getNavBarActiveStyleID());			                
                             else
                                lsSectionData = CommonRtns.replaceAll(lsSectionData, "[NAV_STYLE_ID]", "");
                            }

                      		lobjXMLNavBarItem = null;
                      		
                      	} // if navbar and tag are valid

                    } // end of while more nav bar items

                } 

                // Runs before the text after the end tag is put back. Any [NAV_NAME] left in the
                // expanded part is blanked, while tokens further on in the section are kept for
                // the next pass.
                lsSectionData = CommonRtns.replaceAll(lsSectionData, "[NAV_NAME]", "");                                   
		        lsSectionData = new StringBuffer().append(lsSectionData).append(lsEndOfHTMLString).toString();
                lmNavBarList = null;

             // The start tag was extended with the name or ">" for this tag, so it is reset before
             // the next nav bar is searched.
             lsStartTag = "<op:nav-bar";
           
	     } // end of while more navigation bar tags

          // Element tokens and link set markers are filled once per section, after all nav bars,
          // and only when an element is set. Link set markers get the prefix "elementID:step:".
          // With element "ORD" at step 2, "<!--linkset main-->" becomes "<!--linkset
          // ORD:2:main-->" and "<!--linkset end main-->" becomes "<!--linkset end ORD:2:main-->".
          if (mobjXMLElement != null && (lsSectionData.indexOf("[ELEMENT") > -1 || lsSectionData.indexOf("<!--linkset") > -1)) {
              lsSectionData = CommonRtns.replaceAll(lsSectionData, "[ELEMENT]", mobjXMLElement.getElementName());
              lsSectionData = CommonRtns.replaceAll(lsSectionData, "[ELEMENT_ID]", mobjXMLElement.getElementID());
              lsSectionData = CommonRtns.replaceAll(lsSectionData, "[ELEMENT_STEP_ID]", CommonRtns.itoa(mobjXMLElement.getStepNumber()));
			  // End markers are parked as "<!--linkset::END::" first. Otherwise the next replace,
			  // which matches "<!--linkset ", would also put the prefix in front of the word "end"
			  // in every end marker.
			  lsSectionData = CommonRtns.replaceAll(lsSectionData, "<!--linkset end", "<!--linkset::END::");
			  lsSectionData = CommonRtns.replaceAll(lsSectionData, "<!--linkset ", "<!--linkset " + mobjXMLElement.getElementID() + ":" + CommonRtns.itoa(mobjXMLElement.getStepNumber()) + ":" );  
			  lsSectionData = CommonRtns.replaceAll(lsSectionData, "<!--linkset::END:: ", "<!--linkset end " + mobjXMLElement.getElementID() + ":" + CommonRtns.itoa(mobjXMLElement.getStepNumber()) + ":" );
             }

          aobjHTMLTemplate.setHTMLSection(lsSectionKey, lsSectionData);

	   } // end of while more sections;
           
        return aobjHTMLTemplate;
        
    } // end of function

    /* ================================================================================
     * Description: getReportTemplates
     * 
     * This function is called by a Response Object to open the source HTML
     * template (HTMLTemplate class).  After retrieving the HTMLTemplate object,
     * the Object can access individual sections with getSection(String).
     * 
     * @param  lsTemplate  the html template file name.
     * @param  lsFileExtension  the html template file extension.
     * @param  isResultTemplate  use the result template's window links.
     * 
     * @return   the template name without the file extension
     ================================================================================ */         
    public String getReportTemplates(String lsTemplate, String lsFileExtension) throws Exception {
    	
		return getReportTemplates(lsTemplate, lsFileExtension, false);

	}
            
    public String getReportTemplates(String lsTemplate, String lsFileExtension, boolean isResultTemplate) throws Exception {
        
		String[] arrayTemplates;                    // string array of template names
        
        // get generic HTML Template, then parse out by sections
        if (lsTemplate != null && lsTemplate.trim().length() != 0) {

            // Template names are lower-cased before the path is built, so the file name opened is
            // always lower case.
            lsTemplate = lsTemplate.toLowerCase();
        		
        		arrayTemplates = new String[1];
	        	// A name with an extension keeps it when lsFileExtension is null, so "Orders.HTM"
	        	// opens "<path>orders.htm". Otherwise the extension is swapped, so "orders.htm"
	        	// with "xml" opens "<path>orders.xml". A name without a dot gets the given
	        	// extension. In every case the returned name is "orders".
	        	if (lsTemplate.indexOf('.') > 0) {
	   	          if (lsFileExtension == null) {
	   	          	// template name already carries its extension
	          	  arrayTemplates[0] =  mobjAppReqBlock.getTemplatePath() + lsTemplate;
		            lsTemplate = lsTemplate.substring(0, lsTemplate.indexOf('.'));
	   	          }
	   	          else {
	   	          	// replace the extension of the template name
		            lsTemplate = lsTemplate.substring(0, lsTemplate.indexOf('.'));
		            arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + lsTemplate + "." + lsFileExtension;	
	   	          	}
	       	}
	        else 
	        		arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + lsTemplate + "." + lsFileExtension;

	        // Nav bars are expanded right after opening, so every section already has its element
	        // tokens and link set prefixes when response objects read it.
	        mobjHTMLTemplate.openTemplate(arrayTemplates);
			
            mobjHTMLTemplate = msProcessNavBarTags(mobjHTMLTemplate);
			
            if (mobjXMLElement != null) {
            	// Result-template links replace the list, while element links are added to
            	// whatever it already holds.
            	if ( isResultTemplate && mobjXMLElement.getResultHasWindowLinks() ) {
	            	mmElementWindowLinksList.clear();
	            	mmElementWindowLinksList.addAll(mobjXMLElement.getResultTemplateWindowLinks());
				} else if (mobjXMLElement.getHasWindowLinks()) // for common links
		                mmElementWindowLinksList.addAll(mobjXMLElement.getElementWindowLinks());
            	}

        }
        else
          throw new TemplateNotSpecifiedException("Template name is missing in XML Configuration file");
        return lsTemplate;
        
    } // end of function


    /* ================================================================================
     * Description: createPageHeader
     * 
     * This function is called by a Response Object to write the page header section
     * of the source HTML template (HTMLTemplate class).
     * 
     * @param  inHTMLSectionPage  the template section page name.
     ================================================================================ */         
    protected void createPageHeader(String inHTMLSectionPage) throws Exception {

        try {

            // Section keys are "<page in lower case>.common header", so page "Grid" reads
            // "grid.common header".
            writeResponse(mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".common header"));

        } catch (Exception lobjException) {
            throw new Exception("Unable to create page header.  Error: " + lobjException.getMessage());
        }

    } // end of function

    protected void createRequiredNote(String inHTMLSectionPage) throws Exception {

        try {

            // Same key scheme, using ".required note".
            writeResponse(mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".required note"));

        } catch (Exception lobjException) {
            throw new Exception("Unable to create 'required fields' note.  Error: " + lobjException.getMessage());
        }

    } // end of function

    /* ================================================================================
     * Description: createPageFooter
     * 
     * This function is called by a Response Object to write the page footer section
     * of the source HTML template (HTMLTemplate class).
     * 
     * @param  inHTMLSectionPage  the template section page name.
     ================================================================================ */            
    protected void createPageFooter(String inHTMLSectionPage) throws Exception {

        try {

            writeResponse(mobjHTMLTemplate.getHTMLSection(inHTMLSectionPage.toLowerCase() + ".common footer"));

        } catch (Exception lobjException) {
            throw new Exception("Unable to create page footer.  Error: " + lobjException.getMessage());
        }

    } // end of function


    /* ================================================================================
     * Description: getXMLElement
     * 
     * Looks up the element of the current request and registers it as the
     * user element.
     * 
     * @return   the element object.
     ================================================================================ */
    protected XMLElement getXMLElement() throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        // The element and step come from the request. Registering the element also sets its step
        // initialization parameters for this request.
        lobjXMLElement = lobjXMLElementSelection.getElement(mobjAppReqBlock.getHTTPParmset().getElementID(),
                mobjAppReqBlock.getHTTPParmset().getStep(), 0);
		mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));
		mobjAppReqBlock.setStepInitializationParameters(lobjXMLElement);
		
        return lobjXMLElement;

    } // end of function

    protected XMLElement getXMLElement(int aiStep) throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        lobjXMLElement = lobjXMLElementSelection.getElement(mobjAppReqBlock.getHTTPParmset().getElementID(),
                															aiStep);
		mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));
		mobjAppReqBlock.setStepInitializationParameters(lobjXMLElement);
		
        return lobjXMLElement;

    } // end of function


    /* ================================================================================
     * Description: getXMLElement
     * 
     * Looks up the given element and step and registers it as the user element.
     * 
     * @param  asElementID  element ID.
     * @param  aiStep       step number.
     * 
     * @return   the element object.
     ================================================================================ */
    protected XMLElement getXMLElement(String asElementID, int aiStep) throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        lobjXMLElement = lobjXMLElementSelection.getElement(asElementID, aiStep);
        
        mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));
		mobjAppReqBlock.setStepInitializationParameters(lobjXMLElement);

        return lobjXMLElement;

    } // end of function


    /* ================================================================================
     * Description: getXMLElementNoStepParms
     * 
     * Looks up the given element and step and registers it as the user element,
     * without setting the step initialization parameters.
     * 
     * @param  asElementID  element ID.
     * @param  aiStep       step number.
     * 
     * @return   the element object.
     ================================================================================ */
    protected XMLElement getXMLElementNoStepParms(String asElementID, int aiStep) throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        // Registers the element but leaves the request's step initialization parameters untouched.
        lobjXMLElement = lobjXMLElementSelection.getElement(asElementID, aiStep);
		mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));

        return lobjXMLElement;

    } // end of function


    protected XMLElement getXMLElement(String asElementID, String asStepID) throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        lobjXMLElement = lobjXMLElementSelection.getElement(asElementID, asStepID, 0);
		mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));
		mobjAppReqBlock.setStepInitializationParameters(lobjXMLElement);

        return lobjXMLElement;

    } // end of function

    protected XMLElement getXMLElementNoStepParms(String asElementID, String asStepID) throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        lobjXMLElement = lobjXMLElementSelection.getElement(asElementID, asStepID, 0);
		mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));

        return lobjXMLElement;

    } // end of function

    protected XMLElement getXMLElementWelcomePage() throws Exception {

        XMLElementSelection lobjXMLElementSelection;
		XMLElement       lobjXMLElement;             // element object

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        lobjXMLElement = lobjXMLElementSelection.getWelcomePageElement();
		mobjAppReqBlock.setUserElement(new UserElement(lobjXMLElement));
		mobjAppReqBlock.setStepInitializationParameters(lobjXMLElement);

        return lobjXMLElement;

    } // end of function



    /* ================================================================================
     * Description: getXMLElementXLink
     * 
     * Looks up a linked element without registering it as the user element.
     * 
     * @param  asElementID  element ID.
     * @param  aiStep       step number.
     * 
     * @return   the element object.
     ================================================================================ */
    protected XMLElement getXMLElementXLink(String asElementID, int aiStep) throws Exception {

        XMLElementSelection lobjXMLElementSelection;

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        // Only looks the element up; the request's user element stays as it was. getLink uses
        // this, so building links never changes the request's user element.
        return lobjXMLElementSelection.getElement(asElementID, aiStep);

    } // end of function


    protected XMLElement getXMLElementXLink(String asElementID, String asStepID) throws Exception {

        XMLElementSelection lobjXMLElementSelection;

        lobjXMLElementSelection = new XMLElementSelection(mobjAppGlobal,
                                                  mobjAppReqBlock,
                                                  mobjAppGlobal.getConfigFileName());

        return lobjXMLElementSelection.getElement(asElementID, asStepID, 0);

    } // end of function


    /* ================================================================================
     * Description: prepareResponseString
     * 
     * Builds the final response text from the string writer: optional whitespace
     * compression, window link insertion and removal of unused link sets.
     * 
     * @param  compress  compress whitespace if the application allows it.
     * 
     * @return   the response text.
     ================================================================================ */
     protected String prepareResponseString(boolean compress) throws Exception {
       try {
			// Works on a copy of the string writer's text, so the writer still holds the
			// uncompressed text afterwards.
			String lsOutText = mobjStringWriter.toString().trim();

			// Compression folds every run of two or more whitespace characters into one space,
			// including line breaks and runs inside preformatted text; "a \n\t b" becomes "a b".
			if ( this.mobjAppGlobal.getCompressOutput() && compress ) {
				//Compile the regular expression
				Pattern pattern = Pattern.compile("\\s{2,}");
				//Replace all runs of two or more whitespace characters with a single space
				Matcher matcher = pattern.matcher(lsOutText);
				lsOutText = matcher.replaceAll(" ");
			}

    			// add links when the output goes to the screen
			if ((mobjAppReqBlock.getOutputDestination() == 0) && 
						(mmElementWindowLinksList.isEmpty() != true) ) {
				// Window links are filled in only for output destination 0 with at least one link.
				// Other output just has its link sets commented out, and msInsertWindowLinks also
				// comments out the sets it leaves unfilled.
				lsOutText = msInsertWindowLinks(lsOutText);
				}
			else{
             	// manage empty link-sets
             	lsOutText = removeUnusedLinkset(lsOutText);
             	}

        	// replace link prompts, if any
        		lsOutText = CommonRtns.replaceAll(lsOutText, "[LINK-PROMPT]", "");

			// Once new output is prepared, any cached copy of this element's page is dropped when
			// publishing is on.
			if ( mobjXMLElement != null && mobjAppGlobal.getPublish() )
				mobjHTMLPublisher.invalidatePublishedHTML(mobjXMLElement);
		
			return lsOutText;
			
    	} catch (Exception lobjException) {
	            throw new Exception("Unable to prepare HTML response.  Error: " + lobjException.getMessage());
    	}
        
    } // end of function

    /* ================================================================================
     * Description: writeResponse
     * 
     * Description:  Write the String of response HTML to the String writer.
     * 
     * @param  asOutText  text to write.
     ================================================================================ */

    public void writeResponse(String asOutText) throws Exception {
        
        try {

            // [SYSTEM_DATE] is replaced per written chunk, so a tag split across two writes stays
            // in the output.
            asOutText = asOutText.replaceAll("\\[SYSTEM_DATE\\]", CommonRtns.gfsGetCurrentDateTime());
            
            // Throws after writeCSV, or publish with clearing, has released the string writer.
            mobjStringWriter.write(asOutText);

        } catch (Exception lobjException) {
            
  	        AppLogger.logger.error("Unable to write response to user. Error: " + lobjException.getMessage());  		            
            
            throw new Exception("Unable to write response to user.");

        }
        
    } // end of function
        
                            
    /* ================================================================================
     * Description: writeToPrintWriter
     * 
     * Description:  Write the response HTML to the print writer and close it.  This
     * is typically the final step of a Response Object class.
     * 
     * @param  compress  compress whitespace if the application allows it.
     ================================================================================ */
    protected void writeToPrintWriter() throws Exception {
        writeToPrintWriter(true);
    }

    /**
     * Closes and drops the print writer, so this can run only once per instance. Use
     * appendToPrintWriter for repeated output.
     */
    protected void writeToPrintWriter(boolean compress) throws Exception {
    
      try {

			String lsOutText = prepareResponseString(compress);

            mobjPrintWriter.println(lsOutText);

			if ( mobjXMLElement != null && mobjAppGlobal.getPublish() )
				mobjHTMLPublisher.invalidatePublishedHTML(mobjXMLElement);
			
            mobjPrintWriter.close();
            mobjPrintWriter = null;
            
			if(!mobjAppGlobal.getPublish()) {
				mobjStringWriter.flush();
			}
            
			lsOutText = null; // clear memory

			AppLogger.logger.debug("Writing response to user.");
				

      } catch (Exception lobjException) {

        throw new Exception(lobjException.getMessage());

      }
      
    } // end of function
    

    /* ================================================================================
     * Description: appendToPrintWriter
     * 
     * Description:  Append the response HTML to the print writer without closing it,
     * for output that goes to a long-living PrintWriter.
     ================================================================================ */
    protected void appendToPrintWriter() throws Exception {
  
      try {

			String lsOutText = prepareResponseString(true);

            // Leaves the print writer open and keeps the string writer, so the next call writes
            // the same text again unless the string writer is replaced.
            mobjPrintWriter.println(lsOutText);

			if ( mobjXMLElement != null && mobjAppGlobal.getPublish() )
				mobjHTMLPublisher.invalidatePublishedHTML(mobjXMLElement);
			
			lsOutText = null; // clear memory

      } catch (Exception lobjException) {

        throw new Exception(lobjException.getMessage());

      }
      
    } // end of function
    

    /* ================================================================================
     * Description: closePrintWriter
     * 
     * Description:  Close the response print writer, if not closed in 
     * writeToPrintWriter().
     ================================================================================ */

    protected void closePrintWriter_UNUSED() throws Exception {
  
      try {

               // close the response print writer
                mobjPrintWriter.close();
                mobjPrintWriter = null;
			if(!mobjAppGlobal.getPublish())
				mobjStringWriter = null;
			
                   
        } catch (Exception lobjException) {
              throw new Exception(lobjException.getMessage());
            }
            
           
    } // end of function

    /* ================================================================================
     * Description: writePDF
     * 
     * Description:  Render the XSL-FO response as PDF and write it to the response
     * output stream, optionally archiving a copy in the publish path.
     * 
     * @param  asArchiveFileName  file name (without extension) of the archived copy.
     ================================================================================ */
    protected void writePDF(String asArchiveFileName) throws Exception {

	    FileOutputStream outFile;
		byte[] 			 lobaContent;
		
		
    	try {
								
			Driver driver = null;
						
			// The whole XSL-FO text is rendered in memory. The constructors never set
			// mobjOutStream; it must hold a stream before this call, because the PDF bytes are
			// read back from it.
			BufferedReader inBufferedReader = new BufferedReader(new StringReader(mobjStringWriter.toString().trim()));
						
			try {
				driver = new Driver(new InputSource(inBufferedReader), mobjOutStream);
			} catch (Exception lobjDriverException) {
				AppLogger.logger.error("PDF Driver Error=" + lobjDriverException.getMessage());
			}

			Logger logger = new ConsoleLogger(2);
								
			MessageHandler.setScreenLogger(logger);
			driver.setLogger(logger); 
			driver.setRenderer(1); // PDF output
			driver.run();
								
			lobaContent = mobjOutStream.toByteArray();
			mobjAppReqBlock.getHttpServletResponse().setContentType("application/pdf");
			mobjAppReqBlock.getHttpServletResponse().setHeader("Content-disposition", "attachment; filename=document.pdf");
			// The content length comes from the buffered bytes, so the whole PDF is built before
			// anything is sent.
			mobjAppReqBlock.getHttpServletResponse().setContentLength(lobaContent.length);
  			mobjAppReqBlock.getHttpServletResponse().getOutputStream().write(lobaContent); 
  			
  			// Package type "PDF and File" (any case) also writes a copy to "<publish
  			// path><separator><asArchiveFileName>.pdf", so "report1" gives ".../report1.pdf". The
  			// copy is written after the response body and before the response stream is closed.
  			if(mobjXMLElement.getPackageType() != null && mobjXMLElement.getPackageType().equalsIgnoreCase("PDF and File")) {
  				outFile = new FileOutputStream(mobjAppGlobal.getPublishPath()+System.getProperty("file.separator")+asArchiveFileName+".pdf");
  				outFile.write(lobaContent); 
				outFile.close();
  			} 
  			                                
  			// The response stream is closed here, so nothing more can be sent for this request.
  			mobjAppReqBlock.getHttpServletResponse().getOutputStream().flush();
  			mobjAppReqBlock.getHttpServletResponse().getOutputStream().close();
			if(!mobjAppGlobal.getPublish())
				mobjStringWriter = null;
			
		} catch (Exception lobjException) {
			throw new Exception("Unable to create PDF.  Error: " + lobjException.getMessage());	
		}
		lobaContent = null;
	} // end of function

    /* ================================================================================
     * Description: writeCSV
     * 
     * Description:  Write CSV with line delimiters to out stream, collapsing
     * runs of line breaks.
     ================================================================================ */
    protected void writeCSV() throws Exception {

    try {

    	String lsOutText = prepareResponseString(true);
    	
		//Compile the regular expression (templates are read with this platform's line breaks)
		Pattern pattern = Pattern.compile("(" + System.getProperty("line.separator") + "){2,}");
		//Replace all runs of two or more line breaks with a single line break
		Matcher matcher = pattern.matcher(lsOutText);
		lsOutText = matcher.replaceAll(System.getProperty("line.separator"));

		mobjPrintWriter.println(lsOutText);

		if ( mobjXMLElement != null && mobjAppGlobal.getPublish() )
			mobjHTMLPublisher.invalidatePublishedHTML(mobjXMLElement);
			
        // Closes and drops both writers, so this is the last output of the instance.
        mobjPrintWriter.close();
        mobjPrintWriter = null;
        mobjStringWriter = null;
	    lsOutText = null; // clear memory

	    } catch (Exception lobjException) {
	
	      throw new Exception("Unable to create CSV.  Error: " + lobjException.getMessage());
	
	    }
	} // end of function

    /**
     * Returns the item unchanged; subclasses can override it to decorate cells.
     */
    protected String appendToCell(String asItem, int thisCol, int aiColumnCount) {
        return asItem;
    }

    public StringWriter getStringWriter() {
        return mobjStringWriter;
    }
    
    
    
    protected void setRelativeResultSetIndex(int aiRsIndex) {
        miRsIndex = aiRsIndex;
    }
    
    
    
    /* ================================================================================
     * Description: msBuildSessionResultsKeyXML
     * 
     * This function is called by all Response Objects which produce results from a
     * query.  The current parameter values are resolved, the report sub-title is
     * built and the SessionResultsKey is generated.
     * 
     * @param  aobjHttpSession   HTTP session object
     * @param  aobjXMLElement       element object
     * @param  asQueryType       query type (select, ntlm, ldap, ...)
     ================================================================================ */            
    protected void msBuildSessionResultsKeyXML(HttpSession aobjHttpSession, XMLElement aobjXMLElement, String asQueryType) throws Exception {

        UserElement      lobjUserElement;
		String           lsParmString = "(";			// actual JDBC parameter string
        List             lmElementParameterList = null;               // information about each parameter
        int              liParmCount = 0;               // how many parameters?

        // The query lookup, the parameter loop and the key creation each only log their own
        // errors, so this method can return normally with a key built from partial values. Only
        // errors outside those three blocks reach the outer handler.
        try {

            // use later to verify element parameter values...
            lobjUserElement = mobjAppReqBlock.getUserElementReference();	     

            XMLQueryObject lobjXMLQueryObject = null;
            
            
            // ----- get query object for query type -----
            try {
            	
	      		if (aobjXMLElement.hasQuery()) {
                    lobjXMLQueryObject = (XMLQueryObject) aobjXMLElement.getElementQueries().get(asQueryType);
                    
                    if (lobjXMLQueryObject == null) 
	                   throw new Exception("Unable to locate '" + asQueryType + "' query");
	                    
	                lmElementParameterList = lobjXMLQueryObject.getElementParameters();
	                liParmCount = lobjXMLQueryObject.getParameterCount(); 
	                
		          } else {
				  	lmElementParameterList = aobjXMLElement.getElementParameters();
		            liParmCount = aobjXMLElement.getParameterCount();
                  }
                  
              } catch (Exception lobjException) {
                  // A missing query is only logged. The parameter count then stays 0, and the key
                  // below is built without parameter values.
                  AppLogger.logger.error("Error getting query object or its parameters.  Error: " + lobjException.getMessage());
              }
            

            // ----- loop through all parameters, resolving each value -----
            String lsParmID = null;
            String lsParmName = null;
            String lsParmValue = null;
            sSubTitle = "";
            // One slot per declared parameter, filled in list order, so the key sees the values in
            // the same order as the parameter list.
            String[] lsParms = new String[liParmCount];
            boolean allowCaret = true;
			
			// LDAP values keep their carets, since cleanParameter splits "value^display" only when
			// allowCaret is true.
			if (asQueryType.equalsIgnoreCase("ldap"))
          		allowCaret = false;
            
            try {
            		
                if ((lmElementParameterList != null) && (liParmCount != 0)) {
  
                    // loop through parameters
                    int liParm = 0;
                    ListIterator i = lmElementParameterList.listIterator();
	    
                    while (i.hasNext()) {
	    
                        XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) i.next();
	    
                        // add one parameter holder
                        lsParmString = lsParmString + "?,";
   
                        String lsParmField = lobjXMLElementParameter.getParameterID();
	    
                        // Sources are tried in a fixed order, and the first one with a value wins:
                        // the caller's map from setParameters, the request, the static value in
                        // the XML, the value saved on the user element by an earlier request, the
                        // XML default, and finally the empty string. liParmSource follows this
                        // order and is used only for the debug log.
                        int liParmSource = 0;
                        
                        // first, if the caller has provided a value, use it
                        if (mmParameters != null && mmParameters.containsKey(lsParmField)) {
                        	// Values in the caller's map must be com.ralrazo.db.SQLParm. Any other
                        	// type fails this cast; the failure is only logged below, and the
                        	// remaining parameters are skipped.
                        	lsParmValue = ((com.ralrazo.db.SQLParm) mmParameters.get(lsParmField)).getParmValue();
                        	liParmSource = 0;
                        } else

                        if (mobjAppReqBlock.getHTTPParameters().get(lsParmField) != null) {
                            // if it exists, grab the parameter from the HTTPParms
                            lsParmValue = (String) mobjAppReqBlock.getHTTPParameters().get(lsParmField);
                        	liParmSource = 1;

                        } else if (!lobjXMLElementParameter.getParameterStaticValue().equals("")) {
                            // is a static value offered?					
                            lsParmValue = lobjXMLElementParameter.getParameterStaticValue();
                        	liParmSource = 2;
                            
                        } else if (!lobjUserElement.getParameter(lsParmField).equals("")) {
                            // is there a saved parameter for redisplay purposes?
                            lsParmValue = lobjUserElement.getParameter(lsParmField);
                     	liParmSource = 3;

                     } else if (!lobjXMLElementParameter.getParameterDefaultValue().equals("")) {
                            // was a value set in the XML as a default?
                            lsParmValue = lobjXMLElementParameter.getParameterDefaultValue();
                        	liParmSource = 4;

                        } else 
                            lsParmValue = "";					
	    
                        String[] lsParmAttributes = cleanParameter(lsParmField, lsParmValue, allowCaret); 
   			       
                        lsParmID = lsParmAttributes[0];
                        lsParmName = lsParmAttributes[1];
                        lsParmValue = lsParmAttributes[2];
                        
                        if (AppLogger.isDeepDebug()) logParameterDebugInfo(lsParmField, lsParmValue, liParmSource);
                        
                        // The bound value is saved on the user element, so a later request without
                        // this parameter can reuse it as the fourth source above.
                        lobjUserElement.addParameter(lsParmField, lsParmAttributes[0]);
                        lsParms[liParm++] = lsParmAttributes[0];
    			       
                        String lsFieldType = lobjXMLElementParameter.getParameterType();
    			       
    			               // Hidden and password fields and the ToExcel switch never appear in
    			               // the subtitle, so their values are not shown on the report.
    			               if (lobjXMLElementParameter.getSubtitleText() != null &&
	    		       	       !lsFieldType.equalsIgnoreCase("HIDDEN") &&
						       !lobjXMLElementParameter.getParameterID().equals("ToExcel") &&
                               !lsFieldType.equalsIgnoreCase("PASSWORD")) {

                                // "{value}" in the subtitle text is replaced by the display name,
                                // so text "Region: {value}" with name "East" adds "Region: East"
                                // and three spaces. Without the token, combos show only the name.
                                // Checkboxes show the text when the value is "ON" in any case, or
                                // "Does not " plus the text otherwise. Other types show the text,
                                // a space and the name.
                                if (lobjXMLElementParameter.getSubtitleText().indexOf("{value}") > -1) {
    			       	        sSubTitle = CommonRtns.replaceAll(sSubTitle + lobjXMLElementParameter.getSubtitleText(), "{value}", lsParmName) + "   ";
                                } else {
                                    if (lsFieldType.equalsIgnoreCase("COMBO")) 
                                        sSubTitle = sSubTitle + lsParmName + "   ";
                                    else if (lsFieldType.equalsIgnoreCase("CHECKBOX")) {
                                      if (lsParmValue != null && lsParmValue.equalsIgnoreCase("ON"))  
                                           sSubTitle = sSubTitle + lobjXMLElementParameter.getSubtitleText() + "   ";
                                       else
                                           sSubTitle = sSubTitle + "Does not " + lobjXMLElementParameter.getSubtitleText() + "   ";
                                    } else
                                       if (lsParmValue != null)	
                                         sSubTitle = sSubTitle + lobjXMLElementParameter.getSubtitleText() + " " + lsParmName + "   ";
                                       else
                                           sSubTitle = sSubTitle + lobjXMLElementParameter.getSubtitleText() + "* EMPTY *" + "   ";
                                    }				     
    			       	}

                } // end of while more parameters
	    
                // Drops the trailing comma, so three parameters give "(?,?,?," and then "(?,?,?)".
                // With no parameters the string is empty rather than "()".
                lsParmString = lsParmString.substring(0, lsParmString.length() - 1) + ")";
                            
            } else 
                lsParmString = "";

          } catch (Exception lobjException) {
                AppLogger.logger.error("Error setting parameters or creating report sub-title (if applicable)." + lobjException.getMessage());
            }

            // ----- set/overwrite global results key
            try {  

              	// Elements with queries get a key tied to the query type; others get a key from
              	// the parameters alone.
              	if (aobjXMLElement.hasQuery())
                	mobjSessionResultsKey = new SessionResultsKey(mobjAppReqBlock, aobjXMLElement, lsParms, asQueryType);
              	else
                	mobjSessionResultsKey = new SessionResultsKey(mobjAppReqBlock, aobjXMLElement,lsParms);

                mobjSessionResultsKey.setRelativeResultSetIndex(miRsIndex);
            
            } catch (Exception lobjException) {
                AppLogger.logger.error("Error setting session result key.  Error: " + lobjException.getMessage());
            }
            
        
        } catch (Exception lobjException) {
                // Callers test for a null key, so a failure here clears any key left from an
                // earlier call before the error is passed on.
                mobjSessionResultsKey = null;
                throw new Exception("Unable to get or process query. Error: " + lobjException.getMessage());
            }
        

    } // end of function
    
    private void logParameterDebugInfo(String asParmName, String asParmValue, int aiParmSource) {
    	
    	String lsMessage = "Parameter " + asParmName + " (" + asParmValue + ") provided by ";
    	
    	if (aiParmSource == 0) 
    		AppLogger.logger.debug(lsMessage + "package query.");
		else if (aiParmSource == 1)
			AppLogger.logger.debug(lsMessage  + "URL.");
		else if (aiParmSource == 2)
			AppLogger.logger.debug(lsMessage  + "static value.");
		else if (aiParmSource == 3)
			AppLogger.logger.debug(lsMessage  + "user element.");
		else if (aiParmSource == 4)
			AppLogger.logger.debug(lsMessage  + "default XML value.");
		else
			AppLogger.logger.debug("Parameter " + asParmName + " was not provided and is an empty string.");
    }
    
    /**
     * Turns one resolved value into the bound value, the display name and the raw value. The
     * special IDs PG, SecMask, SessionUserID and SessionID, and the value "{session}", are handled
     * before any caret or marker. asParmValue must not be null, because the later branches test
     * its contents.
     */
    protected String[] cleanParameter(String asParmID, String asParmValue, boolean allowCaret) {
            String asParmName = null;
            // The clean value starts out as the parameter ID, so the SessionID branch below
            // matches on the parameter ID, not on its value.
            String asCleanParmValue = asParmID;
            
                      // check for parameters which require calculation/coding
                      if (asParmID.equals("PG") && 
	        			mobjAppReqBlock.getHTTPParameters().get("PG") == null) {
                            asCleanParmValue = "1";
      						asParmValue = "1";
                    } else if (asParmID.equalsIgnoreCase("SecMask")) {
							// SecMask and SessionUserID always come from the session attributes
							// "<servlet>-SecMask" and "<servlet>-UserID", whatever value was
							// resolved for them.
							String lsServletName = mobjAppGlobal.getServletName().trim();
							asCleanParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-" + "SecMask");
							asParmValue = asCleanParmValue;
                    } else if (asParmID.equalsIgnoreCase("SessionUserID")) {
							String lsServletName = mobjAppGlobal.getServletName().trim();
							asCleanParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-" + "UserID");
							asParmValue = asCleanParmValue;
                    }
              else if (asParmValue.equals("{session}")) {
              
							String lsServletName = mobjAppGlobal.getServletName().trim();
                            
                            try {
								asCleanParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-" + asParmID);
                            } catch (Exception lobjException) {
                                AppLogger.logger.debug("Session cookie parameter " + asParmID + " not found");
                                asCleanParmValue = "";
                            }
      						asParmValue = asCleanParmValue;
      
                    } else if (asCleanParmValue.equalsIgnoreCase("SessionID")) {
							// Binds the HTTP session ID.
							String lsServletName = mobjAppGlobal.getServletName().trim();
    						asCleanParmValue = mobjAppReqBlock.getHttpSession().getId();
                                        
                            asParmValue = asCleanParmValue;
                    } else if (allowCaret && asParmValue.indexOf("^") > 0) {
      				asCleanParmValue = asParmValue.substring(0,asParmValue.indexOf("^"));
      				asParmName = asParmValue.substring(asParmValue.indexOf("^")+1);
                    } else {
                      asCleanParmValue = asParmValue;
                      asParmName = asParmValue;
              }
			      
			      // a leading U+FFFA marker turns the value into a wildcard
			      if (asParmValue.length() > 1 && Integer.toHexString(asParmValue.charAt(0)).equalsIgnoreCase("fffa")) {
	     				asCleanParmValue = "%";      
                        asParmName = asParmValue.substring(1);
            }

      			// Callers read the result by index: [0] is the value bound to the query, [1] is
      			// the text shown in the report subtitle, and [2] is the value after any session
      			// lookup, still carrying any caret or marker. [1] stays null for the session-based
      			// branches.
      			String[] lsParms = {asCleanParmValue, asParmName, asParmValue};
		   		return lsParms;
    		} 

    /* ================================================================================
     * Description: msInsertWindowLinks
     * 
     * Inserts window links on a per-template basis, either into link sets or as
     * single [LINK=name] tokens.
     * 
     * @param    asTemplateSection   template section under construction, if any
     
     * @return   String with any inserted links.
     ================================================================================ */    
    private String msInsertWindowLinks(String asTemplateSection) throws Exception {
	    
	    try {
		    
			// Each window link is resolved to text and placed either into its link set or on its
			// [LINK=name] tokens. A set's body is cut out when its first link is met and replaced
			// by a [LINKSET=name] placeholder. The filled sets are put back only after all links
			// are done.
			if (mmElementWindowLinksList != null) {

				Map mmLinkSets = new HashMap();	    						// link set templates, indexed by link set name, same index as HTML
				Map mmLinkSetsHTML = new HashMap();	    					// text for link set after inserts, indexed by link set name, same index as template

				ListIterator i = mmElementWindowLinksList.listIterator();

				while (i.hasNext()) {

					XMLElementWindowLink lobjXMLElementWindowLink = (XMLElementWindowLink) i.next(); 

					String lsLinkElement = "{this}";
					String lsLinkStep = "1";
					String lsLinkAction = null;
					String lsParms = "";
				        boolean lbHasLink = false;                    
				        String lsLinkLayout = null;
					String[] lsLinkText = null;
					String lsResolvedLink = null;
					// The cache key is "elementID:stepName:linkName", e.g. "ORD:Edit:next". The
					// cached text is the finished link, or the filled link set line.
					String lsResolvedLinkKey = mobjXMLElement.getElementID() + ":" + mobjXMLElement.getStepName() + ":" + lobjXMLElementWindowLink.getWindowLinkName();  // current key for this link
					boolean isCachedLink = false;  // use cached link
					boolean allowCachedLink = true;
					boolean isCategoryLink = false;
	 		
					if (mobjAppGlobal.isXMLCached()) {
						lsResolvedLink = mobjAppGlobal.getCachedWindowLink(lsResolvedLinkKey);
						}
					
					// doNotCacheLinks only stops the cache from being read. Finished links without
					// parameters are still stored.
					if (!doNotCacheLinks && lsResolvedLink != null) // go with cache
						isCachedLink = true;

				   if (lobjXMLElementWindowLink != null) {
				     
				      // check to see if the link should be shown
				      lbHasLink = showWindowLink(lobjXMLElementWindowLink.getNoLinkIndicator(), lobjXMLElementWindowLink.getNoLinkWhen());

				      if (lbHasLink && !isCachedLink) {

					      // it's a link, so construct it
					      if (!lobjXMLElementWindowLink.getLinkToCategory().equals("")) {
							isCategoryLink = true;
						    // Category links skip the element lookup. The category is URL-encoded,
						    // so "North East" gives "?A=ElementListXML&ESEC=North+East".
						    lsResolvedLink = "?A=ElementListXML&ESEC=" + URLEncoder.encode(lobjXMLElementWindowLink.getLinkToCategory(), "UTF-8");
							}
					      else if (!lobjXMLElementWindowLink.getLinkToElement().equals("")) {
							// "{this}" links back to the current element. A link with neither a
							// category nor an element points to step 1 of the current element and
							// can still carry paging parameters.
							lsLinkElement = lobjXMLElementWindowLink.getLinkToElement();
							if (lsLinkElement.equalsIgnoreCase("{this}"))
								lsLinkElement = mobjXMLElement.getElementID();
					        lsLinkStep = lobjXMLElementWindowLink.getLinkToStep();
							}
					      else {
					      	// may just want pagination help
							lsLinkElement = mobjXMLElement.getElementID();					      	
					        lsLinkStep = "1";
						  }

				        	} // if link should be displayed
				   }

				      if (lbHasLink) {
			
						// get link name and action for link
						if (!isCachedLink && !isCategoryLink) {
						     
						 		try {
 
                                	lsLinkText = getLink(lsLinkElement, lsLinkStep, false);

				            	// Form links emit one hidden input per parameter. Other links emit
				            	// "&name=value" pairs to be placed inside the URL.
				            	if (lobjXMLElementWindowLink.isFormLink())
				            		lsLinkLayout = "<input type=\"hidden\" name=\"[SOURCE]\" value=\"[VALUE]\">";
				            	else	
					                  lsLinkLayout = "&[SOURCE]=[VALUE]";
			                     								            	
					        ListIterator j = lobjXMLElementWindowLink.getElementWindowLinkParms().listIterator();
					    
				        	while (j.hasNext()) {

				        			// A link with any parameter is never cached, since its values
				        			// can change from request to request.
				        			allowCachedLink = false;
						        XMLElementWindowLinkParm lobjXMLElementWindowLinkParm = (XMLElementWindowLinkParm) j.next();
						        
							 	   	 // Each parameter's [VALUE] is replaced right after its name
							 	   	 // is added, so only the newest pair still carries the token.
							 	   	 String lsParmValue = "";								
							        
							        // parameter name
							        lsParms = lsParms + CommonRtns.replaceAll(lsLinkLayout, "[SOURCE]", lobjXMLElementWindowLinkParm.getLinkSource());

								    // parameter value
						            if (lobjXMLElementWindowLinkParm.getLinkType().equalsIgnoreCase("field")) {
										
										try {
											// Field parameters become a JavaScript expression
											// reading theForm.<source>.value. The link must
											// therefore sit in a double-quoted JavaScript string
											// on a page where a form variable named theForm
											// exists.
											lsParmValue = lsParmValue + "\" + theForm." + lobjXMLElementWindowLinkParm.getLinkSource() + ".value + \"";

										} catch (Exception lobjCookieException) {
							    			throw new Exception("field parameter; Reason: " + lobjCookieException.getMessage());
									    	}										
							         } else if (lobjXMLElementWindowLinkParm.getLinkType().equalsIgnoreCase("url-parameter")) {
										
										 try {
							 			 // Request values are URL-encoded for URL links ("A&B"
							 			 // gives "A%26B") and HTML-encoded for hidden inputs. A
							 			 // parameter absent from the request adds an empty value.
							 			 if (mobjAppReqBlock.getHTTPParameters().get(lobjXMLElementWindowLinkParm.getLinkSource()) != null ) {
										 	
										 	if (lobjXMLElementWindowLink.isFormLink())
									         	lsParmValue = lsParmValue + encodeHtmlAttribute((String) mobjAppReqBlock.getHTTPParameters().get(lobjXMLElementWindowLinkParm.getLinkSource()));
									     	else
									         	lsParmValue = lsParmValue + URLEncoder.encode((String) mobjAppReqBlock.getHTTPParameters().get(lobjXMLElementWindowLinkParm.getLinkSource()), "UTF-8");
								         }
							             } catch (Exception lobjCookieException) {
							    	       	throw new Exception("URL parameter; Reason: " + lobjCookieException.getMessage());
									    }										
							         } else if (lobjXMLElementWindowLinkParm.getLinkType().equalsIgnoreCase("cookie")) {
										
										 try {
							 			 // A missing cookie value, or any error reading cookies,
							 			 // gives an empty value instead of failing the page.
							 			 if (mobjAppReqBlock.getCookieParmValue(lsLinkElement, lsLinkText[2], lobjXMLElementWindowLinkParm.getLinkSource()) != null ) {
										 	
										 	if (lobjXMLElementWindowLink.isFormLink())
											        lsParmValue = lsParmValue + encodeHtmlAttribute(mobjAppReqBlock.getCookieParmValue(lsLinkElement, lsLinkText[2], lobjXMLElementWindowLinkParm.getLinkSource()));
									        else
											        lsParmValue = lsParmValue + URLEncoder.encode(mobjAppReqBlock.getCookieParmValue(lsLinkElement, lsLinkText[2], lobjXMLElementWindowLinkParm.getLinkSource()), "UTF-8");
									     } else			        
								            	lsParmValue = lsParmValue + "";
							             } catch (Exception lobjCookieException) {
								            	lsParmValue = lsParmValue + "";
									      }										
							         } else if (lobjXMLElementWindowLinkParm.getLinkType().equalsIgnoreCase("function")) {
										
										 try {
								            	// Function parameters take their page number from
								            	// getParameterFunctionResult. setLastPageNumber must
								            	// run before links are built, or getLastPage() and
								            	// getNextPage() work from the default of 1.
								            	lsParmValue = getParameterFunctionResult(lobjXMLElementWindowLinkParm.getLinkValue()); 
								         } catch (Exception lobjPaginationException) {
							    	       	throw new Exception("Pagination parameter; Reason: " + lobjPaginationException.getMessage());
									    }										
							        } else 
							            lsParmValue = lsParmValue + lobjXMLElementWindowLinkParm.getLinkValue();

						        // replace source text (if exists from form) with value
						        lsParms = CommonRtns.replaceAll(lsParms, "[VALUE]", lsParmValue);
						        
							 } // end of loop through link parameters
				        
				            
				            // With getLink parts "?A=List&S=1&ELM=ORD" and "&CB=list" and
				            // parameters "&CUST=7", a URL link resolves to
				            // "?A=List&S=1&ELM=ORD&CUST=7&CB=list". Form links keep only the
				            // hidden inputs; the step and action go into the set template below.
				            if (lobjXMLElementWindowLink.isFormLink()) // form
				            		lsResolvedLink = lsParms;
						     else
 						        lsResolvedLink = lsLinkText[0] + lsParms + lsLinkText[1];

						        
						}
				        catch (Exception lobjException) {
					        throw new Exception("unable to set " + lobjException.getMessage());
			        	}

						} // if not cached link

				      // if there is a link set, add to the local document
				      if (!lobjXMLElementWindowLink.getWindowLinkSet().equals("") 
				      		&& !lobjXMLElementWindowLink.getWindowLinkSet().endsWith(":Page")) {
					      
						// Manage link set insertion manually 
						String lsLinkTemplate = null;  // link set for template. HTML. per link
						
						// Set markers must be exactly "<!--linkset NAME-->" and "<!--linkset end
						// NAME-->" with no extra spaces, and a missing marker fails the page. A
						// set whose name ends in ":Page" is placed like a single link instead.
						if (!mmLinkSets.containsKey(lobjXMLElementWindowLink.getWindowLinkSet())) {
							// get link template if not already copied. this is only done once per template section
							int liLinkSetFind = asTemplateSection.indexOf("<!--linkset " + lobjXMLElementWindowLink.getWindowLinkSet() + "-->");
							int liLinkSetStartPos = liLinkSetFind + ("<!--linkset " + lobjXMLElementWindowLink.getWindowLinkSet() + "-->").length();
			                               	int liLinkSetEndPos = asTemplateSection.indexOf("<!--linkset end " + lobjXMLElementWindowLink.getWindowLinkSet() + "-->");
						int liLinkSetEndTagPos = liLinkSetEndPos + ("<!--linkset end " + lobjXMLElementWindowLink.getWindowLinkSet() + "-->").length();

                            if (liLinkSetFind == -1)
                              throw new Exception("a Link Set property was specified but no template section was found (Link Set '" + lobjXMLElementWindowLink.getWindowLinkSet() + "').  Format is important; make sure there are no leading or trailing spaces in the tag definition.");
                            if (liLinkSetEndPos == -1)
                              throw new Exception("Link Set closing template section was found (Link Set '" + lobjXMLElementWindowLink.getWindowLinkSet() + "').  Format is important; make sure there are no leading or trailing spaces in the tag definition.");
			                        
							lsLinkTemplate = asTemplateSection.substring(liLinkSetStartPos, liLinkSetEndPos);
						   
						   // remove link set from current template section 
	                      				asTemplateSection = asTemplateSection.substring(0, liLinkSetFind)
		                                                         + "[LINKSET=" + lobjXMLElementWindowLink.getWindowLinkSet() + "]"
                                                                 + asTemplateSection.substring(liLinkSetEndTagPos);
	                               
					    	mmLinkSets.put(lobjXMLElementWindowLink.getWindowLinkSet(), lsLinkTemplate);
					
					    	mmLinkSetsHTML.put(lobjXMLElementWindowLink.getWindowLinkSet(), new StringBuffer(""));						    	
							
						} else 
							lsLinkTemplate = (String) mmLinkSets.get(lobjXMLElementWindowLink.getWindowLinkSet());
						
						// A cached entry already holds the filled line for this link, so it is
						// appended as it is.
						if (isCachedLink) 
							lsLinkTemplate = lsResolvedLink;
				
						else {
					    	if (lobjXMLElementWindowLink.isFormLink()) {   
						    	
						    	// Form set templates take [ELEMENTID], [STEP] and [ACTION] from
						    	// the target element, [LINK-PROMPT] from the link text, and [LINK]
						    	// for the hidden inputs.
						    	lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[ELEMENTID]", lsLinkElement);
						    	lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[LINK-PROMPT]", lobjXMLElementWindowLink.getLinkText());
					   		lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[STEP]", lsLinkText[2]);
					   		lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[ACTION]", lsLinkText[3]);
		
						   	// add form parameters that were not fields
						   	lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[LINK]", lsResolvedLink);

					    	} else {
					    		lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[LINK]", lsResolvedLink);
					    		lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[LINK-PROMPT]", lobjXMLElementWindowLink.getLinkText());
					    		lsLinkTemplate = CommonRtns.replaceAll(lsLinkTemplate, "[LINK-STYLE]", lobjXMLElementWindowLink.getLinkStyle());
			                       	}
                              // only cache links without parameters
                              if (allowCachedLink)
	   				          mobjAppGlobal.addCachedWindowLink(lsResolvedLinkKey, lsLinkTemplate);
				         }
				         // store line for link set output
					    		mmLinkSetsHTML.put(lobjXMLElementWindowLink.getWindowLinkSet(), ((StringBuffer) mmLinkSetsHTML.get(lobjXMLElementWindowLink.getWindowLinkSet())).append(lsLinkTemplate));
						    			
		
			        	} else {
			        		// one-off link
				        	asTemplateSection = CommonRtns.replaceAll(asTemplateSection, "[LINK=" + lobjXMLElementWindowLink.getWindowLinkName() + "]", lsResolvedLink);               
				        	// Single links fill every [LINK=name], [LINK-PROMPT=name] and
				        	// [LINK-STYLE=name] token for this link's name anywhere in the
				        	// section.
				        	asTemplateSection = CommonRtns.replaceAll(asTemplateSection, "[LINK-PROMPT=" + lobjXMLElementWindowLink.getWindowLinkName() + "]", lobjXMLElementWindowLink.getLinkText());
					   	asTemplateSection = CommonRtns.replaceAll(asTemplateSection, "[LINK-STYLE=" + lobjXMLElementWindowLink.getWindowLinkName() + "]", lobjXMLElementWindowLink.getLinkStyle());
				            	if (!isCachedLink && allowCachedLink)
			   				          mobjAppGlobal.addCachedWindowLink(lsResolvedLinkKey, lsResolvedLink);
					    
			        } // if no link set
			      }

				} // while more links
								
				// add each completed link set
				Iterator it = mmLinkSetsHTML.keySet().iterator();
				     
				// Sets are filled only after every link is processed, so all lines of a set appear
				// together at its placeholder, in link order.
				while(it.hasNext()) {
						
						String key = (String) it.next();
							if (AppLogger.isDeepDebug()) AppLogger.logger.debug("Inserting Link: " + ((StringBuffer) mmLinkSetsHTML.get(key)).toString());
							asTemplateSection = CommonRtns.replaceAll(asTemplateSection, "[LINKSET=" + key + "]", ((StringBuffer) mmLinkSetsHTML.get(key)).toString());
							}
					
	   		}
	   		
	   		// Sets that got no links, for example because every one was hidden, still have their
	   		// markers and are commented out here.
	   		asTemplateSection = removeUnusedLinkset(asTemplateSection);
	    
	    		return asTemplateSection;
	    	} catch (Exception lobjException) {
	        	throw new Exception("Unable to process inserted links on this page; " + lobjException.getMessage());
		    }
	    
		} // end of function


	// comment out link sets that were not filled in
	private String removeUnusedLinkset(String asTemplateSection) {
		
		int liLinkSetFind;
		int liLinkSetEndPos;
		try {
		  // Each pass drops the body of the first link set and leaves "<!-- unused " followed by
		  // the end marker's text. So "x<!--linkset S-->body<!--linkset end S-->y" becomes "x<!--
		  // unused linkset end S-->y". The loop stops when no end marker is left. An error is only
		  // logged, and the text processed so far is returned.
		  while (asTemplateSection.indexOf("<!--linkset end") > -1) {
  			   liLinkSetFind = asTemplateSection.indexOf("<!--linkset ");
  			   liLinkSetEndPos = asTemplateSection.indexOf("<!--linkset end ");
			        
  			   // replace the link set with an 'unused' comment
		         	asTemplateSection = asTemplateSection.substring(0, liLinkSetFind)                                 + "<!-- unused "
				                                     	 + asTemplateSection.substring(liLinkSetEndPos+4, asTemplateSection.length());

                   
                  }
               }
             catch (Exception lobjException) {
             	AppLogger.logger.error("Unable to remove unused link set.");
            }	
		
		return asTemplateSection;
	}


    /* ================================================================================
     * Description: showWindowLink
     * 
     * Decides from the request parameter named by the no-link indicator whether a
     * window link is shown.  A no-link value starting with {not} hides the link
     * unless the parameter matches the rest of the value.
     * 
     * @param    asNoLinkIndicator   request parameter to check
     * @param    asNoLinkWhen        value that hides the link
     * 
     * @return   true if the link is shown
     ================================================================================ */    
	private boolean showWindowLink(String asNoLinkIndicator, String asNoLinkWhen) {

		// Without an indicator the link is always shown. With indicator "MODE" and no-link value
		// "view", MODE=view hides the link. With "{not}edit", only MODE=edit shows it. The link is
		// also shown when the request has no MODE.
		if (asNoLinkIndicator.trim().equals(""))
			return true;

		if (mobjAppReqBlock.getHTTPParameters().containsKey(asNoLinkIndicator)) {

			String lsNoLinkValue = (String) mobjAppReqBlock.getHTTPParameters().get(asNoLinkIndicator);

			if (lsNoLinkValue.equals(asNoLinkWhen))
				return false;

			if (asNoLinkWhen.indexOf("{not}") > -1) {
				asNoLinkWhen = CommonRtns.replaceAll(asNoLinkWhen, "{not}", "");
				if (!lsNoLinkValue.equals(asNoLinkWhen))
					return false;
				return true;
				}

			return true;
			}

		return true;
	}


    /* ================================================================================
     * Description: getParameterFunctionResult
     * 
     * Resolves the pagination functions getFirstPage(), getLastPage(),
     * getNextPage() and getPreviousPage() to a page number.
     * 
     * @param    asFunctionName   function name
     * 
     * @return   page number, or an empty string for an unknown function
     ================================================================================ */    
	private String getParameterFunctionResult(String asFunctionName) throws Exception {

		String lsReturnValue = "";
		asFunctionName = asFunctionName.trim();

		// With PG=3 and a last page of 5, next gives 4 and previous gives 2; on page 5, next stays
		// 5. Without PG the current page is 1. With rows per page of -1 it is 0, so next and
		// previous both give 1. Unknown function names give "".
		if (!asFunctionName.equals("getNextPage()") && !asFunctionName.equals("getPreviousPage()")) {
			if (asFunctionName.equals("getFirstPage()"))
				lsReturnValue = "1";
			else if (asFunctionName.equals("getLastPage()"))
				lsReturnValue = CommonRtns.itoa(miLastPageNumber);
			}
		else {
			try {
				int liCurrentPage = 0;
				int liRowsPerPage = mobjXMLElement.getRowsPerPage();

				if (liRowsPerPage != -1 && mobjAppReqBlock.getHTTPParameters().get("PG") != null)
					liCurrentPage = CommonRtns.atoi((String) mobjAppReqBlock.getHTTPParameters().get("PG"));
				else if (liRowsPerPage != -1)
					liCurrentPage = 1;

				if (asFunctionName.equals("getNextPage()")) {
					if (liCurrentPage + 1 > miLastPageNumber)
						lsReturnValue = CommonRtns.itoa(miLastPageNumber);
					else
						lsReturnValue = CommonRtns.itoa(liCurrentPage + 1);
					}
				else if (liCurrentPage <= 1)
					lsReturnValue = "1";
				else
					lsReturnValue = CommonRtns.itoa(liCurrentPage - 1);

			} catch (Exception lobjPaginationException) {
				throw new Exception("Function parameter; Reason: " + lobjPaginationException.getMessage());
			}
			}

		return lsReturnValue;
	}

	public void doNotCacheLinks(boolean doNotCacheLinks) {
		this.doNotCacheLinks = doNotCacheLinks;
	}

	// encode text for use inside a quoted HTML attribute value or as page text
	protected static String encodeHtmlAttribute(String asText) {
		if (asText == null)
			return asText;
		StringBuffer lsbOut = new StringBuffer(asText.length());
		// Works character by character, so the entities it emits are not encoded again: a"b&c
		// gives a&quot;b&amp;c. Null comes back as null.
		for (int i = 0; i < asText.length(); i++) {
			char c = asText.charAt(i);
			switch (c) {
				case '&': lsbOut.append("&amp;"); break;
				case '<': lsbOut.append("&lt;"); break;
				case '>': lsbOut.append("&gt;"); break;
				case '"': lsbOut.append("&quot;"); break;
				case '\'': lsbOut.append("&#39;"); break;
				default: lsbOut.append(c);
			}
		}
		return lsbOut.toString();
	}


    /* ================================================================================
     * Description: msInsertLinks
     * 
     * Description:  Generate the link for a cell of a data entry Grid from the
     * column's XML link definitions.
     * 
     * @param    db columns, display columns in grid, source sql cols, current column value, <Data Entry elements>
     * 
     * @return   table column value for current row
     ================================================================================ */            
	protected String msInsertLinks(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem) throws Exception {

		try {
    
         	// Builds one grid cell for column aiCol: a link, a mailto link, or, for links without
         	// a target element, just the parameter text. Column names are read from index 1
         	// through aiColumnCount.
         	if (mobjXMLElement.getHasColumns()) {
                
                String lsLinkElement = null;
                String lsLinkStep = null;
                String lsNoLinkColumn = "";
                String lsParms = "";
                String lsAmpersand = "&";
                boolean lbHasLink = false;
                boolean isConditionalNoLink = false;
                boolean includeParm = true;
                boolean hasElement = true;
                boolean isEmail = false;	
    
                XMLElementColumn lobjXMLElementColumn = (XMLElementColumn) mobjXMLElement.getElementColumns().get((String) asColumnName[aiCol]);
                
                if (lobjXMLElementColumn != null) {
                    if (lobjXMLElementColumn.hasLinks()) {
                    
                        lsLinkElement = lobjXMLElementColumn.getLinkToElement();
                        hasElement = !lsLinkElement.equals("");
                        isEmail = lobjXMLElementColumn.getColumnInputType().equals("email");
                        if (lsLinkElement.equalsIgnoreCase("{this}"))
                            lsLinkElement = mobjXMLElement.getElementID();                                                        
                        lsLinkStep = lobjXMLElementColumn.getLinkToStep();
                        lsNoLinkColumn = lobjXMLElementColumn.getNoLinkColumn();
                        lbHasLink = true;
                                         
                        //	Use column value from query result to evaluate whether there should be a link
                        if (lsNoLinkColumn.trim().equals(""))
                            isConditionalNoLink = false;
                        else {
                            isConditionalNoLink = true;

                            if ( !lobjXMLElementColumn.getNoLinkWhen().equals("") ) {
                                // The row value and the no-link value are compared as trimmed
                                // strings, and a match leaves the cell as plain text.
                                lbHasLink = !lobjXMLElementColumn.getNoLinkWhen().trim().equals(aobjReportLine.get(lsNoLinkColumn).toString().trim());
                                
                                if (AppLogger.isDeepDebug()) {
                                    if (!lbHasLink)
                                        AppLogger.logger.debug("No link because column " + lsNoLinkColumn + "=" + aobjReportLine.get(lsNoLinkColumn) + " which matches the No Link When value of " + lobjXMLElementColumn.getNoLinkWhen());
                                    else
                                        AppLogger.logger.debug("Link shown because column " + lsNoLinkColumn + "=" + aobjReportLine.get(lsNoLinkColumn) + " which does not matche the No Link When value of " + lobjXMLElementColumn.getNoLinkWhen());
                                }
                            }
                        
                        }

                    }

                    if (lbHasLink) {
            		    
                        if (lobjXMLElementColumn.isInputAllowed()) {
                        }
                          
                        // add parameters
                  	  	ListIterator j = lobjXMLElementColumn.getElementColumnLinks().listIterator();
                  	  	int col;

                    	while (j.hasNext()) {
                        
                        	XMLElementColumnLink lobjXMLElementColumnLink = (XMLElementColumnLink) j.next();

                            // Every column link whose condition column is empty, or whose
                            // condition value equals the row's value, applies. The last applying
                            // link decides the target element and step, while the parameters of
                            // all applying links are joined.
                            if ((lobjXMLElementColumnLink.getConditionalLinkColumn() == null) ||
                                 (lobjXMLElementColumnLink.getConditionalLinkColumn().equals("")) || 
                                 (lobjXMLElementColumnLink.getLinkWhen().equals(aobjReportLine.get(lobjXMLElementColumnLink.getConditionalLinkColumn())))) {
         
                                lsLinkElement = lobjXMLElementColumnLink.getLinkToElement();
                                hasElement = !lsLinkElement.equals("");
                                if (lsLinkElement.equalsIgnoreCase("{this}"))
                                    lsLinkElement = mobjXMLElement.getElementID();                                                                                                            
                                lsLinkStep = lobjXMLElementColumnLink.getLinkToStep();

                                
	                            if (lobjXMLElementColumnLink.getConditionalLinkColumn() != null && !lobjXMLElementColumnLink.getConditionalLinkColumn().equals(""))
                                  includeParm = lobjXMLElementColumnLink.getLinkWhen().equals(aobjReportLine.get(lobjXMLElementColumnLink.getConditionalLinkColumn()));
                                else
                                  includeParm  = lobjXMLElementColumnLink.hasParameters();
                                
					      if (includeParm) {
                                // Email columns get neither "name=" nor URL-encoding, so the
                                // joined parameters form the raw address.
                                if (!isEmail)
					            lsParms = lsParms + lsAmpersand + lobjXMLElementColumnLink.getLinkName() + "=";
    
                                if (lobjXMLElementColumnLink.getLinkType().equalsIgnoreCase("field")) {

        							// add field value
                                    for(col = 1; col <= aiColumnCount; ++col) {
                                            if (asColumnName[col].equalsIgnoreCase(lobjXMLElementColumnLink.getLinkSource())) {
    
                                                if (!isEmail)
                                          lsParms = lsParms + URLEncoder.encode(aobjReportLine.get(asColumnName[col]).toString(), "UTF-8");
                                        else
                                          lsParms = lsParms + aobjReportLine.get(asColumnName[col]).toString();
                                        }
                                    } // end of loop through sql column names for results
                            
                                } else if (lobjXMLElementColumnLink.getLinkType().equalsIgnoreCase("url-parameter")) {
	                                if (mobjAppReqBlock.getHTTPParameters().get(lobjXMLElementColumnLink.getLinkSource()) != null ) {
                                  if (!isEmail) {
	                              	lsParms = lsParms + URLEncoder.encode((String) mobjAppReqBlock.getHTTPParameters().get(lobjXMLElementColumnLink.getLinkSource()), "UTF-8");
                                  }
                                  						else
                                        lsParms = lsParms + (String) mobjAppReqBlock.getHTTPParameters().get(lobjXMLElementColumnLink.getLinkSource());
								    	}										
									            } else 
                                        lsParms = lsParms + lobjXMLElementColumnLink.getLinkValue();
					                    
						    } // if link parm allowed

		                	} // end of loop through link parameters
                            
	                    } // loop through all conditional links
                        
                    } // if there is a cell link
                    
                } // if there is a column for the cell
                
				if (lbHasLink) {

					// Any error while building the link leaves the cell value as it was.
					try {
				        
						if (hasElement) {
		            // Link parts are cached per "element:step" for the life of this page, so the
		            // target element is looked up once for all rows.
		            if (mmLinkText.get(lsLinkElement + ":" + lsLinkStep) == null)
		                mmLinkText.put(lsLinkElement + ":" + lsLinkStep, getLink(lsLinkElement, lsLinkStep, true));

			                String[] lsLinkText = (String[]) mmLinkText.get(lsLinkElement + ":" + lsLinkStep);
	                
	                // URLEncoder writes an apostrophe as %27. Inside the single-quoted
	                // openWinReport argument it is written as \' instead, so the JavaScript string
	                // is not ended early.
	                if (lsLinkText[0].indexOf("javascript:openWinReport(") > -1)
	                    lsParms = CommonRtns.replaceAll(lsParms, "%27", "\\'");
			      
                              // reset item to specially formatted item including link
					        asItem = lsLinkText[0] + lsParms + lsLinkText[1] + asItem + "</a>";
						} else if (lobjXMLElementColumn.getColumnInputType().equals("email")) {
							// An empty address leaves the cell as plain text. The address is
							// HTML-encoded because it sits in an attribute.
							if (!"".equals(lsParms)) { asItem = "<a class=activelink href=\"mailto:" + encodeHtmlAttribute(lsParms) + "\">" + asItem + "</a>"; }
							} else
					        asItem = lsParms;
					        
							
						 }
						catch (Exception lobjException) {
						}
						
						} // if link

         	} // if has columns
         
   		    return asItem;

        	} catch (Exception lobjException) {
	            throw new Exception("Unable to process row links on this page.");
        	}

    
    	} // end of function

    private static XMLElement mobjLinkXMLElementLogin = null;
    private static XMLElement mobjLinkXMLElementLogout = null;

	/**
	 * Returns four parts: [0] is the text before the parameters, [1] the text after them, [2] the
	 * target step number and [3] its response action. With abPreamble the parts are wrapped in <a
	 * class=activelink href="...">, so the caller appends the cell text and "</a>". A null element
	 * ID returns null.
	 */
	public String[] getLink(String asElementID, String asLinkStep, boolean abPreamble) throws Exception {
        
		if (asElementID == null) return null;

	        XMLElement lobjLinkXMLElement;
        
        	// trim space from ID
        	asElementID = asElementID.trim();
        
        	// The LOGOUT element is looked up once and then reused from a static field by every
        	// instance. An empty step means step 1.
        	if (mobjLinkXMLElementLogout != null && asElementID.equals("LOGOUT"))
			lobjLinkXMLElement = mobjLinkXMLElementLogout;
        	else if (asLinkStep.equals("")) 
            lobjLinkXMLElement = getXMLElementXLink(asElementID, 1);
        	else
            lobjLinkXMLElement = getXMLElementXLink(asElementID, asLinkStep);

        
		String[] lsLink = new String[4];
	    	
	   	if (abPreamble) {
	        lsLink[0] = "<a class=activelink href=\"";
	        lsLink[1] = "\">";
	    } else {
	        lsLink[0] = "";
	        lsLink[1] = "";
	    }
	            	
	    if (lobjLinkXMLElement == null) {
	    			// When the target element is not found, only [0] and [1] are set, to a List
	    			// link; [2] and [3] stay null.
	    			lsLink[0] = lsLink[0] + "?A=List&S=1&ELM=";
	              	lsLink[1] = "&CB=\"" + lsLink[1];
	    			return lsLink;
	    			}
           
        // save
        if (mobjLinkXMLElementLogin == null && asElementID.equals("LOGIN"))
			mobjLinkXMLElementLogin = lobjLinkXMLElement;
        else if (mobjLinkXMLElementLogout == null && asElementID.equals("LOGOUT"))
			mobjLinkXMLElementLogout = lobjLinkXMLElement;
                  

       	String lsElementAction = lobjLinkXMLElement.getElementAction();
       	String lsResponseAction = getResponseAction(lsElementAction);

       	if (lsResponseAction.equalsIgnoreCase("Link")) { // use the raw (explicit) link
           	if (lobjLinkXMLElement.getNewWindow())
               lsLink[0] = lsLink[0] + "javascript:openWinReport('" + lobjLinkXMLElement.getStepExecute() + "'," + lobjLinkXMLElement.getWindowWidth() + "," + lobjLinkXMLElement.getWindowHeight() + ")";
           	else 
               lsLink[0] = lsLink[0] + lobjLinkXMLElement.getStepExecute();
	    } else {
           	if (lobjLinkXMLElement.getNewWindow()) {
               // New-window links call openWinReport with the URL and the element's window width
               // and height, e.g. "javascript:openWinReport('?A=List&S=1&ELM=ORD" and
               // "&CB=list',800,600)". Parameters go between the two parts.
               lsLink[0] = lsLink[0] + "javascript:openWinReport('" + "?A=" + lsResponseAction + "&S=" + lobjLinkXMLElement.getStepNumber() + "&ELM=" + asElementID;
               lsLink[1] = "&CB=" + lsElementAction + "'," + lobjLinkXMLElement.getWindowWidth() + "," + lobjLinkXMLElement.getWindowHeight() + ")" + lsLink[1];
           	} else {
               // Element "ORD" at step 1 with action "list" gives "?A=List&S=1&ELM=ORD" and
               // "&CB=list".
               lsLink[0] = lsLink[0] + "?A=" + lsResponseAction + "&S=" + lobjLinkXMLElement.getStepNumber() + "&ELM=" + asElementID;
               lsLink[1] = "&CB=" + lsElementAction + lsLink[1];
           }
       }
       
       	lsLink[2] = CommonRtns.itoa(lobjLinkXMLElement.getStepNumber());
       	lsLink[3] = getResponseAction(lobjLinkXMLElement.getElementAction());
       
        return lsLink;
        
	} // end of function
    
    /* ================================================================================
     * Description: msInsertLinksOldStyle
     * 
     * Description:  Returns the cell value unchanged.
     * 
     * @param    db columns, display columns in grid, source sql cols, current column value, <Data Entry elements>
     * 
     * @return   table column value for current row
     ================================================================================ */            
	protected String msInsertLinksOldStyle(String[] asFOMetaData, int aiCol, String[] asColumnName, int aiColumnCount, SQLParm aobjSQLParm, SQLRecord aobjReportLine, String asItem) throws Exception {

        return asItem;
        
    } // end of function


    /* ================================================================================
     * Description: setParameters
     * 
     * Description:  setParameters
     * 
     * @param    amParameters - Map of parameters
     ================================================================================ */        
	public void setParameters(Map amParameters) { 
		// Map keys are parameter IDs, and values must be com.ralrazo.db.SQLParm. These values win
		// over request parameters when the session results key is built.
		mmParameters = amParameters; 
		};
    
    /* ================================================================================
     * Description: getReportData
     * 
     * This function is called by all Response Objects which produce results from a
     * query.  After the SessionResultsKey is generated, this method is called to
     * get the query results, which are kept for further use, including paging
     * through results.
     * 
     * @param  aobjDBObject        database object
     * 
     * @return   the results as a SessionResults object
     ================================================================================ */    
    protected RPSessionResults getReportData(DBObject aobjDBObject) throws Exception {      		
    		
		// Plain reports use the "select" query.
		return getReportData(aobjDBObject, "select");
    
    } // end of function    
    
    
    /* ================================================================================
     * Description: getReportData
     * 
     * Builds the SessionResultsKey for the given query type and gets the query
     * results.
     * 
     * @param  aobjDBObject        database object
     * @param  asQueryType		    select, ntlm, ldap, java
     * 
     * @return   the results as a SessionResults object
     ================================================================================ */    
    protected RPSessionResults getReportData(DBObject aobjDBObject, String asQueryType) throws Exception {      		
    		
		RPSessionResults lobjSessionResults = null;
      
		try {                            
                        AppResultPool lobjAppResultPool = mobjAppReqBlock.gobjGetAppGlobal().getAppResultPool();

			msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, asQueryType);

			// The key builder logs most failures instead of throwing, so a missing key is checked
			// here and turned into an error.
			if (mobjSessionResultsKey == null) 
				throw new Exception("Unable to build Session Result key (1)");
                
			// using columns and have sequence...
			if (mobjXMLElement.getHasColumns() && mobjXMLElement.isXMLColumnOrder()) {			
            			lobjSessionResults = lobjAppResultPool.gobjGetResults(aobjDBObject,
                                                  mobjSessionResultsKey, 
                                                  miLinesPerPage);

	            lobjSessionResults.getResultMetaData().setColumnOrder(mobjXMLElement, mobjSessionResultsKey);
	      	 } else
			lobjSessionResults = lobjAppResultPool.gobjGetResults(aobjDBObject, 
                                                  mobjSessionResultsKey, 
                                                  miLinesPerPage);
                                                              
        } catch (Exception lobjException) {
               
	     		String lsErrorMessage = "Unable to build " + asQueryType + " query Session Results Key.  Error: " + lobjException.getMessage();                                             
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
            
        }        
                
		return lobjSessionResults;
	    
    } // end of function    

    
    
    /* ================================================================================
     * Description: getReportData
     * 
     * Builds the select SessionResultsKey and gets the given page of the query
     * results.
     * 
     * @param  aobjDBObject        database object
     * @param  aiPageNum		  page number
     * 
     * @return   the results as a SessionResults object
     ================================================================================ */    
    protected RPSessionResults getReportData(DBObject aobjDBObject, int aiPageNum) throws Exception {      		
    		
		RPSessionResults lobjSessionResults = null;
      
		try {        
                        AppResultPool lobjAppResultPool = mobjAppReqBlock.gobjGetAppGlobal().getAppResultPool();

			msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, "select");
                
			if (mobjSessionResultsKey == null) 
				throw new Exception("Unable to build Session Result key (SELECT)");
		
			// Fetches only page aiPageNum, with miLinesPerPage rows per page.
			lobjSessionResults = lobjAppResultPool.gobjGetResults(aobjDBObject, 
                                                  mobjSessionResultsKey, 
                                                  aiPageNum, 
                                                  miLinesPerPage);
                                                  
		}  catch (Exception lobjException) {
               
	         		String lsErrorMessage = "Unable to build SELECT query Session Results Key.  Error: " + lobjException.getMessage();                                             
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
            
		}      
                               
		return lobjSessionResults;        
	    
    } // end of function    

    protected void setNTLMSessionResultsKey()  throws Exception {      		
    
		try {
                    
        	msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, "ntlm");        
        
			if (mobjSessionResultsKey == null) 
				throw new Exception("Unable to build Session Result key (NTLM)");
                
        } catch (Exception lobjException) {
               
	         	String lsErrorMessage = "Unable to build NTLM Session Results Key.  Error: " + lobjException.getMessage();                                             
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
            
        } 

   	} // end of function    

    protected void setLDAPSessionResultsKey()  throws Exception {      		
    
		try {
			 
        	msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, "ldap");        
        
			if (mobjSessionResultsKey == null) 
				throw new Exception("Unable to build Session Result key (LDAP)");
                
        } catch (Exception lobjException) {
               
	         	String lsErrorMessage = "Unable to build LDAP Session Results Key.  Error: " + lobjException.getMessage();                                             
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
            
        } 

   	} // end of function    

    protected void setNoQuerySessionResultsKey() throws Exception {      		
    
		try {
                    
        	// Elements without their own query still need a session results key; it is built with
        	// the "select" type from the element's parameters.
        	msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, "select");        
        
			if (mobjSessionResultsKey == null) 
				throw new Exception("Unable to build Session Result key (Java)");
                
        } catch (Exception lobjException) {
               
	         	String lsErrorMessage = "Unable to build Java Session Results Key.  Error: " + lobjException.getMessage();                                             
				AppLogger.logger.error(lsErrorMessage);
				throw new Exception(lsErrorMessage);
            
        } 

   	} // end of function    

    public String getFollowOnElement() {
    
    	return mobjXMLElement.getFollowOnElement();
        
    } // end of function
    
    public String getFollowOnStep() {

    	return mobjXMLElement.getFollowOnStep();
        
    } // end of function

    public void setFollowOn() throws Exception {
		
    	try {
             // The old element's step initialization parameters are cleared first. A follow-on
             // category wins over a follow-on element and sends the request to the category list.
             // Otherwise the element ("{this}" meaning the current one) and its step are loaded,
             // registered as the user element, and become the request's action, element and step.
             mobjAppReqBlock.clearStepInitializationParameters(mobjXMLElement);  
             
             if (!mobjXMLElement.getFollowOnCategory().equals("")) {
             	mobjAppReqBlock.setAction("ElementListXML");
                mobjAppReqBlock.getHTTPParmset().addHTTParameter("ESEC", mobjXMLElement.getFollowOnCategory());
                AppLogger.logger.debug("Planning to execute display of category '" + mobjXMLElement.getFollowOnCategory() + "'");		
				} 
			else {	
                if (mobjXMLElement.getFollowOnElement().trim().equals("{this}"))
                    mobjXMLElement = getXMLElement(mobjXMLElement.getElementID(), mobjXMLElement.getFollowOnStep());
                else
                    mobjXMLElement = getXMLElement(mobjXMLElement.getFollowOnElement(), mobjXMLElement.getFollowOnStep());
	    
                mobjAppReqBlock.setAction(getResponseAction(mobjXMLElement.getElementAction()));
                mobjAppReqBlock.setElementID(mobjXMLElement.getElementID());
                mobjAppReqBlock.setStep(mobjXMLElement.getStepNumber());
                
				}
            if (AppLogger.logger.isDebugEnabled())
            	AppLogger.logger.debug("Running follow-on:  Will execute Action '" + mobjAppReqBlock.getAction() + "' for element '" + mobjXMLElement.getElementID() + "' and step '" + mobjXMLElement.getStepNumber() + "'");
			
        } catch (Exception lobjException) {
	        
            throw new Exception("Unable to find follow-on element or step: Element '" + mobjXMLElement.getFollowOnElement() + "'" + " and/or step '" + mobjXMLElement.getFollowOnStep() + "'");
            
        }
        
    } // end of function


    /**
     * Must be set before window links are built; getLastPage() and getNextPage() read it.
     */
    public void setLastPageNumber(int aiLastPageNumber) {
        miLastPageNumber = aiLastPageNumber;
	}
    
    /* ================================================================================
     * Description: getBooleanResponse
     * 
     * In support of Java Action query types, this function runs a Java query
     * object and returns the text of its result message.
     * 
     * @param  asQueryType  query type to run
     * 
     * @return   the result message text, or "False"
     ================================================================================ */                 
    protected String getBooleanResponse(String asQueryType) {
    
    	DBObject lobjUpdateDBObj = null;
     	String   lsParmString = "(";
		// Any failure, or a query whose code source is not "java", returns "False". The database
		// object is closed in every case.
		String   response = "False";
		
		try {
		    
  				msBuildSessionResultsKeyXML(mobjAppReqBlock.getHttpSession(), mobjXMLElement, asQueryType);
  
  				if (mobjSessionResultsKey == null) 
    				throw new Exception("Unable to build Session Result key (Java Boolean Response Query)");

    			    	// record retrieved; perform operation
    			lobjUpdateDBObj = mobjAppReqBlock.gobjGetDBObject();

				if (mobjXMLElement.hasQuery() && 
        			 ((XMLQueryObject) mobjXMLElement.getElementQueries().get(asQueryType)).getCodeSource().equals("java")) {

							XMLQueryObject lobjXMLQueryObject = (XMLQueryObject) mobjXMLElement.getElementQueries().get(asQueryType);
                      
							if (lobjXMLQueryObject == null)
                                AppLogger.logger.error("No " + asQueryType + " query was found for this Java query");

							if (AppLogger.logger.isDebugEnabled())
								AppLogger.logger.debug("Executing Query Object Java Class: " + lobjXMLQueryObject.getStepExecute() + "; Method " + lobjXMLQueryObject.getStepExecuteMethod());      
    
							QueryResultMessage lobjQueryResultMessage = lobjUpdateDBObj.executeJavaActionSQL(mobjSessionResultsKey, asQueryType);

							response = lobjQueryResultMessage.getMessageText();    
                                
         		}
              
		} catch (Exception lobjException) {
    
            AppLogger.logger.error("Unable to get Boolean response for Java query.  Error: " + lobjException.getMessage());                
        
		} finally {
			if (lobjUpdateDBObj != null) lobjUpdateDBObj.close();
		} // end of try

        return response;
        
	} // end of function    
        
    
} // end of class HTMLPage

//------ end of class HTMLPage ------------------------------------------------------
