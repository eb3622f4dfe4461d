/*
 * Compares an order's prices and item availability across two pricing snapshots (two stores, a
 * target store, or one store before and after a refresh). When anything differs it opens
 * OrderConflictActivity, first assigning that activity's static fields; otherwise it sends a
 * message carrying ConflictResult.OrderConflictResultNone to the caller's handler or callback.
 * Each snapshot is computed into an OrderInventory under a string key, and the same keys must be
 * passed to ItemAvailability to compare them. pruneOrder walks order items, menu items, food items
 * and combos, detaching whatever the store's ItemExceptionHelper disables. buildStoreContext
 * supplies the catering flag used by both pricing and pruning.
 */
package com.bridabex.subway.buildmeal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.Utilities;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.utility.FlagHolder;
import com.bridabex.subway.utility.ItemAvailability;
import com.bridabex.subway.utility.OrderConflictFinisher;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.OrderInventory;

import java.util.Iterator;

import org.json.JSONObject;

public final class OrderConflictChecker {
	/**
	 * Prices the order under the keys "fromStore" and "toStore" and compares the two. An empty
	 * order, or a target store with no item collection, skips the comparison and goes straight to
	 * the none message.
	 */
	public static void checkSwappedStores(final OrderEntity order, final StoreEntity fromStoreEntity, final StoreEntity toStoreEntity, final Activity activity, final Handler conflictHandler) {
		if (order.orderItems.size() > 0 && toStoreEntity.storeItemCollectionEntity != null) {
			final OrderInventory inventory = OrderInventory.forOrder(order);
			inventory.computePrices(fromStoreEntity, "fromStore", buildStoreContext(fromStoreEntity));
			inventory.computePrices(toStoreEntity, "toStore", buildStoreContext(toStoreEntity));
			inventory.logInventory();

			final ItemAvailability availability = ItemAvailability.buildComparison(inventory, "fromStore", "toStore", toStoreEntity);

			// OrderConflictActivity receives its data through static fields, so they are all
			// assigned before startActivity. acceptMode is true here, and the finisher carries
			// conflictHandler.
			if (availability.hasAnyChanges()) {
				final Intent intent = new Intent(activity, OrderConflictActivity.class);
				OrderConflictActivity.acceptMode = true;
				OrderConflictActivity.conflictInfo = availability;
				final OrderConflictFinisher finisher = new OrderConflictFinisher();
				finisher.handler = conflictHandler;
				OrderConflictActivity.conflictListener = finisher;
				OrderConflictActivity.promptText = Localizer
					.translate(
						"Adjustments will be made to your order due to product availability and pricing in the store you selected. Please review your order before checking out.",
						"Adjustments will be made to your order due to product availability and pricing in the store you selected. Please review your order before checking out."
					);
				activity.startActivity(intent);

				// Returning skips the none message below, so on this path this method sends
				// nothing to the handler itself.
				return;
			}
		}

		// Reached when the order is empty, the target store has no item collection, or the
		// comparison found no changes.
		final Message msg = new Message();
		msg.obj = ConflictResult.OrderConflictResultNone;
		conflictHandler.sendMessage(msg);
	}

	/**
	 * The caller supplies the inventory. Only one snapshot, "targetStore", is priced, and it is
	 * checked against the target store with buildAvailability rather than compared with a second
	 * snapshot.
	 */
	public static void checkTargetStore(final OrderInventory inventory, final StoreEntity targetStoreEntity, final Activity activity, final Handler conflictHandler) {
		inventory.computePrices(targetStoreEntity, "targetStore", buildStoreContext(targetStoreEntity));
		inventory.logInventory();

		final ItemAvailability availability = ItemAvailability.buildAvailability(inventory, "targetStore", targetStoreEntity);

		if (availability.hasAnyChanges()) {
			final Intent intent = new Intent(activity, OrderConflictActivity.class);
			OrderConflictActivity.acceptMode = true;
			OrderConflictActivity.conflictInfo = availability;
			final OrderConflictFinisher finisher = new OrderConflictFinisher();
			finisher.handler = conflictHandler;
			OrderConflictActivity.conflictListener = finisher;
			OrderConflictActivity.promptText = Localizer
				.translate(
					"Adjustments will be made to your order due to product availability and pricing in the store you selected. Please review your order before checking out.",
					"Adjustments will be made to your order due to product availability and pricing in the store you selected. Please review your order before checking out."
				);

			activity.startActivity(intent);

			return;
		}

		final Message msg = new Message();
		msg.obj = ConflictResult.OrderConflictResultNone;
		conflictHandler.sendMessage(msg);
	}

