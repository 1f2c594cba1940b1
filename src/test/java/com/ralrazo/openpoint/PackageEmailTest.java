/*
 * Tests e-mail, package and XML-slip actions by driving the started console over HTTP, with one
 * shared client and a GreenMail SMTP server set up once in startServer. Each test sends an action
 * as a query string and checks the page, the PDF, CSV or XML bytes, or the mails the SMTP server
 * received. sentMail empties every mailbox before it triggers a send, so message counts belong to
 * that one request. simpleEmail stops the static SMTP server and restarts it in a finally block,
 * so the tests that follow still find it running.
 */
package com.ralrazo.openpoint;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.icegreen.greenmail.util.GreenMail;
import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

/** Package, e-mail, XMLTool/XMLData and the permission slip (issue 7), through HTTP against the started console. */
public class PackageEmailTest
{
	private static GreenMail mobjSMTP;
	private static Client mobjClient;

	@BeforeClass
	public static void startServer() throws Exception
	{
		mobjSMTP = TestServer.smtp();
		TestServer.start();
		mobjClient = new Client();
		// The empty query is sent once here, so every test reuses the session of this one client.
		mobjClient.get("");
	}

	/** The messages received since the last call, by subject (one per message, not per recipient). */
	private static Map<String, MimeMessage> sentMail(String asQuery) throws Exception
	{
		// Purging first means getReceivedMessages holds only this request's deliveries, which the
		// count of 3 in simpleEmail relies on.
		mobjSMTP.purgeEmailFromAllMailboxes();
		assertTrue(mobjClient.get(asQuery).contains("The e-mail has been sent."));
		Map<String, MimeMessage> lmMail = new HashMap<String, MimeMessage>();
		// GreenMail stores one copy per recipient, and keying by subject folds those copies into
		// one entry, so the map's size counts distinct subjects.
		for (MimeMessage lobjMessage : mobjSMTP.getReceivedMessages())
			lmMail.put(lobjMessage.getSubject(), lobjMessage);
		return lmMail;
	}

	private static String recipients(Message aobjMessage, Message.RecipientType aobjType) throws Exception
	{
		// InternetAddress.toString joins the addresses with ", ", and splitting then wrapping with
		// Arrays.toString gives the "[a, b]" form the assertions compare.
		return Arrays.toString(InternetAddress.toString(aobjMessage.getRecipients(aobjType)).split(", "));
	}

	@Test
	public void packageOfParts() throws Exception
	{
		String lsPage = mobjClient.get("A=Package&ELM=ORDERS_PACKAGE&S=1");
		int liFirst = lsPage.indexOf("Zephyr Outfitters"), liRegions = lsPage.indexOf("<h1>Orders by region</h1>"), liLast = lsPage.indexOf("Smith & Sons & Co");
		// The order of these positions checks that the first part comes before the second part's
		// heading, and that the heading comes before the last part's rows.
		assertTrue(lsPage, 0 < liFirst && liFirst < liRegions && liRegions < liLast);
		assertTrue(lsPage.contains("<td>Total</td><td>158.55</td><td>465.00</td><td>42.00</td>"));
		// Splitting on "<html>" with exactly one occurrence shows the parts are merged into a
		// single page rather than concatenated as documents.
		assertEquals(1, lsPage.split("<html>").length - 1);
		assertTrue(lsPage.indexOf("Printed") > liLast);

		File lobjArchive = new File("target/ORDERS_ALL~.pdf");
		// The file is deleted first, so a non-zero length can only come from this request.
		lobjArchive.delete();
		String lsPDF = ReportsTest.pdfText(mobjClient.getBytes("A=Package&ELM=ORDERS_PDF_PACKAGE&S=1"));
		assertTrue(lsPDF, 0 < lsPDF.indexOf("(158.55)") && lsPDF.indexOf("(158.55)") < lsPDF.indexOf("(Acme)"));
		// Polls up to 50 times at 100 ms, giving the server about five seconds to write the
		// archive.
		for (int i = 0; i < 50 && lobjArchive.length() == 0; i++) // written after the response
			Thread.sleep(100);
		assertTrue(lobjArchive.length() > 0);

		String[] lsCSV = mobjClient.get("A=Package&ELM=ORDERS_CSV_PACKAGE&S=1").trim().split("\r?\n");
		// Index 4 is the first part's totals line and index 5 is the next part's header, which
		// shows where the two CSV parts join.
		assertEquals(31, lsCSV.length);
		assertEquals("\"Total\",\"158.55\",\"465.00\",\"42.00\"", lsCSV[4]);
		assertTrue(lsCSV[5].startsWith("\"Order\",\"Region\",\"Customer\""));
	}

