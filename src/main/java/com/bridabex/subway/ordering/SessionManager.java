/*
 * Holds the ordering session in static fields shared by the whole process: current and latest
 * order, current order item, store, settings, customer, menus, busy flags and price formatting.
 * Most getters load lazily. getCurrentOrder reads the saved current order through EntityService or
 * starts a new one. getCurrentStore falls back from the cached store to the current order's store,
 * then to the settings' store. getSettings falls back from the database to EntityService.
 * startNewOrder creates and inserts a fresh order, and clearAll drops cached state so the next
 * getter reloads it.
 */
package com.bridabex.subway.ordering;

import android.location.Location;

import com.bridabex.subway.checkout.LocationPair;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionCache;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.EncryptedStringMap;

import java.text.DecimalFormat;
import java.util.Date;

@SuppressWarnings("unused")
final public class SessionManager {
    public static boolean isDirty;
    public static boolean isInitialized;
    public static boolean isLoading;
    public static boolean isRefreshing;
    public static boolean isCheckoutPending;

    public static Date lastUpdateDate;
    public static Date lastSyncDate;
    public static Date lastSpecialsUpdate;
    public static Location lastLocation;
    public static MainMenuEntity mainMenu;
    public static MenuEntity menu;
    /**
     * The pattern "0.00" always shows two decimals and no grouping, so 3.5 gives "3.50" and 1234.5
     * gives "1234.50". The decimal separator follows the default locale, and the format methods
     * below change it to a dot.
     */
    public static DecimalFormat priceFormat;
    static {
        priceFormat = new DecimalFormat("0.00");
    }
    public static EncryptedStringMap encryptedValues;
    static {
        encryptedValues = new EncryptedStringMap();
    }
    private static OrderEntity currentOrder;
    public static OrderItemEntity currentOrderItem;
    public static OrderItemEntity firstOrderItem;
    private static OrderEntity latestOrder;
    private static StoreEntity currentStore;
    private static SettingsEntity settings;
    private static Customer customer;
    private static LocationPair locationPair;
    public static OrderMenuItemEntity currentOrderMenuItem;
    public static String lastKey;
    // the key fetched from /GetEncryptionKey (AccountService).
    public static String encryptionKey;

    //region Order Methods
    public static void startNewOrder() {
        startNewOrder(false);
    }

    /**
     * The new order gets key "CURRENT" and status "NEW", and it sets the cached current store. It
     * is inserted through OrderEntityDao. firstOrderItem and ItemExceptionCache are cleared so
     * nothing from the previous order carries over.
     */
    public static void startNewOrder(boolean retainStore) {
        // either keep the current store or resolve it again.
        StoreEntity selectedStore;
        if(retainStore) {
            // getCurrentStore may call getCurrentOrder, which can load or create an order when
            // none is cached.
            selectedStore = SessionManager.getCurrentStore();
        } else {
            selectedStore = OrderStoreHelper.resolveCurrentStore();
        }

        firstOrderItem = null;
        currentOrder = new OrderEntity();
        currentOrder.key = "CURRENT";
        currentOrder.status = "NEW";
        currentOrder.startTime = new Date();
        currentOrder.store = selectedStore;
        currentStore = currentOrder.store;
        ItemExceptionCache.getInstance().clear();
        new OrderEntityDao().insert(currentOrder);
    }

    /**
     * Keeps the order just submitted (or deleted) as the latest order and starts a new current
     * order at the same store.
     */
    public static void clearCurrentOrder() {
        // currentStore is still set here, so startNewOrder(true) picks it up again.
        latestOrder = currentOrder;
        startNewOrder(true);
    }
    //endregion

    public static StoreEntity getCurrentStore() {
        // The first non-null of these is cached: the stored store, the current order's store
        // (which may load or create an order), then the settings' store.
        if(currentStore == null) {
            currentStore = getCurrentOrder().store;
        }

        if(currentStore == null) {
            currentStore = getSettings().store;
        }

        return currentStore;
    }

    public static void setCurrentStore(StoreEntity store) {
        currentStore = store;
    }

    /**
     * Loads the "Settings0" row first and falls back to EntityService. When the settings have no
     * store, the "Default" store is assigned and saved, so this getter can write to the database.
     */
    public static SettingsEntity getSettings() {
        if(settings == null) {
            // get stored entity.
            settings = new SettingsDao().findByKey("Settings0");
        }

        if(settings == null) {
            settings = EntityService.getInstance().getSettings();
        }

        if(settings != null) {
            // set default.
            if(settings.store == null) {
                //   and persist to DB
                settings.store = new StoreEntityDao().findByKey("Default");
                new SettingsDao().update(settings);
            }
        }


        return settings;
    }

    public static Customer getCustomer() {
        if (customer == null) {
            customer = Customer.getInstance();
        }

        return customer;
    }

