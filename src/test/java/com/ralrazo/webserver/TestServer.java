package com.ralrazo.webserver;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts the program once per test JVM as a user does: the database openpoint_test (or the
 * system property test.db) is dropped
 * and made again from app/schema.sql (user openpoint/openpoint on 127.0.0.1:5432), a copy of
 * app/openpoint.xml with port 8113, context /tpr/, servlet tpr (WebServiceRequest.MS_SERVER, its host
 * mapped to this machine by app/hosts) and that database is written to target/test-openpoint.xml,
 * and ServerConsole.main gets "xml=<copy> start=y" as the README starts it: the log goes to the
 * console's log window (Options > Show Console Log), not to a file. A window is built: run under
 * xvfb-run without a display.
 *
 * API:
 *   TestServer.start()            starts once, returns the servlet URL (http://127.0.0.1:8113/tpr/tpr;
 *                                 the system property test.port sets another port)
 *   TestServer.ldapPort()         the free port put for ldap://localhost:10389 in the copy (the
 *                                 test that needs a directory starts one there)
 *   TestServer.db()               a new JDBC connection to openpoint_test (close it)
 *   TestServer.row(sql, parms..)  the columns of the first row of a query, joined by "|"; null for no row
 *   TestServer.console()          the ServerConsole window
 *   TestServer.smtp()             starts once and returns the SMTP server (GreenMail) on 127.0.0.1:25, the
 *                                 port the engine's JavaMail uses; app/openpoint.xml's comm-smtp names localhost
 *   new TestServer.Client()       one browser: keeps its cookies (the session), follows no redirect
 *     get(q) / getBytes(q)        GET servlet URL + "?" + q; a q starting with "/" is a path from
 *                                 the context root (static files); the body as UTF-8 text / bytes
 *     post(q, form)               POST the form text (a=1&b=2) to the servlet URL + "?" + q
 *     post(q, body, type)         POST a body of that content type (e.g. multipart/form-data)
 *     status(), header(name)      status and a header of the last response
 *     follow()                    GET the query of the last response's Location (a redirect)
 *     setHeader(name, value)      a request header sent with every later request
 */
public class TestServer
{
	/**
	 * Read once when the class loads, so -Dtest.db must be set on the JVM.
	 */
	public static final String MS_DB = System.getProperty("test.db", "openpoint_test");
	private static final String MS_PG = "jdbc:postgresql://127.0.0.1:5432/";
	private static String msURL = null;
	private static final int MI_PORT = Integer.getInteger("test.port", 8113);
	private static int miLdapPort;
	private static GreenMail mobjSMTP = null;

	/**
	 * Only the first call sets up; later calls from any test class get the same URL. If setup
	 * throws, msURL stays null and the next call tries again.
	 */
	public static synchronized String start() throws Exception
	{
		if (msURL != null)
			return msURL;
		// Checked before the database is dropped, so a run without a display leaves it alone.
		if (GraphicsEnvironment.isHeadless())
			throw new IllegalStateException("ServerConsole needs a display: run the tests under xvfb-run -a");

		// fresh database from the shipped script
		try (Connection lobjConn = DriverManager.getConnection(MS_PG + "postgres", "openpoint", "openpoint");
		     Statement lobjStmt = lobjConn.createStatement())
		{
			// Connects to the postgres database, since PostgreSQL cannot drop the database a
			// session is connected to. The name is not quoted, so test.db must be a plain
			// identifier.
			lobjStmt.execute("DROP DATABASE IF EXISTS " + MS_DB);
			lobjStmt.execute("CREATE DATABASE " + MS_DB);
		}
		try (Connection lobjConn = db(); Statement lobjStmt = lobjConn.createStatement())
		{
			// The whole script is sent in a single execute call.
			lobjStmt.execute(new String(Files.readAllBytes(new File("app/schema.sql").toPath()), StandardCharsets.UTF_8));
		}

		// test copy of the application file, served where WebServiceRequest.MS_SERVER names it
		try (ServerSocket lobjLdap = new ServerSocket(0))
		{
			// Binding port 0 gives a free port for the directory, released before the console
			// starts.
			miLdapPort = lobjLdap.getLocalPort();
		}
		// Each replace needs the exact text in app/openpoint.xml. If that text changes,
		// String.replace silently does nothing.
		String lsXML = new String(Files.readAllBytes(new File("app/openpoint.xml").toPath()), StandardCharsets.UTF_8)
			.replaceFirst("<op:port>[0-9]*</op:port>", "<op:port>" + MI_PORT + "</op:port>")
			.replace("<op:context>/</op:context>", "<op:context>/tpr/</op:context>")
			.replace(">openpoint</op:servlet-name>", ">tpr</op:servlet-name>")
			.replace("5432/openpoint?", "5432/" + MS_DB + "?")
			.replace("ldap://localhost:10389", "ldap://127.0.0.1:" + miLdapPort);
		File lobjXML = new File("target/test-openpoint.xml");
		Files.write(lobjXML.toPath(), lsXML.getBytes(StandardCharsets.UTF_8));

		// msURL is set only after main returns, so an exception here leaves start() able to retry.
		ServerConsole.main(new String[] {"xml=" + lobjXML.getPath(), "start=y"});
		msURL = "http://127.0.0.1:" + MI_PORT + "/tpr/tpr";
		return msURL;
	}

	public static int ldapPort()
	{
		// 0 until start() has run.
		return miLdapPort;
	}

	public static Connection db() throws Exception
	{
		return DriverManager.getConnection(MS_PG + MS_DB, "openpoint", "openpoint");
	}

