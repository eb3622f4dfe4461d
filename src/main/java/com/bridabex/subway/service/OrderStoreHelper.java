/*
 * Manages which store the current order belongs to and turns orders into JSON for the server.
 * Store switching first makes sure the target store has a store item collection, fetching it
 * through the SIC service that the mode setting selects (multi-level or single-level). It then
 * validates and saves the order or item against that store and updates session state before
 * calling back. Startup restore picks the current store from a non-empty order, then a
 * single-store key, the latest order, the saved settings, the stored "Default" store or a bundled
 * asset. The convert methods walk order, item, package, menu item, food item, combo and child
 * items into nested JSONObjects, filling in keys, times and status on the entities as they go.
 * Other methods run sales tax requests, store loads and SIC mode conversion on background threads
 * or async requests and report back through Handlers or callbacks.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.PaymentType;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.AlertUtils;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.FlagHolder;
import com.bridabex.subway.utility.ItemAvailability;
import com.bridabex.subway.utility.JsonHelper;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.OrderInventory;
import com.bridabex.subway.utility.ReflectionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one shared static field, conflictTracker, which the two callbacks
 * built in saveOrderChanges write and read.
 */
public final class OrderStoreHelper
{
    /**
     * Moves the session's current order to entity, then makes entity the session's current store.
     * In multi-level SIC mode cached entities are cleared before the switch starts. callback runs
     * after the order has been validated and saved; callback2 goes down to the store fetch and is
     * used only when entity has no item collection yet.
     */
    public static void switchToStore(final StoreEntity entity, final Handler.Callback callback, Handler.Callback callback2)
    {
        Logger.logError("switchToStore: %s", new Object[] {
            entity.key
        });
        if(SettingsStore.getInstance().isMlSicMode())
            EntityCache.clearAll();
        switchOrderToStore(SessionManager.getCurrentOrder(), entity, new android.os.Handler.Callback() {

            @Override
            public boolean handleMessage(Message message)
            {
                // The settings store is replaced only while its key is "Default"; a store already
                // saved in settings under another key stays as it is.
                if(OrderStoreHelper.isDefaultStore(SessionManager.getSettings().store))
                {
                    SessionManager.getSettings().store = entity;
                    SettingsDao settingsdao = new SettingsDao();
                    settingsdao.update(SessionManager.getSettings());
                }
                SessionManager.setCurrentStore(entity);
                SessionManager.setCurrentStore(entity);
                ListenerRegistry.getInstance();
                // Listeners registered under this name are notified after the store change and
                // before the caller's callback runs.
                ListenerRegistry.notifyListeners("$SpecialCountNotification");
                // callback may be null; it always receives a null Message, not the Message passed
                // to this method.
                if(callback != null)
                    callback.handleMessage(null);
                return false;
            }
        }, callback2);
    }

    /**
     * Applies order to entity, loading entity's store item collection first when it has none. With
     * a collection already present the work runs synchronously on the calling thread; otherwise it
     * runs when fetchStore calls back, and fetchStore receives callback2 as its second callback.
     */
    public static void switchOrderToStore(final OrderEntity order, final StoreEntity entity, final Handler.Callback callback, Handler.Callback callback2)
    {
        if(entity.storeItemCollectionEntity == null)
            currentSicService().fetchStore(entity, new android.os.Handler.Callback() {

                @Override
                public boolean handleMessage(Message message)
                {
                    // Runs only after fetchStore has called back; applyOrderToStore throws a
                    // RuntimeException if the collection is still null at that point.
                    applyOrderToStore(order, entity);
                    if(callback != null)
                        callback.handleMessage(null);
                    return false;
                }
            }, callback2);
        else
        {
            applyOrderToStore(order, entity);
            callback.handleMessage(null);
        }
    }

    /**
     * Validates order against targetStore through OrderValidator and then saves it. Saving comes
     * after validation, so the state validateOrder leaves on order is the state that is written.
     * Requires the store's item collection to be loaded; otherwise it throws before anything is
     * saved.
     */
    private static void applyOrderToStore(OrderEntity order, StoreEntity targetStore)
    {
        if(targetStore.storeItemCollectionEntity == null)
            throw new RuntimeException("When switching an order to a store, the targetStore must have a SIC assigned first!");
        (new OrderValidator()).validateOrder(order, targetStore);
        (new OrderEntityDao()).update(order);
    }

    /**
     * Single order item counterpart of applyOrderToStore, saved through OrderItemDAO instead of
     * OrderEntityDao.
     */
    private static void applyOrderItemToStore(OrderItemEntity orderItem, StoreEntity targetStore)
    {
        if(targetStore.storeItemCollectionEntity == null)
            throw new RuntimeException("When switching an orderItem to a store, the targetStore must have a SIC assigned first!");
        (new OrderValidator()).validateOrderItemForStore(orderItem, targetStore);
        (new OrderItemDAO()).update(orderItem);
    }

    /**
     * Item-level version of switchOrderToStore. One difference: after a fetch, callback receives
     * the fetch's Message, while the direct path passes null.
     */
    public static void switchOrderItemToStore(final OrderItemEntity orderItem, final StoreEntity targetStore, final Handler.Callback callback, Handler.Callback callback2)
    {
        Utilities.getInstance();
        // Leaves a breadcrumb before any store work, so logs show that an item switch started even
        // if it later fails.
        Utilities.leaveBreadcrumbSimple("EntityHelper", "switchOrderItem");
        if(targetStore.storeItemCollectionEntity == null)
            currentSicService().fetchStore(targetStore, new android.os.Handler.Callback() {

                @Override
                public boolean handleMessage(Message message)
                {
                    applyOrderItemToStore(orderItem, targetStore);
                    if(callback != null)
                        callback.handleMessage(message);
                    return false;
                }
            }, callback2);
        else
        {
            applyOrderItemToStore(orderItem, targetStore);
            callback.handleMessage(null);
        }
    }

