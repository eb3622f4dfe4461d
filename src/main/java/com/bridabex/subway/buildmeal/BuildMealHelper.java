/*
 * Builds and edits order menu items from a store's menu data. buildMenuItem resolves the menu item
 * and optional variant, creates the order item, then runs the stored build commands through
 * applyBuildCommands. Those commands add, remove, preselect and edit entries of a
 * key-to-FoodItemOptions map and of the order item's food item list, both changed in place. New
 * food entries come from addFoodItemFromOption, which reuses an entry with the same key, clears
 * the group for radio-style items and, for zero quantity, picks a starting amount with
 * setQuantityFromStyle. buildFoodItemOptions produces the options map these methods read.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.dao.BuildCommandDao;
import com.bridabex.subway.entities.BuildCommandEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.BuildCategory;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.utility.CollectionUtils;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; callers see every change made to the options map and order item they
 * pass in.
 */
public final class BuildMealHelper {

    /**
     * Returns null when no store menu item has the key, or when a variant key is given and no
     * variant's menu variant has it; a null variant key means no variant is set. Build commands
     * run with flag 1, so selectFirstTime commands apply as well.
     */
    public static OrderMenuItemEntity buildMenuItem(String menuItemKey,
            String menuItemVariantKey, int quantity,
            Map<String, FoodItemOptions> options, StoreEntity store) {

        MenuItemEntity foundType = (MenuItemEntity) CollectionUtils.findByKey(
                OrderHelper.getMenuItems(store), menuItemKey);
        OrderMenuItemEntity result = null;

        if (foundType != null) {
            MenuItemVariantEntity variant = null;
            // Without a variant key the item is valid as is; with one, it becomes valid only on a
            // matching variant.
            boolean valid = menuItemVariantKey == null;

            if (menuItemVariantKey != null) {
                for (MenuItemVariantEntity item : foundType.variants) {
                    if (item.menuVariant.key.equals(menuItemVariantKey)) {
                        valid = true;
                        variant = item;
                        break;
                    }
                }
            }

            if (valid) {
                result = EntityService.getInstance().createOrderMenuItem(
                        foundType, quantity);

                if (variant != null) {
                    result.menuItemVariant = variant;
                }
            }
        }

        if (result != null) {
            applyBuildCommands(result, options, store, 1);
        }

        return result;
    }

    /**
     * Adds each key in array order with quantity 0 and deluxe off, so each new item gets its
     * starting quantity from its style; keys with no option are skipped because a null option adds
     * nothing.
     */
    public static void addFoodItemsByKeys(OrderMenuItemEntity orderMenuItem,
            Map<String, FoodItemOptions> options, String[] foodItemKeys) {
        for (String key : foodItemKeys) {
            addFoodItemByKey(orderMenuItem, options, key, false);
        }
    }

    /**
     * Returns null if the key has no option, otherwise the existing or newly created order food
     * item for it.
     */
    public static OrderFoodItemEntity addFoodItemByKey(
            OrderMenuItemEntity orderMenuItem,
            Map<String, FoodItemOptions> options, String foodItemKey,
            boolean allowDeluxe) {
        Logger.logVerbose(String.format("addToOrderMenuItem: foodItemKey=%s",
                foodItemKey));
        FoodItemOptions foundOption = options.get(foodItemKey);
        return addFoodItemFromOption(orderMenuItem, foundOption, 0, allowDeluxe);
    }

    /**
     * Keeps, in input order, only items with a non-empty salad layer image name.
     */
    private static List<FoodItemEntity> filterSaladLayerItems(
            List<FoodItemEntity> foodItems) {
        List<FoodItemEntity> filteredFoodItems = new ArrayList<FoodItemEntity>();
        for (FoodItemEntity item : foodItems) {
            if (item.saladLayerImageName != null
                    && !item.saladLayerImageName.equals("")) {
                filteredFoodItems.add(item);
            }
        }

        return filteredFoodItems;
    }

