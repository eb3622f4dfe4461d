/*
 * Shows one store's details and lets the user favorite it or pick it for the current order.
 * onCreate reads the store and the settings-mode flag from the intent. Each onResume inflates a
 * fresh layout, reloads the store from the local database, fills the address, ordering, payment
 * and three weekly-hours tables, and sets the Select button's state. Selecting refreshes the store
 * data, may ask the user to confirm its selection alert, then sets the current store and/or
 * switches the current order. Helper callbacks move their work onto the UI thread and close the
 * shared loadingDialog there.
 */
package com.bridabex.subway.locator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.ApptWindowPolicy;
import com.bridabex.subway.ordering.HoursRange;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.LocationImageViewActivity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.text.DecimalFormat;
import java.util.Date;

public class StoreDetailActivity extends SubwayActivity
{
  /**
   * Both favorite labels are translated once, when the class is initialized, and are swapped into
   * favoriteLabel as the favorite state changes.
   */
  private static final CharSequence removeFavoriteLabel = Localizer.translate("Remove from Favorites", "Remove from Favorites");
  static final CharSequence addFavoriteLabel = Localizer.translate("Add to Favorites", "Add to Favorites");

  /**
   * Taken from the intent. It picks where currentStore comes from in onResume, and whether
   * selecting first sets the current store and may return to the locator instead of switching the
   * order.
   */
  boolean isCurrentStoreForSettings = false;
  /**
   * Set only when onSelectStoreClick shows a selection-alert confirmation, so the proceed listener
   * can dismiss that dialog.
   */
  Dialog selectionAlertDialog = null;

  ImageView starImage;
  TextView favoriteLabel;

  /**
   * Starts as the copy passed in the intent. onResume replaces it with the database copy when that
   * copy is found.
   */
  StoreEntity store;
  /**
   * Compared by key with store to disable the Select button and to choose the icon. In settings
   * mode it is the current order's store; otherwise it is the session's current store.
   */
  private StoreEntity currentStore;
  /**
   * The hosting tab group, taken from getParent in onCreate. It is used as the context for calling
   * the store and for the confirmation dialog.
   */
  TabGroupActivity tabGroup;
  /**
   * Read from the intent extras and set to 0 when the extra is absent.
   */
  double latitude;
  double longitude;

  /**
   * Created by showLoadingDialog and dismissed by the refresh or switch callbacks. The field holds
   * only the most recently shown dialog.
   */
  Dialog loadingDialog;

  private TextView storeNameText;
  private TextView storeStreetText;
  private TextView storeCityText;
  private TextView storePhoneText;
  private TextView storeNumberText;
  private Button selectStoreButton;
  private RelativeLayout selectStoreLayout;
  private RelativeLayout cashAndDistanceLayout;
  private RelativeLayout cashAndCreditCardsLayout;
  private RelativeLayout notifyByEmailLayout;
  private ImageView cashImage;
  private ImageView creditCardImage1;
  private ImageView creditCardImage2;
  private ImageView creditCardImage3;
  private ImageView creditCardImage4;
  private LayoutInflater layoutInflater;
  private LinearLayout storeHoursContainer;
  private LinearLayout orderingHoursContainer;
  private LinearLayout deliveryHoursContainer;
  private Button storeHoursButton;
  private Button orderingHoursButton;
  private Button deliveryHoursButton;
  private TextView deliveryText;
  private TextView pickupText;
  private TextView pickupMilesText;
  private TextView deliveryMilesText;
  private TextView deliveryMaxCashText;
  private TextView deliveryMinimumText;
  private TextView pickupMaxCashText;
  private TextView appFriendlyText;
  /**
   * Refers to the same view as starImage. Its on-screen position anchors the fly stars and their
   * animation paths.
   */
  private View starView;
  private View dropOffIndicator;
  private ImageView cellPhoneImage;

  private ImageButton storeImageButton;


  /**
   * Both fly stars are created lazily in addFavoriteStoreAction. onPause clears them because the
   * next onResume inflates a new layout, which drops the old views.
   */
  private StarView unfavoriteStarFlyView;
  private StarView favoriteStarFlyView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The store is deserialized from the "store" extra. The flag and coordinates below fall back
    // to false and 0 when their extras are missing.
    this.store = (StoreEntity) this.getIntent().getSerializableExtra("store");
    this.isCurrentStoreForSettings = this.getIntent().getBooleanExtra("isCurrentStoreForSettings", false);
    this.latitude = this.getIntent().getDoubleExtra("latitude", 0);
    this.longitude = this.getIntent().getDoubleExtra("longitude", 0);

