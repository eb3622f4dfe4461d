/*
 * Checkout screen where the user picks pick-up, delivery or drop-off, sets a time, edits the
 * delivery address and tip, and sees the store or drop-off points on a map. onCreate reads the
 * mode extras and binds views. onResume loads settings into the fields, turns off methods the
 * store lacks and, in order-settings mode, starts a 10-second timer that reposts
 * refreshEarliestTime on the UI thread until onPause cancels it. Switching method goes from
 * onClick into a show*Mode method, which writes settings.shippingMethod and recomputes the
 * earliest time and day label. Drop-off locations are regrouped in reloadDropOffGroups and drawn
 * as time buttons in rebuildDropOffGroupViews; tapping a button stores the key and minutes in
 * settings and moves order.pickupDeliveryTime. Leaving, by Next or back, first runs
 * checkNearbyDropOff, then validateOrderInput, which saves the address to settings.
 */
package com.bridabex.subway.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.OrderNavigationHandler;
import com.bridabex.subway.R;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.entities.StoreDropOffScheduleEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.locator.AddressResult;
import com.bridabex.subway.locator.GeocodeResult;
import com.bridabex.subway.locator.GeocodeResultCode;
import com.bridabex.subway.locator.GoogleGeocoder;
import com.bridabex.subway.locator.LocatorMapActivity;
import com.bridabex.subway.locator.PinDrawableCache;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.ApptWindowPolicy;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.LocationCallback;
import com.bridabex.subway.settings.MyLocation;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.DropOffSearchItem;
import com.bridabex.subway.settings.DropOffSearchResult;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.CheckoutIntentFactory;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.LocationImageViewActivity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.SWWheelView;
import com.bridabex.subway.utility.StateItem;
import com.bridabex.subway.utility.StateSelectListener;
import com.bridabex.subway.utility.StateWheelView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map state and helpers (mapFragment, markers, markersByPosition, lastLocation, selectedStore)
 * come from LocatorMapActivity. The screen runs inside a parent activity: dialogs are shown on
 * getParent(), and proceedToNext casts that parent to TabGroupActivity to open the next screen.
 */
public class TimeActivity extends LocatorMapActivity implements OnClickListener {
	/**
	 * Name under which findOrCreateGroup files locations that have no group name; groups made
	 * under it start with found set, so their rows show with no disclosure arrow.
	 */
	private static String defaultGroupName = "";
	/**
	 * These labels are translated once, when the class is initialised, and the show*Mode methods
	 * reuse them.
	 */
	private static final String deliveryTitle = Localizer.translate("Delivery", "Delivery");
	private static final String pickUpTitle = Localizer.translate("Pick-Up", "Pick-Up");
	private static final String deliveredAtText = Localizer.translate("Your order will be delivered at:", "Your order will be delivered at:");
	private static final String pickupAtText = Localizer.translate("You will pickup your order at:", "You will pickup your order at:");
	private static final String deliveryTimeLabel = Localizer.translate("Delivery time:", "Delivery time:");
	private static final String pickupTimeLabel = Localizer.translate("Pick-up time:", "Pick-up time:");
	private static final String dropOffTimeLabel = Localizer.translate("Drop-off time:", "Drop-off time:");
	
	/**
	 * Current session order. Its pickupDeliveryTime is the one time that the wheel, the day label
	 * and the drop-off buttons all read and write.
	 */
	OrderEntity order = null;
	/**
	 * In order-settings mode this is the settings object attached to the order, otherwise the
	 * session-wide settings. Shipping method, delivery address, drop-off key and drop-off minutes
	 * are all written here.
	 */
	SettingsEntity settings = null;
	private Button pickupButton = null;
	private Button deliveryButton = null;
	private Button dropOffButton = null;
	private TextView timeLabel = null;
	private TextView timeLabel2 = null;
	private TextView timeInfoText = null;
	private TextView deliveryLabel = null;
	private TextView deliveryValue = null;
	private TextView storeDistance = null;
	private SWWheelView wheelView = null;
	private View time2Layout = null;
	private View dateLayout = null;
	/**
	 * Tracks whether the slide-up picker is open, so the open and close animations run only on a
	 * real change and back closes the picker before doing anything else.
	 */
	private boolean datePickerVisible = false;
	private TextView dayLabel = null;
	/**
	 * Made once in onCreate in the store's time zone and handed to the wheel again on every
	 * onResume.
	 */
	private Calendar calendar = null;
	/**
	 * Two decimals for the miles label; for example 1.5 prints as 1.50.
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("0.00");

	// Delivery address
	private LinearLayout deliveryAddressInfo = null;
	EditText deliveryStreet = null;
	private EditText deliveryApt = null;
	EditText deliveryCity = null;
	TextView deliveryState = null;
	EditText deliveryZip = null;
	private EditText deliveryInstructions = null;
	
	/**
	 * Set from the isOrderSettings extra. It gates the wheel, the earliest-time logic, the tip row
	 * and the fee label, and it decides which settings object is edited.
	 */
	boolean orderSettingsMode = false;
	/**
	 * Set from the isTrailMode extra. It shows progress dots, and on back it makes the address
	 * checks required.
	 */
	boolean trailMode = false;
	private int trailIndex;
	private int trailLimit;
	
	// Store
	private LinearLayout storeLayout = null;
	private TextView storeName = null;
	private TextView storeStreet = null;
	private TextView storeCity = null;
	private TextView storePhone = null;
	private TextView noDropOffText = null;
	
	Dialog progressDialog;
	/**
	 * Created in onResume in order-settings mode only; onPause cancels it and sets the field to
	 * null.
	 */
	private Timer refreshTimer;
	/**
	 * Result of the last refreshEarliestTime call. It is the wheel's lower bound and the source of
	 * the drop-off cut-off.
	 */
	private Date earliestTime;
	/**
	 * Working method for this screen. It is copied from settings on resume and may be lowered to
	 * pick-up; the show*Mode methods write it back to settings as a string.
	 */
	ShippingMethod shippingMethod;
	
	LocationManager locationManager;
	
	private RelativeLayout notifyPanel = null;
	private LinearLayout dropOffGroupsLayout = null;
	private ScrollView dropOffScroll = null;
	/**
	 * Minutes after midnight before which unselected drop-off slots are greyed out. It is 0 when
	 * the order's day differs from the earliest time's day.
	 */
	private int earliestDropOffMinutes = 0;
	private LayoutInflater inflater = null;
	/**
	 * Groups currently listed and pinned. Their order matches the child order of
	 * dropOffGroupsLayout, which focusDropOffLocation relies on.
	 */
	private List<DropOffSearchResult> dropOffGroups = new ArrayList<DropOffSearchResult>();

	/**
	 * onResume sends it message 1 when trail mode is on and the order is empty.
	 */
	private Handler uiHandler;
	EditText tipText = null;
	private OnFocusChangeListener tipFocusListener;

	private View statePickerLayout = null;
	StateWheelView statePicker = null;
	/**
	 * Clicking the picker's backdrop hides the state wheel; stateClicked opens it.
	 */
	public void onStatePickerLayoutClicked(View view) {
		statePicker.hide();
	}
	public void stateClicked(View view) {
		statePicker.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkout_time_view);		
		Localizer.getInstance().translateActivity(this);
		
		// Missing extras mean plain settings editing, shown as trail position 1 of 5.
		orderSettingsMode = getIntent().getBooleanExtra("isOrderSettings", false);
		trailMode = getIntent().getBooleanExtra("isTrailMode", false);
		trailIndex = getIntent().getIntExtra("trailIndex", 1);
		trailLimit = getIntent().getIntExtra("trailLimit", 5);

		order = SessionManager.getCurrentOrder();
		// The two modes edit different objects, so a change made in one mode does not show up in
		// the other.
		settings = orderSettingsMode ? SessionManager.getCurrentOrder().settings : SessionManager.getSettings();
		
		// Next is hidden when trail mode is off, and again below when order-settings mode is off,
		// so it stays visible only when both flags are set.
		if (trailMode) {
			Utilities.getInstance().addTrailDots(this, (LinearLayout)findViewById(R.id.checkout_header_selection), trailIndex, trailLimit);
		} else {
			findViewById(R.id.btnCheckoutNext).setVisibility(View.INVISIBLE);
		}
		
