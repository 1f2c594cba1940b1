package com.ralrazo.openpoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CommonRtns
{

	// MS represent member String variables
	public static final String MS_CLASSNAME = "CommonRtns.java";

	public final static String GS_CRLF = System.getProperty("line.separator");
	
	public static final int GI_SEVERITYINFO = 0;					// 0 = Information Message.
	public static final int GI_SEVERITYWARN = 1;					// 1 = Warning message. Might cause functioning or processing errors.
	public static final int GI_SEVERITYPROCESS = 2;					// 2 = Processing milestone.
	public static final int GI_SEVERITYSEVERE = 3;					// 3 = Severe. Caused processing disruption.
	public static final int GI_SEVERITYFATAL = 4;					// 4 = Fatal. Application is about to crash. Probably will need to restart application.

	private static final String MS_TRACELOGNAME = "Trace";
	private static final String MS_PROCESSLOGNAME = "Process";
	private static final String MS_ERRORLOGNAME = "Error";

	private static final String MS_NUMERICCHARS = "1234567890.-+";		// Numeric characters.

	private static final int MI_RANDOMBUFFERSIZE = 100+1;			// Size of Random number buffer.

	private int miLogMsgCntr = 0;							// Counter for number of log messages written to file.
	private boolean mbTraceActive = true;						// Switch to activate/deactivate trace logging.
	private boolean mbProcessLogActive = true;						// Switch to activate/deactivate process logging.
	private long mlMaxLogFileLength = 1000000;						// Log File Maximum size allowed before being swapped.
	private String msLogFilePath = System.getProperty("user.dir");				// Log File path.

	private static double[] mdblRandomBuffer = new double[MI_RANDOMBUFFERSIZE];

	public CommonRtns()
	{
		// Any oversized log left from an earlier run is rotated before the first message is
		// written.
		msDelLogFiles();

		// Fills the shared buffer that getRandomNumber draws from. Every new instance refills it.
		for (int liSub = 0; liSub < MI_RANDOMBUFFERSIZE; liSub++)
		{
			mdblRandomBuffer[liSub] = Math.random();
		}
	}

	/**
	 * 
	 * @param abTraceActive
	 */
	public void setTraceActive(boolean abTraceActive)
	{
		mbTraceActive = abTraceActive;
	}

	/**
	 * 
	 * @return
	 */
	public boolean getTraceActive()
	{
		return mbTraceActive;
	}

	/**
	 * 
	 * @param abProcessLogActive
	 */
	public void setProcessLogActive(boolean abProcessLogActive)
	{
		mbProcessLogActive = abProcessLogActive;
	}

	/**
	 * 
	 * @return
	 */
	public boolean getProcessLogActive()
	{
		return mbProcessLogActive;
	}

	/**
	 * 
	 * @param alMaxLogFileLength
	 */
	public void setMaxLogFileLength(long alMaxLogFileLength)
	{
		mlMaxLogFileLength = alMaxLogFileLength;
	}

	/**
	 * 
	 * @param asLogFilePath
	 */
	public void setLogFilePath(String asLogFilePath)
	{
		msLogFilePath = asLogFilePath;
	}

	/**
	 * 
	 * @return
	 */
	public String getLogFilePath()
	{
		return msLogFilePath;
	}

	/**
	 * 
	 * @param aiProcessID
	 * @param asClassName
	 * @param asMethodName
	 * @param alRC
	 * @param aiSeverityCode
	 * @param asMessage
	 * @param aobjException
	 */
	public void gsLogMessage (
		int aiProcessID, String asClassName, String asMethodName, long alRC, int aiSeverityCode,
		String asMessage, Exception aobjException)
	{
		StringBuffer lsbMessage = new StringBuffer();						// Assembled message.

		// Check if we're do logging output.
		if (mbTraceActive == false && aiSeverityCode < 2)
		{
			return;
		}	// if (mbTraceActive == false)

		if (mbProcessLogActive == false && mbTraceActive == false && aiSeverityCode < 3)
		{
			return;
		}	// if (mbProcessLogActive == false)

		miLogMsgCntr++;							// Count the number of messages written.

		// If we reached the maximum counter then we need to check log files.
		if (miLogMsgCntr > 1000)
		{
			msDelLogFiles();
		}	// if (miLogMsgCntr > 1000)

		// Process ID is left-padded to 4 digits and the date is right-padded to 20 characters. For
		// example, ID 7 gives "0007-" followed by the 19-character date and one space.
		lsbMessage.append(gfsLeftPadWithValue(itoa(aiProcessID),'0', 4) + "-" + gfsRightPadWithValue(gfsGetCurrDate(), ' ', 20));		// Add beginning tag with process id and date/time.
		switch(aiSeverityCode)
		{
			case 0:		// 0 = Information Message.
				lsbMessage.append("#INFO#;");
				break;
			case 1:		// 1 = Warning message. Might cause functioning or processing errors.
				lsbMessage.append("#WARN#;");
				break;
			case 2:		// 2 = Processing milestone.
				lsbMessage.append("#PROC#;");
				break;
			case 3:		// 3 = Severe. Caused processing disruption.
				lsbMessage.append("#SEVR#;");
				break;
			case 4:		// 4 = Fatal. Application is about to crash. Probably will need to restart application.
				lsbMessage.append("#FATL#;");
				break;
			default:
				lsbMessage.append("#UNKN#;");
				break;
		}	// switch(aiSeverityCode)
		// asMessage must not be null, because it is trimmed here.
		lsbMessage.append(ltoa(alRC) + "-" + asMessage.trim() + ";");
		lsbMessage.append("CLASS: " + asClassName + ";");
		lsbMessage.append("METHOD: " + asMethodName + ";");
		if (aobjException != null)
		{
			lsbMessage.append("EXCEPTION: " + aobjException.toString() + ";");
		}	// if (aobjException != null)

		if (mbTraceActive)						// If logging is set, write messages to log.
		{
			msLogMessage(lsbMessage.toString(), MS_TRACELOGNAME);
		}	// if (mbTraceActive)

		// Severity 2 is written to the process log as well as the trace log. Severities 3 and
		// above also go to the error log. Negative or unknown codes are tagged #UNKN# and are
		// written to the trace log only, plus the error log when the code is above 2.
		if (aiSeverityCode == 2 && mbProcessLogActive)		// Process/Milestone message.
		{
			msLogMessage(lsbMessage.toString(), MS_PROCESSLOGNAME);
		}	// if (aiSeverityCode == 2)

		if (aiSeverityCode > 2)
		{
			msLogMessage(lsbMessage.toString(), MS_ERRORLOGNAME);
		}	// if (aiSeverityCode > 2)

	}	// public void gsLogMessage()

	/**
	 * 
	 * @return
	 */
	public static String gfsGetCurrDate()
	{
		Date lobjDate = new Date(); 
		Calendar lobjCalendar = Calendar.getInstance();

		lobjCalendar.setTime(lobjDate);

		// Produces the 19-character "MM/DD/YYYY HH:MM:SS" in the default time zone, for example
		// "03/07/2004 09:05:01". The month gets +1 because Calendar months start at 0.
		return (gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.MONTH)+1),'0', 2) + "/" + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.DAY_OF_MONTH)),'0', 2) + "/" + itoa(lobjCalendar.get(Calendar.YEAR)) + " " + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.HOUR_OF_DAY)),'0', 2) + ":" + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.MINUTE)),'0', 2) + ":" + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.SECOND)),'0', 2));

	}	// public static String gfsGetCurrDate()


	/**
	 * 
	 * @param alGMT
	 * @return
	 */
	public static String gfsGetDateFromGMT(long alGMT)
	{
		Date lobjDate = new Date(alGMT); 
		Calendar lobjCalendar = Calendar.getInstance();

		lobjCalendar.setTime(lobjDate);

		return (gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.MONTH)+1),'0', 2) + "/" + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.DAY_OF_MONTH)),'0', 2) + "/" + itoa(lobjCalendar.get(Calendar.YEAR)) + " " + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.HOUR_OF_DAY)),'0', 2) + ":" + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.MINUTE)),'0', 2) + ":" + gfsLeftPadWithValue(itoa(lobjCalendar.get(Calendar.SECOND)),'0', 2));
	
	}	// public static String gfsGetDateFromGMT()

	/**
	 * 
	 * @return
	 */
	public static String gfsGetCurrentInternationalDate()
	{
		//prints current date in the form of: 30 June 1998
		Date lobjSystemDate = new Date();		// Just use default timezone.

		//string that defines format
		SimpleDateFormat ddMMMyyyyDateFormat = new SimpleDateFormat("dd MMMM yyyy");

		ddMMMyyyyDateFormat.setTimeZone(TimeZone.getDefault());

		return ddMMMyyyyDateFormat.format(lobjSystemDate);
	}	// public static String gfsGetCurrentInternationalDate()

	/**
	 * 
	 * @return
	 */
	public static String gfsGetCurrentDateTime()
	{
		//prints current date and time in the form of: MM/dd/yy hh:mm AM/PM
		Date lobjSystemDate = new Date();		// Just use default timezone.

		//string that defines format
		SimpleDateFormat ddMMMyyyyDateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");

		ddMMMyyyyDateFormat.setTimeZone(TimeZone.getDefault());

		return ddMMMyyyyDateFormat.format(lobjSystemDate);
	}	// public static String gfsGetCurrentDateTime()

	/**
	 * 
	 * @param asFormat
	 * @return
	 */
	public static String gfsGetCurrentFormattedDate(String asFormat)
	{
		//prints current date in the given format (default: dd MMM yyyy)
		Date lobjSystemDate = new Date();		// Just use default timezone.

		SimpleDateFormat DateFormat;

		// An empty format uses "dd MMM yyyy". An invalid pattern makes SimpleDateFormat throw, and
		// the catch falls back to the same default.
		if (asFormat.equals("")) asFormat = "dd MMM yyyy";

		try
		{
			//string that defines format
			DateFormat = new SimpleDateFormat(asFormat);
		} catch(Exception lobjException)
		{
			// If format is poorly formatted, generate default format.
			DateFormat = new SimpleDateFormat("dd MMM yyyy");
		}	// try

		DateFormat.setTimeZone(TimeZone.getDefault());

		return DateFormat.format(lobjSystemDate);
	}	// public static String gfsGetCurrentFormattedDate()

	/**
	 * 
	 * @param adtDate
	 * @return
	 */
	public static String gfsFormatDate(Date adtDate)
	{
		Calendar lclsDateTime = Calendar.getInstance();

		if (adtDate != null)
		{
			lclsDateTime.setTime(adtDate);
			return (gfsLeftPadWithValue(itoa(lclsDateTime.get(Calendar.MONTH)+1),'0', 2) + "/" + gfsLeftPadWithValue(itoa(lclsDateTime.get(Calendar.DAY_OF_MONTH)),'0', 2) + "/" + itoa(lclsDateTime.get(Calendar.YEAR)));
		} else
		{
			return " ";
		}	// if (adtDate != null)

	}	// public static String gfsFormatDate()

	/**
	 * 
	 * @param adtDate
	 * @return
	 */
	public static String gfsFormatTime(Date adtDate)
	{
		Calendar lclsDateTime = Calendar.getInstance();

		if (adtDate != null)
		{
			lclsDateTime.setTime(adtDate);
			return (gfsLeftPadWithValue(itoa(lclsDateTime.get(Calendar.HOUR_OF_DAY)),'0', 2) + ":" + gfsLeftPadWithValue(itoa(lclsDateTime.get(Calendar.MINUTE)),'0', 2) + ":" + gfsLeftPadWithValue(itoa(lclsDateTime.get(Calendar.SECOND)),'0', 2));
		} else
		{
			return " ";
		}	// if (adtDate != null)

	}	// public static String gfsFormatTime()

	/**
	 * 
	 * @param adtDate
	 * @return
	 */
	public static String gfsFormatDateTime(Date adtDate)
	{
		if (adtDate != null)
		{
			return (gfsFormatDate(adtDate) + " " + gfsFormatTime(adtDate));
		} else
		{
			return " ";
		}	// if (adtDate != null)

	}	// public static String gfsFormatDateTime()

	/**
	 * 
	 * @param adtCurrTime
	 * @param adtDiffTime
	 * @param aiUnit
	 * @return
	 */
	public static float gffltDateDiff(Date adtCurrTime, Date adtDiffTime, int aiUnit)
	{

		float lfNumSecs;
		float lfNumMins = 0;
		float lfNumHours = 0;
		float lfMilliDiff = 0;

		// Get the difference of milliseconds between the date/time.
		lfMilliDiff = (float)Math.abs(adtCurrTime.getTime() - adtDiffTime.getTime());

		// Convert the difference to seconds.
		lfNumSecs = lfMilliDiff / (float)1000;

		// Convert the seconds to minutes.
		if (lfNumSecs > 0)
		{
			lfNumMins = lfNumSecs / (float)60;
		}	// if (lfNumSecs > 0)


		// Convert the minutes to hours.
		if (lfNumMins > 0)
		{
			lfNumHours = lfNumMins / (float)60;
		}	// if (lfNumMins > 0)


		// Check which unit type.
		switch (aiUnit)
		{
			case 0: { // Milliseconds
				 return lfMilliDiff;
			} /* end milliseconds */	
			case 1: { // Seconds
				 return lfMilliDiff / (float)1000;
			} /* end seconds */	
			case 2: { // Minutes
				 return lfNumMins;
			} /* end minutes */	
			case 3: { // Hours
				 return lfNumHours;
			} /* end hours */	
			// An unknown unit returns -1.
			default: { // Unhandled unit type
				return (float)-1;
			} /* end default */

		}	// switch (aiUnit)


	}	// public static float gffltDateDiff()

