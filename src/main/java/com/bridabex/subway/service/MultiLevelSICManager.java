/*
 * Builds a store's item collection from an ordered, comma-separated list of level keys. Each level
 * is fetched from the server, or from bundled asset files in simulation mode, applied to its
 * stored copy and saved. All levels are then merged in order into one collection, which is
 * persisted and linked to its levels. fetchLevelsFromServer is the shared path for every network
 * refresh: it loads stored levels through loadLevels, sends their keys and times, passes the reply
 * to applyLevelResponse, saves changed levels and marks dependent collections stale. saveMergedSIC
 * and buildSICFromLevels rebuild the collection through buildMergedJSON, where mergeItems applies
 * per-item merge flags, and the merged key is the comma-joined level list that fetchLevels splits
 * again.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bridabex.subway.ApiResult;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.SICLevelDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.dao.StoreItemCollectionDao;
import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SICLevelEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.JsonHelper;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton store service; every entry point works from a comma-separated list of level keys whose
 * order decides precedence, with later levels patching what earlier ones supplied.
 */
public final class MultiLevelSICManager extends StoreService {
    private static MultiLevelSICManager instance;
    private int errorCodeBase;

    private MultiLevelSICManager()
    {
        // Code placed in the ApiResult that buildSICFromLevels reports when a level's asset file
        // cannot be loaded.
        this.errorCodeBase = 2001;
    }

    public static MultiLevelSICManager getInstance()
    {
        // Creates the single instance on the first call and returns that same object on every
        // later call.
        if (instance == null) {
            instance = new MultiLevelSICManager();
        }

        return instance;
    }

    // region Properties

    @Override
    public final String getServiceName()
    {
        // Builds a status label from the session store's collection. For example, key "a,b" gives
        // "MLSIC: a,b" followed by a newline and the updatedOn value; with no store or no
        // collection the label is "MLSIC: (none)" with no second line.
        StoreEntity currentStore = SessionManager.getCurrentStore();
        StoreItemCollectionEntity sic = currentStore == null ? null : currentStore.storeItemCollectionEntity;

        String sicName = "(none)";
        if (sic != null) {
            sicName = sic.key;
        }

        String description = String.format("MLSIC: %s", sicName);

        if (sic != null) {
            description = description.concat(String.format("\n%s", sic.updatedOn));
        }

        return description;
    }

    // endregion

    // region Updates

    public final StoreItemCollectionEntity buildSICFromLevels(final StoreEntity entity, final Object[] errors)
    {
        // Reads each level from a bundled "<key>.json" asset, saves it as a level record and
        // merges all of them into a collection attached to the store. errors needs at least one
        // slot: a missing asset puts an ApiResult with errorCodeBase and the failing key into
        // errors[0]. A null result from saveSICLevel also stops the loop but leaves errors[0] as
        // it was. On either failure the method returns null and leaves the store untouched.
        StoreItemCollectionEntity result = null;

        // Split order is kept because it later sets merge precedence and the synthesized
        // collection key.
        String[] levelKeys = TextUtils.split(entity.sicPath, ",");
        List<SICLevelItem> items = new ArrayList<>(levelKeys.length);
        boolean failure = false;

        // Simulate server query for SIC Levels
        for (int i = 0, levelKeysLength = levelKeys.length; i < levelKeysLength; i++) {
            String key = levelKeys[i];


            JSONObject sicLevelJSON = JsonHelper.loadJsonFromAssets(key + ".json");
            if (sicLevelJSON == null) {
                HashMap<String, Object> values = new HashMap<>();
                values.put("key", key);

                ApiResult res = new ApiResult(errorCodeBase, "com.bridabex.subway", values);
                errors[0] = res;
                failure = true;
                break;
            }

            SICLevelItem item = new SICLevelItem(this);
            item.key = sicLevelJSON.optString("key");
            item.name = sicLevelJSON.optString("name");

            String mtString = sicLevelJSON.optString("modificationTime");
            Date modificationTime = mtString == null ? null : DateUtils.parseIso8601DateTime(mtString);
            item.modificationTime = modificationTime;
            item.json = sicLevelJSON;

            // Called once key, name, time and json are filled in, and before useJson is read
            // below.
            SICLevelItem.updateDerivedFields(item);

            SICLevelEntity levelEntity = null;

            String json = null;
            // With useJson set, the full level JSON text is stored with the record; otherwise only
            // key, name and time are saved, with null data.
            if (item.useJson) {
                json = item.json.toString();
                if (json == null) {
                    levelEntity = null;
                } else {
                    // This is simulating what would happen if these items were coming from the server
                    levelEntity = EntityService.getInstance().saveSICLevel(item.key, item.name, item.modificationTime, json);
                }
            } else {
                levelEntity = EntityService.getInstance().saveSICLevel(item.key, item.name, item.modificationTime, json);
            }


            // Only saved levels enter the merge list, and the first unsaved one aborts the whole
            // build.
            if (levelEntity != null) {
                items.add(item);
            } else {
                failure = true;
                break;
            }
        }

        if (!failure) {
            JSONObject mergedResult = buildMergedJSON(items);
            result = EntityService.getInstance().parseStoreItemCollection(mergedResult);
        } else {
            result = null;
        }

        // The store is changed only when parsing produced a collection, so a failed build keeps
        // the previous one.
        if (result != null) {
            entity.storeItemCollectionEntity = result;
            new StoreEntityDao().update(entity);
        }

        return result;
    }

