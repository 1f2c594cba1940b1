package com.ralrazo.openpoint;

import java.util.Hashtable;

/**
 * Collects drill link parameters keyed by their single-digit order position and joins them into a
 * query string in that order.
 */
public class SQLParm 
{
	private Hashtable mobjParms = null;

	//----------------------------------------------------------------
	//	Description:	Add a Parm for Use With Drill Link
	//----------------------------------------------------------------
	public void addSQLParm(String asParm, String asData)
	{
		if (mobjParms == null)
		{
			mobjParms = new Hashtable();
		}

		add(asParm, asData);		
	}	//-- End addSQLParm

	//----------------------------------------------------------------
	//	Description:	get the drill down link.
	//----------------------------------------------------------------
	public String getLink()
	{
		StringBuffer lobjStringBuffer = new StringBuffer();
		
		int liOrdPos = 1;
		
		// Positions must run 1..n without gaps; a missing position appends "null" and any higher
		// position is left out.
		for (int liSub = 0; liSub < mobjParms.size(); liSub++)
		{
			String lsData =  (String)mobjParms.get(new Integer(liOrdPos));
			
			lobjStringBuffer.append(lsData);

			liOrdPos++;			
		}	//-- End appending parameters in order
		
		//-- Return link
		return(lobjStringBuffer.toString());		
	}	//-- End getLink

   //----------------------------------------------------------------
   //	Description:	Add the parm in the proper location.
   //----------------------------------------------------------------
   private void add(String asParm, String asData)
   {
      //-- 1st find out what order in the link comes in.
      int liParmLoc = asParm.indexOf("-PARM") + 5;
      int liOrdPos = CommonRtns.atoi(asParm.substring(liParmLoc, liParmLoc + 1));

      //-- Then find out the column name.
      String lsColumnName = null;
      
      // "-PARMn=NAME" names the column outright; otherwise the column is whatever comes before the
      // first space of asParm.
      if (asParm.charAt(liParmLoc + 1) == '=')
      {
         //-- If there is a space after the Search Parm identifier get substring. If not, get the rest of the string
         if (asParm.indexOf(' ', liParmLoc + 1) > 0)
         {
            lsColumnName = asParm.substring(liParmLoc + 2, asParm.indexOf(' ', liParmLoc + 1)); }
         else
         {
            lsColumnName = asParm.substring(liParmLoc + 2);
         }

      }	//-- End Column Name Specified
      else
      {
         lsColumnName = asParm.substring(0, asParm.indexOf(' '));
      }

      //-- Store the link parameter by its order position
      mobjParms.put(new Integer(liOrdPos), "&" + lsColumnName + "=" + asData);
   }	//-- End add
}
