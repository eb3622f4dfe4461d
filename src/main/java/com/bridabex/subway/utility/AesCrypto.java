/*
 * Encrypts and decrypts strings with AES in GCM mode using a Base64-encoded key. It produces
 * Base64 text that holds a 12-byte IV followed by the ciphertext and its 128-bit tag. Both
 * directions build their cipher through getCipher and turn any failure into an empty string.
 */
package com.bridabex.subway.utility;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

	public static String encryptString(String plainText, String key) {

		if(plainText.equals(""))
			return plainText;

		if(key != null) {
			// A fresh random IV for each text, written ahead of the ciphertext.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE, iv);
			try {
				byte[] rawData = cipher.doFinal(plainText.getBytes("UTF-8"));
				// The packed bytes are the IV, then the ciphertext. For a 5-byte text that is 12 +
				// 5 + 16 tag bytes = 33 bytes, or 44 Base64 characters.
				byte[] base64Data = Base64.encode(ByteBuffer.allocate(iv.length + rawData.length).put(iv).put(rawData).array(), Base64.NO_WRAP);
				return new String(base64Data, "UTF-8");
			} catch (Exception e) {
				Logger.logError("Error calling SecurityManager.encryptString", e);
				return "";
			}
		} else return plainText;
	}

	public static String decryptString(String base64String, String key) {
		if(key == null)
			return "";
		// encryptString keeps an empty text as it is, with no IV ahead of it.
		if(base64String.equals(""))
			return base64String;
		try {
			byte[] rawData = Base64.decode(base64String, Base64.DEFAULT);
			// The first 12 bytes are the IV and the rest goes to doFinal, which checks the tag;
			// altered or too-short input throws and yields an empty string.
			Cipher cipher = getCipher(key, Cipher.DECRYPT_MODE, Arrays.copyOf(rawData, 12));
			byte[] plainText = cipher.doFinal(rawData, 12, rawData.length - 12);
			return new String(plainText, "UTF-8");
		} catch (Exception e) {
			Logger.logError("Error calling SecurityManager.decryptString Method params: " + Arrays.asList(base64String).toString(), e);
			return "";
		}
	}

	private static Cipher getCipher(String key, int mode, byte[] iv) {
		Cipher c = null;

		try {
			c = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] raw = Base64.decode(key, Base64.DEFAULT);
			SecretKeySpec spec = new SecretKeySpec(raw, "AES");
			c.init(mode, spec, new GCMParameterSpec(128, iv));
		} catch (Exception e) {
			Logger.logError("Error calling SecurityManager.getChiperFromKey Method params: " + Arrays.asList(mode).toString(), e);
		}
		return c;
	}
}
