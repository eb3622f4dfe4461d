/*
 * Drives the order summary step of checkout. It shows the session order's customer, store, pickup
 * or delivery time, payment and total, flags each invalid part with a warning icon and orange
 * text, and keeps the appointment time from falling behind the earliest allowed one. Placing an
 * order runs a chain of asynchronous steps: startValidation, then prepareOrder, then
 * submitOrderRequest, whose promotions step hands off through validationHandler to
 * validateAndSubmitOrder, which submits and may start status polling. These steps share the order,
 * progressDialog and the busy flag set by setInteractive. A local reminder is scheduled on resume
 * and cancelled on pause or on Place Order.
 */
package com.bridabex.subway.checkout;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.bridabex.subway.ApiResult;
import com.bridabex.subway.OrderNavigationHandler;
import com.bridabex.subway.R;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.OrderDiscountEntityDao;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.entities.OrderDiscountEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.locator.GeocodeResult;
import com.bridabex.subway.locator.GoogleGeocoder;
import com.bridabex.subway.locator.LocatorActivity;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.ApptWindowPolicy;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.OrderSubmitter;
import com.bridabex.subway.service.ReachabilityManager;
import com.bridabex.subway.service.RemoteNotificationHandler;
import com.bridabex.subway.settings.LocationCallback;
import com.bridabex.subway.settings.MyLocation;
import com.bridabex.subway.settings.PaymentType;
import com.bridabex.subway.settings.PaymentTypeActivity;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.utility.AlertHelper;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.DelayedTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutSummaryActivity extends SubwayActivity {
    /**
     * Date pattern for the pickup or delivery line. The quoted '<b>' pieces pass through date
     * formatting as literal text, so the hour and minutes come out wrapped in bold tags, which
     * Html.fromHtml in updateSummary then renders.
     */
    private static final String PICKUP_FORMAT = Localizer.translate("EEE MM/dd/yyyy 'at' '<b>'h:mm a'</b>'", "EEE MM/dd/yyyy 'at' '<b>'h:mm a'</b>'");
    /**
     * Registered in onCreate for the order-data-changed local broadcast and unregistered in
     * onDestroy.
     */
    ValidationReceiver validationReceiver;
    TabGroupActivity tabGroup;
    /**
     * Shared by the prepare, submit and polling steps. Each path that ends the placing flow
     * dismisses it before calling setInteractive(true).
     */
    Dialog progressDialog;
    Dialog validatingDialog;
    Dialog alertDialog;
    /**
     * Stamped at the end of every refreshPickupTime call. checkRefreshTimeout compares the current
     * time against this value plus 10 seconds.
     */
    Date lastRefreshTime;
    TextView totalPriceText;
    /**
     * On each pass, validateAndSubmitOrder moves currentResult into previousResult, so an error
     * with code 7 is retried only once in a row. prepareOrder clears both fields to start a fresh
     * attempt.
     */
    ApiResult previousResult;
    ApiResult currentResult;
    /**
     * Latest validity flags from CheckoutValidator. updateSummary reads them to choose the warning
     * icons and text colours.
     */
    OrderValidationResult validation;
    /**
     * Any message it receives runs validateAndSubmitOrder. It is handed to
     * showPromotionsAndProceed in submitOrderRequest, which makes it the bridge from preparation
     * to final validation.
     */
    Handler validationHandler;
    private Button placeOrderButton;
    private String agreementTemplate;
    /**
     * A new timer is created on every onResume and cancelled in onPause, so summary updates only
     * run while the screen is in the foreground.
     */
    private Timer refreshTimer;
    OrderEntity order = null;
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    /**
     * True while a placing step is running. The row, delete, edit, call and compass handlers
     * return early while it is set. setInteractive is the only method that writes it.
     */
    private boolean busy = false;
    /**
     * Non-null only while a reminder is scheduled. scheduleReminder returns early when it is set,
     * so at most one reminder is pending at a time.
     */
    private DelayedTask reminder;
    private Handler navigationHandler;
    private View helpLayout;
    private TextView helpTitle, helpLink;

    /**
     * Status polling timer for a submitted order. stopSubmitPolling always runs before a new timer
     * is created, so two polling timers never run together.
     */
    Timer submitTimer;

    /**
     * Receives the result of the delivery-address geocode retry. A message with what == 1 re-runs
     * validation. Any other message must carry the original ApiResult error in obj, which is then
     * shown as an alert after input is re-enabled.
     */
    Handler retryHandler = new Handler() {
        public final void handleMessage (Message msg) {
            if (msg.what == 1) {
                validateAndSubmitOrder();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                setInteractive(true);
                // The code-26 geocode path sends the original validation error here, which
                // supplies the message and code for the alert text.
                ApiResult error = (ApiResult)msg.obj;
                String errorLabel = "Invalid Order";
                String message = String.format(Localizer.translate("%s [code: %s]", "%s [code: %s]"), error.message, String.valueOf(error.code));
                Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate(errorLabel, errorLabel), message);
            }
        }
    };

    /**
     * Sets up the views, builds the agreement hint, registers the broadcast receiver, and shows
     * the help panel only when offline, with a timed fade-out.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_summary_view);
        Localizer.getInstance().translateActivity(this);
        tabGroup = (TabGroupActivity)getParent();
        // The order is read from the session once here. handleOrderStatus reassigns it after
        // copying a rejected order back into the current one.
        order = SessionManager.getCurrentOrder();

        helpLayout = findViewById(R.id.help_layout);
        helpTitle = (TextView)findViewById(R.id.help_layout_title);
        helpLink = (TextView)findViewById(R.id.help_layout_link);

        placeOrderButton = (Button)findViewById(R.id.placeOrderButton);
        // Built on the tab group rather than on this activity, so the handler is tied to the
        // parent screen that hosts the summary.
        validationHandler = new WeakActivityHandler(tabGroup) {
            @Override
            public final void handleActivityMessage(Message msg) {
                validateAndSubmitOrder();
            }
        };

        // The hint quotes the button's own label, so the agreement text always matches the layout.
        // For example, a label "Place Order" produces "By tapping on 'Place Order' to place your
        // order...".
        String proceedButton = placeOrderButton.getText().toString();
        String baseTemplate = Localizer.translate(
                "By tapping on '%s' to place your order, you are electronically agreeing to our license agreement. This electronic signature indicates that you have read our licensing agreement, understand it and agree to be legally bound by its terms and conditions.",
                "By tapping on '%s' to place your order, you are electronically agreeing to our license agreement. This electronic signature indicates that you have read our licensing agreement, understand it and agree to be legally bound by its terms and conditions.");
        String hintMessage = String.format(baseTemplate, proceedButton);
        agreementTemplate = baseTemplate;
        helpTitle.setText(hintMessage);
        helpLink.setTextColor(0xFFCCFF00);
        SpannableString urlString = new SpannableString(Localizer.translate("End User License Agreement", "End User License Agreement"));
        // The underline spans the whole translated text, from index 0 to its length, so the link
        // reads as one tappable unit.
        urlString.setSpan(new UnderlineSpan(), 0, urlString.length(), 0);
        helpLink.setText(urlString);

        dismissKeyboard(helpLayout);

        // Any component that changes order data can broadcast this action locally. The receiver
        // then re-validates and redraws the summary.
        final String RECEIVER_ORDERDATA = "com.bridabex.subway.checkout.action.OrderDataChangedNotification";
        IntentFilter filter = new IntentFilter(RECEIVER_ORDERDATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        validationReceiver = new ValidationReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(validationReceiver, filter);

        // The fade is offset by 4500 ms and lasts 500 ms, so it ends at the 5000 ms mark. Because
        // setFillAfter is false, the view's appearance is not held at the faded state once the
        // animation ends; the listener is given helpLayout for that moment.
        final int WELCOME_DELAY = 5000;
        // The help panel is shown only when the network is unreachable. Otherwise it is hidden at
        // once.
        if (ReachabilityManager.isReachable()) {
            helpLayout.setVisibility(View.GONE);
        } else {
            helpLayout.setVisibility(View.VISIBLE);
            Animation helpLayoutHideAnimation = AnimationUtils.loadAnimation(this, R.anim.startup_fadeout);
            helpLayoutHideAnimation.setDuration(500);
            helpLayoutHideAnimation.setFillAfter(false);
            helpLayoutHideAnimation.setStartOffset(WELCOME_DELAY - 500);
            helpLayoutHideAnimation.setAnimationListener(new SummaryHideListener(this, helpLayout));
            helpLayout.startAnimation(helpLayoutHideAnimation);
        }

        // onResume sends message 1 to this handler when the order is empty.
        navigationHandler = new OrderNavigationHandler(this);
    }

    /**
     * Re-validates with a null message list, which yields only the flags. It then moves a stale
     * pickup time forward, starts the 10-second refresh timer and redraws. The reminder is
     * scheduled only when progressDialog is unset.
     */
    @Override
    public void onResume () {
        super.onResume();
        validation = CheckoutValidator.validateOrderWithErrors(order, SessionManager.getLocationPair(), null);
        dismissKeyboard(helpLayout);

        if (OrderHelper.isOrderEmpty(order)) {
            // The navigation message is only queued, so the rest of onResume still runs on this
            // order before the handler acts.
            navigationHandler.sendEmptyMessage(1);
        }

        Logger.logVerbose("Before validate/update pickupDeliveryTime: %s", order.pickupDeliveryTime);
        // Passing false means no delayed time setting is requested; only prepareOrder's handler
        // passes true.
        refreshPickupTime(false);
        Logger.logVerbose("After validate/update pickupDeliveryTime: %s", order.pickupDeliveryTime);

        refreshTimer = new Timer();
        // The first run starts immediately (delay 0), and later runs follow every 10000 ms until
        // onPause cancels the timer.
        refreshTimer.schedule(new SummaryUpdateTask(this), 0, 10000); // at least every 10 seconds

        // initialize summary view state
        updateSummary();

        if (progressDialog == null) {
            //setup local notification so the app can remind the user later
            scheduleReminder();
        }
    }

    /**
     * Called by ValidationReceiver when order data changes. Unlike onResume, it uses validateOrder
     * without an error list.
     */
    public final void refreshSummary(){
        validation = CheckoutValidator.validateOrder(order, SessionManager.getLocationPair());
        updateSummary();
    }

    /**
     * Reads order.settings and order.store directly, so both must be non-null when this runs. It
     * redraws every row from the current order and the validation flags.
     */
    final void updateSummary () {
        ((TextView)findViewById(R.id.checkout_summary_account)).setText(order.settings.customerEmail);
        ((TextView)findViewById(R.id.checkout_summary_customer)).setText(order.settings.customerFirstName + " " + order.settings.customerLastName);
        ((TextView)findViewById(R.id.checkout_summary_store)).setText(order.store.name);

        // A null time shows a placeholder prompt. Otherwise the time is formatted in the
        // store-specific date format with the bold pattern.
        CharSequence pickupDeliveryTime = order.pickupDeliveryTime == null ? "(select a date/time)"
                : OrderHelper.getDateFormat(order.store, PICKUP_FORMAT).format(order.pickupDeliveryTime);
        ((TextView) findViewById(R.id.checkout_summary_pickup_delivery_time)).setText(Html.fromHtml(pickupDeliveryTime.toString()));

        ((TextView)findViewById(R.id.checkout_summary_payment)).setText(OrderHelper.getPaymentMethodName(order.settings));

        String shippingMethod = OrderHelper.getShippingMethodName(order.settings);
        ((TextView)findViewById(R.id.checkout_summary_pickup_delivery_title)).setText(shippingMethod);

        totalPriceText = (TextView)findViewById(R.id.tvCheckoutFirstViewTotalPrice);

        // Totals are recalculated before grandTotal is read. The "0.00" pattern turns 7.5 into
        // "$7.50".
        OrderHelper.recalculateOrder(order);
        totalPriceText.setText("$" + priceFormat.format(order.grandTotal));
        // INVISIBLE rather than GONE keeps each warning icon's space, so rows do not shift when
        // validity changes.
        findViewById(R.id.image_view_warning_customer).setVisibility(validation.customerValid ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.image_view_warning_locator).setVisibility(validation.storeValid ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.image_view_warning_pickup_delivery).setVisibility(validation.shippingValid ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.image_view_warning_payment).setVisibility(validation.paymentValid ? View.INVISIBLE : View.VISIBLE);

        ((TextView)findViewById(R.id.checkout_summary_customer)).setTextColor(validation.customerValid ? Color.BLACK : 0xFFFF8C00);
        ((TextView)findViewById(R.id.checkout_summary_store)).setTextColor(validation.storeValid ? Color.BLACK : 0xFFFF8C00);
        ((TextView)findViewById(R.id.checkout_summary_pickup_delivery_time)).setTextColor(validation.shippingValid ? Color.BLACK : 0xFFFF8C00);
        ((TextView)findViewById(R.id.checkout_summary_payment)).setTextColor(validation.paymentValid ? Color.BLACK : 0xFFFF8C00);
    }

    /**
     * Started from the tab group as an ACTION_VIEW intent, so the document opens in whatever
     * external viewer handles the link.
     */
    public void openLink (View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.app-vendor.example/termsofuse.pdf"));
        tabGroup.startActivity(intent);
    }

    /**
     * The row's view tag must be a numeric string, or parseInt throws. Tags 1 to 5 open checkout,
     * customer info, locator, time and payment type, in that order, each with isOrderSettings set.
     * Any other number does nothing.
     */
    public void onSelectRow (View view){
        if (busy) {
            return;
        }

        switch (Integer.parseInt(view.getTag().toString())){
            case 1:
                Intent payment = new Intent().setClass(tabGroup, CheckoutActivity.class);
                payment.putExtra("isOrderSettings", true);
                tabGroup.launchActivity("CheckoutActivity", payment);
                break;
            case 2:
                Intent customerinfo = new Intent().setClass(tabGroup, CustomerInfoActivity.class);
                customerinfo.putExtra("isOrderSettings", true);
                tabGroup.launchActivity("CustomerInfoActivity", customerinfo);
                break;
            case 3:
                Intent locator = new Intent().setClass(tabGroup, LocatorActivity.class);
                locator.putExtra("isOrderSettings", true);
                tabGroup.launchActivity("LocatorActivity", locator);
                break;
            case 4:
                Intent time = new Intent().setClass(tabGroup, TimeActivity.class);
                time.putExtra("isOrderSettings", true);
                tabGroup.launchActivity("TimeActivity", time);
                break;
            case 5:
                Intent paymentType = new Intent().setClass(tabGroup, PaymentTypeActivity.class);
                paymentType.putExtra("isOrderSettings", true);
                tabGroup.launchActivity("PaymentTypeActivity", paymentType);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the stored order, clears it from the session and switches to the My Order tab. It
     * returns early while busy.
     */
    public void onConfirmDelete (View view) {
        if (busy) {
            return;
        }

        OrderEntityDao orderEntityDao = new OrderEntityDao();
        orderEntityDao.delete(order);

        SessionManager.clearCurrentOrder();

        TabGroupActivity parentActivity = (TabGroupActivity)getParent();
        Intent myorder = new Intent().setClass(parentActivity, MyOrderActivity.class);
        parentActivity.switchTab("MyOrderActivity", myorder);
    }

    /**
     * Of these buttons, only the order-details shortcut checks busy. Place Order relies on
     * setInteractive disabling its button instead.
     */
    @Override
    public void onClickHandler (View view) {
        TabGroupActivity parent = (TabGroupActivity)this.getParent();

        switch (view.getId()) {
            case R.id.btnCheckoutShowMyOrder: // order details shortcut
                if (busy) {
                    return;
                }

                Intent orderView = new Intent().setClass(parent, OrderViewActivity.class);
                parent.switchTab("OrderViewActivity", orderView);
                break;
            case R.id.bannerImage:
                Utilities.getInstance().showVersionDialog(this.getParent());
                break;
            case R.id.placeOrderButton:
                // The pending reminder is cancelled first, so it cannot fire while the order is
                // being placed.
                cancelReminder();

                // A debuggable build sending to a store not marked devOnly must confirm first.
                // Both paths check the network before startValidation.
                if (SubwayApplication.debuggable && !order.store.devOnly) {
                    String title = Localizer.translate("Live Store Warning", "Live Store Warning");
                    String message = Localizer.translate("You are using the developer version to send an order to a real store (not a test store). Proceed?", "You are using the developer version to send an order to a real store (not a test store). Proceed?");
                    String proceed = Localizer.translate("Proceed", "Proceed");
                    String cancel = Localizer.translate("Cancel", "Cancel");
                    alertDialog = Utilities.getInstance().showConfirmDialog(this.getParent(), title, message, proceed, cancel, new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                alertDialog.dismiss();
                                if (ReachabilityManager.showNetworkUnavailable(getParent()))
                                    return;
                                startValidation();
                            }
                        });
                } else {
                    if (!ReachabilityManager.showNetworkUnavailable(getParent())) {
                        startValidation();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The only writer of busy. Disabling also greys out Place Order, so a second placing chain
     * cannot start while one is running.
     */
    final void setInteractive (boolean enabled) {
        busy = !enabled;
        placeOrderButton.setEnabled(enabled);
    }

    // needs to call on UI thread*
    final void openOrderView () {
        Intent orderView = new Intent().setClass(tabGroup, OrderViewActivity.class);
        tabGroup.switchTab("OrderViewActivity", orderView);
    }

    public void onCallClick (View view) {
        if (busy) {
            return;
        }

        Utilities.getInstance().callStore(this.getParent(), order.store);
    }

    /**
     * Safe to call repeatedly. Nulling the field after cancel lets the next submit create a fresh
     * timer.
     */
    final void stopSubmitPolling () {
        if (submitTimer != null) {
            Logger.logVerbose("stopCheckingSubmittedOrder");
            submitTimer.cancel();
            submitTimer = null;
        }
    }

    // needs to call on UI thread*
    final void pushOrderConfirmation () {
        Logger.logVerbose("Pushing orderConfirmation");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        setInteractive(true);
        Intent orderConfirm = new Intent().setClass(tabGroup, SubmitOrderActivity.class);
        tabGroup.switchTab("SubmitOrderActivity", orderConfirm);
    }

    // handler order status check
    public final void handleOrderStatus() {
        OrderEntity updatedOrder = SessionManager.getLatestOrder();
        Logger.logVerbose("Checking the order status now. Status=%s", updatedOrder.status);
        boolean handled = false;

        if (updatedOrder.status.equals("CONFIRMED")) {
            pushOrderConfirmation();
            handled = true;
        } else if (updatedOrder.status.equals("INVALID_ORDER")) {
            String serverMessage = OrderHelper.getServerErrorMessage(updatedOrder);

            OrderEntity submittedOrder = SessionManager.getLatestOrder();
            OrderEntity currentOrder = OrderHelper.getCurrentOrder();

            // The copy target must be the saved current order, with key "CURRENT" and a non-zero
            // primary key. Otherwise it fails fast.
            if (!currentOrder.key.equals("CURRENT")) {
                throw new AssertionError("duplicateOrderFromOrder:intoCurrentOrder: not using current order!");
            }
            if (currentOrder.Z_PK == 0) {
                throw new AssertionError("duplicateOrderFromOrder:intoCurrentOrder: currentOrder should have been inserted!");
            }

            // copy from completed order to current order and save
            String[] skipFields = {
                    "Z_PK",
                    "key",
                    "status",
                    "confirmationNumber",
                    "completeTime",
                    "submitTime",
                    "serverStatusCode",
                    "serverStatusMessage",
                    "settings",
                    "discounts",
                    "orderItems" };
            // Identity, status and server result fields, and the settings, discounts and items
            // relations, are not copied field by field. The relations are rebuilt below as new
            // rows owned by the current order.
            EntityService.getInstance().copyFieldsExcept(submittedOrder, currentOrder, skipFields);
            currentOrder.store = submittedOrder.store;
            // Each discount is shallow-cloned, re-pointed at the current order and inserted, so
            // the submitted order keeps its own rows.
            for (OrderDiscountEntity otherDiscount : submittedOrder.discounts) {
                OrderDiscountEntity orderDiscount = OrderDiscountEntity.shallowClone(otherDiscount);
                orderDiscount.order = currentOrder;
                new OrderDiscountEntityDao().insert(orderDiscount);
            }
            // The settings clone is tied to both the current order and its store before insert,
            // which keeps the three consistent.
            SettingsEntity orderSettings = SettingsEntity.shallowClone(submittedOrder.settings);
            orderSettings.order = currentOrder;
            orderSettings.store = currentOrder.store;
            currentOrder.settings = orderSettings;
            new SettingsDao().insert(orderSettings);
            OrderHelper.copyItemsToOrder(submittedOrder, currentOrder, null);
            // The current order is saved only after its store, discounts, settings and items are
            // in place.
            new OrderEntityDao().update(currentOrder);

            // refresh order summary
            order = SessionManager.getCurrentOrder();
            // Re-reading the order from the session means the screen shows the saved copy, which
            // then gets its pickup time refreshed.
            Logger.logVerbose("Before validate/update pickupDeliveryTime: %s", order.pickupDeliveryTime);
            refreshPickupTime(false);
            Logger.logVerbose("After validate/update pickupDeliveryTime: %s", order.pickupDeliveryTime);
            updateSummary();

            // The order was not placed, so the server's reason is shown and the reminder is armed
            // again.
            Utilities.getInstance().showAlertOnCurrentActivity(Localizer.translate("Problem with Order", "Problem with Order"), serverMessage);
            scheduleReminder();
            handled = true;
        } else if (updatedOrder.status.equals("CONNECTION_ERROR")) {
            pushOrderConfirmation();
            handled = true;
        }

        // Polling stops and input returns only for the three recognised statuses.
        if (handled) {
            stopSubmitPolling();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            setInteractive(true);
        }
    }

    /**
     * Shows a validating dialog and locks input, then requests an encryption key. With no key and
     * a payment that is not cash, it reports that the card was not saved. A credit card whose
     * stored number is masked needs billing zip verification. Every other case goes straight to
     * prepareOrder.
     */
    public final void startValidation () {
        validatingDialog = Utilities.getInstance().showInProgressDialog(this.getParent(), Localizer.translate("Validating...", "Validating..."));
        setInteractive(false);

        AccountService.requestEncryptionKey(this, new Handler() {
            @Override
            public void handleMessage (Message msg) {
                Utilities.getInstance().leaveBreadcrumb("CheckOutSummaryActivity", "checkBillingCodeAndProceed", "PaymentType: %s", order.settings.paymentMethod);
                validatingDialog.dismiss();

                int paymentCode = CheckoutValidator.getPaymentMethodCode(order.settings.paymentMethod);
                if ((msg.obj == null) && (paymentCode != PaymentType.CASH)) {
                    AlertHelper.showCreditCardNotSavedDialog(getParent());
                    setInteractive(true);
                } else if ((paymentCode == PaymentType.CREDIT_CARD) && CheckoutValidator.isMasked(AccountService.getCardNumber(true))) {
                            // The input dialog is prefilled with the stored billing code. The
                            // first listener dismisses and continues to prepareOrder. The second
                            // shows a failure dialog whose Ok restarts startValidation from the
                            // beginning.
                            alertDialog = Utilities.getInstance().showInputDialog(getParent(), AccountService.getBillingCode(true), Localizer.translate("Verification", "Verification"), Localizer.translate("Please verify your Billing Zip Code", "Please verify your Billing Zip Code"), Localizer.translate("Cancel", "Cancel"), Localizer.translate("Proceed", "Proceed"), new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        alertDialog.dismiss();
                                        prepareOrder();
                                    }
                            }, new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        String title = "Verification failed.", description = "Verification failed. Please try again or modify your payment information.", buttonText = "Ok";
                                        alertDialog = Utilities.getInstance().showSingleButtonDialog(getParent(), Localizer.translate(title, title), Localizer.translate(description, description), Localizer.translate(buttonText, buttonText), new View.OnClickListener() {
                                            @Override
                                            public final void onClick(View view) {
                                                alertDialog.dismiss();
                                                startValidation();
                                            }
                                        });
                                    }
                            });
                        } else {
                    prepareOrder();
                }
            }
        });
    }

    /**
     * Opens map directions to the order's store unless a placing step is running.
     */
    public void onCompassClick (View view) {
        if (busy) {
            return;
        }

        Utilities.getInstance().openMapDirections(this, order.store);
    }

    /**
     * Returns to the order view tab for editing unless busy.
     */
    public void onEdit (View view) {
        if (busy) {
            return;
        }

        Intent orderView = new Intent().setClass(tabGroup, OrderViewActivity.class);
        tabGroup.switchTab("OrderViewActivity", orderView);
    }

    /**
     * Toggles the help panel and clears any pending fade, so a scheduled fade cannot hide a panel
     * the user just opened.
     */
    public void onClickHelpButton (View view){
        if (helpLayout.getVisibility() == View.GONE){
            helpLayout.setVisibility(View.VISIBLE);
        } else {
            helpLayout.setVisibility(View.GONE);
        }
        helpLayout.clearAnimation();
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    /**
     * Cancels and purges the refresh timer and the reminder. The timer field is not nulled, since
     * onResume always replaces it.
     */
    @Override
    protected void onPause () {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        cancelReminder();
        super.onPause();
    }

    /**
     * Unregisters the receiver and stops any status polling before the activity goes away.
     */
    @Override
    protected void onDestroy () {
        if (validationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(validationReceiver);
        }
        stopSubmitPolling();

        super.onDestroy();
    }

    /**
     * Returns true only when the stored time was changed. A null time is first set to now. For
     * drop-off, an invalid time is cleared and must be picked again. For other methods, the time
     * moves forward to the earliest allowed one. Example: a stored 12:00 with an earliest time of
     * 12:20 becomes 12:20 and returns true; a stored 12:30 stays unchanged and returns false.
     */
    final boolean refreshPickupTime (boolean allowDelayed) {
        boolean timeChanged = false;
        if (order.pickupDeliveryTime == null) {
            OrderHelper.setPickupDeliveryTime(order, new Date(), false, false);
        }

        // Pickup's window is the default. Delivery switches to its own window below, and drop-off
        // does not use one.
        int timeWindowMinutes = ApptWindowPolicy.PICKUP;
        // Dropoff differs in that a specific time has to be selected (not a range) which means
        // we simply have to check if the order's current apptTime is valid for the current store
        if (order.settings.shippingMethodCode() == ShippingMethod.SWShippingMethodDropOff) {
            if (OrderHelper.isDropOffTimeValid(order)) {
                timeChanged = false; // no need to update time, it's just needs to be checked now
            } else {
                OrderHelper.setPickupDeliveryTime(order, null, false, false);
                timeChanged = true; // updated but still need to select a time...
                Logger.logVerbose("dropoff time reset as it is no longer valid");
            }
        } else {
            if (order.settings.shippingMethodCode() == ShippingMethod.SWShippingMethodDelivery) {
                timeWindowMinutes = ApptWindowPolicy.DELIVERY;
            }

            Date appTime = new Date();
            // The earliest time is computed from the current moment with the chosen window, so the
            // result depends on when the check runs.
            Date earliestApptTime = OrderHelper.getEarliestApptTime(order, appTime, timeWindowMinutes);
            Logger.logVerbose("earliestApptTime: %s", earliestApptTime);
            if (earliestApptTime.after(order.pickupDeliveryTime)) {
                OrderHelper.setPickupDeliveryTime(order, earliestApptTime, false, allowDelayed);
                timeChanged = true;
                Logger.logVerbose("pickupDeliveryTime updated: %s", order.pickupDeliveryTime);
            }
        }
        // Stamped on every call, changed or not, which resets checkRefreshTimeout's 10-second
        // window.
        lastRefreshTime = new Date();

        return timeChanged;
    }

    /**
     * Schedules a local notification to fire 30 seconds from now, with a translated title in its
     * extras. A JSON failure only drops the title, and the task is still scheduled.
     */
    final void scheduleReminder () {
        if (reminder != null) {
            return;
        }

        reminder = new DelayedTask();
        reminder.fireTime = DateUtils.nowPlusSeconds(30);
        reminder.message = Localizer.translate("You have not yet placed your Subway order. Please tap Place Order on the Order Summary view to complete your order.", "You have not yet placed your Brightloaf order. Please tap Place Order on the Order Summary view to complete your order.");
        reminder.extras = new JSONObject();
        try {
            reminder.extras.put(RemoteNotificationHandler.titleKey, Localizer.translate("Order Reminder", "Order Reminder"));
        } catch (JSONException e) {
            // ignore
        }

        SubwayApplication.scheduleTask(reminder);
        Logger.logVerbose("placeOrderReminderLocalNotification setup");
    }

    /**
     * Always leaves reminder null, so scheduleReminder can arm a new one afterwards.
     */
    private void cancelReminder () {
        if (reminder != null) {
            SubwayApplication.cancelTask(reminder);
            Logger.logVerbose("placeOrderReminderLocalNotification cancelled");
        }
        reminder = null;
    }

    /**
     * Final check before submit. It may prompt to add bread, retry with a fresh device location,
     * geocode the delivery address again, or warn about the date. If everything is valid, it
     * submits and then either polls, re-arms the reminder, or goes to confirmation.
     */
    private void validateAndSubmitOrder () {
        // A true result means a prompt was shown. The flow stops here and input is re-enabled.
        if (CheckoutValidator.promptAddBread(order, this)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            setInteractive(true);
            return;
        }

        LocationPair lastLocation = SessionManager.getLocationPair();

        // previousResult keeps the last pass's result, which the code-7 check below compares
        // against.
        previousResult = currentResult;
        currentResult = null;
        ApiResult validationResult = new ApiResult(0, "");
        List<ApiResult> validationMessages = new ArrayList<ApiResult>();

        validation = CheckoutValidator.validateOrderWithErrors(order, lastLocation, validationMessages);
        // totalValid is checked here even though updateSummary shows no warning for it.
        boolean isValidOrder = validation.customerValid && validation.storeValid && validation.totalValid && validation.paymentValid && validation.shippingValid;
        if (!isValidOrder) {
            // The first collected message becomes the error, which relies on the validator adding
            // at least one message whenever a flag is false.
            validationResult = validationMessages.get(0);
            updateSummary(); // just call here to ensure current
        }

        currentResult = validationResult;
        Logger.logVerbose("validateAndSubmitOrder isValidOrder: ok=%s", isValidOrder);
        final ApiResult error = validationResult;

        boolean handled = isValidOrder; // the first case is the success condition
        if (!isValidOrder) {
            boolean retry = false;
            Logger.logVerbose("validateAndSubmitOrder isValidOrder: error.code=%d", error.code);
            // Code 6 retries every time a location arrives. Code 7 retries once: on the first pass
            // previousResult is null, so it retries; if the next pass fails with 7 again,
            // previousResult.code is 7 and the error is shown.
            if (error.code == 6) {
                retry = true;
            } else if (error.code == 7) {
                // retry once unless the previous attempt failed with the same code
                if (previousResult == null || previousResult.code != 7) {
                    retry = true;
                }
            }

            if (retry) {
                Logger.logVerbose("CheckoutSummaryActivity.retryValidation try Updating User Location...");
                MyLocation locationFinder = new MyLocation();
                // A non-null location replaces the first element of the session location pair, and
                // validation runs again on the UI thread. A null location shows the original error
                // instead.
                locationFinder.getLocation(this, new LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        Logger.logVerbose("CheckoutSummaryActivity.retryValidation location assigned/revalidating=%s", location);
                        LocationPair lastLocation = SessionManager.getLocationPair();

                        if (location != null) {
                            lastLocation.first = location;
                            CheckoutSummaryActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    validateAndSubmitOrder();
                                }
                            });
                        } else {
                            CheckoutSummaryActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    setInteractive(true);

                                    String title = Localizer.translate("Invalid Order", "Invalid Order");
                                    String message = String.format(Localizer.translate("%s [code: %s]", "%s [code: %s]"), error.message, String.valueOf(error.code));
                                    Utilities.getInstance().showAlertMessage(getParent(), title, message);
                                }
                            });
                        }
                    }
                });

                // Marked handled only so the alert below is skipped; the location callback
                // finishes the flow.
                handled = true; // avoid dialog here
            } else if (error.code == 26) {
                Logger.logVerbose("retryValidation validateDeliveryLocation...");
                String deliveryAddress = OrderHelper.getDeliveryAddress(order.settings, false);
                final Handler geocodeHandler = retryHandler;
                // The stale delivery location is cleared first, so a failed geocode cannot leave
                // the old value in place.
                SessionManager.getLocationPair().second = null;

                Handler.Callback handler = new Handler.Callback() {
                    public final boolean handleMessage (Message msg) {
                        if (msg != null) {
                            GeocodeResult geocodeResult = (GeocodeResult)msg.obj;
                            // store the geocoded delivery location and revalidate
                            if (geocodeResult.store == null && geocodeResult.placemark.location != null) {
                                SessionManager.getLocationPair().second = geocodeResult.placemark.location;
                                geocodeHandler.sendEmptyMessage(1);
                                return false;
                            }
                        }

                        geocodeHandler.sendMessage(geocodeHandler.obtainMessage(0, error));
                        return false;
                    }
                };

                GoogleGeocoder.geocodeAddress(deliveryAddress, new Handler(handler));

                handled = true; // avoid dialog here
            }
        }

        if (!handled) {
            // Code 1000 shows a date warning. Its handler re-enables input on result 0 and
            // re-validates on retry 1. Every other unhandled code shows an alert with its message
            // and code.
            if (error.code == 1000) {
                new CheckoutValidator().showDateWarning(this, order, new WeakActivityHandler(this.getParent()) {
                    private final int resultCode = 0;//dialogResult
                    private final int retryCode = 1;//dialogRetry

                    public final void handleActivityMessage(Message msg) {
                        switch (msg.what) {
                            case resultCode:
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                setInteractive(true);
                                break;
                            case retryCode:
                                validateAndSubmitOrder();
                                break;
                        }
                    }
                });
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                setInteractive(true);

                String title = Localizer.translate("Invalid Order", "Invalid Order");
                String message = String.format(Localizer.translate("%s [code: %s]", "%s [code: %s]"), error.message, String.valueOf(error.code));
                Utilities.getInstance().showAlertMessage(this.getParent(), title, message);
            }
        } else if (isValidOrder) {
            // The return value decides whether status polling is needed. The progress dialog is
            // replaced with a submitting message in both cases.
            boolean polling = OrderSubmitter.submitCurrentOrder();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = Utilities.getInstance().showInProgressDialog(this.getParent(), Localizer.translate("Submitting Order...", "Submitting Order..."));

            // With failed-order retry allowed, polling checks every second after a 1-second delay.
            // Without polling, the order stays open and the reminder is re-armed. With retry not
            // allowed, it goes straight to confirmation.
            if (SettingsStore.getInstance().isAllowFailedOrderRetry()) {
                if (polling) {
                    stopSubmitPolling();
                    submitTimer = new Timer();
                    submitTimer.scheduleAtFixedRate(new SummaryRefreshTask(this), 1000, 1000); // 1 second
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    scheduleReminder();
                    setInteractive(true);
                }
            } else {
                pushOrderConfirmation();
            }
        }
    }

    /**
     * Sends the order with method "Checkout" and the customer email. A reply with a body applies
     * the server totals and checks them. A missing body shows a preparation error and re-enables
     * input.
     */
    private void submitOrderRequest () {
        String orderMethod = "Checkout";
        String email = order.settings.customerEmail;

        Handler postOrderHandler = new Handler() {
            @Override
            public final void handleMessage (Message msg){
                if (msg.obj != null) {
                    double previousTotal = order.grandTotal;
                    double previousTax = order.salesTax;
                    OrderStoreHelper.applyOrderTotals((JSONObject)msg.obj);
                    totalPriceText.setText(OrderHelper.getGrandTotalText(order));

                    // a grand total increase not explained by sales tax requires the user to resubmit
                    boolean updatedTotal = (order.grandTotal > previousTotal) && !priceFormat.format(order.grandTotal - previousTotal).equals(priceFormat.format(order.salesTax - previousTax));
                    if (updatedTotal) {
                        showGrandTotalUpdated();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // optJSONArray yields null when the reply has no promotions. The helper
                        // then continues through validationHandler to validateAndSubmitOrder.
                        JSONArray messages = ((JSONObject)msg.obj).optJSONArray("promotions");
                        OrderHelper.showPromotionsAndProceed(messages, validationHandler, tabGroup, false);
                    }
                } else {
                    Utilities.getInstance().showAlertMessage(getParent(), Localizer.translate("Order Preparation Error", "Order Preparation Error"), Localizer.translate("We are unable to prepare the order for submission at this time. Please try again later.", "We are unable to prepare the order for submission at this time. Please try again later."));
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    setInteractive(true);
                }
            }
        };

        OrderStoreHelper.submitOrderRequest(order, email, orderMethod, postOrderHandler);
    }

    // needs to call on UI thread*
    private void showOrderReady () {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        setInteractive(true);
        OrderConflictChecker.pruneOrder(SessionManager.getCurrentOrder());
        openOrderView();
    }

    // needs to call on UI thread*
    private void showStoreDataError () {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        setInteractive(true);
        String errorTitle = "Store Data Error";
        String message = "Unable to verify latest store data. Please try again if not online.";
        Utilities.getInstance().showAlertMessage(this.getParent(), Localizer.translate(errorTitle, errorTitle), Localizer.translate(message, message));
    }

    /**
     * Stops with input re-enabled when offline. Otherwise it refreshes the pickup time, clears the
     * retry history and asks OrderStoreHelper to refresh the order view. Result 0 continues to
     * submit, results 1 and 2 both prune and open the order view, and any other value shows a
     * store data error.
     */
    private void prepareOrder () {
        if (Utilities.getInstance().alertIfNetworkUnavailable(this.getParent())) {
            setInteractive(true);
            return;
        }

        refreshPickupTime(false);
        previousResult = null;
        currentResult = null;
        progressDialog = Utilities.getInstance().showInProgressDialog(this.getParent(), Localizer.translate("Preparing Order...", "Preparing Order..."));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
                    case 0:
                        // Submits when the second refresh left the time unchanged, or for
                        // drop-off. If the time moved, the flow stops and the summary is redrawn
                        // so the user sees the new time before placing again.
                        if (!refreshPickupTime(true) || order.settings.shippingMethodCode() == ShippingMethod.SWShippingMethodDropOff) {
                            submitOrderRequest();
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            setInteractive(true);
                            updateSummary();
                        }
                        break;
                    case 1:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        setInteractive(true);
                        OrderConflictChecker.pruneOrder(SessionManager.getCurrentOrder());
                        openOrderView();
                        break;
                    case 2:
                        showOrderReady();
                        break;
                    default:
                        showStoreDataError();
                }
            }
        };

        // Posting defers the refresh to a later turn of this thread's message loop, after the
        // progress dialog has been shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                OrderStoreHelper.refreshOrderView(order, CheckoutSummaryActivity.this, handler);
            }
        });
    }

    /**
     * Ends the flow without submitting, so the user can review the changed total before placing
     * again.
     */
    private void showGrandTotalUpdated () {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        setInteractive(true);
        Utilities.getInstance().showAlertMessage(this.getParent(), Localizer.translate("Grand Total Updated", "Grand Total Updated"),
                Localizer.translate("The grand total of the order was updated due to a change in sales tax or discounts. Please review your order and resubmit.", "The grand total of the order was updated due to a change in sales tax or discounts. Please review your order and resubmit."));
    }


    /**
     * Holds an explicit reference to its activity and simply asks it to re-validate and redraw on
     * every broadcast.
     */
    public class ValidationReceiver extends BroadcastReceiver {
        CheckoutSummaryActivity activity;

        public ValidationReceiver(CheckoutSummaryActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.refreshSummary();
            Logger.logError("Receiver working...");
        }
    }

    /**
     * Runs refreshPickupTime on the UI thread once more than 10 seconds have passed since
     * lastRefreshTime, and redraws only when the time moved. Example: a last refresh at 12:00:00
     * checked at 12:00:11 is past 12:00:10, so it refreshes.
     */
    final void checkRefreshTimeout () {
        Calendar now = new GregorianCalendar();
        now.setTime(new Date());

        Calendar lastRefresh = Calendar.getInstance();
        lastRefresh.setTime(lastRefreshTime);
        lastRefresh.add(Calendar.SECOND, 10); // at least every 10 Seconds

        // make sure the pickup time check is performed at least every 10 seconds
        if (lastRefreshTime == null || now.compareTo(lastRefresh) > 0) {
            // control is on UI thread
            this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (refreshPickupTime(false)) {
                        updateSummary();
                    }
                }
            });
        }
    }

}
