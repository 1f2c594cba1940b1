/*
 * Wraps one FOLicenseKey built from the application global and passes license checks and
 * registrations through to it. checkLicense and registerLicense return the key object's integer
 * code unchanged, so callers can pass it to getErrorMessage for readable text.
 */
package com.ralrazo.openpoint;

public class FOCheckLicenseKey
{
    private FOLicenseKey   mobjFOLicenseKey = null;

    public FOCheckLicenseKey(AppGlobal aobjAppGlobal)
    {
	this.mobjFOLicenseKey = new FOLicenseKey(aobjAppGlobal);
    }
    public int checkLicense()
    {
	return this.mobjFOLicenseKey.validateEncryptedKey();
    }
    /**
     * Declares throws Exception, so callers must handle a thrown failure as well as the returned
     * code.
     */
    public int registerLicense(String asLicenseKey)
    	throws Exception
    {
	return this.mobjFOLicenseKey.createEncryptedKey(asLicenseKey);
    }
    public String getErrorMessage(int aiRC)
    {
	String lsReturnMessage = null;

	// Codes 0 through 9 each map to a fixed message; any other value, such as -1, yields "Unknown
	// error occurred. RC = -1".
	switch (aiRC)
	{
	    case 0 :
		lsReturnMessage = "License Key Validation or Creation Successful.";
		break;
	    case 1 :
		lsReturnMessage = "License Key Invalid Format. Expecting X####-####-####-##.";
		break;
	    case 2 :
		lsReturnMessage = "License Key Date is Invalid.";
		break;
	    case 3 :
		lsReturnMessage = "License Key has expired.";
		break;
	    case 4 :
		lsReturnMessage = "Encrypted key is not found and, therefore, cannot be validated.";
		break;
	    case 5 :
		lsReturnMessage = "Encrypted key is invalid.";
		break;
	    case 6 :
		lsReturnMessage = "Unable to create the encrypted key.";
		break;
	    case 7 :
	    	lsReturnMessage = "Unable to store the encrypted key.";
	    	break;
	    case 8:
	        lsReturnMessage = "Test/Development/Evaluation License has Expired.";
	        break;	    
	    case 9:
	        lsReturnMessage = "Unable to validate license. License key not found. Perhaps the product was never registered.";
	        break;
	    default :
		lsReturnMessage = new StringBuffer().append("Unknown error occurred. RC = ").append(aiRC).toString();
		break;
	}

	return lsReturnMessage;
    }
}
