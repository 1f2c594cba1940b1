package com.ralrazo.openpoint;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.xml.XMLElement;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 *Class to hold cached result sets.
 *
 */
public class AppResultPool implements Serializable
{
	private static final String MS_CLASSNAME = "AppResultPool";

	/**
	*  Date that the data (database) was last changed.
	*/
	private String msDataLastChangedDate = null;

	/**
	*  Cached Results
	*/
	private Hashtable mobjResultPool = null;

	/**
	 * Reference to the App Global object
	 *
	 */
	private AppGlobal mobjAppGlobal = null;

	/**
	 * SessionIDs with the date they were added
	 */
	private Hashtable mobjSessionIDPool = null;


	/**
	 *
	 * Constructor
	 *
	 * @param aobjAppGlobal
	 * @throws Exception
	 */
	public AppResultPool(AppGlobal aobjAppGlobal)
		throws Exception
	{
		// The pool is created before the invalidation below so that msInvalidateResultPool finds a
		// non-null table; it starts empty, so only the SessionID pool and sylk files are touched
		// at startup.
		mobjResultPool = new Hashtable();
		mobjAppGlobal = aobjAppGlobal;


		// Removes every .xls file left in the SylkOutput folder under the main HTML path, whatever
		// session wrote it, because no SessionID pool exists yet to target them one by one.
		msKillAllSylkOutput();		//kill all previous session's sylk output


		// Leaves the pool empty with no SessionID pool, so the first gsAddSessionID call creates a
		// new one.
		gsCheckResultPoolLCD();			//invalidate the result pool
	}//end AppResultPool()




	/**
	 *
	 * Function to return the size of the Result Pool.
	 *
	 * @return The size of the result pool
	 */
	public int getSize()
	{
		return(mobjResultPool.size());
	}//end getSize




	/**
	 *
	 * Method to close open results.
	 *
	 */
	public void gsClose()
	{
		try
		{
			// Each cached entry is closed but stays in the pool, so getSize and
			// isResultsetAvailable report the same as before the call.
			Enumeration lobjSessionResultsEnum = mobjResultPool.elements();
			RPSessionResults lobjRPSessionResults = null;

			while(lobjSessionResultsEnum.hasMoreElements())
			{
				lobjRPSessionResults = (RPSessionResults) lobjSessionResultsEnum.nextElement();
				lobjRPSessionResults.gsClose();
				lobjRPSessionResults = null;
			}//end while

			if(AppLogger.logger.isDebugEnabled())
				AppLogger.logger.debug("Close Called. Result Pool Released.");


			//remove any sylk output files
			if(mobjSessionIDPool != null)
			{
				// The SessionID pool is not cleared here, so a later invalidation can try to
				// delete the same sessions' files again.
				Enumeration lobjSessionIDPoolEnum = mobjSessionIDPool.keys();

				while(lobjSessionIDPoolEnum.hasMoreElements())
				{
					msKillSylkOutput((String) lobjSessionIDPoolEnum.nextElement());
				}//end while
			}//end if

		}
		catch(Exception lobjException)
		{
			// Any failure stops the loop, so entries after the failing one stay open and their
			// sylk files remain; the exception is only logged.
			AppLogger.logger.error("Unable to close App Result Pool.");
		}
	}// end gsClose()




	/**
	 *
	 *Method to add a new SessionID to the SessionID Pool
	 *
	 * @param asSessionID
	 */
	public void gsAddSessionID(String asSessionID)
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsAddSessionID", 1L, 2, "Adding a SessionID: " + asSessionID, null, null);

		if (mobjSessionIDPool == null)
		{
			// Created lazily because msInvalidateResultPool sets this field back to null after
			// clearing it.
			mobjSessionIDPool = new Hashtable();
		}//end if