    public static LocationPair getLocationPair() {
        if(locationPair == null) {
            locationPair = new LocationPair();
        }

        return locationPair;
    }

    public static OrderEntity getLatestOrder() {
        return latestOrder;
    }

    public static void setLatestOrder(OrderEntity order) {
        latestOrder = order;
    }

    public static OrderEntity getCurrentOrder() {
        // Takes the saved current order and remembers its first item as firstOrderItem. If there
        // is none, startNewOrder(false) makes one without going through getCurrentStore.
        if(currentOrder == null) {
            currentOrder = EntityService.getInstance().getCurrentOrder();
            if(currentOrder == null) {
                startNewOrder(false);
            } else {
                if(currentOrder.orderItems.size() > 0) {
                    firstOrderItem = currentOrder.orderItems.get(0);
                }
            }
        }

        if(currentOrder == null) {
            startNewOrder(false);
        }

        return currentOrder;
    }

    public static void setCurrentOrder(OrderEntity order) {
        currentOrder = order;
    }

    public static String formatPrice(double value) {
        // Example: 3.5 gives "$3.50". In a locale that uses a comma separator, "3,50" is turned
        // into "3.50".
        return ("$" + priceFormat.format(value)).replace(',', '.');
    }

    public static String formatNumber(double value) {
        return priceFormat.format(value).replace(',', '.');
    }

    public static Double formatDouble(double value) {
        try {
            // Rounds to two decimals by formatting and parsing again, so 3.14159 gives 3.14. If
            // parsing fails, the unrounded value is returned.
            return Double.parseDouble(priceFormat.format(value).replace(',', '.'));
        } catch(Exception ex) {
            return value;
        }
    }

    /**
     * The dates, menus, lastLocation, isInitialized, currentOrderMenuItem and key fields stay as
     * they are. So does the order item id saved in SettingsStore, so getCurrentOrderItem reloads
     * that item afterwards.
     */
    public static void clearAll() {
        currentOrder = null;
        firstOrderItem = null;
        currentOrderItem = null;
        latestOrder = null;
        currentStore = null;

        isDirty = false;
        isLoading = false;
        isRefreshing = false;
        isCheckoutPending = false;

        settings = null;
        customer = null;
        locationPair = null;
    }

    public static OrderItemEntity getCurrentOrderItem() {
        // Loads lazily by the primary key kept in SettingsStore, which is what lets the selection
        // outlive clearAll.
        if(currentOrderItem == null) {

            int currentId = SettingsStore.getInstance().getCurrentUsedOrderItem();
            currentOrderItem = new OrderItemDAO().findById(currentId);
        }

        return currentOrderItem;
    }

    public static void setCurrentOrderItem(OrderItemEntity orderItem) {
        // The key is saved before the field is set; null saves -1.
        if(orderItem != null) {
            // store the primary key of the selected order item.
            SettingsStore.getInstance().setCurrentUsedOrderItem(orderItem.Z_PK);
        } else {
            SettingsStore.getInstance().setCurrentUsedOrderItem(-1);
        }


        currentOrderItem = orderItem;
    }

    /**
     * Returns the first menu item of the current order item, or null when there is no item or it
     * has no menu items. It does not read the field that setCurrentOrderMenuItem assigns.
     */
    public static OrderMenuItemEntity getCurrentOrderMenuItem() {
        OrderItemEntity orderItem = getCurrentOrderItem();
        if(orderItem != null) {

            if(orderItem.orderMenuItems.size() > 0) {
                return orderItem.orderMenuItems.get(0);
            }
        }

        return null;
    }

    public static void setSettings(SettingsEntity arg) {
        settings = arg;
    }

    public static void setCurrentOrderMenuItem(OrderMenuItemEntity orderMenuItem) {
        currentOrderMenuItem = orderMenuItem;
    }

    /**
     * Swaps in a freshly loaded store wherever the session holds one with the same key: the cached
     * current store, the current order's store, and that order's settings' store. Without
     * storeItemCollectionEntity an AssertionError is thrown before anything changes. The getters
     * used here may load or create the current order and store.
     */
    public static void refreshStore(StoreEntity freshModel) {
        if(freshModel.storeItemCollectionEntity == null) {
            throw new AssertionError("When refresh model data, ensure storeItemCollection is set.");
        }

        if(getCurrentStore() != null) {
            if(getCurrentStore().key.equals(freshModel.key)) {
                currentStore = freshModel;
            }
        }

        if(getCurrentOrder().store != null) {
            if(getCurrentOrder().store.key.equals(freshModel.key)) {
                getCurrentOrder().store = freshModel;
            }
        }

        if(getCurrentOrder().settings != null) {
            if(getCurrentOrder().settings.store != null) {
                if(getCurrentOrder().settings.store.key.equals(freshModel.key)) {
                    getCurrentOrder().settings.store = freshModel;
                }
            }
        }
    }

}
