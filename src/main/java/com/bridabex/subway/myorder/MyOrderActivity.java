/*
 * Shows the main menus available at the current store as a grid and opens the chosen menu inside
 * the parent OrderGroupActivity. On every resume it rebuilds the layout, may show the SIC warning,
 * then saves the current order's changes on a background task behind a loading dialog, and fills
 * the grid when that task finishes. Later local broadcasts and the configuration event from
 * ListenerRegistry repeat the grid refresh. The broadcast receiver and the listener are registered
 * in onResume and removed in onPause; a grid click also unregisters the receiver before
 * navigating.
 */
package com.bridabex.subway.myorder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.ConnectionState;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.ResponseCallback;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.utility.AudioHelper;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Listener;
import com.bridabex.subway.utility.ListenerRegistry;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.SICWarningActivity;

import java.util.List;

public class MyOrderActivity extends SubwayActivity implements Listener {
    /**
     * Static, so one value is shared by every instance and outlives recreation; onResume reads it
     * for the warning check and sets it back to true only when SIC changes are enabled and the
     * count equals UNAVAILABLE.
     */
    public static boolean shouldShowSicWarning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Play the greeting sound once for an empty order
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread, so the order is read and its flags changed off the UI
                // thread.
                OrderEntity o = SessionManager.getCurrentOrder();
                if (o != null) {
                    // The order's flags are one string, so the marker is found by substring
                    // search.
                    boolean greetingFlagNotAdded = !o.flags.contains("$GreetingSoundPlayedFlag");
                    // All three must hold: the order has zero items, the greeting has not been
                    // played for it, and sounds are enabled.
                    if (o.orderItems.size() == 0 && greetingFlagNotAdded && LegacySettings.isSoundsEnabled()) {
                        // Appending the marker to the order's flags makes a later onCreate for the
                        // same order skip the greeting, even while the order stays empty.
                        o.flags += "$GreetingSoundPlayedFlag";
                        AudioHelper.getInstance().playForKey("greeting");
                        Logger.logVerbose("Greeting sound played");
                    }
                }
            }
        });

        t.start();
    }

    @Override
    public void onResume() {
        // The layout is inflated on every resume, so populateGrid and clearCurrentActivity look up
        // views in the fresh layout, and onStop unbinds the previous view tree.
        setContentView(R.layout.my_order_gridview);
        Localizer.getInstance().translateActivity(this);
        TabBarActivity.setSingleTabTitle(Localizer.translate("New Order", "New Order"));

        super.onResume();

        /*
         * Setup listener for notifications
         */
        ListenerRegistry.getInstance().addListener(this, "NOTIFICATION_CONFIGURATION_RECEIVED");

        // The warning needs both the SIC changes setting on and the count equal to UNAVAILABLE.
        // The flag is reset inside this branch only.
        if(SettingsStore.getInstance().isEnableSicChanges() && OrderStoreHelper.getSicCount() == ConnectionState.UNAVAILABLE) {
            // Only show if not turned off and flag is true
            if(!SettingsStore.getInstance().isDisableSicWarning() && shouldShowSicWarning) {
                Intent intent = new Intent(this, SICWarningActivity.class);
                intent.putExtra("ActivityName", "MyOrderActivity");
                startActivity(intent);
            }
            // The flag is reset only in this branch, so outside it the value is left as it was.
            shouldShowSicWarning = true;
        }
        
        // The grid is filled only in the task's onPostExecute, after the order changes have been
        // saved.
        checkAndLoadSicUpdate(new ResponseCallback() {
            @Override
            public void onResult(Object callbackResult, Object extraData) {
                populateGrid();
            }
        });

        // The Handler is created in onResume on the UI thread; when the conversion posts its
        // message, clearCurrentActivity runs on the UI thread to update the button and refill the
        // grid.
        OrderStoreHelper.checkAndConvertSicMode(new Handler() {
            public void handleMessage(android.os.Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearCurrentActivity();
                    }
                });
                super.handleMessage(msg);
            };
        });

        // Debugging meats
        StoreEntity s = SessionManager.getCurrentStore();

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("key,displayName,category,category2,dqs,dps,flags\n");
        // Builds a CSV text with a seven-column header and one row per store item whose category
        // is exactly "Meat", then logs it.
        for(FoodItemEntity fie : s.storeItemCollectionEntity.foodItems) {
            if(fie.category.equals("Meat")) {
                logBuilder.append(String.format("%s,%s,%s,%s,%s,%s,%s\n",
                        fie.key,
                        fie.displayName,
                        fie.category,
                        fie.category2,
                        fie.defaultQuantityStyle,
                        fie.defaultPriceStyle,
                        fie.flags));
            }
        }
        Logger.logInfo("Meats:\n%s", logBuilder);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridabex.subway.myorder.MyOrderActivity.action.SIC_RECEIVED");
        filter.addAction("com.bridabex.subway.myorder.MyOrderActivity.action.STORE_UPDATE_RECEIVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver object is made on each resume and stored in the field, so onPause and the
        // grid click unregister the one registered here.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logError("onReceive");
                checkAndLoadSicUpdate(new ResponseCallback() {
                    @Override
                    public void onResult(Object callbackResult, Object extraData) {
                        populateGrid();
                    }
                });
            }
        };
        // Either action repeats the save and grid refresh, the same as a resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);

    }

    /**
     * Shared by onResume (register), the grid click and onPause (unregister).
     */
    BroadcastReceiver notificationReceiver;

    /**
     * Populates the grid - or re-populates it
     */
    final void populateGrid() {
        StoreEntity storeEntity = SessionManager.getCurrentStore();
        // Main menus come from the cache for the store's item collection and are filtered to those
        // enabled for this store; the same list backs the adapter and the click lookup, so a
        // position maps to the same entry.
        final List<MainMenuEntity> list = (List<MainMenuEntity>) ItemExceptionHelper.filterEnabled(EntityCache.getMainMenus(SessionManager.getCurrentStore().storeItemCollectionEntity), storeEntity);
        GridView gridView = (GridView)findViewById(R.id.gvMyOrder);

        final MainMenuGridAdapter adapter = new MainMenuGridAdapter(this, list);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logVerbose("onItemClick");
                // Unregistering before navigating keeps broadcasts from refilling this grid while
                // another screen is open; onResume registers a new receiver when the user returns.
                LocalBroadcastManager.getInstance(MyOrderActivity.this).unregisterReceiver(notificationReceiver);

                MainMenuEntity mainMenuEntity = list.get(position);
                if(mainMenuEntity != null) {
                    MenuEntity menuEntity = mainMenuEntity.menu;
                    // Menu and store flags are plain substrings. Example: menu flags "$pizzaMenu"
                    // with store flags lacking "$pizzaOrdering" show the alert and stop.
                    if(menuEntity.flags.contains("$pizzaMenu") && !SessionManager.getCurrentStore().flags.contains("$pizzaOrdering")) {
                        Utilities.getInstance().showAlertOnCurrentActivity(Localizer.translate("Menu Unavailable", "Menu Unavailable"),
                                Localizer.translate("Pizza is unavailable at this store.", "Pizza is unavailable at this store."));
                        return;
                    } else if(menuEntity.flags.contains("$wrapMenu") && !SessionManager.getCurrentStore().flags.contains("$wrapOrdering")) {
                        Utilities.getInstance().showAlertOnCurrentActivity(Localizer.translate("Menu Unavailable", "Menu Unavailable"),
                                Localizer.translate("Wrap is unavailable at this store.", "Wrap is unavailable at this store."));
                        return;
                    } else if(menuEntity.flags.contains("$flatizzaMenu")
                            && SessionManager.getCurrentStore().flags.contains("$flatizzaOrderingDisabled")) {
                        Utilities
                                .getInstance()
                                .showAlertOnCurrentActivity(
                                        Localizer.translate("Menu Unavailable", "Menu Unavailable"),
                                        Localizer.translate("Flatizza is unavailable at this store.",
                                                "Flatizza is unavailable at this store."));
                        return;
                    } else {
                        // The cast requires this activity to be hosted by an OrderGroupActivity,
                        // which launches it in its onCreate.
                        BuildMealNavigator.navigateToMenu(menuEntity, null, list.get(position).scrollToCategory, (OrderGroupActivity)MyOrderActivity.this.getParent());
                    }
                }
            }
        });

        gridView.setAdapter(adapter);
    }

    /**
     * Shows the My Order button only when the order has items, then re-populates the grid.
     */
    public final void clearCurrentActivity() {
        Button buttonMyOrder = (Button)findViewById(R.id.my_order_button);

        // Don't show the My Order button if there are 0 order items
        boolean displayButtonMyOrder = (SessionManager.getCurrentOrder() != null && SessionManager.getCurrentOrder().orderItems != null && SessionManager.getCurrentOrder().orderItems.size() > 0);
        if(displayButtonMyOrder) {
            buttonMyOrder.setVisibility(View.VISIBLE);
        } else {
            buttonMyOrder.setVisibility(View.GONE);
        }

        // Re-populate the grid
        populateGrid();
    }

    /**
     * Grouping activity handler for My Order.
     */
    public void onMyOrderClick(View v) {
        // The order view replaces this screen through the parent tab group's switchTab.
        Intent i = new Intent(this, OrderViewActivity.class);

        ((TabGroupActivity)getParent()).switchTab("OrderViewActivity", i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child started with this request code returns result 2, this activity finishes;
        // OrderGroupActivity handles the same code and result by switching to OrderViewActivity.
        if(requestCode == 428234675) {
            if(resultCode == 2) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClickHandler(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.bannerImage:
            // The version dialog is shown on the parent activity, the same window context used for
            // the loading dialog.
            Utilities.getInstance().showVersionDialog(getParent());
            break;
        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.logVerbose("onPause");
        ListenerRegistry.getInstance().removeListener(this, "NOTIFICATION_CONFIGURATION_RECEIVED");
        // Paired with the registration in onResume, so each resume starts with exactly one
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        View view = getWindow().getDecorView();
        // Runs once the activity is no longer visible; onResume inflates a new layout anyway.
        Utilities.getInstance().unbindView(view);
    }

    /**
     * The back button is pressed. Let us move this activity to the background.
     */
    @Override
    public void onBackPressed() {
        try {
            Logger.logVerbose("User pressed back button");
            // Sends the user to the home screen, so the app goes to the background and this
            // activity is not finished.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } catch (SecurityException e)   {
            // A SecurityException from starting the home screen is only recorded as a breadcrumb,
            // so the back press then does nothing.
            Utilities.getInstance().leaveBreadcrumb("MyOrderActivity", "onBackPressed", "Security Exception %s", e.getMessage());
        }
    }

    /**
     * Kicks off a SIC update in the background with a loading overlay.
     * 
     * @param callback Called when the update is done, may be null.
     */
    public final void checkAndLoadSicUpdate(final ResponseCallback callback) {
        Utilities.appendDebugLog("MyOrderActivity.checkAndLoadSicUpdateWithOverlay");

        new BackgroundTask("SubwayActivity - checkSICUpdate", this) {
            private Dialog loadingDialog;

            @Override
            public void onPreExecute() {
                // loadingDialog belongs to this task instance, so it is null on the first
                // onPreExecute and a dialog is always created then.
                if(loadingDialog == null || (loadingDialog != null && !loadingDialog.isShowing())) {
                    // Shown on the parent activity's context, since this activity is hosted inside
                    // a tab group.
                    loadingDialog = Utilities.getInstance().showInProgressDialog(MyOrderActivity.this.getParent(), Localizer.translate("Loading Store Data...", "Loading Store Data..."));
                }
            };

            @Override
            public void doInBackground() {
                // Runs off the UI thread, and it must finish before onPostExecute fills the grid.
                OrderStoreHelper.saveOrderChanges(SessionManager.getCurrentOrder(), MyOrderActivity.this);
            }

            @Override
            public void onPostExecute() {
                // Relies on onPreExecute having set loadingDialog before this runs.
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                
                // A null callback is allowed; then the task only saves and closes the dialog.
                if(callback != null) {
                    callback.onResult(null, null);
                }
            };

        }.start();
    }

    @Override
    public void onEvent(String eventName) {
        // eventName is not checked, since this listener is registered only for
        // NOTIFICATION_CONFIGURATION_RECEIVED.
        Utilities.getInstance().leaveBreadcrumbSimple("MyOrderActivity", "configurationReceivedNotification");

        // Same conversion as in onResume, but afterwards only the grid is refilled; the My Order
        // button's visibility is left unchanged.
        OrderStoreHelper.checkAndConvertSicMode(new Handler() {
            public void handleMessage(android.os.Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateGrid();
                    }
                });
                super.handleMessage(msg);
            }

            ;
        });
    }
}
