/*
 * Renders the HTML menu page for one category from the XML menu configuration. The constructor
 * sets the HTML content type, loads XMLElementMenu from the configured file and marks the page
 * publishable. gsDisplayPage picks the category, stores it as the request's active category and
 * assembles template sections into one buffer. Unless the menu is already publishable, it writes
 * intro, per-section headings with item rows, a closing or "no menu items" section, and a footer.
 * It then writes the buffer, flushes to the response only when asked, and calls publishMenu.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementMenu;
import com.ralrazo.xml.XMLElementParameter;

import java.net.URLEncoder;
import java.util.List;
import java.util.ListIterator;

/*****************************************************************************
 Task       : Build Element Menu Page   using XML Structure
 Parameter  : AppReqBlock
 
 ******************************************************************************/

public class HTMLPage_ElementMenuXML extends HTMLPage
{
	private static final String MS_CLASSNAME = "HTMLPage_ElementMenuXML";

	// = Class Attributes
	private XMLElementMenu mobjXMLElementMenu = null;
	/**
	 * Holds the category chosen on the last gsDisplayPage call. It is later passed to publishMenu.
	 */
	private String msCategory = null;
	
	public HTMLPage_ElementMenuXML( AppReqBlock aobjAppReqBlock) 
	throws Exception
	{
		super(aobjAppReqBlock);
		aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");

		mobjXMLElementMenu = new XMLElementMenu(mobjAppGlobal, mobjAppReqBlock, mobjAppGlobal.getConfigFileName());
		mobjHTMLPublisher.setIsPublishable("Yes");
	}

	public boolean gsDisplayPage(boolean isLoggedIn)
		throws Exception
	{
		// Passing -1 makes the page flush its buffer to the response. The isLoggedIn flag is not
		// consulted.
		gsDisplayPage(-1);
		return true;
	}

