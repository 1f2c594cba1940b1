/*
 * Tests each report output (paged and sorted grids, search, lists with totals, a single document,
 * CSV, export, Excel XML, SYLK and PDF) by requesting it from the started console and checking the
 * response by substring counts, positions and parsed XML. Most tests share one client whose
 * session persists between them, so gridSecondPage checks that an intervening request leaves the
 * page size alone, and gridSortedOverAllPages uses its own client to avoid leftover state. count,
 * parseXML, excelRow and pdfText turn raw responses into text that can be asserted. pdfText is
 * package-visible because PackageEmailTest uses it too.
 */
package com.ralrazo.openpoint;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

/** The report jobs (issue 4), through HTTP against the started console, on the sample rows of app/schema.sql. */
public class ReportsTest
{
	private static final String MS_GRID = "A=Grid&ELM=ORDERS_GRID&S=1";
	private static final String MS_LIST = "A=List&ELM=ORDERS_LIST&S=1";
	/**
	 * The CSV line expected for order 1002, used by both csv and export.
	 */
	private static final String MS_ROW_1002 = "\"1002\",\"East\",\"Smith & Sons & Co\",\"Wrench\",\"4\",\"58.40\",\"2024-01-09\"";
	private static Client mobjClient;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
		mobjClient = new Client();
		mobjClient.get("");
	}

	private static int count(String asText, String asPart)
	{
		// Pattern.quote makes the part literal, and the limit of -1 keeps trailing empty strings
		// so a match at the very end still counts; for example, count("a<b<", "<") splits into
		// ["a","b",""], which gives 3 - 1 = 2.
		return asText.split(Pattern.quote(asPart), -1).length - 1;
	}

	private static Document parseXML(byte[] abBody) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(abBody));
	}

	/** Text of the cells of the worksheet row whose first cell is asFirst. */
	private static String excelRow(Document aobjDoc, String asFirst)
	{
		NodeList lobjRows = aobjDoc.getElementsByTagName("Row");
		for (int i = 0; i < lobjRows.getLength(); i++)
		{
			NodeList lobjCells = ((Element) lobjRows.item(i)).getElementsByTagName("Cell");
			String lsRow = "";
			for (int j = 0; j < lobjCells.getLength(); j++)
				lsRow += lobjCells.item(j).getTextContent() + "|" + ((Element) lobjCells.item(j)).getAttribute("ss:Formula") + ";";
			if (lsRow.startsWith(asFirst))
				return lsRow;
		}
		// Returns null when no row's text begins with asFirst.
		return null;
	}

	/** The PDF's page content: FOP 0.20.5 deflates its streams. */
	static String pdfText(byte[] abPDF) throws Exception
	{
		assertEquals("%PDF", new String(abPDF, 0, 4, StandardCharsets.ISO_8859_1));
		String lsPDF = new String(abPDF, StandardCharsets.ISO_8859_1);
		StringBuilder lsbText = new StringBuilder();
		// Every "stream" followed by a line break starts an inflate attempt that reads from just
		// past the match to the end of the array; the inflater stops at the end of the deflate
		// data, so the bytes that follow are ignored.
		Matcher lobjStream = Pattern.compile("stream\r?\n").matcher(lsPDF);
		while (lobjStream.find())
		{
			Inflater lobjInflater = new Inflater();
			lobjInflater.setInput(abPDF, lobjStream.end(), abPDF.length - lobjStream.end());
			ByteArrayOutputStream lobjOut = new ByteArrayOutputStream();
			byte[] lbBuffer = new byte[8192];
			try
			{
				// inflate returns 0 once the stream is finished or runs out of input, which ends
				// the loop.
				for (int liRead; (liRead = lobjInflater.inflate(lbBuffer)) > 0; )
					lobjOut.write(lbBuffer, 0, liRead);
			}
			catch (java.util.zip.DataFormatException lobjException)
			{
				// not a deflated stream (fonts, images)
			}
			// ISO-8859-1 maps each byte to one char, so text operators such as "(Zephyr)" can be
			// searched directly.
			lsbText.append(new String(lobjOut.toByteArray(), StandardCharsets.ISO_8859_1));
		}
		return lsbText.toString();
	}

	@Test
	public void gridFirstPage() throws Exception
	{
		String lsPage = mobjClient.get(MS_GRID);
		// There are 25 sample rows, of which 20 are on the first page and the remaining 5 on the
		// second.
		assertEquals(lsPage, 20, count(lsPage, "<tr style="));
		assertTrue(lsPage, lsPage.contains("<td class=\"\" >Smith & Sons & Co</td>"));
		// The key appears as 1002.0 in the link, because the order number is carried as a
		// floating-point value.
		assertTrue(lsPage.contains("href=\"?A=Document&S=1&ELM=ORDER_DOC&Order=1002.0&CB=document\">1002</a>"));
		assertTrue(lsPage.contains("<tr style=\"background-color:#EEF2F7\">"));
		assertTrue(lsPage.contains("href=\"?A=Grid&S=1&ELM=ORDERS_GRID&OUT=XL&CB=grid\">Excel</a>"));
		assertTrue(lsPage.contains("ELM=ORDERS_GRID&PG=2\">Next</a>"));
		assertFalse(lsPage.contains("Zephyr Outfitters"));
	}

	@Test
	public void gridSecondPage() throws Exception
	{
		mobjClient.get(MS_LIST); // a request without PG must not change the page size of later ones
		String lsPage = mobjClient.get(MS_GRID + "&PG=2");
		assertEquals(lsPage, 5, count(lsPage, "<tr style="));
		assertTrue(lsPage.contains(">Zephyr Outfitters</td>"));
		assertFalse(lsPage.contains("Birch Builders"));
	}

	@Test
	public void gridSortedOverAllPages() throws Exception
	{
		Client lobjClient = new Client();
		lobjClient.get("");
		String lsPage = lobjClient.get(MS_GRID + "&SRT=-1");
		// With a descending sort, 1025 leads the first page and 1005 appears only on page two,
		// which shows the sort runs over all rows before paging.
		assertTrue(lsPage, 0 < lsPage.indexOf(">1025</a>") && lsPage.indexOf(">1025</a>") < lsPage.indexOf(">1006</a>") && !lsPage.contains(">1005</a>"));
		lsPage = lobjClient.get(MS_GRID + "&SRT=-1&PG=2");
		assertTrue(lsPage, 0 < lsPage.indexOf(">1005</a>") && lsPage.indexOf(">1005</a>") < lsPage.indexOf(">1001</a>") && !lsPage.contains(">1006</a>"));
	}

	@Test
	public void gridSearch() throws Exception
	{
		String lsPage = mobjClient.get(MS_GRID + "&PG=1&SEARCH=zephyr");
		assertTrue(lsPage, lsPage.contains("<td class=\"highlight\" >Zephyr Outfitters</td>"));
		assertTrue(lsPage.contains("<b>2</b>"));
	}

	@Test
	public void gridSearchWithoutMatch() throws Exception
	{
		String lsPage = mobjClient.get(MS_GRID + "&PG=1&SEARCH=nosuchcustomer");
		assertTrue(lsPage, lsPage.contains("End of search results."));
		assertFalse(lsPage.contains("class=\"highlight\""));
	}

	@Test
	public void listWithTotalsAndFollowOn() throws Exception
	{
		String lsPage = mobjClient.get(MS_LIST);
		assertEquals(lsPage, 28, count(lsPage, "<tr style="));
		// The totals row must report a count of 25 and an amount sum of 3,903.37.
		assertTrue(lsPage.contains("<td>Total (count of orders, sum of amounts)</td><td></td><td></td><td></td><td>25 </td><td>3,903.37</td>"));
		assertTrue(lsPage.contains("<h1>Orders by region</h1>"));
		assertTrue(lsPage.contains("<td>Total</td><td>158.55</td><td>465.00</td><td>42.00</td>"));
	}

	@Test
	public void listOfACustomer() throws Exception
	{
		String lsPage = mobjClient.get("A=List&ELM=CUSTOMER_ORDERS&S=1&Customer=Acme+Tools");
		assertEquals(lsPage, 3, count(lsPage, "<tr style="));
		// The apostrophe is sent URL-encoded as %27 and must match as data, giving an empty result
		// instead of a failed query.
		lsPage = mobjClient.get("A=List&ELM=CUSTOMER_ORDERS&S=1&Customer=O%27Neil+Tools"); // the quote is part of the name
		assertTrue(lsPage, lsPage.contains("No orders found."));
	}

	@Test
	public void document() throws Exception
	{
		String lsFailed = null;
		// Twelve failing requests, more than the pool holds, must each still report three
		// attempts, which shows each failure releases its connection.
		for (int liTry = 0; liTry < 12; liTry++) // a failed select retries on a restored connection, never exhausting the pool
			lsFailed = mobjClient.get("A=Document&ELM=ORDER_DOC&S=1&Order=x");
		assertTrue(lsFailed, lsFailed.contains("Tried to execute 3 times"));
		String lsPage = mobjClient.get("A=Document&ELM=ORDER_DOC&S=1&Order=1002");
		assertTrue(lsPage, lsPage.contains("<tr><th>Customer </th><td >Smith & Sons & Co</td></tr>"));
		assertTrue(lsPage.contains("<tr><th>Amount</th><td >58.40</td></tr>"));
	}

	@Test
	public void csv() throws Exception
	{
		String[] lsLines = mobjClient.get("A=CSV&ELM=ORDERS_CSV&S=1").trim().split("\n");
		assertEquals("attachment; filename=download.csv", mobjClient.header("Content-disposition"));
		// 26 lines are the header plus 25 rows, so index 2 is the second data row.
		assertEquals(26, lsLines.length);
		assertEquals("\"Order\",\"Region\",\"Customer\",\"Product\",\"Quantity\",\"Amount\",\"Date\"", lsLines[0]);
		assertEquals(MS_ROW_1002, lsLines[2]);
	}

	@Test
	public void export() throws Exception
	{
		// Splitting on an optional \r accepts either line ending; the title line is at index 0,
		// the column header at index 3 and order 1002 at index 5.
		String[] lsLines = mobjClient.get("A=Export&ELM=ORDERS_EXPORT&S=1").trim().split("\r?\n");
		assertEquals("\"Orders\",\"\",\"\",\"\",\"\",\"\",\"\"", lsLines[0]);
		assertEquals("\"Order\",\"Region\",\"Customer\",\"Product\",\"Quantity\",\"Amount\",\"Date\"", lsLines[3]);
		assertEquals(MS_ROW_1002, lsLines[5]);
		assertEquals(29, lsLines.length);
	}

	@Test
	public void excel() throws Exception
	{
		Document lobjGrid = parseXML(mobjClient.getBytes(MS_GRID + "&OUT=XL"));
		assertEquals("attachment; filename=spreadsheet.xls", mobjClient.header("Content-disposition"));
		assertEquals(26, lobjGrid.getElementsByTagName("Row").getLength());
		// Plain cells have an empty formula, so each one contributes "text|;".
		assertTrue(excelRow(lobjGrid, "1002.0|").startsWith("1002.0|;East|;Smith & Sons & Co|;Wrench|;4.0|;58.4|;"));

		Document lobjList = parseXML(mobjClient.getBytes(MS_LIST + "&XL=ON"));
		assertEquals(2, lobjList.getElementsByTagName("Worksheet").getLength());
		// The totals row's first cell carries its label as a formula, so its text before the bar
		// is empty.
		String lsTotal = excelRow(lobjList, "|=\"Total (count");
		// R[-25]C:R[-1]C is a relative R1C1 range that covers the 25 data rows above the totals
		// row in the same column.
		assertTrue(lsTotal, lsTotal.contains("|=COUNT(R[-25]C:R[-1]C);|=SUM(R[-25]C:R[-1]C);"));
	}

	@Test
	public void sylk() throws Exception
	{
		String lsGrid = mobjClient.get(MS_GRID + "&OUT=SYLK");
		assertTrue(lsGrid.startsWith("ID;"));
		assertEquals("attachment; filename=ORDERS_GRID.xls", mobjClient.header("Content-disposition"));
		// In a SYLK C record, Y is the row, X is the column and K is the value, so this customer
		// sits at row 8, column 4.
		assertTrue(lsGrid.contains("C;Y8;X4;K\"Smith & Sons & Co\"\n"));
		assertTrue(lsGrid.contains("C;Y31;X4;K\"Zephyr Outfitters\"\n"));

		String lsList = mobjClient.get(MS_LIST + "&ToExcel=ON");
		assertEquals(1, count(lsList, "K\"GRAND TOTAL\""));
		// The grand total is an ESUM formula at row 32, column 7, over the 25 rows above it.
		assertTrue(lsList.contains("C;Y32;X7;K=;ESUM(R[-25]C:R[-1]C)"));
	}

	@Test
	public void pdf() throws Exception
	{
		String lsGrid = pdfText(mobjClient.getBytes(MS_GRID + "&OUT=PDF"));
		assertEquals("application/pdf", mobjClient.header("Content-Type"));
		assertTrue(lsGrid.contains("(Zephyr)") && lsGrid.contains("(Smith)"));
		assertTrue(pdfText(mobjClient.getBytes(MS_LIST + "&OUT=PDF")).contains("(3,903.37)"));
		assertTrue(pdfText(mobjClient.getBytes("A=Document&ELM=ORDER_DOC&S=1&Order=1002&OUT=PDF")).contains("(Wrench)"));
		// Every PDF request must return its connection, or the later iterations would find the
		// pool empty.
		for (int i = 0; i < 12; i++) // more than the pool's connections
			assertTrue(pdfText(mobjClient.getBytes("A=PDF&ELM=ORDER_PDF&S=1&Order=1025")).contains("(Zephyr)"));
		assertEquals("attachment; filename=document.pdf", mobjClient.header("Content-disposition"));
	}
}
