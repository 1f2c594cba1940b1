/*
 * Base for the RMI pages. On construction it picks the XML element for the request's step, takes
 * the server and process names from it, and looks the server up in the RMI registry. The result of
 * that single lookup is stored and exposed by isConnected; mobjRMIOpenPoint stays null after a
 * failed lookup. loadProcess and runProcess forward the element's process name to the remote
 * object.
 */
package com.ralrazo.rmi;

import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.HTMLPage;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class RMIConnector extends HTMLPage {

    private static final String MS_CLASSNAME = "RMIConnector";

    /**
     * Step number read from the request's S parameter; it selects the XML element that drives the
     * page.
     */
    protected int                  miCurrentStep = 0;
    protected RMIOpenPoint      mobjRMIOpenPoint = null;

    /**
     * Set once in the constructor and never refreshed, so a later server outage is not reflected
     * here.
     */
    private boolean             mbIsConnected = false;
    protected String               msRMIServer = null;
    protected String            msRMIProcess = null;

    public RMIConnector(AppReqBlock aobjAppReqBlock) throws Exception {

        super(aobjAppReqBlock);

        // Set Default Content Type first
        aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");

        // Set XML Element Reference
        this.setElement();

        // Must run after setElement, because both names come from the element it selects.
        this.msRMIServer = mobjXMLElement.getServer();

        this.msRMIProcess = mobjXMLElement.getProcess();

        //-- Connect to RMI Server
        this.mbIsConnected = this.connectRMI();
    }

    /**
     * virtual loadProcess
     */
    public boolean loadProcess() throws Exception {

        return mobjRMIOpenPoint.loadProcess(msRMIProcess);
    }

    /**
     * virtual runProcess
     */
    public boolean runProcess() throws Exception {

        return mobjRMIOpenPoint.runProcess(msRMIProcess);
    }


    /**
     * connectRMI method used to connect to remote RMI Object.
     */
    private boolean connectRMI() throws Exception {

        boolean lbConnected = false;

        try {

            // msRMIServer is the registry name given to Naming.lookup. The three caught exceptions
            // are logged and leave the stub null and the result false; a failed cast is not caught
            // and propagates out of the constructor.
            this.mobjRMIOpenPoint = (RMIOpenPoint)Naming.lookup(this.msRMIServer);
            lbConnected = true;

        } catch (MalformedURLException murle) {

            AppLogger.logger.error("Malformed URL Exception: " + murle);
        }
        catch (RemoteException re) {
            System.out.println("here=" + re.getMessage());
            AppLogger.logger.error("Remote Exception: " + re);
        }
        catch (NotBoundException nbe) {

            AppLogger.logger.error("Not Bound Exception: " + nbe);
        }

        return lbConnected;
    }

    /**
     * isConnected method used to return whether or not we are connected.
     */
    public boolean isConnected() {

        return mbIsConnected;
    }

    /**
     * setElement method used to set XMLElement for this session
     */
    private void setElement() throws Exception {

        this.miCurrentStep = CommonRtns.atoi((String)this.mobjHTTPParmset.getHTTPParameters().get("S"));

        this.mobjXMLElement = super.getXMLElement(miCurrentStep);
    }
}
