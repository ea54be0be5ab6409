package com.galbelor.engine.utils;

import android.util.Base64;

import com.galbelor.engine.core.Paths;

import java.io.UnsupportedEncodingException;
import java.security.spec.KeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 *
 * This class can take a variety of encryption
 * schemes.  The constructor takes the desired encryption scheme and a pass
 * phrase as parameters.  The pass phrase is used to generate the
 * secret key.  The same pass phrase must be used to create a pair of
 * encrypter/decrypters.
 *
 */
public class StringEncrypter {
	
	/** Encryption Scheme options */
	public static final String DES_ENCRYPTION_SCHEME = "DES";
	public static final String DEFAULT_ENCRYPTION_KEY =
			"PLACEHOLDER_DEFAULT_ENCRYPTION_KEY_PHRASE";
	public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";

	private KeySpec keySpec;
	private SecretKeyFactory keyFactory;
	private Cipher cipher;
	private static final String UNICODE_FORMAT = "UTF8";
	public static String JAVA_KEY = "JAVA_KEY";

	/**
	 * Constructor used to create this object.  Responsible for setting
	 * and initializing this object's encrypter and decrypter Chipher instances
	 * given an algorithm type, using the pass phrase from the settings file.
	 *
	 * @param encryptionScheme
	 * @throws StringEncrypter.EncryptionException
	 */
	public StringEncrypter(String encryptionScheme) throws EncryptionException {
		this(encryptionScheme, getKey());

	}

	/**
	 * Constructor used to create this object.  Responsible for setting
	 * and initializing this object's encrypter and decrypter Chipher instances
	 * given a Pass Phrase and algorithm type.
	 *
	 * @param encryptionScheme
	 * @param encryptionKey
	 * @throws StringEncrypter.EncryptionException
	 */
	public StringEncrypter(String encryptionScheme, String encryptionKey) throws EncryptionException {

		if ( encryptionKey == null ) {
			encryptionKey = DEFAULT_ENCRYPTION_KEY;
		}
		if ( encryptionKey.trim().length() < 24 ){
			encryptionKey = DEFAULT_ENCRYPTION_KEY;
		}
		
		if(encryptionKey.equals("default") || encryptionKey.equals("")){
			encryptionKey = DEFAULT_ENCRYPTION_KEY;
		}
		try {
			byte[] keyAsBytes = encryptionKey.getBytes(UNICODE_FORMAT);
			if (encryptionScheme.equals(DESEDE_ENCRYPTION_SCHEME)) {
				keySpec = new DESedeKeySpec(keyAsBytes);
			} else if (encryptionScheme.equals(DES_ENCRYPTION_SCHEME)) {
				keySpec = new DESKeySpec(keyAsBytes);
			} else {
				Log.log(Log.debug,"Invalid encryption scheme specified");
			}
			keyFactory = SecretKeyFactory.getInstance(encryptionScheme);
			cipher = Cipher.getInstance(encryptionScheme);
		} catch (Exception e) {
			Log.debug(e);
		}
	}
	/**
	 * Method To Encrypt The String
	 *
	 * @param unencryptedString
	 * @return Encrypted String
	 * @throws StringEncrypter.EncryptionException
	 */
	public String encrypt(String unencryptedString) throws EncryptionException {
		if ( unencryptedString == null ) {
			throw new IllegalArgumentException(
					"unencrypted string was null");
		}
		String encrypted = "";
		if (!(unencryptedString.length() == 0)) {
			try {
				SecretKey key = keyFactory.generateSecret(keySpec);
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] cleartext = unencryptedString.getBytes(UNICODE_FORMAT);
				encrypted = Base64.encodeToString(cipher.doFinal(cleartext),Base64.DEFAULT);
			} catch (Exception e) {
				throw new EncryptionException(e);
			}
		}
		return encrypted;
	}

	/**
	 * Method to decrypt an otherwise encrypted String
	 *
	 * @param encryptedString
	 * @return Decrypted String
	 * @throws StringEncrypter.EncryptionException
	 */
	public String decrypt(String encryptedString) throws EncryptionException {
		if ( encryptedString == null ) {
			throw new IllegalArgumentException(
					"encrypted string was null");
		}
		String decrypted ="";
		
		if ( !(encryptedString.length() == 0) ) {
			try {
				SecretKey key = keyFactory.generateSecret(keySpec);
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] ciphertext = Base64.decode(encryptedString,Base64.DEFAULT);
				byte[] cleartext = cipher.doFinal(ciphertext); 
				decrypted = bytes2String(cleartext);
			} catch (Exception e) {
				throw new EncryptionException(e);
			}
		}
		return decrypted;
	}

	// decodes with the same charset that encrypt() uses
	private static String bytes2String(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes, UNICODE_FORMAT);
	}

	public static class EncryptionException extends Exception {
	
		private static final long serialVersionUID = 1L;

		public EncryptionException(Throwable t) {
			super(t);
		}
	}
	
	/*
	 * Loads the key string from the file
	 */
	public static String getKey(){
		Properties props = UtilityMethods.loadProperties(Paths.ENCRYPT_PASSWORDS_SETTINGS_FILEPATH);
		if (props==null)
			return "default";
		return props.getProperty(JAVA_KEY, "default");
	}
}
