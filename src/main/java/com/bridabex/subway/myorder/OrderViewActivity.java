/*
 * Shows the current order in a tab and lets the user edit, delete, reprice and check it out,
 * keeping the shared session order and its storage in step with the screen. onResume sets the
 * layout and posts loadOrder. loadOrder purges broken items, waits while the order is busy, then
 * posts buildOrderViews, which inflates rows for the current item, the other items and the totals.
 * buildOrderViews ends by validating the order, requesting adjustments on a background
 * OverlayThread whose results go to adjustmentHandler, and filling the totals through
 * updateTotals. Click handlers change SessionManager state, save through the DAOs and rebuild the
 * views, and a local broadcast receiver asks for new adjustments while the screen is visible.
 */
package com.bridabex.subway.myorder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.OverlayThread;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.dao.BuildCommandDao;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.dao.OrderComboEntityDao;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.BuildCommandEntity;
import com.bridabex.subway.entities.OrderDiscountEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.checkout.CustomerType;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.OrderDetailValue;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.ConnectionState;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.ResponseCallback;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.utility.CheckoutIntentFactory;
import com.bridabex.subway.utility.ItemDescriptionFormatter;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.SICWarningActivity;
import com.bridabex.subway.utility.UiHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderViewActivity extends SubwayActivity
{
  /**
   * Static, so every instance shares it. onResume sets it true and onPause sets it false, and the
   * broadcast receiver reads it so updates are acted on only while this screen is in front.
   */
  static boolean                  isVisible            = false;
  /**
   * Gates the warning screen in onResume. The check sets it back to true after each pass, so a
   * false value suppresses the warning for one resume only.
   */
  public static boolean           showSicWarning       = true;
  /**
   * Display density from Utilities, used to turn dp sizes into pixels when shifting meal labels
   * and resizing the item image. For example, 10 dp at density 1.5 becomes (int)(15 + 0.5) = 15
   * px.
   */
  float                           density;
  LayoutInflater                  inflater;
  OrderGroupActivity              parentGroup;
  /**
   * Passed to OrderHelper.requestOrderAdjustments. validateAndRequestAdjustments resets it to null
   * before each background request.
   */
  JSONArray                       orderAdjustments;
  /**
   * When true, every value label shows calories with a " cal" suffix and green text instead of a
   * "$" price. selectPrice and selectCalories toggle it, and each rebuild reads it.
   */
  boolean                         caloriesMode         = false;
  /**
   * Two fixed decimals for all "$" labels, so 3.5 shows as 3.50 and 12 as 12.00.
   */
  DecimalFormat                   priceFormat          = new DecimalFormat("0.00");
  /**
   * Drives updateEditModeViews and decides whether the pass over tagged rows expands or collapses
   * them.
   */
  private boolean                 editMode             = false;
  EditText                        tipEditText;
  ImageView                       helpImage;
  private OrderSummaryLayout      ordersListView;
  private Button                  deleteButton;
  private Button                  doneButton;
  private View                    topPanel;
  private Button                  checkoutButton;
  private Button                  addButton;
  private TextView                calorieButton;
  private TextView                priceButton;
  private TextView                totalPriceView;
  private Button                  calculateButton;
  LinearLayout                    orderContentLayout;
  private EditText                promoCodeField;
  private TextView                promoCodeMessage;
  /**
   * Adjustment reply read by updateTotals. While it is null, the tax and total rows are hidden,
   * the calculate button is shown and the promo message stays empty.
   */
  JSONObject                      couponsJson          = null;
  Dialog                          dialog;
  /**
   * Saves a typed tip when the tip field loses focus. It is built once in onCreate and attached
   * again on every updateTotals call.
   */
  View.OnFocusChangeListener      tipFocusListener;
  /**
   * Registered in onResume and unregistered in onPause, so each resume creates and registers a
   * fresh receiver.
   */
  private BroadcastReceiver       orderReceiver;
  /**
   * Message 1 reruns loadOrder, and loadOrder uses it to poll while the order is busy.
   */
  public Handler                  uiHandler;
  /**
   * Receives the results of every adjustments request. onCreate builds it from this activity and
   * its parent group.
   */
  private Handler                 adjustmentHandler;
  /**
   * Answers the delete-order confirmation raised by onButtonDeleteClick. Only message 0 acts: it
   * deletes every item from storage, empties the in-memory list, drops the current item, deletes
   * the order row, starts a fresh order, zeroes the tab badge and switches back to the menu tab.
   * Any other message leaves the order untouched.
   */
  private Handler                 deleteHandler        = new Handler()
                                                       {
                                                         @Override
                                                         public void handleMessage(Message msg)
                                                         {
                                                           if(msg.what == 0)
                                                           {
                                                             // Each item is deleted through deleteOrderItem,
                                                             // which detaches it from the order first. The list
                                                             // is cleared only after the loop, so the iteration
                                                             // is not disturbed.
                                                             for(OrderItemEntity orderItem : SessionManager
                                                                 .getCurrentOrder().orderItems)
                                                             {
                                                               deleteOrderItem(orderItem);
                                                             }
                                                             SessionManager.getCurrentOrder().orderItems.clear();

                                                             SessionManager.currentOrderItem = null;
                                                             new OrderEntityDao().delete(SessionManager.getCurrentOrder());
                                                             // A fresh order replaces the deleted one, so
                                                             // SessionManager.getCurrentOrder never hands the
                                                             // screens a deleted record.
                                                             SessionManager.startNewOrder(true);
                                                             TabBarActivity.setOrderCount(0);

                                                             Intent intent = new Intent(OrderViewActivity.this,
                                                                 MyOrderActivity.class);
                                                             ((TabGroupActivity) getParent()).switchTab(
                                                                 MyOrderActivity.class.getSimpleName(), intent);
                                                           }
                                                         }
                                                       };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The parent must be an OrderGroupActivity. The cast here and the later dialogs and checkout
    // launches depend on it.
    parentGroup = (OrderGroupActivity) getParent();
    // Built before any request can run, because validateAndRequestAdjustments and onCheckoutClick
    // pass this handler into every adjustments request.
    adjustmentHandler = new OrderAdjustmentHandler(this, parentGroup);

    this.uiHandler = new Handler()
    {
      @Override
      public void handleMessage(Message message)
      {
        switch(message.what)
        {
          case 1:
            loadOrder();
            break;
        }
      }
    };

    this.tipFocusListener = new View.OnFocusChangeListener()
    {
      public void onFocusChange(View view, boolean hasFocus)
      {
        // Only leaving the field commits the tip. Text that does not parse, such as an empty
        // field, returns early, so the order keeps its old tip and nothing is saved or
        // recalculated.
        if(!hasFocus)
        {
          OrderEntity order = SessionManager.getCurrentOrder();
          try
          {
            order.tipTotal = Double.parseDouble(((TextView) view).getText().toString());
          }
          catch(NumberFormatException e)
          {
            return;
          }
          // Recalculation runs before saving so the stored totals include the new tip.
          // updateTotals then redraws the labels from those totals.
          OrderHelper.recalculateOrder(order);
          new OrderEntityDao().save(order);
          updateTotals();
        }
      }
    };
  }

  @Override
  public void onResume()
  {
    // The layout is set again on every resume because onStop unbinds the whole view tree. Every
    // findViewById in loadOrder and updateTotals depends on this fresh layout.
    setContentView(R.layout.order_main);
    Localizer.getInstance().translateActivity(this);
    super.onResume();
    isVisible = true;

    // The warning screen appears only when all of these hold: SIC changes are enabled, the SIC
    // count reports ConnectionState.UNAVAILABLE, the warning is not disabled in settings, and
    // showSicWarning is true.
    if(SettingsStore.getInstance().isEnableSicChanges()
        && OrderStoreHelper.getSicCount() == ConnectionState.UNAVAILABLE)
    {
      if(SettingsStore.getInstance().isDisableSicWarning() == false && showSicWarning)
      {
        Intent intent = new Intent(OrderViewActivity.this, SICWarningActivity.class);
        intent.putExtra("ActivityName", "OrderViewActivity");
        startActivity(intent);
      }
      showSicWarning = true;
    }

    // With SIC changes enabled, the order is saved against store changes on an OverlayThread. The
    // callback is empty, so nothing here waits for that result.
    if(SettingsStore.getInstance().isEnableSicChanges())
    {
      checkAndLoadSicUpdateWithOverlay(new ResponseCallback()
      {
        @Override
        public void onResult(Object result, Object error)
        {
        }
      });
    }

    // loadOrder is posted rather than called, so it runs after onResume returns and the freshly
    // set layout is attached.
    new Handler().post(new Runnable()
    {
      public void run()
      {
        loadOrder();
      }
    });

    // Both actions arrive as local broadcasts through LocalBroadcastManager. Each one triggers a
    // new adjustments request without the checkout validation.
    IntentFilter ordersentFilter = new IntentFilter();
    ordersentFilter.addAction("com.bridabex.subway.myorder.MyOrderActivity.action.SIC_RECEIVED");
    ordersentFilter.addAction("com.bridabex.subway.myorder.MyOrderActivity.action.STORE_UPDATE_RECEIVED");
    ordersentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    orderReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Sticky replays are ignored so only fresh broadcasts count, and the static visibility
        // flag keeps a paused screen from making requests.
        if(isVisible && this.isInitialStickyBroadcast() == false)
        {
          validateAndRequestAdjustments(false);
        }
      }
    };

    LocalBroadcastManager.getInstance(this).registerReceiver(orderReceiver, ordersentFilter);

  }

  /**
   * The callback runs right after saveOrderChanges returns, on the OverlayThread and not on the UI
   * thread.
   */
  public final void checkAndLoadSicUpdateWithOverlay(final ResponseCallback callback)
  {
    Logger.logVerbose("OrderViewActivity.checkAndLoadSicUpdateWithOverlay");

    new OverlayThread("SubwayActivity - checkSICUpdate", this)
    {
      @Override
      public void run()
      {
        OrderStoreHelper.saveOrderChanges(SessionManager.getCurrentOrder(), OrderViewActivity.this);
        callback.onResult(null, null);
      }
    }.start();

  }

  /**
   * Runs after each resume and again from uiHandler message 1. Items to drop are gathered into
   * orderItemlist and removed only after the scan, because removing from orderItems inside the
   * for-each loop would throw a ConcurrentModificationException.
   */
  public final void loadOrder()
  {

    if(SessionManager.getCurrentOrder().orderItems != null)
    {
      // collect broken order items and drop incomplete combos before showing the order
      List<OrderItemEntity> orderItemlist = new ArrayList<OrderItemEntity>();
      for(OrderItemEntity orderItem : SessionManager.getCurrentOrder().orderItems)
      {
        // An item with no menu items has nothing to draw and is dropped outright. The continue
        // skips the checks below, which read index 0.
        if(orderItem.orderMenuItems.size() == 0)
        {
          orderItemlist.add(orderItem);
          continue;
        }

        // A combo with fewer than two entries is deleted from storage and unlinked, and the menu
        // item is saved without it. This keeps buildOrderViews, which reads the second combo
        // entry, from meeting a one-entry combo.
        if((orderItem.orderMenuItems.get(0).orderCombo != null)
            && (orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems != null)
            && (orderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.size() < 2))
        {
          new OrderComboEntityDao().delete(orderItem.orderMenuItems.get(0).orderCombo);
          orderItem.orderMenuItems.get(0).orderCombo = null;
          new OrderMenuItemDao().save(orderItem.orderMenuItems.get(0));
        }

        if(OrderHelper.hasSingleSandwich(orderItem) || OrderHelper.isSingleMenuItem(orderItem))
        {
          // A sandwich or single item without a variant cannot be used. Its menu item is always
          // deleted from storage. If it is the first menu item of the current order item, the
          // whole order item is dropped; otherwise only that entry leaves the list, and an order
          // item left without menu items is dropped as well.
          if(orderItem.orderMenuItems.get(0).menuItemVariant == null)
          {
            new OrderMenuItemDao().delete(orderItem.orderMenuItems.get(0));
            if(SessionManager.currentOrderItem != null
                && SessionManager.currentOrderItem.orderMenuItems.get(0) == orderItem.orderMenuItems.get(0))
            {
              orderItemlist.add(orderItem);
            }
            else
            {
              orderItem.orderMenuItems.remove(0);
              if(orderItem.orderMenuItems.size() == 0)
              {
                orderItemlist.add(orderItem);
              }
            }
          }
        }
      }
      // Each collected item is deleted from storage and removed from the order. If it was the
      // current item, the first remaining item becomes current, or none when the order is now
      // empty. For example, with items [A, B] and B current, removing B leaves A current.
      for(OrderItemEntity deleteOrderItem : orderItemlist)
      {
        new OrderItemDAO().delete(deleteOrderItem);
        if(SessionManager.currentOrderItem == deleteOrderItem)
        {
          SessionManager.getCurrentOrder().orderItems.remove(deleteOrderItem);

          SessionManager.currentOrderItem = null;

          if(SessionManager.getCurrentOrder().orderItems.size() > 0)
          {
            SessionManager.currentOrderItem = SessionManager.getCurrentOrder().orderItems.get(0);
          }

        }
        else
        {
          SessionManager.getCurrentOrder().orderItems.remove(deleteOrderItem);
        }

      }
    }
    // While OrderHelper reports the order busy, message 1 is sent after 80 ms and loadOrder
    // returns before touching any view. This repeats every 80 ms until the order is free, and the
    // cleanup above runs again on each pass.
    if(OrderHelper.isBusy(SessionManager.getCurrentOrder()))
    {
      uiHandler.sendEmptyMessageDelayed(1, 80);
      return;
    }

    deleteButton = (Button) findViewById(R.id.order_main_delete);
    doneButton = (Button) findViewById(R.id.order_main_done);
    topPanel = findViewById(R.id.order_top_panel);
    checkoutButton = (Button) findViewById(R.id.order_main_checkout);
    addButton = (Button) findViewById(R.id.order_main_add);

    // The checkout and add buttons become clickable again here, because onCheckoutClick turns them
    // off while a checkout is being prepared.
    checkoutButton.setClickable(true);
    addButton.setClickable(true);

    // Must come after the button lookups just above, since updateEditModeViews dereferences those
    // buttons directly.
    updateEditModeViews();

    calorieButton = (TextView) findViewById(R.id.order_button_calorie);
    priceButton = (TextView) findViewById(R.id.order_button_price);

    Utilities.getInstance();
    density = Utilities.getDisplayDensity();
    totalPriceView = (TextView) findViewById(R.id.order_total_price);

    orderContentLayout = (LinearLayout) findViewById(R.id.order_content_view);
    helpImage = (ImageView) findViewById(R.id.order_main_layout_help);
    inflater = LayoutInflater.from(this);
    findViewById(R.id.MainTitleBarHelp).setVisibility(View.VISIBLE);
    // The help image starts invisible. buildOrderViews may reveal it through OrderHelpOverlay, and
    // onHelpClick toggles it.
    helpImage.setVisibility(View.INVISIBLE);
    SubwayApplication.loadImage(helpImage, Localizer.translate("my_order_help", "my_order_help"));

    // Building the rows is posted again, so it runs after this method returns and the layout has
    // settled.
    new Handler().post(new Runnable()
    {
      public void run()
      {
        buildOrderViews();
      }
    });

    TabBarActivity.setSingleTabTitle(Localizer.translate("My Order", "My Order"));
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    isVisible = false;
    // Pairs with the registration in onResume, so the receiver exists only between resume and
    // pause.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(orderReceiver);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Hands the whole window's view tree to Utilities.unbindView. onResume sets the layout again,
    // so no view needs to survive a stop.
    View root = getWindow().getDecorView();
    Utilities.getInstance().unbindView(root);
  }

  /**
   * Tags both arrow images with the menu item, so onAddQuantityClick and onMinusQuantityClick can
   * read it back from the clicked view. UiHelper then draws the quantity and price in the current
   * display mode.
   */
  private void bindQuantityButtons(OrderMenuItemEntity orderMenuItem, View view)
  {
    ImageView left = (ImageView) view.findViewById(R.id.left);
    ImageView right = (ImageView) view.findViewById(R.id.right);
    left.setTag(orderMenuItem);
    right.setTag(orderMenuItem);
    UiHelper.bindQuantity(orderMenuItem, view, true, caloriesMode, priceFormat);
  }

  /**
   * Fills the totals panel from the session order: subtotal, tax, total, discount rows, delivery,
   * tip, the count of bumped items and the promo message, then the total label. In price mode,
   * each row's visibility depends on the order. In calories mode, only the calorie subtotal, the
   * bumped count and the promo rows remain.
   */
  final void updateTotals()
  {
    OrderEntity order = SessionManager.getCurrentOrder();
    TextView orderTotalLayoutSubtotal = (TextView) findViewById(R.id.order_total_layout_subtotal);
    TextView orderTotalLayoutSubtotalText = (TextView) findViewById(R.id.order_total_layout_subtotal_text);
    TextView orderTotalLayoutSalesTax = (TextView) findViewById(R.id.order_total_layout_sales_tax);
    TextView orderTotalLayoutSalesTaxText = (TextView) findViewById(R.id.order_total_layout_sales_tax_text);
    calculateButton = (Button) findViewById(R.id.calculate_button);
    TextView orderTotalLayoutTotal = (TextView) findViewById(R.id.order_total_layout_total);
    TextView orderTotalLayoutTotalText = (TextView) findViewById(R.id.order_total_layout_total_text);
    LinearLayout discountsLayout = (LinearLayout) findViewById(R.id.discountsLayout);
    TextView orderTotalLayoutDiscount = (TextView) findViewById(R.id.order_total_layout_discount);
    TextView orderTotalLayoutDiscountText = (TextView) findViewById(R.id.order_total_layout_discount_text);
    TextView orderTotalLayoutDelivery = (TextView) findViewById(R.id.order_total_layout_delivery);
    TextView orderTotalLayoutDeliveryText = (TextView) findViewById(R.id.order_total_layout_delivery_text);
    TextView ordersSentValue = (TextView) findViewById(R.id.order_total_layout_orders_sent_value);
    tipEditText = (EditText) findViewById(R.id.order_total_layout_tips_text_field);
    promoCodeField = (EditText) findViewById(R.id.my_order_promo_code_text_field);
    promoCodeMessage = (TextView) findViewById(R.id.my_order_promo_code_error_message_label);

    // When the subtotal view cannot be found in the window, the method returns before touching any
    // view.
    if(orderTotalLayoutSubtotal == null)
    {
      return;
    }

    if(caloriesMode)
    {
      orderTotalLayoutSubtotalText.setText(Localizer.translate("Total Calories", "Total Calories"));
    }
    else
    {
      orderTotalLayoutSubtotalText.setText(Localizer.translate("Subtotal", "Subtotal"));
    }

    String orderSubtotal = null;
    if(caloriesMode)
    {
      orderSubtotal = String.valueOf(SessionManager.getCurrentOrder().totalCalories) + " cal";
    }
    else
    {
      orderSubtotal = "$" + priceFormat.format(SessionManager.getCurrentOrder().totalPrice);
    }
    orderTotalLayoutSubtotal.setText(orderSubtotal);

    // Hidden first; only the price branch below can show it again.
    calculateButton.setVisibility(View.GONE);

    if(!caloriesMode)
    {
      // no adjustments received yet: offer the calculate button instead of tax and total
      boolean needCalc =!(couponsJson != null);

      orderTotalLayoutTotalText.setVisibility(View.VISIBLE);
      // Without an adjustment reply, the tax row is removed and the total value is only made
      // invisible, so its row keeps its space, while the calculate button takes its place.
      orderTotalLayoutSalesTaxText.setVisibility(needCalc ? View.GONE : View.VISIBLE);
      orderTotalLayoutSalesTax.setVisibility(needCalc ? View.GONE : View.VISIBLE);
      orderTotalLayoutTotal.setVisibility(needCalc ? View.INVISIBLE : View.VISIBLE);

      calculateButton.setVisibility(needCalc ? View.VISIBLE : View.GONE);

      String orderSalesTax = null;
      String totalOrder = null;

      // A zero tax shows a plain label and $0.00. Otherwise the label carries the store rate times
      // 100: a rate of 0.08 passes 8.0 to formatNumber, and %% puts a literal percent sign after
      // it.
      if(SessionManager.getCurrentOrder().salesTax == 0.0)
      {
        orderTotalLayoutSalesTaxText.setText(Localizer.translate("Sales tax", "Sales tax"));
        orderSalesTax = "$" + priceFormat.format(0.0);
      }
      else
      {
        orderTotalLayoutSalesTaxText.setText(String.format(
            Localizer.translate("Sales tax @ %s%%", "Sales tax @ %s%%"), SessionManager.formatNumber(SessionManager
                .getCurrentOrder().store.saleTaxRate * 100.0)));
        orderSalesTax = "$" + priceFormat.format(SessionManager.getCurrentOrder().salesTax);
      }

      totalOrder = "$" + priceFormat.format(SessionManager.getCurrentOrder().grandTotal);

      boolean bVisible = false;
      UiHelper.trimChildren(discountsLayout, 1);

      // Discounts show only when the order's total discount is positive. With no discount entries,
      // one row shows the total. With one entry, its name and amount fill the template row. With
      // more, the entries are sorted largest first, the largest fills the template row, and each
      // further entry gets a cloned row.
      if(order.discountTotal > 0.0)
      {
        bVisible = true;

        if(order.discounts.size() == 0)
        {
          // old school, top level discounts
          setDiscountRow(
              orderTotalLayoutDiscountText,
              orderTotalLayoutDiscount,
              Localizer.translate("Discounts", "Discounts"),
              order.discountTotal);
        }
        else if(order.discounts.size() == 1)
        {
          // top level discount will be in child list, single line is contained
          OrderDiscountEntity discount = order.discounts.get(0);

          setDiscountRow(
              orderTotalLayoutDiscountText,
              orderTotalLayoutDiscount,
              discount.name,
              discount.amount);
        }
        else
        {
          // send the sales text and orderTotal fields to be inherited
          // and also cloned with a +1 increment.
          Collections.sort(order.discounts, new Comparator<OrderDiscountEntity>()
          {
            public int compare(OrderDiscountEntity t0, OrderDiscountEntity t1)
            {
              if(t0.amount < t1.amount)
              {
                return 1;
              }
              if(t0.amount > t1.amount)
              {
                return -1;
              }
              return 0;
            }

          });

          // if the list exists, we ALWAYS get the first items data, from the template.
          OrderDiscountEntity discount = order.discounts.get(0);

          setDiscountRow(
              orderTotalLayoutDiscountText,
              orderTotalLayoutDiscount,
              discount.name,
              discount.amount);

          // Tag numbering for the cloned views: the first extra row tags its name view 101 and
          // both its amount view and the row 102. The next row uses 102 and 103, and so on, each
          // row starting from the previous row's last tag.
          int array = 101;
          // now clone the end fields for each additional item.
          for(int i = 1; i < order.discounts.size(); ++i)
          {
            LinearLayout newRow = new LinearLayout(this);
            int nextId = array + 1;

            TextView platinumTextView = addDiscountRow(
                newRow,
                (CustomTextView) orderTotalLayoutDiscountText,
                array);
            TextView platinumTextView2 = addDiscountRow(
                newRow,
                (CustomTextView) orderTotalLayoutDiscount,
                nextId);

            newRow.setTag(nextId);

            discount = order.discounts.get(i);

            setDiscountRow(platinumTextView, platinumTextView2, discount.name, discount.amount);

            discountsLayout.addView(newRow);
            // The row has layout params only after addView, so the 10 px top margin is applied
            // after the row is attached.
            LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) newRow.getLayoutParams();
            pp.topMargin = 10;
            newRow.setLayoutParams(pp);
            array = nextId;
          }
        }
      }

      // set visibility to an external flag since all elements of the group need to hide/show.
      discountsLayout.setVisibility(bVisible ? View.VISIBLE : View.GONE);

      // The delivery row needs stored settings marked delivery or drop-off and a non-zero charge.
      // In every other case its whole parent row is hidden.
      bVisible = (order != null) && (order.settings != null)
          && order.settings.isDeliveryOrDropOff()
          && (order.deliveryCharge != 0.0);

      if(bVisible)
      {
        ((View) orderTotalLayoutDelivery.getParent()).setVisibility(View.VISIBLE);
        orderTotalLayoutDelivery.setVisibility(View.VISIBLE);
        orderTotalLayoutDeliveryText.setVisibility(View.VISIBLE);
        orderTotalLayoutDelivery.setText(SessionManager.formatPrice(SessionManager.getCurrentOrder().deliveryCharge));
      }
      else
      {
        ((View) orderTotalLayoutDelivery.getParent()).setVisibility(View.GONE);
      }

      // The tip row appears only when the store allows tips for the order's shipping method. A
      // zero tip shows an empty field rather than a formatted zero.
      ShippingMethod shippingMethod = OrderHelper.getShippingMethod(order);
      bVisible = OrderHelper.isTipAllowed(order.store, shippingMethod);

      if(bVisible)
      {
        String tipsText = order.tipTotal != 0.00 ? SessionManager.formatPrice(order.tipTotal) : "";
        tipEditText.setText(tipsText);
        tipEditText.setOnFocusChangeListener(tipFocusListener);

        ((View) tipEditText.getParent()).setVisibility(View.VISIBLE);
      }
      else
      {
        ((View) tipEditText.getParent()).setVisibility(View.GONE);
      }

      orderTotalLayoutTotal.setText(totalOrder);
      orderTotalLayoutSalesTax.setText(orderSalesTax);

      orderTotalLayoutSubtotal.setTextColor(0xff000000);
    }
    else
    {
      // Calories mode colours the subtotal green and hides every money row, including the
      // calculate button and the tip row.
      orderTotalLayoutSubtotal.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));

      orderTotalLayoutTotal.setVisibility(View.GONE);
      orderTotalLayoutTotalText.setVisibility(View.GONE);

      orderTotalLayoutSalesTax.setVisibility(View.GONE);
      orderTotalLayoutSalesTaxText.setVisibility(View.GONE);

      discountsLayout.setVisibility(View.GONE);

      orderTotalLayoutDelivery.setVisibility(View.GONE);
      orderTotalLayoutDeliveryText.setVisibility(View.GONE);

      // don't bother asking for tax when showing calories.
      calculateButton.setVisibility(View.GONE);

      ((View) tipEditText.getParent()).setVisibility(View.GONE);

    }

    // Counts bumped items in the order; when there are none, the whole row is hidden.
    int orderedCount = OrderHelper.countBumpedItems(SessionManager.getCurrentOrder());

    if(orderedCount > 0)
    {
      ordersSentValue.setText(String.valueOf(orderedCount));
      ((View) ordersSentValue.getParent()).setVisibility(View.VISIBLE);
    }
    else
    {
      ((View) ordersSentValue.getParent()).setVisibility(View.GONE);
    }

    // voucher
    promoCodeField.setText(order.coupons);
    // Promo feedback comes from the first entry of the "coupons" array in couponsJson. Status
    // "invalid" turns the text red and falls back to a default message when the reply has none.
    // "accepted" and "applied" get default messages only when the reply message is empty. Any
    // other status shows the reply message as it is, in black.
    String status = "";
    String message = "";
    if(couponsJson != null)
    {
      JSONArray couponJsonInfoArray = couponsJson.optJSONArray("coupons");
      if(couponJsonInfoArray != null && couponJsonInfoArray.length() > 0)
      {
        status = couponJsonInfoArray.optJSONObject(0).optString("status");
        message = couponJsonInfoArray.optJSONObject(0).optString("message");
      }
    }

    promoCodeMessage.setTextColor(getResources().getColor(R.color.Black));
    if(status.equals("invalid"))
    {
      promoCodeMessage.setTextColor(getResources().getColor(R.color.Red));
      if(message.equals(""))
      {
        message = Localizer.translate("This Promo Code is invalid", "This Promo Code is invalid");
      }
    }
    else if(message.equals(""))
    {
      if(status.equals("accepted"))
      {
        message = Localizer.translate("This Promo Code has been validated",
            "This Promo Code has been validated");
      }
      else if(status.equals("applied"))
      {
        message = Localizer.translate("This Promo Code has been redeemed",
            "This Promo Code has been redeemed");
      }
    }
    promoCodeMessage.setText(message);

    updateTotalPriceLabel();
  }

  /**
   * Drops the menu item being built, if any: its link to the order item is cleared before it is
   * deleted from storage. The add tab then opens with no pending menu item.
   */
  public void onAddOrderClick(View view)
  {
    OrderHelper.logModelData("replaceCurrentOrderMenuItem");
    if(SessionManager.currentOrderMenuItem != null)
    {
      SessionManager.currentOrderMenuItem.orderItem = null;
      new OrderMenuItemDao().delete(SessionManager.currentOrderMenuItem);
      SessionManager.currentOrderMenuItem = null;
    }
    SessionManager.currentOrderMenuItem = null;
    Intent intent = new Intent().setClass(this, MyOrderActivity.class);
    ((TabGroupActivity) getParent()).switchTab(MyOrderActivity.class.getSimpleName(), intent);
  }

  @Override
  public void onHelpClick(View view)
  {
    // Toggles the help image. Hiding it also stops any running animation and makes it unclickable,
    // so it no longer catches touches.
    if(helpImage != null)
    {

      if(helpImage.getVisibility() == View.VISIBLE)
      {
        helpImage.clearAnimation();
        helpImage.setVisibility(View.GONE);
        helpImage.setClickable(false);
      }
      else
      {
        helpImage.setVisibility(View.VISIBLE);
        helpImage.setClickable(true);
      }
    }
  }

  /**
   * Flips between the two display modes by calling the other mode's selector, and each selector
   * redraws every row and the totals.
   */
  public void toggleCaloriesPrices(View view)
  {
    if(caloriesMode)
    {
      selectPrice(view);
    }
    else
    {
      selectCalories(view);
    }
  }

  /**
   * Switches to price mode and rewrites each drawn row in place, without rebuilding. Child 0 of
   * the content layout is the current item row. Child 1 is either the splitter or, when there are
   * no other items, the totals layout, and it is skipped. Child 2, when present, is the
   * other-orders block: its left column lists item rows followed by the totals layout, so the
   * inner loop stops one short.
   */
  public void selectPrice(View view)
  {
    caloriesMode = false;
    calorieButton.setBackgroundResource(R.drawable.order_calorie_button);
    priceButton.setBackgroundResource(R.drawable.order_price_button_selected);
    int count = orderContentLayout.getChildCount();
    for(int i = 0; i < count; i++)
    {
      LinearLayout child1 = null;
      if(i == 0)
      {
        child1 = (LinearLayout) orderContentLayout.getChildAt(i);
        updateItemPriceView(child1);
      }
      else if(i != 1)
      {
        child1 = (LinearLayout) orderContentLayout.getChildAt(i)
            .findViewById(R.id.order_other_orders_left_layout);

        int childCount = child1.getChildCount();
        for(int j = 0; j < childCount - 1; j++)
        {
          updateItemPriceView((LinearLayout) child1.getChildAt(j));
        }
      }
    }

    updateTotals();
  }

  /**
   * Rows with no order item tag, such as the hidden placeholder built when no item is current, are
   * skipped.
   */
  private void updateItemPriceView(LinearLayout leftItem)
  {
    OrderItemEntity orderItem = (OrderItemEntity) leftItem.getTag();
    if(orderItem == null)
    {
      return;
    }

    TextView value = (TextView) leftItem.findViewById(R.id.order_text_value_top);
    TextView value2 = (TextView) leftItem.findViewById(R.id.order_text_value_bottom);
    // Single sandwiches and single menu items are drawn as meal rows with sub rows and a quantity
    // control. Other items use a list adapter that is switched between prices and calories.
    boolean isMeal = OrderHelper.hasSingleSandwich(orderItem) || OrderHelper.isSingleMenuItem(orderItem);
    String strPrice = null;
    if(isMeal)
    {
      strPrice = "$" + priceFormat.format(orderItem.orderMenuItems.get(0).totalItemPrice);
    }
    else
    {
      strPrice = "$" + priceFormat.format(orderItem.totalPrice);
    }
    if(isMeal)
    {
      UiHelper.bindQuantity(orderItem.orderMenuItems.get(0), leftItem, true, caloriesMode,
          priceFormat);
      LinearLayout subContent = (LinearLayout) leftItem.findViewById(R.id.order_sub_content);
      // An expanded meal row shows the base item value in bold at the top, matching
      // onExpandCollapse. A collapsed row shows the item total in regular type.
      boolean isExpanded = subContent.getVisibility() == View.GONE ? false : true;
      int childCount = subContent.getChildCount();
      for(int i = 0; i < childCount; i++)
      {
        // The "IsMeal" row's value is shown again in price mode. Sub rows tagged with an
        // OrderDetailValue get their price back in black. Untagged rows, such as the "Extras"
        // heading, are left alone.
        if((subContent.getChildAt(i).getTag() != null)
            && (subContent.getChildAt(i).getTag().equals("IsMeal")))
        {
          View textValue = subContent.getChildAt(i).findViewById(R.id.order_others_item_value);
          textValue.setVisibility(View.VISIBLE);
        }
        else
        {
          OrderDetailValue odv = (OrderDetailValue) subContent.getChildAt(i).getTag();
          if(odv != null)
          {
            CustomTextView others_value = (CustomTextView) subContent.getChildAt(i).findViewById(
                R.id.order_others_item_value);
            others_value.setText("$" + priceFormat.format(odv.value));
            others_value.setTextColor(0xff000000);
          }
        }
      }
      if(isExpanded)
      {
        ItemSummary itemSummary = (ItemSummary) value.getTag();

        value.setText("$" + priceFormat.format(itemSummary.baseValue.value));
        value.setTypeface(SubwayApplication.getBoldTypeface());
      }
      else
      {
        value.setText("$" + priceFormat.format(orderItem.totalPrice));
        value.setTypeface(SubwayApplication.getRegularTypeface());
      }
    }
    else
    {
      ListView list = (ListView) leftItem.findViewById(R.id.order_others_list_items);
      ItemPriceAdapter adapter = (ItemPriceAdapter) list.getAdapter();
      adapter.setShowCalories(false);
      value.setText(strPrice);
    }
    value.setTextColor(0xff000000);

    value2.setText(strPrice);
    value2.setTextColor(0xff000000);
  }

  /**
   * Mirrors selectPrice, walking the same child layout but writing calories instead of prices.
   */
  public void selectCalories(View view)
  {
    caloriesMode = true;
    calorieButton.setBackgroundResource(R.drawable.order_calorie_button_selected);
    priceButton.setBackgroundResource(R.drawable.order_price_button);
    int count = orderContentLayout.getChildCount();
    for(int i = 0; i < count; i++)
    {
      LinearLayout child1 = null;
      if(i == 0)
      {
        child1 = (LinearLayout) orderContentLayout.getChildAt(i);
        updateItemCalorieView(child1);
      }
      else if(i != 1)
      {
        child1 = (LinearLayout) orderContentLayout.getChildAt(i)
            .findViewById(R.id.order_other_orders_left_layout);

        int childCount = child1.getChildCount();
        for(int j = 0; j < childCount - 1; j++)
        {
          updateItemCalorieView((LinearLayout) child1.getChildAt(j));
        }
      }
    }
    updateTotals();
  }

  /**
   * Calories counterpart of updateItemPriceView. Each value reads its detail's quantity field or
   * the item's total calories, adds " cal" and turns green.
   */
  private void updateItemCalorieView(LinearLayout view)
  {
    OrderItemEntity orderItem = (OrderItemEntity) view.getTag();
    if(orderItem == null)
    {
      return;
    }

    TextView value = (TextView) view.findViewById(R.id.order_text_value_top);
    TextView value2 = (TextView) view.findViewById(R.id.order_text_value_bottom);
    boolean isMeal = OrderHelper.hasSingleSandwich(orderItem) || OrderHelper.isSingleMenuItem(orderItem);
    String strCalorie = null;
    if(isMeal)
    {
      strCalorie = String.valueOf(orderItem.orderMenuItems.get(0).totalItemCalories) + " cal";
    }
    else
    {
      strCalorie = String.valueOf(orderItem.totalCalories) + " cal";
    }
    if(isMeal)
    {
      UiHelper.bindQuantity(orderItem.orderMenuItems.get(0), view, true, caloriesMode, priceFormat);
      LinearLayout subContent = (LinearLayout) view.findViewById(R.id.order_sub_content);
      boolean isExpanded = subContent.getVisibility() == View.GONE ? false : true;
      int childCount = subContent.getChildCount();
      for(int i = 0; i < childCount; i++)
      {
        if((subContent.getChildAt(i).getTag() != null)
            && (subContent.getChildAt(i).getTag().equals("IsMeal")))
        {
          View textValue = subContent.getChildAt(i).findViewById(R.id.order_others_item_value);
          // The combo price has no calorie form, so its value is made invisible rather than
          // rewritten.
          textValue.setVisibility(View.INVISIBLE);
        }
        else
        {
          OrderDetailValue odv = (OrderDetailValue) subContent.getChildAt(i).getTag();
          if(odv != null)
          {
            CustomTextView others_value = (CustomTextView) subContent.getChildAt(i).findViewById(
                R.id.order_others_item_value);
            others_value.setText(String.valueOf(odv.quantity) + " cal");
            others_value.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
          }
        }
      }
      if(isExpanded)
      {
        ItemSummary itemSummary = (ItemSummary) value.getTag();
        value.setText(String.valueOf(itemSummary.baseValue.quantity) + " cal");
        value.setTypeface(SubwayApplication.getBoldTypeface());
      }
      else
      {
        value.setText(String.valueOf(orderItem.totalCalories) + " cal");
        value.setTypeface(SubwayApplication.getRegularTypeface());
      }
    }
    else
    {
      ListView list = (ListView) view.findViewById(R.id.order_others_list_items);
      ItemPriceAdapter adapter = (ItemPriceAdapter) list.getAdapter();
      adapter.setShowCalories(true);
      value.setText(strCalorie);
    }

    value.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));

    value2.setText(strCalorie);
    value2.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
  }

  /**
   * Click entry point; a tap always toggles the row.
   */
  public void onExpandCollapse(View view)
  {
    onExpandCollapse(view, true, true);
  }

  /**
   * Shows or hides a row's details. A clicked image tagged "current" sits three levels below its
   * row; any other image sits directly inside it. The row's tag gives the order item. With
   * fromUser true, the row always toggles. Otherwise a collapsed row expands only when modeSwitch
   * is true, and an expanded row collapses only when it is false, so the edit-mode pass leaves
   * rows already in the wanted state alone.
   */
  public void onExpandCollapse(View view, boolean fromUser, boolean modeSwitch)
  {
    LinearLayout orderItemLayout;
    boolean isCurrent;

    if((view.getTag() != null) && view.getTag().equals("current"))
    {
      isCurrent = true;
      orderItemLayout = (LinearLayout) view.getParent().getParent().getParent();
    }
    else
    {
      isCurrent = false;
      orderItemLayout = (LinearLayout) view.getParent();
    }

    OrderItemEntity orderItem = (OrderItemEntity) orderItemLayout.getTag();
    if((orderItem == null) || (orderItem.orderMenuItems == null))
    {
      return;
    }

    ImageView expandImage = (ImageView) view;

    boolean isMeal = OrderHelper.hasSingleSandwich(orderItem) || OrderHelper.isSingleMenuItem(orderItem);
    boolean changeState = false;
    if(isMeal)
    {
      CustomTextView name = (CustomTextView) orderItemLayout
          .findViewById(R.id.order_text_description);
      CustomTextView value = (CustomTextView) orderItemLayout
          .findViewById(R.id.order_text_value_top);
      CustomTextView value2 = (CustomTextView) orderItemLayout
          .findViewById(R.id.order_text_value_bottom);
      View listLine = orderItemLayout.findViewById(R.id.order_sub_list_line);
      LinearLayout subContent = (LinearLayout) orderItemLayout.findViewById(R.id.order_sub_content);
      RelativeLayout quantityLayout = (RelativeLayout) orderItemLayout
          .findViewById(R.id.order_quantity_layout);

      // A hidden list line marks a collapsed meal row, so changeState true means this call expands
      // it.
      changeState = listLine.getVisibility() == View.GONE;
      if(fromUser || (changeState && modeSwitch) || (!changeState && !modeSwitch))
      {
        if(changeState)
        {
          expandImage.setImageResource(R.drawable.disclose_down);
          name.setSingleLine(false);
          value.setTypeface(SubwayApplication.getBoldTypeface());
          ItemSummary itemSummary = (ItemSummary) value.getTag();
          value.setText(caloriesMode ? String.valueOf(itemSummary.baseValue.quantity) + " cal" : "$"
              + priceFormat.format(itemSummary.baseValue.value));
          value2.setVisibility(View.VISIBLE);
          listLine.setVisibility(View.VISIBLE);
          subContent.setVisibility(View.VISIBLE);
          quantityLayout.setVisibility(View.VISIBLE);
        }
        else
        {
          expandImage.setImageResource(R.drawable.disclose_right);
          name.setSingleLine(true);
          value.setTypeface(SubwayApplication.getRegularTypeface());
          value.setText(caloriesMode ? String.valueOf(orderItem.totalCalories) + " cal" : "$"
              + priceFormat.format(orderItem.totalPrice));
          value2.setVisibility(View.GONE);
          listLine.setVisibility(View.GONE);
          subContent.setVisibility(View.GONE);
          quantityLayout.setVisibility(View.GONE);
        }
        // The current row toggles its image grid and its input row. Other rows toggle their input
        // row and their action row.
        if(isCurrent)
        {
          LinearLayout imageRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_grid_layout);
          LinearLayout actionRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_input_layout);
          if(changeState)
          {
            imageRow.setVisibility(View.VISIBLE);
            actionRow.setVisibility(View.VISIBLE);
          }
          else
          {
            imageRow.setVisibility(View.GONE);
            actionRow.setVisibility(View.GONE);
          }
        }
        else
        {
          LinearLayout inputRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_input_layout);
          LinearLayout actionRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_actions_layout);
          if(changeState)
          {
            inputRow.setVisibility(View.VISIBLE);
            actionRow.setVisibility(View.VISIBLE);
          }
          else
          {
            inputRow.setVisibility(View.GONE);
            actionRow.setVisibility(View.GONE);
          }
        }
      }
    }
    else
    {
      View listView = orderItemLayout.findViewById(R.id.order_others_list_items);
      TextView value = (TextView) orderItemLayout.findViewById(R.id.order_text_value_top);
      TextView value2 = (TextView) orderItemLayout.findViewById(R.id.order_text_value_bottom);
      View listLine = orderItemLayout.findViewById(R.id.order_others_list_line);
      // For list rows, the top and bottom values swap. Expanded shows the list and the bottom
      // value; collapsed shows only the top value.
      changeState = listView.getVisibility() == View.GONE;
      if(fromUser || (changeState && modeSwitch) || (!changeState && !modeSwitch))
      {
        if(changeState)
        {
          expandImage.setImageResource(R.drawable.disclose_down);
          listView.setVisibility(View.VISIBLE);
          listLine.setVisibility(View.VISIBLE);
          value2.setVisibility(View.VISIBLE);
          value.setVisibility(View.GONE);
        }
        else
        {
          expandImage.setImageResource(R.drawable.disclose_right);
          listView.setVisibility(View.GONE);
          listLine.setVisibility(View.GONE);
          value2.setVisibility(View.GONE);
          value.setVisibility(View.VISIBLE);
        }
        if(isCurrent)
        {
          LinearLayout imageRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_grid_layout);
          LinearLayout actionRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_input_layout);
          if(changeState)
          {
            imageRow.setVisibility(View.VISIBLE);
            actionRow.setVisibility(View.VISIBLE);
          }
          else
          {
            imageRow.setVisibility(View.GONE);
            actionRow.setVisibility(View.GONE);
          }
        }
        else
        {
          LinearLayout inputRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_input_layout);
          LinearLayout actionRow = (LinearLayout) orderItemLayout
              .findViewById(R.id.order_actions_layout);
          if(changeState)
          {
            inputRow.setVisibility(View.VISIBLE);
            actionRow.setVisibility(View.VISIBLE);
          }
          else
          {
            inputRow.setVisibility(View.GONE);
            actionRow.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  /**
   * Rebuilds the right-hand summary. It adds a new OrderSummaryLayout and gives it a copy of the
   * order items without the current item, so the session list itself is unchanged. For example,
   * items [A, B, C] with B current pass [A, C].
   */
  final void addOtherOrdersView(LinearLayout otherViewsLayout)
  {
    UiHelper.trimChildren(otherViewsLayout, 0);

    ordersListView = OrderSummaryLayout.create(this);
    ordersListView.setVisibility(View.VISIBLE);

    ArrayList orderList = new ArrayList(SessionManager.getCurrentOrder().orderItems);

    otherViewsLayout.addView(ordersListView);

    for(Iterator e = orderList.iterator(); e.hasNext();)
    {
      OrderItemEntity t = (OrderItemEntity) e.next();

      if(t == SessionManager.currentOrderItem)
      {
        e.remove();
      }
    }

    ordersListView.setOrderItems(orderList);
  }

  /**
   * Wires a row's favourite, delete and edit buttons and its name and instructions fields to the
   * order item through view tags, which the click handlers read back. The favourite button is
   * disabled when the item already has a favourite clone, and edit is disabled for items flagged
   * "$NoEdit".
   */
  private void bindItemActions(OrderItemEntity orderItem, LinearLayout currentOrderLayout)
  {
    LinearLayout actionRow = (LinearLayout) currentOrderLayout
        .findViewById(R.id.order_actions_layout);
    if(orderItem.favoriteClone != null)
    {
      actionRow.findViewById(R.id.order_actions_row_favorite).setEnabled(false);
    }

    actionRow.findViewById(R.id.order_actions_row_favorite).setTag(orderItem);
    actionRow.findViewById(R.id.order_actions_row_delete).setTag(orderItem);

    Button up = (Button) actionRow.findViewById(R.id.order_actions_row_edit);
    up.setTag(orderItem);
    up.setEnabled(!orderItem.flags.contains("$NoEdit"));

    LinearLayout inputRow = (LinearLayout) currentOrderLayout.findViewById(R.id.order_input_layout);
    EditText orderInputName = (EditText) inputRow.findViewById(R.id.order_input_name);
    orderInputName.setText(orderItem.name);
    orderInputName.setTag(orderItem);
    // A new text watcher is added on every bind. The flag passed is true for the name field and
    // false for the instructions field.
    orderInputName.addTextChangedListener(new OrderItemTextWatcher2(this, orderInputName, true));
    EditText orderInputInstructions = (EditText) inputRow
        .findViewById(R.id.order_input_instructions);
    orderInputInstructions.setText(orderItem.instructions);
    orderInputInstructions.setTag(orderItem);
    orderInputInstructions.addTextChangedListener(new OrderItemTextWatcher2(this,
        orderInputInstructions, false));
  }

  /**
   * Deletes the tapped item from storage and from the order, and the first remaining item becomes
   * current if the deleted one was current. An empty order is deleted, replaced with a new one,
   * and the add tab is shown. Otherwise the rows are rebuilt, which also reruns validation and the
   * adjustments request.
   */
  public void onDeleteClick(View view)
  {
    OrderItemEntity orderItem = (OrderItemEntity) view.getTag();
    new OrderItemDAO().delete(orderItem);

    if(SessionManager.currentOrderItem == orderItem)
    {
      SessionManager.getCurrentOrder().orderItems.remove(orderItem);

      SessionManager.currentOrderItem = null;

      if(SessionManager.getCurrentOrder().orderItems.size() > 0)
      {
        SessionManager.currentOrderItem = SessionManager.getCurrentOrder().orderItems.get(0);
      }
    }
    else
    {
      SessionManager.getCurrentOrder().orderItems.remove(orderItem);
    }

    if(SessionManager.getCurrentOrder().orderItems.size() == 0)
    {
      new OrderEntityDao().delete(SessionManager.getCurrentOrder());
      SessionManager.startNewOrder(true);

      TabBarActivity.setOrderCount(0);

      Intent intent = new Intent(OrderViewActivity.this, MyOrderActivity.class);
      ((TabGroupActivity) getParent()).switchTab(MyOrderActivity.class.getSimpleName(), intent);

      return;
    }

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        buildOrderViews();
      }
    });

  }

  /**
   * The order item becomes current before the meal builder opens, so the editor works on that
   * item.
   */
  public void onEditClick(View view)
  {
    OrderItemEntity orderItem = (OrderItemEntity) view.getTag();
    if(orderItem != null)
    {
      SessionManager.setCurrentOrderItem(orderItem);
      BuildMealNavigator.editOrderItem(orderItem, this);
    }
  }

  /**
   * Makes the item current before starting AddToFavoritesActivity; the intent itself carries
   * nothing else.
   */
  public void onAddToFavoritesClick(View view)
  {
    OrderItemEntity orderItem = (OrderItemEntity) view.getTag();
    if(orderItem != null)
    {
      Intent intent = new Intent().setClass(super.getApplicationContext(),
          AddToFavoritesActivity.class);
      SessionManager.setCurrentOrderItem(orderItem);
      startActivity(intent);
    }
  }

  /**
   * With isCheckout true, sandwich items are checked first, and the first invalid one stops the
   * scan. An item is invalid if it has no menu item, no menu definition, no variant, a price of
   * zero or less, or a recipe meat missing from its chosen food items. An invalid item raises a
   * dialog and no request is made. Otherwise, or with isCheckout false, orderAdjustments is
   * cleared and the request runs on an OverlayThread.
   */
  private void validateAndRequestAdjustments(boolean isCheckout)
  {
    if(isCheckout)
    {
      OrderEntity order = SessionManager.getCurrentOrder();
      CheckoutValidator checkoutValidator = new CheckoutValidator();

      boolean isValid = true;

      Logger.logVerbose("findFirstInvalidOrderItem");
      OrderItemEntity invalidOrderItem = null;
      for(OrderItemEntity orderItem : order.orderItems)
      {
        // Only single sandwich items are checked; every other item is skipped.
        if(!OrderHelper.hasSingleSandwich(orderItem))
        {
          continue;
        }

        OrderMenuItemEntity orderMenuItem = orderItem.orderMenuItems.size() > 0 ? orderItem.orderMenuItems
            .get(0) : null;
        if(orderMenuItem == null)
        {
          Logger.logVerbose("  orderMenuItem missing");
          invalidOrderItem = orderItem;
          break;
        }
        if(orderMenuItem.menuItem == null)
        {
          Logger.logVerbose("  orderMenuItem.menuItem missing.");
          invalidOrderItem = orderItem;
          break;
        }
        if(orderMenuItem.menuItemVariant == null)
        {
          Logger.logVerbose("  all orderMenuItem.menuItemVariant missing");
          invalidOrderItem = orderItem;
          break;
        }
        if(orderMenuItem.totalPrice <= 0.0)
        {
          Logger.logVerbose("  all orderMenuItem.totalPrice is invalid: %f", orderMenuItem.totalPrice);
          invalidOrderItem = orderItem;
          break;
        }
        // When build commands are missing or empty, they are loaded from storage by the menu
        // item's key and kept on the menu item for later calls.
        if(orderMenuItem.menuItem.buildCommands == null || orderMenuItem.menuItem.buildCommands.size() == 0)
        {
          orderMenuItem.menuItem.buildCommands = new BuildCommandDao()
              .getFromMenuItem(orderMenuItem.menuItem.Z_PK);
        }

        // every meat the recipe adds must still be among the chosen food items
        boolean meatMissing = false;
        if(orderMenuItem.menuItem.buildCommands != null && orderMenuItem.menuItem.buildCommands.size() > 0)
        {
          for(BuildCommandEntity buildCommand : orderMenuItem.menuItem.buildCommands)
          {
            // Only "add" commands for food items in the "meat" group count. A recipe that adds a
            // meat with key K passes only when some chosen food item has key K, and one missing
            // key ends the search.
            if(buildCommand.command.equals("add") && buildCommand.foodItem != null
                && buildCommand.foodItem.group.equals("meat"))
            {
              String key = buildCommand.foodItem.key;
              boolean found = false;
              for(OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems)
              {
                if(orderFoodItem.foodItem.key.equals(key))
                {
                  found = true;
                  break;
                }
              }
              if(!found)
              {
                meatMissing = true;
                break;
              }
            }
          }
        }
        if(meatMissing)
        {
          Logger.logVerbose(" meat is missing");
          invalidOrderItem = orderItem;
          break;
        }
      }
      if(invalidOrderItem == null)
      {
        Logger.logVerbose("  all OrderItems are valid");
      }

      if(invalidOrderItem != null)
      {
        String message = String
            .format(Localizer
                .translate("There was a problem with the data for %s. It will be removed from the order. Please order it again.",
                    "There was a problem with the data for %s. It will be removed from the order. Please order it again."),
                invalidOrderItem.displayName);

        // The extra button text appears only in debuggable builds; otherwise null is passed for
        // it.
        String buttonText = (SubwayApplication.debuggable) ? "Debug" : null;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int i)
          {
            dialogInterface.dismiss();
          }
        };

        final OrderItemEntity removedOrderItem = invalidOrderItem;
        // This listener deletes the invalid item, makes the first remaining item current when
        // needed, recalculates and saves the order, and rebuilds the screen. The rebuild validates
        // again, so any further invalid item raises its own dialog.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int i)
          {
            deleteOrderItem(removedOrderItem);
            SessionManager.getCurrentOrder().orderItems.remove(removedOrderItem);
            if(SessionManager.currentOrderItem == removedOrderItem)
            {
              SessionManager.currentOrderItem = SessionManager.getCurrentOrder().orderItems.size() > 0
                  ? SessionManager.getCurrentOrder().orderItems.get(0) : null;
            }
            OrderHelper.recalculateOrder(SessionManager.getCurrentOrder());
            new OrderEntityDao().save(SessionManager.getCurrentOrder());
            buildOrderViews();
            updateTotals();
          }
        };

        Utilities.getInstance().showDialog(
            getParent(),
            Localizer.translate("Invalid Order", "Invalid Order"),
            message,
            Localizer.translate("OK", "OK"),
            buttonText,
            buttonListener,
            cancelListener);
        isValid = false;
      }

      if(false == isValid)
      {
        return;
      }

    }

    // The request passes checkout flag false here, whatever isCheckout was; onCheckoutClick passes
    // true instead.
    orderAdjustments = null;
    new OverlayThread("Order-requestOrderAdjustments", this)
    {
      @Override
      public void run()
      {
        OrderHelper.requestOrderAdjustments(orderAdjustments, adjustmentHandler, parentGroup, false);
      }
    }.start();
  }

  /**
   * Both buttons stay disabled until loadOrder enables them again. When promptAddBread returns
   * false, the request runs at once on the UI thread with the checkout flag true; otherwise
   * nothing more happens here.
   */
  public void onCheckoutClick(View view)
  {
    checkoutButton.setClickable(false);
    addButton.setClickable(false);

    if(!CheckoutValidator.promptAddBread(SessionManager.getCurrentOrder(), parentGroup))
    {
      OrderHelper.requestOrderAdjustments(orderAdjustments, adjustmentHandler, parentGroup, true);
    }
  }

  /**
   * Opens checkout for the session order. The "Default" store key stops it with an alert. An order
   * without settings gets a shallow copy of the app settings with an empty key and the order's
   * store, stored as a new row, plus a pickup time of now when none is set, and the order is
   * saved. Then the customer is copied onto the order, and the factory's intent is launched in the
   * order tab group by its resolved class name. A null intent ends it.
   */
  public final void proceedToCheckout()
  {
    if(SessionManager.getCurrentOrder().store.key.equals("Default"))
    {
      Utilities
          .getInstance()
          .showAlertMessage(getParent(),
              Localizer.translate("Subway Store Location", "Subway Store Location"),
              Localizer
                  .translate("You must assign a Subway store location before you can checkout.",
                      "You must assign a Subway store location before you can checkout."));
      return;
    }

    if(SessionManager.getCurrentOrder().settings == null)
    {
      SessionManager.getCurrentOrder().settings = SettingsEntity.shallowClone(SessionManager.getSettings());
      SessionManager.getCurrentOrder().settings.key = "";
      SessionManager.getCurrentOrder().settings.store = SessionManager.getCurrentOrder().store;

      new SettingsDao().insert(SessionManager.getCurrentOrder().settings);

      if(SessionManager.getCurrentOrder().pickupDeliveryTime == null)
      {
        SessionManager.getCurrentOrder().pickupDeliveryTime = new Date();
      }

      new OrderEntityDao().save(SessionManager.getCurrentOrder());
    }

    AccountService.copyCustomerToOrder();

    TabGroupActivity parent = OrderGroupActivity.getInstance();

    OrderEntity order = SessionManager.getCurrentOrder();
    SessionManager.getCurrentOrder();

    CustomerType status;
    // Customers with stored credentials count as registered; all others count as unknown.
    if(SessionManager.getCustomer().hasCredentials())
      status = CustomerType.SWCustomerTypeRegistered;
    else
      status = CustomerType.SWCustomerTypeUnknown;

    Intent intent = CheckoutIntentFactory.buildCheckoutIntent(order, this, true, status, true, 0);
    if(intent != null)
    {
      String className = intent.resolveActivity(getPackageManager()).getClassName();
      parent.launchActivity(className, intent);
    }
  }

  /**
   * Raises the quantity by one, up to 99: 98 becomes 99 and runs onQuantityChanged, while 99 stays
   * as it is and nothing is recalculated.
   */
  public void onAddQuantityClick(View view)
  {
    OrderMenuItemEntity orderItem = (OrderMenuItemEntity) view.getTag();
    boolean isValidChange = false;
    if(orderItem.quantity < 99)
    {
      orderItem.quantity += 1;
      isValidChange = true;
    }

    if(isValidChange)
    {
      onQuantityChanged(orderItem, view);
    }
  }

  /**
   * Lowers the quantity by one, down to 1. At 1 nothing changes and no recalculation runs.
   */
  public void onMinusQuantityClick(View view)
  {
    OrderMenuItemEntity orderItem = (OrderMenuItemEntity) view.getTag();
    boolean isValidChange = false;
    if(orderItem.quantity > 1)
    {
      orderItem.quantity -= 1;
      isValidChange = true;
    }

    if(isValidChange)
    {
      onQuantityChanged(orderItem, view);
    }
  }

  /**
   * Recalculates the order after a quantity change and redraws what depends on it. The right-hand
   * summary is rebuilt if present, and the row name gets the new quantity mark. Then validation
   * and a new request run, the totals redraw, and the quantity control is rebound. The name view
   * is found three levels above the tapped arrow, and the quantity control two levels above it.
   */
  private void onQuantityChanged(OrderMenuItemEntity orderItem, View view)
  {

    // reset tax as that will need to be recalculated.
    SessionManager.getCurrentOrder().salesTax = 0.0;
    // reset discounts as that will need to be recalculated.
    SessionManager.getCurrentOrder().discountTotal = 0.0;
    OrderHelper.recalculateOrder(SessionManager.getCurrentOrder());
    LinearLayout otherViewsLayout = (LinearLayout) findViewById(R.id.order_other_orders_right_layout);
    if(otherViewsLayout != null)
    {
      addOtherOrdersView(otherViewsLayout);
    }
    List<ItemSummary> itemSummaries = OrderHelper.getOrderItemSummaries(orderItem.orderItem, SessionManager.getCurrentStore());
    TextView itemNameTextView = (TextView) ((View) view.getParent().getParent().getParent())
        .findViewById(R.id.order_sub_text_name);
    if(itemNameTextView != null)
    {
      itemNameTextView.setText(Html.fromHtml(formatQuantityLabel(
          itemSummaries.get(0).baseValue.label,
          orderItem.quantity)));
    }

    validateAndRequestAdjustments(true);

    updateTotals();

    UiHelper.bindQuantity(orderItem, (View) view.getParent().getParent(), true, caloriesMode,
        priceFormat);
  }

  /**
   * Only quantities above 1 get a mark. ("Club", 3) gives Club (<font color="#FF6600" >x3</font>),
   * which callers pass to Html.fromHtml, and ("Club", 1) gives just Club.
   */
  private static String formatQuantityLabel(String label, int quantity)
  {
    if(quantity > 1)
    {
      return label + " (<font color=\"#FF6600\" >" + "x" + quantity + "</font>)";
    }
    return label;
  }

  /**
   * Enters edit mode: the buttons change, then the tree pass expands every tagged row that is
   * collapsed.
   */
  public void onButtonEditClick(View view)
  {
    Logger.logVerbose("Edit Button Click");
    editMode = true;
    updateEditModeViews();
    setEditMode(true);
  }

  /**
   * Leaves edit mode: the buttons change back, and the tree pass collapses every tagged row that
   * is expanded.
   */
  public void onDoneClick(View view)
  {
    Logger.logVerbose("Done Button Click");
    editMode = false;
    updateEditModeViews();
    setEditMode(false);
  }

  /**
   * The answer comes back through deleteHandler, where only message 0 deletes the order.
   */
  public void onButtonDeleteClick(View view)
  {
    Logger.logVerbose("Delete Button Click");
    Utilities.getInstance().showAlertWithHandler(
        parentGroup,
        Localizer.translate("Delete Order", "Delete Order"),
        Localizer.translate("Are you sure you want to delete the current order?",
            "Are you sure you want to delete the current order?"),
        Localizer.translate("Cancel", "Cancel"),
        Localizer.translate("Accept", "Accept"),
        deleteHandler);
  }

  /**
   * In edit mode, the top panel gets a background colour and the delete and done buttons replace
   * checkout. Otherwise the panel background is set to 0 and checkout shows.
   */
  private void updateEditModeViews()
  {
    topPanel.setBackgroundColor(editMode ? 0x7dffff00 : 0);
    deleteButton.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
    doneButton.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
    checkoutButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
  }

  private void setEditMode(boolean edit)
  {
    setChildrenEditMode(findViewById(android.R.id.content), edit);
  }

  /**
   * Walks the whole content tree depth first. Every view tagged "current" or "other" goes through
   * onExpandCollapse as a non-user call, so only rows not yet in the wanted state change.
   */
  private void setChildrenEditMode(View view, boolean edit)
  {
    if(((view.getTag() != null) && view.getTag().equals("current"))
        || ((view.getTag() != null) && view.getTag().equals("other")))
    {
      onExpandCollapse(view, false, edit);
    }
    if(view instanceof ViewGroup)
    {
      for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        setChildrenEditMode(((ViewGroup) view).getChildAt(i), edit);
      }
    }
  }

  /**
   * Bumped items show their sender, and the given name or description text turns orange. For other
   * items the panel is hidden.
   */
  private void bindBumpedBy(View bumpedByLayout, OrderItemEntity orderItem, TextView valueText)
  {
    if(orderItem.isBumpedOrderItem)
    {
      bumpedByLayout.setVisibility(View.VISIBLE);
      TextView orderedByText = (TextView) bumpedByLayout
          .findViewById(R.id.order_input_ordered_by_value);
      orderedByText.setText(orderItem.orderItemSender);
      valueText.setTextColor(getResources().getColor(R.color.Orange));
    }
    else
    {
      bumpedByLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The amount is formatted by SessionManager.formatPrice and prefixed with a minus sign, so a 2.5
   * discount reads "-" followed by its formatted price.
   */
  private static void setDiscountRow(TextView leftTextView, TextView orderTotalDiscount,
      String blurb, double amount)
  {
    String textValue = SessionManager.formatPrice(amount);

    leftTextView.setText(blurb);
    orderTotalDiscount.setText(String.format("-%s", textValue));
  }

  /*
   * primary promo code action is handled here by a dismissKeyboard and then an automatic calculate
   */
  public void promoCodeSubmitAction(View view)
  {
    dismissKeyboard(view);

    String couponValue = promoCodeField.getText().toString();

    OrderEntity order = SessionManager.getCurrentOrder();

    // The typed code is stored on the order and saved before validation and the request run.
    order.coupons = couponValue;

    new OrderEntityDao().save(order);

    validateAndRequestAdjustments(true);
  }

  /**
   * Builds one cloned cell for an extra discount row. It copies the template's font, layout params
   * and gravity, uses black single-line text ellipsized at the end, takes newId as its tag, and is
   * added to the given row.
   */
  private TextView addDiscountRow(ViewGroup parentView, CustomTextView templateView, int newId)
  {
    CustomTextView platinumTextView = new CustomTextView(this);
    platinumTextView.setCustomFont(templateView.getCustomFont());
    platinumTextView.setLayoutParams(templateView.getLayoutParams());
    platinumTextView.setGravity(templateView.getGravity());
    platinumTextView.setTextColor(getResources().getColor(R.color.Black));
    platinumTextView.setSingleLine(true);
    platinumTextView.setEllipsize(TextUtils.TruncateAt.END);
    platinumTextView.setTag(newId);

    parentView.addView(platinumTextView);

    return platinumTextView;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only delegates to the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Writes the grand total text from OrderHelper into the localised "Total: %s" label.
   */
  final void updateTotalPriceLabel()
  {
    totalPriceView.setText(String.format(Localizer.translate("Total: %s", "Total: %s"),
        OrderHelper.getGrandTotalText(SessionManager.getCurrentOrder())));
  }

  /**
   * Takes the same path as checkout validation: an invalid item raises the dialog; otherwise a
   * fresh adjustments request starts.
   */
  public void onCalculateClick(View view)
  {
    validateAndRequestAdjustments(true);
  }

  /**
   * Runs on an OverlayThread under the parent group and immediately posts proceedToCheckout back
   * to the UI thread, since that method touches views and launches an activity.
   */
  void startCheckoutSignIn()
  {
    new OverlayThread("Checkout-SignIn", parentGroup)
    {
      @Override
      public void run()
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            proceedToCheckout();
          }
        });
      }
    }.start();
  }

  /**
   * Rebuilds the whole order area from the session order. The content children follow a fixed
   * order that selectPrice and selectCalories rely on: the current item row or a hidden
   * placeholder at 0, then either the totals layout, or a splitter and the other-orders block
   * whose left column ends with the totals layout. The method finishes by validating, requesting
   * adjustments and filling the totals.
   */
  final void buildOrderViews()
  {
    orderContentLayout.removeAllViews();
    OrderHelper.recalculateTotals(SessionManager.getCurrentOrder());
    OrderHelpOverlay.showHelpOnce(this, helpImage, SessionManager.getCurrentOrder(), OrderHelpOverlay.myOrderHelpShownFlag);

    boolean hasOtherOrders = false;
    if(SessionManager.currentOrderItem != null)
    {
      List<ItemSummary> itemSummaries = OrderHelper.getOrderItemSummaries(SessionManager.currentOrderItem,
          SessionManager.getCurrentStore());
      boolean isPlatter = OrderHelper.hasSinglePlatter(SessionManager.currentOrderItem);
      boolean isBumpedOrderItem = SessionManager.currentOrderItem.isBumpedOrderItem;
      // Single sandwich or single menu items that are neither platters nor catering get the
      // detailed row with quantity, extras, meal and images. All other items get a summary row
      // with a price list and a grid of menu items.
      if(!isPlatter && !OrderHelper.isCatering(SessionManager.currentOrderItem)
          && (OrderHelper.hasSingleSandwich(SessionManager.currentOrderItem)
          || OrderHelper.isSingleMenuItem(SessionManager.currentOrderItem)))
      {
        {
          OrderMenuItemEntity orderMenuItem = SessionManager.currentOrderItem.orderMenuItems.get(0);
          ItemSummary itemSummary = itemSummaries.get(0);
          LinearLayout currentOrderLayout = (LinearLayout) inflater.inflate(R.layout.order_sub_row, null);
          Localizer.getInstance().translateView(currentOrderLayout, "OrderView");
          currentOrderLayout.setTag(SessionManager.currentOrderItem);

          TextView nameText = (TextView) currentOrderLayout.findViewById(R.id.order_sub_text_name);
          nameText.setText(Html.fromHtml(formatQuantityLabel(itemSummary.baseValue.label, orderMenuItem.quantity)));
          if(isBumpedOrderItem)
          {
            nameText.setTextColor(getResources().getColor(R.color.Orange));
          }

          TextView value = (TextView) currentOrderLayout.findViewById(R.id.order_text_value_top);
          value.setTag(itemSummary);
          TextView value2 = (TextView) currentOrderLayout.findViewById(R.id.order_text_value_bottom);
          // The top value shows the base item from the summary, and the bottom value shows the
          // summary total. Both are tagged or coloured, so the mode switches and onExpandCollapse
          // can rewrite them later.
          String totalText = caloriesMode ? String.valueOf(itemSummary.totalCalories) + " cal" : "$"
              + priceFormat.format(itemSummary.totalPrice);
          value.setText(caloriesMode ? String.valueOf(itemSummary.baseValue.quantity) + " cal" : "$"
              + priceFormat.format(itemSummary.baseValue.value));
          value.setTag(itemSummary);
          value2.setText(totalText);
          if(caloriesMode)
          {
            value.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
            value2.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
          }

          bindQuantityButtons(orderMenuItem, currentOrderLayout);

          TextView description = (TextView) currentOrderLayout.findViewById(R.id.order_text_description);
          description.setSingleLine(false);
          description.setText(Html.fromHtml(OrderHelper.getCartItemText(itemSummary)));

          // Extras get an "Extras" heading followed by one row per extra, each tagged with its
          // detail value so the mode switches can rewrite it.
          if(itemSummary.extras.size() > 0)
          {
            LinearLayout subContent = (LinearLayout) currentOrderLayout.findViewById(R.id.order_sub_content);
            TextView extrasLabel = new TextView(this);
            extrasLabel.setText("Extras");
            extrasLabel.setTextColor(getResources().getColor(R.color.Black));
            extrasLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            extrasLabel.setTypeface(SubwayApplication.getRegularTypeface());
            extrasLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            subContent.addView(extrasLabel);

            for(OrderDetailValue extra : itemSummary.extras)
            {
              RelativeLayout extraRow = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
              extraRow.setTag(extra);
              CustomTextView extraDescription = (CustomTextView) extraRow.findViewById(R.id.order_others_item_desc);
              CustomTextView extraValue = (CustomTextView) extraRow.findViewById(R.id.order_others_item_value);
              extraDescription.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription("", extra)));
              extraValue.setText(caloriesMode ? String.valueOf(extra.quantity) + " cal" : "$"
                  + priceFormat.format(extra.value));
              if(caloriesMode)
              {
                extraValue.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
              }
              subContent.addView(extraRow);
            }
          }

          // A meal gets a row tagged "IsMeal" with the combo price, then one row per combo item.
          // The meal label moves 10 dp left, which is 20 px at density 2.
          if(itemSummary.comboItems.size() > 0)
          {
            LinearLayout subContent = (LinearLayout) currentOrderLayout.findViewById(R.id.order_sub_content);
            RelativeLayout mealRow = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
            mealRow.setTag("IsMeal");
            CustomTextView mealDescription = (CustomTextView) mealRow.findViewById(R.id.order_others_item_desc);
            mealDescription.setText(Localizer.translate("Meal", "Meal"));
            ((RelativeLayout.LayoutParams) mealDescription.getLayoutParams()).leftMargin -= (int) (10.0F * density + 0.5F);
            CustomTextView mealValue = (CustomTextView) mealRow.findViewById(R.id.order_others_item_value);
            if(itemSummary.comboValue != null)
            {
              mealValue.setText("$" + priceFormat.format(itemSummary.comboValue.value));
            }
            if(caloriesMode)
            {
              mealValue.setVisibility(View.INVISIBLE);
            }
            mealDescription.setTypeface(SubwayApplication.getRegularTypeface());
            subContent.addView(mealRow);

            for(OrderDetailValue mealItem : itemSummary.comboItems)
            {
              RelativeLayout mealItemRow = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
              mealItemRow.setTag(mealItem);
              CustomTextView mealItemDescription = (CustomTextView) mealItemRow
                  .findViewById(R.id.order_others_item_desc);
              CustomTextView mealItemValue = (CustomTextView) mealItemRow.findViewById(R.id.order_others_item_value);
              mealItemDescription.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription("", mealItem)));
              mealItemValue.setText(caloriesMode ? String.valueOf(mealItem.quantity) + " cal" : "$"
                  + priceFormat.format(mealItem.value));
              if(caloriesMode)
              {
                mealItemValue.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
              }
              subContent.addView(mealItemRow);
            }
          }

          ImageView combo1Image = (ImageView) currentOrderLayout.findViewById(R.id.order_sub_combo1_image);
          ImageView combo2Image = (ImageView) currentOrderLayout.findViewById(R.id.order_sub_combo2_image);
          ImageView combo2CapImage = (ImageView) currentOrderLayout.findViewById(R.id.order_sub_combo2_image_cap);
          ImageView mainImage = (ImageView) currentOrderLayout.findViewById(R.id.order_sub_combo_main_image);
          SubwayApplication.loadImage(mainImage,
              OrderHelper.getWrappedImageName(SessionManager.currentOrderItem.orderMenuItems.get(0)));
          // Combo images load from the first two combo entries; loadOrder has already removed
          // combos with fewer than two entries. A fountain drink with exactly one food item gets
          // that item's overlay as its cap image, and a non-fountain second item hides the cap.
          if(SessionManager.currentOrderItem.orderMenuItems.get(0).orderCombo != null
              && SessionManager.currentOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.size() > 0
              && SessionManager.currentOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems.get(0) != null)
          {
            OrderMenuItemEntity firstComboItem = SessionManager.currentOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
                .get(0);
            OrderMenuItemEntity secondComboItem = SessionManager.currentOrderItem.orderMenuItems.get(0).orderCombo.comboOrderMenuItems
                .get(1);
            String firstImage = OrderHelper.getImageName(firstComboItem.menuItem);
            String secondImage = OrderHelper.getImageName(secondComboItem.menuItem);
            SubwayApplication.loadImage(combo1Image, firstImage);
            SubwayApplication.loadImage(combo2Image, secondImage);
            if(secondComboItem.menuItem.category2.equals("Fountain"))
            {
              if(secondComboItem.orderFoodItems != null && secondComboItem.orderFoodItems.size() == 1)
              {
                SubwayApplication.loadImage(combo2CapImage,
                    secondComboItem.orderFoodItems.get(0).foodItem.overlayImage, false);
              }
            }
            else
            {
              combo2CapImage.setVisibility(View.INVISIBLE);
            }
          }
          else
          {
            // Without a combo, the side images are removed, the main image's right margin grows by
            // 50 dp, and the image frame becomes 100 dp tall. At density 2 that is 100 px and 200
            // px.
            combo1Image.setVisibility(View.GONE);
            combo2Image.setVisibility(View.GONE);
            combo2CapImage.setVisibility(View.GONE);
            FrameLayout.LayoutParams mainImageParams = (FrameLayout.LayoutParams) mainImage.getLayoutParams();
            FrameLayout imageLayout = (FrameLayout) currentOrderLayout.findViewById(R.id.order_sub_image_layout);
            mainImageParams.rightMargin += (int) (50.0F * density + 0.5F);
            imageLayout.getLayoutParams().height = (int) (100.0F * density + 0.5F);
          }

          currentOrderLayout.findViewById(R.id.order_actions_layout).setVisibility(View.VISIBLE);
          bindItemActions(SessionManager.currentOrderItem, currentOrderLayout);
          bindBumpedBy(currentOrderLayout.findViewById(R.id.order_input_order_by_panel),
              SessionManager.currentOrderItem, nameText);
          orderContentLayout.addView(currentOrderLayout);
        }
      }
      else
      {
        LinearLayout currentOrderLayout = (LinearLayout) inflater.inflate(R.layout.order_others_row, null);
        Localizer.getInstance().translateView(currentOrderLayout, "OrderView");
        currentOrderLayout.setTag(SessionManager.currentOrderItem);

        TextView description = (TextView) currentOrderLayout.findViewById(R.id.order_others_text_description);
        description.setText(new MenuEntityDao()
            .fetchAssociatedMenu(SessionManager.currentOrderItem.orderMenuItems.get(0).menuItem.category).title);
        if(isBumpedOrderItem)
        {
          description.setTextColor(getResources().getColor(R.color.Orange));
        }

        TextView value = (TextView) currentOrderLayout.findViewById(R.id.order_text_value_top);
        TextView value2 = (TextView) currentOrderLayout.findViewById(R.id.order_text_value_bottom);
        String totalText;
        if(caloriesMode)
        {
          totalText = String.valueOf(SessionManager.currentOrderItem.totalCalories) + " cal";
        }
        else
        {
          totalText = "$" + priceFormat.format(SessionManager.currentOrderItem.totalPrice);
        }
        value.setText(totalText);
        value2.setText(totalText);
        if(caloriesMode)
        {
          value.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
          value2.setTextColor(getResources().getColor(R.color.RGB_SUBWAY_GREEN));
        }

        ListView itemsList = (ListView) currentOrderLayout.findViewById(R.id.order_others_list_items);
        GridView itemsGrid = (GridView) currentOrderLayout.findViewById(R.id.order_others_grid_items);
        itemsList.setAdapter(new ItemPriceAdapter(this, itemSummaries, false));
        Utilities.getInstance().setListViewHeight(itemsList);

        // Platters use a 5-column grid and all other items 4, and the same count is passed to the
        // adapter and the height helper.
        int columns = 5;
        if(!isPlatter)
        {
          columns = 4;
        }
        itemsGrid.setNumColumns(columns);
        itemsGrid.setAdapter(new OrderItemGridAdapter(this, SessionManager.currentOrderItem.orderMenuItems,
            columns));
        Utilities.getInstance().setGridViewHeight(itemsGrid, columns);

        currentOrderLayout.findViewById(R.id.order_actions_layout).setVisibility(View.VISIBLE);
        bindItemActions(SessionManager.currentOrderItem, currentOrderLayout);
        bindBumpedBy(currentOrderLayout.findViewById(R.id.order_input_order_by_panel),
            SessionManager.currentOrderItem, description);
        orderContentLayout.addView(currentOrderLayout);
      }
    }
    else
    {
      // With no current item, a hidden placeholder keeps child 0 occupied, so the other-orders
      // block still sits at index 2 where selectPrice looks for it.
      LinearLayout emptyLayout = (LinearLayout) inflater.inflate(R.layout.order_others_row, null);
      Localizer.getInstance().translateView(emptyLayout, "OrderView");
      emptyLayout.setVisibility(View.GONE);
      orderContentLayout.addView(emptyLayout);
    }

    // The other-orders block appears when there are at least two items, or one item that is not
    // current; a single item that is current shows no block. The && binds tighter than the ||.
    if(SessionManager.getCurrentOrder().orderItems.size() > 1
        || SessionManager.getCurrentOrder().orderItems.size() == 1
        && !SessionManager.getCurrentOrder().orderItems.contains(SessionManager.currentOrderItem))
    {
      LinearLayout splitter = (LinearLayout) inflater.inflate(R.layout.order_other_spliter, null);
      Localizer.getInstance().translateView(splitter, "OrderView");
      orderContentLayout.addView(splitter);

      LinearLayout otherOrdersLayout = (LinearLayout) inflater.inflate(R.layout.order_other_orders_main, null);
      LinearLayout leftLayout = (LinearLayout) otherOrdersLayout.findViewById(R.id.order_other_orders_left_layout);
      LinearLayout rightLayout = (LinearLayout) otherOrdersLayout.findViewById(R.id.order_other_orders_right_layout);

      // Each other item is inserted at index 0 of the left column, so the items appear in reverse
      // order: items [A, B, C] with B current show C above A.
      for(OrderItemEntity orderItem : SessionManager.getCurrentOrder().orderItems)
      {
        if(orderItem != SessionManager.currentOrderItem)
        {
          boolean isPlatter = OrderHelper.hasSinglePlatter(orderItem);
          boolean isBumpedOrderItem = orderItem.isBumpedOrderItem;
          List<ItemSummary> itemSummaries = OrderHelper.getOrderItemSummaries(orderItem, SessionManager.getCurrentStore());
          if(!isPlatter && !OrderHelper.isCatering(orderItem)
              && (OrderHelper.hasSingleSandwich(orderItem) || OrderHelper.isSingleMenuItem(orderItem)))
          {
            {
              ItemSummary itemSummary = itemSummaries.get(0);
              OrderMenuItemEntity orderMenuItem = orderItem.orderMenuItems.get(0);
              LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.order_other_orders_sub_left, null);
              Localizer.getInstance().translateView(itemLayout, "OrderView");
              itemLayout.setTag(orderItem);

              TextView nameText = (TextView) itemLayout.findViewById(R.id.order_sub_text_name);
              nameText.setText(Html.fromHtml(formatQuantityLabel(itemSummary.baseValue.label, orderMenuItem.quantity)));
              if(isBumpedOrderItem)
              {
                nameText.setTextColor(getResources().getColor(R.color.Orange));
              }

              TextView value = (TextView) itemLayout.findViewById(R.id.order_text_value_top);
              value.setTag(itemSummary);
              TextView value2 = (TextView) itemLayout.findViewById(R.id.order_text_value_bottom);
              String itemTotal;
              if(caloriesMode)
              {
                itemTotal = String.valueOf(orderItem.totalCalories) + " cal";
              }
              else
              {
                itemTotal = "$" + priceFormat.format(orderItem.totalPrice);
              }
              String summaryTotal;
              if(caloriesMode)
              {
                summaryTotal = String.valueOf(itemSummary.totalCalories) + " cal";
              }
              else
              {
                summaryTotal = "$" + priceFormat.format(itemSummary.totalPrice);
              }
              value.setTag(itemSummary);
              value.setText(itemTotal);
              value2.setText(summaryTotal);
              ((TextView) itemLayout.findViewById(R.id.order_text_description))
                  .setText(Html.fromHtml(OrderHelper.getCartItemText(itemSummary)));
              bindQuantityButtons(orderMenuItem, itemLayout);

              if(itemSummary.extras.size() > 0)
              {
                LinearLayout subContent = (LinearLayout) itemLayout.findViewById(R.id.order_sub_content);
                TextView extrasLabel = new TextView(this);
                extrasLabel.setText("Extras");
                extrasLabel.setTextColor(getResources().getColor(R.color.Black));
                extrasLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                extrasLabel.setTypeface(SubwayApplication.getRegularTypeface());
                extrasLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
                subContent.addView(extrasLabel);

                for(OrderDetailValue extra : itemSummary.extras)
                {
                  RelativeLayout extraRow = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
                  extraRow.setTag(extra);
                  CustomTextView extraDescription = (CustomTextView) extraRow
                      .findViewById(R.id.order_others_item_desc);
                  CustomTextView extraValue = (CustomTextView) extraRow.findViewById(R.id.order_others_item_value);
                  extraDescription.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription("", extra)));
                  String extraText;
                  if(caloriesMode)
                  {
                    extraText = String.valueOf(extra.quantity) + " cal";
                  }
                  else
                  {
                    extraText = "$" + priceFormat.format(extra.value);
                  }
                  extraValue.setText(extraText);
                  subContent.addView(extraRow);
                }
              }

              if(itemSummary.comboItems.size() > 0)
              {
                LinearLayout subContent = (LinearLayout) itemLayout.findViewById(R.id.order_sub_content);
                RelativeLayout mealRow = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
                mealRow.setTag("IsMeal");
                CustomTextView mealDescription = (CustomTextView) mealRow.findViewById(R.id.order_others_item_desc);
                mealDescription.setText(Localizer.translate("Meal", "Meal"));
                ((RelativeLayout.LayoutParams) mealDescription.getLayoutParams()).leftMargin -= (int) (10.0F
                    * density + 0.5F);
                CustomTextView mealValue = (CustomTextView) mealRow.findViewById(R.id.order_others_item_value);
                if(itemSummary.comboValue != null)
                {
                  mealValue.setText("$" + priceFormat.format(itemSummary.comboValue.value));
                }
                mealDescription.setTypeface(SubwayApplication.getRegularTypeface());
                subContent.addView(mealRow);

                for(OrderDetailValue mealItem : itemSummary.comboItems)
                {
                  RelativeLayout mealItemRow = (RelativeLayout) inflater.inflate(R.layout.order_others_item, null);
                  mealItemRow.setTag(mealItem);
                  CustomTextView mealItemDescription = (CustomTextView) mealItemRow
                      .findViewById(R.id.order_others_item_desc);
                  CustomTextView mealItemValue = (CustomTextView) mealItemRow
                      .findViewById(R.id.order_others_item_value);
                  mealItemDescription.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription("", mealItem)));
                  mealItemValue.setText(caloriesMode ? String.valueOf(mealItem.quantity) + " cal" : "$"
                      + priceFormat.format(mealItem.value));
                  subContent.addView(mealItemRow);
                }
              }

              bindItemActions(orderItem, itemLayout);
              bindBumpedBy(itemLayout.findViewById(R.id.order_input_order_by_panel), orderItem, nameText);
              leftLayout.addView(itemLayout, 0);
            }
          }
          else
          {
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.order_other_orders_other_left, null);
            Localizer.getInstance().translateView(itemLayout, "OrderView");
            itemLayout.setTag(orderItem);

            TextView description = (TextView) itemLayout.findViewById(R.id.order_others_text_description);
            description.setText(new MenuEntityDao().fetchAssociatedMenu(orderItem.orderMenuItems.get(0).menuItem.category).title);
            if(isBumpedOrderItem)
            {
              description.setTextColor(getResources().getColor(R.color.Orange));
            }

            TextView value = (TextView) itemLayout.findViewById(R.id.order_text_value_top);
            TextView value2 = (TextView) itemLayout.findViewById(R.id.order_text_value_bottom);
            String totalText = caloriesMode ? String.valueOf(orderItem.totalCalories) + " cal" : "$"
                + priceFormat.format(orderItem.totalPrice);
            value.setText(totalText);
            value2.setText(totalText);

            ListView itemsList = (ListView) itemLayout.findViewById(R.id.order_others_list_items);
            itemsList.setAdapter(new ItemPriceAdapter(this, itemSummaries, false));
            Utilities.getInstance().setListViewHeight(itemsList);

            bindItemActions(orderItem, itemLayout);
            bindBumpedBy(itemLayout.findViewById(R.id.order_input_order_by_panel), orderItem, description);
            leftLayout.addView(itemLayout, 0);
          }
        }
      }
      // The right column gets the summary of all non-current items.
      addOtherOrdersView(rightLayout);
      orderContentLayout.addView(otherOrdersLayout);
      hasOtherOrders = true;
    }

    LinearLayout totalLayout = (LinearLayout) inflater.inflate(R.layout.order_total_layout, null);
    Localizer.getInstance().translateView(totalLayout, "OrderView");
    // With other items, the totals go at the end of the left column. Otherwise they are added to
    // the content and sized to half the screen width plus 35 dp. When portrait is not allowed, the
    // longer screen side is used: 800 by 1280 px at density 2 gives 640 + 70 = 710 px.
    if(hasOtherOrders)
    {
      ((LinearLayout) orderContentLayout.findViewById(R.id.order_other_orders_left_layout)).addView(totalLayout);
    }
    else
    {
      orderContentLayout.addView(totalLayout);
      int widthPixels;
      if(!SettingsStore.getInstance().isPortraitOrientationAllowed())
      {
        // use the longer side of the screen
        widthPixels = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels;
        int heightPixels = SubwayApplication.getAppResources().getDisplayMetrics().heightPixels;
        if(heightPixels >= widthPixels)
        {
          widthPixels = heightPixels;
        }
      }
      else
      {
        widthPixels = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels;
      }
      totalLayout.getLayoutParams().width = (int) (widthPixels / 2
          + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0F, getResources().getDisplayMetrics()));
    }

    // Every rebuild revalidates the order and starts a fresh adjustments request, then redraws the
    // totals from the current values.
    validateAndRequestAdjustments(true);
    updateTotals();
  }

  /**
   * Clears the item's link to its order before deleting it from storage. Callers remove it from
   * the in-memory list themselves.
   */
  static void deleteOrderItem(OrderItemEntity orderItem)
  {
    orderItem.order = null;
    new OrderItemDAO().delete(orderItem);
  }

}
