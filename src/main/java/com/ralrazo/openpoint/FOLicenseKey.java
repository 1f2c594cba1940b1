package com.ralrazo.openpoint;

import java.util.Calendar;
import java.util.Date;

/**
 * Validates license keys of the form "Xdddd-dddd-dddd-00", where X is the license type and each
 * four-digit group sums to the month, day and two-digit year. Also checks the encrypted key stored
 * in the config against one derived from the install.
 */
public class FOLicenseKey {
	public static final int GI_FOLICENSEOK =				 0;
	public static final int GI_LICENSEKEYINVALIDFORMAT =	 1;
	public static final int GI_LICENSEKEYINVALIDDATE =		 2;
	public static final int GI_LICENSEKEYEXPIRED =			 3;
	public static final int GI_ENCRYPTEDKEYNOTFOUND =		 4;
	public static final int GI_ENCRYPTEDKEYINVALID =		 5;
	public static final int GI_ENCRYPTEDKEYCREATIONFAILED =	 6;
	public static final int GI_ENCRYPTEDKEYSTORAGEFAILED =	 7;
	public static final int GI_TESTDEVLEVALLICENSEEXPIRED =	 8;
	public static final int GI_LICENSEKEYNOTFOUND =			 9;
	
	private static final int MI_MAXEXPIREDAYS =				30;
	private static final int MI_MAXEVALEXPIREDAYS =			30;
	private static final String	MS_ENCRYPTIONKEY =	        "RalraZo - We Type Faster";
	
	private AppGlobal mobjAppGlobal = null;
	private CommonRtns mobjCommonRtns = null;
	private AppConfig mobjAppConfig = null;
	private char mcLicenseType;
	private String mStrExpirationDate = null;
	private long mlNumDays = 0;

	/**
	 * Callers that only validate use this constructor. mcLicenseType is filled in later from the
	 * key that mfbBreakKey parses.
	 */
	public FOLicenseKey (AppGlobal aobjAppGlobal) {
		mobjAppGlobal = aobjAppGlobal;
		mobjCommonRtns = mobjAppGlobal.getCommonRtns();
		mobjAppConfig = mobjAppGlobal.getAppConfig();
	}
	
	public FOLicenseKey (AppGlobal aobjAppGlobal, String asLicType, String asExpirationDate) {
		this(aobjAppGlobal);
		// An empty asLicType throws here. Only the first character is kept.
		mcLicenseType = asLicType.charAt(0);
		mStrExpirationDate = asExpirationDate;
	}	
	
	/**
	 * Creates a licensekey string which can be used for validating the key entered by 
	 *  a user.
	 * 
	 * @return The RalraZo Licensekey string created	
	 */
	public String createALicenseKey() {
		String lsLicenseKey = null;
		FODate lobjFODate = null;
		
		// Returns null when the type is not S, A, E or T, or when no expiration date was given.
		if (isLicenseTypeValid() && mStrExpirationDate != null) {
			lobjFODate = new FODate(mStrExpirationDate);
			// Example: an expiration of 12/06/..08 could give "T7320-1203-4400-00", because
			// 7+3+2+0=12, 1+2+0+3=6 and 4+4+0+0=8. The digits are random, so repeated calls give
			// different keys for the same date.
			lsLicenseKey = (new StringBuffer())
			.append(mcLicenseType)
			.append(mfsGetKeySegment(lobjFODate.getMonth()))
			.append("-")
			.append(mfsGetKeySegment(lobjFODate.getDay()))
			.append("-")
			.append(mfsGetKeySegment(lobjFODate.get2DigYear()))
			.append("-00")
			.toString();
		}
			
		return lsLicenseKey;	
	}
	