/*
* returns a date object from a formatted date (MM/DD/YYYY HH:MM:SS)
*	
*/
public static Date gfdtReturnDate (String asDate) {
	Calendar lcalRunDateTime = new GregorianCalendar();
if (asDate == null) return null;
	// Expects exactly "MM/DD/YYYY HH:MM:SS", the layout gfsGetCurrDate produces. Fields are read
	// by fixed position, and non-numeric fields become 0 through atoi.
	if (asDate.trim().length() != 19) return null;
	// The calendar starts at the current time, and set() leaves milliseconds unchanged, so the
	// result carries the current millisecond. The calendar is lenient, so out-of-range values roll
	// over; for example, month 13 becomes January of the next year.
	lcalRunDateTime.set(atoi(asDate.substring(6,10)), atoi(asDate.substring(0,2))-1, atoi(asDate.substring(3,5)), atoi(asDate.substring(11,13)), atoi(asDate.substring(14,16)), atoi(asDate.substring(17,19)));
	return lcalRunDateTime.getTime();

}



	/**
	 * 
	 * @param adtCurrTime
	 * @param adtDiffTime
	 * @return
	 */
	public static String gfsDateDiff(Date adtCurrTime, Date adtDiffTime)
	{
		long llNumHours = 0L;
		long llNumMins = 0L;
		float lfNumSecs;
		int liNumSecs;
		int liNumMilSecs;

		long llMilliDiff = 0;

		// Get the difference of milliseconds between the date/time.
		llMilliDiff = Math.abs(adtCurrTime.getTime() - adtDiffTime.getTime());

		// Convert the difference to seconds.
		lfNumSecs = llMilliDiff / (float)1000;

		// Convert the seconds to minutes.
		if (lfNumSecs > 60)
		{
			llNumMins = new Float(lfNumSecs / (float)60).longValue();
			lfNumSecs = lfNumSecs - (llNumMins * 60);
		}	// if (lfNumSecs > 60)

		// Convert the minutes to hours.
		if (llNumMins > 60)
		{
			llNumHours = llNumMins / 60L;
			llNumMins = llNumMins - (llNumHours * 60);
		}	// if (llNumMins > 60)

		liNumSecs = new Float(lfNumSecs).intValue();
		liNumMilSecs = new Float((lfNumSecs - liNumSecs) * 100).intValue();

		return (gfsLeftPadWithValue(ltoa(llNumHours), '0', 4) + ":" + gfsLeftPadWithValue(ltoa(llNumMins), '0', 2) + ":" + gfsLeftPadWithValue(itoa(liNumSecs), '0', 2) + "." + gfsLeftPadWithValue(itoa(liNumMilSecs), '0', 2));

	}	// public static String gfsDateDiff()

	/**
	 * 
	 * @param asString
	 * @return
	 */
	public static boolean gfbIsNumeric(String asString)
	{
		String lsString;

		lsString = asString.trim();

		// An empty or all-blank string counts as numeric. So do strings like "+-.", because only
		// the character set is checked.
		for (int liSub = 0; liSub < lsString.length(); liSub++)
		{
			if (MS_NUMERICCHARS.indexOf(lsString.charAt(liSub)) < 0)
			{
				// We have a non-numeric in the string.
				return false;
			}	// if (MS_NUMERICCHARS.indexOf(lsString.charAt(liSub)) < 0)

		}	// for (int liSub = 0; liSub < lsString.length(); liSub++)

		// If we reach this point, then every character in the string is a valid numeric.
		return true;

	}	// public static boolean gfbIsNumeric()

	/**
	 * 
	 * @return
	 */
	public static int getRandomNumber(int aiMinValue, int aiMaxValue)
	{
		int liSub;
		double ldblRandomMultiplier;

		// Math.random() is below 1, so the index stays within 0..MI_RANDOMBUFFERSIZE-1. The next
		// line only guards that bound.
		liSub = (int)(Math.random()*MI_RANDOMBUFFERSIZE);
		if (liSub == MI_RANDOMBUFFERSIZE) liSub = MI_RANDOMBUFFERSIZE - 1;

		// The value is drawn from a randomly chosen buffer slot, and that slot is refilled
		// afterwards.
		ldblRandomMultiplier = mdblRandomBuffer[liSub];					// Assign the random multiplier from the Random Buffer.

		// Replace the used random number with a new one.
		mdblRandomBuffer[liSub] = Math.random();

		// Both bounds are inclusive. For example, min 1 and max 6 give 1 + floor(6 * m) for m in
		// [0, 1), which is a value from 1 to 6.
		return (aiMinValue + (int)((aiMaxValue - aiMinValue + 1) * ldblRandomMultiplier));

	}	// public static int getRandomNumber()

	/**
	 * 
	 * @param asIPString
	 * @param acPadChar
	 * @param aiSize
	 * @return
	 */
	public static String gfsRightPadWithValue(String asIPString, char acPadChar, int aiSize) {
		try
		{
		StringBuffer lsBuffer = new StringBuffer();

		// Keeps the first aiSize characters. For example, ("ab", ' ', 4) gives "ab  ", and
		// ("abcdef", ' ', 4) gives "abcd".
		lsBuffer.append(asIPString.trim() + gfsStrRepeat(acPadChar, aiSize));

		return lsBuffer.substring(0, aiSize);
		}
		catch (Exception lobjException)
		{
			return asIPString;
		}

	}	// public static String gfsRightPadWithValue()

	/**
	 * 
	 * @param asIPString
	 * @param acPadChar
	 * @param aiSize
	 * @return
	 */
	public static String gfsLeftPadWithValue(String asIPString, char acPadChar, int aiSize) {
		try
		{
			StringBuffer lsBuffer = new StringBuffer();

			// Keeps the last aiSize characters when the input has no surrounding spaces. For
			// example, ("7", '0', 4) gives "0007", and ("12345", '0', 4) gives "2345", cut from
			// the left. A null input returns null through the catch.
			lsBuffer.append(gfsStrRepeat(acPadChar, aiSize) + asIPString.trim());

			return lsBuffer.substring(asIPString.length());
		} catch (Exception lobjException)
		{
			return asIPString;
		}

	}	// public static String gfsLeftPadWithValue()

	/**
	 * 
	 * @param asInString
	 * @param asOldText
	 * @param asNewText
	 * @return
	 */
	public static String replaceAll(String asInString, String asOldText, String asNewText)
	{
		// When the new text contains the old text, every match first goes to a placeholder.
		// Otherwise a replacement such as "a" to "aa" would be found again and the loop would
		// never end.
		if (asNewText.indexOf(asOldText) > -1)
		{
			while (asInString.indexOf(asOldText) != -1)
			{
				asInString = asInString.substring(0,asInString.indexOf(asOldText,0)) + "{{{placeholder}}}" + asInString.substring(asInString.indexOf(asOldText,0) + asOldText.length());
			}	// while (asInString.indexOf(asOldText) != -1)
			asOldText = "{{{placeholder}}}";
		}	// if (asNewText.indexOf(asOldText) > -1)

		while (asInString.indexOf(asOldText) != -1)
		{
			asInString = asInString.substring(0,asInString.indexOf(asOldText,0)) + asNewText + asInString.substring(asInString.indexOf(asOldText,0) + asOldText.length());
		}	// while (asInString.indexOf(asOldText) != -1)

		return asInString;

	}	// public static String replaceAll()
