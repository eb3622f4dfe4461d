/*
 * Keeps the current store's SIC data in step with the server and reports its state. Staleness is
 * judged by comparing a collection's modification time with the server configuration. When the
 * data is missing or stale, it is downloaded from the /StoreItemCollection endpoint, saved as a
 * SICLevelEntity holding the raw JSON, and later parsed into a StoreEntity. Work runs through
 * chained Handler.Callback objects: fetchConfiguration feeds the staleness check, loadSic feeds
 * the save and a broadcast, and each caller receives a Message whose obj is the entity, the error
 * or an order array. The singleton has no fields of its own, so all shared state lives in
 * EntityService, the session's current store and the database, where a SICLevelEntity's
 * processedOn marks whether its data has been applied.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.SICLevelDao;
import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SICLevelEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleLevelSicManager extends StoreService {
  /**
   * Single shared instance, created on the first getInstance call and reused after that.
   */
  private static SingleLevelSicManager instance = null;

  /**
   * Returns true only when the key matches configuration.sicKey, ignoring case, and the times
   * differ. For example, key "a" against configuration key "A" with unequal times gives true. A
   * key that differs from the configuration's key always gives false, so this check alone never
   * forces a reload for another collection. The configuration must be non-null, and when the keys
   * match, both times must be non-null too.
   */
  private static boolean isSicStale(String sicKey, Date sicModificationTime, ConfigurationEntity configuration) {
    if (sicKey.equalsIgnoreCase(configuration.sicKey)) {
      if (!sicModificationTime.equals(configuration.sicModificationTime)) {
        Logger.logVerbose("SIC data for store is stale: key=%s, was=%s, now=%s", sicKey, sicModificationTime.toString(), configuration.sicModificationTime.toString());
        return true;
      } else {
        Logger.logVerbose("  Modifications times match for SIC: %s", sicKey);
      }
    } else {
      Logger.logVerbose("  No configuration entry for for SIC: %s", sicKey);
    }
    return false;
  }

  private SingleLevelSicManager() {

  }

  public static SingleLevelSicManager getInstance() {
    if (instance == null) {
      instance = new SingleLevelSicManager();
    }

    return instance;
  }


  @Override
  public final String getServiceName() {
      // A key missing from the map is formatted by String.format as the text "null", which happens
      // for example before any SIC entity is cached.
      Map <String, String> infoMap = getParams();
      return String.format("SIC: %s\nCache: %s (%s)", infoMap.get("storeSicTime"), infoMap.get("cacheSicStatus"), infoMap.get("cacheSicTime"));
  }
    
  @Override
  public final Map <String, String> getParams() {
      Map <String, String> map = new HashMap<String, String>();

      String formatString = "MM/dd/yyyy hh:mm:ss";
      String sicTimeValue = "Unknown";
      StoreEntity currentStore = SessionManager.getCurrentStore();
      // The time is null when there is no current store or it has no collection, which selects
      // "Unknown" below.
      Date sicTime = (currentStore != null && currentStore.storeItemCollectionEntity != null) ? currentStore.storeItemCollectionEntity.modificationTime : null;
      map.put("storeSicTime", (sicTime != null) ? DateFormat.format(formatString, sicTime).toString() : sicTimeValue);

      ConfigurationEntity configurationEntity = EntityService.getInstance().getConfiguration();
      if (configurationEntity != null) {
          map.put("cacheConfigurationStatus", "Received");
          if (configurationEntity.updatedOn != null) {
              map.put("cacheConfigurationTime", DateFormat.format(formatString, configurationEntity.updatedOn).toString());
          }
      } else {
          map.put("cacheConfigurationStatus", "Missing");
      }
      String sicKey = (currentStore != null && currentStore.storeItemCollectionEntity != null) ? currentStore.storeItemCollectionEntity.key : null;
      if (sicKey != null) {
          map.put("sicKey", sicKey);
          SICLevelEntity sicLevelEntity = EntityService.getInstance().getSICLevel(sicKey);
          if (sicLevelEntity != null) {
              // An entity stays "Received" until loadSicIntoStore stamps processedOn after
              // applying its data, and then it reads "Loaded".
              map.put("cacheSicStatus", (sicLevelEntity.processedOn == null) ? "Received" : "Loaded");
              if (sicLevelEntity.updatedOn != null) {
                  map.put("cacheSicTime", DateFormat.format(formatString, sicLevelEntity.updatedOn).toString());
              }
              if (sicLevelEntity.processedOn != null) {
                  map.put("cacheSicProcessed", DateFormat.format(formatString, sicLevelEntity.processedOn).toString());
              }
          } else {
              map.put("cacheSicStatus", "Missing");
          }
      }

      return map;
  }

  /**
   * Fetches the configuration first, then checks the cached entity against it. If nothing is
   * cached or isSicStale holds, the collection is downloaded. Otherwise the cached entity is
   * passed on unchanged. Either path reports the entity with what 1, and nothing here applies the
   * data to a store. Both callbacks may be null.
   */
  private void loadSicIfStale(final String sicKey, final Date sicTime, final Handler.Callback callback, final Handler.Callback failureCallback) {
    final Handler.Callback loadSicCallback = new Handler.Callback() {
      public boolean handleMessage(Message msg) {
        SICLevelEntity sicLevelEntity = EntityService.getInstance().getSICLevel(sicKey);
        ConfigurationEntity configurationEntity = (ConfigurationEntity) msg.obj;
        // A missing cached entity forces a download even when the configuration does not list this
        // key.
        if (sicLevelEntity == null || isSicStale(sicKey, sicTime, configurationEntity)) {
          Logger.logVerbose("Getting SIC: %s", sicKey);
          loadSic(sicKey, new Handler.Callback() {
            public boolean handleMessage(Message _msg) {
              // loadSic has already saved and broadcast the entity, so it is only rewrapped in a
              // fresh Message for the caller.
              SICLevelEntity _sicLevelEntity = (SICLevelEntity) _msg.obj;
              if (callback != null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = _sicLevelEntity;
                callback.handleMessage(msg);
              }
              return false;
            }
          }, failureCallback);
        } else {
          if (callback != null) {
            Message message = new Message();
            message.what = 1;
            message.obj = sicLevelEntity;
            callback.handleMessage(message);
          }
        }
        return false;
      }
    };

    // fetchConfiguration is inherited and calls loadSicCallback with the ConfigurationEntity in
    // msg.obj, or calls failureCallback.
    fetchConfiguration(loadSicCallback, failureCallback);
  }

  public final void loadSic(final String sicKey, final Handler.Callback callback, final Handler.Callback failureCallback) {
    // Requests the collection by key. On success it saves the JSON through EntityService,
    // broadcasts SIC_RECEIVED and passes the saved entity to callback. On error the error object
    // goes to failureCallback. Every message uses what 1.
    Utilities.getInstance();
    Utilities.leaveBreadcrumb("SingleLevelSICManager", "sicLevelWithKey", "sicKey: %s", sicKey);

    final ResponseCallback responseCallback = new ResponseCallback() {

      public void onResult(Object response, Object error) {
        if (error == null) {
          Utilities.appendDebugLog("2.SIC Received :" + sicKey);
          Logger.logVerbose("SIC RETREIVED!: sicKey=%s", sicKey);
          JSONObject jsonObject = (JSONObject) response;

          String name = jsonObject.optString("name");
          String modifiedString = jsonObject.optString("modificationTime");
          Date modificationTime = (modifiedString == null) ? null : DateUtils.parseIso8601DateTime(modifiedString);
          // The whole JSON text is stored so that loadSicIntoStore can parse it again later. The
          // returned entity has processedOn unset until that load happens.
          SICLevelEntity sicLevel = EntityService.getInstance().saveSICLevel(sicKey, name, modificationTime, jsonObject.toString());

          new HashMap<String, String>().put("sicKey", sicKey);
          // The broadcast goes only to local receivers of the current activity's application, and
          // is skipped when no activity is current. It is sent before the caller's callback runs.
          final Activity activity = SubwayApplication.getCurrentActivity();
          if (activity != null) {
            Intent intent = new Intent();
            intent.setAction("com.bridabex.subway.myorder.MyOrderActivity.action.SIC_RECEIVED");
            intent.addCategory("android.intent.category.DEFAULT");
            Logger.logError("SingleLevelSICManager.sendBroadcast SIC_RECEIVED_ACTION");

            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
          }

          if (callback != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = sicLevel;
            callback.handleMessage(msg);
          }
        } else {
          Utilities.appendDebugLog("2.SIC Error");
          if (failureCallback != null) {
            Message msg = new Message();
            msg.what = 1;
            // Callers tell failure apart only by which callback fires, because msg.what is 1 on
            // both paths.
            msg.obj = error;
            failureCallback.handleMessage(msg);
          }
        }
      }
    };

    // The collection arrives parsed to a JSONObject, or with the error.
    RestServiceClient.startServiceRequest(String.format("/StoreItemCollection/%s", sicKey), new StoreItemCollectionJsonCallback(responseCallback));
  }

  /**
   * Parses the stored JSON into the store, notifies the special-count and SIC-updated listeners,
   * then stamps processedOn and persists it. It returns false when data is null or the JSON fails
   * to parse. In that case processedOn stays unset, so checkAndLoadSicUpdate will try the entity
   * again.
   */
  static boolean loadSicIntoStore(SICLevelEntity sicLevelEntity, StoreEntity store) {
    boolean didLoad = false;
    if (sicLevelEntity.data != null) {
      try {
        JSONObject jsonObject = new JSONObject(sicLevelEntity.data);
        EntityService.getInstance().loadStoreItemCollection(jsonObject, store);
        ListenerRegistry.getInstance();
        ListenerRegistry.notifyListeners("$SpecialCountNotification");
        ListenerRegistry.getInstance();
        ListenerRegistry.notifyListeners("NOTIFICATION_SIC_UPDATED");
        // The timestamp is written only after a successful load, so a failed parse leaves the
        // entity marked "Received".
        sicLevelEntity.processedOn = new Date();
        new SICLevelDao().update(sicLevelEntity);
        didLoad = true;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return didLoad;
  }

  @Override
  public final boolean isStoreCurrent(StoreEntity store) {
    boolean didLoad = false;
    String sicKey = (store.storeItemCollectionEntity.key == null) ? store.sicKey : store.storeItemCollectionEntity.key;
    SICLevelEntity sicEntity = EntityService.getInstance().getSICLevel(sicKey);
    StoreEntity candidate = SessionManager.getCurrentStore();
    if (sicEntity != null) {
      didLoad = loadSicIntoStore(sicEntity, candidate);
    }
    return didLoad;
  }

  /**
   * Requires a current store with a non-null collection entity. When the key is non-null,
   * orderCallback is always called first with {order, null}. An unprocessed cached SIC entity or
   * pending latestData is then applied, completionCallback gets {order, null}, and the method
   * returns true. For example, with processedOn already set and latestData null, only
   * orderCallback runs and the result is false.
   */
  public static boolean checkAndLoadSicUpdate(OrderEntity order, final Handler.Callback orderCallback, final Handler.Callback completionCallback) {
    boolean didLoadStore = false;
    StoreEntity store = SessionManager.getCurrentStore();
    String key = store.storeItemCollectionEntity.key;
    if (key != null) {
      Message msg = new Message();
      msg.obj = new Object[]{order, null};
      orderCallback.handleMessage(msg);
      SICLevelEntity sicLevelEntity = EntityService.getInstance().getSICLevel(key);
      // The branch also runs for latestData alone. In that case the SIC load is skipped but
      // restoreStoreData still runs.
      if ((sicLevelEntity != null && sicLevelEntity.processedOn == null) || store.latestData != null) {
        if (sicLevelEntity != null) {
          Logger.logVerbose("checkAndLoadSicUpdate: sicKey=%s, sicLevel.processedOn=%s", key, sicLevelEntity.processedOn);
          if (sicLevelEntity.processedOn == null) {
            Utilities.appendDebugLog("1.SIC Received " + Utilities.getSicLevelSummary(sicLevelEntity, order));
            boolean didSicLoad = loadSicIntoStore(sicLevelEntity, store);
            if (!didSicLoad) {
              Logger.logWarn("Unable to load SIC using SICLevel");
              Utilities.appendDebugLog("1.Unable to load SIC using SICLevel");
            }
          }
        }
        if (store.latestData != null) {
          boolean didLoadStoreData = restoreStoreData(store);
          if (!didLoadStoreData) {
            Logger.logWarn("Unable to load Store from latest data.");
          }
        }
        // This is true even if either load failed, because those failures are only logged.
        didLoadStore = true;
        Message msg2 = new Message();
        msg2.obj = new Object[]{order, null};
        completionCallback.handleMessage(msg2);
      }
    }
    return didLoadStore;
  }

  @Override
  public final void refreshOrderStore(final OrderEntity entity, final Activity activity, final Handler completionHandler) {
    loadOrderStore(entity, activity, new Handler() {
      @Override
      public void handleMessage(Message msg) {
        int what = msg.what;
        if (what != 0) {
          if (completionHandler != null) {
            completionHandler.sendEmptyMessage(what);
          }
          return;
        }
        Logger.logVerbose("Requesting configuration from server...");
        fetchConfiguration(
            new Handler.Callback() {

              public boolean handleMessage(Message msg) {
                ConfigurationEntity configurationEntity = (ConfigurationEntity) msg.obj;
                // The check uses the order's store, whose collection entity must be non-null here,
                // rather than the session's current store.
                if (isSicStale(entity.store.storeItemCollectionEntity.key, entity.store.storeItemCollectionEntity.modificationTime, configurationEntity)) {
                  Utilities.appendDebugLog("2.SIC update is needed");
                  Logger.logVerbose("SIC update is needed. Perform update along with order conflict.");
                  Handler.Callback onSuccessCallback = new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                      Logger.logVerbose("SIC data retreived. Checking for conflicts and updating local storage.");
                      Utilities.appendDebugLog("2.SIC Data :" + Utilities.getSicLevelSummary((SICLevelEntity) msg.obj, entity));
                      // The downloaded entity is not loaded into the store here, so updateOrder is
                      // handed the order and activity to handle the change.
                      OrderConflictChecker.updateOrder(entity, activity, new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                          // Any result other than OrderConflictResultAccepted, including a null
                          // one, is reported as 0.
                          if ((ConflictResult) msg.obj == ConflictResult.OrderConflictResultAccepted) {
                            Logger.logVerbose("Conflicts handled and SIC data updated.");
                            if (completionHandler != null) {
                              completionHandler.sendEmptyMessage(2);
                            }
                          } else {
                            Logger.logVerbose("No conflicts and SIC data updated.");
                            if (completionHandler != null) {
                              completionHandler.sendEmptyMessage(0);
                            }
                          }
                          return false;
                        }
                      });
                      return false;
                    }
                  };
                  Handler.Callback onFailureCallback = new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                      Logger.logVerbose("Unable to get updated for SIC data");
                      if (completionHandler != null) {
                        completionHandler.sendEmptyMessage(-2);
                      }
                      return false;
                    }
                  };
                  loadSic(entity.store.storeItemCollectionEntity.key, onSuccessCallback, onFailureCallback);
                } else {
                  // The configuration's sicModificationTime must be non-null here, because its
                  // toString is called for the log.
                  Utilities.appendDebugLog("SIC update is not needed " + configurationEntity.sicModificationTime.toString());
                  Utilities.appendDebugLog("2.Order Data :" + Utilities.getOrderSummary(entity));
                  Utilities.appendDebugLog("2.SIC Data :" + Utilities.getSicLevelSummary(EntityService.getInstance().getSICLevel(entity.store.sicKey), entity));
                  Utilities.appendDebugLog("2.Database Data :" + Utilities.getCollectionSummary(entity.store.storeItemCollectionEntity, entity));
                  Utilities.appendDebugLog("2.DatabaseCache Data :" + Utilities.getCachedCollectionSummary(entity.store.storeItemCollectionEntity, entity));
                  Logger.logVerbose("SIC data does not need updating.");
                  if (completionHandler != null) {
                    completionHandler.sendEmptyMessage(0);
                  }
                }
                return false;
              }
            },
            new Handler.Callback() {
              public boolean handleMessage(Message msg) {
                Logger.logVerbose("Unable to get configuration from server.");
                if (completionHandler != null) {
                  completionHandler.sendEmptyMessage(-2);
                }
                return false;
              }
            });
      }
    });
  }

  @Override
  public final int getApiVersion() {
    StoreEntity store = SessionManager.getCurrentStore();
    int apiVersion = ConnectionState.UNAVAILABLE;
    Date sicTime;
    String sicKey;
    if (store == null) {
      Logger.logVerbose("updateCheckForData: currentStore is nil. Unable to perform update check.");
    } else if (store.storeItemCollectionEntity == null) {
      Logger.logVerbose("updateCheckForData: currentStore has nil SIC. Unable to perform update check.");
    } else {
      sicKey = store.storeItemCollectionEntity.key;
      sicTime = store.storeItemCollectionEntity.modificationTime;
      if (sicKey == null) {
        apiVersion = ConnectionState.UNAVAILABLE;
        Logger.logVerbose("updateCheckForData: currentStore has nil SIC key. Unable to perform update check.");
        return apiVersion;
      }

      ConfigurationEntity configurationEntity = EntityService.getInstance().getConfiguration();
      // isConfigurationStale only decides whether to ask for the SIC. loadSicIfStale then checks
      // again against the freshly fetched configuration before downloading.
      boolean shouldGetSic = isConfigurationStale(configurationEntity);
      Logger.logVerbose("isStoreSicDataUpToDate: SIC (%s) - needs update? %s", sicKey, shouldGetSic ? "YES" : "NO");
      if (shouldGetSic) {
        // The configuration changed, so the cached store data is cleared.
        for (StoreEntity storeEntity : EntityService.getInstance().getAllStores()) {
          storeEntity.latestData = null;
          // Every store is stamped with the current time in milliseconds when its cached data is
          // cleared.
          storeEntity.latestDataCheckedOn = new Date().getTime();
        }
      }

      boolean storeDataIsStale = isStoreDataStale(store);
      if (shouldGetSic || storeDataIsStale) {

          if (ReachabilityManager.isReachable()) {

              if (shouldGetSic) {
                  // No callbacks are passed, so the result is not awaited. UPDATING is returned
                  // while the fetch may still be running, and the downloaded entity is only saved,
                  // not loaded.
                  loadSicIfStale(sicKey, sicTime, null, null);
              }

              if (storeDataIsStale) {
                  // refreshStore is inherited and runs only when the network is reachable.
                  refreshStore(store);
              }

              apiVersion = ConnectionState.UPDATING;
            } else {
                apiVersion = ConnectionState.OFFLINE;
            }
      } else {
          apiVersion = ConnectionState.UP_TO_DATE;
      }
    }

    return apiVersion;
  }

  @Override
  public final void fetchItemCollection(final StoreItemCollectionEntity itemCollection, final Handler.Callback callback, final Handler.Callback failureCallback) {
    loadSicIfStale(itemCollection.key, itemCollection.modificationTime, new Handler.Callback() {
      public boolean handleMessage(Message msg) {
        if (callback != null) {
          callback.handleMessage(msg);
        }
        return false;
      }
    }, failureCallback);
  }

  @Override
  public final void fetchStore(final StoreEntity store, final Handler.Callback successCallback, final Handler.Callback failureCallback) {
    boolean didLoadStore = loadItemCollection(store);
    if (didLoadStore) {
      successCallback.handleMessage(null);
    } else {
      String sicKey = store.sicKey;
      if (sicKey == null) {
        // Fall back to the default item collection key.
        sicKey = "SIC-0001";
        store.sicKey = "SIC-0001";
      }
      loadSic(sicKey, new Handler.Callback() {
        public boolean handleMessage(Message msg) {
          SICLevelEntity sicLevel = (SICLevelEntity) msg.obj;
          // A parse failure calls failureCallback with a null Message, whereas a download error
          // reaches it from loadSic with the error in obj.
          boolean didLoad = loadSicIntoStore(sicLevel, store);
          if (didLoad) {
            if (successCallback != null) {
              successCallback.handleMessage(null);
            }
          } else {
            if (failureCallback != null) {
              failureCallback.handleMessage(null);
            }
          }
          return false;
        }
      }, failureCallback);
    }
  }

}