    /**
     * Builds the request body for a level refresh, one entry per item in item order: {"key":k} for
     * a level with no known time, otherwise {"key":k,"modificationTime":iso}. Simulation mode
     * reads only the keys back out of it.
     */
    private static JSONArray buildKeyArray(List<SICLevelItem> items)
    {
        JSONArray result = new JSONArray();

        for (SICLevelItem item : items) {
            if (item.modificationTime == null) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("key", item.key);
                } catch (JSONException e) {

                }
                result.put(entry);
            } else {
                String tmp = DateUtils.formatIso8601(item.modificationTime);
                JSONObject entry = new JSONObject();
                try {
                    entry.put("key", item.key);
                    entry.put("modificationTime", tmp);
                } catch (JSONException e) {
                }
                result.put(entry);
            }
        }
        return result;
    }

    /**
     * Returns exactly one item per key, in key order, even for keys with no stored record; those
     * carry only the key. applyLevelResponse depends on this one-to-one order matching the request
     * built from the list.
     */
    private List<SICLevelItem> loadLevels(String[] levelKeys)
    {
        List<SICLevelItem> result = new ArrayList<>();

        for (String key : levelKeys) {
            SICLevelItem item = new SICLevelItem(this);
            item.key = key;

            SICLevelEntity levelEntity = EntityService.getInstance().getSICLevel(key);
            if (levelEntity != null) {
                item.modificationTime = levelEntity.modificationTime;
                item.name = levelEntity.name;
                item.data = levelEntity.data;
            }
            result.add(item);
        }

        return result;
    }

    /**
     * Get the latest (most recent) modification time out a list of SICLevelItems.
     */
    private static Date latestModifiedTime(List<SICLevelItem> levels)
    {
        // Starting at the epoch (new Date(0)) means a list with no times yields the epoch.
        // Example: times 10:00 and 12:00 give 12:00.
        Date result = new Date(0L);

        for (SICLevelItem item :levels) {
            if (item.modificationTime != null) {
                if (result.before(item.modificationTime)) {
                    result = item.modificationTime;
                }
            }
        }

        return result;
    }


    // endregion

    // region StoreService Method Implementations

    @Override
    public final void fetchItemCollection(final StoreItemCollectionEntity entity,
                                       final Handler.Callback successBlock,
                                       final Handler.Callback errorBlock)
    {
        // Refreshes the levels named by the collection's own key; see fetchLevels.
        fetchLevels(entity, successBlock, errorBlock);
    }

    @Override
    public final void fetchStore(final StoreEntity entity, final Handler.Callback successBlock,
                              final Handler.Callback errorBlock)
    {
        // When loadItemCollection can supply the collection locally, this answers at once with a
        // null message and makes no request.
        if (loadItemCollection(entity)) {
            successBlock.handleMessage(null);
            return;
        }

        // Otherwise all levels in sicPath are fetched, and the merged collection is rebuilt and
        // saved from the returned items. On failure, errorBlock gets the same message with obj set
        // to a one-slot array holding null.
        String[] levelKeys = TextUtils.split(entity.sicPath, ",");
        fetchLevelsFromServer(levelKeys, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                Object[] errors = new Object[1];
                errors[0] = null;

                // obj is the item list that fetchLevelsFromServer stores there after applying the
                // response.
                List<SICLevelItem> items = (List<SICLevelItem>)msg.obj;
                boolean success = saveMergedSIC(items, entity);

                if (success) {
                    if (successBlock != null) {
                        successBlock.handleMessage(null);
                    }
                } else {
                    msg.obj = errors;
                    if (errorBlock != null) {
                        errorBlock.handleMessage(msg);
                    }
                }

                return false;
            }
        }, errorBlock);
    }

    @Override
    public final boolean isStoreCurrent(final StoreEntity entity)
    {
        // Rebuilds and saves the merged collection from stored level data only, with no network
        // call.
        String[] levelKeys = TextUtils.split(entity.sicPath, ",");
        List<SICLevelItem> items = loadLevels(levelKeys);
        return saveMergedSIC(items, entity);
    }


    @Override
    public final void refreshOrderStore(OrderEntity order, Activity activity, Handler completionBlock)
    {
        // The final copies let the nested callbacks reach the arguments. Codes sent to
        // completionBlock: a nonzero loadOrderStore code passed on as is; 0 when the collection is
        // not stale or no conflict was accepted; 2 when OrderConflictChecker reports an accepted
        // conflict; -2 when the levels could not be fetched.
        final OrderEntity entity = order;
        final Handler handler = completionBlock;
        final Activity context = activity;

        loadOrderStore(order, activity, new Handler() {

            @Override
            public void handleMessage(Message msg) {

                int resultCode = msg.what;

                // A nonzero result from loadOrderStore ends the refresh before any level fetch.
                if (resultCode != 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(resultCode);
                    }
                    return;
                }

                // The collection reference is taken before the fetch, but its stale flag is read
                // only in the success callback, after the fetched levels have been saved.
                final StoreItemCollectionEntity storeItemCollection = entity.store.storeItemCollectionEntity;

                final String levelKey = entity.store.sicPath;
                final String[] levelKeys = TextUtils.split(levelKey, ",");

                Logger.logVerbose("Updating SIC Levels from keys for SICPath: %s", levelKey);
                fetchLevelsFromServer(levelKeys, new Callback() {
                    @Override
                    public boolean handleMessage(final Message msg) {
                        Logger.logVerbose("SIC Levels updated.");

                        // A collection that was never loaded follows the same route as a stale
                        // one, straight to the conflict check.
                        if (storeItemCollection == null) {
                            Logger.logVerbose("SIC had never been loaded.");
                        } else if (!storeItemCollection.stale) {
                            Logger.logVerbose("SIC is NOT stale. No loading of SIC needed.");
                            if (handler != null) {
                                handler.sendEmptyMessage(0);
                            }
                            return false;
                        } else {
                            Logger.logVerbose("SIC is stale and needs to be loaded");
                        }

                        // updateOrder delivers a ConflictResult in message.obj; only
                        // OrderConflictResultAccepted maps to completion code 2.
                        OrderConflictChecker.updateOrder(entity, context, new Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                ConflictResult result = (ConflictResult) message.obj;
                                if (result == ConflictResult.OrderConflictResultAccepted) {
                                    Logger.logVerbose("Conflicts handled and SIC data updated.");

                                    if (handler != null) {
                                        handler.sendEmptyMessage(2);
                                    }

                                } else {
                                    Logger.logVerbose("No conflicts and SIC data updated.");

                                    if (handler != null) {
                                        handler.sendEmptyMessage(0);
                                    }
                                }

                                return false;
                            }
                        });
                        return false;
                    }
                }, new Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        Logger.logError("Unable to load SIC levels.");
                        if (handler != null) {
                            handler.sendEmptyMessage(-2);
                        }
                        return false;
                    }
                });

                // The superclass handler runs as soon as the fetch has been started, not when it
                // finishes.
                super.handleMessage(msg);
            }
        });
    }


    // endregion



    @Override
    public final int getApiVersion()
    {
        // Returns UNAVAILABLE when there is no store or no loaded collection. It returns UP_TO_DATE when
        // the check interval has not elapsed and nothing is stale, and OFFLINE when work is due
        // but the network is unreachable. It returns UPDATING once fetches have started; their
        // results arrive later.
        StoreEntity store = SessionManager.getCurrentStore();
        if (store == null) {
            Logger.logError("updateCheckForData: currentStore is nil. Unable to perform update check.");
            return ConnectionState.UNAVAILABLE;

        }

        final String sicPath = store.sicPath;
        StoreItemCollectionEntity sic = store.storeItemCollectionEntity;
        if (sic == null) {
            Logger.logWarn("Unable to check for update to SIC that has never been loaded!");
            Logger.logWarn("Store key: %s, SIC Path: %s", store.key, sicPath);
            return ConnectionState.UNAVAILABLE;
        }

        boolean itemCollectionIsStale = isStoreDataStale(store);

        // A collection with no checkedTime counts as due. Example: a check 20 minutes ago with a
        // 15-minute setting gives 20 >= 15, so a check is due; after 10 minutes it is not.
        boolean checksTimeLimitHasElapsed = true;
        if (sic.checkedTime != null) {
            double minutesSinceLastSICCheck = minutesSince(sic.checkedTime);
            int limitMinutes = SettingsStore.getInstance().getCheckSicMinutes();

            // elapsed once at least the configured number of minutes has passed
            checksTimeLimitHasElapsed = (minutesSinceLastSICCheck >= limitMinutes);
        }

        if (!checksTimeLimitHasElapsed && !itemCollectionIsStale) {
            return ConnectionState.UP_TO_DATE;
        }

        // From here on some work is due; reachability alone decides between UPDATING and OFFLINE,
        // and nothing is started while offline.
        boolean networkStatusIsOnline = ReachabilityManager.isReachable();
        if (networkStatusIsOnline) {

            if (checksTimeLimitHasElapsed) {

                final StoreItemCollectionEntity finalSic = sic;

                Handler.Callback successBlock = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message w) {

                        // what == 1 marks a configuration that was updated; obj is read as the
                        // configuration in both cases.
                        boolean configurationWasUpdated = w.what == 1;
                        ConfigurationEntity configuration = (ConfigurationEntity) w.obj;

                        if (configurationWasUpdated) {
                            Logger.logVerbose("Configuration updated! config.sicMode: %s", configuration.sicMode);
                        }

                        return false;
                    }
                };

                Handler.Callback errorBlock = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message w) {
                        Logger.logWarn("Unable to get configuration update! error= %s", w.what);
                        return false;
                    }

                };

                // fetchLevels below runs whichever branch is taken, and its outcome is not
                // reported to these two callbacks.
                ConfigurationEntity config = EntityService.getInstance().getConfiguration();
                if (StoreService.isConfigurationStale(config)) {
                    fetchConfiguration(successBlock, errorBlock);
                } else {
                    // cached configuration is current, so it is reported as not updated
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = config;

                    successBlock.handleMessage(msg);
                }

                // Null callbacks: this periodic check only records checkedTime, persists it and
                // may broadcast; nothing is reported back.
                fetchLevels(finalSic, null, null);
            }

            // A stale collection is rebuilt through refreshStore even when the check interval has
            // not elapsed.
            if (itemCollectionIsStale) {
                refreshStore(store);
            }

            return ConnectionState.UPDATING;
        }

        return ConnectionState.OFFLINE;
    }

    /**
     * Refreshes the levels of an existing collection. Its key is the comma-joined list from
     * joinLevelKeys, so splitting it recovers the levels in merge order. On success it stamps
     * checkedTime and persists the collection. If the collection is flagged stale, it broadcasts
     * the SIC_RECEIVED action through the current activity's LocalBroadcastManager, or skips that
     * when no activity exists. Failure is logged and errorBlock receives null.
     */
    private void fetchLevels(final StoreItemCollectionEntity entity, final Handler.Callback successBlock, final Handler.Callback errorBlock)
    {
        String[] levelKeys = TextUtils.split(entity.key, ",");

        fetchLevelsFromServer(levelKeys, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // records the check time; the sicKey map below is never used
                entity.checkedTime = new Date();

                StoreItemCollectionDao dao = new StoreItemCollectionDao();
                dao.update(entity);
                if (entity.stale) {
                    HashMap<String, String> values = new HashMap<>();
                    values.put("sicKey", entity.key);

                    Activity curActivity = SubwayApplication.getCurrentActivity();
                    if (curActivity != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.bridabex.subway.myorder.MyOrderActivity.action.SIC_RECEIVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        LocalBroadcastManager.getInstance(curActivity).sendBroadcast(intent);
                    }
                }

                if (successBlock != null) {
                    successBlock.handleMessage(message);
                }
                return false;
            }
        }, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Logger.logError("Unable to update SICLevels for sic: %s", entity.key);

                if (errorBlock != null) {
                    errorBlock.handleMessage(null);
                }
                return false;
            }
        });
    }


    /**
     * Loads the stored items, sends their keys and times, and passes the response array to
     * applyLevelResponse. Any error entry fails the whole batch before anything is saved, with
     * failureBlock getting obj set to a one-slot array holding null. Otherwise each non-error item
     * is saved. A level saved with JSON text marks every collection linked to it stale, so
     * getApiVersion and refreshOrderStore treat those collections as needing a rebuild.
     * successBlock then receives the item list in obj.
     */
    private void fetchLevelsFromServer(String[] levelKeys, final Handler.Callback successBlock, final Handler.Callback failureBlock)
    {
        final List<SICLevelItem> items = loadLevels(levelKeys);
        JSONArray modTimesArray = buildKeyArray(items);

        Handler.Callback successCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                Object[] errors = new Object[1];
                errors[0] = null;

                JSONArray sicLevelResponse = (JSONArray)message.obj;

                LevelUpdateResult result = applyLevelResponse(items, sicLevelResponse);

                if (result.errorCount > 0) {
                    Logger.logError("Success block: mergedSICFromSICLevelKeys failure");

                    if (failureBlock != null) {
                        errors[0] = null;
                        message.obj = errors;
                        failureBlock.handleMessage(message);
                    }
                    return false;
                }


                errors[0] = null;

                for (SICLevelItem item : items) {

                    if (item.status.equals("error")) {
                        continue;
                    }

                    SICLevelEntity result2 = null;

                    String json = null;
                    // Level text is saved only when useJson is set and a parsed object exists;
                    // otherwise the record gets null data and its linked collections are not
                    // marked stale.
                    if (item.useJson) {
                        if (item.json != null) {
                            json = item.json.toString();
                            if (json == null) {
                                break;
                            }
                        }
                    }

                    result2 = EntityService.getInstance().saveSICLevel(item.key, item.name, item.modificationTime, json);
                    if (json != null) {

                        StoreItemCollectionDao dao = new StoreItemCollectionDao();
                        for (StoreItemCollectionEntity cur : result2.storeItemCollections) {
                            Logger.logWarn("Marking sic %s as stale", cur.key);
                            cur.stale = true;

                            dao.update(cur);
                        }
                    }
                }

                if (successBlock != null) {
                    message.obj = items;
                    successBlock.handleMessage(message);
                }
                return false;
            }
        };

        Handler.Callback errorcallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Logger.logError("FailureBlock: mergedSICFromSICLevelKeys failure");

                if (failureBlock != null) {
                    failureBlock.handleMessage(null);
                }
                return false;
            }
        };

        // Simulation builds the response from "<key>.json" assets. A file that loads is sent with
        // status "all", a full replacement; a missing one becomes an error entry. successCallback
        // runs synchronously here, so the caller's callbacks fire before this method returns.
        if (SettingsStore.getInstance().isSimulateMlSic()) {
            JSONArray simulationSicLevelResponse = new JSONArray();

            for (int i = 0; i < modTimesArray.length(); i++) {
                JSONObject modTime = modTimesArray.optJSONObject(i);

                String key = modTime.optString("key");
                JSONObject json = JsonHelper.loadJsonFromAssets(key + ".json");

                if (json == null) {
                    json = new JSONObject();
                    try {
                        json.put("key", key);
                        json.put("status", "error");
                        json.put("errorCode", "0001");
                        json.put("errorMessage", "Invalid SICLevel key");
                    } catch (JSONException e) {
                    }
                } else {
                    try {
                        json.put("status", "all");
                    } catch (JSONException e) {
                    }
                }

                simulationSicLevelResponse.put(json);
            }

            Message message = new Message();
            message.obj = simulationSicLevelResponse;
            successCallback.handleMessage(message);

        } else {
             RestServiceClient.sicLevelsAsync(modTimesArray, successCallback, errorcallback);
        }
    }

    /**
     * Matches response to request by position, not by key: entry i updates items.get(i), so the
     * response must keep the request's order and length, and a length mismatch throws
     * AssertionError. "error" stores the code and message and counts an error. "noChange" only
     * refreshes name and time. "update" merges the entry into existing data. "all" replaces data
     * with the flattened entry. updatedCount counts only the last two when they change data.
     */
    public final LevelUpdateResult applyLevelResponse(List<SICLevelItem> items, JSONArray sicLevelResponseJSON)
    {
        if (items.size() != sicLevelResponseJSON.length()) {
            throw new AssertionError("The number of items in the sicLevelResponseJSON does not match the number of items in the request!");
        }

        LevelUpdateResult result = new LevelUpdateResult(this);
        for(int i = 0; i < sicLevelResponseJSON.length(); i ++) {
            SICLevelItem item = items.get(i);
            JSONObject json = sicLevelResponseJSON.optJSONObject(i);

            String key = json.optString("key");
            item.key.equals(key);
            String status = json.optString("status");
            item.status = status;

            if (status.equals("error")) {
                item.errorCode = json.optString("errorCode");
                item.errorMessage = json.optString("errorMessage");

                Logger.logError("MultiLevelSICManager.updateSICLevelItems: Error response message=%s code=%s, key: %s",
                        item.errorMessage,
                        item.errorCode,
                        item.key);
                result.errorCount++;
            } else {
                // Every non-error status first takes name and modificationTime from the entry.
                String mtString = json.optString("modificationTime");
                Date modTime = (mtString == null) ? null : DateUtils.parseIso8601DateTime(mtString);
                item.modificationTime = modTime;
                item.name = json.optString("name");
                if (status.equals("noChange")) {

                    if (item.data == null) {
                        Logger.logError("Server returned noChange status to an sicLevel with no current data!");

                    }

                } else if (status.equals("update")) {

                    // A partial update needs stored data to merge into; without it the case is
                    // logged and the level still has no data.
                    if (item.data == null) {
                        Logger.logError("Server returned update status to an sicLevel with no current data!");
                    } else {
                        updateLevelData(item, json);
                        result.updatedCount++;
                    }
                } else if (status.equals("all")) {
                    // Full data is kept in keyed form. For example,
                    // {"s":[{"key":"a"},{"key":"b"}]} becomes {"s":{"a":{...},"b":{...}}}, so
                    // later "update" responses can merge entries by key; top-level fields such as
                    // status are copied as they are.
                    JSONObject newData = flattenArrays(json);
                    String dataString = newData.toString();
                    if (dataString != null) {
                        item.json = newData;
                        item.data = dataString;
                        SICLevelItem.updateDerivedFields(item);
                        result.updatedCount++;
                    }

                } else {
                    Logger.logError("Invalid status returned.");
                }
            }
        }

        return result;
    }


    /**
     * Copies every top-level value, turning each array into an object keyed by its entries' "key"
     * fields.
     */
    private static JSONObject flattenArrays(final JSONObject data)
    {
        JSONObject result = new JSONObject();

        Iterator<String> keys = data.keys();
        while(keys.hasNext()){
            String key= keys.next();
            Object currentVal = data.opt(key);
            if(currentVal instanceof JSONArray) {

                JSONArray currentArray = (JSONArray)currentVal;
                JSONObject assoc = keyArrayToObject(currentArray);
                try {
                    result.put(key, assoc);
                } catch (JSONException e) {

                }
            } else {
                try {
                    result.put(key, currentVal);
                } catch (JSONException e) {
                }
            }
        }

        return result;
    }

    /**
     * Entries that share a key collapse to the last one in array order.
     */
    private static JSONObject keyArrayToObject(final JSONArray json)
    {
        JSONObject assoc = new JSONObject();
        for (int i = 0; i < json.length(); i++) {
            JSONObject asc = json.optJSONObject(i);
            String key2 = asc.optString("key");

            try {
                assoc.put(key2, asc);
            } catch (JSONException e) {

            }
        }

        return assoc;
    }

    /**
     * Adds or replaces whole entries by key; entries are never merged field by field, so fields
     * absent from the new entry do not survive.
     */
    private static void mergeArrayInto(final JSONObject dst, final JSONArray src)
    {
        for (int i = 0; i < src.length(); i ++) {
            JSONObject sic = src.optJSONObject(i);
            String key = sic.optString("key");
            try {
                dst.put(key, sic);
            } catch (JSONException e) {

            }
        }
    }


    /**
     * Overlays a partial response onto stored data. Array sections merge into the stored keyed
     * section entry by entry, or become a new keyed section, and scalar values overwrite,
     * including response fields such as status. Example: stored {"s":{"a":{...},"b":{...}}} plus
     * update {"s":[{"key":"b"},{"key":"c"}]} keeps a, replaces b and adds c. Unparseable stored
     * data returns false and leaves the item unchanged.
     */
    private static boolean updateLevelData(SICLevelItem item, JSONObject json)
    {
        JSONObject ja = null;

        try {
            ja = new JSONObject(item.data);
        } catch (JSONException e) {
            Logger.logError("MultiLevelSICManager.updateSICLevelItem: Unable to parse data");
        }
        if (ja != null) {

            Iterator<String> keys = json.keys();
            while(keys.hasNext()){
                String key= keys.next();
                Object currentVal = json.opt(key);
                if(currentVal instanceof JSONArray) {

                    JSONArray currentArray = (JSONArray)currentVal;
                    JSONObject assoc = ja.optJSONObject(key);
                    if (assoc == null) {
                        try {
                            ja.put(key, keyArrayToObject(currentArray));
                        } catch (JSONException e) {
                        }
                    } else {
                        mergeArrayInto(assoc, currentArray);
                    }
                } else {
                    try {
                        ja.put(key, currentVal);
                    } catch (JSONException e) {
                    }
                }
            }

            String dataString = ja.toString();
            if (dataString != null) {
                item.json = ja;
                item.data = dataString;
                SICLevelItem.updateDerivedFields(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first level gets flag 1, which lets its items enter the result without a base;
     * later levels can only patch items already present, unless an item sets its own "opt". key
     * and modificationTime are set last. Example: levels "a" and "b" with times 09:00 and 11:00
     * give key "a,b" and the 11:00 time.
     */
    private static JSONObject buildMergedJSON(final List<SICLevelItem> items)
    {
        JSONArray levels = collectLevelJSON(items);
        JSONObject resultObj = new JSONObject();

        for (int i = 0; i < levels.length(); i++) {

            // if i is zero/first item, then set this flag to 1
            int mergeFlags = (i == 0) ? 1 : 0;

            JSONObject level = levels.optJSONObject(i);

            mergeLevelInto(resultObj, level, mergeFlags);
        }

        // Synthesize level keys string. (in preserved order)
        String keys = joinLevelKeys(items);

        try {
            resultObj.put("key", keys);

            Date modificationTime = latestModifiedTime(items);
            String revDateTime = DateUtils.formatIso8601(modificationTime);
            resultObj.put("modificationTime", revDateTime);
        } catch (JSONException e) {

        }

        return resultObj;
    }

    /**
     * Yields one object per item so positions stay aligned. It uses the parsed json if present,
     * else the data text parsed, else an empty object, which merges as nothing.
     */
    private static JSONArray collectLevelJSON(final List<SICLevelItem> items)
    {
        JSONArray result = new JSONArray();

        for (SICLevelItem item : items) {

            JSONObject ja = null;
            if (item.json != null) {
                ja = item.json;
            } else if (item.data != null) {
                try {
                    ja = new JSONObject(item.data);
                } catch (JSONException e) {
                }
                if (ja == null) {
                    Logger.logError("Error when converting store JSON data to JSON Object");

                    Logger.logError("Workaround is to create and empty JSON dictionary");
                    ja = new JSONObject();
                }
            } else {
                Logger.logError("SICLevel has no DATA. This can happen if the server sends noChange when requesting all data for a level.");
                Logger.logError("Workaround is to create and empty JSON dictionary");
                ja = new JSONObject();
            }


            result.put(ja);
        }

        return result;
    }

    /**
     * Only object and array values of a level merge, as named sections; scalar top-level values
     * such as the level's own key or name are dropped. Keyed sections are turned back into arrays
     * of their values, so both forms go through mergeSectionArray.
     */
    private static void mergeLevelInto(final JSONObject dst, final JSONObject src, final int mergeFlags)
    {
        Iterator<String> keys = src.keys();
        while(keys.hasNext()){
            String key= keys.next();
            Object obj = src.opt(key);
            if (obj instanceof JSONObject) {
                JSONObject section = (JSONObject) obj;
                JSONArray names = section.names();
                if (names != null) {
                    try {
                        JSONArray items = section.toJSONArray(names);
                        mergeSectionArray(dst, items, key, mergeFlags);
                    } catch (JSONException jex) {
                    }
                }
            } else if (obj instanceof JSONArray) {
                JSONArray items = (JSONArray) obj;
                mergeSectionArray(dst, items, key, mergeFlags);
            }
        }
    }

    /**
     * Gets or creates the named section in the merged result, then merges the items into it.
     */
    private static void mergeSectionArray(
            final JSONObject baseLevel,
            final JSONArray sectionArray,
            final String sectionName,
            final int mergeFlags)
    {
        JSONObject section = baseLevel.optJSONObject(sectionName);
        if (section == null) {
            section = new JSONObject();
            try {
                baseLevel.put(sectionName, section);
            } catch (JSONException e) {
            }
        }

        mergeItems(section, sectionArray, sectionName, mergeFlags);
    }

    /**
     * Each item's mode is its own nonzero "opt", else the level flag. With no base item and no
     * flags, the item is dropped with a warning. With no base item but flags, it is added. With a
     * base and no flags, its properties are copied onto the base one by one. With a base and
     * flags, the base is replaced whole. Example: base b1 {key,price:5,name:"W"} patched by
     * {key:b1,price:6} gives {key,price:6,name:"W"}; with opt 2 it becomes just {key,price:6}.
     */
    private static void mergeItems(
            final JSONObject baseItemsJSON,
            final JSONArray levelItemsJSON,
            final String sectionName,
            final int mergeFlags)
    {
        for (int i = 0; i < levelItemsJSON.length(); i++) {
            JSONObject item1 = levelItemsJSON.optJSONObject(i);
            // isNull is true for both a missing key and JSON null, so only items with a real key
            // are merged.
            String key = item1.isNull("key") ? null : item1.optString("key");
            if (key == null) {
                // ignore items that have a null key
                Logger.logWarn("No key for item: %s", item1);
                continue;
            }

            // An opt such as 4 still overrides the level flag but counts as no flags, because
            // hasNoMergeFlags tests only the two low bits.
            int opt = item1.optInt("opt", 0);
            int itemMergeFlags = (opt != 0) ? opt : mergeFlags;

            JSONObject item0 = baseItemsJSON.optJSONObject(key);
            if (item0 == null) {
                if (hasNoMergeFlags(itemMergeFlags)) {
                    Logger.logWarn("No base item to inherit: %s/%s", sectionName, key);
                } else {
                    // Bit 2 expects an existing item to replace, so its absence is only logged and
                    // the item is added anyway.
                    boolean hasExistingFlag = ((itemMergeFlags & 2) != 0);
                    if (hasExistingFlag)
                        Logger.logWarn("No base item to replace: %s/%s", sectionName, key);

                    try {
                        baseItemsJSON.put(key, item1);
                    } catch (JSONException jex) {
                    }
                }
            } else if (hasNoMergeFlags(itemMergeFlags)) {
                // property replacement only
                Iterator<String> keys = item1.keys();
                while(keys.hasNext()){
                    String key2= keys.next();
                    Object obj2 = item1.opt(key2);
                    try {
                        item0.put(key2, obj2);
                    } catch (JSONException jex) {
                    }
                }
            } else {
                // Bit 1 expects a new item, so finding a base is only logged before the base is
                // replaced.
                boolean hasMissingFlag = ((itemMergeFlags & 1) != 0);
                if (hasMissingFlag)
                    Logger.logWarn("New item with existing base item: %s/%s", sectionName, key);
                // full object replacement
                try {
                    baseItemsJSON.put(key, item1);
                } catch (JSONException jex) {
                }
            }
        }
    }

    private static boolean hasNoMergeFlags(final int value)
    {
        // Examples: 0 or 4 give true; 1, 2, 3 or 5 give false.
        return (value & 3) == 0;
    }


    private static String joinLevelKeys(final List<SICLevelItem> levels)
    {
        // Example: keys a, b, c give "a,b,c", the same string fetchLevels later splits back into
        // levels.
        List<String> keys = new ArrayList<String>(levels.size());
        for (SICLevelItem item : levels) {
            keys.add(item.key);
        }

        return TextUtils.join(",", keys);
    }

    private boolean saveMergedSIC(final List<SICLevelItem> items, final StoreEntity entity)
    {
        // Builds the merged JSON and loads it into the store's collection entity. It links the
        // collection to the stored level record for each key, leaving out keys without a record,
        // then clears the stale flag and persists. Listeners get NOTIFICATION_SIC_UPDATED before
        // the links and the cleared flag are saved.
        JSONObject mergedResult = buildMergedJSON(items);
        StoreItemCollectionEntity storeItemCollectionEntity = EntityService.getInstance().loadStoreItemCollection(mergedResult, entity);

        ListenerRegistry.getInstance().notifyListeners("NOTIFICATION_SIC_UPDATED");

        List<SICLevelEntity> sicLevelEntities = new ArrayList<>(items.size());
        for (SICLevelItem item : items) {
            SICLevelEntity entity2 = EntityService.getInstance().getSICLevel(item.key);
            if (entity2 != null) {
                sicLevelEntities.add(entity2);
            }
        }

        // set up Join between SIC and SICLevels
        storeItemCollectionEntity.sicLevels = sicLevelEntities;

        SICLevelDao levelDao = new SICLevelDao();
        levelDao.linkLevels(storeItemCollectionEntity, sicLevelEntities);

        // The collection stays current for getApiVersion and refreshOrderStore until a later level
        // save marks it stale again.
        storeItemCollectionEntity.stale = false;

        StoreItemCollectionDao dao = new StoreItemCollectionDao();
        dao.update(storeItemCollectionEntity);

        return true;
    }

}