    // With no store there is nothing to show, so the activity is finished.
    if (this.store == null)
    {
      finish();
    }
    // This cast requires the activity to run inside a TabGroupActivity; any other parent throws
    // ClassCastException here.
    this.tabGroup = (TabGroupActivity) this.getParent();
  }

  @Override
  public void onResume()
  {
    // setContentView runs on every resume, so all view lookups below and the hour rows are rebuilt
    // against fresh views. This is why populateHoursRows can append rows without clearing the
    // containers first.
    setContentView(R.layout.locator_store_detail_view);
    super.onResume();

    // Runs after setContentView so the translation applies to the newly inflated views.
    Localizer.getInstance().translateActivity(this);

    if (this.isCurrentStoreForSettings)
    {
      this.currentStore = SessionManager.getCurrentOrder().store;
    }
    else
    {
      this.currentStore = SessionManager.getCurrentStore();
    }

    // Reload the store to get up-to-date information.
    StoreEntityDao storeEntityDao = new StoreEntityDao();
    // Looked up by Z_PK. When the store is missing from the database, the intent copy stays in
    // use.
    StoreEntity latestStoreState = storeEntityDao.findById(this.store.Z_PK);
    if (latestStoreState != null)
    {
      this.store = latestStoreState;
    }

    this.storeNameText = (TextView) this.findViewById(R.id.tvLocatorStoreDetailStoreName);
    this.storeStreetText = (TextView) this.findViewById(R.id.tvLocatorStoreDetailStoreStreet);
    this.storeCityText = (TextView) this.findViewById(R.id.tvLocatorStoreDetailStoreCity);
    this.storePhoneText = (TextView) this.findViewById(R.id.tvLocatorStoreDetailStorePhoneNumber);
    this.selectStoreButton = (Button) this.findViewById(R.id.btnLocatorStoreDetailSelect);
    this.selectStoreLayout = (RelativeLayout) this.findViewById(R.id.rlStoreDetailSelectStore);
    this.storeHoursContainer = (LinearLayout) this.findViewById(R.id.llLocatorStoreHours);
    this.orderingHoursContainer = (LinearLayout) this.findViewById(R.id.llLocatorOrderingHours);
    this.deliveryHoursContainer = (LinearLayout) this.findViewById(R.id.llLocatorDeliveryHours);
    this.storeHoursButton = (Button) this.findViewById(R.id.btnStoreHours);
    this.orderingHoursButton = (Button) this.findViewById(R.id.btnOrderingHours);
    this.deliveryHoursButton = (Button) this.findViewById(R.id.btnDeliveryHours);
    this.deliveryText = (TextView) this.findViewById(R.id.tvStoreDetailIsDelivery);
    this.pickupText = (TextView) this.findViewById(R.id.tvStoreDetailIsPickup);
    this.pickupMilesText = (TextView) this.findViewById(R.id.tvStoreDetailPickupMiles);
    this.deliveryMilesText = (TextView) this.findViewById(R.id.tvStoreDetailDeliveryMiles);
    this.deliveryMaxCashText = (TextView) this.findViewById(R.id.tvStoreDetailDeliveryMaxCash);
    this.pickupMaxCashText = (TextView) this.findViewById(R.id.tvStoreDetailPickupMaxCash);
    this.appFriendlyText = (TextView) this.findViewById(R.id.tvStoreDetailAppFriendly);
    this.deliveryMinimumText = (TextView) this.findViewById(R.id.tvStoreDetailDeliveryMinimum);
    this.cashAndDistanceLayout = (RelativeLayout) this.findViewById(R.id.cashAndDistanceLayout);
    this.cashImage = (ImageView) this.findViewById(R.id.cash_image);
    this.storeImageButton = (ImageButton) this.findViewById(R.id.btnStoreImage);
    this.creditCardImage1 = (ImageView) this.findViewById(R.id.credit_cards_image_1);
    this.creditCardImage2 = (ImageView) this.findViewById(R.id.credit_cards_image_2);
    this.creditCardImage3 = (ImageView) this.findViewById(R.id.credit_cards_image_3);
    this.creditCardImage4 = (ImageView) this.findViewById(R.id.credit_cards_image_4);
    this.cashAndCreditCardsLayout = (RelativeLayout) this.findViewById(R.id.llStoreDetailCashAndCreditCards);
    this.dropOffIndicator = this.findViewById(R.id.store_detail_drop_off_indicator);
    this.notifyByEmailLayout = (RelativeLayout) this.findViewById(R.id.locator_store_notifyByEmailLayout);
    this.storeNumberText = (TextView) this.findViewById(R.id.tvLocatorStoreDetailStoreNumber);
    this.cellPhoneImage = (ImageView) this.findViewById(R.id.cell_phone_image);
    this.favoriteLabel = (TextView) this.findViewById(R.id.store_detail_remove_favorites_label);
    this.starImage = (ImageView) this.findViewById(R.id.store_detail_star_image);
    this.starView = this.findViewById(R.id.store_detail_star_image);

    // A non-null favoriteStore link marks the store as a favorite: black star with the remove
    // label, otherwise the outline star with the add label.
    if (this.store.favoriteStore != null)
    {
      this.starImage.setBackgroundResource(R.drawable.star_black);
      this.favoriteLabel.setText(removeFavoriteLabel);
    }
    else
    {
      this.starImage.setBackgroundResource(R.drawable.star);
      this.favoriteLabel.setText(addFavoriteLabel);
    }

    // Prints up to two decimals with no trailing zeros. For example, 5.0 gives "5", 3.5 gives
    // "3.5" and 1.256 gives "1.26".
    DecimalFormat decimalFormatter = new DecimalFormat("0.##");

    this.storeNameText.setText(this.store.name);
    this.storeStreetText.setText(this.store.streetAddress);
    this.storeCityText.setText(this.store.city + ", " + this.store.state + " " + this.store.zipCode);
    this.storePhoneText.setText(this.store.phoneNumber);

    // The store key is shown through the translated "Store #%s" pattern.
    this.storeNumberText.setText(String.format(Localizer.translate("Store #%s", "Store #%s"), this.store.key));

    // For stores without online ordering, the ordering details are made INVISIBLE, which keeps
    // their space in the layout, and the notify-by-email option is shown instead.
    if (!this.store.onlineOrders)
    {
      this.selectStoreLayout.setVisibility(View.INVISIBLE);
      this.appFriendlyText.setVisibility((View.INVISIBLE));
      this.cashAndDistanceLayout.setVisibility((View.INVISIBLE));
      this.cashAndCreditCardsLayout.setVisibility((View.INVISIBLE));
      this.notifyByEmailLayout.setVisibility(View.VISIBLE);
    }

    // Disable the Select button if this is the current store
    // or the app is limited to a single store.
    this.selectStoreButton.setEnabled(!this.store.key.equals(this.currentStore.key) &&
                                      SettingsStore.getInstance().getSingleStoreKey() == null);
    // The same key test that disables the Select button also picks the transparent icon when this
    // store is already the current one.
    if (!this.store.key.equals(this.currentStore.key))
    {
      // Different Store
      this.cellPhoneImage.setImageBitmap(Utilities.getInstance().loadBitmapFromResource("app_friendly_list_icon.png"));
    }
    else
    {
      // Same store - transparent icon
      this.cellPhoneImage.setImageBitmap(Utilities.getInstance().loadBitmapFromResource("app_friendly_list_icon_transparent.png"));
    }
    // Delivery, pickup, cash, card and drop-off details are filled only for online-ordering
    // stores; the other stores keep the hidden layout set above.
    if (this.store.onlineOrders)
    {
      this.deliveryText.setText(this.store.canDeliver ? Localizer.translate("YES", "YES") : Localizer.translate("NO", "NO"));
      if (this.store.canDeliver)
      {
        // Distances over 999 are shown as "Unlimited". For example, 1000 gives "Unlimited", while
        // 999 gives "999 mi." and 2.5 gives "2.5 mi.".
        this.deliveryMilesText.setText(this.store.deliveryDistance > 999 ? Localizer.translate("Unlimited", "Unlimited") : String.format("%s mi.", decimalFormatter.format(this.store.deliveryDistance)));
        this.deliveryMaxCashText.setText(SessionManager.formatPrice(this.store.deliveryMaxCashOrder));
        this.deliveryMinimumText.setText(SessionManager.formatPrice(this.store.deliveryMinimum));
      }
      else
      {
        // Stores that don't deliver show "--" in all three delivery fields instead of values.
        this.deliveryMilesText.setText("--");
        this.deliveryMaxCashText.setText("--");
        this.deliveryMinimumText.setText("--");
      }

      // Pickup is always reported as available for online-ordering stores. The pickup distance
      // uses the same 999 cut-off as delivery.
      this.pickupText.setText(Localizer.translate("YES", "YES"));
      this.pickupMilesText.setText(this.store.cashPickupDistance > 999 ? Localizer.translate("Unlimited", "Unlimited") : String.format("%s mi.", decimalFormatter.format(this.store.cashPickupDistance)));
      this.pickupMaxCashText.setText(SessionManager.formatPrice(this.store.maxCashOrder));
      // The cash icon is hidden only when the store refuses cash; otherwise it keeps the layout's
      // visibility.
      if (!this.store.cashOrders)
      {
        this.cashImage.setVisibility(View.INVISIBLE);
      }

      ImageView[] cardViews = {this.creditCardImage1, this.creditCardImage2,
                               this.creditCardImage3, this.creditCardImage4};
      // All four card slots are handed to OrderHelper in order, which fills them from this store.
      OrderHelper.showCardImages(cardViews, this.store);

      // The drop-off indicator is only ever turned on here, never hidden, so its default comes
      // from the layout.
      if (store.canDropOff)
      {
        dropOffIndicator.setVisibility(View.VISIBLE);
      }
    }

    // The photo button appears only for a non-null, non-empty image name; imageButtonPressed
    // repeats the same test.
    if (this.store.imageName != null && !this.store.imageName.equals(""))
    {
      this.storeImageButton.setVisibility(View.VISIBLE);
    }
    this.populateHoursRows();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    this.favoriteStarFlyView = null;
    this.unfavoriteStarFlyView = null;
  }

  /**
   * Builds three tables of seven rows each (days 1 through 7) for store, ordering and delivery
   * hours. The containers are new on each resume, so rows never pile up. Inflating with a null
   * parent means the row's root layout_ attributes are dropped, and addView applies default layout
   * params.
   */
  private void populateHoursRows()
  {
    // Populate the Store Hours
    int day;
    for (day = 1; day < 8; ++day)
    {
      LinearLayout row = (LinearLayout) this.layoutInflater.inflate(R.layout.locator_store_detail_weekday_hours, null);
      this.storeHoursContainer.addView(row);
      this.bindHoursRow(row, day, ApptWindowPolicy.STORE_HOURS);
    }

    // Populate the Ordering Hours
    for (day = 1; day < 8; ++day)
    {
      LinearLayout row = (LinearLayout) this.layoutInflater.inflate(R.layout.locator_store_detail_weekday_hours, null);
      this.orderingHoursContainer.addView(row);
      this.bindHoursRow(row, day, ApptWindowPolicy.ORDERING_HOURS);
    }
    // Populate the delivery Hours
    for (day = 1; day < 8; ++day)
    {
      LinearLayout row = (LinearLayout) this.layoutInflater.inflate(R.layout.locator_store_detail_weekday_hours, null);
      this.deliveryHoursContainer.addView(row);
      this.bindHoursRow(row, day, ApptWindowPolicy.DELIVERY_HOURS);
    }
  }

  /**
   * Returns to the store list view 
   * @param v
   */
  public void onStoresClick(View v)
  {
    // Finishing returns to whichever activity started this one in the tab group.
    this.finish();
  }

  /**
   * Returns to the locator view.
   */
  final void returnToLocator()
  {
    // LocatorActivity.instance is a reference that may itself be null or may have lost its
    // activity; both cases skip the state update and just finish.
    LocatorActivity lActivity = LocatorActivity.instance == null ? null : LocatorActivity.instance.get();
    if (lActivity != null)
    {
      lActivity.locatorState = LocatorState.RETURNING;
      lActivity.locationMode = LocationMode.DEFAULT;
    }
    this.finish();
  }

  /**
   * Shows a loading dialog
   */
  final void showLoadingDialog()
  {
    // The dialog is shown on the parent activity and kept in loadingDialog so later callbacks can
    // dismiss it.
    this.loadingDialog = Utilities.getInstance().showInProgressDialog(this.getParent(),
        Localizer.translate("Loading Store Data...", "Loading Store Data..."));
  }

  /**
   * Every shown caller passes this.store, so storeEntity and the store given to switchToStore
   * below are the same object.
   */
  private void switchCurrentOrderToStore(StoreEntity storeEntity)
  {
    Logger.logVerbose("StoreDetailActivity.attemptSwitchCurrentOrderToStore");

    final OrderEntity currentOrder = SessionManager.getCurrentOrder();
    final StoreEntity currentStore = currentOrder.store;

    // The conflict checker compares the current order and its store against the new store and
    // posts a ConflictResult in msg.obj. Any result other than cancelled goes ahead with the
    // switch.
    OrderConflictChecker.checkSwappedStores(currentOrder, currentStore, storeEntity, this, new WeakActivityHandler(this)
    {
      @Override
      public void handleActivityMessage(Message msg)
      {
        ConflictResult conflictResult = (ConflictResult) msg.obj;
        if (conflictResult != ConflictResult.OrderConflictResultCancelled)
        {
          StoreDetailActivity.this.showLoadingDialog();
          // switchToStore takes a success callback and then a failure callback. Both post their
          // work through runOnUiThread because they dismiss the dialog and may change tabs.
          OrderStoreHelper.switchToStore(StoreDetailActivity.this.store, new Handler.Callback()
          {
            @Override
            public boolean handleMessage(Message msg)
            {
              StoreDetailActivity.this.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  StoreDetailActivity.this.loadingDialog.dismiss();
                  StoreDetailActivity.this.refreshLabel(null);

                  boolean isHandled = false;
                  // On tab index 0 with an empty order, the success path opens MyOrderActivity in
                  // the tab group. In every other case it returns to the locator.
                  if (TabBarActivity.getCurrentTabIndex() == 0 && OrderHelper.isOrderEmpty(SessionManager.getCurrentOrder()))
                  {
                    Intent i = new Intent(StoreDetailActivity.this, MyOrderActivity.class);
                    TabGroupActivity tabGroupActivity = (TabGroupActivity) StoreDetailActivity.this.getParent();
                    tabGroupActivity.switchTab("MyOrderActivity", i);
                    isHandled = true;
                  }

                  if (!isHandled)
                  {
                    // Switch (back) to locator activity.
                    StoreDetailActivity.this.returnToLocator();
                  }
                }
              });
              return false;
            }
          }, new Handler.Callback()
          {
            @Override
            public boolean handleMessage(Message msg)
            {
              StoreDetailActivity.this.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  StoreDetailActivity.this.loadingDialog.dismiss();
                  // On failure the user stays on this screen: the dialog is closed and the
                  // unavailable-menu report is shown.
                  OrderStoreHelper.reportStoreMenuUnavailable();
                }
              });
              return false;
            }
          });
        }
      }
    });
  }

  /**
   * ApptWindow fills the two HoursRange objects as out-values for the chosen hours type. An
   * unknown type leaves both at 0, which shows "Closed".
   */
  private void bindHoursRow(LinearLayout row, int dayOfWeek, int hoursType)
  {
    TextView hoursText = (TextView) row.findViewById(R.id.tvLocatorStoreDetailHours);
    TextView weekdayText = (TextView) row.findViewById(R.id.tvLocatorStoreDetailWeekday);

    String dayName = ApptWindow.getDayName(dayOfWeek);
    weekdayText.setText(Localizer.translate(dayName, dayName));

    String closedString = Localizer.translate("Closed", "Closed");

    HoursRange startTime = new HoursRange();
    HoursRange stopTime = new HoursRange();

    if (hoursType == ApptWindowPolicy.STORE_HOURS)
    {
      ApptWindow.getOpenHours(store, dayOfWeek, startTime, stopTime);
    }
    else if (hoursType == ApptWindowPolicy.ORDERING_HOURS)
    {
      ApptWindow.getOrderHours(store, dayOfWeek, startTime, stopTime);
    }
    else if (hoursType == ApptWindowPolicy.DELIVERY_HOURS)
    {
      ApptWindow.getDeliveryHours(store, dayOfWeek, startTime, stopTime);
    }

    String status;
    // Both values being 0 means closed that day. Otherwise a full-day span shows "24 Hours", and
    // any other span shows "start to stop" in 12-hour form.
    if (startTime.value != 0 || stopTime.value != 0)
    {
      if (ApptWindow.isFullDay(startTime.value, stopTime.value))
      {
        status = Localizer.translate("24 Hours", "24 Hours");
      }
      else
      {
        status = String
            .format(Localizer.translate("%s to %s", "%s to %s"),
                ApptWindow.formatTime12h(startTime.value),
                ApptWindow.formatTime12h(stopTime.value));
      }
    }
    else
    {
      status = closedString;
    }

    hoursText.setText(status);
  }

  // region Event Handlers

  /**
   * Event triggered when the user requests directions from the store detail view.
   * @param v
   */
  public void onDirectionsClick(View v)
  {
    Utilities.getInstance().openMapDirections(this, this.store);
  }

  //region onCallClick event
  /**
   * Event triggered when the user clicks to call the store from store detail view.
   * @param v
   *           Android view handle.
   */
  public void onCallClick(View v)
  {
    Logger.logVerbose("onCallClick event triggered.");
    Utilities.getInstance().callStore(this.tabGroup, this.store);
  }

  //endregion onCallClick event

  public void notifyMeAction(View v)
  {
    // Starts empty so the order-settings email is used only when order.settings exists.
    String email = "";
    OrderEntity order = SessionManager.getCurrentOrder();
    if (order.settings != null)
    {
      email = order.settings.customerEmail;
    }
    // The email from the order settings is preferred. The session settings' customer email is
    // used only when that is empty.
    if (email.equals(""))
    {
      email = SessionManager.getSettings().customerEmail;
    }
    // Fixed request type passed to the email-notify dialog together with the store key.
    String orderType = "WhenStoreAcceptsOrders";
    Utilities.getInstance().showEmailNotifyDialog(this.getParent(), email, this.store.key, orderType);
  }

  /**
   * The three hour-tab handlers mark one split button as pressed (using the left, middle or right
   * drawable by position). They show only its container and set the other two to GONE so they take
   * no space.
   */
  public void onStoreHoursClick(View v)
  {
    this.storeHoursButton.setBackgroundResource(R.drawable.split_button_left_pressed);
    this.orderingHoursButton.setBackgroundResource(R.drawable.split_button_normal);
    this.deliveryHoursButton.setBackgroundResource(R.drawable.split_button_right_normal);
    this.storeHoursContainer.setVisibility(View.VISIBLE);
    this.orderingHoursContainer.setVisibility(View.GONE);
    this.deliveryHoursContainer.setVisibility(View.GONE);
  }

  public void onOrderingHoursClick(View v)
  {
    this.storeHoursButton.setBackgroundResource(R.drawable.split_button_left_normal);
    this.orderingHoursButton.setBackgroundResource(R.drawable.split_button_pressed);
    this.deliveryHoursButton.setBackgroundResource(R.drawable.split_button_right_normal);
    this.storeHoursContainer.setVisibility(View.GONE);
    this.orderingHoursContainer.setVisibility(View.VISIBLE);
    this.deliveryHoursContainer.setVisibility(View.GONE);
  }

  public void onDeliveryHoursClick(View v)
  {
    this.storeHoursButton.setBackgroundResource(R.drawable.split_button_left_normal);
    this.orderingHoursButton.setBackgroundResource(R.drawable.split_button_normal);
    this.deliveryHoursButton.setBackgroundResource(R.drawable.split_button_right_pressed);
    this.storeHoursContainer.setVisibility(View.GONE);
    this.orderingHoursContainer.setVisibility(View.GONE);
    this.deliveryHoursContainer.setVisibility(View.VISIBLE);

  }

  // add/remove favorite store
  public void addFavoriteStoreAction(View v)
  {
    // Both fly stars are created before the direction is known because adding and removing animate
    // different views. Each star is 24dp square and sits at starView's screen position, raised by
    // 26dp.
    Resources r = this.getResources();
    float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
    float offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, r.getDisplayMetrics());
    int[] xy = new int[2];
    this.starView.getLocationOnScreen(xy);
    if (this.unfavoriteStarFlyView == null)
    {
      final RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.store_detail_view_main_layout);
      this.unfavoriteStarFlyView = new StarView(this, this, (byte) 0);
      final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Passing 0 as the subject leaves CENTER_IN_PARENT unset, so the margins set below place the
      // star from the layout's top-left corner.
      lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
      this.unfavoriteStarFlyView.setLayoutParams(lp);
      mainLayout.addView(this.unfavoriteStarFlyView);
      // The params object is changed in place after addView. The view is only laid out after this
      // handler returns, so it uses these sizes and margins.
      this.unfavoriteStarFlyView.getLayoutParams().width = (int) height;
      this.unfavoriteStarFlyView.getLayoutParams().height = (int) height;
      final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.unfavoriteStarFlyView.getLayoutParams();
      p.leftMargin = xy[0];
      p.topMargin = xy[1] - (int) offsetY;
    }

    if (this.favoriteStarFlyView == null)
    {
      // create a new star and add to the view
      final RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.store_detail_view_main_layout);
      this.favoriteStarFlyView = new StarView(StoreDetailActivity.this, this);
      final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
      this.favoriteStarFlyView.setLayoutParams(lp);
      mainLayout.addView(this.favoriteStarFlyView);
      this.favoriteStarFlyView.getLayoutParams().width = (int) height;
      this.favoriteStarFlyView.getLayoutParams().height = (int) height;
      final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.favoriteStarFlyView.getLayoutParams();
      p.leftMargin = xy[0];
      p.topMargin = xy[1] - (int) offsetY;
    }

    // Adding is optimistic: the local database, lastUpdateDate, label and animation change at
    // once, then the server call follows. Its success handler does nothing, and its failure
    // handler only shows a warning.
    if (this.store.favoriteStore == null)
    {
      // Add to the local database
      EntityService es = EntityService.getInstance();
      es.addFavoriteStore(this.store, false);
      SessionManager.lastUpdateDate = new Date();

      // Update the label
      this.favoriteLabel.setText(removeFavoriteLabel);

      animateStar(false);

      // Add to remote
      AccountSync.addFavoriteStore(this.store, new WeakActivityHandler(this)
      {

        @Override
        public void handleActivityMessage(Message msg)
        {
        }
      }, new WeakActivityHandler(this)
      {

        @Override
        public void handleActivityMessage(Message msg)
        {
          Utilities.getInstance().showAlertMessage(StoreDetailActivity.this.getParent(),
              Localizer.translate("Warning", "Warning"),
              Localizer.translate("Unable to add favorite store to your account.", "Unable to add favorite store to your account."));
        }
      });
    }
    else
    {
      // Delete from the remote server
      AccountSync.removeFavoriteStore(this.store.favoriteStore, new WeakActivityHandler(this)
      {

        @Override
        public void handleActivityMessage(Message msg)
        {
          StoreDetailActivity.this.favoriteLabel.setText(StoreDetailActivity.addFavoriteLabel);
          StoreDetailActivity.this.animateStar(true);

        }
      }, new WeakActivityHandler(this)
      {

        @Override
        public void handleActivityMessage(Message msg)
        {
          Utilities.getInstance().showAlertMessage(StoreDetailActivity.this.getParent(),
              Localizer.translate("Warning", "Warning"),
              Localizer.translate("Unable to remove favorite store from your account.", "Unable to remove favorite store from your account."));
        }
      });
    }
  }

  /**
   * Loads the XML animation set and replaces children by index: 1, 2 and 3 when reversed, and 1
   * and 3 going forward, where child 2 stays as defined in the XML. Both XML sets therefore need
   * at least four children.
   */
  private void animateStar(boolean reverse)
  {
    Logger.logVerbose("animatePath " + (reverse ? "reverse" : " normal"));
    int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
    int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
    int[] xy = new int[2];
    this.starView.getLocationOnScreen(xy);
    // Horizontal travel is a fifth of the screen width plus 24dp. For example, 1080 px wide at
    // density 3 gives 216 + 72 = 288 px.
    int endX = screenWidth / 5 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, this.getResources().getDisplayMetrics());
    // Vertical travel is the distance from the star down to the screen bottom. For example, height
    // 1920 with the star at y 400 gives 1520, plus offsetY gives 1620 px.
    int startY = screenHeight - xy[1];
    int offsetY = +100;
    if (reverse)
    {
      AnimationSet as = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.star_animation_reversed);
      // Reverse path: the horizontal move runs over 0–1000 ms, the vertical rise over 0–600 ms,
      // and the final 100 px settle over 600–1000 ms, so all three end together.
      TranslateAnimation ta = new TranslateAnimation(-endX, 0, 0, 0);
      ta.setDuration(1000);
      as.getAnimations().set(1, ta);
      // second step - animate the y axis
      ta = new TranslateAnimation(0, 0, startY + offsetY, 0);
      ta.setDuration(600);
      ta.setStartOffset(0);
      as.getAnimations().set(2, ta);
      // final position - ease in to final destination
      ta = new TranslateAnimation(0, 0, -100, 0);
      ta.setDuration(400);
      ta.setStartOffset(600);
      as.getAnimations().set(3, ta);

      // The reverse animation can start from a server callback after onPause has cleared the fly
      // view, so a missing view skips the animation.
      if (this.unfavoriteStarFlyView == null)
      {
        return;
      }
      this.unfavoriteStarFlyView.startAnimation(as);
    }
    else
    {
      AnimationSet as = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.star_animation);
      // Forward path: the horizontal move runs over 0–1000 ms and the drop over 400–1000 ms, so
      // both finish at one second.
      TranslateAnimation ta = new TranslateAnimation(0, -endX, 0, 0);
      ta.setDuration(1000);
      as.getAnimations().set(1, ta);
      // second step - animate the y axis
      ta = new TranslateAnimation(0, 0, 0, startY + offsetY);
      ta.setDuration(600);
      ta.setStartOffset(400);
      as.getAnimations().set(3, ta);

      if (this.favoriteStarFlyView == null)
      {
        return;
      }
      this.favoriteStarFlyView.startAnimation(as);
    }

  }

  public void imageButtonPressed(View v)
  {
    String storePhotoName = this.store.imageName;
    if (storePhotoName != null && (!storePhotoName.equals("")))
    {
      // The image viewer gets the photo name and the store name as extras.
      Intent i = new Intent(StoreDetailActivity.this, LocationImageViewActivity.class);
      i.putExtra("StorePhotoName", storePhotoName);
      i.putExtra("StoreName", this.store.name);
      StoreDetailActivity.this.startActivity(i);
    }
  }

  /**
   * Event triggered when the user selects this store.
   * @param v
   *           Android view handle
   */

  // Refresh the store data before checking the selection alert.
  public void onSelectStoreClick(View v)
  {
    // The callback never reads msg. Once the refresh reports back, it closes the dialog and reads
    // the selection alert from this.store.
    this.showLoadingDialog();
    OrderStoreHelper.refreshStoreData(this.store, new Handler.Callback()
    {

      @Override
      public boolean handleMessage(Message msg)
      {
        StoreDetailActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            StoreDetailActivity.this.loadingDialog.dismiss();

            // A blank or whitespace-only alert skips the confirmation and selects the store at
            // once.
            if (StoreDetailActivity.this.store.selectionAlert.trim().length() == 0)
            {
              // In settings mode the current store is set first. The order switches only if it has
              // no items and the new-order store source is 0; otherwise the user goes back to the
              // locator.
              if (StoreDetailActivity.this.isCurrentStoreForSettings)
              {
                // Set the current store, then switch the order or get back to the locator page.
                OrderStoreHelper.setCurrentStore(StoreDetailActivity.this.store);

                if (SessionManager.getCurrentOrder().orderItems.size() == 0 &&
                    LegacySettings.getStoreSourceForNewOrder() == 0)
                {
                  switchCurrentOrderToStore(StoreDetailActivity.this.store);
                }
                else
                {
                  returnToLocator();
                }

                return;
              }
              switchCurrentOrderToStore(StoreDetailActivity.this.store);
            }
            else
            {
              // The proceed listener repeats the same selection logic after closing the
              // confirmation dialog. Only this listener is passed, so Cancel triggers none of it.
              View.OnClickListener proceed = new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  if (StoreDetailActivity.this.selectionAlertDialog != null)
                  {
                    StoreDetailActivity.this.selectionAlertDialog.dismiss();
                  }

                  if (StoreDetailActivity.this.isCurrentStoreForSettings)
                  {
                    // Set the current store, then switch the order or get back to the locator page.
                    OrderStoreHelper.setCurrentStore(StoreDetailActivity.this.store);

                    if (SessionManager.getCurrentOrder().orderItems.size() == 0 &&
                        LegacySettings.getStoreSourceForNewOrder() == 0)
                    {
                      switchCurrentOrderToStore(StoreDetailActivity.this.store);
                    }
                    else
                    {
                      returnToLocator();
                    }

                    return;
                  }

                  switchCurrentOrderToStore(StoreDetailActivity.this.store);
                }
              };

              // The dialog is kept in selectionAlertDialog so proceed can close it. It is shown on
              // the tab group with the store's alert text as the message.
              StoreDetailActivity.this.selectionAlertDialog = Utilities.getInstance().showConfirmDialog(StoreDetailActivity.this.tabGroup,
                  Localizer.translate("Store Selection Warning", "Store Selection Warning"),
                  StoreDetailActivity.this.store.selectionAlert,
                  Localizer.translate("Proceed", "Proceed"),
                  Localizer.translate("Cancel", "Cancel"),
                  proceed);
            }
          }
        });
        return false;
      }
    });
  }

  //endregion Event Handlers
}
