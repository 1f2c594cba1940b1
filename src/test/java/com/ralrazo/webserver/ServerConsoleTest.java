/*
 * Drives the shared program's desktop console through its real Swing windows: its buttons, log
 * window, find dialog and menu message boxes. Clicks run on the event thread, and window polls the
 * open windows until the wanted one is visible. The tests share one server and one console.
 * stopStartAndRestart ends with the server running, and the log test puts the LOG_VISIBLE
 * preference back. One test starts a second console in a child JVM, serving https from a new
 * keystore with encrypted passwords.
 */
package com.ralrazo.webserver;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralrazo.openpoint.DesEncrypter;
import com.ralrazo.webserver.TestServer.Client;

/** The desktop console (issue 13) through its real windows under Xvfb; the server is left running. */
public class ServerConsoleTest
{
	private static final String MS_WELCOME = "<h1>Welcome to OpenPoint Demo";
	private static ServerConsole mobjConsole;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
		mobjConsole = TestServer.console();
	}

	private static void click(AbstractButton aobjButton) throws Exception
	{
		// invokeAndWait makes the test wait until the handler has run, so the assertions that
		// follow see its effect.
		SwingUtilities.invokeAndWait(aobjButton::doClick);
	}

	private static void assertRunning(boolean abRunning) throws Exception
	{
		// Status label and button states must agree: while running, Start is disabled and Stop and
		// Restart are enabled, and the reverse when stopped.
		assertEquals(abRunning ? "Running..." : "Stopped.", mobjConsole.jLabelCurrentStatus.getText());
		assertEquals(!abRunning, mobjConsole.jButtonStartServer.isEnabled());
		assertEquals(abRunning, mobjConsole.jButtonStopServer.isEnabled());
		assertEquals(abRunning, mobjConsole.jButtonRestartServer.isEnabled());
		// A running console must also answer HTTP with the welcome page.
		if (abRunning)
			assertTrue(new Client().get("").contains(MS_WELCOME));
	}

	/** The first visible window of that class (other than the console), waited for. */
	private static <T extends Window> T window(Class<T> aobjClass) throws Exception
	{
		// Up to 100 rounds, with a 100 ms sleep after each one, which is about ten seconds before
		// the AssertionError.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window lobjWindow : Window.getWindows())
				if (aobjClass.isInstance(lobjWindow) && lobjWindow.isVisible() && lobjWindow != mobjConsole)
					return aobjClass.cast(lobjWindow);
		throw new AssertionError("no " + aobjClass.getSimpleName() + " shown");
	}

	/** Clicks a menu item that opens a message box and returns the box's text, closing it. */
	private static String messageOf(AbstractButton aobjItem) throws Exception
	{
		// invokeLater, because a message box is modal: doClick does not return until the box is
		// closed, so invokeAndWait would block the test thread that has to close it.
		SwingUtilities.invokeLater(aobjItem::doClick);
		JDialog lobjDialog = window(JDialog.class);
		// The JOptionPane is the first component of the dialog's content pane, and its message is
		// the box's text.
		String lsText = ((JOptionPane) lobjDialog.getContentPane().getComponent(0)).getMessage().toString();
		// Disposing the modal box lets the pending doClick return on the event thread.
		SwingUtilities.invokeAndWait(lobjDialog::dispose);
		return lsText;
	}

	@Test
	public void stopStartAndRestart() throws Exception
	{
		// start returns the cached URL, so this only reads the port.
		int liPort = new URL(TestServer.start()).getPort();
		click(mobjConsole.jButtonStopServer);
		assertRunning(false);
		// Binding and closing a socket on the same port proves that the stopped server released
		// it. Otherwise a BindException fails the test.
		new ServerSocket(liPort, 1, InetAddress.getByName("127.0.0.1")).close();
		try
		{
			new Client().get("");
			fail("the stopped server answered");
		}
		catch (ConnectException lobjExpected) {}
		// Start and Restart must each bring the console back to the running state. The test ends
		// with the server up for the other tests.
		click(mobjConsole.jButtonStartServer);
		assertRunning(true);
		click(mobjConsole.jButtonRestartServer);
		assertRunning(true);
	}

	@Test
	public void logWindowShowsFindsAndClears() throws Exception
	{
		Preferences lobjPrefs = Preferences.userNodeForPackage(ServerConsole.class);
		// The stored value is kept so it can be put back at the end.
		boolean lbWasVisible = lobjPrefs.getBoolean("LOG_VISIBLE", false);
		// If the box is already checked it is unchecked first, so the next click opens the log
		// window.
		if (mobjConsole.jCheckBoxShowLog.isSelected())
			click(mobjConsole.jCheckBoxShowLog);
		click(mobjConsole.jCheckBoxShowLog);
		LoggingConsole lobjLog = window(LoggingConsole.class);
		assertTrue(lobjPrefs.getBoolean("LOG_VISIBLE", false));

		// Item 0 of the first menu clears the log text.
		click(lobjLog.getJMenuBar().getMenu(0).getItem(0));
		assertEquals("", lobjLog.textArea.getText());
		// The two requests differ only in the case of the mark, which gives the find dialog two
		// matches to step through.
		new Client().get("A=Welcome&Mark=Zebra");
		new Client().get("A=Welcome&Mark=zebra");
		String lsText = lobjLog.textArea.getText();
		assertTrue(lsText, lsText.contains("INFO     - Request: http://127.0.0.1:") && lsText.contains("Mark=Zebra"));

		click(lobjLog.getJMenuBar().getMenu(0).getItem(1));
		FindDialog lobjFind = window(FindDialog.class);
		Container lobjPane = lobjFind.getContentPane();
		((JTextField) lobjPane.getComponent(1)).setText("zebra");
		// The +5 skips "Mark=". For example, if "Mark=Zebra" starts at offset 100, the expected
		// caret is 105.
		int liFirst = lsText.indexOf("Mark=Zebra") + 5, liSecond = lsText.indexOf("Mark=zebra") + 5;
		// Component 3 steps through the matches while all of them stay highlighted: first Zebra,
		// then zebra. On the third click the caret is expected back at 0.
		for (int liExpected : new int[] {liFirst, liSecond, 0})
		{
			click((AbstractButton) lobjPane.getComponent(3));
			assertEquals(2, lobjLog.textArea.getHighlighter().getHighlights().length);
			assertEquals(liExpected, lobjLog.textArea.getCaretPosition());
		}
		// After component 2 is clicked, only the lower-case "zebra" matches, so there is one
		// highlight and the caret lands on it.
		click((AbstractButton) lobjPane.getComponent(2));
		click((AbstractButton) lobjPane.getComponent(3));
		assertEquals(1, lobjLog.textArea.getHighlighter().getHighlights().length);
		assertEquals(liSecond, lobjLog.textArea.getCaretPosition());
		// Component 4 removes all highlights and hides the dialog.
		click((AbstractButton) lobjPane.getComponent(4));
		assertEquals(0, lobjLog.textArea.getHighlighter().getHighlights().length);
		assertFalse(lobjFind.isVisible());

		// Unchecking hides the log window and stores false. The original value is restored
		// afterwards.
		click(mobjConsole.jCheckBoxShowLog);
		assertFalse(lobjLog.isVisible());
		assertFalse(lobjPrefs.getBoolean("LOG_VISIBLE", true));
		lobjPrefs.putBoolean("LOG_VISIBLE", lbWasVisible);
	}

	@Test
	public void goAndHelpShowTheApplicationURL() throws Exception
	{
		// The console shows the URL with localhost in place of 127.0.0.1.
		String lsURL = TestServer.start().replace("127.0.0.1", "localhost");
		assertEquals("Go: " + lsURL, mobjConsole.jMenuDisplayURL.getText());
		// The "\A" delimiter reads the whole stream as a single token.
		try (Scanner lobjPage = new Scanner(new URL(lsURL).openStream(), "UTF-8"))
		{
			assertTrue(lobjPage.useDelimiter("\\A").next().contains(MS_WELCOME));
		}
		// The help box must show the URL on its own indented line.
		assertTrue(messageOf(mobjConsole.jMenuItemShowHelpPanel).contains("\n       " + lsURL + "\n"));
		assertTrue(messageOf(mobjConsole.jMenuItemAbout).startsWith("OpenPoint "));
	}

	@Test
	public void serverLoggingOpensItsWindow() throws Exception
	{
		ServerLogging.main(new String[0]);
		ServerLogging lobjFrame = window(ServerLogging.class);
		assertEquals("This is a test", ((JEditorPane) lobjFrame.getContentPane().getComponent(0)).getText());
		SwingUtilities.invokeAndWait(lobjFrame::dispose);
	}

	/** A second program in a child JVM: https with a new keystore, passwords encrypted with key=, logfile=. */
	@Test
	public void httpsWithEncryptedPasswordsAndLogFile() throws Exception
	{
		// Both files are deleted first, so keytool writes a new store and does not meet an alias
		// that already exists.
		File lobjStore = new File("target/test-https.jks"), lobjLog = new File("target/test-https.log");
		lobjStore.delete();
		lobjLog.delete();
		// keytool and java are taken from the bin directory of the running JDK.
		String lsJava = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		// keytool must exit with 0. It makes a self-signed RSA key for CN=localhost, and the store
		// and key passwords differ.
		assertEquals(0, new ProcessBuilder(lsJava + "keytool", "-genkeypair", "-keystore", lobjStore.getPath(), "-storetype", "JKS",
			"-storepass", "store-pw", "-keypass", "key-pw", "-alias", "op", "-keyalg", "RSA", "-dname", "CN=localhost")
			.inheritIO().start().waitFor());
		int liPort;
		// Binding port 0 gives a free port, which is closed again so the child can bind it.
		try (ServerSocket lobjSocket = new ServerSocket(0))
		{
			liPort = lobjSocket.getLocalPort();
		}
		// The same master key reaches the child as key=, so the child can decrypt the two
		// passwords written into its settings.
		DesEncrypter lobjDes = new DesEncrypter("master-key");
		// Starting from the shared test settings, this sets the new port and switches the protocol
		// to https. The keystore and the encrypted key and store passwords are inserted right
		// after the protocol element.
		String lsXML = new String(Files.readAllBytes(new File("target/test-openpoint.xml").toPath()), StandardCharsets.UTF_8)
			.replaceFirst("<op:port>[0-9]*</op:port>", "<op:port>" + liPort + "</op:port>")
			.replace("<op:protocol>http</op:protocol>", "<op:protocol>https</op:protocol><op:keystore>" + lobjStore.getPath()
				+ "</op:keystore><op:key-password>" + lobjDes.encrypt("key-pw") + "</op:key-password><op:password>"
				+ lobjDes.encrypt("store-pw") + "</op:password>");
		File lobjXML = new File("target/test-https.xml");
		Files.write(lobjXML.toPath(), lsXML.getBytes(StandardCharsets.UTF_8));

		// The client trusts the new keystore, so the self-signed certificate is accepted for
		// localhost.
		KeyStore lobjKeyStore = KeyStore.getInstance("JKS");
		try (InputStream lobjIn = new FileInputStream(lobjStore))
		{
			lobjKeyStore.load(lobjIn, "store-pw".toCharArray());
		}
		TrustManagerFactory lobjTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		lobjTrust.init(lobjKeyStore);
		SSLContext lobjSSL = SSLContext.getInstance("TLS");
		lobjSSL.init(null, lobjTrust.getTrustManagers(), null);

		// The child JVM uses this JVM's class path and writes its output to a file. logfile= sends
		// its log to the file checked below.
		Process lobjChild = new ProcessBuilder(lsJava + "java", "-cp", System.getProperty("java.class.path"), ServerConsole.class.getName(),
			"xml=" + lobjXML.getPath(), "key=master-key", "start=y", "logfile=" + lobjLog.getPath())
			.redirectErrorStream(true).redirectOutput(new File("target/test-https.out")).start();
		try
		{
			String lsPage = null;
			// Up to 60 tries, with 500 ms between refused connections, which is about 30 seconds.
			// Any exception other than ConnectException fails at once.
			for (int i = 0; i < 60 && lsPage == null; i++)
				try
				{
					// The child's port is combined with the servlet path of the shared server's
					// URL.
					HttpsURLConnection lobjConn = (HttpsURLConnection) new URL("https://localhost:" + liPort + new URL(TestServer.start()).getPath() + "?A=Welcome").openConnection();
					lobjConn.setSSLSocketFactory(lobjSSL.getSocketFactory());
					try (Scanner lobjPage = new Scanner(lobjConn.getInputStream(), "UTF-8"))
					{
						lsPage = lobjPage.useDelimiter("\\A").next();
					}
				}
				catch (ConnectException lobjNotYet)
				{
					// If the child has already exited, the test fails at once instead of waiting
					// out the retries.
					assertTrue("the https console ended", lobjChild.isAlive());
					Thread.sleep(500);
				}
			assertTrue(lsPage, lsPage != null && lsPage.contains(MS_WELCOME));
			String lsLog = new String(Files.readAllBytes(lobjLog.toPath()), StandardCharsets.UTF_8);
			// The log file must show the start and the https request URL.
			assertTrue(lsLog, lsLog.contains("Started server") && lsLog.contains("Request: https://localhost:" + liPort + new URL(TestServer.start()).getPath() + "?A=Welcome"));
		}
		finally
		{
			// The child is destroyed even when an assertion fails, so it never outlives the test.
			lobjChild.destroy();
		}
	}
}
