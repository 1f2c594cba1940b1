/*
 * Keeps a request block and the AppGlobal it supplies; runSQL returns fixed text selecting every
 * column of Cars.
 */
package com.ralrazo.db;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;

public class SQLTestSelect {
	private static final String MS_CLASSNAME = "SQLTestSelect";
	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	
	/**
	 * The block must be non-null, as gobjGetAppGlobal is called immediately.
	 */
	public SQLTestSelect(AppReqBlock aobjAppReqBlock) {
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
	}

	public String runSQL() throws Exception {
		return "SELECT * FROM Cars";
	}
}
