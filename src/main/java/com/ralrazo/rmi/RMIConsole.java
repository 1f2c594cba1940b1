package com.ralrazo.rmi;

import com.ralrazo.openpoint.AppReqBlock;

/**
 * Admin page that shows whether the remote server runs and offers a start or stop link.
 */
public class RMIConsole extends RMIConnector {

    private static final String MS_CLASSNAME = "RMIConsole";

    public RMIConsole(AppReqBlock aobjAppReqBlock) throws Exception {

        super(aobjAppReqBlock);
    }


    /**
     * gsDisplayConsole method used to display admin console for RMI Server.
     */
    public void gsDisplayConsole() throws Exception {

        String              sHTMLText = "";

        // The command is applied before rendering, so the page reflects the new status. It is
        // skipped when not connected, because the stub would be null. Matching ignores case, and
        // any other value is ignored.
        if (super.isConnected() && this.mobjAppReqBlock.getHTTPParameters().get("RMIS") != null) {

            if (((String)this.mobjAppReqBlock.getHTTPParameters().get("RMIS")).equalsIgnoreCase("Stop")) {

                this.stopServer();
            }
            else if (((String)this.mobjAppReqBlock.getHTTPParameters().get("RMIS")).equalsIgnoreCase("Start")) {

                this.startServer();
            }
        }

        String lsTemplate = mobjXMLElement.getElementTemplate( );

        // Get required Template pages for this Report
        lsTemplate = super.getReportTemplates(lsTemplate, null);

        sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".header");

        if (!super.isConnected()) {

            sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server unavailable");
        }
        else {

            // Status 0 offers a start link; any other status offers a stop link. Both links carry
            // the current step and element ID, so the follow-up request resolves the same element.
            if ( mobjRMIOpenPoint.getStatus() == 0 ) {

                // Get Server Stopped Page
                sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server stopped");

                // Replace Line Links with actual
                sHTMLText = replaceHTMLParm(sHTMLText, "[START_LINK]",
                                            "?A=RMIC&S=" + miCurrentStep + "&ELM=" + mobjXMLElement.getElementID() + "&RMIS=Start");
            }
            else {

                // Get running page
                sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server running");

                // Replace Line Links with actual
                sHTMLText = replaceHTMLParm(sHTMLText, "[STOP_LINK]",
                                            "?A=RMIC&S=" + miCurrentStep + "&ELM=" + mobjXMLElement.getElementID() + "&RMIS=Stop");
            }
        }

        sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".footer");

        // print the output
        this.mobjPrintWriter.println(sHTMLText);
    }

    /**
     * startServer method used to start Remote RMI Object.
     */
    public boolean startServer() throws Exception {

        return this.mobjRMIOpenPoint.start();
    }

    /**
     * stopServer method used to stop Remote RMI Object.
     */
    public boolean stopServer() throws Exception {

        return this.mobjRMIOpenPoint.stop();
    }
}
