/*
 * Encrypts and decrypts short texts with DES in ECB mode with PKCS5 padding, and carries the
 * cipher bytes as one-line Base64. Both directions build a fresh cipher through getCipher from the
 * key's UTF-8 bytes. encrypt wraps any failure in an unchecked IllegalStateException, while
 * decrypt passes its exception on to the caller.
 */
package com.quarirex.crutch.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the account and password the app keeps for auto-login. Cipher text is Base64.
 */
public class DesUtil {

	public static final String DES_KEY = "qrx#Crutch@2016";

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static Cipher getCipher(int mode, String key) throws Exception {
		// DESKeySpec takes the first 8 bytes of the key and throws when there are fewer, so a
		// short key fails here.
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(UTF8)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, secretKey);
		return cipher;
	}

	/** Encrypts the text; the key must have at least 8 bytes. */
	public static String encrypt(String data, String key) {
		try {
			byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(UTF8));
			// NO_WRAP keeps the text on one line, and decrypt has to decode with the same flag.
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("DES encryption failed", e);
		}
	}

	/** Decrypts what encrypt gave; throws when the text or the key does not fit. */
	public static String decrypt(String data, String key) throws Exception {
		byte[] bytes = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
		return new String(bytes, UTF8);
	}
}