	@Test
	public void emailFromQueries() throws Exception
	{
		Map<String, MimeMessage> lmMail = sentMail("A=Email&ELM=ORDERS_MAIL&S=1");
		assertEquals(lmMail.keySet().toString(), 3, lmMail.size());
		MimeMessage lobjWest = lmMail.get("Orders of West");
		assertEquals("[west@example.com]", recipients(lobjWest, Message.RecipientType.TO));
		assertEquals("[sales@example.com]", recipients(lobjWest, Message.RecipientType.CC));
		assertEquals("reports@example.com", lobjWest.getFrom()[0].toString());
		String lsBody = (String) lobjWest.getContent();
		assertTrue(lsBody, lsBody.contains("Zephyr Outfitters") && lsBody.contains("465.00"));
		// The West body must hold only its own rows and a single greeting, so rows from other
		// mails must not leak into it.
		assertFalse(lsBody.contains("Smith") || lsBody.contains("Birch"));
		assertEquals(1, lsBody.split("Hello,").length - 1);
	}

	@Test
	public void simpleEmail() throws Exception
	{
		MimeMessage lobjMail = sentMail("A=Email&ELM=ORDER_MAIL&S=1&Order=1002").get("Your order");
		assertEquals("[orders@example.com, desk@example.com]", recipients(lobjMail, Message.RecipientType.TO));
		// Three deliveries are two TO copies plus the blind copy, while the map above kept one
		// subject.
		assertEquals(3, mobjSMTP.getReceivedMessages().length); // and the blind copy
		String lsBody = (String) lobjMail.getContent();
		assertTrue(lsBody, lsBody.contains("Smith & Sons & Co") && lsBody.contains("Wrench"));
		assertTrue(lobjMail.getContentType().startsWith("text/html"));
		mobjSMTP.stop(); // a mail server that cannot be reached gets no confirmation
		try
		{
			String lsPage = mobjClient.get("A=Email&ELM=ORDER_MAIL&S=1&Order=1002");
			assertTrue(lsPage, lsPage.contains("Unable to send the e-mail.") && !lsPage.contains("The e-mail has been sent."));
		}
		finally
		{
			// Restarting in finally keeps the static server usable even when the assertion above
			// fails.
			mobjSMTP.start();
		}
	}

	@Test
	public void xmlMapSlipAnswersRows() throws Exception
	{
		Client lobjClient = new Client();
		lobjClient.get("A=AutoLogin&id=demo&pwd=demo123");
		// A logged-in client fetches the XML map, whose x2:URL element carries the permission slip
		// as a PS parameter.
		Document lobjMap = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(lobjClient.getBytes("A=XMLTool&ELM=ORDERS_XML&S=1")));
		String lsURL = lobjMap.getElementsByTagName("x2:URL").item(0).getTextContent();
		// The URL must begin with the base URL returned by TestServer.start() followed by "?PS=".
		assertTrue(lsURL, lsURL.startsWith(TestServer.start() + "?PS="));

		Client lobjExcel = new Client();
		// A fresh, never-logged-in client sends only the query after '?', so the slip alone must
		// authorize the XMLData answer.
		Document lobjData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(lobjExcel.getBytes(lsURL.substring(lsURL.indexOf('?') + 1))));
		assertEquals("text/xml", lobjExcel.header("Content-Type").split(";")[0]);
		assertEquals(25, lobjData.getElementsByTagName("Row").getLength());
		// getTextContent joins the cells' text with no separator, so this string is the second
		// Row's cell values run together.
		assertEquals("1002.0Smith + Sons + Co58.4", lobjData.getElementsByTagName("Row").item(1).getTextContent());
		assertTrue(lobjExcel.get("A=DumpSession").contains("<h1>Session Dump</h1>")); // the slip's _id is logged in
	}

	@Test
	public void slipWithOtherKeyRefused() throws Exception
	{
		// The slip is encrypted with a key other than the console's, so decoding must fail, and
		// the answer is an error page with no rows.
		String lsSlip = URLEncoder.encode(new DesEncrypter("another-key").encrypt("A=XMLData&ELM=ORDERS_XML&_S=1&S=1&_id=demo"), "UTF-8");
		String lsAnswer = new Client().get("PS=" + lsSlip);
		assertTrue(lsAnswer, lsAnswer.contains("<h1>Error</h1>") && !lsAnswer.contains("<Row>"));
	}
}
