package com.ralrazo.openpoint;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 *
 * Class used to store session information.
 *
 */
public class AppSession
{
	private final static String MS_CLASSNAME = "AppSession";


	/**
	 * Hash table to hold session info
	 */
	private Hashtable mobjSessionParms = null;

	/**
	 *  The servlet that added the Hash Table info
	 */
	private String msServletName = null;

	/**
	 * Unique identifier (provied by Tomcat & generated) that tracks
	 * sessions
	 */
	private String msSessionID = null;

	/**
	 * Indicates that the session is active or not active.
	 */
	 private boolean mbActive = true;


	/**
	 *
	 * Constructor
	 *
	 * @param asServletName
	 * @param aobjHttpSession
	 */
	public AppSession(String asServletName,
				HttpSession aobjHttpSession)
	{
		HttpSession lobjHttpSession = null;

		try
		{
			if(aobjHttpSession != null)
			{
				msServletName = asServletName;
				lobjHttpSession = aobjHttpSession;
			}//end if


			// A null HttpSession causes an exception here that is caught below, leaving the
			// parameter table null so later getters raise an exception.
			msSessionID = lobjHttpSession.getId();

		    mobjSessionParms = new Hashtable();
			mobjSessionParms.put("ServletName", 		msServletName);
			mobjSessionParms.put("SessionID", 			msSessionID);
			mobjSessionParms.put("CreationTime",		CommonRtns.gfsGetDateFromGMT(lobjHttpSession.getCreationTime()));
			mobjSessionParms.put("UpdateDateTime",		CommonRtns.gfsGetCurrDate());
			mobjSessionParms.put("LastAccessTime",		CommonRtns.gfsGetDateFromGMT(lobjHttpSession.getLastAccessedTime()));
			// getMaxInactiveInterval is in seconds and the access time in milliseconds; an
			// interval of 1800 adds 1,800,000 ms. A negative interval, meaning no timeout, gives a
			// time earlier than the last access.
			mobjSessionParms.put("TimeToInactive",		CommonRtns.gfsGetDateFromGMT(lobjHttpSession.getLastAccessedTime() + (lobjHttpSession.getMaxInactiveInterval() * 1000)));
			mobjSessionParms.put("Active", 				"Yes");

			Enumeration lobjSessionEnum = lobjHttpSession.getAttributeNames();
			String lsAttrName = null;

			while(lobjSessionEnum.hasMoreElements())
			{
				lsAttrName = (String) lobjSessionEnum.nextElement();
				// Session attributes are stored under their own names and can overwrite the fixed
				// entries above, such as "Active", if the names match.
				mobjSessionParms.put(lsAttrName, lobjHttpSession.getAttribute(lsAttrName));
			}//end while

			mbActive = true;
		}
		catch(Exception lobjException)
		{
			System.out.println("Error: " + MS_CLASSNAME + ": " + lobjException.toString());
		}
	}




	/**
	 *
	 * Returns status if session is active.
	 *
	 * @return if active
	 */
	public boolean isActive()
	{
		return(mbActive);
	}//end isActive()




	/**
	 *
	 *Method to set session to inactive
	 *
	 */
	public void setInactive()
	{
		mbActive = false;
		mobjSessionParms.put("Active", "No");
	}// end setInactive()




	/**
	 *
	 *Method to return all keys belonging to hashmap
	 *
	 * @return keys
	 */
	public String[] getSessionKeys()
	{
		// The array is sized from the table, so it fits only while no other thread changes the
		// table during the loop.
		String [] lsKeys = new String[mobjSessionParms.size()];
		int liSub = 0;

		for(Enumeration lobjKeys = mobjSessionParms.keys(); lobjKeys.hasMoreElements();)
		{
			lsKeys[liSub++] = (String) lobjKeys.nextElement();
		}//end for

		return(lsKeys);
	}




	/**
	 *
	 *Method to return a session data using the unique key
	 *
	 * @param asSessionKey
	 * @return session info
	 */
	public String getSessionData(String asSessionKey)
	{
		//if the element IS a string then return it
		if((mobjSessionParms.get(asSessionKey)) instanceof String)
		{
			// Values that are not strings, including missing keys, return a fixed placeholder, so
			// a null result is never returned.
			return((String) mobjSessionParms.get(asSessionKey));
		}
		else
		{
			return("*-* Object *-*");
		}//end if
	}//end getSessionData




	/**
	 *
	 * Method used to return servlet name
	 *
	 * @return servlet name
	 */
	public String getServletName()
	{
		return(msServletName);
	}

	/**
	 *
	 *Method used to return Session ID
	 *
	 * @return sessionid
	 */
	public String getSessionID()
	{
		return(msSessionID);
	}




	/**
	 *
	 * Used for logging any session info to a file. This method should be
	 * updated if needed to provide more/less info.
	 *
	 * @param aobjAppGlobal
	 */
	public void gsDumpSessionInfo(AppGlobal aobjAppGlobal)
	{
		AppLogger.logger.info("Servlet Name: " + msServletName + "; Session Info:");

		Enumeration lobjKeys = mobjSessionParms.keys();
		AppLogger.logger.info("Number of Keys: " + mobjSessionParms.size());

		while(lobjKeys.hasMoreElements())
		{
			String lsKey = (String) lobjKeys.nextElement();
			AppLogger.logger.info("   " + lsKey + " = " + this.getSessionData(lsKey));
		}//end while
	}// end gsDumpSessionInfo


}//end public class
