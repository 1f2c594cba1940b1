/*
 * Renders HTML pages that drive a named process on a remote RMI server through RMIOpenPoint. It
 * relies on the connection, XML element and process name that the RMIConnector constructor sets
 * up. gsRMIInitialize loads the process, sends it the element's parameters through
 * setRMIParameters, runs it and reports success or failure. gsRMITask never loads or runs
 * anything; it shows one property value per element parameter for a process the server reports as
 * running. Both build the page from template sections named after the element's template (header,
 * one section for the current state, footer) and print it once at the end.
 */
package com.ralrazo.rmi;

import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.UserElement;
import com.ralrazo.xml.XMLElementParameter;

import java.util.List;
import java.util.ListIterator;

public class RMIClient extends RMIConnector {

    private static final String MS_CLASSNAME = "RMIClient";

    public RMIClient(AppReqBlock aobjAppReqBlock) throws Exception {

        super(aobjAppReqBlock);
    }


    /**
     * virtual loadProcess
     */
    public boolean loadProcess() throws Exception {

        // Same delegation as in RMIConnector; mobjRMIOpenPoint is null when the registry lookup
        // failed, so callers must check it first.
        return mobjRMIOpenPoint.loadProcess(msRMIProcess);
    }

    /**
     * virtual runProcess
     */
    public boolean runProcess() throws Exception {

        return mobjRMIOpenPoint.runProcess(msRMIProcess);
    }



    /**
     * RMIClient for initializing RMI Server
     */
    public void gsRMIInitialize() throws Exception {

        String              sHTMLText = "";

        String lsTemplate = mobjXMLElement.getElementTemplate( );

        // Get required Template pages for this Report
        lsTemplate = super.getReportTemplates(lsTemplate, null);

        sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".header");

        // Loading is tried before the connection check, but only when the lookup produced a stub;
        // its boolean result is not checked here.
        if (mobjRMIOpenPoint != null) {

            loadProcess();
        }