	/**
	 * Any other abWriteOutput value leaves the HTML in the string writer and returns it to the
	 * caller without flushing.
	 */
	public StringBuffer gsDisplayPage(int abWriteOutput)
	throws Exception
	{
		String lsTemplateName;
		String sHTMLText = null;
		StringBuffer lsbHTML = new StringBuffer("");
		DBObject    lobjElementsDBObj = null;
		SQLResultSet rs = null;
		String lsAppNameCalled = null;
		boolean isSecurityOK = true;
		String inListType = "Report";

		try
		{
			// An explicit "ESEC" parameter takes precedence over the category already active in
			// the request block.
			if (mobjAppReqBlock.getHTTPParameters().get("ESEC") != null)
			{
			  	msCategory = mobjAppReqBlock.getHTTPParameters().get("ESEC").toString();
			}
			else
			{
				// Specify Category
				msCategory = mobjAppReqBlock.getActiveCategory();
			}
			try
			{
				mobjAppReqBlock.setActiveCategory(msCategory);
			}
			catch (Exception lobjException)
			{
				// Failure to set the active category is ignored
			}

			// When the category menu is already publishable, no sections are built. An empty
			// buffer is written and publishMenu still runs.
			if (!super.isMenuPublishable(msCategory))
			{
/** ===================================================
 * Get Configuration template
 * =================================================== */
				lsTemplateName = mobjXMLElementMenu.getElementMenuTemplate(msCategory);

          		// Page Template
				super.getReportTemplates(lsTemplateName, "html");
				// Strips the directory and extension, so "templates/menu.html" becomes "menu".
				// With no separator present, lastIndexOf gives -1 and the name starts at index 0.
				lsTemplateName = lsTemplateName.substring(lsTemplateName.lastIndexOf(System.getProperty("file.separator"))+1, 
					lsTemplateName.lastIndexOf("."));

/** ===================================================
 * Start Reports
 * =================================================== */
            	sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".grid report list intro");
                // A '+' in the category, as a space arrives in URL form, is shown as a space
                // before HTML-encoding.
                sHTMLText = super.replaceHTMLParm(sHTMLText, "[HEADING]", encodeHtmlAttribute(msCategory.replace('+',' ')));
                lsbHTML.append(sHTMLText);

				if (mobjAppReqBlock.getHTTPParmset().getAppNameCalled() != null)
				{ // If APP= was sent into subsystem, append to each element link to support redirection
					// The "&APP=" suffix is appended only to the response-action links, not to
					// redirect or category links.
					lsAppNameCalled = "&APP=" + URLEncoder.encode(mobjAppReqBlock.getHTTPParmset().getAppNameCalled());
				}
				else
				{
					lsAppNameCalled = "";
				}

				String lsCategorySectionID = "";
				String lsCategorySectionName = "";
				boolean lbNoMenuItems = true;
				
				// Cycle through category sections loading each into the menu
                for (int iCategorySection=0; iCategorySection < mobjXMLElementMenu.getCategorySectionIDs(msCategory).length; iCategorySection++)
                {
					// The ID and name arrays are read at the same index, so they must list
					// sections in the same order and length.
					lsCategorySectionID = mobjXMLElementMenu.getCategorySectionIDs(msCategory)[iCategorySection];
					lsCategorySectionName = mobjXMLElementMenu.getCategorySectionNames(msCategory)[iCategorySection];
					List lmElementList = mobjXMLElementMenu.getElementList(msCategory, lsCategorySectionID.trim());
														
					if (lmElementList != null)
					{
						// A section counts as having items whenever its list is non-null, even if
						// that list is empty. The "no menu items" section therefore appears only
						// when every list is null or there are no sections.
						lbNoMenuItems = false;
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".category heading");
						sHTMLText = super.replaceHTMLParm(sHTMLText, "[CATEGORY]", lsCategorySectionName);
						lsbHTML.append(sHTMLText);
												
					
						ListIterator i = lmElementList.listIterator();
						while (i.hasNext()) 
						{
							XMLElement lobjXMLElement = (XMLElement) i.next();
							sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".grid report list item");
							
							sHTMLText = super.replaceHTMLParm(sHTMLText, "[REPORT_NAME]", lobjXMLElement.getElementName());
							sHTMLText = super.replaceHTMLParm(sHTMLText, "[REPORT_DESCRIPTION]", lobjXMLElement.getElementDescription());

							String lsResponseAction = null;
							String sServletName = null;
							String lsElementAction = null;

							try
							{
								lsElementAction = lobjXMLElement.getElementAction();
								// If the element action cannot be resolved, lsResponseAction stays
								// null. The equalsIgnoreCase call below then throws and the error
								// link is used.
								lsResponseAction = super.getResponseAction(lsElementAction);
							}
							catch(Exception lobjException)
							{
								// A null value will be caught in the below exception processing.
							}

							sServletName = mobjAppGlobal.getServletName();
						
							String lsLink = "";
							
							try
							{
								// Links are chosen in order: a Redirect action uses stepExecute as
								// the URL, then a non-empty link category, then the response
								// action. Each form is wrapped in openWinReport when a new window
								// is requested.
								if (lsResponseAction.equalsIgnoreCase("Redirect") )
								{ // When Redirect, use the stepExecute property as the url to redirect to
									if (lobjXMLElement.getNewWindow())
									{ // Call redirect in new window
										lsLink = "javascript:openWinReport('" + lobjXMLElement.getStepExecute() + "'," + lobjXMLElement.getWindowWidth() + "," + lobjXMLElement.getWindowHeight() + ")";
									}
									else
									{
										lsLink = lobjXMLElement.getStepExecute();
									}
								}
								else if (!"".equals(lobjXMLElement.getLinkToCategory()))
								{ // When Category Link, link into another menu category through ElementListXML
									if (lobjXMLElement.getNewWindow())
									{ // Call relink in new window
										lsLink = "javascript:openWinReport('?A=ElementListXML&ESEC=" + URLEncoder.encode(lobjXMLElement.getLinkToCategory()) + "'," + lobjXMLElement.getWindowWidth() + "," + lobjXMLElement.getWindowHeight() + ")";
									}
									else
									{ // Link into other menu as specified, keeping in same window
										lsLink = "?A=ElementListXML&ESEC=" + URLEncoder.encode(lobjXMLElement.getLinkToCategory());
									}
								}
								else
								{ // Otherwise link to the element through its response action
									if (lobjXMLElement.getNewWindow())
									{
										lsLink = "javascript:openWinReport('?A=" + lsResponseAction + "&S=1&ELM=" + lobjXMLElement.getElementID() + "&CB=" + lsElementAction + lsAppNameCalled + "'," + lobjXMLElement.getWindowWidth() + "," + lobjXMLElement.getWindowHeight() + ")";
									}
									else
									{
										// For example, action "Report", element "12" and callback
										// "Grid" give "?A=Report&S=1&ELM=12&CB=Grid" followed by
										// any APP suffix.
										lsLink = "?A=" + lsResponseAction + "&S=1&ELM=" + lobjXMLElement.getElementID() + "&CB=" + lsElementAction + lsAppNameCalled;
									}
								}
							}
							catch (Exception lobjException)
							{
								// Any failure while building the link points the item at the error
								// page instead of aborting the whole menu.
								lsLink = "?A=Error&Heading=Configuration+Message&Message=Element+has+not+been+defined.";

							}
						
							// CommonRtns.replaceAll is used here, as for the JNLP URLs in the
							// builder page, rather than replaceHTMLParm.
							sHTMLText = CommonRtns.replaceAll(sHTMLText, "[REPORT_SPEC]", lsLink);
		
						
							lsbHTML.append(sHTMLText);
						}
			
						sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".category heading close");
						lsbHTML.append(sHTMLText);

					}
				}
				if (lbNoMenuItems)
				{
					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".no menu items");
				    lsbHTML.append(sHTMLText);
				}
				else
				{
					sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".list close");
	        	    lsbHTML.append(sHTMLText);
				}

        		sHTMLText = mobjHTMLTemplate.getHTMLSection(lsTemplateName + ".footer");
	            lsbHTML.append(sHTMLText);
            }

/** ===================================================
 * Write HTML to output stream
 * =================================================== */
			mobjStringWriter.write(lsbHTML.toString());

/** ===================================================
 * write output.
 * =================================================== */
            if (abWriteOutput == -1)
            {
				super.writeToPrintWriter();
            }

            // Publishing runs on every successful call, whether or not HTML was built or flushed.
            super.publishMenu(msCategory);
            return lsbHTML;
		}
		catch (Exception lobjException) 
	    {
	        // The exception is logged with the request context, then rethrown carrying only its
	        // message.
	        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayPage", 1, 3, "Display Page Grid Failed.", lobjException, mobjAppReqBlock);
	        throw new Exception(lobjException.getMessage());
	    }	
	}

	private String getAdditionalParameters()
	{
		List lmElementParameterList = mobjXMLElement.getElementParameters();
		try
		{
			ListIterator i = lmElementParameterList.listIterator();
			while (i.hasNext()) 
			{
				XMLElementParameter lobjXMLElementParameter = 
					(XMLElementParameter) i.next();
				lobjXMLElementParameter.getParameterID();
				lobjXMLElementParameter.getParameterDefaultValue();
			}
		}
		catch (Exception lobjException)
		{
		}
		return "";
	}
}
