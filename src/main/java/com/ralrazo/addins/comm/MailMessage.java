/*
 * Sends plain-text email over SMTP and reports the outcome in the application's own result
 * formats. Both public methods funnel into sendMsg, which builds a MimeMessage on a session for
 * the configured SMTP host and returns true on delivery or false after printing mail-failure
 * details to standard output. sendTestMailMessage uses fixed addresses and turns the outcome into
 * a status result set queried from the Currencies table. sendMailMessage reads six positional
 * parameters and wraps the outcome in a QueryResultMessage. The request block supplies both the
 * database connection and the AppGlobal used for SMTP settings and logging.
 */
package com.ralrazo.addins.comm;

import com.ralrazo.db.SQLResultSet;
import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.AppReqBlock;
import com.ralrazo.openpoint.CommonRtns;
import com.ralrazo.openpoint.DBObject;
import com.ralrazo.openpoint.QueryResultMessage;
import com.ralrazo.xml.XMLElementParameter;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailMessage
{
	private final static String MS_CLASSNAME = "comm.MailMessage";

	private SQLResultSet mobjSQLResultSet = null;
	private AppReqBlock mobjAppReqBlock = null;
	private AppGlobal mobjAppGlobal = null;
	/**
	 * Replaced with a fresh instance on every sendMailMessage call, so a returned message belongs
	 * to that call only.
	 */
	private QueryResultMessage mobjQueryResultMessage = null;

	/**
	 * The request block must be non-null, since its AppGlobal is fetched at once and later used
	 * for SMTP settings and logging.
	 */
	public MailMessage(AppReqBlock aobjAppReqBlock)
	{
		mobjAppReqBlock = aobjAppReqBlock;
		mobjAppGlobal = mobjAppReqBlock.gobjGetAppGlobal();
	}
	
	/**
	 * On success the caller owns the returned result set and, through it, the open database
	 * connection.
	 */
	public SQLResultSet sendTestMailMessage() throws Exception
	{
		DBObject lobjDBObject = null;
		boolean lsSuccess = false;
		try
		{
			lobjDBObject = mobjAppReqBlock.gobjGetDBObject();
			
			// Cc and Bcc are passed as empty strings because sendMsg treats an empty string as no
			// recipients, while a null would throw when compared.
			lsSuccess = sendMsg("recipient@mail.example","","","sender@mail.example","Test Message","This is a message body.\nHere's the second line.");
			
			if (lsSuccess)
			{
				// The USD filter only bounds the row count; if Currencies has no USD row, the
				// result set comes back with no status row.
				mobjSQLResultSet = lobjDBObject.executeSelectSP("SELECT 'Test message sent.' AS Status FROM Currencies WHERE CurrencyID = 'USD'");    
			}
			else
			{
				mobjSQLResultSet = lobjDBObject.executeSelectSP("SELECT 'Test message not sent.' AS Status FROM Currencies WHERE CurrencyID = 'USD'");
			}
			mobjSQLResultSet.setDBObject(lobjDBObject); // closed with the result set
			return mobjSQLResultSet;
		}
		catch( Exception lobjException )
		{
			// The connection is closed only on this path, because on success it travels with the
			// result set.
			if (lobjDBObject != null)
				lobjDBObject.close();
			// The original exception goes to the log, while the rethrown one keeps only its
			// message text.
			mobjAppGlobal.gsApplLogMessage(0,"comm.MailMessage","sendTestMailMessage",1,3,"Unable to send email message.",lobjException,null);	
			throw new Exception(lobjException.getMessage());    
		}
	}

	/**
	 * Failures inside the try, including bad parameters and send errors, come back as a FAILURE
	 * message rather than an exception.
	 */
	public QueryResultMessage sendMailMessage(List alParmList) throws Exception
	{
		DBObject lobjDBObject = null;
		String lsTo = null;
		String lsCc = null;
		String lsBcc = null;
		String lsFrom = null;
		String lsSubject = null;
		String lsMsgText = null;
		boolean lsSuccess = false;
		
		mobjQueryResultMessage = new QueryResultMessage();
		
		try
		{
			// Only an empty list is rejected; a shorter list leaves the unread fields null, and a
			// null Cc or Bcc then fails inside sendMsg.
			if (alParmList.isEmpty())
			{      
				throw new Exception("No parameters were passed to sendMailMessage method. 6 were expected.");
			}
			ListIterator i = alParmList.listIterator();
			while( i.hasNext() )
			{
				XMLElementParameter lobjXMLElementParameter = (XMLElementParameter) i.next();
				// After next(), nextIndex is the one-based position of the element just read, so
				// the first parameter hits case 1; entries after the sixth match no case and are
				// ignored.
				switch (i.nextIndex())
				{
					case 1:   //To recipient
						if(lobjXMLElementParameter.getParameterID().equals("To"))
						{
					   		lsTo = lobjXMLElementParameter.getParameterValue();       	        	
						}
						else
						{
							throw new Exception("The first parameter must be To.");
						}
						break;
					case 2:      //Cc recipient
						if(lobjXMLElementParameter.getParameterID().equals("Cc"))
						{
					   		lsCc = lobjXMLElementParameter.getParameterValue();       	        	
						}
						else
						{
							throw new Exception("The second parameter must be Cc.");
						}
					        break;
					case 3:      //Bcc recipient
						if(lobjXMLElementParameter.getParameterID().equals("Bcc"))
						{
					   		lsBcc = lobjXMLElementParameter.getParameterValue();       	        	
						}
						else
						{
							throw new Exception("The third parameter must be Bcc.");
						}
					        break;
					case 4:      //From
						if(lobjXMLElementParameter.getParameterID().equals("From"))
						{
					   		lsFrom = lobjXMLElementParameter.getParameterValue();       	        	
						}
						else
						{
							throw new Exception("The fourth parameter must be From.");
						}
						break;
					case 5:      //Subject
						if(lobjXMLElementParameter.getParameterID().equals("Subject"))
						{
					   		lsSubject = lobjXMLElementParameter.getParameterValue();       	        	
						}
						else
						{
							throw new Exception("The fifth parameter must be Subject.");
						}
					        break;
					case 6:      //MsgText
						if(lobjXMLElementParameter.getParameterID().equals("Message"))
						{
					   		lsMsgText = lobjXMLElementParameter.getParameterValue();       	        	
						}
						else
						{
							throw new Exception("The sixth parameter must be MsgText.");
						}
					        break;
				}
			 }  //end while
              
			lsSuccess = sendMsg(lsTo,lsCc,lsBcc,lsFrom,lsSubject,lsMsgText);
			
			if (lsSuccess)
			{
				// The success text echoes the To string exactly as passed, for example "Message
				// sent to a@x, b@y.".
				mobjQueryResultMessage.setMessage(QueryResultMessage.SUCCESS,new StringBuffer().append("Message sent to ").append(lsTo).append(".").toString(),false);		
				return mobjQueryResultMessage;
			}
			else
			{
				mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE,"Message not sent.",true);		
				return mobjQueryResultMessage;
			}
		}
		catch( Exception lobjException )
		{
			// The exception text is appended with no separator after the fixed prefix.
			mobjQueryResultMessage.setMessage(QueryResultMessage.FAILURE,new StringBuffer().append("Unable to send email message.").append(lobjException.getMessage()).toString(),true);		
			return mobjQueryResultMessage;
		}
	}
	
	/**
	 * Returns true once Transport.send completes, or false on a MessagingException, including a
	 * malformed address. Any other exception, such as a null Cc, is logged and rethrown with only
	 * its message.
	 */
	private boolean sendMsg(String asTo,String asCc,String asBcc, String asFrom, String asSubject, String asMsgText) throws Exception
	{
		try
		{
			String SmtpHost = mobjAppGlobal.getSmtpHost();

			boolean debug = false;
			
			// Set the host smtp address
			Properties props = new Properties();
			props.put("mail.smtp.host", SmtpHost);
			if (debug) props.put("mail.debug", "true");
		   
			// create some properties and get the default Session; a configured user logs in
			Session session = Session.getInstance(props, mobjAppGlobal.getSmtpAuthenticator(props));
			session.setDebug(debug);

			try 
			{
				Message msg = new MimeMessage(session);
 
				// set the from and to address
				msg.setFrom(new InternetAddress(asFrom));
				// To is a comma-separated list whose entries are trimmed, so "a@x, b@y" yields two
				// addresses.
				String[] recipients_to = CommonRtns.split(asTo,","); 
				InternetAddress[] addresses_to = new InternetAddress[recipients_to.length];
				for (int i=0; i < recipients_to.length; i++){
					addresses_to[i] = new InternetAddress(recipients_to[i].trim());
					// The colons around each address make stray whitespace visible in the console
					// output.
					System.out.println("to:" + recipients_to[i].trim() + ":");
				}
				msg.setRecipients(Message.RecipientType.TO, addresses_to);

				// An empty string skips the CC header entirely; Bcc below follows the same rule.
				if (!asCc.equals(""))
				{
					String[] recipients_cc = CommonRtns.split(asCc,","); 
					InternetAddress[] addresses_cc = new InternetAddress[recipients_cc.length];
					for (int i=0; i < recipients_cc.length; i++){
						addresses_cc[i] = new InternetAddress(recipients_cc[i].trim());
					}
					msg.setRecipients(Message.RecipientType.CC, addresses_cc);
				}
	
				if (!asBcc.equals(""))
				{
					String[] recipients_bcc = CommonRtns.split(asBcc,","); 
					InternetAddress[] addresses_bcc = new InternetAddress[recipients_bcc.length];
					for (int i=0; i < recipients_bcc.length; i++){
						addresses_bcc[i] = new InternetAddress(recipients_bcc[i].trim());
					}
					msg.setRecipients(Message.RecipientType.BCC, addresses_bcc);
				}
				msg.setSubject(asSubject);
				msg.setSentDate(new Date());
            
				// If the desired charset is known, you can use
				// setText(text, charset)
				msg.setText(asMsgText);

				// A SendFailedException from here means the server rejected some or all
				// recipients; its address lists are printed below.
				Transport.send(msg);             

				return true;
			} 
			catch (MessagingException mex)
			{		
				System.out.println(new StringBuffer().append(System.getProperty("line.separator")).append("--Exception handling for com.ralrazo.addins.fx.sendMailMessage").toString());
				mex.printStackTrace();
				// Walks the chain of nested exceptions so that a SendFailedException wrapped
				// inside another MessagingException is still reported.
				Exception ex = mex;
				do
				{
					if (ex instanceof SendFailedException)
					{
						SendFailedException sfex = (SendFailedException)ex;
						System.out.println(new StringBuffer().append("LocMsg: ").append(sfex.getLocalizedMessage()).toString());
						// Invalid, valid-unsent and valid-sent addresses are reported separately,
						// and each list may be null.
						Address[] invalid = sfex.getInvalidAddresses();
						if (invalid != null) 
						{        	
							System.out.println("    ** Invalid Addresses");        	
							if (invalid != null) 
							{
								for (int i = 0; i < invalid.length; i++) 
								{
									System.out.println(new StringBuffer().append("         ").append(invalid[i]).toString());
								}
							}
						}
						Address[] validUnsent = sfex.getValidUnsentAddresses();
						if (validUnsent != null) 
						{
							System.out.println("    ** ValidUnsent Addresses");        	
							if (validUnsent != null) 
							{
								for (int i = 0; i < validUnsent.length; i++) 
								{
									System.out.println(new StringBuffer().append("         ").append(validUnsent[i]).toString());
								}
							}
						}
						Address[] validSent = sfex.getValidSentAddresses();
						if (validSent != null) 
						{
							System.out.println("    ** ValidSent Addresses");
							if (validSent != null) 
							{
								for (int i = 0; i < validSent.length; i++) 
								{
									System.out.println(new StringBuffer().append("         ").append(validSent[i]).toString());
								}
							}
						}
					}

					// A nested exception that is not a MessagingException has no further chain, so
					// the loop stops there.
					if (ex instanceof MessagingException)
					{
						ex = ((MessagingException)ex).getNextException();
					}
					else
					{
						ex = null;
					}
				} while (ex != null);
				
				// Returning false lets the caller report a failure without an exception.
				return false;
			}
        } 
        catch( Exception lobjException )
        {
			mobjAppGlobal.gsApplLogMessage(0,"comm.MailMessage","sendMailMessage",1,3,"Unable to send mail message.",lobjException,null);
			throw new Exception(lobjException.getMessage());
        }
	}
}
