/*
 * Switches the stored SIC mode to SL or ML, then reloads every store that the session, the current
 * order, saved orders, order items or favorite stores refer to, re-binds each order and order item
 * to its store, and finally clears the old mode. convertSicMode fills the working lists, then
 * drives three asynchronous stages in a fixed order: stores, orders, order items. Each stage takes
 * one entry off the front of its pending list, hands it to OrderStoreHelper, and recurses from
 * both the success and failure callbacks until the list is empty. Outcomes collect in the
 * converted, updated and failed lists.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.Utilities;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.FavoriteStoreEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts clientSic data to SL or ML mode.
 */
public final class SicConverter {
    // private data

    // WORKING SPACE

    // list of stores being updated
    private Map<String, StoreEntity> storesByKey;
    /**
     * Stores still to be reloaded; convertNextStore consumes it from the front.
     */
    private List<StoreEntity> pendingStores;
    /**
     * Holds the entities returned by the load, not the queued ones.
     */
    List<StoreEntity> updatedStores;
    /**
     * Holds the queued store entity for each load that failed.
     */
    List<StoreEntity> failedStores;

    // list of orders being converted
    private OrderEntity currentOrder;
    private List<OrderEntity> orders;
    private List<OrderEntity> pendingOrders;
    /**
     * These outcome lists are package-visible and are replaced with new empty lists at the start
     * of each conversion.
     */
    List<OrderEntity> convertedOrders;
    List<OrderEntity> failedOrders;

    // list of items being updated
    private List<OrderItemEntity> orderItems;
    private List<FavoriteStoreEntity> favoriteStores;
    /**
     * Order items still to be switched, consumed from the front by convertNextOrderItem.
     */
    private List<OrderItemEntity> pendingOrderItems;
    List<OrderItemEntity> convertedOrderItems;
    List<OrderItemEntity> failedOrderItems;

    // constructor
    public SicConverter() {
    }

