/*
 * Reads one element's step definition from a shared XMLDocument and keeps the parsed settings for
 * callers to read back. Each constructor stores the document and path, then calls msInitCommon,
 * which reads the element attributes from the document's work node, moves the document onto the
 * element node and resets the relative child path to "op:step". The two light constructors then
 * call msInitLite, which reads only the action, window and execute text. The other two call
 * msInit, which indexes one step and reads its action-specific settings, templates, queries,
 * parameters, fields, switches, columns, rows and email. The document is stateful, so msInitCommon
 * must run before any step-relative read.
 */
package com.ralrazo.xml;

import com.ralrazo.openpoint.CommonRtns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class XMLElement implements Serializable {

	private String msElementPath;
	private String msElementID = null;
	private String msElementName = null;
	private String msElementDescription = null;
	private String msElementSecTag = null;
	private String msElementAction = null;
	private String msAction = null;
	/**
	 * One-based position of the step among the element's op:step children. It becomes the index in
	 * "op:step[n]" inside msInit.
	 */
	private int miStep = 1;
	private String msStepID = null;
	private String msNextAction = null;
	private int msNextStepNumber = 1;
	private String msStepExecute = null;
	private String msStepExecuteMethod = null;
	private String msCodeSource = null;
	private boolean mbNewWindow = false;
	private String msWindowWidth = null;
	private String msWindowHeight = null;
	private String msLinkToCategory = null;
	private String msPrompt = null;
	/**
	 * XMLElementParameter objects in document order, filled by setStepParameters. Lookups by id go
	 * through getElementParameter.
	 */
	private List mlElementParameters = new ArrayList();
	private List mlElementFields = new ArrayList();
	private int miParameterCount = 0;
	private boolean mbHasParameters = false;
	private boolean mbHasFields = false;
	private boolean mbHasColumns = false;
	private boolean mbHasInputColumns = false;
	private boolean mbHasSwitches = false;
	/**
	 * XMLElementColumn objects keyed by column name. A later column with the same name replaces
	 * the earlier entry here, while mmXMLColumnOrder keeps both names.
	 */
	private Map mmElementColumns = new HashMap();
	/**
	 * XMLQueryObject objects keyed by query type. Only the first query of each type is stored.
	 */
	private Map mmElementQueries = new HashMap();
	/**
	 * XMLElementRow objects keyed by their trigger value, so each value maps to one row
	 * definition.
	 */
	private Map mmElementRows = new HashMap();
	private String msRowTriggerColumn = null;
	private boolean mbHasRows = false;
	private boolean mbPublisherActive = false;
	private List mmInvalidatePublished = new ArrayList();
	/**
	 * Columns keyed by CommonRtns.itoa of an ordinal. This map is filled only through
	 * addColumnOrdinal, not by setElementColumns.
	 */
	protected Map mmElementColumnOrdinals = new HashMap();
	/**
	 * Column names in the order the op:column nodes were read, used when isXMLColumnOrder is true.
	 */
	private List mmXMLColumnOrder = new ArrayList();
	private boolean isXMLColumnOrder = false;
	private int miColumnCount = 0;
	/**
	 * Path relative to the current element node. msInitCommon sets it to "op:step", and msInit
	 * narrows it to one step, for example "op:step[2]".
	 */
	private String msChildNodePath = null;
	private String msFormatKeyType = null;
	private String msFormatKeyField = null;
	private boolean mbCacheResults = false;
	/**
	 * Holds only "Yes" or "No" after getCommonAttributes, whatever case or value the publish
	 * attribute had.
	 */
	private String msPublishStep = "No";
	private String msServer = null;
	private String msProcess = null;
	private boolean mbSort = false;
	private String msAlternateReportRowColor = null;
	private String msRowsPerPage = null;
	private XMLElementSwitches mobjXMLElementSwitches = null;
	private boolean mbSortableByDefault = false;
	private String msFollowOnCategory = null;
	private String msFollowOnElement = null;
	private String msFollowOnStep = null;
	private String msPackageElementColumn = null;
	private String msPackageStepColumn = null;
	private String msPackageType = null;
	private String msBuilderURL = null;
	private String msBuilderXML = null;
	private boolean mbShowProtected = false;
	private boolean mbLocalServer = false;
	private String msModelXML = null;
	private String msURLParm = null;
	private String msFilename = null;
	private String msPath = null;
	/**
	 * Shared, stateful document. setElementNode in msInitCommon changes the node that every later
	 * relative path resolves against.
	 */
	private XMLDocument mobjXMLDocument;
	private String msLoginFailedElement = null;
	private String msLoginFailedStep = null;
	private boolean mbHasQuery = false;
	private String msQueryType = null;
	private boolean mbHasSimpleEmail = false;
	private XMLElementSimpleEmail mobjXMLElementSimpleEmail = null;
	/**
	 * Starts true and is cleared by setNewWindow when the window attribute it receives is null.
	 */
	private boolean mbHasTemplate = true;
	private String msExportTitle = null;
	private String msExportDelimiter = null;
	private String msExportQuote = null;
	/**
	 * Starts true, but getExportAttributes overwrites it for export steps, so for those it is true
	 * only when headings is "Yes".
	 */
	private boolean mbExportHeadings = true;
	private XMLElementTemplate mobjInputXMLElementTemplate = null;
	private XMLElementTemplate mobjResultXMLElementTemplate = null;

	public XMLElement() throws Exception {}
	
	/**
	 * Light construction: reads the element attributes, then only the action, window and execute
	 * text of the step path "op:step". No templates are built, so template-backed getters other
	 * than getPrompt need one of the msInit constructors.
	 */
	public XMLElement(
		XMLDocument aobjXMLDocument,
		String asElementPath
	) throws Exception {
		
		mobjXMLDocument = aobjXMLDocument;
		msElementPath = asElementPath;
		msInitCommon();
		msInitLite();
		
	}
	
	/**
	 * Light construction like the two-argument form. The element id is replaced by the work node's
	 * id in msInitCommon, and the step number is kept as given.
	 */
	public XMLElement(
		XMLDocument aobjXMLDocument,
		String asElementPath,
		String asElementID,
		int aiStep,
		boolean abDummy
	) throws Exception {
		
		mobjXMLDocument = aobjXMLDocument;
		msElementPath = asElementPath;
		msElementID = asElementID;
		miStep = aiStep;
		
		msInitCommon();
		msInitLite();
		
	}
	
	/**
	 * Full construction for a step known by id. A step number of 0 means look the step up by id
	 * under "op:step". If the lookup also returns 0, step 1 is used. The order matters:
	 * msInitCommon must reset msChildNodePath to "op:step" before getNodePosition runs.
	 */
	public XMLElement(
		XMLDocument aobjXMLDocument,
		String asElementPath,
		String asElementID,
		String asStepID,
		int aiStep
	) throws Exception {
		
		mobjXMLDocument = aobjXMLDocument;
		msElementPath = asElementPath;
		msElementID = asElementID;
		msStepID = asStepID;
		miStep = aiStep;
	
		msInitCommon();
		if (miStep == 0) miStep = mobjXMLDocument.getNodePosition(msChildNodePath, "id", msStepID);
		if (miStep == 0) miStep = 1;
		msInit();
		
	}
	
	/**
	 * Full construction for a step known by its one-based position, with no lookup by id.
	 */
	public XMLElement(
		XMLDocument aobjXMLDocument,
		String asElementPath,
		String asElementID,
		int aiStep
	) throws Exception {
		
		mobjXMLDocument = aobjXMLDocument;
		msElementPath = asElementPath;
		msElementID = asElementID;
		miStep = aiStep;
		
		msInitCommon();
		msInit();
		
	}

	private void msInitCommon() throws Exception {

		// The id, name, description and sec-tag come from the document's current work node,
		// replacing any id the constructor stored.
		msElementID = mobjXMLDocument.getWorkNodeAttribute("id");
		msElementName = mobjXMLDocument.getWorkNodeAttribute("name");
		msElementDescription = mobjXMLDocument.getWorkNodeAttribute("description");
		msElementSecTag = mobjXMLDocument.getWorkNodeAttribute("sec-tag");

		// A path already filtered by an element id is used as is. Otherwise the id is appended, so
		// "op:element" with id "x" becomes "op:element[@id='x']".
		if (msElementPath.indexOf("op:element[@id='") == -1) {
			msChildNodePath = msElementPath + "[@id='" + msElementID + "']";
		} else {
			msChildNodePath = msElementPath;
		}
		// Every later relative read resolves against this element node, which is why the child
		// path can drop to the bare "op:step".
		mobjXMLDocument.setElementNode(msChildNodePath);
		msChildNodePath = "op:step";

	}

	private void msInitStep() throws Exception {

		miStep = mobjXMLDocument.getNodePosition(msChildNodePath, "id", msStepID);
		if (msStepID.startsWith("[@id='") == false) msChildNodePath += "[@id='" + msStepID + "']";

	}

	private void msInitLite() throws Exception {

		// This read comes first because setStepExecuteLite below checks msElementAction.
		msElementAction = mobjXMLDocument.getNodeAttribute(msChildNodePath, "action");

		// The optional window attribute is passed on. A null value clears mbHasTemplate, and "Yes"
		// loads the window size and prompt.
		setNewWindow(mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath + "/op:window", "new-window"),msChildNodePath);
		setStepExecuteLite(mobjXMLDocument.getXMLDataSingleNode(msChildNodePath));

		msLinkToCategory = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath + "/op:window", "link-to-category");

		
	}
	
	private void msInit() throws Exception {
		
		// The next action is read from the following step before the path is narrowed. With miStep
		// 2 it reads the action of "op:step[3]", and stays null when there is no such attribute.
		if (mobjXMLDocument.getNodeAttribute(msChildNodePath + "[" + CommonRtns.itoa(miStep + 1) + "]", "action") != null) {
			msNextAction = mobjXMLDocument.getNodeAttribute(msChildNodePath + "[" + CommonRtns.itoa(miStep + 1) + "]", "action");
		}
		
		// From here on every read is relative to the single chosen step, for example "op:step[2]".
		msChildNodePath += "[" + miStep + "]";
		
		// This must run before the dispatch below, because it re-reads msElementAction from the
		// indexed step.
		getCommonAttributes();
		
		// Any action starting with "rmi-" gets server and process settings. The other branches
		// match exact names, and an unmatched action reads no extra attributes.
		if (msElementAction.startsWith("rmi-")) {
			getRMIAttributes();
		}
		else if (msElementAction.equals("package")) {
			getPackageAttributes();
		}
		else if (msElementAction.equals("builder")) {
			getBuilderAttributes();
		}
		else if (msElementAction.equals("download")) {
			getDownloadAttributes();
		}
		else if (msElementAction.equals("export")) {
			getExportAttributes();
		}
		else if (msElementAction.equals("show-login")) {	
			getLoginAttributes();
		}
		
		msFollowOnCategory = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "follow-on-category");
		msFollowOnElement = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "follow-on-element");
		msFollowOnStep = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "follow-on-step");
		msAlternateReportRowColor = mobjXMLDocument.getNodeAttribute(msChildNodePath,"alternate-row-color");
		// Compared to "Yes" ignoring case, so "YES" enables sorting and any other value does not.
		mbSortableByDefault = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "sortable-by-default").equalsIgnoreCase("Yes");
		msRowsPerPage = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "rows-per-page");
		
		// Builds the General and Result window templates that most template getters delegate to.
		// It needs miStep and msElementID to be set first.
		getTemplateAttributes(msChildNodePath);
		
		// Here the window attribute is required. A missing one clears mbHasTemplate even if the
		// light read had found it.
		setNewWindow(mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:window", "new-window"), msChildNodePath);
		
		// Parameters must be direct children under op:action-parameters. Fields below use "//", so
		// they may sit at any depth under the step.
		mbHasParameters = mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:action-parameters/op:parameter", "id") != null;
		mbHasFields = mobjXMLDocument.getNodeAttribute(msChildNodePath + "//op:fields/op:field", "id") != null;
		
		// A query counts as present only when its id is non-blank after trimming. Otherwise
		// source, type, text, method and cache are read from the step node itself.
		mbHasQuery = !mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath + "/op:query", "id").trim().equalsIgnoreCase("");
		if (mbHasQuery) {
			setElementQueries(msChildNodePath);
		} else {
			getQueryAttributes(msChildNodePath);
		}
			
		if (mbHasParameters) {
			setStepParameters(msChildNodePath);
		}
		if (mbHasFields) {
			setFields(msChildNodePath);
		}
		
		// Switches are detected by the column attribute of the first op:switch.
		mbHasSwitches = mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:switches/op:switch", "column") != null;
		if (mbHasSwitches) {
			setElementSwitches(msChildNodePath);
		}
		
		mbHasColumns = mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:columns/op:column", "id") != null;
		if (mbHasColumns) setElementColumns(msChildNodePath);
		// Rows are detected by the trigger-column attribute on op:rows, and the same value is
		// stored as the trigger column.
		mbHasRows = mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:rows", "trigger-column") != null;
		if (mbHasRows) {
			setElementRows(msChildNodePath);
			msRowTriggerColumn = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath + "/op:rows", "trigger-column");
		}
		// An email block is recognised by its address-to attribute. Without one, the email object
		// stays null.
		mbHasSimpleEmail = mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:email", "address-to") != null;
		if (mbHasSimpleEmail) getSimpleEmailAttributes();

	}
	
	private void getCommonAttributes() throws Exception {
	
		msElementAction = mobjXMLDocument.getNodeAttribute(msChildNodePath, "action");
		mbPublisherActive = mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:publisher/op:invalidate", "element") != null;
		// Normalised to two values. "yes" becomes "Yes", and "true" or a missing attribute becomes
		// "No".
		msPublishStep = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "publish").equalsIgnoreCase("Yes") ? "Yes" : "No";

		// The invalidate list is built only when the first op:invalidate has an element attribute.
		if (mbPublisherActive) setPublisher(msChildNodePath);
		
	}
	
	private void getTemplateAttributes(String asNodePath) throws Exception {
		
		// The window type selects the template: "General" for input and "Result" for the result
		// view. getResultTemplate falls back from the second to the first.
		mobjInputXMLElementTemplate = new XMLElementTemplate(mobjXMLDocument, asNodePath, "/op:window[@type='General']", msElementID, miStep);
		mobjResultXMLElementTemplate = new XMLElementTemplate(mobjXMLDocument, asNodePath, "/op:window[@type='Result']", msElementID, miStep);
		
	}
	
	private void getQueryAttributes(String asNodePath) throws Exception {
		// The source is stored before setStepExecute runs, because a source of "file" makes it
		// read the statement from a file.
		msCodeSource = mobjXMLDocument.getNodeAttribute(asNodePath,"source");
		msQueryType =  mobjXMLDocument.getOptionalNodeAttribute(asNodePath, "type");
		setStepExecute(mobjXMLDocument.getXMLDataSingleNode(asNodePath));
		msStepExecuteMethod = mobjXMLDocument.getOptionalNodeAttribute(asNodePath, "method");
		// Caching is on only for a cache attribute of "Yes", ignoring case.
		mbCacheResults = mobjXMLDocument.getOptionalNodeAttribute(asNodePath, "cache").equalsIgnoreCase("Yes");
	}

	private void getRMIAttributes() throws Exception {
		msServer = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "server");
		msProcess = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "process");
	}

	private void getPackageAttributes() throws Exception {
		msPackageElementColumn = mobjXMLDocument.getNodeAttribute(msChildNodePath, "element-column");
		msPackageStepColumn = mobjXMLDocument.getNodeAttribute(msChildNodePath, "step-column");
		msPackageType = mobjXMLDocument.getNodeAttribute(msChildNodePath, "package-type");
	}
		
	private void getSimpleEmailAttributes() throws Exception {
		mobjXMLElementSimpleEmail = new XMLElementSimpleEmail(mobjXMLDocument, msChildNodePath + "/op:email");
	}
	
	private void getExportAttributes() throws Exception {
		// Only "Yes", ignoring case, keeps headings on, so an export step without the attribute
		// gets no headings.
		mbExportHeadings = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "headings").equalsIgnoreCase("Yes");
		msExportTitle = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "export-title");
		msExportDelimiter = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "delimiter");
		msExportQuote = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "quote");
	}
	
	private void getBuilderAttributes() throws Exception {
		msBuilderURL              = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "builder-url");
		msBuilderXML              = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "builder-xml");
		msModelXML                = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "model-xml");
		// Each flag is true only for "Yes", ignoring case.
		mbLocalServer             = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "local-server").equalsIgnoreCase("Yes");
		mbShowProtected = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "show-protected").equalsIgnoreCase("Yes");
	}

	private void getDownloadAttributes() throws Exception {
		msURLParm = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "url-parm");
		msFilename = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "filename");
		msPath = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "path");
	}
	
	public String getLoginFailedElement() { return msLoginFailedElement; }
	public String getLoginFailedStep() { return msLoginFailedStep; }
	/**
	 * True only when both the fail element and the fail step are non-null and non-empty. An
	 * element without a step gives false.
	 */
	public boolean hasLoginFailedElement() {
		
		boolean hasLoginFailedFollowOn = (msLoginFailedElement != null && !msLoginFailedElement.equals(""));
		hasLoginFailedFollowOn = (hasLoginFailedFollowOn && (msLoginFailedStep != null && !msLoginFailedStep.equals("")));
		
		return hasLoginFailedFollowOn;
	
	}

	private void getLoginAttributes() throws Exception {
		msLoginFailedElement = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "follow-on-fail-element");
		msLoginFailedStep = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath, "follow-on-fail-step");
	}

	public String getElementID() { return msElementID; }
	protected void setElementID(String asElementID) { msElementID = asElementID; }

	public String getElementName() { return msElementName; }
	protected void setElementName(String asElementName) { msElementName = asElementName; }

	public String getElementDescription() {	return msElementDescription; }
	public String getStepName() {	return msStepID; }
	protected void setElementDescription(String asElementDescription) {	msElementDescription = asElementDescription; }

	public String getElementSecTag() { return msElementSecTag; }
	protected void setElementSecTag(String asElementSecTag) { msElementSecTag = asElementSecTag; }

	public String getElementAction() {return msElementAction; }
	protected void setElementAction(String asElementAction) { msElementAction = asElementAction; }

	public boolean hasQuery() { return mbHasQuery; }
	
	public String getStepExecute() { return msStepExecute; }
	
	/**
	 * Only run-sql and link-to-url steps keep their text, trimmed. For other actions, or null
	 * text, msStepExecute is left as it was.
	 */
	protected void setStepExecuteLite(String asStepExecute) throws Exception {
		
		if(asStepExecute == null) return;
		if (
			msElementAction.equalsIgnoreCase("run-sql") ||
			msElementAction.equalsIgnoreCase("link-to-url")
		) {
			
			msStepExecute = asStepExecute.trim();
			
		}
		
	}
	
	/**
	 * A source of "file", ignoring case, treats the text as a file path and loads its contents.
	 * Any other source, or none, stores the trimmed text. Null text changes nothing.
	 */
	public void setStepExecute(String asStepExecute) throws Exception {
		
		if(asStepExecute == null) return;
		if (msCodeSource != null) {
			if (msCodeSource.equalsIgnoreCase("file")) {
				msStepExecute = getSQLFromFile(asStepExecute);
			} else {
				msStepExecute = asStepExecute.trim();
			}
		} else {
			msStepExecute = asStepExecute.trim();
		}
	}
		
	public String getNextAction() {return msNextAction; }
	public String getLinkToCategory() { return msLinkToCategory; }
	private void setNextAction(String asNextAction) { msNextAction = asNextAction; } 

	public String getFollowOnCategory() { return msFollowOnCategory; }
	protected void setFollowOnCategory(String asFollowOnCategory) { msFollowOnCategory = asFollowOnCategory; }

	public String getFollowOnElement() { return msFollowOnElement; }
	protected void setFollowOnElement(String asFollowOnElement) { msFollowOnElement = asFollowOnElement; }

	public String getFollowOnStep() { return msFollowOnStep; }
	protected void setFollowOnStep(String asFollowOnStep) { msFollowOnStep = asFollowOnStep; }

	public String getAlternateReportRowColor() { return msAlternateReportRowColor; }

	/**
	 * Returns -1 for "no limit" when the attribute is missing, when CommonRtns.atoi throws, or
	 * when it gives 0. So "25" gives 25, while "0" gives -1.
	 */
	public int getRowsPerPage() {
		
		int liRowsPerPage = -1;
		
		if (msRowsPerPage != null) {
			try {
				liRowsPerPage = CommonRtns.atoi(msRowsPerPage);
			}
			catch (Exception lobjException) {
				liRowsPerPage = -1;
			}
		}
		if (liRowsPerPage == 0) liRowsPerPage = -1;
		
		return liRowsPerPage;
		
	}

	public String getServer() { return msServer; }
	public String getProcess() { return msProcess; }
	public String getBuilderURL() { return msBuilderURL; }
	public String getBuilderXML() { return msBuilderXML; }
	public String getModelXML() { return msModelXML; }
	public boolean getLocalServer() { return mbLocalServer; }
	public boolean getShowProtected() { return mbShowProtected; }
	public String getPublishStep() { return msPublishStep; }
	
	/**
	 * Lines are joined with a line break, so "SELECT a" followed by "FROM t" keeps the words
	 * apart. The file is read with the platform default charset. The reader is closed even when a
	 * read fails.
	 */
	public String getSQLFromFile(String asStepExecute) throws IOException {
		
		//read the file line by line and join the lines into one string
		File inputFile =new File(asStepExecute.trim());
		// The reader is opened before the try block, so a missing file throws from here and there
		// is nothing to close.
		BufferedReader in =new BufferedReader(new FileReader(inputFile));
		String lsLine = null;
		String lsCompleteText = "";
		
		try {
			while((lsLine = in.readLine()) != null) {
				lsCompleteText += lsLine + "\n";
			}
		} finally {
			in.close();
		}
		// The final trim drops the newline added after the last line, so "SELECT a\nFROM t\n"
		// becomes "SELECT a\nFROM t".
		return lsCompleteText.trim();
		
	}

	public String getCodeSource() { return msCodeSource; }
	protected void setCodeSource(String asCodeSource) { msCodeSource = asCodeSource; }

	public String getStepExecuteMethod() { return msStepExecuteMethod; }
	protected void setStepExecuteMethod(String asStepExecuteMethod) { msStepExecuteMethod = asStepExecuteMethod; }

	public int getStepNumber() { return miStep; }
	
	public boolean getNewWindow() { return mbNewWindow; }

	public boolean getIsPaging()
	{
		// Delegates to the input template, which exists only on the msInit path.
		return mobjInputXMLElementTemplate.hasPaging();
	}
	
	public boolean isSortableByDefault() { return mbSortableByDefault; }
	
	public boolean hasTemplate() { return mbHasTemplate; }
	
	/**
	 * A null value marks the step as having no template and leaves mbNewWindow and the sizes
	 * unchanged. Only "Yes", ignoring case, opens a new window and loads its sizes.
	 */
	protected void setNewWindow(String asWindow, String asChildNodePath) throws Exception {
	
		if (asWindow == null) {
			mbHasTemplate = false;
			return;
		}
		
		mbNewWindow = asWindow.equalsIgnoreCase("Yes");
		
		if (mbNewWindow) {
			// When msAction is set, the sizes come from the window of the node matched by that
			// action. Otherwise they come from the given path's window, along with the prompt.
			if (msAction != null) {
				setWindowWidth(mobjXMLDocument.getNodeAttribute("[@action='" + msAction + "']/op:window","width"));
				setWindowHeight(mobjXMLDocument.getNodeAttribute("[@action='" + msAction + "']/op:window","height"));
			} else {
				setWindowWidth(mobjXMLDocument.getNodeAttribute(asChildNodePath + "/op:window","width"));
				setWindowHeight(mobjXMLDocument.getNodeAttribute(asChildNodePath + "/op:window","height"));
				// The prompt is read through the msChildNodePath field rather than the parameter,
				// which are the same at both call sites. getPrompt returns it only while no input
				// template exists.
				setPrompt(mobjXMLDocument.getNodeAttribute(msChildNodePath + "/op:field/op:parm-window", "prompt"));
			}
		}
		
	}
	
	public String getWindowWidth() { return msWindowWidth; }
	protected void setWindowWidth(String asWindowWidth) { msWindowWidth = asWindowWidth; }

	public String getWindowHeight()
	{

		return msWindowHeight;

	}
	
	public String getElementTemplate() { return mobjInputXMLElementTemplate.getElementTemplate(); }
	/**
	 * Precedence goes Result window template, then the input template's non-empty result template,
	 * then the input template itself.
	 */
	public String getResultTemplate() { 
			
		if (mobjResultXMLElementTemplate.getElementTemplate() != null) return mobjResultXMLElementTemplate.getElementTemplate();
		if (mobjInputXMLElementTemplate.getElementResultTemplate().equals("") == false) return mobjInputXMLElementTemplate.getElementResultTemplate();
		
		return mobjInputXMLElementTemplate.getElementTemplate();
		
	}
	public String getXMLTemplate() { return mobjInputXMLElementTemplate.getXMLTemplate(); }
	protected void setWindowHeight(String asWindowHeight) { msWindowHeight = asWindowHeight; }

	protected void setHasParameters(boolean abHasParameters) { mbHasParameters = abHasParameters; }
	public boolean getHasParameters() { return mbHasParameters; }

	protected void setHasFields(boolean abHasFields) { mbHasFields = abHasFields; }
	public boolean getHasFields() { return mbHasFields; }
	
	protected void setHasWindowLinks(boolean abHasWindowLinks) { mobjInputXMLElementTemplate.hasWindowLinks(); }
	public boolean getHasWindowLinks() { return mobjInputXMLElementTemplate.hasWindowLinks(); }
	public boolean getResultHasWindowLinks() { return mobjResultXMLElementTemplate.hasWindowLinks(); }

	/**
	 * Each parameter id found under the path is wrapped, marked with query type "*", and appended
	 * in document order. The count is set only after the loop, so an exception keeps the
	 * parameters added so far, leaves the old count, and is only printed.
	 */
	protected void setStepParameters(String asChildNodePath) {
		
		int liListOrder = 0;

		try
		{
			
			String lsElementParameterPath = asChildNodePath + "/op:action-parameters/op:parameter";
			String[] lsParameters = mobjXMLDocument.getNodeIDs(lsElementParameterPath,false);
			
			for (int liSub = 0; liSub < lsParameters.length; liSub++) {
				
				XMLElementParameter lobjXMLElementParameter = new XMLElementParameter(mobjXMLDocument, asChildNodePath + "/op:action-parameters/op:parameter[@id='" + lsParameters[liSub] + "']");
				lobjXMLElementParameter.setQueryType("*");
				mlElementParameters.add(liListOrder++, lobjXMLElementParameter);
				
			}
		
			setParameterCount(liListOrder);
			
		}
		catch (Exception lobjException)
		{
		
			System.out.println(lobjException.toString());
		
		}
	
	}

	/**
	 * Collects field definitions from any depth under op:fields as XMLElementParameter objects, in
	 * document order. No count is kept, and an exception is printed after keeping the fields added
	 * so far.
	 */
	protected void setFields(String asChildNodePath) {
		
		int liListOrder = 0;

		try
		{
			
			String lsElementFieldsPath = asChildNodePath + "//op:fields/op:field";
			String[] lsFields = mobjXMLDocument.getNodeIDs(lsElementFieldsPath,false);
				
			for (int liSub = 0; liSub < lsFields.length; liSub++) {
					
				XMLElementParameter lobjXMLElementParameter = new XMLElementParameter(mobjXMLDocument, asChildNodePath + "//op:fields/op:field[@id='" + lsFields[liSub] + "']");
				mlElementFields.add(liListOrder++, lobjXMLElementParameter);
					
			}
		}
		catch (Exception lobjException)
		{
		
			System.out.println(lobjException.toString());
		
		}
	
	}

	/**
	 * Scans the whole list, so with duplicate ids the last match wins. An unknown or null id
	 * returns null. Only an exception raised during the scan becomes the "Unable to locate" error.
	 */
	public XMLElementParameter getElementParameter(String asParameterID) throws Exception
	{
		
		try {

			XMLElementParameter lobjXMLElementParameter = null;
			XMLElementParameter lobjSelectedParameter = null;
			ListIterator i = mlElementParameters.listIterator();
			
			while (i.hasNext()) {
				
				lobjXMLElementParameter = (XMLElementParameter) i.next();
				if (lobjXMLElementParameter.getParameterID().equals(asParameterID))
					lobjSelectedParameter = lobjXMLElementParameter;
					
			}
			
			return lobjSelectedParameter;
			
		}
		catch (Exception lobException) {
			throw new Exception("Unable to locate parameter '" + asParameterID + "'");
		}

	}
	
	public List getElementParameters() { return mlElementParameters; }
	public List getElementFields() { return mlElementFields; }

	public List getElementWindowLinks() { return mobjInputXMLElementTemplate.getElementWindowLinks(); }
	public List getResultTemplateWindowLinks() { return mobjResultXMLElementTemplate.getElementWindowLinks(); }
	
	public boolean isEmbeddedTemplate() { return mobjInputXMLElementTemplate.isEmbeddedTemplate(); }
	
	protected void setHasColumns(boolean abHasColumns) { mbHasColumns = abHasColumns; }
	public boolean getHasColumns() { return mbHasColumns; }
	/**
	 * The ordinal is stored under CommonRtns.itoa, the same conversion getColumnByOrdinal uses, so
	 * both sides find the same key.
	 */
	public void addColumnOrdinal(int aiColumnOrdinal, XMLElementColumn aobjXMLElementColumn) { mmElementColumnOrdinals.put(CommonRtns.itoa(aiColumnOrdinal),aobjXMLElementColumn); }

	/**
	 * Assigns zero-based ordinals in document order, so three columns get 0, 1 and 2 and a count
	 * of 3. Any column that allows input sets mbHasInputColumns. An exception stops the loop and
	 * is printed, and the count is not updated.
	 */
	protected void setElementColumns(String asChildNodePath) throws Exception
	{
		
		// The override flag is read through the msChildNodePath field, not the parameter. The two
		// match where msInit calls this.
		isXMLColumnOrder = mobjXMLDocument.getOptionalNodeAttribute(msChildNodePath + "/op:columns", "override-column-order").equalsIgnoreCase("Yes");
		String lsElementColumnPath = asChildNodePath + "/op:columns/op:column";
		int liListOrder = 0;
		
		try	{
			String[] lsColumns = mobjXMLDocument.getNodeIDs(lsElementColumnPath,false);
			for (int liSub = 0; liSub < lsColumns.length; liSub++) {
				
				XMLElementColumn lobjXMLElementColumn = new XMLElementColumn(mobjXMLDocument, lsElementColumnPath + "[@id='" + lsColumns[liSub] + "']");
				if (lobjXMLElementColumn.isInputAllowed()) mbHasInputColumns = true;			
				mmElementColumns.put(lobjXMLElementColumn.getColumnName(), lobjXMLElementColumn);				
				lobjXMLElementColumn.setColumnOrdinal(liListOrder);
				liListOrder++;
				mmXMLColumnOrder.add(lobjXMLElementColumn.getColumnName());
				
			}
			
			setColumnCount(liListOrder);
			
		}
		catch (Exception lobjException)
		{
		
			System.out.println(lobjException.toString());
		
		}
	
	}

	public boolean hasInputColumns() { return mbHasInputColumns; }
	public XMLElementColumn getNamedColumn(String asColumnName) { return (XMLElementColumn) mmElementColumns.get(asColumnName); }
	public XMLElementColumn getColumnByOrdinal(int aiColumnOrdinal) {return (XMLElementColumn) mmElementColumnOrdinals.get(CommonRtns.itoa(aiColumnOrdinal));}
	public List getXMLColumnOrder() { return mmXMLColumnOrder; }
	public boolean isXMLColumnOrder() { return isXMLColumnOrder; }
	public Map getElementColumns() { return mmElementColumns; }
	
	/**
	 * Each op:row is stored under its trigger value, so two rows with the same value leave only
	 * the later one. Exceptions are printed and the rows added so far are kept.
	 */
	protected void setElementRows(String asChildNodePath)
	{
	
		String lsElementRowPath = asChildNodePath + "/op:rows/op:row";
		int liListOrder = 0;
		
		try
		{
		
			String[] lsRows = mobjXMLDocument.getNodeIDs(lsElementRowPath,false);
			
			for (int liSub = 0; liSub < lsRows.length; liSub++) {
			
				XMLElementRow lobjXMLElementRow = new XMLElementRow(mobjXMLDocument, lsElementRowPath + "[@id='" + lsRows[liSub] + "']");
				mmElementRows.put(lobjXMLElementRow.getRowTriggerValue(), lobjXMLElementRow);
				liListOrder++;
			
			}

		
		}
		catch (Exception lobjException)
		{
		
			System.out.println(lobjException.toString());
		
		}
	
	}

	public String getRowTriggerColumn() {return msRowTriggerColumn; }

	public Map getElementRows() { return mmElementRows; }
	public boolean getHasRows() { return mbHasRows; }

	public boolean getHasSimpleEmail() { return mbHasSimpleEmail; }
	public XMLElementSimpleEmail getXMLElementSimpleEmail() { return mobjXMLElementSimpleEmail; }
	
	/**
	 * Reads each op:query by id. When two queries share a type, for example both "select", only
	 * the first one read is kept.
	 */
	protected void setElementQueries(String asChildNodePath) {
		
		String lsElementQueryPath = asChildNodePath + "/op:query";
		
		try
		{
		
			String[] lsQueries = mobjXMLDocument.getNodeIDs(lsElementQueryPath,false);
			
			for (int liSub = 0; liSub < lsQueries.length; liSub++) {
				
				XMLQueryObject lobjXMLQueryObject = new XMLQueryObject(mobjXMLDocument, lsElementQueryPath + "[@id='" + lsQueries[liSub] + "']");
				if (mmElementQueries.containsKey(lobjXMLQueryObject.getQueryType()) == false)
				mmElementQueries.put(lobjXMLQueryObject.getQueryType(), lobjXMLQueryObject);

			}
			
		}
		catch (Exception lobjException) {
		
			System.out.println(lobjException.toString());
		
		}

	}

	public Map getElementQueries() { return mmElementQueries; }

	/**
	 * The element and step attribute arrays are paired by index, and each pair selects one
	 * op:invalidate through a predicate on both attributes. If the arrays differ in length, the
	 * exception is printed and the entries added so far are kept.
	 */
	protected void setPublisher(String asChildNodePath)
	{

		String lsElementPublisherPath = asChildNodePath + "/op:publisher/op:invalidate";
		int liListOrder = 0;
		
		try
		{
		
			String[] lsPublisherElements = mobjXMLDocument.getNamedNodeAttributes(lsElementPublisherPath, "element",false);
			String[] lsPublisherSteps = mobjXMLDocument.getNamedNodeAttributes(lsElementPublisherPath, "step",false);
			
			for (int liSub = 0; liSub < lsPublisherElements.length; liSub++)
			{
			
				XMLElementPublisher lobjXMLElementPublisher = new XMLElementPublisher(mobjXMLDocument, lsElementPublisherPath + "[@element='" + lsPublisherElements[liSub] + "' and @step='" + lsPublisherSteps[liSub] + "']");
				mmInvalidatePublished.add(liListOrder++, lobjXMLElementPublisher);
			
			}
			
		}
		catch (Exception lobjException)
		{
		
			System.out.println(lobjException.toString());
		
		}

	}

	public List getInvalidatePublished() { return mmInvalidatePublished; }

	public boolean getAllowUpdate()
	{

		return mobjInputXMLElementTemplate.allowUpdate();

	}
	
	public boolean getAllowDelete()
	{

		return mobjInputXMLElementTemplate.allowDelete();

	}

	public void setPrompt(String asPrompt) { msPrompt = asPrompt; }
	
	/**
	 * Before templates exist, which is always the case on the light path, this returns the prompt
	 * read by setNewWindow. After that it returns the input template's prompt.
	 */
	public String getPrompt()
	{
		
		if (mobjInputXMLElementTemplate == null) {

			return msPrompt;
			
		}
		
		return mobjInputXMLElementTemplate.getPrompt();

	}
	
	public String getTitle()
	{

		return mobjInputXMLElementTemplate.getTitle();

	}


	public String getMessageOnSuccess()
	{

		return mobjResultXMLElementTemplate.getMessageOnSuccess();

	}

	public String getMessageOnFail()
	{

		return mobjResultXMLElementTemplate.getMessageOnFail();

	}

	protected void setParameterCount(int aiParameterCount)
	{

		miParameterCount = aiParameterCount;

	}
	
	public int getParameterCount()
	{

		return miParameterCount;

	}

	protected void setColumnCount(int aiColumnCount)
	{

		miColumnCount = aiColumnCount;

	}
	
	public int getColumnCount()
	{

		return miColumnCount;

	}

	protected void setCacheResults(boolean abCacheResults)
	{

		mbCacheResults = abCacheResults;

	}
	
	public boolean getCacheResults()
	{

		return mbCacheResults;

	}

	protected void setFormatKeyType(String asFormatKeyType)
	{

		msFormatKeyType = asFormatKeyType;

	}
	
	/**
	 * Returns the constant "AltKeyID". The value stored by setFormatKeyType is not read here.
	 */
	public String getFormatKeyType()
	{

		return "AltKeyID";

	}

	protected void setFormatKeyField(String asFormatKeyField)
	{

		msFormatKeyField = asFormatKeyField;

	}
	
	/**
	 * Returns the empty string, whatever setFormatKeyField stored.
	 */
	public String getFormatKeyField()
	{

		return "";

	}

	/**
	 * The switch definitions are parsed by XMLElementSwitches from the op:switches node of the
	 * given step path.
	 */
	protected void setElementSwitches(String asChildNodePath) throws Exception
	{
		
		mobjXMLElementSwitches = new XMLElementSwitches(mobjXMLDocument, asChildNodePath + "/op:switches");
		
	}
	
	public XMLElementSwitches getElementSwitches() { return mobjXMLElementSwitches; }
	public String getPackageElementColumn() { return msPackageElementColumn; }
	public String getPackageStepColumn() { return msPackageStepColumn; }
	public String getPackageType() { return msPackageType; }
	public String getURLParm() { return msURLParm; }
	public String getPath() { return msPath; }
	public String getFilename() { return msFilename; }
	public String getExportTitle() { return msExportTitle; }
	public String getExportDelimiter() { return msExportDelimiter; }
	public String getExportQuote() { return msExportQuote; }
	public boolean includeExportHeadings() { return mbExportHeadings; }

	
}
