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
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the program once per test JVM as a user does: the database openpoint_test (or the
 * system property test.db) is dropped
 * and made again from app/schema.sql (user openpoint/openpoint on 127.0.0.1:5432), a copy of
 * app/openpoint.xml with a free port and that database is written to target/test-openpoint.xml,
 * and ServerConsole.main gets "xml=<copy> start=y" as the README starts it: the log goes to the
 * console's log window (Options > Show Console Log), not to a file. A window is built: run under
 * xvfb-run without a display.
 *
 * API:
 *   TestServer.start()            starts once, returns the servlet URL (http://127.0.0.1:port/openpoint)
 *   TestServer.db()               a new JDBC connection to openpoint_test (close it)
 *   TestServer.console()          the ServerConsole window
 *   new TestServer.Client()       one browser: keeps its cookies (the session), follows no redirect
 *     get(q) / getBytes(q)        GET servlet URL + "?" + q; a q starting with "/" is a path from
 *                                 the server root (static files); the body as UTF-8 text / bytes
 *     post(q, form)               POST the form text (a=1&b=2) to the servlet URL + "?" + q
 *     status(), header(name)      status and a header of the last response
 */
public class TestServer
{
	public static final String MS_DB = System.getProperty("test.db", "openpoint_test");
	private static final String MS_PG = "jdbc:postgresql://127.0.0.1:5432/";
	private static String msURL = null;
	private static int miPort;

	public static synchronized String start() throws Exception
	{
		if (msURL != null)
			return msURL;
		if (GraphicsEnvironment.isHeadless())
			throw new IllegalStateException("ServerConsole needs a display: run the tests under xvfb-run -a");

		// fresh database from the shipped script
		try (Connection lobjConn = DriverManager.getConnection(MS_PG + "postgres", "openpoint", "openpoint");
		     Statement lobjStmt = lobjConn.createStatement())
		{
			lobjStmt.execute("DROP DATABASE IF EXISTS " + MS_DB);
			lobjStmt.execute("CREATE DATABASE " + MS_DB);
		}
		try (Connection lobjConn = db(); Statement lobjStmt = lobjConn.createStatement())
		{
			lobjStmt.execute(new String(Files.readAllBytes(new File("app/schema.sql").toPath()), StandardCharsets.UTF_8));
		}

		// test copy of the application file
		try (ServerSocket lobjSocket = new ServerSocket(0))
		{
			miPort = lobjSocket.getLocalPort();
		}
		String lsXML = new String(Files.readAllBytes(new File("app/openpoint.xml").toPath()), StandardCharsets.UTF_8)
			.replaceFirst("<op:port>[0-9]*</op:port>", "<op:port>" + miPort + "</op:port>")
			.replace("5432/openpoint?", "5432/" + MS_DB + "?");
		File lobjXML = new File("target/test-openpoint.xml");
		Files.write(lobjXML.toPath(), lsXML.getBytes(StandardCharsets.UTF_8));

		ServerConsole.main(new String[] {"xml=" + lobjXML.getPath(), "start=y"});
		msURL = "http://127.0.0.1:" + miPort + "/openpoint";
		return msURL;
	}

	public static Connection db() throws Exception
	{
		return DriverManager.getConnection(MS_PG + MS_DB, "openpoint", "openpoint");
	}

	public static ServerConsole console()
	{
		for (Frame lobjFrame : Frame.getFrames())
			if (lobjFrame instanceof ServerConsole)
				return (ServerConsole) lobjFrame;
		return null;
	}

	public static class Client
	{
		private final Map<String, String> mmCookies = new LinkedHashMap<String, String>();
		private HttpURLConnection mobjLast = null;
		private int miStatus;

		public String get(String asQuery) throws Exception
		{
			return new String(getBytes(asQuery), StandardCharsets.UTF_8);
		}

		public byte[] getBytes(String asQuery) throws Exception
		{
			return send(asQuery, null);
		}

		public String post(String asQuery, String asForm) throws Exception
		{
			return new String(send(asQuery, asForm), StandardCharsets.UTF_8);
		}

		public int status() { return miStatus; }

		public String header(String asName) { return mobjLast.getHeaderField(asName); }

		private byte[] send(String asQuery, String asForm) throws Exception
		{
			String lsURL = start();
			lsURL = asQuery.startsWith("/") ? "http://127.0.0.1:" + miPort + asQuery : lsURL + "?" + asQuery;
			HttpURLConnection lobjConn = (HttpURLConnection) new URL(lsURL).openConnection();
			lobjConn.setInstanceFollowRedirects(false);
			StringBuilder lsbCookie = new StringBuilder();
			for (Map.Entry<String, String> lobjCookie : mmCookies.entrySet())
				lsbCookie.append(lsbCookie.length() > 0 ? "; " : "").append(lobjCookie.getKey()).append('=').append(lobjCookie.getValue());
			if (lsbCookie.length() > 0)
				lobjConn.setRequestProperty("Cookie", lsbCookie.toString());
			if (asForm != null)
			{
				lobjConn.setDoOutput(true);
				lobjConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream lobjOut = lobjConn.getOutputStream())
				{
					lobjOut.write(asForm.getBytes(StandardCharsets.UTF_8));
				}
			}
			miStatus = lobjConn.getResponseCode();
			mobjLast = lobjConn;
			List<String> lmSetCookies = lobjConn.getHeaderFields().get("Set-Cookie");
			if (lmSetCookies != null)
				for (String lsSetCookie : lmSetCookies)
				{
					String lsPair = lsSetCookie.split(";")[0];
					mmCookies.put(lsPair.substring(0, lsPair.indexOf('=')).trim(), lsPair.substring(lsPair.indexOf('=') + 1).trim());
				}
			ByteArrayOutputStream lobjBody = new ByteArrayOutputStream();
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