    /**
     * Keeps, in input order, only items with a non-empty sub layer image name.
     */
    private static List<FoodItemEntity> filterSubLayerItems(
            List<FoodItemEntity> foodItems) {
        List<FoodItemEntity> filteredFoodItems = new ArrayList<FoodItemEntity>();
        for (FoodItemEntity item : foodItems) {
            if (item.subLayerImageName != null
                    && !item.subLayerImageName.equals("")) {
                filteredFoodItems.add(item);
            }
        }

        return filteredFoodItems;
    }

    /**
     * For categories containing Breakfast, items are first narrowed to those with an image for the
     * build's layer: small for SMALL, salad for SALAD, sub otherwise. Items the store has disabled
     * are then dropped, the rest become options, and with appendQuantityStyleSuffix the
     * two-portion styles get "/1".
     */
    public static Map<String, FoodItemOptions> buildFoodItemOptions(
            List<FoodItemEntity> foodItems, String category, int categoryID,
            StoreEntity store, boolean appendQuantityStyleSuffix,
            String categoryFilter) {
        if (category.contains("Breakfast")) {
            if (categoryID == BuildCategory.SMALL) {
                List<FoodItemEntity> filteredFoodItems = new ArrayList<FoodItemEntity>();

                for (FoodItemEntity fooditem : foodItems) {
                    if (fooditem.smallLayerImageName != null
                            && !fooditem.smallLayerImageName.equals("")) {
                        filteredFoodItems.add(fooditem);
                    }
                }

                foodItems = filteredFoodItems;
            } else if (categoryID == BuildCategory.SALAD) {
                foodItems = filterSaladLayerItems(foodItems);
            } else {
                foodItems = filterSubLayerItems(foodItems);
            }
        }

        List<FoodItemEntity> filteredFoodItems = (List<FoodItemEntity>) ItemExceptionHelper
                .filterEnabled(foodItems, store);

        Logger.logVerbose(String.format("foodItemArray.count: %d",
                filteredFoodItems.size()));
        Map<String, FoodItemOptions> result = FoodItemOptions
                .createMap(filteredFoodItems);

        if (appendQuantityStyleSuffix) {
            appendSuffixToOptions(result.values());
        }

        if (categoryFilter != null) {
            result.values();
        }

        return result;
    }

    /**
     * Only the exact styles 2X, 1-2 and 2-1 change, e.g. "1-2" becomes "1-2/1"; a style that
     * already has the suffix no longer matches, so a repeat call leaves it alone. quantityStyle
     * must not be null.
     */
    private static void appendSuffixToOptions(Collection<FoodItemOptions> options) {
        for (FoodItemOptions option : options) {
            String quantityStyle = option.quantityStyle;

            if (quantityStyle.equals("2X") || quantityStyle.equals("1-2")
                    || quantityStyle.equals("2-1")) {
                option.quantityStyle += "/1";
            }
        }
    }

    /**
     * Applies the same "/1" suffix rule to the quantity style of order food items.
     */
    public static void appendSuffixToItems(
            List<OrderFoodItemEntity> orderFoodItems) {
        for (OrderFoodItemEntity item : orderFoodItems) {
            String quantityStyle = item.quantityStyle;

            if (quantityStyle.equals("2X") || quantityStyle.equals("1-2")
                    || quantityStyle.equals("2-1")) {
                item.quantityStyle += "/1";
            }
        }
    }

