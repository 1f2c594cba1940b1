/*
 * Renders the application's frame pages: the main frameset, the browse frameset for one hierarchy,
 * the top frame and the search frame. Each method opens a single template from the request's
 * template path, takes one named section and prints it to the response writer. On failure it logs
 * the error and rethrows it as a new Exception carrying only the message. Only the browse frameset
 * substitutes a value, putting the encoded hierarchy name in place of [HIERARCHY].
 */
package com.ralrazo.openpoint;

public class HTMLFrame
    extends HTMLPage {
  private static final String MS_CLASSNAME = "HTMLFrame";

  public HTMLFrame(AppReqBlock aobjAppReqBlock) throws Exception {
    super(aobjAppReqBlock);
    aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");
  }

  public void gsDisplayFrameSet() throws Exception {
    String sHTMLText=null;

    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "mainframe.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);

      sHTMLText = mobjHTMLTemplate.getHTMLSection("mainframe.frameset");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayFrameSet", 1L, 3, "Unable to display frame set.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  public void gsDisplayBrowseFrameSet(String inHierarchy) throws Exception {
    String sHTMLText=null;

    try {
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "explorer.html";

      mobjHTMLTemplate.openTemplate(arrayTemplates);

      sHTMLText = mobjHTMLTemplate.getHTMLSection("explorer.frameset");
      // The hierarchy name is encoded before substitution so that it cannot add markup or a new
      // template marker to the frameset.
      sHTMLText=replaceHTMLParm(sHTMLText, "[HIERARCHY]", encodeHTML(inHierarchy));
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayBrowseFrameSet", 1L, 3, "Unable to display browse frame set.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  public void gsDisplayTopFrame() throws Exception {
    String sHTMLText=null;

    try {
      // Both column counts are reset to zero before the template is opened. The two frameset
      // methods above do not set them.
      mobjHTMLTemplate.setAmountColumnCount(0);
      mobjHTMLTemplate.setColumnCount(0);
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "topframe.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);
      sHTMLText = mobjHTMLTemplate.getHTMLSection("topframe.frame");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplayTopFrame", 1L, 3, "Unable to display top frame set.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  public void gsDisplaySearch() throws Exception {
    String sHTMLText=null;

    try {
      mobjHTMLTemplate.setAmountColumnCount(0);
      mobjHTMLTemplate.setColumnCount(0);
      String[] arrayTemplates = new String[1];
      arrayTemplates[0] = mobjAppReqBlock.getTemplatePath() + "search.html";
      mobjHTMLTemplate.openTemplate(arrayTemplates);
      sHTMLText = mobjHTMLTemplate.getHTMLSection("search.frame");
      mobjPrintWriter.println(sHTMLText);
    }
    catch (Exception lobjException) {
      mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsDisplaySearch", 1L, 3, "Unable to display top frame set.", lobjException, mobjAppReqBlock);
      throw new Exception(lobjException.getMessage());
    }
  }

  /**
   * Uses the same escaping as HTMLExplorer.encodeHTML, including '[' to stop a value forming a
   * placeholder. For example, Q&A[1] becomes Q&amp;A&#91;1].
   */
  private static String encodeHTML(String asText) {
    if (asText == null) return null;
    StringBuffer lobjBuffer = new StringBuffer(asText.length());
    for (int i = 0; i < asText.length(); i++) {
      char c = asText.charAt(i);
      switch (c) {
        case '&': lobjBuffer.append("&amp;"); break;
        case '<': lobjBuffer.append("&lt;"); break;
        case '>': lobjBuffer.append("&gt;"); break;
        case '"': lobjBuffer.append("&quot;"); break;
        case '\'': lobjBuffer.append("&#39;"); break;
        case '[': lobjBuffer.append("&#91;"); break;
        default: lobjBuffer.append(c);
      }
    }
    return lobjBuffer.toString();
  }
}
