/*
 * Counts the active sessions that AppManager holds and prints two figures in the message template.
 * The first counts sessions whose ServletName matches this servlet's name, ignoring case, and the
 * second counts all other sessions. Unlike the other pages, nothing here catches exceptions; they
 * go straight to the caller.
 */
package com.ralrazo.openpoint;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
    View active login sessions
ERROR HANDLING
Pass exception up.
APPLICATION FLOW:
1. Open message template
2. Count active sessions of this servlet and of other servlets
3. Create HTML text from the counts
4. print(HTML text)
*/
public class HTMLPage_Active extends HTMLPage {
  private static final String MS_CLASSNAME = "HTMLPage_Active";
  protected DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  public HTMLPage_Active(AppReqBlock aobjAppReqBlock) throws Exception {
    super(aobjAppReqBlock);
    aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
  }
  
  public void gsDisplayActiveUsers() throws Exception {
    String sHTMLText=null;
    int iSessionCount = 0;
    int iThisServletSessionCount = 0;
    
    String[] arrayTemplates = new String[1];
    arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "message.html";
    mobjHTMLTemplate.openTemplate(arrayTemplates);

    AppManager lobjAppManager = AppManager.getInstance();
    Hashtable lobjSessionInfo = lobjAppManager.getSessionInfo();
    Enumeration lobjSessionInfoEnum = lobjSessionInfo.keys();
    String lsServletName = mobjAppGlobal.getServletName();
    
    // The session table has two levels: each value of the outer table is itself a Hashtable whose
    // values are AppSession objects.
    while (lobjSessionInfoEnum.hasMoreElements()) {
      Hashtable lobjServletSessionInfo = (Hashtable)lobjSessionInfo.get(lobjSessionInfoEnum.nextElement());
      Enumeration lobjServletSessionInfoEnum = lobjServletSessionInfo.keys();
      while (lobjServletSessionInfoEnum.hasMoreElements()) {
        AppSession lobjAppSession = (AppSession)lobjServletSessionInfo.get(lobjServletSessionInfoEnum.nextElement());
        lobjAppSession.getSessionKeys();
        // Inactive sessions are left out of both counts. The two name tests are exact opposites,
        // so each active session adds to exactly one count.
        if (lobjAppSession.isActive()) {
          if (lobjAppSession.getSessionData("ServletName").equalsIgnoreCase(lsServletName))
            iThisServletSessionCount++;
          if (!lobjAppSession.getSessionData("ServletName").equalsIgnoreCase(lsServletName))
            iSessionCount++;
        }
      }
    }
    sHTMLText = mobjHTMLTemplate.getHTMLSection("message.message");
    sHTMLText = replaceHTMLParm(sHTMLText, "[HEADING]", "Active Users");
    // For example, active sessions named "OpenPoint", "openpoint" and "Reports", seen from a
    // servlet named "OpenPoint", give 2 for this application and 1 for the others.
    sHTMLText = replaceHTMLParm(sHTMLText, "[MESSAGE]", "There are " + iThisServletSessionCount + " active session(s) of " + mobjAppGlobal.getAppName() + " and " + iSessionCount + " active session(s) of other OpenPoint applications");
    mobjPrintWriter.println(sHTMLText);
  }
}