    /**
     * Runs the menu item's build commands in position order against the options map and the order.
     * Bit 1 of applyFlags enables selectFirstTime commands. Deluxe availability is decided once
     * for the store and menu item and passed to every add.
     */
    public static void applyBuildCommands(OrderMenuItemEntity orderMenuItem,
            Map<String, FoodItemOptions> options, StoreEntity store,
            int applyFlags) {
        MenuItemEntity type = orderMenuItem.menuItem;

        // Commands are fetched fresh on each call and replace whatever list the menu item held.
        type.buildCommands = new BuildCommandDao().getFromMenuItem(type.Z_PK);

        if (type != null && type.buildCommands != null
                && type.buildCommands.size() != 0) {
            List<BuildCommandEntity> commands = (List<BuildCommandEntity>) CollectionUtils
                    .sortByPosition(type.buildCommands);
            boolean isDeluxeAvailable = OrderHelper.isDeluxeMeatAvailable(
                    store, orderMenuItem.menuItem);

            for (BuildCommandEntity foundPosition : commands) {
                // add makes sure the food item has an option, creating and storing one if the map
                // lacks its key, then adds it to the order with the command value as quantity;
                // with no value only the option is created.
                if (foundPosition.command.equals("add")) {
                    
                    // add entry in options
                    FoodItemOptions foundOption = null;
                    FoodItemOptions foundFoodItem = null;
                    FoodItemEntity foodItem = foundPosition.foodItem;

                    if (foodItem != null) {
                        foundOption = options.get(foodItem.key);
                        foundFoodItem = foundOption;

                        if (foundFoodItem == null) {
                            foundOption = FoodItemOptions.create(foodItem);
                            foundFoodItem = foundOption;
                            options.put(foodItem.key, foundOption);
                        }
                    }

                    // The value must be a decimal integer string, or Integer.valueOf throws
                    // NumberFormatException.
                    if (foundFoodItem != null && foundPosition.value != null) {
                        
                        // add quantity
                        addFoodItemFromOption(orderMenuItem, foundOption,
                                Integer.valueOf(foundPosition.value),
                                isDeluxeAvailable);
                    }
                } else if (foundPosition.command.equals("remove")) {
                    // remove only drops the option from the map; an order food item already added
                    // for it stays in the order.
                    FoodItemOptions foundOption = findOption(options,
                            foundPosition.foodItem);

                    if (foundOption != null) {
                        options.remove(foundOption.item.key);
                    }
                } else if (foundPosition.command.equals("set")) {
                    // set writes the command value into the named public field of the option and,
                    // separately, of the first order food item with the same key. getField finds
                    // public fields only and the value is a String, so a missing or non-String
                    // field fails and is logged instead of thrown.
                    FoodItemOptions foundOption = findOption(options,
                            foundPosition.foodItem);

                    if (foundOption != null) {
                        try {
                            Field field = foundOption.getClass().getField(
                                    foundPosition.property);
                            field.set(foundOption, foundPosition.value);
                        } catch (Exception e) {
                            Logger.logError(String
                                    .format("Unable to set value on BuildFoodItem for property: %s",
                                            foundPosition.property));
                        }
                    }

                    FoodItemEntity foodItemQuery = foundPosition.foodItem;
                    OrderFoodItemEntity foundOrderFoodItem = null;

                    if (orderMenuItem != null) {
                        for (OrderFoodItemEntity entry : orderMenuItem.orderFoodItems) {
                            if (entry.foodItem.key.equals(foodItemQuery.key)) {
                                foundOrderFoodItem = entry;
                                break;
                            }
                        }
                    }

                    if (foundOrderFoodItem != null) {
                        try {
                            Field field = foundOrderFoodItem.getClass()
                                    .getField(foundPosition.property);
                            field.set(foundOrderFoodItem, foundPosition.value);
                        } catch (Exception e) {
                            Logger.logError(String
                                    .format("Unable to set value on OrderFoodItem for property: %s",
                                            foundPosition.property));
                        }
                    }
                } else if (foundPosition.command.equals("setBy")) {
                    // setBy makes the same field write on every option whose item attribute, read
                    // reflectively and trimmed, equals attributeValue.
                    Collection<FoodItemOptions> foundOptions = filterByAttribute(
                            options.values(), foundPosition.attributeName,
                            foundPosition.attributeValue);

                    for (FoodItemOptions foundOption : foundOptions) {
                        try {
                            Field field = foundOption.getClass().getField(
                                    foundPosition.property);
                            field.set(foundOption, foundPosition.value);
                        } catch (Exception e) {
                            Logger.logError(String
                                    .format("Unable to set value on BuildFoodItem for property: %s",
                                            foundPosition.property));
                        }
                    }
                } else if ((foundPosition.command.equals("select") || foundPosition.command
                        .equals("selectFirstTime"))
                        && (!foundPosition.command.equals("selectFirstTime") || (applyFlags & 1) != 0)) {
                    // Reached for select always, and for selectFirstTime only when bit 1 of
                    // applyFlags is set, e.g. flags 1 runs both and flags 0 only select.
                    FoodItemOptions foundOption = findOption(options,
                            foundPosition.foodItem);

                    if (foundOption != null) {
                        int quantity = Integer.valueOf(foundPosition.value);

                        // For an extra-group item on a variant displayed as 12", the quantity
                        // doubles, e.g. value 1 becomes 2, and items flagged
                        // $NoChargeExtraPreselected12Inch get price style 3X. This reads the
                        // order's variant, so one must be set.
                        if (foundOption.item.group.equals("extra")
                                && orderMenuItem.menuItemVariant.menuVariant.displayName
                                        .equals("12\"")) {
                            if (foundOption.item.flags
                                    .contains("$NoChargeExtraPreselected12Inch")) {
                                foundOption.priceStyle = "3X";
                            }

                            quantity *= 2;
                        }

                        // If the item is already in the order, its entry is returned unchanged and
                        // this quantity is not applied.
                        addFoodItemFromOption(orderMenuItem, foundOption,
                                quantity, isDeluxeAvailable);
                    }
                } else if (foundPosition.command.equals("alias")) {
                    // alias commands are not applied
                }
            }

            return;
        }
    }

