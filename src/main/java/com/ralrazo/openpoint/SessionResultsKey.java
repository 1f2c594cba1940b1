/*
 * Builds a key for one session's query results: each constructor gathers the provider, parameter
 * definitions, execute method and parameter values, then msAddCallStatement rewrites the
 * configured statement for that provider. For "sp" the procedure is wrapped in a JDBC {call ...}
 * with ? placeholders; for "sql" and "file" setParameters turns [ParmID] tokens into ? and
 * reorders msParms to match; for "view" createSQL also wraps the table or view in a SELECT with
 * GROUP BY, HAVING or WHERE built from the element's columns and filters. Parameter values come
 * from quoted static text, HTTP request parameters, session attributes or configured defaults.
 * getKey joins the session ID, final SQL and parameter values into one lookup string. Construction
 * also writes to the shared AppReqBlock and UserElement, such as the multithreaded flag, the XML
 * element reference and the step execute text.
 */
package com.ralrazo.openpoint;

import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementColumn;
import com.ralrazo.xml.XMLElementColumnFilter;
import com.ralrazo.xml.XMLElementParameter;
import com.ralrazo.xml.XMLQueryObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Key identifying the query results of a session request.
 */

public
class SessionResultsKey
 implements Serializable
{

    private static final String MS_CLASSNAME = "SessionResultsKey";

    /**
     * HTTP session ID; it is the first bracketed part of getKey, so equal statements from
     * different sessions get different keys.
     */
    private String msSessionID = null;

    /**
     * Data provider that chooses how msAddCallStatement rewrites the statement ("sp", "sql",
     * "file" or "view"); "java" also marks the request multithreaded, and null leaves the SQL
     * null.
     */
    private String msProvider = "sp";

    /**
     * Parameter definitions whose order matches the positional values in msParms;
     * msParseStaticParms replaces this list, and the "sql" and "file" branches empty it once
     * tokens are bound.
     */
    private List mmXMLElementParametersList;

    /**
     * Final statement after provider-specific rewriting; getKey uses it and it is also stored on
     * the UserElement as its step execute text.
     */
    private String msSQL = null;

    private String msJavaMethod = null;

    /**
     * Positional parameter values; setParameters replaces this array with the values in the order
     * their placeholders appear.
     */
    private String[] msParms = null;

    /**
     * Number of values that getKey reads from msParms; -1 means no count was set, and
     * setParameters resets it to the bound value count.
     */
    private int miNumParms = -1;

    protected AppReqBlock mobjAppReqBlock;

    /**
     * Set only by the two constructors that take an XMLElement; createSQL reads its columns and
     * filters.
     */
    private XMLElement mobjXMLElement;

    private UserElement mobjUserElement = null;

    /**
     * Position of these results among several result sets; it defaults to 1 and is changed only
     * through setRelativeResultSetIndex.
     */
    private int miRsIndex = 1;

    private String msQueryType = null;

    private String msReturnType = null;

    /**
     * Set only by the XMLQueryObject constructor; cleanParameter reads the servlet name from it,
     * so that constructor must assign it before getParameterValues runs.
     */
    private AppGlobal mobjAppGlobal;

    private String msQueryDescription = "OpenPoint Query";


    /**
     * --------------------- Constructor----------------------------
     */
    public SessionResultsKey(AppReqBlock aobjAppReqBlock, String asSessionID, String asProvider, String asJavaMethod, List amXMLElementParametersList, String asSQL, String[] asParms, int aiNumParms) throws Exception
    {

        // Positional-parameter constructor: it takes the SQL, values and count directly and leaves
        // the XML element, query type and return type unset. Any failure becomes a fixed message
        // that does not carry the cause's text.
        try {

            msSessionID = asSessionID;

            msProvider = asProvider;

            mmXMLElementParametersList = amXMLElementParametersList;

            msJavaMethod = asJavaMethod;

            msParms = asParms;

            miNumParms = aiNumParms;

            mobjAppReqBlock = aobjAppReqBlock;

            // Needs msProvider and mobjAppReqBlock assigned first, because setMultiThreaded reads
            // both.
            setMultiThreaded();

            mobjUserElement = mobjAppReqBlock.getUserElementReference();

            // The statement is rewritten only after msProvider and the parameter list are in
            // place, because msAddCallStatement branches on the provider and may replace msParms
            // and the parameter list.
            this.msSQL = this.msAddCallStatement(this.msParms, asSQL);

            this.logQueryAndParameters("Combobox Query: ", this.msSQL, this.msJavaMethod, asParms);

        }
        catch (Exception lobjException) {

            throw new Exception("Requested page cannot be displayed.  (SessionResultsKey3)");
        }
    }

    /**
     * ---------------------------- Constructor --------------------------
     *
     */
    public SessionResultsKey(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, String[] asParms) throws Exception
    {

        // Element constructor: provider, parameter definitions, execute method and count come from
        // the XMLElement itself, and the finished SQL is copied onto the UserElement.
        try {

            this.msSessionID = aobjAppReqBlock.getHttpSession().getId();

            this.msProvider = aobjXMLElement.getCodeSource();

            this.mmXMLElementParametersList = aobjXMLElement.getElementParameters();

            this.msJavaMethod = aobjXMLElement.getStepExecuteMethod();

            this.msParms = asParms;

            this.miNumParms = aobjXMLElement.getParameterCount();

            this.mobjAppReqBlock = aobjAppReqBlock;

            this.setMultiThreaded();

            this.mobjUserElement = aobjAppReqBlock.getUserElementReference();

            this.mobjXMLElement = aobjXMLElement;

            // Must follow the mobjXMLElement assignment, since the reference passed to AppReqBlock
            // is read from that field.
            this.setXMLElementReference();

            // For a "view" provider createSQL reads mobjXMLElement, so the element must be
            // assigned before this step.
            this.msSQL = msAddCallStatement(this.msParms, this.mobjXMLElement.getStepExecute());

            this.logQueryAndParameters("Standard Query: ", this.msSQL, this.msJavaMethod, asParms);

            this.mobjUserElement.setStepExecute(this.msSQL);

        }
        catch (Exception lobjException) {

            throw new Exception("Requested page cannot be displayed.  (SessionResultsKey4) Error: " + lobjException.getMessage());
        }
    }

    /**
     * -------------------------- Constructor ----------------------------
     */
    public SessionResultsKey(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, String[] asParms, String asQueryType) throws Exception
    {

        // Named-query constructor: it takes the definitions from the XMLQueryObject stored under
        // asQueryType in the element's query map. An unknown type yields null, the next call
        // fails, and the failure is rethrown with its message.
        try {

            XMLQueryObject lobjXMLQueryObject = (XMLQueryObject) aobjXMLElement.getElementQueries().get(asQueryType);

            this.msSessionID = aobjAppReqBlock.getHttpSession().getId();

            this.msProvider = lobjXMLQueryObject.getCodeSource();

            this.mmXMLElementParametersList = lobjXMLQueryObject.getElementParameters();

            this.msJavaMethod = lobjXMLQueryObject.getStepExecuteMethod();

            this.msParms = asParms;

            this.miNumParms = lobjXMLQueryObject.getParameterCount();

            this.mobjAppReqBlock = aobjAppReqBlock;

            this.setMultiThreaded();

            this.mobjUserElement = aobjAppReqBlock.getUserElementReference();

            this.mobjXMLElement = aobjXMLElement;

            this.setXMLElementReference();

            this.msSQL = msAddCallStatement(this.msParms, lobjXMLQueryObject.getStepExecute());

            this.mobjUserElement.setStepExecute(this.msSQL);

            this.msReturnType = lobjXMLQueryObject.getReturnType();

            this.msQueryType = asQueryType;

            this.msQueryDescription = lobjXMLQueryObject.getQueryDescription();

            this.logQueryAndParameters("Query: ", this.msSQL, this.msJavaMethod, asParms);

        }
        catch (Exception lobjException) {

            throw new Exception("Requested page cannot be displayed.  (SessionResultsKey5) Error: " + lobjException.getMessage());
        }
    }

    /**
     * -------------------------- Constructor ----------------------------
     */
    public SessionResultsKey(AppReqBlock aobjAppReqBlock, AppGlobal aobjAppGlobal, XMLQueryObject aobjXMLQueryObject) throws Exception
    {

        // Query-object constructor: unlike the others it computes its own parameter values from
        // the request through getParameterValues, and it also takes the query type from the query
        // object.
        try {

            this.mobjAppReqBlock = aobjAppReqBlock;
            this.mobjAppGlobal = aobjAppGlobal;
            this.mobjUserElement = aobjAppReqBlock.getUserElementReference();
            this.msSessionID = aobjAppReqBlock.getHttpSession().getId();
            this.msProvider = aobjXMLQueryObject.getCodeSource();
            this.setMultiThreaded();
            this.mmXMLElementParametersList = aobjXMLQueryObject.getElementParameters();
            this.msJavaMethod = aobjXMLQueryObject.getStepExecuteMethod();
            this.miNumParms = aobjXMLQueryObject.getParameterCount();
            // Order matters here: getParameterValues sizes its array from miNumParms, walks
            // mmXMLElementParametersList and uses mobjAppGlobal through cleanParameter, so all
            // three are assigned above.
            this.msParms = this.getParameterValues();
            this.msSQL = msAddCallStatement(this.msParms, aobjXMLQueryObject.getStepExecute());
            this.logQueryAndParameters("Combo Query: ", this.msSQL, this.msJavaMethod, this.msParms);
            this.mobjUserElement.setStepExecute(this.msSQL);
            this.msReturnType = aobjXMLQueryObject.getReturnType();
            this.msQueryType = aobjXMLQueryObject.getQueryType();
            this.msQueryDescription = aobjXMLQueryObject.getQueryDescription();

        }
        catch (Exception lobjException) {

            throw new Exception("Requested page cannot be displayed.  (SessionResultsKey6) Error: " + lobjException.getMessage());
        }
    }

    /**
     * ----------------------------- logQueryAndParameters -------------------
     */
    private void logQueryAndParameters(String asQueryType, String asSQL, String asJavaMethod, String[] asParms)
    {

        // Writes the statement and parameters at debug level only; during a "Login" action each
        // value is masked. Any exception, such as a null action or a null parameter array, is
        // swallowed, so logging can never make a constructor fail.
        try {

            boolean hide = false;

            if (this.mobjAppReqBlock.getAction().equals("Login"))
                hide = true; // hide user id and password from log

            if (AppLogger.logger.isDebugEnabled()) {

                String lsParmDebugList = " Parameters: ";

                // An empty array logs "none"; for example two values "A" and "B" log " Parameters:
                // 0=A; 1=B; ".
                if (asParms.length == 0) {

                    lsParmDebugList += "none";
                }
                else {

                    for (int i = 0; i < asParms.length; i++) {

                        if (!hide)
                            lsParmDebugList += i + "=" + asParms[i] + "; ";
                        else
                            lsParmDebugList += i + "=*******; ";
                    }
                }

                AppLogger.logger.debug(asQueryType + asSQL + " " + asJavaMethod + lsParmDebugList);
            }
        }
        catch (Exception lobjException) {

        }
    }

    /**
     * -------------------- Return key value for this object ------------------------
     */
    public String getKey()
    {

        // Joins session ID, SQL, count and each of the first miNumParms values, each in brackets.
        // For example, session abc, SQL {call p(?)} and one value 5 give "[abc][{call
        // p(?)}][1][5]". msParms must hold at least miNumParms entries.
        StringBuffer lsbString = new StringBuffer();

        lsbString.append("[" + msSessionID + "]");

        lsbString.append("[" + msSQL + "]");
        lsbString.append("[" + miNumParms + "]");

        for (int liSub = 0; liSub < miNumParms; liSub++) {

            lsbString.append("[" + msParms[liSub] + "]");
        }

        return lsbString.toString();
    }

    /**
     * -------------------- getSessionID ------------------------
     */
    public String getSessionID()
    {

        return msSessionID;
    }

    /**
     * ------------------------setMultiThreaded -----------------
     */

    public void setMultiThreaded()
    {

        // Runs during construction after the provider and request block are set; any provider
        // other than "java" leaves the request flag unchanged.
        if (msProvider != null && msProvider.equalsIgnoreCase("java")) // application
                                                                       // coded
                                                                       // result
                                                                       // sets
                                                                       // run
                                                                       // multi-threaded
        {

            mobjAppReqBlock.isMultiThreadedRequest(true);
        }
    }

    /**
     * Lets a caller tell apart several result sets under the same key; the value is stored only,
     * and nothing in this class uses it.
     */
    public void setRelativeResultSetIndex(int aiRsIndex)
    {

        miRsIndex = aiRsIndex;
    }

    public int getRelativeResultSetIndex()
    {

        return miRsIndex;
    }

    public String getQueryType()
    {

        return msQueryType;
    }

    public String getReturnType()
    {

        return msReturnType;
    }

    public String getQueryDescription()
    {

        return msQueryDescription;
    }

    /**
     * ------------------------ Get SQL ----------------------------------
     */
    public String getSQL()
    {

        return msSQL;
    }

    /**
     * ---------------------- getDataProvider ----------------
     */
    public String getDataProvider()
    {

        return msProvider;
    }

    /**
     * ---------------------- getJavaMethod --------------------
     */
    public String getJavaMethod()
    {

        return msJavaMethod;
    }

    /**
     * ---------------------- getParms --------------------
     */
    public String[] getParms()
    {

        return msParms;
    }

    /**
     * ---------------------- getNumParms --------------------
     */
    public int getNumParms()
    {

        return miNumParms;
    }

    /**
     * --------------------------getXMLElementParametersList ---------------------------------
     */
    public List getXMLElementParametersList()
    {

        return mmXMLElementParametersList;
    }

    /**
     * -------------------- getXMLElement -----------------------
     */
    public XMLElement getXMLElement()
    {

        return mobjXMLElement;
    }

    /**
     * -------------------- getAppReqBlock ----------------
     */
    public AppReqBlock getAppReqBlock()
    {

        return mobjAppReqBlock;
    }

    /**
     * ----setXMLElementReference -----------------------
     */
    private void setXMLElementReference()
    {

        // Stores the current element on the shared request block; with the XMLElement constructors
        // it runs after mobjXMLElement is assigned.
        mobjAppReqBlock.setXMLElementReference(mobjXMLElement);
    }

    /**
     * Extracts the quoted static parameters of a stored procedure name.
     */
    protected String[] msParseStaticParms(String asStoredProcedure) throws Exception
    {

        // Counts the quoted parameters found so far; it is both the array slot and the suffix of
        // the generated "ParmN" ID.
        int liParm = 0;

        XMLElementParameter lobjXMLElementParameter;

        try {

            // With no double quote the method returns null, and msAddCallStatement then keeps the
            // caller's parameter array.
            if (asStoredProcedure.indexOf("\"") < 0) // static parms may or may
                                                     // not be specified in
                                                     // stored procedure
            {

                return null;
            }

            // Replaces the configured parameter list, so from here on the definitions are the
            // generated Parm0, Parm1 entries.
            mmXMLElementParametersList = new ArrayList();

            String[] lsParts = CommonRtns.split(asStoredProcedure, "\""); // split
                                                                          // on
                                                                          // the
                                                                          // quote
                                                                          // parms

            String[] lsParms = new String[(lsParts.length - 1) / 2];

            // Quoted values are taken to sit at the odd indexes of the split: for 5 parts, (5-1)/2
            // = 2 slots are filled from parts 1 and 3.
            for (int i = 1; i < lsParts.length; i += 2) // only odd numbered
                                                        // parts changed to
                                                        // dynamic parms
            {

                lobjXMLElementParameter = new XMLElementParameter();

                lobjXMLElementParameter.setParameterID("Parm" + liParm);

                // The quoted text is passed as both ID and default, so a quoted SecMask or
                // SessionUserID resolves from the session, a matching request parameter wins, and
                // any other text stays literal.
                lsParms[liParm] = msValidateParameters(lsParts[i], lsParts[i]);

                lobjXMLElementParameter.setParameterValue(lsParms[liParm]);

                mobjUserElement.addParameter("Parm" + liParm, lsParms[liParm]); // dynamic
                                                                                // parm
                                                                                // corresponding
                                                                                // to
                                                                                // static
                                                                                // parm
                                                                                // placed
                                                                                // in
                                                                                // user
                                                                                // element

                mmXMLElementParametersList.add(liParm++, lobjXMLElementParameter);
            }

            return lsParms;

        }
        catch (Exception lobjException) {

            throw new Exception("Unable to parse procedure name '" + asStoredProcedure + "' because " + lobjException.getMessage());
        }
    }

    /**
     * Builds the statement to execute for the current data provider.
     */
    private String msAddCallStatement(String[] asParms, String asSQL) throws Exception
    {

        // Every branch returns the rewritten statement; an unknown provider such as "java" returns
        // asSQL unchanged.
        if (msProvider == null) // no provider so ignore parameters
        {

            return null;
        }

        if (msProvider.equalsIgnoreCase("sp")) // stored procedure
        {

            // When the procedure name has quoted values, those values replace the caller's array
            // for counting placeholders.
            String[] lsStaticParms = msParseStaticParms(asSQL); // does proc
                                                                // contain
                                                                // static parms?

            if (lsStaticParms != null) {

                asParms = lsStaticParms;
            }

            if (asParms != null) // does proc have parms?
            {

                // Text already containing "{call " is left as written. Otherwise any argument list
                // after the first "(" is dropped and one ? is built per value; for example
                // "getOrders" or "getOrders(x)" with two values both become "{call
                // getOrders(?,?)}".
                if (asSQL.indexOf("{call ") == -1) // has call already been
                                                   // provided?
                {

                    // A non-null but empty array yields "{call getOrders}", because
                    // msMakeParmPlaceholders returns "" for zero.
                    if (asSQL.indexOf("(") == -1)
                        asSQL = "{call " + asSQL + msMakeParmPlaceholders(asParms.length) + "}";
                    else
                        asSQL = "{call " + asSQL.substring(0, asSQL.indexOf("(")) + msMakeParmPlaceholders(asParms.length) + "}";
                }
            }
            else // proc has no parms
            {

                // In this branch asParms is null, so msParms becomes null and the call gets an
                // empty "()" argument list.
                msParms = asParms;

                if (asSQL.indexOf("{call ") == -1) // has call already been
                                                   // provided?
                {

                    asSQL = "{call " + asSQL + "()}";
                }
            }
        }

        else if (msProvider.equalsIgnoreCase("sql") || msProvider.equalsIgnoreCase("file")) {

            // setParameters reads the parameter list by position, so it must run before the list
            // is replaced with an empty one.
            asSQL = setParameters(asParms, asSQL);
            mmXMLElementParametersList = new ArrayList();
        }

        else if (msProvider.equalsIgnoreCase("view")) {

            // Tokens in the table or view text are bound first; createSQL then builds a SELECT
            // around the bound text.
            asSQL = setParameters(asParms, asSQL);
            asSQL = createSQL(asParms, asSQL);
        }

        return asSQL;
    }

    /**
     * Builds a SELECT over the table or view with grouping and column filters.
     */
    private String createSQL(String asParms[], String asSQL) throws Exception
    {
    	
    	// Each column is placed in one of three cases: grouped without a total, grouped with an
    	// aggregate total, or plain. For example, table Sales with Region (grouped, no total) and
    	// Amount (grouped, total SUM) gives "SELECT [Region], SUM([Sales.Amount]) AS [Amount] FROM
    	// Sales GROUP BY [Region]".
    	Iterator it = null;

        String lsColumns = "*";
        String lsWhereStatement = "";
        StringBuffer sbColumns = new StringBuffer();
        StringBuffer sbGroupBy = new StringBuffer();
        String lsTableOrView = asSQL;
        String lsSQL = null;
        XMLElementColumn lobjXMLElementColumn = null;
        boolean isGrouped = false;

        // Column order is followed only when the element declares one; otherwise the select list
        // stays "*" and only the column filters are used.
        if (mobjXMLElement.getHasColumns() && mobjXMLElement.isXMLColumnOrder()) {

            for (it = mobjXMLElement.getXMLColumnOrder().iterator(); it.hasNext();) {

                String thisColumnName = (String) it.next();
                lobjXMLElementColumn = mobjXMLElement.getNamedColumn(thisColumnName);
                // An empty total or "No" counts as no total, so the column is selected as-is and
                // added to GROUP BY.
                if (lobjXMLElementColumn.getColumnGroup().equalsIgnoreCase("Yes") && (lobjXMLElementColumn.getColumnTotal().equals("") || lobjXMLElementColumn.getColumnTotal().equalsIgnoreCase("No"))) {
                    sbColumns.append("[" + lobjXMLElementColumn.getColumnName() + "], ");
                    sbGroupBy.append("[" + lobjXMLElementColumn.getColumnName() + "], ");
                    isGrouped = true;
                }
                else if (lobjXMLElementColumn.getColumnGroup().equalsIgnoreCase("Yes") && !lobjXMLElementColumn.getColumnTotal().equals("")) {
                    // The aggregate is qualified by the table or view text and aliased back to the
                    // column name, so result column names stay the same.
                    sbColumns.append(lobjXMLElementColumn.getColumnTotal() + "([" + lsTableOrView + "." + lobjXMLElementColumn.getColumnName() + "]) AS [" + lobjXMLElementColumn.getColumnName() + "], ");
                    isGrouped = true;
                }
                else {
                    // Plain columns are also added to the GROUP BY list, which is used only if
                    // some other column made the query grouped.
                    sbColumns.append("[" + lobjXMLElementColumn.getColumnName() + "], ");
                    sbGroupBy.append("[" + lobjXMLElementColumn.getColumnName() + "], ");
                }
                // The text built so far is passed in so createWhereStatement knows whether to open
                // this column's filters with a connector.
                lsWhereStatement += this.createWhereStatement(lobjXMLElementColumn, lsWhereStatement);
            }
            // Drops the trailing ", " left by the last appended column.
            lsColumns = sbColumns.substring(0, sbColumns.length() - 2);
        }
        else if (mobjXMLElement.getHasColumns()) {

            for (it = mobjXMLElement.getElementColumns().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                lsWhereStatement += this.createWhereStatement((XMLElementColumn) entry.getValue(), lsWhereStatement);
            }
        }
        if (isGrouped)
            asSQL += " GROUP BY " + sbGroupBy.substring(0, sbGroupBy.length() - 2);
        // With grouping the filters go into HAVING, otherwise into WHERE; blank filter text adds
        // neither clause.
        if (!lsWhereStatement.trim().equals("") && isGrouped) {
            asSQL += " HAVING " + lsWhereStatement;
        }
        else if (!lsWhereStatement.trim().equals("") && !isGrouped) {
            asSQL += " WHERE " + lsWhereStatement;
        }
        lsSQL = "SELECT " + lsColumns + " FROM " + asSQL;
        AppLogger.logger.info("SQL=" + lsSQL);
        return lsSQL;
    }

    /**
     * Builds the filter conditions of one column.
     */
    private String createWhereStatement(XMLElementColumn aobjXMLElementColumn, String asWhereStatement)
    {

        // Combines one column's filters into one parenthesized group, such as " ([Qty] = 5 OR
        // [Qty] > 9)"; a null filter list returns "".
        List lmElementColumnFilters = null;
        StringBuffer sbFilters = new StringBuffer();
        String lsCondition = null;
        String lsValue = null;
        String lsAndOr = null;
        boolean lbFirst = true;
        boolean lbFirstForColumn = true;
        always: {
            XMLElementColumnFilter lobjXMLElementColumnFilter = null;

            lmElementColumnFilters = aobjXMLElementColumn.getElementColumnFilters();

            if (lmElementColumnFilters == null) {
                // Leaving the labeled block skips all filter building and returns the empty
                // buffer.
                break always;
            }

            sbFilters.append("");
            // Is true only when no earlier column produced filter text, so the first group of the
            // whole statement gets no leading AND or OR.
            lbFirst = (asWhereStatement.equals("") ? true : false);
            lbFirstForColumn = true;

            for (ListIterator i = lmElementColumnFilters.listIterator(); i.hasNext();)
            {

                lobjXMLElementColumnFilter = (XMLElementColumnFilter) i.next();

                lsCondition = this.getConditionSymbol(lobjXMLElementColumnFilter.getColumnFilterComparison());
                lsValue = lobjXMLElementColumnFilter.getColumnFilterValue();
                lsAndOr = lobjXMLElementColumnFilter.getColumnFilterAndOr();

                // First filter of a column after earlier filter text: the group opens with that
                // filter's AND or OR, for example " AND (".
                if (!lbFirst & lbFirstForColumn) {

                    sbFilters.append(" " + lsAndOr + " (");
                }
                else
                {

                    // Later filters in the same column are joined with their own AND or OR, inside
                    // the open parenthesis.
                    if (!lbFirstForColumn) {
                                            // this is nth filter for column so
                                            // must connect it with previous
                                            // filter

                        sbFilters.append(" " + lsAndOr + " ");
                    }
                    else
                    {
                                            // this is the very first filter
                                            // so it opens the condition

                        if (lbFirstForColumn) {

                            sbFilters.append(" (");
                        }
                    }
                }

                lbFirst = false;
                lbFirstForColumn = false;

                // Appends the value exactly as configured; any quoting or wildcard must already be
                // part of the filter value.
                sbFilters.append("[" + aobjXMLElementColumn.getColumnName() + "] " + lsCondition + " " + lsValue);
            }

            // Closes the group only if at least one filter was written.
            if (!lbFirstForColumn) {

                sbFilters.append(")");
            }
        }

        return sbFilters.toString();
    }

    /**
     * ----------------------- setParameters ----------------------
     * Each [ParmID] of the statement becomes a placeholder whose value msParms holds, in
     * placeholder order: '[ParmID]' with its quotes becomes ?, within other quoted text ' || ? || '.
     */
    private String setParameters(String[] asParms, String asSQL)
    {

        XMLElementParameter lobjXMLElementParameter = null;

        String thisParm = null;

        List lmValues = new ArrayList();

        // Each pass binds the earliest remaining [ParmID] token and stops when none is left. A
        // token used twice is bound twice, so the final values follow placeholder order. A null
        // array skips the loop and leaves msParms empty.
        for (int liAt = 0; asParms != null && liAt >= 0; ) {

            // the parameter that comes first in the statement
            int liParm = -1;
            liAt = -1;

            for (int i = 0; i < asParms.length; i++) {

                try {

                    // Definitions are matched to values by position; a missing or failing
                    // definition is skipped through the empty catch.
                    lobjXMLElementParameter = (XMLElementParameter) this.mmXMLElementParametersList.get(i);

                    String lsToken = "[" + lobjXMLElementParameter.getParameterID() + "]";
                    int liFound = asSQL.indexOf(lsToken);

                    if (liFound >= 0 && (liAt < 0 || liFound < liAt)) {
                        liAt = liFound;
                        liParm = i;
                        thisParm = lsToken;
                    }
                }
                catch (Exception lobjException) {
                }
            }

            if (liAt >= 0) {

                int liEnd = liAt + thisParm.length();
                String lsPlaceholder = "?";

                // an odd number of quotes before it: the parameter is within quoted text
                if (asSQL.substring(0, liAt).replaceAll("[^']", "").length() % 2 == 1) {
                    if (asSQL.charAt(liAt - 1) == '\'' && liEnd < asSQL.length() && asSQL.charAt(liEnd) == '\'') {
                        liAt--;
                        liEnd++;
                    }
                    else
                        lsPlaceholder = "' || ? || '";
                }

                // this is where parameter values are bound to the SQL
                asSQL = asSQL.substring(0, liAt) + lsPlaceholder + asSQL.substring(liEnd);
                // Every placeholder added pushes its value, and the placeholder text holds no "[",
                // so each pass removes one token and the loop ends.
                lmValues.add(asParms[liParm]);
            }
        }

        // Replaces the caller's values with the bound values, so getKey and the count match the ?
        // placeholders of the rewritten statement.
        msParms = (String[]) lmValues.toArray(new String[0]);
        miNumParms = msParms.length;

        return asSQL;
    }

    /**
     * ----------------------------- Return ?,?,? per the callable statement ------------------------------------
     */
    protected String msMakeParmPlaceholders(int aiParmCount)
    {

        // Builds "(?,?,?)" for 3; zero returns "" instead of "()", so a procedure with an empty
        // array is called with no parentheses.
        String lsParmString = "(";

        if (aiParmCount == 0) {

            return "";
        }

        for (int i = 1; i <= aiParmCount; i++) {

            lsParmString += "?,";
        }

        lsParmString = lsParmString.substring(0, lsParmString.length() - 1);

        lsParmString += ")";

        return lsParmString;
    }

    /**
     * ---------------------- msValidateParameters ------------
     */
    protected String msValidateParameters(String asParameterID, String asParameterValue) throws Exception
    {
        // Resolves one parameter in priority order: the fixed SecMask and SessionUserID names from
        // session attributes prefixed with the servlet name, then a "{session}" value from the
        // matching session attribute, then a request parameter with that ID, then the given value.
        String lsParmValue;
        String lsServletName;

        if ("SecMask".equalsIgnoreCase(asParameterID)) {

            lsServletName = mobjAppReqBlock.gobjGetAppGlobal().getServletName().trim();
            lsParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-SecMask");

        }

        else if ("SessionUserID".equalsIgnoreCase(asParameterID)) {

            lsServletName = mobjAppReqBlock.gobjGetAppGlobal().getServletName().trim();
            lsParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserID");

        }

        else if ("{session}".equals(asParameterValue)) {

            lsServletName = mobjAppReqBlock.gobjGetAppGlobal().getServletName().trim();

            try {
                // A failing session lookup, for example a cast of a non-String attribute, is
                // logged at debug and yields "".
                lsParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-" + asParameterID);
            }
            catch (Exception lobjException) {

                AppLogger.logger.debug("Session cookie parameter " + asParameterID + " not found");
                lsParmValue = "";
            }

        }

        else if (mobjAppReqBlock.getHTTPParameters().containsKey(asParameterID)) // parameter
                                                                                 // found
        {
            lsParmValue = (String) mobjAppReqBlock.getHTTPParameters().get(asParameterID);

        }

        else {

            lsParmValue = asParameterValue;
        }

        return lsParmValue;
    }

    /**
     * ----------------------------------getParameterValues------------------------------------------------
     */
    private String[] getParameterValues()
    {
        // Fills one slot per definition, preferring a request value over the configured default.
        // Each slot gets the ID element that cleanParameter returns; for example "12^Widget"
        // stores "12". The list must not hold more entries than miNumParms.
        XMLElementParameter lobjXMLElementParameter;

        String lsParmID = null;
        String lsParmName = null;
        String lsParmValue = null;
        String lsParmField;
        String[] lsParmAttributes;
        String[] lsParms = new String[miNumParms];

        // No definitions or a zero count return an array of miNumParms nulls; for a count of 0 it
        // is empty.
        if (mmXMLElementParametersList == null || miNumParms == 0) {

            return lsParms;
        }

        int liParm = 0;

        for (ListIterator i = mmXMLElementParametersList.listIterator(); i.hasNext();) {

            lobjXMLElementParameter = (XMLElementParameter) i.next();

            lsParmField = lobjXMLElementParameter.getParameterID(); // static
                                                                    // parm
                                                                    // corresponding
                                                                    // to
                                                                    // dynamic
                                                                    // field
                                                                    // on form

            if (mobjAppReqBlock.getHTTPParameters().get(lsParmField) != null) // check
                                                                              // to
                                                                              // see
                                                                              // if
                                                                              // dynamic
                                                                              // parameter
                                                                              // was
                                                                              // supplied
                                                                              // on
                                                                              // request
            {

                lsParmValue = (String) mobjAppReqBlock.getHTTPParameters().get(lsParmField); // supplied
                                                                                             // dynamic
                                                                                             // parm
            }

            else {

                lsParmValue = lobjXMLElementParameter.getParameterValue(); // default
                                                                           // static
                                                                           // parm
            }

            lsParmAttributes = cleanParameter(lsParmField, lsParmValue);

            lsParmID = lsParmAttributes[0];
            lsParmName = lsParmAttributes[1];
            lsParmValue = lsParmAttributes[2];

            // Only element 0 of cleanParameter's result is kept here.
            lsParms[liParm++] = lsParmID;

        }

        return lsParms;
    }

    /**
     * ---------------------------- cleanParameter -----------------------------
     */
    protected String[] cleanParameter(String asParmID, String asParmValue)
    {
        // Returns {ID, name, value} for one parameter; each special branch below rewrites some of
        // the three.
        String lsServletName;
        String asParmName = null;

        // A "PG" parameter missing from the request defaults to page 1. The ID is then "1", so it
        // goes on to the final else, and all three parts become "1".
        if (asParmID.equals("PG") && mobjAppReqBlock.getHTTPParameters().get("PG") == null) // special
                                                                                            // name
                                                                                            // for
                                                                                            // page
                                                                                            // number
        {
            asParmID = "1";
            asParmValue = "1";
        }

        // SecMask and SessionUserID take both ID and value from the session attribute named
        // "<servlet>-SecMask" or "<servlet>-UserID", and leave the name null.
        if ("SecMask".equalsIgnoreCase(asParmID)) {

            lsServletName = mobjAppGlobal.getServletName().trim();
            asParmID = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-SecMask");
            asParmValue = asParmID;

        }

        else if ("SessionUserID".equalsIgnoreCase(asParmID)) {

            lsServletName = mobjAppGlobal.getServletName().trim();
            asParmID = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-UserID");
            asParmValue = asParmID;

        }

        else if ("{session}".equals(asParmValue)) {

            lsServletName = mobjAppGlobal.getServletName().trim();

            try {
                asParmValue = (String) mobjAppReqBlock.getHttpSession().getAttribute(lsServletName + "-" + asParmID);
            }
            catch (Exception lobjException) {

                AppLogger.logger.debug("Session cookie parameter " + asParmID + " not found");
                asParmValue = "";
            }

        }

        else if ("SessionID".equalsIgnoreCase(asParmID)) {

            // Both ID and value become the HTTP session ID.
            lsServletName = mobjAppGlobal.getServletName().trim();
            asParmID = mobjAppReqBlock.getHttpSession().getId();
            asParmValue = asParmID;

        }

        else if (asParmValue.indexOf("^") > 0) // ^ separates ID from name in
                                              // static parm
        {
            // For example "12^Widget" gives ID "12" and name "Widget" while the value stays whole;
            // a "^" at position 0 fails the > 0 test and falls to the else branch.
            asParmID = asParmValue.substring(0, asParmValue.indexOf("^"));
            asParmName = asParmValue.substring(asParmValue.indexOf("^") + 1);

        }

        else {

            asParmID = asParmValue;
            asParmName = asParmValue;
        }

        if (asParmValue != null && asParmValue.length() > 1) // leading U+FFFA marks a wildcard value
        {
            // For example U+FFFA followed by "ABC" gives ID "%" and name "ABC"; a single-character
            // value is left unchanged.
            if (Integer.toHexString((int) asParmValue.charAt(0)).equalsIgnoreCase("fffa")) {
                asParmID = "%";
                asParmName = asParmValue.substring(1);
            }
        }

        String[] lsParms = { asParmID, asParmName, asParmValue };

        return lsParms;
    }

    public UserElement getUserElementReference()
    {

        return mobjUserElement;
    }

    /*************************************** getConditionSymbol ***************************************************/
    private String getConditionSymbol(String asCondition)
    {

        // Unknown comparisons return null. "greq" and "leeq" are checked before "gr" and "le",
        // because startsWith would otherwise map ">=" and "<=" to ">" and "<". The contains, sw
        // and ew forms all map to LIKE.
        String lsConditionSymbol = null;

        if (asCondition.startsWith("eq")) {
            lsConditionSymbol = "=";
        }
        else if (asCondition.startsWith("not eq")) {
            lsConditionSymbol = "<>";
        }
        else if (asCondition.startsWith("greq")) {
            lsConditionSymbol = ">=";
        }
        else if (asCondition.startsWith("gr")) {
            lsConditionSymbol = ">";
        }
        else if (asCondition.startsWith("leeq")) {
            lsConditionSymbol = "<=";
        }
        else if (asCondition.startsWith("le")) {
            lsConditionSymbol = "<";
        }
        else if (asCondition.equals("contains")) {
            lsConditionSymbol = "LIKE";
        }
        else if (asCondition.startsWith("sw")) {
            lsConditionSymbol = "LIKE";
        }
        else if (asCondition.startsWith("ew")) {
            lsConditionSymbol = "LIKE";
        }
        return lsConditionSymbol;

    }

}
