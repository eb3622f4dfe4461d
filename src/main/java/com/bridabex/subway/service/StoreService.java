/*
 * Base class for store services: subclasses supply the API version, the currency test and the
 * fetch calls, while the shared methods handle staleness, configuration and store refreshes.
 * Staleness of both configuration and store data is measured in whole minutes against
 * SettingsStore's check interval. Configuration and store requests go through RestServiceClient,
 * and their results reach the caller as Handler messages whose what codes encode the outcome. In
 * broadcast mode, used when isMlSicMode is false, fresh store JSON is saved in latestData and
 * announced by local broadcast, and restoreStoreData applies it later.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StoreService {

    /**
     * Counts whole minutes elapsed, truncating at each step, so 119,999 ms gives 119 s and then 1
     * minute. A future date gives zero or a negative count.
     */
    public static long minutesSince(Date date) {
        long elapsedMiliSec = (new Date()).getTime() - date.getTime();
        long elapsedSec = elapsedMiliSec / 1000;
        long elapsedMinutes = elapsedSec / 60;
        return elapsedMinutes;
    }

    /**
     * Subclasses override this to add request parameters, and the base returns a new empty mutable
     * map on each call.
     */
    Map<String, String> getParams() {
        return new HashMap();
    }

    /**
     * A null configuration always counts as stale. With a 15-minute interval, a config updated 14
     * minutes 59 seconds ago gives 14 and is still fresh, while at 15 minutes it is stale.
     */
    public static boolean isConfigurationStale(ConfigurationEntity config) {
        if (config == null)
            return true;
        else {
            return minutesSince(config.updatedOn) >= SettingsStore.getInstance().getCheckSicMinutes();
        }
    }

    public abstract int getApiVersion();

    public String getServiceName() {
        return "";
    }

    public abstract boolean isStoreCurrent(StoreEntity store);

    public abstract void refreshOrderStore(OrderEntity order, Activity activity, Handler completeCallback);

    public abstract void fetchStore(StoreEntity storeEntity, final Callback callback, final Callback errorCallback);

    /**
     * On success the JSON is saved as a ConfigurationEntity before listeners are notified, and
     * callback then gets what 1 with that entity. On error, errorCallback gets what 0 with the
     * error object. Either callback may be null.
     */
    public final void fetchConfiguration(final Callback callback, final Callback errorCallback) {
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResult(Object response, Object error) {
                if (null == error) {
                    Logger.logVerbose("CONFIGURATION RECEIVED!");
                    JSONObject configJson = (JSONObject) response;
                    ConfigurationEntity configEntity = EntityService.getInstance().saveConfiguration(configJson);
                    ListenerRegistry.getInstance().notifyListeners("NOTIFICATION_CONFIGURATION_RECEIVED");
                    if (callback != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = configEntity;
                        callback.handleMessage(msg);
                    }
                } else {
                    if (errorCallback != null) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = error;
                        errorCallback.handleMessage(msg);
                    }
                }
            }
        };
        RestServiceClient.asyncServiceRequest("/Configuration", new ConfigurationJsonCallback(responseCallback));
    }

    public abstract void fetchItemCollection(StoreItemCollectionEntity entity, Callback callback,
                                             Callback errorCallback);

    /**
     * Fetches the store by key and stamps latestDataCheckedOn whenever JSON arrives, even if
     * nothing changed, which restarts the isStoreDataStale interval. Any difference in
     * dataModifiedTime, earlier or later, counts as an update.
     */
    public final void refreshStore(final StoreEntity store) {
        final boolean broadcastMode = !SettingsStore.getInstance().isMlSicMode();
        RestServiceClient.storeByKeyAsync(store.key, broadcastMode, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject storeJson = (JSONObject) msg.obj;

                if (storeJson != null) {
                    store.latestDataCheckedOn = new Date().getTime();
                    final Date currentDataModifiedDate = DateUtils.parseIso8601DateTime(storeJson.optString("dataModifiedTime"));

                    if (currentDataModifiedDate.compareTo(store.dataModifiedTime) != 0) {
                        if (broadcastMode) {
                            // The raw JSON is saved so that restoreStoreData can apply it later,
                            // and it is kept even when no activity is present to receive the
                            // broadcast.
                            store.latestData = storeJson.toString();
                            Map<String, Object> extras = new HashMap<String, Object>();
                            extras.put("storeKey", store.key);
                            Activity context = SubwayApplication.getCurrentActivity();
                            if (context != null) {
                                Intent i = new Intent();
                                i.setAction("com.bridabex.subway.myorder.MyOrderActivity.action.STORE_UPDATE_RECEIVED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                Logger.logError("SingleLevelSICManager.sendBroadcast STORE_UPDATE_RECEIVED_ACTION");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            }
                        } else {
                            // Outside broadcast mode the store entity is repopulated from the JSON
                            // at once.
                            EntityService.getInstance().populateStore(store, storeJson, true);
                        }
                    }
                }
            }
        });

    }

    /**
     * Reports through handler: what -1 when no store JSON arrived, 0 when the store is unchanged
     * or the conflict check did not accept, and 1 when the updated store was accepted.
     */
    public final void loadOrderStore(final OrderEntity order, final Activity activity, final Handler handler) {
        Logger.logVerbose("Requesting store data from service...");

        final boolean broadcastMode = !SettingsStore.getInstance().isMlSicMode();
        Handler postHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject storeJson = (JSONObject) msg.obj;
                if (storeJson == null) {
                    Logger.logVerbose("Error getting store.");
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                    return;
                }
                // we got a store. is it newer?
                {
                    Logger.logVerbose("Store received. Check to see if update is needed.");
                    Object[] results = EntityService.getInstance().checkStoreModified(storeJson);
                    // The first element of checkStoreModified's result says whether the received
                    // store differs from the stored one.
                    boolean storeIsUpdated = (Boolean) results[0];
                    if (!storeIsUpdated) {
                        Logger.logVerbose("No update needed. current store is up to date.");
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                        return;
                    }
                }

                // we got an updated store. populate it.
                {
                    // Runs after OrderConflictChecker finishes, whatever the outcome, and maps its
                    // ConflictResult to the caller's code.
                    Handler conflictHandler = new Handler() {
                        // Indicates we're done updating the order, no matter what the result was.
                        public void handleMessage(Message msg) {
                            Logger.logVerbose("Store has been updated.");
                            ConflictResult result = (ConflictResult) msg.obj;
                            // Any result other than OrderConflictResultAccepted, including null,
                            // is reported as 0.
                            if (result == ConflictResult.OrderConflictResultAccepted) {
                                Logger.logVerbose("Conflicts handled and Store data updated.");
                                if (handler != null) {
                                    handler.sendEmptyMessage(1);
                                }
                            } else {
                                if (handler != null) {
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        }
                    };
                    Logger.logVerbose(
                            "Store from server is updated. Checking for conflicts and updating store...");
                    OrderConflictChecker.updateOrderFromJson(order, storeJson, activity, conflictHandler);
                }

            }
        };

        RestServiceClient.storeByKeyAsync(order.store.key, broadcastMode, postHandler);
    }

    /**
     * Returns true when the store already holds an item collection or one is found in the local
     * database by sicPath. A found collection is attached and the store row is updated, so later
     * calls skip the lookup.
     */
    protected static boolean loadItemCollection(StoreEntity store) {
        boolean itemCollectionLoaded = store.storeItemCollectionEntity != null;

        if (!itemCollectionLoaded) {
            // not loaded, try to load from local db.
            StoreItemCollectionEntity coll = (StoreItemCollectionEntity) EntityService.getInstance()
                    .findByKey(StoreItemCollectionEntity.class, store.sicPath);
            if (coll != null) {
                store.storeItemCollectionEntity = coll;
                new StoreEntityDao().update(store);
                itemCollectionLoaded = true;
            }
        }
        return itemCollectionLoaded;
    }

    /**
     * A null store, or one never checked, counts as stale, so a refresh is due.
     */
    public static boolean isStoreDataStale(StoreEntity store) {
        if (store != null) {
            if (store.latestDataCheckedOn == null)
                return true;
            else {
                Date latestCheck = new Date(store.latestDataCheckedOn);
                boolean storeUpdateCheckNeeded = minutesSince(latestCheck) >= SettingsStore.getInstance().getCheckSicMinutes();
                return storeUpdateCheckNeeded;
            }
        } else {
            return true;
        }
    }

    /**
     * Applies the JSON that refreshStore saved in latestData, and returns false when none was
     * saved or it fails to parse.
     */
    public static boolean restoreStoreData(StoreEntity store) {
        if (store.latestData != null) {
            try {
                JSONObject storeJson = new JSONObject(store.latestData);
                EntityService.getInstance().loadStore(storeJson, true);
                return true;
            } catch (JSONException e) {
                Logger.logError(String.format("Error calling EntityHelper.loadStoreData Method params: %s",
                        Arrays.toString(new Object[] { store })), e);
            }
        }
        return false;
    }
}