    /**
     * Reads the field declared on the item's own class, so inherited or inaccessible fields fail.
     * Such failures, and a null field value, are logged and the item is left out.
     */
    private static List<FoodItemOptions> filterByAttribute(
            Collection<FoodItemOptions> items, String propertyName,
            String attributeValue) {
        List<FoodItemOptions> filteredItems = new ArrayList<FoodItemOptions>();

        for (FoodItemOptions item : items) {
            try {
                Field property = item.item.getClass().getDeclaredField(
                        propertyName);
                Object foundItemValue = property.get(item.item);

                if (foundItemValue.toString().trim().equals(attributeValue)) {
                    filteredItems.add(item);
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        return filteredItems;
    }

    /**
     * Null-safe lookup of a food item's option by its key.
     */
    private static FoodItemOptions findOption(
            Map<String, FoodItemOptions> options, FoodItemEntity foodItem) {
        if (foodItem == null)
            return null;
        return options.get(foodItem.key);
    }

    /**
     * Returns null for a null option and the existing entry if one has the same food key.
     * Otherwise, for a radio-style item, every order food item of the same group is deleted
     * through the entity service and removed from the list. A new entry is then created with the
     * portion suffix stripped from the quantity style and appended.
     */
    private static OrderFoodItemEntity addFoodItemFromOption(OrderMenuItemEntity orderMenuItem, FoodItemOptions foundOption,
            int quantity, boolean isDeluxeAvailable) {
        OrderFoodItemEntity orderFoodItem = null;

        if (foundOption != null) {
            FoodItemEntity foodItem = foundOption.item;

            Logger.logVerbose(String.format(
                    "addFoodItemToOrderByBuildFoodItem: foodItem.displayName=%s",
                    foodItem.displayName));

            String foodItemKey = foodItem.key;
            orderFoodItem = null;

            for (OrderFoodItemEntity entry : orderMenuItem.orderFoodItems) {
                if (entry.foodItem.key.equals(foodItemKey)) {
                    orderFoodItem = entry;
                    break;
                }
            }

            if (orderFoodItem == null) {
                if (foodItem.groupStyle.equals("radio")) {
                    List<OrderFoodItemEntity> orderFoodItems = orderMenuItem.orderFoodItems;
                    String foodItemGroup = foundOption.item.group;
                    // Loops over a copy, because removing from the list being iterated would throw
                    // ConcurrentModificationException.
                    List<OrderFoodItemEntity> foodItemsCopy = new ArrayList<OrderFoodItemEntity>(
                            orderFoodItems);

                    for (OrderFoodItemEntity orderFoodItemToRemove : foodItemsCopy) {
                        if (orderFoodItemToRemove.foodItem.group
                                .equals(foodItemGroup)) {
                            EntityService.getInstance().deleteOrderFoodItem(
                                    orderFoodItemToRemove);
                            orderFoodItems.remove(orderFoodItemToRemove);
                        }
                    }
                }

                // A negative quantity is clamped, e.g. -1 becomes 0, which then triggers the
                // style-based starting quantity.
                if (quantity < 0) {
                    quantity = 0;
                }

                String quantityStyle = OrderHelper.splitPortionSuffix(
                        foundOption.quantityStyle, null);
                orderFoodItem = EntityService.getInstance()
                        .createOrderFoodItem(orderMenuItem, foodItem, quantity,
                                quantityStyle, foundOption.priceStyle,
                        null);

                // Zero means no explicit amount, so the quantity steps once from 0 using the full
                // style with its suffix, e.g. LMH gives 2 unless that exceeds the portion count.
                if (quantity == 0) {
                    setQuantityFromStyle(orderFoodItem,
                            foundOption.quantityStyle, isDeluxeAvailable);
                }

                orderMenuItem.orderFoodItems.add(orderFoodItem);
            }
        }

        return orderFoodItem;
    }

    /**
     * Advances the item's quantity one step in the cycle of its quantity style. With deluxe meat
     * available and a deluxe price on the food item, it cycles 1, 1 deluxe, then 2 only for style
     * 1-2, and keeps the $DeluxeMeat flag in step. Otherwise a per-style table gives the next
     * value, capped by the style's portion count.
     */
    public static void setQuantityFromStyle(OrderFoodItemEntity orderFoodItem,
            String quantityStyle, boolean isDeluxeAvailable) {
        int nextQuantity = 0;
        // quantity used when the next step exceeds the portion count
        int fallbackQuantity = 0;
        int currentQuantity = orderFoodItem.quantity;
        int maxQuantity;

        if (isDeluxeAvailable
                && OrderHelper.hasDeluxePrice(orderFoodItem.foodItem)) {
            QuantityState state = new QuantityState();
            state.quantity = currentQuantity;
            state.deluxe = OrderHelper.isDeluxeMeatItem(orderFoodItem);

            String quantityStyleWithoutSuffix = OrderHelper
                    .splitPortionSuffix(quantityStyle, null);
            boolean deluxe = state.deluxe;
            // deluxe keeps the current state; the new state starts off, and only a non-deluxe
            // quantity of 1 turns it on.
            state.deluxe = false;

            // E.g. for 1-2: 0 goes to 1, 1 to 1 deluxe, 1 deluxe to 2, and 2 back to 1; for other
            // styles 1 deluxe goes to plain 1.
            switch (state.quantity) {
            case 0:
                state.quantity = 1;
                break;
            case 1:
                if (deluxe) {
                    if (quantityStyleWithoutSuffix.equals("1-2")) {
                        state.quantity = 2;
                    }
                } else {
                    state.deluxe = true;
                }
                break;
            case 2:
                state.quantity = 1;
                break;
            default:
                state.quantity = 1;
            }

            orderFoodItem.quantity = state.quantity;

            String flags = orderFoodItem.flags;
            deluxe = state.deluxe;

            // Adds $DeluxeMeat once when deluxe and removes every occurrence otherwise; null or
            // empty flags stay as they are unless deluxe is on.
            if (flags != null && flags.length() != 0) {
                if (deluxe) {
                    if (!flags.contains("$DeluxeMeat")) {
                        flags = flags.concat("$DeluxeMeat");
                    }
                } else {
                    flags = flags.replace("$DeluxeMeat", "");
                }
            } else if (deluxe) {
                flags = "$DeluxeMeat";
            }

            orderFoodItem.flags = flags;
        } else {
            // A table result above the portion count is replaced by fallbackQuantity, which is 1
            // for styles 1-2 and 1 and 0 for all others.
            maxQuantity = OrderHelper.getPortionCount(quantityStyle);
            String quantityStyleWithoutSuffix = OrderHelper
                    .splitPortionSuffix(quantityStyle, null).trim();

            // LMH cycles 0 to 2, 2 to 3, 3 to 1, 1 to 0.
            if (quantityStyleWithoutSuffix.equals("LMH")) {
                switch (currentQuantity) {
                case 1:
                    nextQuantity = 0;
                    break;
                case 2:
                    nextQuantity = 3;
                    break;
                case 3:
                    nextQuantity = 1;
                    break;
                default:
                    nextQuantity = 2;
                }
            } else if (quantityStyleWithoutSuffix.equals("2X")) {
                switch (orderFoodItem.quantity) {
                case 1:
                    nextQuantity = 2;
                    break;
                case 2:
                    nextQuantity = 0;
                    break;
                default:
                    nextQuantity = 1;
                }
            } else if (quantityStyleWithoutSuffix.equals("1-2")) {
                fallbackQuantity = 1;

                switch (orderFoodItem.quantity) {
                case 1:
                    nextQuantity = 2;
                    break;
                default:
                    nextQuantity = 1;
                }
            } else if (quantityStyleWithoutSuffix.equals("2-1")) {
                switch (orderFoodItem.quantity) {
                case 1:
                    nextQuantity = 0;
                    break;
                case 2:
                    nextQuantity = 1;
                    break;
                default:
                    nextQuantity = 2;
                }
            } else if (quantityStyleWithoutSuffix.equals("SDT")) {
                switch (orderFoodItem.quantity) {
                case 1:
                    nextQuantity = 0;
                    break;
                case 2:
                    nextQuantity = 3;
                    break;
                case 3:
                    nextQuantity = 1;
                    break;
                default:
                    nextQuantity = 2;
                }
            } else if (quantityStyleWithoutSuffix.equals("0-1")) {
                switch (orderFoodItem.quantity) {
                case 1:
                    nextQuantity = 0;
                    break;
                default:
                    nextQuantity = 1;
                }
            } else if (quantityStyleWithoutSuffix.equals("1")) {
                nextQuantity = 1;
                fallbackQuantity = 1;
            } else {
                nextQuantity = orderFoodItem.quantity + 1;
            }

            if (nextQuantity > maxQuantity) {
                nextQuantity = fallbackQuantity;
            }

            orderFoodItem.quantity = nextQuantity;
        }
    }

    /**
     * Keeps items whose category contains the given text or contains Meat, so meat items pass for
     * any category; matching is a case-sensitive substring test.
     */
    public static List<FoodItemEntity> filterByCategory(
            List<FoodItemEntity> items, String category) {
        List<FoodItemEntity> filteredItems = new ArrayList<FoodItemEntity>();

        for (FoodItemEntity item : items) {
            if (item.category.contains(category)
                    || item.category.contains("Meat")) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    /**
     * True if any option's item group equals category exactly; an empty map gives false.
     */
    public static boolean hasGroup(Map<String, FoodItemOptions> options,
            String category) {
        boolean foundGroup = false;

        for (FoodItemOptions option : options.values()) {
            if (option.item.group.equals(category)) {
                foundGroup = true;
                break;
            }
        }

        return foundGroup;
    }
}
