/*
 * Runs the store locator screen. It finds stores near the selected store, the device's position, a
 * typed address or a typed store number, shows them as map markers and as a list, and lets the
 * user pick one for the current order or for the settings. onCreate reads the intent flags and
 * settings, and onResume reloads the search history and filter flags, works out the selected store
 * and registers a broadcast receiver. onMapReady then uses locatorState to choose between
 * re-centering through updateMapSelection and redrawing stores already loaded. Each request goes
 * through requestNearbyStores, and its reply passes through onStoresReceived into showStores,
 * which filters the stores, sorts them by distance and hands them to showStoreList. Fields such as
 * currentLocation, locationMode, storeFilterFlags and storeList2 carry state between these
 * asynchronous steps, and callbacks post their UI work back with runOnUiThread.
 */
package com.bridabex.subway.locator;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.DeviceHelper;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.checkout.CustomerType;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.myorder.OrderHelpOverlay;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.service.ResponseCallback;
import com.bridabex.subway.service.StoreService2;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.LocationCallback;
import com.bridabex.subway.settings.MyLocation;
import com.bridabex.subway.settings.RowBackgrounds;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.CheckoutIntentFactory;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ReflectionHelper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the map's info-window click listener, which onMapReady registers once googleMap
 * is set.
 */
public class LocatorActivity extends LocatorMapActivity implements GoogleMap.OnInfoWindowClickListener {

    /**
     * The only search state this class assigns; onCreate stores it in searchState.
     */
    private static final int SEARCH_NONE = 0;

    /**
     * Static, so it is shared by every instance; each onCreate sets it back to SEARCH_NONE.
     */
    public static int searchState;

    /**
     * Translated once, when the class loads. searchItemAction compares a tapped history row's tag
     * with this label and skips the search on a match, so the placeholder row never starts one.
     */
    public static final String emptyHistoryLabel = Localizer.translate("[Search History is Empty]", "[Search History is Empty]");

    LayoutInflater inflater;
    TabGroupActivity tabGroup;

    View searchBar = null;
    EditText searchEditText = null;
    /**
     * Toggled only by onFindButtonClick and closeSearchBar. Each of them checks it first, so the
     * open and close animations run only when the bar really changes state.
     */
    private boolean searchBarOpen = false;
    /**
     * Read from the intent. When true, settings come from the current order, usingCurrentStore
     * stays false, selecting a store goes straight to startOrderWithStore, and the Next button and
     * back press run validateOrderStore against the order's store.
     */
    private boolean isOrderSettings = false;
    /**
     * Trail mode adds the progress dots and the Next button. It makes Next require a valid store,
     * and after an accepted conflict check it sends an emptied order to the My Order screen.
     */
    boolean isTrailMode = false;
    /**
     * On the locator tab, settings stays null, so usingCurrentStore is false and a back press goes
     * straight to the default handling.
     */
    private boolean isLocatorTab = false;
    /**
     * Tells the location callback what to do with a fix. When true, it centers the map on the fix
     * and requests stores around it. When false, the fix only updates distances and re-sorts
     * stores already drawn.
     */
    boolean pendingCurrentLocation = false;

    /**
     * One decimal place, so a distance of 2.345 miles is shown as "2.3".
     */
    private DecimalFormat distanceFormat = new DecimalFormat("0.0");
    private ListView searchHistoryList;
    FilterAdapter searchHistoryAdapter;
    /**
     * The newest search is last. A repeated term is moved to the end, and the oldest entry is
     * dropped once there are more than 20. It is saved to SettingsStore as a HashSet, which keeps
     * no order.
     */
    List<String> searchHistory;
    ViewFlipper viewFlipper;
    private Button listToggleButton;
    private Button mapListButton;
    /**
     * The unfiltered list last passed to showStores. onMapReady and a late location fix use it to
     * redraw with new filter flags or new distances without asking the service again.
     */
    private List<StoreEntity> storeList2;
    private ImageView helpImage;
    private View filterStoreButton;
    private View searchBarFilterStoreButton;
    /**
     * The in-layout loading overlay that setLoading toggles. Its visibility also tells the
     * location callback whether a store load is still running.
     */
    View inProgressDialogLayout;

    /**
     * Stays null when isLocatorTab is set, because onCreate only reads settings in the other two
     * cases.
     */
    SettingsEntity settings;
    Dialog progressDialog;
    /**
     * Recomputed in onResume and updateMapSelection as settings != null && !isOrderSettings. When
     * true, selecting a store first makes it the current store and may then only reset the locator
     * instead of starting an order.
     */
    boolean usingCurrentStore;
    private boolean hasHelp;
    private boolean isSearchBarFixed = false;

    /**
     * The origin for distance sorting and for the distance labels. It is set by a location fix or
     * a geocoded search. While it is null, the sort leaves the order unchanged and every row shows
     * "-- mi".
     */
    Location currentLocation;
    /**
     * Chooses what updateMapSelection centers on: the selected store, the device position, or the
     * last searched address.
     */
    public int locationMode;
    /**
     * Set when a store-number search resolves to coordinates, and cleared again by every
     * showStoreList draw.
     */
    String searchedStoreKey;

    /**
     * The time of the last showStoreList draw. onMapReady compares it with
     * SessionManager.lastUpdateDate to decide whether the stores need a redraw.
     */
    private Date lastStoreRefresh;
    /**
     * Defaults to 1 and 5 when the intent has no values. Both are passed to the trail dots, and
     * trailIndex also goes to the checkout intent.
     */
    private int trailIndex;
    private int trailLimit;

    /**
     * The confirmation dialog for a store that has a selectionAlert. Its Proceed listener
     * dismisses it before applying the selection.
     */
    Dialog selectionDialog = null;
    /**
     * A new receiver is built in each onResume and unregistered in onPause, so only one
     * registration is active at a time.
     */
    private BroadcastReceiver sicUpdateReceiver;
    /**
     * A bit mask loaded from SettingsStore in onResume, whose bits are tested in
     * getFilterCallback. Zero means no filtering and hides the filter value label.
     */
    int storeFilterFlags;
    /**
     * Set to true in onCreate. getSelectedStore and showStoreList apply the filter to the selected
     * store only while it is true.
     */
    private boolean filterEnabled;
    /**
     * True when the filter flags read in this onResume differ from the previous ones, for example
     * 0 changing to 0x20. onMapReady then redraws storeList2 with the new flags.
     */
    private boolean filterChanged;
    /**
     * Takes values from LocatorState. onCreate starts it at RESET, onResume may set RESET again,
     * and onMapReady reads it and then leaves it at REFRESH.
     */
    public int locatorState;
    /**
     * Taken from the latest nearby-stores reply. showStores offers the Notify Me dialog when it is
     * non-empty.
     */
    String notificationMessage;

    /**
     * Held weakly, so the static reference does not keep a finished activity alive. The error
     * paths check get() before showing an alert, and each onCreate replaces it.
     */
    public static WeakReference<LocatorActivity> instance;

    public LocatorActivity() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so that callbacks started from this instance see it through
        // instance.get().
        instance = new WeakReference<LocatorActivity>(this);

        setContentView(R.layout.locator_main_view);

