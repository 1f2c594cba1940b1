/*
 * Runs an embedded Jetty HttpServer that hosts one servlet plus static files, driven from a
 * ServerConsole window. The setters only store configuration strings; startServer reads them to
 * build a fresh server, a plain or SSL listener chosen by msProtocol, a context, a servlet handler
 * and a resource handler. stopServer tears these down in reverse order and nulls them, so new
 * settings take effect on the next start or restart. Both methods update the console's status text
 * and its start, stop and restart buttons, and startServer reports most failures in dialogs rather
 * than throwing.
 */
package com.ralrazo.webserver;

import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.CommonRtns;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.WebApplicationHandler;
import org.mortbay.util.MultiException;

public class OpenPointLocal {
    private HttpServer server = null;
    private HttpContext context = null;
    private SocketListener listener = null;
    private SslListener sslListener = null;
    private ServletHandler servlets = null;
    private ServerConsole mobjServerConsole = null;
    private String msXMLDefinitionFile = null;
    private String msPort = "8080";
    /**
     * Any value other than "http", ignoring case, selects the SSL listener in startServer and
     * stopServer.
     */
    private String msProtocol = "http";
    private String msServletName = "";
    private String msContextPath = "/";
    private String msResourceBase = "";
    /**
     * Optional; passed to the servlet as the "key" init parameter only when non-null and
     * non-empty.
     */
    private String msKey = null;
    private String msKeystore = null;
    private String msKeyPassword = null;
    private String msPassword = null;

    /**
     * The console must be non-null, because initializeLogger asks it for the log file straight
     * away.
     */
    public OpenPointLocal(ServerConsole aobjServerConsole)
    {
        mobjServerConsole = aobjServerConsole;
        // Setup logging first.
        this.initializeLogger();
    }

