package com.ralrazo.openpoint;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 *
 *Listener that cleans up the result pool when it is bound to or unbound
 *from a session.
 *
 */
public class AppResultPoolCleanup implements HttpSessionBindingListener
{
	private final static String MS_CLASSNAME = "AppResultPoolCleanup";

	/**
	* ServletContext object
	*/
	ServletContext mobjServletContext = null;

	/**
	 * Reference to AppGlobal
	 */
	AppGlobal mobjAppGlobal = null;

	public AppResultPoolCleanup(AppGlobal aobjAppGlobal)
	{
		mobjAppGlobal = aobjAppGlobal;
		// getHttpServlet must already return a servlet here, otherwise the constructor raises an
		// exception.
		mobjServletContext = mobjAppGlobal.getHttpServlet().getServletContext();
	}


	/**
	 *
	* When bound to a new HttpSession nothing is done: invalidating the result pool here
	* would flush every other user's results.
	*/
	public void valueBound(HttpSessionBindingEvent aobjHttpSessionBindingEvent)
	{
	}//end valueBound




	/**
	 *
	 *When a session is unbound from the HttpSession, this method needs to be
	 *implemented to clear results from the object related to the the user
	 *session.
	 *
	 */
	public void valueUnbound(HttpSessionBindingEvent aobjHttpSessionBindingEvent)
	{


		//set status to inactive
		AppManager lobjAppManager = AppManager.getInstance();
		// The session is marked inactive before cleanup, so a failure in cleanup does not stop the
		// status change.
		lobjAppManager.setSessionInactive(aobjHttpSessionBindingEvent.getSession().getId());


		//called when the session ends due to timeout or if the user logs off and
		//we invalidate the session
		msAppResultPoolCleanup();

	}//end valueUnbound




	/**
	 *
	 * Method to invalidate results in the pool that are old
	 *
	 */
	private void msAppResultPoolCleanup()
	{
		try
		{
			AppResultPool lobjAppResultPool = mobjAppGlobal.getAppResultPool();
			// Only removes entries past the idle limit; entries for the ending session that are
			// still recent stay. Exceptions are swallowed so unbinding never fails.
			lobjAppResultPool.gsInvalidateResults();
		}
		catch(Exception lobjException)
		{
		}
	}




	/**
	 *
	 *
	 * Method used to invalidate the entire result pool
	 *
	 */
	private void msCheckAppResultPoolLCD()
	{
		try
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msCheckAppResultPoolLCD", 0L, 0, "msCheckAppResultPoolLCD called.", null, null);
			AppResultPool lobjAppResultPool = mobjAppGlobal.getAppResultPool();
			lobjAppResultPool.gsCheckResultPoolLCD();
		}
		catch(Exception lobjException)
		{
		}
	}//end msCheckAppResultPoolLCD


}//end class