// end replaceAll

/**
 * 
 * @param asInString
 * @param asSplitString
 * @return
 */
public static String[] split(String asInString, String asSplitString) {

	// StringTokenizer treats each character of asSplitString as a separate delimiter and drops
	// empty tokens. For example, "a,,b" split on "," gives {"a", "b"}.
	StringTokenizer lstrtokInString = new StringTokenizer(asInString,asSplitString);
	List lmSplit = new ArrayList();
	int liSub=0;
	String[] lsSplit= new String[1];	// Returned unsplit when the input starts with the split string.
	// Input that begins with the separator is returned whole in a one-element array.
	if (asInString.indexOf(asSplitString) == 0)
	{
		lsSplit[0]=asInString;
		return  lsSplit;
	}

	while(lstrtokInString.hasMoreTokens()) {
		lmSplit.add(liSub++,lstrtokInString.nextToken());
	}
		return (String[])lmSplit.toArray(new String[0]);
	} // end split

	public static String gfsStrRepeat(char acRepeatCharacter, int aiSize) throws Exception {

		if (aiSize <= 0)
			return "";

		StringBuffer lsBuffer = new StringBuffer(aiSize);

		for (int liSub = 0; liSub < aiSize; liSub++) {
			lsBuffer.append(acRepeatCharacter);
		}

		return lsBuffer.toString();
	}


