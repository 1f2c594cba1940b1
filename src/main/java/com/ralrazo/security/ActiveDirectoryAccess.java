package com.ralrazo.security;

import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.xml.XMLQueryObject;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

/**
 * LDAP / Active Directory access (JNDI) for the "ldap" and "ntlm" login queries:
 * authenticateUser binds as the user, validateUser looks the account up.
 * Settings come from the attributes of the op:query (ldap-provider-url, dn-prefix,
 * dn-suffix, security-principal, security-credentials, search-base, search-attribute).
 */
public class ActiveDirectoryAccess
{
  private static final String MS_CLASSNAME = "ActiveDirectoryAccess";
  private String msProviderURL = "";
  private String msDNPrefix = "";
  private String msDNSuffix = "";
  private String msPrincipal = "";
  private String msCredentials = "";
  private String msSearchBase = "";
  private String msSearchAttribute = "";

  public ActiveDirectoryAccess(XMLQueryObject aobjXMLQueryObject)
  {
    // Every setting is trimmed and null becomes "", so later code only compares with "".
    msProviderURL     = nvl(aobjXMLQueryObject.getLDAPProviderURL());
    msDNPrefix        = nvl(aobjXMLQueryObject.getDistinguishedNamePrefix());
    msDNSuffix        = nvl(aobjXMLQueryObject.getDistinguishedNameSuffix());
    msPrincipal       = nvl(aobjXMLQueryObject.getSecurityPrincipal());
    msCredentials     = nvl(aobjXMLQueryObject.getSecurityCredentials());
    msSearchBase      = nvl(aobjXMLQueryObject.getSearchBase());
    msSearchAttribute = nvl(aobjXMLQueryObject.getSearchAttribute());
    if (msSearchAttribute.equals(""))
      msSearchAttribute = "sAMAccountName"; //NTLM user names are AD account names
  }

  /**
   * LDAP login: simple bind as dn-prefix + user + dn-suffix.
   * @return true if the bind succeeds, false on wrong user/password (or empty password)
   * @throws Exception any other LDAP error (server down, bad configuration...)
   */
  public boolean authenticateUser(String asUserID, String asPassword) throws Exception
  {
    //an empty password would be an anonymous bind and always succeed
    if (asUserID == null || asUserID.equals("") || asPassword == null || asPassword.equals(""))
      return false;

    // The user id is escaped as an RDN value, so a comma, plus or equals sign cannot change the
    // DN. For example, "a,b" becomes "a\,b".
    String lsBindName = msDNPrefix + Rdn.escapeValue(asUserID) + msDNSuffix;
    DirContext lobjContext = null;
    try
    {
      // Creating the context performs the bind, so reaching the next line means the credentials
      // were accepted.
      lobjContext = new InitialDirContext(getEnvironment(lsBindName, asPassword));
      return true;
    }
    catch (AuthenticationException lobjException)
    {
      if (AppLogger.logger.isDebugEnabled())
      {
        AppLogger.logger.debug(MS_CLASSNAME + ": bind failed for " + lsBindName + ". " + lobjException.getMessage());
      }
      return false;
    }
    finally
    {
      if (lobjContext != null)
        lobjContext.close();
    }
  }

  /**
   * NTLM login: confirm the account exists (search-base, subtree,
   * (search-attribute=user)); the password was checked by NTLM.
   * @param asUserID user, "DOMAIN\" prefix allowed
   */
  public boolean validateUser(String asUserID) throws Exception
  {
    if (asUserID == null || asUserID.trim().equals(""))
      return false;

    String lsUser = asUserID.trim();
    // Only the part after the last backslash is searched, e.g. "DOMAIN\jdoe" becomes "jdoe".
    int liPos = lsUser.lastIndexOf('\\');
    if (liPos >= 0)
      lsUser = lsUser.substring(liPos + 1);

    DirContext lobjContext = null;
    NamingEnumeration lobjResults = null;
    try
    {
      // Binds with the configured security-principal, or anonymously when it is empty.
      lobjContext = new InitialDirContext(getEnvironment(msPrincipal, msCredentials));
      SearchControls lobjControls = new SearchControls();
      lobjControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // No attributes and at most one entry are returned, because only existence is tested.
      lobjControls.setReturningAttributes(new String[0]);
      lobjControls.setCountLimit(1);
      //{0} is escaped by JNDI as a filter value
      lobjResults = lobjContext.search(msSearchBase, "(" + msSearchAttribute + "={0})", new Object[] { lsUser }, lobjControls);
      boolean lbFound = lobjResults.hasMore();
      if (AppLogger.logger.isDebugEnabled())
      {
        AppLogger.logger.debug(MS_CLASSNAME + ": user " + lsUser + (lbFound ? " found" : " not found"));
      }
      return lbFound;
    }
    catch (PartialResultException lobjException) //AD referrals left after no match
    {
      return false;
    }
    finally
    {
      if (lobjResults != null)
      {
        // A failure to close is ignored so it does not replace the result or the original
        // exception.
        try { lobjResults.close(); } catch (Exception lobjException) { }
      }
      if (lobjContext != null)
        lobjContext.close();
    }
  }

  /**
   * JNDI environment; an empty principal gives an anonymous connection.
   */
  private Hashtable getEnvironment(String asPrincipal, String asCredentials)
  {
    Hashtable lobjEnv = new Hashtable();
    // The LDAP provider bundled with the JDK.
    lobjEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    lobjEnv.put(Context.PROVIDER_URL, msProviderURL);
    if (asPrincipal.equals(""))
    {
      lobjEnv.put(Context.SECURITY_AUTHENTICATION, "none");
    }
    else
    {
      lobjEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
      lobjEnv.put(Context.SECURITY_PRINCIPAL, asPrincipal);
      lobjEnv.put(Context.SECURITY_CREDENTIALS, asCredentials);
    }
    return lobjEnv;
  }

  private static String nvl(String asValue)
  {
    return (asValue == null) ? "" : asValue.trim();
  }
}
