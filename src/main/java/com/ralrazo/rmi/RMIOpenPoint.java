package com.ralrazo.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
* RMIOpenPoint Public Interface - Defines a public RMI Server Interface.
*
*/
public interface RMIOpenPoint extends Remote {


    // Methods

    /**
    * Start method used to start remote server.
    *
    * @return                 boolean if server started.
    * @exception        RemoteException If communication exception occurs.
    */
    public boolean start() throws RemoteException;

    /**
    * Stop method used to stop remote server.
    *
    * @return                    boolean if server stopped.
    * @exception        RemoteException If communication exception occurs.
    */
    public boolean stop() throws RemoteException;

    /**
    * getStatus method used to get current server status.
    *
    * @return             int current server status.
    * @exception        RemoteException If communication exception occurs.
    */
    public int getStatus() throws RemoteException;

    /**
    * setProperty method used to set a property of a process at server.
    *
    * @param asProcessID      String of process the property belongs to.
    * @param asPropertyName     String name of property to set.
    * @param aObjProperty     Object to set object to.
    * @return                 boolean if property set.
    * @exception        RemoteException If communication exception occurs.
    */
    public boolean setProperty(String  asProcessID, String  asPropertyName, Object aObjProperty) throws RemoteException;

    /**
    * getProperty method used to get a global property.
    *
    * @param asPropertyName     String of property to return.
    * @return                 Object of property set
    * @exception        RemoteException If communication exception occurs.
    */
    public Object getProperty(String  asProcessID, String  asPropertyName) throws RemoteException;

    /**
    * getError method used to get last process error.
    *
    * @param asProcessID     Process name of requested process.
    * @return                 String of error or null if no error.
    * @exception        RemoteException If communication exception occurs.
    */
    public String getError(String  asProcessID) throws RemoteException;

    /**
     * loadProcess method used to load a Process by name into memory.
     *
     * @param       asProcessID String of process requesting load.
     * @return                 boolean if process loaded.
     * @exception        RemoteException If communication exception occurs.
     */
     public boolean loadProcess( String asProcessID ) throws RemoteException;

    /**
    * runProcess method used to run a server process by name.
    *
    * @param        asProcessID      String of process to run.
    * @return                 boolean if process ran.
    * @exception        RemoteException If communication exception occurs.
    */
    public boolean runProcess(String asProcessID) throws RemoteException;

    /**
    * isRunning method used to check if a process is running.
    *
    * @param        asProcessID      String of process to check.
    * @return                 boolean if process is running.
    * @exception        RemoteException If communication exception occurs.
    */
    public boolean isRunning(String  asProcessID) throws RemoteException;

    /**
     * unloadProcess method used to unload a server process by name.
     *
     * @param asProcessID String of process to unload.
     * @return                 boolean if process unloaded.
     * @exception        RemoteException If communication exception occurs.
     */
    public boolean unloadProcess(String asProcessID) throws RemoteException;

    /**
    * getLastServerError method used to return last error on server.
    *
    * @return             String of last error.
    * @exception        RemoteException If communication exception occurs.
    */
    public String getLastServerError() throws RemoteException;

    /**
    * getActiveProcesses method used to get all active processes.
    *
    * @return             Map of all Active processes running on RMI Server.
    * @exception        RemoteException If communication exception occurs.
    */
    public Map getActiveProcesses() throws RemoteException;
}