	/**
	 * Unlike the two checks above, this sets acceptMode to false and never sends a none message.
	 * It only opens the screen with the given availability.
	 */
	public static void showConflictScreen(
		final Activity activity,
		final ItemAvailability info,
		final Handler conflictHandler
	) {
		final Intent intent = new Intent(activity, OrderConflictActivity.class);
		OrderConflictActivity.acceptMode = false;
		OrderConflictActivity.conflictInfo = info;
		final OrderConflictFinisher finisher = new OrderConflictFinisher();
		finisher.handler = conflictHandler;
		OrderConflictActivity.conflictListener = finisher;
		OrderConflictActivity.promptText = Localizer
			.translate(
				"Adjustments will be made to your order due to product availability and pricing in the store you selected. Please review your order before checking out.",
				"Adjustments will be made to your order due to product availability and pricing in the store you selected. Please review your order before checking out."
			);
		activity.startActivity(intent);
	}

	/**
	 * Returns true when the caller must remove orderMenuItem from its own collection. This method
	 * detaches the item but does not remove it from the parent list. Checks run in this order:
	 * menu item disabled, platter or giant sub without catering, variant disabled, then food items
	 * and combo members.
	 */
	private static boolean pruneMenuItem(final OrderMenuItemEntity orderMenuItem, final ItemExceptionHelper exceptionHelper, final FlagHolder flags) {
		// prune the menu item itself
		final MenuItemEntity menuItem = orderMenuItem.menuItem;
		if (!exceptionHelper.isEnabled(menuItem)) {
			OrderHelper.detachMenuItem(orderMenuItem);

			return true;
		}

		// When the store context does not allow catering, platters and giant subs are dropped
		// whatever their enabled state.
		if (!flags.enabled && (OrderHelper.isPlatter(menuItem) || OrderHelper.isGiantSub(menuItem))) {
			OrderHelper.detachMenuItem(orderMenuItem);

			return true;
		}

		// prune the variant
		final MenuItemVariantEntity variant = orderMenuItem.menuItemVariant;
		// A variant with a null or empty key is never checked, so it cannot cause removal.
		if (
			variant != null
				&& variant.key != null
				&& !variant.key.equals("")
				&& !exceptionHelper.isEnabled(variant)
		) {
			OrderHelper.detachMenuItem(orderMenuItem);

			return true;
		}

		// prune the food items
		if (!OrderHelper.isFlavorableItem(menuItem) || OrderHelper.isPlatter(menuItem) || OrderHelper.isGiantSub(menuItem)) {
			return false;
		}

		// The iterator's remove is used so the list can shrink during the loop without a
		// ConcurrentModificationException.
		for (final Iterator<OrderFoodItemEntity> iter = orderMenuItem.orderFoodItems.iterator(); iter.hasNext();) {
			final OrderFoodItemEntity orderFoodItem = iter.next();
			if (!exceptionHelper.isEnabled(orderFoodItem.foodItem)) {
				OrderHelper.detachFoodItem(orderFoodItem);

				iter.remove();
			}
		}

		// Example: a sandwich whose three food items are all disabled ends with an empty list, so
		// the whole menu item is detached and true is returned.
		if (orderMenuItem.orderFoodItems.size() == 0) {
			OrderHelper.detachMenuItem(orderMenuItem);

			return true;
		}

		// prune the combo
		if (orderMenuItem.orderCombo != null) {
			boolean detachCombo = false;
			for (final Iterator<OrderMenuItemEntity> iter = orderMenuItem.orderCombo.comboOrderMenuItems.iterator(); iter.hasNext();) {
				if (pruneMenuItem(iter.next(), exceptionHelper, flags)) {
					detachCombo = true;

					iter.remove();
				}
			}
			if (detachCombo) {
				OrderHelper.detachCombo(orderMenuItem.orderCombo);
				orderMenuItem.orderCombo = null;
				final OrderMenuItemDao ormid = new OrderMenuItemDao();
				ormid.update(orderMenuItem);
			}
		}

		return false;
	}

