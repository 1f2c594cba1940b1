/*
 * Tests data-entry element steps on the contacts table over HTTP with one shared client. It covers
 * form rendering and saves that redirect to an UpdateResponse page carrying a Result code. It also
 * covers multi-row updates keyed by row-ID field names, SQL and session-attribute steps, switch
 * steps, file download and upload, and a builder launch file. Saves go through save(), which
 * checks the redirect and its Result before following it; stored rows are read back through
 * contact(). No test logs in, so rows written by the web steps record ANON as modified_by, while
 * seeded and copied rows show null there.
 */
package com.ralrazo.openpoint;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

/** The data entry jobs (issue 8), through HTTP against the started console, on the table contacts of app/schema.sql. */
public class DataEntryTest
{
	/**
	 * Used both as the part separator in the body and in the Content-Type header of the upload
	 * posts; the two must match.
	 */
	private static final String MS_BOUNDARY = "----op8";
	private static Client mobjClient;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
		mobjClient = new Client();
		mobjClient.get("");
	}

	private static String contact(String asID) throws Exception
	{
		// Returns the five columns joined by '|', with null for a null column and null when no row
		// matches, as the expected strings below show.
		return TestServer.row("SELECT name, region, kind, subscribed, modified_by FROM contacts WHERE contact_id = ?", asID);
	}

	/** Posts the form, checks the redirect to the result page and returns that page. */
	private static String save(String asForm, String asResult) throws Exception
	{
		// All parameters, including A and ELM, travel in the POST body; the query string is empty.
		mobjClient.post("", asForm);
		assertEquals(302, mobjClient.status());
		String lsLocation = mobjClient.header("Location");
		// The Result value is matched between '&' separators, so an expected "0" cannot also match
		// a code such as 10.
		assertTrue(lsLocation, lsLocation.contains("?A=UpdateResponse&") && lsLocation.contains("&Result=" + asResult + "&"));
		return mobjClient.follow();
	}

	private static String rowID(String asID) throws Exception
	{
		// Builds the prefix that names one row in a multi-row post: the row marker wraps that
		// contact's edit query, and the caller appends the column name, as in rowID("M1") +
		// "Name"; it is URL-encoded because it contains '?', '&', '=', ':' and brackets.
		return URLEncoder.encode("[ROWID:?A=Edit&ContactID=" + asID + ":ENDROWID]", "UTF-8");
	}

	private static byte[] multipart(String asFields, String asFileField, String asFileName, String asContent) throws Exception
	{
		ByteArrayOutputStream lobjBody = new ByteArrayOutputStream();
		// Fields are split at '&' and '=' and written raw, so each value must be non-empty and
		// free of those characters, and is not URL-decoded.
		for (String lsField : asFields.split("&"))
			lobjBody.write(("--" + MS_BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + lsField.split("=")[0]
				+ "\"\r\n\r\n" + lsField.split("=")[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		// The file part comes last and carries the closing boundary, which ends with an extra
		// "--".
		lobjBody.write(("--" + MS_BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + asFileField + "\"; filename=\""
			+ asFileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + asContent + "\r\n--" + MS_BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return lobjBody.toByteArray();
	}

	@Test
	public void forms() throws Exception
	{
		// The insert form posts back as A=Update on step 1 with an add button. It must render each
		// input type: password, section heading, select with East preselected, radio with Customer
		// checked, textarea, and hidden Source.
		String lsPage = mobjClient.get("A=RowInsert&ELM=CONTACT_ADD&S=1");
		assertTrue(lsPage, lsPage.contains("<input type=\"hidden\" name=\"A\" value=\"Update\"><input type=\"hidden\" name=\"S\" value=\"1\">"));
		assertTrue(lsPage.contains("<button type=\"submit\" name=\"CB\" value=\"add\">"));
		assertTrue(lsPage.contains("<input type=\"PASSWORD\" name=\"Code\""));
		assertTrue(lsPage.contains("<h2>Details</h2>"));
		assertTrue(lsPage.contains("<option value=\"East\" SELECTED>East</option>") && lsPage.contains("<option value=\"West\">West</option>"));
		assertTrue(lsPage.contains("<input type=\"radio\" name=\"Kind\" value=\"Customer\" CHECKED>Customer"));
		assertTrue(lsPage.contains("<textarea name=\"Notes\" cols=\"40\" rows=\"3\"></textarea>"));
		assertTrue(lsPage.contains("<input type=\"hidden\" name=\"Source\" value=\"web\">"));

		// get-record shows the record in the form of the next step; more forms than the pool's connections
		for (int i = 0; i < 12; i++)
			lsPage = mobjClient.get("A=RowUpdate&ELM=CONTACT_EDIT&S=1&ContactID=C001");
		// After the loop, the page holds the record fetched by step 1 and posts to step 2. It
		// offers a delete button, and its checkbox is checked because the stored value is Yes.
		assertTrue(lsPage, lsPage.contains("name=\"S\" value=\"2\">") && lsPage.contains("value=\"Acme Tools\""));
		assertTrue(lsPage.contains("<button type=\"submit\" name=\"CB\" value=\"delete\">"));
		assertTrue(lsPage.contains("<input type=\"checkbox\" name=\"Subscribed\" value=\"Yes\" CHECKED>"));
		assertTrue(mobjClient.get("A=RowUpdate&ELM=CONTACT_EDIT&S=2&ContactID=C002").contains("<option value=\"North\" SELECTED>North</option>"));

		lsPage = mobjClient.get("A=Parm&ELM=CONTACT_FIND&S=1");
		// The parameter page offers a multiple select and posts A=List on step 2, whose result
		// rows show their values in editable inputs.
		assertTrue(lsPage, lsPage.contains("<select name=\"Region\" MULTIPLE size=\"3\">") && lsPage.contains("value=\"List\"><input type=\"hidden\" name=\"S\" value=\"2\">"));
		assertTrue(mobjClient.get("A=List&ELM=CONTACT_FIND&S=2&Region=North").contains("value=\"Birch Builders\""));
		// Delete, edit-values and multi-row-update forms of the import element must all offer the
		// file input named Rows.
		for (String lsAction : new String[] {"RowDelete", "EditValues", "MultiRowUpdate"})
			assertTrue(lsAction, mobjClient.get("A=" + lsAction + "&ELM=CONTACT_IMPORT&S=1").contains("<input type=\"file\" name=\"Rows\""));
	}

	@Test
	public void saveInsertUpdateDelete() throws Exception
	{
		String lsPage = save("A=Update&ELM=CONTACT_ADD&S=1&CB=add&ContactID=S1&Name=Saved+Co&Region=West&Kind=Supplier", "0");
		// Result 0 is success. Columns not posted take their defaults, Subscribed becoming No, and
		// modified_by becomes ANON because no one is logged in.
		assertTrue(lsPage, lsPage.contains("\nContact saved.\n"));
		assertEquals("Saved Co|West|Supplier|No|ANON", contact("S1"));

		save("A=Update&ELM=CONTACT_EDIT&S=2&CB=update&ContactID=S1&Name=Saved+Ltd&Region=North&Subscribed=Yes", "0");
		// Kind is not posted here and stays Supplier, so the update changes only the posted
		// columns.
		assertEquals("Saved Ltd|North|Supplier|Yes|ANON", contact("S1"));

		save("A=Update&ELM=CONTACT_EDIT&S=2&CB=delete&ContactID=S1", "0");
		assertNull(contact("S1"));
	}

	@Test
	public void saveRefusedByTheDatabase() throws Exception
	{
		String lsPage = save("A=Update&ELM=CONTACT_ADD&S=1&CB=add&ContactID=C001&Name=Twice", "2");
		// Result 2 carries the database's error text after the element's message, and the seeded
		// row is left exactly as it was.
		assertTrue(lsPage, lsPage.contains("Contact not saved.: ERROR: duplicate key"));
		assertEquals("Acme Tools|East|Customer|Yes|null", contact("C001"));
	}

	@Test
	public void multiRowUpdateFromTheList() throws Exception
	{
		save("A=Update&ELM=CONTACT_ADD&S=1&CB=add&ContactID=L1&Name=Listed&Region=South", "0");
		// The input names on the list page use single quotes and are taken from the page itself,
		// so the test needs no knowledge of how a row ID is encoded.
		Matcher lobjInput = Pattern.compile("name='([^']*)' value=\"Listed\"").matcher(mobjClient.get("A=List&ELM=CONTACT_FIND&S=2&Region=South"));
		assertTrue(lobjInput.find());
		save("A=MultiRowUpdate&AU=UpdateFromHTML&ELM=CONTACT_FIND&S=2&" + URLEncoder.encode(lobjInput.group(1), "UTF-8") + "=Relisted", "0");
		assertEquals("Relisted|South|Customer|No|ANON", contact("L1"));
	}

	@Test
	public void multiRowUpdateSavesEachRowOnce() throws Exception
	{
		// each row has two input columns and is added once: a second add would be refused
		save("A=MultiRowUpdate&AU=UpdateFromHTML&ELM=CONTACT_IMPORT&S=1&" + rowID("M1") + "Name=Multi+One&" + rowID("M1") + "Region=North&"
			+ rowID("M2") + "Name=Multi+Two&" + rowID("M2") + "Notes=x", "0");
		// M1 posts Name and Region, M2 Name and Notes. M2's region falls back to East, and both
		// get Kind Customer, so each row was inserted once with defaults for the columns it
		// lacked.
		assertEquals("Multi One|North|Customer|No|ANON", contact("M1"));
		assertEquals("Multi Two|East|Customer|No|ANON", contact("M2"));
	}

	@Test
	public void runSQL() throws Exception
	{
		save("A=Update&ELM=CONTACT_ADD&S=1&CB=add&ContactID=RN1&Name=Old+Name", "0");
		String lsPage = mobjClient.get("A=SPExec&ELM=CONTACT_RENAME&S=1&ContactID=RN1&Name=New+Name");
		// The SQL step runs the rename and then shows the form again with the new value.
		assertTrue(lsPage, lsPage.contains("<input type=\"TEXT\" name=\"Name\" value=\"New Name\""));
		assertEquals("New Name|East|Customer|No|ANON", contact("RN1"));

		// a session query, then the follow-on copies the contact from the session
		save("A=SPExec&ELM=CONTACT_COPY&S=1&ContactID=C001&NewID=R1", "0");
		// The copy gets C001's name, region and kind but Subscribed No and a null modified_by, so
		// only some columns are carried across from the session.
		assertEquals("Acme Tools|East|Customer|No|null", contact("R1"));
	}

	@Test
	public void sessionAttributes() throws Exception
	{
		save("A=SessionAttributes&ELM=CONTACT_SESSION&S=1&ContactID=C001&NewID=SA1", "0");
		// Setting the session attributes and running the follow-on gives the same copy as the SQL
		// path above.
		assertEquals("Acme Tools|East|Customer|No|null", contact("SA1"));
	}

	@Test
	public void switchToTheNextStep() throws Exception
	{
		save("A=Update&ELM=CONTACT_ADD&S=1&CB=add&ContactID=W1&Name=Gone", "0");
		// The posted Go value picks the step; delete removes the contact, and menu leads to the
		// Entry page.
		save("A=Switch&ELM=CONTACT_GO&S=1&Go=delete&ContactID=W1", "0");
		assertNull(contact("W1"));
		assertTrue(mobjClient.get("A=Switch&ELM=CONTACT_GO&S=1&Go=menu").contains("<h1>Entry</h1>"));

		// the column of the select picks the step; more switches than the pool's connections
		for (int i = 0; i < 12; i++)
			assertTrue(mobjClient.get("A=Switch&ELM=CONTACT_BY_KIND&S=1&ContactID=C003").contains("value=\"Cedar Supplies\""));
		// C003 leads to a form showing that contact and C001 to the Entry page, so the two
		// contacts select different steps.
		assertTrue(mobjClient.get("A=Switch&ELM=CONTACT_BY_KIND&S=1&ContactID=C001").contains("<h1>Entry</h1>"));
	}

	@Test
	public void switchWithoutMatch() throws Exception
	{
		assertTrue(mobjClient.get("A=Switch&ELM=CONTACT_GO&S=1&Go=nowhere").contains("no switch found that matches value nowhere."));
		// Without Go, the value in the message is printed as null.
		assertTrue(mobjClient.get("A=Switch&ELM=CONTACT_GO&S=1").contains("no switch found that matches value null."));
	}

	@Test
	public void download() throws Exception
	{
		// The downloaded bytes must equal the file on disk byte for byte, sent as an attachment
		// with the file's name.
		assertArrayEquals(Files.readAllBytes(new File("app/web/openpoint.css").toPath()), mobjClient.getBytes("A=Download&ELM=DOWNLOAD&S=1&File=openpoint.css"));
		assertEquals("attachment; filename=openpoint.css", mobjClient.header("Content-Disposition"));
		// Each download is logged with the user ID, ANON here.
		assertEquals("ANON", TestServer.row("SELECT user_id FROM download_log WHERE file_name = ?", "openpoint.css"));
	}

	@Test
	public void upload() throws Exception
	{
		File lobjFile = new File("app/uploads/op8-test.txt");
		// Deleting first keeps a file left by an earlier run from passing the content check; the
		// delete after the check must succeed, proving the upload created it.
		lobjFile.delete();
		mobjClient.post("", multipart("A=Update&ELM=CONTACT_UPLOAD&S=1&CB=add&ContactID=U1&Name=Uploader", "Document", "op8-test.txt", "file text"),
			"multipart/form-data; boundary=" + MS_BOUNDARY);
		assertTrue(mobjClient.header("Location"), mobjClient.header("Location").contains("&Result=0&"));
		assertEquals("file text", new String(Files.readAllBytes(lobjFile.toPath()), StandardCharsets.UTF_8));
		assertTrue(lobjFile.delete());
		// The document column stores the file name with a "0-" prefix.
		assertEquals("0-op8-test.txt", TestServer.row("SELECT document FROM contacts WHERE contact_id = ?", "U1"));

		// each row of an XML file is saved
		mobjClient.post("", multipart("A=Update&ELM=CONTACT_IMPORT&S=1&CB=update", "Rows", "rows.xml",
			"<contacts>\n<contact><ContactID>X1</ContactID><Name>Xeno One</Name><Region>West</Region></contact>\n"
			+ "<contact><ContactID>X2</ContactID><Name>Xeno Two</Name><Region>North</Region></contact>\n</contacts>"),
			"multipart/form-data; boundary=" + MS_BOUNDARY);
		// Each contact element of the uploaded XML becomes one row, with defaults for Kind and
		// Subscribed.
		assertTrue(mobjClient.header("Location"), mobjClient.header("Location").contains("&Result=0&"));
		assertEquals("Xeno One|West|Customer|No|ANON", contact("X1"));
		assertEquals("Xeno Two|North|Customer|No|ANON", contact("X2"));
	}

	@Test
	public void builder() throws Exception
	{
		String lsJNLP = mobjClient.get("A=Builder&ELM=BUILDER&S=1");
		// The Builder step answers with a Java Web Start launch file rather than HTML.
		assertEquals("application/x-java-jnlp-file", mobjClient.header("Content-Type"));
		assertTrue(lsJNLP, lsJNLP.contains("<jar href=\"builder/builder.jar\"/>"));
		// The arguments point at a per-user file named after the current user (ANON) and at the
		// application's configuration file; '&' in the URL is escaped as &amp; because the file is
		// XML.
		assertTrue(lsJNLP.contains("<argument>file:app/builder/ANON.xml</argument>\n  <argument>app/openpoint.xml</argument>"));
		assertTrue(lsJNLP.contains("ELM=BUILDER&amp;S=1\">") && lsJNLP.contains("<argument>local=Yes</argument>"));
	}
}
