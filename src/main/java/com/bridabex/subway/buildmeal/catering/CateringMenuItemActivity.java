/*
 * Lists catering menu items with their variants, and holds the static helpers that platter screens
 * use to build an order item. Callers set the static menuItems, orderItem and parentMenuItem
 * before starting the screen. onCreate then loads any missing variants, turns each item into a row
 * and hands the rows to the adapter, closing at once when menuItems is null. Variant command text
 * is parsed into a JSON object by buildCommandJson, which findVariant reads. startMenuItemTable
 * and addOrderMenuItem wire new order menu items into the shared order state.
 */
package com.bridabex.subway.buildmeal.catering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.baseclasses.BuildViewCallback;
import com.bridabex.subway.baseclasses.MenuItemProvider;
import com.bridabex.subway.buildmeal.BuildViewActivity;
import com.bridabex.subway.buildmeal.MenuItemTableActivity;
import com.bridabex.subway.dao.MenuItemVariantDao;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class CateringMenuItemActivity extends CateringBaseActivity {
    /**
     * Static state shared with the screens this one starts and is started from; it outlives any
     * single instance, so a later screen sees what an earlier one set.
     */
    public static List<MenuItemEntity> menuItems;
    /**
     * Created through clearCurrentActivity only while null, so an existing value is kept across
     * instances.
     */
    public static CateringInfo menuController;
    public static OrderMenuItemEntity parentMenuItem;
    public static OrderItemEntity orderItem;
    protected ListView listView;
    protected CateringMenuItemAdapter adapter;
    /**
     * Same list object given to the adapter, so a row index read from a list view maps straight
     * into it.
     */
    protected List<CateringMenuItem> rows;
    private PlatterProgressBar progressBar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The base hook returns null, so only subclasses that override clearCurrentActivity get a
        // controller here.
        if (menuController == null) {
            menuController = clearCurrentActivity();
        }

        // Without menu items there is nothing to list, so the screen closes before any layout is
        // set.
        if (!hasMenuItems()) {
            finish();
            return;
        }

        List<CateringMenuItem> list = new ArrayList<CateringMenuItem>(menuItems.size());
        for (MenuItemEntity menuItemEntity : menuItems) {
            // Variants are fetched from the database only when absent or empty, and the result is
            // stored back on the entity so later passes skip the query.
            if (menuItemEntity.variants == null || menuItemEntity.variants.size() == 0) {
                menuItemEntity.variants = new MenuItemVariantDao().getMenuItemVariantsForMenuItem(menuItemEntity);
            }

            CateringMenuItem create = CateringMenuItem.create(menuItemEntity, currentOrder.store);
            // Items that yield no variants are left out, so rows can be shorter than menuItems.
            if (create.variants.size() > 0) {
                list.add(create);
            }
        }
        this.rows = list;

        setContentView(R.layout.menu_item_listview);
        this.listView = (ListView) findViewById(R.id.lvMenuItem);
        this.adapter = new CateringMenuItemAdapter(this, list);
        this.listView.setAdapter(this.adapter);
        this.progressBar = (PlatterProgressBar) findViewById(R.id.progress_bar);
        this.progressBar.setVisibility(8); // Hide the progress bar
    }

    private static boolean hasMenuItems() {
        return menuItems != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // menuItems is static and may have been cleared while this screen was in the background;
        // returning to the screen then just closes it.
        if (!hasMenuItems()) {
            finish();
            return;
        }
    }

    /**
     * Hook for subclasses to supply the controller on first creation; returning null leaves
     * menuController unset.
     */
    protected CateringInfo clearCurrentActivity() {
        return null;
    }

    /**
     * Points the menu item table at the given list and platter, and installs a callback that
     * attaches each finished build to the platter item.
     */
    protected static void startMenuItemTable(final Activity activity, final List<MenuItemEntity> list, CateringInfo cateringInfo) {
        cateringInfo.remainingParts = 1;

        MenuItemTableActivity.currentMenuItem = null;
        MenuItemTableActivity.currentOrderItem = orderItem;
        MenuItemTableActivity.parentPlatter = cateringInfo;
        
        MenuItemTableActivity.selectionBlock = new MenuItemProvider() {
            @Override
            public final List<MenuItemEntity> getMenuItems() {
                return list;
            }
        };
        
        MenuItemTableActivity.buildViewCallback = new BuildViewCallback() {
            @Override
            public final void onBuildViewResult(BuildViewActivity buildViewActivity, boolean z) {
                // The build result hangs off BuildViewActivity.platterInfo, not the cateringInfo
                // argument, and the child is linked in both directions before any saving.
                OrderMenuItemEntity orderMenuItem = BuildViewActivity.platterInfo.platterItem;
                orderMenuItem.childOrderMenuItems.add(BuildViewActivity.currentMenuItem2);
                BuildViewActivity.currentMenuItem2.parentOrderMenuItem = orderMenuItem;

                // Saving happens only once data has loaded and a database transaction is open;
                // otherwise the item lives in memory only. A positive Z_PK means the row already
                // exists, so it is updated instead of inserted.
                if (EntityService.dataLoaded && SubwayApplication.getDataManager().getDatabase().inTransaction()) {
                    BuildViewActivity.currentMenuItem2.parentOrderMenuItem = orderMenuItem;
                    OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
                    if (BuildViewActivity.currentMenuItem2.Z_PK > 0) {
                        orderMenuItemDao.updateRecursive(BuildViewActivity.currentMenuItem2, true);
                    } else {
                        orderMenuItemDao.insertRecursive(BuildViewActivity.currentMenuItem2, true);
                    }
                }
                buildViewActivity.setResult(1);
                buildViewActivity.finish();
            }
        };
        MenuItemTableActivity.searchFlags = 0;
        activity.startActivity(new Intent().setClass(activity, MenuItemTableActivity.class));
    }

    /**
     * Creates an order menu item with quantity 1, links it back to the order item and appends it
     * to that item's orderMenuItems.
     */
    protected static OrderMenuItemEntity addOrderMenuItem(OrderItemEntity orderItemEntity, MenuItemEntity menuItemEntity) {
        EntityService.getInstance();
        OrderMenuItemEntity createOrderMenuItem = EntityService.createOrderMenuItem(menuItemEntity, 1);
        createOrderMenuItem.orderItem = orderItemEntity;
        orderItemEntity.orderMenuItems.add(createOrderMenuItem);
        return createOrderMenuItem;
    }

    /**
     * Turns newline-separated command lines into a JSON object keyed by each line's first field.
     * Null or empty commands give an empty object, and blank lines are skipped; for example the
     * two lines foodItems,a,b and variant,x give {"foodItems":["a","b"],"variant":["x"]}.
     */
    public static JSONObject buildCommandJson(MenuItemVariantEntity menuItemVariantEntity) {
        JSONObject jSONObject = new JSONObject();
        String commands = menuItemVariantEntity.commands;
        if (commands == null || commands.equals("")) {
            return jSONObject;
        }

        for (String splitCommand : commands.split("\n")) {
            if (splitCommand != null && !splitCommand.equals("")) {
                parseCommand(splitCommand, jSONObject);
            }
        }
        return jSONObject;
    }

    private static void parseCommand(String str, JSONObject jSONObject) {
        // String.split drops trailing empty fields, so both preconfig and preconfig, arrive here
        // as a single field.
        String[] split = str.split(",");
        // A bare preconfig becomes a key with one empty value, which PlatterActivity.itemSelected
        // takes as the signal to open the menu item table.
        if (split.length == 1 && split[0].equals("preconfig")) {
            split = new String[]{"preconfig", ""};
        }
        // Any other one-field line is dropped. Values keep their order, an empty middle field as
        // in a,,b stays an empty string, and a repeated key replaces the earlier array.
        if (split.length >= 2) {
            String str2 = split[0];
            JSONArray jSONArray = new JSONArray();
            for (int i = 1; i < split.length; i++) {
                jSONArray.put(split[i]);
            }
            try {
                jSONObject.put(str2, jSONArray);
            } catch (JSONException e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    /**
     * Returns null when there is no variant key or its array is empty; otherwise returns whatever
     * getMenuVariant gives for the first name in that array.
     */
    public static MenuVariantEntity findVariant(JSONObject jSONObject, StoreEntity storeEntity) {
        String str = null;
        JSONArray optJSONArray = jSONObject.optJSONArray("variant");
        if (optJSONArray != null && optJSONArray.length() > 0) {
            str = optJSONArray.optString(0);
        }
        MenuVariantEntity menuVariantEntity = null;
        if (str != null) {
            EntityService.getInstance();
            menuVariantEntity = EntityService.getMenuVariant(str, storeEntity);
        }
        return menuVariantEntity;
    }

    /**
     * Copies the store's menu items so removal leaves the source list alone, keeps only those
     * whose flags contain str, then lets ItemExceptionHelper filter and sort the rest.
     */
    protected static List<MenuItemEntity> filterMenuItems(StoreEntity storeEntity, String str) {
        List<MenuItemEntity> arrayList = new ArrayList<MenuItemEntity>(OrderHelper.getMenuItems(storeEntity));
        Iterator<MenuItemEntity> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().flags.contains(str)) {
                iterator.remove();
            }
        }
        return (List<MenuItemEntity>) ItemExceptionHelper.filterEnabledSorted(arrayList, storeEntity);
    }
}
