package com.bridabex.subway.utility;

import java.util.HashMap;

/*
 * Map that stores its values AES-encrypted.
 */

public final class EncryptedStringMap {

	// Internal storage for values
	HashMap<String, String> values = new HashMap<String, String>();

	public EncryptedStringMap() {
		values = new HashMap<String, String>();

	}

	/**
	 * Copy an existing value from the map into another memory space
	 * 
	 * @param fromKey
	 *            Requested memory space
	 * @param toKey
	 *            Target memory space
	 * @return boolean of success of the transfer of memory space
	 */
	public final boolean copyValue(String fromKey, String toKey) {
		String fromValue = values.get(fromKey);
		if (fromValue != null) {
			values.put(toKey, fromValue);
			return true;
		} else {
			return false;
		}
	}

	// Set the encrypted values to the memory
	public final void setEncrypted(String value, String key,
			String encryptionKey) {
		if (value == null) {
			values.remove(key);
			return;
		}
		String newVal = AesCrypto.encryptString(value, encryptionKey);
		values.put(key, newVal);
	}

	// Send the request for value to AesCrypto to decrypt it.
	public final String getDecrypted(String key, String encryptionKey) {
		String val = values.get(key);
		if (val != null) {
			val = AesCrypto.decryptString(val, encryptionKey);
		} else {
			val = "";
		}
		return val;
	}
}
