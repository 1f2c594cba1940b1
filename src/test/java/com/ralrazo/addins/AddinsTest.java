/*
 * Tests the add-in jobs over HTTP against the test server and checks each result twice: in the
 * returned HTML and by reading the database through TestServer.row. One client, opened once for
 * the class, carries the session for every test. The FX source tests run from list pages and forms
 * through add, rename and delete. Other tests cover read-only lists, a mail job checked on the
 * GreenMail SMTP server, and repeated requests that must not exhaust the connection pool. The
 * audit test builds an AppReqBlock from proxy objects, calls AuditRecord directly and reads back
 * the rows it stored.
 */
package com.ralrazo.addins;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.ralrazo.addins.advsec.AuditRecord;
import com.ralrazo.openpoint.AppManager;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

/** The Java add-in jobs (issue 9), through HTTP against the started console; Audit is called directly. */
public class AddinsTest
{
	/**
	 * Static so that all tests share one session, whatever order JUnit runs them in.
	 */
	private static Client mobjClient;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The server must be running before the client's first request; the empty query then opens
		// the session that every test reuses.
		TestServer.start();
		mobjClient = new Client();
		mobjClient.get("");
	}

	/** Posts a save (A=Update|Delete) as its form does and returns the result page it is sent on to. */
	private static String save(String asQuery, String asForm) throws Exception
	{
		mobjClient.post(asQuery, asForm);
		// Requiring the 302 makes a save fail here if it renders its result directly instead of
		// redirecting to the result page.
		assertEquals(302, mobjClient.status());
		return mobjClient.follow();
	}

	private static String name(String asFXSourceID) throws Exception
	{
		// Returns the name column of the one matching row, or null when no row has that key; the
		// delete and rename checks rely on that null.
		return TestServer.row("SELECT FXSourceName FROM FXSources WHERE FXSourceID = ?", asFXSourceID);
	}

	@Test
	public void fxSource() throws Exception
	{
		// Step 1 lists sources filtered by FXSourceID, step 2 is a lookup list of ID and name,
		// step 3 is an empty insert form whose hidden fields post back as A=Update on step 3, and
		// step 4 is a change form with a select of the existing sources.
		assertTrue(mobjClient.get("A=List&ELM=FX_SOURCES&S=1&FXSourceID=ECB").contains("<tr><td>ECB</td><td>ECB</td><td>European Central Bank</td><td>EU</td>"));
		String lsLook = mobjClient.get("A=List&ELM=FX_SOURCES&S=2");
		assertTrue(lsLook, lsLook.contains("<tr><td>BOE</td><td>Bank of England</td></tr>") && lsLook.contains("<td>FED</td>"));
		assertTrue(mobjClient.get("A=RowInsert&ELM=FX_SOURCES&S=3").contains("<input type=\"hidden\" name=\"A\" value=\"Update\"><input type=\"hidden\" name=\"S\" value=\"3\">"));
		String lsChange = mobjClient.get("A=RowUpdate&ELM=FX_SOURCES&S=4&FXSourceID=ECB");
		assertTrue(lsChange, lsChange.contains("<select name=\"FXSourceID\">") && lsChange.contains("<option value=\"FED\">Federal Reserve</option>"));

		assertTrue(save("A=Update&ELM=FX_SOURCES&S=3", "CB=add&FXSourceID=SNB&FXSourceName=Swiss+Bank").contains("FX Source successfully added."));
		assertEquals("Swiss Bank", name("SNB"));
		// Posting NewFXSourceID with the old FXSourceID changes the key itself, so the old key
		// must no longer be found and the new key must carry the new name.
		assertTrue(save("A=Update&ELM=FX_SOURCES&S=4", "NewFXSourceID=SNB2&FXSourceID=SNB&FXSourceName=Swiss+National+Bank").contains("FX Source successfully updated."));
		assertNull(name("SNB"));
		assertEquals("Swiss National Bank", name("SNB2"));
		assertTrue(save("A=Delete&ELM=FX_SOURCES&S=4", "FXSourceID=SNB2").contains("FX Source successfully deleted."));
		assertNull(name("SNB2"));
		// A second delete of the same key reports that the source cannot be found rather than
		// success, so the delete checks that the row exists.
		assertTrue(save("A=Delete&ELM=FX_SOURCES&S=4", "FXSourceID=SNB2").contains("unable to find the FX Source"));
	}

	@Test
	public void fxSourceChangeFormIsFilled() throws Exception
	{
		assertTrue(save("A=Update&ELM=FX_SOURCES&S=3", "CB=add&FXSourceID=BOJ&FXSourceName=Bank+of+Japan").contains("FX Source successfully added."));
		String lsChange = mobjClient.get("A=RowUpdate&ELM=FX_SOURCES&S=4&FXSourceID=BOJ");
		// The change form is filled from the stored row: the new-ID field and the name hold the
		// current values, and the current source is the selected option.
		assertTrue(lsChange, lsChange.contains("name=\"NewFXSourceID\" value=\"BOJ\"") && lsChange.contains("name=\"FXSourceName\" value=\"Bank of Japan\"")
			&& lsChange.contains("<option value=\"BOJ\" SELECTED>Bank of Japan</option>"));
		// the form as it stands, with only the name changed
		assertTrue(save("A=Update&ELM=FX_SOURCES&S=4", "CB=update&FXSourceID=BOJ&NewFXSourceID=BOJ&FXSourceName=Bank+of+Japan+Ltd").contains("FX Source successfully updated."));
		// Checking BOE as well shows that an update posting an unchanged key touches only its own
		// row.
		assertEquals("Bank of Japan Ltd", name("BOJ"));
		assertEquals("Bank of England", name("BOE"));
	}

	@Test
	public void fxSourceThatExists() throws Exception
	{
		String lsPage = save("A=Update&ELM=FX_SOURCES&S=3", "CB=add&FXSourceID=ECB&FXSourceName=Other");
		// The database's duplicate-key error text is passed through into the failure page, and the
		// existing row keeps its name.
		assertTrue(lsPage, lsPage.contains("<h1>Update Failed</h1><p class=\"result\">The FX Source was not added. ERROR: duplicate key"));
		assertEquals("European Central Bank", name("ECB"));
	}

	@Test
	public void fxSourceModel() throws Exception
	{
		assertTrue(mobjClient.get("A=List&ELM=FX_MODEL&S=1&SourceID=EU&Date=2024-01-02").contains("<tr><td>ECB</td><td>ECB</td>"));
		// The same source is found for one date and not for the next, so the date takes part in
		// the filter; an empty result gives the "Nothing found." text.
		assertTrue(mobjClient.get("A=List&ELM=FX_MODEL&S=1&SourceID=EU&Date=2024-01-03").contains("Nothing found."));
		assertTrue(mobjClient.get("A=List&ELM=FX_MODEL&S=2").contains("<tr><td>ECB</td><td>European Central Bank</td></tr>"));

		assertTrue(save("A=Update&ELM=FX_MODEL&S=3", "CB=add&FXSourceID=RBA&FXSourceName=Reserve+Bank").contains("FX Source successfully added."));
		// Step 3 of this model handles both add and change: without CB=add it renames, as
		// NewFXSourceID shows.
		assertTrue(save("A=Update&ELM=FX_MODEL&S=3", "NewFXSourceID=RBA2&FXSourceID=RBA&FXSourceName=Reserve+Bank+of+Australia").contains("FX Source successfully updated."));
		assertNull(name("RBA"));
		assertEquals("Reserve Bank of Australia", name("RBA2"));
		// Deletes through this model report the generic "Update successful." text, not the
		// FX-specific message.
		assertTrue(save("A=Delete&ELM=FX_MODEL&S=3", "FXSourceID=RBA2").contains("Update successful."));
		assertNull(name("RBA2"));
	}

	@Test
	public void currencies() throws Exception
	{
		for (String lsStep : new String[] {"1", "2"})
		{
			// Steps 1 and 2 are expected to list the same currency rows.
			String lsPage = mobjClient.get("A=List&ELM=CURRENCIES&S=" + lsStep);
			assertTrue(lsPage, lsPage.contains("<tr><td>USD</td><td>US Dollar</td></tr>") && lsPage.contains("<tr><td>JPY</td><td>Yen</td></tr>"));
		}
	}

	@Test
	public void userGroups() throws Exception
	{
		String lsPage = mobjClient.get("A=List&ELM=USER_GROUPS&S=1");
		assertTrue(lsPage, lsPage.contains("<td>Administrators</td>") && lsPage.contains("<td>Clerks</td>"));
	}

	@Test
	public void functionalSecurity() throws Exception
	{
		String lsPage = mobjClient.get("A=List&ELM=FUNC_SECURITY&S=1&FSEC=FunctionalSecurity");
		// The page is a matrix with one column per user group, giving Yes or No for each element
		// and Public where no group restriction applies.
		assertTrue(lsPage, lsPage.contains("<th>Name</th><th>Administrators</th><th>Clerks</th></tr>"));
		assertTrue(lsPage.contains("<td>FX_SOURCES</td><td>FX sources</td><td>Yes</td><td>No</td></tr>"));
		assertTrue(lsPage.contains("<td>CURRENCIES</td><td>Currencies</td><td>No</td><td>Yes</td></tr>"));
		assertTrue(lsPage.contains("<td>HOME</td><td>Home</td><td>Public</td><td>Public</td></tr>"));
	}

	@Test
	public void cars() throws Exception
	{
		String lsPage = mobjClient.get("A=List&ELM=CARS&S=1");
		assertTrue(lsPage, lsPage.contains("<tr><td>Saab</td><td>900</td><td>1991</td></tr>"));
	}

	@Test
	public void mail() throws Exception
	{
		// GreenMail keeps every message received during the run, so the counts below match on
		// subject to leave out mail sent by other jobs.
		GreenMail lobjSMTP = TestServer.smtp();
		String lsPage = save("A=Update&ELM=MAIL&S=1", "CB=add&To=ann%40example.org&Cc=cy%40example.org&Bcc=bo%40example.org&From=shop%40example.org&Subject=Add-in+mail&Message=Hello+Ann");
		assertTrue(lsPage, lsPage.contains("Message sent to ann@example.org."));
		// Step 2 sends one fixed test message, counted below as liTest.
		assertTrue(mobjClient.get("A=List&ELM=MAIL&S=2").contains("<tr><td>Test message sent.</td></tr>"));
		int liMail = 0, liTest = 0;
		for (MimeMessage lobjMessage : lobjSMTP.getReceivedMessages())
			if (lobjMessage.getSubject().equals("Add-in mail"))
			{
				liMail++;
				// Each delivered copy must carry the posted sender and the posted body; the body
				// is trimmed because the mail text may end with a line break.
				assertEquals("shop@example.org: Hello Ann", lobjMessage.getFrom()[0] + ": " + lobjMessage.getContent().toString().trim());
			}
			else if (lobjMessage.getSubject().equals("Test Message"))
				liTest++;
		assertEquals(3, liMail); // To, Cc and the blind copy
		assertEquals(1, liTest);
	}

	@Test
	public void connectionsAreReleased() throws Exception
	{
		for (int i = 0; i < 12; i++) // more than the pool's connections
		{
			// Each pass runs a list and then an insert that the database refuses; if the failing
			// path kept its connection, the pool would run dry before the loop ended.
			assertTrue(mobjClient.get("A=List&ELM=FX_MODEL&S=2").contains("<td>BOE</td>"));
			assertTrue(save("A=Update&ELM=FX_SOURCES&S=3", "CB=add&FXSourceID=FED&FXSourceName=Other").contains("was not added"));
		}
	}

	/** A stand-in request, response or session: what AppReqBlock reads of them, else empty values. */
	private static Object empty(Class<?> aobjClass)
	{
		// Answers any method by its return type alone: a session yields a new proxy, an output
		// stream discards bytes, an enumeration is empty, boolean is false, int and long are zero,
		// String is empty, and anything else is null.
		return Proxy.newProxyInstance(aobjClass.getClassLoader(), new Class[] {aobjClass}, (aobjProxy, aobjMethod, aobjArgs) ->
		{
			Class<?> lobjType = aobjMethod.getReturnType();
			if (lobjType == HttpSession.class)
				return empty(HttpSession.class);
			if (lobjType == ServletOutputStream.class)
				return new ServletOutputStream() { public void write(int b) {} };
			if (lobjType == Enumeration.class)
				return Collections.emptyEnumeration();
			if (lobjType == boolean.class)
				return Boolean.FALSE;
			return lobjType == int.class ? (Object) 0 : lobjType == long.class ? (Object) 0L : lobjType == String.class ? "" : null;
		});
	}

	@Test
	public void audit() throws Exception
	{
		// The request and response answer every question with these empty values, so AuditRecord
		// gets only the "OpenPoint" application global to work with.
		AppReqBlock lobjBlock = new AppReqBlock((HttpServletRequest) empty(HttpServletRequest.class), (HttpServletResponse) empty(HttpServletResponse.class),
			AppManager.getInstance().getAppGlobalInstance("OpenPoint", null));
		// Return code 0 means the record was stored; this overload has no key argument.
		assertEquals(0, new AuditRecord().AuditRecord(lobjBlock, "", "demo", "FX", "ADD", "Added O'Brien", "OBR").getReturnCode());
		// This overload also takes a key (42) and an explicit timestamp string.
		assertEquals(0, new AuditRecord().AuditRecord(lobjBlock, "03/07/2024 09:05:01", "demo", "FX", "DEL", "Removed", 42, "").getReturnCode());
		// A person ID of only a space is refused with return code 2.
		assertEquals(2, new AuditRecord().AuditRecord(lobjBlock, "", " ", "FX", "ADD", "No person", "").getReturnCode());
		// The first record stored a null KeyID, shown as 'null' through coalesce, and its
		// description kept the apostrophe intact.
		assertEquals("demo|FX|ADD|Added O'Brien|null|OBR", TestServer.row("SELECT concat_ws('|', PersonID, Area, ActionCode, ActionDesc, coalesce(KeyID::text, 'null'), NewData) FROM Audit WHERE ActionCode = 'ADD'"));
		// The month/day/year string passed to the second call comes back as a year-month-day
		// timestamp, so the text was parsed, not stored verbatim.
		assertEquals("2024-03-07 09:05:01|42", TestServer.row("SELECT DateTimeStamp || '|' || KeyID FROM Audit WHERE ActionCode = 'DEL'"));
	}
}
