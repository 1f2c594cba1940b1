/*
 * Checks the SOAP web service end to end. After the shared program starts, Axis's own small server
 * is started on a free loopback port with the deployment file app/deploy.wsdd. The generated
 * client locator is pointed at that server, and the stub calls it. The deployed service forwards
 * each call to the running program, so the expected values come from the test database. One test
 * also compares the program's own error page for an unknown element.
 */
package com.ralrazo.webservice;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralrazo.webserver.TestServer;
import com.ralrazo.webserver.TestServer.Client;

/** The SOAP web service (issue 12): the client stub calls Axis's own server, deployed with
 *  app/deploy.wsdd, whose WebServiceRequest forwards to the started program at MS_SERVER. */
public class WebServiceTest
{
	private static SimpleAxisServer mobjAxis;
	private static WebServiceRequestInterface mobjService;

	@BeforeClass
	public static void startServers() throws Exception
	{
		TestServer.start();
		// Port 0 picks a free port on the loopback address, with a backlog of 50.
		ServerSocket lobjSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		mobjAxis = new SimpleAxisServer();
		// The deployment file registers the WebServiceRequest service that the endpoint below
		// names.
		mobjAxis.setMyConfig(new FileProvider("app/deploy.wsdd"));
		mobjAxis.setServerSocket(lobjSocket);
		mobjAxis.start(true);
		WebServiceRequestInterfaceServiceLocator lobjLocator = new WebServiceRequestInterfaceServiceLocator();
		// The endpoint uses the socket's actual address and port.
		lobjLocator.setWebServiceRequestEndpointAddress("http://" + lobjSocket.getInetAddress().getHostAddress() + ":"
			+ lobjSocket.getLocalPort() + "/axis/services/WebServiceRequest");
		mobjService = lobjLocator.getWebServiceRequest();
	}

	@AfterClass
	public static void stopAxis()
	{
		mobjAxis.stop();
	}

	@Test
	public void dataOfTheParameters() throws Exception
	{
		// The text answers keep two decimals, for example "884.50".
		assertEquals("1211.89", mobjService.getOpenPointData("OP36783", "1", "North", "", "", "", ""));
		assertEquals("884.50", mobjService.getOpenPointData("OP36783", "1", "East", "", "", "", ""));
	}

	@Test
	public void dataAsDouble() throws Exception
	{
		// A delta of 0 requires an exact match.
		assertEquals(1806.98, mobjService.getOpenPointDataDouble("OP36783", "1", "West", "", "", "", ""), 0);
	}

	@Test
	public void unknownElementGivesTheErrorPage() throws Exception
	{
		// the program answers with its error page: its first line comes back, and no number
		assertTrue(mobjService.getOpenPointData("NO_SUCH", "1", "West", "", "", "", "").endsWith(": Error</title>"));
		// With no number to read, the double call gives 0.0.
		assertEquals(0.0, mobjService.getOpenPointDataDouble("NO_SUCH", "1", "West", "", "", "", ""), 0);
		Client lobjClient = new Client();
		// This GET opens a session before the export of the unknown element is requested.
		lobjClient.get("");
		assertTrue(lobjClient.get("A=Export&ELM=NO_SUCH&S=1").contains("This feature does not exist or access is denied."));
	}
}
