/*
 * Keeps the signed-in customer's account in step with the remote service: it signs in and
 * registers customers, pushes profile changes, and syncs favorite stores and favorite order items.
 * Sign-in copies the server profile into the shared SettingsEntity held by SessionManager, stores
 * payment details through AccountService and saves credentials. When given an Activity, sign-in
 * then starts three asynchronous fetches for favorite stores, favorite items and past orders.
 * Outgoing favorite syncs send the complete list of store keys or favorite items, never a single
 * change, and contact the server only when the customer has credentials; otherwise the local
 * database is changed directly. Results reach callers through Android Handlers.
 */
package com.bridabex.subway.sync;

import android.app.Activity;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;

import com.bridabex.subway.DeviceHelper;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.dao.FavoriteStoreDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.FavoriteStoreEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no fields of its own; shared state lives in
 * SessionManager (customer, settings, current order, lastUpdateDate) and in AccountService.
 */
public final class AccountSync {

    /**
     * Signs the customer out locally by clearing the saved credentials and setting the
     * AccountService encryption key to null; nothing is sent to the server.
     */
    public static void clearSession() {
        SessionManager.getCustomer().clearCredentials();
        AccountService.setEncryptionKey((String) null);
    }

    public static void resyncAllData() {
        // The session is cleared before local data is wiped, so the credentials and key are
        // already gone when settings are reset and the favorite stores, order items and old orders
        // are removed.
        clearSession();

        EntityService.resetSettings(SessionManager.getSettings());
        SessionManager.lastUpdateDate = new Date();
        EntityService.getInstance().removeFavoriteStores();
        EntityService.getInstance().clearOrderItems();
        EntityService.getInstance().deleteOldOrders();
    }