    /**
     * Chooses the service on every call from the current mode setting; nothing is cached here, so
     * a mode change takes effect on the next call.
     */
    public static StoreService currentSicService()
    {
        if(SettingsStore.getInstance().isMlSicMode())
            return MultiLevelSICManager.getInstance();
        else
            return SingleLevelSicManager.getInstance();
    }

    /**
     * Compares by key only; a null store or null key throws NullPointerException.
     */
    public static boolean isDefaultStore(StoreEntity store)
    {
        return store.key.equals("Default");
    }

    /**
     * Stores store in the session settings and writes the whole settings entity through
     * SettingsDao; this method does not call SessionManager.setCurrentStore.
     */
    public static void setCurrentStore(StoreEntity store)
    {
        SessionManager.getSettings().store = store;
        SettingsDao settingsdao = new SettingsDao();
        settingsdao.update(SessionManager.getSettings());
    }

    /**
     * Restores session settings, current order and current store at startup, then sets the current
     * order item. An exception from the fallback restoreCurrentState call below is not caught and
     * reaches the caller.
     */
    public static void loadCurrentSettingsAndStore()
    {
        SettingsStore settingsstore = SettingsStore.getInstance();
        boolean restored;
        // All three conditions must hold. In kiosk mode, without the server connection setting, or
        // when unreachable, the guarded attempt is skipped and only the fallback call runs.
        if(!settingsstore.isKioskMode() && settingsstore.isUserServerConnection() && ReachabilityManager.isReachable())
            try
            {
                restoreCurrentState();
                restored = true;
            }
            catch(Exception exception)
            {
                restored = false;
                // The params array is empty, so this log line always ends in "[]".
                Logger.logError((new StringBuilder()).append("Error calling EntityHelper.loadCurrentSettingsAndStore Method params: ").append(Arrays.toString(new Object[0])).toString(), exception);
            }
        else
            restored = false;
        // Fall back to a plain local restore when the first attempt was skipped or failed
        if(!restored)
            restoreCurrentState();
        // With no order the whole session is cleared. With an order, its first item becomes the
        // current order item, and an order with zero items leaves currentOrderItem unchanged.
        if(SessionManager.getCurrentOrder() == null)
            SessionManager.clearAll();
        else
        if(SessionManager.getCurrentOrder().orderItems.size() > 0)
            SessionManager.currentOrderItem = SessionManager.getCurrentOrder().orderItems.get(0);
    }

    /**
     * Loads settings and the current order from EntityService into the session, then settles the
     * current store. A non-empty order keeps its own store; otherwise resolveCurrentStore chooses
     * one. The order is then pointed at that store if it differs.
     */
    private static void restoreCurrentState()
    {
        OrderEntity order;
        StoreEntity store;
        EntityService.getInstance();
        SessionManager.setSettings(EntityService.getSettings());
        EntityService.getInstance();
        order = EntityService.getCurrentOrder();
        store = null;
        // An order with zero items does not fix the store, so an empty cart takes on the resolved
        // store instead.
        if(order != null && order.orderItems.size() > 0)
        {
            store = order.store;
            if(store != null)
                Logger.logVerbose(String.format("Current order is not empty. Current store: key=%s, name=%s", store.key, store.name));
        }
        if(store == null)
            store = resolveCurrentStore();
        Logger.logVerbose(String.format("Current store: key=%s, name=%s", store.key, store.name));
        SessionManager.setCurrentStore(store);
        // Reference comparison: the order is rewritten and saved whenever its store object is not
        // the same instance chosen above, even if both have the same key.
        if(order != null && order.store != store) {
            Logger.logVerbose("Altering store of current order to new current store.");
            order.store = store;
            (new OrderEntityDao()).update(order);
        }
        EntityService.getInstance();
        // Runs last, after the current store is set, and only when a latest order exists in the
        // session.
        if(SessionManager.getLatestOrder() != null)
            EntityService.clearOrderSettings(SessionManager.getLatestOrder());
    }

    /**
     * Returns the active SIC service's getApiVersion value.
     */
    public static int getSicCount()
    {
        return currentSicService().getApiVersion();
    }

    /**
     * Returns the active SIC service's getServiceName value.
     */
    public static String getSicCode()
    {
        return currentSicService().getServiceName();
    }

    /**
     * Returns the active SIC service's getParams map.
     */
    public static Map<String, String> getSicProperties()
    {
        return currentSicService().getParams();
    }

