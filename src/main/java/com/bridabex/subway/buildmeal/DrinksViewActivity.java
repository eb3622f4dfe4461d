/*
 * Shows drink and side menu items in two scrolling columns with a category bar, in one of two
 * modes. In normal mode the items come from a Menu passed in the intent, and a cart grid shows the
 * current order item. In meal mode (the "IsMakeAMeal" extra) the screen fills the combo attached
 * to the first menu item of the session's current order item. Items are chosen by column and
 * position fields read by reflection. onCreate builds the lists, adapters and bar buttons, plus
 * the combo images, message and defaults in meal mode; onResume starts polling and scroll
 * handling; onOrderClick commits the item to the current order and saves it. The static fields
 * comboEntity, preselectedItems and backPressLocked are set from outside and read here.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridabex.subway.AutoScrollHandler;
import com.bridabex.subway.CustomImageView;
import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.ListScrollListener;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.dao.MenuItemDao;
import com.bridabex.subway.dao.OrderComboEntityDao;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.BuildInfoEntity;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderComboEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.utility.AudioHelper;
import com.bridabex.subway.utility.BottomBarController;
import com.bridabex.subway.utility.CollectionUtils;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.MenuSorter;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ReflectionHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;

public class DrinksViewActivity extends SubwayActivity {
	/**
	 * Each object in this array has its "menuItemKey" passed to selectMenuItem on every onResume.
	 * The field is static and nothing here clears it, so the same selection repeats on later
	 * resumes.
	 */
	public static JSONArray preselectedItems;

	public OrderItemEntity orderItem;

	private Button priceButton;
	private Button orderButton;
	private Button calorieButton;

	/**
	 * The three pending flags make each image animation run at most once per activity instance.
	 * clearCurrentActivity and startMainAnimation clear them.
	 */
	private boolean combo1AnimPending = true;
	private boolean combo2AnimPending = true;
	private boolean mainAnimPending = true;

	private CustomImageView combo1Image;
	private CustomImageView combo2Image;

	private ImageView combo2CapImage;
	private ImageView mainImage;

	private Animation fadeInAnimation;
	private Animation translateAnimation;

	private Timer refreshTimer;

	/**
	 * In meal mode this must be non-null or onCreate finishes at once. Its key picks the
	 * reflection field names. Its flags may carry $AudioMeal, $Message= and $Defaults= directives,
	 * and its price seeds a newly created OrderComboEntity.
	 */
	public static ComboEntity comboEntity;
	private OrderMenuItemEntity mealItem;
	private BuildInfoEntity buildInfo;
	/**
	 * onCreate uses the current static value as the default for the intent extra, so a start
	 * without the extra keeps whatever mode the previous instance left here.
	 */
	public static boolean mealMode = false;
	private TextView mealTitleView;
	private Button noThanksButton;
	/**
	 * These three hold MenuItemEntity field names, not values: filterMenuItems reads the column
	 * field by reflection and sorts by the position field.
	 */
	private String columnKey;
	public String categoryKey;
	private String positionKey;

	/**
	 * onResume and onPause toggle resumed, and onDestroy sets destroyed. orderSaved stops
	 * onDestroy from rebuilding packages after onOrderClick has already done so.
	 */
	boolean resumed = true;
	boolean audioEnabled = true;
	boolean destroyed = false;
	private boolean orderSaved = false;
	public static String sharedKey;
	/**
	 * Category for meal mode, set by BuildViewActivity.navigateToCombo from the session's main menu.
	 */
	public static String initialCategory;

	/**
	 * While true, onBackPressed returns without finishing or touching the session.
	 */
	public static boolean backPressLocked;

	DrinksViewAdapter columnOneAdapter, columnTwoAdapter;

	ListView columnOneList;
	ListView columnTwoList;

	public GridView drinksGrid;

	/**
	 * The two combo slots are indexed by column. clearCurrentActivity rewrites the combo's item
	 * list from them, with slot one first and slot two second.
	 */
	public OrderMenuItemEntity comboItemOne;
	public OrderMenuItemEntity comboItemTwo;
	public OrderSelectionAdapter cartAdapter;

	private MenuEntity menu;

	GestureDetector gestureDetector;
	Context applicationContext;

	/**
	 * Filled only in normal mode. Hidden items are included. A later item with the same
	 * packageName replaces an earlier one.
	 */
	public Hashtable<String, MenuItemEntity> menuItemsByPackage = new Hashtable<String, MenuItemEntity>();

	protected AutoScrollHandler columnOneHandler, columnTwoHandler;
	private CustomTextView messageLabel = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = (Context) super.getApplicationContext();

		mealMode = getIntent().getBooleanExtra("IsMakeAMeal", mealMode);

		orderItem = SessionManager.getCurrentOrderItem();

		if (mealMode) {
			// Passing this check guarantees comboEntity and a first order menu item with a
			// variant. The meal-mode code below reads both without further null checks.
			if (comboEntity == null ||
			(orderItem == null || orderItem.orderMenuItems == null
					|| orderItem.orderMenuItems.size() == 0 || orderItem.orderMenuItems
					.get(0).menuItemVariant == null)) {
				Logger.logError("DrinksViewActivity: Missing or invalid orderItem");
				finish();
				return;
			}
		}

		// In normal mode with no item being built, an empty one is created for the current order's
		// store and registered in the session, so the adapters and cart always have a non-null
		// item.
		if (orderItem == null) {
			orderItem = new OrderItemEntity();
			orderItem.store = SessionManager.getCurrentOrder().store;
			orderItem.orderMenuItems = new ArrayList<OrderMenuItemEntity>();
			SessionManager.setCurrentOrderItem(orderItem);
		}

		List<MenuItemEntity> columnOne = new ArrayList<MenuItemEntity>();
		List<MenuItemEntity> columnTwo = new ArrayList<MenuItemEntity>();
		String[] categories = null;

		List<MenuItemEntity> menuItems;
		String scrollToCategory = getIntent().getStringExtra("scrollToCategory");

		// In normal mode, items in the menu's categories are filtered to enabled ones and sorted.
		// Each item's column field decides its list; items with a column other than 1 or 2 are
		// dropped.
		if (!mealMode) {
			menu = (MenuEntity) getIntent().getSerializableExtra("Menu");
			menuItems = EntityCache.getMenuItemsByCategories(
					menu.menuItemCategories, SessionManager.getCurrentStore()
							.storeItemCollectionEntity);
			menuItems = (List<MenuItemEntity>) ItemExceptionHelper.filterEnabled(menuItems,
					SessionManager.getCurrentStore());

			categories = menu.buttonCategories.split(",");
			MenuSorter.sortMenuItems(menuItems);

			for (MenuItemEntity menuItem : menuItems) {
				if (menuItem.column == 1) {
					// A hidden item stays out of the visible column but is still registered below
					// by package name.
					if (!menuItem.flags.contains("$hiddenMenuItem")) {
						columnOne.add(menuItem);
					}
					if (OrderHelper.isPackaged(menuItem)) {
						menuItemsByPackage.put(menuItem.packageName, menuItem);
					}
				} else if (menuItem.column == 2) {
					if (!menuItem.flags.contains("$hiddenMenuItem")) {
						columnTwo.add(menuItem);
					}
					if (OrderHelper.isPackaged(menuItem)) {
						menuItemsByPackage.put(menuItem.packageName, menuItem);
					}
				}
			}
		} else {
			mealItem = orderItem.orderMenuItems.get(0);
			// The kids combo uses dotted field names; every other combo uses the plain
			// comboColumn, comboCategory and comboPosition fields.
			if (comboEntity.key.equals("KidsMealCombo")) {
				columnKey = "kidsCombo.column";
				categoryKey = "kidsCombo.category";
				positionKey = "kidsCombo.position";
			} else {
				columnKey = "comboColumn";
				categoryKey = "comboCategory";
				positionKey = "comboPosition";
			}
			// The same text serves as key and fallback. Splitting the untranslated string gives
			// four bar categories; a translation can change that count.
			String categoryString = Localizer.translate(
					"Chips,Others,Fountain,Bottled",
					"Chips,Others,Fountain,Bottled");
			categories = categoryString.split(",");
			menuItems = EntityCache.getMenuItems(SessionManager
					.getCurrentStore().storeItemCollectionEntity);
			menuItems = (List<MenuItemEntity>) ItemExceptionHelper.filterEnabled(menuItems,
					SessionManager.getCurrentStore());

			// Unlike normal mode, columns here come from every enabled store item whose reflected
			// column field equals 1 or 2.
			columnOne = filterMenuItems(menuItems, columnKey, positionKey, 1);
			columnTwo = filterMenuItems(menuItems, columnKey, positionKey, 2);
		}

		setContentView(R.layout.generic_two_columns_grid);
		Localizer.getInstance().translateActivity(this);

		columnOneList = (ListView) this.findViewById(R.id.lstColumnOne);
		columnTwoList = (ListView) this.findViewById(R.id.lstColumnTwo);
		drinksGrid = (GridView) this
				.findViewById(R.id.gvDrinksFountainPanel);
		priceButton = (Button) this
				.findViewById(R.id.genericTwoColumnPriceButton);
		orderButton = (Button) this.findViewById(R.id.generic_two_columns_order);
		calorieButton = (Button) this
				.findViewById(R.id.genericTwoColumnCalorieButton);
		noThanksButton = (Button) this
				.findViewById(R.id.genericTwoColumnNoThanks);
		mealTitleView = (TextView) this
				.findViewById(R.id.genericTwoColMealTitle);
		messageLabel = (CustomTextView) findViewById(R.id.genericComboMessageLabel);

		columnOneList.setClickable(true);
		columnOneList.setClickable(true);

		// The trailing number tells each adapter which column it serves; onInfoClick and the bar
		// listeners rely on the same 1/2 numbering.
		columnOneAdapter = new DrinksViewAdapter(this, columnOneList, columnOne,
				mealMode, 1);
		columnTwoAdapter = new DrinksViewAdapter(this, columnTwoList,
				columnTwo,
				mealMode, 2);

		columnOneList.setAdapter(columnOneAdapter);
		columnTwoList.setAdapter(columnTwoAdapter);

		// One AutoScrollHandler per list. onResume wires touch and scroll events of each list to
		// its own handler.
		columnOneHandler = new AutoScrollHandler(columnOneList);
		columnTwoHandler = new AutoScrollHandler(columnTwoList);

		// The cart grid exists only in normal mode. menu is null in meal mode, so this block must
		// stay guarded.
		if (!mealMode) {
			GridView orderSelectionGrid = (GridView) this
					.findViewById(R.id.gvOrdersSelection);
			cartAdapter = new OrderSelectionAdapter(this, orderItem,
					menu.cartItemsPerRow);

			orderSelectionGrid.setNumColumns(menu.cartItemsPerRow);
			orderSelectionGrid.setAdapter(cartAdapter);

			TextView titleView = (TextView) this
					.findViewById(R.id.genericTwoColSelTitle);
			titleView.setText(menu.title);
			cartAdapter.notifyDataSetChanged();
		}

		// Both swipe directions do the same thing: refresh the flavor panel of each column.
		Runnable leftGesture = new Runnable() {
			public void run() {
				columnOneAdapter.refreshFlavorPanel();
				columnTwoAdapter.refreshFlavorPanel();
			}
		};

		Runnable rightGesture = new Runnable() {
			public void run() {
				columnOneAdapter.refreshFlavorPanel();
				columnTwoAdapter.refreshFlavorPanel();
			}
		};

		gestureDetector = new GestureDetector(this, Utilities.getInstance()
				.createSwipeListener(this, leftGesture, rightGesture));

		drinksGrid.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes only the events the detector handled; all others go on
				// to the grid.
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});

		LinearLayout bbar = (LinearLayout) this
				.findViewById(R.id.genericTwoColumnBarButtons);
		createBarButtons(columnOneAdapter, columnTwoAdapter, bbar, categories);

		// In meal mode, menu is null when passed to these listeners.
		priceButton.setOnClickListener(new DrinkAddClickListener(this, false,
				menu, orderItem));
		calorieButton.setOnClickListener(new DrinkAddClickListener(this, true,
				menu, orderItem));

		if (!mealMode) {
			// Column one is tried first. Column two is searched only when column one has no group
			// matching the requested category.
			boolean didScroll = columnOneAdapter
					.scrollToGroup(scrollToCategory);
			if (!didScroll) {
				columnTwoAdapter.scrollToGroup(scrollToCategory);
			}
		} else {
			Logger.logVerbose("viewWillAppearMealMode");
			LinearLayout colButtons = (LinearLayout) findViewById(R.id.genericTwoColumnButtons);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) colButtons
					.getLayoutParams();
			// In meal mode the column button area gets layout weight 2, sharing space with the
			// meal panel made visible next.
			params.weight = 2;
			findViewById(R.id.genericTwoColMealPanel).setVisibility(
					View.VISIBLE);
			TextView comboTitle = (TextView) findViewById(R.id.genericTwoColComboTitle);
			TextView selTitle = (TextView) findViewById(R.id.genericTwoColSelTitle);
			selTitle.setVisibility(View.GONE);
			comboTitle.setText(OrderHelper
					.getOrderMenuItemName(orderItem.orderMenuItems.get(0)));

			combo1Image = (CustomImageView) findViewById(R.id.genericTwoColMealCombo1Image);
			combo2Image = (CustomImageView) findViewById(R.id.genericTwoColMealCombo2Image);
			combo2CapImage = (ImageView) findViewById(R.id.genericTwoColMealCombo2ImageCap);
			mainImage = (ImageView) findViewById(R.id.genericTwoColMealMainImage);

			noThanksButton.setVisibility(View.VISIBLE);
			mealTitleView.setText(comboEntity.title);

			fadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.startup_fadein);
			fadeInAnimation.setDuration(500);
			translateAnimation = AnimationUtils.loadAnimation(this,
					R.anim.combo_animate_sub_translate_in);

			// With one existing combo item, its comboColumn picks its slot. With two, the first
			// item's comboColumn decides whether the order is kept or swapped; for example, if
			// item 0 has comboColumn 2, it becomes slot two and item 1 becomes slot one. Any other
			// count leaves both slots empty.
			if (orderItem.orderMenuItems.get(0).orderCombo != null) {
				int count = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
						.size();
				if (count == 1) {
					if (orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
							.get(0).menuItem.comboColumn == 1) {
						comboItemOne = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
								.get(0);
					} else {
						comboItemTwo = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
								.get(0);
					}
				} else if (count == 2) {
					if (orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
							.get(0).menuItem.comboColumn == 1) {
						comboItemOne = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
								.get(0);
						comboItemTwo = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
								.get(1);
					} else {
						comboItemOne = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
								.get(1);
						comboItemTwo = orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
								.get(0);
					}
				}
			}

			// Creates or rebuilds the persisted combo from the slots just filled and shows their
			// images. It must run before applyDefaults, which checks whether the combo is empty.
			clearCurrentActivity();

			/* Play audioMeal sound if appropriate */
			if (comboEntity.flags != null
					&& comboEntity.flags.contains("$AudioMeal")) {
				// The meal audio plays once per meal item: $AudioMeal is appended to the item's
				// flags and saved, so later visits skip it. When sounds are disabled nothing is
				// appended, so it can still play on a later visit.
				if (orderItem.orderMenuItems.get(0).flags == null
						|| !orderItem.orderMenuItems.get(0).flags
								.contains("$AudioMeal")) {
					if (LegacySettings.isSoundsEnabled()) {
						Logger.logVerbose("playing meal audio");
						orderItem.orderMenuItems.get(0).flags = Utilities
								.getInstance().concatIfNotNull(
										orderItem.orderMenuItems.get(0).flags,
										"$AudioMeal");
						new OrderMenuItemDao()
								.update(orderItem.orderMenuItems.get(0));
						AudioHelper.getInstance().playForKey("meal");
					}
				}
			}

			String flags = comboEntity.flags;
			String quote = "\""; //$NON-NLS-1$

			if (flags != null && flags.contains("$Message=")) {

				// Skips the 9 characters of "$Message=". For flags `$Message="Hi there",$Next`
				// this leaves `"Hi there",$Next`. A quoted message is cut after its closing
				// quote, which gives `"Hi there"`; an unquoted one is cut before the next "$"
				// and a trailing separator is dropped. Trimming and removing the outer quotes
				// then gives `Hi there`.
				String message = flags.substring(flags.indexOf("$Message=")
						+ 9);
				// The quoted branch needs a closing quote after position 0. Text with no closing
				// quote and no "$" runs to the end of the flags string.
				if (message.startsWith(quote) && message.indexOf(quote, 1) > 0) {
					message = message.substring(0, message.indexOf(quote, 1) + 1);
				} else if (message.contains("$")) {
					message = message.substring(0, message.indexOf("$"));
					if (message.endsWith(",")) {
						message = message.substring(0, message.length() - 1);
					}
				}
				// An empty message leaves the label as the layout set it.
				if (message.length() > 0) {
					message = message.trim();
					if (message.length() > 1 && message.startsWith(quote)
							&& message.endsWith(quote)) {
						message = message.substring(1, message.length() - 1);
					}

					messageLabel.setText(message);
					messageLabel.setVisibility(View.VISIBLE);

				}

			}

			// With comboType "required" the No Thanks button is disabled and hidden. updateTotals
			// also reads buildInfo to keep Order disabled until the combo holds two items.
			buildInfo = mealItem.menuItemVariant.menuVariant.buildInfo;
			if (buildInfo.comboType.equals("required")) { //$NON-NLS-1$
				noThanksButton.setEnabled(false);
				noThanksButton.setVisibility(View.INVISIBLE);
			}

			applyDefaults();
		}
		updateTotals();
	}

	/**
	 * Runs only when the meal has no combo or an empty one, so existing choices are never
	 * overridden. "$Defaults=" is 10 characters long. For flags `$Defaults=[Chips,Cookie],$X` the
	 * defaults become `Chips,Cookie`, and each key goes to selectMenuItem. Without a leading
	 * bracket, the whole rest of the flags string is split on commas.
	 */
	private void applyDefaults() {
		String defaults = null;

		if (mealItem.orderCombo != null
				&& mealItem.orderCombo.comboOrderMenuItems.size() != 0) {
			return;
		}

		String flagString = comboEntity.flags;

		int defaultIndex = flagString.indexOf("$Defaults="); //$NON-NLS-1$
		if (defaultIndex >= 0) {
			defaults = flagString.substring(defaultIndex + 10);
			if (defaults.length() > 0 && defaults.startsWith("[")) {
				int bracket = defaults.indexOf("]");
				if (bracket >= 0) {
					defaults = defaults.substring(1, bracket);
				}
			}
		}
		if (defaults != null && !defaults.equals("")) {
			String[] defaultItems = defaults.split(",");
			for (String defaultItem : defaultItems) {
				selectMenuItem(defaultItem);
			}
		}
	}

	/**
	 * Keeps non-hidden items whose integer field named by columnKey2 equals column2. An item whose
	 * field reads as null is skipped. The result is sorted by the field named by positionKey.
	 */
	private static List<MenuItemEntity> filterMenuItems(
			List<MenuItemEntity> allMenuItems, String columnKey2,
			String positionKey, int column2) {
		List<MenuItemEntity> menuItems = new ArrayList<MenuItemEntity>();

		for (MenuItemEntity mi : allMenuItems) {
			if (mi.flags.contains("$hiddenMenuItem") == false) {
				Integer val = ReflectionHelper.getIntegerValue(mi, columnKey2);
				if (val != null && val == column2) {
					menuItems.add(mi);
				}
			}

		}

		CollectionUtils.sortByField(menuItems, positionKey);
		return menuItems;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// audioEnabled takes the auto-scroll setting here. The poll timer scheduled next is
		// cancelled in onPause, so each resume starts a fresh one.
		audioEnabled = LegacySettings.isAutoScroll();
		resumed = true;
		Utilities.getInstance();
		refreshTimer = Utilities.scheduleTask(new DrinksPollTask(this, (byte) 0));

		columnOneList.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					boolean stopped = columnOneHandler.isScrollingStopped();

					if (!stopped) {

						Utilities.getInstance();
						Utilities.isTouchInsideList(columnOneList, event);

					}

					break;
				case MotionEvent.ACTION_MOVE:
					// A move on the list sends message 27 to that column's scroll handler.
					// Returning false below lets the ListView still scroll normally.
					columnOneHandler.sendEmptyMessage(27);
					break;
				default:
					break;
				}

				return false;
			}
		});

		columnTwoList.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					boolean stopped = columnTwoHandler.isScrollingStopped();

					if (!stopped) {

						Utilities.getInstance();
						Utilities.isTouchInsideList(columnTwoList, event);

					}

					break;
				case MotionEvent.ACTION_MOVE:
					columnTwoHandler.sendEmptyMessage(27);
					break;
				default:
					break;
				}

				return false;
			}
		});

		// Each list's scroll listener is tied to its own handler, matching the touch listeners
		// above.
		columnOneList.setOnScrollListener(new ListScrollListener(
				columnOneHandler, columnOneList));

		columnTwoList.setOnScrollListener(new ListScrollListener(
				columnTwoHandler, columnTwoList));

		columnOneList.setSmoothScrollbarEnabled(true);
		columnTwoList.setSmoothScrollbarEnabled(true);

		// In meal mode the main item's image is reloaded on every resume.
		if (mealMode) {
			String imageName = OrderHelper.getWrappedImageName(orderItem.orderMenuItems
					.get(0));
			SubwayApplication.loadImage(mainImage, imageName);
		}

		/* Check for selection override */
		if (preselectedItems != null) {
			// A JSON error on one entry is logged and the loop moves on to the next entry.
			for (int i = 0; i < preselectedItems.length(); i++) {
				try {
					String key = preselectedItems.getJSONObject(i).getString(
							"menuItemKey");
					selectMenuItem(key);
				} catch (JSONException e) {
					Logger.logError("Error calling DrinksViewActivity.selectMenuItems"
							, e);
				}
			}
		}

	}

	/**
	 * Column one is searched first; a key found in both columns only scrolls column one. A found
	 * key saves the current order and scrolls that list to the item. A key found in neither column
	 * does nothing.
	 */
	private void selectMenuItem(String menuItemKey) {
		int index = columnOneAdapter.findIndexByField("key", menuItemKey); //$NON-NLS-1$
		if (index >= 0) {
			new OrderEntityDao().save(SessionManager.getCurrentOrder());
			DrinksViewAdapter.scrollListTo(columnOneList, index);
		} else {
			index = columnTwoAdapter.findIndexByField("key", menuItemKey); //$NON-NLS-1$
			if (index >= 0) {
				new OrderEntityDao().save(SessionManager.getCurrentOrder());
				DrinksViewAdapter.scrollListTo(columnTwoList, index);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;

		// Stops the poll task scheduled in onResume so it does not run while the activity is
		// paused.
		refreshTimer.cancel();
		refreshTimer.purge();
	}

	@Override
	protected void onDestroy() {
		// Leaving without ordering still rebuilds packages and strips package items from the order
		// item. After onOrderClick, orderSaved skips this because that method already did it.
		if (orderItem != null && !orderSaved) {
			OrderHelper.updatePackages(orderItem);
			OrderHelper.removePackageItems(orderItem);
		}
		destroyed = true;
		super.onDestroy();
	}

	public void closePanel(View v) {
		// An expanded panel in column one takes precedence and is refreshed. Otherwise an expanded
		// one in column two is refreshed. If neither is expanded, both panels are hidden.
		if (columnOneAdapter.flavorPanelAdapter != null && columnOneAdapter.flavorPanelAdapter.isExpanded()) {
			columnOneAdapter.refreshFlavorPanel();
		} else if (columnTwoAdapter.flavorPanelAdapter != null && columnTwoAdapter.flavorPanelAdapter.isExpanded()) {
			columnTwoAdapter.refreshFlavorPanel();
		} else {
			columnOneAdapter.hideFlavorPanel();
			columnTwoAdapter.hideFlavorPanel();
		}
	}

	@Override
	public void onBackPressed() {
		if (backPressLocked) {
			return;
		}

		// Only normal mode drops the session's reference to the item being built. In meal mode the
		// item belongs to the calling screen and stays current.
		if (!mealMode) {
			SessionManager.setCurrentOrderItem(null);
		}
		finish();
	}

	private boolean panelOpen = false;

	private int visibleIndex = 0;

	public final boolean getPanelOpen() {
		return panelOpen;
	}

	public final void setPanelOpen(boolean panelOpen) {
		this.panelOpen = panelOpen;
	}

	public final int getVisibleIndex() {
		return visibleIndex;
	}

	public final void setVisibleIndex(int visibleIndex) {
		this.visibleIndex = visibleIndex;
	}

	/**
	 * The clicked view carries the menu item and its column as tags, the column as a string "1" or
	 * "2". An item with empty flavorFoodCategories opens the nutrition screen. Otherwise the
	 * flavor options open in that column's adapter.
	 */
	public void onInfoClick(View view) {
		MenuItemEntity menuItem = (MenuItemEntity) view
				.getTag(R.id.tag_menu_item);
		if (menuItem.flavorFoodCategories.equals("")) {
			UiHelper.openNutritionalActivity(this, menuItem, null);
		} else {
			String column = (String) view.getTag(R.id.tag_column);
			if (Integer.parseInt(column) == 1) {
				columnOneAdapter.showFlavorOptions(menuItem);
			}
			if (Integer.parseInt(column) == 2) {
				columnTwoAdapter.showFlavorOptions(menuItem);
			}
		}
	}

	public void infoClickFoodItem(View view) {
		FoodItemEntity foodItem = (FoodItemEntity) view
				.getTag(R.id.tag_food_item);
		UiHelper.openNutritionalActivity(this, (MenuItemEntity)view.getTag(R.id.tag_menu_item), foodItem);
	}

	/**
	 * Declining the meal drops the combo and then completes the order exactly as the Order button
	 * does.
	 */
	public void noMealClick(View view) {
		Utilities.getInstance();
		Utilities.leaveBreadcrumbSimple("DrinksViewActivity", "noMealClick"); //$NON-NLS-1$ //$NON-NLS-2$
		clearCombo();
		onOrderClick(null);
	}

	private void clearCombo() {
		// Only in meal mode: the persisted combo is deleted and detached from the main menu item.
		if (mealMode) {
			if (orderItem.orderMenuItems.get(0).orderCombo != null) {
				new OrderComboEntityDao()
						.delete(orderItem.orderMenuItems.get(0).orderCombo);
			}
			orderItem.orderMenuItems.get(0).orderCombo = null;
		}
		
	}

	/* Clicked Order button */
	public void onOrderClick(View v) {
		Utilities.getInstance();
		Utilities.leaveBreadcrumbSimple("DrinksViewActivity", "onOrderClick"); //$NON-NLS-1$ //$NON-NLS-2$
		BottomBarController.tabSelected = "";

		String menuName = menu != null ? menu.title : ""; //$NON-NLS-1$
		OrderHelper.updateDisplayName(orderItem, menuName);

		// In meal mode a combo with two items is kept as a meal. Any count other than one or two
		// is cleared. With exactly one item the meal is broken up: the single side, say Chips, is
		// moved into a new standalone order item added to the current order. The main item then
		// loses its combo, and the order is recalculated.
		if (mealMode) {
			OrderMenuItemEntity omi = orderItem.orderMenuItems.get(0);
			if (omi.orderCombo != null
					&& omi.orderCombo.comboOrderMenuItems.size() != 2) {
				if (omi.orderCombo.comboOrderMenuItems.size() != 1) {
					clearCombo();
				} else {
					EntityService.getInstance();
					StoreEntity store = SessionManager.getCurrentStore();
					OrderMenuItemEntity mainItem = orderItem.orderMenuItems
							.get(0);
					if (mainItem.orderCombo != null) {
						for (Iterator<OrderMenuItemEntity> iterator = mainItem.orderCombo.comboOrderMenuItems
								.iterator(); iterator.hasNext();) {
							OrderMenuItemEntity item = (OrderMenuItemEntity) iterator
									.next();
							OrderItemEntity oi = EntityService
									.createOrderItem(store);
							item.parentOrderCombo = null;
							item.orderItem = oi;
							oi.orderMenuItems.add(item);
							// A packaged side with a negative position is replaced by the item
							// with the same display name and sic and a position of 0 or more, but
							// only if exactly one such match exists. The lookup skips
							// packageQuantity. The side is then removed from the combo list, but
							// it remains in the new order item.
							if (item.menuItem.packageQuantity != 0
									&& item.menuItem.position < 0) {
								String predicate = "ZdisplayName = ? AND Zposition >= 0 and Zsic = ?";
								String[] params = new String[] {
										item.menuItem.displayName,
										String.valueOf(item.menuItem.sic.Z_PK) };
								String skip = "ZpackageQuantity";
								ArrayList<MenuItemEntity> searchResults = new MenuItemDao()
										.findAllWhere(predicate, params,
												item.menuItem.sic, skip);
								if (searchResults.size() == 1) {
									item.menuItem = searchResults.get(0);
								}
								iterator.remove();
							}
							OrderHelper.addOrderItem(oi,
									SessionManager.getCurrentOrder(), false);
							oi.order = SessionManager.getCurrentOrder();
						}
						clearCombo();
						OrderHelper.recalculateOrder(SessionManager.getCurrentOrder());
					}

				}
			}
		}

		// Makes the session point at this item and adds it to the order only if it is missing, so
		// repeated calls never add it twice.
		if (SessionManager.currentOrderItem != orderItem) {
			SessionManager.currentOrderItem = orderItem;
		}
		if (!SessionManager.getCurrentOrder().orderItems
				.contains(orderItem)) {
			SessionManager.getCurrentOrder().orderItems.add(orderItem);
			orderItem.order = SessionManager.getCurrentOrder();
		}
		// The item is in the order now, no longer one being built (as in
		// OrderHelper.addToOrderAndPopToRoot); the order view's Add deletes one being built.
		SessionManager.currentOrderMenuItem = null;
		// Set before the package work so that onDestroy, which follows finish, does not repeat it.
		orderSaved = true;
		OrderHelper.updatePackages(orderItem);
		OrderHelper.removePackageItems(orderItem);
		/* Finally save the current order */
		new OrderEntityDao().save(SessionManager.getCurrentOrder());
		// The caller receives result code 2 after a completed order.
		setResult(2);
		finish();
	}

	public final void clearCurrentActivity() {
		// If a slot is filled but no combo exists, a combo priced from comboEntity is created and
		// inserted. If a combo exists, its items with a nonzero Z_PK are deleted from storage and
		// its list is cleared. With both slots empty the combo list is left unchanged. Slot two is
		// then appended and slot one inserted at index 0, so the list order is always one, two.
		if ((comboItemOne != null || comboItemTwo != null)
				&& orderItem.orderMenuItems.get(0).orderCombo == null) {
			OrderComboEntity combo = new OrderComboEntity(0,
					comboEntity.price, comboEntity, orderItem.orderMenuItems
							.get(0));
			new OrderComboEntityDao().insert(combo);
			orderItem.orderMenuItems.get(0).orderCombo = combo;
		} else if (comboItemOne != null || comboItemTwo != null) {
			for (OrderMenuItemEntity omi : orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems) {
				if(omi.Z_PK != 0){
					new OrderMenuItemDao().delete(omi);
				}
			}
			orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
			.clear();
		}
		boolean combo1isAvail = false;
		boolean combo2isAvail = false;
		if (comboItemTwo != null) {
			// A fountain drink with exactly one food item shows that item's overlay image as a
			// cap. A fountain drink with any other count leaves the cap as it was.
			if (comboItemTwo.menuItem.category2.equals("Fountain")) {
				if (comboItemTwo.orderFoodItems != null
						&& comboItemTwo.orderFoodItems.size() == 1) {
					combo2CapImage.setVisibility(View.VISIBLE);
					SubwayApplication.loadImage(combo2CapImage,
							comboItemTwo.orderFoodItems.get(0).foodItem.overlayImage, true);
				}
			} else {
				combo2CapImage.setVisibility(View.INVISIBLE);
			}
			combo2Image.setVisibility(View.VISIBLE);
			orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
					.add(comboItemTwo);
			String iName = OrderHelper.getImageName(comboItemTwo.menuItem);
			SubwayApplication.loadImage(combo2Image, iName);
			combo2isAvail = true;
		} else {
			combo2CapImage.setVisibility(View.INVISIBLE);
			combo2Image.setVisibility(View.INVISIBLE);
		}

		if (comboItemOne != null) {
			combo1Image.setVisibility(View.VISIBLE);
			String iName = OrderHelper.getImageName(comboItemOne.menuItem);
			SubwayApplication.loadImage(combo1Image, iName);
			orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.add(
					0, comboItemOne);
			combo1isAvail = true;
		} else {
			combo1Image.setVisibility(View.INVISIBLE);
		}

		// Each slot's image fades in only the first time it is filled. The main image slides in
		// once, when the first slot appears.
		if (combo1AnimPending && combo1isAvail) {
			combo1Image.startAnimation(fadeInAnimation);
			if (mainAnimPending) {
				startMainAnimation();
			}
			combo1AnimPending = false;
		}
		if (combo2AnimPending && combo2isAvail) {
			combo2Image.startAnimation(fadeInAnimation);
			if (mainAnimPending) {
				startMainAnimation();
			}
			combo2AnimPending = false;
		}
	}

	private void startMainAnimation() {
		mainImage.startAnimation(translateAnimation);
		mainAnimPending = false;
	}

	final void updateTotals() {
		/* Construct package items as needed */
		OrderHelper.updatePackages(orderItem);

		// Package items are rebuilt first so the totals include them. In normal mode the buttons
		// are then disabled again while the order item is empty.
		calorieButton.setEnabled(true);
		priceButton.setEnabled(true);

		if (mealMode) {
			OrderHelper.getMenuItemSummary(mealItem, SessionManager.getCurrentStore());
			// A required combo enables Order only once it holds more than one item, which in
			// practice means both slots are filled. Optional combos always allow ordering.
			boolean orderEnabled = !buildInfo.comboType.equals("required") //$NON-NLS-1$
					|| (mealItem.orderCombo != null && mealItem.orderCombo.comboOrderMenuItems
							.size() > 1);
			orderButton.setEnabled(orderEnabled);
			boolean singleSandwich = OrderHelper.hasSingleSandwich(orderItem);
			// When OrderHelper reports a single sandwich, price and calories come from the first
			// menu item; otherwise they are the whole order item's totals.
			priceButton.setText("$"
					+ Utilities.getInstance().formatTwoDecimals(
							singleSandwich ? orderItem.orderMenuItems.get(0).totalItemPrice
									: orderItem.totalPrice));
			calorieButton
					.setText(String.valueOf(singleSandwich ? orderItem.orderMenuItems
							.get(0).totalItemCalories
							: orderItem.totalCalories) + "cal"); //$NON-NLS-1$
		} else {
			boolean enabled = orderItem.orderMenuItems.size() > 0;
			calorieButton.setEnabled(enabled);
			priceButton.setEnabled(enabled);
			orderButton.setEnabled(enabled);
			OrderHelper.getOrderItemSummaries(orderItem, SessionManager.getCurrentStore());
			String price = SessionManager.formatPrice(orderItem.totalPrice);
			int cal = orderItem.totalCalories;
			calorieButton.setText(String.format("%dcal", cal)); //$NON-NLS-1$
			priceButton.setText(price);
		}
	}

	private void createBarButtons(DrinksViewAdapter columnOneAdapter,
			DrinksViewAdapter columnTwoAdapter, LinearLayout bbar,
			String[] categories) {
		/* Create buttons dynamically scaled for the screen size */

		int buttileToDraw = categories.length;
		// Sizes are in dp and converted with the screen density, rounded by adding 0.5. At density
		// 2.0 the 25dp height becomes 50 px and the 8dp padding becomes 16 px.
		final float scale = getResources().getDisplayMetrics().density;
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		final int npp = displayMetrics.widthPixels;
		LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, (int) (25 * scale
						+ 0.5f));

		for (int i = 0; i < buttileToDraw; i++) {
			String title = categories[i];

			TextView button = new TextView(this);

			button.setLayoutParams(btParams);
			int padding = (int) (8 * scale + 0.5f);
			button.setPadding(padding, 0, padding, 0);
			button.setGravity(Gravity.CENTER);

			// Categories may be written as "filter:title". For example, "Fountain:Soft Drinks"
			// shows "Soft Drinks" and filters by "Fountain". Without a colon, the whole string is
			// used for both.
			if (title.contains(":")) { //$NON-NLS-1$
				title = title.substring(title.indexOf(":") + 1); //$NON-NLS-1$
			}

			button.setText(title);
			try {

				// If the color list fails to load, the error is logged and the button keeps its
				// default text color.
				XmlResourceParser xrp = getResources().getXml(
						R.drawable.bottom_bar_text_color);
				button.setTextColor(ColorStateList.createFromXml(
						getResources(), xrp));

			} catch (Exception e) {
				Logger.logError("Error calling DrinksViewActivity.createBarButtons Method params: "
						+ Arrays.toString(new Object[] { columnOneAdapter, columnTwoAdapter, bbar, categories }), e);
			}

			button.setTypeface(SubwayApplication.getRegularTypeface(),
					Typeface.BOLD);
			button.setClickable(true);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			button.setMaxLines(1);
			button.setEllipsize(TextUtils.TruncateAt.END);

			// The first button gets the left cap and the last gets the right cap. Because index 0
			// is tested first, a single category gets the left cap.
			if (i == 0) {
				button.setBackgroundResource(R.drawable.bottom_bar_left_button);
			} else if (i == buttileToDraw - 1) {
				button.setBackgroundResource(R.drawable.bottom_bar_right_button);
			} else {
				button
						.setBackgroundResource(R.drawable.bottom_bar_middle_button);
			}

			String filter = categories[i];
			if (filter.contains(":")) {
				filter = filter.substring(0, filter.indexOf(":"));
			}

			DrinkClickListener listener = new DrinkClickListener(this,
					columnOneAdapter, columnTwoAdapter, filter);
			button.setOnClickListener(listener);
			bbar.addView(button);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself also go through the swipe detector, so swipes
		// outside the grid refresh the flavor panels too.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
