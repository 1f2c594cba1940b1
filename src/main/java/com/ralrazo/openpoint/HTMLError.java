package com.ralrazo.openpoint;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HTMLError extends HTMLPage{
	
	/**
	 * OpenPointWarning (Warning Object) : 
	 * 		the warning object reference, if the warning needs to be displayed
	 */
	private OpenPointWarning mobjOpenPointWarning;
	private HttpServletResponse mobjHttpServletResponse = null;
	
	/**
	 * HTMLError Constructor
	 * 
	 * @param aobjAppGlobal		Global variables
	 * @param aobjOpenPointWarning
	 * @param inPW
	 * @throws Exception
	 */
	public HTMLError(AppGlobal aobjAppGlobal, OpenPointWarning aobjOpenPointWarning, PrintWriter inPW, HttpServletResponse aobjHttpServletResponse, AppReqBlock aobjAppReqBlock) throws Exception {
		// The response starts as text/plain with an empty disposition header. It is switched to
		// text/html only after a template opens.
		super( aobjAppGlobal, inPW );
		
		mobjOpenPointWarning= aobjOpenPointWarning;
		mobjHttpServletResponse = aobjHttpServletResponse;
		mobjAppReqBlock = aobjAppReqBlock;
		msInitializeEResponse();
	}
	
	public HTMLError(AppGlobal aobjAppGlobal, PrintWriter inPW, HttpServletResponse aobjHttpServletResponse) throws Exception {
		super( aobjAppGlobal, inPW );
		
		mobjHttpServletResponse = aobjHttpServletResponse;
		msInitializeEResponse();
	}
	
	/**
	 * Initialize the HTML error class
	 * 
	 * @throws Exception
	 */
	private void msInitializeEResponse() throws Exception {
		mobjHttpServletResponse.setContentType("text/plain");
		mobjHttpServletResponse.setHeader( "Content-disposition", "" );
		mobjStringWriter = new StringWriter();
	}	
	
	/**
	 * gsDisplayWarning
	 * 
	 * @param inError
	 */
	public void gsDisplayWarning (Exception inError) {
		String sHTMLText = null;
		String lsMessage = null;
		
		String[] arrayTemplates = new String[1];		
		try {
			// If there is an error trying to open the warning template, the error message is displayed.
			try {
				// A failure here falls through to gsDisplayError and then continues with the
				// warning section.
				arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "warning.html";
				mobjHTMLTemplate.openTemplate(arrayTemplates);
			} catch (Exception e) {
				System.out.println("Unable to open warning.html template. Error: " + e.getMessage());
				System.out.println("Triggering error : " + inError.getMessage());
				gsDisplayError(e);
			}	
			mobjHttpServletResponse.setContentType("text/html");
			
			if ( mobjOpenPointWarning != null ) {
				// Write the warning text into log file.
				try {
					AppLogger.logger.warn("Warning encountered: " + inError.getMessage());
				} catch (Exception lobjException) {
					// Do nothing
				}
					
				// Exception messages are HTML-encoded before substitution, so markup in them is
				// shown as text.
				sHTMLText = mobjHTMLTemplate.getHTMLSection("warning.error text");
				sHTMLText = replaceHTMLParm(sHTMLText, "[WARNING_TEXT]", encodeText(inError.getMessage()));
				mobjPrintWriter.println(sHTMLText);
	
				if ( mobjOpenPointWarning.showStackTrace() ) {
					sHTMLText = mobjHTMLTemplate.getHTMLSection("warning.stack trace");
					printStackTraceText(inError);
					// printStackTraceText writes the trace before this section is printed, so the
					// trace appears above the "warning.stack trace" section.
					mobjPrintWriter.println(sHTMLText);
				}
			} else { // If mobjOpenPointWarning is null then display the error associated with it.
				gsDisplayError(inError);	
			}
		} catch (Exception lobjException) {
			// If we have error displaying warning we will log the error and display plain text message.
			try {
				AppLogger.logger.error("Unable to display warning or error message.  Error: " + lobjException);
				// Built without templates, so it still renders when the template files themselves
				// cannot be opened.
				mobjPrintWriter.println(showPlainMessage(lobjException).toString());	
			} catch (Exception lobjNoLogException) {
				System.out.println("Unable to process warning");
			}	
		}		
	}
	
	/**
	 * gsDisplayError
	 * 
	 * @param inError
	 * @throws Exception
	 */
	public void gsDisplayError (Exception inError) throws Exception {
		
		String sHTMLText = null;
		try {
			// First log the error.
			AppLogger.logger.error("~~~~ ERROR ~~~~");
			AppLogger.logger.error("Error encountered: " + inError.getMessage());		
		} catch (Exception lobjException) {
			// Do nothing if the error logging fails.
		}
		
		try {
			StackTraceElement stack[] = inError.getStackTrace();
			for(int i=0; i<stack.length; ++i) {
			    String file = stack[i].getFileName();
			    String cls = stack[i].getClassName();
			    String method = stack[i].getMethodName();
			    boolean isNative = stack[i].isNativeMethod();
			    int line = stack[i].getLineNumber(); 
			    AppLogger.logger.error("Error Stack Trace: Class="+cls+"; Method="+method+";Line="+line); 
			}
		} catch (Exception lobjStackTraceException) {
			// Do nothing if there is an execption in stack trace 
		}
		
		String lsMessage = null;
		// A null message, or the bare text "java.lang.NullPointerException", is replaced with a
		// link to the log file. That link contains markup, so it is deliberately not encoded.
		if ( inError.getMessage() == null || (inError.getMessage() != null && inError.getMessage().equalsIgnoreCase("java.lang.NullPointerException"))) {
			lsMessage = "Undefined Error: Please view the <A HREF=\"" + mobjAppGlobal.getLogFilePath() + "\\Error.LOG\">log file</A> for more information"; 
		} else {			
			lsMessage = encodeText(inError.getMessage());
		}

		String[] arrayTemplates = new String[1];
		
		arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "error.html";
		mobjHTMLTemplate.openTemplate(arrayTemplates);
		mobjHttpServletResponse.setContentType("text/html");

		sHTMLText = mobjHTMLTemplate.getHTMLSection("error.error text");
		sHTMLText = replaceHTMLParm(sHTMLText, "[ERROR_TEXT]", lsMessage);
		mobjPrintWriter.println(sHTMLText);
			
		sHTMLText = mobjHTMLTemplate.getHTMLSection("error.stack trace");
		// As in the warning path, the trace is written before the "error.stack trace" section.
		printStackTraceText(inError);
		mobjPrintWriter.println(sHTMLText);
	}
	
	/**
	 * Writes the stack trace of an exception as HTML text.
	 * 
	 * @param aobjException
	 */
	private void printStackTraceText(Exception aobjException) {
		StringWriter lobjTrace = new StringWriter();
		aobjException.printStackTrace(new PrintWriter(lobjTrace));
		mobjPrintWriter.print(encodeText(lobjTrace.toString()));
	}
	
	/**
	 * Encodes plain text for inclusion in HTML.
	 * 
	 * @param asText
	 * @return Encoded text
	 */
	private String encodeText(String asText) {
		// Null passes through unchanged rather than becoming an empty string.
		if (asText == null) {
			return null;
		}
		StringBuffer lsbText = new StringBuffer(asText.length());
		for (int liSub = 0; liSub < asText.length(); liSub++) {
			char lcChar = asText.charAt(liSub);
			// Escapes the five characters that are special in HTML text and attribute values.
			// Everything else is copied as is.
			switch (lcChar) {
				case '&': lsbText.append("&amp;"); break;
				case '<': lsbText.append("&lt;"); break;
				case '>': lsbText.append("&gt;"); break;
				case '"': lsbText.append("&quot;"); break;
				case '\'': lsbText.append("&#39;"); break;
				default: lsbText.append(lcChar);
			}
		}
		return lsbText.toString();
	}
	
	/**
	 * showPlainMessage
	 * 
	 * @param aobjException
	 * @return Plain message string
	 */
	private StringBuffer showPlainMessage(Exception aobjException) {
		StringBuffer sbHTMLText = new StringBuffer("");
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
			sbHTMLText.append("  <li><font size=\"3\">Error: <font color=\"#0000FF\">" + encodeText(aobjException.getMessage()) + "</font></font></li>");
			sbHTMLText.append("</ul>");
			sbHTMLText.append("</body>");
			sbHTMLText.append("</html>");
		} catch (Exception lobjException) {
			// Do nothing
		}
		return sbHTMLText;
	}
	
	private String getTemplatePath(){
		String msTemplateUserPath = null;
		String lsServletName = mobjAppGlobal.getServletName().trim();
		// getSession(true) creates a session if none exists.
		HttpSession mobjHttpSession = mobjHttpServletRequest.getSession(true);			

		// A per-servlet override stored under "<servlet name>-TemplatePath" is appended to the
		// global template path.
		if ( mobjHttpSession.getAttribute(lsServletName + "-TemplatePath") != null ){
			msTemplateUserPath = mobjHttpSession.getAttribute(lsServletName + "-TemplatePath").toString();
		}
		
		if (msTemplateUserPath == null){				
			return mobjAppGlobal.getTemplatePath();
		} else {
			return mobjAppGlobal.getTemplatePath()+msTemplateUserPath ;
		}
	}
}