    /**
     * Chooses a store for a new or empty order. Sources are tried in order: a configured
     * single-store key (falling back to "Default" if that key is not found, with no further
     * checks), then the latest order's store when the new-order source setting is 1, then the
     * settings store, then the stored "Default" store, then the bundled DefaultStore.txt asset.
     * Settings are written only when the settings store is absent or has no item collection.
     */
    public static StoreEntity resolveCurrentStore()
    {
        StoreEntity store;
        String singleStoreKey = SettingsStore.getInstance().getSingleStoreKey();
        if(singleStoreKey != null)
        {
            EntityService.getInstance();
            store = EntityService.getStore(singleStoreKey);
            if(store != null)
                return store;
            EntityService.getInstance();
            return EntityService.getStore("Default");
        }
        store = null;
        // With source setting 1, the session's latest order is used when present; otherwise
        // EntityService's latest order is used, unless its store key is "Default".
        if(LegacySettings.getStoreSourceForNewOrder() == 1){
            if(SessionManager.getLatestOrder() != null){
                // The session order's store is taken as is, even when it is null or "Default"; a
                // null here falls through to the settings lookup below.
                store = SessionManager.getLatestOrder().store;
            }else{
                EntityService.getInstance();
                OrderEntity latestOrder = EntityService.getLatestOrder();
                if(latestOrder != null && latestOrder.store != null && !latestOrder.store.key.equals("Default"))
                {
                    store = latestOrder.store;
                }
            }
        }
        if(store == null)
        {
            SettingsEntity settings = SessionManager.getSettings();
            store = settings.store;
            Logger.logVerbose(String.format("customerSettings.store: %s", store));
            // A settings store without a loaded item collection counts as unusable, the same as no
            // store at all.
            if(store == null || store.storeItemCollectionEntity == null)
            {
                EntityService.getInstance();
                store = EntityService.getStore("Default");
                if(store == null || store.storeItemCollectionEntity == null)
                {
                    // No usable store yet: fall back to the store bundled with the app
                    JSONObject jsonobject = JsonHelper.loadJsonFromAssets("DefaultStore.txt");
                    EntityService.getInstance();
                    store = EntityService.loadStore(jsonobject, false);
                    // The bundled store still needs an item collection. Multi-level mode builds it
                    // from levels; single-level mode loads the collection named by the first entry
                    // of storeItemCollectionKeys from app resources.
                    if(SettingsStore.getInstance().isMlSicMode())
                    {
                        // One-slot array used as an out-parameter; when buildSICFromLevels returns
                        // null, whatever it put in slot 0 is logged.
                        Object errors[] = new Object[1];
                        errors[0] = null;
                        if(MultiLevelSICManager.getInstance().buildSICFromLevels(store, errors) != null)
                        {
                            ListenerRegistry.getInstance();
                            ListenerRegistry.notifyListeners("$SpecialCountNotification");
                        } else
                        {
                            Logger.logError("loadEmbeddedDefaultStoreAndSIC: error=%s", String.valueOf(errors[0]));
                            // The user sees an alert on the current activity, but the bundled
                            // store is still saved to settings and returned below.
                            showServerError("Unable to retreive updated Subway Menu.");
                        }
                    }
                    else
                    {
                        // JSONArray.optString(0) returns an empty string when the array has no
                        // entries, and that empty key is then passed to the resource load.
                        String sicKey = jsonobject.optJSONArray("storeItemCollectionKeys").optString(0);
                        try
                        {
                            EntityService.getInstance().loadStoreItemCollectionFromResource(sicKey, store);
                        }
                        catch(JSONException jsonexception)
                        {
                            // A JSONException is only logged; the store is still saved to settings
                            // and returned without its collection.
                            Logger.logError("Error in EntityHelper.loadStoreItemCollectionFromResourcesWithKey error=%s", jsonexception);
                        }
                    }
                }
                // Whatever store was chosen, bundled or "Default", is written into the settings
                // entity, saved through SettingsDao and set on the session.
                settings.store = store;
                SettingsDao settingsdao = new SettingsDao();
                settingsdao.update(settings);
                SessionManager.setSettings(settings);
            }
        }
        return store;
    }

    /**
     * Alert used when the menu for a selected store cannot be retrieved during a switch.
     */
    public static void reportStoreMenuUnavailable()
    {
        showServerError(Localizer.translate("We are unable to retrieve the store menu to switch to the selected store.", "We are unable to retrieve the store menu to switch to the selected store."));
    }

    /**
     * Shows message under a fixed, translated server-problem title on whatever activity Utilities
     * reports as current.
     */
    private static void showServerError(String message)
    {
        Utilities.getInstance().showAlertOnCurrentActivity(Localizer.translate("Subway Server Problem", "Subway Server Problem"), message);
    }

    /**
     * Downloads entity again by key and passes the existing entity to populateStore rather than
     * creating a new one. The exceptions flag sent to storeByKeyAsync is true only outside
     * multi-level mode. callback runs whether or not a response object arrived, always with a null
     * Message.
     */
    public static void refreshStoreData(final StoreEntity entity, final Handler.Callback callback)
    {
        boolean loadExceptions;
        if(!SettingsStore.getInstance().isMlSicMode())
            loadExceptions = true;
        else
            loadExceptions = false;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; the response is then handled on that thread.
        RestServiceClient.storeByKeyAsync(entity.key, loadExceptions, new Handler() {

            @Override
            public void handleMessage(Message message)
            {
                if(message.obj != null)
                {
                    EntityService.getInstance();
                    EntityService.populateStore(entity, (JSONObject)message.obj, false);
                }
                if(callback != null)
                    callback.handleMessage(null);
            }
        });
    }

