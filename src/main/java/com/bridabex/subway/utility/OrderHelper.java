package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bridabex.subway.R;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.dao.ComboDao;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.dao.FoodItemDao;
import com.bridabex.subway.dao.MenuItemDao;
import com.bridabex.subway.dao.OrderComboEntityDao;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderFoodItemDAO;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.dao.OrderPackageDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.ItemPriceExceptionEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderComboEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.entities.StoreDropOffScheduleEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.ApptWindowPolicy;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.OrderDetailValue;
import com.bridabex.subway.ordering.PortionTotals;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionCache;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.PaymentType;
import com.bridabex.subway.settings.SettingsStore;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and apart from the lazily built categoryLabels
 * map all data lives in the entities passed in, the SessionManager session and the DAOs that
 * persist them.
 */
final public class OrderHelper {
    
    /**
     * Treats a null order, a null item list and an empty item list alike, so callers can test an
     * order that was never created without their own null checks.
     */
    public static boolean isOrderEmpty(OrderEntity order) {
        return order == null || order.orderItems == null || order.orderItems.size() == 0;
    }
    
    /**
     * Exact, case-sensitive match of the menu item's category against six names; Platters,
     * GiantSubs, Salad and all other categories are not sandwiches here, and a null category would
     * throw because equals is called on it.
     */
    public static boolean isSandwichCategory(MenuItemEntity menuItem) {
        return menuItem.category.equals("Sub") || menuItem.category.equals("Breakfast") || menuItem.category.equals("KidsMeal") ||
        menuItem.category.equals("Pizza") ||  menuItem.category.equals("Flatizza") || menuItem.category.equals("Wrap");
    }
    
    /**
     * Every sandwich-category item is flavorable; any other item is flavorable only when its
     * flavorFoodCategories string is non-empty, which is also the test that routes it into the
     * flavorable branch of fillOrderMenuItemPricing.
     */
    public static boolean isFlavorableItem(MenuItemEntity menuItem){
        return OrderHelper.isSandwichCategory(menuItem) || !menuItem.flavorFoodCategories.equals("");
    }

    /**
     * Both lookups need exactly one OrderMenuItem; a single sandwich wins over a single platter,
     * and an order item with zero or several menu items, or one of another category, is named
     * after menuName instead of the item's full name.
     */
    public static void updateDisplayName(OrderItemEntity orderItem, String menuName) {
        // If the OrderItem has only one OrderMenuItem of the Sandwich category then display name is the name of the OrderMenuItem
        OrderMenuItemEntity orderMenuItem = getSingleSandwich(orderItem);
        if (orderMenuItem == null) {
            orderMenuItem = getSinglePlatter(orderItem);
        }
        orderItem.displayName = orderMenuItem != null ? getOrderMenuItemName(orderMenuItem) : menuName;
    }
    
