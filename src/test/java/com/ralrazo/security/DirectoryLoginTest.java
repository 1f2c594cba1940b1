/*
 * Checks directory and NTLM logins over HTTP against the shared running program. TestServer.start
 * must run first, because it reserves the free port that ldapPort returns and writes that port
 * into the program's settings. An in-memory LDAP server is then loaded from an LDIF file and
 * listens on that port until the class ends. The LDAP tests post the login form. The NTLM tests
 * play a browser's three-message handshake with jcifs and check which directory user the session
 * ends up holding.
 */
package com.ralrazo.security;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Directory (ldap) and NTLM login (issue 10), through HTTP against the started console; the
 * directory is an in-memory LDAP server loaded from app/directory.ldif on TestServer.ldapPort().
 */
public class DirectoryLoginTest
{
	/**
	 * Tests append the user's display name and "</h1>". A session with no user leaves " </h1>", as
	 * ntlmUserNotInTheDirectoryIsRefused expects.
	 */
	private static final String MS_WELCOME = "<h1>Welcome to OpenPoint Demo";
	private static final String MS_BAD = "Invalid User ID or Password.";
	private static InMemoryDirectoryServer mobjDirectory;

	@BeforeClass
	public static void startServers() throws Exception
	{
		TestServer.start();
		InMemoryDirectoryServerConfig lobjConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Plain LDAP, because the socket factory is null, bound to loopback on the port already
		// written into the program's settings.
		lobjConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), TestServer.ldapPort(), null));
		mobjDirectory = new InMemoryDirectoryServer(lobjConfig);
		// The true flag clears any existing entries before the file's users and passwords are
		// loaded.
		mobjDirectory.importFromLDIF(true, "app/directory.ldif");
		mobjDirectory.startListening();
	}

	@AfterClass
	public static void stopDirectory()
	{
		// The true flag also closes client connections that are still open.
		mobjDirectory.shutDown(true);
	}

	private static String ldapLogin(String asUser, String asPassword) throws Exception
	{
		// User and password are concatenated into the form without URL encoding, so the tests only
		// use values that need none. Each call uses a new Client, so it starts with no session
		// cookie.
		return new Client().post("", "A=Login&ELM=LDAP_LOGIN&S=1&id=" + asUser + "&pwd=" + asPassword);
	}

	@Test
	public void ldapLoginBindsAsTheUser() throws Exception
	{
		String lsPage = ldapLogin("demo", "demo-dir");
		assertTrue(lsPage, lsPage.contains(MS_WELCOME + " Dan Demo</h1>"));
	}

	@Test
	public void ldapWrongPasswordShowsTheLoginPage() throws Exception
	{
		// demo123 is the database password, not the directory's
		String lsPage = ldapLogin("demo", "demo123");
		// A failed login must show the error and the login form again, with the LDAP element still
		// selected.
		assertTrue(lsPage, lsPage.contains(MS_BAD) && lsPage.contains("name=\"ELM\" value=\"LDAP_LOGIN\""));
	}

	/** a browser logged on to Windows as EXAMPLE\\asUser answers the challenges of the request (GET, or POST of asForm) */
	private static String ntlm(Client aobjClient, String asQuery, String asForm, String asUser) throws Exception
	{
		// setHeader keeps this Type 1 message on every later request of the client until it is
		// replaced.
		aobjClient.setHeader("Authorization", "NTLM " + Base64.getEncoder().encodeToString(new Type1Message().toByteArray()));
		String lsPage = asForm == null ? aobjClient.get(asQuery) : aobjClient.post(asQuery, asForm);
		// The program must answer the Type 1 message with 401 and a Type 2 challenge.
		assertEquals(lsPage, 401, aobjClient.status());
		// substring(5) drops the "NTLM " prefix before the Base64 challenge is decoded.
		Type2Message lobjType2 = new Type2Message(Base64.getDecoder().decode(aobjClient.header("WWW-Authenticate").substring(5)));
		// Responses are computed from the server's challenge for the user in domain EXAMPLE on
		// workstation PC1, with flags 0.
		Type3Message lobjType3 = new Type3Message(lobjType2, "secret", "EXAMPLE", asUser, "PC1", 0);
		aobjClient.setHeader("Authorization", "NTLM " + Base64.getEncoder().encodeToString(lobjType3.toByteArray()));
		// The same request, GET or POST with the same form, is repeated with the Type 3 message.
		return asForm == null ? aobjClient.get(asQuery) : aobjClient.post(asQuery, asForm);
	}

	@Test
	public void ntlmLoginNamesTheDirectoryUser() throws Exception
	{
		Client lobjClient = new Client();
		// A first request with no Authorization header must get a bare "NTLM" challenge.
		lobjClient.get("A=Login&ELM=NTLM_LOGIN&S=1");
		assertEquals(401, lobjClient.status());
		assertEquals("NTLM", lobjClient.header("WWW-Authenticate"));
		String lsPage = ntlm(lobjClient, "A=Login&ELM=NTLM_LOGIN&S=1", null, "admin");
		assertTrue(lsPage, lobjClient.status() == 200 && lsPage.contains(MS_WELCOME + " Ada Admin</h1>"));
		// The session cookie carries the logged-in user to the next page.
		assertTrue(lobjClient.get("A=Welcome").contains("Ada Admin"));
	}

	@Test
	public void ntlmUserNotInTheDirectoryIsRefused() throws Exception
	{
		Client lobjClient = new Client();
		String lsPage = ntlm(lobjClient, "A=Login&ELM=NTLM_LOGIN&S=1", null, "mallory");
		assertTrue(lsPage, lsPage.contains(MS_BAD));
		assertTrue(lobjClient.get("A=Welcome").contains(MS_WELCOME + " </h1>"));
	}

	@Test
	public void ntlmOnAPostIsChallengedThenLetThrough() throws Exception
	{
		Client lobjClient = new Client();
		// This GET gives the client its session cookie before the NTLM exchange on the POST.
		lobjClient.get("");
		String lsPage = ntlm(lobjClient, "A=Message&ELM=MSG&S=1", "", "demo");
		assertTrue(lsPage, lobjClient.status() == 200 && lsPage.contains("<h1>Notice</h1>"));
	}
}
