package com.ralrazo.webserver;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the system's web browser for the console's "Go..." menu. java.awt.Desktop is
 * tried first; where it is missing or fails, the platform's own launcher is run. Failures are
 * only printed, so the caller needs no error handling.
 */
public class BrowserControl {

    public static void displayURL(String asURL) {
        try {
            // Checked first because getDesktop throws when Desktop is unsupported.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(asURL));
                return;
            }
        } catch (Exception lobjException) {
            System.out.println("Unable to open browser through Desktop.  Error: " + lobjException.getMessage());
        }

        // No usable Desktop: pick the launcher by operating system.
        String lsOS = System.getProperty("os.name", "").toLowerCase();
        String[] lsCommand;
        if (lsOS.startsWith("windows"))
            lsCommand = new String[] {"rundll32", "url.dll,FileProtocolHandler", asURL};
        else if (lsOS.startsWith("mac"))
            lsCommand = new String[] {"open", asURL};
        else
            lsCommand = new String[] {"xdg-open", asURL};
        try {
            // The launcher is started but not waited on. Only a failure to start it is reported.
            Runtime.getRuntime().exec(lsCommand);
        } catch (Exception lobjException) {
            System.out.println("Unable to open browser for " + asURL + ".  Error: " + lobjException.getMessage());
        }
    }
}
