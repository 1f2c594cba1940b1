package com.ralrazo.security;

import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.AppReqBlock;

/**
 * NTLM login (query id="ntlm"): runs the three-request NTLM handshake on the
 * login request and, when the client sends its Type-3 message, stores the user
 * as the session attribute "<servlet name>-UserID".
 */
public class OpenPointNTLMLogin
{
  private static final String MS_CLASSNAME = "OpenPointNTLMLogin";
  private AppReqBlock mobjAppReqBlock = null;

  public OpenPointNTLMLogin(AppReqBlock aobjAppReqBlock)
  {
    mobjAppReqBlock = aobjAppReqBlock;
  }

  /**
   * Answer the current step of the handshake.
   * @return NTLM_DONE and the user once authenticated; otherwise a 401 has been
   *         set on the response and nothing else must be written.
   */
  public NTLMNegotiationStatus validateLogin() throws Exception
  {
    NTLMNegotiationStatus lobjStatus = OpenPointNTLMNegotiation.negotiateNTLM(mobjAppReqBlock.getHttpServletRequest(),
                                                                              mobjAppReqBlock.getHttpServletResponse());

    // The session changes only on NTLM_DONE. IN_PROGRESS and FAILED leave any earlier user in
    // place.
    if (lobjStatus.getMiStatus() == NTLMNegotiationStatus.NTLM_DONE)
    {
      String lsServletName = mobjAppReqBlock.gobjGetAppGlobal().getServletName().trim();
      // The key is the trimmed servlet name plus "-UserID". For example, "reports" gives
      // "reports-UserID".
      mobjAppReqBlock.getHttpSession().setAttribute(lsServletName + "-UserID", lobjStatus.getMsUser());
      if (AppLogger.logger.isDebugEnabled())
      {
        AppLogger.logger.debug(MS_CLASSNAME + ": NTLM user " + lobjStatus.getMsUser());
      }
    }
    return lobjStatus;
  }
}