        Localizer.getInstance().translateActivity(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The hosting tab group. It launches the detail and checkout screens and owns most of the
        // background tasks started here.
        tabGroup = (TabGroupActivity) getParent();

        searchBar = findViewById(R.id.searchBar);

        searchState = SEARCH_NONE;
        filterEnabled = true;

        currentLocation = null;
        locationMode = LocationMode.SELECTED_STORE;

        locatorState = LocatorState.RESET;

        // The intent extras choose the mode. Each has a default, and isSearchBarFixed is the only
        // one that defaults to true.
        isOrderSettings = getIntent().getBooleanExtra("isOrderSettings", false);
        isTrailMode = getIntent().getBooleanExtra("isTrailMode", false);
        trailIndex = getIntent().getIntExtra("trailIndex", 1);
        trailLimit = getIntent().getIntExtra("trailLimit", 5);

        hasHelp = getIntent().getBooleanExtra("hasHelp", false);
        isSearchBarFixed = getIntent().getBooleanExtra("isSearchBarFixed", true);
        isLocatorTab = getIntent().getBooleanExtra("isLocatorTab", false);
        viewFlipper = (ViewFlipper) findViewById(R.id.locator_view_flipper);

        showButton = (Button) findViewById(R.id.checkout_locator_refresh);
        searchHistoryList = (ListView) findViewById(R.id.locator_search_history_list);

        // Seeded with a copy of the stored history, so the adapter does not work directly on the
        // set that SettingsStore returns.
        searchHistoryAdapter = new FilterAdapter(this, new ArrayList<String>(SettingsStore.getInstance().getSearchHistory()));
        searchHistoryList.setAdapter(searchHistoryAdapter);
        searchHistoryAdapter.notifyDataSetChanged();

        searchEditText = (EditText) findViewById(R.id.etSettingsStoreFind);
        dismissKeyboard(searchEditText);

        // Runs a search on an Enter key-down event (action 0 is KeyEvent.ACTION_DOWN) or on the
        // IME search, done or null action. It returns true only when it has handled the search.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getAction() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {

                    String text = searchEditText.getText().toString().trim();
                    // The bar is closed first, so its animation and the keyboard dismissal happen
                    // while the search request is in flight.
                    closeSearchBar();

                    // Created here when the list does not exist yet, so the history update below
                    // can always add to it.
                    if (searchHistory == null) {
                        searchHistory = new ArrayList<String>();

                    }
                    if (text != null && !text.equals("")) {
                        text = text.trim();
                        // Removing an existing copy before adding moves a repeated term to the
                        // end, so it counts as the newest entry.
                        if (searchHistory.contains(text)) {
                            searchHistory.remove(text);
                        }
                        searchHistory.add(text);
                        searchHistoryAdapter.setItems(searchHistory);
                        searchHistoryAdapter.notifyDataSetChanged();
                        // The cap is applied after the add. With 20 entries, a new term makes 21
                        // and index 0, the oldest, is removed.
                        if (searchHistory.size() > 20) {
                            searchHistory.remove(0);
                        }

                        SettingsStore.getInstance().setSearchHistory(new HashSet<String>(searchHistory));
                    }

                    // Called even when the text is empty; searchStore does nothing with an empty
                    // term.
                    searchStore(text);
                    return true;
                }
                return false;
            }
        });

        // All three callbacks are empty, so typing alone triggers nothing; a search starts only
        // from the editor action above.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        listToggleButton = (Button) findViewById(R.id.locator_list_button);
        mapListButton = (Button) findViewById(R.id.checkout_location_map_list_button);
        filterStoreButton = findViewById(R.id.locator_filter_store_button);
        searchBarFilterStoreButton = findViewById(R.id.locator_search_bar_filter_store_button);

        inProgressDialogLayout = findViewById(R.id.generic_in_progress_dialog_layout);
        // Hidden at start; setLoading shows it again while stores load.
        inProgressDialogLayout.setVisibility(View.GONE);

        final Button mainTitleBarHelp = (Button) findViewById(R.id.MainTitleBarHelp);
        mainTitleBarHelp.setVisibility(View.VISIBLE);

        helpImage = (ImageView) findViewById(R.id.ivLocator_help);
        SubwayApplication.loadImage(helpImage, Localizer.translate("locator_help", "locator_help"));

        // Draws the progress dots for step trailIndex of trailLimit and shows the Next button,
        // which onClickHandler handles.
        if (isTrailMode) {
            Utilities.getInstance();
            Utilities.addTrailDots(this, (LinearLayout) findViewById(R.id.checkout_header_selection), trailIndex, trailLimit);
            findViewById(R.id.checkout_locator_next).setVisibility(View.VISIBLE);
        }

        // Only the non-tab case reads settings: the app settings normally, or the current order's
        // settings in order-settings mode.
        if (!isLocatorTab) {
            if (!isOrderSettings) {
                settings = SessionManager.getSettings();
            } else {
                settings = SessionManager.getCurrentOrder().settings;
            }
        }
        if (hasHelp) {
            findViewById(R.id.MainTitleBarHelp).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.MainTitleBarHelp).setVisibility(View.INVISIBLE);

        }

        // A fixed search bar stays visible with a top margin of 0, and the map/list flipper and
        // refresh button are moved down by 45dp and 55dp. At a density of 2.0 that is 90px and
        // 110px.
        if (isSearchBarFixed) {
            findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams searchBarLayout = (LinearLayout.LayoutParams) findViewById(R.id.searchBar).getLayoutParams();
            searchBarLayout.topMargin = 0;
            findViewById(R.id.checkout_location_current_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.checkout_location_map_list_button).setVisibility(View.VISIBLE);
            findViewById(R.id.locator_list_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.locator_top_bar_buttons).setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParamsViewFlipper = (RelativeLayout.LayoutParams) viewFlipper.getLayoutParams();
            layoutParamsViewFlipper.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.f, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParamsShowButton = (RelativeLayout.LayoutParams) showButton.getLayoutParams();
            layoutParamsShowButton.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.f, getResources().getDisplayMetrics());
        } else {
            // Without a fixed bar, the bar starts hidden, and onFindButtonClick slides it in on
            // demand.
            findViewById(R.id.checkout_location_current_layout).setVisibility(View.GONE);
            findViewById(R.id.checkout_location_map_list_button).setVisibility(View.GONE);
            findViewById(R.id.searchBar).setVisibility(View.INVISIBLE);

        }

    }

    /**
     * While loading, the refresh button is hidden and cameraMoved is cleared; both are restored
     * when loading ends. The title is set on the UI thread, but the hide branch runs on whatever
     * thread calls it, so callers call it from the UI thread.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            cameraMoved = false;
            showButton.setVisibility(View.GONE);
            final String title = Localizer.translate("Loading Data...", "Loading Data...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.generic_in_progress_dialog_title)).setText(title);
                    inProgressDialogLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            inProgressDialogLayout.setVisibility(View.GONE);
            cameraMoved = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dismissKeyboard(searchEditText);
        // Reloaded on every resume, so searches saved elsewhere are picked up.
        searchHistory = new ArrayList<String>(SettingsStore.getInstance().getSearchHistory());

        int newFlags = SettingsStore.getInstance().getStoreFilter();
        // Compares the new flags with the value kept from the last resume. On the first resume the
        // old value is the field default of 0.
        filterChanged = newFlags != storeFilterFlags;
        storeFilterFlags = SettingsStore.getInstance().getStoreFilter();

        if (filterStoreButton != null) {
            // The filter value label is shown only when at least one filter bit is set.
            setFilterVisible(filterStoreButton, storeFilterFlags == 0);
        }
        if (searchBarFilterStoreButton != null) {
            setFilterVisible(searchBarFilterStoreButton, storeFilterFlags == 0);
        }
        showButton.setVisibility(View.GONE);
        if (hasHelp) {
            // OrderHelpOverlay decides from the given flag whether the help image has already been
            // shown.
            OrderHelpOverlay.showHelpOnce(this, helpImage, SessionManager.getCurrentOrder(), OrderHelpOverlay.locatorHelpShownFlag);
        }
        usingCurrentStore = settings != null && !isOrderSettings;
        if (usingCurrentStore) {
            selectedStore = settings.store;
        } else {
            selectedStore = SessionManager.getCurrentStore();
        }

        // The default store counts as no selection, both here and in updateMapSelection.
        if (selectedStore != null && OrderStoreHelper.isDefaultStore(selectedStore)) {
            selectedStore = null;
        }
        StoreEntity otherStore = SessionManager.getCurrentStore();
        // When the chosen store differs from the session's current store, locatorState becomes
        // RESET, so onMapReady re-centers instead of reusing the last drawing.
        if (selectedStore != null) {
            if (!selectedStore.key.equals(otherStore.key)) {
                locatorState = LocatorState.RESET;
            }
        }

        // Both broadcast actions lead to the same handler, which saves the current order's changes
        // behind a loading dialog.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridabex.subway.myorder.MyOrderActivity.action.SIC_RECEIVED");
        intentFilter.addAction("com.bridabex.subway.myorder.MyOrderActivity.action.STORE_UPDATE_RECEIVED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        sicUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logError("onReceive");
                checkAndLoadSicUpdateWithOverlay(new ResponseCallback() {
                    @Override
                    public void onResult(Object result, Object error) {

                    }
                });
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(sicUpdateReceiver,
                intentFilter);
    }

    /**
     * Saves the current order's changes on a background thread behind a dialog shown on the parent
     * activity, then dismisses the dialog and calls the callback with null result and null error.
     */
    private void checkAndLoadSicUpdateWithOverlay(final ResponseCallback callback) {
        Logger.logVerbose("LocatorActivity.checkAndLoadSicUpdateWithOverlay");
        new BackgroundTask("SubwayActivity - checkSICUpdate", this) {
            private Dialog loadingDialog;

            @Override
            public void onPreExecute() {
                // Shows a dialog only when none is already showing. loadingDialog belongs to this
                // task object, so a new task starts with it null.
                if (loadingDialog == null || loadingDialog != null && !loadingDialog.isShowing()) {
                    Utilities.getInstance();
                    loadingDialog = Utilities.showInProgressDialog(LocatorActivity.this.getParent(),
                            Localizer.translate("Loading Store Data...", "Loading Store Data..."));
                }
            }

            @Override
            public void doInBackground() {
                OrderStoreHelper.saveOrderChanges(SessionManager.getCurrentOrder(), LocatorActivity.this);
            }

            @Override
            public void onPostExecute() {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (callback != null) {
                    callback.onResult(null, null);
                }
            }
        }.start();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // googleMap may still be null after the superclass setup, so the listener is attached only
        // when it is set.
        if (this.googleMap != null) {
            this.googleMap.setOnInfoWindowClickListener(this);
        }
        PinDrawableCache.getInstance();

        // An idle locator redraws only when it has never drawn stores or when the session data
        // changed after the last draw.
        if (locatorState == LocatorState.IDLE) {
            Date modifiedDate = SessionManager.lastUpdateDate;
            if (lastStoreRefresh == null || (modifiedDate != null && lastStoreRefresh.before(modifiedDate))) {
                locatorState = LocatorState.REFRESH;
            }
        }
        // RESET re-centers from scratch. Changed filters redraw storeList2 through showStores,
        // which applies them again. On REFRESH, a set 0x20 bit (the favorite-store requirement in
        // getFilterCallback) also re-runs showStores, and otherwise only the current list is
        // redrawn.
        if (locatorState == LocatorState.RESET) {
            locationMode = LocationMode.SELECTED_STORE;
            updateMapSelection();
        } else if (filterChanged) {
            showStores(storeList2);
        } else if (locatorState == LocatorState.REFRESH) {
            if ((storeFilterFlags & 0x20) != 0) {
                showStores(storeList2);
            } else {
                showStoreList();
            }
        }

        // Always left at REFRESH, so the next map-ready call redraws instead of re-centering
        // unless onResume sets RESET again.
        locatorState = LocatorState.REFRESH;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches a paused screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                sicUpdateReceiver);

    }

    /**
     * Sets up the map and location/current store according to %Settings entity
     */
    private void updateMapSelection() {
        // Same store choice as in onResume: the settings store when usingCurrentStore is set,
        // otherwise the session's current store. The default store again counts as none.
        usingCurrentStore = settings != null && !isOrderSettings;

        if (usingCurrentStore) {
            selectedStore = settings.store;
        } else {
            selectedStore = SessionManager.getCurrentStore();
        }
        if (selectedStore != null && OrderStoreHelper.isDefaultStore(selectedStore)) {
            selectedStore = null;
        }
        if (selectedStore != null) {
            // Records which store was last queried in the pin cache: the selected store's key, or
            // an empty string when there is none.
            PinDrawableCache.getInstance().lastQuery = selectedStore.key;
            addStoreMarker(selectedStore, true);
        } else {
            PinDrawableCache.getInstance().lastQuery = "";
        }

        // With a selected store, the map zooms to it at level 14 and requests stores around it. A
        // device fix is still requested, but with pendingCurrentLocation false it only supplies
        // distances and does not move the map.
        if (locationMode == LocationMode.SELECTED_STORE && selectedStore != null) {
            animateToLocation(new LatLng(selectedStore.latitude, selectedStore.longitude), 14f);

            if (clearCurrentActivity()) {
                requestNearbyStores(toLocation(selectedStore), defaultZoom, null);
                pendingCurrentLocation = false;

                requestCurrentLocation();
            }
            return;
        } else if (locatorState == LocatorState.RESET) {
            locationMode = LocationMode.CURRENT_LOCATION;
        }

        if (locationMode == LocationMode.CURRENT_LOCATION) {
            // The fix itself centers the map and loads stores, which is why pendingCurrentLocation
            // is set before the request.
            if (clearCurrentActivity()) {
                pendingCurrentLocation = true;
                requestCurrentLocation();
            }
            return;
        }

        // Uses currentLocation from the last geocoded search, so that search must have run before
        // this mode is chosen.
        if (locationMode == LocationMode.SEARCH_LOCATION) {
            animateToLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 14f);

            if (clearCurrentActivity()) {
                requestNearbyStores(currentLocation, defaultZoom, null);
            }
        }
    }

    /**
     * Asks MyLocation for a fix and reacts in the callback. A simulated position from the settings
     * replaces the real fix when enabled. The result is recorded as currentLocation and in the
     * session, and then either the map is re-centered with a new store request or the stores
     * already drawn are re-sorted.
     */
    private void requestCurrentLocation() {
        MyLocation finder = new MyLocation();
        finder.getLocation(this, new LocationCallback() {

            @Override
            public void onLocation(Location location) {
                //simulate current location from the settings
                if (SettingsStore.getInstance().isSimulateCurrentLocation()) {
                    lastLocation = new Location("Simulated Current Location");
                    // The simulated coordinates are stored as strings and parsed here, so "40.7"
                    // becomes 40.7.
                    lastLocation.setLatitude(Float.parseFloat(SettingsStore.getInstance().getSimulateLatitude()));
                    lastLocation.setLongitude(Float.parseFloat(SettingsStore.getInstance().getSimulateLongitude()));
                } else {
                    lastLocation = null;
                }
                final Location newLocation = lastLocation != null ? lastLocation : location;

                if (newLocation != null) {
                    // Only a non-null fix is written to the session's location pair, so an earlier
                    // value survives a failed lookup.
                    SessionManager.getLocationPair().first = newLocation;
                }

                // Assigned even when the fix is null, which clears the distances that
                // bindStoreView shows.
                currentLocation = newLocation;
                locationMode = LocationMode.CURRENT_LOCATION;

                if (newLocation != null && pendingCurrentLocation) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Zoom 13 is used here, one level wider than the level 14 used for a
                            // selected store.
                            addCurrentLocationMarker(newLocation);
                            animateToLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 13f);
                            requestNearbyStores(newLocation, defaultZoom, null);
                        }
                    });
                } else if (newLocation != null && storeList2 != null) {
                    // The fix came after the stores were drawn: sort and draw them again with
                    // their distances from it (stores still loading are drawn with it anyway).
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (inProgressDialogLayout.getVisibility() != View.VISIBLE) {
                                showStores(storeList2);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Wraps a store's coordinates in a Location so that distanceTo can measure from
     * currentLocation. The provider name is only a label.
     */
    private static Location toLocation(StoreEntity store) {
        Location l = new Location("Store");
        l.setLatitude(store.latitude);
        l.setLongitude(store.longitude);

        return l;
    }

    @Override
    public void onHelpClick(View view) {
        // Toggles the help overlay. Making it clickable only while visible keeps the hidden image
        // from taking taps.
        if (helpImage.getVisibility() == View.VISIBLE) {
            helpImage.clearAnimation();
            helpImage.setVisibility(View.GONE);
            helpImage.setClickable(false);
        } else {
            helpImage.clearAnimation();
            helpImage.setVisibility(View.VISIBLE);
            helpImage.setClickable(true);
        }
    }

    /**
     * Treats a term as a store number when either pattern matches. It then fetches that store's
     * coordinates, marks it on the map and loads its neighbours. Any other term is geocoded on a
     * background task, and the map moves to the address and loads stores around it.
     */
    private void searchStore(final String searchTerm) {
        if (searchTerm.length() > 0) {
            String term = searchTerm.trim();
            //check if store number search
            Pattern storeNumPattern = Pattern.compile("store\\s+#?([0-9][0-9\\-]*)", Pattern.CASE_INSENSITIVE);
            // Text such as "store 123" or "#123" is taken as a store key. Anything else, as in
            // "12345 Main St" or "Anaheim, CA 92802", yields null and goes to geocoding instead.
            String storeKey = extractStoreNumber(term, storeNumPattern);
            // The fallback takes a bare hash. "store#12" fails the first pattern, which needs
            // whitespace after "store", and matches here as "12". "Store #45-6" already yields
            // "45-6" above.
            if (storeKey == null) {
                storeNumPattern = Pattern.compile("#([0-9][0-9\\-]*)");
                storeKey = extractStoreNumber(term, storeNumPattern);
            }
            if (storeKey != null) {
                final String searchedKey = storeKey;
                Logger.logVerbose("Requesting store data from service...");
                RestServiceClient.storeByKeyAsync(searchedKey, false, new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        JSONObject json = (JSONObject) msg.obj;

                        if (json != null) {
                            Logger.logVerbose("store: " + json.toString());
                            try {
                                double lng = json.getDouble("longitude");
                                double lat = json.getDouble("latitude");
                                // A zero coordinate is taken as a store without a position, and
                                // the search ends silently with no alert.
                                if (lat == 0f || lng == 0f) {
                                    return;
                                }
                                searchedStoreKey = searchedKey;

                                animateToLocation(new LatLng(lat, lng), 14f);
                                Location currentLoc = new Location(searchedKey);
                                currentLoc.setLatitude(lat);
                                currentLoc.setLongitude(lng);
                                StoreEntityDao storeEntityDao = new StoreEntityDao();
                                StoreEntity storeEntity = storeEntityDao.findByKey(searchedKey);
                                // The marker is drawn at once when the local store table has this
                                // key.
                                if (storeEntity != null) {
                                    addStoreMarker(storeEntity, false);
                                }
                                // showStoreList clears all markers when the nearby stores arrive.
                                // This handler runs after that, because requestNearbyStores sends
                                // its message only after onStoresReceived, and it draws the
                                // searched store again as the highlighted marker.
                                WeakActivityHandler activityHandler = new WeakActivityHandler(tabGroup) {
                                    @Override
                                    public void handleActivityMessage(Message msg) {
                                        StoreEntityDao storeEntityDao = new StoreEntityDao();
                                        StoreEntity storeEntity = storeEntityDao.findByKey(searchedKey);
                                        if (storeEntity == null) {
                                            return;
                                        }
                                        addStoreMarker(storeEntity, true);
                                    }
                                };
                                requestNearbyStores(currentLoc, defaultZoom, activityHandler);

                            } catch (JSONException e) {
                                Logger.logError("Error calling LocatorActivity.searchByStoreKey", e);
                            }
                        } else {
                            // No JSON means the lookup failed, and the user is told that this
                            // store number could not be found.
                            Utilities.getInstance().showAlertMessage(getParent(),
                                    Localizer.translate("Store Locator Problem", "Store Locator Problem"),
                                    String.format(Localizer.translate("Store #%s could not be found.", "Store #%s could not be found."), searchedKey));
                        }
                    }
                });
            } else {
                BackgroundTask searchTask = new BackgroundTask("Locator", tabGroup) {
                    private Address address;

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void doInBackground() {
                        // The geocoding runs off the UI thread; onPostExecute then reads the
                        // result on the UI thread.
                        address = geocodeAddress(searchTerm);
                    }

                    @Override
                    public void onPostExecute() {
                        // An empty Address (no latitude) is geocodeAddress's "not found".
                        if (address == null || !address.hasLatitude()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            setLoading(false);
                            String errorMessage = String.format(Localizer.translate("We are unable to retrieve nearby stores at this time (%s)", "We are unable to retrieve nearby stores at this time (%s)"), "E0001");
                            if (LocatorActivity.instance.get() != null) {
                                Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Store Locator Problem", "Store Locator Problem"), errorMessage);
                            }
                            return;
                        }

                        Location currentLoc = new Location("Search");
                        currentLoc.setLatitude(address.getLatitude());
                        currentLoc.setLongitude(address.getLongitude());

                        // The search result becomes the distance origin, and SEARCH_LOCATION lets
                        // updateMapSelection return to it later.
                        currentLocation = currentLoc;
                        locationMode = LocationMode.SEARCH_LOCATION;

                        addAddressMarker(address);

                        animateToLocation(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()), 13f);
                        requestNearbyStores(currentLocation, defaultZoom, null);
                    }
                };
                searchTask.start();
            }
        }
    }

    /**
     * Clears the map and redraws the markers from the filtered static storeList. The selected
     * store is drawn first and highlighted, but only if it passes the active filter. The
     * current-store row and the other-store rows are then rebuilt.
     */
    private void showStoreList() {
        PinDrawableCache.getInstance();
        final List<StoreEntity> allStores = storeList;

        clearMarkers();

        if (selectedStore != null) {
            boolean validStore = true;
            if (filterEnabled && storeFilterFlags != 0) {
                Message msg = new Message();
                msg.obj = selectedStore;
                validStore = getFilterCallback().handleMessage(msg);
            }
            if (validStore) {
                addStoreMarker(selectedStore, true);
            }
        }

        for (StoreEntity s : allStores) {
            // Skips the selected store (the same object) and the default store, so neither gets a
            // second, plain marker.
            if (s == selectedStore || OrderStoreHelper.isDefaultStore(s)) {
                continue;
            }
            addStoreMarker(s, false);
        }

        searchedStoreKey = null;
        // Recorded so onMapReady can tell whether SessionManager.lastUpdateDate is newer than this
        // draw.
        lastStoreRefresh = new Date();

        View llCurrentStore = findViewById(R.id.llStoreLocatorListCurrentStore);
        StoreEntity filteredSelectedStore = getSelectedStore();

        // The current-store row is hidden when the filter excludes the selected store or when its
        // key is "Default".
        if (filteredSelectedStore == null || filteredSelectedStore.key.equals("Default")) {
            llCurrentStore.setVisibility(View.GONE);
        } else {
            View currentStoreView = findViewById(R.id.rlStoreLocatorListItem);
            bindStoreView(filteredSelectedStore, currentStoreView);
            currentStoreView.setTag(filteredSelectedStore);
            llCurrentStore.setVisibility(View.VISIBLE);
        }

        populateOtherStores();
    }

    final String storeNumberPattern = "[0-9][0-9\\-]*";

    /**
     * Returns the store number that the pattern's first group captures in the text, or null when
     * the pattern does not match.
     */
    private static String extractStoreNumber(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        matcher.region(0, text.length());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private Handler.Callback getFilterCallback() {
        return new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // A store passes only if it meets the requirement of every set bit, and the first
                // one it fails returns false. For example, flags 0x11 keep only stores that
                // deliver and are open now. The mask is read on each call, so a callback always
                // sees the current flags.
                StoreEntity s = (StoreEntity) msg.obj;
                // Taken once per store, so the open-now check for that store uses a single moment.
                Date now = new Date();
                if ((storeFilterFlags & 2) != 0) {
                    if (!ApptWindow.isOpen24Hours(s)) {
                        return false;
                    }
                }
                if ((storeFilterFlags & 0x10) != 0) {
                    if (!s.canDeliver) {
                        return false;
                    }
                }
                if ((storeFilterFlags & 1) != 0) {
                    if (!ApptWindow.isOpenNow(s, now)) {
                        return false;
                    }
                }
                if ((storeFilterFlags & 0x20) != 0) {
                    if (s.favoriteStore == null) {
                        return false;
                    }
                }
                if ((storeFilterFlags & 0x40) != 0) {
                    if (!s.onlineOrders) {
                        return false;
                    }
                }
                if ((storeFilterFlags & 8) != 0) {
                    if (!s.isBreakfastAllDay) {
                        return false;
                    }
                }
                if ((storeFilterFlags & 4) != 0) {
                    if (!s.isDriveThru) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private void showStores(List<StoreEntity> storeList) {
        // The unfiltered list is kept before any filtering, so later redraws can apply different
        // flags to the full set.
        storeList2 = storeList;
        storeList = (List<StoreEntity>) ItemExceptionHelper.filterEnabled(storeList, null);

        //NotificationMessage
        if (notificationMessage != null && !notificationMessage.equals("")) {


            boolean showNotification = false;
            // The notification is offered when no store came back or when none of the stores
            // accepts online orders.
            if (storeList.size() == 0) {
                showNotification = true;
            } else {
                //show notification only when no store accepts online orders
                showNotification = true;
                for (StoreEntity se : storeList) {
                    if (se.onlineOrders) {
                        showNotification = false;
                        break;
                    }
                }
            }
            if (showNotification) {
                final String message = notificationMessage;
                Utilities.getInstance().showConfirmDialog(getParent(), Localizer.translate("Information", "Information"), message,
                        Localizer.translate("Notify Me", "Notify Me"), Localizer.translate("Cancel", "Cancel"), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                JSONObject eventJson = new JSONObject();
                                try {
                                    // String.format uses the default locale, which may write a
                                    // comma as the decimal separator. Replacing it gives
                                    // "40.12345678" rather than "40,12345678".
                                    String latitudeNumberAsString = String.format("%.8f", currentLocation.getLatitude()).replace(',', '.');
                                    String longitudeNumberAsString = String.format("%.8f", currentLocation.getLongitude()).replace(',', '.');
                                    eventJson.put("latitude", latitudeNumberAsString);
                                    eventJson.put("longitude", longitudeNumberAsString);

                                    String eventCode = "WhenNearbyStoresAcceptOrder";
                                    eventJson.put("eventCode", eventCode);
                                    // Uses the email from this screen's settings when present, and
                                    // otherwise falls back to the app settings' customer email.
                                    String toAddress = (settings != null && settings.customerEmail != null) ? settings.customerEmail : "";
                                    if (toAddress.equals("")) {
                                        toAddress = SessionManager.getSettings().customerEmail;
                                    }
                                    Utilities.getInstance().showJsonNotifyDialog(getParent(), toAddress, eventJson);

                                } catch (JSONException e) {
                                    Logger.logError("LocatorActivity.showStoresNotAvailableNotification JSONException");
                                } catch (NullPointerException e) {
                                    Logger.logError("LocatorActivity.showStoresNotAvailableNotification NullPointerException");
                                    if (currentLocation == null) {
                                        Logger.logError("cannot get a pointOfInterest");
                                    }
                                }
                            }
                        });

            }
        }
        // With any bit set, only the stores accepted by getFilterCallback are kept.
        if (storeFilterFlags != 0) {
            Handler.Callback msgHandler = getFilterCallback();
            List<StoreEntity> filteredStoreList = new ArrayList<StoreEntity>();
            for (StoreEntity storeToFilter : storeList) {
                Message myMessage = new Message();
                myMessage.obj = storeToFilter;
                if (msgHandler.handleMessage(myMessage)) {
                    filteredStoreList.add(storeToFilter);
                }
            }
            storeList = filteredStoreList;
        }
        // The static list is what showStoreList and populateOtherStores read, so it must be set
        // before either runs.
        LocatorActivity.storeList = storeList;
        // Sorts nearest first. A store 800 m away comes before one 1200 m away because the
        // difference 400 is positive. Without currentLocation every pair compares equal, and
        // Collections.sort, being stable, keeps the received order.
        Collections.sort(storeList, new Comparator<Object>() {

            @Override
            public int compare(Object lhso, Object rhso) {
                StoreEntity lhs = (StoreEntity) lhso;
                StoreEntity rhs = (StoreEntity) rhso;

                if (currentLocation != null) {
                    float a = currentLocation.distanceTo(toLocation(lhs)) - currentLocation.distanceTo(toLocation(rhs));
                    if (a > 0) {
                        return 1;
                    } else if (a < 0) {
                        return -1;
                    }
                }

                return 0;
            }
        });

        showStoreList();

        // The overlay is hidden only after the list and markers are drawn.
        setLoading(false);

    }

    public final void onStoresReceived(JSONArray jsonStores) {
        final OrderEntity order = SessionManager.getCurrentOrder();
        Logger.logVerbose("Received stores: %d", jsonStores.length());

        // The second argument is the key of the current order's store. The result's first element
        // is the store list and its second is an optional JSON object that goes to
        // OrderConflictChecker.
        Object[] r = OrderStoreHelper.loadStoresFromJson(jsonStores, order.store.key);

        final List<StoreEntity> storeList = (List<StoreEntity>) r[0];

        final JSONObject sicJson = (JSONObject) r[1];
        // When that JSON is present, loading stops so that the conflict checker's dialog can be
        // used. The stores are drawn only after its reply arrives, with the order's store added to
        // the list.
        if (sicJson != null) {
            setLoading(false);
            OrderConflictChecker.updateOrderFromJson(order, sicJson, this, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj == ConflictResult.OrderConflictResultAccepted) {
                        OrderConflictChecker.pruneOrder(SessionManager.getCurrentOrder());
                        // In trail mode, an order emptied by pruning moves the user to tab 0 and
                        // the My Order screen.
                        if (isTrailMode && OrderHelper.isOrderEmpty(SessionManager.getCurrentOrder())) {
                            TabBarActivity.selectTab(0);
                            Intent intent = new Intent(LocatorActivity.this, MyOrderActivity.class);
                            ((TabGroupActivity) getParent()).switchTab("MyOrderActivity", intent);
                        }
                    }
                    storeList.add(order.store);
                    showStores(storeList);
                }
            });
        } else {
            showStores(storeList);
        }
    }

    /**
     * Requests stores within a @radius around @location
     *
     * @param location Center of search area
     * @param radius   Search radius
     */
    final void requestNearbyStores(Location location, int radius, final Handler callback) {
        // The overlay goes up before the request, and each path through handlerCallback later
        // takes it down.
        setLoading(true);
        // The search is marked as satellite unless the settings are in ML SIC mode.
        boolean isSatelliteSearch = !SettingsStore.getInstance().isMlSicMode();

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // Moves the reply onto the UI thread. An error dismisses any progress dialog and shows the
        // E0001 alert if the activity still exists. Otherwise the stores are handled and the
        // optional callback then gets an empty message, which the store-number search relies on.
        final ResponseCallback handlerCallback = new ResponseCallback() {
            @Override
            public void onResult(final Object result, final Object error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            setLoading(false);
                            String errorMessage = String.format(Localizer.translate("We are unable to retrieve nearby stores at this time (%s)", "We are unable to retrieve nearby stores at this time (%s)"), "E0001");
                            if (LocatorActivity.instance.get() != null) {
                                Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Store Locator Problem", "Store Locator Problem"), errorMessage);
                            }
                            return;
                        }
                        JSONArray jsonStores = (JSONArray) result;
                        onStoresReceived(jsonStores);
                        if (callback != null) {
                            callback.sendEmptyMessage(0);
                        }
                    }
                });
            }
        };
        StoreService2 storeService2 = new StoreService2(SettingsStore.getInstance());

        // Unwraps the service reply, taking the store array and the notification message, before
        // handing it to handlerCallback.
        ResponseCallback myCallback = new ResponseCallback() {
            @Override
            public void onResult(Object result, Object error) {
                if (error == null) {
                    JSONObject wrapper = (JSONObject) result;
                    JSONArray jsonStores = wrapper.optJSONArray("stores");
                    notificationMessage = wrapper.optString("notificationMessage");
                    handlerCallback.onResult(jsonStores, null);
                } else {
                    handlerCallback.onResult(null, error);
                }
            }
        };
        storeService2.locateNearbyStores(latitude, longitude, radius, 0, isSatelliteSearch, myCallback);

    }

    public void onFindButtonClick(View view) {
        if (!searchBarOpen) {
            searchHistoryList.setVisibility(View.INVISIBLE);
            if (!searchBarOpen) {
                Resources r = getResources();
                cameraMoved = false;
                // The bar slides in from 45dp above its place while the flipper slides 45dp down.
                // Both keep their end state until onAnimationEnd swaps the flipper's animation
                // offset for real top padding of the same size. At a density of 3.0 that is 135px.
                final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.f, r.getDisplayMetrics());

                TranslateAnimation searchBarTransAnim = new TranslateAnimation(0, 0, -px, 0);
                searchBarTransAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewFlipper.clearAnimation();
                        viewFlipper.setPadding(0, (int) px, 0, 0);

                        showButton.clearAnimation();
                        cameraMoved = true;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) showButton.getLayoutParams();
                        // Afterwards the refresh button rests 55dp from the top, below the open
                        // bar.
                        layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.f, getResources().getDisplayMetrics());
                    }
                });
                TranslateAnimation listViewTransAnim = new TranslateAnimation(0, 0, 0, px);
                TranslateAnimation refreshBtnTransAnim = new TranslateAnimation(0, 0, 0, px);
                searchBarTransAnim.setDuration(500);
                listViewTransAnim.setDuration(500);
                refreshBtnTransAnim.setDuration(500);

                searchBarTransAnim.setFillAfter(true);
                listViewTransAnim.setFillAfter(true);
                refreshBtnTransAnim.setFillAfter(false);
                listViewTransAnim.setFillEnabled(true);
                viewFlipper.startAnimation(listViewTransAnim);
                viewFlipper.setVisibility(View.VISIBLE);

                if (showButton.getVisibility() == View.VISIBLE) {
                    showButton.startAnimation(refreshBtnTransAnim);
                }
                searchBar.startAnimation(searchBarTransAnim);
                searchBar.setVisibility(View.VISIBLE);
                searchBarOpen = true;
                // Any keyboard that is showing is closed first, and then a forced soft input is
                // requested for the search field.
                hideKeyboard();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            }
        } else {
            closeSearchBar();
        }
    }

    final void closeSearchBar() {
        // The history list is hidden even when the bar is already closed, and the keyboard is
        // hidden at the end in both cases.
        searchHistoryList.setVisibility(View.INVISIBLE);
        if (searchBarOpen) {
            cameraMoved = false;
            Resources r = getResources();
            final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.f, r.getDisplayMetrics());
            // The flipper padding added when the bar opened is removed before the slide-back
            // animation starts.
            viewFlipper.setPadding(0, 0, 0, 0);
            TranslateAnimation searchBarTransAnim = new TranslateAnimation(0, 0, 0, -px);
            searchBarTransAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchBar.clearAnimation();
                    searchBar.setVisibility(View.INVISIBLE);
                    viewFlipper.clearAnimation();
                    showButton.clearAnimation();
                    cameraMoved = true;
                    // The button is set to GONE and then back to VISIBLE if it was showing, so
                    // that the new 10dp top margin takes effect.
                    boolean shouldShow = showButton.getVisibility() == View.VISIBLE;
                    showButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) showButton.getLayoutParams();
                    layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.f, getResources().getDisplayMetrics());

                    if (shouldShow) {
                        showButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            TranslateAnimation listViewTransAnim = new TranslateAnimation(0, 0, px, 0);
            int listPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.f, r.getDisplayMetrics());

            TranslateAnimation refreshBtnTransAnim = new TranslateAnimation(0, 0, 0, -listPx);
            searchBarTransAnim.setDuration(500);
            listViewTransAnim.setDuration(500);
            refreshBtnTransAnim.setDuration(500);

            searchBarTransAnim.setFillAfter(true);
            listViewTransAnim.setFillAfter(true);
            refreshBtnTransAnim.setFillAfter(false);
            searchBar.startAnimation(searchBarTransAnim);
            if (showButton.getVisibility() == View.VISIBLE) {
                showButton.startAnimation(refreshBtnTransAnim);
            }
            viewFlipper.startAnimation(listViewTransAnim);
            viewFlipper.setVisibility(View.VISIBLE);
            searchBarOpen = false;
        }
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * The toggle button's tag holds the current mode, "Map" or "List", and the button's label
     * shows the other mode. From the map, the flipper slides to the list with showNext. From the
     * list, the refresh button is hidden and the flipper slides back with showPrevious. Without a
     * tag nothing happens, and the view argument is never read, so resetLocator passes null.
     */
    public void onListClick(View view) {
        if (listToggleButton.getTag() != null) {
            String currentMode = (String) listToggleButton.getTag();
            String mode = currentMode.equals("Map") ? "List" : "Map";
            String label;
            if (currentMode.equals("Map")) {
                label = Localizer.translate("List", "List");
            } else {
                label = Localizer.translate("Map", "Map");
            }
            mapListButton.setText(label);
            mapListButton.setTag(label);
            listToggleButton.setText(label);
            listToggleButton.setTag(mode);
            if (currentMode.equals("Map")) {
                Utilities.getInstance();
                viewFlipper.setInAnimation(Utilities.slideInFromRight());
                Utilities.getInstance();
                viewFlipper.setOutAnimation(Utilities.slideOutToLeft());
                viewFlipper.showNext();
            } else {
                showButton.setVisibility(View.GONE);
                Utilities.getInstance();
                viewFlipper.setInAnimation(Utilities.slideInFromLeft());
                Utilities.getInstance();
                viewFlipper.setOutAnimation(Utilities.slideOutToRight());
                viewFlipper.showPrevious();
            }
        }
    }

    /**
     * Rebuilds the other-store rows from the static storeList, leaving out the selected store by
     * key and also the filtered selected store. The container's first child is kept and everything
     * after it is removed. i advances for each store kept, including rows skipped below, so the
     * row backgrounds follow the list position against listCount.
     */
    private void populateOtherStores() {
        ViewGroup otherStoreContainer = (ViewGroup) findViewById(R.id.llStoreLocatorListOtherStores);
        StoreEntity filteredSelectedStore = getSelectedStore();
        List<StoreEntity> storeList = new ArrayList<StoreEntity>();
        StoreEntity selectedStore = this.selectedStore;
        for (StoreEntity se : LocatorActivity.storeList) {
            if (selectedStore != null) {
                if (selectedStore == null || selectedStore.key.equals(se.key)) {
                    continue;
                }
            }
            storeList.add(se);
        }

        int listCount = storeList.size();

        otherStoreContainer.removeViews(1, otherStoreContainer.getChildCount() - 1);
        int i = 0;
        for (StoreEntity storeEntity : storeList) {
            if (filteredSelectedStore == null || (filteredSelectedStore != null && !filteredSelectedStore.key.equals(storeEntity.key))) {
                RelativeLayout listItem = (RelativeLayout) inflater.inflate(R.layout.store_locator_list_item, null);
                RowBackgrounds.applyRowBackground(listItem, i, listCount);
                otherStoreContainer.addView(listItem);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listItem.getLayoutParams();
                // These margins are raw pixels, not dp.
                layoutParams.setMargins(5, 0, 5, 0);
                bindStoreView(storeEntity, listItem);
            }
            i++;
        }
    }

    /**
     * Fills one list row and tags it, and its select and call buttons, with the store, so the
     * click handlers can read the store back from the tapped view.
     */
    private void bindStoreView(StoreEntity storeEntity, View view) {
        view.setTag(storeEntity);
        TextView storeName = (TextView) view.findViewById(R.id.tvStoreLocatorListStoreName);
        storeName.setText(storeEntity.name);
        TextView storeAddress = (TextView) view.findViewById(R.id.tvStoreLocatorListStreetName);
        storeAddress.setText(storeEntity.streetAddress);
        TextView phoneNumber = (TextView) view.findViewById(R.id.tvStoreLocatorListPhoneNumber);
        phoneNumber.setText(storeEntity.phoneNumber);
        TextView storeNumberTV = (TextView) view.findViewById(R.id.tvLocatorStoreDetailStoreNumber);
        storeNumberTV.setText(String.format(Localizer.translate("Store #%s", "Store #%s"), storeEntity.key));
        TextView storeDistanceTV = (TextView) view.findViewById(R.id.tvStoreLocatorListDistance);
        Location location = new Location("Store");
        location.setLongitude(storeEntity.longitude);
        location.setLatitude(storeEntity.latitude);

        // Metres divided by 1609.344 give statute miles, so 3218.688 m shows as "2.0 mi". Without
        // a location, -1 shows as "-- mi".
        final double miles = (currentLocation != null) ? (double) (location.distanceTo(currentLocation) / 1609.344f) : -1;
        String textString = miles > -1 ? distanceFormat.format((double) miles) + " mi" : "-- mi";
        storeDistanceTV.setText(textString);


        Button selectStore = (Button) view.findViewById(R.id.btnLocatorStoreDetailSelect);
        selectStore.setTag(storeEntity);
        selectStore.setText(Localizer.translate("Select", "Select"));

        ImageView open24Image = (ImageView) view.findViewById(R.id.store_list_open_24_hours_image_view);
        ImageView favoriteImage = (ImageView) view.findViewById(R.id.store_list_favorite_image_view);
        ImageView deliveryImage = (ImageView) view.findViewById(R.id.store_list_delivery_allowed_image_view);

        // A store that does not take online orders has its whole select area hidden.
        if (!storeEntity.onlineOrders) {
            RelativeLayout selectStoreButton = (RelativeLayout) view.findViewById(R.id.rlStoreDetailSelectStore);
            selectStoreButton.setVisibility(View.INVISIBLE);
        }

        Button phoneCallButton = (Button) view.findViewById(R.id.btnStoreListCallPhone);
        phoneCallButton.setTag(storeEntity);
        StoreEntity filteredSelectedStore = selectedStore;
        // The selected store's button is shown but disabled. Other stores can be selected only
        // when no single-store key is configured, and the button is shown only for stores that
        // take online orders.
        if (filteredSelectedStore != null && storeEntity.key.equals(filteredSelectedStore.key)) {
            selectStore.setVisibility(View.VISIBLE);
            selectStore.setEnabled(false);
        } else {
            selectStore.setEnabled(SettingsStore.getInstance().getSingleStoreKey() == null);
            selectStore.setVisibility(storeEntity.onlineOrders ? View.VISIBLE : View.INVISIBLE);
        }

        TelephonyManager telephonyManager = (TelephonyManager) SubwayApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The call button becomes visible only on a device with a phone radio, and it is enabled
        // only when the store has a non-empty number.
        boolean hasDialPad = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (hasDialPad) {
            phoneCallButton.setVisibility(View.VISIBLE);
            String currentStorePhoneNumber = storeEntity.phoneNumber;
            phoneCallButton.setEnabled(currentStorePhoneNumber != null && !currentStorePhoneNumber.equals(""));
        }

        boolean favorite = storeEntity.favoriteStore != null;
        if (favorite) {
            favoriteImage.setVisibility(View.VISIBLE);
        } else {
            favoriteImage.setVisibility(View.GONE);
        }

        boolean open24hours = ApptWindow.isOpen24Hours(storeEntity);
        if (open24hours) {
            open24Image.setVisibility(View.VISIBLE);
        } else {
            open24Image.setVisibility(View.GONE);
        }
        boolean canDeliver = storeEntity.canDeliver;
        if (canDeliver) {
            deliveryImage.setVisibility(View.VISIBLE);
        } else {
            deliveryImage.setVisibility(View.GONE);
        }
    }

    public void onStoreClick(View view) {
        StoreEntity storeEntity = (StoreEntity) view.getTag();
        Intent intent = new Intent(this, StoreDetailActivity.class);
        intent.putExtra("store", storeEntity);

        tabGroup.launchActivity("StoreDetailActivity", intent);
    }

    /**
     * Refreshes the store's data behind a progress dialog, then applies the selection on the UI
     * thread. When the store has a non-blank selectionAlert, the user must first confirm through a
     * dialog, and Proceed applies the selection the same way.
     */
    public void onSelectStoreClick(View view) {
        final StoreEntity store = (StoreEntity) view.getTag();
        Utilities.getInstance();
        Utilities.leaveBreadcrumb("LocatorActivity", "onSelectStore", "store.name=%s", ReflectionHelper.getStringValue(store, "name"));

        Utilities.getInstance();
        progressDialog = Utilities.showInProgressDialog(getParent(),
                Localizer.translate("Loading Store Data...", "Loading Store Data..."));

        OrderStoreHelper.refreshStoreData(store, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        String alertMessage = store.selectionAlert;
                        if (alertMessage.trim().length() == 0) {
                            // In settings-store mode, the store becomes current first. An order
                            // starts only when the current order has no items and the store source
                            // for new orders is 0; otherwise the locator is reset.
                            if (usingCurrentStore) {
                                OrderStoreHelper.setCurrentStore(store);
                                if (SessionManager.getCurrentOrder().orderItems.size() == 0 && LegacySettings.getStoreSourceForNewOrder() == 0) {
                                    startOrderWithStore(store);
                                } else {
                                    resetLocator();
                                }
                            } else {
                                startOrderWithStore(store);
                            }
                        } else {

                            View.OnClickListener confirmListener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (selectionDialog != null) {
                                        selectionDialog.dismiss();
                                    }
                                    if (usingCurrentStore) {
                                        OrderStoreHelper.setCurrentStore(store);
                                        if (SessionManager.getCurrentOrder().orderItems.size() == 0 && LegacySettings.getStoreSourceForNewOrder() == 0) {
                                            startOrderWithStore(store);
                                        } else {
                                            resetLocator();
                                        }
                                    } else {
                                        startOrderWithStore(store);
                                    }
                                }
                            };
                            selectionDialog = Utilities.getInstance().showConfirmDialog(getParent(),
                                    Localizer.translate("Store Selection Warning", "Store Selection Warning"), store.selectionAlert,
                                    Localizer.translate("Proceed", "Proceed"), Localizer.translate("Cancel", "Cancel"),
                                    confirmListener);

                        }
                    }
                });
                // Returns false, leaving the message unhandled for the Handler.Callback contract;
                // the work is done on the UI thread above.
                return false;
            }
        });

    }

    /**
     * Re-centers on the selected store and toggles the map/list flipper through onListClick.
     */
    final void resetLocator() {
        locationMode = LocationMode.SELECTED_STORE;
        updateMapSelection();

        onListClick(null);
    }

    /**
     * Checks the current order for conflicts between its store and the new one, and stops if the
     * user cancels. Otherwise it switches the order to the new store, with one callback for
     * success and one for a missing menu.
     */
    final void startOrderWithStore(final StoreEntity store) {
        final OrderEntity order = SessionManager.getCurrentOrder();
        OrderConflictChecker.checkSwappedStores(order, order.store, store, this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                ConflictResult result = (ConflictResult) msg.obj;
                if (result == ConflictResult.OrderConflictResultCancelled) {
                    return;
                }

                OrderStoreHelper.switchToStore(store, new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Change the select store
                                DeviceHelper.updateStoreTitle(LocatorActivity.this, null);

                                //Flip to my order tab
                                boolean switched = false;
                                // On tab 0 with an empty order, success moves to the My Order
                                // screen. Anywhere else the locator is reset to the new store.
                                if (TabBarActivity.getCurrentTabIndex() == 0 && OrderHelper.isOrderEmpty(SessionManager.getCurrentOrder())) {
                                    Intent intent = new Intent(LocatorActivity.this, MyOrderActivity.class);

                                    ((TabGroupActivity) getParent()).switchTab("MyOrderActivity", intent);
                                    switched = true;
                                }

                                if (switched) {
                                    return;
                                }
                                resetLocator();
                            }
                        });
                        return false;
                    }
                }, new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // The failure callback only reports that the store's menu is
                                // unavailable; the locator itself is left as it was.
                                OrderStoreHelper.reportStoreMenuUnavailable();
                            }
                        });
                        return false;
                    }
                });
            }
        });
    }

    @Override
    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.bannerImage:
                Utilities.getInstance().showVersionDialog(tabGroup);
                break;
            case R.id.checkout_locator_next:
                // Trail mode requires a valid order store before checkout can go on.
                if (!validateOrderStore(isTrailMode)) {
                    break;
                }
                OrderEntity order = SessionManager.getCurrentOrder();

                SessionManager.getCurrentOrder();
                // A customer with stored credentials counts as registered, and any other as
                // unknown.
                CustomerType customerType =
                        SessionManager.getCustomer().hasCredentials()
                                ? CustomerType.SWCustomerTypeRegistered
                                : CustomerType.SWCustomerTypeUnknown;
                Intent intent = CheckoutIntentFactory.buildCheckoutIntent(
                        order, this, isOrderSettings, customerType, isTrailMode, trailIndex);

                if (intent != null) {
                    // The resolved class name serves as the id under which the tab group launches
                    // the screen; a null intent launches nothing.
                    final String activityName = intent.resolveActivity(getPackageManager()).getClassName();
                    tabGroup.launchActivity(activityName, intent);
                }
                break;
            case R.id.checkout_locator_refresh:

                // Refresh loads stores around the current camera center instead of around the
                // device or the selected store.
                if (clearCurrentActivity() && googleMap != null) {
                    LatLng cameraPosition = googleMap.getCameraPosition().target;
                    Location loc = new Location("center");
                    loc.setLatitude(cameraPosition.latitude);
                    loc.setLongitude(cameraPosition.longitude);
                    requestNearbyStores(loc, defaultZoom, null);
                }
                break;
        }
    }

    public void onStoreDetailClick(View view) {
        StoreEntity storeEntity = (StoreEntity) view.getTag();
        Intent intent = new Intent(this, StoreDetailActivity.class);
        intent.putExtra("store", storeEntity);
        // Tells the detail screen whether the selection there should go to the settings' current
        // store.
        intent.putExtra("isCurrentStoreForSettings", usingCurrentStore);
        tabGroup.launchActivity("StoreDetailActivity", intent);
    }

    /**
     * Enforces the checks only in order-settings mode when requireStore is true. A missing or
     * default store is reported before a store that does not accept online orders, and each
     * failure shows an alert and returns false.
     */
    private boolean validateOrderStore(boolean requireStore) {
        if (isOrderSettings && requireStore) {
            if (settings.store == null || OrderStoreHelper.isDefaultStore(settings.store)) {
                Utilities.getInstance().showAlertMessage(getParent(),
                        Localizer.translate("Store Not Assigned", "Store Not Assigned"),
                        Localizer.translate("You must select a store for your order.", "You must select a store for your order."));

                return false;
            } else if (!settings.store.onlineOrders) {
                Utilities.getInstance().showAlertMessage(getParent(),
                        Localizer.translate("Invalid Store Assigned", "Invalid Store Assigned"),
                        Localizer.translate("You must select a store that accepts online orders.", "You must select a store that accepts online orders."));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isLocatorTab) {
            super.onBackPressed();
            return;
        }

        if (!validateOrderStore(false)) {
            return;
        }

        // Outside order-settings mode, the account is synced on a background task behind a
        // progress dialog, and the screen finishes only after the sync completes.
        if (!isOrderSettings) {

            Utilities.getInstance();
            progressDialog = Utilities.showInProgressDialog(getParent(),
                    Localizer.translate("Updating Account...", "Updating Account..."));

            BackgroundTask accUpdateTask = new BackgroundTask("Locator - backbutton", tabGroup) {

                @Override
                public void onPreExecute() {
                }

                @Override
                public void doInBackground() {
                    AccountSync.syncServerUpdate();
                }

                @Override
                public void onPostExecute() {
                    progressDialog.dismiss();
                    finish();
                }
            };
            accUpdateTask.start();

        } else {
            finish();
        }
    }

    /**
     * Shows or hides the child view tagged "1" inside the given filter button, and does nothing
     * when no such child exists.
     */
    private static void setFilterVisible(View view, boolean showAllText) {
        View filterTextValueView = view.findViewWithTag("1");
        if (filterTextValueView != null) {
            filterTextValueView.setVisibility(showAllText ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void filterAction(View view) {
        // The current flags are handed over through a static field. The new value comes back
        // through SettingsStore and is read in the next onResume.
        StoreFilterActivity.filterFlags = storeFilterFlags;
        startActivity(new Intent().setClass(getApplicationContext(), StoreFilterActivity.class));
    }

    public void searchHistoryAction(View view) {
        Logger.logVerbose("searchHistoryAction");
        hideKeyboard();
        // Toggles the history list, refreshing the adapter when it is shown so that searches added
        // since are listed.
        if (searchHistoryList.getVisibility() == View.INVISIBLE) {
            searchHistoryList.setVisibility(View.VISIBLE);
            searchHistoryAdapter.notifyDataSetChanged();
        } else {
            searchHistoryList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the selected store unless filtering is active and the store fails it, in which case
     * it returns null. A null selection or zero flags return the store unchanged.
     */
    private StoreEntity getSelectedStore() {
        StoreEntity filteredSelectedStore = selectedStore;
        if (filteredSelectedStore == null || !filterEnabled || storeFilterFlags == 0) {
            return filteredSelectedStore;
        }
        Message msg = new Message();
        msg.obj = filteredSelectedStore;
        if (getFilterCallback().handleMessage(msg)) {
            return filteredSelectedStore;
        }
        return null;
    }

    public void searchItemAction(View view) {
        String textString = (String) view.getTag();
        Logger.logVerbose(String.format("searchItemAction %s", textString));

        hideKeyboard();
        // A real entry is copied into the search field and searched, while the placeholder row is
        // ignored. The list and bar are closed in both cases.
        if (!textString.equals(emptyHistoryLabel)) {
            searchEditText.setText(textString);
            searchStore(textString);
        }
        searchHistoryList.setVisibility(View.INVISIBLE);
        closeSearchBar();
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        // The background work is empty; the store lookup and the launch run in onPostExecute, on
        // the tab group's task.
        BackgroundTask backgroundTask = new BackgroundTask("", tabGroup) {
            @Override
            public void doInBackground() {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute() {
                // Markers are matched to stores by marker id through the superclass's
                // _markerStores map.
                StoreEntity storeEntity = _markerStores.get(marker.getId());
                Intent intent = new Intent(LocatorActivity.this, StoreDetailActivity.class);
                intent.putExtra("store", storeEntity);
                intent.putExtra("isCurrentStoreForSettings", usingCurrentStore);
                tabGroup.launchActivity("StoreDetailActivity", intent);
            }
        };
        backgroundTask.start();
    }

    public void onPhoneCallClick(View view) {
        StoreEntity store = (StoreEntity) view.getTag();
        // A button without a store tag is logged and ignored instead of attempting a call.
        if (store == null) {
            Logger.logError("store is null");
            return;
        }
        Utilities.getInstance().callStore(getParent(), store);
    }

    public void onCurrentLocationClick(View view) {
        // Like the current-location mode in updateMapSelection, the fix re-centers the map and
        // loads nearby stores.
        if (clearCurrentActivity()) {
            pendingCurrentLocation = true;
            requestCurrentLocation();
        }
    }
}
