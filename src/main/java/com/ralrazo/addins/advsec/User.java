/*
 * Stores the request block, its application globals and a fresh result message when constructed;
 * no method reads them.
 */
package com.ralrazo.addins.advsec;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.QueryResultMessage;

public class User {

	private static final String MS_CLASSNAME = "advsec.User";
	
	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	private QueryResultMessage mobjQueryResultMessage = null;
	
	public User(AppReqBlock aobjAppReqBlock) {
		mobjQueryResultMessage = new QueryResultMessage();
		
		// assign the incoming request block
		mobjAppReqBlock = aobjAppReqBlock;
		// The request block must be non-null, since its globals are fetched here at once.
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
	}

}
