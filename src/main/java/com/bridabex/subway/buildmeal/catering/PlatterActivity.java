/*
 * Platter screen that extends the catering menu list. Tapping a variant either adds it straight to
 * the order or, for sub platters, builds the platter's child items from the variant's commands and
 * opens the staging screen. It relies on the static orderItem, parentMenuItem and menuController
 * from its parent, creating parentMenuItem on first use and supplying a default controller through
 * clearCurrentActivity. Variant and row positions come from view tags on the list rows, and a
 * result of 100 from a started screen closes this one too.
 */
package com.bridabex.subway.buildmeal.catering;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.BuildMealHelper;
import com.bridabex.subway.buildmeal.FoodItemOptions;
import com.bridabex.subway.buildmeal.FoodItemQuantity;
import com.bridabex.subway.buildmeal.FoodItemSelection;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.BuildCategory;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class PlatterActivity extends CateringMenuItemActivity {
    /**
     * Read only in onCreate, so it must be set before the screen starts for the bottom build bar
     * to be hidden.
     */
    public static boolean hideBuildBar = false;
    /**
     * Set by BuildMealNavigator when the platter list opens for an order item being edited.
     */
    public static boolean isEditing = false;
    /**
     * Recreated with an empty selection list on each onCreate.
     */
    FoodItemSelection foodSelector;
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        foodSelector = new FoodItemSelection();
        foodSelector.selections = new ArrayList<FoodItemQuantity>();
        if (hideBuildBar) {
            findViewById(R.id.iBuild_View_Bottom_Bar).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected final CateringInfo clearCurrentActivity() {
        return CateringInfo.createDefault();
    }
    
    /**
     * Shared by the Done and Cancel handlers: turns the list back on and clears the selection
     * flag.
     */
    private void endFoodItemSelection() {
        this.listView.setEnabled(true);
        this.foodSelector.hasSelection = false;
    }
    
    public void foodItemSelectionDoneButtonTouched(View view) {
        Handler.Callback doneCallback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                for (FoodItemQuantity next : PlatterActivity.this.foodSelector.selections) {
                    if (next.quantity > 0) {
                        EntityService.getInstance();
                        EntityService.createOrderFoodItem(PlatterActivity.parentMenuItem, next.foodItem, next.quantity, null, null, null);
                    }
                }
                OrderHelper.updateDisplayName(PlatterActivity.orderItem, SessionManager.menu.title);
                OrderHelper.addToOrderAndPopToRoot(PlatterActivity.this);
                return true;
            }
        };
        endFoodItemSelection();
    }
    
    public void foodItemSelectionCancelButtonTouched(View view) {
        new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                return false;
            }
        };
        endFoodItemSelection();
    }
    
    /**
     * The salad and size buttons sit inside a container that carries the variant tag, so their
     * parent is passed on; any other view is passed unchanged.
     */
    public void varButtonPressed(View view) {
        switch (view.getId()) {
            case R.id.btnMenu_Item_Salad:
            case R.id.btnMenu_Item__Size12:
            case R.id.btnMenu_Item__Size6:
            	view = (View) view.getParent();
                break;
        }
        itemSelected(view);
    }
    
    public void imageButtonPressed(View view) {
    }
    
    /**
     * The view's tag is the variant index plus 10 and its parent's tag is the row index; for
     * example a view tagged 11 inside a row tagged 2 selects variant 1 of rows.get(2). The child
     * tagged 1 is marked selected first. Cookie platters and variants with neither flag go
     * straight to the order, while sub platters take the command path below.
     */
    public void itemSelected(View view) {
        ((Button) view.findViewWithTag(1)).setSelected(true);
        int intValue = ((Integer) view.getTag()).intValue() - 10;
        int intValue2 = ((Integer) ((View) view.getParent()).getTag()).intValue();
        CateringMenuItem cateringItem = rows.get(intValue2);
        MenuItemEntity menuItem = cateringItem.menuItem;
        MenuItemVariantEntity entity = cateringItem.variants.get(intValue);
        Logger.logVerbose(String.format("itemSelected: row:%d, index: %d", Integer.valueOf(intValue2), Integer.valueOf(intValue)));
        if (entity.menuVariant.flags.contains("$CookiePlatter")) {
            addVariantToOrder(menuItem, entity);
        } else if (entity.menuVariant.flags.contains("$SubPlatter")) {
            JSONObject buildCommandJson = buildCommandJson(entity);
            JSONArray optJSONArray = buildCommandJson.optJSONArray("preconfig");
            // Without a preconfig command, tapping a sub platter variant does nothing.
            if (optJSONArray != null) {
                String[] strArr = new String[optJSONArray.length()];
                for (int i = 0; i < optJSONArray.length(); i++) {
                    strArr[i] = optJSONArray.optString(i);
                }
                
                // True only when the command was a bare preconfig leaving one empty value; the
                // menu item table is then opened on top of the staging screen.
                boolean z = strArr.length == 1 && (strArr[0] == null || strArr[0].equals(""));
                
                // Reused across taps, so another tap replaces the variant on the same parent
                // instead of adding a second menu item.
                if (parentMenuItem == null) {
                    parentMenuItem = addOrderMenuItem(orderItem, cateringItem.menuItem);
                }
                parentMenuItem.menuItemVariant = entity;
                
                OrderMenuItemEntity orderMenuItemEntity = parentMenuItem;
                EntityService.getInstance();
                List<FoodItemEntity> foodItems = EntityService.getFoodItems(currentOrder.store, "Sub");
                // A missing foodItems command means no extra food items are added to each child.
                JSONArray optJSONArray2 = buildCommandJson.optJSONArray("foodItems");
                if (optJSONArray2 == null) {
                    optJSONArray2 = new JSONArray();
                }
                String[] strArr2 = new String[optJSONArray2.length()];
                for (int i = 0; i < optJSONArray2.length(); i++) {
                    strArr2[i] = optJSONArray2.optString(i);
                }
                MenuVariantEntity findVariant = findVariant(buildCommandJson, currentOrder.store);
                // The parsed flavors become child sub items under the parent, each given the food
                // items listed in foodItems.
                addChildItems(orderMenuItemEntity, LabelCount.parseFlavors(strArr, findVariant.key), strArr2, foodItems, currentOrder.store);
                
                // The controller now tracks this one platter item and the single variant named by
                // the variant command, and its counts are recomputed from them.
                menuController.platterItem = parentMenuItem;
                menuController.variants = new ArrayList();
                menuController.variants.add(findVariant);
                menuController.updateCounts();
                
                // These statics are filled before the staging screen is launched, so they already
                // hold this platter when it starts.
                StagingAreaActivity.cateringOrder = currentOrder;
                StagingAreaActivity.orderItem = orderItem;
                StagingAreaActivity.platterItem = parentMenuItem;
                StagingAreaActivity.menuItem = cateringItem;
                StagingAreaActivity.variantIndex = intValue;
                StagingAreaActivity.cateringInfo = menuController;
                
                // Started for a result so that a 100 coming back reaches onActivityResult and
                // closes this screen as well.
                startActivityForResult(new Intent().setClass(this, StagingAreaActivity.class), 428235894);
                // Launched after the staging screen so the table opens above it, listing only the
                // store's items flagged $CateringSub.
                if (z) {
                    startMenuItemTable(this, filterMenuItems(currentOrder.store, "$CateringSub"), menuController);
                }
                Logger.logVerbose(String.format("order item: %s", new Object[]{orderItem}));
            }
        } else {
            addVariantToOrder(menuItem, entity);
        }
    }

    /**
     * Sets the chosen variant on the parent menu item, creating that item first if needed. It then
     * marks the order item as not editable, names it after the current menu (empty when no menu is
     * set) and adds it to the order.
     */
    private void addVariantToOrder(MenuItemEntity menuItemEntity, MenuItemVariantEntity menuItemVariantEntity) {
        if (parentMenuItem == null) {
            parentMenuItem = addOrderMenuItem(orderItem, menuItemEntity);
        }
        parentMenuItem.menuItemVariant = menuItemVariantEntity;
        // Appends to the existing flags, so each call adds another $NoEdit.
        orderItem.flags = orderItem.flags + "$NoEdit";
        OrderHelper.updateDisplayName(orderItem, SessionManager.menu != null ? SessionManager.menu.title : "");
        OrderHelper.addToOrderAndPopToRoot(this);
    }
    
    /**
     * For each parsed label a fresh options map is built from the sub food items. A child menu
     * item is then built with that label's name, store and count, linked both ways to the parent,
     * given its menu item's position and filled with the food items whose keys are in strArr.
     * Summaries of the static orderItem are refreshed at the end.
     */
    private static void addChildItems(OrderMenuItemEntity orderMenuItem, List<LabelCount> list, String[] strArr, List<FoodItemEntity> list2, StoreEntity store) {
        for (LabelCount next : list) {
            Map<String, FoodItemOptions> buildOptionsMap = BuildMealHelper.buildFoodItemOptions(list2, "Sub", BuildCategory.DEFAULT, store, true, null);
            OrderMenuItemEntity createChildItem = BuildMealHelper.buildMenuItem(next.name, next.store, next.count, buildOptionsMap, store);
            createChildItem.parentOrderMenuItem = orderMenuItem;
            orderMenuItem.childOrderMenuItems.add(createChildItem);
            createChildItem.position = (int) createChildItem.menuItem.position;
            BuildMealHelper.addFoodItemsByKeys(createChildItem, buildOptionsMap, strArr);
        }
        OrderHelper.getOrderItemSummaries(orderItem, currentOrder.store);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code, so a 100 from any started screen
        // closes this one and passes 100 on to its own caller, unwinding the chain.
        if (resultCode == 100) {
            setResult(100);
            finish();
        }
    }
    
    public void NutritionalClick(View view) {
        Logger.logVerbose("infoAction");
        // Cast the tag to CateringMenuItem and get the menuItem
        CateringMenuItem cateringItem = (CateringMenuItem) view.getTag();
        UiHelper.openNutritionalActivity(this, cateringItem.menuItem, null);
    }
}
