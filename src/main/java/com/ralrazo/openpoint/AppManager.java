/*
 * Keeps one process-wide registry, reached through getInstance, that maps each servlet name to a
 * shared AppGlobal and each servlet name to a table of its AppSession objects keyed by session ID.
 * Callers take an AppGlobal with the two-argument getAppGlobalInstance, which creates it on first
 * use and counts one user per call, and later look it up by name alone. Each gsRelease call takes
 * one user away. When the count reaches zero it marks every session inactive, releases every
 * AppGlobal and clears all static state, so the next getInstance builds a fresh manager.
 */
package com.ralrazo.openpoint;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;

/**
 * <p>Title: AppManager class</p>
 *
 *
 *
 */

public class AppManager implements Serializable 
{

	//----------------------------------------------------------------------
	// Class constants
	//----------------------------------------------------------------------
	private final static String MS_CLASSNAME = "AppManager";


	//----------------------------------------------------------------------
	// Static variables
	//----------------------------------------------------------------------
	private static AppManager mobjAppManagerInstance = null;
	/**
	 * Counts two-argument getAppGlobalInstance calls minus gsRelease calls, across all servlets;
	 * the constructor resets it to zero.
	 */
	private static int miUsers;
	/**
	 * Servlet name to AppGlobal; static, so it outlives any instance reference, and a full release
	 * sets it to null.
	 */
	private static Hashtable mobjAppGlobalInstances = null;
	/**
	 * Servlet name to a Hashtable of session ID to AppSession, filled by putAppSession.
	 */
	private static Hashtable mobjSessionInstances = null;


	/**
	 * Private constructor
	 */
	private AppManager() 
	{

        //-- Initialize global AppGlobal instance
        if (mobjAppGlobalInstances == null) 
        {
            // The maps are created only when absent, but the user count is always reset, so a
            // rebuilt manager starts at zero users.
            mobjAppGlobalInstances = new Hashtable();
        }

        //-- Initialize sesssion instance
        if (mobjSessionInstances == null) 
        {
            mobjSessionInstances = new Hashtable();
        }

		miUsers = 0;

    }


	/**
	 * Returns instance of AppManager.
	 * @return object - AppManager instance.
	 */
	public synchronized static AppManager getInstance() 
	{

		// Lazy creation under the class lock; after gsRelease nulls the reference, this builds a
		// new manager with new maps.
		if (mobjAppManagerInstance == null)
		{
			mobjAppManagerInstance = new AppManager();
		}

		return mobjAppManagerInstance;

	}


	/**
	 * Returns instance of AppGlobal associated with servlet instance.
	 * @param @String - servlet name
	 * @param @HttpServlet - defines this AppGlobal instance
	 * @return object - AppGlobal instance for specified servlet.
	 * @throws Exception.
	 */
	public synchronized AppGlobal getAppGlobalInstance(String asServletName
													  ,HttpServlet aobjHttpServlet) throws Exception
	{

		AppGlobal lobjAppGlobalInstance = null;

		// An existing AppGlobal is reused and the passed servlet is ignored; otherwise the servlet
		// and name build a new one that is kept for later lookups.
		if (mobjAppGlobalInstances.containsKey(asServletName))
		{
			lobjAppGlobalInstance = (AppGlobal) mobjAppGlobalInstances.get(asServletName);
			if (AppLogger.isDeepDebug()) AppLogger.logger.debug("A global instance was found for servlet " + asServletName);
		}
		else
		{
			lobjAppGlobalInstance = new AppGlobal(this, aobjHttpServlet, asServletName);
			mobjAppGlobalInstances.put(asServletName, lobjAppGlobalInstance);
		}

		// Counted on every call, reuse included, so each call needs a matching gsRelease; two
		// servlets each calling once leave the count at 2.
		miUsers++;

        //-- Log this request to the openpoint log file
        lobjAppGlobalInstance.gsApplLogMessage(0, 
        									   MS_CLASSNAME, 
        									   "getAppGlobalInstance", 
        									   0L, 
        									   0, 
        									   "Servlet Name: " + asServletName + 
        									   " AppGlobal Instance Requested from AppManager. " + 
        									   "Number of Users: " + miUsers, 
        									   null, 
        									   null);

		return lobjAppGlobalInstance;

	}


	/**
	 * Returns instance of AppGlobal associated with servlet instance.
	 * @param @String - servlet name
	 * @return object - AppGlobal instance for specified servlet.
	 * @throws Exception.
	 */
	public synchronized AppGlobal getAppGlobalInstance(String asServletName) throws Exception
	{

		AppGlobal lobjAppGlobalInstance = null;

		// The static reference is null once gsRelease has torn down, even though this method runs
		// on an older instance.
		if (mobjAppManagerInstance == null)
		{
			throw new Exception("Error: AppManagerInstance does not exist.");
		}
		else
		{
			// Lookup only: unlike the two-argument form it never creates an entry and does not
			// change the user count.
			if (mobjAppGlobalInstances.containsKey(asServletName))
			{
				lobjAppGlobalInstance = (AppGlobal) mobjAppGlobalInstances.get(asServletName);
			}
			else
			{
				throw new Exception("Error: AppGlobal Instance does not exist for this servlet.");
			}
		}

		return lobjAppGlobalInstance;

	}