    /**
     * Forces the pending-update flag on, so whenever the customer has credentials the full profile
     * is pushed. Returns true whenever a push was attempted, whether or not it succeeded, and
     * false when there is no customer or no credentials.
     */
    public static boolean syncServerUpdate() {
        SessionManager.getSettings().serverUpdateNeeded = true;
        if (isServerUpdateNeeded()) {
            if (isServerUpdateNeeded()) {
                boolean succeeded = false;
                Customer customer = SessionManager.getCustomer();
                // The empty password makes buildCustomerJson leave out customerPassword, so a
                // profile update never sends a password.
                JSONObject response = RestServiceClient.updateProfile(buildCustomerJson(SessionManager
                        .getSettings(), ""), customer);
                // Any non-null response counts as success; the body is not inspected.
                succeeded = (response != null);
                // The stored card number is masked only after the server has accepted the profile
                // that still carried it.
                if (succeeded)
                    encryptStoredCard();
                // On failure the flag stays true, leaving the update marked as pending in the
                // settings.
                SessionManager.getSettings().serverUpdateNeeded = !succeeded;
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces a stored card number with its masked form using '*', but only when it is non-empty
     * and not already masked, so calling it twice changes nothing the second time.
     */
    private static void encryptStoredCard() {
        String cardNumber = AccountService.getCardNumber(false);
        if (!cardNumber.equals("") && !CheckoutValidator.isMasked(cardNumber))
            AccountService.setCardNumber(CheckoutValidator.maskCardNumber(cardNumber, "*"), false);
    }

    /**
     * True only when a customer exists, has credentials and the settings flag is set; with no
     * credentials the flag is ignored.
     */
    private static boolean isServerUpdateNeeded() {
        Customer customer = SessionManager.getCustomer();
        if (customer != null && customer.hasCredentials()) {
            SettingsEntity settings = SessionManager.getSettings();
            return (settings.serverUpdateNeeded == true);
        }
        return false;
    }

    /**
     * Returns a two-element array: the profile JSONObject at index 0 and an error String at index
     * 1. Any result carrying an error, or carrying a null profile, is passed back exactly as
     * checkCredentials produced it.
     */
    public static Object[] signIn(String login, String password, final Activity parent) {
        Object[] data = RestServiceClient.checkCredentials(login, password);
        // A null second element means no error was reported, so the first element is read as the
        // profile.
        if ((String) data[1] == null) {
            JSONObject obj = (JSONObject) data[0];
            if (obj != null) {
                // optString yields "" for a missing key, so an absent key stores an empty
                // encryption key rather than keeping the old one.
                AccountService.setEncryptionKey(obj.optString("encryptionKey"));

                SettingsEntity settings = SessionManager.getSettings();

                settings.customerFirstName = obj.optString("customerFirstName");
                settings.customerLastName = obj.optString("customerLastName");
                settings.customerEmail = obj.optString("customerEmail");
                settings.customerPhone = obj.optString("customerPhone");
                settings.customerEmailSubscribe = obj.optBoolean("customerEmailSubscribe");
                settings.customerTextMessageAllowed = obj.optBoolean("customerTextMessageAllowed");

                settings.deliverySreet = obj.optString("deliveryStreet");
                settings.deliveryApt = obj.optString("deliveryApt");
                settings.deliveryCity = obj.optString("deliveryCity");
                settings.deliveryState = obj.optString("deliveryState");
                settings.deliveryZip = obj.optString("deliveryZip");
                settings.deliveryInstructions = obj.optString("deliveryInstructions");
                settings.delivery = obj.optBoolean("isForDelivery");
                settings.shippingMethod = obj.optString("shippingMethod");

                // Older profiles may lack shippingMethod; it is then derived from isForDelivery,
                // e.g. "" with isForDelivery true becomes "Delivery" and with false becomes
                // "PickUp".
                if(settings.shippingMethod.length() == 0)
                    settings.shippingMethod = (settings.delivery ? "Delivery" : "PickUp");
                settings.dropOffLocationKey = obj.optString("dropOffLocationKey");
                // -1 marks that the profile has no drop-off time.
                settings.dropOffTime = obj.optInt("dropOffTime", -1);

                AccountService.setStreetAddress(obj.optString("paymentStreetAddress"), false);
                AccountService.setCity(obj.optString("paymentCity"), false);
                AccountService.setState(obj.optString("paymentState"), false);
                AccountService.setBillingCode(obj.optString("paymentBillingCode"), false);
                // The card number is masked before it is stored locally, unless the server already
                // sent it masked.
                String cardNumber = obj.optString("paymentCardNumber");
                if (!CheckoutValidator.isMasked(cardNumber))
                    cardNumber = CheckoutValidator.maskCardNumber(cardNumber, "*");
                AccountService.setCardNumber(cardNumber, false);
                settings.isPaymentCardEncrypted = false;
                settings.isPaymentCardEncrypted = true;
                settings.paymentExpMonth = obj.optInt("paymentExpMonth");
                settings.paymentExpYear = obj.optInt("paymentExpYear");
                settings.paymentMethod = obj.optString("paymentMethod");
                settings.paymentCardType = obj.optString("paymentCardType");
                settings.paymentRememberCard = obj.optBoolean("paymentRememberCard");

                // Store accounts may arrive under "accountReceivable" or, failing that, under
                // "accounts"; entries lacking either the store key or the number are skipped.
                JSONArray jarr = obj.optJSONArray("accountReceivable");
                if (jarr == null) {
                    jarr = obj.optJSONArray("accounts");
                }
                if (jarr != null) {
                    for (int i = 0; i < jarr.length(); ++i) {
                        JSONObject a = jarr.optJSONObject(i);
                        String storeKey = a.optString("storeKey");
                        String aNumber = a.optString("aRNumber");

                        if (!storeKey.equals("") && !aNumber.equals("")) {
                            AccountService.setAccountNumber(storeKey, aNumber, false);
                        }
                    }
                }

                // Payroll entries follow the same rule: both storeKey and employeeID must be
                // non-empty to be stored.
                jarr = obj.optJSONArray("payrollDeduction");
                if (jarr != null) {
                    for (int i = 0; i < jarr.length(); ++i) {
                        JSONObject a = jarr.optJSONObject(i);
                        String storeKey = a.optString("storeKey");
                        String employeeID = a.optString("employeeID");
                        if (!storeKey.equals("") && !employeeID.equals(""))
                            AccountService.setPayrollNumber(storeKey, employeeID, false);
                    }
                }

                // These defaults apply when the key is absent: no flags, the four toggles on, and
                // store source 1.
                settings.flags = obj.optString("flags", "");
                settings.autoScroll = obj.optBoolean("autoScroll", true);
                settings.autoHelp = obj.optBoolean("autoHelp", true);
                settings.sounds = obj.optBoolean("sounds", true);
                settings.bump = obj.optBoolean("bump", true);
                settings.storeSourceForNewOrder = obj.optInt("storeSourceForNewOrder", 1);

                SettingsStore.getInstance().setDisableSicWarning(obj.optBoolean("disableSicWarning", false));

                // Runs after the server values are copied, so the migration works on the freshly
                // loaded settings.
                LegacySettings.migrateLegacyPreferences(settings);

                String store = obj.optString("store").trim();
                // The current store changes only when the profile names a non-empty key that
                // differs from it and that key exists in the local store table; an unknown key
                // leaves the current store unchanged.
                if (!store.equals("") && (settings.store == null || !settings.store.key.equals(store))) {
                    StoreEntity newdsstore = new StoreEntityDao().findByKey(store);
                    if (newdsstore != null) {
                        settings.store = newdsstore;
                    }
                }

                JSONArray cardStores = obj.optJSONArray("paymentCardStoreKeys");
                String paymentCardStores = "";
                try {
                    // JSONArray.join quotes string elements, so ["A","B"] gives "\"A\",\"B\"" and
                    // the quotes are stripped to "A,B". A JSONException leaves the value as "".
                    paymentCardStores = cardStores.join(",").replace("\"", "");
                } catch (JSONException e) {
                }
                settings.paymentCardStoreKeys = paymentCardStores;

                boolean receivedFirstOrderDiscount = obj.optBoolean("receivedFirstOrderDiscount");
                SettingsStore.getInstance().updateFirstOrderSpecial(receivedFirstOrderDiscount);

                // Settings are saved to the database first and then installed as the session
                // settings.
                new SettingsDao().update(settings);
                SessionManager.setSettings(settings);

                // Old credentials are cleared before the new ones are saved; when the profile
                // carries no password, the one the user typed is stored instead.
                SessionManager.getCustomer().clearCredentials();
                String customerPassword = obj.optString("password");
                if (customerPassword == null || customerPassword.equals("")) {
                    customerPassword = password;
                }
                SessionManager.getCustomer().saveCredentials(login, customerPassword);

                // Passing a null Activity skips the three background fetches; the sign-in result
                // is returned either way without waiting for them.
                if (parent != null) {
                    // A non-null message is success and carries a JSONObject whose "stores" array
                    // is loaded against the current order's store key and then replaces the local
                    // favorite stores. A null message means failure.
                    RestServiceClient.favoriteStoresAsync(SessionManager.getCustomer(), new Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg != null) {
                                JSONObject json = (JSONObject) msg.obj;

                                SessionManager.lastUpdateDate = new Date();
                                OrderEntity order = SessionManager.getCurrentOrder();

                                JSONArray stores = json.optJSONArray("stores");
                                OrderStoreHelper.loadStoresFromJson(stores, order.store.key);

                                Logger.logVerbose("Replacing favorite stores...");
                                EntityService.getInstance().syncFavoriteStores(stores);
                            } else {
                                // This parent is the current activity's parent, not the method's
                                // parent argument; when there is none, the failure passes
                                // silently.
                                final Activity activity = DeviceHelper.getCurrentActivity();
                                final Activity parent = ((activity != null) ? activity.getParent() : null);
                                if (parent != null) {
                                    parent.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Utilities.getInstance().showAlertMessage(parent, "Warning", "Unable to retrieve favorite stores from your account.");
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    });

                    // The reply body is a JSON array string; a parse failure is only logged, and
                    // local favorites stay as they were.
                    RestServiceClient.allFavoriteItemsAsync(SessionManager.getCustomer(), new Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg != null) {
                                try {
                                    JSONArray items = new JSONArray((String) msg.obj);
                                    Logger.logVerbose("Updating favorite items...");
                                    OrderHelper.syncFavorites(items);
                                } catch (JSONException e) {
                                    Logger.logError(e.getMessage());
                                }

                            } else {
                                final Activity activity = DeviceHelper.getCurrentActivity();
                                final Activity parent = ((activity != null) ? activity.getParent() : null);
                                if (parent != null) {
                                    parent.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Utilities.getInstance().showAlertMessage(parent, "Warning", "Unable to retrieve favorite items from your account.");
                                        }
                                    });
                                }
                            }
                            return false;
                        }
                    });

                    // Past orders follow the same pattern: a JSON array string merged locally,
                    // parse errors logged, and a null message shown as a warning when a parent
                    // activity exists.
                    RestServiceClient.pastOrdersAsync(SessionManager.getCustomer(), new Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg != null) {
                                try {
                                    JSONArray orders = new JSONArray((String) msg.obj);
                                    Logger.logInfo("Updating past orders...");
                                    OrderHelper.syncOrdersFromServer(orders);
                                } catch (JSONException e) {
                                    Logger.logError(e.getMessage());
                                }

                            } else {
                                final Activity activity = DeviceHelper.getCurrentActivity();
                                final Activity parent = ((activity != null) ? activity.getParent() : null);
                                if (parent != null) {
                                    parent.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Utilities.getInstance().showAlertMessage(parent, "Warning", "Unable to retreive past orders from your account.");
                                        }
                                    });
                                }
                            }
                            return false;
                        }
                    });
                }
                // A new array is returned holding the profile and a null error, even though the
                // fetches may still be running.
                return new Object[]{obj, null};
            }
        }
        return data;
    }

    /**
     * Only status 200 counts as success; any other response is returned untouched, with no local
     * changes.
     */
    public static ApiResponse registerCustomer(String password, SettingsEntity customer) {
        JSONObject properties = buildCustomerJson(customer, password);
        ApiResponse response = RestServiceClient.addProfileWithCustomerEmail(customer.customerEmail, properties);
        if (response.getStatusCode() == 200) {
            encryptStoredCard();
            // Credentials are cleared and then replaced only when the body carries a password, so
            // a 200 reply without one leaves the customer with no saved credentials.
            SessionManager.getCustomer().clearCredentials();
            if (response.getBody() != null) {
                try {
                    JSONObject obj = new JSONObject(response.getBody());
                    String key = obj.optString("encryptionKey");
                    // An empty key from the server does not overwrite the current encryption key.
                    if (!key.equals("")) {
                        AccountService.setEncryptionKey(key);
                    }

                    String customerPassword = obj.optString("password");
                    if (!customerPassword.equals("")) {
                        SessionManager.getCustomer().saveCredentials(customer.customerEmail, customerPassword);
                    }
                } catch (JSONException e) {
                    Logger.logError("Error calling Authentication.addCustomerWithPassword Method params: " + Arrays.toString(new Object[]{customer, "***"}), e);
                }
            }
        }
        return response;
    }

    /**
     * Builds the profile payload sent by both registration and profile updates; payment address
     * and card number come from AccountService rather than from the settings object.
     */
    private static JSONObject buildCustomerJson(SettingsEntity customer, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("customerFirstName", customer.customerFirstName);
            json.put("customerLastName", customer.customerLastName);
            json.put("customerEmail", customer.customerEmail);
            // An empty password is left out of the payload entirely.
            if (!password.equals(""))
                json.put("customerPassword", password);
            json.put("customerPhone", customer.customerPhone);
            json.put("customerEmailSubscribe", customer.customerEmailSubscribe);
            json.put("customerTextMessageAllowed", customer.customerTextMessageAllowed);
            json.put("deliveryStreet", customer.deliverySreet);
            json.put("deliveryApt", customer.deliveryApt);
            json.put("deliveryCity", customer.deliveryCity);
            json.put("deliveryState", customer.deliveryState);
            json.put("deliveryZip", customer.deliveryZip);
            json.put("deliveryInstructions", customer.deliveryInstructions);
            json.put("shippingMethod", customer.shippingMethod);
            json.put("dropOffLocationKey", customer.dropOffLocationKey);
            json.put("dropOffTime", customer.dropOffTime);
            // Side effect: the delivery flag on the passed settings is recomputed from
            // shippingMethod, e.g. "Delivery" gives true and "PickUp" gives false, and that value
            // is what gets sent.
            customer.delivery = customer.shippingMethod.equals("Delivery");
            json.put("isForDelivery", customer.delivery);
            json.put("paymentMethod", customer.paymentMethod);
            json.put("paymentStreetAddress", AccountService.getStreetAddress(false));
            json.put("paymentCity", AccountService.getCity(false));
            json.put("paymentState", AccountService.getState(false));
            json.put("paymentBillingCode", AccountService.getBillingCode(false));
            json.put("paymentCardNumber", AccountService.getCardNumber(false));
            json.put("paymentCardType", customer.paymentCardType);
            json.put("paymentExpMonth", customer.paymentExpMonth);
            json.put("paymentExpYear", customer.paymentExpYear);
            json.put("paymentRememberCard", customer.paymentRememberCard);
            json.put("flags", customer.flags);
            // These four toggles are encoded as the strings "1" or "0", not as JSON booleans.
            json.put("autoScroll", customer.autoScroll ? "1" : "0");
            json.put("autoHelp", customer.autoHelp ? "1" : "0");
            json.put("sounds", customer.sounds ? "1" : "0");
            json.put("bump", customer.bump ? "1" : "0");
            json.put("storeSourceForNewOrder", customer.storeSourceForNewOrder);
            json.put("disableSicWarning", SettingsStore.getInstance().isDisableSicWarning());
	    if(customer.store != null)
		json.put("store", customer.store.key);
        } catch (JSONException e) {
            Logger.logError("Error calling Authentication.JSONStringWithSettings Method params: " + Arrays.toString(new Object[]{customer, "***"}), e);
        }
        return json;
    }

    /**
     * Sends the whole key list; a non-null reply triggers saved and a null reply triggers error,
     * each as an empty message with what 0.
     */
    private static void syncFavoriteStores(List<String> keysOfFavoriteStores, final Handler saved, final Handler error) {
        Logger.logVerbose(String.format("keysOfFavoriteStores: %s", keysOfFavoriteStores));
        // Without credentials no request is made and neither handler is notified.
        if (SessionManager.getCustomer().hasCredentials()) {
            RestServiceClient.updateFavoriteStoresAsync(SessionManager.getCustomer(), keysOfFavoriteStores, new Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg != null) {
                        saved.sendEmptyMessage(0);
                    } else {
                        error.sendEmptyMessage(0);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Sends the current favorite keys plus the new store, e.g. stored ["A","B"] and store "C" send
     * ["A","B","C"]. This method writes no favorite row itself; on success it marks the existing
     * rows synchronized.
     */
    public static void addFavoriteStore(final StoreEntity store, final WeakActivityHandler resultHandler, final WeakActivityHandler failureHandler) {
        List<String> keys = new ArrayList<String>(new FavoriteStoreDao().getStoreKeys());
        keys.add(store.key);
        syncFavoriteStores(keys, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                new FavoriteStoreDao().markAllSynchronized();
                resultHandler.sendEmptyMessage(0);
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                failureHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Signed in, the local favorite is deleted only after the server accepts the reduced list;
     * signed out, it is deleted at once.
     */
    public static void removeFavoriteStore(final FavoriteStoreEntity favoriteStore, final WeakActivityHandler resultHandler, final WeakActivityHandler failureHandler) {
        if (SessionManager.getCustomer().hasCredentials()) {
            List<String> keys = new ArrayList<String>(new FavoriteStoreDao().getStoreKeys());
            // List.remove(Object) drops only the first occurrence of the key.
            keys.remove(favoriteStore.store.key);
            syncFavoriteStores(keys, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    removeFavoriteStoreLocally(favoriteStore, resultHandler);
                }
            }, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    failureHandler.sendEmptyMessage(0);
                }
            });
        } else {
            removeFavoriteStoreLocally(favoriteStore, resultHandler);
        }
    }

    /**
     * Clears the store's favoriteStore back-reference before deleting the favorite row. It then
     * bumps lastUpdateDate and reports success.
     */
    static void removeFavoriteStoreLocally(FavoriteStoreEntity favoriteStore, WeakActivityHandler resultHandler) {
        if (favoriteStore.store != null && favoriteStore.store.favoriteStore != null) {
            favoriteStore.store.favoriteStore = null;
            new StoreEntityDao().update(favoriteStore.store);
        }
        new FavoriteStoreDao().delete(favoriteStore);
        SessionManager.lastUpdateDate = new Date();
        resultHandler.sendEmptyMessage(0);
    }

    /**
     * Routes the server reply by msg.what: above zero goes to the success handler, zero to the
     * failure handler, and a negative value to neither. A null reply goes to the failure handler.
     * Handlers are invoked directly on the callback's thread, not posted to their own queues.
     */
    private static void pushOrderItems(String orderItemsJSON, final Handler successHandler, final Handler failureHandler) {
        Logger.logVerbose(String.format("Order Items sync : %s", orderItemsJSON));
        if (SessionManager.getCustomer().hasCredentials()) {
            RestServiceClient.favoriteItemsAsync(SessionManager.getCustomer(), orderItemsJSON, new Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg != null) {
                        if (msg.what > 0) {
                            if (successHandler != null) {
                                successHandler.handleMessage(msg);
                            }
                        } else if (msg.what == 0) {
                            if (failureHandler != null) {
                                failureHandler.handleMessage(msg);
                            }
                        }
                    } else {
                        failureHandler.handleMessage(null);
                    }
                    return false;
                }
            });
        } else {
            // Signed out, nothing is uploaded and the success handler gets what 255, which callers
            // use to tell that case apart from a real upload.
            successHandler.sendEmptyMessage(255);
        }
    }

    /**
     * Signed in, the server receives every favorite except this item, and the local row is deleted
     * only on success; signed out, the row is deleted at once.
     */
    public static void deleteOrderItem(final OrderItemEntity orderItem, final Handler doneHandler, final Handler failureHandler) {
        if (SessionManager.getCustomer().hasCredentials()) {
            // The list is copied so that removing the item leaves the DAO's result untouched.
            List<OrderItemEntity> items = new ArrayList<OrderItemEntity>(new OrderItemDAO().findFavorites());

            // Find and remove item from server copy list to remove
            removeItemsWithKey(items, orderItem.key);

            String allItemsString = new OrderStoreHelper().favoriteOrderItemsToJson(items);
            pushOrderItems(allItemsString, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    new OrderItemDAO().delete(orderItem);
                    if (doneHandler != null) {
                        doneHandler.sendEmptyMessage(0);
                    }
                }
            }, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (failureHandler != null) {
                        failureHandler.sendEmptyMessage(0);
                    }
                }
            });
        } else {
            new OrderItemDAO().delete(orderItem);
            doneHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Removes every item with the key, not just the first; the iterator's own remove avoids a
     * ConcurrentModificationException while looping.
     */
    private static void removeItemsWithKey(List<OrderItemEntity> items, String key) {
        Iterator<OrderItemEntity> iter = items.iterator();
        while (iter.hasNext()) {
            OrderItemEntity item = iter.next();
            if (item.key.equals(key)) {
                iter.remove();
            }
        }
    }

    /**
     * Uploads all favorite items and, after a real upload, flags each one as synchronized from the
     * server before reporting done.
     */
    public static void syncAllOrderItems(final Handler doneHandler, final Handler failureHandler) {
        // Declared final so the success callback can mark the same items it sent.
        final List<OrderItemEntity> items = new ArrayList<OrderItemEntity>(new OrderItemDAO().findFavorites());
        String allItemsString = new OrderStoreHelper().favoriteOrderItemsToJson(items);
        pushOrderItems(allItemsString, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                EntityService.getInstance();
                // 255 is the signed-out path in pushOrderItems, where nothing was uploaded, so
                // items are left unmarked.
                if (msg.what != 255) {
                    for (OrderItemEntity item : items) {
                        // The marker is appended only once, e.g. flags "" become
                        // "$SynchronizedFromServer" and a second sync leaves them as they are;
                        // every item is still written back.
                        if (!item.flags.contains("$SynchronizedFromServer")) {
                            item.flags += "$SynchronizedFromServer";
                        }
                        new OrderItemDAO().update(item);
                    }
                }
                if (doneHandler != null) {
                    doneHandler.sendEmptyMessage(0);
                }
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (failureHandler != null) {
                    failureHandler.sendEmptyMessage(0);
                }
            }
        });
    }
}
