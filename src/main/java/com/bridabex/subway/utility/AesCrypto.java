package com.bridabex.subway.utility;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

	public static String encryptString(String plainText, String key) {

		if(plainText.equals(""))
			return plainText;

		if(key != null) {
			Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE);
			try {
				byte[] rawData = cipher.doFinal(plainText.getBytes("UTF-8"));
				byte[] base64Data = Base64.encode(rawData, Base64.NO_WRAP);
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
		Cipher cipher = getCipher(key, Cipher.DECRYPT_MODE);
		try {
			byte[] rawData = Base64.decode(base64String, Base64.DEFAULT);
			byte[] plainText = cipher.doFinal(rawData);
			return new String(plainText, "UTF-8");
		} catch (Exception e) {
			Logger.logError("Error calling SecurityManager.decryptString Method params: " + Arrays.asList(base64String).toString(), e);
			return "";
		}
	}

	private static Cipher getCipher(String key, int mode) {
		Cipher c = null;

		try {
			c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			byte[] raw = Base64.decode(key, Base64.DEFAULT);
			SecretKeySpec spec = new SecretKeySpec(raw, "AES");
			c.init(mode, spec);
		} catch (Exception e) {
			Logger.logError("Error calling SecurityManager.getChiperFromKey Method params: " + Arrays.asList(mode).toString(), e);
		}
		return c;
	}
}
