/*
 * Routes each GET or POST request for the servlet through a login phase and then a step loop that
 * runs configured page, report, edit and utility actions on one AppReqBlock. doPost may first
 * complete an NTLM handshake; after that, both verbs call doGetProcessor. doGetProcessor works out
 * the login state from URL parameters or the HTTP session and uses getNextStep to load an element
 * and step from the XML definition into the request block. Each loop pass dispatches on the
 * block's action string to one gsRun method, and a handler that returns true or sets the flag
 * makes the loop run the block's new action, so several steps can chain in one request. The
 * AppGlobal field is shared by all methods and replaced on every doGetProcessor call, and the
 * request block is closed in a finally unless it reports a multi-threaded request.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.rmi.RMIClient;
import com.ralrazo.rmi.RMIConsole;
import com.ralrazo.security.NTLMNegotiationStatus;
import com.ralrazo.security.OpenPointNTLMNegotiation;
import com.ralrazo.xml.XMLElement;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: OpenPointServletFcns.java</p>
 * <p>Description: OpenPoint common servlet functions.</p>
 * @see OpenPointServlet
 */

public class OpenPointServletFcns
{
	/**
	 * Returned by getServletInfo as the servlet's descriptive name.
	 */
	private static final String MS_CLASSNAME = "OpenPoint";    // our class name for logging
	
	/**
	 * Page kinds passed to getNextStep as whichPage; there, LOGOUT_PAGE is the only value that
	 * changes anything, by picking a different not-found message.
	 */
	private final static int WELCOME_PAGE = 0;
	private final static int LOGIN_PAGE = 1;
	private final static int LOGOUT_PAGE = 2;
	private final static int OTHER_PAGE = 3;

	//region Member Variables
	private AppGlobal mobjAppGlobal = null;
	private HttpServlet mobjHttpServlet = null;	
	//endregion

	private Date mobjStartTimeOfRequest = null;

	// response types for the XML query tool
	private static final int MI_SCHEMAWORKBOOK = 0;
	/**
	 * This and MI_SCHEMAWORKBOOK are handed to HTMLReport_XMLQuery.gsCreateReport as the response
	 * type: the XMLTool action uses the schema workbook value and XMLData uses the XML data value.
	 */
	private static final int MI_XMLDATA = 1;

	/**
	 * OpenPointServletFcns - constructor
	 */
	public OpenPointServletFcns ( AppGlobal aobjAppGlobal, HttpServlet aobjHttpServlet )
	{
		// The AppGlobal kept here is only a starting value, because doGetProcessor overwrites it
		// with its own argument on every request.
		this.mobjAppGlobal = aobjAppGlobal;
		this.mobjHttpServlet = aobjHttpServlet;
	}

	public String getServletInfo()
	{
		return MS_CLASSNAME;
	}