	/**
	 * Every parameter is bound as a string. A NULL column joins as "null", as in "1|null|x". A
	 * single NULL column returns null, the same as no row.
	 */
	public static String row(String asSQL, String... asParms) throws Exception
	{
		try (Connection lobjConn = db(); PreparedStatement lobjStmt = lobjConn.prepareStatement(asSQL))
		{
			for (int i = 0; i < asParms.length; i++)
				lobjStmt.setString(i + 1, asParms[i]);
			ResultSet lobjRS = lobjStmt.executeQuery();
			if (!lobjRS.next())
				return null;
			String lsRow = lobjRS.getString(1);
			for (int i = 2; i <= lobjRS.getMetaData().getColumnCount(); i++)
				lsRow += "|" + lobjRS.getString(i);
			return lsRow;
		}
	}

	public static synchronized GreenMail smtp()
	{
		if (mobjSMTP == null)
		{
			mobjSMTP = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mobjSMTP.start();
		}
		return mobjSMTP;
	}

	public static ServerConsole console()
	{
		// null until start() has shown the console.
		for (Frame lobjFrame : Frame.getFrames())
			if (lobjFrame instanceof ServerConsole)
				return (ServerConsole) lobjFrame;
		return null;
	}

	public static class Client
	{
		/**
		 * Keyed by name, so a later Set-Cookie with the same name replaces the value. Insertion
		 * order fixes the order in the Cookie header.
		 */
		private final Map<String, String> mmCookies = new LinkedHashMap<String, String>();
		private final Map<String, String> mmHeaders = new LinkedHashMap<String, String>();
		private HttpURLConnection mobjLast = null;
		private int miStatus;

		public String get(String asQuery) throws Exception
		{
			return new String(getBytes(asQuery), StandardCharsets.UTF_8);
		}

		public byte[] getBytes(String asQuery) throws Exception
		{
			return send(asQuery, null, null);
		}

		public String post(String asQuery, String asForm) throws Exception
		{
			return post(asQuery, asForm.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		}

		public String post(String asQuery, byte[] abBody, String asContentType) throws Exception
		{
			return new String(send(asQuery, abBody, asContentType), StandardCharsets.UTF_8);
		}

		public int status() { return miStatus; }

		/**
		 * Call only after a request; before one, mobjLast is null.
		 */
		public String header(String asName) { return mobjLast.getHeaderField(asName); }

		public String follow() throws Exception
		{
			String lsLocation = header("Location");
			// With no '?', indexOf gives -1 and +1 gives 0, so the whole Location is used as the
			// query.
			return get(lsLocation.substring(lsLocation.indexOf('?') + 1));
		}

		public void setHeader(String asName, String asValue) { mmHeaders.put(asName, asValue); }

		private byte[] send(String asQuery, byte[] abBody, String asContentType) throws Exception
		{
			String lsURL = start();
			// A query starting with "/" goes to the context root /tpr, not through the servlet.
			lsURL = asQuery.startsWith("/") ? "http://127.0.0.1:" + MI_PORT + "/tpr" + asQuery : lsURL + "?" + asQuery;
			HttpURLConnection lobjConn = (HttpURLConnection) new URL(lsURL).openConnection();
			// Redirects are not followed, so tests can read the status and Location themselves.
			lobjConn.setInstanceFollowRedirects(false);
			StringBuilder lsbCookie = new StringBuilder();
			for (Map.Entry<String, String> lobjCookie : mmCookies.entrySet())
				lsbCookie.append(lsbCookie.length() > 0 ? "; " : "").append(lobjCookie.getKey()).append('=').append(lobjCookie.getValue());
			if (lsbCookie.length() > 0)
				lobjConn.setRequestProperty("Cookie", lsbCookie.toString());
			// Set after the Cookie header, so a header named Cookie here would replace the built
			// one.
			for (Map.Entry<String, String> lobjHeader : mmHeaders.entrySet())
				lobjConn.setRequestProperty(lobjHeader.getKey(), lobjHeader.getValue());
			if (abBody != null)
			{
				lobjConn.setDoOutput(true);
				lobjConn.setRequestProperty("Content-Type", asContentType);
				try (OutputStream lobjOut = lobjConn.getOutputStream())
				{
					lobjOut.write(abBody);
				}
			}
			// getResponseCode sends the request. Cookies are then taken from every response,
			// errors included.
			miStatus = lobjConn.getResponseCode();
			mobjLast = lobjConn;
			List<String> lmSetCookies = lobjConn.getHeaderFields().get("Set-Cookie");
			if (lmSetCookies != null)
				for (String lsSetCookie : lmSetCookies)
				{
					// Only the name=value before the first ';' is kept; attributes such as Path
					// are dropped. The split is at the first '=', so a value may itself contain
					// '='.
					String lsPair = lsSetCookie.split(";")[0];
					mmCookies.put(lsPair.substring(0, lsPair.indexOf('=')).trim(), lsPair.substring(lsPair.indexOf('=') + 1).trim());
				}
			ByteArrayOutputStream lobjBody = new ByteArrayOutputStream();
			// For a status of 400 or more the body comes from the error stream, since
			// getInputStream would throw. The error stream can be null when there is no body.
			InputStream lobjIn = miStatus < 400 ? lobjConn.getInputStream() : lobjConn.getErrorStream();
			if (lobjIn != null)
				try (InputStream lobjStream = lobjIn)
				{
					byte[] lbBuffer = new byte[8192];
					for (int liRead; (liRead = lobjStream.read(lbBuffer)) > 0; )
						lobjBody.write(lbBuffer, 0, liRead);
				}
			return lobjBody.toByteArray();
		}
	}
}