    /**
     * Loads a store by key into an entity built by EntityService.loadStore and hands it to
     * callback in message.obj. A response with no object goes to callback2 instead. The Handler
     * created here has the same Looper requirement as in refreshStoreData.
     */
    public static void loadStoreByKey(String storeKey, final Handler.Callback callback, final Handler.Callback callback2)
    {
        boolean loadExceptions;
        if(!SettingsStore.getInstance().isMlSicMode())
            loadExceptions = true;
        else
            loadExceptions = false;
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message)
            {
                if(message.obj != null)
                {
                    EntityService.getInstance();
                    StoreEntity store = EntityService.loadStore((JSONObject)message.obj, false);
                    if(callback != null)
                    {
                        // The response Message is reused: its JSON obj is replaced by the loaded
                        // StoreEntity before callback sees it.
                        message.obj = store;
                        callback.handleMessage(message);
                    }
                } else
                if(callback2 != null)
                {
                    callback2.handleMessage(message);
                }
            }
        };
        // The "Default" store goes through DefaultStoreThread instead of storeByKeyAsync, so the
        // mode flag is not used for it.
        if(storeKey.equals("Default"))
        {
            new DefaultStoreThread(handler).start();
        } else
        {
            RestServiceClient.storeByKeyAsync(storeKey, loadExceptions, handler);
        }
    }

    /**
     * Parses res as an order JSON and, if that works, requests sales tax for it on a new thread.
     * callback.onResult is called on that background thread, with the response and null, or with
     * null and an empty string when no response object came back. If res does not parse, no thread
     * starts and callback is never called.
     */
    public static void loadOrderFromResource(final String res, final String salesTaxURL, 
            final ResponseCallback callback)
    {
        final JSONObject order = JsonHelper.parseObject(res);
        if(order != null)
            (new Thread() {

                @Override
                public void run()
                {
                    JSONObject jsonobject = RestServiceClient.getSalesTax(order, salesTaxURL);
                    if(jsonobject != null){
                        callback.onResult(jsonobject, null);
                    }else{
                        callback.onResult(null, "");
                    }
                }

            }).start();
    }

    /**
     * Returns the order JSON pretty-printed with an indent of 4, or null if conversion throws
     * JSONException.
     */
    public static String serializeOrderForView(OrderEntity order, String currentView)
    {
        return serializeOrder2(order, currentView);
    }

    /**
     * Only JSONException is caught and logged with the order; any other exception from
     * convertOrder reaches the caller.
     */
    private static String serializeOrder2(OrderEntity order, String currentView)
    {
        Logger.logVerbose("serializeOrder");
        String json;
        try
        {
            json = convertOrder(order, currentView).toString(4);
        }
        catch(JSONException jsonexception)
        {
            Logger.logError((new StringBuilder()).append("Error calling EntityHelper.serializeOrder Method params: ").append(Arrays.toString(new Object[] {
                order
            })).toString(), jsonexception);
            return null;
        }
        return json;
    }

    /**
     * Same as convertOrder(order, null), so no currentView field is written.
     */
    public static JSONObject convertOrder(OrderEntity order) throws JSONException
    {
        return convertOrder(order, (String)null);
    }

    /**
     * Builds the request body for order and changes the entity while reading it. An empty
     * confirmation number, a new key, CHECKOUT status, current times and a pickup time are set on
     * order when absent, so a call has side effects even if the JSON is discarded. An order
     * without a store yields an empty object, and none of these defaults are applied.
     */
    public static JSONObject convertOrder(OrderEntity order, String currentView) throws JSONException
    {
        Logger.logVerbose("EntityHelper.convertOrderToDictionary start");
        JSONObject jsonobject = new JSONObject();
        if(order.store == null)
            return jsonobject;
        if(order.store.dataModifiedTime != null)
            jsonobject.put("storeDataModifiedTime", DateUtils.formatIso8601(order.store.dataModifiedTime));
        if(order.store.updatedOn != null)
            jsonobject.put("storeUpdatedOn", DateUtils.formatIso8601(order.store.updatedOn));
        if(order.store.storeItemCollectionEntity != null)
        {
            if(order.store.storeItemCollectionEntity.modificationTime != null)
                jsonobject.put("sicModificationTime", DateUtils.formatIso8601(order.store.storeItemCollectionEntity.modificationTime));
            if(order.store.storeItemCollectionEntity.updatedOn != null)
                jsonobject.put("sicUpdatedOn", DateUtils.formatIso8601(order.store.storeItemCollectionEntity.updatedOn));
        }
        if(order.confirmationNumber == null)
            order.confirmationNumber = "";
        // An absent key or the key "CURRENT" is replaced by a new UUID that stays on the entity,
        // so later conversions reuse it.
        if(order.key == null || order.key.equals("CURRENT"))
        {
            Utilities.getInstance();
            order.key = Utilities.generateUuid();
        }
        if(order.status == null)
            order.status = "CHECKOUT";
        // Coupons are kept as one comma-separated string and sent as an array: "A1,B2" becomes
        // ["A1","B2"]. split keeps interior empty entries, so "A1,,B2" gives three elements, the
        // middle one empty.
        if(order.coupons != null && !order.coupons.equals(""))
        {
            JSONArray couponarray = new JSONArray();
            String as[] = order.coupons.split(",");
            for(String coupon : as)
                couponarray.put(coupon);
            Logger.logVerbose(String.format("coupons: %s", couponarray.toString()));
            jsonobject.put("coupons", couponarray);
        }
        jsonobject.put("key", order.key);
        jsonobject.put("status", order.status);
        jsonobject.put("store", order.store.key);
        // Device OS release plus the app's version name and version code go into each converted
        // order.
        String systemVersion = Build.VERSION.RELEASE;
        Utilities.getInstance();
        String appVersion = Utilities.getVersionName(SubwayApplication.getAppContext());
        Utilities.getInstance();
        String appBuild = Utilities.getVersionCode(SubwayApplication.getAppContext());
        jsonobject.put("deviceSystemVersion", systemVersion);
        jsonobject.put("appVersion", appVersion);
        jsonobject.put("appBuild", appBuild);
        if(currentView != null)
            jsonobject.put("currentView", currentView);
        // Sent only when it has non-blank text, so the empty value set above is never sent.
        if(!order.confirmationNumber.trim().equals(""))
            jsonobject.put("confirmationNumber", order.confirmationNumber);
        // Each absent timestamp is logged and set to the current time on the entity itself, so the
        // put calls below find a value.
        if(order.startTime == null)
        {
            Logger.logError("order.startTime missing");
            order.startTime = new Date();
        }
        if(order.submitTime == null)
        {
            Logger.logError("order.submitTime missing");
            order.submitTime = new Date();
        }
        if(order.completeTime == null)
        {
            Logger.logError("order.completeTime missing");
            order.completeTime = new Date();
        }
        if(order.startTime != null)
            jsonobject.put("startTime", DateUtils.formatIso8601(order.startTime));
        if(order.submitTime != null)
            jsonobject.put("submitTime", DateUtils.formatIso8601(order.submitTime));
        if(order.completeTime != null)
            jsonobject.put("completeTime", DateUtils.formatIso8601(order.completeTime));
        // Amounts are sent as strings. "" + value gives the same text as String.valueOf. salesTax
        // and tipTotal send "0" instead of "0.0" when zero, while deliveryCharge and discountTotal
        // send "0.0"; a salesTax of 1.25 gives "1.25".
        jsonobject.put("totalPrice", "" + order.totalPrice);
        jsonobject.put("deliveryCharge", String.valueOf(order.deliveryCharge));
        jsonobject.put("discountTotal", String.valueOf(order.discountTotal));
        jsonobject.put("salesTax", order.salesTax == 0.0 ? "0" : "" + order.salesTax);
        jsonobject.put("grandTotal", "" + order.grandTotal);
        // Calories are put with their numeric type, unlike the string amounts above.
        jsonobject.put("totalCalories", order.totalCalories);
        jsonobject.put("tipTotal", order.tipTotal == 0.0 ? "0" : String.valueOf(order.tipTotal));
        // When absent, OrderHelper sets the pickup time from now, with both flags false, before it
        // is formatted on the next line.
        if(order.pickupDeliveryTime == null)
        {
            Logger.logError("order.pickupDeliveryTime missing");
            OrderHelper.setPickupDeliveryTime(order, new Date(), false, false);
        }
        jsonobject.put("pickupDeliveryTime", DateUtils.formatIso8601(order.pickupDeliveryTime));
        // The settings block reads settings.store.key, so a settings entity with a null store
        // throws here.
        if(order.settings != null)
        {
            SettingsEntity settings = order.settings;
            JSONObject settingsjson = new JSONObject();
            settingsjson.put("store", settings.store.key);
            settingsjson.put("isForDelivery", settings.delivery ? 1 : 0);
            // JSONObject.put with a null value removes the key, so absent delivery and customer
            // fields are left out of the JSON rather than sent as null.
            settingsjson.put("deliveryStreet", settings.deliverySreet);
            settingsjson.put("deliveryApt", settings.deliveryApt);
            settingsjson.put("deliveryCity", settings.deliveryCity);
            settingsjson.put("deliveryState", settings.deliveryState);
            settingsjson.put("deliveryZip", settings.deliveryZip);
            settingsjson.put("deliveryInstructions", settings.deliveryInstructions);
            settingsjson.put("shippingMethod", settings.shippingMethod);
            settingsjson.put("dropOffLocationKey", settings.dropOffLocationKey);
            settingsjson.put("dropOffTime", settings.dropOffTime);
            settingsjson.put("customerFirstName", settings.customerFirstName);
            settingsjson.put("customerLastName", settings.customerLastName);
            settingsjson.put("customerEmail", settings.customerEmail);
            settingsjson.put("customerPhone", settings.customerPhone);
            settingsjson.put("paymentMethod", settings.paymentMethod);
            // Payment details are taken from the payment store, not from the settings entity
            int paymentType = CheckoutValidator.getPaymentMethodCode(settings.paymentMethod);
            // Which payment fields are sent depends on the payment type. Card number and billing
            // address come from AccountService, while the expiry month and year come from the
            // settings.
            if(paymentType == PaymentType.CREDIT_CARD)
            {
                // For a credit card, card number and address parts come from AccountService,
                // expiry comes from settings, and the remember flag is sent as 1 or 0.
                settingsjson.put("paymentCardNumber", AccountService.getCardNumber(true));
                settingsjson.put("paymentExpMonth", settings.paymentExpMonth);
                settingsjson.put("paymentExpYear", settings.paymentExpYear);
                settingsjson.put("paymentStreetAddress", AccountService.getStreetAddress(true));
                settingsjson.put("paymentCity", AccountService.getCity(true));
                settingsjson.put("paymentState", AccountService.getState(true));
                settingsjson.put("paymentBillingCode", AccountService.getBillingCode(true));
                settingsjson.put("paymentRememberCard", settings.paymentRememberCard ? 1 : 0);
            } else
            if(paymentType == PaymentType.ACCOUNT_RECEIVABLE)
            {
                // A null account number is sent as an empty string. A null payroll id is left out
                // instead, because put with null removes the key.
                String accountNumber = AccountService.getAccountNumber(settings.store.key, true);
                settingsjson.put("accountNumber", accountNumber == null ? "" : accountNumber);
            } else
            if(paymentType == PaymentType.PAYROLL)
            {
                settingsjson.put("payrollId", AccountService.getPayrollNumber(settings.store.key, true));
            }
            jsonobject.put("settings", settingsjson);
        }
        // Items are converted without packages, so the order payload never carries orderPackages.
        JSONArray itemarray = new JSONArray();
        for(OrderItemEntity orderItem : order.orderItems)
            itemarray.put(convertOrderItem(orderItem, false));
        jsonobject.put("orderItems", itemarray);
        return jsonobject;
    }

    /**
     * Converts one order item. Like convertOrder, it writes a generated key back to the entity
     * when the key is null. Blank displayName, name and instructions are left out; displayName is
     * trimmed, but name and instructions are sent as stored. Only serializeOrderItem2 passes true
     * for includePackages.
     */
    private static JSONObject convertOrderItem(OrderItemEntity orderItem, boolean includePackages) throws JSONException
    {
        JSONObject jsonobject = new JSONObject();
        if(orderItem.key == null)
        {
            Utilities.getInstance();
            orderItem.key = Utilities.generateUuid();
        }
        if(orderItem.displayName != null && !orderItem.displayName.trim().equals(""))
            jsonobject.put("displayName", orderItem.displayName.trim());
        // A key made only of spaces is not regenerated and is left out of the JSON.
        if(!orderItem.key.trim().equals(""))
            jsonobject.put("key", orderItem.key);
        if(orderItem.name != null && !orderItem.name.trim().equals(""))
            jsonobject.put("name", orderItem.name);
        if(orderItem.instructions != null && !orderItem.instructions.trim().equals(""))
            jsonobject.put("instructions", orderItem.instructions);
        if(orderItem.store != null)
            jsonobject.put("store", orderItem.store.key);
        putIfNotNull(jsonobject, orderItem.flags, "flags");
        jsonobject.put("orderMenuItems", convertOrderMenuItems(orderItem.orderMenuItems));
        if(includePackages)
            jsonobject.put("orderPackages", convertOrderPackages(orderItem.orderPackages));
        return jsonobject;
    }

    /**
     * Each package is converted on its own; convertOrderPackage catches JSONException, so one bad
     * package gives a partial object instead of failing the array.
     */
    private static JSONArray convertOrderPackages(List<OrderPackageEntity> list)
    {
        JSONArray jsonarray = new JSONArray();
        for(OrderPackageEntity orderPackage : list)
            jsonarray.put(convertOrderPackage(orderPackage));
        return jsonarray;
    }

    /**
     * Catches and logs JSONException itself, so it declares none. The returned object holds only
     * the fields added before any error.
     */
    private static JSONObject convertOrderPackage(OrderPackageEntity orderPackage)
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            putIfNotNull(jsonobject, orderPackage.packageName, "packageName");
            jsonobject.put("packageOrderMenuItems", convertOrderMenuItems(orderPackage.packageOrderMenuItems));
        }
        catch(JSONException jsonexception)
        {
            Logger.logError(jsonexception.getMessage());
        }
        return jsonobject;
    }

    /**
     * Recursive with convertOrderMenuItem: combos and child items call back into this method, so
     * nesting follows the depth of the item tree.
     */
    private static JSONArray convertOrderMenuItems(List<OrderMenuItemEntity> list) throws JSONException
    {
        JSONArray jsonarray = new JSONArray();
        for(OrderMenuItemEntity orderMenuItem : list)
            jsonarray.put(convertOrderMenuItem(orderMenuItem));
        return jsonarray;
    }

    /**
     * The breadcrumb reads "menuItem.key" and "menuItem.displayName" through ReflectionHelper key
     * paths. The JSON lines below read the same values directly through orderMenuItem.menuItem,
     * which must be non-null.
     */
    private static JSONObject convertOrderMenuItem(OrderMenuItemEntity orderMenuItem) throws JSONException
    {
        Utilities.getInstance();
        Utilities.leaveBreadcrumb("EntityHelper", "convertOrderMenuItemToDictionary", "key = %s, displayName = %s",
                ReflectionHelper.objectValueForKey(orderMenuItem, "menuItem.key"), ReflectionHelper.objectValueForKey(orderMenuItem, "menuItem.displayName"));
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("key", orderMenuItem.menuItem.key);
        jsonobject.put("displayName", orderMenuItem.menuItem.displayName);
        jsonobject.put("quantity", orderMenuItem.quantity);
        // Prices are sent as strings and only when non-zero, so a free item has no itemPrice
        // field; 4.5 becomes "4.5".
        putIfNonZero(jsonobject, orderMenuItem.itemPrice, "itemPrice");
        putIfNonZero(jsonobject, orderMenuItem.totalPrice, "totalPrice");
        // Only the key of the variant's menuVariant is sent, under the name menuVariant.
        if(orderMenuItem.menuItemVariant != null)
            jsonobject.put("menuVariant", orderMenuItem.menuItemVariant.menuVariant.key);
        // A null or empty food list leaves orderFoodItems out entirely instead of sending an empty
        // array.
        if(orderMenuItem.orderFoodItems != null && orderMenuItem.orderFoodItems.size() > 0)
        {
            JSONArray fooditems = new JSONArray();
            // Iterates over a copy, so a change to the original list during the loop does not
            // raise ConcurrentModificationException here.
            for(OrderFoodItemEntity orderFoodItem : new ArrayList<>(orderMenuItem.orderFoodItems))
            {
                JSONObject foodjson = new JSONObject();
                foodjson.put("key", orderFoodItem.foodItem.key);
                foodjson.put("displayName", orderFoodItem.foodItem.displayName);
                foodjson.put("quantity", orderFoodItem.quantity);
                putIfNotNull(foodjson, orderFoodItem.quantityStyle, "quantityStyle");
                putIfNotNull(foodjson, orderFoodItem.priceStyle, "priceStyle");
                putIfNonZero(foodjson, orderFoodItem.price, "price");
                putIfNotNull(foodjson, orderFoodItem.flags, "flags");
                fooditems.put(foodjson);
            }
            jsonobject.put("orderFoodItems", fooditems);
        }
        if(orderMenuItem.orderCombo != null)
        {
            JSONObject combojson = new JSONObject();
            combojson.put("key", orderMenuItem.orderCombo.combo.key);
            putIfNonZero(combojson, orderMenuItem.orderCombo.price, "price");
            combojson.put("comboOrderMenuItems", convertOrderMenuItems(orderMenuItem.orderCombo.comboOrderMenuItems));
            jsonobject.put("orderCombo", combojson);
        }
        // childOrderMenuItems is written only when conversion produced at least one entry.
        if(orderMenuItem.childOrderMenuItems != null && orderMenuItem.childOrderMenuItems.size() > 0)
        {
            JSONArray children = convertOrderMenuItems(orderMenuItem.childOrderMenuItems);
            if(children.length() > 0)
                jsonobject.put("childOrderMenuItems", children);
        }
        return jsonobject;
    }

    /**
     * Skips null, so the key stays absent; put with null would remove an existing key instead of
     * storing anything.
     */
    private static void putIfNotNull(JSONObject jsonobject, String value, String name) throws JSONException
    {
        if(value != null)
            jsonobject.put(name, value);
    }

    /**
     * Exact comparison with 0.0; -0.0 also counts as zero because 0.0 == -0.0 in Java. A kept
     * value is sent in its String.valueOf form.
     */
    private static void putIfNonZero(JSONObject jsonobject, double value, String name) throws JSONException
    {
        if(value != 0.0)
            jsonobject.put(name, String.valueOf(value));
    }

    /**
     * Delegates to the active SIC service, passing order, activity and handler unchanged.
     */
    public static void refreshOrderView(final OrderEntity order, final Activity requestingActivity, final Handler handler)
    {
        currentSicService().refreshOrderStore(order, requestingActivity, handler);
    }

    /**
     * Compares the local SIC mode with the stored configuration's mode, ignoring case. If they
     * differ, a progress indicator is shown and SicConverter runs on a new thread; when it calls
     * back, the progress is hidden and handler gets the converter's Message. If they match or
     * there is no configuration, handler is sent an empty message with what 0.
     */
    public static void checkAndConvertSicMode(final Handler handler)
    {
        Logger.logVerbose("EntityHelper.checkAndConvertSICModeWithViewController");
        currentSicService();
        EntityService.getInstance();
        ConfigurationEntity configuration = EntityService.getConfiguration();
        String targetSicMode = null;
        if(configuration != null)
        {
            String localSicMode = SettingsStore.getInstance().getSicMode();
            targetSicMode = configuration.sicMode;
            // If configuration.sicMode is null, equalsIgnoreCase returns false, but targetSicMode
            // is already null, so no conversion starts.
            if(localSicMode.equalsIgnoreCase(targetSicMode))
                targetSicMode = null;
        }
        if(targetSicMode != null){
            Logger.logVerbose("EntityHelper.convertSICMode");
            AlertUtils.showProgress("Updating stores and menus. Please wait...");
            // Copied into a final local so the anonymous thread can capture it.
            final String newSicMode = targetSicMode;
            (new Thread() {

                @Override
                public void run()
                {
                    // The worker thread gets its own Looper so that Handlers created during the
                    // conversion can run on it. Looper.loop() blocks this thread until that looper
                    // is quit, once the conversion is done.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    (new SicConverter()).convertSicMode(newSicMode, new android.os.Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message message)
                        {
                            looper.quit();
                            AlertUtils.hideProgress();
                            // handler.handleMessage is called directly on the worker thread, not
                            // posted to handler's own thread, so the handler code runs off the
                            // main thread here.
                            if(handler != null)
                                handler.handleMessage(message);
                            return false;
                        }
                    });
                    Looper.loop();
                }
            }).start();
        }else{
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Requests sales tax for order on a new thread and sends the response to handler as a message
     * with what 1 and the response as obj. Unlike loadOrderFromResource, delivery goes through
     * handler's queue, so the result is handled on handler's thread.
     */
    public static void submitOrderRequest(final OrderEntity order, final String storeKey, final String orderStatus, final Handler handler)
    {
        (new Thread() {

            @Override
            public void run()
            {
                JSONObject jsonobject = RestServiceClient.getSalesTaxForOrder(order, storeKey, orderStatus);
                handler.sendMessage(handler.obtainMessage(1, jsonobject));
            }

        }).start();
    }

    /**
     * Copies salesTax and discountTotal from a server response onto the session's current order,
     * loads its discountItems, then recalculates the order. optDouble returns NaN for an absent
     * key, and optJSONArray returns null, which is passed to loadDiscounts as is.
     */
    public static void applyOrderTotals(JSONObject jsonobject)
    {
        double salesTax = jsonobject.optDouble("salesTax");
        double discountTotal = jsonobject.optDouble("discountTotal");
        JSONArray jsonarray = jsonobject.optJSONArray("discountItems");
        OrderEntity order = SessionManager.getCurrentOrder();
        order.discountTotal = discountTotal;
        order.salesTax = salesTax;
        EntityService.loadDiscounts(order, jsonarray);
        OrderHelper.recalculateOrder(order);
    }

    /**
     * Loads the store from JSON with the flag set to true and switches the session to it; no
     * second callback is passed to switchToStore.
     */
    public static void loadStoreFromJson(JSONObject jsonobject, Handler.Callback callback)
    {
        EntityService.getInstance();
        StoreEntity store = EntityService.loadStore(jsonobject, true);
        switchToStore(store, callback, null);
    }

    /**
     * Builds a compact JSON array of items without packages. An item that throws JSONException is
     * logged and skipped, so the array can be shorter than list.
     */
    public static String favoriteOrderItemsToJson(List<OrderItemEntity> list)
    {
        JSONArray jsonarray = new JSONArray();
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            OrderItemEntity orderItem = (OrderItemEntity)iterator.next();
            try
            {
                JSONObject jsonobject = convertOrderItem(orderItem, false);
                jsonarray.put(jsonobject);
            }
            catch(JSONException jsonexception)
            {
                Logger.logError(jsonexception.getMessage());
            }
        }

        String json = jsonarray.toString();
        Logger.logVerbose(String.format("favoriteOrderItemsToJSON(JSON): %s", json));
        return json;
    }

    /**
     * Single-item counterpart of serializeOrderForView. It includes packages, indents by 4 and
     * returns null when conversion throws JSONException.
     */
    public static String serializeOrderItem2(OrderItemEntity orderItem)
    {
        Logger.logVerbose("serializeOrderItem");
        String json;
        try
        {
            json = convertOrderItem(orderItem, true).toString(4);
        }
        catch(JSONException jsonexception)
        {
            Logger.logError((new StringBuilder()).append("Error calling EntityHelper.serializeOrderItem Method params: ").append(Arrays.toString(new Object[] {
                orderItem
            })).toString(), jsonexception);
            return null;
        }
        Logger.logVerbose("serializeOrderItem(JSON): " + json);
        return json;
    }

    /**
     * Delegates to the active SIC service and passes both callbacks through unchanged.
     */
    public static void loadSicData(StoreItemCollectionEntity storeItemCollection, Handler.Callback callback, Handler.Callback callback2)
    {
        currentSicService().fetchItemCollection(storeItemCollection, callback, callback2);
    }

    /**
     * Checks whether the order's store data is current. In single-level mode,
     * SingleLevelSicManager may load an update around two callbacks: the first snapshots prices
     * under "beforeChange" into conflictTracker, and the second reloads entities, snapshots
     * "afterChange" and compares. If there are changes and an activity was given, the conflict
     * screen is shown on the UI thread. In multi-level mode neither callback is used. Calls to
     * this method are serialized on the class lock.
     */
    public static synchronized boolean saveOrderChanges(final OrderEntity order, Activity requestingActivity)
    {
        Handler.Callback callback;
        final Activity activity = requestingActivity;
        // status is built once from the store before any update and shared by both snapshots, so
        // "beforeChange" and "afterChange" are computed against the same context.
        final FlagHolder status = OrderConflictChecker.buildStoreContext(order.store);

        // Records the prices before the SIC update
        callback = new android.os.Handler.Callback(){

            @Override
            public boolean handleMessage(Message message) {
                (conflictTracker = OrderInventory.forOrder(order)).computePrices(order.store, "beforeChange", status);
                Utilities.appendDebugLog("1.Before Order Update " + Utilities.getOrderSummary(order));
                return false;
            }
        };
        android.os.Handler.Callback callback1;

        // Compares the prices after the SIC update and shows any conflicts
        callback1 = new android.os.Handler.Callback(){

            @Override
            public boolean handleMessage(Message message) {
                // Depends on the first callback having set conflictTracker. Entities and the
                // order's menu items are refreshed against the store's current item collection
                // before the second snapshot is taken.
                conflictTracker.refreshEntities(order.store.storeItemCollectionEntity);
                OrderHelper.refreshMenuItems(order);
                Utilities.appendDebugLog((new StringBuilder()).append("1.After Order Update ").append(Utilities.getOrderSummary(order)).toString());
                conflictTracker.computePrices(order.store, "afterChange", status);
                final ItemAvailability avail = ItemAvailability.buildComparison(conflictTracker, "beforeChange", "afterChange", order.store);
                // With a null activity the comparison and debug log still run, but no conflict
                // screen is shown.
                if(avail.hasAnyChanges() && activity != null) {
                    Utilities.appendDebugLog((new StringBuilder()).append("1.Has Conflict :\n").append(avail.toString()).toString());
                    // The screen is posted with runOnUiThread because this callback is not
                    // guaranteed to run on the UI thread.
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            OrderConflictChecker.showConflictScreen(activity, avail, null);
                        }
                    });
                }
                return false;

            }
        };
        if(SettingsStore.getInstance().isMlSicMode())
        {
            Object errors[] = new Object[1];
            StoreEntity store = order.store;
            // Only the store's current state is checked here; when current, listeners are notified
            // and true is returned.
            if(MultiLevelSICManager.getInstance().isStoreCurrent(store))
            {
                ListenerRegistry.getInstance();
                ListenerRegistry.notifyListeners("$SpecialCountNotification");
                return true;
            } else
            {
                Logger.logError("Unable to load SIC for store: %s", store.key);
                Logger.logError("Error: %s", errors.toString());
                return false;
            }
        }
        SingleLevelSicManager.getInstance();
        // Returns checkAndLoadSicUpdate's result and hands it the before and after callbacks in
        // that order.
        return SingleLevelSicManager.checkAndLoadSicUpdate(order, callback, callback1);
    }

    /**
     * Loads a batch of store JSON objects inside one database transaction and returns a
     * two-element array: the list of stores, and the raw JSON of requestedKey's store when that
     * store changed (otherwise null). The transaction is marked successful only if the whole loop
     * completes; an exception skips that step, so endTransaction in finally rolls it back.
     */
    public static Object[] loadStoresFromJson(JSONArray jsonarray, String requestedKey)
    {
        try
        {
            SubwayApplication.getDataManager().getDatabase().beginTransaction();
            EntityService.getInstance();
            ArrayList<StoreEntity> arraylist = new ArrayList<StoreEntity>();
            int i = jsonarray.length();
            JSONObject jsonobject = null;
            for(int k = 0; k < i; k++)
            {
                JSONObject storeJson = jsonarray.optJSONObject(k);
                String storeKey = storeJson.optString("key");
                Object modifiedCheck[] = EntityService.checkStoreModified(storeJson);
                // checkStoreModified returns a modified Boolean and the existing StoreEntity; the
                // casts expect exactly that shape.
                boolean modified = (Boolean)modifiedCheck[0];
                StoreEntity store = (StoreEntity)modifiedCheck[1];
                if(modified)
                {
                    // The requested store is handed back as raw JSON instead of being loaded here
                    if(requestedKey != null && storeKey.equals(requestedKey))
                    {
                        // If the key appears more than once, only the last matching entry is kept;
                        // the requested store is not added to the returned list.
                        jsonobject = storeJson;
                        continue;
                    }
                    store = EntityService.loadStore(storeJson, false);
                }
                // A null store from either path is left out of the list.
                if(store != null)
                    arraylist.add(store);
            }

            SubwayApplication.getDataManager().getDatabase().setTransactionSuccessful();
            return new Object[] {
                arraylist, jsonobject
            };
        }
        finally
        {
            SubwayApplication.getDataManager().getDatabase().endTransaction();
        }
    }

    /**
     * Asks the active SIC service whether store is current; the answer is used only to log an
     * error when it is not, and nothing is returned.
     */
    public static void loadSicForStore(StoreEntity store)
    {
        Object errors[] = new Object[1];
        errors[0] = null;
        if(!currentSicService().isStoreCurrent(store))
        {
            Logger.logError("Unable to load SIC data for store: %s", store.key);
        }
    }

    // Price snapshot of the order taken before a SIC update, compared after it
    static OrderInventory conflictTracker;

}