		// Re-adding an existing SessionID replaces its date, which restarts its expiry time in
		// gsInvalidateResults.
		mobjSessionIDPool.put(asSessionID, new Date());
	}




	/**
	 * Method to invalidate the entire pool and all its contents
	 *
	 */
	public void gsInvalidateResultPool()
	{
		msInvalidateResultPool();
	}//end gsInvalidateResultPool




	/**
	 *
	 * Method that invalidates the whole result pool so that cached results
	 * are reread.
	 *
	 */
	public void gsCheckResultPoolLCD()
	{
		// Invalidates the whole pool every time; msDataLastChangedDate is never read, so no change
		// date is compared.
		msInvalidateResultPool();


	}//end gsCheckResultPoolLCD




 	/**
 	 *
 	 * Method that:
 	 *	Checks the Results Pool to see if the results key exist.
 	 */
	public boolean isResultsetAvailable(SessionResultsKey aobjSessionResultsKey)
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "isResultsetAvailable", 0L, 0, "isResultsetAvailable Called.", null, null);

		// Matches on the string key only, so two SessionResultsKey objects with the same getKey
		// value share one cached entry.
		return(mobjResultPool.containsKey(aobjSessionResultsKey.getKey()));
	}




	/**
	 *
	 * Method to invalidate all results based upon a session key.
	 *
	 * @param aobjSessionResultsKey
	 */
	public void gsInvalidateResult(SessionResultsKey aobjSessionResultsKey)
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResult", 0L, 0, "gsInvalidateResult Method Called.", null, null);

		Vector lobjKeysToRemove = new Vector();

		//if the key exists, add it to the removal list
		if(mobjResultPool.containsKey(aobjSessionResultsKey.getKey()))
		{
			// At most one key is queued; a missing key leaves the vector empty and
			// msInvalidateResults then removes nothing.
			lobjKeysToRemove.addElement(aobjSessionResultsKey.getKey());
		}//end if

		//not needed since only 1 element would have been added to the vector
		if(lobjKeysToRemove != null)
		{
			msInvalidateResults(lobjKeysToRemove);
		}//end if

		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResult", 0L, 2, "Invalidate Result Call Complete against key: " + aobjSessionResultsKey.getKey(), null, null);
	}//end gsInvalidateResult




	/**
	 *
	 * Method to invalidate all "old" results in the results pool based
	 * on the session invalidation time.
	 *
	 */
	public void gsInvalidateResults()
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResults", 0L, 0, "gsInvalidateResults Method Called.", null, null);

		if(mobjResultPool == null)
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResults", 0L, 0, "No Results to Invalidate", null, null);
			return;
		}//end if

		Vector lobjKeysToRemove = null;
		RPSessionResults lobjRPSessionResults = null;

		Enumeration lobjResultPool = mobjResultPool.elements();
		while(lobjResultPool.hasMoreElements())
		{
			lobjRPSessionResults = (RPSessionResults) lobjResultPool.nextElement();

			if(lobjRPSessionResults != null)
			{
				Date lobjLastUsedDate = lobjRPSessionResults.getLastUsedDate();
				Date lobjNow = new Date();
				float liNumMins = 0;
				// Minutes since the entry was last used, taking the third argument as the unit
				// selector; with a limit of 30, an entry idle for 31 minutes is removed and one
				// idle for exactly 30 is kept.
				liNumMins = CommonRtns.gffltDateDiff(new Date(),
					                              lobjLastUsedDate,
					                              2);

				if(liNumMins > mobjAppGlobal.getSessionInvalidMins())
				{
					if(lobjKeysToRemove == null) lobjKeysToRemove = new Vector();

					mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResults", 0L, 0, "*-* gsInvalidateResults " + mobjAppGlobal.getSessionInvalidMins() + " Minutes Has Expired.", null, null);

					// Keys are collected first and removed after the loop, because removing from
					// the Hashtable while enumerating it would break the enumeration.
					lobjKeysToRemove.addElement(lobjRPSessionResults.getSessionResultsKey().getKey());
				}
			}//end if
		}//end while


		if(lobjKeysToRemove != null)
		{
			msInvalidateResults(lobjKeysToRemove);

			lobjKeysToRemove.removeAllElements();
			// Set to null so the SessionID loop below starts its own removal list instead of
			// adding to the result keys.
			lobjKeysToRemove = null;
		}//end if


		// remove any SessionID that has been in the pool longer than the session invalidation time
		// - note: this is necessary since we could get a build up of all the SessionIDs in the pool
		if(mobjSessionIDPool != null)
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResults", 0L, 0, "Checking SessionID Pool...", null, null);

			Date lobjCheckDate = null;
			Enumeration lobjSessionIDEnum = mobjSessionIDPool.keys();
			float liNumMins = 0.0f;
			CommonRtns lobjCommonRtns = mobjAppGlobal.getCommonRtns();

			while(lobjSessionIDEnum.hasMoreElements())
			{
				String lsSessionID = (String) lobjSessionIDEnum.nextElement();

				lobjCheckDate = (Date) mobjSessionIDPool.get(lsSessionID);
				// Measured from when the ID was added or last re-added, not from its last use, so
				// an active session's files are deleted once that age passes the limit.
				liNumMins = CommonRtns.gffltDateDiff(new Date(), lobjCheckDate, 2);

				if( liNumMins > mobjAppGlobal.getSessionInvalidMins() )
				{
					mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResults", 0L, 0, "Number of Minutes: " + liNumMins + "; Session Mins to Invalidate: " + mobjAppGlobal.getSessionInvalidMins(), null, null);

					//remove any sylk output for this session
					msKillSylkOutput(lsSessionID);


					if(lobjKeysToRemove == null) lobjKeysToRemove = new Vector();

					lobjKeysToRemove.addElement(lsSessionID);
				}//end if
			}//end while

			if(lobjKeysToRemove != null)
			{
				Enumeration lobjKeysToRemoveEnum = lobjKeysToRemove.elements();
				String lsKeyToRemove = null;

				while(lobjKeysToRemoveEnum.hasMoreElements())
				{
					lsKeyToRemove = (String) lobjKeysToRemoveEnum.nextElement();
					// Removing only SessionIDs from this pool does not touch cached results; those
					// expire separately through the loop above.
					mobjSessionIDPool.remove(lsKeyToRemove);
				}//end while
			}//end if
		}//end if


		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gsInvalidateResults", 0L, 0, "Call Complete.", null, null);
	}//end gsInvalidateResults





	/**
	 *
	 *Method that does the invalidation of the results pool. Removes and
	 *invalidates all results and clears the SessionID pool.
	 *
	 */
	private void msInvalidateResultPool()
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResultPool", 0L, 0, "msInvalidateResultPool Method Called.", null, null);

		if(mobjResultPool == null)
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResultPool", 0L, 0, "No Results to Invalidate", null, null);
			return;
		}//end if

		Vector lobjKeysToRemove = null;

		// The keys are copied into a vector first so that msInvalidateResults can remove entries
		// without changing a live enumeration.
		Enumeration lobjResultPool = mobjResultPool.keys();
		while(lobjResultPool.hasMoreElements())
		{
			if(lobjKeysToRemove == null) lobjKeysToRemove = new Vector();
			lobjKeysToRemove.addElement(lobjResultPool.nextElement());
		}//end while

		if(lobjKeysToRemove != null)
		{
			msInvalidateResults(lobjKeysToRemove);
		}//end if


		//remove all SessionID pools
		if(mobjSessionIDPool != null)
		{
			//remove any sylk output files
			Enumeration lobjSessionIDPoolEnum = mobjSessionIDPool.keys();

			while(lobjSessionIDPoolEnum.hasMoreElements())
			{
				msKillSylkOutput((String) lobjSessionIDPoolEnum.nextElement());
			}//end while

			mobjSessionIDPool.clear();
			// Setting this to null, not just clearing it, makes gsClose and gsInvalidateResults
			// skip the SessionID step until a new ID is added.
			mobjSessionIDPool = null;
		}//end if


		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResultPool", 0L, 0, "Result Pool Invalidated.", null, null);
	}// end msInvalidateResultPool()




	/**
	 *
	 *Helper Method to delete a sylk file
	 *
	 * @param asSessionID
	 */
	private void msKillSylkOutput(String asSessionID)
	{
		// Only the log message depends on deep debug; the session's files are always deleted.
		if(AppLogger.isDeepDebug())
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msKillSylkOutput", 0L, 0, "msKillSylkOutput Called for SessionID: " + asSessionID, null, null);
		}//end if

			CommonRtns lobjCommonRtns = mobjAppGlobal.getCommonRtns();
			// The boolean and pattern arguments pass the SessionID as the match, unlike the "xls"
			// extension used in msKillAllSylkOutput, so one session's files are selected.
			String [] lsDelFileList = lobjCommonRtns.gfsGetFileList(mobjAppGlobal.getMainHTMLPath() + "SylkOutput\\", true, asSessionID);
			if(lsDelFileList == null)
			{
				return;
			}//end if

			for(int liSub = 0; liSub < lsDelFileList.length; liSub++)
			{
				CommonRtns.gsDelFile(lsDelFileList[liSub]);
				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msKillSylkOutput", 0L, 2, lsDelFileList[liSub] + " Sylk output file deleted", null, null);
			}//end for
	}// end msKillSylkOutput()




	/**
	 *
	 *Helper Method to delete all pending sylk files
	 *
	 */
	private void msKillAllSylkOutput()
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msKillAllSylkOutput", 0L, 0, "msKillAllSylkOutput Called.", null, null);


		// only remove *.xls files from this directory
		CommonRtns lobjCommonRtns = mobjAppGlobal.getCommonRtns();
		String [] lsDelFileList = lobjCommonRtns.gfsGetFileList(mobjAppGlobal.getMainHTMLPath() + "SylkOutput\\", false, "xls");
		// A null list means nothing to delete, for example when the folder cannot be read.
		if(lsDelFileList == null)
		{
			return;
		}//end if

		for(int liSub = 0; liSub < lsDelFileList.length; liSub++)
		{
			CommonRtns.gsDelFile(lsDelFileList[liSub]);
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msKillAllSylkOutput", 0L, 2, lsDelFileList[liSub] + " Sylk output file deleted", null, null);
		}//end for
	}// End KillAllSylkOutput




	/**
	 *
	 *Method used to invalidate the results pool based on a
	 *vector containing keys to remove from the pool.
	 *
	 *@Param aobjKeysToRemove
	 *
	 */
	private void msInvalidateResults(Vector aobjKeysToRemove)
	{
		String lsKeytoRemove = null;
		RPSessionResults lobjRPSessionResults = null;
		if(aobjKeysToRemove != null)
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResults", 0L, 2, "*-* Number of Keys to Remove: " + aobjKeysToRemove.size(), null, null);

			Enumeration lobjKeys = aobjKeysToRemove.elements();
			while(lobjKeys.hasMoreElements())
			{
				lsKeytoRemove = (String) lobjKeys.nextElement();

				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResults", 0L, 2, "Key to Remove: " + lsKeytoRemove, null, null);
				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResults", 0L, 2, "*-* Result Pool Size - BEFORE: " + mobjResultPool.size(), null, null);

				// Removing an absent key returns null, so repeated or unknown keys are skipped
				// without error.
				lobjRPSessionResults = (RPSessionResults) mobjResultPool.remove(lsKeytoRemove);

				if(lobjRPSessionResults != null)
				{
					mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResults", 0L, 2, "*-* Object removed from pool: " + lobjRPSessionResults.getSessionResultsKey().getKey(), null, null);

					// Removed before invalidating, so another lookup for this key misses the pool
					// and reloads rather than getting a half-invalidated entry.
					lobjRPSessionResults.gsInvalidate();

					lobjRPSessionResults = null;
				}//end if

				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msInvalidateResults", 0L, 2, "*-* Result Pool Size - AFTER: " + mobjResultPool.size(), null, null);
			}//end while


			if(aobjKeysToRemove != null)
			{
				// Empties the caller's vector as well, so callers must not reuse its contents
				// after this call.
				aobjKeysToRemove.removeAllElements();
				aobjKeysToRemove = null;
			}

			lobjKeys = null;
		}//end if

	}// end msInvalidateResults()






	/**
	 *
	 *Method that returns a result set to caller. If the caller requests a specific
	 *result set in the cache then simply return it. Otherwise return the first page
	 *of the requested cached result set.
	 *
	 * @param aobjDBObject
	 * @param aobjSessionResultsKey
	 * @param aiNumberOfLinesPerPage
	 * @return Result Object.
	 * @throws Exception
	 */
	public RPSessionResults gobjGetResults(DBObject aobjDBObject,
						SessionResultsKey aobjSessionResultsKey,
						 int aiNumberOfLinesPerPage)
			throws Exception
	{
		if(mfbRetrieveResults(aobjDBObject, aobjSessionResultsKey, aiNumberOfLinesPerPage))
		{
			// Not null after a true return, because mfbRetrieveResults either finds the key or
			// puts an entry under it.
			RPSessionResults lobjRPSessionResults = (RPSessionResults) mobjResultPool.get(aobjSessionResultsKey.getKey());

			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfobjGetResults", 0L, 0, "gfobjGetCachedResults: Found: " + lobjRPSessionResults.toString(), null, null);

			//reset the object
			lobjRPSessionResults.gsResetOnRetrieve(-1);

			return(lobjRPSessionResults);
		}
		else
		{
			return(null);
		}//end if
	}




	/**
	 *
	 *Method that returns a result set to caller. If the caller requests a specific
	 *result set in the cache then simply return it. Otherwise return the first page
	 *of the requested cached result set.
	 *
	 * @param aobjDBObject
	 * @param aobjSessionResultsKey
	 * @param aiPageNum
	 * @param aiNumberOfLinesPerPage
	 * @return Result Object.
	 * @throws Exception
	 */
	public RPSessionResults gobjGetResults(DBObject aobjDBObject,
						SessionResultsKey aobjSessionResultsKey,
						int aiPageNum,
						int aiNumberOfLinesPerPage)
			throws Exception
	{
		if(mfbRetrieveResults(aobjDBObject, aobjSessionResultsKey, aiNumberOfLinesPerPage))
		{
			RPSessionResults lobjRPSessionResults = (RPSessionResults) mobjResultPool.get(aobjSessionResultsKey.getKey());

			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "gfobjGetResults", 0L, 0, "gfobjGetCachedResults: FOUND EM: " + lobjRPSessionResults.toString(), null, null);

			//reset the object
			lobjRPSessionResults.gsResetOnRetrieve(aiPageNum);

			return(lobjRPSessionResults);
		}
		else
		{
			return(null);
		}//end if
	}




	/**
	 *
	 * Helper method used to dump or report some info on the contents of the
	 * result pool (for debugging).
	 *
	 */
	private void msDumpData()
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData", 0L, 0, "Number of Results in Pool: " + mobjResultPool.size(), null, null);
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData", 0L, 0, "mobjResultPool: " + mobjResultPool.toString(), null, null);


		// Runs after the two log lines that already call mobjResultPool, so it cannot stop a null
		// pool from raising an exception.
		if(mobjResultPool == null)
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData", 0L, 0, "No Data Found to Dump.", null, null);
			return;
		}//end if


		Enumeration lobjResultPool = mobjResultPool.keys();
		while(lobjResultPool.hasMoreElements())
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msDumpData", 0L, 0, "KEYS: " + lobjResultPool.nextElement(), null, null);
		}//end while
	}// end msDumpData




	/**
	 *
	 *Method to retrieve cached results. If the cached results do not exist then go
	 *get the results and save it in the pool.
	 *
	 *@param aobjDBObject
	 *@param aobjSessionResultsKey
	 *@param aiNumberOfLinesPerPage
	 *@return true once the results are in the pool.
	 *
	 */
	private boolean mfbRetrieveResults(DBObject aobjDBObject,
					SessionResultsKey aobjSessionResultsKey,
					int aiNumberOfLinesPerPage)
			throws Exception
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mfbRetrieveResults", 0L, 0, "gfbSaveCachedResults Method Called.", null, null);

		SQLResultSet lobjResultSet = null;

		try
		{
 			XMLElement lobjXMLElement = aobjSessionResultsKey.getXMLElement();

			//use the cached results if the element has no query, caching is on
			//and the results are already in the pool
			if(!lobjXMLElement.hasQuery())
			if(aobjSessionResultsKey.getXMLElement().getCacheResults())
			if(isResultsetAvailable(aobjSessionResultsKey))
			{
				mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mfbRetrieveResults", 0L, 0, "*-*-* Cached Result Set Found", null, null);

				return(true);
			}//end if


			// The data provider must not be null, or equals raises an exception that is rethrown
			// below.
			if((aobjSessionResultsKey.getDataProvider()).equals("java"))
			{
				lobjResultSet = aobjDBObject.executeSelectJava(aobjSessionResultsKey);
			}
			else
			{
				lobjResultSet = aobjDBObject.executeSelectSP(aobjSessionResultsKey.getSQL(), aobjSessionResultsKey.getParms(), aobjSessionResultsKey.getNumParms());
			}//end if

			//create the results to add
			RPSessionResults lobjRPSessionResults = new RPSessionResults(mobjAppGlobal,
										aobjSessionResultsKey,
										aobjDBObject,
										lobjResultSet,
										aiNumberOfLinesPerPage);

			//add it to the result pool
			msAddResultsetToPool(lobjRPSessionResults);

			return(true);
		}
		catch(Exception lobjException)
		{
			mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "mfbRetrieveResults", 1L, 3, "Unable to retrieve results.", lobjException, null);

			// The rethrow keeps only the message, so the original exception type and stack are
			// lost to the caller; they are logged just above.
			throw new Exception(lobjException.getMessage());
		}//end try
	}// end mfbRetrieveResults()

	/**
	 *
	 *This method will add the result set to the pool and will ensure
	 *no two result sets with the same key (i.e. INSTANCE) res created.
	 *
	 *@param aobjResults
	 */
	private void msAddResultsetToPool(RPSessionResults aobjResults)
	{
		mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "msAddResultsetToPool", 0L, 0, "gsAddResultsetToPool Method Called.", null, null);

		// put would replace the mapping anyway; the old RPSessionResults is invalidated before
		// it is replaced.
		if(mobjResultPool.containsKey(aobjResults.getSessionResultsKey().getKey()))
		{
			((RPSessionResults) mobjResultPool.remove(aobjResults.getSessionResultsKey().getKey())).gsInvalidate();
		}//end if

		mobjResultPool.put(aobjResults.getSessionResultsKey().getKey(), aobjResults);
	}//end msAddResultsetToPool


}//end class
