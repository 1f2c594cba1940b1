package com.ralrazo.security;

import com.ralrazo.openpoint.AppLogger;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * One step of the NTLM handshake (jcifs Type-1/2/3 messages) on the current
 * request: no NTLM header -> 401 "NTLM"; Type-1 -> 401 with a Type-2 challenge;
 * Type-3 -> user name of the client.
 * Note: the challenge is generated locally and the Type-3 responses are not
 * checked against a domain controller, so the user name is the client's claim.
 */
public class OpenPointNTLMNegotiation
{
  private static final String MS_CLASSNAME = "OpenPointNTLMNegotiation";
  /**
   * One generator is shared by all requests and supplies the 8-byte challenges.
   */
  private static final SecureRandom mobjRandom = new SecureRandom();

  /**
   * Process the Authorization header of the request and answer it.
   * @return NTLM_DONE with the user once a Type-3 message is received,
   *         otherwise NTLM_IN_PROGRESS / NTLM_FAILED with a null user
   *         (the 401 response is then the whole response).
   */
  public static NTLMNegotiationStatus negotiateNTLM(HttpServletRequest aobjRequest, HttpServletResponse aobjResponse) throws IOException
  {
    String lsAuth = aobjRequest.getHeader("Authorization");

    if (lsAuth == null || !lsAuth.startsWith("NTLM ")) //(1) start the handshake
    {
      sendUnauthorized(aobjResponse, "NTLM");
      return new NTLMNegotiationStatus(NTLMNegotiationStatus.NTLM_IN_PROGRESS, null);
    }

    try
    {
      // Drops the five characters of "NTLM ". The trim allows extra spaces before the Base64.
      byte[] lbyMessage = Base64.getDecoder().decode(lsAuth.substring(5).trim());

      // Byte 8 follows the 8-byte NTLMSSP signature and is the low byte of the message type. The
      // length check guards that index.
      if (lbyMessage.length > 8 && lbyMessage[8] == 1) //(2) Type-1 -> send the Type-2 challenge
      {
        Type1Message lobjType1 = new Type1Message(lbyMessage);
        byte[] lbyChallenge = new byte[8];
        mobjRandom.nextBytes(lbyChallenge);
        Type2Message lobjType2 = new Type2Message(lobjType1, lbyChallenge, null);
        sendUnauthorized(aobjResponse, "NTLM " + Base64.getEncoder().encodeToString(lobjType2.toByteArray()));
        return new NTLMNegotiationStatus(NTLMNegotiationStatus.NTLM_IN_PROGRESS, null);
      }
      else if (lbyMessage.length > 8 && lbyMessage[8] == 3) //(3) Type-3 -> read the user
      {
        Type3Message lobjType3 = new Type3Message(lbyMessage);
        String lsUser = lobjType3.getUser();
        if (AppLogger.logger.isDebugEnabled())
        {
          AppLogger.logger.debug(MS_CLASSNAME + ": Type-3 domain=" + lobjType3.getDomain() + " user=" + lsUser + " workstation=" + lobjType3.getWorkstation());
        }
        // A Type-3 with no user falls through to FAILED. A client-sent Type-2 does the same.
        if (lsUser != null && !lsUser.trim().equals("")) //an empty user is an anonymous logon
        {
          return new NTLMNegotiationStatus(NTLMNegotiationStatus.NTLM_DONE, lsUser.trim());
        }
      }
    }
    catch (Exception lobjException) //bad Base64 or malformed message
    {
      AppLogger.logger.debug(MS_CLASSNAME + ": invalid NTLM message. " + lobjException.getMessage());
    }

    //Unknown, malformed or anonymous message: restart the handshake
    sendUnauthorized(aobjResponse, "NTLM");
    return new NTLMNegotiationStatus(NTLMNegotiationStatus.NTLM_FAILED, null);
  }

  /**
   * Empty 401 response carrying the WWW-Authenticate header; the connection
   * must stay open since NTLM authenticates the connection.
   */
  private static void sendUnauthorized(HttpServletResponse aobjResponse, String asAuthenticate)
  {
    aobjResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    aobjResponse.setHeader("WWW-Authenticate", asAuthenticate);
    aobjResponse.setHeader("Connection", "keep-alive");
    // A zero length lets the client reuse the connection without reading a body.
    aobjResponse.setContentLength(0);
  }
}