// INTEGER,LONG,DOUBLE
	public static String itoa(int aiInteger)
	{  
		Integer liInteger = new Integer(aiInteger);
		return liInteger.toString();
	}	// public static String itoa()

	public static String ltoa(long alLong)
	{
		Long llLong = new Long(alLong);
		return llLong.toString();
	}	// public static String ltoa()

	public static String dtoa(double adDouble)
	{
		Double ldDouble = new Double(adDouble);
		return ldDouble.toString();
	}	// public static String dtoa()

	public static int atoi(String asString)
	{
		try
		{
			// Unparsable or null input returns 0 instead of throwing. The sibling converters
			// behave the same way.
			Integer liInteger = new Integer(asString);
			return liInteger.intValue();
		} catch(Exception lobjException)
		{
			return 0;
		}	// try

	}	// public static int atoi()

	public static double atod(String asString)
	{
		try
		{
			Double liDouble = new Double(asString);
			return liDouble.doubleValue();
		} catch(Exception lobjException)
		{
			return 0.00;
		}	// try

	}	// public static double atod()

	public static int atosh(String asString)
	{
		try
		{
			Short lshShort = new Short(asString);
			// Values outside -32768..32767, and any unparsable text, return 0.
			return lshShort.shortValue();
		} catch(Exception lobjException)
		{
			return 0;
		}	// try

	}	// public static int atosh()

	public static long atol(String asString)
	{
		try
		{
			Long llLong = new Long(asString);
			return llLong.longValue();
		} catch(Exception lobjException)
		{
			return 0;
		}	// try

	}	// public static long atol()

	/**
	 * Read a key value from an INI-style file (thread safe).
	 * 
	 * @param asApplication String representing the Section Header in the |Ini file
	 * @param asKeyName String representing the KeyName in the |Ini file
	 * @param asDefault String of default data to return if nothing is found
	 * @param asFileName String of the |Ini file with the path
	 * 
	 * @return The value found, or asDefault if nothing is found
	 */
	public static String gfsIniStyleRead(String asApplication, String asKeyName, String asDefault, String asFileName)
	{

		try
		{

			String lsReturnData = mfsIniStyleIORoutine(asApplication, asKeyName, null, asFileName, true);

			if (lsReturnData != null)
				return lsReturnData;
			else
				return asDefault;
		} catch(Exception lobjException)
		{
			return asDefault;
		} // try

	} //gfsIniStyleRead


	/** 
	 * 
	 * Write a key value to an INI-style file (thread safe).
	 * 
	 * 
	 * @param asApplication String representing the Section Header in the |Ini file
	 * @param asKeyName String representing the KeyName in the |Ini file
	 * @param asDataToWrite String of data to write to the |Ini file
	 * @param asFileName String of the |Ini file with the path
	 * 
	 * @return True if the Write was successful; False if it wasn't 
	 */
	public static boolean gfbIniStyleWrite(String asApplication, String asKeyName, String asDataToWrite, String asFileName)
	{
		try
		{

			String lsReturnData = mfsIniStyleIORoutine(asApplication, asKeyName, asDataToWrite, asFileName, false);

			if (lsReturnData != null)
				return true;
			else
				return false;
		} catch(Exception lobjException)
		{
			return false;
		} // try

	} //gfbIniStyleWrite
	public static String getApplDirAssembledFileName(String asFileName)
	{
		String lsPathSep ="";
		String lsDirSep ="";

		lsPathSep = System.getProperty("user.dir");
		lsDirSep = System.getProperty("file.separator");

		return lsPathSep+lsDirSep+asFileName;
	}
	/**
	 * Get the time the file is modifed
	 * 
	 * 
	 * 
	 * @param asFileName	Name of file with the full path name. 
	 *
	 * 
	 * @exception	None
	 */
	public static long gflFileModifiedTime(String asFileName) {

		File lobjFile=new File(asFileName);
		return lobjFile.lastModified();	// Get Modifed time of the specified file.
	} // end gflFileModifiedTime

	/**
	 * Check if a file exist.
	 * 
	 * @param asFileName 	Name of file with the full path name. 
	 *
	 * @return	"true" if the file exist and is not empty. Otherwise it will return "false".
	 *
	 * @exception	None
	 */
	public static boolean gfbFileExist(String asFileName)
	{
		File lobjFile = null;

		lobjFile = new File(asFileName);

		if (lobjFile.exists())
			if (lobjFile.length() > 0) {
				return true;
			} else {
				return false;
			}
		else
			return false;

	}	// public boolean gfbFileExist()

	/**
	 * 
	 * @param asFileName
	 */
	public static void gsDelFile(String asFileName)
	{
		File lobjOPFile;						// File handle.

		lobjOPFile = null;

		try
		{
			lobjOPFile = new File(asFileName);

			if (lobjOPFile.exists())
			{
				lobjOPFile.delete();
			}	// if (lobjOPFile.exists())

		} catch(Exception clsExcpetion)
		{
			lobjOPFile = null;
		} finally
		{
			lobjOPFile = null;
		}	// try

	}	// public void gsDelFile()

	/**
	 * 
	 * @param asFilePath
	 * @param asFileName
	 * @param asRenFileName
	 */
	public static void gsRenFile(String asFilePath, String asFileName, String asRenFileName)
	{
		File lobjOPFile;						// File handle.
		File lobjBKFile;						// Backup File handle.

		lobjOPFile = null;
		lobjBKFile = null;

		try
		{
			lobjOPFile = new File(asFilePath,asRenFileName);

			// The target is deleted first because File.renameTo can fail when the destination
			// already exists.
			if (lobjOPFile.exists())
			{
				lobjOPFile.delete();
			}	// if (lobjOPFile.exists())

			lobjOPFile = null;
		} catch(Exception clsExcpetion)
		{
			lobjOPFile = null;
		} finally
		{
			lobjOPFile = null;
		}	// try

		try
		{
			lobjOPFile = new File(asFilePath,asFileName);

			if (lobjOPFile.exists())
			{
				lobjBKFile = new File(asFilePath,asRenFileName);
				lobjOPFile.renameTo(lobjBKFile);
				lobjBKFile = null;
			}	// if (lobjOPFile.exists())

		} catch(Exception clsExcpetion)
		{
			lobjBKFile = null;
			lobjOPFile = null;
		} finally
		{
			lobjBKFile = null;
			lobjOPFile = null;
		}	// try

	}	// public void gsRenFile()


	/**
	 * Routine:	gfsGetFileList
	 *
	 * Description:	These routine finds all files or directories that start or end with the specified 
	 * 				file specifer within the specified directory and returns the file names as an 
	 * 				array of string with the path attached.
	 * 
	 * @param asFilePath			:	Directory to find files/directories. It must end with
	 * 									the directory separater.
	 * @param abStartsorEndsWith	:	If true, then the file name MUST to start with the
	 * 									file specifer in order to be retuned in the array. If 
	 * 									false, then the file name MUST to end with the file specifer
	 * 									in order to be returned in the array.
	 * @param asFileSpecifier		: 	Files to find that matches file specifier.
	 *
	 * @return						:	Array of files found.
	 *
	 * @exception:	null
	 */
	public String[] gfsGetFileList(String asFilePath, boolean abStartsorEndsWith,
		String asFileSpecifier)
	{
		File lobjFile=new File(asFilePath);
		String[] lsFileList = null;
		String lsFileName = null;
		int liCount = -1;
		String[] lsResultList = null;

		if (lobjFile!= null)
		{
			lsFileList=lobjFile.list();

			if (lsFileList != null)
			{
				for (int liSub = 0; liSub < lsFileList.length; liSub++)
				{
					// Matching is case-insensitive, but returned names keep their original case.
					lsFileName = lsFileList[liSub].toLowerCase();
					// Check start/end of file.
					if (abStartsorEndsWith)
					{
						// If we're looping for filenames that start with specified file specifier...
						if (lsFileName.startsWith(asFileSpecifier.toLowerCase()))
						{
							liCount++;
						}	// if (lsFileName.startsWith(asFileSpecifier.toLowerCase()))
					} else						// We're looping for filenames that end with specified file specifier.
					{
						if (lsFileName.endsWith(asFileSpecifier.toLowerCase()))
						{
							liCount++;
						}	// if (lsFileName.endsWith(asFileSpecifier.toLowerCase()))
					}	// if (abStartsorEndsWith)

				}	// for (int liSub = 0; liSub < lsFileList.length; liSub++)

				// Two passes are made over the listing: the first counts matches to size the
				// array, and the second fills it. With no match, the result is an empty array. It
				// is null when the directory cannot be listed.
				lsResultList = new String[liCount+1];
				liCount = -1;

				for (int liSub = 0; liSub < lsFileList.length; liSub++)
				{
					lsFileName = lsFileList[liSub].toLowerCase();
					if (abStartsorEndsWith)
					{
						// If we're looping for filenames that start with specified file specifier...
						if (lsFileName.startsWith(asFileSpecifier.toLowerCase()))
						{
							liCount++;
							// asFilePath is joined directly to the name, so it must end with a
							// separator.
							lsResultList[liCount] = new StringBuffer().append(asFilePath).append(lsFileList[liSub]).toString() ;
						}	// if (lsFileName.startsWith(asFileSpecifier.toLowerCase()))
					} else						// We're looping for filenames that end with specified file specifier.
					{
						if (lsFileName.endsWith(asFileSpecifier.toLowerCase()))
						{
							liCount++;
							lsResultList[liCount] = new StringBuffer().append(asFilePath).append(lsFileList[liSub]).toString() ;
						}	// if (lsFileName.endsWith(asFileSpecifier.toLowerCase()))
					}	// if (abStartsorEndsWith)

				}	// for (int liSub = 0; liSub < lsFileList.length; liSub++)

			}	// if (lsFileList != null)

		}	// if (lobjFile!= null)

		return lsResultList;

	}	// public String[] gfsGetFileList()

	/**
	 * 
	 * @param asMessage
	 * @param asLogFileName
	 */
	private void msLogMessage(String asMessage, String asLogFileName)
	{
		String MS_METHODNAME = "AppReqBlock:msLogMessage";

		String lsFileName;						// Log File name.

		try
		{
			// The log file is <msLogFilePath>/<name>.LOG. It is created on first write if it does
			// not exist.
			lsFileName = new StringBuffer().append(msLogFilePath.trim()).append(System.getProperty("file.separator")).append(asLogFileName).append(".LOG").toString();

			msAppendToFile(lsFileName, new StringBuffer().append(asMessage).append(GS_CRLF).toString());

		} catch(IOException lobjIOException)
		{
			System.out.println("**** LOGGING ERROR: " + MS_METHODNAME + " - Unable to log message in " + msLogFilePath.trim() + System.getProperty("file.separator") + asLogFileName +"; Message:" + asMessage);
			System.out.flush();
		}	// try

	}	// private void msLogMessage()


	/**
	 * 
	 * @param asFileName
	 * @param asData
	 * @throws IOException
	 */
	private static synchronized void msAppendToFile(String asFileName, String asData)
		throws IOException
	{
		RandomAccessFile lobjOPFile;
		byte[] lbyteBuffer;						// Contents of buffer.
		int liSize = asData.length();				// Size of data to write to file.

		// Empty data is rejected with an IOException. msLogMessage always appends a line
		// separator, so it never passes empty data here.
		if (liSize <= 0)
		{
			throw new IOException("Data to write has a length of 0. Data not written.");
		}
		lobjOPFile = new RandomAccessFile(asFileName, "rw");

		// Seek End of file.
		lobjOPFile.seek(lobjOPFile.length());

		// getBytes uses the platform default charset, so non-ASCII message text is written in that
		// encoding.
		lbyteBuffer = asData.getBytes();
	    lobjOPFile.write(lbyteBuffer);
		lobjOPFile.close();

	}	// private static synchronized void msAppendToFile()

	/**
	 * 
	 */
	private void msDelLogFiles()
	{
		miLogMsgCntr = 0;

		msDelLogFile(MS_TRACELOGNAME);
		msDelLogFile(MS_PROCESSLOGNAME);
		msDelLogFile(MS_ERRORLOGNAME);

	}	// private void msDelLogFiles()

	/**
	 * 
	 * @param asLogFileName
	 */
	private void msDelLogFile(String asLogFileName)
	{
		File lobjOPFile;						// File handle.
		File lobjBKFile;						// Backup File handle.

		lobjOPFile = null;
		lobjBKFile = null;

		try
		{
			lobjOPFile = new File(msLogFilePath,asLogFileName + ".LOG");
	
			if (lobjOPFile.exists())
			{
				// Files below the size limit are left alone. Only files at or above it are
				// rotated.
				if (lobjOPFile.length() < mlMaxLogFileLength)
				{
					return;
				}	// if (lobjOPFile.length() < mlMaxLogFileLength)
	
			}	// if (lobjOPFile.exists())
			lobjOPFile = null;
		} catch(Exception clsExcpetion)
		{
			lobjOPFile = null;
		} finally
		{
			lobjOPFile = null;
		}	// try


		try
		{
			// Only one backup is kept per log. The old .BKP file is deleted first so the rename
			// below can take its name.
			lobjOPFile = new File(msLogFilePath,asLogFileName+ ".BKP");

			if (lobjOPFile.exists())
			{
				lobjOPFile.delete();
			}	// if (lobjOPFile.exists())

			lobjOPFile = null;
		} catch(Exception clsExcpetion)
		{
			lobjOPFile = null;
		} finally
		{
			lobjOPFile = null;
		}	// try

		try
		{
			lobjOPFile = new File(msLogFilePath, asLogFileName+ ".LOG");

			if (lobjOPFile.exists())
			{
				lobjBKFile = new File(msLogFilePath, asLogFileName + ".BKP");
				lobjOPFile.renameTo(lobjBKFile);
				lobjBKFile = null;
			}	// if (lobjOPFile.exists())

		} catch(Exception clsExcpetion)
		{
			lobjBKFile = null;
			lobjOPFile = null;
		} finally
		{
			lobjBKFile = null;
			lobjOPFile = null;
		}	// try

	}	// private void msDelLogFile()

	/**
	 * 
	 * @param asApplication
	 * @param asKeyName
	 * @param asDataToWrite
	 * @param asFileName
	 * @param abReadWrite
	 * @return
	 * @throws Exception
	 */
	private static synchronized String mfsIniStyleIORoutine(String asApplication, String asKeyName, String asDataToWrite, String asFileName, boolean abReadWrite)
		throws Exception
	{
		RandomAccessFile lobjIniFile = null;				// File handle.
		boolean lbApplFound = false;
		String lsData = null;				// Line read from file.
		String lsReturnData = null;			// Return data.
		long llCurrPos = 0;						// Current position within file.

		try
		{
			if (abReadWrite)
				lobjIniFile = new RandomAccessFile(asFileName, "r");
			else lobjIniFile = new RandomAccessFile(asFileName, "rw");

			String lsApplication = "[" + asApplication.trim() + "]";
			String lsKeyName = asKeyName.trim() + "=";

			while(true)
			{
				// The position is taken before the read. A later seek can then return to the start
				// of this line, either to keep the next section header or to overwrite the
				// matching key line.
				llCurrPos = lobjIniFile.getFilePointer();	// Get current position prior to reading line.

				// Empty lines come back as ";", so they are never mistaken for a section header or
				// a key.
				lsData = mfsReadLine(lobjIniFile);
				if (lsData == null) {			// If done reading file.
					break;
				}

				if (lbApplFound == false)		// If StartingToken (ApplicationName not found...
				{
					// Section and key names are matched case-insensitively and after trimming.
					if (lsApplication.equalsIgnoreCase(lsData))
					{
						lbApplFound = true;
					}	// if (lsApplication.equalsIgnoreCase(lsData))
				} else							// ...else, look for end token.
				{
					// Reaching the next section header means the key is absent. Seeking back puts
					// that header into the bytes preserved below, so the new key is written just
					// before it.
					if (lsData.trim().startsWith("["))
					{
						// Keep the next section header in the rest of the file.
						lobjIniFile.seek(llCurrPos);
						break;
					}	// if (lsData.trim().substring(0,1).equals("["))
					else
					{
						if (lsData.trim().length() >= lsKeyName.length())
						{
							if (lsData.trim().substring(0,lsKeyName.length()).equalsIgnoreCase(lsKeyName))
							{
							// We've found the data we need...
								lsReturnData = lsData.trim().substring(lsKeyName.length());
								break;
							}
						}
					}	// if (lsData.equals("["))

				}	// if (lbApplFound == false)

			}	// while(true)

			if (abReadWrite)
			{
				lobjIniFile.close();
				// An empty value returns null, so gfsIniStyleRead falls back to its default. A key
				// that was never found leaves lsReturnData null here; the exception that follows
				// is rethrown, and the read wrapper also returns its default.
				if (lsReturnData.length() > 0)
					return lsReturnData;
				else
					return null;
			}
			if (!abReadWrite) {
					// Write the key at the current position (replacing it if found, adding the section if missing) and keep the rest of the file.
					lsReturnData = null;
					boolean lbWriteRest = false;		// Read rest of file and write to file.
					byte[] lbyteRestFile = null;		// Read rest of file and write to file.

					// Everything after the current position is held in memory and written back
					// after the new key line. When the key was found, that is everything after the
					// old key line, so the old line is replaced. At end of file nothing remains
					// and the key is appended.
					if ((lobjIniFile.length() - lobjIniFile.getFilePointer()) > 0)
					{
						// The remaining length is cast to int, so the preserved tail must fit in
						// one byte array.
						lbyteRestFile = new byte[(int)(lobjIniFile.length() - lobjIniFile.getFilePointer())];
						lbWriteRest = true;
						lobjIniFile.readFully(lbyteRestFile);
					}	// if ((lobjIniFile.length() - lobjIniFile.getFilePointer()) > 0)

					// When the key was found, llCurrPos is the start of its old line. When the
					// next header was found, it is the start of that header. At end of file, it is
					// the file length.
					lobjIniFile.seek(llCurrPos);

					// A missing section is created at the end of the file, just before the new
					// key.
					if (!lbApplFound)
						lobjIniFile.writeBytes(lsApplication + GS_CRLF);

				    // The value is padded or cut to exactly 125 characters. Writing does not
				    // shorten the file, so this fixed width keeps a rewritten key line as long as
				    // the old one and leaves no stale bytes at the end. For example, "abc" becomes
				    // "abc" followed by 122 spaces, and a longer value keeps only its first 125
				    // characters.
				    String lsOPString = asKeyName.trim() + "=" + gfsRightPadWithValue(asDataToWrite.trim(), ' ', 125) + GS_CRLF;
					// writeBytes keeps only the low byte of each char.
					lobjIniFile.writeBytes(lsOPString);							// Write token data.

					if (lbWriteRest)
						lobjIniFile.write(lbyteRestFile);
					lobjIniFile.close();

					return asDataToWrite;
			}
			return lsReturnData;

		}
		catch( Exception lobjException )
		{
			try {
				if (lobjIniFile != null)
				{
					lobjIniFile.close();
				}	// if (lobjIniFile != null)

			} catch (Exception lobjException2) { /* Ignore cleanup errors */ }

			// Only the message is carried over; the original exception type and stack trace are
			// dropped.
			throw new Exception(lobjException.getMessage());
		}	// try

	}	// private static synchronized String mfsIniStyleIORoutine()

	/**
	 * 
	 * @param aobjIniFile
	 * @return
	 */
	private static synchronized String mfsReadLine(RandomAccessFile aobjIniFile)
	{

		try
		{
			String lsData = aobjIniFile.readLine();

			if (lsData == null)
			{		// EOF Reached!!!!
				return null;
			}	// if (lsData == null)
			else if (lsData.length() == 0)
			{
				// Blank lines become ";" so callers can call substring(0, 1) on them.
				return ";";
			} else if (lsData.substring(lsData.length()-1).equals("\r"))
			{
				// A trailing carriage return is removed before trimming.
				return lsData.substring(0,lsData.length()-1).trim();
			} else
			{
				return lsData.trim();
			}

		} catch (Exception clsException)
		{
			return null;
		}	// try

	}	// private static synchronized String mfsReadLine()


	public static void noteTime(String asStep)
	{
		String asMessage = gfsGetCurrDate() + " " + asStep;
		System.out.println(asMessage);
	}

}	// public class CommonRtns
