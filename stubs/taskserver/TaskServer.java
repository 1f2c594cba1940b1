// Stand-in for the outside RMI task server (not part of the product): a small working server
// behind com.ralrazo.rmi.RMIOpenPoint for the rmi-run, rmi-get and rmi-console steps.
// Start: java -cp "target/OpenPointEngine.jar:target/test-classes" taskserver.TaskServer <port>
// It creates an RMI registry on <port> of the loopback address and binds itself as "RMIOpenPoint".
// A run adds up the numbers in the properties it was given and sets the sum as property "Result".
package taskserver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ralrazo.rmi.RMIOpenPoint;

public class TaskServer implements RMIOpenPoint
{
	public static Registry mobjRegistry = null;
	private static TaskServer mobjServer = null;                 // held, so that it is not collected

	private int miStatus = 1;                          // 0 stopped, 1 running
	private String msLastServerError = null;
	private final Map mmProperties = new HashMap();    // process id -> its properties
	private final Map mmErrors = new HashMap();        // process id -> its last error
	private final Map mmRunning = new HashMap();       // process id -> Boolean has run

	public static void main(String[] asArgs) throws Exception
	{
		final InetAddress lobjLoopback = InetAddress.getLoopbackAddress();
		System.setProperty("java.rmi.server.hostname", lobjLoopback.getHostAddress());
		RMIServerSocketFactory lobjFactory = new RMIServerSocketFactory()
		{
			public ServerSocket createServerSocket(int aiPort) throws java.io.IOException
			{
				return new ServerSocket(aiPort, 50, lobjLoopback);
			}
		};
		mobjRegistry = LocateRegistry.createRegistry(Integer.parseInt(asArgs[0]), null, lobjFactory);
		mobjServer = new TaskServer();
		mobjRegistry.rebind("RMIOpenPoint", UnicastRemoteObject.exportObject(mobjServer, 0, null, lobjFactory));
		System.out.println("Task server bound as RMIOpenPoint on port " + asArgs[0]);
	}

	public synchronized boolean start() { miStatus = 1; return true; }

	public synchronized boolean stop() { miStatus = 0; return true; }

	public synchronized int getStatus() { return miStatus; }

	public synchronized boolean loadProcess(String asProcessID)
	{
		if (!mmProperties.containsKey(asProcessID))
			mmProperties.put(asProcessID, new HashMap());
		return true;
	}

	public synchronized boolean unloadProcess(String asProcessID)
	{
		mmErrors.remove(asProcessID);
		mmRunning.remove(asProcessID);
		return mmProperties.remove(asProcessID) != null;
	}

	public synchronized boolean setProperty(String asProcessID, String asPropertyName, Object aobjProperty)
	{
		Map lmProperties = (Map) mmProperties.get(asProcessID);
		if (lmProperties == null)
		{
			msLastServerError = "Process " + asProcessID + " is not loaded";
			return false;
		}
		lmProperties.put(asPropertyName, aobjProperty);
		return true;
	}

	public synchronized Object getProperty(String asProcessID, String asPropertyName)
	{
		Map lmProperties = (Map) mmProperties.get(asProcessID);
		return lmProperties == null ? null : lmProperties.get(asPropertyName);
	}

	public synchronized boolean runProcess(String asProcessID)
	{
		Map lmProperties = (Map) mmProperties.get(asProcessID);
		String lsError = null;
		double ldSum = 0;
		if (lmProperties == null)
			lsError = "Process " + asProcessID + " is not loaded";
		else
			for (Iterator i = lmProperties.entrySet().iterator(); i.hasNext() && lsError == null; )
			{
				Map.Entry lobjProperty = (Map.Entry) i.next();
				if (lobjProperty.getKey().equals("Result"))
					continue;
				try
				{
					ldSum += Double.parseDouble(String.valueOf(lobjProperty.getValue()).trim());
				}
				catch (NumberFormatException lobjException)
				{
					lsError = "Property " + lobjProperty.getKey() + " is not a number: " + lobjProperty.getValue();
				}
			}
		mmErrors.put(asProcessID, lsError);
		mmRunning.put(asProcessID, Boolean.valueOf(lsError == null));
		if (lsError != null)
		{
			msLastServerError = lsError;
			return false;
		}
		lmProperties.put("Result", String.valueOf(ldSum));
		return true;
	}

	public synchronized boolean isRunning(String asProcessID) { return Boolean.TRUE.equals(mmRunning.get(asProcessID)); }

	public synchronized String getError(String asProcessID) { return (String) mmErrors.get(asProcessID); }

	public synchronized String getLastServerError() { return msLastServerError; }

	public synchronized Map getActiveProcesses()
	{
		Map lmActive = new HashMap();
		for (Iterator i = mmProperties.keySet().iterator(); i.hasNext(); )
		{
			Object lobjProcessID = i.next();
			if (isRunning((String) lobjProcessID))
				lmActive.put(lobjProcessID, new HashMap((Map) mmProperties.get(lobjProcessID)));
		}
		return lmActive;
	}
}
