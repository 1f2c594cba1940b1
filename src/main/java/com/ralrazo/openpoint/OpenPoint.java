package com.ralrazo.openpoint;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**************************************************************
 * 
 * @ Source File: OpenPoint.class
 * 
 ****************************************************************************/

public class OpenPoint extends HttpServlet implements IOpenPoint {
	private static final String MS_CLASSNAME = "OpenPoint";
	private static final String MS_SERVLETALIAS = "OpenPoint";
	private static String MS_SERVLETCONFIGPATHANDNAME = null;
	private static String MS_MASTERKEY = null;
	private static OpenPointServletFcns mobjOpenPointServletFcns = null;
	private static AppManager mobjAppManager = null;
	private static AppGlobal mobjAppGlobal = null;
	/**
	 * Keyed by servlet instance and holding an Integer ID. It is filled only by logInstances, and
	 * only while debug logging is on.
	 */
	private static Hashtable instances = new Hashtable();
	private static int thisInstanceID = 0;
	/**
	 * Holds the exception caught during init so that later GET and POST calls can report it to the
	 * client. It stays null if init succeeded.
	 */
	private static Exception lastException = null;

	/**
	 * ************* Servlet Life Cycle **************
	 * 
	 */

	/**
	 * Initialize Instance of OpenPoint Servlet.
	 * 
	 * @throws ServletException
	 */

	public void init(ServletConfig config) throws ServletException {
		// Must run first so that getInitParameter below can read this servlet's configuration.
		super.init(config);

		try {
			String logFileName = getInitParameter("logfile");
			// A missing or empty "logfile" parameter, or the value "console", selects the
			// no-argument logger. Any other value is passed to the logger as a file name.
			if (logFileName == null || "".equals(logFileName) || "console".equalsIgnoreCase(logFileName)) {
				// The instance is not kept. Later code only uses the static AppLogger.logger, so
				// construction has to come before any logging below.
				AppLogger appLogger = new AppLogger();
			} else {
				AppLogger appLogger = new AppLogger(logFileName);
			}

			AppLogger.logger.info("=====================================================");
			AppLogger.logger.info("STARTING OPENPOINT " + CommonRtns.gfsGetCurrentDateTime());
			AppLogger.logger.info("Initializing: Java Version: " + System.getProperty("java.version"));
			AppLogger.logger.info("Initializing: Java Classpath: " + System.getProperty("java.class.path"));

			// This may be null if the "application" parameter is not configured.
			// gfsGetConfigFilePathAndName returns it as is.
			MS_SERVLETCONFIGPATHANDNAME = getInitParameter("application");
			AppLogger.logger.info("Initializing: Preparing to initialize with XML file (" + MS_SERVLETCONFIGPATHANDNAME + ").");

			MS_MASTERKEY = getInitParameter("key");

			mobjAppManager = AppManager.getInstance();
			AppLogger.logger.info("Initializing: Application Manager initialized.");

			// The AppGlobal is registered under the servlet alias. Every instance therefore asks
			// for the same name, and destroy releases that same name.
			mobjAppGlobal = mobjAppManager.getAppGlobalInstance(this.gfsGetServletName(), this);
			AppLogger.logger.info("Initializing: " + this.gfsGetServletName() + " started.");

			AppLogger.logger.info("=====================================================");

			// The handler is created only once across instances, and only after mobjAppGlobal has
			// been set.
			if (mobjOpenPointServletFcns == null) {
				mobjOpenPointServletFcns = new OpenPointServletFcns(this.mobjAppGlobal, this);
			}
		} catch (Exception lobjException) {
			// Terminate initialization, unable to start OpenPoint Engine.
			AppLogger.logger.info(lobjException.getMessage());
			// Init does not rethrow, so the servlet stays in service. mobjAppGlobal remains null,
			// and requests then go to showError.
			lastException = lobjException;
		}

	}

	/**
	 * Destroy current instance of OpenPoint Servlet.
	 */

	public void destroy() {
		super.destroy();

		try {
			// The release runs before the statics are cleared. Any exception here skips the
			// nulling below, because the catch discards it.
			this.mobjAppManager.gsRelease(this.gfsGetServletName());
			AppLogger.close();

			mobjOpenPointServletFcns = null;
			mobjAppGlobal = null;
			mobjAppManager = null;
		} catch (Exception lobjException) {
			// Termination is normal
		}
	}