	/**
	 *  Creates an encrypted key for RalraZo, based on the application folder, application name
	 *  and the license key, and stores the encrypted key in the Config file.
	 *  
	 * @param asLicenseKey - The license key for RalraZo
	 * @return Constant representing whether the creation succeeded or failed.
	 */
	public int createEncryptedKey(String asLicenseKey) throws Exception {
		
		int liRC = GI_FOLICENSEOK;
		String lsEncryptedKey = null;
		
		// Basic check if the key format is correct
		liRC = mfiCheckLicenseKey(asLicenseKey);
		if ( liRC != GI_FOLICENSEOK ) {
			return liRC;
		}
		
		// Create and store the encrypted key
		lsEncryptedKey = mfsCreateEncryptedKey(asLicenseKey);
		if ( lsEncryptedKey == null ) {
			return GI_ENCRYPTEDKEYCREATIONFAILED;
		}
		// Both values are stored together. validateEncryptedKey later recomputes the encrypted key
		// from the stored license key, so the two must stay paired.
		mobjAppConfig.setLicenseKey(asLicenseKey);
		mobjAppConfig.setEncryptedKey(lsEncryptedKey);		
		
		return GI_FOLICENSEOK;
	}
	
	/**
	 * Checks whether the encrypted key stored in the config file is valid with respect to
	 *  the application folder, name and the license key stored in the config file.
	 *  
	 * @return True or False
	 */
	public boolean isValidEncryptionKey() {
		
		if (validateEncryptedKey() == GI_FOLICENSEOK) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks whether the License key is valid.
	 * 
	 * @param asLicenseKey
	 * @return True or False
	 */
	public boolean isValidLicenseKey(String asLicenseKey) {
		if (mfiCheckLicenseKey(asLicenseKey) == GI_FOLICENSEOK) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * This method does a number of checks to make sure that the application folder, 
	 *  application name, license key and the encrypted key are all valid.
	 *  
	 * @return  Constant representing whether the check succeeded or failed.
	 */
	public int validateEncryptedKey() {
		int liRC = GI_FOLICENSEOK;
		
		String lsLicenseKey = mobjAppConfig.getLicenseKey();
		String lsEncryptedKey = mobjAppConfig.getEncryptedKey();

		// The encrypted key is checked before the license key, so a config missing both reports
		// GI_ENCRYPTEDKEYNOTFOUND.
		if (lsEncryptedKey == null) {
			return GI_ENCRYPTEDKEYNOTFOUND;
		}
		
		if (lsLicenseKey == null) {
			return GI_LICENSEKEYNOTFOUND;
		}
		
		String lsValidEncryptedKey = mfsCreateEncryptedKey(lsLicenseKey);
		
		if ( lsValidEncryptedKey == null ) {
			return GI_ENCRYPTEDKEYINVALID;
		}
		// Plain string equality. Any change to mfsCreateEncryptedKey (padding, the 32 cap, the
		// averaging) invalidates every stored encrypted key.
		if ( ! lsEncryptedKey.equals(lsValidEncryptedKey)) {
			return GI_ENCRYPTEDKEYINVALID;
		}	
		
		// Only 'T' keys are checked for expiry here. S, A and E keys pass once the encrypted key
		// matches.
		if (lsLicenseKey.charAt(0) == 'T') {
			liRC = mfiValidateAndBreakLicenseKey(lsLicenseKey);
			if ( liRC != GI_FOLICENSEOK ) {
				return liRC;
			}
			if ( mlNumDays > 0) {
				return GI_TESTDEVLEVALLICENSEEXPIRED;

			}
		}	
		return GI_FOLICENSEOK;		
	}
	/**method to check whether the license type is valid
	 * 
	 * @return A value denoting whether the license type is valid or not
	 */
	private boolean isLicenseTypeValid(){
		if ((mcLicenseType != 'S') && (mcLicenseType != 'A') && (mcLicenseType != 'E') && (mcLicenseType != 'T')){
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the license key for format and a valid, unexpired date.
	 * 
	 * @param asLicenseKey
	 * @return Constant representing whether the check succeeded or failed.
	 */
	private int mfiCheckLicenseKey(String asLicenseKey){
		int liRC;
		
		
		liRC = mfiValidateAndBreakLicenseKey(asLicenseKey);
		if ( liRC != GI_FOLICENSEOK ) {
			return liRC;
		}
		// Check the days left
		if ( mlNumDays > 0) {
			return GI_LICENSEKEYEXPIRED;
		}
		
		return GI_FOLICENSEOK;
	}
	/**
	 * Method mfiValidateAndBreakLicenseKey
	 * 
	 * @param asLicenseKey
	 * @return Constant representing whether the check succeeded or failed.
	 */
	private int mfiValidateAndBreakLicenseKey(String asLicenseKey) {
		if ( ! mfbCheckKey(asLicenseKey)) {
			return GI_LICENSEKEYINVALIDFORMAT;
		}
		
		if ( ! mfbBreakKey(asLicenseKey)) {
			return GI_LICENSEKEYINVALIDDATE;
		}
		return GI_FOLICENSEOK;
		
	}
	
	/**
     * Method mfsGetKeySegment
     * 
     * @param aiDateComponent
     * @return a string which is the key segment
     */
    private String mfsGetKeySegment(int aiDateComponent) {
    
        int liTot = 0;
        int liSecondChar = 0;
        int liFirstChar = 0;
        int liThirdChar = 0;
        int liFourthChar = 0;
        // Generate the first random number
        if ( aiDateComponent < 10) {
        	liFirstChar = mobjCommonRtns.getRandomNumber(0, aiDateComponent);
        } else if (aiDateComponent > 20){
        	liFirstChar = mobjCommonRtns.getRandomNumber(4, 9);
        }
        else {
        	liFirstChar = mobjCommonRtns.getRandomNumber(1, 9);
        }
        liTot = liFirstChar;
        
        // Generate the second random number
        if ( liTot < aiDateComponent ) {
        	if (aiDateComponent - liTot < 10) {
        		liSecondChar = mobjCommonRtns.getRandomNumber(1, aiDateComponent - liTot);
        	} else if (aiDateComponent - liTot > 20){
            	liSecondChar = 9;
            } else {
            	liSecondChar = mobjCommonRtns.getRandomNumber(1, 9);
            }  
        	liTot+= liSecondChar;
        }
        // Generate the third random number
        if ( liTot < aiDateComponent ) {
        	if (aiDateComponent - liTot < 10) {
        		liThirdChar = mobjCommonRtns.getRandomNumber(1, aiDateComponent - liTot);
        	} else {
            	liThirdChar = 9;
            } 
        	liTot+= liThirdChar;
        }
        // Generate the fourth random number
        if ( liTot < aiDateComponent ) {
        	liFourthChar = aiDateComponent - liTot;
        }  
        return (new StringBuffer())
		.append( mobjCommonRtns.itoa(liFirstChar))
		.append(mobjCommonRtns.itoa(liSecondChar))
		.append(mobjCommonRtns.itoa(liThirdChar))
		.append(mobjCommonRtns.itoa(liFourthChar))		
		.toString();
    }
	
	/**
     * method mfsCreateEncryptedKey
     * 
     * @param asLicenseKey
     * @return The Encrypted key created for RalraZo
     */
	private String mfsCreateEncryptedKey(String asLicenseKey) {
		String lsAppName = " ";
		String lsAppRoot = " ";
		String lsEncyrptionKey = " ";
		String lsLicenseKey = asLicenseKey;
		
		int liSize = 0;
		
		// Type 'S' mixes in APPROOT and type 'A' mixes in APPROOT and APPNAME. Other types use
		// single spaces, so their encrypted key depends only on the license key. A null config
		// value throws at length().
		if (asLicenseKey.charAt(0) == 'S') {
			lsAppRoot = mobjAppConfig.getConfigData("APPROOT");
		}
		
		if (asLicenseKey.charAt(0) == 'A') {
			lsAppRoot = mobjAppConfig.getConfigData("APPROOT");
			lsAppName = mobjAppConfig.getConfigData("APPNAME");
		}
		
		liSize = lsAppName.length();
		if ( liSize < lsAppRoot.length()) {
			liSize = lsAppRoot.length();
		}		
		if ( liSize < lsLicenseKey.length()) {
			liSize = lsLicenseKey.length();
		}
		// The width is the longest of the inputs, capped at 32. Only the first liSize bytes of
		// each padded input are read.
		if ( liSize > 32 ) {
			liSize = 32;
		}
		lsEncyrptionKey =  mobjCommonRtns.gfsRightPadWithValue(MS_ENCRYPTIONKEY, ' ', liSize);		
		lsAppName =  mobjCommonRtns.gfsRightPadWithValue(lsAppName, ' ', liSize);		
		lsAppRoot =  mobjCommonRtns.gfsRightPadWithValue(lsAppRoot, ' ', liSize);		
		lsLicenseKey =  mobjCommonRtns.gfsRightPadWithValue(lsLicenseKey, ' ', liSize);
		
		// Bytes come from the platform default charset. Non-ASCII paths can therefore give a
		// different result on another platform.
		byte[] lbytEncryptionKey = lsEncyrptionKey.getBytes();
		byte[] lbytAppName = lsAppName.getBytes();
		byte[] lbytAppRoot = lsAppRoot.getBytes();
		byte[] lbytLicKey = lsLicenseKey.getBytes();

		int liLicKey[] = new int[liSize];
		StringBuffer lsbResult = new StringBuffer();
		for ( int liSub = 0; liSub < liSize; liSub++) {
			// Integer average of four bytes per position, written as decimal text. The result has
			// no fixed length per position.
			liLicKey[liSub] = (lbytAppName[liSub] + lbytAppRoot[liSub] + lbytLicKey[liSub] + lbytEncryptionKey[liSub]) /4;
			lsbResult.append(mobjCommonRtns.itoa(liLicKey[liSub]));
		}
		return lsbResult.toString();
	}

    /**
     * Checks the license key for length and format.
     * 
     * @return True or False
     */
    private boolean mfbCheckKey(String asLicenseKey) {
        // A null key throws here. Separators must sit at 5, 10 and 15, which leaves four digits in
        // each group and a two-character tail at 16.
        if ( asLicenseKey.trim().length() != 18) {
            return false;
        }
        
        if ( asLicenseKey.charAt(5) != '-' ) {
            return false;
        }
        
        if ( asLicenseKey.charAt(10) != '-' ) {
            return false;
        }
        
        if ( asLicenseKey.charAt(15) != '-' ) {
            return false;
        }
        
        return true;
    }
	
    /**
	 * Checks whether the date in the license key is valid:
	 * 			- Breaks it into its components
	 * 			- Sums the digits of each segment into month, day and year
	 * 			- Computes the days left for expiration and lets a caller know
     * 
     * @return True or False
     */
    private boolean mfbBreakKey(String asLicenseKey) {
		
		try {
	        // This overwrites mcLicenseType with the key's type character.
	        mcLicenseType = asLicenseKey.charAt(0);
	    	String lsFirstFour = asLicenseKey.substring(1, 5);
	        String lsMidFour = asLicenseKey.substring(6, 10);
	        String lsLastFour = asLicenseKey.substring(11, 15);

	        @SuppressWarnings("unused")
			String lsLicKeyFiller = asLicenseKey.substring(16);
	       
	        Date lobjDate = null;
	        String lsDateDiff = null;
	        int liSub = 0;
	        int liMonth = 0;
	        int liDay = 0;
	        int liYear = 0;
	        String lsCentury = null;
	        String lsDate = null;

	        Date lobjCurrDate = new Date();
	        // calendar for getting the year for the century. 
	        Calendar lclsDateTime = Calendar.getInstance();  
	        // set the date       
	        lclsDateTime.setTime(lobjCurrDate); 

	        // Only the current century is used. The key carries just a two-digit year, so at most
	        // 36 (four nines).
	        lsCentury = mobjCommonRtns.itoa(lclsDateTime.get(Calendar.YEAR)).substring(0, 2);
	        
			// Get the month , day , year
	        for (liSub = 0; liSub < 4; liSub++) {
	        	// A non-digit character throws in atoi, and the outer catch turns that into an
	        	// invalid date.
	        	liMonth += mobjCommonRtns.atoi(lsFirstFour.substring(liSub, liSub+1));
	        	liDay += mobjCommonRtns.atoi(lsMidFour.substring(liSub, liSub+1));
	        	liYear += mobjCommonRtns.atoi(lsLastFour.substring(liSub, liSub+1));	        	
	        }
			
	        // Check if the date is valid
	        lsDate =((new StringBuffer())
			.append(mobjCommonRtns.gfsLeftPadWithValue(mobjCommonRtns.itoa(liMonth), '0', 2))
			.append("/")
			.append(mobjCommonRtns.gfsLeftPadWithValue(mobjCommonRtns.itoa(liDay), '0', 2))
			.append("/")
			.append(lsCentury)
			.append(mobjCommonRtns.gfsLeftPadWithValue(mobjCommonRtns.itoa(liYear), '0', 2))			
			.toString());
			
	         if ( ! mfbValidateDate(lsDate)) {
	         	return false;
	         }
	         // Let's find how many days is left for this license key
	         lobjDate = mobjCommonRtns.gfdtReturnDate(lsDate+" 00:00:00");
	         lsDateDiff = mobjCommonRtns.gfsDateDiff(lobjCurrDate,lobjDate);
	         // get the days out of the difference of days and hours and mins and secs
	         mlNumDays = mobjCommonRtns.atol(lsDateDiff.substring(0, lsDateDiff.indexOf(":")))/24;
	         // The difference is taken as unsigned, so the sign is restored here. A future date
	         // becomes negative, a past date stays positive.
	         if (lobjCurrDate.before(lobjDate)) {
	         	mlNumDays = mlNumDays * -1;
	         }
	         return true;
		} catch (Exception lobjException) {
			return false;
		}
	}
	/**
	 * Checks whether a date is valid.
	 * A date is valid if it is a legal MM/DD/YYYY date with a year between 2000 and 2100
	 */
	private boolean mfbValidateDate(String asDate) {
		int liNumDays[] = {31,28,31,30,31,30,31,31,30,31,30,31};
		try {
			if ( asDate.trim().length() != 10) {
				return false;
			}
		
			if ( asDate.charAt(2) != '/') {
				return false;
			}
			
			if ( asDate.charAt(5) != '/') {
				return false;
			}
		
			FODate lobjFODate = mfobjGetFODate(asDate);

			if ( lobjFODate.getMonth() < 1 || lobjFODate.getMonth() > 12 ) {
				return false;
			}
			if ( lobjFODate.getDay() < 1 || lobjFODate.getDay() > 31) {
				return false;
			}
			// The leap rule below is year divisible by 4, limited to this range.
			if ( lobjFODate.getYear() < 2000 || lobjFODate.getYear() > 2100) {
				return false;
			}
		
			if ( lobjFODate.getMonth() == 2) {
				if (lobjFODate.getYear()%4 == 0) {
					//leap year
			        if ( lobjFODate.getDay() > liNumDays[lobjFODate.getMonth()-1] + 1) {
						return false;
					}
				} else {
					if (lobjFODate.getDay() > liNumDays[lobjFODate.getMonth()-1]) {
						return false;
					}
				}
				return true;
			} else {			
				if ( lobjFODate.getDay() > liNumDays[lobjFODate.getMonth()-1]) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception lobjException){
			return false;
		}
	}

	private FODate mfobjGetFODate(String asDate) {
		if ( asDate.trim().length() != 10) {
			return null;
		}
		
		if ( asDate.charAt(2) != '/') {
			return null;
		}
			
		if ( asDate.charAt(5) != '/') {
			return null;
		}	

		return new FODate(asDate) ;
	}
}
