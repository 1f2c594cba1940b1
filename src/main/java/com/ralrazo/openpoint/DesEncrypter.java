package com.ralrazo.openpoint;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts and decrypts text with DES keyed by a passphrase (the master key of the
 * configuration passwords, or the encrypted key of the permission slips).
 * The encrypted text is standard Base64, so it survives URL encoding.
 */
public class DesEncrypter
{
	/**
	 * The salt and iteration count are part of the key derivation. Changing either of them makes
	 * all text encrypted before the change undecryptable.
	 */
	private static final byte[] MB_SALT = {(byte)0x52, (byte)0x41, (byte)0x4c, (byte)0x52,
	                                       (byte)0x41, (byte)0x5a, (byte)0x4f, (byte)0x21};
	private static final int MI_ITERATIONS = 19;

	private Cipher mobjEncryptCipher = null;
	private Cipher mobjDecryptCipher = null;

	/**
	 * A null key throws.
	 */
	public DesEncrypter(String asKey) throws Exception
	{
		SecretKey lobjKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(asKey.toCharArray()));
		PBEParameterSpec lobjParms = new PBEParameterSpec(MB_SALT, MI_ITERATIONS);

		mobjEncryptCipher = Cipher.getInstance(lobjKey.getAlgorithm());
		mobjEncryptCipher.init(Cipher.ENCRYPT_MODE, lobjKey, lobjParms);
		mobjDecryptCipher = Cipher.getInstance(lobjKey.getAlgorithm());
		mobjDecryptCipher.init(Cipher.DECRYPT_MODE, lobjKey, lobjParms);
	}

	public String encrypt(String asText) throws Exception
	{
		// UTF-8 on both sides lets non-ASCII text round-trip unchanged.
		return Base64.getEncoder().encodeToString(mobjEncryptCipher.doFinal(asText.getBytes("UTF-8")));
	}

	/**
	 * Text that was not encrypted with this key throws (bad padding or bad Base64).
	 */
	public String decrypt(String asText) throws Exception
	{
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped text still decodes. encrypt never wraps its output.
		return new String(mobjDecryptCipher.doFinal(Base64.getMimeDecoder().decode(asText)), "UTF-8");
	}
}