    public void startServer() throws Exception {
    // start jetty
        try {
            // Runs before any object is built, so the status shows "Starting..." even when startup
            // fails.
            mobjServerConsole.setStatusIndicator("Starting...",Color.BLUE);

            // Ensure that the logger has started
            this.initializeLogger();

            // Create a server
            server = new HttpServer();
            // Setup appropriate port
            if (msProtocol.equalsIgnoreCase("http")) {
                this.listener = new SocketListener();
                this.listener.setPort(CommonRtns.atoi(msPort));
                this.server.addListener(this.listener);
            }
            // assume https protocol
            else {
                // A failure while configuring SSL shows a dialog and rethrows; the outer catch for
                // Exception then stops the server and sets the status to Error.
                try {
                    sslListener = new SslListener();
                    sslListener.setPort(CommonRtns.atoi(msPort));
                    sslListener.setKeystore(msKeystore);
                    sslListener.setKeyPassword(msKeyPassword);
                    sslListener.setPassword(msPassword);

                    server.addListener(sslListener);
                }
                catch (Exception lobjException)
                {
                    javax.swing.JOptionPane.showMessageDialog(
                    mobjServerConsole,
                    "Unable to locate or use keystore '" + msKeystore + "'",
                    "Error Starting SSL Server",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
                    throw new Exception("Unable to locate or use keystore");
                }
            }

            // Setup local webserver
            context = new HttpContext();
            context.setContextPath(msContextPath);
            servlets = new WebApplicationHandler();
            context.addHandler(servlets);
            servlets.addServlet(msServletName,"/" + msServletName + "/*",
                                "com.ralrazo.openpoint.OpenPoint");
            // The servlet receives the XML definition file path through the "application" init
            // parameter.
            servlets.getServletHolder(msServletName).setInitParameter("application",
                                                                      msXMLDefinitionFile);
            // Add the key if one is required.
            if ((msKey != null) && (msKey.equals("") != true)) {
                servlets.getServletHolder(msServletName).setInitParameter("key", msKey);
            }
            server.addContext(context);
            // ensure there is no cache
            context.setMaxCacheSize(0);
            context.setMaxCachedFileSize(0);
            context.setResourceBase(msResourceBase);
            // Added after the servlet handler; it serves files from msResourceBase with directory
            // listings turned off.
            ResourceHandler h = new ResourceHandler();
            h.setDirAllowed(false);
            context.addHandler(h);

            // Start server
            AppLogger.logger.info("=====================================================");
            AppLogger.logger.info("Starting server...");
            server.start();
            // Buttons change only after server.start returns, so a failed start leaves them
            // unchanged.
            mobjServerConsole.jButtonStartServer.setEnabled(false);
            mobjServerConsole.jButtonRestartServer.setEnabled(true);
            mobjServerConsole.jButtonStopServer.setEnabled(true);
            AppLogger.logger.info("Started server");
            AppLogger.logger.info("=====================================================");
            mobjServerConsole.setStatusIndicator("Running...",new Color(0,153,153));
        }
        catch(MultiException lobjMultiException) {
            if (lobjMultiException.getException(0) instanceof FileNotFoundException) {
                javax.swing.JOptionPane.showMessageDialog(
                mobjServerConsole,
                "Unable to locate or use keystore '" + msKeystore + "'",
                "Error Starting SSL Server",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            else if (lobjMultiException.getException(0) instanceof BindException) {
                javax.swing.JOptionPane.showMessageDialog(
                mobjServerConsole,
                "Port " + msPort + " is in use by another application",
                "Error Starting Server",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            else if (lobjMultiException.getException(0) instanceof IOException) {
                javax.swing.JOptionPane.showMessageDialog(
                mobjServerConsole,
                "SSL password incorrect (or invalid keystore)",
                "Error Starting SSL Server",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                javax.swing.JOptionPane.showMessageDialog(
                mobjServerConsole,
                "Unable to start server. Error: " + lobjMultiException.getException(0).getMessage(),
                "Error Starting Server",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            System.out.println("Port " + msPort + " is in use by another application");
            System.out.println("Error: " + lobjMultiException.getException(0));
            System.out.println("Stopping server...");
            // The partly started server is stopped so its ports and handlers are released before
            // the status turns to Error.
            server.stop();
            System.out.println("Stopped server.");
            mobjServerConsole.setStatusIndicator("Error",null);
        }
        catch(Exception lobjException) {
            AppLogger.logger.info("Stopping server.");
            lobjException.printStackTrace();
            server.stop();
            System.out.println("Stopped server.");
            System.out.println("=====================================================");
            mobjServerConsole.setStatusIndicator("Error",Color.RED);
        }
    }

    /**
     * Must follow a successful startServer, since it dereferences servlets, context and the
     * listener without null checks. The order is servlet, servlet handler, context, listener, then
     * server.
     */
    public void stopServer() throws Exception {
        mobjServerConsole.setStatusIndicator("Stopping...",Color.RED);
        // Stop servlet
        AppLogger.logger.info("=====================================================");
        AppLogger.logger.info("Stopping server.");
        servlets.getServletHolder(msServletName).getServlet().destroy();
        servlets.getServletHolder(msServletName).stop();
        servlets.stop();
        // Stop context
        context.stop();
        context.destroy();
        // Stop listener
        if (msProtocol.equalsIgnoreCase("http")) {
            listener.stop();
            server.removeListener(listener);
        }
        else {
            sslListener.stop();
            server.removeListener(sslListener);
        }
        server.removeContext(context);
        server.stop();
        server.destroy();

        // Dropping the references lets isStarted report false and forces startServer to build
        // everything anew.
        listener = null;
        sslListener = null;
        context = null;
        servlets = null;
        server = null;

        // Make sure buttons are enabled
        mobjServerConsole.jButtonStartServer.setEnabled(true);
        mobjServerConsole.jButtonStopServer.setEnabled(false);
        mobjServerConsole.jButtonRestartServer.setEnabled(false);
        System.out.println("Stopped server.");
        System.out.println("=====================================================");
        // Update status
        mobjServerConsole.setStatusIndicator("Stopped.",Color.RED);
    }

    /**
     * Builds a fresh server from the current settings, so values changed through the setters while
     * running are applied here.
     */
    public void restartServer() throws Exception {
        // Stop the server
        stopServer();
        // Now start the server again
        startServer();
    }

    // Helper method to find out if jetty has started
    public boolean isStarted()
    {
        if (server != null)
            return server.isStarted();
        else
            return false;
    }

    /**
     * Uses the console's log file when one is set, otherwise the name "Local Console", the same
     * name LoggingConsole.getAppender looks up. A failure only shows a dialog, and startup goes
     * on.
     */
    private void initializeLogger() {
        try
        {
            // Only write to file if a file has been specified
            if (mobjServerConsole.getLogFile() != null)
                new AppLogger(mobjServerConsole.getLogFile());
            else
                new AppLogger("Local Console");
        }
        catch (Exception lobjException)
        {
            javax.swing.JOptionPane.showMessageDialog(
                          mobjServerConsole,
                              "Unable to initialize logger",
                              "OpenPoint Console Error",
                              javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    // Set and get routines
    public void setPort(String asPort) {
        // Stored as text and read only when startServer builds the listener.
        msPort = asPort;
    }

    public String getPort() {
        return msPort;
    }

    public void setServletName(String asServletName) {
        msServletName = asServletName;
    }

    public String getServletName() {
        return msServletName;
    }

    public void setContextPath(String asContextPath) {
        msContextPath = asContextPath;
    }

    public String getContextPath() {
        return msContextPath;
    }

    public void setResourceBase(String asResourceBase) {
        msResourceBase = asResourceBase;
    }

    public void setXMLDefinitionFile(String asXMLDefinitionFile) {
        msXMLDefinitionFile = asXMLDefinitionFile;
    }

    public void setKey(String asKey) {
        msKey = asKey;
    }

    public void setProtocol(String asProtocol) {
        msProtocol = asProtocol;
    }

    public String getProtocol() { return this.msProtocol; }

    public void setKeystore(String asKeystore) {
        msKeystore = asKeystore;
    }

    public void setKeyPassword(String asKeyPassword) {
        msKeyPassword = asKeyPassword;
    }

    public void setPassword(String asPassword) {
        msPassword = asPassword;
    }
}