    /**
     * @param targetSicMode - mode to convert to
     */
    public final void convertSicMode(final String targetSicMode, final Handler.Callback callback) {
        Utilities.getInstance()
                .leaveBreadcrumb("SICConverter", "convertToSICMode", "targetSICMode: %s", targetSicMode);

        final String currentSicMode = SettingsStore.getInstance().getSicMode();
        // Both early returns below leave the settings untouched and never invoke callback, so a
        // caller waiting on it gets no reply.
        if (currentSicMode.equals(targetSicMode)) {
            Logger.logError("SICConverter: Target sicMode is same as current. No conversion performed. sicMode: %s", currentSicMode);
            return;
        }

        // ONLY SL and ML allowed as targets
        if ((!(targetSicMode.equals("SL"))) &&
                (!(targetSicMode.equals("ML")))) {
            Logger.logError("SICConverter: Invalid target sicMode. No conversion performed. target sicMode: %s", targetSicMode);
            return;
        }

        Logger.logVerbose("SICConverter: Converting Stores, Orders, Favorite Items to use target sicMode: %s", targetSicMode);

        // gather list of orders
        currentOrder = EntityService.getInstance().getCurrentOrder();
        orders = EntityService.getInstance().getAllOrders();
        orderItems = EntityService.getInstance().getAllOrderItems();
        favoriteStores = EntityService.getInstance().getAllFavoriteStores();
        pendingStores = new ArrayList<>();
        updatedStores = new ArrayList<>();
        failedStores = new ArrayList<>();

        pendingOrders = new ArrayList<>();
        convertedOrders = new ArrayList<>();
        failedOrders = new ArrayList<>();

        pendingOrderItems = new ArrayList<>();
        convertedOrderItems = new ArrayList<>();
        failedOrderItems = new ArrayList<>();

        // CREATE LIST OF SIGNIFICANT STORES, AND UPDATE THOSE STORES
        //         current store,
        //         all order items
        //         all order stores
        //         all favorite stores
        storesByKey = new HashMap<>();

        // current store
        if (SessionManager.getCurrentStore() != null) {
            // Every source puts its store under the store key, and a duplicate key keeps the
            // entity put last, so favorites override order items, which override orders, the
            // current order and the session store.
            storesByKey.put(SessionManager.getCurrentStore().key, SessionManager.getCurrentStore());
        }

        // gather stores,
        if (currentOrder != null) {
            storesByKey.put(currentOrder.store.key, currentOrder.store);
            // The current order is queued ahead of the saved orders, so it is switched first.
            pendingOrders.add(currentOrder);
        }
        // Example: if the current order and two saved orders all use store key A, the map holds
        // one entry for A, so that store is reloaded once while all three orders are queued.
        for (OrderEntity o : orders) {
            storesByKey.put(o.store.key, o.store);
            pendingOrders.add(o);
        }
        for (OrderItemEntity oi : orderItems) {
            storesByKey.put(oi.store.key, oi.store);
            pendingOrderItems.add(oi);
        }
        for (FavoriteStoreEntity fs : favoriteStores) {
            storesByKey.put(fs.store.key, fs.store);
        }

        // HashMap accepts a null key, so entities with no store key collect under it and are
        // dropped here before the store list is built.
        if (storesByKey.containsKey(null)) {
            storesByKey.remove(null);
            Logger.logError("Removing Store with null key!");
        }

        Logger.logWarn("significant stores (count=%d)", storesByKey.size());
        for (StoreEntity s : storesByKey.values()) {
            Logger.logWarn("   key: %s, name: %s", s.key, s.name);
        }

        // CREATE list of stores being processed
        pendingStores = new ArrayList<>(storesByKey.values());
        // Runs after storesByKey is complete, because it checks every stored store against that
        // map.
        removeStaleStores();

        // SET the SIC MODE
        SettingsStore.getInstance().setSicMode(targetSicMode);

        // PROCESS STORES,ORDERS,ORDERITEMS in the LIST.
        convertNextStore(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs once pendingStores is empty, so the orders stage starts only after every
                // store has been loaded or has failed.
                Logger.logVerbose("SICConverter: ALL STORES UPDATED");
                convertNextOrder(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Order items are switched last, after every order has been handled.
                        Logger.logVerbose("SICConverter: ALL ORDERS CONVERTED");
                        convertNextOrderItem(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The new mode was set before any store loaded, and the old mode
                                // is cleared only after all three stages finish, whether
                                // individual entries failed or not.
                                SettingsStore.getInstance().clearOldSicMode();
                                Logger.logVerbose("SICConverter: ALL ORDER ITEMS CONVERTED");

                                // call the callback
                                if (callback != null) {
                                    // msg is the null passed by the empty-list branch of
                                    // convertNextOrderItem, so callers receive null rather than a
                                    // Message.
                                    callback.handleMessage(msg);
                                }
                                return false;
                            }
                        });
                        return false;
                    }
                });
                return false;
            }
        });
    }

    protected final void convertNextOrder(final Handler.Callback callback) {
        // An empty list ends the stage by calling callback with null; this also covers a stage
        // where nothing was queued.
        if (pendingOrders.size() == 0) {
            if (callback != null) {
                callback.handleMessage(null);
            }
            return;
        }

        // retrieve top item of list
        final OrderEntity tempOrderEntity = pendingOrders.get(0);
        // The head is removed before the asynchronous switch, so each queued entry is attempted
        // once, whichever callback fires.
        pendingOrders.remove(0);

        // load into context, then switch
        final OrderEntity orderEntity = new OrderEntityDao().getOrderByKey(tempOrderEntity.key);
        // The order is re-read by key and switched to the store that fresh copy refers to, so the
        // outcome lists hold the reloaded entity rather than the one gathered earlier.
        OrderStoreHelper.switchOrderToStore(orderEntity,
                orderEntity.store,
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        convertedOrders.add(orderEntity);
                        // if this order is the CURRENT ORDER, set the currentStore
                        if (orderEntity.key.equals("CURRENT")) {
                            // The order stored under the key CURRENT also becomes the session's
                            // current order and store.
                            SessionManager.setCurrentStore(orderEntity.store);
                            SessionManager.setCurrentOrder(orderEntity);
                        }
                        // Success and failure both continue with the next order, so one failure
                        // does not stop the stage.
                        convertNextOrder(callback);
                        return false;
                    }
                },
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        failedOrders.add(orderEntity);
                        convertNextOrder(callback);

                        return false;
                    }
                });
        return;
    }

    protected final void convertNextOrderItem(final Handler.Callback callback) {
        if (pendingOrderItems.size() == 0) {
            if (callback != null) {
                callback.handleMessage(null);
            }
            return;
        }

        // retrieve top item of list
        final OrderItemEntity tempOrderItemEntity = pendingOrderItems.get(0);
        pendingOrderItems.remove(0);

        // load into context, then switch
        final OrderItemEntity orderItemEntity = new OrderItemDAO().findById(tempOrderItemEntity.Z_PK);
        // Items are re-read by Z_PK before switching, and as with orders a failure is recorded and
        // the stage moves on.
        OrderStoreHelper.switchOrderItemToStore(orderItemEntity,
                orderItemEntity.store,
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        convertedOrderItems.add(orderItemEntity);

                        // next order item
                        convertNextOrderItem(callback);
                        return false;
                    }
                },
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        failedOrderItems.add(orderItemEntity);

                        // next order item
                        convertNextOrderItem(callback);
                        return false;
                    }
                });
        return;
    }

    final void convertNextStore(final Handler.Callback callback) {
        if (pendingStores.size() == 0) {
            if (callback != null) {
                callback.handleMessage(null);
            }
            return;
        }

        // retrieve top item of list
        final StoreEntity store = pendingStores.get(0);
        pendingStores.remove(0);

        // CLEAR storeItemCollection, so we reload
        store.dataModifiedTime = new Date(0);
        // The epoch time and the dropped item collection are saved before loadStoreByKey is
        // called, so the stored record is already cleared when the load starts.
        store.storeItemCollectionEntity = null;
        new StoreEntityDao().update(store);

        OrderStoreHelper.loadStoreByKey(store.key,
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The success message carries the loaded StoreEntity in obj, and that
                        // object is what gets recorded.
                        StoreEntity updatedStore = (StoreEntity)msg.obj;
                        updatedStores.add(updatedStore);

                        convertNextStore(callback);
                        return false;
                    }
                },
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // On failure the queued store, already saved with cleared items, is
                        // recorded.
                        failedStores.add(store);
                        convertNextStore(callback);
                        return false;
                    }
                });
        return;
    }

    /**
     * Saves each store that is neither significant nor the default store; significant stores are
     * handled by convertNextStore instead.
     */
    private void removeStaleStores() {
        // remove stores that are not significant
        final List<StoreEntity> stores = EntityService.getInstance().getAllStores();
        Logger.logVerbose("total stores (count=%d)", stores.size());
        for (StoreEntity store : stores) {
            // The generic key is set on the in-memory entity; here it is persisted only through
            // the saveStore call below.
            if (store.sicKey == null) {
                store.sicKey = "SIC-0001"; // generic SIC key
            }

            // Example: with significant keys A and B, a non-default store with key C is saved and
            // logged, while A, B and the default store are skipped.
            if ((!storesByKey.containsKey(store.key))
                    && (!OrderStoreHelper.isDefaultStore(store))) {
                EntityService.getInstance().saveStore(store);
                Logger.logWarn("   removing store - key: %s, name: %s", store.key, store.name);
            }
        }
    }
}
