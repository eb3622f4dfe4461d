/*
 * Shows the welcome screen at launch. It can first ask for a language, then loads the current
 * store and its item data in a background task, and then plays the splash animation while it
 * restores or picks a store. Control runs from onPostResume, directly or through the language
 * dialog callback, into startDatabaseCache. When that task ends, its onPostExecute calls
 * checkCurrentStore and then startLayoutAnimation. checkCurrentStore either switches back to the
 * saved store while the order is empty, or uses the device location to pick a nearby store with
 * online ordering. The static started flag limits the cache load to one run per process, and a
 * later resume just finishes the activity.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.dao.SpecialEntityDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.ResponseCallback;
import com.bridabex.subway.service.StoreService2;
import com.bridabex.subway.settings.LocationCallback;
import com.bridabex.subway.settings.MyLocation;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.AudioHelper;
import com.bridabex.subway.utility.BaseOptionDialog;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OptionCallback;
import com.bridabex.subway.utility.OptionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupViewActivity extends Activity {
    /**
     * Static, so it keeps its value across recreations of this activity in the same process. Once
     * it is true, onPostResume finishes instead of loading again.
     */
    private static boolean started;
    /**
     * Set only after startLayoutAnimation has been called from onPostExecute. onAnimationStop
     * ignores calls until then.
     */
    boolean        animationFinished;
    /**
     * Alert from the upgrade check in onCreate. It is dismissed in onDestroy so it does not
     * outlive the window.
     */
    private Dialog versionDialog;

    public StartupViewActivity() {
        animationFinished = false;
    }

    @Override
    protected void onDestroy() {
        if (versionDialog != null) {
            versionDialog.dismiss();
        }

        super.onDestroy();
        View v = this.getWindow().getDecorView();
        // Runs on the decor view after super.onDestroy, so it covers the whole window hierarchy.
        Utilities.getInstance().unbindView(v);
    }

    /**
     * Back is ignored, so the startup screen stays until its own flow finishes it.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsStore.getInstance().isDatabaseNeedUpdate()) {
            // The flag is cleared before the alert is shown, so the upgrade notice appears once
            // only.
            SettingsStore.getInstance().setDatabaseNeedUpdate(false);
            versionDialog = Utilities.getInstance().showAlertMessage(this, "Version Upgrade",
                    "This version is not backward compatible with the version you had installed. All your local data will be reset to its default values.");
        }
    }

    @Override
    protected void onPostResume() {
        // The layout is set on every resume rather than in onCreate, so each pass here inflates a
        // fresh welcome view.
        setContentView(R.layout.welcome_view);


        // Run this only once during application's life cycle
        if (SettingsStore.getInstance().isLanguageSelection()) {
            // Choosing an option disables language selection, so later launches take the else
            // branch. An option outside 0 to 2 leaves the stored language code unchanged but still
            // continues.
            languageDialog = OptionDialog.showOptionDialog(this,
                    "Welcome - Bienvenido - Bienvenue",
                    null,
                    new String[] {"English", "Español", "Français"},
                    new OptionCallback() {
                        @Override
                        public void onOptionSelected(int option) {
                            switch (option) {
                                case 0:
                                    SettingsStore.getInstance().setLanguageCode("en");
                                    break;
                                case 1:
                                    SettingsStore.getInstance().setLanguageCode("es");
                                    break;
                                case 2:
                                    SettingsStore.getInstance().setLanguageCode("fr");
                                    break;
                            }

                            // Order matters: the code is stored, applied to Localizer and
                            // modification times are reset, all before startDatabaseCache runs, so
                            // the load sees the chosen language.
                            Localizer.getInstance().setLanguage(SettingsStore.getInstance().getLanguageCode());

                            EntityService.getInstance().resetModificationTimes();

                            // The language branch sets started here; the cache load is kicked off
                            // from the dialog callback instead.
                            SettingsStore.getInstance().disableLanguageSelection();
                            started = true;
                            startDatabaseCache();
                        }
                    });
        }
        else {
            // The first resume in a process starts the load. Any later resume, for example after
            // returning to this activity, closes it at once.
            if(!started) {
                started = true;
                startDatabaseCache();
            } else {
                finish();
            }
        }

        // The superclass call comes last, after the dialog or the load has been started.
        super.onPostResume();
    }

    /**
     * Kept so onStop can dismiss the dialog. The reference stays set after dismissal.
     */
    private BaseOptionDialog languageDialog;

    @Override
    protected void onStop() {
        super.onStop();

        if (languageDialog != null) {
            languageDialog.dismiss();
        }
    }

    /**
     * Starts one BackgroundTask. doInBackground loads settings, the current store and its item
     * cache off the UI thread, and onPostExecute then drives store checking and the animation.
     */
    protected final void startDatabaseCache() {
        BackgroundTask downloadTask = new BackgroundTask("Starting-DatabaseCache", StartupViewActivity.this) {
            
            @Override
            public void doInBackground() {
                // Must run first, because the next lines read SessionManager.getCurrentStore().
                OrderStoreHelper.loadCurrentSettingsAndStore();
    
                // 31457280 bytes is 30 × 1024 × 1024, so this sets the flag only on pre-Honeycomb
                // devices whose heap limit is under 30 MiB.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Runtime.getRuntime().maxMemory() < 31457280L) {
                    SubwayApplication.debugFlagUnused = true;
                }
    
                EntityCache.ensureLoaded(SessionManager.getCurrentStore().storeItemCollectionEntity);
                AudioHelper.getInstance().stopPlayback();
            }
    
            @Override
            public void onPreExecute() {
                // Do nothing
            }
            
            @Override
            public void onPostExecute() {
                // Store checking starts before the animation. animationFinished is set after the
                // animation begins, so onAnimationStop does nothing until this point.
                checkCurrentStore();
                startLayoutAnimation(StartupViewActivity.this);
                animationFinished = true;
            }
        };
        
        downloadTask.start();
    }

    /**
     * When a saved store key exists and differs from the current store, it restores that store,
     * but only if the order is empty. It never falls through to the location lookup in that case.
     * Otherwise, with no store or the "Default" store, it asks for the device location and hands
     * off to findNearbyStores.
     */
    private void checkCurrentStore() {
        StoreEntity currentStore = SessionManager.getCurrentStore();
        final String lastStoreKey = SettingsStore.getInstance().getSingleStoreKey();
        if (lastStoreKey != null && !currentStore.key.equals(lastStoreKey)) {
            OrderEntity currentOrder = SessionManager.getCurrentOrder();
            // Only switch stores while the current order is empty
            if (currentOrder == null || currentOrder.orderItems.size() <= 0) {
                StoreEntity lastStore = new StoreEntityDao().findByKey(lastStoreKey);
                if (lastStore != null) {
                    // The store is found in the local database, so it switches right away and
                    // refreshes the title through the callback. The return skips the remote fetch.
                    OrderStoreHelper.switchToStore(lastStore, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            DeviceHelper.refreshStoreTitle();
                            return false;
                        }
                    }, null);
                    return;
                }

                // A store filter of 0 means the fetch searches all stores.
                final boolean searchAllStores = SettingsStore.getInstance().getStoreFilter() == 0;
                // The key is not in the local database, so the store is fetched from the service
                // in the background. A null response leaves the current store unchanged.
                new BackgroundTask("Startup-assignCurrentStoreByKey", StartupViewActivity.this) {
                    private JSONObject storeJson;

                    @Override
                    public void doInBackground() {
                        storeJson = new StoreService2(SettingsStore.getInstance()).fetchStore(lastStoreKey, searchAllStores);
                    }

                    @Override
                    public void onPostExecute() {
                        if (storeJson != null) {
                            OrderStoreHelper.loadStoreFromJson(storeJson, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    DeviceHelper.refreshStoreTitle();
                                    return false;
                                }
                            });
                        }
                    }

                    @Override
                    public void onPreExecute() {
                        // Do nothing
                    }
                }.start();
            }
            // The saved key differs, so the location lookup is skipped here whether or not the
            // switch happened, including when the order has items.
            return;
        }

        try {
            // Any exception thrown while starting the location request is logged and startup
            // continues.
            if (SessionManager.getCurrentStore() == null || SessionManager.getCurrentStore().key.equals("Default")) {
                new MyLocation().getLocation(StartupViewActivity.this, new LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        // A null location is ignored. Otherwise it is stored as the last, user and
                        // search location before the nearby search.
                        if (location != null) {
                            SessionManager.lastLocation = location;
                            SessionManager.getLocationPair().userLocation = location;
                            SessionManager.getLocationPair().searchLocation = location;
                            findNearbyStores(location);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logError("Error calling StartupViewActivity.getClosestStore Method params: " + Arrays.toString(new Object[0]), e);
        }
    }

    /**
     * Searches around the location with the fixed arguments 50.0f and 10, honouring the same
     * all-stores filter rule as checkCurrentStore. Selection is posted with runOnUiThread so it
     * runs on the UI thread whichever thread delivers the result.
     */
    private void findNearbyStores(Location location) {
        StoreService2 storeService = new StoreService2(SettingsStore.getInstance());
        boolean searchAllStores = SettingsStore.getInstance().getStoreFilter() == 0;
        storeService.locateNearbyStores(location.getLatitude(), location.getLongitude(), 50.0f, 10, searchAllStores, new ResponseCallback() {
            @Override
            public void onResult(Object result, Object error) {
                // A non-null error is only logged. A missing or empty "stores" array changes
                // nothing.
                if (error == null) {
                    JSONObject response = (JSONObject) result;
                    Logger.logInfo("Nearby stores located: %s", response);
                    final JSONArray stores = response.optJSONArray("stores");
                    if (stores != null && stores.length() > 0) {
                        StartupViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectFirstOnlineStore(stores);
                            }
                        });
                    }
                    return;
                }
                Logger.logError("Error locating nearby stores: %s", error);
            }
        });
    }

    private void selectFirstOnlineStore(JSONArray stores) {
        // loadStoresFromJson returns an array whose element 0 is the parsed store list. It is filtered
        // before the first store with online ordering is chosen. If none has online ordering,
        // nothing changes.
        List<StoreEntity> storeList = (List<StoreEntity>) ItemExceptionHelper.filterEnabled((List) OrderStoreHelper.loadStoresFromJson(stores, null)[0], null);
        // Example: for filtered stores [A without online ordering, B with, C with], only B is
        // switched to. The callback refreshes the title on the UI thread, but only while some
        // activity is registered as current.
        if (storeList.size() > 0) {
            for (StoreEntity store : storeList) {
                if (store.onlineOrders) {
                    OrderStoreHelper.switchToStore(store, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            StartupViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (DeviceHelper.getCurrentActivity() != null) {
                                        DeviceHelper.refreshStoreTitle();
                                    }
                                }
                            });
                            return false;
                        }
                    }, null);
                    return;
                }
            }
        }
    }

    /**
     * This method does the animation of the bottom tiles and FADEIN of the text
     * 
     * @param activity
     */

    private static void startLayoutAnimation(StartupViewActivity activity) {
        // Tiles are sized from the screen width. With a width of 1080, checksize = (int)(1080 /
        // 3.5) = 308, and originalMargin below = (1080 - 308) / 2 = 386, which centres the first
        // tile.
        int size = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        float scale = activity.getResources().getDisplayMetrics().density;
        int checksize = (int) (size / 3.5f);
        int startDelay = 1500;
        int xoffset = 0;

        ImageView subwayLabel = (ImageView) activity.findViewById(R.id.startup_logo);
        subwayLabel.setVisibility(View.VISIBLE);
        // Start animations of the different layers
        // First the background picture has to Fade Out
        ImageView backLayout = (ImageView) activity.findViewById(R.id.splashLayout);
        // The splash fades out while the blurred background fades in. Both take 500 ms starting at
        // 1000 ms, giving a crossfade.
        Animation fadeoutanim = AnimationUtils.loadAnimation(activity, R.anim.startup_fadeout);
        fadeoutanim.setDuration(500);
        fadeoutanim.setStartOffset(1000);

        backLayout.startAnimation(fadeoutanim);

        // Animate the background picture
        ImageView bgBlur = (ImageView) activity.findViewById(R.id.WelcomeBackgroundImageLayout);
        bgBlur.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.startup_fadein);
        anim.setDuration(500);
        anim.setStartOffset(1000);
        bgBlur.startAnimation(anim);

        // The label fades in after the background
        TextView v = (TextView) activity.findViewById(R.id.startup_label);
        v.setVisibility(View.VISIBLE);
        
        v.setText(Localizer.translate("California", "California"));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Scales a 100-pixel margin from a 640-pixel reference height. Multiplying first keeps
        // integer precision, so a height of 1280 gives 200.
        lp.topMargin = 100 * height / 640;
        Animation fadeInAnimation1 = AnimationUtils.loadAnimation(activity, R.anim.startup_fadein);
        // The label fades in from 1500 ms over 1000 ms, after the background crossfade.
        fadeInAnimation1.setStartOffset(1500);
        fadeInAnimation1.setDuration(1000);
        
        v.startAnimation(fadeInAnimation1);
        
        
        SpecialEntityDao specialsDao = new SpecialEntityDao();
        List<SpecialEntity> specials = new ArrayList<SpecialEntity>(specialsDao.getSpecialsForStore(SessionManager.getCurrentStore()));
        FrameLayout backgroundLayout = (FrameLayout) activity.findViewById(R.id.WelcomeBackgroundImage);
        // Captured once, so every addView inserts at the same index. Each new view pushes earlier
        // ones up, so all added images sit above the existing children, with the first added on
        // top.
        int topPosition = backgroundLayout.getChildCount();
        List<ImageView> logos = new ArrayList<ImageView>();
        List<ImageView> specialsImage = new ArrayList<ImageView>();
        int originalMargin = (size - checksize)/2;
        int leftMargin = 0;
        int topMargin = 0;
        for (SpecialEntity object : specials) {
            // A special with a non-blank XL image becomes a full-screen image. Any other special
            // becomes a bottom tile using its large image.
            if(!object.xlImageName.trim().equals("")) {
                ImageView specImage = new ImageView(activity);
                specImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                specImage.setScaleType(ImageView.ScaleType.FIT_XY);
                SubwayApplication.loadImage(specImage, (object.xlImageName));
                backgroundLayout.addView(specImage, topPosition);
                specialsImage.add(specImage);
            }else {
                // Default Layout
                FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(checksize, checksize);
                flp2.gravity = Gravity.BOTTOM;
                // The margin is 50 dp converted to pixels and rounded, plus 5 px per earlier tile,
                // while the left margin drops by 5 px per tile. At density 2.0 and width 1080,
                // tile 1 gets bottom 100 and left 386, and tile 2 gets 105 and 381, so the tiles
                // form an offset stack.
                flp2.bottomMargin = (int) (50 * scale + 0.5f) + topMargin;
                flp2.leftMargin = originalMargin - (leftMargin);

                ImageView contentImage = new ImageView(activity);
                contentImage.setLayoutParams(flp2);
                SubwayApplication.loadImage(contentImage, object.largeImageName);
                backgroundLayout.addView(contentImage, topPosition);
                logos.add(contentImage);
                leftMargin = leftMargin + 5;
                topMargin = topMargin + 5;
            }
        }
        
        // All added images count here, so the final listener can be attached to whichever
        // animation plays last.
        int imageSize = logos.size() + specialsImage.size();
        if(imageSize > 0) {
            startDelay = 1500;
            for (ImageView object : specialsImage) {
                // Each full-screen image gets a 5000 ms slot. The first set starts at 1500 with
                // its second animation offset to 6500, and the second starts at 6500 with 11500.
                // startDelay ends at 1500 + 5000 × count.
                startDelay = startDelay + 5000;
                AnimationSet t2Animation = (AnimationSet) AnimationUtils.loadAnimation(activity, R.anim.imagetransition);
                // get(1) relies on the loaded animation resource having at least two child
                // animations, and treats the second as the fade.
                Animation alpha = (Animation) t2Animation.getAnimations().get(1);
                t2Animation.setStartOffset(startDelay - 5000);
                alpha = (Animation) t2Animation.getAnimations().get(1);
                alpha.setDuration(1000);
                alpha.setStartOffset(startDelay);
                alpha.setDuration(500);
                t2Animation.setDuration(500);

                object.startAnimation(t2Animation);
                xoffset++;
            }
            // Because imageSize > 0 and there are no tiles, specialsImage has at least one entry,
            // so the last full-screen image carries the finish listener.
            if (logos.isEmpty()) {
                specialsImage.get(specialsImage.size() - 1).getAnimation().setAnimationListener(new FinishOnAnimationEnd(activity, activity));
            }
            // Tiles start where the full-screen images end, and each starts 1500 ms after the
            // previous one. Their direction alternates by xoffset, which already counts the
            // full-screen images. With one special and two tiles, xoffset is 1 for the first tile,
            // so it uses the left transition, then 2, so it uses imagetransition.
            for (ImageView object : logos) {
                AnimationSet t2Animation = null;
                if (xoffset % 2 == 1) {
                    t2Animation = (AnimationSet) AnimationUtils.loadAnimation(activity, R.anim.image_transition_left);
                }
                else {
                    t2Animation = (AnimationSet) AnimationUtils.loadAnimation(activity, R.anim.imagetransition);
                }
                t2Animation.setStartOffset(startDelay);
                Animation alpha = (Animation) t2Animation.getAnimations().get(1);
                alpha.setStartOffset(startDelay);
                alpha.setDuration(1500);
                t2Animation.setDuration(500);
                object.startAnimation(t2Animation);
                startDelay = startDelay + 1500;

                xoffset++;

                // xoffset reaches imageSize only on the last tile, so only that tile's animation
                // gets the listener.
                if (xoffset == imageSize) {
                    t2Animation.setAnimationListener(new FinishOnAnimationEnd(activity, activity));
                }
            }
        } else {
            // With nothing to show, the end of the label fade-in carries the finish listener
            // instead.
            fadeInAnimation1.setAnimationListener(new FinishOnAnimationEnd(activity, activity));
        }
    }

    /**
     * Does nothing until onPostExecute has set animationFinished. It then clears animations on the
     * view's direct children only, not deeper descendants, before finishing.
     */
    public void onAnimationStop(View v) {
        if (animationFinished) {
            // Clear the animations of the view group's children

            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View ci = group.getChildAt(i);
                    ci.clearAnimation();
                }
            }
            finish();
        }// eo if animationFinished
    }
}
