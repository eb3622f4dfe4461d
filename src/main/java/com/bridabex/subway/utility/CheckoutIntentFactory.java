/*
 * Picks the next screen of the checkout trail from the calling activity and what the order still
 * lacks. The caller's class decides which steps are still ahead. CheckoutValidator reports which
 * of customer info, store, time and payment type are set, and the first missing step ahead, in
 * that order, becomes an intent. The intent carries the trail flags, the next trail index and a
 * trail limit. If nothing is missing, it switches the parent tab group to the summary screen and
 * returns null, so callers start the intent only when one comes back.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.Intent;

import com.bridabex.subway.checkout.CheckoutActivity;
import com.bridabex.subway.checkout.CheckoutState;
import com.bridabex.subway.checkout.CheckoutSummaryActivity;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.checkout.CustomerInfoActivity;
import com.bridabex.subway.checkout.CustomerType;
import com.bridabex.subway.checkout.TimeActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.locator.LocatorActivity;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.PaymentTypeActivity;
import com.bridabex.subway.settings.TabGroupActivity;

public final class CheckoutIntentFactory
{
  public static Intent buildCheckoutIntent(OrderEntity order, Activity activity, boolean isOrderSettings, CustomerType customerType, boolean isTrailMode, int trailIndex)
  {
    boolean fromOrderView = activity instanceof OrderViewActivity;
    // Each step of the trail also covers the steps that follow it
    boolean coversCustomerInfo = fromOrderView || (activity instanceof CheckoutActivity);
    boolean coversStore = coversCustomerInfo || (activity instanceof CustomerInfoActivity);
    boolean coversTime = coversStore || (activity instanceof LocatorActivity);
    boolean coversPayment = coversTime || (activity instanceof TimeActivity);
    // When a trail starts from the order view or checkout for a customer who is not new, the order
    // gets its own settings (filled by OrderHelper.ensureOrderDefaults when absent), and the rest
    // of the flow works on order settings.
    if ((coversCustomerInfo) && (isTrailMode) && (!isOrderSettings) && (customerType != CustomerType.SWCustomerTypeNew))
    {
      if (order.settings == null)
      {
        Logger.logVerbose("Order settings are not assinged. Copying customer settings to order settings.");
        OrderHelper.ensureOrderDefaults(order);
      }
      else
      {
        Logger.logVerbose("Order settings are already assigned. Customer settings ignored.");
      }
      SettingsEntity settings = order.settings;
      // Guests keep no email on the order settings.
      if (customerType == CustomerType.SWCustomerTypeGuest)
        settings.customerEmail = null;
      isOrderSettings = true;
    }
    // Runs after the settings step above so validation sees the settings just assigned.
    CheckoutState state = CheckoutValidator.validateOrder(order, SessionManager.getSettings());
    int trailLimit;
    // trailLimit counts the screens still to come from trailIndex: one for the extra
    // CheckoutActivity when an uncredentialed customer starts from the order view, plus one per
    // missing step ahead. Example: trailIndex 0 from CheckoutActivity with credentials and
    // customer info set, but store and time missing, gives a limit of 2, and the intent below
    // opens LocatorActivity with trailIndex 1.
    if ((!SessionManager.getCustomer().hasCredentials()) && (fromOrderView))
      trailLimit = trailIndex + 1;
    else
      trailLimit = trailIndex;
    // A new customer always revisits customer info, even when it validates.
    if (((!state.hasCustomerInfo) || (customerType == CustomerType.SWCustomerTypeNew)) && (coversCustomerInfo))
      trailLimit++;
    if ((!state.hasStore) && (coversStore))
      trailLimit++;
    if ((!state.hasTime) && (coversTime))
      trailLimit++;
    if ((!state.hasPaymentType) && (coversPayment))
      trailLimit++;
    int nextIndex = trailIndex + 1;
    Intent intent;
    // Without credentials, the order view sends the customer to CheckoutActivity first, whatever
    // else is missing.
    if ((!SessionManager.getCustomer().hasCredentials()) && (fromOrderView))
    {
      intent = new Intent().setClass(activity.getParent(), CheckoutActivity.class);
      intent.putExtra("isOrderSettings", isOrderSettings);
      intent.putExtra("isTrailMode", isTrailMode);
      intent.putExtra("trailIndex", nextIndex);
      intent.putExtra("trailLimit", trailLimit);
    }
    else if (((state.hasCustomerInfo) && (customerType != CustomerType.SWCustomerTypeNew)) || (!coversCustomerInfo))
    {
      if ((!state.hasStore) && (coversStore))
      {
        intent = new Intent().setClass(activity.getParent(), LocatorActivity.class);
        intent.putExtra("isOrderSettings", isOrderSettings);
        intent.putExtra("isTrailMode", isTrailMode);
        intent.putExtra("trailIndex", nextIndex);
        intent.putExtra("trailLimit", trailLimit);
      }
      else if ((!state.hasTime) && (coversTime))
      {
        intent = new Intent().setClass(activity.getParent(), TimeActivity.class);
        intent.putExtra("isOrderSettings", isOrderSettings);
        intent.putExtra("isTrailMode", isTrailMode);
        intent.putExtra("trailIndex", nextIndex);
        intent.putExtra("trailLimit", trailLimit);
      }
      else if ((!state.hasPaymentType) && (coversPayment))
      {
        intent = new Intent().setClass(activity.getParent(), PaymentTypeActivity.class);
        intent.putExtra("isOrderSettings", isOrderSettings);
        intent.putExtra("isTrailMode", isTrailMode);
        intent.putExtra("trailIndex", nextIndex);
        intent.putExtra("trailLimit", trailLimit);
      }
      else
      {
        intent = null;
      }
    }
    else
    {
      // Customer info is missing or the customer is new; the customer type travels with the
      // intent.
      intent = new Intent().setClass(activity.getParent(), CustomerInfoActivity.class);
      intent.putExtra("CustomerType", customerType);
      intent.putExtra("isOrderSettings", isOrderSettings);
      intent.putExtra("isTrailMode", isTrailMode);
      intent.putExtra("trailIndex", nextIndex);
      intent.putExtra("trailLimit", trailLimit);
    }
    if (intent != null)
      return intent;
    // getParent() is the intent context throughout, so the activity must be hosted in a parent.
    // Here that parent must be a TabGroupActivity, or the cast throws ClassCastException.
    TabGroupActivity tabGroup = (TabGroupActivity)activity.getParent();
    Intent summaryIntent = new Intent().setClass(tabGroup, CheckoutSummaryActivity.class);
    tabGroup.switchTab("CheckoutSummaryActivity", summaryIntent);
    return null;
  }
}
