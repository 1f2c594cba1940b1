/*
 * Starts the RMI task server on port 11099 in this JVM before the console, then drives the run,
 * result, and console steps over HTTP with one shared client. A run stores the inputs and results
 * that the next get reads. The console step can stop and start the server. Tests that stop the
 * server or its registry restore it in finally so that later tests find it running.
 */
package com.ralrazo.rmi;

import static org.junit.Assert.*;

import java.rmi.server.UnicastRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

import taskserver.TaskServer;

/** The RMI task steps (issue 11), through HTTP against the started console, on the stand-in task server of stubs/ (port 11099). */
public class RMITasksTest
{
	private static final String MS_RUN = "A=RMII&ELM=RMI_RUN&S=1";
	private static final String MS_GET = "A=RMI&ELM=RMI_GET&S=1";
	private static final String MS_CONSOLE = "A=RMIC&ELM=RMI_CONSOLE&S=1";
	private static Client mobjClient;

	@BeforeClass
	public static void startServers() throws Exception
	{
		TaskServer.main(new String[] {"11099"});
		TestServer.start();
		mobjClient = new Client();
		mobjClient.get("");
	}

	@Test
	public void runAndReadResults() throws Exception
	{
		String lsPage = mobjClient.get(MS_RUN + "&First=10");
		assertTrue(lsPage, lsPage.contains("<p>Status: The task has run.</p>"));
		lsPage = mobjClient.get(MS_GET);
		// The third result is the sum of the first two: 10 + 4.5 = 14.5.
		assertTrue(lsPage, lsPage.matches("(?s).*Result: 10<.*Result: 4.5<.*Result: 14.5<.*"));

		// one request's input does not become the next request's default
		mobjClient.get(MS_RUN);
		// Without First, the default 3 is used again, so 3 + 4.5 = 7.5.
		assertTrue(mobjClient.get(MS_GET).matches("(?s).*Result: 3<.*Result: 4.5<.*Result: 7.5<.*"));
	}

	@Test
	public void runFails() throws Exception
	{
		String lsPage = mobjClient.get(MS_RUN + "&Second=abc");
		// A non-numeric input stops the run and names the property and the value it got.
		assertTrue(lsPage, lsPage.contains("<p>Status: The task could not run.</p>\n<p>Error: Property Second is not a number: abc</p>"));
		lsPage = mobjClient.get(MS_GET);
		assertTrue(lsPage, lsPage.contains("<p>Status: The task has not run.</p>"));
		// After a failed run, get reports that the task has not run and shows no results.
		assertFalse(lsPage.contains("Result:"));
	}

	@Test
	public void consoleStopsAndStarts() throws Exception
	{
		try
		{
			String lsPage = mobjClient.get(MS_CONSOLE);
			assertTrue(lsPage, lsPage.contains("is running. <a href=\"?A=RMIC&S=1&ELM=RMI_CONSOLE&RMIS=Stop\">"));
			lsPage = mobjClient.get(MS_CONSOLE + "&RMIS=Stop");
			assertTrue(lsPage, lsPage.contains("is stopped. <a href=\"?A=RMIC&S=1&ELM=RMI_CONSOLE&RMIS=Start\">"));
			// While stopped, both the run and the get steps report the stopped server instead of
			// failing.
			assertTrue(mobjClient.get(MS_RUN).contains("The task server is stopped."));
			assertTrue(mobjClient.get(MS_GET).contains("The task server is stopped."));
		}
		finally
		{
			// Restarting in finally keeps the server running for the other tests, whatever order
			// they run in.
			assertTrue(mobjClient.get(MS_CONSOLE + "&RMIS=Start").contains("The task server is running."));
		}
	}

	@Test
	public void serverUnreachable() throws Exception
	{
		// Unexporting the registry with force makes every lookup fail, which is the unreachable
		// case; main is run again in finally to bring it back on the same port.
		UnicastRemoteObject.unexportObject(TaskServer.mobjRegistry, true);
		try
		{
			for (String lsQuery : new String[] {MS_RUN, MS_GET, MS_CONSOLE})
			{
				String lsPage = mobjClient.get(lsQuery);
				assertTrue(lsPage, lsPage.contains("<p>The task server cannot be reached.</p>"));
			}
		}
		finally
		{
			TaskServer.main(new String[] {"11099"});
		}
	}
}
