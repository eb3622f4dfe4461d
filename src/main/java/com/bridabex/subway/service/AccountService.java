/*
 * Keeps the session's payment details in SessionManager.encryptedValues under two parallel sets of
 * storage keys, picked by the forOrder flag: one set for the order and one for the customer. Each
 * getter and setter passes in the cached session encryption key from getEncryptionKey(null). When
 * no key is cached, that call starts an asynchronous fetch and hands null to the store for that
 * access. The fetch callback saves the key in SessionManager.encryptionKey and then sends a local
 * broadcast, an optional Handler message, or both. The two copy methods mirror five fields from
 * one set to the other.
 */
package com.bridabex.subway.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService {
	/**
	 * Storage keys for the order set; the customer keys below hold the same fields, and the copy
	 * methods pair them one to one.
	 */
	private static String orderCardNumberKey = "SWOrderPaymentCardNumber";
	private static String orderBillingCodeKey = "SWOrderPaymentBillingCode";
	private static String orderStreetAddressKey = "SWOrderPaymentStreetAddress";
	private static String orderCityKey = "SWOrderPaymentCity";
	private static String orderStateKey = "SWOrderPaymentState";
	private static String customerCardNumberKey = "SWCustomerPaymentCardNumber";
	private static String customerBillingCodeKey = "SWCustomerPaymentBillingCode";
	private static String customerStreetAddressKey = "SWCustomerPaymentStreetAddress";
	private static String customerCityKey = "SWCustomerPaymentCity";
	private static String customerStateKey = "SWCustomerPaymentState";

	/**
	 * Reads the decrypted card number from the set chosen by forOrder; with no cached encryption
	 * key, the store receives null as the key and a fetch is started in the background.
	 */
	public static String getCardNumber(boolean forOrder) {
	    String key = forOrder? orderCardNumberKey : customerCardNumberKey;
		return SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
	}

	public static String getStreetAddress(boolean forOrder) {
		String key = forOrder? orderStreetAddressKey : customerStreetAddressKey;
        return SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
	}

	public static String getCity(boolean forOrder) {
		String key = forOrder? orderCityKey : customerCityKey;
		return SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
	}

	public static String getState(boolean forOrder) {
		String key = forOrder? orderStateKey : customerStateKey;
		return SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
	}

	/**
	 * Returns the cached session key without blocking; when it is null, this starts
	 * fetchEncryptionKey and returns null at once. A later call returns the key once the fetch has
	 * stored it. Every accessor in this class passes a null context, so its fetch sends no
	 * broadcast.
	 */
	public static String getEncryptionKey(final Context context) {
		String key = SessionManager.encryptionKey;
		if (key == null) {
			fetchEncryptionKey(context, null);
			return null;
		}
		return key;
	}

	/**
	 * Delivers the key to uiHandler as Message.obj: right away when cached, otherwise after the
	 * asynchronous fetch, in which case obj may be null if the reply was null or its JSON could
	 * not be parsed.
	 */
	public static void requestEncryptionKey(final Context context, final Handler uiHandler) {
		String key = SessionManager.encryptionKey;
		if (key == null) {
			fetchEncryptionKey(context, uiHandler);
		} else {
			Message uiMsg = new Message();
			uiMsg.obj = key;
			uiHandler.sendMessage(uiMsg);
		}
	}

	/**
	 * Asks RestServiceClient for a key for the current customer and handles the reply in the
	 * callback below.
	 */
	private static void fetchEncryptionKey(final Context context, final Handler uiHandler) {
		com.bridabex.subway.ordering.Customer sessionStr = SessionManager.getCustomer();
		RestServiceClient.encryptionKeyAsync(sessionStr, new Handler.Callback() {
			public final boolean handleMessage(Message msg) {
				String key = null;

				// A null message leaves SessionManager.encryptionKey unchanged and sends no
				// broadcast, but the handler below still gets a message carrying a null key.
				if (msg != null) {
					try {
					    // optString yields an empty string when the reply has no encryptionKey
					    // field; a parse failure leaves key null, which then clears the cached
					    // key.
					    key = new JSONObject((String) msg.obj).optString("encryptionKey");
					} catch (JSONException e) {
						Logger.logError(String.format("Error calling SecurityManager.requestEncryptionKey Method params: %s", Arrays.toString(new Object[]{context, uiHandler})), e);
					}

					SessionManager.encryptionKey = key;
					if (context != null) {
						Intent intent = new Intent();

						// The local broadcast announcing that a reply was stored is sent even when
						// the stored key is null or empty.
						intent.setAction("com.bridabex.subway.settings.PaymentTypeActivity.action.ENCRYPTION_KEY_RECEIVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}

				if (uiHandler != null) {
					Message uiMsg = new Message();
					uiMsg.obj = key;
					uiHandler.sendMessage(uiMsg);
				}

				return false;
			}
		});
	}

	public static String getBillingCode(boolean forOrder) {
		String key = forOrder? orderBillingCodeKey : customerBillingCodeKey;
	    return SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
	}

	public static void setBillingCode(String billingCode, boolean forOrder) {
		String key = forOrder? orderBillingCodeKey : customerBillingCodeKey;
		SessionManager.encryptedValues.setEncrypted(billingCode, key, getEncryptionKey(null));
	}

	public static String getCardHolderName(boolean forOrder) {
		String key = forOrder? "SWOrderPaymentCardHolderName" : "SWCustomerPaymentCardHolderName";
		return SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
	}

	public static void setCardHolderName(String cardHolderName, boolean forOrder) {
		String key = forOrder? "SWOrderPaymentCardHolderName" : "SWCustomerPaymentCardHolderName";
		SessionManager.encryptedValues.setEncrypted(cardHolderName, key, getEncryptionKey(null));
	}

	public static void setCardNumber(String cardNumber, boolean forOrder) {
		String key = forOrder? orderCardNumberKey : customerCardNumberKey;
		SessionManager.encryptedValues.setEncrypted(cardNumber, key, getEncryptionKey(null));
	}

	public static void setStreetAddress(String streetAddress, boolean forOrder) {
		String key = forOrder? orderStreetAddressKey : customerStreetAddressKey;
		SessionManager.encryptedValues.setEncrypted(streetAddress, key, getEncryptionKey(null));
	}

	public static void setCity(String city, boolean forOrder) {
		String key = forOrder? orderCityKey : customerCityKey;
		SessionManager.encryptedValues.setEncrypted(city, key, getEncryptionKey(null));
	}

	public static void setState(String state, boolean forOrder) {
		String key = forOrder? orderStateKey : customerStateKey;
		SessionManager.encryptedValues.setEncrypted(state, key, getEncryptionKey(null));
	}

	/**
	 * Copies the card number, billing code, street, city and state from the order set to the
	 * customer set; the cardholder name and the account and payroll numbers are not copied.
	 */
	public static void copyOrderToCustomer() {
		SessionManager.encryptedValues.copyValue(orderCardNumberKey, customerCardNumberKey);
		SessionManager.encryptedValues.copyValue(orderStreetAddressKey, customerStreetAddressKey);
		SessionManager.encryptedValues.copyValue(orderCityKey, customerCityKey);
		SessionManager.encryptedValues.copyValue(orderStateKey, customerStateKey);
		SessionManager.encryptedValues.copyValue(orderBillingCodeKey, customerBillingCodeKey);
	}

	/**
	 * Copies the same five fields from the customer set to the order set.
	 */
	public static void copyCustomerToOrder() {
		SessionManager.encryptedValues.copyValue(customerCardNumberKey, orderCardNumberKey);
		SessionManager.encryptedValues.copyValue(customerStreetAddressKey, orderStreetAddressKey);
		SessionManager.encryptedValues.copyValue(customerCityKey, orderCityKey);
		SessionManager.encryptedValues.copyValue(customerStateKey, orderStateKey);
		SessionManager.encryptedValues.copyValue(customerBillingCodeKey, orderBillingCodeKey);
	}

	/**
	 * Replaces the cached key directly; setting null makes the next accessor start a new fetch.
	 */
	public static void setEncryptionKey(String encryptionKey) {
		SessionManager.encryptionKey = encryptionKey;
	}

	/**
	 * Formats the given key into a prefix, so key "A1" with forOrder true reads
	 * "SWOrderAccountNumber_A1"; a null result is returned as an empty string.
	 */
	public static String getAccountNumber(String key, boolean forOrder) {
		String formatStr = forOrder? "SWOrderAccountNumber_%s" : "SWCustomerAccountNumber_%s";
		key = String.format(formatStr, key);

		String accountNumber = SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
		if(accountNumber == null) return "";
		return accountNumber;
	}

	/**
	 * Uses the same scheme with the payroll prefix: key "A1" with forOrder false reads
	 * "SWCustomerPayrollNumber_A1", and null becomes "".
	 */
	public static String getPayrollNumber(String key, boolean forOrder) {
		String formatStr = forOrder? "SWOrderPayrollNumber_%s" : "SWCustomerPayrollNumber_%s";
		key = String.format(formatStr, key);

		String payrollNumber = SessionManager.encryptedValues.getDecrypted(key, getEncryptionKey(null));
		if(payrollNumber == null) return "";
		return payrollNumber;
	}

	/**
	 * Writes under the same formatted key that getAccountNumber reads, so both must be given the
	 * same key and flag.
	 */
	public static void setAccountNumber(String key, String accountNumber, boolean forOrder) {
		String formatStr = forOrder? "SWOrderAccountNumber_%s" : "SWCustomerAccountNumber_%s";
		key = String.format(formatStr, key);
		SessionManager.encryptedValues.setEncrypted(accountNumber, key, getEncryptionKey(null));
	}

	public static void setPayrollNumber(String key, String payrollNumber, boolean forOrder) {
		String formatStr = forOrder? "SWOrderPayrollNumber_%s" : "SWCustomerPayrollNumber_%s";
		key = String.format(formatStr, key);
		SessionManager.encryptedValues.setEncrypted(payrollNumber, key, getEncryptionKey(null));
	}
}