	/** 
	 * doPost - receives control from the service routine when an HTTP POST is requested.
	 */
	public void doPost( AppGlobal aobjAppGlobal, HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException, Exception 
	{
		// Looks for an NTLM Authorization header before any processing so the handshake can finish
		// before a step runs.
		String auth = req.getHeader("Authorization");
	    
	    // Only a header that starts with "NTLM " followed by a space starts negotiation; a POST
	    // with no header, or with another scheme, goes straight to the shared processor.
	    if ( auth != null && auth.startsWith("NTLM ") )
	    {
	    	AppLogger.logger.debug("Client initiated NTLM negotiation");
	    	
	    	// if NTLM negotiation failed then don't send the request
	    	NTLMNegotiationStatus lobjNTLMStatus = OpenPointNTLMNegotiation.negotiateNTLM(req, resp);
	    	String lsUser = lobjNTLMStatus.getMsUser();
	    	
	    	AppLogger.logger.debug("Negotiated NTLM User: " + lsUser);
	    	
	    	// A null negotiated user means no user was established on this request, so no step
	    	// runs and the POST completion message is not logged.
	    	if ( lsUser == null )
	    	{
	    		return;
	    	}
	    }
	    
		// Run as GET - same logic
		doGetProcessor(aobjAppGlobal, req, resp);
		
		AppLogger.logger.debug("POST response sent to user.");
	}

	/** 
	 * Handles the HTTP GET method.  Receives control from service routine.
	 */
	public void doGet ( AppGlobal aobjAppGlobal, HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException, Exception
	{
		// call common routine processor
		doGetProcessor(aobjAppGlobal, req, resp);
		
		AppLogger.logger.debug("GET response sent to user.");
		
	}

	/**
	 * doGetProcessor - processor used for both GET and POST calls.
	 * @param aobjAppGlobal - global servlet application info
	 * @param req - ServletRequest object
	 * @param resp - ServletResponse object
	 */
	public boolean doGetProcessor(AppGlobal aobjAppGlobal, HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException, Exception 
	{
		// Never changed from false, so the method returns false unless it leaves early through the
		// after-login redirect, which returns true.
		boolean lbReprocessRequest = false;
		String  lsAction = null;
		// lbDestroySession defers session teardown until the loop ends; bNoActionRequired is set
		// only when anonymous login fails and suppresses all action dispatching;
		// lbMoreElementsToProcess starts true, so the loop makes at least one pass unless a login
		// failure clears it first.
		boolean lbDestroySession = false;
		boolean bLoggedIn = false;
		boolean bAnon = false;
		boolean bNoActionRequired = false;
		boolean lbMoreElementsToProcess = true;
		XMLElement lobjXMLElement = null;

		// Read before the AppGlobal field is replaced at the start of the try, so the session key
		// prefix used for the after-login URL comes from the AppGlobal held before this call.
		String lsServlet = mobjAppGlobal.getServletName();

		AppReqBlock lobjAppReqBlock = null;

		try
		{
			// Both are instance fields, so every request handled by this object overwrites them.
			mobjStartTimeOfRequest = new Date();
			mobjAppGlobal = aobjAppGlobal;		
			
			// create AppReqBlock and prepare to process URL
			lobjAppReqBlock = new AppReqBlock(req, resp, this.mobjAppGlobal );

			// Guarded by the info level, but the start banner inside is written at debug level;
			// the request URL comes from getURL(false, true).
			if ( AppLogger.logger.isInfoEnabled() )
			{
				AppLogger.logger.debug ( "-------- Start of Request --------" );
				AppLogger.logger.info ( "Request: " + lobjAppReqBlock.getURL(false,true) );
			}

			// Log parameters, only if logging has been requested.
			if ( AppLogger.logger.isDebugEnabled() )
			{
				lobjAppReqBlock.logURLParameters();
			}
			
			// alternate login via URL (A=Login)
			if ( 	lobjAppReqBlock.getHttpServletRequest().getParameter("A") != null 	&&		// looking for A=Login
					lobjAppReqBlock.getHttpServletRequest().getParameter("A").equalsIgnoreCase("Login") )
			{
				logStep( "Processing login step" );
				
				HTMLPage_Login lobjHTMLPage_Login = new HTMLPage_Login(lobjAppReqBlock);
				
				// Called with true here and in the loop's Login action, but with false in the
				// AutoLogin and pwd branches.
				int liLoginResult = lobjHTMLPage_Login.gsCheckLogin(true);
				
				// On LOGIN_OK the block is loaded with the login page's follow-on element and
				// step, and the loop then runs that action.
				if ( liLoginResult == HTMLPage_Login.LOGIN_OK )
				{
					bLoggedIn = true;				
						
					// move on to the login follow-on step
					lobjAppReqBlock = getNextStep ( lobjAppReqBlock, lobjHTMLPage_Login, lobjHTMLPage_Login.getFollowOnElement(), lobjHTMLPage_Login.getFollowOnStep(), LOGIN_PAGE );	
				}
				else
				{
					bLoggedIn = false;					
					
					// the login failed; don't process any further steps
					lbMoreElementsToProcess = false;
				}
			}
			
			// The user counts as logged in once validatePermissionSlip returns; an exception from
			// it ends the request through the outer catch.
			if ( lobjAppReqBlock.getHttpServletRequest().getParameter("PS") != null )
			{
				logStep( "Processing encrypted login step (PS)" );
				
				HTMLPage_Login lobjHTMLPage_Login = new HTMLPage_Login(lobjAppReqBlock);
				
				lobjHTMLPage_Login.validatePermissionSlip( lobjAppReqBlock.getHttpServletRequest().getParameter("PS") );
				
				bLoggedIn = true;
			}						
			else if ( lobjAppReqBlock.getHttpSession().getAttribute( mobjAppGlobal.getServletName() + "-UserID" ) != null )
			{
				// if logged in there may be a session for this user.  Everything is easy.
				bLoggedIn = true;
				// The session holds the user under servletName + "-UserID" and the anonymous flag
				// under servletName + "-Anon"; bAnon is true when the flag's text equals "True" in
				// any case.
				bAnon = lobjAppReqBlock.getHttpSession().getAttribute( mobjAppGlobal.getServletName() + "-Anon" ).toString().equalsIgnoreCase("True");
			}
			else if ( 	lobjAppReqBlock.getHttpServletRequest().getParameter("A") != null 	&&		// looking for A=AutoLogin
						lobjAppReqBlock.getHttpServletRequest().getParameter("A").equals("AutoLogin"))
			{
				// Unlike A=Login, the AutoLogin value must match exactly, including case.
				logStep( "Processing automated login step" );
				
				HTMLPage_Login checkLogin = new HTMLPage_Login(lobjAppReqBlock);
				int result = checkLogin.gsCheckLogin(false);
				
				// Success loads the login follow-on step; failure clears lbMoreElementsToProcess
				// so the loop makes no pass.
				bLoggedIn = result == HTMLPage_Login.LOGIN_OK;

				if ( bLoggedIn )
				{
					// move on to the login follow-on step
					lobjAppReqBlock = getNextStep ( lobjAppReqBlock, checkLogin, checkLogin.getFollowOnElement(), checkLogin.getFollowOnStep(), LOGIN_PAGE );
				}
				else
				{
					// the login failed; don't process any further steps
					lbMoreElementsToProcess = false;
				}
			}
			else if ( !bLoggedIn && lbMoreElementsToProcess && lobjAppReqBlock.getHTTPParameters().get("pwd") != null )
			{
				// Reached only when "pwd" is among the parsed HTTP parameters and no earlier
				// branch matched.
				logStep( "Processing login step with User ID and password embedded in URL" );
				
				HTMLPage_Login checkLogin = new HTMLPage_Login(lobjAppReqBlock);
				int result = checkLogin.gsCheckLogin(false);
				
				// The login result alone decides whether the requested action runs at all: on
				// failure the loop exits at once without dispatching.
				bLoggedIn = result == HTMLPage_Login.LOGIN_OK;

				// the login failed; don't run the requested action
				lbMoreElementsToProcess = bLoggedIn;
			}
			else if ( 	mobjAppGlobal.getLoginRequired()	&&
						!bLoggedIn							&&
						!lobjAppReqBlock.getAction().endsWith("Login") 	)
			{
				// Runs only when the configuration requires login, nobody is logged in and the
				// action does not end with "Login", so Login, ShowLogin and AutoLogin requests are
				// never turned into anonymous logins.
				logStep( "Processing anonymous user login step" );
				HTMLPage_Login anonLogin = new HTMLPage_Login(lobjAppReqBlock);
				bLoggedIn = anonLogin.gsAnonLogin();
				
				// A failed anonymous login sets bNoActionRequired, so the loop makes one pass that
				// dispatches nothing and then stops; a successful one jumps to the configured
				// startup element and step.
				if ( !bLoggedIn )
				{
					bNoActionRequired = true;
				}
				else
				{
					// get to the startup page and continue processing...
					lobjAppReqBlock = getNextStep ( lobjAppReqBlock, null, mobjAppGlobal.getStartupElement(), mobjAppGlobal.getStartupStep(), OTHER_PAGE );
				}
			}
			else if ( !bLoggedIn && lbMoreElementsToProcess && lsAction != "ShowLogin" )
			{
				// remember the requested URL so we can return to it after a successful login
				if ( !( "ShowLogin".equals( lobjAppReqBlock.getHttpServletRequest().getParameter("A") ) ) )
				{
					// The full URL is saved under servletName + "-AfterLOginURL" unless the
					// request itself asks for ShowLogin; the loop reads it back and redirects once
					// the user is logged in.
					String url = lobjAppReqBlock.getURL(false,true);
					lobjAppReqBlock.getHttpSession().setAttribute ( lsServlet + "-AfterLOginURL", url );
				}

				// getNextStep below changes and returns the same block, so its return value is not
				// needed here; the block's action becomes that of the configured login element and
				// step.
				logStep( "Checking login status" );
				
				// we are not logged in.  Send them to the "log in" page.
				getNextStep ( lobjAppReqBlock, null, mobjAppGlobal.getLoginElementID(), mobjAppGlobal.getLoginStepID(), OTHER_PAGE );				
			}
				
			// process a bunch of pages without ending if we aren't logged in.  This will ensure that
			// the database agent gets to run.  It also makes it easy to call additional routines.
			while( true )
			{
				// Each pass clears the flag before dispatching, so another pass runs only when the
				// handler just called asks for one by setting it true.
				if ( lbMoreElementsToProcess == false )
				{
					break;
				}

				// always run just one element (doesn't matter what happened on the last one)
				lbMoreElementsToProcess = false;

				// after a successful login, return to the URL the user originally requested
				String lsAfterLoginURL = (String) lobjAppReqBlock.getHttpSession().getAttribute ( lsServlet + "-AfterLOginURL" );
				
				// redirect to the user's requested page right now.
				if ( lsAfterLoginURL != null && !"".equals(lsAfterLoginURL) && bLoggedIn )
				{
					// The redirect happens only when logged in, and the saved URL is removed first
					// so later requests do not redirect again; the finally still closes the block,
					// but the session teardown after the loop is skipped on this path.
					lobjAppReqBlock.getHttpSession().removeAttribute(lsServlet + "-AfterLOginURL");

					// redirect back to the URL after a successful login
					resp.sendRedirect( lsAfterLoginURL );

					// done; the request block is released below
					return true;
				}
				
				// When the block has no action, lsAction keeps the value from the previous pass.
				if ( lobjAppReqBlock.getAction() != null ) 
				{
					lsAction = lobjAppReqBlock.getAction();
				}
	
				// are we to logout?
			    if  ( lsAction.equals( "Logout" ) && !bAnon && !bNoActionRequired )
			    {
			    	// Shows the logout page and loads its follow-on step, and always returns true,
			    	// so the loop goes on with that step; the session is destroyed only after the
			    	// loop, and anonymous users or a failed anonymous login skip this block.
			    	lbMoreElementsToProcess = gsRunLogout( lobjAppReqBlock );
			    	lsAction = lobjAppReqBlock.getAction();
			    	
			    	// destroy session
			    	lbDestroySession = true;
			    	
			    	// they're out of here (isLogged in = false)
		    		bLoggedIn = false;	    			    	
			    }
			    
			    // everything below here only happens if no login is still pending
			    if ( !bNoActionRequired )
			    {
				    // Actions are compared case-sensitively from top to bottom and the first match
				    // wins, so branches that share an action name depend on their order.
				    if   ( lsAction.equals( "Login" ) )
				    {
				    	logStep( "Processing login step" );
					   
						HTMLPage_Login lobjHTMLPage_Login = new HTMLPage_Login(lobjAppReqBlock);
						// A successful login loads the follow-on step and requests another pass,
						// so the page the user logged in for is produced in the same request.
						int liLoginResult = lobjHTMLPage_Login.gsCheckLogin(true);
	
						if ( liLoginResult == HTMLPage_Login.LOGIN_OK )
						{
							bLoggedIn = true;
								
							// move on to the login follow-on step
							lobjAppReqBlock = getNextStep ( lobjAppReqBlock, lobjHTMLPage_Login, lobjHTMLPage_Login.getFollowOnElement(), lobjHTMLPage_Login.getFollowOnStep(), LOGIN_PAGE );													
							
							// got to next step, run again
							lbMoreElementsToProcess = true;
						}
						else
						{
							bLoggedIn = false;						
							
							// On failure, a login-failed element and step defined on the login
							// page's XML element run as the next step, unless the result is
							// LOGIN_NTLM_INPROCESS, in which case processing stops so the
							// handshake can continue.
							lobjXMLElement = lobjHTMLPage_Login.getXMLElement();
							
							boolean hasFollowOnFailedElement = lobjXMLElement.hasLoginFailedElement();
							
							// If we have a specified Login Failed element/step then run that step (Alternate/Secondary login screen),
							// unless NTLM negotiation is still in process.
							if ( hasFollowOnFailedElement  &&  liLoginResult != HTMLPage_Login.LOGIN_NTLM_INPROCESS)
							{
								lobjAppReqBlock = getNextStep ( lobjAppReqBlock, lobjHTMLPage_Login, lobjXMLElement.getLoginFailedElement(), 
									lobjXMLElement.getLoginFailedStep(), OTHER_PAGE );				
								
								lbMoreElementsToProcess = true;
							}
							else
							{
								lbMoreElementsToProcess = false;
							}
						}
				    }
				    else if( lsAction.equals("Alive") && !bAnon )
				    {
				    	// For an anonymous user "Alive" matches no later branch and ends in the
				    	// final no-action message; "Active", "Restart" and "DumpSession" behave
				    	// the same way.
				    	gsRunIsAlive( lobjAppReqBlock );    	
				    }
				    else if( lsAction.equals("Welcome") )
				    {
				    	// gets startup element and step.  If no page (welcome page) we will execute another step...
				    	// otherwise lobjAppReqBlock remains unchanged and we will process it as the WelcomePage
				    	getNextStep ( lobjAppReqBlock, null, mobjAppGlobal.getStartupElement(), mobjAppGlobal.getStartupStep(), OTHER_PAGE );
				    	// getNextStep has loaded the startup element; if its action maps back to
				    	// Welcome, or the element has no action so the block is unchanged, the
				    	// welcome page is shown; otherwise, for example when a startup category
				    	// turns the action into ElementListXML, the loop runs that new action.
				    	lsAction = lobjAppReqBlock.getAction();
				    	
				    	if ( lsAction.equals( "Welcome" ) )
				    	{
				    		gsRunWelcome( lobjAppReqBlock );
				    		
				    		lbMoreElementsToProcess = false;
				    	}
				    	else
				    	{
				    		// go process that new step
							lbMoreElementsToProcess = true;				    		
				    	}
				    }
				    else if( lsAction.equals( "ShowLogin" ) )
				    {
				    	// A false result means no login template was specified, so the action
				    	// becomes Login and the next pass tries to log in directly.
				    	if ( gsRunLogin( lobjAppReqBlock ) == false )
				    	{
				    		// can't display the login page... try running "Login" as the next step.
				    		lobjAppReqBlock.setAction("Login");
							lbMoreElementsToProcess = true;
				    	}

				    }
				    else if ( lsAction.equals(("ElementListXML")) )
				    {
				    	// When the menu page reports false, the same fallback to a Login pass is
				    	// used.
				    	if ( gsRunElementListXML( lobjAppReqBlock, bLoggedIn ) == false )
				    	{
				    		// the menu could not be displayed; fall back to the login step
				    		lobjAppReqBlock.setAction("Login");						
							lbMoreElementsToProcess = true;
				    	}
				    }
				    else if ( lsAction.equals("Document") )
				    {
				    	gsRunDocument( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("List") )
				    {
				    	gsRunList( lobjAppReqBlock );
				    } 
				    else if( lsAction.equals("PDF") )
				    {	    	
				    	gsRunPDF( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("XMLTool") )
				    {	    	
				    	gsRunXMLQueryTool( lobjAppReqBlock, MI_SCHEMAWORKBOOK );
				    }
				    else if( lsAction.equals("XMLData") )
				    {	    	
				    	gsRunXMLQueryTool( lobjAppReqBlock, MI_XMLDATA );
				    }				    
				    else if( lsAction.equals("CSV") )
				    {
				    	gsRunCSV( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Export") )
				    {
				    	gsRunExport( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Grid") )
				    {
						// Grid and Edit both go to the hierarchical report routine, together with
						// the raw query string.
						gsRunReport( lobjAppReqBlock, req.getQueryString() );				    
			    	}
			    	else if( lsAction.equals("Package") )
			    	{
				    	gsRunPackage( lobjAppReqBlock );
			    	}
			    	else if( lsAction.equals("Email") )
			    	{
				    	// After the email step another pass always runs, using whatever action the
				    	// block holds once the email has been built.
				    	gsRunEmail( lobjAppReqBlock );
				    	
				    	lbMoreElementsToProcess = true;
			    	}
			    	else if ( lsAction.equals("Edit") )
			    	{
						gsRunReport( lobjAppReqBlock, req.getQueryString() );
			    	}
			    	else if ( lsAction.equals("Parm") )
			    	{
						gsRunParm( lobjAppReqBlock );
			    	}
			    	else if ( lsAction.equals("EditValues") )
			    	{
						// EditValues, RowInsert, RowDelete, RowUpdate and plain MultiRowUpdate all
						// share the same edit-screen routine.
						gsRunEdit( lobjAppReqBlock );
			    	}
				    else if ( lsAction.equals("RowInsert") )
				    {
				    	gsRunEdit( lobjAppReqBlock );
				    }
				    else if ( lsAction.equals("RowDelete") )
				    {
				    	gsRunEdit( lobjAppReqBlock );
				    }
				    else if ( lsAction.equals("RowUpdate") )
				    {
				    	gsRunEdit( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("MultiRowUpdate") && "UpdateFromHTML".equals( (String)lobjAppReqBlock.getHTTPParameters().get("AU" ) ) )
				    {
			    		// A MultiRowUpdate whose AU parameter is exactly "UpdateFromHTML" performs
			    		// the update; this test must come before the plain MultiRowUpdate branch,
			    		// which would otherwise catch it.
			    		gsRunUpdate( lobjAppReqBlock );
				    }				    
				    else if( lsAction.equals("MultiRowUpdate") )
				    {
				    	gsRunEdit( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("UpdateResponse") )
				    {
				    	gsRunUpdateResponse( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Switch") )
				    {
				    	// For Switch, SessionAttributes and SPExec, the handler's boolean result
				    	// decides whether another pass runs.
				    	lbMoreElementsToProcess = gsRunSwitch( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "SessionAttributes" ) )
				    {
				    	lbMoreElementsToProcess = gsRunSessionAttributes( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Show" ) )
				    {
				    	gsRunShow( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("SPExec") )
				    {
				    	lbMoreElementsToProcess = gsRunStoredProcedure( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Update") )
				    {
				    	gsRunUpdate( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Delete") )
				    {
				    	gsRunDeleteRow( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Active") && !bAnon )
				    {
				    	gsRunActiveUsers( lobjAppReqBlock );
				    }
				    else if( lsAction.equals("Message") )
				    {
				    	gsRunMessage( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Redirect" ) )
				    {
				    	gsRunRedirect( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Templates" ) )
				    {
				    	gsRunChangeTemplateDir ( lobjAppReqBlock );
				    }	       
				    else if( lsAction.equals( "RMII" ) )
				    {
				    	// RMII initializes the RMI client and RMI runs its task; both build a new
				    	// RMIClient from the current block.
				    	gsRunRMIClient ( lobjAppReqBlock, true );
				    }	 		    
				    else if( lsAction.equals( "RMI" ) )
				    {
				    	gsRunRMIClient ( lobjAppReqBlock, false );
				    }
				    else if( lsAction.equals( "RMIC" ) )
				    {
				    	gsRunRMIConsole ( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Builder" ) )
				    {
				    	gsRunBuilder ( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Download" ) )
				    {
				    	gsRunDownload ( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Whoami" ) )
				    {
				    	gsRunWhoami( lobjAppReqBlock, bAnon );
				    }
				    else if( lsAction.equals( "Version" ) )
				    {
				    	gsVersion( lobjAppReqBlock, bAnon );
				    }
				    else if( lsAction.equals( "Restart" ) && !bAnon )
				    {
				    	// After the restart the action is set to Welcome and another pass runs, so
				    	// the welcome page is produced in the same request.
				    	gsRestart( lobjAppReqBlock, bAnon );
				    	lobjAppReqBlock.setAction("Welcome");
						lbMoreElementsToProcess = true;
				    }
				    else if( lsAction.equals( "DumpSession" ) && !bAnon )
				    {
				    	gsRunDumpSession( lobjAppReqBlock );
				    }
				    else if( lsAction.equals( "Logout" ) )
				    {
				    	// Reached when the action is still Logout after the logout check at the
				    	// top of the pass, for example for an anonymous user; the welcome page
				    	// runs only when getGetWelcomeStep returns a block, since null means it
				    	// already showed a category menu or an error.
				    	AppReqBlock lobjWelcomeReqBlock = getGetWelcomeStep ( 	lobjAppReqBlock, mobjAppGlobal.getLoginElementID(), bLoggedIn );	
				    	lsAction = lobjAppReqBlock.getAction();
									    	
				    	if ( lobjWelcomeReqBlock != null )
				    	{
				    		gsRunWelcome ( lobjAppReqBlock );
				    	}
				    }
			
				    else if ( lsAction.equals("Error") )
				    {
						// Heading and Message are HTML-attribute encoded before display; if any
						// step fails, the exception carries lsMessage, which is the default text
						// unless Message was already encoded.
						String lsHeading = "OpenPoint Error";
						String lsMessage = "OpenPoint encountered an unspecified error.";
						
						try
						{	
							lsHeading = HTMLPage.encodeHtmlAttribute( lobjAppReqBlock.getHttpServletRequest().getParameter("Heading") );
							lsMessage = HTMLPage.encodeHtmlAttribute( lobjAppReqBlock.getHttpServletRequest().getParameter("Message") );
							
					    	HTMLPage_Start Message = new HTMLPage_Start(lobjAppReqBlock);
							Message.gsDisplayMessage ( lsHeading, lsMessage );
						}
						catch (Exception lobjException)
						{
							throw new Exception( lsMessage );
						}
				    }
				    else 
				    {
				    	// Unknown actions produce a Configuration Error page; if even that cannot
				    	// be shown, the rethrown exception reaches the outer catch.
				    	String lsMessage = "There is no action associated with '" + lsAction + "'";
				    	
						try
						{	
					    	HTMLPage_Start Message = new HTMLPage_Start(lobjAppReqBlock);
				    		Message.gsDisplayMessage( "Configuration Error", lsMessage);
						}
						catch (Exception lobjException)
						{
							throw new Exception( lsMessage );
						}	
				    }
			    }				    
			    
			    // Written at the end of every pass, including passes where dispatching was
			    // suppressed.
			    logStep( "User logged in at start of step: " + (bLoggedIn?"YES":"NO"));

			    logStep("[Step complete]");
			}
		    
		    // Teardown waits until every chained step, such as the logout follow-on, has run with
		    // the session still present.
		    if ( lbDestroySession )
		    {		    	
		    	logStep("Destroying user session");
		    	lobjAppReqBlock.gsDestroySession();
				bLoggedIn = false;
		    }
		}
		catch (Exception e)
        {
        	// Any failure is turned into an HTML error response and not rethrown, so doGet and
        	// doPost still log completion; lobjAppReqBlock is null here if building it failed.
        	mobjAppGlobal.gsSendHTMLError(req, resp, null, e, lobjAppReqBlock);

            e.printStackTrace();
        }
        finally
        {
        	// if it was multi-threaded, we don't know who's using it still.
        	if ( lobjAppReqBlock != null && !lobjAppReqBlock.isMultiThreadedRequest() )
    		{
    			// A block that reports a multi-threaded request is left open because other code
    			// may still use it; otherwise it is closed and released.
    			lobjAppReqBlock.gsClose();
    			lobjAppReqBlock=null;
    		}
    		else if ( lobjAppReqBlock != null )
    		{
    	    	AppLogger.logger.debug ( "External Java request may still be active (multi-threaded); OpenPoint request object not set to null." );
    		}	
		}

		// we're done - no need to reprocess the request
		return lbReprocessRequest;
	}
	
	/**
	 * is this an element that should bypass login?
	 * @param aobjAppReqBlock
	 * @return - true if the element is not secured, false if it is secured.
	 * @throws Exception
	 */
	private boolean isUnsecuredElement ( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		// Returns true only when both ELM and S are present and getXMLElement finds that element
		// and step; when either parameter is missing the answer is false.
		boolean isUnsecured = false;
		String lsElementID = null;
		
		// if there are no missing parameters from the URL, we can keep going based on that info.
		if ( 	aobjAppReqBlock.getHTTPParameters().get( "ELM" ) != null	&&
				aobjAppReqBlock.getHTTPParameters().get( "S" ) != null )
		{
			HTMLPage lobjHTMLPage = new HTMLPage ( aobjAppReqBlock );

			if ( lobjHTMLPage.getXMLElement( 	(String) aobjAppReqBlock.getHTTPParameters().get( "ELM" ), 
												(String) aobjAppReqBlock.getHTTPParameters().get( "S" )   ) != null )
			{
				isUnsecured = true;
			}
			else
			{
				isUnsecured = false;
			}
			
			// cleanup
			lobjHTMLPage = null;
		}
		
		AppLogger.logger.debug ( "This element is " + ( isUnsecured ? "not":"" ) + " secured" );
		return isUnsecured;
	}
	
	

	/**
	 * Validates the remote user against the database and stores the person ID in the session.
	 * @param aobjAppReqBlock
	 * @return - true if successful login, false if not
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private boolean mfbCheckLogin( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		// Validates the container's remote user through a stored procedure and records the person
		// in the session under the same servletName + "-UserID" key the request processor checks.
		String lsPersonID;
		
		logStep("Processing login step");
		
		String[] lsParms = new String[1];
		
		// Get the User ID after successful authentication
		lsParms[0] = aobjAppReqBlock.getHttpServletRequest().getRemoteUser();
								
		DBObject lobjDBObject = aobjAppReqBlock.gobjGetDBObject();
		SQLResultSet lobjResultSet = null;
		
		try
		{			
			// The remote user is the only bound parameter; any returned row counts as a valid
			// login.
			lobjResultSet = lobjDBObject.executeSelectSP( "{call op_ValidateLogin(?)}", lsParms, 1);
			
			// if the statement returns at least one row, execution was successful and we'll create a session
			if ( lobjResultSet.next() )
			{
				lsPersonID = lobjResultSet.getString( "PersonID" );
				String lsServletName = mobjAppGlobal.getServletName();
				// Storing the user ID here is what later requests see as being logged in.
				aobjAppReqBlock.getHttpSession().setAttribute (lsServletName + "-UserID", lsPersonID);	
					
				return true;
			}
			else
			{
				// Raised so that a missing row takes the same path as any database error in the
				// catch below.
				throw new Exception ( "Login Error: Invalid User ID or Password." );
			}	
		}
		catch (Exception lobjException)
		{
			// Any failure invalidates the whole HTTP session, not just the login attributes.
			aobjAppReqBlock.getHttpSession().invalidate();
			
			return false;
		}
		finally
		{
			// Runs even after the successful return above; failures while closing the result set
			// or DB object are ignored so they cannot change the result.
			try 
			{
				if (lobjResultSet != null)
				{
					lobjResultSet.close();
				}
				
				if (lobjDBObject != null)
				{
					lobjDBObject.close();
				}
				lobjDBObject = null;
				
			}
			catch (Exception lobjException2)
			{
			}
		}
	}

	
	private void gsRunDumpSession ( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		// iterate through the servlet sessions, then the user sessions inside them, and call for a dump.
		Hashtable lobjSessionInfo = mobjAppGlobal.getSessionInfo();
		
		// Session info is a table of tables: each outer value is a per-servlet Hashtable whose
		// values are AppSession objects, and each one dumps itself with the current AppGlobal.
		Enumeration lobjSessionInfoEnum = lobjSessionInfo.keys();
		
		while ( lobjSessionInfoEnum.hasMoreElements() )
		{
			Hashtable lobjServletSessionInfo = (Hashtable) lobjSessionInfo.get( lobjSessionInfoEnum.nextElement() );
			
			Enumeration lobjServletSessionInfoEnum = lobjServletSessionInfo.keys();
			
			while ( lobjServletSessionInfoEnum.hasMoreElements() )
			{
				AppSession lobjAppSession = (AppSession) lobjServletSessionInfo.get( lobjServletSessionInfoEnum.nextElement() );
				
				lobjAppSession.gsDumpSessionInfo( mobjAppGlobal );				
			}
		}
		
    	HTMLPage_Start Message = new HTMLPage_Start(aobjAppReqBlock);
		// The confirmation page is shown even when no sessions exist.
		Message.gsDisplayMessage ( "Session Dump", "Session info dumped to trace.log " );					
	}
	
	private void gsRunMessage( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep("Processing message step");
    	HTMLPage_Start Message = new HTMLPage_Start(aobjAppReqBlock);
		// Displays the user message page and allows back navigation for it.
		Message.gsDisplayUserMessage();
		
		aobjAppReqBlock.allowBack(true);
	}
	
	private void gsRunIsAlive( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep("Processing 'is alive' step");
		
		HTMLPage_Start IsAlive = new HTMLPage_Start(aobjAppReqBlock);
		IsAlive.gsIsAlive();		
	}
	
	private boolean gsRunLogin( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		// Stays true unless displaying the login page throws TemplateNotSpecifiedException; any
		// other exception propagates to the caller and skips allowBack.
		boolean displayedLoginPage = true;
		
		logStep("Processing login screen step");
		
		HTMLPage_Login lobjHTMLPage_Login = new HTMLPage_Login(aobjAppReqBlock);
		
		try
		{
			lobjHTMLPage_Login.gsDisplayLogin("");
		}
		catch (TemplateNotSpecifiedException e)
		{
			// couldn't display the Login page
			displayedLoginPage = false;
		}
		
		aobjAppReqBlock.allowBack(true);
		
		return displayedLoginPage;
	}
	
	/**
	 * Processes session attributes - i.e., sets them on a per-user basis based on tag & database definitions in XML file.
	 * 
	 * @param aobjAppReqBlock
	 * @return - true to continue with the follow-on step, false if an error was displayed
	 * @throws Exception
	 */
	private boolean gsRunSessionAttributes( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing session attributes step" );
		
		try
		{
			SessionAttributes lobjSessionAttributes = new SessionAttributes(aobjAppReqBlock);		
			
			// Sets the per-user session attributes, then loads the follow-on element and step; any
			// failure, including a missing follow-on step, becomes an Error page and returns false
			// so the loop stops.
			lobjSessionAttributes.setSessionAttributes( "select" );
			
			getNextStep ( aobjAppReqBlock, lobjSessionAttributes, lobjSessionAttributes.getFollowOnElement(), lobjSessionAttributes.getFollowOnStep(), OTHER_PAGE );
		
			return true;
		}
		catch ( Exception lobjException )
		{
			HTMLPage_Start lobjHTMLPage_Start = new HTMLPage_Start(aobjAppReqBlock);											
	    	lobjHTMLPage_Start.gsDisplayMessage( "Error", lobjException.getMessage() );
			
	    	return false;
		}
	}		

	private boolean gsRunSwitch(AppReqBlock aobjAppReqBlock) throws Exception
	{
		logStep("Processing switch step");
		
		HTMLPage_Switch lobjSwitch = new HTMLPage_Switch(aobjAppReqBlock);
		
		// A null message means the switch succeeded and another pass runs with the block's current
		// action; a message is shown as an error and ends the loop.
		String lsMessage = lobjSwitch.gsProcessSwitch();
		
		if ( lsMessage == null )
		{
			return true;
		}
		else
		{	
			HTMLPage_Start StartPage = new HTMLPage_Start( aobjAppReqBlock );
	    	StartPage.gsDisplayMessage( "Error", lsMessage );
	    	
	    	return false;
		}
	}	
		
	private boolean gsRunLogout( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing logout step" );
		
		HTMLPage_Login logoutPage = new HTMLPage_Login(aobjAppReqBlock);		
		logoutPage.gsDisplayLogout();
		
		// LOGOUT_PAGE selects the logout-specific not-found message in getNextStep; assigning the
		// result only rebinds the parameter, but the caller sees the new step because the same
		// block was changed in place.
		aobjAppReqBlock = getNextStep (aobjAppReqBlock, logoutPage, logoutPage.getFollowOnElement(), logoutPage.getFollowOnStep(), LOGOUT_PAGE );

		// continue processing with the logout follow-on step
		return true;
	}
			
	private void gsRunShow( AppReqBlock aobjAppReqBlock ) throws Exception
	{				
		logStep( "Processing named static page step" );
		
		HTMLPage_Start NamedPage = new HTMLPage_Start( aobjAppReqBlock );
	    NamedPage.gsDisplayNamedPage();

	    aobjAppReqBlock.allowBack(true);
	}	
	
	private void gsRunRMIClient( AppReqBlock aobjAppReqBlock, boolean abInit ) throws Exception
	{			
		logStep( "Processing RMI client step" );
		
		RMIClient rmi = new RMIClient( aobjAppReqBlock );
		
		// A true flag runs initialization and false runs the RMI task.
		if ( abInit )
			rmi.gsRMIInitialize();
		else
			rmi.gsRMITask();
	}	
	
	private void gsRunRMIConsole( AppReqBlock aobjAppReqBlock ) throws Exception
	{			
		logStep( "Processing RMI console step" );
		
		RMIConsole rmi = new RMIConsole( aobjAppReqBlock );
		
		rmi.gsDisplayConsole();
	}	
	
	private void gsRunBuilder( AppReqBlock aobjAppReqBlock ) throws Exception
	{			
		logStep( "Processing OpenPoint Builder (JNLP) step" );
		
		// Shows the Builder page through HTMLPage_Builder.showBuilder.
		HTMLPage_Builder builder = new HTMLPage_Builder( aobjAppReqBlock );
		
		builder.showBuilder();
	}
	
	private void gsRunRedirect( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing page redirect step" );
		
    	HTMLPage_Start Redirect = new HTMLPage_Start(aobjAppReqBlock);
		Redirect.gsRedirect();
		
		aobjAppReqBlock.allowBack(true);
	}		
	
	private void gsRunDocument( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		// PDF output uses the PDF document class; any other destination builds the active
		// document, and only that path turns off back navigation.
		int liOutputTo = aobjAppReqBlock.getOutputDestination();
		
		if ( liOutputTo == this.mobjAppGlobal.PDF  )
		{
			logStep( "Processing PDF document step" );	
			HTMLReport_Document document = new HTMLReport_DocumentPDF(aobjAppReqBlock);
			document.gsCreateReport( -1 );
			
			document = null;
		}
		else
		{
			logStep( "Processing active document step" );
			HTMLReport_Document document = new HTMLReport_Document(aobjAppReqBlock);
			document.gsCreateReport( -1 );
			
			aobjAppReqBlock.allowBack(false);
		}
	}	
	
	
	private void gsRunList( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing list report step" );		
		
		
		// Output destinations are checked before the FSEC parameter, so an Excel, SYLK or PDF
		// request never reaches the functional security list even with FSEC set.
		int liOutputTo = aobjAppReqBlock.getOutputDestination();

		if ( liOutputTo == this.mobjAppGlobal.XL  )
		{
			HTMLReport_ListExcel lobjHTMLReport_ListExcel = new HTMLReport_ListExcel(aobjAppReqBlock);
			
			lobjHTMLReport_ListExcel.gsCreateReport( -1 );
			
			lobjHTMLReport_ListExcel = null;
		}
		else if ( liOutputTo == this.mobjAppGlobal.SYLK  )
		{
			HTMLReport_Sylk Sylk = new HTMLReport_Sylk(aobjAppReqBlock);
			
			Sylk.gsCreateSylk();
			
			Sylk = null;
		}	
		else if ( liOutputTo == this.mobjAppGlobal.PDF  )
		{
			HTMLReport_ListPDF PDF = new HTMLReport_ListPDF(aobjAppReqBlock);
			
			PDF.gsCreateReport( -1 );
			
			PDF = null;
		}			
		else if ( 	aobjAppReqBlock.getHTTPParameters().get("FSEC") != null &&
					( (String) aobjAppReqBlock.getHTTPParameters().get("FSEC")).equalsIgnoreCase( "FunctionalSecurity" ) )
		{
			HTMLReport_List_Security lobjHTMLReport_List_Security = new HTMLReport_List_Security(aobjAppReqBlock);
			
			lobjHTMLReport_List_Security.gsCreateReport( -1 );
			
			lobjHTMLReport_List_Security = null;
		}			
		else
		{
			HTMLReport_List list = new HTMLReport_List(aobjAppReqBlock);
			
			list.gsCreateReport( -1 );
			
			list = null;
		}
		
		aobjAppReqBlock.allowBack(true);
	}
	
	private void gsRunPackage( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing package step" );

		HTMLReport_Package lobjPackage = new HTMLReport_Package(aobjAppReqBlock);
		
		lobjPackage.gsCreatePackage( -1 );
		
		aobjAppReqBlock.allowBack(true);
	}
	
	private void gsRunEmail( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing email step" );

		HTMLReport_Email lobjEmail = new HTMLReport_Email(aobjAppReqBlock);
		
		lobjEmail.gsCreateEmail();
		
		aobjAppReqBlock.allowBack(true);
	}	
	
	private void gsRunPDF( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing PDF step" );
		
		HTMLReport_DocumentPDF PDF = new HTMLReport_DocumentPDF(aobjAppReqBlock);
		
		PDF.gsCreateReport( -1 );
		
		aobjAppReqBlock.allowBack(true);
	}	
	
	private void gsRunXMLQueryTool( AppReqBlock aobjAppReqBlock, int aiResponseType ) throws Exception
	{		
		logStep( "Processing query tool step" );
		
		HTMLReport_XMLQuery lobjQueryTool = new HTMLReport_XMLQuery(aobjAppReqBlock);
		
		lobjQueryTool.gsCreateReport( aiResponseType );
	}
	
	private void gsRunCSV( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing CSV step" );
	
		HTMLReport_ListCSV lobjCSV = new HTMLReport_ListCSV(aobjAppReqBlock);
		
		lobjCSV.gsCreateReport( -1 );
		
		aobjAppReqBlock.allowBack(true);
	}	
	
	private void gsRunExport ( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing data export step" );
		
		HTMLPage_Export lobjHTMLPage_Export = new HTMLPage_Export(aobjAppReqBlock);
		
		lobjHTMLPage_Export.gsCreateExport();
		
		aobjAppReqBlock.allowBack(true);
	}
	
	private void gsRunDownload ( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing download file step" );
		
		HTMLPage_Download download = new HTMLPage_Download(aobjAppReqBlock);
		
		download.downloadFile();
		
		aobjAppReqBlock.allowBack(true);
	}	
	
	private void gsRunReport( AppReqBlock aobjAppReqBlock, String lsQueryString ) throws Exception
	{
		logStep( "Processing hierarchical report step" );

		
		// Excel, SYLK and PDF output bypass paging and search; only the HTML grid path reads PG,
		// SEARCH and FNSEARCH and allows back navigation.
		int liOutputTo = aobjAppReqBlock.getOutputDestination();
		
		if ( liOutputTo == this.mobjAppGlobal.XL  )
		{
			HTMLReport_GridExcel lobjHTMLReport_GridExcel = new HTMLReport_GridExcel(aobjAppReqBlock);
			
			lobjHTMLReport_GridExcel.gsCreateReport( -1 );		
		}			
		else if ( liOutputTo == this.mobjAppGlobal.SYLK  )
		{
			HTMLReport_Sylk Sylk = new HTMLReport_Sylk(aobjAppReqBlock);
			
			Sylk.gsCreateSylk();
		}
		else if ( liOutputTo == this.mobjAppGlobal.PDF  )
		{
			HTMLReport_GridPDF PDF = new HTMLReport_GridPDF(aobjAppReqBlock);
			
			PDF.gsCreateReport( -1 );
		}
		else
		{
			// Stays -1 when no PG parameter is given; otherwise CommonRtns.atoi parses it, so PG=3
			// passes 3 to the grid.
			int iPageNumber = -1;
	
			if ( aobjAppReqBlock.getHTTPParameters().get("PG") != null ) 
			{
				iPageNumber = CommonRtns.atoi( (String) aobjAppReqBlock.getHTTPParameters().get("PG") );
			}
			
			HTMLReport_Grid RptGrid = new HTMLReport_Grid(aobjAppReqBlock);
			
			// SEARCH takes precedence over FNSEARCH and always searches from page 0, while
			// FNSEARCH uses the PG page number.
			if ( aobjAppReqBlock.getHTTPParameters().get("SEARCH") != null ) 
			{
				RptGrid.gsSearchReport( 0, (String) aobjAppReqBlock.getHTTPParameters().get("SEARCH") );
			}
			else if ( aobjAppReqBlock.getHTTPParameters().get("FNSEARCH") != null ) 
			{
				RptGrid.gsSearchReport( iPageNumber, (String) aobjAppReqBlock.getHTTPParameters().get("FNSEARCH") );
			}
			else
			{
				RptGrid.gsCreateReport( iPageNumber );
			}
			
			aobjAppReqBlock.allowBack(true);
		}
		 
	}
	
	private void gsRunActiveUsers( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing list of active users step" );
		
		HTMLPage_Active ActiveUsers = new HTMLPage_Active(aobjAppReqBlock);
		ActiveUsers.gsDisplayActiveUsers();
		
		aobjAppReqBlock.allowBack(true);
	}
	
	private void gsRunChangeTemplateDir( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing change templates step" );

    	HTMLPage_Start lobjHTMLPage_Start = new HTMLPage_Start(aobjAppReqBlock);
		lobjHTMLPage_Start.gsChangeTemplateDir();					
	}	
	
	/**
	 * Shows the startup category menu when one is configured and returns null to stop further
	 * work; otherwise loads the startup element and step into the block and returns it, or shows a
	 * Configuration Error page and returns null when that fails.
	 */
	private AppReqBlock getGetWelcomeStep ( AppReqBlock aobjAppReqBlock, String asElementID, boolean bLoggedIn ) throws Exception
	{
		// show the startup category menu if one is defined, otherwise run the startup element & step
		logStep( "Processing startup page (as defined in Startup and Security XML section)" );
		
		// Startup category defined? If so we will display that category menu and stop processing....
		if( !mobjAppGlobal.getStartupCategory().equals("") )
		{
			try
			{
				// run element list XML and stop
				aobjAppReqBlock.setActiveCategory( mobjAppGlobal.getStartupCategory() );
				HTMLPage_ElementMenuXML ElementMenu = new HTMLPage_ElementMenuXML( aobjAppReqBlock );
				// The menu page's boolean result is ignored; true is always passed as the
				// logged-in flag.
				ElementMenu.gsDisplayPage( true );
			
				// We want to stop processing here, so return null
				return null;
			}
			catch( Exception lobjException )
			{
				HTMLPage_Start lobjMessage = new HTMLPage_Start(aobjAppReqBlock);
				String lsMessage = "Startup category '" + mobjAppGlobal.getStartupCategory() + "' (as defined in Startup and Security XML section) was not found";			
				lobjMessage.gsDisplayMessage( "Configuration Error", lsMessage );
				AppLogger.logger.error (lsMessage );			
				return null;
			}				
		}
		// Startup element defined?
		else
		{			
			HTMLPage_Login lobjHTMLPage_Login = new HTMLPage_Login(aobjAppReqBlock);
			
			try
			{				
				// getNextStep returns the same block it was given, now holding the startup step,
				// which lets the caller go on to show the welcome page.
				return getNextStep ( aobjAppReqBlock, lobjHTMLPage_Login,
						mobjAppGlobal.getStartupElement(), mobjAppGlobal.getStartupStep(), OTHER_PAGE);				
			}
			catch (Exception lobjException)
			{
				HTMLPage_Start lobjMessage = new HTMLPage_Start(aobjAppReqBlock);
				String lsMessage = "Startup element '" + mobjAppGlobal.getStartupElement() + "' and/or step '" + mobjAppGlobal.getStartupStep() + "' (as defined in Startup and Security XML section) was not found";				
				lobjMessage.gsDisplayMessage( "Configuration Error", lsMessage );
				AppLogger.logger.error (lsMessage );							
				return null;
			}
		}					
	}	
	
	private void gsRunWelcome( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing display welcome page step" );

		HTMLPage_Start lobjStartPage = new HTMLPage_Start( aobjAppReqBlock );
		lobjStartPage.gsDisplayWelcome();					
		
		aobjAppReqBlock.allowBack(true);		
	}
	
	/**
	 * gsRunElementListXML - display the element menu for a category (ESEC)
	 * @param aobjAppReqBlock - as always.
	 * @param bLoggedIn - whether the user is logged in
	 * @return - the result of displaying the menu page
	 * 
	 * @throws Exception - as always
	 */
	private boolean gsRunElementListXML( AppReqBlock aobjAppReqBlock, boolean bLoggedIn ) throws Exception
	{
		logStep( "Getting list of elements for menu (ESEC)" );

		HTMLPage_ElementMenuXML ElementMenu = new HTMLPage_ElementMenuXML( aobjAppReqBlock );
		
		aobjAppReqBlock.allowBack(true);
		
		// allowBack is set before display, so it applies even when gsDisplayPage returns false and
		// the caller falls back to Login.
		return ElementMenu.gsDisplayPage( bLoggedIn );
	}
	
	private void gsRunParm( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing display parameter screen step" );

		HTMLInput_Edit Parm = new HTMLInput_Edit(aobjAppReqBlock);
		// Shows the edit screen in "Parm" mode; the edit actions use "Edit" mode instead.
		Parm.gsDisplayEdit( "Parm" );			
	}
	
	private void gsRunEdit( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep("Processing display insert/update/delete screen step");

		try
		{
			HTMLInput_Edit lobjHTMLInput_Edit = new HTMLInput_Edit(aobjAppReqBlock);
			
			lobjHTMLInput_Edit.gsDisplayEdit("Edit");
			
		}
		catch (Exception lobException)
		{
			// Only the message is kept, so the caller's error page loses the original exception
			// type and stack trace.
			throw new Exception ( lobException.getMessage() );
		}
	}
	
	private boolean gsRunStoredProcedure( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing run SQL step" );

		try
		{
			HTMLPage_RunSQL lobjHTMLPage_RunSQL = new HTMLPage_RunSQL( aobjAppReqBlock );
		
			// The SQL page's result decides whether the request loop runs a following step.
			return lobjHTMLPage_RunSQL.gsRunSQL();
		}
		catch (Exception lobjException)
		{
	    	HTMLPage_Start Message = new HTMLPage_Start( aobjAppReqBlock );
            // A NullPointerException gets a generic message, since it usually has no useful text;
            // other exceptions show their own message under the application name, and false ends
            // the loop.
            if (lobjException instanceof NullPointerException)
                Message.gsDisplayMessage( mobjAppGlobal.getAppName(), "An error occured while processing your request." );
            else
                Message.gsDisplayMessage( mobjAppGlobal.getAppName(), lobjException.getMessage() );			
			
			return false;
		}
	}

	private void gsRunUpdate( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing update record(s) step" );

		HTMLPage_Update Update = new HTMLPage_Update( aobjAppReqBlock );
		// Update passes "UpdateOrAdd" and delete passes "Delete" to the same result display, both
		// with true as the second argument.
		Update.gsDisplayUpdateResult( "UpdateOrAdd", true );					
	}
	
	private void gsRunDeleteRow( AppReqBlock aobjAppReqBlock ) throws Exception
	{		
		logStep( "Processing delete record step" );
		
		HTMLPage_Update Update = new HTMLPage_Update( aobjAppReqBlock );
		Update.gsDisplayUpdateResult( "Delete", true );					
	}	
	
	private void gsRunUpdateResponse( AppReqBlock aobjAppReqBlock ) throws Exception
	{
		logStep( "Processing update record(s) result step" );
		
		HTMLPage_Update Update = new HTMLPage_Update( aobjAppReqBlock );
		Update.displayUpdateResponse();					
	}
	
	private void gsRunWhoami( AppReqBlock aobjAppReqBlock, boolean bAnon ) throws Exception
	{
    	HTMLPage_Start lobjHTMLPage_Start = null;
		String lsMessageHeader = "Application Information";
		String lsMessage = "";
		
		// Anonymous users see only a refusal; everyone else gets an HTML summary of servlet
		// settings, paths, database settings and anonymous login settings, all read from
		// AppGlobal.
		if ( bAnon )
		{
			lsMessage = "<br>You may not view this information.</br>";
		}
		else
		{		
			lsMessage = "<p><br><b>Servlet Settings</b><br>Servlet Name is<i> " + mobjAppGlobal.getServletName() + "</i>";
			lsMessage += "<br>OpenPoint Version is<i> " + mobjAppGlobal.getVersion() + "</i>";
			lsMessage += "<br>Application Definition File Name is<i> " + mobjAppGlobal.getConfigFileName() + "</i>";
			lsMessage += "<br>Application Root is<i> " + mobjAppGlobal.getAppRoot() + "</i>";
			lsMessage += "<br>Last Server Restart at <i> " + mobjAppGlobal.getStartupTime() + "</i>";
			lsMessage += "<br>Session Invalidate Time (Mins) is<i> " + mobjAppGlobal.getSessionInvalidMins() + "</i></p>";
			
			lsMessage += "<p><b>Paths</b><br>Template Path is<i> " + mobjAppGlobal.getTemplatePath() + "</i>";
			lsMessage += "<br>Log File Path is<i> " + mobjAppGlobal.getLogFilePath() + "</i>";
			lsMessage += "<br>Database Connection DSN is <i> " + mobjAppGlobal.getDSN() + "</i>";
			lsMessage += "<br>JDBC Driver is<i> " + mobjAppGlobal.getJDBCDriver() + "</i></p>";
	    
			// The Allow Anonymous Login line reports getLoginRequired as Yes or No.
			lsMessage += "<b>Anonymous Login</b><br>Allow Anonymous Login is set to<i> " + ( mobjAppGlobal.getLoginRequired() ? "Yes" : "No") + "</i>";
			lsMessage += "<br>Anonymous Password is<i> " + mobjAppGlobal.getAnonPW() + "</i>";
			lsMessage += "<br>Anonymous User ID is<i> " + mobjAppGlobal.getAnonymousUserID() + "</i></p>";
		}
		lobjHTMLPage_Start = new HTMLPage_Start( aobjAppReqBlock );
		lobjHTMLPage_Start.gsDisplayMessage ( lsMessageHeader, lsMessage );					
	}	
	
	private void gsVersion( AppReqBlock aobjAppReqBlock, boolean bAnon ) throws Exception
	{
		logStep( "Processing OpenPoint version step" );

		HTMLPage_Start lobjHTMLPage_Start = new HTMLPage_Start( aobjAppReqBlock );
		lobjHTMLPage_Start.showVersion();
	}	
	
	private void gsRestart( AppReqBlock aobjAppReqBlock, boolean bAnon ) throws Exception
	{
		logStep( "Processing restart step" );
		
		// Only the AppGlobal restart happens here; the caller then requests a Welcome pass.
		mobjAppGlobal.restart(); 
	}	
	
	/**
	 * 
	 * @param lobjAppReqBlock - current pointer to AppReqBlock
	 * @param aobjHTMLPage - current page we're processing (or null to create one)
	 * @param asElementID - new element to process.
	 * @param aobjStep - either String or Integer.
	 * 					 Used to process the corresponding element within XML.
	 * @param whichPage - LOGIN_PAGE, LOGOUT_PAGE or OTHER_PAGE
	 * @return the same ref as sent in, with the next step's data inside, assuming the asElementID and corresponding
	 * 		aobjStep were found.
	 * @throws Exception if the element and/or step was not found
	 */
	private AppReqBlock getNextStep ( AppReqBlock lobjAppReqBlock, HTMLPage aobjHTMLPage, String asElementID, Object aobjStep, int whichPage ) throws Exception
	{
        // Finds the XML element for an element ID and a step given either by name as a String or
        // by position as an Integer, and copies its action, element ID, step number, parameters
        // and element reference into the block.
        XMLElement lobjXMLElement = null;
        int aiStep = 0;
        String asStep = null;
        HTMLPage lobjHTMLPage = null;
		
		// Manufacture HTMLPage if not supplied, otherwise use what's there.
		if ( aobjHTMLPage == null )
		{
			lobjHTMLPage = new HTMLPage ( lobjAppReqBlock );
		}
		else
		{
			lobjHTMLPage = aobjHTMLPage;
		}
		
		// A null step is not an Integer, so it becomes a null name and the search uses step number
		// 0; any other non-String type would fail the cast.
		if ( aobjStep instanceof java.lang.Integer )
		{
			aiStep = ( (Integer) aobjStep ).intValue();
		}
		else
		{
			asStep = (String) aobjStep;
		}

		// search for element/step
        if ( asStep != null )
        {
        	// Name and number lookups use different getXMLElementNoStepParms overloads on the
        	// supplied page or on a new HTMLPage built for the block.
        	lobjXMLElement = lobjHTMLPage.getXMLElementNoStepParms( asElementID, asStep );
        }
        else
        {
        	lobjXMLElement = lobjHTMLPage.getXMLElementNoStepParms( asElementID, aiStep );        	
        }
			
		// Did not find anything... if startup category was defined, then show the ESEC menu for that category
		if ( lobjXMLElement == null && !mobjAppGlobal.getStartupCategory().equals("") )
		{
			// With a startup category configured, a missing element is not an error: the block is
			// redirected to ElementListXML with ESEC set to that category, and the category menu
			// runs on the next pass.
			lobjAppReqBlock.setAction("ElementListXML");
			lobjAppReqBlock.getHTTPParmset().addHTTParameter( "ESEC", mobjAppGlobal.getStartupCategory() );
			
			logStep( "Planning to execute display of category '" + mobjAppGlobal.getStartupCategory() + "'" );
			
			// continue as usual
			return lobjAppReqBlock;
		}
		else if ( lobjXMLElement == null )
		{
			// can also happen in cases where security is specified.  send them that message and abort
			if ( whichPage == LOGOUT_PAGE)				
			{
				// The step is shown by name or, for numeric steps, through CommonRtns.itoa, e.g.
				// element E1 with step 2 reports step '2'.
				throw new Exception ( "Logout cannot redirect to a secured element or element " + asElementID + " and/or step '" + 
										( asStep == null ? CommonRtns.itoa( aiStep ) : asStep ) +  "' was not found." );
			}
			else
			{
				throw new Exception ( "Element " + asElementID + " and/or step '" + 
						( asStep == null ? CommonRtns.itoa( aiStep ) : asStep ) + 
						"' was not found. If this element does exist, make sure that the security tag is set appropriately." );
			}
		}

		// An element without an action leaves the block exactly as it was, so the caller's current
		// action stays in force; otherwise the action is translated through getResponseAction.
		if ( lobjXMLElement.getElementAction() != null )
		{
			lobjAppReqBlock.setAction( lobjHTMLPage.getResponseAction( lobjXMLElement.getElementAction() ) );
			
			lobjAppReqBlock.setElementID( asElementID );	
			
			// set step # we're going to execute
			lobjAppReqBlock.setStep( lobjXMLElement.getStepNumber() );
	
			lobjAppReqBlock.setParameters( lobjXMLElement.getElementParameters() );
			
			lobjAppReqBlock.setXMLElementReference( lobjXMLElement );
		}							
		
		logStep( "Planning to execute Element " + asElementID + " and Step '" + lobjXMLElement.getStepName() + "' (ordinal step number " + lobjXMLElement.getStepNumber() + ")" );
		
		// continue as usual
		return lobjAppReqBlock;
	}
	
	
	/**
	 * logStep - log a debug step.
	 * @param asLogText - log this step if debug is enabled for this servlet.
	 */
	private void logStep ( String asLogText )
	{
		// Checked before the call so that callers can pass text built with string concatenation
		// and have it written only when debug logging is on.
		if ( AppLogger.logger.isDebugEnabled() )
		{
			AppLogger.logger.debug ( asLogText );
		}
	}
}
