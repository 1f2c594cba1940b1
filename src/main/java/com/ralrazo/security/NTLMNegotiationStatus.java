package com.ralrazo.security;

/**
 * Result of one step of an NTLM handshake: a status code and, once a
 * Type-3 message has been accepted, the user name sent by the client.
 */
public class NTLMNegotiationStatus
{
  public static final int NTLM_IN_PROGRESS = 1; //a 401 challenge was sent, the client must answer
  public static final int NTLM_DONE        = 2; //Type-3 accepted, msUser is set
  public static final int NTLM_FAILED      = 3; //bad or anonymous message, handshake restarted

  /**
   * Set only in the constructor and never changed afterwards.
   */
  private int miStatus = NTLM_IN_PROGRESS;
  private String msUser = null;

  /**
   * The user is non-null only when the code that creates this object passes NTLM_DONE.
   */
  public NTLMNegotiationStatus(int aiStatus, String asUser)
  {
    miStatus = aiStatus;
    msUser   = asUser;
  }

  public int getMiStatus()
  {
    return miStatus;
  }

  public String getMsUser()
  {
    return msUser;
  }
}