        if (!super.isConnected()) {

            sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server unavailable");
        }
        else {

            // A status of 0 counts as a stopped server; any other value goes on to set the
            // parameters and run the process.
            if ( mobjRMIOpenPoint.getStatus() == 0 ) {

                // Display server stopped message
                sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server stopped");
            }
            else {

                // The && short-circuits, so runProcess is skipped when any parameter failed to set
                // or setRMIParameters caught an exception.
                if ( setRMIParameters() && runProcess() ) {

                    // Display status
                    sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".display status");

                    // A run that returned true can still carry a process error: a null error
                    // selects the element's success message, otherwise the error text itself fills
                    // [STATUS]; getError is asked a second time to fetch that text.
                    if (mobjRMIOpenPoint.getError(msRMIProcess) == null) {
                        sHTMLText = replaceHTMLParm(sHTMLText, "[STATUS]", mobjXMLElement.getMessageOnSuccess());
                    }
                    else {
                        sHTMLText = replaceHTMLParm(sHTMLText, "[STATUS]", mobjRMIOpenPoint.getError(msRMIProcess));
                    }
                }
                else {

                    // Display error
                    sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".display error");

                    sHTMLText = replaceHTMLParm(sHTMLText, "[STATUS]", mobjXMLElement.getMessageOnFail());
                    // [ERROR] shows the server-wide last error, not the per-process error used in
                    // the success branch.
                    sHTMLText = replaceHTMLParm(sHTMLText, "[ERROR]", mobjRMIOpenPoint.getLastServerError());
                }
            }
        }

        sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".footer");

        // print the output
        mobjPrintWriter.println(sHTMLText);
    }

    public void gsRMITask() throws Exception {

        String              sHTMLText = "";

        String lsTemplate = mobjXMLElement.getElementTemplate();

        // Get required Template pages for this Report
        lsTemplate = super.getReportTemplates(lsTemplate, null);

        // Get Header Page
        sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".header");

        if (!super.isConnected()) {

            sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server unavailable");
        }
        else {

            if ( mobjRMIOpenPoint.getStatus() == 0 ) {

                // Display server stopped message
                sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".server stopped");
            }
            else {

                // Unlike gsRMIInitialize, nothing is loaded or run here; a process that is not
                // running only gets the element's failure message.
                if (!mobjRMIOpenPoint.isRunning(msRMIProcess)) {

                    // Display process not running message
                    sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".process not running");

                    sHTMLText = replaceHTMLParm(sHTMLText, "[STATUS]", mobjXMLElement.getMessageOnFail());

                }
                else {

                    // Display Result
                    List lmTaskList = mobjXMLElement.getElementParameters();
                    // With a null parameter list the page holds only the header and footer.
                    if (lmTaskList != null) {

                        String lsTaskID = null;

                        ListIterator i = lmTaskList.listIterator();
                        while (i.hasNext()) {

                            XMLElementParameter lobjRMITask = (XMLElementParameter) i.next();

                            // Each section is appended and its [TASK_RESULT] filled before the
                            // next one is added, so every task's value lands in its own section,
                            // in list order.
                            sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".display task result");
                            // The property is looked up by the parameter ID and cast to String; a
                            // non-String value throws ClassCastException out of this method.
                            sHTMLText = replaceHTMLParm(sHTMLText,
                                                        "[TASK_RESULT]",
                                                        (String)mobjRMIOpenPoint.getProperty(msRMIProcess, lobjRMITask.getParameterID()));
                        }
                    }
                }
            }
        }

        sHTMLText += mobjHTMLTemplate.getHTMLSection(lsTemplate + ".footer");

        // print the output
        mobjPrintWriter.println(sHTMLText);
    }



    /**
     * setRMIParameters method used to set individual RMI Parameters.
     */
    private boolean setRMIParameters() throws Exception {

        mobjAppGlobal.gsApplLogMessage(  0, MS_CLASSNAME, "setRMIParameters", 0L,
                                       0, "setRMIParameters() method called.", null, null );

        // Starts true and is only ever cleared, so one failed setProperty marks the whole set as
        // failed while the loop still sends and records every remaining parameter.
        boolean lbParmsSet = true;

        try {

            String    lsParmID = null;
            String    lsParmName = null;
            String    lsParmValue = null;
            UserElement lobjUserElement = mobjAppReqBlock.getUserElementReference();

            // Set Any Parameters
            List lmElementParameterList = mobjXMLElement.getElementParameters();

            if (lmElementParameterList != null) {

                // Save XMLElementParameter List on User Elements
                ListIterator i = lmElementParameterList.listIterator();
                while (i.hasNext()) {

                    XMLElementParameter lobjXMLElementParameter = (XMLElementParameter)i.next();

                    // Get the source and see if we have an override on the page
                    String lsParmField = lobjXMLElementParameter.getParameterID();

                    // A request parameter with the same ID overrides the XML default; for example
                    // an XML parameter DAYS with value 7 is sent as 30 when the request carries
                    // DAYS=30.
                    if (mobjAppReqBlock.getHTTPParameters().get(lsParmField) != null) {

                        lsParmValue = (String)mobjAppReqBlock.getHTTPParameters().get(lsParmField);
                    }
                    else {

                        lsParmValue = lobjXMLElementParameter.getParameterValue();
                    }

                    // Now edit out any quotes
                    String[] lsParmAttributes = super.cleanParameter(lsParmField, lsParmValue,false);
                    lsParmID = lsParmAttributes[0];
                    lsParmName = lsParmAttributes[1];
                    lsParmValue = lsParmAttributes[2];

                    // Set Property
                    if ( !mobjRMIOpenPoint.setProperty(msRMIProcess, lsParmField, lsParmValue) ) {

                        lbParmsSet = false;
                    }

                    // Add an Element Parameter on UserElement to print back to user
                    lobjUserElement.addParameter(lsParmName, lsParmValue);
                }
            }
        } catch (Exception lobjException) {

            // Any exception ends the loop early: parameters after the failing one are neither sent
            // nor recorded, and false is returned instead of rethrowing.
            mobjAppGlobal.gsApplLogMessage(  0, MS_CLASSNAME, "setRMIParameters", 1L,
                                           3, "setRMIParameters Failed.", lobjException, mobjAppReqBlock );
            lbParmsSet = false;
        }

        return lbParmsSet;
    }
}