	/**
	 * ************* HTTP Servlet Methods *************
	 * 
	 */
	/**
	 * Process an HTTP "GET" request.
	 * 
	 * 
	 * @param param
	 *            HttpServletRequest The HttpServletRequest represents the request the client has made of the servlet. The HttpServletRequest object provides access
	 *            to HTTP header data, such as any cookies found in the request, and data from the specified URL.
	 * @param param
	 *            HttpServletResponse The HttpServletResponse paramerter represents the servlet's response to the client's request. The response may include HTTP
	 *            addtional data or cookies.
	 * @throws ServletException
	 *             effectively prevents the HTTP server from calling any methods destroy() or init() in order to make changes to its run time settings.
	 * @throws IOException
	 *             signals an error has occurred when trying to transfer data to and/or from the client.
	 */

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// A null AppGlobal means init failed or destroy has already run.
			if (this.mobjAppGlobal != null) {
				mobjOpenPointServletFcns.doGet(this.mobjAppGlobal, req, resp);
			} else {
				// Application failed to initialize properly.
				AppLogger.logger.warn("Unable to process GET request on closed OpenPoint instance ");
				// If the failure came after destroy, lastException may be null. showError reads
				// its message and can then throw; the catch below logs that.
				this.showError(resp, lastException);
			}
		} catch (Exception lobjException) {
			AppLogger.logger.fatal("Error in " + MS_CLASSNAME + ".class: Cannot process request. Error: " + lobjException.getMessage());
			lobjException.printStackTrace();
		}
		// Headers are logged after the request has been handled, even if handling failed.
		if (AppLogger.isDeepDebug()) {
			this.logHeaders(req, resp);
		}
	}

	/**
	 * Process an HTTP "POST" request.
	 * 
	 * @param HttpServletRequest
	 *            The HttpServletRequest represents the request the client has made of the servlet. The HttpServletRequest object provides access to HTTP header data,
	 *            such as any cookies found in the request, and data from the specified URL.
	 * @param HttpServletResponse
	 *            The HttpServletResponse paramerter represents the servlet's response to the client's request. The response may include HTTP addtional data or
	 *            cookies.
	 * @throws ServletException
	 *             effectively prevents the HTTP server from calling any methods destroy() or init() in order to make changes to its run time settings.
	 * @throws IOException
	 *             signals an error has occurred when trying to transfer data to and/or from the client.
	 */

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			if (this.mobjAppGlobal != null) {
				mobjOpenPointServletFcns.doPost(this.mobjAppGlobal, req, resp);
			} else {
				// Application failed to initialize properly.
				AppLogger.logger.warn("Unable to process POST request on closed OpenPoint instance ");
				this.showError(resp, lastException);
			}
		} catch (Exception lobjException) {
			// Unlike doGet, this path does not print the stack trace.
			AppLogger.logger.fatal("Error in " + MS_CLASSNAME + ".class: Cannot process request. Error: " + lobjException.getMessage());
		}
		if (AppLogger.isDeepDebug()) {
			this.logHeaders(req, resp);
		}
	}

	/**
	 * Log all request headers at debug level.
	 */

	private void logHeaders(HttpServletRequest req, HttpServletResponse resp) {
		AppLogger.logger.debug("Request Headers:");
		Enumeration headers = req.getHeaderNames();

		while (headers.hasMoreElements()) {
			String header = (String) headers.nextElement();
			AppLogger.logger.debug(header + ": " + req.getHeader(header));
		}
		headers = null;
	}

	/**
	 * Return the registered servlet name. The name is used by AppManager to track the AppGlobal instance associated with this servlet.
	 * 
	 * @return String This is the public string used to identify this instance of the servlet in calls to AppManager to acquire and release AppGlobal objects.
	 */

	public String gfsGetServletName() {
		// This is a fixed alias, so every instance reports the same name.
		return MS_SERVLETALIAS; // return servlet alias as name
	}

	/**
	 * Returns configuration filename and path for this instance.
	 * 
	 * @return String This is the filename including the path to get to the configuration file for this app.
	 * 
	 */

	public String gfsGetConfigFilePathAndName() {
		return MS_SERVLETCONFIGPATHANDNAME;
	}

	/**
	 * Returns the master key configured for this instance.
	 * 
	 * @return String The "key" init parameter of this servlet.
	 * 
	 */

	public String gfsGetMasterKey() {
		return MS_MASTERKEY;
	}

	/**
	 * Retrieve the AppGlobal Instance.
	 * 
	 * @return AppGlobal The global application object for this servlet.
	 */

	public AppGlobal gfobjGetAppGlobalInstance() {
		return this.mobjAppGlobal;
	}

	/**
	 * Register a new instance of the OpenPoint servlet to the instances Hashtable. These instances are tracked for monitoring purposes.
	 * 
	 */

	private void logInstances() {
		if (AppLogger.logger.isDebugEnabled()) {
			// The ID is pre-incremented, so the first instance registered gets 1. IDs are never
			// reused.
			this.instances.put(this, new Integer(++thisInstanceID));
			AppLogger.logger.debug("There are currently " + this.instances.size() + " OpenPoint servlet instance(s).");
		}
	}

	/**
	 * Retrive the ID number for this instance.
	 * 
	 * @return int Returns the ID for the current instance.
	 */

	private int getInstanceID() {
		if (this.instances.containsKey(this)) {
			return ((Integer) this.instances.get(this)).intValue();
		} else {
			// Zero means this instance was never registered, for example because debug logging was
			// off.
			return 0;
		}
	}

	/**************************************************************
	 * 
	 * @method: showError ( HttpServletResponse, Exception )
	 * @params: (HttpServletResponse) - HTTP response to client
	 * @params: (Exception) - Exception object containing stack trace info
	 * @return: none
	 * @see
	 * 
	 *      This method displays a HTML error message that is sent to the calling client.
	 ****************************************************************************/

	public void showError(HttpServletResponse aobjHttpServletResponse, Exception aobjException) throws Exception {
		// Use a StringBuffer as the text buffer
		StringBuffer sbHTMLText = new StringBuffer("");
		PrintWriter lobjPrintWriter = null;

		// Acquire and Open a Print Writer

		try {
			aobjHttpServletResponse.setContentType("text/html");
			// This uses the output stream. If the response already obtained a Writer, the servlet
			// container throws here and the method returns without sending anything.
			lobjPrintWriter = new PrintWriter(aobjHttpServletResponse.getOutputStream());
		}

		catch (Exception lobjException) {
			AppLogger.logger.fatal("Attempt to send fatal application error message to user failed.");
			// This prints the original exception's trace, not the failure that just occurred.
			aobjException.printStackTrace();
			return;
		}

		// Build the message using the buffer
		try {
			sbHTMLText.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
			sbHTMLText.append("<html>");
			sbHTMLText.append("<head>");
			sbHTMLText.append("<title>OpenPoint Error</title>");
			sbHTMLText.append("</head>");
			sbHTMLText.append("<body>");
			sbHTMLText.append("<p><b><font size=\"5\" color=\"#0000FF\">OpenPoint</font></b></p>");
			sbHTMLText.append("<p><font size=\"3\">OpenPoint was unable to process your request.</font></p>");
			sbHTMLText.append("<ul>");
			// The exception message is inserted into the HTML exactly as it is, without escaping.
			sbHTMLText.append("  <li><font size=\"3\">Error: <font color=\"#0000FF\">" + aobjException.getMessage() + "</font></font></li>");
			sbHTMLText.append("</ul>");
			sbHTMLText.append("</body>");
			sbHTMLText.append("</html>");
		}

		catch (Exception lobjException) {
			// The rethrow keeps only the message and drops the original exception type and stack
			// trace.
			throw new Exception(lobjException.getMessage());
		}

		// Send the error message using the print writer
		try {
			lobjPrintWriter.println(sbHTMLText);
			lobjPrintWriter.flush();
			lobjPrintWriter.close();
		}

		catch (Exception lobjException3) {
			// Failures while writing or closing are logged and not rethrown.
			AppLogger.logger.fatal("Attempt to send fatal application error message to user failed.");
		}

		return;
	}

}
