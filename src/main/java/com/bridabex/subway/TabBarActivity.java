/*
 * Hosts the app's five-tab main screen and keeps a back history of tab indices. onCreate resets
 * the static stack to hold tab 0. After a 200 ms delay it builds the tabs, applies an optional
 * "tab" extra, attaches the change listener and may show the rating prompt. Separately it requests
 * a location and shows a region notice from the geocoded state. Static members let other screens
 * retitle the order tab, switch tabs and step back through the stack, and between onStart and
 * onStop the activity listens for special-count events to refresh the specials badge.
 */
package com.bridabex.subway;

import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.bridabex.subway.locator.GeocodeResultCode;
import com.bridabex.subway.locator.GoogleGeocoder;
import com.bridabex.subway.locator.LocatorGroupActivity;
import com.bridabex.subway.myorder.OrderGroupActivity;
import com.bridabex.subway.mysubway.MySubwayGroupActivity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.LocationCallback;
import com.bridabex.subway.settings.MyLocation;
import com.bridabex.subway.settings.SettingsGroupActivity;
import com.bridabex.subway.specials.SpecialsActivity;
import com.bridabex.subway.utility.Listener;
import com.bridabex.subway.utility.ListenerRegistry;

import java.util.Stack;

public class TabBarActivity extends TabActivity implements OnTabChangeListener, Listener {
    /**
     * Set in onCreate; selectTab and getCurrentTabIndex return early or report 0 while it is still
     * null.
     */
    private static TabHost tabHost = null;
    /**
     * Tab indices, newest on top, with 0 at the bottom after each onCreate; onTabChanged and
     * selectTab push, goBack pops.
     */
    private static Stack<Integer> tabStack = null;
    /**
     * Indicator view of the order tab only; setSingleTabTitle changes its text.
     */
    View singleTabView = null;

