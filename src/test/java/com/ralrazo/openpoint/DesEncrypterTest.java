package com.ralrazo.openpoint;

import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Test;

public class DesEncrypterTest
{
	/** A permission slip travels URL-encoded and comes back with '+' turned to ' ' (HTMLPage_Login.validatePermissionSlip). */
	@Test
	public void roundTripThroughURL() throws Exception
	{
		String lsQuery = "A=XMLData&ELM=ORDERS&_S=1&S=1&_id=alice";
		String lsSlip = URLEncoder.encode(new DesEncrypter("ps-secret").encrypt(lsQuery), "UTF-8");
		// The slip is decoded twice, the second time as validatePermissionSlip does it. That turns
		// any '+' of the encrypted text into ' ', which replaceAll puts back.
		String lsBack = URLDecoder.decode(URLDecoder.decode(lsSlip, "UTF-8"), "UTF-8").replaceAll(" ", "+");
		assertEquals(lsQuery, new DesEncrypter("ps-secret").decrypt(lsBack));
	}

	/** AppConfig.decryptPassword falls back to the plain password only because decrypt throws. */
	@Test
	public void wrongKeyOrPlainTextThrows() throws Exception
	{
		String lsSecret = new DesEncrypter("master").encrypt("dbpassword");
		for (String lsText : new String[] {lsSecret, "plainpassword"})
		{
			try
			{
				// The secret with the wrong key and the plain text with the right key must both
				// throw.
				String lsOut = new DesEncrypter(lsText == lsSecret ? "other" : "master").decrypt(lsText);
				fail("decrypted to " + lsOut);
			}
			catch (Exception lobjException)
			{
			}
		}
	}
}