    /**
     * True only when the variant's menuVariant carries the "$3" flag and at least one chosen food
     * item is flagged "$Muffin"; an item without a variant or menuVariant returns false before any
     * food item is read.
     */
    public static boolean hasMuffin(OrderMenuItemEntity orderMenuItem){
        if(orderMenuItem.menuItemVariant != null
        && orderMenuItem.menuItemVariant.menuVariant != null
        && orderMenuItem.menuItemVariant.menuVariant.flags.contains("$3")){
            for(OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems){
                if(orderFoodItem.foodItem.flags.contains("$Muffin"))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Checks run in a set order and the first match wins: salad (chopped or not), muffin, kids
     * meal, pizza, flatizza, wrap, platter, then the plain sub image, so for example a salad that
     * also holds a muffin still gets a salad image.
     */
    public static String getWrappedImageName(OrderMenuItemEntity orderMenuItem) {
        
        if (OrderHelper.isSaladItem(orderMenuItem)){
            if(OrderHelper.hasChoppedFood(orderMenuItem))
                return "myOrder_chopped_salad.png";
            else
                return "wrapped_salad";
        } else if (OrderHelper.hasMuffin(orderMenuItem))
            return "wrapped_muffin";
        else if (OrderHelper.isKidsMeal(orderMenuItem))
            return "wrapped_4inch_sub.png";
        // Every branch above returns, so this chain is reached only for items that are not salads,
        // muffins or kids meals.
        if(OrderHelper.isPizza(orderMenuItem))
          return "wrapped_pizza.png";
        else if(OrderHelper.isFlatizza(orderMenuItem))
            return "wrapped_flatizza_v1.png";
        else if(OrderHelper.isWrap(orderMenuItem))
            return "wrapped_wrap.png";
        else if (OrderHelper.isPlatter(orderMenuItem.menuItem)) {
            // Platter images depend on the menu item's own flags, tested in the order shown; a
            // platter with none of the four flags falls back to the sub platter image.
            String menuFlags = orderMenuItem.menuItem.flags;
            if (menuFlags.contains("$SubPlatter"))
                return "wrapped_subs_platter.png";
            else if (menuFlags.contains("$CookiePlatter"))
                return "wrapped_cookies_platter.png";
            else if (menuFlags.contains("$MeatAndCheesePlatter"))
                return "wrapped_meat_cheese_platter.png";
            else if (menuFlags.contains("$ToppingsPlatter"))
                return "wrapped_toppings_platter.png";
            else
                return "wrapped_subs_platter.png";
        }
        
        // Default for everything that matched no rule above, including sandwiches that have no
        // variant.
        return "wrapped_sub";
    }

    /**
     * Takes the first entry of a comma-separated imageName list and trims it, e.g. "a.png, b.png"
     * gives "a.png"; a name without commas is only trimmed. imageName must not be null.
     */
    public static String getImageName(MenuItemEntity menuItem) {
        
        String imageName = menuItem.imageName;
        if(imageName.contains(","))
            imageName = imageName.split(",")[0];
        
        return imageName.trim();
    }
    
    /**
     * Returns the empty string unless the menu is flagged "$wrapMenu" and the item's own category
     * is not "Wrap"; in that case it returns the image named by the item's "$wrapImage=" flag, or
     * "wraps_sub_v2.png" when no usable name is found.
     */
    public static String getWrapImageName(MenuEntity menu, MenuItemEntity menuItem){       
        String imageName = "";
        if (menu != null && menu.flags != null && menu.flags.contains("$wrapMenu") && !menuItem.category.equals("Wrap")){
            String flags = menuItem.flags;
            String key = "$wrapImage=";
            imageName = "";
            if(flags != null && !TextUtils.isEmpty(flags) && flags.contains(key)){
                // Everything after the key is taken, so an unquoted value runs to the end of the
                // flags string; a quoted value is cut at the next quote, e.g. flags ending in
                // $wrapImage="x.png"$other yield x.png.
                imageName = flags.substring(flags.indexOf(key) + key.length());
               
                if(imageName.length() > 0){
                    imageName = imageName.trim();
                    String quote = "\"";
                    
                    if(imageName.startsWith(quote)){
                        imageName = imageName.substring(1);
                        // The opening quote was already stripped, so this finds the closing one;
                        // when there is none the rest of the string is kept as the name.
                        if(imageName.indexOf(quote) > 0){
                            imageName = imageName.substring(0, imageName.indexOf(quote));
                        }
                    }
                }
            }
            
            // Covers both a key with an empty value and flags without the key at all.
            if (TextUtils.isEmpty(imageName)) {
                imageName = "wraps_sub_v2.png";
            }
        }
    
    return imageName;
    }
    
    /**
     * Decided by the variant's food category, not the menu item's category; no variant gives
     * false, and a variant is expected to have its menuVariant set.
     */
    public static boolean isKidsMeal(OrderMenuItemEntity orderMenuItem) {
        return orderMenuItem.menuItemVariant != null && orderMenuItem.menuItemVariant.menuVariant.foodCategory.equals("KidsMeal");
    }
    
    /**
     * Returns the one OrderMenuItem only when the list holds exactly one entry and its menu item
     * is in a sandwich category; otherwise null.
     */
    public static OrderMenuItemEntity getSingleSandwich(OrderItemEntity orderItem) {
        OrderMenuItemEntity ret = null;
        if (orderItem.orderMenuItems.size() == 1) {
            OrderMenuItemEntity temp = orderItem.orderMenuItems.get(0);
            if (isSandwichCategory(temp.menuItem) == true)
                ret = temp;
        }
        return ret;
    }
    
    public static boolean hasSingleSandwich(OrderItemEntity orderItem) {
        return getSingleSandwich(orderItem) != null;
    }
    
    public static boolean hasSinglePlatter(OrderItemEntity orderItem) {
        return getSinglePlatter(orderItem) != null;
    }
    
    /**
     * Same single-entry rule as getSingleSandwich, but matching the "Platters" category.
     */
    public static OrderMenuItemEntity getSinglePlatter(OrderItemEntity orderItem) {
        OrderMenuItemEntity ret = null;
        if (orderItem.orderMenuItems.size() == 1)
        {
            OrderMenuItemEntity temp = orderItem.orderMenuItems.get(0);
            if (isPlatter(temp.menuItem) == true)
                ret = temp;
        }
        return ret;
    }
    
    /**
     * Derives grandTotal from totalPrice, which recalculateOrder fills first, so calling this
     * alone uses whatever line totals the order already holds. Without a store every charge is
     * zeroed and discounts are reloaded with a null argument.
     */
    public static void recalculateTotals(OrderEntity order) {
        
        if(order.store != null){
            // Worked example: totalPrice 10.00, discountTotal 1.00, salesTax 0.72 and a delivery
            // charge of 2.00 give 11.72, which goes through formatDouble; a 1.50 tip is then added
            // after formatting, giving 13.22.
            double total = order.totalPrice;
    
            if (order.discountTotal != 0){
                total -= order.discountTotal;
            }
    
    
            // The shipping method comes from the order's settings or, failing that, the session
            // settings, and drives both the delivery charge and the tip rule below.
            ShippingMethod shippingMethod = getShippingMethod(order);
            Double delivery = getDeliveryChargeFor(order.store, shippingMethod);
            // A null charge (a zero store charge or a method that carries none) is stored as 0, so
            // a charge left from an earlier shipping method is cleared.
            order.deliveryCharge = delivery != null ? delivery.doubleValue() : 0;
    
            // tips are only kept for shipping methods the store allows them for
            if (!isTipAllowed(order.store, shippingMethod)){
                order.tipTotal = 0;
            }
    
    
    
    
            // salesTax is read from the order as already stored; this method never computes it.
            order.grandTotal = total + order.salesTax;
            // The tip is added after formatDouble, so it does not go through that formatting step.
            order.grandTotal = SessionManager.formatDouble(order.grandTotal + order.deliveryCharge);
    
            if(order.tipTotal != 0)
            order.grandTotal+=order.tipTotal;
        }
        else {
            // Order without a store: tax, discount and grand total are reset before discounts are
            // reloaded, so no amounts from a previous store survive.
            order.salesTax = 0;
            order.discountTotal = 0;
            order.grandTotal = 0;
            EntityService.loadDiscounts(order, null);
        }
    }
    
    /**
     * Rolls prices and calories up from the leaves: getOrderItemSummaries reprices every menu item
     * of an order item and stores the item's totals, which are summed here before
     * recalculateTotals runs and the whole order is saved.
     */
    public static void recalculateOrder(OrderEntity order) {
        // cause line price/calories to be recalced for each item
        double totalPrice = 0;
        int totalCalories = 0;
        
        final List<OrderItemEntity> items = order.orderItems;
        for (OrderItemEntity item : items) {
            // Called for its side effects on item.totalPrice and item.totalCalories; the returned
            // summaries are discarded.
            OrderHelper.getOrderItemSummaries(item, order.store);
            totalPrice += item.totalPrice;
            totalCalories += item.totalCalories;
        }
        order.totalCalories = totalCalories;
        // Only the price sum goes through formatDouble; calories are a plain int sum.
        order.totalPrice = SessionManager.formatDouble(totalPrice);
        recalculateTotals(order);
        // The order is persisted on every recalculation, so callers need not save it afterwards.
        new OrderEntityDao().save(order);
    }

    /**
     * Falls back from the order's own settings to the session settings and finally to pick-up when
     * neither exists.
     */
    public static ShippingMethod getShippingMethod(OrderEntity order) {
        
        ShippingMethod method = ShippingMethod.SWShippingMethodPickUp;
        if (order.settings != null)
            method = order.settings.shippingMethodCode();
        else {
            SettingsEntity settings = SessionManager.getSettings();
            if (settings != null) {
                method = settings.shippingMethodCode();
            }
        }
        return method;
    }
    
    /**
     * Computes calories, not money, for one food item and writes them into totals: regular is the
     * calories of portions covered by the base price, extra those of charged extra portions, total
     * their sum. Example: a 60-calorie veggie with veggie factor 2.0 and no overrides,
     * quantityStyle LMH with quantity 3 and priceStyle 2X: portion 120, priceQty 2.0, one regular
     * and one extra portion, so regular 120, extra 120, total 240.
     */
    private static void applyFoodItemPricing(OrderFoodItemEntity orderFoodItem, double foodPortionFactor, double lfloVeggiePortionFactor, PortionTotals totals, double lfloCondimentPortionFactor, StoreEntity store) {
        // Totals are reset first, because the caller reuses one PortionTotals object for every
        // food item; a zero quantity or missing food item therefore leaves all three at 0 instead
        // of the previous item's values.
        totals.total = totals.regular = totals.extra = 0;
        
        Bounds bounds = new Bounds();
        // loadPortionOverrides writes only fields that are not null, so nulling these two keeps
        // price overrides out; only maxLatitude (from '%' and 'cal%' lines) and minLongitude (from
        // 'cal' lines) can be set by this call.
        bounds.minLatitude = bounds.maxLongitude = null;
        
        loadPortionOverrides(orderFoodItem, bounds, store);
        // Despite its name, price holds the portion percentage from a '%' or 'cal%' override, and
        // portion the absolute calorie value from a 'cal' override; the code below treats NaN in
        // either as no override.
        double price = bounds.maxLatitude;
        double portion = bounds.minLongitude;
        
        int quantity = orderFoodItem.quantity;
        FoodItemEntity foodItem = orderFoodItem.foodItem;
        
        // A zero or negative quantity, or no linked food item, leaves the totals at 0.
        if (quantity > 0 && foodItem != null) {
            double calories = (double)foodItem.calories;
            
            // A 'cal' override wins outright; otherwise the portion's calories are the item's
            // calories times either the percentage override or, without one, the group's portion
            // factor.
            if (Double.isNaN(portion)) {
                if (Double.isNaN(price)) {
                    // Food items without a group use their raw calories, which amounts to a factor
                    // of 1.
                    if (foodItem.group == null) {
                        portion = calories;
                    }
                    else {
                        // Group "veggie" uses the variant's veggie factor, "extra" the extra
                        // factor, and every other group the general portion factor.
                        if (foodItem.group.equals("veggie")) {
                            price = lfloVeggiePortionFactor;
                        }
                        else if (foodItem.group.equals("extra")) {
                            price = lfloCondimentPortionFactor;
                        }
                        else {
                            price = foodPortionFactor;
                        }
                        
                        portion = calories * price;
                    }
                }
                else {
                    portion = calories * price;
                }
            }
            
            // priceQty converts the chosen quantity into portions eaten, e.g. under LMH quantity 1
            // counts 0.5 portion, quantity 3 counts 2.0 and anything else 1.0.
            double priceQty = 0.0;
            // Deluxe meat counts as 1.5 portions regardless of quantity or quantity style.
            if (isDeluxeMeatItem(orderFoodItem)) {
                priceQty = 1.5;
            }
            else if (orderFoodItem.quantityStyle.equals("LMH")) {
                if (quantity == 1)
                    priceQty = 0.5;
                else if (quantity == 3)
                    priceQty = 2.0;
                else
                    priceQty = 1.0;
            }
            else {
                // "SDT" counts the raw quantity as portions, e.g. quantity 3 is 3 portions.
                if (orderFoodItem.quantityStyle.equals("SDT"))
                    priceQty = (double)quantity;
                else {
                    // For "2X" and "1-2" only quantity 2 doubles; every other style or quantity
                    // counts as one portion.
                    if ((orderFoodItem.quantityStyle.equals("2X") || orderFoodItem.quantityStyle.equals("1-2")) && quantity == 2)
                        priceQty = 2.0;
                    else
                        priceQty = 1.0;
                }
            }
            
            // regQty portions belong to the base price and xtraPriceQty portions are charged as
            // extras; an empty priceStyle or any unlisted style keeps every portion regular.
            double regQty = priceQty;
            double xtraPriceQty = 0.0;
            if (orderFoodItem.priceStyle.equals("")) {
                regQty = priceQty;
            }
            else if (orderFoodItem.priceStyle.equals("2X")) {
                regQty = 1.0;
                xtraPriceQty = priceQty - 1;
            }
            else if (orderFoodItem.priceStyle.equals("1X2X")) {
                regQty = 0.0;
                xtraPriceQty = priceQty;
            }
            else if (orderFoodItem.priceStyle.equals("3X")) {
                if (priceQty <= 2)
                    regQty = priceQty;
                else {
                    xtraPriceQty = priceQty - 2;
                    regQty = 2.0;
                }
            }
            
            // Each part is rounded to a whole calorie with Math.rint, where halves go to the even
            // neighbour, and total is the sum of the already rounded parts.
            totals.regular = (int)Math.rint(regQty * portion);
            totals.extra = (int)Math.rint(xtraPriceQty * portion);
            totals.total = (int)Math.rint(totals.regular + totals.extra);
        }
    }
    
    /**
     * A missing store is treated as a programming error and throws; otherwise the cache answers
     * with the exception value for this item key and price property, which callers read as no
     * exception when it is NaN.
     */
    private static double lookupPriceException(String key, String priceProp, StoreEntity store) {
        if (store == null)
            throw new RuntimeException(String.format("Store must be assigned to lookup price exceptions! itemKey=%s", key));
        
        return ItemExceptionCache.getInstance().getPriceValue(store, key, priceProp);
    }
    
    /**
     * Returns the configured price unless priceProp is non-empty and the store has a non-NaN
     * exception for this key and property. Example: configured 5.00 with an exception of 4.50
     * returns 4.50; without an exception, or with an empty priceProp, it returns 5.00.
     */
    private static double lookupPriceOverride(String key, double price, String priceProp, StoreEntity store) {
        // Get the current price for the item/combo
        if (!priceProp.equals("")) {
            // Check for price exceptions that match the current key
            final double priceException = lookupPriceException(key, priceProp, store);
            if (!Double.isNaN(priceException)) {
                // We found it! Use this specific price in place of the configured price
                price = priceException;
            }
        }
        return price;
    }
    
    /**
     * Resolves a price by precedence. For an OrderFoodItemEntity it is the computed food price.
     * Otherwise a store exception for key and column wins, then the column's raw value read by
     * reflection, which a variant base price (the variant's own price or its exception) replaces
     * when that is a number. A column that cannot be read yields NaN. item must not be null.
     */
    public static double getItemPrice(Object item, MenuItemVariantEntity variant, String key, String column, StoreEntity store) {
        
        // Get the current price for the item
        if (item == null)
            throw new AssertionError("item == null");
        
        double price = Double.NaN;
        double basePrice = Double.NaN;
        
        if (item instanceof OrderFoodItemEntity) {
            // FoodItem price
            final OrderFoodItemEntity orderFoodItem = (OrderFoodItemEntity)item;
            
            // Extract prerequisites
            int flags = Flags.flagNone;
            // Salad and pizza flags apply only when the food item is attached to a menu item; a
            // detached item is priced with no flags.
            if (orderFoodItem.orderMenuItem != null) 
                flags = getPriceFlags(orderFoodItem.orderMenuItem);
            
            // Portion factors come from the parent menu item's variant and default to 1.0 each
            // when there is no variant.
            Ratios ratios = new Ratios();
            OrderHelper.loadPortionFactors(orderFoodItem.orderMenuItem, ratios);
            
            boolean isDeluxe = isDeluxeMeatItem(orderFoodItem);
            
            // Compute the resulting price
            price = computeFoodItemPrice(orderFoodItem, flags,
                    ratios.offsetX, ratios.offsetY, ratios.offsetZ, isDeluxe, store);
        }
        else if (item instanceof MenuItemEntity && variant != null && !variant.key.equals("")) {
            // Lookup the price override for the menu item variant; used below when no price exception exists
            basePrice = lookupPriceOverride(variant.key, variant.price, "price", store);
        }
        
        // Menu items and combos always reach this block, because price is only set in the food
        // item branch above; a food item reaches it only when its computed price is NaN.
        if (Double.isNaN(price)) {
            // Lookup the price override for the menu item/combo
            price = lookupPriceException(key, column, store);
            if (Double.isNaN(price)) {
                // Lookup the raw price property from the specified column
                Double value = ReflectionHelper.getDoubleValue(item, column);
                price = value == null ? Double.NaN : value;
                
                // The variant price beats the raw column value but not a store exception looked up
                // under the item key.
                if (!Double.isNaN(basePrice)) {
                    // If the variant price override is valid, use it in place of the configured price
                    price = basePrice;
                }
            }
        }

        return price;
    }
    
    /**
     * Builds the bitmask that pricing and sorting test: flagTwo marks a salad variant and flagFour
     * a pizza variant; every other item gets flagNone.
     */
    public static int getPriceFlags(OrderMenuItemEntity orderMenuItem) {
        int retVal = Flags.flagNone;
        
        if (isSaladItem(orderMenuItem))
            retVal |= Flags.flagTwo;
        if (isPizza(orderMenuItem)) {
            retVal |= Flags.flagFour;
        }
        return retVal;
    }
    
    /**
     * Returns 0 when the food item is detached or its priceStyle is empty, meaning it is included
     * in the base price; otherwise it prices the item with the portion factor for its group, using
     * the same group split as applyFoodItemPricing.
     */
    private static double computeFoodItemPrice(OrderFoodItemEntity orderFoodItem, int flags, double recipePortionFactor, double veggiePortionFactor, double extraPortionFactor, boolean isDeluxe, StoreEntity store) {
    	
    	
        double price = 0d;
        if (orderFoodItem.orderMenuItem != null && !orderFoodItem.priceStyle.equals("")) {
            boolean isVeggie = orderFoodItem.foodItem.group.equals("veggie");
            boolean isExtra = orderFoodItem.foodItem.group.equals("extra");
            price = isVeggie ? computeFoodPrice(orderFoodItem, flags, veggiePortionFactor, isDeluxe, store) 
            		: isExtra ? computeFoodPrice(orderFoodItem, flags, extraPortionFactor, isDeluxe, store) 
            				: computeFoodPrice(orderFoodItem, flags, recipePortionFactor, isDeluxe, store);
        }
        return price;
    }
    
    /**
     * Copies the variant's general, veggie and extra portion factors into the scale fields, or 1.0
     * each without a variant, and mirrors them into the offset fields; the pricing calls read the
     * offset fields and the calorie calculation reads the scale fields.
     */
    private static void loadPortionFactors(OrderMenuItemEntity orderMenuItem, Ratios ratios) {
        ratios.scaleX = ratios.scaleY = ratios.scaleZ = 1.0;
        if (orderMenuItem.menuItemVariant != null){
            ratios.scaleX = orderMenuItem.menuItemVariant.menuVariant.portionFactor;
            ratios.scaleY = orderMenuItem.menuItemVariant.menuVariant.veggiePortionFactor;
            ratios.scaleZ = orderMenuItem.menuItemVariant.menuVariant.extraPortionFactor;
        }
    
        ratios.offsetX = ratios.scaleX;
        ratios.offsetY = ratios.scaleY;
        ratios.offsetZ = ratios.scaleZ;
    }
    
    /**
     * Applies portion override lines to whichever Bounds fields the caller left non-null, so
     * pricing and calorie code share one parser. A store price exception with a portion string
     * replaces the food item's own portion string entirely.
     */
    private static void loadPortionOverrides(OrderFoodItemEntity orderFoodItem, Bounds bounds, StoreEntity store) {
        String portionInfo = orderFoodItem.foodItem.portion;
        ItemPriceExceptionEntity priceException = ItemExceptionCache.getInstance().getPriceException(store, orderFoodItem.foodItem.key);
        if (priceException != null && priceException.portion != null){
            portionInfo = priceException.portion;
        }
    
        if (portionInfo != null && !portionInfo.equals("")) {
            // One override per line in the form condition,branch,value; lines that do not split
            // into exactly three comma-separated parts are ignored, and a later matching line
            // overwrites an earlier one.
            String overRides[] = portionInfo.split("\n");
            for (String portionOverride : overRides) {
                String segments[] = portionOverride.split(",");
                if (segments.length == 3) {
                    String condition = segments[0];
                    String branch = segments[1];
                    String value = segments[2];
                    // A condition starting with "$" is a flag looked for in the variant's flags;
                    // otherwise it is a ";"-separated list of variant keys, e.g. "A;B,cal,90" sets
                    // 90 calories when the variant key is A or B.
                    boolean isVariantCondition = condition.startsWith("$");
                    boolean isMatch = false;
                    // Without a menu item or variant nothing matches, so such food items never
                    // receive overrides.
                    if (orderFoodItem.orderMenuItem != null && orderFoodItem.orderMenuItem.menuItemVariant != null) {
                        if (isVariantCondition && orderFoodItem.orderMenuItem.menuItemVariant.menuVariant.flags.contains(condition))
                            isMatch = true;
                        else if (!isVariantCondition) {
                            final String keys[] = condition.split(";");
                            for (String key : keys) {
                                if (key.equals(orderFoodItem.orderMenuItem.menuItemVariant.menuVariant.key)) {
                                    isMatch = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isMatch) {
                        // "%" sets both the price factor and the calorie factor, "price" a flat
                        // price, "price%" only the price factor, "cal" flat calories and "cal%"
                        // only the calorie factor; Double.valueOf throws NumberFormatException on
                        // a malformed value.
                        if (branch.equals("%")) {
                            if (bounds.minLatitude != null)
                                bounds.minLatitude = Double.valueOf(value);
                            if (bounds.maxLatitude != null)
                                bounds.maxLatitude = Double.valueOf(value);
                        }
                        else if (branch.equals("price")) {
                            if (bounds.maxLongitude != null)
                                bounds.maxLongitude = Double.valueOf(value);
                        }
                        else if (branch.equals("price%")) {
                            if (bounds.minLatitude != null)
                                bounds.minLatitude = Double.valueOf(value);
                        }
                        else if (branch.equals("cal")) {
                            if (bounds.minLongitude != null)
                                bounds.minLongitude = Double.valueOf(value);
                        }
                        else if (branch.equals("cal%")) {
                            if (bounds.maxLatitude != null)
                                bounds.maxLatitude = Double.valueOf(value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A flat override price is charged per portion as qty times price; without one the charge is
     * qty times portion factor times base price, e.g. 2 extra portions at factor 1.0 and base 0.75
     * cost 1.50.
     */
    private static double computePortionPrice(double basePrice, double portion, double price, double qty) {
        double portionPrice = 0.0;
        if (!Double.isNaN(price))
            portionPrice = qty * price;
        else {
            portionPrice = qty * portion * basePrice;
        }
    
        return portionPrice;
    }
    
    /**
     * Returns the extra charge for one food item; 0 when the quantity is not positive, priceStyle
     * is null, or the style's included portions are not exceeded. It reads only the flat price and
     * price factor overrides, and the portion factor falls back to the group default passed in.
     */
    private static double computeFoodPrice(OrderFoodItemEntity orderFoodItem, int flags, double defaultPortion, boolean isDeluxe, StoreEntity store) {
        int quantity = orderFoodItem.quantity;
        String priceStyle = orderFoodItem.priceStyle;
        
        Bounds bounds = new Bounds();
        // Nulling the calorie fields keeps loadPortionOverrides from writing calorie overrides
        // into this Bounds.
        bounds.maxLatitude = bounds.minLongitude = null;
        loadPortionOverrides(orderFoodItem, bounds, store);
        double portionPrice = bounds.maxLongitude;
        double portionScale = bounds.minLatitude;
        
        // No '%' or 'price%' override matched, so the group's default factor from the variant is
        // used.
        if (Double.isNaN(portionScale))
            portionScale = defaultPortion;
        
        // A zero quantity means the ingredient was not chosen and costs nothing.
        if (quantity > 0 && priceStyle != null) {
            double basePrice = orderFoodItem.foodItem.price;
            String baseKey = "price";
            
            // For pizza items with a pizzaVariant, the pizza base price and its own exception
            // property replace the plain price.
            if (((Flags.flagFour & flags) != 0) && orderFoodItem.foodItem.pizzaVariant != null) {
                basePrice = orderFoodItem.foodItem.pizzaVariant.price;
                baseKey = "pizzaVariant.price";
            }
            
            // A store exception for the food item's key replaces the base price before any
            // quantity math.
            basePrice = lookupPriceOverride(orderFoodItem.foodItem.key, basePrice, baseKey, store);
            
            // Deluxe meat ignores priceStyle and charges exactly one portion at the deluxe price,
            // which is itself subject to a "deluxePrice" exception.
            if (isDeluxe) {
                double deluxePrice = orderFoodItem.foodItem.deluxePrice;
                basePrice = lookupPriceOverride(orderFoodItem.foodItem.key, deluxePrice, "deluxePrice", store);
                return computePortionPrice(basePrice, portionScale, portionPrice, 1);
            }
            else 
            {
                // "2X" charges every portion beyond the first and "3X" every portion beyond the
                // second, both through computePortionPrice; "1X2X" charges the whole quantity and
                // does not use the flat-price override. Example: 2X with quantity 3, factor 1.0
                // and base 0.50 costs 1.00, while quantity 1 costs nothing.
                if (priceStyle.equals("2X")) {
                    if (quantity > 1)
                        return computePortionPrice(basePrice, portionScale, portionPrice, quantity - 1);
                }
                else if (priceStyle.equals("1X2X"))
                    return quantity * portionScale * basePrice;
                else if (orderFoodItem.priceStyle.equals("3X")) {
                    if (quantity > 2)
                        return computePortionPrice(basePrice, portionScale, portionPrice, quantity - 2);
                }
            }
        }
        
        // Reached for quantities still within the included portions and for any other priceStyle.
        return 0;
    }
    
    /**
     * Fills summary with display rows and writes itemPrice, totalItemPrice/totalItemCalories (one
     * unit) and totalPrice/totalCalories (whole line) onto the menu item. Items take one of four
     * paths: simple items, items with flavor categories, platters and giant subs (which recurse
     * into their children), and made-to-order items priced food item by food item plus any combo.
     * method 1 also lists food items that cost nothing.
     */
    public static void fillOrderMenuItemPricing(OrderMenuItemEntity orderMenuItem, ItemSummary summary, int method, StoreEntity store) {
        // Nothing is written for a null item or one without a menu item, so the caller's sums keep
        // whatever totals that item held before.
        if (orderMenuItem == null || orderMenuItem.menuItem == null)
            return;
        int lineItemCalories = 0;
        int priceFlags = getPriceFlags(orderMenuItem);
        double lineItemPrice = 0.0;
        // Every caller in this class passes 1, directly or through the recursion below, so free
        // ingredients appear in summary.details.
        final boolean touchPrice = method == 1;
        final boolean isSandwichCat = isSandwichCategory(orderMenuItem.menuItem);
        summary.isSandwich = isSandwichCat;
        // Extract pricing data
        Ratios portionFactors = new Ratios();
        OrderHelper.loadPortionFactors(orderMenuItem, portionFactors);
        
        // Base price: the menu item's price with its exception when there is no variant or the
        // variant's price is NaN, otherwise getVariantPrice, which reads the variant's price
        // column. It is stored as itemPrice before any branch runs.
        double price = orderMenuItem.menuItemVariant == null || Double.isNaN(orderMenuItem.menuItemVariant.price)
                ? lookupPriceOverride(orderMenuItem.menuItem.key, orderMenuItem.menuItem.price, "price", store) 
                        : getVariantPrice(orderMenuItem.menuItem, orderMenuItem.menuItemVariant, store);
        orderMenuItem.itemPrice = price;
        
        // Get the menuItem/quantity and determine if this is a compound item (eg. platter)
        MenuItemEntity menuItem = orderMenuItem.menuItem;
        int orderMenuItemQty = orderMenuItem.quantity;
        
        // Platters and giant subs are priced as their own base price plus child rows, never from
        // food items.
        final boolean isComplexItem = isPlatter(menuItem) || isGiantSub(menuItem);
        
        // Simple item: price and calories are the menu item's own, times quantity, e.g. 1.29 and
        // 150 with quantity 2 give 2.58 and 300 for the line.
        if (!isFlavorableItem(menuItem) && !isComplexItem) {
            // Simple MenuItem
            int calories = menuItem.calories;
            
            // Instantiate the orderDetailValue
            final String format = getOrderMenuItemName(orderMenuItem);
            summary.baseValue = new OrderDetailValue(0, format, price, calories, orderMenuItemQty);
            
            // Recalc calories/price for simple item
            lineItemCalories += calories * orderMenuItemQty;
            lineItemPrice += price * orderMenuItemQty;
        }
        else if(!menuItem.flavorFoodCategories.equals("")){
    
            //isFlavorable
    
            int calories = 0;
            // Flavorable path, tested before the platter path, so any item with flavor categories
            // lands here: calories come from each chosen food item scaled to the menu item's
            // serving size, while the price stays the base price.
            if(orderMenuItem.orderFoodItems != null){
                for(OrderFoodItemEntity foodItem : orderMenuItem.orderFoodItems){
                    // Each food item's scaled calories count once per unit of its own quantity.
                    calories += getFoodCalories(menuItem, foodItem.foodItem) * ((int) foodItem.quantity);
                }
            }
        
    
            //calculate calories and set value for orderDetailString
            FoodItemEntity singleFoodItem = getSingleFoodItem(orderMenuItem);
            // Instantiate the orderDetailValue
            final String orderDetailString = singleFoodItem != null
                    ? String.format("%s - %s", orderMenuItem.menuItem.displayName, singleFoodItem.displayName)
                    : orderMenuItem.menuItem.displayName;
            
            // The row label becomes "menu item - food item" only when exactly one food item was
            // chosen.
            summary.baseValue = new OrderDetailValue(0, orderDetailString, price, calories, orderMenuItemQty);
            
            
            // Recalc calories/price for simple item
            lineItemCalories += calories * orderMenuItemQty;
            // The line totals multiply by quantity, while totalItemPrice and totalItemCalories
            // keep single-unit values.
            lineItemPrice += price * orderMenuItem.quantity;
            orderMenuItem.totalItemCalories = calories;
            orderMenuItem.totalItemPrice = price;
            
        }
        else if (isComplexItem) {
            // Each child is priced recursively first so its totalCalories is current; only
            // calories are summed, since the platter's price is its own base price.
            List<OrderDetailValue> details = new ArrayList<OrderDetailValue>(orderMenuItem.childOrderMenuItems.size());
            // Platter
            // sortByField sorts the list in place.
            CollectionUtils.sortByField(orderMenuItem.childOrderMenuItems, "position");
            // Children are listed in position order, and that order stays on the entity.
            for (OrderMenuItemEntity orderChildMenuItem : orderMenuItem.childOrderMenuItems) {
                ItemSummary itemSummary = new ItemSummary();
                OrderHelper.fillOrderMenuItemPricing(orderChildMenuItem, itemSummary, method, store);
                lineItemCalories += orderChildMenuItem.totalCalories;
                
                // Instantiate the orderDetailValue
                final String format = orderChildMenuItem.menuItem.displayName;
                
                // Child rows show name and quantity with zero price and zero calories, and carry
                // valueType 4.
                OrderDetailValue orderDetailValue = OrderDetailValue.create(format, 0, 0, orderChildMenuItem.quantity);
                orderDetailValue.valueType = 4;
                details.add(orderDetailValue);
            }
            
        	if(isGiantSub(menuItem)){
        		
        	}
            summary.childDetails = details;
            final String name = getOrderMenuItemName(orderMenuItem);
            // The platter's summary row carries one unit's price and the children's summed
            // calories.
            summary.baseValue = OrderDetailValue.create(name, price, lineItemCalories, 1);
            orderMenuItem.totalItemCalories = lineItemCalories;
            // totalItemCalories keeps one platter's calories; the line figure is multiplied by
            // quantity only after that assignment.
            lineItemCalories *= orderMenuItemQty;
            orderMenuItem.totalItemPrice = price;
            lineItemPrice += price * orderMenuItem.quantity;
        }
        else {
            // This is a sandwich or salad or pizza..complex item (ie. made to order)
            
            PortionTotals portionTotals = new PortionTotals();
            
            int calories = 0;
            // Made-to-order path: lineItemPrice starts at one unit's base price and accumulates
            // every food item charge and the combo before being multiplied by quantity.
            lineItemPrice += price;
            
            // Recompute calories/price for each food item
            final List<OrderFoodItemEntity> orderedFoodItems = sortFoodItems(orderMenuItem.orderFoodItems, priceFlags);
            // details, extras and comboItems are rebuilt on every call, so repeated pricing does
            // not accumulate rows.
            summary.details = touchPrice ? new ArrayList<OrderDetailValue>(orderedFoodItems.size()) : new ArrayList<OrderDetailValue>(6);
            summary.extras = new ArrayList<OrderDetailValue>(6);
            summary.comboItems = new ArrayList<OrderDetailValue>(2);
            for (OrderFoodItemEntity orderFoodItem : orderedFoodItems) {
                // Items with zero quantity or no food item are skipped entirely and keep their
                // previous price and calories.
                if (orderFoodItem.quantity > 0 && orderFoodItem.foodItem != null) {
                    // Make sure the orderFoodItem has the orderMenuItem so we can drill up to the containing order
                    final boolean isDeluxe = isDeluxeMeatItem(orderFoodItem);
                    // The back link is set before pricing because computeFoodItemPrice returns 0
                    // for a food item without an orderMenuItem. applyFoodItemPricing then fills
                    // portionTotals with this item's calories, replacing the previous item's
                    // values.
                    orderFoodItem.orderMenuItem = orderMenuItem;
                    
                    // Extract the item's pricing overrides (incl. portion)
                    OrderHelper.applyFoodItemPricing(orderFoodItem, portionFactors.scaleX, portionFactors.scaleY, portionTotals, portionFactors.scaleZ, store);
                    
                    // Compute the final item price
                    double foodItemPrice = computeFoodItemPrice(orderFoodItem, priceFlags, portionFactors.offsetX, portionFactors.offsetY, portionFactors.offsetZ, isDeluxe, store);
                    // A charge of exactly 0 marks a free, included ingredient; any non-zero
                    // charge, even one from an override, makes it an extra.
                    boolean isFreeItem = foodItemPrice == 0;
                    
                    // With touchPrice every ingredient gets a details row; otherwise only charged
                    // ones do.
                    if (touchPrice || !isFreeItem) {
                        
                        // Assign formatted item quantities (LMH, 2X)
                        int orderType = isFreeItem ? 1 : 2;
                        // Row type 1 marks a free ingredient and 2 a charged one; this row shows
                        // the item's full calories.
                        OrderDetailValue detailValue = new OrderDetailValue(orderType, orderFoodItem.foodItem.displayName, foodItemPrice, portionTotals.total, 1, orderFoodItem, isDeluxe);
                        int orderFoodQnty = orderFoodItem.quantity;
                        String style = orderFoodItem.quantityStyle;
                        int valueType = 0;
                        // valueType records the chosen amount: 1 for LMH quantity 1, 3 for LMH
                        // quantity 3, 2 for quantity 2 under 2X or 1-2, and 0 in every other case.
                        if (style.equals("LMH")) {
                            if (orderFoodQnty == 1)
                                valueType = 1;
                            else if (orderFoodQnty == 3)
                                valueType = 3;
                        }
                        else if (style.equals("2X") || style.equals("1-2")) {
                            if (orderFoodQnty == 2)
                                valueType = 2;
                        }
                        
                        detailValue.valueType = valueType;
                        detailValue.foodItem = orderFoodItem;
                        summary.details.add(detailValue);
                        // The base row's calories include free ingredients in full but only the
                        // regular portions of charged ones; the calories of the extra portions go
                        // on the separate extras row built below.
                        if (isFreeItem) {
                            // Only the calories...no charges for this ingredient
                            calories += portionTotals.total;
                        }
                        else {
                            // Both price and calories
                            calories += portionTotals.regular;
                            detailValue = new OrderDetailValue(2, orderFoodItem.foodItem.displayName, foodItemPrice, portionTotals.extra, 1, orderFoodItem, isDeluxe);
                            detailValue.valueType = valueType;
                            detailValue.foodItem = orderFoodItem;
                            summary.extras.add(detailValue);
                        }
                    }
                    
                    // Count every food item (including no-charge items) in the line totals and update the orderFoodItem price/calories
                    orderFoodItem.price = foodItemPrice;
                    // Food item price and calories are stored on the entity and always added to
                    // the line, whether or not a row was shown for the item.
                    orderFoodItem.calories = portionTotals.total;
                    lineItemPrice += foodItemPrice;
                    lineItemCalories += portionTotals.total;
                }
            }
            
            // Base Price entry for the item
            final String name = getOrderMenuItemName(orderMenuItem);
            // The base row shows one unit's base price and the calories gathered above; combo
            // items are not included in it.
            summary.baseValue = new OrderDetailValue(0, name, price, calories, 1);
            
            OrderComboEntity orderCombo = orderMenuItem.orderCombo;
            // A meal combo adds the combo's own price plus each combo item's combo price, all
            // subject to store exceptions.
            if (orderCombo != null) {

                double comboPrice = 0.0;
                // Without a combo definition comboPrice starts at 0 and no comboValue row is set,
                // but the combo items are still priced and added.
                if (orderCombo.combo != null) {
                    comboPrice = lookupPriceOverride(orderCombo.combo.key, orderCombo.combo.price, "price", store);
                    orderCombo.price = comboPrice;
                    OrderDetailValue orderDetailValue = new OrderDetailValue(3, "Meal", comboPrice, 0, 1);
                    summary.comboValue = orderDetailValue;
                    }

                String comboPriceKey;
                String comboKey;
                // The kids meal combo reads its item prices from a different menu item column and
                // exception property than other combos.
                if(orderCombo.combo != null && orderCombo.combo.key.equals("KidsMealCombo")) {
                    comboPriceKey = "kidsCombo.price";
                    comboKey = "kidsComboPrice";
                }
                else {
                    comboPriceKey = "comboPrice";
                    comboKey = "comboPrice";
                }
                
                for (OrderMenuItemEntity comboOrderItem : orderCombo.comboOrderMenuItems) {
                    if (comboOrderItem != null) {
                            String format = comboOrderItem == null ? "" : comboOrderItem.menuItem.displayName;
                            if (comboOrderItem != null && comboOrderItem.orderFoodItems != null && comboOrderItem.orderFoodItems.size() > 0)
                                format = String.format("%s - %s", format, comboOrderItem.orderFoodItems.get(0).foodItem.displayName);
    						MenuItemEntity comboMenuItem = comboOrderItem.menuItem;
    						// The combo item price is read from the menu item by reflection; a
    						// missing value is logged and counted as 0, so the line still totals.
    						Double doubleValue = ReflectionHelper.getDoubleValue(comboMenuItem, comboPriceKey);
    						if(doubleValue == null) {
    							Logger.logError("Unable to retrieve comboPrice from menuItem: %s, with comboPriceKey: %s", comboMenuItem.key, comboPriceKey);
    							doubleValue = 0D;
    						}
    						double comboPriceValue = lookupPriceOverride(comboMenuItem.key, doubleValue, comboKey, store);
    						
    						double amount = comboPriceValue;
                            comboPrice += amount;
                            int itemCalories = comboMenuItem.calories;
                            comboOrderItem.totalPrice = comboPriceValue;
    						// Combo item calories are the menu item's own plus each food item's;
    						// fountain drinks are scaled to the menu item's serving size instead
    						// of using their raw calories.
    						if (comboOrderItem.orderFoodItems != null && comboOrderItem.orderFoodItems.size() > 0) {
                                for (OrderFoodItemEntity orderFoodItem : comboOrderItem.orderFoodItems) {
                                    int baseCalories = orderFoodItem.foodItem.calories;
                                    if (orderFoodItem.foodItem.category2.equals("Fountain"))
                                        baseCalories = getFoodCalories(comboMenuItem, orderFoodItem.foodItem);

                                    itemCalories += baseCalories;
                                }
                            }
    						comboOrderItem.totalCalories = itemCalories;
                            lineItemCalories += itemCalories;
                            OrderDetailValue orderDetailValue = new OrderDetailValue(4, format, amount, itemCalories, 1);

                            summary.comboItems.add(orderDetailValue);
                        }
                    }
                // The combo is added once per unit, so it is multiplied by the quantity below
                // along with the rest of the line.
                lineItemPrice += comboPrice;
                }

            orderMenuItem.totalItemCalories = lineItemCalories;
            orderMenuItem.totalItemPrice = lineItemPrice;
            lineItemCalories *= orderMenuItemQty;
            
            
            lineItemPrice *= orderMenuItemQty;
            
        }
        // Sandwich-category and complex items report one unit's figures in the summary; every
        // other item reports the whole line.
        if(isSandwichCat || isComplexItem){
            summary.totalPrice = orderMenuItem.totalItemPrice;
            summary.totalCalories = orderMenuItem.totalItemCalories;
            
        } else{
            summary.totalPrice = lineItemPrice;
            summary.totalCalories = lineItemCalories;
        }
        // totalPrice is the line total for the whole quantity, which getOrderItemSummaries sums
        // into the order item.
        orderMenuItem.totalPrice = SessionManager.formatDouble(lineItemPrice);
        orderMenuItem.totalCalories = lineItemCalories;
    }
    
    /**
     * Requires the store not to opt out with "$NoDeluxeMeat" and the menu item to offer
     * "$DeluxeMeat".
     */
    public static boolean isDeluxeMeatAvailable(StoreEntity store, MenuItemEntity menuItem){
        return !store.flags.contains("$NoDeluxeMeat") && menuItem.flags.contains("$DeluxeMeat");
    }
    
    /**
     * Only meat with a deluxe price that is neither NaN nor zero qualifies.
     */
    public static boolean hasDeluxePrice(FoodItemEntity foodItem){
        return foodItem.group.equals("meat") && !Double.isNaN(foodItem.deluxePrice) && foodItem.deluxePrice != 0.0;
    }
    /**
     * Reads the flag on the ordered food item, so deluxe pricing follows the choice made for this
     * item; a null flags string means not deluxe.
     */
    public static boolean isDeluxeMeatItem(OrderFoodItemEntity orderFoodItem) {
        return orderFoodItem.flags != null && orderFoodItem.flags.contains("$DeluxeMeat");
    }

    public static boolean isPlatter(MenuItemEntity menuItem) {
        return menuItem.category.equals("Platters");
    }

    public static boolean isGiantSub(MenuItemEntity menuItem){
        return menuItem.category.equals("GiantSubs");
    }

    /**
     * Always prices with method 1, so the summary lists free ingredients too; the menu item's
     * totals are updated as a side effect.
     */
    public static ItemSummary getOrderMenuItemSummary(OrderMenuItemEntity orderMenuItem, StoreEntity store) {
        ItemSummary ret = new ItemSummary();
        OrderHelper.fillOrderMenuItemPricing(orderMenuItem, ret, 1, store);
        return ret;
    }
    
    /**
     * Plain alias of getOrderMenuItemSummary.
     */
    public static ItemSummary getMenuItemSummary(OrderMenuItemEntity orderMenuItem, StoreEntity store) {
        return getOrderMenuItemSummary(orderMenuItem, store);
    }

    /**
     * Reprices every menu item of the order item and writes the summed price and calories back
     * onto it. Packaged members are skipped and the package items in orderPackages are priced
     * instead, so a packaged quantity is not counted twice.
     */
    public static List<ItemSummary> getOrderItemSummaries(OrderItemEntity orderItem, StoreEntity store) {
        List<ItemSummary> ret = new ArrayList<ItemSummary>();
        double tempPrice = 0.0;
        int tempCalories = 0;
        for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
            // isPackaged is true for package members (packageQuantity 0), whose units are
            // represented by the package items below.
            if (!OrderHelper.isPackaged(orderMenuItem.menuItem)) {
                ret.add(OrderHelper.getMenuItemSummary(orderMenuItem, store));
                tempPrice += orderMenuItem.totalPrice;
                tempCalories += orderMenuItem.totalCalories;
            }
        }
        // Packages are optional; a null or empty list adds nothing.
        if (orderItem.orderPackages != null && orderItem.orderPackages.size() > 0) {
            for (OrderPackageEntity orderPackage : orderItem.orderPackages) {
                for (OrderMenuItemEntity orderMenuItem : orderPackage.packageOrderMenuItems) {
                    ret.add(OrderHelper.getMenuItemSummary(orderMenuItem, store));
                    tempPrice += orderMenuItem.totalPrice;
                    tempCalories += orderMenuItem.totalCalories;
                }
            }
        }
        // Returned summaries follow that order: plain items first, then package items package by
        // package.
        orderItem.totalPrice = SessionManager.formatDouble(tempPrice);
        orderItem.totalCalories = tempCalories;
        return ret;
    }
    
    /**
     * Shows the grand total once computed; a grandTotal of exactly 0, as recalculateTotals leaves
     * it without a store, falls back to totalPrice.
     */
    public static String getGrandTotalText(OrderEntity order) {
        double amount = order.grandTotal != 0 ? order.grandTotal : order.totalPrice;
        return SessionManager.formatPrice(amount);
    }
    
    /**
     * With a variant, the variant's displayName goes before or after the item name according to
     * fullNameFormat: "before" gives "V Item", "after" gives "Item V", and any other format keeps
     * the item name alone. A variant without a menuVariant also keeps the item name.
     */
    public static String getFullName(MenuItemEntity menuItem, MenuItemVariantEntity menuItemVariant) {
        String ret = menuItem.displayName;
        if (menuItemVariant == null) {
            return ret;
        }else {
            MenuVariantEntity menuVariant = menuItemVariant.menuVariant;
            if (menuVariant != null) {
                String ret2 = menuItemVariant.menuVariant.displayName;
                if (menuVariant.fullNameFormat.equals("before"))
                    ret = String.format("%s %s", ret2, ret);
                else if (menuVariant.fullNameFormat.equals("after"))
                    ret = String.format("%s %s", ret, ret2);
            }
            return ret;
        }
    }

    /**
     * Full name of an ordered item, built from its menu item and optional variant.
     */
    public static String getOrderMenuItemName(OrderMenuItemEntity orderMenuItem) {
        return getFullName(orderMenuItem.menuItem, orderMenuItem.menuItemVariant);
    }

    /**
     * Folds every detail row, then every child row, through ItemDescriptionFormatter, each call
     * receiving the text built so far; both lists must be non-null.
     */
    public static String getCartItemText(ItemSummary itemSummary) {
        String ret = "";
        
        for (OrderDetailValue ode : itemSummary.details) {
            ret = ItemDescriptionFormatter.formatItemDescription(ret, ode);
        }
        
        for (OrderDetailValue ode : itemSummary.childDetails) {
            ret = ItemDescriptionFormatter.formatItemDescription(ret, ode);
        }
        
        return ret;
    }
    
    /**
     * Scales the food item's calories from its own serving size to the menu item's and rounds: 200
     * calories at serving size 30 inside a menu item with serving size 21 gives 140.
     */
    private static int getFoodCalories(MenuItemEntity menuItem, FoodItemEntity foodItem){
    
        double servingSizeRatio = foodItem.calories * menuItem.nutrition.servingSize / foodItem.nutrition.servingSize;
    
        return (int)Math.round(servingSizeRatio);
    }
    
    /**
     * True for a member of a package (non-empty packageName and packageQuantity 0); package items
     * themselves have a positive packageQuantity and are not counted as packaged.
     */
    public static boolean isPackaged(MenuItemEntity menuItem) {
        return !menuItem.packageName.equals("") && menuItem.packageQuantity == 0;
    }

    /**
     * Salad is decided by the variant's food category, so an item without a variant is never a
     * salad.
     */
    public static boolean isSaladItem(OrderMenuItemEntity orderMenuItem) {
        return orderMenuItem != null && orderMenuItem.menuItemVariant != null && orderMenuItem.menuItemVariant.menuVariant.foodCategory.equals("Salad");
    }

    /**
     * Null unless exactly one food item is chosen.
     */
    public static FoodItemEntity getSingleFoodItem(OrderMenuItemEntity orderMenuItem) {
        FoodItemEntity ret = null;
        if (orderMenuItem.orderFoodItems.size() == 1) {
            ret = orderMenuItem.orderFoodItems.get(0).foodItem;
        }
        return ret;
    }
    
    /**
     * Sorts in place and returns the same list: salads by saladBuildPosition and other non-pizza
     * items by buildPosition, both ascending, and pizzas by getBuildPosition descending. The salad
     * flag is tested first, so it wins when both flags are set.
     */
    public static List<OrderFoodItemEntity> sortFoodItems(List<OrderFoodItemEntity> orderedFoodItems, int flags) {
        List<OrderFoodItemEntity> ret = orderedFoodItems;
        // Sort by buildPosition
        if ((flags & Flags.flagTwo) != 0)
            ret = sortFoodItemsBy(orderedFoodItems, "foodItem.saladBuildPosition");
        else if ((flags & Flags.flagFour) != 0)
            Collections.sort(orderedFoodItems, new Comparator<OrderFoodItemEntity>() {
                @Override
                public int compare(OrderFoodItemEntity orderFoodItem1, OrderFoodItemEntity orderFoodItem2) {
                    int order1 = getBuildPosition(orderFoodItem1.foodItem);
                    int order2 = getBuildPosition(orderFoodItem2.foodItem);
        
                    // Reversed comparison: a higher build position sorts first.
                    return order1 == order2 ? 0 : (order1 < order2 ? 1 : -1);
                }
            });
        else
            ret = sortFoodItemsBy(orderedFoodItems, "foodItem.buildPosition");
        return ret;
    }
    
    /**
     * A pizzaVariant build position above 0 overrides the food item's position.
     */
    public static int getBuildPosition(FoodItemEntity foodItem) {
        int buildPosition = foodItem.position;
        if (foodItem.pizzaVariant != null && foodItem.pizzaVariant.buildPosition > 0)
            buildPosition = foodItem.pizzaVariant.buildPosition;
        return buildPosition;
    }
    
    /**
     * Reads the sort key by reflection through a dotted path; missing or null values sort as 0.
     */
    private static List<OrderFoodItemEntity> sortFoodItemsBy(List<OrderFoodItemEntity> foodItems, final String sortKey) {
        Collections.sort(foodItems, new Comparator<OrderFoodItemEntity>() {
            public int compare(OrderFoodItemEntity foodItem1, OrderFoodItemEntity foodItem2) {
                Double doubleValue1 = ReflectionHelper.getDoubleValue(foodItem1, sortKey);
                if(doubleValue1 == null)
                    doubleValue1 = 0D;
                Double doubleValue2 = ReflectionHelper.getDoubleValue(foodItem2, sortKey);
                if(doubleValue2 == null)
                    doubleValue2 = 0D;
                // Explicit three-way comparison of the two values, ascending.
                return doubleValue1 < doubleValue2 ? -1 : doubleValue1 > doubleValue2 ? 1 : 0;
            }
        });
        return foodItems;
    }

    /**
     * Judged by the first menu item only; an empty list is not a drink order.
     */
    public static boolean isDrinkOrder(OrderItemEntity orderItem) {
        return (orderItem.orderMenuItems.size() > 0) && (orderItem.orderMenuItems.get(0).menuItem.category.equals("Drink"));
    }
    
    /**
     * Dessert, Soup and Chips count as sides; only the first menu item is checked.
     */
    public static boolean isSideOrder(OrderItemEntity orderItem) {
        boolean ret = false;
        if (orderItem.orderMenuItems.size() > 0) {
            OrderMenuItemEntity orderMenuItem = orderItem.orderMenuItems.get(0);
            ret = orderMenuItem.menuItem.category.equals("Dessert") ||  orderMenuItem.menuItem.category.equals("Soup") || orderMenuItem.menuItem.category.equals("Chips");
        }
        return ret;
    }

    /**
     * Rebuilds orderPackages from scratch: persisted packages are deleted, the list is cleared,
     * menu items are grouped by packageName, and createPackage fills one package per name. Only
     * items with a non-empty packageName take part.
     */
    public static void updatePackages(OrderItemEntity orderItem) {
        // build the package entities for easy access later
        
        // destroy any existing OrderPackage instances
        if (orderItem.orderPackages == null) {
            orderItem.orderPackages = new ArrayList<OrderPackageEntity>();
        }else {
            for (OrderPackageEntity temp : orderItem.orderPackages) {
                // Only packages that were stored (non-zero Z_PK) get a delete; unsaved ones exist
                // only in this list.
                if (temp.Z_PK != 0) {
                    OrderPackageDao dao = new OrderPackageDao();
                    dao.delete(temp);
                }
            }
        }
        // Clearing runs for both an existing and a newly created list, so the rebuild always
        // starts empty.
        orderItem.orderPackages.clear();

        // create a lookup table for packages and a list of OrderMenuItem mapped to each key in the table
        Hashtable<String, List<OrderMenuItemEntity>> packages = new Hashtable<String, List<OrderMenuItemEntity>>();

        final List<OrderMenuItemEntity> orderMenuItems = orderItem.orderMenuItems;
        // Items sharing a packageName collect in the same group, in their list order.
        for (OrderMenuItemEntity orderMenuItem : orderMenuItems) {
            String key = orderMenuItem.menuItem.packageName;
            if (!key.equals("")) {
                if (packages.keySet().contains(key)) {
                    packages.get(key).add(orderMenuItem);
                }else {
                    List<OrderMenuItemEntity> temp = new ArrayList<OrderMenuItemEntity>();
                    temp.add(orderMenuItem);
                    packages.put(key, temp);
                }
            }
        }

        // Loop through each package and generate new OrderPackage instances
        final Set<String> packageKeys = packages.keySet();
        
        // Hashtable key order is unspecified, so packages may be created in any order.
        for (String temp : packageKeys) {
            createPackage(orderItem, packages.get(temp), temp);
        }
    }
    
    /**
     * Uses the specified increment to round up the specified date.  
     *
     * @param target The target date.
     * @param increment The increment value in minutes.
     * @return The updated date.
     */
    public static Date roundDateToInterval(Date target, int increment)
    {
        // An increment of 0 is treated as 1 minute, avoiding a modulo by zero; the result is then
        // only truncated to the minute.
        if(increment == 0)
            increment = 1;
        Calendar now = new GregorianCalendar();
        now.setTime(target);
        // Seconds and milliseconds are dropped before rounding, so 10:15:40 with increment 15
        // becomes 10:15:00, not 10:30.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        int minute = target.getMinutes();
        // Only the minute of the hour is tested, e.g. 10:07 with increment 15 leaves 7, so 7
        // minutes are taken off and 15 added, landing on 10:15. Increments that don't divide 60
        // restart at each full hour.
        int roundingError = minute % increment;
        if (roundingError > 0)
        {
            now.add(Calendar.MINUTE, (-1*roundingError)); // backup to the desired interval, then add the interval to get to the next interval
            now.add(Calendar.MINUTE, increment);
        }
        return now.getTime();
    }
    
    /**
     * Returns the first time the store can meet: startTime rounded to the store's interval and
     * moved into an open window, plus the order's preparation minutes, then moved into an open
     * window again. If the window closes before preparation ends, the window's end is passed to
     * findAvailableTime instead. Any exception is logged and the rounded start time returned.
     */
    public static Date getEarliestApptTime(OrderEntity order, Date startTime, int policy){
        Date earliestApptTime = startTime;
        try {
            StoreEntity store = order.store;
            // Rounding happens before the open-window search, so the search begins on an interval
            // boundary.
            earliestApptTime = roundDateToInterval(earliestApptTime, store.timeInterval);
            // 1. Find the shortest time allowed, based upon the longest item preparation time, plus the general prep time
            Date availableTime = findAvailableTime(order.store, earliestApptTime, policy);
            // Preparation adds four parts: the store's general prep time, the slowest item's prep
            // time, a quantity surcharge and, for delivery or drop-off, the delivery time.
            int generalPrepTime = order.store.generalePrepTime;
            
            int deliveryTime = 0;
            // Without order settings the delivery time is not added.
            if (order.settings != null && order.settings.isDeliveryOrDropOff())
                deliveryTime = order.store.deliveryTime;
            
            int quantityPrepTime = order.store.quantityPrepTime;
            int quantityPrepThreshold = order.store.quantityPrepThreshold;

            int maxItemPrepTime = 0;
            int sandwichCount = 0;
            List<OrderItemEntity> items = order.orderItems;
            // Combo items count toward the slowest prep time, but only the main menu items'
            // quantities count as sandwiches.
            for (OrderItemEntity orderItem : items) {
                for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
                    if (orderMenuItem.orderCombo != null) {
                        List<OrderMenuItemEntity> comboOrderMenuItems = orderMenuItem.orderCombo.comboOrderMenuItems;
                        for (OrderMenuItemEntity comboOrderMenuItem : comboOrderMenuItems) {
                            int temp = comboOrderMenuItem.menuItem.prepTime;
                            if (temp > maxItemPrepTime)
                                maxItemPrepTime = temp;
                        }
                    }
                    // Sandwich count uses the item quantity, so two of one sub count as 2.
                    if (OrderHelper.isSandwichCategory(orderMenuItem.menuItem)) {
                        sandwichCount += orderMenuItem.quantity;
                    }
                    int temp = orderMenuItem.menuItem.prepTime;
                    if (temp > maxItemPrepTime)
                        maxItemPrepTime = temp;
                }
            }
            
            // The quantity part is quantityPrepTime per full threshold of sandwiches, or a flat
            // quantityPrepTime when the threshold is 0. Example: general 10, slowest item 5,
            // threshold 5, quantityPrepTime 3, 12 sandwiches, pick-up: 10 + 5 + (12/5)*3 = 21
            // minutes.
            int totalPrepMinutes = generalPrepTime + maxItemPrepTime +
                    (quantityPrepThreshold != 0 ? (sandwichCount / quantityPrepThreshold) * quantityPrepTime : quantityPrepTime) + deliveryTime;
            
            // 2. Add the preparation minutes to the store time
            availableTime = findAvailableTime(store, availableTime, policy);
            // The window holding the available time decides whether preparation fits before it
            // closes.
            ApptWindow currentWindow = ApptWindow.getWindow(store, availableTime, policy);
            
            // Minutes from the available time to the window's end, by integer division.
            int minutesBetween = (int) (currentWindow.endTime.getTime() - availableTime.getTime()) / (1000 * 60);
            // Preparation must end strictly before the window's end; the finished time is then
            // rounded up to the interval and checked against open hours again.
            if (minutesBetween > totalPrepMinutes) {
                Calendar now = new GregorianCalendar();
                now.setTime(availableTime);
                now.add(Calendar.MINUTE, totalPrepMinutes);
                return findAvailableTime(store, roundDateToInterval(now.getTime(), store.timeInterval), policy);
            }
            // Not enough time left in this window: the search starts from the window's end, which
            // findAvailableTime moves to a later open window.
            return findAvailableTime(store, currentWindow.endTime, policy);
        }catch (Exception e) {
            Logger.logError("Error calling OrderHelper.earliestApptTimeFrom Method params: " +
                    Arrays.toString(new Object[] {order, earliestApptTime}), e);
            // On failure the caller still gets a time aligned to the store interval.
            return roundDateToInterval(earliestApptTime, order.store.timeInterval);
        }
    }
    
    /**
     * Moves by calendar days in the default time zone, keeping the time of day.
     */
    private static Date addDays(Date initial, int deltaDays) {
        Calendar ret = new GregorianCalendar();
        ret.setTime(initial);
        ret.add(Calendar.DATE, deltaDays);
        return ret.getTime();
    }
    
    /**
     * Moves desiredTime into an open appointment window: never earlier than now rounded to the
     * interval, kept as is when already inside the first day's window, otherwise the start of a
     * later open window. Searches at most 7 days and returns null when none is found.
     */
    private static Date findAvailableTime(StoreEntity store, Date desiredTime, int policy) {
        // now is rounded to the same interval, so a past request becomes the next boundary rather
        // than the current second.
        final Date now = roundDateToInterval(Calendar.getInstance().getTime(), store.timeInterval);
        Date earliestApptTime = desiredTime;
        
        // Past times are lifted to the current rounded time before any window is checked.
        if (earliestApptTime.before(now))
            earliestApptTime = now;
        
        // if the store is closed and the time prior to opening...set to opening time; else search the following days
        final int MAX_DAYS = 7;
        Date availableTime = null;
        for (int dayIndex = 0; availableTime == null && dayIndex < MAX_DAYS; dayIndex++) {
            ApptWindow currentWindow = ApptWindow.getWindow(store, earliestApptTime, policy);
            // A closed day moves the time one day ahead, keeping the time of day; the next
            // iteration then counts as a later day.
            if (currentWindow.closed) {
                // closed today...search tomorrow
                earliestApptTime = addDays(earliestApptTime, 1);
            }
            else {
                // Only the first examined day can keep the requested time; every later day uses
                // its window's start.
                if (dayIndex == 0) {
                    // Allowing Pick-up Time to be earlier based upon Store Open and Closings
                    if (earliestApptTime.before(currentWindow.startTime)) {
                        // Before the day's opening, the previous day's window is consulted: when
                        // it is open and ends after the requested time, the time is kept;
                        // otherwise the day's start time is used.
                        ApptWindow yesterdayWindow = ApptWindow.getWindow(store, addDays(earliestApptTime, -1), policy);
                        if (yesterdayWindow.closed || (!earliestApptTime.before(yesterdayWindow.endTime))) 
                            availableTime = currentWindow.startTime;
                        else
                            availableTime = earliestApptTime;
                    }
                    else if (earliestApptTime.before(currentWindow.endTime)) {
                        // Inside the window's hours: the requested time is used unchanged.
                        availableTime = earliestApptTime;
                    }
                    else {
                        // After the window ends, the search continues on the next day, which then
                        // takes that day's window start.
                        earliestApptTime = addDays(earliestApptTime, 1);
                    }
                }
                else {
                    availableTime = currentWindow.startTime;
                }
            }
        }
        // Null when no open window was found within 7 days.
        return availableTime;
    }

    // Copies the food item values and attaches the copy to the given parent.
    private static OrderFoodItemEntity copyFoodItem(OrderFoodItemEntity source, OrderMenuItemEntity parent) {
        // Price and calories are not copied; they are set by the next pricing pass. The food item
        // definition is shared by reference, not cloned.
        final OrderFoodItemEntity foodItem = new OrderFoodItemEntity();
        foodItem.foodItem = source.foodItem;
        foodItem.quantity = source.quantity;
        foodItem.quantityStyle = source.quantityStyle;
        foodItem.priceStyle = source.priceStyle;
        foodItem.orderMenuItem = parent;
        foodItem.flags = source.flags;
        return foodItem;
    }

    /**
     * Splits the grouped members' quantities into package items greedily: each round picks the
     * largest package that fits the remaining count, or the smallest when none fits, and fills it
     * from the members in sorted order, splitting a member across packages when needed. Example:
     * packages of 12 and 6 with members of 8 and 5: the 12 takes 8 and 4, and the remaining 1 goes
     * into a 6. Each member needs at least one food item.
     */
    private static void createPackage(OrderItemEntity orderItem, List<OrderMenuItemEntity> orderMenuItems, final String key) {

        // A zero Z_PK marks a new, unsaved package; it is linked to the order item before it is
        // filled.
        final OrderPackageEntity orderPackage = new OrderPackageEntity(0, key, orderItem);

        // track this orderPackage entity in the orderItem
        orderItem.orderPackages.add(orderPackage);
        
        // sort the orderMenuItems by quantity
        Collections.sort(orderMenuItems, new OrderMenuItemQuantityComparator());

        // Package items come from the store's item collection for this package name; when there
        // are none the package stays empty but is still kept in orderPackages.
        final List<MenuItemEntity> packageItems = EntityCache.getPackageItems(key , orderItem.store.storeItemCollectionEntity);
        if (packageItems.size() > 0) {
            // packageQuantities holds the count still to place for each member, so the members'
            // own quantities stay unchanged.
            final int[] packageQuantities = new int[orderMenuItems.size()];
            int orderItemQuantity = 0;
            int index = 0;
            for (OrderMenuItemEntity orderMenuItem : orderMenuItems) {
                packageQuantities[index] = orderMenuItem.quantity;
                orderItemQuantity += packageQuantities[index];
                ++index;
            }
            
            int menuItemIndex = 0;
            // Loops until every unit is placed; each round creates one package menu item.
            while (orderItemQuantity > 0) {
                // pick the largest package that still fits the remaining quantity
                MenuItemEntity packageItem = null;
                int packageQty = 0;
                // Largest packageQuantity not above the remaining count; on ties the first one
                // found is kept.
                for (MenuItemEntity temp : packageItems) {
                    if (temp.packageQuantity <= orderItemQuantity && temp.packageQuantity > packageQty) {
                        packageItem = temp;
                        packageQty = temp.packageQuantity;
                    }
                }
                if (packageItem == null) {
                    // nothing fits: the smallest package takes the remainder
                    for (MenuItemEntity temp : packageItems) {
                        // packageItem is null on the first pass, so the first package seeds the
                        // search and any smaller one replaces it.
                        if (packageItem == null || temp.packageQuantity < packageQty) {
                            packageItem = temp;
                            packageQty = temp.packageQuantity;
                        }
                    }
                }

                // instantiate a new OrderMenuItem to hold the packageItem
                final OrderMenuItemEntity packageOrderMenuItem = new OrderMenuItemEntity();
                packageOrderMenuItem.quantity = 1; // there is only one of the package in the entity
                packageOrderMenuItem.menuItem = packageItem;
                
                // The package menu item hangs off the package, not directly off the order item.
                packageOrderMenuItem.parentOrderPackage = orderPackage;
                final List<OrderMenuItemEntity> packageOrderMenuItems = orderPackage.packageOrderMenuItems;
                packageOrderMenuItems.add(packageOrderMenuItem); // push the packageOrderMenuItem into the OrderPackage entity

                // Fills this package from the current member onward, stopping when it is full or
                // every member is placed.
                while (packageQty > 0 && menuItemIndex < orderMenuItems.size()) {

                    // get the OrderFoodItem of the current OrderMenuItem
                    final OrderFoodItemEntity orderFoodItem = orderMenuItems.get(menuItemIndex).orderFoodItems.get(0);
                    // extract the current quantity for the associated OrderMenuItem entity
                    final int quantity = packageQuantities[menuItemIndex];
                    
                    // create a new orderFoodItem to use within the packageOrderMenuItem
                    final OrderFoodItemEntity newOrderFoodItem = OrderHelper.copyFoodItem(orderFoodItem, packageOrderMenuItem);
                    // Each contribution becomes a copy of the member's first food item on the
                    // package menu item, carrying only the part of the quantity placed here.
                    packageOrderMenuItem.orderFoodItems.add(newOrderFoodItem);

                    // A member that fits completely is used up and the cursor advances; otherwise
                    // the package is filled from it and the member keeps the rest for the next
                    // package.
                    if (quantity <= packageQty) {
                        // set the original orderItem
                        newOrderFoodItem.quantity = quantity;
                        
                        // decrement the current packageQty
                        packageQty -= quantity;
                        
                        // set the entity quantity
                        orderItemQuantity -= quantity;
                        
                        // need to null out the orderMenuItem quantity
                        packageQuantities[menuItemIndex] = 0;
                        
                        // step to the next item
                        ++menuItemIndex;
                    }
                    else {
                        // limit the orderFoodItem to the remaining packageQty
                        newOrderFoodItem.quantity = packageQty;
                        
                        // update the orderMenuItem
                        packageQuantities[menuItemIndex] -= packageQty;
                        
                        // update the entity quantity
                        orderItemQuantity -= packageQty;
                        
                        // need to null out the packageQty
                        packageQty = 0;
                    }
                } // while
            }
        }
        
        // Only packages of an order item that is already stored are inserted here.
        if (orderItem.Z_PK != 0) {
            // insert the orderPackage orderMenuItem and then the orderFoodItems
            new OrderPackageDao().insert(orderPackage);
        }
    }
    
    /**
     * Creates the session's current order for the current store the first time it is needed and
     * stores it in SessionManager, so later calls return the same instance.
     */
    public static OrderEntity getCurrentOrder() {
        OrderEntity ret = SessionManager.getCurrentOrder();
        if (ret == null) {
            // ok...create and assign it to the currentOrder...
            EntityService entityService = EntityService.getInstance();
            ret = entityService.getOrCreateCurrentOrder(SessionManager.getCurrentStore());
            SessionManager.setCurrentOrder(ret);
        }
        return ret;
    }

    /**
     * Deep-copies an order item for the given store: new menu items are built recursively and
     * linked back to the copy, and the copy is saved before it is attached to any order.
     */
    private static OrderItemEntity copyOrderItem(OrderItemEntity orderItem, StoreEntity store) {
        final EntityService entityService = EntityService.getInstance();
        OrderItemEntity newOrderItem = entityService.createOrderItem(store);
        
        newOrderItem.displayName = orderItem.displayName;
        // The copy gets a fresh modification time rather than the source's.
        newOrderItem.timeModified = new Date();
        newOrderItem.position = orderItem.position;
        newOrderItem.totalPrice = orderItem.totalPrice;
        newOrderItem.totalCalories = orderItem.totalCalories;
        newOrderItem.name = orderItem.name;
        newOrderItem.instructions = orderItem.instructions;
        
        newOrderItem.orderMenuItems = new ArrayList<OrderMenuItemEntity>();
        for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
            OrderMenuItemEntity menuItem = copyOrderMenuItem(orderMenuItem);
            menuItem.orderItem = newOrderItem;
            newOrderItem.orderMenuItems.add(menuItem);
        }
        OrderItemDAO orderItemDAO = new OrderItemDAO();
        // Saved here with its menu items, before the caller links it to an order.
        orderItemDAO.save(newOrderItem);
        
        return newOrderItem;
    }

    /**
     * Copies each source order item into dest, stamping all copies with one shared modification
     * time. flags is appended as a whole when the item's flags do not already contain it, and null
     * leaves the flags unchanged. Each copy is saved in copyOrderItem and updated here once linked
     * to dest.
     */
    public static void copyItemsToOrder(OrderEntity source, OrderEntity dest, String flags) {
        Date now = new Date();
        
        OrderItemDAO orderItemDAO = new OrderItemDAO();
        for (OrderItemEntity orderItem : source.orderItems) {
            OrderItemEntity item = copyOrderItem(orderItem, dest.store);
            item.order = dest;
            item.timeModified = now;
            if(flags != null){
                if (!item.flags.contains(flags))
                {
                    item.flags += flags;
                }
            }
            
            
            // The update persists the link to dest and the flags set just above.
            orderItemDAO.update(item);
            dest.orderItems.add(item);
        }
    }

    /**
     * Recursive copy of a menu item with its food items, child menu items and combo; the menu
     * item, variant, food item and combo definitions are shared, while every order-level entity is
     * new and linked to its new parent.
     */
    private static OrderMenuItemEntity copyOrderMenuItem(OrderMenuItemEntity orderMenuItem) {
        final EntityService entityService = EntityService.getInstance();
        final OrderMenuItemEntity newOrderMenuItem = entityService.createOrderMenuItem(orderMenuItem.menuItem, orderMenuItem.quantity);
        // The variant is set after creation, so the copy keeps the source's variant choice.
        newOrderMenuItem.menuItemVariant = orderMenuItem.menuItemVariant;
        newOrderMenuItem.position = orderMenuItem.position;
        newOrderMenuItem.totalPrice = orderMenuItem.totalPrice;
        newOrderMenuItem.totalCalories = orderMenuItem.totalCalories;
        for (OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems) {
            newOrderMenuItem.orderFoodItems.add(EntityService.createOrderFoodItem(newOrderMenuItem, orderFoodItem.foodItem, orderFoodItem.quantity, orderFoodItem.quantityStyle, orderFoodItem.priceStyle, orderFoodItem.flags));
        }
        // Children are copied recursively and re-parented to the copy, keeping their order.
        for (OrderMenuItemEntity childOrderMenuItem : orderMenuItem.childOrderMenuItems) {
            OrderMenuItemEntity newChildOrderMenuItem = copyOrderMenuItem(childOrderMenuItem);
            newChildOrderMenuItem.parentOrderMenuItem = newOrderMenuItem;
            newOrderMenuItem.childOrderMenuItems.add(newChildOrderMenuItem);
        }
        if (orderMenuItem.orderCombo != null) {
            OrderComboEntity orderCombo = orderMenuItem.orderCombo;
            // The combo is created without an owner and attached only through
            // newOrderMenuItem.orderCombo; its price is copied, not recomputed.
            final OrderComboEntity comboEntity = EntityService.getInstance().createOrderCombo(null);
            comboEntity.price = orderCombo.price;
            comboEntity.combo = orderCombo.combo;
            comboEntity.comboOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
            for (OrderMenuItemEntity comboOrderItem: orderCombo.comboOrderMenuItems) {
                OrderMenuItemEntity newComboOrderItem = copyOrderMenuItem(comboOrderItem);
                newComboOrderItem.parentOrderCombo = comboEntity;
                comboEntity.comboOrderMenuItems.add(newComboOrderItem);
            }
            newOrderMenuItem.orderCombo = comboEntity;
        }
        return newOrderMenuItem;
    }

    /**
     * Finds the first item with the same menu item key; when foodItem is given it must also hold a
     * food item with that key. Returns null when none match.
     */
    private static OrderMenuItemEntity findMatchingMenuItem(List<OrderMenuItemEntity> orderMenuItems, MenuItemEntity menuItem, FoodItemEntity foodItem) {
        for (OrderMenuItemEntity current: orderMenuItems) {
            if (current.menuItem.key.equals(menuItem.key)) {
                if (foodItem == null) {
                    return current;
                }
                else {
                    for (OrderFoodItemEntity orderFoodItem: current.orderFoodItems) {
                        if (orderFoodItem.foodItem.key.equals(foodItem.key)) {
                            return current;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Turns every package menu item (positive packageQuantity) into single menu items of the menu
     * item named by the package, one per distinct food item, with quantities merged. Example: a
     * package holding food A×4 and B×2 becomes two menu items with quantities 4 and 2. Changes go
     * through the DAOs as they happen, and the return value tells whether any package was
     * expanded.
     */
    public static boolean expandPackageItems(OrderItemEntity orderItem) {
        // expand all package items within the OrderItem into their corresponding MenuItem entities
        // this turns all package items into *single* MenuItem entities.
        final EntityService entityService = EntityService.getInstance();
        // The ListIterator lets the loop remove the current package item without a
        // ConcurrentModificationException; new items are collected separately and appended after
        // the loop.
        ListIterator<OrderMenuItemEntity> iterator = orderItem.orderMenuItems.listIterator();
        List<OrderMenuItemEntity> newItems = new ArrayList<OrderMenuItemEntity>();
        boolean hasPackageItems = false;
        while(iterator.hasNext()) {
            OrderMenuItemEntity orderMenuItem = iterator.next();
            if (!orderMenuItem.menuItem.packageName.equals("") && orderMenuItem.menuItem.packageQuantity > 0) {
                final String packageKey = orderMenuItem.menuItem.packageName;
                // The single-item menu item is looked up by the package's packageName in the order
                // item's store.
                final MenuItemEntity menuItemEntity = EntityService.findMenuItem(orderItem.store, packageKey);
                for (OrderFoodItemEntity orderFoodItem: orderMenuItem.orderFoodItems) {
                    // Matches only among items created in this call, so existing single items are
                    // never merged with expanded ones.
                    OrderMenuItemEntity matchingItem = findMatchingMenuItem(newItems, menuItemEntity, orderFoodItem.foodItem);
                    if (matchingItem == null) {
                        // The new menu item carries the count as its quantity, while its copied
                        // food item is set to 1.
                        matchingItem = entityService.createOrderMenuItem(menuItemEntity, orderFoodItem.quantity);
                        matchingItem.orderItem = orderItem;
                        newItems.add(matchingItem);
                        OrderFoodItemEntity newFoodItem = copyFoodItem(orderFoodItem, matchingItem);
                        matchingItem.orderFoodItems.add(newFoodItem);
                        
                        newFoodItem.quantity = 1;
                        
                        // insert matchingItem
                        new OrderMenuItemDao().insert(matchingItem);
                        
                        new OrderFoodItemDAO().insert(newFoodItem);
                    }else {
                        // update the existing matchingItem
                        matchingItem.quantity += orderFoodItem.quantity;
                        // An existing match grows by the food item's quantity and is updated in
                        // storage.
                        new OrderMenuItemDao().update(matchingItem);
                    }
                }
                // Set once per expanded package item; the source item is then removed from the
                // list and deleted.
                hasPackageItems = true;
                // remove the source orderMenuItem
                iterator.remove();
                new OrderMenuItemDao().delete(orderMenuItem);
            }
        }
        
        // associate the new items to the existing orderItem
        orderItem.orderMenuItems.addAll(newItems);
        // New items are appended after the remaining non-package items.
        return hasPackageItems;
    }
    
    /**
     * Reverses the grouping of updatePackages in the item list: package members are detached and
     * deleted, and each package's menu items move into orderMenuItems while the package itself is
     * deleted. Afterwards orderPackages is empty.
     */
    public static void removePackageItems(OrderItemEntity orderItem){

        // remove the packaged menu items from the OrderItem
        Iterator<OrderMenuItemEntity> iterator = orderItem.orderMenuItems.iterator();
        while (iterator.hasNext()) {

            final OrderMenuItemEntity orderMenuItem = iterator.next();

            // Only members (packageQuantity 0) are removed here; their units live on in the
            // package items moved in below.
            if (OrderHelper.isPackaged(orderMenuItem.menuItem)){

                orderMenuItem.orderItem = null;

                new OrderMenuItemDao().delete(orderMenuItem);
                iterator.remove();
            }
        }

        // move the package menu items back to the OrderItem and kill off the packages
        Iterator<OrderPackageEntity> iterator2 = orderItem.orderPackages.iterator();
        while (iterator2.hasNext()) {

            final OrderPackageEntity orderPackageEntity = iterator2.next();
            Iterator<OrderMenuItemEntity> iterator3 = orderPackageEntity.packageOrderMenuItems.iterator();
            while (iterator3.hasNext()){
                final OrderMenuItemEntity packagedOrderedMenuItem = iterator3.next();
                // Each package item is re-parented from the package to the order item before it is
                // saved.
                packagedOrderedMenuItem.parentOrderPackage = null;
                packagedOrderedMenuItem.orderItem = orderItem;
                new OrderMenuItemDao().update(packagedOrderedMenuItem);
                iterator3.remove();
                orderItem.orderMenuItems.add(packagedOrderedMenuItem);
            }
            // The package is deleted only after all its items have moved out.
            new OrderPackageDao().delete(orderPackageEntity);
            iterator2.remove();
        }
    }


    /**
     * Only when expansion found package items are they regrouped and flattened again, so an order
     * item without package items is left untouched.
     */
    public static void normalizePackages(OrderItemEntity oie) {
        if (expandPackageItems(oie)){
            updatePackages(oie);
            removePackageItems(oie);
        }
    }

    public static void detachMenuItem(OrderMenuItemEntity orderMenuItem) {
        // clear the back references before deleting
        orderMenuItem.parentOrderCombo = null;
        orderMenuItem.orderItem = null;
        OrderMenuItemDao dao = new OrderMenuItemDao();
        dao.delete(orderMenuItem);
    }
    public static void detachCombo(OrderComboEntity comboEntity) {
        // clear the back reference before deleting
        comboEntity.orderMenuItem = null;
        new OrderComboEntityDao().delete(comboEntity);
    }

    public static void detachFoodItem(OrderFoodItemEntity foodItem) {
        // clear the back reference before deleting
        foodItem.orderMenuItem = null;
        OrderFoodItemDAO dao = new OrderFoodItemDAO();
        dao.delete(foodItem);
    }

    public static void detachOrderItem(OrderItemEntity orderItem) {
        // clear the back reference before deleting
        orderItem.order = null;
        OrderItemDAO dao = new OrderItemDAO();
        dao.delete(orderItem);
    }

    /**
     * The first food item whose group equals group wins; null when none match.
     */
    public static OrderFoodItemEntity findFoodItemByGroup(List<OrderFoodItemEntity> orderFoodItems, String group) {
        OrderFoodItemEntity ret = null;
        for (OrderFoodItemEntity orderFoodItem: orderFoodItems) {
            if (orderFoodItem.foodItem.group.equals(group)) {
                ret = orderFoodItem;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds street[, unit] then city, state and zip joined by ", ", skipping empty parts; the
     * unit appears only with includeUnit and a non-empty street. With both halves empty the result
     * is the empty string. None of the five fields may be null.
     */
    public static String getDeliveryAddress(SettingsEntity settings, boolean includeUnit) {
      String streetAddress = settings.deliverySreet;
      String suite = settings.deliveryApt;
      String city = settings.deliveryCity;
      String state = settings.deliveryState;
      String zip = settings.deliveryZip;

      String addr1 = "";
      String addr2 = "";
              
      if (streetAddress.length() != 0) {
          addr1 += streetAddress;
          
          if (includeUnit && suite.length() != 0) {
              addr1 += String.format(", %s", suite);
          }
      }
      
      if (city.length() != 0) {
          addr2 += city;
      }
      
      if (state.length() != 0) {
          if (addr2.length() > 0)
              addr2 += ", ";
          addr2 += state;
      }
      
      if (zip.length() != 0) {
          if (addr2.length() > 0)
              addr2 += ", ";
          addr2 += zip;
      }
 
      // The two halves are joined with ", " only when both are non-empty.
      String ret = addr1.length() == 0 ? addr2 : addr2.length() == 0 ? addr1 : String.format("%s, %s", addr1, addr2);
      return ret;
    }

    /**
     * Labels go through Localizer.translate with the English text as both key and default; any
     * other method code gives "Unknown".
     */
    public static String getShippingMethodName(SettingsEntity settings) {
        String ret;
        switch (settings.shippingMethodCode()) {
        case SWShippingMethodDelivery:
            ret = Localizer.translate("Delivery", "Delivery");
            break;
        case SWShippingMethodDropOff:
            ret = Localizer.translate("Drop-Off", "Drop-Off");
            break;
        case SWShippingMethodPickUp:
            ret = Localizer.translate("Pickup", "Pickup");
            break;
        default:
            ret = Localizer.translate("Unknown", "Unknown");
            break;
        }
        return ret;
    }

	/**
	 * Builds the formatter from the locale's date-time instance and then replaces its pattern, so
	 * only locale symbols such as month names remain; the time zone is the store's. The cast
	 * relies on the instance being a SimpleDateFormat.
	 */
	public static SimpleDateFormat getDateFormat(StoreEntity store, String format) {
		final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, SettingsStore.getInstance().getLocale());
        final SimpleDateFormat ret = (SimpleDateFormat)df;
        ret.applyPattern(format);
        ret.setTimeZone(TimeZone.getTimeZone(store.timeZoneName));
        return ret;
	}

	/**
	 * Splits "code/suffix" at the first slash: "LMH/1" returns "LMH" and stores "1" in
	 * portionSuffix[0]; without a slash the whole string is returned and the suffix set to null.
	 * portionSuffix may be null when the suffix is not needed.
	 */
	public static String splitPortionSuffix(String currentPortion, String[] portionSuffix) {
        String portion = currentPortion;
        int pos = portion.indexOf("/");
        if (pos >= 0) {
            if (portionSuffix != null)
                portionSuffix[0] = portion.substring(pos + 1);
            portion = portion.substring(0, pos);
        } else if (portionSuffix != null)
            portionSuffix[0] = null; // No portion count override was present
        return portion;
    }

    /**
     * Number of selectable amounts for a portion code: 3 for LMH and SDT, 2 for 2X, 1-2 and 2-1,
     * otherwise 1; a "/1" suffix forces 1, so "LMH/1" gives 1.
     */
    public static int getPortionCount(String portion) {
        int count = 1;
        String suffix[] = new String[] { null };
        final String portionCode = splitPortionSuffix(portion, suffix);
        if (suffix[0] != null && suffix[0].equals("1")) {
            // Portion count was overriden to 1
        } else if (portionCode.equals("LMH") || portionCode.equals("SDT"))
            count = 3;
        else if (portionCode.equals("2X") || portionCode.equals("1-2") || portionCode.equals("2-1"))
            count = 2;
        return count;
    }

    /**
     * Valid only when a time is set, it is not earlier than the earliest time computed from now,
     * and it lies within the store's hours for the policy.
     */
    public static boolean isPickupTimeValid(OrderEntity currentOrder, int policy) {
	    if(currentOrder.pickupDeliveryTime == null){
            Logger.logVerbose("time is invalid! (null)");
            return false;
        }
        final Date now = new Date();
        // The earliest time is recomputed from the current moment, so a time that was valid
        // earlier can become too early.
        Date earliestPossible =  OrderHelper.getEarliestApptTime(currentOrder, now, policy);
        if (earliestPossible.after(currentOrder.pickupDeliveryTime)) {
            Logger.logVerbose("time is too early! earliest=%s, pickupDeliveryTime=%s", earliestPossible, currentOrder.pickupDeliveryTime);
            return false;
        }
        if (!ApptWindow.isWithinHours(currentOrder.store, currentOrder.pickupDeliveryTime, policy)) {
            return false;
        }
        return true;
    }

    /**
     * Status codes 1 and 2 map to constant messages; any other code uses the server's message, or
     * a generic one when that is null or empty.
     */
    public static String getServerErrorMessage(OrderEntity order) {
        String retVal;

        switch (order.serverStatusCode) {
            case 1:
                retVal = "Your credit card was declined.";
                break;

            case 2:
                retVal = "We are unable to take credit card orders at this time." +
                        " Please try again later or pay by cash.";
                break;

            default:
                retVal = order.serverMessage;
                if (retVal == null || retVal.equals(""))
                    retVal = "There was a problem with your order." +
                    " Please check for more details about your order in Past Orders in the My Deli tab.";
                break;
        }

        return retVal;
    }

	/**
	 * Copies the customer's contact and saved-card fields from the session settings onto the
	 * order's settings, then lets AccountService copy the customer to the order; nothing happens
	 * when the order has no settings. The session settings must exist.
	 */
	public static void copyCustomerSettings(OrderEntity order) {
		if (order.settings != null) {
			SettingsEntity customerSettings = SessionManager.getSettings();
			Logger.logVerbose("order: %s", order.toString());
			Logger.logVerbose("order.settings= %s",order.settings.toString());
			Logger.logVerbose("customerSettings= %s", customerSettings.toString());
			
	                    order.settings.customerEmail = customerSettings.customerEmail;
                        order.settings.customerFirstName = customerSettings.customerFirstName;
                        order.settings.customerLastName = customerSettings.customerLastName;
                        order.settings.customerPhone = customerSettings.customerPhone;
                        order.settings.paymentExpMonth = customerSettings.paymentExpMonth;
                        order.settings.paymentExpYear = customerSettings.paymentExpYear;
                        order.settings.paymentCardStoreKeys = customerSettings.paymentCardStoreKeys;
                        order.settings.paymentRememberCard = customerSettings.paymentRememberCard;
                        AccountService.copyCustomerToOrder();
		}
	}

    /**
     * Decided by the variant's food category, so pizza pricing and sorting need a variant.
     */
    public static boolean isPizza(OrderMenuItemEntity orderMenuItem) {
        return orderMenuItem != null && orderMenuItem.menuItemVariant != null && orderMenuItem.menuItemVariant.menuVariant.foodCategory.equals("Pizza");
    }
    
    /**
     * Same variant-category test as isPizza, for "Flatizza".
     */
    public static boolean isFlatizza(OrderMenuItemEntity orderMenuItem){
        return orderMenuItem != null && orderMenuItem.menuItemVariant != null && orderMenuItem.menuItemVariant.menuVariant.foodCategory.equals("Flatizza");
    }
    
    /**
     * Same variant-category test as isPizza, for "Wrap".
     */
    public static boolean isWrap(OrderMenuItemEntity orderMenuItem){
        return orderMenuItem != null && orderMenuItem.menuItemVariant != null && orderMenuItem.menuItemVariant.menuVariant.foodCategory.equals("Wrap");
    }
    /**
     * tipsEnabled is a bitmask: 1 delivery, 2 drop-off, 4 pick-up. Example: 5 allows tips for
     * delivery and pick-up but not drop-off; 0 or any other method allows none.
     */
    public static boolean isTipAllowed(StoreEntity storeEntity, ShippingMethod shippingMethod){
    
        int shippingAllowed;
        switch (shippingMethod){
            case SWShippingMethodDelivery:
                shippingAllowed = 1;
                break;
            case SWShippingMethodDropOff:
                shippingAllowed = 2;
                break;
            case SWShippingMethodPickUp:
                shippingAllowed = 4;
                break;
            default:
                return false;
        
        }
    
        return storeEntity.tipsEnabled != 0x0 && ((storeEntity.tipsEnabled & shippingAllowed) != 0x0);
    }
    
    /**
     * Returns the store's charge for delivery, and for drop-off only when the store applies it
     * there; otherwise null, including when the charge is 0.
     */
    public static Double getDeliveryChargeFor(StoreEntity store, ShippingMethod shippingMethod){
   
        if (store.deliveryCharge != 0x0 &&
                (shippingMethod == ShippingMethod.SWShippingMethodDelivery ||
                        (shippingMethod == ShippingMethod.SWShippingMethodDropOff
                                && store.dropOffApplyDeliveryCharge))) {
            return store.deliveryCharge;
        } else {
            
            return null;
        }
    }
    
    /**
     * Corrects the chosen payment method against what the store accepts: cash the store doesn't
     * take falls back to credit card if allowed, and an invalid card, receivables or payroll
     * choice falls back to cash if allowed, else empty. With no recognised method, cash is picked
     * only when the store takes cash but not credit cards.
     */
    public static void applyPaymentDefaults(SettingsEntity settings) {
        int paymentMethodCode = CheckoutValidator.getPaymentMethodCode(settings.paymentMethod);
        // Drop-off orders use the store's drop-off cash setting; every other shipping method uses
        // the general one.
        boolean cashOrders = settings.shippingMethodCode() == ShippingMethod.SWShippingMethodDropOff ? settings.store.dropOffCashOrders : settings.store.cashOrders;
        if (paymentMethodCode == PaymentType.CASH) {
            // With neither cash nor credit allowed the method is cleared to the empty string.
            if (!cashOrders) {
                // Cash is not enabled
                settings.paymentMethod = settings.store.creditOrders ? "Credit Card" : "";
            }
        }
        else if (paymentMethodCode == PaymentType.CREDIT_CARD) {
            // Credit Card is selected
            boolean isValidCreditCard = false;
            
            // Credit card orders might not be permitted for guests
            if ((SessionManager.getCustomer().hasCredentials() | settings.store.allowCCOrderForGuest) && settings.store.creditOrders) {
                // Check to see that the selected credit card is still a valid type
                
                String creditCardType = settings.paymentCardType;
                StoreEntity store = settings.store;
                String ccType = null;
                // The card's display name maps to a one-letter code matched against the store's
                // accepted list; any other name is checked as "NotFound". Guests reach this check
                // only when the store allows card orders for guests.
                if (creditCardType.equals("American Express"))
                    ccType = "A";
                else if (creditCardType.equals("Discover"))
                    ccType = "D";
                else if (creditCardType.equals("MasterCard"))
                    ccType = "M";
                else if (creditCardType.equals("Visa"))
                    ccType = "V";
                
                // isValidCreditCard stays false when credit orders are off or the customer is a
                // guest the store doesn't serve by card.
                isValidCreditCard = isCardAccepted(ccType == null ? "NotFound" : ccType, store);
            }
            
            // If credit orders are not permitted or the specified card type is not compatible
            if (!isValidCreditCard) {
                // If cash is enabled, assign the cash method. otherwise clear the value
                settings.paymentMethod = cashOrders ? "Cash" : "";
            }
        }
        else if (paymentMethodCode == PaymentType.ACCOUNT_RECEIVABLE) {
            // Account receivable is selected
            String accountReceivableKey = getAccountReceivableKey(settings);
            // A null key from getAccountReceivableKey triggers the same fallback as an invalid
            // card.
            if (accountReceivableKey == null) {
                // If the account is invalid or not active, assign the fallback payment method
                settings.paymentMethod = cashOrders ? "Cash" : "";
            }
        }
        else if (paymentMethodCode == PaymentType.PAYROLL) {
            // Payroll deduction is selected
            String payrollDeductionKey = getPayrollDeductionKey(settings);
            // A null key from getPayrollDeductionKey triggers the same fallback.
            if (payrollDeductionKey == null) {
                // If the account is invalid or not active, assign the fallback payment method
                settings.paymentMethod = cashOrders ? "Cash" : "";
            }
        }
        else {
            // Select the fallback payment method, if not set
            if (cashOrders && !settings.store.creditOrders) {
                // An existing non-empty method that is not recognised is overwritten here as well
                // when the store takes only cash.
                settings.paymentMethod = "Cash";// Cash is enabled
            }
        }
    }

    /**
     * A null store accepts every card; otherwise the store must take credit orders and list the
     * code, matched as a substring of creditCardsAccepted.
     */
    private static boolean isCardAccepted(String cardCode, StoreEntity store) {
        if (store == null) return true;

        if (store.creditOrders) {
            return store.creditCardsAccepted != null && store.creditCardsAccepted.contains(cardCode) != false;
        }

        return false;
    }
    
    /**
     * Returns an empty string for an unrecognised or empty method; for credit cards the card type
     * is appended when set.
     */
    public static String getPaymentMethodName(SettingsEntity settings) {
        String retVal = "";
        int paymentMethodCode = CheckoutValidator.getPaymentMethodCode(settings.paymentMethod);
        
        if (paymentMethodCode == PaymentType.CASH) {
            // Cash
            retVal = Localizer.translate("Cash", "Cash");
        }
        else if (paymentMethodCode == PaymentType.CREDIT_CARD) {
            // Credit card
            retVal = Localizer.translate("Credit Card", "Credit Card");
            if (!settings.paymentCardType.equals(""))
                retVal = String.format(Localizer.translate("%s - %s", "%s - %s"), retVal, settings.paymentCardType);
        }
        else if (paymentMethodCode == PaymentType.ACCOUNT_RECEIVABLE) {
            // Account receivable
            retVal = Localizer.translate("Account Receivable", "Account Receivable");
        }
        else if (paymentMethodCode == PaymentType.PAYROLL) {
            // Payroll deduction
            retVal = Localizer.translate("Payroll Deduction", "Payroll Deduction");
        }
        return retVal;
    }
    
    /**
     * Null unless the store accepts receivables; otherwise whatever AccountService returns for the
     * store key.
     */
    public static String getAccountReceivableKey(SettingsEntity settings) {
        // Validate that the current user has a valid receivables account at the current StoreEntity
        return settings.store.accountReceivableAccepted ? AccountService.getAccountNumber(settings.store.key, false) : null;
    }
    
    /**
     * Null unless the store accepts payroll deduction; otherwise whatever AccountService returns
     * for the store key.
     */
    public static String getPayrollDeductionKey(SettingsEntity settings) {
        // Validate that the current user has a valid payroll deduction account at the current StoreEntity
        return settings.store.payrollDeductionAccepted ? AccountService.getPayrollNumber(settings.store.key, false) : null;
    }

    /**
     * The store with key "Default" has its name translated; other names are shown as stored. Null
     * for a null store.
     */
    public static String getStoreName(StoreEntity store) {
        String retVal = null;
        if (store != null)
            retVal = store.key.equals("Default") ? Localizer.translate(store.name, store.name) : store.name;
        return retVal;
    }

    /**
     * No-op when the time doesn't change (both null or the same instant). Otherwise the time is
     * stored, "$DateWarningShown" is removed so the warning can show again, an alert is raised
     * when a user-chosen time is overwritten without setByUser or when showNotification asks for
     * it, and the user-assigned flag follows setByUser.
     */
    public static void setPickupDeliveryTime(OrderEntity currentOrder, Date date, boolean setByUser, boolean showNotification) {
        if (date == null && currentOrder.pickupDeliveryTime == null || (date != null && currentOrder.pickupDeliveryTime != null && date.compareTo(currentOrder.pickupDeliveryTime) == 0))
            return;
        
        // Remove the flag indicating whether the Delivery Date warning has already been shown
        if (currentOrder.flags.contains("$DateWarningShown"))
            currentOrder.flags = currentOrder.flags.replace("$DateWarningShown", "");
        
        // The new time is stored before the alert so the alert reflects the change already made.
        currentOrder.pickupDeliveryTime = date;
        
        // The alert uses the shipping method name from the order settings, so order.settings must
        // be set here.
        if ((currentOrder.isPickupDeliveryTimeUserAssigned && !setByUser) || showNotification) {
            String format = "The %s time has been changed to the earliest available time.";
            final String currentMethodName = getShippingMethodName(currentOrder.settings);
            String title = String.format(Localizer.translate("%s Time Changed", "%s Time Changed"), currentMethodName);
            String msg = String.format(Localizer.translate(format, format), currentMethodName.toLowerCase());
            Utilities.getInstance().showAlertOnCurrentActivity(title, msg);
        }
        
        // The user-assigned flag is written after the alert test, which reads its previous value.
        if (setByUser) {
            currentOrder.isPickupDeliveryTimeUserAssigned = true;
        }
        else {
            currentOrder.isPickupDeliveryTimeUserAssigned = false;
        }
    }

    /**
     * Fills missing settings from the session and a missing time with now (not user assigned, no
     * alert); existing values are kept.
     */
    public static void ensureOrderDefaults(OrderEntity order) {
        if (order.settings == null)
            EntityService.getOrderSettings(order, SessionManager.getSettings());
        if (order.pickupDeliveryTime == null)
            OrderHelper.setPickupDeliveryTime(order, new Date(), false, false);
    }

    /**
     * Accepts a time only when it falls exactly on a scheduled drop-off slot for that weekday in
     * the store's time zone. Day names use the US locale so "EEE" yields short English names such
     * as "Mon", and minutes are counted from midnight, e.g. 13:30 is 810. Parsing failures are
     * logged and give false.
     */
    private static boolean isValidDropOffTime(Date date, StoreDropOffLocationEntity location) {
	    if(date == null){
	        return false;
        }else {
            try{
                boolean isValid = false;
                SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
                timeFormat.applyPattern("EEE,HH,mm");
                timeFormat.setTimeZone(TimeZone.getTimeZone(location.store.timeZoneName));
                // Splitting the formatted text gives the day name, hour and minute in that order.
                String[] tempTime = timeFormat.format(date).split(",");

                String tempDay = tempTime[0];
                int tempMinutes = Integer.parseInt(tempTime[1]) * 60 + Integer.parseInt(tempTime[2]);

                for (StoreDropOffScheduleEntity st : location.schedules) {
                    // A schedule applies when its comma-separated day list contains the weekday
                    // exactly; its times are minute values compared for equality, so a time
                    // between slots is rejected.
                    if (Arrays.asList(st.daysOfTheWeek.split(",")).indexOf(tempDay) != -1) {
                        String[] times = st.times.split(",");
                        for (String t : times) {
                            if (Integer.parseInt(t) == tempMinutes) {
                                isValid = true;
                                break;
                            }
                        }
                    }
                    // The first matching slot ends the search across schedules.
                    if (isValid) {
                        break;
                    }
                }
                return isValid;
            }catch (Exception e){
                Logger.logError("Error calling OrderHelper.isValidDropOffTime Method params: " + Arrays.toString(new Object[]{date, location}), e);
            }
            return false;
        }
    }
    
    /**
     * A drop-off time must be set, not earlier than the earliest drop-off time from now, and match
     * an enabled location's schedule.
     */
    public static boolean isDropOffTimeValid(OrderEntity currentOrder) {
	    boolean isValid = true;
        Date location_time = currentOrder.pickupDeliveryTime;
        if(location_time == null){
            isValid = false;
        }else {
            Date dateNow = new Date();

            Date earliest = getEarliestApptTime(currentOrder, dateNow, ApptWindowPolicy.DROP_OFF);

            if(earliest == null){
                isValid = false;
            }else {
                if (earliest.after(currentOrder.pickupDeliveryTime)) {
                    isValid = false;
                } else {
                    // The location comes from the order settings, which must exist at this point.
                    StoreDropOffLocationEntity location = currentOrder.settings.dropOffLocation();
                    Logger.logVerbose(String.format("dropOffLocation: %s", location));
                    // A missing or disabled location rejects every time.
                    if (location == null || location.disabled) {
                        isValid = false;
                    }else {
                        isValid = isValidDropOffTime(location_time, location);
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * The calendar comes from CalendarCache for the store's time zone.
     */
    public static Calendar getCalendar(StoreEntity store){
        return CalendarCache.getInstance().getCalendar(store.timeZoneName);
    }

    /**
     * Adds an order item to the order unless already present, links it, stamps it and saves it at
     * position 1. When the user added it, members are grouped into packages first and then
     * replaced by the package items.
     */
    public static void addOrderItem(OrderItemEntity orderItem, OrderEntity order, boolean userInvoked){
        Utilities.getInstance().leaveBreadcrumb("OrderHelper", "addOrderItem", "orderItem.name=%s", orderItem != null ? orderItem.name : null);
        if (userInvoked) {
            // group the platter items of each OrderMenuItem into packages
            updatePackages(orderItem);
            
            // then remove the packaged items and move the package items back
            // into the order item as single items
            removePackageItems(orderItem);
        }
        
        // The contains check keeps an item from being listed twice when it is added again after
        // editing.
        if(!order.orderItems.contains(orderItem))
            order.orderItems.add(orderItem);
            
        orderItem.order = order;
        orderItem.timeModified = new Date();
        orderItem.position = 1;
        new OrderItemDAO().save(orderItem);
    }

    /**
     * Sets one slot's image and makes it visible.
     */
    private static void setCardImage(int resourceId, ImageView[] cardImages, int idx) {
        ImageView cardImage = cardImages[idx];
        cardImage.setImageResource(resourceId);
        cardImage.setVisibility(View.VISIBLE);
    }

    /**
     * Fills up to four image views in a set order (Visa, MasterCard, Discover, American Express)
     * with the accepted cards, packing them from index 0, and hides the rest; the array needs at
     * least four entries.
     */
    public static void showCardImages(ImageView[] cardImages, StoreEntity store) {
        int imgIdx = 0;

        if (isCardAccepted("V", store))
            setCardImage(R.drawable.visa_credit_card, cardImages, imgIdx++);

        if (isCardAccepted("M", store))
            setCardImage(R.drawable.mastercard_credit_card, cardImages, imgIdx++);

        if (isCardAccepted("D", store))
            setCardImage(R.drawable.discover_credit_card, cardImages, imgIdx++);

        if (isCardAccepted("A", store))
            setCardImage(R.drawable.amex_credit_card, cardImages, imgIdx++);

        // Every slot after the last accepted card is hidden, so slots from a previous store don't
        // stay visible.
        for (; imgIdx < 4; ++imgIdx)
            cardImages[imgIdx].setVisibility(View.GONE);
    }

    /**
     * Rebinds every menu item, variant price, combo and food item of the order, including combo
     * items and package items, to the current entities of the order's store collection by key.
     */
    public static void refreshMenuItems(OrderEntity order) {
        OrderItemEntity orderItem;
        int length =  order.orderItems.size();

        for (int i = 0; i < length; ++i) {
            orderItem = order.orderItems.get(i);
            StoreItemCollectionEntity sic = order.store.storeItemCollectionEntity;
            for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
                // Rebinding replaces the entity by key lookup; the variant price is then refreshed
                // from the new menu item.
                orderMenuItem.menuItem = EntityCache.findMenuItem(sic, orderMenuItem.menuItem.key);
                OrderHelper.refreshVariant(orderMenuItem);
                if (orderMenuItem.orderCombo != null) {
                    if (orderMenuItem.orderCombo.combo != null)
                        orderMenuItem.orderCombo.combo = new ComboDao().getByKeyAndSic(orderMenuItem.orderCombo.combo.key, sic.Z_PK);
                    for (OrderMenuItemEntity comboOrderMenuItem : orderMenuItem.orderCombo.comboOrderMenuItems) {
                        comboOrderMenuItem.menuItem = EntityCache.findMenuItem(sic, comboOrderMenuItem.menuItem.key);
                        OrderHelper.refreshVariant(comboOrderMenuItem);
                        if (comboOrderMenuItem.orderFoodItems != null) {
                            for (OrderFoodItemEntity orderFoodItem : comboOrderMenuItem.orderFoodItems) {
                                orderFoodItem.foodItem = EntityCache.findFoodItem(sic, orderFoodItem.foodItem.key);
                            }
                        }
                    }
                }
                if (orderMenuItem.orderFoodItems != null) {
                    for (OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems) {
                        orderFoodItem.foodItem = EntityCache.findFoodItem(sic, orderFoodItem.foodItem.key);
                    }
                }
            }
            // Package items are refreshed too, because pricing reads them instead of the package
            // members.
            for (OrderPackageEntity orderPackage : orderItem.orderPackages) {
                if (orderPackage.packageOrderMenuItems != null) {
                    for (OrderMenuItemEntity orderMenuItem : orderPackage.packageOrderMenuItems) {
                        orderMenuItem.menuItem = EntityCache.findMenuItem(sic, orderMenuItem.menuItem.key);
                        OrderHelper.refreshVariant(orderMenuItem);
                        if (orderMenuItem.orderFoodItems != null) {
                            for (OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems) {
                                orderFoodItem.foodItem = EntityCache.findFoodItem(sic, orderFoodItem.foodItem.key);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Recomputes the variant's price from the menu item field named by the menu variant's price
     * column; when that field cannot be read the stored itemPrice is kept.
     */
    private static void refreshVariant(OrderMenuItemEntity orderMenuItem){
        if(orderMenuItem.menuItemVariant != null){
            double price = orderMenuItem.itemPrice;
            try{
                // getDeclaredField only sees fields declared on the menu item's own class, not
                // inherited ones.
                Field field = orderMenuItem.menuItem.getClass().getDeclaredField(orderMenuItem.menuItemVariant.menuVariant.menuItemPriceColumn);
                price = field.getDouble(orderMenuItem.menuItem);
            }
            catch(Exception ex){
            	Logger.logError("Exception OrderHelper.refreshVariant Arguments: " + Arrays.toString(new Object[]{orderMenuItem}), ex);
            
            }
        
            orderMenuItem.menuItemVariant.price = price;
        }
    }


    /**
     * Mirrors the server's order history: synchronized non-favorite order items are listed,
     * deleteNonFavorites runs, listed items whose keys the server no longer sends are deleted, and
     * each server order is parsed unless one with its key exists. A store that is missing or has
     * no item collection falls back to the default store.
     */
    public static void syncOrdersFromServer(JSONArray ordersJson) {
        EntityService.getInstance();
        List<String> orderKeys = new ArrayList<String>();
        for (int i = 0; i < ordersJson.length(); ++i) {
            JSONObject orderObj = ordersJson.optJSONObject(i);
            orderKeys.add(orderObj.optString("key"));
        }
        // This list is read before deleteNonFavorites runs, and the key check below works on it.
        List<OrderItemEntity> orderItems = EntityService.queryOrderItems("Zflags LIKE ? AND (NOT ZisFavorite = ?)", new String[] { "%$SynchronizedFromServer%", "1" });
        OrderItemDAO itemDao = new OrderItemDAO();
        itemDao.deleteNonFavorites();
        for (final OrderItemEntity orderItem : orderItems) {
            if (!orderKeys.contains(orderItem.key))
                itemDao.delete(orderItem);
        }

        for (int i = 0; i < ordersJson.length(); ++i) {

            JSONObject orderJson = ordersJson.optJSONObject(i);

            // Load the store entity from the OrderEntity data
            String storeKey = orderJson.optString("store");
            // Each order is rebuilt for the store named in its JSON.
            StoreEntity store = new StoreEntityDao().findByKey(storeKey);

            if (store == null || store.storeItemCollectionEntity == null) {
            	Logger.logVerbose("Store not found, loading Default store.");
                store = EntityService.getDefaultStore();
            }
            OrderHelper.parseOrder(orderJson, store);
        }
    }

    /**
     * Creates a confirmed order from JSON only when no local order has its key. A missing required
     * field throws JSONException, which is logged and drops the whole order; order items whose key
     * already exists are skipped, and the rest are priced and named before the order is saved.
     */
    private static void parseOrder(JSONObject orderJson, StoreEntity store) {
        EntityService.getInstance();
        try {
            String key = orderJson.getString("key");
            if (EntityService.getOrderByKey(key) == null) {
                OrderEntity orderEntity = new OrderEntity();
                orderEntity.key = key;
                orderEntity.store = store;
                orderEntity.confirmationNumber = orderJson.getString("confirmationNumber");
                
                // Coupons are optional and stored as one comma-joined string.
                JSONArray coupons = orderJson.optJSONArray("coupons");
                if(coupons != null){
                    orderEntity.coupons = coupons.join(",");
                }
                
                orderEntity.grandTotal = orderJson.getDouble("grandTotal");
                orderEntity.completeTime = DateUtils.parseIso8601DateTime(orderJson.getString("completeTime"));
                orderEntity.startTime = DateUtils.parseIso8601DateTime(orderJson.getString("startTime"));
                orderEntity.submitTime = DateUtils.parseIso8601DateTime(orderJson.getString("submitTime"));
                // Orders from the server are stored with status CONFIRMED and status code 0.
                orderEntity.serverStatusCode = 0;
                orderEntity.status = "CONFIRMED";
                orderEntity.totalCalories = orderJson.getInt("totalCalories");
                orderEntity.totalPrice = orderJson.getDouble("totalPrice");
                orderEntity.discountTotal = orderJson.getDouble("totalDiscount");
                
                // The flag is appended only once, even if the flags string already held it.
                if (!orderEntity.flags.contains("$SynchronizedFromServer")) {
                    orderEntity.flags += "$SynchronizedFromServer";
                }
                final JSONArray orderItemsJson = orderJson.getJSONArray("orderItems");
                for (int i = 0; i < orderItemsJson.length(); ++i) {
                    JSONObject orderItemJson = orderItemsJson.optJSONObject(i);
                    if (EntityService.getOrderItem(orderItemJson.getString("key")) == null) {
                        final OrderItemEntity orderItem = EntityService.createOrderItem(store);
                        parseOrderItem(orderItem, orderItemJson);
                        // A new MenuEntity is used when the first menu item has no menus, and its
                        // title then names the item.
                        MenuEntity menu = new MenuEntity();
                        // Pricing fills the order item's totals from its parsed menu items before
                        // it is named and added.
                        OrderHelper.getOrderItemSummaries(orderItem, orderItem.store);
						// Order items without any parsed menu item keep their JSON display name.
						if (orderItem.orderMenuItems.size() > 0) {
							final OrderMenuItemEntity omie = orderItem.orderMenuItems.get(0);
							
							if(omie.menuItem.menus.size() > 0)
								menu = omie.menuItem.menus.get(0);
						
							OrderHelper.updateDisplayName(orderItem, menu.title);
						}
						
                        orderEntity.orderItems.add(orderItem);
                    }
                }
                // The order is saved once, after all its items are attached.
                new OrderEntityDao().save(orderEntity);
            }
        }
        catch (JSONException e) {
            Logger.logError("Error calling OrderHelper.parseOrder Method params: " + Arrays.toString(new Object[]{orderJson, store}), e);
        }
    }

    /**
     * Copies the item's text fields and adds every parseable menu item; the orderMenuItems array
     * must be present, since its length is read directly.
     */
    private static void parseOrderItem(OrderItemEntity orderItem, JSONObject orderItemJson) {
        orderItem.displayName = orderItemJson.optString("displayName");
        orderItem.instructions = orderItemJson.optString("instructions");
        orderItem.name = orderItemJson.optString("name");
        
        JSONArray menuItemsJson = orderItemJson.optJSONArray("orderMenuItems");
        for (int i = 0; i < menuItemsJson.length(); ++i) {
            JSONObject menuItemJson = menuItemsJson.optJSONObject(i);
            OrderMenuItemEntity orderMenuItem = OrderHelper.parseOrderMenuItem(menuItemJson, orderItem.store);
            // Menu items that cannot be parsed are dropped without failing the order item.
            if (orderMenuItem != null) {
                orderMenuItem.orderItem = orderItem;
                orderItem.orderMenuItems.add(orderMenuItem);
            }
        }
    }
    
    /**
     * Parses one menu item recursively with its child items, food items and combo items. Food
     * items missing from the lookup collection are logged and left out while the menu item is
     * still returned; null comes only from createOrderMenuItem.
     */
    private static OrderMenuItemEntity parseOrderMenuItem(JSONObject orderMenuItemJson, StoreEntity store) {
        OrderMenuItemEntity orderMenuItem = OrderHelper.createOrderMenuItem(orderMenuItemJson);
        if (orderMenuItem == null)
            return null;
        
        JSONArray childOrderMenuItemsJson = null;
        try {
            // A missing childOrderMenuItems array is ignored; child items that fail to parse are
            // skipped.
            childOrderMenuItemsJson = orderMenuItemJson.getJSONArray("childOrderMenuItems");
        }
        catch (JSONException e) {
        }        
        if (childOrderMenuItemsJson != null && childOrderMenuItemsJson.length() > 0) {
            for (int i = 0; i < childOrderMenuItemsJson.length(); ++i) {
                JSONObject childOrderMenuItemJson = childOrderMenuItemsJson.optJSONObject(i);
                OrderMenuItemEntity childOrderMenuItem = OrderHelper.parseOrderMenuItem(childOrderMenuItemJson, store);
                if (childOrderMenuItem != null) {
                    childOrderMenuItem.parentOrderMenuItem = orderMenuItem;
                    orderMenuItem.childOrderMenuItems.add(childOrderMenuItem);
                }
            }
        }

        JSONArray orderFoodItemsJson = orderMenuItemJson.optJSONArray("orderFoodItems");

        if (orderFoodItemsJson != null) {

            for (int i = 0; i < orderFoodItemsJson.length(); ++i) {
                JSONObject orderFoodItemJson = orderFoodItemsJson.optJSONObject(i);
                final EntityService entityService = EntityService.getInstance();
                final String foodItemKey = orderFoodItemJson.optString("key");
                final String foodItemPriceStyle = orderFoodItemJson.optString("priceStyle");
                final String foodItemQuantityStyle = orderFoodItemJson.optString("quantityStyle");
                final int quantity = EntityService.parseIntField(orderFoodItemJson, "quantity");
                final String flags = orderFoodItemJson.optString("flags");
                
                // Food items are looked up in the current session store's collection, not in
                // store.
                final StoreItemCollectionEntity sic = SessionManager.getCurrentStore().storeItemCollectionEntity;
                FoodItemEntity foodItem = new FoodItemDao().fetchFirstWithPredicate("Zkey = ? AND Zsic = ?",
                        new String[] {foodItemKey, String.valueOf(sic.Z_PK)});

                if (foodItem == null) {
                    // FoodItem not found...the order may contain a food item that no longer exists
                	Logger.logError("FoodItem not found. key=" + foodItemKey);
                } else {
                    OrderFoodItemEntity orderFoodItem = entityService.createOrderFoodItem(orderMenuItem, foodItem, quantity, foodItemQuantityStyle, foodItemPriceStyle, flags);
                    orderMenuItem.orderFoodItems.add(orderFoodItem);
                }
            }
        }

        JSONObject orderComboJson = orderMenuItemJson.optJSONObject("orderCombo");
        // A combo is built only when the JSON names its key; its definition is looked up in
        // store's collection and may be null, which pricing tolerates.
        if (orderComboJson != null && orderComboJson.optString("key", null) != null) {
            final EntityService entityService = EntityService.getInstance();
            OrderComboEntity orderCombo = entityService.createOrderCombo(orderMenuItem);

            String comboKey = orderComboJson.optString("key");
            orderCombo.combo = new ComboDao().getByKeyAndSic(comboKey, store.storeItemCollectionEntity.Z_PK);
            orderCombo.comboOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
            JSONArray childOrderMenuItemsJson2 = orderComboJson.optJSONArray("comboOrderMenuItems");
            if(childOrderMenuItemsJson2 != null){
                for (int i = 0; i < childOrderMenuItemsJson2.length(); ++i) { 
                    OrderMenuItemEntity childOrderMenuItem = OrderHelper.parseOrderMenuItem(childOrderMenuItemsJson2.optJSONObject(i), store);
                    if (childOrderMenuItem != null) {
                        childOrderMenuItem.parentOrderCombo = orderCombo;
                        orderCombo.comboOrderMenuItems.add(childOrderMenuItem);
                    }
                }
            }
        }
        return orderMenuItem;
    }
    
    /**
     * Returns null when the key is missing, the menu item is not in the current session store's
     * collection, or a named variant cannot be found; otherwise a new menu item with the parsed
     * quantity and variant.
     */
    private static OrderMenuItemEntity createOrderMenuItem(JSONObject orderMenuItemJson) {
        String key = null;
        try {
            key = orderMenuItemJson.getString("key");
        }catch (JSONException e){
        	Logger.logError("MenuItem key not found. ");
            return null;
        }
        final EntityService entityService = EntityService.getInstance();
        final int quantity = EntityService.parseIntField(orderMenuItemJson, "quantity");
        final StoreItemCollectionEntity sic = SessionManager.getCurrentStore().storeItemCollectionEntity;
       MenuItemEntity menuItem = new MenuItemDao().fetchFirstWhere("Zkey = ? AND Zsic = ?",
                                                   new String[] {key, String.valueOf(sic.Z_PK)});
        
        if (menuItem == null)
        {
        	Logger.logError("MenuItem not found. " + key);
            return null;
        }
        
        final OrderMenuItemEntity orderMenuItem  = entityService.createOrderMenuItem(menuItem, quantity);

        //retrieve menu variant start
        final String variantKey = orderMenuItemJson.optString("menuVariant");
        if (variantKey != null && !variantKey.equals("")) {
            // Lookup the menuVariant on the menuItem

            final EntityService entityService2 = EntityService.getInstance(); 
            final MenuItemVariantEntity menuItemVariant = entityService2.findMenuItemVariant(menuItem, variantKey);

            // An unknown variant drops the whole menu item rather than keeping it without a
            // variant.
            if (menuItemVariant == null) {
                // this is a fail-condition...does not support
                Logger.logError("MenuItemVariant not found for menuVariant: %s and menuItem: %s.", variantKey, menuItem.key);
                return null;
            }
            orderMenuItem.menuItemVariant = menuItemVariant;
            //retrieve menu variant end
        }
        return orderMenuItem;
    }

    /**
     * Counts order items marked as bumped.
     */
    public static int countBumpedItems(OrderEntity order) {
        int i = 0;
        for (final OrderItemEntity orderItem : order.orderItems) {
            if (orderItem.isBumpedOrderItem)
                ++i;
        }
        return i;
    }

    /**
     * Built once on first use and only read afterwards.
     */
    private static Map<String, String> categoryLabels;
    /**
     * Maps a lower-case ingredient group to its label; unknown groups are returned as given.
     */
    public static String getIngredientLabel(String ingredientCategory){
        if(categoryLabels == null){
            categoryLabels = new HashMap<String, String>();
            categoryLabels.put("bread", "Bread");
            categoryLabels.put("meat", "Meat");
            categoryLabels.put("cheese", "Cheese");
            categoryLabels.put("veggie", "Veggie");
            categoryLabels.put("sauce", "Sauce");
            categoryLabels.put("extra", "Extra");
            categoryLabels.put("meal", "Meal");
            
        }
        
        String label = categoryLabels.get(ingredientCategory);
        if(label == null)
            label = ingredientCategory;
        
        return label;
    }
    /**
     * Sort weight for labelled categories, in steps of 10 from Bread to Meal; any other value
     * weighs 1000 and sorts last.
     */
    public static int getCategoryOrder(String category){
        if(category.equals("Bread"))
            return 10;
        else if(category.equals("Meat"))
            return 20;
        else if(category.equals("Cheese"))
            return 30;
        else if(category.equals("Veggie"))
            return 40;
        else if(category.equals("Sauce"))
            return 50;
        else if(category.equals("Extra"))
            return 60;
        else if(category.equals("fr_Extra"))
            return 70;
        else if(category.equals("Meal"))
            return 80;
        else
            return 1000;
    }
        

    /**
     * Returns a sorted copy, leaving the input list's order alone: by category weight, then
     * case-insensitively by full name. Menu item categories not known to getCategoryOrder all
     * weigh 1000 and so are ordered by name alone.
     */
    public static List<OrderMenuItemEntity> sortMenuItems(List<OrderMenuItemEntity> orderMenuItems) {
        List<OrderMenuItemEntity> ret = new ArrayList<OrderMenuItemEntity>(orderMenuItems);
        
        Collections.sort(ret, new Comparator<OrderMenuItemEntity>() {
            public int compare(OrderMenuItemEntity lhs, OrderMenuItemEntity rhs) {
                // compare on the category in round 1 and then on the displayName...
                String cat1 = lhs.menuItem.category;
                String cat2 = rhs.menuItem.category;
                
                // Subtracting weights is enough here, since they are small positive numbers.
                int cmp = getCategoryOrder(cat1) - getCategoryOrder(cat2);
                if (cmp == 0) {
                    // same category...sort on the display name
                    final String name1 = OrderHelper.getOrderMenuItemName(lhs);
                    final String name2 = OrderHelper.getOrderMenuItemName(rhs);
                    cmp = name1.compareToIgnoreCase(name2);
                }
                return cmp;
            }
        });
        return ret;
    }

    /**
     * Mirrors the server's favorites: synchronized local favorites the server no longer lists are
     * deleted, and each listed favorite missing locally is created for its store (or the default
     * store), parsed, priced and saved only when at least one menu item was parsed.
     */
    public static void syncFavorites(JSONArray favoritesJson) {
        final EntityService entityService = EntityService.getInstance();
        List<String> orderKeys = new ArrayList<String>();
        for (int i = 0; i < favoritesJson.length(); ++i) {
            JSONObject orderObj = favoritesJson.optJSONObject(i);
            orderKeys.add(orderObj.optString("key"));
        }
        List<OrderItemEntity> orderItems = new OrderItemDAO().findWhere("Zflags LIKE ? AND (ZisFavorite = ?)", new String[] { "%$SynchronizedFromServer%", "1" }, null);
        for (final OrderItemEntity orderItem : orderItems) {
            if (!orderKeys.contains(orderItem.key))
                new OrderItemDAO().delete(orderItem);
        }
        for (int i = 0; i < favoritesJson.length(); ++i) {
            final JSONObject orderItemJson = favoritesJson.optJSONObject(i);
            final String key = orderItemJson.optString("key");
            // Existing favorites with the same key are left as they are; only missing ones are
            // created.
            OrderItemEntity orderItem = new OrderItemDAO().fetchFirst("Zkey = ?", new String[] { key });
            if (orderItem == null) {
                String storeKey = orderItemJson.optString("store");
                StoreEntity store = entityService.getStore(storeKey);
                if (store == null || store.storeItemCollectionEntity == null)
                    store = EntityService.getDefaultStore();
                orderItem = entityService.createOrderItem(store);
                orderItem.isFavorite = true;
                if (!orderItem.flags.contains("$SynchronizedFromServer")) {
                    orderItem.flags += "$SynchronizedFromServer";
                }
                parseOrderItem(orderItem, orderItemJson);
                // A favorite with no parseable menu items is never saved.
                if (orderItem.orderMenuItems.size() > 0) {
                    OrderHelper.getOrderItemSummaries(orderItem, orderItem.store);
                    new OrderItemDAO().save(orderItem);
                }
            }
        }
    }

    /**
     * True when any food item is in the "bread" group.
     */
    public static boolean hasBreadItem(List<FoodItemEntity> foodItems) {
        boolean ret = false;
        for (final FoodItemEntity foodItem : foodItems) {
            if (foodItem.group.equals("bread")) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * A null store yields an empty list instead of a lookup.
     */
    public static List<MenuItemEntity> getMenuItems(StoreEntity store) {
        if (store == null) {
            return new ArrayList<MenuItemEntity>();
        }
        return EntityCache.getMenuItems(store.storeItemCollectionEntity);
    }

    /**
     * True when at least one chosen food item is flagged "$Chopped".
     */
    public static boolean hasChoppedFood(OrderMenuItemEntity orderMenuItem) {
        boolean retVal = false;
        for (final OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems) {
            if (OrderHelper.isChopped(orderFoodItem.foodItem)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    public static boolean isChopped(FoodItemEntity foodItem) {
        return foodItem.flags != null && foodItem.flags.contains("$Chopped");
    }
    
    /**
     * Prices the menu item from the column named by the variant's menu variant, or "price" without
     * a variant, through getItemPrice with the menu item's key.
     */
    public static double getVariantPrice(MenuItemEntity menuItem, MenuItemVariantEntity menuItemVariant, StoreEntity store) {
        final String key = menuItemVariant == null ? "price" : menuItemVariant.menuVariant.menuItemPriceColumn;
        double ret = OrderHelper.getItemPrice(menuItem, menuItemVariant, menuItem.key, key, store);
        return ret;
    }
    
    /**
     * Logs only whether each current session object exists, not its contents.
     */
    public static void logModelData(String title) {
    	Logger.logVerbose(String.format("Logging ModelData: %s", title));
    	Logger.logVerbose(String.format("modelData.currentOrder: %s", SessionManager.getCurrentOrder() == null ? "null" : "exists"));
    	Logger.logVerbose(String.format("modelData.currentOrderItem: %s", SessionManager.getCurrentOrderItem() == null ? "null" : "exists"));
    	Logger.logVerbose(String.format("modelData.currentOrderMenuItem: %s", SessionManager.getCurrentOrderMenuItem() == null ? "null" : "exists"));
    }
    
    /**
     * Finishes building an item: adds the session's current order item to the current order with
     * package handling, clears the current menu item, selects the first tab and closes the
     * activity with result 100.
     */
    public static void addToOrderAndPopToRoot(Activity activity) {
        Utilities.getInstance().leaveBreadcrumbSimple("OrderHelper", "addToOrderAndPopToRoot");
        OrderHelper.addOrderItem(SessionManager.getCurrentOrderItem(), SessionManager.getCurrentOrder(), true);
        SessionManager.currentOrderMenuItem = null;
        TabBarActivity.selectTab(0);
        activity.setResult(100);
        activity.finish();
    }

    /**
     * Shows at most one promotion per call: the first whose flag the order does not yet carry, or
     * the first one at all with refresh. Declining appends the flag, saves the order and sends 1
     * to handler; accepting opens the promotion menu and sends nothing. With nothing to show, null
     * input or a JSON error, handler gets 1 right away.
     */
    public static void showPromotionsAndProceed(JSONArray receiveJson, final Handler handler, final Activity activity, boolean refresh) {
        if(receiveJson != null){
            try{
                final OrderEntity oe = SessionManager.getCurrentOrder();
                for (int i = 0; i < receiveJson.length(); ++i) {
                    final JSONObject result = receiveJson.getJSONObject(i);
                    final String flag = result.optString("flag");
                    // Without refresh, a promotion whose flag the order already carries was
                    // declined before and is skipped.
                    if (!refresh && oe.flags.contains(flag)) {
                        continue;
                    }
                    final String title = result.getString("title");
                    final String msg = result.getString("message");
                    final String menuName = result.getString("menu");
                    final JSONArray menuItemKeys = result.getJSONArray("menuItems");

                    Utilities.getInstance().showAlertWithHandler(activity, title, msg,
                        Localizer.translate("Accept", "Accept"),
                        Localizer.translate("No Thanks", "No Thanks"),
                        new Handler() {
                            public void handleMessage(Message message) {
                                // "Accept", the first button, sends what 1.
                                if (message.what == 1) {
                                    // The promotion menu is looked up by name in the order's store
                                    // collection; when it isn't found the dialog just closes.
                                    final MenuEntity menu = new MenuEntityDao().fetchByKeyAndCollection(menuName, oe.store.storeItemCollectionEntity);
                                    if (menu != null) {
                                        // On accept, the promotion menu is started over the
                                        // screen that offered it.
                                        BuildMealNavigator.navigateToMenu(menu, null, null, menuItemKeys, activity);
                                    }
                                }
                                else {
                                    // just close and remember the declined promotion
                                    oe.flags += flag;
                                    // The declined flag is saved so later calls without refresh
                                    // skip this promotion.
                                    new OrderEntityDao().update(oe);
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        });
                    // Returns after the first promotion shown, so handler is not signalled until
                    // the dialog is answered.
                    return;

                }
            }
            catch(JSONException e){
                Logger.logError("Error calling OrderHelper.receivePromotionsAndProceed Method params: " + Arrays.toString(new Object[]{receiveJson, handler, activity, refresh}), e);

            }
        }
        // Reached when nothing was shown, so the caller proceeds immediately.
        handler.sendEmptyMessage(1);
    }

    /**
     * One menu item that is neither a drink, a side nor a catering item, for example a salad. My
     * Order draws it like a sandwich.
     */
    public static boolean isSingleMenuItem(OrderItemEntity orderItem) {
        return orderItem.orderMenuItems.size() == 1 && !isDrinkOrder(orderItem) && !isSideOrder(orderItem) && !isCatering(orderItem);
    }

    /**
     * A catering item: its first menu item is a platter or a giant sub.
     */
    public static boolean isCatering(OrderItemEntity orderItem) {
        // Only the first menu item decides; an empty list is not catering.
        return orderItem.orderMenuItems.size() > 0
                && (isPlatter(orderItem.orderMenuItems.get(0).menuItem) || isGiantSub(orderItem.orderMenuItems.get(0).menuItem));
    }

    /**
     * True while the order is being submitted (CHECKOUT) or sent to the store (CONNECTING).
     */
    public static boolean isBusy(OrderEntity order) {
        // A null status counts as not busy.
        return order.status != null && (order.status.equals("CHECKOUT") || order.status.equals("CONNECTING"));
    }

    /**
     * Exact category match on "Extra".
     */
    public static boolean isExtraItem(MenuItemEntity menuItem) {
        return menuItem.category.equals("Extra");
    }

    /**
     * A flatizza by its menu item's category, whatever its variant.
     */
    public static boolean isFlatizzaVariant(OrderMenuItemEntity orderMenuItem) {
        // Unlike isFlatizza, needs no variant.
        return orderMenuItem != null && orderMenuItem.menuItem != null && orderMenuItem.menuItem.category.equals("Flatizza");
    }

    /**
     * Asks the server for the current order's sales tax, discounts, coupon status and promotions
     * on a background thread. The handler gets what 1 when isCheckout is true (0 otherwise) and
     * the answer as obj, null when the request failed. promotions are the ones received before;
     * the handler keeps them.
     */
    public static void requestOrderAdjustments(final JSONArray promotions, final Handler handler, final Activity activity, final boolean isCheckout) {
        // Runs on a new thread for each call; the current order is read when the thread runs, and
        // handler receives the answer on its own thread.
        new Thread("requestOrderAdjustments") {
            @Override
            public void run() {
                OrderEntity order = SessionManager.getCurrentOrder();
                String customerEmail = "";
                if (order.settings != null && order.settings.customerEmail != null) {
                    customerEmail = order.settings.customerEmail;
                }
                // A missing or blank order email falls back to the session customer's email.
                if (customerEmail.trim().equals("")) {
                    customerEmail = SessionManager.getCustomer().getEmail();
                }
                JSONObject adjustments = com.bridabex.subway.service.RestServiceClient.getSalesTaxForOrder(order, customerEmail, "MyOrder");
                handler.sendMessage(handler.obtainMessage(isCheckout ? 1 : 0, adjustments));
            }
        }.start();
    }
}