	/**
	 * Uses the order's own store for both the exception rules and the catering flag.
	 */
	public static void pruneOrder(final OrderEntity order) {
		final StoreEntity store = order.store;
		final ItemExceptionHelper exceptionHelper = new ItemExceptionHelper(store);
		final FlagHolder flags = buildStoreContext(store);
		for (final Iterator<OrderItemEntity> iter1 = order.orderItems.iterator(); iter1.hasNext();) {
			final OrderItemEntity orderItem = iter1.next();
			for (final Iterator<OrderMenuItemEntity> iter2 = orderItem.orderMenuItems.iterator(); iter2.hasNext();) {
				if (pruneMenuItem(iter2.next(), exceptionHelper, flags)) {
					iter2.remove();
				}
			}
			// An order item left with no menu items is detached and removed. Survivors have their
			// packages normalized, and totals are recalculated once after the loop.
			if (orderItem.orderMenuItems.size() == 0) {
				OrderHelper.detachOrderItem(orderItem);

				iter1.remove();
			} else {
				OrderHelper.normalizePackages(orderItem);
			}
		}

		OrderHelper.recalculateOrder(order);
	}

	/**
	 * Prices the order before and after the store is repopulated from jsonObject, using the same
	 * flags, and shows the conflict screen if the two snapshots differ. For an empty order the
	 * store is still populated, and only the none message follows.
	 */
	public static void updateOrderFromJson(OrderEntity order, JSONObject jsonObject, Activity activity, Handler handler) {
		if (order.orderItems.size() > 0) {
			final FlagHolder flags = buildStoreContext(order.store);
			final OrderInventory inventory = OrderInventory.forOrder(order);
			inventory.computePrices(order.store, "beforeUpdate", flags);

			// populateStore must sit between the two computePrices calls. Otherwise both snapshots
			// would reflect the same store data and no change could show.
			EntityService.getInstance().populateStore(order.store, jsonObject, true);

			inventory.computePrices(order.store, "afterUpdate", flags);

			final ItemAvailability conflictInfo = ItemAvailability.buildComparison(inventory, "beforeUpdate", "afterUpdate", order.store);

			if (conflictInfo.hasAnyChanges()) {
				showConflictScreen(activity, conflictInfo, handler);

				return;
			}
		} else {
			EntityService.getInstance().populateStore(order.store, jsonObject, true);
		}

		final Message msg = new Message();
		msg.obj = ConflictResult.OrderConflictResultNone;
		handler.sendMessage(msg);
	}

	/**
	 * Callback-based variant: reloads the store's item collection, refreshes the inventory's
	 * entities and the order's menu items, then compares prices before and after. The none result
	 * is delivered by calling callback directly on the calling thread.
	 */
	public static void updateOrder(
		final OrderEntity order,
		final Activity activity,
		final Handler.Callback callback
	) {
		if (order.orderItems.size() > 0) {
			Utilities.appendDebugLog("2.Before Order Update :" + Utilities.getOrderSummary(order));
			final FlagHolder flags = buildStoreContext(order.store);
			final OrderInventory inventory = OrderInventory.forOrder(order);
			inventory.computePrices(order.store, "beforeUpdate", flags);

			// refresh the store
			OrderStoreHelper.loadSicForStore(order.store);
			inventory.refreshEntities(order.store.storeItemCollectionEntity);

			// refreshMenuItems runs while holding the order's monitor, so any other code
			// synchronizing on the same order waits for it.
			synchronized (order) {
				OrderHelper.refreshMenuItems(order);
			}

			inventory.computePrices(order.store, "afterUpdate", flags);
			Utilities.appendDebugLog("2.After Order Update :" + Utilities.getOrderSummary(order));
			final ItemAvailability conflictInfo = ItemAvailability.buildComparison(
				inventory,
				"beforeUpdate",
				"afterUpdate",
				order.store
			);

			if (conflictInfo.hasAnyChanges()) {
				Utilities.appendDebugLog("2.Has Conflict :" + conflictInfo.toString());
				// Opening the conflict screen is posted to the UI thread with runOnUiThread, and
				// this method returns without waiting for it.
				activity.runOnUiThread(new Runnable() {
					public final void run() {
						// The Handler is created inside run on the UI thread and forwards every
						// message it receives to callback.
						showConflictScreen(activity, conflictInfo, new Handler() {
							public final void handleMessage(final Message msg) {
								callback.handleMessage(msg);
							}
						});
					}
				});

				return;
			}

			// The order is recalculated only when nothing conflicted; the conflict path returns
			// before reaching this.
			OrderHelper.recalculateOrder(order);
		}

		final Message msg = new Message();
		msg.obj = ConflictResult.OrderConflictResultNone;
		callback.handleMessage(msg);
	}

	/**
	 * The catering flag comes from CheckoutValidator, using the store and the first element of the
	 * session's location pair.
	 */
	public static FlagHolder buildStoreContext(final StoreEntity store) {
		final FlagHolder flags = new FlagHolder();
		flags.enabled = CheckoutValidator.isCateringAllowed(
			store,
			SessionManager.getLocationPair().first
		);

		return flags;
	}
}
