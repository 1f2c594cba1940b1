/*
 * Builds an HTML email from report templates and database queries and sends it over SMTP with
 * JavaMail. gsCreateEmail writes the template intro and looks up the Email Header, Email Message
 * Content and Email Distribution queries on the element. With a header query it sends one message
 * per header row. Without one, the element must carry simple-email properties, and a single
 * message is built from those properties. For each message the body is assembled in the inherited
 * response buffer as the intro section, one sub-report per content row whose message id matches,
 * and the closing section; distribution rows with the same id supply the recipients. Send failures
 * are logged and turned into one exception after every message has been tried.
 */
package com.ralrazo.openpoint;

import com.ralrazo.db.SQLParm;
import com.ralrazo.db.SQLRecord;
import com.ralrazo.xml.XMLElement;
import com.ralrazo.xml.XMLElementSimpleEmail;
import com.ralrazo.xml.XMLQueryObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class HTMLReport_Email extends HTMLReportWithPaging implements IReport_Interface
{
	private static final String MS_CLASSNAME 		= "HTMLReport_Email" ;

	private AppReqBlock mobjAppReqBlock ;
	public boolean mbIsXMLElement = true ;
	private String msPrimaryTemplate = null ;
	/**
	 * Set in getEmailTemplateIntro when the element has no template name, and cleared after the
	 * first matching content row, so only that row's sub-report is built as primary and feeds
	 * msArchiveFileName.
	 */
	private boolean isPrimaryReport = false ;
	private int miColumnCount ;
	/**
	 * Never cleared in this class, so after one PDF sub-report, list and grid rows of every later
	 * message built by this instance also come out as PDF.
	 */
	private boolean isPDF = false ;
	/**
	 * Collects the parameter values of the primary content row in column order, each followed by
	 * "~"; for example, values 42 and Smith give "42~Smith~". This class only appends to it.
	 */
	private String msArchiveFileName = "" ;
	/**
	 * Id of the message being built; content and distribution rows are used only when their
	 * message id column equals it as a string. createFromProperties fixes it at "1".
	 */
	private String msMessageId = null ;
	private String msSubject = null ;
	private String msSender = null ;
	private String msPriority = null ;
	private String msEmailTemplate = null ;
	/**
	 * Set by sendMessage on a MessagingException and checked once by gsCreateEmail after all
	 * messages have been tried.
	 */
	private boolean mbSendFailed = false ;
	
	//simple email attributes
	private boolean isSimpleEmail = false ;
	
	//package report attributes
	protected boolean isPackageReport = false ;

	/**
	 * Looked up by name in gsCreateEmail; a null header query selects the properties path, and a
	 * null content or distribution query makes createFromProperties fall back to the simple-email
	 * properties.
	 */
	private XMLQueryObject mobjXMLQueryEmailHeaders ;
	private XMLQueryObject mobjXMLQueryEmailMessageContent ;
	private XMLQueryObject mobjXMLQueryEmailDistribution ;
	/**
	 * Filled by simpleEmail only when the element reports simple-email settings; supplies subject,
	 * sender, priority, recipients, content type and an optional element and step for the body.
	 */
	private XMLElementSimpleEmail mobjXMLElementSimpleEmail ;

	/**
	 * Builds an email report from an XML element
	 * Validates the XML element and stores the values in attributes
	 **/

	public HTMLReport_Email(AppReqBlock aobjAppReqBlock) throws Exception
	{
	   super(aobjAppReqBlock) ;
	   mobjAppReqBlock = aobjAppReqBlock ;
	   // The HTTP parameter S is parsed with CommonRtns.atoi to choose the element; the
	   // publisher's publishable flag then comes from that element's publish step.
	   mobjXMLElement = super.getXMLElement(CommonRtns.atoi((String)mobjAppReqBlock.getHTTPParameters().get("S"))) ;
	   mobjHTMLPublisher.setIsPublishable(mobjXMLElement.getPublishStep()) ;
	   simpleEmail() ;
	}

	/**
	 * Builds an email report from an XML element
	 * Validates the XML element and stores the values in attributes
	 **/

	public HTMLReport_Email(AppReqBlock aobjAppReqBlock, XMLElement aobjXMLElement, boolean abIsPrimaryReport) throws Exception
	{
		super(aobjAppReqBlock) ;
		mobjAppReqBlock = aobjAppReqBlock ;
		mobjXMLElement = aobjXMLElement ;
		// Marks the instance as part of a package, which makes gsCreateEmail only log a note
		// instead of moving on to the follow-on confirmation step.
		isPackageReport = true ;
		simpleEmail() ;
	}

	private void simpleEmail() {
		// Must run after mobjXMLElement is set, since the flag it reads decides between the query
		// and property paths in gsCreateEmail.
		isSimpleEmail = mobjXMLElement.getHasSimpleEmail();
		if (isSimpleEmail) mobjXMLElementSimpleEmail = mobjXMLElement.getXMLElementSimpleEmail();
	}

	public void gsCreateReport(int aiPage) throws Exception
	{
		gsCreateEmail() ;
	}

	public void gsCreateEmail() throws Exception
	{
		if(mobjXMLElement == null)
			throw new Exception("This feature does not exist or access is denied.") ;

		// The intro is written once here, before any header row is read; for the first row
		// createFromHeaderTable sees a non-empty buffer and skips its own intro call.
		getEmailTemplateIntro() ;

		mobjXMLQueryEmailHeaders = (XMLQueryObject)mobjXMLElement.getElementQueries().get("Email Header") ;
		mobjXMLQueryEmailMessageContent = (XMLQueryObject)mobjXMLElement.getElementQueries().get("Email Message Content") ;
		mobjXMLQueryEmailDistribution = (XMLQueryObject)mobjXMLElement.getElementQueries().get("Email Distribution") ;

		if (mobjXMLQueryEmailHeaders != null) {
			createFromHeaderTable();
		} else if (!isSimpleEmail) {
			throw new Exception("No emails to process." );
		} else { 
			createFromProperties();
		}

		// A message that could not be sent was logged by sendMessage; no confirmation follows.
		if (mbSendFailed)
			throw new Exception("Unable to send the e-mail. The error and its addresses are in the log.") ;

		// Standalone emails move on to the follow-on element, and a failure there is rethrown
		// naming that element and step.
		if(isPackageReport)
		{
			String lsError = "Note that onfirm element/step cannot be displayed as part of a package report; add the confirm element/step as the last row in the package query.";
			AppLogger.logger.debug(lsError);
		}
		else
		{
			try{
				setFollowOn() ;
			}
			catch(Exception lobjException){throw new Exception("Unable to find confirmation element. (Element " + mobjXMLElement.getFollowOnElement() + "  and Step " + mobjXMLElement.getFollowOnStep() + ")");}
		}
		
	}
	
	private void createFromProperties() throws Exception {
		// A fixed id means only content and distribution rows whose message id column is "1" are
		// used when those queries exist.
		msMessageId = "1";
		msSubject = mobjXMLElementSimpleEmail.getSimpleEmailSubject();
		msPriority = mobjXMLElementSimpleEmail.getSimpleEmailPriority();
		msSender = mobjXMLElementSimpleEmail.getSimpleEmailSender();
		// The message object is created before the body but filled in only after the body and
		// closing section are in the response buffer.
		Message lobjMessage = createMessageObject();
		// With no content query, the body is a sub-report of the configured element and step with
		// no parameters, or a placeholder paragraph when no element id is set.
		if (mobjXMLQueryEmailMessageContent != null) {
			gsCreateEmailBody() ;
		} else if (!isSimpleEmail) {
			throw new Exception("No query or properties found that define the email content.");
		} else if (!mobjXMLElementSimpleEmail.getSimpleEmailElementID().equals("")) {
			getReport(super.getXMLElement(mobjXMLElementSimpleEmail.getSimpleEmailElementID(), mobjXMLElementSimpleEmail.getSimpleEmailStepID()), new HashMap(), isPrimaryReport) ;
		} else {
			super.writeResponse("<p>The content of the email goes here</p>");
		}

		getEmailTemplateClosing() ;

		if (mobjXMLQueryEmailDistribution != null) {
			lobjMessage = createDistributionList(lobjMessage) ;
		} else if (!isSimpleEmail) {
			throw new Exception("No query or properties found that define the email distribution.");
		} else {
			lobjMessage = createDistributionListFromProperties(lobjMessage) ;
		}

		// An unparsable sender makes InternetAddress throw AddressException, so the message is not
		// sent.
		lobjMessage.setFrom(new InternetAddress(msSender));

		// Attach the specified subject to the message
		lobjMessage.setSubject(msSubject);

		lobjMessage.setSentDate(new Date());

        // The text from prepareResponseString is the body; the content type comes from the content
        // query when it exists, else from the properties.
        lobjMessage.setContent(super.prepareResponseString(false), (mobjXMLQueryEmailMessageContent != null) ? mobjXMLQueryEmailMessageContent.getContentTypeField() : mobjXMLElementSimpleEmail.getSimpleEmailContentType());

        sendMessage(lobjMessage);
		
	}
	
	private void createFromHeaderTable() throws Exception {
		AppLogger.logger.debug("Creating message header");

		RPSessionResults lobjMsgHdrSessionResults = null ;
		// The header query runs once; each row it returns becomes a separate message.
		lobjMsgHdrSessionResults = getMessageHeaders(mobjXMLQueryEmailHeaders) ;

		//loop through every record returned by the email query
		SQLRecord lobjEmailHeader = null ;
		boolean lbMoreData = true ;
		while (lbMoreData)
		{
			try{lobjEmailHeader = lobjMsgHdrSessionResults.gobjGetNextLine() ;}
			catch(Exception lobjException){throw new Exception("Unable to get email header row. Error: " + lobjException.getMessage()) ;}
			if(lobjEmailHeader == null){lbMoreData = false ; break ;}

			try{
				//get the meta data for the email
				msMessageId = lobjEmailHeader.get(mobjXMLQueryEmailHeaders.getMessageIdField()).toString() ;
				msSubject = lobjEmailHeader.get(mobjXMLQueryEmailHeaders.getSubjectField()).toString() ;
				msSender = lobjEmailHeader.get(mobjXMLQueryEmailHeaders.getSenderField()).toString() ;
				msPriority = lobjEmailHeader.get(mobjXMLQueryEmailHeaders.getPriorityField()).toString() ;
			}catch(Exception lobjException){
				throw new Exception("Unable to get email header fields. Verify that the Email Header query has Message ID, Subject, Sender, and Priority fields. Error: " + lobjException.getMessage());
			}

			// True from the second row on, because the buffer is cleared after each send; the
			// intro call also sets isPrimaryReport again when the element has no template.
			if (mobjStringWriter.getBuffer().length() == 0)
				getEmailTemplateIntro() ;
			Message lobjMessage = createMessageObject();
			// The content and distribution queries run again for every header row, and each keeps
			// only the rows whose id matches the msMessageId read above.
			gsCreateEmailBody();

			getEmailTemplateClosing();

			lobjMessage = createDistributionList(lobjMessage);

			lobjMessage.setFrom(new InternetAddress(msSender));

			// Attach the specified subject to the message
			lobjMessage.setSubject(msSubject);
			lobjMessage.setSentDate(new Date());

			lobjMessage.setContent(super.prepareResponseString(false), mobjXMLQueryEmailMessageContent.getContentTypeField());

	        sendMessage(lobjMessage);
			// Clearing the buffer keeps this message's HTML out of the next one.
			mobjStringWriter.getBuffer().setLength(0) ;
		 }
		
	}

	/**
	 * Create a Message object
	 */
	private Message createMessageObject() throws Exception {
		AppLogger.logger.debug("Creating message object");
		// use AppGlobal to get email server and other email configuration information
		String SMTP_HOST_NAME = mobjAppGlobal.getSmtpHost();
		// debug is a local constant false, so mail.debug is never set and session debugging stays
		// off.
		boolean debug = false;
		Properties props = new Properties();
		props.put("mail.smtp.host", SMTP_HOST_NAME);

		if(debug) props.put("mail.debug", "true");

	    // A new session is created for each message with the SMTP host from AppGlobal; a configured
	    // user logs in.
	    Session session = Session.getInstance(props, mobjAppGlobal.getSmtpAuthenticator(props));

    	session.setDebug(debug);

		MimeMessage message = null ;
		try{message = new MimeMessage(session) ;}
		catch(Exception lobjException){throw new Exception("Unable to create email message object. Error: " + lobjException.getMessage()) ;}

		return message;
	}

	/**
	 * Call quey
	 */
	public RPSessionResults getMessageHeaders(XMLQueryObject aobjXMLQueryEmailHeaders) throws Exception
	{
		//get records from appropriate query
		DBObject lobjMessageHeaders = null ;
		try
		{
			// The DB object is closed in finally once getReportData returns; any failure is
			// replaced by a fixed message, so its cause is not passed on.
			lobjMessageHeaders = mobjAppReqBlock.gobjGetDBObject() ;
			return getReportData(lobjMessageHeaders, aobjXMLQueryEmailHeaders.getQueryType()) ;
		}
		catch(Exception lobjException){throw new Exception("Unable to execute email header query") ;}
		finally{if(lobjMessageHeaders != null) lobjMessageHeaders.close() ;}
	}

	/**
	 * Each non-empty TO, CC or BCC property is split on ";" and each piece trimmed, so a value
	 * holding two addresses gives two entries. setRecipients replaces recipients of that type
	 * already on the message, and a malformed piece makes InternetAddress throw.
	 */
	public Message createDistributionListFromProperties(Message lobjMessage) throws Exception {

		AppLogger.logger.debug("Creating message distribution list from XML properties");

		/*	for reference: Message.RecipientType.TO - normal recipient
                           Message.RecipientType.CC - carbon copy
                           Message.RecipientType.BCC - blind carbon copy
		*/

		if (!mobjXMLElementSimpleEmail.getSimpleEmailAddressTo().equals("")) {
			String[] recipients_to = CommonRtns.split(mobjXMLElementSimpleEmail.getSimpleEmailAddressTo(), ";");
			InternetAddress[] addresses_to = new InternetAddress[recipients_to.length];
			for (int i = 0; i < recipients_to.length; i++) {
				addresses_to[i] = new InternetAddress(recipients_to[i].trim());
			}
			lobjMessage.setRecipients(Message.RecipientType.TO, addresses_to);
		}
		
		if (!mobjXMLElementSimpleEmail.getSimpleEmailAddressCC().equals("")) {
			String[] recipients_cc = CommonRtns.split(mobjXMLElementSimpleEmail.getSimpleEmailAddressCC(), ";");
			InternetAddress[] addresses_cc = new InternetAddress[recipients_cc.length];
			for (int i = 0; i < recipients_cc.length; i++) {
				addresses_cc[i] = new InternetAddress(recipients_cc[i].trim());
			}
			lobjMessage.setRecipients(Message.RecipientType.CC, addresses_cc);
		}

		if (!mobjXMLElementSimpleEmail.getSimpleEmailAddressBCC().equals("")) {
			String[] recipients_bcc = CommonRtns.split(mobjXMLElementSimpleEmail.getSimpleEmailAddressBCC(), ";");
			InternetAddress[] addresses_bcc = new InternetAddress[recipients_bcc.length];
			for (int i = 0; i < recipients_bcc.length; i++) {
				addresses_bcc[i] = new InternetAddress(recipients_bcc[i].trim());
			}
			lobjMessage.setRecipients(Message.RecipientType.BCC, addresses_bcc);
		}

		return lobjMessage;
	}

	/**
	 * Add address info to the message
	 */
	public Message createDistributionList(Message lobjMessage) throws Exception
	{
		// For each distribution row whose message id equals msMessageId, the row's addresses are
		// added with addRecipients, so several rows for one message add up.
		DBObject lobjMessageDistribution = null ;
		RPSessionResults lobjDistibutionSessionResults = null ;

		AppLogger.logger.debug("Creating distribution list (from query)");

		/*	for reference: Message.RecipientType.TO - normal recipient
                           Message.RecipientType.CC - carbon copy
                           Message.RecipientType.BCC - blind carbon copy
		*/

		//call the query that gets the distribution list of email addresses
		try
		{
			lobjMessageDistribution = mobjAppReqBlock.gobjGetDBObject() ;
			// The query is found by the name "Email Distribution"; mobjXMLQueryEmailDistribution
			// only supplies the column names used below.
			lobjDistibutionSessionResults = getReportData(lobjMessageDistribution, "Email Distribution") ;
		}
		catch(Exception lobjException){throw new Exception("Unable to execute email distribution query") ;}
		finally{if(lobjMessageDistribution != null) lobjMessageDistribution.close() ;}

		//loop through every row in the distribution list returned
		SQLRecord lobjAddress = null ;
		boolean lbMoreData = true ;
    	while (lbMoreData)
    	{
			try{lobjAddress = lobjDistibutionSessionResults.gobjGetNextLine() ;}
			catch(Exception lobjException){throw new Exception("Unable to get email distribution row. Error: " + lobjException.getMessage()) ;}
			if(lobjAddress == null){lbMoreData = false ; break ;}

			try{
				//check the messageId of the distribution list row with the messageID that was just created and make sure it is the same before creating a new distribution list.
				String thisMessageId = lobjAddress.get(mobjXMLQueryEmailDistribution.getMessageIdField()).toString();
				if (thisMessageId.equals(msMessageId)) {
					// The type matches "bcc" or "cc" ignoring case; any other value, an empty one
					// included, makes the row a TO recipient.
					String lsType = lobjAddress.get(mobjXMLQueryEmailDistribution.getRecipientTypeField()).toString() ;
					Message.RecipientType lobjType = null;
					//get the address (to, cc, or bcc) of the distribution list
					if (lsType.equalsIgnoreCase("bcc")) {
						lobjType = Message.RecipientType.BCC;
					} else if (lsType.equalsIgnoreCase("cc")) {
						lobjType = Message.RecipientType.CC;
					} else { 
						lobjType = Message.RecipientType.TO;
					}
					//name the address
					String lsToDl = lobjAddress.get(mobjXMLQueryEmailDistribution.getAddressField()).toString() ;
					// StringTokenizer skips empty tokens and does not trim, so two ";" in a row
					// give no empty address, and spaces around ";" stay in each address string.
					StringTokenizer t = new StringTokenizer(lsToDl, ";", false);
					int n = t.countTokens();
					//Copy tokens into an array
					InternetAddress[] addresses = new InternetAddress[n];
					int i = 0;
					while (t.hasMoreElements()) {
						addresses[i] = new InternetAddress((String)t.nextElement());
						i++;
					}
					t = null ;
					lsToDl = null ;
					lobjMessage.addRecipients(lobjType, addresses) ;
				} 
			} catch(Exception lobjException) {
				// A failure in any row, a bad address included, aborts the whole distribution
				// list.
				throw new Exception("Unable to get email distribution fields. Error: " + lobjException.getMessage()) ;
			}
		}
		return lobjMessage;
	}

	public void getEmailTemplateIntro() throws Exception
	{
		String sHTMLText = null ;
		try
		{
			// msEmailTemplate is re-read from the element on each call and then replaced by the
			// name getReportTemplates resolves; getEmailTemplateClosing uses that resolved name,
			// so the intro must run first.
			msEmailTemplate = mobjXMLElement.getElementTemplate() ;

			//this is a primary report
			if(msEmailTemplate.equals("")) isPrimaryReport = true ;

			//get the HTML template for the primary header
			msEmailTemplate = super.getReportTemplates(msEmailTemplate, null) ;
			sHTMLText = mobjHTMLTemplate.getHTMLSection(new StringBuffer().append(msEmailTemplate).append(".email intro").toString()) ;
			super.writeResponse(sHTMLText) ;
		}
		catch(Exception lobjException)
		{
			AppLogger.logger.error(new StringBuffer("Unable to create email header section from template named ").append(msEmailTemplate).toString()) ;
			// Only the message text is kept when rethrowing; the template name goes to the log.
			throw new Exception(lobjException.getMessage()) ;
		}
	}

	public void getEmailTemplateClosing() throws Exception
	{
		String sHTMLText = null ;
		try
		{
			//get the HTML template for the closing tags
			msEmailTemplate = super.getReportTemplates(msEmailTemplate, "html") ;
			sHTMLText = mobjHTMLTemplate.getHTMLSection(new StringBuffer().append(msEmailTemplate).append(".email closing").toString()) ;
			super.writeResponse(sHTMLText) ;
		}
		catch(Exception lobjException)
		{
			AppLogger.logger.error(new StringBuffer("Unable to create email closing section from template named ").append(msEmailTemplate).toString()) ;
			throw new Exception(lobjException.getMessage()) ;
		}
	}

	public void gsCreateEmailBody() throws Exception
	{
		DBObject lobjEmailData = null ;
		RPSessionResults lobjRPSessionResults = null ;

		AppLogger.logger.debug("Creating email body");

		if(mobjXMLElement == null)
			throw new Exception("This feature does not exist or access is denied.") ;

		try
		{
			// When the element is publishable, nothing is queried and this method adds nothing to
			// the body.
			if(!super.isPublishable())
			{
				try
				{
					lobjEmailData = mobjAppReqBlock.gobjGetDBObject() ;
					lobjRPSessionResults = getReportData(lobjEmailData, "Email Message Content") ;
				}
				catch(Exception lobjException){throw new Exception("Unable to execute email query") ;}
				// msCreateContent reads the results while the DB object is still open; the outer
				// finally closes it afterwards.
				try{msCreateContent(lobjRPSessionResults, msTemplateType) ;}
				catch(Exception lobjException){throw new Exception("Unable to create email. Error: " + lobjException.getMessage()) ;}
			}
		}
		catch(Exception lobjException)
		{
			AppLogger.logger.error("Unable to create email. Error: " + lobjException.getMessage()) ;
			// A message text from the database, when there is one, replaces the wrapped error
			// text.
			if(lobjEmailData != null && lobjEmailData.getQueryResultMessage() != null)
				throw new Exception(lobjEmailData.getQueryResultMessage().getMessageText()) ;
			else
				throw new Exception(lobjException.getMessage()) ;
		}
		finally
		{
			if(lobjEmailData != null)
				lobjEmailData.close() ;
		}
	}


	/**
	 * Creates an email
	 **/

	protected void msCreateContent(RPSessionResults aobjRPSessionResults, String asFileExtension) throws Exception
	{
		String lsPrimaryReportElement = null ;
		String lsPrimaryReportStep = null ;
		String lsFooterSection = null ;

		boolean bAtLeastOneRecord = false ;

		AppLogger.logger.debug("Creating message content");

		try
		{
			String[] columnName ;
			SQLParm lobjSQLParms ;

			// Column names are indexed from 1 to miColumnCount, so the column loop below starts at
			// 1.
			try{miColumnCount = super.getColumnCount(aobjRPSessionResults.getResultMetaData()) ;}
			catch(Exception lobjException){throw new Exception("Unable to intitialize email") ;}

			try{columnName = getColumnNames(aobjRPSessionResults.getResultMetaData()) ;}
			catch(Exception lobjException){throw new Exception("Unable to get email column metadata (names and formats)") ;}

			//loop through email file, row by row
			SQLRecord lobjEmailLine = null ;
			boolean lbMoreData = true ;
			while (lbMoreData)
			{
				try{lobjEmailLine = aobjRPSessionResults.gobjGetNextLine() ;}
				catch(Exception lobjException){throw new Exception("Unable to get email row. Error: " + lobjException.getMessage()) ;}
				if(lobjEmailLine == null){lbMoreData = false ; break ;}

				//check the messageId of the emailcontent row with the messageID that was just created and make sure it is the same before creating a new message content row.
				String thisMessageId = lobjEmailLine.get(mobjXMLQueryEmailMessageContent.getMessageIdField()).toString();
				if (thisMessageId.equals(msMessageId)) {
					String lsReportElement = null ;
					String lsReportStep = null ;
					Map lmParameters = new HashMap() ;

					//loop thru the column pairs
					for(int i = 1 ; i<=miColumnCount ; i++)
					{
						//get the data for each field pair
						String thisItem ;
						try{thisItem = lobjEmailLine.get(columnName[i]).toString() ;}
						catch(Exception lobjException){throw new Exception("Unable to get email column " + columnName[i] + ". Error: " + lobjException.getMessage()) ;}

						//look for the Element Id and Step Id
						if(columnName[i].equals(mobjXMLQueryEmailMessageContent.getElementIdField()))
						{
							if(isPrimaryReport)
								lsPrimaryReportElement = thisItem ;
							lsReportElement = thisItem ;
						}
						else if(columnName[i].equals(mobjXMLQueryEmailMessageContent.getStepIdField()))
						{
							if(isPrimaryReport)
								lsPrimaryReportStep = thisItem ;
							lsReportStep = thisItem ;
						}
						else //add the parameter to the list for processing
						{
							lobjSQLParms = new SQLParm(columnName[i]) ;
							lobjSQLParms.setParmValue(thisItem) ;
							lmParameters.put(columnName[i], lobjSQLParms) ;

							if(isPrimaryReport)
								msArchiveFileName = new StringBuffer(msArchiveFileName).append(thisItem).append("~").toString() ;
						}
					}

					//get an XML element for each email in the message file
					XMLElement lobjReportElement = super.getXMLElement(lsReportElement, lsReportStep) ;
					//create a report for each email row in the file
					getReport(lobjReportElement, lmParameters, isPrimaryReport) ;

					// Only the first matching row is primary; later rows are not primary unless a
					// new intro call sets the flag again.
					isPrimaryReport = false ;
					bAtLeastOneRecord = true ;
				}	
			}
		}
		catch(Exception lobjException)
		{
			AppLogger.logger.error("Unable to create email content. Error: " + lobjException.getMessage()) ;

			throw new Exception(lobjException.getMessage()) ;
		}
	}

	public void getReport(XMLElement lobjReportElement, Map lmParameters, boolean isPrimaryReport) throws Exception
	{
		// The element's action chooses the report class and must be pdf, list, grid or document.
		// The grid PDF test holds only when isPDF is set, because an action cannot equal both
		// "grid" and "pdf".
		IReport_Interface lobjReport = null ;

		// once a PDF report has been created, later list and grid reports are created as PDF too
		if(lobjReportElement.getElementAction().equals("pdf") | (lobjReportElement.getElementAction().equals("list") & isPDF))
		{
			lobjReport = new HTMLReport_ListPDF(mobjAppReqBlock, lobjReportElement, isPrimaryReport) ;
			isPDF = true ;
		}
		else if(lobjReportElement.getElementAction().equals("list"))
		{
			lobjReport = new HTMLReport_List(mobjAppReqBlock, lobjReportElement,  isPrimaryReport, 1) ;
		}
		else if(lobjReportElement.getElementAction().equals("grid") & (lobjReportElement.getElementAction().equals("pdf") | isPDF))
		{
			lobjReport = new HTMLReport_GridPDF(mobjAppReqBlock, lobjReportElement, isPrimaryReport) ;
			isPDF = true ;
		}
		else if(lobjReportElement.getElementAction().equals("grid"))
		{
			lobjReport = new HTMLReport_Grid(mobjAppReqBlock, lobjReportElement, isPrimaryReport) ;
		}
		else if(lobjReportElement.getElementAction().equals("document"))
		{
			lobjReport = new HTMLReport_Document(mobjAppReqBlock, lobjReportElement, isPrimaryReport) ;
		}

		lobjReport.setParameters(lmParameters) ;
		// gsCreateReport is called with -1, and the sub-report's own buffer is then trimmed and
		// copied into this email's response.
		lobjReport.gsCreateReport(-1) ;

		if(lobjReport.getStringWriter() != null)
			super.writeResponse(lobjReport.getStringWriter().toString().trim()) ;
		if(isPrimaryReport)
			lobjReport.getFooterSection() ;
	}

	//Send a message
	public void sendMessage(Message aobjMessage) throws Exception
	{
		try{

			AppLogger.logger.debug("Sending emails...");

			// Transport.send uses the session the message was created with; only
			// MessagingException is caught, so other exceptions reach the caller.
			Transport.send(aobjMessage);

			AppLogger.logger.debug("Email sent.");

		} catch (MessagingException mex) {

			AppLogger.logger.error("Error sending email(s)");
			mex.printStackTrace();
			mbSendFailed = true ;
			
			// Walks the chain of getNextException links, logging the invalid, unsent and sent
			// addresses from each SendFailedException. The exception is logged and not rethrown,
			// so when there are several header rows the loop goes on to the next message;
			// gsCreateEmail reports the failure after the last one.
			Exception ex = mex;
         do
         {
            if (ex instanceof SendFailedException)
            {
               SendFailedException sfex = (SendFailedException)ex;
               AppLogger.logger.error("Error: " + sfex.getLocalizedMessage());
               Address[] invalid = sfex.getInvalidAddresses();
					if (invalid != null) {
						AppLogger.logger.error("Invalid Addresses:");
						if (invalid != null) {
                     for (int i = 0; i < invalid.length; i++)
                        AppLogger.logger.error("         " + invalid[i]);
                  }
					}
               Address[] validUnsent = sfex.getValidUnsentAddresses();
					if (validUnsent != null) {
						AppLogger.logger.error("Valid Unsent Addresses:");
						if (validUnsent != null) {
							for (int i = 0; i < validUnsent.length; i++)
								AppLogger.logger.error("         " + validUnsent[i]);
						}
					}
               Address[] validSent = sfex.getValidSentAddresses();
					if (validSent != null) {
						AppLogger.logger.error("Valid Sent Addresses:");
						if (validSent != null) {
                     for (int i = 0; i < validSent.length; i++)
                        AppLogger.logger.error("         " + validSent[i]);
                  }
					}
            }
            if (ex instanceof MessagingException)
               ex = ((MessagingException)ex).getNextException();
            else
               ex = null;
         } while (ex != null);
		}
		
	}

}
