/*
 * Tests login, session and housekeeping actions over HTTP. Unlike the other classes, each test
 * makes its own Client, so every test works in separate sessions and a login in one cannot affect
 * another. The login helper posts credentials and requires the welcome page. The template root is
 * read straight from AppManager in this JVM to check whether an action really ran. The restart
 * test relies on a restart setting the root back to "/".
 */
package com.ralrazo.openpoint;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

/** The jobs of the running program around login (issue 3), through HTTP against the started console. */
public class StartAndLoginTest
{
	/**
	 * The welcome heading is followed by the user's display name, or by a space and the closing
	 * tag for an anonymous visitor.
	 */
	private static final String MS_WELCOME = "<h1>Welcome to OpenPoint Demo";
	private static final String MS_BAD = "Invalid User ID or Password.";

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
	}

	private static Client login(String asUser, String asPassword) throws Exception
	{
		Client lobjClient = new Client();
		// A login post returns its page directly, not through a redirect, so its body can be
		// checked here.
		String lsPage = lobjClient.post("", "A=Login&ELM=LOGIN&S=1&id=" + asUser + "&pwd=" + asPassword);
		assertTrue(lsPage, lsPage.contains(MS_WELCOME));
		return lobjClient;
	}

	private static String templateRoot() throws Exception
	{
		// Reads the live application object in this JVM, bypassing HTTP.
		return AppManager.getInstance().getAppGlobalInstance("OpenPoint").getTemplateRoot();
	}

	@Test
	public void consoleStartsAndWelcomes() throws Exception
	{
		// The console window's status label shows that the server was started from it.
		assertEquals("Running...", TestServer.console().jLabelCurrentStatus.getText());
		Client lobjClient = new Client();
		assertTrue(lobjClient.get("").contains(MS_WELCOME));
		assertEquals(200, lobjClient.status());
		assertTrue(lobjClient.get("A=Welcome").contains(MS_WELCOME));
		// Static files are served from the same server.
		assertTrue(lobjClient.get("/index.html").contains("/openpoint"));
	}

	@Test
	public void showLoginFromASession() throws Exception
	{
		Client lobjClient = new Client();
		lobjClient.get("");
		String lsPage = lobjClient.get("A=ShowLogin");
		assertTrue(lsPage, lsPage.contains("name=\"ELM\" value=\"LOGIN\"") && lsPage.contains("name=\"S\" value=\"1\""));
		// A client with no earlier request also gets the login form.
		assertTrue(new Client().get("A=ShowLogin").contains("name=\"pwd\""));
	}

	@Test
	public void loginSetsTheSessionUser() throws Exception
	{
		// Logging in twice as the same user succeeds both times.
		for (int liTry = 0; liTry < 2; liTry++)
			assertTrue(login("demo", "demo123").get("A=Welcome").contains(MS_WELCOME + " Dan Demo"));
		assertTrue(login("admin", "admin123").get("A=Welcome").contains("Ada Admin"));
	}

	@Test
	public void wrongPasswordShowsTheLoginPage() throws Exception
	{
		Client lobjClient = new Client();
		String lsPage = lobjClient.post("", "A=Login&ELM=LOGIN&S=1&id=demo&pwd=wrong");
		assertTrue(lsPage, lsPage.contains(MS_BAD) && lsPage.contains("name=\"ELM\" value=\"LOGIN\""));
		// Splitting at "<h1>" gives one more piece than there are headings, so this asserts
		// exactly one heading: the login page is not rendered twice.
		assertEquals(1, lsPage.split("<h1>").length - 1);
		assertFalse(lobjClient.get("A=Welcome").contains("Dan Demo"));
	}

	@Test
	public void anonymousLoginGoesToTheWelcomePageFirst() throws Exception
	{
		Client lobjClient = new Client();
		// An anonymous client's first request to an element shows the welcome page instead, and
		// only a repeat of the request shows the element.
		assertTrue(lobjClient.get("A=Message&ELM=MSG&S=1").contains(MS_WELCOME + " </h1>"));
		assertTrue(lobjClient.get("A=Message&ELM=MSG&S=1").contains("Notice"));
	}

	@Test
	public void embeddedLoginRunsTheAction() throws Exception
	{
		Client lobjClient = new Client();
		// Credentials in the query log in and run the requested action in the same request.
		assertTrue(lobjClient.get("A=Message&ELM=MSG&S=1&id=demo&pwd=demo123").contains("Notice"));
		assertTrue(lobjClient.get("A=Welcome").contains("Dan Demo"));
	}

	@Test
	public void embeddedWrongPasswordRunsNoAction() throws Exception
	{
		String lsRoot = templateRoot();
		Client lobjClient = new Client();
		String lsPage = lobjClient.get("A=Templates&ELM=TEMPLATES&S=1&Path=/hijacked/&id=demo&pwd=wrong");
		assertTrue(lsPage, lsPage.contains(MS_BAD) && lsPage.contains("name=\"ELM\" value=\"LOGIN\""));
		// The template root is unchanged, proving the Templates action never ran after the failed
		// embedded login.
		assertEquals(lsRoot, templateRoot());
	}

	@Test
	public void autoLoginGoesToTheFollowOnPage() throws Exception
	{
		Client lobjClient = new Client();
		assertTrue(lobjClient.get("A=AutoLogin&id=demo&pwd=demo123").contains(MS_WELCOME + " Dan Demo"));
		String lsPage = new Client().get("A=AutoLogin&id=demo&pwd=wrong");
		// A failed AutoLogin shows the login error rather than a "no action" page.
		assertTrue(lsPage, lsPage.contains(MS_BAD) && !lsPage.contains("no action"));
	}

	private static int activeSessions(Client aobjClient) throws Exception
	{
		// The count is parsed from the Active page; no match fails the test instead of returning a
		// number.
		Matcher lobjMatch = Pattern.compile("There are (\\d+) active session").matcher(aobjClient.get("A=Active"));
		assertTrue(lobjMatch.find());
		return Integer.parseInt(lobjMatch.group(1));
	}

	@Test
	public void logoutEndsTheSession() throws Exception
	{
		// A second, admin session watches the count so that it survives the logout being measured.
		Client lobjWatcher = login("admin", "admin123");
		Client lobjClient = login("demo", "demo123");
		int liBefore = activeSessions(lobjWatcher);
		assertTrue(lobjClient.get("A=Logout&ELM=LOGOUT&S=1").contains(MS_WELCOME));
		// Logout removes exactly one session from the active count.
		assertEquals(liBefore - 1, activeSessions(lobjWatcher));
		assertFalse(lobjClient.get("A=Welcome").contains("Dan Demo"));
	}

	@Test
	public void menuListsAndRunsElements() throws Exception
	{
		Client lobjClient = new Client();
		lobjClient.get("");
		String lsPage = lobjClient.get("A=ElementListXML&ESEC=Main");
		assertTrue(lsPage, lsPage.contains("<h1>Main</h1>") && lsPage.contains(">Message</a>"));
		// The Main menu does not offer RESTART to an anonymous client.
		assertFalse(lsPage.contains("ELM=RESTART"));
		// The link is taken from the menu page and followed as is, so the menu's own URL is what
		// gets tested.
		Matcher lobjLink = Pattern.compile("href=\"\\?(A=Message[^\"]*)\"").matcher(lsPage);
		assertTrue(lobjLink.find());
		assertTrue(lobjClient.get(lobjLink.group(1)).contains("<h1>Notice</h1>"));
	}

	@Test
	public void messageErrorShowAndRedirectPages() throws Exception
	{
		Client lobjClient = new Client();
		lobjClient.get("");
		assertTrue(lobjClient.get("A=Message&ELM=MSG&S=1").contains("<p>The system is available.</p>"));
		assertTrue(lobjClient.get("A=Error&Heading=Oops&Message=Broken").contains("<h1>Oops</h1>\n<p>Broken</p>"));
		assertTrue(lobjClient.get("A=Show&ELM=SHOW&S=1").contains("<h1>About OpenPoint Demo</h1>"));
		assertTrue(lobjClient.get("A=Redirect&ELM=REDIRECT&S=1").contains("url=/index.html"));
	}

	@Test
	public void whoamiVersionAliveActiveDumpSession() throws Exception
	{
		Client lobjAnonymous = new Client();
		lobjAnonymous.get("");
		// Whoami is refused to an anonymous visitor, while for an admin it shows the database
		// connection URL with the database name.
		assertTrue(lobjAnonymous.get("A=Whoami&ELM=WHOAMI&S=1").contains("You may not view"));
		Client lobjClient = login("admin", "admin123");
		assertTrue(lobjClient.get("A=Whoami&ELM=WHOAMI&S=1").contains("/" + TestServer.MS_DB + "?"));
		assertTrue(lobjClient.get("A=Version").contains("Version and Build:"));
		assertTrue(lobjClient.get("A=Alive").contains("is alive!"));
		assertTrue(activeSessions(lobjClient) > 0);
		assertTrue(lobjClient.get("A=DumpSession").contains("Session info dumped"));
	}

	@Test
	public void templatesAndRestart() throws Exception
	{
		Client lobjClient = login("admin", "admin123");
		// The admin's Templates action changes the root, a visitor's Restart leaves it alone, and
		// the admin's Restart puts it back to "/" while keeping the admin logged in.
		assertTrue(lobjClient.get("A=Templates&ELM=TEMPLATES&S=1&Path=/skin/").contains("The template root has been changed."));
		assertEquals("/skin/", templateRoot());
		Client lobjVisitor = new Client();
		lobjVisitor.get("");
		lobjVisitor.get("A=Restart"); // a visitor cannot restart
		assertEquals("/skin/", templateRoot());
		assertTrue(lobjClient.get("A=Restart").contains(MS_WELCOME + " Ada Admin"));
		assertEquals("/", templateRoot());
		// Logins and elements still work after the restart.
		assertTrue(login("demo", "demo123").get("A=Message&ELM=MSG&S=1").contains("Notice"));
	}
}