	/**
	 * Requests release of mobjAppManagerInstance.
	 */
	public synchronized void gsRelease(String asServletName) 
	{

		try
		{
		
			AppGlobal lobjAppGlobalInstance = null;

			// Teardown happens only when this call brings the count to zero or below; with 3
			// users, the first two calls just return.
			--miUsers;

			if (miUsers > 0) return;
			
			Enumeration lobjAppGlobalInstancesEnum = mobjAppGlobalInstances.elements(); 
            // Sessions are marked inactive before their map is dropped, because
            // setSessionInactiveAll reads mobjSessionInstances.
            setSessionInactiveAll();
            mobjSessionInstances = null;

			while (lobjAppGlobalInstancesEnum.hasMoreElements())
			{

				lobjAppGlobalInstance = (AppGlobal)lobjAppGlobalInstancesEnum.nextElement();
				// Each AppGlobal releases its own resources; the loop covers every servlet, not
				// only asServletName.
				lobjAppGlobalInstance.gsReleaseInstance();
				lobjAppGlobalInstance = null;
				
				AppLogger.logger.debug("Released reference to global instance. "
									 + "Number of Users: " + miUsers);
			}

			mobjAppGlobalInstances.remove(asServletName);
			mobjAppGlobalInstances = null;
			// Clearing the singleton makes the one-argument getAppGlobalInstance throw until
			// getInstance is called again.
			mobjAppManagerInstance = null;

			AppLogger.logger.info("Exiting OpenPoint normally: " + CommonRtns.gfsGetCurrentDateTime());
			AppLogger.logger.info("=====================================================");

		}
		catch (Exception lobjException)
		{
			// Any failure during teardown stops the remaining steps and is reported only as an
			// abnormal exit line in the log.
			try {
				AppLogger.logger.info("Exiting OpenPoint (Errors encountered during exit)");
				AppLogger.logger.info("=====================================================");
			}
			catch (Exception lobjABException) {}
		}

	}

    /**
     * Two-level store: the session goes into its servlet's table under its session ID, replacing
     * any earlier entry with the same ID, and the table is put back so a new servlet gets
     * registered.
     */
    public void putAppSession(AppSession aobjAppSession)
    {

        Hashtable lobjAppSessions = null;

        if (mobjSessionInstances.containsKey(aobjAppSession.getServletName()))
        {
            //-- Get
            lobjAppSessions = (Hashtable)mobjSessionInstances.get(aobjAppSession.getServletName());
        }
        else
        {
            //-- New
            lobjAppSessions = new Hashtable();
        }

        //-- Add session to servlet session hash
        lobjAppSessions.put(aobjAppSession.getSessionID(), aobjAppSession);

        //-- Add servlet session hash
        mobjSessionInstances.put(aobjAppSession.getServletName(), lobjAppSessions);

    }


    public void setSessionInactive(String asSessionID)
    {

        Hashtable lobjServletSessionInfo = null;
        AppSession lobjAppSession = null;

        // The session ID is searched in every servlet's table, so a session held under several
        // servlets is marked inactive in each; the object stays in its table.
        Enumeration lobjSessionInstancesEnum = mobjSessionInstances.keys();
        while (lobjSessionInstancesEnum.hasMoreElements())
        {
            lobjServletSessionInfo = (Hashtable)mobjSessionInstances.get(lobjSessionInstancesEnum.nextElement());
            if (lobjServletSessionInfo.containsKey(asSessionID))
            {
                lobjAppSession = (AppSession)lobjServletSessionInfo.get(asSessionID);
                lobjAppSession.setInactive();
                lobjServletSessionInfo.put(lobjAppSession.getSessionID(), lobjAppSession);
            }

        }
    }


    public void setSessionInactiveAll()
    {

        Hashtable lobjServletSessionInfo = null;
        AppSession lobjAppSession = null;

        // Marks every session of every servlet inactive without removing any; gsRelease needs this
        // to run before the map is nulled.
        Enumeration lobjSessionInstancesEnum = mobjSessionInstances.keys();
        while (lobjSessionInstancesEnum.hasMoreElements())
        {
            lobjServletSessionInfo = (Hashtable)mobjSessionInstances.get(lobjSessionInstancesEnum.nextElement());

            Enumeration lobjServletSessionInfoEnum = lobjServletSessionInfo.keys();
		    while (lobjServletSessionInfoEnum.hasMoreElements())
		    {
		        lobjAppSession = (AppSession)lobjServletSessionInfo.get((String)lobjServletSessionInfoEnum.nextElement());
		        lobjAppSession.setInactive();
		        lobjServletSessionInfo.put(lobjAppSession.getSessionID(), lobjAppSession);
		    }
            
        }
        
    }


    public Hashtable getSessionInfo()
    {
        // Returns the live map itself, so callers see later changes; it is null after a full
        // release.
        return mobjSessionInstances;
    }

}
