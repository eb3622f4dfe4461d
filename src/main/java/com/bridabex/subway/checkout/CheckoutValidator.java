/*
 * Checks a checkout order before it is submitted: card number by type, length and Luhn sum, card
 * expiry, email and phone formats, store capabilities, shipping time and distance, order minimums,
 * and cash limits for each shipping and payment method. validateOrderWithErrors runs every check
 * without stopping. Each failure clears a group flag in OrderValidationResult and, when a list is
 * given, appends a coded, localized ApiResult through addValidationError. The settings overload of
 * validateOrder instead reports which checkout steps are already done. Helpers also mask card
 * numbers, prompt for missing bread, show a different-day warning once per order by marking the
 * order's flags, decide catering from distance and feature flags, and map payment method names to
 * PaymentType codes.
 */
package com.bridabex.subway.checkout;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.bridabex.subway.ApiResult;
import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.ApptWindowPolicy;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AccountService;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.FeatureFlags;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.PaymentType;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CheckoutValidator
{
  /**
   * True only when the first character is '*', the mark maskCardNumber leaves; null gives false. A
   * masked number is treated as a saved card, so it skips the Luhn check and goes through the
   * store restriction in isCardAllowedForStore.
   */
  public static boolean isMasked(final String value)
  {
    if(value == null)
      return false;
    char mask = '*';
    return value.startsWith(String.valueOf(mask));
  }

  /**
   * Replaces all but the last four characters with maskChar, so "4111111111111111" with "*"
   * becomes twelve stars followed by "1111". Null, empty, and strings of four or fewer characters
   * come back unchanged.
   */
  public static String maskCardNumber(String cardNumber, String maskChar)
  {
    if(cardNumber == null)
      return cardNumber;
    int len = cardNumber.length();
    if(len == 0)
      return cardNumber;
    int remaining = len - 4;
    if(len <= 4)
      return cardNumber;
    StringBuilder sb = new StringBuilder(len);
    for(int i = 0; i < remaining; ++i)
      sb.append(maskChar);
    sb.append(cardNumber.substring(remaining));
    return sb.toString();
  }

  /**
   * Luhn sum read right to left: the rightmost digit and every second one after it are added as
   * they are. The others are doubled and the digits of the product added (7 gives 14, adding 5).
   * For "4111111111111111" the sum is 8 plus 22, which is 30; that divides by ten, so the check
   * passes.
   */
  private static boolean passesLuhnCheck(String ccNum)
  {
    char[] chars = ccNum.toCharArray();
    long sum = 0;
    boolean isDoubleDigit = true;
    for(int i = chars.length - 1; i >= 0; --i)
    {
      int k = Character.getNumericValue(chars[i]);
      if(isDoubleDigit)
        sum += k;
      else
        sum += (k * 2) % 10 + (k * 2) / 10;
      isDoubleDigit = !isDoubleDigit;
    }
    return (sum % 10) == 0;
  }

  /**
   * Drops every character that is not a letter, digit, underscore, whitespace or dot, so
   * "4111-1111" becomes "41111111"; spaces are kept and count toward the length. A null value
   * throws.
   */
  public static String stripNonWordChars(String value)
  {
    return value.replaceAll("[^\\w\\s\\.]", "");
  }

  /**
   * Returns 0 when the number fits the type, otherwise an error code for getValidationMessage: 18
   * no number, 19 no type, 20 wrong length, 21 failed Luhn check, 22 type not one of the four
   * names. Masked numbers are neither stripped nor Luhn-checked, only measured, so a stored
   * "************1111" passes as Visa on its 16 characters.
   */
  public static int validateCardNumber(String cardNumber, String cardType)
  {
    if(cardNumber == null || cardNumber.equals(""))
      return 18;
    if(cardType == null || cardType.equals(""))
      return 19;

    boolean isMaskedValue = isMasked(cardNumber);
    if(!isMaskedValue)
      cardNumber = stripNonWordChars(cardNumber);
    int len = cardNumber.length();
    // Type names must match exactly, including case; American Express needs 15 characters,
    // Discover and MasterCard 16, Visa 13 or 16.
    if(cardType.equals("American Express"))
    {
      if(len != 15)
        return 20;
      if(!isMaskedValue && !passesLuhnCheck(cardNumber))
        return 21;
    }
    else if(cardType.equals("Discover"))
    {
      if(len != 16)
        return 20;
      if(!isMaskedValue && !passesLuhnCheck(cardNumber))
        return 21;
    }
    else if(cardType.equals("MasterCard"))
    {
      if(len != 16)
        return 20;
      if(!isMaskedValue && !passesLuhnCheck(cardNumber))
        return 21;
    }
    else if(cardType.equals("Visa"))
    {
      if(len != 16 && len != 13)
        return 20;
      if(!isMaskedValue && !passesLuhnCheck(cardNumber))
        return 21;
    }
    else
      return 22;
    return 0;
  }

  /**
   * True when the pickup or delivery time falls on a day other than today and "$DateWarningShown"
   * is not yet in order.flags. Today is checked in both the store's time zone and the device's,
   * and both must match. A time that is today in the store's zone but tomorrow on the device
   * therefore still needs the warning. order.store must be set whenever a time is present.
   */
  private static boolean needsDateWarning(OrderEntity order)
  {
    if(order.flags.contains("$DateWarningShown"))
      return false;
    Date pickupDay = order.pickupDeliveryTime;
    if(pickupDay == null)
      return false;
    TimeZone tz = TimeZone.getTimeZone(order.store.timeZoneName);
    Date now = new Date();
    Calendar pickupCal = toCalendar(pickupDay, tz);
    Logger.logVerbose("pickupDay: %d/%d/%d - %d", pickupCal.get(Calendar.MONTH), pickupCal.get(Calendar.DAY_OF_MONTH), pickupCal.get(Calendar.YEAR), pickupCal.get(Calendar.HOUR_OF_DAY));
    Calendar nowStoreCal = toCalendar(now, tz);
    Logger.logVerbose("nowStoreDay: %d/%d/%d - %d", nowStoreCal.get(Calendar.MONTH), nowStoreCal.get(Calendar.DAY_OF_MONTH), nowStoreCal.get(Calendar.YEAR), pickupCal.get(Calendar.HOUR_OF_DAY));
    Calendar nowLocalCal = toCalendar(now, TimeZone.getDefault());
    Logger.logVerbose("nowLocalDay: %d/%d/%d - %d", nowLocalCal.get(Calendar.MONTH), nowLocalCal.get(Calendar.DAY_OF_MONTH), nowLocalCal.get(Calendar.YEAR), pickupCal.get(Calendar.HOUR_OF_DAY));
    boolean isToday = isSameDay(pickupCal, nowStoreCal) && isSameDay(toCalendar(pickupDay, TimeZone.getDefault()), nowLocalCal);
    return !isToday;
  }

  /**
   * Appends "$DateWarningShown" to the order's flags before showing the alert, so later
   * needsDateWarning calls return false whatever the user chooses. The work runs on the UI thread,
   * and the Proceed or Cancel choice is delivered to callback.
   */
  public final void showDateWarning(final Activity activity, final OrderEntity order, final WeakActivityHandler callback)
  {
    activity.runOnUiThread(new Runnable() {
      public final void run()
      {
        if(!order.flags.contains("$DateWarningShown"))
          order.flags += "$DateWarningShown";
        Utilities.getInstance().showAlertWithHandler(activity, Localizer.translate("Warning", "Warning"),
            Localizer.translate("You are placing an order for a different day than today. Proceed?", "You are placing an order for a different day than today. Proceed?"),
            Localizer.translate("Proceed", "Proceed"), Localizer.translate("Cancel", "Cancel"), callback);
      }
    });
  }

  /**
   * Returns true when the alert was posted, so the caller should wait for the callback before
   * going on; false means no warning was needed.
   */
  public final boolean checkDateWarning(Activity activity, OrderEntity order, WeakActivityHandler callback)
  {
    boolean needsWarning = needsDateWarning(order);
    if(needsWarning)
      showDateWarning(activity, order, callback);
    return needsWarning;
  }

  /**
   * Compares only the day, month and year fields, each read in its calendar's own time zone.
   */
  private static boolean isSameDay(Calendar cal1, Calendar cal2)
  {
    return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
           cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
           cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
  }

  private static Calendar toCalendar(Date date, TimeZone tz)
  {
    Calendar cal = new GregorianCalendar(tz);
    cal.setTime(date);
    return cal;
  }

  /**
   * Looks up the text for the numeric code in the OrderValidationErrors table, falling back to an
   * empty string. When value is given it fills a format placeholder, which is how callers put a
   * distance or price limit into the message.
   */
  public static String getValidationMessage(int code, String value)
  {
    String msg = Localizer.translateWithDefault(String.valueOf(code), "OrderValidationErrors", "");
    if(value != null)
      msg = String.format(msg, value);
    return msg;
  }

  /**
   * Always returns false, so callers can write result.x = addValidationError(...) to record the
   * error and mark the group invalid in one step. With a null list nothing is recorded and only
   * the flag changes.
   */
  private static boolean addValidationError(int code, List<ApiResult> args, String value)
  {
    if(args != null)
    {
      ApiResult result = new ApiResult(code, getValidationMessage(code, value));
      args.add(result);
    }
    return false;
  }

  public static boolean isValidEmail(String email)
  {
    Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(email);
    return matcher.matches();
  }

  /**
   * Accepts only the exact 3-3-4 digit form with hyphens, such as "555-123-4567"; "5551234567" and
   * "(555) 123-4567" both fail.
   */
  public static boolean isValidPhone(String phone)
  {
    Pattern pattern = Pattern.compile("[0-9]{3}-[0-9]{3}-[0-9]{4}");
    Matcher matcher = pattern.matcher(phone);
    return matcher.matches();
  }

  /**
   * Wraps the store's latitude and longitude in a Location so distanceTo can measure meters to it;
   * the provider string is only a label. A null store throws.
   */
  private static Location getStoreLocation(StoreEntity store)
  {
    Location storeLocation = new Location("StoreLocation");
    storeLocation.setLatitude(store.latitude);
    storeLocation.setLongitude(store.longitude);
    return storeLocation;
  }

  /**
   * Runs the same checks as validateOrderWithErrors but keeps only the per-group flags, with no
   * messages.
   */
  public static OrderValidationResult validateOrder(OrderEntity order, LocationPair locations)
  {
    return validateOrderWithErrors(order, locations, null);
  }

  /**
   * Which checkout trail steps are already complete: customer info and payment type from the
   * given settings, store and time from the order (its shipping method from the order's settings
   * when it has them).
   */
  public static CheckoutState validateOrder(OrderEntity order, SettingsEntity settings)
  {
    CheckoutState state = new CheckoutState();
    // All four contact fields are needed: both names non-blank after trimming, and the email and
    // phone matching isValidEmail and isValidPhone.
    state.hasCustomerInfo = settings != null
        && settings.customerFirstName != null && !settings.customerFirstName.trim().equals("")
        && settings.customerLastName != null && !settings.customerLastName.trim().equals("")
        && settings.customerEmail != null && isValidEmail(settings.customerEmail)
        && settings.customerPhone != null && isValidPhone(settings.customerPhone);
    StoreEntity store = order.store;
    // A store key of "Default" counts as no store chosen, and the store must also take online
    // orders.
    state.hasStore = store != null && !store.key.equals("Default") && store.onlineOrders;
    // The shipping method comes from the order's own settings when present, otherwise from the
    // passed settings, which may be null.
    SettingsEntity shipping = order.settings != null ? order.settings : settings;
    // Time counts only with a real store and a set time. It is then checked against the window for
    // its method: drop-off, delivery, or the pickup window for any other method.
    if(!state.hasStore || shipping == null || order.pickupDeliveryTime == null)
      state.hasTime = false;
    else if(shipping.shippingMethodCode() == ShippingMethod.SWShippingMethodDropOff)
      state.hasTime = OrderHelper.isDropOffTimeValid(order);
    else if(shipping.shippingMethodCode() == ShippingMethod.SWShippingMethodDelivery)
      state.hasTime = OrderHelper.isPickupTimeValid(order, ApptWindowPolicy.DELIVERY);
    else
      state.hasTime = OrderHelper.isPickupTimeValid(order, ApptWindowPolicy.PICKUP);
    // Null settings count as no payment chosen; UNKNOWN, a name getPaymentMethodCode does not
    // recognise, does not count either.
    int methodCode = settings != null ? getPaymentMethodCode(settings.paymentMethod) : PaymentType.NONE;
    state.hasPaymentType = methodCode != PaymentType.NONE && methodCode != PaymentType.UNKNOWN;
    return state;
  }

  /**
   * Runs every check instead of stopping at the first, so args collects all problems at once; each
   * failure clears one of totalValid, customerValid, storeValid, paymentValid or shippingValid.
   * Needs order.settings and its customer and delivery strings to be non-null. Needs locations to
   * be non-null for delivery and cash pickup; locations.second is measured for delivery and
   * locations.first for cash pickup. It also writes to the order: settings.delivery, and
   * paymentRememberCard for saved cards.
   */
  public static OrderValidationResult validateOrderWithErrors(OrderEntity order, LocationPair locations, List<ApiResult> args)
  {
    StoreEntity store = order.store;
    OrderValidationResult result = new OrderValidationResult();
    // A zero grand total is reported as error 25.
    if(order.grandTotal == 0.0)
      result.totalValid = addValidationError(25, args, null);
    double subTotal = order.totalPrice;
    // orderTotal, the subtotal after discounts, is used for minimums, while the undiscounted
    // subTotal is used for cash maximums; with totalPrice 20 and discountTotal 5, orderTotal is
    // 15.
    double orderTotal = subTotal - order.discountTotal;
    if(order.settings.customerFirstName.trim().equals(""))
      result.customerValid = addValidationError(8, args, null);
    if(order.settings.customerLastName.trim().equals(""))
      result.customerValid = addValidationError(9, args, null);
    if(order.settings.customerEmail.trim().equals(""))
      result.customerValid = addValidationError(10, args, null);
    if(order.settings.customerPhone.trim().equals(""))
      result.customerValid = addValidationError(11, args, null);
    // An empty email or phone fails both its empty check and its format check, so one field can
    // produce two errors.
    if(!isValidEmail(order.settings.customerEmail))
      result.customerValid = addValidationError(12, args, null);
    if(!isValidPhone(order.settings.customerPhone))
      result.customerValid = addValidationError(13, args, null);
    if(store == null)
      result.storeValid = addValidationError(1, args, null);
    if(store != null && !store.onlineOrders)
      result.storeValid = addValidationError(2, args, null);
    Location storeLoc = getStoreLocation(store);
    int methodCode = getPaymentMethodCode(order.settings.paymentMethod);
    if(methodCode == PaymentType.NONE || methodCode == PaymentType.UNKNOWN)
      result.paymentValid = addValidationError(35, args, null);
    if(methodCode == PaymentType.CASH && !store.cashOrders)
      result.paymentValid = addValidationError(29, args, null);
    if(methodCode == PaymentType.CREDIT_CARD && !store.creditOrders)
      result.paymentValid = addValidationError(28, args, null);
    // Rejects a saved card that was not stored for this store; see isCardAllowedForStore.
    if(!isCardAllowedForStore(order))
      result.paymentValid = addValidationError(44, args, null);
    ShippingMethod method = order.settings.shippingMethodCode();
    // Keeps the order's delivery flag in step with the chosen method as a side effect of
    // validating.
    order.settings.delivery = (method == ShippingMethod.SWShippingMethodDelivery);
    if(method == ShippingMethod.SWShippingMethodDelivery)
    {
      if(store != null && !store.canDeliver)
        result.shippingValid = addValidationError(3, args, null);
      // A missing time gives 4 and a past time gives 5; the window check that follows can add 5
      // again for the same time.
      if(order.pickupDeliveryTime == null)
        result.shippingValid = addValidationError(4, args, null);
      else if(order.pickupDeliveryTime.before(new Date()))
        result.shippingValid = addValidationError(5, args, null);
      if(!OrderHelper.isPickupTimeValid(order, ApptWindowPolicy.DELIVERY))
        result.shippingValid = addValidationError(5, args, null);
      if(order.settings.deliverySreet.trim().equals(""))
        result.shippingValid = addValidationError(14, args, null);
      if(order.settings.deliveryCity.trim().equals(""))
        result.shippingValid = addValidationError(15, args, null);
      if(order.settings.deliveryState.trim().equals(""))
        result.shippingValid = addValidationError(16, args, null);
      if(order.settings.deliveryZip.trim().equals(""))
        result.shippingValid = addValidationError(17, args, null);

      // Delivery needs the address location in locations.second; without it the distance check is
      // skipped and 26 is reported.
      if(locations.second == null)
        result.shippingValid = addValidationError(26, args, null);
      if(store != null && locations.second != null)
      {
        // meters to miles
        double distance = storeLoc.distanceTo(locations.second) / 1609.344f;
        // Example: 8046.72 m is 5 miles, which exceeds a deliveryDistance of 3, so 27 is added
        // with that limit in its message.
        if(distance > store.deliveryDistance)
          result.shippingValid = addValidationError(27, args, String.valueOf(store.deliveryDistance));
      }
    }
    // For drop-off, a store that cannot take drop-offs clears storeValid; a missing time gives 39,
    // a time outside the drop-off window 40, and a past time 41.
    if(method == ShippingMethod.SWShippingMethodDropOff)
    {
      if(store != null && !store.canDropOff)
        result.storeValid = addValidationError(38, args, null);
      if(order.pickupDeliveryTime == null)
        result.shippingValid = addValidationError(39, args, null);
      if(!OrderHelper.isDropOffTimeValid(order))
        result.shippingValid = addValidationError(40, args, null);
      if(order.pickupDeliveryTime != null && order.pickupDeliveryTime.before(new Date()))
        result.shippingValid = addValidationError(41, args, null);
    }
    if(store != null && method == ShippingMethod.SWShippingMethodDelivery)
    {
      // Example: an orderTotal of 15 against a deliveryMinimum of 18 gives 37 with the formatted
      // minimum in its message.
      double minAmount = store.deliveryMinimum;
      if(orderTotal < minAmount)
        result.shippingValid = addValidationError(37, args, SessionManager.formatPrice(minAmount));
    }
    if(store != null && method == ShippingMethod.SWShippingMethodPickUp)
    {
      if(!OrderHelper.isPickupTimeValid(order, ApptWindowPolicy.PICKUP))
        result.shippingValid = addValidationError(46, args, null);
      // Cash pickup also requires the customer to be within cashPickupDistance miles: no location
      // gives 6 and too far gives 7, both quoting the limit.
      if(methodCode == PaymentType.CASH)
      {
        if(locations.first == null)
          result.shippingValid = addValidationError(6, args, String.valueOf(store.cashPickupDistance));
        if(locations.first != null)
        {
          double distance = storeLoc.distanceTo(locations.first) / 1609.344f;
          if(distance > store.cashPickupDistance)
            result.storeValid = addValidationError(7, args, String.valueOf(store.cashPickupDistance));
        }
      }
    }
    // A different-day warning not yet shown is reported as code 1000, so the order stays invalid
    // until showDateWarning has marked the flag.
    if(needsDateWarning(order))
    {
      result.shippingValid = addValidationError(1000, args, null);
    }
    if(methodCode == PaymentType.CASH)
    {
      if(method == ShippingMethod.SWShippingMethodDropOff && store != null && !store.dropOffCashOrders)
      {
        result.paymentValid = addValidationError(42, args, null);
      }
      // Cash delivery and cash drop-off share the deliveryMaxCashOrder cap, applied to the
      // undiscounted subtotal.
      if((store != null && method == ShippingMethod.SWShippingMethodDelivery) || method == ShippingMethod.SWShippingMethodDropOff)
      {
        double maxOrder = store.deliveryMaxCashOrder;
        if(subTotal > maxOrder)
          result.paymentValid = addValidationError(36, args, SessionManager.formatPrice(maxOrder));
      }
      if(store != null && method == ShippingMethod.SWShippingMethodPickUp)
      {
        // A pickup cap of 0 falls back to 50.0, so a subtotal of 62 then gives 31 quoting that
        // cap.
        double maxOrder = store.maxCashOrder;
        if(maxOrder == 0.0)
          maxOrder = Double.parseDouble("50.0");
        if(subTotal > maxOrder)
          result.paymentValid = addValidationError(31, args, SessionManager.formatPrice(maxOrder));
      }
    }
    else if(methodCode == PaymentType.CREDIT_CARD)
    {
      // The card details are read from AccountService rather than from the order, with the same
      // true argument passed to each getter.
      String cardNumber = AccountService.getCardNumber(true);
      String cardType = order.settings.paymentCardType;
      // A masked number is a card already on file, so the remember-card option is turned off for
      // it.
      if(isMasked(cardNumber))
        order.settings.paymentRememberCard = false;
      int error = validateCardNumber(cardNumber, cardType);
      if(error != 0)
        result.paymentValid = addValidationError(error, args, null);
      // Expiry errors 32 to 34 come straight from validateCardExpiry.
      error = validateCardExpiry(order.settings.paymentExpMonth, order.settings.paymentExpYear);
      if(error != 0)
        result.paymentValid = addValidationError(error, args, null);
      if(AccountService.getCardHolderName(true) == null || AccountService.getCardHolderName(true).equals(""))
        result.paymentValid = addValidationError(47, args, null);
      if(AccountService.getStreetAddress(true) == null || AccountService.getStreetAddress(true).equals(""))
        result.paymentValid = addValidationError(48, args, null);
      if(AccountService.getCity(true) == null || AccountService.getCity(true).equals(""))
        result.paymentValid = addValidationError(49, args, null);
      String postalCode = AccountService.getBillingCode(true);
      if(postalCode == null || postalCode.trim().equals(""))
        result.paymentValid = addValidationError(45, args, null);
      if(store != null)
      {
        double minAmount = store.creditMinAmount;
        // A credit minimum of 0 or less means there is no minimum.
        if(minAmount > 0.0 && orderTotal < minAmount)
          result.paymentValid = addValidationError(43, args, SessionManager.formatPrice(minAmount));
      }
    }
    else if(methodCode == PaymentType.ACCOUNT_RECEIVABLE)  //Account Receivable
    {
      // A null key gives 50; an empty key, or no account number stored for order.settings.store,
      // gives 51.
      String paymentKey = OrderHelper.getAccountReceivableKey(order.settings);
      if(paymentKey != null)
      {
        if(paymentKey.equals(""))
        {
          result.paymentValid = addValidationError(51, args, null);
        }
        else
        {
          String userKey = AccountService.getAccountNumber(order.settings.store.key, true);
          if(userKey == null || userKey.equals(""))
            result.paymentValid = addValidationError(51, args, null);
        }
      }
      else
      {
        result.paymentValid = addValidationError(50, args, null);
      }
    }
    else if(methodCode == PaymentType.PAYROLL)  //Payroll
    {
      // Follows the same pattern as account receivable, with 52 for a null key and 53 for an empty
      // key or no stored payroll number.
      String paymentKey = OrderHelper.getPayrollDeductionKey(order.settings);
      if(paymentKey != null)
      {
        if(paymentKey.equals(""))
        {
          result.paymentValid = addValidationError(53, args, null);
        }
        else
        {
          String userKey = AccountService.getPayrollNumber(order.settings.store.key, true);
          if(userKey == null || userKey.equals(""))
            result.paymentValid = addValidationError(53, args, null);
        }
      }
      else
      {
        result.paymentValid = addValidationError(52, args, null);
      }
    }

    return result;
  }

  /**
   * Returns 0 or an error code: 32 for a month outside 1 to 12, 33 for a past year, 34 for an
   * earlier month of the current year. A card expiring this month still passes: in May, month 5
   * gives 0 and month 4 gives 34.
   */
  public static int validateCardExpiry(int month, int year)
  {
    if(month <= 0 || month > 12)
      return 32;
    int currYear = Calendar.getInstance().get(Calendar.YEAR);
    // Calendar.MONTH counts from 0, hence the +1 to compare with card months 1 to 12.
    int currMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
    if(year < currYear)
      return 33;
    if(year == currYear && month < currMonth)
      return 34;
    return 0;
  }

  /**
   * Finds the first order item that needs bread and shows an edit dialog; clicking it makes that
   * item current and opens it for editing. Returns true at that point, so at most one dialog is
   * shown per call, and false when no item needs bread.
   */
  public static boolean promptAddBread(OrderEntity order, final Activity activity)
  {
    for(final OrderItemEntity oi : order.orderItems)
    {
      OrderMenuItemEntity omi = OrderHelper.getSingleSandwich(oi);
      boolean needBread = false;
      // Items that are neither a single sandwich nor a platter flagged "$SubPlatter" are skipped;
      // a sub platter needs bread when any child lacks a food item in the "bread" group.
      if(omi == null)
      {
        OrderMenuItemEntity platter = OrderHelper.getSinglePlatter(oi);
        if(platter != null && platter.menuItem.flags.contains("$SubPlatter"))
        {
          boolean missingBread = false;
          for(OrderMenuItemEntity child : platter.childOrderMenuItems)
          {
            if(OrderHelper.findFoodItemByGroup(child.orderFoodItems, "bread") == null)
            {
              missingBread = true;
              break;
            }
          }
          if(missingBread)
            needBread = true;
        }
        else
          continue;
      }
      boolean isWrap = false;
      // A sandwich with a "bread" group item is checked again through findFoodItemByGroup; one
      // with no bread item needs bread unless it is a salad.
      if(omi != null)
      {
        for(OrderFoodItemEntity ofi : omi.orderFoodItems)
        {
          if(ofi.foodItem.group.equals("bread"))
          {
            isWrap = true;
            break;
          }
        }
        if(isWrap)
        {
          if(OrderHelper.findFoodItemByGroup(omi.orderFoodItems, "bread") == null)
            needBread = true;
        }
        else if(!OrderHelper.isSaladItem(omi))
          needBread = true;
      }
      if(needBread)
      {
        Utilities.getInstance().showEditOrderDialog(activity, new View.OnClickListener() {
          public void onClick(View v)
          {
            SessionManager.setCurrentOrderItem(oi);
            BuildMealNavigator.editOrderItem(oi, activity);
          }
        });
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true at once when the always-allow setting is on; otherwise a missing store or missing
   * location gives false. The distance to the store in miles is compared with cateringDistance,
   * 900 or the store's integer resource value (a non-integer throws). Farther uses
   * REMOTE_CATERING, default false; within uses LOCAL_CATERING, default true, and when that is off
   * the store flag "$allowCatering" decides.
   */
  public static boolean isCateringAllowed(StoreEntity store, Location location)
  {
    SettingsStore settings = SettingsStore.getInstance();
    boolean modeCateringWithStore = settings.isAlwaysAllowCatering();
    if(!modeCateringWithStore && store != null)
    {
      if(location != null)
      {
        int cateringDistance = 900;
        FeatureFlags flags = FeatureFlags.getInstance();
        EntityService.getInstance();
        String value = EntityService.getResourceValue("cateringDistance", store.storeItemCollectionEntity);
        if(value != null)
          cateringDistance = Integer.parseInt(value);
        double distance = location.distanceTo(getStoreLocation(store)) / 1609.344f;
        if(distance > cateringDistance)
        {
          modeCateringWithStore = flags.getBooleanSetting("REMOTE_CATERING", store, false);
        }
        else
        {
          modeCateringWithStore = flags.getBooleanSetting("LOCAL_CATERING", store, true);
          if(!modeCateringWithStore)
          {
            if(store.flags != null && store.flags.contains("$allowCatering"))
              modeCateringWithStore = true;
            else
              modeCateringWithStore = false;
          }
        }
      }
      else
        modeCateringWithStore = false;
    }
    Logger.logVerbose(String.format("allowCateringWithStore=%s", (modeCateringWithStore) ? "true" : "false"));
    return modeCateringWithStore;
  }

  /**
   * Restricts only saved (masked) cards paid by credit card: they are allowed when the store key
   * appears in the comma-separated paymentCardStoreKeys and refused when that list is null.
   * "12,34" allows store "34", but "12, 34" does not, since entries are not trimmed. Every other
   * case, including a null order, returns true; a non-null order needs non-null settings.
   */
  public static boolean isCardAllowedForStore(OrderEntity order)
  {
    if(order != null && order.settings.store != null && isMasked(AccountService.getCardNumber(true)) && getPaymentMethodCode(order.settings.paymentMethod) == PaymentType.CREDIT_CARD)
    {
      String storeKey = order.settings.store.key;
      if(order.settings.paymentCardStoreKeys != null)
      {
        String[] keys = order.settings.paymentCardStoreKeys.split(",");
        return Arrays.asList(keys).contains(storeKey);
      }
      return false;
    }
    return true;
  }

  /**
   * Maps the stored method name to a PaymentType code: null or empty is NONE, names are
   * case-sensitive, and any other text is UNKNOWN.
   */
  public static int getPaymentMethodCode(String val)
  {
    int methodCode = PaymentType.UNKNOWN;
    if(val == null || val.equals(""))
      methodCode = PaymentType.NONE;
    else if(val.equals("Cash"))
      methodCode = PaymentType.CASH;
    else if(val.equals("Credit Card"))
      methodCode = PaymentType.CREDIT_CARD;
    else if(val.equals("AccountReceivable"))
      methodCode = PaymentType.ACCOUNT_RECEIVABLE;
    else if(val.equals("Payroll"))
      methodCode = PaymentType.PAYROLL;
    return methodCode;
  }

  /**
   * Reverses getPaymentMethodCode for its five names; UNKNOWN gives "Unknown", which maps back to
   * UNKNOWN, and any other int gives null.
   */
  public static String getPaymentMethodName(int val)
  {
    if(val == PaymentType.NONE) return "";
    if(val == PaymentType.CASH) return "Cash";
    if(val == PaymentType.CREDIT_CARD) return "Credit Card";
    if(val == PaymentType.ACCOUNT_RECEIVABLE) return "AccountReceivable";
    if(val == PaymentType.PAYROLL) return "Payroll";
    if(val == PaymentType.UNKNOWN) return "Unknown";
    return null;
  }
}