    /**
     * Latest created instance, through which static helpers reach the order tab view and move the
     * task back.
     */
    static TabBarActivity instance = null;
    static BadgeView badgeView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Replaced before super.onCreate, so history left by an earlier instance is dropped.
        tabStack = new Stack<Integer>();
        tabStack.push(0);
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_controller_view);

        final TabHost host = tabHost = (TabHost) findViewById(android.R.id.tabhost);

        Handler handler = new Handler();
        // Tab setup runs 200 ms later on this thread's looper; until then the host has no tabs and
        // no change listener, and singleTabView is still null.
        handler.postDelayed(new Runnable() {
            public void run() {

                TabSpec spec;  // Resusable TabSpec for each tab
                Intent intent;  // Reusable Intent for each tab
                View singleTabView;  // Indicator view of the current tab

                // order tab
                {
                    LayoutInflater inflater = (LayoutInflater) TabBarActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    singleTabView = new View(TabBarActivity.this);
                    singleTabView = inflater.inflate(R.layout.single_tab_view, null);
                    ImageView iv = (ImageView) singleTabView.findViewById(R.id.ivSingleTabImage);
                    TextView tv = (TextView) singleTabView.findViewById(R.id.tvSingleTabTitle);

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.drawable_tabbar_myorder));
                    tv.setText(Localizer.translate("New Order", "New Order"));
                }

                // Only this first indicator is kept on the instance; the local variable is reused
                // for the four later tabs.
                TabBarActivity.this.singleTabView = singleTabView;

                intent = new Intent().setClass(TabBarActivity.this, OrderGroupActivity.class);
                // Passes the launching intent's AddOrder flag to the order tab, or false when it
                // is absent.
                intent.putExtra("AddOrder", getIntent().getBooleanExtra("AddOrder", false));
                spec = host.newTabSpec("My Order").setIndicator(singleTabView)
                        .setContent(intent);
                host.addTab(spec);

                // my subway tab
                {
                    LayoutInflater inflater = (LayoutInflater) TabBarActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    singleTabView = new View(TabBarActivity.this);
                    singleTabView = inflater.inflate(R.layout.single_tab_view, null);
                    ImageView iv = (ImageView) singleTabView.findViewById(R.id.ivSingleTabImage);
                    TextView tv = (TextView) singleTabView.findViewById(R.id.tvSingleTabTitle);

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.drawable_tabbar_my_subway));
                    tv.setText(Localizer.translate("My Subway", "My Subway"));
                }

                intent = new Intent().setClass(TabBarActivity.this, MySubwayGroupActivity.class);
                spec = host.newTabSpec("My Subway").setIndicator(singleTabView)
                        .setContent(intent);
                host.addTab(spec);

                // locator tab
                {
                    LayoutInflater inflater = (LayoutInflater) TabBarActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    singleTabView = new View(TabBarActivity.this);
                    singleTabView = inflater.inflate(R.layout.single_tab_view, null);
                    ImageView iv = (ImageView) singleTabView.findViewById(R.id.ivSingleTabImage);
                    TextView tv = (TextView) singleTabView.findViewById(R.id.tvSingleTabTitle);

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.drawable_tabbar_location));
                    tv.setText(Localizer.translate("Store Locator", "Store Locator"));
                }

                intent = new Intent().setClass(TabBarActivity.this, LocatorGroupActivity.class);
                spec = host.newTabSpec("Store Locator").setIndicator(singleTabView)
                        .setContent(intent);
                host.addTab(spec);

                // specials tab
                {
                    LayoutInflater inflater = (LayoutInflater) TabBarActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    singleTabView = new View(TabBarActivity.this);
                    singleTabView = inflater.inflate(R.layout.single_tab_view, null);
                    ImageView iv = (ImageView) singleTabView.findViewById(R.id.ivSingleTabImage);
                    TextView tv = (TextView) singleTabView.findViewById(R.id.tvSingleTabTitle);

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.drawable_tabbar_specials));
                    tv.setText(Localizer.translate("Specials", "Specials"));
                }

                intent = new Intent().setClass(TabBarActivity.this, SpecialsActivity.class);
                spec = host.newTabSpec("Specials").setIndicator(singleTabView)
                        .setContent(intent);
                host.addTab(spec);

                // settings tab
                {
                    LayoutInflater inflater = (LayoutInflater) TabBarActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    singleTabView = new View(TabBarActivity.this);
                    singleTabView = inflater.inflate(R.layout.single_tab_view, null);
                    ImageView iv = (ImageView) singleTabView.findViewById(R.id.ivSingleTabImage);
                    TextView tv = (TextView) singleTabView.findViewById(R.id.tvSingleTabTitle);

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.drawable_tabbar_settings));
                    tv.setText(Localizer.translate("Settings", "Settings"));
                }

                intent = new Intent().setClass(TabBarActivity.this, SettingsGroupActivity.class);
                spec = host.newTabSpec("Settings").setIndicator(singleTabView)
                        .setContent(intent);
                host.addTab(spec);

                // Extras without a "tab" key give index 0. The listener is not attached yet, so
                // the switch is pushed here by hand, and only if it differs from the top.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    int tabIndex = extras.getInt("tab");
                    host.setCurrentTab(tabIndex);
                    if (tabStack.isEmpty() || tabStack.peek().intValue() != host.getCurrentTab()) {
                        tabStack.push(host.getCurrentTab());
                    }
                }

                host.setOnTabChangedListener(TabBarActivity.this);
                // Counts this launch toward the rating prompt, once per onCreate, after all five
                // tabs exist.
                AppRater.showRatingIfNeeded(TabBarActivity.this, TabBarActivity.this);
            }
        }, 200L);

        // Runs on the thread that created handler2 and shows the region notice; any result other
        // than Success passes a null region.
        final Handler.Callback callback = new Handler.Callback(){

            public boolean handleMessage(Message message) {
                String detailedRegion = null;

                if(message != null && message.what == GeocodeResultCode.Success.getCode()) {
                    Object data = message.obj;
                    detailedRegion = (String)data;
                }

                Utilities.showRegionNotice(detailedRegion, TabBarActivity.this);
                return false;
            }};

            Handler handler2 = new Handler(callback);

            MyLocation finder = new MyLocation();
            // The state lookup runs inside the callback, and its result is sent to handler2 so the
            // notice is shown on the handler's thread. A null location and an unresolved state
            // both send Unknown with no object.
            finder.getLocation(this, new LocationCallback(){

				@Override
				public void onLocation(Location location) {
					Message message = new Message();

                    if (location != null) {
                        String detailedRegion = GoogleGeocoder.getStateFromLocation(location);

                        if (detailedRegion != null) {
                            message.what = GeocodeResultCode.Success.getCode();
                            message.obj = detailedRegion;
                        }
                        else {
                            message.what = GeocodeResultCode.Unknown.getCode();
                            message.obj = null;
                        }

                        handler2.sendMessage(message);
                    }
                    else {
                        message.what = GeocodeResultCode.Unknown.getCode();
                        message.obj = null;

                        handler2.sendMessage(message);
                    }

				}});
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are only received between onStart and onStop; loadSpecialsBubble runs here so the
        // badge catches up on changes made while stopped.
        ListenerRegistry.getInstance().addListener(this, "$SpecialCountNotification");
        loadSpecialsBubble();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ListenerRegistry.getInstance().removeListener(this, "$SpecialCountNotification");
    }

    public static void setSingleTabTitle(String title) {
        // No-op before an instance exists or before the delayed setup has built the order tab's
        // indicator.
        if(instance == null || instance.singleTabView == null) {
            return;
        }

        TextView tv = (TextView) instance.singleTabView.findViewById(R.id.tvSingleTabTitle);
        tv.setText(title);
    }

    /**
     * Retitles the order tab: "New Order" while the order is empty, "My Order" otherwise.
     */
    public static void setOrderCount(int count) {
        setSingleTabTitle(count == 0 ? Localizer.translate("New Order", "New Order") : Localizer.translate("My Order", "My Order"));
    }

    public static void selectTab(int index) {
        // Calls made before onCreate has found the TabHost are ignored.
        if(tabHost == null) {
            return;
        }

        // Pushes the current index before switching unless it is already on top. Once the
        // listener is attached, the switch also pushes the new index through onTabChanged.
        if (tabStack.isEmpty() || tabStack.peek().intValue() != tabHost.getCurrentTab()) {
            tabStack.push(tabHost.getCurrentTab());
        }
        // E.g. with stack [0] and current tab 0 after setup, selectTab(2) pushes nothing here, and
        // onTabChanged then pushes 2, giving [0, 2].
        tabHost.setCurrentTab(index);
    }

    public static int getCurrentTabIndex() {
        // Reports tab 0 until the TabHost exists.
        if(tabHost == null) {
            return 0;
        }

        return tabHost.getCurrentTab();
    }

    final void loadSpecialsBubble() {
        // Each call starts a new BadgeUpdateTask with the "SetSpecialsBubble" key.
        BadgeUpdateTask updateTask = new BadgeUpdateTask(this, "SetSpecialsBubble", this);
        updateTask.start();
    }

    public static void goBack() {
        // With fewer than two entries there is no earlier tab, so the whole task goes to the
        // background instead of the activity finishing.
        if(tabStack.isEmpty() || tabStack.size() < 2) {
            if(instance != null) {
                instance.moveTaskToBack(true);
            }

            return;
        }

        // The first pop drops the current tab and the second takes the previous one, which
        // onTabChanged pushes again; e.g. [0, 2, 4] becomes [0], then tab 2 is selected, leaving
        // [0, 2].
        tabStack.pop();
        Integer goTo = tabStack.pop();

        tabHost.setCurrentTab(goTo.intValue());
    }

    @Override
    public void onTabChanged(String tabId) {
        // After setup, every tab switch pushes here, including those made by selectTab and goBack.
        int x = tabHost.getCurrentTab();
        tabStack.push(x);
    }

    @Override
    public final void onEvent(final String eventName) {
        // The badge reload is posted to the UI thread whatever thread delivers the event.
        runOnUiThread(new Runnable(){

            @Override
            public final void run() {
                loadSpecialsBubble();
            }
        });


    }
}
