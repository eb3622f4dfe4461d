/*
 * Shows the list of menu items for the current order and lets the user pick a size variant, which
 * hands the choice to the build view. Each onResume inflates the layout again, loads items from
 * the static selectionBlock on a background task, binds the platter progress bar when
 * parentPlatter is set, and builds the bottom tab bar from the item being built. State moves
 * through static fields, which are copied into BuildViewActivity and ImageModalViewActivity before
 * either is started. Their results come back through onActivityResult, which may finish this
 * screen. A slide-down search bar and an options panel store text, calorie and checkbox filters on
 * the adapter, and list refreshes are posted on a Handler.
 */
package com.bridabex.subway.buildmeal;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.CustomButton;
import com.bridabex.subway.CustomImageView;
import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.R;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.baseclasses.BuildViewCallback;
import com.bridabex.subway.baseclasses.CartViewActivity;
import com.bridabex.subway.baseclasses.MenuItemProvider;
import com.bridabex.subway.buildmeal.catering.AttributedTextView;
import com.bridabex.subway.buildmeal.catering.CateringInfo;
import com.bridabex.subway.buildmeal.catering.PlatterProgressBar;
import com.bridabex.subway.buildmeal.catering.StagingAreaActivity;
import com.bridabex.subway.entities.BuildInfoEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.BottomBarController;
import com.bridabex.subway.utility.CollectionUtils;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ReflectionHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MenuItemTableActivity extends CartViewActivity {

	/**
	 * Set by bindVariantButtons for each row it binds. It is true only when the item has exactly
	 * one variant and that variant's flags contain "$variationBottom". It then reverses the slot
	 * order and keeps hidden slots INVISIBLE instead of GONE.
	 */
	public static boolean variationBottom = false;
	private int defaultTextColor = Color.parseColor("#A1A1A1");
	LinearLayout searchView;
	EditText findEditText;
	EditText caloriesEditText;
	ScrollView searchOptionsLayout;
	ImageView optionSearchArrow;
	ImageView mainSearchArrow;
	private RelativeLayout searchLayout;
	/**
	 * Filled by buildBottomBar in step with tabButtons, one check image per bar entry, and cleared
	 * at the start of each rebuild so old views are not kept.
	 */
	private List<ImageView> checkViews;
	private List<CustomButton> tabButtons;
	private PlatterProgressBar progressBar;
	private Handler uiHandler;
	/**
	 * Guards openSearchBar and closeSearchBar so each only animates when the bar is in the
	 * opposite state.
	 */
	boolean searchOpen = false;
	MenuItemAdapter adapter;
	List<MenuItemEntity> menuItems;
	ListView menuListView;
	InputMethodManager inputMethodManager;
	boolean hasPendingChange = false;
	/**
	 * Supplies the rows; getMenuItems is called off the UI thread in onResume.
	 */
	public static MenuItemProvider selectionBlock;

	/**
	 * Bit 8 shows the search layout and enables updateSearchArrows; the whole value is also passed
	 * to the image modal as platterIndex.
	 */
	public static int searchFlags;
	/**
	 * When non-null the screen is picking items for a platter: the progress bar is shown, the
	 * "Meal" tab is disabled and the price button shows the platter total and cannot be tapped.
	 */
	public static CateringInfo parentPlatter;

	public static List<MenuVariantEntity> variantFilter;
	/**
	 * Cleared on every onStop.
	 */
	public static JSONArray savedMenuJson;
	private RelativeLayout mainMenuView;
	Activity hostActivity;
	boolean enabledFlag = true;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		hostActivity = this;

		// Created on the UI thread, so the delayed refresh and focus tasks posted to it run there.
		uiHandler = new Handler();
		// Opens the build view at once with request code 428234673, the code onActivityResult
		// treats as a build result.
		if (pendingChange) {
			Intent buildViewIntent = new Intent()
					.setClass(hostActivity, BuildViewActivity.class);
			startActivityForResult(buildViewIntent, 428234673);
		}
		// These lists must exist before onResume calls buildBottomBar and scrollToSelectedItem.
		tabButtons = new ArrayList<CustomButton>();
		checkViews = new ArrayList<ImageView>();
		menuItems = new ArrayList<MenuItemEntity>();

	}

	/**
	 * Adds one weighted cell (a button with a hidden check image on top) to host for each entry of
	 * stringArray. It then binds the price and calorie buttons and marks the groups already
	 * chosen. The enabled state of each tab depends on whether an item exists, whether it is a
	 * salad and whether it already holds a bread food item.
	 */
	private void buildBottomBar(LinearLayout host, String[] stringArray) {
		OrderMenuItemEntity currentItem = currentMenuItem;
		boolean hasItem = (currentItem != null);
		BuildInfoEntity buildInfo = null;
		if (hasItem && currentItem.menuItemVariant != null) {
			buildInfo = currentItem.menuItemVariant.menuVariant.buildInfo;
		}
		checkViews.clear();
		tabButtons.clear();
		int itemCount = stringArray.length;
		// Each cell has weight 1.0, so a weight sum equal to the entry count gives every tab an
		// equal share of the width.
		host.setWeightSum(itemCount);
		final float scale = this.getResources().getDisplayMetrics().density;
		// Converts 25 dp to pixels, rounded: at density 2.0 this is 25 * 2.0 + 0.5 = 50.5,
		// truncated to 50.
		final int buttonHeight = (int) (25 * scale + 0.5f);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
		LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, buttonHeight);

		boolean hasSalad = false;
		boolean hasBread = hasItem && buildInfo != null
				&& (OrderHelper.hasBreadItem(buildInfo.foodItems));
		// True when the item being built already has a food item in the "bread" group.
		boolean isMeal = (currentItem != null)
				&& (OrderHelper.findFoodItemByGroup(currentItem.orderFoodItems,
						"bread") != null);
		// True with no item, or when no bread was chosen yet and the variant's build info offers
		// bread. Example: a fresh sub whose build info lists bread gives isMeal false and hasBread
		// true, so the Meal tab is disabled.
		boolean disableBreadSelection = !isMeal && (!hasItem || hasBread);

		if (hasItem) {
			CustomButton typeButton = (CustomButton) findViewById(R.id.MainBottom_Tab_Bar_Type);
			typeButton
					.setBackgroundResource(R.drawable.button_type_checked);
		}
		if (hasItem) {
			hasSalad = OrderHelper.isSaladItem(currentItem);
		}
		for (int i = 0; i < itemCount; ++i) {
			// Entries have the form "key:Label". For "bread:Bread", item becomes "bread" and
			// prefix becomes "Bread"; without a colon both keep the whole entry.
			String item = stringArray[i];
			String prefix = item;
			if (item.contains(":")) {
				item = item.substring(0, item.indexOf(":"));
			}
			if (prefix.contains(":")) {
				prefix = prefix.substring(prefix.indexOf(":") + 1);
			}
			CustomButton button = new CustomButton(this);
			RelativeLayout layout = new RelativeLayout(this);
			layout.setLayoutParams(buttonParams);
			layout.setGravity(Gravity.CENTER);
			button.setLayoutParams(checkParams);
			button.setGravity(Gravity.CENTER);
			button.setText(prefix);
			// The button tag becomes BottomBarController.tabSelected on a tap. Veggie and cheese
			// tabs carry two comma-joined group names, while the check image below keeps only the
			// single lowercased key.
			if (item.equalsIgnoreCase("veggie")) {
				button.setTag("veggie,extra");
			} else if (item.equalsIgnoreCase("cheese")) {
				button.setTag("cheese,meat");
			} else {
				button.setTag(item.toLowerCase());
			}
			// Case-sensitive, so only an entry whose key is exactly "Meal" gets this rule.
			if (item.equals("Meal")) {
				button.setEnabled(parentPlatter == null && !disableBreadSelection);
			}
			button.setTextColor(this.defaultTextColor);
			button.setTypeface(SubwayApplication.getRegularTypeface(), Typeface.BOLD);
			// An entry is enabled only while an item is being built. For a salad every entry but
			// bread is enabled. Otherwise bread is enabled, or every entry when the item is a
			// meal. This call keeps a "Meal" entry disabled when it was disabled just above.
			button.setEnabled(button.isEnabled() && hasItem
					&& ((hasSalad && !item
							.equalsIgnoreCase("bread")) || ((!hasSalad && item
							.equalsIgnoreCase("bread"))
							|| (!hasSalad && isMeal))));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			button.setMaxLines(1);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setPadding(0, 0, 0, 0);
			// The first cell gets the left-edge background and the last the right-edge one; with a
			// single entry i is 0, so it gets the left background.
			if (i == 0)
				button.setBackgroundResource(R.drawable.bottom_bar_left_button);
			else if (i == itemCount - 1)
				button.setBackgroundResource(R.drawable.bottom_bar_right_button);
			else
				button.setBackgroundResource(R.drawable.bottom_bar_middle_button);
			ImageView checkView = new ImageView(this);
			checkView.setBackgroundResource(R.drawable.check_green);
			checkView.setLayoutParams(checkParams);
			// Final copies so the click listener sees the values computed for this rebuild.
			final boolean isSaladFinal = hasSalad;
			final boolean isMealFinal = isMeal;
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String buttonTag = (String) v.getTag();

					// Stores the selection globally before recoloring, so a later rebuild passes
					// the same tab to updateTabColors.
					BottomBarController.tabSelected = buttonTag;
					updateTabColors(BottomBarController.tabSelected,
							isSaladFinal, isMealFinal);
				}
			});
			// Matched against food item groups in highlightSelectedGroups; it stays GONE until a
			// chosen food item belongs to that group.
			checkView.setTag(item.toLowerCase());
			checkView.setVisibility(View.GONE);
			layout.addView(button);
			layout.addView(checkView);
			host.addView(layout);
			checkViews.add(checkView);
			tabButtons.add(button);
		}
		Button priceButton = (Button) findViewById(R.id.MainBottom_Tab_Bar_Price);
		Button calorieButton = (Button) findViewById(R.id.MainBottom_Tab_Bar_Calories);
		// In a platter the price summary and button are computed for the whole platter item, while
		// the calorie button below still shows the current item.
		if (parentPlatter != null) {
			OrderHelper.getMenuItemSummary(parentPlatter.platterItem,
					currentOrder.store);
			DrinkOrderHandler.bindPriceButton(priceButton, parentPlatter.platterItem);
			priceButton.setEnabled(false);
		} else {
			OrderHelper.getMenuItemSummary(currentItem, currentOrder.store);
			DrinkOrderHandler.bindPriceButton(priceButton, currentItem);
		}
		DrinkOrderHandler.bindCaloriesButton(calorieButton, currentItem);

		if (hasItem) {
			highlightSelectedGroups(currentItem, hasSalad, isMeal);
		}
	}

	/**
	 * Shows the check image of every bar entry whose tag equals the group of a food item with
	 * positive quantity. The third argument is passed on to updateTabColors as its isMeal flag.
	 */
	private void highlightSelectedGroups(OrderMenuItemEntity currentItem,
			boolean hasSalad, boolean hasBread) {
		for (OrderFoodItemEntity foodItemEntity : currentItem.orderFoodItems) {
			if (foodItemEntity.quantity > 0) {
				String group = foodItemEntity.foodItem.group;
				for (ImageView aView : checkViews) {
					if (aView != null && aView.getTag().equals(group)) {
						aView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// Recolors after marking, so the selected tab keeps its highlight after a rebuild.
		updateTabColors(BottomBarController.tabSelected, hasSalad, hasBread);
	}

	/**
	 * Greys out the sections that cannot be used, then colors the tab whose tag equals selectedTag
	 * green and the rest with the normal text color.
	 */
	public final void updateTabColors(String selectedTag,
			boolean isSaladForStyle, boolean isMeal) {
		for (CustomButton button : tabButtons) {
			// For a salad only bread is greyed. For a non-salad that is not yet a meal everything
			// except bread is greyed. For a meal nothing is greyed.
			boolean disableSection = (isSaladForStyle && button.getTag()
					.equals("bread"))
					|| (!isSaladForStyle
							&& !isMeal && !button.getTag().equals("bread"));
			if (disableSection) {
				button.setTextColor(SubwayApplication.getAppResources().getColor(
						R.color.DarkGrey));
				continue;
			}
			if (selectedTag.equals(button.getTag())) {
				button.setTextColor(SubwayApplication.getAppResources().getColor(
						R.color.RGB_SUBWAY_GREEN));
			} else {
				button.setTextColor(SubwayApplication.getAppResources().getColor(
						R.color.price_calories_text_color));
			}
		}
	}

	/**
	 * Opens the shared price and calorie view for the current item; the flag picks which of the
	 * two is shown.
	 */
	private void showSummary(boolean isCalorieShow) {
		DrinkOrderHandler.openPriceAndCalorieView(this, true, isCalorieShow, null, null,
				currentMenuItem);

	}

	@Override
	protected void onResume() {
		// The content view is set on every resume, so all view fields below are looked up again
		// and the old views, adapter and listeners are replaced.
		setContentView(R.layout.menu_item_listview);
		super.onResume();
		Localizer.getInstance().translateActivity(this);
		mainMenuView = (RelativeLayout) findViewById(R.id.main_menu_view);
		menuListView = (ListView) findViewById(R.id.lvMenuItem);
		progressBar = (PlatterProgressBar) findViewById(R.id.progress_bar);
		// The progress bar drives sibling views from the layout, so it is given references to them
		// before bindState is called.
		progressBar.secondaryButton = (Button) findViewById(R.id.add_item_button);
		progressBar.separatorView = findViewById(R.id.add_item_layout);
		progressBar.actionButton = (Button) findViewById(R.id.progress_bar_size_button);
		progressBar.descriptionView = (AttributedTextView) findViewById(R.id.platter_description);
		progressBar.dotsLayout = (LinearLayout) findViewById(R.id.progress_bar_dots_layout);
		searchView = (LinearLayout) findViewById(R.id.main_menu_search_view);
		searchOptionsLayout = (ScrollView) findViewById(R.id.main_menu_search_options_layout);
		findEditText = (EditText) findViewById(R.id.et_main_menu_find);
		caloriesEditText = (EditText) findViewById(R.id.et_main_menu_calories);
		mainSearchArrow = (ImageView) findViewById(R.id.main_menu_search_arrow_mainbar);
		optionSearchArrow = (ImageView) findViewById(R.id.main_menu_search_arrow_option_button);
		searchLayout = (RelativeLayout) findViewById(R.id.menu_item_search_layout);

		// Items load asynchronously. The list set up below is empty when the adapter is created,
		// and the background task fills it and scrolls once loading ends.
		if (selectionBlock != null) {
			new BackgroundTask("menuItemSelectionBlock",
					MenuItemTableActivity.this) {
				List<MenuItemEntity> loadedItems;

				@Override
				public void onPreExecute() {
				}

				@Override
				public void doInBackground() {
					loadedItems = selectionBlock.getMenuItems();
				}

				@Override
				public void onPostExecute() {
					// The list below starts empty and is shared with the adapter; the loaded items
					// are handed to it here.
					menuItems.addAll(loadedItems);
					scrollToSelectedItem();
				}
			}.start();

		}

		// A fresh list each resume, so rows from a previous resume are not repeated when the
		// background task adds its items.
		menuItems = new ArrayList<MenuItemEntity>();
		// The list was just assigned, so this finishes the screen only when there is no current
		// order.
		boolean valid = menuItems != null && currentOrder != null;
		if (!valid) {
			this.finish();
			return;
		}
		adapter = new MenuItemAdapter(this, this.menuItems);
		if ((searchFlags & 8) != 0) {
			searchLayout.setVisibility(View.VISIBLE);
		}

		// Registered before the first notify so that the adapter is attached to the list view by
		// the observer.
		registerAdapterObserver();
		adapter.notifyDataSetChanged();
		if (parentPlatter == null) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bindState(parentPlatter);
			// INVISIBLE keeps the space of the add-item row while hiding it, and the size button
			// cannot be tapped from this screen.
			progressBar.separatorView.setVisibility(View.INVISIBLE);
			progressBar.actionButton.setEnabled(false);
		}
		menuListView.setClickable(true);
		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.BuildViewBarButtons);
		String[] stringArray = MenuItemEntity.getBuildBarButtonCategoriesArray();
		buildBottomBar(buttonLayout, stringArray);
		menuListView.setTextFilterEnabled(true);
		// Runs again after the background load; on this first call the list may still be empty, so
		// nothing is scrolled to.
		scrollToSelectedItem();
		this.closeSearchBar();
	}

	/**
	 * Finds the first row whose key equals the current item's menu item key and scrolls it to a
	 * quarter of the screen height below the top. On a 1920-pixel-tall screen that is 480 pixels
	 * down.
	 */
	private void scrollToSelectedItem() {
		if (currentMenuItem != null) {
			int counter = 0;
			for (MenuItemEntity menuItem : menuItems) {
				if (currentMenuItem.menuItem.key.equals(menuItem.key)) {
					this.menuListView
							.setSelectionFromTop(counter,
									getResources().getDisplayMetrics().heightPixels / 4);
					break;
				}
				counter++;
			}
		}
		// Always notifies, even with no current item, so the observer reattaches the adapter.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every change notification sets the adapter on the list view again, which forces the list to
	 * redraw all rows.
	 */
	final void registerAdapterObserver() {
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				menuListView.setAdapter(adapter);
				Logger.logVerbose("Cache invalidated, triggering list repaint");
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		savedMenuJson = null;
		View rootView = getWindow().getDecorView();
		// Releases the views of the whole window tree once the screen is no longer visible;
		// onResume inflates a new layout, so nothing here is reused.
		Utilities.getInstance().unbindView(rootView);
		this.closeSearchBar();
	}

	@Override
	public void onClickHandler(View view) {
		int id = view.getId();
		switch (id) {
		// The price and calorie buttons share one summary view; any other id goes to the base
		// class handler.
		case R.id.MainBottom_Tab_Bar_Price:
			this.showSummary(false);
			break;
		case R.id.MainBottom_Tab_Bar_Calories:
			this.showSummary(true);
			break;
		default:
			super.onClickHandler(view);
			break;
		}
	}


	/**
	 * Hides the options panel without animation, refilters and closes the search bar.
	 */
	public void onOptionsSearchButton(View theButton) {
		searchOptionsLayout.setVisibility(View.GONE);
		clearCurrentActivity();
		this.closeSearchBar();
	}

	/**
	 * A null view opens the bar without the delayed forced keyboard; a second press while open
	 * refilters and closes both the bar and the options panel.
	 */
	public void onFindButtonClick(View curView) {
		if (!searchOpen) {
			if (curView != null)
				openSearchBar(true);
			else
				openSearchBar(false);
		} else {
			clearCurrentActivity();
			this.closeSearchBar();
			searchOptionsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reruns the adapter's filter with an empty constraint. The typed text, calorie limit and
	 * checkbox choices reach the adapter through its fields, not through this argument.
	 */
	protected final void clearCurrentActivity() {
		Filter filter = adapter.getFilter();
		filter.filter("");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Toggles the options panel. Opening slides it in from 400 pixels above over 500 ms and
	 * attaches the checkbox listeners; closing refilters and hides it only when the slide-out
	 * ends, so it stays visible while moving.
	 */
	public void optionsSearch(View view) {
		if (searchOptionsLayout.getVisibility() == View.GONE) {
			this.postRefreshDelayed();
			searchOptionsLayout.setVisibility(View.VISIBLE);
			final TranslateAnimation ta = new TranslateAnimation(0, 0, -400, 0);
			ta.setDuration(500);
			searchOptionsLayout.startAnimation(ta);
			final CheckBox sixGrams = (CheckBox) findViewById(R.id.chk_main_menu_sixgrams);
			// Each checkbox copies its state into the matching adapter flag and refilters at once.
			sixGrams.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.sixGramsOnly = sixGrams.isChecked();
					clearCurrentActivity();
				}
			});
			final CheckBox vegetarianOnly = (CheckBox) findViewById(R.id.chk_main_menu_Vegetarian);
			vegetarianOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.vegetarianOnly = vegetarianOnly.isChecked();
					clearCurrentActivity();
				}
			});
			final CheckBox hotSubOnly = (CheckBox) findViewById(R.id.chk_main_menu_hotsub);
			hotSubOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.hotSubOnly = hotSubOnly.isChecked();
					clearCurrentActivity();
				}
			});
			final CheckBox coldSubOnly = (CheckBox) findViewById(R.id.chk_main_menu_coldsub);
			coldSubOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.coldSubOnly = coldSubOnly.isChecked();
					clearCurrentActivity();
				}
			});
			final CheckBox fiveFootlongOnly = (CheckBox) findViewById(R.id.chk_main_menu_five_footlong);
			fiveFootlongOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.fiveFootlongOnly = fiveFootlongOnly.isChecked();
					clearCurrentActivity();
				}
			});
			final CheckBox freshFitOnly = (CheckBox) findViewById(R.id.chk_main_menu_fresh_fit);
			freshFitOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.freshFitOnly = freshFitOnly.isChecked();
					clearCurrentActivity();
				}
			});
			final CheckBox featuredOnly = (CheckBox) findViewById(R.id.chk_main_menu_featured);
			featuredOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.featuredOnly = featuredOnly.isChecked();
					clearCurrentActivity();
				}
			});
		} else {

			this.clearCurrentActivity();

			final TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -400);
			ta.setDuration(500);
			ta.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					searchOptionsLayout.setVisibility(View.GONE);

				}
			});
			searchOptionsLayout.startAnimation(ta);
		}
	}

	/**
	 * Slides the search bar and the menu view down from 55 pixels above and wires the two edit
	 * boxes to the adapter. The listeners are attached each time the bar opens, because onResume
	 * inflates new views.
	 */
	private void openSearchBar(boolean focusEditBox) {
		if (!searchOpen) {
			TranslateAnimation translateAnimation = new TranslateAnimation(0,
					0, -55, 0);
			TranslateAnimation translateAnimation2 = new TranslateAnimation(0,
					0, -55, 0);
			translateAnimation.setDuration(480);
			translateAnimation2.setDuration(500);
			mainMenuView.startAnimation(translateAnimation2);
			searchView.setVisibility(View.VISIBLE);
			searchView.startAnimation(translateAnimation);
			searchOpen = true;
			// hit keyboard enter process
			caloriesEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_ACTION_SEARCH);
			findEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_ACTION_SEARCH);

			caloriesEditText
					.setOnEditorActionListener(new  TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Reacts to the keyboard's search action or to the release of a
							// hardware Enter key.
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event
											.getAction() == KeyEvent.ACTION_UP))) {
								MenuItemTableActivity.this.searchOptionsLayout
										.setVisibility(View.GONE);
								MenuItemTableActivity.this.postRefreshDelayed();
								// After a calorie entry the focus moves to the text box, so the
								// next search action comes from there.
								MenuItemTableActivity.this.findEditText
										.requestFocus();
							}

							// Returning false lets the default editor action run as well.
							return false;

						}
					});

			findEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event
											.getAction() == KeyEvent.ACTION_UP))) {
								MenuItemTableActivity.this.searchOptionsLayout
										.setVisibility(View.GONE);
								MenuItemTableActivity.this.postRefreshDelayed();

							}
							return false;

						}
					});
			findEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// Only stores the text; the list is refiltered on the search action or on a
					// delayed refresh, not on each keystroke.
					adapter.cachedSearchText = s.toString();

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			caloriesEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Stored as the raw string, which may be empty or partial.
					adapter.calorieLimit = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			findEditText.requestFocus();
			// The forced keyboard is shown 300 ms later through delayedFocusTask.
			if (focusEditBox)
				uiHandler.postDelayed(delayedFocusTask, 300);
		}
	}

	/**
	 * Slides the bar and menu view up by 55 pixels and hides the bar when its 510 ms slide ends.
	 * searchOpen is cleared at once so a second call does nothing.
	 */
	final void closeSearchBar() {
		if (searchOpen) {
			TranslateAnimation translateAnimation = new TranslateAnimation(0,
					0, 0, -55);
			translateAnimation.setDuration(560);
			TranslateAnimation translateAnimation2 = new TranslateAnimation(0,
					0, 0, -55);
			translateAnimation2.setDuration(510);
			translateAnimation2.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					searchView.setVisibility(View.GONE);

				}
			});
			// Fill-before keeps the menu view at the animation's start position until it begins.
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillBefore(true);
			searchView.startAnimation(translateAnimation2);
			mainMenuView.startAnimation(translateAnimation);
			searchOpen = false;
			// Refilters after the bar starts closing so the list reflects the current filter
			// fields.
			this.postRefreshDelayed();
		}
	}

	/**
	 * Same work as clearCurrentActivity, run later on the UI thread through uiHandler.
	 */
	Runnable delayedRefreshTask = new Runnable() {
		public void run() {
			adapter.getFilter().filter("");
			adapter.notifyDataSetChanged();
		}
	};
	Runnable delayedFocusTask = new Runnable() {
		public void run() {
			MenuItemTableActivity.this.findEditText.requestFocus();
			// SHOW_FORCED opens the keyboard even though the focus request was not made by a
			// touch.
			inputMethodManager.showSoftInput(findEditText,
					InputMethodManager.SHOW_FORCED);

		}
	};

	protected final void postRefreshDelayed() {
		// Each call queues another run 250 ms later; earlier queued runs are not removed.
		uiHandler.postDelayed(delayedRefreshTask, 250);
	}

	public void NutritionalClick(View view) {
		// The tapped view's tag must hold the row's MenuItemEntity.
		UiHelper.openNutritionalActivity(this, (MenuItemEntity) view.getTag(),
				null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 428234672 is the image modal; results 1, 2 and 3 are passed up and close this
		// screen. Request 428234673 is the build view: 3 sets StagingAreaActivity.finishWhenEmpty
		// and closes without a result, while 1 or 2 are passed up and close it.
		switch (requestCode) {
		case 428234672:
			boolean result = (resultCode == 1) || (resultCode == 2)
					|| (resultCode == 3);
			if (result) {
				setResult(resultCode);
				finish();
			}
			break;
		case 428234673:

			boolean cancel = (resultCode == 1) || (resultCode == 2);
			if (resultCode == 3) {
				StagingAreaActivity.finishWhenEmpty = true;
				finish();
			} else if (cancel) {
				setResult(resultCode);
				finish();
			}
			break;
		}

		// Called for every request code, so codes not matched above reach the base class too.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears every search option and text. The text watchers, once attached, already store empty
	 * strings on setText; the assignments below set the adapter state even if the bar never
	 * opened, with the calorie limit as "0" instead of empty.
	 */
	public void onResetButton(View view) {
		((CheckBox) findViewById(R.id.chk_main_menu_sixgrams))
				.setChecked(false);
		((CheckBox) findViewById(R.id.chk_main_menu_coldsub)).setChecked(false);
		((CheckBox) findViewById(R.id.chk_main_menu_featured))
				.setChecked(false);
		((CheckBox) findViewById(R.id.chk_main_menu_five_footlong))
				.setChecked(false);
		((CheckBox) findViewById(R.id.chk_main_menu_fresh_fit))
				.setChecked(false);
		((CheckBox) findViewById(R.id.chk_main_menu_hotsub)).setChecked(false);
		((CheckBox) findViewById(R.id.chk_main_menu_Vegetarian))
				.setChecked(false);
		findEditText.setText("");
		caloriesEditText.setText("");
		adapter.calorieLimit = "0";
		adapter.sixGramsOnly = false;
		adapter.coldSubOnly = false;
		adapter.freshFitOnly = false;
		adapter.fiveFootlongOnly = false;
		adapter.featuredOnly = false;
		adapter.vegetarianOnly = false;
		adapter.hotSubOnly = false;
		adapter.cachedSearchText = "";
		searchOptionsLayout.setVisibility(View.GONE);
		clearCurrentActivity();
		this.closeSearchBar();

	}

	/**
	 * Binds up to three variant slots of a row, found by tags 11 to 13, each holding a button (tag
	 * 20), a price label (tag 21) and an extra label (tag 22). bindFlags bit 1 shows prices, bit 2
	 * shows the extra label and bit 4 puts the variant's label on the button.
	 */
	public static void bindVariantButtons(View viewHolder, MenuItemEntity menuItem,
			OrderMenuItemEntity currentMenuItem, StoreEntity store,
			List<MenuVariantEntity> variantFilter, int bindFlags) {
		// Variants are bound in position order, so slot i shows the i-th variant.
		List<MenuItemVariantEntity> variants = (List<MenuItemVariantEntity>) CollectionUtils
				.sortByPosition(menuItem.variants);
		MenuItemTableActivity.variationBottom = false;
		if (variants.size() == 1 && variants.get(0).menuVariant.flags
				.contains("$variationBottom")) {
			MenuItemTableActivity.variationBottom = true;
		}
		for (int i = 0; i < 3; i++) {
			// With variationBottom set the slots are used from the last one: i = 0 uses tag 13, i
			// = 2 uses tag 11.
			View layout = viewHolder.findViewWithTag(11
					+ (variationBottom ? (3 - i - 1) : i));
			if (MenuItemTableActivity.variationBottom) {
				layout.setVisibility(View.INVISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
			if (variants != null && i < variants.size()) {
				MenuItemVariantEntity variant = variants.get(i);
				if (variant.menuVariant != null) {
					boolean matchFilter = true;
					// A non-empty variantFilter keeps only the variants whose menu variant key
					// appears in it; others leave their slot hidden.
					if (variantFilter != null && variantFilter.size() > 0) {
						MenuVariantEntity menuVariant = variant.menuVariant;
						matchFilter = false;
						for (MenuVariantEntity filterMatch : variantFilter) {
							if (filterMatch.key.equals(menuVariant.key)) {
								matchFilter = true;
								break;
							}
						}
					}
					if (!matchFilter) {
						continue;
					}
					layout.setVisibility(View.VISIBLE);
					Button button = (Button) layout.findViewWithTag(20);
					TextView labelExtra = (TextView) layout.findViewWithTag(22);
					TextView labelText = (TextView) layout.findViewWithTag(21);
					// Some slot layouts have no tag-22 label; the row's shared make-it-a-salad
					// label, found two levels up, is used instead.
					if (labelExtra == null) {
						View parentView = (View) layout.getParent().getParent();
						labelExtra = (TextView) parentView
								.findViewById(R.id.tvMenu_Item_Makeitasalad);
					}
					button.setVisibility(View.INVISIBLE);
					labelExtra.setVisibility(View.INVISIBLE);
					labelText.setVisibility(View.INVISIBLE);
					// variantButtonPressed reads the variant back from this tag when the slot is
					// tapped.
					layout.setTag(R.id.menu_item_variant_key, variant);
					if ((bindFlags & 1) != 0) {
						labelText.setVisibility(View.VISIBLE);
						labelText.setText(SessionManager.formatPrice(OrderHelper
								.getVariantPrice(menuItem, variant, store)));
					}
					button.setText("");
					boolean active = false;
					if (currentMenuItem != null) {
						MenuItemEntity menuItem2 = currentMenuItem.menuItem;
						// The button looks pressed when this row and variant are the ones being
						// built: same menu item key and same menu variant key.
						active = menuItem.key.equals(menuItem2.key)
								&& variant.menuVariant.key
										.equals(currentMenuItem.menuItemVariant.menuVariant.key);
					}
					button.setPressed(active);
					button.setVisibility(View.VISIBLE);
					if ((bindFlags & 4) != 0) {
						BuildMealNavigator.bindRoundButton(button,
								variant.menuVariant.buttonLabel, false);
					} else {
						BuildMealNavigator.bindRoundButton(button, null, false);
					}
					if ((bindFlags & 2) != 0) {
						labelExtra.setVisibility(View.VISIBLE);
						labelExtra.setText(variant.menuVariant.displayName);
						// Flags are matched as substrings of one flags string. When both
						// "$wideLabel" and "$4" are present, the "$4" branch runs last, so the
						// label ends as 4".
						if (variant.menuVariant.flags.contains("$greenText")) {
							labelExtra.setTextColor(SubwayApplication.getAppResources()
									.getColor(R.color.RGB_SUBWAY_GREEN));
						} else {
							labelExtra.setTextColor(SubwayApplication.getAppResources()
									.getColor(R.color.Black));
						}
						if (variant.menuVariant.flags.contains("$wideLabel")) {
							labelExtra.setText(Localizer.translate(
									"Make it a Salad",
									"Make it a Salad"));
						}
						// special handling for 4" subs
						if (variant.menuVariant.flags.contains("$4")) {
							labelExtra.setText("4\"");
						}
					}

				}
			}

		}
	}

	public void infoButtonPressed(View view) {
		Logger.logVerbose("infoButtonPressed");
	}

	/**
	 * Makes the chosen item and variant the current order menu item and copies the order state
	 * into BuildViewActivity's static fields. It then starts the build view from hostActivity with
	 * request code 428234673, so that activity receives the build result.
	 */
	static void selectMenuItem(Activity hostActivity,
			MenuItemEntity menuItem, MenuItemVariantEntity menuItemVariant,
			CateringInfo platterModel, BuildViewCallback cartState) {
		Utilities.getInstance();
		Utilities.leaveBreadcrumb(
				"MenuItemTableActivity",
				"selectMenuItem",
				"menuItem: key=%s (%s), menuVariant: key=%s (%s), menuItemVariant: key=%s",
				ReflectionHelper.getStringValue(menuItem, "key"),
				ReflectionHelper.getStringValue(menuItem, "displayName"),
				ReflectionHelper.getStringValue(menuItemVariant,
						"menuVariant.key"),
				ReflectionHelper.getStringValue(menuItemVariant,
						"menuVariant.displayName"), ReflectionHelper
						.getStringValue(menuItemVariant, "key"));
		// Read before currentMenuItem is replaced, so these are the flags of the variant being
		// built before this selection, or null for a new item.
		String menuFlags = MenuItemTableActivity.currentMenuItem == null ? null : MenuItemTableActivity.currentMenuItem.menuItemVariant.menuVariant.flags;
		OrderMenuItemEntity orderMenuItem = MenuItemTableActivity.currentMenuItem;
		// With no item in progress a new one is created with quantity 1; otherwise the existing
		// one is reused and only its menu item is swapped, keeping its food items.
		if (orderMenuItem == null) {
			EntityService entityService = EntityService.getInstance();
			orderMenuItem = entityService
					.createOrderMenuItem(menuItem, 1);
		} else {
			orderMenuItem.menuItem = menuItem;
		}
		orderMenuItem.menuItemVariant = menuItemVariant;
		if (orderMenuItem != null) {
			MenuItemTableActivity.currentMenuItem = orderMenuItem;
			// Outside a platter the item is attached to the current order item unless it already
			// has one.
			if (platterModel == null && orderMenuItem.orderItem == null) {
				orderMenuItem.orderItem = MenuItemTableActivity.currentOrderItem;
			}
			OrderEntity orderBlock = MenuItemTableActivity.currentOrder;
			OrderItemEntity orderItem = MenuItemTableActivity.currentOrderItem;
			OrderMenuItemEntity currentMenuItem = MenuItemTableActivity.currentMenuItem;
			// BuildViewActivity reads these static fields, so they must be set before the intent
			// is started.
			BuildViewActivity.currentOrder = orderBlock;
			BuildViewActivity.orderItem = orderItem;
			BuildViewActivity.currentMenuItem2 = currentMenuItem;
			BuildViewActivity.menuFlags = menuFlags;
			BuildViewActivity.platterInfo = platterModel;
			BuildViewActivity.buildViewCallback = cartState;
			BuildViewActivity.currentMenuItem2 = orderMenuItem;
			Intent buildViewIntent = new Intent().setClass(hostActivity,
					BuildViewActivity.class);
			buildViewIntent
					.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

			hostActivity
					.startActivityForResult(
							buildViewIntent,
							428234673);
		}

	}

	public void varButtonPressed(View view) {
		switch (view.getId()) {
		case R.id.btnMenu_Item_Salad:
		case R.id.btnMenu_Item__Size6:
		case R.id.btnMenu_Item__Size12:
			// The size and salad buttons sit inside a variant layout, and the variant tag is on
			// that parent, so the handler moves up one level.
			view = (View) view.getParent();
			break;
		}
		variantButtonPressed(view);
	}

	public void variantButtonPressed(View view) {
		Logger.logVerbose("variantButtonPressed");
		// The view must carry the tag set by bindVariantButtons; the variant links back to its own
		// menu item.
		MenuItemVariantEntity variant = (MenuItemVariantEntity) view
				.getTag(R.id.menu_item_variant_key);
		MenuItemEntity menuItem = variant.menuItem;
		MenuItemTableActivity.selectMenuItem(this,
				menuItem, variant, parentPlatter, buildViewCallback);
	}

	/**
	 * Collects a row's child views once so the adapter can rebind them without further lookups.
	 */
	public static MenuItemRowHolder createViewHolder(View view) {
		MenuItemRowHolder viewHolder = new MenuItemRowHolder();
		viewHolder.imageView = (CustomImageView) view
				.findViewById(R.id.ivMenu_Item_SUBPicture);
		viewHolder.overlayView = (ImageView) view
				.findViewById(R.id.overlay_image);
		viewHolder.sixGramsIcon = (ImageView) view
				.findViewById(R.id.ivMenu_Item_6Grams_Picture);
		viewHolder.nameLabel = (CustomTextView) view
				.findViewById(R.id.tvMenu_Item_Title);
		viewHolder.descriptionLabel = (CustomTextView) view
				.findViewById(R.id.tvMenu_Item_Description);
		viewHolder.caloriesLabel = (TextView) view
				.findViewById(R.id.tvMenu_Item_Calories);
		viewHolder.priceLabel1 = (TextView) view
				.findViewById(R.id.tvMenu_Item_Size6);
		viewHolder.priceLabel2 = (TextView) view
				.findViewById(R.id.tvMenu_Item_Size12);
		viewHolder.extraView1 = (TextView) view
				.findViewById(R.id.tvMenu_Item_Six_Inches);
		viewHolder.extraView2 = (TextView) view
				.findViewById(R.id.tvMenu_Item_Twelve_Inches);
		viewHolder.priceLabel3 = (TextView) view
				.findViewById(R.id.tvMenu_Item_SizeSalad);
		viewHolder.extraView3 = (TextView) view
				.findViewById(R.id.tvMenu_Item_Makeitasalad);
		viewHolder.sizeButton1 = (Button) view
				.findViewById(R.id.btnMenu_Item__Size6);
		viewHolder.sizeButton2 = (Button) view
				.findViewById(R.id.btnMenu_Item__Size12);
		viewHolder.sizeButton3 = (Button) view
				.findViewById(R.id.btnMenu_Item_Salad);
		viewHolder.sizeLayout1 = (View) view
				.findViewById(R.id.variant_control1);
		viewHolder.sizeLayout2 = (View) view
				.findViewById(R.id.variant_control2);
		viewHolder.sizeLayout3 = (View) view
				.findViewById(R.id.variant_control3);
		viewHolder.cellLayout = (Button) view
				.findViewById(R.id.btnMenu_Item_InfoButton);
		return viewHolder;
	}

	public void imageButtonPressed(View view) {
		MenuItemEntity menuItem = (MenuItemEntity) view.getTag();
		// The modal reads its order, platter and filter context from static fields, so every one
		// is set before it starts; its result returns with request code 428234672.
		ImageModalViewActivity.setOrderContext(menuItem,
				currentOrder, currentOrderItem, currentMenuItem, new MenuItemListener());

		ImageModalViewActivity.platterModel = parentPlatter;
		ImageModalViewActivity.menuVariants = variantFilter;
		ImageModalViewActivity.cartState = buildViewCallback;
		ImageModalViewActivity.platterIndex = searchFlags;
		Intent intent = new Intent().setClass(this, ImageModalViewActivity.class);
		startActivityForResult(intent, 428234672);

	}

	/**
	 * Size buttons of the image modal: index 0 to 2 picks the item's variant by position, which
	 * is then built like a tap on the list row's size button.
	 */
	final class MenuItemListener extends ImageModalCallback {
		@Override
		public void onModalAction(ImageModalViewActivity imageActivity,
				MenuItemEntity menuItem, int actionId) {
			// Sorted the same way as bindVariantButtons, so actionId indexes the same variant
			// order as the row's slots.
			List<MenuItemVariantEntity> variants = (List<MenuItemVariantEntity>) CollectionUtils
					.sortByPosition(menuItem.variants);
			MenuItemTableActivity.selectMenuItem(imageActivity, menuItem,
					variants.get(actionId), parentPlatter, buildViewCallback);
		}
	}

	@Override
	public void onBackPressed() {
		Logger.logVerbose("backButtonOverlayAction");
		// With no item being built: outside a platter, or in a platter that already has children,
		// the screen closes. An empty platter closes it only while EntityService.dataLoaded is
		// false and otherwise stays open.
		if (MenuItemTableActivity.currentMenuItem == null) {
			// nothing to back out of, we are at top
			if (parentPlatter != null && parentPlatter.platterItem.childOrderMenuItems.size() == 0) {
				if (!EntityService.dataLoaded) {
					StagingAreaActivity.finishWhenEmpty = true;
					this.finish();
				}
				return;
			}
			finish();
			return;
		}
		// Outside the platter branch an item is in progress, so leaving goes through a discard
		// dialog whose text depends on whether it is a salad.
		boolean saladDrink = OrderHelper.isSaladItem(currentMenuItem);
		Utilities.getInstance().showDiscardDialog(this, saladDrink,
				new UiHelper.DiscardClickListener() {
					@Override
					public void onDiscardSelected() {
						// Discard outcomes: no platter closes; an item with food items reopens the
						// build view at the platter item and closes; a platter with more than one
						// child closes; otherwise the item and the platter's children are cleared
						// and the screen stays.
						if (parentPlatter == null) {
							finish();
						} else if (currentMenuItem.orderFoodItems != null
								&& currentMenuItem.orderFoodItems.size() > 0) {
							MenuItemTableActivity.showInputSummary(MenuItemTableActivity.this,
									parentPlatter.platterItem.menuItem.key);
							finish();
						} else if (parentPlatter.platterItem.childOrderMenuItems.size() > 1) {
							finish();
						} else {
							MenuItemTableActivity.currentMenuItem = null;
							EntityService entityService = EntityService
									.getInstance();
							entityService.clearChildOrderItems(parentPlatter.platterItem);

						}
					}
				});
	}

	static void showInputSummary(MenuItemTableActivity hostActivity,
			String keyToScrollTo) {
		// Opens the build view with the extra "onAppearScrollToGroup" set to the given key, under
		// the build request code.
		BuildMealNavigator.openBuildView();
		Intent buildViewIntent = new Intent().setClass(hostActivity,
				BuildViewActivity.class);
		buildViewIntent.putExtra("onAppearScrollToGroup",
				keyToScrollTo);
		hostActivity.startActivityForResult(buildViewIntent, 428234673);
	}

	// shows the search arrows when a search option filter is active
	static void updateSearchArrows(MenuItemTableActivity hostActivity) {
		if ((searchFlags & 8) != 0) {
			MenuItemAdapter adapter = hostActivity.adapter;
			// The non-short-circuit ORs give the same result as ||; filtersActive is true when any
			// checkbox filter is on.
			if (adapter.featuredOnly | adapter.freshFitOnly
					| adapter.vegetarianOnly | adapter.fiveFootlongOnly
					| adapter.coldSubOnly | adapter.hotSubOnly
					| adapter.sixGramsOnly) {
				adapter.filtersActive = true;
			} else {
				adapter.filtersActive = false;
			}
			// The main arrow shows when the adapter reports a text filter or any checkbox filter;
			// the option arrow shows only for checkbox filters.
			hostActivity.mainSearchArrow
					.setVisibility(!adapter.filtered && !adapter.filtersActive ? View.GONE
							: View.VISIBLE);
			hostActivity.optionSearchArrow
					.setVisibility(adapter.filtersActive ? View.VISIBLE : View.GONE);
			hostActivity.mainSearchArrow.postInvalidate();
			hostActivity.optionSearchArrow.postInvalidate();
		}
	}

}
