package com.bridabex.subway.checkout;

/**
 * Pass/fail flags of CheckoutValidator.validateOrderWithErrors, one per part of the order. All
 * start true; a failed check clears its part.
 */
public final class OrderValidationResult
{
  public boolean customerValid = true;
  public boolean storeValid = true;
  public boolean paymentValid = true;
  public boolean shippingValid = true;
  public boolean totalValid = true;
}