		if(!orderSettingsMode){
			findViewById(R.id.btnCheckoutNext).setVisibility(View.INVISIBLE);
			// The time pane and the map/time toggle are hidden outside order-settings mode;
			// onResume then shows the map in their place.
			findViewById(R.id.right_scroll_view).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnCheckoutMapTime).setVisibility(View.INVISIBLE);
		}
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		timeInfoText = (TextView) findViewById(R.id.tvCheckoutTimeInformation);
		
		pickupButton = (Button) findViewById(R.id.btnCheckoutTimePickup);
		pickupButton.setTag("Pickup");
		pickupButton.setOnClickListener(this);
		dropOffButton = (Button) findViewById(R.id.btnCheckoutTimeDropOff);
		dropOffButton.setTag("DropOff");
		dropOffButton.setOnClickListener(this);
		deliveryButton = (Button) findViewById(R.id.btnCheckoutTimeDelivery);
		deliveryButton.setTag("Delivery");
		deliveryButton.setOnClickListener(this);
		
		timeLabel = (TextView) findViewById(R.id.checkout_time_label);
		timeLabel2 = (TextView) findViewById(R.id.checkout_time_label2);
		deliveryLabel = (TextView) findViewById(R.id.checkout_time_delivery_label);
		deliveryValue = (TextView) findViewById(R.id.checkout_time_delivery_value);
		storeDistance = (TextView) findViewById(R.id.checkout_time_distance_store_value);
		dayLabel = (TextView) findViewById(R.id.tvCheckoutTimeViewDay);
	
		deliveryAddressInfo = (LinearLayout) findViewById(R.id.settings_delivery_address_info);
		deliveryStreet = (EditText) findViewById(R.id.settings_delivery_street);
		deliveryApt = (EditText) findViewById(R.id.settings_delivery_apt);
		deliveryCity = (EditText) findViewById(R.id.settings_delivery_city);
		deliveryState = (TextView) findViewById(R.id.settings_delivery_state);
		deliveryZip = (EditText) findViewById(R.id.settings_delivery_zip);
		deliveryInstructions = (EditText) findViewById(R.id.settings_delivery_instructions);
		
		storeLayout = (LinearLayout) findViewById(R.id.checkout_time_store_layout);
		storeName = (TextView) findViewById(R.id.checkout_time_store);
		storeStreet = (TextView) findViewById(R.id.checkout_time_street);
		storeCity = (TextView) findViewById(R.id.checkout_time_city);
		storePhone = (TextView) findViewById(R.id.checkout_time_phone);
		noDropOffText = (TextView) findViewById(R.id.checkout_time_no_drop_off_Locations);
		notifyPanel = (RelativeLayout) findViewById(R.id.notify_panel);
		dismissKeyboard(deliveryStreet);

		dropOffGroupsLayout = (LinearLayout) findViewById(R.id.drop_off_groups_layout);
		dropOffScroll = (ScrollView) findViewById(R.id.scroll_drop_off_groups_layout);
		
		tipText = (EditText) findViewById(R.id.checkout_time_tip_text);
		statePickerLayout = findViewById(R.id.state_picker_layout);
		// Picking a state writes its key into the state field, which validateOrderInput later
		// trims and saves.
		statePicker = new StateWheelView(this, statePickerLayout, new StateSelectListener() {
			@Override
			public void onStateSelected(StateItem state) {
				deliveryState.setText(state.key);
			}
		});
		
		// An order with no time gets the current time, so the wheel and day label have a date to
		// start from.
		if (order.pickupDeliveryTime == null) {
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			OrderHelper.setPickupDeliveryTime(order, cal.getTime(), false, false);
		}
		
		wheelView = new SWWheelView(this, settings);
		time2Layout = findViewById(R.id.time2Layout);
		dateLayout = findViewById(R.id.time_date_layout);
		if(orderSettingsMode){
			if (calendar == null) {
				//** Reset date time cursor to now
				// The wheel's calendar uses the store's time zone so the hours shown match the
				// store's local clock. It is made in that zone: a zone set afterwards would leave its
				// day fields on the device's clock for the wheels' set() calls.
				calendar = Calendar.getInstance(TimeZone.getTimeZone(settings.store.timeZoneName), Locale.getDefault());
				wheelView.resetCalendar(calendar);
			}
			
			// shippingMethod is still null at this point because onResume sets it later, so this
			// first computation uses the pick-up preparation time.
			if (earliestTime == null) {
				refreshEarliestTime();
			}
			
			//** Possible timeshift for new store
			if (earliestTime != null) {
				Date earliestPossibleTime = earliestTime;
				boolean useEarliestPossibleTime = false;
				// The order moves to the earliest time only when it has no time or its time is
				// earlier. For example, with earliest 12:30 an order at 12:00 becomes 12:30, while
				// one at 13:00 is kept.
				if (order.pickupDeliveryTime == null) {
					useEarliestPossibleTime = true;
				} else if (earliestPossibleTime.after(order.pickupDeliveryTime)) {
					useEarliestPossibleTime = true;
				}
				if (useEarliestPossibleTime) {
					OrderHelper.setPickupDeliveryTime(order, earliestPossibleTime, false, false);
					updateDayLabel();
				}
			}
			updateDayLabel();
			// The listener is attached only after the starting time has been placed on the order.
			wheelView.setChangeListener(wheelListener);
		}
		
		uiHandler = new OrderNavigationHandler(this);
		
		// On focus the field shows the raw tip for editing, or blank when it is zero. On blur the
		// text is parsed; non-numeric, zero or negative input is stored as 0, and the value is
		// rounded half-up to cents and saved with the order. For example '2.345' becomes 2.35 and
		// '-1' becomes 0.
		tipFocusListener = new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					OrderEntity order = SessionManager.getCurrentOrder();
					if (order.tipTotal > 0.0) {
						tipText.setText(String.valueOf(order.tipTotal));
						
					} else {
						tipText.setText("");
					}
				} else {
					Double tip = null;
					try {
						tip = Double.parseDouble(tipText.getText().toString());
					} catch(NumberFormatException e) {
						tip = null;
					}
					OrderEntity order = SessionManager.getCurrentOrder();
					order.tipTotal = (tip == null || tip <= 0.0) ? 0.0 : tip;	// Toss negative values
					// BigDecimal.valueOf works from the double's shortest decimal text, so 2.345
					// is rounded as 2.345 and gives 2.35.
					order.tipTotal = BigDecimal.valueOf(order.tipTotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					OrderEntityDao orderDao = new OrderEntityDao();
					orderDao.update(order);
					
					updateTipText();
					
				}
			}
		};
	}
	
	/**
	 * Registered with the wheel in onCreate. Each new wheel time is rounded to the store's
	 * timeInterval by OrderHelper and becomes the order time. In drop-off mode the chosen location
	 * and minutes are then cleared and the list is rebuilt, because the available slots depend on
	 * the weekday.
	 */
	private kankan.wheel.widget.b wheelListener = new kankan.wheel.widget.b() {
		@Override
		public void a(Calendar newTime) {
			Date newTime2 = newTime.getTime();
			newTime2 = OrderHelper.roundDateToInterval(newTime2, settings.store.timeInterval);
			OrderHelper.setPickupDeliveryTime(order, newTime2, true, false);
			updateDayLabel();
			if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
				settings.dropOffLocationKey = "";
				settings.dropOffTime = 0;
				refreshDropOffLocations();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		
		// Outside order-settings mode the map takes the place of the time pane and the toggle
		// offers Time; in order-settings mode it is the other way round.
		if(orderSettingsMode == false){
			mapFragment.getView().setVisibility(View.VISIBLE);
			findViewById(R.id.right_scroll_view).setVisibility(View.INVISIBLE);
			((Button)findViewById(R.id.btnCheckoutMapTime)).setText(Localizer.translate("Time", "Time"));
		} else {
			mapFragment.getView().setVisibility(View.GONE);
			findViewById(R.id.right_scroll_view).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnCheckoutMapTime)).setText(Localizer.translate("Map", "Map"));
		}
		
		dismissKeyboard(deliveryStreet);
		if (trailMode) {
			if (OrderHelper.isOrderEmpty(SessionManager.getCurrentOrder())) {
				uiHandler.sendEmptyMessage(1);
			}
		}
		
		// The method is reloaded from settings on every resume and lowered to pick-up if the store
		// cannot deliver or cannot drop off. The lowered method reaches settings when
		// showPickUpMode writes settings.shippingMethod further down.
		shippingMethod = settings.shippingMethodCode();
		if(orderSettingsMode) {
			boolean deliveryEnabled = settings.store.canDeliver;	
			boolean dropOffEnabled = settings.store.canDropOff;
			
			wheelView.resetCalendar(calendar);
			
			if(!deliveryEnabled) {
				settings.delivery = false;
				deliveryButton.setEnabled(false);
				deliveryButton.setTextColor(SubwayApplication.getAppResources().getColor(R.color.Grey));
				if (shippingMethod == ShippingMethod.SWShippingMethodDelivery) {
					shippingMethod = ShippingMethod.SWShippingMethodPickUp;
				}
			}
			
			// The notify panel, whose action notifyMeAction signs up for delivery news, shows only
			// while the store cannot deliver.
			notifyPanel.setVisibility(deliveryEnabled ? View.GONE : View.VISIBLE);
			
			if(!dropOffEnabled) {
				dropOffButton.setEnabled(false);
				dropOffButton.setTextColor(SubwayApplication.getAppResources().getColor(R.color.Grey));
				if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
					shippingMethod = ShippingMethod.SWShippingMethodPickUp;
				}
			}
			
			// Recomputed here because the method may have changed since onCreate, and delivery
			// uses a different preparation time than the others.
			refreshEarliestTime();

			updateDayLabel();
			// The first run is immediate, then one every 10 s on the Timer's own thread; each run
			// posts refreshEarliestTime to the UI thread, so an order time that falls behind the
			// clock moves forward. A new Timer is made on each resume because a cancelled
			// java.util.Timer cannot take new tasks.
			refreshTimer = new Timer();
			refreshTimer.schedule(new TimeActivityTimerTask(), 0, 10 * 1000);
		} else {			
			notifyPanel.setVisibility(View.GONE);
		}
		
		// Outside order-settings mode the marked store is the settings' own store; in
		// order-settings mode it is the session's current store.
		if (settings != null && !orderSettingsMode) {
			selectedStore = settings.store;
		} else {
			selectedStore = SessionManager.getCurrentStore();
		}
		
		updateStoreDistance();
		
		// Address fields are refilled from settings on every resume, which replaces any unsaved
		// text.
		deliveryStreet.setText(settings.deliverySreet);
		deliveryApt.setText(settings.deliveryApt);
		deliveryCity.setText(settings.deliveryCity);
		deliveryState.setText(settings.deliveryState);
		deliveryZip.setText(settings.deliveryZip);		
		deliveryInstructions.setText(settings.deliveryInstructions);

		// Enter, or the Done, Next or Search action, moves focus to the right, or hides the
		// keyboard when no field lies there. Any editor action on street, city, state or zip also
		// re-geocodes the address, and every action is consumed by returning true.
		OnEditorActionListener editorActionListener = new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( // check return is pressed
					(event == null && (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) ||
					(actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			   )
				{
					// Move focus to the next focusable field
					View nextField = v.focusSearch(View.FOCUS_RIGHT);
					if (nextField != null) {
						// If we find the next field, give it focus
						nextField.requestFocus();
					} else {
						// If we don't find the next field, hide the keyboard
						 InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						 mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				EditText text = (EditText) v;
				if (text == deliveryStreet || text == deliveryCity || text == deliveryState || text == deliveryZip) {
					// parse address and center map for this address
					geocodeDeliveryAddress();
				}
				
				return true;
			}
		};
		deliveryStreet.setOnEditorActionListener(editorActionListener);
		deliveryApt.setOnEditorActionListener(editorActionListener);
		deliveryCity.setOnEditorActionListener(editorActionListener);
		deliveryState.setOnEditorActionListener(editorActionListener);
		deliveryZip.setOnEditorActionListener(editorActionListener);
		
		// The tip field shares the editor listener but is not an address field, so for it the
		// listener only moves focus.
		tipText.setOnFocusChangeListener(tipFocusListener);
		tipText.setOnEditorActionListener(editorActionListener);
		
		// The store card reads order.store, while the map markers use settings.store.
		storeName.setText(order.store.name);
		storeStreet.setText(order.store.streetAddress);
		storeCity.setText(String.format("%s, %s %s", order.store.city, order.store.state, order.store.zipCode));
		storePhone.setText(order.store.phoneNumber);
		
		// The mode views are built from the method as it stands after the fallbacks above; a value
		// matching none of the three leaves them unchanged.
		if (shippingMethod == ShippingMethod.SWShippingMethodDelivery) {
			showDeliveryMode();
		} else if (shippingMethod == ShippingMethod.SWShippingMethodPickUp) {
			showPickUpMode();
		} else if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
			showDropOffMode();
		}
		
		// Tip and fee depend on the final method, so they are updated after the mode views.
		updateTipVisibility();
		updateDeliveryFee();
	}
	
	/**
	 * The button's current text, compared with the translated 'Map', is the only record of which
	 * view is showing. The map is made visible before it is centred, because centerMapOnLocation
	 * does nothing while the map is hidden. Delivery centres on the typed address; the other
	 * methods centre on the store or the drop-off points.
	 */
	public void onMapTimeClick(View view) {
		Button mapTimeBtn = (Button) view;
		String mapTimeBtnText = mapTimeBtn.getText().toString();
		if(mapTimeBtnText.equals(Localizer.translate("Map", "Map"))){
			mapTimeBtn.setText(Localizer.translate("Time", "Time"));
			findViewById(R.id.right_scroll_view).setVisibility(View.INVISIBLE);
			mapFragment.getView().setVisibility(View.VISIBLE);
			
			// Center map on address location if delivery
			if (shippingMethod == ShippingMethod.SWShippingMethodDelivery) {
				geocodeDeliveryAddress();
			} else {
				centerMapOnLocation(null, "");
			}
		} else {
			mapTimeBtn.setText(Localizer.translate("Map", "Map"));
			findViewById(R.id.right_scroll_view).setVisibility(View.VISIBLE);
			mapFragment.getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		// Cancelling here stops the task from posting refreshes while the screen is paused;
		// onResume creates a new timer.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = null;
		
		super.onPause();
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.bannerImage:
			Utilities.getInstance().showVersionDialog(getParent());
			break;
		// For delivery with a drop-off point near the last location, the user is first offered a
		// switch. Accepting switches to drop-off and focuses that point; otherwise the date
		// warning check runs, and proceedToNext is called at once when it returns false.
		case R.id.btnCheckoutNext:
			//** Offer a nearby drop-off location before continuing with delivery
			checkNearbyDropOff(lastLocation, new Handler() {
				public void handleMessage(Message msg) {
					if (msg != null) {
						// Switch to drop off
						shippingMethod = ShippingMethod.SWShippingMethodDropOff;
						updateDeliveryFee();
						showDropOffMode();
						
						// The offered location key arrives in msg.obj; without it the saved key is
						// focused instead.
						String dropOffKey = msg.obj != null ? msg.obj.toString() : settings.dropOffLocationKey;
						
						// focus drop off detected
						focusDropOffLocation(dropOffKey);
					}
				}
			}, new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						if (orderSettingsMode) {
							OrderEntity order = SessionManager.getCurrentOrder();
							CheckoutValidator val = new CheckoutValidator();
							// When checkDateWarning returns true, proceeding is left to
							// ProceedHandler receiving code 1.
							if (!val.checkDateWarning(getParent(), order, new ProceedHandler(getParent()))) {
								proceedToNext();
							}
						}}
				}
			});
			break;
		}

	}
	
	/**
	 * Handles the date-warning answer: code 0 stays on this screen, code 1 calls proceedToNext,
	 * and any other code is ignored.
	 */
	final class ProceedHandler extends WeakActivityHandler {
		final int noopCode = 0;
		final int proceedCode = 1;
		
		public ProceedHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleActivityMessage(Message msg) {
			switch (msg.what) {
			case noopCode:
				return;
			case proceedCode:
				proceedToNext();
				break;
			}	
		}
	}
		
	final void proceedToNext() {
		// Validation runs with required checks on; the order is saved only after it passes.
		if (validateOrderInput(true)) {
			OrderEntityDao orderDao = new OrderEntityDao();
			orderDao.update(order);
			
			TabGroupActivity parentActivity = (TabGroupActivity)getParent();
			
			OrderEntity order = SessionManager.getCurrentOrder();
			SessionManager.getCurrentOrder();
			
			// The customer counts as registered when it has credentials, otherwise as unknown;
			// CheckoutIntentFactory uses this together with the mode flags to pick the next
			// screen.
			CustomerType customerType = CustomerType.SWCustomerTypeUnknown;
			if (SessionManager.getCustomer().hasCredentials()) {
				customerType = CustomerType.SWCustomerTypeRegistered;
			}
			Intent intent = CheckoutIntentFactory.buildCheckoutIntent(order, this, orderSettingsMode, customerType, trailMode, trailIndex);
			// The next screen is opened inside the parent TabGroupActivity by the resolved class
			// name. A null intent leaves the user on this screen.
			if(intent!=null){
				String className = intent.resolveActivity(getPackageManager()).getClassName();
				parentActivity.launchActivity(className, intent);
			}
		}
	}

	public void onLayoutClick(View view){
		hideDatePicker();
	}
	
	public void onDateClick(View view){
		// Drop-off opens the date-only layout and the other methods open the time layout; the
		// chosen one slides up from half the screen height over 500 ms.
		int whichtype = view.getId();
		if (whichtype == R.id.tvCheckoutTimeViewDay) {
			View dateLayout2 = time2Layout;
			if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
				dateLayout2 = dateLayout;
			}
			if (!datePickerVisible) {
				dateLayout2.setVisibility(View.VISIBLE);
				dateLayout2.bringToFront();
				int height = getBaseContext().getResources().getDisplayMetrics().heightPixels; 
				  
				TranslateAnimation translateanim = new TranslateAnimation( 0,0,height/2, 0); 
				translateanim.setDuration(500); 	 
	            translateanim.setFillAfter(false);
	            dateLayout2.startAnimation(translateanim);   
	            datePickerVisible = true;
			}
		}
	}
	
	private void hideDatePicker(){
		// The layout is picked by the same rule as in onDateClick, so the method must not change
		// while the picker is open; onClick closes the picker before it switches method for this
		// reason.
		View dateLayout2 = time2Layout;
		if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
			dateLayout2 = dateLayout;
		}
		if (datePickerVisible) {
			int height = getBaseContext().getResources().getDisplayMetrics().heightPixels; 
			
			TranslateAnimation translateanim = new TranslateAnimation(0,0,0,height/2); 
			  
			translateanim.setDuration(500); 
	        translateanim.setFillAfter(false);  
	        dateLayout2.startAnimation(translateanim);
			dateLayout2.setVisibility(View.GONE);
			datePickerVisible = false;
		}
	}

	/*
	 * PickUpMode
	 */
	private void showPickUpMode() {
		// Pick-up hides the drop-off list, shows the store card and pick-up labels, and records
		// PickUp in settings. In order-settings mode it recomputes the earliest time with the
		// pick-up preparation before resetting the wheel limits and the label.
		noDropOffText.setVisibility(View.GONE);
		dropOffGroupsLayout.setVisibility(View.GONE);
		dropOffScroll.setVisibility(View.GONE);
		
		pickupButton.setBackgroundResource(R.drawable.split_button_right_pressed);
		deliveryButton.setBackgroundResource(R.drawable.split_button_left_normal);
		dropOffButton.setBackgroundResource(R.drawable.split_button_normal);
		
		timeInfoText.setText(pickupTimeLabel);
		timeLabel.setText(pickUpTitle);
		timeLabel2.setText(pickupAtText);
		timeLabel.setVisibility(View.VISIBLE);
		timeLabel2.setVisibility(View.VISIBLE);
				
		deliveryValue.setVisibility(View.GONE);
		deliveryLabel.setVisibility(View.GONE);
		
		deliveryAddressInfo.setVisibility(View.GONE);
		storeLayout.setVisibility(View.VISIBLE);
		
		settings.shippingMethod = "PickUp";
		if (orderSettingsMode) {
			refreshEarliestTime();
			wheelView.resetTimeLimits();
			updateDayLabel();
		}
		
		centerMapOnLocation(null, "");
		
		// A location fix is requested only when the inherited clearCurrentActivity allows it. A
		// non-null fix becomes the session pair's first (device) location, and the distance is
		// redrawn on the UI thread because it writes to a view.
		if (clearCurrentActivity()) {
			MyLocation l = new MyLocation();
			l.getLocation(this, new LocationCallback() {
				
				@Override
				public void onLocation(final Location location) {
					if (location != null) {
						if (settings != null && orderSettingsMode) {
							SessionManager.getLocationPair().first = location;
						}
						SessionManager.getLocationPair().first = location;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								updateStoreDistance();
								
							}
						});
					}
				}
			});
		}
	}

	/*
	 * Delivery Mode
	 */
	private void showDeliveryMode() {
		// Delivery shows the address form and delivery labels and hides the store card and
		// drop-off list.
		noDropOffText.setVisibility(View.GONE);
		dropOffGroupsLayout.setVisibility(View.GONE);
		dropOffScroll.setVisibility(View.GONE);
		
		pickupButton.setBackgroundResource(R.drawable.split_button_right_normal);
		deliveryButton.setBackgroundResource(R.drawable.split_button_left_pressed);
		dropOffButton.setBackgroundResource(R.drawable.split_button_normal);

	    timeInfoText.setText(deliveryTimeLabel);
		timeLabel.setVisibility(View.VISIBLE);
		timeLabel2.setVisibility(View.VISIBLE);	
		
		timeLabel.setText(deliveryTitle);
		timeLabel2.setText(deliveredAtText);	
			
		deliveryValue.setVisibility(View.VISIBLE);
		deliveryLabel.setVisibility(View.VISIBLE);
		deliveryAddressInfo.setVisibility(View.VISIBLE);
		storeLayout.setVisibility(View.GONE);
		
		settings.shippingMethod = "Delivery";
		if (orderSettingsMode) {
			refreshEarliestTime();
			wheelView.resetTimeLimits();
			updateDayLabel();
		}
		
		// Geocoding the typed address re-centres the map and updates the delivery distance.
		geocodeDeliveryAddress();
		
		// Only the data is reloaded here, with no views built, so that checkNearbyDropOff has
		// drop-off points to compare the delivery location against.
		reloadDropOffGroups();
	}

	/** resets the dropoff buttons and refreshes the calendar, and 'selected' state of the dropoff pane */
	final void showDropOffMode() {
		// Callers set shippingMethod to drop-off before calling this, so updateStoreDistance
		// measures to the saved drop-off point. refreshDropOffLocations runs before the map is
		// centred so that the pins come from the freshly loaded groups.
		pickupButton.setBackgroundResource(R.drawable.split_button_right_normal);
		dropOffGroupsLayout.setVisibility(View.VISIBLE);
		dropOffScroll.setVisibility(View.VISIBLE);
		deliveryButton.setBackgroundResource(R.drawable.split_button_left_normal);
		dropOffButton.setBackgroundResource(R.drawable.split_button_pressed);
		settings.shippingMethod = "DropOff";
		
		timeInfoText.setText(dropOffTimeLabel);
		timeLabel.setVisibility(View.GONE);
		timeLabel2.setVisibility(View.GONE);
				
		deliveryValue.setVisibility(View.VISIBLE);
		deliveryLabel.setVisibility(View.VISIBLE);
		
		deliveryAddressInfo.setVisibility(View.GONE);
		storeLayout.setVisibility(View.GONE);
		
		updateStoreDistance();
		if (orderSettingsMode) {
			refreshEarliestTime();
			updateDayLabel();
		}
		
		refreshDropOffLocations();
		centerMapOnLocation(null, "");
	}
	
	public void notifyMeAction(View view) {
		String currentEmail = "";
		// The e-mail from the order's settings is used first, falling back to the session settings
		// when it is empty; the store key and the delivery-acceptance topic go to the dialog.
		OrderEntity order = SessionManager.getCurrentOrder();
		if (order.settings != null) {
			currentEmail = order.settings.customerEmail;
		}
		if (currentEmail.equals("")) {
			currentEmail = SessionManager.getSettings().customerEmail;
		}

		Utilities.getInstance().showEmailNotifyDialog(getParent(), currentEmail, settings.store.key, "WhenStoreAcceptsDeliveryOrders");		
	}
	
	private void focusDropOffLocation(String selectedDropOffKey) {
		// Groups and their stores are walked in the same order in which rebuildDropOffGroupViews
		// added them, so the two counters index the group view and its row directly. A null or
		// empty key does nothing, and so does a key that matches no location.
		if (selectedDropOffKey != null && !selectedDropOffKey.equals("")) {
			int groupIndex = 0;
			for(DropOffSearchResult result : dropOffGroups) {
				int childIndex = 0;
				for (DropOffSearchItem info : result.stores) {
					String dropOffKey = info.dropOffLocation.key;
					if (selectedDropOffKey.equals(dropOffKey)) {
						LinearLayout groupLayout = (LinearLayout)dropOffGroupsLayout.getChildAt(groupIndex);
						// The group view holds its disclosure arrow as its tag, and the arrow
						// holds the rows container as its tag.
						ImageView expandCollapseAction = (ImageView)groupLayout.getTag();
						if (!result.found) {
							// A group not marked found is opened only if it is currently
							// collapsed; the false/true arguments make onExpandCollapse one-way.
							onExpandCollapse(expandCollapseAction, false, true);
						}
						LinearLayout locationsHolder = (LinearLayout) expandCollapseAction.getTag();
						View location = locationsHolder.getChildAt(childIndex);
						
						location.requestFocus();

						return;
					}
					childIndex++;
				}
				groupIndex++;
			}
		}		
	}
	
	private void selectSavedDropOff() {
		focusDropOffLocation(settings.dropOffLocationKey);
	}
	
	@Override
	public void onClick(View v){
		// The picker is closed first because hideDatePicker picks its layout from the current
		// method.
		hideDatePicker();
		// Buttons are told apart by the tags set in onCreate. settings.delivery is set only for
		// pick-up and delivery; drop-off leaves it as it was.
		if (v.getTag().equals("Pickup")) {
			settings.delivery = false;
			shippingMethod = ShippingMethod.SWShippingMethodPickUp;
			
			showPickUpMode();
		} else if (v.getTag().equals("Delivery")) {
			settings.delivery = true;
			shippingMethod = ShippingMethod.SWShippingMethodDelivery;
			
			showDeliveryMode();
		} else if (v.getTag().equals("DropOff")) {
			shippingMethod = ShippingMethod.SWShippingMethodDropOff;
			
			showDropOffMode();
		}
		
		updateTipVisibility();
		updateDeliveryFee();
	}
	
	private void updateTipVisibility() {
		// The tip row shows only in order-settings mode and only when OrderHelper allows a tip for
		// this store and method. Hiding the row clears the text field, but the stored tipTotal is
		// kept.
		if (orderSettingsMode) {
			OrderEntity order = SessionManager.getCurrentOrder();
			if (OrderHelper.isTipAllowed(order.store, shippingMethod) ) {
				updateTipText();
				((View) tipText.getParent()).setVisibility(View.VISIBLE);
			} else {
				tipText.setText("");
				
				((View) tipText.getParent()).setVisibility(View.GONE);
			}
		} else {
			tipText.setText("");
			((View) tipText.getParent()).setVisibility(View.GONE);
		}
	}

	final void updateTipText() {
		String tipStr;
		OrderEntity order = SessionManager.getCurrentOrder();
		// A zero tip shows as an empty field; any other amount goes through
		// SessionManager.formatPrice.
		tipStr = order.tipTotal == 0 ? "" : SessionManager.formatPrice(order.tipTotal);
		tipText.setText(tipStr);
	}

	final void updateDeliveryFee() {
		if (orderSettingsMode) {
			OrderEntity orderInfo = SessionManager.getCurrentOrder();
			// A null charge is shown as a formatted 0. Outside order-settings mode the fee label
			// is left untouched.
			Double deliveryFee = OrderHelper.getDeliveryChargeFor(orderInfo.store, shippingMethod);
			if (deliveryFee == null) {
				deliveryFee = 0.0;
			}
			deliveryValue.setText(SessionManager.formatPrice(deliveryFee));
		}
		
	}

	/**
	 * Runs on the Timer's thread and only hands the work over to the UI thread.
	 */
	private class TimeActivityTimerTask extends TimerTask {
		@Override
		public void run() {
			refreshEarliestTimeOnUiThread();
		}
	}
	
	/** refreshes the earliest time on the UI thread */
	private void refreshEarliestTimeOnUiThread() {
		// Checked here too, so that nothing is posted outside order-settings mode.
		if (orderSettingsMode) {
			runOnUiThread(new RefreshEarliestTimeRunnable(this));
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open date picker. Otherwise it runs the same nearby drop-off offer
		// as Next, then validates, with required checks only in trail mode.
		if (datePickerVisible) {
			hideDatePicker();
		} else {
			checkNearbyDropOff(lastLocation, new Handler() {
				public void handleMessage(Message msg) {
					if (msg != null) {
						// Switch to drop off
						shippingMethod = ShippingMethod.SWShippingMethodDropOff;
						updateDeliveryFee();
						showDropOffMode();
						
						String dropOffKey = msg.obj != null ? msg.obj.toString() : settings.dropOffLocationKey;
						
						// focus drop off detected
						focusDropOffLocation(dropOffKey);
					}
				}
			}, new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						if (validateOrderInput(trailMode)) {
							// Outside order-settings mode the account is synced by AccountSync in
							// a BackgroundTask, behind a progress dialog, and the screen finishes
							// once the dialog is dismissed on the UI thread.
							if (!orderSettingsMode) {
								// Save the account in the background, then close
								new BackgroundTask("TimeActivity", TimeActivity.this) {
									@Override
									public void onPreExecute() {
										progressDialog = Utilities.showInProgressDialog(TimeActivity.this.getParent(), Localizer.translate("Updating Account...", "Updating Account..."));
									}

									@Override
									public void doInBackground() {
										AccountSync.syncServerUpdate();
									}

									@Override
									public void onPostExecute() {
										TimeActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
												TimeActivity.this.finish();
											}
										});
									}
								}.start();
								// Returning here keeps the date-warning path below from also
								// running for this case.
								return;
							}
							OrderEntity order = SessionManager.getCurrentOrder();
							CheckoutValidator val = new CheckoutValidator();
							// In order-settings mode the screen finishes at once when no warning
							// is raised; otherwise it finishes when the handler gets code 1 and
							// stays on code 0.
							if (!val.checkDateWarning(getParent(), order, new WeakActivityHandler(getParent()) {
								 final int noopCode = 0;
								 final int proceedCode = 1;

								@Override
								public void handleActivityMessage(Message msg) {
									switch (msg.what) {
									case noopCode:
										return;
									case proceedCode:
										finish();
										break;
									}
								}
							})) {
								finish();
							}
						}
					}
				}
			});
		}
	}
	
	/** validates the required input for the shipping method and saves the delivery address to the settings */
	private boolean validateOrderInput(boolean required) {
		// The method is read from settings, which the show*Mode methods keep in step with
		// shippingMethod. Required checks run only in order-settings mode with required set:
		// delivery needs a non-blank street, city, state and zip, and drop-off needs a non-zero
		// dropOffTime.
		ShippingMethod methodCode = settings.shippingMethodCode();
		if (orderSettingsMode) {
			if (required) {
				if (methodCode == ShippingMethod.SWShippingMethodDelivery) {
					// Every field is checked before returning, so each blank field gets a red
					// border and each filled one the normal border, followed by a single alert.
					boolean fail = false;
					if (deliveryStreet.getText().toString().trim().equals("")) {
						deliveryStreet.setBackgroundResource(R.drawable.edit_text_border_red);
						fail = true;
					} else {
						deliveryStreet.setBackgroundResource(R.drawable.edit_text_border);
					}
					if (deliveryCity.getText().toString().trim().equals("")) {
						deliveryCity.setBackgroundResource(R.drawable.edit_text_border_red);
						fail = true;
					} else {
						deliveryCity.setBackgroundResource(R.drawable.edit_text_border);
					}
					if (deliveryState.getText().toString().trim().equals("")) {
						deliveryState.setBackgroundResource(R.drawable.edit_text_border_red);
						fail = true;
					} else {
						deliveryState.setBackgroundResource(R.drawable.edit_text_border);
					}
					if (deliveryZip.getText().toString().trim().equals("")) {
						deliveryZip.setBackgroundResource(R.drawable.edit_text_border_red);
						fail = true;
					} else {
						deliveryZip.setBackgroundResource(R.drawable.edit_text_border);
					}
					if (fail) {
						Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Required Input", "Required Input"), Localizer.translate("There are required field(s) without entry. Please enter values to continue.", "There are required field(s) without entry. Please enter values to continue."));
						return false;
					}
				} else if (methodCode == ShippingMethod.SWShippingMethodDropOff) {
					if (settings.dropOffTime == 0) {
						Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Required", "Required"), Localizer.translate("Please select a drop-off time to continue.", "Please select a drop-off time to continue."));
						return false;
					}
				}
			}
			// Totals are recalculated in order-settings mode once the checks pass, for every
			// method.
			OrderHelper.recalculateTotals(SessionManager.getCurrentOrder());
		}
		
		// This is reached outside order-settings mode as well, so the trimmed address is saved to
		// settings whenever validation passes, even for pick-up and drop-off.
		settings.deliverySreet = deliveryStreet.getText().toString().trim();
		settings.deliveryApt = deliveryApt.getText().toString().trim();
		settings.deliveryCity = deliveryCity.getText().toString().trim();
		settings.deliveryState = deliveryState.getText().toString().trim();
		settings.deliveryZip = deliveryZip.getText().toString().trim();
		settings.deliveryInstructions = deliveryInstructions.getText().toString().trim();
		SettingsDao settingsDao = new SettingsDao();
		settingsDao.update(settings);
		
		return true;
	}
	
	private void centerMapOnLocation(Location location, String reverseGeoLabel) {
		// Nothing is drawn while the map view is missing or hidden. Markers are redrawn from
		// scratch: first the store pin, then the method's own points, and the device location
		// last.
		if(mapFragment.getView() != null && mapFragment.getView().getVisibility() == View.VISIBLE) {
			StoreEntity store = settings.store;
			
			clearMarkers();
			PinDrawableCache.getInstance();
			if (store != null) {
				PinDrawableCache.getInstance().lastQuery = store.key;
				addStoreMarker(store, true);
			}
			
			// Delivery marks and centres on the geocoded point; with no location the map stays
			// where it is.
			if (shippingMethod == ShippingMethod.SWShippingMethodDelivery && location != null) {
				addLocationMarker(location, reverseGeoLabel);
				LatLng locPosition = new LatLng(location.getLatitude(), location.getLongitude());
				moveToLocation(locPosition, 14f);
			} else if (shippingMethod == ShippingMethod.SWShippingMethodPickUp) {
				LatLng storePosition = new LatLng(store.latitude, store.longitude);
				moveToLocation(storePosition, 14f);
			} else if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
				
				// Drop-off clears the store pin again, so only drop-off points and the device
				// location remain.
				clearMarkers();
				// Add drop off markers
				for (DropOffSearchResult re : dropOffGroups) {
					for (DropOffSearchItem loc : re.stores) {
						addStoreMarkerWithInfo(order.store, loc);
					}
				}
				
				if (dropOffGroups.size() > 0) {
				
					Location center = new Location("loc");
					Location centerNW = new Location("loc");
					// Both corners start at the first point. NW keeps the largest latitude and the
					// smallest longitude, SE the smallest latitude and the largest longitude.
					centerNW.setLatitude(dropOffGroups.get(0).stores.get(0).dropOffLocation.latitude);
					centerNW.setLongitude(dropOffGroups.get(0).stores.get(0).dropOffLocation.longitude);
					Location centerSE = new Location(centerNW);
					
					for (DropOffSearchResult re : dropOffGroups) {
						for (DropOffSearchItem loc : re.stores) {
							if (loc.dropOffLocation.latitude > centerNW.getLatitude()) {
								centerNW.setLatitude(loc.dropOffLocation.latitude);
							}
							if (loc.dropOffLocation.latitude < centerSE.getLatitude()) {
								centerSE.setLatitude(loc.dropOffLocation.latitude);
							}
							if (loc.dropOffLocation.longitude < centerNW.getLongitude()) {
								centerNW.setLongitude(loc.dropOffLocation.longitude);
							}
							if (loc.dropOffLocation.longitude > centerSE.getLongitude()) {
								centerSE.setLongitude(loc.dropOffLocation.longitude);
							}
						}
					}
					
					// The centre is the middle of that box. For example, latitudes 40.0 to 40.2
					// and longitudes -74.1 to -73.9 give 40.1, -74.0.
					center.setLatitude((centerNW.getLatitude() + centerSE.getLatitude()) / 2);
					center.setLongitude((centerNW.getLongitude() + centerSE.getLongitude()) / 2);
					
					double lat = center.getLatitude();
					double rgv = center.getLongitude();
					LatLng locPosition = new LatLng(lat, rgv);
					moveToLocation(locPosition, 14f);
				}
			}
			
			if (lastLocation != null) {
				addCurrentLocationMarker(lastLocation);
			}
		}
	}
	
	/** geocode the current address string */
	final void geocodeDeliveryAddress() {
		// The reply is handled only when the result has no store but has a placemark. A non-null
		// location then becomes lastLocation and, in order-settings mode, the session pair's
		// second (delivery) location; the distance and map are updated and an
		// OrderDataChangedNotification is broadcast locally.
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg != null) {
					GeocodeResult res = (GeocodeResult)msg.obj;
					if (res.store == null) {
						if (res.placemark != null) {
							Location loc = res.placemark.location;
							String label = res.placemark.label;
							//** Sync into holder
							if (orderSettingsMode) {
								SessionManager.getLocationPair().second = loc;
							}
							
							if (loc != null) {
								lastLocation = loc;
								updateStoreDistance();
								centerMapOnLocation(loc, label);
								Intent intent = new Intent();
								intent.setAction("com.bridabex.subway.checkout.action.OrderDataChangedNotification");
								intent.addCategory("android.intent.category.DEFAULT");
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);						
							}
						}
					}
				}
				// Returning false passes the message on to the Handler's own handleMessage, which
				// does nothing for a plain Handler.
				return false;
			}
		};

		// The Handler is bound to the looper of the calling thread, so the geocode reply is
		// handled on the UI thread when the call comes from there.
		Handler handler = new Handler(callback);
		
		// The query reads 'street, city, state zip', for example '1 Main St, Springfield, IL
		// 62701'; the zip text is not trimmed.
		String query = String.format("%s, %s, %s %s", deliveryStreet.getText().toString().trim(), deliveryCity.getText().toString().trim(), deliveryState.getText().toString().trim(), deliveryZip.getText().toString());
		GoogleGeocoder.geocodeAddress(query, handler);

	}
	
	private void checkNearbyDropOff(Location location, Handler foundHandler, Handler notFoundHandler) {
		// Unless delivery is chosen, drop-off groups are loaded and a location is known,
		// notFoundHandler gets what 1 at once.
		if (shippingMethod != ShippingMethod.SWShippingMethodDelivery || dropOffGroups.size() == 0 || location == null) {
			notFoundHandler.sendEmptyMessage(1);
			return;
		}
		
		StoreEntity store = settings.store;
		EntityService es = EntityService.getInstance();
		String strFeet = es.getResourceValue("NEARBY_DROPOFF_FEET", store.storeItemCollectionEntity);
		
		// The radius comes from the store's NEARBY_DROPOFF_FEET resource, or 500 ft when blank,
		// and is converted by Utilities.feetToMeters because Location.distanceTo returns metres.
		final double dropOffDistance = Utilities.feetToMeters(strFeet != null && !strFeet.equals("") ? Double.valueOf(strFeet) : 500);	// defaults to 500 feet
		
		for(DropOffSearchResult result : dropOffGroups) {
			for (final DropOffSearchItem info : result.stores) {
				if (info.location == null) {
					continue;
				}
				
				// Notify and switch if within the nearby distance
				if (location.distanceTo(info.location) <= dropOffDistance) {
					String msg = Localizer.translate("A Drop-Off location was detected nearby your delivery location. Would you like to switch to Drop-Off?", "A Drop-Off location was detected nearby your delivery location. Would you like to switch to Drop-Off?");

					Utilities.getInstance().showAlertWithHandler(getParent(), Localizer.translate("Nearby Drop-Off Location", "Nearby Drop-Off Location"), msg, Localizer.translate("Cancel", "Cancel"), Localizer.translate("View", "View"), new Handler() {
						public void handleMessage(Message msg) {
							if (msg.what == 0) {
								Message newMsg = new Message();
								newMsg.obj = info.dropOffLocation.key;
								foundHandler.sendMessage(newMsg);
							} else {
								notFoundHandler.sendEmptyMessage(1);
							}
						}
					});
					
					return;
				}
				
			}
		}
		
		notFoundHandler.sendEmptyMessage(1);
	}
		
	final void updateStoreDistance(){
		// -1 means no distance is known and prints as '-- mi'.
		double miles = -1f;
		// Drop-off measures from the first (device) location to the saved drop-off point.
		// Otherwise the distance runs from the order's store to the device location for pick-up,
		// or to the second (delivery) location for any other method.
		if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
			StoreDropOffLocationEntity dropOffLoc = settings.dropOffLocation();
			if (dropOffLoc != null) {
				Location dest = new Location("Location");
				dest.setLatitude(dropOffLoc.latitude);
				dest.setLongitude(dropOffLoc.longitude);
			
				Location startLoc = SessionManager.getLocationPair().first;
				if (startLoc != null) {
					// Metres divided by 1609.344 give miles; for example 2414 m is about 1.4999 mi
					// and prints as 1.50.
					miles = startLoc.distanceTo(dest) / 1609.344f;
				}
			}
		} else if (order.store != null) {
			Location src = new Location("Store");
			src.setLongitude(order.store.longitude);
			src.setLatitude(order.store.latitude);
			
			Location startLoc = null;
			if(shippingMethod == ShippingMethod.SWShippingMethodPickUp)
				startLoc = SessionManager.getLocationPair().first;
			else
				startLoc = SessionManager.getLocationPair().second;
			
			if(startLoc != null){
				miles = src.distanceTo(startLoc) / 1609.344f;
			}
		}

		if (miles >= 0.0) {
			storeDistance.setText(distanceFormat.format(miles) + " mi");
		} else {
			storeDistance.setText("-- mi");
		}
	}

	public void onCurrentLocationClick(View view) {
		// Does nothing when clearCurrentActivity returns false. The fix, or the simulated
		// coordinates from SettingsStore when that option is on, becomes the session pair's first
		// location and is then reverse-geocoded to fill the address fields.
		if (!clearCurrentActivity()) { 
			return;
		}
		
		MyLocation l = new MyLocation();
		l.getLocation(this, new LocationCallback() {
			
			@Override
			public void onLocation(final Location location) {
				SettingsStore sstore = SettingsStore.getInstance();
				final Location l;
				if (sstore.isSimulateCurrentLocation()) {
					l = new Location("new location");
					l.setLatitude(Double.parseDouble(sstore.getSimulateLatitude()));
					l.setLongitude(Double.parseDouble(sstore.getSimulateLongitude()));
				} else {
					l = location;
				}
				if (l != null) {
					if (settings != null && orderSettingsMode) {
						SessionManager.getLocationPair().first = l;
					}
					SessionManager.getLocationPair().first = l;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							updateStoreDistance();
							
							// The Handler is created inside the UI-thread runnable, so the
							// reverse-geocode reply is handled on the UI thread, where the fields
							// are written.
							Handler cb = new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
								if (msg != null) {
									if (msg.what == GeocodeResultCode.Success.getCode()) {
										AddressResult result = (AddressResult)msg.obj;
										if (result != null) {
											String street = result.street;
											// Falls back to the route when street is empty, or joins
											// both with a space.
											if (street == null || street.equals("")) {
												street = result.route;
											} else if (result.route != null && !result.route.equals("")) {
												street = String.format("%s %s", street, result.route);
											}

											// For example, street '12' and route 'Main St' become
											// '12 Main St', and an empty street gives just 'Main
											// St'.
											deliveryStreet.setText(street);
											deliveryCity.setText(result.locality);
											String stateLabel = result.adminArea1;
											deliveryState.setText(stateLabel);
											deliveryZip.setText(result.postalCode);
											String label = result.formattedAddress;
											
											if (orderSettingsMode) {
												// In order-settings mode the same point also becomes
												// the delivery location used by updateStoreDistance.
												SessionManager.getLocationPair().second = l;
											}
											updateStoreDistance();
											centerMapOnLocation(l, label);

											// The state wheel is moved to the geocoded state so
											// that it agrees with the field.
											statePicker.selectState(stateLabel);
										} else {
											Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Location Lookup Problem", "Location Lookup Problem"), Localizer.translate("We were unable to locate an address at the current location.", "We were unable to locate an address at the current location."));
										}
									} else {
										Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Location Lookup Problem", "Location Lookup Problem"), Localizer.translate("We were unable to locate an address at the current location.", "We were unable to locate an address at the current location."));
									}
								}
								return false;
								}
								});
							
							GoogleGeocoder.reverseGeocode(l, cb);
							
						}
					});
					
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Location Lookup Problem", "Location Lookup Problem"), Localizer.translate("We were unable to get your current location.", "We were unable to get your current location."));
						}
					});
					
				}
			}
		});
	}
	
	/** helper function to test two date objects in the context of a store */
	private boolean isSameDay(Date date1, Date date2) {
		// Both dates are cut to the start of their day in OrderHelper's calendar for the store
		// before comparing, so 23:30 and 00:15 the next morning count as different days.
		Calendar cal = OrderHelper.getCalendar(order.store);
		Date truncated1 = DateUtils.truncateToDay(date1, cal);
		Date truncated2 = DateUtils.truncateToDay(date2, cal);
		return truncated1.equals(truncated2);
	}
	

	private void computeEarliestDropOffTime() {
		if (!orderSettingsMode) {
			return;
		}
		// On the earliest time's own day, the cut-off is that time's minutes after midnight. For
		// example, 13:45 gives 13*60+45 = 825, so unselected slots before 825 are greyed out; on
		// any other day the cut-off is 0.
		boolean sameDay = isSameDay(earliestTime, order.pickupDeliveryTime);
		if (sameDay) {
			Logger.logVerbose(String.format("earliestApptTime day is same target date: %s", earliestTime));
			Calendar cal = OrderHelper.getCalendar(order.store);
			cal.setTime(earliestTime);
			earliestDropOffMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		} else {
			earliestDropOffMinutes = 0;
		}
		
		Logger.logVerbose("earliestDropOffTimeInMin: %d", earliestDropOffMinutes);
	}
	
	/** Get earliest appointment time.  */
	final void refreshEarliestTime() {
		if (!orderSettingsMode) {
			return;
		}

		// Delivery uses ApptWindowPolicy.DELIVERY preparation minutes; pick-up, drop-off and a
		// null method use PICKUP. The earliest time counted from now becomes the wheel's lower
		// bound.
		int prepMinutes = shippingMethod == ShippingMethod.SWShippingMethodDelivery ? ApptWindowPolicy.DELIVERY : ApptWindowPolicy.PICKUP;
		earliestTime = OrderHelper.getEarliestApptTime(order, new Date(), prepMinutes);
		wheelView.setEarliestTime(earliestTime);
		
		// A time the user never set follows the earliest time and drops any chosen drop-off
		// minutes.
		if(order.pickupDeliveryTime == null || !order.isPickupDeliveryTimeUserAssigned) {
			OrderHelper.setPickupDeliveryTime(order, earliestTime, false, false);
			settings.dropOffTime = 0;
		}
		
		// A time that has fallen behind is moved up for pick-up and delivery. For drop-off the
		// date is kept, the slot is cleared and the buttons are rebuilt, so a slot that is no
		// longer valid stops showing as selected.
		if (order.pickupDeliveryTime.before(earliestTime)) {
			Date existingTime = order.pickupDeliveryTime;

			if (shippingMethod != ShippingMethod.SWShippingMethodDropOff) {
				// pick-up/delivery can proceed
				OrderHelper.setPickupDeliveryTime(order, earliestTime, false, false);
			}
			
			if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {		
				isSameDay(existingTime, order.pickupDeliveryTime);
				settings.dropOffTime = 0;
				rebuildDropOffGroupViews();
			}
			// **** Will be showing the updated date/time corrected
			updateDayLabel();
		} else if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
			computeEarliestDropOffTime();
			rebuildDropOffGroupViews();
		}
	}
	
	/** update the date label based on the current settings */
	final void updateDayLabel() {
		// Nothing is shown while no method is set.
		if (shippingMethod == null) {
			return;
		}
		String text = null;
		// Outside order-settings mode the text stays null, which leaves the label empty.
		if (orderSettingsMode){
			wheelView.refreshTime(order.pickupDeliveryTime);
			Date t = order.pickupDeliveryTime;
			if (shippingMethod == ShippingMethod.SWShippingMethodDropOff) {
				//** Combine with  a potential stricter drop off time
				final int minutes = settings.dropOffTime;
				// For example, dropOffTime 690 on a Tuesday sets the order to Tuesday
				// 11:30:00.000.
				if (minutes != 0) {
					Date combined = combineDateAndMinutes(settings.store, t, minutes);
					OrderHelper.setPickupDeliveryTime(order, combined, true, false);
					t = combined;
				}
			}
			
			// Drop-off without a chosen slot shows the date only; every other case shows date and
			// time, in the store's format from OrderHelper.getDateFormat.
			if (shippingMethod == ShippingMethod.SWShippingMethodDropOff && settings.dropOffTime == 0) {
				SimpleDateFormat sdfEnglish = OrderHelper.getDateFormat(settings.store, Localizer.translate("EEEE M/d/yy", "EEEE M/d/yy"));
				text = sdfEnglish.format(t);
			} else {
				SimpleDateFormat sdfApt = OrderHelper.getDateFormat(settings.store, Localizer.translate("EEEE M/d/yy 'at' h:mm a", "EEEE M/d/yy 'at' h:mm a"));
				text = sdfApt.format(t);
			}
		}
		dayLabel.setText(text);
	}
	
	/** updates a time, truncates to the minute */
	private static Date combineDateAndMinutes(StoreEntity store, Date date, int minutes) {
		// The date keeps its day in the store calendar, and its clock is replaced by the given
		// minutes after midnight: 845 gives 14:05 and 0 gives midnight. A null date keeps whatever
		// time the store calendar starts with.
		Calendar cal = OrderHelper.getCalendar(store);
		if (date != null) {
			cal.setTime(date);
		}
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (minutes != 0) {
			int hours = minutes / 60;
			minutes -= hours * 60;
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, minutes);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
		}
		
		return cal.getTime();
	}

	private static Set<String> allTimes(StoreDropOffLocationEntity location) {
		// Collects the comma-separated time strings of every schedule, whatever the weekday; the
		// set drops repeats, so '600,720' and '720,900' give 600, 720 and 900.
		Set<String> strings = new HashSet<String>();
		for (StoreDropOffScheduleEntity sch : location.schedules) {
			String[] times = sch.times.split(",");
			for(int i=0; i < times.length; i++) {
				strings.add(times[i]);
			}
		}
		return strings;
	}
	
	private static Set<String> timesForDay(StoreDropOffLocationEntity location, String dayOfTheWeek) {
		// Only the first schedule whose daysOfTheWeek contains the given day contributes; the
		// break skips any later match.
		Set<String> strings = new HashSet<String>();
		for (StoreDropOffScheduleEntity sch : location.schedules) {
			if (!sch.daysOfTheWeek.contains(dayOfTheWeek)) {
				continue;
			}
			String[] times = sch.times.split(",");
			for(int i=0; i < times.length; i++) {
				strings.add(times[i]);
			}
			break;
		}
		return strings;
	}
	
	private static List<Integer> toSortedIntegers(Set<String> strings) {
		// Sorted ascending because HashSet order is arbitrary; for example {'900','600'} becomes
		// [600, 900]. Integer.parseInt throws NumberFormatException on a non-numeric entry.
		List<Integer> ints = new ArrayList<Integer>();
		for (String s : strings) {
			ints.add(Integer.parseInt(s));
		}
		Collections.sort(ints);
		return ints;
	}

	private static DropOffSearchResult findOrCreateGroup(String groupName, Map<String, DropOffSearchResult> groups) {
		// Null and empty names share the default group. A new group gets the name as its message,
		// an empty store list, and found set only for the default group.
		boolean useDefault = groupName == null || groupName.equals("");
		if (useDefault) {
			groupName = defaultGroupName;
		}
		DropOffSearchResult result = groups.get(groupName);
		if (result == null) {
			result = new DropOffSearchResult();
			result.message = groupName;
			result.found = useDefault;
			groups.put(groupName, result);
			result.stores = new ArrayList<DropOffSearchItem>();
		}

		return result;
	}
	
	private static List<DropOffSearchResult> groupDropOffLocations(List<StoreDropOffLocationEntity> dropOffLocations) {		
		HashMap<String, DropOffSearchResult> groups = new HashMap<String, DropOffSearchResult>();
		List<DropOffSearchResult> listResults = new ArrayList<DropOffSearchResult>();
		// Used outside order-settings mode: every enabled location is listed with all of its
		// times, whatever the day.
		for(StoreDropOffLocationEntity l : dropOffLocations) {
			
			if (l.disabled) {
				continue;
			}
			DropOffSearchResult result = findOrCreateGroup(l.groupName, groups);
			// A group's store list is empty only just after it is created, because a store is
			// added straight after; so each group enters the list once, in order of first use.
			if (result.stores.size() == 0) {
				listResults.add(result);
			}

			DropOffSearchItem info = new DropOffSearchItem();
			info.dropOffLocation = l;
			info.location = new Location("Location");
			info.location.setLatitude(l.latitude);
			info.location.setLongitude(l.longitude);
			// A bad time string is logged and the location is kept, with itemIds left as the new
			// DropOffSearchItem holds it.
			try {
				info.itemIds = toSortedIntegers(allTimes(l));
			} catch (Exception e) {
				Logger.logError(e.getMessage());
			}
			result.stores.add(info);
		}
		return listResults;
	}
	
	private static List<DropOffSearchResult> groupDropOffLocationsForDay(List<StoreDropOffLocationEntity> dropOffLocations, String dayofTheWeek) {		
		HashMap<String, DropOffSearchResult> groups = new HashMap<String, DropOffSearchResult>();
		List<DropOffSearchResult> listResults = new ArrayList<DropOffSearchResult>();
		// Used in order-settings mode: only the given day's times are kept. A location with
		// neither times that day nor a message is left out, while a message-only location keeps an
		// empty time list and is shown with its message.
		for(StoreDropOffLocationEntity l : dropOffLocations) {
			if (l.disabled) {
				continue;
			}
			Set<String> times = timesForDay(l, dayofTheWeek);
			if (times.size() == 0 && (l.message == null || l.message.equals("")) ) {
				continue;
			}
			DropOffSearchResult result = findOrCreateGroup(l.groupName, groups);
			if (result.stores.size() == 0) {
				listResults.add(result);
			}

			DropOffSearchItem info = new DropOffSearchItem();
			info.dropOffLocation = l;
			info.location = new Location("Location");
			info.location.setLatitude(l.latitude);
			info.location.setLongitude(l.longitude);
			info.itemIds = toSortedIntegers(times);
			result.stores.add(info);
		}
		
		return listResults;
	}
	
	/** refreshes the drop off locations for current date. Locations without drop off times or a message are excluded. */
	final void refreshDropOffLocations() {
		// Acts only in drop-off mode. It reloads the groups, shows a no-locations message when
		// there are none, and rebuilds the buttons.
		if (shippingMethod != ShippingMethod.SWShippingMethodDropOff) {
			return;
		}
		
		noDropOffText.setVisibility(View.GONE);
		
		reloadDropOffGroups();
		
		if (orderSettingsMode) {
			SimpleDateFormat dayOfTheWeek = OrderHelper.getDateFormat(settings.store, "EEE");
			if (dropOffGroups.size() == 0) {
				String format = Localizer.translate("EEEE, MMMM d, yyyy", "EEEE, MMMM d, yyyy");
				dayOfTheWeek.applyPattern(format);
				// In order-settings mode the message names the order's date in the store's long
				// format.
				String dateString = dayOfTheWeek.format(order.pickupDeliveryTime);
				String msg = Localizer.translate("There are no drop-off locations available for:{return}%s", "There are no drop-off locations available for:{return}%s");
				noDropOffText.setText(String.format(msg, dateString));
				noDropOffText.setVisibility(View.VISIBLE);
			}
			// The cut-off is recomputed before the rebuild so that the greyed slots match the
			// order's day.
			computeEarliestDropOffTime();
		} else if (!orderSettingsMode){
			if (dropOffGroups.size() == 0) {
				noDropOffText.setText(Localizer.translate("To be able to select a specific drop-off location, you will need to select a preferred store with drop-off locations.", "To be able to select a specific drop-off location, you will need to select a preferred store with drop-off locations."));
				noDropOffText.setVisibility(View.VISIBLE);
			}
		}
		rebuildDropOffGroupViews();
	}

	private static void setGroupsVisible(List<DropOffSearchResult> groups, List<String> visible) {
		for(DropOffSearchResult r : groups) {
			// A group is open if it is unnamed or if its name was open before the reload, so
			// groups the user opened stay open across rebuilds.
			r.found = r.message == null || r.message.equals("") ||  visible.contains(r.message);
		}
	}
	
	private void reloadDropOffGroups() {
		// Names of the open groups are remembered first, because dropOffGroups is replaced below.
		List<DropOffSearchResult> currentGroups = dropOffGroups;
		List<String> visible = new ArrayList<String>();
		for(DropOffSearchResult r : currentGroups) {
			if (r.found) {
				visible.add(r.message);
			}
		}
		
		List<DropOffSearchResult> searchResults = new ArrayList<DropOffSearchResult>();
		StoreEntity store = settings.store;
		Comparator positionComparator = new Comparator() {			
			@Override
			public int compare(Object o1, Object o2) {
				StoreDropOffLocationEntity l1 = (StoreDropOffLocationEntity)o1;
				StoreDropOffLocationEntity l2 = (StoreDropOffLocationEntity)o2;
				int pos1 = l1.position;
				int pos2 = l2.position;
				// pos1 - pos2 orders locations by ascending position.
				return pos1 - pos2;
			}
		};
		List<StoreDropOffLocationEntity> locations = store.dropOffLocations;
		// store.dropOffLocations itself is sorted in place, so the store's list stays in position
		// order afterwards.
		Collections.sort(locations, positionComparator);
						
		if (orderSettingsMode) {
			// The weekday is formatted with Locale.US and 'EEE' in the store's time zone, for
			// example 'Tue', independent of the device's language and time zone.
			SimpleDateFormat dayOfTheWeek = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
			dayOfTheWeek.applyPattern("EEE");
			dayOfTheWeek.setTimeZone(TimeZone.getTimeZone(store.timeZoneName));
			searchResults = groupDropOffLocationsForDay(locations, dayOfTheWeek.format(order.pickupDeliveryTime));
		} else {
			searchResults = groupDropOffLocations(locations);
		}
		
		// Sort the results by group, empty string last
		if (searchResults.size() > 0) {
			// Named groups sort A to Z ignoring case, and an unnamed group on either side sorts
			// after a named one.
			Collections.sort(searchResults, new Comparator<DropOffSearchResult>() {
				@Override
				public int compare(DropOffSearchResult lhs, DropOffSearchResult rhs) {
					String left = lhs.message;
					String right = rhs.message;
					if (left == null || left.equals("")) {
						return 1;
					}
					if (right == null || right.equals("")) {
						return -1;
					}
					return left.toLowerCase().compareTo(right.toLowerCase());
				}
			});
		}
		
		dropOffGroups = searchResults;
		setGroupsVisible(dropOffGroups, visible);
	}
	
	private void rebuildDropOffGroupViews() {
		// build the drop-off list
		inflater = LayoutInflater.from(this);
		// The whole list is rebuilt from dropOffGroups each time: one inflated group view per
		// group, one row per location and a table of time buttons for each row.
		dropOffGroupsLayout.removeAllViews();
		
		//** Compute sizing based of fixed column max count = 4 interior space
		//**
		int thirdOfScreen = (int)(getResources().getDisplayMetrics().widthPixels / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
		int spacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		int buttonWidth = (thirdOfScreen - 3*spacer)/4;
		int buttonHeight= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
		
		//** Add new view into layout
		for(final DropOffSearchResult result : dropOffGroups) {
			LinearLayout groupView = (LinearLayout) inflater.inflate(R.layout.drop_off_group, null);
			TextView groupDesc = (TextView) groupView.findViewById(R.id.drop_off_group_desc);
			ImageView disclose = (ImageView) groupView.findViewById(R.id.drop_off_image_expand_collapse);
			groupDesc.setText(result.message);
			LinearLayout rows = (LinearLayout) groupView.findViewById(R.id.drop_off_locations_layout);
			
			//** Hide image if found
			if (result.found) {
				// Open groups lose their disclosure arrow and show their rows straight away.
				disclose.setVisibility(View.GONE);
				disclose.setClickable(false);
				rows.setVisibility(View.VISIBLE);
			}
			
			for(final DropOffSearchItem loc : result.stores) {
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.drop_off_row, null);
				TextView locationName = (TextView) row.findViewById(R.id.drop_off_location);
				TextView locationDescription = (TextView) row.findViewById(R.id.drop_off_description);
				locationName.setText(loc.dropOffLocation.name);
				locationDescription.setText(loc.dropOffLocation.desc);
				TableLayout layout = (TableLayout) row.findViewById(R.id.drop_off_table);
				// Labels are built once from itemIds with ApptWindow.formatTime12h and cached on
				// the item, so later rebuilds reuse them.
				if (loc.itemNames == null) {
					Iterator<Integer> itor = loc.itemIds.iterator();
					List<String> items = new ArrayList<String>();
					while(itor.hasNext()) {
						int code = itor.next();
						String pretty = ApptWindow.formatTime12h(code);
						items.add(pretty);
					}
					
					loc.itemNames = items;					
				}
				// A row is selected when its key equals the saved key; a button within it is
				// highlighted only if its minutes also equal the saved, non-zero dropOffTime.
				boolean selected = loc.dropOffLocation.key.equals(settings.dropOffLocationKey);
				
				layout.removeAllViews();
				String message = loc.dropOffLocation.message;
				
				TextView messageView = (TextView) row.findViewById(R.id.drop_off_message);
				// The location's message is shown only when it has no times for the day.
				if (message != null && !message.equals("") && loc.itemIds.size() == 0) {
					messageView.setText(message);
					messageView.setVisibility(View.VISIBLE);
				} else {
					messageView.setVisibility(View.GONE);
				}
				
				TableRow tableRow = new TableRow(this);
				// The row is added before its params are read, so getLayoutParams returns the
				// TableLayout params the layout generated, whose bottom margin can then be set.
				layout.addView(tableRow);

				ViewGroup.LayoutParams params = tableRow.getLayoutParams();
				((TableLayout.LayoutParams) params).bottomMargin = spacer;

				
				//** Check if there is an image to view for this store
				ImageButton imageButton = (ImageButton) row.findViewById(R.id.btnImage);
				if (loc.dropOffLocation.imageName != null && !loc.dropOffLocation.imageName.equals("")) {
					//** Open the location image on click
					imageButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent imageIntent = new Intent(TimeActivity.this, LocationImageViewActivity.class);
							imageIntent.putExtra("Location", loc.dropOffLocation);
							TimeActivity.this.startActivity(imageIntent);
						}
					});
				} else {
					// no image was set; hide entire button
					imageButton.setVisibility(View.GONE);
				}
							
				int columnCount = 0;
				// Creating clickable text view for each time
				Iterator<String> items = loc.itemNames.iterator();
				// Labels and minutes are read in step, which holds because itemNames was built
				// from itemIds in the same order.
				Iterator<Integer> itemIds = loc.itemIds.iterator();
								
				while(items.hasNext()) {
					final String buttonLabel = items.next();
					final int timeSelected = itemIds.next();
					
					final TextView button = new TextView(this);

					button.setClickable(true);
					button.setSingleLine(true);
					button.setTypeface(SubwayApplication.getBoldTypeface());
					button.setTextSize(11f);
					
					// get converted dimensions
					button.setWidth(buttonWidth);
					button.setHeight(buttonHeight);
					button.setGravity(Gravity.CENTER);
					tableRow.addView(button);
					// The tag carries the location and its minutes for timeButtonTouched.
					button.setTag(new Object[] { loc, timeSelected });
								
					if (columnCount != 0) {
						// Every button but the first in a row gets a left gap; the params exist
						// only because the button was added to the row first.
						params = button.getLayoutParams();
						((TableRow.LayoutParams) params).leftMargin = spacer;
					}
					
					boolean localSelected = selected && settings.dropOffTime != 0 && timeSelected == settings.dropOffTime;
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							timeButtonTouched(v);
							
						}
					});
					
					if (localSelected) {
						button.setBackgroundResource(R.drawable.yellow_button);
						button.setTextColor(Color.BLACK);
						
					} else {
						// Unselected slots before earliestDropOffMinutes turn grey and lose their
						// click listener; with cut-off 825, a slot at 810 is greyed and one at 840
						// stays active. A selected slot stays yellow and clickable even if it is
						// now too early.
						if (timeSelected < earliestDropOffMinutes) {
							button.setBackgroundResource(R.drawable.grey_button);
							button.setOnClickListener(null);
							button.setTextColor(Color.WHITE);
						} else {
							button.setBackgroundResource(R.drawable.subway_button);							
							button.setTextColor(Color.WHITE);
						}
					}
					
					button.setText(buttonLabel);
					
					columnCount ++;							
					// A new row starts after the fourth button: the count goes 1, 2, 3, and at 4
					// it resets to 0.
					if (columnCount > 3) {
						columnCount = 0;
						
						// next row
						tableRow = new TableRow(this);
						layout.addView(tableRow);
						
						// add spacer to new row
						params = tableRow.getLayoutParams();
						((TableLayout.LayoutParams) params).bottomMargin = spacer;			
					}
				}
				
				rows.addView(row);
			}
			
			// The arrow-to-rows and group-to-arrow tag chain set here is what focusDropOffLocation
			// and onExpandCollapse follow.
			disclose.setTag(rows);
			groupView.setTag(disclose);
			
			dropOffGroupsLayout.addView(groupView);
			
		}
		
		// Runs after all the views exist, so the saved location can be found, its group opened and
		// its row focused.
		selectSavedDropOff();		
	}
	
	public void onStoreDetailClick(View view) {
	}	
	
	/** toggles visibility, image state */
	public void onExpandCollapse(View v) {
		onExpandCollapse(v, true, true);
	}
	
	private void onExpandCollapse(View view, boolean ignoreState, boolean expand) {
		ImageView v = (ImageView) view;
		LinearLayout g = (LinearLayout) v.getTag(); 
		// visible is true when the rows are GONE, meaning they are about to be shown.
		boolean visible = g.getVisibility() == View.GONE;
		
		// With ignoreState set the group simply toggles. Without it the call is one-way: expand
		// true only opens a collapsed group, and expand false only closes an open one.
		if (!ignoreState && (visible && !expand || !visible && expand)) {
			return;
		}
		
		if (visible) {
			v.setImageResource(R.drawable.disclose_down);
			g.setVisibility(View.VISIBLE);
		} else {
			v.setImageResource(R.drawable.disclose_right);
			g.setVisibility(View.GONE);
		}
	}
	
	/** called when time button is touched */
	public void timeButtonTouched(View v) {
		// The tag was set in rebuildDropOffGroupViews as the location and its minutes.
		Object[] params = (Object[]) v.getTag();
		DropOffSearchItem loc = (DropOffSearchItem) params[0];
		int minutes = (Integer)params[1];
		Logger.logVerbose("selected %s", loc.dropOffLocation.name);
		
		LatLng position = new LatLng(loc.dropOffLocation.latitude, loc.dropOffLocation.longitude);
		// The map moves to the marker nearest the location and selects it; when no marker is found
		// it moves to the location's own point.
		LatLng nearest = PinDrawableCache.findNearestPosition(position, markersByPosition);
		Marker marker = markersByPosition.get(nearest);
		
		if (marker != null) {
			moveToLocation(nearest, 14f);
			selectMarker(marker, true);
		} else {
			moveToLocation(position, 14f);
		}

		Logger.logVerbose("timeSelected: %d", minutes);
		settings.dropOffLocationKey = loc.dropOffLocation.key;

		//** Clear out the minutes if there is no drop-off location key
		if (settings.dropOffLocationKey.equals("")) {
			settings.dropOffTime = 0;
		} else {
			settings.dropOffTime = minutes;
		}
		
		// The minutes are applied to the order's current day, so 720 gives 12:00 that day.
		// Distance, label and buttons are then redrawn so the new choice shows as selected.
		Date engageTime = order.pickupDeliveryTime;
		engageTime = combineDateAndMinutes(settings.store, engageTime, settings.dropOffTime);
		OrderHelper.setPickupDeliveryTime(order, engageTime, true, false);
		updateStoreDistance();
		updateDayLabel();
		rebuildDropOffGroupViews();
	}
}
